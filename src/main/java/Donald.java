/*
 * Runs a MIDlet puzzle game on an 8×8 board of coloured tiles, from the intro splash screens
 * through play, dialogs and menus. Startup goes through loadSettings, loadImages and
 * updateIntro/drawIntro. After that, tick drives a numeric gameState machine. setState never
 * enters a state directly: it parks gameState at 8 and records pendingState, and the next tick's
 * processState builds that state's dialog or loads assets before committing it. During play,
 * updateBoard moves the board through four phases using input flags set by keyPressed and
 * commandAction, and paintBoard draws the result. The modal dialog shares static layout fields
 * with paintDialog and handleDialogInput, and updateCommands rebuilds the softkeys whenever the
 * state or the dialog changes.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * State numbers as this code uses them: 0 to 2 during startup and intro, 3 hands control to the
 * menus, 4 is board play, 5 shows the level and score, 6 and 7 are score dialogs, 8 is the
 * transition state, 9 is the three-option dialog opened by the pause command, 10 starts a fresh
 * game and 11 asks for confirmation.
 */
public class Donald extends GameMIDlet implements InputListener {
	/**
	 * Returned unchanged by getLevelIds.
	 */
	static final int levelIds[][] = { { 9, 10 } };
	
	public static Font bodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	
	private static boolean dialogOpen = false;
	
	private int cellWidth, cellHeight;	
	private int boardWidth, boardHeight;
		
	/**
	 * introState -1 means the intro is not running. keyPressed treats any other value as the intro
	 * being on screen, and there a key only requests a skip. introDeadline is an absolute time on
	 * the same clock as timeNow.
	 */
	private int introState = -1, introDeadline = -1;		
	private boolean skipRequested = false;	 	
	private Image splashImageA = null;		
	private Image splashImageB = null;		
	private boolean needsRepaint = false;
	
	/**
	 * A nonzero screenState is a request that processPendingInput acts on and then resets to 0.
	 * While it is 3, tick does nothing.
	 */
	private int screenState = 0;	
	private Image pauseIcon = null;

	private boolean soundOn = true;

	/**
	 * setState saves the state being left in previousState, sets gameState to 8 and stores the
	 * target in pendingState. processState copies pendingState into gameState only when its setup
	 * succeeds. State 11's confirm branch reads previousState.
	 */
	private int gameState = 8, pendingState, previousState; 
						
	/**
	 * 0 waits for input, 1 slides the player between cells, 2 plays the removal animation of the
	 * selected tiles, and 3 drops tiles and refills the board. updateBoard moves through these
	 * phases in that order.
	 */
	private int phase;
	
	private Image logoTop, logoBottom; 	
	private Sprite backgroundSprite, tileSprites; 		
	/**
	 * Animation lengths of the 16 tile animations, indexed by colour * 2 + flag. Flag 0 is the
	 * idle animation and flag 1 is the removal animation.
	 */
	private int[] tileAnimLengths;
	/**
	 * tileFlags is 1 for cells chosen for removal, which selects the odd animation. tileTimers
	 * holds each cell's time, in milliseconds, within its current animation.
	 */
	private int[][] tileFlags, tileTimers;
	private Sprite gridSprite, selectSprite, bonusSprite;
	
	/**
	 * frameCounter counts milliseconds in phases 0 and 2 and drives the bonus sprite. dropTimer
	 * releases one drop per 10 ms. loadProgress is the 0–100 percentage drawn by paintTitle.
	 */
	private int frameCounter, dropTimer, loadProgress;		
	private boolean exitRequested = false;
	/**
	 * Time gathered since the last processed frame; tick uses it to limit the frame rate.
	 */
	private int frameAccum;
	/**
	 * Vertical pixel offset of each cell's tile, scaled by 256. A negative value means the tile is
	 * still above its resting place.
	 */
	private int[][] tileOffsets;
	/**
	 * Per column, the start row above the board for the next new tile. Each column counts down
	 * from -1.
	 */
	private int[] stackCounts;	
	private int cursorCol, cursorRow; 
	/**
	 * Per-cell codes from GameLogic.getHighlight; paintBoard uses each code to choose which sprite
	 * to draw for that cell.
	 */
	private int[][] highlight;
	private Sprite playerSprite;	
	/**
	 * direction is 0 up, 1 down, 2 left or 3 right, and doubles as the player animation index.
	 * moveOffset is the distance in pixels times 256 still to slide toward the cursor cell; its
	 * sign gives the side.
	 */
	private int direction, moveOffset;
	private boolean moveDone;	
	private Sprite pointerSprite;
	/**
	 * Position of the hint pointer in cell units scaled by 256, so 512 is column or row 2.
	 */
	private int pointerX, pointerY;
	private Sprite hintSprite;	
	private int hintTimer;
	
	private Sprite scoreDigits, moveDigits;
	private static Sprite dialogSprite, moveSprite, starSprite;	 	
	private static Sprite backdropA, backdropB, backdropC, arrowSprite, buttonSprite;
	private static Image bannerTop, bannerBottom;	
		
	/**
	 * Each key press shifts in the low four bits of key - 48, so the 32 bits hold the last eight
	 * keys. tick compares the result with a fixed value.
	 */
	private static int inputHash;
	public static boolean licensed;		
	private boolean gameStarted = false; 	
	private boolean newRecord;
	private boolean bestScoreShown;		
	/**
	 * Indexes into commands; commandCount is the array size.
	 */
	private static int commandCount = 9, CMD_BACK = 0, CMD_SELECT = 1, CMD_NEXT = 2, CMD_NO = 3, CMD_OK = 4, CMD_RETURN = 5, CMD_SKIP = 6, CMD_MENU = 7, CMD_PAUSE = 8;	
	
	/**
	 * Set by keyPressed and commandAction, read by tick, updateBoard and handleDialogInput, and
	 * always cleared together by clearInputFlags.
	 */
	private static boolean upPressed, downPressed, leftPressed, rightPressed, selectPressed, confirmPressed, cancelPressed, okPressed, menuPressed;	
	private static Image arrowImage;		
	/**
	 * The part of the score already reported by tickPlaytime, so that only the gain since then is
	 * sent.
	 */
	static int lastReportedScore;		
	Image tileImage, tileImageLit;
	private static TextRenderer smallText, boldText, titleText; 	
	private static String[] wrappedLines, optionLabels;
	/**
	 * The box fields are set in updateIntro; the page and line fields are set by showDialog and
	 * read by paintDialog and handleDialogInput.
	 */
	private static int pageCount, pageIndex, marginTop, marginLeft, boxX, boxY, linesPerPage, lineHeight, selectedOption;
	private static Image dialogImage;
	private static int imageHeight, boxWidth, boxHeight;			
	/**
	 * Start time for scrolling a long option label. It is reset on each dialog key press, so
	 * scrolling starts over.
	 */
	private static long dialogStartTime;	
	/**
	 * -1 means no music is playing.
	 */
	private static int currentTrack = -1;	
	/**
	 * Each is -1, 0 or 1 along one axis. When both are 0, updateBoard chooses a new axis for the
	 * hint pointer.
	 */
	private static int slideX, slideY;	
	/**
	 * Pairs of x and y for a closed outline: nine points whose last equals the first, giving eight
	 * segments with cut corners.
	 */
	private static int[] borderPoints, optionWidths;
	private static Command commands[];

	/**
	 * The pause icon loaded here is shown on the pause softkey by updateCommands. A failure in
	 * Sprite.initialize is ignored, so construction always completes.
	 */
	public Donald() {
		pauseIcon = ImageStore.getImage(-2147483645); 
		try {
			Sprite.initialize();
		} catch (IOException e) {
			// ignore
		}
	}

	/**
	 * Reads the first int of the stored "donald" data; a nonzero value sets Renderer value 10 to
	 * 1. Any exception skips the rest of the try block, including commitStore, without a report.
	 */
	protected final void loadSettings() {
		gameState = 0;
		arrowImage = ImageStore.getImage(-2147483647); 				
		try {
			DataInputStream stream;
			if ((stream = Renderer.openInput("donald")) != null && stream.readInt() != 0) 	
				Renderer.setValue(10, 1);
			Renderer.commitStore(); 
		} catch (Exception e) {
			// ignore
		}
		gameStarted = false; 
	}	

