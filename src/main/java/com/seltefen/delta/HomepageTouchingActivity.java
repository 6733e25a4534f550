/*
 * Shows a single homepage screen as a ListView whose header views (a banner, an introduction with
 * an optional event block, and a comment board) sit above a paged list of comments. HomepageTask
 * fetches the page JSON on a background thread, waits until refreshView has blanked the screen,
 * then hands the JSON to downloadView, which fills the headers and builds the event rows and the
 * first page of comments. Further pages come from ReplyTask, which starts when the list is
 * scrolled to its footer; appendComments merges them in. Deleting a comment or reply goes through
 * a confirm dialog whose callback sends a delete request and then reloads everything. The last
 * fetched JSON is kept in the saved instance state, so a recreated activity redraws without a
 * network call.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own confirm-dialog callback, so onCallbackForTwoButtonAlertDialog runs whichever
 * delete showDialogDeleteComment or showDialogDeleteReply last set up.
 */
public class HomepageTouchingActivity extends Activity implements AlertDialogHelper.DialogCallback
{
    private ListView listView;
    /**
     * Header views inflated in onCreate; banner, intro and board are list headers added in that
     * order, while eventHeader is placed inside introHeader only when the page has events.
     */
    RelativeLayout bannerHeader;
    LinearLayout introHeader;
    LinearLayout eventHeader;
    RelativeLayout bbsHeader;

    private ProgressDialog progressDialog;

    private ImageView photoImage;

    private ImageView star1Image;

    private ImageView star2Image;

    private ImageView star3Image;

    private ImageView star4Image;

    private ImageView star5Image;

    private TextView titleText;

    private TextView userCountText;

    private TextView introText;

    private LinearLayout eventLayout;

    private TextView eventCountText;

    private TextView bbsCountText;

    private RelativeLayout bbsButton;

    /**
     * True only when the page JSON reports a visit; bbsButton checks it before opening the write
     * dialog, and refreshView resets it.
     */
    private boolean hasVisited;

    private CommentListAdapter commentAdapter;

    /**
     * Loading row shown under the comments while another page may follow; it is added and removed
     * together with the paging scroll listener.
     */
    private View footerView;

    /**
     * Shared downloader from initImageLoader; downloads here use caller id 1, which onDestroy
     * cancels.
     */
    private ImageDownloader2 imageLoader;

    /**
     * Static handshake between the UI thread and HomepageTask: the task's onPreExecute clears it,
     * refreshView sets it, and the background thread polls it before finishing.
     */
    private static boolean viewRefreshed;

    /**
     * Static flag, false from onCreate until downloadView has run; the header buttons ignore taps
     * while it is false.
     */
    private static boolean dataReady;

    private HomepageTask homepageTask;

    private ReplyTask replyTask;

    /**
     * Anonymous task that sends the confirmed delete; onDestroy cancels it.
     */
    private AsyncTask<Void, Void, Void> deleteTask;

    /**
     * View intent for the page's url, built in downloadView and null before then.
     */
    private Intent homepageIntent;

    /**
     * Id of the comment or reply awaiting delete confirmation, paired with deleteType; each new
     * delete dialog overwrites both.
     */
    private int targetCommentId;

    /**
     * 0 deletes a comment and 1 deletes a reply; the delete task reads it after confirmation.
     */
    private int deleteType;

    /**
     * Raw list of EventItem, rebuilt on every downloadView.
     */
    private ArrayList events;

    /**
     * ShopComment list shown by commentAdapter; after appendComments it is the adapter's own list,
     * so its size is the number of comments already loaded.
     */
    private ArrayList comments;

    /**
     * JSON currently on screen; downloadView writes it and onSaveInstanceState saves it.
     */
    private JSONObject homepageJson = null;



