/*
 * Runs a golf game on a full-screen MIDP canvas. A background thread repaints every frameDelay ms,
 * and each paint calls drawFrame, which picks the work to do from the state byte: hole view, shot
 * screen, menus, course map, scorecard, credits, tutorial, logo or staged loading. Everything is
 * drawn into an off-screen buffer, which is then copied to the screen. keyPressed routes input by
 * the same state byte. Per-hole scores, best results, the saved hole, the tutorial flag and two
 * option bits are kept as one 39-byte record in the "RGdata" record store. Sound clips come from a
 * resource file and play through one shared Sound object.
 */
package golf;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GolfCanvas extends FullCanvas implements Runnable
{
  /**
   * Set by requestDisplayReset. While it is true, run stops issuing repaints. The next
   * refreshScreen makes this canvas current again and clears it.
   */
  static boolean res = false;
  static int frameDelay = 20; // delta time for sleep
  /**
   * Saved in bit 1 of record byte 38. Together with soundOn it decides which main-menu index
   * updateOptionIcons selects.
   */
  public static boolean onoff = true;
  /**
   * Starts as records[19] == 0 in loadRecords. While true, the practice course map shows a
   * tutorial hint, and the next map key clears it.
   */
  public boolean tut_present = true;

  /**
   * When this is 3, confirming the scorecard moves on to the next hole through the course map. The
   * main menu's scorecard option sets 2.
   */
  public static byte scorecardMode;
  /**
   * The scorecard highlights this hole's column. It is also the last hole whose round score is
   * printed.
   */
  public static byte lastPlayedHole;
  public static final byte RESULT_CONTINUE = 0;
  public static final byte RESULT_RESET = 1;
  public static final byte RESULT_FINISH = 2;
  /**
   * Set to 1 when continuing a saved round, 0 for a fresh round and 2 for practice. In mode 2 the
   * reached hole is never written to records[18]. Here -1 means no mode has been picked yet.
   */
  public static byte courseMode = -1;

  /**
   * While set, drawScoreCard overlays the course-complete box, and the next key only clears it and
   * blanks the buffer.
   */
  public static boolean courseComplete = false;

  /**
   * The value in state selects both the per-frame work in drawFrame and the key handler in
   * keyPressed.
   */
  final static byte STATE_HOLE = 0;
  final static byte STATE_SHOT = 1;
  final static byte STATE_MAIN_MENU = 2;
  final static byte STATE_COURSE_MAP = 3;
  final static byte STATE_GAME_MENU = 4;
  final static byte STATE_SCORECARD = 5;
  final static byte STATE_CREDITS = 6;
  final static byte STATE_TUTORIAL = 7; // help pages (TutorialScreen)
  final static byte STATE_LOGO = 8;
  final static byte STATE_PRACTICE = 9;
  final static byte STATE_LOADING = 10;
  final static byte STATE_INIT_IMAGE = 11;
  final static byte STATE_INIT_GAME = 12;
  final static byte STATE_NO_SPACE = 13;

  /**
   * Must start at STATE_INIT_IMAGE so the off-screen buffer and its graphics exist before any
   * other state draws.
   */
  public byte state = STATE_INIT_IMAGE;

  /**
   * True while the course map runs its timed wait, move and settle sequence. handleCourseMapKey
   * ignores keys during that time.
   */
  boolean cursorMoving;
  final static byte PHASE_WAIT = 0;
  final static byte PHASE_MOVE = 1;
  final static byte PHASE_SETTLE = 2;
  /**
   * Only read while cursorMoving is true. PHASE_WAIT and PHASE_SETTLE each last 2000 ms from
   * phaseStartTime.
   */
  byte mapPhase = -1;
  long phaseStartTime;
  public byte creditsPage;

  boolean paused = false;
  boolean rescaleHud = false;
  boolean hudRefresh = false;

  long lastKeyTime;
  /**
   * When false, drawScoreCard returns right after resetting roundStartHole, so the buffer keeps
   * its previous content.
   */
  boolean scoreCardVisible = true;
  //----------------------------------------
  // Scorecard
  byte currentHole;
  /**
   * First of the four holes shown as scorecard columns. It is kept at 14 or below so the last
   * column never passes hole 18 (index 17).
   */
  byte viewHole;
  byte[] holePar;
  /**
   * Filled with fixed values in loadResources. No code shown here reads it.
   */
  byte[] holeSwingLimit;
  byte[] defaultScore;
  /**
   * Strokes per hole for the current round. -128 marks a hole not played yet, and the scorecard
   * totals skip those holes.
   */
  byte[] holeScores;
  // best score per hole (stored minus 117), saved hole at 18, tutorial flag at 19
  byte[] records;
  /**
   * The four totals are recomputed by updateScores, or by the main menu's scorecard option, before
   * the scorecard is drawn.
   */
  byte totalPar;
  byte strokesSoFar;
  byte overParSoFar;
  short bestTotal;
  //--------------------------------------
  // Arrow navigation
  byte[] rightArrow = null;
  /**
   * Arrow images are read during loading. The scorecard draws the left one when viewHole > 0 and
   * the right one when viewHole < 14.
   */
  byte rightArrowWidth;
  byte rightArrowHeight;
  byte[] leftArrow = null;
  byte leftArrowWidth;
  byte leftArrowHeight;
  //---------------------------------------------
  // Course map
  byte[] courseMap = null;
  /**
   * Course map pixel data is one byte per pixel, and courseMapWidth bytes make one row.
   * drawCourseView starts reading at row mapScroll.
   */
  int courseMapWidth;
  int courseMapHeight;

  /**
   * Set to true at the start of every loop pass. States that paint the whole screen themselves
   * clear it, so drawFrame skips the shared overlay.
   */
  public boolean drawScreen;

  // hud box visibility
  boolean showDistanceBox;
  boolean showWindBox;
  boolean showClubBox;
  boolean showSideBox;

  /**
   * On the practice course map, the first key press only dismisses the help box.
   */
  boolean practiceHelpSeen = false;
  // help pages 0 and 1 already shown once from the hole
  boolean helpPage0Shown = false;
  boolean helpPage1Shown = false;
  /**
   * Key code held in the hole view. updateNavigation repeats the aim handling every frame until
   * keyReleased resets it to -1.
   */
  public int heldKey = -1;

  /**
   * Screen that the tutorial and in-game menu return to. It also picks which sound icon
   * updateSoundIcon selects.
   */
  public byte returnState;
  public byte roundStartHole = 0;
  /**
   * Ends the loop in run, which then saves the records and destroys the MIDlet.
   */
  public boolean quit;

  // graphics
  public MainMidlet midlet = null;
  public Image buffer = null;
  public Graphics bufferGraphics = null;
  public DirectGraphics directGraphics = null;
  /**
   * Full 96x64 background, drawn again each main-menu frame and when leaving the no-space screen.
   */
  byte[] backgroundPixels = null;
  byte[] spritePixels = null;

  /**
   * Serves both as the case number in runLoadingStep and as the progress-bar width in pixels.
   * advanceLoading adds one each call.
   */
  short loadStep = 0;

  /**
   * Image that blinks on the main menu while the options menu is hidden.
   */
  byte[] hintPixels = null;
  int hintWidth;
  int hintHeight;

  /**
   * chooseShotParams stores the direction 0..7 in its bytesPerPixel field before it is drawn.
   */
  public PixelImage windArrow;
  /**
   * Wind vector: twice windStrength multiplied by the cosine and sine table entries for the wind
   * angle.
   */
  public int velocityX;
  public int velocityY;
  byte windStrength;

  public PixelImage clubSprite;
  public byte clubState;
  /**
   * One Slot per club, 14 in all. initClubs fills each one's tick from its value and index.
   */
  public Slot[] clubs;
  public byte selectedClub;

  //-------------------------------------------------------
  // message
  String message;
  /**
   * Shown once the current message finishes blinking, or at once when endMessage runs.
   */
  String pendingMessage = null;
  String messageLine1;
  String messageLine2;
  boolean messageActive;
  /**
   * Start of the current blink period. drawLogoScreen also measures its 3-second display time from
   * this value.
   */
  long messageTime;
  /**
   * Counts visibility toggles. After the seventh toggle, drawMessage either starts the pending
   * message or ends messaging.
   */
  byte blinkCount;
  byte messageMode = 0;
  boolean messageVisible;

  Font plainFont = null;
  Font boldFont = null;
  Font currentFont = null;

  byte fontStyle;
  byte fontHeight;
  /**
   * Box size for the message. Extra text lines add 6 px of height each and may widen the box.
   */
  short messageWidth;
  short messageHeight;

  //-----------------------------------------------------------
  // hudImages
  PixelImage backgroundSprite;
  /**
   * Drawn in the top-right corner of the scorecard at offset (82, 3).
   */
  PixelImage scoreCardSprite;

  public boolean firstSwing = false;
  public boolean practiceStart = false;

  /**
   * Created in the first loading step. It is also advanced and drawn behind the main menu every
   * frame.
   */
  Sequencer loadingAnimation = null;

  short mapScroll;
  short mapScrollTarget;
  // Hole ui coordinates
  byte[] holeMarkerX = { 6, 31, 60, 80, 69, 41, 15, 5, 28, 55, 77, 52, 3, 9, 28, 61, 77, 45 };
  /**
   * Each pair with holeMarkerX gives the on-screen marker for a hole when the map is scrolled to
   * that hole's holeMapScroll row.
   */
  byte[] holeMarkerY = { 44, 40, 42, 32, 22, 23, 23, 23, 23, 23, 23, 23, 23, 5, 15, 13, 4, 0 };
  /**
   * Map row shown at the top of the screen for each hole; updateCourseMap scrolls mapScroll toward this
   * value.
   */
  byte[] holeMapScroll = { 64, 64, 64, 64, 58, 57, 61, 43, 34, 41, 27, 24, 3, 0, 0, 0, 0, 0 };
  /**
   * Number of map rows that updateCourseMap moves per frame toward mapScrollTarget.
   */
  byte scrollStep = 1;
  /**
   * Its sprite marks the selected hole on the course map and moves with the map while it scrolls.
   */
  Sequencer ballController = null;

  static int gtime = 0;

  // scrolling text stuff
  String scrollText;
  /**
   * The 26-character window of scrollText currently drawn in the ticker band.
   */
  String scrollWindow;
  boolean scrolling = false;
  long nextScrollTime;
  byte scrollIndex;

  // sounds
  static byte[][] soundclips = new byte[17][];
  /**
   * A single Sound reused for every clip, so starting a new clip replaces the one playing.
   */
  static Sound cursound = null;
  static boolean soundOn = true;
  /**
   * Clip 1 plays only once per run. After its first request this stays true and later requests for
   * it return early.
   */
  static boolean gotfirst = false;

  public void paint(Graphics g)
  {
    // The state's work runs first, so the message box and ticker drawn next stay on top. Only
    // after that is the finished buffer copied to the screen.
    drawFrame(g);
    drawMessage();
    drawScrollText();
    updateNavigation();
    g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  GolfCanvas()
  {
    // Becomes the current screen before starting the thread that drives every frame through run.
    Display.getDisplay(MainMidlet.instance).setCurrent(this);
    new Thread( this).start();
  }

  static long readint(String s)
  {
    // Builds the value from the decimal digits only and skips every other character. For example,
    // "a1b2" gives 12 and null gives 0. Very long digit runs wrap as long arithmetic does.
    long rv = 0;
    if (s == null) return 0;
    for (int i=0; i<s.length(); i++)
    {
      if (s.charAt(i) >= '0' && s.charAt(i) <= '9')
      {
        rv = 10 * rv + (byte)( s.charAt(i) - '0');
      }
    }

    return rv;
  }

  public void refreshScreen()
  {
    // Makes this canvas current again only once after requestDisplayReset, then asks for a normal
    // repaint.
    if( res )
    {
      res = false;
      Display.getDisplay(MainMidlet.instance).setCurrent(this);
    }
    repaint();
  }

  public void requestDisplayReset()
  {
    res = true;
  }

  /**
   * Each pass requests a repaint and blocks in serviceRepaints until paint has finished, so game
   * logic and drawing run exactly once per pass. The thread then sleeps frameDelay ms, so a frame
   * takes paint time plus 20 ms. Vibration is stopped around every step.
   */
  public void run()
  {
    quit = false;

    while (!quit)
    {
      drawScreen = true;
      DeviceControl.stopVibra();
      if( !res)
      {
        DeviceControl.stopVibra();
        repaint();
        DeviceControl.stopVibra();
        serviceRepaints();
        DeviceControl.stopVibra();
      }

      try
      {
        DeviceControl.stopVibra();
        Thread.sleep( frameDelay);
        DeviceControl.stopVibra();
      }
      catch( Exception e)
      {
      }
    }
    // Saving before destroyApp keeps the latest scores, saved hole and option bits when the player
    // quits.
    saveRecords();
    cleanup();
    MainMidlet.instance.destroyApp( true);
  }

  // Main update loop
  void drawFrame(Graphics g)
  {
    DeviceControl.stopVibra();
    switch (state)
    {
      case STATE_HOLE:
        DeviceControl.stopVibra();
        HoleScreen.updateGame();
        DeviceControl.stopVibra();
        break;
      case STATE_SHOT:
        DeviceControl.stopVibra();
        Game.updateFrame(g);
        DeviceControl.stopVibra();
        // Shot phases 1 and 5 of Game draw the full screen themselves, so the overlay is skipped
        // for them.
        if( (Game.state == 1) || (Game.state == 5) )
          drawScreen = false;
        break;
      case STATE_MAIN_MENU:
        DeviceControl.stopVibra();
        handleMainMenu();
        DeviceControl.stopVibra();
        break;
      case STATE_COURSE_MAP:
        updateCourseMap();
        drawScreen = false;
        break;
      case STATE_GAME_MENU:
        DeviceControl.stopVibra();
        handleGameMenu();
        DeviceControl.stopVibra();
        break;
      case STATE_SCORECARD:
        drawScreen = false;
        drawScoreCard();
        break;
      case STATE_CREDITS:
        drawScreen = false;
        drawCredits();
        break;
      case STATE_TUTORIAL:
        drawScreen = false;
        // The scene the tutorial came from is drawn first, so the tutorial page appears on top of
        // it.
        if( returnState == STATE_HOLE)
          HoleScreen.renderFrame();
        else if( returnState == STATE_SHOT)
          Game.renderScene();
        TutorialScreen.onTick();
        break;
      case STATE_LOGO:
        drawScreen = false;
        drawLogoScreen();
        break;
      case STATE_INIT_IMAGE:
        // The buffer size comes from GameData. The state advances after one frame so later states
        // can draw into it.
        buffer = Image.createImage( GameData.boardWidth, GameData.boardHeight);
        bufferGraphics = buffer.getGraphics();
        directGraphics = DirectUtils.getDirectGraphics( bufferGraphics);
        state = STATE_INIT_GAME;
        drawScreen = false;
        DeviceControl.stopVibra();
        break;
      case STATE_INIT_GAME:
        drawScreen = false;
        // Only one loading step runs per frame, so the progress bar shows between steps. The
        // timestamp lets the logo screen time its 3 seconds from the last step.
        runLoadingStep();
        messageTime = System.currentTimeMillis();
        DeviceControl.stopVibra();
        break;
      case STATE_NO_SPACE:
        drawNoSpaceScreen();
        DeviceControl.stopVibra();
        break;
    }
    if( drawScreen && state != STATE_TUTORIAL)
    {
      backgroundSprite.setOffset( 86, 58);
      backgroundSprite.draw( directGraphics);
      if( state != STATE_MAIN_MENU)
      {
        bufferGraphics.setColor( 0);
        bufferGraphics.drawLine( 96 - 1, 64 - 1, 96 - 11, 64 - 1);
      }

      if( state == STATE_MAIN_MENU)
      {
        // pressCount rises once per frame. Counts 1..9 show the hint, counts 10..20 hide it, and
        // at 21 it resets to 0, giving a 21-frame blink.
        if( !OptionsMenu.menuVisible)
        {
          OptionsMenu.pressCount++;
          if( OptionsMenu.pressCount < 10)
            directGraphics.drawPixels( hintPixels, null, 0, hintWidth, 74, 51, hintWidth, hintHeight, 0, -1);
          else if( OptionsMenu.pressCount > 20)
            OptionsMenu.pressCount = 0;
        }
        bufferGraphics.setColor( 0xFFFFFF);
        bufferGraphics.drawLine( 96 - 1, 0, 96 - 1, 64);
      }
    }
  }

  void cleanup()
  {
  }

  void drawNoSpaceScreen()
  {
    // Drawn when the record store cannot be written. The Spanish text asks the player to free
    // memory, and any key resumes loading.
    bufferGraphics.setColor( 0);
    bufferGraphics.fillRect( 0, 0, 96, 65);
    GameData.drawText(  "NO HAY ESPACIO", 9, 18, true);
    GameData.drawText(  "SUFICIENTE PARA GUARDAR", 0, 26, true);
    GameData.drawText(  "ANULA UNA APLICACION", 12, 34, true);
    GameData.drawText(  "PARA LIBERAR MEMORIA", 13, 42, true);
  }

  public void drawMessage()
  {
    if( !messageActive )
    {
      return;
    }

    // Every 300 ms the box toggles visibility and blinkCount goes up. Counts 0..6 still toggle, so
    // seven toggles happen before the count reaches 7.
    if( blinkCount <= 6)
    {
      long tl = System.currentTimeMillis();
      if( tl - messageTime >= 300)
      {
        messageTime = tl;
        messageVisible = !messageVisible;
        blinkCount++;
      }
    }
    else
    {
      // After blinking ends, a queued message takes over with a fresh blink cycle. Otherwise
      // messaging stops for this frame and later ones.
      if (pendingMessage == null)
      {
        messageActive = false; // no more messages
        return;
      }
      setMessage(pendingMessage);
      pendingMessage = null;
    }

    if( messageVisible)
    {
      bufferGraphics.setColor( 0xFFFFFF);
      if( messageLine1 == null)
        bufferGraphics.fillRect( 48 - messageWidth / 2, 25, messageWidth, messageHeight);
      else
        bufferGraphics.fillRect( 48 - messageWidth / 2, 17, messageWidth - ( messageWidth > 91 ? 1 : 0), messageHeight);
      bufferGraphics.setColor( 0);
      bufferGraphics.setFont( currentFont);
      if( messageLine1 == null)
        bufferGraphics.drawString( message, 49, 29, Graphics.HCENTER | Graphics.TOP);
      else
      {
        bufferGraphics.drawString( message, 49, 21, Graphics.HCENTER | Graphics.TOP);
        // Extra lines are centred on x=49 assuming 4 px per character. For example, "0 PARA AYUDA"
        // has 12 characters and starts at 49 - 24 = 25.
        int w0 = 49 - messageLine1.length() * 4 / 2;
        GameData.drawText(  messageLine1, w0, 32, false);

        if( messageLine2 != null)
        {
          int w2 = 49 - messageLine2.length() * 4 / 2;
          GameData.drawText(  messageLine2, w2, 38, false);
        }
      }

      bufferGraphics.setColor( 0);
      if( messageLine1 == null)
        bufferGraphics.drawRect( 48 - messageWidth / 2, 25, messageWidth, messageHeight);
      else
        bufferGraphics.drawRect( 48 - messageWidth / 2, 17, messageWidth - ( messageWidth > 91 ? 1 : 0), messageHeight);
    }
  }

  //--------------------------------------------------
  // text functions

  public void queueMessage(String s)
  {
    // Does not interrupt the current message. It is shown when that one finishes blinking or when
    // endMessage runs.
    pendingMessage = s;
  }

  public void setMessage(String s)
  {
    // Needs currentFont and bufferGraphics from loading. It clears both extra lines, so
    // setMessageLine1 and setMessageLine2 must be called after it. The box is the text width plus
    // 4 wide and the font height plus 6 high.
    messageVisible = true;
    blinkCount = 0;
    message = s;
    messageTime = System.currentTimeMillis();
    messageActive = true;
    messageLine1 = null;
    messageLine2 = null;
    bufferGraphics.setFont( currentFont);
    messageWidth = (short)( currentFont.stringWidth( message) + 4);
    messageHeight = (short)( fontHeight + 6);
  }

  public void setMessageLine1(String s)
  {
    messageLine1 = s;
    // Grows the box to 4 px per character plus 8 only when the current width is smaller. For
    // example, a 12-character line needs 48, so the width becomes 56.
    if( messageWidth < messageLine1.length() * 4)
      messageWidth = (short)( messageLine1.length() * 4 + 8);
    messageHeight += 6;
  }

  public void setMessageLine2(String s)
  {
    messageLine2 = s;
    if( messageWidth < messageLine2.length() * 4)
      messageWidth = (short)( messageLine2.length() * 4 + 8);
    messageHeight += 6;
  }

  public void endMessage()
  {
    // A queued message is started first. Even then, the box size and first line are zeroed
    // afterwards.
    if( pendingMessage != null)
    {
      setMessage( pendingMessage );
      pendingMessage = null;
    }
    else
      messageActive = false;
    messageLine1 = null;
    messageHeight = 0;
    messageWidth = 0;
  }

  private void drawIntroAnimation()
  {
    loadingAnimation.advanceLoop(  System.currentTimeMillis());
    loadingAnimation.draw( directGraphics);
  }

  public void advanceLoading()
  {
    // Each call widens the 2-pixel-high white bar at (61, 51) by one pixel and advances the intro
    // animation one step.
    loadStep++;
    bufferGraphics.setColor( 0xFFFFFF);
    bufferGraphics.fillRect(61, 51, loadStep, 2);
    drawIntroAnimation();
  }

  public void drawBottomLeftBox()
  {
    // Draws only in the hole view, or in a tutorial opened from the hole view. The club icon's
    // frame is the selected club index.
    if( state != STATE_HOLE)
      if( !(state == STATE_TUTORIAL && returnState == STATE_HOLE))
        return;
    if( showClubBox)
    {
      bufferGraphics.setColor( 0xFFFFFF);
      bufferGraphics.fillRect( 1, 51, 22, 12);
      bufferGraphics.setColor( 0);
      bufferGraphics.drawRect( 0, 50, 23, 13);
      clubSprite.bytesPerPixel = selectedClub;
      clubSprite.setOffset( 2, 52);
      clubSprite.draw( directGraphics);
    }
  }

  public void drawHud()
  {
    // -1 as an RGB colour keeps only its low 24 bits, which gives white. 0 gives black.
    int c1 = -1;
    int c2 = 0;
    // The distance box sits at the top right. Without it, the distance moves to a top-left box
    // when the ball is on the green, except in the tutorial.
    if( showDistanceBox)
    {
      bufferGraphics.setColor(  c1);
      bufferGraphics.fillRect( 63, 1, 32, 7);
      GameData.drawTextBackward(  "" + GolfGame.power + " YDS ", 96, 2, false);
      bufferGraphics.setColor(  c2);
      bufferGraphics.drawRect ( 62, 0, 33, 8);
    }
    else if( GolfGame.onGreen && state != STATE_TUTORIAL)
    {
      bufferGraphics.setColor(  c1);
      bufferGraphics.fillRect( 1, 1, 31, 7);
      GameData.drawTextBackward(  "" + GolfGame.power + " YDS ", 32, 2, false);
      bufferGraphics.setColor(  c2 );
      bufferGraphics.drawRect( 0, 0, 32, 8);
    }

    int g = 1;
    // On terrain type 4 the wind box and arrow are hidden entirely.
    if( HoleScreen.getTerrainType() == 4)
    {
      g = 0;
    }

    if( g != 0)
    {
      if( showWindBox)
      {
        bufferGraphics.setColor( -1);
        bufferGraphics.fillRect( 1, 1, 18, 11);
        bufferGraphics.setColor( 0);
        GameData.drawText( " " + windStrength , 0, 4, false);
        bufferGraphics.drawRect( 0, 0, 19, 12);
        windArrow.visible = true;
        windArrow.draw( directGraphics);
      }
      else
      {
        windArrow.visible = false;
      }
    }
    else
    {
      windArrow.visible = false;
    }
  }

  public void loadResources()
  {
    // Each readSection(null) call returns the next section and leaves its size in
    // GameData.imageWidth and imageHeight. So these reads must keep this order, and each size must
    // be copied before the next read.
    backgroundSprite = GameData.readImage( false, 1);
    backgroundSprite.visible = true;
    scoreCardSprite = GameData.readImage( false, 1);
    scoreCardSprite.visible = true;

    rightArrow = GameData.readSection(  null );
    rightArrowWidth = (byte)GameData.imageWidth;
    rightArrowHeight = (byte)GameData.imageHeight;

    advanceLoading();

    leftArrow = GameData.readSection(   null);
    leftArrowWidth = (byte)GameData.imageWidth;
    leftArrowHeight = (byte)GameData.imageHeight;

    courseMap = GameData.readSection(   null);
    courseMapWidth = GameData.imageWidth;
    courseMapHeight = GameData.imageHeight;

    ballController = new Sequencer( false);
    // If configure fails, the method returns here and every later resource in this method stays
    // unloaded.
    if( ballController.configure( true, (short)300, true, (byte)0, 0, 0, (byte)2, true) == false) return;
    ballController.sprite.visible = false;
    advanceLoading();

    hintPixels = GameData.readSection(   null) ;
    hintWidth = (byte)GameData.imageWidth;
    hintHeight = (byte)GameData.imageHeight;

    // fonts
    plainFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    boldFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    currentFont = plainFont;
    fontHeight = (byte)(currentFont.getHeight());

    advanceLoading();
    windArrow = GameData.readImage( false, 8);
    windArrow.setOffset( 10, 3);
    advanceLoading();
    OptionsMenu.init( bufferGraphics, plainFont, boldFont);
    advanceLoading();
    initClubs();

    advanceLoading();

    // Pars for holes 1 to 18. The front nine add up to 37 and the back nine to 35, so totalPar
    // comes to 72.
    holePar = new byte[ 18];
    holePar[ 0] = 4;
    holePar[ 1] = 3;
    holePar[ 2] = 5;
    holePar[ 3] = 4;
    holePar[ 4] = 4;
    holePar[ 5] = 5;
    holePar[ 6] = 3;
    holePar[ 7] = 4;
    holePar[ 8] = 5;
    holePar[ 9] = 3;
    holePar[ 10] = 4;
    holePar[ 11] = 4;
    holePar[ 12] = 3;
    holePar[ 13] = 5;
    holePar[ 14] = 4;
    holePar[ 15] = 4;
    holePar[ 16] = 3;
    holePar[ 17] = 5;

    defaultScore = new byte[ 18];
    for( byte i = 0 ; i < 18; i++)
    {
      defaultScore[ i] = 4;
    }

    holeSwingLimit = new byte[ 18];
    holeSwingLimit[ 0] = 0;
    holeSwingLimit[ 1] = 0;
    holeSwingLimit[ 2] = 4;
    holeSwingLimit[ 3] = 5;
    holeSwingLimit[ 4] = 4;
    holeSwingLimit[ 5] = 5;
    holeSwingLimit[ 6] = 3;
    holeSwingLimit[ 7] = 4;
    holeSwingLimit[ 8] = 5;
    holeSwingLimit[ 9] = 3;
    holeSwingLimit[ 10] = 4;
    holeSwingLimit[ 11] = 4;
    holeSwingLimit[ 12] = 3;
    holeSwingLimit[ 13] = 5;
    holeSwingLimit[ 14] = 4;
    holeSwingLimit[ 15] = 4;
    holeSwingLimit[ 16] = 3;
    holeSwingLimit[ 17] = 5;

    // Any limit above 7 becomes 0. With the values above, nothing changes.
    for( byte i = 0 ; i < 17; i++)
    {
      if( holeSwingLimit[ i] > 7)
        holeSwingLimit[ i] = 0;
    }

    // Zeroed here. loadRecords, which runs right after, replaces these values with the saved
    // scores or -128 markers.
    holeScores = new byte[ 18];
    advanceLoading();
    for( byte i = 0 ; i < 18; i++)
    {
      holeScores[ i] = 0;
    }
  }

  /**
   * Marks every hole unplayed and sets the saved hole back to 0, then writes the store so a later
   * continue starts a fresh round.
   */
  void resetScores()
  {
    byte l = (byte)holeScores.length;
    for( byte i = 0 ; i < l; i++)
    {
      holeScores[ i] = -128;
    }
    records[ 18] = 0;
    saveRecords();
  }

  // Record Store ops
  public void loadRecords()
  {
    // Record layout: bytes 0..19 hold records (18 best results, saved hole, tutorial flag), bytes
    // 20..37 hold holeScores, and byte 38 holds sound in bit 0 and onoff in bit 1. holeScores must
    // already be allocated.
    byte[] buff = new byte[  39];

    records = new byte[ 20];

    try
    {
      RecordStore rs = RecordStore.openRecordStore( "RGdata", true );
      RecordEnumeration re = rs.enumerateRecords( null, null, false );
      if ( re.hasNextElement() )
      {
        int recordId = re.nextRecordId();
        // The stored record replaces the 39-byte buffer. A shorter record makes the copy throw,
        // and the catch then resets and saves the defaults.
        buff = rs.getRecord(recordId);
        for (int i = 0; i < records.length; i++)
        {
          records[ i] =  buff[ i];
        }
        for( int i = 20; i < 38; i++)
        {
          holeScores[ i - 20] = buff[ i];
        }

        if( (buff[ 38] & 1) != 0)
          soundOn = true;
        else
          soundOn = false;

        if( (buff[ 38] & 2) != 0)
          onoff = true;
        else
          onoff = false;
      }
      else
      {
        // With no record stored, defaults are used in memory only. canUseRecords writes them
        // during loading.
        for( int i = 0 ; i < 18; i++)
        {
          records[ i] = -128;
        }
        records[ 18] = 0;
        records[ 19] = 0;
        for( int i = 0 ; i < 18; i++)
        {
          holeScores[ i] = -128;
        }
      }

      re.destroy();
      rs.closeRecordStore();
    }
    catch (Exception e)
    {
      // if the database is empty or there occurs an error we reinitialize the records
      for( int i = 0 ; i < 18; i++)
      {
        records[ i] = -128;
      }
      records[ 18] = 0;
      records[ 19] = 0;
      for( int i = 0 ; i < 18; i++)
      {
        holeScores[ i] = -128;
      }
      saveRecords();
    }
    tut_present = ( records[ 19] == 0);
    System.gc();
  }

  public void saveRecords()
  {
    // Uses the same layout that loadRecords reads. The first record in the store is overwritten,
    // or a new one is added when the store is empty.
    byte[] buff = new byte[  39];

    for( int i = 0; i < 20; i++)
    {
      buff[ i] = records[ i];
    }
    for( int i = 20; i < 38; i++)
    {
      buff[ i] = holeScores[ i - 20];
    }

    buff[ 38] = 0;
    if (soundOn)
      buff[ 38] |= 1;
    if( onoff)
      buff[ 38] |= 2;

    RecordStore rs = null;
    try
    {
      rs = RecordStore.openRecordStore( "RGdata", true );
      RecordEnumeration re = rs.enumerateRecords( null, null, false );
      if (   re.hasNextElement() )
      {
        int recordId = re.nextRecordId();
        rs.setRecord( recordId, buff, 0, buff.length);
      }
      else
      {
        rs.addRecord( buff, 0, buff.length);
      }

      re.destroy();
      rs.closeRecordStore();
    }
    catch (Exception e)
    {
      // a failed write (e.g. a full device) leaves the store open: close it
      try
      {
        if( rs != null)
          rs.closeRecordStore();
      }
      catch(Exception e2)
      {
      }
    }
  }

  private void initClubs()
  {
    // The new instance is not kept.
    new Size();

    clubSprite = GameData.readImage( false, 14);
    clubSprite.visible = true;
    selectedClub = 0;
    advanceLoading();

    clubs = new Slot[14];
    clubs[0] = new Slot( (short)  2, 0x180000);
    clubs[1] = new Slot( (short) 75, 0x230000);
    clubs[2] = new Slot( (short) 70, 0x230000);
    clubs[3] = new Slot( (short) 67, 0x240000);
    clubs[4] = new Slot( (short) 65, 0x260000);
    clubs[5] = new Slot( (short) 62, 0x280000);
    clubs[6] = new Slot( (short) 60, 0x2A0000);
    clubs[7] = new Slot( (short) 57, 0x2C0000);
    clubs[8] = new Slot( (short) 55, 0x2E0000);
    clubs[9] = new Slot( (short) 52, 0x300000);
    clubs[10] = new Slot( (short) 50, 0x320000);
    clubs[11] = new Slot( (short) 35, 0x360000);
    clubs[12] = new Slot( (short) 40, 0x3A0000);
    clubs[13] = new Slot( (short) 45, 0x3F0000);

    // Club 0 gets a fixed tick scaled by fontScale. Every other club's tick comes from its value
    // and trig-table entries at its index.
    clubs[0].tick = (short)( 10 << GameData.fontScale);
    for (int i = 1; i < clubs.length; i++)
    {
      long t = 2L * clubs[i].value * GameData.cosTable[ clubs[i].index] >> 16;
      long l = (long) clubs[i].value * GameData.sinTable[ clubs[i].index] / 642688;
      clubs[i].tick = (short)(int)( t * l >> 32);
    }
  }

  public void runLoadingStep()
  {
    // Cases run only when loadStep matches, and each pass ends with one advanceLoading. Case 5
    // calls advanceLoading eight times inside loadResources and initClubs, and then once more at
    // the end. That moves loadStep from 5 to 14, which is why the next case is 14. Adding or
    // removing a call there shifts which case runs next.
    switch (loadStep)
    {
      case 0:
        GameData.loadImages();
        loadingAnimation = new Sequencer( true);
        if( loadingAnimation.configure( true, (short) 50, true, (byte)0, 44, 19, (byte)4, false) == false) return;
        loadingAnimation.moveSprite(  (byte)68, (byte)41);
        backgroundPixels = GameData.readSection(   null );
        // The canvas is handed to GameData before the glyphs load, and before any later drawText
        // call.
        GameData.canvas = this;
        GameData.loadGlyphs();
        directGraphics.drawPixels( backgroundPixels, null, 0, 96, 0, 0, 96, 64, 0, -1);
        break;
      case 1:
        GameData.loadTrigTables();
        break;
      case 4:
        loadSoundClips();
        break;
      case 5:
        loadResources();
        loadRecords();
        if( !canUseRecords())
        {
          // Returning here skips the final advanceLoading. The no-space screen then waits for a
          // key before loading resumes.
          state = STATE_NO_SPACE;
          return;
        }
        break;
      case 14:
        HoleScreen.initGame( this);
        break;
      case 18:
        GolfGame.init(this);
        break;
      case 19:
        Game.initGame( this);
        break;
      case 20:
        Game.loadResources();
        state = STATE_LOGO;
        try
        {
          // All sections have been read by this point, so the shared resource stream is closed.
          // The ten extra steps fill the rest of the progress bar.
          GameData.resourceStream.close();
          GameData.resourceStream = null;
        }
        catch (Exception e)    { }
        for( int h = 0; h < 10; h++)
          advanceLoading();

        TutorialScreen.start( this);
        break;
    }
    advanceLoading();
  }

  private void drawCredits()
  {
    bufferGraphics.setColor( 0);
    bufferGraphics.fillRect( 0, 0, 96, 64);
    // creditsPage runs from 0 to 3. keyPressed moves through the pages and returns to the main
    // menu after the last one.
    switch( creditsPage)
    {
      case 0:
        GameData.drawText(  "RAYMAN GOLF", 27, 21, true);
        GameData.drawText(  "VERSION 1.0.8", 23, 30, true);
        GameData.drawText(  "<> KESTREL 2002", 18, 39, true);
        break;

      case 1:
        GameData.drawText(  "DIRECTOR DEL PROYECTO", 8, 8, true);
        GameData.drawText(  "PASCAL DUVERNET", 18, 17, true);
        GameData.drawText(  "PROGRAMACION", 25, 36, true);
        GameData.drawText(  "VICTOR ALDEANU", 21, 45, true);
        GameData.drawText(  "RADU PETRICA", 24, 54, true);
        break;

      case 2:
        GameData.drawText(  "DIRECTOR ARTISTICO", 13, 8, true);
        GameData.drawText(  "LOUIS FERRAN", 25, 17, true);
        GameData.drawText(  "GRAFICA", 35, 36, true);
        GameData.drawText(  "ANA MIRESCU", 27, 45, true);
        break;

      case 3:
        GameData.drawText(  "DISENO DEL SONIDO", 15, 8, true);
        GameData.drawText(  "JULIEN MOREAUX", 19, 17, true);
        GameData.drawText(  "DISENO DEL JUEGO", 18, 36, true);
        GameData.drawText(  "MIHAI CONSTANT", 22, 45, true);
        break;
    }
  }

  public void updateScores()
  {
    // The scorecard opens on the hole just played, clamped to 14 so four columns fit. For example,
    // hole index 16 shows columns 14 to 17.
    viewHole = currentHole;
    if( viewHole > 14)
      viewHole = 14;
    holeScores[ currentHole] = HoleScreen.strokes; // store current score
    byte par_score =  (byte)(  holeScores[ currentHole] - holePar[ currentHole]);
    // Records hold the result relative to par, minus 117. For example, 5 strokes on a par 4 gives
    // +1, stored as -116. A new result replaces the record only when none exists (-128) or it is
    // strictly lower. An equal or better stored value is kept.
    if(( records[  currentHole] != -128) && (records[  currentHole] + 117 <= par_score))
      ;
    else
      records[  currentHole] = (byte)( par_score - 117);

    saveRecords();
    totalPar = 0;
    strokesSoFar = 0;
    overParSoFar = 0;
    bestTotal = 0;
    // Strokes and over-par totals cover holes up to the current one. bestTotal adds the recorded
    // results relative to par, record + 117, for every hole that has one.
    for( byte d = 0; d < 18; d++)
    {
      totalPar += holePar[ d];
      if( d <= currentHole)
      {
        strokesSoFar += holeScores[ d];
        overParSoFar += (  holeScores[ d] - holePar[ d]);
      }
      if( records[  d] != -128)
        bestTotal +=  (records[  d] + 117);
    }
  }

  private void handleScorecardKey(int cmd)
  {
    if( courseComplete)
    {
      courseComplete = false;
      bufferGraphics.setColor( 0);
      bufferGraphics.fillRect( 0, 0, 96, 64);
      return;
    }
    // Keys 54 and 52 are the codes of '6' and '4'. They move the four-column view within 0..14,
    // and at either end they play clip 14 instead.
    switch (cmd)
    {
      case -2:
      case 54:
        if( viewHole == 14)
        {
          playSound( (byte)14);
          break;
        }
        playSound( (byte)7);
        viewHole++;
        break;

      case -1:
      case 52:
        if( viewHole == 0)
        {
          playSound( (byte)14);
          break;
        }
        playSound( (byte)8);
        viewHole--;
        break;

      default:
        // In mode 3, any other key before the last hole goes to the course map in PHASE_WAIT.
        // After 2 seconds that phase moves the marker on to the next hole. After hole 18 it goes
        // back to the main menu.
        if( scorecardMode == 3)
        {
          if( currentHole < 17)
          {
            windArrow.visible = false;
            ballController.sprite.visible = true;
            ballController.sprite.draw( directGraphics);
            cursorMoving = true;
            phaseStartTime = System.currentTimeMillis();
            mapPhase = PHASE_WAIT;
            state = STATE_COURSE_MAP;
            System.gc();
            break;
          }
          if( !soundOn  )
            OptionsMenu.setMenuIndex( 0);
          else
            OptionsMenu.setMenuIndex( 1);
          state = STATE_MAIN_MENU;
          currentHole = 0;
          break;
        }
        if( !soundOn    )
          OptionsMenu.setMenuIndex( 0);
        else
          OptionsMenu.setMenuIndex( 1);
        state = STATE_MAIN_MENU;
        break;
    }
  }

  protected void updateNavigation()
  {
    // Called on every paint, so a key held in the hole view keeps adjusting the aim once per
    // frame.
    if (heldKey == -1) return;

    if( state == STATE_HOLE)
      HoleScreen.handleAimKeys();
  }

  protected void keyReleased(int keyCode)
  {
    // Releasing any key in the hole view resets the aim handling and ends the hold repeat.
    if( state == STATE_HOLE)
    {
      HoleScreen.resetAim();
    }

    heldKey = -1;
  }

  protected void keyPressed(int keyCode)
  {
    if( keyCode == -12)
    {
      saveRecords();
      quit = true;
    }
    if( state == STATE_PRACTICE)
    {
      quit = true;
    }

    lastKeyTime = System.currentTimeMillis();
    heldKey = -1;
    // Two calls clear both messages. The first starts any queued message, and the second ends it,
    // so a key press always dismisses the message box.
    endMessage();
    endMessage();

    if( state == STATE_HOLE)
    {
      HoleScreen.handleKey( keyCode);
      heldKey = keyCode;
    }
    else if( state == STATE_SHOT)
    {
      Game.onKey(keyCode);
    }
    else if( state == STATE_MAIN_MENU)
    {
      OptionsMenu.handleKey(keyCode);
    }
    else if( state == STATE_COURSE_MAP)
    {
      handleCourseMapKey(keyCode);
    }
    else if( state == STATE_GAME_MENU)
    {
      OptionsMenu.handleKey(keyCode);
    }
    else if( state == STATE_SCORECARD)
    {
      handleScorecardKey(keyCode);
    }
    else if( state == STATE_CREDITS)
    {
      // Keys 54 and 56 ('6', '8') turn forward, and 50 and 52 ('2', '4') turn back, stopping at
      // page 0. Key 53 ('5') leaves at once. Going past page 3 returns to the main menu.
      switch( keyCode)
      {
        case -2:
        case 54:
        case 56:
          creditsPage++;
          if( creditsPage > 3)
          {
            creditsPage = 0;
            state = STATE_MAIN_MENU;
          }
          break;

        case -1:
        case 50:
        case 52:
          if( creditsPage > 0)
            creditsPage--;
          break;

        case -7:
        case 53:
          creditsPage = 0;
          state = STATE_MAIN_MENU;
          break;
      }
    }
    else if( state == STATE_TUTORIAL)
    {
      TutorialScreen.handleKey(keyCode);
      // leave the tutorial once the last frame is passed
      if( (TutorialScreen.frame >= TutorialScreen.frameCount) || (TutorialScreen.frame < 0) )
      {
        // Leaving the tutorial restores the saved state, recomputes which HUD boxes may show, and
        // restamps lastKeyTime.
        state = returnState;
        updateHudVisibility();
        lastKeyTime = System.currentTimeMillis();
      }
    }
    else if( state == STATE_NO_SPACE)
    {
      // Redraws the menu background and retries loading from the current loadStep.
      directGraphics.drawPixels( backgroundPixels, null, 0, 96, 0, 0, 96, 64, 0, -1);
      state = STATE_INIT_GAME;
    }
  }

  public void beginClubSelect()
  {
    // Recentres on the ball and switches to the hole view with the club-selection message and its
    // help line.
    HoleScreen.centerOnBall();
    updateSoundIcon();
    state = STATE_HOLE;
    setMessage("Seleccionar palo");
    setMessageLine1( "0 PARA AYUDA");
    HoleScreen.aimSprite.visible = true;
    HoleScreen.aimSprite.draw(directGraphics);
  }

  public void beginLaunch()
  {
    Game.resetRound(GolfGame.ball);
    updateSoundIcon();
    setMessage( "\u00a1Lanzar!");
    setMessageLine1( "0 PARA AYUDA");
    state = STATE_SHOT;
  }

  // ------------------------------------------------
  // Course View mode
  void startNextHole()
  {
    // Starts from the saved hole in records[18]. The map opens already in PHASE_SETTLE, so after 2
    // seconds updateCourseMap starts that hole without scrolling.
    byte k = records[ 18];
    roundStartHole = k;
    viewHole = k;
    currentHole = k;

    mapScroll = mapScrollTarget = (short)holeMapScroll[ currentHole];
    windArrow.visible = false;
    ballController.sprite.setOffset( holeMarkerX[ currentHole], holeMarkerY[ currentHole]);
    ballController.sprite.visible = true;
    ballController.sprite.draw( directGraphics);

    cursorMoving = true;
    mapPhase = PHASE_SETTLE;
    phaseStartTime  = System.currentTimeMillis();
    state = STATE_COURSE_MAP;
    updateSoundIcon();

    // On the very first hole ever played, the tutorial flag is set and firstSwing is raised.
    // chooseShotParams gives no wind while firstSwing is true.
    if( ( currentHole == 0) && (records[  19] == 0) )
    {
      records[  19] = (byte)1;
      HoleScreen.tutorialDone = false;
      firstSwing = true;
      practiceStart = false;
    }
    else
      firstSwing = false;
    System.gc();
  }

  private void handleMainMenu()
  {
    long t = System.currentTimeMillis();
    // Background and animation are redrawn every frame. The menu's choice is acted on only in a
    // frame where it reports repaintNeeded.
    directGraphics.drawPixels(backgroundPixels, null, 0, 96, 0, 0, 96, 64, 0, -1);

    loadingAnimation.advanceLoop(  t);
    loadingAnimation.draw( directGraphics);

    OptionsMenu.paintMenu();
    if( !OptionsMenu.repaintNeeded) return;
    stopSound();

    switch( OptionsMenu.nextOptionIndex() )
    {
      case 0:
        // A saved hole of 17 or less continues that round. A value past the last hole starts a
        // fresh one after clearing the scores.
        if( records[  18] <= 17)
        {
          courseMode = 1;
        }
        else
        {
          courseMode = 0;
          resetScores();
        }
        startNextHole();
        break;

      case 1:
        courseMode = 0;
        resetScores();
        startNextHole();
        break;

      case 2:
        // Direct practice: the game jumps straight into hole 1 with the tutorial flags reset,
        // without passing through the course map.
        courseMode = 2;
        currentHole = 0;
        mapScroll = mapScrollTarget = (short)holeMapScroll[ 0];
        windArrow.visible = false;
        ballController.sprite.setOffset( holeMarkerX[ 0], holeMarkerY[ 0]);
        ballController.sprite.visible = true;
        cursorMoving = false;
        HoleScreen.startHole( currentHole);
        returnState = STATE_HOLE;
        updateSoundIcon();
        state = STATE_HOLE;
        firstSwing = true;
        practiceStart = true;
        HoleScreen.tutorialDone = false;
        System.gc();
        break;

      case 3:
        totalPar = 0;
        strokesSoFar = 0;
        overParSoFar = 0;
        bestTotal = 0;
        // Totals are rebuilt from stored data. Unplayed holes (-128) are left out of the strokes
        // and over-par sums but still count toward par.
        for( byte d = 0; d < 18; d++)
        {
          totalPar += holePar[ d];
          if( records[  d] != -128)
            bestTotal +=  (  records[  d] + 117);
          if( holeScores[ d] == -128) continue;
          strokesSoFar += holeScores[ d];
          overParSoFar += (  holeScores[ d] - holePar[ d]);
        }

        scorecardMode = 2;
        drawScreen = false;
        // Shows the last played hole, one before the saved hole. For example, a saved hole of 5
        // opens at index 4, clamped to 14.
        if( records[  18] > 0)
        {
          viewHole = (byte)(  records[  18] - 1);
          lastPlayedHole = viewHole;
          if( viewHole > 14)
            viewHole = 14;
        }
        else
        {
          viewHole = 0;
          lastPlayedHole = 0;
        }
        state = STATE_SCORECARD;
        bufferGraphics.setColor( 0);
        break;

      case 4:
        soundOn = !soundOn;
        saveRecords();
        updateOptionIcons();
        break;

      case 6:
        quit = true;
        break;

      case 7:
        returnState = STATE_MAIN_MENU;
        TutorialScreen.frame = 0;
        windArrow.visible = false;
        bufferGraphics.setColor( 0);
        bufferGraphics.fillRect( 0, 0, 96, 64);
        state = STATE_TUTORIAL;
        break;

      case 8:
        state = STATE_CREDITS;
        break;

      case 9:
        // Practice map: the player picks a hole by hand, because cursorMoving is false.
        courseMode = 2;
        currentHole = 0;
        mapScroll = mapScrollTarget = (short)holeMapScroll[ 0];
        windArrow.visible = false;
        ballController.sprite.setOffset( holeMarkerX[ 0], holeMarkerY[ 0]);
        ballController.sprite.visible = true;
        cursorMoving = false;
        state = STATE_COURSE_MAP;
        System.gc();
        break;
    }

    OptionsMenu.clearRepaint();
  }

  public void showPracticeMap()
  {
    // Shows the course map at the current hole, without automatic movement, so the player can pick
    // another practice hole.
    windArrow.visible = false;

    ballController.sprite.setOffset( holeMarkerX[ currentHole], holeMarkerY[ currentHole]);
    ballController.sprite.visible = true;
    ballController.sprite.draw( directGraphics);

    cursorMoving = false;

    state = STATE_COURSE_MAP;

    System.gc();
  }

  private void handleGameMenu()
  {
    // As on the main menu, a choice is acted on only in a frame where the options menu reports
    // repaintNeeded.
    OptionsMenu.paintMenu();
    if( !OptionsMenu.repaintNeeded) return;

    switch( OptionsMenu.nextOption() )
    {
      case 1:
      case 2:
        soundOn = !soundOn;
        updateSoundIcon();
        break;

      case 3:
        state = returnState;
        break;

      case 4:
        quit = true;
        break;

      case 6:
        updateOptionIcons();
        state = STATE_MAIN_MENU;
        break;

      case 7:
        beginClubSelect();
        updateHudVisibility();
        // Backdating messageTime by 200 ms with the box hidden makes the first toggle, and so the
        // first visible blink, come 100 ms later instead of 300.
        messageTime = System.currentTimeMillis() - 200;
        messageVisible = false;
        HoleScreen.resetAimToSaved();
        break;

      case 9:
        beginLaunch();
        HoleScreen.resetAimToSaved();
        Game.state = 4;
        updateHudVisibility();
        messageTime = System.currentTimeMillis() - 200;
        messageVisible = false;
        break;

      case 10:
        TutorialScreen.frame = 0;
        state = STATE_TUTORIAL;
        if( ( returnState != STATE_HOLE) && ( returnState != STATE_SHOT) )
        {
          bufferGraphics.setColor( 1);
          bufferGraphics.fillRect( 0, 0, 96, 64);
        }
        break;

      case 11:
        // Switches the hole view between gameState 4 and 5 and restores the saved aim position
        // before returning to it.
        if( HoleScreen.gameState == 4)
        {
          HoleScreen.gameState = 5;
        }
        else if( HoleScreen.gameState == 5)
        {
          HoleScreen.gameState = 4;
        }
        HoleScreen.lastScroll.width = HoleScreen.savedAimX;
        HoleScreen.lastScroll.height = HoleScreen.savedAimY;
        HoleScreen.aimCursor.height = HoleScreen.savedAimY;
        setMessage( "Ver recorrido");
        setMessageLine1( "0 PARA AYUDA");
        state = STATE_HOLE;
        break;
    }

    OptionsMenu.clearRepaint();
  }

  void updateSoundIcon()
  {
    // Picks sound-on or sound-off menu entries for the in-game menu. The hole view and shot screen
    // use different index pairs.
    if( returnState == STATE_HOLE)
    {
      if( soundOn )
        OptionsMenu.setMenuIndex(  11  );
      else
        OptionsMenu.setMenuIndex(  12);
    }
    else if( returnState == STATE_SHOT)
    {
      if( soundOn )
        OptionsMenu.setMenuIndex(  9);
      else
        OptionsMenu.setMenuIndex(  10);
    }
  }

  public void chooseShotParams()
  {
    Random rand = new Random();
    int val = rand.nextInt();
    // Negating makes the value non-negative except for Integer.MIN_VALUE, which stays negative.
    // Its remainder by 8 is 0, so the direction is still 0..7.
    if( val < 0) val = -val;

    int dir = val % 8;
    if( currentHole == 17)
      dir = 1;

    windArrow.bytesPerPixel = (byte)dir;
    // The direction maps to multiples of 45 used as the trig-table index. For example, direction 2
    // gives angle 90.
    int angle = dir * 45;

    int strength = 0;
    if( !firstSwing)
    {
      strength = rand.nextInt();
      if( strength < 0) strength = -strength;
    }

    if( currentHole == 17)
      strength = 5;
    // Strength is 0..5 and doubled for the vector. For example, strength 3 at direction 2 gives
    // velocityX = 6 * cosTable[90]. On the last hole the direction is fixed at 1 and the strength
    // at 5.
    int windSpeed = strength % 6;
    windStrength = (byte)windSpeed;
    windSpeed <<= 1;
    velocityX = windSpeed * GameData.cosTable[ angle];
    velocityY = windSpeed * GameData.sinTable[ angle];
  }

  private boolean updateCourseMap()
  {
    // Automatic mode: PHASE_WAIT holds for 2 seconds, then advances to the next hole and sets its
    // scroll target. PHASE_MOVE scrolls there. PHASE_SETTLE holds 2 more seconds, then starts the
    // hole and saves progress unless in practice.
    if( cursorMoving)
    {
      if( mapPhase == PHASE_WAIT)
      {
        if( ( System.currentTimeMillis() - phaseStartTime) >= 2000)
        {
          mapPhase = PHASE_MOVE;
          phaseStartTime = System.currentTimeMillis();
          currentHole++;
          mapScrollTarget = (short)holeMapScroll[  currentHole];
        }
      }
      else if( mapPhase == PHASE_SETTLE && ( System.currentTimeMillis() - phaseStartTime) >= 2000)
      {
        viewHole = currentHole;
        HoleScreen.startHole( currentHole);
        returnState = STATE_HOLE;
        updateSoundIcon();
        if( courseMode != 2)
        {
          records[  18] = currentHole;
          saveRecords();
        }
        state = STATE_HOLE;
      }
    }

    if( ( cursorMoving && mapPhase == PHASE_MOVE) || !cursorMoving )
    {
      if( mapScroll != mapScrollTarget)
      {
        // Moves at most scrollStep rows toward the target and shifts the marker the opposite way
        // so it stays on the same map spot. For example, going from row 64 to 58 takes six frames,
        // each adding 1 to the marker's y.
        short dist = (  short)(  mapScrollTarget - mapScroll);
        int delta;
        if( dist >= 0)
        {
          if( dist <= scrollStep)
            delta = dist;
          else
            delta = scrollStep;
        }
        else
        {
          if( -dist <= scrollStep)
            delta = dist;
          else
            delta = -scrollStep;
        }
        mapScroll += delta;
        int rotX = ballController.sprite.offsetX ;
        int rotY = ballController.sprite.offsetY  - delta;
        ballController.sprite.setOffset( rotX, rotY);
      }
      else
      {
        // Once the target is reached, the marker snaps to the hole's fixed position. In automatic
        // mode PHASE_SETTLE begins.
        ballController.sprite.setOffset( holeMarkerX[ currentHole], holeMarkerY[ currentHole]);
        if( cursorMoving)
        {
          mapPhase = PHASE_SETTLE;
          phaseStartTime = System.currentTimeMillis();
        }
      }
    }

    ballController.advanceLoop(  System.currentTimeMillis());

    drawCourseView();
    return true;
  }

  public void drawSprites(DirectGraphics g)
  {
    windArrow.draw( g);
    ballController.sprite.draw( g);
  }

  private void drawCourseView()
  {
    // Copies 64 rows of the map starting at row mapScroll, so the byte offset is courseMapWidth *
    // mapScroll.
    directGraphics.drawPixels( courseMap, null, courseMapWidth * mapScroll, courseMapWidth, 0, 0, courseMapWidth, 64, 0, -1);

    drawSprites( directGraphics);

    // In practice mode the map first shows the key help box, and after that the tutorial hint
    // while tut_present is set.
    if( courseMode == 2)
    {
      if( !practiceHelpSeen )
      {
        bufferGraphics.setColor( 0xFFFFFF);
        bufferGraphics.fillRect( 17, 16, 61, 36);
        bufferGraphics.setColor( 0);
        bufferGraphics.fillRect( 17, 8, 61, 8);
        GameData.drawText( " CAMBIAR", 30, 20, false);
        GameData.drawText( "PRACTICAR", 30, 9, true);
        GameData.drawText( "HOYO", 40, 26, false);
        GameData.drawText( " SELECCIONAR", 29, 42, false);
        directGraphics.drawPixels( TutorialScreen.arcIcon, TutorialScreen.arcIcon, 0, 16, 20, 19, 16, 16, 0, -1);
        directGraphics.drawPixels( TutorialScreen.arcIcon, TutorialScreen.arcIcon, 0, 16, 64, 19, 16, 16, 0, -1);
        directGraphics.drawPixels( TutorialScreen.arcIcon, TutorialScreen.arcIcon, 0, 16, 19, 39, 16, 16, 0, -1);
        GameData.drawText( "4", 24, 22, true);
        GameData.drawText( " 6", 64, 22, true);
        GameData.drawText( "5", 23, 42, true);

        bufferGraphics.drawLine( 17, 36, 78, 36);

        bufferGraphics.setColor( 0xFFFFFF);
        bufferGraphics.drawLine( 31, 19, 31, 30);
        bufferGraphics.drawLine( 30, 39, 30, 50);
        bufferGraphics.setColor( 0);
        bufferGraphics.drawRect( 16, 7, 62, 45);
      }
      else if (tut_present)
      {
        bufferGraphics.setColor( 0xFFFFFF);
        bufferGraphics.fillRect( 18, 16, 59, 36);
        bufferGraphics.setColor( 0);
        bufferGraphics.fillRect( 18, 8, 59, 8);
        bufferGraphics.drawRect( 17, 7, 60, 45);

        GameData.drawText( "PRACTICAR", 30, 9, true);
        GameData.drawText( "SELECCIONAR", 26, 20, false);
        GameData.drawText( " HOYO 1", 32, 28, false);
        GameData.drawText( "PARA  EL", 32, 36, false);
        GameData.drawText( "TUTORIAL", 32, 44, false);
      }
    }
  }

  private void handleCourseMapKey(int key)
  {
    // No input during the automatic sequence. The first two keys in practice only dismiss the help
    // box and then the tutorial hint.
    if( cursorMoving) return;

    if( !practiceHelpSeen)
    {
      practiceHelpSeen = true;
      return;
    }
    if( tut_present)
    {
      tut_present = false;
      return;
    }
    switch (key)
    {
      case -7:
      case 53:
        // Key 53 ('5') starts a hole only after scrolling has finished, so the marker position
        // matches the selected hole.
        if( mapScroll != mapScrollTarget)
          return;
        playSound( (byte)6);
        returnState = STATE_HOLE;
        updateSoundIcon();
        System.gc();
        roundStartHole = currentHole;
        viewHole = currentHole;
        if( ( currentHole == 0) && (records[  19] == 0) )
        {
          records[  19] = 1;
          firstSwing = true;
          practiceStart = false;
          HoleScreen.tutorialDone = false;
        }
        HoleScreen.startHole( currentHole);
        state = STATE_HOLE;
        System.gc();
        break;

      case -2:
      case 52:
      case 56:
        // Keys 52 and 56 pick the previous hole, and 50 and 54 pick the next. Clip 14 plays at
        // hole 1 or 18 instead of moving.
        if( currentHole == 0)
        {
          playSound( (byte)14);
          return;
        }
        currentHole--;
        mapScrollTarget = (short)holeMapScroll[ currentHole];
        playSound( (byte)8);
        break;

      case -1:
      case 50:
      case 54:
        if( currentHole == 17)
        {
          playSound( (byte)14);
          return;
        }
        currentHole++;
        mapScrollTarget = (short)holeMapScroll[ currentHole];
        playSound( (byte)7);
        break;
    }
  }

  boolean rectsOverlap( int x1, int y1, int w1, int h1,
                        int x2, int y2, int w2, int h2)
  {
    // Rejects only rectangles lying fully on one side. Touching edges count as overlap: a 2x2 box
    // at x=0 and one at x=2 overlap, because 0 + 2 is not less than 2.
    if( x1 < x2 && x1 + w1 < x2) return false;
    if( x1 > x2 + w2 && x1 + w1 > x2 + w2) return false;
    if( y1 < y2 && y1 + h1 < y2) return false;
    if( y1 > y2 + h2 && y1 + h1 > y2 + h2) return false;
    return true;
  }

  public void updateHudVisibility()
  {
    // The tutorial hides all four HUD boxes so they do not cover its pages.
    if( state == STATE_TUTORIAL)
    {
      showSideBox = false;
      showClubBox = false;
      showWindBox = false;
      showDistanceBox = false;
      return;
    }

    // While aiming (hole gameState 3, 4 or 10), each box is hidden whenever the ball (2x2) or the
    // aim marker (9x8) overlaps its screen rectangle.
    if( state == STATE_HOLE && ( HoleScreen.gameState == 4 || HoleScreen.gameState == 10 || HoleScreen.gameState == 3) )
    {
      int greenView = 0;

      if( GolfGame.terrain == 4)
      {
        // follow the ball in screen coordinates
        greenView = 1;
        // On the green, the ball's course position relative to the view origin is scaled down by
        // fontScale - 1 bits. The green ball sprite is then placed 3 px up and left of it.
        int ballOffsetX = GolfGame.ballStart.width + GolfGame.ballOffsetX - HoleScreen.courseLeft;
        int ballOffsetY = GolfGame.ballStart.height + GolfGame.ballOffsetY - HoleScreen.courseTop;

        ballOffsetX >>= (GameData.fontScale - 1);
        ballOffsetY >>= (GameData.fontScale - 1);
        GolfGame.animation.sprite.setOffset( ballOffsetX - 3, ballOffsetY - 3);
      }
      int ballX = Game.pendulumMeter.sprite.offsetX;
      int ballY = Game.pendulumMeter.sprite.offsetY;
      int greenBallX = GolfGame.animation.sprite.offsetX;
      int greenBallY = GolfGame.animation.sprite.offsetY;

      int aimX = HoleScreen.aimSprite.offsetX;
      int aimY = HoleScreen.aimSprite.offsetY;
      int greenAimX = Game.finalMeter.sprite.offsetX;
      int greenAimY = Game.finalMeter.sprite.offsetY;

      // bottom left
      if(   (  greenView == 0 && rectsOverlap( ballX, ballY, 2, 2, 0, 50, 23, 13) )
        ||  (  greenView != 0 && rectsOverlap( greenBallX, greenBallY, 2, 2, 0, 50, 23, 13) )
        ||  (  greenView == 0 && rectsOverlap( aimX, aimY, 9, 8, 0, 50, 23, 13) )
        ||  (  greenView != 0 && rectsOverlap( greenAimX, greenAimY, 9, 8, 0, 50, 23, 13) ) )
      {
        showClubBox = false;
      }
      else
      {
        showClubBox = true;
      }

      // top right
      if(   ( greenView == 0 && rectsOverlap( ballX, ballY, 2, 2, 62, 0, 33, 8) )
        ||  ( greenView != 0 && rectsOverlap( greenBallX, greenBallY, 2, 2, 62, 0, 33, 8) )
        ||  ( greenView == 0 && rectsOverlap( aimX, aimY, 9, 8, 62, 0, 33, 8) )
        ||  ( greenView != 0 && rectsOverlap( greenAimX, greenAimY, 9, 8, 62, 0, 33, 8) ) )
      {
        showDistanceBox = false;
      }
      else
      {
        showDistanceBox = true;
      }

      // top left
      if(   ( greenView == 0 && rectsOverlap( ballX, ballY, 2, 2, 0, 0, 19, 12) )
        ||  ( rectsOverlap( aimX, aimY, 9, 8, 0, 0, 19, 12) ) )
      {
        showWindBox = false;
      }
      else
      {
        showWindBox = true;
      }

      if(   (  greenView != 0 && rectsOverlap( greenBallX, greenBallY, 2, 2, 50, 8, 45, 10) )
        ||  ( rectsOverlap( greenAimX, greenAimY, 9, 8, 50, 8, 45, 10) ) )
      {
        showSideBox = false;
      }
      else
      {
        showSideBox = true;
      }

      return;
    }

    // Outside those cases all boxes show again, except in the shot screen while aiming and on the
    // green in gameState 5, where the flags keep their last values.
    if( ( state != STATE_SHOT || HoleScreen.gameState != 4 && HoleScreen.gameState != 10 && HoleScreen.gameState != 3 )
        && ( state != STATE_HOLE || HoleScreen.gameState != 5 || !GolfGame.onGreen ) )
    {
      showDistanceBox = true;
      showWindBox = true;
      showClubBox = true;
      showSideBox = true;
    }
  }

  void drawLogoScreen()
  {
    // The notice stays for 3 seconds counted from messageTime, which loading stamped on its last
    // step. After that the main menu opens.
    if( (System.currentTimeMillis() - messageTime) < 3000)
    {
      bufferGraphics.setColor( 1);
      bufferGraphics.fillRect( 0, 0, 96, 64);

      GameData.drawText(  "<> 2002  NOVA ARTS"  , 14, 6, true);
      GameData.drawText(  "ENTERTAINMENT"  , 22, 13, true);
      GameData.drawText(  " ALL RIGHTS RESERVED." , 6, 20, true);
      GameData.drawText(  "THE LOGO AND THE"  , 14, 32, true);
      GameData.drawText(  " CHARACTER OF RAYMAN" , 6, 39, true);
      GameData.drawText(  "ARE TRADEMARKS OF" , 14, 46, true);
      GameData.drawText(  "NOVA ARTS ENTERTAINMENT." , 4, 53, true);
    }
    else
    {
      state = STATE_MAIN_MENU;
      updateOptionIcons();
    }
  }

  private void drawScoreCard()
  {
    // Clearing this on every draw means the round-score rows cover every hole from index 0 up to
    // lastPlayedHole.
    roundStartHole = 0;
    if( !scoreCardVisible)
      return;
    int i,j,k;

    int col_margin = Graphics.TOP | Graphics.LEFT;

    bufferGraphics.setColor( 0xFFFFFF);
    bufferGraphics.fillRect( 0, 0, 96, 65);

    scoreCardSprite.setOffset( 82, 3);
    scoreCardSprite.draw( directGraphics);
    if( viewHole > 0)
    {
      directGraphics.drawPixels( leftArrow, null, 0, leftArrowWidth, 0, 8, leftArrowWidth, leftArrowHeight, 0, -1);
    }
    if( viewHole < 14)
    {
      directGraphics.drawPixels( rightArrow, null, 0, rightArrowWidth, 72, 8, rightArrowWidth, rightArrowHeight, 0, -1);
    }
    bufferGraphics.setColor( 0);
    bufferGraphics.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

    bufferGraphics.drawString( "TARJETA DE", 11, 3, col_margin);
    bufferGraphics.drawString( "PUNTUACIÓN", 10, 12, col_margin);

    GameData.drawText(  " HOYO", 0, 24 , false);
    GameData.drawText(  " PAR", 0, 32, false);
    GameData.drawText(  " TU", 0, 40 , false);
    GameData.drawText(  " FIN", 0, 48, false);
    GameData.drawText(  " MEJOR", 0, 56 , false);

    // Four columns for holes viewHole..viewHole+3, 16 px apart, with x = 32, 48, 64 and 80 as
    // their right edges. The last played hole's column is filled black once any hole has been
    // saved.
    i = 32;
    j = viewHole;
    for( k = 0; k < 4; k++)
    {
      // highlight the last played hole
      if( (  j == lastPlayedHole ) && records[  18] > 0 )
      {
        bufferGraphics.setColor( 0);
        bufferGraphics.fillRect( i - 8, 22, 8 , 44);
      }
      else
      {
        bufferGraphics.setColor( 0xFFFFFF);
        bufferGraphics.fillRect( i - 9, 22, 10, 44);
      }
      i += 16;
      j++;
    }

    bufferGraphics.setColor( 0);
    int ypos = 30;
    for( k = 0; k < 5; k++)
    {
      bufferGraphics.drawLine( 3, ypos, 97, ypos);
      ypos += 8;
    }

    i = 32;
    j = viewHole;
    for( k = 0; k < 4; k++)
    {
      boolean col = (  j == lastPlayedHole) && records[  18] > 0;
      GameData.drawTextBackward(  "" + ( j + 1), i, 24, col);

      if( records[  18] > 0)
        GameData.drawTextBackward( "" + holePar[  j],  i, 32, col);
      else
        GameData.drawTextBackward(  "-",  i, 32, col);

      // Round score and over-par appear only for holes up to the last played one. The best row
      // shows record + 117, the best result relative to par.
      if( (  roundStartHole <= j) && (  j <= lastPlayedHole) && records[  18] > 0 )
      {
        GameData.drawTextBackward( "" + holeScores[  j],  i, 40, col);
        GameData.drawTextBackward(  ""  + ( holeScores[  j] - holePar[  j]) ,  i, 48, col);
      }
      else
      {
        GameData.drawTextBackward(  "-",  i, 40, col);
        GameData.drawTextBackward(  "-",  i, 48, col);
      }

      if( records[  j] == -128)
        GameData.drawTextBackward( "-", i,  56, col);
      else
        GameData.drawTextBackward(  "" + ( records[  j] + 117), i, 56, col);
      i += 16;
      j++;
    }

    // The right column shows totals computed earlier by updateScores or the main menu's scorecard
    // option.
    GameData.drawTextBackward(  "" +  totalPar , 96, 32, false);
    GameData.drawTextBackward( "" +  strokesSoFar, 96, 40, false);
    GameData.drawTextBackward(   "" + overParSoFar, 96, 48, false);
    GameData.drawTextBackward(  "" +  bestTotal, 96, 56, false);
    bufferGraphics.drawLine( 3, 0, 95, 0);

    bufferGraphics.drawLine( 3, 22, 95, 22);

    if(  courseComplete)
    {
      bufferGraphics.setColor( 0xFFFFFF);
      bufferGraphics.fillRect( 15, 17, 71, 36);

      GameData.drawText(  "RECORRIDO", 33, 20, false);
      GameData.drawText( "COMPLETADO!", 30, 28, false);
      GameData.drawText(  "SU PUNTUACION ES:", 18, 38, false);
      GameData.drawTextBackward( "" +  overParSoFar, 56, 46, false);
      bufferGraphics.setColor( 0);
      bufferGraphics.drawRect( 14, 16, 72, 37);
    }
  }

  void updateOptionIcons()
  {
    // The four combinations of soundOn and onoff select menu entries 1, 8, 0 and 7. Clip 1 is then
    // requested, and it plays only once per run.
    if( soundOn)
    {
      if( onoff)
        OptionsMenu.setMenuIndex( 1);
      else
        OptionsMenu.setMenuIndex( 8);
    }
    else
    {
      if( onoff)
        OptionsMenu.setMenuIndex( 0);
      else
        OptionsMenu.setMenuIndex( 7);
    }

    playSound( (byte)1);
  }

  public void startScrollText(String text)
  {
    scrollText = text;
    // Texts of 26 or more characters start with their first 26 showing. Shorter texts show whole
    // and rotate through their own length.
    if( scrollText.length() >= 26)
    {
      scrollWindow = scrollText.substring(   0, 26);
      scrollIndex = 25;
    }
    else
    {
      scrollWindow = scrollText;
      scrollIndex = (byte)( scrollText.length() - 1);
    }
    nextScrollTime = System.currentTimeMillis() + 250;
    scrolling = true;
  }

  public void stopScrollText()
  {
    scrolling = false;
    scrollText = null;
  }

  public void drawScrollText()
  {
    if( !scrolling) return;

    long t = System.currentTimeMillis();
    if( ( t >= nextScrollTime))
    {
      // Every 250 ms the window drops its first character and appends the next one, wrapping at
      // the end. For a 30-character text, index 25 reaches 29 after four steps and wraps to 0 on
      // the fifth, so the start repeats.
      scrollIndex++;
      if( scrollIndex >= scrollText.length())
        scrollIndex = 0;

      nextScrollTime = t + 250;
      scrollWindow = scrollWindow.substring(   1, scrollWindow.length());
      scrollWindow = "" + scrollWindow + scrollText.charAt( scrollIndex);
    }
    // Draws the ticker band across rows 0..12, clears rows 1..3 and 9..11 to white, and writes the
    // window at y=4.
    bufferGraphics.drawLine( 0, 0, 96, 0);

    bufferGraphics.drawLine( 0, 12, 96, 12);

    bufferGraphics.setColor( 0xFFFFFF);
    for( int i = 0; i < 3; i++)
    {
      bufferGraphics.drawLine( 0, 1+i, 104, 1+i);
      bufferGraphics.drawLine( 0, 9+i, 104, 9+i);
    }

    GameData.drawText(  scrollWindow, 0, 4, false);
  }

  // checks that the record store can be written
  public boolean canUseRecords()
  {
    boolean r;
    RecordStore rs = null;

    try
    {
      byte[] buff = new byte[  39];
      byte[] tmp = new byte[  39];

      rs = RecordStore.openRecordStore( "RGdata", true );
      RecordEnumeration re = rs.enumerateRecords( null, null, false );
      // An existing record is rewritten with its own bytes. Otherwise the current defaults are
      // added as a new 39-byte record. Either write fails on a full store, and the catch returns
      // false. A stored record shorter than 39 bytes also fails.
      if ( re.hasNextElement() )
      {
        int recordId = re.nextRecordId();
        tmp = rs.getRecord(recordId);
        rs.setRecord( recordId, tmp, 0, 39);
      }
      else
      {
        for( int i = 0; i < 20; i++)
        {
          buff[ i] = records[ i];
        }
        for( int i = 20; i < 38; i++)
        {
          buff[ i] = holeScores[ i - 20];
        }

        buff[ 38] = 0;
        if( soundOn)
          buff[ 38] |= 1;
        if( onoff)
          buff[ 38] |= 2;

        rs.addRecord( buff, 0, 39);

        while( re.hasNextElement() )
        {
          rs.deleteRecord( re.nextRecordId());
        }
      }

      rs.closeRecordStore();

      buff = null;
      tmp = null;
      System.gc();
      r = true;
    }
    catch(Exception e)
    {
      r = false;
      // a failed write leaves the store open: close it, so a retry does not open it once more
      try
      {
        if( rs != null)
          rs.closeRecordStore();
      }
      catch(Exception e2)
      {
      }
    }

    return r;
  }

  public void loadSoundClips()
  {
    byte b[] = new byte[  2];
    try
    {
      // sfx.dat holds 17 entries. Each is a two-byte little-endian length followed by that many
      // clip bytes. For example, bytes 16 and 2 give 16 + 2 * 256 = 528. Any exception ends
      // reading, leaving the later clips null.
      InputStream is = new Object().getClass().getResourceAsStream( GameData.resourcePath + "sfx.dat");

      int i, cll, c0;
      for( i = 0; i < 17; i++)
      {
        is.read( b);
        c0 = (b[ 0] < 0 ? b[ 0] + 256 : b[ 0]);
        cll = c0 + b[ 1] * 256;
        soundclips[ i] = new byte[ cll];
        is.read( soundclips[ i]);
      }
      is.close();
      is = null;
      System.gc();
    }
    catch ( Exception e)
    {
    }
  }

  // play a sound clip
  static void playSound(byte p)
  {
    // Indices wrap modulo 17. Clip 1 is requested only once per run and plays with a loop count of
    // 100. Every other clip plays once.
    p %= 17;

    if( p == 1)
    {
      if( gotfirst) return;
      gotfirst = true;
    }

    DeviceControl.stopVibra();
    if( !soundOn) return;
    DeviceControl.stopVibra();
    if( cursound  == null)
    {
      DeviceControl.stopVibra();
      cursound = new Sound(  soundclips[ p], 1);
      DeviceControl.stopVibra();
    }
    else
    {
      DeviceControl.stopVibra();
      // The shared Sound is stopped when its state is 0, then reinitialised with the new clip
      // instead of creating another object.
      if( cursound.getState() == 0)
      {
        cursound.stop();
      }
      DeviceControl.stopVibra();
      DeviceControl.stopVibra();
      cursound.init( soundclips[ p], 1);
      DeviceControl.stopVibra();
    }

    DeviceControl.stopVibra();
    cursound.play( p == 1 ? 100 : 1);
    DeviceControl.stopVibra();
    DeviceControl.stopVibra();
  }

  public static void stopSound()
  {
    // Stops the shared clip if one was ever created. The main menu calls this before acting on a
    // chosen option.
    DeviceControl.stopVibra();
    if( cursound != null)
    {
      cursound.stop();
    }
    DeviceControl.stopVibra();
  }

}
