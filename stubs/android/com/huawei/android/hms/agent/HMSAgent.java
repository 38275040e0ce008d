// Stand-in for the Huawei HMS agent: no HMS Core runs here, so connect and the update check
// answer with an error code, and the in-app purchase part knows only the products that a test's
// own call puts in; nothing is ever paid.
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;

import com.huawei.android.hms.agent.common.handler.CheckUpdateHandler;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.pay.handler.GetProductDetailHandler;

import java.util.HashMap;
import java.util.Map;

public final class HMSAgent {

    public static final class AgentResultCode {
        public static final int HMSAGENT_SUCCESS = 0;
        public static final int HMS_NOT_AVAILABLE = -1000;
        public static final int PRODUCT_NOT_FOUND = -1001;
    }

    public static boolean init(Application app) {
        return app != null;
    }

    public static void connect(Activity activity, ConnectHandler handler) {
        // The handler runs before connect returns, on the caller's thread, whereas the HMS agent
        // reports the connect result later through its callback.
        handler.onConnect(AgentResultCode.HMS_NOT_AVAILABLE);
    }

    public static void checkUpdate(Activity activity, CheckUpdateHandler handler) {
        handler.onResult(AgentResultCode.HMS_NOT_AVAILABLE);
    }

    public static final class Pay {
        private static final Map<String, String> products = new HashMap<>();

        /** Only a test's own call puts a product in. */
        public static synchronized void putProduct(String productNo, String price) {
            products.put(productNo, price);
        }

        public static void getProductDetail(String merchantId, String appId, String productNo, GetProductDetailHandler handler) {
            String price;
            synchronized (Pay.class) {
                price = products.get(productNo);
            }
            if (price == null) {
                handler.onResult(AgentResultCode.PRODUCT_NOT_FOUND, null);
            } else {
                handler.onResult(AgentResultCode.HMSAGENT_SUCCESS, price);
            }
        }
    }
}
