/*
 * Runs a timed, multiple-choice music quiz for one to five players: it indexes tagged tracks from
 * MusicScanner by four tag categories, picks a song plus four decoy values, plays the song through
 * a MIDP media Player and scores each answer by the time left. resetGame calls generateQuestion,
 * and update then counts transitionTimer down to the intro screen (phase 0). A confirm key sets
 * startPending, update starts the player, and playerUpdate's started event sets startTime, after
 * which update advances elapsed. An answer key or the timeout runs finishQuestion, which shows the
 * result (phase 2) and prepares the next question, or ranks the players once the last round is
 * done. The flags busy, paused, menuOpen and pendingFinish decide which keys and ticks act. The
 * settings methods change player count, time limit, question count, categories, random start and
 * the doubling penalty, check them against the usable song count, and pack them into six bytes.
 */
package unnamed;

import java.io.InputStream;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

//---------------------------
public final class QuizBoard implements PlayerListener   // Gameplay logic handler
{
   /**
    * Counts update() ticks before the next screen: resetGame sets it to 1 and finishQuestion to
    * 20; when it reaches zero, update shows the intro of the next question or the final results.
    */
   private int transitionTimer;
   /**
    * answerShown stops update from advancing the clock, startPending tells the next update to
    * start the player, and paused makes both update and handleKey return at once.
    */
   private boolean answerShown, startPending, paused;
   /**
    * lastSourceVersion holds MusicScanner.loadedCount from the last rebuild in refreshSongs; the
    * initial -1 makes the first call always rebuild.
    */
   private int phase = -1, lastSourceVersion = -1;  // phase: 0=question intro, 1=answering, 2=result
   public boolean menuOpen;
   /**
    * scrollPos is the first visible row of the final results; maxScroll of -1 means paint has not
    * yet measured how far the list can scroll.
    */
   private int scrollPos, maxScroll = -1;
   /**
    * While true, handleKey ignores every key; it covers loading a question, waiting for the
    * started event and the result display.
    */
   private boolean busy;
   /**
    * Set to 250 ms after each started event; stopPlayer waits until this moment before closing the
    * player.
    */
   private long earliestStop;
   /**
    * Set by pausePlayback and cleared by resumePlayback; resumePlayback checks it again after its
    * one-second wait, so a pause that arrives during the wait cancels the restart.
    */
   private boolean pauseRequested;

   private QuizCanvas canvas;
   private Random random;
   private Player player;
   private InputStream stream;
   /**
    * Answer time per question in milliseconds, chosen by timeLimitIndex; -1 makes generateQuestion
    * draw a limit of 5 to 15 seconds.
    */
   private static final int[] timeLimits = { 5000, 7000, 10000, 15000, 30000, -1 };
   /**
    * Rounds per player, chosen by questionCountIndex; a game asks playerCount times this many
    * questions.
    */
   private static final int[] questionCounts = { 3, 5, 7, 10, 20, 30, 40, 50 };

