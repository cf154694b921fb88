/* Stand-in for WeChat's open SDK (a billing service, not rebuilt here): a payment request. */
package com.tencent.mm.opensdk.modelpay;

public class PayReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
    public String signType;
    public String extData;
    public String transaction;
}
