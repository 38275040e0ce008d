/*
 * First screen: it shows an agreement with agree and decline buttons, connects the HMS agent, and
 * runs its update check once connected. If the stored "hastongyi?" flag already equals 同意, it
 * opens MainActivity and closes at once. Agreeing stores that flag and opens MainActivity, while
 * declining only closes this screen. The permission helpers store the same flag and open
 * MainActivity whatever the permission state.
 */
package quadetia.saomadengji;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.CheckUpdateHandler;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;

import java.util.ArrayList;
import java.util.List;

public class XieyiActivity extends AppCompatActivity {

    Button bttongyi;
    Button btbutongyi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xieyi);
        // The update check starts only inside the connect callback, whatever result code the
        // connection reports.
        HMSAgent.connect(this, new ConnectHandler() {
            @Override
            public void onConnect(int rst) {
                Log.i("demouser","HMS connect end:" + rst);
                // 调用检测版本接口
                HMSAgent.checkUpdate(XieyiActivity.this, new CheckUpdateHandler() {
                    @Override
                    public void onResult(int rst) {
                        UIUtils.showLog("check app update end:" + rst);
                    }
                });
            }});
        bttongyi=findViewById(R.id.bttongyi);
        btbutongyi=findViewById(R.id.btbutongyi);



        // The flag is checked after the buttons are looked up, and finish does not end onCreate,
        // so their listeners are still attached.
        if(DataUtils.getdata("hastongyi?",XieyiActivity.this).equals("同意")){
            Intent intent = new Intent(XieyiActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }

        bttongyi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving the flag first makes later launches skip this screen through the check
                // above.
                DataUtils.setdata("hastongyi?","同意",XieyiActivity.this);
                Intent intent = new Intent(XieyiActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        btbutongyi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Collects the camera and storage permissions not yet granted. Both branches store the
     * agreement flag and open MainActivity, and no request is issued here, so the result is the
     * same whichever permissions are missing.
     */
    private void checkAndRequestPermission() {
        List<String> lackedPermission = new ArrayList<String>();
        if (!(checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.CAMERA);
        }

        if (!(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (!(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // 权限都已经有了，直接进入主界面
        if (lackedPermission.size() == 0) {
            DataUtils.setdata("hastongyi?","同意",XieyiActivity.this);
            Intent intent = new Intent(XieyiActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            // 缺少权限时同样进入主界面
            DataUtils.setdata("hastongyi?","同意",XieyiActivity.this);
            Intent intent = new Intent(XieyiActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Returns false at the first denied entry; an empty array yields true.
     */
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both branches store the flag and open MainActivity, so neither the request code 1024 nor
        // the grant results change what happens.
        if (requestCode == 1024 && hasAllPermissionsGranted(grantResults)) {
            DataUtils.setdata("hastongyi?","同意",XieyiActivity.this);
            Intent intent = new Intent(XieyiActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            DataUtils.setdata("hastongyi?","同意",XieyiActivity.this);
            Intent intent = new Intent(XieyiActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

}
