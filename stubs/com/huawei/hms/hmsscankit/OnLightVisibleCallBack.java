// Replacement for Huawei HMS Scan Kit's light callback (not served): true when RemoteView's camera
// sees too little light and the flash should be offered, false when it sees enough again.
package com.huawei.hms.hmsscankit;

public interface OnLightVisibleCallBack {
    void onVisibleChanged(boolean visible);
}
