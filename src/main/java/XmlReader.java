/*
 * Turns a character source into XML events, one per call to next(). All input passes through
 * read(), which takes first a single char pushed back in peekChar, then chars preloaded into
 * buffer, then the reader or, when there is no reader, bytes from input decoded as the encoding
 * field says. The name, text and attributes of an event are held in fields that the next call
 * overwrites, so callers must read them before advancing. Entities resolve from the entities table
 * or numeric references, and setMode decides whether an unknown one throws.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;

/** A small pull parser for XML and WML; WmlStreamParser.loadDocument sets its fields, PageLoader reads its events. */
public class XmlReader {
   public static final int END_DOCUMENT = 1;
   public static final int START_TAG = 2;
   public static final int END_TAG = 3;
   public static final int TEXT = 4;
   /**
    * Chars from bufferPos up to bufferCount are still unread.
    */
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
   /**
    * A one-char pushback, where -1 means empty. Each scanner that reads one char too far stores
    * that char here.
    */
   public int peekChar = -1;
   public String encoding;
   public String defaultCharset;
   public int attributeCount;
   public int eventType;
   public Hashtable entities = new Hashtable();
   private boolean relaxed;
   /**
    * Attribute pairs are stored flat: the name at 2i and the value at 2i+1.
    */
   private String[] attributes = new String[16];
   /**
    * 0 means not yet chosen, 1 is UTF-16 big-endian, 2 is UTF-16 little-endian, 3 is UTF-8.
    */
   private int utf16;

   /** Mode 0 is lenient: an unknown entity stays as written instead of failing the parse. */
   public void setMode(int mode) {
      this.relaxed = mode == 0;
   }

   public String getAttributeName(int i) {
      return this.attributes[i << 1];
   }

   public String getAttributeValue(int i) {
      return this.attributes[(i << 1) + 1];
   }

   /** Moves to the next START_TAG, END_TAG, TEXT or END_DOCUMENT; comments, declarations and DOCTYPE are skipped. */
   public int next() throws IOException {
      // The attributes of the previous tag stop being valid here.
      this.attributeCount = 0;
      if (this.emptyElement) {
         this.emptyElement = false;
         // A self-closed tag such as "<a/>" gives this END_TAG without reading anything, and name
         // still holds the start tag's name.
         return this.eventType = END_TAG;
      }
      int c = this.read();
      if (c == -1) {
         return this.eventType = END_DOCUMENT;
      }
      if (c != '<') {
         StringBuffer b = new StringBuffer();
         for (; c != -1 && c != '<'; c = this.read()) {
            if (c == '&') {
               this.entity(b);
            } else {
               b.append((char)c);
            }
         }
         // The '<' that ended the text is pushed back so the next call starts a tag. Text made
         // only of whitespace is returned as well.
         this.peekChar = c;
         this.text = b.toString();
         return this.eventType = TEXT;
      }
      c = this.read();
      if (c == '/') {
         this.name = this.readName();
         while ((c = this.read()) != -1 && c != '>') {
         }
         return this.eventType = END_TAG;
      }
      if (c == '?') {
         this.readUntil("?>");
         // XML declarations and processing instructions are skipped, and parsing recurses to the
         // next event.
         return this.next();
      }
      if (c == '!') {
         c = this.read();
         if (c == '-') {
            this.readUntil("-->");
         } else if (c == '[') {
            this.readUntil("[");
            // After "<![", readUntil("[") consumes the "CDATA[" keyword. The content comes back
            // with "]]>" on it, which is cut, and entities in it are not expanded.
            String s = this.readUntil("]]>");
            this.text = s.substring(0, Math.max(0, s.length() - 3));
            return this.eventType = TEXT;
         } else {
            // Counting brackets keeps a '>' inside a DOCTYPE internal subset from ending the
            // declaration.
            for (int open = 0; c != -1 && (c != '>' || open > 0); c = this.read()) {
               open += c == '[' ? 1 : c == ']' ? -1 : 0;
            }
         }
         return this.next();
      }
      this.peekChar = c;
      this.name = this.readName();
      while (true) {
         while ((c = this.read()) != -1 && c <= ' ') {
         }
         if (c == '/') {
            // '/' only sets the flag. The following '>' ends the loop, so the END_TAG comes from
            // the next call.
            this.emptyElement = true;
         } else if (c == '>' || c == -1) {
            break;
         } else {
            this.peekChar = c;
            String n = this.readName();
            while ((c = this.read()) != -1 && c <= ' ') {
            }
            // An attribute with no '=' takes its name as its value: "<option selected>" gives
            // selected="selected".
            String v = n;
            if (c == '=') {
               while ((c = this.read()) != -1 && c <= ' ') {
               }
               StringBuffer b = new StringBuffer();
               int quote = c == '"' || c == '\'' ? c : ' ';
               if (quote == ' ') {
                  // An unquoted value's first char is pushed back so the loop reads it. The value
                  // ends at whitespace or '>', and that char is pushed back so '>' can close the
                  // tag.
                  this.peekChar = c;
               }
               while ((c = this.read()) != -1 && c != quote && (quote != ' ' || c > ' ' && c != '>')) {
                  if (c == '&') {
                     this.entity(b);
                  } else {
                     b.append((char)c);
                  }
               }
               if (quote == ' ') {
                  this.peekChar = c;
               }
               v = b.toString();
            } else {
               this.peekChar = c;
            }
            // Storing the next attribute needs (count+1)*2 slots, so the ninth attribute doubles
            // the array from 16 to 32.
            if (this.attributes.length < (this.attributeCount + 1) << 1) {
               String[] a = new String[this.attributes.length << 1];
               System.arraycopy(this.attributes, 0, a, 0, this.attributes.length);
               this.attributes = a;
            }
            this.attributes[this.attributeCount << 1] = n;
            this.attributes[(this.attributeCount++ << 1) + 1] = v;
         }
      }
      return this.eventType = START_TAG;
   }

