/*
 * Answers forResult at once, on the calling thread and with no screen: openGallery or openCamera
 * picks the branch, and the builder calls made before it set the count, selection mode, GIF choice
 * and the camera file and folder. A failed read or write ends in onCancel, just as an empty result
 * does.
 */
package com.luck.picture.lib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the PictureSelector fork's options builder (not served), with the calls ImagePicker
 * chains. It has no picker screen: the gallery answers the pictures (or videos) in the device's
 * shared Pictures, DCIM and Movies folders, newest first, up to the number the page may select,
 * and cancels when there are none; the camera, a device, "takes" a plain grey placeholder picture
 * into the output folder under the camera file name. Options that only shape the picker's screen,
 * cropping or compressing are taken and left unused.
 */
public class PictureSelectionModel {
    private final Activity activity;
    private final int chooseMode;
    private final boolean camera;
    private int maxSelectNum = 9;
    private int selectionMode = PictureConfig.MULTIPLE;
    private boolean gif;
    private String cameraFileName = System.currentTimeMillis() + ".jpg";
    private String outputCameraPath;

    PictureSelectionModel(Activity activity, int chooseMode, boolean camera) {
        this.activity = activity;
        this.chooseMode = chooseMode;
        this.camera = camera;
    }

    public PictureSelectionModel maxSelectNum(int maxSelectNum) { this.maxSelectNum = maxSelectNum; return this; }
    public PictureSelectionModel selectionMode(int selectionMode) { this.selectionMode = selectionMode; return this; }
    public PictureSelectionModel isGif(boolean gif) { this.gif = gif; return this; }
    public PictureSelectionModel cameraFileName(String cameraFileName) { this.cameraFileName = cameraFileName; return this; }
    public PictureSelectionModel setOutputCameraPath(String outputCameraPath) { this.outputCameraPath = outputCameraPath; return this; }

    public PictureSelectionModel imageEngine(ImageEngine engine) { return this; }
    public PictureSelectionModel isUseCustomCamera(boolean use) { return this; }
    public PictureSelectionModel isEditorImage(boolean editor) { return this; }
    public PictureSelectionModel minSelectNum(int minSelectNum) { return this; }
    public PictureSelectionModel imageSpanCount(int count) { return this; }
    public PictureSelectionModel isPreviewImage(boolean preview) { return this; }
    public PictureSelectionModel isPreviewVideo(boolean preview) { return this; }
    public PictureSelectionModel isEnablePreviewAudio(boolean preview) { return this; }
    public PictureSelectionModel isEnableCrop(boolean crop) { return this; }
    public PictureSelectionModel isCompress(boolean compress) { return this; }
    public PictureSelectionModel compressQuality(int quality) { return this; }
    public PictureSelectionModel glideOverride(int width, int height) { return this; }
    public PictureSelectionModel cropImageWideHigh(int width, int height) { return this; }
    public PictureSelectionModel setButtonFeatures(int features) { return this; }
    public PictureSelectionModel isCameraRotateImage(boolean rotate) { return this; }
    public PictureSelectionModel isAutoRotating(boolean rotate) { return this; }
    public PictureSelectionModel withAspectRatio(int x, int y) { return this; }
    public PictureSelectionModel hideBottomControls(boolean hide) { return this; }
    public PictureSelectionModel freeStyleCropEnabled(boolean enabled) { return this; }
    public PictureSelectionModel circleDimmedLayer(boolean circle) { return this; }
    public PictureSelectionModel showCropFrame(boolean show) { return this; }
    public PictureSelectionModel showCropGrid(boolean show) { return this; }
    public PictureSelectionModel isOpenClickSound(boolean sound) { return this; }
    public PictureSelectionModel cutOutQuality(int quality) { return this; }
    public PictureSelectionModel minimumCompressSize(int kb) { return this; }
    public PictureSelectionModel synOrAsy(boolean sync) { return this; }
    public PictureSelectionModel rotateEnabled(boolean enabled) { return this; }
    public PictureSelectionModel scaleEnabled(boolean enabled) { return this; }
    public PictureSelectionModel isWeChatStyle(boolean weChat) { return this; }
    public PictureSelectionModel theme(int themeId) { return this; }
    public PictureSelectionModel compressFocusAlpha(boolean alpha) { return this; }
    public PictureSelectionModel isCamera(boolean camera) { return this; }
    public PictureSelectionModel imageFormat(String format) { return this; }
    public PictureSelectionModel isZoomAnim(boolean zoom) { return this; }
    public PictureSelectionModel sizeMultiplier(float multiplier) { return this; }
    public PictureSelectionModel isOriginalImageControl(boolean original) { return this; }
    public PictureSelectionModel videoQuality(int quality) { return this; }
    public PictureSelectionModel videoMaxSecond(int seconds) { return this; }
    public PictureSelectionModel videoMinSecond(int seconds) { return this; }
    public PictureSelectionModel recordVideoSecond(int seconds) { return this; }

    public void forResult(OnResultCallbackListener<LocalMedia> listener) {
        List<LocalMedia> result;
        try {
            result = camera ? takePicture() : gallery();
        } catch (IOException e) {
            result = Collections.emptyList();
        }
        if (result.isEmpty()) {
            listener.onCancel();
        } else {
            listener.onResult(result);
        }
    }

    private List<LocalMedia> takePicture() throws IOException {
        File dir = outputCameraPath == null
                ? activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) : new File(outputCameraPath);
        dir.mkdirs();
        File file = new File(dir, cameraFileName);
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GRAY);
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Collections.singletonList(new LocalMedia(file.getPath(), "image/jpeg", 0, 640, 480));
    }

    private List<LocalMedia> gallery() throws IOException {
        List<File> found = new ArrayList<>();
        for (String dir : new String[]{Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM, Environment.DIRECTORY_MOVIES}) {
            collect(Environment.getExternalStoragePublicDirectory(dir), found);
        }
        found.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        // Single mode caps the answer at one file whatever maxSelectNum says. With 12 matching
        // files and the default of 9, multiple mode answers the 9 most recently changed.
        int max = selectionMode == PictureConfig.SINGLE ? 1 : maxSelectNum;
        List<LocalMedia> result = new ArrayList<>();
        for (File file : found.subList(0, Math.min(max, found.size()))) {
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            // Only video mode reads metadata. Pictures come back with duration, width and height
            // all 0.
            if (chooseMode != PictureMimeType.ofVideo()) {
                result.add(new LocalMedia(file.getPath(), mimeType, 0, 0, 0));
                continue;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file.getPath());
            result.add(new LocalMedia(file.getPath(), mimeType, number(retriever, MediaMetadataRetriever.METADATA_KEY_DURATION),
                    (int) number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
                    (int) number(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
            retriever.release();
        }
        return result;
    }

    private void collect(File dir, List<File> found) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        String kind = chooseMode == PictureMimeType.ofVideo() ? "video/" : "image/";
        for (File file : files) {
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            if (file.isDirectory()) {
                collect(file, found);
            } else if (mimeType != null && mimeType.startsWith(kind) && (gif || !mimeType.equals("image/gif"))) {
                found.add(file);
            }
        }
    }

    private static long number(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? 0 : Long.parseLong(value);
    }
}
