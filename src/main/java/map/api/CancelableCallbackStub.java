/*
 * Receives incoming binder transactions for the cancelable callback and turns each known
 * transaction code into a call on the abstract onFinish or onCancel method that a subclass
 * supplies.
 */
package map.api;

import android.os.Parcel;

import binder.BinderStub;

public abstract class CancelableCallbackStub
  extends BinderStub
  implements CancelableCallback
{
  public CancelableCallbackStub()
  {
    super("com.google.android.gms.maps.internal.ICancelableCallback");
  }
  
  @Override
  protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags)
  {
    switch (code)
    {
    // Unknown codes return false and leave the reply parcel untouched.
    default: 
      return false;
    case 1: 
      onFinish();
      break;
    case 2: 
      onCancel();
      break;
    }
    reply.writeNoException();
    return true;
  }
  
  @Override
  public abstract void onCancel();
  
  @Override
  public abstract void onFinish();
}
