/*
 * Shared string constants: a key prefix, an image key, app, business and order codes, a product id
 * and two channel codes. AuthServiceImpl sends BIZ_CODE with each authorization lookup.
 */
package cn.gallatec.ott.util;

public class BaseConstant {

    public static final String VERIFICATION_CODE_PREFIX = "VERIFICATION_CODE_";

    public static final String START_IMG = "START_IMG";

    public static final String APP_CODE = "klxt";

    public static final String BIZ_CODE = "klxt";

    public static final String ORDER_BIZ_CODE = "klxt";

    public static final String KLXT_MEMBER_ORDER_PRODUCT_ID = "1";

    public static final String KLXT_SKYWORTH_CHANNEL_CODE = "1150";

    public static final String KLXT_TJ_UNICOM_CHANNEL_CODE = "1160";
}
