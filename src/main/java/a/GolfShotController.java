/*
 * Runs a single golf shot from setup to rest, and each frame draws either the ball or the on-green
 * aiming view. startShot turns power and aim into launch speeds and, for any club other than 0,
 * predicts where the ball lands. updateShotFrame then advances either the rolling model
 * (stepFlightFixed, club 0) or the airborne model (updateFlight) on a fixed interval, and handles
 * trees, water, the hole, stops off the green and out of bounds. All state sits in static fields
 * shared with CourseScreen, ShotManager and RMGame. Positions are in course units that shift right
 * by GameGraphics.PikaScale to give pixels, and speeds and times are in 16.16 fixed point. init
 * must run first, since it allocates the locations, sprites and tables the other methods
 * dereference.
 */
package a;

import com.siemens.mp.game.GraphicObject;
import com.siemens.mp.game.Sprite;
import com.siemens.mp.game.Vibrator;

public class GolfShotController {
   /**
    * Aiming overlay sprites, which drawScene shows and hides together with its aiming mode.
    */
   public static Sprite aimSpriteLeft = null;
   public static Sprite aimSpriteRight = null;
   public static boolean aiming = false;
   /**
    * Set by startShot when the predicted landing is off the course or off a zone-4 tile, and by
    * updateShotFrame when the ball stops off zone 4; while it is true, drawScene never enters
    * aiming mode.
    */
   public static boolean unplayable = false;
   /**
    * Displayed distance, a pixel distance scaled by 5/2 (via <<1, *5, >>2 or *5, >>1).
    */
   public static short holeDistance;
   /**
    * Whole-unit offsets of the ball from startLoc along the current shot; drawScene places the
    * trail marker from them and landings reset them to 0.
    */
   public static int flightOffsetX;
   public static int flightOffsetY;
   /**
    * Ball position in course units, shifted right by PikaScale for pixels; ballHeight is its
    * height, 0 whenever it rests.
    */
   public static RMLocation ballLoc = null;
   public static short ballHeight;
   private static long prevSpeed;
   /**
    * Last accepted rolling offsets; startShot clears them, so the first rolling step is always
    * accepted.
    */
   private static long prevOffsetX;
   private static long prevOffsetY;
   /**
    * Course position computed for the current step; updateShotFrame copies it into ballLoc only
    * when it lies inside the course.
    */
   public static long flightX;
   public static long flightY;
   /**
    * Where the current shot began; flight offsets are measured from it, and water or out-of-bounds
    * landings put the ball back here.
    */
   public static RMLocation startLoc = null;
   public static RMLocation holeLoc = null;
   public static long flightFixedX;
   public static long flightFixedY;
   /**
    * Fixed-point height for the airborne model; updateShotFrame treats a value of 0 or less as
    * landed.
    */
   public static long heightFixed;
   /**
    * Fixed-point time to the top of the arc; the ball lands at twice this value.
    */
   public static long flightTime;
   /**
    * Climb rate for updateFlight: the height grows by peakHeight per unit of progress until
    * progress reaches flightTime.
    */
   public static long peakHeight;
   public static long elapsedTime;
   /**
    * Shot direction in degrees, used as an index into GameGraphics.cosTable and sinTable.
    */
   public static short angle;
   /**
    * Horizontal and vertical launch speeds; for club 0, launchSpeedX is the starting roll speed.
    */
   private static long launchSpeedX = 0L;
   private static long launchSpeedY = 0L;
   private static long velocityX;
   private static long velocityY;
   /**
    * Current roll speed for club 0; the hole catches a rolling ball only while this is below the
    * threshold in updateShotFrame.
    */
   private static long remainingRange;
   /**
    * Divisor for startShot's flightTime; a larger value gives a shorter and lower arc.
    */
   private static long gravity = 642688L;
   private static short launchAngle;
   /**
    * Time for the roll speed to fall to zero (launchSpeedX over the deceleration
    * clubTable[0].offset); stepFlightFixed stops at about 70% of it.
    */
   private static int totalTime = 0;
   private static int flying = 0;
   public static long shotStartTime;
   /**
    * Minimum milliseconds between updateShotFrame steps; it stays 0 unless init finishes loading
    * its sprites.
    */
   private static short frameIntervalMs;
   public static long lastUpdateTime;
   private static RMGame pGame = null;
   public static byte terrainType;
   public static long swingStartTime;
   public static short bounceCount;
   public static short stepCount;
   /**
    * Image restored into pGame.ExScreenImg at each aiming redraw; 832 equals 104 × 64 / 8, the
    * area passed to setPixels.
    */
   public static byte[] backgroundPixels = null;
   public static RMAnimation trailAnimation = null;
   public static Sprite resultSprite = null;
   protected static byte[] clubOffsets = null;
   /**
    * Zone names indexed by the value CourseScreen.zoneAtBall returns; entry 4, "Green", is the
    * zone that putting and aiming depend on.
    */
   public static String[] zoneinfostr = null;
   public static byte[] zoneMultipliers = null;

