/*
 * Simulates, moves and draws one golf ball. hit() turns a power and aim angle into 16.16
 * fixed-point velocities for either a ground roll (club 0, or ballStatus 2) or a lofted flight.
 * update(), limited to once per frameDelay milliseconds, advances that motion through stepRoll or
 * stepFlight and then decides how the ball ends up: water reset, tree drop, push-terrain respawn,
 * holing out through scoreHole, stopping, or the out-of-bounds penalty back to safeX/safeY.
 * start() has to run before the others because it stores the shared GameScreen and allocates the
 * arrays and tables they index. updateFrame draws the close green view or the scrolled course view
 * depending on onGreen.
 */
package b;
public final class Ball {
	/**
	 * Both arrays get 7 slots in start(). Index 6 holds the shown/hidden state that updateFrame
	 * copies from onGreen, and indexes 4 and 5 give the draw position.
	 */
	public short[] flagPos = null;
	public short[] cupPos = null;

	public boolean onGreen = false;
	public boolean inHazard = false;

	/**
	 * Displayed distance, written by computeDistance, stepRoll and stepFlight, each with its own
	 * scaling.
	 */
	public short distance;
	/**
	 * Whole-unit displacement from startX/startY during the current shot, taken as deltaX >> 16
	 * and deltaY >> 16.
	 */
	public int offsetX;
	public int offsetY;

	public short posX;
	public short posY;
	// 高さ
	public short elevation;
	/**
	 * Offsets from the previous stepRoll call, compared against the new ones to detect the ball
	 * moving backwards.
	 */
	private long lastX;
	private long lastY;
	/**
	 * Candidate position for this update, startX/startY plus the motion offset. update() copies it
	 * into posX/posY only when it lies inside boundX/boundY.
	 */
	public long worldX;
	public long worldY;
	public short startX;
	public short startY;
	/**
	 * Position restored by the out-of-bounds branch of update(). hit() refreshes it only while
	 * ballStatus <= 0.
	 */
	public short safeX;
	public short safeY;
	public short holeX;
	public short holeY;
	/**
	 * Displacement from the start in 16.16 fixed point.
	 */
	public long deltaX;
	public long deltaY;
	/**
	 * Height of a lofted ball in 16.16. update() turns it into elevation with >> 16.
	 */
	public long rollOffset;
	/**
	 * Set by hit(): rollSpeed is the flight progress at the apex, and rollDecay is the height gain
	 * per unit of progress.
	 */
	public long rollSpeed;
	public long rollDecay;
	/**
	 * Flight clock. stepRoll adds 13107 per call and stepFlight adds 500.
	 */
	public long flightTime;
	public short angle;
	/**
	 * Holds the terrain code in effect at the last nudge. respawn() replays it as a direction.
	 */
	public byte prevTerrain = -1;
	/**
	 * 0 while a lofted ball rises, 1 once stepFlight passes the apex.
	 */
	public short rolling;
	private long velX = 0L;
	private long velY = 0L;
	private long stepX;
	private long stepY;
	private long speed;
	private static short loft;
	/**
	 * Roll duration in stepRoll time units, velX / angleTable[0], the time at which speed reaches
	 * zero.
	 */
	private int flightLimit = 0;
	public long lastTime;
	/**
	 * Minimum milliseconds between two update() steps.
	 */
	private short frameDelay;
	public long lastUpdate;
	public byte lastCell;

	private static GameScreen game = null;

	public Animation shadow = null;

	public byte terrain;

	public short[] strokeFlags = null;

	/**
	 * Per-terrain tables built in start(), indexed 0..14: loft penalty, lie name shown to the
	 * player, and flags.
	 */
	protected static byte[] penaltyTable = null;
	public static String[] lieNames = null;
	public static byte[] terrainFlags = null;

	// Maps course tile ids to terrain types.
	public static int[] cellTerrain = {
		0, 1, 1, 1, 0, 1, // 0-5
		1, 1, 1, 0, 1, 1, // 6-11
		1, 0, 1, 1, 1, 0, // 12-17
		1, 1, 0, 8, 9, 7, // 18-23
		6, 4, 5, 3, 2, 0, // 24-29
	};

	/**
	 * Cell that dropNearby last moved the ball into.
	 */
	public static byte lastCellX = -1;
	public static byte lastCellY = -1;

	/**
	 * Returns false, with the arrays and tables still unallocated, if the shadow animation cannot
	 * be configured. Resets the start and safeX/safeY positions to the current position.
	 */
	public final boolean start(GameScreen gs) {
		short idx;
		game = gs;
		elevation = 0;
		startX = posX;
		startY = posY;
		safeX = posX;
		safeY = posY;
		shadow = new Animation();
		if (!shadow.configure(true, (short)500, true, (byte)0, 0, 0, (byte)1, true, (short)10, (short)53, (byte)4, (byte)4, (byte)0, (byte)0)) {
			return false;
		}
		flagPos = new short[7];
		cupPos = new short[7];
		strokeFlags = new short[7];
		frameDelay = 100;
		penaltyTable = new byte[15];
		for (idx = 0; idx < 15; idx++) {
			penaltyTable[idx] = 0;
		}
		// The penalty is subtracted from the club loft in hit(): 10 on terrain 1 and 30 on terrain
		// 2.
		penaltyTable[1] = 10;
		penaltyTable[2] = 30;
		lieNames = new String[15];
		lieNames[0] = "Fairway";
		lieNames[1] = "Rough";
		lieNames[2] = "Bunker";
		lieNames[3] = "Water";
		lieNames[4] = "Green";
		lieNames[5] = "Tree";
		// Indexes 6..14 all read "Fairway", so messages indexed by push terrains show that name.
		for (idx = 6; idx < 14; idx++) {
			lieNames[idx] = "Fairway";
		}
		lieNames[14] = "Fairway";
		terrainFlags = new byte[15];
		for (idx = 0; idx < 15; idx++) {
			terrainFlags[idx] = 1;
		}
		terrainFlags[1] = 2;
		return true;
	}

