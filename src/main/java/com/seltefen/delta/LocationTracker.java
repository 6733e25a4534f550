package com.seltefen.delta;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;

import app.res.BuildInfo;

/**
 * One shared tracker. gpsListener takes a single fix, and networkListener takes repeated fixes;
 * both write the same location field.
 */
public class LocationTracker {

	private static LocationTracker instance;

	private static final Location fixedLocation = new Location("") { // 고정 기준 위치
		{
			setLatitude(37.524904);
			setLongitude(127.040472);
		}
	};

	/**
	 * This only drops the reference. Call stop() first, or both listeners stay registered with
	 * LocationManager.
	 */
	public static void clearInstance() {
		instance = null;
	}

	private Location location;
	private boolean locationDetected;
	private LocationListener gpsListener;
	private boolean gpsMode;
	private LocationListener networkListener;
	private LocationListener plusListener;
	private LocationManager locationManager;

	/**
	 * Returns the newest fix by timestamp across all providers, or null when none has one.
	 */
	private Location lastKnownLocation() {
		Location lastKnown = null;
		long time = 0;
		for (String name : locationManager.getAllProviders()) {
			Location loc = locationManager.getLastKnownLocation(name);
			if (loc != null && loc.getTime() > time) {
				lastKnown = loc;
				time = loc.getTime();
			}
		}
		return lastKnown;
	}

	/**
	 * instance getter
	 * 
	 * @return instance
	 */
	public static LocationTracker getInstance() {
		if (instance == null) {
			instance = new LocationTracker();
			instance.initialize();
		}
		return instance;
	}

	/**
	 * 초기화
	 */
	private void initialize() {
		locationManager = (LocationManager) MyApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
		gpsListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location loc) {
				location = loc;
				locationDetected = true;
				// The first fix always unregisters this listener. In GPS mode, later fixes come
				// only through networkListener.
				locationManager.removeUpdates(this);
				// GPS모드가 아닐시 1번만 업데이트를 사용하는 중인데 이는 중단 하게 됩니다.
				if (!gpsMode) {
					if (!BuildInfo.RELEASE)
						Toast.makeText(MyApplication.getContext(), "Location Auto Stop", Toast.LENGTH_SHORT).show();
				} else {// GPS모드는 10분 간격으로 재 업데이트를 사용합니다.
					if (gpsEnabled()) {
						// GPS is preferred and network is the fallback. If neither is enabled, no
						// further updates are requested.
						requestPeriodicUpdates(LocationManager.GPS_PROVIDER, "Location by GPS");
					} else if (networkEnabled()) {
						requestPeriodicUpdates(LocationManager.NETWORK_PROVIDER, "Location by NETWORK");
					}
				}
				if (plusListener != null) {
					plusListener.onLocationChanged(loc);
				}
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		// Never sets locationDetected and never unregisters itself. It only stops in start() or
		// stop().
		networkListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location loc) {
				location = loc;
				if (plusListener != null) {
					plusListener.onLocationChanged(loc);
				}
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		gpsMode = false;
	}

	/**
	 * 해당 프로바이더가 사용 가능하면 즉시 위치 업데이트를 요청합니다.
	 * 
	 * @param provider
	 *            위치 프로바이더 이름
	 * @param msg
	 *            사용되지 않는 설명 문자열
	 */
	private void requestInitialFix(String provider, String msg) {
		// gps또는 네트워크 권한 사용
		if (locationManager.isProviderEnabled(provider)) {
			// 갱신주기
			locationManager.requestLocationUpdates(provider, 0, 0, gpsListener);
		} 
	}

	private void requestPeriodicUpdates(String provider, String msg) {
		// 600000 ms is 10 minutes. The updates go to networkListener, not gpsListener.
		if (locationManager.isProviderEnabled(provider)) {
			// 10분, 50m 간격
			locationManager.requestLocationUpdates(provider, 600000L, 50, networkListener);
		}
	}

	/**
	 * 두곳 거리 구하기 ex> 200m, 12,345km
	 */
	public String distanceStrBetween(Location l1, Location l2) {
		float m = l1.distanceTo(l2);
		// From 1000 m up, the distance is rounded to whole km: 1499 m gives "1km", 1500 m gives
		// "2km", 12345600 m gives "12,346km". Below that it is truncated: 999.9 m gives "999m".
		return m >= 1000 ? new DecimalFormat("#,##0").format(Math.round(m / 1000)) + "km" : String.valueOf((int) m) + "m";
	}

