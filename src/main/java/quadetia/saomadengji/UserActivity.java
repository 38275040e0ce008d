/*
 * Shows the signed-in user's tables, fetched from a server, and lets them add, delete, share or
 * open each one, while keeping a cached membership state current. Network work runs on plain
 * threads through three Runnables. They read the shared fields uname and tablenameBeClicked and
 * report back by posting integer codes to handlerUser, the only place that updates the views. The
 * table fetch rebuilds arrayListTableStructs and then posts code 1, so the handler binds a fresh
 * MyAdapterForTableList to the new list. Values cached through DataUtils by key, chiefly "isvip",
 * "sday", "isbaoan" and "uname", decide which controls show and how many tables may be added.
 */
package quadetia.saomadengji;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quadetia.qrcode0.SaomaMainActivity;

import java.util.ArrayList;
import java.util.List;

public class UserActivity extends AppCompatActivity {

    /**
     * Set in onCreate so other code can reach the running screen; the WeChat pay dialog is handed
     * this reference.
     */
    public static UserActivity instance;
    /**
     * Built anew on every onCreate from the stored uname, and asked for the "vipMkaxiaohao"
     * product details straight away.
     */
    public static HuaWeiPayUtils huaWeiPayUtils;
    ListView lvtablelist;
    TextView tvyonghuinfo;
    String uname;
    public Handler handlerUser;
    /**
     * Each Runnable is started on its own new Thread, and handlerUser is the only path back to the
     * views.
     */
    Runnable runnableGetTableStructs,runnableDelTable,runnableGetisvip;
    /**
     * Replaced by a new list at the start of every table fetch. An adapter keeps whichever list it
     * was built with, while the add-table limits compare against this field's current size.
     */
    ArrayList<TableStruct> arrayListTableStructs=new ArrayList<>();
    /**
     * Written by a row's delete button before its confirm dialog opens and read later by
     * runnableDelTable, so the name sent is that of the last row whose delete was tapped.
     */
    String tablenameBeClicked;
    LinearLayout lladdtable;
    ImageView ivset;
    TextView tvcaozuoshouce,tvtitleuser;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_user);
        instance=this;

        tvcaozuoshouce=findViewById(R.id.tvcaozuoshouce);
        // The manual link shows only when the stored "urlshuoming" value begins with "http";
        // otherwise its click handler can't be reached.
        if (DataUtils.getdata("urlshuoming",UserActivity.this).startsWith("http")){
            tvcaozuoshouce.setVisibility(View.VISIBLE);
        }else {
            tvcaozuoshouce.setVisibility(View.GONE);
        }
        tvcaozuoshouce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri=Uri.parse(DataUtils.getdata("urlshuoming",UserActivity.this));
                Intent it=new Intent(Intent.ACTION_VIEW,uri);
                startActivity(it);
            }
        });

        tvtitleuser=findViewById(R.id.tvtitleuser);
        boolean isbaoan=DataUtils.getdata("isbaoan",UserActivity.this).equals("true");
        // The title is the app name, "V" and the version name, followed by one of two suffixes
        // chosen by whether "isbaoan" is exactly "true".
        tvtitleuser.setText(DataUtils.getAppName(UserActivity.this)+"V"+DataUtils.getVerName(UserActivity.this)+(isbaoan?"保安端":"管理端"));

        tvyonghuinfo=findViewById(R.id.tvyonghuinfo);
        uname=DataUtils.getdata("uname",UserActivity.this);
        // Only the exact value "v" counts as a current member here; "-v" and "0" both show the
        // regular label, and handler code 5 and onResume apply the same test.
        if (DataUtils.getdata("isvip",UserActivity.this).equals("v")){
            tvyonghuinfo.setText(getResources().getString(R.string.vipyonghu));
        }else {
            tvyonghuinfo.setText(getResources().getString(R.string.putongyonghu));
        }
        huaWeiPayUtils=new HuaWeiPayUtils("YOUR_MERCHANT_ID","YOUR_APP_ID","vipMkaxiaohao",uname,UserActivity.this);
        huaWeiPayUtils.getProductDetail("vipMkaxiaohao");

        lvtablelist=findViewById(R.id.lvtables);
        lladdtable=findViewById(R.id.lladdtable);
        // When "isbaoan" equals "true" the add button is hidden, so the limit checks below only
        // run for other accounts.
        if (DataUtils.getdata("isbaoan",UserActivity.this).equals("true")){
            lladdtable.setVisibility(View.GONE);
        }
        lladdtable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three cases follow, keyed on the cached "isvip" value and tested in this order
                // because "-v" also contains "v". "-v", and any value without "v" such as "0", are
                // capped at Constants.maxxiangce0 tables; anything else containing "v" is capped
                // at Constants.maxxiangcevip. For example, "0" with three tables loaded and
                // maxxiangce0 of 3 fails 3>3 and goes to the pay prompt.
                String isvip=DataUtils.getdata("isvip",UserActivity.this);
                if (isvip.contains("-v")){
                    // Under the cap, AddTableActivity opens with request code 1, and
                    // onActivityResult refetches the list when it returns result 1.
                    if (Constants.maxxiangce0>arrayListTableStructs.size()){
                        Intent intent = new Intent(UserActivity.this, AddTableActivity.class);
                        UserActivity.this.startActivityForResult(intent,1);
                    }else {
                        // A uname shorter than 17 characters, while MyApplication.ishuaweipay is
                        // false, gets the WeChat pay dialog; every other account gets showTipsPay,
                        // whose text also carries the cached "price0". In this expired branch both
                        // messages include the cached "sday" time.
                        if (uname.length()<17 && !MyApplication.ishuaweipay){
                            MyApplication.myWXPayUtils.showWXPayDialog(getResources().getString(R.string.tishitopic), getResources().getString(R.string.useryiguoqi)+DataUtils.getdata("sday",UserActivity.this)+","+getResources().getString(R.string.userputongyonghu)+getResources().getString(R.string.userputongyonghuzuiduotianjia)+" "+Constants.maxxiangce0+" "+getResources().getString(R.string.userxiangce)+getResources().getString(R.string.uservipyonghuzuiduotianjia)+" "+Constants.maxxiangcevip+" "+getResources().getString(R.string.userxiangce), UserActivity.instance, uname);
                        }else {
                            UIUtils.showTipsPay(getResources().getString(R.string.tishitopic),getResources().getString(R.string.useryiguoqi)+DataUtils.getdata("sday",UserActivity.this)+","+getResources().getString(R.string.userputongyonghu)+getResources().getString(R.string.userputongyonghuzuiduotianjia)+Constants.maxxiangce0+getResources().getString(R.string.userxiangce)+getResources().getString(R.string.uservipyonghuzuiduotianjia)+Constants.maxxiangcevip+getResources().getString(R.string.userxiangce)+"\n"+getResources().getString(R.string.yuekajiage)+DataUtils.getdata("price0",UserActivity.this),UserActivity.this);

                        }
                    }
                } else if (!isvip.contains("v")){
                    if (Constants.maxxiangce0>arrayListTableStructs.size()){
                        Intent intent = new Intent(UserActivity.this, AddTableActivity.class);
                        UserActivity.this.startActivityForResult(intent,1);
                    }else {
                        if (uname.length()<17 && !MyApplication.ishuaweipay){
                            MyApplication.myWXPayUtils.showWXPayDialog(getResources().getString(R.string.tishitopic), getResources().getString(R.string.userputongyonghu)+getResources().getString(R.string.userputongyonghuzuiduotianjia)+" "+Constants.maxxiangce0+" "+getResources().getString(R.string.userxiangce)+getResources().getString(R.string.uservipyonghuzuiduotianjia)+" "+Constants.maxxiangcevip+" "+getResources().getString(R.string.userxiangce), UserActivity.instance, uname);
                        }else {
                            UIUtils.showTipsPay(getResources().getString(R.string.tishitopic),getResources().getString(R.string.userputongyonghu)+getResources().getString(R.string.userputongyonghuzuiduotianjia)+Constants.maxxiangce0+getResources().getString(R.string.userxiangce)+getResources().getString(R.string.uservipyonghuzuiduotianjia)+Constants.maxxiangcevip+getResources().getString(R.string.userxiangce)+"\n"+getResources().getString(R.string.yuekajiage)+DataUtils.getdata("price0",UserActivity.this),UserActivity.this);

                        }
                    }
                }else {
                    // At their higher cap, members get a plain tip with no pay option.
                    if (Constants.maxxiangcevip>arrayListTableStructs.size()){
                        Intent intent = new Intent(UserActivity.this, AddTableActivity.class);
                        UserActivity.this.startActivityForResult(intent,1);
                    }else {
                        UIUtils.showTips(getResources().getString(R.string.tishitopic),getResources().getString(R.string.uservipyonghuzuiduotianjia)+Constants.maxxiangcevip+getResources().getString(R.string.userxiangce),UserActivity.this);
                    }
                }

            }
        });

        ivset=findViewById(R.id.ivset);
        ivset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserActivity.this, SetActivity.class);
                startActivity(intent);
            }
        });
        tvyonghuinfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserActivity.this, SetActivity.class);
                startActivity(intent);
            }
        });
        // The codes are posted by the Runnables. -11 shows a network-error tip, 11 follows a
        // successful delete and refetches, 5 redraws the membership label from the cache, and 1
        // binds a new adapter to the current arrayListTableStructs.
        handlerUser=new Handler(){
            @Override
            public void handleMessage(Message message) {

                switch (message.what){

                    case -11:
                        UIUtils.showTips(getResources().getString(R.string.tishitopic),getResources().getString(R.string.wangluoyichangqingchongshi),UserActivity.this);
                        break;

                    case 11:
                        freshTableList();
                        break;
                    case 5://刷新会员类型
                        if (DataUtils.getdata("isvip",UserActivity.this).equals("v")){
                            tvyonghuinfo.setText(getResources().getString(R.string.vipyonghu));
                        }else {
                            tvyonghuinfo.setText(getResources().getString(R.string.putongyonghu));
                        }
                        break;
                    case 1:
                        Log.i("demouser","此处刷新并显示tablelist");
                        // A new adapter is built on each code 1 rather than notifying the old one,
                        // because the fetch replaced the list object the old adapter holds.
                        MyAdapterForTableList myAdapterForTableList=new MyAdapterForTableList(UserActivity.this,arrayListTableStructs);
                        lvtablelist.setAdapter(myAdapterForTableList);
                        break;
                }
            }
        };
        runnableGetTableStructs=new Runnable() {
            @Override
            public void run() {
                arrayListTableStructs=new ArrayList<>();
                // The owner name sent is uname with MainActivity.id and every "BaoAn" removed, so
                // both account kinds query the same set of tables.
                String json= NetUtils.getJsonByInternet(NetUtils.url+"gettables.action?uname0="+NetUtils.encodeParam(uname.replace(MainActivity.id,"").replaceAll("BaoAn","")));
                try {
                    JSONObject jsonObject=JSONObject.parseObject(json);
                    // When "ishave" is not "true", nothing is added, yet code 1 is still posted,
                    // so the view shows an empty list.
                    if (jsonObject.getString("ishave").equals("true")){
                        JSONArray jsonArray=jsonObject.getJSONArray("tables");
                        // The whole response is cached under "jotables" before its rows are
                        // parsed.
                        DataUtils.setdata("jotables",jsonObject.toJSONString(),UserActivity.this);
                        for(int i=0;i<jsonArray.size();i++){
                            JSONObject jsonObject0=jsonArray.getJSONObject(i);
                            TableStruct tableStruct=new TableStruct();
                            // Each entry needs a "tname" and a "cnames" array. A failure here, or
                            // any parse failure above, lands in the catch, which posts -11 and
                            // skips code 1, so the view keeps its previous adapter.
                            tableStruct.tablename=jsonObject0.getString("tname");
                            JSONArray jsonArrayforcnames=jsonObject0.getJSONArray("cnames");
                            ArrayList<String> listcnames=new ArrayList<>();
                            for (int j=0;j<jsonArrayforcnames.size();j++){
                                listcnames.add(jsonArrayforcnames.getString(j));
                            }
                            tableStruct.cnames=listcnames;
                            arrayListTableStructs.add(tableStruct);
                        }
                        Log.i("demouser", "arrayListTableStructs.size="+arrayListTableStructs.size());
                    }
                    Message message=Message.obtain();
                    message.what=1;
                    handlerUser.sendMessage(message);



                }catch (Exception e){
                    e.printStackTrace();
                    Log.i("demouser","arrayListTableStructs发生异常");
                    Message message1=Message.obtain();
                    message1.what=-11;
                    handlerUser.sendMessage(message1);
                }
            }
        };
        runnableDelTable=new Runnable() {
            @Override
            public void run() {

                // Unlike the fetch, this strips only MainActivity.id from uname; any "BaoAn" stays
                // in the name sent.
                String json=NetUtils.getJsonByInternet(NetUtils.url+"deltablename.action?uname0="+NetUtils.encodeParam(uname.replace(MainActivity.id,""))+"&tablename="+NetUtils.encodeParam(tablenameBeClicked));
                try {
                    JSONObject jsonObject=JSONObject.parseObject(json);
                    String message=jsonObject.getString("message");
                    // Only "1" and "-1" post a code; any other message value posts nothing and
                    // leaves the list as shown.
                    if (message.equals("1")){//success
                        Message message1=Message.obtain();
                        message1.what=11;
                        handlerUser.sendMessage(message1);
                    }else if (message.equals("-1")){//fail
                        Message message1=Message.obtain();
                        message1.what=-11;
                        handlerUser.sendMessage(message1);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Message message1=Message.obtain();
                    message1.what=-11;
                    handlerUser.sendMessage(message1);
                }
            }
        };

        runnableGetisvip=new Runnable() {
            @Override
            public void run() {
                try {
                    // The reply's "isvip" is a marker followed by a number that
                    // DataUtils.getTimeFormat turns into the "sday" text. For example, "-v123" and
                    // "v123" both become 123 once the marker is removed; "-v" must be tested first
                    // because such values also contain "v". A reply with neither marker stores
                    // "0". Failures are only printed and leave the cache unchanged, and no handler
                    // message is posted, so the label changes only when it is next read from the
                    // cache.
                    String json=NetUtils.getJsonByInternet(NetUtils.url+"getisvip.action?username="+uname);
                    JSONObject jsonObject=JSONObject.parseObject(json);
                    String result=jsonObject.getString("isvip");
                    if (result.contains("-v")){
                        DataUtils.setdata("isvip","-v",UserActivity.this);//-v表示vip已过期
                        String time=DataUtils.getTimeFormat(Long.parseLong(result.replace("-v","")),"yyyy-MM-dd HH:mm");
                        DataUtils.setdata("sday",time,UserActivity.this);
                        Log.i("demouser","-vip到期时间是："+time);
                    }else if (result.contains("v")){
                        DataUtils.setdata("isvip","v",UserActivity.this);//v表示vip
                        String time=DataUtils.getTimeFormat(Long.parseLong(result.replace("v","")),"yyyy-MM-dd HH:mm");
                        DataUtils.setdata("sday",time,UserActivity.this);
                        Log.i("demouser","vip到期时间是："+time);
                    }else {
                        DataUtils.setdata("isvip","0",UserActivity.this);//0表示普通用户
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        // One membership fetch starts here, and onResume, which runs after onCreate, starts
        // another.
        new Thread(runnableGetisvip).start();

        // The list is fetched once here; later refreshes come from code 11 and from
        // onActivityResult.
        freshTableList();
        checkAndRequestPermission();
    }
    /**
     * Collects the listed permissions not yet granted and asks for all of them in one request with
     * code 1024. Below Android M no check runs, the list stays empty and nothing is requested.
     * INTERNET is a normal permission granted at install, so only storage and camera can end up in
     * the request.
     */
    private void checkAndRequestPermission() {
        String[] permissions = {
                Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
        };
        List<String> permissionlist=new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i=0;i<permissions.length;i++){
                String permission=permissions[i];
                if (checkSelfPermission(permission)!=PackageManager.PERMISSION_GRANTED){
                    permissionlist.add(permission);
                }
            }
        }
        if (permissionlist.size()==0){
            Log.i("demouser","在第一个地方启动startwritejiqima");
        }else {
            String[] permissionsrequest=new String[permissionlist.size()];
            permissionlist.toArray(permissionsrequest);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissionsrequest, 1024);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the add-table screen, and result 1 is its signal that a table changed;
        // any other pair leaves the list alone.
        if (requestCode==1){
            if (resultCode==1){
                freshTableList();
            }
        }
    }

    private void freshTableList(){
        // Every call starts a separate thread, so calls that overlap run separate fetches, each
        // replacing arrayListTableStructs and posting its own code.
        new Thread(runnableGetTableStructs).start();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The fetch runs in the background while the label below is set at once from the cache, so
        // it shows the value stored before this fetch completes.
        new Thread(runnableGetisvip).start();
        //如果会员有变化，更新会员显示并缓存到“isvip”
        if (DataUtils.getdata("isvip",UserActivity.this).equals("v")){
            tvyonghuinfo.setText(getResources().getString(R.string.vipyonghu));
        }else {
            tvyonghuinfo.setText(getResources().getString(R.string.putongyonghu));
        }
    }

    /**
     * Row adapter over a list of TableStruct. Each row's buttons read listItem at the captured
     * position and use the activity's uname, tablenameBeClicked and runnableDelTable.
     */
    class MyAdapterForTableList extends BaseAdapter {

        Context context;
        private LayoutInflater mInflater;
        ArrayList<TableStruct> listItem;

        public MyAdapterForTableList(Context context, ArrayList<TableStruct> listItem) {
            this.mInflater = LayoutInflater.from(context);
            this.listItem=listItem;
            this.context=context;
        }

        @Override
        public int getCount() {
            return listItem.size();
        }

        @Override
        public Object getItem(int position) {
            return listItem.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a fresh row on every call and ignores convertView, so no row state carries
            // over between positions.
            convertView=mInflater.inflate(R.layout.item_tablestruct,null);

            LinearLayout llviewdata=convertView.findViewById(R.id.llviewdata);
            LinearLayout lldeltable=convertView.findViewById(R.id.lldeltable);
            LinearLayout llsharetable=convertView.findViewById(R.id.llsharetable);
            LinearLayout llmakeerweima=convertView.findViewById(R.id.llmakeerweima);
            // The same "isbaoan" rule hides delete and view-data on each row, while the QR and
            // share buttons stay.
            if (DataUtils.getdata("isbaoan",UserActivity.this).equals("true")){
                lldeltable.setVisibility(View.GONE);
                llviewdata.setVisibility(View.GONE);
            }
            TextView tvtname=convertView.findViewById(R.id.tvtname);
            TextView tvcnames=convertView.findViewById(R.id.tvcnames);
            TextView tvindextable=convertView.findViewById(R.id.tvindextable);
            // Numbering is 1-based, so position 0 shows "1.".
            tvindextable.setText((position+1)+".");
            TableStruct tableStruct=listItem.get(position);
            tvtname.setText(tableStruct.tablename);
            String cnamesstring="";
            // Puts a ";" after each column name, and trim removes only whitespace, so ["a","b"]
            // shows "a;b;". The share button passes this same text on.
            for (String cname:tableStruct.cnames){
                cnamesstring+=cname+";";
            }
            tvcnames.setText(cnamesstring.trim());

            llmakeerweima.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String uname0=uname.replace(MainActivity.id,"").replaceAll("BaoAn","");
                    // The link carries the stripped owner name and the table name, each passed
                    // through NetUtils.encodeParam. NetUtils.encode makes a second form of the
                    // whole link, and both forms go to ShareTableUrlActivity in a Bundle under
                    // "data".
                    String tableurl=NetUtils.url+"getbiaoge2.action?uname0="+NetUtils.encodeParam(uname0)+"&tname="+NetUtils.encodeParam(listItem.get(position).tablename);
                    String encodetableurl=NetUtils.encode(tableurl);
                    String tablename=listItem.get(position).tablename;

                    Intent intent=new Intent(UserActivity.this,ShareTableUrlActivity.class);
                    Bundle bundle=new Bundle();
                    bundle.putString("url",tableurl);
                    bundle.putString("urlencode",encodetableurl);
                    bundle.putString("tname",tablename);
                    intent.putExtra("data",bundle);
                    startActivity(intent);
                }
            });
            llsharetable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // SaomaMainActivity receives the table name, the stripped owner name and the
                    // column text shown on the row, in a Bundle under "data".
                    Intent intent=new Intent(UserActivity.this,SaomaMainActivity.class);
                    Bundle bundle=new Bundle();
                    String uname0=uname.replace(MainActivity.id,"").replaceAll("BaoAn","");
                    bundle.putString("tname",listItem.get(position).tablename);
                    bundle.putString("uname0",uname0);
                    bundle.putString("cnames",tvcnames.getText().toString().trim());
                    intent.putExtra("data",bundle);
                    startActivity(intent);
                }
            });
            llviewdata.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the table name is passed; the owner name isn't in this Bundle.
                    Intent intent=new Intent(UserActivity.this,ViewDataActivity.class);
                    Bundle bundle=new Bundle();
                    bundle.putString("tname",listItem.get(position).tablename);
                    intent.putExtra("data",bundle);
                    startActivity(intent);
                }
            });
            lldeltable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stored before the dialog opens because the confirm callback starts
                    // runnableDelTable, which reads this field rather than taking the name as an
                    // argument.
                    tablenameBeClicked=listItem.get(position).tablename;

                    new AlertDialog.Builder(context).setTitle(context.getResources().getString(R.string.queren))
                            .setMessage(context.getResources().getString(R.string.quedingyaoshanchuma))
                            .setPositiveButton(context.getResources().getString(R.string.queding), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The delete runs off the main thread and answers through
                                    // handlerUser with code 11 or -11; the cancel button only
                                    // closes the dialog.
                                    new Thread(runnableDelTable).start();
                                }
                            })
                            .setNegativeButton(context.getResources().getString(R.string.quxiao),null).show();

                }
            });
            return convertView;
        }
    }
}
