import java.io.DataInputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/** Settings and their store, fonts and text measuring, byte helpers, element-type predicates, form helpers. */
public final class StringUtil {
   public static byte fontSizeSetting = 1;
   public static byte pageSplitSetting = 0;
   public static byte imageMode = 3;
   public static boolean fullScreen = false;
   public static byte userAgentSetting = 0;
   public static byte prefetchMode = 0;
   public static boolean wmlEnabled = true;
   public static byte networkSetting = 0;
   public static boolean touchEnabled;
   public static int defaultFontSize;
   public static int defaultFontFace;
   public static int platform;
   public static long lastUpdateCheck;
   public static int runCount;
   public static boolean canOpenLinks;
   public static boolean strictMode;
   public static long lastClockTime;
   public static String clockText = "";

   public static int fontKey(int style, int size) { return 0; }
   public static Font fontFor(int key) { return null; }
   public static int fontHeight(int key) { return 0; }
   public static int stringWidth(int key, String s) { return 0; }
   public static int charsWidth(int key, char[] c, int off, int len) { return 0; }
   public static int lookupFirst(int key, char c) { return 0; }
   public static int fitLength(String s, int maxW, int key) { return 0; }
   public static int fitLineLength(String s, int maxW, int key, boolean b) { return 0; }
   public static String fitText(String s, int maxW, int key, String sfx) { return s; }
   public static boolean isEmpty(String s) { return s == null || s.length() == 0; }
   public static boolean isNotEmpty(String s) { return !isEmpty(s); }
   public static String toText(byte[] b) { return null; }
   public static byte[] toBytes(String s) { return null; }
   public static boolean sameText(byte[] a, byte[] b) { return false; }
   public static String appendSuffix(String a, String b) { return a + b; }
   public static String joinParts(String a, String b, String c) { return a + b + c; }
   public static String[] split(String s, String sep) { return new String[]{s}; }
   public static String unescape(String s) { return s; }
   public static String escapeText(String s) { return s; }
   public static boolean isValidUrl(String s) { return false; }
   public static int parseNumber(String s) { return 0; }
   public static int readInt(byte[] b, int off) { return 0; }
   public static void writeInt(byte[] b, int off, int v) { }
   public static int readLength(byte[] b, int off) { return 0; }
   public static void readChars(byte[] b, int off, int len, StringBuffer out, int mode) { }
   public static Object[] readObjects(byte[] b, int off) { return null; }
   public static byte[] readBlock(DataInputStream in) { return null; }
   public static byte[] readBytes(DataInputStream in, int len, int x) { return null; }
   public static boolean hasFlag(int v, int m) { return (v & m) != 0; }
   public static int setFlag(int v, int m) { return v | m; }
   public static int clearFlag(int v, int m) { return v & ~m; }
   public static boolean inRect(int px, int py, int x, int y, int w, int h) { return false; }
   public static boolean isSelectable(int t, int s) { return false; }
   public static boolean isFolder(int t, int s) { return false; }
   public static boolean isEditable(int t, int s) { return false; }
   public static boolean isTextual(int t, int s) { return false; }
   public static boolean isCheckable(int t) { return false; }
   public static boolean hasFocusFrame(int t, int s) { return false; }
   public static boolean hasArea(int w, int h) { return w != 0 && h != 0; }
   public static int itemVisibility(PageContext p, int i, int lineH, int viewH) { return 0; }
   public static boolean isRowVisible(int x, int y, int left, int top, int right, int f) { return false; }
   public static boolean isKnownTag(int docType) { return false; }
   public static void saveSettings() { }
   public static void reload() { }
   public static void resetDefaults() { }
   public static void initialize() { }
   public static void beforeSave() { }
   public static int getRunCount() { return runCount; }
   public static int historyLimit() { return 5; }
   public static byte[] loadData() { return null; }
   public static void saveData(byte[] d) throws Exception { }
   public static byte[] loadData(String store) { return null; }
   public static void saveData(String store, byte[] d) throws Exception { }
   public static BookmarkItem findItem(String key) { return null; }
   public static void saveNaviItem(BookmarkItem it) { }
   public static void showAlert(Display d, String msg, Displayable next) { }
   public static void sleep(long ms) { }
   public static void compact() { }
   public static Image loadIcon(byte id) { return null; }
   public static String formatClock(int mode, long t) { return ""; }
   public static void fillGetParams(String[][] out, PageContext form) { }
   public static void fillPostParams(String[][] out, PageContext form) { }
   public static void fillNavParams(String[][] out, PageContext page, int cardIndex, int mode) { }
   public static void fillHeaderParams(String[][] out, PageContext page) { }
   public static void appendVariableParams(String[][] out, PageContext form) { }
   public static Hashtable collectVariables(PageContext page, java.util.Vector fields, int mode, int formIndex) { return null; }
   public static void applyAssignments(Hashtable a, PageContext page, int mode) { }
   public static boolean usesVariables(int pageMode) { return pageMode > 0; }
   public static Hashtable parseParams(PageContext page) { return new Hashtable(); }
}
