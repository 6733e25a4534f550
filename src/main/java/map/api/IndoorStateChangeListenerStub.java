/*
 * Receives binder transactions for indoor-state listeners and forwards them to abstract methods
 * that a subclass implements, unpacking the data parcel when a transaction carries an argument.
 */
package map.api;

import android.os.Parcel;

import binder.BinderStub;
import binder.IndoorBuilding;
import binder.IndoorBuildingProxy;

public abstract class IndoorStateChangeListenerStub
  extends BinderStub
  implements IndoorStateChangeListener
{
  public IndoorStateChangeListenerStub()
  {
    super("com.google.android.gms.maps.internal.IOnIndoorStateChangeListener");
  }
  
  @Override
  protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags)
  {
    switch (code)
    {
    default: 
      return false;
    case 1: 
      onIndoorBuildingFocused();
      break;
    case 2: 
      // The building arrives as a raw binder in the data parcel and is wrapped by
      // IndoorBuildingProxy before it is handed on.
      onIndoorBuildingChanged(IndoorBuildingProxy.asInterface(data.readStrongBinder()));
      break;
    }
    // Only handled codes reach this point, so the reply reports success only for codes 1 and 2.
    reply.writeNoException();
    return true;
  }
  
  @Override
  public abstract void onIndoorBuildingFocused();
  
  @Override
  public abstract void onIndoorBuildingChanged(IndoorBuilding building);
}