	/**
	 * Leaves startX/startY and safeX/safeY as they were, so the caller must reset them where
	 * needed.
	 */
	public final void setPositions(short x, short y, short targetX, short targetY) {
		posX = x;
		posY = y;
		elevation = 0;
		holeX = targetX;
		holeY = targetY;
	}

	/*
	    ボールのフレームを更新して描画する
	*/
	public final void updateFrame(short camX, short camY) {
		int state;

		// Copies onGreen into slot 6 of flagPos and cupPos.
		state = onGreen ? (byte)1 : (byte)0;
		if (state != flagPos[6]) {
			cupPos[6] = (short)state;
			flagPos[6] = (short)state;
		}
		if (onGreen) {
			flagPos[6] = 1;
			cupPos[6] = 1;
			GolfGame.markerPos[2] = 0;
			GolfGame.aimPos[6] = 0;
			GolfGame.ballSprite.flag = false;
			GolfGame.blinking = false;
			// loadedFlag makes the sprite set load once. fullRedraw forces redrawField to rebuild
			// the offscreen field.
			if (GameScreen.loadedFlag == 0) {
				GameScreen.loadedFlag = 1;
				byte[] bs1 = new byte[1];
				byte[] bs2 = new byte[1];
				bs1[0] = 6;
				bs2[0] = 0;
				GameScreen.fullRedraw = true;
				GameScreen.loadSprites("/B", bs1, bs2);
			}
			redrawField(game.currentHole);
			game.drawBorder();
			game.drawSprite(10, 57, 6, 3, cupPos[4] + 16, cupPos[5] + 32, (byte)0);
			if (GolfGame.ballStatus <= 0) {
				GolfGame.ballSprite.flag = false;
				GolfGame.hintArrowPos[6] = 0;
			} else {
				GolfGame.hintArrowPos[6] = 1;
				// The green view uses half scale relative to originX/originY. For example, posX -
				// originX = 40 gives screenX 20, the sprite goes at x 18, and elevation 8 lifts it
				// 2 pixels.
				int relX = posX - GolfGame.originX;
				int relY = posY - GolfGame.originY;
				int screenX = relX >> 1;
				int screenY = relY >> 1;
				GolfGame.ballSprite.setPosition((short)(screenX - 2), (short)(screenY - (elevation >> 2) - 6));
				GolfGame.hintArrowPos[4] = (short)(screenX - 1);
				GolfGame.hintArrowPos[5] = (short)screenY;
				if (GolfGame.ballStatus == 2) {
					GolfGame.ballSprite.frameIndex = (byte)4;
					GolfGame.hintArrowPos[6] = 0;
				}
			}
			int shadowX = startX + offsetX - GolfGame.originX;
			int shadowY = startY + offsetY - GolfGame.originY;
			shadow.setPosition((short)((shadowX >> 1) - 3), (short)((shadowY >> 1) - 3));
			// The shadow is drawn except when gameState is 6 with no shot pending, and never while
			// ballStatus is 1.
			if (GolfGame.gameState != 6 || GolfGame.gameState == 6 && GolfGame.shotPending > 0) {
				if (GolfGame.ballStatus != 1) {
					// The shadow is shifted by the same (16,32) offset the sprites get, then
					// shifted back, so its stored position stays unchanged.
					shadow.screenX += 16;
					shadow.screenY += 32;
					shadow.draw((byte)0, game);
					shadow.screenX -= 16;
					shadow.screenY -= 32;
				}
			}
			game.drawSprite(24, 54, 5, 13, flagPos[4] + 16, flagPos[5] + 32, (byte)0);
			if (GolfGame.gameState != 6) {
				shadow.advance(System.currentTimeMillis());
			}
			game.updateBallHud(this);
		} else {
			// The course view uses quarter scale relative to the camera. For posX 200 and camX 80,
			// the arrow x is 50 - 20 - 1 = 29.
			onGreen = false;
			// The hint arrow reappears only off tiles 1, 2 and 3, and tile 3 hides it outright.
			if (GolfGame.hintArrowPos[6] == 0 && GolfGame.tileAt(this) != 3 && GolfGame.tileAt(this) != 1 && GolfGame.tileAt(this) != 2) {
				GolfGame.hintArrowPos[6] = 1;
				GolfGame.ballSprite.flag = true;
			}
			if (GolfGame.tileAt(this) == 3) {
				GolfGame.hintArrowPos[6] = 0;
			}
			GolfGame.markerPos[2] = 1;
			GolfGame.hintArrowPos[4] = (short)((posX >> 2) - (camX >> 2) - 1);
			int height;
			GolfGame.hintArrowPos[5] = (short)((posY >> 2) - (camY >> 2));
			// Sprite frame follows height. Elevation 24 gives height 6 and frame 2. A ball on the
			// ground or with ballStatus 2 uses frame 4.
			if ((height = elevation >> 2) != 0 && GolfGame.ballStatus != 2) {
				if (height <= 5) {
					GolfGame.ballSprite.frameIndex = 3;
				} else if (height <= 10) {
					GolfGame.ballSprite.frameIndex = 2;
				} else if (height < 15) {
					GolfGame.ballSprite.frameIndex = 1;
				} else {
					GolfGame.ballSprite.frameIndex = 0;
				}
			} else {
				GolfGame.ballSprite.frameIndex = 4;
			}
			GolfGame.ballSprite.setPosition((short)((posX >> 2) - (camX >> 2) - 2), (short)((posY >> 2) - (camY >> 2) - (elevation >> 2) - 6));
		}
	}

