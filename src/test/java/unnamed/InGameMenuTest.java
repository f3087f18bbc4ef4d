/*
 * Checks the in-game menu that RIGHT_SOFT opens during a question. A second RIGHT_SOFT closes it
 * and play goes on. Time that runs out while the menu is open is scored only once it closes, and
 * LEFT_SOFT in the menu leaves the game for the title menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameMenuTest {

    /**
     * Reads the board's private menuOpen flag.
     */
    private static boolean open() throws Exception {
        return ((Boolean) Phone.get(Phone.board(), "menuOpen")).booleanValue();
    }

    @Test
    public void quitQuestionNoGoesOnTimeOutIsScoredOnCloseYesLeaves() throws Exception {
        Phone.startWithSongs(12);
        Phone.open(1);
        // These keys adjust the settings and start a game; state 2 is the game board.
        Phone.keys(Phone.DOWN, Phone.LEFT, Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
        assertEquals(2, Phone.state());

        Phone.play();
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(open());
        Phone.key(Phone.RIGHT_SOFT);
        assertFalse(open());
        // Right after the menu closes, the board reports phase 1.
        assertEquals(1, Phone.boardInt("phase"));

        // Time runs out behind the menu: the question is scored when it closes.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.await("the time to run out", () -> ((Boolean) Phone.get(Phone.board(), "pendingFinish")).booleanValue());
        // While the menu stays open the finish is only pending, and round is still 1.
        assertEquals(1, Phone.boardInt("round"));
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(2, Phone.boardInt("phase"));
        // On closing, the timed-out question scores 0, phase becomes 2 and round moves on to 2.
        assertEquals(0, Phone.boardInt("lastRoundScore"));
        assertEquals(2, Phone.boardInt("round"));

        Phone.play();
        // In the next question, RIGHT_SOFT opens the menu and LEFT_SOFT leaves, giving state 1
        // with menu state 0.
        Phone.keys(Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
        assertEquals(1, Phone.state());
        assertEquals(0, Phone.menu().state);
    }
}
