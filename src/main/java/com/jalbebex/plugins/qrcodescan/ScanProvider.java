/*
 * Embeds a QR scanning view inside a Cordova web view and sends each decoded code to a JavaScript
 * callback. The caller creates the provider, calls setSize, optionally sets the beep, vibrate and
 * continue flags, then calls show to size, configure and attach the view; hide detaches it. Each
 * decode arrives in onScanQRCodeSuccess. In continuous mode a new result, or the same result after
 * more than one second, is sent with the callback kept open. Otherwise a single result is sent.
 * onStop, onResume and onDestroy pass the host's lifecycle on to the view and the beep manager.
 */
package com.jalbebex.plugins.qrcodescan;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import cn.bingoogolapple.qrcode.core.BGAQRCodeUtil;
import cn.bingoogolapple.qrcode.core.BarcodeType;
import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.jalbebex.scm.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanProvider implements QRCodeView.Delegate {

    private static String TAG = "ScanProvider";
    private BeepManager beepManager;
    private boolean disableBeep;
    private boolean isVibrate;
    private boolean isContinue;
    /**
     * continueScan uses these to drop repeats of the same result within one second.
     */
    private String lastScanResult = null;
    private long lastScanTime = 0;
    private Activity mActivity;
    private CallbackContext mCallbackContext;
    private FrameLayout mScanView;
    private CordovaWebView mWebView;
    private HuaweiView mQrCodeView;
    private CordovaInterface cordova;
    private int mWidth;
    private int mHeight;

    public ScanProvider(CordovaInterface cordova, CordovaWebView webView, CallbackContext callbackContext) {
        mActivity = cordova.getActivity();
        this.cordova = cordova;
        this.mCallbackContext = callbackContext;
        LayoutInflater layoutInflater = this.mActivity.getLayoutInflater();
        // Inflated with no parent; show later attaches it to the web view.
        mScanView = (FrameLayout)layoutInflater.inflate(R.layout.scan_view, null);
        mQrCodeView = mScanView.findViewById(R.id.scanView);
        mWebView = webView;
    }

    /**
     * Must be called before show, which builds the preview and scan box from these values.
     */
    void setSize(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
    }

    /**
     * left and right become margins, and top is applied as a vertical translation. Configuration
     * runs on Cordova's thread pool, while attaching and starting run on the UI thread.
     */
    void show(final int left, final int right, final int top) {
        //在线程池中配置扫描视图，再回到主线程添加并开始扫描
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mWidth, mHeight);
                params.leftMargin = left;
                params.rightMargin = right;

                // The scan box is 60% of the shorter side and is centered vertically: a 1000x800
                // view gets a 480 box with a top offset of (800-480)/2 = 160.
                int scanRect = (int)(Math.min(mWidth,mHeight)* 0.6);
                mQrCodeView.getCameraPreview().setPreviewSize(mWidth, mHeight);
                mQrCodeView.getScanBoxView().setRectHeight(scanRect);
                mQrCodeView.getScanBoxView().setRectWidth(scanRect);
                int offsetTop = (mHeight -  scanRect) / 2;
                mQrCodeView.getScanBoxView().setTopOffset(offsetTop);

                mQrCodeView.setLayoutParams(params);
                mQrCodeView.setType(BarcodeType.ALL,null);
                BGAQRCodeUtil.setDebug(false);

                mQrCodeView.setDelegate(ScanProvider.this);
                ScanProvider.this.cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A hide that ran first has ended this provider: nothing is shown.
                        if (mScanView == null) {
                            return;
                        }
                        // The web view's view is cast to SystemWebView, so this needs the system
                        // web engine.
                        SystemWebView wv = (SystemWebView)ScanProvider.this.mWebView.getView();
                        mScanView.setTranslationY(top);
                        wv.addView(mScanView);
                        mQrCodeView.startSpotAndShowRect();
                    }
                });
            }
        });
    }

    void setVibrate(boolean vibrate) {
        this.isVibrate = vibrate;
    }

    void setContinue(boolean _continue) {
        this.isContinue = _continue;
    }

    void setDisableBeep(boolean disableBeep) {
        this.disableBeep = disableBeep;
        // The beep manager is created lazily, the first time beep is enabled; disabling it later
        // keeps the existing manager.
        if(!disableBeep && this.beepManager == null) {
            this.beepManager = new BeepManager(mActivity);
        }
    }

    /**
     * Runs on the UI thread; clearing mScanView means a later hide removes nothing and a pending
     * show skips attaching.
     */
    void hide() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mQrCodeView.onDestroy();
                SystemWebView wv = (SystemWebView)mWebView.getView();
                if(mScanView != null) {
                    wv.removeView(mScanView);
                    mScanView = null;
                }
            }
        });
    }

    /**
     * Null checks let these lifecycle calls run before the beep manager exists.
     */
    void onStop() {
        if(mQrCodeView != null) {
            mQrCodeView.stopSpot();
        }
        if(beepManager != null) {
            beepManager.close();
        }
    }
    void onResume() {
        if(mQrCodeView != null) {
            mQrCodeView.startSpotAndShowRect();
        }
        if(beepManager != null) {
            beepManager.updatePrefs();
        }
    }
    void onDestroy() {
        if(mQrCodeView != null) {
            mQrCodeView.onDestroy();
        }
        this.beepManager = null;
    }

    @Override
    public void onScanQRCodeSuccess(String result, int format) {
        Log.e(TAG, result);
        // Continuous mode restarts spotting before reporting, so scanning goes on; single mode
        // does not restart it.
        if(this.isContinue) {
            mQrCodeView.startSpot();
            continueScan(result, format);
        }else{
            onceScan(result, format);
        }
    }

    @Override
    public void onScanQRCodeOpenCameraError() {}

    /**
     * A beep, through BeepManager, plays only when beep is enabled and the manager exists.
     * Vibration alone is used only when beep is disabled and vibrate is on.
     */
    void playSoundOrVibrate(){
        if (!disableBeep) {
            if(beepManager != null) {
                beepManager.playBeepSoundAndVibrate();
            }
        } else {
            if (isVibrate) {
                playVibrate();
            }
        }
    }

    synchronized void playVibrate() {
        Vibrator vibrator = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 100 ms.
        vibrator.vibrate(100);
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
        // 这里是通过修改提示文案来展示环境是否过暗的状态
        String tipText = mQrCodeView.getScanBoxView().getTipText();
        Log.i("TAG", tipText);
        String ambientBrightnessTip = "\n环境过暗，请打开闪光灯";
        // The darkness tip is appended only once. When light returns, the tip and any text after
        // it are cut off.
        if (isDark) {
            if (!tipText.contains(ambientBrightnessTip)) {
                mQrCodeView.getScanBoxView().setTipText(tipText + ambientBrightnessTip);
            }
        } else {
            if (tipText.contains(ambientBrightnessTip)) {
                tipText = tipText.substring(0, tipText.indexOf(ambientBrightnessTip));
                mQrCodeView.getScanBoxView().setTipText(tipText);
            }
        }
    }

    private int getStatusBarHeight(Activity activity) {
        int result = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the platform has no status bar height dimension.
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void continueScan(final String currentScanResult, final int format) {
        long currentTime = System.currentTimeMillis();
        boolean canPlaySound = false;
        // A null lastScanResult never equals a result, so the first scan counts as new. Example:
        // the same code at 0 ms is sent, at 800 ms skipped, and at 1200 ms sent, with lastScanTime
        // moved to 1200.
        if (currentScanResult.equals(lastScanResult)) {
            //扫描的内容一样，间隔大于1秒才通知插件
            if (currentTime - lastScanTime > 1000) {
                //更新扫描时间以便下次计算
                lastScanTime = currentTime;
                canPlaySound = true;//时间符合要求，就播放声音
            }
        } else {
            //更换了新的扫描结果，直接响铃
            canPlaySound = true;//更换了扫描结果就播放声音
            lastScanResult = currentScanResult;
            lastScanTime = currentTime;
        }

        if(canPlaySound) {
            playSoundOrVibrate();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("text", currentScanResult);
                        obj.put("format", format);
                        obj.put("cancelled", false);

                        PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                        // Keeping the callback lets the same JavaScript success callback receive
                        // later results.
                        result.setKeepCallback(true);
                        mCallbackContext.sendPluginResult(result);
                    } catch (JSONException e) {
                        Log.d(TAG, "This should never happen");
                    }
                }
            }, 250);
        }
    }

    /**
     * Without keepCallback, Cordova releases the callback after this single result, so only the
     * first scan reaches JavaScript.
     */
    private void onceScan(final String currentScanResult, final int format) {
        playSoundOrVibrate();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("text", currentScanResult);
                    obj.put("format", format);
                    obj.put("cancelled", false);

                    PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
                    mCallbackContext.sendPluginResult(result);
                } catch (JSONException e) {
                    Log.d(TAG, "This should never happen");
                }
            }
        }, 250);
    }
}
