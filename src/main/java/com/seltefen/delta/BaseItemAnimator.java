package com.seltefen.delta;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;

/**
 * Item animator whose adds and removes are drawn by subclasses through hooks. The three animators
 * of the app name their hooks differently, so each name is a step of one chain: a hook that is not
 * overridden hands over to the next, and the last step fades the item view in or out.
 *
 * Adds: prepareAddAnimation -> preAnimateAdd -> preAnimateAddImpl when queued, and
 * animateAddItem -> animateAddImpl when run. Removes: preAnimateRemove -> preAnimateRemoveImpl
 * when queued, and animateRemoveItem -> animateRemoveImpl when run. The animate hooks must start
 * their animation with an AddAnimationListener or BaseRemoveListener for the holder, which tell
 * the RecyclerView when it is over.
 *
 * Moves and changes finish at once, as the views are already laid out in place.
 */
public abstract class BaseItemAnimator extends SimpleItemAnimator {

	private final ArrayList<RecyclerView.ViewHolder> pendingRemovals = new ArrayList<RecyclerView.ViewHolder>();
	private final ArrayList<RecyclerView.ViewHolder> pendingAdditions = new ArrayList<RecyclerView.ViewHolder>();

	private final ArrayList<RecyclerView.ViewHolder> runningRemovals = new ArrayList<RecyclerView.ViewHolder>();
	private final ArrayList<RecyclerView.ViewHolder> runningAdditions = new ArrayList<RecyclerView.ViewHolder>();

	// Hooks for adds

	protected void prepareAddAnimation(RecyclerView.ViewHolder holder) {
		preAnimateAdd(holder);
	}

	protected void preAnimateAdd(RecyclerView.ViewHolder holder) {
		preAnimateAddImpl(holder);
	}

	/**
	 * The added item starts transparent.
	 */
	protected void preAnimateAddImpl(RecyclerView.ViewHolder holder) {
		holder.itemView.setAlpha(0.0f);
	}

	/**
	 * Not called, as a change finishes at once; ScaleItemAnimator overrides it.
	 */
	protected void prepareChangeAnimation(RecyclerView.ViewHolder holder) {
	}

	protected void animateAddItem(RecyclerView.ViewHolder holder) {
		animateAddImpl(holder);
	}

	protected void animateAddImpl(RecyclerView.ViewHolder holder) {
		ViewCompat.animate(holder.itemView)
				.alpha(1.0f)
				.setDuration(getAddDuration())
				.setListener(new AddAnimationListener(holder))
				.setStartDelay(getAddDelay(holder))
				.start();
	}

	// Hooks for removes

	protected void preAnimateRemove(RecyclerView.ViewHolder holder) {
		preAnimateRemoveImpl(holder);
	}

	/**
	 * The removed item fades out from full opacity.
	 */
	protected void preAnimateRemoveImpl(RecyclerView.ViewHolder holder) {
		holder.itemView.setAlpha(1.0f);
	}

	protected void animateRemoveItem(RecyclerView.ViewHolder holder) {
		animateRemoveImpl(holder);
	}

	protected void animateRemoveImpl(RecyclerView.ViewHolder holder) {
		ViewCompat.animate(holder.itemView)
				.alpha(0.0f)
				.setDuration(getRemoveDuration())
				.setListener(new BaseRemoveListener(holder))
				.setStartDelay(getRemoveDelay(holder))
				.start();
	}

	/**
	 * Items added together start one after another, a quarter of the add duration apart.
	 */
	protected long getAddDelay(RecyclerView.ViewHolder holder) {
		return Math.max(0, runningAdditions.indexOf(holder)) * getAddDuration() / 4;
	}

	/**
	 * Items removed together start one after another, a quarter of the remove duration apart.
	 */
	protected long getRemoveDelay(RecyclerView.ViewHolder holder) {
		return Math.max(0, runningRemovals.indexOf(holder)) * getRemoveDuration() / 4;
	}

	// SimpleItemAnimator

	@Override
	public boolean animateRemove(RecyclerView.ViewHolder holder) {
		endAnimation(holder);
		preAnimateRemove(holder);
		pendingRemovals.add(holder);
		return true;
	}

	@Override
	public boolean animateAdd(RecyclerView.ViewHolder holder) {
		endAnimation(holder);
		prepareAddAnimation(holder);
		pendingAdditions.add(holder);
		return true;
	}

