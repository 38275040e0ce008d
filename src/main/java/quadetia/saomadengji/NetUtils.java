/*
 * Holds the server base URLs and static helpers for plain GET requests. getJsonByInternet first
 * runs the whole URL through encode, which escapes only a fixed set of characters. On HTTP 200 it
 * returns the body as UTF-8; otherwise it logs the error body and returns null. encodeParam fully
 * escapes a single value before it goes into a URL.
 */
package quadetia.saomadengji;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetUtils {
    public static String url="https://service.example/yunxiangce/";
    public static String urlcanshu="https://service.example/xczx/";
    public static String urlzhanghu="https://www.server.example/duchaserver/";
    public static String getJsonByInternet(String urlString){
        HttpURLConnection conn = null;
        try {
             // Encoding the full URL is partial: characters outside encode's pattern, such as & or
             // =, pass through, so values containing them must be escaped beforehand.
             urlString=encode(urlString.trim());
            URL url = new URL(urlString.trim());

            conn = (HttpURLConnection)url.openConnection();

            if( HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();

                byte []buffer = new byte[1024];
                while(true) {
                    int len = in.read(buffer);
                    if(-1 == len)
                        break;

                    out.write(buffer, 0, len);
                    out.flush();
                }
                Log.i("ieliew","运行到此001");
                return out.toString("utf-8");
            }else{
                Log.i("ieliew","运行到此004"+conn.getResponseCode());
                // The error stream can be null when the server sent no body, in which case null is
                // returned at once.
                InputStream errorStream = conn.getErrorStream();
                if (errorStream == null) {
                    return null;
                }
                // The error body is only logged; after the loop, control falls through to the
                // final return null.
                BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, "UTF-8"));
                StringBuffer returnValue = new StringBuffer();
                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    } else {
                        returnValue.append(line);
                        returnValue.append("\r\n");
                    }
                }
                Log.i("ieliew",returnValue.toString());
            }
        } catch (IOException e) {
           e.printStackTrace();
            Log.i("ieliew","运行到此002");
        } finally {
            // Runs even after the return in the 200 branch, but by then the body has already been
            // read into a string.
            if (conn != null) {
                conn.disconnect();
            }
        }
        Log.i("ieliew","运行到此003");
        return null;
    }

    //对中文及部分符号进行URL编码
    public static String encode(String str){
        try {
            // Matches a single character: a CJK ideograph in that range, a hyphen, #, a space, or
            // the full-width colon, parentheses, comma or semicolon.
            Pattern p  = Pattern.compile("[\\u4e00-\\u9fa5]|-|：|#|（|）|，|；| ");
            Matcher m = p.matcher(str);
            while(m.find()){
                String tmp = m.group();
                // Each match replaces every occurrence of that character, e.g. "a b#" becomes
                // "a+b%23", while a hyphen comes back unchanged from URLEncoder.
                str=str.replaceAll(tmp,URLEncoder.encode(tmp, "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    //对一个参数值进行URL编码
    public static String encodeParam(String value) {
        // Unlike encode, this escapes every reserved character, e.g. "a&b c" becomes "a%26b+c".
        try {
            // String.valueOf turns null into the text "null". UTF-8 is always supported, so the
            // catch is not reached.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

}
