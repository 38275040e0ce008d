package quadetia.saomadengji;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Starts the stand-in server once and points the app at it before MyApplication is created. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static StandInServer server;

    @BeforeClass
    public static void pointAppAtStandInServer() throws Exception {
        if (server == null) {
            server = StandInServer.start(0);
        }
        NetUtils.url = server.base() + "yunxiangce/";
        NetUtils.urlcanshu = server.base() + "xczx/";
        NetUtils.urlzhanghu = server.base() + "duchaserver/";
    }

    /** Lets worker threads finish and the main looper run what they posted. */
    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static String call(String action) {
        return NetUtils.getJsonByInternet(NetUtils.url + action);
    }

    /** Registers the account on the server and stores it as the logged-in user. */
    static void loggedIn(String name) {
        call("link.action?userName=" + MainActivity.id + name + "&password=pw");
        DataUtils.setdata("uname", MainActivity.id + name, RuntimeEnvironment.getApplication());
        DataUtils.setdata("psw", "pw", RuntimeEnvironment.getApplication());
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The message of the newest tip dialog, once one shows. */
    static String tip() {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }
}
