/*
 * Looks up the "cashier_drawer" binder through android.os.ServiceManager and converts it with
 * ICashierDrawerService$Stub.asInterface, both by reflection, then stores the proxy in a static
 * field. Each operation finds the same-named method on that proxy's class and invokes it. A
 * missing proxy or a failed call returns -1.
 */
package android.hardware;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.IBinder;
import android.util.Log;

@SuppressLint({"WrongConstant"})
public class DrawerDevice
{
  public static final String TAG = "DrawerDevice";
  public static Object mService;
  
  // If any reflective step throws, the exception is logged and mService keeps its previous value,
  // so a failed first lookup leaves both operations returning -1.
  public DrawerDevice(Context context)
  {
    try
    {
      IBinder binder = (IBinder)Class.forName("android.os.ServiceManager").getMethod("getService", new Class[] { String.class }).invoke(null, CashierManager.CASHIER_DRAWER_SERVICE);
      mService = Class.forName("android.hardware.ICashierDrawerService$Stub").getMethod("asInterface", new Class[] { IBinder.class }).invoke(null, binder);
      return;
    }
    catch (Exception localException)
    {
      Log.e(TAG, localException.toString(), localException);
    }
  }
  
  public int getDrawerState()
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Drawer service.");
      return -1;
    }
    try
    {
      return (Integer)mService.getClass().getMethod("getDrawerState", new Class[0]).invoke(mService, new Object[0]);
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return -1;
  }
  
  public int openCashierDrawer()
  {
    // Delegates with a pulse of 128, so results and fallbacks are those of the one-argument form.
    return openCashierDrawer(128);
  }
  
  public int openCashierDrawer(int pulse)
  {
    if (mService == null)
    {
      Log.w(TAG, "no Cashier Drawer service.");
      return -1;
    }
    try
    {
      // getMethod matches exact parameter types, so the service method must take a primitive int;
      // a mismatch throws NoSuchMethodException, which is caught and yields -1.
      return (Integer)mService.getClass().getMethod("openCashierDrawer", new Class[] { Integer.TYPE }).invoke(mService, new Object[] { Integer.valueOf(pulse) });
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    return -1;
  }
}
