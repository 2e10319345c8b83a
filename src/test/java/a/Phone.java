package a;

import static emu.Emulator.call;
import static emu.Emulator.get;
import static emu.Emulator.set;
import static emu.Emulator.waitFor;

import java.io.File;
import java.util.Objects;
import java.util.function.Supplier;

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

    /** Presses and releases a key; a key that ends the game gets no release. */
    static void tap(int key)
    {
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Emulator.sleep(40);
        org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess();
        if (access != null && access.getDisplayAccess() != null)
        {
            access.getDisplayAccess().keyReleased(key);
        }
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

    /** Whether the game has ended (its MIDlet destroyed). */
    static boolean ended()
    {
        javax.microedition.midlet.MIDlet midlet = Emulator.midlet();
        return midlet == null || !midlet.getClass().getName().equals("a.Rayman") || get(midlet, "pGame") == null;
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

    /**
     * Waits (the machine may be slow: the game and startApp both spin) until actual gives expected,
     * then checks it.
     */
    static void expect(Object expected, Supplier<?> actual)
    {
        waitFor(() -> Objects.equals(expected, actual.get()), 5000);
        org.junit.jupiter.api.Assertions.assertEquals(expected, actual.get());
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
        tap(MENU);
        expect(true, () -> get("a.RMMenu", "MenuShow"));
        select(position);
    }

    /** With the menu open, moves down to the entry at position and selects it. */
    private static void select(int position)
    {
        for (int i = 0; i < position; i++)
        {
            int at = num("a.RMMenu", "selindex");
            tap(DOWN);
            waitFor(() -> num("a.RMMenu", "selindex") != at, 3000);
        }
        expect(position, () -> ((Number) call("a.RMMenu", "getSelMenu")).intValue());
        tap(MENU);
        waitFor(() -> ended() || !(Boolean) get("a.RMMenu", "MenuShow") && !(Boolean) get("a.RMMenu", "selected"), 5000);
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
        select(at);
        return ((String[]) get("a.RMMenu", "MenuStr"))[id];
    }

    /** Closes the help page the game opened and waits for the state behind it. */
    static void closeHelp(int back)
    {
        waitState(7, 8000);
        tap('5');
        waitState(back, 3000);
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

    /** Puts the ball on the green a pixel right of the cup and holes it with a short putt. */
    static void tapIn()
    {
        Object cup = get("a.GolfShotController", "holeLoc");
        Object ball = get("a.GolfShotController", "ballLoc");
        set(ball, "x", (short) (num(cup, "x") + 4));
        set(ball, "y", (short) num(cup, "y"));
        set("a.GolfShotController", "terrainType", (byte) 4);
        set(game(), "currentClub", (byte) 0);
        shoot(180, 26);
        waitGamestate(6, 10000);
    }

    /**
     * Waits for the moving cursor to reach x, holds it there (a slow machine may take its time
     * over the key) and presses 5.
     */
    private static void stop(Object cursor, int x, int nextStep)
    {
        if (!waitFor(() -> num(cursor, "cx") == x, 6000))
        {
            throw new AssertionError("cursor at " + num(cursor, "cx") + ", not " + x);
        }
        set(cursor, "lastTime", System.currentTimeMillis() + 60000);
        set(cursor, "cx", (short) x);
        tap('5');
        waitFor(() -> shotStep() >= nextStep || shotStep() == 1, 3000);
    }

    /**
     * Plays a shot from aiming (gamestate 4): 5 starts the swing, the power cursor is stopped at
     * power (its x: 2 full, 42 none) and the direction cursor on its target (66), after the aim is
     * set to angle (degrees, 0 right, 270 up) and the hole's wind to none.
     */
    static void shoot(int angle, int power)
    {
        tap('5');
        waitState(1, 3000);
        if (waitFor(() -> state() == 7, 3000))
        {
            tap('5'); // the swing help, shown once
            waitState(1, 3000);
        }
        waitFor(() -> shotStep() == 0, 3000);
        set(game(), "shotOffsetX", 0);
        set(game(), "shotOffsetY", 0);
        set("a.GolfShotController", "angle", (short) angle);
        tap('5');
        stop(get("a.ShotManager", "powerOption"), power, 3);
        stop(get("a.ShotManager", "hitOption"), 66, 6);
        waitFor(() -> state() == 0 && gamestate() == 3, 8000);
    }
}
