/*
 * Drives RaymanGolf through real key presses and direct field writes, one ordered scenario per
 * test, and checks screen states, hole phases, strokes, messages and the saved record. A single
 * game is booted once before all tests, and every test starts where the one before it stopped. The
 * practice and tutorial tests return to the title, the hole-play test leaves the scorecard up for
 * the next-hole test, and the last test exits the MIDlet. Running a test alone or out of order
 * breaks the chain.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import emu.Emulator;

/** Program A (RaymanGolf) played from RaymanGolf.startApp: hole map, holes, pause menu, course. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RaymanGolfPlayTest
{
    /**
     * Runs once for the whole class, so the game process and its saved store persist across all
     * the ordered tests.
     */
    @BeforeAll
    static void boot()
    {
        AGame.bootToTitle();
    }


    /**
     * Starts from the title left by bootToTitle and ends back on it (state 2), which is what the
     * tournament test expects.
     */
    @Test
    @Order(1)
    void practiceHoleMapChoosesAHoleAndFliesToIt()
    {
        // Practice opens the hole map (state 3) with courseMode 2, the same mode the tutorial
        // sets.
        AGame.choose(AGame.PRACTICE);
        assertEquals(3, AGame.state());
        assertEquals(2, AGame.num(Emulator.get("GolfCanvas", "courseMode")));
        // The first SELECT dismisses the intro and the second declines the tutorial, so the map
        // then takes hole keys.
        Emulator.press(AGame.SELECT);
        assertTrue((Boolean) AGame.get("introShown"));
        Emulator.press(AGame.SELECT);
        assertFalse((Boolean) AGame.get("showTutorial"));
        // These four presses leave the cursor on holeIndex 2, the third hole, which is the start
        // point for the number-key checks below.
        Emulator.press(-4);
        Emulator.press(-4);
        Emulator.press(-3);
        Emulator.press(-4);
        assertEquals(2, AGame.num(AGame.get("holeIndex")));
        // The number keys shown beside the arrows: 6 on the right, 4 on the left.
        Emulator.press('6');
        assertEquals(3, AGame.num(AGame.get("holeIndex")));
        Emulator.press('4');
        assertEquals(2, AGame.num(AGame.get("holeIndex")));
        // A zero delay returns at once, so the wait below can catch the help view before it is
        // closed.
        Emulator.press(AGame.SELECT, 0);
        // The intro pan runs a step a frame and may be over before a poll sees phase 2: the view
        // that ends on the tee shows it ran.
        assertTrue(AGame.waitState(7, 8000), "help on the first course view");
        // The tee row works out to (384 - 20) * 4 = 1456 in ball units.
        assertEquals((24 * 16 - 20) * 4, AGame.ballY(), "ball on the tee of the par 5");
        // The view ends at 1536 - 768 - 4 = 764 once the pan reaches the tee.
        assertEquals(1536 - 768 - 4, AGame.num(Emulator.get(Emulator.get("GolfHole", "viewPos"), "y")), "panned to the tee");
        // Closing help drops straight into course view (phase 5) rather than aiming.
        Emulator.press(AGame.SELECT);
        assertEquals(0, AGame.state());
        assertEquals(5, AGame.phase(), "course view");
        Emulator.press(AGame.RIGHT_SOFT);
        assertEquals(4, AGame.state(), "pause menu");
        AGame.choose(AGame.MAIN_MENU);
        assertEquals(2, AGame.state());
    }

    /**
     * Needs the title from test 1 and leaves the scorecard (state 5) showing for test 3.
     */
    @Test
    @Order(2)
    void holePlayFromTeeToCup()
    {
        AGame.choose(AGame.NEW_TOURNAMENT);
        assertEquals(3, AGame.state(), "hole map");
        // A new tournament starts with the tutorial flight over the map and stops in course view
        // on hole 1.
        assertTrue(AGame.waitPhase(5, 8000), "hole 1 after the flight on the map (tutorial)");
        Object aimPoint = Emulator.get("GolfHole", "aimPoint");
        int viewY = AGame.num(Emulator.get(aimPoint, "y"));
        Emulator.press('2', 400);
        assertTrue(AGame.num(Emulator.get(aimPoint, "y")) < viewY, "course view scrolls up");
        // '5' leaves course view for club and aim (phase 4), the phase that shoot waits for.
        Emulator.press('5', 400);
        assertTrue(AGame.waitPhase(4, 5000), "club and aim");
        Emulator.press('1', 400);
        assertEquals(12, AGame.num(AGame.get("clubIndex")), "club change");
        int angle = AGame.num(Emulator.get("GolfShotController", "aimAngle"));
        Emulator.press('4', 400);
        assertNotEquals(angle, AGame.num(Emulator.get("GolfShotController", "aimAngle")), "aim turns");
        Emulator.press('5', 400);
        assertEquals(1, AGame.state(), "swing");
        // The swing meter must reach its idle phase 0 before taps count; the first tap then starts
        // power (2), the second fixes power and starts direction (3), and the third fires.
        assertTrue(Emulator.waitFor(() -> AGame.num(Emulator.get("GolfGame", "phase")) == 0, 5000));
        int[] meterPhases = new int[3];
        for (int tap = 0; tap < 3; tap++)
        {
            Emulator.press('5', 300);
            meterPhases[tap] = AGame.num(Emulator.get("GolfGame", "phase"));
        }
        assertEquals(2, meterPhases[0], "power meter runs");
        assertEquals(3, meterPhases[1], "power set, direction meter runs");
        assertTrue(Emulator.waitFor(() -> AGame.phase() == 3, 3000), "ball in flight");
        assertTrue(AGame.waitNextShot(), "ball at rest, next shot");
        assertEquals(1, AGame.strokes());
        // The tutorial is marked done after the first real stroke, which keeps its prompts out of
        // the scripted shots below.
        assertTrue((Boolean) Emulator.get("GolfHole", "tutorialDone"));

        // Water: back to the shot start, one penalty stroke
        AGame.shoot(544, 660, 1, 28, 270);
        assertTrue(AGame.waitNextShot());
        assertEquals(2, AGame.strokes());
        // shoot sets shotStartPos as well as ballPos, so the water reset returns to y 660 and the
        // out-of-bounds reset below to x 100.
        assertEquals(660, AGame.ballY());
        assertEquals("WATER", ((String[]) AGame.get("messages"))[0]);

        // Out of bounds: back to the shot start, one penalty stroke
        AGame.shoot(100, 660, 1, 28, 180);
        assertTrue(AGame.waitNextShot());
        assertEquals(3, AGame.strokes());
        assertEquals(100, AGame.ballX());

        // Tree: the ball drops out of the tree beside it, one stroke
        AGame.shoot(160, 456, 1, 28, 270);
        assertTrue(AGame.waitNextShot());
        assertEquals(4, AGame.strokes());
        // After the tree drop the ball must not still lie on terrain type 5.
        assertNotEquals(5, AGame.num(Emulator.call("GolfHole", "terrainAt")));
        // From the copse's top-left cell, whose upper-left neighbour is rough, onto that rough.
        AGame.shoot(136, 328, 1, 0, 270);
        assertTrue(AGame.waitNextShot());
        assertEquals(5, AGame.strokes());
        // The speed-0 shot makes the tree drop the only thing that moves the ball, so it lands on
        // the rough cell (type 1) named above.
        assertEquals(1, AGame.num(Emulator.call("GolfHole", "terrainAt")));

        // Onto the green: the putter is forced and kept
        AGame.shoot(320, 230, 1, 32, 270);
        assertTrue(AGame.waitNextShot());
        assertEquals(6, AGame.strokes());
        // Terrain type 4 is the lie left after the green shot, and club 0 is forced with it.
        assertEquals(4, AGame.num(Emulator.get("GolfShotController", "terrainType")));
        assertEquals(0, AGame.num(AGame.get("clubIndex")));
        Emulator.press('3', 300);
        assertEquals(0, AGame.num(AGame.get("clubIndex")), "no club change on the green");

        // The putt drops: score name, then the scorecard
        AGame.shoot(318, 128, 0, 4, 0);
        // Phase 6 is set when the ball is holed, before the score name and the scorecard.
        assertTrue(Emulator.waitFor(() -> AGame.phase() == 6, 5000), "holed");
        assertEquals(7, AGame.strokes());
        assertTrue(AGame.waitState(5, 10000), "scorecard");
        // holeStrokes keeps each hole's count, and index 0 is hole 1 with 7 strokes.
        assertEquals(7, ((byte[]) AGame.get("holeStrokes"))[0]);
    }

    @Test
    @Order(3)
    void nextHoleThenPauseMenuCallsAndPauseApp() throws Exception
    {
        // SELECT on the scorecard goes back to the map, which moves on to holeIndex 1 with strokes
        // reset to 0.
        Emulator.press(AGame.SELECT);
        assertEquals(3, AGame.state(), "hole map between holes");
        assertTrue(AGame.waitPhase(5, 10000), "next hole");
        assertEquals(1, AGame.num(AGame.get("holeIndex")));
        assertEquals(0, AGame.strokes());

        Emulator.press(AGame.RIGHT_SOFT);
        assertEquals(4, AGame.state(), "pause menu");
        AGame.choose(AGame.VIEW_COURSE);
        assertEquals(0, AGame.state());
        assertEquals(4, AGame.phase(), "view course switches between course view and aiming");
        assertEquals("VIEW", ((String[]) AGame.get("messages"))[0]);

        Emulator.press(AGame.RIGHT_SOFT);
        AGame.choose(AGame.SELECT_CLUB);
        assertEquals(0, AGame.state());
        assertEquals("SELECT", ((String[]) AGame.get("messages"))[0]);

        // A call during aiming opens the pause menu, and cancelling it must resume aiming.
        phoneCall();
        AGame.choose(AGame.CANCEL);
        assertEquals(0, AGame.state(), "aiming goes on after the call");
        // The lifecycle calls go through the emulator's MIDlet bridge, the same path a device
        // uses, and the aim check afterwards shows input still reaches the game loop.
        org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess(Emulator.midlet());
        access.pauseApp();
        Emulator.sleep(600);
        access.startApp();
        int angle = AGame.num(Emulator.get("GolfShotController", "aimAngle"));
        Emulator.press('4', 400);
        assertNotEquals(angle, AGame.num(Emulator.get("GolfShotController", "aimAngle")), "aim turns after pauseApp, startApp");

        Emulator.press(AGame.RIGHT_SOFT);
        // Each choice is checked against the musicOn flag it leaves, SOUND_ON leaving false and
        // SOUND_OFF leaving true.
        AGame.choose(AGame.SOUND_ON);
        assertFalse((Boolean) Emulator.get("GolfCanvas", "musicOn"));
        AGame.choose(AGame.SOUND_OFF);
        assertTrue((Boolean) Emulator.get("GolfCanvas", "musicOn"));
        // Help is state 7, the same view that opens the first course view, and '5' closes it back
        // to aiming.
        AGame.choose(AGame.HELP);
        assertEquals(7, AGame.state(), "help");
        Emulator.press('5');
        assertEquals(0, AGame.state(), "help closed");

        Emulator.press(AGame.RIGHT_SOFT);
        AGame.choose(AGame.CANCEL);
        assertEquals(0, AGame.state());
        assertFalse((Boolean) Emulator.get("OptionsMenu", "menuOpen"));

        Emulator.press(AGame.RIGHT_SOFT);
        // SHOOT skips aiming and starts the swing (state 1), and pausing from the swing returns
        // there on cancel.
        AGame.choose(AGame.SHOOT);
        assertEquals(1, AGame.state(), "shoot from the pause menu");
        Emulator.press(AGame.RIGHT_SOFT);
        assertEquals(4, AGame.state());
        AGame.choose(AGame.CANCEL);
        assertEquals(1, AGame.state(), "cancel goes back to the swing");

        phoneCall();
        AGame.choose(AGame.CANCEL);
        assertEquals(1, AGame.state(), "swing goes on after the call");
        // The swing still takes taps after the call, and one tap starts the power meter.
        Emulator.press('5', 300);
        assertEquals(2, AGame.num(Emulator.get("GolfGame", "phase")), "power meter runs");
        Emulator.press(AGame.RIGHT_SOFT);
        AGame.choose(AGame.MAIN_MENU);
        assertEquals(2, AGame.state());
    }

    /** A call: hideNotify, a real-length gap (the game loop gets compiled meanwhile), showNotify. */
    private static void phoneCall()
    {
        // hideNotify switches the canvas to state 15 while the game is hidden.
        Emulator.hideNotify();
        assertEquals(15, AGame.state());
        Emulator.sleep(1500);
        // showNotify is invoked on the canvas itself and lands in the pause menu (state 4) rather
        // than the screen that was left.
        Emulator.invoke(AGame.canvas(), "showNotify");
        assertTrue(AGame.waitState(4, 2000), "pause menu after the call");
        assertTrue((Boolean) Emulator.get("OptionsMenu", "menuOpen"));
    }

    /**
     * Starts from the title left by test 3 and resumes the saved tournament, which replays hole 2
     * because test 3 quit before playing it.
     */
    @Test
    @Order(4)
    void continueTournamentPersonalBestAndCourseCompleted() throws Exception
    {
        AGame.choose(AGame.CONTINUE);
        assertEquals(1, AGame.num(Emulator.get("GolfCanvas", "courseMode")));
        assertTrue(AGame.waitPhase(5, 10000), "hole 2 again");
        assertEquals(1, AGame.num(AGame.get("holeIndex")));
        // '5' leaves course view for aiming, since shoot only proceeds in phase 4.
        Emulator.press('5', 300);
        // A short putt toward the cup makes a single stroke, so the hole scores a hole in one and
        // a personal best.
        AGame.shoot(322, 128, 0, 4, 180);
        assertTrue(Emulator.waitFor(() -> AGame.phase() == 6, 5000), "holed");
        assertTrue(Emulator.waitFor(() -> "NEW PERSONAL BEST".equals(((String[]) AGame.get("messages"))[1]), 3000));
        assertEquals("HOLE IN ONE", ((String[]) AGame.get("messages"))[0]);
        assertTrue(AGame.waitState(5, 10000), "scorecard");

        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("RGMP", false);
        // Only the first record of the enumeration is read, and the test relies on the store
        // holding the single progress record.
        byte[] record = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        rs.closeRecordStore();
        // With 1 stroke on a par 3, 1 - 3 - 117 = -119 is the stored byte.
        assertEquals(1 - 3 - 117, record[1], "best of hole 2: two under par, kept as over-par - 117");
        assertEquals(2, record[18], "progress: hole 2 done");
        assertEquals(1, record[21], "strokes of hole 2 in this round");

        // Setting index 16 makes the next hole from the scorecard index 17, the eighteenth,
        // without playing the holes between.
        Emulator.set(AGame.canvas(), "holeIndex", (byte) 16);
        Emulator.press(AGame.SELECT);
        assertTrue(AGame.waitPhase(5, 10000), "hole 18");
        assertEquals(17, AGame.num(AGame.get("holeIndex")));
        Emulator.press('5', 300);
        // The same putt from the same spot ends hole 18, which completes the course.
        AGame.shoot(322, 128, 0, 4, 180);
        assertTrue(AGame.waitState(5, 15000), "scorecard");
        assertTrue((Boolean) Emulator.get("GolfCanvas", "courseComplete"), "course completed");
        // The first SELECT clears the completion flag, and the second returns to the title.
        Emulator.press(AGame.SELECT);
        assertFalse((Boolean) Emulator.get("GolfCanvas", "courseComplete"));
        Emulator.press(AGame.SELECT);
        assertEquals(2, AGame.state(), "back to the title after hole 18");
    }

    /**
     * Starts and ends on the title, and leaves hole 18 loaded for the launch-rule test.
     */
    @Test
    @Order(5)
    void tutorialFromTheTitle()
    {
        AGame.choose(AGame.TUTORIAL);
        assertEquals(0, AGame.state());
        assertTrue((Boolean) AGame.get("tutorial"));
        assertEquals(2, AGame.num(Emulator.get("GolfCanvas", "courseMode")));
        assertTrue(AGame.waitPhase(5, 10000));
        // The tutorial first asks for the course view, so untaught keys are ignored until '8' is
        // pressed.
        assertTrue(Emulator.waitFor(() -> ((String) AGame.get("scrollText")).contains("VIEW THE COURSE"), 5000));
        Emulator.press('1', 300);
        assertEquals(5, AGame.phase(), "keys not yet taught are ignored");
        Emulator.press('8', 300);
        assertTrue(((String) AGame.get("scrollText")).contains("GREAT"));
        Emulator.press('5', 300);
        assertTrue(AGame.waitPhase(4, 5000));
        // The right soft key is ignored while the tutorial runs, so the state stays at 0.
        Emulator.press(AGame.RIGHT_SOFT, 300);
        assertEquals(0, AGame.state(), "no pause menu during the tutorial");
        // Club change, aim turn and swing start, the order the tutorial teaches.
        for (int k : new int[] {'1', '4', '5'})
        {
            Emulator.press(k, 400);
        }
        assertEquals(1, AGame.state());
        assertTrue(Emulator.waitFor(() -> AGame.num(Emulator.get("GolfGame", "phase")) == 0, 5000));
        for (int tap = 0; tap < 3; tap++)
        {
            Emulator.press('5', 300);
        }
        // The three swing taps fire the shot, and its end marks the tutorial as completed.
        assertTrue(AGame.waitNextShot());
        assertTrue((Boolean) Emulator.get("GolfHole", "tutorialDone"));
        assertTrue(((String) AGame.get("scrollText")).contains("TUTORIAL COMPLETED"));
        Emulator.press(AGame.RIGHT_SOFT);
        AGame.choose(AGame.MAIN_MENU);
        assertEquals(2, AGame.state());
    }

    /** Score names, and what the lie and the wind do to a launch (hole 18 is loaded). */
    @Test
    @Order(6)
    void scoreNamesAndLaunchRules()
    {
        // Only the hole index changes, so showScore reads the par of the first hole (a par 4)
        // while hole 18's course stays loaded.
        Emulator.set(AGame.canvas(), "holeIndex", (byte) 0);
        String[] names = {"HOLE IN ONE", "EAGLE", "BIRDIE", "PAR", "BOGEY", "+2", "+3"};
        // Strokes 1 to 7 against par 4 run from 3 under to 3 over, matching the names in order.
        for (int strokes = 1; strokes <= 7; strokes++)
        {
            Emulator.set("GolfHole", "strokes", (byte) strokes);
            Emulator.call("GolfShotController", "showScore");
            assertEquals(names[strokes - 1], Emulator.get("GolfHole", "message"), strokes + " strokes on a par 4");
        }

        // Club 13 is the driver named in the assertion, launched from three spots that give 45, 35
        // and 25 degrees of loft.
        Emulator.set(AGame.canvas(), "clubIndex", (byte) 13);
        int[][] lies = {{352, 1000, 45}, {100, 1000, 35}, {400, 100, 25}};
        for (int[] lie : lies)
        {
            Object p = Emulator.get("GolfShotController", "ballPos");
            Emulator.set(p, "x", (short) lie[0]);
            Emulator.set(p, "y", (short) lie[1]);
            Emulator.call("GolfShotController", "launchBall", 40 << 16, (short) 270);
            assertEquals(lie[2], AGame.num(Emulator.get("GolfShotController", "effectiveAngle")), "driver loft from fairway, rough, bunker");
        }

        // 3 << 16 is a drift of 3 in the 16.16 fixed point the launch speeds also use.
        Emulator.set(AGame.canvas(), "driftX", 3 << 16);
        Emulator.set(AGame.canvas(), "driftY", 0);
        Emulator.call("GolfShotController", "launchBall", 40 << 16, (short) 270);
        // An angle of 270 aims straight up, so ballVelX comes only from the drift, and it is
        // compared as a long.
        assertEquals(3L << 16, Emulator.get("GolfShotController", "ballVelX"), "wind pushes a shot aimed straight up");

        Object p = Emulator.get("GolfShotController", "ballPos");
        Emulator.set(AGame.canvas(), "driftX", 0);
        Emulator.set(AGame.canvas(), "clubIndex", (byte) 1);
        Emulator.set(p, "x", (short) 320);
        Emulator.set(p, "y", (short) 230);
        Emulator.call("GolfShotController", "launchBall", 32 << 16, (short) 270);
        // The same spot and speed as the green shot in test 2 predict a landing on the green, and
        // moving the start to y 900 predicts one off it.
        assertFalse((Boolean) Emulator.get("GolfShotController", "offGreen"), "landing predicted on the green");
        Emulator.set(p, "y", (short) 900);
        Emulator.call("GolfShotController", "launchBall", 32 << 16, (short) 270);
        assertTrue((Boolean) Emulator.get("GolfShotController", "offGreen"), "landing predicted on the fairway");
    }

    @Test
    @Order(7)
    void exitFromThePauseMenu()
    {
        // After the completed course, continuing starts a fresh round at holeIndex 0 instead of
        // resuming.
        AGame.choose(AGame.CONTINUE);
        assertTrue(AGame.waitPhase(5, 10000), "a new round after the completed course");
        assertEquals(0, AGame.num(AGame.get("holeIndex")));
        Emulator.press(AGame.RIGHT_SOFT);
        // The current MIDlet is captured before EXIT so its replacement or removal can be
        // detected.
        Object midlet = Emulator.midlet();
        AGame.choose(AGame.EXIT);
        assertTrue(Emulator.waitFor(() -> Emulator.midlet() != midlet, 3000), "the MIDlet ends");
    }
}
