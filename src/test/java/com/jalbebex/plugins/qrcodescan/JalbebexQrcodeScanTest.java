/*
 * Robolectric tests for the QR scan plugin. Before each test, start() grants camera and storage
 * permissions and launches the main activity. The tests call the scan, innerScan, repeatScan and
 * hideScan actions through Launch or the web view's PluginManager. They feed generated barcode
 * bitmaps or NV21 frames to the scanner views and check what the plugin sent, using sent() or the
 * scripts Launch records. waitFor drives the main looper while polling. The JpegFromNv21 shadow
 * applies to the whole class, so YuvImage JPEG encoding works off-device.
 */
package com.jalbebex.plugins.qrcodescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;

import cn.bingoogolapple.qrcode.core.BarcodeType;
import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.core.ScanResult;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;
import com.jalbebex.scm.Launch;
import com.jalbebex.scm.MainActivity;
import com.jalbebex.scm.R;

import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JalbebexQrcodeScanTest.JpegFromNv21.class)
public class JalbebexQrcodeScanTest {
    /**
     * Service name passed to every Launch.call and bridge.exec in this class.
     */
    private static final String SCAN = "JalbebexQrcodeScan";
    /**
     * Replaced before each test by start(), so no scanner state is carried from one test to the
     * next.
     */
    private MainActivity activity;

