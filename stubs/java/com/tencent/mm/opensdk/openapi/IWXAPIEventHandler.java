/* Stand-in for WeChat's open SDK (a billing service, not rebuilt here): receives WeChat's replies. */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onResp(BaseResp response);
}
