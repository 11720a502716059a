/*
 * Handles a click on the load-more title: it asks for the next page and turns off further loads
 * once a request is posted.
 */
package mobi.jalvato.android.list;

import android.view.View;

class TitleClickListener implements View.OnClickListener {

  final PagerFragment owner;

  TitleClickListener(final PagerFragment owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(View v) {
    if (owner.canLoadMore) {
      owner.canLoadMore = !owner.getController().loadNextPage();
      owner.hasError = false;
      owner.showLoadMore();
    }
  }
}
