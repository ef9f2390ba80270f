/*
 * Opens Settings from the main menu and checks that each Right press on the sound row flips
 * SoundPlayer.soundOn.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsTest {
    @Test(timeout = 90000)
    public void rightOnTheSoundRowTogglesSound() throws Exception {
        Phone.toMenu();
        // Two Down presses move the cursor from Start.
        Phone.choose(2); // Settings
        Phone.waitState(17);
        boolean before = Phone.flag("SoundPlayer", "soundOn");
        Phone.key(Phone.RIGHT);
        assertEquals(!before, Phone.flag("SoundPlayer", "soundOn"));
        Phone.key(Phone.RIGHT);
        assertEquals(before, Phone.flag("SoundPlayer", "soundOn"));
    }
}