	/**
	 * tick turns this flag into setState(9) on its next pass. loadStep returns it so that asset
	 * loading stops early.
	 */
	protected final void requestExit() { exitRequested = true; }	
	protected final void releaseResources() { GameLogic.saveState(); }		
	protected final void loadImages() { gameState = 1; splashImageA = ImageStore.getImage(-2147483644); 				
		splashImageB = ImageStore.getImage(-2147483642); }	
	protected final void unloadImages() {
		splashImageA = splashImageB = null; 
		gameState = 3; 		
	}
	
	/**
	 * Returns true while the intro continues. The first call sets a 2000 ms deadline for the first
	 * splash. A timeout or a key press then gives the second splash 5000 ms. When that ends, the
	 * text styles are set, introState goes back to -1 and false is returned.
	 */
	protected final boolean updateIntro(int deltaTime, int timeNow) { 
		boolean result = true;   
		if(introState == -1) {
			introDeadline = timeNow + 2000;
			introState = 0;
			needsRepaint = true;
		}
		if(introState == 0) {
			gameState = 2;
			if(introDeadline < timeNow || skipRequested) {
				introDeadline = timeNow + 5000; // add more time
				introState = 1;
				skipRequested = false;
				updateMusic();
			}
			needsRepaint = true;
		}
		// This branch also runs in the same call that switches from state 0, so the text renderers
		// and the dialog layout exist before the second splash is painted.
		if(introState == 1) {	
			smallText = new TextRenderer(ImageStore.getImage(-2147483641), ImageStore.getData(-2147483393), bodyFont);		
			boldText = new TextRenderer(ImageStore.getImage(-2147483641), ImageStore.getData(-2147483393), Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));		
			titleText = new TextRenderer(null, null, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
						
			// dialog box layout
			boxX = screenWidth / 44;
			// The subtraction binds tighter than the shift. For example, with screenHeight 320 and
			// a line height of 14: 320 - 5 * 16 - 36 = 204, halved to 102, which is above boxX, so
			// boxY is 102 and boxHeight is 116.
			boxY = Math.max(boxX, screenHeight - 5 * (smallText.getLineHeight()+2) - 36 >> 1);		
			marginTop = 18;
			marginLeft = screenWidth / 16;
			boxWidth = screenWidth - (boxX << 1);
			boxHeight = screenHeight - (boxY << 1);
			
			// dialog border outline
			borderPoints = new int[] { boxX + 9, boxY + 4, boxX + boxWidth - 10, boxY + 4, 
									   boxX + boxWidth - 5, boxY + 9, boxX + boxWidth - 5, boxY + boxHeight - 10, 
									   boxX + boxWidth - 10, boxY + boxHeight - 5, boxX + 9, boxY + boxHeight - 5, 
									   boxX + 4, boxY + boxHeight - 10, boxX + 4, boxY + 9, boxX + 9, boxY + 4 };
			
			if(introDeadline < timeNow || skipRequested) {	
				MessageBox.setStyle(boldText, 1);
				MessageBox.setStyle(smallText, 0);
				introState = -1;
				result = false;
				skipRequested = false;
			}
		}
		return result;
	}	
	
	/**
	 * Paints only when updateIntro has set needsRepaint, then clears it, so a splash screen that
	 * does not change is not drawn again every frame.
	 */
	protected final void drawIntro(Graphics g) { if(needsRepaint) {
		if(introState == 0) {	
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0xFFFFFF); 
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(splashImageA, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		} else if(introState == 1) {		
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x20AFE8); 
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(splashImageB, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}		
		needsRepaint = false;
	}}
	
	public final void tick(int deltaTime, int timeNow) {	 
		if(screenState == 3)
			return;
						
		// Frames closer than 40 ms are skipped and their time is carried over. For example, calls
		// 15 ms apart give totals of 15, 30 and then 45, and the third call runs with deltaTime
		// 45. A long stall is capped at 250 ms.
		frameAccum += deltaTime;
		if (frameAccum < 40) // cap at 25 fps
			return;
		deltaTime = Math.min(250, frameAccum);
		frameAccum = 0;
		
		// When the last eight keys match the fixed value, licensed is set once and a notice is
		// shown. Once set, licensed stops score recording and sends keys to GameLogic.onKey.
		if(inputHash == 912754226 && !licensed) { 
			licensed = true;
			showDialog(ImageStore.text(54), null, null, 0);	
		}
				
		if(exitRequested) {
			setState(9);
			exitRequested = false;
			return;
		}
	
		switch(gameState) {	 								
			case 3:
				screenState = 2;
				return;		
			// While a dialog is open during play, the board is frozen; only the dialog's input and
			// its sprite advance.
			case 4: { 
				if(dialogOpen) {
					handleDialogInput();
					dialogSprite.advance(deltaTime);
					return;
				}
				if(updateBoard(deltaTime) == 1) {	
					// Whether this game's final score was stored as a record. It is false whenever
					// licensed is set or no highscores object exists.
					newRecord = !licensed && highscores != null && highscores.recordScore(0, new int[] { GameLogic.getScore() }, null) == 1;					
					setState(5);
				}
				GameLogic.update(deltaTime);
				break;
			}
			// After the result dialog closes, the next state is 7 when a new record was stored, 6
			// when scores are enabled, and 3 otherwise.
			case 5: {
				if(handleDialogInput()) {
					if(newRecord && Renderer.scoresEnabled) {
						setState(7);
						return;
					} else if(Renderer.scoresEnabled) {
						setState(6);
						return; 
					} 					
					setState(3);
					return; 
				}
				break;
			}
			case 6:
			case 7: {
				handleDialogInput();							
				if(confirmPressed) {
					screenState = 4;
					clearInputFlags();
					clearCommands();					
					dialogOpen = false;
				}
				if(cancelPressed) {
					setState(3);
					clearInputFlags();
					clearCommands();					
					dialogOpen = false;
				}				
			}
			// On confirm, the stored game is deleted and the next state is 4 if the dialog came
			// from state 3, otherwise 10. On cancel, the pause menu opens again. A missing record
			// store only raises the ignored exception.
			case 11: {
				handleDialogInput();
				if(confirmPressed) {
					if(previousState == 3) { 
						setState(4); 
					} else
						setState(10);					
					try {
						RecordStore.deleteRecordStore("donald");
					} catch (Exception e) {
						// ignore
					}
					gameStarted = false;
					clearCommands();					
					clearInputFlags();
					dialogOpen = false;
				}
				if(cancelPressed) {
					setState(9);					
					clearInputFlags();
					dialogOpen = false;
				}
			}
			// The menu softkey leaves for state 3. Select acts on the option highlighted in the
			// dialog; any other input goes to dialog paging.
			case 9: {
				if(menuPressed) {
					setState(3);
					dialogOpen = false;
					return;
				}
				if(selectPressed) {
					switch (Donald.getSelectedOption()) {
					// Option 2 restarts the game logic and then takes option 0's path back to the
					// board.
					case 2:
						GameLogic.restart();
					case 0:
						clearCommands();	
						if(!gameStarted) setState(4);
						else {
							// A started game with no moves left goes to the result dialog, state
							// 5, instead of the board.
							if(GameLogic.getMoves() != 0) setState(4);
							else setState(5);
						}
						break;
					case 1:
						setState(11);
						break;
					default: break;
					}					
					clearInputFlags();
					break;
				}
				handleDialogInput();
				break;
			}
			// processState returns false only when loading stopped because an exit was requested.
			// tick then stops here, and the next tick turns that request into the pause menu.
			case 8: { 
				if(!processState())
					return;
				break;
			}
			// processState has already dropped the stored game for state 10, so moving to state 4
			// builds a new game.
			case 10: { 
				setState(4);
				return; 
			}
		}				
	}
	
	/**
	 * Sound is on when Renderer value 3 is 0. Music starts only on a change from off to on.
	 */
	protected final void updateSound() { boolean backup = soundOn;                         	
		if(Renderer.getValue(3) == 0)
			soundOn = true;
		else
			soundOn = false;
		sound.setEnabled(soundOn);	
		if(!backup && soundOn)  
			sound.play(-2147483640, -1);
	}
			