   /**
    * Returns false only when the trail animation fails to initialise, and then the sprites and
    * tables stay null. An exception while loading the three sprites is swallowed, which leaves
    * frameIntervalMs unset.
    */
   public static boolean init(RMGame pGame) {
      GolfShotController.pGame = pGame;
      ballLoc = new RMLocation();
      ballHeight = 0;
      holeLoc = new RMLocation();
      startLoc = new RMLocation(ballLoc.x, ballLoc.y);
      backgroundPixels = new byte[832];
      trailAnimation = new RMAnimation(false);
      if(!trailAnimation.init(true, (short)500, true, (byte)0, 0, 0, (byte)1, true)) {
         return false;
      } else {
         // The trail marker is registered with the course's graphic manager but stays hidden until
         // drawScene enters aiming mode.
         trailAnimation.Add2Gom(CourseScreen.gom);
         ((GraphicObject)trailAnimation.spAnimation).setVisible(false);

         try {
            aimSpriteLeft = GameGraphics.readImg(true, 1);
            aimSpriteRight = GameGraphics.readImg(true, 1);
            resultSprite = GameGraphics.readImg(true, 1);
            // 'd' is the char 100, so shot steps run at most every 100 ms.
            frameIntervalMs = (short)('d');
         } catch (Exception ignored) {
            ;
         }

         // Indexed by zone: rough (1) lowers the launch angle by 10 and bunker (2) by 20, while
         // other zones keep the club's own angle.
         clubOffsets = new byte[6];
         clubOffsets[0] = 0;
         clubOffsets[1] = 10;
         clubOffsets[2] = 20;
         clubOffsets[3] = 0;
         clubOffsets[4] = 0;
         clubOffsets[5] = 0;
         zoneinfostr = new String[6];
         zoneinfostr[0] = "Fairway";
         zoneinfostr[1] = "Rough";
         zoneinfostr[2] = "Bunker";
         zoneinfostr[3] = "Water";
         zoneinfostr[4] = "Green";
         zoneinfostr[5] = "Tree";
         zoneMultipliers = new byte[6];
         zoneMultipliers[0] = 1;
         zoneMultipliers[1] = 2;
         zoneMultipliers[2] = 1;
         zoneMultipliers[3] = 1;
         zoneMultipliers[4] = 1;
         zoneMultipliers[5] = 1;
         return true;
      }
   }

   /**
    * Puts the ball on the ground at (x, y) and sets the hole, both in course units; startLoc and
    * the camera are left as they are.
    */
   public static void setLoc(short x, short y, short holeX, short holeY) {
      ballLoc.x = x;
      ballLoc.y = y;
      ballHeight = 0;
      holeLoc.x = holeX;
      holeLoc.y = holeY;
   }

