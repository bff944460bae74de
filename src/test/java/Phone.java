import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Test harness: runs WebClient in a headless MicroEmulator (RMS in memory) inside the test JVM, once per JVM (one per test class). */
public final class Phone {
   // Starts the MIDlet on the first call and waits until its canvas is on show. Later calls return the
   // running one: the tests of a class share one app, each starting from the state the last one left.
   public static synchronized BrowserCanvas start() {
      if (WebClient.canvas == null) {
         // The system class loader lets the MIDlet's statics (WebClient.canvas, display) be the
         // same ones the tests read.
         Headless.main(new String[]{"--appclassloader", "system", "WebClient", "--propertiesjad", "nimbus.jad"});
         waitFor(() -> WebClient.display != null && WebClient.display.getCurrent() == WebClient.canvas, 20000);
      }
      return WebClient.canvas;
   }

   // Starts the MIDlet again as the phone does after an exit: a new canvas that loads the saved state.
   public static void restart() {
      // Cleared first, so the wait below sees the new canvas and not the old one.
      WebClient.canvas = null;
      ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
      waitFor(() -> WebClient.canvas != null && WebClient.display.getCurrent() == WebClient.canvas, 5000);
   }

   private static String web;

   // Starts the gateway and web stand-in (stubs/gateway.py) on free ports once per JVM, points the
   // running phone's gateway at it and returns the web's base URL.
   public static synchronized String standIn() throws IOException {
      if (web == null) {
         int gw = freePort();
         int port = freePort();
         // The gateway port goes first, then the web port, in the argument order gateway.py takes.
         Process server = new ProcessBuilder("python3", "stubs/gateway.py", "" + gw, "" + port).inheritIO().start();
         Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
         waitFor(() -> {
            // Polls until the gateway port accepts connections, so the phone's first request does
            // not fail.
            try (Socket s = new Socket("127.0.0.1", gw)) {
               return true;
            } catch (IOException e) {
               return false;
            }
         }, 10000);
         start();
         PageView.defaultUrls[0] = "http://127.0.0.1:" + gw + "/";
         web = "http://127.0.0.1:" + port + "/";
      }
      return web;
   }

   private static int freePort() throws IOException {
      try (ServerSocket s = new ServerSocket(0)) {
         return s.getLocalPort();
      }
   }

   // Opens a URL as the URL box does (linkType 1: as WML; a .wml path is fetched directly) and waits until
   // another page is loaded.
   public static PageContext open(String url, int linkType) {
      PageContext before = page();
      onEventThread(() -> WebClient.canvas.openUrlInTab(url, null, linkType));
      // Waits for a new page object with loading finished; if no other page ever comes, this times
      // out after 10 s.
      waitFor(() -> page() != before && !screen().isLoading(), 10000);
      return page();
   }

   // The screen that gets input (the current tab, or the overlay on it).
   public static MenuScreen screen() {
      return WebClient.canvas.getCurrentPage();
   }

   public static PageContext page() {
      return screen().getCurrentItem();
   }

   // Whether a text run of the page holds the text.
   public static boolean hasText(PageContext page, String text) {
      for (int i = 0; i < page.textChars.size(); i++) {
         if (new String((char[])page.textChars.elementAt(i)).indexOf(text) != -1) {
            return true;
         }
      }
      return false;
   }

   // The link URL of element i of the page, or null if it is no link.
   public static String linkUrl(PageContext page, int i) {
      Object[] link = MenuScreen.getTextAndFlag(page, i);
      return link == null ? null : (String)link[0];
   }

   // The index of the first element of the page that links to url, or -1.
   public static int linkIndex(PageContext page, String url) {
      for (int i = 0; i < page.itemCount; i++) {
         if (url.equals(linkUrl(page, i))) {
            return i;
         }
      }
      return -1;
   }

   // Focuses element i of the page and presses FIRE, as the user does.
   public static void fire(PageContext page, int i) {
      onEventThread(() -> page.selected = (short)i);
      key(-5);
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

   // Chooses the command with this label on the screen on show (URL box, text box or list), as the user does.
   public static void command(String label) {
      onEventThread(() -> {
         Displayable d = WebClient.display.getCurrent();
         try {
            // Displayable's command list is reached by reflection.
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            for (Object c : (Vector)commands.invoke(d)) {
               if (((Command)c).getLabel().equals(label)) {
                  // The canvas's commandAction handles the commands of every screen here.
                  WebClient.canvas.commandAction((Command)c, d);
                  return;
               }
            }
         } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
         }
         // Reached only when no command has this label.
         throw new AssertionError("no command " + label + " on " + d);
      });
   }

   // Runs r on the emulator's event thread and waits for it; what r throws is thrown here.
   public static void onEventThread(Runnable r) {
      Throwable[] thrown = new Throwable[1];
      boolean[] done = new boolean[1];
      // The flag and the error live in arrays so the queued lambda can set them.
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
         // Rethrown as AssertionError, so JUnit reports a failure with the cause attached.
         throw new AssertionError(thrown[0]);
      }
   }

   public static void waitFor(BooleanSupplier condition, long millis) {
      long end = System.currentTimeMillis() + millis;
      while (!condition.getAsBoolean()) {
         // The time is checked only after the condition fails, so a condition that is met never
         // times out; it polls every 20 ms.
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