	/**
	 * If Renderer value 11 is 1, the saved message window and text are shown again. Otherwise the
	 * stored game is deleted. Either way, play is entered through state 4.
	 */
	public final void resetGame()
	{						
		gameStarted = false;
		if(commands != null) clearCommands();
		if(Renderer.getValue(11) == 1) { 
			if(MessageBox.windowSaved) {
				MessageBox.showWindow(MessageBox.savedX, MessageBox.savedY, MessageBox.savedWidth, MessageBox.savedHeight, MessageBox.savedAlpha, MessageBox.savedAlign, MessageBox.savedRgb);						
				MessageBox.setText(MessageBox.savedText);
			}
		} else {
			try {
				RecordStore.deleteRecordStore("donald");
			} catch (Exception e) {
				// ignore
			}			
			gameStarted = false;
		}
		
		screenState = 0; 		
		sound.restart();
		exitRequested = false;
		updateCommands();		
		setState(4);		
	}
	
	/**
	 * Turns a screenState request into a menu or highscore screen change, then resets screenState
	 * to 0. Request 4 opens the highscores only when scores are enabled, and request 5 opens the
	 * menu only when the promo is enabled.
	 */
	public final void processPendingInput() { 				
		switch(screenState) {
		case 1: 
			menus.switchScreen(1);
			break;
		case 2:
			menus.switchScreen(2);
			break;
		case 4:
			if(Renderer.scoresEnabled) {
				highscores.setMode(5);
				Renderer.markShown(2);
			}
			break;
		case 5:
			if(Renderer.promoEnabled) {
				menus.setMenuIndex(1, 7);
				menus.switchScreen(1);
			}
			break;
		}		
		screenState = 0;
	}
	
	/**
	 * States 9 and 11 draw over the loading scene when no game has started yet, and over the board
	 * once a game exists. The dialog is always painted on top.
	 */
	public final void paintScreen(Graphics g, boolean full) { 						
		switch (gameState) {
		case 4:
		case 5:
		case 6:
		case 7:
			paintBoard(g);
			break;
		case 8:
			paintTitle(g);
			break;
		case 9:
		case 11:
			if(!gameStarted)
				paintTitle(g);
			else
				paintBoard(g);
			break;
		default: break;
		}
						
		if(dialogOpen)
			paintDialog(g);
	}
	
	public final void keyPressed(int key, int gameAction) {
		// Keys 49 and 50 ("1" and "2") leave 0x12 in the low bits. Keys that are not digits still
		// shift in their low four bits.
		inputHash <<= 4;
		inputHash |= (key - 48) & 0xF;
						
		if(introState == -1) {			
			int index = mapKeyToDirection(key, gameAction);			
			// Direction flags are taken only in phase 0 or while a dialog is open. A key held down
			// stays set until it is released, and this is how phase 1 chains one cell move into
			// the next.
			if(phase == 0 || dialogOpen) {															
				if(index == 0) { upPressed = true; } else
				if(index == 1) { downPressed = true; } else
				if(index == 2) { leftPressed = true; } else
				if(index == 3) { rightPressed = true; } else  							
				if(index == 4) { selectPressed = true; }
			}								
			if(licensed) GameLogic.onKey(key);		
			return;
		}					
		
		// Any key during the intro shortens the current splash through skipRequested.
		skipRequested = true;		
	}
	
	/**
	 * Releases are handled only in state 4, and only for directions; selectPressed is left for
	 * updateBoard to consume.
	 */
	public final void keyReleased(int key, int gameAction) {
		int index = mapKeyToDirection(key, gameAction);
		switch (gameState) {
		case 4: {
			if(index == 0) upPressed = false;
			else if(index == 1) downPressed = false;
			else if(index == 2) leftPressed = false;
			else if(index == 3) rightPressed = false;
			break;
		}
		default: break;
		}	
	}
					
	public final int[][] getLevelIds() { return levelIds; }
	public final String formatScore(int level, int col, int value) { return value + ""; }
		
	private static void clearInputFlags() {
		upPressed = downPressed = leftPressed = rightPressed = selectPressed = confirmPressed = cancelPressed = okPressed = menuPressed = false;
	}
		
	/**
	 * Keypad 2, 8, 4, 6 and 5 are checked before game actions. The result is 0 up, 1 down, 2 left,
	 * 3 right or 4 select, and -1 for any other key.
	 */
	private int mapKeyToDirection(final int key, final int gameAction) {     
		int index = -1;
		if(key == Canvas.KEY_NUM2) index = 0;
		else if(key == Canvas.KEY_NUM8) index = 1;
		else if(key == Canvas.KEY_NUM4) index = 2;
		else if(key == Canvas.KEY_NUM6) index = 3;
		else if(key == Canvas.KEY_NUM5) index = 4;		
		else if(gameAction == Canvas.UP) index = 0; 
		else if(gameAction == Canvas.DOWN) index = 1;
		else if(gameAction == Canvas.LEFT) index = 2;
		else if(gameAction == Canvas.RIGHT) index = 3;
		else if(gameAction == Canvas.FIRE) index = 4;
		return index;		
	}
						
	/**
	 * Device type 22 gets the plain title font for messages and all others get the small renderer.
	 * Then the loading-scene sprites are ensured and both of its animations are advanced by the
	 * value passed in.
	 */
	protected final void enterState(int state, int value) {		
		if(deviceType == 22)
			MessageBox.setStyle(titleText, 0);
		else MessageBox.setStyle(smallText, 0);
					
		loadBoardSprites();
		
		buttonSprite.advance(state);
		arrowSprite.advance(state);
		
		Renderer.needsRedraw = true;
	}
	
