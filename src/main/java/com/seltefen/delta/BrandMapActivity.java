/*
 * Shows a list of branches next to a Google Map with one pin per branch, and opens a branch's
 * homepage when the user taps its info window or taps the selected row a second time. onCreate
 * wires the list and buttons, then either rebuilds the branches from JSON saved in the instance
 * state or runs BranchLoadTask, whose result goes to populateBranches. populateBranches requests
 * the map, onMapReady calls setUpMap to sort the list, add markers and frame the camera, and
 * onMapLoaded then reveals the root view. The list selection, the selected marker and the sort
 * mode are shared by the list, map and location callbacks. Location updates from the
 * LocationTracker singleton move a marker for the user, can keep the camera on it, and re-sort the
 * list when it is ordered by distance.
 */
package com.seltefen.delta;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import com.seltefen.delta.AppResources.Anims;
import com.seltefen.delta.AppResources.BuildFlags;
import com.seltefen.delta.AppResources.Drawables;
import com.seltefen.delta.AppResources.Ids;
import com.seltefen.delta.AppResources.Layouts;
import com.seltefen.delta.AppResources.StyleRes;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes three callbacks: map ready and map loaded from the Maps SDK, and the answer from
 * LocationApprovalDialog. Each is registered with its source inside this class.
 */
public class BrandMapActivity extends Activity implements GoogleMap.OnMapLoadedCallback, OnMapReadyCallback, LocationApprovalDialog.OnLocationApprovalListener {

    /**
     * One shop from the server's JSON. It is an inner class because compareTo reads the activity's
     * sortMode, so the same list sorts by distance or by name depending on that field when
     * Collections.sort runs.
     */
    public class Branch implements Comparable<Branch> {
        private int branchId;
        private String branchName;
        private String address;
        private LatLng latLng;
        private Location location;
        private Marker marker;

        public Branch(int id, String branchName, String address, LatLng latLng) {
            this.branchId = id;
            this.branchName = branchName;
            this.address = address;

            this.latLng = latLng;
            // A Location built from the same coordinates is kept because LocationTracker's
            // distance methods take a Location. The provider string is only a label.
            this.location = new Location("BranchLocation");
            this.location.setLatitude(latLng.latitude);
            this.location.setLongitude(latLng.longitude);
        }

        public String getAddress() { return address; }

        public String getBranchName() { return branchName; }

        public int getId() { return branchId; }

        public LatLng getLatLng() { return latLng; }

        public Location getLocation() { return location; }

        public Marker getMarker() { return marker; }

        /**
         * Set in setUpMap once the map exists, so it is null until then.
         */
        public void setMarker(Marker marker) { this.marker = marker; }

        @Override
        public int compareTo(Branch another) {
            // Mode 0 puts the nearest branch first. With approval and permission it measures from
            // the tracked position, otherwise from LocationTracker's fixed position. Any other
            // mode orders by branch name with String.compareTo, which compares UTF-16 code units
            // and is case-sensitive.
            switch (sortMode) {
                case 0:
                    float d1 = 0.0f;
                    float d2 = 0.0f;

                    if (MyApplication.isLocationApproved() && MyApplication.hasLocationPermission()) {
                        d1 = LocationTracker.getInstance().distanceTo(getLocation());
                        d2 = LocationTracker.getInstance().distanceTo(another.getLocation());
                    } else {
                        d1 = LocationTracker.getInstance().distanceToFixed(getLocation());
                        d2 = LocationTracker.getInstance().distanceToFixed(another.getLocation());
                    }

                    // Explicit comparisons rather than subtraction keep the result to -1, 0 or 1.
                    // For example, 120.5 m against 80 m gives 1, so the nearer branch sorts first.
                    if (d1 > d2) {
                        return 1;
                    } else if (d1 == d2) {
                        return 0;
                    } else {
                        return -1;
                    }

                default:
                    return branchName.compareTo(another.getBranchName());
            }
        }
    }

