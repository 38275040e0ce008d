/*
 * Registration screen. The button checks the three fields on the UI thread, then runs
 * runnableZhuce on a new thread to send the name and password to the server's link.action. The
 * worker turns the JSON "message" into a code for regHandler. The handler shows the matching tip
 * on the UI thread and, on success, saves the name through DataUtils. uname and psw are written by
 * the click and read by the worker thread.
 */
package quadetia.saomadengji;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RegActivity extends AppCompatActivity {
    EditText etzhuceuname,etzhucepsw,etzhucepsw2;
    String uname,psw,psw2;
    Button btzhuce;
    Runnable runnableZhuce;
    Handler regHandler;
    /**
     * Copied once per instance, so a later reassignment of NetUtils.url is not seen here.
     */
    String url=NetUtils.url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android rejects window features requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_reg);
        etzhuceuname=findViewById(R.id.etreguname);
        etzhucepsw=findViewById(R.id.etregpsw);
        etzhucepsw2=findViewById(R.id.etregpsw2);
        btzhuce=findViewById(R.id.btzhuce);
        // The listener uses runnableZhuce and regHandler, which are assigned further down; clicks
        // are only delivered after onCreate returns, so both are set by then.
        btzhuce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uname=etzhuceuname.getText().toString().trim();
                psw=etzhucepsw.getText().toString().trim();
                psw2=etzhucepsw2.getText().toString().trim();
                if(uname.length()==0||psw.length()==0||psw2.length()==0){
                    UIUtils.showTips(getResources().getString(R.string.tishitopic),getResources().getString(R.string.tips1),RegActivity.this);
                }else if(!psw.equals(psw2)){
                    UIUtils.showTips(getResources().getString(R.string.tishitopic),getResources().getString(R.string.tips2),RegActivity.this);

                }else{
                    // The name is re-read from the field on every click, so the MainActivity.id
                    // prefix is added only once; this prefixed name is also the one saved on
                    // success.
                    uname=MainActivity.id+uname;
                    new Thread(runnableZhuce).start();
                }
            }
        });
        runnableZhuce =new Runnable() {
            @Override
            public void run() {
                String jsonstr;
                try {
                    // Each value is fully escaped here, so the partial encode pass inside NetUtils
                    // finds nothing to change: URLEncoder output holds no spaces, CJK characters
                    // or #.
                    jsonstr=NetUtils.getJsonByInternet(url+"link.action"+
                            "?userName=" + URLEncoder.encode(uname, "UTF-8") + "&password=" + URLEncoder.encode(psw, "UTF-8") );
                } catch (UnsupportedEncodingException e) {
                    jsonstr=null;
                }
                JSONObject jsonObject;
                // A null or unparsable response, or one without "message", becomes code -1.
                try {
                    jsonObject = JSONObject.parseObject(jsonstr);
                    if(jsonObject.getString("message")==null){
                        Message msg=Message.obtain();
                        msg.what=-1;//链接失败
                        regHandler.sendMessage(msg);
                        return;
                    }
                }catch(Exception e){
                    Message msg=Message.obtain();
                    msg.what=-1;//链接失败
                    regHandler.sendMessage(msg);
                    return;
                }
                Log.i("ieliew返回结果",jsonstr);
                // Only "1" and "2" post a message; any other value leaves the screen without
                // feedback.
                if(jsonObject.getString("message").equals("2")){
                    Message msg=Message.obtain();
                    msg.what=2;
                    regHandler.sendMessage(msg);
                }else if(jsonObject.getString("message").equals("1")){
                    Message msg=Message.obtain();
                    msg.what=1;//注册成功
                    regHandler.sendMessage(msg);
                }

            }
        };

        // Created in onCreate, so handleMessage runs on the UI thread, where the dialogs can be
        // shown.
        regHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what){
                    case 1:
                        UIUtils.showTipsAndFinishContext(getResources().getString(R.string.tishitopic),
                                getResources().getString(R.string.tips4),RegActivity.this);
                        // Stores the prefixed name under the key "uname".
                        DataUtils.setdata("uname",uname,RegActivity.this);
                        break;

                    case 2:
                        UIUtils.showTips(getResources().getString(R.string.tishitopic),
                                getResources().getString(R.string.tips5),RegActivity.this);
                        break;

                    case -1:
                        UIUtils.showTips(getResources().getString(R.string.tishitopic),
                                getResources().getString(R.string.tips6),RegActivity.this);
                        break;
                }
            }
        };



    }
}
