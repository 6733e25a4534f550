/*
 * Shows one image as a page of a photo slider and loads it through the host
 * HomepagePhotoActivity's cache. The URL comes from the two-argument constructor or, after
 * recreation, from saved state. startFlag decides whether the download starts as soon as the view
 * exists or waits for a later downloadImage call.
 */
package com.seltefen.delta;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

public class PhotoSlideFragment extends Fragment {
  private View rootView;
  
  String imageUrl;
  
  ImageView imageView;
  
  boolean startFlag;
  
  /**
   * The no-argument constructor, needed when the framework recreates the fragment, starts loading
   * at once.
   */
  public PhotoSlideFragment() {
    this.startFlag = true;
  }
  
  public void downloadImage() {
    // Does nothing before onCreateView has set imageView. The host must be a
    // HomepagePhotoActivity, or the cast fails.
    if (this.imageView != null)
      ((HomepagePhotoActivity)getActivity()).getCache().download(this.imageUrl, this.imageView, 2); 
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.rootView = (ViewGroup)inflater.inflate(AppResources.LayoutRes.fragment_photo_slide_page, container, false);
    if (savedInstanceState != null)
      this.imageUrl = savedInstanceState.getString("urlTag"); 
    this.imageView = (ImageView)this.rootView.findViewById(AppResources.IdRes.imageView);
    if (this.startFlag)
      downloadImage(); 
    return this.rootView;
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    MainActivity.releaseViewTree(this.rootView);
    this.rootView = null;
  }
  
  @Override
  public void onResume() {
    super.onResume();
  }
  
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("urlTag", this.imageUrl);
    outState.putBoolean("startFlagTag", this.startFlag);
  }
  
  public PhotoSlideFragment(String imageUrl, boolean startFlag) {
    this.imageUrl = imageUrl;
    this.startFlag = startFlag;
  }
}
