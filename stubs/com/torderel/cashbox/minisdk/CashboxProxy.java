package com.torderel.cashbox.minisdk;

import android.content.Context;

import com.torderel.cashbox.minisdk.callback.IAuthCallback;
import com.torderel.cashbox.minisdk.callback.ITradeCallback;
import com.torderel.cashbox.minisdk.exception.ConfigErrorException;
import com.torderel.cashbox.minisdk.model.Config;
import com.torderel.cashbox.minisdk.model.ErrorMsg;
import com.torderel.cashbox.minisdk.model.ParcelableMap;

/**
 * Stand-in for the Torderel cashbox SDK's entry point (not served). The real one binds the cashbox
 * service for sign-in (签到) and trades; this device has no such service, so sign-in and every
 * trade fail through their callbacks with ErrorMsg.CODE_SERVICE_BIND_FAILED: it never pays.
 */
public class CashboxProxy {
    private static CashboxProxy instance;

    protected CashboxProxy() {
    }

    public static synchronized CashboxProxy getInstance(Context context) {
        if (instance == null) {
            instance = new CashboxProxy();
        }
        return instance;
    }

    public void initAppInfo(Config config, IAuthCallback callback) throws ConfigErrorException {
        if (config == null || config.getAppCode() == null || config.getAppCode().isEmpty()) {
            throw new ConfigErrorException("appCode is empty");
        }
        callback.onAuthFail(new ErrorMsg(ErrorMsg.CODE_SERVICE_BIND_FAILED, "服务绑定失败"));
    }

    public void startTrading(PayType payType, String amount, String orderNo, String transactionId,
            SignType signType, String sign, ParcelableMap params, ITradeCallback callback)
            throws ConfigErrorException {
        callback.onTradeFail(new ErrorMsg(ErrorMsg.CODE_SERVICE_BIND_FAILED, "服务绑定失败"));
    }
}
