/*
 * Runs one golf shot as a static state machine. handleKey moves phase from idle to tapped (power
 * meter running), then committed (power stopped, aim running), then swing. updateGame, called each
 * frame, moves swing to thrust, thrust to pending and pending back to idle, then redraws through
 * drawScene. fireShot turns the two stopped meter positions into an angle and a power and launches
 * the ball. All fields are shared statics, and initGame must run first because it stores the
 * canvas that loadMeters, resetShot, updateGame and drawScene use.
 */
import javax.microedition.lcdui.Graphics;

public final class GolfGame 
{
	//=============================================================================	
	
	public static byte phase = GolfGame.PHASE_IDLE;
	/**
	 * Set by fireShot to whether the shot was launched from the green.
	 */
	public static boolean roundOver;

	//=============================================================================	
	
	static Meter aimMeter = null;
	/**
	 * Stopped first; its position picks both the meter speed in updateGame and the power
	 * multiplier in fireShot.
	 */
	static Meter powerMeter = null;
	/**
	 * Thrust-phase counter: a step is counted only when more than 20 ms have passed since the last
	 * one, and at 6 steps the shot fires; drawScene shows the arrow and ball once the count passes
	 * 3.
	 */
	static long lastStepTime;
	static byte stepCount;
	private static GolfCanvas canvas;
	public static Pointer ballSprite = null;
	public static Pointer clubSprite = null;
	public static Pointer handSprite = null;
	public static Pointer armSprite = null;
	public static Pointer holeSprite = null;
	public static Pointer powerArrow = null;
	public static Pointer aimSprite = null;
	/**
	 * Set in the pending phase when the ball reaches its second-to-last frame; it starts the arrow
	 * moving, and once the arrow finishes the shot returns to idle.
	 */
	public static boolean powerLocked;
	public static boolean swingStarted;
	public static Point holePosition = null;
	

	/**
	 * Entries 4 and 5 hold the draw position that drawScene reads.
	 */
	public static short[] aimMarker = null;
	
	// Power multiplier (16.16 fixed point), indexed by (powerMeter.max - powerMeter.pos)/powerMeter.step
	private static int[] powerScale = null;
	public static short[] shadowSprite = null;
	/**
	 * The power arrow moves up one step each time arrowInterval milliseconds pass after
	 * lastArrowTime.
	 */
	public static long lastArrowTime;
	public static short arrowInterval;


	/**
	 * Tutorial count of select presses, capped at 3; while below 3, handleKey ignores every other
	 * key.
	 */
	static byte inputStage;

	// Game phase states
	public final static byte PHASE_IDLE = 0;
	public final static byte PHASE_PENDING = 1;
	public final static byte PHASE_TAPPED = 2;
	public final static byte PHASE_COMMITTED = 3;
	public final static byte PHASE_AWAITING = 4;
	public final static byte PHASE_THRUST = 5;
	public final static byte PHASE_SWING = 6;

	//=============================================================================	

	static {
		int[] sa = new int[7];
		sa[1] = 32767;
		sa[2] = 56754;
		sa[3] = 65535;
		sa[4] = 56754;
		sa[5] = 32767;
		sa[6] = 0;

		int[] ia = new int[7];
		ia[0] = 65535;
		ia[1] = 56754;
		ia[2] = 32767;
		ia[3] = 0;
		ia[4] = -32767;
		ia[5] = -56754;
		ia[6] = -65535;
	}


