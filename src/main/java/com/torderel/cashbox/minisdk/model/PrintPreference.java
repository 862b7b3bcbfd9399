/*
 * Holds receipt-printing options (order title, merchant name, operator number and two show/hide
 * switches) and carries them across processes as a Parcelable, usually nested inside Config. Both
 * switches use 0 for show and 1 for hide, so a freshly built instance, whose ints default to 0,
 * shows both slips. The Parcel order is the three strings followed by the two ints, and
 * writeToParcel and readFromParcel must keep it matched.
 */
package com.torderel.cashbox.minisdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 收款方如果需要手动设置小票信息，请用该类传递数据。
 */
public class PrintPreference implements Parcelable {
    //失败小票显示
    public static final int FAILED_SHOW = 0;
    //失败小票隐藏
    public static final int FAILED_HIDE = 1;

    //成功小票显示
    public static final int SALESLIP_SHOW = 0;
    //成功小票隐藏
    public static final int SALESLIP_HIDE = 1;

    /**
     * Any of these three strings may be null; Parcel writes and reads null strings without
     * failing.
     */
    private String orderTitle;
    private String merchantName;
    private String operatorNo;

    //是否显示艾刷签购单(0显示,1不显示)
    private int displayTordeRelSaleSlip;
    //是否显示艾刷失败凭证(0显示,1不显示)
    private int displayTordeRelFaile;

    /**
     * 获取操作员号
     */
    public String getOperatorNo() {
        return operatorNo;
    }

    /**
     * 设置操作员号
     */
    public void setOperatorNo(String operatorNo) {
        this.operatorNo = operatorNo;
    }

    /**
     * 获取订单标题
     */
    public String getOrderTitle() {
        return orderTitle;
    }

    /**
     * 设置打印在订单的标题
     */
    public void setOrderTitle(String orderTitle) {
        this.orderTitle = orderTitle;
    }

    /**
     * 打印在小票的商户名称
     */
    public String getMerchantName() {
        return merchantName;
    }

    /**
     * 设置打印在小票的商户名
     */
    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    /**
     * 是否显示艾刷签购单(0显示,1不显示,默认显示)
     */
    public int getDisplayTordeRelSaleSlip() {
        return displayTordeRelSaleSlip;
    }

    /**
     * 设置是否显示艾刷签购单(0显示,1不显示,默认显示)
     */
    public void setDisplayTordeRelSaleSlip(int displayTordeRelSaleSlip) {
        this.displayTordeRelSaleSlip = displayTordeRelSaleSlip;
    }

    /**
     * 是否显示艾刷失败凭证(0显示,1不显示,默认显示)
     */
    public int getDisplayTordeRelFaile() {
        return displayTordeRelFaile;
    }

    /**
     * 设置是否显示艾刷失败凭证(0显示,1不显示,默认显示)
     */
    public void setDisplayTordeRelFaile(int displayTordeRelFaile) {
        this.displayTordeRelFaile = displayTordeRelFaile;
    }

    /**
     * Strings start null and both switches start at 0, so both the sale slip and the failure
     * voucher are shown.
     */
    public PrintPreference() {

    }

    private PrintPreference(Parcel source) {
        readFromParcel(source);
    }

    public void readFromParcel(Parcel source) {
        this.orderTitle = source.readString();
        this.merchantName = source.readString();
        this.operatorNo = source.readString();
        // The ints are read after the three strings, mirroring writeToParcel; no check limits them
        // to 0 or 1, so any int set through the setters passes through unchanged.
        this.displayTordeRelSaleSlip = source.readInt();
        this.displayTordeRelFaile = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.orderTitle);
        dest.writeString(this.merchantName);
        dest.writeString(this.operatorNo);
        dest.writeInt(this.displayTordeRelSaleSlip);
        dest.writeInt(this.displayTordeRelFaile);
    }

    /**
     * Android calls createFromParcel when Config's readParcelable meets this type, finding it
     * through PrintPreference's class loader.
     */
    public static final Parcelable.Creator<PrintPreference> CREATOR = new Creator<PrintPreference>() {

        @Override
        public PrintPreference createFromParcel(Parcel source) {
            return new PrintPreference(source);
        }

        @Override
        public PrintPreference[] newArray(int size) {
            return new PrintPreference[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
