/*
 * Feeds a RecyclerView with notification rows plus an optional progress footer, and turns a tap on
 * a row into navigation chosen by the item's numeric type. While `loading` is true, one extra
 * position sits past the last item; getItem returns null there, so getItemViewType gives 1 and a
 * footer holder is created. On a row's first bind, its content is re-wrapped by a pre-draw
 * listener once the TextView has a width, and the result is stored on the item so later binds
 * reuse it. The `recyclerView` field is filled in onAttachedToRecyclerView and must be set before
 * taps or addItem, which both read it. Navigation goes through MainActivity's static instance and
 * page setter.
 */
package com.seltefen.delta;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.res.AnimRes;
import com.seltefen.delta.AppResources.BuildFlags;
import com.seltefen.delta.AppResources.IdRes;
import app.res.LayoutRes;
import app.res.NotificationItem;

import java.util.ArrayList;

public class InfoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Raw list whose elements getItem casts to NotificationItem; the constructor keeps the
     * caller's list object, so changes made through either reference show in both.
     */
    private ArrayList items;
    /**
     * True while the footer row is shown; it adds one position to getItemCount.
     */
    private boolean loading;
    /**
     * Null until the adapter is attached; the click listener and addItem depend on it.
     */
    private RecyclerView recyclerView;
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A view with no valid layout position, for example one being removed, yields -1, and
            // the tap is ignored.
            int position = recyclerView.getChildLayoutPosition(v);
            if (position == -1)
                return;

            openItem(position);
        }
    };

    /**
     * Stores the list reference as given.
     */
    public InfoListAdapter(ArrayList<NotificationItem> items) {
        this.items = items;
    }

    /**
     * Rebuilds the item's text line by line, asking the paint how many characters fit the view's
     * width. Optional title line first, then the content, capped at 3 lines without a title or 2
     * with one, and a ".." marker where text is cut.
     */
    private void wrapContent(TextView textView, NotificationItem item) {
        final int PEOPLE_INFO_MAX_LINES = 3;
        final int OTHER_INFO_MAX_LINES = 2;

        TextPaint paint = textView.getPaint();
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // Width is 0 before layout, which is why this is called from a pre-draw listener and not
        // directly from onBindViewHolder.
        int layoutMaxWidth = textView.getWidth();
        int maxLines = PEOPLE_INFO_MAX_LINES;

        if (item.getTitleEndIndex() > 0) {
            maxLines = OTHER_INFO_MAX_LINES;
            // breakText with measureForwards true returns how many leading characters fit within
            // the width.
            int fittablePosition = paint.breakText(item.getTitle().toString(), true, layoutMaxWidth, null);

            // Capped at the title end index so only the title part is considered for the cut.
            fittablePosition = Math.min(fittablePosition, item.getTitleEndIndex());

            // When cut, one more character is dropped to make room for "..". For example, 10 fit
            // and the end index is 15, so 9 characters plus ".." are kept.
            if (fittablePosition < item.getTitleEndIndex()) {
                spannableStringBuilder.append(item.getTitle().subSequence(0, fittablePosition - 1)).append("..");
            } else {
                spannableStringBuilder.append(item.getTitle());
            }

            if (item.getHeaderEndIndex() > 0) {
                // Colours the header span [0, headerEndIndex) of the built text.
                spannableStringBuilder.setSpan(new ForegroundColorSpan(item.getHeaderColor()), 0, item.getHeaderEndIndex(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Bold is applied before the newline is added, so it covers only the title line.
            spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.append("\n");
        }

        paint.setTypeface(Typeface.DEFAULT);
        String content = item.getContent();
        // First content line: the characters that fit on one line.
        int fittablePosition = paint.breakText(item.getContent(), true, layoutMaxWidth, null);
        spannableStringBuilder.append(content.substring(0, fittablePosition));
        int i = 0;

        while (true) {
            // A single space at the break point is skipped so the next line does not start with
            // it.
            if (content.startsWith(" ", fittablePosition))
                fittablePosition += 1;

            // `content` now holds only the text not yet placed.
            content = content.substring(fittablePosition);

            // All content fit within the line limit, so no ".." is added.
            if (content.length() == 0)
                break;

            // Counts content lines beyond the first. Without a title (maxLines 3), the third
            // remainder hits the limit, after three lines are shown.
            i += 1;

            if (i == maxLines) {
                // The last two characters of the built text are replaced by "..", keeping the line
                // about the same width.
                spannableStringBuilder.delete(spannableStringBuilder.length() - 2, spannableStringBuilder.length());
                spannableStringBuilder.append("..");

                // Counts double quotes in the whole built text, title included. An odd count means
                // one is left open, so a closing quote is appended.
                String tmpString = spannableStringBuilder.toString();
                int tmp = -1;
                int quotationCount = 0;
                while (tmpString.indexOf("\"", tmp + 1) != -1) {
                    tmp = tmpString.indexOf("\"", tmp + 1);
                    quotationCount += 1;
                }

                tmp = -1;
                int parenthesesCount = 0;

                if ((quotationCount % 2) == 1) {
                    spannableStringBuilder.append("\"");
                }

                // Net count of '(' minus ')' in the built text.
                while (tmpString.indexOf("(", tmp + 1) != -1) {
                    tmp = tmpString.indexOf("(", tmp + 1);
                    parenthesesCount += 1;
                }

                tmp = -1;
                while (tmpString.indexOf(")", tmp + 1) != -1) {
                    tmp = tmpString.indexOf(")", tmp + 1);
                    parenthesesCount -= 1;
                }

                // Only a positive odd difference appends one ')'. For example, "(a" gives 1 and
                // gets ")", while "(a (b" gives 2 and gets nothing.
                if ((parenthesesCount % 2) == 1) {
                    spannableStringBuilder.append(")");
                }

                break;
            }

            // Measures the next line from the remainder. An explicit newline follows so the view
            // shows exactly these breaks.
            fittablePosition = paint.breakText(content, true, layoutMaxWidth, null);
            spannableStringBuilder.append("\n");
            spannableStringBuilder.append(content.substring(0, fittablePosition));
        }

        textView.setText(spannableStringBuilder);
        // The cast depends on the view holding a spannable buffer, which onBindViewHolder requests
        // with BufferType.SPANNABLE. Storing the result lets later binds skip re-wrapping.
        item.setWrappedContent((SpannableString) textView.getText());
        spannableStringBuilder.clear();
    }

    private void openItem(int position) {
        // Routes by the item's type code; each getItem(position) call reads the list again.
        int type = getItem(position).getType();
        switch (type) {
            // Types 9 and 19 only switch the main screen to page 2.
            case 9:
            case 19:
                MainActivity.setPage(2, false);
                return;
            // These types select the shop's card and switch to page 1.
            case 4:
            case 5:
            case 13:
            case 14:
            case 21:
            case 31:
            case 32:
            case 41:
            case 42:
                AppController.getInstance().selectCardByShopId(getItem(position).getShopId());
                MainActivity.setPage(1, false);
                return;
            case 26:
            case 27:
                MainActivity.setPage(4, false);
                return;
            // Types 51 and 52 do nothing on tap.
            case 51:
            case 52:
                return;
            case 6:
                // With a coupon, the used, canceled and expired flags are checked in that order.
                // Each state opens a two-button dialog whose callback switches to page 2. A coupon
                // in none of these states opens the coupon popup.
                if (getItem(position).getCouponId() != 0) {
                    if (getItem(position).getCouponUsed()) {
                        // The dialog activity is configured through static setters, so text,
                        // button names and callback must be set before the activity starts.
                        TwoButtonDialogActivity.setImageAndText(0, "이미 사용하신 쿠폰입니다.\n보유중인 쿠폰을 확인하시겠습니까?", Gravity.CENTER);
                        TwoButtonDialogActivity.setButtonName("내 쿠폰", "닫기");
                        TwoButtonDialogActivity.setOnCallbackListener(new TwoButtonDialogActivity.OnCallbackListener() {
                            @Override
                            public void onCallback() {
                                MainActivity.setPage(2, false);
                            }
                        });
                        Intent intent = new Intent(MainActivity.getInstance(), TwoButtonDialogActivity.class);
                        MainActivity.getInstance().startActivity(intent);
                    } else if (getItem(position).getCouponCanceled()) {
                        TwoButtonDialogActivity.setImageAndText(0, "발급이 취소된 쿠폰입니다.\n보유중인 쿠폰을 확인하시겠습니까?", Gravity.CENTER);
                        TwoButtonDialogActivity.setButtonName("내 쿠폰", "닫기");
                        TwoButtonDialogActivity.setOnCallbackListener(new TwoButtonDialogActivity.OnCallbackListener() {
                            @Override
                            public void onCallback() {
                                MainActivity.setPage(2, false);
                            }
                        });
                        Intent intent = new Intent(MainActivity.getInstance(), TwoButtonDialogActivity.class);
                        MainActivity.getInstance().startActivity(intent);
                    } else if (getItem(position).isCouponExpired()) {
                        TwoButtonDialogActivity.setImageAndText(0, "기간이 만료된 쿠폰입니다.\n보유중인 쿠폰을 확인하시겠습니까?", Gravity.CENTER);
                        TwoButtonDialogActivity.setButtonName("내 쿠폰", "닫기");
                        TwoButtonDialogActivity.setOnCallbackListener(new TwoButtonDialogActivity.OnCallbackListener() {
                            @Override
                            public void onCallback() {
                                MainActivity.setPage(2, false);
                            }
                        });
                        Intent intent = new Intent(MainActivity.getInstance(), TwoButtonDialogActivity.class);
                        MainActivity.getInstance().startActivity(intent);
                    } else {
                        Intent intent = new Intent(MainActivity.getInstance(), PopupCouponActivity.class);
                        // Shop name is the Korean name and branch joined by a space.
                        intent.putExtra("shop_name", getItem(position).getNameKor() + " " + getItem(position).getBranchKor());
                        intent.putExtra("couponId", getItem(position).getCouponId());
                        intent.putExtra("fbOgLogoUrl", getItem(position).getImageUrl());
                        intent.putExtra("address", getItem(position).getAddress());
                        MainActivity.getInstance().startActivity(intent);
                        // Applied right after startActivity so the new screen uses the slide
                        // animations.
                        MainActivity.getInstance().overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
                    }
                    return;
                } else {
                    Intent intent;
                    // Without a coupon, type 6 opens the shop homepage. An item whose English name
                    // is exactly "Touching" gets its own activity with no shopId extra. getNameEng
                    // must be non-null here.
                    if (getItem(position).getNameEng().equals("Touching"))
                        intent = new Intent(MainActivity.getInstance(), HomepageTouchingActivity.class);
                    else {
                        intent = new Intent(MainActivity.getInstance(), HomepageActivity.class);
                        intent.putExtra("shopId", getItem(position).getShopId());
                    }
                    // The analytics event is sent only in release builds.
                    if (BuildFlags.RELEASE)
                        MyApplication.getInstance().sendEvent("go_homepage", "from_info", getItem(position).getNameForGA(), 1L);
                    MainActivity.getInstance().startActivity(intent);
                    MainActivity.getInstance().overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
                    return;
                }
            // Type 7 always shows the used-coupon dialog, whatever the item's coupon fields hold.
            case 7: {
                TwoButtonDialogActivity.setImageAndText(0, "이미 사용하신 쿠폰입니다.\n보유중인 쿠폰을 확인하시겠습니까?", Gravity.CENTER);
                TwoButtonDialogActivity.setButtonName("내 쿠폰", "닫기");
                TwoButtonDialogActivity.setOnCallbackListener(new TwoButtonDialogActivity.OnCallbackListener() {
                    @Override
                    public void onCallback() {
                        MainActivity.setPage(2, false);
                    }
                });
                Intent intent = new Intent(MainActivity.getInstance(), TwoButtonDialogActivity.class);
                MainActivity.getInstance().startActivity(intent);
                return;
            }
            case 1:
            case 2:
            case 3:
            case 8:
            case 11:
            case 16:
            case 17:
            case 18: {
                // Message types open the message popup when a message id is set; otherwise they
                // fall back to the shop homepage below.
                if (getItem(position).getMessageId() != 0) {
                    Intent intent2 = new Intent(MainActivity.getInstance(), PopupMessageActivity.class);
                    intent2.putExtra("shop_name", getItem(position).getNameKor() + " " + getItem(position).getBranchKor());

                    // The custom_label extra is added only for a non-empty label, so the popup can
                    // tell whether it is absent.
                    if (getItem(position).getCustomLabel() != null && getItem(position).getCustomLabel().length() > 0) {
                        intent2.putExtra("custom_label", getItem(position).getCustomLabel());
                    }

                    intent2.putExtra("brand_id", getItem(position).getBrandId());
                    intent2.putExtra("messageId", getItem(position).getMessageId());
                    intent2.putExtra("fbOgLogoUrl", getItem(position).getImageUrl());
                    MainActivity.getInstance().startActivity(intent2);

                    MainActivity.getInstance().overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
                    return;
                }

                Intent intent3;
                if (getItem(position).getNameEng().equals("Touching"))
                    intent3 = new Intent(MainActivity.getInstance(), HomepageTouchingActivity.class);
                else {
                    intent3 = new Intent(MainActivity.getInstance(), HomepageActivity.class);
                    intent3.putExtra("shopId", getItem(position).getShopId());
                }
                if (BuildFlags.RELEASE)
                    MyApplication.getInstance().sendEvent("go_homepage", "from_info", getItem(position).getNameForGA(), 1L);
                MainActivity.getInstance().startActivity(intent3);
                MainActivity.getInstance().overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
                return;
            }
            case 10: {
                Intent intent2;
                // Event id 0 means no event to show, so the shop homepage is opened instead.
                if (getItem(position).getEventId() == 0) {
                    if (getItem(position).getNameEng().equals("Touching"))
                        intent2 = new Intent(MainActivity.getInstance(), HomepageTouchingActivity.class);
                    else {
                        intent2 = new Intent(MainActivity.getInstance(), HomepageActivity.class);
                        intent2.putExtra("shopId", getItem(position).getShopId());
                    }
                    if (BuildFlags.RELEASE)
                        MyApplication.getInstance().sendEvent("go_homepage", "from_info", getItem(position).getNameForGA(), 1L);
                    MainActivity.getInstance().startActivity(intent2);
                    MainActivity.getInstance().overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
                    return;
                }

                intent2 = new Intent(MainActivity.getInstance(), PopupEventActivity.class);
                intent2.putExtra("shop_name", getItem(position).getNameKor() + " " + getItem(position).getBranchKor());

                if (getItem(position).getCustomLabel() != null && getItem(position).getCustomLabel().length() > 0) {
                    intent2.putExtra("custom_label", getItem(position).getCustomLabel());
                }

                intent2.putExtra("eventId", getItem(position).getEventId());
                intent2.putExtra("fbOgLogoUrl", getItem(position).getImageUrl());
                MainActivity.getInstance().startActivity(intent2);

                MainActivity.getInstance().overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
                return;
            }
            default: {
                // Unlisted types try each target in turn: message popup, coupon, card page for
                // labels ending with the suffix checked below, then the homepage. The first match
                // returns.
                if (getItem(position).getMessageId() != 0) {
                    Intent intent2 = new Intent(MainActivity.getInstance(), PopupMessageActivity.class);
                    intent2.putExtra("shop_name", getItem(position).getNameKor() + " " + getItem(position).getBranchKor());

                    if (getItem(position).getCustomLabel() != null && getItem(position).getCustomLabel().length() > 0) {
                        intent2.putExtra("custom_label", getItem(position).getCustomLabel());
                    }

                    intent2.putExtra("brand_id", getItem(position).getBrandId());
                    intent2.putExtra("messageId", getItem(position).getMessageId());
                    intent2.putExtra("fbOgLogoUrl", getItem(position).getImageUrl());
                    MainActivity.getInstance().startActivity(intent2);

                    MainActivity.getInstance().overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
                    return;
                }

                if (getItem(position).getCouponId() != 0) {
                    // Here only expiry is checked; used or canceled coupons still open the coupon
                    // popup.
                    if (getItem(position).isCouponExpired()) {
                        TwoButtonDialogActivity.setImageAndText(0, "기간이 만료된 쿠폰입니다.\n보유중인 쿠폰을 확인하시겠습니까?", Gravity.CENTER);
                        TwoButtonDialogActivity.setButtonName("내 쿠폰", "닫기");
                        TwoButtonDialogActivity.setOnCallbackListener(new TwoButtonDialogActivity.OnCallbackListener() {
                            @Override
                            public void onCallback() {
                                MainActivity.setPage(2, false);
                            }
                        });
                        Intent intent = new Intent(MainActivity.getInstance(), TwoButtonDialogActivity.class);
                        MainActivity.getInstance().startActivity(intent);
                    } else {
                        Intent intent5 = new Intent(MainActivity.getInstance(), PopupCouponActivity.class);
                        intent5.putExtra("shop_name", getItem(position).getNameKor() + " " + getItem(position).getBranchKor());
                        intent5.putExtra("couponId", getItem(position).getCouponId());
                        intent5.putExtra("fbOgLogoUrl", getItem(position).getImageUrl());
                        intent5.putExtra("address", getItem(position).getAddress());
                        MainActivity.getInstance().startActivity(intent5);
                        MainActivity.getInstance().overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
                    }
                    return;
                }

                if (getItem(position).getCustomLabel() != null && getItem(position).getCustomLabel().endsWith("적립")) {
                    AppController.getInstance().selectCardByShopId(getItem(position).getShopId());
                    MainActivity.setPage(1, false);
                    return;
                }

                Intent intent5;
                if (getItem(position).getNameEng().equals("Touching"))
                    intent5 = new Intent(MainActivity.getInstance(), HomepageTouchingActivity.class);
                else {
                    intent5 = new Intent(MainActivity.getInstance(), HomepageActivity.class);
                    intent5.putExtra("shopId", getItem(position).getShopId());
                }
                if (BuildFlags.RELEASE)
                    MyApplication.getInstance().sendEvent("go_homepage", "from_info", getItem(position).getNameForGA(), 1L);
                MainActivity.getInstance().startActivity(intent5);
                MainActivity.getInstance().overridePendingTransition(AnimRes.multi_in_right, AnimRes.multi_out_left);
                return;
            }
        }
    }

    /**
     * Inserts at the given index and scrolls back to the top. It needs an attached RecyclerView
     * with a LinearLayoutManager, because the layout manager cast would fail otherwise.
     */
    public void addItem(NotificationItem item, int position) {
        items.add(position, item);
        notifyItemInserted(position);
        LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
        layoutManager.scrollToPositionWithOffset(0, 0);
    }

    /**
     * The guard keeps a second call from announcing a footer that is already shown.
     */
    public void addProgressBar() {
        if (loading)
            return;

        loading = true;
        // The footer row sits right after the last real item
        notifyItemInserted(items.size());
    }

    /**
     * Appends at the end and rebinds every row. If the footer is showing, it still ends up after
     * the new items.
     */
    public void appendInfoList(ArrayList<NotificationItem> infoList) {
        items.addAll(infoList);
        notifyDataSetChanged();
    }

    public NotificationItem getItem(int position) {
        // Positions past the real items, meaning the footer, return null, and getItemViewType
        // relies on this.
        if (position >= items.size())
            return null;

        return (NotificationItem) items.get(position);
    }

    @Override
    public int getItemCount() {
        return loading ? items.size() + 1 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 0 is a notification row and 1 is the footer.
        return getItem(position) != null ? 0 : 1;
    }

    /**
     * Count without the footer, and 0 when no list is held.
     */
    public int getRealItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer holders have nothing to bind.
        if (!(holder instanceof InfoViewHolder))
            return;

        InfoViewHolder holder2 = (InfoViewHolder) holder;
        NotificationItem item = getItem(position);
        AppController.cardCache.download(item.getImageUrl(), holder2.image, false);

        // A stored wrapped text is shown as is. Otherwise the raw content is shown first and
        // wrapped before the next draw, once the width is known.
        if (item.getWrappedContent() != null)
            holder2.textContent.setText(item.getWrappedContent(), TextView.BufferType.SPANNABLE);
        else {
            holder2.textContent.setText(item.getContent(), TextView.BufferType.SPANNABLE);
            holder2.textContent.getViewTreeObserver().addOnPreDrawListener(new ContentPreDrawListener(holder2.textContent, item));
        }

        holder2.textTime.setText(item.getDateString());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 gets a clickable row. Any other type gets the footer layout, which has no
        // click handling.
        if (viewType == 0) {
            int layoutResId = LayoutRes.fragment_info_list_item;
            View row = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
            // One shared listener finds the position at tap time, so rows need no new listener on
            // each bind.
            row.setOnClickListener(itemClickListener);
            return new InfoViewHolder(row);
        } else {
            int layoutResId = LayoutRes.fragment_shops_footer;
            View row = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
            return new FooterViewHolder(row);
        }
    }

    public void removeItem(int position) {
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * The footer occupied position items.size(), so that position is announced as removed once
     * loading is cleared.
     */
    public void removeProgressBar() {
        if (!loading)
            return;

        loading = false;
        notifyItemRemoved(items.size());
    }

    /**
     * Walks the new list from its front and inserts each row at its index in that list until it
     * meets a row already held (by equals). For example, new [a, b, c] with c held inserts a at 0
     * and b at 1, then stops. Each insert scrolls to the top.
     */
    public void updateInfoList(ArrayList<NotificationItem> infoList) {
        for (NotificationItem row : infoList) {
            if (items.contains(row))
                break;
            addItem(row, infoList.indexOf(row));
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public FooterViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(IdRes.progress_bar);
        }
    }

    public static class InfoViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;
        public TextView textContent;
        public TextView textTime;

        public InfoViewHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(IdRes.info_photo);
            textContent = (TextView) v.findViewById(IdRes.text_content);
            textTime = (TextView) v.findViewById(IdRes.text_time);
        }
    }

    /**
     * Runs wrapContent once, right before the view's next draw, when layout has given the TextView
     * its width.
     */
    private class ContentPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
        TextView textView;
        NotificationItem item;

        public ContentPreDrawListener(TextView textView, NotificationItem item) {
            this.textView = textView;
            this.item = item;
        }

        @Override
        public boolean onPreDraw() {
            wrapContent(textView, item);
            // Removes itself so later draws do not wrap again; returning true lets this draw go
            // ahead.
            textView.getViewTreeObserver().removeOnPreDrawListener(this);
            return true;
        }
    }
}
