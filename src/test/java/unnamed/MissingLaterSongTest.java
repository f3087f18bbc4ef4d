/*
 * Reuses UnplayableLaterSongTest.leaveTooFew, passing true and 0, for a later song that cannot be
 * opened.
 */
package unnamed;

import org.junit.Test;

public class MissingLaterSongTest {

    @Test
    public void aSongThatCantOpenAndLeavesTooFewStopsTheGameWithItsName() throws Exception {
        UnplayableLaterSongTest.leaveTooFew(true, 0);
    }
}
