/*
 * Shared Robolectric base for the app tests: it starts one local HTTP server for the whole run,
 * points the app's three base URLs at it, grants the app's permissions, and offers helpers for
 * typing, clicking, reading views and capturing tip dialogs. The app does network work on its own
 * threads and reports back through the main looper, so every helper that expects a result goes
 * through await.
 */
package quadetia.saomadengji;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Starts the stand-in server once and points the app at it before MyApplication is created. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static, so every test class in the run reuses one server and its accounts, which is why each
     * test uses its own user names.
     */
    static StandInServer server;
    final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void pointAppAtStandInServer() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, and base() then carries the real one.
            server = StandInServer.start(0);
        }
        NetUtils.url = server.base() + "yunxiangce/";
        NetUtils.urlcanshu = server.base() + "xczx/";
        NetUtils.urlzhanghu = server.base() + "duchaserver/";
    }

    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Lets worker threads finish and the main looper run what they posted. */
    static void await(BooleanSupplier done) {
        // Gives up after 15 seconds, checking every 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling the main looper first delivers what worker threads have posted, so Handler
            // results reach the activity before done is checked.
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
        // Goes through the app's own NetUtils, so it reaches whatever url currently points to.
        return NetUtils.getJsonByInternet(NetUtils.url + action);
    }

    /** Registers the account on the server and stores it as the logged-in user. */
    static void loggedIn(String name) {
        // The server account carries MainActivity.id before the name, the same form the app stores
        // after its own login, and the password is always pw.
        call("link.action?userName=" + MainActivity.id + name + "&password=pw");
        DataUtils.setdata("uname", MainActivity.id + name, RuntimeEnvironment.getApplication());
        DataUtils.setdata("psw", "pw", RuntimeEnvironment.getApplication());
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The message of the tip dialog that the action brings up. */
    static String tipOf(Runnable action) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        // Compares dialog identity rather than text, so a repeated tip with the same message is
        // still seen; an action that shows no new AlertDialog fails by timeout.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The tip that the action brings up while the app's server is at the given base URL. */
    static String tipWithServerAt(String base, Runnable action) {
        String url = NetUtils.url;
        NetUtils.url = base;
        try {
            return tipOf(action);
        } finally {
            // Restored in finally so a failing assertion cannot leave later tests pointed at the
            // wrong server.
            NetUtils.url = url;
        }
    }

    /** Confirms the newest AppCompat dialog (delete, clear, cancel account). */
    static void confirm() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The text of a view on the activity's screen. */
    static String shown(Activity a, int id) {
        // Searches the whole window from the decor view.
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Opens the table list and waits until it shows the given number of tables. */
    static UserActivity tables(int count) {
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        ListView lv = user.findViewById(R.id.lvtables);
        // A count of 0 returns at once without waiting for the list to load.
        await(() -> count == 0 || (lv.getAdapter() != null && lv.getAdapter().getCount() == count));
        return user;
    }

    static View item(UserActivity user, int position) {
        ListView lv = user.findViewById(R.id.lvtables);
        // Builds a fresh row with no recycled view, so it reflects the adapter's current data.
        return lv.getAdapter().getView(position, null, lv);
    }

    static int count(UserActivity user) {
        return ((ListView) user.findViewById(R.id.lvtables)).getAdapter().getCount();
    }
}
