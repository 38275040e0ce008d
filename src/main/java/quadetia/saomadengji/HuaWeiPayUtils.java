/*
 * Wraps the HMSAgent pay call that looks up a product's price; the answer arrives later in a
 * callback, which stores the price in preferences as price0 on success or logs the return code
 * otherwise.
 */
package quadetia.saomadengji;

import android.content.Context;

import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.pay.handler.GetProductDetailHandler;

//华为应用内支付：查询商品价格并保存为price0
public class HuaWeiPayUtils {
    String merchantId, appId, productId, uname;
    Context context;

    public HuaWeiPayUtils(String merchantId, String appId, String productId, String uname, Context context) {
        this.merchantId = merchantId;
        this.appId = appId;
        this.productId = productId;
        this.uname = uname;
        this.context = context;
    }

    public void getProductDetail(String productNo) {
        // The lookup uses the productNo argument with the merchantId and appId from the
        // constructor; readers of price0 see the earlier or default value until the callback has
        // run.
        HMSAgent.Pay.getProductDetail(merchantId, appId, productNo, new GetProductDetailHandler() {
            @Override
            public void onResult(int retCode, String price) {
                if (retCode == HMSAgent.AgentResultCode.HMSAGENT_SUCCESS) {
                    DataUtils.setdata("price0", price, context);
                } else {
                    UIUtils.showLog("获取华为商品价格失败：" + retCode);
                }
            }
        });
    }
}
