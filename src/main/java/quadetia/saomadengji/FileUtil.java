/*
 * Places export files in the app's external files directory, creating that directory first so the
 * returned File can be written.
 */
package quadetia.saomadengji;

import android.content.Context;

import java.io.File;

public class FileUtil {
    //导出的表格保存在应用的外部文件目录中
    public static File getExcelFile(Context context, String fileName) {
        File dir = context.getExternalFilesDir(null);
        dir.mkdirs();
        return new File(dir, fileName);
    }
}
