package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FirstStartExitTest {

    @Test
    public void theExitKeyOnTheFirstLanguageListQuits() throws Exception {
        Phone.prepare(null);
        Songs.album(Phone.file("c:/Music"), 12);
        Phone.start();
        Phone.await("the language list", () -> Phone.state() == 1 && Phone.menu().state == 4 && Phone.canvas.inputEnabled);
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.destroyed());
    }
}
