/*
 * Builds and drives the scrolling course view for one golf hole on a 104x64 screen. loadHole reads
 * the tile map, the terrain zone grid, the green bitmap and the tee and cup positions. Gaming runs
 * once per tick: it advances the phase in gamestate and then calls renderFrame, which draws tiles,
 * sprites and overlays. aimKey and handleRepeatKeys turn key presses into club changes, aim
 * rotation and vertical scrolling. All state is static and shared: the camera, scrollTarget,
 * aimPoint, savedX/savedY and gamestate. init must run before startHole, because it allocates
 * those objects, the sprites and the tile bitmaps.
 */
package a;

import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Sprite;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Has only static members, so one course view exists at a time, and pGame links it to the running
 * RMGame.
 */
public class CourseScreen
{
  /**
   * Phase used by the switches in Gaming, renderFrame and aimKey. init sets it to 1 and startHole
   * sets it to 2, the camera pan. States 4 and 5 take aim and scroll input. States 9 and 10 last
   * one tick and lead into 5 and 4. State 6 shows the result, 7 and 8 play swing animations, 11
   * pauses before the next shot, and 12 waits and then opens help page 3.
   */
  public static byte gamestate = 0;
  /**
   * Eleven tutorial gate flags. aimKey only passes a key whose slot is true, and Gaming states 9
   * and 10 clear all of them before unlocking the keys for the next step.
   */
  static boolean[] keyenable = null;
  public static boolean tutorialCompleted;

  private static Font font = null;

  /**
   * Largest camera move per tick, in course units: 10 screen pixels shifted left by PikaScale.
   */
  private static byte MAXAIMDELTA;
  protected static String appraiseStr;

	public static long pauseStartTime;
  public static boolean appraisalShown;
  static boolean prizeFlag;
  public static long appraiseStartTime;
  static boolean appraisePrise;
  public static RMLocation camera;

  public static RMLocation scrollOrigin;
  /**
   * Vertical scroll goal for the camera. In states 4 and 5, Gaming moves camera.y toward it by at
   * most MAXAIMDELTA per tick.
   */
  public static RMLocation scrollTarget = null;
  static boolean aimMoved;
  static boolean slopeHelpShown;

  /**
   * savedX/savedY hold the scroll target recorded after the last club or aim change; key 5 and
   * syncAimToSaved restore it.
   */
  static short savedX;
  static short savedY;
  /**
   * Screen size in pixels. Course coordinates are pixels shifted left by GameGraphics.PikaScale,
   * so screen sizes are shifted the same way before they are compared with camera or course
   * values.
   */
  public static short scrwidth = 104;
  public static short scrheight = 64;
  /**
   * Vertical scroll step in course units. It starts at 5 pixels, scaled, grows by one unit on each
   * repeat of a held 2 or 8, and resetAimScale restores it.
   */
  public static int aimStep; // for aim keypad
  public static short anglestep = 1; // for aim keypad

  protected static byte[][] tileImages = null; // 16x16 1-bit tile bitmaps
  /**
   * tileMap holds tile indices into tileImages, indexed [row][col]; pixelMap holds terrain zone
   * codes, four per tile on each axis, so its 80x28 size matches the largest 20x7 tileMap.
   */
  protected static byte[][] tileMap = null;
  protected static byte[][] pixelMap = null;
  protected static byte tileWidth;
  protected static byte tileHeight;
  protected static byte mapCols; // 'Horizontal' size of map
  protected static byte mapRows; // 'Vertical' size of map
  protected static byte reserveByte;
  /**
   * Set by loadHole in course units. The width is always 101 pixels, narrower than the 104-pixel
   * screen, so the camera never scrolls sideways.
   */
  public static short courseWidth;
  public static short courseHeight;
  /**
   * Either 1 or -1. placeAimSprite flips it to bob the arrow sprite up and down by one pixel.
   */
  public static byte arrowDirection = -1;
  
  /**
   * Origin of the zoomed aiming area, in course units. While aiming, positions are drawn relative
   * to this point instead of the camera.
   */
  public static short areaLeft;
  public static short areaTop;
  /**
   * Reset to 0 by loadHole for each hole and raised by addPenaltyStroke.
   */
  public static byte hitCount = 0;

  public static Sprite spHoleFlag = null;
  public static Sprite spArrow = null;
  public static Sprite spGolfClub = null;
  /**
   * While showgolfclub is true, renderFrame toggles the club sprite each time more than 500 ms
   * have passed since golfclubflashtime.
   */
  public static boolean showgolfclub;
  public static long golfclubflashtime;
  private static short arrowBlinkCount;

  public static GraphicObjectManager gom = null;

  public static Sprite spHArrow = null;
  public static RMLocation aimPoint = null;
  private static RMGame pGame;

  /**
   * Runs once when the class loads, so GameGraphics.PikaScale must already hold its value.
   * resetAimScale sets aimStep to the same value again.
   */
  static
  {
    aimStep = 5 << GameGraphics.PikaScale;
    MAXAIMDELTA = (byte)(10 << GameGraphics.PikaScale);
  }

  /**
   * Shows the ball's last animation frame and places its sprite from its offset to the camera,
   * halved, then moved 3 pixels up and left so the sprite is centered on the ball.
   */
  public static void updateGolfBall()
  {
    ShotManager.golfball.setCurFrame((byte)(ShotManager.golfball.frameCount - 1));
    ShotManager.golfball.spAnimation.setPosition((short)(((GolfShotController.ballLoc.x - camera.x) >> 1) - 3), (short)(((GolfShotController.ballLoc.y - camera.y) >> 1) - 3));
  }

  /**
   * Only states 4 and 5 do anything here besides resetting resttime, and any other value leaves
   * gamestate unchanged. Callers that want state 9 or 10 call this with 5 or 4 to set up the
   * sprites, then overwrite gamestate.
   */
  public static void changeState(byte state)
  {
    // Restarts the 10-second timer behind the "PRESS 5" hint in Gaming states 4 and 5.
    pGame.resttime = System.currentTimeMillis();
    if (state == 4 || state == 5)
    {
      showgolfclub = true;
      golfclubflashtime = System.currentTimeMillis();
      spGolfClub.setVisible(true);
      ShotManager.golfball.spAnimation.setVisible(true);
      GolfShotController.resultSprite.setVisible(false);
      GolfShotController.trailAnimation.spAnimation.setVisible(false);
      gamestate = state;
      // State 5 shows no aim marker. On terrain type 4, state 4 uses the cross-hair, matching
      // updateAimPoint's own case for that terrain; any other terrain uses the arrow.
      if (state == 5)
      {
        spArrow.setVisible(false);
        ShotManager.crossAim.spAnimation.setVisible(false);
      }
      else if (GolfShotController.terrainType == 4)
      {
        ShotManager.crossAim.spAnimation.setVisible(true);
        spArrow.setVisible(false);
      }
      else
      {
        ShotManager.crossAim.spAnimation.setVisible(false);
        spArrow.setVisible(true);
      }
    }
  }

