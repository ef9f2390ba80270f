/*
 * Lets the gauge drain with no key to lose one ball, then loses the last ball and checks that
 * Continue restarts from level 0 with a zero score.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BallLostTest {
    @Test(timeout = 150000)
    public void anEmptyGaugeLosesABallTheLastOneEndsTheGameAndContinueReplays() throws Exception {
        Phone.toMenu();
        Phone.toPlay(0);
        int balls = Phone.num("GameScreen", "ballCount");
        Phone.waitState(43); // no key: the gauge drains
        Phone.waitState(34);
        assertEquals(balls - 1, Phone.num("GameScreen", "ballCount"));

        Phone.set("GameScreen", "score", 50); // stands for points earned
        Phone.loseLastBall();
        // Repeats 5 until the state leaves 9, so a press that lands before the menu takes input is
        // not lost.
        Phone.pressUntil(Phone.KEY_5, () -> Phone.state() != 9); // Continue is selected
        Phone.waitState(38);
        assertEquals(0, Phone.num("GameScreen", "score"));
        assertEquals(0, Phone.num("GameScreen", "livesLeft"));
        assertEquals(0, Phone.num("GameScreen", "levelIndex"));
    }
}
