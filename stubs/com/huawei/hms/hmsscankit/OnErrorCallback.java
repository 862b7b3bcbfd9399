// Replacement for Huawei HMS Scan Kit's error callback (not served): RemoteView's camera failed.
package com.huawei.hms.hmsscankit;

public interface OnErrorCallback {
    void onError(int errorCode);
}
