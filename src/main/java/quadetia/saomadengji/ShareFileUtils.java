/*
 * Offers an exported spreadsheet to other apps through the system chooser, exposing it as a
 * FileProvider content URI.
 */
package quadetia.saomadengji;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class ShareFileUtils {
    public static void shareFile(Context context, File file) {
        // The authority is the package name plus ".fileprovider" and must match the provider
        // declared for the app, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/vnd.ms-excel");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this grant the receiving app cannot read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "分享表格"));
    }
}
