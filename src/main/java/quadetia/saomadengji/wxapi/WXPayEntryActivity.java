/*
 * Receives WeChat pay results, shows the outcome on screen, then polls the server until the
 * account's VIP status is confirmed. onCreate and onNewIntent pass the intent to the SDK's
 * handleIntent, which reports results through onResp. onResp maps the pay error code to a status
 * message, posts it to payHandler, then starts a background thread that queries the server up to
 * five times. That thread stores isvip and sday through DataUtils, using the static payactivity as
 * context. Views are only touched through payHandler's messages.
 */
package quadetia.saomadengji.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import quadetia.saomadengji.DataUtils;
import quadetia.saomadengji.NetUtils;
import quadetia.saomadengji.R;
import quadetia.saomadengji.UserActivity;

public class WXPayEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";

    private IWXAPI api;
    TextView tvresult;
    Button btback;
    /**
     * Static reference set in both onCreate and onResp; the polling thread passes it to DataUtils
     * as context, and the back button finishes it.
     */
    public static WXPayEntryActivity payactivity;
    /**
     * Built on the main thread without an explicit Looper, so handleMessage runs on the UI thread
     * and the polling thread can update views only by posting to it.
     */
    public Handler payHandler;
    /**
     * Read once in onCreate; the polling thread uses it as the username query parameter.
     */
    String uname;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);
        payactivity=WXPayEntryActivity.this;
        uname=DataUtils.getdata("uname",WXPayEntryActivity.this);
        api = WXAPIFactory.createWXAPI(this,"YOUR_WX_APP_ID");
        // Runs before the views and handler below are assigned, so onResp looks up its own views
        // and builds its own handler instead of relying on this setup.
        api.handleIntent(getIntent(), this);
        tvresult = findViewById(R.id.tvpayresult);
        btback=findViewById(R.id.btback);
        btback.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                payactivity.finish();
            }
        });

        // Stays hidden until a final outcome (-31, -32 or 31) is shown; code 30 leaves it hidden.
        btback.setVisibility(View.GONE);
        tvresult.setText("");

        payHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // -31 is a pay error, -32 a user cancel, 30 means waiting for the upgrade and 31 a
                // confirmed upgrade; any other code is ignored.
                switch (msg.what){
                    case -31:
                        Log.i("appdebug","进入payhandler -31");
                        tvresult.setText("支付发生异常，请返回程序主界面！");btback.setVisibility(View.VISIBLE);
                        break;
                    case -32:
                        Log.i("appdebug","进入payhandler -32");
                        tvresult.setText("用户取消支付，请返回程序主界面。");btback.setVisibility(View.VISIBLE);
                        break;
                    case 30:

                        Log.i("appdebug","进入payhandler 30");
                        tvresult.setText("正在升级VIP，请稍后。。。");

                        break;
                    case 31:
                        Log.i("appdebug","进入payhandler 31");
                        tvresult.setText("已成功升级VIP，请返回程序主界面！");
                        btback.setVisibility(View.VISIBLE);
                        break;
                }
            }
        };
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return this redelivered one, not the
        // launching one.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(final BaseResp resp) {

        // Repeats the onCreate setup, so the views, back button and handler are ready whenever
        // this callback arrives.
        payactivity=WXPayEntryActivity.this;
        tvresult= findViewById(R.id.tvpayresult);
        tvresult.setText("");
        btback=findViewById(R.id.btback);
        btback.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                payactivity.finish();
            }
        });

        btback.setVisibility(View.GONE);

        payHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case -31:
                        Log.i("appdebug","进入payhandler -31");
                        tvresult.setText("支付发生异常，请返回程序主界面！");
                        btback.setVisibility(View.VISIBLE);
                        break;
                    case -32:
                        Log.i("appdebug","进入payhandler -32");
                        tvresult.setText("用户取消支付，请返回程序主界面。");btback.setVisibility(View.VISIBLE);
                        break;
                    case 30:

                        Log.i("appdebug","进入payhandler 30");
                        tvresult.setText("正在升级VIP，请稍后。。。");

                        break;
                    case 31:
                        Log.i("appdebug","进入payhandler 31");
                        tvresult.setText("已成功升级VIP，请返回程序主界面！");
                        btback.setVisibility(View.VISIBLE);
                        break;
                }
            }
        };
        Log.i("appdebug", "onPayFinish, errCode = " + resp.errCode);

        // 5: response to a WeChat pay request
        if (resp.getType() == 5) {

          // -1 posts -31, -2 posts -32 and 0 posts 30; any other code posts nothing, but polling
          // below still starts.
          if(resp.errCode==-1){
              Log.i("appdebug", "进入pay" + resp.errCode);

              Message msg=Message.obtain();
              msg.what=-31;
              msg.obj="";
              payHandler.sendMessage(msg);
          }else if(resp.errCode==-2){
              Log.i("appdebug", "进入pay" + resp.errCode);
              try{
                  Message msg=Message.obtain();
                  msg.obj="";
                  msg.what=-32;
                  payHandler.sendMessage(msg);
              }catch (Exception e){
                  Log.i("appdebug", "进入pay异常" + resp.errCode+e.getMessage());
              }

          }else if(resp.errCode==0){
              Log.i("appdebug", "进入pay" + resp.errCode);
              try{
                  Message msg=Message.obtain();
                  msg.obj="";
                  msg.what=30;
                  payHandler.sendMessage(msg);
              }catch (Exception e){
                  Log.i("appdebug", "进入pay异常" + resp.errCode+e.getMessage());
              }

          }


            // Runs for every pay response, including errors and cancels, so the VIP status is
            // refreshed from the server in all cases.
            startThreadToFreshVip();


        }


    }

    private void startThreadToFreshVip(){

        Runnable runnable=new Runnable() {
            @Override
            public void run() {
                // At most five queries, two seconds apart, about ten seconds in all; only the "v"
                // branch stops early.
                for(int i=0;i<5;i++){
                    //请求服务器查询vip时间
                    String getVip = NetUtils.getJsonByInternet(NetUtils.url + "getisvip.action?username=" +
                            uname);

                    String isvip = JSONObject.parseObject(getVip).getString("isvip");
                    // "-v" must be tested first because any string containing "-v" also contains
                    // "v". This branch stores the expiry but keeps polling and posts no success
                    // message.
                    if (isvip.contains("-v")) {
                        DataUtils.setdata("isvip", "-v", payactivity);

                        String day = DataUtils.getTimeFormat(Long.parseLong(isvip.replace("-v",
                                "")), "yyyy-MM-dd HH:mm");
                        DataUtils.setdata("sday", day, payactivity);

                        Log.i("appdebug", "-vip到期时间是：" + day);

                    }else if (isvip.contains("v")) {
                        //成为vip
                        DataUtils.setdata("isvip", "v", payactivity);
                        // Every "v" is removed and the remainder is parsed as a long, so "v123"
                        // becomes 123 before formatting; a non-numeric remainder throws
                        // NumberFormatException and ends the thread.
                        String day = DataUtils.getTimeFormat(Long.parseLong(isvip.replace("v", "")), "yyyy-MM-dd HH:mm");
                        DataUtils.setdata("sday", day, payactivity);
                        Log.i("appdebug", "vip到期时间是：" + day);

                        Message msg = Message.obtain();
                        msg.obj = "";
                        msg.what = 31;
                        payHandler.sendMessage(msg);
                        Message msg1 = Message.obtain();
                        msg1.what = 5;
                        // Code 5 goes to UserActivity's handler, not this one, so that screen can
                        // refresh; it needs UserActivity.instance to be set.
                        UserActivity.instance.handlerUser.sendMessage(msg1);
                        break;
                    } else {

                        // Neither marker matched, so the status is stored as "0" and the loop
                        // tries again after the pause.
                        DataUtils.setdata("isvip", "0", payactivity);
                    }

                    try {
                        // An interrupt during the pause is swallowed, and the loop just moves on
                        // to its next attempt.
                        Thread.sleep(2000);
                    }catch (Exception e){

                    }
                }
            }
        };

        new Thread(runnable).start();
    }
}
