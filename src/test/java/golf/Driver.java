package golf;

import static org.junit.jupiter.api.Assertions.assertTrue;

import emu.Emulator;

import org.microemu.MIDletBridge;

/** Drives golf.MainMidlet in the headless emulator: keys, waits, and its state by reflection. */
final class Driver
{
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;

    private static boolean booted;

    private Driver()
    {
    }

    /** A new launch of the MIDlet (records kept), left on the main menu. */
    static void launch()
    {
        launchOnly();
        awaitState(2, 15000);
    }

    /** A new launch of the MIDlet, at its first screen. */
    static void launchOnly()
    {
        if (booted)
        {
            Emulator.restart();
        }
        else
        {
            Emulator.start("golf.MainMidlet", null, "res/golf");
            booted = true;
        }
        assertTrue(Emulator.waitFor(() -> view() != null, 10000));
    }

    /** The game's record in the store "RGdata", as saved. */
    static byte[] records39()
    {
        try
        {
            Class<?> store = Emulator.type("javax.microedition.rms.RecordStore");
            Object rs = store.getMethod("openRecordStore", String.class, boolean.class).invoke(null, "RGdata", false);
            byte[] record = (byte[]) store.getMethod("getRecord", int.class).invoke(rs, 1);
            store.getMethod("closeRecordStore").invoke(rs);
            return record;
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    static Object view()
    {
        return Emulator.get("golf.MainMidlet", "view");
    }

    static Object get(String name)
    {
        return Emulator.get(view(), name);
    }

    static void set(String name, Object value)
    {
        Emulator.set(view(), name, value);
    }

    static Object stat(String type, String name)
    {
        return Emulator.get("golf." + type, name);
    }

    static int num(Object value)
    {
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    static int state()
    {
        return num(get("state"));
    }

    static int holeState()
    {
        return num(stat("HoleScreen", "gameState"));
    }

    static int shotState()
    {
        return num(stat("Game", "state"));
    }

    static boolean message()
    {
        return (Boolean) get("messageActive");
    }

    static byte[] records()
    {
        return (byte[]) get("records");
    }

    /** The ball or hole position (map units). */
    static int[] pos(String which)
    {
        Object size = stat("GolfGame", which);
        return new int[] {num(Emulator.get(size, "width")), num(Emulator.get(size, "height"))};
    }

    static void awaitState(int state, long millis)
    {
        assertTrue(Emulator.waitFor(() -> state() == state, millis), "state " + state + ", is " + state());
    }

    static void awaitHole(int holeState, long millis)
    {
        assertTrue(Emulator.waitFor(() -> holeState() == holeState, millis),
                "hole state " + holeState + ", is " + holeState());
    }

    static void awaitNoMessage()
    {
        assertTrue(Emulator.waitFor(() -> !message(), 5000));
        Emulator.sleep(100);
    }

    static void press(int key)
    {
        Emulator.press(key, 150);
    }

    /** A key pressed and released at once, for the moment it must land in. */
    static void tap(int key)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Chooses entry index of the open-able options menu (the first entry is highlighted). */
    static void menu(int index)
    {
        press(RIGHT_SOFT);
        for (int i = 0; i < index; i++)
        {
            press(DOWN);
        }
        press(RIGHT_SOFT);
    }

    /** Waits until the bar's cursor has just stepped onto value, then taps 5. */
    static void stopBar(String bar, int value)
    {
        Object meter = stat("Game", bar);
        assertTrue(Emulator.waitFor(() -> {
            long since = System.currentTimeMillis() - (Long) Emulator.get(meter, "lastTick");
            return num(Emulator.get(meter, "value")) == value && since < num(Emulator.get(meter, "delay")) / 2;
        }, 10000), bar + " never on " + value);
        tap(53);
        Emulator.waitFor(() -> (Boolean) Emulator.get(meter, "paused"), 1000);
    }

    /**
     * Plays the shot as aimed: 5 to take the shot (closing the help page shown once), then the
     * power bar stopped on power (42 weakest .. 2 strongest) and the direction bar on its target.
     */
    static void swing(int power)
    {
        press(53);
        if (state() == 7)
        {
            press(53);
        }
        awaitState(1, 5000);
        awaitNoMessage();
        assertTrue(Emulator.waitFor(() -> shotState() == 0, 5000));
        if (state() == 7)
        {
            press(53);
        }
        press(53);
        assertTrue(Emulator.waitFor(() -> shotState() == 2, 2000));
        stopBar("fillBar", power);
        stopBar("inkBar", num(Emulator.get(stat("Game", "inkBar"), "target")));
    }

    /** Turns the aim with 4 and 6 until GolfGame.angle is angle (degrees, y down). */
    static void aim(int angle)
    {
        for (int i = 0; i < 400; i++)
        {
            int now = num(stat("GolfGame", "angle"));
            int diff = ((angle - now) % 360 + 540) % 360 - 180;
            if (diff == 0)
            {
                return;
            }
            tap(diff > 0 ? 54 : 52);
            Emulator.sleep(60);
        }
        throw new AssertionError("aim " + angle + " not reached");
    }
}