  /**
   * Returns false only when loadHole does. Everything after that call depends on the hole
   * position, area origin, ball position and terrain type that loadHole sets.
   */
  public static boolean startHole(byte holeIndex)
  {
    short x;
    short y;
    aimMoved = false;
    ShotManager.powerSwingAnim.setCurFrame((byte)0);
    ShotManager.powerSwingAnim.finished = true;
    GolfShotController.flightOffsetY = 0;
    GolfShotController.flightOffsetX = 0;
    
    if (!loadHole(holeIndex)) return false;

    GolfShotController.aimSpriteLeft.setVisible(false);
    GolfShotController.aimSpriteRight.setVisible(false);

    // Places the zoomed-view aim sprites and the result sprite around the cup, relative to the
    // area origin.
    x = (short)(((GolfShotController.holeLoc.x >> GameGraphics.PikaScale) - (areaLeft >> GameGraphics.PikaScale)) << (GameGraphics.PikaScale - 1));
    y = (short)(((GolfShotController.holeLoc.y >> GameGraphics.PikaScale) - (areaTop >> GameGraphics.PikaScale)) << (GameGraphics.PikaScale - 1));
    GolfShotController.aimSpriteLeft.setPosition((short)(x - 4), (short)(y - 15));
    GolfShotController.aimSpriteRight.setPosition((short)(x - 4), (short)(y - 1));
    GolfShotController.resultSprite.setPosition((short)(x - 3), (short)(y - 2));
    GolfShotController.resultSprite.setVisible(false);
    // The wind arrow's frame comes from the current level's entry in windDirections.
    spHArrow.setFrame(pGame.windDirections[pGame.level]);
    GolfShotController.aiming = false;
    updateGolfBall();
    
    ShotManager.golfball.setCurFrame((byte)(ShotManager.golfball.frameCount - 1));
    pGame.randomizeShot();
    // Club 13 is the opening choice. updateAimPoint below keeps it, except on terrain type 4,
    // where it forces club 0.
    pGame.currentClub = 13;
    updateAimPoint();
    // The camera starts at the top, and scrollTarget is the bottom limit that state 2 pans toward.
    camera.x = 0;
    camera.y = 0;
    scrollTarget.x = 0;
    scrollTarget.y = (short)(courseHeight - (scrheight << GameGraphics.PikaScale) - (1 << GameGraphics.PikaScale));
    GolfShotController.computeHoleDistance();
    GolfShotController.resultSprite.setVisible(false);
    appraisePrise = false;
    gamestate = 2;

    arrowBlinkCount = 0;
    pGame.levelImg.spAnimation.setVisible(false);
    savedX = 0;
    // The initial saved view centers aimPoint vertically, because scrheight shifted by PikaScale -
    // 1 is half the screen height in course units. It is clamped at 0 but not at the bottom limit.
    savedY = (short)(aimPoint.y - (scrheight << (GameGraphics.PikaScale - 1)));
    if (savedY < 0) savedY = 0;
    pGame.showTopYards = true;
    pGame.showClubInfo = true;
    pGame.showMiniMap = true;
    pGame.showAimInfo = false;
    spArrow.setVisible(false);
    ShotManager.crossAim.spAnimation.setVisible(false);
    slopeHelpShown = false;
    return true;
  }
  
  /**
   * Recomputes the aim point and then re-centers the scroll target on it; clampScrollTarget needs
   * the new aimPoint, so the order matters.
   */
  public static void refreshAim()
  {
    updateAimPoint();
    clampScrollTarget();
  }
  
  /**
   * Starts from the angle that GolfShotController.aimAtHole leaves in GolfShotController.angle and
   * adds a random offset from -14 to 14, since Java's % keeps the sign of a negative nextInt. It
   * then projects the club distance from the ball along that angle. With distance 400 and a table
   * entry of 32768, the offset is 400 * 32768 >> 16 = 200.
   */
  public static void updateAimPoint()
  {
    GolfShotController.aimAtHole();
    Random randomgenerator = new Random();
    int ran_value = randomgenerator.nextInt();
    ran_value %= 15;
    GolfShotController.angle += ran_value;
    GolfShotController.angle = (short)GameGraphics.CorrectDegree(GolfShotController.angle);
    short angle = GolfShotController.angle;
    if (GolfShotController.terrainType == 4)
    {
      // Terrain type 4 always uses club 0. Elsewhere club 0 is replaced by 7, so in this method
      // club 0 is kept only on that terrain.
      pGame.currentClub = 0;
      // The cast to long keeps the distance times table product from overflowing int before the
      // shift by 16.
      aimPoint.x = (short)(((long)pGame.clubTable[pGame.currentClub].distance * GameGraphics.cosTable[angle]) >> 16);
      aimPoint.y = (short)(((long)pGame.clubTable[pGame.currentClub].distance * GameGraphics.sinTable[angle]) >> 16);
      aimPoint.x += GolfShotController.ballLoc.x;
      aimPoint.y += GolfShotController.ballLoc.y;
      return;
    }
    if (pGame.currentClub == 0) pGame.currentClub = 7;

    aimPoint.x = (short)(((long)pGame.clubTable[pGame.currentClub].distance * GameGraphics.cosTable[angle]) >> 16);
    aimPoint.y = (short)(((long)pGame.clubTable[pGame.currentClub].distance * GameGraphics.sinTable[angle]) >> 16);
    aimPoint.x += GolfShotController.ballLoc.x;
    aimPoint.y += GolfShotController.ballLoc.y;
  }

  /**
   * Centers the view on aimPoint vertically and clamps it between 0 and the bottom limit. x stays
   * 0 because the course is narrower than the screen.
   */
  public static void clampScrollTarget()
  {
    short x = 0;
    short y = (short)(aimPoint.y - (scrheight << (GameGraphics.PikaScale - 1)));
    if (y < 0) y = 0;
    // Bottom camera limit, with the same formula used in moveCamera and aimKey. For 20 map rows,
    // courseHeight is 320 pixels, so the limit is 320 - 64 - 1 = 255 pixels, scaled.
    short maxScroll = (short)(courseHeight - (scrheight << GameGraphics.PikaScale) - (1 << GameGraphics.PikaScale));
    if (y > maxScroll)
    {
      y = maxScroll;
    }
    scrollTarget.x = x;
    scrollTarget.y = y;
  }

