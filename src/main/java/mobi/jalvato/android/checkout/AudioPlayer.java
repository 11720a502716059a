/*
 * Streams one URL as music through a single MediaPlayer and reports back to a MediaDetailFragment
 * that is held only weakly, so callbacks quietly do nothing once the fragment is gone. create sets
 * the data source and starts asynchronous preparation, and onPrepared either starts playback and
 * notifies the fragment or tears down. The preparing and stopRequested flags coordinate stop with
 * preparation: a stop that arrives while preparing is recorded, and onPrepared then releases the
 * player instead of starting it. onCompletion is where the player is released after setup failure,
 * a stop, or an abandoned preparation, and it forwards to the fragment only when no stop was
 * recorded.
 */
package mobi.jalvato.android.checkout;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.MediaController;

import java.lang.ref.WeakReference;

/**
 * MediaPlayer wrapper.
 */
class AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
                             MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl
{
  private final MediaPlayer player = new MediaPlayer();
  private final WeakReference<MediaDetailFragment> listenerRef;
  private final int id;

  private boolean preparing = false;
  /**
   * Set only by a stop during preparation and never cleared, so it also keeps onCompletion from
   * reaching the fragment afterwards.
   */
  private boolean stopRequested = false;

  private AudioPlayer(int id, MediaDetailFragment listener)
  {
    this.id = id;
    listenerRef = new WeakReference<MediaDetailFragment>(listener);

    player.setOnCompletionListener(this);
    player.setOnPreparedListener(this);
    player.setOnErrorListener(this);
  }

  /**
   * Returns null when setup throws; by then the player is already released and the fragment has
   * received onCompletion.
   */
  static AudioPlayer create(int id, String url, MediaDetailFragment listener)
  {
    return new AudioPlayer(id, listener).prepare(url);
  }

  private AudioPlayer prepare(String url)
  {
    try
    {
      player.setAudioStreamType(AudioManager.STREAM_MUSIC);
      player.setDataSource(url);
      player.prepareAsync();
      // Set only after prepareAsync returns without throwing, so a failed setup never leaves the
      // flag raised.
      preparing = true;
    }
    catch (Exception eio)
    {
      // Any setup exception releases the player through the normal completion path before null is
      // returned.
      onCompletion(player);
      return null;
    }
    return this;
  }

  void stop()
  {
    // While preparing, the request is only recorded; onPrepared sees it and releases the player
    // rather than starting playback.
    if (preparing)
    {
      stopRequested = true;
      return;
    }
    // Once prepared, the player is released at once, and because stopRequested is still false the
    // fragment still receives onCompletion.
    onCompletion(player);
  }

  int getId()
  {
    return id;
  }

  boolean isPreparing() {
    return preparing;
  }

  // MediaPlayerControl interface: -------------------------------------------

  @Override  //From MediaController.MediaPlayerControl
  public boolean canPause() {
    return true;

  }
  @Override  //From MediaController.MediaPlayerControl
  public boolean canSeekBackward() {
    return true;
  }

  @Override  //From MediaController.MediaPlayerControl
  public boolean canSeekForward() {
    return true;
  }

  @Override  //From MediaController.MediaPlayerControl
  public int getAudioSessionId() {
    return player.getAudioSessionId();
  }

  @Override  //From MediaController.MediaPlayerControl
  public int getBufferPercentage() {
    // No buffering progress is reported, so a MediaController shows 0.
    return 0;
  }

  @Override  //From MediaController.MediaPlayerControl
  public int getCurrentPosition() {
    return player.getCurrentPosition();
  }

  @Override  //From MediaController.MediaPlayerControl
  public int getDuration() {
    return player.getDuration();
  }

  @Override  //From MediaController.MediaPlayerControl
  public boolean isPlaying() {
    return player.isPlaying();
  }

  @Override  //From MediaController.MediaPlayerControl
  public void pause() {
    player.pause();
  }

  @Override  //From MediaController.MediaPlayerControl
  public void seekTo(int pos) {
    player.seekTo(pos);
  }

  @Override  //From MediaController.MediaPlayerControl
  public void start() {
    player.start();
  }

  //--------------------------------------------------------------------------
  // OnCompletionListener interface:   ---------------------------------------

  @Override // From OnCompletionListener interface
  public void onCompletion(MediaPlayer mp)
  {
    preparing = false;
    mp.release();
    MediaDetailFragment listener = listenerRef.get();
    // once stopped, the fragment has let go of this player and may hold the next one
    if (listener != null && !stopRequested) {
      listener.onCompletion(mp);
    }
  }

  // OnErrorListener interface:   --------------------------------------------
  @Override // From OnErrorListener interface
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    MediaDetailFragment listener = listenerRef.get();
    // With no fragment this returns false, which under MediaPlayer's contract leads it to call
    // onCompletion next.
    return (listener == null) ? false:
        listener.onError(mp, what, extra);
  }

  // OnPreparedListener interface: -------------------------------------------
  @Override  //From OnPreparedListener interface
  public void onPrepared(MediaPlayer mp)
  {
    // Cleared first, so isPreparing is already false on both branches below.
    preparing = false;
    MediaDetailFragment listener = listenerRef.get();
    // A recorded stop or a vanished fragment means nobody wants playback, so the player is
    // released without starting.
    if (stopRequested || (listener == null))
    {
      onCompletion(mp);
    }
    else
    {
      mp.start();
      listener.onPrepared(mp);
    }
  }
}
