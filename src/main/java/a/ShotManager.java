/*
 * Runs the player's side of one golf stroke as a state machine keyed on shotStep. init loads the
 * swing and ball animations, arrow sprites and circle bitmaps, and must run before createOptions,
 * which builds the power and direction cursors and the power table on the stored game and scene
 * manager. ShotBall is called each tick; it advances the current step, then draws through
 * DrawShotOption, while handleKey moves the steps forward on the 5 key. launchBall turns where the
 * two cursors stopped into a power and an angle and hands them to GolfShotController. All state is
 * static and shared by these methods, and resetShot returns it to step 0 for the next stroke.
 */
package a;

import com.siemens.mp.game.GraphicObject;
import com.siemens.mp.game.GraphicObjectManager;
import com.siemens.mp.game.Sprite;
import com.siemens.mp.game.Vibrator;

public class ShotManager {
	/**
	 * A normal stroke moves 0 to 2 to 3 on the 5 key, then 6, 5 and 1 in ShotBall, and back to 0
	 * once the ball sprite finishes; step 4 also returns to 0.
	 */
	public static byte shotStep;	// 0 waiting for the shot to start
									// 1 swing animation running
									// 2 setting the power
									// 3 setting the direction
									// 4 show tutorial or first help
									// 5 arrow animation before the swing
									// 6 power and direction set
	public static boolean launchedWhileAiming; // aiming state recorded when the ball was launched
	
	  private static RMShotOption hitOption;
	  private static RMShotOption powerOption;
	  /**
	   * Both arrays have seven entries, one per chargeLevel from 0 to 6, the range step 5 walks
	   * through before launching.
	   */
	  static short[] arrowLengths = new short[] { 10, 40, 80, 104, 104, 104, 104 };
	  static short[] arrowPositions;
	  static long lastshotsteptime = 0;
	  /**
	   * Counts the ticks of the step 5 arrow animation; it is set to 0 on entering step 5, and
	   * reaching 6 launches the ball.
	   */
	  static byte chargeLevel = 0;
	  static Sprite spBigArrow1 = null;
	  static Sprite spBigArrow2 = null;
	  /**
	   * Holds the width of spBigArrow2's image, so subtracting it from an arrowPositions entry
	   * puts the sprite's right edge on that position.
	   */
	  static byte arrowOffset = 0;
	  static byte[] hitCirclePixels = null;
	  static byte[] powerCirclePixels = null;
	  static byte circleWidth = 0;
	  static byte circleHeight = 0;
	  static byte powerCircleWidth = 0;
	  static byte powerCircleSize = 0;
	  static byte tutorialStep = 0;
	  private static byte initState;
	  public static RMAnimation hitSwingAnim;
	  public static RMAnimation powerSwingAnim = null;
	  public static RMAnimation swingReturnAnim = null;
	  public static RMAnimation swingFollowAnim = null;
	  public static RMAnimation golfball = null;
	  public static RMAnimation shotoptionsel = null;
	  public static RMAnimation crossAim = null;
	  /**
	   * Becomes true when the swing reaches its release frame in step 1, so the release sound,
	   * vibration and ball start run once per stroke; resetShot clears it.
	   */
	  public static boolean shotReleased = false;
	  public static RMLocation ballLocation = null;
	  public static Sprite golfSprite = null;
	  /**
	   * Time of the last upward nudge of the ball sprite after release; aimInterval is the gap in
	   * milliseconds between nudges.
	   */
	  public static long lastAdjustTime = 0;
	  public static short aimInterval;
	  private static RMGame pGame = null;
	  private static GraphicObjectManager sceneObjects = null;
	  // 16.16 fixed-point power factors, one per cursor step
	  private static int[] powerTable = null;
	  public static Sprite spHitBall = null;

	  /**
	   * Only the arrow x positions get non-default values here; the other fields start empty until
	   * init and createOptions fill them.
	   */
	  static
	  {
	    shotStep = 0;
		hitOption = null;
		powerOption = null;
		hitSwingAnim = null;
	    arrowPositions = new short[] { 0, 0, 0, 24, 64, 104, 140 };
	  }

