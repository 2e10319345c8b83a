package b;

import java.io.InputStream;
import java.util.Random;

/**
 * The hole in play: loads a hole, keeps the camera, the turns of the two balls, the aim and the
 * swing meters, and draws the course view. Positions are world units, four per screen pixel; a
 * map tile is 16 px and holds 4 x 4 terrain cells of 4 px. Sprite info arrays keep x at [4], y at
 * [5] and a flag at [6] that draws the sprite when it is 1.
 *
 * gameState: 2 intro pan, 3 ball moving, 4 aim and club, 5 course view, 6 hole-out, 7 tree, 8
 * water, 9 and 10 one-pass entries into 5 and 4, 11 ball stopped off the green, 12 bonus help, 14
 * view green, 18 next turn. swingPhase: 0 idle, 2 power meter, 3 direction meter, 6 both set, 5
 * charge, 1 launched, 4 entry to shooting, 14 view green.
 */
public final class GolfGame {

    static GameScreen game;

    public static byte gameState;
    public static byte previousState;
    public static byte swingPhase;
    public static byte savedSwingPhase;
    public static boolean tutorialDone;
    public static boolean player1Done;
    public static boolean player2Done;
    /**
     * Player 1's strokes on this hole; player 2's are counted in savedScores.
     */
    public static byte strokeCount;
    public static byte strokeIndex = -1;
    public static byte prevMarker = -1;
    /**
     * Camera y the cached map in offscreenBuffer was drawn for; -1 rebuilds it.
     */
    public static short prevViewY = -1;
    /**
     * -1 shot over, 0 in play off the green, 1 on the green, 2 rolling on after landing on it.
     */
    public static byte ballStatus;
    public static byte stopFlag;
    public static byte shotPending;
    public static boolean ballInHazard;
    public static boolean blinking;
    public static long blinkStart;
    static boolean blinkOn;
    public static byte blinkP1;
    public static byte blinkP2;
    public static long penaltyTime;
    public static long strokeStartTime;
    public static long roundEndTime;
    public static String holeMessage;
    public static boolean canReplay;
    public static boolean resultReady;

    /**
     * viewX/viewY is where the camera goes, camX/camY where it is.
     */
    public static short viewX;
    public static short viewY;
    public static short camX;
    public static short camY;
    public static short savedCamX;
    public static short savedCamY;
    /**
     * Top left of the green close-up, 12 x 8 cells of 16 units.
     */
    public static short originX;
    public static short originY;
    public static short boundX;
    public static short boundY;
    /**
     * Tiles across (8) and tile rows of the hole.
     */
    public static byte mapCols;
    public static byte mapRows;
    public static byte[][] mapTiles = null;
    public static byte[][] tileTable = null;
    public static byte[] courseData = null;
    static byte[] tileTerrain = null;
    public static short holeX;
    public static short holeY;

    public static Animation ballSprite = null;
    public static Animation treeSprite = null;
    public static Animation waterSprite = null;
    public static short[] aimPos = null;
    public static short[] hintArrowPos = null;
    public static short[] markerPos = null;
    static short aimX;
    static short aimY;

    static AnimatedSprite powerMeter = null;
    static AnimatedSprite directionMeter = null;
    /**
     * Power multiplier (16.16) by the steps the power cursor moved from its start.
     */
    static int[] powerCurve = null;
    static short aimStep = 1;
    static short scrollStep = 20;
    static byte stepCount;
    static long stepTime;
    /**
     * Bits of the one-time help pages shown: 1 course view, 2 club select, 4 tree or water.
     */
    static byte helpShown;
    static Random random = new Random();

    /**
     * Allocates the map arrays (sized for the longest hole, 24 rows) and reads the terrain of the
     * map tiles, 8 bytes a tile with two 4-bit codes a byte, from "/5".
     */
    public static final void initGame(GameScreen screen) {
        game = screen;
        mapTiles = new byte[24][8];
        tileTable = new byte[96][32];
        courseData = new byte[96];
        tileTerrain = new byte[256];
        aimPos = new short[7];
        hintArrowPos = new short[7];
        markerPos = new short[7];
        gameState = 0;
        swingPhase = 0;
        tutorialDone = false;
        helpShown = 0;
        try {
            InputStream stream = ("a").getClass().getResourceAsStream("/5");
            stream.read(tileTerrain, 0, 256);
            stream.close();
        } catch (Exception error) {}
    }

    /**
     * The ball has five frames, high to low and on the ground, in sheet slot 0. The tree and water
     * animations run over slot 3.
     */
    public static final void initSprites() {
        ballSprite = new Animation();
        if (!ballSprite.configure(true, (short)100, false, (byte)0, 0, 0, (byte)5, false, (short)10, (short)0, (byte)5, (byte)5, (byte)0, (byte)1)) {
            return;
        }
        treeSprite = new Animation();
        if (!treeSprite.configure(true, (short)150, false, (byte)0, 56, 56, (byte)6, false, (short)0, (short)0, (byte)16, (byte)16, (byte)0, (byte)1)) {
            return;
        }
        waterSprite = new Animation();
        waterSprite.configure(true, (short)150, false, (byte)0, 56, 56, (byte)6, false, (short)0, (short)0, (byte)16, (byte)16, (byte)0, (byte)1);
    }

