/*
 * Wraps a printer service reached over binder, calling each operation by reflection. The
 * context-taking constructor looks up the "cashier_printer" binder through
 * android.os.ServiceManager, converts it with ICashierPrinterService$Stub.asInterface and stores
 * the proxy in a static field that every instance shares. Each operation then finds the same-named
 * method with matching parameter types on the proxy's class and invokes it. If there is no proxy,
 * an operation logs a warning and returns -1, null or nothing; if the call throws, it prints the
 * trace and returns the same fallback. The constants are plain values for callers to pass or
 * compare, forwarded unchanged.
 */
package android.hardware;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.util.Log;

public class PrinterDevice
{
  /**
   * The short overloads of printBarCode, printBitmap, printQRCode and printText all pass alignment
   * 1, which equals ALIGNMENT_CENTER.
   */
  public static final int ALIGNMENT_CENTER = 1;
  public static final int ALIGNMENT_LEFT = 0;
  public static final int ALIGNMENT_RIGHT = 2;
  /**
   * Each attribute is its own bit, so several can be OR-ed into one int, e.g. ATTRIBUTE_BIT_BLACK
   * | ATTRIBUTE_BIT_UNDERLINE = 2 | 4 = 6; printText(String) passes 0, setting none.
   */
  public static final int ATTRIBUTE_BIT_BLACK = 2;
  public static final int ATTRIBUTE_BIT_DOUBLE_HEIGH = 16;
  public static final int ATTRIBUTE_BIT_DOUBLE_WIDTH = 32;
  public static final int ATTRIBUTE_BIT_INVERSE = 8;
  public static final int ATTRIBUTE_BIT_SMALL_FONT = 1;
  public static final int ATTRIBUTE_BIT_UNDERLINE = 4;
  /**
   * Cut mode values are forwarded unchanged as the first argument of cutPaper.
   */
  public static final int CUT_MODE_DEFAULT = 1;
  public static final int CUT_MODE_FEED_THEN_CUT = 66;
  public static final int CUT_MODE_FULL_CUT = 2;
  /**
   * Apart from ERR_FAKE at 0, each error value is a distinct single bit from 1 to 64, so several
   * fit in one int without overlapping.
   */
  public static final int ERR_COVER_OPENED = 4;
  public static final int ERR_CUT_KNIFE = 16;
  public static final int ERR_FAKE = 0;
  public static final int ERR_NO_PAPER = 2;
  public static final int ERR_OFFLINE = 1;
  public static final int ERR_PAPER_RUN_SHORT = 8;
  public static final int ERR_TMEPERATURE = 32;
  public static final int ERR_VOLTAGE = 64;
  /**
   * STATE_PRT_UNKNOW has the same value, -1, that every int method here returns for a missing
   * service or failed call, so a -1 from getState cannot tell those cases apart.
   */
  public static final int STATE_PRT_OFFLINE = 1;
  public static final int STATE_PRT_READY = 0;
  public static final int STATE_PRT_UNKNOW = -1;
  public static final String TAG = "printer.Device";
  /**
   * Static, so the proxy stored by the latest context-taking constructor serves every instance,
   * including those built with the no-argument constructor; it stays null until a lookup succeeds.
   */
  public static Object mService;
  
  /**
   * Performs no lookup, so this instance works only if an earlier construction already filled
   * mService.
   */
  public PrinterDevice()
  {
  }
  
  /**
   * If any reflective step throws, the exception is logged and mService keeps its previous value
   * rather than being cleared.
   */
  public PrinterDevice(Context context)
  {
    try
    {
      IBinder binder = (IBinder)Class.forName("android.os.ServiceManager").getMethod("getService", new Class[] { String.class }).invoke(null, new Object[] { CashierManager.CASHIER_PRINTER_SERVICE });
      mService = Class.forName("android.hardware.ICashierPrinterService$Stub").getMethod("asInterface", new Class[] { IBinder.class }).invoke(null, new Object[] { binder });
      return;
    }
    catch (Exception localException)
    {
      Log.e(TAG, localException.toString(), localException);
    }
  }
  
  public int cutPaper(int mode)
  {
    // Delegates with a fixed second argument of 128, so results and fallbacks are those of the
    // two-argument form.
    return cutPaper(mode, 128);
  }
  