	  /**
	   * Uses pGame and sceneObjects, so it must run after init. If either cursor fails to start
	   * its animation the method returns early, and powerTable stays null.
	   */
	  public static void createOptions() {
		  hitOption = new RMShotOption(
				  pGame, 
				  true, 
				  (short)48, 
				  (short)54, 
				  (short)55, 
				  (short)50, 
				  (short)82, 
				  (short)66, 
				  (short)225, 
				  (byte)8);
		  // Returns before powerOption exists if the direction cursor's animation cannot start.
		  if (!hitOption.startAnimation((short)300, (byte)65, (byte)56, (byte)2))
	        return;
		powerOption = new RMShotOption(
				pGame, 
				true, 
				(short)0, 
				(short)54, 
				(short)54, 
				(short)2, 
				(short)42, 
				(short)2, 
				(short)200, 
				(byte)4);
		  if (!powerOption.startAnimation((short)300, (byte)0, (byte)54, (byte)2))
		        return;
	      // Both cursors join sceneObjects, which DrawShotOption paints over the screen image each
	      // frame.
	      hitOption.Add2Gom(sceneObjects);
	      powerOption.Add2Gom(sceneObjects);
	      // The length is the number of cursor steps plus one. absLong keeps it positive for a
	      // negative step. The fills below need at least 11 entries; a shorter range throws on
	      // assignment.
	      powerTable = new int[(int)GameGraphics.absLong((powerOption.maxX - powerOption.minX) / powerOption.step) + 1];
	      // Factors rise from 0 to 65536, which is 1.0 in 16.16, so a powerStep of 10 gives the
	      // club's full strength and smaller steps give less.
	      powerTable[0] = 0;
	      powerTable[1] = 22000;
	      powerTable[2] = 31000;
	      powerTable[3] = 37000;
	      powerTable[4] = 43000;
	      powerTable[5] = 48000;
	      powerTable[6] = 52000;
	      powerTable[7] = 56000;
	      powerTable[8] = 60000;
	      powerTable[9] = 63500;
	      powerTable[10] = 65536;
	}
	  
