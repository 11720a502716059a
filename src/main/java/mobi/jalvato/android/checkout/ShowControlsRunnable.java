/*
 * Posted from onPrepared to show the media controls. At run time it checks visibility again, then
 * hides the overlay and shows the enabled controller.
 */
package mobi.jalvato.android.checkout;

class ShowControlsRunnable implements Runnable{
	
	final MediaDetailFragment owner;

	ShowControlsRunnable(MediaDetailFragment mediaFragment) {
		owner = mediaFragment;
	}
	
	@Override
	public void run() {
		if (owner.visible) {
			owner.updateOverlay(0);
			owner.mediaController.setEnabled(true);
			owner.mediaController.show();
		}
	}

}
