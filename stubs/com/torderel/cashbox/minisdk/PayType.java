package com.torderel.cashbox.minisdk;

/**
 * Stand-in for the Torderel cashbox SDK (not served): the payment types PosPayment chooses from.
 */
public enum PayType {
    /** 刷卡 */
    TYPE_CARD,
    /** 支付宝/微信扫码 */
    TYPE_ALI_WEI_PAY_SCAN
}
