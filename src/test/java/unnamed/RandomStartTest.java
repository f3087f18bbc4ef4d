/*
 * Sets the start to random and checks that the first question's clip begins inside a long song and
 * leaves room after it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class RandomStartTest {

    @Test
    public void randomStartBeginsTheClipInsideALongSong() throws Exception {
        Phone.prepare("en");
        for (int i = 0; i < 11; i++) {
            // 480 frames: 12.5 s, long enough for a 5 s clip twice over and 2 s.
            Songs.write(Phone.file("c:/Music/long" + i + ".mp3"), Songs.join(Songs.tag(3, 0, Songs.frame(3, "TIT2", Songs.latin("Long " + i))),
                    Songs.frames(480)));
        }
        Phone.start();
        Phone.awaitTitle();
        Phone.open(1);
        // Steps row 4 right, as SettingsTest does to choose Random, leaves with the right soft key
        // and opens the title menu's top row.
        Phone.keys(Phone.DOWN, Phone.LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT_SOFT, Phone.UP, Phone.FIRE);
        assertEquals(2, Phone.state());
        Phone.play();
        Player player = (Player) Phone.get(Phone.board(), "player");
        long start = ((Long) Phone.get(Phone.board(), "mediaStart")).longValue();
        // Player times are in microseconds: the clip starts at least 1 s in and at least 6 s
        // before the end.
        assertTrue("start " + start, start >= 1000000 && start <= player.getDuration() - 6000000);
        assertTrue(player.getMediaTime() >= start);
    }
}
