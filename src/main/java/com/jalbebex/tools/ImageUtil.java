/*
 * Shrinks a Bitmap's JPEG encoding toward a size limit in kilobytes by re-encoding at ever lower
 * quality, taking bigger quality drops while the output is larger. Callers get either the bytes or
 * a Bitmap decoded back from them.
 */
package com.jalbebex.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ImageUtil {
    private static final String TAG = "ImageUtil";

    /**
     * Pixel dimensions are unchanged; only JPEG quality is lost, and any transparency is dropped
     * by the JPEG round trip.
     */
    public static Bitmap compressImage(Bitmap srcBitmap, Integer limitSize) {
        //生成指定尺寸的byte数组
        ByteArrayOutputStream newBaos = getByteArrayOutputStream(srcBitmap, limitSize);
        //生成inputStream
        InputStream newInput = new ByteArrayInputStream(newBaos.toByteArray());

        //吧inputStream转为bitmap
        return BitmapFactory.decodeStream(newInput, null, null);
    }

    /**
     * Size is measured in whole KB by integer division, so 1023 bytes counts as 0. Example: a
     * first pass of 1200 KB drops quality by 60 to 40; if that gives 600 KB, it drops by 20 to 20.
     * When the next quality would be 0 or below, it stops, and the output can stay above
     * limitSize.
     */
    static ByteArrayOutputStream getByteArrayOutputStream(Bitmap srcBitmap, Integer limitSize) {
        //生成指定尺寸的byte数组
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        //压缩100
        int quality = 100;
        srcBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        //判断byte数组是否小于指定kb，如果没有，则压缩
        while ((baos.toByteArray().length / 1024) > limitSize) {
            int step = getQualityStep(baos.toByteArray().length / 1024);
            quality -= step;
            if (quality > 0) {
                baos.reset();

                srcBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                Log.i(TAG, "图片压缩后：" + baos.toByteArray().length / 1024 + "KB");
            } else {
                // 质量已无法再降低，停止压缩
                break;
            }
        }
        Log.i(TAG, "图片处理完成!" + baos.toByteArray().length / 1024 + "KB");
        return baos;
    }

    public static byte[] getCompressImageData(Bitmap srcBitmap, Integer limitSize) {
        return getByteArrayOutputStream(srcBitmap, limitSize).toByteArray();
    }

    /**
     * 根据当前图片大小（KB）返回本次压缩质量的下调幅度
     *
     * @param size 当前大小，单位KB
     * @return 质量下调值
     */
    static int getQualityStep(int size) {
        // The thresholds are 1000, 750 and 500 KB; for example, 800 KB falls in the second band
        // and lowers quality by 40.
        if (size > (500 * 2)) {
            return 60;
        } else if (size > (375 * 2)) {
            return 40;
        } else if (size > (250 * 2)) {
            return 20;
        } else {
            return 10;
        }
    }
}