    /**
     * Power meter: the cursor runs from 94 down to 14 in steps of 8, full power at 14. Direction
     * meter: 78 down to 46 in steps of 4, straight at 62. Both bars and cursors are in slot 1.
     */
    public static final void initMeters() {
        powerMeter = new AnimatedSprite(game, true, (byte)14, (byte)104, (short)0, (short)0, (short)84, (short)7, (byte)102, (byte)14, (byte)94, (byte)14, (short)100, (byte)8, (short)100, (short)0, (byte)3, (byte)11);
        if (!powerMeter.startAnimation((short)100, (byte)11, (byte)100, (byte)4, (short)0, (short)30, (byte)9, (byte)14, (byte)1, (byte)0)) {
            return;
        }
        directionMeter = new AnimatedSprite(game, true, (byte)44, (byte)116, (short)0, (short)7, (short)40, (short)7, (byte)114, (byte)46, (byte)78, (byte)62, (short)60, (byte)4, (short)100, (short)0, (byte)3, (byte)11);
        if (!directionMeter.startAnimation((short)100, (byte)59, (byte)112, (byte)4, (short)0, (short)30, (byte)9, (byte)14, (byte)1, (byte)0)) {
            return;
        }
        powerCurve = new int[(powerMeter.maxFrame - powerMeter.minFrame) / 8 + 1];
        powerCurve[0] = 0;
        powerCurve[1] = 22000;
        powerCurve[2] = 31000;
        powerCurve[3] = 37000;
        powerCurve[4] = 43000;
        powerCurve[5] = 48000;
        powerCurve[6] = 52000;
        powerCurve[7] = 56000;
        powerCurve[8] = 60000;
        powerCurve[9] = 63500;
        powerCurve[10] = 65536;
    }

    /**
     * Reads hole number hole from "/2": 18 big-endian offsets counted from the end of that
     * 36-byte header, then per hole the tee, the cup and the green origin in pixels, the number of
     * rows, rows x 8 map tile ids and the 96 tile ids of the green close-up. The terrain cells are
     * filled from the tiles' entries in tileTerrain.
     */
    private static final boolean loadHole(byte hole) {
        try {
            InputStream stream = ("a").getClass().getResourceAsStream("/2");
            byte[] header = new byte[36];
            stream.read(header, 0, 36);
            stream.skip(GameScreen.unsignedShort(header[2 * hole], header[2 * hole + 1]));
            byte[] data = new byte[12];
            stream.read(data, 0, 12);
            short teeX = (short)(GameScreen.unsignedShort(data[0], data[1]) << 2);
            short teeY = (short)(GameScreen.unsignedShort(data[2], data[3]) << 2);
            holeX = (short)(GameScreen.unsignedShort(data[4], data[5]) << 2);
            holeY = (short)(GameScreen.unsignedShort(data[6], data[7]) << 2);
            originX = (short)(GameScreen.unsignedShort(data[8], data[9]) << 2);
            originY = (short)(GameScreen.unsignedShort(data[10], data[11]) << 2);
            mapRows = (byte)stream.read();
            mapCols = 8;
            for (int row = 0; row < mapRows; row++) {
                stream.read(mapTiles[row], 0, 8);
            }
            stream.read(courseData, 0, 96);
            stream.close();
            boundX = (short)(mapCols << 6);
            boundY = (short)(mapRows << 6);
            for (int row = 0; row < mapRows; row++) {
                for (int col = 0; col < 8; col++) {
                    int index = mapTiles[row][col] * 8;
                    // Byte r holds terrain row r >> 1, columns (r & 1) * 2 and the next, high nibble
                    // on the left.
                    for (int r = 0; r < 8; r++) {
                        tileTable[row * 4 + (r >> 1)][col * 4 + ((r & 1) << 1)] = (byte)((tileTerrain[index] >> 4) & 15);
                        tileTable[row * 4 + (r >> 1)][col * 4 + ((r & 1) << 1) + 1] = (byte)(tileTerrain[index] & 15);
                        index++;
                    }
                }
            }
            placeBall(GameScreen.player1Ball, teeX, teeY);
            placeBall(GameScreen.player2Ball, teeX, teeY);
        } catch (Exception error) {
            return false;
        }
        return true;
    }

    private static final void placeBall(Ball shot, short x, short y) {
        shot.setPositions(x, y, holeX, holeY);
        shot.startX = shot.safeX = x;
        shot.startY = shot.safeY = y;
        shot.offsetX = 0;
        shot.offsetY = 0;
        shot.rolling = 0;
        shot.onGreen = false;
        shot.inHazard = false;
        shot.strokeFlags[6] = 0;
        // Cup and flag of the green close-up, in its half-scale pixels.
        shot.cupPos[4] = (short)(((holeX - originX) >> 1) - 3);
        shot.cupPos[5] = (short)(((holeY - originY) >> 1) - 1);
        shot.flagPos[4] = (short)(((holeX - originX) >> 1) - 1);
        shot.flagPos[5] = (short)(((holeY - originY) >> 1) - 13);
        shot.terrain = tileAt(shot);
        shot.aimAtHole();
        shot.computeDistance();
    }