	/**
	 * The screen is split into quarter bands. On a screen 320 pixels high, rows 0–80 are a
	 * gradient, rows 80–240 are filled flat and rows 240–320 are a second gradient. The four
	 * arrows at 1/7, 2/7, 5/7 and 6/7 of the width use different delays, so they animate out of
	 * step.
	 */
	protected final void paintBoardScene(Graphics g) {
		loadBoardSprites();
				
		final int bandHeight = screenHeight / 4;
		
		g.setClip(0, 0, screenWidth, screenHeight);
		fillGradient(g, screenHeight - bandHeight, screenHeight, 0x84BDD7, 0x316AB4);
		buttonSprite.draw(g, screenWidth / 2, screenHeight);
		
		g.setColor(0xF7DF5B);
		g.fillRect(0, bandHeight, screenWidth, screenHeight - (bandHeight << 1));
		
		g.setColor(0xC5D8EC);		
		g.drawLine(0, screenHeight - bandHeight, screenWidth, screenHeight - bandHeight);
		fillGradient(g, 0, bandHeight, 0x9F504F, 0xF7DF5B);
		
		backdropA.draw(g, screenWidth / 2, screenHeight - bandHeight - 1);				
		backdropB.draw(g, screenWidth / 2, screenHeight / 2);
		backdropC.draw(g, screenWidth / 3 - screenWidth / 5, screenHeight / 2 + screenHeight / 10);
		backdropC.draw(g, screenWidth - screenWidth / 6, screenHeight / 2 - screenHeight / 14);
				
		arrowSprite.drawWithDelay(g, screenWidth / 7, screenHeight - bandHeight + (bandHeight / 4), 30);
		arrowSprite.draw(g, 2 * screenWidth / 7, screenHeight - bandHeight + (bandHeight / 4));	
		arrowSprite.drawWithDelay(g, 5 * screenWidth / 7, screenHeight - bandHeight + (bandHeight / 4), 150);
		arrowSprite.drawWithDelay(g, 6 * screenWidth / 7, screenHeight - bandHeight + (bandHeight / 4), 80);
			
		g.drawImage(bannerTop, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(bannerBottom, screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);		
	}
	
	/**
	 * The colour is stepped once per 4-pixel strip, with each channel's step truncated. Over 80
	 * rows there are 20 strips, and red rising from 0x9F to 0xF7 gains 0x58 / 20, which is 4 per
	 * strip. The band must be at least 4 rows tall or the divisor is zero.
	 */
	private void fillGradient(Graphics g, int start, int stop, int startColor, int endColor) {
			final int effectStepSize = 4; // increase size to increase speed
		    final int increment =  (((endColor & 0xFF0000) - (startColor & 0xFF0000))  / ((stop - start) / effectStepSize)  & 0xFF0000) |
		    					   (((endColor & 0xFF00) - (startColor & 0xFF00))  / ((stop - start) / effectStepSize)  & 0x00FF00) |		    					   
		    					   (((endColor & 0xFF) - (startColor & 0xFF))  / ((stop - start) / effectStepSize)  & 0x0000FF);		    
		    for(int i = start; i < stop; i += effectStepSize) {
		        g.setColor(startColor);
		        g.fillRect(0, i, screenWidth, effectStepSize);
		        startColor += increment;	    
		    }
	  }
	
	/**
	 * Leaving state 9 for 11 also marks the game as not started. Leaving state 11, or a state
	 * already at 8, does not overwrite previousState. Every call resets the load bar and drops
	 * pending input.
	 */
	private void setState(int state) {
		if (gameState == 9 && state == 11) {
			gameStarted = false;
			gameState = 8;
		} else
			if (gameState == 11) {
				gameState = 8;
		} else
			if (gameState != 8) {
			previousState = gameState;
			gameState = 8;
		}
		
		pendingState = state;										
		
		if(state == 8 || pendingState == 8 || state == 9 || state == 3 || state == 4) updateCommands();		
												
		loadProgress = 0;
		clearInputFlags();
	}

	/**
	 * Prepares the parked target state: the menu, confirmation and result dialogs, game loading,
	 * or removal of the stored game. gameState takes the target only on success, and softkeys and
	 * music follow the resulting state.
	 */
	private boolean processState()
	{
		boolean success = true;
		switch (pendingState) {
		case 9:
			showDialog(ImageStore.text(46), new String[] {			
					ImageStore.text(49),
					ImageStore.text(50),
					ImageStore.text(51)
			}, null, 0);
			break;
		case 11:
			showDialog(ImageStore.text(70), null, null, 0);
			break;
		case 4:
			dialogOpen = false;
			// A false result leaves gameState at 8 with pendingState 4, and tick stops for that
			// frame.
			if(success = loadGameAssets()) {
				// A new board, a cursor at cell 4,4 and cleared animation arrays are created only
				// for a game not yet started; resuming keeps them. Renderer value 10 is set to 1
				// here.
				if (!gameStarted) { 													
					// Init Game					
					GameLogic.setListener(this);
					GameLogic.reset();
					GameLogic.fillBoard();
										
					phase = 0;
					cursorCol = cursorRow = 4;
					tileOffsets = new int[8][8];
					stackCounts = new int[8];
					
					// Records the length of each of the 16 tile animations once, so updateBoard
					// can use them without switching the sprite's animation.
					tileAnimLengths = new int[16];
					for (int n = 0; n < tileAnimLengths.length; n++) {
						tileSprites.setAnimation(n, false, true);
						tileAnimLengths[n] = tileSprites.getAnimationLength();
					}
																					
					tileFlags = new int[8][8];
					tileTimers = new int[8][8];
					direction = 1;
					playerSprite.setAnimation(direction, true, true);
					
					bestScoreShown = false;
					gameStarted = true;
					
					Renderer.setValue(10, 1);					
				}				
				lastReportedScore = 0;
				// The highlight is refreshed on every entry to play, including a resume.
				highlight = GameLogic.getHighlight(cursorCol, cursorRow);
			}
			break;
		case 5:			
			showDialog(ImageStore.formatText(68, new String[] {				
					GameLogic.getLevel() + "",
					GameLogic.getScore() + ""
			}), null, null, 0);
			break;
		case 6:			
			highscores.getScores(-1, 0);			
			showDialog(ImageStore.formatText(48, new String[] { 
					highscores.getScores(-1, 0)[0] + "" }), null, null, 0);
			break;
		case 7:					
			showDialog(ImageStore.text(47), null, null, 0);
			break;
		case 10:
			try {
				RecordStore.deleteRecordStore("donald");
			} catch (Exception e) {
				// ignore
			}
			gameStarted = false;
			break;
		}
		
		if (success) gameState = pendingState;
		updateCommands();
		updateMusic();
		return success;
	}
	
	/**
	 * Reports only the score gained since the last report, plus a share of the play time. For
	 * example, a gain of 10000 gives 10000 * 5950 / 2500000 = 23, and a play time of 72000 adds
	 * 72000 * 50 / 3600000 = 1, so 24 is recorded. Nothing happens when licensed is set or scores
	 * are disabled.
	 */
	private void tickPlaytime() { int gained;
		if(!licensed && Renderer.scoresEnabled) if(highscores != null && (gained = GameLogic.getScore() - lastReportedScore) > 0){
			long playTime = GameLogic.getPlayTime();		
			lastReportedScore = GameLogic.getScore();		
			highscores.recordScore(-1, new int[] { gained * 5950 / 2500000 + (int)(playTime * 50L / 3600000L) }, null);		
		}	
	}

	/**
	 * The loading-scene sprites are dropped first. hintSprite is created last, so it marks a
	 * complete set; a load that stops early leaves it null, and the next attempt loads everything
	 * again. The percentages passed to loadStep feed the load bar.
	 */
	private boolean loadGameAssets() {		
		if (exitRequested)
			return false;
		
		updateCommands();		
		if (hintSprite == null) {
			unloadBoardSprites();			
			scoreDigits = new Sprite(0, -2147483459);
			moveDigits = new Sprite(0, -2147483447);
			dialogSprite = new Sprite(0, new int[] { -2147483597, -2147483595, -2147483593 });
			if (loadStep(10)) return false;
			moveSprite = new Sprite(0, -2147483605);
			starSprite = new Sprite(0, -2147483637);
			if (loadStep(20)) return false;			
			tileSprites = new Sprite(0, new int[] { -2147483564, -2147483562, -2147483557, -2147483555,
					-2147483550, -2147483548, -2147483543, -2147483541,
					-2147483536, -2147483534, -2147483529, -2147483527,
					-2147483515, -2147483509, -2147483497, -2147483492 }); 						
			if (loadStep(30)) return false;
			bonusSprite = new Sprite(0, new int[] { -2147483511, -2147483520, -2147483502 }); 
			if (loadStep(40)) return false;
			backgroundSprite = new Sprite(1, -2147483436);
			if (loadStep(50)) return false;
			playerSprite = new Sprite(0, new int[] { -2147483569, -2147483584, -2147483579, -2147483574, -2147483589 });
			if (loadStep(60)) return false;	 
			gridSprite = new Sprite(1, new int[] { -2147483434, -2147483430, -2147483426, -2147483422, -2147483418, -2147483414, -2147483410, -2147483406 });
			if (loadStep(70)) return false;	 
			selectSprite = new Sprite(1, new int[] { -2147483432, -2147483428, -2147483424, -2147483420, -2147483416, -2147483412, -2147483408, -2147483404 });
			// Cells are separated by 1-pixel gaps. With 20-pixel cells the board is 8 * 20 + 7 =
			// 167 pixels.
			cellWidth = gridSprite.getWidth();
			cellHeight = gridSprite.getHeight();
			boardWidth = (cellWidth * 8) + 7;
			boardHeight = (cellHeight * 8) + 7;
			if (loadStep(80)) return false;
			pointerSprite = new Sprite(0, new int[] { -2147483470, -2147483479, -2147483476, -2147483473 });
			hintSprite = new Sprite(0, new int[] { -2147483627, -2147483632 });
			if (loadStep(90)) return false;
			if (loadStep(100)) return false;	
								
			ImageStore.finishLoading();
		}
	
		clearInputFlags();
		return true;
	}

	// records the loading progress and repaints the loading screen
	private boolean loadStep(int percent) {
		// A true return makes loadGameAssets stop. The immediate repaint lets the load bar show
		// progress while this thread is still loading.
		loadProgress = percent;
		repaintNow();
		return exitRequested;
	}
	
	/**
	 * The images are loaded lazily on first paint. The bar uses one tile fewer than fit across the
	 * screen, centred: a 240-pixel screen with 16-pixel tiles gives 14 tiles, 224 pixels wide,
	 * starting at x 8.
	 */
	private void paintTitle(Graphics g) { 
		if(logoTop == null) {
			logoTop = ImageStore.getImage(-2147483443);			
			logoBottom = ImageStore.getImage(-2147483445);			
		}
		if(logoBottom == null) 
			logoBottom = ImageStore.getImage(-2147483445);
		
		if(tileImage == null) {
			tileImage = ImageStore.getImage(-2147483623);
			tileImageLit = ImageStore.getImage(-2147483625);
		}
				
		g.setColor(0xFFC766);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(logoTop, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(logoBottom, screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
		
		final int tiles = screenWidth / tileImage.getWidth() - 1, widthSum = tiles * tileImage.getWidth();
		final int iXStart = screenWidth - widthSum >> 1, iY = screenHeight * 3 / 4 - tileImage.getHeight();
		  
		clipRect(g, 0, 0, screenWidth, screenHeight);
		g.setColor(0);
		
		smallText.drawText(g, ImageStore.text(44), screenWidth >> 1, iY - (tileImage.getHeight() >> 1), Graphics.BOTTOM | Graphics.HCENTER);
		for(int i = 0; i < tiles; i++)
			g.drawImage(tileImage, iXStart + (i * tileImage.getWidth()), iY, Graphics.TOP | Graphics.LEFT);
		
  		// The lit tiles are clipped to loadProgress percent of the bar. loadProgress runs from 0 to
  		// 100 through loadStep, so 30 over a 200-pixel bar shows 60 pixels.
  		g.setClip(0, 0, iXStart + (widthSum * loadProgress / 100), screenHeight);
		for(int i = 0; i < tiles; i++)
			g.drawImage(tileImageLit, iXStart + (i * tileImageLit.getWidth()), iY, Graphics.TOP | Graphics.LEFT);				
		g.setClip(0, 0, screenWidth, screenHeight);
	}
					
	/**
	 * Returns 1 on the frame when the refilled board has no moves left, and 0 otherwise.
	 */
	private int updateBoard(int deltaTime) { 	
		if (phase == 0) { 						
			// Up wins over down, left and right. moveDone starts true, so the phase 1 block below
			// takes the first step in this same call.
			if (upPressed || downPressed || leftPressed || rightPressed) {
				if (upPressed) direction = 0;
				else if (downPressed) direction = 1;
				else if (leftPressed) direction = 2;
				else if (rightPressed) direction = 3;
				playerSprite.setAnimation(direction, true, true);
				phase = 1;
				moveDone = true;
			}		
			else if (selectPressed) {				
				// Every cell with a nonzero highlight is marked for removal, and all timers
				// restart at 0 so each removal animation plays from its start.
				for (int i = 0; i < 8; i++) {
					for (int j = 0; j < 8; j++) {
						if (highlight[i][j] != 0)
							tileFlags[i][j] = 1;
						tileTimers[i][j] = 0;
					}
				}
				
				GameLogic.select();
				playerSprite.setAnimation(4, true, true);
				frameCounter = 0;
				phase = 2;
			}
			selectPressed = false;
		}
		 
		if (phase == 1) { 
			if (!moveDone) { 
				// The slide speed is deltaTime * cellWidth in pixels times 256. With 20-pixel
				// cells, a 21-pixel step is 5376, and at 40 ms (800 per frame) it takes 7 frames.
				// The step ends when the offset crosses zero.
				int moveSpeed = deltaTime * cellWidth; 
				if (moveOffset > 0) {
					moveOffset -= moveSpeed;
					if (moveOffset < 0)
						moveDone = true;
				} else {
					moveOffset += moveSpeed;
					if (moveOffset > 0)
						moveDone = true;
				}
			} 			
			// When a step finishes and the direction key is still held, the cursor moves again.
			// moveOffset then starts one cell plus gap away on the side the player comes from.
			// Board edges stop the chain.
			if (moveDone) {
				if (upPressed && cursorRow > 0) {
					cursorRow--;
					moveOffset += (cellHeight + 1) << 8;
					moveDone = false;
				} else if (downPressed && cursorRow < 7) {
					cursorRow++;
					moveOffset -= (cellHeight + 1) << 8;
					moveDone = false;
				} else if (leftPressed && cursorCol > 0) {
					cursorCol--;
					moveOffset += (cellWidth + 1) << 8;
					moveDone = false;
				} else if (rightPressed && cursorCol < 7) {
					cursorCol++;
					moveOffset -= (cellWidth + 1) << 8;
					moveDone = false;
				}
				
				// Ends a move when no held key can continue it: the offset is reset, the highlight
				// is recomputed for the new cell, and input is cleared.
				if (moveDone) { 
					moveOffset = 0;
					highlight = GameLogic.getHighlight(cursorCol, cursorRow);
					playerSprite.setFrame(0);
					clearInputFlags();

					phase = 0;
				}
			}
		}
	 
		if (phase == 0 || phase == 1) {
			int[][] iColors = GameLogic.getColors();
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					// The cursor tile's timer runs forward, or back, until it rests between the
					// start times of frames 3 and 4, then stays there, holding that part of its
					// idle animation.
					if (i == cursorRow && j == cursorCol) { 												
						tileSprites.setAnimation(iColors[i][j] * 2 + 0, false, false); 							
						int blinkStart = tileSprites.getFrameTime(3);
						int blinkEnd = tileSprites.getFrameTime(4);
						if (tileTimers[i][j] < blinkStart) {
							tileTimers[i][j] += deltaTime;							
							if (tileTimers[i][j] >= blinkEnd)
								tileTimers[i][j] = blinkEnd - 1;
						}
						if (tileTimers[i][j] >= blinkEnd) {
							tileTimers[i][j] -= deltaTime;
							if (tileTimers[i][j] < blinkStart)
								tileTimers[i][j] = blinkStart;
						}
					} else if (tileTimers[i][j] != 0) { 
						
						int animLength = tileAnimLengths[iColors[i][j] * 2 + 0];						
						tileTimers[i][j] += deltaTime;
						if (tileTimers[i][j] > animLength)						
							tileTimers[i][j] = 0;
					}
				}
			}
		}
	 
		// The phase ends only when every marked tile had reached the length of its removal
		// animation before this frame's time was added.
		if (phase == 2) { 
			boolean done = true;
			int[][] iColors = GameLogic.getColors();
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					if (tileFlags[i][j] == 1) { 
						if (done && tileTimers[i][j] < tileAnimLengths[iColors[i][j] * 2 + 1])
							done = false;
						tileTimers[i][j] += deltaTime;
					} 
				}
			}
	 
			if (done) { 
				GameLogic.collapse();
				// Starting at 11 guarantees at least one drop on the first phase 3 frame. Every
				// column's stack counter restarts at -1.
				dropTimer = 11;
				for (int i = 0; i < 8; i++)
					stackCounts[i] = -1;
				phase = 3;
			}
		}
	 
