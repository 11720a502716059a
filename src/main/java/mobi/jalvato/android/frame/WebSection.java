/*
 * Holds the web URL for one page and drives its WebFragment. open shows a new fragment bound to
 * this section, and requestFrame posts a request for the page data. onDataLoaded takes frame.url
 * from the reply, fills it with fillTemplate and stores it. It then flags the primary fragment,
 * which reads the URL through getFrameUrl.
 */
package mobi.jalvato.android.frame;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.core.AppPage;
import mobi.jalvato.android.core.UniversoManager;
import mobi.jalvato.android.list.ContentBase;

import org.json.JSONObject;

public class WebSection extends ContentBase {
	/**
	 * An empty string stands for no URL.
	 */
	private String frameUrl = "";

	public WebSection(AppPage page) {
		super(page);
	}

	public static WebSection findById(int id) {
		return (WebSection) ContentBase.findById(id);
	}

	@Override
	public void open(UMainActivity parent) {
		this.showFragment(parent, new WebFragment().setSection(this), this.page.getLockState());
	}

	@Override
	public void onDataLoaded(int requestId, JSONObject data) {
		// Resetting first means a null reply or a missing "frame" object leaves an empty URL, not
		// the previous one.
		this.frameUrl = "";
		if (data != null) {
			JSONObject frame = data.optJSONObject("frame");
			if (frame != null) {
				UniversoManager app = UniversoManager.peekInstance();
				this.frameUrl = app.fillTemplate(frame.optString("url"));
			}
		}
		// The flag is true exactly when the stored URL is empty, which makes WebFragment show its
		// no-data message.
		this.deliverFlag(this.getPrimaryFragment(), requestId, this.frameUrl.length() < 1);
	}

	String getFrameUrl() {
		return this.frameUrl;
	}

	void requestFrame() {
		StringBuilder url = this.page.buildUrl(null);
		UniversoManager.peekInstance().postRequest(0, url.toString(), this.page.getLevelKey(0), 0, this);
	}
}
