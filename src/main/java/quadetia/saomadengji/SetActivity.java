/*
 * Settings screen that shows the stored user name without MainActivity.id, a membership line built
 * from stored isvip and sday, and an optional link from urlshuoming. A password change is checked
 * on the UI thread, and then runnableChangepsw runs on a worker thread. It reads the shared fields
 * psw and reads nothing from the text boxes. Account removal runs in startZhuxiaozhanghu on its
 * own thread. Both background paths report only through handlerChangepsw, using codes -1, 1 and 2,
 * so all dialogs and finishing happen on the UI thread.
 */
package quadetia.saomadengji;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class SetActivity extends AppCompatActivity {
    ImageView ivback;
    Button btsetpswok;
    EditText etpsw, etpsw2;
    TextView tvuname, tvviptips;
    Button btzhuxiao, bttuichuzhanghu;
    TextView tvzuozhe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        etpsw = findViewById(R.id.etnewpsw);
        etpsw2 = findViewById(R.id.etnewpsw2);
        tvuname = findViewById(R.id.tvunameset);
        ivback = findViewById(R.id.ivbackset);
        btsetpswok = findViewById(R.id.btxiugaimima);
        tvviptips = findViewById(R.id.tvviptips);
        tvzuozhe = findViewById(R.id.tvabout);

        btzhuxiao = findViewById(R.id.btzhuxiaozhanghu);
        // Only the positive button starts removal. The negative button has an empty listener, so
        // the dialog simply closes.
        btzhuxiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SetActivity.this);
                builder.setTitle("提示");
                builder.setMessage("要注销账户并删除所有数据吗?");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i("ieliew", "进入到注销流程");
                        startZhuxiaozhanghu();
                    }
                });

                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();

            }
        });
        bttuichuzhanghu = findViewById(R.id.bttuichuzhanghu);

        ivback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Every occurrence of MainActivity.id is removed from the stored name. For example, a
        // stored "alice" followed by the id is shown as "alice".
        String uname = DataUtils.getdata("uname", SetActivity.this).replace(MainActivity.id, "");//截取用户名（无id）

        tvuname.setText(getResources().getString(R.string.setyonghuming) + uname);
        // When MainActivity.isbaoan is set, the removal button is hidden, and the password handler
        // below refuses to run.
        if (MainActivity.isbaoan)
            btzhuxiao.setVisibility(View.GONE);

        btsetpswok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.isbaoan) {
                    UIUtils.showTips(getResources().getString(R.string.tishitopic), getResources().getString(R.string.baoanduanbunenggaimima), SetActivity.this);
                    return;
                }
                // These fields are set before the thread starts because the runnable reads them
                // and not the views. Trimming makes input of only spaces count as empty.
                psw = etpsw.getText().toString().trim();
                psw2 = etpsw2.getText().toString().trim();
                if (psw.length() == 0 || psw2.length() == 0) {
                    UIUtils.showTips(getResources().getString(R.string.tishitopic), getResources().getString(R.string.setxinmimabunengweikong), SetActivity.this);
                    return;
                }
                if (!psw.equals(psw2)) {
                    UIUtils.showTips(getResources().getString(R.string.tishitopic), getResources().getString(R.string.tips2), SetActivity.this);
                    return;
                }
                // The request runs off the UI thread. Its outcome arrives later as code 1 or -1 in
                // handlerChangepsw.
                new Thread(runnableChangepsw).start();
            }
        });
        bttuichuzhanghu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This exit only turns off zidongdenglu and keeps the stored uname and psw, unlike
                // case 2 of the handler. It closes both this screen and UserActivity.instance.
                DataUtils.setdata("zidongdenglu", "false", SetActivity.this);
                finish();
                UserActivity.instance.finish();
            }
        });
        tvzuozhe.setText(DataUtils.getdata("zuozhe", SetActivity.this));

        // The link is shown only when the stored value starts with "http". The click handler reads
        // the value again at click time instead of reusing this one.
        String urlshuoming = DataUtils.getdata("urlshuoming", SetActivity.this);
        if(urlshuoming.startsWith("http"))
            tvzuozhe.setVisibility(View.VISIBLE);
        else
            tvzuozhe.setVisibility(View.GONE);


        tvzuozhe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(DataUtils.getdata("urlshuoming", SetActivity.this));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        String isvip = DataUtils.getdata("isvip", SetActivity.this);
        // For example, "v" counts as a member, with the stored sday shown after the tip. "-v" also
        // contains "v" but fails the first test, so it gets the expired text. An empty value falls
        // through to the ordinary-user text.
        if (isvip.contains("v") && !isvip.contains("-v"))//会员
        {

            tvviptips.setText(getResources().getString(R.string.setviptips)+DataUtils.getdata("sday", SetActivity.this));

        } else if (isvip.contains("-v")) {
            tvviptips.setText(getResources().getString(R.string.setvipguoqitips)+DataUtils.getdata("sday", SetActivity.this));
        } else//非会员
        {
            tvviptips.setText(getResources().getString(R.string.userputongyonghutopic));
        }
    }

    /**
     * The UI-thread click handler writes these fields, and runnableChangepsw reads them on a
     * worker thread.
     */
    String psw, psw2;

    Runnable runnableChangepsw = new Runnable() {
        @Override
        public void run() {
            // The full stored name, id included, is sent here, unlike the shortened name shown on
            // screen. Both values are URL-encoded.
            String uname = DataUtils.getdata("uname", SetActivity.this);
            String url = NetUtils.url + "changepsw.action?username=" + NetUtils.encodeParam(uname) + "&psw=" + NetUtils.encodeParam(psw);
            String json = NetUtils.getJsonByInternet(url);
            String status = null;
            // If parsing throws, status stays null and is reported as -1, the same as any status
            // other than "ok".
            try {
                JSONObject jo = JSONObject.parseObject(json);
                status = jo.getString("status");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (status == null) {
                Message message = Message.obtain();
                message.what = -1;
                handlerChangepsw.sendMessage(message);
                return;
            }
            if (status.equals("ok"))//修改密码成功
            {
                Message message = Message.obtain();
                message.what = 1;
                handlerChangepsw.sendMessage(message);
            } else//修改密码失败
            {

                Message message = Message.obtain();
                message.what = -1;
                handlerChangepsw.sendMessage(message);
            }


        }
    };
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the UI thread, so the views and finish calls below are safe to touch here.
     */
    Handler handlerChangepsw = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1://错误
                    UIUtils.showTips(getResources().getString(R.string.tishitopic), getResources().getString(R.string.setwangluochucuo), SetActivity.this);
                    break;
                case 1://修改密码成功
                    UIUtils.showTips(getResources().getString(R.string.tishitopic), getResources().getString(R.string.setmimaxiugaichenggong), SetActivity.this);
                    break;
                case 2: {
                    //退出登录流程
                    DataUtils.setdata("zidongdenglu", "false", SetActivity.this);
                    DataUtils.setdata("uname", "", SetActivity.this);
                    DataUtils.setdata("psw", "", SetActivity.this);
                    finish();
                    UserActivity.instance.finish();
                }
                break;
                default:
                    break;
            }
        }
    };

    /*注销账户*/

    public void startZhuxiaozhanghu() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // "BaoAn" is stripped from the name used for the user request. The data-set names
                // also drop MainActivity.id.
                String uname = DataUtils.getdata("uname", SetActivity.this).replaceAll("BaoAn", "");
                String uname_without_id = uname.replace(MainActivity.id, "").replaceAll("BaoAn", "");//截取用户名（无id）
                // The reply is ignored. The renames below run whatever this request returns.
                String url = NetUtils.urlzhanghu + "deleteuser2.action?username2=" + NetUtils.encodeParam(uname);
                NetUtils.getJsonByInternet(url);
                try {
                    // The user's ybg_b_ data set is renamed with a "del_" prefix. A failure here
                    // is logged, and the per-table renames still run.
                    url = NetUtils.urlzhanghu + "changedataname.action?datanameold=" + NetUtils.encodeParam("ybg_b_" + uname_without_id) + "&datanamenew=" + NetUtils.encodeParam("del_ybg_b_" + uname_without_id);
                    NetUtils.getJsonByInternet(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Each entry in the stored jotables "tables" array is renamed in turn. For
                    // example, name "alice" and tname "t1" give ybg_d_alice_t1, which becomes
                    // del_ybg_d_alice_t1. Any exception stops the remaining renames.
                    JSONObject jotables = JSONObject.parseObject(DataUtils.getdata("jotables", SetActivity.this));
                    Log.i("ieliew", "zhuxiao uname=" + uname);
                    Log.i("ieliew", "jotables=" + jotables.toJSONString());
                    JSONArray jaTables = jotables.getJSONArray("tables");
                    for (int i = 0; i < jaTables.size(); i++) {
                        JSONObject jotable = jaTables.getJSONObject(i);
                        String tname = jotable.getString("tname");
                        url = NetUtils.urlzhanghu + "changedataname.action?datanameold=" + NetUtils.encodeParam("ybg_d_" + uname_without_id + "_" + tname) + "&datanamenew=" + NetUtils.encodeParam("del_ybg_d_" + uname_without_id + "_" + tname);
                        NetUtils.getJsonByInternet(url);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Code 2 is always sent, even after failed requests, so the local logout in the
                // handler always happens.
                Message message = Message.obtain();
                message.what = 2;
                handlerChangepsw.sendMessage(message);
            }
        }).start();

    }
}
