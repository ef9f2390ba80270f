/*
 * Shows a Form over the game during play, checks that frame time, gauge and state stay put while
 * it is current, then brings the game screen back and checks that both move again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InterruptTest {
    @Test(timeout = 120000)
    public void anotherScreenPausesPlayAndComingBackResumesIt() throws Exception {
        Phone.toMenu();
        Phone.toPlay(0);
        Object display = Phone.call("javax.microedition.lcdui.Display", "getDisplay", Phone.midlet);
        Object game = Phone.call(display, "getCurrent");
        Object call = Phone.type("javax.microedition.lcdui.Form").getConstructor(String.class).newInstance("Incoming call");
        Phone.call(display, "setCurrent", call);
        Phone.waitFor("hideNotify", () -> Phone.flag("GameScreen", "paused"));
        long frame = (Long) Phone.get("GameScreen", "lastFrameTime");
        int gauge = Phone.num("GameScreen", "gauge");
        // Over 1.5 s a running loop would advance lastFrameTime and drain the gauge, so unchanged
        // values show that play is halted.
        Thread.sleep(1500);
        assertEquals("frame time frozen", frame, Phone.get("GameScreen", "lastFrameTime"));
        assertEquals("gauge kept", gauge, Phone.num("GameScreen", "gauge"));
        assertEquals(34, Phone.state());

        Phone.call(display, "setCurrent", game);
        Phone.waitFor("showNotify", () -> !Phone.flag("GameScreen", "paused"));
        // A second's wait gives the loop time to advance the clock and drain the gauge.
        Thread.sleep(1000);
        assertTrue("time goes on", (Long) Phone.get("GameScreen", "lastFrameTime") > frame);
        assertTrue("the gauge drains again", Phone.num("GameScreen", "gauge") < gauge);
    }
}