	/**
	 * Each failed animation init returns at once, leaving every later field in its starting state,
	 * usually null. Some objects go into this class's own sceneObjects and others into
	 * CourseScreen.gom, which are painted separately.
	 */
	public static void init(RMGame pGame) {
    	ShotManager.pGame = pGame;

	    sceneObjects = new GraphicObjectManager();	

	    initState = 2;
	    hitSwingAnim = new RMAnimation(true);
	    if (!hitSwingAnim.init(true, (short)100, false, (byte)0, 32, 8, (byte)4, false))
	      return;
	    // Sets the order in which hitSwingAnim shows its images when advanced with
	    // chgFrameIndexed; image 2 shows twice and image 0 comes back before the last one.
	    byte[] frameTable = new byte[6];
	    frameTable[0] = 0;
	    frameTable[1] = 1;
	    frameTable[2] = 2;
	    frameTable[3] = 2;
	    frameTable[4] = 0;
	    frameTable[5] = 3;
	    hitSwingAnim.setFrameTable(frameTable);

	    ballLocation = new RMLocation((short)56, (short)29);
	    shotoptionsel = new RMAnimation(false);
		if (!shotoptionsel.init(true, (short)275, false, (byte)0, 0, 0, (byte)3, true))
			return;
	    // shotoptionsel is the ball sprite that rises after release in step 1.
	    shotoptionsel.Add2Gom(sceneObjects);
		// Starts finished so it stays still until the release in ShotBall sets finished to false.
		shotoptionsel.finished = true;	
		
	    golfball = new RMAnimation(false);
	    if (!golfball.init(true, (short)230, false, (byte)0, (byte)ballLocation.x, (byte)ballLocation.y, (byte)5, true))
	      return;
	    // The course ball animation starts finished; resetShot keeps it so at each new stroke.
	    golfball.finished = true;
	    golfSprite = GameGraphics.readImg(false, 1);
	    shotReleased = false;
	    CourseScreen.gom.addObject(golfSprite);
		
		powerSwingAnim = new RMAnimation(true);
		if (!powerSwingAnim.init(true, (short)150, false, (byte)0, 34, 9, (byte)5, false))
			return;
		// Image sequence for the power swing: it rises to image 4, swaps between 3 and 4 three
		// times, then plays back down to 0.
		byte[] framelist1 = new byte[12];
		framelist1[0] = 0;
		framelist1[1] = 1;
		framelist1[2] = 2;
		framelist1[3] = 3;
		framelist1[4] = 4;
		framelist1[5] = 3;
		framelist1[6] = 4;
		framelist1[7] = 3;
		framelist1[8] = 4;
		framelist1[9] = 2;
		framelist1[10] = 1;
		framelist1[11] = 0;
		powerSwingAnim.setFrameTable(framelist1);
		
		swingReturnAnim = new RMAnimation(true);
		if (!swingReturnAnim.init(true, (short)150, false, (byte)0, 34, 9, (byte)4, false))
			return;
		// Holds image 3 for six entries before playing 0 to 3.
		byte[] framelist2 = new byte[10];
		framelist2[0] = 3;
		framelist2[1] = 3;
		framelist2[2] = 3;
		framelist2[3] = 3;
		framelist2[4] = 3;
		framelist2[5] = 3;
		framelist2[6] = 0;
		framelist2[7] = 1;
		framelist2[8] = 2;
		framelist2[9] = 3;
		swingReturnAnim.setFrameTable(framelist2);
		
		swingFollowAnim = new RMAnimation(true);
		if (!swingFollowAnim.init(true, (short)125, false, (byte)0, 34, 9, (byte)6, false))
			return;
		// Holds image 5 for five entries before playing 0 to 5.
		byte[] framelist3 = new byte[11];
		framelist3[0] = 5;
		framelist3[1] = 5;
		framelist3[2] = 5;
		framelist3[3] = 5;
		framelist3[4] = 5;
		framelist3[5] = 0;
		framelist3[6] = 1;
		framelist3[7] = 2;
		framelist3[8] = 3;
		framelist3[9] = 4;
		framelist3[10] = 5;
		swingFollowAnim.setFrameTable(framelist3);

		spBigArrow1 = GameGraphics.readImg(true, 1);
		sceneObjects.addObject(spBigArrow1);
	    spBigArrow2 = GameGraphics.readImg(true, 1);
	    // readImg reports the size of the image it just loaded through GameGraphics.imageWidth. It
	    // must be read here, before the next load overwrites it.
	    arrowOffset = (byte)GameGraphics.imageWidth;
	    // Starts at x -20; step 5 of ShotBall moves it to x arrowPositions[chargeLevel] minus
	    // arrowOffset.
	    spBigArrow2.setPosition(-20, 0);
	    sceneObjects.addObject(spBigArrow2);
	    // Bitmap for the chargeLevel 2 circle; its size is kept in circleWidth and circleHeight.
	    hitCirclePixels = GameGraphics.readBytes(null);
	    // readBytes updates the same shared width and height, so both are copied before the next load.
	    circleWidth = (byte)GameGraphics.imageWidth;
	    circleHeight = (byte)GameGraphics.imageHeight;

	    // Bitmap for the chargeLevel 3 circle; its height serves as both sides of the white disc
	    // behind it.
	    powerCirclePixels = GameGraphics.readBytes(null);
	    powerCircleWidth = (byte)GameGraphics.imageWidth;
	    powerCircleSize = (byte)GameGraphics.imageHeight;

	    crossAim = new RMAnimation(false);
	    if (!crossAim.init(true, (short)300, true, (byte)0, 0, 0, (byte)2, true))
	      return;
	    crossAim.Add2Gom(CourseScreen.gom);
	    // spHitBall stays hidden until the swing shows frame 4 in step 1.
	    spHitBall = GameGraphics.readImg(true, 1);
		((GraphicObject)spHitBall).setVisible(false);
	    spHitBall.setPosition(48, 27);
	    sceneObjects.addObject(spHitBall);
	    CourseScreen.gom.addObject(GolfShotController.aimSpriteLeft);
	    golfball.Add2Gom(CourseScreen.gom);
	    CourseScreen.gom.addObject(GolfShotController.aimSpriteRight);
	    CourseScreen.gom.addObject(GolfShotController.resultSprite);	
	    CourseScreen.gom.addObject(CourseScreen.spHoleFlag);
	    CourseScreen.gom.addObject(CourseScreen.spArrow);

		// The ball sprite rises once every 216 ms after release.
		aimInterval = (short)216;
	    lastAdjustTime = 0L;
	}

