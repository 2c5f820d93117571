/*
 * Holds shared constants and nothing else: string keys, integer action codes, result codes and
 * request codes. Each is public static final and set from a literal, so each is a compile-time
 * constant and the class has no state or behavior.
 */
package com.brarotra;

public class CommonDefine {
    public final static String action = "act";
    public final static String action2 = "act2";
    public final static String rank = "perf";
    public final static String extData = "ext";
    public final static String extData2 = "ext2";
    public final static String payType = "pt";
    public final static String error = "err";

    public final static String products = "products";
    public final static String productId = "productId";
    public final static String productSKU = "sku";
    public final static String productPrice = "pri";
    public final static String productPriceNum = "pri_num";
    public final static String productCurrencyCode = "cur";

    public final static String receipt = "d_rep";
    public final static String signature = "d_sig";
    public final static String orderId = "orderid";

    public final static String priceCurrencyCode = "pcCode";
    public final static String developerPayload = "developerPayload";
    public final static String obfuscatedProfileId = "orderIdSha256";
    public final static String obfuscatedAccountId = "userIdSha256";

    public final static String purchaseTime = "purchaseTime";
    public final static String purchaseState = "purchaseState";
    public final static String purchaseToken = "purchaseToken";
    public final static String packageName = "packageName";
    public final static String autoRenewing = "autoRenewing";
    public final static String appsflyerId = "appsflyerId";
    public final static String supportGP = "supportGP";

    /**
     * Action codes fall into three bands: 1 to 4, 100 to 103, and 300. No value repeats within
     * this group.
     */
    public final static int Action_init = 1;
    public final static int Action_login = 2;
    public final static int Action_logout = 3;
    public final static int Action_pay = 4;
    public final static int Action_product = 100;
    public final static int Action_Refer = 101;
    public final static int Action_GAID = 102;
    public final static int Action_Permission = 103;

    public final static int Action_Error = 300;

    /**
     * Success is the only positive result code, and both failure codes are negative. ERROR_SUCCESS
     * shares the value 1 with Action_init, so a raw int must be read knowing which group it came
     * from.
     */
    public final static int ERROR_SUCCESS = 1;
    public final static int ERROR_NOT_SUPPORT = -100;
    public final static int ERROR_UNKNOWN = -200;

    /**
     * The ten request codes from here to VKLogin_request are all distinct, so any new code must
     * avoid every one of these values.
     */
    public final static int Checkout_request = 2222;
    public final static int GooglePlusSignin = 2223;
    public final static int GooglePlusSignin2 = 2224;
    public final static int CredentialLogin = 2225;
    public final static int PERMISSION_REQUEST = 1111;
    public final static int PERMISSION_REQUEST_GAMES = 1122;
    public final static int PERMISSION_REQUEST_NOTICATION = 1133;
    public static final int GOOGLE_REQUEST_LEADERBOARDS = 12345;
    public static final int GOOGLE_REQUEST_ACHIEVEMENTS = 12346;

    public final static int VKLogin_request = 30005;

}
