/*
 * Describes a map fragment delegate that inherits the lifecycle callbacks of FragmentLifecycle and
 * adds getMapAsync, through which a caller registers an OnMapReadyCallback.
 */
package map.api;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dynamic.FragmentLifecycle;
import map.wrapper.OnMapReadyCallback;

public abstract interface MapFragmentDelegate extends FragmentLifecycle
{
	/**
	 * Returns nothing, so any map must reach the caller through the supplied callback rather than
	 * as a return value.
	 */
	public abstract void getMapAsync(OnMapReadyCallback callback);
	
	@Override
	public abstract void onCreate(Bundle savedInstanceState);
	
	@Override
	public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
	
	@Override
	public abstract void onDestroy();
	
	@Override
	public abstract void onDestroyView();
	
	/**
	 * Unlike onCreate, this callback receives the Activity and the layout attributes as a Bundle
	 * alongside the saved state.
	 */
	@Override
	public abstract void onInflate(Activity activity, Bundle attrs, Bundle savedInstanceState);
	
	@Override
	public abstract void onLowMemory();
	
	@Override
	public abstract void onPause();
	
	@Override
	public abstract void onResume();
	
	@Override
	public abstract void onSaveInstanceState(Bundle outState);
	
	@Override
	public abstract void onStart();
	
	@Override
	public abstract void onStop();
}
