/*
 * Checks that FeedItem.appendItems, fed two batches in turn, keeps an item's section index
 * pointing at its own place in articles when the first batch ended on a header.
 */
package mobi.jalvato.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedItemTest {
    @Test
    public void anItemAfterAHeaderThatEndsAPageKeepsItsPlaceAmongTheArticles() throws Exception {
        ArrayList<FeedItem> items = new ArrayList<FeedItem>();
        ArrayList<FeedItem> articles = new ArrayList<FeedItem>();
        FeedItem.appendItems(items, articles, new JSONObject(
                "{\"items\":[{\"item\":{\"title\":\"a\"}},{\"item\":{\"title\":\"H\",\"layout\":6}}]}"));
        FeedItem.appendItems(items, articles, new JSONObject("{\"items\":[{\"item\":{\"title\":\"b\"}}]}"));

        // b is third in items (a, H, b); its section index must be 1, and articles.get(1) must be
        // that same object.
        FeedItem b = items.get(2);
        assertEquals(1, b.getSectionIndex());
        assertSame(b, articles.get(b.getSectionIndex()));
    }
}
