import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** The MIDlet the phone starts: it builds and shows the canvas, saves on exit and frees cache stores. */
public class WebClient extends MIDlet {
   public static Display display;
   public static BrowserCanvas canvas;
   public static WebClient instance;
   public WebClient controller;
   public int mode;

   protected void startApp() {
      // startApp runs again after a pause, and then the existing canvas is shown again, not
      // rebuilt.
      if (canvas != null) {
         display.setCurrent(canvas);
         return;
      }

      display = Display.getDisplay(this);
      instance = this;
      this.controller = this;
      canvas = new BrowserCanvas(this);
      canvas.loadConfig(false);
   }

   protected void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      if (canvas != null) {
         // Saving here means state is kept whenever the MIDlet is destroyed.
         canvas.saveState();
      }
   }

   public void handleEvent(int event) {
      if (event == 4) {
         display.setCurrent(canvas);
      }
   }

   // Deletes record stores other than the four the program keeps until the given bytes are freed.
   public void freeSpace(int bytes) {
      String[] names = RecordStore.listRecordStores();

      // Stops once the sizes counted reach the bytes asked for. Store order is that of
      // listRecordStores.
      for(int i = 0; names != null && i < names.length && bytes > 0; ++i) {
         String name = names[i];
         if (!"cfg".equals(name) && !"hist".equals(name) && !"favo".equals(name) && !"navi".equals(name)) {
            try {
               RecordStore store = RecordStore.openRecordStore(name, false);
               // The size is read before deleting, since a deleted store can no longer be
               // measured.
               bytes -= store.getSize();
               store.closeRecordStore();
               RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
         }
      }
   }
}
