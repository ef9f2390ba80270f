/*
 * Boots the game to the sound prompt (state 3) and checks its cursor starts on row 2, then answers
 * with the row below and checks that sound is off once the menu (state 5) is reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {
    @Test(timeout = 90000)
    public void loadingAndSplashLeadToTheSoundPromptAndSoundOffToTheMenu() throws Exception {
        Phone.start();
        Phone.waitState(3);
        assertEquals("the cursor starts on \"Sound on\"", 2, Phone.num("TextRenderer", "cursorDefault"));
        Phone.set("SoundPlayer", "soundOn", true); // so that the choice has to turn it off
        Phone.key(Phone.DOWN);
        Phone.key(Phone.KEY_5);
        Phone.waitState(5);
        assertFalse(Phone.flag("SoundPlayer", "soundOn"));
    }
}
