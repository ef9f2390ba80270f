import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {
    @Test(timeout = 90000)
    public void exitSavesTheHighScoreAndEndsTheMidlet() throws Exception {
        Phone.toMenu();
        Phone.set("GameScreen", "highScore", 1234); // stands for a best score earned in play
        Phone.key(Phone.UP); // the cursor wraps to Exit
        Phone.key(Phone.KEY_5);
        Phone.waitFor("the MIDlet to be destroyed", () -> Phone.call("org.microemu.MIDletBridge", "getMIDletContext", Phone.midlet) == null);
        assertFalse(Phone.flag("GameScreen", "running"));
        // The record is read after the MIDlet is destroyed, showing that the high score was
        // written on exit.
        assertEquals(1234, Phone.record("KOSC2"));
    }
}
