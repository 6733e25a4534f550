/*
 * Shows one store on a Google map as a pin with a drawn info bubble above it, and lets the user
 * track their own position. The bubble holds the name, the address and, when location use is
 * allowed, the distance. Store data comes from intent extras in onCreate. The map arrives later in
 * onMapReady, which adds the markers and the camera-idle handling. Fixes from the shared
 * LocationTracker reach locationListener, which rebuilds every marker and recenters the camera
 * while following. Turning on own location passes an approval dialog, the runtime permission and
 * the location setting before tracking starts. myLocationMode and followingMyLocation hold that
 * state, and panning away clears following.
 */
package com.seltefen.delta;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The approval dialog reports back through onUserLocationApproval, which is why this activity
 * implements its listener.
 */
public class StoreMapActivity extends Activity implements OnMapReadyCallback, LocationApprovalDialog.OnLocationApprovalListener {

	/**
	 * Null until onMapReady. updateMarkers returns early while it is null, but the zoom button
	 * handlers call it directly.
	 */
	private GoogleMap googleMap;
	private Location storeLocation;
	private LatLng storeLatLng;
	private String storeName;
	private String storeAddress;
	/**
	 * Starts at 0,0 and is replaced only by the first fix the listener receives.
	 */
	private Location myLocation;
	/**
	 * Replaced on every updateMarkers while myLocationMode is on, so it always refers to the
	 * newest own-position marker, which the camera-idle check and the blink use.
	 */
	private Marker myLocationMarker = null;
	/**
	 * Set true only in enableMyLocation and never cleared here, so once on it stays on for the
	 * life of the activity.
	 */
	private boolean myLocationMode;
	/**
	 * True while the camera should track the user. Cleared by pressing the button again or by
	 * panning the camera away from the user.
	 */
	private boolean followingMyLocation;

	/**
	 * These paints are created lazily by their getters and reused each time the bubble bitmap is
	 * rebuilt.
	 */
	private Paint textPaintTitle;
	private Paint textPaintDist;
	private Paint textPaintAddr;
	private Paint borderPaint;
	private Paint innerPaint;

