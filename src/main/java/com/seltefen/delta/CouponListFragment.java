/*
 * Shows the user's coupon list in a RecyclerView with swipe-to-refresh, fetching JSON on a
 * background AsyncTask, parsing it into sorted coupons and feeding an adapter and an action-bar
 * counter. The tasks, flags, refresh layout and current instance are static so that static entry
 * points such as refreshCoupons and executePendingList can reach the view built in onCreateView,
 * which must have run first. Deletion goes through a confirmation dialog whose callback is this
 * fragment, and a finished delete request triggers a refresh. onDestroy clears the instance and
 * cancels unfinished tasks.
 */
package com.seltefen.delta;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 쿠폰북 
public class CouponListFragment extends Fragment implements AlertDialogHelper.DialogCallback
{
    /**
     * Holds either a pre-created, not-yet-started fetch task, a running one, or null between a
     * fetch's completion and its replacement.
     */
    private static CouponFetchTask listTask;
    private static CouponDeleteTask deleteTask;

    /**
     * Set true only after a successful parse and reset in each onCreateView.
     */
    static boolean isListLoaded;
    /**
     * Records a fetch request made before any task existed; onCreateView consumes it.
     */
    static boolean isListPending;
    static boolean isListRequested;

    private View rootView;
	private static SwipeRefreshLayout swipeRefreshLayout;	// 리프레쉬(로딩) 의 표현을 위한 것	
	private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private CouponListAdapter couponAdapter;
    private static CouponListFragment instance;

    /**
     * Kept here because DialogCallback passes no argument; a second deleteCoupon before confirming
     * overwrites the id.
     */
    private long pendingDeleteId = 0;
    /**
     * Shared by both task types and set in their onPreExecute; the fetch uses it to pad how soon
     * results appear.
     */
    private long requestStartTime = 0;

    public CouponListFragment()
    {
        // Required empty public constructor
    }

