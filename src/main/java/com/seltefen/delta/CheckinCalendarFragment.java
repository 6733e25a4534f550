/*
 * Shows a month grid of check-in and check-out records for the shop id taken from the host
 * activity's intent. displayedMonth, kept on day 1, drives CalendarAdapter.buildDays, which lays
 * out 7-column rows: days of the neighbouring months are stored as negative numbers around the
 * month's own days. Each month change starts CheckinHistoryTask, which posts the shop id and a
 * year-month string to ApiClient. The JSON it gets back goes to CheckinDetailActivity and to
 * updateDayList, which attaches sorted CheckinEntry lists to the matching days. The loading flag
 * blocks month navigation while a request runs, and tapping a day that has records shows its
 * history.
 */
package com.seltefen.delta;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.seltefen.delta.AppResources.IdRes;
import app.res.LayoutRes;
import app.res.LoadingDialog;

public class CheckinCalendarFragment extends Fragment {
	
	private CheckinHistoryTask checkinTask;
	
	private Calendar today;
	private Calendar displayedMonth;
	private GridView calendarGrid;
	private CalendarAdapter calendarAdapter;
	
	/**
	 * Grid position of the highlighted day; -1 means no day is selected.
	 */
	private int selectedPosition = -1;
	
	private boolean loading;
	private LoadingDialog loadingDialog;
	private View rootView;
	
	private String buildTitle() {
		StringBuilder builder = new StringBuilder();
		builder.append(displayedMonth.get(Calendar.YEAR));
		builder.append("년 ");
		// Calendar.MONTH is zero-based, so 1 is added for display; January (0) prints as 1.
		builder.append(displayedMonth.get(Calendar.MONTH) + 1);
		builder.append("월");
		
		return builder.toString();
	}
	
	private String buildYearMonth() {
		// The "00" pattern pads the month to two digits, so index 2 becomes "03" and the result is
		// the four-digit year followed by two month digits.
		NumberFormat numberFormat = new DecimalFormat("00");
		StringBuilder builder = new StringBuilder();
		builder.append(displayedMonth.get(Calendar.YEAR));
		builder.append(numberFormat.format(displayedMonth.get(Calendar.MONTH) + 1));
		
		return builder.toString();
	}
	
	/**
	 * Checks the year and month against displayedMonth, then compares the plain day number.
	 */
	private boolean isToday(int day) {
		if (today.get(Calendar.YEAR) != displayedMonth.get(Calendar.YEAR))
			return false;
		
		if (today.get(Calendar.MONTH) != displayedMonth.get(Calendar.MONTH))
			return false;
		
		if (today.get(Calendar.DAY_OF_MONTH) != day)
			return false;
		
		return true;
	}
	
	private void updateTitle() {
		TextView title = (TextView) rootView.findViewById(IdRes.calendar_title);
		title.setText(buildTitle());
	}
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(LayoutRes.fragment_checkin_calendar, container, false);
		
		today = Calendar.getInstance();
		displayedMonth = Calendar.getInstance();
		// Day 1 is needed so that DAY_OF_WEEK in buildDays gives the weekday of the month's first
		// day.
		displayedMonth.set(Calendar.DAY_OF_MONTH, 1);
		
