package com.luck.picture.lib.config;

/** Stand-in for the PictureSelector fork (not served): the selection modes ImagePicker names. */
public final class PictureConfig {
    public static final int SINGLE = 1;
    public static final int MULTIPLE = 2;
}
