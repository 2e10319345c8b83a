/*
 * Runs the game on the emulated device from a/device.xml, one test after another in @Order
 * sequence. The first test starts without a save file, passes loading and the splash and reaches
 * the title menu. The next tests visit each title page and the sound and vibrator settings, then
 * exit, check s.bin and restart to see the settings restored. The last tests call the club table,
 * hole loading and scoring directly by reflection. Phone sends the keys and reads the fields;
 * menuLabel reads the label shown at a menu position.
 */
package a;

import static a.Phone.*;
import static emu.Emulator.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Loading, splash, the title menu's pages and settings, and the rules the game rests on. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuTest
{
    @Test
    @Order(1)
    void loadingSplashAndTitleMenu()
    {
        // user.home is pointed at a folder of this test's own, and s.bin is deleted so the game
        // starts with no saved records.
        File home = new File("target/a-home/menu");
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        new File(files(), "s.bin").delete();
        start("a.Rayman", "a/device.xml");
        waitState(8, 10000); // the splash, after loading
        assertTrue(num(game(), "progresslen") > 20); // the loading bar grew
        waitState(2, 5000);
        // The screen size is 101 by 80, as the device description gives it.
        assertEquals(101, screen().getWidth()); // the Siemens screen
        assertEquals(80, screen().getHeight());
        tap(MENU);
        expect(true, () -> get("a.RMMenu", "MenuShow"));
        assertEquals("Continue Tourn.", menuLabel(0)); // highlighted first
    }

    @Test
    @Order(2)
    void cancel()
    {
        // The menu is still open from the first test; menuEntry finds the entry whose MenuStr
        // index is 3 and selects it.
        assertEquals("Cancel", menuEntry(3)); // the menu opened above
        assertEquals(2, state());
        assertFalse((Boolean) get("a.RMMenu", "MenuShow"));
    }

    @Test
    @Order(3)
    void about()
    {
        menu(ABOUT);
        expect(6, () -> state());
        // Each DOWN turns the About page from 1 to 3; the fourth DOWN goes back to the title.
        for (int page = 1; page <= 3; page++)
        {
            tap(DOWN);
            expect(page, () -> num(game(), "aboutPage"));
        }
        tap(DOWN);
        expect(2, () -> state());
    }

    @Test
    @Order(4)
    void helpPictures()
    {
        menu(HELP);
        expect(7, () -> state());
        for (int page = 1; page <= 3; page++)
        {
            tap(DOWN);
            expect(page, () -> num("a.RMFirstHelp", "currentPage"));
            expect(page, () -> num("a.RMFirstHelp", "loadedPage")); // read from all.img
        }
        tap(DOWN);
        expect(2, () -> state());
    }

    @Test
    @Order(5)
    void scorecard()
    {
        menu(SCORECARD);
        expect(5, () -> state());
        assertEquals(72, num(game(), "totalPar"));
        // DOWN moves the scorecard to hole index 1, and '5' closes it.
        tap(DOWN);
        expect(1, () -> num(game(), "displayHole"));
        tap('5');
        expect(2, () -> state());
    }

    @Test
    @Order(6)
    void soundAndVibrator()
    {
        // After the toggle, the label at position 4 reports the new state.
        menu(SOUND);
        expect(false, () -> get("a.Music", "SndOn"));
        assertEquals("Sound is Off", menuLabel(4));
        menu(VIBRATOR);
        expect(false, () -> get("a.RMGame", "VibOn"));
        assertEquals("Vibrator is Off", menuLabel(5));
    }

    private static String menuLabel(int position)
    {
        // MenuGroup has one row per menuTeam that lists MenuStr indices by position, so position 4
        // of the title row gives the sound entry's string.
        byte[] row = ((byte[][]) get("a.RMMenu", "MenuGroup"))[num("a.RMMenu", "menuTeam")];
        return ((String[]) get("a.RMMenu", "MenuStr"))[row[position]];
    }

    @Test
    @Order(7)
    void exitSavesSettingsAndRecords() throws Exception
    {
        menu(EXIT);
        assertTrue(waitFor(() -> ended(), 5000));
        byte[] file = Files.readAllBytes(new File(files(), "s.bin").toPath());
        assertEquals(39, file.length); // 20 best and resume bytes, 18 strokes, the settings
        // 0 in byte 38 means both sound and vibrator are off.
        assertEquals(0, file[38]); // sound and vibrator off
        restart();
        waitState(2, 15000);
        assertFalse((Boolean) get("a.Music", "SndOn"));
        assertFalse((Boolean) get("a.RMGame", "VibOn"));
    }

    /** Clubs: each carries its own range (aim distance) and keeps its power. */
    @Test
    @Order(8)
    void clubTable()
    {
        Object[] clubs = (Object[]) get(game(), "clubTable");
        // There are 14 ranges, so the loop expects at most 14 clubs.
        int[] ranges = {40, 62, 80, 95, 112, 135, 155, 180, 202, 227, 251, 279, 337, 404};
        for (int c = 0; c < clubs.length; c++)
        {
            assertEquals(ranges[c], num(clubs[c], "distance"), "club " + c);
        }
        // The value field holds power scaled by 128: 12288 << 7 is 1572864.
        assertEquals(12288 << 7, num(clubs[0], "value"));
        assertEquals(32256 << 7, num(clubs[13], "value"));
    }

    /** The course: 18 holes that load, each with the tee on the fairway and the cup on a green inside the close view. */
    @Test
    @Order(9)
    void eighteenPlayableHoles()
    {
        for (int h = 0; h < 18; h++)
        {
            // loadHole must return true for each hole index from 0 to 17.
            assertTrue((Boolean) call("a.CourseScreen", "loadHole", (byte) h));
            assertEquals(0, ((Number) call("a.CourseScreen", "zoneAtBall")).intValue(), "tee, hole " + (h + 1));
            Object cup = get("a.GolfShotController", "holeLoc");
            // Coordinates are kept in quarter pixels, and pixelMap has one cell per 4-by-4 pixel
            // block: a cup x of 400 is pixel 100, which is column 25.
            int x = num(cup, "x") >> 2, y = num(cup, "y") >> 2;
            assertEquals(4, ((byte[][]) get("a.CourseScreen", "pixelMap"))[y / 4][x / 4], "cup, hole " + (h + 1));
            int left = num("a.CourseScreen", "areaLeft") >> 2, top = num("a.CourseScreen", "areaTop") >> 2;
            // The cup must fall in the 48-by-32 close view that starts at areaLeft and areaTop.
            assertTrue(left <= x && x < left + 48 && top <= y && y < top + 32);
            int rows = num("a.CourseScreen", "mapRows");
            assertTrue(rows >= 5 && rows <= 20);
        }
    }

    /** Scoring: a hole's name from strokes against par, and the best kept per hole. */
    @Test
    @Order(10)
    void scoring()
    {
        Object g = game();
        set(g, "level", (byte) 2); // par 5
        // On a par 5, 1 stroke is always a hole in one, 10 strokes read "+5", 3 to 7 strokes get
        // names, and 8 strokes read "+3".
        String[] names = {"Hole in one", "+5", "Eagle", "Birdie", "Par", "Bogey", "Double bogey", "+3"};
        int[] strokes = {1, 10, 3, 4, 5, 6, 7, 8};
        for (int i = 0; i < names.length; i++)
        {
            set("a.CourseScreen", "hitCount", (byte) strokes[i]);
            call("a.GolfShotController", "AppraiseHits");
            assertEquals(names[i], get("a.CourseScreen", "appraiseStr"));
        }
        byte[] best = (byte[]) get(g, "savedScores");
        set("a.CourseScreen", "hitCount", (byte) 6);
        invoke(g, "updateScores");
        // The best score is stored as strokes minus par minus 117: 6 on a par 5 gives 1 - 117.
        assertEquals(1 - 117, best[2]); // one over par
        set("a.CourseScreen", "hitCount", (byte) 7);
        invoke(g, "updateScores");
        assertEquals(1 - 117, best[2]); // a worse round keeps the best
        set("a.CourseScreen", "hitCount", (byte) 4);
        invoke(g, "updateScores");
        // 4 strokes beat the best and store -1 - 117, while lastGrand keeps the latest strokes
        // whatever the best is.
        assertEquals(-1 - 117, best[2]);
        assertEquals(4, ((byte[]) get(g, "lastGrand"))[2]);
    }
}
