// Replacement for Huawei HMS Scan Kit's HmsScanAnalyzer (not served): hands the frame's picture to
// ZXing, restricted to the formats the options' scan types name, and gives back every code found.
package com.huawei.hms.ml.scan;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Finds codes with ZXing's multiple-code reader and keys them 0 to n-1 in ZXing's order; a null
 * bitmap or NotFoundException gives an empty array. The zoom is only an estimate from the result
 * points' farthest distance to the first: a 100-pixel span with a 1000-pixel shorter side gives
 * 1000 / 500 = 2.0.
 */
public class HmsScanAnalyzer {
    private final HmsScanAnalyzerOptions options;

    public HmsScanAnalyzer(HmsScanAnalyzerOptions options) {
        this.options = options;
    }

    public SparseArray<HmsScan> analyseFrame(MLFrame frame) {
        SparseArray<HmsScan> found = new SparseArray<>();
        Bitmap bitmap = frame.getBitmap();
        if (bitmap == null) {
            return found;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        List<BarcodeFormat> formats = new ArrayList<>();
        for (BarcodeFormat format : BarcodeFormat.values()) {
            if (options.scanTypes == HmsScan.ALL_SCAN_TYPE || (options.scanTypes & HmsScan.typeOf(format)) != 0) {
                formats.add(format);
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        if (options.photoMode) {
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(
                new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
        } catch (NotFoundException e) {
            return found;
        }
        for (int i = 0; i < results.length; i++) {
            ResultPoint[] points = results[i].getResultPoints();
            Point[] corners = new Point[points.length];
            float span = 0;
            for (int p = 0; p < points.length; p++) {
                corners[p] = new Point(Math.round(points[p].getX()), Math.round(points[p].getY()));
                span = Math.max(span, ResultPoint.distance(points[p], points[0]));
            }
            double zoom = span == 0 ? 1.0 : Math.max(1.0, Math.min(width, height) / (5.0 * span));
            found.put(i, new HmsScan(results[i].getText(), HmsScan.typeOf(results[i].getBarcodeFormat()), corners, zoom));
        }
        return found;
    }

    /** Frees the detector; ZXing's readers here hold nothing to free. */
    public void destroy() {
    }
}
