/*
 * Runs a golf game on a 128×128 full-screen canvas as a numeric state machine. A thread repaints
 * about every 80 ms; each paint dispatches on state to draw and advance the current screen, and
 * keyPressed dispatches on the same state to handle input. Startup walks states 11, 20, 12, 8 and
 * 40: keep the first paint's Graphics, load menu sprites, then trig tables, sounds, fonts, tables
 * and saved records, show a splash, then ask about sound. Sprites are palette-indexed bytes in
 * seven static slots that are loaded from resources and freed as screens change; drawSprite and
 * drawSpriteOffscreen turn them into 16-bit pixels for DirectGraphics. Play itself is delegated to
 * static GolfGame methods, while this class owns menus, timed messages, the scorecard, help, wind
 * and a 59-byte saved record.
 */
package b;
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can start the frame loop in run on its own thread.
 */
public final class GameScreen extends FullCanvas implements Runnable {

    static {
        Runtime.getRuntime();
    }

    /**
     * Set while the canvas is not shown (hideNotify or pauseGame); run skips repainting and
     * refreshScreen shows the canvas again.
     */
    static boolean hidden = false;
    public static boolean musicOn = true;
    /**
     * True while the tutorial flag bestScores[19] is 0, as set by loadRecords; the hole map shows
     * the tutorial hint while it is true and the first key clears it.
     */
    public boolean showTutorial = true;
    /**
     * Chooses the pixel buffer in drawSprite: true writes into offscreenBuffer, false into
     * frameBuffer.
     */
    public static boolean drawToBuffer = false;
    /**
     * When set, the next screen drawn from offscreenBuffer first rebuilds it (menu background or
     * course tiles) and clears the flag; code that reloads sprites sets it again.
     */
    public static boolean fullRedraw = true;
    public static byte gameMode;
    public static byte lastHole;
    /**
     * Screen state read by drawState and keyPressed; it starts at 11 so the first paint keeps the
     * Graphics and begins loading.
     */
    public byte state = 11;
    /**
     * Picks the question shown in dialog state 40: 0 sound, 1 exit, 2 return to main menu, 3 new
     * game.
     */
    public byte dialogType = 0;
    /**
     * State restored when a dialog of type 1 to 3 is answered No.
     */
    public byte returnState = 0;
    /**
     * Drive the hole-select flyover in updateFlyover: phase 0 waits 2 s and moves to the next
     * hole, phase 2 waits 2 s and starts the hole.
     */
    boolean animating;
    byte animPhase = -1;
    long animStart;
    public byte creditsPage;
    boolean loaded = false;
    boolean ready = false;
    boolean paused = false;
    long lastKeyTime;
    byte currentHole;
    byte displayHole;
    byte[] par;
    byte[] optionIndexes;
    byte[] yardsNear;
    byte[] yardsFar;
    byte[] strokes;
    byte[] bestScores;
    byte[] savedScores;
    byte totalPar;
    byte totalStrokes;
    byte totalOver;
    short totalBest;
    short totalBestOver;
    /**
     * When true at the end of drawState (outside help), the corner menu icon is drawn.
     */
    public boolean drawPending = false;
    boolean showScoreBox;
    boolean showWindBox;
    boolean showAimHint;
    boolean practiceHintShown = false;
    /**
     * Key held in aiming state, repeated each frame through drawAimHelp; -100 means no key is
     * held.
     */
    public int lastKey = -100;
    /**
     * Set to the resume hole by startHole; drawScorecard resets it to 0 before testing which
     * columns show strokes.
     */
    public byte savedHole = 0;
    public boolean quitting;
    public Graphics graphics = null;
    public DirectGraphics directGraphics = null;
    /**
     * 8×8 grid of tile indices for the course map, read by loadTileMap; each index picks a 16×16
     * tile from sprite slot 6.
     */
    protected static byte[][] tileMap = null;
    protected static byte[][] tileMapAlt = null;
    /**
     * Wind arrow rectangle for drawSprite: source x, y, width, height, then destination x, y;
     * filled by randomizeWind.
     */
    short[] hudBuffer = null;
    /**
     * Fixed per-hole drift vector set by randomizeWind from driftSteps and driftDirs.
     */
    public int holeDriftX;
    public int holeDriftY;
    /**
     * Random wind vector: 2 × speed × the trig table values at the wind angle.
     */
    public int windX;
    public int windY;
    byte windSpeed;
    byte windDir;
    /**
     * Per-club tables from initTables, indexed like hudLabels by currentClub (0 to 13).
     */
    public short[] powerTable;
    public short[] angleTable;
    public int[] speedTable;
    public int speedFactor;
    public byte currentClub;
    public byte previousItem;
    /**
     * message is drawn in the centre box by drawMessage; pendingMessage replaces it when its time
     * ends or on nextMessage; subtitle adds a second line.
     */
    String message;
    String pendingMessage = null;
    String subtitle;
    boolean messageActive;
    long messageStart;
    /**
     * 0 during the message's 2 s display time, 1 after it.
     */
    byte messagePhase;
    boolean blink;
    Font smallFont = null;
    Font boldFont = null;
    Font bigFont = null;
    /**
     * Height of bigFont, used by showMessage for the box height.
     */
    byte fontHeight;
    short textWidth;
    short textHeight;
    /**
     * firstPlay marks a tutorial run: the help subtitle and menu icon wait for
     * GolfGame.tutorialDone, and hideNotify does not pause.
     */
    public boolean firstPlay = false;
    public boolean introDone = false;
    /**
     * Animated sprite drawn over the main menu each frame by updateMainMenu.
     */
    Animation ball = null;
    /**
     * Top-left screen position of each hole's marker on the course map, for holes 0 to 17.
     */
    byte[] holeX = {14, 42, 66, 93, 105, 83, 92, 58, 33, 3, 15, 7, 28, 13, 39, 65, 103, 82};
    byte[] holeY = {109, 104, 108, 105, 89, 78, 60, 75, 84, 83, 65, 43, 33, 7, 13, 18, 14, 2};
    /**
     * Per-hole drift strength and direction in eighths of a turn, read by randomizeWind.
     */
    byte[] driftSteps = {0, 2, 4, 2, 4, 3, 1, 1, 4, 3, 5, 3, 5, 5, 1, 3, 3, 5};
    byte[] driftDirs = {0, 1, 1, 6, 5, 0, 3, 1, 0, 3, 6, 7, 7, 5, 5, 5, 4, 0};
    /**
     * Frame counter behind the one-in-four flash of the hole marker in drawHoleOverlay.
     */
    byte blinkCounter = 0;
    /**
     * -1 or 0 counts as player 1's turn in pickGameMenu and enterClubSelect; larger values are
     * treated as player 2.
     */
    public byte currentPlayer = -1;
    public static Ball player2Ball;
    public static Ball player1Ball;
    public static byte helpPage = 0;
    public static byte helpPageCount = 4;
    /**
     * Club labels; the same index selects the club icon row and the per-club tables.
     */
    public static String[] hudLabels = {"PT", "SW", "PW", "9I", "8I", "7I", "6I", "5I", "4I", "3I", "2I", "4W", "3W", "1W"};
    /**
     * Ticker state: pendingText is the full text, scrollText the window of up to 26 characters,
     * scrollPos the index of its last character.
     */
    String pendingText;
    String scrollText;
    boolean scrolling = false;
    long scrollTime;
    byte scrollPos;
    static boolean soundOn = true;
    /**
     * Tone data and Sound objects for up to 17 effects, filled by loadSounds and indexed by
     * playSound.
     */
    public static byte[][] soundData = new byte[17][];
    static Sound[] sounds = new Sound[17];
    public static int[] soundLengths = null;
    /**
     * Set by handleMenuKey when a row is chosen; the screen that owns the menu acts on it and then
     * calls clearMenuFlag.
     */
    public static boolean menuActed;
    /**
     * Shared counter for blinking labels, reset by several key handlers.
     */
    public static int frameCounter = 0;
    /**
     * 360-entry tables from loadTrigTables, indexed by whole degrees.
     */
    public static int[] sinTable = null;
    public static int[] cosTable = null;
    /**
     * Seven sprite slots: palette-index bytes, a 16-bit palette, row width and a draw flag, filled
     * by loadSprites and freed by setting the slot to null.
     */
    public static byte[][] sprites = new byte[7][];
    public static short[][] spritePalettes = new short[7][];
    public static short[] spriteWidths = new short[7];
    public static byte[] spriteFlags = new byte[7];
    /**
     * Staging buffer for drawSprite when drawing straight to screen; 3795 equals 55 × 69, the
     * help-page region size used by drawHelpPage.
     */
    public static short[] frameBuffer = new short[3795];
    /**
     * 128 × 128 pixels for the full-screen background, drawn with a scan length of 128.
     */
    public static short[] offscreenBuffer = new short[16384];
    public static InputStream resourceStream = null;
    /**
     * 1 when sprite slot 6 holds the green view from /B instead of the map tiles from /C.
     */
    public static byte loadedFlag;
    /**
     * Angle units for angleOf and atanApprox, with ratios scaled by 1024; epsilon ends the series
     * loops and the two limits bound the band around 1024 where atanApprox returns eighthTurn.
     */
    static int fullTurn = 6433;
    static int halfTurn = 3216;
    static int quarterTurn = 1608;
    static int eighthTurn = 804;
    static int epsilon = 10;
    static int lowLimit = 1013;
    static int highLimit = 1034;
    static int posQuarter = quarterTurn;
    static int negQuarter = -quarterTurn;

    /**
     * Draws the state's screen first, then the message box, ticker and held-key aim step, so
     * messages sit on top.
     */
    public final void paint(Graphics graphics) {
        drawState(graphics);
        drawMessage();
        drawScroll();
        drawAimHelp();        
    }

