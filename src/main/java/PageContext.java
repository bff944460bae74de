import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/** One page: its elements, display data, lines, view state and the request that made it. */
public class PageContext {
   public short selected = -1;
   public short lastSelected = -1;
   public short lastAddedIndex = -1;
   public int pendingElement = -1;
   public short itemCount;
   public byte[] itemType;
   public byte[] itemSubtype;
   public short[] itemX;
   public int[] itemY;
   public short[] itemWidth;
   public int[] itemHeight;
   public short[] itemLine;
   public int[] itemOffset;
   public short[] cardIndex;
   public Vector cards = new Vector();
   public byte[] stream;
   public byte[] rawBytes;
   public Vector textChars;
   public Vector imageSources;
   public Object[] lineGlyphs = new Object[0];
   public Vector images;
   public Vector imageData;
   public short[] imageIndex;
   public short lineCount;
   public int[] lineStarts;
   public int[] lineColors;
   public short[] lineFirstItem;
   public short firstVisibleLine = -1;
   public short lastVisibleLine = -1;
   public int scrollY;
   public int paintedScrollY;
   public int totalHeight;
   public int contentHeight;
   public int[] scrollBounds = new int[2];
   public short[] extraOffset;
   public String url;
   public String title;
   public byte contentType;
   public short pageMode;
   public int font;
   public int bgColor = 0xBBFFFFFF;
   public byte flags;
   public byte paintFlags;
   public byte styleFlags;
   public byte wmlFlag;
   public byte status;
   public byte cacheFlags;
   public Hashtable anchors = new Hashtable();
   public Hashtable variables;
   public Vector formEntries;
   public String requestUrl;
   public byte requestMethod;
   public String[] paramNames;
   public String[] paramValues;
   public String[] headerNames;
   public String[] headerValues;
   public String[] referers;
   public byte requestMode;
   public String sourceUrl;

   public void setUrl(String url) { this.url = url; }
   /** The text runs as writeUTF strings after releaseText, until ensureParsed unpacks them. */
   private byte[] packedText;

   /** Clears the content and the view state for a rebuild (callers pass true); url, title, flags, contentType and the request stay. */
   public void reset(boolean all) {
      this.release(all);
      this.firstVisibleLine = this.lastVisibleLine = -1;
      this.scrollY = this.paintedScrollY = 0;
      this.extraOffset = null;
      this.formEntries = null;
      this.anchors.clear();
      // Clears status bit 2, as PageView.parse does when a new answer arrives.
      this.status = (byte)(this.status & ~2);
      // Bit 2 of paintFlags is the one setChanged(true) sets.
      this.paintFlags = (byte)(this.paintFlags | 2);
   }

   /**
    * Frees the display data, images and cards (callers pass false), keeping what a reload needs. The vectors are replaced, not
    * cleared, since a caller may still hold the old cards (BrowserCanvas.applySelectDialog).
    */
   public void release(boolean all) {
      // Built-in pages (flag 16) are never reloaded, and the start page is shared by every tab.
      if ((this.flags & 16) != 0) {
         return;
      }
      this.selected = this.lastSelected = this.lastAddedIndex = -1;
      this.pendingElement = -1;
      this.itemCount = this.lineCount = 0;
      this.totalHeight = 0;
      this.itemType = this.itemSubtype = null;
      this.itemX = this.itemWidth = this.itemLine = this.cardIndex = this.lineFirstItem = this.imageIndex = null;
      this.itemY = this.itemHeight = this.itemOffset = this.lineStarts = this.lineColors = null;
      this.stream = this.rawBytes = this.packedText = null;
      this.textChars = this.imageSources = this.images = this.imageData = null;
      // An empty array, never null, so callers can read its length without a check.
      this.lineGlyphs = new Object[0];
      this.cards = new Vector();
   }

   /** Packs the text runs into one byte array; ensureParsed unpacks them. */
   public synchronized void releaseText() {
      if (this.textChars == null) {
         return;
      }
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         int n = this.textChars.size();
         out.writeInt(n);
         for (int i = 0; i < n; i++) {
            out.writeUTF(new String((char[])this.textChars.elementAt(i)));
         }
         // packedText is set before textChars is dropped. When writeUTF fails (a run over 65535
         // encoded bytes), textChars stays and nothing is packed.
         this.packedText = bytes.toByteArray();
         this.textChars = null;
      } catch (Exception e) {
      }
   }

   /** Drops the decoded images; imageData keeps their data for loadImage. */
   public void releaseImages() {
      // Slots are set to null, not removed, so indices still line up with imageData and
      // imageIndex.
      for (int i = 0; this.images != null && i < this.images.size(); i++) {
         this.images.setElementAt(null, i);
      }
   }

   /** Unpacks the text runs that releaseText packed; nothing to do when they are there. */
   public synchronized void ensureParsed() {
      if (this.textChars != null || this.packedText == null) {
         return;
      }
      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.packedText));
         // When the unpack fails, packedText stays and textChars stays null, so the text remains
         // packed.
         int n = in.readInt();
         Vector chars = new Vector(n);
         for (int i = 0; i < n; i++) {
            chars.addElement(in.readUTF().toCharArray());
         }
         this.textChars = chars;
         this.packedText = null;
      } catch (Exception e) {
      }
   }

   /** Decodes the data of image slot `slot` into images[slot]; null when there is none or it is not an image. */
   public Image loadImage(short slot) {
      try {
         // A slot out of range, missing data, bad data or running out of memory all end in null.
         byte[] data = (byte[])this.imageData.elementAt(slot);
         Image image = Image.createImage(data, 0, data.length);
         this.images.setElementAt(image, slot);
         return image;
      } catch (Throwable t) {
         return null;
      }
   }

   /**
    * Worked example: toolbar top 300 and scroll area bottom 40 give 260 pixels of view.
    */
   public int viewHeight() { return BrowserCanvas.toolbarBounds[0] - scrollBounds[1]; }
   public int headerHeight() { return scrollBounds[1] - scrollBounds[0]; }
   /**
    * Like setPageState, this only sets bits in flags; neither ever clears one.
    */
   public void setMode(int mode) { flags = (byte)(flags | mode); }
   public void setPageState(int state) { flags = (byte)(flags | state); }
   public void setChanged(boolean changed) { if (changed) paintFlags = (byte)(paintFlags | 2); }
}
