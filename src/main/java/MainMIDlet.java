import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// the start: the application manager creates this class; it shows the one GameScreen
public final class MainMIDlet extends MIDlet {
   private GameScreen screen;

   protected void startApp() {
      if (this.screen == null) {
         this.screen = new GameScreen(this);
      }
      Display.getDisplay(this).setCurrent(this.screen);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }

   // called by GameScreen.run() when the player chose Exit
   public final void release() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }
}
