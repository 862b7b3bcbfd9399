package com.galrino;

import com.luck.picture.lib.engine.ImageEngine;

/** The picture loader ImagePicker hands the picker; one for the whole app. */
public class GlideEngine implements ImageEngine {
    private static GlideEngine instance;

    private GlideEngine() {
    }

    public static GlideEngine createGlideEngine() {
        if (instance == null) {
            instance = new GlideEngine();
        }
        return instance;
    }
}
