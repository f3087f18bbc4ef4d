package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitWhileLoadingTest {

    @Test
    public void theRightSoftKeyQuitsWhileLoading() throws Exception {
        Phone.prepare("en");
        Songs.album(Phone.file("c:/Music"), 60);
        Phone.start();
        Phone.await("the loading screen", () -> Phone.canvas.finished);
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.destroyed());
    }
}
