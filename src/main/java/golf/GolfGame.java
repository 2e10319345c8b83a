/*
 * Runs the ball for one hole. init loads the sprites and the per-terrain tables. startShot sets up
 * a shot from a strength and a heading, and update then advances it with updateFlight for club 0
 * or updateRoll for any other club before resolving where the ball stops. All state is static and
 * shared with HoleScreen, Game and the GolfCanvas kept in midlet, so init must run before any
 * other method. Positions are Size objects used as points in map units, distances carry 16
 * fractional bits, and angle indexes the GameData cos/sin tables.
 */
package golf;

import com.nokia.mid.ui.DeviceControl;

public class GolfGame {
 public static PixelImage ballSprite = null;
 public static PixelImage shadowSprite = null;
 public static boolean onGreen = false;
 public static boolean shotBlocked = false;
 public static short power;
 /**
  * Whole-unit offsets of the ball from ballStart along the current shot; render uses them to place
  * the animation in the green close-up.
  */
 public static int ballOffsetX;
 public static int ballOffsetY;
 /**
  * Used as a point: width is x and height is y, in map units that render shifts right by fontScale
  * to get pixels.
  */
 public static Size ball = null;
 /**
  * Ball altitude, taken from rollDistance in update; render maps it to a pendulum meter frame.
  */
 public static short height;
 private static long shotTime;
 private static long lastOffsetX;
 private static long lastOffsetY;
 public static long ballX;
 public static long ballY;
 public static Size ballStart = null;
 public static Size hole = null;
 /**
  * Displacement from ballStart so far, with 16 fractional bits, along x (velocityY along y).
  */
 public static long velocityX;
 public static long velocityY;
 /**
  * Current height of the arc in the roll model; update treats zero or below as landed.
  */
 public static long rollDistance;
 /**
  * Progress value at the top of the arc; the ball lands when progress reaches twice this value.
  */
 public static long halfSwing;
 public static long rollScale;
 public static long elapsed;
 /**
  * Heading in degrees, used as an index into the cos/sin tables.
  */
 public static short angle;
 private static long speed = 0L;
 private static long speedY = 0L;
 private static long posX;
 private static long posY;
 /**
  * Speed left in the flight model; a club-0 ball is only captured by the hole while this is below
  * a threshold.
  */
 private static long remainingDist;
 private static long rangeConstant = 642688L;
 private static short clubIndex;
 /**
  * Time at which the flight model's speed reaches zero.
  */
 private static int flightLength = 0;
 private static int spareCount = 0;
 public static long rollStartTime;
 private static short frameInterval;
 public static long lastUpdateTime;
 private static GolfCanvas midlet = null;
 public static byte terrain;
 public static long rollTime;
 public static short spin;
 public static short spinOffset;
 public static byte[] pixelBuffer = null;
 public static Sequencer animation = null;
 public static PixelImage scoreSprite = null;
 protected static byte[] liePenalty = null;
 public static String[] courseNames = null;
 public static byte[] barSpeed = null;

 /**
  * Returns false when the animation fails to configure. Otherwise it creates ball, hole, ballStart
  * and the sprites that every other method dereferences.
  */
 public static boolean init(GolfCanvas canvas) {
  midlet = canvas;
  ball = new Size();
  height = 0;
  hole = new Size();
  ballStart = new Size(ball.width, ball.height);
  pixelBuffer = new byte[768];
  animation = new Sequencer(false);
  if (!animation.configure(true, (short)500, true, (byte)0, 0, 0, (byte)1, true)) {
   return false;
  }

  animation.sprite.visible = false;
  // If any readImage call throws, the remaining sprites and frameInterval keep their earlier
  // values.
  try {
   ballSprite = GameData.readImage(true, 1);
   shadowSprite = GameData.readImage(true, 1);
   scoreSprite = GameData.readImage(true, 1);
   frameInterval = 100;
  } catch (Exception e) { }
  // Indexed by terrain code in the same order as courseNames; startShot subtracts the entry from
  // the club index, so the rough costs 10 and a bunker 20.
  liePenalty = new byte[6];
  liePenalty[0] = 0;
  liePenalty[1] = 10;
  liePenalty[2] = 20;
  liePenalty[3] = 0;
  liePenalty[4] = 0;
  liePenalty[5] = 0;
  courseNames = new String[6];
  courseNames[0] = "Calle";
  courseNames[1] = "Rough";
  courseNames[2] = "Bunker";
  courseNames[3] = "Agua";
  courseNames[4] = "Green";
  courseNames[5] = "Árbol";
  barSpeed = new byte[6];
  barSpeed[0] = 1;
  barSpeed[1] = 2;
  barSpeed[2] = 1;
  barSpeed[3] = 1;
  barSpeed[4] = 1;
  barSpeed[5] = 1;
  return true;
 }
 public static void setPositions(short ballWidth, short ballHeight, short holeWidth, short holeHeight) {
  ball.width = ballWidth;
  ball.height = ballHeight;
  height = 0;
  hole.width = holeWidth;
  hole.height = holeHeight;
 }

