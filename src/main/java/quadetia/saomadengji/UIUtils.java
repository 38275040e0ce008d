/*
 * Dialog and log helpers shared by the screens; each dialog gets a single positive button labelled
 * with the queding string.
 */
package quadetia.saomadengji;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

public class UIUtils {

    public static void showTips(String title, String message, Context context) {
        // A null listener means the button only dismisses the dialog.
        new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(context.getResources().getString(R.string.queding), null).show();
    }

    //华为渠道超出上限时的提示，内容中带有月卡价格
    public static void showTipsPay(String title, String message, Context context) {
        // Delegates unchanged to showTips, so the message is shown exactly as the caller built it.
        showTips(title, message, context);
    }

    //点击确定后关闭当前界面
    public static void showTipsAndFinishContext(String title, String message, final Activity activity) {
        // Not cancelable, so back or an outside tap cannot dismiss it and the screen closes only
        // through the button.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(activity.getResources().getString(R.string.queding), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                }).show();
    }

    public static void showLog(String msg) {
        Log.i("saomadengji", msg);
    }
}
