/*
 * Opens Help, checks that the first 5 only completes the page, then pages with 5 until the menu
 * returns.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {
    @Test(timeout = 90000)
    public void fiveRevealsTheHelpTextThenPagesItToItsEndAndBackToTheMenu() throws Exception {
        Phone.toMenu();
        Phone.choose(1); // Help
        Phone.waitState(18);
        // scrollPanel ignores keys while groupBase is 0, so waiting here lets the 5 reach the
        // page.
        Phone.waitFor("the panel to open", () -> Phone.num("TextRenderer", "groupBase") != 0);
        Phone.key(Phone.KEY_5);
        assertEquals("the first 5 only reveals the page", 18, Phone.state());
        Phone.pressUntil(Phone.KEY_5, () -> Phone.state() != 18);
        Phone.waitState(5);
    }
}
