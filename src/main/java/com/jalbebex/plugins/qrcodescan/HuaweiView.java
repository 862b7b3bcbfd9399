/*
 * Subclass of QRCodeView that decodes camera preview frames and picked bitmaps with Huawei Scan
 * Kit. setType stores a barcode filter and a decode mode, then calls setupReader, which turns the
 * filter into a Scan Kit type mask; both values are read on every decode, so setType should run
 * before scanning. processData converts each NV21 frame to a Bitmap and decodes it through
 * ScanUtil in mode 0 or an HmsScanAnalyzer in mode 1. Only the first hit counts, both for the
 * returned text and for corner-point and zoom handling.
 */
package com.jalbebex.plugins.qrcodescan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;

import cn.bingoogolapple.qrcode.core.BarcodeType;
import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.core.ScanResult;

import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzer;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.io.ByteArrayOutputStream;

public class HuaweiView
    extends QRCodeView {
    /**
     * Decode path: 0 means ScanUtil.decodeWithBitmap, 1 means HmsScanAnalyzer; any other value
     * makes decodeSyn return null, so no frame is recognized.
     */
    private int mode;
    /**
     * Type mask passed to every options builder; it stays at the int default 0 until setupReader
     * runs.
     */
    private int scanType;

    public HuaweiView(
        Context context,
        AttributeSet attrs
    ) {
        super(context, attrs);
    }

    public HuaweiView(
        Context context,
        AttributeSet attrs,
        int defStyleAttr
    ) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void setupReader() {
        // Only the three single-format filters narrow the search; every other BarcodeType falls
        // back to ALL_SCAN_TYPE.
        if (mBarcodeType == BarcodeType.ONLY_QR_CODE) {
            scanType = HmsScan.QRCODE_SCAN_TYPE;
        } else if (mBarcodeType == BarcodeType.ONLY_CODE_128) {
            scanType = HmsScan.CODE128_SCAN_TYPE;
        } else if (mBarcodeType == BarcodeType.ONLY_EAN_13) {
            scanType = HmsScan.EAN13_SCAN_TYPE;
        } else {
            scanType = HmsScan.ALL_SCAN_TYPE;
        }
    }

    @Override
    protected ScanResult processData(
        byte[] data,
        int width,
        int height,
        boolean isRetry
    ) {
        HmsScan[] scans = decodeSyn(width, height, data);
        if (scans == null || scans.length == 0) {
            return null;
        }
        // Zoom need is judged on the first hit even when it has no text, which is what makes the
        // zoom-only branch below reachable.
        boolean needAutoZoom = isNeedAutoZoom(scans[0]);
        // 包含二维码等条码信息
        if (!TextUtils.isEmpty(scans[0].getOriginalValue())) {
            ScanResult scanResult = getScanResult(scans);
            // 是否展示四个角落的区域
            if (isShowLocationPoint() || needAutoZoom) {
                // Sized by the first hit's corner count but filled only when location points are
                // shown; in the auto-zoom-only case it stays unused.
                PointF[] pointArr = new PointF[scans[0].getCornerPoints().length];
                int i = 0;
                if (isShowLocationPoint()) {
                    for (Point point : scans[0].getCornerPoints()) {
                        pointArr[i] = new PointF(point.x, point.y);
                        i++;
                    }

                    // Corners are mapped from the scan-box rect for this frame height; when
                    // transformToViewCoordinates returns true the decoded text is dropped and the
                    // frame yields null.
                    Rect fromRect = mScanBoxView.getScanBoxAreaRect(height);
                    if (transformToViewCoordinates(
                        pointArr,
                        fromRect,
                        false,
                        scanResult != null ? scanResult.getResult() : "",
                        scans[0].getZoomValue()
                    )) {
                        return null;
                    }
                }
            }
            return scanResult;
        } else if (needAutoZoom) { // 单纯自动缩放
            // A hit without text only drives zoom; whatever onlyAutoZoom returns, this frame still
            // yields null.
            if (onlyAutoZoom(scans[0].getZoomValue())) {
            }
        }
        return null;
    }

    @Override
    protected ScanResult processBitmapData(
        Bitmap bitmap
    ) {
        try {
            // Photo mode is on for still images, unlike the preview path in decodeSyn mode 0.
            HmsScanAnalyzerOptions options =
                new HmsScanAnalyzerOptions.Creator()
                    .setHmsScanTypes(scanType) // 根据设置的类型识别
                    .setPhotoMode(true)
                    .create();
            HmsScan[] result = ScanUtil.decodeWithBitmap(
                getContext(),
                bitmap,
                options
            );
            ScanResult scanResult = getScanResult(result);
            if (scanResult != null) {
                return scanResult;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private ScanResult getScanResult(
        HmsScan[] scans
    ) {
        // Null arrays, empty arrays and a first hit without text all give null; later hits are
        // never consulted.
        if (scans != null && scans.length > 0) {
            if (!TextUtils.isEmpty(scans[0].getOriginalValue())) {
                return new ScanResult(scans[0].getOriginalValue());
            }
        }
        return null;
    }

    /**
     * Encodes the NV21 frame to a full-frame JPEG at quality 100 and decodes it back into a Bitmap
     * for Scan Kit; data must hold width*height*3/2 bytes, e.g. 460800 for 640x480.
     */
    private Bitmap convertToBitmap(
        int width,
        int height,
        byte[] data
    ) {
        //生成图片
        YuvImage image = new YuvImage(data, ImageFormat.NV21, width, height, null);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compressToJpeg(
            new Rect(
                0,
                0,
                width,
                height
            ),
            100, stream
        );//quality 100
        return BitmapFactory.decodeByteArray(
            stream.toByteArray(),
            0,
            stream.toByteArray().length
        );
    }

    /**
     * scanType is recomputed at once, so the next frame or bitmap already uses the new filter.
     */
    public void setType(
        BarcodeType type,
        int mode
    ) {
        this.mBarcodeType = type;
        this.mode = mode;
        setupReader();
    }

    private boolean isNeedAutoZoom(
        HmsScan hmsScan
    ) {
        return isAutoZoom() && hmsScan.getZoomValue() != 1.0;
    }

    private HmsScan[] decodeSyn(
        int width,
        int height,
        byte[] bytes
    ) {
        Bitmap bit = convertToBitmap(width, height, bytes);
        // Mode 0 turns photo mode off because these are live preview frames.
        if (mode == 0) {
            HmsScanAnalyzerOptions options =
                new HmsScanAnalyzerOptions.Creator()
                    .setHmsScanTypes(scanType) // 根据设置的类型识别
                    .setPhotoMode(false)
                    .create();
            return ScanUtil.decodeWithBitmap(getContext(), bit, options); // return HmsScan[]
        } else if (mode == 1) {
            MLFrame frame = MLFrame.fromBitmap(bit);
            HmsScanAnalyzerOptions options =
                new HmsScanAnalyzerOptions.Creator()
                    .setHmsScanTypes(scanType) // 根据设置的类型识别
                    .create();
            // A new analyzer is built and destroyed for every frame, so nothing carries over
            // between calls.
            HmsScanAnalyzer analyzer = new HmsScanAnalyzer(options);
            SparseArray<HmsScan> hmsScanSparseArray = analyzer.analyseFrame(frame);
            analyzer.destroy();
            // Results are kept only when the first entry has text; then every entry is copied in
            // SparseArray order into a plain array, the same shape ScanUtil returns.
            if (hmsScanSparseArray != null
                && hmsScanSparseArray.size() > 0
                && hmsScanSparseArray.valueAt(0) != null
                && !TextUtils.isEmpty(hmsScanSparseArray.valueAt(0).getOriginalValue())) {
                HmsScan[] result = new HmsScan[hmsScanSparseArray.size()];
                for (int index = 0; index < hmsScanSparseArray.size(); index++) {
                    result[index] = hmsScanSparseArray.valueAt(index);
                }
                return result;
            }
        }
        return null;
    }
}