  public static byte zoneAtBall()
  {
    // Zones are 4x4 pixels (tileWidth >> 2), so a ball at pixel (37, 90) reads pixelMap[22][9].
    // Gaming uses the result as an index into GolfShotController.zoneinfostr.
    byte tileX = (byte)(((GolfShotController.ballLoc.x >> GameGraphics.PikaScale) / (tileWidth >> 2)));
    byte tileY = (byte)(((GolfShotController.ballLoc.y >> GameGraphics.PikaScale) / (tileHeight >> 2)));
    // Indexed row first, like the zone grid that loadHole fills.
    return pixelMap[tileY][tileX];
  }

  /**
   * Moves the camera one step toward scrollTarget, limited to MAXAIMDELTA. A gap of 3 *
   * MAXAIMDELTA + 2 below closes in four ticks: three full steps, then 2. The return value is
   * moveCamera's.
   */
  public static boolean scrollCameraToTarget()
  {
    short y = (short)(scrollTarget.y - camera.y);
    if (y >= 0)
    {
      if (y <= MAXAIMDELTA) return moveCamera(y);
      else return moveCamera((short)MAXAIMDELTA);      
    }
    else
    {
      if (-y <= MAXAIMDELTA) return moveCamera(y);
      else return moveCamera((short)-MAXAIMDELTA);
    }
  }

  /**
   * Returns true if the camera moved freely and false if it was clamped. Moving down onto exactly
   * the bottom limit still returns true, but moving up onto exactly 0 returns false. State 2
   * relies on the false result to end its pan.
   */
  private static boolean moveCamera(short dy)
  {
    short nextY = (short)(camera.y + dy);
    if (dy >= 0)
    {
      short maxScroll = (short)(courseHeight - (scrheight << GameGraphics.PikaScale) - (1 << GameGraphics.PikaScale));
      if (nextY <= maxScroll)
      {
        camera.y = nextY;
        return true;
      }
      camera.y = maxScroll;
      return false;
    }
    if (nextY <= 0)
    {
      camera.y = 0;
      return false;
    }
    camera.y = nextY;
    return true;
  }