	/**
	 * If either init fails the method returns early, leaving powerMeter or powerScale null, and
	 * later calls will dereference them.
	 */
	public final static void loadMeters()
	{
		// The aim pointer uses its own image file, and the canvas passed here is whatever initGame
		// has stored.
		aimMeter = new Meter(canvas, true, (short)105,(short)187,(short)105,(short)0,(short)71,(short)21,(short)200,(short)110,(short)158,(short)134,(short)100,(byte)12,(short)194,(short)0,(short)13,(short)6);
		if (!aimMeter.initPointer((short)200,(short)136,(short)191,(byte)2,"tinta.bin",(short)185,(short)0,(byte)9,(byte)9,(byte)0,(byte)1))
			return;

		powerMeter = new Meter(canvas, true, (short)35,(short)187,(short)35,(short)0,(short)70,(short)21,(short)187,(short)39,(short)93,(short)39,(short)2,(byte)6,(short)176,(short)0,(short)7,(short)19);
		if (!powerMeter.initPointer((short)200,(short)40,(short)191,(byte)2,"fill.bin",(short)194,(short)6,(byte)5,(byte)10,(byte)0,(byte)1))
			return;

        // Entries 0 to 9 are written below, so the power meter's range divided by its step must
        // give at least 10 slots.
        int n = (int)(GameGraphics.absLong((powerMeter.max - powerMeter.min) / powerMeter.step)) + 1;
        powerScale = new int[n];
        // 65536 equals a multiplier of 1.0
        powerScale[0] = 0;
        powerScale[1] = 21845;
        powerScale[2] = 30893;
        powerScale[3] = 37837;
        powerScale[4] = 43690;
        powerScale[5] = 48847;
        powerScale[6] = 53509;
        powerScale[7] = 57797;
        powerScale[8] = 61787;
        powerScale[9] = 65536;
	}


	public final static void initGame(GolfCanvas c) 
	{
		// Stored first because every later method reads the canvas. Each failed configure below
		// returns at once, leaving the sprites after it null.
		canvas = c;

		ballSprite = new Pointer(true);
		if (!ballSprite.configure(true, (short)100, false, (byte)0, 36, 55, (byte)4, false, (short)0, (short)0, (byte)91, (byte)99, (byte)0, (byte)1))
			return;

		// Frame order for the ball animation; entries left unset stay 0.
		byte[] sf = new byte[7];
		sf[1] = 1;
		sf[2] = 2;
		sf[3] = 2;
		sf[5] = 3;
		sf[6] = 3;
		ballSprite.setFrames(sf);

		holePosition = new Point((short)118,(short)137);   // Draw hole graphic location

		powerArrow = new Pointer(true);
		if (!powerArrow.configure(true, (short)150, false, (byte)0, 0, 0, (byte)5, true, (short)14, (short)0, (byte)11, (byte)10, (byte)0, (byte)1))
			return;
		// Starts finished so the arrow does not animate until the pending phase clears this flag.
		powerArrow.finished = true;

		holeSprite = new Pointer(true);
		if (!holeSprite.configure(true, (short)230, false, (byte)0, holePosition.x, holePosition.y, (byte)5, true, (short)14, (short)0, (byte)11, (byte)10, (byte)0, (byte)1))
			return;
		holeSprite.finished = true;

		shadowSprite = GameGraphics.makeSpriteInfo(46, 20, 4, 3);
		powerLocked = false;
		swingStarted = false;

		clubSprite = new Pointer(true);
		if (!clubSprite.configure(true, (short)150, false, (byte)0, 51, 59, (byte)6, false, (short)0, (short)0, (byte)77, (byte)99, (byte)0, (byte)1))
			return;

		byte[] csf = new byte[14];
		csf[1] = 1;
		csf[2] = 2;
		csf[3] = 3;
		csf[4] = 4;
		csf[5] = 5;
		csf[6] = 3;
		csf[7] = 4;
		csf[8] = 5;
		csf[9] = 3;
		csf[10] = 4;
		csf[11] = 5;
		csf[12] = 1;
		csf[13] = 0;
		clubSprite.setFrames(csf);

		handSprite = new Pointer(true);
		if (!handSprite.configure(true, (short)150, false, (byte)0, 57, 71, (byte)8, false, (short)0, (short)0, (byte)61, (byte)61, (byte)0, (byte)1))
			return;

		byte[] hsf = new byte[10];
		hsf[0] = 9;
		hsf[2] = 1;
		hsf[3] = 2;
		hsf[4] = 3;
		hsf[5] = 4;
		hsf[6] = 5;
		hsf[7] = 6;
		hsf[8] = 7;
		hsf[9] = 9;
		handSprite.setFrames(hsf);

		armSprite = new Pointer(true);
		if (!armSprite.configure(true, (short)125, false, (byte)0, 57, 54, (byte)4, false, (short)0, (short)0, (byte)54, (byte)40, (byte)0, (byte)1))
			return;

		byte[] asf = new byte[11];
		asf[0] = 6;
		asf[1] = 6;
		asf[2] = 6;
		asf[3] = 6;
		asf[4] = 6;
		asf[6] = 1;
		asf[7] = 2;
		asf[8] = 3;
		asf[9] = 4;
		asf[10] = 6;
		armSprite.setFrames(asf);

		aimSprite = new Pointer(true);
		if (!aimSprite.configure(true, (short)100, true, (byte)0, 0, 0, (byte)2, true, (short)35, (short)25, (byte)11, (byte)11, (byte)0, (byte)1))
			return;

		// drawScene draws this marker at the position held in entries 4 and 5, which are set here.
		aimMarker = GameGraphics.makeSpriteInfo(70, 0, 41, 43);
		aimMarker[4] = (short)101;
		aimMarker[5] = (short)121;

		// Milliseconds between arrow moves in the pending phase.
		arrowInterval = 216;
		lastArrowTime = 0L;
	}


