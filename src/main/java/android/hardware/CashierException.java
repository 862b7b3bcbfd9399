/*
 * Checked exception that carries a message, defaulting to its own class name when none is given.
 */
package android.hardware;

public class CashierException
  extends Exception
{
  public static final long serialVersionUID = 188887227052323L;
  
  public CashierException()
  {
    super("CashierException");
  }
  
  public CashierException(String message)
  {
    super(message);
  }
}
