/*
 * Carries one scan entry between screens as a Parcelable: writeToParcel writes the six fields in a
 * fixed order, and the Parcel constructor, which CREATOR calls, reads them back in that same
 * order; the getters and setters only store and return.
 */
package com.jalbebex.plugins.qrcodescan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of ScanMultiActivity: a tab (name, desc, type, icon "camera" or "image"), the camera
 * entry, or the answer, which also carries the scanned value and its format (the HmsScan scan type).
 */
public class ScanModel implements Parcelable {
    private String name;
    private String desc;
    private int type;
    private String icon;
    private String value;
    /**
     * Stays 0 unless set, since int fields default to 0.
     */
    private int format;

    public ScanModel() {
    }

    /**
     * Each read must match writeToParcel field for field and type for type; moving one read alone
     * would shift every later value into the wrong field.
     */
    protected ScanModel(Parcel in) {
        name = in.readString();
        desc = in.readString();
        type = in.readInt();
        icon = in.readString();
        value = in.readString();
        format = in.readInt();
    }

    /**
     * Android finds this public static field by the name CREATOR to rebuild instances, for example
     * from an Intent extra.
     */
    public static final Creator<ScanModel> CREATOR = new Creator<ScanModel>() {
        @Override
        public ScanModel createFromParcel(Parcel in) {
            return new ScanModel(in);
        }

        @Override
        public ScanModel[] newArray(int size) {
            return new ScanModel[size];
        }
    };

    /**
     * Zero because none of the fields is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(desc);
        dest.writeInt(type);
        dest.writeString(icon);
        dest.writeString(value);
        dest.writeInt(format);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }
}