    /**
     * Adds one fetched page of comments to the adapter's list and decides whether to keep paging.
     * An empty page stops paging. A page of ten or more re-arms the scroll listener and footer,
     * using the new list size as the next offset. A shorter page is treated as the last one.
     * Nothing happens if downloadView never created the adapter.
     */
    private void appendComments(JSONArray arrayreply)
    {
        if (commentAdapter != null && listView != null)
        {
            try
            {
                comments = commentAdapter.getCommentList();
                // The footer is removed first so that it is only added back when another page may
                // follow.
                listView.removeFooterView(footerView);
                if (arrayreply.length() == 0)
                {
                    listView.setOnScrollListener(null);
                    return;
                }
                for (int i = 0; i < arrayreply.length(); i++)
                {
                    JSONObject obj = arrayreply.getJSONObject(i);
                    // comment, created_at, login_id, point and id are required, and a missing one
                    // throws and abandons the rest of the page; writer, reply and updated_at fall
                    // back to an empty string.
                    comments.add(new app.res.ShopComment(obj.getString("comment")
                            , obj.getString("created_at")
                            , obj.getString("login_id")
                            , obj.optString("writer")
                            , obj.getInt("point")
                            , obj.getInt("id")
                            , obj.optString("reply")
                            , obj.optString("updated_at")));
                }
                commentAdapter.notifyDataSetChanged();
                if (arrayreply.length() >= 10)
                {
                    listView.setOnScrollListener(new AbsListView.OnScrollListener()
                    {
                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                        {
                            // Fires once the last row, footers included, is on screen. Example:
                            // three headers, ten comments and one footer give totalItemCount 14,
                            // so the test needs first + visible >= 14 - 1 + 1 = 14, meaning the
                            // footer row is visible.
                            if (firstVisibleItem + visibleItemCount >= totalItemCount - 1 + listView.getFooterViewsCount())
                            {
                                // The listener is removed before the request so that further
                                // scroll callbacks cannot start a second request while this one
                                // runs.
                                listView.setOnScrollListener(null);
                                replyTask = new ReplyTask();
                                // The offset is the number of comments already loaded, e.g. 20
                                // after two pages of ten.
                                replyTask.execute(comments.size());
                            }
                        }

                        public void onScrollStateChanged(AbsListView view, int scrollState)
                        {
                        }
                    });
                    listView.addFooterView(footerView);
                }
                else
                {
                    listView.setOnScrollListener(null);
                }
            }
            catch (JSONException e) {
                // A parse error ends here with the footer already removed and no new listener set,
                // so paging stops.
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the event popup for the entry at the given index of events. The extras are the shop
     * title, the event title with its duration in parentheses when there is one, the content image
     * url only when it is non-empty, and the content, link, logo and og values.
     */
    private void openEventPopup(int eventItemPosition)
    {
        Intent intent = new Intent(getApplicationContext(), PopupEventActivity.class);
        intent.putExtra("shop_name", titleText.getText());
        if (((app.res.EventItem)events.get(eventItemPosition)).getDuration().length() > 0) {
            intent.putExtra("popup_title", ((app.res.EventItem)events.get(eventItemPosition)).getTitle() + " (" + ((app.res.EventItem)events.get(eventItemPosition)).getDuration() + ")");
        }
        else {
            intent.putExtra("popup_title", ((app.res.EventItem)events.get(eventItemPosition)).getTitle());
        }
        if (((app.res.EventItem)events.get(eventItemPosition)).getContentImageUrl().length() > 0) {
            intent.putExtra("extra_1", ((app.res.EventItem) events.get(eventItemPosition)).getContentImageUrl());
        }
        intent.putExtra("extra_2", ((app.res.EventItem)events.get(eventItemPosition)).getContent());
        intent.putExtra("extra_3", ((app.res.EventItem)events.get(eventItemPosition)).getLinkUrl());
        intent.putExtra("fbOgLogoUrl", ((app.res.EventItem)events.get(eventItemPosition)).getLogoUrl());
        intent.putExtra("fbOgEventUrl", ((app.res.EventItem) events.get(eventItemPosition)).getOgUrl());
        this.startActivity(intent);
        // This slide pair is the reverse of the one used in onBackPressed.
        overridePendingTransition(R.anim.multi_in_right, R.anim.multi_out_left);
    }


    /**
     * Fills every header from the page JSON and builds the event rows and the first comment page.
     * HomepageTask calls it on the UI thread, and onCreate calls it directly with saved JSON. A
     * missing required key throws and skips the remaining fields, but the code after the try still
     * shows the user count, scrolls, dismisses the dialog and sets dataReady.
     */
    public void downloadView(JSONObject shopDetailsJson, boolean needToScroll)
    {
        // Stored before parsing, so onSaveInstanceState keeps the JSON even when parsing fails
        // part way.
        homepageJson = shopDetailsJson;
        try {
            // Groups thousands, e.g. 12345 becomes "12,345".
            DecimalFormat decimalFormatter = new DecimalFormat("#,##0");
            // The title is a fixed string and is not read from the JSON.
            titleText.setText("터칭");
            // Caller id 1 lets onDestroy cancel this download through cancelForCaller(1).
            imageLoader.download(ApiClient.getImageUrl(shopDetailsJson.getString("main_img_url")), photoImage, 1);
            userCountText.setText(decimalFormatter.format(shopDetailsJson.getInt("total_users")) + "명 적립중");
            introText.setText(shopDetailsJson.getString("intro"));

            JSONArray arrayevet = shopDetailsJson.getJSONArray("events");
            events = new ArrayList();
            for (int i = 0; i < arrayevet.length(); i++) {
                // Only duration, title, content and content_img_url are read; the last three
                // constructor arguments are null.
                events.add(new app.res.EventItem(arrayevet.getJSONObject(i).getString("duration"),
                        arrayevet.getJSONObject(i).getString("title"),
                        arrayevet.getJSONObject(i).getString("content"),
                        arrayevet.getJSONObject(i).getString("content_img_url"), null, null,null));
            }
            // Old event rows are released and removed so that a reload does not append to them.
            MainActivity.releaseViewHierarchy(eventLayout);
            eventLayout.removeAllViews();
            LayoutInflater inflater2 = (LayoutInflater) HomepageTouchingActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (final app.res.EventItem event : (ArrayList<app.res.EventItem>) events) {
                SpannableString tempS ;
                if(event.getDuration().equals("")) {
                    tempS = new SpannableString(event.getTitle());
                }
                else {
                    tempS = new SpannableString(event.getTitle() + " (" + event.getDuration() + ")");
                    // Example: title "Sale" (4 chars) and duration "all week" give "Sale (all
                    // week)". The colour and 0.85 size spans cover indexes 5 to 15, the duration
                    // in parentheses, and skip the space at index 4.
                    tempS.setSpan(new ForegroundColorSpan(Color.argb(255, 10, 91, 127)), event.getTitle().length()+1, tempS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tempS.setSpan(new RelativeSizeSpan(0.85f), event.getTitle().length()+1, tempS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // The underline covers only the title, from index 0 to its length.
                tempS.setSpan(new UnderlineSpan(), 0, event.getTitle().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                View view = inflater2.inflate(R.layout.activity_homepage_header_introduce_event_item, null);
                TextView eventTextView = view.findViewById(R.id.homepage_introduce_event_text);
                eventTextView.setText(tempS);

                // The position is captured per row, so each click opens the matching entry in
                // events.
                final int eventItemPosition = events.indexOf(event);
                final String title = event.getTitle();
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                openEventPopup(eventItemPosition);
                if (AppResources.BuildFlags.RELEASE)
                    MyApplication.getInstance().sendEvent("touching_event", "touching_event", title, 1L);
                    }
                });
                eventLayout.addView(view);
            }
            // eventHeader is attached only when there are events; refreshView detaches it again
            // before each reload.
            if (events.size() > 0) {
                eventCountText.setText(String.valueOf(events.size()));
                introHeader.addView(eventHeader);
            }

            Uri uriUlr = Uri.parse(shopDetailsJson.getString("url"));
            homepageIntent = new Intent(Intent.ACTION_VIEW, uriUlr);

            // A missing commentable key reads as false and removes the board header, so no
            // comments are loaded and no paging is set up.
            if (!shopDetailsJson.optBoolean("commentable")) {
                listView.removeHeaderView(bbsHeader);
            } else {
                bbsCountText.setText(decimalFormatter.format(shopDetailsJson.getInt("total_comments")));
                // A visit unlocks writing: the button gets the rate background, hasVisited lets
                // bbsButton open the write dialog, and the empty-board hint becomes visible.
                if (shopDetailsJson.getBoolean("shop_visited_yn")) {
                    bbsButton.setBackgroundResource(R.drawable.homepage_btn_rate);
                    hasVisited = true;
                    bbsHeader.findViewById(R.id.homepage_bbs_empty_text).setVisibility(View.VISIBLE);
                }
                final JSONArray arrcomment = shopDetailsJson.getJSONArray("comments");
                comments = new ArrayList();
                for (int i = 0; i < arrcomment.length(); i++) {
                    JSONObject obj = arrcomment.getJSONObject(i);
                    comments.add(new app.res.ShopComment(obj.getString("comment")
                            , obj.getString("created_at")
                            , obj.getString("login_id")
                            , obj.optString("writer")
                            , obj.getInt("point")
                            , obj.getInt("id")
                            , obj.optString("reply")
                            , obj.optString("updated_at")));
                }

                // A new adapter is made on every load; refreshView has already detached the
                // previous one.
                commentAdapter = new CommentListAdapter(this, comments, MyApplication.getTouchingShopId(), shopDetailsJson.getBoolean("shop_owner"), "터칭 고객센터", "터칭(1)", "");
                listView.setAdapter(commentAdapter);
                // Ten or more comments means another page may exist, so paging is armed; with
                // fewer, no footer or listener is added.
                if (arrcomment.length() >= 10) {
                    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            if (firstVisibleItem + visibleItemCount >= totalItemCount - 1 + listView.getFooterViewsCount()) {
                                listView.setOnScrollListener(null);
                                replyTask = new ReplyTask();
                                // The first paging request passes a fixed offset of 10.
                                replyTask.execute(10);
                            }
                        }

                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                        }
                    });
                    listView.addFooterView(footerView);
                }
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }

        // Placed outside the try, so the count reappears after refreshView hid it even when
        // parsing failed.
        userCountText.setVisibility(View.VISIBLE);

        // Scrolls to the last header after 300 ms. With three headers that is position 2, the
        // board header; if the board header was removed, it is position 1, the intro header.
        if(needToScroll)
        {
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.smoothScrollToPositionFromTop(listView.getHeaderViewsCount() - 1, 0, 500);
                        }
                    });
                }
            }, 300);
        }

        if (progressDialog.isShowing())
            progressDialog.dismiss();
        // From here on the header buttons that check dataReady respond.
        dataReady = true;
    }


    /**
     * Request 0 comes from the write screen that bbsButton opens, and request 1 is handled the
     * same way. On success the page reloads and scrolls to the board. refreshView has to follow
     * execute, because the task's onPreExecute clears viewRefreshed first.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if ((requestCode == 0)&&(resultCode == Activity.RESULT_OK)){
            if (!AppResources.BuildFlags.RELEASE)
                Toast.makeText(getApplicationContext(), "Rate Submit OK", Toast.LENGTH_SHORT).show();
            homepageTask = new HomepageTask();
            homepageTask.execute(true);
            refreshView();
        }
        else if ((requestCode == 1)&&(resultCode == Activity.RESULT_OK)){
            if (!AppResources.BuildFlags.RELEASE)
                Toast.makeText(getApplicationContext(), "RateReply Submmit OK", Toast.LENGTH_SHORT).show();
            homepageTask = new HomepageTask();
            homepageTask.execute(true);
            refreshView();
        }
    }

    /**
     * Closes with the reverse slide animation; the title and back buttons also route here.
     */
    public void onBackPressed()
    {
        this.finish();
        overridePendingTransition(R.anim.multi_in_left, R.anim.multi_out_right);
    }

    /**
     * Records the comment id and delete type for the shared confirm callback, then asks for
     * confirmation with this activity as the callback.
     */
    public void showDialogDeleteComment(int commentId)
    {
        deleteType = 0;
        targetCommentId = commentId;
        AlertDialogHelper.showConfirmAlert(this, "문의글 삭제", "삭제하신 문의글은 복구할 수 없습니다.\n문의글을 삭제하시겠습니까?", "삭제", "취소", this);
    }

    /**
     * Same as showDialogDeleteComment but marks the target as a reply.
     */
    public void showDialogDeleteReply(int replyId)
    {
        deleteType = 1;
        targetCommentId = replyId;
        AlertDialogHelper.showConfirmAlert(this, "답글삭제", "삭제하신 답글은 복구할 수 없습니다.\n답글을 삭제하시겠습니까?", "삭제", "취소", this);
    }

    /**
     * Runs after the user confirms a delete dialog that used this activity as its callback. The
     * background step calls the comment or reply delete API according to deleteType. The complete
     * flag separates a thrown exception from a request that returned false. Success shows the
     * progress dialog and reloads; an exception shows a connection alert; a false result shows the
     * ApiClient error message.
     */
    public void onCallbackForTwoButtonAlertDialog()
    {
        deleteTask = new AsyncTask<Void, Void, Void>() {
            boolean complete = false;
            boolean result;

            protected Void requestInBackground(Void... params)
            {
                if (isCancelled())
                    return null;
                try {
                    if (deleteType == 0) {
                        // A comment is deleted through requestHomepageRate with zero and empty
                        // fields plus the comment id.
                        result = ApiClient.requestHomepageRate(0, 0, "", targetCommentId, 3);
                    } else if (deleteType == 1) {
                        // A reply is deleted by sending an empty reply text for its id.
                        result = ApiClient.putHomepageRateReply(targetCommentId, "");
                    }
                    // Set only when no exception was thrown; for a deleteType other than 0 or 1 it
                    // is set while result stays false.
                    complete = true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                return null;
            }

            protected void handleResult(Void responseData)
            {
                // The dialog is dismissed even when the task was cancelled.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();

                if (isCancelled())
                    return;
                if (!complete) {
                    AlertDialogHelper.showAlert(HomepageTouchingActivity.this, null, "인터넷 연결이 불안정합니다.\r\n잠시 후에 다시 시도해주세요.");
                    return;
                }
                if (result) {
                    if (!AppResources.BuildFlags.RELEASE) {
                        if (deleteType == 0)
                            Toast.makeText(getApplicationContext(), "Rate Delete OK", Toast.LENGTH_SHORT).show();
                        else if (deleteType == 1) {
                            Toast.makeText(getApplicationContext(), "Reply Delete OK", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Shown again to cover the reload; downloadView dismisses it.
                    progressDialog.show();
                    homepageTask = new HomepageTask();
                    homepageTask.execute(true);
                    refreshView();
                }
                else
                {
                    AlertDialogHelper.showAlert(HomepageTouchingActivity.this, "에러", ApiClient.errorMessage);
                }
            }

            // doInBackground and onPostExecute only forward to the named helpers.
            @Override
            protected Void doInBackground(Void... params)
            {
                return requestInBackground(params);
            }

            @Override
            protected void onPostExecute(Void responseData)
            {
                handleResult(responseData);
            }
        };
        deleteTask.execute();
    }

    /**
     * Inflates the header views, wires their buttons, then either redraws from saved JSON or
     * starts a fetch. The banner, intro and board headers are added in that order, and
     * downloadView's scroll to the last header depends on it.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Reset here because a static field can still hold true from an earlier instance.
        dataReady = false;

        setContentView(R.layout.activity_homepage_touching);

        listView = (ListView)findViewById(android.R.id.list);

        bannerHeader = (RelativeLayout)getLayoutInflater().inflate(R.layout.activity_homepage_header_banner, null, true);
        introHeader = (LinearLayout)getLayoutInflater().inflate(R.layout.activity_homepage_header_introduce_touching, null, true);
        eventHeader = (LinearLayout)getLayoutInflater().inflate(R.layout.activity_homepage_header_event, null, true);
        // The event header's divider line is hidden.
        eventHeader.findViewById(R.id.homepage_event_sector_line).setVisibility(View.INVISIBLE);
        bbsHeader = (RelativeLayout)getLayoutInflater().inflate(R.layout.activity_homepage_header_bbs, null, true);
        ((TextView) bbsHeader.findViewById(R.id.homepagelabel_bbs)).setText("문의");
        ((TextView) bbsHeader.findViewById(R.id.homepage_bbs_btn_text)).setText("문의하기");
        ((TextView) bbsHeader.findViewById(R.id.homepage_bbs_empty_text)).setText("터칭에 문의하실 내용을 남겨주세요.\n남겨주신 글과 그에 대한 답변글은\n작성자와 터칭 고객센터만 확인할 수 있습니다.");

        // Loading footer that appendComments and downloadView attach when more comments may
        // follow.
        footerView = getLayoutInflater().inflate(R.layout.fragment_shops_footer, null);

        listView.addHeaderView(bannerHeader);
        listView.addHeaderView(introHeader);
        listView.addHeaderView(bbsHeader);

        listView.setDivider(null);

        titleText = ((TextView)findViewById(R.id.actionbar_title));
        titleText.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view) {
                HomepageTouchingActivity.this.onBackPressed();
            }
        });
        findViewById(R.id.actionbar_back).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view) {
                HomepageTouchingActivity.this.onBackPressed();
            }
        });
        // Opens the link screen only when the link intent is available and data has loaded,
        // otherwise an alert is shown; if the intent is available but data is not ready, the tap
        // does nothing.
        findViewById(R.id.homepage_btn_kakao).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if(KakaoTalkLink.isAvailableIntent()){
                    if (dataReady) {
                        Intent i = new Intent(getApplicationContext(), KakaoLinkActivity.class);
                        i.putExtra("linkType", 0);
                        startActivity(i);
                        overridePendingTransition(R.anim.multi_in_right, R.anim.multi_out_left);
                        if (AppResources.BuildFlags.RELEASE) {
                            MyApplication.getInstance().sendEvent("touching_kakao_link", "", "", 1L);
                        }
                    }
                }
                else {
                    AlertDialogHelper.showAlert(HomepageTouchingActivity.this, "카카오톡으로 추천하기", "카카오톡을 설치하신 후에 이용하실 수 있습니다.");
                }
            }
        });

        // Each view is looked up inside its own header, since every header was inflated separately
        // from the content layout.
        imageLoader = initImageLoader();
        photoImage = (ImageView)bannerHeader.findViewById(R.id.homepage_image_photo);
        star1Image = (ImageView)introHeader.findViewById(R.id.homepage_image_star_1);
        star2Image = (ImageView)introHeader.findViewById(R.id.homepage_image_star_2);
        star3Image = (ImageView)introHeader.findViewById(R.id.homepage_image_star_3);
        star4Image = (ImageView)introHeader.findViewById(R.id.homepage_image_star_4);
        star5Image = (ImageView)introHeader.findViewById(R.id.homepage_image_star_5);
        userCountText = (TextView)introHeader.findViewById(R.id.homepage_text_user_count);
        introText = (TextView)introHeader.findViewById(R.id.homepage_text_introduce);

        eventLayout = (LinearLayout)eventHeader.findViewById(R.id.homepage_event_layout);
        ((TextView) eventHeader.findViewById(R.id.homepagelabel_event)).setText("알림");
        eventCountText = (TextView)eventHeader.findViewById(R.id.homepage_event_count_text);

        bbsCountText = (TextView)bbsHeader.findViewById(R.id.homepage_bbs_count_text);
        bbsButton = (RelativeLayout)bbsHeader.findViewById(R.id.homepage_bbs_btn);

        // Like the other header buttons, this one ignores taps until dataReady is true.
        introHeader.findViewById(R.id.homepage_introduce_button_about).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (dataReady) {
                    Intent i = new Intent(getApplicationContext(), TouchingGuideActivity.class);
                    i.putExtra("hideLoginPage", true);
                    startActivity(i);
                    overridePendingTransition(R.anim.multi_in_right, R.anim.multi_out_left);
                    if (AppResources.BuildFlags.RELEASE) {
                        MyApplication.getInstance().sendEvent("touching_about", "touching_about", "touching_about", 1L);
                    }
                }
            }
        });
        introHeader.findViewById(R.id.homepage_introduce_button_faq).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (dataReady) {
                    Intent i = new Intent(getApplicationContext(), WebviewActivity.class);
                    i.putExtra("url", "http://www.sample-service.example/m/faq.html");
                    startActivity(i);
                    overridePendingTransition(R.anim.multi_in_right, R.anim.multi_out_left);
                    if (AppResources.BuildFlags.RELEASE)
                        MyApplication.getInstance().sendEvent("touching_faq", "touching_faq", "touching_faq", 1L);
                }
            }
        });
        introHeader.findViewById(R.id.homepage_introduce_button_policy).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (dataReady) {
                    Intent i = new Intent(getApplicationContext(), WebviewActivity.class);
                    i.putExtra("url", "http://www.sample-service.example/m/terms.html");
                    startActivity(i);
                    overridePendingTransition(R.anim.multi_in_right, R.anim.multi_out_left);
                    if (AppResources.BuildFlags.RELEASE)
                        MyApplication.getInstance().sendEvent("touching_policy", "touching_policy", "touching_policy", 1L);
                }
            }
        });
        // homepageIntent is built in downloadView, so the dataReady check keeps this from starting
        // a null intent.
        introHeader.findViewById(R.id.homepage_introduce_button_homepage).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (dataReady) {
                    startActivity(homepageIntent);
                    overridePendingTransition(R.anim.multi_in_right, R.anim.multi_out_left);
                    if (AppResources.BuildFlags.RELEASE)
                        MyApplication.getInstance().sendEvent("touching_webpage", "touching_webpage", "touching_webpage", 1L);
                }
            }
        });
        // Writing needs a visit. When hasVisited is true, a confirm dialog opens, and its callback
        // starts the write screen with request code 0, which onActivityResult handles. Otherwise a
        // short toast is shown.
        bbsButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                if (dataReady) {
                    if (hasVisited) {
                        AlertDialogHelper.showConfirmAlert(HomepageTouchingActivity.this
                                , "터칭에 문의하기"
                                , "터칭에 문의하실 내용을 남겨주시면 터칭 고객센터에서 확인 후 답변드립니다."
                                , "글쓰기"
                                , "취소"
                                , new AlertDialogHelper.DialogCallback() {
                            @Override
                            public void onCallbackForTwoButtonAlertDialog ()
                        {
                            Intent i = new Intent(HomepageTouchingActivity.this, HomepageRateActivity.class);
                            i.putExtra("shopId", MyApplication.getTouchingShopId());
                            i.putExtra("nameForGA", "Touching");
                            startActivityForResult(i, 0);
                            overridePendingTransition(R.anim.multi_in_right, R.anim.multi_out_left);
                        }
                        });
                    } else
                        Toast.makeText(getApplicationContext(), "직접 방문하신 분만 평가할 수 있습니다.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        progressDialog = new ProgressDialog(this, R.style.TouchingProgressDialog);
        progressDialog.setMessage("잠시만 기다려주세요...");

        homepageTask = new HomepageTask();

        // Callers can ask to land on the board header through this extra.
        boolean needToScroll = getIntent().getBooleanExtra("startActivityAtBottom", false);

        // A recreated instance redraws from the saved JSON without a network call; refreshView
        // runs first so downloadView starts from a blank screen.
        if ((savedInstanceState != null) && (savedInstanceState.containsKey("savedJSON"))) {
            refreshView();
            try{
                downloadView(new JSONObject(savedInstanceState.getString("savedJSON")), needToScroll);
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            progressDialog.show();
            // The thread pool executor runs this fetch in parallel with other AsyncTasks instead
            // of queueing it on the serial executor.
            homepageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, needToScroll);
            // Called after executeOnExecutor, because onPreExecute clears viewRefreshed during
            // that call and this sets it again.
            refreshView();
        }
    }

    /**
     * Releases the adapter and header view trees, cancels image downloads for caller 1, dismisses
     * the progress dialog, cancels any unfinished fetch, paging or delete task, then requests
     * garbage collection.
     */
    protected void onDestroy()
    {
        super.onDestroy();
        homepageJson = null;
        if (commentAdapter != null) {
            commentAdapter.close();
            commentAdapter = null;
        }
        MainActivity.releaseViewTree(bannerHeader);
        bannerHeader = null;
        MainActivity.releaseViewTree(introHeader);
        introHeader = null;
        MainActivity.releaseViewHierarchy(eventHeader);
        eventHeader.removeAllViews();
        MainActivity.releaseViewTree(bbsHeader);
        bbsHeader = null;
        MainActivity.releaseViewTree(listView);
        MainActivity.releaseViewTree(findViewById(R.id.rootView));

        if (imageLoader != null) {
            imageLoader.cancelForCaller(1);
            imageLoader = null;
        }
        if ((progressDialog != null) && (progressDialog.isShowing())) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if ((homepageTask != null) && (homepageTask.getStatus() != AsyncTask.Status.FINISHED)) {
            homepageTask.cancel(true);
            homepageTask = null;
        }

        if ((replyTask != null) && (replyTask.getStatus() != AsyncTask.Status.FINISHED)) {
            replyTask.cancel(true);
            replyTask = null;
        }
        if (deleteTask != null) {
            deleteTask.cancel(true);
            deleteTask = null;
        }
        System.gc();
    }

    protected void onPause()
    {
        super.onPause();
    }

    protected void onResume()
    {
        super.onResume();
        if (AppResources.BuildFlags.RELEASE) {
            MyApplication.getInstance().sendView("HomepageTouching");
        }
    }
    /**
     * Only the JSON is saved; onCreate rebuilds the rest of the screen from it.
     */
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (homepageJson != null)
            outState.putString("savedJSON", homepageJson.toString());
    }

    protected void onStop()
    {
        super.onStop();
    }

    /**
     * Fetches the page JSON and retries after each exception until it succeeds or the task is
     * cancelled. It then polls viewRefreshed every 100 ms, so downloadView never runs before
     * refreshView has cleared the screen. The Boolean parameter becomes needToScroll for
     * downloadView.
     */
    private class HomepageTask extends AsyncTask<Boolean, Void, Void>
    {
        boolean loaded = false;
        JSONObject retrievedData = null;
        boolean needToScroll;

        protected Void loadHomepage(Boolean... params)
        {
            this.needToScroll = params[0];
            while (!loaded) {
                if (isCancelled()){
                    // The outer reference is cleared on cancel here, as well as in handleResult.
                    homepageTask = null;
                    return null;
                }
                try {
                    this.retrievedData = ApiClient.getHomepage(MyApplication.getTouchingShopId());
                    loaded = true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
            // wait until refreshView() has cleared the screen before showing the new data
            while (!viewRefreshed) {
                if (isCancelled()) {
                    homepageTask = null;
                    return null;
                }
                try {
                    Thread.sleep(100L);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void handleResult(Void responseData)
        {
            // Cleared before the cancel check so the activity does not keep a finished task.
            homepageTask = null;
            if (isCancelled())
                return;
            if (loaded) {
                downloadView(retrievedData, needToScroll);
            }
        }

        @Override
        protected Void doInBackground(Boolean... params) {
            return loadHomepage(params);
        }

        @Override
        protected void onPostExecute(Void responseData) {
            handleResult(responseData);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the calling thread during execute, before refreshView in every shown caller,
            // so the background wait ends only after that refreshView.
            viewRefreshed = false;
        }
    }

    /**
     * Fetches one more page of comments from the given offset, retrying after each exception until
     * it succeeds or is cancelled, and passes the array to appendComments.
     */
    private class ReplyTask extends AsyncTask<Integer, Void, Void>
    {
        boolean isPosted = false;
        JSONArray retrievedData = null;

        protected Void postReply(Integer... itemOffset)
        {
            if (isCancelled()) {
                replyTask = null;
                return null;
            }
            while (!isPosted) {
                if (isCancelled()){
                    replyTask = null;
                    return null;
                }
                try
                {
                    this.retrievedData = ApiClient.postHomepageReply(MyApplication.getTouchingShopId(), itemOffset[0]);
                    isPosted = true;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void handleResult(Void responseData)
        {
            // The outer reference is cleared first, so a later scroll can start a fresh task.
            replyTask = null;
            if (isCancelled())
                return;
            if (isPosted) {
                appendComments(retrievedData);
            }
        }

        @Override
        protected Void doInBackground(Integer... itemOffset) {
            return postReply(itemOffset);
        }

        @Override
        protected void onPostExecute(Void responseData) {
            handleResult(responseData);
        }
    }

    /**
     * Returns the downloader stored on HomepageActivity, creating and storing one with the
     * application context if there is none, so both screens share one instance. It also assigns
     * the field, so the caller's assignment gets the same object.
     */
    ImageDownloader2 initImageLoader()
    {
        imageLoader = HomepageActivity.getImageDownloader();
        if (imageLoader == null) {
            imageLoader = new ImageDownloader2(getApplicationContext());
            HomepageActivity.setImageDownloader(imageLoader);
        }
        return imageLoader;
    }

    /**
     * Blanks the screen before new data arrives: it detaches the adapter, scroll listener, footer
     * and event header, clears texts and the photo, resets the stars to white and clears
     * hasVisited. Setting viewRefreshed last releases a HomepageTask waiting in its background
     * loop.
     */
    public void refreshView()
    {
        listView.setAdapter(null);
        listView.setOnScrollListener(null);
        listView.removeFooterView(footerView);
        introHeader.removeView(eventHeader);

        titleText.setText("");
        photoImage.setImageResource(0);
        star1Image.setImageResource(R.drawable.ic_homepage_star_white);
        star2Image.setImageResource(R.drawable.ic_homepage_star_white);
        star3Image.setImageResource(R.drawable.ic_homepage_star_white);
        star4Image.setImageResource(R.drawable.ic_homepage_star_white);
        star5Image.setImageResource(R.drawable.ic_homepage_star_white);
        userCountText.setVisibility(View.INVISIBLE);
        introText.setText("");
        bbsCountText.setText("");
        hasVisited = false;
        listView.setAdapter(null);
        listView.setOnScrollListener(null);
        viewRefreshed = true;
    }
}
