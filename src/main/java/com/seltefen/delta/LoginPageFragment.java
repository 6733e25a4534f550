/*
 * Builds the guide's login page. It inflates the layout, bolds the first five characters of two
 * button labels, and forwards each of three button clicks to a matching method on the host
 * activity. The casts in the listeners require a TouchingGuideActivity as host. onDestroy releases
 * the stored view tree and drops the reference.
 */
package com.seltefen.delta;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class LoginPageFragment extends Fragment
{
	private View rootView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = (ViewGroup) inflater.inflate(AppResources.LayoutRes.fragment_touching_guide_login_page, container, false);
		((TextView) rootView.findViewById(AppResources.ViewIds.text_login)).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				((TouchingGuideActivity) getActivity()).onClickLogin();
			}
		});
		SpannableString str = new SpannableString("Kakao로 시작하기");
		// The bold span covers indices 0 through 4, the first five characters.
		// SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge unbolded.
		str.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		((TextView)rootView.findViewById(AppResources.ViewIds.btn_register_kakao)).setText(str);
		
		rootView.findViewById(AppResources.ViewIds.btn_register_kakao).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((TouchingGuideActivity) getActivity()).onClickKakaoLogin();
			}
		});
		
		SpannableString str2 = new SpannableString("터칭아이디로 가입하기");
		// Uses the same five-character bold range as the first label.
		str2.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		((TextView)rootView.findViewById(AppResources.ViewIds.btn_register_id)).setText(str2);
		
		rootView.findViewById(AppResources.ViewIds.btn_register_id).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((TouchingGuideActivity) getActivity()).onClickRegisterId();
			}
		});
		return rootView;
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		MainActivity.releaseViewTree(rootView);
		// Dropping the field lets the released view tree be collected while the fragment object
		// lives on.
		rootView = null;
	}
	@Override
	public void onResume()
	{
		super.onResume();
	}
}
