/*
 * Robolectric tests of the ImagePicker plugin driven through the app's MainActivity:
 * Launch.start() creates the activity, Launch.call runs a plugin action with a JSON argument
 * string, and answers collect in Launch.results, which call() clears and then expects to hold
 * exactly one. Helpers put pictures with set modification times into the shared folders and grant
 * the storage permission. Cases cover listing pictures, the camera, video metadata, emptying the
 * temporary folder, compression with its limits and errors, the permission prompt, and two
 * compressions running at once.
 */
package com.galrino;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.util.Base64;

import com.jalbebex.scm.Launch;
import com.jalbebex.scm.MainActivity;
import com.jalbebex.tools.FileHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
    /**
     * A fresh activity per test, replaced again midway in the permission test.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = Launch.start();
    }

    /**
     * Clears earlier answers, waits with Launch.await(5000), then fails unless exactly one result
     * arrived, so an action answering twice or not at all shows here.
     */
    private PluginResult call(String action, String args) throws Exception {
        Launch.results.clear();
        Launch.call(activity, "ImagePicker", action, args);
        Launch.await(5000);
        assertEquals(1, Launch.results.size());
        return Launch.results.get(0);
    }

    /** A file in one of the device's shared folders. */
    private static File shared(String folder, String name) {
        // mkdirs also makes nested folders, such as DCIM/Camera for "Camera/new.png".
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        file.getParentFile().mkdirs();
        return file;
    }

    /** A picture of w x h: smooth colours with some noise, so JPEG quality changes its size. */
    private static File picture(File file, int w, int h, long modified) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Seeded with 1 so every run draws the same noise and file sizes stay the same between
        // runs.
        Random random = new Random(1);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Red rises with x and green with y in integer steps: for w = 40 at x = 20, red is
                // 20 * 255 / 40 = 127.
                bitmap.setPixel(x, y, Color.rgb(x * 255 / w, y * 255 / h, random.nextInt(64)));
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG for names ending in png, JPEG at quality 100 otherwise; the choice sets the mime
            // type the base64 answers must carry.
            bitmap.compress(file.getName().endsWith("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        // The modification time orders pictures in getPictures: 3,000,000 is newest, then
        // 2,000,000, then 1,000,000.
        file.setLastModified(modified);
        return file;
    }

    private void grantStorage() {
        // getPictures asks for WRITE_EXTERNAL_STORAGE; granting it first lets the call answer
        // without a permission prompt.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void getPicturesAnswersTheNewestPicturesAsPathsOrObjects() throws Exception {
        grantStorage();
        picture(shared(Environment.DIRECTORY_PICTURES, "old.jpg"), 40, 30, 1_000_000L);
        File newest = picture(shared(Environment.DIRECTORY_DCIM, "Camera/new.png"), 60, 20, 3_000_000L);
        File middle = picture(shared(Environment.DIRECTORY_PICTURES, "mid.jpg"), 30, 30, 2_000_000L);

        // With a limit of 2 the oldest, old.jpg, drops out; paths come newest first across the
        // Pictures and DCIM folders.
        PluginResult paths = call("getPictures", "[{\"maximumImagesCount\":2}]");
        assertEquals(PluginResult.Status.OK.ordinal(), paths.getStatus());
        assertEquals(new JSONArray().put(newest.getPath()).put(middle.getPath()).toString(), paths.getMessage());

        // returnType 1 answers objects instead of paths, and enableBase64 adds a data URL of each
        // file's own bytes.
        JSONArray objects = new JSONArray(call("getPictures", "[{\"maximumImagesCount\":2,\"returnType\":1,\"enableBase64\":true}]").getMessage());
        assertEquals(2, objects.length());
        JSONObject picture = objects.getJSONObject(0);
        assertEquals(60, picture.getInt("width"));
        assertEquals(20, picture.getInt("height"));
        assertEquals("image", picture.getString("type"));
        assertEquals(newest.getPath(), picture.getString("uri"));
        assertEquals("file://" + newest.getPath(), picture.getString("original_uri"));
        assertEquals(newest.length(), picture.getInt("size"));
        String base64 = picture.getString("base64");
        assertTrue(base64.startsWith("data:image/png;base64,"));
        // 22 is the length of "data:image/png;base64,", so the rest decodes to the exact PNG file.
        assertArrayEquals(Files.readAllBytes(newest.toPath()), Base64.decode(base64.substring(22), Base64.DEFAULT));
        assertEquals(middle.getPath(), objects.getJSONObject(1).getString("uri"));
        assertTrue(objects.getJSONObject(1).getString("base64").startsWith("data:image/jpeg;base64,"));
    }

    @Test
    public void openCameraAnswersThePictureTakenIntoTheTemporaryFolder() throws Exception {
        PluginResult result = call("openCamera", "[{}]");
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        String path = new JSONArray(result.getMessage()).getString(0);
        // The photo lands directly in the folder FileHelper.getTempDirectoryPath gives.
        assertEquals(FileHelper.getTempDirectoryPath(activity), new File(path).getParent());
        assertEquals(640, BitmapFactory.decodeFile(path).getWidth());
    }

    @Test
    public void openVideoAnswersTheVideoWithItsMetadata() throws Exception {
        File video = shared(Environment.DIRECTORY_MOVIES, "clip.mp4");
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        DataSource source = DataSource.toDataSource(video.getPath());
        // METADATA_KEY_DURATION is in milliseconds, so 2500 must come back as a duration of 2.5.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addFrame(source, 1, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));

        PluginResult result = call("openVideo", "[{\"returnType\":1}]");
        JSONArray videos = new JSONArray(result.getMessage());
        assertEquals(1, videos.length());
        JSONObject clip = videos.getJSONObject(0);
        assertEquals("file://" + video.getPath(), clip.getString("uri"));
        assertEquals("clip.mp4", clip.getString("fileName"));
        assertTrue(new File(clip.getString("coverUri").substring(7)).isFile());
        assertEquals(3, clip.getInt("size"));
        assertEquals(2.5, clip.getDouble("duration"), 0);
        assertEquals(320, clip.getInt("width"));
        assertEquals(240, clip.getInt("height"));
        assertEquals("video/mp4", clip.getString("mime"));
    }

    @Test
    public void deleteCacheEmptiesTheTemporaryFolder() throws Exception {
        File temp = new File(FileHelper.getTempDirectoryPath(activity));
        Files.write(new File(temp, "left.jpg").toPath(), new byte[]{1});
        // A subfolder holding a file checks that deleteCache removes folders and their contents
        // too, not only top-level files.
        new File(temp, "dir").mkdir();
        Files.write(new File(temp, "dir/inner.jpg").toPath(), new byte[]{1});

        // Called without call(): nothing is awaited, so the folder must already be empty when the
        // call returns.
        Launch.call(activity, "ImagePicker", "deleteCache", "[{}]");
        assertEquals(0, temp.list().length);
    }

    @Test
    public void compressImageWritesAJpegUnderMaxSize() throws Exception {
        File large = picture(new File(activity.getFilesDir(), "large.png"), 1200, 1200, 0);
        // Guards the case: the 1200x1200 noisy PNG exceeds 1 MiB, so compression has work to do.
        assertTrue(large.length() > 1024 * 1024);
        // maxSize is in KiB: 100 means the result may be at most 100 * 1024 bytes, as the check
        // below asserts.
        PluginResult result = call("compressImage", "[{\"filePath\":\"" + large.getPath() + "\",\"maxSize\":100}]");
        File small = new File(result.getStrMessage());
        assertEquals(FileHelper.getTempDirectoryPath(activity), small.getParent());
        assertTrue(small.length() <= 100 * 1024);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(small.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        // Width stays 1200: the size limit is met without shrinking the picture.
        assertEquals(1200, options.outWidth);
    }

    @Test
    public void getPicturesWaitsForTheStoragePermissionAndCancelsWithoutPictures() throws Exception {
        // Without the permission the call waits: no result until the request is answered.
        Launch.call(activity, "ImagePicker", "getPictures", "[{}]");
        assertEquals(0, Launch.results.size());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        grantStorage();
        // Delivers the answer the activity would receive; with the permission granted and no
        // pictures on the device the plugin answers an ERROR.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(PluginResult.Status.ERROR.ordinal(), Launch.results.get(0).getStatus());
        assertEquals("No images selected", Launch.results.get(0).getStrMessage());

        // Android answers one request at a time: a new activity asks anew.
        shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Launch.start();
        Launch.call(activity, "ImagePicker", "getPictures", "[{}]");
        request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // A denied request answers the plugin's fixed message as its error text.
        assertEquals("授权失败，请重新授权！", Launch.results.get(0).getStrMessage());
    }

    @Test
    public void compressImageReadsFileUrlsScalesOnlyToBothSidesAndNeedsAPath() throws Exception {
        File source = picture(new File(activity.getFilesDir(), "source.jpg"), 200, 120, 0);
        File target = new File(activity.getFilesDir(), "target.jpg");
        PluginResult scaled = call("compressImage", "[{\"filePath\":\"file://" + source.getPath()
                + "\",\"maxSize\":50,\"targetFilePath\":\"" + target.getPath() + "\",\"targetWidth\":100,\"targetHeight\":50}]");
        assertEquals(target.getPath(), scaled.getStrMessage());
        Bitmap bitmap = BitmapFactory.decodeFile(target.getPath());
        assertEquals(100, bitmap.getWidth());
        assertEquals(50, bitmap.getHeight());

        // With only targetWidth there is no scaling, so the source keeps its width of 200.
        call("compressImage", "[{\"filePath\":\"" + source.getPath() + "\",\"maxSize\":50,\"targetFilePath\":\""
                + target.getPath() + "\",\"targetWidth\":100}]");
        assertEquals(200, BitmapFactory.decodeFile(target.getPath()).getWidth());

        PluginResult noPath = call("compressImage", "[{\"maxSize\":50}]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), noPath.getStatus());
        // The message JSONObject.getString throws for a missing key reaches the caller as it is.
        assertEquals("No value for filePath", noPath.getStrMessage());
    }

    @Test
    public void compressImageAnswersAnErrorForAFileThatIsNoPicture() throws Exception {
        File text = new File(activity.getFilesDir(), "note.jpg");
        Files.write(text.toPath(), "no picture".getBytes());
        // A file with bytes that are no picture and a missing file both answer "Cannot decode "
        // followed by the path as given.
        for (String path : new String[]{text.getPath(), text.getPath() + ".missing"}) {
            PluginResult result = call("compressImage", "[{\"filePath\":\"" + path + "\",\"maxSize\":50}]");
            assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
            assertEquals("Cannot decode " + path, result.getStrMessage());
        }
    }

    @Test
    public void aCompressStillReadingItsFileAnswersItsOwnCallerAfterASecondCall() throws Exception {
        File slow = new File(activity.getFilesDir(), "slow.png");
        // A named pipe: opening it for reading blocks until a writer appears, so the first
        // compression stays busy while the second runs.
        new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor();
        List<PluginResult> first = new CopyOnWriteArrayList<>();
        // Sent to the plugin with its own CallbackContext, so its result lands in first and not in
        // Launch.results.
        Launch.webView(activity).getPluginManager().getPlugin("ImagePicker").execute("compressImage",
                "[{\"filePath\":\"" + slow.getPath() + "\",\"maxSize\":50}]", new CallbackContext("first", Launch.webView(activity)) {
                    @Override
                    public void sendPluginResult(PluginResult result) {
                        first.add(result);
                    }
                });
        File source = picture(new File(activity.getFilesDir(), "source.jpg"), 40, 30, 0);
        // The second call answers while the first is still blocked on its file.
        assertEquals(PluginResult.Status.OK.ordinal(), call("compressImage", "[{\"filePath\":\"" + source.getPath() + "\",\"maxSize\":50}]").getStatus());

        picture(slow, 60, 20, 0); // the first call's file arrives only now
        // Polls up to 250 times 20 ms, five seconds, for the first call's answer.
        for (int i = 0; i < 250 && first.isEmpty(); i++) {
            Thread.sleep(20);
        }
        // Each caller gets exactly one result of its own: first holds the path of the 60-wide
        // picture, and Launch.results still holds only the second call's answer.
        assertEquals(1, first.size());
        assertEquals(60, BitmapFactory.decodeFile(first.get(0).getStrMessage()).getWidth());
        assertEquals(1, Launch.results.size());
    }
}
