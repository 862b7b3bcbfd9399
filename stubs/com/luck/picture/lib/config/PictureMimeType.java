package com.luck.picture.lib.config;

/** Stand-in for the PictureSelector fork (not served): the kinds of media the picker can choose. */
public final class PictureMimeType {
    public static int ofImage() {
        return 1;
    }

    public static int ofVideo() {
        return 2;
    }
}