    /**
     * Starts hole number hole: loads it and the in-game sheets ("/1" into slots 0, 1 and 2),
     * places both balls on the tee and pans the camera from the top of the hole down to the tee.
     */
    public static final void startCourse(byte hole) {
        byte[] indices = new byte[3];
        byte[] flags = new byte[3];
        indices[0] = 0;
        flags[0] = 1;
        indices[1] = 1;
        flags[1] = 1;
        indices[2] = 2;
        flags[2] = 0;
        GameScreen.sprites[0] = null;
        GameScreen.sprites[1] = null;
        System.gc();
        GameScreen.loadSprites("/1", indices, flags);
        if (GameScreen.loadedFlag == 1) {
            reloadTiles();
        }
        loadHole(hole);
        strokeCount = 0;
        if (GameScreen.holeMode != 2) {
            game.savedScores[hole] = 0;
        }
        player1Done = false;
        // Tutorial and practice (hole mode 2) have no player 2.
        player2Done = GameScreen.holeMode == 2;
        game.currentPlayer = 0;
        ballStatus = 0;
        shotPending = 0;
        stopFlag = 0;
        canReplay = false;
        resultReady = false;
        blinking = false;
        blinkP1 = 0;
        blinkP2 = 0;
        game.randomizeWind();
        pickClub(GameScreen.player1Ball);
        markerPos[2] = 1;
        markerPos[4] = (short)((holeX >> 2) - 2);
        markerPos[5] = (short)((holeY >> 2) - 13);
        aimPos[6] = 0;
        hintArrowPos[6] = 0;
        GameScreen.player1Ball.updateCamera();
        camX = 0;
        camY = 0;
        prevViewY = -1;
        GameScreen.fullRedraw = true;
        swingPhase = 0;
        powerMeter.reset();
        directionMeter.reset();
        changeState((byte)2, GameScreen.player1Ball);
        game.showMessage("Hole " + (hole + 1));
        game.setSubtitle("Par " + game.par[hole]);
    }

    /**
     * The course view tiles go back into slot 6 after the green close-up or view green.
     */
    static final void reloadTiles() {
        byte[] indices = new byte[1];
        byte[] flags = new byte[1];
        indices[0] = 6;
        flags[0] = 0;
        GameScreen.sprites[6] = null;
        GameScreen.loadSprites("/C", indices, flags);
        GameScreen.loadedFlag = 0;
        GameScreen.fullRedraw = true;
        prevViewY = -1;
    }

    public static final byte tileAt(Ball shot) {
        return tileTable[(shot.posY >> 2) / 4][(shot.posX >> 2) / 4];
    }

    static final Ball activeBall() {
        return game.currentPlayer == 1 ? GameScreen.player2Ball : GameScreen.player1Ball;
    }

    /**
     * Runs the hole from paint in screen state 0, then draws it.
     */
    public static final void updateState() {
        long time = System.currentTimeMillis();
        Ball shot = activeBall();
        switch (gameState) {
            case 2:
                // Pans down 40 units a frame until the camera reaches the tee's view.
                if (game.introDone || !scrollCamera()) {
                    camY = viewY;
                    changeState((byte)9, shot);
                    game.showMessage("View course");
                    if (!game.firstPlay || tutorialDone) {
                        game.setSubtitle(" 0 FOR HELP ");
                    }
                }
                break;
            case 3:
                shot.update();
                if (gameState == 3) {
                    shot.updateCamera();
                    scrollCamera();
                }
                break;
            case 4:
            case 5:
                scrollCamera();
                if (game.currentPlayer == 1 && gameState == 4) {
                    playGlobox(shot, time);
                }
                break;
            case 6:
                if (holeOut(shot, time)) {
                    return;
                }
                break;
            case 7:
                treeSprite.advance(time);
                if (treeSprite.finished) {
                    endHazard(shot, time);
                }
                break;
            case 8:
                waterSprite.advance(time);
                if (waterSprite.finished) {
                    // The ball is played again from where the shot started.
                    shot.posX = shot.startX = shot.safeX;
                    shot.posY = shot.startY = shot.safeY;
                    shot.terrain = tileAt(shot);
                    shot.aimAtHole();
                    shot.computeDistance();
                    shot.updateCamera();
                    endHazard(shot, time);
                }
                break;
            case 9:
                if (game.messageActive) {
                    break;
                }
                gameState = 5;
                if (game.firstPlay && !tutorialDone) {
                    game.showScrollText("      PRESS 2 AND 8 TO VIEW THE COURSE, 5 TO SELECT A CLUB.");
                } else if ((helpShown & 1) == 0) {
                    helpShown |= 1;
                    openHelp((byte)0, (byte)0, shot);
                }
                break;
            case 10:
                if (game.messageActive) {
                    break;
                }
                gameState = 4;
                if (game.firstPlay && !tutorialDone) {
                    game.showScrollText("      PRESS 1 AND 3 TO CHANGE CLUBS, 4 AND 6 TO AIM, 5 TO SHOOT.");
                } else if ((helpShown & 2) == 0) {
                    helpShown |= 2;
                    openHelp((byte)1, (byte)0, shot);
                }
                break;
            case 11:
                scrollCamera();
                if (time - strokeStartTime >= 2000) {
                    gameState = 18;
                }
                break;
            case 12:
                if (!game.messageActive) {
                    gameState = 11;
                    strokeStartTime = time;
                    openHelp((byte)3, (byte)0, shot);
                }
                break;
            case 14:
                drawGreen();
                return;
            case 18:
                nextTurn(shot, time);
                shot = activeBall();
                break;
        }
        updateBall(shot);
    }

