package com.jalbebex.plugins.qrcodescan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.hms.ml.scan.HmsScan;

/**
 * The full-screen scan that JalbebexQrcodeScan.scan() starts: a ScanDialog over this activity.
 * Answers RESULT_OK with the code under Constant.INTENT_SCAN_RESULT and its scan type under
 * INTENT_SCAN_RESULT_FORMAT, RESULT_CANCELED on cancel, and Constant.RESULT_CODE_ERROR when the
 * camera fails.
 */
public class ScanActivity extends Activity {
    private ScanDialog scanDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scanDialog = ScanDialog.create(this);
        scanDialog.forResult(new ScanDialog.OnResultCallbackListener() {
            @Override
            public void onCancel() {
                setResult(RESULT_CANCELED);
                finish();
            }

            @Override
            public void onError(int errorCode) {
                setResult(Constant.RESULT_CODE_ERROR);
                finish();
            }

            @Override
            public void onResult(HmsScan hmsScan) {
                Intent intent = new Intent();
                intent.putExtra(Constant.INTENT_SCAN_RESULT, hmsScan.getOriginalValue());
                intent.putExtra(Constant.INTENT_SCAN_RESULT_FORMAT, String.valueOf(hmsScan.getScanType()));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        scanDialog.open();
    }

    // ScanDialog asks its owner to forward these two.
    @Override
    protected void onResume() {
        super.onResume();
        scanDialog.onResume();
    }

    @Override
    protected void onDestroy() {
        scanDialog.onDestroy();
        super.onDestroy();
    }
}
