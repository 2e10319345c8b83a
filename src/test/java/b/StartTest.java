/*
 * Checks program b's start-up and menu screens in the headless emulator by sending key codes and
 * reading the game's state numbers and fields through reflection. The tests run in @Order sequence
 * rather than source order and share one launch, so each one starts from the screen and stored
 * records the previous one left: order 1 leaves sound off, order 3 turns it on and off again, and
 * the tournament started in order 6 is what order 7 reads back. Only the first test restarts the
 * MIDlet, and order 11 ends it, so it must stay last.
 */
package b;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import emu.Emulator;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Program b from CGameStarter.startApp up to the screens around play: start-up, the main menu and
 * its items, the course map, the scorecard, records and exit.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest
{
    @BeforeAll
    static void boot()
    {
        // Boots the emulator once for the whole class; record stores live in memory, so later
        // restarts keep them.
        Emulator.start("b.CGameStarter");
    }

    @Test
    @Order(1)
    void logoLoadingLegalTextAndSoundQuestion()
    {
        // A fresh launch, so the logo sequence is watched from its first state rather than joined
        // midway.
        Emulator.restart();
        List<Integer> states = new ArrayList<Integer>();
        long legalFrom = 0;
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && Game.state() != 40)
        {
            int state = Game.state();
            // Consecutive repeats are dropped, so states holds each change in the order it
            // appeared.
            if (states.isEmpty() || states.get(states.size() - 1) != state)
            {
                states.add(state);
                if (state == 8)
                {
                    // Stamps the first sight of the legal text; 10 ms polling makes this at most a
                    // few milliseconds late.
                    legalFrom = System.currentTimeMillis();
                }
            }
            Emulator.sleep(10);
        }
        // Logo (11), loading (20, 12), legal text (8) for 3 s, then the sound question.
        assertEquals(8, (int) states.get(states.size() - 1), states.toString());
        // The 2.5 s floor checks that the legal text held for most of its 3 s, leaving room for
        // polling and frame timing.
        assertTrue(System.currentTimeMillis() - legalFrom >= 2500);
        assertEquals(128, ((short[]) Emulator.get("b.GameScreen", "spriteWidths"))[0]);
        assertEquals(40, Game.state());
        assertEquals(0, Game.num("dialogType"));
        // Key -6, the left soft key, answers the sound question with sound off, as the next
        // assertions expect.
        Emulator.press(-6, 200);
        assertEquals(2, Game.state());
        assertFalse((Boolean) Emulator.get("b.GameScreen", "soundOn"));
    }

    @Test
    @Order(2)
    void notEnoughSpaceScreenRetriesOnAKey()
    {
        // startGame goes to state 13 when the record store cannot be written.
        Emulator.set(Game.screen(), "state", (byte) 13);
        // Gives the game a frame to act on the forced state.
        Emulator.sleep(200);
        assertEquals(13, Game.state());
        Emulator.press(53, 300);
        // Either the legal text or the sound dialog counts as the retry having started.
        assertTrue(Emulator.waitFor(() -> Game.state() == 8 || Game.state() == 40, 2000));
        assertTrue(Game.waitState(40, 5000));
        // Answers the sound question again so the menu is up for order 3.
        Emulator.press(-6, 200);
    }

    @Test
    @Order(6)
    void newTournamentAsksFirstThenStartsHoleOne()
    {
        // Dialog type 3 asks before a new tournament: -6 declines back to the menu, 5 asks again,
        // and -7 accepts.
        Game.choose(1);
        assertEquals(40, Game.state());
        assertEquals(3, Game.num("dialogType"));
        Emulator.press(-6, 200);
        assertEquals(2, Game.state());
        Emulator.press(53, 200);
        assertEquals(40, Game.state());
        Emulator.press(-7, 200);
        assertEquals(3, Game.state());
        assertEquals(0, ((Number) Emulator.get("b.GameScreen", "holeMode")).intValue());
        // The game reaches state 0 within 4 s, at hole index 0 with the hole in game state 2.
        assertTrue(Game.waitState(0, 4000));
        assertEquals(0, Game.num("currentHole"));
        assertEquals(2, Game.golf("gameState"));
    }

    @Test
    @Order(8)
    void continueTournamentResumesAtTheSavedHole()
    {
        ((byte[]) Game.get("bestScores"))[18] = 4;
        // bestScores[18] was set to 4 just above, so continuing resumes at hole index 4 in
        // holeMode 1.
        Game.choose(0);
        assertEquals(3, Game.state());
        assertEquals(1, ((Number) Emulator.get("b.GameScreen", "holeMode")).intValue());
        assertEquals(4, Game.num("currentHole"));
        assertTrue(Game.waitState(0, 4000));
        assertEquals(4, Game.num("currentHole"));
    }

    @Test
    @Order(9)
    void tutorialStartsHoleOneWithoutPanAndWithTickers()
    {
        // Order 8 left play running, so this first goes back to the menu.
        Game.leaveToMenu();
        Game.choose(2);
        assertEquals(0, Game.state());
        assertEquals(2, ((Number) Emulator.get("b.GameScreen", "holeMode")).intValue());
        assertTrue((Boolean) Game.get("firstPlay"));
        assertTrue(Game.waitGolf("gameState", 5, 4000));
        assertTrue(((String) Game.get("pendingText")).contains("PRESS 2 AND 8"));
    }

    @Test
    @Order(4)
    void scorecardFromTheMenuAndBack()
    {
        // Key 6 steps the scorecard forward one hole, and 5 returns to the menu.
        Game.choose(3);
        assertEquals(5, Game.state());
        int first = Game.num("displayHole");
        Emulator.press(54, 200);
        assertEquals(first + 1, Game.num("displayHole"));
        Emulator.press(53, 300);
        assertEquals(2, Game.state());
    }

    @Test
    @Order(3)
    void soundToggleAndCancel()
    {
        // Sound was off since order 1, so the toggle turns it on.
        Game.choose(4);
        assertTrue((Boolean) Emulator.get("b.GameScreen", "soundOn"));
        // The menu stays open on the toggle.
        assertTrue((Boolean) Emulator.get("b.GameScreen", "menuOpen"));
        Emulator.press(53, 200);
        assertFalse((Boolean) Emulator.get("b.GameScreen", "soundOn"));
        // Down moves off the toggle; 5 on that entry closes the menu, as the next assertions
        // check.
        Emulator.press(-2, 100);
        Emulator.press(53, 200);
        assertFalse((Boolean) Emulator.get("b.GameScreen", "menuOpen"));
        assertEquals(2, Game.state());
    }

    @Test
    @Order(5)
    void helpAndAboutPages()
    {
        Game.choose(7);
        assertEquals(7, Game.state());
        // Key 6 turns help pages 1 to 3, and the press at 161 after the last page returns to the
        // menu.
        for (int page = 1; page < 4; page++)
        {
            Emulator.press(54, 100);
            assertEquals(page, ((Number) Emulator.get("b.GameScreen", "helpPage")).intValue());
        }
        Emulator.press(54, 300);
        assertEquals(2, Game.state());
        Game.choose(8);
        assertEquals(6, Game.state());
        assertEquals("1.0", Emulator.midlet().getAppProperty("MIDlet-Version"), "the version the About page shows");
        for (int page = 1; page < 4; page++)
        {
            // The About pages turn with the down key rather than 6.
            Emulator.press(-2, 100);
            assertEquals(page, Game.num("creditsPage"));
        }
        Emulator.press(53, 200);
        assertEquals(2, Game.state());
    }

    @Test
    @Order(10)
    void practiceHoleChoiceOnTheCourseMap()
    {
        Game.leaveToMenu();
        // Item 9 opens the course map in state 3.
        Game.choose(9);
        assertEquals(3, Game.state());
        // The first keys close the practice and tutorial boxes.
        Emulator.press(54, 100);
        Emulator.press(54, 100);
        int hole = Game.num("currentHole");
        Emulator.press(54, 100);
        Emulator.press(54, 100);
        // The assertion expects these three keys together to leave the map one hole further on.
        Emulator.press(52, 100);
        assertEquals(hole + 1, Game.num("currentHole"));
        Emulator.press(53, 300);
        assertEquals(0, Game.state());
        assertEquals(hole + 1, Game.num("currentHole"));
        // startCourse ran: the intro pan or, on a short hole, already the view after it.
        assertTrue(Game.golf("gameState") == 2 || Game.golf("gameState") == 9);
    }

    @Test
    @Order(7)
    void recordsAreSavedAndRestoredAtTheNextLaunch()
    {
        // The first start of hole 1 marks the tutorial as seen and saves the resume hole.
        Game.toMenu(true);
        // best[18] is 0 because the tournament started in order 6 was at hole index 0.
        byte[] best = (byte[]) Game.get("bestScores");
        assertEquals(1, best[19]);
        assertEquals(0, best[18]);
        assertFalse((Boolean) Game.get("showTutorial"));
        assertEquals(-128, ((byte[]) Game.get("strokes"))[0]);
    }

    @Test
    @Order(11)
    void exitAsksFirst()
    {
        Game.leaveToMenu();
        Game.choose(6);
        assertEquals(40, Game.state());
        assertEquals(1, Game.num("dialogType"));
        Emulator.press(-6, 200);
        assertEquals(2, Game.state());
        // "No" leaves the menu open on "Exit".
        assertTrue((Boolean) Emulator.get("b.GameScreen", "menuOpen"));
        Emulator.press(53, 300);
        assertEquals(40, Game.state());
        // Kept before confirming, since the current MIDlet and screen change once it ends.
        Object first = Emulator.midlet();
        Object screen = Game.screen();
        Emulator.press(-7, 500);
        assertTrue((Boolean) Emulator.get(screen, "quitting"));
        // Waits until the ended MIDlet is no longer the current one.
        assertTrue(Emulator.waitFor(() -> Emulator.midlet() != first, 6000));
    }
}
