// Replacement for Huawei HMS Scan Kit's HmsScan (not served): one code that ZXing decoded, made by
// HmsScanAnalyzer. A scan type is the bit of the ZXing format's ordinal; types add up to a mask.
package com.huawei.hms.ml.scan;

import android.graphics.Point;

import com.google.zxing.BarcodeFormat;

public class HmsScan {
    /** No format named: every format ZXing reads. */
    public static final int ALL_SCAN_TYPE = 0;
    public static final int QRCODE_SCAN_TYPE = typeOf(BarcodeFormat.QR_CODE);
    public static final int CODE128_SCAN_TYPE = typeOf(BarcodeFormat.CODE_128);
    public static final int EAN13_SCAN_TYPE = typeOf(BarcodeFormat.EAN_13);

    private final String originalValue;
    private final int scanType;
    private final Point[] cornerPoints;
    private final double zoomValue;

    public HmsScan(String originalValue, int scanType, Point[] cornerPoints, double zoomValue) {
        this.originalValue = originalValue;
        this.scanType = scanType;
        this.cornerPoints = cornerPoints;
        this.zoomValue = zoomValue;
    }

    static int typeOf(BarcodeFormat format) {
        return 1 << format.ordinal();
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public int getScanType() {
        return scanType;
    }

    /** The points ZXing found the code by, in the picture's pixels. */
    public Point[] getCornerPoints() {
        return cornerPoints;
    }

    /** The zoom that would make the code fill a fifth of the picture's shorter side; 1.0 when it does. */
    public double getZoomValue() {
        return zoomValue;
    }
}
