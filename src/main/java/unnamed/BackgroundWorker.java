package unnamed;

/**
 * Runs the track loading of MusicScanner on a low-priority thread.
 */
public final class BackgroundWorker implements Runnable {

    private Thread worker;
    public boolean finished = false;

    public BackgroundWorker() {
        worker = new Thread(this);
        // Minimum priority keeps track loading from starving the UI.
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    public final void run() {
        finished = false;
        MusicScanner.loadTracks(this, null);
        // This is not reached if loadTracks throws, so finished then stays false.
        finished = true;
    }

}
