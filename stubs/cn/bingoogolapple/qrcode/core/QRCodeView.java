// Replacement for the project's fork of the BGA qrcode core (not served): a view over the camera
// (android.hardware.Camera) with its preview and scan box. While spotting, each preview frame goes
// to a CommonHandler, which decodes it on its own thread through processData; a result reaches the
// Delegate on the main thread and ends the spotting (startSpot spots again). onDestroy ends the
// CommonHandler's thread too.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.DecodeHintType;

import java.util.Map;

public abstract class QRCodeView extends FrameLayout implements Camera.PreviewCallback {
    private static final int DARK_LUMA = 60;

    protected CameraPreview mCameraPreview;
    protected ScanBoxView mScanBoxView;
    protected BarcodeType mBarcodeType = BarcodeType.ALL;
    protected Delegate mDelegate;
    protected Camera mCamera;
    private CommonHandler mHandler;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mSpotAble;
    private volatile boolean mDecoding;
    private boolean mDark;

    public QRCodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QRCodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mCameraPreview = new CameraPreview(context);
        mScanBoxView = new ScanBoxView(context, null);
        addView(mCameraPreview, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mScanBoxView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /** Sets up the decoder for mBarcodeType. */
    protected abstract void setupReader();

    /** Decodes one frame of the given size; isRetry on the second try after an exception. */
    protected abstract ScanResult processData(byte[] data, int width, int height, boolean isRetry);

    /** Decodes a picture rather than a camera frame. */
    protected abstract ScanResult processBitmapData(Bitmap bitmap);

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public CameraPreview getCameraPreview() {
        return mCameraPreview;
    }

    public ScanBoxView getScanBoxView() {
        return mScanBoxView;
    }

    /** hintMap is for a ZXing reader's hints; a reader that takes none ignores it. */
    public void setType(BarcodeType type, Map<DecodeHintType, Object> hintMap) {
        mBarcodeType = type;
        setupReader();
    }

    /** This view draws no location points. */
    protected boolean isShowLocationPoint() {
        return false;
    }

    /** The camera here has no zoom. */
    protected boolean isAutoZoom() {
        return false;
    }

    /** Would show the code's points in the view; none are shown, so the result is never held back. */
    protected boolean transformToViewCoordinates(PointF[] points, Rect scanBoxAreaRect, boolean isNeedAutoZoom,
        String result, double zoomValue) {
        return false;
    }

    /** Would zoom the camera; it has no zoom. */
    protected boolean onlyAutoZoom(double zoomValue) {
        return false;
    }

    public void startCamera() {
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            if (mDelegate != null) {
                mDelegate.onScanQRCodeOpenCameraError();
            }
            return;
        }
        mCameraPreview.setCamera(mCamera);
        mCamera.setPreviewCallback(this);
    }

    public void stopCamera() {
        stopSpot();
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void startSpot() {
        if (mHandler == null) {
            mHandler = new CommonHandler(this);
        }
        startCamera();
        mSpotAble = true;
    }

    public void stopSpot() {
        mSpotAble = false;
    }

    public void startSpotAndShowRect() {
        startSpot();
        mScanBoxView.setVisibility(VISIBLE);
    }

    public void onDestroy() {
        stopCamera();
        if (mHandler != null) {
            mHandler.quit();
            mHandler = null;
        }
        mDelegate = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!mSpotAble || mDecoding || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        long luma = 0;
        int pixels = Math.min(data.length, size.width * size.height);
        for (int i = 0; i < pixels; i += 16) {
            luma += data[i] & 0xff;
        }
        if (pixels > 0 && (luma * 16 / pixels < DARK_LUMA) != mDark) {
            mDark = !mDark;
            if (mDelegate != null) {
                mDelegate.onCameraAmbientBrightnessChanged(mDark);
            }
        }
        mDecoding = true;
        mHandler.obtainMessage(0, size.width, size.height, data).sendToTarget();
    }

    /** Called on the decode thread with the frame's result, null when it held no code. */
    void onPostParseData(final ScanResult scanResult) {
        mDecoding = false;
        if (scanResult == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mSpotAble && mDelegate != null) {
                    mSpotAble = false;
                    mDelegate.onScanQRCodeSuccess(scanResult.getResult(), mBarcodeType.ordinal());
                }
            }
        });
    }

    public interface Delegate {
        /** format: the BarcodeType the view was set to, by its ordinal. */
        void onScanQRCodeSuccess(String result, int format);

        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }
}
