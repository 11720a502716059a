/*
 * Pages through HtmlPage items and plays the current item's media. playCurrent picks by item type:
 * video is handed to another app through an intent, some links open in the browser, and audio
 * plays in-app through a MediaPlayerWrapper when the platform allows, with a MediaController shown
 * once preparation ends. The wrapper calls back onPrepared, onError and onCompletion; the fragment
 * holds one wrapper at a time and stops the old one before creating another. An overlay below the
 * pager strip shows loading or error state through setOverlayState, which acts only while the
 * fragment is visible.
 */
package mobi.jalvato.android.detail;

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
import mobi.jalvato.android.moblet.detail.DetailPagerAdapter;
import mobi.jalvato.android.u1096212.R;

public class MediaDetailFragment extends PagerFragment implements MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnPreparedListener {

    private HtmlPage htmlPage = null;
    private MediaPlayerWrapper playback = null;
    /**
     * Created on the first prepare, anchored to the pager strip, and dropped on completion or
     * pause; PlayerStartTask reads it directly.
     */
    MediaController controller = null;
    /**
     * Looked up lazily in setOverlayState and cleared in onPause, so the next lookup uses the
     * current view hierarchy.
     */
    private ViewGroup overlay = null;

    private void playUrl(int itemId, String url) {
        if (playback != null) {
            // A repeated request for the item already loaded does not restart it; it only shows
            // the controls again, and not while still preparing, when there is nothing to control
            // yet.
            if (itemId == playback.getId()) {
                if (controller != null && !controller.isShowing() && !playback.isPreparing()) {
                    controller.show();
                }
                return;
            } else {
                playback.stop();
            }
        }

        // create returns null when preparation cannot start, so state 2 shows only the second
        // overlay child; on success state 1 shows the first child while preparing.
        playback = MediaPlayerWrapper.create(itemId, url, this);
        setOverlayState(playback == null ? 2 : 1);
    }

    private void openInBrowser(String url) {
        if (url.length() > 0) {
            final Uri uri = Uri.parse(url);

            // A URL with no v query parameter is rewritten to a watch URL using its last path
            // segment as the id; a path ending in /abc123 becomes watch?v=abc123.
            if (uri.getQueryParameter("v") == null) {
                url = "http://m.youtube.com/watch?v=" + uri.getLastPathSegment();
            }
            getMainActivity().openUrl(url, null);
        }
    }

    /**
     * Returns false only for an empty URL, which lets playCurrent fall back to video for type 6.
     * With canPlay the URL plays in-app; otherwise an ACTION_VIEW intent with the given MIME type
     * hands it to another app.
     */
    private boolean launch(int itemId, String url, String imageUrl, String mime, int noApiAction, boolean canPlay) {
        boolean launched;
        if (url.length() > 0) {
            if (canPlay) {
                playUrl(itemId, url);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setDataAndType(Uri.parse(url), mime);
                startActivity(intent);
            }
            launched = true;
        } else {
            launched = false;
        }
        return launched;
    }

    private boolean playVideo(FeedItem elt) {
        UniversoManager app = UniversoManager.peekInstance();
        String url = elt.getVideo();

        // Without content sharing, the video is routed through the media API with the encoded
        // source URL and the screen size; & 0xfffe clears the lowest bit, so a 1081-pixel height
        // is sent as 1080.
        if (!app.isContentShareEnabled()) {
            url = new StringBuilder(256).append(app.getMediaApiUrl())
                    .append("video.php?profile=android&url=").append(Uri.encode(url))
                    .append("&s=").append(UCell.screenWidth() & 0xfffe).append('x').append(UCell.screenHeight() & 0xfffe).toString();
        }

        // canPlay is false, so video always goes out through an intent.
        return launch(elt.getIndex(), url, null, "video/*", 2, false);
    }

    private boolean playAudio(FeedItem elt) {
        return launch(elt.getIndex(),
                elt.getAudio(),
                elt.getImage(),
                "audio/*",
                1,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO);
    }

