/*
 * Checks the golf MIDlet end to end in the headless emulator, one test after another in @Order
 * sequence, so each test starts from the screen and settings the previous one left. The run goes
 * from the splash and the first-run phone choice to the title menu, then through the title menu's
 * entries and a phone profile change. It then exits, reads the saved record and restarts to check
 * what is restored, and ends in the tutorial under the chosen profile. AGame picks menu entries
 * and polls the game's state and phase, while Emulator reads fields and sends keys.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import emu.Emulator;

/** Program A (RaymanGolf) from RaymanGolf.startApp: start, title menu, phone choice, records. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RaymanGolfTest
{
    @Test
    @Order(1)
    void startsWithSplashProfileChoiceAndTitleMenu()
    {
        Emulator.start("RaymanGolf");
        assertTrue(AGame.waitState(8, 20000), "splash");
        // The phone choice only comes up when nothing is saved yet; after the restart in the
        // fourth test the title appears without it.
        assertTrue(AGame.waitState(16, 5000), "phone choice on the first run");
        // The cursor opens on profile 5, and the two SELECT presses accept it, so profile becomes
        // 5.
        assertEquals(5, AGame.num(Emulator.get("GolfCanvas", "menuCursor")));
        Emulator.press(AGame.SELECT);
        Emulator.press(AGame.SELECT);
        assertTrue(AGame.waitState(2, 3000), "title");
        assertTrue((Boolean) Emulator.get("OptionsMenu", "menuOpen"));
        assertEquals(5, AGame.num(Emulator.get("GolfCanvas", "profile")));
        // '5' widens to its character code 53, the key code that keySelect holds.
        assertEquals('5', AGame.num(AGame.get("keySelect")));
    }

    @Test
    @Order(2)
    void titleMenuScorecardSoundHelpAboutCancel()
    {
        AGame.choose(AGame.SCORECARD);
        assertEquals(5, AGame.state());
        Emulator.press(AGame.SELECT);
        assertEquals(2, AGame.state());

        // The SOUND_ON entry switches music off and moves the cursor to SOUND_OFF, which switches
        // it back on, so music is on again for the later tests.
        AGame.choose(AGame.SOUND_ON);
        assertFalse((Boolean) Emulator.get("GolfCanvas", "musicOn"));
        assertEquals(AGame.SOUND_OFF, AGame.num(Emulator.call("OptionsMenu", "getSelectedOption")), "menu stays on the toggle");
        AGame.choose(AGame.SOUND_OFF);
        assertTrue((Boolean) Emulator.get("GolfCanvas", "musicOn"));

        AGame.choose(AGame.HELP);
        assertEquals(7, AGame.state());
        // Help has four pages, numbered 0 to 3 in Aim.selected; the fourth RIGHT_SOFT leaves help.
        for (int page = 0; page < 4; page++)
        {
            assertEquals(page, AGame.num(Emulator.get("Aim", "selected")));
            Emulator.press(AGame.RIGHT_SOFT);
        }
        assertEquals(2, AGame.state(), "help pages lead back to the title");

        AGame.choose(AGame.ABOUT);
        assertEquals(6, AGame.state());
        assertEquals("1.0", Emulator.midlet().getAppProperty("MIDlet-Version"), "the version the About page shows");
        Emulator.press(AGame.RIGHT_SOFT);
        // About has two pages: the first RIGHT_SOFT turns to page 1 and the second returns to the
        // title.
        assertEquals(1, AGame.num(AGame.get("menuPage")));
        Emulator.press(AGame.RIGHT_SOFT);
        assertEquals(2, AGame.state());

        AGame.choose(AGame.CANCEL);
        assertFalse((Boolean) Emulator.get("OptionsMenu", "menuOpen"));
        assertEquals(2, AGame.state());
    }

    @Test
    @Order(3)
    void choosePhoneSetsTheKeyMap()
    {
        AGame.choose(AGame.CHOOSE_PHONE);
        assertEquals(16, AGame.state());
        // Three UP presses move the cursor from profile 5 down to profile 2.
        for (int i = 0; i < 3; i++)
        {
            Emulator.press(AGame.UP);
        }
        assertEquals(2, AGame.num(Emulator.get("GolfCanvas", "menuCursor")));
        Emulator.press(AGame.SELECT);
        Emulator.press(AGame.SELECT);
        assertTrue(AGame.waitState(2, 2000));
        assertEquals(2, AGame.num(Emulator.get("GolfCanvas", "profile")));
        assertEquals(2, AGame.num(Emulator.get("OptionsMenu", "keyLayout")));
        // '*' is character code 42.
        assertEquals('*', AGame.num(AGame.get("keySelect")), "profile 2 swings with *");
    }

    @Test
    @Order(4)
    void exitSavesRecordsAndTheNextLaunchRestoresThem() throws Exception
    {
        // Music goes off here so that the saved record carries a setting that differs from the one
        // left by the second test.
        AGame.choose(AGame.SOUND_ON);
        Object midlet = Emulator.midlet();
        AGame.choose(AGame.EXIT);
        // The emulator's current MIDlet object changes once this instance has ended.
        assertTrue(Emulator.waitFor(() -> Emulator.midlet() != midlet, 3000), "the MIDlet ends");

        // With createIfNecessary false, opening throws if exit saved nothing; the first record
        // found by the unfiltered enumeration is the one read.
        RecordStore rs = RecordStore.openRecordStore("RGMP", false);
        byte[] record = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        rs.closeRecordStore();
        assertEquals(40, record.length);
        assertEquals(2, record[38], "sound on, music off");
        assertEquals(2, record[39], "phone profile");

        // The restart reads the record store that the exit wrote.
        Emulator.restart();
        assertTrue(AGame.waitState(2, 20000), "title without the phone choice");
        assertEquals(2, AGame.num(Emulator.get("GolfCanvas", "profile")));
        assertEquals('*', AGame.num(AGame.get("keySelect")), "key map applied after loading");
        assertEquals(2, AGame.num(Emulator.get("OptionsMenu", "keyLayout")));
        assertFalse((Boolean) Emulator.get("GolfCanvas", "musicOn"));
        // No hole has been played, so all 18 best scores are -128; only the first 18 bytes are
        // compared.
        byte[] best = new byte[18];
        java.util.Arrays.fill(best, (byte) -128);
        assertArrayEquals(best, java.util.Arrays.copyOf((byte[]) AGame.get("bestStrokes"), 18));
    }

    @Test
    @Order(5)
    void tutorialOnProfile2TeachesItsOwnKeys()
    {
        AGame.choose(AGame.TUTORIAL);
        assertTrue(AGame.waitPhase(5, 10000));
        assertTrue(Emulator.waitFor(() -> ((String) AGame.get("scrollText")).contains("3 AND 4 OR 7 AND 8"), 5000));
        // Under profile 2 the text teaches 3/4 and 7/8, so '2' must leave the phase unchanged.
        Emulator.press('2', 300);
        assertEquals(5, AGame.phase(), "the aim key is not taught yet");
        Emulator.press('4', 300);
        assertTrue(((String) AGame.get("scrollText")).contains("GREAT"), "4 views the course");
        Emulator.press('*', 300);
        assertTrue(AGame.waitPhase(4, 5000));
        assertTrue(((String) AGame.get("scrollText")).contains("1 AND 0"));
        int club = AGame.num(AGame.get("clubIndex"));
        // Key code -2 is pad down and lowers the club index by one; '0' then raises it back.
        Emulator.press(-2, 300);
        assertEquals(club - 1, AGame.num(AGame.get("clubIndex")), "pad down changes clubs");
        assertTrue(((String) AGame.get("scrollText")).contains("TO AIM"));
        Emulator.press('0', 300);
        assertEquals(club, AGame.num(AGame.get("clubIndex")), "0 changes clubs");
    }
}
