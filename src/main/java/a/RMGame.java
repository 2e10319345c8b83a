/*
 * Runs a small-screen golf game on a Canvas. run() creates a 104-pixel-wide off-screen image,
 * loads every resource behind a growing progress bar and reads the save file, then loops until
 * ExitGame. Each frame it switches on the byte state to draw the aiming, shot, menu, hole intro,
 * scorecard, about, help or splash screen, draws the popup and ticker overlays on top, and copies
 * the frame to the display. keyPressed routes keys by that same state, either to methods here or
 * to the static helpers CourseScreen, ShotManager, RMMenu and RMFirstHelp, which read and change
 * this object's fields. Best scores, the saved hole counter, the tutorial flag, this round's
 * stroke counts and the sound and vibration settings are kept in s.bin; checkTrial separately
 * keeps an expiry time and a last-seen time in time.bin.
 */
package a;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.Sprite;
import com.siemens.mp.io.File;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RMGame extends Canvas implements Runnable {
    /**
     * Static so it outlives the canvas; stored as bit 1 of the flag byte in s.bin and toggled from
     * both menus.
     */
    public static boolean VibOn = true;
    /**
     * Screen mode that run() and keyPressed switch on. The constructor sets 9, and run() returns
     * right after creating the off-screen image while it is still 9, so it must be changed before
     * the thread starts.
     */
    public byte state;
    public boolean ExitGame;
    /**
     * Graphics of offscreenImage; every draw method here writes through it, and RMMenu receives it
     * in imginit.
     */
    public Graphics exg;
    public Image offscreenImage;
    /**
     * Wraps offscreenImage; setPixels writes raw bitmaps into it and blitToScreen(0, 0) shows the
     * finished frame.
     */
    public ExtendedImage ExScreenImg;
    /**
     * -1 until a menu choice is made. startMenu sets 1 to continue a round, 0 for a new round and
     * 2 for practice; DrawLevel skips saving the hole counter when it is 2.
     */
    public static byte gametype = -1;
    /**
     * Current hole, 0 to 17; it indexes lvlx, lvly, holeScrollY, bogeys, lastGrand and
     * savedScores.
     */
    byte level;
    /**
     * First of the four hole columns on the scorecard, kept between 0 and 14 so that columns up to
     * displayHole + 3 stay within the 18 holes.
     */
    byte displayHole;
    /**
     * Screen that the in-game menu and help return to, since they run state = drawfirsthelp: 0 is
     * the course, 1 the shot options and 2 (help opened from the main menu) the main menu.
     */
    public byte drawfirsthelp;
    /**
     * Set true at the start of each frame and cleared by the states that take the whole screen;
     * while it is true outside help, the corner image is drawn.
     */
    public boolean usercontrol;
    /**
     * Set from the saved hole counter or the selected practice hole; DrawScoreList resets it to 0
     * every frame.
     */
    public byte startHole;
    /**
     * False until the first key on the practice hole selection, which only dismisses the key help
     * box that drawpic shows.
     */
    boolean introShown;
    // shows the tutorial notice on the practice hole selection
    public boolean tutorialPending;
    /**
     * Tutorial on; randomizeShot then forces a shot offset of 0.
     */
    public boolean tutorialenable;
    public boolean practiceMode;
    /**
     * Static flag read by DrawScoreList to draw the completed box over the scorecard; the next
     * scorecard key clears it.
     */
    public static boolean courseCompleted = false;

    /**
     * Read by handleScoreKey: 3 leads from the scorecard into the next hole's intro, any other
     * value back to the main menu. startMenu sets 2 when the scorecard is opened from the menu.
     */
    public static byte sessionMode;
    /**
     * Scorecard column drawn inverted, and the last hole whose strokes are shown.
     */
    public static byte scoreHighlightHole;
    /**
     * Par of each of the 18 holes, filled in imginit.
     */
    byte[] bogeys;
    byte[] windStrengths;
    byte[] windDirections;
    /**
     * Strokes per hole in the current round; -128 marks a hole not played.
     */
    byte[] lastGrand;
    /**
     * 20 bytes read from s.bin: 0 to 17 hold each hole's best over-par score minus 117 (-128 for
     * none), 18 the hole to resume at, 19 the tutorial-seen flag.
     */
    byte[] savedScores;

    /**
     * The four totals below are recomputed by updateScores and by the scorecard menu entry, then
     * drawn in DrawScoreList's last column.
     */
    byte totalPar;
    byte totalHitCount;
    byte relative2bogeys;
    short totalScore;

    /**
     * Raw bitmaps with their sizes, loaded in imginit; the next and previous images are drawn at
     * the scorecard edges, courseBytes is the scrolling course map.
     */
    byte[] nextHoleBytes;
    byte nextHoleWidth;
    byte nextHoleHeight;
    byte[] prevHoleBytes;
    byte prevHoleWidth;
    byte prevHoleHeight;
    ExtendedImage cornerImage;
    ExtendedImage scoreCardImage;
    byte[] courseBytes;
    short courseBytesWidth;
    short courseBytesHeight;

    /**
     * Most pixels the course map moves per frame in DrawLevel.
     */
    byte scrollSpeed;

    /**
     * Vertical offset of the course map; DrawLevel moves currentScroll toward targetScroll and
     * draws the map at y -currentScroll.
     */
    short currentScroll;
    short targetScroll;
    byte[] cacheBytes;
    /**
     * Image flashed at (80, 51) on the main menu while RMMenu is hidden.
     */
    byte[] blinkBytes;
    byte blinkWidth;
    byte blinkHeight;
    /**
     * Width in pixels of the loading bar, one more for each progress() call.
     */
    short progresslen;
    /**
     * 104x80 raw background shown on the loading screen and, top 64 rows only, behind the main
     * menu.
     */
    byte[] backBuffer;
    public Sprite strokeSprite;
    /**
     * Set by randomizeShot: shotIndex * 2 times the cosine and sine table entries for the chosen
     * direction.
     */
    public int shotOffsetX;
    public int shotOffsetY;
    /**
     * 0 to 5, chosen in randomizeShot and printed in the club box by drawHud.
     */
    byte shotIndex;
    GraphicObjectManager spriteManager;
    /**
     * Marker drawn on the course map at lvlx and lvly for the current hole.
     */
    RMAnimation levelImg;
    /**
     * 14 entries built in initHoleTables, each with a distance derived from its two stored
     * numbers.
     */
    public IndexedValue[] clubTable;
    public Rayman rayman;

    /**
     * -1 when no key is held; in state 0 it keeps the pressed key so handlePendingKey can repeat
     * it each frame until keyReleased.
     */
    public int pressedKey;
    /**
     * Animation shown at (73, 41) during loading and on the main menu.
     */
    RMAnimation galfanim;

    /**
     * Frame of the 14-frame courseImage strip that drawMiniMap shows.
     */
    public byte currentClub;
    /**
     * Width of courseImage and one fourteenth of its height, that is the size of one frame.
     */
    public RMLocation courseSize;
    public ExtendedImage courseImage;

    Font fontSmall, fontBoldSmall, fontLarge;
    /**
     * About page 0 to 3, reset to 0 when the about screen closes.
     */
    public byte aboutPage;
    public byte spareByte;
    /**
     * DrawScoreList draws nothing while this is false; the constructor sets it true.
     */
    boolean scoreCardVisible;
    /**
     * Time of the latest key press, also refreshed when help closes.
     */
    long resttime;
    /**
     * drawTutorialStr draws only while this is true; setTutorailStr sets it and stopTutorial
     * clears it.
     */
    boolean enableinfoblock;

    /**
     * Scrolling ticker: showsubTStr is the window currently shown, subTStrlen the index in
     * TutorialStr of its last character and tutorialstrlooptm the time of the next step.
     */
    String TutorialStr;
    String showsubTStr;
    long tutorialstrlooptm;
    byte subTStrlen;

    /**
     * Shared timer: the start of the splash screen, then the time of the popup's last flash
     * toggle.
     */
    long WaitTimer;
    /**
     * Popup text, an optional queued follow-up and an optional small second line.
     */
    String InfoStr, secondInfoStr, subInfoStr;
    boolean refreshinfoblock, flashshow;
    byte flashcount;
    /**
     * Popup box size in pixels, set by setInfoStr and setSubInfoStr.
     */
    short InfoLen, InfoHeight;

    boolean helpPage0Shown;
    boolean helpPage1Shown;
    boolean helpPage2Shown;

    /**
     * Set by checkTrial: days left, 0 once past expiry, -1 when the stored last-seen time is
     * already past expiry.
     */
    static int trialDaysLeft;
    /**
     * Set by checkTrial when the stored last-seen time is later than the system clock.
     */
    static boolean trialExpired = false;

    /**
     * Only resets fields and keeps rayman; exg, images, fonts and tables stay null until run()
     * creates the off-screen image and calls init().
     */
    public RMGame(Rayman rayman) {
        tutorialenable = false;
        practiceMode = false;
        state = 9;
        holeIntroPhase = -1;
        scoreCardVisible = true;
        nextHoleBytes = null;
        prevHoleBytes = null;
        courseBytes = null;
        introShown = false;
        pressedKey = -1;
        startHole = 0;
        this.rayman = null;
        ExScreenImg = null;
        exg = null;
        backBuffer = null;
        cacheBytes = null;
        progresslen = 0;
        blinkBytes = null;
        spriteManager = null;
        courseImage = null;
        courseSize = null;
        secondInfoStr = null;
        ReleaseLoop = 0;
        fontSmall = null;
        fontBoldSmall = null;
        fontLarge = null;
        cornerImage = null;
        scoreCardImage = null;
        galfanim = null;
        scrollSpeed = 1;
        levelImg = null;
        enableinfoblock = false;
        this.rayman = rayman;
    }

    /**
     * Starts or resumes a round at the saved hole counter. The intro enters at phase 2, so the map
     * does not scroll; it only waits 2 s before the hole starts. On hole 0 with the tutorial flag
     * still 0, the flag is set and the tutorial turned on; otherwise it is turned off.
     */
    void gameinit() {
        // The saved counter is the hole the round stopped at, so play resumes there; newgameinit
        // sets it to 0 first when a fresh round starts.
        startHole = savedScores[18];
        displayHole = startHole;
        level = startHole;

        // Both scroll values are equal, so phase 2 of DrawLevel has nothing to scroll and the
        // marker is placed straight at its table position.
        currentScroll = targetScroll = (short) holeScrollY[level];
        strokeSprite.setVisible(false);
        levelImg.spAnimation.setPosition(lvlx[level], lvly[level]);
        levelImg.spAnimation.setVisible(true);

        holeIntroActive = true;
        holeIntroPhase = 2;
        phaseStartTime = System.currentTimeMillis();
        state = 3;
        setMenuContent();
        if (level == 0 && savedScores[19] == 0) {
            savedScores[19] = 1;
            CourseScreen.tutorialCompleted = false;
            tutorialenable = true;
            practiceMode = false;
        } else {
            tutorialenable = practiceMode = false;
        }
        System.gc();
    }

    /**
     * Marks all 18 holes unplayed in lastGrand and sends the saved counter back to hole 1; best
     * scores in savedScores 0 to 17 are kept.
     */
    void newgameinit() {
        int i = lastGrand.length;
        int j = 0;
        while (j < i) {
            lastGrand[j] = -128;
            j++;
        }
        savedScores[18] = 0;
    }

    /**
     * Starts a ticker that shows at most 26 characters. A 40-character text starts showing
     * characters 0 to 25 with subTStrlen 25, and a shorter text is shown whole with subTStrlen at
     * its last index. The first step comes 250 ms later, and the text must not be null.
     */
    public void setTutorailStr(String tutorialText) {
        TutorialStr = tutorialText;
        if (TutorialStr.length() >= 26) {
            showsubTStr = TutorialStr.substring(0, 26);
            subTStrlen = 25;
        } else {
            showsubTStr = TutorialStr;
            subTStrlen = (byte) (TutorialStr.length() - 1);
        }
        tutorialstrlooptm = System.currentTimeMillis() + 250;
        enableinfoblock = true;
    }

    public void stopTutorial() {
        enableinfoblock = false;
        TutorialStr = null;
    }

    /**
     * Every 250 ms the window drops its first character and appends the character after the last
     * one shown, wrapping to index 0, so the text loops with no gap. With "ABCD", the window
     * "ABCD" and subTStrlen 3, the index wraps to 0 and the window becomes "BCDA".
     */
    public void drawTutorialStr() {
        if (!enableinfoblock)
            return;
        long tm = System.currentTimeMillis();
        if (tm >= tutorialstrlooptm) {
            subTStrlen++;
            if (subTStrlen >= TutorialStr.length()) {
                subTStrlen = 0;
            }
            tutorialstrlooptm = tm + 250;
            showsubTStr = showsubTStr.substring(1, showsubTStr.length());
            showsubTStr = showsubTStr + String.valueOf(TutorialStr.charAt(subTStrlen));
        }

        // Banner over rows 0 to 12: two outer lines in the current colour, then rows 1 to 3 and 9
        // to 11 in white, leaving rows 4 to 8 for the text drawn at y 4.
        exg.drawLine(0, 0, 104, 0);
        exg.drawLine(0, 12, 104, 12);
        exg.setColor(0xffffff);

        for (int k = 0; k < 3; k++) {
            exg.drawLine(0, 1 + k, 104, 1 + k);
            exg.drawLine(0, 9 + k, 104, 9 + k);
        }
        GameGraphics.DrawStr(showsubTStr, 0, 4, false);
    }

    /**
     * Draws the popup set by setInfoStr. It toggles every 400 ms; starting shown, five toggles
     * leave it hidden about 2 s later. After that it either switches to the queued secondInfoStr,
     * which restarts the flashing, or turns itself off.
     */
    public void drawInfoBlock() {
        if (!refreshinfoblock) {
            return;
        }
        if (flashcount <= 4) {
            long cutime = System.currentTimeMillis();
            if (cutime - WaitTimer >= 400) {
                WaitTimer = cutime;
                flashshow = !flashshow;
                flashcount++;
            }
        } else {
            if (secondInfoStr == null) {
                refreshinfoblock = false;
                return;
            }
            setInfoStr(secondInfoStr);
            secondInfoStr = null;
        }

        if (flashshow) {
            exg.setColor(0xffffff);
            if (subInfoStr == null) {
                // The box is centred on x 50 at y 25; with a second line it starts 8 rows higher
                // at y 17 and is one pixel wider.
                exg.fillRect(50 - InfoLen / 2, 25, InfoLen, InfoHeight);
                exg.setColor(0x000000);
                exg.drawRect(50 - InfoLen / 2, 25, InfoLen, InfoHeight);
            } else {
                exg.fillRect(50 - InfoLen / 2, 17, InfoLen + 1, InfoHeight);
                exg.setColor(0x000000);
                exg.drawRect(50 - InfoLen / 2, 17, InfoLen + 1, InfoHeight);
            }
            exg.setColor(0x000000);
            exg.setFont(fontLarge);
            if (subInfoStr == null) {
                exg.drawString(InfoStr, 50, 29, Graphics.HCENTER | Graphics.TOP);
            } else {
                exg.drawString(InfoStr, 50, 21, Graphics.HCENTER | Graphics.TOP);
                // Centres the second line on x 50 at 4 pixels per character, then rounds x up to a
                // multiple of 8; "0 FOR HELP" has 10 characters, giving 50 - 20 = 30, rounded to
                // 32.
                int sublineX = 50 - (subInfoStr.length() * 4) / 2;
                if (sublineX % 8 != 0) {
                    sublineX += 8 - (sublineX % 8);
                }
                GameGraphics.DrawStr(subInfoStr, sublineX, 37, false);
            }
        }
    }

    /**
     * The queued text is shown after the current popup stops flashing, or on the next key press
     * through initInfoStr.
     */
    public void set2ndInfoStr(String str) {
        secondInfoStr = str;
    }

    /**
     * Starts a fresh popup, shown at once and flashing again from the beginning, and drops any
     * second line. The box is the text's width in the large font plus 4, and lineHeight (set in
     * imginit) plus 4 tall.
     */
    public void setInfoStr(String str) {
        flashshow = true;
        flashcount = 0;
        InfoStr = str;

        WaitTimer = System.currentTimeMillis();
        refreshinfoblock = true;

        subInfoStr = null;

        exg.setFont(fontLarge);
        InfoLen = (short) (fontLarge.stringWidth(InfoStr) + 4);
        InfoHeight = (short) (lineHeight + 4);
    }

    /**
     * Must follow setInfoStr, whose size it changes: the box widens to 4 pixels per character plus
     * 8 when narrower than 4 per character, and grows 6 rows. For "0 FOR HELP" a box narrower than
     * 40 becomes 48 wide.
     */
    public void setSubInfoStr(String str) {
        subInfoStr = str;
        if (InfoLen < subInfoStr.length() * 4) {
            InfoLen = (short) (subInfoStr.length() * 4 + 8);
        }
        InfoHeight += 6;
    }

    /**
     * Runs on each key press: shows the queued follow-up if there is one, otherwise turns the
     * popup off, then clears the second line and the box size.
     */
    public void initInfoStr() {
        if (secondInfoStr != null) {
            setInfoStr(secondInfoStr);
            secondInfoStr = null;
        } else {
            refreshinfoblock = false;
        }
        subInfoStr = null;
        InfoHeight = 0;
        InfoLen = 0;
    }

    /**
     * Pushes the frame to the display itself, because during init() run()'s loop has not started
     * to blit.
     */
    private void showGolfAnim() {
        galfanim.chgFrame(System.currentTimeMillis());
        galfanim.drawimg(exg);
        ExScreenImg.blitToScreen(0, 0);
    }

    /**
     * Grows the white loading bar at (61, 51) by one pixel and redraws the loading screen; init()
     * and imginit() call it between load steps.
     */
    public void progress() {
        progresslen++;
        exg.setColor(0xffffff);
        exg.fillRect(61, 51, progresslen, 2);
        showGolfAnim();
    }

    /**
     * Left empty: frames reach the display through blitToScreen in run() and showGolfAnim(), not
     * through the Canvas repaint cycle.
     */
    public void paint(Graphics g) {
    }

    /**
     * Draws only in state 0, or in help state 7 when help was opened from the course, and only
     * while updateOverlayVisibility leaves showMiniMap set.
     */
    public void drawMiniMap() {
        if (state != 0 && (state != 7 || drawfirsthelp != 0)) {
            return;
        }
        if (showMiniMap) {
            exg.setColor(0xffffff);
            exg.fillRect(1, 51, 22, 12);
            exg.setColor(0);
            exg.drawRect(0, 50, 23, 13);
            // show only the current frame of the strip image
            exg.setClip(2, 52, courseSize.x, courseSize.y);
            // courseImage is a vertical strip of 14 equal frames. Drawing it shifted up by
            // currentClub frame heights puts that frame inside the clip. With frame height 10 and
            // currentClub 3 it is drawn at y 22, so strip rows 30..39 show. Anchor 20 is
            // Graphics.TOP | Graphics.LEFT.
            exg.drawImage(courseImage.getImage(), 2, 52 - currentClub * courseSize.y, 20);
            // Restores the full 104x64 clip so later drawing this frame is not cut to the minimap
            // box.
            exg.setClip(0, 0, 104, 64);
        }
    }

    public void drawHud() {
        // The yards box goes top right unless something covers it. Otherwise it goes top left, and
        // only when GolfShotController asks for it and help is not open.
        if (showTopYards) {
            exg.setColor(-1);
            exg.fillRect(70, 1, 30, 7);
            // Distance is right-aligned against the screen edge at x 104, with a trailing space as
            // padding.
            GameGraphics.drawStrRight("" + GolfShotController.holeDistance + " YDS ", 104, 2, false);
            exg.setColor(0);
            exg.drawRect(69, 0, 31, 8);
        } else if (GolfShotController.aiming && state != 7) {
            exg.setColor(-1);
            exg.fillRect(1, 1, 31, 7);
            GameGraphics.drawStrRight("" + GolfShotController.holeDistance + " YDS ", 32, 2, false);
            exg.setColor(0);
            exg.drawRect(0, 0, 32, 8);
        }
        boolean showShot = true;
        if (CourseScreen.zoneAtBall() == 4) {
            showShot = false;
        }
        // strokeSprite is visible exactly when the club box is drawn, and always hidden in CourseScreen
        // mode 4.
        if (showShot) {
            if (showClubInfo) {
                exg.setColor(-1);
                exg.fillRect(1, 1, 18, 11);
                exg.setColor(0);
                GameGraphics.DrawStr(" " + shotIndex, 0, 4, false);
                exg.drawRect(0, 0, 19, 12);
                strokeSprite.setVisible(true);
            } else {
                strokeSprite.setVisible(false);
            }
        } else {
            strokeSprite.setVisible(false);
        }
    }

    /**
     * Runs once from run(), before the game loop starts. The GameGraphics read calls take no
     * resource name, and GameGraphics.instream is closed only after the last of them, so the loads
     * here and in imginit run in a fixed order.
     */
    public void init() {
        GameGraphics.loadimg();

        galfanim = new RMAnimation(true);
        // If the loading animation fails to initialise, nothing else is loaded and init returns.
        if (!galfanim.init(true, (short) 200, true, (byte) 0, 44, 19, (byte) 4, false))
            return;
        galfanim.setpos((byte) 73, (byte) 41);

        backBuffer = GameGraphics.readBytes(null);
        GameGraphics.pGame = this;
        GameGraphics.loadFontData();
        // Paints the 104x80 background so the loading bar and animation have a screen to draw
        // over.
        ExScreenImg.setPixels(backBuffer, 0, 0, 104, 80);

        progress();
        // The trig tables must be loaded before imginit, since initHoleTables reads cosTable and
        // sinTable.
        GameGraphics.loadTrigTables();

        progress();
        Music.initMelody(this);
        progress();
        imginit();
        progress();
        System.gc();

        CourseScreen.init(this);
        progress();
        System.gc();
        GolfShotController.init(this);
        progress();
        System.gc();
        ShotManager.init(this);
        progress();
        System.gc();

        ShotManager.createOptions();
        progress();
        System.gc();

        RMFirstHelp.init(this);
        // Closing the resource stream may fail; the failure is ignored and the reference dropped
        // either way.
        try {
            GameGraphics.instream.close();
            GameGraphics.instream = null;
        } catch (Exception ex) {
        }
        System.gc();
    }

    /**
     * Each image's size is copied from GameGraphics.imageWidth and GameGraphics.imageHeight right after its load,
     * before the next load replaces them.
     */
    public void imginit() {
        spriteManager = new GraphicObjectManager();

        cornerImage = GameGraphics.readExtendedImage(null);
        scoreCardImage = GameGraphics.readExtendedImage(null);

        nextHoleBytes = GameGraphics.readBytes(null);
        // These sizes are cast to byte, so these images must stay under 128 pixels on each side;
        // the course map keeps short sizes.
        nextHoleWidth = (byte) GameGraphics.imageWidth;
        nextHoleHeight = (byte) GameGraphics.imageHeight;
        progress();
        prevHoleBytes = GameGraphics.readBytes(null);
        prevHoleWidth = (byte) GameGraphics.imageWidth;
        prevHoleHeight = (byte) GameGraphics.imageHeight;
        courseBytes = GameGraphics.readBytes(null);
        courseBytesWidth = GameGraphics.imageWidth;
        courseBytesHeight = GameGraphics.imageHeight;

        levelImg = new RMAnimation(false);
        // If the level marker fails to initialise, imginit returns here and the fonts, lineHeight,
        // club table, par, wind and lastGrand arrays are not set.
        if (!levelImg.init(true, (short) 300, true, (byte) 0, 0, 0, (byte) 2, true))
            return;
        levelImg.Add2Gom(spriteManager);
        levelImg.spAnimation.setVisible(false);
        progress();

        blinkBytes = GameGraphics.readBytes(null);
        blinkWidth = (byte) GameGraphics.imageWidth;
        blinkHeight = (byte) GameGraphics.imageHeight;
        fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontBoldSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

        // setInfoStr uses this to size the popup, so it must be set before any popup is shown.
        lineHeight = (byte) fontLarge.getHeight();

        progress();
        strokeSprite = GameGraphics.readImg(false, 8);
        strokeSprite.setPosition(10, 3);
        progress();

        // RMMenu receives exg, which only exists once run() has created the off-screen image.
        RMMenu.initgrap(exg, fontSmall, fontBoldSmall);
        progress();
        spriteManager.addObject(strokeSprite);
        initHoleTables();

        progress();
        System.gc();

        // Par per hole; the 18 values add up to 72, the totalPar shown on the scorecard.
        bogeys = new byte[18];
        bogeys[0] = 4;
        bogeys[1] = 3;
        bogeys[2] = 5;
        bogeys[3] = 4;
        bogeys[4] = 4;
        bogeys[5] = 5;
        bogeys[6] = 3;
        bogeys[7] = 4;
        bogeys[8] = 5;
        bogeys[9] = 3;
        bogeys[10] = 4;
        bogeys[11] = 4;
        bogeys[12] = 3;
        bogeys[13] = 5;
        bogeys[14] = 4;
        bogeys[15] = 4;
        bogeys[16] = 3;
        bogeys[17] = 5;

        // Every hole gets wind strength 4.
        windStrengths = new byte[18];
        for (byte i = 0; i < 18; i++) {
            windStrengths[i] = 4;
        }

        windDirections = new byte[18];
        windDirections[0] = 0;
        windDirections[1] = 0;

        windDirections[2] = 4;
        windDirections[3] = 5;
        windDirections[4] = 4;
        windDirections[5] = 5;
        windDirections[6] = 3;
        windDirections[7] = 4;
        windDirections[8] = 5;
        windDirections[9] = 3;
        windDirections[10] = 4;
        windDirections[11] = 4;
        windDirections[12] = 3;
        windDirections[13] = 5;
        windDirections[14] = 4;
        windDirections[15] = 4;
        windDirections[16] = 3;
        windDirections[17] = 5;

        // Resets directions above 7 to 0 for indices 0 to 16; every value set above is already
        // within 0 to 5.
        for (byte i = 0; i < 17; i++) {
            if (windDirections[i] > 7) {
                windDirections[i] = 0;
            }
        }

        // Allocated here because readData, which runs after init, fills it from the file or with
        // -128.
        lastGrand = new byte[18];
        progress();
        progress();

        for (byte i = 0; i < 18; i++) {
            lastGrand[i] = 0;
        }
    }

    /**
     * Must run after imginit, which allocates lastGrand. s.bin holds savedScores (20 bytes),
     * lastGrand (18 bytes) and one flag byte, bit 0 for sound and bit 1 for vibration. An empty
     * file counts as a first run: it is written with -128 for every hole, counter and tutorial
     * flag 0, and flag byte 3.
     */
    public void readData() {
        try {
            savedScores = new byte[20];
            File file = new File();
            int h = file.open("s.bin");
            if (file.length(h) == 0) {
                for (int i = 0; i < 18; i++) {
                    savedScores[i] = (byte) -128;
                }
                savedScores[18] = 0;
                savedScores[19] = 0;
                file.write(h, savedScores, 0, savedScores.length);
                for (int i = 0; i < 18; i++) {
                    lastGrand[i] = (byte) -128;
                }
                file.write(h, lastGrand, 0, lastGrand.length);
                // lastGrand's first byte serves as the one-byte buffer for the flag value 3, then
                // goes back to the -128 marker.
                lastGrand[0] = 3;
                file.write(h, lastGrand, 0, 1);
                lastGrand[0] = (byte) -128;
            } else {
                file.read(h, savedScores, 0, savedScores.length);
                file.read(h, lastGrand, 0, lastGrand.length);
                byte[] flags = new byte[1];
                file.read(h, flags, 0, 1);
                if ((flags[0] & 1) != 0) {
                    Music.SndOn = true;
                } else {
                    Music.SndOn = false;
                }
                if ((flags[0] & 2) != 0) {
                    VibOn = true;
                } else {
                    VibOn = false;
                }
            }
            file.close(h);
            file = null;
        } catch (IOException e) {
        }
        // A stored tutorial flag of 0 makes drawpic show the tutorial notice on the practice hole
        // selection; if the file could not be read, the zero-filled array gives 0 here too.
        tutorialPending = (savedScores[19] == 0);
        System.gc();
    }

    /**
     * Writes the same 39-byte layout that readData reads: 20 save bytes, 18 stroke counts, then
     * the sound and vibration bits. Any exception is ignored. run() calls this once, after its
     * loop ends.
     */
    public void savedata() {
        try {
            File file = new File();
            int h = file.open("s.bin");
            file.write(h, savedScores, 0, savedScores.length);
            file.write(h, lastGrand, 0, lastGrand.length);
            byte[] flags = new byte[1];
            flags[0] = 0;
            if (Music.SndOn) {
                flags[0] |= 1;
            }
            if (VibOn) {
                flags[0] |= 2;
            }
            file.write(h, flags, 0, 1);
            file.close(h);
            file = null;
        } catch (Exception e) {
        }
        System.gc();
    }

    public void run() {
        // The off-screen image has to exist before init(), since loading already draws the
        // progress bar through exg and ExScreenImg.
        this.offscreenImage = Image.createImage(GameGraphics.screenWidth, GameGraphics.reservedSize);
        this.exg = this.offscreenImage.getGraphics();
        this.ExScreenImg = new ExtendedImage(offscreenImage);
        if (this.state == 9) {
            return;
        }
        init();
        ExitGame = false;
        System.gc();
        // readData comes after init() because it writes into lastGrand, which imginit allocates.
        readData();
        this.state = 8; // publisher splash

        // The splash screen in state 8 shows for 3 s counted from here.
        WaitTimer = System.currentTimeMillis();
        while (!ExitGame) {
            try {
                Thread.yield();
            } catch (Exception ex) {
            }

            // Forces a garbage collection every 31st frame: the counter goes from 1 to 31 and is
            // reset after the collection.
            if (++ReleaseLoop > 30) {
                System.gc();
                ReleaseLoop = 0;
            }

            // Repeats a held key's action before the frame is drawn.
            handlePendingKey();

            usercontrol = true;
            switch (this.state) {
                case 0: // aiming state
                    CourseScreen.Gaming();
                    spriteManager.paint(ExScreenImg, 0, 0);
                    break;
                case 1: // shot animation state
                    ShotManager.ShotBall();
                    spriteManager.paint(ExScreenImg, 0, 0);
                    // During these two shot steps the corner image is not drawn.
                    if (ShotManager.shotStep == 1 || ShotManager.shotStep == 5) {
                        usercontrol = false;
                    }
                    break;
                case 2: // main menu state
                    startMenu();
                    break;
                case 3: // hole intro (scrolling to next hole)
                    DrawLevel();
                    usercontrol = false;
                    break;
                case 4: // in-game menu state
                    handleMenuResult();
                    break;
                case 5: // scorecard view state
                    usercontrol = false;
                    DrawScoreList();
                    break;
                case 6: // about page state
                    usercontrol = false;
                    DrawAbout();
                    break;
                case 7: // help screen state
                    usercontrol = false;
                    if (drawfirsthelp == 0) {
                        CourseScreen.renderFrame();
                    } else if (drawfirsthelp == 1) {
                        ShotManager.DrawShotOption();
                    }
                    RMFirstHelp.loadHelpImg(ExScreenImg);
                    spriteManager.paint(ExScreenImg, 0, 0);
                    break;
                case 8: // publisher splash state
                    usercontrol = false;
                    DrawUBIinfo();
                    break;
            }

            // Overlays come after the state's frame so they lie on top: popup first, then the
            // ticker, then the corner image.
            drawInfoBlock();
            drawTutorialStr();
            if (usercontrol && state != 7) {
                exg.drawImage(cornerImage.getImage(), 93, 59, 20);
                // The counter runs from 1 to 31 and then wraps to 0: the blink image is drawn for
                // values 1 to 14 and left out for 15 to 31.
                if (state == 2 && !RMMenu.MenuShow) {
                    RMMenu.counter++;
                    if (RMMenu.counter < 15) {
                        ExScreenImg.setPixels(blinkBytes, 80, 51, blinkWidth, blinkHeight);
                    } else if (RMMenu.counter > 30) {
                        RMMenu.counter = 0;
                    }
                }
            }
            // The frame reaches the display only here, once per loop.
            ExScreenImg.blitToScreen(0, 0);
        }
        savedata();
    }

    /**
     * Draws one of four credit pages, chosen by aboutPage, on a black screen; keys in state 6 turn
     * the pages and return to the menu after page 3 or on 5.
     */
    private void DrawAbout() {
        exg.setColor(0);
        exg.fillRect(0, 0, 104, 64);
        switch (aboutPage) {
            case 0:
                GameGraphics.DrawStr(" RAYMAN GOLF", 24, 21, true);
                GameGraphics.DrawStr("VERSION 1.0.8", 24, 30, true);
                GameGraphics.DrawStr(" <> BLUEPEAK 2002", 16, 39, true);
                break;
            case 1:
                GameGraphics.DrawStr(" PROJECT MANAGER", 16, 8, true);
                GameGraphics.DrawStr("ALEX  MORGAN", 16, 17, true);
                GameGraphics.DrawStr(" PROGRAMMING", 24, 36, true);
                GameGraphics.DrawStr("SAM RIVERS", 24, 45, true);
                break;
            case 2:
                GameGraphics.DrawStr(" ART DIRECTOR", 24, 8, true);
                GameGraphics.DrawStr("CHRIS  LANE", 24, 17, true);
                GameGraphics.DrawStr("  GRAPHICS", 24, 36, true);
                GameGraphics.DrawStr(" JAMIE STONE", 24, 45, true);
                break;
            case 3:
                GameGraphics.DrawStr("SOUND  DESIGN", 24, 8, true);
                GameGraphics.DrawStr(" TAYLOR BROOKS", 16, 17, true);
                GameGraphics.DrawStr(" GAME DESIGN", 24, 36, true);
                GameGraphics.DrawStr("PAT DELANEY", 24, 45, true);
                break;
            default:
                break;
        }
    }

    /**
     * Redraws the menu over the top 64 rows of the background each frame and acts only once RMMenu
     * reports a choice; clearselect at the end makes each choice act a single time.
     */
    private void startMenu() {
        long curTime = System.currentTimeMillis();

        ExScreenImg.setPixels(backBuffer, 0, 0, 104, 80 - 16);
        galfanim.chgFrame(curTime);
        galfanim.drawimg(exg);
        RMMenu.DrawMenu();
        if (!RMMenu.selected)
            return;

        Melody.stop();

        switch (RMMenu.getSelMenu()) {
            case 0: // continue/new game
                // A saved counter of 0 to 17 continues the stored round; a higher value starts a
                // new one.
                if (savedScores[18] <= 17) {
                    gametype = 1;
                } else {
                    gametype = 0;
                    newgameinit();
                }
                gameinit();
                break;
            case 1: // new game
                gametype = 0;
                newgameinit();
                gameinit();
                break;
            // Practice goes straight to hole 1 in aiming state, with the tutorial on and marked as
            // not completed.
            case 2:
                gametype = 2;
                level = 0;
                currentScroll = targetScroll = (short) holeScrollY[level];
                strokeSprite.setVisible(false);
                levelImg.spAnimation.setPosition(lvlx[level], lvly[level]);
                levelImg.spAnimation.setVisible(true);
                holeIntroActive = false;
                CourseScreen.startHole(level);
                drawfirsthelp = 0;
                setMenuContent();
                state = 0;
                tutorialenable = true;
                practiceMode = true;
                CourseScreen.tutorialCompleted = false;
                System.gc();
                break;
            case 3: // scorecard
                // Scorecard totals: par over all 18 holes, best scores added for holes that have
                // one, strokes and over-par added for holes played this round. A stored best of
                // -115 adds 2 to totalScore.
                totalPar = 0;
                totalHitCount = 0;
                relative2bogeys = 0;
                totalScore = 0;
                for (byte i = 0; i < 18; i++) {
                    totalPar += bogeys[i];
                    if (savedScores[i] != (byte) -128) {
                        totalScore += savedScores[i] + 117;
                    }
                    if (lastGrand[i] != (byte) -128) {
                        totalHitCount += lastGrand[i];
                        relative2bogeys += lastGrand[i] - bogeys[i];
                    }
                }
                sessionMode = 2;
                usercontrol = false;
                // Highlights the hole before the saved counter and scrolls the window to it, kept
                // at 14 or below so that four columns fit; a counter of 7 highlights index 6 and
                // starts the window at 6.
                if (savedScores[18] > 0) {
                    displayHole = (byte) (savedScores[18] - 1);
                    scoreHighlightHole = displayHole;
                    if (displayHole > 14) {
                        displayHole = 14;
                    }
                } else {
                    displayHole = 0;
                    scoreHighlightHole = 0;
                }
                ExScreenImg.clear((byte) 0);
                state = 5;
                exg.setColor(0);
                break;
            case 4:
                Music.SndOn = !Music.SndOn;
                playEffect();
                break;
            case 5:
                VibOn = !VibOn;
                playEffect();
                break;
            case 7: // QUIT
                ExitGame = true;
                break;
            case 8:
                // With drawfirsthelp 2, help closes with state = 2, back to this menu.
                drawfirsthelp = 2;
                RMFirstHelp.currentPage = 0;
                state = 7;
                strokeSprite.setVisible(false);
                ExScreenImg.clear((byte) 0);
                break;
            case 9: // ABOUT
                state = 6;
                break;
            // Opens practice hole selection: state 3 with holeIntroActive false, so DrawLevel only
            // scrolls and handleHoleSelectKey moves between holes.
            case 10:
                gametype = 2;
                level = 0;
                currentScroll = targetScroll = (short) holeScrollY[level];
                strokeSprite.setVisible(false);
                levelImg.spAnimation.setPosition(lvlx[level], lvly[level]);
                levelImg.spAnimation.setVisible(true);
                holeIntroActive = false;
                state = 3;
                System.gc();
                break;
        }
        RMMenu.clearselect();
    }

    /**
     * Reopens practice hole selection on the current hole; both scroll values are left as they
     * are.
     */
    public void showHoleSelect() {
        strokeSprite.setVisible(false);
        levelImg.spAnimation.setPosition(lvlx[level], lvly[level]);
        levelImg.spAnimation.setVisible(true);
        holeIntroActive = false;
        state = 3;
        System.gc();
    }

    /**
     * In-game menu in state 4. Most entries return to state drawfirsthelp, the course (0) or the
     * shot options (1) that the menu was opened from.
     */
    private void handleMenuResult() {
        RMMenu.DrawMenu();
        if (!RMMenu.selected)
            return;

        switch (RMMenu.getNextMenuId()) {
            case 1:
                Music.SndOn = !Music.SndOn;
                setMenuContent();
                state = drawfirsthelp;
                break;
            case 2:
                Music.SndOn = !Music.SndOn;
                setMenuContent();
                state = drawfirsthelp;
                break;
            case 3:
                state = drawfirsthelp;
                break;
            case 4:
                ExitGame = true;
                break;
            // Back to the main menu; playEffect selects the matching menu set and music.
            case 6:
                playEffect();
                state = 2;
                break;
            case 7:
                enterAimMode();
                updateOverlayVisibility();
                // With WaitTimer set 200 ms back and flashshow false, the new popup starts hidden
                // and appears 200 ms later, when 400 ms have passed since WaitTimer.
                WaitTimer = System.currentTimeMillis() - 200;
                flashshow = false;
                CourseScreen.syncAimToSaved();
                break;
            case 9:
                startShot();
                CourseScreen.syncAimToSaved();
                ShotManager.shotStep = 4;
                updateOverlayVisibility();
                WaitTimer = System.currentTimeMillis() - 200;
                flashshow = false;
                break;
            case 10:
                // Help from in-game starts at page 0 and returns to drawfirsthelp when its pages
                // run out.
                RMFirstHelp.currentPage = 0;
                state = 7;
                ExScreenImg.clear((byte) 1);
                break;
            case 11:
                // Only gamestate values 4 and 5 are toggled; any other value is left unchanged.
                if (CourseScreen.gamestate == 4) {
                    CourseScreen.gamestate = 5;
                } else if (CourseScreen.gamestate == 5) {
                    CourseScreen.gamestate = 4;
                }
                // The view, and the cursor row, recentre on camera after CourseScreen.gamestate toggles
                // between 4 and 5.
                CourseScreen.scrollOrigin.x = CourseScreen.camera.x;
                CourseScreen.scrollOrigin.y = CourseScreen.camera.y;
                CourseScreen.scrollTarget.y = CourseScreen.camera.y;
                setInfoStr("View course");
                setSubInfoStr("0 FOR HELP");
                state = 0;
                break;
            case 15:
            case 16:
                VibOn = !VibOn;
                setMenuContent();
                state = drawfirsthelp;
                break;
        }
        RMMenu.clearselect();
    }

    /**
     * Chooses the in-game menu set from where the menu is opened (0 the course, 1 the shot
     * options) and from the sound and vibration settings; any other drawfirsthelp value leaves the
     * menu set unchanged.
     */
    void setMenuContent() {
        if (drawfirsthelp == 0) {
            if (Music.SndOn) {
                if (VibOn) {
                    RMMenu.setMenuTeam(5);
                } else {
                    RMMenu.setMenuTeam(11);
                }
            } else {
                if (VibOn) {
                    RMMenu.setMenuTeam(6);
                } else {
                    RMMenu.setMenuTeam(12);
                }
            }
        } else if (drawfirsthelp == 1) {
            if (Music.SndOn) {
                if (VibOn) {
                    RMMenu.setMenuTeam(3);
                } else {
                    RMMenu.setMenuTeam(9);
                }
            } else {
                if (VibOn) {
                    RMMenu.setMenuTeam(4);
                } else {
                    RMMenu.setMenuTeam(10);
                }
            }
        }
    }

    /**
     * Draws state 3. With holeIntroActive, phase 0 waits 2 s, then moves level to the next hole
     * and sets its scroll target; phase 1 scrolls until the target is reached and then switches to
     * phase 2; phase 2 waits 2 s and starts the hole. Without it, this is practice selection and
     * only scrolls toward the target set by the keys.
     */
    private boolean DrawLevel() {
        if (holeIntroActive) {
            if (holeIntroPhase == 0) {
                if (System.currentTimeMillis() - phaseStartTime >= 2000) {
                    holeIntroPhase = 1;
                    phaseStartTime = System.currentTimeMillis();
                    level++;
                    targetScroll = (short) holeScrollY[level];
                }
            } else if (holeIntroPhase == 2) {
                if (System.currentTimeMillis() - phaseStartTime >= 2000) {
                    displayHole = level;
                    CourseScreen.startHole(level);
                    drawfirsthelp = 0;
                    setMenuContent();
                    // practice games keep the saved hole counter
                    if (gametype != 2) {
                        savedScores[18] = level;
                    }
                    state = 0;
                    System.gc();
                }
            }
        }

        if (!holeIntroActive || (holeIntroActive && holeIntroPhase == 1)) {
            if (currentScroll != targetScroll) {
                // Moves at most scrollSpeed pixels a frame toward the target; going from 64 to 58
                // at speed 1 takes 6 frames. The marker moves the same amount as the map, which is
                // drawn at y -currentScroll, so it stays on its spot on the course.
                short scrollDelta = (short) (targetScroll - currentScroll);
                short moveAmount = 0;
                if (scrollDelta >= 0) {
                    if (scrollDelta <= scrollSpeed) {
                        moveAmount = scrollDelta;
                    } else {
                        moveAmount = scrollSpeed;
                    }
                } else {
                    if (-scrollDelta <= scrollSpeed) {
                        moveAmount = scrollDelta;
                    } else {
                        moveAmount = (short) -scrollSpeed;
                    }
                }
                currentScroll += moveAmount;
                levelImg.spAnimation.setPosition(levelImg.spAnimation.getXPosition(),
                        levelImg.spAnimation.getYPosition() - moveAmount);
            } else {
                // Once the target is reached the marker snaps to its table position, and an intro
                // in phase 1 moves on to phase 2.
                levelImg.spAnimation.setPosition(lvlx[level], lvly[level]);
                if (holeIntroActive) {
                    holeIntroPhase = 2;
                    phaseStartTime = System.currentTimeMillis();
                }
            }
        }
        levelImg.chgFrame(System.currentTimeMillis());
        drawpic();
        return true;
    }

    /**
     * Marker x per hole once the map has scrolled to that hole's holeScrollY.
     */
    byte[] lvlx = { 8, 33, 62, 85, 72, 43, 17, 7, 30, 57, 82, 54, 5, 11, 30, 65,
            82, 47 };

    /**
     * Marker y per hole at that same scroll position.
     */
    byte[] lvly = { 44, 40, 42, 32, 23, 23, 23, 23, 23, 23, 23, 23, 23, 5, 15, 13,
            4, 0 };
    /**
     * Map scroll per hole: once reached, the map is drawn at y -holeScrollY[level].
     */
    byte[] holeScrollY = { 64, 64, 64, 64, 58, 57, 61, 43, 34, 41, 27, 24, 3, 0, 0, 0, 0, 0 };

    /**
     * Draws the course map shifted up by currentScroll with the sprites on top. In practice
     * (gametype 2) it adds the key help box until the first key, then the tutorial notice while
     * tutorialPending holds.
     */
    private void drawpic() {
        ExScreenImg.setPixels(courseBytes, 0, -currentScroll, courseBytesWidth, courseBytesHeight);
        spriteManager.paint(ExScreenImg, 0, 0);

        if (gametype == 2) {
            if (!introShown) {
                exg.setColor(0xffffff);
                exg.fillRect(18, 16, 59, 16 + 20);
                exg.setColor(0x0);
                exg.fillRect(18, 8, 59, 8);
                exg.drawRect(17, 7, 60, 45);
                GameGraphics.DrawStr(" CHANGE", 32, 20, false);
                exg.fillArc(20, 19, 11, 11, 0, 360);
                exg.fillArc(64, 19, 11, 11, 0, 360);
                exg.fillArc(28, 39, 11, 11, 0, 360);
                GameGraphics.DrawStr("PRACTICE", 32, 9, true);
                GameGraphics.DrawStr("HOLE", 40, 26, false);
                GameGraphics.DrawStr(" SELECT", 40, 42, false);

                GameGraphics.DrawStr("4", 24, 22, true);
                GameGraphics.DrawStr(" 6", 64, 22, true);
                GameGraphics.DrawStr("5", 32, 42, true);

                exg.drawLine(18, 36, 77, 36);

                exg.setColor(0xffffff);

                exg.drawArc(19, 18, 13, 13, 0, 360);
                exg.drawArc(63, 18, 13, 13, 0, 360);
                exg.drawArc(27, 38, 13, 13, 0, 360);
            } else if (tutorialPending) {
                // tutorial notice: HOLE 1 FOR THE TUTORIAL
                exg.setColor(0xffffff);
                exg.fillRect(18, 16, 59, 16 + 20);
                exg.setColor(0x0);
                exg.fillRect(18, 8, 59, 8);
                exg.drawRect(17, 7, 60, 45);
                GameGraphics.DrawStr("PRACTICE", 32, 9, true);

                GameGraphics.DrawStr(" SELECT", 32, 20, false);
                GameGraphics.DrawStr(" HOLE 1", 32, 28, false);
                GameGraphics.DrawStr("FOR  THE", 32, 36, false);
                GameGraphics.DrawStr("TUTORIAL", 32, 44, false);
            }
        }
    }

    /**
     * Keys on practice hole selection; ignored while the automatic intro runs. Moves are kept
     * within holes 0 to 17, and at either end they play melody 14 instead.
     */
    private void handleHoleSelectKey(int key) {
        if (holeIntroActive) {
            return;
        }
        // first key press only dismisses the key help
        if (!introShown) {
            introShown = true;
            return;
        }
        // next key press dismisses the tutorial notice
        if (tutorialPending) {
            tutorialPending = false;
        } else {
            switch (key) {
                case -60:
                case Canvas.KEY_NUM4: // LEFT - move hole selector back
                case Canvas.KEY_NUM8:

                    if (level == 0) {
                        if (Music.SndOn) {
                            Music.melody[14].play();
                        }
                        return;
                    } else {
                        level--;
                        targetScroll = (short) holeScrollY[level];
                        if (Music.SndOn) {
                            Music.melody[8].play();
                        }
                    }
                    break;
                case -59:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM6: // RIGHT - move hole selector forward

                    if (level == 17) {
                        if (Music.SndOn) {
                            Music.melody[14].play();
                        }
                        return;
                    } else {
                        level++;
                        targetScroll = (short) holeScrollY[level];
                        if (Music.SndOn) {
                            Music.melody[7].play();
                        }
                    }
                    break;
                case -4:
                case Canvas.KEY_NUM5: // FIRE - confirm hole selection

                    // Confirming waits until the map has finished scrolling, so the hole started
                    // matches the hole on screen.
                    if (currentScroll != targetScroll) {
                        break;
                    }
                    if (Music.SndOn) {
                        Music.melody[6].play();
                    }
                    drawfirsthelp = 0;
                    setMenuContent();
                    System.gc();
                    startHole = level;
                    displayHole = level;
                    // Same first-time rule as gameinit: hole 1 with the tutorial flag still 0 sets
                    // the flag and turns the tutorial on.
                    if (level == 0 && savedScores[19] == 0) {
                        savedScores[19] = 1;
                        tutorialenable = true;
                        practiceMode = false;
                        CourseScreen.tutorialCompleted = false;
                    } else {
                        tutorialenable = practiceMode = false;
                    }
                    CourseScreen.startHole(level);
                    state = 0; // enter gameplay
                    System.gc();
                    break;
            }
        }
    }

    /**
     * Draws four hole columns from displayHole to displayHole + 3, with row labels down the left
     * and totals on the right. The previous and next images show only when more holes lie to that
     * side, below 0 or beyond 17.
     */
    private void DrawScoreList() {
        // Resetting to 0 every frame makes the stroke rows cover holes 0 to scoreHighlightHole.
        startHole = 0;
        if (!scoreCardVisible) {
            return;
        }

        int anchor = 20;
        exg.drawImage(scoreCardImage.getImage(), 104 - 22, 1, anchor);

        if (displayHole > 0) {
            ExScreenImg.setPixels(prevHoleBytes, 0, 5, prevHoleWidth, prevHoleHeight);
        }
        if (displayHole < 14) {
            ExScreenImg.setPixels(nextHoleBytes, 72, 5, nextHoleWidth, nextHoleHeight);
        }
        exg.setFont(fontLarge);
        exg.drawString("SCORECARD", 10, 3, anchor);

        GameGraphics.DrawStr(" HOLE", 0, 20, false);
        GameGraphics.DrawStr(" PAR", 0, 30 - 1, false);
        GameGraphics.DrawStr(" YOU", 0, 39 - 1, false);
        GameGraphics.DrawStr(" OVER", 0, 48 - 1, false);
        GameGraphics.DrawStr(" BEST", 0, 56, false);
        int pos = 32;
        int displayIndex = displayHole;
        for (byte i = 0; i < 4; i++) {
            // The highlighted column is filled black and 9 wide, the others white and 10 wide;
            // with a saved counter of 0 no column is highlighted.
            if (displayIndex == scoreHighlightHole && savedScores[18] > 0) {
                exg.setColor(0);
                exg.fillRect(pos - 9, 18, 9, 44);
            } else {
                exg.setColor(0xffffff);
                exg.fillRect(pos - 9, 18, 10, 44);
            }
            pos += 16;
            displayIndex++;
        }

        exg.setColor(0);

        // Row lines at y 26, 35, 44 and 53.
        int yPos = 17 + 9;
        for (byte i = 0; i < 4; i++) {
            exg.drawLine(3, yPos, 100 - 3, yPos);
            yPos += 9;
        }

        pos = 32;
        displayIndex = displayHole;
        boolean headerSelected;
        for (byte i = 0; i < 4; i++) {
            if (displayIndex == scoreHighlightHole && savedScores[18] > 0) {
                headerSelected = true;
            } else {
                headerSelected = false;
            }

            // Holes are shown numbered from 1.
            GameGraphics.drawStrRight("" + (displayIndex + 1), pos, 21 - 1, headerSelected);

            if (savedScores[18] > 0) {
                GameGraphics.drawStrRight("" + bogeys[displayIndex], pos, 30 - 1, headerSelected);
            } else {
                GameGraphics.drawStrRight("-", pos, 30 - 1, headerSelected);
            }

            // Strokes and over-par are shown only up to the highlighted hole; with the highlight
            // on index 2 they appear for holes 1 to 3.
            if (startHole <= displayIndex && displayIndex <= scoreHighlightHole
                    && savedScores[18] > 0) {
                GameGraphics.drawStrRight("" + lastGrand[displayIndex], pos, 39 - 1, headerSelected);
                GameGraphics.drawStrRight("" + (lastGrand[displayIndex] - bogeys[displayIndex]), pos,
                        48 - 1, headerSelected);
            } else {
                GameGraphics.drawStrRight("-", pos, 39 - 1, headerSelected);
                GameGraphics.drawStrRight("-", pos, 48 - 1, headerSelected);
            }
            // best score is stored as an offset of -117
            if (savedScores[displayIndex] == -128) {
                GameGraphics.drawStrRight("-", pos, 56, headerSelected);
            } else {
                GameGraphics.drawStrRight("" + (savedScores[displayIndex] + 117), pos, 56, headerSelected);
            }
            pos += 16;
            displayIndex++;
        }

        GameGraphics.drawStrRight("" + totalPar, 96, 30 - 1, false);
        GameGraphics.drawStrRight("" + totalHitCount, 96, 39 - 1, false);
        GameGraphics.drawStrRight("" + relative2bogeys, 96, 48 - 1, false);
        GameGraphics.drawStrRight("" + totalScore, 96, 56, false);

        // frame
        exg.drawLine(100 - 1, 60 + 2, 1, 60 + 2);
        exg.drawLine(1, 60 + 1, 1, 1);
        exg.drawLine(1, 1, 104 - 22, 1);
        exg.drawLine(104 - 22, 1, 104 - 22, 17);
        exg.drawLine(104 - 22, 17, 100 - 1, 17);
        exg.drawLine(100 - 1, 17 + 1, 100 - 1, 60 + 2);

        if (courseCompleted) {
            exg.setColor(0xffffff);
            exg.fillRect(18, 17, 65, 36);
            GameGraphics.DrawStr("COURSE", 40, 20, false);
            GameGraphics.DrawStr("COMPLETED!", 32, 28, false);
            GameGraphics.DrawStr("YOUR SCORE IS:", 24, 38, false);
            GameGraphics.drawStrRight("" + relative2bogeys, 56, 46, false);
            exg.setColor(0);
            exg.drawRect(17, 16, 66, 37);
        }
    }

    /**
     * Records the hole just finished. With hitCount 5 on par 4 the score is 1; a stored best of
     * -115 (that is 2) is higher, so -116 is stored. A score below -10 would be stored as -128,
     * the unplayed marker.
     */
    public void updateScores() {
        displayHole = level;
        if (displayHole > 14) {
            displayHole = 14;
        }
        lastGrand[level] = CourseScreen.hitCount;
        byte score = (byte) (lastGrand[level] - bogeys[level]);

        if (savedScores[level] == -128 || savedScores[level] + 117 > score) {
            savedScores[level] = (byte) (score - 117);
        }

        totalPar = 0;
        totalHitCount = 0;
        relative2bogeys = 0;
        totalScore = 0;
        for (byte i = 0; i < 18; i++) {
            totalPar += bogeys[i];
            // Strokes and over-par are added only for holes 0 to level of this round.
            if (i <= level) {
                totalHitCount += lastGrand[i];
                relative2bogeys += lastGrand[i] - bogeys[i];
            }
            if (savedScores[i] != -128) {
                totalScore += savedScores[i] + 117;
            }
        }
    }

    /**
     * The first key after a finished course only closes the completed box. 6 and 4 move the
     * columns within 0 to 14, and any other key leaves the scorecard.
     */
    private void handleScoreKey(int key) {
        if (courseCompleted) {
            courseCompleted = false;
            ExScreenImg.clear((byte) 0);
            return;
        }
        switch (key) {
            case -60:
            case Canvas.KEY_NUM6: // RIGHT
                if (displayHole == 14) {
                    if (Music.SndOn) {
                        Music.melody[14].play();
                    }
                } else {
                    if (Music.SndOn) {
                        Music.melody[7].play();
                    }
                    displayHole++;
                }
                break;
            case -59:
            case Canvas.KEY_NUM4: // LEFT
                if (displayHole == 0) {
                    if (Music.SndOn) {
                        Music.melody[14].play();
                    }
                } else {
                    if (Music.SndOn) {
                        Music.melody[8].play();
                    }
                    displayHole--;
                }
                break;
            default:
                switch (sessionMode) {
                    case 3:
                        // Before the last hole, the intro starts in phase 0, so DrawLevel waits 2
                        // s and then advances level; after hole 18 it returns to the main menu
                        // with level 0.
                        if (level < 17) {
                            strokeSprite.setVisible(false);
                            levelImg.spAnimation.setVisible(true);
                            holeIntroActive = true;
                            phaseStartTime = System.currentTimeMillis();
                            holeIntroPhase = 0;
                            state = 3;
                            System.gc();
                        } else {
                            if (!Music.SndOn) {
                                RMMenu.setMenuTeam(0);
                            } else {
                                RMMenu.setMenuTeam(1);
                            }
                            state = 2;
                            level = 0;
                        }
                        break;
                    default:
                        if (!Music.SndOn) {
                            RMMenu.setMenuTeam(0);
                        } else {
                            RMMenu.setMenuTeam(1);
                        }
                        state = 2;
                        break;
                }
                break;
        }
    }

    /**
     * True for the automatic intro between holes, false for practice hole selection.
     */
    boolean holeIntroActive;
    /**
     * -1 from the constructor, then 0 to 2 as traced in DrawLevel.
     */
    byte holeIntroPhase;
    long phaseStartTime;

    /**
     * Runs every frame; while a key is held in aiming state, CourseScreen repeats its action.
     */
    protected void handlePendingKey() {
        if (pressedKey == -1)
            return;
        if (state == 0) {
            CourseScreen.handleRepeatKeys();
        }
    }

    /**
     * Any release ends the repeat and, in aiming state, resets the aim scale.
     */
    protected void keyReleased(int keyCode) {
        if (state == 0) {
            CourseScreen.resetAimScale();
        }
        pressedKey = -1;
    }

    protected void keyPressed(int key) {
        if (state == 9) {
            this.ExitGame = true;
        }
        resttime = System.currentTimeMillis();
        // This key code ends the game loop from any state, and run() then saves the data.
        if (key == -12) {
            this.ExitGame = true;
            return;
        }
        // Cleared so that only aiming state, which sets it again below, keeps a key held.
        pressedKey = -1;
        // Called twice so that any key dismisses both the current popup and a queued one: the
        // first call shows the queued text, and the second finds no queue and turns the block off.
        initInfoStr();
        initInfoStr();
        switch (this.state) {
            case 0: // aiming state
                CourseScreen.aimKey(key);
                pressedKey = key;
                break;
            case 1: // shot animation state
                ShotManager.handleKey(key);
                break;
            case 2:
                RMMenu.menukey(key);
                break;
            case 3: // hole selection / intro
                handleHoleSelectKey(key);
                break;
            case 4:
                RMMenu.menukey(key);
                break;
            case 5: // scorecard
                handleScoreKey(key);
                break;
            case 6: // about page
                switch (key) {
                    case -4:
                    case Canvas.KEY_NUM5:
                        aboutPage = 0;
                        state = 2;
                        break;
                    case -59:
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM4:
                        // Page 0 stays on page 0 when going back; going forward past page 3
                        // returns to the menu.
                        if (aboutPage > 0) {
                            aboutPage--;
                        }
                        break;
                    case -60:
                    case Canvas.KEY_NUM6:
                    case Canvas.KEY_NUM8:
                        aboutPage++;
                        if (aboutPage > 3) {
                            aboutPage = 0;
                            state = 2;
                        }
                        break;
                }
                break;
            case 7: // help screen - advance page; last page returns to invoking state
                RMFirstHelp.actkey(key);
                // Help ends when RMFirstHelp's page leaves 0 to pageCount - 1 in either direction;
                // state goes back to drawfirsthelp and the overlay flags, all cleared in state 7,
                // are recomputed.
                if (RMFirstHelp.currentPage >= RMFirstHelp.pageCount || RMFirstHelp.currentPage < 0) {
                    state = drawfirsthelp;
                    updateOverlayVisibility();
                    resttime = System.currentTimeMillis();
                }
                break;
        }
    }

    /** Enter aim mode. */
    public void enterAimMode() {
        CourseScreen.updateGolfBall();
        setMenuContent();
        state = 0;
        // setInfoStr has to come before setSubInfoStr, which enlarges the box that setInfoStr
        // measured.
        this.setInfoStr("Select club");
        this.setSubInfoStr("0 FOR HELP");
        CourseScreen.spArrow.setVisible(true);
    }

    /** Switches to the shot state from the ball's location. */
    public void startShot() {
        // The shot starts from GolfShotController's ball location, and the popup is set after the
        // shot has been reset.
        ShotManager.resetShot(GolfShotController.ballLoc);
        setMenuContent();
        this.setInfoStr("Shoot!");
        this.setSubInfoStr("0 FOR HELP");
        state = 1;
    }

    /**
     * Loads the club strip image and builds the club table. courseSize holds one of 14 frames, so
     * a 140-pixel-tall strip gives frames 10 high.
     */
    private void initHoleTables() {
        RMLocation location = new RMLocation();
        courseImage = GameGraphics.readExtendedImage(location);
        courseSize = new RMLocation(location.x, (short) (location.y / 14));
        currentClub = 0;
        progress();
        clubTable = new IndexedValue[14];

        clubTable[0] = new IndexedValue((short) 0x0002, 12288 << 7);
        clubTable[1] = new IndexedValue((short) 0x004b, 17920 << 7);
        clubTable[2] = new IndexedValue((short) 0x0046, 17920 << 7);
        clubTable[3] = new IndexedValue((short) 0x0043, 18432 << 7);
        clubTable[4] = new IndexedValue((short) 0x0041, 19456 << 7);
        clubTable[5] = new IndexedValue((short) 0x003e, 20480 << 7);
        clubTable[6] = new IndexedValue((short) 0x003c, 21504 << 7);
        clubTable[7] = new IndexedValue((short) 0x0039, 22528 << 7);
        clubTable[8] = new IndexedValue((short) 0x0037, 23552 << 7);
        clubTable[9] = new IndexedValue((short) 0x0034, 24576 << 7);
        clubTable[10] = new IndexedValue((short) 0x0032, 25600 << 7);
        clubTable[11] = new IndexedValue((short) 0x0023, 27648 << 7);
        clubTable[12] = new IndexedValue((short) 0x0028, 29696 << 7);
        clubTable[13] = new IndexedValue((short) 0x002d, 32256 << 7);

        // Entry 0 is not derived in the loop; it is fixed at 10 scaled by PikaScale, which gives
        // 40 at PikaScale 2.
        clubTable[0].distance = (short) (10 << GameGraphics.PikaScale);
        for (int i = 1; i < clubTable.length; i++) {

            // distance = ((2 * value * cos[offset]) >> 16) * (value * sin[offset] / 642688) >> 32.
            // Everything is done in long because value reaches 32256 << 7, which times a table
            // entry can exceed the int range; the result is cut to short.
            long range = 2L * clubTable[i].value * GameGraphics.cosTable[clubTable[i].offset] >> 16;
            long flightTime = (long) clubTable[i].value * GameGraphics.sinTable[clubTable[i].offset] / 642688L;
            range = range * flightTime >> 32;
            clubTable[i].distance = (short) range;
        }
    }

    /**
     * Chooses a direction 0 to 7 in 45-degree steps and shows it as the strokeSprite frame, then a
     * strength 0 to 5. The tutorial forces strength 0, and the last hole forces direction 1 and
     * strength 5. The trig tables are read at index direction * 45, from 0 to 315.
     */
    public void randomizeShot() {
        Random random = new Random();
        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }
        // A value of 21 gives direction 5, which is angle 225.
        byte direction = (byte) (value % 8);
        if (level == 17) {
            direction = 1;
        }
        int shotAngle = direction * 45;
        strokeSprite.setFrame(direction);
        int offset = 0;
        if (!tutorialenable) {
            int temp = random.nextInt();
            if (temp < 0) {
                temp = -temp;
            }
            offset = temp;
        }
        if (level == 17) {
            offset = 5;
        }
        // On the last hole the offset 5 gives shotIndex 5 and scale 10, so the offsets are 10
        // times the table entries at 45.
        shotIndex = (byte) (offset % 6);
        int scale = shotIndex * 2;
        shotOffsetX = scale * GameGraphics.cosTable[shotAngle];
        shotOffsetY = scale * GameGraphics.sinTable[shotAngle];
    }

    /**
     * Returns false only when the sprite lies wholly left of, right of or above the area;
     * otherwise it is true if the sprite's top or bottom is at or above the area's bottom edge. A
     * 2x2 sprite at (5, 55) against (0, 50, 23, 13) passes each test and 55 is at most 63, so the
     * result is true.
     */
    boolean inArea(int spriteX, int spriteY, int spriteWidth, int spriteHeight,
            int areaLeft, int areaTop, int areaRightWidth, int areaBottomHeight) {
        if (spriteX < areaLeft && spriteX + spriteWidth < areaLeft) {
            return false;
        }

        if (spriteX > areaLeft + areaRightWidth && spriteX + spriteWidth > areaLeft + areaRightWidth) {
            return false;
        }

        if (spriteY < areaTop && spriteY + spriteHeight < areaTop) {
            return false;
        }

        if (spriteY <= areaTop + areaBottomHeight || spriteY + spriteHeight <= areaTop + areaBottomHeight) {
            return true;
        }
        return false;
    }

    /**
     * Hides a HUD box when the ball or aim arrow (or, with terrain type 4, the trail or crosshair)
     * overlaps it. The areas are the minimap (0, 50, 23, 13), the yards box (69, 0, 31, 8), the
     * club box (0, 0, 19, 12) and the aim info (70, 9, 30, 9). In help all four are hidden, and in
     * other states all are shown.
     */
    public void updateOverlayVisibility() {
        if (state == 7) {
            showAimInfo = false;
            showMiniMap = false;
            showClubInfo = false;
            showTopYards = false;
            return;
        }

        // Reduces to state 0 with CourseScreen.gamestate 3 or 4.
        if (state == 0 && (state != 0 || CourseScreen.gamestate == 4 || CourseScreen.gamestate == 3)) {
            int i = 0;
            // With terrain type 4, the trail sprite is placed from GolfShotController's start point relative to
            // CourseScreen's area, divided by 2 to the power PikaScale - 1 (by 4 at PikaScale 3), and i
            // switches the tests to the trail and crosshair.
            if (GolfShotController.terrainType == 4) {
                i = 1;
                int left = GolfShotController.startLoc.x + GolfShotController.flightOffsetX - CourseScreen.areaLeft;
                int top = GolfShotController.startLoc.y + GolfShotController.flightOffsetY - CourseScreen.areaTop;
                left >>= GameGraphics.PikaScale - 1;
                top >>= GameGraphics.PikaScale - 1;
                GolfShotController.trailAnimation.spAnimation.setPosition(left - 3, top - 3);
            }

            int ballX = ShotManager.golfball.spAnimation.getXPosition();
            int ballY = ShotManager.golfball.spAnimation.getYPosition();
            int trailX = GolfShotController.trailAnimation.spAnimation.getXPosition();
            int trailY = GolfShotController.trailAnimation.spAnimation.getYPosition();
            int arrowX = CourseScreen.spArrow.getXPosition();
            int arrowY = CourseScreen.spArrow.getYPosition();
            int crossX = ShotManager.crossAim.spAnimation.getXPosition();
            int crossY = ShotManager.crossAim.spAnimation.getYPosition();
            if (((i == 0 && inArea(ballX, ballY, 2, 2, 0, 50, 23, 13))
                    || (i != 0 && inArea(trailX, trailY, 2, 2, 0, 50, 23, 13))
                    || (i == 0 && inArea(arrowX, arrowY, 9, 8, 0, 50, 23, 13)) || (i != 0 && inArea(
                    crossX, crossY, 9, 8, 0, 50, 23, 13)))) {
                showMiniMap = false;
            } else {
                showMiniMap = true;
            }
            if (((i == 0 && inArea(ballX, ballY, 2, 2, 104 - 35, 0, 31, 8))
                    || (i != 0 && inArea(trailX, trailY, 2, 2, 104 - 35, 0, 31, 8))
                    || (i == 0 && inArea(arrowX, arrowY, 9, 8, 104 - 35, 0, 31, 8)) || (i != 0 && inArea(
                    crossX, crossY, 9, 8, 104 - 35, 0, 31, 8)))) {
                showTopYards = false;
            } else {
                showTopYards = true;
            }

            // The club box test uses the arrow whatever i is, and the ball only when i is 0.
            if (((i == 0 && inArea(ballX, ballY, 2, 2, 0, 0, 20 - 1, 13 - 1)) || (inArea(
                    arrowX, arrowY, 9, 8, 0, 0, 20 - 1, 13 - 1)))) {
                showClubInfo = false;
            } else {
                showClubInfo = true;
            }

            // The aim info test uses the crosshair whatever i is, and the trail only when i is 1.
            if (((i != 0 && inArea(trailX, trailY, 2, 2, 70, 9, 30, 9))
                    || (inArea(crossX, crossY, 9, 8, 70, 9, 30, 9)))) {
                showAimInfo = false;
            } else {
                showAimInfo = true;
            }
        } else {
            showTopYards = true;
            showClubInfo = true;
            showMiniMap = true;
            showAimInfo = true;
        }
    }

    /**
     * Read by drawHud and drawMiniMap each frame; only updateOverlayVisibility sets them.
     */
    boolean showAimInfo;
    boolean showMiniMap;
    boolean showTopYards;
    boolean showClubInfo;

    /**
     * Shows the notice screen for 3 s from the WaitTimer set in run(), then moves to the main menu
     * through playEffect.
     */
    void DrawUBIinfo() {
        if (System.currentTimeMillis() - WaitTimer < 3000) {
            ExScreenImg.clear((byte) 1);
            GameGraphics.DrawStr("<> 2002  NORTHWIND", 16, 6, true);
            GameGraphics.DrawStr("INTERACTIVE", 24, 13, true);
            GameGraphics.DrawStr(" ALL RIGHTS RESERVED.", 8, 20, true);
            GameGraphics.DrawStr("THE LOGO AND THE", 16, 32, true);
            GameGraphics.DrawStr(" CHARACTER OF RAYMAN", 8, 39, true);
            GameGraphics.DrawStr("ARE TRADEMARKS OF", 16, 46, true);
            GameGraphics.DrawStr("NORTHWIND INTERACTIVE.", 8, 53, true);
        } else {
            state = 2;
            playEffect();
        }
    }

    /**
     * Selects the main menu set from sound and vibration, then plays melody 1 or stops all
     * playback, depending on sound.
     */
    void playEffect() {
        if (Music.SndOn) {
            if (VibOn) {
                RMMenu.setMenuTeam(1);
            } else {
                RMMenu.setMenuTeam(8);
            }
        } else {
            if (VibOn) {
                RMMenu.setMenuTeam(0);
            } else {
                RMMenu.setMenuTeam(7);
            }
        }

        if (Music.SndOn) {
            Music.melody[1].play();
        } else {
            Melody.stop();
        }
    }

    /**
     * Height of the large font, set in imginit; setInfoStr adds 4 for the popup.
     */
    byte lineHeight;
    /**
     * Frame counter for the forced garbage collection in run().
     */
    byte ReleaseLoop;

    /**
     * time.bin holds two 8-byte values, the expiry time and the last-seen time, each as 7-bit
     * groups with the lowest group first. The first call creates the file with expiry at now plus
     * daysLimit days and returns true. Later calls return false once the last-seen time or the
     * current time is past expiry. The last-seen time is rewritten only when it is not later than
     * the system clock.
     */
    static boolean checkTrial(int daysLimit) {
        boolean hasTimeFile = false;
        boolean expired = false;
        long expireTime = 0;
        long currentTime = 0;
        long systemTime = 0;
        byte[] expireBuffer = new byte[8];
        byte[] currentBuffer = new byte[8];

        File file = new File();
        try {
            int h = file.open("time.bin");
            if (file.length(h) == 0) {
                hasTimeFile = false;
            } else {
                hasTimeFile = true;
            }
            file.close(h);
        } catch (Exception e) {
            hasTimeFile = false;
        }

        if (hasTimeFile) {
            try {
                int h = file.open("time.bin");
                file.read(h, expireBuffer, 0, 8);
                file.read(h, currentBuffer, 0, 8);
                file.close(h);
            } catch (Exception e) {
            }

            // Each stored byte is 0 to 127, so no sign extension occurs; the value is byte 0 plus
            // byte i shifted left 7 * i. The number 300 is stored as 44 and 2, since 44 + 2 * 128
            // = 300.
            expireTime = expireBuffer[0];
            currentTime = currentBuffer[0];

            for (int i = 1; i < 8; i++) {
                expireTime += (long) expireBuffer[i] << (7 * i);
                currentTime += (long) currentBuffer[i] << (7 * i);
            }

            if (currentTime > expireTime) {
                expired = true;
            }

            systemTime = System.currentTimeMillis();
            // a stored time in the future means the clock was set back
            if (currentTime <= systemTime) {
                trialExpired = false;
            } else {
                trialExpired = true;
            }

            if (!trialExpired) { // update current time
                systemTime = System.currentTimeMillis();
                for (int i = 0; i < 8; i++) {
                    currentBuffer[i] = (byte) (((long) (systemTime)) >> (i * 7) & 0x7f);
                }
                try {
                    int h = file.open("time.bin");
                    file.write(h, expireBuffer, 0, 8);
                    file.write(h, currentBuffer, 0, 8);
                    file.close(h);
                } catch (Exception e) {
                }
            }

            // Whole days left, rounded up by adding 1 to the truncated quotient: 1.5 days left
            // gives 1 + 1 = 2. A day is 86400000 ms.
            trialDaysLeft = (int) ((expireTime - System.currentTimeMillis()) / 86400000L + 1);

            if (expired) {
                trialDaysLeft = -1;
                return false;
            }

            if (System.currentTimeMillis() > expireTime) {
                trialDaysLeft = 0;
                return false;
            }
        } else {
            // No file, or an empty one: expiry is now plus daysLimit days, and both times are
            // written in the same 7-bit groups.
            expireTime = System.currentTimeMillis() + (daysLimit * 86400000L);
            systemTime = System.currentTimeMillis();
            for (int i = 0; i < 8; i++) {
                expireBuffer[i] = (byte) (((long) expireTime) >> (i * 7) & 0x7f);
                currentBuffer[i] = (byte) (((long) systemTime) >> (i * 7) & 0x7f);
            }

            try {
                int h = file.open("time.bin");
                file.write(h, expireBuffer, 0, 8);
                file.write(h, currentBuffer, 0, 8);
                file.close(h);
            } catch (Exception e) {
                // If the new file cannot be written, the call reports 0 days and returns false.
                trialDaysLeft = 0;
                return false;
            }

            trialDaysLeft = daysLimit;
        }

        return true;
    }
}
