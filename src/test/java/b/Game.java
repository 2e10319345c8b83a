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
        return Emulator.get("b.GameScreen", player == 0 ? "player1Ball" : "player2Ball");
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

    /** Puts a player's ball at (x, y) in world units, at rest. */
    static void place(int player, int x, int y)
    {
        Object ball = ball(player);
        for (String name : new String[] {"posX", "startX", "safeX"})
        {
            Emulator.set(ball, name, (short) x);
        }
        for (String name : new String[] {"posY", "startY", "safeY"})
        {
            Emulator.set(ball, name, (short) y);
        }
        Emulator.set(ball, "rolling", (short) 0);
        ((short[]) Emulator.get(ball, "strokeFlags"))[6] = 0;
        // Read from the table: a method called through reflection many times fails in the
        // MIDlet's class loader (its generated accessor class is not found there).
        byte terrain = terrain(x >> 4, y >> 4);
        Emulator.set(ball, "terrain", terrain);
        Emulator.set(ball, "onGreen", terrain == 4);
    }

    /** No wind for either player. */
    static void calm()
    {
        for (String name : new String[] {"windX", "windY", "holeDriftX", "holeDriftY"})
        {
            Emulator.set(screen(), name, 0);
        }
    }

    /** Terrain of the 4-px cell (column, row). */
    static byte terrain(int column, int row)
    {
        return ((byte[][]) Emulator.get("b.GolfGame", "tileTable"))[row][column];
    }

    /** A hole of the tournament from the main menu, up to the course view after the pan. */
    static void tournamentHole(int hole)
    {
        ((byte[]) get("bestScores"))[18] = (byte) hole;
        ((byte[]) get("bestScores"))[19] = 1;
        // The one-time help pages are not what these tests look at.
        Emulator.set("b.GolfGame", "helpShown", (byte) 7);
        choose(0);
        waitState(0, 4000);
        waitGolf("gameState", 9, 8000);
        skipMessage();
        waitGolf("gameState", 5, 3000);
    }

    /** Any key ends the message on screen; '7' does nothing else on a hole. */
    static void skipMessage()
    {
        Emulator.press(55, 100);
    }

    /** From the course view to club select (game state 4), as player 1. */
    static void toAim()
    {
        Emulator.press(53, 200);
        skipMessage();
        waitGolf("gameState", 4, 5000);
    }

    /** From a hole back to the main menu through the in-game options ("Main Menu", yes). */
    static void leaveToMenu()
    {
        Emulator.waitFor(() -> (golf("gameState") == 4 || golf("gameState") == 5) && num("currentPlayer") <= 0, 10000);
        Emulator.sleep(100);
        if (state() == 7)
        {
            // A one-time help page is up.
            Emulator.press(53, 200);
        }
        Emulator.press(-7, 150);
        Emulator.press(-2, 100);
        Emulator.press(53, 200);
        Emulator.press(-7, 300);
        waitState(2, 2000);
    }

    /** Waits for player 1's turn to aim. */
    static boolean waitAim(long millis)
    {
        return Emulator.waitFor(() -> state() == 0 && golf("gameState") == 4 && num("currentPlayer") <= 0, millis);
    }

    /** Power (16.16) that carries a flight shot of the club range units on level ground. */
    static int power(int club, double range)
    {
        int speed = ((int[]) get("speedTable"))[club];
        int reach = ((short[]) get("powerTable"))[club];
        return (int) (speed * Math.sqrt(range / reach));
    }

    /** Player 1 plays club at power along angle (degrees; 270 is up the screen). */
    static void shoot(int club, int power, int angle)
    {
        Emulator.set(screen(), "currentClub", (byte) club);
        Emulator.call("b.GolfGame", "launch", ball(0), power, angle);
    }
}
