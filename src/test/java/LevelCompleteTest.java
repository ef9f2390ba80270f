/*
 * Fills the gauge to finish level 0, checks that the results total counts up and ends at the
 * score, then that a 5 loads level 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class LevelCompleteTest {
    @Test(timeout = 150000)
    public void aFullGaugeCompletesTheLevelTalliesItAndLoadsTheNext() throws Exception {
        Phone.toMenu();
        Phone.toPlay(0);
        Phone.completeLevel();
        Set<String> totals = new HashSet<>();
        // Each poll records the total's text; more than two distinct values shows it passed
        // through steps rather than jumping to the end.
        Phone.waitFor("the results to count up", () -> {
            totals.add(((String[]) Phone.get("GameScreen", "menuTexts"))[5]);
            return Phone.flag("GameScreen", "stageDone");
        });
        String total = ((String[]) Phone.get("GameScreen", "menuTexts"))[5];
        assertTrue("the total counted up: " + totals, totals.size() > 2);
        // The score is formatted with %04d, so a score of 40 must end the text as 0040.
        assertTrue(total + " ends at the score", total.endsWith(String.format("%04d", Phone.num("GameScreen", "score"))));
        Thread.sleep(1500);
        assertEquals("the results wait for a key", 11, Phone.state());
        Phone.key(Phone.KEY_5);
        Phone.waitState(38);
        assertEquals(1, Phone.num("GameScreen", "levelIndex"));
    }
}