    private void updateCouponList(JSONArray jsonArray, int requestCode)
    {
        // A null array shows an alert and returns without stopping the refresh spinner.
        if(jsonArray == null)
        {
            AlertDialogHelper.showAlert(getActivity(), "", "서버와 동기화할 수 없습니다. 잠시 후에 다시 시도해주세요.");
            return;
        }

        try
        {
            // Required fields are read with getX, so one missing field throws JSONException and
            // drops the whole batch, leaving the old list; optional ones use optX defaults.
            rootView.findViewById(R.id.progress_bar).setVisibility(View.GONE);

            JSONObject jtemp;

            ArrayList<app.res.Coupon> couponList = new ArrayList<>();

            for(int i=0;i<jsonArray.length();++i)
            {
                jtemp = jsonArray.getJSONObject(i);

                JSONArray condArr = jtemp.getJSONArray("cond");
                
                String[] condStr;
                int len = condArr.length();
                // An empty cond array becomes null rather than an empty array: [] gives null,
                // ["a","b"] gives a two-element array, later sent as the cond_array extra.
                if (len > 0)
                {
                    condStr = new String[len];
                    for(int j=0;j<len;++j)
                    {
                        condStr[j] = condArr.optString(j);
                    }
                } else {
                    condStr = null;
                }

                couponList.add(
                    new app.res.Coupon(jtemp.getString("name_kor"), jtemp.getString("branch_name_kor"), jtemp.getLong("coupon_id"),
                            jtemp.getInt("shop_id"), jtemp.optInt("status"), jtemp.getString("dtl"), condStr, jtemp.optString("address"),
							jtemp.optBoolean("show_how_to_use", true), jtemp.optString("valid_from"), jtemp.getString("valid_until"),
                            jtemp.getString("use_time"), ApiClient.getImageUrl(jtemp.getString("logo_url")),
                            ApiClient.getImageUrl(jtemp.getString("img_url")), jtemp.getString("og_coupon_url"), jtemp.optString("weblink"), jtemp.optBoolean("multi_place_usable"), jtemp.optInt("coupon_type") ));
            }
            
            // Order comes from Coupon's own Comparable implementation.
            Collections.sort(couponList);

            // The first load creates and attaches the adapter; later loads reuse it through
            // updateCoupons.
            if(couponAdapter == null)
            {
                couponAdapter = new CouponListAdapter(couponList);
                recyclerView.setAdapter(couponAdapter);
            } else {
                couponAdapter.updateCoupons(couponList);
            }
            // The counter shows the adapter's alive count, not couponList.size(), and is read
            // after the data is replaced.
            setCouponListCounter(couponAdapter.getAliveCount());

            // A non-empty list gets a footer and hides the empty-state button; an empty list
            // removes the footer and shows the button.
            if (couponList.size() > 0)
            {
                couponAdapter.addFooter();
                rootView.findViewById(R.id.addButton_for_empty).setVisibility(View.GONE);
            } else {
                couponAdapter.removeFooter();
                rootView.findViewById(R.id.addButton_for_empty).setVisibility(View.VISIBLE);
            }

            isListLoaded = true;
            swipeRefreshLayout.setRefreshing(false);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            swipeRefreshLayout.setRefreshing(false);
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    static CouponListFragment getInstance()
    {
        return instance;
    }

    private CouponFetchTask createListTask()
    {
        return new CouponFetchTask();
    }

    static void refreshCoupons()
    {
        // The pre-created, unstarted task also counts as not FINISHED, so it is cancelled and
        // replaced too; a cancelled AsyncTask gets onCancelled instead of onPostExecute, so its
        // result is dropped.
        swipeRefreshLayout.setRefreshing(true);
        isListRequested = false;

        if (listTask != null && listTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            listTask.cancel(true);
        }
        listTask = instance.createListTask();
        // Runs on the thread pool with request code 0, so it need not wait behind a delete on the
        // serial executor.
        listTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    /**
     * Starts the prepared task if one exists; otherwise marks the request so onCreateView starts
     * it later.
     */
    static void executePendingList() {
        if (listTask != null)
            listTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
        else
            isListPending = true;
    }

    public void deleteCoupon(long coupon_id)
    {
        pendingDeleteId = coupon_id;
        // Passing this as the callback means only the confirm button leads to
        // onCallbackForTwoButtonAlertDialog.
        AlertDialogHelper.showConfirmAlert( getActivity(), "쿠폰 삭제", "쿠폰을 삭제하시겠습니까?", "삭제", "취소", this );
    }

    public void launchPopupCouponActivity( app.res.Coupon item )
    {
        Intent it = new Intent(MainActivity.getInstance(), PopupCouponActivity.class);

        StringBuilder builder = new StringBuilder();
        builder.append(item.getNameKor());

        // The branch is appended after a space only when non-empty: "A" with branch "B" gives "A
        // B", with "" gives "A".
        if (!item.getBranchKor().equals("")) {
            builder.append(" ");
            builder.append(item.getBranchKor());
        }

        it.putExtra("shop_name", builder.toString());

        it.putExtra("shop_id", item.getShopId());
        it.putExtra("popup_title", item.getDtl());

        it.putExtra("fbOgLogoUrl", item.getLogoUrl());
        it.putExtra("weblink", item.getWeblink() );
        it.putExtra("fbOgCouponUrl", item.getOgUrl());
        it.putExtra("address", item.getAddress());
        it.putExtra("show_how_to_use", item.showHowToUse() );
        it.putExtra("urgent", item.getValidUntilUrgent());

        it.putExtra("cond_array", item.getCondArray());
        
        it.putExtra("extra_2", item.getValidUntilStr());

        // img_url and multi_place_usable are added only when non-empty or true, so the receiver
        // sees them absent otherwise.
        if (item.getImageUrl().length() > 0)
            it.putExtra("img_url", item.getImageUrl());

        if (item.isMultiPlaceUsable())
            it.putExtra("multi_place_usable", item.isMultiPlaceUsable());

        it.putExtra("couponId", item.getCouponId());
        MainActivity.getInstance().startActivity(it);
        MainActivity.getInstance().overridePendingTransition(R.anim.multi_in_right, R.anim.multi_out_left);
    }

    @Override
    public void onCallbackForTwoButtonAlertDialog()
    {
        swipeRefreshLayout.setRefreshing(true);
        deleteTask = new CouponDeleteTask();
        // execute() uses AsyncTask's default serial executor.
        deleteTask.execute(pendingDeleteId);
    }

    @SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_coupon, container, false);
		
		// 스와이프 리프레쉬(Swipe Refresh) 에 대한 세팅
		swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeContainer);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshCoupons();
			}
		});

		// Configure the refreshing colors
        swipeRefreshLayout.setColorSchemeResources(R.color.touching_color_primary);
        // A 120 dp pull distance converted to pixels; at density 3.0 this is 360 px.
        swipeRefreshLayout.setDistanceToTriggerSync((int)(MyApplication.getDisplayMetrics2().density * 120.0F));

		recyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // 쿠폰 리스트를 요청할 비동기 작업 준비
        listTask = new CouponFetchTask();
        isListLoaded = false;
        instance = this;
        
	    // A request made before this view existed is run now that a task is ready.
	    if (isListPending)
	    {
            executePendingList();
	        isListPending = false;
	    }

        return rootView;
	}
    
    @Override
    public void onDestroy()
    {
		super.onDestroy();
		
		// Cleared first so static callers see no instance once the fragment is destroyed.
		instance = null;
		MainActivity.releaseViewHierarchy(rootView);
		
        // Cancelling unfinished tasks keeps their onPostExecute from touching this fragment's
        // views.
        if (listTask != null)
        {
            if (listTask.getStatus() != AsyncTask.Status.FINISHED)
                listTask.cancel(true);
            listTask = null;
        }

		if (deleteTask != null)
		{
			if (deleteTask.getStatus() != AsyncTask.Status.FINISHED)
				deleteTask.cancel(true);
			deleteTask = null;
		}
	}
	
	public void setCouponListCounter(int nCount)
	{
        // The counter lives in the activity's layout, not rootView, so the fragment must be
        // attached.
        TextView v = (TextView) getActivity().findViewById(R.id.actionbar_counter_coupon);
        v.setTypeface(MyApplication.getTypefaceMedium());

        String str = String.valueOf(nCount);
        
        v.setText(str);
	}

    @SuppressLint("StaticFieldLeak") private class CouponFetchTask extends AsyncTask<Integer, Void, Void>
    {
        boolean isSuccess = false;
        int requestCode;
        JSONArray couponList = null;

        @Override
        protected void onPreExecute() {
            requestStartTime = System.currentTimeMillis();
        }

        @Override
        protected Void doInBackground(Integer... params)
        {
            requestCode = params[0];

            // Runs on the background thread; clears listTask only if it still points at this task,
            // so a replacement is not lost.
            if (isCancelled()) {
                if (listTask == this) listTask = null; // not completed to fetch coupons, so we don't parse
                return null;
            }

            try
            {
                // Any exception leaves isSuccess false and leads to the connection alert; a call
                // that returns null leads to the cannot-load alert.
                couponList = ApiClient.postCoupon(requestCode);
                isSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v)
        {
            // Cleared here and replaced with a fresh, unstarted task at the end whatever the
            // outcome.
            listTask = null;

            if (isCancelled())
            {
                // skip result parsing
                return;
            }

            if (!isSuccess)
            {
                swipeRefreshLayout.setRefreshing(false);
                AlertDialogHelper.showAlert(getActivity(), "", "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
            }

            else if (couponList != null)
            {
                // Results appear no sooner than 1200 ms after the request began: a 300 ms request
                // waits 900 ms, and a 1500 ms request gives -300, which Handler runs at once.
                long requestDuration = System.currentTimeMillis() - requestStartTime;

                // Created in onPostExecute, so it binds to the main thread's looper and
                // updateCouponList runs on the UI thread.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateCouponList(couponList, requestCode);
                    }
                }, 1200 - requestDuration);
            }
            else
            {
                swipeRefreshLayout.setRefreshing(false);
                AlertDialogHelper.showAlert(getActivity(), "", "쿠폰을 불러올 수 없습니다.");
            }
            
            listTask = new CouponFetchTask();
        }
    }
	
	@SuppressLint("StaticFieldLeak") private class CouponDeleteTask extends AsyncTask<Long, Void, Void>
	{
		/**
		 * isDeleted means the request finished without an exception; only it, not the server's
		 * isDeleteSuccess, decides what happens next.
		 */
		boolean isDeleted = false;
		boolean isDeleteSuccess = false;
		long couponId;

		@Override
		protected void onPreExecute() {
			requestStartTime = System.currentTimeMillis();
		}

		@Override
		protected Void doInBackground(Long... params)
		{
			couponId = params[0];
			
			if (isCancelled())
			{
				// Clears deleteTask only while it still refers to this task.
				if (deleteTask == this) deleteTask = null;
				return null;
			}

			try
			{
				isDeleteSuccess = ApiClient.postDeleteCoupon( couponId );
				isDeleted = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

        @Override
		protected void onPostExecute(Void v)
        {
            deleteTask = null;
            
			if (isCancelled())
			{
				// skip result parsing
				return;
			}
			
			if (isDeleted)
			{
				// After a completed request, refreshCoupons keeps the spinner on and starts a new
				// fetch.
				refreshCoupons();
			}
			else
			{
				swipeRefreshLayout.setRefreshing(false);
				AlertDialogHelper.showAlert(getActivity(), "", "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
			}

            // Makes sure a task exists for a later executePendingList.
            if (listTask == null)
                listTask = new CouponFetchTask();
		}
	}
}
