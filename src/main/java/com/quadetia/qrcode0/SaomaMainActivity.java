/*
 * Lets a user scan a QR code holding a JSON object, shows its fields, and submits them to a server
 * with the duty point, the duty person and the ettiwen text. Tapping llsaoma runs the permission
 * checks and then CaptureActivity. onActivityResult parses the JSON, and convertJsonToString
 * builds both the display HTML and the shared query suffix sbcanshu. A message then switches the
 * screen to the entry panel llluru. Tapping llluru validates the inputs and runs runnableTijiao on
 * a new thread, which sends the request and posts the outcome back to handlerSaomajieguo, the only
 * place panel visibility changes.
 */
package com.quadetia.qrcode0;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.activity.CaptureActivity;

import quadetia.saomadengji.DataUtils;
import quadetia.saomadengji.NetUtils;
import quadetia.saomadengji.R;
import quadetia.saomadengji.UIUtils;

public class SaomaMainActivity extends AppCompatActivity implements View.OnClickListener {

	LinearLayout llsaoma;
	LinearLayout llluru;
	EditText etzhiqindianwei,etzhiqinrenyuan,ettiwen;
	String zhiqindianwei,zhiqinrenyuan,tiwen;
	Button btnQrCode;
	TextView tvResult;
	String uname0,tname,cnames;
	Handler handlerSaomajieguo;
	StringBuffer sbcanshu;
	Runnable runnableTijiao;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main0);
		// The launching intent must carry a "data" bundle; cnames from it later decides which
		// scanned keys are accepted.
		Bundle bundle=getIntent().getBundleExtra("data");
        uname0=bundle.getString("uname0");
        tname=bundle.getString("tname");
        cnames=bundle.getString("cnames");
		initView();
		// Message codes: 1 shows the entry panel and hides the scan panel. -1 reports a bad scan,
		// clears the result and returns to scanning. 2 reports success, clears the result and
		// ettiwen, and returns to scanning. -2 reports failure but leaves llluru and its inputs as
		// they are, so the user can resubmit.
		handlerSaomajieguo=new Handler(){
			@Override
			public void handleMessage(@NonNull Message msg) {
				 switch (msg.what){
					case 1:
						llluru.setVisibility(View.VISIBLE);
						llsaoma.setVisibility(View.INVISIBLE);
						break;
					case -1:
						UIUtils.showTips(getResources().getString(R.string.tishitopic),getResources().getString(R.string.saomayichang),SaomaMainActivity.this);
						tvResult.setText("");
						llluru.setVisibility(View.INVISIBLE);
						llsaoma.setVisibility(View.VISIBLE);
						break;
					case 2:
						UIUtils.showTips(getResources().getString(R.string.tishitopic),getResources().getString(R.string.dengjichenggong),SaomaMainActivity.this);
						tvResult.setText("");
						ettiwen.setText("");
						llluru.setVisibility(View.INVISIBLE);
						llsaoma.setVisibility(View.VISIBLE);
						break;
					case -2:
						UIUtils.showTips(getResources().getString(R.string.tishitopic),getResources().getString(R.string.dengjishibai),SaomaMainActivity.this);
						llsaoma.setVisibility(View.VISIBLE);
						break;
				}

			}
		};
		llluru.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zhiqindianwei=etzhiqindianwei.getText().toString().trim();
				zhiqinrenyuan=etzhiqinrenyuan.getText().toString().trim();
				// Both values are saved before validation, so even blank values are persisted and
				// prefilled by initView next time.
				DataUtils.setdata("zhiqindianwei",zhiqindianwei,SaomaMainActivity.this);
				DataUtils.setdata("zhiqinrenyuan",zhiqinrenyuan,SaomaMainActivity.this);
				tiwen=ettiwen.getText().toString().trim();
				// An empty ettiwen is replaced by the zhengchang string resource, so that field is
				// never sent blank.
				if(tiwen.length()==0){
					tiwen=getResources().getString(R.string.zhengchang);
				}
				if(zhiqindianwei.length()==0||zhiqinrenyuan.length()==0){
					UIUtils.showTips(getResources().getString(R.string.tishitopic),getResources().getString(R.string.zhiqindianhezhiqinrenbunengkong),SaomaMainActivity.this);
					return;
				}
				// runnableTijiao is read when the click happens, which is after onCreate has
				// assigned it below.
				new Thread(runnableTijiao).start();
			}
		});
		runnableTijiao=new Runnable() {
			@Override
			public void run() {
				// Each value goes through NetUtils.encodeParam, and every "BaoAn" is removed from
				// uname0 first. sbcanshu is appended last as already-encoded "&key=value" pairs
				// from the latest accepted scan.
				String result = NetUtils.getJsonByInternet(NetUtils.url+"tijiaobiaoge.action?uname0="+NetUtils.encodeParam(uname0.replaceAll("BaoAn",""))+"&tname="+NetUtils.encodeParam(tname)+"&执勤点位="+NetUtils.encodeParam(zhiqindianwei)+"&执勤人员姓名="+NetUtils.encodeParam(zhiqinrenyuan)+"&其他备注2="+NetUtils.encodeParam(tiwen)+sbcanshu.toString());
				// Success is judged only by the response text containing "成功"; a null result
				// counts as failure.
				if(result!=null&&result.contains("成功"))
				{
					Message msg = Message.obtain();
					msg.what=2;
					handlerSaomajieguo.sendMessage(msg);
				}else
				{
					Message msg = Message.obtain();
					msg.what=-2;
					handlerSaomajieguo.sendMessage(msg);
				}
				// Logs the values unencoded, after the request has finished.
				Log.i("ieliew",NetUtils.url+"tijiaobiaoge2.action?执勤点位="+ zhiqindianwei+"&执勤人员姓名="+zhiqinrenyuan+"&体温="+tiwen+sbcanshu.toString());
				Log.i("ieliew.result",String.valueOf(result));
			}
		};
	}

	private void initView() {
		btnQrCode = findViewById(R.id.btn_qrcode);
		btnQrCode.setOnClickListener(this);
		llsaoma= findViewById(R.id.llsaoma);
		llsaoma.setOnClickListener(this);
		tvResult = findViewById(R.id.txt_result);
		llluru= findViewById(R.id.lllurujilu);

		etzhiqindianwei= findViewById(R.id.etzhiqindianwei);
		etzhiqinrenyuan= findViewById(R.id.etzhiqinrenyuanxingming);
		ettiwen= findViewById(R.id.ettiwen);
		// A stored value of "无数据" is shown as an empty field; otherwise the last saved duty point
		// and person are prefilled.
		etzhiqindianwei.setText((DataUtils.getdata("zhiqindianwei",this).equals("无数据")?"":DataUtils.getdata("zhiqindianwei",this)));
		etzhiqinrenyuan.setText((DataUtils.getdata("zhiqinrenyuan",this).equals("无数据")?"":DataUtils.getdata("zhiqinrenyuan",this)));
	}
	//动态权限申请
	private void startQrCode() {
		// 申请相机权限
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// Each missing permission triggers its own request and stops here.
			// onRequestPermissionsResult then calls startQrCode again, so camera and then storage
			// are asked in turn before the scanner is launched with code 11002.
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.CAMERA}, 11003);
			return;
		}
		// 申请文件读写权限
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.READ_EXTERNAL_STORAGE}, 11004);
			return;
		}
		// 二维码扫码
		Intent intent = new Intent(SaomaMainActivity.this, CaptureActivity.class);
		startActivityForResult(intent, 11002);
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.llsaoma) {
			startQrCode();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		//处理扫描结果（在界面上显示）
		if (requestCode == 11002 && resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			// The scanner returns its text under "qr_scan_result"; anything fastjson cannot parse
			// as a JSON object sends -1 and stops.
			String scanResult = bundle.getString("qr_scan_result");
			try
			{
				JSONObject.parseObject(scanResult);
			}catch (Exception e){
				Message msg = Message.obtain();
				msg.what=-1;
				handlerSaomajieguo.sendMessage(msg);
				return;
			}

			Spanned spannedsaoma;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				spannedsaoma= Html.fromHtml(convertJsonToString(JSONObject.parseObject(scanResult)),Html.FROM_HTML_MODE_LEGACY);
			} else {
				spannedsaoma= Html.fromHtml(convertJsonToString(JSONObject.parseObject(scanResult)));
			}
			// sbcanshu is null when convertJsonToString rejected a key; it has already sent -1, so
			// nothing more is done.
			if(sbcanshu==null){
				return;
			}
			Message msg = Message.obtain();
			msg.what=1;
			handlerSaomajieguo.sendMessage(msg);
			// setText runs before the handler processes message 1, because the message is only
			// queued and both run on the main thread.
			tvResult.setText(spannedsaoma);
		}
	}
		//convertJsonToString方法将扫描得到的json对象排版为HTML文本，同时拼接提交参数。
	private String convertJsonToString(JSONObject jsonObject) {
		StringBuffer sb=new StringBuffer();
		 // sbcanshu is replaced on each scan, so a submit carries only the latest scan's fields.
		 // It is written here on the main thread and read by the submit thread.
		 sbcanshu=new StringBuffer();
		 for(String key : jsonObject.keySet()) {
			 // A key is accepted if it appears anywhere in cnames as a substring. With cnames
			 // "姓名,电话", the key "电话" passes, while "地址" fails and drops the whole scan.
			 if(!cnames.contains(key)){
				Message msg=Message.obtain();
				msg.what=-1;
				 handlerSaomajieguo.sendMessage(msg);
				 sbcanshu=null;
				 return "";
			 }
			 sbcanshu.append("&"+NetUtils.encodeParam(key)+"="+NetUtils.encodeParam(jsonObject.getString(key)));
			 // Keys and values are HTML-escaped for display, one black key and blue value per
			 // line.
			 sb.append("<font color=\"#000000\" font-size=\"12dp\">"+TextUtils.htmlEncode(key)+"</font>:<font color=\"#0000ff\" font-size=\"15dp\">"+TextUtils.htmlEncode(String.valueOf(jsonObject.getString(key)))+"</font><br>");
		}
		return sb.toString().trim();
	}

	/**
	 * 动态权限申请结果
	 *
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case 11003:
				// 如果请求被取消，grantResults数组为空
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startQrCode();
				} else {
					Toast.makeText(this, "请至权限中心打开本应用的相机访问权限", Toast.LENGTH_LONG).show();
				}
				break;
			case 11004:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startQrCode();
				} else {
					Toast.makeText(this, "请至权限中心打开本应用的文件读写权限", Toast.LENGTH_LONG).show();
				}
				break;
		}
	}
}