    /**
     * Reads the activity's branches list directly rather than a copy, so a re-sort of branches
     * followed by notifyDataSetChanged is what refreshes the rows.
     */
    public class BranchAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (branches == null) ? 0 : branches.size();
        }

        @Override
        public Branch getItem(int position) {
            return (Branch) branches.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Branch does not override hashCode, so the id is Object's identity hash, which stays
            // stable for a given Branch object.
            return branches.get(position).hashCode();
        }

        @Override
        @SuppressLint("NewApi")
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. Each call below rewrites both texts and the selection styling, so
            // a reused view carries nothing over from its previous row.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(Layouts.activity_brand_map_list_item, null);
            }

            Branch branch = (Branch) branches.get(position);

            TextView nameText = (TextView) convertView.findViewById(Ids.branch_name);
            nameText.setText(branch.getBranchName());

            TextView addressText = (TextView) convertView.findViewById(Ids.branch_address);
            addressText.setText(branch.getAddress());

            // The selected row gets the app background and a visible go icon. Other rows go back
            // to white with the icon INVISIBLE, which keeps its space so the row layout does not
            // shift.
            if (selectedBranchIndex == position) {
                // selected
                convertView.findViewById(Ids.branch_layout).setBackgroundResource(Drawables.app_bg);

                convertView.findViewById(Ids.branch_ic_go).setVisibility(View.VISIBLE);
            } else {
                // not selected
                convertView.findViewById(Ids.branch_layout).setBackgroundResource(android.R.color.white);

                convertView.findViewById(Ids.branch_ic_go).setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }

    private BranchAdapter branchAdapter;

    /**
     * Raw list of Branch, replaced in populateBranches. It is null until then, which getCount
     * treats as empty.
     */
    private ArrayList branches;

    /**
     * -1 means no row is selected. Positions refer to the current sort order, so the
     * location-driven and toggle re-sorts reset it.
     */
    private int selectedBranchIndex = -1;

    private ListView branchList;

    private GoogleMap googleMap;
    /**
     * Marker of the branch last chosen on the map or in the list. It is used to reopen that info
     * window and, on a second list tap, to look up the branch id.
     */
    private Marker selectedMarker;

    private ProgressDialog loadingDialog;

    /**
     * Linear scan comparing each Branch's marker with m. The index reached is the branch's
     * position in the current order.
     */
    private int getBranchIdByMarker(Marker m) {
        int index = 0;
        while(index < branches.size() && !m.equals(((Branch)branches.get(index)).getMarker())) {
            index++;
        }

        return ((Branch)branches.get(index)).getId();
    }

    /**
     * Same scan as getBranchIdByMarker, then highlights that row through the adapter. It scrolls
     * only when the row sits at or beyond the first or last visible position, so a row in the
     * middle of the view does not jump.
     */
    private void selectBranchByMarker(Marker m) {
        int index = 0;
        while(index < branches.size() && !m.equals(((Branch)branches.get(index)).getMarker())) {
            index++;
        }

        selectedBranchIndex = index;
        branchAdapter.notifyDataSetChanged();
        if (index <= branchList.getFirstVisiblePosition() || index >= branchList.getLastVisiblePosition())
            branchList.smoothScrollToPosition(index);
    }

    /**
     * Called from onMapReady after branches exist. When location is usable, it registers
     * locationListener and starts from the tracked position. Otherwise it switches to name order
     * and sets the flag for the hint toast that onMapLoaded shows. In both cases a missing
     * position falls back to LocationTracker's fixed coordinates.
     */
    private void setUpMap() {
        LatLng myLatLng = null;
        if (MyApplication.isLocationApproved() && MyApplication.hasLocationPermission() && LocationTracker.getInstance().locationSettingEnabled()) {
            LocationTracker.getInstance().setPlusListener(locationListener);
            myLatLng = LocationTracker.getInstance().getLatLng();
        } else {
            toggleSortMode();
            showSortHint = true;
        }

        if (myLatLng == null) {
            myLatLng = LocationTracker.getInstance().getFixedLatLng();
        }

        // The map's built-in location and zoom buttons are turned off because the layout has its
        // own btn_my_location, btn_zoom_in and btn_zoom_out.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setCompassEnabled(true);

        googleMap.setOnMapLoadedCallback(this);
        // Runs after each camera movement. It checks whether the map is still centred on the user
        // and updates how the zoom buttons look at the zoom limits.
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if (myLocationActive && myLocationMarker != null) {
                    LatLng centerLatLng = googleMap.getCameraPosition().target;
                    LatLng myLatLng = LocationTracker.getInstance().getLatLng();

                    // The tolerance is in degrees and depends on zoom: above 17 it is 0.00001,
                    // above 13 up to 17 it is 0.0001, above 9 up to 13 it is 0.001, and at 9 or
                    // below it stays 0.00001. For example, at zoom 15 a centre 0.00005 degrees
                    // from the user still counts as centred.
                    float delta = 0.00001f;

                    float zoom = googleMap.getCameraPosition().zoom;
                    if(zoom > 17.0f) {
                        // keeps the finest tolerance
                    } else if(zoom > 13.0f) {
                        delta = 0.0001f;
                    } else if (zoom > 9.0f) {
                        delta = 0.001f;
                    }

                    // When centred and following, the user's marker blinks. Once the user has
                    // panned away, following stops and the button shows its off image, so later
                    // location updates no longer move the camera.
                    if (Math.abs(centerLatLng.latitude - myLatLng.latitude) < delta && Math.abs(centerLatLng.longitude - myLatLng.longitude) < delta) {
                        if (followingMyLocation)
                            blinkMyLocationMarker();
                    } else {
                        followingMyLocation = false;
                        ((ImageView)findViewById(Ids.btn_my_location)).setImageResource(Drawables.btn_my_location_off);
                    }
                }

                // Compares the zoom with the map's max and min levels using float equality. At a
                // limit, that limit's button gets the disabled image; any zoom in between restores
                // both images.
                if (googleMap.getCameraPosition().zoom == googleMap.getMaxZoomLevel()) {
                    ((ImageView)findViewById(Ids.btn_zoom_in)).setImageResource(Drawables.btn_zoom_in_disabled);
                } else if (googleMap.getCameraPosition().zoom == googleMap.getMinZoomLevel()) {
                    ((ImageView)findViewById(Ids.btn_zoom_out)).setImageResource(Drawables.btn_zoom_out_disabled);
                } else {
                    ((ImageView)findViewById(Ids.btn_zoom_in)).setImageResource(Drawables.btn_zoom_in);
                    ((ImageView)findViewById(Ids.btn_zoom_out)).setImageResource(Drawables.btn_zoom_out);
                }
            }
        });

        // Sorted before the markers are added, so the index-based framing below uses the chosen
        // order.
        Collections.sort(branches);
        branchAdapter.notifyDataSetChanged();

        // One bitmap decode is shared by every branch marker. Its height, stored in
        // actionbarHeight, becomes the bounds padding below.
        Bitmap originalMarker = BitmapFactory.decodeResource(getResources(), Drawables.map_pin);
        int actionbarHeight = originalMarker.getHeight();

        for(Branch b : (ArrayList<Branch>) branches) {
            MarkerOptions options = new MarkerOptions();
            options.title(b.getBranchName());
            // Every marker gets the same fixed snippet text under its branch name.
            options.snippet("둘러보기");
            options.position(b.getLatLng());
            options.icon(BitmapDescriptorFactory.fromBitmap(originalMarker));

            Marker m = googleMap.addMarker(options);
            b.setMarker(m);
        }

        // With more than two branches, the bounds span the starting position and the branch at
        // index 2 in sorted order. In distance mode, that keeps the user and the third-nearest
        // branch in view. With one or two branches, only the first branch is included.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (branches.size() > 2) {
            builder
                    .include(myLatLng)
                    .include(((Branch)branches.get(2)).getLatLng());
        } else {
            builder
                    .include(((Branch)branches.get(0)).getLatLng());
        }

        final LatLngBounds bounds = builder.build();

        try {
            // A single branch is shown at a fixed zoom of 14.3 around it. Two branches use the
            // one-point bounds built above.
            if (branches.size() == 1) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(((Branch)branches.get(0)).getLatLng(), 14.3f));
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, actionbarHeight));
            }
        } catch (IllegalStateException e) {
            final View mapView = getFragmentManager().findFragmentById(Ids.map).getView();

            if (mapView.getViewTreeObserver().isAlive()) {
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @SuppressLint("NewApi")
                    @Override
                    public void onGlobalLayout() {
                        // Removed first so the camera move runs only on the first layout pass.
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, (int)(MyApplication.getDisplayMetrics2().density * 100)));
                    }
                });
            }
        }

        // Tap on a Marker
        GoogleMap.OnMarkerClickListener listener = new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Tapping the user's own marker reopens the selected branch's info window and
                // returns false, which lets the map's default handling run. A branch marker
                // becomes the selection, its row is highlighted, and true is returned to consume
                // the tap.
                if (marker.equals(myLocationMarker)) {
                    if (selectedMarker != null) {
                        selectedMarker.showInfoWindow();
                    }

                    return false;
                } else {
                    selectedMarker = marker;
                    marker.showInfoWindow();

                    selectBranchByMarker(marker);

                    return true;
                }
            }
        };
        googleMap.setOnMarkerClickListener(listener);

        GoogleMap.OnInfoWindowClickListener infoListener = new GoogleMap.OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(Marker marker) {
                // Opens the tapped branch's homepage, passing the branch id found through its
                // marker and setting fromBrand.
                Intent intent = new Intent(BrandMapActivity.this, HomepageActivity.class);
                intent.putExtra("shopId", getBranchIdByMarker(marker));
                intent.putExtra("fromBrand", true);
                startActivity(intent);
                overridePendingTransition(Anims.multi_in_right, 0);
            }
        };
        googleMap.setOnInfoWindowClickListener(infoListener);
    }

    // Google Map
    private void requestMap() {
        // Asks for the map only while none is held. getMapAsync answers through onMapReady on this
        // activity.
        if (googleMap == null) {
            MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(Ids.map);
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * Set by enableMyLocation when tracking starts. It gates the user marker and the centring
     * check.
     */
    private boolean myLocationActive;
    /**
     * While true, each location update recentres the camera. It is cleared by panning away or by
     * pressing the location button again.
     */
    private boolean followingMyLocation;
    private Marker myLocationMarker = null;

    /**
     * Read by Branch.compareTo on every sort. Only toggleSortMode changes it.
     */
    private int sortMode = 0; // 0 : By Distance / 1 : Alphabetically
    /**
     * Set when setUpMap falls back to name order. onMapLoaded shows the toast once and clears it.
     */
    private boolean showSortHint;

    /**
     * Registered with LocationTracker through setPlusListener in setUpMap, enableMyLocation and
     * onResume. It is cleared in onDestroy.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The provider toasts appear only in non-release builds.
            if (!BuildFlags.RELEASE) {
                if(location.getProvider().equals(LocationManager.GPS_PROVIDER)){
                    Toast.makeText(BrandMapActivity.this, "Location Changed by GPS", Toast.LENGTH_SHORT).show();
                } else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                    Toast.makeText(BrandMapActivity.this, "Location Changed by NETWORK", Toast.LENGTH_SHORT).show();
                }
            }

            if (myLocationActive && LocationTracker.getInstance().getLatLng() != null) {
                // The user marker is created on the first position received after location becomes
                // active, then moved on each later update.
                if (myLocationMarker == null && LocationTracker.getInstance().getLatLng() != null) {
                    MarkerOptions options = new MarkerOptions();
                    options.position(LocationTracker.getInstance().getLatLng());
                    options.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), Drawables.map_pin_my_location)));
                    options.anchor(0.5f, 0.5f);
                    myLocationMarker = googleMap.addMarker(options);
                }

                myLocationMarker.setPosition(LocationTracker.getInstance().getLatLng());
            }

            if (myLocationActive && followingMyLocation) {
                moveCameraToMyLocation();
            }

            // In distance order any new position can change the order. The list is re-sorted, and
            // the selection is cleared because its index may now point at a different branch.
            if (sortMode == 0 && branches != null) {
                selectedBranchIndex = -1;
                Collections.sort(branches);
                branchAdapter.notifyDataSetChanged();
            }
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override
        public void onProviderEnabled(String provider) {}
        @Override
        public void onProviderDisabled(String provider) {}
    };

    /**
     * Switching from distance to name order always works. Switching back to distance needs
     * approval, permission and the device location setting; otherwise a toast explains and the
     * mode stays 1. Every path re-sorts, clears the selection and scrolls the list to the top.
     */
    private void toggleSortMode() {
        if (sortMode == 0) {
            ((TextView)findViewById(Ids.actionbar_sort_text)).setText("매장명순");
            sortMode = 1;
        } else if (MyApplication.isLocationApproved() && MyApplication.hasLocationPermission() && LocationTracker.getInstance().locationSettingEnabled()) {
            ((TextView)findViewById(Ids.actionbar_sort_text)).setText("거리순");
            sortMode = 0;
        } else {
            Toast.makeText(this, "위치정보를 사용할 수 없어 매장명 순서로 정렬합니다. 위치정보 사용을 원하시면 현재위치 버튼(나침반 모양)을 클릭해주세요.", Toast.LENGTH_LONG).show();
        }

        selectedBranchIndex = -1;
        Collections.sort(branches);
        branchAdapter.notifyDataSetChanged();
        branchList.setSelection(0);
    }

    private void moveCameraToMyLocation() {
        if (LocationTracker.getInstance().getLatLng() != null) {
            // Animates over 400 ms with no completion callback. Does nothing until the tracker has
            // a position.
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(LocationTracker.getInstance().getLatLng()), 400, null);
        }
    }

    private void blinkMyLocationMarker() {
        // Alpha keyframes 1, 0, 1, 0, 1 over 1200 ms give two blinks, each fade lasting 300 ms.
        // ObjectAnimator drives the Marker's alpha property by name.
        ObjectAnimator anim = ObjectAnimator.ofFloat(myLocationMarker, "alpha", 1.0f, 0.0f, 1.0f, 0.0f, 1.0f);
        anim.setDuration(1200);
        anim.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {}

            @Override
            public void onAnimationCancel(Animator animation) {}
        });
        anim.start();
    }

    //////////// Branch Data /////////////

    private class BranchLoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * loaded is true only when the API call returned without throwing. result may still be
         * null, which showResult treats as an API error and reports with ApiClient.errorMessage.
         */
        boolean loaded = false;
        JSONArray result = null;

        @Override
        protected void onPreExecute() { }

        @Override
        protected Void doInBackground(Void... params) {
            if (isCancelled()) {
                loadTask = null;
                return null;
            }

            if (isCancelled()) {
                loadTask = null;
                return null;
            }

            // Intent extras choose the endpoint in this order: a non-zero brand_id, is_lpoint_map
            // (sent with the tracker's coordinates), is_downloadable, is_touchingmoney_shop_map,
            // is_prepay_reward_coupon, and otherwise coupon_id. is_downloadable and
            // is_prepay_reward_coupon both query by shop_id.
            try {
                if (getIntent().getIntExtra("brand_id", 0) != 0) {
                    result = ApiClient.postBrandMap(getIntent().getIntExtra("brand_id", 0));
                } else if (getIntent().getBooleanExtra("is_lpoint_map", false)) {
                    result = ApiClient.postLPointMap(LocationTracker.getInstance().getLatitude(), LocationTracker.getInstance().getLongitude());
                } else if (getIntent().getBooleanExtra("is_downloadable", false)) {
                    result = ApiClient.postCouponMapByShopId(getIntent().getIntExtra("shop_id", 0));
                } else if (getIntent().getBooleanExtra("is_touchingmoney_shop_map", false)) {
                    result = ApiClient.getTouchingmoneyShopMap(getIntent().getIntExtra("shop_id", 0));
                } else if (getIntent().getBooleanExtra("is_prepay_reward_coupon", false)) {
                    result = ApiClient.postCouponMapByShopId(getIntent().getIntExtra("shop_id", 0));
                } else {
                    result = ApiClient.postCouponMapByCouponId(getIntent().getLongExtra("coupon_id", 0));
                }

                loaded = true;
            } catch (Exception e) { e.printStackTrace(); }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) { showResult(unused); }

        protected void showResult(Void unused)
        {
            // Cleared before the cancel check, so onDestroy does not cancel a task that has
            // already finished.
            loadTask = null;

            if (isCancelled()) {
                return;
            }

            // There are three failure outcomes: an empty array, a null result (shown with the
            // server's message), or an exception during the call (shown with a connection
            // message). Each shows an alert that finishes the activity.
            if (loaded) {
                if (result != null) {
                    if (result.length() > 0) {
                        populateBranches(result);
                    } else {
                        AlertDialogHelper.showAlertAndFinish(BrandMapActivity.this, "안내", "매장을 불러올 수 없습니다.");
                    }
                } else {
                    AlertDialogHelper.showAlertAndFinish(BrandMapActivity.this, "안내", ApiClient.errorMessage);
                }
            } else {
                AlertDialogHelper.showAlertAndFinish(BrandMapActivity.this, null, "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
            }
        }
    }

    private BranchLoadTask loadTask;
    private JSONArray branchJson = null;

    /**
     * Builds Branch objects from the JSON, keeps the array for onSaveInstanceState, attaches a new
     * adapter and then requests the map. It is used both after a network load and when restoring
     * from savedJSON.
     */
    private void populateBranches(JSONArray branchJson) {
        this.branchJson = branchJson;

        try {
            branches = new ArrayList<Branch>();

            for (int branchIndex = 0; branchIndex < branchJson.length(); branchIndex++) {
                JSONObject branchObject = branchJson.getJSONObject(branchIndex);

                String branchName = branchObject.getString("branch_name");
                // For is_touchingmoney_shop_map entries with an empty branch_name, and for every
                // is_lpoint_map entry, name_kor is put in front. trim removes the joining space
                // when branch_name is empty, so name_kor "X" with branch_name "" gives "X".
                if ((getIntent().getBooleanExtra("is_touchingmoney_shop_map", false) && branchName.length() == 0) || getIntent().getBooleanExtra("is_lpoint_map", false)) {
                    branchName = (branchObject.getString("name_kor") + " " + branchName).trim();
                }

                // Each object needs shop_id, address, lat_code and long_code. A missing key throws
                // JSONException, which ends the loop before the adapter is attached.
                branches.add(new Branch(branchObject.getInt("shop_id"), branchName, branchObject.getString("address"), new LatLng(branchObject.getDouble("lat_code"), branchObject.getDouble("long_code"))));
            }

            branchAdapter = new BranchAdapter();
            branchList.setAdapter(branchAdapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestMap();

        MyApplication.isLocationApproved();
    }

    //////// Location stuff ////////////

    public void enableMyLocation() {
        if (followingMyLocation) {
            followingMyLocation = false;
            ((ImageView)findViewById(Ids.btn_my_location)).setImageResource(Drawables.btn_my_location_off);
            return;
        }

        if (!MyApplication.isLocationApproved()) {
            LocationApprovalDialog dialog = new LocationApprovalDialog();
            dialog.setText("'ExampleApp'에서 현재 위치 정보를 사용하고자 합니다. 동의하시겠습니까?");
            dialog.setOnUserLocationApprovalListener(this);
            dialog.show(getFragmentManager(), "LocationApprovalDialog");
        } else if (!MyApplication.hasLocationPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 9001);
        } else if (!LocationTracker.getInstance().locationSettingEnabled()) {
            LocationSettingDialog dialog = new LocationSettingDialog();
            dialog.show(getFragmentManager(), "LocationSettingDialog");
        } else {
            LocationTracker.getInstance().setPlusListener(locationListener);

            LocationTracker.getInstance().start(true);
            myLocationActive = true;
            followingMyLocation = true;

            ((ImageView)findViewById(Ids.btn_my_location)).setImageResource(Drawables.btn_my_location_on);

            if (myLocationMarker == null && LocationTracker.getInstance().getLatLng() != null) {
                MarkerOptions options = new MarkerOptions();
                options.position(LocationTracker.getInstance().getLatLng());
                options.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), Drawables.map_pin_my_location)));
                options.anchor(0.5f, 0.5f);
                myLocationMarker = googleMap.addMarker(options);
            }

            moveCameraToMyLocation();
        }
    }

    @Override
    public void onUserLocationApproval(boolean approval) {
        if (approval) {
            if (LocationTracker.getInstance().locationSettingEnabled()) {
                enableMyLocation();
            } else {
                LocationSettingDialog dialog = new LocationSettingDialog();
                dialog.show(getFragmentManager(), "LocationSettingDialog");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The sort button is hidden before the activity closes with a scale-out transition.
        findViewById(Ids.actionbar_sort).setVisibility(View.INVISIBLE);

        finish();
        overridePendingTransition(0, Anims.scale_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Layouts.activity_brand_map);

        // Below API 26 (O), the screen is locked to portrait.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        if (savedInstanceState != null && !BuildFlags.RELEASE) {
            Log.i("ExampleApp", "savedInstanceState in BrandMapActivity");
            Toast.makeText(getApplicationContext(), "savedInstanceState in BrandMapActivity", Toast.LENGTH_SHORT).show();
        }

        // List View
        branchList = (ListView)findViewById(Ids.listview);
        // The first tap on a row selects it: the map pans if the branch is off-screen, its info
        // window opens, and the visible rows are restyled directly. A second tap on the selected
        // row opens that branch's homepage. Taps are ignored until the map is ready.
        branchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (googleMap == null) {
                    return;
                }

                LatLngBounds currentBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

                LatLng target = ((Branch)branches.get(position)).getLatLng();
                if (!currentBounds.contains(target)) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(target), 400, null);
                }

                if (selectedBranchIndex != position) {
                    // select branch

                    ((Branch)branches.get(position)).getMarker().showInfoWindow();
                    selectedMarker = ((Branch)branches.get(position)).getMarker();

                    // reset non(pre)-selected item layout
                    int visibleFirst = branchList.getFirstVisiblePosition();
                    int visibleLast = branchList.getLastVisiblePosition();
                    // Visible child views are indexed from 0, so position i maps to child i -
                    // visibleFirst. For example, visible rows 4 to 7 are children 0 to 3.
                    for (int i = visibleFirst; i <= visibleLast; i++) {
                        View noneSelectedItem = branchList.getChildAt(i - visibleFirst);

                        noneSelectedItem.findViewById(Ids.branch_layout).setBackgroundResource(android.R.color.white);
                        noneSelectedItem.findViewById(Ids.branch_ic_go).setVisibility(View.INVISIBLE);
                    }

                    view.findViewById(Ids.branch_layout).setBackgroundResource(Drawables.app_bg);
                    view.findViewById(Ids.branch_ic_go).setVisibility(View.VISIBLE);

                    selectedBranchIndex = position;
                } else {
                    Intent intent = new Intent(BrandMapActivity.this, HomepageActivity.class);
                    intent.putExtra("shopId", getBranchIdByMarker(selectedMarker));
                    intent.putExtra("fromBrand", true);
                    startActivity(intent);
                    overridePendingTransition(Anims.multi_in_right, 0);
                }
            }
        });

        // Actionbar
        TextView actionbarTitle = (TextView)findViewById(Ids.actionbar_title);
        actionbarTitle.setText(getIntent().getStringExtra("name"));
        actionbarTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(Ids.btn_my_location).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                enableMyLocation();
            }
        });

        findViewById(Ids.btn_zoom_in).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                googleMap.animateCamera(CameraUpdateFactory.zoomIn());
            }
        });

        findViewById(Ids.btn_zoom_out).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                googleMap.animateCamera(CameraUpdateFactory.zoomOut());
            }
        });

        findViewById(Ids.actionbar_sort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSortMode();
            }
        });

        // The loading dialog cannot be cancelled. It is dismissed in onMapLoaded, in onMapReady's
        // no-map branch, or in onDestroy.
        loadingDialog = new ProgressDialog(this, StyleRes.TouchingProgressDialog);
        loadingDialog.setMessage("잠시만 기다려주세요...");
        loadingDialog.setCancelable(false);

        loadTask = new BranchLoadTask();

        // A restored state holding savedJSON skips the network load and the hidden-root fade-in.
        // Otherwise the root stays transparent until onMapLoaded.
        if (savedInstanceState != null && savedInstanceState.containsKey("savedJSON")) {
            try {
                populateBranches(new JSONArray(savedInstanceState.getString("savedJSON")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            findViewById(Ids.rootView).setAlpha(0.0f);
            loadingDialog.show();
            loadTask.execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaches locationListener from the LocationTracker singleton so it no longer calls into
        // this activity, and cancels a pending load.
        LocationTracker.getInstance().setPlusListener(null);
        branchJson = null;

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        MainActivity.releaseViewHierarchy(findViewById(Ids.rootView));

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onMapLoaded() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        Animation animation = AnimationUtils.loadAnimation(this, Anims.scale_in);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if (branches != null && branches.size() > 1) {
                    findViewById(Ids.actionbar_sort).setVisibility(View.VISIBLE);

                    if (showSortHint) {
                        Toast.makeText(BrandMapActivity.this, "위치정보를 사용할 수 없어 매장명 순서로 정렬합니다. 위치정보 사용을 원하시면 현재위치 버튼(나침반 모양)을 클릭해주세요.", Toast.LENGTH_LONG).show();
                        showSortHint = false;
                    }
                }
            }
        });
        findViewById(Ids.rootView).setAlpha(1.0f);
        findViewById(Ids.rootView).startAnimation(animation);

        googleMap.setOnMapLoadedCallback(null);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        BrandMapActivity.this.googleMap = googleMap;

        if (googleMap != null) {
            setUpMap();
        } else {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }

            findViewById(Ids.rootView).setAlpha(1.0f);
            findViewById(Ids.map).setBackgroundColor(Color.argb(255, 0, 0, 0));

            findViewById(Ids.btn_my_location).setVisibility(View.GONE);
            findViewById(Ids.btn_zoom_in).setVisibility(View.GONE);
            findViewById(Ids.btn_zoom_out).setVisibility(View.GONE);

            findViewById(Ids.sector_line).setVisibility(View.GONE);
            branchList.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Tracking stops whenever the activity leaves the foreground. onResume restarts it.
        LocationTracker.getInstance().stop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 9001: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onUserLocationApproval(true);
                } else {
                    if (Build.VERSION.SDK_INT >= 23 && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        AlertDialogHelper.showConfirmAlert(BrandMapActivity.this, "위치 권한동의", "현재 위치를 표시하시려면 앱 권한에 동의해주셔야 합니다.\n해당 기능을 사용하시려면 '권한 설정'을 누르신 후, 권한 중에 '위치'에 동의하시고 다시 시도해주세요.", "권한 설정", "취소", new AlertDialogHelper.DialogCallback() {
                            @Override
                            public void onCallbackForTwoButtonAlertDialog() {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The package: URI opens this app's own details screen. The flags
                                // keep that screen out of this task's history and out of recents.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                startActivity(intent);
                            }
                        });
                    } else {
                        onUserLocationApproval(false);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts tracking only when approval, permission and the device setting are all in
        // place. The screen view is reported only in release builds.
        if (MyApplication.isLocationApproved() && MyApplication.hasLocationPermission() && LocationTracker.getInstance().locationSettingEnabled()) {
            LocationTracker.getInstance().setPlusListener(locationListener);
            LocationTracker.getInstance().start(true);
        }

        if (BuildFlags.RELEASE) {
            MyApplication.getInstance().sendView("Brandpage/Map");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The raw branch JSON is saved so that onCreate can rebuild the list and map without a new
        // request.
        super.onSaveInstanceState(outState);

        if (branchJson != null) {
            outState.putString("savedJSON", branchJson.toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
