/**
 * Runs one golf shot from launch to rest and draws the ball for the two views: a close-up view
 * when the ball rests on terrain code 4, and the course view otherwise. launchBall must run first.
 * It sets the start point, the velocities and the range or time limit. After that, updateFrame is
 * called repeatedly. On each call it steps either the ground roll (advanceFlight, club 0) or the
 * airborne path (updateFlightPosition), moves ballPos to the new landing point, and decides the
 * outcome from the terrain there: fly on, water reset, tree relocation, holed, stopped, or out of
 * bounds. All state is static and shared with GolfHole, GolfGame and the canvas, so only one shot
 * can be in progress at a time.
 */
public final class GolfShotController {
   public static short[] shotMarkerSprite = null;
   public static short[] aimMarkerSprite = null;
   /**
    * Set by drawRestingBall when the ball rests on terrain 4 and offGreen is false. It selects the
    * close-up drawing branch.
    */
   public static boolean onGreen = false;
   /**
    * Set true when a shot is predicted or found to end off terrain 4. While it is true,
    * drawRestingBall keeps the course view even if the tile under the ball is 4.
    */
   public static boolean offGreen = false;
   /**
    * A distance figure recomputed by advanceFlight, updateFlightPosition and computeShotPower.
    * Values below 25 on terrain 4 trigger the "NICE SHOT!" message.
    */
   public static short shotPower;
   public static short aimPower;
   public static int ballOffsetX;
   public static int ballOffsetY;
   public static Point ballPos = null;
   public static short ballHeight;
   /**
    * Largest roll offsets reached so far in this shot. launchBall zeroes them. landingX/Y only
    * follow the roll while both absolute offsets keep growing.
    */
   private static long maxOffsetX;
   private static long maxOffsetY;
   /**
    * World point the ball is moved to on the next updateFrame. It is computed as shotStartPos plus
    * the integer part of the 16.16 velocity offset.
    */
   public static long landingX;
   public static long landingY;
   /**
    * Where the current shot began. The ball returns here after water or out of bounds, and landing
    * points are measured from it.
    */
   public static Point shotStartPos = null;
   public static Point holePos = null;
   public static long velocityX;
   public static long velocityY;
   public static long height;
   /**
    * Half the airborne time, in the same 16.16 units as the scale in updateFlightPosition. Height
    * rises until scale reaches it and falls back to zero at twice its value.
    */
   public static long flightRange;
   /**
    * Peak-height factor. It works out to about launchY / 2 and is multiplied by scale to get
    * height.
    */
   public static long heightScale;
   /**
    * Shot clock. launchBall zeroes it only for club 0, and each step adds a fixed increment: 13107
    * for rolling, 500 for flight.
    */
   public static long elapsedTime;
   public static short aimAngle;
   private static long launchX = 0L;
   private static long launchY = 0L;
   private static long ballVelX;
   private static long ballVelY;
   private static long remainingRange;
   /**
    * Divisor that turns the vertical launch speed into flightRange.
    */
   private static long flightConstant = 642688L;
   private static short effectiveAngle;
   /**
    * Time at which the roll speed launchX - loft * t reaches zero. advanceFlight stops earlier, at
    * about 70 percent of it.
    */
   private static int maxFlightTime = 0;
   public static long lastUpdateTime;
   /**
    * Minimum milliseconds between updateFrame steps. It is assigned inside the same try block as
    * the sprite setup in initGame.
    */
   private static short frameDelay;
   public static long lastFrameTime;
   private static GolfCanvas game = null;
   public static byte terrainType;
   public static short[] ballAimSprite = null;
   public static short[] fairwayMarkerSprite = null;
   public static short[] roughMarkerSprite = null;
   public static short[] bunkerMarkerSprite = null;
   public static Pointer shotMeter = null;
   public static short[] holeFlagSprite = null;
   /**
    * Degrees subtracted from the club loft, indexed by terrain code. For example, a loft of 45
    * from terrain 2 gives a launch angle of 25.
    */
   protected static byte[] terrainPenalty = null;
   /**
    * Message text for where the ball stopped, indexed by terrainType in updateFrame.
    */
   public static String[] terrainNames = null;
   public static byte[] terrainBlocks = null;

