/*
 * Holds the settings an SDK caller supplies (app code, partner and merchant identifiers, printing
 * switches and an optional nested print preference) and moves them between processes as an Android
 * Parcelable. Callers build it with the app code, then fill in the rest through setters.
 * writeToParcel and readFromParcel must handle the fields in exactly the same order, because a
 * Parcel carries no field names.
 */
package com.torderel.cashbox.minisdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * SDK配置信息
 */
public class Config implements Parcelable {
    /**
     * Process-wide slot that any code can read or replace; being static, it is not written to the
     * Parcel, so a receiving process does not get it by unparceling.
     */
    public static Config config;

    private static final long serialVersionUID = 1L;
    public static final Parcelable.Creator<Config> CREATOR = new Creator<Config>() {

        @Override
        public Config createFromParcel(Parcel source) {
            return new Config(source);
        }

        @Override
        public Config[] newArray(int size) {
            return new Config[size];
        }
    };
    /**
     * APP代码
     */
    private String appCode;
    /**
     * 是否自动打印.true：自动打印.false:不自动打印(默认)
     */
    private boolean autoPrint;

    /**
     * 小票签名:true：显示.false:不显示(默认)
     */
    private boolean showSignature;

    /**
     * Stays null when the one-argument constructor is used; the Parcel code copes with that
     * because writeParcelable and readParcelable carry a null marker.
     */
    private PrintPreference mPrintPreference;

    /**
     * 合作商户用户唯一标识
     */
    private String partnerUserId;


    /**
     * 合作商户ID
     */
    private String partnerId;

    /**
     * 商户号
     */
    private String iboxMchtNo;

    public Config(String appCode) {
        // Delegates with no print preference, so autoPrint and showSignature keep their default
        // false and mPrintPreference starts null.
        this(appCode, null);
    }

    public Config(String appCode, PrintPreference printPreference) {
        setAppCode(appCode);
        setPrintPreference(printPreference);
    }

    private Config(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans travel as single bytes, 1 for true and 0 for false, and readFromParcel treats
        // any non-zero byte as true. The order here is two bytes, four strings, then the nested
        // preference, and reading must follow it exactly.
        dest.writeByte((byte) (showSignature ? 1 : 0));
        dest.writeByte((byte) (autoPrint ? 1 : 0));
        dest.writeString(appCode);
        dest.writeString(partnerUserId);
        dest.writeString(iboxMchtNo);
        dest.writeString(partnerId);
        dest.writeParcelable(mPrintPreference, flags);
    }

    public void readFromParcel(Parcel source) {
        showSignature = source.readByte() != 0;
        autoPrint = source.readByte() != 0;
        appCode = source.readString();
        partnerUserId = source.readString();
        iboxMchtNo = source.readString();
        partnerId = source.readString();
        // The class loader of PrintPreference lets the Parcel find its CREATOR; reordering any
        // read above shifts every later read and corrupts these values.
        mPrintPreference = source.readParcelable(PrintPreference.class.getClassLoader());
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getAppCode() {
        return appCode;
    }

    public boolean isAutoPrint() {
        return autoPrint;
    }

    public void setAutoPrint(boolean autoPrint) {
        this.autoPrint = autoPrint;
    }

    public String getPartnerUserId() {
        return partnerUserId;
    }

    public void setPartnerUserId(String partnerUserId) {
        this.partnerUserId = partnerUserId;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getIboxMchtNo() {
        return iboxMchtNo;
    }

    public void setIboxMchtNo(String iboxMchtNo) {
        this.iboxMchtNo = iboxMchtNo;
    }

    public boolean isShowSignature() {
        return showSignature;
    }

    public void setShowSignature(boolean showSignature) {
        this.showSignature = showSignature;
    }

    public PrintPreference getPrintPreference() {
        return mPrintPreference;
    }

    public void setPrintPreference(PrintPreference printPreference) {
        this.mPrintPreference = printPreference;
    }
}
