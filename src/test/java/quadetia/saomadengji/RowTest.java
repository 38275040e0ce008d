/*
 * Exercises the visitor-row flow end to end under Robolectric: tableWithRows creates a 访客 table on
 * the server through call() and can post rows, then each test drives SaomaMainActivity to register
 * a scanned visitor, or ViewDataActivity to list, refresh, clear and export rows. Each test checks
 * both the screen and what getdataoftable.action then returns. viewRows opens the list and waits,
 * through rows(), until the adapter holds the expected count, and rowText renders one item. A scan
 * either hands a real QR picture to CaptureActivity or feeds a result intent straight back through
 * scanned().
 */
package quadetia.saomadengji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.activity.CaptureActivity;
import com.quadetia.qrcode0.SaomaMainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import jxl.Sheet;
import jxl.Workbook;

/** Scan and register, view, clear and export rows. */
public class RowTest extends AppTestBase {
    /** A logged-in owner with table 访客 (columns 姓名;执勤点位) holding the given visitors' rows. */
    static void tableWithRows(String owner, String... visitors) {
        loggedIn(owner);
        // the limits MainActivity stores at start
        DataUtils.setdata("maxzhaopian0", "100", RuntimeEnvironment.getApplication());
        DataUtils.setdata("maxzhaopianvip", "5000", RuntimeEnvironment.getApplication());
        // Only 姓名 and 执勤点位 are declared as columns, while addRow also posts 执勤人员姓名 and 其他备注2, so
        // stored rows can carry fields beyond the declared ones.
        call("addtable.action?uname0=" + owner + "&tname=访客&cnames=姓名;执勤点位");
        for (String visitor : visitors) {
            addRow(owner, visitor);
        }
    }

    /**
     * Posts one row with fixed 执勤点位, 执勤人员姓名 and 其他备注2 values plus the given 姓名; the server adds
     * time and ip to the row itself, and scanAndRegister checks both.
     */
    static void addRow(String owner, String visitor) {
        call("tijiaobiaoge.action?uname0=" + owner + "&tname=访客&执勤点位=东门&执勤人员姓名=王五&其他备注2=正常&姓名=" + visitor);
    }

    /**
     * Passes the table name inside a Bundle under the extra "data", then waits for exactly count
     * rows and for the column names to be loaded, so callers see the complete screen.
     */
    static ViewDataActivity viewRows(int count) {
        Bundle bundle = new Bundle();
        bundle.putString("tname", "访客");
        ViewDataActivity view = Robolectric.buildActivity(ViewDataActivity.class,
                new Intent().putExtra("data", bundle)).setup().get();
        await(() -> rows(view) == count && view.arrayListcnames != null);
        return view;
    }

    /**
     * Gives -1 while no adapter is attached, so a wait for 0 rows cannot pass before the data has
     * loaded.
     */
    static int rows(ViewDataActivity view) {
        ListView lv = view.findViewById(R.id.lvviewdata);
        return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount();
    }

    /**
     * Builds a fresh item view for the position and reads its data text, which holds one
     * name:value line per field.
     */
    static String rowText(ViewDataActivity view, int position) {
        ListView lv = view.findViewById(R.id.lvviewdata);
        return text(lv.getAdapter().getView(position, null, lv), R.id.tvitemdata);
    }

    /**
     * Clicks the share button of the only listed table and builds the scan screen from the intent
     * that click started.
     */
    SaomaMainActivity openScanFromShareButton(String owner) {
        UserActivity user = tables(1);
        item(user, 0).findViewById(R.id.llsharetable).performClick();
        return Robolectric.buildActivity(SaomaMainActivity.class, shadowOf(user).getNextStartedActivity()).setup().get();
    }

    /**
     * Skips the camera: the click records a started-for-result intent, which is answered with
     * RESULT_OK and the text under qr_scan_result, the same extra CaptureActivity sets.
     */
    static void scanned(SaomaMainActivity saoma, String text) {
        click(saoma, R.id.llsaoma);
        shadowOf(saoma).receiveResult(shadowOf(saoma).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("qr_scan_result", text));
    }

