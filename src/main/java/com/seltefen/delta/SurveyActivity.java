/*
 * Shows a survey fetched from the server as a scrolling list of question views, collects the
 * answers and uploads them. onCreate wires the bars and scroll view, reads the screen density and
 * starts LoadTask, whose onPostExecute passes the survey JSON to buildSurvey. buildSurvey creates
 * one Question view per entry, plus one SubChoiceItem for each extra choice of a multi choice
 * question, keeps them in items and adds them to contentLayout. Wrapping, required marks and
 * restored selections are finished by one-shot pre-draw listeners once widths are known. The
 * submit button runs confirmClick, which validates, serialises and starts SubmitTask, and
 * showCommitResult then finishes or allows a retry; submitting and submitted gate repeat taps and
 * the back-press prompt.
 */
package com.seltefen.delta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyActivity extends Activity {

	/**
	 * Spacing constants in dp; each use multiplies by density and truncates to int, so paddingSide
	 * 13 at density 2.0 gives 26 px and at 1.5 gives (int)19.5 = 19 px.
	 */
	public static final int contentPaddingTop = 8;
	public static final int textTitlePaddingBottom = 1 + 1;
	public static final int radioButtonPaddingSide = 6 + 4;
	public static final int paddingTop = 6 * 2;
	public static final int paddingBottom = 6 * 4;
	public static final int paddingSide = 6 * 2 + 1;
	public static final int paddingButtonVertical = 3 * 2;
	public static final int paddingAdditional = 1 + 2;
	
	/**
	 * Question views in screen order, a multi choice parent followed by its SubChoiceItems; null
	 * until buildSurvey runs and again after onDestroy, which is why onDestroy checks it.
	 */
	private ArrayList items;
	/**
	 * Screen density, assigned in onCreate before LoadTask starts, so every init and style helper
	 * that buildSurvey triggers sees the real value rather than 0.
	 */
	private float density;
	private ScrollView scrollView;
	private LinearLayout contentLayout;
	private ProgressDialog progressDialog;
	private SubmitTask submitTask;
	
	/**
	 * True when the survey's "finished" flag is false; only forwarded to ApiClient.putSurvey by
	 * SubmitTask.
	 */
	private boolean editable;
	/**
	 * Set by confirmClick once validation passes and cleared only by a failed result, so taps
	 * during an upload are ignored by the submit listener.
	 */
	private boolean submitting;
	/**
	 * Set only after a successful commit; while false, onBackPressed asks for confirmation instead
	 * of leaving.
	 */
	private boolean submitted;
	
	/**
	 * Cleared when the task completes or is cancelled, so onDestroy only cancels a load that is
	 * still running.
	 */
	private LoadTask loadTask;
	
	/**
	 * Intent extra keys; SURVEY_ID is read as an int with default 0 for both loading and
	 * submitting, and SURVEY_BY_WHO supplies the action bar title and the bold name in the footer
	 * text.
	 */
	public static final String SURVEY_ID = "surveyID";
	public static final String SURVEY_BY_WHO = "surveyByWho";
	public static final String FROM_WHERE = "fromWhere";
	public static final String SURVEY_JSON = "surveyJSON";
	
	/**
	 * Contract shared by every view in items: isComplete gates submission, getId and
	 * getAnswerJSONArray form one entry of the uploaded answers, and close is called after
	 * serialising and again in onDestroy.
	 */
	public interface Question
	{
		public String getName();
		public boolean isComplete();
		public int getId();
		public String getValue();
		public JSONArray getAnswerJSONArray();
		public void close();
	}
	
	/**
	 * Question answered with one line of free text; build it with the context constructor and then
	 * call init once before adding it to a layout.
	 */
	public class SingleTextItem extends LinearLayout implements Question
	{
		private EditText input;
		private boolean required;
		private int id;
		private String name;
		
		@SuppressLint("NewApi")
        public SingleTextItem(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public SingleTextItem(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public SingleTextItem(Context context) {
			super(context);
		}

		/**
		 * Builds, in order, a styled title, an optional description, the input and a separator
		 * line; prevAnswer element 0 becomes the prefilled text.
		 */
		public void init(int id, String name, String description, boolean required, JSONArray prevAnswer)
		{
			this.id = id;
			this.name = name;
			this.required = required;
			setOrientation(VERTICAL);
			setPadding(0,(int) (paddingTop * density),0,0);
			
			TextView text = new TextView(SurveyActivity.this);
			styleTitle(text, name, required);			
			addView(text);
			
			if(description != null && description.length() > 0){
				TextView textDesc = new TextView(SurveyActivity.this);
				styleDescription(textDesc, description);
				addView(textDesc);
			}
			
			input = new EditText(SurveyActivity.this);
			
			// Text size is picked from density steps rather than scaled: at least 3 gives 50 px,
			// at least 2 gives 34, at least 1.5 gives 25, otherwise 16; density 2.625 therefore
			// uses 34 px.
			float eTextSize = density;
			int fontSize = 0;
			
			if(eTextSize >=3){
				fontSize = 50;
			}else if(eTextSize >= 2){
				fontSize = 34;
			}else if(eTextSize >= 1.5){
				fontSize = 25;
			}else{
				fontSize = 16;
			}

			input.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			input.setSingleLine(true);
			input.setBackgroundResource(R.drawable.inputbox);
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			// Left margin matches the title's side padding, while the right margin is a fixed 32
			// dp; at density 3 the margins are 39, 33, 96 and 0 px.
			lp1.setMargins((int)(paddingSide*density), (int)(11*density), (int)(32*density), 0);
			addView(input, lp1);
			
			ImageView lineView = new ImageView(SurveyActivity.this);
			lineView.setImageResource(R.drawable.line_basic);
			lineView.setScaleType(ImageView.ScaleType.FIT_XY);
			
			// The 27 dp top padding on the line image is what separates the separator from the
			// input above it.
			lineView.setPadding(0, (int)(27*density), 0, 0);
			
			addView(lineView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			// Only a non-empty previous answer prefills the field; a missing key yields null from
			// optJSONArray and leaves the field empty.
			if(prevAnswer != null && prevAnswer.length() > 0)
			{
				try
				{
					input.setText((String) prevAnswer.get(0));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		public boolean isComplete() {
			// Optional questions are always complete; a required one needs non-whitespace text, so
			// an answer of only spaces counts as empty after trim.
			if(!required)
				return true;
			Editable text = input.getEditableText();
			return (text.toString().trim().length() > 0);
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public String getValue() {
			// Trimmed, so leading and trailing whitespace is never uploaded.
			return input.getEditableText().toString().trim();
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public JSONArray getAnswerJSONArray() {
			// Answer format is a one-element array holding the trimmed text, e.g. ["hello"], or
			// [""] for a blank optional answer.
			JSONArray answer = new JSONArray();
			answer.put(getValue());
			return answer;
		}

		@Override
		public void close() {
			// Hides the soft keyboard for this field's window; confirmClick calls it after reading
			// the answer and onDestroy calls it for every item.
			InputMethodManager inputMethodManager = 
					(InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
		}
	}

	/**
	 * Free-text question with a fixed three-line box; setup, completion rule and answer format
	 * match SingleTextItem, and only the input's size, margins and touch handling differ.
	 */
	public class MultiTextItem extends LinearLayout implements Question
	{
		private EditText input;
		private boolean required;
		private int id;
		private String name;
		
		@SuppressLint("NewApi")
        public MultiTextItem(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public MultiTextItem(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public MultiTextItem(Context context) {
			super(context);
		}

		public void init(int id, String name, String description, boolean required, JSONArray prevAnswer)
		{
			this.id = id;
			this.name = name;
			this.required = required;
			setOrientation(VERTICAL);
			setPadding(0,(int) (paddingTop * density),0,0);
			
			TextView text = new TextView(SurveyActivity.this);
			styleTitle(text, name, required);			
			addView(text);
			
			if(description != null && description.length() > 0){
				TextView textDesc = new TextView(SurveyActivity.this);
				styleDescription(textDesc, description);
				addView(textDesc);
			}
			
			input = new EditText(SurveyActivity.this);

			float eTextSize = density;
			int fontSize = 0;

			if(eTextSize >=3){
				fontSize = 50;
			}else if(eTextSize >= 2){
				fontSize = 34;
			}else if(eTextSize >= 1.5){
				fontSize = 25;
			}else{
				fontSize = 16;
			}

			input.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			// Fixes the box at three lines high; longer text scrolls inside the field, and top
			// gravity keeps the first line at the top of the box.
			input.setLines(3);
			input.setGravity(Gravity.TOP);
			input.setBackgroundResource(R.drawable.inputbox);
			// Let the field scroll its own text instead of the surrounding ScrollView
			input.setOnTouchListener(new View.OnTouchListener() {
				@Override
		        public boolean onTouch(View v, MotionEvent event) {
		           if (v.getId() == input.getId() && input.getLineCount() > 3) {
		                v.getParent().requestDisallowInterceptTouchEvent(true);
		                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
		                    v.getParent().requestDisallowInterceptTouchEvent(false);
		                }
		            }
		            return false;
		        }
		    });
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			// Unlike SingleTextItem, both side margins use paddingSide.
			lp1.setMargins((int)(paddingSide*density), (int)(11*density), (int)(paddingSide*density), 0);
			addView(input, lp1);
			
			ImageView lineView = new ImageView(SurveyActivity.this);
			lineView.setImageResource(R.drawable.line_basic);
			lineView.setScaleType(ImageView.ScaleType.FIT_XY);
			
			lineView.setPadding(0, (int)(27*density), 0, 0);
			
			addView(lineView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			if(prevAnswer != null && prevAnswer.length() > 0)
			{
				try
				{
					input.setText((String) prevAnswer.get(0));
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public boolean isComplete() {
			if(!required)
				return true;
			Editable text = input.getEditableText();
			return (text.toString().trim().length() > 0);
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public String getValue() {
			return input.getEditableText().toString().trim();
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public JSONArray getAnswerJSONArray() {
			JSONArray answer = new JSONArray();
			answer.put(getValue());
			return answer;
		}

		@Override
		public void close() {
			InputMethodManager inputMethodManager = 
					(InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
		}
	}
	
	/**
	 * Single-answer question as a vertical radio list; every button's id is its choice index, so
	 * the id RadioGroup reports can be used directly as an index into choices.
	 */
	public class SingleChoiceItem extends LinearLayout implements Question, RadioGroup.OnCheckedChangeListener
	{
		private RadioGroup radioGroup;
		private boolean required;
		private int id;
		private String name;
		private String[] choices;
		/**
		 * -1 means no choice is selected; otherwise an index into choices.
		 */
		private int selectedIndex = -1;
		
		@SuppressLint("NewApi")
        public SingleChoiceItem(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public SingleChoiceItem(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public SingleChoiceItem(Context context) {
			super(context);
		}

		public void init(int id, String name, String description, boolean required, String[] choices, JSONArray prevAnswer)
		{
			this.id = id;
			this.name = name;
			this.required = required;
			this.choices = choices;
			this.selectedIndex = -1;
			setOrientation(VERTICAL);
			setPadding(0, (int)(paddingTop*density), 0, 0);
			
			TextView text = new TextView(SurveyActivity.this);
			styleTitle(text, name, required);			
			addView(text);
			
			if(description != null && description.length() > 0){
				TextView textDesc = new TextView(SurveyActivity.this);
				styleDescription(textDesc, description);
				addView(textDesc);
			}
						
			// Previous answer element 0 is taken as the choice index; a missing array or a
			// non-Integer value leaves -1, which means no preselection, and the cast failure is
			// only logged.
			int preCheckedId = -1;
			if(prevAnswer != null && prevAnswer.length() > 0)
			{
				try
				{
		            preCheckedId = (Integer) prevAnswer.get(0);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				catch (ClassCastException e)
				{
					e.printStackTrace();
				}
			}
			
			radioGroup = new RadioGroup(SurveyActivity.this);
			// Buttons start with empty text and a blank StateListDrawable replacing the platform
			// circle; the custom radio image sits as the left compound drawable, and
			// RadioWrapPreDraw fills in the wrapped choice text once the width is known.
			for(int i = 0; i < choices.length; i++)
			{
				RadioButton radio = new RadioButton(SurveyActivity.this);
				radio.setId(i);
				Drawable image = ContextCompat.getDrawable(SurveyActivity.this, R.drawable.btn_radio_survey);

				radio.setButtonDrawable(new StateListDrawable());
				radio.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
				radio.setBackgroundColor(Color.TRANSPARENT);
				radio.setPadding(0, radio.getPaddingTop(), 0, radio.getPaddingBottom());
				radio.setText("");
				if(i == preCheckedId)
					preCheckedId = radio.getId();
				
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				radioGroup.addView(radio, lp1);
			}
			
			// Only registers a pre-draw listener; styling, wrapping and checking preCheckedId all
			// happen just before the first draw.
			styleRadioGroup(radioGroup, choices, preCheckedId);
			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			lp1.setMargins(0, (int)(textTitlePaddingBottom*density), (int)(paddingSide*density),0);
			addView(radioGroup, lp1);
			// Attached before that first draw, so the check(preCheckedId) performed later by
			// RadioWrapPreDraw reaches onCheckedChanged and restores selectedIndex.
			radioGroup.setOnCheckedChangeListener(SingleChoiceItem.this);
			
			ImageView lineView = new ImageView(SurveyActivity.this);
			lineView.setImageResource(R.drawable.line_basic);
			lineView.setScaleType(ImageView.ScaleType.FIT_XY);
			
			lineView.setPadding(0, (int)(18*density), 0, 0);
			
			addView(lineView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}
		
		@Override
		public boolean isComplete() {
			if(!required)
				return true;
			// A required choice question is complete once any button is checked.
			return (selectedIndex != -1);
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public String getValue() {
			// Empty string when nothing is selected, otherwise the choice text.
			if(selectedIndex == -1)
				return "";
			else return choices[selectedIndex];
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// checkedId equals the choice index because of setId(i); RadioGroup reports -1 when
			// the selection is cleared.
			selectedIndex = checkedId;			
		}

		@Override
		public JSONArray getAnswerJSONArray() {
			// Uploads the index, not the text: picking the third choice sends [2], and an
			// unanswered optional question sends [-1].
			JSONArray answer = new JSONArray();
			answer.put(selectedIndex);
			return answer;
		}

		@Override
		public void close() {}
	}
	
	/**
	 * One extra choice (index 1 and up) of a multi choice question, shown as its own row below the
	 * parent item; it only mirrors its state into the parent's subChecked slot, and confirmClick
	 * skips it when building answers.
	 */
	public class SubChoiceItem extends LinearLayout implements Question, CheckBox.OnCheckedChangeListener
	{
		private boolean checked;
		private int index;
		private String name;
		private MultiChoiceItem parent;
		
		@SuppressLint("NewApi")
        public SubChoiceItem(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public SubChoiceItem(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public SubChoiceItem(Context context) {
			super(context);
		}

		/**
		 * The parent must already be initialised, because getSubCount is read here to decide
		 * whether this row closes the question; subIndex is the choice index in 1..subCount-1.
		 */
		public void init(String name, String choice, MultiChoiceItem parent, int subIndex, boolean preChecked)
		{
			this.name = name;
			this.parent = parent;
			this.index = subIndex;
			setOrientation(VERTICAL);
			setPadding(0, 0, 0, 0);
			
			CheckBox checkBox = new CheckBox(SurveyActivity.this);
			Drawable image = ContextCompat.getDrawable(SurveyActivity.this, R.drawable.btn_checkbox_survey);

			checkBox.setButtonDrawable(new StateListDrawable());
			checkBox.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
			checkBox.setBackgroundColor(Color.TRANSPARENT);
			checkBox.setPadding(0, checkBox.getPaddingTop(), 0, checkBox.getPaddingBottom());

			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			lp1.setMargins(0, 0, (int)(paddingSide*density), 0);
			addView(checkBox, lp1);
			
			styleCheckBox(checkBox, choice);
			checkBox.setOnCheckedChangeListener(SubChoiceItem.this);
			
			// The last sub choice closes the question with a separator line
			if(subIndex == parent.getSubCount() - 1)
			{
				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				
				ImageView lineView = new ImageView(SurveyActivity.this);
				lineView.setImageResource(R.drawable.line_basic);
				lineView.setScaleType(ImageView.ScaleType.FIT_XY);
				
				lineView.setPadding(0, (int)(18*density), 0, 0);
				addView(lineView, lp2);
			}
			
			// Checked after the listener is attached, so a restored check also runs
			// onCheckedChanged and records it in the parent.
			if(preChecked)
			{
				checkBox.setChecked(true);
			}
		}
		
		@Override
		public boolean isComplete() {
			return true;
		}

		@Override
		public String getValue() {
			// "yes" or "no" from the last state reported by the check box.
			if(checked)
				return "yes";
			else return "no";
		}

		@Override
		public String getName() {
			return name;			
		}

		@Override
		public JSONArray getAnswerJSONArray() {
			// Never sent, because confirmClick skips every SubChoiceItem.
			return null;
		}

		@Override
		public void close() {}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Keeps the local flag and the parent's slot for this index in step.
			checked = isChecked;
			
			parent.setSubChecked(index, isChecked);
		}
	}
	
	/**
	 * Multi-answer question: shows the title, the description and a check box for choice 0, while
	 * each later choice is a SubChoiceItem row. subChecked has one flag per choice, and slot 0
	 * belongs to this item's own check box.
	 */
	public class MultiChoiceItem extends LinearLayout implements Question, CheckBox.OnCheckedChangeListener
	{
		private String name;
		private int id;
		private boolean required;
		private boolean parentChecked;
		private boolean subChecked[];
		private int subCount;
		
		@SuppressLint("NewApi")
        public MultiChoiceItem(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public MultiChoiceItem(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public MultiChoiceItem(Context context) {
			super(context);
		}

		public void init(int id, String name, String description, boolean required, String parentChoice, int subCount, boolean preChecked)
		{
			this.id = id;
			this.name = name;
			this.required = required;
			this.subCount = subCount;
			// Sized to the full choice count, including choice 0, so sub rows can write their own
			// choice index directly.
			this.subChecked = new boolean[subCount];
			setOrientation(VERTICAL);
			setPadding(0,(int)(paddingTop * density),0,0);
			
			TextView text = new TextView(SurveyActivity.this);
			styleTitle(text, name, required);			
			addView(text);
			
			if(description != null && description.length() > 0){
				TextView textDesc = new TextView(SurveyActivity.this);
				styleDescription(textDesc, description);
				addView(textDesc);
			}
			
			CheckBox checkBox = new CheckBox(SurveyActivity.this);
			Drawable image = ContextCompat.getDrawable(SurveyActivity.this, R.drawable.btn_checkbox_survey);

			checkBox.setButtonDrawable(new StateListDrawable());
			checkBox.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
			checkBox.setBackgroundColor(Color.TRANSPARENT);
			checkBox.setPadding(0, checkBox.getPaddingTop(), 0, checkBox.getPaddingBottom());

			LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			lp1.setMargins(0, (int)(textTitlePaddingBottom*density), (int)(paddingSide*density), 0);
			addView(checkBox, lp1);
			
			styleCheckBox(checkBox, parentChoice);
			checkBox.setOnCheckedChangeListener(MultiChoiceItem.this);
			
			// Checked after the listener is attached, so a restored check also sets parentChecked
			// and subChecked[0].
			if(preChecked)
			{
				checkBox.setChecked(true);
			}
		}
		
		@Override
		public boolean isComplete() {
			if(!required)
				return true;
			// A required question needs at least one checked choice, counting choice 0 and every
			// sub row.
			boolean complete = false;
			for(int i = 0; i < subChecked.length; i++)
			{
				complete |= subChecked[i];
			}
			return complete;
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public String getValue() {
			if(parentChecked)
				return "yes";
			else return "no";
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// This item's own box is choice 0, so it writes slot 0 through the same path the sub
			// rows use.
			parentChecked = isChecked;
			setSubChecked(0, isChecked);
		}
		
		/**
		 * Index must lie in 0..subCount-1; it is not range-checked.
		 */
		public void setSubChecked(int index, boolean checked)
		{
			subChecked[index] = checked;
		}

		public int getSubCount() {
			return subCount;
		}

		@Override
		public JSONArray getAnswerJSONArray() {
			// Lists the checked choice indices in ascending order: choices 0 and 2 checked gives
			// [0,2], and nothing checked gives [].
			JSONArray answer = new JSONArray();
			for(int i = 0; i < subChecked.length; i++)
			{
				if(subChecked[i])
					answer.put(i);
			}
			return answer;
		}

		@Override
		public void close() {}
	}

	/**
	 * Numeric rating question: shows a horizontal row of radio buttons numbered min to max, with
	 * the min and max labels underneath.
	 */
	public class ScoreItem extends LinearLayout implements Question, RadioGroup.OnCheckedChangeListener
	{
		private RadioGroup radioGroup;
		private boolean required;
		private int id;
		private String name;
		private int[] scores;
		private int selectedIndex = -1;
		
		@SuppressLint("NewApi")
        public ScoreItem(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public ScoreItem(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public ScoreItem(Context context) {
			super(context);
		}

		public void init(int id, String name, String description, boolean required, String minLabel, String maxLabel, int min, int max, JSONArray prevAnswer)
		{
			this.id = id;
			this.name = name;
			this.required = required;
			
			// One entry per score, so min 1 and max 5 give [1,2,3,4,5] with button ids 0 to 4; max
			// must not be below min, since the array length is max - min + 1.
			scores = new int[max - min + 1];
			for(int i = 0; i < scores.length; i++)
			{
				scores[i] = min + i;
			}
			this.selectedIndex = -1;
			setOrientation(VERTICAL);
			setPadding(0,(int) (paddingTop * density),0,0);
			
			TextView text = new TextView(SurveyActivity.this);
			styleTitle(text, name, required);			
			addView(text);
			
			if(description != null && description.length() > 0){
				TextView textDesc = new TextView(SurveyActivity.this);
				styleDescription(textDesc, description);
				addView(textDesc);
			}

			LinearLayout.LayoutParams paramFill = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			
			LinearLayout horizontalLayout = new LinearLayout(SurveyActivity.this);
			horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);

			horizontalLayout.setPadding((int)(paddingButtonVertical*density), 0, (int)(paddingButtonVertical*density), 0);
	        
	        radioGroup = new RadioGroup(SurveyActivity.this);
	        radioGroup.setOrientation(RadioGroup.HORIZONTAL);
	        // Listener is attached before any button exists, so the later check in
	        // ScoreLayoutPreDraw updates selectedIndex.
	        radioGroup.setOnCheckedChangeListener(SurveyActivity.ScoreItem.this);
	        
	        int preCheckedId = -1;
			if(prevAnswer != null && prevAnswer.length() > 0)
			{
				try
				{
		            // The stored previous answer is a button index, not a score value, which
		            // matches what getAnswerJSONArray uploads.
		            preCheckedId = (Integer) prevAnswer.get(0);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				catch (ClassCastException e)
				{
					e.printStackTrace();
				}
			}	
			
			for(int i = 0; i < scores.length; i++)
	        {
				RadioButton radio = new RadioButton(SurveyActivity.this);

				// Number text uses a fixed 14 dip instead of the density steps, and the radio
				// image is the bottom compound drawable, so each number sits above its circle.
				radio.setChecked(false);
				radio.setId(i);
				radio.setText(String.valueOf(scores[i]));
				radio.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				radio.setTextColor(Color.argb(255,163,163,163));
				radio.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				if(i == preCheckedId)
					preCheckedId = radio.getId();

				Drawable image = ContextCompat.getDrawable(SurveyActivity.this, R.drawable.btn_radio_survey);
				radio.setCompoundDrawablesWithIntrinsicBounds(null, null, null, image);
				radio.setButtonDrawable(new StateListDrawable());
				radio.setBackgroundColor(Color.TRANSPARENT);
				radio.setCompoundDrawablePadding((int)(density * 2));
	        	
	        	radioGroup.addView(radio);
	        }
			
			horizontalLayout.addView(radioGroup, paramFill);
	        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	        lp1.setMargins(0, (int)(contentPaddingTop*density), 0, 0);
	        addView(horizontalLayout, lp1);
	        
	        LinearLayout.LayoutParams lp7 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	        // Two labels with weight 1 each split the row: the min label sits bottom-left and the
	        // max label bottom-right.
	        LinearLayout descLayout = new LinearLayout(SurveyActivity.this);
	        descLayout.setPadding((int)(paddingSide*density),0,(int)(paddingSide*density),0);
	        
			descLayout.setLayoutParams(lp7);
			descLayout.setOrientation(LinearLayout.HORIZONTAL);
			TextView paramLabelPre = new TextView(SurveyActivity.this);
			paramLabelPre.setText(minLabel);
			paramLabelPre.setPadding(0, (int)(2*density), 0, 0);
			paramLabelPre.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
			paramLabelPre.setTextColor(Color.argb(255,163,163,163));
			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
			params1.gravity = Gravity.BOTTOM | Gravity.LEFT;
	        paramLabelPre.setLayoutParams(params1);
	        paramLabelPre.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			descLayout.addView(paramLabelPre);
			TextView paramLabelPost = new TextView(SurveyActivity.this);
			paramLabelPost.setText(maxLabel);
			paramLabelPost.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
			paramLabelPost.setTextColor(Color.argb(255,163,163,163));
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
			params2.gravity = Gravity.BOTTOM | Gravity.RIGHT;
	        paramLabelPost.setLayoutParams(params2);
	        paramLabelPost.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
			descLayout.addView(paramLabelPost);
	        
	        addView(descLayout);
			
			ImageView lineView = new ImageView(SurveyActivity.this);
			lineView.setImageResource(R.drawable.line_basic);
			lineView.setScaleType(ImageView.ScaleType.FIT_XY);
			
			// The separator gets twice paddingTop, 24 dp, of space above it.
			lineView.setPadding(0, (int)((paddingTop * 2)*density), 0, 0);
			
			addView(lineView, lp7);
			
	        // Once the row's width is known, ScoreLayoutPreDraw gives every button an equal share
	        // of it and restores the previous selection.
	        radioGroup.getViewTreeObserver().addOnPreDrawListener(new ScoreLayoutPreDraw(radioGroup, scores, preCheckedId));
		}
		
		@Override
		public boolean isComplete() {
			if(!required)
				return true;
			return (selectedIndex != -1);
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public String getValue() {
			if(selectedIndex == -1)
				return "";
			// Maps the selected index back to its score: with min 1, index 2 gives "3".
			return String.valueOf(scores[selectedIndex]);
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			selectedIndex = checkedId;			
		}

		@Override
		public JSONArray getAnswerJSONArray() {
			JSONArray answer = new JSONArray();
			// Uploads the index, not the score: with min 1 and max 5, choosing "3" sends [2], and
			// no choice sends [-1].
			answer.put(selectedIndex);
			return answer;
		}

		@Override
		public void close() {}
	}
	
	/**
	 * Fills the footer, header and question list from the loaded survey and then wires the submit
	 * button. Any JSONException, such as a missing "subtitle" or "compulsory" key, jumps to the
	 * catch at the end, which keeps the questions already added and skips the rest, including the
	 * submit listener.
	 */
	private void buildSurvey(JSONObject jsonObj)
	{
		try
		{
			SpannableString str = null;
		
			// Footer text embeds SURVEY_BY_WHO, and the bold span runs from the first occurrence
			// of that name in the built text to its end.
			StringBuilder tailBuilder = new StringBuilder();
			tailBuilder.append("이 설문조사는 Examplesoft에서 수집하여\n");
			tailBuilder.append(getIntent().getStringExtra(SURVEY_BY_WHO));
			tailBuilder.append("(으)로 전달됩니다.");
			str = new SpannableString(tailBuilder);
			str.setSpan(
					new StyleSpan(Typeface.BOLD),
					tailBuilder.indexOf(getIntent().getStringExtra(SURVEY_BY_WHO)),
					tailBuilder.indexOf(getIntent().getStringExtra(SURVEY_BY_WHO)) + getIntent().getStringExtra(SURVEY_BY_WHO).length(), 
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			TextView tailView = (TextView) findViewById(R.id.text_tail);
			tailView.setText(str);

			((TextView) findViewById(R.id.text_header)).setText(jsonObj.getString("title"));
			// The server's "finished" flag is stored inverted and later passed to the upload.
			editable = !jsonObj.getBoolean("finished");

			items = new ArrayList();
			JSONArray questions = jsonObj.getJSONArray("survey_questions");
			int i, j;
			for(i = 0; i < questions.length(); i++)
			{
				final JSONObject item = questions.getJSONObject(i);
				// Dispatches on item_type; a type that matches none of the five branches produces
				// no view and no answer.
				if(item.getString("item_type").equals("singletext"))
				{
					SingleTextItem question = new SingleTextItem(SurveyActivity.this);
					question.init(
							item.getInt("id"), //id
							item.getString("title"), //name
							item.getString("subtitle"), //description
							item.getBoolean("compulsory"), //required
							item.optJSONArray("previous_answer"));
					items.add(question);
					contentLayout.addView(question);
				}
				else if(item.getString("item_type").equals("multitext"))
				{
					MultiTextItem question = new MultiTextItem(SurveyActivity.this);
					question.init(
							item.getInt("id"), //id
							item.getString("title"), //name
							item.getString("subtitle"), //description
							item.getBoolean("compulsory"), //required
							item.optJSONArray("previous_answer"));
					items.add(question);
					contentLayout.addView(question);
				}
				else if(item.getString("item_type").equals("score"))
				{
					ScoreItem question = new ScoreItem(SurveyActivity.this);
					question.init(
							item.getInt("id"), //id
							item.getString("title"), //name
							item.getString("subtitle"), //description
							item.getBoolean("compulsory"), //required
							item.getString("label_min"),
							item.getString("label_max"),
							item.getInt("score_min"),
							item.getInt("score_max"),
							item.optJSONArray("previous_answer"));
					items.add(question);
					contentLayout.addView(question);
				}
				else if(item.getString("item_type").equals("singlechoice"))
				{
					SingleChoiceItem question = new SingleChoiceItem(SurveyActivity.this);
					// Copies the JSON choice strings into an array for SingleChoiceItem.
					String[] choices = new String[item.getJSONArray("choices").length()];
					for(j = 0; j < item.getJSONArray("choices").length(); j++)
					{
						choices[j] = item.getJSONArray("choices").getString(j);
					}
					question.init(
							item.getInt("id"), //id
							item.getString("title"), //name
							item.getString("subtitle"), //description
							item.getBoolean("compulsory"), //required
							choices, //choices
							item.optJSONArray("previous_answer"));
					items.add(question);
					contentLayout.addView(question);
				}
				else if(item.getString("item_type").equals("multichoice"))
				{
					JSONArray choices = item.getJSONArray("choices");
					MultiChoiceItem question = null;

					JSONArray prevAnswer = item.optJSONArray("previous_answer");
					question = new MultiChoiceItem(SurveyActivity.this);

					// The parent box is pre-checked only when the first stored index is 0;
					// uploaded indices are ascending, so a checked choice 0 always comes first.
					if(prevAnswer != null && prevAnswer.length() > 0 && prevAnswer.getInt(0) == 0)
					{
						question.init(
								item.getInt("id"), //id
								item.getString("title"), //name
								item.getString("subtitle"), //description
								item.getBoolean("compulsory"), //required
								choices.getString(0), //parent choice
								choices.length(), //count of sub choices
								true);

					}else{
						question.init(
								item.getInt("id"), //id
								item.getString("title"), //name
								item.getString("subtitle"), //description
								item.getBoolean("compulsory"), //required
								choices.getString(0), //parent choice
								choices.length(), //count of sub choices
								false);
					}

					items.add(question);
					contentLayout.addView(question);
					// Each later choice j becomes a SubChoiceItem, pre-checked when j appears
					// anywhere in the previous answer; for example, [0,2] checks the parent and
					// sub row 2 but not sub row 1.
					for(j = 1; j < item.getJSONArray("choices").length(); j++)
					{
						SubChoiceItem subChoice = new SubChoiceItem(SurveyActivity.this);
						boolean contain = false;
						if(prevAnswer != null && prevAnswer.length() > 0)
						{
							for (int k = 0; k < prevAnswer.length(); k++)
							{
								if (prevAnswer.getInt(k) == j)
								{
									contain = true;
									break;
								}
							}
							if (contain)
							{
								subChoice.init(
										item.getString("title"), //title of question
										choices.getString(j), //choice
										question, //parent item
										j, //index
										true);  //checked
							}
							else {subChoice.init(
									item.getString("title"), //title of question
									choices.getString(j), //choice
									question, //parent item
									j, //index
									false);  //checked
							}
						}
						else{
							subChoice.init(
									item.getString("title"), //title of question
									choices.getString(j), //choice
									question, //parent item
									j, //index
									false);  //checked
						}

						// Added right after its parent and earlier siblings, so items keeps screen
						// order.
						items.add(subChoice);
						contentLayout.addView(subChoice);
					}
				}
			}
			
			TextView buttonSubmit = (TextView) findViewById(R.id.button_submit);
			buttonSubmit.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// The pressed background is applied on every tap; it is set back only
							// after failed validation or a failed upload.
							buttonSubmit.setBackgroundResource(R.drawable.btn_orange_pressed);

							// Ignores taps while an upload is in flight.
							if (submitting) return;
							confirmClick();
						}});
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Grey description text sized by the density steps, with side padding and a small bottom gap;
	 * TextWrapPreDraw re-breaks it into lines before the first draw.
	 */
	private void styleDescription(TextView textDesc, String descText) {
		textDesc.setText(descText);
		float eTextSize = density;

		if(eTextSize >=3){

			textDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50);
		}else if(eTextSize >= 2){

			textDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 34);
		}else if(eTextSize >= 1.5){

			textDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25);
		}else{

			textDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);
		}
		textDesc.setTextColor(Color.argb(255, 132, 128, 121));
		textDesc.setPadding((int)(paddingSide*density),0,(int)(paddingSide*density),(int)(textTitlePaddingBottom*density));

		textDesc.getViewTreeObserver().addOnPreDrawListener(
				new TextWrapPreDraw(textDesc));
	}
	/**
	 * Left padding becomes paddingSide, top and bottom each grow by paddingButtonVertical, and the
	 * drawable gap is contentPaddingTop; at density 2 that is 26 px left, 12 px more above and
	 * below, and a 16 px gap. The drawable is loaded only to tell CheckBoxWrapPreDraw how much
	 * width to reserve.
	 */
	private void styleCheckBox(CheckBox checkBox, String choice) {
		checkBox.setText(choice);
		float eTextSize = density;

		if(eTextSize >=3){

			checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50);
		}else if(eTextSize >= 2){

			checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, 34);
		}else if(eTextSize >= 1.5){

			checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25);
		}else{

			checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);
		}

		checkBox.setTextColor(Color.argb(255, 132, 128, 121));

		Drawable image = ContextCompat.getDrawable(SurveyActivity.this, R.drawable.btn_checkbox_survey);

			checkBox.setCompoundDrawablePadding((int)(contentPaddingTop*density));
			checkBox.setPadding((int)(paddingSide*density),
					checkBox.getPaddingTop() + (int)(paddingButtonVertical*density), checkBox.getPaddingRight(),
					checkBox.getPaddingBottom() + (int)(paddingButtonVertical*density));

		checkBox.getViewTreeObserver().addOnPreDrawListener(
				new CheckBoxWrapPreDraw(checkBox, image.getIntrinsicWidth()));
	}
	/**
	 * Bold, darker title with the same size steps and padding as descriptions; RequiredTextPreDraw
	 * wraps it and appends the required mark.
	 */
	private void styleTitle(TextView textTitle, String nameText, boolean required) {
		textTitle.setText(nameText);
		float eTextSize = density;

		if(eTextSize >=3){
			textTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50);
		}else if(eTextSize >= 2){
			textTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 34);
		}else if(eTextSize >= 1.5){
			textTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25);
		}else{
			textTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16);
		}

		textTitle.setTextColor(Color.argb(255, 94, 89, 81));
		textTitle.setTypeface(null, Typeface.BOLD);
		textTitle.setPadding((int)(paddingSide*density), 0, (int)(paddingSide*density), (int)(textTitlePaddingBottom*density));

		textTitle.getViewTreeObserver().addOnPreDrawListener(
				new RequiredTextPreDraw(textTitle, required));
	}
	/**
	 * Loads the radio image only for its intrinsic width, which RadioWrapPreDraw subtracts when
	 * wrapping each choice.
	 */
	private void styleRadioGroup(RadioGroup radioGroup, String[] choices,
			int preCheckedId) {
		Drawable image = ContextCompat.getDrawable(SurveyActivity.this, R.drawable.btn_radio_survey);
		radioGroup.getViewTreeObserver().addOnPreDrawListener(
				new RadioWrapPreDraw(radioGroup, image.getIntrinsicWidth(), choices, preCheckedId));
	}

	public void confirmClick()
	{
		boolean complete = true;
		// Every item must pass, but SubChoiceItems always return true, so a multi choice question
		// is judged by its parent's subChecked flags.
		for(Iterator it = items.iterator(); it.hasNext();)
			complete &= ((Question) it.next()).isComplete();
		if(!complete)
		{
			// Stays on the page and restores the normal button look so the user can fix the
			// answers.
			AlertDialogHelper.showAlert(this, "", "필수 항목에 모두 답변해주세요.");
			findViewById(R.id.button_submit).setBackgroundResource(R.drawable.btn_orange);
			return;
		}

		// Set before the upload starts, so further taps are ignored until showCommitResult reports
		// a failure.
		submitting = true;
		submitted = false;
		JSONArray answers = new JSONArray();
		for(Iterator it = items.iterator(); it.hasNext();)
		{
			Question item = (Question) it.next();
			// Sub choices are reported through their parent multi choice item
			if(item instanceof SubChoiceItem)
				continue;
			
			try
			{
				JSONObject answer = new JSONObject();
				// Each entry is {"answer": [...], "question_id": id}, using the formats the item
				// classes produce.
				answer.put("answer", item.getAnswerJSONArray());
				answer.put("question_id", item.getId());
				
				answers.put(answer);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			// Closed after serialising, so the keyboard of any text question is hidden while the
			// upload runs.
			item.close();
		}
		JSONObject json = new JSONObject();
		try
		{
			json.put("answers", answers);
			json.put("auth_token", ApiClient.getToken());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		progressDialog.show();

		// SURVEY_ID falls back to 0 when the extra is missing, the same as in the load.
		submitTask = new SubmitTask(getIntent().getIntExtra(SURVEY_ID, 0), json.toString());
		submitTask.execute();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Every finish, including the one from the back-press confirmation, plays this slide
	 * transition.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.multi_in_left, R.anim.multi_out_right);
	}

	
	/**
	 * Before a successful submit, leaving requires confirming a two-button dialog whose callback
	 * calls finish; after success, back behaves normally.
	 */
	@Override
	public void onBackPressed() {

		if (submitted)
		{
			super.onBackPressed();
		}
		else
		{

			AlertDialogHelper.showConfirmAlert(this, "설문 미제출", "아직 설문조사를 제출하지 않으셨습니다.\n정말로 뒤로 가시겠습니까?", "뒤로가기", "취소", new AlertDialogHelper.DialogCallback() {
				@Override
				public void onCallbackForTwoButtonAlertDialog() {
					finish();	
				}
			});
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_survey);

		((TextView) findViewById(R.id.actionbar_title)).setText(getIntent().getStringExtra(SURVEY_BY_WHO));
		
		// The title and the back arrow both go through onBackPressed, so they get the same
		// unsubmitted-survey confirmation.
		findViewById(R.id.actionbar_title).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		
		findViewById(R.id.actionbar_back).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onBackPressed();						
					}
				});

		scrollView = (ScrollView) findViewById(R.id.scrollView);
		// The ScrollView takes focus before its children, so no text field is focused when the
		// page opens; touching it requests focus and draws focus away from a text field, while
		// returning false still lets it scroll.
		scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		scrollView.setFocusable(true);
		scrollView.setFocusableInTouchMode(true);
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.requestFocusFromTouch();
				return false;
			}
		});
		contentLayout = (LinearLayout) findViewById(R.id.scrollViewLayout);
		
		// Read before LoadTask starts, because buildSurvey and every style helper size views from
		// it.
		density = MyApplication.getDisplayMetrics2().density;
		progressDialog = new ProgressDialog(this, R.style.TouchingProgressDialog);
		progressDialog.setMessage("잠시만 기다려주세요...");
		// Stays up until LoadTask's onPostExecute dismisses it.
		progressDialog.show();
		loadTask = new LoadTask();
		loadTask.execute(getIntent().getIntExtra(SURVEY_ID, 0));
	}
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Runs before items is closed and cleared.
		MainActivity.releaseViewHierarchy(findViewById(R.id.rootView));

		if (items != null)
		{
			for(Iterator it = items.iterator(); it.hasNext();)
			{
				Question item = (Question) it.next();
				item.close();
			}

			items = null;
		}
		
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss(); 
			progressDialog = null;
		}
		
		// Unfinished tasks are cancelled with interruption and dropped, so their results are not
		// applied to this destroyed activity.
		if (loadTask != null && loadTask.getStatus() != LoadTask.Status.FINISHED)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		
		if (submitTask != null && submitTask.getStatus() != SubmitTask.Status.FINISHED)
		{
			submitTask.cancel(true);
			submitTask = null;
		}
		
	}
	
	/**
	 * Fetches the survey JSON for the given id on a background thread; any exception is only
	 * logged and leaves survey null, in which case the page stays without questions.
	 */
	private class LoadTask extends AsyncTask<Integer, Void, Void>
	{
		JSONObject survey = null;

		@Override
		protected Void doInBackground(Integer... params)
		{
			if(isCancelled())
			{
				loadTask = null;
				return null;
			}
			
			try
			{
				survey = ApiClient.getSurvey(params[0]);
			}
			catch (SocketException e) {e.printStackTrace();}
			catch (Exception e) {e.printStackTrace();}
			return null;
		}
		
		protected void onPostExecute(Void result)
		{
			// The dialog is dismissed whatever the outcome; a failed fetch shows no message.
			loadTask = null;
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			if(isCancelled())
				return;
			if(survey == null)
				return;
			
			buildSurvey(survey);
		}
	}
	
	/**
	 * Uploads the answers. done separates a returned result from a thrown exception; a thrown
	 * exception is shown as a failed result.
	 */
	private class SubmitTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * committed holds the server's result, and done is true only if putSurvey returned without
		 * throwing.
		 */
		private int surveyID = 0;
		boolean committed = false;
		String json;
		boolean done = false;

		public SubmitTask(int id, String json)
		{
			this.surveyID = id;
			this.json = json;
		}
		
		@Override
		protected Void doInBackground(Void... arg0)
		{
			if(isCancelled())
			{
				submitTask = null;
				return null;
			}
			
			try
			{
				// The editable flag taken from the loaded survey is sent along with the answers.
				committed = ApiClient.putSurvey(surveyID, json, editable);
				done = true;
			}
			catch (Exception e) {e.printStackTrace();}
			return null;
		}
		
		protected void onPostExecute(Void result)
		{
			submitTask = null;
			if(progressDialog != null && progressDialog.isShowing()) 
				progressDialog.dismiss(); 
			if(isCancelled())
				return;
			// A thrown exception leaves done false, so it is shown the same way as a refused
			// submission.
			showCommitResult(done && committed);
		}
	}

	/**
	 * On success, returns the launching intent with RESULT_OK and marks the survey submitted so
	 * back no longer prompts. On failure, clears submitting and resets the button so the user can
	 * try again.
	 */
	public void showCommitResult(boolean committed)
	{
		if(committed)
		{
			setResult(Activity.RESULT_OK, getIntent());
			submitted = true;
			AlertDialogHelper.showAlertAndFinish(SurveyActivity.this, "제출 성공", "성공적으로 제출되었습니다.");
		}
		else
		{
			submitting = false;
			findViewById(R.id.button_submit).setBackgroundResource(R.drawable.btn_orange);
			AlertDialogHelper.showAlert(this, "제출 실패", "제출에 실패하였습니다.\n인터넷 연결 상태를 확인하신 후 다시 시도해주세요.");
		}
	}
	
	// Breaks the check box text into lines by hand once its width is known
	private class CheckBoxWrapPreDraw implements ViewTreeObserver.OnPreDrawListener
	{

		CheckBox checkBox;
		/**
		 * Intrinsic width of the check box image, subtracted together with the paddings from the
		 * width available for text.
		 */
		float reservedWidth;

		public CheckBoxWrapPreDraw(CheckBox checkBox, float width)
		{
			this.checkBox = checkBox;
			this.reservedWidth = width;
		} 
		
        @Override
        public boolean onPreDraw()
        {
                // Repeatedly asks the paint how many characters fit the available width, appends
                // that chunk plus a newline and trims the rest; at 600 px wide with 26 px left
                // padding, a 16 px gap and a 48 px image, 510 px is available per line. The loop
                // ends when nothing more fits, including once the rest is empty.
                String str = (String) checkBox.getText();
                StringBuilder sb = new StringBuilder();
                while (true)
                {
                        int numBreakedChars = checkBox.getPaint()
                                .breakText(
                                        str,
                                        true,
                                        checkBox.getWidth() - checkBox.getPaddingLeft() - checkBox.getPaddingRight() - checkBox.getCompoundDrawablePadding() - reservedWidth,
                                        null);
                        if (numBreakedChars > 0)
                        {
                                sb.append(str.substring(0, numBreakedChars));
                                sb.append("\n");
                                str = str.substring(numBreakedChars).trim();
                        }
                        else
                                break;
                }
                // Drops the trailing newline added after the last chunk.
                sb = new StringBuilder(sb.toString().substring(0, sb.length() - 1));
                checkBox.setText(sb);
                // Runs once: the listener removes itself, and returning false skips this frame so
                // the re-wrapped text is laid out before anything is shown.
                checkBox.getViewTreeObserver().removeOnPreDrawListener(this);        
                return false;
        }
	}

	// Breaks the text into lines by hand once the view width is known
	private class TextWrapPreDraw implements ViewTreeObserver.OnPreDrawListener
	{
		/**
		 * Same manual wrapping as CheckBoxWrapPreDraw, but the width only subtracts the left and
		 * right padding, since there is no compound drawable.
		 */
		TextView textView;

		public TextWrapPreDraw(TextView textView)
		{
			this.textView = textView;
		}

		@Override
		public boolean onPreDraw()
		{
			String str = (String) textView.getText();
			StringBuilder sb = new StringBuilder();
			while (true)
			{
				int numBreakedChars = textView
						.getPaint()
						.breakText(
								str,
								true,
								textView.getWidth() - textView.getPaddingLeft()
										- textView.getPaddingRight(),
								null);
				if (numBreakedChars > 0)
				{
					sb.append(str.substring(0, numBreakedChars));
					sb.append("\n");
					str = str.substring(numBreakedChars)
							.trim();
				}
				else
					break;
			}
			sb = new StringBuilder(sb.toString().substring(0, sb.length() - 1));
			textView.setText(sb);
			textView.getViewTreeObserver().removeOnPreDrawListener(this);
			return false;
		}
	}

	// Wraps the title like TextWrapPreDraw and marks required questions with a colored " *"
	private class RequiredTextPreDraw implements ViewTreeObserver.OnPreDrawListener
	{
		TextView textView;
		boolean required;

		public RequiredTextPreDraw(TextView textView, boolean required)
		{
			this.textView = textView;
			this.required = required;
		}

		@Override
		public boolean onPreDraw()
		{
			// Width is measured after layout, so the chunks follow the view's real width minus its
			// side padding.
			String str = (String) textView.getText();
			StringBuilder sb = new StringBuilder();
			int numBreakedChars = 0;

			while (true)
			{
				numBreakedChars = textView
						.getPaint()
						.breakText(
								str,
								true,
								textView.getWidth() - textView.getPaddingLeft()
										- textView.getPaddingRight(), null);

				if (numBreakedChars > 0)
				{
					sb.append(str.substring(0, numBreakedChars));
					sb.append("\n");
					str = str.substring(numBreakedChars).trim();
				}
				else
					break;
			}

			if (!required)
			{
				sb = new StringBuilder(sb.toString().substring(0,
						sb.length() - 1));
				textView.setText(sb);
			}
			else
			{
				// For required titles, the trailing newline is replaced by " *" and only the final
				// character, the star, is colored; "Age\n" becomes "Age *" with the span covering
				// "*".
				sb.replace(sb.length() - 1, sb.length(), " *");
				SpannableString spannableString = new SpannableString(sb);
				spannableString.setSpan(
						new ForegroundColorSpan(Color.argb(255, 242, 102, 73)),
						sb.length() - 1, sb.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				textView.setText(spannableString);
			}

			textView.getViewTreeObserver().removeOnPreDrawListener(this);
			return false;
		}
	}
	/**
	 * One-shot pre-draw styling for a SingleChoiceItem's radio group: sets text size, color and
	 * padding on every button, fills in the wrapped choice text and then checks the restored
	 * choice.
	 */
	private class RadioWrapPreDraw implements ViewTreeObserver.OnPreDrawListener
	{
		
		RadioGroup radioGroup;
		float reservedWidth;
		String[] choices;
		int preCheckedId;

		public RadioWrapPreDraw(RadioGroup radioGroup, float width, String[] choices, int preCheckedId)
		{
			this.radioGroup = radioGroup;
			this.reservedWidth = width;
			this.choices = choices;
			this.preCheckedId = preCheckedId;
		} 
		
        @Override
        public boolean onPreDraw()
        {

			// Same density steps as the other text, at least 3 giving 50 px down to 16 px below
			// 1.5.
			int eTextSize = 0;
			if(density >=3){
				eTextSize = 50;
			}else if(density >= 2){
				eTextSize = 34;
			}else if(density >= 1.5){
				eTextSize = 25;
			}else{
				eTextSize = 16;
			}

			int compoundDrawablePadding = (int)(contentPaddingTop * density);

			for(int i = 0; i < radioGroup.getChildCount(); i++)
			{
				RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
				// Every button is unchecked first, so the only selection afterwards is the one
				// made by check below.
				radioButton.setChecked(false);
				radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, eTextSize);
				radioButton.setTextColor(Color.argb(255, 132, 128, 121));
				radioButton.setCompoundDrawablePadding(compoundDrawablePadding);
				radioButton.setPadding((int)(paddingSide*density),
						radioButton.getPaddingTop() + (int)(paddingButtonVertical*density), radioButton.getPaddingRight(),
						radioButton.getPaddingBottom() + (int)(paddingButtonVertical*density));

                // Choice i belongs to child i because the buttons were added in choice order; the
                // width subtracts the paddings just set and the reserved image width.
                String str = choices[i];
                StringBuilder sb = new StringBuilder();
                while (true)
                {
                        int numBreakedChars = radioButton.getPaint()
                                .breakText(str, true,
                                		radioButton.getWidth()
                                        - radioButton.getPaddingLeft()
                                        - radioButton.getPaddingRight()
                                        - radioButton.getCompoundDrawablePadding()
                                        - reservedWidth, null);
                        if (numBreakedChars > 0)
                        {
                                sb.append(str.substring(0, numBreakedChars));
                                sb.append("\n");
                                str = str.substring(numBreakedChars).trim();
                        }
                        else
                                break;
                }
                radioButton.setText(sb.toString().substring(0, sb.length() - 1));
			}
			// check(-1) clears the group, so a question with no previous answer starts with
			// nothing selected.
			radioGroup.check(preCheckedId);
			radioGroup.getViewTreeObserver().removeOnPreDrawListener(this);        
			return false;
        }
	}
		
	// Spreads the score buttons evenly over the group width once it is known
	private class ScoreLayoutPreDraw implements ViewTreeObserver.OnPreDrawListener
	{
		
		/**
		 * Runs once just before the score row is first drawn.
		 */
		RadioGroup radioGroup;
		int[] scores;
		int preCheckedId;
		
		public ScoreLayoutPreDraw(RadioGroup radioGroup, int[] scores, int preCheckedId)
		{
			this.radioGroup = radioGroup;
			this.scores = scores;
			this.preCheckedId = preCheckedId;
		} 
		
        @Override
        public boolean onPreDraw()
        {
        	RadioButton radio = (RadioButton) radioGroup.getChildAt(radioGroup.getChildCount() - 1);
        	radio.setText(String.valueOf(scores[radioGroup.getChildCount() - 1]));
        	
        	Log.i("Touching", "onPreDraw in ScoreChoiceItemOnPreDrawListener:" + radio.getWidth());
        	
        	for(int i = 0; i < radioGroup.getChildCount(); i++)
	        {
	        	radio = (RadioButton) radioGroup.getChildAt(i);
	        	// Integer share of the group's width: 1000 px over 11 buttons gives 90 px each,
	        	// leaving 10 px unused at the end.
	        	radio.setWidth(radioGroup.getWidth() / radioGroup.getChildCount());
	        	
	        	radio.setPadding(0, radio.getPaddingTop(), 0, radio.getPaddingBottom());
				radio.setChecked(false);
	        	// Ids are set again to the index, which keeps onCheckedChanged's index mapping
	        	// valid for the check below.
	        	radio.setId(i);
	        	radio.setText(String.valueOf(scores[i]));
	        }
        	// Restores the previous score index, or clears the group when it is -1; the listener
        	// reports it to selectedIndex.
        	radioGroup.check(preCheckedId);	        	

			radioGroup.getViewTreeObserver().removeOnPreDrawListener(this);        
			return false;
        }
	}
}