    /**
     * Shows this canvas and starts the frame loop; the first paint then runs state 11.
     */
    GameScreen() {
        Display.getDisplay(CGameStarter.instance).setCurrent(this);
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Shows the canvas again if it was hidden, then asks for a repaint.
     */
    public final void refreshScreen() {
        if (hidden) {
            hidden = false;
            Display.getDisplay(CGameStarter.instance).setCurrent(this);
        }
        repaint();
    }

    public final void pauseGame() {
        hidden = true;
    }

    /**
     * Each frame repaints and waits for the paint to finish, then spins with yield until 80 ms
     * have passed since the frame began, about 12 frames per second. gcCounter triggers collection
     * every 52nd frame. Setting quitting ends the loop, saves records and destroys the app.
     */
    public final  void run() {
        quitting = false;
        while (!quitting) {
            Thread.yield();
            lastFrameTime = System.currentTimeMillis();            
            if (!hidden) {
                repaint();
                serviceRepaints();
            }
            if (gcCounter++ > 50) {
                System.gc();
                gcCounter = 0;
            }
            while ((System.currentTimeMillis() - lastFrameTime) < (long)80) {
                Thread.yield();
            }
        }
        saveRecords();
        CGameStarter.instance.destroyApp(true);
    }

    /**
     * Called from paint: each state draws its screen and may move to another state; afterwards the
     * menu icon and blinking label are overlaid when drawPending is set.
     */
    final void drawState(Graphics gfx) {
        switch (state) {
          case 0 /*AIM*/:
            drawPending = true;
            GolfGame.updateState();
            break;

         case 1 /*SHOOT*/:
            GolfGame.updateSwing(player1Ball);
            // drawPending is cleared in swing phases 1 and 5 so the menu icon is not overlaid
            // there.
            if ((GolfGame.swingPhase == 1) || (GolfGame.swingPhase == 5)) {
                drawPending = false;
            }
            break;
         case 2 /*MENU*/:
            drawToBuffer = true;
            drawPending = true;
            updateMainMenu();
            break;
         case 3 /*HOLE_SELECT*/:
            updateFlyover();
            drawPending = false;
            break;
         case 4 /*OPTIONS*/:
            drawPending = true;
            handleOptionAction();
            break;
         case 5 /*SCORECARD*/:
            drawPending = false;
            drawScorecard();
            break;

         case 6 /*CREDITS*/:
            drawPending = false;
            drawCredits();
            break;
        case 7 /*HELP*/:            
            drawPending = false;
            // Help draws over the screen it was opened from: the ball view for aiming, the power
            // bar for shooting, otherwise the alternate tile map.
            if (returnMode == 0) {
                GolfGame.updateBall(player1Ball);
            } else if (returnMode == 1) {
                GolfGame.drawPowerBar(player1Ball);
            } else {
                drawCourseAlt();
            }
            drawHelp();
            break;
         case 8 /*SPLASHSCREEN*/:
            drawPending = false;
            drawSplash();
            break;
         // Answers are handled in keyPressed case 40: left soft key is No; right soft key, select
         // or 5 is Yes.
         case 40 /*DIALOG*/:
            drawPending = false;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setColor(0xffffff);
            if (dialogType == 0) {
               drawTextCenter("Do you want sound ?", 64, 56);
            } else if (dialogType == 1) {
               drawTextCenter("Are you sure you", 64, 50);
               drawTextCenter("want to exit?", 64, 62);
            } else if (dialogType == 2) {
               drawTextCenter("Are you sure you want", 64, 50);
               drawTextCenter("to exit to the main menu?", 64, 62);
            } else if (dialogType == 3) {
               drawTextCenter("Do you really want to", 64, 50);
               drawTextCenter("start a new game?", 64, 62);
            }
            drawText("No", 1, 118);
            drawTextRight("Yes", 127, 118);
            break;
         // Runs on the first paint: keeps the Graphics for all later drawing, shows the logo from
         // /4 in slot 0, frees it at once and starts the timer.
         case 11 /*INIT*/:
            drawToBuffer = true;
            graphics = gfx;
            directGraphics = DirectUtils.getDirectGraphics(graphics);
            state = 20 /*LOAD_RESOURCES*/;
            drawPending = false;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
            byte[] indices = new byte[1];
            byte[] flags = new byte[1];
            indices[0] = 0;
            flags[0] = 0;
            loadSprites("/4", indices, flags);
            drawSprite(0, 0, 103, 26, 12, 53, (byte)0);
            sprites[0] = null;
            messageStart = System.currentTimeMillis();
            System.gc();
            break;
         // startGame moves on to 8, or to 13 when the store cannot be written; if the menu
         // animation fails to configure the state stays 12 and startGame runs again next frame.
         case 12 /*START_GAME*/:
            drawPending = false;
            startGame();
            messageStart = System.currentTimeMillis();            
            break;
         case 13 /*OUT_OF_SPACE*/:
            drawPending = true;
            drawNoSpace();
            break;
         // Entered from hideNotify: redraws the interrupted screen and opens the in-game options
         // box over it.
         case 15 /*MIDLET_PAUSE*/:
            if (returnMode == 0) {
                GolfGame.updateBall(currentPlayer == 1 ? player2Ball : player1Ball);
            } else if (returnMode == 1) {
                GolfGame.updateBall(player1Ball);
            }
            pickGameMenu();
            state = 4 /*OPTIONS*/;
            // menuOpen makes drawOptionsMenu show the box on this frame.
            menuOpen = true;
            drawPending = true;
            // The cursor is chosen so that the highlighted row (cursor + 2) lands on "Cancel" in
            // sets 4 to 11.
            if ((menuSet == 4) || (menuSet == 5)) {
                menuCursor = 4;
            } else if ((menuSet == 10) || (menuSet == 11)) {
                menuCursor = 2;
            } else {
                menuCursor = 3;
            }
            break;
         // Loads menu sprites: slot 0 opaque and slot 1 with alpha, then continues to START_GAME.
         case 20 /*LOAD_RESOURCES*/:
            byte[] indices1 = new byte[2];
            byte[] flags1 = new byte[2];
            indices1[0] = 0;
            flags1[0] = 0;
            indices1[1] = 1;
            flags1[1] = 1;
            loadSprites("/A", indices1, flags1);
            drawPending = false;
            state = 12 /*START_GAME*/;
            fullRedraw = true;
            break;
        }
         // The icon comes from slot 1 at (70, 14) while aiming, shooting or in options, otherwise
         // at (0, 32).
         if (drawPending && (state != 7)) {
            if ((!firstPlay || GolfGame.tutorialDone)) {
                if ((state == 0) || (state == 1) || (state == 4)) {
                    drawSprite(70, 14, 9, 6, 118, 121, (byte)1);
                } else {
                    drawSprite(0, 32, 9, 6, 118, 121, (byte)1);
                }
            }
             // The MENU label blinks with frameCounter: shown while the counter is 1 to 9, hidden
             // until it passes 20 and wraps to 0.
             if ((state == 2) && !menuOpen) {
                 frameCounter++;
                if ((frameCounter < 10)) {
                    //background
                    graphics.setColor(0x508DFF);
                    graphics.fillRect(95, 103, 32, 13);
                    //text                 
                    graphics.setColor(0);
                    drawTextRight("MENU", 125, 105);
                } else if ((frameCounter > 20)) {
                    frameCounter = 0;
                }
            }
        }
    }

    final void drawNoSpace() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(0xffffff);
        drawText("NOT ENOUGH SPACE TO", 9, 18);
        drawText("SAVE. PLEASE DELETE", 9, 26);
        drawText("AN APPLICATION TO", 12, 34);
        drawText("FREE MORE MEMORY", 13, 42);
    }

    /**
     * Draws the skip prompt and the timed message box, which is drawn only while blink is true.
     * After 2000 ms from messageStart blink flips and messagePhase becomes 1; on the next frame a
     * pending message starts its own 2 s, otherwise the message ends.
     */
    public final void drawMessage() {
        // The skip prompt shows while player 1 has finished and player 2 has not, outside practice
        // (holeMode 2).
        if (GolfGame.player1Done && (state == 0) && (holeMode != 2) && !GolfGame.player2Done) {
	        graphics.setColor(0xffffff);
	        graphics.fillRect(20, 117, 87, 10);
	        graphics.setColor(0x2424ff);
	        drawText("PRESS 5 TO SKIP",22, 118);
        }
        if (!messageActive) {
            return;
        }        
        if (messagePhase < 1) {
            long time;
            if ((time = System.currentTimeMillis()) - messageStart >= 2000) {
                messageStart = time;
                blink = !blink;
                ++messagePhase;
            }
        } else {
            if (pendingMessage == null) {
                messageActive = false;
                return;
            }
            showMessage(pendingMessage);
            pendingMessage = null;
        }
        if (blink) {
            graphics.setColor(0xffffff);
            // Messages starting with either of two character names get a larger fixed box with a
            // portrait from slot 5 and the subtitle on a second line.
            if (message.startsWith("GLOBOX") || message.startsWith("RAYMAN")) {
                graphics.fillRect(15, 47, 97, 34);
                graphics.setColor(0);
                graphics.drawRect(14, 46, 98, 35);
                graphics.setColor(0x2424ff);
                graphics.setFont(bigFont);
                if (message.startsWith("GLOBOX")) {
                    drawSprite(0, 19, 19, 13, 18, 50, (byte)5);
                    graphics.drawString(message, 39, 47, 20);
                } else {
                    drawSprite(0, 0, 19, 19, 17, 49, (byte)5);
                    graphics.drawString(message, 35, 47, 20);
                }
                drawText(subtitle, 41, 72);
                return;
            }
            // Without a subtitle the box is centred on x 64 from y 55; with one it is centred on y
            // 62 and as wide as the wider of the title and the subtitle.
            if (subtitle == null) {
                graphics.fillRect(64 - textWidth / 2, 55, textWidth, textHeight + 1);
            } else {
                short subWidth;
                if ((subWidth = (short)(smallFont.stringWidth(subtitle) + 4)) > textWidth) {
                    graphics.fillRect(64 - subWidth / 2 - 2, 62 - textHeight / 2, subWidth + 1, textHeight + 1);
                } else {
                    graphics.fillRect(64 - textWidth / 2 - 2, 62 - textHeight / 2, textWidth + 1, textHeight + 1);
                }
            }
            graphics.setColor(0x2424ff);
            graphics.setFont(bigFont);
            if (subtitle == null) {
                graphics.drawString(message, 64 - textWidth / 2 + 3, 59, 20);
            } else {
                short subWidth = (short)(smallFont.stringWidth(subtitle) + 4);
                graphics.drawString(message, (128 - textWidth) / 2 + 2, 47, 20);
                drawText(subtitle, (128 - subWidth) / 2 + 2, 70);
            }
            graphics.setColor(0);
            if (subtitle == null) {
                graphics.drawRect(64 - textWidth / 2, 55, textWidth, textHeight + 1);
            } else {
                short subWidth;
                if ((subWidth = (short)(smallFont.stringWidth(subtitle) + 4)) > textWidth) {
                    graphics.drawRect(64 - subWidth / 2 - 2, 62 - textHeight / 2, subWidth + 1, textHeight + 1);
                } else {
                    graphics.drawRect(64 - textWidth / 2 - 2, 62 - textHeight / 2, textWidth + 1, textHeight + 1);
                }
            }
        }
    }

    /**
     * Starts a message at once, replacing any current one and clearing its subtitle; width is the
     * big-font text width plus 4 and height the font height plus 4. Needs bigFont, so it only
     * works after loadResources.
     */
    public final void showMessage(String text) {
        blink = true;
        messagePhase = 0;
        message = text;
        messageStart = System.currentTimeMillis();
        messageActive = true;
        subtitle = null;
        graphics.setFont(bigFont);
        textWidth = (short)(bigFont.stringWidth(message) + 4);
        textHeight = (short)(fontHeight + 4);
    }

    /**
     * Call after showMessage, which clears the subtitle. The width check estimates 4 pixels per
     * character: for " 0 FOR HELP " (12 characters) a box narrower than 48 becomes 56 wide. The
     * height grows by one big-font line plus 2.
     */
    public final void setSubtitle(String text) {
        subtitle = text;
        if (textWidth < subtitle.length() * 4) {
            textWidth = (short)(subtitle.length() * 4 + 8);
        }
        textHeight += bigFont.getHeight() + 2;
    }

    /**
     * Moves to the queued message or ends the current one, and clears subtitle and box size in
     * both cases. keyPressed calls it twice, so a key press ends both the current and any queued
     * message.
     */
    public final void nextMessage() {
        if (pendingMessage != null) {
            showMessage(pendingMessage);
            pendingMessage = null;
        } else {
            messageActive = false;
        }
        subtitle = null;
        textHeight = 0;
        textWidth = 0;
    }

    /**
     * The club label and icon show only while aiming, or in help entered from aiming. The icon is
     * row currentClub × 12 of slot 2, so club 3 reads from y = 36.
     */
    public final void drawHint() {
        if ((state != 0) && ((state != 7) || (returnMode != 0))) {
            return;
	    }
        if (showAimHint) {
            graphics.setColor(0xffffff);
            graphics.setFont(Font.getFont(0, 0, 8));
            graphics.fillRect(15, 115, smallFont.stringWidth(hudLabels[currentClub]) + 2, 12);
            graphics.setColor(0x2424ff);
            drawText(hudLabels[currentClub], 16, 117);
            drawSprite(0, currentClub * 12, 10, 12, 2, 115, (byte)2);
        }
    }

    /**
     * Draws the distance box at top right and the wind box at top left, each only when
     * updateBallHud allows it. Widths assume 6 pixels per character: with "YDS" and a 3-digit
     * distance the unit box starts at x 106 and the number box at x 81.
     */
    public final void drawScore(Ball shot) {
        if (showScoreBox) {
	        String distanceText = new String("" + shot.distance);
	        String unit = new String("YDS");
            
	        graphics.setColor(-1);
            graphics.fillRect(124 - 6 * unit.length(), 2, 6 * unit.length() + 3, 10);
            graphics.fillRect(123 - 6 * unit.length() - (6 * distanceText.length()) - 6, 2, 6 * distanceText.length() + 4, 10);
	
            graphics.setColor(0x2424ff);
            drawTextRight(unit, 126, 3);
            drawTextRight(distanceText, 122 - 6 * unit.length() - 2, 3);
        }
	    int visible = 1;
		    
	    // The wind box is also hidden when GolfGame.tileAt reports 4 under the ball.
	    if (GolfGame.tileAt(shot) == 4) {
            visible = 0;
        }
        if (visible == 1 && showWindBox) {  //draw wind
            graphics.setColor(0xffffff);
            graphics.fillRect(1, 2, 10, 10);
            graphics.setColor(0x2424ff);
            drawText(new String("" + windSpeed), 3, 3);
            // Draws the arrow frame that randomizeWind chose.
            drawSprite(hudBuffer[0], hudBuffer[1], hudBuffer[2], hudBuffer[3], hudBuffer[4], hudBuffer[5], (byte)0);
        }
    }

