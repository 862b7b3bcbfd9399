package com.torderel.cashbox.minisdk.callback;

import com.torderel.cashbox.minisdk.model.ErrorMsg;
import com.torderel.cashbox.minisdk.model.ParcelableBitmap;
import com.torderel.cashbox.minisdk.model.ParcelableMap;

/**
 * Stand-in for the Torderel cashbox SDK (not served): the answer to CashboxProxy.startTrading.
 */
public interface ITradeCallback {
    void onTradeSuccess(ParcelableMap resultMap);

    void onTradeSuccessWithSign(ParcelableMap resultMap, ParcelableBitmap signature);

    void onTradeFail(ErrorMsg errorMsg);
}