 public static void render(Size camera) {
  onGreen = false;
  // The close-up view shows only when the ball lies on terrain 4, the code named Green in
  // courseNames, and the last shot was not marked blocked.
  if (!shotBlocked && HoleScreen.getTerrainType() == 4) {
   onGreen = true;
  }

  if (HoleScreen.bannerSprite.visible != onGreen) {
   HoleScreen.bannerSprite.visible = onGreen;
  }

  // Runs only when the view switches, so both sprites change visibility together and are drawn
  // once on switching on.
  if (onGreen != ballSprite.visible) {
   shadowSprite.visible = onGreen;
   if (onGreen) {
    shadowSprite.draw(midlet.directGraphics);
   }

   ballSprite.visible = onGreen;
   if (onGreen) {
    ballSprite.draw(midlet.directGraphics);
   }
  }

  if (onGreen) {
   ballSprite.visible = true;
   shadowSprite.visible = true;
   if (Game.fieldSprite.visible) {
    Game.fieldSprite.visible = false;
    HoleScreen.ballSprite.visible = false;
   }

   if (HoleScreen.aimSprite.visible) {
    HoleScreen.aimSprite.visible = false;
   }

   Game.pendulumMeter.sprite.visible = false;
   HoleScreen.blinking = false;
   midlet.directGraphics.drawPixels(pixelBuffer, null, 0, 96, 0, 0, 96, 64, 0, -1);
   midlet.bufferGraphics.setColor(0);
   midlet.bufferGraphics.drawRect(0, 0, 95, 63);
   shadowSprite.draw(midlet.directGraphics);
   if (HoleScreen.gameState != 6) {
    animation.sprite.visible = true;
    animation.sprite.draw(midlet.directGraphics);
   }

   ballSprite.draw(midlet.directGraphics);
   // The shift is by fontScale - 1 because of operator precedence, so the close-up is twice the
   // field's scale: with fontScale 2, courseX 40 gives 20 pixels; the -3 centres the animation
   // sprite.
   int courseX = ballStart.width + ballOffsetX - HoleScreen.courseLeft;
   int courseY = ballStart.height + ballOffsetY - HoleScreen.courseTop;
   int screenX = courseX >> GameData.fontScale - 1;
   int screenY = courseY >> GameData.fontScale - 1;
   animation.sprite.setOffset(screenX - 3, screenY - 3);
   if (HoleScreen.gameState != 6) {
    animation.advanceLoop(System.currentTimeMillis());
   }

   midlet.updateHudVisibility();
  } else {
   onGreen = false;
   if (!Game.fieldSprite.visible) {
    Game.fieldSprite.visible = true;
    Game.fieldSprite.draw(midlet.directGraphics);
    Game.pendulumMeter.sprite.visible = true;
    Game.pendulumMeter.sprite.draw(midlet.directGraphics);
    animation.sprite.visible = false;
    HoleScreen.ballSprite.visible = true;
   }

   Game.fieldSprite.setOffset((ball.width >> GameData.fontScale) - (camera.width >> GameData.fontScale) - 2, (ball.height >> GameData.fontScale) - (camera.height >> GameData.fontScale));
   // Altitude picks the meter frame: 0 gives frame 4, 1 to 5 give 3, 6 to 10 give 2, 11 to 14 give
   // 1, and 15 or more give 0. Negative levels also take frame 3.
   int level = height >> GameData.fontScale;
   if (level == 0) {
    Game.pendulumMeter.setFrame((byte)4);
   } else if (level <= 5) {
    Game.pendulumMeter.setFrame((byte)3);
   } else if (level <= 10) {
    Game.pendulumMeter.setFrame((byte)2);
   } else if (level < 15) {
    Game.pendulumMeter.setFrame((byte)1);
   } else {
    Game.pendulumMeter.setFrame((byte)0);
   }

   // The meter rises height >> 2 pixels above the ball's screen position.
   Game.pendulumMeter.sprite.setOffset((ball.width >> GameData.fontScale) - (camera.width >> GameData.fontScale) - 4, (ball.height >> GameData.fontScale) - (camera.height >> GameData.fontScale) - (height >> 2) - 4);
   HoleScreen.blinkSprite.setOffset((ball.width >> GameData.fontScale) - (camera.width >> GameData.fontScale) - 10, (ball.height >> GameData.fontScale) - (camera.height >> GameData.fontScale) - 6);
  }

 }