    /**
     * Moves the camera toward viewY by at most 40 units. Returns false once it is there.
     */
    static final boolean scrollCamera() {
        camX = viewX;
        if (camY == viewY) {
            return false;
        }
        if (viewY - camY > 40) {
            camY += 40;
        } else if (camY - viewY > 40) {
            camY -= 40;
        } else {
            camY = viewY;
        }
        return true;
    }

    /**
     * After the tree or water animation: a penalty stroke, then the bonus help the first time, or
     * the 2 s pause before the next turn.
     */
    private static final void endHazard(Ball shot, long time) {
        addStroke();
        game.showMessage(Ball.lieNames[gameState == 7 ? 5 : 3]);
        game.setSubtitle("+1 PENALTY");
        GameScreen.playSound(8);
        GameScreen.fullRedraw = true;
        prevViewY = -1;
        if ((helpShown & 4) == 0 && !game.firstPlay) {
            helpShown |= 4;
            gameState = 12;
        } else {
            gameState = 11;
            strokeStartTime = time;
        }
    }

    static final void addStroke() {
        if (game.currentPlayer <= 0) {
            strokeCount++;
        } else {
            game.savedScores[game.currentHole]++;
        }
    }

    /**
     * One help page over the hole; any key leaves it.
     */
    static final void openHelp(byte page, byte mode, Ball shot) {
        game.returnMode = mode;
        GameScreen.loadHelpPages();
        GameScreen.helpPage = page;
        GameScreen.singleHelpPage = true;
        game.state = 7;
        game.updateBallHud(shot);
    }

    /**
     * Next turn: the ball that landed on the green rolls on; otherwise the other player plays if
     * not yet in, and the ball to play gets its club, aim and view.
     */
    static final void nextTurn(Ball shot, long time) {
        if (ballStatus == 2 && shot.strokeFlags[6] == 0) {
            shot.hit(game.speedTable[0] >> 1, shot.angle);
            gameState = 3;
            return;
        }
        if (game.firstPlay && !tutorialDone) {
            tutorialDone = true;
            game.clearScroll();
        }
        byte next = (byte)(game.currentPlayer <= 0 ? 1 : 0);
        if (next == 1 && player2Done) {
            next = 0;
        }
        if (next == 0 && player1Done) {
            next = 1;
        }
        game.currentPlayer = next;
        shot = activeBall();
        shot.onGreen = tileAt(shot) == 4;
        ballStatus = (byte)(shot.onGreen ? 1 : 0);
        if (!shot.onGreen && GameScreen.loadedFlag == 1) {
            reloadTiles();
        }
        GameScreen.fullRedraw = true;
        prevViewY = -1;
        shot.terrain = tileAt(shot);
        shot.aimAtHole();
        shot.computeDistance();
        pickClub(shot);
        centerOnBall(shot);
        syncCamera();
        resetShot(shot);
        stopFlag = 0;
        blinking = true;
        blinkStart = time;
        hintArrowPos[6] = 0;
        if (next == 1) {
            strokeStartTime = time;
            changeState((byte)4, shot);
            aimBall(0, shot);
            game.showMessage("GLOBOX");
            game.setSubtitle(GameScreen.hudLabels[game.currentClub]);
        } else {
            game.enterClubSelect();
            changeState((byte)10, shot);
            aimBall(0, shot);
        }
        game.updateBallHud(shot);
    }

    /**
     * Club for the ball: the putter on the green, elsewhere the shortest club that reaches the
     * hole, else the longest.
     */
    static final void pickClub(Ball shot) {
        if (shot.onGreen) {
            game.currentClub = 0;
            return;
        }
        int distance = GameScreen.isqrt((long)(shot.holeX - shot.posX) * (shot.holeX - shot.posX) + (long)(shot.holeY - shot.posY) * (shot.holeY - shot.posY)) >> 10;
        game.currentClub = 13;
        for (byte club = 13; club > 0; club--) {
            if (game.powerTable[club] >= distance) {
                game.currentClub = club;
            }
        }
    }

