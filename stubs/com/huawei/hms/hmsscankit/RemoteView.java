// Stand-in for Huawei HMS Scan Kit's RemoteView (not served), a camera view. It has no camera: its
// one extra member, cameraFrame, takes the picture the camera would see while started, decodes it
// through ScanUtil and reports it as a single scan (the first result only) or a continuous scan
// (every result while not paused) does. No picture is a camera error; a dark one offers the light.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;

public class RemoteView extends FrameLayout {
    private static final int ERROR_NO_FRAME = 1;
    private static final int DARK_LUMA = 60;

    private final boolean continuously;
    private final int format;
    private OnResultCallback onResultCallback;
    private OnErrorCallback onErrorCallback;
    private OnLightVisibleCallBack onLightVisibleCallBack;
    private boolean started;
    private boolean paused;
    private boolean done;
    private boolean dark;
    private boolean light;

    private RemoteView(Builder builder) {
        super(builder.context);
        continuously = builder.continuously;
        format = builder.format;
    }

    public void setOnResultCallback(OnResultCallback callback) {
        onResultCallback = callback;
    }

    public void setOnErrorCallback(OnErrorCallback callback) {
        onErrorCallback = callback;
    }

    public void setOnLightVisibleCallback(OnLightVisibleCallBack callback) {
        onLightVisibleCallBack = callback;
    }

    /** Turns the flash on or off. */
    public void switchLight() {
        light = !light;
    }

    /** Whether the flash is on. */
    public boolean getLightStatus() {
        return light;
    }

    public void pauseContinuouslyScan() {
        paused = true;
    }

    public void resumeContinuouslyScan() {
        paused = false;
    }

    /** This stand-in keeps no state across instances: nothing to restore. */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
        started = true;
    }

    public void onResume() {
        started = true;
    }

    public void onPause() {
        started = false;
    }

    public void onStop() {
        started = false;
    }

    public void onDestroy() {
        started = false;
        done = true;
    }

    /** The picture the camera sees now; null when the camera gave none. */
    public void cameraFrame(Bitmap frame) {
        if (!started || done || paused) {
            return;
        }
        if (frame == null) {
            if (onErrorCallback != null) {
                onErrorCallback.onError(ERROR_NO_FRAME);
            }
            return;
        }
        long luma = 0;
        int step = Math.max(1, Math.min(frame.getWidth(), frame.getHeight()) / 16);
        int count = 0;
        for (int y = 0; y < frame.getHeight(); y += step) {
            for (int x = 0; x < frame.getWidth(); x += step, count++) {
                int c = frame.getPixel(x, y);
                luma += (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
            }
        }
        if ((luma / count < DARK_LUMA) != dark) {
            dark = !dark;
            if (onLightVisibleCallBack != null) {
                onLightVisibleCallBack.onVisibleChanged(dark);
            }
        }
        HmsScan[] result = ScanUtil.decodeWithBitmap(getContext(), frame,
            new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(format).create());
        if (result.length > 0) {
            done = !continuously;
            if (onResultCallback != null) {
                onResultCallback.onResult(result);
            }
        }
    }

    public static class Builder {
        private Activity context;
        private boolean continuously;
        private int format = HmsScan.ALL_SCAN_TYPE;

        public Builder setContext(Activity context) {
            this.context = context;
            return this;
        }

        public Builder setContinuouslyScan(boolean continuously) {
            this.continuously = continuously;
            return this;
        }

        /** The frame cameraFrame takes is what the box holds: nothing to crop here. */
        public Builder setBoundingBox(Rect box) {
            return this;
        }

        public Builder setFormat(int format) {
            this.format = format;
            return this;
        }

        public RemoteView build() {
            return new RemoteView(this);
        }
    }
}
