/*
 * Covers the table list screen, UserActivity, and its add, delete and QR actions. Each test seeds
 * tables on the server with addtable.action, sets stored values with DataUtils, opens the list
 * through tables(n), and checks item views, tips and what the server holds afterwards. The add
 * limit depends on the VIP state the screen fetches, so tests wait for the stored isvip value
 * before clicking add. decode reads a QR bitmap back with zxing to compare it with the expected
 * table URL.
 */
package quadetia.saomadengji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

/** Table list, add, delete, QR code. */
public class TableTest extends AppTestBase {
    @Test
    public void listShowsTablesWithColumns() {
        loggedIn("tom");
        call("addtable.action?uname0=tom&tname=访客登记&cnames=姓名;电话");
        call("addtable.action?uname0=tom&tname=t2&cnames=a");
        DataUtils.setdata("urlshuoming", "http://127.0.0.1/help", app);
        UserActivity user = tables(2);
        View first = item(user, 0);
        assertEquals("1.", text(first, R.id.tvindextable));
        assertEquals("访客登记", text(first, R.id.tvtname));
        // Columns are shown joined by semicolons with a trailing one, so 姓名;电话 becomes 姓名;电话;.
        assertEquals("姓名;电话;", text(first, R.id.tvcnames));
        assertEquals("t2", text(item(user, 1), R.id.tvtname));
        assertEquals(View.VISIBLE, first.findViewById(R.id.lldeltable).getVisibility());
        assertEquals(View.VISIBLE, user.findViewById(R.id.tvcaozuoshouce).getVisibility());
        // An owner's title ends with 管理端.
        assertTrue(shown(user, R.id.tvtitleuser).endsWith("管理端"));

        // An http help link shows the manual entry; the same link with a nohttp prefix makes it
        // GONE.
        DataUtils.setdata("urlshuoming", "nohttp://127.0.0.1/help", app);
        assertEquals(View.GONE, tables(2).findViewById(R.id.tvcaozuoshouce).getVisibility());
    }

