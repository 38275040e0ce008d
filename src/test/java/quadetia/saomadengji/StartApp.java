/*
 * Boots the app the way a launcher would: it asks the package manager for the launch intent and
 * builds that activity under Robolectric. It then walks the window's view tree with print, writing
 * each visible TextView's text (or its hint in brackets) and marking Buttons, so the first screen
 * can be read on the console.
 */
package quadetia.saomadengji;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts the app under Robolectric from the manifest's launcher, against the
 * stand-in server, and prints what the screen shows. Run it with the README's start command.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class name comes from the manifest's launcher entry, so this follows whichever
        // activity is declared there.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("== " + launcher.getSimpleName() + " (stand-in server " + server.base() + ")");
        print(screen.getWindow().getDecorView());
    }

    static void print(View view) {
        // A view that is not visible hides its whole subtree, because its children are never
        // visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // Text wins over hint; a TextView with neither prints nothing.
            String text = tv.getText().length() > 0 ? tv.getText().toString() : tv.getHint() == null ? "" : "(" + tv.getHint() + ")";
            if (!text.isEmpty()) {
                // Button is a TextView, so it reaches this branch and only gets a prefix.
                System.out.println((view instanceof android.widget.Button ? "[按钮] " : "") + text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
