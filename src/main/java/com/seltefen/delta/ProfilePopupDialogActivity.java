/*
 * Shows a dialog-styled form for a nickname, a birthday and a gender, pre-filled from intent
 * extras, and sends them to the server on a background task. The gender and birthday choices are
 * written to shared preferences as soon as they are picked, while the name is stored through
 * MyApplication only after a successful submit. The submit button checks name, birthday and gender
 * in that order, then uses isConfirmed to block repeat taps while ProfileSubmitTask runs behind a
 * progress dialog. The task clears submitTask and isConfirmed when it finishes, and onDestroy
 * cancels one still running.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.seltefen.delta.AppResources.BuildInfo;
import com.seltefen.delta.AppResources.DrawableResources;
import app.res.LayoutRes;
import com.seltefen.delta.AppResources.TextResourceIds;
import com.seltefen.delta.AppResources.ViewIds;

import java.net.SocketException;
import java.util.Formatter;

public class ProfilePopupDialogActivity extends Activity implements DatePickerFragment.DateSetCallback {

	public static final String TAG_GENDER = "tagGender";
	public static final String TAG_NAME = "tagName";
	public static final String TAG_BIRTH = "tagBirth";
	
	public static final String NAME = "닉네임을 입력해 주세요.";
	public static final String BIRTHDAY = "생일을 입력해 주세요.";
	
	private LinearLayout maleOption;
	private LinearLayout femaleOption;
	private ImageView femaleRadio;
	private ImageView maleRadio;
	private EditText nameInput;
	private EditText birthdayInput;
	
	private String nameValue;
	private String birthdayValue;
	private int gender;
	
	private ProgressDialog progressDialog;
	private ProfileSubmitTask submitTask;
	public boolean isConfirmed;
	
	
	public void closeActivity(View v){
		finish();
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onBackPressed(){
		finish();
		overridePendingTransition(0, 0);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(TextResourceIds.Theme_Touching_Dialog_Profile);
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.activity_popfile_popup_dialog);
		
		// Stretches the dialog window to the full screen width while its height follows the
		// content.
		getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);		
		
		this.nameInput = (EditText)this.findViewById(ViewIds.profile_name);
		this.nameInput.setHint(NAME);
		if(this.getIntent().getStringExtra(TAG_NAME)!=null) this.nameInput.setText(this.getIntent().getStringExtra(TAG_NAME));

		this.birthdayInput = (EditText)this.findViewById(ViewIds.profile_birthday);
		this.birthdayInput.setHint(BIRTHDAY);
		String birth = this.getIntent().getStringExtra(TAG_BIRTH);
		if(birth!=null) this.birthdayInput.setText(birth);
		
		this.findViewById(ViewIds.profile_birthday).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DatePickerFragment dialog = new DatePickerFragment();
				dialog.setOnDateSetListener(ProfilePopupDialogActivity.this);
				
				String init = birthdayInput.getText().toString();
				// The picker is preset from the field's current text unless that text equals the
				// birthday hint string.
				if(!init.equals("생일을 입력해 주세요."))dialog.setDate(birthdayInput.getText().toString());

				dialog.show(getFragmentManager(), "datePicker");
			}
		});

		this.maleOption = (LinearLayout)this.findViewById(ViewIds.profile_gender_male);
		this.maleRadio = (ImageView)this.maleOption.findViewById(ViewIds.profile_gender_radio_male);
		this.femaleOption = (LinearLayout)this.findViewById(ViewIds.profile_gender_female);
		this.femaleRadio = (ImageView)this.femaleOption.findViewById(ViewIds.profile_gender_radio_female);
		
		// Gender 0 means nothing chosen: neither radio image changes, and submit refuses 0. A
		// value of 1 lights femaleRadio and 2 lights maleRadio, matching what the two click
		// listeners store.
		gender = this.getIntent().getIntExtra(TAG_GENDER, 0);
		if(gender == 1){
			maleRadio.setImageResource(DrawableResources.radiobtn_off);
			femaleRadio.setImageResource(DrawableResources.radiobtn_on);
		}else if(gender == 2){
			this.maleRadio.setImageResource(DrawableResources.radiobtn_on);
			femaleRadio.setImageResource(DrawableResources.radiobtn_off);			
		}
		this.femaleOption.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				maleRadio.setImageResource(DrawableResources.radiobtn_off);
				femaleRadio.setImageResource(DrawableResources.radiobtn_on);
				
				gender = 1;
				synchronized(this){
					// The choice is saved under "pref_gender" at once, independent of whether the
					// profile submit later succeeds.
					SharedPreferences.Editor editor = MyApplication.getPreferences().edit();
					editor.putInt("pref_gender", gender);
					editor.commit();
				}
				
				// Tapping an option also closes the keyboard opened by the name field.
				InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
			}
		});
		this.maleOption.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				maleRadio.setImageResource(DrawableResources.radiobtn_on);
				femaleRadio.setImageResource(DrawableResources.radiobtn_off);
				
				gender = 2;
				synchronized(this){
					SharedPreferences.Editor editor = MyApplication.getPreferences().edit();
					editor.putInt("pref_gender", gender);
					editor.commit();
				}
				
				InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
			}
		});
		
		
		this.findViewById(ViewIds.profile_dialog_btn_submit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				nameValue = nameInput.getText().toString();
				birthdayValue = birthdayInput.getText().toString();
				
				// Empty fields are checked in the order name, birthday, gender, so only the first
				// missing one is reported per tap.
				if(nameValue.equals("")){
					AlertDialogHelper.showAlert(ProfilePopupDialogActivity.this, "닉네임을 입력해 주세요", "매장에서 고객 응대시에 사용됩니다.");
				}else if(birthdayValue.equals("")){
					AlertDialogHelper.showAlert(ProfilePopupDialogActivity.this, "생일을 입력해 주세요", "이벤트가 진행 중인 매장에서 생일 쿠폰을 보내 드려요.");
				}else if(gender == 0){
					AlertDialogHelper.showAlert(ProfilePopupDialogActivity.this, "성별을 입력해 주세요", "한번의 클릭으로 입력 완료.");
				}else if(isConfirmed){
					return;
				}else{	
					isConfirmed = true;
					
					InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
					
					progressDialog.show();
					// a finished task is cleared and cannot run again, so a retry needs a new one
					if(submitTask == null) submitTask = new ProfileSubmitTask();
					// The argument order must match args[0], args[1] and args[2] in
					// doInBackground; gender travels as its decimal text, e.g. "2".
					submitTask.execute(nameValue, birthdayValue, String.valueOf(gender));
				}
			}
		});

		this.findViewById(ViewIds.profile_dialog_btn_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// Created after the listeners are attached, which works because they only touch
		// progressDialog when clicked, after onCreate has returned.
		progressDialog = new ProgressDialog(this, TextResourceIds.TouchingProgressDialog);
		progressDialog.setMessage("잠시만 기다려주세요...");
		
		// This first task serves the first submit; later submits get a fresh one once
		// onPostExecute has cleared the field.
		submitTask = new ProfileSubmitTask();
		
	}

	
	@Override
	public void onDateSet(int year, int month, int day) {
		Formatter formatter = new Formatter();
		// The month is shifted by one before formatting, e.g. year 1990, month 4, day 7 gives
		// "1990.05.07", with zero padding to four, two and two digits.
		String birth = formatter.format("%04d.%02d.%02d", year, (month+1), day).toString();
		formatter.close();
		
		
		// update preferences
		synchronized(this){
			SharedPreferences.Editor editor = MyApplication.getPreferences().edit();
			editor.putString("pref_birthday", birth);
			editor.commit();
		}
		
		this.birthdayInput.setText(birth);
	}	
	

	/**
	 * Runs the profile request off the main thread, keeping the submitted values in fields so
	 * onPostExecute can use the name after success.
	 */
	private class ProfileSubmitTask extends AsyncTask<String, Void, Void>{
		
		String name;
		String birthday;
		String gender;
		
		boolean success = false;
		boolean responded = false;
		
		@Override
		protected Void doInBackground(String... args) {
			name = args[0];
			birthday = args[1];
			gender = args[2];
			
			// A task cancelled before it starts skips the network call and clears the activity's
			// reference to it.
			if(isCancelled()){
				submitTask = null;
				return null;
			}
			
			try{
				success = ApiClient.setUserProfile(name, birthday, gender);
				// responded is set only when setUserProfile returns normally; any exception leaves
				// it false, which onPostExecute treats as a connection problem.
				responded = true;
			}catch(SocketException ex){
				ex.printStackTrace();
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Clearing the reference also keeps onDestroy from trying to cancel a task that has
			// already finished.
			submitTask = null;
			
			if(progressDialog.isShowing())progressDialog.dismiss();
			if(isCancelled())return;
			
			if(!responded){
				AlertDialogHelper.showAlert(ProfilePopupDialogActivity.this, null, "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
				// Resetting the flag here lets the user tap submit again after a connection
				// failure.
				isConfirmed = false;
				return;
			}
			
			if(success){
				MyApplication.setName(name);
				
				if(!BuildInfo.RELEASE)Toast.makeText(ProfilePopupDialogActivity.this, "Profile Submit OK", Toast.LENGTH_SHORT).show();
				
				// The settings screen reloads so it reflects the newly saved profile before this
				// dialog closes.
				SettingFragment.getInstance().loadSettings();
				
				finish();
			}else{
				// The server-side failure text from ApiClient.errorMessage is shown as the alert
				// body.
				AlertDialogHelper.showAlert(ProfilePopupDialogActivity.this, "프로필 에러", ApiClient.errorMessage);
			}
			
			isConfirmed = false;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		MainActivity.releaseViewTree(this.findViewById(ViewIds.rootView));

		if(progressDialog.isShowing())progressDialog.dismiss();
		
		// Only a task that is pending or running is cancelled; cancel(true) may also interrupt the
		// thread doing the network call.
		if(submitTask!=null && submitTask.getStatus()!=AsyncTask.Status.FINISHED){
			submitTask.cancel(true);
			submitTask = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
