/*
 * Sets up the HMS agent once per process start, then builds the shared pay helper from the login
 * screen's user name prefix and the server base URL.
 */
package quadetia.saomadengji;

import android.app.Application;

import com.huawei.android.hms.agent.HMSAgent;

public class MyApplication extends Application {


    static MyWXPayUtils myWXPayUtils;
    public static boolean ishuaweipay;

    public static final boolean ishuawei = true;

    @Override
    public void onCreate() {

        super.onCreate();

        HMSAgent.init(this);
            myWXPayUtils = new MyWXPayUtils(MainActivity.id, NetUtils.url, this);


    }
}
