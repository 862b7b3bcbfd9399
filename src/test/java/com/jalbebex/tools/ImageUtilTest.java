/*
 * Checks where ImageUtil's quality step changes, and that compressing random noise ends even when
 * the size target cannot be met.
 */
package com.jalbebex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {
    @Test
    public void qualityStepsShrinkWithTheSizeAndStopAtTheLowestQuality() {
        // Each pair tests both sides of a boundary: above 1000 gives 60, 751 to 1000 gives 40, 501
        // to 750 gives 20, and 500 or less gives 10.
        assertEquals(60, ImageUtil.getQualityStep(1001));
        assertEquals(40, ImageUtil.getQualityStep(1000));
        assertEquals(40, ImageUtil.getQualityStep(751));
        assertEquals(20, ImageUtil.getQualityStep(750));
        assertEquals(20, ImageUtil.getQualityStep(501));
        assertEquals(10, ImageUtil.getQualityStep(500));

        // Noise stays above 0 KB at any quality: the loop must end with the last quality tried.
        Bitmap noise = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // The fixed seed makes the noise, and so the compressed sizes, the same on every run.
        Random random = new Random(1);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                // The OR sets the alpha byte, so every pixel is opaque.
                noise.setPixel(x, y, random.nextInt() | 0xff000000);
            }
        }
        byte[] data = ImageUtil.getCompressImageData(noise, 0);
        assertTrue(data.length > 1024);
        // Target 10000 yields more data than target 0, so the lower target did lower the quality.
        assertTrue(data.length < ImageUtil.getCompressImageData(noise, 10000).length);
    }
}
