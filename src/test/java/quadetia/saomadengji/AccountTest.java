/*
 * Drives the login, registration and settings screens under Robolectric against the local server
 * from AppTestBase, checking the tips shown, the preferences stored and the server's state
 * afterwards. Tests share that server and the app's static fields, so a test that changes
 * MainActivity.isbaoan or the server's version reply restores it in finally.
 */
package quadetia.saomadengji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;

/** Log in, register, settings. */
public class AccountTest extends AppTestBase {
    /**
     * Builds and starts a fresh login screen and fills both fields without pressing login, so each
     * caller decides when to click.
     */
    MainActivity logIn(String name, String psw) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.etuname, name);
        type(main, R.id.etpsw, psw);
        return main;
    }

    @Test
    public void loginOpensUserScreenAndNextStartLogsInByItself() {
        // Creates the account first; the app prefixes the typed name, so typing lena logs in as
        // ybg_lena, and the & in the password must travel encoded as %26.
        call("link.action?userName=ybg_lena&password=p%261");
        MainActivity main = logIn("lena", "p&1");
        click(main, R.id.btlogin);
        // A successful login starts the user screen and finishes the login screen, so waiting for
        // isFinishing waits for the network reply.
        await(main::isFinishing);
        assertEquals(UserActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("ybg_lena", DataUtils.getdata("uname", app));
        assertEquals("p&1", DataUtils.getdata("psw", app));
        assertEquals("true", DataUtils.getdata("zidongdenglu", app));
        assertEquals("false", DataUtils.getdata("isbaoan", app));
        assertFalse(MainActivity.isbaoan);

        // With zidongdenglu stored as true, a second start fills in the name without its prefix
        // and logs in with no click.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("lena", shown(again, R.id.etuname));
        await(again::isFinishing);
        assertEquals(UserActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void guardLoginIsMarkedAsGuard() {
        // A name ending in BaoAn is treated as a guard account.
        call("link.action?userName=ybg_lenaBaoAn&password=pw");
        MainActivity main = logIn("lenaBaoAn", "pw");
        click(main, R.id.btlogin);
        await(main::isFinishing);
        assertTrue(MainActivity.isbaoan);
        assertEquals("true", DataUtils.getdata("isbaoan", app));
        // isbaoan is static and outlives the test, so it is reset by hand.
        MainActivity.isbaoan = false;
    }

    @Test
    public void loginTips() throws Exception {
        call("link.action?userName=ybg_mia&password=right");
        MainActivity main = logIn("mia", "");
        // An empty password gives tips1.
        assertEquals(str(R.string.tips1), tipOf(() -> click(main, R.id.btlogin)));
        type(main, R.id.etpsw, "wrong");
        // A wrong password gives tips3 from the server's answer.
        assertEquals(str(R.string.tips3), tipOf(() -> click(main, R.id.btlogin)));
        assertEquals(str(R.string.mainwangjimimaqinglianxi), tipOf(() -> click(main, R.id.tvwangji)));
        // Port 1 refuses the connection, and the failure must show tips6 rather than crash.
        assertEquals(str(R.string.tips6), tipWithServerAt("http://127.0.0.1:1/yunxiangce/", () -> click(main, R.id.btlogin)));
        // a server error without a body
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A 503 with length -1 sends no body at all, which must give the same tips6 as a refused
        // connection.
        empty.createContext("/", ex -> {
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        empty.start();
        try {
            assertEquals(str(R.string.tips6), tipWithServerAt("http://127.0.0.1:" + empty.getAddress().getPort() + "/", () -> click(main, R.id.btlogin)));
        } finally {
            empty.stop(0);
        }
        // No failure case may leave the login screen.
        assertFalse(main.isFinishing());
    }

    @Test
    public void parametersComeFromServer() {
        // The version reply is split at &: the first four fields become maxxiangce0, maxzhaopian0,
        // maxxiangcevip and maxzhaopianvip, the fifth urlshuoming, and a last field of huawei
        // turns on ishuaweipay.
        server.setVersion("3&7&9&11&http://127.0.0.1/help&huawei");
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            // The values are fetched on a worker thread when the login screen starts, so the test
            // polls instead of reading them at once.
            await(() -> Constants.maxxiangce0 == 3 && MyApplication.ishuaweipay);
            assertEquals(7, Constants.maxzhaopian0);
            assertEquals(9, Constants.maxxiangcevip);
            assertEquals(11, Constants.maxzhaopianvip);
            assertEquals("7", DataUtils.getdata("maxzhaopian0", app));
            assertEquals("http://127.0.0.1/help", DataUtils.getdata("urlshuoming", app));
            assertTrue(DataUtils.getdata("zuozhe", app).startsWith("开发者"));
            assertEquals(Constants.tips, DataUtils.getdata("tips", app));
        } finally {
            // Restores the default reply and restarts MainActivity so later tests see limits 2,
            // 100, 50, 5000 and the weixin channel again.
            server.setVersion("2&100&50&5000&nohttp://127.0.0.1/help&weixin");
            Robolectric.buildActivity(MainActivity.class).setup();
            await(() -> Constants.maxxiangce0 == 2 && !MyApplication.ishuaweipay);
        }
    }

    @Test
    public void registerThenLogIn() {
        RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
        type(reg, R.id.etreguname, "rita");
        type(reg, R.id.etregpsw, "p1");
        type(reg, R.id.etregpsw2, "p1");
        // Matching passwords give tips4, and the screen closes only after its OK button is
        // pressed.
        assertEquals(str(R.string.tips4), tipOf(() -> click(reg, R.id.btzhuce)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(reg::isFinishing);
        // The server now accepts the prefixed name with the password, answering message "1".
        assertTrue(call("login.action?userName=ybg_rita&password=p1").contains("\"1\""));
    }

    @Test
    public void registerTips() {
        // Registers taken beforehand so the last case reaches the server's duplicate check.
        call("link.action?userName=ybg_taken&password=x");
        RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
        type(reg, R.id.etreguname, "taken");
        type(reg, R.id.etregpsw, "a");
        // A missing confirm field gives tips1, a mismatch tips2 and a taken name tips5; none of
        // them closes the screen.
        assertEquals(str(R.string.tips1), tipOf(() -> click(reg, R.id.btzhuce)));
        type(reg, R.id.etregpsw2, "b");
        assertEquals(str(R.string.tips2), tipOf(() -> click(reg, R.id.btzhuce)));
        type(reg, R.id.etregpsw2, "a");
        assertEquals(str(R.string.tips5), tipOf(() -> click(reg, R.id.btzhuce)));
        assertFalse(reg.isFinishing());
    }

    @Test
    public void settingsShowNameVipStateAndAbout() {
        loggedIn("sam");
        DataUtils.setdata("zuozhe", "关于本应用", app);
        DataUtils.setdata("urlshuoming", "http://127.0.0.1/help", app);
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        // The shown name has the stored prefix removed, so ybg_sam appears as sam.
        assertEquals(str(R.string.setyonghuming) + "sam", shown(set, R.id.tvunameset));
        assertEquals(str(R.string.userputongyonghutopic), shown(set, R.id.tvviptips));
        assertEquals("关于本应用", shown(set, R.id.tvabout));
        click(set, R.id.tvabout);
        Intent view = shadowOf(set).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/help", view.getDataString());

        // isvip v shows the active VIP tip followed by sday, and -v shows the expired tip with the
        // same day.
        DataUtils.setdata("isvip", "v", app);
        DataUtils.setdata("sday", "2030-01-01 08:00", app);
        set = Robolectric.buildActivity(SetActivity.class).setup().get();
        assertEquals(str(R.string.setviptips) + "2030-01-01 08:00", shown(set, R.id.tvviptips));

        DataUtils.setdata("isvip", "-v", app);
        // A urlshuoming of this nohttp form hides the about entry.
        DataUtils.setdata("urlshuoming", "nohttp://127.0.0.1/help", app);
        set = Robolectric.buildActivity(SetActivity.class).setup().get();
        assertEquals(str(R.string.setvipguoqitips) + "2030-01-01 08:00", shown(set, R.id.tvviptips));
        assertEquals(View.GONE, set.findViewById(R.id.tvabout).getVisibility());
    }

    @Test
    public void changePassword() {
        loggedIn("pat");
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        assertEquals(str(R.string.setxinmimabunengweikong), tipOf(() -> click(set, R.id.btxiugaimima)));
        // The & checks that the new password is encoded in the request; the server later accepts
        // it as new%261.
        type(set, R.id.etnewpsw, "new&1");
        type(set, R.id.etnewpsw2, "new2");
        assertEquals(str(R.string.tips2), tipOf(() -> click(set, R.id.btxiugaimima)));
        type(set, R.id.etnewpsw2, "new&1");
        assertEquals(str(R.string.setmimaxiugaichenggong), tipOf(() -> click(set, R.id.btxiugaimima)));
        assertTrue(call("login.action?userName=ybg_pat&password=new%261").contains("\"1\""));
        assertEquals(str(R.string.setwangluochucuo), tipWithServerAt("http://127.0.0.1:1/yunxiangce/", () -> click(set, R.id.btxiugaimima)));

        // An account the server does not know gives the same network-error tip as an unreachable
        // server.
        DataUtils.setdata("uname", "ybg_nobody", app);
        assertEquals(str(R.string.setwangluochucuo), tipOf(() -> click(set, R.id.btxiugaimima)));

        // For a guard login the change is refused with its own tip even though both fields match.
        MainActivity.isbaoan = true;
        try {
            assertEquals(str(R.string.baoanduanbunenggaimima), tipOf(() -> click(set, R.id.btxiugaimima)));
        } finally {
            MainActivity.isbaoan = false;
        }
    }

    @Test
    public void logOutTurnsOffAutoLogin() {
        loggedIn("lou");
        DataUtils.setdata("zidongdenglu", "true", app);
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        click(set, R.id.bttuichuzhanghu);
        // Logging out finishes the settings screen and the user screen beneath it.
        assertTrue(set.isFinishing());
        assertTrue(user.isFinishing());
        assertEquals("false", DataUtils.getdata("zidongdenglu", app));
        // An auto-login would fill in the stored password first.
        assertEquals("", shown(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.etpsw));
    }

    @Test
    public void deleteAccountRemovesItAndItsTables() {
        loggedIn("dora");
        // The table is added straight on the server under the bare name, and the user screen's
        // list load caches it in jotables.
        call("addtable.action?uname0=dora&tname=t1&cnames=a");
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        await(() -> DataUtils.getdata("jotables", app).contains("t1"));
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        click(set, R.id.btzhuxiaozhanghu);
        // Deleting asks first through an AppCompat dialog, so confirm presses its positive button.
        confirm();
        await(set::isFinishing);
        assertTrue(user.isFinishing());
        assertEquals("false", DataUtils.getdata("zidongdenglu", app));
        // After deletion login answers -1 and gettables answers false.
        assertTrue(call("login.action?userName=ybg_dora&password=pw").contains("\"-1\""));
        assertTrue(call("gettables.action?uname0=dora").contains("\"false\""));
        // Renaming from the del_-prefixed name succeeds, so the table's data still exists under
        // that name instead of being gone.
        assertTrue(call("changedataname.action?datanameold=del_ybg_d_dora_t1&datanamenew=x").contains("\"1\""));
    }
}