    /**
     * Must run after loadTrigTables, because initTables reads the trig tables, and before
     * loadRecords, which writes into strokes. Both tile loaders return true even when reading
     * fails, so the early returns do not fire.
     */
    public final void loadResources() {
        if (!loadTileMap()) {
            return;
        }
        if (!loadTileMapAlt()) {
            return;
	    }		
        smallFont = Font.getFont(0, 0, 8);
        boldFont = Font.getFont(0, 1, 8);
        bigFont = Font.getFont(0, 0, 16);
        fontHeight = (byte)bigFont.getHeight();
        hudBuffer = new short[6];
        initTables();
        // Par for holes 1 to 18: 35 on each nine, 70 in all.
        par = new byte[18];
        par[0] = 4;
        par[1] = 3;
        par[2] = 3;
        par[3] = 4;
        par[4] = 4;
        par[5] = 4;
        par[6] = 5;
        par[7] = 5;
        par[8] = 3;
        par[9] = 3;
        par[10] = 3;
        par[11] = 3;
        par[12] = 4;
        par[13] = 4;
        par[14] = 4;
        par[15] = 5;
        par[16] = 4;
        par[17] = 5;
        yardsNear = new byte[10];
        for (byte index = 0; index < 6; ++index) {
            yardsNear[index] = 4;
        }
        for (byte index = 6; index < 10; ++index) {
            yardsNear[index] = 6;
        }
        yardsFar = new byte[10];
        for (byte index = 0; index < 6; ++index) {
            yardsFar[index] = 2;
        }
        for (byte index = 6; index < 10; ++index) {
            yardsFar[index] = 4;
        }
        optionIndexes = new byte[10];
        optionIndexes[0] = 0;
        optionIndexes[1] = 0;
        optionIndexes[2] = 5;
        optionIndexes[3] = 7;
        optionIndexes[4] = 1;
        optionIndexes[5] = 3;
        optionIndexes[6] = 5;
        optionIndexes[7] = 7;
        optionIndexes[8] = 1;
        optionIndexes[9] = 3;
        // Strokes start at 0; loadRecords then overwrites them from the record, or with -128
        // (unplayed) on a fresh store.
        strokes = new byte[18];
        for (byte index = 0; index < 18; ++index) {
            strokes[index] = 0;
        }
    }

    /**
     * Marks every hole unplayed with -128 and sets the resume hole (bestScores[18]) back to 0
     * before saving; best scores are kept.
     */
    final void resetScores() {
        byte count = (byte)strokes.length;
        for (byte index = 0; index < count; ++index) {
            strokes[index] = -128;
        }
        bestScores[18] = 0;
        saveRecords();
    }

    /**
     * Record 1 holds 59 bytes: 0-19 bestScores (18 hole bests, then the resume hole and a tutorial
     * flag), 20-37 strokes, 38-57 savedScores, and byte 58 whose bit 0x02 is musicOn. Any read
     * failure creates the store, adds the buffer as a record, sets per-hole scores to -128 and
     * saves.
     */
    public final void loadRecords() {
        RecordStore store;
        byte[] data = new byte[59];
        bestScores = new byte[20];
        savedScores = new byte[20];
        try {
            store = RecordStore.openRecordStore("Raydata", false);
            data = store.getRecord(1);
            for (byte index = 0; index < 20; ++index) {
                bestScores[index] = data[index];
            }
            for (byte index = 20; index < 38; ++index) {
                strokes[index - 20] = data[index];
            }
            for (byte index = 38; index < 58; ++index) {
                savedScores[index - 38] = data[index];
            }
            if ((data[58] & 2) != 0) {
                musicOn = true;
            } else {
                musicOn = false;
            }
            store.closeRecordStore();
            System.gc();
        } catch (Exception error) {
            try {
                store = RecordStore.openRecordStore("Raydata", true);
                store.addRecord(data, 0, data.length);
                store.closeRecordStore();
            } catch (Exception ignore) {}
            for (byte index = 0; index < 18; ++index) {
                bestScores[index] = -128;
            }
            bestScores[18] = 0;
            bestScores[19] = 0;
            for (byte i = 0; i < 18; i++) {
                strokes[i] = -128;
            }
            for (int i1 = 0; i1 < 18; i1++) {
                savedScores[i1] = -128;
            }
            saveRecords();
        }
        // A zero tutorial flag means the tutorial hint is still to be shown.
        showTutorial = bestScores[19] == 0;
        System.gc();
    }