   /**
    * Must run before any other method, because every other method dereferences the points, sprites
    * and meter created here. Returns false and skips all table setup if the meter configuration
    * fails. The terrain tables hold seven entries, one per terrain code 0 to 6.
    */
   public static final boolean initGame(GolfCanvas canvas) {
      game = canvas;
      ballPos = new Point();
      ballHeight = 0;
      holePos = new Point();
      // Both points start at the origin, since ballPos was just created.
      shotStartPos = new Point(ballPos.x, ballPos.y);
      shotMeter = new Pointer(true);
      if (!shotMeter.configure(true, (short)500, true, (byte)0, 0, 0, (byte)1, true, (short)42, (short)19, (byte)5, (byte)4, (byte)0, (byte)0)) {
         return false;
      } else {
         try {
            shotMarkerSprite = GameGraphics.makeSpriteInfo(130, 0, 19, 49);
            aimMarkerSprite = GameGraphics.makeSpriteInfo(60, 14, 6, 3);
            holeFlagSprite = GameGraphics.makeSpriteInfo(38, 19, 4, 4);
            frameDelay = 100;
         } catch (Exception ignored) {
         }

         terrainPenalty = new byte[7];
         terrainPenalty[0] = 0;
         terrainPenalty[1] = 10;
         terrainPenalty[2] = 20;
         terrainPenalty[3] = 0;
         terrainPenalty[4] = 0;
         terrainPenalty[5] = 0;
         terrainPenalty[6] = 0;
         terrainNames = new String[7];
         terrainNames[0] = "FAIRWAY";
         terrainNames[1] = "ROUGH";
         terrainNames[2] = "BUNKER";
         terrainNames[3] = "WATER";
         terrainNames[4] = "GREEN";
         terrainNames[5] = "TREE";
         terrainNames[6] = "STANCI";
         terrainBlocks = new byte[7];
         terrainBlocks[0] = 1;
         terrainBlocks[1] = 2;
         terrainBlocks[2] = 1;
         terrainBlocks[3] = 1;
         terrainBlocks[4] = 1;
         terrainBlocks[5] = 1;
         terrainBlocks[6] = 1;
         return true;
      }
   }

   /**
    * Positions are world units. Other methods shift them right by 2 before tile or pixel math.
    */
   public static final void setBallAndHole(short ballX, short ballY, short holeX, short holeY) {
      ballPos.x = ballX;
      ballPos.y = ballY;
      ballHeight = 0;
      holePos.x = holeX;
      holePos.y = holeY;
   }