 /**
  * Starts a shot. selectedClub 0 is the flight model driven by speed and clubs[0].index as
  * deceleration; other values take the roll model, which checks the landing cell in advance.
  */
 public static void startShot(int strength, short heading) {
  // Both models measure the ball's travel from ballStart, so the start point is recorded before
  // any motion.
  shotTime = 0L;
  lastOffsetY = 0L;
  lastOffsetX = 0L;
  ballStart.width = ball.width;
  ballStart.height = ball.height;
  lastUpdateTime = 0L;
  angle = heading;
  if (midlet.selectedClub == 0) {
   animation.setFrame((byte)0);
   rollTime = 0L;
   clubIndex = 0;
   spinOffset = 0;
   spin = 0;
   speedY = 0L;
   // Off the green, strength is the speed and the heading stays as given.
   if (HoleScreen.getTerrainType() != 4) {
    speed = (long)strength;
   } else {
    // On the green, the strength vector along the heading is added to a second vector. That
    // vector's table index is holeSwingLimit[currentHole]*45 and its length is
    // defaultScore[currentHole]. The sum's length and direction become the new speed and angle.
    speed = (long)strength * GameData.cosTable[angle];
    speed >>= 16;
    speedY = (long)strength * GameData.sinTable[angle];
    speedY >>= 16;
    posX = speed;
    posY = speedY;
    int offsetAngle = midlet.holeSwingLimit[midlet.currentHole] * 45;
    int offsetX = midlet.defaultScore[midlet.currentHole] * GameData.cosTable[offsetAngle];
    int offsetY = midlet.defaultScore[midlet.currentHole] * GameData.sinTable[offsetAngle];
    posX += (long)offsetX;
    posY += (long)offsetY;
    speed = GameData.sqrtFixed((int)((posY * posY >> 16) + (posX * posX >> 16) >> 16));
    speed <<= 6;
    // The atan2 result is scaled by 180/pi into degrees and normalized into the tables' range.
    angle = (short)GameData.normalizeAngle(GameData.atan2Fixed((int)(posY >> 16), (int)(posX >> 16)) * 180 / GameData.pi);
   }

   remainingDist = speed;
   // Speed over the deceleration gives the time at which speed reaches zero; for example, speed
   // 1000 with index 10 gives 100. clubs[0].index must be nonzero.
   flightLength = (int)(speed / (long)midlet.clubs[0].index);
   rollScale = 0L;
   shotBlocked = false;
   elapsed = 0L;
  } else {
   byte terrainType = HoleScreen.getTerrainType();
   // The club index serves as the launch angle in the tables, lowered by the lie penalty: index 45
   // played from the rough (terrain 1) becomes 35.
   clubIndex = (short)(midlet.clubs[midlet.selectedClub].index - liePenalty[terrainType]);
   speed = (long)strength * GameData.cosTable[clubIndex];
   speed >>= 16;
   speedY = (long)strength * GameData.sinTable[clubIndex];
   speedY >>= 16;
   // The horizontal speed is split along the heading, and midlet.velocityX/Y is added; updateRoll
   // scales this vector by progress.
   posX = (speed * GameData.cosTable[angle] >> 16) + midlet.velocityX;
   posY = (speed * GameData.sinTable[angle] >> 16) + midlet.velocityY;
   // halfSwing is the progress at the apex, found from the vertical speed.
   halfSwing = (speedY << 16) / rangeConstant;
   // The zero guard avoids dividing by zero; rollScale then stays 0, so the ball gains no height.
   if (halfSwing == 0) {
    rollScale = 0L;
   } else {
    // After truncation this comes to about speedY/2. The peak rollDistance is rollScale*halfSwing
    // >> 16.
    rollScale = halfSwing * speedY / 2;
    rollScale /= halfSwing;
   }

   // The landing point is predicted at progress 2*halfSwing, the same point where updateRoll's
   // rollDistance falls back to zero.
   short landX = (short)(int)((long)ballStart.width + (posX * (halfSwing << 1) >> 16));
   short landY = (short)(int)((long)ballStart.height + (posY * (halfSwing << 1) >> 16));
   shotBlocked = false;
   if (landX < 0 || HoleScreen.mapWidth <= landX || landY < 0 || HoleScreen.mapHeight <= landY) {
    shotBlocked = true;
   } else {
    // Grid cells are a quarter tile wide. With fontScale 2 and tileWidth 32, landX 64 gives column
    // (64 >> 2) / 8 = 2.
    byte col = (byte)((landX >> GameData.fontScale) / (HoleScreen.tileWidth >> 2));
    byte row = (byte)((landY >> GameData.fontScale) / (HoleScreen.tileHeight >> 2));
    if (HoleScreen.terrainMap[row][col] != 4) {
     shotBlocked = true;
    }
   }
  }

  HoleScreen.aimSprite.visible = false;
  HoleScreen.blinking = false;
 }

