/*
 * Checks, for each device product name, which broadcasts the Scanner plugin's singleShoot sends,
 * and that a scanner broadcast sent afterwards reaches the page as one scanCode document event.
 * Each row of products() is passed to the constructor, and the test runs once per row.
 */
package com.jalbebex.scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.jalbebex.scm.Launch;
import com.jalbebex.scm.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Per ro.build.product: the broadcasts singleShoot sends, and the scanner broadcast that reaches the page. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScannerBroadcastTest {
    private static final String SUNMI = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED";
    private static final String UROVO = "android.intent.ACTION_DECODE_DATA";
    private static final String SEUIC = "com.android.server.scannerservice.broadcast";

    /**
     * The {0} pattern labels each run with the row's product name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> products() {
        // Columns: product, the comma-joined actions singleShoot must send, the scan action, its
        // extra key, the scanned value and the text the page must get. An empty second column
        // means no broadcast at all, and the last row expects only the text before the line break.
        return Arrays.asList(new Object[][] {
            {"QS-I50P", "android.intent.action.BARCODESCAN,android.intent.action.BARCODEOUTPUT",
                "android.intent.action.SCANRESULT", "value", "6901234567892", "6901234567892"},
            {"L2", "", SUNMI, "data", "A-1", "A-1"},
            {"V2_PRO", "", SUNMI, "data", "A-1", "A-1"},
            {"sp3136", "", SUNMI, "data", "A-1", "A-1"},
            {"msm8916_32", UROVO, UROVO, "barcode", new byte[] {'4', '2', (byte) 0xE9}, "42\u00e9"},
            {"bird_k62v1_64_bsp", SEUIC, SEUIC, "scannerdata", "690123\nEND", "690123"},
        });
    }

    private final String product, enabling, action, extra, expected;
    /**
     * Declared as Object because a row holds either a String or a byte array.
     */
    private final Object value;

    public ScannerBroadcastTest(String product, String enabling, String action, String extra, Object value,
            String expected) {
        this.product = product;
        this.enabling = enabling;
        this.action = action;
        this.extra = extra;
        this.value = value;
        this.expected = expected;
    }

    @Test
    public void singleShootEnablesAndTheBroadcastReachesThePage() throws Exception {
        // Set before the activity starts, so the plugin sees this product whenever it reads the
        // property.
        ShadowSystemProperties.override("ro.build.product", product);
        MainActivity activity = Launch.start();
        Launch.call(activity, "Scanner", "singleShoot", "[]");
        assertEquals("success", Launch.results.get(0).getStrMessage());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(enabling, sent.stream().map(Intent::getAction).collect(Collectors.joining(",")));
        if (!enabling.isEmpty()) {
            // The false default makes a missing extra fail, so the first broadcast must carry true
            // under its own action.
            assertEquals(true, sent.get(0).getBooleanExtra(sent.get(0).getAction(), false));
        }

        Intent scan = new Intent(action);
        // The cast picks the matching putExtra overload, so the receiver gets the extra in the
        // row's own type.
        if (value instanceof byte[]) {
            scan.putExtra(extra, (byte[]) value);
        } else {
            scan.putExtra(extra, (String) value);
        }
        activity.sendBroadcast(scan);
        // The plugin's receiver runs only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("cordova.fireDocumentEvent('scanner.scanCode',{'value':\"" + expected + "\"})"),
                Launch.scripts);
    }
}
