import java.util.TimerTask;

/** Background work of the canvas: mode 1 decodes queued images, mode 2 repeats a held key. */
public class BrowserTask extends TimerTask {
   public Object args;
   private byte mode;

   public BrowserTask(byte mode, Object[] args) {
      this.mode = mode;
      this.args = args;
   }

   public void run() { }
}