	/**
	 * 거리 문자열 구하기 ex> 200m, 12,345km
	 */
	public String distanceStrTo(Location l2) {
		// Returns "" with no current fix, or when the target's latitude or longitude is exactly 0.
		if (location == null || l2 == null || l2.getLatitude() == 0 || l2.getLongitude() == 0) {
			return "";
		}
		float m = location.distanceTo(l2);
		return m >= 1000 ? new DecimalFormat("#,##0").format(Math.round(m / 1000)) + "km" : (int) m + "m";
	}

	/**
	 * 거리 구하기
	 */
	public float distanceTo(Location l2) {
		// With no fix this returns 0, the same as a real zero distance.
		return location == null ? 0 : location.distanceTo(l2);
	}

	/**
	 * 고정 위치와 거리 구하기
	 */
	public float distanceToFixed(Location l2) {
		return fixedLocation.distanceTo(l2);
	}

	/**
	 * getFixedLatLng
	 * 
	 * @return 고정 위도/경도
	 */
	public LatLng getFixedLatLng() {
		return new LatLng(fixedLocation.getLatitude(), fixedLocation.getLongitude());
	}

	/**
	 * getFixedLatitude
	 * 
	 * @return 고정 위도
	 */
	public double getFixedLatitude() {
		return fixedLocation.getLatitude();
	}

	/**
	 * getFixedLongitude
	 * 
	 * @return 고정 경도
	 */
	public double getFixedLongitude() {
		return fixedLocation.getLongitude();
	}

	public LatLng getLatLng() {
		// Unlike getLatitude, this never falls back to the last known fix.
		if (location != null) {
			return new LatLng(getLatitude(), getLongitude());
		}
		return null;
	}

	/**
	 * getLatitude
	 * 
	 * @return 위도
	 */
	public double getLatitude() {
		// 위치가 없으면 마지막으로 알려진 위치를 사용합니다.
		if (this.location == null) {
			// Stores the fallback in location, so getLocation and getLatLng return it afterwards.
			// If there is still no fix, this returns 0.
			location = lastKnownLocation();
		}
		return location == null ? 0 : location.getLatitude();
	}

	public Location getLocation() {
		return location;
	}

	/**
	 * getLongitude
	 * 
	 * @return 경도
	 */
	public double getLongitude() {
		// 위치가 없으면 마지막으로 알려진 위치를 사용합니다.
		if (this.location == null) {
			location = lastKnownLocation();
		}
		return location == null ? 0 : location.getLongitude();
	}

	/**
	 * gps사용가능 여부
	 * 
	 * @return b
	 */
	public boolean gpsEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * 위치정보가 있는지 여부
	 * 
	 * @return b
	 */
	public boolean isLocationDetected() {
		return locationDetected;
	}

	public boolean locationSettingEnabled() {
		return gpsEnabled() || networkEnabled();
	}

	/**
	 * 내 위치정보 사용가능 할 때
	 * 
	 * @return b
	 */
	public boolean myLocationEnabled() {
		return networkEnabled() || gpsEnabled();
	}

	/**
	 * 네트워크 사용가능 여부
	 * 
	 * @return b
	 */
	public boolean networkEnabled() {
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * LocationListener 설정
	 */
	public void setPlusListener(LocationListener listener) {
		plusListener = listener;
	}

	/**
	 * 네트워크 사용 및 필요할 때 GPS 사용
	 * 
	 * @param gps
	 *            GPS 사용 여부
	 */
	public void start(boolean gps) {
		// A second start(true) in GPS mode is ignored, but start(false) always re-registers. GPS
		// is tried only when the network provider is disabled.
		if (gps && gpsMode == gps)
			return;
		// 먼저 네트워크 리스너를 해제합니다.
		locationManager.removeUpdates(networkListener);
		// gps또는 네트워크 권한 사용
		requestInitialFix(LocationManager.NETWORK_PROVIDER, "Location by Network");
		// GPS모드 사용시 GPS사용시도
		if (gps && !networkEnabled())
			requestInitialFix(LocationManager.GPS_PROVIDER, "Location by GPS");
		// GPS모드여부 설정

		gpsMode = gps;
	}

	/**
	 * 정지
	 */
	public void stop() {
		if (locationManager != null) {
			// plusListener is left set.
			locationManager.removeUpdates(gpsListener);
			locationManager.removeUpdates(networkListener);
		}
		gpsMode = false;
	}
}
