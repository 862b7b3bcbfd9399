package com.torderel.cashbox.minisdk.callback;

import com.torderel.cashbox.minisdk.model.ErrorMsg;

/**
 * Stand-in for the Torderel cashbox SDK (not served): the answer to CashboxProxy.initAppInfo (签到).
 */
public interface IAuthCallback {
    void onAuthSuccess();

    void onAuthFail(ErrorMsg errorMsg);
}
