package mobi.jalvato.android.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import br.com.obnelia.ps.library.PagSeguro;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;

import mobi.jalvato.android.cache.ImageLoader;
import mobi.jalvato.android.core.AboutDialog;
import mobi.jalvato.android.core.AboutInfo;
import mobi.jalvato.android.core.AppPage;
import mobi.jalvato.android.core.CodeSignInDialog;
import mobi.jalvato.android.core.ErrorDialog;
import mobi.jalvato.android.core.SignInDialog;
import mobi.jalvato.android.core.SimpleAd;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.core.UniversoManager;
import mobi.jalvato.android.u1096212.R;

/**
 * The main activity of the application. It hosts the navigation drawer, the
 * body fragments and the startup sequence.
 */
public class UMainActivity extends ActivityBase implements DrawerLayout.DrawerListener, View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Event parameter for shop links.
     */
    private static final String SHOP_EVENT = "shop";

    private static final String MAIN_FRAGMENT = "m";

    private static final String RESULT_FRAGMENT = "r";

    /**
     * Tag used on dialogs shown by {@link #showDialog(DialogFragment)}.
     */
    protected static final String DIALOG_TAG = "b";

    private static final String UPDATER_TAG = "w";

    private static final String SESSION_PROGRESS_TAG = "o";

    private DrawerLayout drawerLayout = null;

    private boolean resumed = false;

    private boolean updating = false;

	public static final int STEP_INITIAL = 0;
	public static final int STEP_SPLASH = 1;
	public static final int STEP_SIGN_IN = 2;
	public static final int STEP_SIGNED_IN = 3;
	public static final int STEP_SESSION = 4;
	public static final int STEP_DONE = 5;

	private int currentStep = STEP_INITIAL;

	/**
	 * Position pending selection when the drawer closes, or -1 if none.
	 */
	private int pendingPosition = -1;

	/**
	 * The active application page. It can be null if no page is active.
	 */
	private AppPage currentSection = null;

	private MenuAdapter drawerAdapter = null;

	private AdView adView;

	/**
	 * Tag used on the log messages.
	 */
	static final String TAG = "PUSH";

	private String readRegistrationId(Context context) {
		final SharedPreferences prefs = getPreferences(context);
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.putInt("appVersion", appVersion);
		editor.commit();
	}

	private SharedPreferences getPreferences(Context context) {
		return getSharedPreferences(UMainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	void sendRegistrationToBackend(String regId) {
		Log.i(TAG, "Send registration to backend.");
		new SendPushIdTask(this).execute(regId, null, null);
	}

	/**
	 * @param context application's context.
	 * @return application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Gcm object created for registering the app.
	 */
	GoogleCloudMessaging gcm;

	/**
	 * Context for the application.
	 */
	Context appContext;

	/**
	 * GCM registration ID.
	 */
	String registrationId;

	/**
	 * Registers the application with GCM servers asynchronously.
	 */
	private void registerInBackground() {
		new RegisterPushTask(this).execute(null, null, null);
	}

	/**
	 * Sends a progress update to the progress dialog with the given tag, if
	 * it is shown.
	 *
	 * @param tag
	 *            tag of the dialog fragment.
	 * @param progress
	 *            progress value, or negative if invalid.
	 * @param max
	 *            total size of the progress.
	 * @param cancelled
	 *            whether a dialog closed by a negative progress counts as cancelled.
	 */
	private void notifyFragment(String tag, int progress, int max, boolean cancelled) {
		Fragment frag = getSupportFragmentManager().findFragmentByTag(tag);
		if (frag instanceof CancelableProgressDialog) {
			((CancelableProgressDialog) frag).updateProgress(progress, max, cancelled);
		}
	}

	/**
	 * Return the body fragment of the current activity, if present.
	 *
	 * @return a {@code ProgressFragment} object or null if the body holds
	 *         none.
	 */
	private ProgressFragment getBodyFragment() {
		Fragment frag = getSupportFragmentManager().findFragmentById(R.id.frag_body);
		return (frag instanceof ProgressFragment) ? (ProgressFragment) frag : null;
	}

	/**
	 * Shows the application update dialog.
	 */
	final void showUpdate() {
		updating = true;
		UniversoManager u = UniversoManager.peekInstance();
		u.sendEvent("update", null, null, null);
		// A download restarted by the update check goes on in the dialog already shown.
		if (getSupportFragmentManager().findFragmentByTag(UPDATER_TAG) == null) {
			new CancelableProgressDialog().show(getSupportFragmentManager(), UPDATER_TAG);
		}
		u.startDownload(this);
	}

	@Override
	public void onDrawerStateChanged(int newState) {
		// Ignored.
	}

	public void notifyProgress(int done, int total) {
		notifyFragment(SESSION_PROGRESS_TAG, done, total, done < 0);
	}

	/**
	 * Advances the startup sequence when {@code step} is the current step.
	 */
	public void advanceStep(int step, boolean forced) {
		if (currentStep != step || currentStep >= STEP_DONE) {
			return;
		}
		if (!forced) {
			currentStep--;
			return;
		}
		UniversoManager u = UniversoManager.peekInstance();
		switch (++currentStep) {
		case STEP_SPLASH:
			if (SplashFragment.showSplash(getSupportFragmentManager())) {
				break;
			}
			currentStep = STEP_SIGN_IN;

		case STEP_SIGN_IN:
			if (u.needsRefresh()) {
				new CodeSignInDialog().show(getSupportFragmentManager(), "");
				break;
			}
			if (u.shouldShowPrompt()) {
				new SignInDialog().show(getSupportFragmentManager(), "");
				break;
			}

		case STEP_SIGNED_IN:
		case STEP_SESSION:
			currentStep = STEP_SESSION;
			if (u.isCacheEnabled() && u.startSession(this)) {
				new LogoutDialog().show(getSupportFragmentManager(), SESSION_PROGRESS_TAG);
				break;
			}
			currentStep = STEP_DONE;

		case STEP_DONE:
			if (u.isPremium()) {
				if (!u.isOnline()) {
					ErrorDialog.showNoConnection(this);
				} else if (!u.isCacheReady()) {
					ErrorDialog.showIncompatible(this);
				} else {
					u.getCredentials().startSubscription(this);
				}
			}
			u.scheduleAfter(2000);
			if (!u.isCacheEnabled()) {
				u.scheduleCheck(this, 5000, false);
			}
		}
	}

	public void showBanner(Bitmap image) {
		ImageView view = (ImageView) findViewById(R.id.main_banner);
		view.setImageBitmap(image);
		view.setVisibility(View.VISIBLE);
		view.setOnClickListener(this);
	}

	public void setAdView(AdView view) {
		LinearLayout layout = (LinearLayout) findViewById(R.id.main_linear_layout);
		if (adView != null) {
			layout.removeView(adView);
			adView.destroy();
		}
		layout.addView(adView = view);
	}

	/**
	 * Replaces the main content with a new {@code Fragment}.
	 *
	 * @param fragment
	 *            the fragment to show.
	 * @param flags
	 *            the transition flags:
	 *            <ul>
	 *            <li>1: any previous result fragment is popped and the new one
	 *            is added to the back stack as the result fragment.
	 *            <li>2: the new fragment becomes the main fragment and is not
	 *            added to the back stack.
	 *            <li>4: when 1 is not given, the back stack is updated first.
	 *            </ul>
	 */
	public void replaceFragment(Fragment fragment, int flags) {
		FragmentManager fragMgr = getSupportFragmentManager();
		boolean replaceResult = (flags & 1) != 0;
		boolean main = (flags & 2) != 0;
		if (replaceResult) {
			fragMgr.popBackStack(RESULT_FRAGMENT, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} else if ((flags & 4) != 0) {
			fragMgr.popBackStack();
		}
		FragmentTransaction trans = fragMgr.beginTransaction();
		trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		trans.replace(R.id.frag_body, fragment, main ? MAIN_FRAGMENT : null);
		if (!main) {
			trans.addToBackStack(replaceResult ? RESULT_FRAGMENT : "");
		}
		trans.commit();
	}

	public void showDialog(DialogFragment dialog) {
		dialog.show(getSupportFragmentManager(), DIALOG_TAG);
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
		// Ignored.
	}

	public void installApk(File file, boolean forced) {
		notifyStatus(-1, -1);
		if (forced) {
			if (file == null) {
				openUrl(UniversoManager.peekInstance().getApkUrl(), null);
			} else {
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".update", file),
						"application/vnd.android.package-archive");
				install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(install);
			}
		}
	}

	public void shareText(String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		if (subject.length() > 0) {
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(intent, getString(R.string.lbl_share)));
	}

	public void setCurrentSection(AppPage page) {
		boolean hasSection = (currentSection = page) != null;
		if (hasSection) {
			if (!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
				setTitle(page.getTitle());
			}
		} else {
			setTitle("");
		}
		setHomeUpEnabled(hasSection);
		drawerLayout.setDrawerLockMode(hasSection ? DrawerLayout.LOCK_MODE_UNLOCKED
				: DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

	@Override
	public void onActionItemSelected(int id) {
		if (currentSection != null && !drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			ProgressFragment body = getBodyFragment();
			if (body != null) {
				body.onActionItemSelected(id);
			}
		} else {
			switch (id) {
			case R.id.ab_info:
				UniversoManager.peekInstance().sendEvent("about_shown", null, null, null);
				new AboutDialog().show(getSupportFragmentManager(), "");
				break;
			case R.id.ab_share:
				AboutDialog.shareByEmail(this);
				break;
			}
		}
	}

	public void notifyStatus(int done, int total) {
		notifyFragment(UPDATER_TAG, done, total, false);
	}

	public void showUntaggedDialog(DialogFragment dialog) {
		dialog.show(getSupportFragmentManager(), "");
	}

	public boolean openUrl(String url, String event) {
		UniversoManager u = UniversoManager.peekInstance();
		if (event != null) {
			if (SHOP_EVENT.equals(event)) {
				u.sendEvent(event, currentSection, url, null);
			} else {
				u.sendEvent(event, null, null, null);
			}
		}
		if (url != null && url.length() > 0) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
			try {
				startActivity(intent);
				return true;
			} catch (Exception e) {
				// No activity could open the URL.
			}
		}
		return false;
	}

	@Override
	protected void setMenuFlags(int flags) {
		super.setMenuFlags(drawerLayout.isDrawerOpen(Gravity.LEFT) ? getStatusFlags() : flags);
	}

	public void checkUpdate(boolean forced) {
		if (resumed) {
			if (updating || forced) {
				showUpdate();
			} else {
				new UpdateAppDialog().show(getSupportFragmentManager(), "");
			}
		}
	}

	public void selectSection(int index) {
		UniversoManager u = UniversoManager.peekInstance();
		setMenuFlags(0);
		pendingPosition = -1;
		AppPage page = u.getPage(index);
		if (index < 1 || !u.isPremium() || u.getCredentials().subscribe(page.isHome(), index, this)) {
			currentSection = page;
			page.open(this);
			setTitle(page.getTitle());
		}
	}

	@Override
	public void onDrawerClosed(View drawerView) {
		if (pendingPosition < 0 || pendingPosition == currentSection.getPageIndex()) {
			ProgressFragment body = getBodyFragment();
			if (body != null) {
				body.refresh();
			}
			pendingPosition = -1;
			if (currentSection != null) {
				setTitle(currentSection.getTitle());
			}
		} else {
			selectSection(pendingPosition);
		}
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		pendingPosition = -1;
		setTitle("");
		setMenuFlags(0);
	}

	@Override
	public void onHomeClicked() {
		if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			drawerLayout.closeDrawers();
		} else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			super.onBackPressed();
		}
	}

	public boolean hideDialog() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
		if (fragment instanceof DialogFragment) {
			((DialogFragment) fragment).dismissAllowingStateLoss();
			return true;
		}
		return false;
	}

	public void hideProgress() {
		notifyFragment(SESSION_PROGRESS_TAG, -1, -1, false);
	}

	public boolean isUpdating() {
		return updating;
	}

	public void refreshFragments() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(MAIN_FRAGMENT);
		if (fragment instanceof MainMenuFragment) {
			((MainMenuFragment) fragment).refreshHeader();
		}
		if (drawerAdapter != null) {
			drawerAdapter.notifyDataSetChanged();
		}
		SimpleAd banner = UniversoManager.peekInstance().getBannerAd();
		if (banner != null) {
			banner.attachActivity(this);
		}
	}

	int getStatusFlags() {
		int flags = 0;
		AboutInfo about = UniversoManager.peekInstance().getAbout();
		if (about != null) {
			// Info action.
			if (about.hasText()) {
				flags |= 1;
			}
			// Share action.
			if (about.canShare()) {
				flags |= 4;
			}
		}
		return flags;
	}

	MenuAdapter createDrawerAdapter() {
		return new MenuAdapter(this);
	}

	/**
	 * Closes the drawer if it is open; otherwise lets the payment form step
	 * back, else handles the Back button as usual.
	 */
	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			drawerLayout.closeDrawers();
			return;
		}
		if (PagSeguro.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PagSeguro.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onClick(View banner) {
		if (banner.getId() == R.id.main_banner) {
			openUrl(UniversoManager.peekInstance().getBannerAd().getClickUrl(), "banner_click");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Before super.onCreate: the fragments it restores use the manager.
		UCell.init(getResources());
		UniversoManager u = UniversoManager.getInstance(getApplicationContext());
		super.onCreate(savedInstanceState);

		// Load the application frame and background.
		setContentView(R.layout.main);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		drawerLayout.setDrawerListener(this);

		ListView lvLMenu = (ListView) drawerLayout.findViewById(R.id.mm_left);
		drawerAdapter = new MenuAdapter(this);
		UCell.setupList(lvLMenu, drawerAdapter, this);

		String image = u.getBackgroundUrl();
		Bitmap bkgndImage;
		if (image.length() == 0 || (bkgndImage = ImageLoader.loadBitmap(image)) == null) {
			drawerLayout.setBackgroundColor(0xff000000 | u.getAdUnit().getColor(0));
		} else {
			BitmapDrawable bd = new BitmapDrawable(getResources(), bkgndImage);
			UCell.applyBackground(drawerLayout, bd);
		}

		if (u.getBannerAd() != null) {
			u.getBannerAd().attachActivity(this);
		}

		appContext = getApplicationContext();

		// Check device for Play Services APK. If check succeeds, proceed with
		// GCM registration.
		if (checkPlayServices()) {
			registrationId = readRegistrationId(appContext);
			gcm = GoogleCloudMessaging.getInstance(this);

			if (registrationId.isEmpty()) {
				registerInBackground();
			} else {
				sendRegistrationToBackend(registrationId);
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		pendingPosition = position;
		if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			drawerLayout.closeDrawers();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
				drawerLayout.closeDrawers();
			} else if (drawerLayout.getDrawerLockMode(Gravity.LEFT) == DrawerLayout.LOCK_MODE_UNLOCKED) {
				drawerLayout.openDrawer(Gravity.LEFT);
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		resumed = false;
		UniversoManager.peekInstance().saveCacheIndex();
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (savedInstanceState != null) {
			currentStep = savedInstanceState.getInt("currentUStep");
		} else {
			// Shown as the main fragment, outside the back stack.
			replaceFragment(new MainMenuFragment(), 2);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		if (currentStep == STEP_INITIAL || currentStep == STEP_SIGNED_IN) {
			advanceStep(currentStep, true);
		}
		if (adView != null) {
			adView.resume();
		}
		checkPlayServices();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentUStep", currentStep);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.activityStart(this);
	}

	@Override
	protected void onStop() {
		ActivityTracker.activityStop(this);
		super.onStop();
	}
}