  public int cutPaper(int mode, int arg)
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Printer service.");
      return -1;
    }
    try
    {
      // getMethod matches exact parameter types, so the service method must take (int, int); a
      // mismatch throws NoSuchMethodException, which lands in the catch and yields -1.
      return (Integer)mService.getClass().getMethod("cutPaper", new Class[] { Integer.TYPE, Integer.TYPE }).invoke(mService, new Object[] { Integer.valueOf(mode), Integer.valueOf(arg) });
    }
    catch (Exception localException)
    {
      // printStackTrace writes to standard error rather than through Log, unlike the warning for a
      // missing service.
      localException.printStackTrace();
    }
    return -1;
  }
  
  public int getErrorCode(int timeout)
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Printer service.");
      return -1;
    }
    try
    {
      // A timeout of zero or less is replaced before forwarding, e.g. getErrorCode(0) and
      // getErrorCode(-5) both send 1500, while getErrorCode(200) sends 200.
      if (timeout <= 0) {
        timeout = 1500;
      }
      // Unboxing happens inside the try, so a null result would throw NullPointerException, be
      // caught, and turn into -1.
      return (Integer)mService.getClass().getMethod("getErrorCode", new Class[] { Integer.TYPE }).invoke(mService, new Object[] { Integer.valueOf(timeout) });
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return -1;
  }
  
  /**
   * Returns null both when the service is missing and when the call fails, so callers must
   * null-check the name.
   */
  public String getPrinterName()
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Printer service.");
      return null;
    }
    try
    {
      return (String)mService.getClass().getMethod("getPrinterName", new Class[0]).invoke(mService, new Object[0]);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return null;
  }
  
  public int getState()
  {
    // Delegates with a timeout of 1800.
    return getState(1800);
  }
  
  /**
   * Unlike getErrorCode, no substitution is made for zero or negative timeouts, so getState(0)
   * sends 0.
   */
  public int getState(int timeout)
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Printer service.");
      return -1;
    }
    try
    {
      return (Integer)mService.getClass().getMethod("getState", new Class[] { Integer.TYPE }).invoke(mService, new Object[] { Integer.valueOf(timeout) });
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return -1;
  }
  
  public int getTransmitStatus(int n, byte[] status)
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Printer service.");
      return -1;
    }
    try
    {
      // n and the status array are forwarded with no check here, so a null array or an n larger
      // than its length goes straight to the service.
      return (Integer)mService.getClass().getMethod("getTransmitStatus", new Class[] { Integer.TYPE, byte[].class }).invoke(mService, new Object[] { Integer.valueOf(n), status });
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return -1;
  }
  
  /**
   * Any value the service call returns is discarded; a caller learns of failure only through the
   * logged warning or the printed stack trace.
   */
  public void initialize()
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Printer service.");
      return;
    }
    try
    {
      mService.getClass().getMethod("initialize", new Class[0]).invoke(mService, new Object[0]);
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  /**
   * This goes through the printer service, separately from CashierManager.PrinterPowerOff, which
   * drives a GPIO pin directly; as with initialize, the caller gets no result.
   */
  public void powerOff()
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Printer service.");
      return;
    }
    try
    {
      mService.getClass().getMethod("powerOff", new Class[0]).invoke(mService, new Object[0]);
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  /**
   * Counterpart of powerOff through the service, separate from CashierManager.PrinterPowerOn and
   * its GPIO pin; failures are only logged or printed.
   */
  public void powerOn()
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Printer service.");
      return;
    }
    try
    {
      mService.getClass().getMethod("powerOn", new Class[0]).invoke(mService, new Object[0]);
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
  
  /**
   * The feed amount is forwarded as given with no range check, so negative values reach the
   * service unchanged.
   */
  public int printAndFeed(int dots)
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Printer service.");
      return -1;
    }
    try
    {
      return (Integer)mService.getClass().getMethod("printAndFeed", new Class[] { Integer.TYPE }).invoke(mService, new Object[] { Integer.valueOf(dots) });
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return -1;
  }
  
  /**
   * Byte.TYPE in the lookup means the service method must take a primitive byte; a count above 127
   * has to be passed as its signed byte, e.g. 200 becomes (byte)200 = -56.
   */
  public int printAndFeedNLine(byte lines)
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Printer service.");
      return -1;
    }
    try
    {
      return (Integer)mService.getClass().getMethod("printAndFeedNLine", new Class[] { Byte.TYPE }).invoke(mService, new Object[] { Byte.valueOf(lines) });
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return -1;
  }
  
  public int printAndLineFeed()
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Printer service.");
      return -1;
    }
    try
    {
      return (Integer)mService.getClass().getMethod("printAndLineFeed", new Class[0]).invoke(mService, new Object[0]);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return -1;
  }
  
  /**
   * Same forwarding as printAndFeed under a different service method name, with no check on dots.
   */
  public int printAndReverseFeed(int dots)
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Printer service.");
      return -1;
    }
    try
    {
      return (Integer)mService.getClass().getMethod("printAndReverseFeed", new Class[] { Integer.TYPE }).invoke(mService, new Object[] { Integer.valueOf(dots) });
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return -1;
  }
  
  public int printAndReverseFeedNLine(byte lines)
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Printer service.");
      return -1;
    }
    try
    {
      return (Integer)mService.getClass().getMethod("printAndReverseFeedNLine", new Class[] { Byte.TYPE }).invoke(mService, new Object[] { Byte.valueOf(lines) });
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return -1;
  }
  
  public int printBarCode(int type, String data)
  {
    // Fills width, height, text position and alignment with 1 each before delegating.
    return printBarCode(type, data, 1, 1, 1, 1);
  }
  
  public int printBarCode(int type, String data, int width, int height, int textPosition, int align)
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Printer service.");
      return -1;
    }
    try
    {
      return (Integer)mService.getClass().getMethod("printBarCode", new Class[] { Integer.TYPE, String.class, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE }).invoke(mService, new Object[] { Integer.valueOf(type), data, Integer.valueOf(width), Integer.valueOf(height), Integer.valueOf(textPosition), Integer.valueOf(align) });
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return -1;
  }
  
  public int printBitmap(Bitmap bitmap, byte mode)
  {
    // Delegates with arg 0 and alignment 1, the value of ALIGNMENT_CENTER.
    return printBitmap(bitmap, mode, (byte)0, 1);
  }
  
  public int printBitmap(Bitmap bitmap, byte mode, byte arg, int align)
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Printer service.");
      return -1;
    }
    try
    {
      // The Bitmap object is handed to invoke as is; a null bitmap is not rejected here and
      // reaches the service as null.
      return (Integer)mService.getClass().getMethod("printBitmap", new Class[] { Bitmap.class, Byte.TYPE, Byte.TYPE, Integer.TYPE }).invoke(mService, new Object[] { bitmap, Byte.valueOf(mode), Byte.valueOf(arg), Integer.valueOf(align) });
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return -1;
  }
  
  public int printImage(String filepath, byte mode, byte arg, int align)
  {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // decode the full image, not only its bounds
    options.inJustDecodeBounds = false;
    // BitmapFactory.decodeFile returns null when the file cannot be decoded, and that null goes on
    // to printBitmap, so no check on the path happens in this method.
    return printBitmap(BitmapFactory.decodeFile(filepath, options), mode, arg, align);
  }
  
  public int printQRCode(String data)
  {
    // Uses size, error level and alignment of 1 each.
    return printQRCode(data, 1, 1, 1);
  }
  
  public int printQRCode(String data, int size, int errorLevel, int align)
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Printer service.");
      return -1;
    }
    try
    {
      return (Integer)mService.getClass().getMethod("printQRCode", new Class[] { String.class, Integer.TYPE, Integer.TYPE, Integer.TYPE }).invoke(mService, new Object[] { data, Integer.valueOf(size), Integer.valueOf(errorLevel), Integer.valueOf(align) });
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return -1;
  }
  
  public int printText(String text)
  {
    // Delegates with alignment 1 (ALIGNMENT_CENTER), attribute 0 (no attribute bits) and arg 0.
    return printText(text, 1, 0, 0);
  }
  
  public int printText(String text, int align, int attribute, int arg)
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Printer service.");
      return -1;
    }
    try
    {
      return (Integer)mService.getClass().getMethod("printText", new Class[] { String.class, Integer.TYPE, Integer.TYPE, Integer.TYPE }).invoke(mService, new Object[] { text, Integer.valueOf(align), Integer.valueOf(attribute), Integer.valueOf(arg) });
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return -1;
  }
  
  /**
   * Returns null both for a missing service and for a failed call, so a null result alone does not
   * tell which happened.
   */
  public byte[] readData(int timeout)
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Printer service.");
      return null;
    }
    try
    {
      return (byte[])mService.getClass().getMethod("readData", new Class[] { Integer.TYPE }).invoke(mService, new Object[] { Integer.valueOf(timeout) });
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return null;
  }
  
  /**
   * Byte-typed setters like this one need a service method taking a primitive byte, since
   * getMethod matches Byte.TYPE exactly and a mismatch ends in -1.
   */
  public int selectCharacterFont(byte font)
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Printer service.");
      return -1;
    }
    try
    {
      return (Integer)mService.getClass().getMethod("selectCharacterFont", new Class[] { Byte.TYPE }).invoke(mService, new Object[] { Byte.valueOf(font) });
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return -1;
  }
  
  public int selectPageMode()
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Printer service.");
      return -1;
    }
    try
    {
      // Takes no arguments, so the lookup uses an empty parameter-type array.
      return (Integer)mService.getClass().getMethod("selectPageMode", new Class[0]).invoke(mService, new Object[0]);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return -1;
  }
  
  public int setCharacterSet(byte charset)
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Printer service.");
      return -1;
    }
    try
    {
      return (Integer)mService.getClass().getMethod("setCharacterSet", new Class[] { Byte.TYPE }).invoke(mService, new Object[] { Byte.valueOf(charset) });
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return -1;
  }
  
  public int setDefaultTextLineSpace()
  {
    // (byte)-128 has bit pattern 0x80, the same as unsigned 128, and goes through
    // setTextLineSpace, so results and fallbacks are that method's.
    return setTextLineSpace((byte)-128);
  }
  
  public int setJustification(int align)
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Printer service.");
      return -1;
    }
    try
    {
      // Forwarded without a range check, so any int, not only the ALIGNMENT_* values, reaches the
      // service.
      return (Integer)mService.getClass().getMethod("setJustification", new Class[] { Integer.TYPE }).invoke(mService, new Object[] { Integer.valueOf(align) });
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return -1;
  }
  
  public int setLeftMargin(int margin)
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Printer service.");
      return -1;
    }
    try
    {
      // The margin is forwarded unchanged; no bounds are enforced on this side.
      return (Integer)mService.getClass().getMethod("setLeftMargin", new Class[] { Integer.TYPE }).invoke(mService, new Object[] { Integer.valueOf(margin) });
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return -1;
  }
  
  public int setPrintDensity(byte density)
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Printer service.");
      return -1;
    }
    try
    {
      // Density goes through as a signed byte, so values above 127 must be passed as their
      // negative byte form.
      return (Integer)mService.getClass().getMethod("setPrintDensity", new Class[] { Byte.TYPE }).invoke(mService, new Object[] { Byte.valueOf(density) });
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return -1;
  }
  
  public int setPrintSpeed(byte speed)
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Printer service.");
      return -1;
    }
    try
    {
      // Speed goes through as a signed byte like the other byte-typed setters, and the service's
      // int result is returned unchanged.
      return (Integer)mService.getClass().getMethod("setPrintSpeed", new Class[] { Byte.TYPE }).invoke(mService, new Object[] { Byte.valueOf(speed) });
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return -1;
  }
  
  public int setTextLineSpace(byte space)
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Printer service.");
      return -1;
    }
    try
    {
      // setDefaultTextLineSpace routes through here, so a change to this lookup affects both
      // methods.
      return (Integer)mService.getClass().getMethod("setTextLineSpace", new Class[] { Byte.TYPE }).invoke(mService, new Object[] { Byte.valueOf(space) });
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return -1;
  }
  
  public int writeData(byte[] data)
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Printer service.");
      return -1;
    }
    try
    {
      // The whole array is forwarded in one call with no splitting here, and the returned int is
      // whatever the service reports.
      return (Integer)mService.getClass().getMethod("writeData", new Class[] { byte[].class }).invoke(mService, new Object[] { data });
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return -1;
  }
}
