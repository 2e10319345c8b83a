/*
 * Full-screen MIDP canvas that runs a golf game's screens on its own thread. run() repaints in a
 * loop, and paint() renders the current screenState into a 176×208 off-screen buffer, adds
 * blinking messages, the scrolling ticker and held-key input, then copies the buffer to the
 * display. Key presses are routed by screenState to GolfHole, GolfGame, OptionsMenu, Aim or local
 * handlers, and these move the game between loading, splash, title, hole map, play, pause,
 * scorecard, credits and phone-profile screens by changing screenState. Loading is split over two
 * frames that read images in order from one shared resource stream, then builds the club, par and
 * layout tables and checks the record store. Best scores, course progress, the tutorial flag, the
 * audio flags and the profile share one 40-byte record that loadRecords and saveRecords convert to
 * and from the byte arrays.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * A single instance is created, and its constructor makes it the current displayable and starts
 * the game thread. Other game classes receive it through their initGame or init calls and read its
 * fields directly.
 */
public final class GolfCanvas
  extends FullCanvas
  implements Runnable
{
  // Platform / system
  public Image buffer;
  /**
   * Drawing context of buffer. Many draw steps narrow its clip and then reset it to the full
   * 176×208 screen, so drawing that comes later is not cut off.
   */
  public Graphics bufferGraphics;
  /**
   * Nokia DirectGraphics view of the same buffer, created once in loading state 11.
   */
  public DirectGraphics directGraphics;
  /**
   * Setting this ends the run loop, which then saves the record and destroys the MIDlet. It is
   * also set by the quit entries of the menus and by key code -12.
   */
  public boolean quit;
  /**
   * run() sets this to true before every repaint, and several drawScreen states clear it again.
   * The tail of drawScreen only draws the soft-key icon while it is still true.
   */
  public boolean needsRedraw;
  /**
   * Written by the show and hide callbacks and read by the run loop on the game thread, so it is
   * volatile for visibility across threads.
   */
  static volatile boolean hidden = false;
  /**
   * Set when no saved record exists or the store cannot be read. The splash then opens the profile
   * chooser instead of the title, and state 16 shows the main menu once.
   */
  static boolean firstRun = false;

  // Input
  int keyState = 0;
  /**
   * Extra confirm keys for the profile chooser. Both keep the value -7 until profile 0 is
   * confirmed, and then become KEY_NUM5 and KEY_NUM7.
   */
  int altKeyA;
  int altKeyB;
  int keyLeft;
  int keyRight;
  int keyFire;
  int keyStart;
  int keyOption;
  int keyDigit2;
  int keyDigit3;
  int keyDigit4;
  int keySelect;
  int keySelectAlt;
  int keyHelp;

  // Sprite rectangles
  short[] ballSprite;
  short[] cursorSprite;
  public short[] arrowSprite;
  public short[] hudSprite;
  public short[] hudPanel;
  short[] viewport;
  short[] holeMarkerSprite;

  /**
   * Wind drift in the trig tables' scale, computed by randomizeWind as 2 × speed × cos or sin of
   * the wind angle.
   */
  public int driftX;
  public int driftY;

  /**
   * Last key code pressed, which handleMenuKey reads. keyReleased and the state-16 path reset it
   * to -100, the value used for no key.
   */
  int pressedKey;
  /**
   * Stays -1 until loadRecords or the chooser sets it. It picks the key map and the help labels,
   * and it is stored in byte 39 of the record.
   */
  static int profile = -1;

  // Phone profile selection state
  static int menuMode;
  /**
   * Highlighted row of the profile list. handleMenuKey wraps it within 0..5.
   */
  static int menuCursor;

  /**
   * -1 while the profile chooser is open and 0 after openPrompt. drawSoftKey uses the value -1 to
   * pick its second icon.
   */
  int optionIndex;

  // === Player / game settings ===
  public static boolean soundOn = true;
  /**
   * Derived from record byte 19 being 0. In practice mode it adds a tutorial card to the hole map,
   * and the next key in handleKey dismisses it.
   */
  public boolean showTutorial;

  // === Scorecard states ===
  public static byte scorecardMode;
  /**
   * Highest hole index whose strokes the scorecard prints, once progress is above 0.
   */
  public static byte playedHole;

  // === Course completion ===
  public static byte courseMode = -1;
  /**
   * While true, drawScorecard overlays the completion box, and the next scorecard key only clears
   * it.
   */
  public static boolean courseComplete = false;

  // === Player / screen state ===
  public byte screenState;

  // === Course layout ===
  protected static byte[][] holeLayout = null;

  // === Hole select animation ===
  boolean mapAnimating;
  long stageStartTime;
  byte mapStage;

  // === Menu state ===
  public byte menuPage;

  boolean viewHelpShown;
  boolean clubHelpShown;
  boolean shootHelpShown;
  /**
   * Time of the last key press handled outside the menus; it is also refreshed when play resumes
   * from the Aim pages.
   */
  long lastInputTime;

  // === Scorecard ===
  boolean scorecardVisible;
  /**
   * Current hole, 0..17, used to index every per-hole array. displayHole is the scorecard row in
   * focus, and drawScorecard also accepts the value 18.
   */
  byte holeIndex;
  byte displayHole;

  /**
   * Per-hole tables of 18 entries each, allocated in initTables. bestStrokes is the exception:
   * loadRecords allocates it with 20 bytes so that it also holds progress and the tutorial flag.
   */
  byte[] holePar;
  byte[] holeStrokeLimit;
  byte[] holeDefaultPar;
  byte[] holeStrokes;
  byte[] bestStrokes;

  /**
   * Scorecard totals, rebuilt by updateHoleStrokesRecord and by the title's scorecard entry.
   */
  short totalPar;
  short totalStrokes;
  short totalOver;
  short totalBest;

  /**
   * In practice mode, false until a key dismisses the intro card on the hole map.
   */
  boolean introShown;

  // === Keys ===
  public int keyHeld;

  /**
   * Screen that the pause menu or the Aim pages draw underneath them and return to: 0 is the hole
   * view, 1 the shot screen and 2 the title.
   */
  public byte returnState;
  public byte selectedHole;

  // === Tutorial ===
  public boolean tutorial = false;
  public boolean newRecord = false;

  /**
   * Animated background for the title and the profile chooser, set up in loadImages.
   */
  Pointer scene = null;

  /**
   * Frame counter for the hole marker's blink in drawCourse.
   */
  byte animFrame = 0;

  /**
   * Start of the current soft-key blink cycle, kept by the tail of drawScreen.
   */
  public static long lastMenuTime = 0L;

  GolfCanvas()
  {
    buffer = null;
    bufferGraphics = null;
    directGraphics = null;

    ballSprite = null;
    cursorSprite = null;
    holeMarkerSprite = null;

    // Both values are -7, so before profile 0 is chosen the extra confirm keys are the same as key
    // -7.
    altKeyA = -7;
    altKeyB = -7;

    // -100 marks every mapped key as unset until setKeyMap runs. The same value means no key for
    // pressedKey and keyHeld.
    keyLeft = -100;
    keyRight = -100;
    keyFire = -100;
    keyStart = -100;
    keyOption = -100;

    keyDigit2 = -100;
    keyDigit3 = -100;
    keyDigit4 = -100;
    keySelect = -100;
    keySelectAlt = -100;
    keyHelp = -100;

    optionIndex = -1;

    showTutorial = true;

    // The first frame enters loading state 11, which creates the off-screen buffer that every
    // later state draws into.
    screenState = 11;

    mapStage = -1;

    viewHelpShown = false;
    clubHelpShown = false;
    shootHelpShown = false;

    scorecardVisible = true;

    introShown = false;

    keyHeld = -100;

    selectedHole = 0;

    // The canvas becomes the current screen before the thread starts, so the first repaint can
    // reach paint.
    Display.getDisplay(RaymanGolf.instance).setCurrent(this);
    new Thread(this).start();
  }

  protected final void hideNotify()
  {
    hidden = true;

    // Only the play states 0 and 1 are paused: the screen to resume is remembered, and state 15
    // turns into the pause menu on the next frame.
    if (screenState == 0
        || screenState == 1)
    {
      returnState = screenState;
      screenState = 15;
    }
  }

  protected final void showNotify()
  {
    // Clears the pending flag that refresh sets, so refresh may request the display again after
    // the next hide.
    hidden = false;
    RaymanGolf.displayPending = false;
  }

  public final void refresh()
  {
    // While a request to show the canvas is still pending, no further setCurrent or repaint is
    // issued.
    if (RaymanGolf.displayPending)
    {
      return;
    }

    if (hidden)
    {
      // The pending flag is set before setCurrent, and showNotify clears it once the canvas is
      // visible again.
      RaymanGolf.displayPending = true;
      Display.getDisplay(RaymanGolf.instance).setCurrent(this);
    }

    repaint();
  }

  public final void paint(Graphics g)
  {
    // Drawing order matters: the screen first, then blinking messages and the ticker on top, then
    // held-key input, and finally the finished buffer is copied.
    drawScreen(g);
    drawMessages();
    drawScroll();
    handleHeldKey();

    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the buffer is drawn from the top-left corner.
    g.drawImage(buffer, 0, 0, 20);
  }

  public final void pause()
  {
    hidden = true;
  }

  /**
   * Saved as bit 1 of record byte 38. The menus toggle it, and it picks between the paired menu
   * ids passed to OptionsMenu.setMenu.
   */
  static boolean musicOn = true;

  public final void run()
  {
    quit = false;

    while(!quit)
    {
      // While the canvas is hidden, the loop spins without painting until showNotify clears the
      // flag or quit is set.
      if (hidden)
      {
        continue;
      }

      needsRedraw = true;

      // Gives other threads, including the one that handles input, a chance to run between frames.
      Thread.yield();

      // serviceRepaints blocks until paint has finished, so each pass of the loop renders exactly
      // one frame.
      repaint();
      serviceRepaints();
    }

    // Reached only after quit is set. The record is written before the MIDlet is destroyed.
    saveRecords();
    RaymanGolf.instance.destroyApp(true);
  }

  final void drawScreen(Graphics g)
  {
    switch(screenState)
    {
      // Returning from a hidden state: open the pause menu
      case 15:
      {
        // Resumes into the pause menu with it already open. returnState, saved by hideNotify,
        // decides which scene it draws underneath.
        screenState = 4;
        OptionsMenu.menuOpen = true;
        needsRedraw = true;
      }
      break;

      case  0:
      {
        GolfHole.tick();
        needsRedraw = true;
      }
      break;

      case  1:
      {
        GolfGame.updateGame(g);
        // The shot screen keeps the redraw flag only while GolfGame is in its pending or thrust
        // phase.
        if (GolfGame.phase == GolfGame.PHASE_PENDING || GolfGame.phase == GolfGame.PHASE_THRUST)
        {
          needsRedraw = true;
        }
      }
      break;

      case  2:
      {
        GameGraphics.images[11] = null;

        updateTitle();
      }
      break;

      case  3:
      {
        updateSelectScreen();

        // In practice mode, needsRedraw stays set on the hole map, so the tail of this method
        // keeps running.
        if (courseMode == 2)
        {
          needsRedraw = true;
        }
        else
        {
          needsRedraw = false;
        }
      }
      break;

      case  4:
      {
        updateMenu();
      }
      break;

      case  5:
      {
        needsRedraw = false;

        drawScorecard();
      }
      break;

      case  6:
      {
        needsRedraw = false;

        drawCredits();
      }
      break;

      case  7:
      {
        needsRedraw = false;

        // The Aim pages draw over the screen they were opened from. Anything other than the hole
        // view or the shot screen gets a black background.
        if (returnState == 0)
        {
          GolfHole.update();
        }
        else
        {
          if (returnState == 1)
          {
            GolfGame.drawScene();
          }
          else
          {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, 176, 208);
          }
        }

        Aim.drawSelected(profile);

        drawHelpIcons();
      }
      break;

      case  8:
      {
        needsRedraw = false;

        drawSplash();
      }
      break;

      // Loading
      case 11:
      {
        // First loading frame: the buffer and its graphics are created here, so every other state
        // depends on this one having run first.
        buffer = Image.createImage(176, 208);
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setClip(0, 0, 176, 208);
        bufferGraphics.clipRect(0, 0, 176, 208);
        directGraphics = DirectUtils.getDirectGraphics(bufferGraphics);

        screenState = 12;

        needsRedraw = false;

        bufferGraphics.setClip(0, 0, 176, 208);
        bufferGraphics.clipRect(0, 0, 176, 208);

        bufferGraphics.setColor(0xFFFFFF);
        bufferGraphics.fillRect(0, 0, 176, 208);

        bufferGraphics.setClip(0, 0, 176, 208);
        // Narrows drawing to the 101×22 logo area at (38, 94) while the logo image is decoded.
        bufferGraphics.clipRect(38, 94, 101, 22);

        // GameGraphics.load prepares the shared resourceStream, and the images are read from it
        // strictly in order: image 0 here, then images 1 onward in loadImages.
        GameGraphics.load(this);

        try
        {
          // dataValues[0] gives the byte length of image 0. The bytes are copied one read() at a
          // time and then decoded.
          GameGraphics.imageData[0] = new byte[GameGraphics.dataValues[0]];

          for (int j = 0; j < GameGraphics.dataValues[0]; j++)
          {
            GameGraphics.imageData[0][j] = (byte) GameGraphics.resourceStream.read();
          }

          GameGraphics.images[0] = Image.createImage(GameGraphics.imageData[0], 0, GameGraphics.dataValues[0]);
          // The raw bytes and later the decoded logo are dropped so that memory is freed before
          // the large image load in state 12.
          GameGraphics.imageData[0] = null;

          bufferGraphics.drawImage(GameGraphics.images[0], 38, 94, 20);
        }
        catch(Exception exception)
        {
          System.out.println("could not open logo");
        }

        bufferGraphics.setClip(0, 0, 176, 208);
        bufferGraphics.clipRect(0, 0, 176, 208);

        // Start of the logo display time. loadImages busy-waits until 4 s have passed since this
        // moment.
        blinkTime = System.currentTimeMillis();

        GameGraphics.images[0] = null;
        System.gc();
      }
      break;

      // Loading
      case 12:
      {
        GameGraphics.images[1] = null;

        needsRedraw = false;
        // loadImages switches to state 8 on success or state 13 when the record store cannot be
        // written; this assignment only guards against a repeat pass.
        loadImages();

        // Reset after loading so that the 2-second splash in drawSplash is timed from the end of
        // loading.
        blinkTime = System.currentTimeMillis();
      }
      break;

      case 13:
      {
        drawLowMemory();
      }
      break;

      case 14:
      {
        // Hole-end menu over the map: drawCourse draws the board and the menu, and updateHoleEnd
        // acts on the chosen option.
        drawCourse();
        updateHoleEnd();

        needsRedraw = true;
      }
      break;

      case 16:
      {
        // The profile chooser stays up while menuMode is 0 or 1. Once openPrompt sets it to -1,
        // the game moves to the title and shows the main menu there once on a first run.
        if (menuMode >= 0)
        {
          drawMenu();

          break;
        }

        screenState = 2;

        if (firstRun)
        {
          showOptionMenu();
          firstRun = false;
        }

        openPrompt();
      }
      break;
    }

    // Draws the blinking soft-key icon. During the first 500 ms after lastMenuTime the icon is
    // drawn; after 1000 ms the cycle restarts. For example, with lastMenuTime = 0 the icon shows
    // at 0..499 ms, is absent at 500..1000 ms, and the next frame after that starts a new cycle.
    if (needsRedraw && screenState != 7
        && (!tutorial || (tutorial && GolfHole.tutorialDone)))
    {
      // Outside the tutorial, practice mode skips the icon while its intro or tutorial card is
      // still on the hole map.
      if ((!tutorial || !GolfHole.tutorialDone)
          && courseMode == 2
          && (!introShown || showTutorial))
      {
        return;
      }

      if (System.currentTimeMillis() - lastMenuTime < 500)
      {
        drawSoftKey();

        return;
      }

      if (System.currentTimeMillis() - lastMenuTime > 1000)
      {
        lastMenuTime = System.currentTimeMillis();
      }
    }
  }

  final void drawLowMemory()
  {
    bufferGraphics.setColor(0);
    bufferGraphics.fillRect(0, 0, 176, 208);
    // Drawn for state 13, which loadImages enters when createRecords cannot write the record
    // store.
    GameGraphics.drawText("NOT ENOUGH SPACE", -1, 60);
    GameGraphics.drawText("TO SAVE.", -1, 80);
    GameGraphics.drawText("PLEASE DELETE", -1, 100);
    GameGraphics.drawText("AN APPLICATION TO", -1, 120);
    GameGraphics.drawText("FREE MEMORY", -1, 140);
  }

  /**
   * Blink state shared by setMessage and drawMessages. blinkTime is also the loading and splash
   * timer.
   */
  boolean messageVisible;
  long blinkTime;
  byte blinkCount;
  boolean blinkOn;

  /**
   * Up to three message lines. A null text, a negative type or a negative y ends the list.
   */
  String[] messages = { null, null, null };
  int[] messageTypes = { -1, -1, -1 };
  int[] messageY = { -1, -1, -1 };

  public final void drawMessages()
  {
    if (!messageVisible)
    {
      return;
    }

    // Visibility toggles every 350 ms and blinkCount counts the toggles. Starting from on, the
    // lines show at 0, 700 and 1400 ms, and they are hidden from 1750 ms on.
    if (blinkCount <= 4)
    {
      final long now = System.currentTimeMillis();

      if ((now - blinkTime) >= 350)
      {
        blinkTime = now;
        blinkOn = !blinkOn;
        blinkCount++;
      }

      if (blinkOn)
      {
        // Lines are drawn in order, and the first empty slot stops the loop, so later slots are
        // never shown past a gap.
        for (int j = 0; j < 3; j++)
        {
          if (messages[j] == null
              || messageTypes[j] < 0
              || messageY[j] < 0)
          {
            break;
          }

          // Type 1 uses the small font and any other type the normal font. An x of -1 is passed
          // for every line.
          if (messageTypes[j] == 1)
          {
            GameGraphics.drawSmallText(messages[j], -1, messageY[j]);
          }
          else
          {
            GameGraphics.drawText(messages[j], -1, messageY[j]);
          }
        }
      }

      return;
    }

    messageVisible = false;
  }

  public final void setMessage(int index, String text, int type, int y)
  {
    // Setting slot 0 restarts the blink cycle. Callers therefore set slot 0 first and then the
    // following slots.
    if (index == 0)
    {
      blinkCount = 0;
      blinkTime = System.currentTimeMillis();
      blinkOn = true;

      messageVisible = true;
    }

    messages[index] = text;
    messageTypes[index] = (byte) type;
    messageY[index] = (short) y;

    // Clears every slot after index. Setting slot 1 after slot 0 keeps slot 0 and clears slot 2.
    for(int j = index + 1; j < 3; j++)
    {
      messages[j] = null;
      messageTypes[j] = -1;
      messageY[j] = -1;
    }
  }

  public final void hideMessage()
  {
    messageVisible = false;
  }

  public final void drawHud()
  {
    GameGraphics.drawText("HOLE ", 5, 4);
    // holeIndex is 0-based and is shown 1-based.
    GameGraphics.drawText(new StringBuffer("").append(holeIndex + 1) + "", 45, 4);
    GameGraphics.drawText("PAR", 5, 15);
    GameGraphics.drawText(holePar[holeIndex] + "", 35, 15);
    GameGraphics.drawText("STR", 5, 26);

    // In GolfHole phase 6 the finished stroke count is shown; in any other phase the number of the
    // stroke about to be played, strokes + 1.
    if (GolfHole.phase == 6)
    {
      GameGraphics.drawText(GolfHole.strokes + "", 35, 26);
    }
    else
    {
      GameGraphics.drawText(new StringBuffer("").append(GolfHole.strokes + 1) + "", 35, 26);
    }

    // Each club's icon is a 10-pixel row in image 2. Club 3, for example, uses the 8×10 cell at y
    // = 30.
    hudSprite = GameGraphics.makeSpriteInfo(21, 0 + clubIndex * 10, 8, 10);

    hudSprite[4] = 4;
    hudSprite[5] = 194;

    hudPanel[4] = 0;
    hudPanel[5] = 187;

    GameGraphics.drawSprite(hudPanel, hudPanel[4], hudPanel[5], GameGraphics.images[9]);
    GameGraphics.drawSprite(hudSprite, hudSprite[4], hudSprite[5], GameGraphics.images[2]);

    // The club code is drawn just to the right of the club icon, 9 pixels along from its x.
    GameGraphics.drawText(GameGraphics.clubCodes[clubIndex], (short) (hudSprite[4] + 9), hudSprite[5]);

    GameGraphics.drawText(GolfShotController.shotPower + "", 5, 48);
    GameGraphics.drawText(GolfShotController.aimPower + "", 5, 37);

    GameGraphics.drawText("Y", 30, 48);
    GameGraphics.drawText("Y", 30, 37);

    GolfGame.powerMeter.draw();
    GolfGame.aimMeter.draw();

    // Wind speed and the direction arrow are only drawn when the ball is off the green.
    if (!GolfShotController.onGreen)
    {
      GameGraphics.drawText(windSpeed + "", 145, 6);

      arrowSprite[4] = 154;
      arrowSprite[5] = 1;

      GameGraphics.drawSprite(arrowSprite,
                              arrowSprite[4],
                              arrowSprite[5],
                              GameGraphics.images[2]);
    }
  }

  public final void initTables()
  {
    // loadHoleLayout must fill holeLayout before the board can be drawn.
    if (!loadHoleLayout())
    {
      return;
    }

    // Sprite cells cut from the images passed to drawSprite: the hole marker, the map cursor, the
    // selected-hole marker and the wind arrow.
    ballSprite = GameGraphics.makeSpriteInfo(46, 23, 23, 20);
    cursorSprite = GameGraphics.makeSpriteInfo(149, 0, 28, 34);
    holeMarkerSprite = GameGraphics.makeSpriteInfo(111, 0, 19, 24);

    arrowSprite = GameGraphics.makeSpriteInfo(0, 0, 21, 21);
    arrowSprite[4] = 154;
    arrowSprite[5] = 1;

    // OptionsMenu draws into the same off-screen buffer.
    OptionsMenu.setGraphics(bufferGraphics);

    initClubs();

    holePar = new byte[18];

    // Par per hole. The front nine sum to 37 and the back nine to 35, so totalPar comes to 72.
    holePar[0] = 4;
    holePar[1] = 3;
    holePar[2] = 5;
    holePar[3] = 4;
    holePar[4] = 4;
    holePar[5] = 5;
    holePar[6] = 3;
    holePar[7] = 4;
    holePar[8] = 5;
    holePar[9] = 3;
    holePar[10] = 4;
    holePar[11] = 4;
    holePar[12] = 3;
    holePar[13] = 5;
    holePar[14] = 4;
    holePar[15] = 4;
    holePar[16] = 3;
    holePar[17] = 5;

    holeDefaultPar = new byte[18];
    for (byte i = 0; i < 18; i++)
    {
      holeDefaultPar[i] = 4;
    }

    holeStrokeLimit = new byte[18];
    holeStrokeLimit[0] = 0;
    holeStrokeLimit[1] = 0;
    holeStrokeLimit[2] = 4;
    holeStrokeLimit[3] = 5;
    holeStrokeLimit[4] = 4;
    holeStrokeLimit[5] = 5;
    holeStrokeLimit[6] = 3;
    holeStrokeLimit[7] = 4;
    holeStrokeLimit[8] = 5;
    holeStrokeLimit[9] = 3;
    holeStrokeLimit[10] = 4;
    holeStrokeLimit[11] = 4;
    holeStrokeLimit[12] = 3;
    holeStrokeLimit[13] = 5;
    holeStrokeLimit[14] = 4;
    holeStrokeLimit[15] = 4;
    holeStrokeLimit[16] = 3;
    holeStrokeLimit[17] = 5;
    // Any limit above 7 is cleared to 0.
    for (byte j = 0; j < 17; j++)
    {
      if (holeStrokeLimit[j] > 7)
      {
        holeStrokeLimit[j] = 0;
      }
    }

    // Allocated here so that loadRecords can fill it afterwards; loadImages calls initTables first
    // for that reason.
    holeStrokes = new byte[18];
    for (byte i = 0; i < 18; i++)
    {
      holeStrokes[i] = 0;
    }
  }

  final void resetStrokes()
  {
    final byte len = (byte) holeStrokes.length;

    for (byte i = 0; i < len; i++)
    {
      // -128 marks a hole without a score
      holeStrokes[i] = -128;
    }

    // Saved course progress
    bestStrokes[18] = 0;

    saveRecords();
  }

  public final void loadRecords()
  {
    RecordStore rs = null;
    RecordEnumeration re = null;

    // 18 best scores, course progress and tutorial flag
    bestStrokes = new byte[20];

    try
    {
      // The record store is created if it is absent. Only the first record is read, and it has to
      // hold at least 40 bytes.
      rs = RecordStore.openRecordStore("RGMP", true);
      re = rs.enumerateRecords(null, null, false);

      if (re.hasNextElement())
      {
        final byte[] rsData = rs.getRecord(re.nextRecordId());

        for (int i = 0; i < 20; i++)
        {
          // Bytes 0..17 hold best scores, 18 the course progress and 19 the tutorial flag; bytes
          // 20..37 hold the last round's strokes.
          bestStrokes[i] = rsData[i];
        }

        for (int i = 20; i < 38; i++)
        {
          holeStrokes[i - 20] = rsData[i];
        }

        // Byte 38 packs the audio settings: bit 1 for music and bit 2 for sound.
        if ((rsData[38] & 1) != 0)
        {
          musicOn = true;
        }
        else
        {
          musicOn = false;
        }

        if ((rsData[38] & 2) != 0)
        {
          soundOn = true;
        }
        else
        {
          soundOn = false;
        }

        profile = rsData[39];

        // The key map follows the stored profile straight away, so a returning player skips the
        // chooser.
        setKeyMap();
        OptionsMenu.keyLayout = profile;
      }
      else
      {
        // new record
        for (int i = 0; i < 18; i++)
        {
          bestStrokes[i] = -128;
        }

        bestStrokes[18] = 0;
        bestStrokes[19] = 0;

        for (int i = 0; i < 18; i++)
        {
          holeStrokes[i] = -128;
        }

        firstRun = true;

        profile = 5;

        OptionsMenu.keyLayout = profile;
      }

      re.destroy();
      rs.closeRecordStore();
    }
    catch(Exception exception)
    {
      // A failed read gets the same defaults and then writes them, which replaces the broken
      // record if the store allows it.
      closeStore(rs, re);

      for (int i = 0; i < 18; i++)
      {
        bestStrokes[i] = -128;
      }

      bestStrokes[18] = 0;
      bestStrokes[19] = 0;

      for (int i = 0; i < 18; i++)
      {
        holeStrokes[i] = -128;
      }

      firstRun = true;

      profile = 5;

      saveRecords();
    }

    // The tutorial card stays on until byte 19 becomes nonzero, which happens when hole 0 is first
    // started.
    showTutorial = (bestStrokes[19] == 0);

    System.gc();
  }

  public final void saveRecords()
  {
    RecordStore rs = null;
    RecordEnumeration re = null;

    // Same 40-byte layout that loadRecords reads. bestStrokes and holeStrokes must already be
    // allocated.
    byte[] data = new byte[40];

    for (int i = 0; i < 20; i++)
    {
      data[i] = bestStrokes[i];
    }

    for (int i = 20; i < 38; i++)
    {
      data[i] = holeStrokes[i - 20];
    }

    data[38] = 0;
    if (musicOn)
    {
      data[38] |= 1;
    }
    if (soundOn)
    {
      data[38] |= 2;
    }

    data[39] = (byte) profile;

    try
    {
      rs = RecordStore.openRecordStore("RGMP", true);
      re = rs.enumerateRecords(null, null, false);

      // Overwrites the first record if there is one, so the store keeps a single record of
      // settings and scores.
      if (re.hasNextElement())
      {
        rs.setRecord(re.nextRecordId(), data, 0, data.length);
      }
      else
      {
        rs.addRecord(data, 0, data.length);
      }

      re.destroy();
      rs.closeRecordStore();
    }
    catch(Exception exception)
    {
      // Write errors are dropped after the store is closed, and the in-memory values stay as they
      // are.
      closeStore(rs, re);
    }
  }

  // Releases the store and enumeration that a failed read or write left open.
  private static void closeStore(RecordStore rs, RecordEnumeration re)
  {
    // Each close is attempted only when its handle exists. Any error while closing is ignored, so
    // the caller's fallback still runs.
    try
    {
      if (re != null)
      {
        re.destroy();
      }
      if (rs != null)
      {
        rs.closeRecordStore();
      }
    }
    catch(Exception exception)
    {
    }
  }

  /**
   * Fourteen clubs, chosen by clubIndex. The HUD icon row and the club code follow the same index.
   */
  public Club[] clubs;

  public byte clubIndex;

  private void initClubs()
  {
    new Point();

    // The HUD club icon and the 35×21 panel behind it. drawHud sets their positions.
    hudSprite = GameGraphics.makeSpriteInfo(21, 0, 8, 10);
    hudPanel = GameGraphics.makeSpriteInfo(0, 0, 35, 21);

    clubIndex = 0;

    clubs = new Club[14];

    clubs[0] = new Club((short) 2, (24 << 16));

    clubs[1] = new Club((short) 75, (35 << 16));
    clubs[2] = new Club((short) 70, (35 << 16));
    clubs[3] = new Club((short) 67, (36 << 16));
    clubs[4] = new Club((short) 65, (38 << 16));
    clubs[5] = new Club((short) 62, (40 << 16));
    clubs[6] = new Club((short) 60, (42 << 16));
    clubs[7] = new Club((short) 57, (44 << 16));
    clubs[8] = new Club((short) 55, (46 << 16));
    clubs[9] = new Club((short) 52, (48 << 16));
    clubs[10] = new Club((short) 50, (50 << 16));
    clubs[11] = new Club((short) 35, (54 << 16));
    clubs[12] = new Club((short) 40, (58 << 16));
    clubs[13] = new Club((short) 45, (63 << 16));

    // Club 0 has its range fixed at 40. Only clubs 1..13 take the computed value.
    clubs[0].range = 40;
    for (int i = 1; i < clubs.length; i++)
    {
      // Fixed-point range from club power and angle
      long velX = (2L
                   * clubs[i].power
                   * GameGraphics.cosTable[clubs[i].loft])
                  >> 16;

      long velY = (long) clubs[i].power
                  * GameGraphics.sinTable[clubs[i].loft]
                  / 642688;

      clubs[i].range = (short) (int) ((velX * velY)
                                      >> 32);
    }
  }

  public final void loadImages()
  {
    try
    {
      // Reads images 1 up to dataCount - 18 from the same stream in order, right after the logo;
      // the byte counts in dataValues have to match the stream.
      for (int i = 1; i < GameGraphics.dataCount - 17; i++)
      {
        GameGraphics.imageData[i] = new byte[GameGraphics.dataValues[i]];

        for (int j = 0; j < GameGraphics.dataValues[i]; j++)
        {
          GameGraphics.imageData[i][j] = (byte) GameGraphics.resourceStream.read();
        }

        GameGraphics.images[i] = Image.createImage(GameGraphics.imageData[i], 0, GameGraphics.dataValues[i]);
        GameGraphics.imageData[i] = null;
      }
    }
    catch(Exception exception)
    {
      // A read failure only logs the message. Loading carries on, and any images not yet decoded
      // stay unset.
      System.out.println("could not open images");
    }

    System.gc();

    scene = new Pointer(true);

    // If the title animation cannot be set up, loading stops here and screenState stays at 12, so
    // the next frame repeats the loading step.
    if (!scene.configure(true, (short) 50, true, (byte) 0, 107, 133, (byte) 4, false, (short) 177, (short) 0, (byte) 15,
                     (byte) 14, (byte) 0, (byte) 1))
    {
      return;
    }

    viewport = GameGraphics.makeRect(0, 0, 176, 280);

    GameGraphics.setDigitCell((short) 0, (short) 0, (short) 5, (short) 7);
    GameGraphics.loadTrigTables();
    Sfx.load();

    // Order matters: the tables allocate holeStrokes before loadRecords fills it, and
    // createRecords writes the loaded data.
    initTables();
    loadRecords();

    // A store that cannot be written leads to the low-memory screen, and the game modules are not
    // initialised.
    if (!createRecords())
    {
      screenState = 13;

      return;
    }

    // Each game module receives this canvas before play can start.
    GolfHole.initGame(this);
    GolfShotController.initGame(this);
    GolfGame.initGame(this);
    GolfGame.loadMeters();
    Aim.init(this);

    // Keep the logo on screen for at least four seconds
    for (long now = System.currentTimeMillis(); now - blinkTime <= 4000; now = System.currentTimeMillis())
    {
    }

    System.gc();

    // The splash follows, timed from the blinkTime set in state 12.
    screenState = 8;
  }

  private void drawCredits()
  {
    int leftIcon = -1;
    int rightIcon = -1;

    bufferGraphics.setColor(0x6BFF52);
    bufferGraphics.fillRect(0, 0, 176, 208);

    // Two pages. Page 0 shows only the forward icon and page 1 shows both the back and forward
    // icons.
    switch(menuPage)
    {
      case 0:
      {
        GameGraphics.drawText("RAYMAN GOLF", -1, 35);
        // The version comes from the MIDlet-Version property of the application descriptor.
        GameGraphics.drawText("VERSION " + RaymanGolf.instance.getAppProperty("MIDlet-Version"), -1, 47);
        GameGraphics.drawText("@NORTHWIND 2002", -1, 59);
        GameGraphics.drawText("PROJECT MANAGER", -1, 99);
        GameGraphics.drawText("ANNA WEBER", -1, 111);
        GameGraphics.drawText("PROGRAMMING", -1, 141);
        GameGraphics.drawText("PAUL MARTIN", -1, 153);
        GameGraphics.drawText("ELENA BRANT", -1, 165);

        leftIcon = -1;
        rightIcon = 1;
      }
      break;

      case 1:
      {
        GameGraphics.drawText("ART DIRECTOR", -1, 25);
        GameGraphics.drawText("TOM REED", -1, 37);
        GameGraphics.drawText("GRAFICS", -1, 67);
        GameGraphics.drawText("SARA LANE", -1, 79);
        GameGraphics.drawText("SOUND DESIGN", -1, 109);
        GameGraphics.drawText("MARC DUVAL", -1, 121);
        GameGraphics.drawText("GAME DESIGN", -1, 151);
        GameGraphics.drawText("IVAN POPA", -1, 163);

        leftIcon = 0;
        rightIcon = 2;
      }
      break;
    }

    if (leftIcon != -1)
    {
      // Icon images start at index 21, so icon 0 is image 21. Image 20 is drawn just below and to
      // the right of each icon.
      bufferGraphics.drawImage(GameGraphics.images[21 + leftIcon], 4, 189, 20);
      bufferGraphics.drawImage(GameGraphics.images[20], 13, 199, 20);
    }

    bufferGraphics.drawImage(GameGraphics.images[21 + rightIcon], 143, 189, 20);
    bufferGraphics.drawImage(GameGraphics.images[20], 152, 199, 20);
  }

  public final void updateHoleStrokesRecord()
  {
    displayHole = holeIndex;
    // displayHole is clamped to the last row, hole index 17.
    if (displayHole > 17)
    {
      displayHole = 17;
    }

    holeStrokes[holeIndex] = GolfHole.strokes;

    // Score relative to par. With par 4 and 6 strokes it is 2, stored in bestStrokes as 2 - 117 =
    // -115.
    byte strokes = (byte) (holeStrokes[holeIndex] - holePar[holeIndex]);

    // Best scores are stored offset by -117
    if (bestStrokes[holeIndex] == -128
        || (bestStrokes[holeIndex] + 117) > strokes)
    {
      bestStrokes[holeIndex] = (byte) (strokes - 117);
    }

    saveRecords();

    totalPar = 0;
    totalStrokes = 0;
    totalOver = 0;
    totalBest = 0;

    // Par is summed over all 18 holes, strokes and over-par only up to the current hole, and best
    // over every hole that has a best score.
    for (byte i = 0; i < 18; i++)
    {
      totalPar += holePar[i];

      if (i <= holeIndex)
      {
        totalStrokes += holeStrokes[i];
        totalOver += (holeStrokes[i] - holePar[i]);
      }

      if (bestStrokes[i] != -128)
      {
        totalBest += (bestStrokes[i] + 117);
      }
    }
  }

  private void handleScorecardKey(int key)
  {
    // While the completion box is up, any key only removes it and blanks the buffer.
    if (courseComplete)
    {
      courseComplete = false;

      bufferGraphics.setColor(0);
      bufferGraphics.fillRect(0, 0, 176, 208);

      return;
    }

    // The left keys step back one row. At row 0 the row does not move and sound 6 plays.
    if (key == keyLeft
        || key == -1
        || key == -3)
    {
      if (displayHole == 0)
      {
        Sfx.playMusic(6);

        return;
      }

      displayHole--;
      Sfx.playSfx(4);

      return;
    }
    
    // The right keys step forward one row, up to row 17.
    if (key == keyRight
        || key == -2
        || key == -4)
    {
      if (displayHole == 17)
      {
        Sfx.playMusic(6);

        return;
      }

      Sfx.playSfx(5);
      displayHole++;

      return;
    }

    // Handle everything else as back
    if (scorecardMode == 3)
    {
      if (holeIndex < 17)
      {
        GameGraphics.drawSprite(holeMarkerSprite,
                                holeMarkerSprite[4],
                                holeMarkerSprite[5],
                                GameGraphics.images[12]);

        mapAnimating = true;
        stageStartTime = System.currentTimeMillis();
        mapStage = 0;
        screenState = 3;

        System.gc();

        return;
      }

      // Otherwise the game returns to the title with the menu variant that matches musicOn.
      if (!musicOn)
      {
        OptionsMenu.setMenu(0);
      }
      else
      {
        OptionsMenu.setMenu(1);
      }

      screenState = 2;
      holeIndex = 0;

      return;
    }

    if (!musicOn)
    {
      OptionsMenu.setMenu(0);
    }
    else
    {
      OptionsMenu.setMenu(1);
    }

    screenState = 2;
  }

  protected final void handleHeldKey()
  {
    // In play state 0 a held key feeds GolfHole.handleInput once per painted frame, until
    // keyReleased clears keyHeld.
    if (keyHeld == -100)
    {
      return;
    }

    if (screenState == 0)
    {
      GolfHole.handleInput();

      return;
    }
  }

  protected final void keyReleased(int keyCode)
  {
    if (screenState == 0)
    {
      GolfHole.resetAim();
    }

    pressedKey = -100;
    // keyState -1 records that a key was released. updateMenu and updateHoleEnd act on option 17
    // only in that case.
    keyState = -1;
    keyHeld = -100;
  }

  protected final void keyPressed(int key)
  {
    pressedKey = key;

    // Key code -12 saves and sets quit in any state. Handling then continues as for any other key.
    if (key == -12)
    {
      saveRecords();

      quit = true;
    }

    if (screenState == 9)
    {
      quit = true;
    }

    // The profile chooser takes every key while it is on its own screen.
    if (screenState == 16 && pressedKey != -100)
    {
      handleMenuKey();
      pressedKey = -100;

      return;
    }

    // In the pause menu and the hole-end menu, the chooser takes the keys while it is open.
    // Everything else is routed by screenState.
    if ((screenState != 4 && screenState != 14)
         || menuMode < 0)
    {
      lastInputTime = System.currentTimeMillis();

      keyHeld = -100;

      hideMessage();
      hideMessage();

      switch(screenState)
      {
        case 0:
        {
          keyState = 0;
          GolfHole.dispatchKey(key);
          // Recorded so that handleHeldKey keeps feeding GolfHole while the key stays down.
          keyHeld = key;
        }
        return;

        case 1:
        {
          keyState = 0;
          GolfGame.handleKey(key);
        }
        return;

        case 2:
        {
          keyState = 0;

          // While the title menu is closed, any key acts as key -7 for OptionsMenu.
          if (!OptionsMenu.menuOpen)
          {
            OptionsMenu.handleKey(-7);
          }
          else
          {
            OptionsMenu.handleKey(key);
          }
        }
        return;

        case 3:
        {
          handleKey(key);

          return;
        }

        case 4:
        {
          OptionsMenu.handleKey(key);
        }
        return;

        case 5:
        {
          handleScorecardKey(key);

          return;
        }

        // Credits pages
        case 6:
        {
          // On the credits, key -7 moves to page 1 and from there back to the title; key -6 goes
          // back one page, and the select keys leave at once.
          if (key == -7)
          {
            if (menuPage < 1)
            {
              menuPage++;
            }
            else
            {
              menuPage = 0;
              screenState = 2;
            }
          }
          else
          {
            if (key == -6)
            {
              if (menuPage > 0)
              {
                menuPage--;
              }
            }
            else
            {
              if (key == -5
                  || key == keySelect
                  || key == keySelectAlt)
              {
                menuPage = 0;
                screenState = 2;
              }
            }
          }
        }
        return;

        case 7:
        {
          Aim.navigate(key);

          // Once Aim's selection leaves 0..optionCount-1, the Aim pages close and the game returns
          // to the screen saved in returnState.
          if (Aim.selected >= Aim.optionCount
              || Aim.selected < 0)
          {
            screenState = returnState;

            followBall();
            lastInputTime = System.currentTimeMillis();

            return;
          }
        }
        return;

        case 13:
        {
          // On the low-memory screen any key draws the background and returns to loading state 12,
          // which reruns loadImages including the record check.
          bufferGraphics.setClip(0, 0, 176, 208);
          bufferGraphics.clipRect(0, 0, viewport[2], viewport[3]);
          bufferGraphics.drawImage(GameGraphics.images[1], 0 - viewport[0], 0 - viewport[1], 20);
          bufferGraphics.setClip(0, 0, 176, 208);
          bufferGraphics.clipRect(0, 0, 176, 208);

          screenState = 12;
        }
        return;

        case 14:
        {
          OptionsMenu.handleKey(key);
        }
        return;
      }

      return;
    }

    handleMenuKey();
  }

  public final void openSelectMenu()
  {
    GolfHole.resetAim();
    selectOptionMenu();

    // Switches to the hole view with a blinking SELECT CLUB prompt and a help hint. Profile 2
    // shows key 5 in the hint, and every other profile shows key 0.
    screenState = 0;

    setMessage(0, "SELECT", 1, 70);
    setMessage(1, "CLUB", 1, 92);

    if (profile == 2)
    {
      setMessage(2, "PRESS 5 FOR HELP", 0, 118);
    }
    else
    {
      setMessage(2, "PRESS 0 FOR HELP", 0, 118);
    }

    // The menu cursor is moved only when OptionsMenu allows it.
    if (OptionsMenu.moveAllowed)
    {
      OptionsMenu.setCursor((byte) 6);
    }

    GolfHole.cursorSprite[6] = 1;

    GameGraphics.drawSprite(GolfHole.cursorSprite,
                            GolfHole.cursorSprite[4],
                            GolfHole.cursorSprite[5],
                            GameGraphics.images[12]);
  }

  public final void openShootPrompt()
  {
    // The shot is reset at the ball's position before the shot screen, state 1, is shown.
    GolfGame.resetShot(GolfShotController.ballPos);
    selectOptionMenu();

    setMessage(0, "SHOOT!", 1, 80);

    if (profile == 2)
    {
      setMessage(1, "PRESS 5 FOR HELP", 0, 107);
    }
    else
    {
      setMessage(1, "PRESS 0 FOR HELP", 0, 107);
    }

    screenState = 1;

    if (OptionsMenu.moveAllowed)
    {
      OptionsMenu.setCursor((byte) 5);
    }
  }

  final void enterHoleSelect()
  {
    // Starts the map at the saved progress hole. Stage 2 waits 2 s and then loads that hole.
    final byte savedHole = bestStrokes[18];

    selectedHole = savedHole;
    displayHole = savedHole;
    holeIndex = savedHole;

    holeMarkerSprite[4] = holeX[holeIndex];
    holeMarkerSprite[5] = holeY[holeIndex];

    GameGraphics.drawSprite(holeMarkerSprite,
                            holeMarkerSprite[4],
                            holeMarkerSprite[5],
                            GameGraphics.images[12]);

    mapAnimating = true;
    mapStage = 2;
    stageStartTime = System.currentTimeMillis();
    screenState = 3;

    selectOptionMenu();

    // The tutorial runs only when the map starts at hole 0 and byte 19 is still 0. The flag is set
    // in memory here and reaches the store with the next save.
    if (holeIndex == 0 && bestStrokes[19] == 0)
    {
      bestStrokes[19] = 1;

      GolfHole.tutorialDone = false;
      tutorial = true;
      newRecord = false;
    }
    else
    {
      tutorial = false;
    }

    System.gc();
  }

  // Title screen
  private void updateTitle()
  {
    // The title draws the background, the animated scene and the menu each frame, and acts only
    // once OptionsMenu reports a selection.
    final long now = System.currentTimeMillis();

    bufferGraphics.setClip(0, 0, 176, 208);
    bufferGraphics.clipRect(0, 0, viewport[2], viewport[3]);
    bufferGraphics.drawImage(GameGraphics.images[1], 0 - viewport[0], 0 - viewport[1], 20);
    bufferGraphics.setClip(0, 0, 176, 208);
    bufferGraphics.clipRect(0, 0, 176, 208);

    scene.advance(now);
    scene.draw(bufferGraphics, GameGraphics.images[12]);

    OptionsMenu.drawMenu();

    if (!OptionsMenu.selectionMade)
    {
      return;
    }

    switch(OptionsMenu.getSelectedSlot())
    {
      case 0:
      {
        // Slot 0 continues a course when the saved progress is at most 17. A finished course
        // starts over with its strokes cleared.
        if (bestStrokes[18] <= 17)
        {
          courseMode = 1;
        }
        else
        {
          courseMode = 0;
          resetStrokes();
        }

        // A continued course is started with the view, club, shoot and tree help marked as already
        // shown.
        viewHelpShown = true;
        clubHelpShown = true;
        shootHelpShown = true;

        GolfHole.treesHelpShown = true;

        enterHoleSelect();
      }
      return;

      case 1:
      {
        courseMode = 0;
        resetStrokes();

        enterHoleSelect();
      }
      break;

      case 2:
      {
        // Practice
        courseMode = 2;

        holeIndex = 0;

        holeMarkerSprite[4] = holeX[0];
        holeMarkerSprite[5] = holeY[0];

        mapAnimating = false;

        GolfHole.loadHole(holeIndex);

        returnState = 0;

        selectOptionMenu();

        screenState = 0;
        tutorial = true;
        newRecord = true;
        GolfHole.tutorialDone = false;

        System.gc();
      }
      return;

      case 3:
      {
        totalPar = 0;
        totalStrokes = 0;
        totalOver = 0;
        totalBest = 0;

        // Title scorecard totals: strokes and over-par count only holes that have strokes
        // recorded, unlike the totals in updateHoleStrokesRecord.
        for (byte i = 0; i < 18; i++)
        {
          totalPar += holePar[i];

          if (bestStrokes[i] != -128)
          {
            totalBest += bestStrokes[i] + 117;
          }

          if (holeStrokes[i] != -128)
          {
            totalStrokes += holeStrokes[i];
            totalOver += (holeStrokes[i] - holePar[i]);
          }
        }

        scorecardMode = 2;
        needsRedraw = false;

        // Focuses the last completed hole. With progress 5, rows for holes 1..9 are shown, hole 5
        // is highlighted, and strokes appear for holes 1..5.
        if (bestStrokes[18] > 0)
        {
          displayHole = (byte) (bestStrokes[18] - 1);
          playedHole = displayHole;

          if (displayHole > 17)
          {
            displayHole = 17;
          }
        }
        else
        {
          displayHole = 0;
          playedHole = 0;
        }

        screenState = 5;

        bufferGraphics.setColor(0);
      }
      break;

      case 4:
      {
        // The toggled setting is saved at once, and the menu is reopened in its matching variant.
        musicOn = !musicOn;
        saveRecords();

        showOptionMenu();
      }
      break;

      case 6:
      {
        quit = true;
      }
      break;

      // Slot 7 opens the Aim pages on a black screen, with the title recorded as the screen to
      // return to.
      case 7:
      {
        returnState = 2;
        Aim.selected = 0;
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, 176, 208);
        screenState = 7;
      }
      break;

      case 8:
      {
        screenState = 6;
      }
      break;

      case 9:
      {
        // Slot 9 enters practice through the map without animation, so the marker follows
        // holeIndex.
        courseMode = 2;

        holeIndex = 0;

        holeMarkerSprite[4] = holeX[0];
        holeMarkerSprite[5] = holeY[0];

        mapAnimating = false;

        screenState = 3;

        System.gc();
      }
      break;

      case 10:
      {
        enterMenu(true);
      }
      break;
    }

    OptionsMenu.resetSelection();
  }

  public final void resumeHoleSelect()
  {
    // Puts the map marker on the current hole and shows the map without animation.
    holeMarkerSprite[4] = holeX[holeIndex];
    holeMarkerSprite[5] = holeY[holeIndex];

    GameGraphics.drawSprite(holeMarkerSprite,
                            holeMarkerSprite[4],
                            holeMarkerSprite[5],
                            GameGraphics.images[12]);

    mapAnimating = false;
    screenState = 3;

    System.gc();
  }

  // In-game pause menu
  private void updateMenu()
  {
    // The pause menu redraws the scene it interrupted underneath itself, then draws its own menu
    // or the profile chooser over it.
    if (returnState == 0)
    {
      GolfHole.update();
    }
    else
    {
      if (returnState == 1)
      {
        GolfGame.drawScene();
      }
    }

    if (menuMode == 0 || menuMode == 1)
    {
      drawMenu();

      return;
    }

    OptionsMenu.drawMenu();

    if (!OptionsMenu.selectionMade)
    {
      return;
    }

    switch(OptionsMenu.getSelectedOption())
    {
      // On/off
      case  1:
      case  2:
      {
        // Options 1 and 2 toggle music, and selectOptionMenu picks the menu variant for the new
        // setting.
        musicOn = !musicOn;

        selectOptionMenu();
      }
      break;

      case  3:
      {
        // Resume goes back to the interrupted screen and closes the menu.
        screenState = returnState;

        openPrompt();

        OptionsMenu.menuOpen = false;
      }
      break;

      case  4:
      {
        quit = true;
      }
      break;

      case  6:
      {
        showOptionMenu();

        screenState = 2;
      }
      break;

      case  7:
      {
        openSelectMenu();

        followBall();

        // Setting the clock back by 200 ms with the message hidden makes the first blink toggle
        // fire after 150 ms instead of 350 ms.
        blinkTime = System.currentTimeMillis() - 200;
        blinkOn = false;

        GolfHole.syncAim();
      }
      break;

      case  9:
      {
        openShootPrompt();

        GolfHole.syncAim();

        GolfGame.phase = GolfGame.PHASE_AWAITING;

        followBall();

        blinkTime = System.currentTimeMillis() - 200;
        blinkOn = false;
      }
      break;

      case 10:
      {
        Aim.selected = 0;

        screenState = 7;

        // Aim pages opened away from play get a screen cleared with colour 1.
        if (returnState != 0
            && returnState != 1)
        {
          bufferGraphics.setColor(1);
          bufferGraphics.fillRect(0, 0, 176, 208);
        }
      }
      break;

      case 11:
      {
        // Option 11 switches GolfHole between phases 4 and 5, moves the ball to the view position,
        // and shows the VIEW COURSE prompt.
        if (GolfHole.phase == 4)
        {
          GolfHole.phase = 5;
        }
        else if (GolfHole.phase == 5)
        {
          GolfHole.phase = 4;
        }

        GolfHole.ballPos.x = GolfHole.viewPos.x;
        GolfHole.ballPos.y = GolfHole.viewPos.y;
        GolfHole.aimPoint.y = GolfHole.viewPos.y;

        setMessage(0, "VIEW", 1, 70);
        setMessage(1, "COURSE", 1, 92);

        if (profile == 2)
        {
          setMessage(2, "PRESS 5 FOR HELP", 0, 118);
        }
        else
        {
          setMessage(2, "PRESS 0 FOR HELP", 0, 118);
        }

        screenState = 0;
      }
      break;

      case 17:
      {
        // The profile chooser opens over the menu only after a key release, because keyReleased
        // sets keyState to -1 and key presses reset it to 0.
        if (keyState == -1)
        {
          enterMenu(false);
        }
      }
      break;
    }

    OptionsMenu.resetSelection();
  }

  private void updateHoleEnd()
  {
    // Hole-end menu over the map. State 14 has already drawn the board and menu, and this method
    // acts on the choice.
    if (menuMode == 0 || menuMode == 1)
    {
      drawMenu();

      return;
    }

    if (!OptionsMenu.selectionMade)
    {
      return;
    }

    switch(OptionsMenu.getSelectedOption())
    {
      case  1:
      case  2:
      {
        musicOn = !musicOn;

        if (musicOn)
        {
          OptionsMenu.setMenu(13);
        }
        else
        {
          OptionsMenu.setMenu(14);
        }

        // Restarts the stage timer so that the time spent in the menu is not counted toward a
        // running map stage.
        stageStartTime = System.currentTimeMillis();
      }
      break;

      case  3:
      {
        screenState = 3;
        stageStartTime = System.currentTimeMillis();
      }
      break;

      case  4:
      {
        quit = true;
      }
      break;

      case  6:
      {
        if (!musicOn)
        {
          OptionsMenu.setMenu(0);
        }
        else
        {
          OptionsMenu.setMenu(1);
        }

        screenState = 2;
      }
      break;

      case  16:
      {
        // Advance to the next hole
        if (mapStage == 0)
        {
          holeIndex++;

          if (courseMode != 2)
          {
            bestStrokes[18] = holeIndex;
            saveRecords();
          }

          holeMarkerSprite[4] = holeX[holeIndex];
          holeMarkerSprite[5] = holeY[holeIndex];
        }

        Sfx.playMusic(3);

        returnState = 0;

        selectOptionMenu();
        System.gc();

        selectedHole = holeIndex;
        displayHole = holeIndex;

        // Starting hole 0 while byte 19 is still 0 turns on the tutorial and sets the flag in
        // memory.
        if (holeIndex == 0 && bestStrokes[19] == 0)
        {
          bestStrokes[19] = 1;

          tutorial = true;
          newRecord = false;
          GolfHole.tutorialDone = false;
        }

        GolfHole.loadHole(holeIndex);

        screenState = 0;
      }
      break;

      case 17:
      {
        if (keyState == -1)
        {
          enterMenu(false);
        }
      }
      break;
    }

    OptionsMenu.resetSelection();
  }

  final void selectOptionMenu()
  {
    // Menus 11 and 12 serve the hole view and 9 and 10 the shot screen, each split by musicOn. Any
    // other returnState leaves the menu as it is.
    if (returnState == 0)
    {
      if (musicOn)
      {
        OptionsMenu.setMenu(11);

        return;
      }
      OptionsMenu.setMenu(12);

      return;
    }

    if (returnState == 1)
    {
      if (musicOn)
      {
        OptionsMenu.setMenu(9);

        return;
      }
      OptionsMenu.setMenu(10);
    }
  }

  /**
   * Wind strength 0..7 as shown on the HUD; it is 5 on hole index 17.
   */
  byte windSpeed;

  public final void randomizeWind()
  {
    Random r = new Random();

    // The random value is made non-negative, and its remainder mod 8 selects one of eight
    // directions. Hole index 17 always uses direction 1.
    int angleIndex = r.nextInt();
    if (angleIndex < 0)
    {
      angleIndex = -angleIndex;
    }

    int direction = angleIndex % 8;

    if (holeIndex == 17)
    {
      direction = 1;
    }

    // The arrow cells are stacked 21 pixels apart in image 2. Direction 3 uses the cell at y = 63,
    // with a wind angle of 135.
    arrowSprite = GameGraphics.makeSpriteInfo(0, 0 + (direction * 21), 21, 21);
    arrowSprite[4] = 154;
    arrowSprite[5] = 1;

    // Wind direction in steps of 45 degrees
    int angle = direction * 45;

    int roll = 0;

    // No random wind strength in the tutorial
    if (!tutorial && (roll = r.nextInt()) < 0)
    {
      roll = -roll;
    }

    if (holeIndex == 17)
    {
      roll = 5;
    }

    int speed = roll % 8;

    windSpeed = (byte) speed;

    // The trig entries are scaled by twice the speed. Hole index 17 has speed 5, so the drift is
    // 10 × cos and 10 × sin of the angle.
    int strength = speed << 1;

    driftX = strength * GameGraphics.cosTable[angle];
    driftY = strength * GameGraphics.sinTable[angle];
  }

  private boolean updateSelectScreen()
  {
    if (mapAnimating)
    {
      // Stage 0 waits 2 s after a finished hole, then moves holeIndex to the next hole and passes
      // to stage 1.
      if (mapStage == 0)
      {
        if (System.currentTimeMillis() - stageStartTime >= 2000)
        {
          mapStage = 1;
          stageStartTime = System.currentTimeMillis();
          holeIndex++;
        }
      }
      else
      {
        if (mapStage == 2)
        {
          // Stage 2 waits 2 s on the new hole, then loads it, saves progress outside practice and
          // starts play.
          if (System.currentTimeMillis() - stageStartTime >= 2000)
          {
            displayHole = holeIndex;

            GolfHole.loadHole(holeIndex);

            returnState = 0;

            selectOptionMenu();

            if (courseMode != 2)
            {
              bestStrokes[18] = holeIndex;
              saveRecords();
            }

            screenState = 0;
          }
        }
      }
    }

    // Without animation the marker follows holeIndex every frame, so the left and right keys move
    // it. In stage 1 it moves once, and stage 2 starts.
    boolean placeMarker = (mapAnimating
      && mapStage == 1)
      || !mapAnimating;

    if (placeMarker)
    {
      holeMarkerSprite[4] = holeX[holeIndex];
      holeMarkerSprite[5] = holeY[holeIndex];

      if (mapAnimating)
      {
        mapStage = 2;
        stageStartTime = System.currentTimeMillis();
      }
    }

    drawCourse();

    // Always returns true.
    return true;
  }

  private void drawCourse()
  {
    drawBoard();

    // Blinking hole marker
    animFrame++;
    if (animFrame < 5)
    {
      GameGraphics.drawSprite(holeMarkerSprite,
                              holeMarkerSprite[4],
                              holeMarkerSprite[5],
                              GameGraphics.images[12]);
    }
    else if (animFrame > 10)
    {
      animFrame = 0;
    }

    OptionsMenu.drawMenu();

    // In practice mode a first-visit intro card covers the map. After that, a tutorial card is
    // shown while showTutorial holds.
    if (courseMode == 2)
    {
      if (!introShown)
      {
        for (int i = 0; i < 9; i++)
        {
          for (int j = 0; j < 10; j++)
          {
            GameGraphics.drawSprite(Aim.tileSprite,
                                    (short) (16 + (i * 16)),
                                    (short) (13 + (j * 16)),
                                    GameGraphics.images[4]);
          }
        }

        GameGraphics.drawSmallText("PRACTICE", -1, 22);

        GameGraphics.drawSprite(Aim.keySprite, (short) 39, (short) 81, GameGraphics.images[12]);
        GameGraphics.drawSprite(Aim.keySprite, (short) 120, (short) 81, GameGraphics.images[12]);
        GameGraphics.drawSprite(Aim.keySprite, (short) 31, (short) 148, GameGraphics.images[12]);

        GameGraphics.drawText("CHANGE", -1, 99);
        GameGraphics.drawText("HOLE", -1, 111);
        GameGraphics.drawText("SELECT", -1, 152);

        // The key labels on the intro card follow the profile: profile 2 gets one set of digits
        // and every other profile another.
        if (profile == 2)
        {
          GameGraphics.drawText("2", 43, 84);
          GameGraphics.drawText("9", 124, 84);
          GameGraphics.drawText("*", 35, 151);
        }
        else
        {
          GameGraphics.drawText("4", 43, 84);
          GameGraphics.drawText("6", 124, 84);
          GameGraphics.drawText("5", 35, 151);
        }

        Aim.iconSprite = GameGraphics.makeRect(0, 84, 21, 21);
        GameGraphics.drawSprite(Aim.iconSprite, (short) 37, (short) 104, GameGraphics.images[2]);

        Aim.iconSprite = GameGraphics.makeRect(0, 0, 21, 21);
        GameGraphics.drawSprite(Aim.iconSprite, (short) 124, (short) 104, GameGraphics.images[2]);

        return;
      }

      if (showTutorial)
      {
        for (int i = 0; i < 9; i++)
        {
          for (int j = 0; j < 10; j++)
          {
            GameGraphics.drawSprite(Aim.tileSprite,
                                    (short) (16 + (i * 16)),
                                    (short) (13 + (j * 16)),
                                    GameGraphics.images[4]);
          }
        }

        GameGraphics.drawSmallText("PRACTICE", -1, 22);
        GameGraphics.drawText("SELECT", -1, 93);
        GameGraphics.drawText("HOLE 1 FOR", -1, 105);
        GameGraphics.drawText("THE TUTORIAL", -1, 117);
      }
    }
  }

  private void handleKey(int key)
  {
    // While the map animates, only key -7 passes through.
    if (mapAnimating
        && key != -7)
    {
      return;
    }

    // In practice the first key dismisses the intro card and the next dismisses the tutorial card;
    // neither key does anything else.
    if (!introShown
        && courseMode == 2)
    {
      introShown = true;

      return;
    }

    if (showTutorial)
    {
      showTutorial = false;

      return;
    }

    // The left keys select the previous hole, stopping at hole index 0 with sound 6.
    if (key == -3
        || key == keyDigit2
        || key == keyDigit3
        || key == keyDigit4)
    {
      if (holeIndex == 0)
      {
        Sfx.playMusic(6);

        return;
      }

      holeIndex--;
      Sfx.playSfx(4);

      return;
    }
    // The right keys select the next hole, stopping at hole index 17.
    if (key == -4
        || key == keyFire
        || key == keyStart
        || key == keyOption)
    {
      if (holeIndex == 17)
      {
        Sfx.playMusic(6);

        return;
      }

      holeIndex++;
      Sfx.playSfx(5);

      return;
    }
    // Confirming starts the selected hole in the hole view, and turns on the tutorial first when
    // it is hole 0 and byte 19 is 0.
    if (key == -5
        || key == keySelect
        || key == keySelectAlt)
    {
      Sfx.playMusic(3);

      returnState = 0;

      selectOptionMenu();
      System.gc();

      selectedHole = holeIndex;
      displayHole = holeIndex;

      if (holeIndex == 0 && bestStrokes[19] == 0)
      {
        bestStrokes[19] = 1;

        tutorial = true;
        newRecord = false;
        GolfHole.tutorialDone = false;
      }

      GolfHole.loadHole(holeIndex);

      screenState = 0;

      return;
    }

    // Key -7 opens the hole-end menu, state 14, in the variant for the current music setting.
    if (key == -7)
    {
      screenState = 14;

      if (!musicOn)
      {
        OptionsMenu.setMenu(14);
      }
      else
      {
        OptionsMenu.setMenu(13);
      }

      OptionsMenu.handleKey(key);
      if (OptionsMenu.moveAllowed)
      {
        OptionsMenu.setCursor((byte) 0);
      }

      OptionsMenu.resetSelection();
    }
  }

  public final void followBall()
  {
    // Only for terrain type 4 is the shot meter placed at the shot start plus the ball offset,
    // relative to the hole origin, minus 3. With start x 100, offset 5 and hole x 40, it goes to x
    // 62.
    if (GolfShotController.terrainType == 4)
    {
      int startX = GolfShotController.shotStartPos.x
                   + GolfShotController.ballOffsetX
                   - GolfHole.holeX;

      int startY = GolfShotController.shotStartPos.y
                   + GolfShotController.ballOffsetY
                   - GolfHole.holeY;

      GolfShotController.shotMeter.setPosition((short) (startX - 3),
                                               (short) (startY - 3));
    }
  }

  public final void drawHelpIcons()
  {
    int leftIcon;
    int rightIcon;

    int yOffset = 0;

    leftIcon = -1;
    rightIcon = -1;

    // Aim page 0 shows only the forward icon, pages 1 and 2 show both icons, and page 3 uses the
    // last icon on the right.
    switch(Aim.selected)
    {
      case 0 :
      {
        leftIcon = -1;
        rightIcon = 1;
      }
      break;

      case 1 :
      case 2 :
      {
        leftIcon = 0;
        rightIcon = 1;
      }
      break;

      case 3 :
      {
        leftIcon = 0;
        rightIcon = 2;
      }
      break;
    }

    // Icons appear only while a page is selected and Aim is not armed. They are raised 21 pixels
    // unless the pages were opened from the title.
    if ((Aim.selected != -1) && !Aim.armed)
    { 
      if (returnState != 2)
      {
        yOffset = 21;
      }

      if (leftIcon != -1)
      {
        bufferGraphics.drawImage(GameGraphics.images[21 + leftIcon],
                                 4,
                                 189 - yOffset,
                                 20);

        bufferGraphics.drawImage(GameGraphics.images[20],
                                 13,
                                 199 - yOffset,
                                 20);
      }

      bufferGraphics.drawImage(GameGraphics.images[21 + rightIcon],
                               143,
                               189 - yOffset,
                               20);

      bufferGraphics.drawImage(GameGraphics.images[20],
                               152,
                               199 - yOffset,
                               20);
    }
  }

  public final void drawSoftKey()
  {
    int zoomed = 0;

    // Image 19 is used while the chooser is open or the options menu is open; otherwise image 18
    // is used and a pending menu selection is cleared.
    if (optionIndex == -1)
    {
      zoomed = 1;
    }
    else
    {
      if (OptionsMenu.menuOpen)
      {
        zoomed = 1;
      }
    }

    if (zoomed == 0)
    {
      OptionsMenu.selectionMade = false;
    }

    int yOffset = 0;

    // The icon is raised 21 pixels on every screen except the title, the chooser, the hole-end
    // menu and the practice map.
    if (screenState != 2
        && screenState != 16
        && screenState != 14)
    {
      if (screenState != 3
          || (screenState == 3
              && courseMode != 2))
      {
        yOffset = 21;
      }
    }

    // Clipped to the 30×17 corner area and then reset to the whole screen.
    bufferGraphics.setClip(143, 189 - yOffset, 30, 17);
    bufferGraphics.drawImage(GameGraphics.images[18 + zoomed],
                             143,
                             189 - yOffset,
                             20);

    bufferGraphics.drawImage(GameGraphics.images[20],
                             152,
                             199 - yOffset,
                             20);

    bufferGraphics.setClip(0, 0, 176, 208);
  }

  final void drawSplash()
  {
    if ((System.currentTimeMillis() - blinkTime) < 2000)
    {
      bufferGraphics.setClip(0, 0, 176, 208);
      bufferGraphics.clipRect(0, 0, 176, 208);

      bufferGraphics.setColor(0xBB3FBE);
      bufferGraphics.fillRect(0, 0, 176, 208);

      bufferGraphics.setColor(255, 255, 255);
      bufferGraphics.setFont(Font.getFont(64, 1, 8));

      bufferGraphics.drawString("(c) 2002  BLUEHILL", 38, 20, 20);
      bufferGraphics.drawString("GAMES", 44, 36, 20);
      bufferGraphics.drawString("ALL RIGHTS RESERVED.", 27, 57, 20);
      bufferGraphics.drawString("THE LOGO AND THE", 38, 95, 20);
      bufferGraphics.drawString("CHARACTER OF RAYMAN", 24, 111, 20);
      bufferGraphics.drawString("ARE TRADEMARKS OF", 31, 127, 20);
      bufferGraphics.drawString("BLUEHILL GAMES.", 16, 143, 20);

      bufferGraphics.drawImage(GameGraphics.images[11], 57, 170, 20);

      return;
    }

    // Ask for the phone profile on first launch
    if (firstRun)
    {
      enterMenu(true);

      return;
    }

    showOptionMenu();
    openPrompt();

    OptionsMenu.menuOpen = false;

    screenState = 2;
  }

  private void drawScorecard()
  {
    int rowY;
    byte firstHole;

    // selectedHole is reset to 0 here, so the strokes column prints only for holes up to
    // playedHole, and only once progress is above 0.
    selectedHole = 0;

    if (!scorecardVisible)
    {
      return;
    }

    bufferGraphics.setColor(0x6BFF52);
    bufferGraphics.fillRect(0, 0, 176, 208);

    GameGraphics.drawSmallText("SCORECARD", -1, 7);

    GameGraphics.drawText("PAR", 30, 40);
    GameGraphics.drawText("YOU", 64, 40);
    GameGraphics.drawText("OVER", 98, 40);
    GameGraphics.drawText("BEST", 139, 40);

    rowY = 57;

    // Nine rows are visible at a time
    firstHole = 0;
    byte lastHole = 8;

    if (displayHole > 8)
    {
      firstHole = (byte) (displayHole - 8);

      if (displayHole == 18)
      {
        lastHole = 18;
      }
      else
      {
        lastHole = displayHole;
      }
    }

    byte i = firstHole;
    while(i <= lastHole)
    {
      // When scrolled, the white strip at y = 175 sits behind the bottom row (57 + 8 × 15 − 2) and
      // marks the focused hole. Otherwise the focused row gets its own strip.
      if (displayHole > 8
          && i == (displayHole - 1))
      {
        bufferGraphics.setColor(0xFFFFFF);
        bufferGraphics.fillRect(0, 175, 176, 15);
      }
      else if (i == displayHole
               || (displayHole == 0 && i == 0))
      {
        bufferGraphics.setColor(0xFFFFFF);
        bufferGraphics.fillRect(0, rowY - 2, 176, 15);
      }

      GameGraphics.drawText(new StringBuffer("").append(i + 1) + "", 1, rowY);
      GameGraphics.drawText(holePar[i] + "", 41, rowY);

      if (selectedHole <= i
          && i <= playedHole
          && bestStrokes[18] > 0)
      {
        GameGraphics.drawText(holeStrokes[i] + "", 74, rowY);
        GameGraphics.drawText(holeStrokes[i] - holePar[i] + "", 113, rowY);
      }
      else
      {
        GameGraphics.drawText("-", 74, rowY);
        GameGraphics.drawText("-", 113, rowY);
      }

      // Best scores are shown as over-par values, with the stored offset of -117 removed.
      if (bestStrokes[i] == -128)
      {
        GameGraphics.drawTextRightAligned("-", 170, rowY);
      }
      else
      {
        GameGraphics.drawTextRightAligned(new StringBuffer("").append(bestStrokes[i] + 117) + "", 170, rowY);
      }

      rowY += 15;
      i++;
    }

    GameGraphics.drawText("TOT.", 1, 194);
    GameGraphics.drawText(totalPar + "", 41, 194);
    GameGraphics.drawText(totalStrokes + "", 74, 194);
    GameGraphics.drawText(totalOver + "", 113, 194);
    GameGraphics.drawTextRightAligned(totalBest + "", 170, 194);

    if (courseComplete)
    {
      bufferGraphics.setColor(0xFFFFFF);
      bufferGraphics.fillRect(20, 80, 136, 53);

      GameGraphics.drawText("COURSE", -1, 85);
      GameGraphics.drawText("COMPLETED!", -1, 96);
      GameGraphics.drawText("YOUR SCORE IS", -1, 109);
      GameGraphics.drawText(totalOver + "", -1, 120);

      bufferGraphics.setColor(0);
      bufferGraphics.drawRect(20, 80, 136, 53);
    }
  }

  // Main menu variant depends on music and sound settings
  final void showOptionMenu()
  {
    // The four main-menu ids cover each combination of music and sound. Title music 7 then starts.
    if (musicOn)
    {
      if (soundOn)
      {
        OptionsMenu.setMenu(1);
      }
      else
      {
        OptionsMenu.setMenu(8);
      }
    }
    else
    {
      if (soundOn)
      {
        OptionsMenu.setMenu(0);
      }
      else
      {
        OptionsMenu.setMenu(7);
      }
    }

    Sfx.playMusic(7);
  }

  /**
   * The ticker text and the visible window of at most 26 characters cut from it.
   */
  String scrollText;
  String scrollBuffer;

  boolean scrolling = false;
  long scrollTime;
  byte scrollPos;

  public final void setScrollText(String text)
  {
    scrollText = text;

    // Long text starts with its first 26 characters. Shorter text is shown whole, and the ticker
    // rotates it.
    if (scrollText.length() >= 26)
    {
      scrollBuffer = scrollText.substring(0, 26);
      scrollPos = 25;
    }
    else
    {
      scrollBuffer = scrollText;
      scrollPos = (byte) (scrollText.length() - 1);
    }

    scrollTime = System.currentTimeMillis() + 250;
    scrolling = true;
  }

  public final void clearScroll()
  {
    scrolling = false;
    scrollText = null;
  }

  public final void drawScroll()
  {
    if (!scrolling)
    {
      return;
    }

    final long now = System.currentTimeMillis();

    // Every 250 ms the window drops its first character and appends the next one from the text,
    // wrapping to the start. With 30 characters, the first step appends character 26.
    if (now >= scrollTime)
    {
      scrollPos++;
      if (scrollPos >= scrollText.length())
      {
        scrollPos = 0;
      }

      scrollTime = now + 250;

      scrollBuffer = scrollBuffer.substring(1, scrollBuffer.length());

      scrollBuffer += scrollText.charAt(scrollPos);
    }

    // Lines are drawn in the current colour above and below the 12-pixel white band that holds the
    // text.
    bufferGraphics.drawLine(0, 0, 176, 0);
    bufferGraphics.drawLine(0, 13, 176, 13);

    bufferGraphics.setColor(0xFFFFFF);
    bufferGraphics.fillRect(0, 1, 176, 12);

    GameGraphics.drawText(scrollBuffer, 0, 2);
  }

  // Checks that the record store can be written
  public final boolean createRecords()
  {
    // Returns false, which leads to the low-memory screen, when opening or writing the store
    // fails.
    boolean result = true;
    RecordStore rs = null;
    RecordEnumeration re = null;

    try
    {
      byte[] data = new byte[40];

      rs = RecordStore.openRecordStore("RGMP", true);
      re = rs.enumerateRecords(null, null, false);

      if (re.hasNextElement())
      {
        // An existing record is written back with its own first 40 bytes, which checks that the
        // store still accepts writes.
        final int id = re.nextRecordId();
        rs.setRecord(id, rs.getRecord(id), 0, 40);
      }
      else
      {
        // With no record, the loaded data is stored in the same layout as saveRecords uses, except
        // that byte 39 stays 0.
        for (int i = 0; i < 20; i++)
        {
          data[i] = bestStrokes[i];
        }

        for (int i = 20; i < 38; i++)
        {
          data[i] = holeStrokes[i - 20];
        }

        data[38] = 0;

        if (musicOn)
        {
          data[38] |= 1;
        }
        if (soundOn)
        {
          data[38] |= 2;
        }

        rs.addRecord(data, 0, 40);

        while(re.hasNextElement())
        {
          rs.deleteRecord(re.nextRecordId());
        }
      }

      rs.closeRecordStore();

      System.gc();
    }
    catch(Exception exception)
    {
      closeStore(rs, re);
      result = false;
    }

    return result;
  }

  private static boolean loadHoleLayout()
  {
    try
    {
      // The resource has a 15-byte header, followed by 13 rows of 11 tile bytes read row by row.
      // Read errors are ignored.
      InputStream trackStream = new Object().getClass()
                                            .getResourceAsStream("/18.trn");

      trackStream.skip(15);

      holeLayout = new byte[13][11];
      for (int y = 0; y < 13; y++)
      {
        for (int x = 0; x < 11; x++)
        {
          holeLayout[y][x] = (byte) trackStream.read();
        }
      }

      trackStream.close();
    }
    catch(Exception exception)
    {
    }

    return true;
  }

  /**
   * Map positions of the 18 hole markers, indexed by hole index, with y running from the bottom of
   * the board (hole 1) toward the top.
   */
  short[] holeX = { 20, 47, 82, 119, 126,  92,  60,  37,  56,  86, 120, 102,  39,  41,  82, 114, 127,  97 };
  short[] holeY = {167, 184, 188, 180, 143, 139, 153, 126, 102, 111, 113,  90,  43,  17,  34,  28,   4,   2 };

  public final void drawBoard()
  {
    bufferGraphics.setClip(0, 0, 176, 208);
    bufferGraphics.clipRect(0, 0, 176, 208);

    // 16x16 tiles, four tiles per row in the tile image
    for (byte row = 0; row <= 12; row++)
    {
      for (byte col = 0; col <= 10; col++)
      {
        short tileX = (short) (col << 4);
        short tileY = (short) (row << 4);

        bufferGraphics.setClip(0, 0, 176, 208);
        bufferGraphics.clipRect(tileX, tileY, 16, 16);
        bufferGraphics.drawImage(GameGraphics.images[14],
                                 tileX - 0 - (holeLayout[row][col] % 4 << 4),
                                 tileY - 0 - (holeLayout[row][col] / 4 << 4),
                                 20);
      }
    }

    cursorSprite[4] = 73;
    cursorSprite[5] = 68;

    GameGraphics.drawSprite(cursorSprite,
                            cursorSprite[4],
                            cursorSprite[5],
                            GameGraphics.images[12]);

    for (int i = 0; i < 18; i++)
    {
      GameGraphics.drawSprite(ballSprite,
                              holeX[i],
                              holeY[i],
                              GameGraphics.images[12]);

      // One-digit numbers are placed 6 pixels in and two-digit numbers 4 pixels in, so both sit
      // inside the marker.
      if (i < 9)
      {
        GameGraphics.drawDigits((i + 1) + "", holeX[i] + 6, holeY[i] + 6, false);
      }
      else
      {
        GameGraphics.drawDigits((i + 1) + "", holeX[i] + 4, holeY[i] + 6, false);
      }
    }

    bufferGraphics.setClip(0, 0, 176, 208);
    bufferGraphics.setColor(0);
    bufferGraphics.drawRect(0, 0, 175, 207);
  }

  // Opens the phone profile selection
  final void enterMenu(boolean ownScreen)
  {
    // With its own screen the chooser draws the animated background. From the pause or hole-end
    // menu it draws over the current screen instead.
    drawBackground = ownScreen;

    if (ownScreen)
    {
      screenState = 16;
    }

    menuMode = 0;

    // The chooser opens on the current profile once one is set.
    if (profile != -1)
    {
      menuCursor = profile;
    }

    OptionsMenu.menuOpen = false;
    OptionsMenu.selectionMade = false;
    optionIndex = -1;
  }

  /**
   * Whether drawMenu paints the title background before the chooser panel.
   */
  static boolean drawBackground = true;

  final void drawMenu()
  {
    int textY;
    textY = 24;

    if (drawBackground)
    {
      final long now = System.currentTimeMillis();

      bufferGraphics.setClip(0, 0, 176, 208);
      bufferGraphics.clipRect(0, 0, viewport[2], viewport[3]);
      bufferGraphics.drawImage(GameGraphics.images[1], 0 - viewport[0], 0 - viewport[1], 20);

      scene.advance(now);

      scene.draw(bufferGraphics, GameGraphics.images[12]);
    }

    // Tile grid behind the chooser text, ten columns by nine rows.
    for (int j = 0; j < 10; j++)
    {
      for (int i = 0; i < 9; i++)
      {
        GameGraphics.drawSprite(Aim.tileSprite,
                                (short) (8 + (j * 16)),
                                (short) (16 + (i * 16)),
                                GameGraphics.images[4]);
      }
    }

    GameGraphics.drawSmallText("CHOOSE", -1, 24);

    textY += 25;

    GameGraphics.drawSmallText("PHONE", -1, 49);

    textY += 34;

    if (menuMode == 0)
    {
      for (int i = 0; i < 6; i++)
      {
        // Six profile names are listed; menuCursor mod 6 picks the highlighted row.
        if ((menuCursor % 6) == i)
        {
          bufferGraphics.setColor(0xFF6DFF);
          bufferGraphics.fillRect(8, textY - 2, 160, 14);
        }

        GameGraphics.drawText(PhoneModels.names[i], -1, textY);

        textY += 13;
      }

      return;
    }

    if (menuMode == 1)
    {
      GameGraphics.drawText(PhoneModels.names[menuCursor], -1, 109);

      GameGraphics.drawText("PROFILE SELECTED", -1, 122);
    }
  }

  final void openPrompt()
  {
    // Closes the chooser and marks the options menu open, so key routing and drawSoftKey follow
    // the menu.
    menuMode = -1;

    OptionsMenu.menuOpen = true;

    optionIndex = 0;
  }

  final void handleMenuKey()
  {
    // Choosing the phone profile
    if (menuMode == 0)
    {
      // Keys -2 and -1 move the cursor down and up, wrapping between 0 and 5.
      if (pressedKey == -2)
      {
        menuCursor++;

        if (menuCursor > 5)
        {
          menuCursor = 0;
        }

        return;
      }

      if (pressedKey == -1)
      {
        menuCursor--;

        if (menuCursor < 0)
        {
          menuCursor = 5;
        }

        return;
      }

      if (pressedKey == -5
          || pressedKey == -7
          || pressedKey == altKeyA
          || pressedKey == altKeyB)
      {
        // Profile 1 takes its value from RaymanGolf.platformCode instead of the cursor.
        if (menuCursor == 1)
        {
          profile = RaymanGolf.platformCode();
        }
        else
        {
          profile = menuCursor;
        }

        menuMode = 1;

        optionIndex = 0;
      }

      return;
    }

    // Profile confirmed
    if (menuMode == 1)
    {
      // A second confirm closes the chooser and applies the key map. Profile 0 adds 5 and 7 as
      // extra confirm keys for later visits.
      if (pressedKey == -7
          || pressedKey == -5
          || pressedKey == altKeyA
          || pressedKey == altKeyB)
      {
        openPrompt();
        setKeyMap();

        OptionsMenu.keyLayout = profile;

        if (profile == 0)
        {
          altKeyA = KEY_NUM5;
          altKeyB = KEY_NUM7;
        }
        else
        {
          altKeyA = -7;
          altKeyB = -7;
        }
      }

      return;
    }
  }

  // Key mapping for the selected phone profile
  final void setKeyMap()
  {
    // Profile 2 gets its own layout, and every other profile uses the 4/6/5 layout below.
    if (profile == 2)
    {
      keyLeft = KEY_NUM2;
      keyRight = KEY_NUM7;
      keyFire = KEY_NUM9;
      keyStart = KEY_NUM8;
      keyOption = KEY_NUM7;

      keyDigit2 = KEY_NUM2;
      keyDigit3 = KEY_NUM3;
      keyDigit4 = KEY_NUM4;
      keySelect = KEY_STAR;
      keySelectAlt = Canvas.KEY_POUND;
      keyHelp = KEY_NUM0;

      return;
    }

    keyLeft = KEY_NUM4;
    keyRight = KEY_NUM6;
    keyFire = KEY_NUM6;
    keyStart = KEY_NUM8;
    keyOption = KEY_NUM8;

    keyDigit2 = KEY_NUM4;
    keyDigit3 = KEY_NUM2;
    keyDigit4 = KEY_NUM2;
    keySelect = KEY_NUM5;
    keySelectAlt = KEY_NUM5;
    keyHelp = KEY_NUM3;
  }
}
