/*
 * Base for a paged list fed by a ListController. onActivityCreated attaches the controller, takes
 * its items and shows the list when there are any. The controller answers through onFlagChanged,
 * with index 0 for a loaded page and 1 for a posted comment. A further page loads when the footer
 * row is tapped or scrolled into view. Row bitmaps are fetched one at a time: subclasses queue
 * items, drainQueue requests the first item whose row is still on screen, and onBitmapReady binds
 * the result and drains again.
 */
package mobi.jalvato.android.list;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;

import mobi.jalvato.android.app.ProgressFragment;
import mobi.jalvato.android.core.FeedItem;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.u1096212.R;

public abstract class LoadMoreListFragment extends ProgressFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, Runnable {
	/**
	 * Mirrors the view's lifetime; controller and bitmap callbacks are ignored while it is false.
	 */
	private boolean attached = false;
	private boolean firstLoad = true;
	/**
	 * True while no page request is running; set only through updateFooter.
	 */
	private boolean canLoadMore = false;
	/**
	 * Set when the last page reply had no data; it blocks loading on scroll but not on tapping the
	 * footer.
	 */
	private boolean exhausted = false;
	/**
	 * One past the last visible adapter position, footer included, kept by onScroll.
	 */
	private int lastVisibleIndex = 0;

	// Items waiting for their bitmaps; requests are sent one at a time,
	// see drainQueue() below.
	private boolean waiting = false, repostNeeded = false;
	/**
	 * The head of the queue is the item whose bitmap was last requested, and onBitmapReady removes
	 * it. waiting is true while no request is in flight; queueBitmap then sets repostNeeded so
	 * that the next onScroll posts a drain.
	 */
	private final LinkedList<FeedItem> pendingBitmaps = new LinkedList<FeedItem>();

	private ListView listView = null;
	private BaseAdapter adapter = null;
	private View footerView = null;
	/**
	 * Keeps the last comment sent so that onFlagChanged case 1 can add it to the list once the
	 * post succeeds.
	 */
	private String pendingName = "", pendingMessage = "";

	public ArrayList<FeedItem> items = null;
	/**
	 * Number of data rows; adapter positions at or beyond it belong to the footer.
	 */
	public int totalCount = 0;

	protected abstract void initController();

	protected abstract ListController getController();

	protected abstract int getTotalCount();

	protected abstract BaseAdapter createAdapter();

	protected abstract void requestBitmap(FeedItem item);

	protected abstract void bindBitmap(View child, int index, Bitmap bitmap);

	protected abstract boolean matchesPosition(View child, int index);

	/**
	 * Subclasses return true to keep the list hidden; showList then only ends the loading state.
	 */
	protected boolean isPlaceholderShown() {
		return false;
	}

	private void showList() {
		// With no items nothing changes, and the loading state waits for onFlagChanged to settle
		// it.
		if (this.totalCount >= 1) {
			this.setLoading(false);
			if (!this.isPlaceholderShown()) {
				// 1. Show the list
				this.adapter = this.createAdapter();
				this.listView = (ListView) this.getView().findViewById(R.id.prime);
				this.listView.setVisibility(View.VISIBLE);
				if (this.firstLoad) {
					this.firstLoad = false;
					this.listView.startAnimation(AnimationUtils.makeInChildBottomAnimation(this.getActivity()));
				}
				// 2. Add load-more footer
				if (!this.getController().isLastPage()) {
					LayoutInflater inflater = this.getActivity().getLayoutInflater();
					this.footerView = inflater.inflate(R.layout.ucell_more, null);
					this.listView.addFooterView(this.footerView);
				}
				// 3. Final touch
				UCell.setupList(this.listView, this.adapter, this);
				this.listView.setOnScrollListener(this);
				this.refresh();
			}
		}
	}

