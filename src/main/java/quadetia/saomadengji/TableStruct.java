/*
 * Holds a table's name and its column names. It has no behaviour of its own.
 */
package quadetia.saomadengji;

import java.util.ArrayList;

public class TableStruct {
    public String tablename;
    public ArrayList<String> cnames;//字段名列表

}
