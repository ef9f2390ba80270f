/*
 * Plays the first level through the emulated phone: it hits a shown target with its own key and
 * checks that score and gauge rose, then presses a wrong key on the next target and checks that
 * both fell.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    @Test(timeout = 120000)
    public void theRightKeyScoresAndFillsTheGaugeAWrongOneCosts() throws Exception {
        Phone.toMenu();
        Phone.toPlay(0);
        int right = Phone.target();
        int score = Phone.num("GameScreen", "score"), gauge = Phone.num("GameScreen", "gauge");
        Phone.key(right);
        assertTrue("score up", Phone.num("GameScreen", "score") > score);
        assertTrue("gauge up", Phone.num("GameScreen", "gauge") > gauge);

        right = Phone.target();
        score = Phone.num("GameScreen", "score");
        gauge = Phone.num("GameScreen", "gauge");
        // Key 1, or key 2 when the target is key 1, so the key pressed never matches the target.
        Phone.key(right == Phone.KEY_1 ? Phone.KEY_1 + 1 : Phone.KEY_1);
        assertTrue("score down", Phone.num("GameScreen", "score") < score);
        assertTrue("gauge down", Phone.num("GameScreen", "gauge") < gauge);
    }
}