 /**
  * Each call advances elapsed by one fixed step. It returns false once elapsed reaches
  * flightLength less a fifth and a tenth, each truncated (1000 gives 700). Otherwise it updates
  * the position and returns true.
  */
 public static boolean updateFlight() {
  elapsed += (long)13107;
  long time = elapsed;
  if (time >= (long)flightLength - (long)flightLength / 5L - (long)flightLength / 10L) {
   return false;
  } else {
   // Travel under uniform deceleration is speed*t - index*t*t/2, and the speed left is speed -
   // index*t.
   long distance = (speed * time >> 16) - ((long)midlet.clubs[0].index * (time * time >> 16) / 2L);
   remainingDist = speed - (long)midlet.clubs[0].index * time;
   // Converts to pixels and scales by 2 * 5 / 4 with truncation: 40 map units at fontScale 2 give
   // 10, then 20, then 100, then 25.
   power = (short)(int)(distance >> 16);
   power = (short)(power >> GameData.fontScale);
   power <<= 1;
   power *= 5;
   power = (short)(power >> 2);
   velocityX = distance * GameData.cosTable[angle] >> 16;
   velocityY = distance * GameData.sinTable[angle] >> 16;
   ballOffsetX = (int)(velocityX >> 16);
   ballOffsetY = (int)(velocityY >> 16);
   // ballX/ballY move only while neither offset's magnitude shrinks, so the ball never steps back;
   // the result is true either way.
   if (GameData.absLong(lastOffsetX) <= GameData.absLong((long)ballOffsetX) && GameData.absLong(lastOffsetY) <= GameData.absLong((long)ballOffsetY)) {
    lastOffsetX = (long)ballOffsetX;
    lastOffsetY = (long)ballOffsetY;
    ballX = (long)ballStart.width + (velocityX >> 16);
    ballY = (long)ballStart.height + (velocityY >> 16);
    return true;
   } else {
    return true;
   }
  }
 }

 /**
  * Each call adds 500 to elapsed, and progress = elapsed * 65536 / 1000. The second call therefore
  * reaches 65536, the full posX/posY displacement.
  */
 public static void updateRoll(long now) {
  elapsed += (long)500;
  long progress = (elapsed << 16) / (long)1000;
  velocityX = posX * progress >> 16;
  velocityY = posY * progress >> 16;
  ballOffsetX = (int)(velocityX >> 16);
  ballOffsetY = (int)(velocityY >> 16);
  // Dividing the x displacement by the cosine gives the distance along the heading; when the
  // cosine is 0, the y displacement is used directly.
  if (GameData.cosTable[angle] == 0) {
   power = (short)(int)((velocityY >> 16) >> GameData.fontScale);
  } else {
   power = (short)(int)(GameData.absLong(velocityX / (long)GameData.cosTable[angle]) >> GameData.fontScale);
  }

  power = (short)((int)(GameData.absLong((long)power)));
  power *= 5;
  // Scales by 5/2 with truncation.
  power = (short)(power >> 1);
  ballX = (long)ballStart.width + (velocityX >> 16);
  ballY = (long)ballStart.height + (velocityY >> 16);
  // rollDistance rises linearly to its peak at halfSwing, then falls to zero at 2*halfSwing and
  // goes negative after that.
  if (progress <= halfSwing) {
   rollDistance = rollScale * progress >> 16;
  } else {
   rollDistance = rollScale * ((halfSwing << 1) - progress) >> 16;
  }

 }

