import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet the phone starts. */
public class WebClient extends MIDlet {
   public static Display display;
   public static BrowserCanvas canvas;
   public static WebClient storage;
   public WebClient controller;
   public int mode;

   protected void startApp() { }
   protected void pauseApp() { }
   public void destroyApp(boolean unconditional) { }
   public void handleEvent(int event) { }
   public void freeSpace(int bytes) { }
}