    /**
     * Writes the layout loadRecords reads into record 1 of the existing store; it does not create
     * the store, and a failed write is dropped after closing it.
     */
    public final void saveRecords() {
        RecordStore store = null;
        byte[] data = new byte[59];
        for (byte i = 0; i < 20; i++) {
            data[i] = bestScores[i];
        }
        for (byte i1 = 20; i1 < 38; i1++) {
            data[i1] = strokes[i1 - 20];
        }
        for (byte i2 = 38; i2 < 58; i2++) {
            data[i2] = savedScores[i2 - 38];
        }
        data[58] = 0;
        if (musicOn) {
            data[58] |= 0x02;
        }
        try {
            store = RecordStore.openRecordStore("Raydata", false);
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            System.gc();
        } catch (Exception error) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignore) {}
        }
    }

    /**
     * Sets each club's launch angle in degrees (used as a trig table index) and speed in 16.16
     * fixed point, so 0x180000 is 24.0. Club 0 gets a fixed power of 40; every other club
     * multiplies a horizontal term 2·v·cos by a vertical term v·sin, both scaled down, giving the
     * shape 2·v²·sin·cos.
     */
    private final void initTables() {
        long power;
        currentClub = 0;
        powerTable = new short[14];
        angleTable = new short[14];
        speedTable = new int[14];
        for (int index = 0; index < 14; ++index) {
            powerTable[index] = 0;
        }
        angleTable[0] = 2;
        angleTable[1] = 75;
        angleTable[2] = 70;
        angleTable[3] = 67;
        angleTable[4] = 65;
        angleTable[5] = 62;
        angleTable[6] = 60;
        angleTable[7] = 57;
        angleTable[8] = 55;
        angleTable[9] = 52;
        angleTable[10] = 50;
        angleTable[11] = 35;
        angleTable[12] = 40;
        angleTable[13] = 45;
        speedTable[0] = 0x180000;
        speedFactor = 0x140000;
        speedTable[1] = 0x230000;
        speedTable[2] = 0x230000;
        speedTable[3] = 0x240000;
        speedTable[4] = 0x260000;
        speedTable[5] = 0x280000;
        speedTable[6] = 0x2a0000;
        speedTable[7] = 0x2c0000;
        speedTable[8] = 0x2e0000;
        speedTable[9] = 0x300000;
        speedTable[10] = 0x320000;
        speedTable[11] = 0x360000;
        speedTable[12] = 0x3A0000;
        speedTable[13] = 0x3f0000;
        powerTable[0] = 40;
        for (int index = 1; index < 14; ++index) {
            // Computed in long so the intermediate products are not cut to 32 bits before the
            // shifts.
            power = 2L * speedTable[index] * cosTable[angleTable[index]] >> 16;
            long lift = (long)speedTable[index] * sinTable[angleTable[index]] / 642688L;
            powerTable[index] = (short)(int)(power * lift >> 32);
        }
    }

    /**
     * Order matters: the trig tables feed initTables inside loadResources, and loadResources
     * allocates strokes before loadRecords fills it. hasRecords then checks the store accepts a
     * write; if not, the game stops in state 13. On success it ends in splash state 8.
     */
    public final void startGame() {
        ball = new Animation();
        // On failure nothing else is loaded and state stays 12, so drawState calls this again next
        // frame.
        if (!ball.configure(true, (short)0x4b, true, (byte)0, 79, 91, (byte)4, false, (short)0, (short)0, (byte)8, (byte)8, (byte)0, (byte)1)) {
            return;
        }
        loadTrigTables();
        loadSounds();
        loadResources();
        loadRecords();
        if (!hasRecords()) {
            state = 13 /*OUT_OF_SPACE*/;
            return;
        }
        GolfGame.initGame(this);
        player1Ball = new Ball();
        player2Ball = new Ball();
        player1Ball.start(this);
        player2Ball.start(this);
        GolfGame.initSprites();
        GolfGame.initMeters();
        resetHelp();
        state = 8;
    }

    /**
     * creditsPage selects one of four pages. Three shrinking lines form an arrow below pages 0-2
     * and above pages 1-3, showing which way more pages lie.
     */
    private final void drawCredits() {
        graphics.setColor(0xf338b8);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(0xffffff);
        switch (creditsPage) {
           case 0:
              drawTextCenter("RAYMAN GOLF", 64, 20);
              drawTextCenter(new StringBuffer().append("VERSION ").append(CGameStarter.instance.getAppProperty("MIDlet-Version")).toString(), 64, 30);
              drawTextCenter("\u00a9 2003 PIXEL FOREST", 64, 40);
              drawTextCenter("PROJECT MANAGER", 64, 57);
              drawTextCenter("ANNA PETROVA", 64, 67);
              drawTextCenter("PROGRAMMING", 64, 85);
              drawTextCenter("MARTA KOWALSKI", 64, 95);
              drawTextCenter("PETER LINDQVIST", 64, 105);
              break;
           case 1:
              drawTextCenter("ART DIRECTOR", 64, 10);
              drawTextCenter("SIMON BLAKE", 64, 20);
              drawTextCenter("GRAPHICS", 64, 38);
              drawTextCenter("IRINA VOSS", 64, 48);
              drawTextCenter("SOUND DESIGN", 64, 66);
              drawTextCenter("LUKAS FERRO", 64, 76);
              drawTextCenter("GAME DESIGN", 64, 94);
              drawTextCenter("TOMAS REIS", 64, 104);
              break;
           case 2:
              drawTextCenter("PORT TEAM", 64, 12);
              drawTextCenter("STUDIO MANAGER", 64, 38);
              drawTextCenter("KAI MORROW", 64, 48);
              drawTextCenter("PRODUCER", 64, 66);
              drawTextCenter("OSCAR HALE", 64, 76);
              drawTextCenter("EXECUTIVE PRODUCER", 64, 94);
              drawTextCenter("HUGO STERN", 64, 104);
              break;
           case 3:
              drawTextCenter("PROGRAMMER", 64, 10);
              drawTextCenter("ELLIS CRANE", 64, 20);
              drawTextCenter("QA MANAGER", 64, 38);
              drawTextCenter("VIKTOR NASH", 64, 48);
              drawTextCenter("QA LEAD", 64, 66);
              drawTextCenter("REMY ODELL", 64, 76);
              drawTextCenter("QUALITY ASSURANCE", 64, 94);
              drawTextCenter("FELIX MARSH", 64, 104);
        }
        int line;
        for (line = 0; line < 3; ++line) {
           if (creditsPage < 3) {
              graphics.drawLine(61 + line, 115 + line, 66 - line, 115 + line);
           }
           if (creditsPage > 0) {
              graphics.drawLine(61 + line, 7 - line, 66 - line, 7 - line);
           }
        }
        drawSprite(0, 32, 9, 6, 118, 121, (byte)1);
    }

    /**
     * Records the finished hole: strokes from GolfGame.strokeCount, then best score, save, and
     * totals over holes 0 to currentHole. Bests are stored as (strokes - par) - 117 so -128 can
     * mean none: 5 strokes on a par 4 stores 1 - 117 = -116, and 117 is added back when read. A
     * lower over-par value replaces the stored one.
     */
    public final void updateHole() {
        displayHole = currentHole;
        // The scorecard shows four holes from displayHole, so 14 is the highest start (holes
        // 15-18).
        if (displayHole > 14) {
            displayHole = 14;
        }
        strokes[currentHole] = GolfGame.strokeCount;
        byte difference = (byte)(strokes[currentHole] - par[currentHole]);
        if (bestScores[currentHole] == -128 || bestScores[currentHole] + 117 > difference) {
            bestScores[currentHole] = (byte)(difference - 117);
        }
        saveRecords();
        totalPar = 0;
        totalStrokes = 0;
        totalOver = 0;
        totalBest = 0;
        for (byte index = 0; index < 18; ++index) {
            totalPar += par[index];
            if (index <= currentHole) {
                totalStrokes += strokes[index];
                totalOver += strokes[index] - par[index];
            }
            if (bestScores[index] != -128) {
                totalBest = (short)(totalBest + (bestScores[index] + 117));
            }
        }
    }

    /**
     * '6' or down moves the four-hole window right up to start 14, '4' or up moves it left down to
     * 0, with sound 12 at either end. Any other key leaves: in gameMode 3 with holes left it flies
     * to the next hole, otherwise it returns to the main menu, freeing slots 0-5 and reloading
     * menu slots 0 and 1.
     */
    private final void handleScorecardKey(int key) {
        // The first key after the course-completed box only dismisses it.
        if (skipNextKey) {
            skipNextKey = false;
            return;
        }
        switch (key) {
            case -2:
            case 54:
                if (displayHole == 14) {
                    playSound(12);
                } else {
                    playSound(6);
                    ++displayHole;
                }
                break;
            case -1:
            case 52:
                if (displayHole == 0) {
                    playSound(12);
                } else {
                    playSound(7);
                    --displayHole;
                }
                break;
            default:
                if (gameMode == 3) {
                    if (currentHole < 17) {
                        GolfGame.strokeIndex = -1;
                        GolfGame.prevViewY = -1;
                        currentPlayer = -1;
                        // animPhase 0 makes updateFlyover wait 2 s on this hole before advancing
                        // currentHole.
                        drawSprite(0, 0, 19, 19, holeX[currentHole], holeY[currentHole], (byte)5);
                        animating = true;
                        animStart = System.currentTimeMillis();
                        animPhase = 0;
                        state = 3 /*HOLE_SELECT*/;
                        return;
                    }
                    if (!soundOn) {
                        setMenuSet(0);
                    } else {
                        setMenuSet(1);
                    }
                    state = 2 /*MENU*/;
                    // The last hole was played, so the course index restarts at hole 1.
                    currentHole = 0;
                    for (int index = 0; index < 6; ++index) {
                        sprites[index] = null;
                    }
                    drawToBuffer = true;
                    byte[] indices = new byte[2];
                    byte[] flags = new byte[2];
                    indices[0] = 0;
                    flags[0] = 0;
                    indices[1] = 1;
                    flags[1] = 1;
                    loadSprites("/A", indices, flags);
                    fullRedraw = true;
                } else {
                    if (!soundOn) {
                        setMenuSet(0);
                    } else {
                        setMenuSet(1);
                    }
                    state = 2 /*MENU*/;
                    for (int idx = 0; idx < 6; ++idx) {
                        sprites[idx] = null;
                    }
                    drawToBuffer = true;
                    byte[] indices = new byte[2];
                    byte[] flags = new byte[2];
                    indices[0] = 0;
                    flags[0] = 0;
                    indices[1] = 1;
                    flags[1] = 1;
                    loadSprites("/A", indices, flags);
                    fullRedraw = true;
                }
                break;
        }
    }

    /**
     * Runs every paint: while a key is held in aiming state GolfGame.adjustAim runs each frame, so
     * holding a key keeps moving the aim until keyReleased.
     */
    protected final void drawAimHelp() {
        if (lastKey == -100) {
            return;
        }
        if (state == 0) {
            GolfGame.adjustAim();
        }
    }

    /**
     * Ends the aim repeat; in aiming state GolfGame.resetAim also runs.
     */
    protected final void keyReleased(int key) {
        if (state == 0) {
            GolfGame.resetAim();
        }
        lastKey = -100;
    }

    /**
     * Every key first ends any message, then is routed by state; -12 saves and quits from any
     * state.
     */
    protected final void keyPressed(int key) {
        if (key == -12) {
            saveRecords();
            quitting = true;
        }
        if (state == 9) {
            quitting = true;
        }
        lastKeyTime = System.currentTimeMillis();
        // Cleared for every key; only aiming state stores it again for repeat.
        lastKey = -100;
        nextMessage();
        nextMessage();
        switch (state) {
            case 0:
                GolfGame.onKey(key);
                lastKey = key;
                return;
            case 1:
                GolfGame.onFireKey(key);
                return;
            case 2:
                handleMenuKey(key);
                return;
            case 3:
                GolfGame.strokeIndex = -1;
                GolfGame.prevViewY = -1;
                GolfGame.prevMarker = -1;
                handleMapKey(key);
                return;
            case 4:
                handleMenuKey(key);
                return;
            case 5:
                handleScorecardKey(key);
                return;
            case 6:
                // '6', '8' or down go forward and '2', '4' or up go back within pages 0-3; right
                // soft key or 5 returns to the menu at page 0.
                switch (key) {
                    case -2:
                    case 54:
                    case 56:
                        if (creditsPage < 3) {
                            ++creditsPage;
                            return;
                        }
                        break;
                    case -1:
                    case 50:
                    case 52:
                        if (creditsPage > 0) {
                            --creditsPage;
                            return;
                        }
                        break;
                    case -7:
                    case 53:
                        creditsPage = 0;
                        state = 2;
                }
                break;
            // In help, keys change helpPage through handleHelpKey. When it leaves the range the
            // game returns to returnMode. Returning to the main menu (returnMode 2) reloads menu
            // slot 0, which was freed when help was entered.
            case 7:
                fullRedraw = true;
                handleHelpKey(key);
                if (!(helpPage >= helpPageCount) && !(helpPage < 0)) {
                    break;
                }
                state = returnMode;
                if (returnMode == 2) {
                    byte[] indices3 = new byte[1];
                    byte[] flags3 = new byte[1];
                    indices3[0] = 0;
                    flags3[0] = 0;
                    loadSprites("/A", indices3, flags3);
                    pickMainMenu();
                }
                updateBallHud(player1Ball);
                lastKeyTime = System.currentTimeMillis();
                System.gc();
                return;
            // Any key on the out-of-space screen redraws the menu background and returns to
            // START_GAME, which retries loading and the write check.
            case 13:
                drawToBuffer = false;
                if (fullRedraw) {
                    fullRedraw = false;
                    drawSpriteOffscreen(0, 0, 128, 128, 0, 0, (byte)0, 128);
                }
                directGraphics.drawPixels(offscreenBuffer, false, 0, 128, 0, 0, 128, 128, 0, 444);
                GolfGame.strokeIndex = -1;
                GolfGame.prevViewY = -1;
                GolfGame.prevMarker = -1;
                state = 12;
                return;
            case 40:
                if (key == -7 || key == 53 || key == -5) {
                    // Sound question: Yes turns sound on and No turns it off; both continue to the
                    // main menu.
                    if (dialogType == 0) {
                        soundOn = true;
                        state = 2 /*MENU*/;
                        playSound(1);
                    } else if (dialogType == 1) {
                        quitting = true;
                    } else if (dialogType == 2) {
                        pickMainMenu();
                        state = 2 /*MENU*/;
                        for (int index = 0; index < 6; ++index) {
                            sprites[index] = null;
                        }
                        byte[] indices4 = new byte[2];
                        byte[] flags4 = new byte[2];
                        indices4[0] = 0;
                        flags4[0] = 0;
                        indices4[1] = 1;
                        flags4[1] = 1;
                        loadSprites("/A", indices4, flags4);
                        fullRedraw = true;
                        playSound(1);
                    } else if (dialogType == 3) {
                        state = 2 /*MENU*/;
                        loadLevelAssets();
                        holeMode = 0;
                        resetScores();
                        startHole();
                    }
                } else if (key == -6) {
                    if (dialogType == 0) {
                        soundOn = false;
                        state = 2;
                        return;
                    } else if ((dialogType == 1) || (dialogType == 2) || (dialogType == 3)) {
                        state = returnState;
                        drawPending = true;
                        if (state == 4)
                        {
                            GolfGame.updateState();
                        }
                        menuOpen = true;
                    }
                }
                return;
        }
    }

    /**
     * Switches to aiming with the club message; the help subtitle is added unless a tutorial is in
     * progress. The aim marker sprite is drawn only on player 1's turn.
     */
    public final void enterClubSelect() {
        GolfGame.centerOnBall(player1Ball);
        pickGameMenu();
        state = 0;
        showMessage("Select club");
        if (!firstPlay || GolfGame.tutorialDone) {
            setSubtitle(" 0 FOR HELP ");
        }
        GolfGame.aimPos[6] = 1;
        showAimHint = true;
        if (currentPlayer <= 0) {
            drawSprite(18, 0, 13, 8, GolfGame.aimPos[4], GolfGame.aimPos[5], (byte)0);
        }
    }

    /**
     * Resets the shot and switches to the shooting state with its message; the help subtitle
     * follows the same tutorial rule as aiming.
     */
    public final void enterShoot(Ball shot) {
        GolfGame.resetShot(shot);
        pickGameMenu();
        showMessage("Shoot!");
        if (!firstPlay || GolfGame.tutorialDone) {
            setSubtitle(" 0 FOR HELP ");
        }
        state = 1;
    }

    /**
     * Resumes at the hole stored in bestScores[18] (0 after a reset) and plays the 2 s flyover
     * (phase 2) before the hole starts. The first time hole 1 is played, the tutorial flag
     * bestScores[19] is set and tutorial mode begins.
     */
    final void startHole() {
        GolfGame.strokeIndex = -1;
        GolfGame.prevViewY = -1;
        GolfGame.prevMarker = -1;
        currentPlayer = -1;
        byte resumeHole = bestScores[18];
        savedHole = resumeHole;
        displayHole = resumeHole;
        currentHole = resumeHole;
        animating = true;
        animPhase = 2;
        animStart = System.currentTimeMillis();
        state = 3 /*HOLE_SELECT*/;
        pickGameMenu();
        if ((currentHole == 0) && (bestScores[19] == 0)) {
            bestScores[19] = 1;
            GolfGame.tutorialDone = false;
            firstPlay = true;
            introDone = false;
        } else {
            firstPlay = false;
        }
    }

    /**
     * Frees menu slots 0, 1 and 6 before loading course sprites: map tiles from /C into slot 6
     * opaque, then /8 into slot 5 and /3 into slot 3 with alpha. loadedFlag 0 records that slot 6
     * holds map tiles.
     */
    private final void loadLevelAssets() {
        sprites[0] = null;
        sprites[1] = null;
        sprites[6] = null;
        System.gc();
        loadedFlag = 0;
	    GolfGame.prevViewY = -1;
        byte[] indices6 = new byte[1];
        byte[] flags6 = new byte[1];
        indices6[0] = 6;
        flags6[0] = 0;
        loadSprites("/C", indices6, flags6);
        indices6[0] = 5;
        flags6[0] = 1;
        loadSprites("/8", indices6, flags6);        
        indices6[0] = 3;
        flags6[0] = 1;
        fullRedraw = true;
        loadSprites("/3", indices6, flags6);
        drawToBuffer = false;
        drawPending = false;
    }

    /**
     * Draws the menu background and animation each frame, then acts on a chosen row. The switch
     * uses the row position in sets 0-3: 0 continue, 1 new, 2 tutorial, 3 scorecard, 4 sound, 5
     * cancel (no case), 6 exit, 7 help, 8 credits, 9 practice.
     */
    private final void updateMainMenu() {
        long time = System.currentTimeMillis();
        if (fullRedraw) {
            fullRedraw = false;
            drawSpriteOffscreen(0, 0, 128, 128, 0, 0, (byte)0, 128);
        }
        drawToBuffer = false;
        directGraphics.drawPixels(offscreenBuffer, false, 0, 128, 0, 0, 128, 128, 0, 444);
        ball.advance(time);
        ball.draw((byte)1, this);
        drawOptionsMenu();
        if (!menuActed) {
            return;
        }
        byte option;
        // Continue, tutorial and practice need the course sprites; new tournament asks first and
        // loads them only after Yes.
        if ((((option = currentOption()) <= 2) && (option != 1)) || (option == 9)) {
            loadLevelAssets();
        }
        switch (option) {
         case 0:   //continue tournament
            // A resume hole of 17 or less continues from the map; a larger value resets the scores
            // and restarts at hole 1.
            if (bestScores[18] <= 17) {
               holeMode = 1;
            } else {
               holeMode = 0;
               resetScores();
            }
            startHole();
            break;
         case 1:   //new tournament
         case 6:   //exit
            if (option == 6) {
               dialogType = 1;
            } else {
               dialogType = 3;
            }
            returnState = 2;
            state = 40 /*DIALOG*/;
            drawPending = false;
            break;
         case 2:  //tutorial
            // The tutorial skips the map and flyover and starts hole 1 in aiming state.
            holeMode = 2;
            currentHole = 0;
            animating = false;
            GolfGame.startCourse(currentHole);
            returnMode = 0;
            pickGameMenu();
            state = 0;
            firstPlay = true;
            introDone = true;
            GolfGame.tutorialDone = false;
            break;
         case 3:  //Scorecard for tournament
            // Totals count only holes with recorded strokes; the window starts at the last played
            // hole, capped at 14, and lastHole limits which columns show strokes.
            totalPar = 0;
            totalStrokes = 0;
            totalOver = 0;
            totalBest = 0;
            byte i;
            for (i = 0; i < 18; i++) {
               totalPar = (byte)(totalPar + par[i]);
               if (bestScores[i] != -128) {
                  totalBest = (short)(totalBest + (bestScores[i] + 117));
               }
               if (strokes[i] != -128) {
                  totalStrokes += strokes[i];
                  totalOver += strokes[i] - par[i];
               }
            }
            gameMode = 2;
            drawPending = false;
            if (bestScores[18] > 0) {
                displayHole = (byte)(bestScores[18] - 1);
                lastHole = displayHole;
                if (displayHole > 14) {
                    displayHole = 14;
                }
            } else {
                displayHole = 0;
                lastHole = 0;
            }
            state = 5 /*SCORECARD*/;
            byte[] idx1 = new byte[1];
            byte[] idx = new byte[1];
            idx1[0] = 5;
            idx[0] = 1;
            loadSprites("/8", idx1, idx);
            break;
         case 4:   //sound
            soundOn = !soundOn;
            saveRecords();
            pickMainMenu();
            playSound(12);
            break;
         case 7:   //help
            // Help from the menu frees slots 0 and 6, loads map tiles into slot 6 and help art
            // into slot 4; leaving help reloads slot 0 (keyPressed case 7).
            returnMode = 2;
            helpPage = 0;
            loadedFlag = 0;
            fullRedraw = true;
            sprites[6] = null;
            sprites[0] = null;
            System.gc();
            byte[] indices2 = new byte[1];
            byte[] flags2 = new byte[1];
            indices2[0] = 6;
            flags2[0] = 0;
            GolfGame.prevViewY = -1;
            loadSprites("/C", indices2, flags2);
            loadHelpPages();
            state = 7 /*HELP*/;
            break;
         case 8:   //credits
            state = 6 /*CREDITS*/;
            break;
         case 9:   //practice hole
            // Practice goes to the hole map without a flyover; holeMode 2 keeps the resume hole
            // from being saved.
            holeMode = 2;
            currentHole = 0;
            animating = false;
            state = 3;
            introDone = false;
            break;
        }   
        clearMenuFlag();
    }

    /**
     * Returns to the hole map with the flyover stopped.
     */
    public final void finishHole() {
        animating = false;
        state = 3;
    }

    /**
     * Acts on the in-game menu by item id from currentOptionValue, unlike updateMainMenu, which
     * uses row positions.
     */
    private final void handleOptionAction() {
        drawOptionsMenu();
        if (!menuActed) {
            return;
    	}
        byte option;
        switch (option = currentOptionValue()) {
         case 1:   //sound
         case 2:
            soundOn = !soundOn;
            pickGameMenu();
            playSound(12);
            break;
         case 3:   //cancel
            state = returnMode;
            break;
         case 4:   //quit
         case 6:   //main menu
            if (option == 6) {
               dialogType = 2;
            } else {
               dialogType = 1;
            }
            drawPending = false;
            returnState = 4;
            state = 40;
            break;
         case 7:   //select club
            enterClubSelect();
            updateBallHud(player1Ball);
            // The message's 2 s phase ends 200 ms early, and blink starts false, so the box is not
            // drawn during that phase.
            messageStart = System.currentTimeMillis() - 200;
            blink = false;
            GolfGame.syncCamera();
            break;
         case 9:  //Shoot
            enterShoot(player1Ball);
            GolfGame.syncCamera();
            GolfGame.swingPhase = 4;
            updateBallHud(player1Ball);
            messageStart = System.currentTimeMillis() - 200;
            blink = false;
            break;
         case 10:   //help
            helpPage = 0;
            state = 7;
            loadHelpPages();
            if ((returnMode != 0) && (returnMode != 1)) { 
                graphics.setColor(1);
                graphics.fillRect(0, 0, 128, 128);
            }   
            break;
         case 11:   //View
            // View toggles GolfGame between game states 4 and 5 and starts the camera at the
            // current view.
            if (GolfGame.gameState == 4) {
               GolfGame.gameState = 5;
            } else if (GolfGame.gameState == 5) {
               GolfGame.gameState = 4;
            }
            GolfGame.camY = GolfGame.viewY;
            showMessage("View course");
            if (!firstPlay || GolfGame.tutorialDone) {
               setSubtitle(" 0 FOR HELP ");
            }
            state = 0;
            break;
        case 13:   //practice hole
              holeMode = 2;
              animating = false;
              state = 3;
              introDone = false;
              // If slot 6 holds the green view (loadedFlag 1) the map tiles are reloaded first;
              // slots 3 and 5 are reloaded as well.
              if (loadedFlag == 1) {
                 sprites[6] = null;
                 loadedFlag = 0;
                 byte[] indices1 = new byte[1];
                 byte[] flags1 = new byte[1];
                 indices1[0] = 6;
                 flags1[0] = 0;
                 loadSprites("/C", indices1, flags1);
              }
              fullRedraw = true;
              byte[] indices = new byte[1];
              byte[] flags = new byte[1];
              indices[0] = 3;
              flags[0] = 1;
              drawPending = false;
              loadSprites("/3", indices, flags);
            indices[0] = 5;
            flags[0] = 1;
            loadSprites("/8", indices, flags);
            break;
        case 16:   //view green
           // Loads /B into slot 6 and marks it with loadedFlag 1. The earlier game state or swing
           // phase is saved only when it is not already 14, so choosing View Green twice keeps the
           // state to return to.
           state = returnMode;
           loadedFlag = 1;
           sprites[6] = null;
           byte[] indices2 = new byte[1];
           byte[] flags2 = new byte[1];
           indices2[0] = 6;
           flags2[0] = 0;
           fullRedraw = true;
           loadSprites("/B", indices2, flags2);
           if (returnMode == 0) {
              if (GolfGame.gameState != 14) {
                 GolfGame.previousState = GolfGame.gameState;
              }
              GolfGame.gameState = 14;
              GolfGame.updateState();
           }
           if (returnMode == 1) {
              if (GolfGame.swingPhase != 14) {
                 GolfGame.savedSwingPhase = GolfGame.swingPhase;
              }
              GolfGame.swingPhase = 14;
              GolfGame.updateSwing(player1Ball);
            }
           break;
        }
        clearMenuFlag();
    }

    /**
     * Picks the in-game menu set. returnMode 0 (aiming) uses 6/7, or 10/11 when player 2 is
     * not at play and player 1's ball is on the green. returnMode 1 (shooting) uses 4/5, or 8/9 in the same
     * case. Even sets are for sound on, and sets 8-11 lack "View Green". Any other returnMode
     * leaves the set unchanged.
     */
    final void pickGameMenu() {
        int club = 0;
        if (currentPlayer <= 0) {
            if (player1Ball.onGreen) {
                club = 1;
            } else {
                club = 0;
            }
        }
        if (returnMode == 0) { 
            if (soundOn) {
                if (club == 0) {
                    setMenuSet(6);
                } else {
                    setMenuSet(10);
                }
            } else {
                if (club == 0) {
                    setMenuSet(7);
                } else {
                    setMenuSet(11);
                }
            }
        } else if (returnMode == 1) { 
            if (soundOn) {  
                if (club == 0) {
                    setMenuSet(4);
                } else {
                    setMenuSet(8);
                }
            } else {
                if (club == 0) {
                    setMenuSet(5);
                } else {
                    setMenuSet(9);
                }
            }
        }
    }

    /**
     * Sets a per-hole drift from driftSteps and driftDirs: driftDirs × 45 is the direction in degrees
     * and driftSteps % 6 the strength, scaled by 2 × the trig values. Wind takes a random direction
     * of 0-7 eighths of a turn with speed = direction % 6, so direction 7 comes with speed 1.
     */
    public final void randomizeWind() {
        byte steps = driftSteps[currentHole];
        int angle = driftDirs[currentHole] * 45;
        steps = (byte)(steps % 6);
        holeDriftX = 2 * steps * cosTable[angle];
        holeDriftY = 2 * steps * sinTable[angle];
        Random random = new Random();
        int windAngle = random.nextInt();
        // Integer.MIN_VALUE stays negative after negation, but it is a multiple of 8, so the
        // remainder is still 0.
        if (windAngle < 0) {
            windAngle = -windAngle;
        }
        windAngle = windAngle % 8;
        angle = windAngle * 45;
        windDir = (byte)windAngle;
        // Wind arrow frames sit 10 rows apart in slot 0: direction 3 reads from y 30.
        hudBuffer[0] = 0;
        hudBuffer[1] = (short)(0 + windDir * 10);
        hudBuffer[2] = 9;
        hudBuffer[3] = 10;
        hudBuffer[4] = 14;
        hudBuffer[5] = 3;
        steps = (byte)(windAngle % 6);
        windSpeed = steps;
        windX = 2 * steps * cosTable[angle];
        windY = 2 * steps * sinTable[angle];
    }

    /**
     * Steps the flyover and draws the map. From phase 0, after 2 s currentHole advances and the
     * same call moves to phase 2 with a new start time; after 2 s in phase 2 the hole starts in
     * aiming state, and outside practice it is saved as the resume hole. Without animation only
     * the map and hints are drawn. Returns true in every case.
     */
    private final boolean updateFlyover() {
        if (animating) {
            if (animPhase == 0) {
                if (System.currentTimeMillis() - animStart >= 2000) {
                    animPhase = 1;
                    animStart = System.currentTimeMillis();
                    currentHole++;
                }
            } else if ((animPhase == 2) && (System.currentTimeMillis() - animStart >= 2000)) {
                displayHole = currentHole;
                GolfGame.startCourse(currentHole);
                returnMode = 0;
                pickGameMenu();
                if (holeMode != 2) {
                    bestScores[18] = currentHole;
                    saveRecords();
                }
                state = 0;
            }
        }
        boolean advance = (animating && (animPhase == 1)) || !animating;
        if (advance && animating) {
            animPhase = 2;
            animStart = System.currentTimeMillis();
        }
        drawHoleOverlay();
        return true;
    }

    /**
     * The hole marker draws only when blinkCounter becomes 1 and the counter wraps after 4, so it
     * shows on one frame in four.
     */
    private final void drawHoleOverlay() {
        drawCourse();
        GolfGame.strokeIndex = -1;
        GolfGame.prevViewY = -1;
        currentPlayer = -1;
        blinkCounter++;
        if (blinkCounter < 2) {
            drawSprite(0, 0, 19, 19, holeX[currentHole], holeY[currentHole], (byte)5);
        } else if (blinkCounter > 3) {
            blinkCounter = 0;
        }
        // Practice shows, in turn, a key guide until the first key, then the tutorial hint while
        // showTutorial is set, then a BACK label on marker frames until frameCounter reaches 18.
        if (holeMode == 2) {
            if (!practiceHintShown) {

                graphics.setColor(0xffffff);
                graphics.fillRect(24, 46, 81, 50);
                graphics.setColor(0);
                graphics.fillRect(23, 31, 81, 15);
                graphics.drawRect(23, 30, 81, 66);
                graphics.setColor(0xef2cc4);
                graphics.fillArc(26, 53, 14, 14, 0, 360);
                graphics.fillArc(87, 53, 14, 14, 0, 360);
                graphics.fillArc(34, 78, 14, 14, 0, 360);   

                drawText("PRACTICE", 40, 34);
                drawText(" CHANGE", 42, 52);
                drawText("HOLE", 50, 62);
                drawText(" SELECT", 50, 80);
          
                graphics.setColor(0xffffff);
                drawText("4", 30, 55);
                drawText(" 6", 88, 55);
                drawText("5", 38, 80);
            } else {
                if (showTutorial) {

                    graphics.setColor(0xffffff);
                    graphics.fillRect(24, 46, 81, 50);
                    graphics.setColor(0);
                    graphics.fillRect(23, 31, 81, 15);
                    graphics.drawRect(23, 30, 81, 66);

                    graphics.setColor(0xef2cc4);
                    drawText("PRACTICE", 40, 34);
                    drawText(" SELECT", 43, 50);
                    drawText(" HOLE 1", 43, 61);
                    drawText("FOR  THE", 42, 72);
                    drawText("TUTORIAL", 40, 83);
                }
                else
                {
                    if ((blinkCounter < 2) && (frameCounter < 18))
                    {
                        frameCounter++;
                        //background
                        graphics.setColor(0x508dff);
                        graphics.fillRect(0, 113, 32, 12);
                        //text        
                        graphics.setColor(0);
                        drawText("BACK", 4, 115);
                    }
                }
            }
        }
    }

    /**
     * Ignored while the flyover runs. In practice the first key closes the key guide and the next
     * closes the tutorial hint. Then '5' or right soft key starts the shown hole, left soft key
     * returns to the main menu, '4', '8' or down select the previous hole and '2', '6' or up the
     * next, within holes 1-18 with sound 12 at the ends.
     */
    private final void handleMapKey(int key) {
        if (animating) {
            return;
        }      
        if ((holeMode == 2) && !practiceHintShown) {
            practiceHintShown = true;
            frameCounter = 0;
        } else {
            if (showTutorial) {
                showTutorial = false;
                frameCounter = 0;
            } else {
                switch (key) {
                    case -7:
                    case 53:
                    playSound(5);
                    frameCounter = 0;
                    returnMode = 0;
                    pickGameMenu();
                    savedHole = currentHole;
                    displayHole = currentHole;
                    // Starting hole 1 for the first time sets the tutorial flag and enters
                    // tutorial mode.
                    if ((currentHole == 0) && (bestScores[19] == 0)) {
                        bestScores[19] = 1;
                        firstPlay = true;
                        introDone = false;
                        GolfGame.tutorialDone = false;
                    }
                    GolfGame.startCourse(currentHole);
                    state = 0;
                    return;
                    case -6: 
                        pickMainMenu();
                        state = 2;
                        for (byte index = 0; index < 6; ++index) {
                            sprites[index] = null;
                        }
                        byte[] arr = new byte[2];
                        byte[] pal = new byte[2];
                        arr[0] = (0);
                        pal[0] = (0);
                        arr[1] = (1);
                        pal[1] = (1);
                        loadSprites("/A", arr, pal);
                        fullRedraw = true;
                        frameCounter = 0;
                        playSound(1);
                    break;
                case -2:
                case 52:
                case 56:
                    if (currentHole == 0) {
                        playSound(12);
                    } else {
                        currentHole--;
                        playSound(7);
                    }
                break;
                case -1:
                case 50:
                case 54:
                    if (currentHole == 17) {
                        playSound(12);
                    } else {
                        currentHole++;
                        playSound(6);
                    }
                break;
            }
        }
    }
   }   
    /**
     * Reports overlap unless the first rectangle lies wholly left, right, above or below the
     * second; edges that only touch count as overlap, so x 0 width 5 against x 5 gives true.
     */
    final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x1 < x2 && x1 + w1 < x2) {
            return false;
        }
        if (x1 > x2 + w2 && x1 + w1 > x2 + w2) {
            return false;
        }
        if (y1 < y2 && y1 + h1 < y2) {
            return false;
        }
        if (y1 > y2 + h2 && y1 + h1 > y2 + h2) {
            return false;
        }
        return true;
    }

    /**
     * Hides a HUD box when the ball or the aim marker overlaps it. This applies while aiming or
     * shooting in game states 3, 4 or 10, or while aiming in state 5 with the ball on the green;
     * otherwise all boxes show. In help all boxes are hidden.
     */
    public final void updateBallHud(Ball shot) {
	    if (state == 7) {  //help
	       showAimHint = false;
	       showWindBox = false;
	       showScoreBox = false;
            return;
        }
        if (state != 2) {
            pickGameMenu();
        }
        if (state == 0 && (state != 0 || (GolfGame.gameState == 4 || GolfGame.gameState == 10 || GolfGame.gameState == 3))
             || state == 1 && (GolfGame.gameState == 4 || GolfGame.gameState == 10 || GolfGame.gameState == 3)
             || (state == 0) && (GolfGame.gameState == 5) /*view*/ && shot.onGreen) {
            boolean visible = false;
	        // On terrain 4 the shadow goes to half the ball's screen offset minus 3, and the
	        // overlap tests below are skipped, so every box stays shown.
	        if (shot.terrain == 4) {
                visible = true;
                int x = shot.startX + shot.offsetX - GolfGame.originX;
                int y = shot.startY + shot.offsetY - GolfGame.originY;
                shot.shadow.setPosition((short)((x >> 1) - 3), (short)((y >> 1) - 3));
                showAimHint = true;
                showScoreBox = true;
                showWindBox = true;
            }
            int ballScreenX = GolfGame.ballSprite.screenX;
            int ballScreenY = GolfGame.ballSprite.screenY;
            short aimScreenX = GolfGame.aimPos[4];
            short aimScreenY = GolfGame.aimPos[5];
            // Each flag is cleared when the 2×2 ball or the 9×8 aim marker overlaps its fixed
            // screen rectangle.
            if ((!visible && rectsOverlap(ballScreenX, ballScreenY, 2, 2, 0, 50, 23, 13))
              || (!visible && rectsOverlap(aimScreenX, aimScreenY, 9, 8, 0, 50, 23, 13))) {
                showAimHint = false;
            } else {
                showAimHint = true;
            }
            if ((!visible && rectsOverlap(ballScreenX, ballScreenY, 2, 2, 62, 0, 33, 8))
              || (!visible && rectsOverlap(aimScreenX, aimScreenY, 9, 8, 62, 0, 33, 8))) {
                showScoreBox = false;
            } else {
                showScoreBox = true;
            }
            if ((!visible && rectsOverlap(ballScreenX, ballScreenY, 2, 2, 0, 0, 19, 12))
              || (!visible && rectsOverlap(aimScreenX, aimScreenY, 9, 8, 0, 0, 19, 12))) {
                showWindBox = false;
            } else {
                showWindBox = true;
            }
        } else {
            showScoreBox = true;
            showWindBox = true;
            showAimHint = true;
        }
    }

    /**
     * Shows the notice for 3 s from messageStart, set in START_GAME, then opens the sound question
     * dialog.
     */
    final void drawSplash() {
        if (System.currentTimeMillis() - messageStart < 3000) {
            graphics.setColor(0xf338b8);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setColor(0xffffff);
            drawTextCenter("\u00a9 2003  ACME PLAY", 64, 10);
            drawTextCenter("STUDIOS", 64, 24);
            drawTextCenter("ALL RIGHTS RESERVED.", 64, 38);
            drawTextCenter("THE LOGO AND THE", 64, 52);
            drawTextCenter("CHARACTER OF RAYMAN", 64, 66);
            drawTextCenter("ARE TRADEMARKS OF", 64, 80);
            drawTextCenter("ACME PLAY ", 64, 94);
            drawTextCenter("STUDIOS.", 64, 108);
        } else {
            dialogType = 0;
            state = 40;
            pickMainMenu();
        }
    }

    /**
     * Draws four columns of holes from displayHole, right-aligned at x 52, 68, 84 and 100, with
     * course totals at the right edge. Strokes, over-par and last-row values show only up to
     * lastHole and once a resume hole exists; best scores show wherever one is stored. savedHole
     * is reset to 0 here, so the lower bound of the stroke check is met for every column.
     */
    private final void drawScorecard() {
        savedHole = 0;                      

        byte yOffset = 0;
        byte xPos;
        byte hole = displayHole;
        xPos = 52;
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 128, 128);
        drawSprite(0, 19, 19, 13, 96, 12, (byte)5);
        drawSprite(0, 0, 19, 19, 111, 10, (byte)5);

        graphics.setFont(bigFont);
		graphics.setColor(0x2424ff); 
        graphics.drawString("SCORECARD", 0, 2, 20);
        graphics.setFont(Font.getFont(0, 1, 8));
        graphics.setColor(0);
        graphics.drawString("HOLE", 0, 35, 20);
        graphics.drawString("PAR", 0, 50, 20);
        graphics.drawString("YOU", 0, 65, 20);
        graphics.drawString("OVER", 0, 80, 20);
        graphics.drawString("BEST", 0, 95, 20);
        graphics.drawString("GLOBOX", 0, 110, 20);
        graphics.setColor(0);
        int lineY = 47;   
        for (byte i = 0; i < 5; i++) {
            graphics.drawLine(0, lineY, 128, lineY);
            lineY += 15;
        }
        for (byte i = 0; i < 4; i++) {
            drawTextRight(new StringBuffer().append("").append(hole + 1).toString(), xPos + yOffset, 35);
            if (bestScores[18] > 0) {
                drawTextRight(new StringBuffer().append("").append(par[hole]).toString(), xPos + yOffset, 50);
             } else {
                drawTextRight("-", xPos + yOffset, 50);
            }
            if ((savedHole <= hole) && (hole <= lastHole) && (bestScores[18] > 0)) {
                drawTextRight(new StringBuffer().append("").append(strokes[hole]).toString(), xPos + yOffset, 65);
                drawTextRight(new StringBuffer().append("").append(strokes[hole] - par[hole]).toString(), xPos + yOffset, 80);
                drawTextRight(new StringBuffer().append("").append(savedScores[hole] - par[hole]).toString(), xPos + yOffset, 110);
              } else {
                drawTextRight("-", xPos + yOffset, 65);
                drawTextRight("-", xPos + yOffset, 80);
                drawTextRight("-", xPos + yOffset, 110);
            }
            if (bestScores[hole] == -128) {
                drawTextRight("-", xPos + yOffset, 95);
            } else {
                drawTextRight(new StringBuffer().append("").append(bestScores[hole] + 117).toString(), xPos + yOffset, 95);
            }
            yOffset += 16;
            ++hole;
        }
        drawTextRight(new StringBuffer().append("").append(totalPar).toString(), 128, 50);
        drawTextRight(new StringBuffer().append("").append(totalStrokes).toString(), 128, 65);
        drawTextRight(new StringBuffer().append("").append(totalOver).toString(), 128, 80);
        drawTextRight(new StringBuffer().append("").append(totalBest).toString(), 128, 95);
        // The last-row total adds savedScores - par over holes where both that score and the
        // player's strokes exist.
        totalBestOver = 0;
        for (int i = 0; i < 18; i++) {
            if ((savedScores[i] != -128) && (strokes[i] != -128)) {
                totalBestOver += savedScores[i] - par[i];
            }
        }
        drawTextRight(new StringBuffer().append("").append(totalBestOver).toString(), 128, 110);
        // While skipNextKey is set a result box compares the two over-par totals; totalOver is
        // listed first when it is lower or equal.
        if (skipNextKey) {
            graphics.setColor(0xffffff);
            graphics.fillRect(10, 24, 110, 80);
            graphics.setColor(0);
            drawText("COURSE COMPLETED!", 14, 34);
            if (totalOver == totalBestOver) {
                drawText("TIE:", 46, 54);
            } else {
                drawText("WINNER:", 43, 54);
            }
            if (totalOver <= totalBestOver) {  //Rayman wins
                drawText("RAYMAN:", 28, 69);
                drawTextRight(new StringBuffer().append("").append(totalOver).toString(), 98, 69);
                drawText("GLOBOX:", 28, 84);
                drawTextRight(new StringBuffer().append("").append(totalBestOver).toString(), 98, 84);
            } else {  //Globox wins
                drawText("GLOBOX:", 28, 69);
                drawTextRight(new StringBuffer().append("").append(totalBestOver).toString(), 98, 69);
                drawText("RAYMAN:", 28, 84);
                drawTextRight(new StringBuffer().append("").append(totalOver).toString(), 98, 84);   
            }
            graphics.setColor(0);
            graphics.drawRect(10, 24, 110, 80);
        }
    }

    /**
     * Sets 1 and 3 show "Sound is On", 0 and 2 "Sound is Off"; musicOn picks between each pair.
     */
    final void pickMainMenu() {
        if (soundOn) {
          if (musicOn) {
            setMenuSet(1);
          } else {
            setMenuSet(3);
          }
        } else {
            if (musicOn) {
                setMenuSet(0);
            } else {
                setMenuSet(2);
            }
        }
    }

    /**
     * Starts a ticker showing up to 26 characters; scrollPos points at the last character shown so
     * drawScroll can append the next one.
     */
    public final void showScrollText(String text) {
        pendingText = text;
        if (pendingText.length() >= 26) {
            scrollText = pendingText.substring(0, 26);
            scrollPos = 25;
        } else {
            scrollText = pendingText;
            scrollPos = (byte)(pendingText.length() - 1);
        }
        scrollTime = System.currentTimeMillis() + 250;
        scrolling = true;
    }

    public final void clearScroll() {
        scrolling = false;
        pendingText = null;
    }

    /**
     * Every 250 ms the window drops its first character and appends the next character of
     * pendingText, wrapping to its start: a 10-character text rotates in place, and a 30-character
     * text appends characters 26 to 29 and then 0 again.
     */
    public final void drawScroll() {
        if (!scrolling) {
	       return;
	    }
        long time;
        if ((time = System.currentTimeMillis()) >= scrollTime) {
            ++scrollPos;
            if (scrollPos >= pendingText.length()) {
                scrollPos = 0;
            }
            scrollTime = time + 250;
            scrollText = scrollText.substring(1, scrollText.length());
            scrollText = new StringBuffer().append(scrollText).append(pendingText.charAt(scrollPos)).toString();
        }
        graphics.setColor(0);
        graphics.drawLine(0, 0, 128, 0);
        graphics.drawLine(0, 13, 128, 13);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 1, 128, 12);
	    graphics.setColor(0x2424ff);
        drawText(scrollText, 0, 3);
    }

    // Rewrites the saved record to check that the store is still writable.
    public final boolean hasRecords() {
        boolean hasRecords;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("Raydata", false);
            byte[] dat = store.getRecord(1);
            store.setRecord(1, dat, 0, 59);
            store.closeRecordStore();
            System.gc();
            hasRecords = true;
        } catch (Exception error) {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignore) {}
            // A false result makes startGame stop in the out-of-space state.
            hasRecords = false;
        }
	        return hasRecords;
	}

    /**
     * Reads 64 tile indices row by row after a 15-byte header of resource /0; errors are caught
     * and it still returns true.
     */
    private static final boolean loadTileMap() {
	        InputStream stream;
	        try {
	            stream = (("a").getClass()).getResourceAsStream("/0");
	            stream.skip(15L);
	            tileMap = new byte[8][8];
	            for (int row = 0; row < 8; row++) {
	                for (int col = 0; col < 8; col++) {
	                    tileMap[row][col] = (byte)stream.read();
	                }
	            }
	            stream.close();
	        } catch (Exception error) {}
	        return true;
	}
	
    /**
     * Rebuilds the tile background in offscreenBuffer only when fullRedraw is set, then blits it
     * and draws the course picture, the 18 numbered hole markers and the border on top.
     */
    public final void drawCourse() {
	        short row;
	        short col;
	        drawToBuffer = false;
	        if (fullRedraw) {
	            fullRedraw = false;
	            for (row = 0; row <= 7; row++) {
	                for (col = 0; col < 8; col++) {
                        // Tile t comes from slot 6 at x (t % 4) × 16 and y (t / 4) × 16 with a
                        // 64-pixel row stride: tile 6 is at (32, 16).
                        drawSpriteOffscreen(tileMap[row][col] % 4 << 4, tileMap[row][col] / 4 << 4, 16, 16, (short)(col << 4), (short)(row << 4), (byte)6, 64);
                    }
	            }
	        }
	        directGraphics.drawPixels(offscreenBuffer, false, 0, 128, 0, 0, 128, 128, 0, 444);
	        drawSprite(0, 17, 23, 21, 56, 45, (byte)3);
	        for (int idx = 0; idx < 18; idx++) {
	            drawSprite(0, 0, 21, 17, holeX[idx], holeY[idx], (byte)3);
	            graphics.setColor(16000768);	            	            
	            // Label x offsets: 5 for one-digit numbers, 3 for hole 11, 2 for the other
	            // two-digit numbers.
	            if (idx < 9)  {
		           drawText(new StringBuffer().append("").append(idx + 1).append("").toString(), holeX[idx] + 5, holeY[idx] + 5);
                }
	            else if (idx == 10)  {
		           drawText(new StringBuffer().append("").append(idx + 1).append("").toString(), holeX[idx] + 3, holeY[idx] + 5);
                }
		        else {
		           drawText(new StringBuffer().append("").append(idx + 1).append("").toString(), holeX[idx] + 2, holeY[idx] + 5);
	            }
            }
	        drawBorder();
	}

	/**
	 * Fills tileMapAlt the same way from resource /0, also returning true after errors.
	 */
	private static final boolean loadTileMapAlt() {
	        InputStream stream;
	        Object base = new Object();
	        try {
	            stream = (base.getClass()).getResourceAsStream("/0");
	            stream.skip(15L);
	            tileMapAlt = new byte[8][8];
	            for (int row = 0; row < 8; row++) {
	                for (int col = 0; col < 8; col++) {
	                    tileMapAlt[row][col] = (byte)stream.read();
	                }
	            }
	            stream.close();
	        } catch (Exception error) {}
	        return true;
	}

    /**
     * Background for help opened from the main menu: only tiles and border, reusing
     * offscreenBuffer unless fullRedraw is set.
     */
    public final void drawCourseAlt() {
	        short row;
	        short col;
	        if (fullRedraw) {
	            fullRedraw = false;
	            for (row = 0; row <= 7; row++) {
	                for (col = 0; col < 8; col++) {
                        drawSpriteOffscreen(tileMapAlt[row][col] % 4 << 4, tileMapAlt[row][col] / 4 << 4, 16, 16, (short)(col << 4), (short)(row << 4), (byte)6, 64);
                    }
                }
	        }
	        directGraphics.drawPixels(offscreenBuffer, false, 0, 128, 0, 0, 128, 128, 0, 444);
            drawBorder();
	    }

    /**
     * Resource /9 holds a count byte, one big-endian 16-bit length per sound, then the tone data.
     * The low byte is read signed, so 256 is added back when negative: bytes 0x01 0x80 give 256 -
     * 128 + 256 = 384. A count above 17, a count byte of 128 or more, or any read error ends
     * loading and returns false.
     */
    public final boolean loadSounds() {
        byte[] prefix = new byte[2];
        try {		
            String k = "a";
	        InputStream stream;
	        stream = k.getClass().getResourceAsStream("/9");
	    
            byte length = (byte)stream.read();
            soundLengths = new int[length];	    
            int index = 0;
            while (index < length) {
                stream.read(prefix);
                soundLengths[index] = (prefix[0] << 8) + prefix[1];
                if (prefix[1] < 0) {
                    soundLengths[index] += 256;
                }
                index++;
            }
            index = 0;
            while (index < length) {
                soundData[index] = new byte[soundLengths[index]];
                stream.read(soundData[index]);
                sounds[index] = new Sound(soundData[index], Sound.FORMAT_TONE);
                sounds[index].init(soundData[index], Sound.FORMAT_TONE);
                ++index;
            }
            stream.close();
        } catch (Exception error) {
            return false;
        }
        return true;
    }

    /**
     * Plays an effect once when sound is on; -1 means no sound. It first stops the first effect
     * whose state is 0, and play errors are ignored.
     */
    static final void playSound(int index) {
        if (!soundOn) {
            return;
        }
        if (index == -1) {
            return;
        }
        for (int idx = 0; idx < 17; idx++) {
            if (sounds[idx].getState() == (byte)0) {
                sounds[idx].stop();
                break;
            } 
        }
        try {
            sounds[index].play(1);
        } catch (Exception err) {
        }
    }

    public static final void resetHelp() {
        helpPage = 0;
        singleHelpPage = false;
    }

    /**
     * Frees slot 4 and reloads the help page art from /6 into it.
     */
    public static final void loadHelpPages() {
        byte[] idx = new byte[1];
        byte[] flags = new byte[1];
        sprites[4] = null;
        System.gc();
        idx[0] = 4;
        flags[0] = 0;
        loadSprites("/6", idx, flags);
    }

    /**
     * Moves between help pages 0..helpPageCount-1. Next past the last page, or '5' (53) or '7' (55),
     * sets -1, which leaves help; previous stops at page 0. When singleHelpPage is set, the next key
     * leaves at once.
     */
    public static final void handleHelpKey(int key) {
        if (singleHelpPage) {
            helpPage = -1;
            singleHelpPage = false;
            return;
        }
        switch (key) {
            case -2:
            case 54:
            case 56:
                ++helpPage;
                if (helpPage >= helpPageCount) {
                    helpPage = -1;
                }
                break;
            case -1:
            case 50:
            case 52:
                if (helpPage > 0) {
                    --helpPage;
                }
                break;
            case 53:
            case 55:
                helpPage = -1;
        }
    }

    // Draws the help page selected by helpPage.
    public final void drawHelp() {
        if ((helpPage >= 0) && (helpPageCount > helpPage)) {
            drawHelpPage(helpPage);
	    }
	}

    /**
     * When set, handleHelpKey leaves help on the next key.
     */
    public static boolean singleHelpPage;
    /**
     * Set while the course-completed box is on the scorecard; the next key only clears it.
     */
    public static boolean skipNextKey = false;
    /**
     * 0 for a fresh tournament, 1 for a continued one, 2 for practice or tutorial; in mode 2 the
     * resume hole is not saved and the skip prompt is hidden.
     */
    public static byte holeMode = -1;
    /**
     * State to return to from options or help: 0 aiming, 1 shooting, 2 main menu.
     */
    public byte returnMode;
    static long lastFrameTime = 0;
    static byte gcCounter = 0;
    /**
     * Whether the options box is shown; handleMenuKey opens and closes it.
     */
    public static boolean menuOpen = false;

    /**
     * Each page is one or two 55-pixel-wide regions of slot 4 drawn at x 36; pages 0 and 3 add the
     * same 16-row strip below.
     */
    public final void drawHelpPage(byte page) {
        drawToBuffer = false;
        switch (page) {
            case 0:
                drawSprite(0, 122, 55, 53, 36, 27, (byte)4);
                drawSprite(0, 228, 55, 16, 36, 80, (byte)4);
                break;
            case 1:
                drawSprite(0, 175, 55, 69, 36, 27, (byte)4);
                break;
            case 2:
                drawSprite(0, 0, 55, 69, 36, 27, (byte)4);
                break;
            case 3:
                drawSprite(0, 69, 55, 53, 36, 27, (byte)4);
                drawSprite(0, 228, 55, 16, 36, 80, (byte)4);
	    }
    }
    
    /**
     * Index into menuItems, chosen through setMenuSet, which leaves menuCursor unchanged.
     */
    private static byte menuSet;
    /**
     * When false, the next open keeps the cursor where it was; it is cleared after a sound toggle
     * so the menu reopens on that row.
     */
    public static boolean menuWrap = true;

    public static final void clearMenuFlag() {
        menuActed = false;
    }

    public static final synchronized void setMenuSet(int key) {
        menuSet = (byte) key;
    }

    /**
     * Index of the top visible row; the highlighted row is menuCursor + 2, wrapped to the set
     * length.
     */
    private static byte menuCursor;
    /**
     * Item texts indexed by the ids in menuItems.
     */
    private static String[] menuText = new String[]{
        "New Tournament",   //0
        "Sound is Off",     //1
        "Sound is On",      //2
        "Cancel",           //3
        "Exit",
        "Load",
        "Main Menu",
        "Select Club",
        "About",            //8
        "Shoot",            //9
        "Help",
        "View Course",
        "Continue Tourn.",
        "Practice Hole",
        "Scorecard",
        "Tutorial",
        "View Green"};
    // menu item ids per menu set: 0-3 main menu, 4-11 in-game menus
    private static byte[][] menuItems = new byte[][]{
        {12, 0, 15, 14, 1, 3, 4, 10, 8, 13},
        {12, 0, 15, 14, 2, 3, 4, 10, 8, 13},
	    {12, 0, 15, 14, 1, 3, 4, 10, 8, 13},
		{12, 0, 15, 14, 2, 3, 4, 10, 8, 13},
        {7, 16, 9, 6, 2, 10, 3, 4, 11, 13},
        {7, 16, 9, 6, 1, 10, 3, 4, 11, 13},
        {16, 9, 6, 2, 10, 3, 4, 11, 7, 13},
		{16, 9, 6, 1, 10, 3, 4, 11, 7, 13},
		{7, 9, 6, 2, 10, 3, 4, 11, 13},
       {7, 9, 6, 1, 10, 3, 4, 11, 13},
		{9, 6, 2, 10, 3, 4, 11, 7, 13},
		{9, 6, 1, 10, 3, 4, 11, 7, 13},
	};

    /**
     * Returns the position of the highlighted row, not the item id. drawOptionsMenu highlights
     * cursor + 2, so in a 10-item set with the cursor at 9 the position is (9 + 2) % 10 = 1.
     * updateMainMenu switches on this position; handleOptionAction switches on the id from
     * currentOptionValue.
     */
    public static final byte currentOption() {
        return (byte)((menuCursor + 2) % menuItems[menuSet].length);
    }     

    /**
     * Item id of the highlighted row: in set 6 with cursor 1 it is menuItems[6][3] = 2, "Sound is
     * On".
     */
    public static final byte currentOptionValue() {
    	return menuItems[menuSet][(menuCursor + 2) % menuItems[menuSet].length];
    }

    /**
     * Down or '8' moves forward and up or '2' back, wrapping in the set. A confirm key (5, right
     * soft or select) first opens a closed menu, with the cursor at the last index so position 1
     * is highlighted unless menuWrap is false. On an open menu it sets menuActed; the sound row
     * keeps the menu open, other rows close it.
     */
    public static final void handleMenuKey(int key) {
        switch (key) {
            case -12:
                menuOpen = false;
                break;
            case -2:
            case 56:
                menuCursor = (byte)((menuCursor + 1) % menuItems[menuSet].length);
                break;
            case -1:
            case 50:
                --menuCursor;
                if (menuCursor < 0) {
                    menuCursor = (byte)(menuItems[menuSet].length - 1);
                }
                break;
            case 53:
            case -7:
            case -5:
                if (!menuOpen) {
                    menuOpen = true;
			        if (menuWrap) {
			            menuCursor = (byte)(menuItems[menuSet].length - 1);
			        } else {
			            menuWrap = true;
			        }
			        break;
				}
			    // Sound sits at position 4 in sets 0-5 and position 3 in sets 6 and 7; in sets
			    // 8-11 choosing it closes the menu.
			    if (((menuSet == 0) || (menuSet == 1) || (menuSet == 2) || (menuSet == 3))
			      && (currentOption() == 4)) {   //sound
	                menuOpen = true;
	                menuWrap = false;
			    } else if (((menuSet == 6) || (menuSet == 7)) 
			      && (currentOption() == 3)) {  //sound
	                menuOpen = true;
	                menuWrap = false;
	            } else if (((menuSet == 4) || (menuSet == 5)) 
			      && (currentOption() == 4)) {  //sound
	                menuOpen = true;
	                menuWrap = false;
			    } else {
	                menuOpen = false;
	                menuWrap = true;
	            }
                menuActed = true;
	        break;
	    }
    }

    /**
     * Shows five rows from menuCursor, wrapping, with the middle one highlighted: in a 9-item set
     * with cursor 8 the rows are indices 8, 0, 1, 2, 3 and index 1 is highlighted.
     */
    public final void drawOptionsMenu() {
        if (!menuOpen) {
            return;
        }

		graphics.setColor(0xFFEA00);
		graphics.fillRect(18, 30, 92, 67);
		graphics.setColor(0XF338B8);
		graphics.drawRoundRect(18, 30, 92, 67, 4, 4);
		graphics.setFont(boldFont);
		graphics.setColor(0x2424FF);
        graphics.drawString("Options", 21, 32, 20);
        graphics.setColor(0XF338B8);
		graphics.drawLine(18, 42, 110, 42);
		int baseX = 19;
        graphics.setFont(smallFont);
		graphics.setColor(0x2424FF);
		graphics.drawString(menuText[menuItems[menuSet][menuCursor]], baseX + 3, 44, 20);
		graphics.drawString(menuText[menuItems[menuSet][(menuCursor + 1) % menuItems[menuSet].length]], baseX + 3, 55, 20);
		graphics.drawString(menuText[menuItems[menuSet][(menuCursor + 3) % menuItems[menuSet].length]], baseX + 3, 77, 20);
		graphics.drawString(menuText[menuItems[menuSet][(menuCursor + 4) % menuItems[menuSet].length]], baseX + 3, 88, 20);
		graphics.setColor(0xF338B8);
		graphics.fillRect(19, 65, 91, 11);	
		graphics.setFont(boldFont);
		graphics.setColor(0xFFFFFF);
		graphics.drawString(menuText[menuItems[menuSet][(menuCursor + 2) % menuItems[menuSet].length]], baseX + 3, 66, 20);
    }

    /**
     * Little-endian: bytes 0x10 then 0x02 give 0x0210 = 528; read errors give 0.
     */
    public static final short readShort(InputStream stream) {
        try {
            return (short)(stream.read() + (stream.read() << 8));
        } catch (Exception error) {
            return 0;
        }
    }

    /**
     * Reads sprites in sequence from one resource into the slots named by indices. Each sprite is
     * width, height and palette size as little-endian shorts, then the palette colours, then width
     * × height palette indices. flags[i] becomes the slot's flag, where 1 selects 4444 ARGB
     * drawing. Errors are ignored, and slots already loaded stay in place.
     */
    public static final void loadSprites(String path, byte[] indices, byte[] flags) {
        try {
            resourceStream = (("a").getClass()).getResourceAsStream(path);
            for (int index = 0; index < indices.length; index++) {
                short cols = readShort(resourceStream);
                short rows = readShort(resourceStream);
                short count = readShort(resourceStream);
                spritePalettes[indices[index]] = new short[count];
                for (int col = 0; col < count; col++) {
                    spritePalettes[indices[index]][col] = readShort(resourceStream);
                }
                sprites[indices[index]] = new byte[cols * rows];
                resourceStream.read(sprites[indices[index]], 0, cols * rows);
                spriteWidths[indices[index]] = cols;
                spriteFlags[indices[index]] = flags[index];
            }
            resourceStream.close();
        } catch (Exception error) {}
    }

    /**
     * Uses the small system font anchored top-left; drawTextRight anchors top-right and
     * drawTextCenter top-centre.
     */
    public final void drawText(String text, int x, int y) {
            graphics.setFont(Font.getFont(0, 0, 8));
            graphics.drawString(text, x, y, 20);
	}
	
    public final void drawTextRight(String text, int x, int y) {
            graphics.setFont(Font.getFont(0, 0, 8));
            graphics.drawString(text, x, y, 24);
	}
	
    public final void drawTextCenter(String text, int x, int y) {
            graphics.setFont(Font.getFont(0, 0, 8));
            graphics.drawString(text, x, y, 17);
	}			 
	
    /**
     * Reads 360 big-endian ints for sin, then 360 for cos, from /E; errors are ignored, leaving
     * unread entries 0.
     */
    public static final void loadTrigTables() {
	    sinTable = new int[360];
        cosTable = new int[360];	   
	    InputStream stream;
	    Object base = new Object();
	    int grad;
	        try {
                stream = (base.getClass()).getResourceAsStream("/E");		
	    	    DataInputStream data = new DataInputStream(stream);
	            for (grad = 0; grad < 360; grad++) {
                    sinTable[grad] = data.readInt();
                }
	            for (grad = 0; grad < 360; grad++) {
		            cosTable[grad] = data.readInt();
                }
	            data.close();
	        } catch (Exception error) {}
    }

     /**
      * Newton's method on value × 2^20, so the result is the square root scaled by 1024: value 4
      * goes 1024, 2560, 2099, 2048, 2048 and returns 2048. It stops once a step changes by 10 or
      * less, or after about 30 steps. Values of 1 or below return unchanged, without the scale.
      */
     static final int isqrt(long value) {
        if (value <= 1L) {
            return (int)value;
        }
        long scale = value << 20;
        long current = 1024L;
        long gap = 10L;
        long diff = 0L;
        long newVal = 0L;
        int iterations = 0;
        do {
            newVal = (current * current + scale) / (current << 1);
            diff = newVal - current;
            if (diff < 0L) {
                diff = -diff;
            }
            current = newVal;
        } while (diff > gap && iterations++ < 30);
        int result;
        if ((result = (int)newVal) < 0) {
            result = -result;
        }
        return result;
    }

    /**
     * Joins two bytes big-endian as unsigned: high 0x01 and low 0xFF give 511.
     */
    public static final int unsignedShort(byte high, byte low) {
        return (low & 0xFF) + ((high & 0xFF) << 8);
    }

    /**
     * Angle of (x, y) measured from +x toward +y in the turn units above, from 0 up to fullTurn.
     * Axis cases return directly; otherwise atanApprox gets |y| × 1024 / |x| and the result is
     * mirrored into the right quadrant: (-1, 1) gives 3216 - 804 = 2412.
     */
    static final int angleOf(int y, int x) {
        if (x == 0) {
            if (y < 0) {
                return 3 * quarterTurn;
            }
            if (y > 0) {
                return quarterTurn;
            }
            return 0;
        }
        if (y == 0) {
            if (x < 0) {
                return halfTurn;
            }
            if (x > 0) {
                return 0;
            }
            return 0;
        }
        long absY = y << 10;
        long absX = x;
        if (absY < 0L) {
            absY = -absY;
        }
        if (absX < 0L) {
            absX = -absX;
        }
        long lfAtan = atanApprox(absY / absX);
        if (x < 0 && y > 0) {
            lfAtan = halfTurn - lfAtan;
        }
        if (x < 0 && y < 0) {
            lfAtan = halfTurn + lfAtan;
        }
        if (x > 0 && y < 0) {
            lfAtan = fullTurn - lfAtan;
        }
        return (int)lfAtan;
    }

    static final long absLong(long value) {
        return value < 0L ? -value : value;
    }

    /**
     * Arctangent of a ratio scaled by 1024, in the same units. Below lowLimit it sums t - t³/3 +
     * t⁵/5 …, two terms per loop until a term is at most epsilon; above highLimit it applies the
     * same series to 1024/t and subtracts it from a quarter turn; in the narrow band around 1024
     * it returns an eighth turn, where the series converges slowly.
     */
    static final long atanApprox(long angle) {
        if (absLong(angle) < lowLimit) {
            // series expansion for small ratios
            long scaled = 1024L;
            long constant = angle * angle >> 10;
            long denom = 1L;
            long numerator = scaled;
            long offset;
            do {
                long part = numerator * constant >> 10;
                numerator = part * constant >> 10;
                denom += 2L;
                long base = part / denom;
                denom += 2L;
                offset = numerator / denom;
                scaled -= base;
                scaled += offset;
            } while (offset > epsilon);
            return angle * scaled >> 10;
        }
        if (absLong(angle) > highLimit) {
            // series on the inverted ratio, shifted by a quarter turn
            long scaled = -1024L;
            long inverse = 1048576L / angle;
            long constant = inverse * inverse >> 10;
            long denom = 1L;
            long numerator = 1024L;
            long quotient2;
            do {
                long part = numerator * constant >> 10;
                numerator = part * constant >> 10;
                denom += 2L;
                long quotient1 = part / denom;
                denom += 2L;
                quotient2 = numerator / denom;
                scaled += quotient1;
                scaled -= quotient2;
            } while (quotient2 > (long)epsilon);
            if (inverse > 0L) {
                return (scaled * inverse >> 10) + posQuarter;
            }
            return (scaled * inverse >> 10) + negQuarter;
        }
        if (angle < 0L) {
            return (long)(-eighthTurn);
        }
        return (long)eighthTurn;
    }

    /**
     * Brings any degree value into 0-359: -30 becomes 330 and 725 becomes 5.
     */
    static final int normalizeAngle(int degrees) {
        while (degrees >= 360) {
            degrees -= 360;
		}
        while (degrees < 0) {
            degrees += 360;
		}
        return degrees;
    }

    /**
     * Copies a width × height region of a slot through its palette into a staging buffer and draws
     * it at (dest_x, dest_y). The buffer is offscreenBuffer when drawToBuffer is set, else
     * frameBuffer, so width × height must fit 16384 or 3795. Flag 1 slots draw as 4444 ARGB with
     * alpha, others as 444 RGB; drawing errors are ignored.
     */
    public final void drawSprite(int left, int top, int width, int height, int dest_x, int dest_y, byte index) {  
        int offsetY;
        int offsetX;
        int bufferIndex = 0;
        boolean alpha = false;
        int transform = 444;
        if (spriteFlags[index] == (byte)1) {
            transform = 4444;
            alpha = true;
        }
        for (offsetY = 0; offsetY < height; offsetY++) {
            int srcRow = (top + offsetY) * spriteWidths[index];
            int srcIndex;
	        for (srcIndex = srcRow + left, offsetX = 0; offsetX < width; offsetX++) {
                if (drawToBuffer) {
                    offscreenBuffer[bufferIndex++] = spritePalettes[index][sprites[index][srcIndex++]];
                } else {
                    frameBuffer[bufferIndex++] = spritePalettes[index][sprites[index][srcIndex++]];
		        }
            }
	    }
        try {
            if (drawToBuffer) {
                directGraphics.drawPixels(offscreenBuffer, alpha, 0, width, dest_x, dest_y, width, height, 0, transform);
            } else {
                directGraphics.drawPixels(frameBuffer, alpha, 0, width, dest_x, dest_y, width, height, 0, transform);
            }
        } catch (Exception error) {}
    }

    /**
     * Writes a region into offscreenBuffer only, reading source rows with the given stride instead
     * of the slot width. Rows outside 0-127 are skipped, but columns are not checked, so dest_x +
     * width has to stay within 128.
     */
    public final void drawSpriteOffscreen(int left, int top, int width, int height, int dest_x, int dest_y, byte index, int stride) {
        int srcIndex;
        for (int row = 0; row < height; row++) {
            srcIndex = (top + row) * stride + left;
            for (int col = 0; col < width; col++) {
                if (dest_y + row >= 0 && dest_y + row < 128) {
                    int pixelIndex = 128 * (dest_y + row) + (dest_x + col);
                    offscreenBuffer[pixelIndex] = spritePalettes[index][sprites[index][srcIndex]];
                }
                srcIndex++;
            }
        }
    }

    public final void drawBorder() {
        graphics.setColor(0);
        graphics.drawRect(0, 0, 127, 127);
    }

    /**
     * Lets run resume repainting.
     */
    protected final void showNotify() {
        hidden = false;
    }

    /**
     * When hidden during aiming or shooting outside the tutorial, the state to resume goes into
     * returnMode and state 15 opens the options menu on the next paint; from the options menu
     * itself returnMode is left as it was.
     */
    protected final void hideNotify() {
        hidden = true;    
        if ((state == 0) || (state == 1)) {
            if (!firstPlay) {
                returnMode = state;
                state = 15;
            }
	    } else if (state == 4) {
	       state = 15;
        }
    }		

}
