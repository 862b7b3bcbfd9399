/*
 * Declares the printer service's calls, but asInterface in this stub returns null for a binder
 * from another process, where an AIDL-generated Stub would wrap that binder in a proxy.
 */
package android.hardware;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the register's cashier_printer binder interface (a device service): the methods
 * PrinterDevice calls, and a Stub whose asInterface answers the binder's local interface.
 */
public interface ICashierPrinterService extends IInterface {
  abstract class Stub extends Binder implements ICashierPrinterService {
    private static final String DESCRIPTOR = "android.hardware.ICashierPrinterService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static ICashierPrinterService asInterface(IBinder obj) {
      IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
      return local instanceof ICashierPrinterService ? (ICashierPrinterService) local : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }

  int cutPaper(int mode, int arg);
  int getErrorCode(int timeout);
  String getPrinterName();
  int getState(int timeout);
  int getTransmitStatus(int n, byte[] status);
  void initialize();
  void powerOff();
  void powerOn();
  int printAndFeed(int dots);
  int printAndFeedNLine(byte lines);
  int printAndLineFeed();
  int printAndReverseFeed(int dots);
  int printAndReverseFeedNLine(byte lines);
  int printBarCode(int type, String data, int width, int height, int textPosition, int align);
  int printBitmap(Bitmap bitmap, byte mode, byte arg, int align);
  int printQRCode(String data, int size, int errorLevel, int align);
  int printText(String text, int align, int attribute, int arg);
  byte[] readData(int timeout);
  int selectCharacterFont(byte font);
  int selectPageMode();
  int setCharacterSet(byte charset);
  int setJustification(int align);
  int setLeftMargin(int margin);
  int setPrintDensity(byte density);
  int setPrintSpeed(byte speed);
  int setTextLineSpace(byte space);
  int writeData(byte[] data);
}
