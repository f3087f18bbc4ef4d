/*
 * Draws and drives the quiz's menu screens. The current menu is chosen by `state`, and the cursor
 * row by `selected`. `handleKey` turns each key code into a change of state, cursor, board setting
 * or language, and then asks the canvas to render. The canvas then calls `paint`, which lays out a
 * centred panel for the current state. `setState` is the single place that switches screens; it
 * picks the soft key labels and refreshes data such as song counts or statistics as each screen
 * opens. Help text pages are prepared by `wrapLines` and scrolled through `scrollPos`. The
 * statistics screen shows counts that `loadStats` gathers from the scanned tracks.
 */
package unnamed;

import com.sonyericsson.musicquiz.MusicQuiz;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Menu screens driven by state: 0 title, 2 game settings, 3 help with text pages, 4 language list
 * (also used to confirm exit), 5 statistics, 6 options of one setting. Layout assumes a 240 px
 * wide screen with menus centred vertically in 297 px.
 */
public final class QuizMenu {

    // the setting that is being edited
    private int setting;
    /**
     * Cursor row on the current screen. In state 6 it holds an option index of the edited setting
     * instead.
     */
    private int selected = 0;
    /**
     * Title-screen row remembered when a sub-menu opens, so the cursor can go back to it on return
     * to state 0.
     */
    private int savedSelection = 0;
    /**
     * Current screen, read by both `handleKey` and `paint`. Change it through `setState` so the
     * soft keys and data are refreshed too.
     */
    public int state = 0;

    /**
     * True while the language list is being used as the exit confirmation. It changes what the
     * menu and fire keys do in state 4, and it hides the track counter.
     */
    private boolean exitPending = false;

    // to enable/disable the remaining count
    public boolean showCounter = true;

    /**
     * Semi-transparent bar drawn behind the selected row of single-line menus, one bold-font line
     * tall.
     */
    private Image highlight;
    /**
     * Taller bar for the two-line rows of the game settings screen.
     */
    private Image highlightLarge;
    /**
     * Left edge that centres a border-image-wide panel on the 240 px screen.
     */
    private int leftX;
    // number of selectable options of the edited setting
    private int itemCount = -1;

    // vertical offset that centers the arrows with the text
    private int iconOffset;

    private QuizCanvas res;
    private QuizBoard board;

    // statistics variables
    private int[] stats;

    // options of the edited setting
    private String[] items;

    // sub-page of help screen
    private int subPage = 0;

    // scroll position of the text page
    private int scrollPos = 0;
    /**
     * Number of small-font lines that fit on a help text page.
     */
    private int visibleRows;

    // wrapped text of the current page
    private Vector lines;

    /**
     * Takes its image and font resources from `resMan`, which must already have loaded them,
     * because every size here is measured from them.
     */
    public QuizMenu(QuizBoard board, QuizCanvas resMan) {
        res = resMan;
        this.board = board;
        final int selectorWidth = res.menuBottomBorder.getWidth();
        // Example: a 200 px border image gives (240 - 200) / 2 = 20.
        leftX = (240 - selectorWidth) / 2;

        lines = new Vector();

        // Example: a 30 px soft key bar and a 14 px small font give (298 - 30) / 14 = 19 rows,
        // using integer division.
        visibleRows = ((298 - res.softKeysImage.getHeight()) / res.fontSmall.getHeight());

        // Half the height difference between text and arrow, so arrows drawn at a text line's top
        // sit vertically centred. Example: (14 - 8) / 2 = 3.
        iconOffset = (res.fontSmall.getHeight() - res.rightArrow.getHeight()) / 2;

        // create two highlight images
        try {
            // One buffer, sized for the taller bar, feeds both images. Each pixel is white with an
            // alpha equal to the width minus its column. Example: 200 px wide gives alpha 200 at
            // the left edge, falling to 1 at the right, so the bar fades to the right.
            int alphaData[] = new int[selectorWidth * (res.fontMedium.getHeight() + res.fontSmall.getHeight())];
            for(int i = 0; i < alphaData.length; i++)
                alphaData[i] = ((selectorWidth - i % selectorWidth) << 24) | 0xFFFFFF;

            // Only the first bold-font-height rows of the buffer are used. This needs the bold
            // height to be no more than medium plus small, or `createRGBImage` rejects the short
            // array.
            highlight = Image.createRGBImage(alphaData, selectorWidth, res.fontBold.getHeight(), true);
            highlightLarge = Image.createRGBImage(alphaData, selectorWidth, res.fontMedium.getHeight() + res.fontSmall.getHeight(), true);
        }
        catch(Exception e) {
            // On failure the stack trace is printed and the highlight fields stay null.
            e.printStackTrace();
        }

        // Slots: 0 tracks, 1 tracks with tag 0, 2/4/6 tracks with tags 1/2/3, and 3/5/7 distinct
        // values of tags 1/2/3. `loadStats` fills them.
        stats = new int[8];
    }

