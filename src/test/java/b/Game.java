package b;

import emu.Emulator;

/**
 * Reads program b's state through the MIDlet's class loader and drives it with keys.
 */
final class Game
{
    private Game()
    {
    }

    static Object screen()
    {
        return Emulator.get("b.CGameStarter", "canvas");
    }

    static Object get(String name)
    {
        return Emulator.get(screen(), name);
    }

    static int num(String name)
    {
        return ((Number) get(name)).intValue();
    }

    static int state()
    {
        return num("state");
    }

    /** A number of b.GolfGame. */
    static int golf(String name)
    {
        return ((Number) Emulator.get("b.GolfGame", name)).intValue();
    }

    static Object ball(int player)
    {
        return Emulator.get("b.GameScreen", player == 0 ? "cachedBall" : "currentBall");
    }

    static int ball(int player, String name)
    {
        return ((Number) Emulator.get(ball(player), name)).intValue();
    }

    static boolean waitState(int state, long millis)
    {
        return Emulator.waitFor(() -> state() == state, millis);
    }

    static boolean waitGolf(String name, int value, long millis)
    {
        return Emulator.waitFor(() -> golf(name) == value, millis);
    }

    /** A new launch through logo and legal text, answering the sound question. */
    static void toMenu(boolean sound)
    {
        Emulator.restart();
        waitState(40, 10000);
        Emulator.press(sound ? -7 : -6, 200);
        waitState(2, 2000);
    }

    /** Opens the main menu and selects the item at that position (0 continue ... 9 practice). */
    static void choose(int position)
    {
        Emulator.press(-7, 100);
        if (position == 0)
        {
            Emulator.press(-1, 100);
        }
        for (int i = 1; i < position; i++)
        {
            Emulator.press(-2, 100);
        }
        Emulator.press(53, 300);
    }
}
