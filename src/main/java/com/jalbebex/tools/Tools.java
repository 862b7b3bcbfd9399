/*
 * Cordova plugin that answers the JavaScript action "getDeviceInfo" by reading several Android
 * system properties, attempting to read the device IMEI and replying "success". On newer API
 * levels the IMEI needs READ_PHONE_STATE at runtime. When that permission is missing, getIMEI
 * requests it with code 202 and returns an empty string, and onRequestPermissionResult calls
 * getIMEI again once the permission is granted. The lifecycle overrides only log or delegate to
 * CordovaPlugin.
 */
package com.jalbebex.tools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class Tools extends CordovaPlugin {
    
    private static final String TAG = "jalbebexTools";
    /**
     * Overwritten on each getDeviceInfo call from ro.build.product.
     */
    private String product;
    
    public Tools() {
        
    }
    
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }
    
    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        Log.d(TAG, "onResume this=" + this);
    }

    @Override
    public void onPause(boolean multitasking) {
        Log.d(TAG, "onPause this=" + this);
        super.onPause(true);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean execute(String action, JSONArray args,
            final CallbackContext callbackContext) throws JSONException {
        // Returning false for any other action makes Cordova report the action as invalid to the
        // JavaScript caller.
        boolean result = true;
        if (action.equals("getDeviceInfo")) {
            getDeviceInfo(callbackContext);
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // 202 matches the code getIMEI passes to requestPermission; only the first result is
        // checked because a single permission is requested.
        if (requestCode == 202) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getIMEI(cordova,this);
            }
        }
    }

    private void getDeviceInfo(CallbackContext callbackContext){
    Log.d(TAG, "onCreate ..");
    product = SystemProperties.get("ro.build.product");
    SystemProperties.get("ril.gsm.imei");
    SystemProperties.get("ril.cdma.meid");
    getIMEI(cordova,this);
    SystemProperties.get("ro.product.brand");
    SystemProperties.get("ro.product.model");
    
    // Replies with the fixed string whatever was read, and before any permission prompt started by
    // getIMEI has been answered.
    callbackContext.success("success");
    }

    public static String getIMEI(CordovaInterface cordova,CordovaPlugin cordovaPlugin) {
        String imei = "";
        try {
            TelephonyManager tm = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            // Above Lollipop (API 21) the permission is checked at runtime; if it is absent, a
            // request is started and imei stays empty for this call.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                if (!cordova.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                    cordova.requestPermission(cordovaPlugin, 202, Manifest.permission.READ_PHONE_STATE);
                } else {
                    imei = tm.getDeviceId();
                }
            } else {
                // Older API levels: call getImei() through reflection
                java.lang.reflect.Method method = tm.getClass().getMethod("getImei");
                imei = (String)method.invoke(tm);
            }
        } catch (Exception e) {
            // Any failure, such as a SecurityException or a reflection error, is printed and
            // leaves imei as the empty string.
            e.printStackTrace();
        }
        return imei;
    }

}
