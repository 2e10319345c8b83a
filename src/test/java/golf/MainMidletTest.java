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
        assertTrue(Emulator.waitFor(() -> state() == 8, 10000), "legal screen");
        assertTrue(num(get("loadStep")) >= 30, "every loading step ran");
        assertTrue(Emulator.waitFor(() -> state() == 2, 5000), "menu after the legal screen");
        assertFalse((Boolean) stat("OptionsMenu", "menuVisible"));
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
        boolean sound = (Boolean) stat("GolfCanvas", "soundOn");
        menu(4);
        assertEquals(!sound, stat("GolfCanvas", "soundOn"));
        assertEquals(!sound, (records39()[38] & 1) != 0, "saved at once");
        assertTrue((Boolean) stat("OptionsMenu", "menuVisible"), "the sound entry keeps the menu open");
        press(DOWN);
        press(RIGHT_SOFT); // "Cancelar"
        assertFalse((Boolean) stat("OptionsMenu", "menuVisible"));
        assertEquals(2, state());
        menu(4);
        assertEquals(sound, stat("GolfCanvas", "soundOn"));
        press(DOWN);
        press(RIGHT_SOFT);
        menu(8);
        assertEquals(6, state());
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
        assertEquals(7, state());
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
        assertEquals(3, state(), "map fly-over");
        awaitState(0, 5000);
        assertEquals(0, num(get("currentHole")));
        assertTrue((Boolean) get("firstSwing"));
        int[] tee = pos("ball");
        // intro pan from the bottom of the hole up, then the course view
        awaitHole(9, 10000);
        awaitNoMessage();
        awaitHole(5, 2000);
        Object aimCursor = stat("HoleScreen", "aimCursor");
        int top = num(Emulator.get(aimCursor, "height"));
        press(53);
        assertEquals(5, holeState(), "the tutorial waits for 2 or 8 first");
        press(50);
        assertTrue(num(Emulator.get(aimCursor, "height")) < top, "2 scrolls the view up the hole");
        press(53);
        awaitHole(10, 2000);
        awaitNoMessage();
        awaitHole(4, 2000);
        int club = num(get("selectedClub"));
        press(49);
        assertEquals(club - 1, num(get("selectedClub")), "1 takes the next club down");
        int angle = num(stat("GolfGame", "angle"));
        press(54);
        assertNotEquals(angle, num(stat("GolfGame", "angle")), "6 turns the aim");
        press(53);
        awaitState(1, 2000);
        awaitNoMessage();
        press(53);
        assertEquals(2, shotState(), "power bar");
        press(53);
        assertEquals(3, shotState(), "direction bar");
        press(53);
        assertTrue(Emulator.waitFor(() -> holeState() == 3, 5000), "ball in flight");
        assertEquals(1, num(stat("HoleScreen", "currentPar")), "one stroke");
        assertTrue(Emulator.waitFor(() -> holeState() == 4, 10000), "next shot");
        assertTrue(pos("ball")[1] < tee[1], "the ball went up the hole");
        assertEquals(1, records()[19], "tutorial seen is recorded");
    }
}
