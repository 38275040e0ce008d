/*
 * Process-wide mutable settings whose numbers are defaults until MainActivity overwrites them from
 * the server.
 */
package quadetia.saomadengji;

public class Constants {
    public static String tips;
    //普通用户与VIP用户的登记表数和记录数上限，登录时从服务器更新
    public static int maxxiangce0 = 2;
    public static int maxzhaopian0 = 100;
    public static int maxxiangcevip = 50;
    public static int maxzhaopianvip = 5000;
}
