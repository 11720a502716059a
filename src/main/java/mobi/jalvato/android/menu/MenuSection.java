/*
 * Represents a page whose content is its child pages. open shows a MenuFragment bound to this
 * section, and the fragment reads the children through getMenuItems.
 */
package mobi.jalvato.android.menu;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.core.AppPage;
import mobi.jalvato.android.list.ContentBase;

public class MenuSection extends ContentBase {
	public MenuSection(AppPage page) {
		super(page);
	}

	/**
	 * The cast throws ClassCastException when the id belongs to another kind of section.
	 */
	public static MenuSection findById(int id) {
		return (MenuSection) ContentBase.findById(id);
	}

	@Override
	public void open(UMainActivity parent) {
		this.showFragment(parent, new MenuFragment().setSection(this), this.page.getLockState());
	}

	AppPage[] getMenuItems() {
		return this.page.getChildren();
	}
}
