package com.jalbebex.pos;

/**
 * Transaction fields in the form the payment apps take.
 */
public class FieldTypeUtil {
    /**
     * A yuan amount as the 12-digit amount field in fen ("12.5" -> "000000001250").
     */
    public static String makeFieldAmount(String yuan) {
        return StringUtil.getAmount(StringUtil.toFenByYuan(yuan));
    }
}
