package a;

import static a.Phone.*;
import static emu.Emulator.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A tournament's first hole from tee to cup, then the record kept and the tournament continued. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HolePlayTest
{
    @BeforeAll
    static void start()
    {
        boot("play");
        ((byte[]) get(game(), "savedScores"))[19] = 1; // tutorial already seen
    }

    private static int hits()
    {
        return num("a.CourseScreen", "hitCount");
    }

    @Test
    @Order(1)
    void introPanCourseViewAndHelp()
    {
        menu(NEW);
        expect(3, () -> state()); // hole intro on the map
        waitState(0, 5000);
        Object camera = get("a.CourseScreen", "camera");
        waitFor(() -> gamestate() != 2, 3000); // pan from the flag down to the tee
        assertTrue(num(camera, "y") > 0);
        assertEquals(56, ballX());
        closeHelp(0); // course view help, first time only
        assertEquals(5, gamestate());
        Object target = get("a.CourseScreen", "scrollTarget");
        int bottom = num(target, "y");
        tap('2'); // up the course, faster while held
        assertTrue(waitFor(() -> num(target, "y") < bottom, 3000));
        sleep(300);
        int up = num(target, "y");
        tap('8');
        assertTrue(waitFor(() -> num(target, "y") > up, 3000));
    }

    @Test
    @Order(2)
    void clubAndAim()
    {
        tap('5'); // leaves course view for club and aim
        closeHelp(0);
        expect(4, () -> gamestate());
        assertEquals(13, num(game(), "currentClub"));
        tap('1');
        expect(12, () -> num(game(), "currentClub"));
        tap('3');
        expect(13, () -> num(game(), "currentClub"));
        Object aim = get("a.CourseScreen", "aimPoint");
        assertEquals(101, Math.hypot((num(aim, "x") >> 2) - ballX(), (num(aim, "y") >> 2) - ballY()), 1.5); // driver
        int angle = num("a.GolfShotController", "angle");
        tap('4'); // turns left, faster while held
        assertTrue(waitFor(() -> angle != num("a.GolfShotController", "angle"), 3000));
    }

    @Test
    @Order(3)
    void swingMetersAndFlight()
    {
        set(game(), "currentClub", (byte) 9);
        shoot(270, 2); // full power, straight on
        assertEquals("Great Swing!", get(game(), "InfoStr"));
        assertEquals(1, hits());
        waitFor(() -> ballY() < 184, 3000);
        waitGamestate(4, 15000);
        assertEquals(56, ballX());
        assertEquals(124, ballY()); // club 9 carries 56 px and a bit
    }

    @Test
    @Order(4)
    void water()
    {
        set(game(), "currentClub", (byte) 3);
        shoot(309, 2); // into the pond at 64..79, 96..111
        waitFor(() -> gamestate() == 8, 15000);
        assertEquals(56, ballX()); // back where it was hit from, no penalty stroke
        assertEquals(124, ballY());
        waitGamestate(4, 10000);
        assertEquals("  Water ", get(game(), "InfoStr"));
        assertEquals(2, hits());
    }

    @Test
    @Order(5)
    void outOfBounds()
    {
        set(game(), "currentClub", (byte) 13);
        shoot(0, 2); // to the right, past the course's edge at 101
        waitFor(() -> "Out of bounds".equals(get(game(), "InfoStr")), 15000);
        waitGamestate(4, 5000);
        assertEquals(56, ballX()); // back where it was hit from
        assertEquals(124, ballY());
        assertEquals(4, hits()); // the stroke and one penalty
    }

    @Test
    @Order(6)
    void trees()
    {
        set(game(), "currentClub", (byte) 7);
        shoot(200, 2); // into the trees along the left edge (x 0..15)
        waitFor(() -> gamestate() == 7, 15000);
        assertEquals(20, ballX()); // out of the trees onto the next free spot
        closeHelp(0); // slope help, first time only
        waitGamestate(4, 8000);
        assertEquals(5, hits());
    }

    @Test
    @Order(7)
    void inGameMenu()
    {
        tap(MENU);
        expect(4, () -> state());
        assertEquals("Cancel", menuEntry(3));
        expect(0, () -> state());
        assertEquals(4, gamestate());
    }

    @Test
    @Order(8)
    void greenPuttHoleOutAndBest() throws Exception
    {
        // the approach: the club and power (cursor x 42 - 4k, factor powerTable[k]) that carry
        // nearest to the cup
        Object[] clubs = (Object[]) get(game(), "clubTable");
        int[] factors = {0, 22000, 31000, 37000, 43000, 48000, 52000, 56000, 60000, 63500, 65536};
        double d = toCup();
        int club = 1, k = 10;
        for (int c = 1; c < clubs.length; c++)
        {
            for (int i = 1; i < factors.length; i++)
            {
                double carry = num(clubs[c], "distance") / 4.0 * Math.pow(factors[i] / 65536.0, 2);
                if (Math.abs(carry - d) < Math.abs(num(clubs[club], "distance") / 4.0 * Math.pow(factors[k] / 65536.0, 2) - d))
                {
                    club = c;
                    k = i;
                }
            }
        }
        set(game(), "currentClub", (byte) club);
        shoot(angleToCup(), 42 - 4 * k);
        waitFor(() -> "Green".equals(get(game(), "InfoStr")), 15000);
        waitGamestate(4, 5000);
        assertTrue((Boolean) get("a.GolfShotController", "aiming")); // the green's close view
        assertEquals(0, num(game(), "currentClub")); // putter
        assertEquals(6, hits());
        tapIn();
        assertEquals("+3", get("a.CourseScreen", "appraiseStr")); // 7 strokes on a par 4
        waitState(5, 15000); // the scorecard
        byte[] saved = (byte[]) get(game(), "savedScores");
        byte[] strokes = (byte[]) get(game(), "lastGrand");
        assertEquals(7, strokes[0]);
        assertEquals(3 - 117, saved[0]); // best: 3 over par
        assertEquals(1, saved[18]); // the tournament goes on at hole 2
    }

    @Test
    @Order(9)
    void scorecardThenNextHole()
    {
        tap('5');
        expect(3, () -> state()); // the map moves on to hole 2
        waitState(0, 10000);
        assertEquals(1, num(game(), "level"));
    }

    @Test
    @Order(10)
    void redKeyExitsAndRecordsComeBack() throws Exception
    {
        tap(RED);
        assertTrue(waitFor(() -> ended(), 5000));
        byte[] file = Files.readAllBytes(new File(files(), "s.bin").toPath());
        assertEquals(39, file.length);
        assertEquals(3 - 117, file[0]);
        assertEquals(1, file[18]);
        assertEquals(7, file[20]);
        restart();
        waitState(2, 15000);
        assertEquals(3 - 117, ((byte[]) get(game(), "savedScores"))[0]);
        menu(CONTINUE);
        waitState(0, 5000);
        assertEquals(1, num(game(), "level")); // hole 2
    }
}