	public static final void redrawField(byte hole) {
		int ix = 0;
		// The offscreen rebuild happens once per fullRedraw request, and the flag is cleared
		// first. The blit at the end happens on every call.
		if (GameScreen.fullRedraw) {
			GameScreen.fullRedraw = !GameScreen.fullRedraw;
			// Border: source tile (0,0) fills the top band (y 0..24) and bottom band (y 96..120)
			// across 16 columns, then the left and right 16-pixel strips for y 32..88.
			for (byte row = 0; row < 4; row++) {
				for (int col = 0; col < 16; col++) {
					game.drawSpriteOffscreen(ix, ix, 8, 8, (byte)col * 8, row * 8, (byte)6, 32);
					game.drawSpriteOffscreen(ix, ix, 8, 8, (byte)col * 8, (byte)(96 + row * 8), (byte)6, 32);
				}
			}
			for (byte row = 0; row < 8; row++) {
				for (int col = 0; col < 2; col++) {
					game.drawSpriteOffscreen(ix, ix, 8, 8, (byte)col * 8, (byte)(32 + row * 8), (byte)6, 32);
					game.drawSpriteOffscreen(ix, ix, 8, 8, (byte)(112 + col * 8), (byte)(32 + row * 8), (byte)6, 32);
				}
			}
			// 12x8 course grid. Tile id t is read from (t%4*8, t/4*8) and placed at (16+col*8,
			// 32+row*8). For example, t = 6 reads from (16,8).
			for (byte row = 0; row < 8; row++) {
				for (int col = 0; col < 12; col++) {
					game.drawSpriteOffscreen(GolfGame.courseData[row * 12 + col] % 4 << 3, GolfGame.courseData[row * 12 + col] / 4 << 3, 8, 8, (short)((col << 3) + 16), (short)((row << 3) + 32), (byte)6, 32);
				}
			}
		}
		game.directGraphics.drawPixels(GameScreen.offscreenBuffer, false, 0, 128, 0, 0, 128, 128, 0, 444);
		game.drawBorder();
	}

	public final void hit(int power, short shotAngle) {
		// Resetting lastX/lastY lets stepRoll's backwards-motion check start from zero for the
		// new shot.
		lastY = 0L;
		lastX = 0L;
		// The restore point moves only for strokes taken while ballStatus <= 0.
		if (GolfGame.ballStatus <= 0) {
			safeX = posX;
			safeY = posY;
		}
		startX = posX;
		startY = posY;
		lastUpdate = 0L;
		angle = shotAngle;
		// Ground stroke: no loft and no vertical speed. Off tile 4, velX is the raw power. On tile
		// 4, the drift for the cell under the ball is added first.
		if (game.currentClub == 0 || GolfGame.ballStatus == 2) {
			shadow.frameIndex = 0;
			loft = 0;
			velY = 0L;
			if (GolfGame.tileAt(this) != 4) {
				velX = power;
			} else {
				lastCell = terrainAt();
				velX = (long)power * GameScreen.cosTable[angle];
				velX >>= 16;
				velY = (long)power * GameScreen.sinTable[angle];
				velY >>= 16;
				stepX = velX;
				stepY = velY;
				// Drift direction is optionIndexes times 45 degrees, so index 2 points at 90.
				// Magnitude comes from yardsFar for player 0 and from yardsNear otherwise.
				int driftAngle = game.optionIndexes[lastCell] * 45;
				int driftX;
				int driftY;
				if (game.currentPlayer <= 0) {
					driftX = game.yardsFar[lastCell] * GameScreen.cosTable[driftAngle];
					driftY = game.yardsFar[lastCell] * GameScreen.sinTable[driftAngle];
				} else {
					driftX = game.yardsNear[lastCell] * GameScreen.cosTable[driftAngle];
					driftY = game.yardsNear[lastCell] * GameScreen.sinTable[driftAngle];
				}
				stepX += (long)driftX;
				stepY += (long)driftY;
				// The summed vector's length becomes the new velX, from the integer square root of
				// the 16.16 square sum shifted left by 6.
				velX = GameScreen.isqrt((long)(int)(((stepY * stepY >> 16) + (stepX * stepX >> 16)) >> 16));
				velX <<= 6;
				int rawAngle = GameScreen.angleOf((int)(stepY >> 16), (int)(stepX >> 16));
				// angleOf returns halfTurn units. Multiplying by 180 / halfTurn gives the degree
				// index used by cosTable and sinTable.
				angle = (short)GameScreen.normalizeAngle(rawAngle * 180 / GameScreen.halfTurn);
			}
			speed = velX;
			// velX - angleTable[0] * t reaches zero at this time. For example, velX 655360 and
			// angleTable[0] 6553 give 100.
			flightLimit = (int)(velX / game.angleTable[0]);
			rollDecay = 0L;
			inHazard = false;
			flightTime = 0L;
		} else {
			byte tile;
			// On tile 2 the loft is forced to 10 unless club 1 is selected. Elsewhere it is
			// angleTable minus penaltyTable for the tile (10 on tile 1, 30 on tile 2). tile must
			// be 0..14 to index penaltyTable.
			if ((tile = GolfGame.tileAt(this)) == 2 && game.currentClub != 1) {
				loft = 10;
			} else {
				loft = (short)(game.angleTable[game.currentClub] - penaltyTable[tile]);
			}
			// The loft splits power into horizontal velX and vertical velY. The horizontal part is
			// then projected onto the aim angle with a per-player offset added.
			velX = (long)power * GameScreen.cosTable[loft];
			velX >>= 16;
			velY = (long)power * GameScreen.sinTable[loft];
			velY >>= 16;
			if (game.currentPlayer <= 0) {
				stepX = (velX * GameScreen.cosTable[angle] >> 16) + game.windX;
				stepY = (velX * GameScreen.sinTable[angle] >> 16) + game.windY;
			} else {
				stepX = (velX * GameScreen.cosTable[angle] >> 16) + game.holeDriftX;
				stepY = (velX * GameScreen.sinTable[angle] >> 16) + game.holeDriftY;
			}
			// Apex time is velY scaled by 65536 and divided by 642688. rollDecay works out to velY
			// / 2, and the zero check avoids dividing by zero. For example, velY 1310720 gives
			// rollSpeed 133656 and rollDecay 655360.
			rollSpeed = (velY << 16) / 642688L;
			if (rollSpeed == 0L) {
				rollDecay = 0L;
			} else {
				rollDecay = rollSpeed * velY / 2L;
				rollDecay /= rollSpeed;
			}
			// Predicted landing at progress 2 * rollSpeed, where stepFlight ends. Cells are 16
			// units wide, so landX 100 falls in cell 6. inHazard is set for a cell whose tile
			// isn't 4, or for a landing out of bounds.
			short landX = (short)(int)(startX + ((stepX * (rollSpeed << 1)) >> 16));
			short landY = (short)(int)(startY + ((stepY * (rollSpeed << 1)) >> 16));
			inHazard = false;
			if (landX >= 0 && GolfGame.boundX > landX && landY >= 0 && GolfGame.boundY > landY) {
				byte cellX = (byte)((landX >> 2) / 4);
				byte cellY = (byte)((landY >> 2) / 4);
				if (GolfGame.tileTable[cellY][cellX] != 4) {
					inHazard = true;
				}
			} else {
				inHazard = true;
			}
		}
		GolfGame.aimPos[6] = 0;
		GolfGame.blinking = false;
	}