    @Test
    public void guardSeesOwnersTablesWithoutAddDeleteOrData() {
        loggedIn("gus");
        call("addtable.action?uname0=gus&tname=门岗&cnames=姓名");
        // A stored name of the form ybg_<owner>BaoAn with isbaoan true makes the session a guard
        // of gus: the list still shows gus's tables but hides add, delete and view data, and keeps
        // share.
        DataUtils.setdata("uname", "ybg_gusBaoAn", app);
        DataUtils.setdata("isbaoan", "true", app);
        UserActivity user = tables(1);
        assertEquals(View.GONE, user.findViewById(R.id.lladdtable).getVisibility());
        View first = item(user, 0);
        assertEquals("门岗", text(first, R.id.tvtname));
        assertEquals(View.GONE, first.findViewById(R.id.lldeltable).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.llviewdata).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.llsharetable).getVisibility());
        // the guard's QR code is the owner's table
        first.findViewById(R.id.llmakeerweima).performClick();
        // The QR URL carries the owner gus, and the trailing & keeps a longer name starting with
        // gus from matching.
        assertTrue(shadowOf(user).getNextStartedActivity().getBundleExtra("data").getString("url").contains("uname0=gus&"));
    }

    @Test
    public void addTableUnderLimit() {
        loggedIn("ada");
        UserActivity user = tables(0);
        click(user, R.id.lladdtable);
        // Add opens AddTableActivity for a result.
        Intent add = shadowOf(user).getNextStartedActivityForResult().intent;
        assertEquals(AddTableActivity.class.getName(), add.getComponent().getClassName());
        AddTableActivity adding = Robolectric.buildActivity(AddTableActivity.class, add).setup().get();
        type(adding, R.id.etaddtname, "来访");
        type(adding, R.id.etaddcnames, "姓名;单位");
        click(adding, R.id.btaddtable);
        await(adding::isFinishing);
        // The add screen finishes with result code 1, which is handed back to the list by hand so
        // it reloads.
        assertEquals(1, shadowOf(adding).getResultCode());
        shadowOf(user).receiveResult(add, 1, null);
        ListView lv = user.findViewById(R.id.lvtables);
        await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        assertEquals("姓名;单位;", text(item(user, 0), R.id.tvcnames));
    }

    @Test
    public void addTableTips() {
        loggedIn("ari");
        call("addtable.action?uname0=ari&tname=已有&cnames=a");
        // Built without an intent; the table name starts empty, so the first click gives tips1.
        AddTableActivity adding = Robolectric.buildActivity(AddTableActivity.class).setup().get();
        type(adding, R.id.etaddcnames, "a");
        assertEquals(str(R.string.tips1), tipOf(() -> click(adding, R.id.btaddtable)));
        type(adding, R.id.etaddtname, "已有");
        // The server refuses a second table of the same name, which gives the failure tip and
        // keeps the screen open.
        assertEquals(str(R.string.tianjiashibai), tipOf(() -> click(adding, R.id.btaddtable)));
        assertFalse(adding.isFinishing());
    }

    @Test
    public void overTheLimitAsksToPay() {
        // Free-user tip prefix; the limit follows it between spaces, 2 here.
        String limits = str(R.string.userputongyonghu) + str(R.string.userputongyonghuzuiduotianjia);
        loggedIn("max");
        call("addtable.action?uname0=max&tname=t1&cnames=a");
        call("addtable.action?uname0=max&tname=t2&cnames=a");
        UserActivity user = tables(2);
        // The screen fetches the VIP state; 0 means the server has no VIP record for this user.
        await(() -> DataUtils.getdata("isvip", app).equals("0"));
        // WeChat pay dialog off the Huawei channel
        assertTrue(tipOf(() -> click(user, R.id.lladdtable)).startsWith(limits + " 2 "));
        assertEquals("购买VIP年卡", org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).getText().toString());
        // an expired VIP counts as free
        server.setVip("ybg_max", 1000L);
        // An expiry 1000 ms after the epoch is long past, so the server reports the expired -v
        // state.
        UserActivity expired = tables(2);
        await(() -> DataUtils.getdata("isvip", app).equals("-v"));
        assertTrue(tipOf(() -> click(expired, R.id.lladdtable)).startsWith(str(R.string.useryiguoqi)));
        // a VIP at the VIP limit
        server.setVip("ybg_max", System.currentTimeMillis() + 86400000L);
        // Constants.maxxiangcevip is a static shared by all tests; lowering it to 2 hits the limit
        // with two tables, and the finally block sets it back to 50 so later tests are not
        // affected.
        Constants.maxxiangcevip = 2;
        try {
            UserActivity vip = tables(2);
            await(() -> DataUtils.getdata("isvip", app).equals("v"));
            // The VIP tip is the limit sentence, then the number 2, then the unit string.
            assertEquals(str(R.string.uservipyonghuzuiduotianjia) + "2" + str(R.string.userxiangce),
                    tipOf(() -> click(vip, R.id.lladdtable)));
        } finally {
            Constants.maxxiangcevip = 50;
        }
    }

    @Test
    public void longNameGetsPayTipOffHuaweiChannel() {
        loggedIn("averyveryverylong");
        call("addtable.action?uname0=averyveryverylong&tname=t1&cnames=a");
        call("addtable.action?uname0=averyveryverylong&tname=t2&cnames=a");
        UserActivity user = tables(2);
        await(() -> DataUtils.getdata("isvip", app).equals("0"));
        // For this long user name the over-limit tip includes the yuekajiage price text.
        assertTrue(tipOf(() -> click(user, R.id.lladdtable)).contains(str(R.string.yuekajiage)));
    }

    @Test
    public void deleteTable() {
        loggedIn("del");
        call("addtable.action?uname0=del&tname=t1&cnames=a");
        // %26 is an encoded &, so the table is named t1&2; deleting it must leave t1, which holds
        // only if the delete request encodes the name too.
        call("addtable.action?uname0=del&tname=t1%262&cnames=a");
        UserActivity user = tables(2);
        item(user, 1).findViewById(R.id.lldeltable).performClick();
        confirm();
        await(() -> count(user) == 1);
        assertEquals("t1", text(item(user, 0), R.id.tvtname));
        // The server must now hold exactly t1 with column a.
        assertTrue(call("gettables.action?uname0=del").contains("\"tables\":[{\"tname\":\"t1\",\"cnames\":[\"a\"]}]"));

        // the last table, after which the server reports no tables
        View last = item(user, 0);
        last.findViewById(R.id.lldeltable).performClick();
        confirm();
        await(() -> count(user) == 0);

        // the table is already gone on the server
        assertEquals(str(R.string.wangluoyichangqingchongshi), tipOf(() -> {
            last.findViewById(R.id.lldeltable).performClick();
            confirm();
        }));
    }

    @Test
    public void qrCodeOfThisUsersTable() throws Exception {
        loggedIn("qiu");
        call("addtable.action?uname0=qiu&tname=表一&cnames=a");
        UserActivity user = tables(1);
        item(user, 0).findViewById(R.id.llmakeerweima).performClick();
        Intent share = shadowOf(user).getNextStartedActivity();
        ShareTableUrlActivity qrScreen = Robolectric.buildActivity(ShareTableUrlActivity.class, share).setup().get();
        assertEquals("表一", shown(qrScreen, R.id.tvsharetname));
        Bitmap qr = ((BitmapDrawable) ((ImageView) qrScreen.findViewById(R.id.ivqrcode)).getDrawable()).getBitmap();
        // The code must hold this user's getbiaoge2 URL for the table, passed through
        // NetUtils.encode.
        assertEquals(NetUtils.encode(NetUtils.url + "getbiaoge2.action?uname0=qiu&tname=表一"), decode(qr));
    }

    /**
     * Copies the bitmap's ARGB pixels row by row into one array for zxing's luminance source;
     * PURE_BARCODE tells the reader that the image holds only the code, as a generated QR does.
     */
    static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
    }
}
