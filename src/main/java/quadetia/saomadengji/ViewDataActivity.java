/*
 * Shows the rows of one server-side table for the current user in a list, with buttons to go back,
 * reload, export the rows to a spreadsheet and share it, and delete the table's data after
 * confirmation. Loading runs on background threads that write the shared fields jadata and
 * arrayListcnames; the data thread then posts what=1 to handlerViewData, which caps the row count
 * by account type, shows a limit dialog when rows were dropped, and binds a fresh adapter.
 * Deleting posts 11 on a recognised server reply, which triggers a reload. freshData runs on every
 * onResume, and export reads whatever jadata and arrayListcnames last received.
 */
package quadetia.saomadengji;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;

public class ViewDataActivity extends AppCompatActivity {

    /**
     * Holds the most recently created instance; it is set in onCreate and never cleared in this
     * class.
     */
    public static ViewDataActivity instance;
    ListView lvviewdata;
    TextView tvviewdatatname;
    LinearLayout llbackhome;
    LinearLayout llfreshdata;
    LinearLayout lldaochubiaoge;
    LinearLayout llcleandata;
    String tname;
    String uname;
    /**
     * The user key sent with all three server requests.
     */
    String uname0;
    String isvip;
    /**
     * Row caps for ordinary and VIP accounts, parsed from stored text; if that text is not a whole
     * number, parseInt throws and onCreate stops.
     */
    int maxjilu0,maxjiluvip;
    Handler handlerViewData;
    Runnable runnableGetData;
    /**
     * Replaced by the data thread, then possibly shortened on the main thread; the adapter and the
     * export button read it.
     */
    JSONArray jadata;
    Runnable runnableCleandata;
    Runnable runnableGetcnames;
    /**
     * Stays null until the column-name thread succeeds; it supplies the header row for export.
     */
    ArrayList<String> arrayListcnames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_data);
        instance = this;
        // The starting intent must carry a bundle under "data"; getBundleExtra returns null when
        // it is absent, and the getString call then throws.
        tname=getIntent().getBundleExtra("data").getString("tname");

        //登记用户
        uname = DataUtils.getdata("uname",this);
        // Every occurrence of MainActivity.id is removed, e.g. uname "abcXYZ" with id "XYZ" gives
        // "abc".
        uname0=uname.replace(MainActivity.id,"");
        //最大记录数
        maxjilu0= Integer.parseInt(DataUtils.getdata("maxzhaopian0",this));
        maxjiluvip= Integer.parseInt(DataUtils.getdata("maxzhaopianvip",this));
        isvip=DataUtils.getdata("isvip",this);

        lvviewdata = findViewById(R.id.lvviewdata);
        tvviewdatatname = findViewById(R.id.tvviewdatatname);
        tvviewdatatname.setText(tname);

        llbackhome = findViewById(R.id.llbackhome);
        llfreshdata = findViewById(R.id.llfreshdata);
        lldaochubiaoge = findViewById(R.id.lldaochubiaoge);
        llcleandata = findViewById(R.id.llcleandata);

        llcleandata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // Only the positive button starts the delete request, on a new thread; the negative
            // button just closes the dialog.
            new AlertDialog.Builder(ViewDataActivity.this).setTitle(ViewDataActivity.this.getResources().getString(R.string.queren)).setMessage(ViewDataActivity.this.getResources().getString(R.string.quedingyaoshanchuma)).setPositiveButton(ViewDataActivity.this.getResources().getString(R.string.queding), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                    new Thread(runnableCleandata).start();
            } }).setNegativeButton(ViewDataActivity.this.getResources().getString(R.string.quxiao), null).show();
            }
        });


        lldaochubiaoge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This list only decides whether there is anything to export; createExcel writes
                // the rows from jadata itself.
                ArrayList<TableData> arraylistTabledata=new ArrayList<>();
                for(int i=0;i<jadata.size();i++){
                    TableData tableData=new TableData(jadata.getJSONObject(i));
                    arraylistTabledata.add(tableData);
                }
                Log.i("demouser","arraylistTabledata.size="+arraylistTabledata.size());
                if(arraylistTabledata.size()>0){
                    createExcel(arraylistTabledata);
                }else{
                    UIUtils.showTips(ViewDataActivity.this.getResources().getString(R.string.tishitopic),ViewDataActivity.this.getResources().getString(R.string.meiyoushuju),ViewDataActivity.this);
                }
            }
        });

        llbackhome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        llfreshdata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                freshData();
            }
        });

        Log.i("demouser",tname+" "+uname0);

        // Message codes: 1 load finished, -1 load failed, 11 delete accepted so reload, -11 delete
        // failed. The handler is created in onCreate, so it runs on the main thread, and every UI
        // change from the worker threads goes through it.
        handlerViewData = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 1:
                        Log.i("demouser","刷新成功");
                        // An account counts as VIP when isvip contains "v" but not "-v"; e.g. "v"
                        // uses maxjiluvip, while "-v" or an empty value uses maxjilu0.
                        if(!isvip.contains("-v")&&isvip.contains("v")) {
                            // Only the first cap rows are kept, e.g. 120 rows with a cap of 100
                            // keep indexes 0 to 99, and a notice is shown.
                            if (jadata.size() > maxjiluvip) {
                                JSONArray newjadata = new JSONArray();
                                for (int i = 0; i < maxjiluvip; i++) {
                                    newjadata.add(jadata.get(i));
                                }
                                jadata=newjadata;
                                UIUtils.showTips(ViewDataActivity.this.getResources().getString(R.string.tishitopic), ViewDataActivity.this.getResources().getString(R.string.uservipyonghuzuiduotianjia0) + Constants.maxzhaopianvip + ViewDataActivity.this.getResources().getString(R.string.userzhaopian), ViewDataActivity.this);
                            }
                        }else{
                            if (jadata.size() > maxjilu0) {
                                JSONArray newjadata = new JSONArray();
                                for (int i = 0; i < maxjilu0; i++) {
                                    newjadata.add(jadata.get(i));
                                }
                                jadata=newjadata;
                                // For an ordinary account over the cap: when uname is shorter than
                                // 17 characters and ishuaweipay is false, the myWXPayUtils dialog
                                // is shown; otherwise a pay tip is shown with the stored price0
                                // appended.
                                if(uname.length()<17&&!MyApplication.ishuaweipay){
                                    MyApplication.myWXPayUtils.showWXPayDialog(getResources().getString(R.string.tishitopic),ViewDataActivity.this.getResources().getString(R.string.userputongyonghu)+ViewDataActivity.this.getResources().getString(R.string.userputongyonghuzuiduotianjia0) + Constants.maxzhaopian0 +ViewDataActivity.this.getResources().getString(R.string.userzhaopian)+ ViewDataActivity.this.getResources().getString(R.string.uservipyonghuzuiduotianjia0) + Constants.maxzhaopianvip + ViewDataActivity.this.getResources().getString(R.string.userzhaopian),ViewDataActivity.this,uname);
                                }else{
                                    UIUtils.showTipsPay(ViewDataActivity.this.getResources().getString(R.string.tishitopic),ViewDataActivity.this.getResources().getString(R.string.userputongyonghu)+ViewDataActivity.this.getResources().getString(R.string.userputongyonghuzuiduotianjia0) + Constants.maxzhaopian0 + ViewDataActivity.this.getResources().getString(R.string.userzhaopian)+ViewDataActivity.this.getResources().getString(R.string.uservipyonghuzuiduotianjia0) + Constants.maxzhaopianvip + ViewDataActivity.this.getResources().getString(R.string.userzhaopian)+"\n"+getResources().getString(R.string.yuekajiage)+DataUtils.getdata("price0",ViewDataActivity.this),ViewDataActivity.this);
                                }
                            }
                        }
                        // A new adapter is built over the current jadata on each successful load
                        // rather than updating the old one.
                        MyAdapterViewData myAdapterViewData=new MyAdapterViewData(ViewDataActivity.this,jadata);
                        lvviewdata.setAdapter(myAdapterViewData);
                        myAdapterViewData.notifyDataSetInvalidated();
                        break;
                    case -1:
                        UIUtils.showTips(ViewDataActivity.this.getResources().getString(R.string.tishitopic), ViewDataActivity.this.getResources().getString(R.string.wangluoyichangqingchongshi),ViewDataActivity.this);
                        break;
                    case 11:
                        freshData();
                        break;
                    case -11:
                        UIUtils.showTips(ViewDataActivity.this.getResources().getString(R.string.tishitopic), ViewDataActivity.this.getResources().getString(R.string.wangluoyichangqingchongshi),ViewDataActivity.this);
                        break;
                }
            }
        };

        // Server message "1" or "-1" both post 11 and so reload; any other message posts nothing.
        // A reply that does not parse, or that has no message, throws inside the try and posts
        // -11.
        runnableCleandata = new Runnable() {
            @Override
            public void run() {
                String json=NetUtils.getJsonByInternet(NetUtils.url+"deldata.action?uname0="+NetUtils.encodeParam(uname0)+"&tname="+NetUtils.encodeParam(tname));
                try {
                    JSONObject jop= JSONObject.parseObject(json);
                    String message=jop.getString("message");
                    if(message.equals("1")||message.equals("-1")){
                        Message msg=Message.obtain();
                        msg.what=11;
                        handlerViewData.sendMessage(msg);
                    }
                } catch (Exception e) {
                    Message msg=Message.obtain();
                    msg.what=-11;
                    handlerViewData.sendMessage(msg);
                }
            }
        };

        runnableGetData = new Runnable() {
            @Override
            public void run() {
                String getViewDataUrl=NetUtils.url+"getdataoftable.action?uname0="+NetUtils.encodeParam(uname0)+"&tname="+NetUtils.encodeParam(tname);
                String json=NetUtils.getJsonByInternet(getViewDataUrl);
                // jadata is emptied before parsing, so after a failed load the export button finds
                // no rows.
                jadata=new JSONArray();
                try {
                    JSONObject jop= JSONObject.parseObject(json);
                    String isHave=jop.getString("ishave");
                    // When ishave is not "true", an empty array is posted with code 1, so the list
                    // is cleared rather than reported as an error.
                    if(isHave.equals("true")){
                        jadata=jop.getJSONArray("data");
                        Message msg=Message.obtain();
                        msg.what=1;
                        handlerViewData.sendMessage(msg);
                    }else{
                        jadata=new JSONArray();
                        Message msg=Message.obtain();
                        msg.what=1;
                        handlerViewData.sendMessage(msg);
                    }
                } catch (Exception e) {
                    Message msg=Message.obtain();
                    msg.what=-1;
                    handlerViewData.sendMessage(msg);
                }
            }
        };

        //从服务端获取列名
        runnableGetcnames = new Runnable() {
            @Override
            public void run() {
                // Column names come from this screen's user and table.
                String getCnamesUrl=NetUtils.url+"getcnames.action?uname0="+NetUtils.encodeParam(uname0)+"&tname="+NetUtils.encodeParam(tname);
                String json=NetUtils.getJsonByInternet(getCnamesUrl);

                try {
                    JSONObject jop= JSONObject.parseObject(json);
                    // A reply whose serialized JSON is at most 3 characters, such as "{}", counts
                    // as having no columns, and arrayListcnames keeps its previous value.
                    if(jop.toJSONString().length()<=3){
                        Log.i("demouser","no table cnames");
                    }else{
                        // The names come from result.cnames, in server order, as strings.
                        JSONArray jacnames=jop.getJSONObject("result").getJSONArray("cnames");
                        arrayListcnames=new ArrayList<>();
                        for(int i=0;i<jacnames.size();i++){
                            arrayListcnames.add(jacnames.get(i).toString());
                            Log.i("demouser",i+":"+jacnames.get(i));
                        }

                        //追加额外的列名
                        arrayListcnames.add("其他备注2");
                        // The header gets three trailing columns after the server's ones, in this
                        // order.
                        arrayListcnames.add("time");
                        arrayListcnames.add("ip");
                    }
                } catch (Exception e) {
                    Log.i("demouser","table cnames Exception !");
                    e.printStackTrace();
                }



            }
        };

    }

    /**
     * The two threads run concurrently with no ordering, so the rows may arrive before or after
     * the column names.
     */
    private void freshData(){
        new Thread(runnableGetcnames).start();
        new Thread(runnableGetData).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        freshData();
    }

    /**
     * Returns early on a null or empty list. Otherwise it writes tname + ".xls" with
     * arrayListcnames as the header and jadata as the rows, then shares the file only when it
     * exists afterwards.
     */
    public void createExcel(ArrayList<TableData> arraylistTabledata) {
        if (arraylistTabledata == null || arraylistTabledata.size() == 0) {
            return;
        }
        // excel文件完整路径
        File excelFile = FileUtil.getExcelFile(this,tname+".xls");
        // 初始化excel
        ExcelUtil.initExcel(excelFile.getAbsolutePath(),arrayListcnames);
        // 数据写入excel
        ExcelUtil.writeObjListToExcel(jadata, excelFile.getAbsolutePath(),this);
        if (excelFile == null) {
            Log.i("demouser", "excelFile==null");
        } else if (excelFile.exists()) {
            Log.i("demouser", "已成功生成Excel表格，可分享到微信。");
            ShareFileUtils.shareFile(this,excelFile);
        } else {
            Log.i("demouser", "excelFile文件不存在");
        }
    }

    /**
     * One list item per JSONObject in the array given to the constructor.
     */
    class MyAdapterViewData extends BaseAdapter {

        private LayoutInflater mInflater;
        JSONArray listItem;

        public MyAdapterViewData(Context context,JSONArray listItem){
            this.mInflater = LayoutInflater.from(context);
            this.listItem=listItem;
        }

        @Override
        public int getCount() {
            return listItem.size();
        }

        @Override
        public Object getItem(int i) {
            return listItem.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }


        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // A new row view is inflated on every call; the recycled view argument is not used.
            View itemView = mInflater.inflate(R.layout.item_data, null);//绑定布局文件
            TextView tvitemdata = itemView.findViewById(R.id.tvitemdata);
            TextView tvdataindex = itemView.findViewById(R.id.tvdataindex);

            // Shows a 1-based index, e.g. position 0 displays "1.".
            tvdataindex.setText((position+1)+".");
            //获取jsonobject中的key(栏目)
            //遍历key

            JSONObject jaitem=listItem.getJSONObject(position);
            StringBuffer stringBuffer=new StringBuffer();
            // One "key:value" line per field in the object's key order; trim removes the final
            // newline.
            for (String key : jaitem.keySet()) {
                stringBuffer.append(key+":"+jaitem.getString(key)+"\n");
            }
            tvitemdata.setText(stringBuffer.toString().trim());

            return itemView;
        }

    }

}
