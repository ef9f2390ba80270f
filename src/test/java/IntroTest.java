import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntroTest {
    @Test(timeout = 90000)
    public void startShowsTheStoryAndTheSoftKeySkipsItToTheFirstLevel() throws Exception {
        Phone.toMenu();
        Phone.key(Phone.KEY_5);
        boolean[] story = {false};
        Phone.whenState(15, () -> story[0] = true);
        Phone.press(Phone.SOFT_RIGHT); // held while the story loads: it is skipped as soon as it shows
        Phone.waitFor("the story", () -> story[0]);
        Phone.release(Phone.SOFT_RIGHT);
        Phone.waitState(38);
        assertEquals(0, Phone.num("GameScreen", "levelIndex"));
    }
}