   /**
    * Redraws for the camera position location. Aiming mode applies when the ball rests on zone 4
    * and the last shot is not unplayable: the ball, flag and arrow are hidden and a trail marker
    * is drawn over the restored background. Otherwise the golfSprite, the ball animation and the
    * club sprite are placed relative to location, with each coordinate converted to pixels before
    * subtracting.
    */
   public static void drawScene(RMLocation location) {
      aiming = false;
      if(unplayable                              != true && CourseScreen.zoneAtBall() == 4) {
         aiming = true;
      }

      // Visibility is only written when it has to change.
      if(((GraphicObject)CourseScreen.spHArrow).getVisible() != aiming) {
         ((GraphicObject)CourseScreen.spHArrow).setVisible(aiming);
      }

      if(aiming != ((GraphicObject)aimSpriteLeft).getVisible()) {
         ((GraphicObject)aimSpriteLeft).setVisible(aiming);
         ((GraphicObject)aimSpriteRight).setVisible(aiming);
      }

      if(aiming) {
         ((GraphicObject)aimSpriteLeft).setVisible(true);
         ((GraphicObject)aimSpriteRight).setVisible(true);
         if(((GraphicObject)ShotManager.golfSprite).getVisible()) {
            ((GraphicObject)ShotManager.golfSprite).setVisible(false);
            ((GraphicObject)CourseScreen.spHoleFlag).setVisible(false);
         }

         if(((GraphicObject)CourseScreen.spArrow).getVisible()) {
            ((GraphicObject)CourseScreen.spArrow).setVisible(false);
         }

         ((GraphicObject)ShotManager.golfball.spAnimation).setVisible(false);
         // Gamestate 6 is the end-of-hole appraisal set by AppraiseHits; during it the marker
         // stays hidden and its frame does not advance.
         if(CourseScreen.gamestate != 6) {
            ((GraphicObject)trailAnimation.spAnimation).setVisible(true);
         }

         CourseScreen.showgolfclub = false;
         pGame.ExScreenImg.setPixels(backgroundPixels, 0, 0, 104, 64);
         // Marker position relative to the visible area, in course units.
         int screenX = startLoc.x + flightOffsetX - CourseScreen.areaLeft;
         int screenY = startLoc.y + flightOffsetY - CourseScreen.areaTop;
         // Additive operators bind tighter than shifts, so this is screenX >> (PikaScale - 1),
         // giving twice the pixel offset that >> PikaScale would give.
         int markerX = screenX >> GameGraphics.PikaScale - 1;
         int markerY = screenY >> GameGraphics.PikaScale - 1;
         trailAnimation.spAnimation.setPosition(markerX - 3, markerY - 3);
         if(CourseScreen.gamestate != 6) {
            trailAnimation.chgFrame(System.currentTimeMillis());
         }

         pGame.updateOverlayVisibility();
      } else {
         aiming = false;
         if(!((GraphicObject)ShotManager.golfSprite).getVisible()) {
            ((GraphicObject)ShotManager.golfSprite).setVisible(true);
            ((GraphicObject)ShotManager.golfball.spAnimation).setVisible(true);
            ((GraphicObject)trailAnimation.spAnimation).setVisible(false);
            ((GraphicObject)CourseScreen.spHoleFlag).setVisible(true);
         }

         ShotManager.golfSprite.setPosition((ballLoc.x >> GameGraphics.PikaScale) - (location.x >> GameGraphics.PikaScale) - 2, (ballLoc.y >> GameGraphics.PikaScale) - (location.y >> GameGraphics.PikaScale));
         // With a height of 7 pixels, the chain below picks frame 2; a ball on the ground shows
         // frame 4, and one at 15 or more shows frame 0.
         int height = ballHeight >> GameGraphics.PikaScale;
         // the higher the ball, the larger the frame shown
         if(height == 0) {
            ShotManager.golfball.setCurFrame((byte)4);
         } else if(height <= 5) {
            ShotManager.golfball.setCurFrame((byte)3);
         } else if(height <= 10) {
            ShotManager.golfball.setCurFrame((byte)2);
         } else if(height < 15) {
            ShotManager.golfball.setCurFrame((byte)1);
         } else {
            ShotManager.golfball.setCurFrame((byte)0);
         }

         // The ball sprite is drawn ballHeight >> 2 units above the ground point, while golfSprite
         // stays on the ground point.
         ShotManager.golfball.spAnimation.setPosition((ballLoc.x >> GameGraphics.PikaScale) - (location.x >> GameGraphics.PikaScale) - 4, (ballLoc.y >> GameGraphics.PikaScale) - (location.y >> GameGraphics.PikaScale) - (ballHeight >> 2) - 4);
         CourseScreen.spGolfClub.setPosition((ballLoc.x >> GameGraphics.PikaScale) - (location.x >> GameGraphics.PikaScale) - 10, (ballLoc.y >> GameGraphics.PikaScale) - (location.y >> GameGraphics.PikaScale) - 6);
      }

   }

