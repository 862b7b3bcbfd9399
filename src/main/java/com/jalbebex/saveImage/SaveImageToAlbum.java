/*
 * Downloads an image from the URL given as the first argument, writes it into a folder on external
 * storage and asks the media scanner to index it. execute keeps the callback and URL in fields,
 * then on a pool thread checks the write permission, builds a file name and calls getImage.
 * getImage streams the HTTP body from getImageStream into the file, then calls scanPhoto. If
 * permission is requested, onRequestPermissionResult later reuses those fields to retry, so a
 * newer execute call replaces the pending request's URL and callback.
 */
package com.jalbebex.saveImage;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SaveImageToAlbum extends CordovaPlugin {

    public static final String SAVE_IMAGE_ACTION = "SaveImageToAlbum";

    public static final String REMOVE_IMAGE_ACTION = "removeImageFromLibrary";

    public static final String EMPTY_STR = "";

    public static final String JPG_FORMAT = "JPG";

    public static final String PNG_FORMAT = "PNG";

    /**
     * Computed once when the class loads, and ends with a slash so file names can be appended
     * directly.
     */
    private static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + "/acmephoto/";

    /**
     * Kept as a field because onRequestPermissionResult receives no callback of its own.
     */
    private CallbackContext callbackContext;

    private String imageUrl;

    private Bitmap mBitmap;

    /**
     * Returns true straight away; the result reaches JavaScript later through callbackContext from
     * the pool thread.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        imageUrl = args.getString(0);
        // 处理需要用户授权的api
        this.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String imgpath = args.getString(0);

                    // Only API 23 and above ask at runtime. The call reports "noPermission"
                    // straight away and does not wait for the user's answer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // 105 is the request code that onRequestPermissionResult checks for.
                            cordova.requestPermission(SaveImageToAlbum.this, 105, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            callbackContext.error("noPermission");
                            return;
                        }
                    }

                    Date now = new Date();
                    // 去掉资源路径后的查询字符串（仅用于生成文件名）
                    String namePath = imgpath;
                    if (imgpath.lastIndexOf("?x-oss-process=image") > -1) {
                        namePath = imgpath.substring(0, imgpath.lastIndexOf("?x-oss-process=image"));
                    }

                    // 生成“图片名+时间挫取模”，尽量使每张图片的名称不重复
                    int index = namePath.lastIndexOf(".");
                    String subImagePath = namePath.substring(namePath.lastIndexOf("/") + 1, index) + now.getTime() % 10000 + namePath.substring(index);

                    // 去掉资源的倍率
                    if (subImagePath.lastIndexOf("@") > -1) {
                        subImagePath = subImagePath.substring(0, subImagePath.lastIndexOf("@"));
                    }
                    // 去掉资源的查询字符串
                    if (subImagePath.lastIndexOf("?") > -1) {
                        subImagePath = subImagePath.substring(0, subImagePath.lastIndexOf("?"));
                    }
                    // 去掉资源路径的倍率
                    if (imgpath.lastIndexOf("@") > -1) {
                        // The download URL is cut the same way, so the request goes to the part
                        // before the last "@".
                        imgpath = imgpath.substring(0, imgpath.lastIndexOf("@"));
                    }
                    // getImage catches its own exceptions, so a failed download does not reach the
                    // catch below.
                    getImage(imgpath, subImagePath);
                    callbackContext.success();
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackContext.error("保存失败");
                }
            }
        });

        return true;
    }

    private void getImage(String path, String imgname) {

        try {
            // 保存的地址
            File albumPath = new File(ALBUM_PATH);
            if (!albumPath.exists()) {
                // 如果该文件夹不存在，则进行创建
                albumPath.mkdir();//创建文件夹
            }
            InputStream iStream = getImageStream(path);

            // An existing file with this name is overwritten, because FileOutputStream truncates
            // it.
            File file = new File(ALBUM_PATH + imgname);
            if (!file.exists()) {
                file.createNewFile();
            }

            FileOutputStream fos = new FileOutputStream(file);

            int num = 0;
            try {
                try {
                    // Bytes are copied one read call at a time until read returns -1 at the end of
                    // the stream.
                    while ((num = iStream.read()) != -1) {
                        fos.write(num);
                    }
                    // Scanning happens only after the whole body is written, so a half-written
                    // file is never indexed.
                    this.scanPhoto(file);

                } catch (IOException e) {
                    e.printStackTrace();
                    // The partial file is removed, then the exception is rethrown so the outer
                    // catch sends the error.
                    file.delete();
                    throw e;
                } finally {
                    fos.flush();
                    fos.close();
                }
            } finally {
                // The input stream is closed even when flushing or closing the output fails.
                iStream.close();
            }

            callbackContext.success();
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("保存失败");
        }
    }

    /*
     * 根据地址获得输入流
     */

    public InputStream getImageStream(String path) throws Exception {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Only the connect phase is limited, to 5000 ms.
        conn.setConnectTimeout(5000);
        conn.setRequestMethod("GET");
        // Any status other than 200 throws to the caller.
        if (conn.getResponseCode() == 200) {
            return conn.getInputStream();
        }
        throw new IOException("HTTP " + conn.getResponseCode());
    }

    // 最后通知图库更新
    private void scanPhoto(File imageFile) {
        // The file URI in the intent tells the media scanner which single file to add to the
        // gallery.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(imageFile);
        Log.e("SaveImageToAlbum", "contentUri: " + contentUri.getPath());
        mediaScanIntent.setData(contentUri);
        cordova.getActivity().sendBroadcast(mediaScanIntent);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        if (requestCode == 105) {
            // Only one permission was requested, so only the first result is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The retry name is the raw last path segment with no timestamp or trimming, so
                // ".../cat.png?v=1" is saved as "cat.png?v=1".
                String subImagePath = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
                // 重新执行保存方法
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        getImage(imageUrl, subImagePath);
                    }
                });
            } else {
                callbackContext.error("授权失败，请重新授权！");
            }
        }
    }
}
