/*
 * Exercises VIP handling: the WeChat pay result screen, the upgrade dialog shown when a user
 * reaches the table limit, how VIP state appears on the user and settings screens, and the Huawei
 * price tip. Each test logs in a fresh user, lets the user screen load its tables and VIP state
 * from the server, then changes the server's VIP expiry or reads its order list and waits for the
 * screens to follow.
 */
package quadetia.saomadengji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.huawei.android.hms.agent.HMSAgent;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import quadetia.saomadengji.wxapi.WXPayEntryActivity;

/** VIP status, WeChat pay, pay result, Huawei channel. */
public class PayTest extends AppTestBase {
    /** A pay response as the WeChat app sends it to the entry activity. */
    Intent payResponse(int errCode) {
        // The errCode is packed into a bundle and sent the way the WeChat SDK delivers replies,
        // from a context reporting the WeChat app's package name so the entry activity accepts it;
        // the started intent is captured and given the wx_token_key extra before it is returned.
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=" + MyWXPayUtils.APP_ID;
        args.bundle = bundle;
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    }

    @Test
    public void paidResultWaitsThenShowsVip() {
        loggedIn("payer");
        // The user screen must be open because the pay result updates it once VIP arrives.
        UserActivity user = tables(0);
        WXPayEntryActivity pay = Robolectric.buildActivity(WXPayEntryActivity.class, payResponse(0)).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // errCode 0 means paid: the screen waits for the server to report VIP and hides the back
        // button until then.
        assertEquals("正在升级VIP，请稍后。。。", shown(pay, R.id.tvpayresult));
        assertEquals(View.GONE, pay.findViewById(R.id.btback).getVisibility());
        // Marks the user VIP for one day, 86400000 ms, which the screen's polling then picks up.
        server.setVip("ybg_payer", System.currentTimeMillis() + 86400000L);
        await(() -> shown(pay, R.id.tvpayresult).startsWith("已成功升级VIP"));
        assertEquals(str(R.string.vipyonghu), shown(user, R.id.tvyonghuinfo));
        click(pay, R.id.btback);
        assertTrue(pay.isFinishing());
    }

    @Test
    public void failedAndCancelledPayResults() {
        loggedIn("nopay");
        tables(0);
        WXPayEntryActivity failed = Robolectric.buildActivity(WXPayEntryActivity.class, payResponse(-1)).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // -1 shows the failure text and -2 the cancel text, each with the back button visible.
        assertEquals("支付发生异常，请返回程序主界面！", shown(failed, R.id.tvpayresult));
        assertEquals(View.VISIBLE, failed.findViewById(R.id.btback).getVisibility());
        WXPayEntryActivity cancelled = Robolectric.buildActivity(WXPayEntryActivity.class, payResponse(-2)).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("用户取消支付，请返回程序主界面。", shown(cancelled, R.id.tvpayresult));
        // both still poll the server, and end once it says VIP
        server.setVip("ybg_nopay", System.currentTimeMillis() + 86400000L);
        await(() -> shown(failed, R.id.tvpayresult).startsWith("已成功") && shown(cancelled, R.id.tvpayresult).startsWith("已成功"));
    }

    @Test
    public void wechatPayDialogShowsPricesAndOrdersCards() {
        loggedIn("wxp");
        call("addtable.action?uname0=wxp&tname=t1&cnames=a");
        call("addtable.action?uname0=wxp&tname=t2&cnames=a");
        // Two tables reach the default limit of 2 for ordinary users, so adding a third opens the
        // pay dialog.
        UserActivity user = tables(2);
        // Prices come from the server as 29000 and 2900 and are shown divided by 100: 2900 becomes
        // the month card of 29 and 29000 the year card of 290.
        await(() -> MyWXPayUtils.njiage == 29000 && MyWXPayUtils.yjiage == 2900
                && DataUtils.getdata("isvip", app).equals("0"));
        String message = tipOf(() -> click(user, R.id.lladdtable));
        assertTrue(message, message.endsWith("\n月VIP卡价格为29元（31天）\n年VIP卡价格为290元（366天）"));
        // The positive button places an order named N plus the user name and the negative one Y
        // plus the user name, as the server's order list shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> server.orders().contains("Nybg_wxp"));
        tipOf(() -> click(user, R.id.lladdtable));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> server.orders().contains("Yybg_wxp"));

