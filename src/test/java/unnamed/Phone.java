package unnamed;

import static org.junit.Assert.fail;

import com.sonyericsson.musicquiz.MusicQuiz;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet as the host does, in the headless emulator, on a file system in a temporary
 * user.home, and drives it with keys. One MIDlet per JVM: Surefire forks one per test class.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, MENU = -11;

    static File home;
    static QuizCanvas canvas;

    private Phone() {
    }

    /** A fresh user.home; microedition.locale is set to locale, or cleared when null. */
    static void prepare(String locale) throws IOException {
        home = Files.createTempDirectory("quiz").toFile();
        System.setProperty("user.home", home.getPath());
        if (locale == null) {
            System.clearProperty("microedition.locale");
        } else {
            System.setProperty("microedition.locale", locale);
        }
    }

    /** The file at path on the emulator's file system, such as "c:/Music/a.mp3". */
    static File file(String path) {
        return new File(home, ".microemulator/filesystem/" + path);
    }

    static void start() throws Exception {
        start("quiz.jad");
    }

    /** Starts the MIDlet with the descriptor at jad and waits for its canvas. */
    static void start(String jad) throws Exception {
        final String[] args = { "--resizableDevice", "240", "320", "--impl", "org.microemu.cldc.file.FileSystem",
                "--propertiesjad", jad, "--rms", "memory", "--appclassloader", "system", MusicQuiz.class.getName() };
        // startApp shows the splash before it returns, so the host runs on a thread of its own.
        new Thread(() -> Headless.main(args)).start();
        await("the canvas", () -> MusicQuiz.instance != null && Display.getDisplay(MusicQuiz.instance).getCurrent() instanceof QuizCanvas);
        canvas = (QuizCanvas) Display.getDisplay(MusicQuiz.instance).getCurrent();
    }

    /** The project's descriptor with extra lines, written to a temporary file. */
    static String jadWith(String lines) throws IOException {
        File jad = new File(home, "test.jad");
        String text = new String(Files.readAllBytes(new File("quiz.jad").toPath()), StandardCharsets.UTF_8);
        Files.write(jad.toPath(), (text + lines).getBytes(StandardCharsets.UTF_8));
        return jad.getPath();
    }

    /** Starts with this locale and count tagged songs in c:/Music. */
    static void launch(String locale, int count) throws Exception {
        prepare(locale);
        Songs.album(file("c:/Music"), count);
        start();
    }

    /** Starts with the locale "en" and count tagged songs in c:/Music, and waits for the title menu. */
    static void startWithSongs(int count) throws Exception {
        launch("en", count);
        awaitTitle();
    }

    /** Starts as startWithSongs does, then cuts every song back to its tag, so that none plays. */
    static void startWithUnplayableSongs(int count) throws Exception {
        startWithSongs(count);
        for (int i = 0; i < count; i++) {
            Songs.mute(file("c:/Music/song" + i + ".mp3"));
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void await(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(2);
        }
    }

    /** Waits until the title menu takes keys, loading done. */
    static void awaitTitle() throws Exception {
        await("the title menu", () -> state() == 1 && menu().state == 0 && canvas.inputEnabled && !canvas.loading
                && get(MusicScanner.class, "trackPaths") == null);
    }

    /** The result of work run on a thread of its own; fails when it has not ended within five seconds. */
    static Object ends(String what, Callable<Object> work) throws Exception {
        FutureTask<Object> task = new FutureTask<Object>(work);
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        try {
            return task.get(5, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            fail(what + " did not end");
            return null;
        }
    }

    static void key(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    /** Moves the title menu to row and presses fire. */
    static void open(int row) {
        for (int i = 0; i < row; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** Waits for the intro of a question, fires, and waits until its song has started. */
    static void play() throws Exception {
        await("the intro", () -> state() == 2 && boardInt("phase") == 0 && !((Boolean) get(board(), "busy")).booleanValue());
        key(FIRE);
        await("the song", () -> ((Long) get(board(), "startTime")).longValue() != 0);
    }

    /** Picks an option with its number key. */
    static void pick(int option) {
        key('1' + option);
    }

    static int correct() throws Exception {
        return boardInt("correctOption");
    }

    static int state() throws Exception {
        return ((Integer) get(canvas, "state")).intValue();
    }

    static QuizMenu menu() throws Exception {
        return (QuizMenu) get(canvas, "menu");
    }

    static QuizBoard board() throws Exception {
        return (QuizBoard) get(canvas, "board");
    }

    static int boardInt(String field) throws Exception {
        return ((Integer) get(board(), field)).intValue();
    }

    /** The value of a field, static when target is a Class. */
    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Class type = target instanceof Class ? (Class) target : target.getClass();
        while (true) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                if (type == null) {
                    throw e;
                }
            }
        }
    }

    /** Record 1 of a record store, or null when it has none. */
    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Whether the MIDlet has been destroyed and the host has let it go. */
    static boolean destroyed() throws Exception {
        return ((Boolean) get(canvas, "destroyed")).booleanValue() && MIDletBridge.getMIDletContext(MusicQuiz.instance) == null;
    }

    /** Waits until loading has ended: all songs loaded, or too few found. */
    static void awaitLoaded() throws Exception {
        await("the loading to end", () -> ((Boolean) get(canvas, "loaded")).booleanValue()
                && (get(MusicScanner.class, "trackPaths") == null || canvas.outOfMusic));
    }

    /** The paths of the loaded songs below the file system root, sorted. */
    static String loaded() {
        java.util.TreeSet<String> paths = new java.util.TreeSet<String>();
        for (TrackTags track : MusicScanner.getTracks()) {
            if (track != null) {
                paths.add(track.source.substring("file:///".length()));
            }
        }
        return paths.toString();
    }

    /** The four tags of the loaded song with this file name, joined by '|'. */
    static String tags(String fileName) {
        TrackTags[] tracks = MusicScanner.getTracks();
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i] != null && tracks[i].source.endsWith("/" + fileName)) {
                return tracks[i].getTag(0) + "|" + tracks[i].getTag(1) + "|" + tracks[i].getTag(2) + "|" + tracks[i].getTag(3);
            }
        }
        return null;
    }
}
