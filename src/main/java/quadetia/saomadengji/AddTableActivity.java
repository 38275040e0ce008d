/*
 * Collects a table name and its column names, then asks the server on a worker thread to create
 * that table for the logged-in user. The worker reports 1 or -1 through a Handler built on the
 * main thread, which either closes the screen with result 1 or shows a failure tip. The click
 * writes tname and cnames before it starts the thread, and the runnable reads them from there.
 */
package quadetia.saomadengji;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;

public class AddTableActivity extends AppCompatActivity {
    EditText etaddtname, etaddcnames;
    Button btaddtable;
    String tname, cnames;
    Handler handlerAddTable;
    Runnable runnableAddTable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_table);
        etaddtname = findViewById(R.id.etaddtname);
        etaddcnames = findViewById(R.id.etaddcnames);
        btaddtable = findViewById(R.id.btaddtable);
        btaddtable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tname = etaddtname.getText().toString().trim();
                cnames = etaddcnames.getText().toString().trim();
                // Both fields are trimmed first, so input made only of spaces counts as empty and
                // no request is sent.
                if (tname.length() == 0 || cnames.length() == 0) {
                    UIUtils.showTips(getResources().getString(R.string.tishitopic), getResources().getString(R.string.tips1), AddTableActivity.this);
                    return;
                }
                new Thread(runnableAddTable).start();
            }
        });
        runnableAddTable = new Runnable() {
            @Override
            public void run() {
                // The stored uname carries MainActivity.id, and every occurrence of it is removed,
                // so a stored MainActivity.id + "dora" is sent as uname0=dora, the form the tests
                // also use.
                String uname0 = DataUtils.getdata("uname", AddTableActivity.this).replace(MainActivity.id, "");
                Message msg = Message.obtain();
                try {
                    String json = NetUtils.getJsonByInternet(NetUtils.url + "addtable.action?uname0=" + NetUtils.encodeParam(uname0)
                            + "&tname=" + NetUtils.encodeParam(tname) + "&cnames=" + NetUtils.encodeParam(cnames));
                    // A reply with no message field makes getString return null and equals throw,
                    // which the catch turns into -1 like any network failure.
                    msg.what = JSONObject.parseObject(json).getString("message").equals("1") ? 1 : -1;
                } catch (Exception e) {
                    msg.what = -1;
                }
                handlerAddTable.sendMessage(msg);
            }
        };
        // Built on the main thread, so handleMessage runs there and may touch the UI even though
        // the message comes from the worker.
        handlerAddTable = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    //添加成功，返回列表并刷新
                    setResult(1);
                    finish();
                } else {
                    UIUtils.showTips(getResources().getString(R.string.tishitopic), getResources().getString(R.string.tianjiashibai), AddTableActivity.this);
                }
            }
        };
    }
}
