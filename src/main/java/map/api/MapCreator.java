/*
 * Declares remote factory calls that create map and street view delegates and hand out helper
 * objects; each call crosses a binder boundary and so may throw RemoteException.
 */
package map.api;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.StreetViewPanoramaOptions;

import binder.ObjectWrapperDelegate;
import dynamic.ObjectWrapper;

public abstract interface MapCreator
  extends IInterface
{
  /**
   * Both creation calls take a wrapped object plus an options object and return the delegate
   * through which the caller drives the new view.
   */
  public abstract MapViewDelegate newMapView(ObjectWrapper wrapper, GoogleMapOptions options)
    throws RemoteException;
  
  public abstract StreetViewViewDelegate newStreetViewView(ObjectWrapper wrapper, StreetViewPanoramaOptions options)
    throws RemoteException;
  
  public abstract DatePickerFragment getMapDelegate(ObjectWrapper wrapper)
    throws RemoteException;
  
  public abstract CardData getStreetViewDelegate(ObjectWrapper wrapper)
    throws RemoteException;
  
  public abstract ObjectWrapperDelegate getObjectWrapper()
    throws RemoteException;
  
  public abstract BadgeHelper getCameraUpdateFactory()
    throws RemoteException;
  
  public abstract void initialize(ObjectWrapper wrapper, int value)
    throws RemoteException;
}
