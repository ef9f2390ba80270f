/*
 * Reaches About two rows above the menu's start and checks that any key closes it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AboutTest {
    @Test(timeout = 90000)
    public void aboutClosesOnAnyKey() throws Exception {
        Phone.toMenu();
        Phone.key(Phone.UP); // the cursor wraps to Exit
        Phone.key(Phone.UP);
        Phone.key(Phone.KEY_5);
        Phone.waitState(17);
        assertEquals("about panel", 2, Phone.num("TextRenderer", "screenType"));
        // No row of the About panel is selectable, so beginFrame takes even key 1 as a selection.
        Phone.key(Phone.KEY_1);
        Phone.waitState(5);
    }
}
