/*
 * Shows a section's web page in a WebView once the section has fetched its URL. onCreate checks
 * connectivity and stores a no-connection message resource in underConstructionRes when offline.
 * onActivityCreated binds the WebSection, looking it up by pageIndex when setSection was not
 * called, and requests the frame only when online. The section answers through onFlagChanged,
 * which either shows a no-data message or sets up the WebView and loads the URL. viewCreated and
 * animateFirst are shared with WebFragmentClient, which reads both and clears animateFirst.
 */
package mobi.jalvato.android.frame;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mobi.jalvato.android.app.ProgressFragment;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.core.UniversoManager;
import mobi.jalvato.android.u1096212.R;

public class WebFragment extends ProgressFragment {
	/**
	 * True only between onActivityCreated and onDestroyView; onFlagChanged and WebFragmentClient
	 * drop callbacks while it is false, since getView() is null after the view is destroyed.
	 */
	boolean viewCreated = false;
	boolean animateFirst = true;
	private WebSection section = null;
	private final WebViewClient webClient = new WebFragmentClient(this);

	@SuppressLint ("SetJavaScriptEnabled")
	private void setupWebView() {
		// Reads the URL that WebSection.onDataLoaded stored just before it raised the flag that
		// leads here.
		WebView view = (WebView) this.getView().findViewById(R.id.prime);
		UCell.prepareWebView(view);
		view.setVerticalScrollBarEnabled(false);
		view.setHorizontalScrollBarEnabled(false);
		view.setWebViewClient(this.webClient);
		WebSettings config = view.getSettings();
		config.setJavaScriptEnabled(true);
		// ECLAIR_MR1 is API level 7, so DOM storage is only switched on from that level up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
			config.setDomStorageEnabled(true);
		}
		view.loadUrl(this.section.getFrameUrl());
	}

	/**
	 * Records the section's page index so the section can be found again by findById, and hands
	 * this fragment to the section; returns this so WebSection.open can chain it.
	 */
	WebFragment setSection(WebSection parent) {
		this.pageIndex = parent.getPageIndex();
		this.section = parent;
		parent.attach(this);
		return this;
	}

	@Override
	public void onFlagChanged(int index, boolean value) {
		if (this.viewCreated) {
			if (value) {
				this.showMessage(R.string.err_no_data);
			}
			else {
				this.setupWebView();
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.viewCreated = true;
		// A fragment built without setSection, for example by the framework, has no section yet
		// and finds it by pageIndex.
		if (this.section == null) {
			this.setSection(WebSection.findById(this.pageIndex));
		}
		this.section.attach(this.getMainActivity());
		// Nonzero means onCreate found no connection, so no request is sent and the stored message
		// stands.
		if (this.underConstructionRes == 0) {
			// Request the frame URL; the page is loaded once it arrives
			this.section.requestFrame();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean online = UniversoManager.peekInstance().isOnline();
		// Offline gives err_no_conn; online gives 0, which lets onActivityCreated request the
		// frame.
		this.underConstructionRes = online ? 0 : R.string.err_no_conn;
		this.bodyLayout = R.layout.uframe_body;
	}

	@Override
	public void onDestroyView() {
		this.viewCreated = false;
		super.onDestroyView();
	}
}