	  /**
	   * Restarts the idle timer so the "PRESS 5" hint waits another 10 seconds, rewinds the swing,
	   * puts both ball sprites back on ballLocation, resets both cursors and returns to step 0.
	   */
	  public static void resetShot(RMLocation location)
	  {
	    pGame.resttime = System.currentTimeMillis();
		hitSwingAnim.finished = false;
		hitSwingAnim.setCurFrame((byte)0);
	    golfball.finished = true;
	    golfball.spAnimation.setPosition(ballLocation.x, ballLocation.y);
	    golfball.setCurFrame((byte)0);
	    ((GraphicObject)shotoptionsel.spAnimation).setVisible(false);
	    shotoptionsel.finished = true;
	    shotoptionsel.spAnimation.setPosition(ballLocation.x, ballLocation.y);
	    shotoptionsel.setCurFrame((byte)0);
	    hitOption.reset();
	    powerOption.reset();
	    shotReleased = false;
	    shotStep = 0;
	    ((GraphicObject)spBigArrow1).setVisible(false);
	  }

	  /**
	   * Draws the course frame, then, when not aiming, the overlay for step 5 or 1, then the
	   * cursors and sceneObjects on top. spHitBall is shown only while step 1 has the swing on
	   * frame 4.
	   */
	  public static void DrawShotOption()
	  {
	    CourseScreen.renderFrame();
	    if (!GolfShotController.aiming)
	    {
	      if (shotStep == 5)
	      {
	        // Colour 0 is black and 16777215 is white, 0xFFFFFF.
	        pGame.exg.setColor(0);
		    // A black band edged by white lines at y 18 and 37, starting 16 px left of the current
		    // arrow position; at chargeLevel 4 it starts at x 48 and is 120 px wide.
		    pGame.exg.fillRect(arrowPositions[chargeLevel] - 16, 17, arrowLengths[chargeLevel] + 16, 22);
		    pGame.exg.setColor(16777215);
		    pGame.exg.drawLine(arrowPositions[chargeLevel] - 16, 18, arrowLengths[chargeLevel] + 16, 18);
		    pGame.exg.drawLine(arrowPositions[chargeLevel] - 16, 37, arrowLengths[chargeLevel] + 16, 37);
		    pGame.exg.setColor(0);
	        // Charge levels 2 and 3 show a circle bitmap on a white disc, and levels 4 to 6 show
	        // the same swing disc as step 1.
	        if (chargeLevel == 2)
	        {
	          pGame.exg.setColor(16777215);
	          // The disc is 8 px larger than the bitmap, which sits 4 px in from its corner at
	          // 42,19, leaving a white margin; the arcs draw a black outline a few pixels thick.
	          pGame.exg.fillArc(38, 15, circleWidth + 8, circleHeight + 8, 0, 360);
	          pGame.ExScreenImg.setPixels(hitCirclePixels, 42, 19, circleWidth, circleHeight);
	          pGame.exg.setColor(0);
	          pGame.exg.drawArc(37, 14, circleWidth + 9, circleHeight + 9, 0, 360);
	          pGame.exg.drawArc(37, 13, circleWidth + 10, circleHeight + 10, 0, 360);
	          pGame.exg.drawArc(36, 14, circleWidth + 10, circleHeight + 10, 0, 360);
	          pGame.exg.drawArc(37, 14, circleWidth + 10, circleHeight + 10, 0, 360);
	        }
	        else if (chargeLevel == 3)
	        {
	          pGame.exg.setColor(16777215);
	          // The power disc is square, using powerCircleSize for both sides.
	          pGame.exg.fillArc(31, 11, powerCircleSize + 5, powerCircleSize + 5, 0, 360);
	          pGame.ExScreenImg.setPixels(powerCirclePixels, 43, 14, powerCircleWidth, powerCircleSize);
	          pGame.exg.setColor(0);
	          pGame.exg.drawArc(31, 10, powerCircleSize + 6, powerCircleSize + 6, 0, 360);
	          pGame.exg.drawArc(30, 9, powerCircleSize + 7, powerCircleSize + 7, 0, 360);
	          pGame.exg.drawArc(30, 10, powerCircleSize + 7, powerCircleSize + 7, 0, 360);
	          pGame.exg.drawArc(30, 9, powerCircleSize + 8, powerCircleSize + 8, 0, 360);
	        }
	        else if (chargeLevel > 3)
	        {
	          pGame.exg.setColor(16777215);
	          // White disc behind the swing image, outlined below by four offset black arcs.
	          pGame.exg.fillArc(25, 3, 49, 49, 0, 360);
	          hitSwingAnim.drawimg(pGame.exg);
	          ((GraphicObject)shotoptionsel.spAnimation).setVisible(true);
	          pGame.exg.setColor(0);
	          pGame.exg.drawArc(23, 3, 50, 50, 0, 360);
	          pGame.exg.drawArc(24, 3, 50, 50, 0, 360);
	          pGame.exg.drawArc(24, 4, 49, 49, 0, 360);
	          pGame.exg.drawArc(24, 3, 49, 49, 0, 360);
	        }
	      }
	      else if (shotStep == 1)
	      {
	        pGame.exg.setColor(16777215);
	        pGame.exg.fillArc(25, 3, 49, 49, 0, 360);
	        hitSwingAnim.drawimg(pGame.exg);
	        ((GraphicObject)shotoptionsel.spAnimation).setVisible(true);
	        pGame.exg.setColor(0);
	        pGame.exg.drawArc(23, 3, 50, 50, 0, 360);
	        pGame.exg.drawArc(24, 3, 50, 50, 0, 360);
	        pGame.exg.drawArc(24, 4, 49, 49, 0, 360);
	        pGame.exg.drawArc(24, 3, 49, 49, 0, 360);
	      }
	    }
	    powerOption.draw();
	    hitOption.draw();
	    // When not aiming, shotoptionsel is only made visible in step 1 and never hidden here;
	    // while aiming it is always hidden.
	    if (!GolfShotController.aiming)
	    {
	      if ((shotStep == 1) && (!pGame.refreshinfoblock))
	    	  ((GraphicObject)shotoptionsel.spAnimation).setVisible(true);
	    }
	    else
	    {
	      ((GraphicObject)shotoptionsel.spAnimation).setVisible(false);
	    }
	    // Painted last so the arrows, cursors and ball sprites sit on top of the shapes drawn
	    // above.
	    sceneObjects.paint(pGame.ExScreenImg, 0, 0);
	    if (GolfShotController.aiming)
	      return;
	    if (shotStep != 1)
	      return;
	    if (hitSwingAnim.curFrame == 4)
	    {
	      ((GraphicObject)spHitBall).setVisible(true);
	      return;
	    }
	    ((GraphicObject)spHitBall).setVisible(false);
	  }