 public static void aimAtHole() {
  angle = (short)GameData.normalizeAngle(GameData.atan2Fixed(hole.height - ball.height, hole.width - ball.width) * 180 / GameData.pi);
 }

 /**
  * Sets power from the pixel distance to the hole, scaled by 2 * 5 / 4: a straight vertical gap of
  * 10 pixels gives 20, then 100, then 25.
  */
 public static void updatePower() {
  int distance;
  if (ball.width == hole.width) {
   distance = ball.height - hole.height >> GameData.fontScale;
   if (distance < 0) {
    distance = -distance;
   }

   power = (short)distance;
  } else {
   long distSq = (long)(ball.width - hole.width >> GameData.fontScale);
   distSq *= distSq;
   long dy = (long)(ball.height - hole.height >> GameData.fontScale);
   distSq += dy * dy;
   power = (short)(GameData.sqrtFixed(distSq) >> 10);
  }

  if (HoleScreen.getTerrainType() == 4) {
   power <<= 1;
  } else {
   power <<= 1;
  }

  power *= 5;
  power = (short)(power >> 2);
 }

 public static void scrollToBall() {
  HoleScreen.scroll.width = 0;
  // The shift by fontScale - 1 is half the screen in map units, so the ball sits mid-screen. For
  // example, with screenHeight 64 and fontScale 2, ball.height 100 gives -28, which is raised to
  // 0.
  short top = (short)(ball.height - (HoleScreen.screenHeight << GameData.fontScale - 1));
  if (top < 0) {
   top = 0;
  }

  // The upper clamp runs after the lower one, so a negative maxTop wins over 0.
  short maxTop = (short)(HoleScreen.mapHeight - (HoleScreen.screenHeight << GameData.fontScale) - (1 << GameData.fontScale));
  if (top > maxTop) {
   top = maxTop;
  }

  HoleScreen.scroll.height = top;
 }

 static boolean dropOutOfTrees() {
  // Applies only on terrain 5 at height 20 or less, with a club outside 3 to 5. It returns true
  // when it has reset the ball for a new shot.
  if (terrain == 5 && (midlet.selectedClub < 3 || 5 < midlet.selectedClub) && height <= 20) {
   GolfCanvas.playSound((byte)12);
   byte col = (byte)((ball.width >> GameData.fontScale) / (HoleScreen.tileWidth >> 2));
   byte row = (byte)((ball.height >> GameData.fontScale) / (HoleScreen.tileHeight >> 2));
   int found = 0;

   // move the ball to the first neighbouring cell that is neither tree nor water
   for(int dy = -1; dy <= 1 && found == 0; ++dy) {
    byte cellRow = (byte)(row + dy);
    // The grid has four cells per tile in each direction, matching the quarter-tile cell size.
    if (0 <= cellRow && cellRow < HoleScreen.mapRowCount << 2) {
     for(int dx = -1; dx <= 1; ++dx) {
      byte cellCol = (byte)(col + dx);
      if (0 <= cellCol && cellCol < HoleScreen.mapColCount << 2 && HoleScreen.terrainMap[cellRow][cellCol] != 5 && HoleScreen.terrainMap[cellRow][cellCol] != 3) {
       // The ball goes to the far edge of the cell (column 3 with tileWidth 32 gives 3*8+8 = 32
       // pixels), then into map units. x stays 3 units inside the right edge and y stays below
       // mapHeight.
       ball.width = (short)(cellCol * (HoleScreen.tileWidth >> 2) + (HoleScreen.tileWidth >> 2));
       ball.width <<= GameData.fontScale;
       short margin = (short)(3 << GameData.fontScale);
       if (ball.width > HoleScreen.mapWidth - margin) {
        ball.width = (short)(HoleScreen.mapWidth - margin);
       }

       ball.height = (short)(cellRow * (HoleScreen.tileHeight >> 2) + (HoleScreen.tileHeight >> 2));
       ball.height <<= GameData.fontScale;
       if (ball.height >= HoleScreen.mapHeight) {
        ball.height = (short)(HoleScreen.mapHeight - 1);
       }

       found = 1;
       // break leaves the dx loop and found stops the dy loop, so the first fit in row order from
       // the top-left wins.
       break;
      }
     }
    }
   }

   // Runs whether or not a cell was found; the position becomes the start point that later water
   // or out-of-bounds resets return to.
   ballStart.width = ball.width;
   ballStart.height = ball.height;
   HoleScreen.recomputeAim();
   updatePower();
   height = 0;
   HoleScreen.setGameState((byte)4);
   Game.state = 0;
   scrollToBall();
   Game.treeAnimation.finished = false;
   Game.treeAnimation.setFrame((byte)0);
   HoleScreen.gameState = 7;
   midlet.windArrow.visible = false;
   return true;
  } else {
   return false;
  }
 }

