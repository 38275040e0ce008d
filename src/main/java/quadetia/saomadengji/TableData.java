/*
 * Wraps a fastjson object and exposes its values and its keys, each in keySet iteration order. As
 * long as jo is not changed between the two calls, value i belongs to getKeys()[i].
 */
package quadetia.saomadengji;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

public class TableData {
    JSONObject jo;
    public TableData(JSONObject jo) {
        this.jo = jo;
    }
    /**
     * Values are read with getString, so values that are not strings come back as strings.
     */
    public ArrayList<String> toArrayListString()
    {
        ArrayList<String> list = new ArrayList<String>();
        for (String key : jo.keySet()) {
            list.add(jo.getString(key));

        }
        return list;
    }

    public String[] getKeys()
    {
        String[] keys=new String[jo.keySet().size()];
        ArrayList<String> list_keys=new ArrayList<String>();
        for (String key : jo.keySet()) {
            list_keys.add(key);
        }
        for(int i=0;i<list_keys.size();i++){
            keys[i]=list_keys.get(i);
        }
        return keys;
    }
}