	  /**
	   * One tick of the shot state machine; every path ends with a redraw.
	   */
	  public static void ShotBall()
	  {
	    long currentTimeMillis = System.currentTimeMillis();
	    // After 10 seconds idle in steps 0, 2 or 3, the hint is shown and the timer restarted, so
	    // it repeats every 10 seconds.
	    if ((currentTimeMillis - pGame.resttime >= 10000L) && ((shotStep == 0) || (shotStep == 2) || (shotStep == 3)))
	    {
	      pGame.resttime = currentTimeMillis;
	      pGame.setInfoStr("PRESS 5");
	      pGame.setSubInfoStr(" TO SHOOT");
	    }
	    // Until the camera reaches its target, any step except 1, 4 and 5 only scrolls and
	    // redraws, and the shot logic waits.
	    if ((CourseScreen.camera.y != CourseScreen.scrollTarget.y) && (shotStep != 1) && (shotStep != 5) && (shotStep != 4))
	    {
	      CourseScreen.scrollCameraToTarget();
	      DrawShotOption();
	      return;
	    }
	    switch (shotStep)
	    {
	      // While aiming, the arrow animation is skipped and the ball launches at once.
	      case 5:
	        powerOption.update();
	        hitOption.update();
	        if (GolfShotController.aiming)
	        {
	          resetSwing();
	          launchBall();
	          shotStep = 1;
	        }
	        else if (chargeLevel == 6)
	        {
	          resetSwing();
	          launchBall();
	          shotStep = 1;
	          if (Music.SndOn)
	    		  Music.melody[11].play();
	        }
	        else if (currentTimeMillis - lastshotsteptime > 20L)
	        {
	          lastshotsteptime = currentTimeMillis;
	          chargeLevel = (byte)(chargeLevel + 1);
	          if (chargeLevel < 3)
	            spBigArrow1.setPosition(arrowLengths[chargeLevel], 17);
	          else
	            ((GraphicObject)spBigArrow1).setVisible(false);
	          if (chargeLevel == 4)
	        	  ((GraphicObject)spBigArrow2).setVisible(false);
	          else
	          {
	            spBigArrow2.setPosition(arrowPositions[chargeLevel] - arrowOffset, 17);
	            ((GraphicObject)spBigArrow2).setVisible(true);
	          }
	        }
	        break;
	      // Plays the swing until release, then lifts the ball sprite until its animation
	      // finishes, and hands control to the flight code.
	      case 1:
	        powerOption.update();
	        hitOption.update();
	        if (shotReleased || GolfShotController.aiming)
	        {
	          if (shotoptionsel.finished || GolfShotController.aiming)
	          {
	        	// Starts the flight by setting state 0 and GolfShotController's start time, last
	        	// update time and elapsed time to zero before leaving step 1.
	        	pGame.state = 0;
	            if (GolfShotController.terrainType == 4)
	            	((GraphicObject)crossAim.spAnimation).setVisible(false);
	            GolfShotController.shotStartTime = System.currentTimeMillis();
	            GolfShotController.lastUpdateTime = System.currentTimeMillis();
	            GolfShotController.elapsedTime = 0L;
	            shotStep = 0;
	            break;
	          }
	          // After release the ball sprite rises every aimInterval ms: 1 px when currentClub is
	          // 0, otherwise 4 px.
	          if (currentTimeMillis - lastAdjustTime >= aimInterval)
	          {
	            lastAdjustTime = currentTimeMillis;
	            if (pGame.currentClub == 0)
	              shotoptionsel.spAnimation.setPosition(shotoptionsel.spAnimation.getXPosition(), shotoptionsel.spAnimation.getYPosition() - 1);
	            else
	              shotoptionsel.spAnimation.setPosition(shotoptionsel.spAnimation.getXPosition(), shotoptionsel.spAnimation.getYPosition() - 4);
	          }
	        }
	        // Release happens on the second-to-last swing frame; the shotReleased check stops it
	        // from repeating while the swing holds there.
	        if ((hitSwingAnim.curFrame == hitSwingAnim.frameCount - 2) && (!shotReleased))
	        {
	          if (Music.SndOn)
	    	      Music.melody[4].play();
	          if (RMGame.VibOn)
	    	      Vibrator.triggerVibrator(100);
	          shotReleased = true;
	          shotoptionsel.finished = false;
	          shotoptionsel.lastTime = currentTimeMillis;
	          lastAdjustTime = currentTimeMillis;
	          // The first nudge is 1 px for club 0 and 3 px otherwise, smaller than the 4 px of
	          // later nudges.
	          if (pGame.currentClub == 0)
	            shotoptionsel.spAnimation.setPosition(shotoptionsel.spAnimation.getXPosition(), shotoptionsel.spAnimation.getYPosition() - 1);
	          else
	            shotoptionsel.spAnimation.setPosition(shotoptionsel.spAnimation.getXPosition(), shotoptionsel.spAnimation.getYPosition() - 3);
	        }
	        // Animations do not advance while the info block is being refreshed.
	        if (!pGame.refreshinfoblock)
	        {
	          hitSwingAnim.chgFrameIndexed(currentTimeMillis);
	          shotoptionsel.chgFrame(currentTimeMillis);
	        }
	        break;
	      // Step 6 is reached after the 5 key sets direction; unless aiming, it starts the arrow
	      // animation of step 5 with the first arrow at x 10.
	      case 6:
	        powerOption.update();
	        hitOption.update();
	        if (GolfShotController.aiming)
	        {
	          resetSwing();
	          launchBall();
	          ((GraphicObject)crossAim.spAnimation).setVisible(false);
	          ((GraphicObject)CourseScreen.spArrow).setVisible(false);
	          shotStep = 1;
	        }
	        else if (!pGame.refreshinfoblock)
	        {
	          shotStep = 5;
	          lastshotsteptime = System.currentTimeMillis();
	          chargeLevel = 0;
	          spBigArrow1.setPosition(arrowLengths[chargeLevel], 17);
	          ((GraphicObject)spBigArrow1).setVisible(true);
	        }
		    break;
	      // The tutorial text is set only when the tutorial is not completed; in every branch the
	      // step returns to 0 once the info block is not refreshing.
	      case 4:
	        if (pGame.tutorialenable)
	        {
	          if (!pGame.refreshinfoblock)
	          {
	            if (!CourseScreen.tutorialCompleted)
	            {
	              tutorialStep = 0;
	              pGame.setTutorailStr("    PRESS 5 TO SHOOT.         ");
	            }
		        shotStep = 0;
	          }
	        }
	        else if (!pGame.helpPage2Shown)
	        {
	          // Waits for the refresh before switching to the first help page. helpPage2Shown being
	          // set means this page is shown only once.
	          if (pGame.refreshinfoblock)
	            break;
	          shotStep = 0;
	          pGame.drawfirsthelp = 1;
	          RMFirstHelp.currentPage = 2;
	          pGame.state = 7;
	          RMFirstHelp.helpOpen = true;
	          pGame.helpPage2Shown = true;
	          pGame.updateOverlayVisibility();
	        }
	        else
	        {
	          shotStep = 0;
	        }
	        break;
		  // In step 2 only the power cursor moves, and in step 3 both do.
		  case 2:
	        powerOption.update();
	    	break;
	      case 3:
	        powerOption.update();
	        hitOption.update();
	    	break;
	    }
	    DrawShotOption();
	  }
	  /**
	   * Rewinds the swing to frame 0 and marks the ball sprite finished, so the release in step 1
	   * restarts it.
	   */
	  public static void resetSwing()
	  {
		hitSwingAnim.finished = false;
		hitSwingAnim.setCurFrame((byte)0);
	    shotoptionsel.finished = true;
	    if (pGame.currentClub == 0)
	    	if (Music.SndOn)
				Music.melody[16].play();
	    	else
	    		if (Music.SndOn)
					Music.melody[11].play();
	  }
	  /**
	   * Each 5 press moves the tutorial on by one, up to 3: press 1 explains power, press 2
	   * direction, press 3 ends the tutorial.
	   */
	  static void shotTutorail(int key)
	  {
	    if ((!pGame.tutorialenable) || (CourseScreen.tutorialCompleted))
	      return;
	    if (key == '5')
	    {
	      if (tutorialStep < 3)
	        tutorialStep = (byte)(tutorialStep + 1);
	      switch (tutorialStep)
	      {
	        case 1:
	          pGame.setTutorailStr("    PRESS 5 TO SET THE POWER. STOP THE CURSOR TO THE LEFT FOR A MORE POWERFUL SHOT.");
	          break;
	        case 2:
	          pGame.setTutorailStr("    PRESS 5 TO SET THE DIRECTION. STOP THE CURSOR IN THE CENTER FOR A MORE ACCURATE SHOT.");
	          break;
	        case 3:
	          pGame.stopTutorial();
	          break;
	      }
	    }
	  }
	  /**
	   * Keys are ignored during steps 1 and 5. While the tutorial runs, only the 5 key gets
	   * through until it has been pressed three times.
	   */
	  protected static void handleKey(int key)
	  {
	    if ((shotStep == 1) || (shotStep == 5))
	      return;
	    if ((pGame.tutorialenable) && (!CourseScreen.tutorialCompleted) && (tutorialStep < 3) && (key != '5'))
	      return;
	    shotTutorail(key);
	    switch (key)
	    {
        case '0':
          if (pGame.state != 7)
          {
            // Stores the current state in drawfirsthelp before switching to the help state 7.
            pGame.drawfirsthelp = pGame.state;
            RMFirstHelp.currentPage = 2;
            RMFirstHelp.helpOpen = true;
        	pGame.state = 7;
          }
          break;
	    case '5':
	      switch (shotStep)
	      {
	        case 0:
	          // Sets both cursors' speed from the multiplier of the terrain zone under the ball.
	          powerOption.computeInterval(GolfShotController.zoneMultipliers[CourseScreen.zoneAtBall()]);
	          hitOption.computeInterval(GolfShotController.zoneMultipliers[CourseScreen.zoneAtBall()]);
	          shotStep = 2;
	          return;
	        case 2:
	          shotStep = 3;
		      powerOption.finish();
			  if (Music.SndOn)
				  Music.melody[9].play();
	          return;
	        case 3:
		      hitOption.finish();
	          // When the direction cursor stops exactly on target, its animation takes the power
	          // cursor's frame and time so the two play together.
	          if (hitOption.cx == hitOption.targetX)
	          {
	            hitOption.animation.curFrame = powerOption.animation.curFrame;
	            hitOption.animation.lastTime = powerOption.animation.lastTime;
	          }
	          // "Great Swing!" needs both cursors stopped exactly on their targets; otherwise a
	          // different melody plays.
	          if ((powerOption.cx == powerOption.targetX) && (hitOption.cx == hitOption.targetX))
	          {
	            pGame.setInfoStr("Great Swing!");
	  		    if (Music.SndOn)
	  		    	Music.melody[0].play();
	          }
	          else if (Music.SndOn)
	        	  Music.melody[10].play();
	          shotStep = 6;
	          return;
	      }
	      return;
		// The -4 key opens the menu in state 4 from any step except 1 and 5.
		case -4:
			pGame.drawfirsthelp = 1;
			RMMenu.menukey(key);
	        pGame.state = 4;
			RMMenu.MenuShow = true;
	    }
	  }
	