 /**
  * Results up to par set replayRequested; bogey and worse do not. Other diffs fall to the default,
  * which shows the number with its sign.
  */
 static void scoreHole() {
  GolfCanvas.playSound((byte)3);
  // Checked before par, so an ace on a par 3 reads "Hoyo en uno" rather than Eagle.
  if (HoleScreen.strokes == 1) {
   HoleScreen.resultText = "Hoyo en uno";
   HoleScreen.replayRequested = true;
  } else {
   int diff = HoleScreen.strokes - midlet.holePar[midlet.currentHole];
   switch(diff) {
   case -2:
    HoleScreen.resultText = "Eagle";
    HoleScreen.replayRequested = true;
    break;
   case -1:
    HoleScreen.resultText = "Birdie";
    HoleScreen.replayRequested = true;
    break;
   case 0:
    HoleScreen.resultText = "Par";
    HoleScreen.replayRequested = true;
    break;
   case 1:
    HoleScreen.resultText = "Bogey";
    break;
   case 2:
    HoleScreen.resultText = "Doble bogey";
    break;
   default:
    // Under par beyond eagle (two strokes on a par 5) shows "-3" and sets replayRequested too.
    HoleScreen.resultText = (diff < 0 ? "" : "+").concat(String.valueOf(String.valueOf(diff)));
    HoleScreen.replayRequested |= diff < 0;
   }
  }

  // State 6 also stops render from showing and advancing the close-up animation.
  HoleScreen.gameState = 6;
  HoleScreen.resultPending = false;
  HoleScreen.resultTime = System.currentTimeMillis();
  animation.sprite.visible = false;
  HoleScreen.aimSprite.visible = false;
  scoreSprite.visible = true;
  scoreSprite.draw(midlet.directGraphics);
  power = 0;
  // records[18] keeps the next hole number as progress.
  if (GolfCanvas.courseMode == 0 || GolfCanvas.courseMode == 1) {
   midlet.records[18] = (byte)(midlet.currentHole + 1);
  }

 }

