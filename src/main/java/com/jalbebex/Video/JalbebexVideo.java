/*
 * Opens a native video player screen when JavaScript calls this Cordova plugin with the action
 * "openServiceVideo". execute stores the arguments and callback in fields and passes four string
 * arguments to openServiceVideo. That method reads the options JSON, picks the playback or live
 * activity from its "type", and launches it on a worker thread. On Android 6.0 and up, missing
 * phone-state or storage permissions are requested first. onRequestPermissionResult then re-reads
 * the stored arguments and repeats the launch, or reports an error.
 */
package com.jalbebex.Video;

import android.Manifest.permission;
import android.content.Intent;
import android.os.Build;

import com.jalbebex.lib.video.PlayActivity;
import com.jalbebex.lib.video.PlayBackActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JalbebexVideo extends CordovaPlugin {

	protected static final String LOG_TAG = "JalbebexVideo";
	/**
	 * Kept so the permission callback can repeat the request; each execute call overwrites it, so
	 * only the latest call's arguments survive.
	 */
	private JSONArray args;
	private  CallbackContext callbackContext;
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		this.args = args;
		this.callbackContext = callbackContext;
		if ("openServiceVideo".equals(action)) {
			String ezvizAppKey = args.getString(0);
			String ezvizAccessToken = args.getString(1);
			String urlStr = args.getString(2);
			String optionsJson = args.getString(3);
			openServiceVideo(ezvizAppKey,ezvizAccessToken,urlStr,optionsJson,callbackContext);
			return true;
		}
		return false;
	}
	private void openServiceVideo(final String ezvizAppKey,final String ezvizAccessToken, final String urlStr, final String optionsJson, final CallbackContext callbackContext) {
		try {
			// optionsJson must be JSON object text; a parse failure reaches the catch below and sends
			// an error result.
			final JSONObject json = new JSONObject(optionsJson);
			String title = "";
			if (json.has("title")) {
				title = json.getString("title");
			}
			// Only "rec" selects the playback activity; any other value, or no "type" key, opens
			// the live-play activity.
			final String type = json.has("type") ? json.getString("type") : "";
			final JalbebexVideo plugin = this;
			// Runs on Cordova's thread pool, so an exception thrown inside run never reaches the
			// catch below.
			this.cordova.getThreadPool().execute(new Runnable() {
				@Override
				public void run() {
					Intent intent;
					if(type.equals("rec")) {
						intent = new Intent(plugin.cordova.getActivity().getBaseContext(), PlayBackActivity.class);
					}else{
						intent = new Intent(plugin.cordova.getActivity().getBaseContext(), PlayActivity.class);
					}
					intent.putExtra("AppKey",ezvizAppKey);
					intent.putExtra("AccessToekn",ezvizAccessToken);
					intent.putExtra("play_url", urlStr);
					// Checked only on SDK 23 and up. While a permission is missing, no result is
					// sent here; the permission callback re-runs this method.
					if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M && (!plugin.cordova.hasPermission(permission.READ_PHONE_STATE)|| !plugin.cordova.hasPermission(permission.WRITE_EXTERNAL_STORAGE))){
						boolean hasReadPhoneState = plugin.cordova.hasPermission(permission.READ_PHONE_STATE);
						boolean hasWriteSDCard = plugin.cordova.hasPermission(permission.WRITE_EXTERNAL_STORAGE);
						// Request codes are 201 for phone state alone, 202 for storage alone and
						// 203 for both; the callback ignores the code and re-checks both.
						if (!hasReadPhoneState&&hasWriteSDCard) {
							plugin.cordova.requestPermission(plugin, 201, permission.READ_PHONE_STATE);
						} else  if (hasReadPhoneState&&!hasWriteSDCard)  {
							plugin.cordova.requestPermission(plugin, 202, permission.WRITE_EXTERNAL_STORAGE);
						} else  {
							String[] permissions = new String[]{permission.READ_PHONE_STATE,permission.WRITE_EXTERNAL_STORAGE};
							plugin.cordova.requestPermissions(plugin, 203, permissions);
						}
					}else{
						// Limits the intent to this app's own package.
						intent.setPackage(plugin.cordova.getActivity().getApplicationContext().getPackageName());
						plugin.cordova.getActivity().startActivity(intent);
						PluginResult result = new PluginResult(PluginResult.Status.OK, "OK");
						callbackContext.sendPluginResult(result);
					}

				}
			});

		} catch (Exception e) {
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "JSON对象参数有误"));
		}
	}
	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
		// Decides from the current permission state, not grantResults, so granting just one of two
		// permissions still ends in the error branch.
		boolean hasGrant = false;
		boolean hasReadPhoneState = this.cordova.hasPermission(permission.READ_PHONE_STATE);
		boolean hasWriteSDCard = this.cordova.hasPermission(permission.WRITE_EXTERNAL_STORAGE);
		if ((hasReadPhoneState && hasWriteSDCard)) {
			hasGrant = true;
		} else {
			hasGrant = false;
		}
		if (hasGrant) {
			String ezvizAppKey = this.args.getString(0);
			String ezvizAccessToken = this.args.getString(1);
			String urlStr = this.args.getString(2);
			String optionsJson = this.args.getString(3);
			openServiceVideo(ezvizAppKey,ezvizAccessToken,urlStr,optionsJson,callbackContext);
		} else {
			this.callbackContext.error("授权失败，请重新授权");
		}
	}
}
