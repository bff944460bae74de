import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;

/** A small pull parser for XML and WML. */
public class XmlReader {
   public char[] buffer = new char[8192];
   public int bufferPos;
   public int bufferCount;
   public Reader reader;
   public InputStream input;
   public int line;
   public int column;
   public int depth;
   public String name;
   public String text;
   public boolean emptyElement;
   public int peekChar = -1;
   public String encoding;
   public String defaultCharset;
   public int attributeCount;
   public int eventType;
   public Hashtable entities = new Hashtable();

   public void setMode(int mode) { }
   public int next() { return 1; }
}