		calendarGrid = (GridView) rootView.findViewById(IdRes.calendar_gridview);
		calendarAdapter = new CalendarAdapter();
		calendarGrid.setAdapter(calendarAdapter);
		calendarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Selects the tapped day only if it belongs to this month (positive), has records
				// and is not already selected. Any other tap, including a second tap on the
				// selected day, clears the selection and returns the detail screen to its basic
				// info.
				if (calendarAdapter.getItem(position).getDay() > 0 && calendarAdapter.getItem(position).getHasEvent() && selectedPosition != position) {
					selectedPosition = position;
					CheckinCalendarFragment.this.calendarAdapter.notifyDataSetChanged();
					CheckinCalendarFragment.this.calendarAdapter.showCheckinHistory(calendarAdapter.getItem(position).getDay());

				} else {
					selectedPosition = -1;
					CheckinCalendarFragment.this.calendarAdapter.notifyDataSetChanged();
					CheckinDetailActivity.getInstance().showBasicInfo();
				}
			}
		});
		
		rootView.findViewById(IdRes.btn_previous).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored while a month is loading, so that no second request starts for another
				// month.
				if (loading) return;
				CheckinCalendarFragment.this.calendarAdapter.rollBackward();
			}
		});
		
		rootView.findViewById(IdRes.btn_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (loading) return;
				CheckinCalendarFragment.this.calendarAdapter.rollForward();
			}
		});
		
		// Cell width is a whole pixel share of the screen width, and the leftover is split as side
		// padding. For example, 1080 px gives width 154; 7 × 154 = 1078, so the padding is 1 px
		// per side.
		int width = (int) Math.floor(MyApplication.getDisplayMetrics2().widthPixels * 1.0F / 7);
		int padding = (MyApplication.getDisplayMetrics2().widthPixels - (width * 7)) / 2;
		calendarGrid.setPadding(padding, 0, padding, 0);

		// The shop id falls back to 0 when the intent has no "shopId" extra.
		checkinTask = new CheckinHistoryTask(getActivity().getIntent().getIntExtra("shopId", 0), buildYearMonth());
		checkinTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
		
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		MainActivity.releaseViewHierarchy(rootView);
		rootView = null;
		
		// Cancelling means onPostExecute will not run, so the loading dialog is dismissed here
		// instead.
		if (checkinTask != null) {
		      if (checkinTask.getStatus() != AsyncTask.Status.FINISHED) {
		         checkinTask.cancel(true);
		         checkinTask = null;
		         if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
		      }
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	private class CheckinHistoryTask extends AsyncTask<Void, Void, Void> {

		boolean succeeded = false;
		JSONObject result;
		int shopId;
		String date;
		
		CheckinHistoryTask(int shopId, String date) {
			this.shopId = shopId;
			this.date = date;
		}
		
		@Override
		protected void onPreExecute() {
			loading = true;

			loadingDialog = LoadingDialog.show(getActivity());

			// Both arrows stay hidden until onPostExecute shows them again from
			// CheckinDetailActivity's month flags; on failure or a null result they remain hidden.
			rootView.findViewById(IdRes.btn_previous).setVisibility(View.INVISIBLE);
			rootView.findViewById(IdRes.btn_next).setVisibility(View.INVISIBLE);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			if (this.isCancelled()) {
				checkinTask = null;
				return null;
			}

			if (this.isCancelled()) {
				checkinTask = null;
				loading = false;
				return null;
			}
			
			try {
				// succeeded is set only if postCheckinDetail returns without throwing; result may
				// still be null.
				result = ApiClient.postCheckinDetail(shopId, date);
				succeeded = true;
			} catch (Exception e) {
	            e.printStackTrace();
	        }
			
			return null;
		}
		

		@Override
		protected void onPostExecute(Void result) {
			checkinTask = null;

			if (loadingDialog.isShowing()) loadingDialog.dismiss();
			
			if (this.isCancelled()) {
				loading = false;
				return;
			}
			
			if (!succeeded) {
				AlertDialogHelper.showAlert(getActivity(), null, "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
				loading = false;
				return;
			}

			if (this.result != null) {
				// The detail activity receives the JSON before the grid is updated with the same
				// object.
				CheckinDetailActivity.getInstance().downloadView(this.result);
				calendarAdapter.updateDayList(this.result);

				if (CheckinDetailActivity.getInstance().getHasLastMonth())
					rootView.findViewById(IdRes.btn_previous).setVisibility(View.VISIBLE);
				else
					rootView.findViewById(IdRes.btn_previous).setVisibility(View.INVISIBLE);

				if (CheckinDetailActivity.getInstance().getHasNextMonth())
					rootView.findViewById(IdRes.btn_next).setVisibility(View.VISIBLE);
				else
					rootView.findViewById(IdRes.btn_next).setVisibility(View.INVISIBLE);
			}
			
			loading = false;
		}
	}
	
	public class CheckinEntry implements Comparable<CheckinEntry> {
		private String label;
		private String time;
		private String where;
		private String dtl;

		public CheckinEntry(String label, String time, String where, String dtl) {
			this.label = label;
			this.time = time;
			this.where = where;
			this.dtl = dtl;
		}

		/**
		 * Compares the time strings character by character; for zero-padded hour-minute strings
		 * this gives chronological order.
		 */
		public int compareTo(CheckinEntry other) {
			return this.time.compareTo(other.getTime());
		}
		
		public String getDtl() {
			return dtl;
		}

		/**
		 * Entries with an empty location get type 0, all others type 1.
		 */
		public int getItemViewType() {
			if (this.where.length() == 0)
				return 0;
			else
				return 1;
		}

		public String getLabel() {
			return label;
		}

		public String getTime() {
			return time;
		}

		/**
		 * Reads the hour from the first two characters and the minutes from the next two. Hours
		 * below 12 are marked as morning and the rest as afternoon, and hours of 13 or more lose
		 * 12. For example, "1530" gives afternoon, "03", "30"; "1200" stays at 12 in the
		 * afternoon.
		 */
		public String getTimeString() {
			StringBuilder builder = new StringBuilder();

			NumberFormat numberFormat = new DecimalFormat("00");

			if (Integer.valueOf(time.substring(0, 2)) < 12)
				builder.append("오전 ");
			else 
				builder.append("오후 ");

			int hour = Integer.valueOf(time.substring(0, 2));
			if (hour >= 13)
				hour -= 12;

			builder.append(numberFormat.format(hour)).append("시 ");
			builder.append(time.substring(2, 4)).append("분 ");

			return builder.toString();
		}
		
		public String getWhere() {
			return where;
		}

	}
	
	public class CalendarAdapter extends BaseAdapter {
		/**
		 * Holds CalendarDay objects in grid order; its size is always a multiple of 7 after
		 * buildDays.
		 */
		private ArrayList days;
		
		public CalendarAdapter() {
			days = new ArrayList<CalendarDay>();
			
			buildDays();
		}
		
		/**
		 * Calls updateTitle, so it needs rootView to be inflated already; the adapter is therefore
		 * only created after inflation.
		 */
		private void buildDays() {

			days.clear();

			int daysInWeek = displayedMonth.get(Calendar.DAY_OF_WEEK);
			Calendar last = Calendar.getInstance();
			
			if (displayedMonth.get(Calendar.MONTH) == 0)
				last.set(displayedMonth.get(Calendar.YEAR) - 1, Calendar.DECEMBER, 1);
			else
				last.set(displayedMonth.get(Calendar.YEAR), displayedMonth.get(Calendar.MONTH) - 1, 1);
			
			// daysInWeek runs from Sunday = 1 to Saturday = 7, so daysInWeek - 1 cells come before
			// day 1. For example, with a first day on Wednesday (4) and a 30-day previous month,
			// startDay = 30 - 2 = 28, which fills the cells -28, -29 and -30.
			int startDay = last.getActualMaximum(Calendar.DATE) - (daysInWeek - 2);
			
			for (int i = 1; i < daysInWeek; i++) {

				days.add(new CalendarDay(-(startDay++), null));
			}
			
			for (int i = 1; i <= displayedMonth.getActualMaximum(Calendar.DATE); i++) {

			    days.add(new CalendarDay(i, null));
			}
			
			int j = 1;
			// Pads with next month's days -1, -2 and so on until the last row is full.
			while (days.size() % 7 != 0)
				days.add(new CalendarDay(-(j++), null));
			
			updateTitle();
		}
		
		public int getCount() {
			return days.size();
		}

		public CalendarDay getItem(int position) {
			return (CalendarDay)days.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout dayItem = null;
			
			// Reuses the recycled cell if there is one; every visibility is set again below, so no
			// state is carried over from the old position.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				dayItem = (RelativeLayout) inflater.inflate(LayoutRes.fragment_checkin_calendar_day_item, parent, false);
			} else {
				dayItem = (RelativeLayout) convertView;
			}
			
			TextView day = (TextView) dayItem.findViewById(IdRes.text_day);
			TextView daySelected = (TextView) dayItem.findViewById(IdRes.text_day_selected);
			if (((CalendarDay)days.get(position)).getDay() > 0) {
				day.setText(String.valueOf(((CalendarDay)days.get(position)).getDay()));
				if (isToday(((CalendarDay)days.get(position)).getDay()))
					dayItem.findViewById(IdRes.is_today).setVisibility(View.VISIBLE);
				else
					dayItem.findViewById(IdRes.is_today).setVisibility(View.INVISIBLE);

				day.setTextColor(Color.parseColor("#5e5951"));
			} else {
				// Days of neighbouring months are shown by their absolute value in a lighter
				// colour and never as today.
				day.setText(String.valueOf(Math.abs(((CalendarDay)days.get(position)).getDay())));
				day.setTextColor(Color.parseColor("#dddcda"));
				dayItem.findViewById(IdRes.is_today).setVisibility(View.INVISIBLE);
			}

			if (((CalendarDay)days.get(position)).getHasEvent()) {
				daySelected.setText(String.valueOf(((CalendarDay)days.get(position)).getDay()));
				dayItem.findViewById(IdRes.icon_has_event).setVisibility(View.VISIBLE);
				dayItem.findViewById(IdRes.icon_has_event_selected).setVisibility(View.VISIBLE);
			} else {
				dayItem.findViewById(IdRes.icon_has_event).setVisibility(View.INVISIBLE);
				dayItem.findViewById(IdRes.icon_has_event_selected).setVisibility(View.INVISIBLE);
			}

			// The highlight needs both the selected position and records on that day.
			if (position == selectedPosition && ((CalendarDay)days.get(position)).getHasEvent())
				dayItem.findViewById(IdRes.selected_layout).setVisibility(View.VISIBLE);
			else
				dayItem.findViewById(IdRes.selected_layout).setVisibility(View.INVISIBLE);
			
			return dayItem;
		}
		
		@SuppressLint("NewApi")
		public void rollBackward() {
			int previousYear = 0;
			int previousMonth = 0;
			
			previousYear = displayedMonth.get(Calendar.YEAR);
			previousMonth = displayedMonth.get(Calendar.MONTH);
			
			if (previousMonth == 0)
				displayedMonth.set(previousYear - 1, Calendar.DECEMBER, 1);
			else
				displayedMonth.set(previousYear, previousMonth - 1, 1);

			buildDays();
			selectedPosition = -1;
			notifyDataSetChanged();
			checkinTask = new CheckinHistoryTask(getActivity().getIntent().getIntExtra("shopId", 0), buildYearMonth());
			checkinTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
		}
		
		@SuppressLint("NewApi")
		public void rollForward() {
			int nextYear = 0;
			int nextMonth = 0;

			nextYear = displayedMonth.get(Calendar.YEAR);
			nextMonth = displayedMonth.get(Calendar.MONTH);
			
			if (nextMonth == 11)
				displayedMonth.set(nextYear + 1, Calendar.JANUARY, 1);
			else
				displayedMonth.set(nextYear, nextMonth + 1, 1);

			buildDays();
			selectedPosition = -1;
			notifyDataSetChanged();
			checkinTask = new CheckinHistoryTask(getActivity().getIntent().getIntExtra("shopId", 0), buildYearMonth());
			checkinTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
		}
		
		/**
		 * Days of neighbouring months are negative, so a positive day number can only match the
		 * displayed month; the first match is used.
		 */
		public void showCheckinHistory(int day) {
			for (CalendarDay calendarDay : (ArrayList<CalendarDay>)days) {
				if (calendarDay.getDay() == day) {
					CheckinDetailActivity.getInstance().updateCheckinHistoryAdapter(calendarDay.getCheckinHistoryList());
					break;
				}
			}
		}
		
		/**
		 * Day-of-month is read from characters 6–7 of each "date". Check-ins are added first, then
		 * check-outs, and the combined list is sorted by time. A JSONException stops the remaining
		 * items, but the grid is still refreshed at the end.
		 */
		public void updateDayList(JSONObject jsonObject) {
			try {

	            JSONArray array = jsonObject.getJSONArray("date_info");

	            for (int i = 0; i < array.length(); i++) {
	                String dayItem = array.getJSONObject(i).getString("date");
	                ArrayList<CheckinEntry> entryList = new ArrayList<CheckinEntry>();

	                JSONArray checkinJSONArray = array.getJSONObject(i).optJSONArray("checkin");
	                if (checkinJSONArray != null) {
	                    for (int j = 0; j < checkinJSONArray.length(); j++) {
	                        JSONObject checkinJSONObject = checkinJSONArray.getJSONObject(j);
	                        CheckinEntry checkinEntry = new CheckinEntry("체크인", checkinJSONObject.getString("time"), checkinJSONObject.getString("name"), "");
	                        entryList.add(checkinEntry);
	                    }
	                }

	                JSONArray checkoutJSONArray = array.getJSONObject(i).optJSONArray("checkout");
	                if (checkoutJSONArray != null) {
	                    for (int j = 0; j < checkoutJSONArray.length(); j++) {
	                        JSONObject checkinJSONObject = checkoutJSONArray.getJSONObject(j);
	                        CheckinEntry checkinEntry = new CheckinEntry("체크아웃", checkinJSONObject.getString("time"), checkinJSONObject.getString("name"), "");
	                        entryList.add(checkinEntry);
	                    }
	                }

	                Collections.sort(entryList);

	                for (CalendarDay calendarDay : (ArrayList<CalendarDay>) days) {
	                    if (calendarDay.getDay() == Integer.valueOf(dayItem.substring(6, 8))) {
	                        calendarDay.updateCheckinHistoryList(entryList);
	                        break;
	                    }
	                }

	            }

	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
			
			notifyDataSetChanged();
		}
		
		public void close() {
		}
	}
	
	public class CalendarDay {
		private int day;
		/**
		 * The initial list is always replaced by the constructor's argument; buildDays passes
		 * null.
		 */
		private ArrayList checkinHistoryList = new ArrayList<CheckinEntry>();
		
		public CalendarDay(int day, ArrayList entryList) {
			this.day = day;
			this.checkinHistoryList = entryList;
		}
		
		public ArrayList<CheckinEntry> getCheckinHistoryList() {
			return checkinHistoryList;
		}
		
		public int getDay() {
			return day;
		}
		
		/**
		 * Only null means no records, so a day given an empty list by updateDayList still counts
		 * as having an event.
		 */
		public boolean getHasEvent() {
			if (checkinHistoryList == null) return false;
			return true;
		}
		
		public void updateCheckinHistoryList(ArrayList<CheckinEntry> checkinHistoryList) {
			this.checkinHistoryList = checkinHistoryList;
		}
	}
}
