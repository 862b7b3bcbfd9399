/*
 * Switches the pin labelled ZEDIO1 through BoardPowerControl and hands out the drawer and printer
 * wrappers. Both wrappers sit in static volatile fields shared by every instance, and each is
 * created once under double-checked locking.
 */
package android.hardware;

import app.gpio.board.BoardPowerControl;

import android.content.Context;

public class CashierManager
{
  public static final String CASHIER_DRAWER_SERVICE = "cashier_drawer";
  public static final String CASHIER_PRINTER_SERVICE = "cashier_printer";

  public static final String CASHIER_SERVICE = "cashier";
  public static final String TAG = "CashierManager";
  public static volatile DrawerDevice mDrawer;
  public static volatile PrinterDevice mPrinter;
  public final Context mContext;

  public CashierManager(Context context)
  {
    this.mContext = context;
  }

  /**
   * Returns whatever BoardPowerControl.setDevicePower reports for the resolved pin, so -1 or
   * another error code from the native call reaches the caller unchanged.
   */
  public int PrinterPowerOff(int unused) {
    // 将 ZEDIO1 置为低电平 (断电)
    return BoardPowerControl.setDevicePower("ZEDIO1", 0);
  }

  public int PrinterPowerOn(int unused) {
    // 将 ZEDIO1 置为高电平 (上电)
    return BoardPowerControl.setDevicePower("ZEDIO1", 1);
  }

  /**
   * The context matters only on the call that creates the drawer; later calls return that same
   * instance whatever context is passed. The second null check inside the lock stops two threads
   * that both saw null from building two instances.
   */
  public DrawerDevice getDrawerDevice(Context context)
  {
    if (mDrawer == null) {
      synchronized (DrawerDevice.class)
      {
        if (mDrawer == null) {
          mDrawer = new DrawerDevice(context);
        }
      }
    }
    return mDrawer;
  }
  
  public PrinterDevice getPrinterDevice(Context context)
  {
    if (mPrinter == null) {
      synchronized (PrinterDevice.class)
      {
        if (mPrinter == null) {
          mPrinter = new PrinterDevice(context);
        }
      }
    }
    return mPrinter;
  }
}
