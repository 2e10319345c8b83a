/*
 * Plays golf.MainMidlet through the emulator by key presses, and checks the game's state by
 * reading its fields. JUnit runs the methods in @Order sequence, and the order matters because
 * some tests do not relaunch. scorecardThenNextHole expects the scorecard that
 * greenPuttHoleOutAndBest leaves open. recordsRestoredAtLaunch reads the records that test saved.
 * outOfBounds and water then go on playing the hole that recordsRestoredAtLaunch continued. Steps
 * that run on animation are polled with Emulator.waitFor or soon against a timeout, rather than
 * read once.
 */
package golf;

import static golf.Driver.*;
import static org.junit.jupiter.api.Assertions.*;

import emu.Emulator;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

/**
 * The jobs of golf.MainMidlet, each from a new launch (the record store stays, as on a phone), in
 * the order a player meets them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainMidletTest
{
    @Test
    @Order(1)
    void loadingThenLegalScreenThenMenu()
    {
        launchOnly();
        // The legal screen (state 8) is awaited first; only then is loadStep required to have
        // reached 30, and the menu (state 2) to follow.
        assertTrue(Emulator.waitFor(() -> state() == 8, 10000), "legal screen");
        soon(() -> num(get("loadStep")) >= 30, "every loading step ran");
        assertTrue(Emulator.waitFor(() -> state() == 2, 5000), "menu after the legal screen");
        assertFalse((Boolean) stat("OptionsMenu", "menuVisible"));
        // The right soft key toggles the options menu, so two presses must open it and then close
        // it again.
        press(RIGHT_SOFT);
        assertTrue((Boolean) stat("OptionsMenu", "menuVisible"));
        press(RIGHT_SOFT);
        assertFalse((Boolean) stat("OptionsMenu", "menuVisible"));
    }

    @Test
    @Order(2)
    void menuSoundCancelAndAbout()
    {
        launch();
        // The setting is read rather than assumed, because the record store survives every launch
        // and earlier runs may have left sound off.
        boolean sound = (Boolean) stat("GolfCanvas", "soundOn");
        menu(4);
        soon(() -> stat("GolfCanvas", "soundOn").equals(!sound), "sound switched");
        // Bit 0 of byte 38, the last byte of the 39-byte record, holds the sound setting.
        assertEquals(!sound, (records39()[38] & 1) != 0, "saved at once");
        assertTrue((Boolean) stat("OptionsMenu", "menuVisible"), "the sound entry keeps the menu open");
        // One step down from the sound entry, the right soft key picks the entry below it, which
        // closes the menu and leaves the main menu in state 2.
        press(DOWN);
        press(RIGHT_SOFT); // "Cancelar"
        assertFalse((Boolean) stat("OptionsMenu", "menuVisible"));
        assertEquals(2, state());
        menu(4);
        soon(() -> stat("GolfCanvas", "soundOn").equals(sound), "sound switched back");
        press(DOWN);
        press(RIGHT_SOFT);
        // Menu entry 8 opens the credits in state 6: each DOWN turns to pages 1, 2 and 3, and a
        // fourth DOWN returns to the menu.
        menu(8);
        awaitState(6, 3000);
        for (int page = 1; page <= 3; page++)
        {
            press(DOWN);
            assertEquals(page, num(get("creditsPage")));
        }
        press(DOWN);
        assertEquals(2, state());
    }

    @Test
    @Order(3)
    void helpPagesFromTheMenu()
    {
        launch();
        menu(7);
        awaitState(7, 3000);
        // Key code 54 is the 6 key in MIDP; it turns help frames 0 to 3, and after the last one
        // the game is back at the menu.
        for (int page = 0; page < 4; page++)
        {
            assertEquals(page, num(stat("TutorialScreen", "frame")));
            press(54);
        }
        assertEquals(2, state());
    }

    @Test
    @Order(4)
    void newTournamentPlaysTheFirstHoleAsTutorial()
    {
        launch();
        menu(1);
        awaitState(3, 3000); // map fly-over
        awaitState(0, 5000);
        assertEquals(0, num(get("currentHole")));
        assertTrue((Boolean) get("firstSwing"));
        // The tee position is kept so that a smaller y later shows the ball travelled up the hole.
        int[] tee = pos("ball");
        // intro pan from the bottom of the hole up, then the course view
        awaitHole(9, 10000);
        awaitNoMessage();
        awaitHole(5, 2000);
        Object aimCursor = stat("HoleScreen", "aimCursor");
        int top = num(Emulator.get(aimCursor, "height"));
        // In the course view (hole state 5), the 5 key (53) is ignored until 2 (50) or 8 has been
        // pressed; 2 lowers the aim cursor's height.
        press(53);
        assertEquals(5, holeState(), "the tutorial waits for 2 or 8 first");
        press(50);
        assertTrue(num(Emulator.get(aimCursor, "height")) < top, "2 scrolls the view up the hole");
        press(53);
        awaitHole(10, 2000);
        awaitNoMessage();
        awaitHole(4, 2000);
        // In hole state 4, the 1 key (49) lowers selectedClub by exactly one, and 6 changes the
        // aim angle.
        int club = num(get("selectedClub"));
        press(49);
        assertEquals(club - 1, num(get("selectedClub")), "1 takes the next club down");
        int angle = num(stat("GolfGame", "angle"));
        press(54);
        assertNotEquals(angle, num(stat("GolfGame", "angle")), "6 turns the aim");
        press(53);
        awaitState(1, 2000);
        awaitNoMessage();
        // Three presses of 5 step the shot: the power bar (shot state 2), the direction bar (3),
        // then the flight (hole state 3), which counts as one stroke.
        press(53);
        assertEquals(2, shotState(), "power bar");
        press(53);
        assertEquals(3, shotState(), "direction bar");
        press(53);
        assertTrue(Emulator.waitFor(() -> holeState() == 3, 5000), "ball in flight");
        assertEquals(1, num(stat("HoleScreen", "strokes")), "one stroke");
        assertTrue(Emulator.waitFor(() -> holeState() == 4, 10000), "next shot");
        assertTrue(pos("ball")[1] < tee[1], "the ball went up the hole");
        assertEquals(1, records()[19], "tutorial seen is recorded");
    }

    @Test
    @Order(5)
    void tutorialFromTheMenu()
    {
        launch();
        menu(2);
        awaitState(0, 2000);
        // The tutorial runs in courseMode 2, the same mode as practice, starting at hole 0 with
        // firstSwing and practiceStart set.
        assertEquals(2, num(stat("GolfCanvas", "courseMode")));
        assertTrue((Boolean) get("firstSwing"));
        assertTrue((Boolean) get("practiceStart"));
        assertEquals(0, num(get("currentHole")));
        awaitHole(9, 10000);
    }

    @Test
    @Order(6)
    void practiceHoleChosenOnTheOverviewMap()
    {
        launch();
        menu(9);
        awaitState(3, 3000);
        assertFalse((Boolean) get("cursorMoving"), "the player moves on the map");
        press(53); // closes the practice help
        // Starting at hole 0, UP gives 1, DOWN goes back, and two UPs reach 2.
        press(UP);
        assertEquals(1, num(get("currentHole")));
        press(DOWN);
        press(UP);
        press(UP);
        assertEquals(2, num(get("currentHole")));
        // Confirming only once mapScroll has reached mapScrollTarget keeps the pan from
        // overlapping the start of the hole.
        assertTrue(Emulator.waitFor(() -> num(get("mapScroll")) == num(get("mapScrollTarget")), 5000));
        // Byte 18 holds the tournament's next hole; starting a practice hole must leave it
        // unchanged.
        byte saved = records()[18];
        press(53);
        awaitState(0, 3000);
        assertEquals(2, holeState(), "intro pan of the chosen hole");
        assertEquals(2, num(stat("GolfCanvas", "courseMode")));
        assertEquals(saved, records()[18], "practice keeps the tournament's hole");
    }

    @Test
    @Order(7)
    void inGameOptions()
    {
        launch();
        menu(0); // continue tournament, at hole 1
        awaitState(0, 6000);
        toAim();
        // The right soft key during aiming opens the in-game options in state 4; two DOWNs reach
        // the sound entry, which stays selected after it toggles.
        press(RIGHT_SOFT);
        assertEquals(4, state());
        assertTrue((Boolean) stat("OptionsMenu", "menuVisible"));
        press(DOWN);
        press(DOWN);
        press(RIGHT_SOFT); // sound
        assertFalse((Boolean) stat("GolfCanvas", "soundOn"));
        press(RIGHT_SOFT); // again, the menu stays on it
        assertTrue((Boolean) stat("GolfCanvas", "soundOn"));
        press(DOWN);
        press(DOWN);
        press(RIGHT_SOFT); // cancel
        assertEquals(0, state());
        menu(6); // view course
        awaitState(0, 3000);
        assertEquals(5, holeState());
        assertEquals("Ver recorrido", get("message"));
        // Leaving the course view with a key moves on to the club choice (hole state 4).
        press(53); // any key leaves the course view for the club choice
        awaitHole(4, 3000);
        menu(7); // choose club
        awaitState(0, 3000);
        assertEquals(4, holeState());
        assertEquals("Seleccionar palo", get("message"));
        menu(3); // help
        awaitState(7, 3000);
        for (int page = 0; page < 4; page++)
        {
            press(54);
        }
        assertEquals(0, state());
        menu(0); // shoot
        awaitState(1, 3000);
        awaitNoMessage();
        // The shot's help page appears once; 5 closes it and returns to the shot in state 1.
        awaitState(7, 3000); // the shot's help page, shown once
        press(53);
        awaitState(1, 3000);
        menu(1); // main menu
        awaitState(2, 3000);
    }

    @Test
    @Order(8)
    void greenPuttHoleOutAndBest()
    {
        launch();
        menu(0);
        awaitState(0, 6000);
        toAim();
        swing(38);
        awaitHole(11, 10000);
        // the ball stops on the green, 8 px left of the hole (the green slopes to the right)
        int[] hole = pos("hole");
        // The ball is placed 32 position units left of the cup, on the green, so the next view is
        // the putting view with the putter (club 0).
        placeBall(hole[0] - 32, hole[1]);
        awaitHole(4, 4000);
        assertTrue(Emulator.waitFor(() -> (Boolean) stat("GolfGame", "onGreen"), 2000), "green view " + pos("ball")[0] + "," + pos("ball")[1] + " t" + stat("GolfGame", "terrain") + " hs" + holeState() + " s" + state() + " club" + get("selectedClub") + " shot" + stat("GolfGame", "shotBlocked"));
        assertEquals(0, num(get("selectedClub")), "putter");
        awaitNoMessage();
        aim(0);
        swing(38);
        assertTrue(Emulator.waitFor(() -> holeState() == 6, 10000), "holed");
        // Two strokes (drive plus putt) on a par 4 give Eagle and a new personal best.
        assertEquals(2, num(stat("HoleScreen", "strokes")));
        assertTrue(Emulator.waitFor(() -> message(), 2000));
        assertEquals("Eagle", get("message"));
        assertEquals("NUEVO RECORD PERSONAL", get("messageLine1"));
        awaitState(5, 10000);
        assertEquals(2, ((byte[]) get("holeScores"))[0]);
        // Bests are stored as strokes − par − 117: 2 − 4 − 117 = −119, which fits in a signed
        // byte.
        assertEquals(2 - 4 - 117, records()[0], "best kept as strokes over par - 117");
        assertEquals(1, records()[18], "next hole saved");
    }

    @Test
    @Order(9)
    void scorecardThenNextHole()
    {
        // on from the hole just finished
        assertEquals(5, state());
        // After a hole the scorecard opens in mode 3; UP and DOWN move viewHole by one, and 5
        // starts the fly-over (state 3, cursorMoving) to hole 1.
        assertEquals(3, num(stat("GolfCanvas", "scorecardMode")));
        int first = num(get("viewHole"));
        press(DOWN);
        assertEquals(first + 1, num(get("viewHole")));
        press(UP);
        assertEquals(first, num(get("viewHole")));
        press(53);
        awaitState(3, 3000); // fly-over to the next hole
        assertTrue((Boolean) get("cursorMoving"));
        awaitState(0, 8000);
        assertEquals(1, num(get("currentHole")));
        assertEquals(1, records()[18]);
    }

    @Test
    @Order(10)
    void recordsRestoredAtLaunch()
    {
        // A 39-byte snapshot taken before the relaunch must match afterwards, so launching only
        // reads the record store.
        byte[] saved = records39();
        launch();
        assertEquals(2 - 4 - 117, records()[0]);
        assertEquals(2, ((byte[]) get("holeScores"))[0]);
        assertArrayEquals(saved, records39());
        menu(3); // scorecard
        awaitState(5, 3000);
        // Opened from the menu, the scorecard uses mode 2 and shows hole 0 as the last played, at
        // −2 over par (2 strokes on par 4).
        assertEquals(2, num(stat("GolfCanvas", "scorecardMode")));
        assertEquals(0, num(stat("GolfCanvas", "lastPlayedHole")));
        assertEquals(-2, num(get("overParSoFar")));
        press(53);
        awaitState(2, 3000);
        menu(0); // continue: the saved hole
        awaitState(0, 6000);
        assertEquals(1, num(get("currentHole")));
    }

    @Test
    @Order(11)
    void outOfBounds()
    {
        // Continues on hole 1, where the previous test left off; after the out-of-bounds penalty
        // the ball is returned to exactly its tee position.
        toAim();
        int[] tee = pos("ball");
        club(13);
        aim(180);
        swing(2);
        assertTrue(Emulator.waitFor(() -> "Fuera de l\u00edmites".equals(get("message")), 8000), "out of bounds");
        assertEquals("+ 1 PENALIZACION", get("messageLine1"));
        assertArrayEquals(tee, pos("ball"), "back where the shot started");
        awaitHole(4, 3000);
    }

    @Test
    @Order(12)
    void water()
    {
        // The out-of-bounds message must clear before the next shot is set up.
        awaitNoMessage();
        // hole 2 has water across columns 4-5 of row 4 (x 64..96, y 64..80 px)
        club(1);
        aim(270);
        placeFor(1, 270, 320, 288);
        int[] start = pos("ball");
        swing(2);
        // Hole state 8 is the water drop; the ball returns to where the shot began, with a
        // one-stroke penalty.
        assertTrue(Emulator.waitFor(() -> holeState() == 8, 8000), "water");
        assertTrue(Emulator.waitFor(() -> "Agua".equals(String.valueOf(get("message")).trim()), 5000));
        awaitHole(4, 5000);
        assertEquals("+ 1 PENALIZACION", get("messageLine1"));
        assertArrayEquals(start, pos("ball"), "back where the shot started");
    }

    @Test
    @Order(13)
    void trees()
    {
        launch(); // practice hole 3: trees along column 1 (x 16..32 px)
        menu(9);
        awaitState(3, 3000);
        // Holes are indexed from 0, so pickHole(2) is the third hole.
        pickHole(2);
        toAim();
        club(1);
        aim(180);
        placeFor(1, 180, 96, 400);
        swing(2);
        assertTrue(Emulator.waitFor(() -> holeState() == 7, 8000), "tree hit");
        // A tree hit is hole state 7: terrain 5 and height 0 at the place where the ball stopped.
        assertEquals(5, num(stat("GolfGame", "terrain")), "stopped by a tree");
        assertEquals(0, num(stat("GolfGame", "height")), "dropped to the ground");
        awaitState(7, 8000); // the trees' help page, once a hole
        assertEquals(3, num(stat("TutorialScreen", "frame")));
        Object trees = stat("Game", "treeAnimation");
        byte[] frames = (byte[]) Emulator.get(trees, "frameSequence");
        // The field bytesPerPixel of the trees' sprite must equal the last entry of frameSequence.
        assertEquals(frames[frames.length - 1], num(Emulator.get(Emulator.get(trees, "sprite"), "bytesPerPixel")),
                "the tree animation ends on its last frame");
        press(53);
        awaitHole(4, 5000);
    }

    @Test
    @Order(14)
    void exitFromTheMenu()
    {
        launch();
        exit();
        // The MIDlet counts as ended when the emulator has no MIDlet, or holds one of another
        // class.
        assertTrue(Emulator.waitFor(() -> !(Emulator.midlet() instanceof javax.microedition.midlet.MIDlet)
                || !Emulator.midlet().getClass().getName().equals("golf.MainMidlet"), 5000), "MIDlet ended");
    }
}