	public final static void resetShot(Point pos)
	{
		// Restarts the idle timer so the shoot prompt in updateGame waits another 10 seconds.
		canvas.lastInputTime = System.currentTimeMillis();
		ballSprite.frame = 0;
		ballSprite.finished = false;
		// The hole and arrow sprites are parked at the hole and marked finished, so no animation
		// runs until a new shot starts them.
		holeSprite.finished = true;
		holeSprite.setPosition(holePosition.x, holePosition.y);
		holeSprite.frame = 0;
		powerArrow.finished = true;
		powerArrow.setPosition(holePosition.x, holePosition.y);
		powerArrow.frame = 0;
		aimMeter.reset();
		powerMeter.reset();
		powerLocked = false;
		swingStarted = false;
		// Reset before the next frame so updateGame treats the next select press as the start of a
		// new shot.
		phase = PHASE_IDLE;
	}


	public final static void drawMeters(Graphics g) 
	{
		// Entry 6 acts as a draw flag; a meter is drawn from images[9] at entries 4 and 5 only
		// when entry 6 is 1.
		if (aimMeter.spriteInfo[6] == 1)
			GameGraphics.drawSprite(aimMeter.spriteInfo, aimMeter.spriteInfo[4], aimMeter.spriteInfo[5], GameGraphics.images[9]);
		if (powerMeter.spriteInfo[6] == 1)
			GameGraphics.drawSprite(powerMeter.spriteInfo, powerMeter.spriteInfo[4], powerMeter.spriteInfo[5], GameGraphics.images[9]);
	}