	private void drainQueue() {
		// Drops queued items whose rows are off screen, then requests the first visible one and
		// stops. waiting stays true only if the queue runs empty. Example: queue [row 5, row 9]
		// with rows 8 to 12 visible drops row 5, requests row 9 and leaves waiting false.
		this.waiting = true;
		while (!this.pendingBitmaps.isEmpty()) {
			FeedItem feed = this.pendingBitmaps.peek();
			View child = this.findChildForPosition(feed.getIndex());
			if (child == null) {
				// Child was scrolled out of view
				this.pendingBitmaps.poll();
			}
			else {
				// Request next bitmap...
				this.waiting = false;
				this.requestBitmap(feed);
				break;
			}
		}
		// Cleared so onScroll does not post a second drain for items this pass already handled.
		this.repostNeeded = false;
	}

	protected View findChildForPosition(int position) {
		// Example: with first visible position 8, position 10 maps to child 2, and matchesPosition
		// checks that the recycled child still shows that row.
		int first = this.listView.getFirstVisiblePosition();
		int index = position - first;
		if ((first >= 0) && (index >= 0) && (index < this.listView.getChildCount())) {
			View child = this.listView.getChildAt(index);
			if (this.matchesPosition(child, position)) {
				return child;
			}
		}
		return null;
	}

	@Override
	public void onBitmapReady(int index, Bitmap bitmap) {
		if (this.attached) {
			// A null bitmap binds nothing but still advances the queue.
			if (bitmap != null) {
				View view = this.findChildForPosition(index);
				if (view != null) {
					this.bindBitmap(view, index, bitmap);
				}
			}
			// Send next queued bitmap request...
			this.pendingBitmaps.poll();
			this.drainQueue();
		}
	}

	@Override
	public void onFlagChanged(int index, boolean noData) {
		if (this.attached) {
			// Index 0 is a page reply and index 1 a comment post. After a page reply,
			// updateFooter(true, noData) re-enables loading and marks the list exhausted when the
			// reply brought nothing.
			switch (index) {
			case 0:
				// 1. Data is ready (previously we had loading situation)
				this.totalCount = this.getTotalCount();
				// No adapter means no list is shown yet, so the first result either builds the
				// list or shows the no-data message.
				if (this.adapter == null) {
					if (noData) {
						this.showMessage(R.string.err_no_data);
					}
					else {
						this.showList();
					}
				}
				else if (!noData) {
					// The footer goes once the controller reports the last page; the null and
					// count checks keep it from being removed twice.
					if ((this.getController().isLastPage()) && (this.footerView != null) && (this.listView.getFooterViewsCount() > 0)) {
						this.listView.removeFooterView(this.footerView);
						this.footerView = null;
					}
					this.adapter.notifyDataSetChanged();
				}
				// 2. Update footer state
				this.updateFooter(true, noData);
				break;

			case 1:
				// 1. Show error or add the newly sent item
				if (noData) {
					Toast.makeText(this.getActivity().getApplicationContext(), R.string.err_send, Toast.LENGTH_LONG).show();
				}
				else {
					// Builds the row locally from the values saved in sendMessage instead of
					// reloading the feed.
					FeedItem feed = new FeedItem(this.pendingName, this.pendingMessage);
					this.getController().addCell(feed);
					this.totalCount = this.getTotalCount();
					if (this.adapter == null) {
						// The feed was empty: its message goes and the list is shown
						this.getView().findViewById(R.id.body_text).setVisibility(View.GONE);
						this.showList();
					}
					else {
						this.adapter.notifyDataSetChanged();
						// Bring the new item into view...
						this.listView.smoothScrollToPosition(0);
					}
				}
				break;
			}
		}
	}