	/**
	 * Decoded in setupMap. Its height is used to lift the bubble above the pin.
	 */
	Bitmap pinBitmap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.activity_map);

		// Below API 26 the screen is locked to portrait.
		if (Build.VERSION.SDK_INT < 26) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		Intent intent = getIntent();
		storeName = intent.getStringExtra("name");
		storeAddress = intent.getStringExtra("address");
		storeLocation = new Location("");
		// Missing lat or long extras default to 0. storeLatLng, built from the same extras, is
		// what the markers and the distance use.
		storeLocation.setLatitude(intent.getDoubleExtra("lat", 0));
		storeLocation.setLongitude(intent.getDoubleExtra("long", 0));
		storeLatLng = new LatLng(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("long", 0));

		TextView title = findViewById(AppResources.IdRes.actionbar_title);
		title.setText(storeName);

		title.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(AppResources.IdRes.btn_my_location).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enableMyLocation();
			}
		});
		findViewById(AppResources.IdRes.btn_zoom_in).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				googleMap.animateCamera(CameraUpdateFactory.zoomIn());
			}
		});
		findViewById(AppResources.IdRes.btn_zoom_out).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				googleMap.animateCamera(CameraUpdateFactory.zoomOut());
			}
		});

		// Loading is asynchronous, so markers and camera setup wait for onMapReady.
		loadMapFragment();

		// A latitude of 0 is how the listener recognises that no fix has been stored yet.
		myLocation = new Location("touchingLocation");
		myLocation.setLatitude(0);
		myLocation.setLongitude(0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaches this activity's listener from the shared tracker, which outlives the activity.
		LocationTracker.getInstance().setPlusListener(null);
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, AppResources.AnimRes.scale_out);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (AppResources.BuildFlags.RELEASE) {
			MyApplication.getInstance().sendView("Homepage/Map");
		}
		// Tracking resumes only when approval, permission and the location setting all hold.
		// setupMap and createStoreBitmap check the same three conditions.
		if (MyApplication.isLocationApproved() && MyApplication.hasLocationPermission() && LocationTracker.getInstance().locationSettingEnabled()) {
			LocationTracker.getInstance().setPlusListener(locationListener);
			LocationTracker.getInstance().start(true);
			updateMarkers();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The tracker stops on every pause and is restarted in onResume if the conditions still
		// hold.
		LocationTracker.getInstance().stop();
	}

	private void loadMapFragment() {
		// Once a map has been received, no second async request is made.
		if (googleMap == null) {
			MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(AppResources.IdRes.map);
			mapFragment.getMapAsync(this);
		}
	}

	@Override
	public void onMapReady(GoogleMap map) {
		googleMap = map;
		// With no map, the area turns black and the location and zoom buttons are hidden because
		// they have nothing to act on.
		if (map != null) {
			setupMap();
		} else {
			findViewById(AppResources.IdRes.map).setBackgroundColor(0xFF000000);
			findViewById(AppResources.IdRes.btn_my_location).setVisibility(View.GONE);
			findViewById(AppResources.IdRes.btn_zoom_in).setVisibility(View.GONE);
			findViewById(AppResources.IdRes.btn_zoom_out).setVisibility(View.GONE);
		}
	}

	private void setupMap() {
		if (MyApplication.isLocationApproved() && MyApplication.hasLocationPermission() && LocationTracker.getInstance().locationSettingEnabled()) {
			// Only registers the listener. The tracker is started in onResume or enableMyLocation.
			LocationTracker.getInstance().setPlusListener(locationListener);
		}

		pinBitmap = BitmapFactory.decodeResource(getResources(), AppResources.DrawableRes.map_pin);
		// Centres on the store at zoom 14.3 without animation.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(storeLatLng, 14.3f));
		googleMap.addMarker(new MarkerOptions().position(storeLatLng).icon(BitmapDescriptorFactory.fromBitmap(pinBitmap)));
		Bitmap storeBitmap = createStoreBitmap();
		// Both markers share the store position. The bubble's vertical anchor lies below its own
		// bottom edge, so it sits above the pin. Example: a 60 px pin and a 168 px bubble give
		// 60/168+1 ≈ 1.357, lifting the bubble by exactly the pin's height.
		googleMap.addMarker(new MarkerOptions().position(storeLatLng).icon(BitmapDescriptorFactory.fromBitmap(storeBitmap)).anchor(0.5f, ((float) pinBitmap.getHeight()) / storeBitmap.getHeight() + 1));

		googleMap.getUiSettings().setCompassEnabled(true);
		googleMap.getUiSettings().setZoomControlsEnabled(false);

		googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
			@Override
			public void onCameraIdle() {
				// Only checked once own location is on and a marker for it exists.
				if (myLocationMode && myLocationMarker != null) {
					LatLng cameraCenter = googleMap.getCameraPosition().target;
					LatLng myLatLng = LocationTracker.getInstance().getLatLng();

					// the closer the zoom, the smaller the tolerance for "camera is on my location"
					float zoom = googleMap.getCameraPosition().zoom;
					// Tolerance is in degrees and tightens as zoom grows. For example, zoom 15
					// falls in the zoom > 13 band and gives 0.0001.
					float tolerance = 0.01f;
					if (zoom > 17) {
						tolerance = 0.00001f;
					} else if (zoom > 13) {
						tolerance = 0.0001f;
					} else if (zoom > 9) {
						tolerance = 0.001f;
					}

					// If the camera centre is still on the user on both axes, a following user
					// gets a blink. Any larger offset means the user panned away, so following
					// stops and the button shows off.
					if (Math.abs(cameraCenter.latitude - myLatLng.latitude) < tolerance && Math.abs(cameraCenter.longitude - myLatLng.longitude) < tolerance) {
						if (followingMyLocation) {
							blinkMyLocationMarker();
						}
					} else {
						followingMyLocation = false;
						((ImageView) findViewById(AppResources.IdRes.btn_my_location)).setImageResource(AppResources.DrawableRes.btn_my_location_off);
					}
				}
				
				// btn_zoom_in, btn_zoom_out 이미지 변경
				float zoom = googleMap.getCameraPosition().zoom;
				// Exact float comparison against the map's limits. At maximum zoom only the
				// zoom-in icon is swapped, and at minimum only the zoom-out icon.
				if (zoom == googleMap.getMaxZoomLevel()) {
					((ImageView) findViewById(AppResources.IdRes.btn_zoom_in)).setImageResource(AppResources.DrawableRes.btn_zoom_in_disabled);
				} else if (zoom == googleMap.getMinZoomLevel()) {
					((ImageView) findViewById(AppResources.IdRes.btn_zoom_out)).setImageResource(AppResources.DrawableRes.btn_zoom_out_disabled);
				} else {
					((ImageView) findViewById(AppResources.IdRes.btn_zoom_in)).setImageResource(AppResources.DrawableRes.btn_zoom_in);
					((ImageView) findViewById(AppResources.IdRes.btn_zoom_out)).setImageResource(AppResources.DrawableRes.btn_zoom_out);
				}
			}
		});
	}

	private void updateMarkers() {
		// Update Markers
		if (googleMap == null) {
			return;
		}
		// clear() removes every marker, including the previous own-position marker, so all are
		// re-added. The bubble is regenerated so its distance text is current.
		googleMap.clear();
		Bitmap pinBitmap = BitmapFactory.decodeResource(getResources(), AppResources.DrawableRes.map_pin);
		googleMap.addMarker(new MarkerOptions().position(storeLatLng).icon(BitmapDescriptorFactory.fromBitmap(pinBitmap)));

		Bitmap storeBitmap = createStoreBitmap();
		googleMap.addMarker(new MarkerOptions().position(storeLatLng).icon(BitmapDescriptorFactory.fromBitmap(storeBitmap)).anchor(0.5f, ((float) pinBitmap.getHeight()) / storeBitmap.getHeight() + 1));
		
		// Skipped while the tracker has no position yet.
		if (myLocationMode && LocationTracker.getInstance().getLatLng() != null) {
			MarkerOptions options = new MarkerOptions();
			options.position(LocationTracker.getInstance().getLatLng());
			options.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), AppResources.DrawableRes.map_pin_my_location)));
			// Centred anchor, unlike the pin, so the dot sits exactly on the position.
			options.anchor(0.5f, 0.5f);
			myLocationMarker = googleMap.addMarker(options);
		}
	}

	LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Debug builds toast which provider delivered the fix.
			if (!AppResources.BuildFlags.RELEASE) {
				if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
					Toast.makeText(StoreMapActivity.this, "Location Changed by GPS", Toast.LENGTH_SHORT).show();
				} else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
					Toast.makeText(StoreMapActivity.this, "Location Changed by NETWORK", Toast.LENGTH_SHORT).show();
				}
			}

			// Only the first fix is kept in myLocation, because later fixes no longer see a
			// latitude of 0.
			if (myLocation.getLatitude() == 0) {
				myLocation = location;
			}
			// Every fix redraws all markers so that both the distance and the own-position dot
			// move.
			updateMarkers();

			if (myLocationMode) {
				// The camera follows only while both flags are set.
				if (followingMyLocation) {
					moveToMyLocation();
				}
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

	/**
	 * Acts as a toggle. When following, it only stops following and the marker stays. Otherwise it
	 * works through approval, permission and location setting, stopping at the first one missing.
	 * The dialogs and the permission result come back through onUserLocationApproval, which
	 * re-enters here.
	 */
	public void enableMyLocation() {
		if (followingMyLocation) {
			// 물체 켔다 끈다. 버튼 이미지 상태가 ON 일때,
			followingMyLocation = false;
			((ImageView) findViewById(AppResources.IdRes.btn_my_location)).setImageResource(AppResources.DrawableRes.btn_my_location_off);
		} else {
			// 1. privacy policy
			if (!MyApplication.isLocationApproved()) {
				// first time user
				LocationApprovalDialog dialog = new LocationApprovalDialog();
				dialog.setText("'루모'에서 현재 위치 정보를 사용하고자 합니다. 동의하시겠습니까?");
				dialog.setOnUserLocationApprovalListener(this);
				dialog.show(getFragmentManager(), "LocationApprovalDialog");
			} else {
				if (!MyApplication.hasLocationPermission()) {
					// Code 9001 is the case handled in onRequestPermissionsResult.
					ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 9001);
				} else if (!LocationTracker.getInstance().locationSettingEnabled()) {
					// setting
					LocationSettingDialog locationDialog = new LocationSettingDialog();
					locationDialog.show(getFragmentManager(), "LocationSettingDialog");
				} else {
					// All checks passed: start the tracker, set both flags, show the button as on,
					// draw the marker and recenter.
					LocationTracker.getInstance().setPlusListener(locationListener);
					LocationTracker.getInstance().start(true);
					myLocationMode = true;
					followingMyLocation = true;
					((ImageView) findViewById(AppResources.IdRes.btn_my_location)).setImageResource(AppResources.DrawableRes.btn_my_location_on);
					updateMarkers();
					moveToMyLocation();
				}
			}
		}
	}
	
	private void moveToMyLocation() {
		// Does nothing when the tracker has no position. Otherwise it animates over 400 ms.
		if (LocationTracker.getInstance().getLatLng() != null) {
			googleMap.animateCamera(CameraUpdateFactory.newLatLng(LocationTracker.getInstance().getLatLng()), 400, null);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
		case 9001: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// On a grant, approval is treated as given, which runs enableMyLocation again from
				// the top.
				onUserLocationApproval(true);
			} else {
				// On API 23+, a denial with no rationale to show leads to a dialog that offers the
				// app's settings page instead of asking again.
				if (Build.VERSION.SDK_INT >= 23 && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
					AlertDialogHelper.showConfirmAlert(this, "위치 권한동의", "현재 위치를 표시하시려면 앱 권한에 동의해주셔야 합니다."
							                                                     + "\n해당 기능을 사용하시려면 '권한 설정'을 누르신 후, 권한 중에 '위치'에 동의하시고 다시 시도해주세요.",
							"권한 설정", "취소", new AlertDialogHelper.DialogCallback() {
								@Override
								public void onCallbackForTwoButtonAlertDialog() {
									// Opens this package's details page in settings as a new task,
									// kept out of history and recents.
									Intent intent = new Intent();
									intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									intent.addCategory(Intent.CATEGORY_DEFAULT);
									intent.setData(Uri.parse("package:" + getPackageName()));
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
									intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
									startActivity(intent);
								}
							});
				} else {
					// A plain denial passes false, which leaves everything unchanged.
					onUserLocationApproval(false);
				}
			}
			break;
		}
		}
	}

	@Override
	public void onUserLocationApproval(boolean agreedPrivacyPolicy) {
		// false does nothing. true re-runs enableMyLocation when the location setting is on,
		// otherwise it shows the settings dialog.
		if (agreedPrivacyPolicy) {
			// 세번째, Location Service
			if (LocationTracker.getInstance().locationSettingEnabled()) {
				enableMyLocation();
			} else {
				LocationSettingDialog locationDialog = new LocationSettingDialog();
				locationDialog.show(getFragmentManager(), "LocationSettingDialog");
			}
		}
	}

	// ======================= Drawing =============================
	
	private Bitmap createStoreBitmap() {
		// Sizes are dp scaled by density. At density 2: padding 12, stepY 40, width 440, height
		// 112, or 140 with a two-line address.
		float density = MyApplication.getDisplayMetrics2().density;
		
		int padding = (int) (6 * density);
		int stepY = (int) (20 * density);
		int width = (int) (220 * density);
		
		// 긴 주소일 경우,
		int addrLength = getTextPaintAddr().breakText(storeAddress,true, width - 2 * padding, null);
		int height = (int) (56 * density);
		if (addrLength < storeAddress.length()) {
			height = (int) (70 * density);
		}

		RectF b = new RectF(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawRoundRect(b, 5 * density, 5 * density, getInnerPaint());
		canvas.drawRoundRect(b, 5 * density, 5 * density, getBorderPaint());
		
		// The title is cut to what fits in 70% of the width plus "..". The shortened text is
		// written back into storeName.
		int len = getTextPaintTitle().breakText(storeName, true, width * 0.7f, null);
		if (len < storeName.length()) {
			storeName = storeName.substring(0,len) + "..";
		}
		canvas.drawText(storeName, padding, stepY, getTextPaintTitle());
		
		int typeHeight = (int) (46 * density);
		
		// The first line holds what fit. The rest is drawn unwrapped 14 dp lower.
		String firstAddress = storeAddress.substring(0, addrLength);
		canvas.drawText(firstAddress, padding, typeHeight, getTextPaintAddr());
		
		if (addrLength < storeAddress.length()) {
			String secondAddr = storeAddress.substring(addrLength);
			canvas.drawText(secondAddr, padding, typeHeight + 14 * density, getTextPaintAddr());
		}
		
		if (MyApplication.isLocationApproved() && MyApplication.hasLocationPermission() && LocationTracker.getInstance().locationSettingEnabled()) {
			// The distance uses the right-aligned paint, so it ends at width minus padding on the
			// title baseline.
			canvas.drawText(getDistanceStr(), width - padding, stepY, getTextPaintDist());
		}

		return bitmap;
	}

	public String getDistanceStr() {
		// Wraps the store coordinates in a Location so the tracker can measure and format the
		// distance from its own position.
		Location tmpLocation = new Location("touchingLocation");
		tmpLocation.setLatitude(storeLatLng.latitude);
		tmpLocation.setLongitude(storeLatLng.longitude);
		return LocationTracker.getInstance().distanceStrTo(tmpLocation);
	}
	
	public Paint getInnerPaint() {
		if (innerPaint == null) {
			innerPaint = new Paint();
			// Semi-transparent dark grey fill, drawn before the border.
			innerPaint.setARGB(175, 75, 75, 75);
			innerPaint.setAntiAlias(true);
		}
		return innerPaint;
	}

	public Paint getBorderPaint() {
		if (borderPaint == null) {
			borderPaint = new Paint();
			borderPaint.setARGB(200, 200, 200, 200);
			borderPaint.setAntiAlias(true);
			borderPaint.setStyle(Paint.Style.STROKE);
			// The outline stroke is 1.5 dp.
			borderPaint.setStrokeWidth(1.5f * MyApplication.getDisplayMetrics2().density);
		}
		return borderPaint;
	}

	public Paint getTextPaintTitle() {
		if (textPaintTitle == null) {
			textPaintTitle = new Paint();
			textPaintTitle.setARGB(255, 255, 255, 255);
			textPaintTitle.setAntiAlias(true);
			textPaintTitle.setTypeface(Typeface.create("", Typeface.BOLD));
			// Size is 15 dp plus half a pixel, for example 30.5 px at density 2.
			textPaintTitle.setTextSize(0.5f + MyApplication.getDisplayMetrics2().density * 15);
		}
		return textPaintTitle;
	}

	public Paint getTextPaintDist() {
		if (textPaintDist == null) {
			textPaintDist = new Paint();
			textPaintDist.setARGB(255, 225, 225, 225);
			textPaintDist.setAntiAlias(true);
			// Right alignment makes the x passed to drawText the end of the text.
			textPaintDist.setTextAlign(Paint.Align.RIGHT);
			textPaintDist.setTextSize(0.5f + MyApplication.getDisplayMetrics2().density * 13);
		}
		return textPaintDist;
	}

	public Paint getTextPaintAddr() {
		if (textPaintAddr == null) {
			textPaintAddr = new Paint();
			textPaintAddr.setARGB(255, 255, 255, 255);
			textPaintAddr.setAntiAlias(true);
			textPaintAddr.setTextSize(0.5f + MyApplication.getDisplayMetrics2().density * 13);
		}
		return textPaintAddr;
	}
	
	private void blinkMyLocationMarker() {
		// ObjectAnimator drives the marker's alpha through 1,0,1,0,1 over 1200 ms. That gives two
		// fade-out-and-in cycles of 600 ms each. The listener methods are empty.
		ObjectAnimator animator = ObjectAnimator.ofFloat(myLocationMarker, "alpha", 1.0f, 0.0f, 1.0f, 0.0f, 1.0f);
		animator.setDuration(1200);
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});
		animator.start();
	}
	
	
	



}
