package a;

import static emu.Emulator.get;
import static emu.Emulator.press;
import static emu.Emulator.set;
import static emu.Emulator.waitFor;

import java.io.File;

import javax.microedition.midlet.MIDlet;

import emu.Emulator;

/**
 * Drives a.Rayman in the headless emulator on the Siemens device (a/device.xml): keys as the phone
 * sends them and the game's state read through the MIDlet's class loader.
 */
final class Phone
{
    static final int UP = -59;
    static final int DOWN = -60;
    static final int MENU = -4;
    static final int RED = -12;

    /** The red key ends the game at once: no release follows. */
    static void redKey()
    {
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(RED);
    }

    /** Main menu positions (RMGame.startMenu). */
    static final int CONTINUE = 0, NEW = 1, TUTORIAL = 2, SCORECARD = 3, SOUND = 4, VIBRATOR = 5,
            CANCEL = 6, EXIT = 7, HELP = 8, ABOUT = 9, PRACTICE = 10;

    private Phone()
    {
    }

    /** Starts the game with its files in a fresh folder and waits for the title menu. */
    static MIDlet boot(String name)
    {
        File home = new File("target/a-home/" + name);
        delete(home);
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        MIDlet midlet = Emulator.start("a.Rayman", "a/device.xml");
        waitState(2, 15000);
        return midlet;
    }

    static File files()
    {
        return new File(System.getProperty("user.home"), ".microemulator/siemens/a.Rayman");
    }

    private static void delete(File f)
    {
        File[] children = f.listFiles();
        if (children != null)
        {
            for (File c : children)
            {
                delete(c);
            }
        }
        f.delete();
    }

    static Object game()
    {
        return get(Emulator.midlet(), "pGame");
    }

    static int state()
    {
        return ((Number) get(game(), "state")).intValue();
    }

    static int gamestate()
    {
        return ((Number) get("a.CourseScreen", "gamestate")).intValue();
    }

    static int shotStep()
    {
        return ((Number) get("a.ShotManager", "shotStep")).intValue();
    }

    static int num(Object target, String field)
    {
        return ((Number) get(target, field)).intValue();
    }

    static int num(String className, String field)
    {
        return ((Number) get(className, field)).intValue();
    }

    static int ballX()
    {
        return num(get("a.GolfShotController", "ballLoc"), "x") >> 2;
    }

    static int ballY()
    {
        return num(get("a.GolfShotController", "ballLoc"), "y") >> 2;
    }

    static void waitState(int state, long millis)
    {
        if (!waitFor(() -> state() == state, millis))
        {
            throw new AssertionError("state " + state() + ", expected " + state);
        }
    }

    static void waitGamestate(int gamestate, long millis)
    {
        if (!waitFor(() -> gamestate() == gamestate, millis))
        {
            throw new AssertionError("gamestate " + gamestate() + ", expected " + gamestate);
        }
    }

    /** Opens the menu, moves down to the entry at position and selects it. */
    static void menu(int position)
    {
        press(MENU);
        for (int i = 0; i < position; i++)
        {
            press(DOWN, 60);
        }
        press(MENU, 300);
    }

    /**
     * With the menu open, moves to the entry with that RMMenu.MenuStr index and selects it; returns
     * its label.
     */
    static String menuEntry(int id)
    {
        byte[] row = ((byte[][]) get("a.RMMenu", "MenuGroup"))[num("a.RMMenu", "menuTeam")];
        int at = 0;
        while (row[at] != id)
        {
            at++;
        }
        for (int i = 0; i < at; i++)
        {
            press(DOWN, 60);
        }
        press(MENU, 300);
        return ((String[]) get("a.RMMenu", "MenuStr"))[id];
    }

    /** Closes the help page the game opened and waits for the state behind it. */
    static void closeHelp(int back)
    {
        waitState(7, 8000);
        press('5', 200);
        waitState(back, 2000);
    }

    /** The ball's distance to the cup in pixels. */
    static double toCup()
    {
        Object cup = get("a.GolfShotController", "holeLoc");
        return Math.hypot((num(cup, "x") >> 2) - ballX(), (num(cup, "y") >> 2) - ballY());
    }

    /** The angle from the ball to the cup in degrees, as the trig tables take it. */
    static int angleToCup()
    {
        Object cup = get("a.GolfShotController", "holeLoc");
        double a = Math.toDegrees(Math.atan2((num(cup, "y") >> 2) - ballY(), (num(cup, "x") >> 2) - ballX()));
        return (int) Math.round(a + 360) % 360;
    }

    /**
     * Plays a shot from aiming (gamestate 4): 5 starts the swing, the power cursor is stopped at
     * power (its x: 2 full, 42 none) and the direction cursor on its target (66), after the aim is
     * set to angle (degrees, 0 right, 270 up) and the hole's wind to none.
     */
    static void shoot(int angle, int power)
    {
        press('5', 100);
        waitState(1, 2000);
        if (waitFor(() -> state() == 7, 3000))
        {
            press('5', 200); // the swing help, shown once
            waitState(1, 2000);
        }
        waitFor(() -> shotStep() == 0, 3000);
        set(game(), "shotOffsetX", 0);
        set(game(), "shotOffsetY", 0);
        set("a.GolfShotController", "angle", (short) angle);
        press('5', 0);
        Object powerOption = get("a.ShotManager", "powerOption");
        if (!waitFor(() -> num(powerOption, "cx") == power, 6000))
        {
            throw new AssertionError("power cursor at " + num(powerOption, "cx"));
        }
        press('5', 0);
        Object hitOption = get("a.ShotManager", "hitOption");
        if (!waitFor(() -> num(hitOption, "cx") == 66, 6000))
        {
            throw new AssertionError("direction cursor at " + num(hitOption, "cx"));
        }
        press('5', 0);
        waitFor(() -> state() == 0 && gamestate() == 3, 8000);
    }
}
