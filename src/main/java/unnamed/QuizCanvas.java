/*
 * Runs the quiz's full-screen screen. At construction it builds the overlay and menu-border images
 * from small corner bitmaps. It shows a splash with a progress bar, then passes painting and keys
 * to a menu or a board by an integer state: 0 for the splash, 1 for the menu and 2 for the board.
 * A thread started by startThread waits until the splash has begun, then loads music through
 * MusicScanner while a loading overlay is drawn. After that it loops, ticking the board at about
 * 20 fps or refreshing counters once a second. The key callbacks and render synchronize on the
 * canvas, and the thread waits on the same monitor, so state, message flags and soft key slots are
 * shared by the event and game threads.
 */
package unnamed;

import com.sonyericsson.musicquiz.MusicQuiz;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class QuizCanvas extends GameCanvas implements Runnable
{	
	/**
	 * Set from the application property in the constructor. It picks the soft key image, where the
	 * left label is drawn, and whether -6 counts as -5 in mapKey and as a dismiss key for
	 * messages.
	 */
	public static boolean		twoSoftKeys	= true;
	
	/**
	 * True when the flip system property exists and is not "-1"; only then does run poll it.
	 */
	private boolean				flipOpen	= false;
	/**
	 * First character of the flip property. While it is '0', run pauses the application and polls
	 * every 500 ms.
	 */
	private char				flipState	= '1';
	/**
	 * Goes up by 1 per board frame and by 20 per one-second idle tick in run.
	 */
	private int					tickCount	= 0;
	private boolean				paused		= false;
	/**
	 * run reads this only at the top of each loop pass, so setting it ends the loop after the
	 * current tick or sleep.
	 */
	private boolean						destroyed	= false;
	/**
	 * Gates key handling. Skipping the splash and the -7 exit path in keyPressed work even while
	 * it is false.
	 */
	public boolean						inputEnabled= false;
	/**
	 * Becomes true once showSplash starts animating. run waits until then, and setState before it
	 * only sets redrawPending and wakes run.
	 */
	private boolean 						ready 		= false;
	public boolean						messageShown= false;
	/**
	 * 0 splash, 1 menu, 2 board; render and the key handlers branch on it.
	 */
	private int							state = 0;
	/**
	 * Set by start when the device locale matches no locale file. The next setState then calls
	 * menu.showExitConfirm and clears it.
	 */
	private boolean						localePending	= false;
	public boolean						loading	= false;
	private boolean						loaded	= false;
	/**
	 * Percentage from 0 to 100, shared by the splash bar and the loading bar.
	 */
	private int							progress = 0;
	
	/**
	 * Indices into Localizer.softKeyTexts, where -1 draws no label; setSoftKeyLabels maps slot
	 * numbers onto them.
	 */
	private int							leftKey	= -1;
	private int							rightKey	= -1;
	/**
	 * The slots last set while no message was up; hideMessage(true) puts them back.
	 */
	private int							savedLeftKey	= 0;
	private int							savedRightKey	= 0;
	
	/**
	 * Once set, dismissing the message in keyPressed destroys the application.
	 */
	public boolean						outOfMusic		= false;
	
	private MusicQuiz					midlet;
	private Thread						thread;
	private QuizBoard					board		= null;
	private QuizMenu					menu		= null;
	
	/**
	 * While non-null, each idle second of run refreshes counters. It is cleared after a final
	 * refresh once finished is true.
	 */
	public static BackgroundWorker					worker	= null;
	private Graphics					graphics;
	
	/**
	 * Fixed at 180 in the constructor, the width of both menu border images.
	 */
	public static int menuWidth;
	
	public Font							fontSmall;
	public Font							fontMedium;
	public Font							fontDefault;
	public Font							fontBold;
	public Font							fontLarge;
	
	private String						message = "";

	private Image 						splashBase;
	private Image 						splashProgressHole;
	public Image 						mainBackground;
	public Image						menuTopBorder;
	public Image 						menuBottomBorder;
	public Image						overlayFrame;
	public Image						overlayFrameLarge;
	public Image						overlayTile;
	public Image						softKeysImage;
	
	public Image						leftArrow;
	public Image						rightArrow;
	
	/**
	 * Vertical offset that centres fontMedium text in the soft key bar. With a 30-pixel bar and a
	 * 16-pixel font it is (30 - 16) / 2 = 7.
	 */
	private int							softKeyBaseline;
	
	/**
	 * Set by setState before ready; when run wakes with it set, it runs showSplash.
	 */
	private boolean 					redrawPending	= false;

	public QuizCanvas(MusicQuiz midlet)
	{
		// false keeps key events flowing to keyPressed and the other handlers.
		super(false);
		setFullScreenMode(true);
		
		this.midlet = midlet;
		
		ready	= false;
		
		if(System.getProperty("com.sonyericsson.flipopen") != null && System.getProperty("com.sonyericsson.flipopen").compareTo("-1") != 0)
		{
			flipOpen	= true;
		}
		
		// Check if the device uses the two soft key layout
		
		twoSoftKeys = midlet.getAppProperty("SEMC-2SK-PARADIGM").equalsIgnoreCase("Y");
		
		System.out.println(twoSoftKeys);
		
		// fontMedium is bold at small size; it draws the soft key labels and the overlay text.
		fontSmall	= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontMedium	= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		fontDefault	= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fontBold	= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		fontLarge	= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

		try
		{
			rightArrow	= Image.createImage("/right.gif");
			leftArrow	= Image.createImage("/left.gif");
			
			splashBase			= Image.createImage("/splash_base.png");
			splashProgressHole	= Image.createImage("/splash_progress_hole.png");
							
			// Create softkeys image
			
			softKeysImage	= twoSoftKeys ? Image.createImage("/softkeys.png") : Image.createImage("/softkeys3.png");
			
			Image  cornersImage			= Image.createImage("/corner_80.png");
			// Holds the 6x6 corner bitmap's ARGB pixels, reused for every corner copy below.
			int[]  edgeCornersColors	= new int[6 * 6];
			
			cornersImage.getRGB(edgeCornersColors, 0, 6, 0, 0, 6, 6);

			// Overlay corners
			
			int[] overlayCorners	= new int[160 * 80];
			// The 0xcc alpha gives a translucent white body, filled into all 160 * 80 pixels
			// before the corners are stamped.
			int   cornerColor		= 0xccffffff;
			
			for (int y = 0; y < overlayCorners.length; y++)
			{
				overlayCorners[y]	= cornerColor;
			}
			
			// Start index of each corner in the row-major 160-wide buffer: top-left walks right
			// along rows, top-right walks down a column, bottom-right walks left and bottom-left
			// walks up.
			int   topLeft			= 0;
			int   topRight			= 160 - 1;
			int   bottomRight		= overlayCorners.length - 1;
			int   bottomLeft		= 160 * (80 - 1);
			
			// The 6x6 corner is copied row by row to the top left corner and
			// rotated into the other three corners
			
			for (int y = 0; y < 6 * 6; y++)
			{
				// On each sixth pixel the cursors jump to the next source row. For example,
				// topRight goes from 159 to 1119 over six steps, then 1119 - 960 - 1 = 158, so
				// source row r lands in column 159 - r.
				overlayCorners[bottomLeft]	= edgeCornersColors[y];
				overlayCorners[bottomRight]	= edgeCornersColors[y];
				overlayCorners[topRight]	= edgeCornersColors[y];
				overlayCorners[topLeft]		= edgeCornersColors[y];
				
				topLeft++;
				topRight	+= 160;
				bottomRight--;
				bottomLeft	-= 160;
				
				if (y % 6 == 6 - 1)
				{
					topLeft		+= 160;
					topLeft		-= 6;

					topRight	-= 6 * 160;
					topRight--;
					
					bottomRight	+= 6;
					bottomRight	-= 160;
					
					bottomLeft	+= 6 * 160;
					bottomLeft++;
				}
			}			
			
			overlayFrame	= Image.createRGBImage(overlayCorners, 160, 80, true);

			// Overlay corners Large
			
			overlayCorners	= new int[180 * 240];
			// Same construction at 180 x 240 for the large frame that drawMessage uses for
			// messages of 50 or more characters.
			cornerColor		= 0xccffffff;
			
			for (int y = 0; y < overlayCorners.length; y++)
			{
				overlayCorners[y]	= cornerColor;
			}
			
			topLeft			= 0;
			topRight		= 180 - 1;
			bottomRight		= 180 * 240 - 1;
			bottomLeft		= 180 * (240 - 1);
			
			for (int y = 0; y < 6 * 6; y++)
			{
				overlayCorners[bottomLeft]	= edgeCornersColors[y];
				overlayCorners[bottomRight]	= edgeCornersColors[y];
				overlayCorners[topRight]	= edgeCornersColors[y];
				overlayCorners[topLeft]		= edgeCornersColors[y];
				
				topLeft++;
				topRight	+= 180;
				bottomRight--;
				bottomLeft	-= 180;
				
				if (y % 6 == 6 - 1)
				{
					topLeft		+= 180;
					topLeft		-= 6;

					topRight	-= 6 * 180;
					topRight--;
					
					bottomRight	+= 6;
					bottomRight	-= 180;
					
					bottomLeft	+= 6 * 180;
					bottomLeft++;
				}
			}			
			
			overlayFrameLarge	= Image.createRGBImage(overlayCorners, 180, 240, true);
			
			// Overlay tile
			
			int[] overlayTileColors	= new int[16 * (320 - softKeysImage.getHeight())];
			
			// A 16-pixel-wide, 0x60-alpha black strip as tall as the screen above the soft key
			// bar. drawMessage tiles it 15 times across the 240-pixel width.
			for (int y = 0; y < overlayTileColors.length; y++)
			{
				overlayTileColors[y]	= 0x60000000;
			}
			
			overlayTile	= Image.createRGBImage(overlayTileColors, 16, 320 - softKeysImage.getHeight(), true);

			
			// Main background
			
			mainBackground	= Image.createImage("/main_bg.png");

			// Menu borders
			
			menuWidth	= 180;
			// An opaque orange 180 x 6 strip; the menu corner pixels are stamped into its ends.
			int[] topColors	= new int[menuWidth * 6];
			
			for (int y = 0; y < topColors.length; y++)
			{
				topColors[y]	= 0xfffb9300;
			}
			
			cornersImage	= Image.createImage("/menu_corner.gif");
			int j			= 0;
			int endx		= menuWidth - 1;
			
			cornersImage.getRGB(edgeCornersColors, 0, 6, 0, 0, 6, 6);
			
			// j copies each corner row left to right into the left end. endx walks down column
			// 179, then goes back up six rows and one column left, so the right end gets the
			// corner rotated.
			for (int y = 0; y < 6 * 6; y++)
			{
				topColors[j++]		= edgeCornersColors[y];
				topColors[endx] 	= edgeCornersColors[y];
				
				endx	+= menuWidth;
				
				if (y % 6 == 6 - 1)
				{
					j		-= 6;
					j		+= menuWidth;
					endx--;
					endx	-= 6 * menuWidth;
				}				
			}
			
			menuTopBorder	= Image.createRGBImage(topColors, menuWidth, 6, true);
			
			// The bottom corners are drawn into the same buffer
			
			j				= topColors.length - 1;
			// Because the strip is only six rows high, these writes cover exactly the cells the
			// top corners used. j runs leftwards from the last pixel and endx runs upwards from
			// the start of the last row.
			endx			= topColors.length - menuWidth;
			
			for (int y = 0; y < 6 * 6; y++)
			{
				topColors[j--]		= edgeCornersColors[y];
				topColors[endx] 	= edgeCornersColors[y];
				
				endx	-= menuWidth;
				
				if (y % 6 == 6 - 1)
				{
					j		+= 6;
					j		-= menuWidth;
					endx++;
					endx	+= 6 * menuWidth;
				}				
			}
			
			menuBottomBorder	= Image.createRGBImage(topColors, menuWidth, 6, true);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		// Uses softKeysImage after the try block, so it needs the image loading above to have
		// succeeded.
		softKeyBaseline	= (softKeysImage.getHeight() - fontMedium.getHeight()) / 2;
		
		// GameCanvas gives graphics for its off-screen buffer; render draws into it, and repaint
		// puts it on screen.
		graphics	= getGraphics();
	}	
	
	/**
	 * Picks a language, builds the board from the saved settings and the menu around it, then
	 * shows either the menu or the splash.
	 */
	public final void start()
	{		
		// Init localization
		MusicScanner.loadLanguageSettings();
		
		// An index of -1 means no stored language. The device locale then matches a locale file if
		// it equals the file name or that name's first two characters.
		if(Localizer.getLanguageIndex() == -1)
		{
			boolean	found	= false;
			String	locale	= System.getProperty("microedition.locale");
			
			if(locale != null)
			{
				for(int i=0; i< Localizer.localeFiles.length; i++)
				{
					if(locale.compareTo(Localizer.localeFiles[i]) == 0 ||
							locale.compareTo(Localizer.localeFiles[i].substring(0, 2)) == 0)
					{
						found	= true;
						
						Localizer.getInstance().setLanguage(i);
						
						break;
					}
				}
			}
			
			if(!found)
			{
				// Falls back to language 0 and marks the choice as pending, so the menu runs its
				// confirm step first.
				localePending	= true;
				
				Localizer.getInstance().setLanguage(0);
			}
		}
	
		board	= new QuizBoard(this, MusicScanner.loadGameSettings());
		menu	= new QuizMenu(board, this);

		// If a locale wasn't found, go straight to the menu
		if(localePending)
		{
			// This branch leaves ready false, so a later setState wakes run, which then plays the
			// splash.
			setState(1);
		}
		// Otherwise display the splash screen
		else
		{
			showSplash();
		}
	}
	
	// Show splash screen
	
	private void showSplash()
	{
		// Waits of 50 ms release the monitor, so keyPressed can run and call setState(1), which
		// ends the loop early because ready is already true. Ten steps of 10 fill the bar in about
		// half a second.
		setSoftKeyLabels(0, 0);
		
		state	= 0;
					
		render();
		
		ready	= true;

		synchronized (this)
		{
			// Animate the progress bar until it is full or a key is pressed
			
			try
			{				
				while (progress < 100 && state == 0)
				{
					this.wait(50);
					
					progress += 10;

					render();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// Set menu state
		
		setState(1);

		render();
	}
	
	// Keyboard events
	
	public final synchronized void keyReleased(int keyCode)
	{
		// Only -11 is acted on at release. keyPressed ignores -11 unless a message is up, so this
		// key works on release.
		if(!inputEnabled)
		{
			return;
		}
		
		if(keyCode == -11)
		{
			switch (state)
			{
				case 1:
					menu.handleKey(keyCode);
					break;
					
				case 2:
					board.handleKey(keyCode);
					break;
			}
		}
	}
	
	/**
	 * Only codes -1 to -4 repeat; each repeat is handled as a fresh press.
	 */
	public final synchronized void keyRepeated(int keyCode)
	{
		if((keyCode < 0) && (keyCode > -5))
		{
			keyPressed(keyCode);
		}
	}
	
	public final synchronized void keyPressed(int keyCode)
	{
		// Any key on the splash skips it.
		if(state == 0)
		{
			setState(1);
			
			return;
		}
		
		// Exit works even with input disabled, such as while loading or at menu
		// state 4 before ready.
		if(keyCode == -7 && (loading || (
				state == 1 && 
				menu.state == 4 && 
				!ready)))
		{
			// Exits through the midlet even though input is disabled at these times.
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
			
			return;
		}
		
		if(!inputEnabled)
		{
			return;
		}
		
		// Only accept keys while overlay is up
		
		if(messageShown)
		{
			// While a message is up, only -11, -5, and -6 on the two-key layout dismiss it; other
			// keys are dropped.
			if (keyCode == -11 || keyCode == -5 || (twoSoftKeys && keyCode == -6))
			{
				hideMessage(true);
				
				// When the music has run out, dismissing the message ends the application.
				if(outOfMusic)
				{
					midlet.destroyApp(true);
					midlet.notifyDestroyed();
				}
			}
		}
		else if(keyCode == -11)
		{
			
		}
		else
		{
			switch (state)
			{
				case 1:
					menu.handleKey(mapKey(keyCode));
					break;
					
				case 2:
					board.handleKey(mapKey(keyCode));
					break;

			}
		}
	}
	
	// Map both 2 SK and 4 SK to the same event
	
	private int mapKey(int keyCode)
	{
		// -6 acts as -5 only on the two-key layout with a left label shown, and -7 acts as -11
		// only when a right label is shown; other codes pass through unchanged.
		if (keyCode == -6 && leftKey > -1 && twoSoftKeys)
		{
			return -5;
		}
		
		if (keyCode == -7 && rightKey > -1)
		{
			return -11;
		}
		
		return keyCode;
	}
	
	// Render UI
	
	public final synchronized void render()
	{
		// Draws the current screen, then the message overlay, then the loading overlay, then the
		// soft key bar. This order keeps each later layer on top.
		switch (state)
		{
			case 0:
				graphics.drawImage(splashBase, 0, 0, 0);
			
				graphics.setColor(255, 255, 255);
				// The white bar grows under the progress-hole image. For example, at progress 50
				// with a 188-pixel hole it is 94 pixels wide.
				graphics.fillRect(26, 203, (splashProgressHole.getWidth() * progress) / 100, splashProgressHole.getHeight());
				
				graphics.drawImage(splashProgressHole, 26, 203, 0);
				
				
				break;

			case 1:
				menu.paint(graphics);
				break;	
				
			case 2:
				board.paint(graphics);
				break;
		}
		
		if(messageShown)
		{
			drawMessage(graphics, null);
		}
		
		if(loading)
		{
			drawMessage(graphics, Localizer.messageTexts[10]);

			// The bar adds the loading steps to the share of songs loaded, counted against twice
			// the required number, and is capped at the frame's inner width. With a 160 frame,
			// progress 50 and 10 of 20 songs, that is 75 + 37 = 112.
			int width = ((overlayFrame.getWidth() - 10) * progress) / 100;
			int width2 = ((overlayFrame.getWidth() - 10) * (MusicScanner.loadedCount)) / (2 * board.getRequiredSongCount());
			
			graphics.setColor(0, 0, 0);
			graphics.drawRect(5 + (240 - overlayFrame.getWidth()) / 2, (297 + overlayFrame.getHeight()) / 2 - 15, overlayFrame.getWidth() - 10, 10);
			graphics.fillRect(5 + (240 - overlayFrame.getWidth()) / 2, (297 + overlayFrame.getHeight()) / 2 - 15, Math.min(overlayFrame.getWidth() - 10, width + width2), 10);
		}
		
		if(state != 0)
		{
			// On the two-key layout the left label is left-aligned at x 2. Otherwise it is centred
			// at x 120 and the right label switches to fontSmall.
			graphics.drawImage(softKeysImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
			
			graphics.setColor(0, 0, 0);
			
			if(twoSoftKeys)
			{
				graphics.setFont(fontMedium);
				if(leftKey > -1)
				{
					graphics.drawString(Localizer.softKeyTexts[leftKey], 2, 320 - softKeyBaseline, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
			else
			{
				graphics.setFont(fontMedium);
				if(leftKey > -1)
				{
					graphics.drawString(Localizer.softKeyTexts[leftKey], 120, 320 - softKeyBaseline, Graphics.BOTTOM | Graphics.HCENTER);
				}
					
				graphics.setFont(fontSmall);
			}
			
			if(rightKey > -1)
			{
				graphics.drawString(Localizer.softKeyTexts[rightKey], 238, 320 - softKeyBaseline, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
		
		// Requests the paint instead of flushGraphics, which in the emulator waits for its event
		// thread while this lock is held, and that thread may be waiting for it in keyPressed.
		repaint();
	}
	
	// Main game loop
		
	public final void run()
	{		
		// Sleeps until setState or showSplash notifies. It replays the splash when redrawPending
		// was set before ready.
		while(!ready)
		{
			synchronized(this)
			{
				try
				{
					wait();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				
				if(redrawPending)
				{
					showSplash();
				}
			}
		}
		
		// Load the music
		
		if(!loaded && !loading)
		{
			// The load runs once on this thread. Input stays off, and only the -7 exit path works,
			// until loadingDone turns it back on.
			loading		= true;
			inputEnabled	= false;
			
			// loadingDone clears loading, and render draws the loading overlay meanwhile.
			setSoftKeyLabels(0, 2);
			
			progress	= 0;
			
			render();
			
			loadGame();
		}
		
		// Each pass first blocks while paused and on a closed flip, outside the timed work, then
		// either ticks the board or does a one-second idle step.
		while(!destroyed)
		{
			synchronized (this)
			{
				// Pause loop
				
				while(paused)
				{
					try
					{
						wait();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
				
				if(flipOpen)
				{
					flipState	= System.getProperty("com.sonyericsson.flipopen").charAt(0);
					
					while(flipState == '0')
					{
						if(!paused)
						{
							// A closed flip pauses through the same callback the platform uses,
							// and reopening it resumes only if the application is still paused.
							hideNotify();
						}
						
						try
						{
							wait(500);
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
						
						flipState	= System.getProperty("com.sonyericsson.flipopen").charAt(0);
					}
					
					if(paused)
					{
						showNotify();
					}
				}
			}
			
			try
			{
				// The board gets update and render about 20 times a second. Other states wake once
				// a second and redraw only while a worker exists.
				if(state == 2)
				{
					// Limit to ~20 fps
					
					Thread.sleep(50);
							
					board.update();

					render();
					
					tickCount++;
				}
				else
				{
					tickCount += 20;
					Thread.sleep(1000);
					
					// Update soft counters
					
					if(ready && worker != null)
					{
						// Menu state 5 reloads stats, while states 2 and 6 refresh the song list
						// and item count.
						if(menu.state == 5)
						{
							menu.loadStats();						
						}
						else if(menu.state == 2 || menu.state == 6)
						{
							board.refreshSongs();
							menu.refreshItemCount();
						}
						
						// A final refresh runs, then worker is cleared so counters stop updating.
						if(worker.finished)
						{
							menu.showCounter	= false;
							
							board.refreshSongs();
							menu.refreshItemCount();
							menu.loadStats();

							worker	= null;
						}
						
						render();
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
			System.gc();
		}
		
		// Clearing thread lets startThread create a new one.
		thread	= null;
	}
	
	// Overlay methods
	
	public final void showMessage(String s, boolean showAgree)
	{
		// With showAgree, the left slot shows label 2 and input stays on. Without it, both labels
		// are hidden and input is off, so only the exit path in keyPressed reacts. Because
		// messageShown is already true, the slots saved before the message are kept for
		// hideMessage.
		message		= s;
		messageShown	= true;
				
		if(showAgree)
		{
			setSoftKeysIf(2, 0, true);
		}
		else
		{
			setSoftKeysIf(0, 0, true);
			inputEnabled	= false;
		}
		
		if(state == 2)
		{
			board.pausePlayback();
		}

		render();		
	}

	
	/**
	 * Labels are restored before messageShown is cleared, since setSoftKeysIf with overlay true
	 * applies only while the message is still shown.
	 */
	public final void hideMessage(boolean reset)
	{
		if(reset)
		{
			setSoftKeysIf(savedLeftKey, savedRightKey, true);
		}
		
		messageShown = false;
		
		board.resumePlayback();
		
		inputEnabled	= true;
		
		render();
	}

	/**
	 * Before ready, the requested state is not stored; run is woken to play the splash instead.
	 */
	public final void setState(int inState)
	{
		if(localePending)
		{
			menu.showExitConfirm();
			
			localePending	= false;
			
			state = inState;
			
			render();
			
			return;
		}
		else if(!ready)
		{
			redrawPending	= true;
			
			synchronized(this)
			{
				this.notify();
			}
		}
		else
		{
			state = inState;
			render();
		}
	}
	
	// Load the music
	
	private void loadGame()
	{
		// Progress steps to 25 and then 50 between the blocking scanner calls, so the loading bar
		// moves while they run.
		MusicScanner.scanFolders();
		
		progress	= 25;
		
		render();
		
		MusicScanner.resetTracks();
		
		progress	= 50;
		
		render();
		
		MusicScanner.loadTracks(null, this);
	}
	
	// Game finished loading -> start round
	
	public final void loadingDone()
	{
		// Left slot 1 and right slot 4 give labels 0 and 6. They become the saved slots unless a
		// message is up.
		setSoftKeyLabels(1, 4);
		
		// With too few usable songs, solve tries to loosen the filters. If it fails, the music has
		// run out.
		if(!enoughSongsLoaded())
		{
			board.refreshSongs();

			// If solve fails, the out-of-music message comes up with input enabled, so the dismiss
			// key ends the application.
			if(!solve(true))
			{
				outOfMusic	= true;
				
				loading		= false;
				loaded		= true;
				
				showMessage(Localizer.messageTexts[11] + " " + Localizer.messageTexts[12], true);
							
				inputEnabled	= true;
									
				return;
			}
			else
			{
				// A successful solve reopens menu state 2 when settings were loaded; otherwise the
				// adjusted settings are saved as the new defaults.
				if(MusicScanner.settingsLoaded)
				{
					menu.setState(2);
				}
				else
				{
					MusicScanner.saveGameSettings(board.saveSettings());
				}
			}
		}

		loading		= false;
		loaded		= true;
		inputEnabled	= true;
		
		// Starting the worker here turns on the once-a-second counter refresh in run.
		worker = new BackgroundWorker();
		
		render();
	}
	
	/**
	 * Same fitting as in loadingDone, for a settings change after loading.
	 */
	public final void refitSettings()
	{		
		if(solve(true))
		{
			menu.setState(2);
		}
		else
		{
			outOfMusic	= true;
			
			showMessage(Localizer.messageTexts[13] + Localizer.messageTexts[11] + Localizer.messageTexts[12], true);				
		}
	}
	
	/**
	 * The usable count is computed only once the loaded count reaches the required number; below
	 * that the answer is false.
	 */
	public final boolean enoughSongsLoaded()
	{		
		if(MusicScanner.loadedCount >= board.getRequiredSongCount())
		{
			board.refreshSongs();
			board.countUsableSongs();
			
			return board.hasEnoughSongs();
		}
		
		return false;
	}
	
	// Adjust filters to fit
	
	public final boolean solve(boolean deep)
	{
		// Too few songs for any settings
		
		if(MusicScanner.loadedCount < 5)
		{
			// With fewer than five songs loaded, no setting is tried and categories stay
			// unchanged.
			return false;
		}
		
		// Stores the starting categories, player index 0 and question index 2 so failed passes can
		// restore them.
		boolean[] allCategories	= new boolean[4];
		int  playersOld		= board.getSettingIndex(0);
		int  questionsOld		= board.getSettingIndex(2);
		
		allCategories[0]		= board.isCategoryEnabled(0);
		allCategories[1]		= board.isCategoryEnabled(1);
		allCategories[2]		= board.isCategoryEnabled(2);
		allCategories[3]		= board.isCategoryEnabled(3);

		boolean retry	= true;
		
		for(int i=0; i<(deep ? 3 : 1); i++)
		{
			// Enable all categories
			
			if(i == 1)
			{
				// Pass 1 enables every category that was off. If all were already on, the pass is
				// skipped.
				retry	= false;
				
				if(!allCategories[0])
				{
					board.toggleCategory(0);
					
					retry	= true;
				}
				
				if(!allCategories[1])
				{
					board.toggleCategory(1);
					
					retry	= true;
				}
				
				if(!allCategories[2])
				{
					board.toggleCategory(2);
					
					retry	= true;
				}
				
				if(!allCategories[3])
				{
					board.toggleCategory(3);
					
					retry	= true;
				}
				
				if(!retry)
				{
					continue;
				}
			}
			// Still no match, toggle the first category as well
			
			else if(i == 2)
			{
				// Pass 1 left all four categories enabled, so this toggle turns category 0 off.
				board.toggleCategory(0);
			}
						
			board.countUsableSongs();
			
			if(board.hasEnoughSongs())
			{
				board.updateSelectedCategory();
				
				return true;
			}
			else
			{
				// First reduce the # of players
							
				while(board.getSettingIndex(0) > 0)
				{
					// The order of tries for players 2 and questions 1 is (2,0), (1,1), (1,0),
					// (0,1), then (0,0) in the loop below. Questions are reset to their start
					// value after each player step.
					while(board.getSettingIndex(2) > 0)
					{
						board.decrementSetting(2);
						
						if(board.hasEnoughSongs())
						{
							board.updateSelectedCategory();
							
							return true;
						}
					}
					
					board.decrementSetting(0);
					
					// Reset # of questions to the original value
					
					board.applySetting(2, questionsOld);
					
					if(board.hasEnoughSongs())
					{
						board.updateSelectedCategory();
						
						return true;
					}
				}
							
				// Then # questions
			
				while(board.getSettingIndex(2) > 0)
				{
					board.decrementSetting(2);
					
					if(board.hasEnoughSongs())
					{
						board.updateSelectedCategory();
						
						return true;
					}
				}
	
				// Undoes this pass's setting changes before the next pass changes categories.
				board.applySetting(0, playersOld);					
				board.applySetting(2, questionsOld);	
			}
		}
		
		// Restore the original category selection
		
		for(int i=0; i<allCategories.length; i++)
		{	
			// Flips back only the categories whose state differs from the start, so a failed solve
			// leaves them as they were.
			if(allCategories[i] != board.isCategoryEnabled(i))
			{
				board.toggleCategory(i);
			}
		}
		
		return false;
	}
		
	/**
	 * Applies the labels only when overlay matches messageShown, or in state 2 when it matches
	 * board.menuOpen. A message or in-game menu that is up keeps its own labels.
	 */
	public final void setSoftKeysIf(int left, int right, boolean overlay)
	{
		if(overlay != messageShown && (state != 2 || overlay != board.menuOpen))
		{
			return;
		}
		
		setSoftKeyLabels(left, right);
	}
	
	public final void setSoftKeyLabels(int left, int right)
	{
		// Slots are remembered only while no message is up, so an overlay's labels never replace
		// what hideMessage restores.
		if(!messageShown)
		{
			savedLeftKey	= left;
			savedRightKey	= right;
		}
		
		// Slot numbers map to softKeyTexts indices. 0 hides the label, and values outside the
		// listed ones leave it unchanged.
		if(left == 0)
		{
			leftKey	= -1;
		}
		else if(left == 1)
		{
			leftKey	= 0;
		}
		else if(left == 2)
		{
			leftKey	= 2;
		}
		else if(left == 3)
		{
			leftKey	= 4;
		}			
		
		if(right == 0)
		{
			rightKey	= -1;
		}
		else if(right == 1)
		{
			rightKey	= 1;
		}
		else if(right == 2)
		{
			rightKey	= 3;
		}
		else if(right == 3)
		{
			rightKey	= 5;
		}
		else if(right == 4)
		{
			rightKey	= 6;
		}
			
	}
	
	// Callbacks
	
	public final void showNotify()
	{
		// The platform calls these on visibility changes, and run also calls them when the flip
		// closes and opens.
		midlet.resume();
	}
	
	public final void hideNotify()
	{
		midlet.pauseApp();
	}
	
	// Lifecycle methods
	
	public final void startThread()
	{
		// Creates the game thread only once and runs it at MAX_PRIORITY. Later calls just resume
		// if paused.
		if(thread == null)
		{
			thread = new Thread(this);
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		}
		else if (paused)
		{
			resume();
		}
	}
	
	
	/**
	 * Setting paused makes run block in its pause loop on the next pass. Playback is paused in
	 * state 2; otherwise the scanner is paused.
	 */
	public final synchronized void pause() 
	{
		paused = true;
		
		if(state == 2)
		{
			board.pausePlayback();
		}
		else
		{
			MusicScanner.pause();
		}
	}
	
	private synchronized void resume() 
	{
		paused = false;
		
		if(state == 2)
		{
			if(board != null)
			{
				board.resumePlayback();
			}
		}
		else
		{
			MusicScanner.resume();
		}

		// Wakes run from its pause wait; both share this monitor.
		this.notify();
	}
	
	public final void destroy() 
	{
		// Stop and destroy the existing thread
		
		destroyed = true;
		
		// Sets destroyed, stops the scanner and cancels the game on the board if one exists.
		MusicScanner.stop();
		MusicScanner.resume();
			
		// Stop game logic thread and playback
		
		if(board != null)
		{
			board.cancelGame();
		}
	}
	
	// Draw overlay
	
	public final void drawMessage(Graphics g, String overrideText)
	{
		// Draw overlay tiles
		
		for(int x=0; x<240; x+=16)
		{
			// Draws the darkening tiles over the whole width before the frame and text.
			g.drawImage(overlayTile, x, 0, 0);
		}
		
		// Determine what frame to use
		
		int  starty, textLeft, textWidth, textHeight;
		Image frame;
		
		// The frame is chosen by the stored message's length, even when overrideText is drawn.
		if(message.length() < 50)
		{
			frame		= overlayFrame;
			// Small frame example: 160x80 gives textLeft 5 + 40 = 45, text width 150 and starty
			// (297 - 80) / 2 = 108. The frame itself is centred at (120, 148).
			textLeft	= 5 + (240 - frame.getWidth()) / 2;
			starty		= (297 - frame.getHeight()) / 2;
			textWidth	= frame.getWidth() - 10;
			textHeight	= frame.getHeight();
		}
		else
		{
			frame		= overlayFrameLarge;
			textLeft	= 5 + (240 - frame.getWidth()) / 2;
			starty		= (297 - frame.getHeight()) / 2;
			textWidth	= frame.getWidth() - 10;
			textHeight	= frame.getHeight();
		}
		
		// Draw overlay frame
		
		g.drawImage(frame, 120, 148, Graphics.VCENTER | Graphics.HCENTER);
		
		// Draw overlay text

		Font font	= fontMedium;
		
		g.setFont(font);
		g.setColor(0, 0, 0);
		
		Vector	vec			= new Vector();
		int 	baseline	= font.getHeight();
		// Number of text rows: one is dropped if less than 10 pixels would be left over. An
		// 80-pixel frame with a 16-pixel font gives 5 rows with 0 left, so 4 are drawn.
		int		numLines	= textHeight / baseline;		
		int 	overdraw	= textHeight % baseline;
		
		if(overdraw < 10)
		{
			numLines--;
		}
		
		int		centerx		= textLeft + textWidth / 2;
		
		// For locales whose file name starts with "zh", text wraps at any character instead of at
		// spaces.
		if(Localizer.localeFiles[Localizer.getLanguageIndex()].startsWith("zh"))
		{
			// Break up in characters
			
			String	text	= overrideText == null ? message : overrideText;
			
			String line	= "";
			
			for(int i=0; i<text.length(); i++)
			{
				String ch	= text.substring(i, i + 1);
				
				// A character that would push the line past textWidth starts a new line, so no
				// line is wider than the frame.
				if(font.stringWidth(line) + font.stringWidth(ch) > textWidth)
				{
					vec.addElement(line);

					line	= "";
				}

				line += ch;
			}

			if(line.length() != 0)
			{
				vec.addElement(line);
			}
			
			// Text that fits is centred vertically in the frame; text that overflows starts 5
			// pixels down.
			if(vec.size() * baseline < textHeight)
			{
				starty	+= (textHeight - (vec.size() * baseline)) / 2;
			}
			else
			{
				starty	+= 5;
			}
			
			// Moves the text up 7 pixels to leave room for the loading bar that render draws under
			// it.
			if(loading)
			{
				starty -= 7;
			}
			
			// Lines past numLines are dropped.
			for(int i=0; i<vec.size(); i++)
			{
				if(numLines <= 0)
				{
					break;
				}
				
				g.drawString((String)vec.elementAt(i), centerx, starty, Graphics.TOP | Graphics.HCENTER);
				
				starty	+= baseline;
				
				--numLines;
			}
			
			return;
		}	
		
		// Break up in words
		
		String text		= overrideText == null ? message : overrideText;
		int sizeOld  = -1, pos = -1;

		// Each pass takes one line off the front of text and adds it to vec.
		while(text.length() > 0)
		{
			String line	= "";

			pos		= -1;
			// If text has not been shortened after the loop, the first word alone is too wide.
			sizeOld	= text.length();

			while(font.stringWidth(line) <= textWidth)
			{
				// Words are added with their trailing space until the line is too wide. Text
				// advances past a word only when the loop continues, so it still starts with the
				// last word added.
				if(pos != -1)
				{
					text	= text.substring(pos + 1);
				}
	
				pos	= text.indexOf(" ");
								
				if(pos == -1)
				{
					line	+= text;
					
					break;
				}
				
				line	+= text.substring(0, pos + 1);
			}
			
			// A single word wider than the frame is split by characters
			
			if (sizeOld == text.length() && font.stringWidth(line) > textWidth)
			{
				// The line is still the start of text; the characters cut off below go back to it.
				text	= text.substring(line.length());
				
				// Moves characters one at a time from the end of the over-wide word back to text
				// until the rest fits.
				while(font.stringWidth(line) > textWidth)
				{
					String c	= line.substring(line.length() - 1);
					
					line	= line.substring(0, line.length() - 1);
					
					text	= c + text;
				}
			}
			else if(pos == -1)
			{
				// With no space left, the whole remainder was added. If it fits, text is used up;
				// otherwise the remainder is cut off the line and kept for the next pass.
				if(font.stringWidth(line) <= textWidth)
				{
					text	= "";
				}
				else
				{
					line	= line.substring(0, line.length() - text.length());
				}
			}
			else
			{
				// Drop the last word again, it is kept in text for the next line
				
				line	= line.substring(0, line.length() - pos - 1);
			}
			
			// Trim spaces at both ends
			
			while(true)
			{
				// A one-character line is kept as is, so a lone space still becomes a line.
				if(line.length() > 1 && line.substring(0, 1).equals(" "))
				{
					line	= line.substring(1);
				}
				else if(line.length() > 1 && line.substring(line.length() - 1).equals(" "))
				{
					line	= line.substring(0, line.length() - 1);
				}
				else 
				{	
					vec.addElement(line);

					break;
				}
			}
		}
		
		// Same vertical placement as the character-wrapped path above.
		if(vec.size() * baseline < textHeight)
		{
			starty	+= (textHeight - (vec.size() * baseline)) / 2;
		}
		else
		{
			starty	+= 5;
		}
		
		if(loading)
		{
			starty -= 7;
		}
		
		// Lines past numLines are not drawn.
		for(int i=0; i<vec.size(); i++)
		{
			if(numLines <= 0)
			{
				break;
			}
			
			g.drawString((String)vec.elementAt(i), centerx, starty, Graphics.TOP | Graphics.HCENTER);
			
			starty	+= baseline;
			
			--numLines;
		}
	}
}