   /**
    * Prepares a shot of the given power in the direction shotAngle (degrees) and must run before
    * updateShotFrame steps it. Club 0 uses the rolling model. Any other club splits power into
    * horizontal and vertical speed by the club's launch angle, then predicts where the ball will
    * land.
    */
   public static void startShot(int power, short shotAngle) {
      prevSpeed = 0L;
      prevOffsetY = 0L;
      prevOffsetX = 0L;
      startLoc.x = ballLoc.x;
      startLoc.y = ballLoc.y;
      lastUpdateTime = 0L;
      angle = shotAngle;
      if(pGame.currentClub == 0) {
         trailAnimation.setCurFrame((byte)0);
         swingStartTime = 0L;
         launchAngle = 0;
         stepCount = 0;
         bounceCount = 0;
         launchSpeedY = 0L;
         // Off zone 4, the roll keeps shotAngle and uses power as its speed. On zone 4, the aim
         // vector is added to the wind vector, which can change both the speed and the direction.
         if(CourseScreen.zoneAtBall() != 4) {
            launchSpeedX = (long)power;
         } else {
            launchSpeedX = (long)power * (long)GameGraphics.cosTable[angle];
            launchSpeedX >>= 16;
            launchSpeedY = (long)power * (long)GameGraphics.sinTable[angle];
            launchSpeedY >>= 16;
            velocityX = launchSpeedX;
            velocityY = launchSpeedY;
            // add the hole's wind vector to the putt
            int windAngle = pGame.windDirections[pGame.level] * 45;
            int windX = pGame.windStrengths[pGame.level] * GameGraphics.cosTable[windAngle];
            int windY = pGame.windStrengths[pGame.level] * GameGraphics.sinTable[windAngle];
            velocityX += (long)windX;
            velocityY += (long)windY;
            // The speed is the length of the summed vector: the squares are added in fixed point,
            // sqrtFixed takes the root of the integer part, and the result is shifted left by 6.
            launchSpeedX = (velocityY * velocityY >> 16) + (velocityX * velocityX >> 16);
            launchSpeedX = GameGraphics.sqrtFixed((int)(launchSpeedX >> 16));
            launchSpeedX <<= 6;
            // The new direction comes from the integer parts of the summed components, converted
            // to degrees with CalcRadian_10 and PI_10 and normalised by CorrectDegree.
            angle = (short)GameGraphics.CorrectDegree(GameGraphics.CalcRadian_10((int)(velocityY >> 16), (int)(velocityX >> 16)) * 180 / GameGraphics.PI_10);
         }

         remainingRange = launchSpeedX;
         // Precondition: clubTable[0].offset must be nonzero. It acts as the deceleration, so
         // totalTime is how long the roll takes to reach zero speed.
         totalTime = (int)(launchSpeedX / pGame.clubTable[0].offset);
         peakHeight = 0L;
         unplayable = false;
         elapsedTime = 0L;
      } else {
         byte terrain = CourseScreen.zoneAtBall();
         // Rough and bunker subtract 10 and 20 from the club's launch angle. launchAngle indexes the
         // trig tables, so it must stay within their range.
         launchAngle = (short)(pGame.clubTable[pGame.currentClub].offset - clubOffsets[terrain]);
         launchSpeedX = (long)power * (long)GameGraphics.cosTable[launchAngle];
         launchSpeedX >>= 16;
         launchSpeedY = (long)power * (long)GameGraphics.sinTable[launchAngle];
         launchSpeedY >>= 16;
         // The horizontal speed is projected onto the aim direction, then pGame.shotOffsetX and
         // shotOffsetY are added.
         velocityX = (launchSpeedX * (long)GameGraphics.cosTable[angle] >> 16) + (long)pGame.shotOffsetX;
         velocityY = (launchSpeedX * (long)GameGraphics.sinTable[angle] >> 16) + (long)pGame.shotOffsetY;
         // Time to the apex is the vertical speed over gravity, shifted first so the result stays
         // in 16.16.
         flightTime = (launchSpeedY << 16) / gravity;
         if(flightTime == 0L) {
            peakHeight = 0L;
         } else {
            // Multiplying and then dividing by flightTime leaves about launchSpeedY / 2; for
            // example, launchSpeedY 100000 gives peakHeight 50000. The zero check avoids dividing
            // by zero when the shot has no lift.
            peakHeight = flightTime * launchSpeedY / 2L;
            peakHeight /= flightTime;
         }

         // predicted landing point
         short landX = (short)((long)startLoc.x + (velocityX * (flightTime << 1) >> 16 >> 16));
         short landY = (short)((long)startLoc.y + (velocityY * (flightTime << 1) >> 16 >> 16));
         unplayable = false;
         // Landings off the course, or on cells other than 4, mark the shot unplayable in advance.
         // pixelMap cells are a quarter of a tile in each direction, so with tileWidth 16 a
         // landing at pixel x 9 falls in column 2.
         if(landX >= 0 && CourseScreen.courseWidth > landX && landY >= 0 && CourseScreen.courseHeight > landY) {
            byte tileX = (byte)((landX >> GameGraphics.PikaScale) / (CourseScreen.tileWidth >> 2));
            byte tileY = (byte)((landY >> GameGraphics.PikaScale) / (CourseScreen.tileHeight >> 2));
            if(CourseScreen.pixelMap[tileY][tileX] != 4) {
               unplayable = true;
            }
         } else {
            unplayable = true;
         }
      }

      ((GraphicObject)CourseScreen.spArrow).setVisible(false);
      CourseScreen.showgolfclub = false;
   }

   // Advances a rolling shot with constant deceleration; returns false once it has stopped.
   public static boolean stepFlightFixed() {
      // Each call adds a fixed 13107 to the time, whatever the wall-clock time. The roll ends at
      // totalTime - totalTime/5 - totalTime/10, so totalTime 1000 stops at 700. Before that the
      // method returns true, even on a step where the position is held.
      elapsedTime += 13107L;
      long time = elapsedTime;
      if(time >= totalTime - totalTime / 5 - totalTime / 10) {
         return false;
      } else {
         // The distance is v·t − a·t²/2 with a = clubTable[0].offset, and remainingRange is the
         // speed v − a·t at that time.
         long distance = (launchSpeedX * time >> 16) - ((long)pGame.clubTable[0].offset * (time * time >> 16) / 2L);
         remainingRange = launchSpeedX - (long)pGame.clubTable[0].offset * time;
         // Converted for display as pixels × 2 × 5 / 4, the same as computeHoleDistance; 8 pixels
         // gives 20.
         holeDistance = (short)((int)(distance >> 16));
         holeDistance >>= GameGraphics.PikaScale;
         holeDistance = (short)(holeDistance << 1);
         holeDistance = (short)(holeDistance * 5);
         holeDistance = (short)(holeDistance >> 2);
         flightFixedX = distance * (long)GameGraphics.cosTable[angle] >> 16;
         flightFixedY = distance * (long)GameGraphics.sinTable[angle] >> 16;
         flightOffsetX = (int)(flightFixedX >> 16);
         flightOffsetY = (int)(flightFixedY >> 16);
         // A step is taken only when neither offset shrinks in magnitude, so rounding never moves
         // the ball back toward the start; a rejected step keeps the previous flightX and flightY.
         if(GameGraphics.absLong(prevOffsetX) <= GameGraphics.absLong((long)flightOffsetX) && GameGraphics.absLong(prevOffsetY) <= GameGraphics.absLong((long)flightOffsetY)) {
            prevOffsetX = (long)flightOffsetX;
            prevOffsetY = (long)flightOffsetY;
            flightX = (long)startLoc.x + (flightFixedX >> 16);
            flightY = (long)startLoc.y + (flightFixedY >> 16);
            return true;
         } else {
            return true;
         }
      }
   }

