package a;

import static a.Phone.*;
import static emu.Emulator.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A practice hole chosen on the map, the tutorial on hole 1, and the games played after it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PracticeTutorialTest
{
    @BeforeAll
    static void start()
    {
        boot("practice");
    }

    private static String lesson()
    {
        return (String) get(game(), "TutorialStr");
    }

    @Test
    @Order(1)
    void practiceHoleMapAndChoice()
    {
        menu(PRACTICE);
        expect(3, () -> state());
        tap('5'); // the map's key help
        expect(true, () -> get(game(), "introShown"));
        tap('5'); // the tutorial notice
        expect(false, () -> get(game(), "tutorialPending"));
        tap(UP);
        expect(1, () -> num(game(), "level"));
        tap(UP);
        expect(2, () -> num(game(), "level"));
        tap(DOWN);
        expect(1, () -> num(game(), "level"));
        waitFor(() -> num(game(), "currentScroll") == num(game(), "targetScroll"), 5000);
        tap(MENU);
        expect(0, () -> state());
        assertEquals(1, num(game(), "level")); // hole 2
        assertEquals(2, num("a.RMGame", "gametype")); // practice
    }

    @Test
    @Order(2)
    void practiceHoleOutReturnsToTheMap()
    {
        closeHelp(0); // the help pages, first time only
        tap('5');
        closeHelp(0);
        waitGamestate(4, 5000);
        set(game(), "currentClub", (byte) 12);
        shoot(angleToCup() + 4, 6); // this par 3's tee shot, onto the green beside the cup
        assertTrue(waitFor(() -> (Boolean) get("a.GolfShotController", "aiming") && gamestate() == 3, 8000)); // the green's close view while the ball comes in
        waitGamestate(4, 10000);
        tapIn();
        waitState(3, 20000);
        assertFalse((Boolean) get(game(), "holeIntroActive")); // choosing again
        assertEquals(0, ((byte[]) get(game(), "savedScores"))[18]); // the tournament stays where it was
    }
    @Test
    @Order(3)
    void tutorialLeadsThroughTheStepsAndBackToTheMenu()
    {
        tap(RED); // the map has no way back to the menu: a new start
        waitFor(() -> ended(), 5000);
        restart();
        waitState(2, 15000);
        menu(TUTORIAL);
        expect(0, () -> state());
        assertEquals(0, num(game(), "level"));
        expect("    PRESS 2 AND 8 TO VIEW THE COURSE.", () -> lesson());
        waitGamestate(5, 5000);
        tap('5'); // not yet
        sleep(300);
        assertEquals(5, gamestate());
        tap('2');
        expect("    GREAT! PRESS 5 FOR NEXT PHASE.", () -> lesson());
        tap('5');
        expect("    PRESS 1 AND 3 TO CHANGE CLUBS.", () -> lesson());
        waitGamestate(4, 5000);
        tap('*'); // no part of the lesson
        tap('#');
        tap('1');
        expect("    PRESS 4 AND 6 TO AIM.       ", () -> lesson());
        tap('4');
        expect("    GREAT! PRESS 5 FOR NEXT PHASE.", () -> lesson());
        shoot(270, 2); // the shot's steps take only 5
        expect("    TUTORIAL COMPLETED.        ", () -> lesson());
        waitGamestate(4, 10000);
        tapIn();
        assertEquals("Eagle", get("a.CourseScreen", "appraiseStr"));
        waitState(2, 20000); // the tutorial ends on the title menu
    }

    @Test
    @Order(4)
    void gamesAfterTheTutorialPlayOn()
    {
        ((byte[]) get(game(), "savedScores"))[19] = 1; // hole 1's tutorial already seen
        menu(PRACTICE);
        tap('5'); // the map's key help
        tap('5'); // the tutorial notice
        tap(UP);
        expect(1, () -> num(game(), "level"));
        waitFor(() -> num(game(), "currentScroll") == num(game(), "targetScroll"), 5000);
        tap(MENU);
        closeHelp(0);
        tap('5');
        closeHelp(0);
        waitGamestate(4, 5000);
        tapIn();
        waitState(3, 20000); // hole 2 holed out: back on the map
        tap(MENU); // hole 2 again, left by the in-game menu
        waitGamestate(5, 8000);
        tap('5');
        waitGamestate(4, 5000);
        tap(MENU);
        assertEquals("Main Menu", menuEntry(6));
        expect(2, () -> state());
        set(game(), "tutorialenable", true); // as the Tutorial leaves them
        set(game(), "practiceMode", true);
        menu(NEW);
        waitState(0, 8000);
        waitGamestate(5, 8000);
        tap('5');
        waitGamestate(4, 5000);
        tapIn();
        waitState(5, 20000); // the scorecard
        assertEquals(1, ((byte[]) get(game(), "lastGrand"))[0]);
        tap('5');
        expect(3, () -> state());
        waitState(0, 10000);
        assertEquals(1, num(game(), "level")); // hole 2
    }
}
