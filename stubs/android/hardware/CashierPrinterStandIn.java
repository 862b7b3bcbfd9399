package android.hardware;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the register's printer behind the cashier_printer service (a device): a ready
 * printer that keeps what it was asked to do for a caller to read. receipt holds, in order, each
 * printed line ("text <align> <attributes> <line>", printed when its line feed comes or something
 * else is printed), QR code, barcode, bitmap, feed and cut; settings holds the settings calls.
 */
public class CashierPrinterStandIn extends ICashierPrinterService.Stub {
  public final List<String> receipt = new ArrayList<>();
  public final List<Bitmap> bitmaps = new ArrayList<>();
  public final Map<String, Integer> settings = new HashMap<>();
  public final ByteArrayOutputStream written = new ByteArrayOutputStream();
  public boolean powered = true;
  private final ByteArrayOutputStream replies = new ByteArrayOutputStream();
  private final StringBuilder line = new StringBuilder();
  private int lineAlign;
  private int lineAttribute;

  public int printText(String text, int align, int attribute, int arg) {
    for (char c : text.toCharArray()) {
      if (c == '\n') {
        printAndLineFeed();
        continue;
      }
      if (line.length() == 0) {
        lineAlign = align;
        lineAttribute = attribute;
      }
      line.append(c);
    }
    return 0;
  }

  public int printAndLineFeed() {
    receipt.add("text " + lineAlign + " " + lineAttribute + " " + line);
    line.setLength(0);
    return 0;
  }

  private int print(String entry) {
    if (line.length() > 0) {
      printAndLineFeed();
    }
    receipt.add(entry);
    return 0;
  }

  public int printQRCode(String data, int size, int errorLevel, int align) {
    return print("qr " + align + " " + size + " " + data);
  }

  public int printBarCode(int type, String data, int width, int height, int textPosition, int align) {
    return print("barcode " + type + " " + data);
  }

  public int printBitmap(Bitmap bitmap, byte mode, byte arg, int align) {
    if (bitmap == null) {
      return -1;
    }
    bitmaps.add(bitmap);
    return print("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
  }

  public int printAndFeed(int dots) {
    return print("feed " + dots + " dots");
  }

  public int printAndFeedNLine(byte lines) {
    return print("feed " + (lines & 0xff) + " lines");
  }

  public int printAndReverseFeed(int dots) {
    return print("reverse " + dots + " dots");
  }

  public int printAndReverseFeedNLine(byte lines) {
    return print("reverse " + (lines & 0xff) + " lines");
  }

  public int cutPaper(int mode, int arg) {
    return print("cut " + mode);
  }

  /** GS r n: 1 (or '1') paper sensor, 2 (or '2') drawer connector; 0 is paper present, pin low. */
  public int getTransmitStatus(int n, byte[] status) {
    if ((n & 0x0f) < 1 || (n & 0x0f) > 2 || status == null || status.length == 0) {
      return -1;
    }
    status[0] = 0;
    return 1;
  }

  /** Keeps the raw bytes; each DLE EOT n (n 1 to 4) status request gets a ready printer's 0x12. */
  public int writeData(byte[] data) {
    if (data == null) {
      return -1;
    }
    written.write(data, 0, data.length);
    for (int i = 0; i + 2 < data.length; i++) {
      if (data[i] == 0x10 && data[i + 1] == 0x04 && data[i + 2] >= 1 && data[i + 2] <= 4) {
        replies.write(0x12);
      }
    }
    return 0;
  }

  public byte[] readData(int timeout) {
    byte[] data = replies.toByteArray();
    replies.reset();
    return data;
  }

  public int getState(int timeout) {
    return powered ? PrinterDevice.STATE_PRT_READY : PrinterDevice.STATE_PRT_OFFLINE;
  }

  public int getErrorCode(int timeout) {
    return powered ? PrinterDevice.ERR_FAKE : PrinterDevice.ERR_OFFLINE;
  }

  public String getPrinterName() {
    return "Cashier printer stand-in";
  }

  public void initialize() {
    line.setLength(0);
    settings.clear();
  }

  public void powerOn() {
    powered = true;
  }

  public void powerOff() {
    powered = false;
  }

  private int set(String name, int value) {
    settings.put(name, value);
    return 0;
  }

  public int setJustification(int align) {
    return set("justification", align);
  }

  public int setLeftMargin(int margin) {
    return set("leftMargin", margin);
  }

  public int setPrintDensity(byte density) {
    return set("printDensity", density);
  }

  public int setPrintSpeed(byte speed) {
    return set("printSpeed", speed);
  }

  public int setTextLineSpace(byte space) {
    return set("textLineSpace", space & 0xff);
  }

  public int selectCharacterFont(byte font) {
    return set("characterFont", font);
  }

  public int setCharacterSet(byte charset) {
    return set("characterSet", charset);
  }

  public int selectPageMode() {
    return set("pageMode", 1);
  }
}
