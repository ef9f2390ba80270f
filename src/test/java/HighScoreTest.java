/*
 * Ends a game whose score beats a best of 5, quits from the game-over choice, and checks that the
 * new best equals the score and is stored in the KOSC2 record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighScoreTest {
    @Test(timeout = 150000)
    public void aNewBestReplacesTheHighScoreAndIsSaved() throws Exception {
        Phone.toMenu();
        Phone.toPlay(0);
        Phone.set("GameScreen", "highScore", 5); // stands for a low best score
        Phone.set("GameScreen", "score", 40); // and for points earned
        Phone.loseLastBall();
        // SOFT_RIGHT is repeated until gameOverChoice becomes 1, the Quit option.
        Phone.pressUntil(Phone.SOFT_RIGHT, () -> Phone.num("GameScreen", "gameOverChoice") == 1); // Quit
        Phone.key(Phone.KEY_5);
        Phone.waitState(5);
        int best = Phone.num("GameScreen", "highScore");
        assertTrue("the score beat 5", best > 5);
        assertEquals(Phone.num("GameScreen", "score"), best);
        assertEquals(best, Phone.record("KOSC2"));
    }
}
