/*
 * Builds a spreadsheet with the jxl library in two steps: initExcel creates the file with one
 * sheet whose first row holds the column names, and writeObjListToExcel later reopens it and fills
 * one row per JSON record under the matching headers. Failures in either step are only logged, and
 * the workbook is closed in finally so the file is released.
 */
package quadetia.saomadengji;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class ExcelUtil {

    //新建表格，第一行写入列名
    public static void initExcel(String filePath, ArrayList<String> colNames) {
        WritableWorkbook workbook = null;
        try {
            workbook = Workbook.createWorkbook(new File(filePath));
            WritableSheet sheet = workbook.createSheet("登记表", 0);
            if (colNames != null) {
                for (int i = 0; i < colNames.size(); i++) {
                    // Label takes column then row, so header i lands in column i of row 0.
                    sheet.addCell(new Label(i, 0, colNames.get(i)));
                }
            }
            workbook.write();
        } catch (Exception e) {
            Log.i("demouser", "初始化表格异常：" + e.getMessage());
        } finally {
            close(workbook);
        }
    }

    //每条记录写一行，值写在与键同名的列下
    public static void writeObjListToExcel(JSONArray jadata, String filePath, Context context) {
        WritableWorkbook workbook = null;
        try {
            File file = new File(filePath);
            // A jxl workbook read from disk is read-only, so it is copied into a writable workbook
            // on the same file and the read copy closed; if initExcel has not created the file,
            // this throws and nothing is written.
            Workbook old = Workbook.getWorkbook(file);
            workbook = Workbook.createWorkbook(file, old);
            old.close();
            WritableSheet sheet = workbook.getSheet(0);
            for (int i = 0; i < jadata.size(); i++) {
                JSONObject jo = jadata.getJSONObject(i);
                for (int col = 0; col < sheet.getColumns(); col++) {
                    String key = sheet.getCell(col, 0).getContents();
                    if (jo.containsKey(key)) {
                        // Record i goes to row i + 1, below the header; e.g. headers [a, b] and
                        // record {b:"x"} at index 0 put "x" in column 1, row 1 and leave column 0
                        // empty, while keys with no header are dropped.
                        sheet.addCell(new Label(col, i + 1, jo.getString(key)));
                    }
                }
            }
            workbook.write();
        } catch (Exception e) {
            Log.i("demouser", "写入表格异常：" + e.getMessage());
        } finally {
            close(workbook);
        }
    }

    private static void close(WritableWorkbook workbook) {
        try {
            if (workbook != null) {
                workbook.close();
            }
        } catch (Exception e) {
            Log.i("demouser", "关闭表格异常：" + e.getMessage());
        }
    }
}
