package mobi.jalvato.android.checkout;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import mobi.jalvato.android.core.FeedItem;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.core.UniversoManager;
import mobi.jalvato.android.list.ListController;
import mobi.jalvato.android.list.PagerFragment;
import mobi.jalvato.android.u1096212.R;

public class MediaDetailFragment extends PagerFragment implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

	// Media playback
	private AudioPlayer mediaHandle = null;
	MediaController mediaController = null;
	private ViewGroup overlay = null;
	ItemLoader host = null;

	private void loadMedia(int id, String mediaUrl) {
		if (mediaHandle != null) {
			if (id == mediaHandle.getId()) {
				if (mediaController != null && !mediaController.isShowing()
						&& !mediaHandle.isPreparing())
					mediaController.show();
				return;
			}
			mediaHandle.stop();
		}
		mediaHandle = AudioPlayer.create(id, mediaUrl, this);
		updateOverlay(mediaHandle == null ? 2 : 1);
	}

	/**
	 * Opens a YouTube URL, building a watch link from the last path segment
	 * when the URL has no "v" parameter
	 */
	private void playUrl(String url) {
		if (url.length() > 0) {
			final Uri videoUri = Uri.parse(url);
			if (videoUri.getQueryParameter("v") == null) {
				url = "http://m.youtube.com/watch?v="
						+ videoUri.getLastPathSegment();
			}
			getMainActivity().openUrl(url, null);
		}
	}

	/**
	 * Starts a best-effort attempt at playing a media URL. Either the internal
	 * media player or the OS default player will be used.
	 * 
	 * @param id
	 *            Item index
	 * @param url
	 *            Media stream URL
	 * @param type
	 *            MIME type
	 * @param media
	 *            Default playback target
	 * @param useInternalPlayer
	 *            If true, attempt to play with the internal media player
	 * @return true if the URL was not empty and playback was attempted
	 */
	private boolean startPlayback(int id, String url, String coverUrl,
								  String type, int media, boolean useInternalPlayer) {
		boolean handled = false;
		if (url.length() > 0) {
			if (useInternalPlayer) {
				loadMedia(id, url);
			} else {
				final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setDataAndType(Uri.parse(url), type);
				startActivity(viewIntent);
			}
			handled = true;
		}
		return handled;
	}

	/** Plays a video in the default handler app */
	private boolean playVideo(FeedItem product) {
		UniversoManager service = UniversoManager.peekInstance();
		String videoUrl = product.getVideo();
		if (!service.isContentShareEnabled()) {
			final StringBuilder b = new StringBuilder(256);
			videoUrl = b.append(service.getMediaApiUrl())
					.append("video.php?profile=android&url=")
					.append(Uri.encode(videoUrl)).append("&s=")
					.append(UCell.screenWidth() & 0xfffe).append('x')
					.append(UCell.screenHeight() & 0xfffe).toString();
		}
		return startPlayback(product.getIndex(), videoUrl, null, "video/*",
				2, false);
	}

	/** Plays audio */
	private boolean playAudio(FeedItem product) {
		return startPlayback(product.getIndex(), product.getAudio(),
				product.getImage(), "audio/*", 1,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO);
	}

	/** Updates the visibility of the embedded player layout */
	final void updateOverlay(int parts) {
		if (this.visible) {
			if (overlay == null) {
				overlay = (ViewGroup) getView().findViewById(R.id.overlay);
				ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) overlay
						.getLayoutParams();
				m.setMargins(0, pager.findViewById(R.id.strip)
						.getBottom(), 0, 0);
				overlay.setLayoutParams(m);
			}
			overlay.getChildAt(0).setVisibility(
					(parts & 1) != 0 ? View.VISIBLE : View.GONE);
			overlay.getChildAt(1)
					.setVisibility(
							(parts & 2) != 0 ? View.VISIBLE : View.GONE);
			overlay.setVisibility(parts == 0 ? View.GONE : View.VISIBLE);
		}
	}

	MediaDetailFragment attach(ItemLoader host, int page) {
		pageIndex = host.getPageIndex();
		this.host = host;
		startPosition = page;
		host.attachPager(this);
		return this;
	}

	@Override
	protected boolean canShowDescription(FeedItem product) {
		boolean haveContent = product.getDescriptionHtml().length() > 0 ? true
				: false;
		return haveContent && !UniversoManager.peekInstance().isCacheEnabled();
	}

	@Override
	public void onActionItemSelected(int id) {
		if (id == R.id.ab_share) {
			shareCurrent();
		}
	}

	@Override
	public int getMenuId() {
		return UniversoManager.peekInstance().isContentShareEnabled() ? 4 : 0;
	}

	@Override
	protected void initController() {
		attach(ItemLoader.getById(pageIndex), -1);
	}

	@Override
	protected ListController getController() {
		return host;
	}

	@Override
	protected PagerAdapter createPagerAdapter() {
		return new DetailPagerAdapter(this);
	}

	/** Plays a current media item */
	boolean playCurrentItem() {
		boolean handled = true;
		if (pager != null) {
			final int position = pager.getCurrentItem();
			if (position < pages.size()) {
				final FeedItem product = pages.get(position);
				switch (product.getType()) {
					case 3: // video
						playVideo(product);
						break;
					case 7: // audio
						playAudio(product);
						break;
					case 6: // audio, falling back to video
						if (!playAudio(product)) {
							playVideo(product);
						}
						break;
					case 5: // link
						playUrl(product.getVideo());
						break;
				}
			}
		}
		return handled;
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		if (mediaController != null) {
			mediaController.hide();
			mediaController = null;
		}
		mediaHandle = null;
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		underConstructionRes = 0;
		bodyLayout = R.layout.udetail_pager;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		updateOverlay(2);
		return false;
	}

	@Override
	public void onPause() {
		// Release listeners because the media player runs asynchronously
		if (mediaController != null) {
			mediaController.hide();
			mediaController = null;
		}
		if (mediaHandle != null) {
			mediaHandle.stop();
			mediaHandle = null;
		}
		overlay = null;
		super.onPause();
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		if (visible) {
			if (mediaController == null) {
				mediaController = new MediaController(getActivity());
				mediaController.setAnchorView(pager
						.findViewById(R.id.strip));
			}
			mediaController.setMediaPlayer(mediaHandle);
			pager.post(new ShowControlsRunnable(this));
		}
	}
}
