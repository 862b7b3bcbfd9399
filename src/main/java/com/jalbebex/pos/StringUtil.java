package com.jalbebex.pos;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Amount strings for the payment apps, in exact decimal arithmetic.
 */
public class StringUtil {
    /**
     * A yuan amount as the page sends it ("12", "12.5", "12.34") in fen ("1200", "1250", "1234").
     * Fractions of a fen round half up.
     */
    public static String toFenByYuan(String yuan) {
        return new BigDecimal(yuan.trim()).movePointRight(2).setScale(0, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * A fen amount as the 12-digit, zero-padded amount field the payment apps take ("1250" ->
     * "000000001250").
     */
    public static String getAmount(String fen) {
        return String.format("%012d", new BigDecimal(fen.trim()).longValueExact());
    }
}