    /**
     * Player 2 plays by itself: after 1.5 s it aims at the hole with a few degrees of error and
     * swings with the power that reaches it. Three over par it holes out without playing on.
     */
    static final void playGlobox(Ball shot, long time) {
        if (time - strokeStartTime < 1500 || game.messageActive || camY != viewY) {
            return;
        }
        if (game.savedScores[game.currentHole] >= game.par[game.currentHole] + 3) {
            game.savedScores[game.currentHole]++;
            player2Done = true;
            shot.scoreHole((byte)1);
            return;
        }
        int distance = GameScreen.isqrt((long)(shot.holeX - shot.posX) * (shot.holeX - shot.posX) + (long)(shot.holeY - shot.posY) * (shot.holeY - shot.posY)) >> 10;
        int power;
        if (game.currentClub == 0) {
            // A putt stops after about 0.2275 v^2, so v = sqrt(distance x 4.4), in 16.16.
            power = GameScreen.isqrt((long)distance * 44 / 10) << 6;
            if (power > game.speedTable[0]) {
                power = game.speedTable[0];
            }
        } else {
            // The reach grows with the square of the curve entry.
            int index = powerCurve.length - 1;
            while (index > 1 && ((long)game.powerTable[game.currentClub] * powerCurve[index - 1] >> 16) * powerCurve[index - 1] >> 16 >= distance) {
                index--;
            }
            if (index > 1) {
                index -= (random.nextInt() & 1);
            }
            power = (int)((long)game.speedTable[game.currentClub] * powerCurve[index] >> 16);
        }
        launch(shot, power, GameScreen.normalizeAngle(shot.angle + random.nextInt() % 4));
    }

    /**
     * Hits the ball and counts the stroke; the ball then moves in state 3.
     */
    static final void launch(Ball shot, int power, int angle) {
        savedCamX = camX;
        savedCamY = camY;
        stopFlag = 0;
        aimPos[6] = 0;
        hintArrowPos[6] = 0;
        shot.flightTime = 0L;
        shot.hit(power, (short)angle);
        ballInHazard = shot.inHazard;
        shot.lastTime = System.currentTimeMillis();
        addStroke();
        GameScreen.playSound(13);
        gameState = 3;
    }

    /**
     * Hole-out: pulls the ball into the cup, shows the score (and a new personal best for player
     * 1), lets a par or better be celebrated, then goes to the next turn or ends the hole. Returns
     * true when the hole has ended and the screen has changed.
     */
    static final boolean holeOut(Ball shot, long time) {
        if (shotPending > 0) {
            if (time - roundEndTime >= 60) {
                roundEndTime = time;
                shot.posX += shot.posX < shot.holeX ? 1 : shot.posX > shot.holeX ? -1 : 0;
                shot.posY += shot.posY < shot.holeY ? 1 : shot.posY > shot.holeY ? -1 : 0;
            }
            if (shot.holeX - 2 <= shot.posX && shot.posX <= shot.holeX + 2 && shot.holeY - 2 <= shot.posY && shot.posY <= shot.holeY + 2) {
                shotPending = 0;
                if (game.currentPlayer <= 0) {
                    player1Done = true;
                    shot.scoreHole((byte)0);
                } else {
                    player2Done = true;
                    shot.scoreHole((byte)1);
                }
            }
            return false;
        }
        if (!resultReady) {
            resultReady = true;
            roundEndTime = time;
            game.showMessage(game.currentPlayer <= 0 ? "RAYMAN" : "GLOBOX");
            game.setSubtitle(holeMessage);
            byte hole = game.currentHole;
            if (game.currentPlayer <= 0 && GameScreen.holeMode != 2 && !game.firstPlay
                && (game.bestScores[hole] == -128 || game.bestScores[hole] + 117 > strokeCount - game.par[hole])) {
                game.pendingMessage = "New personal best";
            }
            return false;
        }
        // A par or better gets a longer celebration.
        if (game.messageActive || time - roundEndTime < (canReplay ? 3000 : 1000)) {
            return false;
        }
        if (!player1Done || !player2Done) {
            gameState = 18;
            return false;
        }
        endHole();
        return true;
    }

    /**
     * Both players are in. The tutorial returns to the main menu, practice to the hole choice,
     * the tournament stores the hole and shows the scorecard (course completed after hole 18).
     */
    static final void endHole() {
        byte[] indices = new byte[1];
        byte[] flags = new byte[1];
        if (GameScreen.loadedFlag == 1) {
            reloadTiles();
        }
        indices[0] = 3;
        flags[0] = 1;
        GameScreen.loadSprites("/3", indices, flags);
        game.clearScroll();
        gameState = 0;
        GameScreen.fullRedraw = true;
        if (GameScreen.holeMode == 2) {
            if (game.firstPlay && game.introDone) {
                tutorialDone = true;
                game.pickMainMenu();
                game.state = 2;
                for (int index = 0; index < 6; ++index) {
                    GameScreen.sprites[index] = null;
                }
                byte[] menuIndices = new byte[2];
                byte[] menuFlags = new byte[2];
                menuIndices[0] = 0;
                menuFlags[0] = 0;
                menuIndices[1] = 1;
                menuFlags[1] = 1;
                GameScreen.loadSprites("/A", menuIndices, menuFlags);
                GameScreen.playSound(1);
            } else {
                game.finishHole();
            }
            return;
        }
        game.updateHole();
        GameScreen.lastHole = game.currentHole;
        GameScreen.gameMode = 3;
        if (game.currentHole == 17) {
            GameScreen.skipNextKey = true;
        }
        indices[0] = 5;
        GameScreen.loadSprites("/8", indices, flags);
        game.state = 5;
    }

