package android.hardware;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the register's cashier_drawer binder interface (a device service): the methods
 * DrawerDevice calls, and a Stub whose asInterface answers the binder's local interface.
 */
public interface ICashierDrawerService extends IInterface {
  abstract class Stub extends Binder implements ICashierDrawerService {
    private static final String DESCRIPTOR = "android.hardware.ICashierDrawerService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static ICashierDrawerService asInterface(IBinder obj) {
      IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
      return local instanceof ICashierDrawerService ? (ICashierDrawerService) local : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }

  int getDrawerState();
  int openCashierDrawer(int pulse);
}
