/*
 * Carries an error as a code string plus a human-readable message, and passes it across processes
 * as a Parcelable. The code constants group by prefix: SDK-0 for unknown errors, SDK-1 for device
 * authentication, SDK-3 for service binding, SDK-5 for trading, SDK-6 for user cancellation or
 * identity checks, and SDK-7 for QR-code payment flows. Writing and reading each handle errorCode
 * first and errorMsg second, and that order must stay matched.
 */
package com.torderel.cashbox.minisdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 错误信息
 */
public class ErrorMsg implements Parcelable {
    /**
     * 未知异常
     */
    public static final String CODE_UNKNOW_EXCEPTION = "SDK-0001";
    /**
     * 服务绑定失败
     */
    public static final String CODE_SERVICE_BIND_FAILED = "SDK-3001";
    /**
     * 服务连接断开
     */
    public static final String CODE_SERVICE_BIND_DISCONNECT = "SDK-3002";
    /**
     * 设备认证取消
     */
    public static final String CODE_DEVICE_AUTH_CANCEL = "SDK-1001";
    /**
     * 尚未绑定商户号
     */
    public static final String CODE_DEVICE_AUTH_HAVENT_BIND = "SDK-1002";
    /**
     * 向云端注册设备未成功
     */
    public static final String CODE_DEVICE_AUTH_REGIST_FAILED = "SDK-1003";
    /**
     * SN认证失败
     */
    public static final String CODE_DEVICE_AUTH_AUTHENED_FAILED = "SDK-1004";
    /**
     * SN认证失败(网络请求失败)
     */
    public static final String CODE_DEVICE_AUTH_AUTHENED_FAILED_NET_ERROR = "SDK-1005";
    /**
     * 上传凭证失败
     */
    public static final String CODE_TRADEIMAGE_UPLOAD_FAILED = "SDK-5001";

    /**
     * 正在交易中
     */
    public static final String CODE_TRADING_FAILED_ALREADY_IN_TRADING_STATE = "SDK-5002";
    /**
     * 支付网络错误
     */
    public static final String CODE_TRADE_NET_ERROR = "SDK-5003";

    /**
     * 获取流水详情失败(服务器返回异常)
     */
    public static final String CODE_GET_TRANSACTION_DETAIL_EXCEPTION = "SDK-5004";
    /**
     * 获取流水详情失败(手机版本不支持)
     */
    public static final String CODE_GET_TRANSACTION_DETAIL_NOT_SUPPORT = "SDK-5005";
    /**
     * 撤销通信超时
     */
    public static final String CODE_REVERSAL_TIMEOUT = "SDK-5006";
    /**
     * 预授权或者正在交易中
     */
    public static final String CODE_TRADING_FAILED_ALREADY_IN_AUTHING_STATE = "SDK-5007";
    /**
     * 用户取消支付
     */
    public static final String CODE_USR_CANCELED = "SDK-6001";
    /**
     * 用户身份验证失败
     */
    public static final String CODE_USR_IDENTITY_VERIFY_FAILED = "SDK-6002";

    /**
     * 请求支付宝二维码网络错误
     */
    public static final String CODE_ALI_NET_ERROR = "SDK-7001";
    /**
     * 支付宝交易超时
     */
    public static final String CODE_ALI_TRADE_OUTTIME = "SDK-7002";
    /**
     * 二维码获取失败(二维码地址为空)
     */
    public static final String CODE_ALI_QRCODE_URL_NULL = "SDK-7003";
    /**
     * 二维码获取失败(二维码地址有误)
     */
    public static final String CODE_ALI_QRCODE_URL_ERROR = "SDK-7004";
    /**
     * 用户取消交易
     */
    public static final String CODE_ALI_TRADE_CANCELLED = "SDK-7005";
    /**
     * 取消交易失败
     */
    public static final String CODE_ALI_TRADE_CANCELLED_FAIL = "SDK-7006";
    /**
     * 付款失败
     */
    public static final String CODE_ALI_PAY_FAIL = "SDK-7007";
    /**
     * 支付宝交易已移除
     */
    public static final String CODE_ALI_PAY_REMOVED = "SDK-7008";
    /**
     * 二维码过期
     */
    public static final String CODE_ALI_PAY_OVERDUE = "SDK-7009";
    /**
     * 交易过程已退款
     */
    public static final String CODE_ALI_PAY_REFUNDED = "SDK-7010";

    /**
     * Leaves both code and message null until the setters are called; such an instance still
     * parcels, since Parcel strings may be null.
     */
    public ErrorMsg() {
    }

    /**
     * Callers normally pass one of the CODE_ constants here together with a message; nothing
     * checks that the code is one of them, so any string is kept as given.
     */
    public ErrorMsg(String errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    /**
     * 错误代码
     */
    private String errorCode;
    /**
     * 错误描述
     */
    private String errorMsg;

    /**
     * Android needs this to rebuild instances: createFromParcel runs the private constructor,
     * which reads the fields back in the order they were written.
     */
    public static final Parcelable.Creator<ErrorMsg> CREATOR = new Creator<ErrorMsg>() {

        @Override
        public ErrorMsg createFromParcel(Parcel source) {
            return new ErrorMsg(source);
        }

        @Override
        public ErrorMsg[] newArray(int size) {
            return new ErrorMsg[size];
        }
    };

    private ErrorMsg(Parcel source) {
        readFromParcel(source);
    }

    /**
     * Overwrites both fields from the Parcel's current position, so it must be called exactly
     * where a writeToParcel of this class began.
     */
    public void readFromParcel(Parcel source) {
        errorCode = source.readString();
        errorMsg = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The code goes first and the message second; swapping these lines without changing
        // readFromParcel would hand the receiver the message as its code.
        dest.writeString(errorCode);
        dest.writeString(errorMsg);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
