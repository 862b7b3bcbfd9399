package android.hardware;

/**
 * Stand-in for the register's cash drawer behind the cashier_drawer service (a device): it starts
 * closed, counts the openings it was asked for and stays open (state 1, closed 0) until a caller
 * sets open back to false, as the cashier pushing it shut.
 */
public class CashierDrawerStandIn extends ICashierDrawerService.Stub {
  public int openings;
  public boolean open;

  public int openCashierDrawer(int pulse) {
    openings++;
    open = true;
    return 0;
  }

  public int getDrawerState() {
    return open ? 1 : 0;
  }
}
