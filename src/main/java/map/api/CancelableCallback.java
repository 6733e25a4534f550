/*
 * Remote callback interface with two notifications, one for finishing and one for cancelling.
 */
package map.api;

import android.os.IInterface;

public abstract interface CancelableCallback
  extends IInterface
{
  public abstract void onCancel();
  
  public abstract void onFinish();
}