   // Advances an airborne shot along a straight ground track with a parabolic height.
   public static void updateFlight(long elapsed) {
      // Each call adds 500 to elapsedTime, whatever the argument, and progress is elapsedTime /
      // 1000 in 16.16; elapsedTime 1500 gives progress 98304, which is 1.5.
      elapsedTime += 500L;
      long progress = (elapsedTime << 16) / 1000L;
      flightFixedX = velocityX * progress >> 16;
      flightFixedY = velocityY * progress >> 16;
      flightOffsetX = (int)(flightFixedX >> 16);
      flightOffsetY = (int)(flightFixedY >> 16);
      // The distance along the flight is the X offset divided by the cosine; when the cosine is
      // zero, the Y offset is used instead so nothing is divided by zero.
      if(GameGraphics.cosTable[angle] == 0) {
         holeDistance = (short)((int)(flightFixedY >> 16 >> GameGraphics.PikaScale));
      } else {
         holeDistance = (short)((int)(GameGraphics.absLong(flightFixedX / (long)GameGraphics.cosTable[angle]) >> GameGraphics.PikaScale));
      }

      // Made non-negative, then scaled by 5/2 for display; 8 becomes 20.
      holeDistance = (short)((int)GameGraphics.absLong((long)holeDistance));
      holeDistance *= 5;
      holeDistance >>= 1;
      flightX = (long)startLoc.x + (flightFixedX >> 16);
      flightY = (long)startLoc.y + (flightFixedY >> 16);
      // The height climbs linearly at slope peakHeight until progress reaches flightTime, then
      // falls at the same rate. It reaches 0 at twice flightTime, the landing time startShot
      // predicted, and goes negative after that, which updateShotFrame reads as landed.
      if(progress <= flightTime) {
         heightFixed = peakHeight * progress >> 16;
      } else {
         heightFixed = peakHeight * ((flightTime << 1) - progress) >> 16;
      }

   }

   public static void aimAtHole() {
      // The arguments are dy then dx, and CorrectDegree normalises the degree result so it can
      // index the trig tables.
      angle = (short)GameGraphics.CorrectDegree(GameGraphics.CalcRadian_10(holeLoc.y - ballLoc.y, holeLoc.x - ballLoc.x) * 180 / GameGraphics.PI_10);
   }

   /**
    * A straight vertical gap is measured directly; any other gap uses sqrtFixed of dx² + dy² in
    * pixels, shifted right by 10. The result is then scaled by 5/2, so a vertical gap of 8 pixels
    * shows 20.
    */
   public static void computeHoleDistance() {
      if(ballLoc.x == holeLoc.x) {
         int distance = ballLoc.y - holeLoc.y;
         distance >>= GameGraphics.PikaScale;
         if(distance < 0) {
            distance = -distance;
         }

         holeDistance = (short)distance;
      } else {
         long dx = (long)(ballLoc.x - holeLoc.x >> GameGraphics.PikaScale);
         long dxSquared = dx * dx;
         long dy = (long)(ballLoc.y - holeLoc.y >> GameGraphics.PikaScale);
         holeDistance = (short)(GameGraphics.sqrtFixed(dxSquared + dy * dy) >> 10);
      }

      // Both branches double the value, so the zone makes no difference here.
      if(CourseScreen.zoneAtBall() == 4) {
         holeDistance = (short)(holeDistance << 1);
      } else {
         holeDistance = (short)(holeDistance << 1);
      }

      holeDistance = (short)(holeDistance * 5);
      holeDistance = (short)(holeDistance >> 2);
   }

   public static void centerCameraOnBall() {
      // The horizontal camera is always reset to 0; only the vertical position follows the ball.
      CourseScreen.camera.x = 0;
      // The shift amount is PikaScale - 1, so this subtracts half the screen height in fixed
      // units. The top is clamped to 0 and to courseHeight minus one screen and one unit.
      short top = (short)(ballLoc.y - (CourseScreen.scrheight << GameGraphics.PikaScale - 1));
      if(top < 0) {
         top = 0;
      }

      short maxTop = (short)(CourseScreen.courseHeight - (CourseScreen.scrheight << GameGraphics.PikaScale) - (1 << GameGraphics.PikaScale));
      if(top > maxTop) {
         top = maxTop;
      }

      CourseScreen.camera.y = top;
   }

