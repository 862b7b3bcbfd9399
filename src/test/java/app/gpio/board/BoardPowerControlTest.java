/*
 * Robolectric tests of GPIO power switching: each case sets the ro.zediel.project system property
 * to choose a board, clears the value file of the pin expected under ROOT, calls CashierManager or
 * BoardPowerControl, then checks the return code and the digit written to that file.
 */
package app.gpio.board;

import static org.junit.Assert.assertEquals;

import android.hardware.CashierManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;

/** GpioHelper writes the pins under GPIO_SYSFS_ROOT, which the build points into target/. */
@RunWith(RobolectricTestRunner.class)
public class BoardPowerControlTest {
    /**
     * Read once when the class loads; if GPIO_SYSFS_ROOT is unset, new File(null) throws
     * NullPointerException and no test runs.
     */
    private static final File ROOT = new File(System.getenv("GPIO_SYSFS_ROOT"));

    /**
     * Makes the gpioN folder and deletes any old value file, so a later read sees only what this
     * test's call wrote; code 155 gives ROOT/gpio155/value.
     */
    private static File pin(int code) {
        File value = new File(ROOT, "gpio" + code + "/value");
        value.getParentFile().mkdirs();
        value.delete();
        return value;
    }

    @Test
    public void cashierManagerPowersThePrinterOnAndOff() throws Exception {
        ShadowSystemProperties.override("ro.zediel.project", "rh001");
        File value = pin(155);
        CashierManager manager = new CashierManager(RuntimeEnvironment.getApplication());

        // 0 means success; the file then holds exactly "1" after power on and "0" after power off,
        // with no newline.
        assertEquals(0, manager.PrinterPowerOn(0));
        assertEquals("1", Files.readString(value.toPath()));
        assertEquals(0, manager.PrinterPowerOff(0));
        assertEquals("0", Files.readString(value.toPath()));
    }

    @Test
    public void eachBoardDrivesThePinOfItsGroup() throws Exception {
        // ZEDIO3 by product; r35's group has no ZEDIO3, an unknown product's group 0 has no pins
        String[] products = {"r33", "r33p1", "r32", "rda90", "r39", "rh001", "rgq40", "re119e", "r35", "t2"};
        // Lined up with products by index; -1 marks a board whose call must answer -1, and for
        // which no file is prepared or read.
        int[] codes = {164, 164, 164, 164, 157, 73, 5, 119, -1, -1};
        for (int i = 0; i < products.length; i++) {
            ShadowSystemProperties.override("ro.zediel.project", products[i]);
            File value = codes[i] < 0 ? null : pin(codes[i]);

            // The product name is the assertion message, so a failure names the board.
            assertEquals(products[i], codes[i] < 0 ? -1 : 0, BoardPowerControl.setDevicePower("ZEDIO3", 1));
            if (value != null) {
                assertEquals(products[i], "1", Files.readString(value.toPath()));
            }
        }
    }
}
