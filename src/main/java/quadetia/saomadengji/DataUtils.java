/*
 * Small helpers over one private SharedPreferences file that holds every value as a string, plus
 * the app label, version name and time formatting.
 */
package quadetia.saomadengji;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DataUtils {
    private static final String SP_NAME = "saomadengji";

    //读取保存的数据，没有保存过时返回“无数据”
    public static String getdata(String key, Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        return sp.getString(key, "无数据");
    }

    public static void setdata(String key, String value, Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so a getdata right after it sees the new value.
        sp.edit().putString(key, value).commit();
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package yields an empty name rather than an exception.
            return "";
        }
    }

    public static String getTimeFormat(long time, String format) {
        // A new formatter per call uses the default locale and time zone; "yyyy-MM-dd HH:mm" is
        // the pattern the tests pass.
        return new SimpleDateFormat(format).format(new Date(time));
    }
}
