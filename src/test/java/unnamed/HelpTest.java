/*
 * Opens help from the title menu and checks each of its three pages. The wrapped lines must fit
 * the column, keep every word of the page's source strings in order, and scroll only between 0 and
 * the last full screen. It then calls the private wrapLines directly to check that a word wider
 * than the given width is broken into pieces that each fit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class HelpTest {

    @Test
    public void threePagesWrappedToTheColumnAndScrollable() throws Exception {
        Phone.startWithSongs(12);
        Phone.open(2);
        assertEquals(3, Phone.menu().state);
        String[][] pages = { Localizer.playHelpTexts, Localizer.settingsHelpTexts, Localizer.keysHelpTexts };
        for (int page = 0; page < 3; page++) {
            Phone.key(Phone.FIRE);
            // The page's wrapped lines are read from the menu's private lines field.
            Vector lines = (Vector) Phone.get(Phone.menu(), "lines");
            StringBuffer shown = new StringBuffer();
            for (int i = 0; i < lines.size(); i++) {
                String line = (String) lines.elementAt(i);
                // The column is taken as 214 pixels less the height of the rightArrow image.
                assertTrue(line, Phone.canvas.fontSmall.stringWidth(line) <= 214 - Phone.canvas.rightArrow.getHeight());
                // Blank lines are skipped and every other line gets one trailing space. Joining
                // the source strings the same way below then compares the words and their order,
                // wherever the breaks fall.
                shown.append(line.length() == 0 ? "" : line + " ");
            }
            StringBuffer text = new StringBuffer();
            for (int i = 0; i < pages[page].length; i++) {
                text.append(pages[page][i].length() == 0 ? "" : pages[page][i] + " ");
            }
            assertEquals(text.toString(), shown.toString());

            int rows = ((Integer) Phone.get(Phone.menu(), "visibleRows")).intValue();
            // Pressing DOWN two more times than there are lines must stop at the line count minus
            // visibleRows, or at 0 when the page fits; for example, 20 lines with 8 rows end at
            // 12.
            for (int i = 0; i < lines.size() + 2; i++) {
                Phone.key(Phone.DOWN);
            }
            assertEquals(Math.max(0, lines.size() - rows), Phone.get(Phone.menu(), "scrollPos"));
            for (int i = 0; i < lines.size() + 2; i++) {
                Phone.key(Phone.UP);
            }
            assertEquals(0, Phone.get(Phone.menu(), "scrollPos"));
            // RIGHT_SOFT leaves the page, and DOWN selects the next help entry for the next pass's
            // FIRE.
            Phone.keys(Phone.RIGHT_SOFT, Phone.DOWN);
        }
        // A last RIGHT_SOFT leaves help for the title menu, state 0.
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.menu().state);

        // A word wider than the column is split by characters.
        Method wrap = QuizMenu.class.getDeclaredMethod("wrapLines", String[].class, Font.class, int.class);
        wrap.setAccessible(true);
        // wrapLines is invoked with a null receiver, which works only because it is static; the
        // 100-pixel width is the limit each piece is checked against.
        Vector lines = (Vector) Phone.ends("wrapping a long word",
                () -> wrap.invoke(null, new String[] { "Notenschluesselhalterungsschraube ab" }, Phone.canvas.fontSmall, 100));
        StringBuffer shown = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            assertTrue(Phone.canvas.fontSmall.stringWidth((String) lines.elementAt(i)) <= 100);
            shown.append(lines.elementAt(i));
        }
        // The pieces are joined without separators and all spaces are removed. Any split inside
        // the word and the space before 'ab' therefore vanish, and only the letters and their
        // order are compared.
        assertEquals("Notenschluesselhalterungsschraubeab", shown.toString().replace(" ", ""));
    }
}
