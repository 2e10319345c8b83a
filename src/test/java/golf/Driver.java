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
            Emulator.start("golf.MainMidlet");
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

    /** Asserts that the condition holds within 3 s (the game acts on keys in its next frame). */
    static void soon(java.util.function.BooleanSupplier condition, String what)
    {
        assertTrue(Emulator.waitFor(condition, 3000), what);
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

    /** Chooses entry index of the options menu (its first entry is highlighted when it opens). */
    static void menu(int index)
    {
        open();
        for (int i = 0; i < index; i++)
        {
            down();
        }
        press(RIGHT_SOFT);
    }

    /** Chooses "Salir" on the main menu; the MIDlet ends while the key is down. */
    static void exit()
    {
        open();
        for (int i = 0; i < 6; i++)
        {
            down();
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(RIGHT_SOFT);
    }

    /** The label of the highlighted entry (the one after selectedOption). */
    private static int highlighted()
    {
        byte[] options = ((byte[][]) stat("OptionsMenu", "menuOptions"))[num(stat("OptionsMenu", "menuIndex"))];
        return options[(num(stat("OptionsMenu", "selectedOption")) + 1) % options.length];
    }

    private static void open()
    {
        press(RIGHT_SOFT);
        soon(() -> (Boolean) stat("OptionsMenu", "menuVisible"), "menu open, state " + state());
    }

    private static void down()
    {
        int at = num(stat("OptionsMenu", "selectedOption"));
        press(DOWN);
        soon(() -> num(stat("OptionsMenu", "selectedOption")) != at, "menu moved");
    }

    /** Opens the options menu and chooses the entry showing labels[label] (OptionsMenu). */
    static void choose(int label)
    {
        open();
        for (int i = 0; i < 12 && highlighted() != label; i++)
        {
            down();
        }
        assertTrue(highlighted() == label, "no entry " + label);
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

    /**
     * From a hole's start, through the course view and the help pages shown once, to the aim of
     * the next shot (hole state 4).
     */
    static void toAim()
    {
        long end = System.currentTimeMillis() + 30000;
        while (!(state() == 0 && holeState() == 4 && !message()))
        {
            assertTrue(System.currentTimeMillis() < end, "no aim: state " + state() + "/" + holeState());
            if (state() == 7)
            {
                press(53);
            }
            else if (state() == 0 && holeState() == 5 && !message())
            {
                press(53);
            }
            else
            {
                Emulator.sleep(100);
            }
        }
    }

    /** On the practice map: closes its boxes, moves to hole index hole and starts it. */
    static void pickHole(int hole)
    {
        while (!(Boolean) get("practiceHelpSeen") || (Boolean) get("tut_present"))
        {
            boolean help = (Boolean) get("practiceHelpSeen");
            boolean tutorial = (Boolean) get("tut_present");
            press(53);
            soon(() -> help != (Boolean) get("practiceHelpSeen") || tutorial != (Boolean) get("tut_present"), "box closed");
        }
        while (num(get("currentHole")) != hole)
        {
            int at = num(get("currentHole"));
            press(at < hole ? UP : DOWN);
            soon(() -> num(get("currentHole")) != at, "map moved");
        }
        soon(() -> num(get("mapScroll")) == num(get("mapScrollTarget")), "map settled");
        press(53);
        awaitState(0, 3000);
    }

    /** Places the ball (map units), as the game does when a shot ends there. */
    static void placeBall(int x, int y)
    {
        Object ball = stat("GolfGame", "ball");
        Emulator.set(ball, "width", (short) x);
        Emulator.set(ball, "height", (short) y);
        Object terrain = Emulator.call("golf.HoleScreen", "getTerrainType");
        Emulator.set("golf.GolfGame", "terrain", terrain);
        Emulator.set("golf.GolfGame", "shotBlocked", num(terrain) != 4);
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
            if (Math.abs(diff) > 20)
            {
                Emulator.hold(diff > 0 ? 54 : 52, 150);
            }
            else
            {
                tap(diff > 0 ? 54 : 52);
            }
            Emulator.sleep(60);
        }
        throw new AssertionError("aim " + angle + " not reached");
    }

    /** Takes the club (index in GolfCanvas.clubs) with 1 and 3. */
    static void club(int club)
    {
        for (int i = 0; i < 30 && num(get("selectedClub")) != club; i++)
        {
            press(num(get("selectedClub")) > club ? 49 : 51);
        }
        assertTrue(num(get("selectedClub")) == club, "club " + club);
    }

    /**
     * Where a full-power shot of the club along angle stops (map units), from start, with the wind
     * blowing: the game's roll, half a time unit a step until the ball is down.
     */
    static int[] carry(int club, int angle, int lie)
    {
        int[] sin = (int[]) stat("GameData", "sinTable");
        int[] cos = (int[]) stat("GameData", "cosTable");
        Object slot = ((Object[]) get("clubs"))[club];
        long strength = num(Emulator.get(slot, "value"));
        int launch = num(Emulator.get(slot, "index")) - ((byte[]) stat("GolfGame", "liePenalty"))[lie];
        long speed = strength * cos[launch] >> 16;
        long speedY = strength * sin[launch] >> 16;
        long posX = (speed * cos[angle] >> 16) + num(get("velocityX"));
        long posY = (speed * sin[angle] >> 16) + num(get("velocityY"));
        long half = (speedY << 16) / 642688L;
        long scale = half == 0 ? 0 : half * speedY / 2 / half;
        long progress = 32768;
        while ((progress <= half ? scale * progress >> 16 : scale * ((half << 1) - progress) >> 16) > 0)
        {
            progress += 32768;
        }
        return new int[] {(int) ((posX * progress >> 16) >> 16), (int) ((posY * progress >> 16) >> 16)};
    }

    /** Places the ball so that a full-power shot of the club along angle stops at target. */
    static void placeFor(int club, int angle, int targetX, int targetY)
    {
        int lie = 0;
        for (int i = 0; i < 3; i++)
        {
            int[] c = carry(club, angle, lie);
            placeBall(targetX - c[0], targetY - c[1]);
            lie = num(stat("GolfGame", "terrain"));
        }
    }
}
