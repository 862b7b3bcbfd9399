// Replacement for the project's fork of the BGA qrcode core (not served): the surface showing the
// camera's preview, at the preview size it is given.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraPreview extends SurfaceView {
    private Camera mCamera;
    private int mPreviewWidth;
    private int mPreviewHeight;

    public CameraPreview(Context context) {
        super(context);
    }

    public void setPreviewSize(int width, int height) {
        mPreviewWidth = width;
        mPreviewHeight = height;
        applyPreviewSize();
    }

    void setCamera(Camera camera) {
        mCamera = camera;
        applyPreviewSize();
        try {
            camera.setPreviewDisplay(getHolder());
        } catch (IOException e) {
            BGAQRCodeUtil.d("预览失败 " + e);
        }
        camera.startPreview();
    }

    private void applyPreviewSize() {
        if (mCamera != null && mPreviewWidth > 0 && mPreviewHeight > 0) {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
            mCamera.setParameters(parameters);
        }
    }
}