   /**
    * Chooses the close-up view only when the ball sits on terrain 4 and the last shot did not
    * leave that terrain. restPos is the view origin the course-view sprites are drawn against.
    */
   public static final void drawRestingBall(Point restPos) {
      onGreen = false;
      if (!offGreen && GolfHole.terrainAt() == 4) {
         onGreen = true;
      }

      int flag;
      // Slot 6 of each marker is changed and redrawn only when the on-terrain-4 state differs from
      // the stored one. This avoids a redraw on every frame.
      if ((flag = onGreen ? 1 : 0) != shotMarkerSprite[6]) {
         aimMarkerSprite[6] = (short)flag;
         if (onGreen) {
            // The extra 32 pixels matches the two 16-pixel border rows drawn at the top of the
            // close-up view.
            GameGraphics.drawSprite(aimMarkerSprite, aimMarkerSprite[4], (short)(aimMarkerSprite[5] + 32), GameGraphics.images[12]);
         }

         shotMarkerSprite[6] = (short)flag;
         if (onGreen) {
            GameGraphics.drawSprite(shotMarkerSprite, shotMarkerSprite[4], (short)(shotMarkerSprite[5] + 32), GameGraphics.images[12]);
         }
      }

      int heightPx;
      if (onGreen) {
         shotMarkerSprite[6] = 1;
         aimMarkerSprite[6] = 1;
         GolfHole.flagSprite[6] = 0;
         GolfHole.ballBlinking = false;
         ballAimSprite[4] = 0;
         ballAimSprite[5] = 32;
         GameGraphics.drawSprite(ballAimSprite, ballAimSprite[4], ballAimSprite[5], GameGraphics.images[8]);
         switch (GolfHole.greenOverlay) {
            case 1:
               fairwayMarkerSprite[4] = 0;
               fairwayMarkerSprite[5] = 120;
               GameGraphics.drawSprite(fairwayMarkerSprite, fairwayMarkerSprite[4], fairwayMarkerSprite[5], GameGraphics.images[8]);
               break;
            case 2:
               roughMarkerSprite[4] = 111;
               roughMarkerSprite[5] = 96;
               GameGraphics.drawSprite(roughMarkerSprite, roughMarkerSprite[4], roughMarkerSprite[5], GameGraphics.images[8]);
               break;
            case 3:
               bunkerMarkerSprite[4] = 81;
               bunkerMarkerSprite[5] = 32;
               GameGraphics.drawSprite(bunkerMarkerSprite, bunkerMarkerSprite[4], bunkerMarkerSprite[5], GameGraphics.images[8]);
               break;
            default:
               break;
         }

         game.bufferGraphics.setColor(0);
         game.bufferGraphics.drawRect(0, 0, 175, 207);
         short[] border = GameGraphics.makeSpriteInfo(48, 16, 16, 16);

         // Eleven 16-pixel tiles cover 176 pixels across. Rows are drawn at y 0 and 16 at the top
         // and at 160 and 176 at the bottom.
         for(byte row = 0; row < 2; ++row) {
            for(byte col = 0; col <= 10; ++col) {
               GameGraphics.drawSprite(border, (short)(col * 16), (short)(row * 16), GameGraphics.images[14]);
               GameGraphics.drawSprite(border, (short)(col * 16), (short)(160 + row * 16), GameGraphics.images[14]);
            }
         }

         GameGraphics.drawSprite(aimMarkerSprite, aimMarkerSprite[4], (short)(aimMarkerSprite[5] + 32), GameGraphics.images[12]);
         // Phase 6 is set by showScore, so the meter is neither drawn nor advanced while a score
         // is showing.
         if (GolfHole.phase != 6) {
            // The meter position is lowered only for this draw and restored, so the stored position is
            // unchanged.
            shotMeter.clipY += 32;
            shotMeter.draw(game.bufferGraphics, GameGraphics.images[12]);
            shotMeter.clipY -= 32;
         }

         GameGraphics.drawSprite(shotMarkerSprite, shotMarkerSprite[4], (short)(shotMarkerSprite[5] + 32), GameGraphics.images[12]);
         // The meter tracks the rolling ball: start point plus the current roll offset, taken
         // relative to GolfHole.holeX/holeY and pulled back 3 pixels to centre it.
         int ix = shotStartPos.x + ballOffsetX - GolfHole.holeX;
         int iy = shotStartPos.y + ballOffsetY - GolfHole.holeY;
         shotMeter.setPosition((short)(ix - 3), (short)(iy - 3));
         if (GolfHole.phase != 6) {
            shotMeter.advance(System.currentTimeMillis());
         }

         game.refresh();
      } else {
         onGreen = false;
         GolfHole.flagSprite[6] = 1;
         // The frame is chosen from the height in pixels (ballHeight / 4). For example, ballHeight
         // 30 gives 7 and frame 2, while 60 or more gives frame 0.
         if ((heightPx = ballHeight >> 2) == 0) {
            GolfGame.holeSprite.frame = 4;
         } else if (heightPx <= 5) {
            GolfGame.holeSprite.frame = 3;
         } else if (heightPx <= 10) {
            GolfGame.holeSprite.frame = 2;
         } else if (heightPx < 15) {
            GolfGame.holeSprite.frame = 1;
         } else {
            GolfGame.holeSprite.frame = 0;
         }

         // The sprite is lifted by the height, while shadowSprite is drawn at the ground point
         // without it.
         GolfGame.holeSprite.setPosition((short)((ballPos.x >> 2) - (restPos.x >> 2) - 5), (short)((ballPos.y >> 2) - (restPos.y >> 2) - (ballHeight >> 2) - 5));
         // The shadow uses a smaller inset (-2) than the ball (-5), and blinkSprite below uses
         // -10, -6. The three stay aligned around the same ground point.
         GolfGame.shadowSprite[4] = (short)((ballPos.x >> 2) - (restPos.x >> 2) - 2);
         GolfGame.shadowSprite[5] = (short)((ballPos.y >> 2) - (restPos.y >> 2) - 2);
         GameGraphics.drawSprite(GolfGame.shadowSprite, GolfGame.shadowSprite[4], GolfGame.shadowSprite[5], GameGraphics.images[12]);
         GolfGame.holeSprite.draw(game.bufferGraphics, GameGraphics.images[12]);
         GolfHole.blinkSprite[4] = (short)((ballPos.x >> 2) - (restPos.x >> 2) - 10);
         GolfHole.blinkSprite[5] = (short)((ballPos.y >> 2) - (restPos.y >> 2) - 6);
      }
   }

