/*
 * MIDlet entry point. The constructor creates the one GolfCanvas kept in static fields, and
 * startApp, pauseApp and destroyApp forward to it. platformCode turns the microedition.platform
 * property into a small code.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RaymanGolf extends MIDlet
{
    static RaymanGolf instance;
    static GolfCanvas canvas = null;
    
    final static long protection = 0x12345678;
    
    static boolean displayPending = false;
    
    public RaymanGolf()
    {
        RaymanGolf.instance = this;        
        RaymanGolf.canvas = new GolfCanvas();
    }

    public final void startApp()
    {
        // pauseApp hid the canvas itself (pause), so it is shown again here, not by a setCurrent.
        RaymanGolf.canvas.showNotify();
        RaymanGolf.canvas.refresh();
    }

    protected final void pauseApp()
    {
        RaymanGolf.canvas.pause();
    }

    /**
     * Drops the three transformed images and requests collection before saveRecords;
     * notifyDestroyed then ends the MIDlet.
     */
    protected final void destroyApp(final boolean unconditional)
    {
        GameGraphics.rot180Image = null;
        GameGraphics.flipHImage = null;
        GameGraphics.flipVImage = null;
        
        System.gc();
        System.gc();
        
        RaymanGolf.canvas.saveRecords();
        Display.getDisplay(this).setCurrent(null);
        
        this.notifyDestroyed(); // effectively exits the application        
    }
    
    /**
     * Nokia7650, or a missing or unmatched name, gives 5; N-Gage gives 0, 6600 gives 4 and 3660
     * gives 3. For 3650 a zero-length startVibra call probes the device: IllegalStateException
     * gives 2, while success or any other exception gives 0. Sfx.load raises gain to 175 for code
     * 3, keeps the default for 5 and sets 96 for the rest.
     */
    public static final byte platformCode()
    {
        byte platform = 5;
        
        // Check platforms
        final String name = System.getProperty("microedition.platform");
    
        if (name != null) // the property may be missing
        {
            if (name.startsWith("Nokia7650"))
            {
                platform = 5;
            }
            else if (name.startsWith("NokiaN-Gage"))
            {
                platform = 0;
            }
            else if (name.startsWith("Nokia3650"))
            {
                try
                {     
                    DeviceControl.startVibra(0, 0L);
                    platform = 0;
                }
                catch(IllegalStateException ise)
                {
                    platform = 2;
                }
                catch(Exception e)
                {
                    platform = 0;
                }
            }
            else if (name.startsWith("Nokia6600"))
            {
                platform = 4;        
            }
            else if (name.startsWith("Nokia3660"))
            {
                platform = 3;        
            }
        }
        
        return platform;        
    }    
}
