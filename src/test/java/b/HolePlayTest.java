/*
 * Drives program b's hole play through the emulator, one test method after another in their fixed
 * order on a single launch. Each test starts from where the last one stopped: the course view left
 * by the first test is where the second aims, and the hole-out in the putting test is what the
 * player-2 test plays on from. Keys go in through Emulator.press and Emulator.hold, and results
 * are read back by reflection through the Game helpers. The private helpers hole5, option and
 * holeOut repeat key sequences that several tests share.
 */
package b;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emu.Emulator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Program b's hole play through b.GolfGame: tournament holes with player 2, the course view, clubs
 * and aim, the meters, flight, hazards, putting, hole-out and the scorecard. Hole 5 (index 4) has
 * trees at tile (5, 0), a pond on tile row 8, a slope pushing south-east at tile (11, 3) and its
 * cup at (192, 104).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HolePlayTest
{
    @BeforeAll
    static void boot()
    {
        // Starts the MIDlet and answers the sound question with sound on, waiting until the main
        // menu (state 2) is up.
        Emulator.start("b.CGameStarter");
        Game.toMenu(true);
    }

    @Test
    @Order(1)
    void introPanThenCourseViewScrolls()
    {
        ((byte[]) Game.get("bestScores"))[19] = 1;
        // Only index 19 is set here, so the round continues from the hole index that launch left
        // in bestScores[18], which this test expects to be "Hole 1".
        Emulator.set("b.GolfGame", "helpShown", (byte) 7);
        Game.choose(0);
        // State 0 is hole play, and game state 2 is the intro pan, whose camY grows while it runs.
        assertTrue(Game.waitState(0, 4000));
        assertEquals(2, Game.golf("gameState"));
        assertEquals("Hole 1", Game.get("message"));
        int first = Game.golf("camY");
        Emulator.sleep(300);
        assertTrue(Game.golf("camY") > first);
        // The pan ends in the course view (game state 5) with the camera resting on viewY.
        assertTrue(Game.waitGolf("gameState", 5, 5000));
        assertEquals(Game.golf("viewY"), Game.golf("camY"));
        int view = Game.golf("viewY");
        // One press of key 50 moves the view up the course, so viewY falls by at least 20.
        Emulator.press(50, 200);
        assertTrue(view - Game.golf("viewY") >= 20);
        view = Game.golf("viewY");
        // Held, the scroll speeds up.
        Emulator.hold(50, 600);
        assertTrue(view - Game.golf("viewY") > 120);
        // Once the key is released, camY catches up with viewY.
        Emulator.sleep(600);
        assertEquals(Game.golf("viewY"), Game.golf("camY"));
    }

    @Test
    @Order(2)
    void clubChangeAndAimFasterWhenHeld()
    {
        // The aim tests below start from the course view this first test leaves behind.
        Game.toAim();
        assertEquals("Select club", Game.get("message"));
        int club = Game.num("currentClub");
        // Key 49 moves down one club and key 51 moves back up, so the club ends where it began.
        Emulator.press(49, 150);
        assertEquals(club - 1, Game.num("currentClub"));
        Emulator.press(51, 150);
        assertEquals(club, Game.num("currentClub"));
        Emulator.set(Game.screen(), "currentClub", (byte) 1);
        int angle = Game.ball(0, "angle");
        Emulator.press(54, 150);
        // Adding 360 before the modulo keeps the step positive across the wrap, e.g. from 358 to 3
        // it gives (3 - 358 + 360) % 360 = 5.
        int step = (Game.ball(0, "angle") - angle + 360) % 360;
        assertTrue(step >= 1 && step < 10);
        angle = Game.ball(0, "angle");
        Emulator.hold(54, 500);
        assertTrue((Game.ball(0, "angle") - angle + 360) % 360 > 20);
        // Resets the aim and then restores the first club, so the swing test that follows shoots
        // as a normal aim would.
        Emulator.invoke(Game.ball(0), "aimAtHole");
        Emulator.set(Game.screen(), "currentClub", (byte) club);
    }

    @Test
    @Order(3)
    void viewGreenAndInGameOptions()
    {
        // Over the aim the options open on "Shoot"; "View Green" is the row above.
        Emulator.press(-7, 150);
        // State 4 is the in-game options menu.
        assertEquals(4, Game.state());
        Emulator.press(-1, 100);
        Emulator.press(53, 300);
        // Game state 14 is the green view, in which sprite 6's width drops from 64 to 32; a second
        // press goes back to the aim.
        assertEquals(14, Game.golf("gameState"));
        assertEquals(32, ((short[]) Emulator.get("b.GameScreen", "spriteWidths"))[6]);
        Emulator.press(53, 300);
        assertEquals(4, Game.golf("gameState"));
        assertEquals(64, ((short[]) Emulator.get("b.GameScreen", "spriteWidths"))[6]);
        // "View Course", then "Select Club", then "Cancel".
        option(6);
        assertEquals(5, Game.golf("gameState"));
        assertEquals("View course", Game.get("message"));
        option(7);
        assertEquals("Select club", Game.get("message"));
        assertEquals(4, Game.golf("gameState"));
        option(4);
        // Cancel closes the menu and hands control back to play (state 0).
        assertEquals(0, Game.state());
        assertFalse((Boolean) Emulator.get("b.GameScreen", "menuOpen"));
    }

    /**
     * Opens the in-game options, moves down the given number of rows and selects with key 53.
     */
    private static void option(int downs)
    {
        Emulator.press(-7, 150);
        for (int i = 0; i < downs; i++)
        {
            Emulator.press(-2, 60);
        }
        Emulator.press(53, 300);
    }

    @Test
    @Order(4)
    void swingMetersLaunchTheBallThenPlayer2Plays()
    {
        // Relies on the aim (game state 4) left by the options test.
        assertEquals(4, Game.golf("gameState"));
        Emulator.press(53, 200);
        assertEquals(1, Game.state());
        assertEquals("Shoot!", Game.get("message"));
        // The second press starts the power meter (swing phase 2), which has not yet reached frame
        // 94.
        Emulator.press(53, 300);
        assertEquals(2, Game.golf("swingPhase"));
        Object power = Emulator.get("b.GolfGame", "powerMeter");
        assertTrue(((Number) Emulator.get(power, "currentFrame")).intValue() < 94);
        // The third press stops the power meter (phase 3), so its frame stays fixed over the next
        // 300 ms.
        Emulator.press(53, 300);
        assertEquals(3, Game.golf("swingPhase"));
        int stopped = ((Number) Emulator.get(power, "currentFrame")).intValue();
        Emulator.sleep(300);
        assertEquals(stopped, ((Number) Emulator.get(power, "currentFrame")).intValue());
        int startY = Game.ball(0, "posY");
        // The fourth press launches the ball: game state 3 is flight, and the stroke counter shows
        // 1.
        Emulator.press(53, 100);
        assertTrue(Game.waitGolf("gameState", 3, 3000));
        assertEquals(1, Game.golf("strokeCount"));
        Emulator.sleep(500);
        // The aim points up the screen, so the ball's posY falls below its starting value.
        assertTrue(Game.ball(0, "posY") < startY);
        // Once the ball is at rest player 2 takes its turn by itself, then player 1 again.
        assertTrue(Emulator.waitFor(() -> Game.num("currentPlayer") == 1, 15000));
        assertTrue(Emulator.waitFor(() -> "GLOBOX".equals(Game.get("message")), 2000));
        // savedScores holds player 2's strokes per hole index, so index 0 becomes 1 once player 2
        // has played hole 1.
        assertTrue(Emulator.waitFor(() -> ((byte[]) Game.get("savedScores"))[0] == 1, 6000));
        assertTrue(Game.waitAim(20000));
        // Player 2's shot leaves strokeCount at 1, since it counts only player 1.
        assertEquals(1, Game.golf("strokeCount"));
        Game.leaveToMenu();
    }

    /** Hole 5 with player 2 out of the way, player 1 to aim and no wind. */
    private static void hole5()
    {
        // Re-enters hole 5 only when play is on another hole or back at the main menu, leaving a
        // hole through the menu first, so tests already on hole 5 keep their place.
        if (Game.num("currentHole") != 4 || Game.state() == 2)
        {
            if (Game.state() != 2)
            {
                Game.leaveToMenu();
            }
            Game.tournamentHole(4);
            Game.toAim();
        }
        // With player 2 marked done, nextTurn keeps returning the turn to player 1.
        Emulator.set("b.GolfGame", "player2Done", true);
        assertTrue(Game.waitAim(15000));
        // Wind is cleared so that each placed shot flies the computed distance.
        Game.calm();
    }

    @Test
    @Order(5)
    void waterReturnsTheBallWithAPenalty()
    {
        hole5();
        // Terrain 3 is water; the cell checked is where the shot below comes down.
        assertEquals(3, Game.terrain(12, 33));
        int strokes = Game.golf("strokeCount");
        // From (200, 584) a 48-unit flight straight up lands at y 536, cell (200 >> 4, 536 >> 4) =
        // (12, 33), the water cell checked above.
        Game.place(0, 200, 584);
        Game.shoot(1, Game.power(1, 48), 270);
        // Game state 8 follows the splash and state 11 the return, after which the ball is back at
        // y 584.
        assertTrue(Game.waitGolf("gameState", 8, 5000));
        assertTrue(Game.waitGolf("gameState", 11, 5000));
        assertEquals(584, Game.ball(0, "posY"));
        // Two strokes: the shot itself and one penalty stroke.
        assertEquals(strokes + 2, Game.golf("strokeCount"));
        assertEquals("Water", Game.get("message"));
        assertEquals("+1 PENALTY", Game.get("subtitle"));
        // The same full shot again flies as the first did.
        assertTrue(Game.waitAim(15000));
        Game.shoot(1, Game.power(1, 48), 270);
        // The retaken shot leaves the ground (elevation above 0), so the ball reset after the
        // water can still be played.
        assertTrue(Emulator.waitFor(() -> Game.ball(0, "elevation") > 0, 2000));
    }

    @Test
    @Order(6)
    void treeDropsTheBallBesideItWithAPenalty()
    {
        hole5();
        // Down onto the trees from above.
        assertEquals(5, Game.terrain(2, 21));
        int strokes = Game.golf("strokeCount");
        // From (40, 280) a 64-unit flight at 90 degrees lands at y 344, cell (2, 21), the tree
        // cell checked above.
        Game.place(0, 40, 280);
        Game.shoot(6, Game.power(6, 64), 90);
        // Game state 7 follows a tree hit; the ball is then dropped on a cell that is not terrain
        // 5.
        assertTrue(Game.waitGolf("gameState", 7, 5000));
        assertTrue(Game.waitGolf("gameState", 11, 5000));
        int x = Game.ball(0, "posX") >> 4;
        int y = Game.ball(0, "posY") >> 4;
        assertNotEquals(5, Game.terrain(x, y));
        assertEquals(strokes + 2, Game.golf("strokeCount"));
        assertEquals("Tree", Game.get("message"));
    }

    @Test
    @Order(7)
    void outOfBoundsReturnsTheBallWithAPenalty()
    {
        hole5();
        int strokes = Game.golf("strokeCount");
        // After the out-of-bounds message, the ball is back on the spot it was placed on, (24,
        // 400).
        Game.place(0, 24, 400);
        Game.shoot(6, Game.power(6, 60), 180);
        assertTrue(Emulator.waitFor(() -> "Out of bounds".equals(Game.get("pendingText")), 5000));
        assertEquals(24, Game.ball(0, "posX"));
        assertEquals(400, Game.ball(0, "posY"));
        assertEquals(strokes + 2, Game.golf("strokeCount"));
    }

    @Test
    @Order(8)
    void slopePushesTheBallAlongIt()
    {
        hole5();
        // Terrain 10 is the south-east slope, and (216, 750) is cell (13, 46), so the ball starts
        // on it.
        assertEquals(10, Game.terrain(13, 46));
        Game.place(0, 216, 750);
        Game.shoot(1, Game.power(1, 16), 270);
        assertTrue(Game.waitGolf("gameState", 3, 2000));
        // Waits for the roll to end, when game state 3 ends.
        assertTrue(Emulator.waitFor(() -> Game.golf("gameState") != 3, 8000));
        // Straight up the screen, then pushed toward the south-east.
        assertTrue(Game.ball(0, "posX") > 216);
    }

    @Test
    @Order(9)
    void puttHolesOutWithScoreNameAndPersonalBest()
    {
        hole5();
        // Player 2 is left in play so that the next test can watch it finish the hole.
        Emulator.set("b.GolfGame", "player2Done", false);
        // Three strokes before the putt make four, par on this par-4 hole.
        Emulator.set("b.GolfGame", "strokeCount", (byte) 3);
        // Four units below the cup at (192, 104), on the green.
        Game.place(0, 192, 108);
        assertTrue((Boolean) Emulator.get(Game.ball(0), "onGreen"));
        // ballStatus 1 is the value nextTurn gives a ball on the green with the putter.
        Emulator.set("b.GolfGame", "ballStatus", (byte) 1);
        // Club 0 is the putter, and 1 << 16 is power 1.0 in 16.16 fixed point.
        Game.shoot(0, 1 << 16, 270);
        assertTrue(Game.waitGolf("gameState", 6, 3000));
        assertTrue(Emulator.waitFor(() -> "New personal best".equals(Game.get("pendingMessage")), 5000));
        assertEquals("RAYMAN", Game.get("message"));
        assertEquals("Par", Game.get("subtitle"));
        assertEquals(4, Game.golf("strokeCount"));
        assertTrue((Boolean) Emulator.get("b.GolfGame", "player1Done"));
    }

    @Test
    @Order(10)
    void player2CanBeSkippedThenTheScorecardShowsBoth()
    {
        // Player 1 is in: player 2 plays on, and 5 skips the rest of its hole.
        assertTrue(Emulator.waitFor(() -> Game.num("currentPlayer") == 1, 15000));
        // Player 2's stroke count on hole index 4 before the skip.
        int globox = ((byte[]) Game.get("savedScores"))[4];
        Emulator.press(53, 200);
        assertTrue((Boolean) Emulator.get("b.GolfGame", "player2Done"));
        assertTrue(Emulator.waitFor(() -> "GLOBOX".equals(Game.get("message")), 2000));
        assertTrue(Game.waitState(5, 8000));
        assertEquals(4, ((byte[]) Game.get("strokes"))[4]);
        // Skipping adds one stroke to player 2's count for the hole.
        assertEquals(globox + 1, ((byte[]) Game.get("savedScores"))[4]);
        // Player 1's par four on this hole is kept as -117; best scores are stored so that each
        // extra stroke raises the value by one.
        assertEquals(-117, ((byte[]) Game.get("bestScores"))[4]);
        // bestScores[18] moves on to hole index 5, the hole to continue from.
        assertEquals(5, ((byte[]) Game.get("bestScores"))[18]);
        // Any key goes on to the next hole on the course map.
        Emulator.press(53, 300);
        // State 3 is the course map, which opens hole index 5 and returns to play.
        assertEquals(3, Game.state());
        assertTrue(Game.waitState(0, 6000));
        assertEquals(5, Game.num("currentHole"));
    }

    @Test
    @Order(11)
    void courseCompletedAfterHole18()
    {
        // Leaves hole 6 and starts the last hole, index 17, with player 2 out of the way.
        Game.leaveToMenu();
        Game.tournamentHole(17);
        Emulator.set("b.GolfGame", "player2Done", true);
        holeOut();
        assertTrue(Game.waitState(5, 10000));
        // Once the round is over, the scorecard's first key press only clears skipNextKey; it
        // takes the second press to reach the main menu.
        assertTrue((Boolean) Emulator.get("b.GameScreen", "skipNextKey"));
        Emulator.press(53, 200);
        assertFalse((Boolean) Emulator.get("b.GameScreen", "skipNextKey"));
        Emulator.press(53, 300);
        assertEquals(2, Game.state());
    }

    /** Player 1 putts from just below the cup. */
    private static void holeOut()
    {
        // Goes from the course view to the aim, puts the ball four units below the cup on the
        // green and putts straight up at power 1.0. It then waits for the hole-out and its result,
        // and the two key presses clear the messages. The return values of these waits are
        // ignored.
        Game.toAim();
        short holeX = (Short) Emulator.get("b.GolfGame", "holeX");
        short holeY = (Short) Emulator.get("b.GolfGame", "holeY");
        Game.place(0, holeX, holeY + 4);
        Emulator.set("b.GolfGame", "ballStatus", (byte) 1);
        Game.shoot(0, 1 << 16, 270);
        Game.waitGolf("gameState", 6, 3000);
        Emulator.waitFor(() -> (Boolean) Emulator.get("b.GolfGame", "resultReady"), 3000);
        Game.skipMessage();
        Game.skipMessage();
    }

    @Test
    @Order(12)
    void tutorialAndPracticeEndWhereTheyBegan()
    {
        // Menu item 2 ends on the main menu and sets tutorialDone.
        Game.choose(2);
        assertTrue(Game.waitGolf("gameState", 5, 5000));
        holeOut();
        assertTrue(Game.waitState(2, 10000));
        assertTrue((Boolean) Emulator.get("b.GolfGame", "tutorialDone"));
        // Item 9 opens a map where two presses of key 54 move the choice before it is played.
        Game.choose(9);
        Emulator.press(54, 100);
        Emulator.press(54, 100);
        Emulator.press(53, 300);
        assertTrue(Game.waitGolf("gameState", 5, 8000));
        holeOut();
        // The practice hole returns to the map (state 3) with holeMode 2, and key -6 leaves the
        // map for the main menu.
        assertTrue(Game.waitState(3, 10000));
        assertEquals(2, ((Number) Emulator.get("b.GameScreen", "holeMode")).intValue());
        Emulator.press(-6, 300);
        assertEquals(2, Game.state());
    }

    @Test
    @Order(13)
    void keyMinus12QuitsDuringPlay()
    {
        Game.choose(2);
        assertTrue(Game.waitGolf("gameState", 5, 5000));
        // The running MIDlet is kept so the test can see it replaced after key -12.
        Object midlet = Emulator.midlet();
        Emulator.press(-12, 300);
        assertTrue(Emulator.waitFor(() -> Emulator.midlet() != midlet, 3000));
    }
}