   /**
    * Prepares a shot from the current ballPos. It must be followed by repeated updateFrame calls.
    * Clearing lastFrameTime makes the first updateFrame pass the frameDelay check at once.
    */
   public static final void launchBall(int power, short angle) {
      maxOffsetY = 0L;
      maxOffsetX = 0L;
      shotStartPos.x = ballPos.x;
      shotStartPos.y = ballPos.y;
      lastFrameTime = 0L;
      aimAngle = angle;
      // club 0 rolls the ball along the ground, the other clubs send it through the air
      if (game.clubIndex == 0) {
         shotMeter.frame = 0;
         effectiveAngle = 0;
         launchY = 0L;
         // Off terrain 4 the roll goes straight along aimAngle at the given power. On terrain 4 an
         // extra vector is added before the speed and direction are recomputed.
         if (GolfHole.terrainAt() != 4) {
            launchX = (long)power;
         } else {
            launchX = (long)power * (long)GameGraphics.cosTable[aimAngle];
            launchX >>= 16;
            launchY = (long)power * (long)GameGraphics.sinTable[aimAngle];
            launchY >>= 16;
            ballVelX = launchX;
            ballVelY = launchY;
            // The stroke-limit entry times 45 picks a direction in 45-degree steps. The par entry
            // scales the added vector.
            int dirAngle = game.holeStrokeLimit[game.holeIndex] * 45;
            int ox = game.holeDefaultPar[game.holeIndex] * GameGraphics.cosTable[dirAngle];
            int oy = game.holeDefaultPar[game.holeIndex] * GameGraphics.sinTable[dirAngle];
            ballVelX += (long)ox;
            ballVelY += (long)oy;
            // The length of the summed vector becomes the new roll speed, and its atan2 direction
            // replaces aimAngle. The roll therefore follows the combined vector rather than the
            // aimed line.
            launchX = GameGraphics.sqrt((long)(int)(((ballVelY * ballVelY >> 16) + (ballVelX * ballVelX >> 16)) >> 16));
            launchX <<= 6;
            aimAngle = (short)GameGraphics.normalizeAngle(GameGraphics.atan2((int)(ballVelY >> 16), (int)(ballVelX >> 16)) * 180 / GameGraphics.fixedPi);
         }

         remainingRange = launchX;
         // The roll decelerates by club 0's loft per time unit, so this is the time its speed
         // reaches zero.
         maxFlightTime = (int)(launchX / (long)game.clubs[0].loft);
         heightScale = 0L;
         offGreen = false;
         elapsedTime = 0L;
      } else {
         byte terrain = GolfHole.terrainAt();
         // The launch angle is the club loft minus the terrain penalty at the ball. launchX and
         // launchY are then its horizontal and vertical speed parts.
         effectiveAngle = (short)(game.clubs[game.clubIndex].loft - terrainPenalty[terrain]);
         launchX = (long)power * (long)GameGraphics.cosTable[effectiveAngle];
         launchX >>= 16;
         launchY = (long)power * (long)GameGraphics.sinTable[effectiveAngle];
         launchY >>= 16;
         // The horizontal speed is split along aimAngle, and the canvas drift values are added to
         // each axis.
         ballVelX = (launchX * (long)GameGraphics.cosTable[aimAngle] >> 16) + (long)game.driftX;
         ballVelY = (launchX * (long)GameGraphics.sinTable[aimAngle] >> 16) + (long)game.driftY;
         flightRange = (launchY << 16) / flightConstant;
         // A zero vertical speed gives no height at all. This also avoids dividing by zero below.
         if (flightRange == 0L) {
            heightScale = 0L;
         } else {
            heightScale = flightRange * launchY / 2L;
            heightScale /= flightRange;
         }

         // The predicted landing point is start plus velocity times the full airtime (2 *
         // flightRange). The two shifts of 16 undo the two fixed-point products.
         short ballX = (short)(int)((long)shotStartPos.x + (ballVelX * (flightRange << 1) >> 16 >> 16));
         short ballY = (short)(int)((long)shotStartPos.y + (ballVelY * (flightRange << 1) >> 16 >> 16));
         offGreen = false;
         // The landing is marked off-green when it falls outside the world or on a tile other than
         // 4. Tile indices use quarter-scaled sizes, just as drawing does.
         if (ballX >= 0 && GolfHole.worldWidth > ballX && ballY >= 0 && GolfHole.worldHeight > ballY) {
            byte tileX = (byte)((ballX >> 2) / (GolfHole.tileWidth >> 2));
            byte tileY = (byte)((ballY >> 2) / (GolfHole.tileHeight >> 2));
            if (GolfHole.terrainGrid[tileY][tileX] != 4) {
               offGreen = true;
            }
         } else {
            offGreen = true;
         }
      }

      GolfHole.cursorSprite[6] = 0;
      GolfHole.ballBlinking = false;
   }

