/*
 * MIDlet entry point: the constructor stores the singleton and opens the splash screen, start and
 * pause forward to the shared canvas once it exists, and quit signals destruction before clearing
 * instance.
 */
import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet {
   static GMIDlet instance;

   public GMIDlet() {
      instance = this;
      new SplashCanvas();
   }

   public void startApp() {
      if (GameUtil.canvas != null) {
         GameUtil.canvas.showNotify();
      }

   }

   public void pauseApp() {
      if (GameUtil.canvas != null) {
         GameUtil.canvas.hideNotify();
      }

   }

   public void destroyApp(boolean unconditional) {
   }

   public static void quit() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
      instance = null;
   }
}