  /**
   * Covers the rows from the camera's top edge through its bottom edge, inclusive. At camera y 0,
   * that is rows 0 to 4, and row 4 lies just below the screen. Columns start from camera.x, which
   * the code shown keeps at 0.
   */
  private static void drawVisibleTiles()
  {
    short firstRow = (short)(((camera.y >> GameGraphics.PikaScale) / tileHeight));
    short lastRow = (short)((((camera.y + (scrheight << GameGraphics.PikaScale)) >> GameGraphics.PikaScale) / tileHeight));
    short firstCol = (short)(((camera.x >> GameGraphics.PikaScale) / tileWidth));
    short lastCol = (short)((((camera.x + (scrwidth << GameGraphics.PikaScale)) >> GameGraphics.PikaScale) / tileWidth));
    
    // Any exception ends the tile drawing for this frame and is ignored.
    try
    {
      for (short row = firstRow; row <= lastRow; row++)
      {
        for (short col = firstCol; col <= lastCol; col++)
        {
          // Each tile is a 16x16 block placed at its map position minus the camera's pixel offset.
          pGame.ExScreenImg.setPixels(tileImages[tileMap[row][col]], (short)(col * tileWidth), (short)(row * tileHeight - (camera.y >> GameGraphics.PikaScale)), 16, 16);
        }
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Draws the SLOPE box on the right when showAimInfo is set and on the left otherwise. When
   * pGame.state is 7, it hides the wind arrow instead.
   */
  static void drawSlopeLabel()
  {
    if (pGame.showAimInfo)
    {
      spHArrow.setPosition((short)92, (short)10);
      pGame.exg.setColor(0);
      pGame.exg.drawRect(69, 8, 31, 10);
      pGame.exg.setColor(0xFFFFFF);
      pGame.exg.fillRect(70, 9, 30, 9);
      GameGraphics.DrawStr("SLOPE", (short)72, (short)11, false);
      return;
    }
    if (pGame.state != 7)
    {
      spHArrow.setPosition((short)24, (short)10);
      pGame.exg.setColor(0x00FFFFFF);
      pGame.exg.fillRect(1, 9, 31, 9);
      GameGraphics.DrawStr(" SLOPE", (short)0, (short)11, false);
      pGame.exg.setColor(0);
      pGame.exg.drawRect(0, 8, 32, 10);
    }
    else spHArrow.setVisible(false);
  }

  /**
   * Per-frame draw. Tiles are skipped while aiming. Sprites are positioned before gom.paint so
   * they show this frame, and the per-state overlays are drawn after gom.paint.
   */
  public static void renderFrame()
  {
    if (!GolfShotController.aiming) drawVisibleTiles();
    // Offsets of -5 and -13 place the flag sprite so its base sits on the cup.
    spHoleFlag.setPosition((short)((GolfShotController.holeLoc.x >> GameGraphics.PikaScale) - (camera.x >> GameGraphics.PikaScale) - 5), (short)((GolfShotController.holeLoc.y >> GameGraphics.PikaScale) - (camera.y >> GameGraphics.PikaScale) - 13));
    GolfShotController.drawScene(camera);
    if (gamestate != 6) placeAimSprite();
    if (GolfShotController.aiming) drawSlopeLabel();
    // In state 11, Gaming has already made the club visible, and this block leaves it unchanged.
    if (gamestate != 11)
    {
      if (showgolfclub)
      {
        if (System.currentTimeMillis() - golfclubflashtime > 500L)
        {
          spGolfClub.setVisible(!spGolfClub.getVisible());
          golfclubflashtime = System.currentTimeMillis();
        }
      }
      else
      {
        spGolfClub.setVisible(false);
      }
    }
    gom.paint(pGame.ExScreenImg, 0, 0);
    switch (gamestate)
    {
      case 2:
        pGame.drawHud();
        break;
      case 3:
        pGame.drawHud();
        pGame.drawMiniMap();
        break;
      case 4:
      case 10:
        pGame.drawHud();
        pGame.drawMiniMap();
        break;
      case 5:
      case 9:
        pGame.drawHud();
        break;
      case 6:
        pGame.drawHud();
        // The power swing overlay is a white disk with the animation drawn on it. Four slightly
        // offset arcs then form a thick black ring.
        if (!ShotManager.powerSwingAnim.finished)
        {
          pGame.exg.setColor(0xFFFFFF);
          pGame.exg.fillArc(20, 3, 59, 59, 0, 360);
          ShotManager.powerSwingAnim.drawimg(pGame.exg);
          pGame.exg.setColor(0);
          pGame.exg.drawArc(19, 2, 61, 61, 0, 360);
          pGame.exg.drawArc(18, 2, 61, 61, 0, 360);
          pGame.exg.drawArc(19, 2, 60, 60, 0, 360);
          pGame.exg.drawArc(19, 3, 60, 60, 0, 360);
        }
        break;
      case 7:
        pGame.exg.setColor(0xFFFFFF);
        pGame.exg.fillRect(35, 10, 30, 38);
        ShotManager.swingReturnAnim.drawimg(pGame.exg);
        break;
      case 8:
        pGame.exg.setColor(0xFFFFFF);
        pGame.exg.fillRect(35, 10, 30, 38);
        ShotManager.swingFollowAnim.drawimg(pGame.exg);
        break;
    }
  }

  /**
   * Projects the club distance from the ball at the current angle plus delta. If that point falls
   * outside the bounds, it is moved back along the same ray onto the edge by similar triangles.
   * The bounds are the zoomed area while aiming and the whole course otherwise.
   */
  public static void rotateAim(int delta)
  {
    int angle = GameGraphics.CorrectDegree(GolfShotController.angle + delta);
    int nextX = (pGame.clubTable[pGame.currentClub].distance * GameGraphics.cosTable[angle]) >> 16;
    int x = GolfShotController.ballLoc.x + nextX;
    int nextY = (pGame.clubTable[pGame.currentClub].distance * GameGraphics.sinTable[angle]) >> 16;
    int y = GolfShotController.ballLoc.y + nextY;
    if (GolfShotController.aiming)
    {
      // The zoomed area is 3 tiles wide and 2 high, 48x32 course pixels. placeAimSprite draws it
      // at double scale, filling 96x64 screen pixels.
      int maxX = areaLeft + ((3 * tileWidth) << GameGraphics.PikaScale);
      int maxY = areaTop + ((2 * tileWidth) << GameGraphics.PikaScale);
      if (x < areaLeft)
      {
        x = areaLeft;
        y = GolfShotController.ballLoc.y;
        if (nextX != 0) y += nextY * (x - GolfShotController.ballLoc.x) / nextX;
      }
      else if (maxX <= x)
      {
        x = maxX - 1;
        y = GolfShotController.ballLoc.y;
        if (nextX != 0) y += nextY * (x - GolfShotController.ballLoc.x) / nextX;
      }
      if (y < areaTop)
      {
        y = areaTop;
        x = GolfShotController.ballLoc.x;
        if (nextY != 0) x += nextX * (y - GolfShotController.ballLoc.y) / nextY;
      }
      else if (maxY <= y)
      {
        y = maxY - 1;
        x = GolfShotController.ballLoc.x;
        if (nextY != 0) x += nextX * (y - GolfShotController.ballLoc.y) / nextY;
      }
    }
    else
    {
      // Example: ball x 100 with nextX -150 and nextY 60 gives x -50. That is clipped to 0, and y
      // becomes ball y + 60 * (0 - 100) / -150 = ball y + 40.
      if (x < 0)
      {
        x = 0;
        y = GolfShotController.ballLoc.y + nextY * (x - GolfShotController.ballLoc.x) / nextX;
      }
      else if (CourseScreen.courseWidth <= x)
      {
        x = CourseScreen.courseWidth - 1;
        y = GolfShotController.ballLoc.y + nextY * (x - GolfShotController.ballLoc.x) / nextX;
      }
      if (y < 0)
      {
        y = 0;
        x = GolfShotController.ballLoc.x + nextX * (y - GolfShotController.ballLoc.y) / nextY;
      }
      else if (CourseScreen.courseHeight <= y)
      {
        y = CourseScreen.courseHeight - 1;
        x = GolfShotController.ballLoc.x + nextX * (y - GolfShotController.ballLoc.y) / nextY;
      }
    }
    // The angle is stored even when the point is clipped, so the aim direction stays exact while
    // only the distance shrinks.
    GolfShotController.angle = (short)angle;
    aimPoint.x = (short)x;
    aimPoint.y = (short)y;
  }

  /**
   * Turns aimPoint into screen coordinates, relative to the camera, or doubled around the area
   * origin while aiming. It then shifts the position so the sprite is centered on the point: 7
   * left and 9 up for the arrow, 6 and 6 for the cross-hair.
   */
  public static void placeAimSprite()
  {
    int x = 0;
    int y = 0;
    if (GolfShotController.aiming)
    {
      x = aimPoint.x - areaLeft;
      x >>= GameGraphics.PikaScale - 1;
      y = aimPoint.y - areaTop;
      y >>= GameGraphics.PikaScale - 1;
    }
    else
    {
      x = aimPoint.x >> GameGraphics.PikaScale;
      x -= camera.x >> GameGraphics.PikaScale;
      y = aimPoint.y >> GameGraphics.PikaScale;
      y -= camera.y >> GameGraphics.PikaScale;
    }
    // This branch clamps to the screen edges. It applies while pGame.state is 1, or in state 4
    // before any vertical scroll when pGame.state is 0. For the arrow, x 2 becomes 0, x 120
    // becomes 93, and x 50 becomes 43.
    if ((pGame.state == 0 && gamestate == 4 && !aimMoved && gamestate != 10) || pGame.state == 1)
    {
      if (!GolfShotController.aiming)
      {
        if (y < 8) y = 0;
        else y -= 9;
        if (x < 4) x = 0;
        else if (x > 99) x = 93;
        else x -= 7;
      }
      else
      {
        if (y < 8) y = 0;
        else y -= 6;
        if (x < 4) x = 0;
        else if (x > 99) x = 93;
        else x -= 6;
      }
    }
    // After a scroll in state 4, or at any time in state 5, the same centering offsets are applied
    // without clamping.
    if ((gamestate == 4 && aimMoved) || gamestate == 5)
    {
      if (!GolfShotController.aiming)
      {
        y -= 9;
        x -= 7;
      }
      else
      {
        y -= 6;
        x -= 6;
      }
    }
    if (GolfShotController.aiming) ShotManager.crossAim.spAnimation.setPosition(x, y);
    else spArrow.setPosition(x, y - arrowDirection * 1);
    // While no key is held, the bob direction flips on every third call.
    if (pGame.pressedKey == -1)
    {
      arrowBlinkCount++;
      if (arrowBlinkCount > 2)
      {
        arrowDirection *= -1;
        arrowBlinkCount = 0;
      }
    }
  }

  public static short currentClubDistance()
  {
    return pGame.clubTable[pGame.currentClub].distance;
  }

  public static void handleRepeatKeys()
  {
    // if horiz aiming is held:
    if (pGame.pressedKey == Canvas.KEY_NUM4 || pGame.pressedKey == Canvas.KEY_NUM6)
    {
      // Each repeat of 4 or 6 adds (14 - pGame.currentClub) / 5 + 1, and once the step passes 14 -
      // pGame.currentClub it is held at 15 - pGame.currentClub. For currentClub 4 the step goes
      // 1, 4, 7, 10, then 13 drops to 11 and stays there until resetAimScale.
      anglestep += (14 - pGame.currentClub) / 5 + 1; //Determines how quickly rotation changes
      if (anglestep > 14 - pGame.currentClub) anglestep = (short)(15 - pGame.currentClub);
      aimKey(pGame.pressedKey);
    }
    // Vertical scroll repeats only in states 4 and 5. Angle repeats call aimKey in any state, but
    // aimKey ignores them outside 4 and 5.
    if (gamestate == 5 || gamestate == 4)
    {
      // if vertical scrolling is held:
      if (pGame.pressedKey == Canvas.KEY_NUM2 || pGame.pressedKey == Canvas.KEY_NUM8)
      {
        // The scroll step grows by one unit on each repeat, so a held key scrolls faster and
        // faster until resetAimScale.
        aimStep++;
        aimKey(pGame.pressedKey);
      }
    }
  }

  /**
   * Restores the step sizes set by the static initializer.
   */
  public static void resetAimScale()
  {
    anglestep = 1;
    aimStep = 5 << GameGraphics.PikaScale;
  }
  
  /**
   * Unlocks tutorial keys in order. In state 5, pressing 2 or 8 unlocks 5. In state 4, pressing 1
   * or 3 first unlocks 4 and 6, and pressing 4 or 6 unlocks 5. Key 5 then stops the tutorial.
   */
  static void checkAimTutorial(int keyCode)
  {
    if (!pGame.tutorialenable || tutorialCompleted) return;
    if (gamestate == 5)
    {
      if ((keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM8) && !keyenable[5])
      {
        pGame.setTutorailStr("    GREAT! PRESS 5 FOR NEXT PHASE.");
        keyenable[5] = true;
      }
    }
    else if (gamestate == 4)
    {
      if (keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM3)
      {
        // The message is shown only the first time, while neither 4 nor 6 is unlocked yet.
        if (keyenable[4] | keyenable[6]) {}
        else
        {
          pGame.setTutorailStr("    PRESS 4 AND 6 TO AIM.       ");
          keyenable[6] = keyenable[4] = true;
        }
      }
      else if (keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6)
      {
        if (!keyenable[5])
        {
          pGame.setTutorailStr("    GREAT! PRESS 5 FOR NEXT PHASE.");
          keyenable[5] = true;
        }
      }
    }
    if (keyCode == Canvas.KEY_NUM5) pGame.stopTutorial();
  }

  /**
   * Handles a key in states 4 and 5 only. In state 5, every key except 2, 8 and 0 moves on to club
   * selection and returns. So the switch at the end acts on club, aim and shot keys only in state
   * 4.
   */
  protected static void aimKey(int keyCode)
  {
    if (gamestate != 4 && gamestate != 5) return;
    if (pGame.tutorialenable)
    {
      if (tutorialCompleted && pGame.enableinfoblock)
      {
        pGame.stopTutorial();
      }
      else if (!tutorialCompleted)
      {
        // keyenable is indexed by keyCode - KEY_NUM0, so digit keys 0 to 9 use slots 0 to 9 and
        // any key code below KEY_NUM0 (negative, * or #) uses slot 10. This is why init allocates
        // 11 slots.
        if (keyCode < Canvas.KEY_NUM0)
        {
          if (!keyenable[10]) return;
        }
        else if (!keyenable[keyCode - Canvas.KEY_NUM0]) return;
      }
    }
    checkAimTutorial(keyCode);
    // If the view has moved away from the saved one, key 5 first snaps it back. In state 4 that
    // uses up the press; in state 5, the same press goes on to club selection.
    if (keyCode == Canvas.KEY_NUM5 && (scrollTarget.x != savedX || scrollTarget.y != savedY))
    {
      scrollTarget.x = savedX;
      scrollTarget.y = savedY;
      if (gamestate == 4) return;
    }
    pGame.updateOverlayVisibility();
    // Only the scroll keys set aimMoved, and placeAimSprite reads it to choose its offsets.
    aimMoved = false;
    if (gamestate == 5 || gamestate == 4)
    {
      if (keyCode == Canvas.KEY_NUM2)
      {
        scrollTarget.y -= aimStep;
        // Scrolling up onto the top edge leaves aimMoved false.
        if (scrollTarget.y < 0) scrollTarget.y = 0;
        else aimMoved = true;
        return;
      }
      if (keyCode == Canvas.KEY_NUM8)
      {
        scrollTarget.y += aimStep;
        short maxScroll = (short)(courseHeight - (scrheight << GameGraphics.PikaScale) - (1 << GameGraphics.PikaScale));
        // Scrolling down is clamped at the bottom limit, but aimMoved is still set.
        if (scrollTarget.y >= maxScroll) scrollTarget.y = maxScroll;
        aimMoved = true;
      }
      else if (keyCode == Canvas.KEY_NUM0 && pGame.state != 7)
      {
        pGame.drawfirsthelp = pGame.state;
        if (gamestate == 5) RMFirstHelp.currentPage = 0;
        else RMFirstHelp.currentPage = 1;
        RMFirstHelp.helpOpen = true;
        pGame.state = 7;
        pGame.updateOverlayVisibility();
      }
      else if (gamestate == 5)
      {
        if (Music.SndOn) Music.melody[6].play();
        pGame.setInfoStr("Select club");
        pGame.setSubInfoStr("0 FOR HELP");
        changeState((byte)4);
        // changeState(4) sets up the state 4 sprites, and gamestate is then overwritten with 10,
        // so the next tick's Gaming case 10 can run the tutorial or help step first.
        gamestate = 10;
        clampScrollTarget();
        pGame.updateOverlayVisibility();
        return;
      }
    }
    switch (keyCode)
    {
      // Opens the menu and sets pGame.state to 4.
      case -4:
        pGame.drawfirsthelp = 0;
        pGame.state = 4;
        RMMenu.menukey(keyCode);
        RMMenu.MenuShow = true;
        break;
      case Canvas.KEY_NUM0:
        if (pGame.state == 7) break;
        pGame.drawfirsthelp = pGame.state;
        RMFirstHelp.helpOpen = true;
        if (gamestate == 5) RMFirstHelp.currentPage = 0;
        else RMFirstHelp.currentPage = 1;
        pGame.state = 7;
        pGame.updateOverlayVisibility();
        break;
      // On terrain type 4, club keys do nothing. Elsewhere the lowest club reachable is 1: from
      // club 1 the index drops to 0 and is put back to 1 with the refusal sound.
      case Canvas.KEY_NUM1:
        if (GolfShotController.terrainType == 4) return;
        if (pGame.currentClub == 0)
        {
          if (Music.SndOn) Music.melody[14].play();
          return;
        }
        if (Music.SndOn) Music.melody[8].play();
        if (pGame.currentClub - 1 >= 0) pGame.currentClub--;
        if (GolfShotController.terrainType != 4 && pGame.currentClub == 0)
        {
          pGame.currentClub = 1;
          if (Music.SndOn) Music.melody[14].play();
        }
        // A delta of 0 keeps the angle and recomputes the aim point for the new club distance.
        rotateAim(0);
        if (!GolfShotController.aiming) clampScrollTarget();
        // The view after each club or aim change becomes the one that key 5 restores.
        savedX = scrollTarget.x;
        savedY = scrollTarget.y;
        break;
      case Canvas.KEY_NUM3:
        if (GolfShotController.terrainType == 4) return;
        if (pGame.currentClub == (pGame.clubTable.length - 1))
        {
          if (Music.SndOn) Music.melody[14].play();
          return;
        }
        if (Music.SndOn) Music.melody[7].play();
        if (pGame.currentClub + 1 <= (pGame.clubTable.length - 1)) pGame.currentClub++;
        rotateAim(0);
        if (!GolfShotController.aiming) clampScrollTarget();
        savedX = scrollTarget.x;
        savedY = scrollTarget.y;
        break;
      case Canvas.KEY_NUM4:
        rotateAim(-anglestep);
        if (!GolfShotController.aiming) clampScrollTarget();
        savedX = scrollTarget.x;
        savedY = scrollTarget.y;
        break;
      case Canvas.KEY_NUM6:
        rotateAim(anglestep);
        if (!GolfShotController.aiming) clampScrollTarget();
        savedX = scrollTarget.x;
        savedY = scrollTarget.y;
        break;
      case Canvas.KEY_NUM5:
        if (Music.SndOn) Music.melody[6].play();
        // Starts the swing and sets ShotManager's step to 4.
        pGame.startShot();
        ShotManager.shotStep = 4;
        pGame.updateOverlayVisibility();
        break;
    }
  }

  /**
   * Per-tick driver. It advances the cross-hair animation, runs the step for the current
   * gamestate, then renders. The only path that returns early is the end of a hole in state 6,
   * which skips renderFrame.
   */
  public static void Gaming()
  {
    long time = System.currentTimeMillis();
    ShotManager.crossAim.chgFrame(time);
    switch (gamestate)
    {
      case 2:
        // The camera pans down by MAXAIMDELTA per tick until moveCamera reports it was clamped at
        // the bottom. The view then switches to course viewing through state 9.
        if (!moveCamera((short)MAXAIMDELTA))
        {
          changeState((byte)5);
          gamestate = 9;
          pGame.updateOverlayVisibility();
          pGame.setInfoStr("View course");
          pGame.setSubInfoStr("0 FOR HELP");
          spArrow.setVisible(true);
        }
        else
        {
          pGame.setInfoStr(new StringBuffer("Hole ").append(pGame.level + 1).toString());
          pGame.setSubInfoStr("PAR ".concat(String.valueOf(pGame.bogeys[pGame.level])));
        }
        pGame.usercontrol = false;
        break;
      case 3:
        GolfShotController.updateShotFrame();
        break;
      case 5:
      {
        // If the tutorial is off, the "PRESS 5" hint is shown again after every 10 seconds.
        if (!pGame.tutorialenable && (time - pGame.resttime) >= 10000L)
        {
          pGame.resttime = time;
          pGame.setInfoStr("PRESS 5");
          pGame.setSubInfoStr("FOR NEXT PHASE");
        }
        if (camera.y != scrollTarget.y)
        {
          scrollCameraToTarget();
          if (camera.y == scrollTarget.y) pGame.updateOverlayVisibility();
        }
        pGame.usercontrol = false;
        break;
      }
      case 4:
      {
        if (!pGame.tutorialenable && (time - pGame.resttime) >= 10000L)
        {
          pGame.resttime = time;
          pGame.setInfoStr("PRESS 5");
          pGame.setSubInfoStr("FOR NEXT PHASE");
        }
        if (camera.y != scrollTarget.y) 
        {
          scrollCameraToTarget();
          if (camera.y == scrollTarget.y) pGame.updateOverlayVisibility();
        }
        break;
      }
      case 6:
        // After 500 ms, the result text is set once. The visible result sprite acts as the once
        // flag, because it is hidden right after.
        if ((time - appraiseStartTime) >= 500L)
        {
          if (GolfShotController.resultSprite.getVisible())
          {
            pGame.setInfoStr(appraiseStr);
            // A saved score of -128 always counts as a new personal best. The text is never shown
            // for game type 2 or during the tutorial.
            if ((pGame.savedScores[pGame.level] == -128 ||
            (pGame.savedScores[pGame.level] + 117) > (hitCount - pGame.bogeys[pGame.level])) &&
            RMGame.gametype != 2 && !pGame.tutorialenable)
            {
              pGame.setSubInfoStr("NEW PERSONAL BEST");
            }
            // When appraisePrise is set, the power swing animation restarts below; otherwise it is
            // marked finished and skipped.
            if (appraisePrise) prizeFlag = true;
            else
            {
              prizeFlag = false;
              ShotManager.powerSwingAnim.finished = true;
            }
          }
          GolfShotController.resultSprite.setVisible(false);
          appraisalShown = true;
        }
        // Waits for the info block to finish refreshing and for the animation to end. The tutorial
        // practice mode then returns to pGame.state 2, and game type 2 goes to hole selection.
        // Otherwise the scores are updated and the score screen opens, and finishing level 17, the
        // eighteenth hole, marks the course completed.
        if (!pGame.refreshinfoblock && appraisalShown)
        {
          ShotManager.powerSwingAnim.chgFrameIndexed(time);
          if (prizeFlag)
          {
            ShotManager.powerSwingAnim.finished = false;
            prizeFlag = false;
          }
          if (!ShotManager.powerSwingAnim.finished) break;
          if (pGame.tutorialenable && pGame.practiceMode)
          {
            pGame.playEffect();
            pGame.state = 2;
            break;
          }
          if (RMGame.gametype == 2)
          {
            pGame.showHoleSelect();
            break;
          }
          pGame.usercontrol = false;
          pGame.updateScores();
          if (pGame.level == 17) RMGame.courseCompleted = true;
          RMGame.sessionMode = 3;
          RMGame.scoreHighlightHole = pGame.level;
          pGame.ExScreenImg.clear((byte)0);
          pGame.state = 5;
          pGame.exg.setColor(0);
          return;
        }
        break;
      case 8:
        // After the follow-through animation, a penalty message is shown and aiming resumes in
        // state 4. hitCount is not changed here.
        if (ShotManager.swingFollowAnim.finished)
        {
          showTutorialEnd();
          pGame.setInfoStr(new StringBuffer("  ").append(GolfShotController.zoneinfostr[3]).append(" ").toString());
          pGame.setSubInfoStr("+1 PENALTY");
          gamestate = 4;
        }
        else
        {
          ShotManager.swingFollowAnim.chgFrameIndexed(time);
        }
        break;
      case 7:
        // After the return animation, the terrain name for the ball's zone is shown. The first
        // time outside the tutorial, the game goes to state 12 to show slope help; otherwise it
        // goes to the state 11 pause.
        if (ShotManager.swingReturnAnim.finished)
        {
          pGame.setInfoStr(GolfShotController.zoneinfostr[zoneAtBall()]);
          if (slopeHelpShown || pGame.tutorialenable)
          {
            gamestate = 11;
            pauseStartTime = time;
            showgolfclub = true;
            golfclubflashtime = time;
            spGolfClub.setVisible(true);
            ShotManager.golfball.setCurFrame((byte)(ShotManager.golfball.frameCount - 1));
            ShotManager.golfball.spAnimation.setVisible(true);
            pGame.strokeSprite.setVisible(false);
            spArrow.setVisible(false);
            break;
          }
          slopeHelpShown = true;
          gamestate = 12;
        }
        else
        {
          ShotManager.swingReturnAnim.chgFrameIndexed(time);
        }
        break;
      case 11:
        // After a 2-second pause, the next shot is set up.
        if ((time - pauseStartTime) >= 2000L)
        {
          prepareNextShot();
          pGame.strokeSprite.setVisible(true);
        }
        break;
      case 10:
        if (pGame.tutorialenable)
        {
          if (pGame.refreshinfoblock) break;
          if (!tutorialCompleted)
          {
            // All 11 slots are cleared so that only the keys unlocked next pass the gate in
            // aimKey.
            for (byte i = 0; i < 11; i++) keyenable[i] = false;
            keyenable[1] = keyenable[3] = true;
            pGame.setTutorailStr("    PRESS 1 AND 3 TO CHANGE CLUBS.");
          }
          gamestate = 4;
          break;
        }
        // Help page 1 opens by itself only the first time; helpPage1Shown records that it has been
        // shown.
        if (!pGame.helpPage1Shown)
        {
          if (!pGame.refreshinfoblock)
          {
            gamestate = 4;
            pGame.drawfirsthelp = 0;
            RMFirstHelp.helpOpen = true;
            RMFirstHelp.currentPage = 1;
            pGame.state = 7;
            pGame.helpPage1Shown = true;
            pGame.updateOverlayVisibility();
          }
          break;
        }
        gamestate = 4;
        break;
      case 9:
        if (pGame.tutorialenable)
        {
          if (pGame.refreshinfoblock) break;
          if (!tutorialCompleted)
          {
            for (byte i = 0; i < 11; i++) keyenable[i] = false;
            keyenable[2] = keyenable[8] = true;
            pGame.setTutorailStr("    PRESS 2 AND 8 TO VIEW THE COURSE.");
          }
          gamestate = 5;
          pGame.updateOverlayVisibility();
          break;
        }
        // Help page 0 opens by itself only the first time; helpPage0Shown records that it has been
        // shown.
        if (!pGame.helpPage0Shown)
        {
          if (!pGame.refreshinfoblock)
          {
            gamestate = 5;
            pGame.drawfirsthelp = 0;
            RMFirstHelp.helpOpen = true;
            RMFirstHelp.currentPage = 0;
            pGame.state = 7;
            pGame.helpPage0Shown = true;
            pGame.updateOverlayVisibility();
          }
          break;
        }
        gamestate = 5;
        pGame.updateOverlayVisibility();
        break;
      // Waits for the info block, sets up the same pause as state 7, and opens help page 3. The
      // pause starts when that help page opens.
      case 12:
        if (!pGame.refreshinfoblock)
        {
          gamestate = 11;
          pauseStartTime = time;
          showgolfclub = true;
          golfclubflashtime = time;
          spGolfClub.setVisible(true);
          ShotManager.golfball.setCurFrame((byte)(ShotManager.golfball.frameCount - 1));
          ShotManager.golfball.spAnimation.setVisible(true);
          pGame.strokeSprite.setVisible(false);
          spArrow.setVisible(false);
          pGame.drawfirsthelp = 0;
          RMFirstHelp.helpOpen = true;
          RMFirstHelp.currentPage = 3;
          pGame.state = 7;
          pGame.updateOverlayVisibility();
        }
        break;
    }
    renderFrame();
  }

  /**
   * Restores the saved scroll target if it differs.
   */
  static void syncAimToSaved()
  {
    if (scrollTarget.x != savedX || scrollTarget.y != savedY)
    {
      scrollTarget.x = savedX;
      scrollTarget.y = savedY;
    }
  }

  /**
   * startLoc is copied before the aim is refreshed. The saved view is taken after refreshAim so
   * key 5 returns here, and rotateAim(0) finally recomputes aimPoint from GolfShotController.angle and clamps
   * it.
   */
  static void prepareNextShot()
  {
    GolfShotController.startLoc.x = GolfShotController.ballLoc.x;
    GolfShotController.startLoc.y = GolfShotController.ballLoc.y;
    changeState((byte)4);
    refreshAim();
    GolfShotController.computeHoleDistance();
    // "Nice Shot" appears when the ball stops within 25 units of the hole on terrain type 4 and
    // was not launched while aiming.
    if (!ShotManager.launchedWhileAiming && GolfShotController.holeDistance < 25 && GolfShotController.terrainType == 4) pGame.setInfoStr("Nice Shot");
    GolfShotController.ballHeight = 0;
    ShotManager.shotStep = 0;
    pGame.updateOverlayVisibility();
    savedX = scrollTarget.x;
    savedY = scrollTarget.y;
    GolfShotController.centerCameraOnBall();
    rotateAim(0);
    showTutorialEnd();
  }

  public static void addPenaltyStroke()
  {
    hitCount++;
  }

  /**
   * Sets tutorialCompleted, so the completion message is shown only once.
   */
  public static void showTutorialEnd()
  {
    if (pGame.tutorialenable && !tutorialCompleted)
    {
      tutorialCompleted = true;
      pGame.setTutorailStr("    TUTORIAL COMPLETED.        ");
    }
  }

  /**
   * Allocates the shared objects, sprites and tile bitmaps, and must run before startHole. The
   * arrays are sized for the largest map: 20x7 tiles, 80x28 zones, and 67 tile bitmaps of 32 bytes
   * each.
   */
  public static void init(RMGame game)
  {
    keyenable = new boolean[11];
    tileMap = new byte[20][7];
    pixelMap = new byte[80][28];
    gamestate = 1;
    pGame = game;
    camera = new RMLocation();
    scrollOrigin = new RMLocation();
    gom = new GraphicObjectManager();
    spHoleFlag = GameGraphics.readImg(true, 1);
    tileImages = new byte[67][32];
    // pGame.progress() is called between loading steps.
    pGame.progress();
    try
    {
      // Reads the tile bitmaps from t.bin in file order. If an exception occurs, it is ignored and
      // the remaining bitmaps stay zeroed.
      InputStream reader = Connector.openInputStream(GameGraphics.respath+"t.bin");
      for (int i = 0; i < 67; i++) {
        reader.read(tileImages[i]);
      }
      reader.close();
    }
    catch (Exception e) {}
    pGame.progress();
    spArrow = GameGraphics.readImg(true, 1);
    spGolfClub = GameGraphics.readImg(true, 1);
    // Both spGolfClub and spHArrow are added to gom here, so the gom.paint call in renderFrame
    // draws them.
    gom.addObject(spGolfClub);
    pGame.progress();
    aimPoint = new RMLocation();
    scrollTarget = new RMLocation();
    spHArrow = GameGraphics.readImg(false, 8);
    // This default position matches the showAimInfo layout in drawSlopeLabel.
    spHArrow.setPosition((short)92, (short)10);
    spHArrow.setVisible(false);
    gom.addObject(spHArrow);
  }

  // Loads the hole layout from trn.pak, the terrain zones from trn.bin and the green from grn.pak
  private static boolean loadHole(byte holeIndex)
  {
    byte[] header = null;
    byte[] rect = null;
    hitCount = 0;
    try
    {
      InputStream reader = Connector.openInputStream(GameGraphics.respath+"trn.pak");
      // The 36-byte header holds one 2-byte offset per hole for 18 holes. The hole's offset is
      // skipped after the header, to the start of that hole's record.
      header = new byte[36];
      reader.read(header, 0, 36);
      reader.skip((short)GameGraphics.readUnsigned16(header[2 * holeIndex], header[2 * holeIndex + 1]));
      // The green number is stored 1-based in the file; subtracting 1 makes it a 0-based grn.pak
      // record index.
      byte greenIndex = (byte)((byte)reader.read() - 1);
      rect = new byte[4];
      reader.read(rect, 0, 4);
      // Here the second byte of each pair is passed first, the reverse of the order used for the
      // header offsets.
      areaLeft = (short)GameGraphics.readUnsigned16(rect[1], rect[0]);
      areaTop = (short)GameGraphics.readUnsigned16(rect[3], rect[2]);
      areaLeft <<= GameGraphics.PikaScale;
      areaTop <<= GameGraphics.PikaScale;
      rect = new byte[8];
      reader.read(rect, 0, 8);
      short teeX = (short)GameGraphics.readUnsigned16(rect[1], rect[0]);
      short teeY = (short)GameGraphics.readUnsigned16(rect[3], rect[2]);
      short holeTeeX = (short)(teeX << GameGraphics.PikaScale);
      short holeTeeY = (short)(teeY << GameGraphics.PikaScale);
      short holeCupX = (short)GameGraphics.readUnsigned16(rect[5], rect[4]);
      short holeCupY = (short)GameGraphics.readUnsigned16(rect[7], rect[6]);
      // The tee and cup are converted to course units before GolfShotController.setLoc stores
      // them.
      GolfShotController.setLoc(holeTeeX, holeTeeY, (short)(holeCupX << GameGraphics.PikaScale), (short)(holeCupY << GameGraphics.PikaScale));
      CourseScreen.mapRows = (byte)reader.read();
      CourseScreen.mapCols = (byte)reader.read();
      tileHeight = 16;
      tileWidth = 16;
      // For 20 map rows, courseHeight is 20 * 16 = 320 pixels, shifted by PikaScale.
      CourseScreen.courseWidth = (short)(101 << GameGraphics.PikaScale);
      CourseScreen.courseHeight = (short)((CourseScreen.mapRows * CourseScreen.tileHeight) << GameGraphics.PikaScale);
      
      for (int rowIndex = 0; rowIndex < CourseScreen.mapRows; ++rowIndex)
      {
        for (int colIndex = 0; colIndex < CourseScreen.mapCols; ++colIndex)
        {
          // Tile indices are stored row by row, mapCols per row.
          tileMap[rowIndex][colIndex] = (byte)reader.read();
        }
      }
      reader.close();
      reader = Connector.openInputStream(GameGraphics.respath+"trn.bin");
      // trn.bin holds 8 zone bytes for each of the 67 tiles, 536 bytes in total.
      rect = new byte[536];
      reader.read(rect);
      reader.close();
      int dataIndex = 0;
      for (int rowIndex = 0; rowIndex < CourseScreen.mapRows; rowIndex++)
      {
        for (int colIndex = 0; colIndex < CourseScreen.mapCols; colIndex++)
        {
          // Each tile's zone data starts at its tile index times 8.
          dataIndex = tileMap[rowIndex][colIndex] * 8;
          for (int zoneByte = 0; zoneByte < 8; zoneByte++)
          {
            // Each tile has 8 bytes of zone data, each byte holding two 4-bit zone codes with the
            // high nibble first, so a 16x16 tile covers a 4x4 grid of 4x4-pixel zones. Byte zoneByte
            // fills zone row zoneByte>>1 at column (zoneByte&1)*2 and the column after it. For tile
            // row 1, column 2, byte 5 writes pixelMap[6][10] and pixelMap[6][11].
            int colInTile = (zoneByte & 1) << 1;
            int zoneRow = (zoneByte >> 1) + rowIndex * 4;
            int zoneCol = colInTile + colIndex * 4;
            pixelMap[zoneRow][zoneCol] = (byte)(rect[dataIndex] >> 4);
            pixelMap[zoneRow][zoneCol + 1] = (byte)(rect[dataIndex] & 0x000F);
            dataIndex++;
          }
        }
      }
      rect = null;
      reader = Connector.openInputStream(GameGraphics.respath+"grn.pak");
      // grn.pak records are 838 bytes long, and 832 of them are read after a 6-byte offset. For
      // greenIndex 2 the skip is 2 * 838 + 6 = 1682.
      reader.skip(greenIndex * 838 + 6);
      reader.read(GolfShotController.backgroundPixels, 0, 832);
      reader.close();
      // Read last, after pixelMap is built for this hole and GolfShotController.setLoc has placed the ball.
      GolfShotController.terrainType = zoneAtBall();
    }
    catch (Exception e) {}
    // Requests garbage collection after the temporary buffers are released.
    System.gc();
    return true;
  }
}