   /**
    * One step of the club 0 roll. Travelled distance is launchX * t - loft * t² / 2, split along
    * aimAngle. Returns false once t reaches the cutoff of maxFlightTime minus a fifth and a tenth;
    * for example, 1000 gives a cutoff of 700. Otherwise it returns true.
    */
   public static final boolean advanceFlight() {
      elapsedTime += 13107L;
      long t;
      if ((t = elapsedTime) >= (long)(maxFlightTime - maxFlightTime / 5 - maxFlightTime / 10)) {
         return false;
      } else {
         long distance = launchX * t >> 16;
         distance -= (long)game.clubs[0].loft * (t * t >> 16) / 2L;
         // Current roll speed. updateFrame only lets a club 0 ball drop into the hole while this
         // is below its threshold.
         remainingRange = launchX - (long)game.clubs[0].loft * t;
         // Scales the distance down. For example, an integer distance of 80 becomes 20, then 40,
         // then 200, and finally 50.
         shotPower = (short)(int)(distance >> 16);
         shotPower = (short)(shotPower >> 2);
         shotPower <<= 1;
         shotPower *= 5;
         shotPower = (short)(shotPower >> 2);
         velocityX = distance * (long)GameGraphics.cosTable[aimAngle] >> 16;
         velocityY = distance * (long)GameGraphics.sinTable[aimAngle] >> 16;
         ballOffsetX = (int)(velocityX >> 16);
         ballOffsetY = (int)(velocityY >> 16);
         // The landing point advances only if neither axis offset has shrunk in magnitude. A roll
         // that starts to come back leaves the ball at its furthest point.
         if (GameGraphics.absLong(maxOffsetX) <= GameGraphics.absLong((long)ballOffsetX) && GameGraphics.absLong(maxOffsetY) <= GameGraphics.absLong((long)ballOffsetY)) {
            maxOffsetX = (long)ballOffsetX;
            maxOffsetY = (long)ballOffsetY;
            landingX = (long)shotStartPos.x + (velocityX >> 16);
            landingY = (long)shotStartPos.y + (velocityY >> 16);
            return true;
         } else {
            return true;
         }
      }
   }

   /**
    * One step of an airborne shot. Each call adds 500 to elapsedTime and turns it into a 16.16
    * scale (t / 1000). For example, t = 2000 gives scale 131072, which doubles the velocity
    * offset. Height climbs linearly to heightScale * flightRange, then falls at the same rate. It
    * reaches zero at scale = 2 * flightRange and goes negative after that.
    */
   public static final void updateFlightPosition(long timeStep) {
      elapsedTime += 500L;
      long t = elapsedTime;
      long scale = (t << 16) / 1000L;
      velocityX = ballVelX * scale >> 16;
      velocityY = ballVelY * scale >> 16;
      ballOffsetX = (int)(velocityX >> 16);
      ballOffsetY = (int)(velocityY >> 16);
      // When the aim direction has no horizontal part, the vertical offset is used directly
      // instead of a square root.
      if (GameGraphics.cosTable[aimAngle] == 0) {
         shotPower = (short)(int)(velocityY >> 16 >> 2);
      } else {
         long dx;
         long dy;
         // Measured from shotStartPos to ballPos as it was before this step, because ballPos is
         // updated later in updateFrame.
         shotPower = (short)(GameGraphics.sqrt((dx = (long)(shotStartPos.x - ballPos.x >> 2)) * dx + (dy = (long)(shotStartPos.y - ballPos.y >> 2)) * dy) >> 10);
      }

      shotPower = (short)((int)GameGraphics.absLong((long)shotPower));
      shotPower *= 5;
      shotPower = (short)(shotPower >> 1);
      landingX = (long)shotStartPos.x + (velocityX >> 16);
      landingY = (long)shotStartPos.y + (velocityY >> 16);
      if (scale <= flightRange) {
         height = heightScale * scale >> 16;
      } else {
         height = heightScale * ((flightRange << 1) - scale) >> 16;
      }

   }

   /**
    * Angle in degrees from the ball to the hole, normalised for use as a table index in the sin
    * and cos tables.
    */
   public static final void computeAimAngle() {
      aimAngle = (short)GameGraphics.normalizeAngle(GameGraphics.atan2(holePos.y - ballPos.y, holePos.x - ballPos.x) * 180 / GameGraphics.fixedPi);
   }

