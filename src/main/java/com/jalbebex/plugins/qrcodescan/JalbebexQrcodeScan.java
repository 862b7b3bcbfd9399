/*
 * Cordova plugin that scans codes in three modes. "scan" opens ScanActivity and answers in
 * onActivityResult; "repeatScan" hands a sized overlay to ScanProvider; "innerScan" builds an HMS
 * RemoteView inside a FrameLayout placed over the web view and streams every accepted code.
 * "hideScan" tears down either overlay. Every scan action first passes through callScan, which
 * either runs the mode at once or requests the missing permissions using the mode's request code,
 * so onRequestPermissionResult can run the same mode later. The callbackContext and args fields
 * always hold the latest execute call, and scanView stays non-null while an inline scanner exists.
 */
package com.jalbebex.plugins.qrcodescan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.FrameLayout;

import cn.bingoogolapple.qrcode.core.ScanBoxView;
import com.huawei.hms.hmsscankit.OnErrorCallback;
import com.huawei.hms.hmsscankit.OnLightVisibleCallBack;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;
import com.jalbebex.scm.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class JalbebexQrcodeScan extends CordovaPlugin  {
    public static final String TAG = JalbebexQrcodeScan.class.getSimpleName();
    private static final String FORMAT = "format";
    private static final String CANCELLED = "cancelled";
    private static final String TEXT = "text";
    public CallbackContext callbackContext;
    /**
     * These codes serve as both the permission request code and the activity request code, which
     * lets the permission and activity results know which mode to run or answer.
     */
    public static final int REQUEST_CODE_SCAN = 0;
    public static final int REQUEST_CODE_REPEAT_SCAN = 1;
    public static final int REQUEST_CODE_INNER_SCAN = 2;

    /**
     * Sent as the error payload when any requested permission comes back denied.
     */
    public static final int PERMISSION_DENIED_ERROR = 20;
    /**
     * Requested in full only when neither the camera nor both storage permissions are held.
     */
    protected final static String[] permissions = { Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * HMS scanner of the inline mode; while set it receives the lifecycle calls forwarded below.
     */
    private RemoteView remoteView;
    /**
     * Set only while a repeatScan overlay is up; hideScan hides it and clears it.
     */
    private ScanProvider scanProvider;

    /**
     * Read later by repeatScan and innerScan, which may run only after a permission prompt, so
     * they use whatever the latest execute stored.
     */
    private JSONArray args;

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Kept in fields because permission results and activity results reply later through
        // this context. A new execute call replaces it; the inline scanner keeps its own caller's.
        this.callbackContext = callbackContext;
        this.args = args;

        // callScan may finish before the JS side hears anything, so a NO_RESULT with keepCallback
        // is sent to keep the callback open for the success or error that comes later.
        if (action.equals("scan") || action.equals("repeatScan") || action.equals("innerScan")) {
            callScan(action);
            PluginResult cameraRes = new PluginResult(PluginResult.Status.NO_RESULT);
            cameraRes.setKeepCallback(true);
            callbackContext.sendPluginResult(cameraRes);

            return true;
        } else if (action.equals("hideScan")) {
            hideScan();
            return true;
        }
        // Returning false reports the action as unknown to Cordova.
        return false;
    }

    /**
     * Container inflated by innerScan; while it is non-null a further innerScan is refused.
     */
    private FrameLayout scanView;

    /**
     * scanProvider is cleared at once, but the views are removed later on the UI thread, which
     * also destroys the RemoteView so the camera is released.
     */
    public void hideScan() {
        if (scanProvider != null) {
            scanProvider.hide();
            scanProvider = null;
        }
        if (scanView != null) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    // An earlier hideScan's teardown may have run already.
                    if (scanView == null) {
                        return;
                    }
                    scanView.removeAllViews();
                    ((SystemWebView) webView.getView()).removeView(scanView);
                    scanView = null;
                    if (remoteView != null) {
                        remoteView.onDestroy();
                    }
                    remoteView = null;
                }
            });
        }
    }

    /**
     * Maps the action to its request code, then either runs the mode or requests only the
     * permission group that is missing.
     */
    public void callScan(String action) {
        // The CAMERA permission does not need to be requested unless it is declared
        // in AndroidManifest.xml, so the package info is checked for it.

        boolean hasMemoryPermission = PermissionHelper.hasPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        hasMemoryPermission =  hasMemoryPermission && PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        boolean hasCameraPermission = PermissionHelper.hasPermission(this, Manifest.permission.CAMERA);

        // If a declaration is not present, the permission is treated as granted.
        int requestCode;
        switch (action) {
            case "repeatScan":
                requestCode = REQUEST_CODE_REPEAT_SCAN;
                break;
            case "innerScan":
                requestCode = REQUEST_CODE_INNER_SCAN;
                break;
            default:
                requestCode = REQUEST_CODE_SCAN;
                break;
        }

        // The camera is treated as granted unless CAMERA is among the manifest's requested
        // permissions. For example, if it is declared and not granted, the flag stays false and a
        // request follows.
        if (!hasCameraPermission) {
            hasCameraPermission = true;
            try {
                PackageManager packageManager = cordova.getActivity().getPackageManager();
                String[] permissionsInPackage = packageManager.getPackageInfo(cordova.getActivity().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
                if (permissionsInPackage != null) {
                    for (String permission : permissionsInPackage) {
                        if (permission.equals(Manifest.permission.CAMERA)) {
                            hasCameraPermission = false;
                            break;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // We are requesting the info for our package, so this should
                // never be caught
            }
        }

        // Both held runs the mode; only storage held asks for CAMERA; only camera held asks for
        // the two storage permissions; neither held asks for all three.
        if (hasCameraPermission && hasMemoryPermission) {
            if (requestCode == REQUEST_CODE_SCAN) {
                scan();
            } else if (requestCode == REQUEST_CODE_REPEAT_SCAN) {
                repeatScan();
            } else if (requestCode == REQUEST_CODE_INNER_SCAN) {
                innerScan();
            }
        } else if (hasMemoryPermission) {
            PermissionHelper.requestPermission(this, requestCode, Manifest.permission.CAMERA);
        } else if (hasCameraPermission) {
            PermissionHelper.requestPermissions(this, requestCode, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        } else {
            PermissionHelper.requestPermissions(this, requestCode, permissions);
        }
    }

    /**
     * The activity is started from the thread pool with the plugin as its result target. `that` is
     * needed because inside the Runnable `this` is the Runnable itself.
     */
    public void scan() {
        JalbebexQrcodeScan that = this;
        cordova.getThreadPool().execute(new Runnable() {
            @Override public void run() {
                Intent intent = new Intent(cordova.getActivity().getBaseContext(), ScanActivity.class);
                cordova.startActivityForResult(that, intent, REQUEST_CODE_SCAN);
            }
        });
    }
    /**
     * Width and height are required, and a missing one throws into the catch, which sends an
     * error. Offsets default to 0 and the flags to false. All sizes are converted from dp to px,
     * and the top offset also skips the status bar.
     */
    public void repeatScan() {
        try {
            JSONObject jsonObject = args.getJSONObject(0);
            scanProvider = new ScanProvider(cordova, webView, callbackContext);
            scanProvider.setSize(dpToPx(jsonObject.getInt("width")), dpToPx(jsonObject.getInt("height")));
            scanProvider.setContinue(true);
            scanProvider.setDisableBeep(jsonObject.optBoolean("disableBeep"));
            scanProvider.setVibrate(jsonObject.optBoolean("vibrate"));
            scanProvider.show(dpToPx(jsonObject.optInt("left", 0)), dpToPx(jsonObject.optInt("right", 0)),
                    dpToPx(jsonObject.optInt("top", 0)) + getStatusBarHeight(cordova.getActivity()));
        } catch (JSONException e) {
            callbackContext.error("参数错误");
        }
    }

    /**
     * Forwards the activity start only to the inline RemoteView.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (remoteView != null) {
            remoteView.onStart();
        }
    }

    /**
     * Resumes whichever scanner is live so the camera restarts after the app returns.
     */
    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);

        if (remoteView != null) {
            remoteView.onResume();
        }
        if (scanProvider != null) {
            scanProvider.onResume();
        }
    }

    /**
     * Stops both scanners when the activity is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (remoteView != null) {
            remoteView.onStop();
        }
        if (scanProvider != null) {
            scanProvider.onStop();
        }
    }

    /**
     * Destroys both scanners. It clears only scanView, so remoteView and scanProvider keep their
     * references.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (remoteView != null) {
            remoteView.onDestroy();
        }
        if (scanProvider != null) {
            scanProvider.onDestroy();
        }

        scanView = null;
    }

    /**
     * Duplicate filter state for inline results. hideScan does not reset it, so it carries over
     * into the next innerScan session.
     */
    String lastScanResult = null;
    long lastScanTime = 0;
    /**
     * Reads the platform's status bar dimension and returns 0 px when that resource id cannot be
     * found.
     */
    private int getStatusBarHeight(Activity activity) {
        int resourceId = 0;
        int sbar = 0;
        resourceId = activity.getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            sbar = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return sbar;
    }
    public void innerScan() {
        try {
            // optJSONObject gives null for a missing or non-object first argument, so that case is
            // reported without an exception.
            JSONObject jsonObject = args.optJSONObject(0);
            if (jsonObject == null) {
                callbackContext.error("参数错误");
                return;
            }

            // getInt throws when a value is absent or not numeric, and the outer catch turns that
            // into the parameter error.
            int width = jsonObject.getInt("width");
            int height = jsonObject.getInt("height");
            int left = jsonObject.optInt("left", 0);
            int right = jsonObject.optInt("right", 0);
            int top = jsonObject.optInt("top", 0);

            int statusBarHeight = getStatusBarHeight(cordova.getActivity());

            int pxWidth = dpToPx(width);
            int pxHeight = dpToPx(height);
            int pxLeft = dpToPx(left);
            int pxRight = dpToPx(right);
            int pxTop = dpToPx(top);


            final SystemWebView webView = (SystemWebView) JalbebexQrcodeScan.this.webView.getView();

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    pxWidth,
                    pxHeight);

            layoutParams.leftMargin = pxLeft;
            layoutParams.rightMargin = pxRight;
            layoutParams.topMargin = pxTop + statusBarHeight;

            // This check runs after the layout math but before anything is inflated, so a refused
            // call creates no views and the running scanner keeps its callback.
            if (scanView != null) {
                callbackContext.error("正在扫码中");
                return;
            }
            scanView = (FrameLayout) cordova.getActivity().getLayoutInflater().inflate(R.layout.scan_view, null);

            ScanBoxView scanBoxView = scanView.findViewById(R.id.scanBoxView);

            final float scanBoxRatio = 0.6f;
            // Example: a 300×200 dp view at density 2 becomes 600×400 px. The box is then
            // min(600,400)×0.6 = 240 px square, offset (400−240)/2 = 80 px from the top, which
            // centres it vertically.
            int size = (int) (Math.min(pxWidth, pxHeight) * scanBoxRatio);
            scanBoxView.setRectHeight(size);
            scanBoxView.setRectWidth(size);
            scanBoxView.setTopOffset((pxHeight - size) / 2);



            // Captured so this scanner keeps replying to the caller that opened it, even after a
            // later execute replaces the callbackContext field.
            final CallbackContext scanCallback = callbackContext;
            remoteView =
                    new RemoteView.Builder().setContext(cordova.getActivity()).setContinuouslyScan(true).setFormat(HmsScan.ALL_SCAN_TYPE).build();

            // 设置扫描失败回调
            remoteView.setOnErrorCallback(new OnErrorCallback(){
                @Override
                public void onError(int errorCode){
                    System.out.println("扫码失败");
                    // The numeric error code goes straight to the JS error callback.
                    scanCallback.error(errorCode);
                }
            });

            //设置闪光灯回调
            remoteView.setOnLightVisibleCallback(new OnLightVisibleCallBack(){
                @Override
                public void onVisibleChanged(boolean visible){
                    // switchLight is called only when the scanner signals that the light control
                    // has become visible.
                    if (visible) {
                        remoteView.switchLight();
                    }
                }
            });
            // 设置扫描结果回调 调用结果返回
            remoteView.setOnResultCallback(new OnResultCallback(){
                @Override
                public void onResult(HmsScan[] result){
                    if (result != null && result.length > 0 && result[0] != null &&
                            !TextUtils.isEmpty(result[0].getOriginalValue())) {
                        String code = result[0].getOriginalValue();
                        System.out.println("33333333:" + code + ",lastScanResult:" + lastScanResult);
                        boolean isSend = false;
                        long currentTimeMillis = System.currentTimeMillis();
                        // The same code is only reported again after more than a second
                        if (!code.equals(lastScanResult)) {
                            lastScanResult = code;
                            isSend = true;
                            lastScanTime = currentTimeMillis;
                        } else {
                            // Example: the same code arrives at t=0 and is sent, then at t=800 ms
                            // and is dropped, then at t=1500 ms and is sent. Dropped reads do not
                            // move lastScanTime.
                            if ((currentTimeMillis - lastScanTime) <= 1000) {
                                isSend = false;
                            } else {
                                isSend = true;
                                lastScanTime = currentTimeMillis;
                            }
                        }
                        if (isSend) {
                            remoteView.pauseContinuouslyScan();
                            remoteView.resumeContinuouslyScan();

                            JSONObject obj = new JSONObject();
                            try {
                                obj.put(TEXT, result[0].getOriginalValue());
                                obj.put(FORMAT, result[0].getScanType());
                                obj.put(CANCELLED, false);
                                System.out.println("3333:" + obj.toString());
                                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, obj);
                                // Keeping the callback lets the same JS callback receive every
                                // later code from this continuous scanner.
                                pluginResult.setKeepCallback(true);
                                scanCallback.sendPluginResult(pluginResult);
                            } catch (JSONException e) {
                                Log.d(TAG, "This should never happen");
                            }
                        }
                    }
                }
            });

            // The view tree may only be changed on the UI thread. onCreate must come before the
            // view is attached, and onStart is called by hand because the activity has already
            // started, so the plugin's onStart forwarding will not fire for this new view.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // 以下为生命周期的强绑定调用
                    remoteView.onCreate(null);

                    FrameLayout rimView = scanView.findViewById(R.id.rim1);
                    rimView.setBackgroundColor(Color.TRANSPARENT);

                    scanView.setLayoutParams(layoutParams);
                    scanView.setTranslationY(pxTop + statusBarHeight);

                    rimView.addView(remoteView);

                    // Added directly to the SystemWebView, which is the same parent that hideScan
                    // removes it from.
                    webView.addView(scanView);
                    remoteView.onStart();
                }
            });
        } catch (JSONException e) {
            callbackContext.error("参数错误");
        }
    }

    /**
     * Scales by the display density and rounds to the nearest pixel. For example, 15 dp at density
     * 2.75 gives 41.25, which becomes 41 px.
     */
    private int dpToPx(int dpValue) {
        DisplayMetrics displayMetrics = cordova.getActivity().getResources().getDisplayMetrics();
        float scale = displayMetrics.density;
        return Math.round(dpValue * scale);

    }

    /**
     * One denial fails the whole call. Otherwise the mode runs directly, without a second
     * permission check, using the stored args.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                this.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
                return;
            }
        }
        switch (requestCode) {
            case REQUEST_CODE_SCAN:
                scan();
                break;
            case REQUEST_CODE_REPEAT_SCAN:
                repeatScan();
                break;
            case REQUEST_CODE_INNER_SCAN:
                innerScan();
                break;
        }
    }

    /**
     * Only the plain scan mode returns through an activity, and its answer goes to whichever
     * callbackContext is current when the result arrives.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (callbackContext == null) {
            return;
        }
        if (requestCode == REQUEST_CODE_SCAN) {
            if (resultCode == Activity.RESULT_OK) {
                JSONObject obj = new JSONObject();
                try {
                    // The text and format come from the intent extras stored under the Constant
                    // keys.
                    obj.put(TEXT, intent.getStringExtra(Constant.INTENT_SCAN_RESULT));
                    obj.put(FORMAT, intent.getStringExtra(Constant.INTENT_SCAN_RESULT_FORMAT));
                    obj.put(CANCELLED, false);
                } catch (JSONException e) {
                    Log.d(TAG, "This should never happen");
                }
                this.callbackContext.success(obj);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put(TEXT, "");
                    obj.put(FORMAT, "");
                    obj.put(CANCELLED, true);
                } catch (JSONException e) {
                    Log.d(TAG, "This should never happen");
                }
                this.callbackContext.success(obj);
            } else {
                this.callbackContext.error("Unexpected error");
            }
        }
    }


}
