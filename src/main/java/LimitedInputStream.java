import java.io.IOException;
import java.io.InputStream;

/** An input stream that counts what it reads and stops at a limit once one is set (-1: none). */
public class LimitedInputStream extends InputStream {
   public int position;
   public int consumed;
   public int limit = -1;
   private byte mode;
   private InputStream in;

   // Mode 0 is the root over the response; mode 1 is a slice that reads through its parent.
   public LimitedInputStream(byte mode, InputStream in) {
      this.mode = mode;
      this.in = in;
   }

   /**
    * How much of n may still be read: with limit 100 and consumed 95, left(10) gives 5; with no
    * limit, n as it is.
    */
   private int left(int n) {
      return this.limit >= 0 && this.limit - this.consumed < n ? this.limit - this.consumed : n;
   }

   public int read() throws IOException {
      if (this.left(1) <= 0) {
         return -1;
      }

      int b = this.in.read();
      // The end of the source (-1) is not counted.
      if (b >= 0) {
         ++this.position;
         ++this.consumed;
      }

      return b;
   }

   public int read(byte[] b, int off, int len) throws IOException {
      if (len == 0) {
         return 0;
      }

      len = this.left(len);
      if (len <= 0) {
         return -1;
      }

      int n = this.in.read(b, off, len);
      if (n > 0) {
         this.position += n;
         this.consumed += n;
      }

      return n;
   }

   // Skips fully: stops short only at the end of the stream or the limit.
   public long skip(long n) throws IOException {
      byte[] buf = new byte[512];
      long done = 0L;

      int r;
      // The read gives -1 at the end or the limit, and that ends the loop, as a read of 0 does.
      while(done < n && (r = this.read(buf, 0, (int)Math.min(512L, n - done))) > 0) {
         done += (long)r;
      }

      return done;
   }

   public int available() throws IOException {
      // What the source reports is capped at what the limit leaves.
      return this.left(this.in.available());
   }

   public void discard(int n) {
      try {
         this.skip(n);
      } catch (IOException e) {
      }
   }

   public void close() throws IOException {
      // A slice never closes its parent; only the root closes the response stream.
      if (this.mode == 0) {
         this.in.close();
      }
   }
}
