/*
 * Exposes image and video picking, camera capture, cache cleanup and JPEG compression to Cordova
 * JavaScript through one execute entry point that dispatches on the action name. Each call
 * overwrites the callbackContext and params fields, which deleteCache and the permission callback
 * read directly, while the picker and compression tasks copy the context into a local first.
 * Picker actions configure PictureSelector from optional JSON keys. When the user finishes, a new
 * thread turns the returned LocalMedia list into either plain paths or JSON objects with size,
 * dimensions and optional base64 data. Compression decodes a file, optionally rescales it, and
 * writes ImageUtil's size-limited JPEG bytes to a target file or a temp file.
 */
package com.galrino;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.manager.PictureCacheManager;
import com.luck.picture.lib.tools.BitmapUtils;
import com.luck.picture.lib.tools.SdkVersionUtils;
import com.jalbebex.scm.R;
import com.jalbebex.tools.FileHelper;
import com.jalbebex.tools.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePicker extends CordovaPlugin {
    public static String TAG = "ImagePicker";

    /**
     * Action names matched against the action string sent from JavaScript in execute; an action
     * not listed here gets no callback at all.
     */
    private static final String ACTION_GET_PICTURES_EVENT = "getPictures";
    private static final String ACTION_OPEN_CAMERA_EVENT = "openCamera";
    private static final String ACTION_OPEN_VIDEO_EVENT = "openVideo";
    private static final String ACTION_DELETE_CACHE_EVENT = "deleteCache";
    private static final String ACTION_COMPRESS_IMAGE = "compressImage";//压缩图片 参数filePath、maxSize，可选 targetFilePath、targetWidth、targetHeight

    /**
     * Replaced on every execute call. deleteCache, compressImage's parameter reads and
     * onRequestPermissionResult use these fields rather than a copy taken at call time.
     */
    private CallbackContext callbackContext;
    private JSONObject params;

    /**
     * Matched in onRequestPermissionResult to tell this plugin's storage request apart from other
     * permission results.
     */
    private static final int REQUEST_CODE_WRITE_PERMISSION = 105;

    /**
     * Always returns true, so Cordova never reports an unknown action as invalid. A JSONException
     * from a missing or non-object first argument propagates before any action runs.
     */
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        // Every action reads its options from the first argument, so even deleteCache needs an
        // object there.
        params = args.getJSONObject(0);
        if (ACTION_GET_PICTURES_EVENT.equals(action)) {
            // Only the gallery action is gated on storage permission, and only on API 23 and above
            // where runtime permissions exist. The request is asynchronous, and getPictures then
            // runs later from onRequestPermissionResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                cordova.requestPermission(this, REQUEST_CODE_WRITE_PERMISSION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                this.getPictures(params);
            }
        } else if (ACTION_OPEN_CAMERA_EVENT.equals(action)) {
            this.openCamera(params);
        } else if (ACTION_OPEN_VIDEO_EVENT.equals(action)) {
            this.openVideo(params);
        } else if (ACTION_DELETE_CACHE_EVENT.equals(action)) {
            this.deleteCache();
        } else if (ACTION_COMPRESS_IMAGE.equals(action)) {
            this.compressImage();
        }
        return true;
    }

    /**
     * Parameters are read on the calling thread, so a missing filePath or maxSize fails at once
     * with the JSON error message. Decoding and writing run on Cordova's thread pool. optString
     * gives an empty string for an absent targetFilePath and optInt gives 0 for absent sizes; the
     * later checks treat both as not set.
     */
    private void compressImage() {
        // Captured locally so the background task answers this call even if a later execute
        // replaces the field.
        final CallbackContext callbackContext = this.callbackContext;
        try {
            final String filePath = params.getString("filePath");
            final String targetFilePath = params.optString("targetFilePath");
            final int maxSize = params.getInt("maxSize");
            final int targetWidth = params.optInt("targetWidth");
            final int targetHeight = params.optInt("targetHeight");
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    File image = null;
                    if (filePath.startsWith("file://")) {
                        String absolutePath = Uri.parse(filePath).getPath();
                        image = new File(absolutePath);
                    } else {
                        image = new File(filePath);
                    }
                    // decodeFile returns null when the file is missing or is not a decodable
                    // image, which the next check reports as an error.
                    Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
                    if (bitmap == null) {
                        callbackContext.error("Cannot decode " + filePath);
                        return;
                    }
                    // Scaling happens only when both dimensions are given. It sets the exact size
                    // without keeping the aspect ratio, so a 4000x3000 image asked for 800x800
                    // comes out square.
                    if (targetWidth != 0 && targetHeight != 0) {
                        bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);
                    }
                    // Quality is lowered in steps until the JPEG is at most maxSize KB or the next
                    // quality would reach zero, so the bytes can still exceed maxSize.
                    byte[] imageData = ImageUtil.getCompressImageData(bitmap, maxSize);

                    String finalTargetFilePath;
                    // Without a target, the file gets a millisecond-timestamp JPEG name in the
                    // plugin temp directory, which is the directory deleteCache empties.
                    if (TextUtils.isEmpty(targetFilePath)) {
                        finalTargetFilePath = FileHelper.getTempDirectoryPath(cordova.getContext()) + File.separator + System.currentTimeMillis() + ".jpg";
                    } else {
                        finalTargetFilePath = targetFilePath;
                    }
                    FileOutputStream fileOutputStream = null;
                    try {
                        fileOutputStream = new FileOutputStream(finalTargetFilePath);
                        fileOutputStream.write(imageData, 0, imageData.length);
                        fileOutputStream.close();
                        // The bitmap is released only after its compressed bytes have been
                        // written; imageData no longer depends on it.
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                        // The success value is the written file path as a plain string, not a file
                        // URI.
                        callbackContext.success(finalTargetFilePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                        callbackContext.error(e.getMessage());
                    }
                }
            });


        } catch (JSONException e) {
            // Reached only for parameter errors, before any background work is queued.
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Clears the temp directory that holds compressed, rotated and camera output, then
     * PictureSelector's own cache files. It reports success once both calls return.
     */
    private void deleteCache() {
        PictureCacheManager.deleteCacheDirFile(FileHelper.getTempDirectoryPath(cordova.getContext()));
        PictureCacheManager.deleteAllCacheDirRefreshFile(cordova.getContext());
        callbackContext.success();
    }

    /**
     * Builds a PictureSelector camera session from optional keys, with each default given in its
     * opt call. The result listener passes the captured media to getImageResult on a new thread,
     * so rotation and base64 encoding stay off the thread that delivers onResult.
     */
    private void openCamera(final JSONObject params) {
        boolean isCrop = params.optBoolean("isCrop", false);
        final int quality = params.optInt("quality", 100);
        final int cropW = params.optInt("cropW", 0);
        final int cropH = params.optInt("cropH", 0);
        final boolean showCropCircle = params.optBoolean("showCropCircle", false);
        final boolean showCropFrame = params.optBoolean("showCropFrame", true);
        final boolean showCropGrid = params.optBoolean("showCropGrid", true);
        final boolean compress = params.optBoolean("compress", false);
        final boolean freeStyleCropEnabled = params.optBoolean("freeStyleCropEnabled", true);
        final boolean rotateEnabled = params.optBoolean("rotateEnabled", true);
        final boolean scaleEnabled = params.optBoolean("scaleEnabled", true);
        final boolean isWeChatStyle = params.optBoolean("isWeChatStyle", true);
        final boolean showSelectedIndex = params.optBoolean("showSelectedIndex", true);
        final boolean compressFocusAlpha = params.optBoolean("compressFocusAlpha", false);
        final boolean hideBottomControls = params.optBoolean("hideBottomControls", false);

        final boolean correctOrientation = params.optBoolean("correctOrientation", false);
        boolean isUseCustomCamera = params.optBoolean("isUseCustomCamera", false);

        //默认选择图片的数量
        final int maximumImagesCount = params.optInt("maximumImagesCount", 9);

        // 自定义相机下不裁剪，改为进入图片编辑
        boolean isEditorImage = false;
        // Example: isUseCustomCamera=true and isCrop=true give isEnableCrop(false) and
        // isEditorImage(true); with the built-in camera, crop stays as requested and the editor
        // stays off.
        if (isUseCustomCamera && isCrop) {
            isCrop = false;
            isEditorImage = true;
        }

        // Without defaults these become 0 when absent, so the aspect ratio passed is 0:0 unless
        // both keys are sent.
        int cropWRatio = params.optInt("cropWRatio");
        int cropHRatio = params.optInt("cropHRatio");

        // Default of 100, the same as getPictures.
        int minimumCompressSize = params.optInt("minimumCompressSize", 100);
        final CallbackContext callbackContext = this.callbackContext;

        // The capture is named with the current millisecond timestamp and written into the temp
        // directory that deleteCache clears. When showSelectedIndex is false, theme 0 is passed
        // instead of the library style.
        PictureSelector.create(cordova.getActivity())
                .openCamera(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())// 外部传入图片加载引擎，必传项
                .isUseCustomCamera(isUseCustomCamera)
                .isEditorImage(isEditorImage)
                .maxSelectNum(maximumImagesCount)// 最大图片选择数量 int
                .isEnableCrop(isCrop)
                .isCompress(compress)
                .glideOverride(160, 160)// int glide 加载宽高，越小图片列表越流畅，但会影响列表图片浏览的清晰度
                .cropImageWideHigh(cropW, cropH)
                .setButtonFeatures(257)
                .cameraFileName(System.currentTimeMillis() + ".jpg")
                .isCameraRotateImage(correctOrientation)
                .isAutoRotating(correctOrientation)
                .withAspectRatio(cropWRatio, cropHRatio)
                .hideBottomControls(hideBottomControls)
                .freeStyleCropEnabled(freeStyleCropEnabled)
                .circleDimmedLayer(showCropCircle)
                .showCropFrame(showCropFrame)
                .showCropGrid(showCropGrid)
                .isOpenClickSound(false)
                .cutOutQuality(quality)
                .minimumCompressSize(minimumCompressSize)
                .synOrAsy(true)
                .rotateEnabled(rotateEnabled)
                .scaleEnabled(scaleEnabled)
                .isWeChatStyle(isWeChatStyle)
                .setOutputCameraPath(FileHelper.getTempDirectoryPath(cordova.getContext())) //自定义相机输出目录
                .theme(showSelectedIndex ? R.style.picture_WeChat_style : 0)
                .compressFocusAlpha(compressFocusAlpha)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Uses the params passed to openCamera, not the field, so a later
                                // execute call does not change how this result is formatted.
                                JSONArray results = getImageResult(result, params);
                                callbackContext.success(results);
                            }
                        }).start();
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling the camera is reported through the error callback rather than
                        // as an empty success.
                        callbackContext.error("No Camera");
                    }
                });
    }

    /**
     * Opens the image-only gallery with the same option keys as openCamera plus gallery-specific
     * ones. A maximumImagesCount of 1 selects single mode and any other value multiple mode; for
     * example, the default 9 allows up to nine images.
     */
    private void getPictures(final JSONObject params) {
        //默认选择图片的数量
        final int maximumImagesCount = params.optInt("maximumImagesCount", 9);
        boolean isCamera = params.optBoolean("isCamera", true);
        boolean isCrop = params.optBoolean("isCrop", false);
        final int quality = params.optInt("quality", 100);
        boolean isGif = params.optBoolean("isGif", false);

        final int cropWRatio = params.optInt("cropWRatio", 0);
        final int cropHRatio=params.optInt("cropHRatio",0);
        final boolean showCropCircle = params.optBoolean("showCropCircle", false);
        final boolean showCropFrame = params.optBoolean("showCropFrame", true);
        final boolean showCropGrid = params.optBoolean("showCropGrid", true);
        final boolean compress = params.optBoolean("compress", false);
        final boolean freeStyleCropEnabled = params.optBoolean("freeStyleCropEnabled", true);
        final boolean rotateEnabled = params.optBoolean("rotateEnabled", true);
        final boolean scaleEnabled = params.optBoolean("scaleEnabled", true);
        final boolean isWeChatStyle = params.optBoolean("isWeChatStyle", true);
        final boolean showSelectedIndex = params.optBoolean("showSelectedIndex", true);
        final boolean compressFocusAlpha = params.optBoolean("compressFocusAlpha", false);


        final boolean correctOrientation = params.optBoolean("correctOrientation", false);
        final boolean hideBottomControls = params.optBoolean("hideBottomControls", false);
        final boolean allowPickingOriginalPhoto = params.optBoolean("allowPickingOriginalPhoto", false);
        final int cropW = params.optInt("cropW", 0);
        final int cropH = params.optInt("cropH", 0);
        int minimumCompressSize = params.optInt("minimumCompressSize",100);
        int selectionMode = maximumImagesCount == 1 ? PictureConfig.SINGLE : PictureConfig.MULTIPLE;
        // On Android Q and above, imageFormat receives the MIME type image/png; below Q it
        // receives the extension .png.
        boolean isAndroidQ = SdkVersionUtils.checkedAndroid_Q();
        final CallbackContext callbackContext = this.callbackContext;

        PictureSelector.create(cordova.getActivity())
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())// Call glide or Picasso loading engine interface , Not enabling low version can be omitted
                .maxSelectNum(maximumImagesCount)// 最大图片选择数量 int
                .minSelectNum(0)// 最小选择数量 int
                .imageSpanCount(4)// 每行显示个数 int
                .selectionMode(selectionMode)// 多选 or 单选 PictureConfig.MULTIPLE or PictureConfig.SINGLE
                .isPreviewImage(true)// 是否可预览图片 true or false
                .isPreviewVideo(false)// 是否可预览视频 true or false
                .isEnablePreviewAudio(false) // 是否可播放音频 true or false
                .isCompress(compress)// 是否压缩 true or false
                .compressQuality(quality)// 图片压缩后输出质量 0~ 100
                .cropImageWideHigh(cropW, cropH)// 裁剪宽高，设置如果大于图片本身宽高则无效
                .isAutoRotating(correctOrientation)// 是否处理判断图片自带旋转角
                .isCamera(isCamera)// 是否显示相机按钮 true or false
                .imageFormat(isAndroidQ ? "image/png" : ".png")// 拍照保存图片格式
                .isZoomAnim(true)// 图片列表点击 缩放效果 默认true
                .sizeMultiplier(0.5f)// glide 加载图片大小 0~1之间 如设置 .glideOverride()无效
                .isEnableCrop(isCrop)// 是否裁剪 true or false
                .glideOverride(160, 160)// int glide 加载宽高，越小图片列表越流畅，但会影响列表图片浏览的清晰度
                .withAspectRatio(cropWRatio,cropHRatio)// 裁剪比例
                .hideBottomControls(hideBottomControls)// 是否隐藏uCrop工具栏 true or false
                .isGif(isGif)// 是否显示gif图片 true or false
                .freeStyleCropEnabled(freeStyleCropEnabled)// 裁剪框是否可拖拽 true or false
                .circleDimmedLayer(showCropCircle)// 是否圆形裁剪 true or false
                .showCropFrame(showCropFrame)// 是否显示裁剪矩形边框 圆形裁剪时建议设为false   true or false
                .showCropGrid(showCropGrid)// 是否显示裁剪矩形网格 圆形裁剪时建议设为false    true or false
                .isOpenClickSound(false)// 是否开启点击声音 true or false
                .cutOutQuality(quality)// 裁剪输出质量
                .synOrAsy(true)//同步true或异步false 压缩
                .isOriginalImageControl(allowPickingOriginalPhoto)
                .minimumCompressSize(minimumCompressSize)// 小于该大小(kb)的图片不压缩
                .rotateEnabled(rotateEnabled)
                .scaleEnabled(scaleEnabled)
                .isWeChatStyle(isWeChatStyle)
                .theme(showSelectedIndex ? R.style.picture_WeChat_style : 0)
                .compressFocusAlpha(compressFocusAlpha)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // As in openCamera, the captured params argument decides the
                                // result format, not the field.
                                JSONArray results = getImageResult(result, params);
                                callbackContext.success(results);
                            }
                        }).start();
                    }

                    @Override
                    public void onCancel() {
                        callbackContext.error("No images selected");
                    }
                });

    }

    /**
     * Opens a video-only gallery in single selection mode with at least one item required. The
     * duration keys MaxSecond and MinSecond are capitalised, unlike the other keys, and default to
     * 0 when absent. Results are shaped by getVideoResult on a new thread.
     */
    private void openVideo(final JSONObject params) {
        final int quality = params.optInt("quality", 100);
        final int maxSecond = params.optInt("MaxSecond");
        final int minSecond = params.optInt("MinSecond");
        final int recordVideoSecond = params.optInt("recordVideoSecond");
        int maximumImagesCount = params.optInt("maximumImagesCount", 9);
        boolean allowTakeVideo = params.optBoolean("allowTakeVideo", true);
        final CallbackContext callbackContext = this.callbackContext;
        PictureSelector.create(cordova.getActivity())
                .openGallery(PictureMimeType.ofVideo())
                .imageEngine(GlideEngine.createGlideEngine())// Call glide or Picasso loading engine interface , Not enabling low version can be omitted
                .isOpenClickSound(false)// 是否开启点击声音 true or false
                .isCamera(allowTakeVideo)// 是否显示相机按钮 true or false
                .maxSelectNum(maximumImagesCount)// 最大图片选择数量 int
                .minSelectNum(1)// 最小选择数量 int
                .imageSpanCount(4)// 每行显示个数 int
                .selectionMode(PictureConfig.SINGLE)// 多选 or 单选 PictureConfig.MULTIPLE or PictureConfig.SINGLE
                .isPreviewVideo(true)// 是否可预览视频 true or false
                .videoQuality(quality)// 视频录制质量 int
                .videoMaxSecond(maxSecond)// 显示多少秒以内的视频 int
                .videoMinSecond(minSecond)// 显示多少秒以上的视频 int
                .recordVideoSecond(recordVideoSecond)//视频秒数录制 int
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Video results go through getVideoResult, which builds cover
                                // thumbnails; that is the reason for the separate thread.
                                JSONArray results = getVideoResult(result, params);
                                callbackContext.success(results);
                            }
                        }).start();
                    }

                    @Override
                    public void onCancel() {
                        callbackContext.error("No videos selected");
                    }
                });
    }


    /**
     * Only this plugin's storage request code is handled, and only the first grant result is
     * checked, matching the single permission requested. On grant it resumes getPictures with the
     * params field from the execute call that asked; otherwise the error asks the user to grant
     * permission again.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        if (requestCode == REQUEST_CODE_WRITE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getPictures(params);
            } else {
                callbackContext.error("授权失败，请重新授权！");
            }
        }
    }

    /**
     * Picks the cut path over the compress path over the original, and copies untouched originals
     * into a rotated temp JPEG. returnType 0, which is also the value when absent, yields path
     * strings; any other value yields objects with bounds, byte size, original path and optional
     * base64. Null params returns an empty array, and a JSONException ends the loop and returns
     * the items added so far.
     */
    private JSONArray getImageResult(List<LocalMedia> photos, JSONObject params) {
        JSONArray array = new JSONArray();
        if (params != null) {
            try {
                for (LocalMedia localMedia : photos) {
                    boolean needRotate = false;
                    String path = localMedia.getPath();//原图
                    // Order matters: a cropped item first takes the compress path, and the check
                    // below then replaces it with the cut path. Only items neither compressed nor
                    // cropped are marked for rotation.
                    if (localMedia.isCompressed() || localMedia.isCut()) {//压缩、裁剪
                        path = localMedia.getCompressPath();
                    } else {
                        needRotate = true;
                    }
                    if (localMedia.isCut()) {
                        path = localMedia.getCutPath();
                    }


                    int returnType = params.optInt("returnType");
                    String realPath = FileHelper.getRealPath(path.startsWith("content")
                            || path.startsWith("file://") ? Uri.parse(path) : Uri.parse("file://" + path), this.cordova);
                    boolean isSuccess = true;
                    // If rotation succeeds, the rotated copy in the temp directory replaces
                    // realPath; if it fails, the unrotated path is kept and still returned.
                    if(needRotate){
                        String imagePath = FileHelper.getTempDirectoryPath(cordova.getContext()) + File.separator + System.currentTimeMillis() + ".jpg";
                        isSuccess = BitmapUtils.rotateImage(cordova.getContext(), realPath, imagePath, 100);
                        if (isSuccess) {
                            realPath = imagePath;
                        }
                    }
                    //只解码尺寸，防止oom
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Reads only the dimensions without allocating pixels. If decoding fails,
                    // outWidth and outHeight stay at -1 and are returned as-is.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(realPath,options);
                    if (returnType == 0) {
                        array.put(realPath);
                    } else {

                        JSONObject res = new JSONObject();
                        res.put("width", options.outWidth);
                        res.put("height", options.outHeight);
                        res.put("type", "image");
                        res.put("uri", realPath);
                        // Built from the picker's original path, not the rotated or processed one,
                        // so callers can tell the two apart.
                        res.put("original_uri", "file://" + localMedia.getPath());
                        // File.length gives 0 for a missing file; the cast to int is exact for
                        // files under 2 GB.
                        res.put("size", (int) (new File(realPath)).length());
                        boolean enableBase64 = params.optBoolean("enableBase64", false);
                        if (enableBase64) {
                            // The whole file is read into memory per item, so large selections
                            // with enableBase64 hold every encoded image in the result array at
                            // once.
                            res.put("base64", getBase64StringFromFile(realPath));
                        }
                        array.put(res);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return array;
    }

    private JSONArray getVideoResult(List<LocalMedia> videos, JSONObject params) {
        JSONArray array = new JSONArray();
        if (params != null) {
            try {

                for (LocalMedia media : videos) {
                    if (TextUtils.isEmpty(media.getPath())) {
                        continue;
                    }
                    JSONObject res = new JSONObject();
                    final boolean isAndroidQ = SdkVersionUtils.checkedAndroid_Q();
                    boolean isAndroidR = SdkVersionUtils.checkedAndroid_R();
                    String path = isAndroidQ ? media.getAndroidQToPath() : media.getPath();
                    if (isAndroidR) {
                        path = media.getRealPath();
                    }
                    if (params.optInt("returnType") == 0) {
                        array.put("file://" + path);
                    } else {
                        res.put("uri", "file://" + path);
                        // A new cover JPEG is written for each video every time results are built,
                        // so the cache directory grows with each call.
                        res.put("coverUri", "file://" + getVideoCover(path));
                        // File name and size come from getPath even when uri was built from the Q
                        // or R path.
                        res.put("fileName", new File(media.getPath()).getName());
                        res.put("size", new File(media.getPath()).length());
                        // Duration is converted from milliseconds to seconds, so 12500 becomes
                        // 12.5.
                        res.put("duration", media.getDuration() / 1000d);
                        res.put("width", media.getWidth());
                        res.put("height", media.getHeight());
                        res.put("type", "video");
                        res.put("mime", media.getMimeType());

                        array.put(res);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return array;
    }

    /**
     * Takes a frame with getFrameAtTime() and writes it as a quality-30 JPEG named thumb-<random
     * UUID> in the app's external cache directory. It returns that absolute path, or null after
     * printing any exception.
     */
    private String getVideoCover(String filepath) {
        FileOutputStream fileOutputStream = null;
        try {
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            media.setDataSource(filepath);
            Bitmap bitmap = media.getFrameAtTime();
            //保存Bitmap
            String imageName = "thumb-" + UUID.randomUUID().toString();

            String folderName = cordova.getContext().getExternalCacheDir().getAbsolutePath();

            String fileName = folderName + "/" + imageName + ".jpg";

            fileOutputStream = new FileOutputStream(new File(fileName));

            //写入压缩后的数据
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, fileOutputStream);

            fileOutputStream.close();
            media.release();//释放资源
            return fileName;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the whole file in 8 KB chunks and returns a data URI without line breaks. Names ending
     * in png, in any case, are labelled image/png and all others image/jpeg, whatever the content.
     * It returns null only when the file cannot be opened; a read error partway through still
     * encodes the bytes read so far.
     */
    private String getBase64StringFromFile(String absoluteFilePath) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(new File(absoluteFilePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        byte[] bytes;
        byte[] buffer = new byte[8192];
        int bytesRead;
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        try {
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        bytes = output.toByteArray();

        if (absoluteFilePath.toLowerCase().endsWith("png")) {
            return "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
        }
        return "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

}
