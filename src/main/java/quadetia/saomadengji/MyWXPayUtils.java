/*
 * Handles VIP card purchases through the WeChat SDK. The constructor registers the app and starts
 * a background thread that loads the annual and monthly prices into static fields, matched by the
 * prefix. showWXPayDialog offers both cards and passes the chosen one to startWXPay. Its worker
 * thread fetches a prepay order, copies the fields into instance fields and posts a code to
 * myhandler. The handler runs on the thread that built this object, turns code 22 into a PayReq
 * and logs the failure codes; the constructor creates it before startWXPay can post to it.
 */
package quadetia.saomadengji;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyWXPayUtils {
    Context context;
    String qianzhui;                       //价格与支付请求使用的识别前缀
    String urlToGetprepayid;
    IWXAPI wxapi;
    public static final String APP_ID = "YOUR_WX_APP_ID";      //微信支付的appid
    /**
     * Filled by the worker thread in startWXPay from the server's prepay response and read by the
     * handler's case 22, so they always describe the most recent request.
     */
    String prepayid;
    String nonce_str;
    String partnerid;
    String appid;
    String timestamp;
    String sign2;
    Handler myhandler;
    AlertDialog alertDialog;
    String jiage,tips;
    /**
     * Static, so every instance shares the last fetched prices; both stay 0 until a fetch
     * succeeds, and the dialog treats 0 as not yet known.
     */
    static int njiage,yjiage;                          //N为年卡，Y为月卡
    Runnable runnableGetJiage=new Runnable() {
        @Override
        public void run() {
            String jsonstr = getJsonByInternet(urlToGetprepayid + "getjiage.action"+"?qianzhui="+qianzhui+"&appid="+APP_ID);
            JSONObject obj = null;
            try {
                obj = JSONObject.parseObject(jsonstr);
                // A null or malformed response, or a missing field, ends in the catch below and
                // leaves both prices unchanged.
                if(obj.getIntValue("size")>0){
                    JSONArray jsa=obj.getJSONArray("jajiamus");
                    for(int i=0;i<jsa.size();i++){
                        JSONObject jb=jsa.getJSONObject(i);
                        // Entries are matched by key: "N" plus the prefix sets the annual price
                        // and "Y" plus the prefix sets the monthly one; other keys are ignored.
                        if(jb.getString("key").equals("N"+qianzhui)){
                            njiage=Integer.parseInt(jb.getString("jiage"));
                        }else if(jb.getString("key").equals("Y"+qianzhui)){
                            yjiage=Integer.parseInt(jb.getString("jiage"));
                        }
                    }
                    Log.i("ieliew","获取价格"+njiage+","+yjiage);
                }
            } catch (Exception e) {
                Log.i("ieliew", "获取价格发生异常");
            }
        }
    };

    public MyWXPayUtils(String qianzhui,String urlToGetprepayid,Context context){
        this.context=context;
        this.qianzhui=qianzhui;
        this.urlToGetprepayid=urlToGetprepayid;
        // The SDK object is created and registered with APP_ID before any request, since the
        // handler's sendReq goes through it.
        wxapi=WXAPIFactory.createWXAPI(context,APP_ID,false);
        wxapi.registerApp(APP_ID);
        iniMyWXPayUtils();
    }

    //初始化handler
    public void iniMyWXPayUtils(){
        new Thread(runnableGetJiage).start();
        // Created without a Looper, the handler binds to the thread calling this method, so
        // handleMessage runs there while the worker threads only post codes to it.
        myhandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 22:
                        Log.i("ieliew","启动微信支付："+"prepayid="+prepayid);
                        // Builds the payment request from the fields the worker thread stored just
                        // before posting 22; appId is always APP_ID.
                        PayReq req=new PayReq();
                        req.appId=appid;
                        req.partnerId=partnerid;
                        req.prepayId=prepayid;
                        req.packageValue="Sign=WXPay";
                        req.nonceStr=nonce_str;
                        req.timeStamp=timestamp;
                        req.sign=sign2;
                        wxapi.openWXApp();
                        wxapi.sendReq(req);



                        break;

                    // -21 means the server answered but its result was not SUCCESS.
                    case -21:
                        Log.i("ieliew", "启动微信支付失败");
                        break;

                    // -24 covers any exception during parsing, including a null body or a missing
                    // key.
                    case -24:
                        Log.i("ieliew","启动微信支付异常");
                        break;


                }
            }
        };

    }

    //启动微信支付：传入jiqima，从服务器获取prepayid后发起支付
    public void startWXPay(String jiqima){
        Runnable runnable=new Runnable() {
            @Override
            public void run() {
                String jsonstr= getJsonByInternet(urlToGetprepayid+"getprepayid2.action"+"?jiqima="+jiqima+"&appid="+APP_ID);
                Log.i("ieliew","获取prepayid的url="+urlToGetprepayid+"getprepayid2.action"+"?jiqima="+jiqima);
                Log.i("ieliew","获取prepayid的结果="+jsonstr);
                org.json.JSONObject jsonObject= null;
                try {

                    jsonObject = new org.json.JSONObject(jsonstr);
                    // getString throws when a key is absent, which routes to the -24 branch.
                    String result=jsonObject.getString("result");
                    Log.i("ieliew","result="+result);
                    if(result.equals("SUCCESS")){
                        Log.i("ieliew","进入success");
                        prepayid=jsonObject.getString("prepayid");
                        String jiage=jsonObject.getString("jiage");
                        nonce_str=jsonObject.getString("nonce_str");
                        partnerid=jsonObject.getString("partnerid");
                        appid=APP_ID;
                        timestamp=jsonObject.getString("timestamp");
                        sign2=jsonObject.getString("sign2");
                        // Integer division by 100 drops the remainder: a server value of 1999
                        // leaves jiage as "19".
                        int importantjiage=Integer.parseInt(jiage);
                        importantjiage=importantjiage/100;
                        MyWXPayUtils.this.jiage=importantjiage+"";

                        Message msg= Message.obtain();
                        msg.what=22;
                        myhandler.sendMessage(msg);
                    }else{
                        Message msg= Message.obtain();
                        msg.what=-21;
                        myhandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg=Message.obtain();
                    msg.what=-24;
                    myhandler.sendMessage(msg);
                }


            }
        };
        new Thread(runnable).start();

    }

    /**
     * Returns the body only for HTTP 200; any other status or an IOException yields null, so
     * callers must cope with null.
     */
    public static String getJsonByInternet(String urlString) {
        try {
            URL url = new URL(urlString.trim());
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();

            if( HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();

                // Bytes are collected first and decoded once at the end, so a multi-byte UTF-8
                // character split across two 1024-byte reads still decodes correctly.
                byte []buffer = new byte[1024];
                while(true) {
                    int len = in.read(buffer);
                    if(-1 == len)
                        break;

                    out.write(buffer, 0, len);
                    out.flush();
                }

                return out.toString("utf-8");
            }
        } catch (IOException e) {
            Log.i("ieliew", " jsonconn异常" + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return null;
    }

    //弹出提示框，启动微信支付
    public void showWXPayDialog(String s1,String s2,Context context,final String id){
        //价格未获取到时不显示价格
        final String price= (njiage==0|yjiage==0) ?"":"\n月VIP卡价格为"+yjiage/100+"元（31天）"+"\n年VIP卡价格为"+njiage/100+"元（366天）";
        // The price text stays empty while either static price is 0; otherwise both are shown
        // after integer division by 100, e.g. 3000 shows as 30.
        alertDialog=new AlertDialog.Builder(context).setTitle(s1)
                .setMessage(s2+price)
                .setPositiveButton("购买VIP年卡", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The card type becomes a prefix of the id, "N" for the annual card here
                        // and "Y" for the monthly one below, forming the jiqima sent to the
                        // server.
                        startWXPay("N"+id);
                        alertDialog.dismiss();
                    }
                })
                .setNegativeButton("购买VIP月卡", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startWXPay("Y"+id);
                        alertDialog.dismiss();
                    }
                }).show();
    }



}
