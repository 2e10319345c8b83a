import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import emu.Emulator;

/** Program A (RaymanGolf) played in the headless emulator, from RaymanGolf.startApp. */
class RaymanGolfTest
{
    static Object canvas()
    {
        return Emulator.get("RaymanGolf", "canvas");
    }

    static int state()
    {
        return ((Number) Emulator.get(canvas(), "screenState")).intValue();
    }

    static boolean waitState(int state, long millis)
    {
        return Emulator.waitFor(() -> state() == state, millis);
    }

    @Test
    void startsWithSplashProfileChoiceAndTitleMenu()
    {
        Emulator.start("RaymanGolf");
        assertTrue(Emulator.waitFor(() -> Emulator.get("RaymanGolf", "canvas") != null, 5000));
        assertTrue(waitState(8, 10000), "splash");
        assertTrue(waitState(16, 5000), "phone profile choice on first run");
        Emulator.press(-5);
        Emulator.press(-5);
        assertTrue(waitState(2, 3000), "title");
        assertTrue((Boolean) Emulator.get("OptionsMenu", "menuOpen"));
    }
}
