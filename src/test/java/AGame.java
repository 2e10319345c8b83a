import emu.Emulator;

/** Helpers for program A's tests: the canvas, its screen state, and the menus driven by keys. */
final class AGame
{
    static final int SELECT = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;

    private AGame()
    {
    }

    static Object canvas()
    {
        return Emulator.get("RaymanGolf", "canvas");
    }

    static Object get(String name)
    {
        return Emulator.get(canvas(), name);
    }

    static int num(Object value)
    {
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    static int state()
    {
        return num(get("screenState"));
    }

    static int phase()
    {
        return num(Emulator.get("GolfHole", "phase"));
    }

    static boolean waitState(int state, long millis)
    {
        return Emulator.waitFor(() -> canvas() != null && state() == state, millis);
    }

    static boolean waitPhase(int phase, long millis)
    {
        return Emulator.waitFor(() -> state() == 0 && phase() == phase, millis);
    }

    /** Starts RaymanGolf and answers the phone choice of a first run with the preselected 7650. */
    static void bootToTitle()
    {
        Emulator.start("RaymanGolf");
        if (!waitState(16, 20000))
        {
            throw new AssertionError("no phone choice, state " + state());
        }
        Emulator.press(SELECT);
        Emulator.press(SELECT);
        if (!waitState(2, 3000))
        {
            throw new AssertionError("no title, state " + state());
        }
    }

    /** Opens the menu if needed and moves the highlight until the option (a label index) is on it. */
    static void choose(int label)
    {
        if (!(Boolean) Emulator.get("OptionsMenu", "menuOpen"))
        {
            Emulator.press(SELECT);
        }
        for (int i = 0; i < 12 && num(Emulator.call("OptionsMenu", "getSelectedOption")) != label; i++)
        {
            Emulator.press(-2, 60);
        }
        if (num(Emulator.call("OptionsMenu", "getSelectedOption")) != label)
        {
            throw new AssertionError("option " + label + " not in menu");
        }
        Emulator.press(SELECT, 300);
    }

    static int strokes()
    {
        return num(Emulator.get("GolfHole", "strokes"));
    }

    static int ballX()
    {
        return num(Emulator.get(Emulator.get("GolfShotController", "ballPos"), "x"));
    }

    static int ballY()
    {
        return num(Emulator.get(Emulator.get("GolfShotController", "ballPos"), "y"));
    }

    /**
     * Plays a shot as the swing's last tap does (fireShot), but from a chosen spot with a chosen
     * club, launch speed (world units a second) and angle, without wind: the game's own flight,
     * roll and landing rules then run.
     */
    static void shoot(int x, int y, int club, int speed, int angle)
    {
        if (!waitPhase(4, 5000))
        {
            throw new AssertionError("not aiming: state " + state() + " phase " + phase());
        }
        for (String point : new String[] {"ballPos", "shotStartPos"})
        {
            Object p = Emulator.get("GolfShotController", point);
            Emulator.set(p, "x", (short) x);
            Emulator.set(p, "y", (short) y);
        }
        Emulator.set("GolfShotController", "terrainType", Emulator.call("GolfHole", "terrainAt"));
        Emulator.set(canvas(), "clubIndex", (byte) club);
        Emulator.set(canvas(), "driftX", 0);
        Emulator.set(canvas(), "driftY", 0);
        Emulator.call("GolfShotController", "launchBall", speed << 16, (short) angle);
        Emulator.set("GolfHole", "phase", (byte) 3);
    }

    /** Waits until the shot has come to rest and the game asks for the next one (phase 4). */
    static boolean waitNextShot()
    {
        Emulator.waitFor(() -> phase() != 3, 15000);
        return waitPhase(4, 10000);
    }

    // Option labels (OptionsMenu.labels)
    static final int NEW_TOURNAMENT = 0;
    static final int SOUND_OFF = 1;
    static final int SOUND_ON = 2;
    static final int CANCEL = 3;
    static final int EXIT = 4;
    static final int MAIN_MENU = 6;
    static final int SELECT_CLUB = 7;
    static final int ABOUT = 8;
    static final int SHOOT = 9;
    static final int HELP = 10;
    static final int VIEW_COURSE = 11;
    static final int CONTINUE = 12;
    static final int PRACTICE = 13;
    static final int SCORECARD = 14;
    static final int TUTORIAL = 15;
    static final int NEXT_HOLE = 16;
    static final int CHOOSE_PHONE = 17;
}