	/**
	 * Moves worldX/worldY by step for direction codes 6..13: 9 +x, 13 -x, 7 -y, 11 +y, 8 +x-y, 10
	 * +x+y, 12 -x+y, 6 -x-y. Code 14 returns before prevTerrain is touched. Any other code leaves
	 * the position alone but still records terrain.
	 */
	public final void nudge(byte direction, int step) {
		if (direction == 14) {
			return;
		}
		switch (direction) {
			case 9:
				worldX += step;
				break;
			case 8:
				worldX += step;
				worldY -= step;
				break;
			case 10:
				worldX += step;
				worldY += step;
				break;
			case 12:
				worldX -= step;
				worldY += step;
				break;
			case 13:
				worldX -= step;
				break;
			case 6:
				worldX -= step;
				worldY -= step;
				break;

			case 7:
				worldY -= step;
				break;

			case 11:
				worldY += step;
				break;
		}
		prevTerrain = terrain;
	}

	public final boolean stepRoll() {
		boolean flag = false;
		flightTime += 13107L;
		long time, dist;
		// The roll runs only while time is under 70% of flightLimit; for a limit of 1000 the cutoff
		// is 1000-200-100 = 700. flightTime grows by 13107, about 0.2 in 16.16, per call.
		if ((time = flightTime) < flightLimit - flightLimit / 5 - flightLimit / 10) {
			// Distance is v*t - a*t²/2 and speed is v - a*t, all in 16.16, with a = angleTable[0].
			dist = ((velX * time) >> 16) - game.angleTable[0] * ((time * time) >> 16) / 2L;
			speed = velX - game.angleTable[0] * time;
			// Whole distance 40 becomes 10, then 20, then 100, then 25, which is 5/8 of the units.
			distance = (short)(dist >> 16);
			distance >>= 2;
			distance <<= 1;
			distance *= 5;
			distance >>= 2;
			deltaX = (dist * GameScreen.cosTable[angle]) >> 16;
			deltaY = (dist * GameScreen.sinTable[angle]) >> 16;
			offsetX = (int)(deltaX >> 16);
			offsetY = (int)(deltaY >> 16);
			// If either axis offset shrinks, the ball keeps its position but the method still
			// reports true. It reports false only after the time cutoff, which ends the roll in
			// update().
			if (GameScreen.absLong(lastX) > GameScreen.absLong(offsetX) || GameScreen.absLong(lastY) > GameScreen.absLong(offsetY)) {
				return true;
			} else {
				lastX = offsetX;
				lastY = offsetY;
				worldX = startX + (deltaX >> 16);
				worldY = startY + (deltaY >> 16);
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Advances a lofted ball along a triangular height profile and a straight ground track. Height
	 * rises as rollDecay * progress until the apex at rollSpeed, then falls symmetrically.
	 * Progress is capped at 2 * rollSpeed, so height settles at 0 and travel stops at the landing
	 * point that hit() predicted.
	 */
	public final void stepFlight(long elapsed) {
		long progress = 0L;
		flightTime += 500L;
		long time;
		// Progress is flightTime/1000 in 16.16, so one call (500) gives 32768, which is 0.5.
		if ((progress = (((time = flightTime) << 16) / 1000L)) <= rollSpeed) {
			rollOffset = (rollDecay * progress) >> 16;
			rolling = 0;
		} else {
			if ((rollSpeed << 1) - progress < 0L) {
				progress = (rollSpeed << 1);
			}

			rollOffset = (rollDecay * ((rollSpeed << 1) - progress)) >> 16;
			rolling = 1;
		}
		deltaX = (stepX * progress) >> 16;
		deltaY = (stepY * progress) >> 16;
		offsetX = (int)(deltaX >> 16);
		offsetY = (int)(deltaY >> 16);
		long length = 0L;
		long scaled = 0L;
		// Along-aim length is deltaX / cos. When cos is zero, the y displacement is used instead.
		// The result is made positive and scaled by 5/2.
		if (GameScreen.cosTable[angle] == 0) {
			length = deltaY >> 16;
			distance = (short)(length >> 2);
		} else {
			scaled = deltaX / GameScreen.cosTable[angle];
			length = GameScreen.absLong(scaled);
			distance = (short)(length >> 2);
		}
		distance = (short)GameScreen.absLong(distance);
		distance *= 5;
		distance >>= 1;
		worldX = startX + (deltaX >> 16);
		worldY = startY + (deltaY >> 16);
	}

	/**
	 * Points angle from the ball to the hole, converting angleOf's halfTurn units to degrees.
	 */
	public final void aimAtHole() {
		int rawAngle = GameScreen.angleOf(holeY - posY, holeX - posX);
		int degrees = GameScreen.normalizeAngle(rawAngle * 180 / GameScreen.halfTurn);
		angle = (short)degrees;
	}

	public final void computeDistance() {
		// A ball level with the hole in x uses |dy| directly. Otherwise the length of the
		// quarter-unit vector goes through isqrt and >> 10.
		if (posX == holeX) {
			int dy;
			if ((dy = (posY - holeY) >> 2) < 0) {
				dy = -dy;
			}

			distance = (short)dy;
		} else {
			long lx = (posX - holeX) >> 2;
			long ly = (posY - holeY) >> 2;
			distance = (short)(GameScreen.isqrt((lx * lx) + (ly * ly)) >> 10);
		}
		if (GolfGame.tileAt(this) == 4) {
			distance <<= 1;
		} else {
			distance <<= 1;
		}
		// Scaling is x2 then x5/4. For example, posY - holeY = 80 gives 20, then 40, then 50.
		distance *= 5;
		distance >>= 2;
	}

	public final void updateCamera() {
		GolfGame.viewX = (short)0;
		// The view top follows 256 units above the ball, clamped to 0 and then to boundY - 516. A
		// course with boundY under 516 can therefore give a negative value.
		short camY = (short)(posY - 256);
		if (camY < 0) {
			camY = (short)0;
		}
		short maxY = (short)(GolfGame.boundY - 512 - 4);
		if (camY > maxY) {
			camY = maxY;
		}
		GolfGame.viewY = camY;
	}

	public final boolean dropNearby() {
		// Applies only on terrain 5 ("Tree" in lieNames), with a club outside 3..5 and elevation
		// at most 20.
		if (terrain != 5) {
			return false;
		}
		if ((game.currentClub >= 3) && (5 >= game.currentClub)) {
			return false;
		}
		if (elevation > 20) {
			return false;
		}
		GameScreen.playSound(10);
		byte cellX = (byte)((posX >> 2) / 4);
		byte cellY = (byte)((posY >> 2) / 4);
		boolean flag = false;
		// Scans the 3x3 cells around the ball row by row for the first tile that is neither 5 nor
		// 3. break ends the row, and !flag stops the outer loop. Cell x 6 maps to posX (6*4+4)<<2
		// = 112, clamped to the bounds.
		for (int dy = -1; dy <= 1 && !flag; dy++) {
			int y = (byte)(cellY + dy);
			if (y >= 0 && y < (GolfGame.mapRows << 2)) {
				for (int dx = -1; dx <= 1; dx++) {
					int x = (byte)(cellX + dx);
					if (x >= 0 && x < (GolfGame.mapCols << 2)) {
						if (GolfGame.tileTable[y][x] != 5 && GolfGame.tileTable[y][x] != 3) {
							posX = (short)(x * 4 + 4);
							posX <<= 2;
							if (posX > GolfGame.boundX - 12) {
								posX = (short)(GolfGame.boundX - 12);
							}

							posY = (short)(y * 4 + 4);
							posY <<= 2;
							if (posY >= GolfGame.boundY) {
								posY = (short)(GolfGame.boundY - 1);
							}

							flag = true;
							lastCellX = (byte)x;
							lastCellY = (byte)y;
							break;
						}
					}
				}
			}
		}
		// Even when no cell qualifies, the ball is reset at its current spot and the tree
		// animation runs.
		startX = posX;
		startY = posY;
		safeX = posX;
		safeY = posY;
		GolfGame.resetBall(this);
		computeDistance();
		elevation = 0;
		GolfGame.changeState((byte)18, this);
		GolfGame.penaltyTime = System.currentTimeMillis();
		GolfGame.swingPhase = 0;
		updateCamera();
		GolfGame.treeSprite.finished = false;
		GolfGame.treeSprite.frameIndex = 0;
		GolfGame.gameState = 7;
		byte[] bs1 = new byte[2];
		byte[] bs2 = new byte[2];
		bs1[0] = 4;
		bs2[0] = 0;
		bs1[1] = 3;
		bs2[1] = 1;
		GameScreen.loadSprites("/D", bs1, bs2);
		return true;
	}

	final boolean respawn() {
		// Accepts terrains below 5 except 3, plus 14. Returns false for the rest, so update()
		// leaves the ball moving.
		if (terrain < 5 && terrain != 3 || terrain == 14) {

			if (terrain != 14) {
				// Pushes 6 more units in the last push direction so the ball does not settle on
				// the edge of the push terrain it just left.
				nudge(prevTerrain, 6);
			}

			posX = (short)worldX;
			posY = (short)worldY;
			offsetX = offsetY = 0;
			startX = posX;
			startY = posY;
			safeX = posX;
			safeY = posY;
			GolfGame.resetBall(this);
			computeDistance();
			elevation = 0;
			GolfGame.changeState((byte)18, this);
			GolfGame.penaltyTime = System.currentTimeMillis();
			GolfGame.swingPhase = 0;
			updateCamera();
			if (GolfGame.ballStatus == 0) {
				game.showScrollText(lieNames[terrain]);
				GolfGame.aimPos[6] = 1;
			}
			return true;
		}
		return false;
	}

	final void scoreHole(byte mode) {
		GameScreen.playSound(3);
		// Mode 0 scores the live strokeCount and mode 1 uses the saved score for the current hole.
		byte score = mode == 1 ? game.savedScores[game.currentHole] : GolfGame.strokeCount;
		if (score == 1) {
			GolfGame.holeMessage = "Hole in one";
			if (mode == 0) {
				GolfGame.canReplay = true;
			}
		} else {
			int diff = mode == 0 ? (GolfGame.strokeCount - game.par[game.currentHole]) : (game.savedScores[game.currentHole] - game.par[game.currentHole]);
			switch (diff) {
				case 0:
					GolfGame.holeMessage = "Par";
					GolfGame.canReplay = true;
					break;

				case -1:
					GolfGame.holeMessage = "Birdie";
					GolfGame.canReplay = true;
					break;

				case -2:
					GolfGame.holeMessage = "Eagle";
					GolfGame.canReplay = true;
					break;

				case 1:
					GolfGame.holeMessage = "Bogey";
					break;

				case 2:
					GolfGame.holeMessage = "Double bogey";
					break;

				default:
					// Other differences print with a sign. For example, -3 gives "-3" and 3 gives
					// "+3". Any result at or under par allows a replay, but mode 1 clears that
					// again.
					GolfGame.holeMessage = (diff < 0 ? "" : "+") + diff;
					if (diff < 0) {
						GolfGame.canReplay = true;
					}
					break;

			}
		}
		if (mode == 1) {
			GolfGame.canReplay = false;
		} else {
			GolfGame.ballStatus = -1;
		}
		GolfGame.gameState = 6;
		GolfGame.resultReady = false;
		GolfGame.aimPos[6] = 0;
		strokeFlags[6] = 1;
		distance = 0;
		// Only mode 0 in holeMode 0 or 1 records the hole number (current hole + 1) in
		// bestScores[18].
		if (mode == 0 && (GameScreen.holeMode == 0 || GameScreen.holeMode == 1)) {
			game.bestScores[18] = (byte)(game.currentHole + 1);
		}
	}

	/*
	    今の座標のジャンルを取得する
	*/
	public final byte terrainAt() {
		// Converts the position to a 12-column cell: half scale, then 8 per cell. Offsets (100,
		// 40) give column 6, row 2, and index 30, which is then mapped through cellTerrain.
		// courseData values must stay within 0..29.
		int x = posX - GolfGame.originX;
		byte y;
		short idx = (short)(((short)(y = (byte)((posY - GolfGame.originY) >> 1 >> 3)) * 12 + (byte)(x = x >> 1 >> 3)));

		return (byte)cellTerrain[GolfGame.courseData[idx]];
	}

	public final void settle() {
		lastY = 0L;
		lastX = 0L;
		startX = posX;
		startY = posY;
		// Club 0 re-solves the roll when the ball enters a new cell. The current speed is split
		// along the angle, the new cell's drift is added, and speed, angle and duration are
		// recomputed. Other clubs only reset the start point and backwards check.
		if (game.currentClub == 0) {
			lastCell = terrainAt();
			velX = speed * GameScreen.cosTable[angle];
			velX >>= 16;
			velY = speed * GameScreen.sinTable[angle];
			velY >>= 16;
			stepX = velX;
			stepY = velY;
			int driftAngle = game.optionIndexes[lastCell] * 45;
			int driftX;
			int driftY;
			if (game.currentPlayer <= 0) {
				driftX = game.yardsFar[lastCell] * GameScreen.cosTable[driftAngle];
				driftY = game.yardsFar[lastCell] * GameScreen.sinTable[driftAngle];
			} else {
				driftX = game.yardsNear[lastCell] * GameScreen.cosTable[driftAngle];
				driftY = game.yardsNear[lastCell] * GameScreen.sinTable[driftAngle];
			}
			stepX += (long)driftX;
			stepY += (long)driftY;
			velX = GameScreen.isqrt((long)(int)(((stepY * stepY >> 16) + (stepX * stepX >> 16)) >> 16));
			velX <<= 6;
			int rawAngle = GameScreen.angleOf((int)(stepY >> 16), (int)(stepX >> 16));
			angle = (short)GameScreen.normalizeAngle(rawAngle * 180 / GameScreen.halfTurn);
			speed = velX;
			// Blend the remaining flight time with the newly computed one.
			int remaining = flightLimit - flightLimit / 5 - flightLimit / 10 - (int)flightTime;
			flightLimit = (int)(velX / game.angleTable[0]) - (int)flightTime;
			// The new limit lands halfway between the old remaining time and the fresh value.
			// Remaining 400 with a fresh 600 gives 500, and with a fresh 300 gives 350. flightTime
			// then restarts at 0.
			int half = (int)(GameScreen.absLong((long)(flightLimit - remaining)) / 2L);
			if (flightLimit < remaining) {
				flightLimit += half;
			} else {
				flightLimit = remaining + half;
			}
			inHazard = false;
			flightTime = 0L;
		}
		GolfGame.aimPos[6] = 0;
		GolfGame.blinking = false;
	}

	public final void announceLanding() {
		GameScreen.playSound(2);
		GolfGame.penaltyTime = System.currentTimeMillis();
		GolfGame.ballStatus = -1;
		computeDistance();
		// "Nice Shot" needs a computed distance under 25 on terrain 4 with no hazard flag.
		if (!GolfGame.ballInHazard && distance < 25 && terrain == 4) {
			game.showScrollText("Nice Shot");
		} else {
			game.showScrollText("Green");
		}
	}

	public final void update() {
		int pushed = 0;
		long time;
		// lastTime is read for elapsed, but only lastUpdate is written here.
		if ((time = System.currentTimeMillis()) - lastUpdate < frameDelay) {
			return;
		}
		lastUpdate = time;
		long elapsed = time - lastTime;
		boolean hit = false;
		// Branch order matters. Club 0 always rolls and re-solves drift whenever the ball enters a
		// new terrain cell. Otherwise, a ball coming down low (elevation at most 20) on a push
		// terrain 6..13 is nudged before any other motion is tried.
		if (game.currentClub == 0) {
			if (terrainAt() != lastCell) {
				settle();
			}
			hit = stepRoll();
		} else if (rolling == 1 && terrain > 5 && elevation <= 20 && terrain < 14) {
			nudge(terrain, 3);
			pushed = 1;
		} else if (GolfGame.ballStatus == 2) {
			if (terrain > 5 && terrain < 14) {
				nudge(terrain, 3);
				pushed = 1;
			} else {
				hit = stepRoll();
			}
		} else {
			stepFlight(elapsed);
		}

		// Candidate position after this step, in course units.
		short cx = (short)worldX;
		short cy = (short)worldY;
		// Movement is resolved unless the ball, with ballStatus > 0, sits on tile 1, 2 or 3. That
		// case stops the ball where it is at the end of the method.
		if (GolfGame.tileAt(this) != 1 && GolfGame.tileAt(this) != 2 && GolfGame.tileAt(this) != 3 || GolfGame.ballStatus <= 0) {
			if (cx >= 0 && GolfGame.boundX > cx && cy >= 0 && GolfGame.boundY > cy) {
				posX = cx;
				posY = cy;
				// -1 marks a ball being pushed while falling. Otherwise height comes from the
				// flight profile.
				if (rolling == 1 && terrain > 5 && pushed == 1) {
					elevation = -1;
				} else {
					elevation = (short)(rollOffset >> 16);
				}
				terrain = GolfGame.tileAt(this);
				if (dropNearby()) {
					GolfGame.stopFlag = 1;
					game.updateBallHud(this);
					game.lastKeyTime = time;
					GolfGame.ballSprite.frameIndex = 0;
					elevation = 0;
					GolfGame.ballStatus = -1;
					return;
				}
				// A low, descending lofted ball still on push terrain returns and is pushed again
				// on the next update. Once a pushed ball reaches terrain that respawn accepts, it
				// is placed there.
				if (rolling == 1 && game.currentClub != 0 && elevation <= 20) {
					if (terrain > 5 && terrain != 14) {
						return;
					}
					if (pushed == 1 && respawn() && GolfGame.ballStatus == 2) {
						GolfGame.stopFlag = 1;
						game.updateBallHud(this);
						game.lastKeyTime = time;
						GolfGame.ballSprite.frameIndex = 0;
						elevation = 0;
						game.showScrollText(lieNames[terrain]);
						rolling = 0;
						GolfGame.gameState = 18;
					}
				}
				// The landing is resolved when flight height reaches 0, on every club-0 step, or
				// when a pushed ball hits terrain 3.
				if (rollOffset <= 0L && game.currentClub != 0 || game.currentClub == 0 || pushed == 1 && terrain == 3) {
					GolfGame.aimPos[6] = 1;
					rolling = 0;
					if (terrain == 4) {
						inHazard = false;
					} else {
						inHazard = true;
					}

					// Terrain 3 ("Water" in lieNames): the ball stays at its entry point and the
					// saved camera is restored. The water animation and sprite set start, and
					// movement ends.
					if (terrain == 3) {
						GolfGame.stopFlag = 1;
						offsetY = 0;
						offsetX = 0;
						elevation = 0;
						terrain = GolfGame.tileAt(this);
						if (terrain == 4) {
							inHazard = false;
						}
						game.lastKeyTime = time;
						GolfGame.changeState((byte)18, this);
						GolfGame.penaltyTime = System.currentTimeMillis();
						GolfGame.camX = GolfGame.savedCamX;
						GolfGame.camY = GolfGame.savedCamY;
						computeDistance();
						GolfGame.swingPhase = 0;
						GolfGame.aimBall(0, this);
						game.updateBallHud(this);
						GolfGame.waterSprite.finished = false;
						GolfGame.waterSprite.frameIndex = 0;
						GolfGame.waterSprite.lastFrameTime = System.currentTimeMillis();
						GolfGame.gameState = 8;
						byte[] bs1 = new byte[2];
						byte[] bs2 = new byte[2];
						bs1[0] = 4;
						bs2[0] = 0;
						bs1[1] = 3;
						bs2[1] = 1;
						GameScreen.loadSprites("/H", bs1, bs2);
						GolfGame.ballSprite.frameIndex = 0;
						elevation = 0;
						GolfGame.ballStatus = -1;
						GolfGame.ballSprite.flag = false;
						if (GolfGame.ballInHazard) {
							inHazard = false;
						}

						return;
					}
					// Capture needs the ball within 8 units of the hole. For club 0 its speed must
					// also be below the threshold. Within 2 units the hole is finished.
					if (holeX - 8 <= posX && posX <= holeX + 8 && holeY - 8 <= posY && posY <= holeY + 8 && (game.currentClub != 0 || speed < 1101004L)) {
						// Within 2 units in both axes, the hole counts for the current player.
						// Player 0 scores the live count and the other player the saved one.
						if (holeX - 2 <= posX && posX <= holeX + 2 && holeY - 2 <= posY && posY <= holeY + 2) {
							if (game.currentPlayer <= 0) {
								GolfGame.player1Done = true;
								scoreHole((byte)0);
							} else {
								GolfGame.player2Done = true;
								scoreHole((byte)1);
							}
							GolfGame.stopFlag = 1;
							GolfGame.ballSprite.frameIndex = 0;
							elevation = 0;
							return;
						}
						if (holeX - 8 <= posX && posX <= holeX + 8 && holeY - 8 <= posY && posY <= holeY + 8) {
							GolfGame.resultReady = false;
							GolfGame.gameState = 6;
							GolfGame.shotPending = 1;
							GolfGame.roundEndTime = System.currentTimeMillis();
							// Between 2 and 8 units, the ball steps one unit per axis toward the
							// hole and gameState 6 is set. When the ball is level with the hole on
							// an axis, it steps to the lower side.
							if (holeX <= posX) {
								posX--;
							} else {
								posX++;
							}

							if (holeY <= posY) {
								posY--;
								return;
							}
							posY++;
						}
						return;
					}
					// Off terrain 4 with ballStatus <= 0, the roll result is dropped so the ball
					// stops here.
					if (terrain != 4 && GolfGame.ballStatus <= 0) {
						hit = false;
					}

					// A roll that is still going continues on the next update.
					if ((game.currentClub == 0 || GolfGame.ballStatus > 0) && hit) {
						return;
					}
					offsetY = 0;
					offsetX = 0;
					GolfGame.ballSprite.frameIndex = (byte)(GolfGame.ballSprite.frameCount - 1);
					elevation = 0;
					GolfGame.stopFlag = 1;
					// Stopped off terrain 4: the lie name is shown with a sound, gameState 11
					// starts, and ballStatus 2 or -1 makes the current player's marker blink.
					if (terrain != 4) {
						if (GolfGame.ballStatus == 2) {
							game.showScrollText(lieNames[terrain]);
							GameScreen.playSound(4);
						}

						if (GolfGame.tileAt(this) == 1 || GolfGame.tileAt(this) == 2) {
							game.showScrollText(lieNames[terrain]);
							GameScreen.playSound(4);
						}
						GolfGame.gameState = 11;
						GolfGame.strokeStartTime = System.currentTimeMillis();
						GolfGame.penaltyTime = System.currentTimeMillis();
						if (GolfGame.ballStatus == 2 || GolfGame.ballStatus == -1) {
							GolfGame.blinking = true;
							GolfGame.blinkStart = System.currentTimeMillis();
							if (game.currentPlayer <= 0) {
								GolfGame.blinkP1 = 1;
							} else {
								GolfGame.blinkP2 = 1;
							}
						}
						GolfGame.ballSprite.flag = true;
						GolfGame.aimPos[6] = 0;
						return;
					}
					// Stopped on terrain 4: this becomes the new start. For lofted clubs,
					// ballStatus 0 turns into 2 and the green view is enabled. Club 0 announces
					// the landing and resets the ball.
					startX = posX;
					startY = posY;
					GolfGame.gameState = 18;
					if (game.currentClub != 0) {
						if (GolfGame.ballStatus == 0) {
							GolfGame.ballStatus = 2;
						} else {
							announceLanding();
						}

						onGreen = true;
						return;
					}
					announceLanding();
					GolfGame.resetBall(this);
					computeDistance();
					elevation = 0;
					GolfGame.swingPhase = 0;
					game.updateBallHud(this);
					GolfGame.savedCamX = GolfGame.camX;
					GolfGame.savedCamY = GolfGame.camY;
				}
				updateCamera();
				GolfGame.aimBall(0, this);
				return;
			}
			// Candidate outside the course: the ball returns to safeX/safeY, re-aims, and takes
			// the out-of-bounds penalty.
			GolfGame.stopFlag = 1;
			GameScreen.playSound(11);
			game.showScrollText("Out of bounds");
			game.setSubtitle("+1 PENALTY");
			posX = safeX;
			posY = safeY;
			startX = safeX;
			startY = safeY;
			if (GolfGame.ballInHazard) {
				inHazard = false;
			}
			elevation = 0;
			GolfGame.aimAtHole();
			GolfGame.swingPhase = 0;
			updateCamera();
			computeDistance();
			terrain = GolfGame.tileAt(this);
			GolfGame.changeState((byte)18, this);
			GolfGame.penaltyTime = System.currentTimeMillis();
			offsetY = 0;
			offsetX = 0;
			game.updateBallHud(this);
			GolfGame.outOfBoundsPenalty();
			GolfGame.ballStatus = -1;
			return;
		}
		// A ball stopped on tile 1, 2 or 3 while ballStatus > 0 stays where it is, and the lie
		// name for that tile is shown.
		GolfGame.stopFlag = 1;
		GolfGame.hintArrowPos[4] = 0;
		offsetY = 0;
		offsetX = 0;
		elevation = 0;
		game.lastKeyTime = time;
		GolfGame.changeState((byte)18, this);
		GolfGame.penaltyTime = System.currentTimeMillis();
		computeDistance();
		GolfGame.swingPhase = 0;
		GolfGame.aimBall(0, this);
		game.updateBallHud(this);
		GolfGame.ballSprite.frameIndex = 0;
		elevation = 0;
		GolfGame.ballStatus = -1;
		game.showScrollText(lieNames[GolfGame.tileAt(this)]);
	}
}