    /**
     * Handles a key signal.
     *
     * @param keyCode the key pressed.
     */
    public final void handleKey(int keyCode) {
        // Cleared only by the default branches of states 0 to 4. In state 5, and in state 6, every
        // key leaves it true and causes a render.
        boolean changed = true;
        switch(state) {
            case 0:  // title screen
                switch(keyCode) {
                    // Menu on the title screen quits the application straight away.
                    case -11: // menu
                        MusicQuiz.instance.destroyApp(true);
                        MusicQuiz.instance.notifyDestroyed();
                        break;
                    case -5: // fire
                        // Row 5 is the last title entry and quits like the menu key.
                        if(selected == 5) {
                            MusicQuiz.instance.destroyApp(true);
                            MusicQuiz.instance.notifyDestroyed();
                        }
                        else if(selected == 0) { // start game
                            // The message appears before the slow steps below: saving, pausing the
                            // scanner and reloading songs.
                            res.showMessage(Localizer.messageTexts[5], false);

                            // Settings are persisted before scanning pauses, so the choices
                            // survive even if the game does not start.
                            MusicScanner.saveGameSettings(board.saveSettings());
                            MusicScanner.pause();

                            // A non-null worker makes the board reload its song list before the
                            // check below.
                            if(QuizCanvas.worker != null) { // re-init, load songs
                                board.refreshSongs();
                            }

                            // With enough songs the game starts; otherwise the game settings open
                            // with a message and scanning continues.
                            if(board.hasEnoughSongs()) {
                                // The canvas only switches to its game state when the board
                                // reports that the reset worked.
                                if(board.resetGame()) {
                                    // This is the canvas's state, not this menu's. Control leaves
                                    // the menu for the game here.
                                    res.setState(2);
                                    MusicScanner.pause();
                                    res.hideMessage(false);
                                }
                            }
                            else {
                                // Without enough songs the settings screen opens with its first
                                // row selected, so the count can be changed.
                                setState(2);
                                savedSelection = 0;
                                selected = savedSelection;

                                res.showMessage(Localizer.messageTexts[2], true);
                                MusicScanner.resume();
                            }

                            // accept key input again
                            res.inputEnabled = true;
                        }
                        else {
                            savedSelection = selected;
                            // Title row n opens menu state n + 1: row 1 the game settings (2),
                            // row 2 help (3), row 3 languages (4), row 4 statistics (5).
                            // savedSelection brings the cursor back to this row later.
                            setState(selected + 1);
                            // Cursor starts at the top of the newly opened sub-menu.
                            selected = 0;

                            // The language list opens with the active language highlighted rather
                            // than row 0.
                            if(state == 4)
                                selected = Localizer.getLanguageIndex();
                        }
                        break;
                    case -2: // down
                        if(++selected > 5) // All directions wrapping
                            selected = 0;
                        break;
                    case -1: // up
                        if(--selected < 0)
                            selected = 5;
                        break;
                    default:
                        changed = false;
                        break;
                }

                break;
            case 2:  // game settings
                switch(keyCode) {
                    case -11: // menu
                        // Returning to the title restores the row that opened this screen, and the
                        // settings are saved on the way out.
                        selected = savedSelection;
                        MusicScanner.saveGameSettings(board.saveSettings());

                        setState(0);
                        break;
                    case -5: // fire
                    {
                            // Row 3 is the category setting. A snapshot is taken here so that
                            // cancelling state 6 can undo category toggles through
                            // `restoreCategories`.
                            if(selected == 3) {
                                board.saveCategories();
                            }

                            // setting has to be set before setState(6), because setState picks
                            // the soft key labels for state 6 from setting.
                            setting = selected;
                            setState(6);
                            // Option labels for the chosen setting. `paint` draws all of them, but
                            // navigation is limited by `itemCount`.
                            items = QuizBoard.getSettingOptions(setting);

                            // By default every option can be reached.
                            itemCount = items.length;

                            // only part of the options can be selected
                            if(selected == 0) {
                                // Players and question count are capped by the board. Options past
                                // the cap are drawn grey and skipped by up/down.
                                itemCount = board.getPlayerLimit();
                            }
                            else if(selected == 2) {
                                itemCount = board.getQuestionLimit();
                            }

                            // From here selected is an option index of the setting, not a game
                            // settings row; setting keeps the row so it can be restored on leaving
                            // state 6.
                            selected = board.getSettingIndex(selected);
                        }
                        break;
                    case -4: // right
                        // Left/right changes the value in place. The usable song count is
                        // recounted because the setting can change how many songs qualify.
                        board.incrementSetting(selected);
                        board.countUsableSongs();
                        break;
                    case -3: // left
                        board.decrementSetting(selected);
                        board.countUsableSongs();
                        break;
                    case -2: // down
                        if(++selected > 5) // All directions wrapping
                            selected = 0;
                        break;
                    case -1: // up
                        if(--selected < 0)
                            selected = 5;
                        break;
                    default:
                        changed = false;
                        break;
                }

                break;

            case 3: // help
                switch(keyCode) {
                    case -11: // menu
                        // On the topic list the menu key leaves help. On a text page it returns to
                        // the list, with `selected` still on the topic just read.
                        if(subPage == 0) {
                            selected = savedSelection;
                            setState(0);
                        }
                        else {
                            subPage = 0;
                            res.setSoftKeyLabels(1, 1);
                        }
                        break;
                    case -5: // fire
                        if(subPage == 0) {
                            // Topics 0..2 map to text pages 1..3, and scrolling restarts at the
                            // top.
                            subPage = selected + 1;
                            scrollPos = 0;
                            // Dropping the old page first lets it be collected while the new one
                            // is built.
                            lines = null; // enable GC
                            // Soft key labels for a text page, put back to (1, 1) when the page
                            // closes.
                            res.setSoftKeyLabels(0, 1);

                            if(subPage == 1)
                                lines = wrapLines(Localizer.playHelpTexts, res.fontSmall, 214 - res.rightArrow.getHeight());
                            else if(subPage == 2)
                                lines = wrapLines(Localizer.settingsHelpTexts, res.fontSmall, 214 - res.rightArrow.getHeight());
                            else
                                lines = wrapLines(Localizer.keysHelpTexts, res.fontSmall, 214 - res.rightArrow.getHeight());
                        }

                        break;
                    case -2: // down
                        if(subPage == 0) {
                            // There are only three options for help screen
                            if(++selected > 2)
                                selected = 0;
                        }
                        else {
                            // Stops once the last line is at the bottom. Example: 30 lines and 19
                            // visible rows allow `scrollPos` up to 11. Pages shorter than the
                            // window never scroll.
                            if(scrollPos < lines.size() - visibleRows)
                                ++scrollPos;
                        }
                        break;
                    case -1: // up
                        if(subPage == 0) {
                            if(--selected < 0)
                                selected = 2;
                        }
                        else {
                            if(scrollPos > 0)
                                --scrollPos;
                        }
                        break;
                    default:
                        changed = false;
                        break;
                }

                break;

            case 4:  // language menu
                switch(keyCode) {
                    case -11: // menu
                        // As a plain language menu, menu goes back to the title. As the exit
                        // confirmation, menu quits the application.
                        if(!exitPending) {
                            selected = savedSelection;
                            setState(0);
                        }
                        else {
                            MusicQuiz.instance.destroyApp(true);
                            MusicQuiz.instance.notifyDestroyed();
                        }

                        break;
                    case -5: // fire
                    {
                        // Work is done only for a different language. `measureLabels` runs after
                        // the switch because label widths depend on the new texts.
                        if(selected != Localizer.getLanguageIndex()) {
                            Localizer.getInstance().setLanguage(selected);
                            MusicScanner.saveLanguageSettings();
                            board.measureLabels();
                        }
                        else if(exitPending) // save the language also when confirming exit
                            MusicScanner.saveLanguageSettings();

                        // Fire always closes the list, whether or not a language changed.
                        setState(0);
                        selected = savedSelection;

                        // Confirming from the exit prompt does not quit. It locks input, clears
                        // the flag and moves the canvas to its state 1.
                        if(exitPending) { // coming from exit pending state
                            res.inputEnabled = false;
                            exitPending = false;
                            res.setState(1);
                        }
                    }
                        break;
                    case -2: // down
                        // Wraps at `languageCount`, so the list works for any number of languages.
                        if(++selected >= Localizer.languageCount) // All directions wrapping
                            selected = 0;
                        break;
                    case -1: // up
                        if(--selected < 0)
                            selected = Localizer.languageCount - 1;
                        break;
                    default:
                        changed = false;
                        break;
                }

                break;

            case 5:  // statistics
                switch(keyCode) {
                    // Statistics only reacts to the menu key, which returns to the title.
                    case -11: // menu
                        setState(0);
                        selected = savedSelection;
                }

                break;

            case 6: // options of a setting
                switch(keyCode) {
                    case -11: // menu
                        // Cancelling category edits rolls back to the snapshot taken on entry from
                        // state 2.
                        if(setting == 3) {
                            board.restoreCategories();
                        }

                        setState(2);
                        // Game settings rows are in the same order as the settings, so the
                        // setting index is also the row to return to.
                        selected = setting;

                        // `setState(2)` skips the labels while a message is shown. This call sets
                        // them in every case.
                        res.setSoftKeyLabels(1, 1);
                        break;
                    case -5: // fire
                        {
                            // apply changes
                            board.applySetting(setting, selected);

                            // Game settings rows follow the setting order, so the cursor returns
                            // to the edited row.
                            setState(2);
                            selected = setting;
                        }
                        break;
                    case -4: // right
                        // Only for categories. Right only enables and left only disables, so
                        // repeated presses never flip a category back. This matches `paint`, where
                        // disabled items sit in the left column.
                        if(setting == 3 && !board.isCategoryEnabled(selected))
                            board.toggleCategory(selected);
                        break;
                    case -3: // left
                        if(setting == 3 && board.isCategoryEnabled(selected))
                            board.toggleCategory(selected);
                        break;
                    case -2: // down
                        // Wraps at `itemCount`, not `items.length`. Example: 6 player options with
                        // a limit of 3 cycle the cursor through 0, 1, 2.
                        if(++selected == itemCount) // All directions wrapping
                            selected = 0;
                        break;
                    case -1: // up
                        if(--selected < 0)
                            selected = itemCount - 1;
                        break;

                    // `changed` stays true here, so even unused keys redraw this screen.
                    default:
                        break;
                }

            break;
        }

        // Redraws only when the key did something, or when in state 5 or 6.
        if(changed)
            res.render();
    }