   /**
    * Distance from ball to hole in quarter units, scaled by the final steps. For example, a purely
    * vertical gap of 40 becomes 80, then 400, then 100. The equal-x case skips the square root and
    * uses the absolute vertical gap.
    */
   public static final void computeShotPower() {
      if (ballPos.x == holePos.x) {
         int dy;
         if ((dy = ballPos.y - holePos.y >> 2) < 0) {
            dy = -dy;
         }

         shotPower = (short)dy;
      } else {
         long dxl;
         long dyl;
         shotPower = (short)(GameGraphics.sqrt((dxl = (long)(ballPos.x - holePos.x >> 2)) * dxl + (dyl = (long)(ballPos.y - holePos.y >> 2)) * dyl) >> 10);
      }

      shotPower = (short)(shotPower << 1);
      shotPower *= 5;
      shotPower = (short)(shotPower >> 2);
   }

   /**
    * Keeps the ball 384 units below the view top. The top is clamped to 0 first and then to
    * worldHeight - 772; because the upper limit is applied last, it wins when the world is shorter
    * than that.
    */
   public static final void clampCamera() {
      GolfHole.viewPos.x = 0;
      short top;
      if ((top = (short)(ballPos.y - 384)) < 0) {
         top = 0;
      }

      short limit = (short)(GolfHole.worldHeight - 768 - 4);
      if (top > limit) {
         top = limit;
      }

      GolfHole.viewPos.y = top;
   }

   /**
    * Only acts on terrain 5, for clubs outside indices 3 to 5, at height 20 or less. The ball is
    * moved to the first neighbouring tile, scanning row by row from top-left, that is not 3, 5 or
    * 6. If none qualifies, the ball stays where it is, and the shot state is reset in either case.
    */
   static final boolean relocateBallIfStuck() {
      if (terrainType == 5 && (game.clubIndex < 3 || 5 < game.clubIndex) && ballHeight <= 20) {
         Sfx.playSfx(4);
         byte col = (byte)((ballPos.x >> 2) / (GolfHole.tileWidth >> 2));
         byte row = (byte)((ballPos.y >> 2) / (GolfHole.tileHeight >> 2));
         int found = 0;

         for(int dr = -1; dr <= 1 && found == 0; ++dr) {
            byte nr;
            if ((nr = (byte)(row + dr)) >= 0 && nr < GolfHole.rowCount << 2) {
               for(int dc = -1; dc <= 1; ++dc) {
                  byte nc;
                  if ((nc = (byte)(col + dc)) >= 0 && nc < GolfHole.colCount << 2 && GolfHole.terrainGrid[nr][nc] != 5 && GolfHole.terrainGrid[nr][nc] != 3 && GolfHole.terrainGrid[nr][nc] != 6) {
                     // Places the ball on the last quarter unit inside the tile, then scales back
                     // to world units. For example, a quarter-tile width of 16 at column 3 gives
                     // 63, then 252.
                     ballPos.x = (short)(nc * (GolfHole.tileWidth >> 2) + (GolfHole.tileWidth >> 2) - 1);
                     ballPos.x <<= 2;
                     if (ballPos.x > GolfHole.worldWidth - 12) {
                        ballPos.x = (short)(GolfHole.worldWidth - 12);
                     }

                     ballPos.y = (short)(nr * (GolfHole.tileHeight >> 2) + (GolfHole.tileHeight >> 2) - 1);
                     ballPos.y <<= 2;
                     if (ballPos.y >= GolfHole.worldHeight) {
                        ballPos.y = (short)(GolfHole.worldHeight - 1);
                     }

                     // found stops the outer row loop, and the break stops the inner column loop,
                     // so only the first match is used.
                     found = 1;
                     break;
                  }
               }
            }
         }

         shotStartPos.x = ballPos.x;
         shotStartPos.y = ballPos.y;
         GolfHole.prepareShot();
         computeShotPower();
         ballHeight = 0;
         // setPhase(4) runs its own setup before phase is overwritten with 7 directly.
         GolfHole.setPhase((byte)4);
         GolfGame.phase = GolfGame.PHASE_IDLE;
         GolfGame.aimMeter.reset();
         GolfGame.powerMeter.reset();
         clampCamera();
         GolfGame.handSprite.finished = false;
         GolfGame.handSprite.frame = 0;
         GolfHole.phase = 7;
         return true;
      } else {
         return false;
      }
   }

