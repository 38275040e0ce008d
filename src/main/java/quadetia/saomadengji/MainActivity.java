/*
 * Login screen that restores saved credentials, fetches limits and settings from the server, and
 * signs the user in before opening UserActivity. onCreate first writes default limits and texts,
 * then starts a background fetch that may overwrite them. Login requests run on worker threads
 * that read the shared uname and psw fields and report back through dengluHandler with codes 1, -1
 * or -2. On success the prefixed name, the password and an auto-login flag are saved, so the next
 * launch can log in with no tap.
 */
package quadetia.saomadengji;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    EditText etuname, etpsw;
	Button btdenglu;
	String uname, psw;
	/**
	 * Prefix added to the typed user name before login and storage, and stripped again when the
	 * saved name is shown; a typed "bob" is sent as "ybg_bob".
	 */
	public static String id = "ybg_";

	public static MainActivity instance;

	/**
	 * Set on successful login when the prefixed user name contains "BaoAn"; the same value is also
	 * saved under the "isbaoan" key.
	 */
	public static boolean isbaoan;

	TextView tvtitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		instance = this;
		etuname = findViewById(R.id.etuname);
		etpsw = findViewById(R.id.etpsw);
		btdenglu = findViewById(R.id.btlogin);

		tvzhuce = findViewById(R.id.tvzhuce);

		// Restores the last saved user name without its prefix, but only when the stored value
		// differs from the marker string.
		String savedName = DataUtils.getdata("uname", this);
		if (!savedName.equals("无数据")) {
			etuname.setText(savedName.replace(id, ""));
		}
		tvzhuce.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, RegActivity.class);
				MainActivity.this.startActivity(intent);
			}
		});
		tvtitle = findViewById(R.id.tvtitle);
		tvtitle.setText(DataUtils.getAppName(this) + "V" + DataUtils.getVerName(this));
		tvwangjimima = findViewById(R.id.tvwangji);
		tvwangjimima.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIUtils.showTips(getResources().getString(R.string.tishitopic), getResources().getString(R.string.mainwangjimimaqinglianxi), MainActivity.this);
			}
		});

		btdenglu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uname = etuname.getText().toString().trim();
				psw = etpsw.getText().toString().trim();
				// Empty fields stop here with a tip and no network call; because of the trimming,
				// a field holding only spaces counts as empty.
				if (uname.length() == 0 || psw.length() == 0) {
					UIUtils.showTips(getResources().getString(R.string.tishitopic), getResources().getString(R.string.tips1), MainActivity.this);
					return;
				}
				// The prefix is added here, so the uname field holds the prefixed form that both
				// the login request and the success handler read.
				uname = id + uname;
				// The request runs off the main thread, and its outcome comes back through
				// dengluHandler.
				new Thread(runnableDenglu).start();
			}
		});

		// Defaults, replaced by the values fetched from the server
		DataUtils.setdata("maxxiangce0", "2", this);
		DataUtils.setdata("maxzhaopian0", "100", this);

		DataUtils.setdata("maxxiangcevip", "50", this);
		DataUtils.setdata("maxzhaopianvip", "5000", this);

		DataUtils.setdata("tips", "vip价格为29元/月\n升级vip请拨打客服电话12345678901", this);
		DataUtils.setdata("zuozhe", "开发者：张三\n客服电话：12345678901", this);
		DataUtils.setdata("tips", "vip价格为29元/月、290元/年，\n升级vip请拨打客服电话：12345678901", this);
		DataUtils.setdata("urlshuoming", "nohttps://mp.weixin.qq.com/s/example", this);

		runnableGetcanshu = new Runnable() {
			@Override
			public void run() {
				// Runs at the same time as any auto login; the query carries the stored user name,
				// already in its prefixed form.
				String url = NetUtils.urlcanshu + "getversion.action?ruanjian=参数2" + id
						+ "&uname=" + DataUtils.getdata("uname", MainActivity.this);
				String jsonStr = NetUtils.getJsonByInternet(url);
				try {
					JSONObject json = new JSONObject(jsonStr);

					String url2 = json.getString("url");
					DataUtils.setdata("zuozhe", url2, MainActivity.this);

					String tips = json.getString("tips");
					DataUtils.setdata("tips", tips, MainActivity.this);
					Constants.tips = tips;

					// "version" holds the limits separated by '&', then the help URL and the pay channel
					String v = json.getString("version");
					// For "2&100&50&5000&x&huawei" the limits become 2, 100, 50 and 5000, the help
					// URL becomes "x" and the pay flag is turned on.
					String[] vs = v.split("&");

					// Raw parts are saved before they are parsed, so a non-numeric limit is still
					// stored while the Constants field keeps its earlier value. With fewer than
					// five parts, the first missing index throws, and the default stays for that
					// key and every key after it.
					DataUtils.setdata("maxxiangce0", vs[0], MainActivity.this);
					DataUtils.setdata("maxzhaopian0", vs[1], MainActivity.this);
					DataUtils.setdata("maxxiangcevip", vs[2], MainActivity.this);
					DataUtils.setdata("maxzhaopianvip", vs[3], MainActivity.this);
					DataUtils.setdata("urlshuoming", vs[4], MainActivity.this);

					Constants.maxxiangce0 = Integer.parseInt(vs[0]);
					Constants.maxzhaopian0 = Integer.parseInt(vs[1]);
					Constants.maxxiangcevip = Integer.parseInt(vs[2]);
					Constants.maxzhaopianvip = Integer.parseInt(vs[3]);
					// A sixth part is optional; without it the index throws and the pay flag falls
					// back to false, and only the exact text "huawei" turns it on.
					try {
						String payway = vs[5];
						if (payway.equals("huawei")) {
							MyApplication.ishuaweipay = true;
						} else {
							MyApplication.ishuaweipay = false;
						}
					} catch (Exception e) {
						MyApplication.ishuaweipay = false;
					}

					Log.i("saomadengji", "从网络上获取参数：" + Constants.maxxiangce0 + "," + Constants.maxzhaopian0 + ","
							+ Constants.maxxiangcevip + "," + Constants.maxzhaopianvip);

				} catch (Exception e) {

				}
			}

		};
		runnableDenglu = new Runnable() {
			@Override
			public void run() {
				// Reads the uname and psw fields set just before the thread started; both are
				// URL-encoded into the query.
				String url = NetUtils.url + "login.action?userName=" + NetUtils.encodeParam(uname) + "&password=" + NetUtils.encodeParam(psw) + "&version=" + DataUtils.getVerName(MainActivity.this);
				String jsonStr = NetUtils.getJsonByInternet(url);
				com.alibaba.fastjson.JSONObject json = null;
				String data = null;
				// A parse failure, such as a null or non-JSON response, and a missing "message"
				// both lead to code -2.
				try {
					json = com.alibaba.fastjson.JSONObject.parseObject(jsonStr);
					data = json.getString("message");
				} catch (Exception e) {
					Message msg = Message.obtain();
					msg.what = -2;
					dengluHandler.sendMessage(msg);
					return;
				}
				if (data == null) {
					Message msg = Message.obtain();
					msg.what = -2;
					dengluHandler.sendMessage(msg);
					return;
				}
				// Only the literal "-1" counts as rejected credentials (code -1); every other
				// message value is treated as success (code 1).
				if (data.equals("-1")) {
					Message msg = Message.obtain();
					msg.what = -1;
					dengluHandler.sendMessage(msg);

				} else {
					Message msg = Message.obtain();
					msg.what = 1;
					dengluHandler.sendMessage(msg);
				}

			}

		};

		// Created on the main thread during onCreate, so handleMessage runs there and may touch
		// views and start activities.
		dengluHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 1:
						isbaoan = uname.contains("BaoAn");
						if (uname.contains("BaoAn")) {
							DataUtils.setdata("isbaoan", "true", MainActivity.this);
						} else {
							DataUtils.setdata("isbaoan", "false", MainActivity.this);
						}


						// Saving the prefixed name, the password and the auto-login flag lets the
						// next launch fill in the fields and log in by itself.
						DataUtils.setdata("uname", uname, MainActivity.this);
						DataUtils.setdata("psw", psw, MainActivity.this);
						DataUtils.setdata("zidongdenglu", "true", MainActivity.this);
						Intent intent = new Intent(MainActivity.this, UserActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						MainActivity.this.startActivity(intent);
						// Finishing here keeps the back button from returning to the login screen.
						MainActivity.this.finish();
						break;
					case -1:
						UIUtils.showTips(getResources().getString(R.string.tishitopic), getResources().getString(R.string.tips3), MainActivity.this);
						break;
					case -2:
						UIUtils.showTips(getResources().getString(R.string.tishitopic), getResources().getString(R.string.tips6), MainActivity.this);
						break;
				}

			}

		};

		// The parameter fetch starts before the auto-login check, so both requests may be in
		// flight at once.
		new Thread(runnableGetcanshu).start();
		String savedName2 = DataUtils.getdata("uname", this);
		if (!savedName2.equals("无数据")) {
			etuname.setText(savedName2.replace(id, ""));
		}
		// Auto login runs unless the flag is exactly "false", and only when a password has been
		// stored. It has to come after runnableDenglu and dengluHandler are assigned, since it
		// starts the former and its result goes to the latter.
		if (!DataUtils.getdata("zidongdenglu", this).equals("false") && !DataUtils.getdata("psw", this).equals("无数据")) {
			etpsw.setText(DataUtils.getdata("psw", this));
			autodenglu();
		}
	}


	TextView tvzhuce, tvwangjimima;


	Handler dengluHandler;
	Runnable runnableDenglu;
	Runnable runnableGetcanshu;

	/**
	 * Works like the login button: it reads the fields filled just above, shows the empty-field
	 * tip, adds the prefix and starts the same login thread.
	 */
	private void autodenglu() {
		uname = etuname.getText().toString().trim();
		psw = etpsw.getText().toString().trim();
		if (uname.length() == 0 || psw.length() == 0) {
			UIUtils.showTips(getResources().getString(R.string.tishitopic), getResources().getString(R.string.tips1), this);
			return;
		}
		uname = id + uname;
		new Thread(runnableDenglu).start();
	}


}