    @SuppressWarnings("ConstantConditions")
    final void setOverlayState(int state) {
        // Nothing is touched while the fragment is not visible, since its views may not exist.
        if (visible) {
            View parent;

            if (overlay == null) {
                ViewGroup.MarginLayoutParams params;

                overlay = (ViewGroup) getView().findViewById(R.id.overlay);
                parent = pager.findViewById(R.id.strip);
                params = (ViewGroup.MarginLayoutParams) overlay.getLayoutParams();
                // The overlay's top margin is set to the strip's bottom edge so it sits just below
                // the strip.
                params.setMargins(0, parent.getBottom(), 0, 0);
                overlay.setLayoutParams(params);
            }
            // Bit 1 shows child 0, bit 2 shows child 1, and state 0 hides the whole overlay; state
            // 3 would show both children.
            overlay.getChildAt(0).setVisibility((state & 1) != 0 ? View.VISIBLE : View.GONE);
            overlay.getChildAt(1).setVisibility((state & 2) != 0 ? View.VISIBLE : View.GONE);
            overlay.setVisibility(state == 0 ? View.GONE : View.VISIBLE);
        }
    }

    MediaDetailFragment attach(HtmlPage pageIn, final int startIndex) {
        // The page index is stored so initController can find the same page again after
        // recreation.
        pageIndex = pageIn.getPageIndex();
        htmlPage = pageIn;
        startPosition = startIndex;
        pageIn.attachPager(this);
        return this;
    }

    @Override
    protected boolean canShowDescription(FeedItem element) {
        // Descriptions are shown only when present and the cache is disabled.
        return element.getDescriptionHtml().length() > 0 && !UniversoManager.peekInstance().isCacheEnabled();
    }

    @Override
    public void onActionItemSelected(int index) {
        if (index == R.id.ab_share) {
            shareCurrent();
        }
    }

    @Override
    public int getMenuId() {
        return UniversoManager.peekInstance().isContentShareEnabled() ? 4 : 0;
    }

    @Override
    protected void initController() {
        // After recreation no start index is known, so -1 is passed.
        attach(HtmlPage.byId(pageIndex), -1);
    }

    @Override
    protected ListController getController() {
        return htmlPage;
    }

    @Override
    protected PagerAdapter createPagerAdapter() {
        return new DetailPagerAdapter(this);
    }

    public boolean playCurrent() {
        if (pager != null) {
            final int position = pager.getCurrentItem();
            // Positions past the loaded pages have no item and do nothing; types not listed are
            // ignored, and the method returns true in every case.
            if (position < pages.size()) {
                FeedItem elt = pages.get(position);

                switch (elt.getType()) {
                    case 3:
                        playVideo(elt);
                        break;
                    case 5:
                        openInBrowser(elt.getVideo());
                        break;
                    case 6:
                        // Type 6 prefers audio and falls back to video only when the audio URL is
                        // empty.
                        if (!playAudio(elt)) {
                            playVideo(elt);
                        }
                        break;
                    case 7:
                        playAudio(elt);
                        break;
                }
            }
        }
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Hides and drops the controller and forgets the wrapper, which has already released its
        // player.
        if (controller != null) {
            controller.hide();
            controller = null;
        }
        playback = null;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        underConstructionRes = 0;
        bodyLayout = R.layout.udetail_pager;
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Shows the error child only; returning false lets MediaPlayer go on to call onCompletion,
        // which releases the player.
        setOverlayState(2);
        return false;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onPause() {
        // Playback does not outlive the visible fragment: controls are hidden, the player is
        // stopped, and the cached overlay is forgotten.
        if (controller != null) {
            controller.hide();
            controller = null;
        }
        if (playback != null) {
            playback.stop();
            playback = null;
        }
        overlay = null;
        super.onPause();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        if (visible) {
            // The controller is bound to the wrapper, not the raw player, so its buttons go
            // through MediaPlayerWrapper; showing it is posted to the pager so it runs after this
            // callback on the UI thread.
            if (controller == null) {
                controller = new MediaController(getActivity());
                controller.setAnchorView(pager.findViewById(R.id.strip));
            }
            controller.setMediaPlayer(playback);
            pager.post(new PlayerStartTask(this));
        }
    }

}