    @Test
    public void scanAndRegister() throws Exception {
        tableWithRows("sue");
        SaomaMainActivity saoma = openScanFromShareButton("sue");
        Bitmap qr = QRCode.createQRCode("{\"姓名\":\"李四\"}");
        // Writes the QR picture as camera.png in the external files folder, where CaptureActivity
        // reads its frame, so the real decode path runs.
        try (FileOutputStream out = new FileOutputStream(new File(app.getExternalFilesDir(null), "camera.png"))) {
            qr.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(saoma, R.id.llsaoma);
        Intent scan = shadowOf(saoma).getNextStartedActivityForResult().intent;
        CaptureActivity camera = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // Hands back the scanner's own result code and intent, so a failed decode arrives as a
        // cancel rather than as text.
        shadowOf(saoma).receiveResult(scan, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        await(() -> saoma.findViewById(R.id.lllurujilu).getVisibility() == View.VISIBLE);
        // The result view lists each field of the scanned JSON as name:value.
        assertEquals("姓名:李四", shown(saoma, R.id.txt_result).trim());

        type(saoma, R.id.etzhiqindianwei, "东门");
        type(saoma, R.id.etzhiqinrenyuanxingming, "王五");
        assertEquals(str(R.string.dengjichenggong), tipOf(() -> click(saoma, R.id.lllurujilu)));
        JSONObject row = JSONObject.parseObject(call("getdataoftable.action?uname0=sue&tname=访客")).getJSONArray("data").getJSONObject(0);
        assertEquals("李四", row.getString("姓名"));
        assertEquals("东门", row.getString("执勤点位"));
        assertEquals("王五", row.getString("执勤人员姓名"));
        assertEquals(str(R.string.zhengchang), row.getString("其他备注2"));
        // The server records the caller's address, which is loopback under the test.
        assertEquals("127.0.0.1", row.getString("ip"));
        assertTrue(row.getString("time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // A new scan screen built from the same intent already shows the guard name typed before.
        SaomaMainActivity next = Robolectric.buildActivity(SaomaMainActivity.class, saoma.getIntent()).setup().get();
        assertEquals("王五", shown(next, R.id.etzhiqinrenyuanxingming));
    }

    @Test
    public void scanTips() {
        tableWithRows("sid");
        SaomaMainActivity saoma = openScanFromShareButton("sid");
        // Text that is not JSON and JSON without a 姓名 field both give the scan-error tip and leave
        // the register button hidden.
        assertEquals(str(R.string.saomayichang), tipOf(() -> scanned(saoma, "不是JSON")));
        assertEquals(str(R.string.saomayichang), tipOf(() -> scanned(saoma, "{\"车牌\":\"京A\"}")));
        assertTrue(saoma.findViewById(R.id.lllurujilu).getVisibility() != View.VISIBLE);
        assertEquals(View.VISIBLE, saoma.findViewById(R.id.llsaoma).getVisibility());
        scanned(saoma, "{\"姓名\":\"赵六\"}");
        await(() -> saoma.findViewById(R.id.lllurujilu).getVisibility() == View.VISIBLE);
        // An empty 执勤点位 with a filled guard name gives the must-not-be-empty tip.
        type(saoma, R.id.etzhiqindianwei, "");
        type(saoma, R.id.etzhiqinrenyuanxingming, "王五");
        assertEquals(str(R.string.zhiqindianhezhiqinrenbunengkong), tipOf(() -> click(saoma, R.id.lllurujilu)));
        type(saoma, R.id.etzhiqindianwei, "东门");
        // Nothing listens on port 1 of loopback, so the submit fails with the failure tip, and the
        // next line checks that the server stored no row.
        assertEquals(str(R.string.dengjishibai), tipWithServerAt("http://127.0.0.1:1/yunxiangce/", () -> click(saoma, R.id.lllurujilu)));
        assertTrue(call("getdataoftable.action?uname0=sid&tname=访客").contains("\"false\""));
    }

    @Test
    public void viewRefreshAndBack() {
        tableWithRows("vic", "甲", "乙");
        ViewDataActivity view = viewRows(2);
        assertEquals("访客", shown(view, R.id.tvviewdatatname));
        ListView lv = view.findViewById(R.id.lvviewdata);
        // Numbering starts at 1 and has a trailing dot.
        assertEquals("1.", text(lv.getAdapter().getView(0, null, lv), R.id.tvdataindex));
        String first = rowText(view, 0);
        // Padding with newlines lets a whole-line match find 姓名:甲 whether it is the first, last or
        // a middle line.
        assertTrue(first, ("\n" + first + "\n").contains("\n姓名:甲\n"));
        for (String line : first.split("\n")) {
            // Every line must be name:value with a non-empty name.
            assertTrue(line, line.matches("[^:]+:.*"));
        }
        // A row added on the server shows up after the refresh button reloads, raising the count
        // from 2 to 3.
        addRow("vic", "丙");
        click(view, R.id.llfreshdata);
        await(() -> rows(view) == 3);
        click(view, R.id.llbackhome);
        assertTrue(view.isFinishing());
    }

    @Test
    public void rowsPastTheLimitAreCut() {
        // With three rows and a free limit of 2, the list shows 2 rows and tips the free-user
        // limit; position 1 shows 乙, so the first rows are the ones kept.
        tableWithRows("lim", "甲", "乙", "丙");
        DataUtils.setdata("maxzhaopian0", "2", app);
        String tip = tipOf(() -> viewRows(2));
        assertTrue(tip.startsWith(str(R.string.userputongyonghu) + str(R.string.userputongyonghuzuiduotianjia0)));
        assertTrue(rowText(viewRows(2), 1).contains("姓名:乙"));

        // With isvip set to v, maxzhaopianvip applies instead, so a limit of 1 gives 1 row and the
        // VIP tip.
        DataUtils.setdata("isvip", "v", app);
        DataUtils.setdata("maxzhaopianvip", "1", app);
        assertTrue(tipOf(() -> viewRows(1)).startsWith(str(R.string.uservipyonghuzuiduotianjia0)));
    }

    @Test
    public void clearRows() {
        tableWithRows("cle", "甲");
        ViewDataActivity view = viewRows(1);
        // Clearing goes through the confirm dialog; afterwards both the list and the server hold
        // no rows.
        click(view, R.id.llcleandata);
        confirm();
        await(() -> rows(view) == 0);
        assertTrue(call("getdataoftable.action?uname0=cle&tname=访客").contains("\"false\""));
    }

    @Test
    public void exportRowsToXlsAndShare() throws Exception {
        tableWithRows("exa", "甲", "乙");
        ViewDataActivity view = viewRows(2);
        click(view, R.id.lldaochubiaoge);
        // Export shares through a chooser that wraps an ACTION_SEND whose stream URI ends in .xls.
        Intent chooser = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith(".xls"));

        // The file is read back with jxl; row 0 is the header, so 2 data rows make 3 sheet rows,
        // and getCell takes the column first, then the row.
        Sheet sheet = Workbook.getWorkbook(FileUtil.getExcelFile(view, "访客.xls")).getSheet(0);
        String[] header = {"姓名", "执勤点位", "其他备注2", "time", "ip"};
        for (int i = 0; i < header.length; i++) {
            assertEquals(header[i], sheet.getCell(i, 0).getContents());
        }
        assertEquals(3, sheet.getRows());
        assertEquals("甲", sheet.getCell(0, 1).getContents());
        assertEquals("乙", sheet.getCell(0, 2).getContents());
        assertEquals("东门", sheet.getCell(1, 2).getContents());
        // Column 4 of the last row holds the ip the server recorded.
        assertEquals("127.0.0.1", sheet.getCell(4, 2).getContents());
    }

    @Test
    public void exportWithoutRowsGivesNoDataTip() {
        tableWithRows("emp");
        ViewDataActivity view = viewRows(0);
        // With no rows, export gives the no-data tip.
        assertEquals(str(R.string.meiyoushuju), tipOf(() -> click(view, R.id.lldaochubiaoge)));
    }
}
