/*
 * Binds a list of coupons to RecyclerView cards, with an optional trailing footer row that is
 * counted only while footerShown is set. onBindViewHolder styles each card by coupon status: 0
 * alive, 1 used, 2 expired, 3 pending. updateCoupons merges a fresh list into the current one
 * through addItem, changeItem and removeItem so that each change is animated by
 * CouponItemAnimator. When the merge cannot reach the new list, it swaps the whole list in.
 * addItem, removeItem and the click listeners all use the RecyclerView that
 * onAttachedToRecyclerView stores, so they rely on the adapter having been attached first.
 */
package com.seltefen.delta;

import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.res.BuildInfo;
import app.res.ColorRes;
import app.res.Coupon;
import app.res.LayoutRes;
import app.res.TextResourceIds;
import app.res.ViewIds;

public class CouponListAdapter extends RecyclerView.Adapter 
{

    /**
     * Set only in onAttachedToRecyclerView; addItem, updateCoupons and the click listeners read it
     * to reach the layout manager, the item animator and adapter positions.
     */
    private RecyclerView recyclerView;

    /**
     * Holds Coupon objects (and possibly null entries) by reference; the constructor and
     * updateCoupons store the caller's list itself, so later edits here also change that list.
     */
    private ArrayList coupons;
    /**
     * When true, getItemCount reports one extra row at index coupons.size(), which getItemViewType
     * maps to the footer type.
     */
    private boolean footerShown;


    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class CouponViewHolder extends RecyclerView.ViewHolder
    {
        TextView shopName;
        TextView shopBranch;
        TextView title;
        TextView date;
        TextView urgentText;

        ImageView logo;

        View usedCover;
        View expiredCover;
        View pendingCover;
        View deleteButton;

        public CouponViewHolder(View v) 
        {
            super(v);

            // Child views are looked up once per inflated card so that rebinding a recycled holder
            // only sets values on them.
            shopName = (TextView) v.findViewById(ViewIds.coupon_shop_name);
            shopBranch = (TextView) v.findViewById(ViewIds.coupon_shop_branch);
            title = (TextView) v.findViewById(ViewIds.coupon_title);
            date = (TextView) v.findViewById(ViewIds.coupon_extra_2);
            urgentText = (TextView) v.findViewById(ViewIds.coupon_text_urgent);

            logo = (ImageView) v.findViewById(ViewIds.coupon_logo);

            usedCover = v.findViewById(ViewIds.coupon_cover_used);
            expiredCover = v.findViewById(ViewIds.coupon_cover_expired);
            pendingCover = v.findViewById(ViewIds.coupon_cover_pending);
            deleteButton = v.findViewById(ViewIds.coupon_btn_delete);
        }


    }

    /**
     * Holder for the extra row past the last coupon; onCreateViewHolder attaches addClickListener
     * to its button.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder
    {
        public View addButton;

        public FooterViewHolder(View v)
        {
            super(v);
            addButton = v.findViewById(ViewIds.addButton);
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public CouponListAdapter(ArrayList<Coupon> coupons)
    {
        super();
        this.coupons = coupons;
    }

    /**
     * Returns true only when the first entry equal to coupon has status 0 (alive); for a null
     * coupon it returns true if any null entry exists. Example: for [A(used), A(alive)] looking
     * for A, the scan stops at the used A, so the result is false.
     */
    private boolean containsAvailable(ArrayList l_coupons, Coupon coupon)
    {
        int index = -1;

        if (coupon == null) {

            for (int i = 0; i < l_coupons.size(); i++)
            {
                if (l_coupons.get(i) == null)
                {
                    index = i;
                    break;
                }
            }
        }
        else {
            for (int i = 0; i < l_coupons.size(); i++)
            {
                // The loop breaks on the first equal entry whatever its status, so later equal
                // entries are never examined.
                if (coupon.equals(l_coupons.get(i)))
                {
                    if (((Coupon) l_coupons.get(i)).getStatus() == 0)
                        index = i;
                    break;
                }
            }
        }


        if (index < 0)
            return false;
        else
            return true;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Type 0 is a coupon card and any other type is the footer, matching what getItemViewType
        // returns.
        if (viewType == 0)
        {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutRes.fragment_coupon_list_item, parent, false);

            CouponViewHolder vh = new CouponViewHolder(v);
            vh.itemView.setOnClickListener(itemClickListener);
            vh.deleteButton.setOnClickListener(deleteClickListener);
            return vh;
        }
        else
        {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutRes.fragment_coupon_footer, parent, false);

