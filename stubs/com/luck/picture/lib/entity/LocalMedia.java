package com.luck.picture.lib.entity;

/**
 * Stand-in for the PictureSelector fork (not served): one chosen picture or video. The stand-in
 * picker hands the file itself on, never a compressed, cropped or sandbox copy, so every path is
 * the file's own and it is never compressed or cut.
 */
public class LocalMedia {
    private final String path;
    private final String mimeType;
    private final long duration;
    private final int width;
    private final int height;

    public LocalMedia(String path, String mimeType, long duration, int width, int height) {
        this.path = path;
        this.mimeType = mimeType;
        this.duration = duration;
        this.width = width;
        this.height = height;
    }

    public String getPath() {
        return path;
    }

    public String getRealPath() {
        return path;
    }

    public String getAndroidQToPath() {
        return path;
    }

    public boolean isCompressed() {
        return false;
    }

    public String getCompressPath() {
        return null;
    }

    public boolean isCut() {
        return false;
    }

    public String getCutPath() {
        return null;
    }

    public String getMimeType() {
        return mimeType;
    }

    /** Milliseconds. */
    public long getDuration() {
        return duration;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
