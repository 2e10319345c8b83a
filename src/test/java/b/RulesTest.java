/*
 * Calls program b's rule methods directly on hole 5 of a tournament and checks their results. hold
 * sets the screen to state 6 first, which keeps hole play from moving anything while the rules are
 * called. Static rules go through Emulator.call on b.GolfGame, and ball and screen methods go
 * through Emulator.invoke. The tests run in a fixed order on one launch. The last test relaunches
 * through the menu to check what is saved.
 */
package b;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emu.Emulator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The rules program b's play rests on, on hole 5 (par 4) of a tournament, with the hole logic held
 * still behind the about screen while the rules are called.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RulesTest
{
    @BeforeAll
    static void boot()
    {
        // Launches, continues the tournament on hole index 4 and goes through to the aim.
        Emulator.start("b.CGameStarter");
        Game.toMenu(true);
        Game.tournamentHole(4);
        Game.toAim();
        Emulator.sleep(300);
    }

    /**
     * Every test calls this before calling a rule directly.
     */
    private static void hold()
    {
        Emulator.set(Game.screen(), "state", (byte) 6);
        Emulator.sleep(200);
    }

    /**
     * Player 2's stroke counts, indexed by hole.
     */
    private static byte[] scores()
    {
        return (byte[]) Game.get("savedScores");
    }

    @Test
    @Order(1)
    void scoreNamesAgainstPar()
    {
        hold();
        // On par 4, strokes 1 to 7 give these names in order, from "Hole in one" to "+3" for three
        // over.
        String[] names = {"Hole in one", "Eagle", "Birdie", "Par", "Bogey", "Double bogey", "+3"};
        for (int strokes = 1; strokes <= 7; strokes++)
        {
            Emulator.set("b.GolfGame", "strokeCount", (byte) strokes);
            // canReplay is cleared before each call, so the assertion sees only what this stroke
            // count sets.
            Emulator.set("b.GolfGame", "canReplay", false);
            Emulator.invoke(Game.ball(0), "scoreHole", (byte) 0);
            assertEquals(names[strokes - 1], Emulator.get("b.GolfGame", "holeMessage"));
            // Par or better is celebrated.
            assertEquals(strokes <= 4, Emulator.get("b.GolfGame", "canReplay"));
            // Every score name also moves play to game state 6, the hole-out.
            assertEquals(6, Game.golf("gameState"));
        }
        // Player 2's score is its count in savedScores, and is never celebrated.
        scores()[4] = 3;
        // Player 2's three strokes on a par 4 name a birdie.
        Emulator.invoke(Game.ball(1), "scoreHole", (byte) 1);
        assertEquals("Birdie", Emulator.get("b.GolfGame", "holeMessage"));
        assertFalse((Boolean) Emulator.get("b.GolfGame", "canReplay"));
    }

    @Test
    @Order(2)
    void strokesAndPenaltiesCountForThePlayerAtPlay()
    {
        hold();
        Emulator.set("b.GolfGame", "strokeCount", (byte) 0);
        scores()[4] = 0;
        Emulator.set(Game.screen(), "currentPlayer", (byte) 0);
        // For player 1 both the launch and the penalty add to strokeCount, 0 + 1 + 1 = 2, and
        // savedScores is left alone.
        Emulator.call("b.GolfGame", "launch", Game.ball(0), 0, 270);
        Emulator.call("b.GolfGame", "outOfBoundsPenalty");
        assertEquals(2, Game.golf("strokeCount"));
        assertEquals(0, scores()[4]);
        Emulator.set(Game.screen(), "currentPlayer", (byte) 1);
        // For player 2 the launch, the penalty and addStroke each add to savedScores[4], giving 3,
        // while strokeCount stays at 2.
        Emulator.call("b.GolfGame", "launch", Game.ball(1), 0, 270);
        Emulator.call("b.GolfGame", "outOfBoundsPenalty");
        Emulator.call("b.GolfGame", "addStroke");
        assertEquals(2, Game.golf("strokeCount"));
        assertEquals(3, scores()[4]);
    }

    @Test
    @Order(3)
    void aBallAtRestNearTheCupIsPulledTowardIt()
    {
        hold();
        short holeX = (Short) Emulator.get("b.GolfGame", "holeX");
        short holeY = (Short) Emulator.get("b.GolfGame", "holeY");
        Emulator.set(Game.screen(), "currentPlayer", (byte) 0);
        Emulator.set(Game.screen(), "currentClub", (byte) 0);
        Object ball = Game.ball(0);
        // With the cup at (192, 104), the ball starts at (197, 109); one update holes it and sets
        // it at (196, 108), four past the cup on each axis.
        Game.place(0, holeX + 5, holeY + 5);
        Emulator.invoke(ball, "hit", 0, (short) 270);
        Emulator.invoke(ball, "update");
        assertEquals(6, Game.golf("gameState"));
        assertEquals(holeX + 4, Game.ball(0, "posX"));
        assertEquals(holeY + 4, Game.ball(0, "posY"));
    }

    /**
     * Resets ballStatus and both done flags, calls nextTurn for the given player with the current
     * time and returns whose turn it is next.
     */
    private static int next(int player, boolean done1, boolean done2)
    {
        hold();
        Emulator.set("b.GolfGame", "ballStatus", (byte) 0);
        Emulator.set("b.GolfGame", "player1Done", done1);
        Emulator.set("b.GolfGame", "player2Done", done2);
        Emulator.set(Game.screen(), "currentPlayer", (byte) player);
        Emulator.call("b.GolfGame", "nextTurn", Game.ball(player), System.currentTimeMillis());
        return Game.num("currentPlayer");
    }

    @Test
    @Order(4)
    void turnsAlternateUntilAPlayerIsIn()
    {
        Game.place(0, 200, 900);
        Game.place(1, 200, 300);
        // With neither player in, the turn alternates. Once a player is in, the other keeps every
        // turn.
        assertEquals(1, next(0, false, false));
        assertEquals(0, next(1, false, false));
        assertEquals(1, next(1, true, false));
        assertEquals(0, next(0, false, true));
        // Each turn starts with the club that reaches the hole: the driver from far, a wedge near.
        next(1, false, false);
        // The turn passes to player 1 at (200, 900), far from the cup, so it starts with club 13.
        assertEquals(13, Game.num("currentClub"));
        // 230 - 104 = 126 units from the cup, so the club picked is the lowest whose reach covers
        // 126.
        Game.place(0, 192, 230);
        next(1, false, false);
        int club = Game.num("currentClub");
        short[] reach = (short[]) Game.get("powerTable");
        assertTrue(club < 13 && reach[club] >= 126 && reach[club - 1] < 126);
        // On the green only the putter.
        Game.place(0, 192, 130);
        next(1, false, false);
        assertEquals(0, Game.num("currentClub"));
        assertEquals(1, Game.golf("ballStatus"));
        // A ball that has just landed on the green rolls on before the turn passes.
        hold();
        // ballStatus 2 keeps the turn with player 0 and sends play back to game state 3 while the
        // ball rolls.
        Emulator.set("b.GolfGame", "ballStatus", (byte) 2);
        Emulator.call("b.GolfGame", "nextTurn", Game.ball(0), System.currentTimeMillis());
        assertEquals(0, Game.num("currentPlayer"));
        assertEquals(3, Game.golf("gameState"));
    }

    @Test
    @Order(5)
    void terrainSetsMeterSpeedLoftAndSlopePush()
    {
        hold();
        Object power = Emulator.get("b.GolfGame", "powerMeter");
        Emulator.set(Game.screen(), "currentPlayer", (byte) 0);
        Emulator.set("b.GolfGame", "ballStatus", (byte) 0);
        long[] rise = new long[3];
        // The cells are (12, 37), (2, 37) and (17, 10), whose terrain values 0, 1 and 2 match the
        // loop index.
        int[][] spots = {{200, 600}, {40, 600}, {280, 160}};
        for (int i = 0; i < 3; i++)
        {
            // Fairway, rough, bunker.
            Game.place(0, spots[i][0], spots[i][1]);
            assertEquals(i, Game.terrain(spots[i][0] >> 4, spots[i][1] >> 4));
            Emulator.set("b.GolfGame", "swingPhase", (byte) 0);
            // Key 53 from swing phase 0 starts the meters, which take their delay from the
            // terrain.
            Emulator.call("b.GolfGame", "onFireKey", 53);
            // The rough halves the meters' delay.
            assertEquals(i == 1 ? 50 : 100, ((Number) Emulator.get(power, "delay")).intValue());
            Emulator.set(Game.screen(), "currentClub", (byte) 5);
            Emulator.invoke(Game.ball(0), "hit", Game.power(5, 100), (short) 270);
            // The starting rollSpeed from the same 100-unit shot shows how much the loft lifts it
            // on each terrain.
            rise[i] = (Long) Emulator.get(Game.ball(0), "rollSpeed");
        }
        // The rough takes 10 degrees off the loft, the bunker leaves 10 degrees.
        assertTrue(rise[1] < rise[0]);
        assertTrue(rise[2] < rise[1]);
        // Wind drifts a flight: one step of the same shot lands further right with a west wind.
        Object shot = Game.ball(0);
        long[] x = new long[2];
        for (int wind = 0; wind < 2; wind++)
        {
            Game.place(0, 200, 600);
            // Multiplication binds before the shift, so this is (wind * 8) << 16: no wind, then
            // 8.0 in 16.16.
            Emulator.set(Game.screen(), "windX", wind * 8 << 16);
            Emulator.invoke(shot, "hit", Game.power(5, 100), (short) 270);
            Emulator.invoke(shot, "stepFlight", 0L);
            // One flight step from x 200 with no wind leaves worldX at 200.
            x[wind] = (Long) Emulator.get(shot, "worldX");
        }
        assertEquals(200, x[0]);
        assertTrue(x[1] > 200);
        // Wind is reset so it does not carry into the putt below.
        Game.calm();
        // The green's slope turns a putt: straight up the screen becomes a drift to one side.
        Game.place(0, 192, 140);
        Emulator.set(Game.screen(), "currentClub", (byte) 0);
        // A putter shot at power 10.0 straight up; the green's slope changes the ball's angle away
        // from 270.
        Emulator.invoke(shot, "hit", 10 << 16, (short) 270);
        assertTrue(((Number) Emulator.get(shot, "angle")).intValue() != 270);
        // Club 5 is set back before the slope checks below.
        Emulator.set(Game.screen(), "currentClub", (byte) 5);
        // Slopes 6 to 13 push the ball along the eight directions, NW first, clockwise.
        int[][] push = {{-1, -1}, {0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}};
        Object ball = Game.ball(0);
        for (int slope = 6; slope <= 13; slope++)
        {
            Emulator.set(ball, "worldX", 100L);
            Emulator.set(ball, "worldY", 100L);
            // A push of 3 moves the ball 3 units on each axis of its direction, e.g. slope 10 uses
            // push[4] = (1, 1), taking (100, 100) to (103, 103).
            Emulator.invoke(ball, "nudge", (byte) slope, 3);
            assertEquals(100 + 3 * push[slope - 6][0], (long) (Long) Emulator.get(ball, "worldX"));
            assertEquals(100 + 3 * push[slope - 6][1], (long) (Long) Emulator.get(ball, "worldY"));
        }
    }

    @Test
    @Order(6)
    void bestScoresAreKeptAsOverParAndRestoredAtLaunch()
    {
        hold();
        byte[] best = (byte[]) Game.get("bestScores");
        // The first score recorded replaces this starting value.
        best[4] = -128;
        int[] strokes = {6, 7, 5};
        // Six strokes are kept as -115, a worse seven leaves -115, and a better five lowers it to
        // -116; each call also writes the strokes into strokes[4].
        int[] kept = {-115, -115, -116};
        for (int i = 0; i < 3; i++)
        {
            Emulator.set("b.GolfGame", "strokeCount", (byte) strokes[i]);
            Emulator.invoke(Game.screen(), "updateHole");
            assertEquals(strokes[i], ((byte[]) Game.get("strokes"))[4]);
            assertEquals(kept[i], best[4]);
        }
        // With bestScores[18] at 18 the round is finished, and saveRecords stores the records that
        // the relaunch restores.
        best[18] = 18;
        Emulator.invoke(Game.screen(), "saveRecords");
        Game.toMenu(true);
        assertEquals(-116, ((byte[]) Game.get("bestScores"))[4]);
        assertEquals(5, ((byte[]) Game.get("strokes"))[4]);
        // Continuing after the 18th hole starts a new round from hole 1.
        Game.choose(0);
        // Continuing after the last hole starts from hole index 0 with strokes[4] back at -128,
        // while the best score stays -116.
        assertEquals(0, Game.num("currentHole"));
        assertEquals(-128, ((byte[]) Game.get("strokes"))[4]);
        assertEquals(-116, ((byte[]) Game.get("bestScores"))[4]);
    }
}
