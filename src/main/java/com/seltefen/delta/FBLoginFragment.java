/*
 * Inflates the login screen and makes both the back button and the title close the host activity
 * with the slide-out animation. When the host intent's fbPostType extra is 2, a different title
 * text is set.
 */
package com.seltefen.delta;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.res.AnimRes;
import com.seltefen.delta.AppResources.IdRes;
import app.res.LayoutRes;

public class FBLoginFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(LayoutRes.fragment_fb_login, container, false);
		
		view.findViewById(IdRes.actionbar_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getActivity().finish();
				getActivity().overridePendingTransition(AnimRes.multi_in_left, AnimRes.multi_out_right);
			}
		});
		view.findViewById(IdRes.actionbar_title).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().finish();
				getActivity().overridePendingTransition(AnimRes.multi_in_left, AnimRes.multi_out_right);
			}
		});
		// Any other value, including a missing extra that reads as 0, keeps the title from the
		// layout.
		if(getActivity().getIntent().getIntExtra("fbPostType", 0)==2)
			((TextView)view.findViewById(IdRes.actionbar_title)).setText("페이스북에 공유");
		
		return view;
	}
}