    /**
     * Draws the hole around shot: the green close-up when the ball lies on the green, else the
     * course view with the flag, the other ball, the ball and the aim; then the tree or water
     * animation and the HUD.
     */
    public static final void updateBall(Ball shot) {
        long time = System.currentTimeMillis();
        if (blinking && time - blinkStart >= 400) {
            blinkStart = time;
            blinkOn = !blinkOn;
        }
        if (shot.onGreen) {
            shot.updateFrame(camX, camY);
            drawOtherBall(shot);
            if (shot.strokeFlags[6] == 0) {
                ballSprite.screenX += 16;
                ballSprite.screenY += 32;
                ballSprite.draw((byte)0, game);
                ballSprite.screenX -= 16;
                ballSprite.screenY -= 32;
            }
            if (hintArrowPos[6] == 1 && gameState != 3) {
                game.drawSprite(24, 20, 5, 6, hintArrowPos[4] + 16, hintArrowPos[5] + 32 - 12, (byte)0);
            }
        } else {
            drawMap();
            if (markerPos[2] == 1) {
                game.drawSprite(24, 54, 5, 13, markerPos[4] - (camX >> 2), markerPos[5] - (camY >> 2), (byte)0);
            }
            drawOtherBall(shot);
            shot.updateFrame(camX, camY);
            if (shot.strokeFlags[6] == 0) {
                ballSprite.draw((byte)0, game);
            }
            // The arrow over a resting ball blinks while ballSprite.flag is set.
            if (hintArrowPos[6] == 1 && gameState != 3 && gameState != 2 && (!ballSprite.flag || !blinking || blinkOn)) {
                game.drawSprite(24, 20, 5, 6, hintArrowPos[4] - 2, hintArrowPos[5] - 14, (byte)0);
            }
        }
        if (aimPos[6] == 1 && (gameState == 4 || gameState == 10)) {
            placeAim(shot);
            game.drawSprite(18, 0, 13, 8, aimPos[4], aimPos[5], (byte)0);
        }
        if (gameState == 7 || gameState == 8) {
            game.drawSprite(0, 0, 60, 60, 34, 34, (byte)4);
            if (gameState == 7) {
                treeSprite.draw((byte)3, game);
            } else {
                waterSprite.draw((byte)3, game);
            }
        }
        game.drawScore(shot);
        game.drawHint();
        game.drawBorder();
    }

    /**
     * The other player's ball where it lies, when it is in play and on the same view.
     */
    static final void drawOtherBall(Ball shot) {
        Ball other = shot == GameScreen.player1Ball ? GameScreen.player2Ball : GameScreen.player1Ball;
        if (GameScreen.holeMode == 2 || other.strokeFlags[6] == 1 || other.onGreen != shot.onGreen) {
            return;
        }
        if (shot.onGreen) {
            game.drawSprite(10, 20, 5, 5, ((other.posX - originX) >> 1) + 14, ((other.posY - originY) >> 1) + 28, (byte)0);
        } else {
            game.drawSprite(10, 20, 5, 5, (other.posX >> 2) - (camX >> 2) - 2, (other.posY >> 2) - (camY >> 2) - 4, (byte)0);
        }
    }

    /**
     * The course view: 8 tiles of 16 px across from slot 6, drawn into offscreenBuffer when the
     * camera has moved, then copied to the screen.
     */
    static final void drawMap() {
        if (GameScreen.fullRedraw || prevViewY != camY) {
            GameScreen.fullRedraw = false;
            prevViewY = camY;
            int top = camY >> 2;
            for (int row = top >> 4; row <= (top + 127) >> 4 && row < mapRows; row++) {
                for (int col = 0; col < 8; col++) {
                    game.drawSpriteOffscreen(mapTiles[row][col] % 4 << 4, mapTiles[row][col] / 4 << 4, 16, 16, col << 4, (row << 4) - top, (byte)6, 64);
                }
            }
        }
        game.directGraphics.drawPixels(GameScreen.offscreenBuffer, false, 0, 128, 0, 0, 128, 128, 0, 444);
    }

    /**
     * View green from the in-game menu: the close-up with the cup, flag and balls on it.
     */
    static final void drawGreen() {
        Ball.redrawField(game.currentHole);
        Ball shot = GameScreen.player1Ball;
        game.drawSprite(10, 57, 6, 3, shot.cupPos[4] + 16, shot.cupPos[5] + 32, (byte)0);
        game.drawSprite(24, 54, 5, 13, shot.flagPos[4] + 16, shot.flagPos[5] + 32, (byte)0);
        game.drawBorder();
    }

    /**
     * Aim target at the club's reach along the ball's angle, and the cursor's screen place.
     */
    public static final void aimBall(int step, Ball shot) {
        shot.angle = (short)GameScreen.normalizeAngle(shot.angle + step);
        int reach = game.powerTable[game.currentClub];
        aimX = (short)(shot.posX + (int)((long)reach * GameScreen.cosTable[shot.angle] >> 16));
        aimY = (short)(shot.posY + (int)((long)reach * GameScreen.sinTable[shot.angle] >> 16));
        aimPos[6] = 1;
        placeAim(shot);
    }

