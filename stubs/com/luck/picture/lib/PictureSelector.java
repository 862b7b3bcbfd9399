package com.luck.picture.lib;

import android.app.Activity;

/**
 * Stand-in for the project's PictureSelector fork (not served): the entry ImagePicker starts the
 * gallery or the camera from. See PictureSelectionModel for what the stand-in does.
 */
public class PictureSelector {
    private final Activity activity;

    private PictureSelector(Activity activity) {
        this.activity = activity;
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity);
    }

    public PictureSelectionModel openGallery(int chooseMode) {
        return new PictureSelectionModel(activity, chooseMode, false);
    }

    public PictureSelectionModel openCamera(int chooseMode) {
        return new PictureSelectionModel(activity, chooseMode, true);
    }
}
