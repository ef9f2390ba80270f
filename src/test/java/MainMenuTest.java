/*
 * Opens Settings from the menu, leaves by its Back row, and checks that the main menu cursor
 * returns to the Settings row.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
    @Test(timeout = 90000)
    public void settingsOpensFromTheMenuAndBackRestoresTheCursor() throws Exception {
        Phone.toMenu();
        Phone.choose(2); // Settings
        Phone.waitState(17);
        // layoutMenu stores the menu id in screenType, so 4 identifies the Settings menu.
        assertEquals("settings menu", 4, Phone.num("TextRenderer", "screenType"));
        Phone.key(Phone.DOWN); // Back
        Phone.key(Phone.KEY_5);
        Phone.waitState(5);
        assertEquals("cursor on Settings again", 2, Phone.num("TextRenderer", "cursorDefault"));
    }
}