	  /**
	   * Builds the angle and power from the stopped cursors, starts the flight and counts the
	   * stroke.
	   */
	  public static void launchBall()
	  {
	    // Every pixel the direction cursor stops right of its target turns the shot one degree
	    // down; for angle 90 and cx 5 past targetX, 85 goes to CorrectDegree.
	    int shotAngle = GameGraphics.CorrectDegree(GolfShotController.angle + (short)-(hitOption.cx - hitOption.targetX));
	    GolfShotController.centerCameraOnBall();
	    // The camera is centred on the ball and gamestate set to 3 before the shot starts.
	    CourseScreen.gamestate = 3;
	    int power = 0;
	    // powerStep counts whole cursor steps between where the power cursor stopped and maxX. A stop
	    // exactly on maxX gives powerStep = 0, which is zero power.
	    int powerStep = (int)((powerOption.maxX - powerOption.cx) / GameGraphics.absLong(powerOption.step));
	    try
	    {
	      // The long cast keeps strength times factor from overflowing int before the shift. For
	      // example, strength 200 at step 5 gives 200 * 48000 >> 16 = 146. If powerStep is outside the
	      // table, or the table was never built, the exception is caught and the power stays 0.
	      power = (int)((long)pGame.clubTable[pGame.currentClub].value * powerTable[powerStep] >> 16);
	    }
	    catch (Exception e)
	    {
	      // power stays 0 when the table lookup fails
	    }
	    GolfShotController.startShot(power, (short)shotAngle);
	    // The stroke counts even when the power comes out 0.
	    CourseScreen.hitCount += 1;
	    // Records whether this shot was launched while aiming, for code that runs after the
	    // launch.
	    launchedWhileAiming = GolfShotController.aiming;
	  }
	  
}
