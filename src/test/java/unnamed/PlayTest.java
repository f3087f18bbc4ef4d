/*
 * Plays three questions of one game on 12 songs and checks each way a question ends: a right pick
 * after a wrong one, four wrong picks, and the time running out, reading the board's fields by
 * reflection after each key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    @Test
    public void wrongPicksAreStruckOutAndTheScoreFallsWithTimeAndPenalty() throws Exception {
        Phone.startWithSongs(12);
        Phone.open(0);
        // Fetched once: the checks after the first and the last question rely on the board writing
        // scores into this same array.
        int[] scores = (int[]) Phone.get(Phone.board(), "scores");

        // A wrong pick by number key is struck out and doubles the divisor; the right one by
        // arrows and fire scores.
        Phone.play();
        assertEquals(5, ((String[]) Phone.get(Phone.board(), "optionTexts")).length);
        int right = Phone.correct();
        // One past the right option, wrapping round: a right option of 4 gives a wrong one of 0.
        int wrong = (right + 1) % 5;
        Phone.pick(wrong);
        assertFalse(((boolean[]) Phone.get(Phone.board(), "optionAvailable"))[wrong]);
        assertEquals(2, Phone.boardInt("scoreDivisor"));
        assertEquals(1, Phone.boardInt("phase"));
        // On its way to the right option the cursor must skip the struck-out one.
        while (Phone.boardInt("selectedOption") != right) {
            Phone.key(Phone.DOWN);
            assertTrue(Phone.boardInt("selectedOption") != wrong);
        }
        Phone.await("time to pass", () -> Phone.boardInt("elapsed") > 300);
        Phone.key(Phone.FIRE);
        assertEquals(2, Phone.boardInt("phase"));
        int first = Phone.boardInt("lastRoundScore");
        assertTrue("score " + first, first > 0 && first < 500);
        assertEquals(first, scores[0]);
        assertEquals(2, Phone.boardInt("round"));

        // The fourth wrong pick ends the question with nothing.
        Phone.play();
        right = Phone.correct();
        for (int i = 1; i <= 4; i++) {
            // Picks right+1 to right+4 mod 5, which is every option but the right one.
            Phone.pick((right + i) % 5);
        }
        assertEquals(2, Phone.boardInt("phase"));
        assertEquals(0, Phone.boardInt("lastRoundScore"));
        // One wrong pick from the first question plus the four here.
        assertEquals(5, ((int[]) Phone.get(Phone.board(), "wrongCounts"))[0]);

        // Time running out ends the question with nothing.
        Phone.play();
        Phone.await("the time to run out", () -> Phone.boardInt("phase") == 2);
        assertEquals(0, Phone.boardInt("lastRoundScore"));
        assertEquals(first, scores[0]);
        assertEquals(1, ((int[]) Phone.get(Phone.board(), "correctCounts"))[0]);
        assertEquals(4, Phone.boardInt("round"));
    }
}
