/*
 * Wraps a string-to-string HashMap so that key/value data, such as trade results and receipt
 * fields, can cross process boundaries as a Parcelable. The many constants are the agreed key
 * names, but put and get accept any string, so a key need not be one of them. On the wire the map
 * is an int count followed by that many key and value string pairs, and readFromParcel rebuilds a
 * fresh map from that layout. An empty map comes back as a null map, which put and get handle but
 * getMap passes straight to the caller.
 */
package com.torderel.cashbox.minisdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 可序列化的字符串键值表
 */
public class ParcelableMap implements Parcelable {
    /**
     * 外部请求来源
     */
    public static final String FROM_SOURCE = "from_source";
    /**
     * 交易返回支付平台交易流水号
     */
    public static final String TRANSACTION_ID = "transactionId";
    /**
     * 回调URL
     */
    public static final String CALL_BACK_URL = "callbackUrl";
    /**
     * 交易返回分账流水
     */
    public static final String CB_TRADE_NO = "cbTradeNo";
    /**
     * 小票相关订单编号标识
     */
    public static final String ORDER_NO = "orderNo";
    /**
     * A separate key from ORDER_NO: a value stored under "printOrder" is not found by looking up
     * "orderNo".
     */
    public static final String PRINT_ORDER_NO = "printOrder";
    /**
     * 订单交易完成时间
     */
    public static final String CUT_OFF_TIME = "cutOffTime";
    /**
     * 商户号
     */
    public static final String MERCHANTNO = "merchantNo";
    /**
     * 合作商户订单号
     */
    public static final String PARTNER_TRADE_NO = "outTradeNo";
    /**
     * 支付类型
     */
    public static final String PAY_TYPE = "payType";
    /**
     * 签名时传入或交易凭证显示的标题，不是实际的商品名称
     */
    public static final String SUBJECT = "subject";
    /**
     * 自定义备注参数
     */
    public static final String MEMO = "memo";
    /**
     * 合作商户用户ID
     */
    public static final String PARTNER_USERID = "partnerUserId";
    /**
     * 合作商户ID
     */
    public static final String PARTNER_ID = "partnerId";
    /**
     * 返回SDK使用者商户号
     */
    public static final String IBOX_MCHTNO = "iboxMchtNo";
    /**
     * 交易金额
     */
    public static final String TRANS_AMOUNT = "amount";
    /**
     * 商户名称
     */
    public static final String MERCHANTNAME = "merchantName";
    /**
     * 商户应收金额
     */
    public static final String RECEIVEDAMOUNT = "receivedAmount";
    /**
     * 实收金额
     */
    public static final String PAID_AMOUNT = "paidAmount";
    /**
     * 需找零时，找零金额
     */
    public static final String CHANGEAMOUNT = "changeAmount";
    /**
     * 扫码确认付款码
     */
    public static final String CONFIRMCODE = "confirmCode";
    /**
     * 操作员号
     */
    public static final String OPERATOR_NO = "operatorNo";
    /**
     * 自定义参数
     */
    public static final String RESV = "resv";

    //闪付交易
    /*返回数据含义参照闪付交易接口定义*/
    public static final String TRANS_TYPE = "trans_type";
    public static final String CARD_NO = "card_no";
    public static final String MERCHANT_ID = "merchant_id";
    public static final String TERMINAL_ID = "terminal_id";
    public static final String BATCH_NO = "batch_no";
    public static final String VOUCHER_NO = "voucher_no";
    public static final String REFER_NO = "refer_no";
    public static final String AUTH_NO = "auth_no";
    /**
     * Distinct from MERCHANTNAME: this key is "merchant_name" while that one is "merchantName", so
     * a value put under one is invisible under the other.
     */
    public static final String MERCHANT_NAME = "merchant_name";
    public static final String BANK_CODE = "bank_code";
    public static final String TRANSACTION_TIME = "transaction_time";

    /*是否直接打印签购单，不展现信息预览界面*/
    public static final String DIRECT_PRINTING = "isPrint";
    /*签名位图*/
    public static final String SIGNATURE_BITMAP = "signatureBitmap";

    /*
    *收单机构
    */
    public static final String ACQUIRER = "acquirer";
    /*
    *发卡行
    */
    public static final String ISSUER = "issuer";
    /*
    *订单时间
    */
    public static final String ORDER_TIME = "orderTime";
    /*
    *经度
    */
    public static final String LONGITUDE = "longitude";
    /*
    *纬度
    */
    public static final String LATITUDE = "latitude";

    /**
     * Can become null after unparceling a map that had no entries; every method that touches it
     * checks for that except getMap.
     */
    private Map<String, String> map;

    public ParcelableMap() {
        super();
        map = new HashMap<>();
    }

    public void put(String key, String value) {
        // Recreates the map when unparceling left it null, so put can be called on any instance.
        if (map == null) {
            map = new HashMap<String, String>();
        }
        // HashMap semantics apply: putting an existing key replaces its value, and null keys or
        // values are accepted.
        map.put(key, value);
    }

    public String get(String key) {
        if (map == null) {
            return null;
        }
        return map.get(key);
    }

    /**
     * Returns the live map, not a copy, so changes made through it alter this object; it may be
     * null, as described on the field.
     */
    public Map<String, String> getMap() {
        return map;
    }

    private ParcelableMap(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (map == null) {
            dest.writeInt(0);
        } else {
            // Example: a map holding only amount=100 writes 1, then "amount", then "100". Entry
            // order follows the HashMap and does not matter, since the reader puts every entry
            // back into a new HashMap.
            Set<Map.Entry<String, String>> set = map.entrySet();
            dest.writeInt(set.size());
            for (Map.Entry<String, String> entry : set) {
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue());
            }
        }
    }

    public void readFromParcel(Parcel source) {
        map = new HashMap<>();
        int count = source.readInt();
        // A count of zero or below yields a null map rather than an empty one; if a key appears
        // twice in the stream, the later value wins.
        if (count > 0) {
            String key, value;
            for (int i = 0; i < count; i++) {
                key = source.readString();
                value = source.readString();
                map.put(key, value);
            }
        } else {
            map = null;
        }
    }

    public static final Parcelable.Creator<ParcelableMap> CREATOR = new Creator<ParcelableMap>() {

        @Override
        public ParcelableMap createFromParcel(Parcel source) {
            return new ParcelableMap(source);
        }

        @Override
        public ParcelableMap[] newArray(int size) {
            return new ParcelableMap[size];
        }
    };
}
