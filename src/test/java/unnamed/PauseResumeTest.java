/*
 * Runs four tests against one MIDlet in name order, as NAME_ASCENDING fixes, each going on from
 * the state the one before left behind. They drive the canvas's hideNotify and showNotify, the
 * com.sonyericsson.flipopen property, and pauseApp and startApp on MusicQuiz.instance. The checks
 * read private fields of the canvas and the board through Phone.get.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.sonyericsson.musicquiz.MusicQuiz;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One MIDlet: the loading is paused first, then a question, then the flip closes, then the host pauses and restarts it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseResumeTest {

    /**
     * Reads the canvas's private paused flag, which pauseApp and startApp are checked against.
     */
    private static boolean canvasPaused() throws Exception {
        return ((Boolean) Phone.get(Phone.canvas, "paused")).booleanValue();
    }

    /**
     * Reads the board's private paused flag for the current question.
     */
    private static boolean paused() throws Exception {
        return ((Boolean) Phone.get(Phone.board(), "paused")).booleanValue();
    }

    @Test
    public void a_loadingPausesAndGoesOn() throws Exception {
        Phone.prepare("en");
        // The flip is set open from the start, so only the third test closes it.
        System.setProperty("com.sonyericsson.flipopen", "1");
        for (int i = 0; i < 100; i++) {
            // 200 frames: 5 s of song.
            Songs.write(Phone.file("c:/Music/s" + i + ".mp3"), Songs.join(Songs.tag(3, 0, Songs.frame(3, "TIT2", Songs.latin("Song " + i))),
                    Songs.frames(200)));
        }
        Phone.start();
        Phone.await("the loading screen", () -> Phone.canvas.loading);
        Phone.canvas.hideNotify();
        Thread.sleep(200);
        int loaded = MusicScanner.loadedCount;
        // The count is read 200 ms after hideNotify and again 300 ms later; an unchanged count,
        // with the loading screen still up, shows that the scan stopped.
        Thread.sleep(300);
        assertEquals(loaded, MusicScanner.loadedCount);
        assertTrue(Phone.canvas.loading);
        // showNotify lets the scan go on until all 100 songs are loaded and the title appears.
        Phone.canvas.showNotify();
        Phone.awaitTitle();
        assertEquals(100, MusicScanner.loadedCount);
    }

    @Test
    public void b_aQuestionPausesAndPlaysOnWhereItStood() throws Exception {
        // The first test left the title menu up, so entry 0 starts a game here.
        Phone.open(0);
        Phone.play();
        Phone.await("time to pass", () -> Phone.boardInt("elapsed") > 500);
        Player before = (Player) Phone.get(Phone.board(), "player");
        Phone.canvas.hideNotify();
        int elapsed = Phone.boardInt("elapsed");
        long at = ((Long) Phone.get(Phone.board(), "savedMediaTime")).longValue();
        // Player media time is in microseconds, so more than 500 ms of play saves at least 500000.
        assertTrue("at " + at, at >= 500000);
        // hideNotify closes the player rather than only stopping it.
        assertEquals(Player.CLOSED, before.getState());
        Thread.sleep(300);
        // The clock is frozen while paused: elapsed is unchanged after 300 ms.
        assertEquals(elapsed, Phone.boardInt("elapsed"));

        Phone.canvas.showNotify();
        Phone.await("the song to play on", () -> !paused());
        Player after = (Player) Phone.get(Phone.board(), "player");
        // Resuming builds a new Player, starts it and places it at or after the saved time.
        assertNotSame(before, after);
        assertEquals(Player.STARTED, after.getState());
        assertTrue(after.getMediaTime() >= at);
        Phone.await("the clock to go on", () -> Phone.boardInt("elapsed") > elapsed);
        // The clock moves on from the paused value by less than 500 ms.
        assertTrue(Phone.boardInt("elapsed") < elapsed + 500);
    }

    @Test
    public void c_aClosedFlipPausesTheQuestion() throws Exception {
        // Only the property changes here, with no notify call, yet the board pauses on its own
        // when the flip reads 0 and plays on with a started player when it reads 1.
        System.setProperty("com.sonyericsson.flipopen", "0");
        Phone.await("the pause", () -> paused());
        System.setProperty("com.sonyericsson.flipopen", "1");
        Phone.await("the song to play on", () -> !paused());
        assertEquals(Player.STARTED, ((Player) Phone.get(Phone.board(), "player")).getState());
    }

    @Test
    public void d_aPauseAfterTheHostRestartedTheMidletPausesAgain() throws Exception {
        // startApp must clear the canvas pause, and a second pauseApp must set it again, so
        // pausing keeps working after the host restarts the MIDlet.
        MusicQuiz.instance.pauseApp();
        assertTrue(canvasPaused());
        MusicQuiz.instance.startApp();
        assertFalse(canvasPaused());
        MusicQuiz.instance.pauseApp();
        assertTrue(canvasPaused());
    }
}
