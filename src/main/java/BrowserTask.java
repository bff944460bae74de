/*
 * Runs either a held-key repeat or an image-decoding worker, depending on the mode. In mode 2 the
 * argument array holds the canvas and an int[] whose first element is the action performed on each
 * run. In any other mode it holds a job queue and the canvas, and the run drains the queue,
 * decoding each image not cached yet and requesting a repaint.
 */
import java.util.TimerTask;
import java.util.Vector;

/** Background work of the canvas: mode 1 decodes queued images, mode 2 repeats a held key. */
public class BrowserTask extends TimerTask {
   public Object args;
   private byte mode;

   public BrowserTask(byte mode, Object[] args) {
      this.mode = mode;
      this.args = args;
   }

   public void run() {
      Object[] a = (Object[])this.args;
      if (this.mode == 2) {
         ((BrowserCanvas)a[0]).performAction(((int[])a[1])[0]);
         return;
      }

      Vector queue = (Vector)a[0];
      BrowserCanvas canvas = (BrowserCanvas)a[1];
      long lastJob = System.currentTimeMillis();

      // Jobs are {int[]{image index}, PageContext, cache key}; the thread ends after 10 s without one.
      while(System.currentTimeMillis() - lastJob < 10000L) {
         Object[] job = null;
         synchronized(this.args) {
            if (queue.isEmpty()) {
               try {
                  // Waits at most a second, so the idle deadline is rechecked even without a
                  // notify on the array.
                  this.args.wait(1000L);
               } catch (InterruptedException e) {
               }
            } else {
               job = (Object[])queue.elementAt(0);
               queue.removeElementAt(0);
            }
         }

         if (job != null) {
            lastJob = System.currentTimeMillis();
            String key = (String)job[2];

            try {
               if (canvas.getCachedImage(key) == null) {
                  canvas.cacheImage(key, ((PageContext)job[1]).loadImage((short)((int[])job[0])[0]));
                  canvas.requestRepaint();
               }
            } catch (OutOfMemoryError e) {
               // The failed job is dropped, not queued again.
               canvas.ensureMemory(0, 3);
            } catch (Exception e) {
            }
         }
      }
   }
}
