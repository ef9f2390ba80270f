/*
 * Pauses play, toggles sound, resumes and scores, then quits from the pause menu and checks that
 * the game's frame sets and big font are released back to the menu's count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test(timeout = 150000)
    public void theSoftKeyPausesResumeGoesOnQuitReleasesTheGame() throws Exception {
        Phone.toMenu();
        int menuSlots = allocatedFrameSlots();
        Phone.toPlay(0);
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitState(50);
        boolean sound = Phone.flag("SoundPlayer", "soundOn");
        Phone.key(Phone.DOWN);
        // RIGHT cycles the option of the row with sub texts and sends it through handleCommand;
        // the assert checks that sound flips.
        Phone.key(Phone.RIGHT);
        assertEquals(!sound, Phone.flag("SoundPlayer", "soundOn"));
        Phone.key(Phone.UP);
        Phone.key(Phone.KEY_5); // Resume
        Phone.waitState(34);
        Phone.key(Phone.target());
        assertTrue("play goes on", Phone.num("GameScreen", "score") > 0);

        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(50);
        // wrapCursor lets UP from the first row land on the last one.
        Phone.key(Phone.UP); // the cursor wraps to Quit
        Phone.key(Phone.KEY_5);
        Phone.waitState(5);
        boolean[] allocated = (boolean[]) Phone.get("PngSpriteCache", "frameAllocated");
        assertFalse("the big font is released", allocated[Phone.num("GameScreen", "bigFontId")]);
        assertEquals("all the game's frame sets are released", menuSlots, allocatedFrameSlots());
    }

    /**
     * Counts the true entries of frameAllocated, the slots PngSpriteCache holds.
     */
    static int allocatedFrameSlots() {
        int n = 0;
        for (boolean b : (boolean[]) Phone.get("PngSpriteCache", "frameAllocated")) n += b ? 1 : 0;
        return n;
    }
}