	public final static void drawScene() 
	{
		// GolfHole.update runs first, so the course is drawn beneath everything this method adds.
		GolfHole.update();
		
		// Off the green, the thrust and pending phases draw four 69-pixel squares from flipped and
		// rotated copies of one image to form a full picture around the shot.
		if (!GolfShotController.onGreen) 
		{
			if (phase == PHASE_THRUST) 
			{
				// Top left
				canvas.bufferGraphics.setClip(0, 0, 176, 208);
				canvas.bufferGraphics.clipRect(19, 35, 69, 69);
				canvas.bufferGraphics.drawImage(GameGraphics.rot180Image, 19, 35, Graphics.LEFT | Graphics.TOP);
				canvas.bufferGraphics.setClip(0, 0, 176, 208);
				canvas.bufferGraphics.clipRect(0, 0, 176, 208);
				// Top right
				canvas.bufferGraphics.setClip(0, 0, 176, 208);
				canvas.bufferGraphics.clipRect(87, 35, 69, 69);
				canvas.bufferGraphics.drawImage(GameGraphics.flipVImage, 87, 35, Graphics.LEFT | Graphics.TOP);
				canvas.bufferGraphics.setClip(0, 0, 176, 208);
				canvas.bufferGraphics.clipRect(0, 0, 176, 208);
				// Bottom right
				canvas.bufferGraphics.setClip(0, 0, 176, 208);
				canvas.bufferGraphics.clipRect(87, 103, 69, 69);
				canvas.bufferGraphics.drawImage(GameGraphics.images[4], 87, 103, Graphics.LEFT | Graphics.TOP);
				canvas.bufferGraphics.setClip(0, 0, 176, 208);
				canvas.bufferGraphics.clipRect(0, 0, 176, 208);
				// Bottom left
				canvas.bufferGraphics.setClip(0, 0, 176, 208);
				canvas.bufferGraphics.clipRect(19, 103, 69, 69);
				canvas.bufferGraphics.drawImage(GameGraphics.flipHImage, 19, 103, Graphics.LEFT | Graphics.TOP);
				canvas.bufferGraphics.setClip(0, 0, 176, 208);
				canvas.bufferGraphics.clipRect(0, 0, 176, 208);
				canvas.bufferGraphics.setColor(0x000000);
				// Delays the arrow and ball until the thrust counter has passed 3 steps.
				if (stepCount > 3) 
				{
					powerArrow.visible = true;
					powerArrow.draw(canvas.bufferGraphics, GameGraphics.images[12]);
					ballSprite.draw(canvas.bufferGraphics, GameGraphics.images[3]);
				}
			} 
			else if (phase == PHASE_PENDING) 
			{
				// Top left
				canvas.bufferGraphics.setClip(0, 0, 176, 208);
				canvas.bufferGraphics.clipRect(19, 35, 69, 69);
				canvas.bufferGraphics.drawImage(GameGraphics.rot180Image, 19, 35, Graphics.LEFT | Graphics.TOP);
				canvas.bufferGraphics.setClip(0, 0, 176, 208);
				canvas.bufferGraphics.clipRect(0, 0, 176, 208);
				// Top right
				canvas.bufferGraphics.setClip(0, 0, 176, 208);
				canvas.bufferGraphics.clipRect(87, 35, 69, 69);
				canvas.bufferGraphics.drawImage(GameGraphics.flipVImage, 87, 35, Graphics.LEFT | Graphics.TOP);
				canvas.bufferGraphics.setClip(0, 0, 176, 208);
				canvas.bufferGraphics.clipRect(0, 0, 176, 208);
				// Bottom right
				canvas.bufferGraphics.setClip(0, 0, 176, 208);
				canvas.bufferGraphics.clipRect(87, 103, 69, 69);
				canvas.bufferGraphics.drawImage(GameGraphics.images[4], 87, 103, Graphics.LEFT | Graphics.TOP);
				canvas.bufferGraphics.setClip(0, 0, 176, 208);
				canvas.bufferGraphics.clipRect(0, 0, 176, 208);
				// Bottom left
				canvas.bufferGraphics.setClip(0, 0, 176, 208);
				canvas.bufferGraphics.clipRect(19, 103, 69, 69);
				canvas.bufferGraphics.drawImage(GameGraphics.flipHImage, 19, 103, Graphics.LEFT | Graphics.TOP);
				canvas.bufferGraphics.setClip(0, 0, 176, 208);
				canvas.bufferGraphics.clipRect(0, 0, 176, 208);
				powerArrow.visible = true;
				powerArrow.draw(canvas.bufferGraphics, GameGraphics.images[12]);
				ballSprite.draw(canvas.bufferGraphics, GameGraphics.images[3]);
			}
		}
		// The arrow is drawn again after the HUD so the HUD does not cover it, but only while no
		// message is shown.
		canvas.drawHud();
		if (!GolfShotController.onGreen) {
			if (phase == PHASE_PENDING && !canvas.messageVisible)
			{
				powerArrow.visible = true;
				powerArrow.draw(canvas.bufferGraphics, GameGraphics.images[12]);
			}
		} else {
			powerArrow.visible = false;
		}

		drawMeters(canvas.bufferGraphics); 

		if (!GolfShotController.onGreen) {
			// Frame 4 is also the frame where the pending phase plays the club sound.
			if (phase == PHASE_PENDING && ballSprite.frame == 4)
				GameGraphics.drawSprite(aimMarker, aimMarker[4], aimMarker[5], GameGraphics.images[12]);
		}
	}


