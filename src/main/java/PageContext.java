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
   public Vector strings;
   public Object[] lineGlyphs = new Object[0];
   public Vector images;
   public Vector imageLoaded;
   public short[] imageIndex;
   public short lineCount;
   public int[] lineStarts;
   public int[] lineColors;
   public short[] visibleRange;
   public short rangeStart = -1;
   public short lastIndex = -1;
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
   public int fontName;
   public int bgColor = 0xBBFFFFFF;
   public byte flags;
   public byte paintFlags;
   public byte styleFlags;
   public byte bold;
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
   public void reset(boolean all) { }
   public void release(boolean all) { }
   public void releaseText() { }
   public void releaseImages() { }
   public void ensureParsed() { }
   public Image loadImage(short slot) { return null; }
   public int viewHeight() { return BrowserCanvas.toolbarBounds[0] - scrollBounds[1]; }
   public int headerHeight() { return scrollBounds[1] - scrollBounds[0]; }
   public void setMode(int mode) { flags = (byte)(flags | mode); }
   public void setPageState(int state) { flags = (byte)(flags | state); }
   public void setChanged(boolean changed) { if (changed) paintFlags = (byte)(paintFlags | 2); }
}