    /** The device's JPEG encoder, which Robolectric lacks: the frame's luma as a grey picture. */
    @Implements(YuvImage.class)
    public static class JpegFromNv21 {
        /**
         * Robolectric injects the YuvImage being shadowed here, which makes its width, height and
         * NV21 bytes readable.
         */
        @RealObject
        private YuvImage yuv;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            // Only the first width*height bytes are read, which is the NV21 luma plane; the chroma
            // bytes after it are ignored.
            int[] pixels = new int[yuv.getWidth() * yuv.getHeight()];
            for (int i = 0; i < pixels.length; i++) {
                // The byte is masked to 0..255 and multiplied by 0x010101 to copy it into red,
                // green and blue, and full alpha is ORed on; for example, luma 0x80 becomes
                // 0xff808080.
                pixels[i] = 0xff000000 | (yuv.getYuvData()[i] & 0xff) * 0x010101;
            }
            // The rect argument is not used, so the whole frame is encoded at the requested
            // quality into the caller's stream.
            return Bitmap.createBitmap(pixels, yuv.getWidth(), yuv.getHeight(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }

    @Before
    public void start() throws Exception {
        // Granted before launch so the plugin's permission checks pass;
        // aDeniedPermissionFailsWithError20 denies CAMERA again to test refusal.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Launch.start();
    }

    /**
     * Draws text as a black-on-white bitmap of ZXing's bit matrix: 160x160 for QR and 160x60 for
     * linear formats. It is package-visible so ScanMultiActivityTest reuses it.
     */
    static Bitmap code(BarcodeFormat format, String text) throws Exception {
        BitMatrix m = new MultiFormatWriter().encode(text, format, 160, format == BarcodeFormat.QR_CODE ? 160 : 60);
        Bitmap bitmap = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) {
                bitmap.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    /**
     * Polls up to 250 times. Each round advances the main looper by 20 ms and also sleeps 20 ms of
     * real time, giving roughly five seconds before the AssertionError. The first non-null value
     * that is not Boolean.FALSE is returned, so Boolean suppliers wait for true and others wait
     * for non-null.
     */
    static <T> T waitFor(Supplier<T> found) throws Exception {
        for (int i = 0; i < 250; i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T t = found.get();
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
        }
        throw new AssertionError("timed out");
    }

    /** The JSON results sent, as "text format cancelled", and the errors, as their message. */
    static List<String> sent() throws Exception {
        // Walks Launch.results in order and skips anything that is neither an OK JSON result nor
        // an error. A cancel from scan reads "  true" because its text and format print empty.
        List<String> sent = new ArrayList<>();
        for (PluginResult r : Launch.results) {
            // PluginResult keeps its status as an int, so it is compared with the enum ordinal.
            if (r.getStatus() == PluginResult.Status.OK.ordinal() && r.getMessageType() == PluginResult.MESSAGE_TYPE_JSON) {
                JSONObject o = new JSONObject(r.getMessage());
                sent.add(o.getString("text") + " " + o.get("format") + " " + o.get("cancelled"));
            } else if (r.getStatus() == PluginResult.Status.ERROR.ordinal()) {
                // String errors use getStrMessage to get the bare text, such as 参数错误, instead of
                // the JSON-quoted getMessage; other errors, such as the numeric 20, use
                // getMessage.
                sent.add(r.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? r.getStrMessage() : r.getMessage());
            }
        }
        return sent;
    }

    /**
     * Returns the web view's last child, which is the most recently added overlay. If children
     * already exist, the current last one is returned at once.
     */
    private ViewGroup overlay() throws Exception {
        ViewGroup web = (ViewGroup) Launch.webView(activity).getView();
        return waitFor(() -> web.getChildCount() > 0 ? (ViewGroup) web.getChildAt(web.getChildCount() - 1) : null);
    }

    /**
     * Calls scan, takes the ScanActivity intent the plugin started for a result and builds that
     * activity from it, then runs the user step. It hands the activity's result code and intent
     * back to the main activity so the plugin can answer.
     */
    private ShadowActivity.IntentForResult scanTo(Runnable user) throws Exception {
        Launch.call(activity, SCAN, "scan", "[]");
        ShadowActivity.IntentForResult started = waitFor(() -> shadowOf(activity).getNextStartedActivityForResult());
        ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class, started.intent).setup();
        user.run();
        // The user step must finish ScanActivity; otherwise the result handed back would be empty.
        assertTrue(scan.get().isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(scan.get()).getResultCode(),
            shadowOf(scan.get()).getResultIntent());
        return started;
    }

    @Test
    public void scanAnswersTheDecodedCodeOrACancel() throws Exception {
        Bitmap qr = code(BarcodeFormat.QR_CODE, "A-1");
        // ScanActivity shows a ScanDialog, and the latest dialog's RemoteView receives the code
        // frame.
        scanTo(() -> ((ScanDialog) ShadowDialog.getLatestDialog()).getRemoteView().cameraFrame(qr));
        // Clicking btnOk gives the cancel, the "  true" entry below.
        scanTo(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick());
        assertEquals(List.of("A-1 " + HmsScan.QRCODE_SCAN_TYPE + " false", "  true"), sent());
    }

    @Test
    public void innerScanSendsEachNewCodeAndARepeatAfterASecondUntilHidden() throws Exception {
        Launch.call(activity, SCAN, "innerScan", "[{\"width\":200,\"height\":300}]");
        ViewGroup scanView = overlay();
        // At the default density, the given height of 300 comes out as 300 pixels; the xhdpi test
        // shows these values are taken as dp.
        assertEquals(300, scanView.getLayoutParams().height);
        // The innerScan camera view is the first child of rim1.
        RemoteView remote = (RemoteView) ((ViewGroup) scanView.findViewById(R.id.rim1)).getChildAt(0);
        Bitmap a = code(BarcodeFormat.QR_CODE, "A");
        Bitmap b = code(BarcodeFormat.CODE_128, "B");
        // A is sent and B is sent, but the second B within a second is dropped. After the 1.1 s
        // real sleep, B is sent again, for three results in total.
        remote.cameraFrame(a);
        remote.cameraFrame(b);
        remote.cameraFrame(b);
        Thread.sleep(1100);
        remote.cameraFrame(b);
        String sentB = "B " + HmsScan.CODE128_SCAN_TYPE + " false";
        assertEquals(List.of("A " + HmsScan.QRCODE_SCAN_TYPE + " false", sentB, sentB), sent());

        // hideScan must be a known action, so no INVALID_ACTION appears. The overlay is emptied,
        // and a later frame adds nothing, so the count stays at 3.
        Launch.call(activity, SCAN, "hideScan", "[]");
        assertTrue(Launch.results.stream().noneMatch(r -> r.getStatus() == PluginResult.Status.INVALID_ACTION.ordinal()));
        assertEquals(0, scanView.getChildCount());
        remote.cameraFrame(a);
        assertEquals(3, sent().size());
    }

    @Test
    public void repeatScanShowsItsScannerOverTheWebViewAndSendsCameraCodesUntilHidden() throws Exception {
        // Counts live threads named DecodeThread. The baseline is taken before repeatScan so the
        // final wait can see the scanner's thread go away.
        Supplier<Long> decodeThreads = () -> Thread.getAllStackTraces().keySet().stream()
            .filter(t -> t.getName().equals("DecodeThread")).count();
        long threads = decodeThreads.get();
        Launch.call(activity, SCAN, "repeatScan", "[{\"width\":240,\"height\":320,\"right\":5}]");
        ViewGroup scanView = overlay();
        HuaweiView huawei = scanView.findViewById(R.id.scanView);
        assertEquals(240, huawei.getLayoutParams().width);
        assertEquals(5, ((ViewGroup.MarginLayoutParams) huawei.getLayoutParams()).rightMargin);
        // QRCodeView's camera is private, so reflection reads it to reach Robolectric's
        // ShadowCamera and drive preview callbacks.
        Field field = QRCodeView.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        ShadowCamera camera = shadowOf((Camera) field.get(huawei));
        assertTrue(camera.isPreviewing());

        // An NV21 frame of the preview size (240x320) with a code in its luma.
        Bitmap qr = code(BarcodeFormat.QR_CODE, "R-2");
        // NV21 is width*height luma bytes plus half as many chroma bytes: 240*320*3/2 = 115200.
        // Filling with 255 makes the frame white.
        byte[] nv21 = new byte[240 * 320 * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 160; y++) {
                // The 160x160 code is centred: (240-160)/2 = 40 columns in and (320-160)/2 = 80
                // rows down. Casting the pixel to byte keeps its blue channel, so black gives 0
                // and white gives 255.
                nv21[x + 40 + (y + 80) * 240] = (byte) qr.getPixel(x, y);
            }
        }
        camera.invokePreviewCallback(nv21);
        // More than one result must arrive. sent() then lists only the decoded code, so the other
        // entry is neither an OK JSON result nor an error.
        waitFor(() -> Launch.results.size() > 1);
        assertEquals(List.of("R-2 0 false"), sent());

        Launch.call(activity, SCAN, "hideScan", "[]");
        // hideScan detaches the overlay and releases the camera.
        assertNull(scanView.getParent());
        assertTrue(camera.isReleased());
        // The scanner's decode thread ends with it.
        waitFor(() -> decodeThreads.get() == threads);
    }

