/*
 * Lists a MenuSection's child pages and opens the page tapped. onActivityCreated binds the
 * section, finding it by pageIndex when setSection was not called, and copies its children into
 * items. It then shows a no-data message for an empty array, or builds the list. MenuAdapter reads
 * items through the shared field, and onDestroyView clears the list, the adapter and items.
 */
package mobi.jalvato.android.menu;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import mobi.jalvato.android.app.ProgressFragment;
import mobi.jalvato.android.core.AppPage;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.u1096212.R;

public class MenuFragment extends ProgressFragment implements AdapterView.OnItemClickListener {
	/**
	 * True only between onActivityCreated and onDestroyView.
	 */
	boolean viewCreated = false;
	/**
	 * Being a field, it survives view recreation, so the slide-in plays only for the first list
	 * shown.
	 */
	private boolean animateFirst = true;
	private ListView listView = null;
	private BaseAdapter adapter = null;
	private MenuSection section = null;
	AppPage[] items = null;

	private void setupList() {
		this.setLoading(false);
		this.adapter = new MenuAdapter(this);
		this.listView = (ListView) this.getView().findViewById(R.id.prime);
		this.listView.setVisibility(View.VISIBLE);
		if (this.animateFirst) {
			this.animateFirst = false;
			this.listView.startAnimation(AnimationUtils.makeInChildBottomAnimation(this.getActivity()));
		}
		UCell.setupList(this.listView, this.adapter, this);
		this.refresh();
	}

	/**
	 * Records the page index so the section can be found again by findById, and hands this
	 * fragment to the section; returns this for chaining in MenuSection.open.
	 */
	MenuFragment setSection(MenuSection parent) {
		this.pageIndex = parent.getPageIndex();
		this.section = parent;
		parent.attach(this);
		return this;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.viewCreated = true;
		if (this.section == null) {
			this.setSection(MenuSection.findById(this.pageIndex));
		}
		this.section.attach(this.getMainActivity());
		this.items = this.section.getMenuItems();
		// An empty child array shows err_no_data and leaves no list or adapter.
		if (this.items.length < 1) {
			this.showMessage(R.string.err_no_data);
		}
		else {
			this.setupList();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set to 0 unconditionally, unlike WebFragment, which sets it from connectivity.
		this.underConstructionRes = 0;
	}

	@Override
	public void onDestroyView() {
		this.viewCreated = false;
		if (this.listView != null) {
			this.listView.setAdapter(null);
			this.listView = null;
		}
		this.adapter = null;
		this.items = null;
		super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list has no header here, so the clicked position indexes items directly.
		AppPage item = this.items[position];
		item.open(this.getMainActivity());
	}
}
