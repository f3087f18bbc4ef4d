/*
 * Plays a full game of three questions for each of two players and checks the final results.
 * Player 0 answers at once, while player 1 first picks a wrong option and waits, so their counts,
 * ranking and times differ. It then checks that scrolling the results stays in range and that FIRE
 * returns to the title menu.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndOfGameTest {

    @Test
    public void twoPlayersRankedWithTheirCountsThenOkReturnsToTheTitle() throws Exception {
        Phone.startWithSongs(12);
        // Three questions, two players, no double penalty.
        Phone.open(1);
        // These settings keys leave setting 0 at 2, setting 2 at 3 and setting 5 at Off, as the
        // asserts below read back.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.UP, Phone.UP, Phone.RIGHT);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT_SOFT);
        assertEquals("2", Phone.board().getSettingValue(0));
        assertEquals("3", Phone.board().getSettingValue(2));
        assertEquals("Off", Phone.board().getSettingValue(5));
        Phone.keys(Phone.UP, Phone.FIRE);

        // Six questions are played with the two players taking turns, so odd questions belong to
        // player 1.
        for (int question = 0; question < 6; question++) {
            Phone.play();
            if (question % 2 == 1) {
                // The second player picks a wrong option first, and answers later.
                Phone.pick((Phone.correct() + 1) % 5);
                // With the double penalty off, a wrong pick leaves scoreDivisor at 1.
                assertEquals(1, Phone.boardInt("scoreDivisor"));
                Phone.await("time to pass", () -> Phone.boardInt("elapsed") > 1500);
            }
            Phone.pick(Phone.correct());
        }
        // A round of -1 marks the results screen.
        Phone.await("the final results", () -> Phone.boardInt("round") == -1);
        int[] scores = (int[]) Phone.get(Phone.board(), "scores");
        assertTrue(scores[0] > scores[1]);
        assertArrayEquals(new int[] { 0, 1 }, java.util.Arrays.copyOf((int[]) Phone.get(Phone.board(), "rankOrder"), 2));
        // Both players end with 3 correct answers, and only player 1 has wrong ones: 3.
        assertArrayEquals(new int[] { 3, 3, 0, 0, 0 }, (int[]) Phone.get(Phone.board(), "correctCounts"));
        assertArrayEquals(new int[] { 0, 3, 0, 0, 0 }, (int[]) Phone.get(Phone.board(), "wrongCounts"));
        assertEquals(1, Phone.boardInt("bestScorePlayer"));
        int[] times = (int[]) Phone.get(Phone.board(), "totalTimes");
        // Player 1 waited more than 1500 ms on each of three questions, so the total is over 3 ×
        // 1500 = 4500 ms.
        assertTrue(times[1] > 4500 && times[0] < times[1]);

        // DOWN on the results must keep scrollPos within maxScroll.
        Phone.key(Phone.DOWN);
        assertTrue(Phone.boardInt("scrollPos") <= Phone.boardInt("maxScroll"));
        Phone.key(Phone.FIRE);
        assertEquals(1, Phone.state());
        assertEquals(0, Phone.menu().state);
    }
}
