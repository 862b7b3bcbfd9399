/*
 * Connects hardware barcode scanners to a Cordova web view and fires a 'scanner.scanCode' document
 * event for each scanned value. initialize reads the ro.build.product system property and either
 * registers one of four broadcast receivers, for devices that deliver scans by broadcast, or
 * connects to the DecoderManager service and listens for decode results. onResume, onPause,
 * onDestroy and singleShoot repeat the same product checks so each device keeps to its own path,
 * which means product must be set by initialize before any of them run. Decoder results arrive in
 * onDecoderResultChanage, are posted to mHandler and reach JavaScript through
 * sendDataToSubscriber.
 */
package com.jalbebex.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.util.Log;

import com.zltd.decoder.DecoderManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Scanner extends CordovaPlugin implements DecoderManager.IDecoderStatusListener {

	private static final String TAG = "jalbebexScanner";
	protected static final int DECODE_TIMEOUT = 2100;
	/**
	 * Compared with the return value of mDecoderMgr.connectDecoderSRV(); a match is only logged
	 * and setup continues.
	 */
	protected static int RETURN_CAMERA_CONN_ERR = 0x00000103;
	/**
	 * Message codes for LightControlHandler.
	 */
	private static final int OPENLIGHT = 1;
	private static final int CLOSELIGHT = 2;
	public static final String KEY_BARCODE_UROVO_ACTION = "android.intent.ACTION_DECODE_DATA";
	public static final String KEY_BARCODE_ENABLESCANNER_ACTION = "android.intent.action.BARCODESCAN";
	public static final String KEY_BARCODE_STARTSCAN_ACTION = "android.intent.action.BARCODESTARTSCAN";
	public static final String KEY_BARCODE_STOPSCAN_ACTION = "android.intent.action.BARCODESTOPSCAN";
	public static final String KEY_BARCODE_SEUICCRUISEGE_ACTION = "com.android.server.scannerservice.broadcast";
	public static final String KEY_OUTPUT_ACTION = "android.intent.action.BARCODEOUTPUT";
	public static final String KEY_CHARSET_ACTION = "android.intent.actionCHARSET";
	/**
	 * Set true when the decoder reports an interrupted decode and false for a real code.
	 */
	protected boolean isScanTimeOut = false;
	protected DecoderManager mDecoderMgr = null;
	
	protected boolean isOnResume = false;
	protected int scanCase = 0;
	
	protected static LightControlHandler lightControlHandler;
	private String product;
	private boolean mContinue;
	/**
	 * mElapsedTime is mEndTime minus mStartTime, measured in onDecoderResultChanage.
	 */
	private long mEndTime, mStartTime, mElapsedTime; // calculation of scan time

	/**
	 * While this is 0, a result clears isSingleScanning.
	 */
	private int mPressType = 0; // Flag for start scan
	private boolean isSingleScanning = false;

	/**
	 * Turns the decoder lights on for OPENLIGHT and off for CLOSELIGHT. Light 3 is always
	 * switched, and lights 1 and 2 only when the flash mode is 1. Messages are ignored once
	 * mDecoderMgr is null, as it is after onDestroy.
	 */
	public class LightControlHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "lightControlHandler msg.what = " + msg.what + " mDecoderMgr = " + mDecoderMgr);
			if(mDecoderMgr != null) {
				Log.d(TAG, "FlashMode = " + mDecoderMgr.getFlashMode());
			}
			switch (msg.what) {
			case OPENLIGHT:
				if (mDecoderMgr != null) {
					mDecoderMgr.enableLight(3, true);
					if(mDecoderMgr.getFlashMode() == 1){
						mDecoderMgr.enableLight(1, true);
						mDecoderMgr.enableLight(2, true);
					}
					
				}
				break;
			case CLOSELIGHT:
				if (mDecoderMgr != null) {
					mDecoderMgr.enableLight(3, false);
					if(mDecoderMgr.getFlashMode() == 1){
						mDecoderMgr.enableLight(1, false);
						mDecoderMgr.enableLight(2, false);
					}
				}
				break;
			}
		}
	}

	/**
	 * Moves decoder results from the decoder callback onto this handler's thread before the web
	 * view is touched; msg.what is not read, only msg.obj.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			String barcode = (String)msg.obj;
			Log.d(TAG, barcode);

			sendDataToSubscriber(barcode);
		}
	};

	private void sendDataToSubscriber(String value){
		// Timeout messages carry the literal "", so they are dropped here and only real codes
		// raise events.
		if (value != null && value != ""){
			String eventFormat = "cordova.fireDocumentEvent('scanner.scanCode',%s)";
			// JSONObject.quote escapes the value and wraps it in double quotes, so ab"c becomes
			// {'value':"ab\"c"}; the result is a JavaScript object literal, not strict JSON.
			String strJSON = "{'value':" + JSONObject.quote(value) + "}";
			String js = String.format(eventFormat, strJSON);
			// Runs the script in the web view, so document listeners for 'scanner.scanCode'
			// receive an event carrying value.
			webView.sendJavascript(js);
		}
	};

	// broadcast receiver receiving the scan data
	private BroadcastReceiver scannerBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String barcode =   intent.getStringExtra("value");
			String eventFormat = "cordova.fireDocumentEvent('scanner.scanCode',%s)";
			// String.valueOf turns a missing "value" extra into the text "null", so an event still
			// fires.
			String strJSON = "{'value':" + JSONObject.quote(String.valueOf(barcode)) + "}";
			String js = String.format(eventFormat, strJSON);
			webView.sendJavascript(js);
		}

	};

	// broadcast receiver receiving the scan data
	private BroadcastReceiver scannerBroadcastReceiverL2 = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// This receiver skips a null or empty "data" extra.
			String barcode =   intent.getStringExtra("data");
			if (barcode != null && !barcode.isEmpty()){
				String eventFormat = "cordova.fireDocumentEvent('scanner.scanCode',%s)";
				String strJSON = "{'value':" + JSONObject.quote(barcode) + "}";
				String js = String.format(eventFormat, strJSON);
				webView.sendJavascript(js);
			}
		}

	};

	/**
	 * Maps each byte to one char in the range 0 to 255, for example byte -61 & 0xFF = 195. Returns
	 * null for a null or empty array, so callers must check for null.
	 */
	public static String bytesToString(byte[] byteArray) {
		StringBuilder sb = new StringBuilder("");
		if (byteArray != null) {
			if (byteArray.length > 0) {
				for (int i = 0; i < byteArray.length; i++) {
					sb.append((char) (byteArray[i] & 0xFF));
				}
				return sb.toString();
			}
		}
		return null;
	}

	private BroadcastReceiver scannerBroadcastReceiverUROVO = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String barcode = bytesToString(intent.getByteArrayExtra("barcode"));
			if (barcode != null && !barcode.isEmpty()) {
				String eventFormat = "cordova.fireDocumentEvent('scanner.scanCode',%s)";
				String strJSON = "{'value':" + JSONObject.quote(barcode) + "}";
				String js = String.format(eventFormat, strJSON);
				webView.sendJavascript(js);
			}
		}

	};

	private BroadcastReceiver scannerBroadcastReceiverSEUICCRUISEGE = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String barcode =   intent.getStringExtra("scannerdata");
			if (barcode != null && !barcode.isEmpty()){
				// Keeps only the text before the first newline, so "123\n" becomes "123".
				barcode = barcode.split("\n")[0];
				String eventFormat = "cordova.fireDocumentEvent('scanner.scanCode',%s)";
				String strJSON = "{'value':" + JSONObject.quote(barcode) + "}";
				String js = String.format(eventFormat, strJSON);
				webView.sendJavascript(js);
			}
		}

	};

	/**
	 * Sets the context of the Command. This can then be used to do things like
	 * get file paths associated with the Activity.
	 *
	 * @param cordova The context of the main Activity.
	 * @param webView The CordovaWebView Cordova is running in.
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
	    super.initialize(cordova, webView);
		Log.d(TAG, "onCreate ..");
		// Every lifecycle method and singleShoot branch on this value, so it has to be set here
		// first.
		product = SystemProperties.get("ro.build.product");
		if (product.equals("QS-I50P")) {
			// Each branch registers exactly one receiver; onDestroy must unregister that same
			// receiver.
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("android.intent.action.SCANRESULT");
      this.cordova.getActivity().registerReceiver(scannerBroadcastReceiver, iFilter);
		} else if (product.contains("L2") || product.equals("V2_PRO") || product.equals("sp3136")) {
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED");
      this.cordova.getActivity().registerReceiver(scannerBroadcastReceiverL2, iFilter);
		} else if (product.equals("msm8916_32")){
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(KEY_BARCODE_UROVO_ACTION);
			this.cordova.getActivity().registerReceiver(scannerBroadcastReceiverUROVO, iFilter);
		} else if (product.equals("bird_k62v1_64_bsp")) {
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(KEY_BARCODE_SEUICCRUISEGE_ACTION);
			this.cordova.getActivity().registerReceiver(scannerBroadcastReceiverSEUICCRUISEGE, iFilter);
		} else{
			// The handler is static, so it is created once and shared by all plugin instances.
			if (lightControlHandler == null) {
				lightControlHandler = new LightControlHandler();
			}
			// Only this fallback path uses the decoder service; mDecoderMgr stays null on the
			// broadcast paths.
			mDecoderMgr = DecoderManager.getInstance();
			connectDecoderSRV();
		}
	}

	public void open(String scan_action){
		// The action string also serves as the key of a boolean extra set to true.
		Intent intent = new Intent(scan_action);
		intent.putExtra(scan_action, true);
		cordova.getActivity().sendBroadcast(intent);
	}

	public void scan_start(){
		Intent intent = new Intent(KEY_BARCODE_STARTSCAN_ACTION);
		cordova.getActivity().sendBroadcast(intent);
	}

	public void setOutputMode(int mode){
		// The mode goes under an extra whose key equals the action; singleShoot passes 1.
		Intent iOutput = new Intent(KEY_OUTPUT_ACTION);
		iOutput.putExtra(KEY_OUTPUT_ACTION,mode);
		cordova.getActivity().sendBroadcast(iOutput);
	}

	@Override
	public void onResume(boolean multitasking) {
		super.onResume(multitasking);
		Log.d(TAG, "onResume this=" + this);

		// Broadcast-based devices have no decoder connection to restore.
		if (product.equals("QS-I50P") || product.contains("L2") || product.equals("sp3136") || product.equals("msm8916_32") || product.equals("bird_k62v1_64_bsp") || product.equals("V2_PRO")) {
			return;
		}

		isOnResume = true;
		scanCase = 0;
		// onPause disconnects and removes the listener, so every resume has to reconnect and
		// register it again.
		connectDecoderSRV();
	}

	@Override
	public void onPause(boolean multitasking) {
		Log.d(TAG, "onPause this=" + this);
		super.onPause(true);

		if (product.equals("QS-I50P") || product.contains("L2") || product.equals("sp3136") || product.equals("msm8916_32") || product.equals("bird_k62v1_64_bsp") || product.equals("V2_PRO")) {
			return;
		}

		isOnResume = false;
		// The listener is removed, decoding stopped, then the service disconnected;
		// connectDecoderSRV in onResume restores all three.
		mDecoderMgr.removeDecoderStatusListener(this);
		mDecoderMgr.stopDecode();
		mDecoderMgr.disconnectDecoderSRV();
	}

	protected boolean isScanTimeOut() {
		return isScanTimeOut;
	}

	@Override
	// Scan result callback method
	public void onDecoderResultChanage(String codeValue, String codeType) {
		isScanTimeOut = false;
		// For example, a start of 1000 and an end of 1350 give an elapsed time of 350 ms.
		mEndTime = System.currentTimeMillis();
		mElapsedTime = mEndTime - mStartTime;

		// This prefix marks an interrupted decode; the empty string it posts is dropped by
		// sendDataToSubscriber.
		if (codeValue.startsWith("Decode is interruptted")) {
			isScanTimeOut = true;
			Message msg = mHandler.obtainMessage(0);
			msg.obj = "";
			mHandler.sendMessage(msg);
		} else {
			isScanTimeOut = false;
			Message msg = mHandler.obtainMessage(1);
			msg.obj = codeValue;
			mHandler.sendMessage(msg);
		}

		if (mPressType == 0 && isSingleScanning) {
			isSingleScanning = false;
		}

		// Restarts the timer so the next result in continuous mode is timed from this one.
		if (mContinue) {
			mStartTime = System.currentTimeMillis();
		}
	}

	@Override
	public void onDecoderStatusChanage(int statusCode) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The ternary picks the receiver initialize registered for each product value; the
		// L2-style values fall through to scannerBroadcastReceiverL2.
		if (product.equals("QS-I50P") || product.contains("L2") || product.equals("sp3136") || product.equals("msm8916_32") || product.equals("bird_k62v1_64_bsp") || product.equals("V2_PRO")) {
			// The receiver initialize registered for this product.
			this.cordova.getActivity().unregisterReceiver(product.equals("QS-I50P") ? scannerBroadcastReceiver
					: product.equals("msm8916_32") ? scannerBroadcastReceiverUROVO
					: product.equals("bird_k62v1_64_bsp") ? scannerBroadcastReceiverSEUICCRUISEGE : scannerBroadcastReceiverL2);
			return;
		}

		// Disconnection already happened in onPause, so only the reference is cleared here.
		mDecoderMgr = null;
	}

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
		// Only "singleShoot" is handled; returning false lets Cordova report any other action as
		// invalid.
		if (action.equals("singleShoot")) {
			singleShoot(callbackContext);
			return true;
		} else {
			return false;
		}
	}


	private void connectDecoderSRV() {
		// A connection error is only logged; the listener and transfer type are still set. This
		// needs a non-null mDecoderMgr, so it runs only on the decoder path.
		if (mDecoderMgr.connectDecoderSRV() == RETURN_CAMERA_CONN_ERR) {
			Log.d(TAG, "RETURN_CAMERA_CONN_ERR");
		}
		mDecoderMgr.addDecoderStatusListener(this);
		// Select the decoder's data transfer type
		mDecoderMgr.setDataTransferType(3);
	}

	/**
	 * success only confirms that a scan was triggered; the scanned value arrives later through the
	 * document event. L2-style products trigger nothing here, and the value excluded in the last
	 * branch gets no callback reply.
	 */
	private void singleShoot(CallbackContext callbackContext) {
		if (product.equals("QS-I50P")) {
			open(KEY_BARCODE_ENABLESCANNER_ACTION);
			setOutputMode(1);
			callbackContext.success("success");
		} else if (product.contains("L2") || product.equals("V2_PRO") || product.equals("sp3136")) {
			callbackContext.success("success");
		} else if (product.equals("msm8916_32")) {
			open(KEY_BARCODE_UROVO_ACTION);
			callbackContext.success("success");
		} else if (product.equals("bird_k62v1_64_bsp")) {
			open(KEY_BARCODE_SEUICCRUISEGE_ACTION);
			callbackContext.success("success");
		} else if(!product.equals("NLS-NFT10")) {
			mDecoderMgr.singleShoot();
			callbackContext.success("success");
		}
		return;
	}
}