    /**
     * Paints the menu.
     * Acts according to state and selected.
     */
    public final void paint(Graphics g) {
        // The full background is redrawn first, so each state only paints its panel on top of it.
        g.drawImage(res.mainBackground, 0, 0, 0);

        g.setFont(res.fontBold);
        switch(state) {
            case 0:  // title screen
                // Six bold rows centred in 297 px. Example: a 20 px font gives (297 - 120) / 2 =
                // 88.
                int titleStart = (297 - (6 * res.fontBold.getHeight())) / 2;
                // The top border is anchored at its bottom so it sits just above the panel. The
                // bottom border hangs just below the panel's last row.
                g.drawImage(res.menuTopBorder, leftX, titleStart, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(res.menuBottomBorder, leftX, titleStart + (6 * res.fontBold.getHeight()), 0);

                // color of the menu
                g.setColor(0xFB9300);

                // Orange panel behind the rows. The highlight and the black text are drawn over
                // it.
                g.fillRect(leftX, titleStart, QuizCanvas.menuWidth,  6 * res.fontBold.getHeight());

                // selection
                g.drawImage(highlight, leftX, titleStart + (selected * res.fontBold.getHeight()), 0);

                g.setColor(0, 0, 0);

                // Row labels are left out while a message is shown, so the message is not drawn
                // over text.
                if(!res.messageShown) {
                    // need to render strings individually to get centering
                    for(int i = 0; i < 6; i++) {
                        g.drawString(Localizer.buttonTexts[i], 120, titleStart + (i * res.fontBold.getHeight()), Graphics.TOP | Graphics.HCENTER);
                    }
                }
                break;
            case 2:  // game settings
            {
                // Each game settings row is a medium-font name line plus a small-font value line.
                // Example: 18 + 14 = 32 px rows, 192 px in all, starting at (297 - 192) / 2 = 52.
                int mainStart = (297 - (6 * (res.fontMedium.getHeight() + res.fontSmall.getHeight()))) / 2;
                g.drawImage(res.menuTopBorder, leftX, mainStart, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(res.menuBottomBorder, leftX, mainStart + (6 * (res.fontMedium.getHeight() + res.fontSmall.getHeight())), 0);

                g.setColor(0xFB9300);
                g.fillRect(leftX, mainStart, QuizCanvas.menuWidth, 6 * (res.fontMedium.getHeight() + res.fontSmall.getHeight()));

                // selection
                g.drawImage(highlightLarge, leftX, mainStart + (selected * (res.fontMedium.getHeight() + res.fontSmall.getHeight())), 0);

                g.setColor(0, 0, 0);

                for(int i = 0; i < 6; i++) {
                    // setting name
                    g.setFont(res.fontMedium);
                    g.drawString(Localizer.quizTexts[i], 120, mainStart + (i * (res.fontMedium.getHeight() + res.fontSmall.getHeight())), Graphics.TOP | Graphics.HCENTER);

                    // current value, with arrows around the selected one
                    g.setFont(res.fontSmall);
                    String label = board.getSettingValue(i);
                    if(i == selected) {
                        // Arrows sit 10 px outside the value's reported width. Example: a 60 px
                        // label gives `arrowX` 40, so the left arrow ends at x 80 and the right
                        // one starts at 160.
                        int arrowX = board.getLabelWidth(i) / 2;
                        arrowX += 10;
                        g.drawImage(res.leftArrow, 120 - arrowX,
                                mainStart + (i + 1) * res.fontMedium.getHeight() + i * res.fontSmall.getHeight() + iconOffset, Graphics.TOP | Graphics.RIGHT);
                        g.drawImage(res.rightArrow, 120 + arrowX,
                                mainStart + (i + 1) * res.fontMedium.getHeight() + i * res.fontSmall.getHeight() + iconOffset, 0);
                    }
                    // The value line starts right under the name line: the row top plus one medium
                    // font height.
                    g.drawString(label, 120, mainStart + (i + 1) * res.fontMedium.getHeight() + i * res.fontSmall.getHeight(), Graphics.TOP | Graphics.HCENTER);
                }
                break;
            }
            case 3: // help
                // If we aren't on the selection page, we're on a text page
                if(subPage == 0) {
                    // Marks help topics whose label is too wide for one line. `splits` counts the
                    // extra rows they need.
                    boolean[] split = { false, false, false };
                    int splits = 0;

                    // labels too wide for the menu are split into two lines
                    for(int i = 0; i < 3; i++) {
                        // The 4 px are left as a margin inside the panel.
                        if(res.fontBold.stringWidth(Localizer.helpTexts[i]) > QuizCanvas.menuWidth - 4) {
                            split[i] = true;
                            splits++;
                        }
                    }

                    // Each split label adds one bold row, and the panel is re-centred for the
                    // total. Example: one split with a 20 px font gives (297 - 80) / 2 = 108.
                    int helpStart = (297 - (3 + splits) * res.fontBold.getHeight()) / 2;

                    g.drawImage(res.menuTopBorder, leftX, helpStart, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawImage(res.menuBottomBorder, leftX, helpStart + res.fontBold.getHeight() * (3 + splits), 0);

                    g.setColor(0xFB9300);
                    g.fillRect(leftX, helpStart, QuizCanvas.menuWidth, res.fontBold.getHeight() * (3 + splits));

                    // `startPos` is the physical row of topic `j`, moving two rows past a split
                    // label. Example: topic 0 split and topic 1 selected puts the highlight on row
                    // 2.
                    int startPos = 0;
                    for(int j = 0; j < (3 + splits); j++) {
                        if(j == selected) {
                            g.drawImage(highlight, leftX, helpStart + (startPos * res.fontBold.getHeight()), 0);
                            if(split[j])
                                g.drawImage(highlight, leftX, helpStart + ((startPos + 1) * res.fontBold.getHeight()), 0);
                            break;
                        }

                        if(split[j])
                            startPos++;
                        startPos++;
                    }

                    g.setColor(0, 0, 0);

                    int index = 0;

                    for(int j = 0; j < 3; j++) {
                        if(split[j]) {
                            // Splits at the first space, so every over-wide topic label needs one.
                            int space = Localizer.helpTexts[j].indexOf(" ");
                            g.drawString(Localizer.helpTexts[j].substring(0, space), 120, helpStart + (index * res.fontBold.getHeight()), Graphics.TOP | Graphics.HCENTER);
                            index++;
                            g.drawString(Localizer.helpTexts[j].substring(space + 1), 120, helpStart + (index * res.fontBold.getHeight()), Graphics.TOP | Graphics.HCENTER);
                            index++;
                        }
                        else {
                            g.drawString(Localizer.helpTexts[j], 120, helpStart + (index * res.fontBold.getHeight()), Graphics.TOP | Graphics.HCENTER);
                            index++;
                        }
                    }
                }
                // Help text page
                else {
                    // Text page panel: 6 px side margins, 228 px wide and `visibleRows` small
                    // lines tall, starting 11 px down.
                    final int y = 11;
                    final int x = 6;
                    final int width = 240 - (x * 2);
                    int i = 0;

                    // draw page borders
                    g.drawImage(res.menuTopBorder, x, y, Graphics.BOTTOM | Graphics.LEFT);
                    // Border images are placed at both left and right corners to span the wide
                    // page.
                    g.drawImage(res.menuTopBorder, x + width, y,  Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawImage(res.menuBottomBorder, x, y + (visibleRows * res.fontSmall.getHeight()), Graphics.TOP | Graphics.LEFT);
                    g.drawImage(res.menuBottomBorder, x + width, y + (visibleRows * res.fontSmall.getHeight()), Graphics.TOP | Graphics.RIGHT);

                    g.setColor(251, 147, 0);
                    // Panel height matches the rows counted in the constructor, so whole lines
                    // always fit.
                    g.fillRect(x, y, width, (visibleRows * res.fontSmall.getHeight()));

                    // draw scroll arrows
                    if(scrollPos < (lines.size() - visibleRows))
                        g.drawRegion(res.leftArrow, 0, 0, res.leftArrow.getWidth(), res.leftArrow.getHeight(), Sprite.TRANS_ROT270, 232, y + (visibleRows * res.fontSmall.getHeight()), Graphics.BOTTOM | Graphics.RIGHT);

                    // The leftArrow image, rotated, acts as the scroll indicators: one points down
                    // at the bottom when lines remain below, one points up at the top once the
                    // page has scrolled.
                    if(scrollPos > 0)
                        g.drawRegion(res.leftArrow, 0, 0, res.leftArrow.getWidth(), res.leftArrow.getHeight(), Sprite.TRANS_ROT90, 232, y, Graphics.TOP | Graphics.RIGHT);

                    g.setColor(0, 0, 0);
                    g.setFont(res.fontSmall);
                    // Draws at most one window of lines from `scrollPos`, fewer at the end of a
                    // short page.
                    int n = Math.min(lines.size(), scrollPos + visibleRows);
                    int lineY = 0;
                    // lines starting with '#' are headings
                    for(i = scrollPos; i < n; i++, lineY++) {
                        // A leading '#' marks a heading. It is dropped and drawn in the medium
                        // font, yet each row keeps the small font's spacing.
                        if(((String)lines.elementAt(i)).startsWith("#")) {
                            g.setFont(res.fontMedium);
                            g.drawString(((String)lines.elementAt(i)).substring(1), x + 9, y + (lineY * res.fontSmall.getHeight()), 0);
                        }
                        else {
                            g.setFont(res.fontSmall);
                            g.drawString((String)lines.elementAt(i), x + 9, y + (lineY * res.fontSmall.getHeight()), 0);
                        }
                    }
                    // Ends with the bold font selected, as the other states leave it.
                    g.setFont(res.fontBold);
                }
                break;
            case 6: // options of a setting
            {
                int col = 0;
                // One extra row for the title, and one more for the column headers of setting 3.
                int rows = items.length + 1;
                // Categories take an extra row for the column headers.
                if(setting == 3)
                    rows++;

                // Title width plus 6 px. If this is over the menu width, the panel widens to fit
                // the title.
                int labelWidth = res.fontBold.stringWidth(Localizer.quizTexts[setting]) + 6;
                if(labelWidth > QuizCanvas.menuWidth) {
                    // title is wider than the menu, use a wider panel
                    col = 1;
                    // `labelWidth` now holds the left margin of the wide panel. Example: a 206 px
                    // title gives (240 - 206) / 2 = 17, so the panel spans x 17 to 223.
                    labelWidth = (240 - labelWidth) / 2;
                }
                // Panel height counts bold rows, although options are spaced by the default font
                // below.
                int startY = (297 - (rows * res.fontBold.getHeight())) / 2;
                if(col == 1) {
                    // uses top left
                    g.drawImage(res.menuTopBorder, labelWidth, startY, Graphics.BOTTOM | Graphics.LEFT);
                    // Borders go at both edges of the wider panel, as with the help page.
                    g.drawImage(res.menuBottomBorder, labelWidth, startY + rows * res.fontBold.getHeight(), 0);

                    // uses top right
                    g.drawImage(res.menuTopBorder, 240 - labelWidth, startY, Graphics.BOTTOM | Graphics.RIGHT);
                    g.drawImage(res.menuBottomBorder, 240 - labelWidth, startY + rows * res.fontBold.getHeight(), Graphics.TOP | Graphics.RIGHT);

                    g.setColor(0xFB9300);
                    g.fillRect(labelWidth, startY, 240 - (2 * labelWidth), rows * res.fontBold.getHeight());
                }
                else {
                    g.drawImage(res.menuTopBorder, leftX, startY, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawImage(res.menuBottomBorder, leftX, startY + rows * res.fontBold.getHeight(), 0);

                    g.setColor(0xFB9300);
                    g.fillRect(leftX, startY, QuizCanvas.menuWidth, rows * res.fontBold.getHeight());
                }

                g.setColor(0, 0, 0);

                g.setFont(res.fontBold);
                g.drawString(Localizer.quizTexts[setting], 120, startY, Graphics.TOP | Graphics.HCENTER);

                // The first option starts one bold row below the title, and one more for setting
                // 3.
                int start = startY + res.fontBold.getHeight();
                if(setting == 3) {
                    // column headers
                    g.setFont(res.fontSmall);
                    // Headers sit over the two category columns at x 75 and 165. Texts 7 and 6
                    // label them.
                    g.drawString(Localizer.quizTexts[7], 75, start + 2, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(Localizer.quizTexts[6], 165, start + 2, Graphics.TOP | Graphics.HCENTER);
                    start += res.fontBold.getHeight();
                }

                // The highlight starts at the wide panel's margin or at the usual left edge.
                g.drawImage(highlight, col != 0 ? labelWidth : leftX, start + (selected * res.fontDefault.getHeight()), 0);

                g.setFont(res.fontDefault);

                for(int i = 0; i < items.length; i++) {
                    if(setting != 3) {
                        // Greying is only switched on. Indices rise and `itemCount` is no more
                        // than the option count, so every later option is past the limit too.
                        if(i >= itemCount)
                            g.setColor(128, 128, 128);

                        g.drawString(items[i], 120, start + (i * res.fontDefault.getHeight()), Graphics.TOP | Graphics.HCENTER);
                    }
                    else {
                        // Disabled categories go in the left column with an arrow pointing right,
                        // enabled ones in the right column with an arrow pointing left. This shows
                        // which key moves the selected one.
                        if(!board.isCategoryEnabled(i)) {
                            g.drawString(items[i], 80, start + (i * res.fontDefault.getHeight()), Graphics.TOP | Graphics.HCENTER);
                            // The arrow offset comes from the setting's label width, so it is the
                            // same for every row.
                            if(selected == i)
                                g.drawImage(res.rightArrow, 80 + board.getLabelWidth(setting) / 2 + 10, start + ((i * res.fontDefault.getHeight()) + iconOffset), Graphics.TOP | Graphics.HCENTER);
                        }
                        else {
                            g.drawString(items[i], 160, start + (i * res.fontDefault.getHeight()), Graphics.TOP | Graphics.HCENTER);
                            if(selected == i)
                                g.drawImage(res.leftArrow, 160 - board.getLabelWidth(setting) / 2 - 10, start + ((i * res.fontDefault.getHeight()) + iconOffset), Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                }
                break;
            }

            case 4:  // language menu
                // Same layout as the title, with one bold row per language.
                int langStart = (297 - (Localizer.languageCount * res.fontBold.getHeight())) / 2;
                g.drawImage(res.menuTopBorder, leftX, langStart, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(res.menuBottomBorder, leftX, langStart + (Localizer.languageCount * res.fontBold.getHeight()), 0);

                // color of the menu
                g.setColor(0xFB9300);

                g.fillRect(leftX, langStart, QuizCanvas.menuWidth,  Localizer.languageCount * res.fontBold.getHeight());

                // selection
                g.drawImage(highlight, leftX, langStart + (selected * res.fontBold.getHeight()), 0);

                g.setColor(0, 0, 0);

                for(int i = 0; i < Localizer.languageCount; i++) {
                    g.drawString(Localizer.localeNames[i], 120, langStart + (i * res.fontBold.getHeight()), Graphics.TOP | Graphics.HCENTER);
                }
                break;

            case 5:  // statistics display menu
                Font defFont = res.fontDefault;
                Font boldFont = res.fontBold;
                // Nine bold rows: title, total, then four tag lines and three distinct-value
                // lines, centred in 297 px.
                int panelStart = (297 - (9 * boldFont.getHeight())) / 2;
                g.drawImage(res.menuTopBorder, 5, panelStart, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(res.menuTopBorder, 235, panelStart, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawImage(res.menuBottomBorder, 5, (panelStart + (9 * boldFont.getHeight())), Graphics.TOP | Graphics.LEFT);
                g.drawImage(res.menuBottomBorder, 235, (panelStart + (9 * boldFont.getHeight())), Graphics.TOP | Graphics.RIGHT);

                g.setColor(0xFB9300);

                g.fillRect(5, panelStart, 230, (9 * res.fontBold.getHeight()));

                g.setColor(0, 0, 0);

                g.setFont(boldFont);

                // The heading reuses the title-screen label for this menu.
                g.drawString(Localizer.buttonTexts[4], 120, panelStart, Graphics.TOP | Graphics.HCENTER);

                int msgPos = panelStart + boldFont.getHeight();
                g.drawString(Localizer.statsTexts[0], 8, msgPos, 0);

                msgPos = msgPos + boldFont.getHeight();

                // With no counted tracks only the total line and a "0" are drawn.
                if(stats[0] > 0) {

                    // Labels 1..4 go on rows 2, 3, 5 and 7. The gaps after labels 2..4 leave room
                    // for the distinct-value labels.
                    for(int i = 1; i < 5; i++) {
                        g.drawString(Localizer.statsTexts[i], 13, msgPos, 0);

                        if(i == 1)
                            msgPos += boldFont.getHeight();
                        else
                            msgPos += boldFont.getHeight() * 2;
                    }

                    g.setFont(defFont);

                    // (297 - h) / 2 is row 4 of the panel, up to integer rounding. Labels 5..7
                    // therefore land on rows 4, 6 and 8, between labels 2..4.
                    panelStart = (297 - boldFont.getHeight()) / 2;
                    for(int i = 5; i < 8; i++) {
                        g.drawString(Localizer.statsTexts[i], 18, panelStart, 0);
                        panelStart += boldFont.getHeight() * 2;
                    }

                    // Values start on the total's row, so value `i` is right-aligned on row `i` +
                    // 1, next to its label.
                    msgPos = (297 - (7 * boldFont.getHeight())) / 2;
                    for(int i = 0; i < 8; i++) {
                        String value = Integer.toString(stats[i]);
                        // Tag counts get a share of all tracks, using integer division. Example:
                        // 40 tagged of 50 tracks shows "(80%) 40". Distinct counts stay bare
                        // numbers.
                        if(i == 1 || i == 2 || i == 4 || i == 6) {
                            if(stats[0] != 0)
                                value = "(" + Integer.toString(100 * stats[i] / stats[0]) + "%) " + value;
                        }

                        g.drawString(value, 232, msgPos, Graphics.TOP | Graphics.RIGHT);
                        msgPos += boldFont.getHeight();
                    }
                }
                else {
                    g.setFont(defFont);
                    // Drawn near the top-left corner instead of in the panel.
                    g.drawString("0", 120, 5, 0);
                }
                break;
        }

        // Loaded and total track counts, hidden while exit is pending or while loading.
        if(showCounter && !exitPending && !res.loading) {
            g.setColor(255, 255, 255);
            g.setFont(res.fontSmall);
            // Loaded over total scanned track counts, bottom-centred in white.
            g.drawString(Integer.toString(MusicScanner.loadedCount) + "/" + Integer.toString(MusicScanner.trackCount), 120, 297, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Shows the exit confirmation menu.
     */
    public final void showExitConfirm() {
        // Opens the language list as an exit prompt with input unlocked.
        res.setSoftKeyLabels(1, 0);
        res.inputEnabled = true;
        // Must be set before `setState(4)`, which reads it to choose the exit soft key labels.
        exitPending = true;
        setState(4);
    }

    /**
     * Sets the current state of the menu.
     *
     * @param state a state.
     */
    public final void setState(int state) {
        // Set before the switch so that anything reading `state` during the refresh already sees
        // the new screen.
        this.state = state;

        switch(state) {
            case 0:
                res.setSoftKeyLabels(1, 4);
                break;

            case 2:
                // count the songs so that the counter is up to date
                board.countUsableSongs();

                // While a message is shown its own soft key labels stay in place.
                if(!res.messageShown)
                    res.setSoftKeyLabels(1, 1);
                break;

            case 4:
                // The same list shows different labels depending on whether it is confirming exit.
                if(exitPending)
                    res.setSoftKeyLabels(1, 2);
                else
                    res.setSoftKeyLabels(1, 1);
                break;

            case 5:
                // The statistics are loaded again only when the count of loaded songs has changed,
                // as after a game removed the songs it couldn't play; other visits reuse them.
                if(stats[0] != MusicScanner.loadedCount) // Load stats into memory
                    loadStats();

                // Reload happens first, so the screen paints current numbers.
                res.setSoftKeyLabels(0, 1);
                break;

            case 3:
                // Help always opens on the topic list at the top.
                subPage = 0;
                scrollPos = 0;
                res.setSoftKeyLabels(1, 1);
                break;

            case 6:
                // Categories use a different left label because their screen toggles items as well
                // as choosing one.
                if(setting == 3)
                    res.setSoftKeyLabels(2, 1);
                else
                    res.setSoftKeyLabels(1, 1);
                break;

            default:
                break;
        }
    }

    /**
     * Brings `itemCount` back into line with the board's current player or question limit while
     * their options are open. Other settings keep the full option count.
     */
    public final void refreshItemCount() {
        if(state == 6) {
            if(setting == 0)
                itemCount = board.getPlayerLimit();
            else if(setting == 2)
                itemCount = board.getQuestionLimit();
        }
    }

    /**
     * Loads statistics data into memory.
     */
    public final void loadStats() {
        // first reset the array
        for(int i = 0; i < 8; i++)
            stats[i] = 0;

        // A null track list leaves every statistic at zero.
        TrackTags[] tracks = MusicScanner.getTracks();
        if(tracks != null) { // only go through if there's any songs to count
            int[] tagCounts = new int[3];  // counts distinct tags
            // One slot per track is enough, since each track can add at most one new distinct
            // value per tag.
            String[][] tags = new String[3][tracks.length];

            tagCounts[0] = 0;
            tagCounts[1] = 0;
            tagCounts[2] = 0;

            for(int i = 0; i < tracks.length; ++i) {
                if(tracks[i] != null) {
                    // Only non-null entries count as tracks, so gaps in the array are skipped.
                    ++stats[0];
                    if(tracks[i].getTag(0) != null)
                        ++stats[1];

                    for(int j = 1; j < 4; j++) {
                        String value = tracks[i].getTag(j);
                        if(value != null) {
                            // Tag j (1..3) counts into slot 2j and its distinct values into slot
                            // 2j + 1. Tag 0 is counted in slot 1 only.
                            stats[j * 2]++;
                            boolean isNew = true;

                            for(int k = 0; k < tagCounts[j - 1]; ++k) {
                                // Values are compared ignoring case, by a linear scan of the
                                // values seen so far. Example: "Rock", "rock" and "Pop" count 3
                                // tagged tracks and 2 distinct values.
                                if(value.equalsIgnoreCase(tags[j - 1][k])) { // already included
                                    isNew = false;
                                    break;
                                }
                            }

                            // add distinct tag value
                            if(isNew) {
                                tags[j - 1][tagCounts[j - 1]] = value;
                                ++tagCounts[j - 1];
                            }
                        }
                    }
                }
            }

            // Distinct totals are stored once, after every track has been seen.
            stats[3] = tagCounts[0];
            stats[5] = tagCounts[1];
            stats[7] = tagCounts[2];
        }

        // just in case
        System.gc();
    }

    /**
     * Wraps a string array to create a multiline Vector.
     *
     * @param texts array of original texts (1 for each line).
     * @param font font to measure the texts.
     * @param columnWidth width of the output column.
     */
    private static Vector wrapLines(String[] texts, Font font, int columnWidth) {
        // Turns each source text into one or more lines no wider than `columnWidth` in `font`.
        // Empty texts become empty lines, which keeps paragraph gaps on the help pages.
        Vector result = new Vector();
        // Chooses by the active locale file name: names starting with "zh" wrap per character, all
        // others wrap at spaces.
        if(Localizer.localeFiles[Localizer.getLanguageIndex()].startsWith("zh")) {
            // Character wrapping for Chinese
            for(int i = 0; i < texts.length; i++) {
                // keep empty lines
                if(texts[i].compareTo("") == 0) {
                    // An empty input gives exactly one empty output line.
                    result.addElement("");
                    continue;
                }

                String s = texts[i];
                String temp = "";

                for(int j = 0; j < s.length(); j++) {
                    String thischar = s.substring(j, j + 1);

                    // A line is emitted as soon as the next character would overflow it, and that
                    // character starts the next line.
                    if(font.stringWidth(temp) + font.stringWidth(thischar) > columnWidth) {
                        result.addElement(temp);
                        temp = "";
                    }
                    temp += thischar;
                }

                // Any leftover characters become the text's last line.
                if(temp.length() == 0)
                    continue;

                result.addElement(temp);
            }
        }
        else {
            // Word wrapping
            for(int i = 0; i < texts.length; i++) {
                // keep empty lines
                if(texts[i].compareTo("") == 0) {
                    result.addElement("");
                    continue;
                }

                // Each pass of the outer loop cuts one line off the front of `remaining`.
                String remaining = texts[i];

                // continue until we run out of string
                while(remaining.length() > 0) {
                    String curline = "";
                    int lastPos = -1;
                    // Lets the code detect later that no word was consumed, meaning the first word
                    // alone was too wide.
                    int oldLen = remaining.length();

                    // will continue until we run out of space, or we break
                    while(font.stringWidth(curline) <= columnWidth) {
                        // found space
                        if(lastPos != -1) {
                            // Removes the word added in the previous pass, now known to fit. An
                            // overflowing word is never removed, so it stays for the next line.
                            remaining = remaining.substring(lastPos + 1); // remove first word
                        }

                        // Word boundaries are single spaces, and each word is added with its
                        // trailing space.
                        lastPos = remaining.indexOf(" ");

                        if(lastPos != -1) { // have space
                            curline += remaining.substring(0, lastPos + 1);
                        }
                        else { // last word
                            curline += remaining;
                            break;
                        }
                    }

                    // Example: "the quick brown fox" where "the quick brown " is too wide.
                    // `remaining` is already "brown fox", so the else branch runs and the line
                    // becomes "the quick".
                    if(oldLen == remaining.length() && font.stringWidth(curline) > columnWidth) { // edge case, first word won't fit in columnWidth
                        // Here `curline` is a prefix of `remaining`, so this drops it. The loop
                        // below hands back characters until the line fits.
                        remaining = remaining.substring(curline.length()); // curline is still the start of remaining
                        // Moves the last character back to the front of `remaining` until the
                        // partial word fits.
                        while(font.stringWidth(curline) > columnWidth) { // character wrap word
                            String temp = curline.substring(curline.length() - 1);
                            curline = curline.substring(0, curline.length() - 1);
                            remaining = temp + remaining;
                        }
                    }
                    else {
                        // The last word was appended: the line ends the text if it fits. Otherwise
                        // the word is cut off and stays in `remaining`.
                        if(lastPos == -1) { // check for max characters on last line
                            if(font.stringWidth(curline) <= columnWidth) {
                                remaining = "";
                            }
                            else {
                                // `remaining` still equals that last word, so its length is
                                // exactly what to cut.
                                curline = curline.substring(0, curline.length() - remaining.length()); // the rest goes to the next line
                            }
                        }
                        else {
                            // Removes the overflowing word and its space, `lastPos` + 1
                            // characters, from the end of the line.
                            curline = curline.substring(0, curline.length() - lastPos - 1); // drop the last word, it stays in remaining
                        }
                    }

                    // trim 1st and last character's whitespace
                    while(true) {
                        // Leading and then trailing spaces are stripped, always keeping at least
                        // one character.
                        if(curline.length() > 1 && curline.substring(0, 1).equals(" ")) {
                            curline = curline.substring(1);
                            continue;
                        }

                        while(curline.length() > 1 && curline.substring(curline.length() - 1).equals(" "))
                            curline = curline.substring(0, curline.length() - 1);

                        break;
                    }

                    // add line
                    result.addElement(curline);
                }
            }
        }

        // just in case
        System.gc();
        // The caller stores this in `lines` and scrolls it by `scrollPos` in steps of
        // `visibleRows`.
        return result;
    }
}