   /**
    * selectedCategory is 0 to 3 when exactly that one category is enabled, and 4 when a mix of
    * categories is active.
    */
   private int playerCount = 1, questionCountIndex = 2, timeLimitIndex = 1, selectedCategory;
   /**
    * categoryEnabled is the live selection; savedCategories keeps the mix while the cycle steps
    * through single categories; backupCategories is the snapshot taken by saveCategories and put
    * back by restoreCategories.
    */
   private boolean[] categoryEnabled, savedCategories, backupCategories;
   private int backupSelection;
   private int categorySteps;  // Category steps made for one key press; five go round once
   private boolean randomStart, doublePenalty = true;
   /**
    * currentPlayer is 1-based and indexes the per-player arrays as currentPlayer - 1; round is
    * 1-based and becomes -1 once the final results are shown; elapsed and durationMs are
    * milliseconds.
    */
   private int currentPlayer = 1, round = 1, elapsed, durationMs;
   /**
    * Start offset within the track in microseconds, the unit of Player.setMediaTime.
    */
   private long mediaStart;
   /**
    * mistakes counts wrong picks on the current question; questionCategory is the tag category (0
    * to 3) being asked.
    */
   private int mistakes, questionCategory;
   /**
    * scores is indexed by player (0-based); rankOrder lists player indices from highest to lowest
    * score, and -1 marks an unfilled place.
    */
   private int[] scores, rankOrder;
   private int lastRoundScore;
   private long startTime;
   /**
    * selectedOption is the highlighted row (0 to 4) and correctOption the row holding the answer;
    * scoreDivisor starts at 1 each question and doubles on every wrong pick when doublePenalty is
    * on.
    */
   private int selectedOption, correctOption, currentSongIndex, scoreDivisor = 1;
   private int[] labelWidths;
   private int skippedSongs;
   /**
    * Integer track indices whose stream or player could not be opened; abortRound hands them to
    * MusicScanner.removeTracks.
    */
   private Vector skippedList;
   /**
    * Per-player tallies with five slots, one for each possible player, indexed by currentPlayer -
    * 1.
    */
   private int[] correctCounts, wrongCounts;
   /**
    * Fastest single answer in milliseconds and its 1-based player; 999999 is the starting value,
    * so any real answer beats it.
    */
   private int bestTime, bestTimePlayer;
   private int[] totalTimes;
   private int bestScore, bestScorePlayer;
   private String answerText;
   private int answerIndex;
   /**
    * allIndices[cat] lists every track index that has a tag in category cat; it stays null for
    * categories marked unusable.
    */
   private int[][] allIndices;
   private boolean[] categoryUsable;
   private int usableSongCount;
   /**
    * categoryCounts holds, per enabled and usable category, how many tracks can be asked;
    * usedCounts holds how many tracks with that tag have already been asked this game.
    */
   private int[] categoryCounts, usedCounts;
   /**
    * distinctIndices[cat] holds one track index per tag value, compared case-insensitively: the
    * first track found with each value.
    */
   private int[][] distinctIndices;
   private boolean[] songUsed;
   /**
    * For each of the five option rows, an index into distinctIndices[questionCategory]; -1 marks a
    * row that is still empty while options are being filled.
    */
   private int[] optionSlots;
   private boolean[] optionAvailable;
   private String[] optionTexts;
   private Image bgImage, highlightImage, titleBarImage, holeBigImage, timeBarImage, dimOverlayImage;
   private Image[] numberImages;
   private int numberYOffset;
   /**
    * Set when time runs out with the in-game menu open; the score is then settled when the menu
    * closes or the game is left.
    */
   private boolean pendingFinish;
   /**
    * Playback position in microseconds, saved by pausePlayback and restored by resumePlayback.
    */
   private long savedMediaTime;
   private String mimeType;
   //----------
   public QuizBoard(QuizCanvas parentCanvas, byte[] settings)
   {
      // canvas and labelWidths must be set before measureLabels runs, since it reads
      // canvas.fontSmall and writes into labelWidths.
      canvas = parentCanvas;
      random = new Random(new Date().getTime());   // Controls which song chosen, and which text option will contain the correct answer
      labelWidths = new int[6];
      measureLabels();
      correctCounts = new int[5];
      wrongCounts = new int[5];
      totalTimes = new int[5];
      optionSlots = new int[5];
      optionAvailable = new boolean[5];
      categoryEnabled = new boolean[4];
      backupCategories = new boolean[4];
      savedCategories = new boolean[] { true, true, true, true };
      categoryCounts = new int[4];
      usedCounts = new int[4];
      categoryUsable = new boolean[4];
      categoryEnabled[0] = true;  // Default to only the first category
      categoryEnabled[1] = false;
      categoryEnabled[2] = false;
      categoryEnabled[3] = false;
      scores = new int[5];
      rankOrder = new int[5];
      optionTexts = new String[5];
      skippedList = new Vector(8, 8);

      //===============Settings Initialization
      playerCount = settings[0];
      // Settings bytes use the layout saveSettings writes: 0 player count, 1 time-limit index, 2
      // question-count index, 3 category bit mask, 4 random start, 5 double penalty; the array
      // must hold at least six bytes.
      timeLimitIndex = settings[1];
      questionCountIndex = settings[2];
      // A zero mask keeps the default of only the first category enabled.
      if (settings[3] != 0)
      {
         categoryEnabled[0] = (settings[3] & 1) != 0;
         categoryEnabled[1] = (settings[3] & 2) != 0;
         categoryEnabled[2] = (settings[3] & 4) != 0;
         categoryEnabled[3] = (settings[3] & 8) != 0;
         // A mask with exactly one bit set selects that single category, e.g. 4 gives
         // selectedCategory 2; any other mask, e.g. 5 (bits 0 and 2), is a mix and becomes
         // selectedCategory 4, with the mix copied into savedCategories so that cycling can bring
         // it back.
         if (settings[3] == 1)
         {
            selectedCategory = 0;
         }
         else if (settings[3] == 2)
         {
            selectedCategory = 1;
         }
         else if (settings[3] == 4)
         {
            selectedCategory = 2;
         }
         else if (settings[3] == 8)
         {
            selectedCategory = 3;
         }
         else
         {
            selectedCategory = 4;
            savedCategories[0] = categoryEnabled[0];
            savedCategories[1] = categoryEnabled[1];
            savedCategories[2] = categoryEnabled[2];
            savedCategories[3] = categoryEnabled[3];
         }
      }
      // Only the exact value 1 turns these flags on; any other byte turns them off.
      randomStart = settings[4] == 1;
      doublePenalty = settings[5] == 1;

      // Any exception while loading images is only printed, so images not yet loaded stay null.
      try
      {
         bgImage          = Image.createImage("/game_bg.png");
         highlightImage   = Image.createImage("/highlight.png");
         titleBarImage    = Image.createImage("/titlebar.png");
         holeBigImage     = Image.createImage("/hole_big.png");
         timeBarImage     = Image.createImage("/hole_time.png");
         numberImages = new Image[5];
         for (int n = 0; n < 5; ++n)
         {
            numberImages[n] = Image.createImage("/" + (n + 1) + ".png");
         }
         // Centres each number image in a 25-pixel option row; e.g. a 15-pixel-tall digit gets an
         // offset of (25 - 15) / 2 = 5.
         numberYOffset = (25 - numberImages[0].getHeight()) / 2;
         // 16 x 20 = 320 pixels, each set to white with an alpha of 0x80, giving a
         // half-transparent tile that paint repeats over the whole screen.
         int[] dimPixels = new int[256 + 64];
         for (int n = 0; n < dimPixels.length; ++n)
         {
            dimPixels[n] = 0x80ffffff;
         }
         // The last argument makes createRGBImage keep the alpha channel, so the tile blends
         // instead of covering.
         dimOverlayImage = Image.createRGBImage(dimPixels, 16, 20, true);
      }
      catch (Exception e) { e.printStackTrace(); }
   }
   //----------
   public final void refreshSongs()   // Re-populate list of what songs will be used this time
   {
      // The skipped count resets on every call, even when the early returns below leave the index
      // arrays unchanged.
      TrackTags[] tracks = MusicScanner.getTracks();
      skippedSongs = 0;
      if (tracks == null)
      {
         return;
      }
      if (MusicScanner.loadedCount == lastSourceVersion)  // Don't re-populate the lists if the collection hasn't changed
      {
         return;
      }
      // The arrays are rebuilt from scratch and sized to the current track array, so every old
      // index is dropped.
      lastSourceVersion = MusicScanner.loadedCount;
      distinctIndices = null;
      distinctIndices = new int[4][];
      allIndices = null;
      allIndices = new int[4][];
      songUsed = null;
      songUsed = new boolean[tracks.length];
      // For each category, one pass over all tracks collects every tagged track into tempAll and
      // keeps a track in tempDistinct only if no earlier kept track has the same value, ignoring
      // case.
      for (int cat = 0; cat < 4; ++cat)
      {
         int distCount = 0;
         int allCount = 0;
         int[] tempDistinct = new int[tracks.length];
         int[] tempAll = new int[tracks.length];
         for (int song = 0; song < tracks.length; ++song)
         {
            if (tracks[song] != null && tracks[song].getTag(cat) != null)   // This song has this category
            {
               tempAll[allCount] = song;
               ++allCount;
               boolean unique = true;

               for (int n = 0; n < distCount; ++n)
               {
                  if (tracks[song].getTag(cat).equalsIgnoreCase(tracks[tempDistinct[n]].getTag(cat)))
                  {
                     unique = false;
                     break;
                  }
               }
               if (unique)
               {
                  tempDistinct[distCount] = song;
                  ++distCount;
               }
            }
         }
         // Five different values are needed to fill the five option rows with distinct answers;
         // e.g. a collection with only four distinct artists leaves that category unusable and its
         // arrays null.
         if (distCount < 5)
         {
            categoryUsable[cat] = false;
         }
         else
         {
            // Copying into exact-size arrays makes .length equal to the count, which
            // generateQuestion relies on when drawing random indices.
            distinctIndices[cat] = new int[distCount];
            allIndices[cat] = new int[allCount];
            for (int n = 0; n < distCount; ++n)
            {
               distinctIndices[cat][n] = tempDistinct[n];
            }
            for (int n = 0; n < allCount; ++n)
            {
               allIndices[cat][n] = tempAll[n];
            }
            categoryUsable[cat] = true;
         }
      }
      System.gc();
      // Usability may have changed, so the per-category counts are recomputed straight away.
      countUsableSongs();
   }
   //----------
   public final void countUsableSongs()   // Figure out which are compatible with the currently selected criteria
   {
      // Derives usableSongCount and categoryCounts from categoryEnabled and categoryUsable; the
      // settings methods call it after every change that affects the song requirement.
      TrackTags[] tracks = MusicScanner.getTracks();
      usableSongCount = 0;
      categoryCounts[0] = categoryCounts[1] = categoryCounts[2] = categoryCounts[3] = 0;

      if (tracks == null)
      {
         return;
      }

      // A track adds one to usableSongCount if any enabled, usable category has its tag, but adds
      // one to every such categoryCounts entry, so the category counts can sum to more than
      // usableSongCount.
      for (int song = 0; song < tracks.length; ++song)
      {
         if (tracks[song] != null)
         {
            boolean usable = false;
            for (int cat = 0; cat < 4; ++cat)
            {
               if (categoryEnabled[cat] && categoryUsable[cat] && tracks[song].getTag(cat) != null)
               {
                  usable = true;
                  ++categoryCounts[cat];
               }
            }
            if (usable)
            {
               ++usableSongCount;
            }
         }
      }

      // With category 0 active, four songs are taken off both totals; generateQuestion accepts
      // only songs not yet asked as category 0 decoys. E.g. 20 titled songs count as 16.
      if (categoryEnabled[0] && categoryUsable[0])
      {
         usableSongCount -= 4;
         categoryCounts[0] -= 4;
      }
   }
   //----------
   public final boolean hasEnoughSongs()
   {
      // E.g. two players at questionCountIndex 2 (7 questions) need 14 usable songs.
      return usableSongCount >= playerCount * questionCounts[questionCountIndex];
   }
   //----------
   public final int getPlayerLimit()
   {
      // Returns the largest player count, from 0 to 5, that the songs cover at the current
      // question count; e.g. 20 songs with 7 questions passes for 1 and 2 players, fails at 3 (21
      // > 20) and returns 2.
      int n;
      for (n = 0; n < 5; ++n)
      {
         if (usableSongCount < (n + 1) * questionCounts[questionCountIndex])
         {
            return n;
         }
      }
      return n;
   }
   //----------
   public final int getQuestionLimit()
   {
      // Returns the number of leading questionCounts entries the songs cover for the current
      // player count, so the highest affordable index is the result minus one; e.g. two players
      // with 25 songs cover 3, 5, 7 and 10 questions, fail at 20 (40 songs) and return 4.
      int n;
      for (n = 0; n < questionCounts.length; ++n)
      {
         if (usableSongCount < playerCount * questionCounts[n])
         {
            return n;
         }
      }
      return n;
   }
   //----------
   public final int getRequiredSongCount()
   {
      // Same product hasEnoughSongs compares against.
      return playerCount * questionCounts[questionCountIndex];
   }
   //----------
   public final boolean resetGame()  // Returns false when no first question could be prepared
   {
      // phase -1 makes paint draw nothing until update moves to the first intro screen.
      phase = -1;
      startPending = false;
      answerShown = false;
      menuOpen = false;
      pendingFinish = false;

      // songUsed must already exist, so refreshSongs has to have run with a non-null track list
      // before a game starts.
      for (int n = 0; n < songUsed.length; ++n)
      {
         songUsed[n] = false;
      }
      usedCounts[0] = usedCounts[1] = usedCounts[2] = usedCounts[3] = 0;

      for (int n = 0; n < playerCount; ++n)
      {
         scores[n] = 0;
         // -1 marks every place as unfilled, which rankPlayers needs in order to treat every
         // player as not yet ranked.
         rankOrder[n] = -1;
      }
      scrollPos = 0;
      maxScroll = -1;
      correctCounts[0] = correctCounts[1] = correctCounts[2] = correctCounts[3] = correctCounts[4] = 0;
      wrongCounts[0] = wrongCounts[1] = wrongCounts[2] = wrongCounts[3] = wrongCounts[4] = 0;
      bestTime = 999999;
      bestTimePlayer = -1;
      totalTimes[0] = totalTimes[1] = totalTimes[2] = totalTimes[3] = totalTimes[4] = 0;
      bestScore = -1;
      bestScorePlayer = -1;
      round = 1;
      currentPlayer = 1;
      generateQuestion();
      if (phase == 2)  // generateQuestion gave up, and abortRound went back to the menu
      {
         return false;
      }
      // A timer of 1 makes the very next update switch to the intro screen (phase 0) and clear
      // busy.
      transitionTimer = 1;
      canvas.setSoftKeyLabels(0, 0);
      busy = true;
      return true;
   }
   //----------
   public final void handleKey(int keyCode)
   {
      // Set to false by branches that change nothing on screen, so render is skipped for them.
      boolean refresh = true;

      // The menu key is ignored too while paused or busy.
      if (paused || busy)
      {
         return;
      }

      if (keyCode == -11)  // Toggles the in-game menu
      {
         // Closing the menu restores the soft keys of the current phase; if time ran out while the
         // menu was open, the deferred scoring runs now.
         if (menuOpen)
         {
            if (phase == 1)
            {
               if (pendingFinish)
               {
                  pendingFinish = false;
                  finishQuestion();
               }
               else
               {
                  canvas.setSoftKeyLabels(1, 2);
               }
            }
            else
            {
               if (phase == 0)
               {
                  canvas.setSoftKeyLabels(2, 2);
               }
            }
            menuOpen = false;
         }
         else
         {
            // On the final results screen the menu key leaves for the menu state directly instead
            // of opening the in-game menu.
            if (phase == 2 && round == -1)
            {
               canvas.setSoftKeyLabels(1, 4);
               canvas.setState(1);
               abortRound();
               MusicScanner.resume();
            }
            else
            {
               menuOpen = true;
               canvas.setSoftKeysIf(3, 3, true);
            }
         }
      }
      else if (menuOpen)
      {
         // While the in-game menu is open, only the confirm key (-5) acts, and it leaves the game.
         if (keyCode == -5)
         {
            if (pendingFinish)
            {
               // finishQuestion runs while pendingFinish is still true, so it skips generating a
               // new question because the game is being left; the flag is cleared only afterwards.
               finishQuestion();
               pendingFinish = false;
            }
            menuOpen = false;
            paused = false;
            canvas.setSoftKeyLabels(1, 4);
            canvas.setState(1);
            abortRound();
            MusicScanner.resume();
         }
      }
      else if (phase == 0 && keyCode == -5)
      {
         busy = true;
         canvas.setSoftKeyLabels(1, 2);
         phase = 1;
         startPending = true;
         refresh = false;
      }
      else if (phase == 2 && round == -1)
      {
         if (keyCode == -5)
         {
            canvas.setSoftKeyLabels(1, 4);
            canvas.setState(1);
            abortRound();
            MusicScanner.resume();
         }
         else if (keyCode == -1)
         {
            if (scrollPos > 0)
            {
               --scrollPos;
            }
         }
         else if (keyCode == -2)
         {
            if (scrollPos < maxScroll)
            {
               ++scrollPos;
            }
         }
      }
      else if (phase == 1)
      {
         switch (keyCode)
         {
            case -5:  //Submit the current option as the answer
            {
               // A wrong pick with fewer than three earlier mistakes counts against the player,
               // halves the possible score when doublePenalty is on, removes that row and moves
               // the cursor to the next remaining row. A correct pick, or any pick after three
               // mistakes, ends the question. E.g. correct after two wrong picks with the penalty
               // gives divisor 4.
               if(selectedOption != correctOption && mistakes != 3)
               {
                  ++mistakes;
                  ++wrongCounts[currentPlayer - 1];
                  if(doublePenalty)
                  {
                     scoreDivisor *= 2;
                  }
                  optionAvailable[selectedOption] = false;
                  while(!optionAvailable[selectedOption])  // Move to the next remaining option, wrapping around
                  {
                     ++selectedOption;
                     if (selectedOption > 4)
                     {
                        selectedOption = 0;
                     }
                  }
               }
               else{
                  // On the fourth pick a wrong answer raises mistakes to 4, which makes
                  // finishQuestion score zero.
                  if(selectedOption != correctOption)
                  {
                     ++mistakes;
                     ++wrongCounts[currentPlayer - 1];
                  }
                  finishQuestion();
               }
            }
            break;
            case -2:
            {
               ++selectedOption; // Scroll down one row
               // The skip loop always ends, since only rows that are not the correct one are ever
               // removed, so at least that row stays available.
               boolean inRange = selectedOption <= 4;
               while(true)
               {
                  if(!inRange)
                  {
                     selectedOption = 0;  // Wrap around to the top
                     inRange = true;
                  }
                  else if(!optionAvailable[selectedOption])
                  {
                     ++selectedOption;
                     inRange = selectedOption <= 4;
                  }
                  else{
                     break;
                  }
               }
            }
            break;
            case -1:
            {
               --selectedOption; // Scroll up one row
               // Mirror of the downward move: removed rows are skipped, and going past row 0 wraps
               // to row 4.
               boolean inRange = selectedOption >= 0;
               while(true)
               {
                  if(!inRange)
                  {
                     selectedOption = 4;  // Wrap around to the bottom
                     inRange = true;
                  }
                  else if(!optionAvailable[selectedOption])
                  {
                     --selectedOption;
                     inRange = selectedOption >= 0;
                  }
                  else{
                     break;
                  }
               }
            }
            break;
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            {
               // KEY_NUM1 to KEY_NUM5 are the consecutive character codes of '1' to '5', so the
               // difference gives the row index 0 to 4.
               int shortcutOption = keyCode - Canvas.KEY_NUM1;
               // A number key for a removed row does nothing to the question, though the screen is
               // still redrawn.
               if(optionAvailable[shortcutOption])
               {
                  if(shortcutOption != correctOption && mistakes != 3)
                  {
                     ++mistakes;
                     ++wrongCounts[currentPlayer - 1];
                     if(doublePenalty)
                     {
                        scoreDivisor *= 2;
                     }
                     optionAvailable[shortcutOption] = false;
                     // The cursor moves only if it sat on the row just removed; it then goes to
                     // the next remaining row, wrapping at 4.
                     while(!optionAvailable[selectedOption])
                     {
                        ++selectedOption;
                        if (selectedOption > 4)
                        {
                           selectedOption = 0;
                        }
                     }
                  }
                  else{
                     if(shortcutOption != correctOption)
                     {
                        ++mistakes;
                        ++wrongCounts[currentPlayer - 1];
                     }
                     finishQuestion();
                  }
               }
            }
            break;

            default:
               // Other keys during answering change nothing, so no redraw.
               refresh = false;
            break;
         }
      }
      else
      {
         refresh = false;
      }

      if (refresh)
      {
         canvas.render();
      }
   }
   //----------
   public final void paint(Graphics g)
   {
      // While the canvas shows a message, the board draws nothing, leaving the message on screen.
      if (canvas.messageShown)
      {
         return;
      }
      // Centres a menuWidth-wide box on the 240-pixel-wide screen.
      int txMargin = (240 - QuizCanvas.menuWidth) / 2;

      switch (phase)
      {
         case 0:  //Display intermediate information about current question number and player
         {
            g.drawImage(canvas.mainBackground, 0, 0, 0);
            g.setFont(canvas.fontBold);
            // height * 2 / height + 1 gives 3 for any positive font height, the number of rows in
            // the intro box.
            int rowCount = canvas.fontBold.getHeight() * 2 / canvas.fontBold.getHeight() + 1;
            // Centres the three-row box vertically on the 320-pixel screen; e.g. a 16-pixel font
            // gives (320 - 48) / 2 = 136.
            int margin = (320 - rowCount * canvas.fontBold.getHeight()) / 2;

            // The top border is anchored by its bottom edge, so it sits directly above the box,
            // and the bottom border starts at the box's lower edge.
            g.drawImage(canvas.menuTopBorder, txMargin, margin, Graphics.LEFT |
                        Graphics.BOTTOM);
            g.drawImage(canvas.menuBottomBorder, txMargin, margin + rowCount
                        * canvas.fontBold.getHeight(), 0);
            g.setColor(0xfb9300);
            g.fillRect(txMargin, margin, QuizCanvas.menuWidth, rowCount *
                       canvas.fontBold.getHeight());

            g.setColor(0, 0, 0);
            // With more than one player, the first line shows the player's number; both lines hang
            // from the screen's centre line at y = 160.
            g.drawString(playerCount > 1 ? Localizer.scoreTexts[0] + " " + Integer.toString(
                currentPlayer) : Localizer.scoreTexts[3],
                         120, 160 -
                         canvas.fontBold.getHeight(), Graphics.HCENTER | Graphics.TOP);
            g.drawString(Localizer.scoreTexts[10]
                         + " " + Localizer.scoreTexts[5 + questionCategory], 120,
                         160, Graphics.HCENTER | Graphics.TOP);
         }
         break;

         case 1:  //Display current group of text options and time/score meters
         {
            // startTime stays 0 until the started event, so nothing is drawn before playback
            // begins.
            if(startTime == 0)
            {
               break;
            }
            int optX = 11;
            // Option rows start 7 pixels below the title bar and are 25 pixels apart; the
            // highlight, number images and texts all use this spacing.
            int optY = 39 + titleBarImage.getHeight() + 7;
            int progressColor = 0xffffff;

            g.drawImage(bgImage, 0, 0, 0);
            g.drawImage(titleBarImage, 11, 38, 0);
            g.drawImage(highlightImage, optX, optY + selectedOption * 25, 0);
            g.drawImage(holeBigImage, optX, 38, 0);

            for(int n = 0; n < 5; ++n)
            {
               if(optionAvailable[n])
               {
                  g.drawImage(numberImages[n], 6, optY + numberYOffset + n * 25, 0);
               }
            }

            g.setColor(0, 0, 0);
            g.setFont(canvas.fontSmall);
            for (int n = 0; n < 5; ++n)
            {
               if(optionAvailable[n])
               {
                  g.drawString(optionTexts[n], 20, optY + 3 + n * 25, 0);
               }
            }

            g.setColor(progressColor);
            // The bar fills in proportion to the time left; e.g. a 200-pixel bar with 10000 ms and
            // 2500 ms elapsed is 150 pixels wide.
            g.fillRect(11, 216, timeBarImage.getWidth() * (durationMs - elapsed) / durationMs, timeBarImage.getHeight());
            g.drawImage(timeBarImage, 11, 216, 0);

            g.drawString("- " + Localizer.scoreTexts[10] + " "
                         + Localizer.scoreTexts[5 + questionCategory] + " -",
                         117, 43,
                         Graphics.HCENTER | Graphics.TOP);
            g.setFont(canvas.fontBold);
            // Shows the score a correct answer would earn now, using finishQuestion's formula;
            // e.g. 10000 ms with 2500 elapsed and divisor 2 gives 1000 * 7500 / 20000 = 375.
            g.drawString(String.valueOf(Math.max(1000 * (durationMs - elapsed) / (durationMs * scoreDivisor), 0)),
                         230, 216 + (timeBarImage.getHeight() - canvas.fontBold.getHeight()) / 2,
                         Graphics.RIGHT | Graphics.TOP);

            // The labels sit at a fixed offset from the right edge: the wider of the two labels, a
            // gap of 10 and room for five digits.
            int labelWidth = Math.max(canvas.fontBold.stringWidth(Localizer.scoreTexts[1]),
                                         canvas.fontBold.stringWidth(Localizer.scoreTexts[2])) +
                                         10 + canvas.fontBold.stringWidth("00000"); // Room for up to five digits

            g.drawString(Localizer.scoreTexts[1] + ":", 230 -
                         (labelWidth + canvas.fontBold.stringWidth(":")), 240,
                         0);
            g.drawString(Localizer.scoreTexts[2] + ":", 230 -
                         (labelWidth + canvas.fontBold.stringWidth(":")), 240 +
                         canvas.fontBold.getHeight(), 0);

            g.setColor(0, 0, 0);
            g.drawString(String.valueOf(round), 230, 240,
                         Graphics.RIGHT | Graphics.TOP);
            g.drawString(String.valueOf(scores[currentPlayer - 1]), 230, 240 +
                         canvas.fontBold.getHeight(), Graphics.RIGHT | Graphics.TOP);
         }
         break;

         case 2:  //Display scored result of previous round, or at end of game, state of game after all rounds
         {
            if(round == -1)
            {
               int infoX = 235;
               // Separator between seconds and hundredths in the time values of the results list.
               String scoreUnits = " . ";
               // Solo games hide three of the eight result rows (1, 5 and 7, the per-player
               // bests), leaving 5.
               int rows = (playerCount == 1) ? 5 : 8;
               // The height is one small-font line per row plus one more, one bold line per player
               // score, and 10 pixels of padding.
               int contentHeight = (rows + 1) * canvas.fontSmall.getHeight() + playerCount * canvas.fontBold.getHeight() + 10;
               if(maxScroll == -1)   // Compute valid range of scroll
               {
                  maxScroll = 0;
                  boolean firstRow = false;
                  // The first pass over the limit only raises maxScroll; each later pass also
                  // removes one small row, so maxScroll ends one above the number of rows removed.
                  // E.g. with 15-pixel rows, 305 pixels of content and 280 available, it gives 3
                  // with two rows removed.
                  while(contentHeight > 320 - canvas.softKeysImage.getHeight())
                  {
                     ++maxScroll;
                     if(firstRow)
                     {
                        contentHeight -= canvas.fontSmall.getHeight();
                     }
                     else
                     {
                        firstRow = true;
                     }
                  }
               }
               else // Recompute the shrunken content height
               {
                  // contentHeight is local and recomputed each frame, so it is shrunk again the
                  // same way without changing the stored maxScroll.
                  boolean firstRow = false;
                  while(contentHeight > 320 - canvas.softKeysImage.getHeight())
                  {
                     if(firstRow)
                     {
                        contentHeight -= canvas.fontSmall.getHeight();
                     }
                     else
                     {
                        firstRow = true;
                     }

                  }
               }
               // Centres the shrunken content in the area above the soft key bar.
               int rowsTop = (320 - canvas.softKeysImage.getHeight() - contentHeight) / 2;

               g.drawImage(canvas.mainBackground, 0, 0, 0);
               // Tiles the 16 x 20 overlay across 240 x 320 pixels: 15 columns by 16 rows.
               for(int x = 0; x < 240; x += 16) // Darken background
               {
                  for(int y = 0; y < 16; ++y)
                  {
                     g.drawImage(dimOverlayImage, x, y * 20, 0);
                  }
               }
               g.setColor(0, 0, 0);
               g.setFont(canvas.fontBold);

               // Player scores appear in rankOrder, highest first, each labelled with its 1-based
               // player number.
               if(playerCount > 1)
               {
                  for(int n = 0; n < playerCount; ++n)
                  {
                     g.drawString(Localizer.scoreTexts[0] + " " + Integer.toString(rankOrder[n] + 1)
                                  + ":  " + scores[rankOrder[n]], 120,
                                  rowsTop + n * canvas.fontBold.getHeight(), Graphics.HCENTER |
                                  Graphics.TOP);
                  }
               }
               else
               {
                  // With one player, rankPlayers always places player 0 first, since any score of
                  // zero or more beats the starting -1.
                  g.drawString(Localizer.scoreTexts[2] + ":  " +
                               scores[rankOrder[0]], 120, rowsTop,
                               Graphics.HCENTER | Graphics.TOP);
               }

               int topBorderTop = rowsTop + playerCount * canvas.fontBold.getHeight();
               // Centres the arrow within one small-font line; the upper arrow appears only when
               // rows are scrolled out above.
               int arrowMargin = (canvas.fontSmall.getHeight() - canvas.rightArrow.getWidth()) / 2;
               if(scrollPos > 0)
               {
                  g.drawRegion(canvas.leftArrow, 0, 0, canvas.leftArrow.getWidth(), canvas.leftArrow.getHeight(), Sprite.TRANS_ROT90, 120,
                               topBorderTop + arrowMargin, Graphics.HCENTER | Graphics.TOP);
               }
               int bottomBorderTop = topBorderTop + canvas.fontSmall.getHeight();
               // The lower arrow goes below the visible rows, of which there are rows - maxScroll.
               int bottomArrowMargin = arrowMargin + (rows - maxScroll) * canvas.fontSmall.getHeight();
               if(maxScroll > scrollPos)
               {
                  g.drawRegion(canvas.leftArrow, 0, 0, canvas.leftArrow.getWidth(), canvas.leftArrow.getHeight(), Sprite.TRANS_ROT270, 120,
                               bottomBorderTop + bottomArrowMargin, Graphics.HCENTER | Graphics.TOP);
               }

               g.setFont(canvas.fontSmall);

               // row is the position of each shown result in the scrollable list, answerId counts
               // rows actually drawn and sets their y, counted counts rows handled, and n indexes
               // resultTexts.
               int row = 0;
               int answerId = 0;
               int counted = 0;
               int n = 0;
               //Print and highlight headers depending on whether it's a 2 player or solo game
               while(counted < rows)
               {
                  // In solo games rows 1, 5 and 7 are passed over without adding to counted or
                  // row, so they are never shown.
                  if (playerCount > 1 || (n != 1 && n != 5 && n != 7))
                  {
                     // Rows before scrollPos, or past the visible window of rows - maxScroll rows,
                     // take up a place but are not drawn.
                     if(row < scrollPos || row - scrollPos >= rows - maxScroll)  // Scrolled out of view
                     {
                        ++n;
                        ++counted;
                        ++row;
                        continue;
                     }
                     ++row;
                     g.drawString(Localizer.resultTexts[n], 5,
                                  bottomBorderTop + answerId * canvas.fontSmall.getHeight(), 0);
                     switch (n)
                     {
                        case 0:   // Total time taken for all answers
                        {
                           int time = totalTimes[0] + totalTimes[1] + totalTimes[2] +
                               totalTimes[3] + totalTimes[4];
                           // Rounds milliseconds to hundredths: 12345 gives 345, raised to 355,
                           // shown as "12 . 35"; 12995 gives 995, raised to 1005, so the
                           // hundredths become "00" and the carry makes the seconds 13.
                           int roundedUp = time % 1000;
                           if (roundedUp % 10 > 4)
                           {
                              roundedUp += 10;
                           }
                           String ms = Integer.toString(roundedUp % 1000 / 10);
                           if (ms.length() == 1)
                           {
                              ms = "0" + ms;
                           }
                           String timeText = Integer.toString(time / 1000 + roundedUp / 1000) + scoreUnits + ms;
                           g.drawString(timeText + Localizer.quizTexts[8],
                                        infoX, bottomBorderTop + answerId * canvas.fontSmall.getHeight(),
                                        Graphics.RIGHT | Graphics.TOP);
                        }
                        break;

                        case 1:  // Lowest total time and the player who had it
                        {
                           // Finds the lowest total answer time; a strict comparison keeps the
                           // lower player number on ties.
                           int best = 999999;
                           int bestPlayer = 0;
                           for (int n2 = 0; n2 < playerCount; ++n2)
                           {
                              if (totalTimes[n2] < best)
                              {
                                 best = totalTimes[n2];
                                 bestPlayer = n2 + 1;
                              }
                           }
                           // Adding 1000 before taking two characters keeps leading zeros and
                           // truncates to hundredths; e.g. 4075 ms becomes "1075", then "07",
                           // shown as "4 . 07".
                           String ms = Integer.toString(1000 + best % 1000).substring(1, 3);
                           String timeText = Integer.toString(best / 1000) + scoreUnits + ms;
                           g.setFont(canvas.fontMedium);
                           g.drawString(Localizer.scoreTexts[12] + bestPlayer, infoX - 85,
                                        bottomBorderTop + answerId * canvas.fontSmall.getHeight() , Graphics.HCENTER | Graphics.TOP);
                           g.setFont(canvas.fontSmall);
                           g.drawString(timeText + Localizer.quizTexts[8],
                                        infoX, bottomBorderTop + answerId * canvas.fontSmall.getHeight(),
                                        Graphics.RIGHT | Graphics.TOP);
                        }
                        break;

                        case 2:
                        {
                           // Same formatting for the fastest single answer; only multi-player
                           // games name the player.
                           String ms = Integer.toString(1000 + bestTime % 1000).substring(1, 3);
                           String timeText = Integer.toString(bestTime / 1000) + scoreUnits + ms;
                           if (playerCount > 1)
                           {
                              g.setFont(canvas.fontMedium);
                              g.drawString(Localizer.scoreTexts[12] + bestTimePlayer, infoX - 85,
                                           bottomBorderTop + answerId * canvas.fontSmall.getHeight(),
                                           Graphics.HCENTER | Graphics.TOP);
                              g.setFont(canvas.fontSmall);
                           }
                           g.drawString(timeText + Localizer.quizTexts[8],
                                        infoX, bottomBorderTop + answerId * canvas.fontSmall.getHeight(),
                                        Graphics.RIGHT | Graphics.TOP);
                        }
                        break;

                        case 3:
                        {
                           // Highest single-question score of the game, from finishQuestion.
                           String value = Integer.toString(bestScore);
                           if(playerCount > 1)
                           {
                              g.setFont(canvas.fontMedium);
                              g.drawString(Localizer.scoreTexts[12] + bestScorePlayer, infoX - 85,
                                           bottomBorderTop + answerId * canvas.fontSmall.getHeight(),
                                           Graphics.HCENTER | Graphics.TOP);
                              g.setFont(canvas.fontSmall);
                           }
                           g.drawString(value, infoX, bottomBorderTop + answerId * canvas.fontSmall.getHeight(),
                                  Graphics.RIGHT | Graphics.TOP);
                        }
                        break;

                        case 4:
                        {
                           int value = correctCounts[0] + correctCounts[1] + correctCounts[2] + correctCounts[3] + correctCounts[4];
                           g.drawString(Integer.toString(value), infoX, bottomBorderTop + answerId * canvas.fontSmall.getHeight(),
                                        Graphics.RIGHT | Graphics.TOP);
                        }
                        break;

                        case 5: // Highest count among players, and which player has it
                        {
                           // Highest correct-answer count, with ties going to the lower player
                           // number; a best of zero shows "-" and no player.
                           int best = -1;
                           int bestPlayer = 0;
                           for (int n2 = 0; n2 < playerCount; ++n2)
                           {
                              if (correctCounts[n2] > best)
                              {
                                 best = correctCounts[n2];
                                 bestPlayer = n2 + 1;
                              }
                           }
                           String value;
                           if(best == 0)
                           {
                              value = "-";
                           }
                           else
                           {
                              value = Integer.toString(best);
                              g.setFont(canvas.fontMedium);
                              g.drawString(Localizer.scoreTexts[12] + bestPlayer, infoX - 85,
                                           bottomBorderTop + answerId * canvas.fontSmall.getHeight(),
                                           Graphics.HCENTER | Graphics.TOP);
                              g.setFont(canvas.fontSmall);
                           }
                           g.drawString(value, infoX, bottomBorderTop + answerId * canvas.fontSmall.getHeight(),
                                        Graphics.RIGHT | Graphics.TOP);
                        }
                        break;

                        case 6:
                        {
                           int value = wrongCounts[0] + wrongCounts[1] + wrongCounts[2] + wrongCounts[3] + wrongCounts[4];
                           g.drawString(Integer.toString(value), infoX, bottomBorderTop + answerId * canvas.fontSmall.getHeight(),
                                        Graphics.RIGHT | Graphics.TOP);


                        }
                        break;

                        case 7: // Same as above but with answering incorrectly
                        {
                           // Highest wrong-answer count, found and shown the same way as the
                           // correct counts above.
                           int worst = -1;
                           int worstPlayer = 0;
                           for (int n2 = 0; n2 < playerCount; ++n2)
                           {
                              if (wrongCounts[n2] > worst)
                              {
                                 worst = wrongCounts[n2];
                                 worstPlayer = n2 + 1;
                              }
                           }
                           String value;
                           if(worst == 0)
                           {
                              value = "-";
                              g.drawString(value, infoX, bottomBorderTop + answerId * canvas.fontSmall.getHeight(),
                                              Graphics.RIGHT | Graphics.TOP);
                           }
                           else
                           {
                              value = Integer.toString(worst);
                              g.setFont(canvas.fontMedium);
                              g.drawString(Localizer.scoreTexts[12] + worstPlayer, infoX - 85,
                                           bottomBorderTop + answerId * canvas.fontSmall.getHeight(),
                                           Graphics.HCENTER | Graphics.TOP);
                              g.setFont(canvas.fontSmall);
                              g.drawString(value, infoX, bottomBorderTop + answerId * canvas.fontSmall.getHeight(),
                                              Graphics.RIGHT | Graphics.TOP);
                           }
                        }
                        break;
                     }
                     ++counted;
                     ++answerId;
                  }
                  ++n;
               }
            }
            else // Display result from last generated round
            {
               //Draw elements from the question screen, and display the answer to the question that was just played,
               //and the score gained from that question
               int optX = 11;
               // Redraws the question layout under a tiled overlay, showing only the correct row's
               // number and text in white plus the score just earned in a frame.
               int optY = 39 + titleBarImage.getHeight() + 7;
               g.drawImage(bgImage, 0, 0, 0);
               g.drawImage(titleBarImage, 11, 38, 0);
               g.drawImage(holeBigImage, optX, 38, 0);
               g.drawImage(timeBarImage, optX, 216, 0);
               // Repeats the overlay tile across the 240-pixel width at the top of the screen.
               for (int n = 0; n < 240; n += 16)
               {
                  g.drawImage(canvas.overlayTile, n, 0, 0);
               }
               g.drawImage(numberImages[answerIndex], 6, optY + numberYOffset + (answerIndex *
                  25), 0);

               g.setFont(canvas.fontSmall);
               g.setColor(0xffffff);
               g.drawString(answerText, optX + 9, optY + 3 + answerIndex * 25, 0);

               g.setColor(0x000000);
               g.drawImage(canvas.overlayFrame, 120, 211, Graphics.HCENTER | Graphics.TOP);
               g.setFont(canvas.fontLarge);
               g.drawString(Integer.toString(lastRoundScore), 120,
                            211 + (canvas.overlayFrame.getHeight() - canvas.fontLarge.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
            }
         }
         break;

         default:

         break;
      }
      // The in-game menu message is drawn last, over whatever phase is shown.
      if(menuOpen)
      {
         canvas.drawMessage(g, Localizer.messageTexts[14]);
      }
   }
   //----------
   public final void update()
   {
      // Ticks do nothing while a message or a pause is active, so timers and the clock freeze.
      if (canvas.messageShown)
      {
         return;
      }

      //Various one-time events based on the audio file's state or the current timer
      if(paused)
      {
         return;
      }
      // When the countdown ends after the last player's final round, round exceeds the question
      // count (e.g. 8 after 7 questions) and the results appear; otherwise the intro screen shows
      // and keys work again.
      if(transitionTimer > 0)
      {
         --transitionTimer;
         if(transitionTimer == 0)
         {
            if(round > questionCounts[questionCountIndex])
            {
               rankPlayers();
               canvas.setSoftKeyLabels(2, 0);
               round = -1;
            }
            else
            {
               canvas.setSoftKeysIf(2, 2, false);

               phase = 0;
               busy = false;
            }
         }
         return;
      }
      // The player is started here rather than in handleKey, one tick after confirm, so the key
      // handler returns quickly.
      if (startPending)
      {
         startPending = false;
         try
         {
            player.start();
         }
         catch (Exception e)
         {
            // If starting fails, the game is left to the menu with an error message, and
            // MusicScanner resumes.
            System.out.println("Failed: " + optionTexts[correctOption]);
            e.printStackTrace();
            canvas.setSoftKeyLabels(1, 4);
            canvas.setState(1);
            abortRound();
            if (!canvas.messageShown)
            {
               canvas.showMessage(Localizer.messageTexts[6], true);
            }
            MusicScanner.resume();
            return;
         }
      }
      // Track elapsed time and end the question when the time runs out
      if (startTime != 0 && phase == 1 && !answerShown)
      {
         // elapsed follows the wall clock from startTime, but never goes past durationMs, the
         // value at which the question times out.
         if (elapsed < durationMs)
         {
            elapsed = (int)(System.currentTimeMillis() - startTime);
         }
         else
         {
            // Clamping to durationMs makes the time bar and the shown score reach exactly zero.
            elapsed = durationMs;
            // When time runs out with the in-game menu open, playback is stopped but scoring is
            // deferred; closing or confirming the menu then calls finishQuestion through
            // pendingFinish.
            if (menuOpen)
            {
               try
               {
                  stopPlayer();
                  pendingFinish = true;
               }
               catch (Exception e) { e.printStackTrace(); }
            }
            else
            {
               finishQuestion();
            }
         }
         // Redraws each tick while the clock runs, so the time bar and score move.
         canvas.render();
      }
   }

   public final void playerUpdate(Player player, String event, Object eventData)
   {
      // Called by the media Player as a PlayerListener; only the "started" and "error" event
      // names, the PlayerListener STARTED and ERROR constants, are acted on.
      System.out.println(event);
      if (event.equalsIgnoreCase("started"))
      {
         // stopPlayer will not close the player within 250 ms of this start.
         earliestStop = System.currentTimeMillis() + 250;
         // After a resume, startTime is moved back by the time already used, so the clock
         // continues; e.g. with 3000 ms elapsed it becomes now minus 3000.
         if (paused)
         {
            startTime = System.currentTimeMillis() - elapsed;
            paused = false;
         }
         else
         {
            startTime = System.currentTimeMillis();
         }
         answerShown = false;
         // Playback is running, so answer keys are accepted from here on.
         busy = false;
      }
      else if (event.equalsIgnoreCase("error"))
      {
         canvas.setSoftKeyLabels(1, 4);
         canvas.setState(1);
         abortRound();
         if (!canvas.messageShown)
             {
                canvas.showMessage(Localizer.messageTexts[6], true);
             }
         MusicScanner.resume();
      }
   }
   //----------
   private void generateQuestion()  //Attempts to choose a question based on available songs and selected categories, and if successful, open an audio stream for later playback
   {
      // Every exit path either leaves a prefetched player ready or has called abortRound, which
      // sets phase to 2; resetGame checks that phase.
      System.out.println("Generating question");
      TrackTags[] tracks = MusicScanner.getTracks();
      // A startTime of 0 keeps paint and update idle for this question until the started event.
      startTime = 0;
      selectedOption = 0;
      mistakes = 0;
      elapsed = 0;
      for (int n = 0; n < 5; ++n)
      {
         optionSlots[n] = -1; // -1 = not filled, otherwise an index into the distinct value list
         optionAvailable[n] = true;
      }

      // Draws categories until one is enabled, usable and still has unasked tracks; this needs at
      // least one such category, which the song-count checks are meant to guarantee.
      while (true)
      {
         questionCategory = Math.abs(random.nextInt()) % 4;
         //Check that the generated value is for an enabled category, and that the category has enough unassigned songs to generate a new question
         if (!categoryEnabled[questionCategory] || !categoryUsable[questionCategory] ||
             usedCounts[questionCategory] >= categoryCounts[questionCategory])
         {
            continue;
         }
         // Retries random positions in the category's full list until it hits a track not yet
         // asked in this game.
         int index;
         do
         {
            index = Math.abs(random.nextInt()) % allIndices[questionCategory].length;
         }
         while (songUsed[allIndices[questionCategory][index]]);// Keep trying to choose an unused song until one of the category value songs is found

         currentSongIndex = allIndices[questionCategory][index];
         songUsed[currentSongIndex] = true;

         // The asked track counts as used in every usable category it has a tag in, matching how
         // countUsableSongs counted it.
         for (int n = 0; n < 4; ++n)
         {
            if(categoryUsable[n] && tracks[currentSongIndex].getTag(n) != null)
            {
               ++usedCounts[n];
            }
         }


         //Figure out which category value slot from distinctIndices the song falls in
         int valueSlot;
         // Walks the distinct list until it finds the track itself or an earlier track with the
         // same value, ignoring case; e.g. a track whose artist first appeared on track 3 maps to
         // track 3's slot.
         for (valueSlot = 0; distinctIndices[questionCategory][valueSlot] != currentSongIndex && !tracks[distinctIndices[questionCategory][valueSlot]].getTag(
            questionCategory).equalsIgnoreCase(tracks[currentSongIndex].getTag(questionCategory)); ++valueSlot);

         // The correct value goes into a random row from 0 to 4.
         correctOption = Math.abs(random.nextInt()) % 5;
         optionSlots[correctOption] = valueSlot;
         // Each empty row gets a random distinct value; any value already placed in a row,
         // including the correct one, is rejected, and for category 0 so is a title whose track
         // has already been asked.
         for (int n = 0; n < 5; ++n)
         {
            if (optionSlots[n] == -1)
            {
               boolean duplicate = true;
               while (duplicate)
               {
                  // Randomly choose another distinct value of the question's category as a decoy
                  index = Math.abs(random.nextInt()) % distinctIndices[questionCategory].length;
                  duplicate = false;
                  for (int n2 = 0; n2 < 5; ++n2)
                  {
                     if (optionSlots[n2] == index) // Make sure the pick isn't already present in another option slot
                     {
                        duplicate = true;
                        break;
                     }
                  }
                  if(questionCategory == 0 && songUsed[distinctIndices[questionCategory][index]]) // Special case for song name decoys
                  {
                     duplicate = true;
                  }
               }
               optionSlots[n] = index;
            }
         }

         for (int n = 0; n < 5; ++n)
         {
            // Row texts come from the representative track of each chosen distinct value.
            optionTexts[n] = tracks[distinctIndices[questionCategory][optionSlots[n]]].getTag(questionCategory);
            // Removes one character at a time until the text fits in 196 pixels.
            while (canvas.fontSmall.stringWidth(optionTexts[n]) > 196) // Truncate option string until it fits the option row
            {
               optionTexts[n] = optionTexts[n].substring(0, optionTexts[n].length() - 1);
            }
         }

         // A null stream means the file could not be opened; the track is recorded for removal and
         // another is tried.
         stream = MusicScanner.openTrackStream(currentSongIndex);
         if (stream == null)  // Skip (and record filename for later removal), and try new song
         {
            ++skippedSongs;
            skippedList.addElement(new Integer(currentSongIndex));
            // Another try is made only if the songs left still cover the game; e.g. with 14 needed
            // and 16 usable, the second skip still retries, but the third leaves the game.
            if (usableSongCount - skippedSongs >= playerCount * questionCounts[questionCountIndex])
            {
               canvas.showMessage(Localizer.messageTexts[0] +
                  tracks[currentSongIndex].source.substring(tracks[currentSongIndex].
                  source.lastIndexOf('/') + 1), true);
               generateQuestion(); // If open fails, recurse and try again
            }
            else
            {
               TrackTags failed = tracks[currentSongIndex];  // abortRound removes it from tracks
               canvas.setSoftKeyLabels(1, 4);
               canvas.setState(1);
               abortRound();
               if (!canvas.messageShown)
               {
                  canvas.showMessage(Localizer.messageTexts[13] + " " +
                     Localizer.messageTexts[0] + failed.source.substring(
                     failed.source.lastIndexOf('/') + 1), true);
               }
               MusicScanner.resume();
            }
            // Returns after the retry or the abort, so this call never goes on to use the track
            // that could not be opened.
            return;
         }

         // Pick the content type from the file extension, defaulting to MP4
         String ext = tracks[currentSongIndex].source.substring(tracks[
            currentSongIndex].source.length() - 4);
         // Uses the last four characters of the path as the extension, e.g. ".mp3"; each type is
         // chosen only if its supportedTypes flag is set.
         if (MusicScanner.supportedTypes[0] &&
             ext.equalsIgnoreCase(".mp3"))
         {
            mimeType = "audio/mpeg";
         }
         else if (MusicScanner.supportedTypes[1] &&
                  ext.equalsIgnoreCase(".wma"))
         {
            mimeType = "audio/x-ms-wma";
         }
         else if (MusicScanner.supportedTypes[2] &&
                  ext.equalsIgnoreCase(".3gp"))
         {
            mimeType = "audio/3gpp";
         }
         else if (MusicScanner.supportedTypes[3] &&
                  ext.equalsIgnoreCase(".3g2"))
         {
            mimeType = "audio/3gpp2";
         }
         else
         {
            mimeType = "audio/mp4";
         }
         try
         {
            // Prefetch loads the player up front, so problems with the file appear here rather
            // than at start.
            player = Manager.createPlayer(stream, mimeType);
            player.prefetch();
         }
         catch (Exception e)
         {
            e.printStackTrace();
            try
            {
               stream.close();
               player.close();  // The one that failed, or the closed one of the last question
            }
            catch (Exception e2) { }
            ++skippedSongs;
            skippedList.addElement(new Integer(currentSongIndex));
            if (usableSongCount - skippedSongs >= playerCount * questionCounts[questionCountIndex])
            {
               canvas.showMessage(Localizer.messageTexts[1] +
                  tracks[currentSongIndex].source.substring(tracks[currentSongIndex]
                  .source.lastIndexOf('/') + 1), true);
               generateQuestion();
            }
            else
            {
               TrackTags failed = tracks[currentSongIndex];  // abortRound removes it from tracks
               canvas.setSoftKeyLabels(1, 4);
               canvas.setState(1);
               abortRound();
               if (!canvas.messageShown)
               {
                  canvas.showMessage(Localizer.messageTexts[13] + " " +
                     Localizer.messageTexts[1] + failed.source.substring(failed.source.lastIndexOf('/') + 1), true);
               }
               MusicScanner.resume();
            }
            return;
         }
         break;
      }

      // The random entry (-1) is replaced by a fresh value on each question.
      durationMs = timeLimits[timeLimitIndex];
      if (timeLimits[timeLimitIndex] == -1)  // If quiz is set to random, generate  limit from 5-15 seconds
      {
         // nextInt() % 11 is -10 to 10, its absolute value 0 to 10, so the limit is 5 to 15
         // seconds.
         durationMs = (Math.abs(random.nextInt() % 11) + 5) * 1000;
      }

      try
      {
         mediaStart = 0;
         // getDuration is in microseconds; a random start needs a track at least twice the limit
         // plus two seconds long, e.g. 22 s for 10 s. The offset lies between 1 s and duration
         // minus limit minus 1 s: a 60 s track with a 10 s limit starts between 1 s and 49 s.
         if (player.getDuration() >= (durationMs * 2 + 2000) * 1000 && randomStart)
         {
            mediaStart = Math.abs(random.nextLong() % (player.getDuration() - (durationMs *
               1000) - 2000000)) + 1000000;
         }
         player.setMediaTime(mediaStart);
      }
      catch (Exception e) { e.printStackTrace(); }
      try
      {
         // The started event from this player is what sets startTime and clears busy.
         player.addPlayerListener(this);
      }
      catch (Exception e) { e.printStackTrace(); }

      scoreDivisor = 1;  // Used for double points penalty

      System.gc();
   }
   //----------
   private void finishQuestion()
   {  //Update the score and timer after a selection has been made
      // busy and answerShown freeze keys and the clock while the result shows.
      busy = true;
      answerShown = true;
      answerText = optionTexts[correctOption];
      answerIndex = correctOption;
      // A score is earned only with fewer than four mistakes and time left; e.g. 10000 ms with
      // 4000 elapsed gives 600, or 300 after one mistake with the penalty.
      if(mistakes < 4 && elapsed < durationMs)
      {
         lastRoundScore = Math.max(0, (1000 * (durationMs- elapsed)) / (durationMs * scoreDivisor));
         ++correctCounts[currentPlayer - 1];
      }
      else
      {
         lastRoundScore = 0;
      }
      // A zero score still adds the time used to the player's total.
      scores[currentPlayer - 1] += lastRoundScore;
      totalTimes[currentPlayer - 1] += elapsed;
      if(lastRoundScore > bestScore)
      {
         bestScore = lastRoundScore;
         bestScorePlayer = currentPlayer;
      }
      // The fastest time counts any finished question, even a timed-out or zero-score one.
      if(elapsed < bestTime)
      {
         bestTime = elapsed;
         bestTimePlayer = currentPlayer;
      }
      elapsed = 0;
      startTime = 0;
      // Turns go to each player in order; after the last player, play returns to player 1 and the
      // round increases.
      ++currentPlayer;
      if(currentPlayer > playerCount)
      {
         currentPlayer = 1;
         ++round;
      }
      canvas.setSoftKeyLabels(0, 0);
      phase = 2;
      // Render before stopPlayer, which may block for up to 250 ms waiting on earliestStop.
      canvas.render();
      stopPlayer();
      // After the final round, or when the game is being left, no new question is made and busy is
      // cleared; otherwise busy stays set until the timer brings up the next intro screen.
      if (round > questionCounts[questionCountIndex] || pendingFinish)
      {
         busy = false;
      }
      else
      {
         generateQuestion();
      }
      // The result stays on screen for 20 update ticks.
      transitionTimer = 20;
   }
   //----------
   public final void measureLabels()
   {
      // Stores, for each settings row, the width of its widest possible value text in the small
      // font; getLabelWidth returns these.
      Font setFont = canvas.fontSmall;
      labelWidths[0] = setFont.stringWidth("5");
      labelWidths[1] = setFont.stringWidth(Localizer.scoreTexts[4]);
      labelWidths[2] = setFont.stringWidth("20");
      labelWidths[3] = Math.max(Math.max(
                                Math.max(setFont.stringWidth(
                                      Localizer.scoreTexts[5]),
                                         setFont.stringWidth(
                                            Localizer.scoreTexts[6])),
                                         setFont.stringWidth(
                                            Localizer.scoreTexts[7])),
                                Math.max(setFont.stringWidth(
         Localizer.scoreTexts[8]),
                                         setFont.stringWidth(Localizer.scoreTexts[11])));
      labelWidths[4] = Math.max(setFont.stringWidth(Localizer.scoreTexts[9]),
                                setFont.stringWidth(Localizer.scoreTexts[4]));
      labelWidths[5] = Math.max(setFont.stringWidth(Localizer.quizTexts[6]),
                                setFont.stringWidth(Localizer.quizTexts[7]));
    }
   //----------
   public final void incrementSetting(int option)
   {
      // Options are 0 players, 1 time limit, 2 question count, 3 category, 4 random start and 5
      // double penalty; time and the two toggles do not change the song requirement, so they
      // return before the check.
      switch(option)
      {
         case 0:
            ++playerCount;
            if (playerCount > 5)
            {
               playerCount = 1;
            }
         break;

         case 1:
            ++timeLimitIndex;
            if (timeLimitIndex == timeLimits.length)
            {
               timeLimitIndex = 0;
            }
         return;

         case 2:
            ++questionCountIndex;
            if (questionCountIndex == questionCounts.length)
            {
               questionCountIndex = 0;
            }
         break;

         case 3:
            // Steps single categories 0 to 3, moving the one enabled flag; stepping from 3 to 4
            // brings back the saved mix; going past 4 saves the mix and wraps to category 0 alone.
            ++selectedCategory;
            if(selectedCategory < 4)
            {
               categoryEnabled[selectedCategory] = true;
               categoryEnabled[selectedCategory - 1] = false;
            }
            else if (selectedCategory > 4)
            {
               selectedCategory = 0;
               for(int n = 0; n < 4; ++n)
               {
                  savedCategories[n] = categoryEnabled[n];
               }
               categoryEnabled[0] = true;
               categoryEnabled[1] = categoryEnabled[2] = categoryEnabled[3] = false;
            }
            else
            {
               for(int n = 0; n < 4; ++n)
               {
                  categoryEnabled[n] = savedCategories[n];
               }
            }
         break;

         case 4:
            randomStart = !randomStart;
            return;

         case 5:
            doublePenalty = !doublePenalty;
            return;
      }
      // Player count, question count and category change how many songs a game needs, so the count
      // is checked again.
      countUsableSongs();
      if (!hasEnoughSongs())
      {
         // With too few songs, player count falls back to 1 and question count to index 0; the
         // category steps on again, up to five steps in a row (one full cycle), and the step
         // counter is reset when the calls return.
         switch (option)
         {
            case 0:
               playerCount = 1;
               return;

            case 2:
               questionCountIndex = 0;
               return;

            case 3:
               if (++categorySteps < 5)  // After a full round none has enough songs: it stays
               {
                  incrementSetting(option);
               }
               categorySteps = 0;
         }
      }
   }
   //----------
   public final void decrementSetting(int option)
   {
      switch(option)
      {
         case 0:
            --playerCount;
            if (playerCount < 1)
            {
               playerCount = 5;
            }
         break;

         case 1:
            --timeLimitIndex;
            if (timeLimitIndex < 0)
            {
               timeLimitIndex = timeLimits.length - 1;
            }
         return;

         case 2:
            --questionCountIndex;
            if (questionCountIndex < 0)
            {
               questionCountIndex = questionCounts.length - 1;
            }
         break;

         case 3:
            // The reverse cycle: below 0 goes to 4 and brings back the saved mix; from 4 down to 3
            // saves the mix and enables only category 3; lower values move the single flag down.
            --selectedCategory;

            if(selectedCategory < 0)
            {
               selectedCategory = 4;
               for(int n = 0; n < 4; ++n)
               {
                  categoryEnabled[n] = savedCategories[n];
               }
            }
            else if (selectedCategory < 3)
            {
               categoryEnabled[selectedCategory] = true;
               categoryEnabled[selectedCategory + 1] = false;
            }
            else
            {
               for(int n = 0; n < 4; ++n)
               {
                  savedCategories[n] = categoryEnabled[n];
               }
               categoryEnabled[3] = true;
               categoryEnabled[2] = categoryEnabled[1] = categoryEnabled[0] = false;
            }
         break;

         case 4:
            randomStart = !randomStart;
            return;

         case 5:
            doublePenalty = !doublePenalty;
            return;
      }
      countUsableSongs();
      if (!hasEnoughSongs())
      {
         // With too few songs, player and question count keep stepping down until they fit or
         // reach their lowest value; the category steps back up to five times, as in
         // incrementSetting.
         switch (option)
         {
            case 0:
               if (playerCount > 1)
               {
                  decrementSetting(option);
                  return;
               }
               return;

            case 2:
               if (questionCountIndex > 0)
               {
                  decrementSetting(option);
                  return;
               }
               return;

            case 3:
               if (++categorySteps < 5)
               {
                  decrementSetting(option);
               }
               categorySteps = 0;
               return;
         }
      }
   }
   //----------
   public final String getSettingValue(int option)
   {
      // Display text for each setting; a time limit shows in whole seconds, e.g. 7000 gives "7".
      switch(option)
      {
         case 0:
            return Integer.toString(playerCount);

         case 1:
            if(timeLimits[timeLimitIndex] == -1)
            {
               return Localizer.scoreTexts[4];
            }
            return Integer.toString(timeLimits[timeLimitIndex] / 1000);

         case 2:
            return Integer.toString(questionCounts[questionCountIndex]);

         case 3:
            if(selectedCategory == 0)
            {
               return Localizer.scoreTexts[5];
            }
            if(selectedCategory == 1)
            {
               return Localizer.scoreTexts[6];
            }
            if(selectedCategory == 2)
            {
               return Localizer.scoreTexts[7];
            }
            if(selectedCategory == 3)
            {
               return Localizer.scoreTexts[8];
            }
            return Localizer.scoreTexts[11];

         case 4:
            return Localizer.scoreTexts[randomStart ? 4 : 9];

         case 5:
            return Localizer.quizTexts[doublePenalty ? 6 : 7];
      }
      return null;
   }
   //----------
   public static String[] getSettingOptions(int option)
   {
      // List of choices for each setting in the order applySetting and getSettingIndex use; e.g.
      // for random start, index 0 is off, while for double penalty index 0 is on.
      String[] values;
      if(option == 0)
      {
         values = new String[5];
         for (int n = 0; n < 5; ++n)
         {
            values[n] = Integer.toString(n + 1);
         }
         return values;
      }
      else if(option == 1)
      {
         values = new String[timeLimits.length];
         for (int n = 0; n < timeLimits.length; ++n)
         {
            values[n] = (timeLimits[n] == -1) ? Localizer.scoreTexts[4] : Integer.toString(
               timeLimits[n] / 1000);
         }
         return values;
      }
      else if(option == 2)
      {
         values = new String[questionCounts.length];
         for (int n = 0; n < questionCounts.length; ++n)
         {
            values[n] = Integer.toString(questionCounts[n]);
         }
         return values;
      }
      else if(option == 3)
      {
         return new String[] { Localizer.scoreTexts[5],
            Localizer.scoreTexts[6],
            Localizer.scoreTexts[7],
            Localizer.scoreTexts[8] };
      }
      else if(option == 4)
      {
         return new String[] { Localizer.scoreTexts[9],
            Localizer.scoreTexts[4] };
      }
      else if(option == 5)
      {
         return new String[] { Localizer.quizTexts[6],
            Localizer.quizTexts[7] };
      }
      return null;
   }
   //----------
   public final void applySetting(int setting, int index)
   {
      // index is the position in the list from getSettingOptions; for categories, the flags are
      // changed beforehand through toggleCategory.
      switch(setting)
      {
         case 0:
            playerCount = index + 1;
         return;

         case 1:
            timeLimitIndex = index;
         return;

         case 2:
            questionCountIndex = index;
         return;

         case 3:
            // Counts enabled categories before any correction; if none are enabled, the first is
            // turned on and the count still reads 0, so it is handled as a single category.
            int enabledCount = 0;
            for (int n = 0; n < 4; ++n)
            {
                if (categoryEnabled[n])
                {
                    ++enabledCount;
                }
            }
            if (enabledCount == 0)
            {
                categoryEnabled[0] = true;
            }
            // If canvas.solve(false) accepts the selection, selectedCategory is derived from the
            // flags; otherwise the snapshot from saveCategories is restored and a message is
            // shown.
            if (canvas.solve(false))
            {
              if(enabledCount < 2)
              {
                 // When the choice before editing was a mix and there is now a single category,
                 // the pre-edit flags go back into savedCategories, so that mix can still be
                 // reached by cycling.
                 if (selectedCategory == 4)
                 {
                    for (int n = 0; n < 4; ++n)
                    {
                       savedCategories[n] = backupCategories[n];
                    }
                 }
                 if (categoryEnabled[1])
                 {
                    selectedCategory = 1;
                 }
                 else if (categoryEnabled[2])
                 {
                    selectedCategory = 2;
                 }
                 else if (categoryEnabled[3])
                 {
                    selectedCategory = 3;
                 }
                 else
                 {
                    selectedCategory = 0;
                 }
              }
              else
              {
                selectedCategory = 4;
              }
              return;
            }
            restoreCategories();
            canvas.setSoftKeyLabels(1, 1);
            canvas.showMessage(Localizer.messageTexts[7], true);
         return;

         case 4:
            randomStart = (index == 1);
         return;

         case 5:
            doublePenalty = (index == 0);
         return;
      }
   }
   //----------
   public final void updateSelectedCategory()
   {
      // Same mapping as applySetting: one enabled category gives its index, e.g. only category 2
      // gives 2; more than one gives 4.
      int catTotal = 0;
      for(int n = 0; n < 4; ++n)
      {
         if(categoryEnabled[n])
         {
            ++catTotal;
         }
      }
      if(catTotal == 1)
      {
         if(categoryEnabled[1])        selectedCategory = 1;
         else if(categoryEnabled[2])   selectedCategory = 2;
         else if(categoryEnabled[3])   selectedCategory = 3;
         else                          selectedCategory = 0;
      }
      else
      {
         selectedCategory = 4;
      }
   }
   //----------
   public final boolean isCategoryEnabled(int category)
   {
      // category must be 0 to 3.
      return categoryEnabled[category];
   }
   //----------
   public final void saveCategories()
   {
      // Snapshot taken before the categories are edited, for restoreCategories and for
      // applySetting's rejection path.
      for (int n = 0; n < 4; ++n)
      {
         backupCategories[n] = categoryEnabled[n];
      }
      backupSelection = selectedCategory;
   }
   //----------
   public final void restoreCategories()
   {
      for (int n = 0; n < 4; ++n)
      {
         categoryEnabled[n] = backupCategories[n];
      }
      selectedCategory = backupSelection;
   }
   //----------
   public final void toggleCategory(int category)
   {
      // Only flips the flag; selectedCategory is updated later by applySetting or
      // updateSelectedCategory.
      categoryEnabled[category] = !categoryEnabled[category];
   }
   //----------
   public final int getLabelWidth(int option)
   {
      // option indexes the six widths filled by measureLabels.
      return labelWidths[option];
   }
   //----------
   public final int getSettingIndex(int option)  // Returns set value relative to options array
   {
      // Position of the current value in the list from getSettingOptions; categories always report
      // 0.
      switch(option)
      {
         case 0:
            return playerCount - 1;

         case 1:
            return timeLimitIndex;

         case 2:
            return questionCountIndex;

         case 3:
            return 0;

         case 4:
            return randomStart ? 1 : 0;

         case 5:
            return doublePenalty ? 0 : 1;
      }
      return 0;
   }
   //----------
   public final byte[] saveSettings()
   {  // Save settings in compact form
      // Category n sets bit n of the mask, e.g. categories 0 and 2 give 5; the byte order matches
      // what the constructor reads.
      byte settings[];
      byte catFlag = 0;

      for(int n = 0; n < 4; ++n)
      {
         if(categoryEnabled[n])
         {
            catFlag += (1 << n);
         }
      }
      settings = new byte[] { (byte) playerCount, (byte) timeLimitIndex,
                    (byte) questionCountIndex, catFlag, (byte) (randomStart ? 1 : 0),
                    (byte) (doublePenalty ? 1 : 0) };

      return settings;
   }
   //----------
   private void abortRound()  // Reset controls to operate menu
   {
      // answerShown stops the clock, and phase 2 is what resetGame checks to see that no question
      // could be prepared.
      answerShown = true;
      phase = 2;   // In case this wasn't a normal game ending
      paused = false;

      if (player != null)
      {
         stopPlayer();
      }

      // Tracks that could not be opened are removed from the collection, the category indices are
      // rebuilt, and the canvas adjusts the settings if the rest no longer covers them.
      if (skippedSongs > 0)   // Remove songs that failed to open from the collection
      {
         MusicScanner.removeTracks(skippedList);
         skippedSongs = 0;
         skippedList.removeAllElements();
         refreshSongs();   // Rebuild category arrays based on what's left
         if (!hasEnoughSongs())
         {
            canvas.refitSettings();
         }
      }
      System.gc();
   }
   //----------
   private void rankPlayers()
   {  // Set up order/ranking using highest scores (not accounting for ties)
      // Fills each place in turn with the highest-scoring player not yet placed; a strict
      // comparison keeps the lower index on ties, e.g. scores 300, 500, 300 give order 1, 0, 2.
      for(int n = 0; n < playerCount; ++n)
      {
         int placePlayer = -1;
         int highest = -1;
         for(int k = 0; k < playerCount; ++k)
         {
            boolean allocated = false;
            for(int l = 0; l < playerCount; ++l)
            {
               if(rankOrder[l] == k)
               {
                  allocated = true;
                  break;
               }
            }

            if(scores[k] > highest && !allocated)
            {
               highest = scores[k];
               placePlayer = k;
            }
         }
         rankOrder[n] = placePlayer;
      }
   }
   //----------
   private void stopPlayer()
   {
      // Wait out earliestStop; wait() needs the object's monitor, which is held only for the
      // wait.
      if(earliestStop > System.currentTimeMillis())
      {
         // Holds the object's monitor only for the wait itself, which lasts until earliestStop.
         synchronized(this)
         {
            try
            {
               this.wait(earliestStop - System.currentTimeMillis());
            }
            catch (Exception e) { }
         }
      }
      try
      {
         // The player may already be closed, e.g. by pausePlayback; the listener is removed before
         // close, and the stream is closed and cleared afterwards.
         if (player.getState() != Player.CLOSED)
         {
            player.removePlayerListener(this);  // Prevent a spurious started event from clobbering subsequent appearance of the menu
            player.close();
         }
         if(stream != null)
         {
            stream.close();
            stream = null;
         }
      }
      catch (Exception e) { e.printStackTrace(); }
   }
   //----------
   public final void cancelGame()
   {
      // Public path for the canvas to stop playback and bring back the menu state, including
      // removal of skipped tracks.
      abortRound();
   }
   //----------
   public final void pausePlayback()
   {
      // paused is set even outside answering, so ticks and keys stop; playback is released and its
      // position saved only while a question is running and time is left.
      pauseRequested = true;
      paused = true;
      if (phase != 1 || elapsed >= durationMs)
      {
         return;
      }

      try
      {
         if (player.getState() != Player.CLOSED)
         {
            savedMediaTime = player.getMediaTime();
            player.removePlayerListener(this);
            player.close();
         }
      }
      catch (Exception e) { }
   }
   //----------
   public final void resumePlayback()
   {
    // Clearing the flag first lets a pause during the one-second wait below be detected.
    pauseRequested = false;
      // Outside answering, or once time is up, there is nothing to restart, so only the pause is
      // lifted.
      if (phase != 1 || elapsed >= durationMs)
      {
         paused = false;
         return;
      }
      try
      {
         // Waits one second, then gives up the restart if another pause came in meanwhile.
         synchronized(this)
         {
            this.wait(1000);
         }
         if(pauseRequested)
         {
            return;
         }
         // Builds a new player on the same stream at the saved position; its started event moves
         // startTime by elapsed and clears paused.
         player = Manager.createPlayer(stream, mimeType);
         player.prefetch();
         player.addPlayerListener(this);
         player.setMediaTime(savedMediaTime);
         player.start();
      }
      catch (Exception e)
      {
         System.out.println("Failed to restart song");
         // The question goes on without its song, the clock from where it stood.
         startTime = System.currentTimeMillis() - elapsed;
         paused = false;
         busy = false;
      }
   }
}