	/**
	 * isHidden true means idle: the spinner is hidden and loading is allowed; false means a page
	 * is loading. The title is lbl_loading while loading, lbl_more when idle, and
	 * err_no_extra_data when idle and exhausted. The flags are updated even when there is no
	 * footer.
	 */
	protected void updateFooter(boolean isHidden, boolean isExhausted) {
		this.canLoadMore = isHidden;
		this.exhausted = isExhausted;
		if (this.footerView != null) {
			int visibility = View.VISIBLE;
			int titleRes = R.string.lbl_loading;
			if (isHidden) {
				visibility = View.GONE;
				titleRes = R.string.lbl_more;
				if (isExhausted) {
					titleRes = R.string.err_no_extra_data;
				}
			}
			this.footerView.findViewById(R.id.ucell_progress).setVisibility(visibility);
			((TextView) this.footerView.findViewById(R.id.ucell_title)).setText(titleRes);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.attached = true;
		// Marks the bitmap queue idle, so the first item queued schedules a drain through
		// onScroll.
		this.waiting = true;
		this.updateFooter(true, false);
		// Init controller if needed...
		if (this.getController() == null) {
			this.initController();
		}
		this.getController().attach(this.getMainActivity());
		// Check data state then setup accordingly...
		this.items = this.getController().getItems();
		this.totalCount = this.getTotalCount();
		this.showList();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.underConstructionRes = 0;
	}

	@Override
	public void onDestroyView() {
		this.attached = false;
		if (this.listView != null) {
			this.listView.setAdapter(null);
			this.listView = null;
		}
		this.adapter = null;
		this.items = null;
		this.footerView = null;
		this.pendingBitmaps.clear();
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions at or past totalCount are the footer; with 20 rows the footer sits at position
		// 20.
		if (this.canLoadMore && (this.footerView != null) && (position >= this.totalCount)) {
			this.updateFooter(false, false);
			this.getController().loadNextPage();
		}
	}

	@Override
	public void onActionItemSelected(int index) {
		switch (index) {
		case R.id.ab_refresh:
			this.getController().reload(this.getMainActivity());
			break;
			
		case R.id.ab_compose:
			ComposeDialogFragment dialog = ComposeDialogFragment.newInstance(this);
			// The dialog finds this list again through its target fragment, not through the empty
			// tag.
			dialog.show(this.getFragmentManager(), "");
			break;
		}
	}

	@Override
	public int getMenuId() {
		// Adds flag values: 2 for refresh and 8 for compose, so a controller allowing both yields
		// 10, and no controller yields 0.
		int result = 0;
		if (this.getController() != null) {
			if (this.getController().canRefresh()) {
				result += 2;
			}
			if (this.getController().canCompose()) {
				result += 8;
			}
		}
		return result;
	}

	void sendMessage(String name, String message) {
		ListController controller = this.getController();
		// Saved before posting, because a successful reply only carries a flag and the row is
		// built from these values.
		this.pendingName = name;
		this.pendingMessage = message;
		controller.postComment(name, message);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads on scroll only when idle, not exhausted, with the footer among the visible rows
		// (lastVisibleIndex > totalCount). The footer's bottom must reach listView.getBottom() and
		// its midpoint must not pass it. Example: list bottom 800, footer 760 to 840 gives
		// midpoint 800 and loads.
		if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && (!this.exhausted) && (this.canLoadMore) && (this.footerView != null) && (this.lastVisibleIndex > this.totalCount) &&
				(this.footerView.getBottom() >= this.listView.getBottom()) && ((this.footerView.getTop() + this.footerView.getBottom()) / 2 <= this.listView.getBottom())) {
			this.updateFooter(false, false);
			this.getController().loadNextPage();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The drain is posted to the list and runs later through run(), not inside the scroll
		// callback.
		if (this.repostNeeded) {
			this.repostNeeded = false;
			this.listView.post(this);
		}
		this.lastVisibleIndex = firstVisibleItem + visibleItemCount;
	}

	@Override
	public void run() {
		// Drain bitmap queue if interrupted
		this.drainQueue();
	}

	public void queueBitmap(FeedItem item) {
		// Already queued items are skipped, as decided by contains. A drain is scheduled only when
		// idle; otherwise onBitmapReady drains after the current request.
		if (!this.pendingBitmaps.contains(item)) {
			this.pendingBitmaps.offer(item);
			this.repostNeeded = this.waiting;
		}
	}
}
