/*
 * Shows one guide page made of an image, a title and an optional second line of text, all taken
 * from the values passed to the three-argument constructor. onSaveInstanceState writes those
 * values to the bundle and onCreateView reads them back, so a page the system rebuilds through the
 * empty constructor shows the same content. On destroy the inflated view tree is passed to
 * MainActivity.releaseViewTree and the reference is dropped.
 */
package com.seltefen.delta;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.seltefen.delta.AppResources.IdRes;
import app.res.LayoutRes;

public class GuidePageFragment extends Fragment {

	int imageResourceId;
	String titleText;
	String subText;

	private View rootView;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(LayoutRes.fragment_touching_guide_page, container, false);

		// When the page is recreated, the bundle values replace the fields. The keys here must
		// match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			imageResourceId = savedInstanceState.getInt("imageResourceTag");
			titleText = savedInstanceState.getString("titleTextTag");
			subText = savedInstanceState.getString("subTextTag");
		}

		ImageView imageView = (ImageView) rootView.findViewById(IdRes.imageView);
		imageView.setImageResource(imageResourceId);
		TextView textView = (TextView) rootView.findViewById(IdRes.text_1);
		textView.setText(titleText);
		// If subText is null, the second text view keeps whatever visibility the layout gives it.
		if(subText != null) {
			TextView textView2 = (TextView) rootView.findViewById(IdRes.text_2);
			textView2.setText(subText);
			textView2.setVisibility(View.VISIBLE);
		}
		
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		MainActivity.releaseViewTree(rootView);
		rootView = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("imageResourceTag", imageResourceId);
		outState.putString("titleTextTag", titleText);
		outState.putString("subTextTag", subText);
	}

	public GuidePageFragment() {
	}

	public GuidePageFragment(int imageResourceId, String titleText, String subText) {
		this.imageResourceId = imageResourceId;
		this.titleText = titleText;
		this.subText = subText;
	}
}