    @Test
    public void hideScanBeforeTheScannerShowsOrTwiceBeforeItsTeardownRuns() throws Exception {
        // bridge.exec runs actions with callback ids ("r", "h") as the page would.
        PluginManager bridge = Launch.webView(activity).getPluginManager();
        ViewGroup web = (ViewGroup) Launch.webView(activity).getView();
        int children = web.getChildCount();
        // The bridge calls repeatScan and hideScan before repeatScan's scanner reaches the UI thread.
        bridge.exec(SCAN, "repeatScan", "r", "[{\"width\":240,\"height\":320}]");
        bridge.exec(SCAN, "hideScan", "h", "[]");
        // Lets the queued UI work run over 25 idles with short real sleeps; an unchanged child
        // count shows the early hideScan kept the scanner from ever appearing.
        for (int i = 0; i < 25; i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(children, web.getChildCount());
        // Off the UI thread, as the bridge runs, two hideScans post their teardowns before either runs.
        Launch.call(activity, SCAN, "innerScan", "[{\"width\":200,\"height\":300}]");
        // Both hideScans run on one background thread, which is joined before the looper idles, so
        // both teardowns are queued before either runs.
        Thread hides = new Thread(() -> {
            bridge.exec(SCAN, "hideScan", "h1", "[]");
            bridge.exec(SCAN, "hideScan", "h2", "[]");
        });
        hides.start();
        hides.join();
        shadowOf(Looper.getMainLooper()).idle();
        // A new innerScan after the double teardown must be accepted; an empty sent() means
        // neither a busy error nor a parameter error came back.
        Launch.call(activity, SCAN, "innerScan", "[{\"width\":200,\"height\":300}]");
        assertEquals(List.of(), sent());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void repeatScanAndInnerScanTakeTheirTopInDp() throws Exception {
        // The status bar height in pixels, read from the platform dimen.
        int bar = activity.getResources().getDimensionPixelSize(
            activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        Launch.call(activity, SCAN, "repeatScan", "[{\"width\":200,\"height\":300,\"top\":60}]");
        // A top of 60 dp at xhdpi (2x) is 120 px, and the status bar height is added to that to
        // give the overlay's translationY.
        assertEquals(120 + bar, overlay().getTranslationY(), 0);
        Launch.call(activity, SCAN, "hideScan", "[]");
        Launch.call(activity, SCAN, "innerScan", "[{\"width\":200,\"height\":300,\"top\":60}]");
        assertEquals(120 + bar, overlay().getTranslationY(), 0);
    }

    @Test
    public void scanDialogTellsItsListenerOneResultErrorOrCancel() throws Exception {
        // Records each listener call in order, so extra calls would show up as extra entries.
        List<String> heard = new ArrayList<>();
        ScanDialog.OnResultCallbackListener listener = new ScanDialog.OnResultCallbackListener() {
            public void onCancel() {
                heard.add("cancel");
            }

            public void onError(int errorCode) {
                heard.add("error");
            }

            public void onResult(HmsScan hmsScan) {
                heard.add(hmsScan.getOriginalValue());
            }
        };
        // Round 0 sends two code frames, round 1 sends two null frames (an error) and round 2
        // makes two btnOk clicks (a cancel). Each round must produce one callback, so D1 never
        // appears, and must close the dialog.
        for (int i = 0; i < 3; i++) {
            ScanDialog dialog = ScanDialog.create(activity).open();
            dialog.forResult(listener);
            for (int twice = 0; twice < 2; twice++) {
                if (i == 0) {
                    dialog.getRemoteView().cameraFrame(code(BarcodeFormat.QR_CODE, "D" + twice));
                } else if (i == 1) {
                    dialog.getRemoteView().cameraFrame(null);
                } else {
                    dialog.findViewById(R.id.btnOk).performClick();
                }
            }
            assertFalse(dialog.isShowing());
        }
        assertEquals(List.of("D0", "error", "cancel"), heard);
    }

    @Test
    public void innerScanNeedsWidthAndHeightAndRunsOneAtATime() throws Exception {
        Launch.call(activity, SCAN, "innerScan", "[{\"width\":200}]");
        // A missing height is refused with this error string.
        assertEquals(List.of("参数错误"), sent());
        // Through the bridge, with its callbacks: a refused second call leaves the first one's scanner answering it.
        PluginManager bridge = Launch.webView(activity).getPluginManager();
        // inner1 gets GATE-3 with keepCallback true. inner2 is refused with status 9 (ERROR) and
        // 正在扫码中, and keepCallback false. GATE-4 then still goes to inner1, as the recorded scripts
        // show.
        String args = "[{\"width\":300,\"height\":200,\"left\":0,\"right\":0,\"top\":60}]";
        bridge.exec(SCAN, "innerScan", "inner1", args);
        RemoteView remote = (RemoteView) ((ViewGroup) overlay().findViewById(R.id.rim1)).getChildAt(0);
        remote.cameraFrame(code(BarcodeFormat.QR_CODE, "GATE-3"));
        bridge.exec(SCAN, "innerScan", "inner2", args);
        remote.cameraFrame(code(BarcodeFormat.QR_CODE, "GATE-4"));
        String gate = "cordova.callbackFromNative('inner1',true,1,[{\"text\":\"GATE-%d\",\"format\":"
            + HmsScan.QRCODE_SCAN_TYPE + ",\"cancelled\":false}],true);";
        assertEquals(List.of(String.format(gate, 3), "cordova.callbackFromNative('inner2',false,9,[\"正在扫码中\"],false);",
            String.format(gate, 4)), Launch.scripts);
    }

    @Test
    public void aDeniedPermissionFailsWithError20() throws Exception {
        // With CAMERA denied, scan asks for it. A simulated refusal makes the plugin send the
        // error 20.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Launch.call(activity, SCAN, "scan", "[]");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.CAMERA), List.of(asked.requestedPermissions));
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("20"), sent());
    }

    @Test
    public void decodesOnlyTheFormatsTheBarcodeTypeNames() throws Exception {
        // The view is built directly without a camera. After each setType, processBitmapData
        // decodes synchronously and returns null when nothing is found, which text() turns into
        // null.
        HuaweiView view = new HuaweiView(activity, null);
        Bitmap qr = code(BarcodeFormat.QR_CODE, "Q");
        Bitmap bar = code(BarcodeFormat.CODE_128, "C");
        String[][] expected = {{"Q", null}, {null, "C"}, {"Q", "C"}};
        BarcodeType[] types = {BarcodeType.ONLY_QR_CODE, BarcodeType.ONLY_CODE_128, BarcodeType.ALL};
        for (int i = 0; i < types.length; i++) {
            view.setType(types[i], 0);
            assertEquals(expected[i][0], text(view, qr));
            assertEquals(expected[i][1], text(view, bar));
        }
    }

    /**
     * Returns the decoded text, or null when the view finds no code.
     */
    private static String text(HuaweiView view, Bitmap bitmap) {
        ScanResult result = view.processBitmapData(bitmap);
        return result == null ? null : result.getResult();
    }
}
