/*
 * Checks game rules directly, with no key presses: one launch in @BeforeAll leaves the game at its
 * main menu, then the tests call game methods through Emulator.call and invoke and set the fields
 * they need. The tests share that one running game and its record store. scoreHole and
 * updateScores write to the record store, which the assertions read back through records() and
 * records39(). Each test therefore sets currentHole, strokes and courseMode itself, instead of
 * relying on values left by another test.
 */
package golf;

import static golf.Driver.*;
import static org.junit.jupiter.api.Assertions.*;

import emu.Emulator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, run in the game at its main menu. */
class RulesTest
{
    @BeforeAll
    static void boot()
    {
        launch();
    }

    private static int terrainAt(int x, int y)
    {
        byte[][] map = (byte[][]) stat("HoleScreen", "terrainMap");
        // Both coordinates are divided by 16 to index terrainMap: for example x 100 gives 25 and
        // then column 6.
        return map[(y >> 2) / 4][(x >> 2) / 4];
    }

    @Test
    void everyHoleIsPlayable()
    {
        // Loads each of the 18 holes and requires 5 to 20 rows, 7 columns, the tee and cup inside
        // the map, the tee on terrain 0 and the cup on terrain 4 (green).
        for (int hole = 0; hole < 18; hole++)
        {
            Emulator.call("golf.HoleScreen", "loadHole", (byte) hole);
            int rows = num(stat("HoleScreen", "mapRowCount"));
            assertTrue(rows >= 5 && rows <= 20, "rows of hole " + hole);
            assertEquals(7, num(stat("HoleScreen", "mapColCount")));
            int[] tee = pos("ball");
            int[] cup = pos("hole");
            int width = num(stat("HoleScreen", "mapWidth"));
            int height = num(stat("HoleScreen", "mapHeight"));
            assertTrue(tee[0] < width && tee[1] < height && cup[0] < width && cup[1] < height);
            assertEquals(0, terrainAt(tee[0], tee[1]), "tee on the fairway, hole " + hole);
            assertEquals(4, terrainAt(cup[0], cup[1]), "cup on the green, hole " + hole);
            // the whole green lies in the 48x32 px putting view from courseLeft/courseTop
            int left = num(stat("HoleScreen", "courseLeft"));
            int top = num(stat("HoleScreen", "courseTop"));
            // A step of 16 samples one terrainMap cell at a time; every green cell must lie within
            // 48 << 2 = 192 by 32 << 2 = 128 from courseLeft and courseTop.
            for (int y = 0; y < height; y += 16)
            {
                for (int x = 0; x < width; x += 16)
                {
                    if (terrainAt(x, y) == 4)
                    {
                        assertTrue(x >= left && x < left + (48 << 2) && y >= top && y < top + (32 << 2),
                                "green outside the putting view, hole " + hole);
                    }
                }
            }
        }
    }

    @Test
    void resultNamesAgainstPar()
    {
        byte[] par = (byte[]) get("holePar");
        set("currentHole", (byte) 0);
        String[] names = {"Eagle", "Birdie", "Par", "Bogey", "Doble bogey", "+3"};
        for (int i = 0; i < names.length; i++)
        {
            // Strokes run from par − 2 up to par + 3; on a par 4, 2 strokes give Eagle and 7 give
            // "+3". replayRequested is reset each time, so only the results up to par set it.
            Emulator.set("golf.HoleScreen", "strokes", (byte) (par[0] - 2 + i));
            Emulator.set("golf.HoleScreen", "replayRequested", false);
            Emulator.call("golf.GolfGame", "scoreHole");
            assertEquals(names[i], stat("HoleScreen", "resultText"));
            assertEquals(i <= 2, stat("HoleScreen", "replayRequested"), "up to par plays the cheer");
        }
        // In courseMode 0 (tournament), one stroke gives "Hoyo en uno", and hole 0 saves 1 as the
        // next hole in byte 18. In courseMode 2, scoring hole 4 leaves that byte at 1.
        Emulator.set("golf.HoleScreen", "strokes", (byte) 1);
        Emulator.set("golf.GolfCanvas", "courseMode", (byte) 0);
        Emulator.call("golf.GolfGame", "scoreHole");
        assertEquals("Hoyo en uno", stat("HoleScreen", "resultText"));
        assertEquals(1, records()[18], "a tournament saves the next hole");
        Emulator.set("golf.GolfCanvas", "courseMode", (byte) 2);
        set("currentHole", (byte) 4);
        Emulator.call("golf.GolfGame", "scoreHole");
        assertEquals(1, records()[18], "practice does not");
    }

    @Test
    void bestScoreKeptPerHoleAndSaved()
    {
        byte[] par = (byte[]) get("holePar");
        set("currentHole", (byte) 3);
        // Strokes 6, then 7, then 4 leave bests of 6, 6 and 4: a worse round keeps the old best,
        // while holeScores always takes the latest strokes.
        int[][] rounds = {{6, 6}, {7, 6}, {4, 4}}; // strokes, then the best kept
        for (int[] round : rounds)
        {
            Emulator.set("golf.HoleScreen", "strokes", (byte) round[0]);
            Emulator.invoke(view(), "updateScores");
            assertEquals(round[0], ((byte[]) get("holeScores"))[3]);
            assertEquals(round[1] - par[3] - 117, records()[3], "best of " + round[0]);
            // bestTotal minus the other holes' bests equals this hole's best over par.
            assertEquals(round[1] - par[3], num(get("bestTotal")) - otherBests(par));
        }
        byte[] saved = records39();
        assertEquals(39, saved.length);
        assertEquals(records()[3], saved[3]);
        // Hole scores start at byte 20, so hole 3's score of 4 is at byte 23.
        assertEquals(4, saved[20 + 3], "hole scores from byte 20");
    }

    private static int otherBests(byte[] par)
    {
        int sum = 0;
        for (int hole = 0; hole < 18; hole++)
        {
            if (hole != 3 && records()[hole] != -128)
            {
                // −128 marks a hole with no best and is skipped; adding 117 turns a stored byte
                // back into strokes over par.
                sum += records()[hole] + 117;
            }
        }
        return sum;
    }

    @Test
    void windIsCalmOnTheFirstSwingAndFixedOnTheLastHole()
    {
        set("firstSwing", true);
        set("currentHole", (byte) 5);
        Emulator.invoke(view(), "chooseShotParams");
        // With firstSwing set, chooseShotParams gives no wind: windStrength and velocityX are both
        // 0.
        assertEquals(0, num(get("windStrength")));
        assertEquals(0, num(get("velocityX")));
        set("firstSwing", false);
        set("currentHole", (byte) 17);
        Emulator.invoke(view(), "chooseShotParams");
        // On hole 17, after the first swing, the wind is strength 5 in direction 1; velocityX must
        // be 10 × cosTable[45], with windArrow on frame 1.
        assertEquals(5, num(get("windStrength")));
        int[] cos = (int[]) stat("GameData", "cosTable");
        assertEquals(10 * cos[45], num(get("velocityX")), "direction 1 = 45 degrees");
        assertEquals(1, num(Emulator.get(get("windArrow"), "bytesPerPixel")), "arrow frame");
    }
}
