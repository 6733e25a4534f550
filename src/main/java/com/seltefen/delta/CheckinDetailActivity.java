/*
 * Shows check-in details as two overlapping lists, a list of basic key/value fields and a history
 * list, with only one visible at a time. The activity publishes itself through a static instance
 * from the end of onCreate until onDestroy, and other code pushes data in. downloadView parses a
 * JSON response into the basic list and the month-navigation flags, and
 * updateCheckinHistoryAdapter installs history entries and switches to the history list.
 * showBasicInfo switches back. Both adapters cast list elements on each access, and the history
 * adapter picks one of two row layouts per item type.
 */
package com.seltefen.delta;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.fragment.app.FragmentActivity;

public class CheckinDetailActivity extends FragmentActivity {
    /**
     * Assigned only after both lists are found in onCreate, so a caller that gets an instance
     * finds the lists already bound. It is null again after onDestroy.
     */
    private static CheckinDetailActivity instance = null;

    private ListView basicListView = null;
    private ListView detailListView = null;

    /**
     * Filled from the response by downloadView and false until then.
     */
    private boolean hasLastMonth;
    private boolean hasNextMonth;

    public static CheckinDetailActivity getInstance() {
        return instance;
    }

    /**
     * Expects {"basic_info": {"has_last_month", "has_next_month", "custom_fields": [{"key",
     * "value"}, ...]}}. Each call installs a fresh adapter. A missing or mistyped field throws
     * JSONException, which is logged; flags read before the failure keep their new values, and the
     * lists stay as they were.
     */
    public void downloadView(final JSONObject response) {
        try {
            JSONObject tagBasicInfo = response.getJSONObject("basic_info");

            hasLastMonth = tagBasicInfo.getBoolean("has_last_month");
            hasNextMonth = tagBasicInfo.getBoolean("has_next_month");

            JSONArray customFields = tagBasicInfo.getJSONArray("custom_fields");

            ArrayList<CustomField> customFieldList = new ArrayList<CustomField>();

            for (int i = 0; i < customFields.length(); i++) {
                customFieldList.add(new CustomField(customFields.getJSONObject(i).getString("key"), customFields.getJSONObject(i).getString("value")));
            }

            CustomFieldAdapter adapter = new CustomFieldAdapter(customFieldList);
            basicListView.setAdapter(adapter);

            // INVISIBLE, not GONE, keeps both lists' layout space while swapping which one shows.
            basicListView.setVisibility(View.VISIBLE);
            detailListView.setVisibility(View.INVISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called right after super.finish, so the closing slide replaces the default animation.
        overridePendingTransition(AppResources.AnimRes.multi_in_left, AppResources.AnimRes.multi_out_right);
    }

    public boolean getHasLastMonth() { return hasLastMonth; }
    public boolean getHasNextMonth() { return hasNextMonth; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_checkin_detail);

        // Tapping either the title or the back button closes the activity.
        findViewById(AppResources.IdRes.actionbar_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(AppResources.IdRes.actionbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        basicListView = (ListView) findViewById(AppResources.IdRes.listview_basic);
        detailListView = (ListView) findViewById(AppResources.IdRes.listview_detail);

        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A screen view is reported on each resume, only in release builds.
        if (AppResources.BuildFlags.RELEASE) {
            MyApplication.getInstance().sendView("CheckinDetail");
        }
    }

    /**
     * Reverses the swap made by updateCheckinHistoryAdapter without touching either adapter.
     */
    public void showBasicInfo() {
        basicListView.setVisibility(View.VISIBLE);
        detailListView.setVisibility(View.INVISIBLE);
    }

    /**
     * Key/value pair for one row of the basic list; it has no setters.
     */
    public class CustomField {
        private String key;
        private String value;

        public CustomField(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() { return key; }
        public String getValue() { return value; }
    }

    /**
     * Backs the basic list. Rows come from a single layout and use no view holder, so the field
     * lookups run on every bind.
     */
    public class CustomFieldAdapter extends BaseAdapter {
        private ArrayList entries = new ArrayList();

        public CustomFieldAdapter(ArrayList<CustomField> entries) {
            this.entries = entries;
        }

        public void close() {
        }

        /**
         * A list holding only ("", "") reports 0 and the list shows empty, while a single entry
         * with a key such as "Level" shows one row.
         */
        @Override
        public int getCount() {
            // a single entry with an empty key means there are no custom fields
            if (entries.size() == 1 && ((CustomField)entries.get(0)).getKey().equals("")) {
                return 0;
            } else {
                return entries.size();
            }
        }

        @Override
        public CustomField getItem(int i) {
            return (CustomField)entries.get(i);
        }

        @Override
        public long getItemId(int i) {
            return (long)i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // A recycled row is reused as it is, since this adapter has only one layout.
            if (view == null) {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = (RelativeLayout) layoutInflater.inflate(AppResources.LayoutRes.activity_checkin_detail_basic_item, parent, false);
            }

            TextView customKey = (TextView) view.findViewById(AppResources.IdRes.custom_field_key);
            TextView customValue= (TextView) view.findViewById(AppResources.IdRes.custom_field_value);

            customKey.setText(((CustomField)entries.get(position)).getKey());
            customValue.setText(((CustomField)entries.get(position)).getValue());

            return view;
        }
    }

    /**
     * Caches a row's widgets. viewType records which layout they came from, and stays -1 until
     * assigned, so a recycled row can be checked against the item it must show.
     */
    private class HistoryViewHolder {
        TextView labelView;
        TextView checkinTimeView;
        /**
         * Set only for the type 1 layout and left null for type 0 rows.
         */
        TextView checkinWhereView;

        int viewType = -1;
    }

    /**
     * Backs the history list with two row shapes: type 0 shows the label and time, and type 1 adds
     * the where text.
     */
    public class CheckinHistoryAdapter extends BaseAdapter {
        private ArrayList entries = new ArrayList();

        public CheckinHistoryAdapter(ArrayList<CheckinCalendarFragment.CheckinEntry> entries) {
            this.entries = entries;
        }

        public void close() {
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public CheckinCalendarFragment.CheckinEntry getItem(int i) {
            return (CheckinCalendarFragment.CheckinEntry)entries.get(i);
        }

        @Override
        public long getItemId(int i) {
            return (long)i;
        }

        /**
         * Delegated to each entry. Values must be 0 or 1 to match getViewTypeCount and the
         * switches in getView.
         */
        @Override
        public int getItemViewType(int position) {
            return ((CheckinCalendarFragment.CheckinEntry)entries.get(position)).getItemViewType();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            HistoryViewHolder holder = null;

            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final int viewType = getItemViewType(position);

            // A fresh row gets a holder tagged with its type, then the switch picks the matching
            // layout.
            if (view == null) {
                holder = new HistoryViewHolder();
                holder.viewType = viewType;

                switch (viewType) {
                    case 0:
                        view = (RelativeLayout) layoutInflater.inflate(AppResources.LayoutRes.activity_checkin_detail_detail_item, parent, false);

                        holder.labelView = (TextView) view.findViewById(AppResources.IdRes.label);
                        holder.checkinTimeView = (TextView) view.findViewById(AppResources.IdRes.checkin_time);
                        break;
                    case 1:
                        view = (RelativeLayout) layoutInflater.inflate(AppResources.LayoutRes.activity_checkin_detail_detail_item_with_where, parent, false);

                        holder.labelView = (TextView) view.findViewById(AppResources.IdRes.label);
                        holder.checkinTimeView = (TextView) view.findViewById(AppResources.IdRes.checkin_time);
                        holder.checkinWhereView = (TextView) view.findViewById(AppResources.IdRes.checkin_where);

                        break;
                }

                view.setTag(holder);
            } else {
                holder = (HistoryViewHolder) view.getTag();

                // recycled view was inflated for another item type
                if (holder.viewType != viewType) {
                    // Builds a new holder and a row of the right layout, the same way the
                    // fresh-row branch does, in place of the passed view.
                    holder = new HistoryViewHolder();
                    holder.viewType = viewType;

                    switch (viewType) {
                        case 0:
                            view = (RelativeLayout) layoutInflater.inflate(AppResources.LayoutRes.activity_checkin_detail_detail_item, parent, false);

                            holder.labelView = (TextView) view.findViewById(AppResources.IdRes.label);
                            holder.checkinTimeView = (TextView) view.findViewById(AppResources.IdRes.checkin_time);
                            break;
                        case 1:
                            view = (RelativeLayout) layoutInflater.inflate(AppResources.LayoutRes.activity_checkin_detail_detail_item_with_where, parent, false);

                            holder.labelView = (TextView) view.findViewById(AppResources.IdRes.label);
                            holder.checkinTimeView = (TextView) view.findViewById(AppResources.IdRes.checkin_time);
                            holder.checkinWhereView = (TextView) view.findViewById(AppResources.IdRes.checkin_where);

                            break;
                    }

                    view.setTag(holder);
                }
            }

            // Label and time exist in both layouts, so they are bound before branching on type.
            holder.labelView.setText(((CheckinCalendarFragment.CheckinEntry)entries.get(position)).getLabel());
            holder.checkinTimeView.setText(((CheckinCalendarFragment.CheckinEntry)entries.get(position)).getTimeString());

            switch (viewType) {
                case 0:
                    break;
                case 1:
                    // checkinWhereView is non-null only in type 1 holders, so it is written only
                    // here.
                    holder.checkinWhereView.setText(((CheckinCalendarFragment.CheckinEntry)entries.get(position)).getWhere());
                    break;
            }

            return view;
        }
    }

    /**
     * Each call wraps the given list in a new adapter and shows the history list in place of the
     * basic one.
     */
    public void updateCheckinHistoryAdapter(ArrayList<CheckinCalendarFragment.CheckinEntry> entries) {
        CheckinDetailActivity.CheckinHistoryAdapter adapter = new CheckinDetailActivity.CheckinHistoryAdapter(entries);
        detailListView.setAdapter(adapter);

        basicListView.setVisibility(View.INVISIBLE);
        detailListView.setVisibility(View.VISIBLE);
    }
}
