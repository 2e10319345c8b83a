/*
 * Plays one hole of a golf game on a 176 by 208 screen. loadHole reads the hole's tile map and
 * per-tile terrain codes from resources, places the first target and starts a downward fly-over;
 * tick then advances a numeric phase each frame and ends by calling update, which draws terrain,
 * flag, ball, target cursor and phase panels. Keys reach handleKey or handleKeyPad through
 * dispatchKey, chosen by GolfCanvas.profile, and held keys repeat through handleInput. All state
 * is static and shared with GolfShotController, GolfGame and the canvas given to initGame, which
 * must run first; world coordinates are four times screen pixels.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GolfHole
{
    /**
     * Current step of the hole's state machine. tick has cases for 2 through 12, initGame sets 1,
     * and both key handlers drop every key unless it is 4 or 5. Several steps store 4 or 5 through
     * setPhase and then overwrite it, so the sprite setup of setPhase runs while tick still sees
     * the intermediate value.
     */
    public static byte      phase             = 0;
    /**
     * Read only in phase 6, where the scoring block waits until 500 ms have passed since this
     * time.
     */
    public static long      lastTick;
    /**
     * Start time of phase 11; tick calls finishHole once 2000 ms have passed since it.
     */
    public static long      phaseStart;
    /**
     * Strokes on the current hole. loadResources resets it to 0, and phases 7 and 8 each add one.
     * Phase 6 subtracts the hole's par from it to pick the score message.
     */
    public static byte      strokes           = 0;
    /**
     * Read from the hole record in trn.pak and reduced by one right after reading.
     */
    public static byte      greenOverlay;
    public static Point     ballPos;
    /**
     * Distance in world units that one scroll key press moves aimPoint.y. Each repeat of a held
     * scroll key adds one, so scrolling speeds up the longer a key is held; resetAim restores 20.
     */
    public static int       scrollStep        = 20;

    /**
     * Both are fixed at 16 pixels by loadResources. Since world units are pixels times four, one
     * tile spans 64 units, and terrainAt divides by tileWidth >> 2 to get a 4-pixel cell.
     */
    protected static byte tileWidth;
    protected static byte   tileHeight;
    /**
     * Tile rows and columns of the loaded hole, read from trn.pak. tileMap holds at most 24 rows
     * and 11 columns, and drawTerrain draws 11 columns whatever colCount is.
     */
    protected static byte   colCount;
    protected static byte  rowCount;

    /**
     * Tile index per row and column. The tileset image holds four tiles per row, so index % 4
     * picks its column and index / 4 its row, while index * 8 is the tile's offset into trn.bin.
     */
    protected static byte[][] tileMap = null;

    /**
     * Largest change of viewPos.y in one frame, both in the phase-2 fly-over and in scrollCamera.
     */
    private static byte     maxScroll         = 40;
    /**
     * Top left of the visible window in world units. Only y moves; x is set to 0 and stays there
     * in this code. The window is 768 units high, which is the 192-pixel terrain area after the >>
     * 2 scaling.
     */
    public static Point     viewPos;
    /**
     * Sprite records come from GameGraphics.makeSpriteInfo. This code uses index 4 and 5 as the
     * screen x and y passed to drawSprite and index 6 as a draw flag, drawing only when it equals
     * 1.
     */
    public static short[]   flagSprite;
    public static short[]   cursorSprite;
    /**
     * Either -1 or 1. clampTarget adds it to the cursor's y and flips its sign on every frame that
     * keyHeld is -100, so the cursor moves by one pixel up and down.
     */
    public static byte      aimDirection      = -1;
    /**
     * Where the current club would carry the ball, in world units. placeTarget sets it from the
     * ball position, club range and aim angle without bounds; moveTarget uses the same math and
     * then clamps it to the course or to the green.
     */
    public static Point     ballTarget;
    /**
     * Drawn by draw while index 6 is 1. update toggles that flag every 500 ms while ballBlinking
     * is true and forces it to 0 otherwise, except in phase 11, where it is left as it is.
     */
    public static short[]   blinkSprite;
    public static boolean   ballBlinking;
    public static long      blinkTime;
    /**
     * View y the camera heads for: in phases 4 and 5 tick moves viewPos.y toward it by at most
     * maxScroll per frame. Scroll keys change it directly and clampScroll centres it on the
     * target; x stays 0.
     */
    public static Point     aimPoint;
    /**
     * Set once phase 6 has shown its score message; only then does phase 6 run the club animation
     * that ends the hole.
     */
    public static boolean   scoreShown;
    /**
     * Shown by phase 6 for every score except two over par.
     */
    protected static String message;
    /**
     * Angle step per aim key press, passed to moveTarget. Holding an aim key grows it, with a cap
     * that depends on the club (see repeatKey); resetAim sets it back to 1.
     */
    public static short     aimStep           = 1;
    /**
     * Set in phase 6 when pendingScore is true; the next pass restarts the club animation and
     * clears it again.
     */
    static boolean          bestPending;
    /**
     * Cleared by loadHole; phase 6 reads it to choose between setting bestPending and marking the
     * club animation finished.
     */
    static boolean          pendingScore;
    /**
     * Replaced in loadHole by the 21 by 21 frame in the row that holeStrokeLimit gives for the
     * hole; drawHint draws it at (154, 1).
     */
    public static short[]   slopeSprite;

    /**
     * The canvas passed to initGame. Every drawing, message, club and screen-state call goes
     * through it, so nothing here works before initGame.
     */
    private static GolfCanvas game;

    /**
     * Tutorial key gates, 12 entries. A digit key passes only when the entry at its digit is true,
     * codes 32 and -5 need entry 11, * and # need entry 5 in handleKey, codes -1 to -4 have their
     * own entries and other negative codes need entry 10. Phases 9 and 10 and the showHint methods
     * set them.
     */
    static       boolean   []tipFlags           = null;
    /**
     * Course size in world units: width is fixed at 704, eleven 16-pixel tiles times four, and
     * height is rowCount * 64.
     */
    public static short worldWidth;
    public static short worldHeight;
    /**
     * Terrain code per 4-pixel cell, four by four cells per tile, so 24 tile rows and 11 tile
     * columns give 96 by 44. loadResources fills it from trn.bin and terrainAt reads it at the
     * ball.
     */
    protected static byte[][] terrainGrid = null;
    /**
     * Pixel offset subtracted in drawTerrain; initGame sets both to 0 and nothing else here
     * changes them.
     */
    public static short cameraX;
    public static short cameraY;
    /**
     * Top left of the green in world units, from the hole record times four. On the green,
     * clampTarget and moveTarget measure the target from this point and use the difference as
     * screen pixels without the >> 2 scaling.
     */
    public static short holeX;
    public static short holeY;
    /**
     * Set once by completeTutorial; after that the tutorial key gates and tip texts no longer
     * apply.
     */
    public static boolean tutorialDone;
    /**
     * True after a scroll key moved aimPoint. Both key handlers clear it on every accepted key
     * before acting, and clampTarget uses it to decide whether to clamp the cursor to the screen
     * and, on the green, whether to shift it by 6.
     */
    static boolean          viewScrolled;
    /**
     * aimPoint as saved after each aim or club change. A swing key first restores aimPoint from it
     * when the player has scrolled away, so the view returns to the target before the swing.
     */
    static short   savedX;
    static short   savedY;
    
    /**
     * Green bounds for moveTarget: three tiles wide and two tall, scaled by << 3, with extra room
     * below.
     */
    private static final int HOLE_TILE_W = 3;
    private static final int HOLE_TILE_H = 2;
    private static final int HOLE_OFFSET_EXTRA = 32;
    
    /**
     * Set after the first phase-7 help screen outside the tutorial and when the course is
     * finished; loadHole clears it, so each hole can show that help again.
     */
    static boolean treesHelpShown;
    
        
    /**
     * Puts holeSprite on its last frame at the ball's position less the view position, 5 pixels up
     * and left. loadHole calls it after loadResources has placed the ball.
     */
    public static final void refreshAim() {    
        GolfGame.holeSprite.frame = (byte) (GolfGame.holeSprite.frameCount - 1);
        GolfGame.holeSprite.setPosition((short) (GolfShotController.ballPos.x  - viewPos.x - 5), (short) (GolfShotController.ballPos.y - viewPos.y - 5));
    }

  
    /**
     * Records the time for the idle prompt in tick, then acts only for 4 and 5; any other value
     * leaves phase unchanged. Both start the ball blinking with the blink sprite on and hide the
     * hole flag. 5 hides both aim markers, while 4 shows aimSprite on terrain type 4 and the
     * cursor sprite on any other terrain.
     */
    public static final void setPhase(byte newPhase) {
        game.lastInputTime = System.currentTimeMillis();
        if ((newPhase == 4) || (newPhase == 5))
        {
            ballBlinking = true;
            
            blinkTime = System.currentTimeMillis();
            blinkSprite[6] = 1;
            // The hole sprite is painted into the buffer here, once; draw and update do not paint
            // it.
            GolfGame.holeSprite.draw(game.bufferGraphics, GameGraphics.images[12]);
            GolfShotController.holeFlagSprite[6] = 0;
            
            phase = newPhase;
             
            if (newPhase == 5) 
            {
                 cursorSprite[6] = 0;
                 GolfGame.aimSprite.visible = false;
            }
            else
            {
                if( GolfShotController.terrainType == 4)
                {
                    GolfGame.aimSprite.visible = true;
                    // Shifted 32 px down for this paint only, then restored so the stored position
                    // does not drift.
                    GolfGame.aimSprite.clipY += 32;
                    GolfGame.aimSprite.draw(game.bufferGraphics, GameGraphics.images[12]);
                    GolfGame.aimSprite.clipY -= 32;
                    cursorSprite[6] = 0;
                }
                else 
                {
                   GolfGame.aimSprite.visible = false;
                   cursorSprite[6] = 1;  
                }
            }
        }
    }

    /**
     * Allocates the fixed-size grids and sprite records and stores the canvas. Must run once
     * before loadHole, tick or any key handler, since they use these arrays and the canvas
     * directly.
     */
    public static final void initGame(GolfCanvas canvas)
    {
        tipFlags = new boolean[12];
        tileMap = new byte[24][11];
        terrainGrid = new byte[96][44];
        
        phase = 1;
        game = canvas;
        viewPos = new Point();
        ballPos =  new Point();
        flagSprite = GameGraphics.makeSpriteInfo(60, 0, 10, 14);
       
        cameraX = 0;
        cameraY = 0;
        cursorSprite = GameGraphics.makeSpriteInfo(25, 17, 13, 8);
        blinkSprite = GameGraphics.makeSpriteInfo(25, 25, 10, 16);
        ballTarget = new Point();
        aimPoint = new Point();
        slopeSprite = GameGraphics.makeSpriteInfo(0, 0 , 21, 21);
    }

    
    public static final void clampScroll()
    {
        // Centres the target vertically, 384 being half the 768-unit window. Example: target y
        // 1000 gives 616, which the cap below then limits.
        short targetScrollY = (short) (ballTarget.y - 384);

        if (targetScrollY < 0)
        {
            targetScrollY = 0;
        }

        // Lowest view top that keeps the window on the course. With 20 rows, worldHeight 1280
        // gives 508, so the 616 above becomes 508. This cap runs after the zero floor, so a course
        // shorter than 772 units yields a negative value.
        short maxScrollY = (short) (worldHeight - 768 - 4);
        if (targetScrollY > maxScrollY)
        {
            targetScrollY = maxScrollY;
        }
        aimPoint.x = 0;
        aimPoint.y = targetScrollY;

    }
    


    /**
     * Converts the ball's world position to pixels, then to 4-pixel cells. Example: x 200 is 50
     * pixels, and 50 / 4 gives cell 12; y 1000 is 250 pixels, cell 62.
     */
    public static final byte terrainAt()
    {
        byte x = (byte) ((GolfShotController.ballPos .x >> 2) / (tileWidth >> 2));
        byte y = (byte) ((GolfShotController.ballPos .y >> 2) / (tileHeight >> 2));

        return terrainGrid[y][x];
    }
   
    
    /**
     * Sets up a hole: resources, hole markers, club and first target, then phase 2 with the view
     * at the top heading for the bottom. Returns false only when loadResources does.
     */
    public static final boolean loadHole(byte hole)
    {
        viewScrolled = false;
        
        GolfGame.clubSprite.frame = 0;
        GolfGame.clubSprite.finished = true;
        
        GolfShotController.ballOffsetY = 0;
        GolfShotController.ballOffsetX = 0;
               
        // strokes, the maps, holeX/holeY, the ball and hole positions and terrainType are all set
        // in here, so every later step depends on it.
        if (!loadResources(hole)) {
            return false;
        }
        
        GolfShotController.shotMarkerSprite[6] = 0;
        GolfShotController.aimMarkerSprite[6] = 0;
        // Hole position relative to the green corner, taken to pixels and back, so it is rounded
        // down to a multiple of 4 world units. These offsets place the hole markers on the green
        // view.
        int screenHoleX = (GolfShotController.holePos .x >> 2) - (holeX >> 2);
        int screenHoleY = (GolfShotController.holePos .y >> 2) - (holeY >> 2);
        screenHoleX <<= 2;
        screenHoleY <<= 2;
        GolfShotController.shotMarkerSprite[4] = (short) (screenHoleX - 4);
        GolfShotController.shotMarkerSprite[5] = (short) (screenHoleY - 48 -1);
        GolfShotController.aimMarkerSprite[4] = (short) (screenHoleX - 4);
        GolfShotController.aimMarkerSprite[5] = (short) (screenHoleY - 1);
        GolfShotController.holeFlagSprite[4] = (short) (screenHoleX - 2 - 1);
        GolfShotController.holeFlagSprite[5] = (short) (screenHoleY - 2);
        GolfShotController.holeFlagSprite[6] = 0;
        // Picks this hole's slope frame: one 21-pixel row of the sheet per holeStrokeLimit value.
        slopeSprite = GameGraphics.makeSpriteInfo(0, 0 + game.holeStrokeLimit[game.holeIndex] * 21, 21, 21);
        GolfShotController.onGreen = false;

        refreshAim();
        GolfGame.holeSprite.frame = (byte) (GolfGame.holeSprite.frameCount - 1);

        // clubIndex 13 must be set before placeTarget, which keeps it unless terrain type 4 forces
        // club 0.
        game.randomizeWind();
        game.clubIndex =  13;
        placeTarget();
        // The view starts at the top and aimPoint at the bottom; phase 2 in tick scrolls down
        // until moveView reports the edge.
        viewPos.x = 0;
        viewPos.y = 0;
        aimPoint.x = 0;
        aimPoint.y = (short) (worldHeight - 768 - 4);
        GolfShotController.computeShotPower();
        GolfShotController.aimPower = GolfShotController.shotPower;
        GolfShotController.holeFlagSprite[6] = 0;
        pendingScore = false;
        
        phase = 2;
        savedX = 0;
        // Where the view returns when a swing key is pressed after scrolling: the target centred,
        // floored at 0 but not capped as clampScroll does.
        savedY = (short) (ballTarget.y - 384);
        if( savedY < 0)
            savedY =0;
        cursorSprite[6] = 0;
        GolfGame.aimSprite.visible = false;
        
        treesHelpShown = false;

        return true;
    }

   
    /**
     * New target, then the view centred on it; finishHole uses this after each shot.
     */
    public static final void prepareShot()
   {
        placeTarget();
        clampScroll();
    }
    
    /**
     * Aims at the angle from computeAimAngle plus a random offset, then sets the target at the
     * club's range. Random.nextInt can be negative and % keeps the sign, so the offset runs from
     * -14 to 14 before normalizeAngle wraps the angle. The target is not clamped here; finishHole
     * follows with moveTarget(0), which clamps it.
     */
    public static final void placeTarget() {
        GolfShotController.computeAimAngle();
        Random rnd = new Random();
        int random = rnd.nextInt() % 15;
        GolfShotController.aimAngle += random;
        GolfShotController.aimAngle = (short) GameGraphics.normalizeAngle(GolfShotController.aimAngle);

        short angle = GolfShotController.aimAngle;
        
        // Terrain type 4 locks the club to 0, and the club keys refuse to change it there.
        if (GolfShotController.terrainType == 4)
        {
            game.clubIndex =  0;

            // The club's range times the 16.16 table value, >> 16, is the target's offset
            // from the ball: range 400 with a table value of 65536 gives 400.
            ballTarget.x = (short) (((long) game.clubs[game.clubIndex].range * GameGraphics.cosTable[angle]) >> 16);
            ballTarget.y = (short) (((long) game.clubs[game.clubIndex].range * GameGraphics.sinTable[angle]) >> 16);
            ballTarget.x += GolfShotController.ballPos.x;
            ballTarget.y += GolfShotController.ballPos.y;
        }
        else
        {
            // Off terrain type 4, a club left at 0 by the previous shot becomes 7 before the range
            // is read.
            if (game.clubIndex == 0)
            {
                game.clubIndex =  7;
            }
            ballTarget.x = (short) (((long) game.clubs[game.clubIndex].range * GameGraphics.cosTable[angle]) >> 16);
            ballTarget.y = (short) (((long) game.clubs[game.clubIndex].range * GameGraphics.sinTable[angle]) >> 16);
            ballTarget.x += GolfShotController.ballPos.x;
            ballTarget.y += GolfShotController.ballPos.y;
        }
    }

    /**
     * Moves the view toward aimPoint.y by at most maxScroll. Example: view 100 and aim 250 moves
     * to 140; aim 120 moves straight to 120. Returns false only when moveView clamped the view at
     * an edge.
     */
    public static final boolean scrollCamera()
    {
        boolean reached = true;
        short distanceToTarget = (short) (aimPoint.y - viewPos.y);

        if (distanceToTarget >= 0)
        {

            if (distanceToTarget <= maxScroll)
            {
                reached = moveView(distanceToTarget);
            }
            else
            {
                reached = moveView(maxScroll);
            }
        }
        else
        {
            if (-distanceToTarget <= maxScroll)
            {

                reached = moveView(distanceToTarget);
            }
            else
            {

                reached = moveView((short) -maxScroll);
            }
        }

        return reached;
    }

  
    /**
     * Adds deltaY to viewPos.y and keeps it within 0 and worldHeight - 772. Returns false when the
     * move was clamped: going down past the limit, or going up to 0 or below, landing on 0 exactly
     * included. Phase 2 relies on that false result to end the fly-over.
     */
    private static boolean moveView(short deltaY)
    {
        boolean done = true;
        short newY = (short) (viewPos.y + deltaY);

        if (deltaY >= 0)
        {
            short maxY = (short) (worldHeight - 768 - 4);
            if (newY <= maxY)
            {
                viewPos.y = newY;
            }
            else
            {
                viewPos.y = maxY;
                done = false;
            }
        }
        else
        {
            if (newY <= 0)
            {
                viewPos.y = 0;
                done = false;
            }
            else
            {
                viewPos.y = newY;
            }
        }

        return done;
    }

    /**
     * Draws only the tile rows under the window. Example: viewPos.y 400 is 100 pixels, so rows run
     * from 100 / 16 = 6 to (400 + 768) >> 2 = 292, / 16 = 18, each with 11 columns of 16 pixels.
     */
    public static final void drawTerrain() {
        game.bufferGraphics.setClip(0, 0, 176, 208);
        game.bufferGraphics.clipRect(0, 0, 176, 192);

        short startingRow = (short) ((viewPos.y >> 2) / tileHeight);
        short endingRow = (short) (((viewPos.y + 768) >> 2) / tileHeight);

        for (short i = startingRow; i <= endingRow; i++)
        {
            for (short j = 0; j <= 10; j++)
            {

                short currentX = (short) (j << 4);
                // Row's screen y is its pixel top less the view's pixel offset, so the first row
                // may start above the screen.
                short currentY = (short) ((i << 4) - (viewPos.y >> 2));
                
                game.bufferGraphics.setClip(0, 0, 176, 208);
                // Each cell is clipped to 16 by 16 and the whole tileset is drawn shifted so the
                // tile at column index % 4, row index / 4 lands in it. Anchor 20 is TOP | LEFT.
                game.bufferGraphics.clipRect(currentX, currentY, 16, 16);
                game.bufferGraphics.drawImage(GameGraphics.images[14], currentX - cameraX -((tileMap[i][j] % 4)<< 4) , currentY  - cameraY -((tileMap[i][j] / 4)<< 4) , 20);
            }
        }
        
        // Clip returns to the full screen for the drawing that follows.
        game.bufferGraphics.setClip(0, 0, 176, 208);
        game.bufferGraphics.clipRect(0, 0, 176, 208);
        
        // DRAW BORDERS
        game.bufferGraphics.setColor(0);
        game.bufferGraphics.drawRect(0, 0, 175, 207);


    }
    
    /**
     * Draws the SLOPE label and this hole's slope frame at (154, 1). Both branches are the same,
     * so it draws on the green, and off the green unless screenState is 7. update calls it only on
     * the green once the club animation has finished and the phase is not 6.
     */
    static final void drawHint()
    {
        if (GolfShotController.onGreen ) {
            slopeSprite[4] = 154;
            slopeSprite[5] = 1;
            GameGraphics.drawText("SLOPE", 105,8);
            GameGraphics.drawSprite( slopeSprite, slopeSprite[4], slopeSprite[5], GameGraphics.images[2]); 
        } else if( game.screenState != 7){
            slopeSprite[4] = 154;
            slopeSprite[5] = 1;
            GameGraphics.drawText("SLOPE", 105,8);
            GameGraphics.drawSprite( slopeSprite, slopeSprite[4], slopeSprite[5], GameGraphics.images[2]); 
        }
    }
              
    /**
     * Paints the overlays in order: blink sprite, aim sprite, hole flag and cursor, then a black
     * border. The aim sprite and hole flag are drawn 32 pixels below their stored y, and the
     * cursor only off the green.
     */
    public static final void draw(DirectGraphics g)
    {       
        if (blinkSprite[6] == 1)
            GameGraphics.drawSprite( blinkSprite, blinkSprite[4], blinkSprite[5], GameGraphics.images[12]);

        if (GolfGame.aimSprite.visible)
        {
            // Same 32-pixel shift as in setPhase, undone right after the paint.
            GolfGame.aimSprite.clipY += 32;
            GolfGame.aimSprite.draw(game.bufferGraphics, GameGraphics.images[12]);
            GolfGame.aimSprite.clipY -= 32;
        }

        if (GolfShotController.holeFlagSprite[6] == 1)
        {
            GameGraphics.drawSprite(GolfShotController.holeFlagSprite,GolfShotController.holeFlagSprite[4],(short) (GolfShotController.holeFlagSprite[5] + 32),GameGraphics.images[12] );

        }
        if (cursorSprite[6] == 1 && !GolfShotController.onGreen)
            GameGraphics.drawSprite( cursorSprite, cursorSprite[4], cursorSprite[5], GameGraphics.images[12]);

         // DRAW BORDERS
        game.bufferGraphics.setColor(0);
        game.bufferGraphics.drawRect(0, 0, 175, 207);

	}

    /**
     * Draws one frame. Off the green the tile map goes first; on the green it is skipped. Then
     * come flag and resting ball, cursor placement, blink timing, overlays, hint, HUD and the
     * phase panel. tick calls this last, after the phase step.
     */
    public static final void update()
    {
        if (!GolfShotController.onGreen)
            drawTerrain();

        // The flag sits 5 pixels left of and 13 above the hole's pixel position relative to the
        // view.
        flagSprite[4] = (short) ((GolfShotController.holePos.x >> 2) - (viewPos.x >> 2)  - 5);
        flagSprite[5] = (short) ((GolfShotController.holePos.y >> 2) - (viewPos.y >> 2)  - 10 - 3);
        
        if (flagSprite[6] == 1)
        {
            GameGraphics.drawSprite(flagSprite, flagSprite[4], flagSprite[5], GameGraphics.images[12]);
        }

        GolfShotController.drawRestingBall(viewPos);

        // Phase 6 leaves the cursor where it was.
        if(phase != 6 ) {
            clampTarget();
        }
        
        // Phase 11 freezes the blink. Otherwise the sprite toggles every 500 ms while
        // ballBlinking.
        if( phase != 11){
			if (ballBlinking)
			{
				if (System.currentTimeMillis() - blinkTime > 500)
				{
					blinkSprite[6] = blinkSprite[6] == 1 ? (short) 0 : (short) 1;
					blinkTime = System.currentTimeMillis();
				}
			}
			else
				blinkSprite[6] = 0;
        }

        draw(game.directGraphics);

        if (GolfShotController.onGreen && GolfGame.clubSprite.finished && phase != 6)
        {
            drawHint();
        }

        game.drawHud();

        // Only phases 6, 7 and 8 add a panel on top of the HUD.
        switch (phase)
        {
            case 6:
            {   
                // While the club animation runs, images[4] is drawn into four 69-pixel squares at
                // x 19 and 87, y 35 and 103, each with a DirectGraphics transform: 180 rotates it
                // half a turn, 16384 flips it vertically, 8192 flips it horizontally and 0 leaves
                // it as is.
                if( GolfGame.clubSprite.finished == false){
                    // four mirrored quarters of the same image
                    game.bufferGraphics.setClip(0, 0, 176, 208);
                    game.bufferGraphics.clipRect(19, 35, 69, 69);
                    game.directGraphics.drawImage(GameGraphics.images[4], 19, 35, Graphics.TOP | Graphics.LEFT, 180 );
                    game.bufferGraphics.setClip(0, 0, 176, 208);
                    game.bufferGraphics.clipRect(0, 0, 176, 208);
                    
                    game.bufferGraphics.setClip(0, 0, 176, 208);
                    game.bufferGraphics.clipRect(87, 35, 69, 69);
                    game.directGraphics.drawImage(GameGraphics.images[4], 87, 35,Graphics.TOP | Graphics.LEFT, 16384);
                    game.bufferGraphics.setClip(0, 0, 176, 208);
                    game.bufferGraphics.clipRect(0, 0, 176, 208);
                    
                    game.bufferGraphics.setClip(0, 0, 176, 208);
                    game.bufferGraphics.clipRect(87, 103, 69, 69);
                    game.directGraphics.drawImage(GameGraphics.images[4], 87, 103,Graphics.TOP | Graphics.LEFT, 0);
                    game.bufferGraphics.setClip(0, 0, 176, 208);
                    game.bufferGraphics.clipRect(0, 0, 176, 208);
                    
                    game.bufferGraphics.setClip(0, 0, 176, 208);
                    game.bufferGraphics.clipRect(19, 103, 69, 69);
                    game.directGraphics.drawImage(GameGraphics.images[4], 19, 103,Graphics.TOP | Graphics.LEFT, 8192);
                    game.bufferGraphics.setClip(0, 0, 176, 208);
                    game.bufferGraphics.clipRect(0, 0, 176, 208);
              
                    GolfGame.clubSprite.draw(game.bufferGraphics, GameGraphics.images[13]);
                }
                break;
            }
            case 7:
            {

                // Phases 7 and 8 share a 61 by 78 white panel at (57, 54) with a one-pixel black
                // frame; only the picture and the animated sprite differ.
                game.bufferGraphics.setColor(0xffffff);
                game.bufferGraphics.fillRect(57, 54, 61, 78);
                game.bufferGraphics.setColor(0);
                game.bufferGraphics.drawRect(56, 53, 63, 80);

                game.bufferGraphics.setClip(0, 0, 176, 208);
                game.bufferGraphics.clipRect(57, 54, 61, 78);
                game.bufferGraphics.drawImage(GameGraphics.images[15], 57, 54, Graphics.TOP | Graphics.LEFT);
                game.bufferGraphics.setClip(0, 0, 176, 208);
                game.bufferGraphics.clipRect(0, 0, 176, 208);

                GolfGame.handSprite.draw(game.bufferGraphics, GameGraphics.images[7]);

                return;
            }

            case 8:
            {

                game.bufferGraphics.setColor(0xffffff);
                game.bufferGraphics.fillRect(57, 54, 61, 78);
                game.bufferGraphics.setColor(0);
                game.bufferGraphics.drawRect(56, 53, 63, 80);

                game.bufferGraphics.setClip(0, 0, 176, 208);
                game.bufferGraphics.clipRect(57, 54, 61, 78);
                game.bufferGraphics.drawImage(GameGraphics.images[6], 57, 54, Graphics.TOP | Graphics.LEFT);
                game.bufferGraphics.setClip(0, 0, 176, 208);
                game.bufferGraphics.clipRect(0, 0, 176, 208);

                GolfGame.armSprite.draw(game.bufferGraphics, GameGraphics.images[5]);

                // Sound 7 plays on each frame that the arm animation is on frame 6.
                if (GolfGame.armSprite.frame == 6)
                {
                    Sfx.playSfx(7);
                    return;
                }

                break;
            }
            default:
                break;
        }
    }


    /**
     * Turns the aim by dir steps and puts the target at the club's range along it. Off the green
     * it is kept on the course, on the green inside the green box. Clamping slides the point back
     * along the aim line: when x is clamped, y becomes ballY + dY * (newX - ballX) / dX, and
     * clamping y recomputes x the same way.
     */
    public static final void moveTarget(int dir)
    {
        int angle = GameGraphics.normalizeAngle(GolfShotController.aimAngle + dir);

        int dX = (((game.clubs[game.clubIndex].range * GameGraphics.cosTable[angle]) >> 16));
        int newX = (GolfShotController.ballPos.x + dX);
        int dY = ((game.clubs[game.clubIndex].range * GameGraphics.sinTable[angle]) >> 16);
        int newY = (GolfShotController.ballPos.y + dY);

         //CLAMP TARGET TO MAP AREA
        if( GolfShotController.onGreen ) { 
            // right is holeX + 384, (3 * 16) << 3, and bottom is holeY + 256 + 32 + 27 = holeY +
            // 315; y may run from holeY - 32 to bottom + 14.
            int right = holeX + (HOLE_TILE_W * tileWidth << 3) ;
            int bottom = holeY + (HOLE_TILE_H * tileWidth << 3) + HOLE_OFFSET_EXTRA + 27 ;

		    if( newX < holeX ) {
				newX = holeX;
				newY = GolfShotController.ballPos.y;
				if( dX != 0 )
					newY += dY * (newX - GolfShotController.ballPos.x) / dX;
            } else if( newX >= right ) {
				// Example: ball (100, 100), offset (200, 100) and right edge 250: x becomes 249
				// and y 100 + 100 * 149 / 200 = 174, so the target stays on the aim line.
				newX = right - 1;
				newY = GolfShotController.ballPos.y;
				if( dX != 0 )
                    newY += dY * (newX - GolfShotController.ballPos.x) / dX;
            }
	    
			if( newY <holeY - 32) {
				newY = holeY - 32;
				newX = GolfShotController.ballPos.x;
				if( dY != 0 )
				    newX += dX * (newY - GolfShotController.ballPos.y) / dY;
			} else if( newY >= bottom + 15 ) {
				newY = bottom + 15 - 1;
				newX = GolfShotController.ballPos.x;
				if( dY != 0 )
				    newX += dX * (newY - GolfShotController.ballPos.y) / dY;
            }
        } else {
            // Off the green, x below 5 snaps to 0 and x at or past worldWidth to worldWidth - 1,
            // with y moved along the line; y is then handled the same way against 0 and
            // worldHeight.
            if( newX - 5 < 0) {
                newX = 0;
                newY = GolfShotController.ballPos.y + dY * (newX - GolfShotController.ballPos.x) / dX;
            } else if( newX >= worldWidth ) {
                newX = worldWidth -1;
                newY = GolfShotController.ballPos.y + dY * (newX - GolfShotController.ballPos.x) / dX;
            }
            
            if( newY - 5 < 0) {
                newY = 0;
                newX = GolfShotController.ballPos.x + dX * (newY - GolfShotController.ballPos.y) / dY;
            } else if( newY >= worldHeight ) {
                newY = worldHeight -1;
                newX = GolfShotController.ballPos.x + dX * (newY - GolfShotController.ballPos.y) / dY;
            } 
        }
        
        // aimAngle changes only here, after clamping, so with dir 0 the call just recomputes and
        // clamps the target for a new club or ball position.
        GolfShotController.aimAngle = (short) angle;
        ballTarget.x = (short) newX;
        ballTarget.y = (short) newY;
    }

   
    /**
     * Turns ballTarget into a screen position and places aimSprite on the green or the cursor
     * sprite off it. On the green the offset from holeX/holeY is used as pixels; off it, both
     * points are scaled by >> 2 and the view is subtracted.
     */
    public static final void clampTarget()
   {
        int drawX = 0, drawY = 0;
        
        if (GolfShotController.onGreen ){
            drawX = ballTarget.x - holeX;
            drawY = ballTarget.y - holeY;
        } else {
            drawX = (ballTarget.x >> 2) - (viewPos.x >> 2);
            drawY = (ballTarget.y >> 2) - (viewPos.y >> 2);
        }

        // The cursor is clamped to the screen only while aiming in phase 4 on screenState 0
        // without a scroll, in screenState 1, or while the arm animation runs; otherwise the
        // position is left unclamped.
        if ((game.screenState == 0 
        && phase == 4 
        && viewScrolled == false
        && phase != 10) 
        || game.screenState == 1
        || GolfGame.armSprite.finished == false)
        {
            if( GolfShotController.onGreen ) {

                // Green bounds: y under -21 snaps to -32 and over 155 to 144, else it is raised by
                // 6; x under 4 snaps to 0, over 163 to 163, else it moves left by 6.
                if(drawY < -21 ) {
                    drawY = -32;
                } else if ( drawY  > 155 ) { 
                    drawY = 144;
                } else {
                    drawY -= 6;
                }
                if(drawX < 4 ) {
                    drawX = 0;
                } else if( drawX  > 176 - 13 ) { 
                    drawX = 176 - 13 ;
                }else {
                    drawX -= 6;
                }
                
            } else {

	            // Course bounds: y from 0 to 179 and x from 0 to 163, 13 pixels short of the
	            // 176-pixel width.
	            if(drawY < 8 ) {
		            drawY = 0;
	            } else if ( drawY  > 179) { 
                    drawY = 179;
	            }

    	        if(drawX < 4 ) {
		            drawX = 0;
                } else if( drawX  > 176 - 13 ) { 
                    drawX = 176 - 13 ;
                }
            }
        } 
        
        
        // On the green, phase 4 after a scroll and phase 5 move the sprite 6 pixels up and left
        // with no clamping.
        if( (phase == 4 && viewScrolled ) || phase == 5  ){
            if( GolfShotController.onGreen ) {
                drawY -= 6;
                drawX -= 6;
            }
        }

        if (GolfShotController.onGreen)
        {
            GolfGame.aimSprite.setPosition((short) drawX, (short) drawY);
        } else {
            
            // Off the green the cursor is drawn 6 left once it is more than 6 pixels from the left
            // edge and 8 up once more than 8 from the top, so near those edges it is drawn
            // unshifted; the y also gets the aimDirection bob.
            int offsetX = 0;            
            if( drawX > 6 )
                offsetX = 6;
            cursorSprite[4] = (short) (drawX - offsetX);
            
            int offsetY = 0; 
            if( drawY > 8 )
                offsetY = 8;           
            cursorSprite[5] = (short) (drawY - 1 * aimDirection - offsetY);
            
        }

        // keyHeld -100 flips the bob direction once per frame.
        if (game.keyHeld == -100)
        {
            aimDirection *= -1;
        }
    }

  
    /**
     * Key repeat for the profile-2 layout. Aim keys accelerate, scroll keys grow scrollStep,
     * and the key is then handled again.
     */
    public static final void repeatKey()
    {
        if (game.keyHeld == '2' || game.keyHeld == '9' || game.keyHeld == -3
                || game.keyHeld == -4)
        {
            // Each repeat adds (14 - clubIndex) / 5 + 1. With club 0 the step grows by 3: 1, 4, 7,
            // 10, 13, then 16 is capped to 15. With club 13 it grows by 1 and the cap holds it at
            // 2.
            aimStep += (14 - game.clubIndex)
                    / 5 + 1;
            if (aimStep > 14 - game.clubIndex)
            {
                aimStep = (short) (15 - game.clubIndex);
            }

            dispatchKey(game.keyHeld);
        }

        // Phase 5 repeats every scroll key, codes -1 and -2 included; phase 4 below repeats only
        // the digit scroll keys, since -1 and -2 change clubs there.
        if ((phase == 5) && (game.keyHeld == '3' 
            || game.keyHeld == '8' || game.keyHeld == '4' 
            || game.keyHeld == '7' || game.keyHeld == -1 || game.keyHeld == -2))
        {
            scrollStep++;
            dispatchKey(game.keyHeld);
        }

        if ((phase == 4) 
            && (game.keyHeld == '3' 
            || game.keyHeld == '8' || game.keyHeld == '4' || game.keyHeld == '7'))
        {
            scrollStep++;
            dispatchKey(game.keyHeld);
        }
    }

    /**
     * Called for held keys; picks the repeat rules that match the key layout dispatchKey uses.
     */
    public static final void handleInput()
    {
        if (GolfCanvas.profile == 2)
        {
            repeatKey();
        }
        else
        {
            handleInputAlt();
        }
    }

   
    /**
     * Key repeat for the other layout, with the same rules as repeatKey.
     */
    public static final void handleInputAlt() {
        if (game.keyHeld == '4' || game.keyHeld == '6' 
            || game.keyHeld == -3 || game.keyHeld == -4) {
            aimStep += (14 - game.clubIndex) / 5 + 1;
            if (aimStep > 14 - game.clubIndex) {
                aimStep = (short) (15 - game.clubIndex);
            }

            dispatchKey(game.keyHeld);
        }

        if ((phase == 5) 
            && (game.keyHeld == '2' || game.keyHeld == '8'
                || game.keyHeld == -1 || game.keyHeld == -2)) {
            scrollStep++;
            dispatchKey(game.keyHeld);
        }
        
        if ((phase == 4) 
            && (game.keyHeld == '2' || game.keyHeld == '8')) {
            scrollStep++;
            dispatchKey(game.keyHeld);
        }
    }

  
    /**
     * Restores the aim and scroll steps that key repeat grows.
     */
    public static final void resetAim()
    {
        aimStep = 1;
        scrollStep = 20;
    }

  
    /**
     * Layout used when profile is 2. 2/9 and left/right aim; 3/8 and 4/7 scroll; 1/0 change
     * clubs; *, # and fire swing; 5/6 open help. Pad up/down scroll in phase 5 and change clubs in
     * phase 4.
     */
    protected static final void handleKey(int keycode)
    {
        // Only phases 4 and 5 take keys.
        if (phase != 4 && phase != 5 ) 
            return;
         
        // In the tutorial, until it is done, a key passes only when its tipFlags gate is open, and
        // a gated key is dropped before any tip or action. Once tutorialDone is set, a key only
        // clears the scrolling tip text if it is still showing, then goes on.
        if( game.tutorial )  {
            if( tutorialDone && game.scrolling) {
                game.clearScroll();
            } else if( !tutorialDone ) {
            	if( keycode< 0 ) {
            	    switch( keycode ) {
            	        case -5: 
            	            if (tipFlags[11] == false) 
            	                return;
            	            break;
            	        case -4:
            	            if( tipFlags[9] ) break;
            	            return;
            	        case -3:
            	            if( tipFlags[2] ) break;
            	            return;
            	        case -2:
                	        if( tipFlags[4] || tipFlags[7] ||tipFlags[0] ) break;
                	        return;
            	        case -1:
                	        if( tipFlags[3] || tipFlags[8] ||tipFlags[1] ) break;
                	        return;
        	            default:
        	                if (tipFlags[10] == false)
        	                    return;
        	                break;
                	} 
            	} else {
            	    // Codes 168 and 169 are always dropped here; digits use the entry at their
            	    // value, and any code outside '0' to '0' + 11 is dropped.
            	    if (keycode == 168 || keycode == 169) {
            	        return;
            	    } else if ( keycode == 32) {
            	        if (tipFlags[11] != true) {
            	            return;
            	        }
            	    } else if ( keycode == '*' || keycode == '#') {
            	        if (tipFlags[5] != true) {
            	            return;
        	            }
            	    } else if( keycode-'0' > tipFlags.length -1 || keycode-'0' < 0) {
            	        return;
            	    } else if( !(tipFlags[keycode-'0']))  {
            	        return; 
        	        }
        	    }
            }
        } 
        
        // Tips react to the accepted key before it is acted on.
        showHintDispatch(keycode);

    	// A swing key after scrolling away first brings aimPoint back to savedX/savedY. In phase 4
    	// that uses up the press, so the swing needs a second press; in phase 5 the key goes on.
    	if (( keycode == '*' ||  keycode == '#' || keycode == -5 )
		    && (aimPoint.x != savedX 
		    || aimPoint.y != savedY)) {
		        aimPoint.x = savedX;
		        aimPoint.y = savedY;
		        if( phase == 4 ) 
		            return;
	    }
	        
        // Each accepted key redraws and clears viewScrolled, so clampTarget sees the flag only
        // when the latest key scrolled.
        game.refresh();
        viewScrolled = false;
        
         //SCROLL MAP
        if( keycode != -7 
        && ( phase == 5 || phase == 4)) {
            // Key -7 skips this block and reaches the options case. Keys 3 and 8, and -1 in phase
            // 5, scroll up.
            if( keycode == '3' || keycode == '8' 
                || (keycode == -1 && phase == 5 )) 
            {
                // aimPoint.y drops by scrollStep and tick moves the view after it.
                aimPoint.y -= scrollStep;
                // Going up, hitting 0 returns before viewScrolled is set.
                if( aimPoint.y < 0 ) {
                    aimPoint.y = 0;
                    return;
                }
                viewScrolled = true;
                return;
            }
            
            // Scrolling down stops at worldHeight - 772, the last view top that keeps the window
            // on the course.
            if( keycode == '4' || keycode == '7' || (keycode == -2 && phase == 5 )) 
            {
                aimPoint.y += scrollStep;
                short limit = (short) (worldHeight - 768 - 4);
                if( aimPoint.y >= limit) {
                    aimPoint.y = limit;
                } 
                viewScrolled = true;
                return;
            }
            
            // The help keys open screenState 7 and remember the current screen; Aim.selected is 0
            // in phase 5 and 1 in phase 4.
            if ( (keycode == '5' || keycode == '6') && game.screenState != 7 ) {
                game.returnState = game.screenState;
                if( phase == 5 )
                     Aim.selected = 0;
                else    
                    Aim.selected = 1;   
                Aim.armed = true;
                game.screenState = 7;
                game.refresh();
            } else if (phase == 5) {
                // In phase 5 any other key ends the course view: the club prompt is shown,
                // setPhase(4) sets up the sprites, and phase 10 lets tick show tips or help before
                // returning to 4. So in phase 5 the switch is reached only by -7 and by help keys,
                // which return there because help is now open.
                Sfx.playMusic(3);
                game.setMessage(0, "SELECT",1, 70);
                game.setMessage(1, "CLUB", 1, 92);
                game.setMessage(2, "PRESS 5 FOR HELP", 0, 118);
                if( OptionsMenu.moveAllowed )
                    OptionsMenu.setCursor((byte) 6 );
                setPhase((byte) 4);
                phase = 10;
                clampScroll();
                game.refresh();
                return;
            }
        }
        
        switch (keycode)
        {
             // OPTIONS
            case -50:
            case -10:
            case -7:
            case -6:
                // Options keys open screenState 4 and forward the key to OptionsMenu; returnState
                // 0 is where that screen goes back to.
                game.returnState = 0;
                game.screenState = 4;
                OptionsMenu.handleKey(keycode);
                break;

             // START THE SWING
            case -5:
            case 32:
            case '#':
            case '*':
                // The shoot prompt opens and GolfGame's own phase moves on; phase here is left
                // unchanged.
                Sfx.playMusic(3);
                game.openShootPrompt();
                GolfGame.phase = GolfGame.PHASE_AWAITING;
                game.refresh();
                return;

             // ROTATE AIM
            case '9':
            case -4:
                // Aim turns by aimStep, the view recentres on the new target off the green, and
                // the result becomes the saved view.
                moveTarget((int) aimStep);
                if( !GolfShotController.onGreen )
                    clampScroll();
                savedX = aimPoint.x;
                savedY = aimPoint.y;                    
                return;

             // ROTATE AIM BACK
            case '2':
            case -3:
                moveTarget( -aimStep );
                if( !GolfShotController.onGreen )
                    clampScroll();
                savedX = aimPoint.x;
                savedY = aimPoint.y;
                return;

             // DECREASE CLUB
            case '1':
            case -2:
            {
                // Club down. On terrain type 4 the club stays at 0. Elsewhere club 0 is not kept:
                // stepping down from 1 lands on 0, which is put back to 1 with sound 6.
                if (GolfShotController.terrainType == 4)
                {
                   return;
                }
                
                if (game.clubIndex == 0)
                {
                    Sfx.playMusic(6);
                    return;
                }
                else
                {
                    if ((game.clubIndex - 1 >= 0))
                        game.clubIndex -= 1;
                    
                    if( GolfShotController.terrainType != 4 && game.clubIndex == 0) {
                        game.clubIndex = 1;
                        Sfx.playMusic(6);
                    }
                    else
                        Sfx.playMusic(4);
                }
                // dir 0 keeps the angle and recomputes the target at the new club's range.
                moveTarget(0);
             
                if( !GolfShotController.onGreen )
                    clampScroll();
                savedX = aimPoint.x;
                savedY = aimPoint.y;
                return;
            }

             // INCREASE CLUB
            case '0':
            case -1:
            {
                // Club up stops at the last club, with sound 6 at the end.
                if (GolfShotController.terrainType == 4)
                {
                    return;
                }
                if (game.clubIndex == game.clubs.length -1)
                {
                    Sfx.playMusic(6);
                    return;
                }
                else
                {
                    Sfx.playMusic(5);
                    if ((game.clubIndex + 1 <= game.clubs.length - 1))
                        game.clubIndex += 1;
                }
                moveTarget(0);
                if( !GolfShotController.onGreen )
                    clampScroll();
                savedX = aimPoint.x;
                savedY = aimPoint.y;
                return;
            }

             // HELP
            case '5':
            case '6':
                // Help from the switch returns at once if help is already open.
                if( game.screenState == 7) 
                    return;
                game.returnState = game.screenState;
                Aim.armed = true;
                if( phase == 5 )
                     Aim.selected = 0;
                else    
                    Aim.selected = 1;        

                game.screenState = 7;
                game.refresh();
                return;

            default:
                break;
        }
    }

   
    /**
     * Routes a key to the layout of the active profile; the repeat methods come back through here
     * too.
     */
    protected static final void dispatchKey(int keycode)
    {
        if (GolfCanvas.profile == 2)
        {
            handleKey(keycode);
        }
        else
        {
            handleKeyPad(keycode);
        }
    }

   
    /**
     * Layout for other profiles. 4/6 and left/right aim; 2/8 scroll; 1/3 change clubs; 5 and
     * fire swing; 0 opens help. Otherwise the same rules as handleKey.
     */
    protected static final void handleKeyPad(int keycode)
    {
         // DISABLE UNUSED BUTTONS
        if (phase != 4 && phase != 5 ) {
            return;
        }
        
        // Same tutorial gate as handleKey with this layout's entries: -4 needs entry 6, -3 entry
        // 4, -2 entry 8 or 3 and -1 entry 2 or 1. * and # have no case of their own and fail the
        // digit range test ('*' - '0' is -6), so they are dropped.
        if( game.tutorial ) {
            if( tutorialDone && game.scrolling ) {
                game.clearScroll();
            } else if( !tutorialDone ) {
            	if( keycode< 0 ) {
            	    switch( keycode ) {
            	        case -5: 
            	            if (tipFlags[11] == false) 
            	                return;
            	            break;
            	        case -4:
            	            if( tipFlags[6] ) break;
            	            return;
            	        case -3:
            	            if( tipFlags[4] ) break;
            	            return;
            	        case -2:
                	        if( tipFlags[8] || tipFlags[3] ) break;
                	        return;
            	        case -1:
                	        if( tipFlags[2] || tipFlags[1] ) break;
                	        return;
        	            default:
        	                if (tipFlags[10] == false)
        	                    return;
        	                break;
                	} 
            	} else {
            	    if (keycode == 168 || keycode == 169) {
            	        return;
            	    } else if( keycode == 32 ) {
            	        if (tipFlags[11] != true)
            	            return;
            	    } else if( keycode-'0' > tipFlags.length -1 || keycode-'0' < 0) {
            	        return;
            	    } else if( tipFlags[keycode-'0'] != true )  {
            	        return;
        	        }
        	    }
            }
        } 
        
        showHintDispatch(keycode);
        
    	// Key 5 or -5 after scrolling restores the saved view, as in handleKey.
    	if (( keycode == '5' ||  keycode == -5 )
		    && (aimPoint.x != savedX 
		    || aimPoint.y != savedY)) {
		        aimPoint.x = savedX;
		        aimPoint.y = savedY;
		        if( phase == 4 ) 
		            return;
	    }
	        
        game.refresh();
        viewScrolled = false;
        if( keycode != -7 
        && ( phase == 5 || phase == 4)) {
            // Key 2, or -1 in phase 5, scrolls up; key 8, or -2 in phase 5, scrolls down.
            if( keycode == '2' 
                || (keycode == -1 && phase == 5 )) 
            {
                aimPoint.y -= scrollStep;
                if( aimPoint.y < 0 ) {
                    aimPoint.y = 0;
                    return;
                }
                
                viewScrolled = true;
                return;
            }
            
            if( keycode == '8' || (keycode == -2 && phase == 5 )) 
            {
                aimPoint.y += scrollStep;
                short limit = (short) (worldHeight - 768 - 4);
                if( aimPoint.y >= limit) {
                    aimPoint.y = limit;
                } 
                viewScrolled = true;
                return;
            }
            // Key 0 opens help here; in phase 5 any other key moves to the club step, as in
            // handleKey.
            if (keycode == '0' && game.screenState != 7)
            {
                game.returnState = game.screenState;
                if( phase == 5)
                     Aim.selected = 0;
                else    
                    Aim.selected = 1;   
                Aim.armed = true;
                game.screenState = 7;
                game.refresh();
            }
             else if (phase == 5 ) {
                
                Sfx.playMusic(3);
                game.setMessage(0,"SELECT", 1 , 70 );
                game.setMessage(1, "CLUB", 1 , 92 );
                game.setMessage(2, "PRESS 0 FOR HELP",0, 118 );
                if( OptionsMenu.moveAllowed )
                    OptionsMenu.setCursor((byte) 6 );
                setPhase((byte) 4);
                phase = 10;
                clampScroll();
                game.refresh();
                return;
            }
        }
        
        // Same actions as handleKey's switch, with this layout's keys.
        switch (keycode)
        {
             // OPTIONS
            case -50:
            case -10:
            case -7:
            case -6:
                game.returnState = 0;
                game.screenState = 4;
                OptionsMenu.handleKey(keycode);
                break;

             // START THE SWING
            case -5:
            case 32:
            case '5':
                Sfx.playMusic(3);
                game.openShootPrompt();
                GolfGame.phase = GolfGame.PHASE_AWAITING;
                game.refresh();
                return;

             // ROTATE AIM
            case '6':
            case -4:
                moveTarget((int) aimStep);
                if( !GolfShotController.onGreen )
                    clampScroll();
                savedX = aimPoint.x;
                savedY = aimPoint.y;
                return;

             // ROTATE AIM BACK
            case '4':
            case -3:
                moveTarget( -aimStep );
                if( !GolfShotController.onGreen)
                    clampScroll();
                savedX = aimPoint.x;
                savedY = aimPoint.y;
        
                return;

             // DECREASE CLUB
            case '1':
            case -2:
            {
                // Terrain type 4 keeps club 0, and club 0 elsewhere is put back to 1.
                if (GolfShotController.terrainType == 4)
                {
                    return;
                }
                if (game.clubIndex == 0)
                {
                    Sfx.playMusic(6);
                    return;
                }
                else
                {
                    if ((game.clubIndex - 1 >= 0))
                        game.clubIndex -= 1;
                    
                    if( GolfShotController.terrainType != 4 && game.clubIndex == 0) {
                        game.clubIndex = 1;
                        Sfx.playMusic(6);
                    }
                    else
                        Sfx.playSfx(4);
                }
                moveTarget(0);
             
                if( !GolfShotController.onGreen )
                    clampScroll();
                savedX = aimPoint.x;
                savedY = aimPoint.y;
                return;
            }

             // INCREASE CLUB
            case '3':
            case -1:
            {
                if (GolfShotController.terrainType == 4)
                {
                    return;
                }
                if (game.clubIndex == game.clubs.length -1)
                {
                    Sfx.playMusic(6);
                    return;
                }
                else
                {
                    Sfx.playSfx(5);
                    if ((game.clubIndex + 1 <= game.clubs.length - 1))
                        game.clubIndex += 1;
                }
                moveTarget(0);
                if( !GolfShotController.onGreen )
                    clampScroll();
                savedX = aimPoint.x;
                savedY = aimPoint.y;
                return;
            }

             // HELP
            case '0':
                // Returns at once if help is already open; otherwise opens it with the same Aim
                // settings as above.
                if( game.screenState == 7) 
                    return;
	            game.returnState = game.screenState;
	
                Aim.armed = true;
                if( phase == 5 )
                     Aim.selected = 0;
                else    
                    Aim.selected = 1;        
                game.screenState = 7;
                game.refresh();
                return;

            default:
                break;
        }
    }

    
    /**
     * Per-frame driver: advances the aim sprite, runs the step for the current phase, then draws
     * through update. Phase 6 returns early once the scorecard is set up, which skips update for
     * that frame.
     */
    public static final void tick()
    {
        long time = System.currentTimeMillis();
        GolfGame.aimSprite.advance(time);
        
        switch (phase)
        {
            // Fly-over: the view moves down maxScroll units per frame with HOLE and PAR shown;
            // when moveView reports the bottom, the course-view step begins.
            case 2:
            {
                if (!moveView((short) maxScroll))
                {
                    // setPhase(5) sets up the sprites, then phase 9 lets tick show tips or help
                    // before phase 5.
                    setPhase((byte) 5);
                    phase = 9;
                    game.refresh();
                    game.setMessage(0, "VIEW", 1, 70);
                    game.setMessage(1, "COURSE", 1, 92);
                    if (GolfCanvas.profile == 2)
                    {
                        game.setMessage(2, "PRESS 5 FOR HELP", 0, 118);
                    }
                    else
                    {
                        game.setMessage(2, "PRESS 0 FOR HELP", 0, 118);
                    }
                    if (OptionsMenu.moveAllowed)
                        OptionsMenu.setCursor((byte) 5);
                    cursorSprite[6] = 1;
                    GameGraphics.drawSprite(cursorSprite, cursorSprite[4], cursorSprite[5], GameGraphics.images[12]);
                }
                else
                {
                    // holeIndex counts from 0, so the first hole shows as HOLE 1.
                    game.setMessage(0, "HOLE " + (game.holeIndex + 1), 1, 80);
                    game.setMessage(1, "PAR " + game.holePar[game.holeIndex], 0, 107);
                }
                game.needsRedraw = false;
                break;
            }

            case 3:
            {
                // Each frame goes to GolfShotController.updateFrame.
                GolfShotController.updateFrame();
                break;
            }

            case 4:
            case 5:
            { 
                // Outside the tutorial, 10 seconds after lastInputTime the prompt naming this
                // layout's swing key appears, and the timer restarts.
                if( !game.tutorial && time - game.lastInputTime >= 10000) {
                    game.lastInputTime = time;
                    game.setMessage(0, GolfCanvas.profile == 2 ? "PRESS *" : "PRESS 5", 1,77);
                    game.setMessage(1, "FOR THE", 0,102);
                    game.setMessage(2, "NEXT PHASE", 0,111);
                }
        
                // The view chases aimPoint, and the frame is redrawn once when it arrives.
                if (viewPos.y != aimPoint.y )
                {
                    scrollCamera();
                    if( viewPos.y == aimPoint.y ) 
                        game.refresh();
                }
                break;
            }
            
            case 8:
            {
                // After the arm animation, the tutorial ends if it was on, a penalty stroke is
                // added with the name of terrain entry 3, and aiming resumes in phase 4.
                if (GolfGame.armSprite.finished)
                {
                    completeTutorial();
                    Sfx.playSfx(8);

                    game.setMessage(0, GolfShotController.terrainNames [3],1,80);
                    game.setMessage(1,"+1 PENALTY",0,107);
                    phase = 4;
                    strokes += 1;
                }
                else
                {
                    GolfGame.armSprite.advance(time);
                }
                break;
            }
            case 6:
            {
                // Runs once 500 ms have passed since lastTick. The index-6 test lets the scoring
                // block run one time, since the flag is cleared right after.
                if (time - lastTick >= 500)
                {
                    if( GolfShotController.holeFlagSprite[6] == 1 ) {
                        // score is strokes minus par; 2 gets its own two-line message, any other
                        // value the text in message.
                        int score = strokes - game.holePar[game.holeIndex];
                        
                        if (score == 2)
                        {
                            game.setMessage(0,"DOUBLE", 1, 76);
                            game.setMessage(1, "BOGEY", 1, 98);
                        }
                        else
                        {
                            game.setMessage(0, message, 1, 80);
                        }
        
                        // A new best is announced when this hole's stored best is -128 or that
                        // best plus 117 exceeds the score, but not in course mode 2 or the
                        // tutorial. The line used depends on whether the double bogey message took
                        // two lines.
                        if ((game.bestStrokes[game.holeIndex] == -128
                                || ((game.bestStrokes[game.holeIndex] + 117) > (strokes - game.holePar[game.holeIndex])))
                            && GolfCanvas.courseMode != 2 && !game.tutorial)
                        {
                            if (score == 2)
                            {
                                game.setMessage(2 ,"NEW PERSONAL BEST", 0,125);
                            }
                            else
                            {
                                game.setMessage(1 ,"NEW PERSONAL BEST", 0,107);
                            }
                        }     
                        if ((pendingScore == true))
                        {
                            bestPending = true;
                        }
                        else
                        {
                            bestPending = false;
                            GolfGame.clubSprite.finished = true;
                        }
                    }
                    GolfShotController.holeFlagSprite[6] = 0;
                    scoreShown = true;
                }
				 
                // After the messages clear, the club animation runs; bestPending restarts it once
                // more.
                if (!game.messageVisible && scoreShown )
                { 
                    GolfGame.clubSprite.advance(time);
                    
                    if( bestPending ) {
                        GolfGame.clubSprite.finished = false;
                        bestPending = false;
                    } 
                         
                    // When it ends: tutorial with a new record opens the option menu, course mode
                    // 2 returns to hole selection, and otherwise the record is stored and the
                    // scorecard, screenState 5, is set up over a white screen.
                    if (GolfGame.clubSprite.finished )
                    {
                        if( (game.tutorial && game.newRecord)) {
                            game.showOptionMenu();
                            game.screenState = 2;
                            // These two paths break, so update still draws this frame.
                            break;
                        } else if (GolfCanvas.courseMode == 2) {
                            game.resumeHoleSelect();
                            break;
                        } else {
                            game.needsRedraw = false;
                            
                            game.updateHoleStrokesRecord();
                            // After holeIndex 17 the course is marked complete and every
                            // first-time help flag set, so those help screens stop opening.
                            if( game.holeIndex == 17 ) {
                                GolfCanvas.courseComplete = true;
                                game.viewHelpShown = true;
                                game.clubHelpShown = true;
                                game.shootHelpShown = true;
                                treesHelpShown = true;
                            }
                            
                            GolfCanvas.scorecardMode = 3;
                            GolfCanvas.playedHole = game.holeIndex;
                            
                            game.bufferGraphics.setColor(0xffffff);
                            game.bufferGraphics.fillRect(0, 0, 176, 208);
    
                            game.screenState = 5;
    
                            game.bufferGraphics.setColor(0);
                            // Returning here skips update, so the buffer keeps the white fill.
                            return;
                        }
                    }
                }
                break;
            }
            case 7:
            {
                // Once the hand animation ends: one stroke, the name of the terrain under the
                // ball, then either this hole's first help screen through phase 12, outside the
                // tutorial, or the 2-second blink of phase 11.
                if (GolfGame.handSprite.finished)
                {
                    strokes += 1;
                    game.setMessage(0, GolfShotController.terrainNames [terrainAt()], 1, 82);
                    
                    if (!treesHelpShown && !game.tutorial) {
                        treesHelpShown = true;
                        phase = 12;
                        break;
                    } else {
                        phase = 11;
                        phaseStart = time;
                        ballBlinking = true;
                        
                        blinkTime = time;
                        blinkSprite[6] = 1;
                        GolfGame.holeSprite.frame = (byte) (GolfGame.holeSprite.frameCount - 1);
                        GolfGame.holeSprite.draw(game.bufferGraphics, GameGraphics.images[12]);
                        cursorSprite[6] = 0;
                        break;
                    }
                }
                else
                {
                    GolfGame.handSprite.advance(time);
                }
                break;
            }
            case 9:
            {
                // Tutorial: once the message clears and while the tutorial is not done, every gate
                // is closed and only this layout's scroll keys are opened, with a tip naming them;
                // pad codes -1 and -2 pass too, as their gates include these entries. Then phase 5
                // begins.
                if (game.tutorial)
                {
                    if (!game.messageVisible)
                    {
                        if( !tutorialDone ) {
                            for (byte i = 0; i < 12; i++) 
                                tipFlags[i] = false;
                                
                            if( GolfCanvas.profile == 2 ) {
                                tipFlags[3] = tipFlags[4] = tipFlags[7] = tipFlags[8] = true;
                                game.setScrollText("      PRESS 3 AND 4 OR 7 AND 8 OR UP AND DOWN TO VIEW THE COURSE.");
                            } else {
                                tipFlags[2] = tipFlags[8] = true;
                                game.setScrollText("      PRESS 2 AND 8 OR UP AND DOWN TO VIEW THE COURSE.");
                            }
                        }
                        phase = 5;
                        
                        game.refresh();
                    }
                    break;
                }
                // Outside the tutorial, help opens only on the first course view; viewHelpShown
                // marks it as shown.
                if (!game.viewHelpShown)
                {
                    if (!game.messageVisible)
                    {
                        phase = 5;
                        game.returnState = 0;
    
                        Aim.armed = true;
                        Aim.selected = 0;
    
                        game.screenState = 7;
                        game.viewHelpShown = true;
                        game.refresh();
                    }
                    break;
                }
                phase = 5;
                game.refresh();
                break;
            }
            case 10:
            {
                // Same for the club step: only the two club digit keys are opened, which also lets
                // -1 and -2 through, and phase 4 follows. Outside the tutorial, help opens once,
                // marked by clubHelpShown.
                if (game.tutorial)
                {
                    if (!game.messageVisible)
                    {
                        if( !tutorialDone ) {
                            for (byte i = 0; i < 12; i++) 
                                tipFlags[i] = false;
                                
                            if( GolfCanvas.profile == 2 ) {
                                tipFlags[1] = tipFlags[0] = true;
                                game.setScrollText("      PRESS 1 AND 0 OR UP AND DOWN TO CHANGE CLUBS.");
                            } else {
                                tipFlags[1] = tipFlags[3] = true;
                                game.setScrollText("      PRESS 1 AND 3 OR UP AND DOWN TO CHANGE CLUBS.");
                            }
                        }
                        phase = 4;
                    }
                    break;
                }
                // clubHelpShown does the same for the club-select help.
                if (!game.clubHelpShown)
                {
                    if (!game.messageVisible)
                    {
                        phase = 4;
                        game.returnState = 0;
    
                        Aim.armed = true;
                        Aim.selected = 1;
    
                        game.screenState = 7;
                        game.clubHelpShown = true;
                        game.refresh();
                    }
                    break;
                }
                phase = 4;
                break;
            }
            case 11:
            {
                // After the 2-second blink the next shot is set up and the arrow sprite drawn at
                // (154, 1). finishHole sets phase 4, so this runs once.
                if ( time - phaseStart >= 2000)
                {
                    finishHole();
                    game.arrowSprite[4] = 154;
                    game.arrowSprite[5] = 1;
                    GameGraphics.drawSprite( game.arrowSprite, game.arrowSprite[4], game.arrowSprite[5], GameGraphics.images[2]);
                }
                break;
            } 
            
            case 12:
            {
                // Waits for the message, then starts the blink as phase 7 does and opens help with
                // Aim.selected 3.
                if (!game.messageVisible )
                {
                    phase = 11;
                    phaseStart = time;
                    ballBlinking = true;
                    
                    blinkTime = time;
                    blinkSprite[6] = 1;
                    GolfGame.holeSprite.frame = (byte) (GolfGame.holeSprite.frameCount - 1);
                    GolfGame.holeSprite.draw(game.bufferGraphics, GameGraphics.images[12]);
                    cursorSprite[6] = 0;
                    
                    game.returnState = 0;
                    Aim.armed = true;
                    Aim.selected = 3;
                    game.screenState = 7;
                    game.refresh();
                }
                break;
            }
            
            default:
                break;
        }
        
        update();
    }

    /**
     * Brings the view target back to the last saved aim view.
     */
    static final void syncAim() {
        if( aimPoint.x != savedX || aimPoint.y != savedY ) {
            aimPoint.x = savedX;
            aimPoint.y = savedY;
        }
    }
       
    /**
     * Sets up the next shot from where the ball lies: the ball becomes the shot start, aiming
     * resumes, and a new target, view and meters follow. moveTarget(0) at the end clamps the
     * target placeTarget left unclamped. Ends the tutorial if it is still on.
     */
    static final void finishHole() {
		GolfShotController.shotStartPos.x = GolfShotController.ballPos.x;
        GolfShotController.shotStartPos.y = GolfShotController.ballPos.y;
        setPhase((byte) 4);
        prepareShot();
        GolfShotController.computeShotPower();
        
        // NICE SHOT appears when the new shot power is under 25 on terrain type 4, unless the
        // round is over.
        if( !GolfGame.roundOver && GolfShotController.shotPower < 25 && GolfShotController.terrainType ==  4) {
            game.setMessage(0,"NICE",1,76);
            game.setMessage(1, "SHOT!", 1,98);
        }
        
        GolfShotController.ballHeight = 0;
        
        GolfGame.phase = GolfGame.PHASE_IDLE;
        GolfGame.aimMeter.reset();
        GolfGame.powerMeter.reset();
        
        game.refresh(); 
        // The new view becomes the saved one, so a swing key does not snap back to an older view.
        savedX = aimPoint.x;
        savedY = aimPoint.y;   
        GolfShotController.clampCamera();
        moveTarget(0);
        
        completeTutorial();
    }
    
    /**
     * Reads hole data from two resources. trn.pak starts with 36 bytes, 18 two-byte offsets; the
     * hole's offset is skipped from the end of that table, then come the overlay byte, green
     * corner, four coordinates, row and column counts and tile bytes. trn.bin holds 8 terrain
     * bytes per tile.
     */
    private static boolean loadResources(byte hole)
    {
        InputStream is = null;
        InputStream os = null;
        strokes = 0;
        int loop = 0;
        try
        {
            is = new Object().getClass().getResourceAsStream("/trn.pak");
            
            byte[] holeDataOffsets = new byte[36];
            
            for (int i = 0; i < 36; i++)
            {
                holeDataOffsets[i] = (byte) is.read();
            }
        
            // readShort gets the table bytes in stored order here, while the coordinate fields
            // below pass their two bytes swapped.
            is.skip((short) GameGraphics.readShort(holeDataOffsets[2 * hole],
                holeDataOffsets[2 * hole + 1]));

            greenOverlay = (byte) is.read();
            greenOverlay --;
            
            byte data[] = new byte[4];
           
            for( int i = 0;i < data.length; i++) {
                data[i] = (byte) is.read();
            }
            
            // Green corner in pixels, times four to world units.
            holeX = (short) GameGraphics.readShort(data[1], data[0]);
            holeY = (short) GameGraphics.readShort(data[3],data[2]);
           
            holeX <<= 2;
            holeY <<= 2;
            
            data = new byte[8];
            
            for( int i = 0; i < data.length; i++) {
                data[i] = (byte) is.read() ;
            }
           
            // Four coordinates, each made world units by << 2, go to setBallAndHole.
            GolfShotController.setBallAndHole((short) ((short) GameGraphics.readShort(data[1], data[0]) << 2),
                (short) ((short) GameGraphics.readShort(data[3], data[2]) << 2),
                (short) ((short) GameGraphics.readShort(data[5], data[4]) << 2),
                (short) ((short) GameGraphics.readShort(data[7], data[6]) << 2));

            rowCount = (byte) is.read();
            colCount = (byte) is.read();

            // Tiles are fixed at 16 pixels: worldWidth is 11 columns * 16 * 4 = 704, and
            // worldHeight is rowCount * 64.
            tileWidth = tileHeight = 16;

            worldWidth = 704;
            worldHeight = (short) (rowCount * tileHeight << 2);

            loop = 0;

            while (loop < rowCount)
            {
                for (byte t = 0; t < colCount; t++)
                {
                    tileMap[loop] [t]= (byte) is.read();
                }

                loop++;
            }

            is.close();

            os = (new Object()).getClass().getResourceAsStream("/trn.bin");
            // 576 bytes: 72 tiles of 8 bytes each.
            byte[] trn = new byte[96 * 6];
            
            for (int i = 0; i < 96 * 6; i++)
            {
                trn[i] = (byte) os.read();
            }
            os.close();

            loop = 0;
            
            // each tile holds 8 bytes, two 4-bit terrain codes per byte
            while (loop < rowCount)
            {
                for (byte t = 0; t < colCount; t++)
                {
                    int index = tileMap[loop] [t] * 8;
                    int r = 0;
                    for (r = 0; r < 8; r++)
                    {
                        // Byte r fills cell row r >> 1 and cell columns (r & 1) * 2 and the next
                        // one, high nibble on the left. Example: r = 3 fills row 1, columns 2 and
                        // 3 of the tile's 4 by 4 block.
                        int col = ((r & 1) << 1);
                        int row = (r >> 1);

                        terrainGrid[loop * 4 + row] [t * 4 + col] =  (byte) (trn[index] >> 4);
                        terrainGrid[loop * 4 + row] [t * 4 + col + 1] =  (byte) (trn[index] & 0xf);

                        index += 1;
                    }
                }

                loop++;
            }

            // Sprite records for the shot markers are rebuilt for each hole.
            GolfShotController.ballAimSprite = GameGraphics.makeSpriteInfo(0, 0, 176, 128);
            GolfShotController.fairwayMarkerSprite = GameGraphics.makeSpriteInfo(0, 128, 96, 40);
            GolfShotController.roughMarkerSprite = GameGraphics.makeSpriteInfo(96, 128, 65, 64);
            GolfShotController.bunkerMarkerSprite = GameGraphics.makeSpriteInfo(0, 128 + 40, 95, 47);
            // The starting terrain is read at the ball once the grid is filled.
            GolfShotController.terrainType = terrainAt();
        }
        catch (Exception e)
        {
        }

        // Any exception ends loading where it happened and is ignored; the method goes on and
        // returns true.
        System.gc();
        
        return true;
    }

    /**
     * Tutorial tips for the profile-2 layout. In phase 5, a scroll key unlocks the swing keys
     * (entries 5 and 11). In phase 4, a club key first unlocks aiming, then an aim key unlocks the
     * swing.
     */
    static final void showHint(int key) {
		if( game.tutorial && !tutorialDone ) {
			if( phase == 5 ) {
				if( (key == '3' || key == '8' || key == '4' || key == '7' || key == -1 || key == -2 ) 
					&& tipFlags[5] == false  && !tipFlags[11]) {
					game.setScrollText("      GREAT! PRESS * OR # OR PAD SELECT FOR NEXT PHASE.");
					tipFlags[5] = true;
					tipFlags[11] = true;
				}
			} else if( phase == 4 ) {
				// Entries 2 and 9 open keys 2 and 9 and, through the gate, pad codes -3 and -4;
				// the first club key opens them only while both are closed.
				if( (key == '1' || key == '0' || key == -1  || key == -2 )
					&& (tipFlags[2] | tipFlags[9] ) == false ) {
					game.setScrollText("      PRESS 2 AND 9 OR LEFT AND RIGHT TO AIM.");
					tipFlags[9] =true;
					tipFlags[2] =true;
				} else if( (key == '2' || key == '9' || key ==  -3 || key == -4 ) 
					&& tipFlags[5] == false && !tipFlags[11] ) {
					game.setScrollText("      GREAT! PRESS * OR # OR PAD SELECT FOR NEXT PHASE.");
					tipFlags[5] = true;
					tipFlags[11] = true;
				}
	        }
	        
	        // A swing key clears the tip text.
	        if( (key == '*' || key == '#' || key == -5 || key == 32) ) {
				game.clearScroll();
			}
        } 
	}

    /**
     * Picks the tip rules for the active key layout, as dispatchKey does for actions.
     */
    static final void showHintDispatch(int key) {
        if (GolfCanvas.profile == 2)
        {
            showHint(key);
        }
        else
        {
            showHintByKeys(key);
        }
    }
    
    /**
     * Tips for the other layout: in phase 5 scroll keys 2, 8, -1 or -2 open the swing; in phase 4
     * club keys 1, 3, -1 or -2 open aim keys 4 and 6 (entries 4 and 6, also gating -3 and -4),
     * then an aim key opens the swing.
     */
    static final void showHintByKeys(int key) {
    if( game.tutorial && !tutorialDone ) {
            if( phase == 5 ) {
                if( (key == '2' || key == '8' || key == -1 || key == -2 ) 
                    && tipFlags[5] == false  && !tipFlags[11]) {
                    game.setScrollText("      GREAT! PRESS 5 OR JOYSTICK CLICK FOR NEXT PHASE.");
                    tipFlags[5] = true;
                    tipFlags[11] = true;
                }
            } else if( phase == 4 ) {
                if( (key == '1' || key == '3'  || key == -1  || key == -2 )
                    && (tipFlags[4] | tipFlags[6] ) == false ) {
                    game.setScrollText("      PRESS 4 AND 6 OR LEFT AND RIGHT TO AIM.");
                    tipFlags[6] =true;
                    tipFlags[4] =true;
                } else if( (key == '4' || key == '6' ||  key == -3 || key == -4 ) 
                    && tipFlags[5] == false && !tipFlags[11] ) {
                    game.setScrollText("      GREAT! PRESS 5 OR JOYSTICK CLICK FOR NEXT PHASE.");
                    tipFlags[5] = true;
                    tipFlags[11] = true;
                }
            }
            
            if( (key == '5' || key == -5 || key == 32  )) {
                game.clearScroll();
            }
        } 
    }

    /**
     * One-shot: marks the tutorial done, shows the closing text and saves records; later calls do
     * nothing.
     */
    public static final void completeTutorial() {
        if( game.tutorial && !tutorialDone ) {
            tutorialDone = true;
            game.setScrollText("      TUTORIAL COMPLETED.");
            game.saveRecords();
        }
    }
}
