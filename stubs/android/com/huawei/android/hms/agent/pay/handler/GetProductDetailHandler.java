// Stand-in for the HMS agent's product-detail callback (see HMSAgent).
package com.huawei.android.hms.agent.pay.handler;

public interface GetProductDetailHandler {
    void onResult(int retCode, String price);
}
