/*
 * Runs one golf hole as a state machine held in the static byte gameState. updateGame is called
 * each tick: it advances the current state and ends with renderFrame, while handleKey reacts to
 * presses and handleAimKeys to held keys. initGame must run first, because it stores the canvas,
 * loads the tile images and allocates the maps that startHole and loadHole then fill for a hole.
 * Positions are world units, which are screen pixels shifted left by GameData.fontScale. scroll is
 * the top of the view, aimCursor is the scroll value the view glides toward, and aimTarget is the
 * world point the shot aims at. All of this state is static and is shared with GolfCanvas,
 * GolfGame and Game.
 */
package golf;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class HoleScreen {

    /**
     * Values taken by gameState as handled in this class: 2 flyover, 3 runs GolfGame.update, 4
     * aiming, 5 course view, 6 hole result, 7 and 8 the tree and water animations, 9 and 10
     * one-tick entry steps before 5 and 4, 11 a two-second pause, and 12 waiting before a help
     * page.
     */
    public static final byte STATE_0 = 0;
    public static final byte STATE_1 = 1;
    public static final byte STATE_2 = 2;
    public static final byte STATE_3 = 3;
    public static final byte STATE_4 = 4;
    public static final byte STATE_5 = 5;
    public static final byte STATE_6 = 6;
    public static final byte STATE_7 = 7;
    public static final byte STATE_8 = 8;
    public static final byte STATE_9 = 9;
    public static final byte STATE_10 = 10;
    public static final byte STATE_11 = 11;
    public static final byte STATE_12 = 12;
    public static final byte STATE_13 = 13;

    /**
     * Mostly written directly, because setGameState changes it only for 4 and 5; callers such as
     * updateGame state 2 call setGameState(5) for its sprites and then overwrite the value with 9.
     */
    public static byte gameState = 0;

    private static Font font = null;

    /**
     * View position that key 5 snaps back to; it is refreshed after every club or angle change and
     * in finishShot.
     */
    static short savedAimX;
    static short savedAimY;
    /**
     * Set only by keys 2 and 8 when they move the view, and cleared on every other handled key;
     * while it is set, updateAimCursor stops clamping the cursor to the screen in state 4.
     */
    static boolean aimMoved;

    /**
     * Makes the tree result go through state 12 and its help page only the first time in a session
     * outside the first swing.
     */
    static boolean bonusShown;

    /**
     * Start time of state 11; updateGame waits 2000 ms from it before calling finishShot.
     */
    public static long stateStartTime;
    /**
     * Reset to zero by loadHole for each hole and compared with par in the result state.
     */
    public static byte strokes = 0;

    /**
     * Vertical step in world units for keys 2 and 8; handleAimKeys grows it while a key is held
     * and resetAim restores it, which is 10 at fontScale 1.
     */
    public static int aimStep = (5 << GameData.fontScale);

    /**
     * Both are set to 16 in loadHole; terrain cells are a quarter of these, so 4 pixels.
     */
    protected static byte tileWidth;
    protected static byte tileHeight;
    /**
     * Screen size in pixels; world-space code shifts these left by fontScale.
     */
    public static short screenWidth = 96;
    public static short screenHeight = 64;

    /**
     * One 16x16 image per tile code, 67 in all, filled by initGame.
     */
    protected static Image[] tileImages = null;
    /**
     * Tile codes indexed [row][column], sized for at most 20 rows of 7 columns.
     */
    protected static byte[][] tileMap = null;
    /**
     * Terrain codes at four per tile edge, so the sizes are four times those of tileMap; the index
     * order is [row][column] as in getTerrainType.
     */
    protected static byte[][] terrainMap = null;
    protected static byte mapColCount;
    protected static byte mapRowCount;
    /**
     * World-unit size of the hole: the width is fixed at 101 pixels and the height is rows times
     * 16, both shifted by fontScale.
     */
    public static short mapWidth;
    public static short mapHeight;
    /**
     * Shown as the message once the result delay in state 6 passes.
     */
    protected static String resultText;
    protected static byte spareByte;

    /**
     * Once true, the first-swing key gating in handleKey and the hints in showTutorialHint stop.
     */
    public static boolean tutorialDone;

    /**
     * Top-left of the view in world units, stored as width/height for x/y; only height is changed
     * here, so the view scrolls vertically.
     */
    public static Size scroll;
    public static Size lastScroll;
    /**
     * Largest change to scroll.height in one tick, both for the flyover and for gliding to
     * aimCursor; it is 20 at fontScale 1.
     */
    private static byte maxAimStep = (byte) (10 << GameData.fontScale);
    public static PixelImage ballSprite = null;
    public static PixelImage aimSprite = null;
    /**
     * Flipped between -1 and 1 by updateAimCursor to bob the aim sprite by one pixel while no key
     * is held.
     */
    public static byte aimDirection = -1;

    /**
     * World point the shot aims at, stored as width/height for x/y.
     */
    public static Size aimTarget;
    public static PixelImage blinkSprite;
    /**
     * While set, renderFrame toggles blinkSprite every 500 ms; otherwise the sprite is hidden.
     */
    public static boolean blinking;
    public static long lastBlinkTime;

    /**
     * Scroll value the view moves toward: moveAimCursor steps scroll.height toward
     * aimCursor.height. The width is kept at 0.
     */
    public static Size aimCursor;
    /**
     * Set once the 500 ms delay of state 6 has passed; from then on the cheer animation advances
     * whenever no message is active.
     */
    public static boolean resultPending;
    public static long resultTime;

    /**
     * Degrees per press of keys 4 and 6, grown by handleAimKeys while held and reset to 1 by
     * resetAim.
     */
    public static short aimSpeed = 1;
    /**
     * resultRetry is copied from replayRequested in state 6 and makes the cheer animation run
     * again once before the hole ends.
     */
    static boolean resultRetry;
    static boolean replayRequested;

    public static PixelImage bannerSprite;

    /**
     * World-unit origin of the green view read from the hole data; the on-green sprite and cursor
     * positions and the aim clamp in adjustAngle are measured from it.
     */
    public static short courseLeft;
    public static short courseTop;

    private static GolfCanvas canvas;
    /**
     * Counts calls to updateAimCursor with no key held; when it passes 2 it resets and
     * aimDirection flips, so the bob changes every third frame.
     */
    private static short aimPhase;

    /**
     * Indexes 0 to 9 allow the digit keys (key code minus 48) and index 10 allows negative key
     * codes while the first-swing tutorial is running.
     */
    static boolean[] tutorialFlags;

    /**
     * Shows the last pendulum frame and places its sprite at the ball's offset from the scroll,
     * halved, minus 3; because subtraction binds tighter than >>, ball 100 and scroll 40 give (60
     * >> 1) - 3 = 27.
     */
    public static void centerOnBall() {
        Game.pendulumMeter.setFrame((byte) (Game.pendulumMeter.frameCount - 1));
        Game.pendulumMeter.sprite.setOffset((GolfGame.ball.width - scroll.width >> 1) - 3,
                (GolfGame.ball.height - scroll.height >> 1) - 3);
    }

    /**
     * Every call resets the idle timer, but only 4 and 5 change gameState and set up sprites: both
     * start the blink and pendulum and hide the score. State 5 hides the aim sprite and the final
     * meter. State 4 shows finalMeter on terrain 4 and aimSprite elsewhere.
     */
    public static void setGameState(byte newState) {
        canvas.lastKeyTime = System.currentTimeMillis();
        if (newState == 4 || newState == 5) {
            blinking = true;
            lastBlinkTime = System.currentTimeMillis();
            blinkSprite.visible = true;
            Game.pendulumMeter.sprite.visible = true;
            Game.pendulumMeter.sprite.draw(canvas.directGraphics);
            GolfGame.scoreSprite.visible = false;
            GolfGame.scoreSprite.visible = false;
            gameState = newState;
            if (newState == 5) {
                aimSprite.visible = false;
                Game.finalMeter.sprite.visible = false;
            } else if (GolfGame.terrain == 4) {
                Game.finalMeter.sprite.visible = true;
                Game.finalMeter.sprite.draw(canvas.directGraphics);
                aimSprite.visible = false;
            } else {
                Game.finalMeter.sprite.visible = false;
                aimSprite.visible = true;
                aimSprite.draw(canvas.directGraphics);
            }
        }
    }

    /**
     * Must run before any other method, since it stores the canvas and creates the sprites and
     * Size objects they all use; advanceLoading is called between steps to move the loading
     * display.
     */
    public static void initGame(GolfCanvas golfCanvas) {
        tutorialFlags = new boolean[11];
        tileMap = new byte[20][7];
        terrainMap = new byte[80][28];
        gameState = 1;
        canvas = golfCanvas;
        scroll = new Size();
        lastScroll = new Size();
        ballSprite = GameData.readImage(true, 1);
        tileImages = new Image[67];
        byte[] tileBuffer = new byte[32];
        canvas.advanceLoading();
        Object tileRes = new Object();
        try {
            // t.bin holds 67 records in order: 7 skipped bytes, then 32 bytes drawn as a 16x16
            // tile image.
            InputStream tileStream = tileRes.getClass().getResourceAsStream(GameData.resourcePath + "t.bin");
            byte[] tilePalette = new byte[7];
            for (int tileIndex = 0; tileIndex < 67; tileIndex++) {
                tileStream.skip(tilePalette.length);
                tileStream.read(tileBuffer);
                tileImages[tileIndex] = Image.createImage(16, 16);
                DirectGraphics gfx = DirectUtils.getDirectGraphics(tileImages[tileIndex].getGraphics());
                gfx.drawPixels(tileBuffer, null, 0, 16, 0, 0, 16, 16, 0, 0xFFFFFFFF);
            }
            tileStream.close();
        } catch (Exception ex) {
        }

        canvas.advanceLoading();
        aimSprite = GameData.readImage(true, 1);
        blinkSprite = GameData.readImage(true, 1);
        canvas.advanceLoading();
        aimTarget = new Size();
        aimCursor = new Size();
        bannerSprite = GameData.readImage(false, 8);
        bannerSprite.setOffset(88, 10);
        bannerSprite.visible = false;
    }

    /**
     * Sets the view target aimCursor only; scroll moves toward it step by step in moveAimCursor.
     */
    public static void clampScroll() {
        // Puts the aim target half a screen down: screenHeight << (fontScale-1) is half
        // the height in scaled units. At fontScale 1 that is 64, so the target sits 32 pixels down.
        short clampedY = (short) (aimTarget.height - (screenHeight << (GameData.fontScale - 1)));
        if (clampedY < 0) {
            clampedY = 0;
        }
        // The lowest allowed scroll keeps one pixel unit above the map's end. With 20 rows at
        // fontScale 1, mapHeight 640 gives 640 - 128 - 2 = 510, and drawMap's last row is then
        // (510+128)>>1 = 319 / 16 = 19, the last real row.
        short maxY = (short) (mapHeight - (screenHeight << GameData.fontScale) - (1 << GameData.fontScale));
        if (clampedY > maxY) {
            clampedY = maxY;
        }
        aimCursor.width = 0;
        aimCursor.height = clampedY;
    }

    /**
     * Returns the terrain code under GolfGame.ball from terrainMap: the ball's height picks the
     * row and its width the column. loadHole stores the result in GolfGame.terrain, and state 7
     * uses it to index courseNames.
     */
    public static byte getTerrainType() {
        // Terrain cells are a quarter of a tile, 4 pixels. At fontScale 1, width 40 becomes pixel
        // 20, and 20/4 gives column 5.
        byte mapX = (byte) ((GolfGame.ball.width >> GameData.fontScale) / (tileWidth >> 2));
        byte mapY = (byte) ((GolfGame.ball.height >> GameData.fontScale) / (tileHeight >> 2));
        return terrainMap[mapY][mapX];
    }

    /**
     * The order matters: loadHole sets the positions and map size, then the sprites use
     * courseLeft/courseTop, and computeShot needs the club set after chooseShotParams.
     */
    public static boolean startHole(byte holeIndex) {
        // Clears the per-shot state before loadHole, so that any shot state left from the previous
        // hole is reset first.
        aimMoved = false;
        Game.cheerAnimation.setFrame((byte) 0);
        Game.cheerAnimation.finished = true;
        GolfGame.ballOffsetY = 0;
        GolfGame.ballOffsetX = 0;
        if (!loadHole(holeIndex)) {
            return false;
        }
        GolfGame.ballSprite.visible = false;
        GolfGame.shadowSprite.visible = false;
        // The hole's offset from the green origin in pixels, shifted by fontScale-1, places the
        // on-green sprites; at fontScale 1 the shift is 0, so hole width 120 with courseLeft 40
        // gives 60-20-4 = 36 for the ball sprite.
        GolfGame.ballSprite.setOffset(((GolfGame.hole.width >> GameData.fontScale) - (courseLeft >> GameData.fontScale) << (GameData.fontScale - 1)) - 4,
                ((GolfGame.hole.height >> GameData.fontScale) - (courseTop >> GameData.fontScale) << (GameData.fontScale - 1)) - 15);
        GolfGame.shadowSprite.setOffset(((GolfGame.hole.width >> GameData.fontScale) - (courseLeft >> GameData.fontScale) << (GameData.fontScale - 1)) - 4,
                ((GolfGame.hole.height >> GameData.fontScale) - (courseTop >> GameData.fontScale) << (GameData.fontScale - 1)) - 1);
        GolfGame.scoreSprite.setOffset(((GolfGame.hole.width >> GameData.fontScale) - (courseLeft >> GameData.fontScale) << (GameData.fontScale - 1)) - 3,
                ((GolfGame.hole.height >> GameData.fontScale) - (courseTop >> GameData.fontScale) << (GameData.fontScale - 1)) - 2);
        GolfGame.scoreSprite.visible = false;
        // bannerSprite.bytesPerPixel is loaded with this hole's entry from holeSwingLimit.
        bannerSprite.bytesPerPixel = canvas.holeSwingLimit[canvas.currentHole];
        GolfGame.onGreen = false;
        centerOnBall();
        Game.pendulumMeter.setFrame((byte) (Game.pendulumMeter.frameCount - 1));
        canvas.chooseShotParams();
        // computeShot keeps club 13 unless the ball is on terrain 4, where it selects club 0.
        canvas.selectedClub = 13;
        computeShot();
        // The flyover starts with the view at the top and aimCursor at the lowest scroll; state 2
        // then scrolls down by maxAimStep each tick until scrollBy reports the bottom.
        scroll.width = 0;
        scroll.height = 0;
        aimCursor.width = 0;
        aimCursor.height = (short) (mapHeight - (screenHeight << GameData.fontScale) - (1 << GameData.fontScale));
        GolfGame.updatePower();
        GolfGame.scoreSprite.visible = false;
        replayRequested = false;
        gameState = 2;
        aimPhase = 0;
        canvas.ballController.sprite.visible = false;
        savedAimX = 0;
        // The view key 5 returns to puts the aim target half a screen down, as clampScroll does,
        // clamped only at 0 since the flyover has not finished yet.
        savedAimY = (short) (aimTarget.height - (screenHeight << (GameData.fontScale - 1)));
        if (savedAimY < 0) {
            savedAimY = 0;
        }
        canvas.showDistanceBox = true;
        canvas.showWindBox = true;
        canvas.showClubBox = true;
        canvas.showSideBox = false;
        aimSprite.visible = false;
        Game.finalMeter.sprite.visible = false;
        bonusShown = false;
        return true;
    }

    /**
     * Aims at the hole again with fresh jitter, then points the view at the new target.
     */
    public static void recomputeAim() {
        computeShot();
        clampScroll();
    }

    /**
     * Points GolfGame.angle at the hole plus a random jitter of -14 to 14, since Java's % keeps
     * the sign. It then places aimTarget at the selected club's tick from the ball, treating the
     * sin and cos table entries as fractions of 65536: tick 200 with a cos entry of 32768 gives
     * 100 across.
     */
    public static void computeShot() {
        GolfGame.aimAtHole();
        int aimJitter = new Random().nextInt() % 15;
        GolfGame.angle += aimJitter;
        GolfGame.angle = (short) GameData.normalizeAngle(GolfGame.angle);
        short clampedAngle = GolfGame.angle;
        // On terrain 4 the club is forced to 0; elsewhere club 0 is replaced by club 7 before the
        // same projection.
        if (GolfGame.terrain == 4) {
            canvas.selectedClub = 0;
            aimTarget.width = (short) (((long) canvas.clubs[canvas.selectedClub].tick * (long) GameData.cosTable[clampedAngle]) >> 16);
            aimTarget.height = (short) (((long) canvas.clubs[canvas.selectedClub].tick * (long) GameData.sinTable[clampedAngle]) >> 16);
            aimTarget.width += GolfGame.ball.width;
            aimTarget.height += GolfGame.ball.height;
            return;
        }
        if (canvas.selectedClub == 0) {
            canvas.selectedClub = 7;
        }
        aimTarget.width = (short) (((long) canvas.clubs[canvas.selectedClub].tick * (long) GameData.cosTable[clampedAngle]) >> 16);
        aimTarget.height = (short) (((long) canvas.clubs[canvas.selectedClub].tick * (long) GameData.sinTable[clampedAngle]) >> 16);
        aimTarget.width += GolfGame.ball.width;
        aimTarget.height += GolfGame.ball.height;
    }

    /**
     * Moves scroll.height toward aimCursor.height by at most maxAimStep; with a gap of 50 and a
     * step of 20, three calls move by 20, 20 and 10. It returns scrollBy's result, so false means
     * a bound was hit.
     */
    public static boolean moveAimCursor() {
        short delta = (short) (aimCursor.height - scroll.height);
        if (delta >= 0) {
            if (delta <= maxAimStep) {
                return scrollBy(delta);
            }
            return scrollBy((short) maxAimStep);
        }
        if (-delta <= maxAimStep) {
            return scrollBy(delta);
        }
        return scrollBy((short) -maxAimStep);
    }

    /**
     * Adds delta to scroll.height and clamps it between 0 and the lowest scroll. It returns false
     * when clamping was needed or the result is exactly 0, and true otherwise, including when
     * delta is 0 inside the bounds.
     */
    private static boolean scrollBy(short delta) {
        short measured = (short) (scroll.height + delta);
        if (delta >= 0) {
            short clampedScrollY = (short) (mapHeight - (screenHeight << GameData.fontScale) - (1 << GameData.fontScale));
            if (measured <= clampedScrollY) {
                scroll.height = measured;
                return true;
            }

            scroll.height = clampedScrollY;
            return false;
        }
        if (measured <= 0) {
            scroll.height = 0;
            return false;
        }

        scroll.height = measured;
        return true;
    }

    /**
     * Draws the visible tile rows into the back buffer. At fontScale 1, a scroll of 100 is pixel
     * 50, so rows 3 to (228>>1)/16 = 7 are drawn and row 3 starts at y = 48 - 50 = -2.
     */
    public static void drawMap() {
        canvas.bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        short startTileY = (short) ((scroll.height >> GameData.fontScale) / tileHeight);
        short endTileY = (short) (((scroll.height + (screenHeight << GameData.fontScale)) >> GameData.fontScale) / tileHeight);
        int tileLeft = 0;
        int tileTop = 0;

        for (short tileY = startTileY; tileY <= endTileY; tileY++) {
            // All seven columns are drawn at 16 pixels each, so the last column extends past the
            // 96-pixel screen and the clip cuts it.
            for (short tileX = 0; tileX <= (short) (7 - 1); tileX++) {
                // Anchor 20 is Graphics.TOP | LEFT in MIDP, so each tile's top-left sits at the
                // computed point.
                canvas.bufferGraphics.drawImage(tileImages[tileMap[tileY][tileX]], tileX << 4,
                        (tileY << 4) - (scroll.height >> GameData.fontScale), 20);
            }
        }

        canvas.bufferGraphics.setColor(0);
        // The one-pixel black border around the 96x64 screen.
        canvas.bufferGraphics.drawRect(0, 0, 95, 63);
    }

    /**
     * Draws the framed PENDIENTE label with bannerSprite: on the right when showSideBox is set, on
     * the left outside the tutorial state, and with the banner hidden in the tutorial.
     */
    static void drawSlopeBox() {
        if (canvas.showSideBox) {
            bannerSprite.setOffset(88, 10);
            canvas.bufferGraphics.setColor(0xffffff);
            canvas.bufferGraphics.fillRect(51, 9, 44, 9);
            GameData.drawText("PENDIENTE", 52, 11, false);
            bannerSprite.draw(canvas.directGraphics);
            canvas.bufferGraphics.setColor(0);
            canvas.bufferGraphics.drawRect(50, 8, 45, 10);
        } else if (canvas.state != GolfCanvas.STATE_TUTORIAL) {
            bannerSprite.setOffset(40, 10);
            canvas.bufferGraphics.setColor(0xffffff);
            canvas.bufferGraphics.fillRect(1, 9, 47, 9);
            GameData.drawText(" PENDIENTE", 0, 11, false);
            bannerSprite.draw(canvas.directGraphics);
            canvas.bufferGraphics.setColor(0);
            canvas.bufferGraphics.drawRect(0, 8, 48, 10);
        } else {
            bannerSprite.visible = false;
        }
    }

    /**
     * Draws the sprites in a fixed order, each over the ones before it: blink marker, field, final
     * meter, score, ballSprite, pendulum, aim cursor. Each sprite's visible flag decides whether
     * it shows.
     */
    public static void paint(DirectGraphics g) {
        blinkSprite.draw(g);
        if (Game.fieldSprite != null) {
            Game.fieldSprite.draw(g);
        }
        if (Game.finalMeter.sprite != null) {
            Game.finalMeter.sprite.draw(g);
        }
        GolfGame.scoreSprite.draw(g);
        ballSprite.draw(g);
        Game.pendulumMeter.sprite.draw(g);
        aimSprite.draw(g);
        canvas.bufferGraphics.setColor(0);
        canvas.bufferGraphics.drawRect(0, 0, 95, 63);
    }

    /**
     * Builds one frame: the tile map when off the green, the sprite placed at the hole, GolfGame's
     * own drawing, the aim cursor, the blink toggle, the sprites and then the overlay for the
     * current state.
     */
    public static void renderFrame() {
        if (!GolfGame.onGreen) {
            drawMap();
        }
        // ballSprite is pinned to the hole position on screen, 5 pixels left and 13 up from it.
        ballSprite.setOffset((GolfGame.hole.width >> GameData.fontScale) - (scroll.width >> GameData.fontScale) - 5,
                (GolfGame.hole.height >> GameData.fontScale) - (scroll.height >> GameData.fontScale) - 13);
        GolfGame.render(scroll);
        // In state 6 the aim cursor is left where it was while the result plays.
        if (gameState != 6) {
            updateAimCursor();
        }
        // State 11 keeps blinkSprite as set up on entry, so no toggle or hide happens during the
        // two-second pause.
        if (gameState != 11) {
            if (blinking) {
                if (System.currentTimeMillis() - lastBlinkTime > 500) {
                    boolean newVisible = blinkSprite.visible;
                    newVisible = !newVisible;
                    blinkSprite.visible = newVisible;
                    lastBlinkTime = System.currentTimeMillis();
                }
            } else {
                blinkSprite.visible = false;
            }
        }
        paint(canvas.directGraphics);
        // The slope label is drawn only on the green once the cheer animation has ended, and never
        // during the result state.
        if (GolfGame.onGreen && Game.cheerAnimation.finished && gameState != 6) {
            drawSlopeBox();
        }

        switch (gameState) {
        default:
            break;
        case STATE_2:
            canvas.drawHud();
            break;
        case STATE_3:
            canvas.drawHud();
            canvas.drawBottomLeftBox();
            break;
        case STATE_4:
        case STATE_10:
            canvas.drawHud();
            canvas.drawBottomLeftBox();
            break;
        case STATE_5:
        case STATE_9:
            canvas.drawHud();
            break;
        // While the cheer runs, it is drawn inside a white fan with a 60-pixel circle, and lines
        // are drawn across the top and bottom edges.
        case STATE_6:
            if (!Game.cheerAnimation.finished) {
                Game.drawFan(49, 32, 32, 0xffffff);
                Game.cheerAnimation.draw(canvas.directGraphics);
                canvas.bufferGraphics.setColor(0);
                canvas.bufferGraphics.drawArc(49 - 30, 32 - 30, 60, 60, 0, 360);
                canvas.bufferGraphics.drawLine(0, 63, 96, 63);
                canvas.bufferGraphics.drawLine(0, 0, 96, 0);
            }
            break;
        // States 7 and 8 draw their animation over a white 30x38 box centred near (49,32).
        case STATE_7:
            canvas.bufferGraphics.setColor(0xffffff);
            canvas.bufferGraphics.fillRect(49 - 14, 32 - 22, 30, 38);
            Game.treeAnimation.draw(canvas.directGraphics);
            break;
        case STATE_8:
            canvas.bufferGraphics.setColor(0xffffff);
            canvas.bufferGraphics.fillRect(49 - 14, 32 - 22, 30, 38);
            Game.waterAnimation.draw(canvas.directGraphics);
            break;
        }
    }

    /**
     * Rotates the aim by angleDelta and recomputes aimTarget at the club's distance from the ball,
     * then clamps the point to the green box or the map. When a side is hit, the other coordinate
     * is moved along the same ray so the direction is kept and only the length shrinks.
     */
    public static void adjustAngle(int angleDelta) {
        int newAngle = GameData.normalizeAngle(GolfGame.angle + angleDelta);
        int cursorDx = (canvas.clubs[canvas.selectedClub].tick * GameData.cosTable[newAngle]) >> 16;
        int newX = GolfGame.ball.width + cursorDx;
        int cursorDy = (canvas.clubs[canvas.selectedClub].tick * GameData.sinTable[newAngle]) >> 16;
        int newY = GolfGame.ball.height + cursorDy;
        // The green box starts at courseLeft/courseTop and is 3 tiles wide and 2 tiles high, both
        // measured with tileWidth; at fontScale 1 that is 96 by 64 world units.
        if (GolfGame.onGreen) {
            int greenMaxX = courseLeft + ((short) (3 * (short) tileWidth) << GameData.fontScale);
            int greenMaxY = courseTop + ((short) (2 * (short) tileWidth) << GameData.fontScale);
            // Example: ball x 100, cursorDx -80 and courseLeft 40 clamp x to 40, and y becomes
            // ballY + 40 * (40-100) / -80 = ballY + 30 when cursorDy is 40.
            if (newX < courseLeft) {
                newX = courseLeft;
                newY = GolfGame.ball.height;
                if (cursorDx != 0) {
                    newY += (cursorDy * (newX - GolfGame.ball.width)) / cursorDx;
                }
            } else if (greenMaxX <= newX) {
                newX = greenMaxX - 1;
                newY = GolfGame.ball.height;
                if (cursorDx != 0) {
                    newY += (cursorDy * (newX - GolfGame.ball.width)) / cursorDx;
                }
            }

            // The y clamp runs after the x clamp using the original cursorDx and cursorDy, so a
            // point clamped on both axes still lies on the first ray.
            if (newY < courseTop) {
                newY = courseTop;
                newX = GolfGame.ball.width;
                if (cursorDy != 0) {
                    newX += (cursorDx * (newY - GolfGame.ball.height)) / cursorDy;
                }
            } else if (greenMaxY <= newY) {
                newY = greenMaxY - 1;
                newX = GolfGame.ball.width;
                if (cursorDy != 0) {
                    newX += (cursorDx * (newY - GolfGame.ball.height)) / cursorDy;
                }
            }
        } else {
            // Off the green the bounds are the whole map, from 0 to mapWidth-1 and mapHeight-1.
            if (newX < 0) {
                newX = 0;
                newY = GolfGame.ball.height + (cursorDy * (newX - GolfGame.ball.width)) / cursorDx;
            } else if (mapWidth <= newX) {
                newX = mapWidth - 1;
                newY = GolfGame.ball.height + (cursorDy * (newX - GolfGame.ball.width)) / cursorDx;
            }

            if (newY < 0) {
                newY = 0;
                newX = GolfGame.ball.width + (cursorDx * (newY - GolfGame.ball.height)) / cursorDy;
            } else if (mapHeight <= newY) {
                newY = mapHeight - 1;
                newX = GolfGame.ball.width + (cursorDx * (newY - GolfGame.ball.height)) / cursorDy;
            }
        }

        // Angle and target are stored only now, so the angle keeps the unclamped direction while
        // the target may be shortened.
        GolfGame.angle = (short) newAngle;
        aimTarget.width = (short) newX;
        aimTarget.height = (short) newY;
    }

    /**
     * Turns aimTarget into a screen position for the cursor. On the green it is measured from
     * courseLeft/courseTop at half scale and drawn on finalMeter; off the green it is measured
     * from scroll and drawn on aimSprite.
     */
    public static void updateAimCursor() {
        int aimScreenX = 0;
        int aimScreenY = 0;
        if (GolfGame.onGreen) {
            aimScreenX = ((aimTarget.width - courseLeft) >> (GameData.fontScale - 1));
            aimScreenY = ((aimTarget.height - courseTop) >> (GameData.fontScale - 1));
            aimScreenX -= 6;
            aimScreenY -= 6;
        } else {
            // Off the green, the pixel offsets are taken first and then subtracted, so fontScale
            // rounding is applied to each value separately.
            aimScreenX = (aimTarget.width >> GameData.fontScale) - (scroll.width >> GameData.fontScale);
            aimScreenY = (aimTarget.height >> GameData.fontScale) - (scroll.height >> GameData.fontScale);
            aimScreenY -= 8;
            aimScreenX -= 7;
        }

        // The cursor is clamped to the screen only while aiming in state 4 before any 2/8 scroll,
        // or while the canvas is in STATE_SHOT or the tree animation runs. At other times it may be
        // drawn off screen.
        if (((canvas.state == GolfCanvas.STATE_HOLE) && (gameState == 4) && (!aimMoved) && (gameState != 10))
                || (canvas.state == GolfCanvas.STATE_SHOT) || (!Game.treeAnimation.finished)) {
            if (GolfGame.onGreen) {
                if (aimScreenY < 0) {
                    aimScreenY = 0;
                } else if (aimScreenY > 53) {
                    aimScreenY = 53;
                }

                if (aimScreenX < 0) {
                    aimScreenX = 0;
                } else if (aimScreenX > 84) {
                    aimScreenX = 84;
                }
            } else {
                if (aimScreenY < 0) {
                    aimScreenY = 0;
                } else if (aimScreenY > 54) {
                    aimScreenY = 54;
                }

                if (aimScreenX < 0) {
                    aimScreenX = 0;
                } else if (aimScreenX > 82) {
                    aimScreenX = 82;
                }
            }
        }

        // Only one of the two cursor sprites moves each frame; the off-green one also bobs by
        // aimDirection.
        if (GolfGame.onGreen) {
            Game.finalMeter.sprite.setOffset(aimScreenX, aimScreenY);
        } else {
            aimSprite.setOffset(aimScreenX, aimScreenY - 1 * aimDirection);
        }

        // heldKey -1 means no key is held, so the bob runs only when idle.
        if (canvas.heldKey == -1) {
            aimPhase++;
            if (aimPhase > 2) {
                aimDirection *= -1;
                aimPhase = 0;
            }
        }
    }

    /**
     * Returns the reach of the selected club, the same tick value that computeShot and adjustAngle
     * use as the aim distance.
     */
    public static short getClubPower() {
        return canvas.clubs[canvas.selectedClub].tick;
    }

    /**
     * Repeats held keys each call. For club 4 the turn step grows by 10/5+1 = 3, giving 1, 4, 7,
     * 10 and then 11, since 13 exceeds 10 and is set to 15-4. Keys 2 and 8 grow aimStep by 1 per
     * repeat, only in the aiming and view states.
     */
    public static void handleAimKeys() {
        if (canvas.heldKey == 52 || canvas.heldKey == 54) {
            // Each repeat of key 4/6 adds more speed for low clubs. The step is capped at
            // 15-selectedClub, so club 0 turns at most 15 per press.
            aimSpeed += ((14 - canvas.selectedClub) / 5) + 1;
            if (aimSpeed > 14 - canvas.selectedClub) {
                aimSpeed = (short) (15 - canvas.selectedClub);
            }
            handleKey(canvas.heldKey);
        }
        if (gameState == 5 || gameState == 4) {
            if (canvas.heldKey == 50 || canvas.heldKey == 56) {
                aimStep++;
                handleKey(canvas.heldKey);
            }
        }
    }

    /**
     * Restores the starting turn and scroll steps for the next run of held keys.
     */
    public static void resetAim() {
        aimSpeed = 1;
        aimStep = (5 << GameData.fontScale);
    }

    /**
     * Handles one key press in states 4 and 5; key codes 48 to 57 are the digits 0 to 9. In state
     * 5 only keys 2, 8 and 0 keep the view state, and any other handled key switches to club
     * selection through state 10. So the later switch acts in full only in state 4.
     */
    protected static void handleKey(int keyCode) {
        if (gameState != 4 && gameState != 5) {
            return;
        }
        // During the first-swing tutorial, keys whose tutorialFlags entry is off are ignored, and
        // showTutorialHint turns entries on one step at a time.
        if (canvas.firstSwing) {
            if (HoleScreen.tutorialDone && canvas.scrolling) {
                canvas.stopScrollText();
            } else if (!HoleScreen.tutorialDone) {
                if (keyCode < 0) {
                    if (!tutorialFlags[10]) {
                        return;
                    }
                } else if (!tutorialFlags[keyCode - 48]) {
                    return;
                }
            }
        }

        // The hint is checked before the key acts, so the next key can be unlocked by this press.
        showTutorialHint(keyCode);
        // The first press of 5 after the view has moved only brings the view back to the saved
        // position; in state 4 a second press is needed to launch.
        if (keyCode == 53) {
            if (aimCursor.width != savedAimX || aimCursor.height != savedAimY) {
                aimCursor.width = savedAimX;
                aimCursor.height = savedAimY;
                if (gameState == 4) {
                    return;
                }
            }
        }

        canvas.updateHudVisibility();
        aimMoved = false;
        if (gameState == 5 || gameState == 4) {
            // Key 2 scrolls the view target up and counts as a move only when it was not clamped
            // at 0; it returns here, so the switch below never runs for it.
            if (keyCode == 50) {
                aimCursor.height -= aimStep;
                if (aimCursor.height < 0) {
                    aimCursor.height = 0;
                } else {
                    aimMoved = true;
                }
                return;
            } else if (keyCode == 56) {
                // Key 8 scrolls down, capped at the lowest scroll, then falls into the switch,
                // which has no case for it.
                aimCursor.height += aimStep;
                short maxAimY = (short) (mapHeight - (screenHeight << GameData.fontScale) - (1 << GameData.fontScale));
                if (aimCursor.height >= maxAimY) {
                    aimCursor.height = maxAimY;
                }
                aimMoved = true;
            } else if (keyCode == 48 && canvas.state != GolfCanvas.STATE_TUTORIAL) {
                // Key 0 opens the help screen at page 0 in the view state and page 1 in aiming;
                // since state then becomes STATE_TUTORIAL, case 48 below does nothing more.
                canvas.returnState = canvas.state;
                if (gameState == 5) {
                    TutorialScreen.frame = 0;
                } else {
                    TutorialScreen.frame = 1;
                }
                TutorialScreen.restartPending = true;

                canvas.state = GolfCanvas.STATE_TUTORIAL;
                canvas.updateHudVisibility();
            } else {
                if (gameState == 5) {
                    GolfCanvas.playSound((byte) 6);
                    canvas.setMessage("Seleccionar palo");
                    canvas.setMessageLine1("0 PARA AYUDA");

                    // setGameState(4) sets up the aiming sprites, then state 10 is stored so that
                    // updateGame runs the club-selection entry step once.
                    HoleScreen.setGameState((byte) 4);
                    gameState = STATE_10;
                    clampScroll();
                    canvas.updateHudVisibility();
                    return;
                }
            }
        }

        switch (keyCode) {
        // Key code -7 opens the in-game menu and passes the key to OptionsMenu, and the game
        // returns to the hole afterwards.
        case -7: {
            canvas.returnState = GolfCanvas.STATE_HOLE;
            canvas.state = GolfCanvas.STATE_GAME_MENU;
            OptionsMenu.handleKey(keyCode);
            break;
        }
        case 48: {
            if (canvas.state != GolfCanvas.STATE_TUTORIAL) {
                canvas.returnState = canvas.state;
                TutorialScreen.restartPending = true;
                if (gameState == 5) {
                    TutorialScreen.frame = 0;
                } else {
                    TutorialScreen.frame = 1;
                }

                canvas.state = GolfCanvas.STATE_TUTORIAL;
                canvas.updateHudVisibility();
            }
            break;
        }
        // Key 1 selects the previous club, ignored on terrain 4. Club 0 is reserved for terrain 4,
        // so reaching it bumps the choice back to 1 with the sound used for the end of the list.
        case 49: {
            if (GolfGame.terrain == 4) {
                return;
            }
            if (canvas.selectedClub == 0) {
                GolfCanvas.playSound((byte) 14);
                return;
            } else {
                GolfCanvas.playSound((byte) 8);
                if (canvas.selectedClub - 1 >= 0) {
                    canvas.selectedClub--;
                }
                if (GolfGame.terrain != 4 && canvas.selectedClub == 0) {
                    canvas.selectedClub = 1;
                    GolfCanvas.playSound((byte) 14);
                }
                // adjustAngle(0) keeps the angle but moves the target to the new club's distance,
                // and the view and saved view follow it.
                adjustAngle(0);
                if (!GolfGame.onGreen) {
                    clampScroll();
                }

                savedAimX = aimCursor.width;
                savedAimY = aimCursor.height;
            }
            break;
        }
        case 51: {
            if (GolfGame.terrain == 4) {
                return;
            }

            // Key 3 selects the next club up to the last one in canvas.clubs, with the same aim
            // and view update.
            if (canvas.selectedClub == canvas.clubs.length - 1) {
                GolfCanvas.playSound((byte) 14);
                return;
            } else {
                GolfCanvas.playSound((byte) 7);
                if (canvas.selectedClub + 1 <= canvas.clubs.length - 1) {
                    canvas.selectedClub++;
                }
                adjustAngle(0);
                if (!GolfGame.onGreen) {
                    clampScroll();
                }

                savedAimX = aimCursor.width;
                savedAimY = aimCursor.height;
            }
        }
            break;
        // Keys 4 and 6 turn the aim by aimSpeed, which handleAimKeys increases while the key is
        // held.
        case 52: {
            adjustAngle(-aimSpeed);
            if (!GolfGame.onGreen) {
                clampScroll();
            }

            savedAimX = aimCursor.width;
            savedAimY = aimCursor.height;
            break;
        }
        // Key 5 launches the shot: the canvas starts the launch and Game.state becomes 4.
        case 53: {
            GolfCanvas.playSound((byte) 6);
            canvas.beginLaunch();
            Game.state = 4;
            canvas.updateHudVisibility();
            break;
        }
        case 54: {
            adjustAngle(aimSpeed);
            if (!GolfGame.onGreen) {
                clampScroll();
            }

            savedAimX = aimCursor.width;
            savedAimY = aimCursor.height;
            break;
        }
        }
    }

    /**
     * Runs one game tick: it stops vibration, advances the final meter loop, runs the current
     * state's step, then draws with renderFrame, except when the hole ends and the method returns
     * early into the scorecard.
     */
    public static void updateGame() {
        DeviceControl.stopVibra();
        long tickTime = System.currentTimeMillis();
        Game.finalMeter.advanceLoop(tickTime);
        switch (gameState) {
        case STATE_2: {
            // Flyover: the view drops by maxAimStep each tick while the hole and par are shown.
            // When scrollBy reports the bottom, the course view is set up and state 9 runs its
            // entry step.
            if (!scrollBy((short) maxAimStep)) {
                HoleScreen.setGameState((byte) 5);
                gameState = 9;
                canvas.updateHudVisibility();
                canvas.setMessage("Ver recorrido");
                canvas.setMessageLine1("0 PARA AYUDA");
                aimSprite.visible = true;
                aimSprite.draw(canvas.directGraphics);
            } else {
                canvas.setMessage("Hoyo " + (1 + canvas.currentHole));
                canvas.setMessageLine1("PAR " + canvas.holePar[canvas.currentHole]);
            }
            // canvas.drawScreen is cleared on every flyover tick.
            canvas.drawScreen = false;
            break;
        }
        case STATE_3: {
            GolfGame.update();
            break;
        }
        case STATE_4:
        case STATE_5: {
            // Outside the first swing, 10000 ms without a key press shows the prompt and resets
            // the timer, so the prompt repeats every 10 seconds.
            if (!canvas.firstSwing && tickTime - canvas.lastKeyTime >= 10000) {
                canvas.lastKeyTime = tickTime;
                canvas.setMessage("PULSAR 5");
                canvas.setMessageLine1("PARA CONTINUAR");
            }

            // The view glides to aimCursor a step per tick, and the HUD is refreshed on the tick
            // it arrives.
            if (scroll.height != aimCursor.height) {
                moveAimCursor();
                if (scroll.height == aimCursor.height) {
                    canvas.updateHudVisibility();
                }
            }
            break;
        }
        case STATE_6: {
            // After 500 ms the result text is shown once; hiding the score sprite makes this block
            // act on the first pass only. The record line shows when there is no record (-128) or
            // the stored record plus 117 exceeds strokes minus par, outside course mode 2 and the
            // first swing.
            if (tickTime - resultTime >= 500) {
                if (GolfGame.scoreSprite.visible) {
                    canvas.setMessage(resultText);
                    if ((canvas.records[canvas.currentHole] == -128
                            || (canvas.records[canvas.currentHole] + 117) > (strokes
                                    - canvas.holePar[canvas.currentHole])) && GolfCanvas.courseMode != 2
                            && !canvas.firstSwing) {
                        canvas.setMessageLine1("NUEVO RECORD PERSONAL");
                    }
                    if (replayRequested) {
                        resultRetry = true;
                    } else {
                        resultRetry = false;
                        Game.cheerAnimation.finished = true;
                    }
                }
                GolfGame.scoreSprite.visible = false;
                resultPending = true;
            }

            // The cheer animation advances only after the message has cleared; resultRetry sets
            // finished back to false once so it runs again.
            if (!canvas.messageActive && resultPending) {
                Game.cheerAnimation.advanceSequence(tickTime);
                if (resultRetry) {
                    Game.cheerAnimation.finished = false;
                    resultRetry = false;
                }

                if (Game.cheerAnimation.finished) {
                    // When the cheer ends, the first swing of a practice start returns to the main
                    // menu, course mode 2 shows the practice map, and otherwise scores are updated
                    // and the scorecard opens.
                    if (canvas.firstSwing && canvas.practiceStart) {
                        canvas.updateOptionIcons();
                        canvas.state = GolfCanvas.STATE_MAIN_MENU;
                        break;
                    } else if (GolfCanvas.courseMode == 2) {
                        canvas.showPracticeMap();
                        break;
                    } else {
                        canvas.drawScreen = false;
                        canvas.updateScores();
                        // Hole index 17 is the last entry of the 18 two-byte offsets in the
                        // trn.pak header, so reaching it marks the course complete.
                        if (canvas.currentHole == 17) {
                            GolfCanvas.courseComplete = true;
                        }

                        GolfCanvas.scorecardMode = 3;
                        GolfCanvas.lastPlayedHole = canvas.currentHole;
                        canvas.bufferGraphics.setColor(0xffffff);
                        canvas.bufferGraphics.fillRect(0, 0, 96, 64);
                        canvas.state = GolfCanvas.STATE_SCORECARD;
                        canvas.bufferGraphics.setColor(0);
                        // Returns before renderFrame so the white-cleared buffer is not overdrawn
                        // before the scorecard state takes over.
                        return;
                    }
                }
            }
            break;
        }
        // Tree animation: when it ends, the terrain name under the ball is shown. The first time
        // outside the first swing, state 12 follows for a help page; otherwise state 11 begins the
        // pause before aiming again.
        case STATE_7: {
            if (Game.treeAnimation.finished) {
                canvas.setMessage(GolfGame.courseNames[getTerrainType()]);
                if (bonusShown || canvas.firstSwing) {
                    gameState = STATE_11;
                    stateStartTime = tickTime;
                    blinking = true;
                    lastBlinkTime = tickTime;
                    blinkSprite.visible = true;
                    Game.pendulumMeter.setFrame((byte) (Game.pendulumMeter.frameCount - 1));
                    Game.pendulumMeter.sprite.visible = true;
                    Game.pendulumMeter.sprite.draw(canvas.directGraphics);
                    canvas.windArrow.visible = false;
                    aimSprite.visible = false;
                } else {
                    bonusShown = true;
                    gameState = STATE_12;
                    break;
                }
            } else {
                Game.treeAnimation.advanceSequence(tickTime);
                break;
            }
            break;
        }
        // Water animation: when it ends, the tutorial is marked complete, the penalty message is
        // shown and aiming resumes in state 4 by direct assignment, so setGameState's sprite setup
        // is not run.
        case STATE_8: {
            if (Game.waterAnimation.finished) {
                completeTutorial();
                canvas.setMessage("  " + GolfGame.courseNames[3] + " ");
                canvas.setMessageLine1("+ 1 PENALIZACION");
                gameState = 4;
            } else {
                Game.waterAnimation.advanceSequence(tickTime);
            }
            break;
        }
        // Entry step for the course view. On the first swing, once the message clears, only keys 2
        // and 8 are unlocked with a hint. Otherwise help page 0 is shown the first time, and
        // either way the state becomes 5.
        case STATE_9: {
            if (canvas.firstSwing) {
                if (!canvas.messageActive) {
                    if (!HoleScreen.tutorialDone) {
                        for (byte j = 0; j < 11; j++) {
                            tutorialFlags[j] = false;
                        }

                        tutorialFlags[8] = tutorialFlags[2] = true;
                        canvas.startScrollText("    PULSA 2 Y 8 PARA VISUALIZAR EL RECORRIDO.");
                    }
                    gameState = 5;
                    canvas.updateHudVisibility();
                }
                break;
            }
            if (!canvas.helpPage0Shown) {
                if (!canvas.messageActive) {
                    gameState = 5;
                    canvas.returnState = GolfCanvas.STATE_HOLE;
                    TutorialScreen.restartPending = true;
                    TutorialScreen.frame = 0;
                    canvas.state = GolfCanvas.STATE_TUTORIAL;
                    canvas.helpPage0Shown = true;
                    canvas.updateHudVisibility();
                }
            } else {
                gameState = 5;
                canvas.updateHudVisibility();
            }
            break;
        }
        // Entry step for aiming, matching state 9: on the first swing only keys 1 and 3 are
        // unlocked, otherwise help page 1 is shown the first time, and the state becomes 4.
        case STATE_10: {
            if (canvas.firstSwing) {
                if (!canvas.messageActive) {
                    if (!HoleScreen.tutorialDone) {
                        for (byte j = 0; j < 11; j++) {
                            tutorialFlags[j] = false;
                        }

                        tutorialFlags[3] = tutorialFlags[1] = true;
                        canvas.startScrollText("    PULSA 1 Y 3 PARA CAMBIAR DE PALO.");
                    }
                    gameState = 4;
                }
            } else {
                if (!canvas.helpPage1Shown) {
                    if (!canvas.messageActive) {
                        gameState = 4;
                        canvas.returnState = GolfCanvas.STATE_HOLE;
                        TutorialScreen.restartPending = true;
                        TutorialScreen.frame = 1;
                        canvas.state = GolfCanvas.STATE_TUTORIAL;
                        canvas.helpPage1Shown = true;
                        canvas.updateHudVisibility();
                    }
                } else {
                    gameState = 4;
                }
            }
            break;
        }
        case STATE_11: {
            // After 2000 ms the shot is finished, which moves back to state 4, and the wind arrow
            // hidden on entry is shown again.
            if (tickTime - stateStartTime >= 2000) {
                finishShot();
                canvas.windArrow.visible = true;
                canvas.windArrow.draw(canvas.directGraphics);
            }
            break;
        }
        // Waits for the message to clear, then sets up the same pause as state 7 does directly and
        // opens help page 3; the pause runs once the help screen returns to the hole.
        case STATE_12: {
            if (!canvas.messageActive) {
                gameState = 11;
                stateStartTime = tickTime;
                blinking = true;
                lastBlinkTime = tickTime;
                blinkSprite.visible = true;
                Game.pendulumMeter.setFrame((byte) (Game.pendulumMeter.frameCount - 1));
                Game.pendulumMeter.sprite.visible = true;
                Game.pendulumMeter.sprite.draw(canvas.directGraphics);
                canvas.windArrow.visible = false;
                aimSprite.visible = false;
                canvas.returnState = GolfCanvas.STATE_HOLE;
                TutorialScreen.restartPending = true;
                TutorialScreen.frame = 3;
                canvas.state = GolfCanvas.STATE_TUTORIAL;
                canvas.updateHudVisibility();
            }
            break;
        }
        }
        renderFrame();
    }

    /**
     * Moves the view target back to the saved position; nothing changes when it is already there.
     */
    static void resetAimToSaved() {
        if (aimCursor.width != savedAimX || aimCursor.height != savedAimY) {
            aimCursor.width = savedAimX;
            aimCursor.height = savedAimY;
        }
    }

    /**
     * Prepares the next stroke from where the ball stopped. recomputeAim aims at the hole with
     * jitter, and adjustAngle(0) afterwards clamps that target to the green or map. Because
     * setGameState(4) runs first, the aiming sprites follow terrain 4 as it stood before
     * updatePower.
     */
    static void finishShot() {
        GolfGame.ballStart.width = GolfGame.ball.width;
        GolfGame.ballStart.height = GolfGame.ball.height;
        HoleScreen.setGameState((byte) 4);
        recomputeAim();
        GolfGame.updatePower();
        // The message is shown only on terrain 4 with power under 25 and Game not finished.
        if (!Game.finished && (GolfGame.power < 25) && GolfGame.terrain == 4) {
            canvas.setMessage("Buen lanzamiento");
        }

        GolfGame.height = 0;
        Game.state = 0;
        canvas.updateHudVisibility();
        savedAimX = aimCursor.width;
        savedAimY = aimCursor.height;
        // The saved view is taken before scrollToBall, so key 5 returns to the aim view set by
        // recomputeAim.
        GolfGame.scrollToBall();
        adjustAngle(0);
        completeTutorial();
    }

    /**
     * Reads hole holeIndex into the static map state. From trn.pak it reads the header offset,
     * palette index, green origin, positions for GolfGame and the tile grid. trn.bin gives the
     * terrain codes per tile, and grn.pak gives 768 palette bytes into GolfGame.pixelBuffer. It
     * returns true.
     */
    private static boolean loadHole(byte holeIndex) {
        Object holeDataInput = null;
        Object holeStream = null;
        strokes = 0;
        Object res = new Object();
        try {
            InputStream baseStream = res.getClass().getResourceAsStream(GameData.resourcePath + "trn.pak");
            // The 36-byte header holds one two-byte offset per hole, 18 in all, and skip moves
            // past it to this hole's record.
            byte[] headerBytes = new byte[36];
            baseStream.read(headerBytes, 0, headerBytes.length);
            baseStream.skip((short) GameData.combineBytes(headerBytes[2 * holeIndex], headerBytes[2 * holeIndex + 1]));
            // The stored index counts from 1, so 1 is subtracted before it selects a grn.pak
            // record.
            byte paletteIndex = (byte) (((byte) baseStream.read()) - 1);
            byte[] tmp = new byte[4];
            baseStream.read(tmp, 0, tmp.length);
            // These fields are combined in the opposite byte order from the header offset: the
            // second byte of each pair is passed first.
            courseLeft = (short) GameData.combineBytes(tmp[1], tmp[0]);
            courseTop = (short) GameData.combineBytes(tmp[3], tmp[2]);
            courseLeft <<= GameData.fontScale;
            courseTop <<= GameData.fontScale;
            tmp = new byte[8];
            baseStream.read(tmp, 0, tmp.length);
            // holeLeft/holeTop are scaled into greenLeft/greenTop, and the other two values are
            // scaled at the call; all four go to GolfGame.setPositions.
            short holeLeft = (short) GameData.combineBytes(tmp[1], tmp[0]);
            short holeTop = (short) GameData.combineBytes(tmp[3], tmp[2]);
            short greenLeft = (short) (holeLeft << GameData.fontScale);
            short greenTop = (short) (holeTop << GameData.fontScale);
            short greenRight = (short) GameData.combineBytes(tmp[5], tmp[4]);
            short greenBottom = (short) GameData.combineBytes(tmp[7], tmp[6]);
            GolfGame.setPositions(greenLeft, greenTop, (short) (greenRight << GameData.fontScale),
                    (short) (greenBottom << GameData.fontScale));
            // The row count comes first; tileMap only has room for 20 rows of 7 columns.
            mapRowCount = (byte) baseStream.read();
            mapColCount = (byte) baseStream.read();

            tileHeight = (byte) 16;
            tileWidth = (byte) 16;
            // Example at fontScale 1: 20 rows give mapHeight (20*16)<<1 = 640, and the width is
            // always 202.
            mapWidth = (short) (101 << GameData.fontScale);
            mapHeight = (short) ((mapRowCount * tileHeight) << GameData.fontScale);
            int mapRow = 0;
            int mapCol = 0;
            for (mapRow = 0; mapRow < mapRowCount; mapRow++) {
                for (mapCol = 0; mapCol < mapColCount; mapCol++) {
                    tileMap[mapRow][mapCol] = (byte) baseStream.read();
                }
            }
            baseStream.close();
            Object resArray = new Object();
            baseStream = resArray.getClass().getResourceAsStream(GameData.resourcePath + "trn.bin");
            // trn.bin holds 8 bytes of terrain codes for each of the 67 tile codes.
            byte[] terrainData = new byte[67 * 8];
            baseStream.read(terrainData);
            baseStream.close();
            int tilesAcross = 0;
            int tilesDown = 0;
            // each tile expands to a 4x4 block of terrain codes, two 4-bit codes per byte
            for (tilesAcross = 0; tilesAcross < mapRowCount; tilesAcross++) {
                for (tilesDown = 0; tilesDown < mapColCount; tilesDown++) {
                    int terrainIndex = 8 * tileMap[tilesAcross][tilesDown];
                    for (mapRow = 0; mapRow < 8; mapRow++) {
                        // Byte mapRow of a tile fills terrain row mapRow/2, columns 0-1 for even
                        // bytes and 2-3 for odd ones, high nibble first; tile row 1, column 2
                        // covers terrain rows 4-7 and columns 8-11.
                        mapCol = (mapRow & 0x01) << 1;
                        int mapRowIndex = (mapRow >> 1) + tilesAcross * (tileHeight >> 2);
                        int mapColIndex = mapCol + tilesDown * (tileWidth >> 2);
                        terrainMap[mapRowIndex][mapColIndex] = (byte) (terrainData[terrainIndex] >> 4);
                        terrainMap[mapRowIndex][mapColIndex + 1] = (byte) (terrainData[terrainIndex] & 0x0f);
                        terrainIndex++;
                    }
                }
            }
            baseStream = null;

            resArray = new Object();
            baseStream = resArray.getClass().getResourceAsStream(GameData.resourcePath + "grn.pak");
            // Each grn.pak record is 774 bytes after a 6-byte header; 768 of them are read.
            baseStream.skip(6 + 774 * paletteIndex);
            baseStream.read(GolfGame.pixelBuffer, 0, 768);
            baseStream.close();
            // Sets GolfGame.terrain from the ball position held after setPositions, which is the
            // terrain computeShot tests for 4.
            GolfGame.terrain = getTerrainType();
        } catch (Exception ex) {
        }
        // The temporary buffers are dropped before the garbage collector is asked to run.
        System.gc();
        return true;
    }

    /**
     * Walks the first-swing tutorial forward. In the view state, 2 or 8 unlocks 5; in aiming, 1 or
     * 3 unlocks 4 and 6, and 4 or 6 unlocks 5. Each hint shows only once, and key 5 stops any
     * scrolling hint.
     */
    static void showTutorialHint(int keyCode) {
        if (!canvas.firstSwing || HoleScreen.tutorialDone) {
            return;
        }
        if (gameState == 5) {
            if (keyCode == 50 || keyCode == 56) {
                if (!tutorialFlags[5]) {
                    canvas.startScrollText("    =BRAVO! PULSA 5 PARA CONTINUAR.");
                    tutorialFlags[5] = true;
                }
            }
        } else if (gameState == 4) {
            if (keyCode == 49 || keyCode == 51) {
                if (!(tutorialFlags[4] | tutorialFlags[6])) {
                    canvas.startScrollText("    PULSA 4 Y 6 PARA APUNTAR.       ");
                    tutorialFlags[4] = tutorialFlags[6] = true;
                }
            } else if (keyCode == 52 || keyCode == 54) {
                if (!tutorialFlags[5]) {
                    canvas.startScrollText("    =BRAVO! PULSA 5 PARA CONTINUAR.");
                    tutorialFlags[5] = true;
                }
            }
        }
        if (keyCode == 53) {
            canvas.stopScrollText();
        }
    }

    /**
     * Ends the tutorial once during the first swing, shows the completion text and saves the
     * records; later calls do nothing.
     */
    public static void completeTutorial() {
        if (canvas.firstSwing && !HoleScreen.tutorialDone) {
            HoleScreen.tutorialDone = true;
            canvas.startScrollText("    TUTORIAL COMPLETADO.        ");
            canvas.saveRecords();
        }
    }

}
