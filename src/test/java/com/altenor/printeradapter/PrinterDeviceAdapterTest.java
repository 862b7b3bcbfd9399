/*
 * Robolectric tests of PrinterDeviceAdapter against printer and drawer services registered in
 * setup, which record what reaches them as receipt entries, settings, bitmaps and drawer openings.
 * Each test builds a P58 adapter and either calls its printing API directly or feeds
 * sendEscCommand raw command bytes built by esc(), then compares the recorded receipt. Further
 * cases cover commands split across calls, charset fallback, refused input and the answers when
 * the services are unavailable.
 */
package com.altenor.printeradapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Bitmap;
import android.hardware.CashierDrawerStandIn;
import android.hardware.CashierManager;
import android.hardware.CashierPrinterStandIn;
import android.hardware.ICashierDrawerService;
import android.hardware.ICashierPrinterService;
import android.hardware.PrinterDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrinterDeviceAdapterTest {
    /**
     * The objects registered as the binder services; assertions read what the adapter sent through
     * their receipt, settings, bitmaps and openings fields.
     */
    private final CashierPrinterStandIn printer = new CashierPrinterStandIn();
    private final CashierDrawerStandIn drawer = new CashierDrawerStandIn();
    private Application app;

    /** The register's system: the "cashier" service and the printer and drawer binder services. */
    @Before
    public void registerCashierServices() {
        // Registered before the CashierManager is built and before any adapter is made, so lookups
        // by service name find these objects.
        ShadowServiceManager.addBinderService(CashierManager.CASHIER_PRINTER_SERVICE, ICashierPrinterService.class, printer);
        ShadowServiceManager.addBinderService(CashierManager.CASHIER_DRAWER_SERVICE, ICashierDrawerService.class, drawer);
        app = RuntimeEnvironment.getApplication();
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext()))
                .setSystemService(CashierManager.CASHIER_SERVICE, new CashierManager(app));
        // the shared devices outlive a test: let this test's services be found
        CashierManager.mPrinter = null;
        CashierManager.mDrawer = null;
    }

    /**
     * After initialize(), printerDevice and drawerDevice are the manager's shared devices, as the
     * first test checks with assertSame.
     */
    private PrinterDeviceAdapter adapter() {
        PrinterDeviceAdapter adapter = new PrinterDeviceAdapter(app, "P58");
        adapter.initialize();
        return adapter;
    }

    /** Text in GBK; an Integer is one byte. */
    private static byte[] esc(Object... parts) throws Exception {
        // out.write(int) keeps only the low 8 bits, so 0xff stays one byte; a length byte such as
        // link.length() + 3 (24 + 3 = 27 for the link used) must stay below 256.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) {
                out.write(((String) part).getBytes("GBK"));
            } else {
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void printsAndOpensTheDrawerThroughTheRegistersServices() throws Exception {
        PrinterDeviceAdapter adapter = adapter();
        CashierManager manager = (CashierManager) app.getSystemService(CashierManager.CASHIER_SERVICE);
        // Same objects, not equal ones: the adapter drives the manager's shared devices.
        assertSame(adapter.printerDevice, manager.getPrinterDevice(app));
        assertSame(adapter.drawerDevice, manager.getDrawerDevice(app));

        // An 8x4 bitmap printed once directly and once from the PNG written here; both show as
        // "bitmap 8x4" in the receipt.
        Bitmap logo = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        File image = new File(app.getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int[] answers = {
            adapter.printText("小票\n", PrinterDevice.ALIGNMENT_CENTER, PrinterDevice.ATTRIBUTE_BIT_BLACK, 0),
            adapter.printText("Tea "), adapter.printText("5.00"), adapter.printAndLineFeed(),
            adapter.printQRCode("https://shop.example/r/1"), adapter.printBarCode(73, "6901234567892"),
            adapter.printBitmap(logo, (byte) 0), adapter.printImage(image.getPath(), (byte) 0, (byte) 0, 1),
            adapter.printAndFeedNLine((byte) 200), adapter.printAndFeed(30),
            adapter.printAndReverseFeedNLine((byte) 1), adapter.printAndReverseFeed(10),
            adapter.cutPaper(PrinterDevice.CUT_MODE_FULL_CUT),
            adapter.setJustification(PrinterDevice.ALIGNMENT_RIGHT), adapter.setLeftMargin(8),
            adapter.setPrintDensity((byte) 3), adapter.setPrintSpeed((byte) 2), adapter.setDefaultTextLineSpace(),
            adapter.selectCharacterFont((byte) 1), adapter.setCharacterSet((byte) 15), adapter.selectPageMode(),
            adapter.writeData(new byte[] {0x10, 0x04, 0x01}), adapter.getState(), adapter.getErrorCode(0),
            adapter.drawerDevice.openCashierDrawer()};
        // new int[n] is all zeros, so every call in answers must return 0, getState and
        // getErrorCode included.
        assertArrayEquals(new int[answers.length], answers);
        // In "text a b" entries the first number is alignment and the second attributes: the
        // centred bold first line gives "text 1 2", and alignment 1 carries into the next text
        // while attributes drop to 0. "Tea " and "5.00" merge into one entry up to
        // printAndLineFeed; setters and writeData add no entry.
        assertEquals(Arrays.asList("text 1 2 小票", "text 1 0 Tea 5.00", "qr 1 1 https://shop.example/r/1",
                "barcode 73 6901234567892", "bitmap 8x4", "bitmap 8x4", "feed 200 lines", "feed 30 dots",
                "reverse 1 lines", "reverse 10 dots", "cut 2"), printer.receipt);
        // The eight setter calls above leave one key each; setDefaultTextLineSpace stores 128.
        assertEquals(128, (int) printer.settings.get("textLineSpace"));
        assertEquals(8, printer.settings.size());
        // readData answers {0x12}, the byte the printer service holds.
        assertArrayEquals(new byte[] {0x12}, adapter.readData(100));
        byte[] status = new byte[1];
        assertEquals(1, adapter.getTransmitStatus(1, status));
        assertEquals("Cashier printer stand-in", adapter.getPrinterName());
        assertEquals(1, drawer.openings);
        assertEquals(1, adapter.drawerDevice.getDrawerState());

        // Power goes through the printer service: offline after powerOff, ready again after
        // powerOn.
        adapter.powerOff();
        assertEquals(PrinterDevice.STATE_PRT_OFFLINE, adapter.getState(100));
        adapter.powerOn();
        assertEquals(PrinterDevice.STATE_PRT_READY, adapter.getState(100));
    }

    @Test
    public void sendEscCommandPrintsAReceiptStream() throws Exception {
        PrinterDeviceAdapter adapter = adapter();
        String link = "https://shop.example/r/2";
        // A whole receipt in ESC/POS: alignment, bold, double width, character size, QR size,
        // store and print, a 3-line feed, a 16x2 raster image, a cut and a drawer pulse. In the
        // raster command, 2, 0 gives 2 bytes per row (16 dots) and the next 2, 0 gives 2 rows,
        // hence "bitmap 16x2".
        byte[] receipt = esc(0x1b, 0x61, 1, "小票\n", 0x1b, 0x61, 0,
                0x1b, 0x45, 1, "合计 5.00\n", 0x1b, 0x45, 0,
                0x1b, 0x0e, "大\n", 0x1b, 0x14, 0x1d, 0x21, 1, "高\n", 0x1d, 0x21, 0, "谢谢\n",
                0x1d, 0x28, 0x6b, 3, 0, 0x31, 0x43, 6,
                0x1d, 0x28, 0x6b, link.length() + 3, 0, 0x31, 0x50, 0x30, link,
                0x1d, 0x28, 0x6b, 3, 0, 0x31, 0x51, 0x30,
                0x1b, 0x64, 3,
                0x1d, 0x76, 0x30, 0, 2, 0, 2, 0, 0xff, 0x00, 0x0f, 0xf0,
                0x1d, 0x56, 1,
                0x1b, 0x70, 0, 25, 250);
        // The answer counts the bytes consumed, here the whole stream.
        assertEquals(receipt.length, adapter.sendEscCommand(receipt, null));
        // Double width gives attributes 32 and character size 1 gives 16; QR module size 6 gives
        // "qr 0 216", against 250 in the next test where no size is set.
        assertEquals(Arrays.asList("text 1 0 小票", "text 0 2 合计 5.00", "text 0 32 大", "text 0 16 高",
                "text 0 0 谢谢", "qr 0 216 " + link, "feed 3 lines", "bitmap 16x2", "cut 1"), printer.receipt);
        assertEquals(1, drawer.openings);

        // Set bits become black pixels, most significant bit leftmost: 0xff 0x00 is 8 black then 8
        // white, and 0x0f 0xf0 is 4 white, 8 black, 4 white.
        Bitmap raster = printer.bitmaps.get(0);
        StringBuilder dots = new StringBuilder();
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 16; x++) {
                dots.append(raster.getPixel(x, y) == 0xff000000 ? '#' : '.');
            }
        }
        assertEquals("########........" + "....########....", dots.toString());
    }

    @Test
    public void aCommandCutAtTheEndOfOneCallIsCompletedByTheNext() throws Exception {
        PrinterDeviceAdapter adapter = adapter();
        // The QR store command announces 14 bytes, 3 of header and 11 of data, but only "https"
        // (5) follows; "://x/1" in the next call supplies the other 6.
        byte[] first = esc(0x1b, 0x61, 1, "A\n", 0x1d, 0x28, 0x6b, 14, 0, 0x31, 0x50, 0x30, "https");
        byte[] rest = esc("://x/1", 0x1d, 0x28, 0x6b, 3, 0, 0x31, 0x51, 0x30, "B\n");

        // 5 is ESC a 1 (3 bytes) plus "A\n" (2): the unfinished command is held back, not counted.
        assertEquals(5, adapter.sendEscCommand(first, null));
        assertEquals(List.of("text 1 0 A"), printer.receipt);
        adapter.sendEscCommand(rest, null);
        // The held command completes with the next call's bytes, keeping alignment 1.
        assertEquals(List.of("text 1 0 A", "qr 1 250 https://x/1", "text 1 0 B"), printer.receipt);
    }

    @Test
    public void aModeCommandCutBeforeItsParameterIsCompletedByTheNextCall() throws Exception {
        PrinterDeviceAdapter adapter = adapter();
        // "A\n" is consumed (2 bytes) but ESC ! without its parameter is held for the next call.
        assertEquals(2, adapter.sendEscCommand(esc("A\n", 0x1b, 0x21), null));
        // ESC ! 0x08 gives attributes 2 for B; FS ! 0x04, completed by the next call, gives 34 = 2
        // + 32 for C, so the second mode adds to the first rather than replacing it.
        adapter.sendEscCommand(esc(0x08, "B\n", 0x1c, 0x21), null);
        adapter.sendEscCommand(esc(0x04, "C\n"), null);
        assertEquals(List.of("text 0 0 A", "text 0 2 B", "text 0 34 C"), printer.receipt);
    }

    @Test
    public void anEmptyOrUnknownCharsetStillPrints() throws Exception {
        PrinterDeviceAdapter adapter = adapter();
        // Both calls consume every byte and print the ASCII text unchanged instead of failing on
        // the charset name.
        adapter.setCharsetname("");
        assertEquals(4, adapter.sendEscCommand(esc("Tea\n"), null));
        adapter.setCharsetname("no-such-charset");
        assertEquals(5, adapter.sendEscCommand(esc("5.00\n"), null));
        assertEquals(List.of("text 0 0 Tea", "text 0 0 5.00"), printer.receipt);
    }

    @Test
    public void aNullOrEmptyFormatIsRefused() {
        PrinterDeviceAdapter adapter = adapter();
        // -3 for null or empty data, whatever the second argument holds; nothing reaches the
        // printer.
        assertEquals(-3, adapter.sendEscCommand(null, new byte[] {1}));
        assertEquals(-3, adapter.sendEscCommand(new byte[0], null));
        assertEquals(List.of(), printer.receipt);
    }

    @Test
    public void withoutTheServicesEveryCallAnswersTheErrorValue() {
        // Switched off before the adapter is built, so initialize finds no printer or drawer; int
        // calls then answer -1 and object calls null.
        ShadowServiceManager.setServiceAvailability(CashierManager.CASHIER_PRINTER_SERVICE, false);
        ShadowServiceManager.setServiceAvailability(CashierManager.CASHIER_DRAWER_SERVICE, false);
        PrinterDeviceAdapter adapter = adapter();

        assertEquals(-1, adapter.printText("A\n"));
        assertEquals(-1, adapter.cutPaper(1));
        assertEquals(-1, adapter.getState());
        assertNull(adapter.getPrinterName());
        assertNull(adapter.readData(100));
        assertEquals(-1, adapter.drawerDevice.openCashierDrawer());
        assertEquals(-1, adapter.drawerDevice.getDrawerState());
        assertEquals(List.of(), printer.receipt);
    }
}