	@Override
	public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
		dispatchMoveFinished(holder);
		return false;
	}

	@Override
	public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromX, int fromY, int toX, int toY) {
		dispatchChangeFinished(oldHolder, true);
		if (newHolder != null && newHolder != oldHolder) {
			dispatchChangeFinished(newHolder, false);
		}
		return false;
	}

	@Override
	public void runPendingAnimations() {
		for (RecyclerView.ViewHolder holder : takeAll(pendingRemovals)) {
			runningRemovals.add(holder);
			animateRemoveItem(holder);
		}
		for (RecyclerView.ViewHolder holder : takeAll(pendingAdditions)) {
			runningAdditions.add(holder);
			animateAddItem(holder);
		}
	}

	private static ArrayList<RecyclerView.ViewHolder> takeAll(ArrayList<RecyclerView.ViewHolder> pending) {
		ArrayList<RecyclerView.ViewHolder> taken = new ArrayList<RecyclerView.ViewHolder>(pending);
		pending.clear();
		return taken;
	}

	/**
	 * Queued adds and removes are started and at once cancelled, so their listeners put the views
	 * in their end state. Running animations are cancelled, which ends them through their
	 * listeners the same way.
	 */
	@Override
	public void endAnimation(RecyclerView.ViewHolder holder) {
		if (pendingRemovals.remove(holder)) {
			runningRemovals.add(holder);
			animateRemoveItem(holder);
		}
		if (pendingAdditions.remove(holder)) {
			runningAdditions.add(holder);
			animateAddItem(holder);
		}
		if (runningRemovals.contains(holder) || runningAdditions.contains(holder)) {
			// The subclasses animate the item view, or a view right inside it.
			View view = holder.itemView;
			ViewCompat.animate(view).cancel();
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				ViewCompat.animate(((ViewGroup) view).getChildAt(i)).cancel();
			}
		}
		dispatchFinishedWhenDone();
	}

	@Override
	public void endAnimations() {
		ArrayList<RecyclerView.ViewHolder> holders = new ArrayList<RecyclerView.ViewHolder>();
		holders.addAll(pendingRemovals);
		holders.addAll(pendingAdditions);
		holders.addAll(runningRemovals);
		holders.addAll(runningAdditions);
		for (RecyclerView.ViewHolder holder : holders) {
			endAnimation(holder);
		}
		dispatchAnimationsFinished();
	}

	@Override
	public boolean isRunning() {
		return !pendingRemovals.isEmpty() || !pendingAdditions.isEmpty() || !runningRemovals.isEmpty()
				|| !runningAdditions.isEmpty();
	}

	private void dispatchFinishedWhenDone() {
		if (!isRunning()) {
			dispatchAnimationsFinished();
		}
	}

	/**
	 * Listener for an add animation. holder and viewHolder are the same holder, under the two
	 * names the subclasses use.
	 */
	protected class AddAnimationListener implements ViewPropertyAnimatorListener {
		protected final RecyclerView.ViewHolder holder;
		protected final RecyclerView.ViewHolder viewHolder;

		public AddAnimationListener(RecyclerView.ViewHolder holder) {
			this.holder = holder;
			this.viewHolder = holder;
		}

		@Override
		public void onAnimationStart(View view) {
			dispatchAddStarting(holder);
		}

		@Override
		public void onAnimationEnd(View view) {
			ViewCompat.animate(view).setListener(null);
			view.setAlpha(1.0f);
			if (runningAdditions.remove(holder)) {
				dispatchAddFinished(holder);
			}
			dispatchFinishedWhenDone();
		}

		@Override
		public void onAnimationCancel(View view) {
			view.setAlpha(1.0f);
		}
	}

	/**
	 * Listener for a remove animation, with the same two names for the holder.
	 */
	protected class BaseRemoveListener implements ViewPropertyAnimatorListener {
		protected final RecyclerView.ViewHolder holder;
		protected final RecyclerView.ViewHolder viewHolder;

		public BaseRemoveListener(RecyclerView.ViewHolder holder) {
			this.holder = holder;
			this.viewHolder = holder;
		}

		@Override
		public void onAnimationStart(View view) {
			dispatchRemoveStarting(holder);
		}

		/**
		 * The removed view may be reused, so it is made opaque again.
		 */
		@Override
		public void onAnimationEnd(View view) {
			ViewCompat.animate(view).setListener(null);
			view.setAlpha(1.0f);
			if (runningRemovals.remove(holder)) {
				dispatchRemoveFinished(holder);
			}
			dispatchFinishedWhenDone();
		}

		@Override
		public void onAnimationCancel(View view) {
			view.setAlpha(1.0f);
		}
	}
}