   // Moves a low ball out of a tree onto the nearest neighbouring tile that is neither tree nor water.
   static boolean tryRecoverBall() {
      // This applies only when the ball is over a tree cell (5), the club is below 3 or above 5,
      // and ballHeight is at most 20; otherwise the method returns false and the shot goes on.
      if(terrainType == 5 && (pGame.currentClub < 3 || 5 < pGame.currentClub) && ballHeight <= 20) {
         if(Music.SndOn) {
            Music.melody[12].play();
         }

         // The quarter-tile cell under the ball, on the same grid that pixelMap and startShot use.
         byte tileX = (byte)((ballLoc.x >> GameGraphics.PikaScale) / (CourseScreen.tileWidth >> 2));
         byte tileY = (byte)((ballLoc.y >> GameGraphics.PikaScale) / (CourseScreen.tileHeight >> 2));
         int found = 0;

         // Neighbours are scanned row by row from the top left, including the ball's own cell. The
         // first cell that is neither tree (5) nor water (3) wins, and found ends the outer loop
         // after the inner break.
         for(int dy = -1; dy <= 1 && found == 0; dy++) {
            byte row = (byte)(tileY + dy);
            if(row >= 0 && row < CourseScreen.mapRows << 2) {
               for(int dx = -1; dx <= 1; dx++) {
                  byte col = (byte)(tileX + dx);
                  if(col >= 0 && col < CourseScreen.mapCols << 2 && CourseScreen.pixelMap[row][col] != 5 && CourseScreen.pixelMap[row][col] != 3) {
                     // The ball moves to (col + 1) times the cell width, which is the start of the
                     // next cell; col 2 with a cell width of 4 gives pixel 12, converted back to
                     // course units. It is kept 3 pixels inside the right edge and inside the
                     // bottom edge.
                     ballLoc.x = (short)(col * (CourseScreen.tileWidth >> 2) + (CourseScreen.tileWidth >> 2));
                     ballLoc.x <<= GameGraphics.PikaScale;
                     short margin = (short)(3 << GameGraphics.PikaScale);
                     if(ballLoc.x > CourseScreen.courseWidth - margin) {
                        ballLoc.x = (short)(CourseScreen.courseWidth - margin);
                     }

                     ballLoc.y = (short)(row * (CourseScreen.tileHeight >> 2) + (CourseScreen.tileHeight >> 2));
                     ballLoc.y <<= GameGraphics.PikaScale;
                     if(ballLoc.y >= CourseScreen.courseHeight) {
                        ballLoc.y = (short)(CourseScreen.courseHeight - 1);
                     }

                     found = 1;
                     break;
                  }
               }
            }
         }

         // If no cell qualifies, the ball stays where it is but the same reset still runs and the
         // method returns true. The ball becomes the new start point and the game goes back to
         // state 4 with gamestate 7.
         startLoc.x = ballLoc.x;
         startLoc.y = ballLoc.y;
         CourseScreen.refreshAim();
         computeHoleDistance();
         ballHeight = 0;
         CourseScreen.changeState((byte)4);
         ShotManager.shotStep = 0;
         centerCameraOnBall();
         ShotManager.swingReturnAnim.finished = false;
         ShotManager.swingReturnAnim.setCurFrame((byte)0);
         CourseScreen.gamestate = 7;
         ((GraphicObject)pGame.strokeSprite).setVisible(false);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Names the hole result by comparing the stroke count with pGame.bogeys for the level, which
    * serves as par; 3 strokes against 5 gives -2, "Eagle". A single stroke always reads "Hole in
    * one" before par is checked, and results at or under par set appraisePrise. The method then
    * enters gamestate 6 and, for game types 0 and 1, records the next level in savedScores[18].
    */
   static void AppraiseHits() {
      if(Music.SndOn) {
         Music.melody[3].play();
      }

      if(CourseScreen.hitCount == 1) {
         CourseScreen.appraiseStr = "Hole in one";
         CourseScreen.appraisePrise = true;
      } else {
         StringBuilder builder;
         int hits;
         switch(CourseScreen.hitCount - pGame.bogeys[pGame.level]) {
         case -3:
            CourseScreen.appraiseStr = "Albatross";
            CourseScreen.appraisePrise = true;
            break;
         case -2:
            CourseScreen.appraiseStr = "Eagle";
            CourseScreen.appraisePrise = true;
            break;
         case -1:
            CourseScreen.appraiseStr = "Birdie";
            CourseScreen.appraisePrise = true;
            break;
         case 0:
            CourseScreen.appraiseStr = "Par";
            CourseScreen.appraisePrise = true;
            break;
         case 1:
            CourseScreen.appraiseStr = "Bogey";
            break;
         case 2:
            CourseScreen.appraiseStr = "Double bogey";
            break;
         default:
            // Any other difference is shown with a plus sign; 7 strokes on a 4 gives "+3".
            hits = CourseScreen.hitCount;
            int par = pGame.bogeys[pGame.level];
            builder = new StringBuilder("+");
            builder = builder.append(String.valueOf(String.valueOf(hits - par)));
            CourseScreen.appraiseStr = builder.toString();
         }
      }

      CourseScreen.gamestate = 6;
      CourseScreen.appraisalShown = false;
      CourseScreen.appraiseStartTime = System.currentTimeMillis();
      ((GraphicObject)trailAnimation.spAnimation).setVisible(false);
      ((GraphicObject)CourseScreen.spArrow).setVisible(false);
      ((GraphicObject)resultSprite).setVisible(true);
      holeDistance = 0;
      if(RMGame.gametype == 0 || RMGame.gametype == 1) {
         pGame.savedScores[18] = (byte)(pGame.level + 1);
      }

   }

   /**
    * Called repeatedly during a shot, but does work at most once per frameIntervalMs. Each step
    * advances the model chosen by the club, then resolves the new position: out of bounds, tree
    * recovery, still airborne, water, hole, stopped off the green, or at rest on the green.
    * Branches that return early skip the camera update at the end.
    */
   public static void updateShotFrame() {
      long now = System.currentTimeMillis();
      if(now - lastUpdateTime >= (long)frameIntervalMs) {
         lastUpdateTime = now;
         long sinceShot = now - shotStartTime;
         boolean stillRolling = false;
         if(pGame.currentClub == 0) {
            stillRolling = stepFlightFixed();
         } else {
            updateFlight(sinceShot);
         }

         // Positions are truncated to short; one outside the course goes to the out-of-bounds
         // branch and leaves ballLoc untouched.
         short newX = (short)((int)flightX);
         short newY = (short)((int)flightY);
         if(newX >= 0 && CourseScreen.courseWidth > newX && newY >= 0 && CourseScreen.courseHeight > newY) {
            ballLoc.x = newX;
            ballLoc.y = newY;
            ballHeight = (short)((int)(heightFixed >> 16));
            terrainType = CourseScreen.zoneAtBall();
            // A recovered ball is put at rest; as everywhere here, the vibrator fires only for
            // clubs other than 0.
            if(tryRecoverBall()) {
               pGame.updateOverlayVisibility();
               pGame.resttime = now;
               ShotManager.golfball.spAnimation.setFrame(0);
               ballHeight = 0;
               if(RMGame.VibOn && pGame.currentClub != 0) {
                  Vibrator.triggerVibrator(50);
               }

            } else {
               // Club 0 is resolved on every step because it stays on the ground; other clubs are
               // resolved only once heightFixed is no longer positive.
               if(heightFixed <= 0L && pGame.currentClub != 0 || pGame.currentClub == 0) {
                  ((GraphicObject)CourseScreen.spArrow).setVisible(true);
                  // Stopping off zone 4 marks the next shot unplayable, which keeps drawScene out
                  // of aiming mode.
                  if(terrainType == 4) {
                     unplayable = false;
                  } else {
                     unplayable = true;
                  }

                  // landed in water: back to the start position
                  if(terrainType == 3) {
                     // Water restores the start position and the scroll target saved at the last
                     // rest on the green, then enters gamestate 8 with the follow animation
                     // rewound.
                     ballLoc.x = startLoc.x;
                     ballLoc.y = startLoc.y;
                     ballHeight = 0;
                     flightOffsetY = 0;
                     flightOffsetX = 0;
                     terrainType = CourseScreen.zoneAtBall();
                     if(terrainType == 4) {
                        unplayable = false;
                     }

                     if(Music.SndOn) {
                        Music.melody[16].play();
                     }

                     pGame.resttime = now;
                     CourseScreen.changeState((byte)4);
                     CourseScreen.scrollTarget.x = CourseScreen.savedX;
                     CourseScreen.scrollTarget.y = CourseScreen.savedY;
                     computeHoleDistance();
                     // "Nice Shot" replaces the message when the ball rests on zone 4 within 25
                     // display units and the shot was not launched while aiming.
                     if(!ShotManager.launchedWhileAiming && holeDistance < 25 && terrainType == 4) {
                        pGame.setInfoStr("Nice Shot");
                     }

                     ShotManager.shotStep = 0;
                     CourseScreen.rotateAim(0);
                     pGame.updateOverlayVisibility();
                     ShotManager.swingFollowAnim.finished = false;
                     ShotManager.swingFollowAnim.setCurFrame((byte)0);
                     ShotManager.swingFollowAnim.lastTime = System.currentTimeMillis();
                     CourseScreen.gamestate = 8;
                     ((GraphicObject)pGame.strokeSprite).setVisible(false);
                     ShotManager.golfball.spAnimation.setFrame(0);
                     ballHeight = 0;
                     if(RMGame.VibOn && pGame.currentClub != 0) {
                        Vibrator.triggerVibrator(50);
                     }

                     return;
                  }

                  // The hole catches the ball inside a square of ±2 pixels around holeLoc. A
                  // rolling ball (club 0) must also have remainingRange below 1101004, so a faster
                  // roll keeps going.
                  if(holeLoc.x - (2 << GameGraphics.PikaScale) <= ballLoc.x && ballLoc.x <= holeLoc.x + (2 << GameGraphics.PikaScale) && holeLoc.y - (2 << GameGraphics.PikaScale) <= ballLoc.y && ballLoc.y <= holeLoc.y + (2 << GameGraphics.PikaScale) && (pGame.currentClub != 0 || remainingRange < 1101004L)) {
                     if(RMGame.VibOn && pGame.currentClub != 0) {
                        Vibrator.triggerVibrator(50);
                     }

                     AppraiseHits();
                     ShotManager.golfball.spAnimation.setFrame(0);
                     ballHeight = 0;
                     return;
                  }

                  // Leaving zone 4 ends a roll at once, even if stepFlightFixed would carry on.
                  if(terrainType != 4) {
                     stillRolling = false;
                  }

                  // A roll still moving on zone 4 returns here, so the camera does not move.
                  if(pGame.currentClub == 0 && stillRolling) {
                     return;
                  }

                  flightOffsetY = 0;
                  flightOffsetX = 0;
                  ShotManager.golfball.setCurFrame((byte)(ShotManager.golfball.frameCount - 1));
                  ballHeight = 0;
                  // Stopping off zone 4 shows that zone's name and enters gamestate 11 with the
                  // club flashing; the ball is not moved back.
                  if(terrainType != 4) {
                     if(Music.SndOn) {
                        Music.melody[5].play();
                     }

                     // terrainType indexes zoneinfostr, so zoneAtBall must return 0 to 5 here.
                     pGame.setInfoStr(zoneinfostr[terrainType]);
                     CourseScreen.gamestate = 11;
                     CourseScreen.pauseStartTime = System.currentTimeMillis();
                     CourseScreen.showgolfclub = true;
                     CourseScreen.golfclubflashtime = System.currentTimeMillis();
                     ((GraphicObject)CourseScreen.spGolfClub).setVisible(true);
                     ((GraphicObject)ShotManager.golfball.spAnimation).setVisible(true);
                     ((GraphicObject)pGame.strokeSprite).setVisible(false);
                     ((GraphicObject)CourseScreen.spArrow).setVisible(false);
                     if(RMGame.VibOn && pGame.currentClub != 0) {
                        Vibrator.triggerVibrator(50);
                     }

                     return;
                  }

                  if(Music.SndOn) {
                     Music.melody[2].play();
                  }

                  pGame.setInfoStr("Green");
                  // Resting on zone 4 makes this point the start of the next shot.
                  startLoc.x = ballLoc.x;
                  startLoc.y = ballLoc.y;
                  CourseScreen.changeState((byte)4);
                  if(RMGame.VibOn && pGame.currentClub != 0) {
                     Vibrator.triggerVibrator(50);
                  }

                  CourseScreen.refreshAim();
                  computeHoleDistance();
                  if(!ShotManager.launchedWhileAiming && holeDistance < 25 && terrainType == 4) {
                     pGame.setInfoStr("Nice Shot");
                  }

                  ballHeight = 0;
                  ShotManager.shotStep = 0;
                  pGame.updateOverlayVisibility();
                  // This keeps savedX and savedY in step with scrollTarget so that a later water
                  // landing restores them.
                  CourseScreen.savedX = CourseScreen.scrollTarget.x;
                  CourseScreen.savedY = CourseScreen.scrollTarget.y;
               }

               // Reached while the ball is still in the air and after a rest on the green.
               centerCameraOnBall();
               CourseScreen.rotateAim(0);
            }
         } else {
            // Out of bounds adds a penalty stroke and puts the ball back at startLoc, then
            // recomputes the camera, distance and zone for that spot.
            if(Music.SndOn) {
               Music.melody[13].play();
            }

            pGame.setInfoStr("Out of bounds");
            pGame.setSubInfoStr("+1 PENALTY");
            ballLoc.x = startLoc.x;
            ballLoc.y = startLoc.y;
            ballHeight = 0;
            CourseScreen.addPenaltyStroke();
            ShotManager.shotStep = 0;
            centerCameraOnBall();
            computeHoleDistance();
            terrainType = CourseScreen.zoneAtBall();
            CourseScreen.changeState((byte)4);
            flightOffsetY = 0;
            flightOffsetX = 0;
            pGame.updateOverlayVisibility();
            if(RMGame.VibOn && pGame.currentClub != 0) {
               Vibrator.triggerVibrator(50);
            }

            CourseScreen.showTutorialEnd();
         }
      }

   }
}
