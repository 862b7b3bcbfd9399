/*
 * Drives the Tools, SaveImageToAlbum, Scanner and JalbebexVideo plugins through MainActivity with
 * Launch, and checks their results and side effects. serve() starts a loopback HTTP server for
 * each download test, and stopServer shuts it after every test. answer() plays the user's reply to
 * the last permission dialog. album() empties the folder the plugin saves into, so each file count
 * starts at zero. Calls that finish later are followed by Launch.await, which idles the main
 * looper until a final result arrives.
 */
package com.jalbebex.scm;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.jalbebex.lib.video.PlayActivity;
import com.jalbebex.lib.video.PlayBackActivity;
import com.jalbebex.saveImage.SaveImageToAlbum;
import com.sun.net.httpserver.HttpServer;
import com.zltd.decoder.DecoderManager;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/** Tools, SaveImageToAlbum, Scanner's scan engine and JalbebexVideo, called through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * The body served for every found image; each saved file must equal it byte for byte.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    private HttpServer server;
    /**
     * The flag is written on the server's handler thread and read by the test thread, hence
     * volatile.
     */
    private volatile boolean downloadOnMain;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Serves IMAGE at /img/pic.* on this machine, breaks off after a part of it at /img/cut.png and answers 404
     * elsewhere; notes a download made on the main thread. Returns the base URL.
     */
    private String serve() throws Exception {
        // Port 0 lets the system choose a free port, and the loopback address keeps the server
        // local.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The handler samples the main thread's stack while the request is served, so it is
            // true only if getImageStream is running on the main thread. The |= keeps it true once
            // it has been seen.
            downloadOnMain |= Arrays.stream(Looper.getMainLooper().getThread().getStackTrace())
                    .anyMatch(e -> e.getMethodName().equals("getImageStream"));
            boolean found = exchange.getRequestURI().getPath().matches("/img/pic\\.(png|jpg)");
            boolean cut = exchange.getRequestURI().getPath().equals("/img/cut.png");
            // With HttpServer a length of 0 means a chunked body of any size, and -1 means no
            // body. So pic.png gets 7 bytes, cut.png gets chunks, and anything else gets a bare
            // 404.
            exchange.sendResponseHeaders(found || cut ? 200 : 404, found ? IMAGE.length : cut ? 0 : -1);
            exchange.getResponseBody().write(found || cut ? IMAGE : new byte[0]);
            if (cut) {
                exchange.getResponseBody().flush();
                // The exception comes after the flush and before close, so the client receives
                // part of the body and then a broken transfer.
                throw new IllegalStateException("connection lost");
            }
            exchange.close();
        });
        server.start();
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    /** Answers the last permission request as the user does. */
    private static void answer(Activity activity, boolean grant) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            // Granting in the shadow application comes first, so the plugin's later permission
            // checks pass.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The reply goes back as the result of the permission request's started activity, with one
        // grant or deny code per requested permission.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File album() throws Exception {
        // ALBUM_PATH is read by reflection, so the test looks exactly where the plugin saves.
        Field path = SaveImageToAlbum.class.getDeclaredField("ALBUM_PATH");
        path.setAccessible(true);
        File album = new File((String) path.get(null));
        album.getParentFile().mkdirs();
        // Files left by an earlier test are deleted. A missing folder yields an empty loop.
        for (File old : album.exists() ? album.listFiles() : new File[0]) {
            old.delete();
        }
        return album;
    }

    private static String first() {
        // Returns null instead of throwing when no result has arrived, so assertions report the
        // missing answer.
        return Launch.results.isEmpty() ? null : Launch.results.get(0).getStrMessage();
    }

    @Test
    public void toolsAnswersSuccessAndAsksForPhoneStateOnce() throws Exception {
        MainActivity activity = Launch.start();
        Launch.call(activity, "Tools", "getDeviceInfo", "[]");
        assertEquals("success", first());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {READ_PHONE_STATE}, request.requestedPermissions);
        answer(activity, false);
        assertEquals(1, Launch.results.size());
        // The same request object shows the denial led to no second request and no second result.
        assertEquals(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void savesTheImageUnderItsNameWithoutTheOssQueryAndAsksTheMediaScanner() throws Exception {
        String base = serve();
        File album = album();
        MainActivity activity = Launch.start();
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The query after the question mark must not reach the file name, which is pic plus up to
        // four digits plus .png. The server matches only the path, so it still serves the image.
        Launch.call(activity, "SaveImageToAlbum", "SaveImageToAlbum",
                new JSONArray().put(base + "/img/pic.png?x-oss-process=image/resize,w_100").toString());
        Launch.await(5000);
        assertEquals(PluginResult.Status.OK.ordinal(), Launch.results.get(0).getStatus());
        File[] saved = album.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName(), saved[0].getName().matches("pic\\d{1,4}\\.png"));
        assertArrayEquals(IMAGE, Files.readAllBytes(saved[0].toPath()));
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());
    }

    @Test
    public void cutsTheScaleAndFailsWithoutExtensionOrImage() throws Exception {
        String base = serve();
        File album = album();
        MainActivity activity = Launch.start();
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The server's pattern rejects pic.jpg@2x, so the OK case passes only if the plugin cuts
        // the @2x before downloading. The other three cases lack an extension, get a 404, or break
        // mid-body.
        String[][] cases = {{"/img/pic.jpg@2x", "OK"}, {"/img/pic", "保存失败"}, {"/img/missing.jpg", "保存失败"},
                {"/img/cut.png", "保存失败"}};
        for (String[] c : cases) {
            // Clearing the results lets first() read this case's answer alone.
            Launch.results.clear();
            Launch.call(activity, "SaveImageToAlbum", "SaveImageToAlbum", new JSONArray().put(base + c[0]).toString());
            Launch.await(5000);
            assertEquals(c[0], c[1], first());
            File[] saved = album.listFiles();
            // Still one file after each failing case, so a failed save, even a partial download,
            // leaves nothing behind.
            assertEquals(c[0], 1, saved.length);
            assertTrue(saved[0].getName(), saved[0].getName().matches("pic\\d{1,4}\\.jpg"));
            assertArrayEquals(IMAGE, Files.readAllBytes(saved[0].toPath()));
        }
    }

    @Test
    public void savesOnlyOnceTheStoragePermissionIsGranted() throws Exception {
        String args = new JSONArray().put(serve() + "/img/pic.jpg").toString();
        File album = album();
        MainActivity activity = Launch.start();
        // Both rounds start without the permission, so each call must answer noPermission and ask
        // for storage again. Only the answer decides whether the save then runs.
        for (boolean grant : new boolean[] {false, true}) {
            Launch.results.clear();
            Launch.call(activity, "SaveImageToAlbum", "SaveImageToAlbum", args);
            Launch.await(5000);
            assertEquals("noPermission", first());
            assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE},
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            // Clearing the results before answering makes await wait for the result of the
            // replayed save.
            Launch.results.clear();
            answer(activity, grant);
            Launch.await(5000);
            // After a denial no file exists. After the grant the save runs without a new call.
            assertEquals(grant, new File(album, "pic.jpg").exists());
        }
        assertArrayEquals(IMAGE, Files.readAllBytes(new File(album, "pic.jpg").toPath()));
        // The download must never run on the main thread while it is inside getImageStream.
        assertFalse(downloadOnMain);
    }

    @Test
    public void scanEngineReadsTheLabelOnSingleShootAndAnEmptyScanSendsNothing() throws Exception {
        // Under this product, singleShoot reads through DecoderManager.
        ShadowSystemProperties.override("ro.build.product", "rk3288");
        MainActivity activity = Launch.start();
        Launch.call(activity, "Scanner", "singleShoot", "[]");
        assertEquals("success", first());
        // With no label shown yet, singleShoot still succeeds but sends the page nothing.
        assertEquals(Collections.emptyList(), Launch.scripts);

        // Once a label is shown, the next singleShoot must send exactly one scanCode event
        // carrying its code.
        DecoderManager.getInstance().showLabel("6901234567892", "EAN13");
        Launch.call(activity, "Scanner", "singleShoot", "[]");
        assertEquals(Arrays.asList("cordova.fireDocumentEvent('scanner.scanCode',{'value':\"6901234567892\"})"),
                Launch.scripts);
    }

    private static void openVideo(MainActivity activity, String type) throws Exception {
        Launch.results.clear();
        // Arguments in order: key, token, stream URL and a type string, which is JSON in the
        // accepted cases.
        Launch.call(activity, "JalbebexVideo", "openServiceVideo", new JSONArray().put("key").put("token")
                .put("rtmp://cam/live").put(type).toString());
        Launch.await(5000);
    }

    @Test
    public void opensTheLivePlayerWhichPlaysTheUrl() throws Exception {
        MainActivity activity = Launch.start();
        // Both permissions are granted in advance, so the call opens the player at once without a
        // request.
        shadowOf(activity.getApplication()).grantPermissions(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE);
        openVideo(activity, new JSONObject().put("title", "Door").put("type", "live").toString());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("OK", first());
        assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("key", intent.getStringExtra("AppKey"));
        assertEquals("token", intent.getStringExtra("AccessToekn"));

        PlayActivity player = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
        // The player's VideoView is the first child of its content view.
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("rtmp://cam/live", shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
    }

    @Test
    public void recOpensThePlayBackAndAnythingButJsonIsRefused() throws Exception {
        MainActivity activity = Launch.start();
        shadowOf(activity.getApplication()).grantPermissions(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE);
        // The rec type opens PlayBackActivity and passes the URL under play_url.
        openVideo(activity, "{\"type\":\"rec\"}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayBackActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("rtmp://cam/live", intent.getStringExtra("play_url"));

        openVideo(activity, "rec");
        assertEquals("JSON对象参数有误", first());
        // The earlier intent was already taken, so null here means the refused call started
        // nothing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void videoAsksForPermissionsAndReplaysTheCallOnceGranted() throws Exception {
        MainActivity activity = Launch.start();
        // Without permissions there is no result yet, and both permissions are requested together.
        openVideo(activity, "{}");
        assertTrue(Launch.results.isEmpty());
        assertArrayEquals(new String[] {READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answer(activity, false);
        assertEquals("授权失败，请重新授权", first());

        // The call is repeated, and the grant then replays it. An empty JSON object ends in the
        // live player.
        openVideo(activity, "{}");
        answer(activity, true);
        Launch.await(5000);
        assertEquals("OK", first());
        assertEquals(PlayActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
