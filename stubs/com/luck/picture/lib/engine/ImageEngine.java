package com.luck.picture.lib.engine;

/**
 * Stand-in for the PictureSelector fork (not served): the picture loader a caller hands the picker
 * for its screens. The stand-in has no screens, so nothing is asked of it.
 */
public interface ImageEngine {
}
