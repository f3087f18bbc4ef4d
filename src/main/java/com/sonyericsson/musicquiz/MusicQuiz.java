/*
 * Runs the quiz as a MIDlet and takes it through its lifecycle. On the first startApp it runs
 * initialize once, which constructs a MusicScanner and reads the language list from the
 * application properties into Localizer's static tables. It then creates the QuizCanvas, shows it
 * and starts it. Later lifecycle calls reach only the canvas: pauseApp pauses it, resume and
 * startApp restart its thread, and destroyApp destroys it. The started and paused flags keep each
 * of these steps from repeating. The constructor publishes the MIDlet through the static instance
 * field.
 */
package com.sonyericsson.musicquiz;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Localizer;
import unnamed.MusicScanner;
import unnamed.QuizCanvas;

public class MusicQuiz extends MIDlet {

    private boolean started;
    private boolean paused;
    private QuizCanvas screen;
    private Display display;

    public MusicQuiz() {
        // Creates the Localizer singleton early, before initialize fills its static locale tables.
        Localizer.getInstance();
        started = false;
        paused = false;
        instance = this;
    }

    public final void initialize() {
        new MusicScanner();

        //* Count the languages listed in the JAR / manifest properties:
        boolean done=false;
        int count=1;
        while(!done) {
            // Probes localename1, localename2 and so on until one is missing, so a gap ends the
            // count. With two names present, the loop stops when count is 3.
            if (this.getAppProperty("localename" +count)==null) {
                done=true;
                System.out.println("Done reading languages from JAR / manifest.");
                System.out.println("Found " + (count-1) +" languages");
            } else  {
                count=count+1;
            }
        }
        // Turns the first missing index into the number of languages found, so 3 becomes 2 in that
        // example.
        count=count-1;
        Localizer.languageCount = count;
        Localizer.localeFiles= new String[count];
        Localizer.localeNames= new String[count];
        for (int j=0; j<count; ++j) {
            // Property suffixes start at 1 while the arrays start at 0, so entry j comes from
            // localefile(j+1) and localename(j+1).
            Localizer.localeFiles[j]=this.getAppProperty("localefile" +(j+1));
            Localizer.localeNames[j]=this.getAppProperty("localename" +(j+1));
        }


        screen = new QuizCanvas(this);

        display = Display.getDisplay(this);
        display.setCurrent(screen);
        screen.start();
        // Once this is set, later startApp calls skip initialize and only restart the canvas
        // thread.
        started = true;
    }

    /**
     * Called when the app should shut down.
     */
    public void destroyApp(boolean destroying) {
        if (screen != null) {
            screen.destroy();
        }
    }

    /**
     * Called when the app is paused.
     */
    public void pauseApp() {
        // The flag ensures that repeated pause requests pause the canvas only once.
        if (paused == false) {
            paused = true;
            if (screen != null) {
                screen.pause();
            }
        }
    }

    /**
     * Called when the app is resumed.
     */
    public final void resume() {
        // Does something only after pauseApp has set paused, so a resume without a pause has no
        // effect.
        if (paused == true) {
            paused = false;
            if (screen != null) {
                screen.startThread();
            }
        }
    }

    /**
     * Called when the app is started.
     */
    public void startApp() throws MIDletStateChangeException {
        // startApp can run again after a pause, but initialize runs only on the first call. Every
        // call clears paused and restarts the canvas thread.
        if (started == false) {
            initialize();
        }
        paused = false;
        screen.startThread();
    }
    /**
     * Stores the MIDlet for access from other classes.
     */
    public static MusicQuiz instance;
}