        // no prices fetched: none shown; an order the server refuses is only logged
        MyWXPayUtils.njiage = 0;
        // With njiage 0 the message is shown as given, with no price lines appended.
        assertEquals("升级", tipOf(() -> MyApplication.myWXPayUtils.showWXPayDialog("提示", "升级", user, "ybg_nobody")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test waits on the log line because the refusal brings up no dialog.
        await(() -> ShadowLog.getLogsForTag("ieliew").stream().anyMatch(l -> l.msg.equals("启动微信支付失败")));
        assertTrue(!server.orders().contains("Nybg_nobody"));
    }

    @Test
    public void vipStatusShownInUserScreenAndSettings() {
        loggedIn("vee");
        long until = System.currentTimeMillis() + 86400000L;
        server.setVip("ybg_vee", until);
        // A controller is kept so pause and resume can make the screen refresh from the server and
        // redraw.
        ActivityController<UserActivity> user = Robolectric.buildActivity(UserActivity.class).setup();
        // The server's VIP state is cached in preferences as isvip, v while it is valid.
        await(() -> DataUtils.getdata("isvip", app).equals("v"));
        user.pause().resume();
        assertEquals(str(R.string.vipyonghu), shown(user.get(), R.id.tvyonghuinfo));
        String day = DataUtils.getTimeFormat(until, "yyyy-MM-dd HH:mm");
        assertEquals(str(R.string.setviptips) + day,
                shown(Robolectric.buildActivity(SetActivity.class).setup().get(), R.id.tvviptips));

        // An expiry 1000 ms after the epoch lies in the past, so the next refresh stores -v and
        // the screen shows an ordinary user.
        server.setVip("ybg_vee", 1000L);
        user.pause().resume();
        await(() -> DataUtils.getdata("isvip", app).equals("-v"));
        // The first resume starts the fetch and this one redraws with its result.
        user.pause().resume();
        assertEquals(str(R.string.putongyonghu), shown(user.get(), R.id.tvyonghuinfo));
        assertEquals(str(R.string.setvipguoqitips) + DataUtils.getTimeFormat(1000L, "yyyy-MM-dd HH:mm"),
                shown(Robolectric.buildActivity(SetActivity.class).setup().get(), R.id.tvviptips));
    }

    @Test
    public void huaweiChannelTipShowsProductPrice() {
        loggedIn("hwp");
        call("addtable.action?uname0=hwp&tname=t1&cnames=a");
        call("addtable.action?uname0=hwp&tname=t2&cnames=a");
        // Registers 29.00 as the price of vipMkaxiaohao with HMSAgent.Pay, which the user screen's
        // lookup then stores as price0.
        HMSAgent.Pay.putProduct("vipMkaxiaohao", "29.00");
        MyApplication.ishuaweipay = true;
        try {
            UserActivity user = tables(2);
            assertEquals("29.00", DataUtils.getdata("price0", app));
            await(() -> DataUtils.getdata("isvip", app).equals("0"));
            // On the Huawei channel the tip joins the ordinary limit 2, the VIP limit 50 and the
            // month price read from price0.
            assertEquals(str(R.string.userputongyonghu) + str(R.string.userputongyonghuzuiduotianjia) + "2"
                    + str(R.string.userxiangce) + str(R.string.uservipyonghuzuiduotianjia) + "50"
                    + str(R.string.userxiangce) + "\n" + str(R.string.yuekajiage) + "29.00",
                    tipOf(() -> click(user, R.id.lladdtable)));
        } finally {
            // ishuaweipay is static, so it is switched back for the tests that follow.
            MyApplication.ishuaweipay = false;
        }
    }
}
