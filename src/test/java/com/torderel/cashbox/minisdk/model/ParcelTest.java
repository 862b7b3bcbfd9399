/*
 * Round-trips Config with and without its PrintPreference, ErrorMsg and ParcelableMap through an
 * Android Parcel, and checks that every field comes back. back() writes a value, rewinds, reads it
 * through the type's CREATOR, and checks that reading consumed exactly the bytes written.
 */
package com.torderel.cashbox.minisdk.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {
    private static <T extends Parcelable> T back(T value, Parcelable.Creator<T> creator) {
        Parcel p = Parcel.obtain();
        value.writeToParcel(p, 0);
        // The write leaves the position at the end, so reading without rewinding would start past
        // the data.
        p.setDataPosition(0);
        T read = creator.createFromParcel(p);
        // A read that stops short of or past the written size means the write and read orders
        // disagree.
        assertEquals("all read", p.dataSize(), p.dataPosition());
        p.recycle();
        return read;
    }

    @Test
    public void configComesBackWithItsPrintPreferenceOrWithNone() {
        PrintPreference pp = new PrintPreference();
        pp.setOrderTitle("T");
        pp.setMerchantName("M");
        pp.setOperatorNo("O");
        pp.setDisplayTordeRelSaleSlip(PrintPreference.SALESLIP_HIDE);
        pp.setDisplayTordeRelFaile(PrintPreference.FAILED_HIDE);
        Config c = new Config("AC", pp);
        c.setShowSignature(true);
        c.setAutoPrint(true);
        c.setPartnerUserId("PU");
        c.setPartnerId("PI");
        c.setIboxMchtNo("MN");
        Config r = back(c, Config.CREATOR);
        assertTrue(r.isShowSignature() && r.isAutoPrint());
        assertEquals("AC|PU|PI|MN", String.join("|", r.getAppCode(), r.getPartnerUserId(), r.getPartnerId(),
                r.getIboxMchtNo()));
        PrintPreference rp = r.getPrintPreference();
        // Both hide constants must come back as 1.
        assertEquals("T|M|O|1|1", String.join("|", rp.getOrderTitle(), rp.getMerchantName(), rp.getOperatorNo(),
                "" + rp.getDisplayTordeRelSaleSlip(), "" + rp.getDisplayTordeRelFaile()));

        // A Config built without a PrintPreference must come back with null rather than an empty
        // one.
        r = back(new Config("AC"), Config.CREATOR);
        assertEquals("AC", r.getAppCode());
        assertNull(r.getPrintPreference());
    }

    @Test
    public void errorMsgAndMapComeBackAndAnEmptyMapComesBackNull() {
        ErrorMsg e = back(new ErrorMsg(ErrorMsg.CODE_USR_CANCELED, "用户取消支付"), ErrorMsg.CREATOR);
        assertEquals("SDK-6001|用户取消支付", e.getErrorCode() + "|" + e.getErrorMsg());

        ParcelableMap m = new ParcelableMap();
        m.put(ParcelableMap.CB_TRADE_NO, "CB1");
        // A null value is kept, since map equality also compares this entry.
        m.put(ParcelableMap.MEMO, null);
        m.put(ParcelableMap.ORDER_NO, "N1");
        ParcelableMap r = back(m, ParcelableMap.CREATOR);
        assertEquals(m.getMap(), r.getMap());

        // An empty map comes back with a null inner map. get still answers null, and put still
        // works afterwards.
        r = back(new ParcelableMap(), ParcelableMap.CREATOR);
        assertNull(r.getMap());
        assertNull(r.get(ParcelableMap.CB_TRADE_NO));
        r.put(ParcelableMap.ORDER_NO, "N2");
        assertEquals("N2", r.get(ParcelableMap.ORDER_NO));
    }
}