	public final static void updateGame(Graphics g)
	{
		int slot;
		long cur = System.currentTimeMillis();
		// After 10 seconds without input before the swing, a two-line prompt is shown and the
		// timer restarts, so the prompt repeats at most every 10 seconds.
		if ((cur - canvas.lastInputTime) >= 10000 && (phase == PHASE_IDLE || phase == PHASE_TAPPED || phase == PHASE_COMMITTED))
		{
			canvas.lastInputTime = cur;
			// Profile 2 uses different key labels in every prompt.
			if (GolfCanvas.profile == (byte)2) {
				canvas.setMessage(0, "PRESS *", 1, 80);
			} else {
				canvas.setMessage(0, "PRESS 5", 1, 80);
			}
			canvas.setMessage(1, "TO SHOOT", 0, 107);
		}
		// While the camera has not reached the aim point and no shot is in flight, each frame
		// scrolls one step and skips the meter updates.
		if (GolfHole.viewPos.y != GolfHole.aimPoint.y && phase != PHASE_PENDING && phase != PHASE_THRUST && phase != PHASE_AWAITING)
		{
			GolfHole.scrollCamera();
			drawScene();
			return;
		}
		// Speed for powerMeter from its slot index: slots 3 to 5 give 50, slots 2 and below give 75,
		// others 1.
		int multiplier = 1;
		// The slot is worked out from the meter's live position, so the speed changes as the
		// pointer moves; a pointer at max gives slot 0 and speed 75.
		if ((slot = (int)(((powerMeter.max - powerMeter.pos) / GameGraphics.absLong(powerMeter.step)))) <= 5)
		{
			if (slot > 2) {
				multiplier = 50;
			} else {
				multiplier = 75;
			}
		}
		switch (phase) 
		{
		case PHASE_TAPPED:
			powerMeter.update(multiplier);
			break;
		case PHASE_COMMITTED:
			powerMeter.update(multiplier);
			aimMeter.update(1);
			break;
		case PHASE_PENDING:
			powerMeter.update(multiplier);
			aimMeter.update(1);
			// Once power is locked, or at once on the green, the arrow is stepped until it
			// finishes.
			if (powerLocked || GolfShotController.onGreen) {
				// Ends the shot animation: control passes to screen state 0 with the shot
				// controller's timers restarted, and the phase returns to idle.
				if (powerArrow.finished || GolfShotController.onGreen) 
				{
					canvas.screenState = 0;
					if (GolfShotController.terrainType == (byte)4) {
						aimSprite.visible = false;
					}
					GolfShotController.lastUpdateTime = System.currentTimeMillis();
					GolfShotController.lastFrameTime = System.currentTimeMillis();
					GolfShotController.elapsedTime = (long)0;
					phase = PHASE_IDLE;
					break;
				}
				// Each interval moves the arrow up 6 pixels for club 0 and 9 pixels for other
				// clubs.
				if (cur - lastArrowTime >= arrowInterval) {
					lastArrowTime = cur;
					if (canvas.clubIndex == 0) {
						powerArrow.setPosition((short)powerArrow.clipX, (short)(powerArrow.clipY - 6));
					} else {
						powerArrow.setPosition((short)powerArrow.clipX, (short)(powerArrow.clipY - 9));
					}
				}
			}
			if (ballSprite.frame == (byte)2 && !swingStarted) {
				swingStarted = true;
			}
			// Clubs from index 11 upward play sound 3 and other clubs except 0 play sound 2; club
			// 0 plays its sound earlier, in startSwing.
			if (ballSprite.frame == (byte)4) 
			{
				if (canvas.clubIndex >= 11) {
					Sfx.playSfx(3);
				} else if (canvas.clubIndex != 0) {
					Sfx.playSfx(2);
				}
			}
			// The first move here is 8 pixels for clubs other than 0, while later moves in the
			// block above are 9.
			if (ballSprite.frame == ballSprite.frameCount - 2 && !powerLocked)
			{
				powerLocked = true;
				powerArrow.finished = false;
				powerArrow.frameTime = cur;
				lastArrowTime = cur;
				if (canvas.clubIndex == 0) {
					powerArrow.setPosition((short)powerArrow.clipX, (short)(powerArrow.clipY - 6));
				} else {
					powerArrow.setPosition((short)powerArrow.clipX, (short)(powerArrow.clipY - 8));
				}
			}
			// Both animations are frozen while a message is on screen.
			if (!canvas.messageVisible) {
				ballSprite.advance(cur);
				powerArrow.advance(cur);
			}
			break;
		case PHASE_AWAITING:
			aimMeter.reset();
			powerMeter.reset();
			// In the tutorial, the phase returns to idle only once no message is shown, and the
			// shoot hint is set again only if the tutorial is not yet done.
			if (canvas.tutorial) {
				if (!canvas.messageVisible) {
					if (!GolfHole.tutorialDone) 
					{
						inputStage = 0;
						if (GolfCanvas.profile == (byte)2) {
							canvas.setScrollText("      PRESS * OR # OR PAD SELECT TO SHOOT.");
						} else {
							canvas.setScrollText("      PRESS 5 OR JOYSTICK CLICK TO SHOOT.");
						}
					}
					phase = PHASE_IDLE;
				}
			} else if (!canvas.shootHelpShown) {
				if (!canvas.messageVisible) {
					phase = PHASE_IDLE;
					canvas.returnState = 1;
					Aim.selected = 2;
					canvas.screenState = 7;
					Aim.armed = true;
					canvas.shootHelpShown = true;
					canvas.followBall();
				}
			} else {
				phase = PHASE_IDLE;
			}
			break;
		case PHASE_THRUST:
			powerMeter.update(multiplier);
			aimMeter.update(1);
			// On the green the shot fires at once; otherwise it fires after 6 steps taken more
			// than 20 ms apart.
			if (GolfShotController.onGreen) {
				startSwing();
				fireShot();
				phase = PHASE_PENDING;
			} else if (stepCount == 6) {
				startSwing();
				fireShot();
				phase = PHASE_PENDING;
			} else if (cur - lastStepTime > 20) {
				lastStepTime = cur;
				stepCount += (byte)1;
			}
			break;
		case PHASE_SWING:	
			powerMeter.update(multiplier);
			aimMeter.update(1);
			// On the green the shot fires at once and the aim sprite and cursor are hidden;
			// otherwise the phase waits for any message, such as the GREAT SWING text, to clear
			// before the thrust countdown starts.
			if (GolfShotController.onGreen) 
			{
				startSwing();
				fireShot();
				aimSprite.visible = false;
				GolfHole.cursorSprite[6] = 0;
				phase = PHASE_PENDING;
			} 
			else if (!canvas.messageVisible) 
			{
				phase = PHASE_THRUST;
				lastStepTime = System.currentTimeMillis();
				stepCount = 0;
			}
			break;
		default:
			break;
		}
		drawScene();
	}


