/*
 * Part of the stand-in for the app's own backend (see StandInServer): one area of its API.
 */
package standin;

import java.io.IOException;

/** One area of the stand-in backend (the app itself, feeds, the shop, ...), registered in StandInServer. */
interface Area {
    /**
     * Answers the request and returns true when it belongs to this area; returns false, without
     * answering, when it does not, so that the next area is asked.
     */
    boolean handle(Request request) throws IOException;

    /** Forgets the state the area keeps (posted items, customers ...), for a test that starts afresh. */
    default void reset() {
    }
}
