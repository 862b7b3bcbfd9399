/*
 * Robolectric tests for ScanMultiActivity, a tabbed scan screen. It opens with a parcelled list of
 * ScanModel tabs, default tab 1, an optional camera model, a scene number and a description. Each
 * test drives the screen by a camera frame, tab click, album pick or button press. answer() then
 * checks the finish with result code 2 and reads back the ScanModel the caller would get after the
 * intent goes through a Parcel.
 */
package com.jalbebex.plugins.qrcodescan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;
import com.jalbebex.scm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanMultiActivityTest {
    /**
     * Each model's description is "desc " plus its name, so the tests can see which tab's
     * description is shown.
     */
    private static ScanModel model(String name, int type) {
        ScanModel m = new ScanModel();
        m.setName(name);
        m.setDesc("desc " + name);
        m.setType(type);
        return m;
    }

    /** Opens the screen as a caller does: tab B (index 1) selected. */
    private static ScanMultiActivity open(int scene, ScanModel camera, ScanModel... tabs) {
        // The tabs are sent as a parcelable ArrayList; the camera extra may be null, which leaves
        // the screen without a camera model.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanMultiActivity.class)
            .putParcelableArrayListExtra(Constant.INTENT_MULTI_SCAN_LIST, new ArrayList<>(Arrays.asList(tabs)))
            .putExtra(Constant.INTENT_MULTI_SCAN_DEFAULT, 1)
            .putExtra(Constant.INTENT_MULTI_SCAN_CAMERA, camera)
            .putExtra(Constant.INTENT_MULTI_SCAN_SCENE, scene)
            .putExtra(Constant.INTENT_MULTI_SCAN_DESC, "扫码支付");
        // setup() runs create, start and resume. Idling then runs posted work such as the
        // RecyclerView layout, without which tab() would find no view holders.
        ScanMultiActivity activity = Robolectric.buildActivity(ScanMultiActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ScanMultiActivity open(int scene) {
        // Two type-1 tabs, A and B, with no camera model.
        return open(scene, null, model("A", 1), model("B", 1));
    }

    /** The screen's answer as the caller receives it, through a Parcel. */
    private static ScanModel answer(Activity activity) {
        // Advances the main looper 250 ms so a delayed finish can run before the screen is checked
        // to be finishing with result code 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(activity.isFinishing());
        assertEquals(2, shadowOf(activity).getResultCode());
        // Round-trips the result intent through a Parcel so ScanModel passes through its
        // Parcelable code. The class loader must be set before the custom extra can be read.
        Parcel parcel = Parcel.obtain();
        shadowOf(activity).getResultIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent back = Intent.CREATOR.createFromParcel(parcel);
        back.setExtrasClassLoader(ScanModel.class.getClassLoader());
        return back.getParcelableExtra(Constant.INTENT_MULTI_RESULT_SCAN_CAMERA);
    }

    private static RemoteView camera(Activity activity) {
        // The camera view is the first child of the rim container.
        return (RemoteView) ((ViewGroup) activity.findViewById(R.id.rim)).getChildAt(0);
    }

    private static View tab(Activity activity, int position) {
        RecyclerView tabs = activity.findViewById(R.id.recycleView);
        // This returns a holder only for laid-out positions, which open() ensures by idling.
        return tabs.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String desc(Activity activity) {
        return ((TextView) activity.findViewById(R.id.scan_desc)).getText().toString();
    }

    /** Answers the album pick the screen started with a picture saved on storage. */
    private static void pick(Activity activity, Bitmap picture) throws Exception {
        // Takes the pick the screen started, which must be ACTION_PICK. It saves the picture as a
        // PNG in app storage and answers RESULT_OK with its file Uri.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        File file = new File(activity.getExternalFilesDir(null), "pick.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void aCodeTheCameraSeesAnswersTheSelectedTabWithItsValue() throws Exception {
        ScanMultiActivity activity = open(1);
        // In scene 1, a decoded frame answers the selected tab B, carrying the value and the HMS
        // format.
        camera(activity).cameraFrame(JalbebexQrcodeScanTest.code(BarcodeFormat.QR_CODE, "P-7"));
        ScanModel answer = answer(activity);
        assertEquals("B", answer.getName());
        assertEquals("P-7", answer.getValue());
        assertEquals(HmsScan.QRCODE_SCAN_TYPE, answer.getFormat());
    }

    @Test
    public void sceneZeroShowsTheIntentDescriptionAndATabOrACodeAnswersAtOnce() throws Exception {
        ScanMultiActivity activity = open(0);
        assertEquals("扫码支付", desc(activity));
        // Scene 0 hides the album and camera entries.
        assertEquals(View.GONE, activity.findViewById(R.id.image_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.camera_view).getVisibility());
        // In scene 0, a tab click answers that tab at once with no value.
        tab(activity, 0).performClick();
        ScanModel answer = answer(activity);
        assertEquals("A", answer.getName());
        assertNull(answer.getValue());

        activity = open(0);
        camera(activity).cameraFrame(JalbebexQrcodeScanTest.code(BarcodeFormat.QR_CODE, "S-1"));
        answer = answer(activity);
        // A camera code in scene 0 answers a fixed name, 扫一扫, with the intent's description, type
        // 1 and the decoded value.
        assertEquals("扫一扫 扫码支付 1 S-1", answer.getName() + " " + answer.getDesc() + " " + answer.getType() + " " + answer.getValue());
    }

    @Test
    public void sceneOneShowsTheAlbumAndATabClickOnlyChangesTheDescriptionUntilClosed() throws Exception {
        ScanMultiActivity activity = open(1);
        assertEquals("desc B", desc(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_view).getVisibility());
        // In scene 1, a tab click only changes the description and the highlight: white for the
        // selected title, grey for the others.
        tab(activity, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("desc A", desc(activity));
        assertEquals(Color.WHITE, ((TextView) tab(activity, 0).findViewById(com.sch.share.R.id.title)).getCurrentTextColor());
        assertEquals(Color.GRAY, ((TextView) tab(activity, 1).findViewById(com.sch.share.R.id.title)).getCurrentTextColor());
        assertFalse(activity.isFinishing());
        // The close button is what finishes the screen in scene 1.
        activity.findViewById(R.id.image_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTabOfType2InSceneZeroOpensTheAlbumAndAnswersItWithThePicturesCode() throws Exception {
        ScanMultiActivity activity = open(0, null, model("A", 2), model("B", 1));
        // A type-2 tab in scene 0 starts the album pick instead of answering, and the picked
        // picture's code becomes the value.
        tab(activity, 0).performClick();
        pick(activity, JalbebexQrcodeScanTest.code(BarcodeFormat.QR_CODE, "G-3"));
        ScanModel answer = answer(activity);
        assertEquals("A 2 G-3", answer.getName() + " " + answer.getType() + " " + answer.getValue());
    }

    @Test
    public void anAlbumPictureWithNoCodeAnswersTheSelectedTabWithoutAValue() throws Exception {
        ScanMultiActivity activity = open(1);
        activity.findViewById(R.id.image_view).performClick();
        // peek leaves the pick queued, so pick() can take the same request again after the
        // cancelled answer.
        ShadowActivity.IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
        // A cancelled pick keeps the screen open.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        Bitmap blank = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        // A plain white picture has no code, so the answer is tab B without a value.
        blank.eraseColor(Color.WHITE);
        pick(activity, blank);
        ScanModel answer = answer(activity);
        assertEquals("B", answer.getName());
        assertNull(answer.getValue());
    }

    @Test
    public void theCameraEntryAnswersItsModelAtOnce() throws Exception {
        // A camera model makes the camera entry visible, and a click answers that model.
        ScanMultiActivity activity = open(0, model("C", 3), model("A", 1), model("B", 1));
        View entry = activity.findViewById(R.id.camera_view);
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();
        assertEquals("C", answer(activity).getName());
    }

    @Test
    public void theFlashButtonShowsInTheDarkAndItsIconFollowsTheLight() throws Exception {
        ScanMultiActivity activity = open(1);
        ImageView flash = activity.findViewById(R.id.flush_btn);
        assertEquals(View.GONE, flash.getVisibility());
        Bitmap dark = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        dark.eraseColor(Color.BLACK);
        // An all-black frame counts as dark and reveals the flash button; each click then flips
        // its icon between on and off.
        camera(activity).cameraFrame(dark);
        assertEquals(View.VISIBLE, flash.getVisibility());
        flash.performClick();
        assertEquals(centre(activity.getDrawable(R.drawable.flashlight_on)), centre(flash.getDrawable()));
        flash.performClick();
        assertEquals(centre(activity.getDrawable(R.drawable.flashlight_off)), centre(flash.getDrawable()));
    }

    /**
     * The drawable instances differ, so icons are compared by their centre pixel.
     */
    private static int centre(Drawable drawable) {
        Bitmap icon = ((BitmapDrawable) drawable).getBitmap();
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }
}