	public final static void startSwing()   // Start ball moving
	{
		// Restarts the ball animation from frame 0 and stops the arrow; the pending phase then
		// drives both forward.
		ballSprite.finished = false;
		ballSprite.frame = (byte)0;
		powerArrow.finished = true;
		if (canvas.clubIndex == 0) {
			Sfx.playSfx(1);
		}
	}


	protected final static void handleKey(int k) 
	{
		// Keys are ignored while a shot is counting down or in flight.
		if (phase == PHASE_PENDING || phase == PHASE_THRUST) {
			return;
		}
		if (canvas.tutorial && !GolfHole.tutorialDone && inputStage < (byte)3) {
			if (k != canvas.keySelect && 
				k != canvas.keySelectAlt && 
				k != -5) {
				return;
			}
		}
		// Called before the phase switch so the tutorial text moves on with the same press that
		// changes the phase.
		handleTap(k);
		if (k == canvas.keySelect || (k == canvas.keySelectAlt || k == -5)) 
		{
			switch (phase) 
			{
			case PHASE_IDLE:
				// Both meters take their speed from the terrain block under the ball before the
				// power meter starts.
				powerMeter.setInterval(GolfShotController.terrainBlocks[GolfHole.terrainAt()]);   
				aimMeter.setInterval(GolfShotController.terrainBlocks[GolfHole.terrainAt()]);  
				phase = PHASE_TAPPED;
				break;
			case PHASE_TAPPED:
				phase = PHASE_COMMITTED;
				// The first stop fixes powerMeter, whose slot later picks the power multiplier in
				// fireShot.
				powerMeter.stop();
				Sfx.playSfx(6);
				break;
			case PHASE_COMMITTED:
				aimMeter.stop();
				// On an exact hit the aim pointer takes up the power pointer's animation frame and time.
				if (aimMeter.pos == aimMeter.rest) {
					aimMeter.pointer.frame = powerMeter.pointer.frame;
					aimMeter.pointer.frameTime = powerMeter.pointer.frameTime;
				}
				// Stopping both meters exactly at rest shows a two-line message and plays music
				// instead of the stop sound, and the swing phase waits for that message to clear.
				if (powerMeter.pos == powerMeter.rest && 
					aimMeter.pos == aimMeter.rest) 
				{
					canvas.setMessage(0, "GREAT", 1, 76);
					canvas.setMessage(1, "SWING!", 1, 98);
					Sfx.playMusic(0);
				} else {
					Sfx.playSfx(6);
				}
				phase = PHASE_SWING;
				break;
			default:
				break;
			}
		} else if (k == canvas.keyHelp) {
			if (canvas.screenState == 7) {
				return;
			}
			canvas.returnState = canvas.screenState;
			Aim.selected = (byte)2;
			Aim.armed = true;
			canvas.screenState = 7;
		} else if (k == -7 || k == -6) {
			canvas.returnState = 1;
			OptionsMenu.handleKey(k);
			canvas.screenState = 4;
			OptionsMenu.menuOpen = true;
		}
	}