   static final void showScore() {
      Sfx.playMusic(0);
      GolfGame.aimMeter.reset();
      GolfGame.powerMeter.reset();
      int diff;
      // A single stroke is checked before the par comparison. pendingScore is set only for par or
      // better, and any other difference is shown as a number, with a leading + over par.
      if (GolfHole.strokes == 1) {
         GolfHole.message = "HOLE IN ONE";
         GolfHole.pendingScore = true;
      } else {
         // For example, 6 strokes on a par 4 shows "+2". A difference of -3 shows "-3", because
         // String.valueOf keeps the minus sign.
         switch(diff = GolfHole.strokes - game.holePar[game.holeIndex]) {
            case -2:
               GolfHole.message = "EAGLE";
               GolfHole.pendingScore = true;
               break;
            case -1:
               GolfHole.message = "BIRDIE";
               GolfHole.pendingScore = true;
               break;
            case 0:
               GolfHole.message = "PAR";
               GolfHole.pendingScore = true;
               break;
            case 1:
               GolfHole.message = "BOGEY";
               break;
            default:
               GolfHole.message = (diff < 0 ? "" : "+").concat(String.valueOf(String.valueOf(diff)));
               if (diff < 0) {
                  GolfHole.pendingScore = true;
               }
         }
      }

      GolfHole.phase = 6;
      GolfHole.scoreShown = false;
      GolfHole.lastTick = System.currentTimeMillis();
      GolfHole.cursorSprite[6] = 0;
      holeFlagSprite[6] = 1;
      GameGraphics.drawSprite(holeFlagSprite, holeFlagSprite[4], (short)(holeFlagSprite[5] + 32), GameGraphics.images[12]);
      shotPower = 0;
      if (GolfCanvas.courseMode == 0 || GolfCanvas.courseMode == 1) {
         // In course modes 0 and 1, slot 18 records the one-based number of the hole just
         // finished.
         game.bestStrokes[18] = (byte)(game.holeIndex + 1);
      }

   }