    static final void placeAim(Ball shot) {
        int x;
        int y;
        if (shot.onGreen) {
            x = ((aimX - originX) >> 1) + 16 - 6;
            y = ((aimY - originY) >> 1) + 32 - 4;
        } else {
            x = (aimX >> 2) - (camX >> 2) - 6;
            y = (aimY >> 2) - (camY >> 2) - 4;
        }
        if (x < 0) {
            x = 0;
        } else if (x > 115) {
            x = 115;
        }
        if (y < 0) {
            y = 0;
        } else if (y > 120) {
            y = 120;
        }
        aimPos[4] = (short)x;
        aimPos[5] = (short)y;
    }

    public static final void aimAtHole() {
        Ball shot = activeBall();
        shot.aimAtHole();
        aimBall(0, shot);
    }

    /**
     * Out of bounds: one penalty stroke; the ball lies still at its safe spot.
     */
    public static final void outOfBoundsPenalty() {
        activeBall().rolling = 0;
        addStroke();
    }

    /**
     * The ball has come to rest: it lies on the ground, facing the hole.
     */
    public static final void resetBall(Ball shot) {
        shot.offsetX = 0;
        shot.offsetY = 0;
        shot.rolling = 0;
        ballSprite.frameIndex = (byte)(ballSprite.frameCount - 1);
        shot.aimAtHole();
    }

    public static final void changeState(byte newState, Ball shot) {
        game.lastKeyTime = System.currentTimeMillis();
        gameState = newState;
        if (newState == 4 || newState == 10) {
            aimPos[6] = 1;
        } else {
            aimPos[6] = 0;
        }
    }

    /**
     * The view back on the ball; from the course view this is club select again.
     */
    public static final void centerOnBall(Ball shot) {
        shot.updateCamera();
        if (gameState == 5) {
            gameState = 4;
        }
    }

    public static final void syncCamera() {
        camX = viewX;
        camY = viewY;
    }

    /**
     * Entry to shooting: meters back to their start, the view on the ball.
     */
    public static final void resetShot(Ball shot) {
        game.lastKeyTime = System.currentTimeMillis();
        powerMeter.reset();
        directionMeter.reset();
        stepCount = 0;
        swingPhase = 0;
        centerOnBall(shot);
    }

    /**
     * Keys while the hole is shown (screen state 0). Player 2's turns take only '5', which skips
     * the rest of its hole once player 1 is in.
     */
    public static final void onKey(int key) {
        Ball shot = GameScreen.player1Ball;
        if (gameState == 14) {
            gameState = previousState;
            if (!activeBall().onGreen) {
                reloadTiles();
            }
            return;
        }
        if (game.currentPlayer == 1) {
            if (key == 53 && player1Done && !player2Done && (gameState == 3 || gameState == 4 || gameState == 11 || gameState == 18)) {
                game.savedScores[game.currentHole]++;
                player2Done = true;
                activeBall().scoreHole((byte)1);
            }
            return;
        }
        if (gameState != 4 && gameState != 5) {
            return;
        }
        switch (key) {
            case 48:
                if (!game.firstPlay || tutorialDone) {
                    openHelp((byte)(gameState == 5 ? 0 : 1), (byte)0, shot);
                    GameScreen.singleHelpPage = false;
                }
                return;
            case -7:
            case -6:
                game.returnMode = 0;
                game.pickGameMenu();
                GameScreen.handleMenuKey(-7);
                game.state = 4;
                return;
            case -1:
            case -2:
                if (gameState == 5) {
                    scroll(key == -1 ? -scrollStep : scrollStep);
                } else {
                    changeClub(key == -1 ? 1 : -1, shot);
                }
                return;
            case 50:
            case 56:
                scroll(key == 50 ? -scrollStep : scrollStep);
                return;
            case 49:
            case 51:
                if (gameState == 4) {
                    changeClub(key == 51 ? 1 : -1, shot);
                }
                return;
            case 52:
            case 54:
            case -3:
            case -4:
                if (gameState == 4) {
                    aimBall(key == 52 || key == -3 ? -aimStep : aimStep, shot);
                }
                return;
            case 53:
            case -5:
                if (gameState == 5) {
                    game.enterClubSelect();
                    syncCamera();
                    changeState((byte)10, shot);
                    aimBall(0, shot);
                } else {
                    game.enterShoot(shot);
                    syncCamera();
                    swingPhase = 4;
                }
                return;
        }
    }

    static final void scroll(int step) {
        int y = viewY + step;
        if (y > boundY - 512 - 4) {
            y = boundY - 512 - 4;
        }
        if (y < 0) {
            y = 0;
        }
        viewY = (short)y;
    }

    /**
     * Clubs 1 to 13 off the green; on it only the putter.
     */
    static final void changeClub(int step, Ball shot) {
        if (shot.onGreen) {
            return;
        }
        int club = game.currentClub + step;
        if (club < 1 || club > 13) {
            GameScreen.playSound(12);
            return;
        }
        game.currentClub = (byte)club;
        GameScreen.playSound(step > 0 ? 6 : 7);
        aimBall(0, shot);
    }

