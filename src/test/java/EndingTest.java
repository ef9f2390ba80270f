/*
 * Plays level index 4 to its end, steps past the results and the next screen with 5, and checks
 * that the menu returns with string block 6 freed.
 */
import static org.junit.Assert.fail;

import org.junit.Test;

public class EndingTest {
    @Test(timeout = 150000)
    public void completingTheLastLevelShowsTheEndingThenTheMenu() throws Exception {
        Phone.toMenu();
        Phone.toPlay(4);
        Phone.completeLevel();
        Phone.waitFor("the results", () -> Phone.flag("GameScreen", "stageDone"));
        Phone.key(Phone.KEY_5);
        Phone.waitState(13);
        Phone.key(Phone.KEY_5);
        Phone.waitState(5);
        try {
            // A freed block makes findBlock return -1, so getString's array access throws.
            Phone.call("TextRenderer", "getString", 6, 0);
            fail("the ending's string block is still loaded");
        } catch (RuntimeException freed) {
            // expected: the block was freed
        }
    }
}
