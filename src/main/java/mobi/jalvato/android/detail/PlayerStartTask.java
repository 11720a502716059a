/*
 * Posted by MediaDetailFragment.onPrepared; when it runs and the fragment is still visible, it
 * hides the overlay and enables and shows the media controls.
 */
package mobi.jalvato.android.detail;

class PlayerStartTask implements Runnable {

    final MediaDetailFragment fragment;

    PlayerStartTask(MediaDetailFragment parent) {
        fragment = parent;
    }

    @Override
    public void run() {
        if (fragment.visible) {
            fragment.setOverlayState(0);
            fragment.controller.setEnabled(true);
            fragment.controller.show();
        }
    }

}