	/**
	 * The aimMeter offset turns the aim angle and the powerMeter slot scales club power.
	 */
	public final static void fireShot() 
	{
		// Negated so that, for example, an aim position 10 above rest turns the angle 10 units
		// lower before it is normalised.
		int offset = -(aimMeter.pos - aimMeter.rest);
		int angle = GameGraphics.normalizeAngle(GolfShotController.aimAngle + (short)offset);
		GolfShotController.clampCamera();
		GolfHole.phase = 3;
		int power = 0;
		// Uses the same slot formula as the meter speed in updateGame.
		int idx = (int)(((powerMeter.max - powerMeter.pos) / GameGraphics.absLong(powerMeter.step)));
		// If the slot falls outside powerScale, the exception is caught and power stays 0.
		try {
			power = (int)((long)canvas.clubs[canvas.clubIndex].power * (long)powerScale[idx] >> 16);
		} catch (Exception e) {}
		GolfShotController.launchBall(power, (short)angle);
		roundOver = GolfShotController.onGreen;
	}
	
	
	static final void handleTap(int k) 
	{
		// Counts tutorial select presses: the first shows the power hint, the second shows the
		// direction hint and the third clears the text.
		if (canvas.tutorial && !GolfHole.tutorialDone && (
			k == canvas.keySelect || 
			k == canvas.keySelectAlt ||
			k == -5)) 
		{
			if (inputStage < (byte)3) {
				inputStage += (byte)1;
			}
			switch (inputStage) 
			{
			case 1:
				if (GolfCanvas.profile == (byte)2) {
					canvas.setScrollText("      PRESS * OR # OR PAD SELECT TO SET THE POWER. STOP THE CURSOR TO THE LEFT FOR A MORE POWERFUL SHOT.");
				} else {
					canvas.setScrollText("      PRESS 5 OR JOYSTICK CLICK TO SET THE POWER. STOP THE CURSOR TO THE LEFT FOR A MORE POWERFUL SHOT.");
				}
				break;
			case 2:
				if (GolfCanvas.profile == (byte)2) {
					canvas.setScrollText("      PRESS * OR # OR PAD SELECT TO SET THE DIRECTION. STOP THE CURSOR IN THE CENTER FOR A MORE ACCURATE SHOT.");
				} else {
					canvas.setScrollText("      PRESS 5 OR JOYSTICK CLICK TO SET THE DIRECTION. STOP THE CURSOR IN THE CENTER FOR A MORE ACCURATE SHOT.");
				}
				break;
			case 3:
				canvas.clearScroll();
				break;
			default:
				break;
			}
		}
	}
}
