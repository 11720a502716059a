/*
 * Shows a MenuFragment's items array as text rows, each with an optional icon on the left. The
 * array is read from the fragment on every call, recycled TextViews are reused, and each row is
 * styled through UCell.applyCellStyle.
 */
package mobi.jalvato.android.menu;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import mobi.jalvato.android.core.AppPage;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.core.UniversoManager;
import mobi.jalvato.android.u1096212.R;

class MenuAdapter extends BaseAdapter {
	final MenuFragment fragment;
	/**
	 * Minimum row height in pixels, read once from mm_icon_size.
	 */
	final int iconSize;

	MenuAdapter(MenuFragment parent) {
		super();
		this.fragment = parent;
		this.iconSize = this.fragment.getResources().getDimensionPixelSize(R.dimen.mm_icon_size);
	}

	@Override
	public int getCount() {
		return this.fragment.items.length;
	}

	@Override
	public Object getItem(int position) {
		// Rows carry no item object; MenuFragment.onItemClick indexes items directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View cell, ViewGroup parent) {
		AppPage page = this.fragment.items[position];
		UniversoManager app = UniversoManager.peekInstance();
		TextView view;
		if (cell != null) {
			view = (TextView) cell;
		}
		else {
			// The third argument is the default style attribute, so new rows take their look from
			// uniMMItem.
			view = new TextView(this.fragment.getActivity(), null, R.attr.uniMMItem);
		}

		Log.i("test", page.getIconUrl());

		// Tests for the literal text "null" as the no-icon marker. Clearing the drawables in the
		// else branch removes an icon left on a recycled view.
		if (!page.getIconUrl().equals("null")) {
			view.setCompoundDrawables(page.getIcon(this.fragment.getResources(), this.fragment.getResources().getDimensionPixelSize(R.dimen.mm_icon_size)), null, null, null);
		}
		else {
			view.setCompoundDrawables(null, null, null, null);
		}
		view.setText(page.getTitle());
		view.setMinimumHeight(this.iconSize);
		UCell.applyCellStyle(view, app.getAdUnit(), 1, 0);
		return view;
	}
}