		if (phase == 3) { 
			dropTimer += deltaTime;
			// Each full 10 ms releases one drop from GameLogic.nextDrop as column, row and source
			// row. A 40 ms frame releases about four drops.
			while (dropTimer > 10){ 
				dropTimer -= 10;
				int[] iPos = GameLogic.nextDrop();
				if (iPos != null) {
					int iX = iPos[0], iY = iPos[1], iStackTo = iPos[2];
					tileFlags[iY][iX] = 0;
					// A negative source row means a new tile from above the board. Each new tile
					// in a column starts one row higher than the previous one: -1, then -2, and so
					// on.
					if (iStackTo < 0)
						iStackTo = stackCounts[iX]--;
					// A tile landing in row 3 from row -1 with 20-pixel cells starts at (-4) * 21
					// * 256 = -21504. At 40 ms and 30 * 40 = 1200 per frame, it lands in 18
					// frames.
					tileOffsets[iY][iX] = (iStackTo - iY) * (cellHeight + 1) << 8;
				}
			}
			boolean done = true;
			
			int dropSpeed = deltaTime * (cellWidth * 3 >> 1); 	
			int[][] iColors = GameLogic.getColors();
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					if (tileOffsets[i][j] < 0) {
						tileOffsets[i][j] += dropSpeed;
						if (tileOffsets[i][j] > 0)
							tileOffsets[i][j] = 0;
					}
					// The phase continues while any cell is empty, any tile is still falling, or a
					// landed unflagged tile is still playing its animation. Falling tiles loop
					// their idle animation, and landed tiles finish it once.
					if (iColors[i][j] == -1)
						done = false;
					else if (tileOffsets[i][j] < 0 || tileTimers[i][j] != 0 && tileFlags[i][j] == 0) {
						done = false;
						tileTimers[i][j] += deltaTime;

						int iAnimLen = tileAnimLengths[iColors[i][j] * 2 + 0];						
						if (tileOffsets[i][j] < 0) tileTimers[i][j] %= iAnimLen;
						else if (tileTimers[i][j] > iAnimLen)						
							tileTimers[i][j] = 0;						
					}
				}
			}
	 
			if (done) {
				highlight = GameLogic.getHighlight(cursorCol, cursorRow);
				direction = 1;
				playerSprite.setAnimation(direction, true, true);
				phase = 0;
				// Game over: the stored game is dropped, Renderer value 10 goes to 0, the last
				// score gain is reported, and 1 is returned.
				if (GameLogic.getMoves() == 0) { 
					
					try {
						RecordStore.deleteRecordStore("donald");
					} catch (Exception e) {
						// ignore
					}					
					
					Renderer.setValue(10, 0);
					
					tickPlaytime();
						
					return 1; 
				} else if(!bestScoreShown && GameLogic.getScore() >= 20000 && highscores != null && GameLogic.getScore() > highscores.getScores(0, 0)[0]) {					
					showDialog(ImageStore.text(57), null, null, 2);
					bestScoreShown = true;					
				}
				GameLogic.saveState();
			}
		}
						
		if (phase == 1 || phase == 2 || phase == 3)
			playerSprite.advance(deltaTime);
	 
		// A nonzero third hint value means a hint exists. The pointer moves toward the hint cell
		// 1/256 cell per millisecond along one axis at a time, choosing the axis with the larger
		// distance first. When it passes the target it snaps there and that axis stops. Once it
		// rests on the cell, hintTimer runs.
		int[] iPos = GameLogic.getHint();
		if(iPos[2] != 0) {
			int iX = iPos[0] << 8, iY = iPos[1] << 8;
			if(iX == pointerX && iY == pointerY) {
				pointerSprite.setFrame(0);
				hintTimer += deltaTime;					
			} else {
				if(slideX == 0 && slideY == 0) {
					if(Math.abs(iX - pointerX) > Math.abs(iY - pointerY)) {
						slideX = (iX-pointerX) / Math.abs(iX-pointerX);
						if(slideX < 0) pointerSprite.setAnimation(2, true, true);
						else pointerSprite.setAnimation(3, true, true);
					} else {
						slideY = (iY-pointerY) / Math.abs(iY-pointerY);
						if(slideY < 0) pointerSprite.setAnimation(0, true, true);							
						else pointerSprite.setAnimation(1, true, true);
					}
				}
				
				pointerX += deltaTime * slideX;
				pointerY += deltaTime * slideY;			
				
				if((pointerX - iX) * slideX > 0) {
					pointerX = iX;
					slideX = 0;
				} else if((pointerY - iY) * slideY > 0) { 
					pointerY = iY;
					slideY = 0;
				}
				pointerSprite.advance(deltaTime);
			}
		}
		
		if (GameLogic.getComboCount() > 0) moveSprite.advance(deltaTime);
		if (GameLogic.hasStar()) starSprite.advance(deltaTime);
		// frameCounter runs only in phases 0 and 2. Select resets it, so the phase 2 bonus
		// animation plays from its start.
		if (phase == 0 || phase == 2) frameCounter += deltaTime; 	
		return 0;
	}
	
	/**
	 * Digits are drawn right to left, and a left-aligned number first moves x to the place of its
	 * last digit. For example, 305 with 8-pixel digits at x 50 draws 5 at 66, 0 at 58 and 3 at 50.
	 * The do-while loop draws a single 0 for zero.
	 */
	private void drawNumber(Graphics g, int value, int x, int y, int align, Sprite sprite) {					
		final int digitWidth = sprite.getWidth();
				
		if (align == Graphics.LEFT) { 
			int iTmp = value;
			while (iTmp >= 10) { iTmp /= 10; x += digitWidth; }
		}
		
		do {
			sprite.setFrame(value % 10);
			value /= 10;				
			sprite.draw(g, x, y);
			x -= digitWidth;
		} while (value > 0);
	}

	private void paintBoard(Graphics g) { 	
		g.setColor(0x20AFE8);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 0, screenWidth, screenHeight);	
				
		backgroundSprite.draw(g, screenWidth >> 1, screenHeight >> 1);		
		// Cells are centred on the screen. For a 240-pixel screen and a 167-pixel board, the left
		// edge is 36, so column 2's centre is 36 + 2 * 21 + 10 = 88.
		final int iOffsetX = screenWidth - boardWidth >> 1, iOffsetY = screenHeight - boardHeight >> 1;
		int iX, iY;
		int[][] iColors = GameLogic.getColors();
		int[] iPos = GameLogic.getHint();
		 
		for (int i = 0; i < 8; i++) {
			iY = iOffsetY + (i * (cellHeight + 1)) + (cellHeight >> 1);
			for (int j = 0; j < 8; j++) {
				iX = iOffsetX + (j * (cellWidth + 1)) + (cellWidth >> 1);
				if (iColors[i][j] != -1) {
	 
					// Highlight codes 1 and 3 draw the grid sprite, with a star added for 3. Code
					// 2 draws the select sprite. Code 4 draws the bonus sprite. Code 6 plays bonus
					// animation 2 in phase 2. Every other cell draws its tile animation, offset by
					// its drop position.
					if (phase == 0 && (highlight[i][j] == 1 || highlight[i][j] == 3)) { 
						gridSprite.setAnimation(iColors[i][j], false, true);
						gridSprite.draw(g, iX, iY);
						if (highlight[i][j] == 3)
							starSprite.draw(g, iX, iY);	 
					} else if (phase == 0 && highlight[i][j] == 2) { 
										
						selectSprite.setAnimation(iColors[i][j], false, true);
						selectSprite.draw(g, iX, iY);
						// The move marker is skipped on the hint cell. Its delay of i * j * 50
						// puts the markers out of step.
						if (iPos[0] != j || iPos[1] != i)
							moveSprite.drawWithDelay(g, iX, iY, i * j * 50);
					} else if ((phase == 0 || phase == 2) && highlight[i][j] == 4) { 
						
						if (phase == 0) { 
													
							bonusSprite.setAnimation(0, true, true); 	
							int frame = (frameCounter) % bonusSprite.getAnimationLength();
							bonusSprite.drawAtTime(g, iX, iY, frame);
						} else { 
							bonusSprite.setAnimation(1, false, true); 
							bonusSprite.drawAtTime(g, iX, iY, frameCounter);
						}
					} else if (phase == 2 && highlight[i][j] == 6) { 
						bonusSprite.setAnimation(2, false, true);	 						
						bonusSprite.drawAtTime(g, iX, iY, frameCounter);
					} else { 		
						tileSprites.setAnimation(iColors[i][j] * 2 + tileFlags[i][j], false, false);						
						tileSprites.drawAtTime(g, iX, iY + (tileOffsets[i][j] >> 8), tileTimers[i][j]);
					}					
				}
			}
		}
	 
		// Converts the pointer's cell units times 256 into the pixel centre of that position, so
		// fractional positions fall between cells.
		int pX = iOffsetX + ((pointerX * (cellWidth + 1)) >> 8) + (cellWidth >> 1); 		
		int pY = iOffsetY + ((pointerY * (cellHeight + 1)) >> 8) + (cellHeight >> 1);
		int x = iOffsetX + (cursorCol * (cellWidth + 1)) + (cellWidth >> 1); 		
		int y = iOffsetY + (cursorRow * (cellHeight + 1)) + (cellHeight >> 1);
		 
		// The slide offset is applied only along the axis of the current direction.
		if (direction == 0 || direction == 1) y += moveOffset >> 8;
		else x += moveOffset >> 8;
				
		// Whichever of the pointer and the player has the larger y is drawn second, so the lower
		// one overlaps the upper one.
		for (int n = 0; n < 2; n++) { // paint pointer and player in proper draw order
			if(n == 0 && pY <= y || n == 1 && pY > y) {
				if (iPos[2] != 0) {
					pointerSprite.draw(g, pX, pY);
					int iPosX = iPos[0] << 8, iPosY = iPos[1] << 8;
					if (phase == 0 && iPosX == pointerX && iPosY == pointerY) { 
						int idx = -1;
						// The hint animation shows only in phase 0 and only once the pointer rests
						// on the hint cell, and only when that cell's highlight is 2 or 5.
						if(highlight[iPos[1]][iPos[0]] == 2 || highlight[iPos[1]][iPos[0]] == 5) idx = 1; 
						
						if(idx >= 0) {		
							hintSprite.setAnimation(idx, true, true);
							hintTimer %= hintSprite.getAnimationLength();
							hintSprite.drawAtTime(g, pX, pY, hintTimer);
						}
					}			
				}
			} else
				playerSprite.draw(g, x, y);
		}	
				
		// paint info bar
		g.drawImage(logoTop, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
		g.drawImage(logoBottom, screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
		// The info bar shows the move icon, frame 10 of the move digits as a separator, the move
		// count left-aligned, and the score right-aligned 11 pixels from the right edge.
		moveSprite.drawAtTime(g, 11, 17, 0);
		moveDigits.setFrame(10);
		moveDigits.draw(g, 11 + moveSprite.getWidth(), 8);
		drawNumber(g, GameLogic.getMoves(), 11 + moveSprite.getWidth() + moveDigits.getWidth(), 8, Graphics.LEFT, moveDigits);
		drawNumber(g, GameLogic.getScore(), screenWidth - 11, 8, Graphics.RIGHT, scoreDigits);				
	}
	
	/**
	 * The nine commands are built once, then every call removes them all and adds the set for the
	 * current state. States 4, 5, 8 and 10 get no softkey when the pending target is 3. Any other
	 * gameState number gets none at all.
	 */
	private void updateCommands() {		
		if(commands == null) {
			commands = new Command[commandCount];
			commands[CMD_SKIP] = new Command("Skip", Command.OK, 1);
			commands[CMD_BACK] = new Command(ImageStore.text(14), Command.BACK, 1);
			commands[CMD_SELECT] = new Command(ImageStore.text(11), Command.OK, 1);
			commands[CMD_NEXT] = new Command(ImageStore.text(16), Command.OK, 1);
			commands[CMD_NO] = new Command(ImageStore.text(17), Command.BACK, 1);
			commands[CMD_OK] = new Command(ImageStore.text(12), Command.OK, 1);
			commands[CMD_RETURN] = new Command(ImageStore.text(28), Command.BACK, 1);
			commands[CMD_MENU] = new Command(ImageStore.text(13), Command.BACK, 1);
			commands[CMD_PAUSE] = new Command("", Command.BACK, 1);
		}
			
		clearCommands();
		// An open dialog during play offers only the OK command.
		if(dialogOpen && (gameState == 4 || gameState == 5)) {
			softkeys.add(commands[CMD_OK], null);
			return;
		}
		switch (gameState) {
		case 0: case 1: case 2:
			softkeys.add(commands[CMD_SKIP], null);
			return;
		case 4: case 5: case 10: case 8:
			// Transitions whose target is not state 3 show only the pause command with its
			// icon.
			if(pendingState != 3) {
				softkeys.add(commands[CMD_PAUSE], pauseIcon);
				return;
			}		
			break;
		case 6: case 7: case 11:
			softkeys.add(commands[CMD_NEXT], null);
			softkeys.add(commands[CMD_NO], null);
			return;
		// The pause menu offers select and a return to the menus.
		case 9:
			softkeys.add(commands[CMD_SELECT], null);
			softkeys.add(commands[CMD_MENU], null);
			break;
		}
	}

	/**
	 * Expects commands to exist; resetGame checks for null before calling it.
	 */
	private void clearCommands() {
		for(int i = 0; i < commandCount; i++)
			softkeys.removeCommand(commands[i]);
	}
	
	/**
	 * Only records flags; tick and the dialog code act on them on the next processed frame. The
	 * pause command reuses exitRequested, which opens the pause menu.
	 */
	public final void commandAction(Command command) {				
		if(command == commands[CMD_SELECT]) selectPressed = true;				
		if(command == commands[CMD_NEXT]) confirmPressed = true;	
		if(command == commands[CMD_NO]) cancelPressed = true;			
		if(command == commands[CMD_OK]) okPressed = true;	
		if(command == commands[CMD_MENU]) menuPressed = true;
		if(command == commands[CMD_PAUSE]) exitRequested = true;
	}
		 	
	/**
	 * Any open dialog is closed first. For example, with screenHeight 320, boxY 102, marginTop 18
	 * and 16-pixel lines, 80 / 16 gives 5 lines per page, so 7 lines need 2 pages. Three options
	 * fit after the 2 lines on the last page, since 2 + 3 is not more than 5.
	 */
	public final void showDialog(String title, String[] options, Image titleImage, int animStart) {		
		hideDialog(); 
		dialogOpen = true;		
		
		wrappedLines = MessageBox.wrapTextWidth(title, screenWidth - (boxX + marginLeft << 1), smallText);
		lineHeight = smallText.getLineHeight() + 2;
		int lines = wrappedLines.length;
		linesPerPage = (screenHeight - (boxY + marginTop << 1)) / lineHeight;
		pageCount = lines / linesPerPage;

		if(lines % linesPerPage > 0) pageCount++;
		if(options != null) {
			// If the options do not fit after the text on the last page, one more page is added
			// for them.
			if(lines - ((pageCount - 1) * linesPerPage) + options.length > linesPerPage)			
				pageCount++;
		
			optionLabels = options;			
			optionWidths = new int[optionLabels.length];
			for(int idx = 0; idx < optionLabels.length; idx++)
				optionWidths[idx] = smallText.measureWidth(optionLabels[idx]);
		}
		
		if(titleImage != null) {
			dialogImage = titleImage;
			imageHeight = dialogImage.getHeight();
			// An image that does not fit below the remaining text gets one more page.
			if((screenHeight - (boxY + marginTop << 1)) < ((lines - ((pageCount - 1) * linesPerPage))* lineHeight) + imageHeight)
				++pageCount;
		} 

		// The animStart argument selects which dialogSprite animation plays in the corner.
		dialogSprite.setAnimation(animStart, true, true);
		
		updateCommands();
		dialogStartTime = System.currentTimeMillis();
	}

	public final void paintDialog(Graphics g) {		
		clipRect(g, 0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		g.fillRect(boxX, boxY, boxWidth, boxHeight);
		g.setColor(0xFFC981);
		g.fillRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
		g.setColor(0xBF8952);
		g.drawRect(boxX + 2, boxY + 2, boxWidth - 5, boxHeight - 5);
		g.drawRect(boxX + 4, boxY + 4, 2, 2);
		g.drawRect(boxX + boxWidth - 7, boxY + 4, 2, 2);
		g.drawRect(boxX + 4, boxY + boxHeight - 7, 2, 2);
		g.drawRect(boxX + boxWidth - 7, boxY + boxHeight - 7, 2, 2);
		// Joins consecutive points of borderPoints; the loop stops two entries early because each
		// segment reads the next pair.
		for(int i = 0; i < borderPoints.length - 2; i += 2)
			g.drawLine(borderPoints[i], borderPoints[i+1], borderPoints[i+2], borderPoints[i+3]);
		dialogSprite.draw(g, boxX + boxWidth, boxY + boxHeight);
		
		for(int i = 0; i < linesPerPage; i++) {
			if(i + (pageIndex * linesPerPage) < wrappedLines.length) {
				g.setColor(0x000000);
				smallText.drawText(g, wrappedLines[i + (pageIndex * linesPerPage)],  screenWidth >> 1, boxY + marginTop + (i * lineHeight), Graphics.TOP | Graphics.HCENTER);
			}
		}

		if(isLastPage() && optionLabels != null) {
			g.setColor(0xBF8952);
			int lines = Math.max(0, wrappedLines.length - (pageIndex * linesPerPage));
			// The options start right after the text left on this page, and a rectangle frames the
			// selected one.
			g.drawRect(boxX + marginLeft + 4, boxY + marginTop + ((lines + selectedOption) * lineHeight), screenWidth - ((boxX + 4 + marginLeft) << 1), lineHeight);			
			for(int idx = 0; idx < optionLabels.length; idx++) {
				clipRect(g, boxX + marginLeft + 4, boxY + marginTop + ((lines + idx) * lineHeight), screenWidth - ((boxX + 4 + marginLeft) << 1), lineHeight);
				final int max = screenWidth - ((boxX + 4 + marginLeft) << 1);
				g.setColor(0x000000);
				if(optionWidths[idx] > max) {
					long advance = 0;
					if(idx == selectedOption) {
						// scroll the selected label that does not fit
						final long now = Math.max(System.currentTimeMillis() - dialogStartTime - 100, 0) ;
						// After a 100 ms pause, a label too wide for its row scrolls 1 pixel per
						// 100 ms. It stops 4 pixels past its overflow: a 150-pixel label in a
						// 120-pixel row stops after 34 pixels.
						advance = Math.min(now / 100, optionWidths[idx] - max + 4);
					}
					smallText.drawText(g, optionLabels[idx], (int)(boxX + 6 + marginLeft - advance), boxY + marginTop + ((lines + idx) * lineHeight), Graphics.TOP | Graphics.LEFT);					
				} else 
					smallText.drawText(g, optionLabels[idx], screenWidth >> 1, boxY + marginTop + ((lines + idx) * lineHeight), Graphics.TOP | Graphics.HCENTER);								
			}
		} else if(isLastPage() && dialogImage != null) {
			int lines = Math.max(0, wrappedLines.length - (pageIndex * linesPerPage));
			g.drawImage(dialogImage,  screenWidth >> 1, boxY + marginTop + (lines * lineHeight), Graphics.TOP | Graphics.HCENTER);			
		} 
			
		// arrowImage is read as a strip of 12-pixel frames, and the clip window selects one frame.
		// Moving the image up by xi * 12 shows the next frame through the lower window, and the
		// top window shows the first frame.
		int xi = 1;
		if(isLastPage()) xi++;
		if(gameState == 4 || gameState == 5 || xi != 2) {
			clipRect(g, screenWidth -12 >> 1, screenHeight - boxY -12 -4, 12, 12);
			g.drawImage(arrowImage, (screenWidth - 12) >> 1, screenHeight - boxY - (1 + xi) * 12 - 4, Graphics.TOP | Graphics.LEFT);
		}

		if(pageIndex > 0) {
			clipRect(g, screenWidth -12 >> 1, boxY + 4, 12, 12);
			g.drawImage(arrowImage, (screenWidth - 12) >> 1, boxY + 4, Graphics.TOP | Graphics.LEFT);
		}				
	}
			
	/**
	 * Returns true only when this call closes the dialog; tick uses that to leave state 5. Keys
	 * other than up, down, select and OK are ignored.
	 */
	public final boolean handleDialogInput() { 
		if(dialogOpen) {
			if(upPressed || downPressed || selectPressed || okPressed) 
			{
				dialogStartTime = System.currentTimeMillis();
				int scroll = 0;		
				if(upPressed) scroll = -1;
				if(downPressed) scroll = 1;
				// Captured before clearInputFlags so that the past-the-end check below can still
				// tell down from the other keys.
				boolean next = downPressed;			
				clearInputFlags();
				boolean last = false;
				// On the last page, up and down move the option selection. Moving up past the
				// first option goes back a page. Select closes the dialog and reports true.
				if((last = isLastPage()) && optionLabels != null) {
					// Down on the last option keeps it selected: with 3 options, 2 + 1 is clamped
					// to 2.
					selectedOption = Math.min(selectedOption + scroll, optionLabels.length - 1);						
					if(selectedOption < 0) {
						pageIndex = Math.max(0, pageIndex - 1);
						selectedOption = 0;
					} else if(scroll == 0) { 
						hideDialog();
						return true; 
					}          
					return false;
				} else {
					// Without options, select behaves like down and advances one page.
					if(scroll == 0) scroll = 1;
					pageIndex += scroll;					
				}
				if (pageIndex < 0)
					pageIndex = 0;
				else if (pageIndex >= pageCount) {					
					// Only a non-down key in states 4 and 5 closes the dialog when it is past the
					// last page. Otherwise the page index is held at the last page.
					if(!next && (gameState == 4 || gameState == 5)) {
						if(last) {
							hideDialog();
							return true; 
						}							
					} else pageIndex = pageCount - 1;
				}
			}
		}
		return false;		
	}
		 
	/**
	 * Besides dropping the dialog's contents, this rebuilds the softkeys, so the dialog's OK
	 * command is removed.
	 */
	private void hideDialog() {
		wrappedLines = null;		
		pageCount = pageIndex = 0;		
		optionLabels = null;
		dialogImage = null;
		dialogOpen = false;
		updateCommands();
	}
	
	/**
	 * With pageCount 0 no page counts as last.
	 */
	private boolean isLastPage() {
		if(pageIndex == (pageCount - 1))
			return true;
		return false;
	}
		
	public static final int getSelectedOption() {
		return selectedOption;
	}
	
	public static final void clipRect(Graphics g, int x, int y, int width, int height) { g.setClip(x, y, width, height); }
	
	/**
	 * Picks a track for the current state: one track for states 0, 1, 2, 3 and 5, another for 4
	 * and 10. State 8 keeps what is playing, and any other state stops the music. Nothing is
	 * restarted when the track is already playing.
	 */
	final void updateMusic() {
		int targetSound = -1;
	
		switch(gameState) {	
		case 0: case 1: case 2:	case 3: case 5:
			targetSound = 0x80000008;
			break;
		case 4: case 10:
			targetSound = 0x80000009;
			break;
		case 8:
			targetSound = currentTrack;
			break;
		}
			
		if(targetSound == currentTrack) return;	
		if(targetSound == -1) { sound.stop(); currentTrack = -1; return; }
		sound.play(targetSound, -1);	
		currentTrack = targetSound;
	}
	
	private void loadBoardSprites() {
		// backdropA acts as the loaded marker for this set. The game sprite set is dropped first
		// so the two sets are never held together.
		if(backdropA == null) {
			unloadGameSprites();
			backdropA = new Sprite(1, -2147483399); 	 	
			backdropB = new Sprite(1, -2147483394); 	 	
			backdropC = new Sprite(1, -2147483401); 	 	
			arrowSprite = new Sprite(0, -2147483482);
			buttonSprite = new Sprite(0, -2147483487); 	
		}
		
		if(bannerTop == null)
			bannerTop = ImageStore.getImage(-2147483439);
		if(bannerBottom == null)
			bannerBottom = ImageStore.getImage(-2147483441);
	}
	
	/**
	 * Releasing these before loading the game sprites keeps the two sprite sets from being held at
	 * the same time.
	 */
	private void unloadBoardSprites() {
		backdropA = null;
		backdropB = null;
		backdropC = null;
		arrowSprite = null;
		buttonSprite = null;
		bannerTop = null;
		bannerBottom = null;
		
		ImageStore.finishLoading();
		System.gc();
	}
	
	/**
	 * This clears hintSprite too, so loadGameAssets reloads the whole game sprite set on its next
	 * call.
	 */
	private void unloadGameSprites() {
		scoreDigits = null;
		moveDigits = null;
		dialogSprite = null;
		moveSprite = null;		
		starSprite = null;
		tileSprites = null;
		bonusSprite = null;
		backgroundSprite = null;
		playerSprite = null;		
		gridSprite = null;		
		selectSprite = null;
		pointerSprite = null;		
		hintSprite = null;	
		
		ImageStore.finishLoading();
		System.gc();
	}
}