    /**
     * Held keys: aim turns faster the longer it is held (less so for long clubs), scrolling
     * speeds up by one unit a frame.
     */
    public static final void adjustAim() {
        int key = game.lastKey;
        if (gameState == 4 && (key == 52 || key == 54 || key == -3 || key == -4)) {
            aimStep += (14 - game.currentClub) / 5 + 1;
            if (aimStep > 14 - game.currentClub) {
                aimStep = (short)(15 - game.currentClub);
            }
            onKey(key);
        }
        if (key == 50 || key == 56 || gameState == 5 && (key == -1 || key == -2)) {
            scrollStep++;
            onKey(key);
        }
    }

    public static final void resetAim() {
        aimStep = 1;
        scrollStep = 20;
    }

    /**
     * The swing (screen state 1): 5 starts both meters at the speed of the lie, stops the power
     * meter, then the direction meter; then the charge and the launch.
     */
    public static final void updateSwing(Ball shot) {
        long time = System.currentTimeMillis();
        switch (swingPhase) {
            case 2:
                powerMeter.update(1);
                break;
            case 3:
            case 6:
                powerMeter.update(1);
                directionMeter.update(1);
                if (swingPhase == 6 && !game.messageActive) {
                    swingPhase = 5;
                    stepCount = 0;
                    stepTime = time;
                }
                break;
            case 4:
                powerMeter.reset();
                directionMeter.reset();
                if (game.firstPlay && !tutorialDone) {
                    game.showScrollText("      PRESS 5 TO START THE SWING, 5 TO SET THE POWER, 5 TO SET THE DIRECTION.");
                }
                swingPhase = 0;
                break;
            case 5:
                if (stepCount == 6) {
                    int index = (powerMeter.maxFrame - powerMeter.currentFrame) / 8;
                    int power = (int)((long)game.speedTable[game.currentClub] * powerCurve[index] >> 16);
                    launch(shot, power, GameScreen.normalizeAngle(shot.angle - (directionMeter.currentFrame - directionMeter.targetFrame)));
                    swingPhase = 1;
                } else if (time - stepTime > 20) {
                    stepTime = time;
                    stepCount++;
                }
                break;
            case 1:
                // The ball is away: back to the hole screen while it moves.
                game.state = 0;
                gameState = 3;
                swingPhase = 0;
                break;
            case 14:
                drawGreen();
                return;
        }
        drawPowerBar(shot);
    }

    public static final void onFireKey(int key) {
        if (swingPhase == 14) {
            swingPhase = savedSwingPhase;
            if (!GameScreen.player1Ball.onGreen) {
                reloadTiles();
            }
            return;
        }
        if (swingPhase == 1 || swingPhase == 5 || swingPhase == 6) {
            return;
        }
        switch (key) {
            case 53:
            case -5:
                if (swingPhase == 0) {
                    powerMeter.setSpeed(Ball.terrainFlags[tileAt(GameScreen.player1Ball)]);
                    directionMeter.setSpeed(Ball.terrainFlags[tileAt(GameScreen.player1Ball)]);
                    swingPhase = 2;
                } else if (swingPhase == 2) {
                    powerMeter.pause();
                    GameScreen.playSound(9);
                    swingPhase = 3;
                } else if (swingPhase == 3) {
                    directionMeter.pause();
                    // Both cursors stopped on their marks make a great swing.
                    if (powerMeter.currentFrame == powerMeter.targetFrame && directionMeter.currentFrame == directionMeter.targetFrame) {
                        game.showMessage("Great swing!");
                        GameScreen.playSound(0);
                    } else {
                        GameScreen.playSound(9);
                    }
                    swingPhase = 6;
                }
                return;
            case 48:
                if (!game.firstPlay || tutorialDone) {
                    openHelp((byte)2, (byte)1, GameScreen.player1Ball);
                    GameScreen.singleHelpPage = false;
                }
                return;
            case -7:
            case -6:
                game.returnMode = 1;
                game.pickGameMenu();
                GameScreen.handleMenuKey(-7);
                game.state = 4;
                return;
        }
    }

    /**
     * The hole with the two meters; the cursor is drawn until it stops on its mark, where the
     * meter's own animation plays instead. The charge shows under the ball before launch.
     */
    public static final void drawPowerBar(Ball shot) {
        updateBall(shot);
        powerMeter.render();
        if (powerMeter.renderData[6] == 1) {
            game.drawSprite(powerMeter.renderData[0], powerMeter.renderData[1], powerMeter.renderData[2], powerMeter.renderData[3], powerMeter.renderData[4], powerMeter.renderData[5], (byte)1);
        }
        directionMeter.render();
        if (directionMeter.renderData[6] == 1) {
            game.drawSprite(directionMeter.renderData[0], directionMeter.renderData[1], directionMeter.renderData[2], directionMeter.renderData[3], directionMeter.renderData[4], directionMeter.renderData[5], (byte)1);
        }
        if (swingPhase == 5) {
            game.drawSprite((stepCount >> 1) * 16, 44, 16, 16, ballSprite.screenX - 6, ballSprite.screenY + 2, (byte)1);
        }
    }
}