 /**
  * One step of the shot. It moves the ball, then resolves the outcome: trees, water, hole, rest on
  * other terrain, rest on the green, or out of bounds.
  */
 public static void update() {
  DeviceControl.stopVibra();
  long now = System.currentTimeMillis();
  // Runs at most once every frameInterval milliseconds.
  if (now - lastUpdateTime < (long)frameInterval) {
   return;
  }
  lastUpdateTime = now;
  long sinceRollStart = now - rollStartTime;
  boolean stillFlying = false;
  if (midlet.selectedClub == 0) {
   stillFlying = updateFlight();
  } else {
   updateRoll(sinceRollStart);
  }

  short newX = (short)(int)ballX;
  short newY = (short)(int)ballY;
  // Any position outside the map goes to the out-of-bounds branch.
  if (newX >= 0 && HoleScreen.mapWidth > newX && newY >= 0 && HoleScreen.mapHeight > newY) {
   ball.width = newX;
   ball.height = newY;
   height = (short)(int)(rollDistance >> 16);
   terrain = HoleScreen.getTerrainType();
   if (dropOutOfTrees()) {
    midlet.updateHudVisibility();
    midlet.lastKeyTime = now;
    Game.pendulumMeter.sprite.bytesPerPixel = 0;
    height = 0;
   } else {
    // The outcome is resolved once the roll arc is back to zero, or on every step for club 0.
    if (rollDistance <= 0L && midlet.selectedClub != 0 || midlet.selectedClub == 0) {
     HoleScreen.aimSprite.visible = true;
     HoleScreen.aimSprite.draw(midlet.directGraphics);
     if (terrain == 4) {
      shotBlocked = false;
     } else {
      shotBlocked = true;
     }

     // water: the ball goes back to where the shot started
     if (terrain == 3) {
      ball.width = ballStart.width;
      ball.height = ballStart.height;
      ballOffsetY = 0;
      ballOffsetX = 0;
      height = 0;
      terrain = HoleScreen.getTerrainType();
      if (terrain == 4) {
       shotBlocked = false;
      }

      GolfCanvas.playSound((byte)16);
      midlet.lastKeyTime = now;
      HoleScreen.setGameState((byte)4);
      HoleScreen.aimCursor.width = HoleScreen.savedAimX;
      HoleScreen.aimCursor.height = HoleScreen.savedAimY;
      updatePower();
      if (!Game.finished && power < 25 && terrain == 4) {
       midlet.setMessage("Buen lanzamiento");
      }

      Game.state = 0;
      HoleScreen.adjustAngle(0);
      midlet.updateHudVisibility();
      Game.waterAnimation.finished = false;
      Game.waterAnimation.setFrame((byte)0);
      Game.waterAnimation.lastFrameTime = System.currentTimeMillis();
      HoleScreen.gameState = 8;
      midlet.windArrow.visible = false;
      Game.pendulumMeter.sprite.bytesPerPixel = 0;
      height = 0;
      return;
     }

     // The hole captures the ball within 2 << fontScale map units on each axis (8 at fontScale 2).
     // Club 0 also needs remainingDist below a threshold, so a fast ball passes over.
     if (hole.width - (2 << GameData.fontScale) <= ball.width && ball.width <= hole.width + (2 << GameData.fontScale) && hole.height - (2 << GameData.fontScale) <= ball.height && ball.height <= hole.height + (2 << GameData.fontScale) && (midlet.selectedClub != 0 || remainingDist < 1101004L)) {
      scoreHole();
      Game.pendulumMeter.sprite.bytesPerPixel = 0;
      height = 0;
      return;
     }

     // Off the green, a club-0 ball stops at once.
     if (terrain != 4) {
      stillFlying = false;
     }

     // On the green, a club-0 ball keeps moving while updateFlight returns true.
     if (midlet.selectedClub == 0 && stillFlying) {
      return;
     }

     ballOffsetY = 0;
     ballOffsetX = 0;
     Game.pendulumMeter.setFrame((byte)(Game.pendulumMeter.frameCount - 1));
     height = 0;
     // At rest off the green, the terrain's name is shown, and state 11 starts the blink.
     if (terrain != 4) {
      GolfCanvas.playSound((byte)5);
      midlet.setMessage(courseNames[terrain]);
      HoleScreen.gameState = 11;
      HoleScreen.stateStartTime = System.currentTimeMillis();
      HoleScreen.blinking = true;
      HoleScreen.lastBlinkTime = System.currentTimeMillis();
      HoleScreen.blinkSprite.visible = true;
      Game.pendulumMeter.sprite.visible = true;
      Game.pendulumMeter.sprite.draw(midlet.directGraphics);
      midlet.windArrow.visible = false;
      HoleScreen.aimSprite.visible = false;
      return;
     }

     GolfCanvas.playSound((byte)2);
     midlet.setMessage("Green");
     // At rest on the green, the spot becomes the new start, and the aim cursor is saved for water
     // resets.
     ballStart.width = ball.width;
     ballStart.height = ball.height;
     HoleScreen.setGameState((byte)4);
     HoleScreen.recomputeAim();
     updatePower();
     if (!Game.finished && power < 25 && terrain == 4) {
      midlet.setMessage("Buen lanzamiento");
     }

     height = 0;
     Game.state = 0;
     midlet.updateHudVisibility();
     HoleScreen.savedAimX = HoleScreen.aimCursor.width;
     HoleScreen.savedAimY = HoleScreen.aimCursor.height;
    }

    scrollToBall();
    HoleScreen.adjustAngle(0);
   }
  } else {
   // Out of bounds, the ball returns to where the shot started.
   GolfCanvas.playSound((byte)13);
   midlet.setMessage("Fuera de límites");
   midlet.setMessageLine1("+ 1 PENALIZACION");
   ball.width = ballStart.width;
   ball.height = ballStart.height;
   height = 0;
   HoleScreen.clampScroll();
   Game.state = 0;
   scrollToBall();
   updatePower();
   terrain = HoleScreen.getTerrainType();
   HoleScreen.setGameState((byte)4);
   ballOffsetY = 0;
   ballOffsetX = 0;
   midlet.updateHudVisibility();
   HoleScreen.completeTutorial();
  }
 }
}
