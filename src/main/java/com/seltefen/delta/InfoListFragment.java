package com.seltefen.delta;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.ColorRes;
import com.seltefen.delta.AppResources.IdRes;
import app.res.LayoutRes;
import app.res.NotificationItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ========== 알림탭 Fragment ==========
public class InfoListFragment extends Fragment {

    private View rootView;
    private static SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private InfoListAdapter adapter;

    private static InfoListFragment activeFragment;

    private long requestStartTime;

    static boolean refreshPending = false;

    private static UnreadCountTask unreadCountTask;
    private static InfoListTask infoListTask;
    static int badgeCount;
    static boolean dataLoaded = false;
    static boolean reloadRequested = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_info, container, false);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(IdRes.swipeContainer);
        refreshLayout.setOnRefreshListener(new androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshInfos();
            }
        });
        refreshLayout.setColorSchemeResources(ColorRes.touching_color_primary);
        // 새로고침 인디케이터 당길 거리 (120dp)
        refreshLayout.setDistanceToTriggerSync((int)(120 * MyApplication.getDisplayMetrics2().density));

        recyclerView = (RecyclerView) rootView.findViewById(IdRes.recyclerview);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        unreadCountTask = new UnreadCountTask();
        infoListTask = new InfoListTask();
        ActionBarBadges.addInfoBadgeCount(badgeCount);

        dataLoaded = false;
        activeFragment = this;

        if (refreshPending) {
            startInfoLoad();
            refreshPending = false;
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    void cleanUp() {
    }

    private UnreadCountTask newUnreadCountTask() {
        return new UnreadCountTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        refreshLayout = null; // static 참조 해제
        activeFragment = null; // 정적 Fragment 참조 해제
        cleanUp();
        MainActivity.releaseViewHierarchy(rootView);
        if (unreadCountTask != null && unreadCountTask.getStatus() != AsyncTask.Status.FINISHED) {
            unreadCountTask.cancel(true); // true → doInBackground 중이라도 중단 시도
            unreadCountTask = null;
        }
        if (infoListTask != null && infoListTask.getStatus() != AsyncTask.Status.FINISHED) {
            infoListTask.cancel(true);
            infoListTask = null;
        }
    }

    // InfoListTask 완료 후 UI 갱신 (첫 로드/새로고침)
    private void showInfoList(JSONArray infosJson) {
        if (null == infosJson) {
            AlertDialogHelper.showAlert(getActivity(), "", "서버와 동기화할 수 없습니다. 잠시 후에 다시 시도해주세요.");
            return;
        }
        try {
            ArrayList<NotificationItem> infoList = new ArrayList<>();
            for (int i = 0; i < infosJson.length(); i++) {
                JSONObject infoObj = infosJson.getJSONObject(i);
                int msgType = infoObj.getInt("msg_type");

                int brandId = infoObj.optInt("brand_id");

                int num1 = infoObj.optInt("num1");
                int num2 = infoObj.optInt("num2");

                infoList.add(new NotificationItem(
                        infoObj.getString("name_kor"),
                        infoObj.getString("name_eng"),
                        infoObj.getString("branch_name_kor"),
                        infoObj.getString("branch_name_eng"),
                        infoObj.getInt("shop_id"),
                        brandId,
                        infoObj.getLong("msg_id"),
                        infoObj.optLong("shop_message_id"),
                        infoObj.optLong("shop_event_id"),
                        infoObj.optLong("coupon_id"),
                        msgType,
                        ApiClient.getImageUrl(infoObj.getString("msg_img_url")),
                        infoObj.getString("extra_string"),
                        num1,
                        num2,
                        infoObj.getString("timest"),
                        infoObj.optString("address"),
                        infoObj.optBoolean("used_yn"),      // null이면 false
                        infoObj.optBoolean("canceled_yn"),
                        infoObj.optString("valid_until"),
                        infoObj.optString("custom_label")
                ));
            }

            if (adapter == null) {
                // 첫 로드
                adapter = new InfoListAdapter(infoList);
                recyclerView.setAdapter(adapter);

                // 8개 이상이면 스크롤 끝에서 다음 목록을 더 불러온다
                if (infosJson.length() >= 8) {
                    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            if (adapter.getRealItemCount() > layoutManager.findLastVisibleItemPosition()) return;
                            InfoListFragment.this.recyclerView.clearOnScrollListeners();
                            new InfoListTask().execute(new Long[]{adapter.getItem(adapter.getRealItemCount() - 1).getMsgId()});
                        }
                    });
                    adapter.addProgressBar();
                }
                rootView.findViewById(IdRes.progress_bar).setVisibility(View.GONE);
            } else {
                // 새로고침: 아이템 교체만
                adapter.updateInfoList(infoList);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        dataLoaded = true;
        refreshLayout.setRefreshing(false);
    }

    static void refreshInfos() {
        refreshLayout.setRefreshing(true);
        reloadRequested = false;
        if (unreadCountTask != null && unreadCountTask.getStatus() != AsyncTask.Status.FINISHED) {
            unreadCountTask.cancel(true);
            unreadCountTask = null;
        }
        unreadCountTask = activeFragment.newUnreadCountTask();
        unreadCountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    // UnreadCount 없이 바로 리스트를 불러온다. 대기 중인 태스크가 없으면 다음 화면 생성 때 불러오도록 표시
    static void startInfoLoad() {
        if (infoListTask != null && infoListTask.getStatus() != AsyncTask.Status.FINISHED) {
            infoListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{0L});
        } else {
            refreshPending = true;
        }
    }

    // 스크롤 추가 로딩 시 호출
    private void appendInfoList(JSONArray infosJson) {
        try {
            adapter.removeProgressBar();
            ArrayList<NotificationItem> infoList = new ArrayList<>();
            for (int i = 0; i < infosJson.length(); i++) {
                JSONObject infoObj = infosJson.getJSONObject(i);
                int msgType = infoObj.getInt("msg_type");
                int brandId = infoObj.optInt("brand_id");
                int num1 = infoObj.optInt("num1");
                int num2 = infoObj.optInt("num2");
                infoList.add(new NotificationItem(
                        infoObj.getString("name_kor"),
                        infoObj.getString("name_eng"),
                        infoObj.getString("branch_name_kor"),
                        infoObj.getString("branch_name_eng"),
                        infoObj.getInt("shop_id"),
                        brandId,
                        infoObj.getLong("msg_id"),
                        infoObj.optLong("shop_message_id"),
                        infoObj.optLong("shop_event_id"),
                        infoObj.optLong("coupon_id"),
                        msgType,
                        ApiClient.getImageUrl(infoObj.getString("msg_img_url")),
                        infoObj.getString("extra_string"),
                        num1,
                        num2,
                        infoObj.getString("timest"),
                        infoObj.optString("address"),
                        infoObj.optBoolean("used_yn"),
                        infoObj.optBoolean("canceled_yn"),
                        infoObj.optString("valid_until"),
                        infoObj.optString("custom_label")));
            }
            adapter.appendInfoList(infoList);

            if (infosJson.length() >= 8) {
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        if (adapter.getRealItemCount() > layoutManager.findLastVisibleItemPosition()) return;
                        InfoListFragment.this.recyclerView.clearOnScrollListeners();
                        new InfoListTask().execute(new Long[]{adapter.getItem(adapter.getRealItemCount() - 1).getMsgId()});
                    }
                });
                adapter.addProgressBar();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 읽지 않은 알림 수를 조회하고, 새 알림이 있으면 목록을 다시 불러온다
    private class UnreadCountTask extends AsyncTask {
        boolean succeeded = false;
        JSONObject unreadResult = null;

        protected Void fetchUnreadCount(Void... voids) {
            if (isCancelled()) return null;
            try {
                unreadResult = ApiClient.postInfoUnreadCount();
                succeeded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void handleUnreadResult(Void result) {
            if (isCancelled()) return;
            if (!succeeded) {
                refreshLayout.setRefreshing(false);
                AlertDialogHelper.showAlert(getActivity(), "", "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
            }
            if (unreadResult != null) {
                try {
                    int unreadNumber = unreadResult.getInt("unread_msg_count");
                    if (unreadNumber == 0) {
                        long elapsed = java.lang.System.currentTimeMillis() - requestStartTime;
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                refreshLayout.setRefreshing(false);
                            }
                        }, 1200 - elapsed);
                    } else {
                        ActionBarBadges.addInfoBadgeCount(unreadNumber);
                        // InfoListTask도 executeOnExecutor로 병렬 실행
                        infoListTask = new InfoListTask();
                        infoListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{0L});
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    refreshLayout.setRefreshing(false);
                    AlertDialogHelper.showAlert(getActivity(), "", "알림을 불러올 수 없습니다.");
                }
            }
            unreadCountTask = new UnreadCountTask();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchUnreadCount((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleUnreadResult((Void) result);
        }

        @Override
        protected void onPreExecute() {
            requestStartTime = java.lang.System.currentTimeMillis();
        }
    }

    // 주어진 msg id 이후의 알림 목록을 불러온다 (0이면 처음부터)
    private class InfoListTask extends AsyncTask {
        boolean succeeded = false;
        boolean initialLoad;
        JSONArray infosResult = null;

        protected Void fetchInfos(Long... last_msg_ids) {
            initialLoad = (last_msg_ids[0] == 0);
            try {
                infosResult = ApiClient.postInfos(last_msg_ids[0]);
                succeeded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void handleInfosResult(Void result) {
            infoListTask = null;
            if (isCancelled()) return;

            if (!succeeded) {
                refreshLayout.setRefreshing(false);
                AlertDialogHelper.showAlert(getActivity(), "", "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
            }

            if (infosResult == null) {
                refreshLayout.setRefreshing(false);
                AlertDialogHelper.showAlert(getActivity(), "", "알림을 불러올 수 없습니다.");
            } else if (initialLoad) {
                long elapsed = java.lang.System.currentTimeMillis() - requestStartTime;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showInfoList(infosResult);
                    }
                }, 1200 - elapsed);
            } else {
                appendInfoList(infosResult);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchInfos((Long[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleInfosResult((Void) result);
        }
    }

}
