/* Stand-in for WeChat's open SDK (a billing service, not rebuilt here): a payment's reply. */
package com.tencent.mm.opensdk.modelpay;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
    public String prepayId;
    public String extData;
}
