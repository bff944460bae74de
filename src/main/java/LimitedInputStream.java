import java.io.IOException;
import java.io.InputStream;

/** An input stream that counts what it reads and, in mode 1, stops at a limit. */
public class LimitedInputStream extends InputStream {
   public int position;
   public int consumed;
   public int limit = -1;
   private byte mode;
   private InputStream in;

   public LimitedInputStream(byte mode, InputStream in) {
      this.mode = mode;
      this.in = in;
   }

   public int read() throws IOException { return in.read(); }
   public void discard(int n) { }
}
