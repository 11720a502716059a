/*
 * Wraps one MediaPlayer for one item and adapts it to MediaController. create sets the source and
 * starts asynchronous preparation; onPrepared starts playback and notifies the fragment, while
 * errors and completion are forwarded to it. The fragment is held through a WeakReference, so a
 * player that outlives it does not keep it reachable. A stop during preparation is deferred until
 * onPrepared, which then releases the player without notifying the fragment.
 */
package mobi.jalvato.android.detail;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.MediaController;

import java.lang.ref.WeakReference;

class MediaPlayerWrapper implements MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnPreparedListener,
    MediaController.MediaPlayerControl {

    private final MediaPlayer player = new MediaPlayer();
    private final int id;
    private final WeakReference<MediaDetailFragment> owner;
    // true while the asynchronous preparation is running
    private boolean preparing = false;
    /**
     * Set by stop while preparing; from then on the fragment gets no prepared or completion
     * callbacks from this player.
     */
    private boolean stopRequested = false;

    private MediaPlayerWrapper(int itemId, MediaDetailFragment parent) {
        id = itemId;
        owner = new WeakReference<>(parent);
        player.setOnCompletionListener(this);
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
    }

    static MediaPlayerWrapper create(final int itemId,
            String url,
            MediaDetailFragment parent) {
        // Returns null when preparation could not start; the player is then already released.
        return new MediaPlayerWrapper(itemId, parent).prepare(url);
    }

    private MediaPlayerWrapper prepare(String url) {
        MediaPlayerWrapper result;
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(url);
            player.prepareAsync();
            // preparing is set only after prepareAsync returns, so a failure leaves it false.
            preparing = true;
            result = this;
        } catch (Exception e) {
            // Any failure releases the player and reports it to the fragment as a completion.
            onCompletion(player);
            result = null;
        }

        return result;
    }

    void stop() {
        // A player still preparing is not released here; the request is recorded and carried out
        // in onPrepared.
        if (preparing) {
            stopRequested = true;
        } else {
            onCompletion(player);
        }
    }

    int getId() {
        return id;
    }

    boolean isPreparing() {
        return preparing;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    @Override
    public int getBufferPercentage() {
        // No buffering progress is reported, so the controller shows 0.
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        preparing = false;
        player.release();
        MediaDetailFragment parent = owner.get();
        // once stopped, the fragment has let go of this player and may hold the next one
        if (parent != null && !stopRequested) {
            parent.onCompletion(player);
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        MediaDetailFragment parent = owner.get();
        // With the fragment gone this returns false, which lets MediaPlayer go on to onCompletion
        // and release the player.
        return parent != null && parent.onError(player, what, extra);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        preparing = false;
        MediaDetailFragment parent = owner.get();
        // If stop was requested during preparation, or the fragment is gone, the player is
        // released instead of started.
        if (!stopRequested && parent != null) {
            player.start();
            parent.onPrepared(player);
        } else {
            onCompletion(player);
        }
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void seekTo(int position) {
        player.seekTo(position);
    }

    @Override
    public void start() {
        player.start();
    }

}