            RecyclerView.ViewHolder vh = new FooterViewHolder(v);
            (((FooterViewHolder) vh).addButton).setOnClickListener(addClickListener);
            return vh;
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Footer holders have nothing to bind, so only coupon cards are filled in.
        if (holder instanceof CouponViewHolder)
        {
            CouponViewHolder coverHolder = (CouponViewHolder) holder;

            Coupon coupon = (Coupon) (coupons.get(position));

            coverHolder.shopName.setText(coupon.getNameKor());
            coverHolder.shopBranch.setText(coupon.getBranchKor());

            coverHolder.title.setText(coupon.getDtl());

            // Cleared on every bind because holders are recycled and a previous coupon's urgent
            // text would otherwise stay visible.
            coverHolder.urgentText.setText("");
            // Pending coupons show their start date; others show the end date when getValidUntil
            // is non-empty, and the date view is hidden otherwise.
            if (coupon.getStatus() == 3) // pending
            {
                coverHolder.date.setVisibility(View.VISIBLE);
                coverHolder.date.setText(coupon.getValidFromStr());
            }
            else if (!coupon.getValidUntil().equals(""))
            {
                coverHolder.date.setVisibility(View.VISIBLE);
                coverHolder.date.setText(coupon.getValidUntilStr());
                coverHolder.urgentText.setText(coupon.getValidUntilUrgent());
            }
            else
                coverHolder.date.setVisibility(View.GONE);

            AppController.getCardCache().download(coupon.getLogoUrl(), coverHolder.logo, false);

            // Adds a one-shot listener that, just before the next draw, rewrites the title into at
            // most two explicit lines once its width is known.
            coverHolder.title.getViewTreeObserver().addOnPreDrawListener(new EllipsizeOnPreDraw(coverHolder.title));

            // Every branch sets clickability, background, all three covers, the delete button and
            // every text style, since a recycled holder keeps whatever the previous coupon left.
            if (coupon.getStatus() == 0) // alive
            {
                coverHolder.itemView.setClickable(true);
                ((CardView) coverHolder.itemView).setCardBackgroundColor(MyApplication.getContext().getResources().getColor(ColorRes.coupon_bg));
                coverHolder.usedCover.setVisibility(View.GONE);
                coverHolder.expiredCover.setVisibility(View.GONE);
                coverHolder.pendingCover.setVisibility(View.GONE);
                coverHolder.deleteButton.setVisibility(View.GONE);

                coverHolder.shopName.setTextAppearance(MyApplication.getContext(), TextResourceIds.ListCouponShopName);
                coverHolder.shopBranch.setTextAppearance(MyApplication.getContext(), TextResourceIds.ListCouponShopBranch);
                coverHolder.title.setTextAppearance(MyApplication.getContext(), TextResourceIds.ListCouponTitle);
                coverHolder.date.setTextAppearance(MyApplication.getContext(), TextResourceIds.ListCouponDate);
            }
            else if (coupon.getStatus() == 1) // used
            {
                // Replaces the end date set above with the time the coupon was used.
                coverHolder.date.setText(coupon.getUseTimeStr());

                coverHolder.itemView.setClickable(false);
                ((CardView) coverHolder.itemView).setCardBackgroundColor(MyApplication.getContext().getResources().getColor(ColorRes.coupon_bg_dim));
                coverHolder.usedCover.setVisibility(View.VISIBLE);
                coverHolder.expiredCover.setVisibility(View.GONE);
                coverHolder.pendingCover.setVisibility(View.GONE);
                coverHolder.deleteButton.setVisibility(View.VISIBLE);

                coverHolder.shopName.setTextAppearance(MyApplication.getContext(), TextResourceIds.ListCouponShopNameDim);
                coverHolder.shopBranch.setTextAppearance(MyApplication.getContext(), TextResourceIds.ListCouponShopBranchDim);
                coverHolder.title.setTextAppearance(MyApplication.getContext(), TextResourceIds.ListCouponTitleDim);
                coverHolder.date.setTextAppearance(MyApplication.getContext(), TextResourceIds.ListCouponDateDim);
            }
            else if (coupon.getStatus() == 2) // expired
            {
                coverHolder.itemView.setClickable(false);
                ((CardView) coverHolder.itemView).setCardBackgroundColor(MyApplication.getContext().getResources().getColor(ColorRes.coupon_bg_dim));
                coverHolder.usedCover.setVisibility(View.GONE);
                coverHolder.expiredCover.setVisibility(View.VISIBLE);
                coverHolder.pendingCover.setVisibility(View.GONE);
                coverHolder.deleteButton.setVisibility(View.VISIBLE);

                coverHolder.shopName.setTextAppearance(MyApplication.getContext(), TextResourceIds.ListCouponShopNameDim);
                coverHolder.shopBranch.setTextAppearance(MyApplication.getContext(), TextResourceIds.ListCouponShopBranchDim);
                coverHolder.title.setTextAppearance(MyApplication.getContext(), TextResourceIds.ListCouponTitleDim);
                coverHolder.date.setTextAppearance(MyApplication.getContext(), TextResourceIds.ListCouponDateDim);
            }
            else if (coupon.getStatus() == 3) // pending
            {
                coverHolder.itemView.setClickable(true);
                ((CardView) coverHolder.itemView).setCardBackgroundColor(MyApplication.getContext().getResources().getColor(ColorRes.coupon_bg));
                coverHolder.usedCover.setVisibility(View.GONE);
                coverHolder.expiredCover.setVisibility(View.GONE);
                coverHolder.pendingCover.setVisibility(View.VISIBLE);
                coverHolder.deleteButton.setVisibility(View.GONE);

                coverHolder.shopName.setTextAppearance(MyApplication.getContext(), TextResourceIds.ListCouponShopName);
                coverHolder.shopBranch.setTextAppearance(MyApplication.getContext(), TextResourceIds.ListCouponShopBranch);
                coverHolder.title.setTextAppearance(MyApplication.getContext(), TextResourceIds.ListCouponTitle);
                coverHolder.date.setTextAppearance(MyApplication.getContext(), TextResourceIds.ListCouponDatePending);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the end of the list (the footer row) and null entries both give type 1.
        return (getCoupon(position) != null? 0 : 1);
    }

    private Coupon getCoupon(int position)
    {
        // Lets the footer position, which equals coupons.size(), return null rather than throw.
        if (position >= coupons.size())
            return null;

        return (Coupon) (coupons.get(position));
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Example: with 5 coupons and the footer shown the count is 6, and position 5 is the
        // footer.
        if (footerShown)
            return coupons.size() + 1;
        else
            return coupons.size();
    }
    /**
     * Coupon count without the footer row.
     */
    public int getRealItemCount() {
        return coupons.size();
    }

    public void addFooter()
    {
        if (!footerShown)
        {
            footerShown = true;
            // The footer's index is coupons.size(), which is its position once it is counted; the
            // guard avoids notifying the same insertion twice.
            notifyItemInserted(coupons.size());
        }
    }

    public void removeFooter()
    {
        if (footerShown)
        {
            footerShown = false;
            // Notified at coupons.size() because that is where the footer row sat before it was
            // hidden.
            notifyItemRemoved(coupons.size());
        }
    }

    /**
     * Inserts and animates one coupon, then refreshes the fragment's alive-coupon counter.
     */
    public void addItem(int position, Coupon coupon)
    {
        coupons.add(position, coupon);
        notifyItemInserted(position);
        CouponListFragment.getInstance().setCouponListCounter(getAliveCount());

        // When the insert lands at or above the first visible row, scrolls so the new row is at
        // the top and the insertion can be seen.
        if (position <= ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition())
        {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
        }
    }

    public void changeItem(int position, Coupon coupon)
    {
        // Replaces the entry so onBindViewHolder restyles that card; the alive counter is not
        // refreshed here.
        coupons.set(position, coupon);
        notifyItemChanged(position);
    }

    /**
     * Removes and animates one coupon, then refreshes the fragment's alive-coupon counter.
     */
    public void removeItem(int position)
    {
        coupons.remove(position);
        notifyItemRemoved(position);
        CouponListFragment.getInstance().setCouponListCounter(getAliveCount());
    }

    /**
     * Counts coupons with status 0 (alive); a null list counts as 0.
     */
    public int getAliveCount()
    {
        if (coupons == null)
            return 0;

        int count = 0;

        for (Object o : coupons)
        {
            if (((Coupon) o).getStatus() == 0)
                count++;
        }

        return count;
    }

    /**
     * Turns the current list into newList with per-item add, change and remove notifications where
     * possible, so each difference is animated. A same-size list with equal coupons and statuses
     * is swapped in directly, an empty old list is filled item by item, and an empty new list is
     * cleared item by item. Otherwise the two lists are merged in one pass. If the merged list's
     * size or contents still differ from newList, newList is assigned and the whole list is
     * redrawn.
     */
    void updateCoupons(ArrayList newList)
    {
        RecyclerView.ItemAnimator aItemAnimator = recyclerView.getItemAnimator();

        // Installs CouponItemAnimator once, so later updates run its scale animations.
        if (aItemAnimator == null || !(aItemAnimator instanceof CouponItemAnimator))
            recyclerView.setItemAnimator(new CouponItemAnimator());

        if (coupons.size() == newList.size()) // same size
        {
            boolean same = true;

            for (int i = 0; i < newList.size(); i++)
            {
                Coupon new_a = ((Coupon) (newList.get(i)));
                Coupon old_a = ((Coupon) (coupons.get(i)));

                if (!old_a.equals(new_a) || old_a.getStatus() != new_a.getStatus())
                {
                    same = false;
                    break;
                }
            }

            if (same) {
                // Nothing changed item by item, so the reference is swapped and every row is
                // rebound.
                coupons = newList;
                notifyDataSetChanged();
                return;
            }
        }

        // add mode
        if (coupons.size() == 0) {
            // Each addItem inserts at index i, so the coupons end up in newList order, each with
            // its own add animation.
            for (int i = 0; i < newList.size(); ++i) {
                addItem(i, (Coupon) newList.get(i));
            }
            return;
        }

        // delete all
        if (newList.size() == 0) {
            // Removes from the end so that the indices still to be removed stay valid.
            for (int i = coupons.size() - 1; i >= 0; --i) {
                removeItem(i);
            }
            return;
        }

        // horrible mix - add 후 size check 로 정상 동작 보안
        int i = 0;
        // Walks newList by index. Example: old [A, B, C], new [A, C]. At i=0 the A entries match.
        // At i=1, B differs, C is already listed and alive, so B is removed and i=1 is checked
        // again, where C now matches.
        for (; i < newList.size(); ++i) {
            Coupon new_a = ((Coupon) (newList.get(i)));

            if (i < coupons.size()) {
                Coupon old_a = ((Coupon) (coupons.get(i)));

                if (old_a.equals(new_a)) {
                    if (old_a.getStatus() != new_a.getStatus())
                        changeItem(i, new_a);
                } else {
                    // A coupon not listed anywhere is inserted. A listed one is inserted again
                    // only if it is alive and no alive copy is found; otherwise the old entry at i
                    // is removed and i-- makes the loop re-check the same index.
                    if (!coupons.contains(new_a))
                        addItem(i, new_a);
                    else {
                        // already listed: add it here only if it is alive and no alive copy is listed,
                        // otherwise drop the old entry and check this position again
                        if (new_a.getStatus() == 0 && !containsAvailable(coupons, new_a)) {
                            addItem(i, new_a);
                        } else
                            removeItem(i--);
                    }
                }
            } else {
                // already listed: stop here and let the size check below take the new list
                if (coupons.contains(new_a))
                    break;
                else
                    addItem(i, new_a);
            }
        }
        // 남은 것들을 지운다
        for (; i < coupons.size(); ++i)
            removeItem(i);

        // final check
        if (coupons.size() != newList.size()) {
            // The merge did not reach newList's size, so the whole list is replaced and redrawn
            // without per-item animation.
            coupons = newList;
            notifyDataSetChanged();
            // Non-release builds show a toast so a failed merge is noticed during testing.
            if (!BuildInfo.RELEASE) {
                Toast.makeText(MainActivity.getInstance(), "쿠폰 업데이트 로직 에러 - size", Toast.LENGTH_LONG).show();
            }
            return;
        }

        // continues from the position reached above
        for (; i < newList.size(); i++)
        {
            // Compares the rest item by item; the first entry whose coupon or status differs makes
            // the whole list be replaced.
            Coupon new_a = ((Coupon) (newList.get(i)));
            Coupon old_a = ((Coupon) (coupons.get(i)));

            if (old_a.equals(new_a) && old_a.getStatus() == new_a.getStatus())
                continue;

            // something is different.
            coupons = newList;
            notifyDataSetChanged();

            if (!BuildInfo.RELEASE)
                Toast.makeText(MainActivity.getInstance(), "쿠폰 업데이트 로직 에러 - value", Toast.LENGTH_SHORT).show();
            return;
        }

    }

    /**
     * Rewraps a TextView's text by hand on the first pre-draw. Each line is cut where
     * Paint.breakText says the text fits the content width, or at an earlier newline. More than
     * two lines are cut to two and end in "..".
     */
    private class EllipsizeOnPreDraw implements ViewTreeObserver.OnPreDrawListener
    {
        TextView textView;

        public EllipsizeOnPreDraw(TextView view)
        {
            textView = view;
        }

        public boolean onPreDraw()
        {
            Paint textPaint = textView.getPaint();
            String title = textView.getText().toString();
            StringBuilder sb = new StringBuilder();

            // Content width is the view width minus left and right padding, which is the room
            // breakText measures against.
            float textViewWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
            int linesAppended = 0;

            // breakText returns how many leading characters fit within the width, which marks the
            // end of the first line.
            int lastBreakIndex = Math.min(textPaint.breakText(title, true, textViewWidth, null), title.length());

            // An embedded newline inside the fitting part ends the first line early, at the
            // newline.
            if (title.substring(0, lastBreakIndex).contains("\n"))
                lastBreakIndex = title.substring(0, lastBreakIndex).indexOf("\n");

            sb.append(title.substring(0, lastBreakIndex));

            // The rest may start with the newline or space where the break fell; the loop handles
            // both.
            title = title.substring(lastBreakIndex);

            while (true)
            {
                // Drops one leading space so a wrapped line does not begin with a blank.
                if (title.startsWith(" "))
                    title = title.substring(1);

                if (title.length() == 0)
                    break;

                // The first line goes in before the loop, so the counter reaches 2 only when text
                // remains after two lines; that text is dropped and ".." ends the second line.
                if (++linesAppended == 2) // max show 2 lines
                {
                    // Drops the last character of the second line to make room for the "..".
                    sb.delete(sb.length() - 1, sb.length());
                    sb.append("..");
                    {
                        String str = sb.toString();
                        int count = 0;
                        int last = -1;

                        // Counts the double quotes kept so far.
                        while (str.indexOf("\"", last + 1) != -1)
                        {
                            last = str.indexOf("\"", last + 1);
                            count++;
                        }

                        // An odd count means a quote was cut off, so a closing quote is added.
                        // Example: a kept `"Big sa..` has one quote and becomes `"Big sa.."`.
                        if (count % 2 == 1)
                            sb.append("\"");
                    }
                    break;
                }

                // The search for a newline starts at index 1, because a rest that begins with "\n"
                // already carries its own break.
                lastBreakIndex = textPaint.breakText(title, true, textViewWidth, null);
                if (title.substring(0, lastBreakIndex).indexOf("\n", 1) != -1)
                    lastBreakIndex = title.substring(0, lastBreakIndex).indexOf("\n", 1);

                // Adds a line break only when the next part does not already begin with one.
                if (!title.substring(0).startsWith("\n"))
                    sb.append("\n");

                sb.append(title.substring(0, lastBreakIndex));
                title = title.substring(lastBreakIndex);
            }

            textView.setText(sb);
            // Removes itself so the rewrapped text is not processed again on later draws;
            // returning true lets this draw go ahead.
            textView.getViewTreeObserver().removeOnPreDrawListener(this);
            return true;
        }
    }

    /**
     * Opens the coupon popup for a tapped card; used (1) and expired (2) coupons do nothing.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(View view)
        {
            // -1 is RecyclerView.NO_POSITION, meaning the view is no longer tied to an adapter
            // position.
            int position = recyclerView.getChildAdapterPosition(view);
            if (position == -1)
                return;

            // used (1) and expired (2) coupons can't be opened
            if (getCoupon(position).getStatus() == 1
                    || getCoupon(position).getStatus() == 2)
                return;

            // The analytics event is sent only in release builds.
            if (BuildInfo.RELEASE)
                MyApplication.getInstance().sendEvent("go_coupon", "from_coupon", getCoupon(position).getNameForGA(), 1L);

            CouponListFragment.getInstance().launchPopupCouponActivity(getCoupon(position));

        }
    };

    private final View.OnClickListener deleteClickListener = new View.OnClickListener() {
        public void onClick(View view)
        {
            // The delete button sits two parents below the card's item view in the layout, so that
            // ancestor is what the RecyclerView can map to a position.
            int position = recyclerView.getChildAdapterPosition((View) view.getParent().getParent());
            if (position == -1)
                return;

            CouponListFragment.getInstance().deleteCoupon(getCoupon(position).getCouponId());
        }
    };

    private final View.OnClickListener addClickListener = new View.OnClickListener() {
        public void onClick(View view)
        {
        }
    };

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for addItem, updateCoupons and the click listeners, which need the list's layout
        // manager and adapter positions.
        this.recyclerView = recyclerView;
    }

    /**
     * Items grow from scale 0 to 1 when added and shrink to 0 when removed. Each listener puts the
     * scale back to 1 when its animation ends or is cancelled, so a recycled view is not reused
     * shrunk.
     */
    public static class CouponItemAnimator extends BaseItemAnimator {

        protected Interpolator addInterpolator = new DecelerateInterpolator();
        protected Interpolator removeInterpolator = new DecelerateInterpolator();

        public CouponItemAnimator() {
            // Durations are in milliseconds, so a change animation lasts 1.5 seconds.
            setChangeDuration(1500);
        }

        /**
         * Added views start collapsed so animateAddImpl can grow them to full size.
         */
        @Override protected void preAnimateAdd(RecyclerView.ViewHolder holder) {
            ViewCompat.setScaleX(holder.itemView, 0);
            ViewCompat.setScaleY(holder.itemView, 0);
        }
        @Override protected void preAnimateRemove(RecyclerView.ViewHolder holder) {
        }

        @Override protected void animateAddImpl(final RecyclerView.ViewHolder holder) {
            ViewCompat.animate(holder.itemView)
                    .scaleX(1)
                    .scaleY(1)
                    .setDuration(getAddDuration())
                    .setInterpolator(addInterpolator)
                    .setListener(new AddAnimatorListener(holder))
                    .setStartDelay(getAddDelay(holder))
                    .start();
        }
        /**
         * Removal shrinks the view to nothing before it leaves the list.
         */
        @Override protected void animateRemoveImpl(final RecyclerView.ViewHolder holder) {
            ViewCompat.animate(holder.itemView)
                    .scaleX(0)
                    .scaleY(0)
                    .setDuration(getRemoveDuration())
                    .setInterpolator(removeInterpolator)
                    .setListener(new RemoveAnimatorListener(holder))
                    .setStartDelay(getRemoveDelay(holder))
                    .start();
        }

        protected class RemoveAnimatorListener extends BaseRemoveListener {

            public RemoveAnimatorListener(  RecyclerView.ViewHolder holder) {
                super(holder);
            }

            /**
             * Restores full scale because the shrunk view may be recycled for another item.
             */
            @Override public void onAnimationEnd(View view) {
                super.onAnimationEnd(view);
                ViewCompat.setScaleX(viewHolder.itemView, 1);
                ViewCompat.setScaleY(viewHolder.itemView, 1);
            }
            @Override public void onAnimationCancel(View view) {
                super.onAnimationCancel(view);
                ViewCompat.setScaleX(viewHolder.itemView, 1);
                ViewCompat.setScaleY(viewHolder.itemView, 1);
            }
            @Override public void onAnimationStart(View view) {
                super.onAnimationStart(view);
            }
        }

        protected class AddAnimatorListener extends AddAnimationListener {

            public AddAnimatorListener(  RecyclerView.ViewHolder holder) {
                super(holder);
            }

            @Override public void onAnimationEnd(View view) {
                super.onAnimationEnd(view);
                ViewCompat.setScaleX(viewHolder.itemView, 1);
                ViewCompat.setScaleY(viewHolder.itemView, 1);
            }
            @Override public void onAnimationCancel(View view) {
                super.onAnimationCancel(view);
                ViewCompat.setScaleX(viewHolder.itemView, 1);
                ViewCompat.setScaleY(viewHolder.itemView, 1);
            }
            @Override public void onAnimationStart(View view) {
                super.onAnimationStart(view);

            }
        }
    }


}
