package com.luck.picture.lib.listener;

import java.util.List;

/** Stand-in for the PictureSelector fork (not served): how the picker answers its caller. */
public interface OnResultCallbackListener<T> {
    void onResult(List<T> result);

    void onCancel();
}