   private String readName() throws IOException {
      StringBuffer b = new StringBuffer();
      int c;
      while ((c = this.read()) > ' ' && c != '/' && c != '>' && c != '=') {
         b.append((char)c);
      }
      // The terminator (whitespace, '/', '>', '=' or end of input) is pushed back, and the name
      // may be "".
      this.peekChar = c;
      return b.toString();
   }

   private String readUntil(String end) throws IOException {
      StringBuffer b = new StringBuffer();
      int c;
      while ((c = this.read()) != -1) {
         b.append((char)c);
         // Building the string only when the last terminator char matches avoids a toString on
         // every char. The result includes the terminator, or at end of input everything read so
         // far.
         if (c == end.charAt(end.length() - 1) && b.toString().endsWith(end)) {
            break;
         }
      }
      return b.toString();
   }

   /** Appends the value of the entity after a '&': a registered name, &#n; or &#xh;. */
   private void entity(StringBuffer b) throws IOException {
      StringBuffer n = new StringBuffer();
      int c;
      // At most 12 name chars are read, and the name stops at ';', whitespace, '<', '&' or end of
      // input.
      while ((c = this.read()) != -1 && c != ';' && c > ' ' && c != '<' && c != '&' && n.length() < 12) {
         n.append((char)c);
      }
      String s = n.toString();
      Object v = null;
      if (c == ';') {
         try {
            if (s.startsWith("#x")) {
               // "#x41" and "#65" both give 'A'. The char cast keeps only the low 16 bits, and bad
               // digits leave v null.
               v = String.valueOf((char)Integer.parseInt(s.substring(2), 16));
            } else if (s.startsWith("#")) {
               v = String.valueOf((char)Integer.parseInt(s.substring(1)));
            } else {
               v = this.entities.get(s);
            }
         } catch (NumberFormatException e) {
         }
      }
      if (v != null) {
         b.append(v);
         return;
      }
      if (!this.relaxed) {
         // In strict mode, an unknown or malformed entity fails the whole parse.
         throw new IOException("entity " + s);
      }
      b.append('&').append(s);
      if (c == ';') {
         b.append(';');
      } else {
         // The terminator is pushed back so that, for example, a '<' right after "&amp" still
         // starts a tag.
         this.peekChar = c;
      }
   }

   /** The next char: the pushed-back one, then the chars loadDocument left in the buffer, then the stream. */
   private int read() throws IOException {
      int c = this.peekChar;
      if (c != -1) {
         this.peekChar = -1;
         return c;
      }
      if (this.bufferPos < this.bufferCount) {
         return this.buffer[this.bufferPos++];
      }
      // Without a reader, input and encoding must both be set.
      return this.reader != null ? this.reader.read() : this.decode();
   }

   /** Decodes one char of UTF-8 or UTF-16 from the raw input. */
   private int decode() throws IOException {
      if (this.utf16 == 0) {
         String e = this.encoding.toUpperCase();
         // The choice is made once, on the first decoded char.
         this.utf16 = !e.startsWith("UTF-16") ? 3 : e.endsWith("LE") ? 2 : 1;
      }
      int c = this.input.read();
      if (c == -1) {
         return -1;
      }
      if (this.utf16 != 3) {
         int d = this.input.read();
         // For the bytes 0x41 0x00, little-endian gives 0x0041 and big-endian gives 0x4100.
         return d == -1 ? -1 : this.utf16 == 2 ? d << 8 | c : c << 8 | d;
      }
      if (c < 0x80) {
         return c;
      }
      if (c < 0xE0) {
         // The bytes 0xC3 0xA9 give (0x03 << 6) | 0x29 = 0xE9.
         return (c & 0x1F) << 6 | this.input.read() & 0x3F;
      }
      if (c < 0xF0) {
         return (c & 0x0F) << 12 | (this.input.read() & 0x3F) << 6 | this.input.read() & 0x3F;
      }
      // A four-byte sequence has three continuation bytes skipped and becomes U+FFFD, since one
      // char cannot hold code points above 0xFFFF.
      this.input.skip(3);
      return 0xFFFD;
   }
}
