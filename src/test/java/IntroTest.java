import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntroTest {
    @Test(timeout = 150000)
    public void startShowsTheStoryEachPictureFromItsFirstPageAndTheSoftKeySkipsItToTheFirstLevel() throws Exception {
        Phone.toMenu();
        Phone.key(Phone.KEY_5);
        boolean[] story = {false};
        // A hook rather than polling, since the skipped story can leave state 15 before a poll
        // sees it.
        Phone.whenState(15, () -> story[0] = true);
        Phone.press(Phone.SOFT_RIGHT); // held while the story loads: it is skipped as soon as it shows
        Phone.waitFor("the story", () -> story[0]);
        Phone.waitFor("the story to be skipped", () -> Phone.state() != 15);
        Phone.release(Phone.SOFT_RIGHT);
        Phone.waitState(38);
        assertEquals(0, Phone.num("GameScreen", "levelIndex"));

        Phone.pressUntil(Phone.KEY_5, () -> Phone.state() == 34); // the level's dialog, then Quit from the pause menu
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitState(50);
        Phone.key(Phone.UP);
        Phone.pressUntil(Phone.KEY_5, () -> Phone.state() == 15); // Start again: the story is read this time
        Phone.pressUntil(Phone.KEY_5, () -> Phone.num("GameScreen", "stageSlot") == 1);
        Phone.waitFor("picture 2's text", () -> Phone.num("GameScreen", "subState") == 3);
        // rowFirst of 0 shows that each picture's text begins on its first page, not on the row
        // where the previous text ended.
        assertEquals("picture 2 opens on the first page of its text", 0, Phone.num("TextRenderer", "rowFirst"));
    }
}
