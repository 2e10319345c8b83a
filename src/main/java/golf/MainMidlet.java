/*
 * The constructor keeps the MIDlet and a single GolfCanvas in statics. startApp sets light 0 to
 * level 100, refreshes the canvas, then sets it back to 0; pauseApp asks the canvas to reset its
 * display.
 */
package golf;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

static GolfCanvas view = null;

static MainMidlet instance;

public MainMidlet() {
    instance = this;
    view = new GolfCanvas();
}

public void startApp() {
    DeviceControl.setLights(0, 100);
    view.refreshScreen();
    DeviceControl.setLights(0, 0);
}

protected void pauseApp() {
    view.requestDisplayReset();
}

protected void destroyApp(boolean unconditional) {
    Display.getDisplay(this).setCurrent(null);
    notifyDestroyed();
}
}
