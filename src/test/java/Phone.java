import java.util.function.BooleanSupplier;
import org.microemu.app.Headless;

/** Test harness: runs WebClient in a headless MicroEmulator (RMS in memory) inside the test JVM, once per JVM (one per test class). */
public final class Phone {
   // Starts the MIDlet on the first call and waits until its canvas is on show. Later calls return the
   // running one: the tests of a class share one app, each starting from the state the last one left.
   public static synchronized BrowserCanvas start() {
      if (WebClient.canvas == null) {
         Headless.main(new String[]{"--appclassloader", "system", "WebClient", "--propertiesjad", "nimbus.jad"});
         waitFor(() -> WebClient.display != null && WebClient.display.getCurrent() == WebClient.canvas, 20000);
      }
      return WebClient.canvas;
   }

   // The screen that gets input (the current tab, or the overlay on it).
   public static MenuScreen screen() {
      return WebClient.canvas.getCurrentPage();
   }

   public static PageContext page() {
      return screen().getCurrentItem();
   }

   // The link URL of element i of the page, or null if it is no link.
   public static String linkUrl(PageContext page, int i) {
      Object[] link = MenuScreen.getTextAndFlag(page, i);
      return link == null ? null : (String)link[0];
   }

   // Presses and releases a key (as the phone's key code) on the event thread.
   public static void key(int keyCode) {
      onEventThread(() -> {
         WebClient.canvas.keyPressed(keyCode);
         WebClient.canvas.keyReleased(keyCode);
      });
   }

   // Runs a menu action (a BrowserCanvas.dispatchAction code) on the event thread.
   public static void action(int action) {
      onEventThread(() -> WebClient.canvas.doAction((byte)action));
   }

   // Runs r on the emulator's event thread and waits for it; what r throws is thrown here.
   public static void onEventThread(Runnable r) {
      Throwable[] thrown = new Throwable[1];
      boolean[] done = new boolean[1];
      WebClient.display.callSerially(() -> {
         try {
            r.run();
         } catch (Throwable t) {
            thrown[0] = t;
         } finally {
            done[0] = true;
         }
      });
      waitFor(() -> done[0], 10000);
      if (thrown[0] != null) {
         throw new AssertionError(thrown[0]);
      }
   }

   public static void waitFor(BooleanSupplier condition, long millis) {
      long end = System.currentTimeMillis() + millis;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out after " + millis + " ms");
         }
         try {
            Thread.sleep(20);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
   }
}
