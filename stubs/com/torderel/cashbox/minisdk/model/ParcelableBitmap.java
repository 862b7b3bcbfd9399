package com.torderel.cashbox.minisdk.model;

/**
 * Stand-in for the Torderel cashbox SDK (not served): the customer's signature picture handed to
 * ITradeCallback.onTradeSuccessWithSign. PosPayment only receives it, so it holds nothing here.
 */
public class ParcelableBitmap {
}