   /**
    * Throttled to one step per frameDelay milliseconds. Each step advances the shot, then sorts
    * the new landing point into one outcome. A point outside the world or on terrain 6 gives out
    * of bounds with a stroke added. Terrain 5 may relocate the ball. Positive height continues the
    * flight. Terrain 3 sends the ball back to the start. A point within 4 units of the hole is
    * holed. Anything else stops the ball.
    */
   public static final void updateFrame() {
      long now;
      if ((now = System.currentTimeMillis()) - lastFrameTime < (long)frameDelay) {
         return;
      } else {
         lastFrameTime = now;
         long elapsed = now - lastUpdateTime;
         boolean flying = false;
         if (game.clubIndex == 0) {
            flying = advanceFlight();
         } else {
            updateFlightPosition(elapsed);
         }

         short x = (short)((int)landingX);
         short y = (short)((int)landingY);
         // The 5-unit margin on x and y treats a landing hugging the left or top edge as out of
         // bounds.
         if (x - 5 >= 0 && GolfHole.worldWidth > x && y - 5 >= 0 && GolfHole.worldHeight > y && GolfHole.terrainGrid[(y >> 2) / (GolfHole.tileHeight >> 2)][(x >> 2) / (GolfHole.tileWidth >> 2)] != 6) {
            ballPos.x = x;
            ballPos.y = y;
            ballHeight = (short)((int)(height >> 16));
            terrainType = GolfHole.terrainAt();
            if (relocateBallIfStuck()) {
               game.refresh();
               game.lastInputTime = now;
               GolfGame.holeSprite.frame = 0;
               ballHeight = 0;
               return;
            }

            // Airborne shots return here while height is positive, only moving the camera. Club 0
            // rolls fall through every step so the hole and terrain checks can run.
            if (height > 0L || game.clubIndex == 0) {
               if (game.clubIndex != 0) {
                  clampCamera();
                  GolfHole.moveTarget(0);
                  return;
               }
            }

            GolfHole.cursorSprite[6] = 1;
            GameGraphics.drawSprite(GolfHole.cursorSprite, GolfHole.cursorSprite[4], GolfHole.cursorSprite[5], GameGraphics.images[12]);
            if (terrainType == 4) {
               offGreen = false;
            } else {
               offGreen = true;
            }

            // Terrain 3 restores the ball, the aim point saved on the last landing on terrain 4,
            // and phase 8, without adding a stroke.
            if (terrainType == 3) {
               ballPos.x = shotStartPos.x;
               ballPos.y = shotStartPos.y;
               ballOffsetY = 0;
               ballOffsetX = 0;
               ballHeight = 0;
               terrainType = GolfHole.terrainAt();
               if (terrainType == 4) {
                  offGreen = false;
               }

               game.lastInputTime = now;
               GolfHole.setPhase((byte)4);
               GolfHole.aimPoint.x = GolfHole.savedX;
               GolfHole.aimPoint.y = GolfHole.savedY;
               computeShotPower();
               if (!GolfGame.roundOver && shotPower < 25 && terrainType == 4) {
                  game.setMessage(0, "NICE", 1, 76);
                  game.setMessage(1, "SHOT!", 1, 98);
               }

               GolfGame.phase = GolfGame.PHASE_IDLE;
               GolfGame.aimMeter.reset();
               GolfGame.powerMeter.reset();
               GolfHole.moveTarget(0);
               game.refresh();
               GolfGame.armSprite.finished = false;
               GolfGame.armSprite.frame = 0;
               GolfGame.armSprite.frameTime = System.currentTimeMillis();
               GolfHole.phase = 8;
               GolfGame.holeSprite.frame = 0;
               ballHeight = 0;
               return;
            } else {
               // Any landing within a 9-by-9 unit box around the hole counts. For club 0, the roll
               // must also have slowed below the speed threshold.
               if (holePos.x - 4 <= ballPos.x && ballPos.x <= holePos.x + 4 && holePos.y - 4 <= ballPos.y && ballPos.y <= holePos.y + 4 && (game.clubIndex != 0 || remainingRange < 1101004L)) {
                  ++GolfHole.strokes;
                  showScore();
                  GolfGame.holeSprite.frame = 0;
                  ballHeight = 0;
                  return;
               } else {
                  // A roll stops as soon as it reaches terrain other than 4, even if advanceFlight
                  // would continue.
                  if (terrainType != 4) {
                     flying = false;
                  }

                  if (game.clubIndex == 0 && flying) {
                     return;
                  } else {
                     ballOffsetY = 0;
                     ballOffsetX = 0;
                     GolfGame.holeSprite.frame = (byte)(GolfGame.holeSprite.frameCount - 1);
                     ballHeight = 0;
                     // Terrains 3 and 4 are handled elsewhere, so this branch shows the name of
                     // the terrain where the ball stopped and starts the blink in phase 11.
                     if (terrainType != 4) {
                        Sfx.playSfx(2);
                        ++GolfHole.strokes;
                        game.setMessage(0, terrainNames[terrainType], 1, 82);
                        GolfHole.phase = 11;
                        GolfHole.phaseStart = System.currentTimeMillis();
                        GolfHole.ballBlinking = true;
                        GolfHole.blinkTime = System.currentTimeMillis();
                        GolfHole.blinkSprite[6] = 1;
                        GolfGame.holeSprite.draw(game.bufferGraphics, GameGraphics.images[12]);
                        GolfHole.cursorSprite[6] = 0;
                        return;
                     } else {
                        Sfx.playSfx(1);
                        ++GolfHole.strokes;
                        game.setMessage(0, "GREEN", 1, 82);
                        shotStartPos.x = ballPos.x;
                        shotStartPos.y = ballPos.y;
                        GolfHole.setPhase((byte)4);
                        GolfHole.prepareShot();
                        computeShotPower();
                        if (!GolfGame.roundOver && shotPower < 25 && terrainType == 4) {
                           game.setMessage(0, "NICE", 1, 76);
                           game.setMessage(1, "SHOT!", 1, 98);
                        }

                        ballHeight = 0;
                        GolfGame.phase = GolfGame.PHASE_IDLE;
                        GolfGame.aimMeter.reset();
                        GolfGame.powerMeter.reset();
                        game.refresh();
                        // Records the aim point that the terrain 3 branch restores on a later
                        // water landing.
                        GolfHole.savedX = GolfHole.aimPoint.x;
                        GolfHole.savedY = GolfHole.aimPoint.y;
                     }

                     clampCamera();
                     GolfHole.moveTarget(0);
                     return;
                  }
               }
            }
         } else {
            Sfx.playSfx(5);
            game.setMessage(0, "OUT OF", 1, 70);
            game.setMessage(1, " BOUNDS!", 1, 92);
            game.setMessage(2, "+1 PENALTY", 0, 118);
            // The ball returns to shotStartPos and the shot is set up again. The penalty stroke is
            // added last, after the tutorial step.
            ballPos.x = shotStartPos.x;
            ballPos.y = shotStartPos.y;
            ballHeight = 0;
            GolfHole.clampScroll();
            GolfGame.phase = GolfGame.PHASE_IDLE;
            GolfGame.aimMeter.reset();
            GolfGame.powerMeter.reset();
            clampCamera();
            computeShotPower();
            terrainType = GolfHole.terrainAt();
            GolfHole.setPhase((byte)4);
            ballOffsetY = 0;
            ballOffsetX = 0;
            game.refresh();
            GolfHole.completeTutorial();
            ++GolfHole.strokes;
         }
      }
   }
}
