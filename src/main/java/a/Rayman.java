/*
 * Serves as the MIDlet entry point for the game. The constructor creates RMGame, and startApp
 * shows it, runs it on its own thread and does not return until that thread ends. It then clears
 * the display, turns the backlight off and destroys the application.
 */
package a;

import com.siemens.mp.game.Light;
import com.siemens.mp.io.File;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Rayman
    extends MIDlet {
  RMGame pGame = null;

  protected void destroyApp(boolean unconditional) {
    Display.getDisplay(this).setCurrent(null);
    this.notifyDestroyed();
    System.gc();
  }

  /**
   * Skips every non-digit character: "a1-2b3" gives 123, and null or a string with no digits gives
   * 0.
   */
  static long parseDigits(String digits) {
    long result = 0;
    if (digits == null) return 0;
    for (int i = 0; i < digits.length(); i++) {
      if (digits.charAt(i) >= '0' && digits.charAt(i) <= '9') {
        byte value = (byte) (digits.charAt(i) - '0');
        result *= 10;
        result += value;
      }
    }
    return result;
  }

  protected void pauseApp() {
    this.notifyPaused();
    return;
  }

  public Rayman() {
    pGame = new RMGame(this);
  }

  protected void startApp() {
    System.gc();

    try {
      File f = new File();
      // Opens and at once closes a file named "cct"; any exception is ignored.
      f.close(f.open("cct"));
    } catch (Exception e) {
    }

    Light.setLightOn();

    pGame.state = -1;
    try {
      Display.getDisplay(this).setCurrent(pGame);
      Thread t = new Thread(pGame);
      t.start();
      // Keeps startApp here until the game thread ends.
      while (t.isAlive())
        ;
      Display.getDisplay(this).setCurrent(null);
      t = null;
      pGame = null;

    } catch (Exception e) {
    }

    Light.setLightOff();
    this.destroyApp(true);
  }
}
