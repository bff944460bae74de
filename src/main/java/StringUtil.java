import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/** Settings and their store, fonts and text measuring, byte helpers, element-type predicates, form helpers. */
public final class StringUtil {
   public static byte fontSizeSetting;
   public static byte pageSplitSetting;
   public static byte imageMode;
   public static boolean fullScreen;
   public static byte userAgentSetting;
   public static byte prefetchMode;
   public static boolean wmlEnabled;
   public static byte networkSetting;
   public static boolean touchEnabled;
   public static int defaultFont;
   public static int smallFont;
   public static int platform;
   public static long lastUpdateCheck;
   public static int runCount;
   public static boolean canOpenLinks;
   public static boolean strictMode;
   public static long lastClockTime;
   public static String clockText = "";
   private static boolean counted;
   private static final Font[] fonts = new Font[25];
   private static final Image[] icons = new Image[4];

   // Settings record "cfg": version byte, ef ed ei es eu ep eh en, touchEnabled, runCount, lastUpdateCheck.
   static {
      // Defaults come first, so a missing, short or unreadable record leaves them in place.
      defaults();
      try {
         byte[] d = get("cfg");
         // 22 bytes = 1 version + 8 one-byte settings + 1 touch flag + 4 runCount + 8
         // lastUpdateCheck. Fields added to saveSettings must be read here in the same order, and
         // this length must grow with them.
         if (d != null && d.length >= 22) {
            // The version byte at offset 0 is skipped, not checked.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(d, 1, d.length - 1));
            fontSizeSetting = in.readByte();
            pageSplitSetting = in.readByte();
            imageMode = in.readByte();
            fullScreen = in.readBoolean();
            userAgentSetting = in.readByte();
            prefetchMode = in.readByte();
            wmlEnabled = in.readBoolean();
            networkSetting = in.readByte();
            touchEnabled = in.readBoolean();
            runCount = in.readInt();
            lastUpdateCheck = in.readLong();
         }
      } catch (Exception e) {
      }
      // Fonts are derived after loading so the stored size takes effect.
      updateFonts();
   }

   /**
    * touchEnabled, runCount and lastUpdateCheck are not reset here.
    */
   private static void defaults() {
      fontSizeSetting = 1;
      pageSplitSetting = 0;
      imageMode = 3;
      fullScreen = false;
      userAgentSetting = 0;
      prefetchMode = 0;
      wmlEnabled = true;
      networkSetting = 0;
   }

   /** Font key: (style|size)+1, 1..24; the face is always FACE_SYSTEM. */
   public static int fontKey(int style, int size) { return (style | size) + 1; }

   public static Font fontFor(int key) {
      // Key 0 is never produced by fontKey, so slot 0 stays unused.
      if (key <= 0 || key >= fonts.length) {
         return null;
      }
      if (fonts[key] == null) {
         // The key minus 1 holds style in bits 0-2 and size in bits 3-4. Bold large is (1|16)+1 =
         // 18, which decodes to 17&7 = 1 and 17&24 = 16.
         fonts[key] = Font.getFont(Font.FACE_SYSTEM, (key - 1) & 7, (key - 1) & 24);
      }
      return fonts[key];
   }

   private static Font font(int key) {
      Font f = fontFor(key);
      // Out-of-range keys measure with the default font instead of failing.
      return f != null ? f : Font.getDefaultFont();
   }

   public static int fontHeight(int key) { return font(key).getHeight(); }
   public static int stringWidth(int key, String s) { return s == null ? 0 : font(key).stringWidth(s); }
   public static int charsWidth(int key, char[] c, int off, int len) { return font(key).charsWidth(c, off, len); }
   public static int charWidth(int key, char c) { return font(key).charWidth(c); }

   public static int fitLength(String s, int maxW, int key) {
      if (s == null) {
         return 0;
      }
      Font f = font(key);
      int w = 0;
      for (int i = 0; i < s.length(); i++) {
         // This returns the count of characters that fit. With 5px characters and maxW 12, it
         // gives 2.
         if ((w += f.charWidth(s.charAt(i))) > maxW) {
            return i;
         }
      }
      return s.length();
   }

   /** Chars for one textarea row: ends after a '\n' or before the first char that does not fit; at least 1. */
   public static int fitLineLength(String s, int maxW, int key, boolean b) {
      int n = fitLength(s, maxW, key);
      int nl = s == null ? -1 : s.indexOf('\n');
      if (nl != -1 && nl < n) {
         // The newline stays in the row, so the next row starts after it.
         n = nl + 1;
      }
      // At least one character so a row always advances, even when the first character is wider
      // than maxW.
      return n == 0 && s != null && s.length() > 0 ? 1 : n;
   }

   public static String fitText(String s, int maxW, int key, String sfx) {
      if (stringWidth(key, s) <= maxW) {
         return s;
      }
      // Room is kept for sfx. If sfx alone is wider than maxW, the width passed is negative and
      // the result is just sfx.
      return s.substring(0, fitLength(s, maxW - stringWidth(key, sfx), key)) + sfx;
   }

   public static boolean isEmpty(String s) { return s == null || s.length() == 0; }
   public static boolean isNotEmpty(String s) { return !isEmpty(s); }

   public static String toText(byte[] b) {
      if (b == null) {
         return null;
      }
      try {
         return new String(b, "UTF-8");
      } catch (Exception e) {
         // This falls back to the platform encoding when UTF-8 is unsupported.
         return new String(b);
      }
   }

   public static byte[] toBytes(String s) {
      if (s == null) {
         return null;
      }
      try {
         return s.getBytes("UTF-8");
      } catch (Exception e) {
         return s.getBytes();
      }
   }

   public static boolean sameText(byte[] a, byte[] b) {
      if (a == null || b == null || a.length != b.length) {
         // Both null gives true. One null, or different lengths, gives false.
         return a == b;
      }
      for (int i = 0; i < a.length; i++) {
         if (a[i] != b[i]) {
            return false;
         }
      }
      return true;
   }

   public static String appendSuffix(String a, String b) { return a + b; }
   public static String joinParts(String a, String b, String c) { return a + b + c; }

   public static String[] split(String s, String sep) {
      Vector parts = new Vector();
      int from = 0;
      // Empty pieces are kept, and at least one element is always returned: split("a;;b", ";")
      // gives {"a", "", "b"}, and split("", ";") gives {""}.
      for (int at; (at = s.indexOf(sep, from)) != -1; from = at + sep.length()) {
         parts.addElement(s.substring(from, at));
      }
      parts.addElement(s.substring(from));
      String[] r = new String[parts.size()];
      parts.copyInto(r);
      return r;
   }

   /** Decodes %XX escapes as UTF-8; '+' and malformed escapes stay as they are. */
   public static String unescape(String s) {
      if (s == null || s.indexOf('%') == -1) {
         return s;
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         int hi, lo;
         // An escape needs two hex digits after '%'. Bytes are collected and decoded together, so
         // "%C3%A9" becomes one character.
         if (c == '%' && i + 2 < s.length() && (hi = Character.digit(s.charAt(i + 1), 16)) >= 0 && (lo = Character.digit(s.charAt(i + 2), 16)) >= 0) {
            out.write(hi << 4 | lo);
            i += 2;
         } else {
            // Other characters are re-encoded as UTF-8 so they survive the final decode.
            byte[] b = toBytes(String.valueOf(c));
            out.write(b, 0, b.length);
         }
      }
      return toText(out.toByteArray());
   }

   /** A title fit for one display line: control characters become spaces; null gives "". */
   public static String toSingleLine(String s) {
      if (s == null) {
         return "";
      }
      StringBuffer sb = new StringBuffer(s);
      for (int i = 0; i < sb.length(); i++) {
         // This also covers tab, CR and LF.
         if (sb.charAt(i) < ' ') {
            sb.setCharAt(i, ' ');
         }
      }
      return sb.toString();
   }

   public static boolean isNotBlank(String s) { return s != null && s.trim().length() > 0; }

   public static int parseNumber(String s) {
      try {
         return Integer.parseInt(s.trim());
      } catch (Exception e) {
         // Null, empty or non-numeric input gives 0.
         return 0;
      }
   }

   public static int readInt(byte[] b, int off) {
      // Big-endian, the layout of DataOutputStream.writeInt.
      return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
   }

   public static void writeInt(byte[] b, int off, int v) {
      b[off] = (byte)(v >> 24);
      b[off + 1] = (byte)(v >> 16);
      b[off + 2] = (byte)(v >> 8);
      b[off + 3] = (byte)v;
   }

   /**
    * Unsigned 16-bit, 0..65535, like the writeUTF length prefix.
    */
   public static int readLength(byte[] b, int off) { return (b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF); }

   /** Appends len bytes of modified UTF-8 (the body of a writeUTF string). */
   public static void readChars(byte[] b, int off, int len, StringBuffer out, int mode) {
      for (int end = off + len; off < end; ) {
         int c = b[off++] & 0xFF;
         // Continuation bytes are consumed here. The two-byte NUL of modified UTF-8, C0 80,
         // decodes to 0.
         if (c >= 0xE0) {
            c = (c & 0x0F) << 12 | (b[off++] & 0x3F) << 6 | (b[off++] & 0x3F);
         } else if (c >= 0xC0) {
            c = (c & 0x1F) << 6 | (b[off++] & 0x3F);
         }
         out.append((char)c);
      }
   }

   /** Reads a writeUTF-format string at off: {String, Integer(offset after it)}. */
   public static Object[] readUtf(byte[] b, int off) {
      int len = readLength(b, off);
      StringBuffer sb = new StringBuffer(len);
      readChars(b, off + 2, len, sb, 0);
      // A string "ab" at offset 10 takes 2 + 2 bytes, so the next offset is 14.
      return new Object[]{sb.toString(), new Integer(off + 2 + len)};
   }

   /** An int32 length n, then n bytes; n < 0 gives null. */
   public static byte[] readBlock(DataInputStream in) throws IOException {
      int n = in.readInt();
      // A length of -1 marks null, distinct from an empty block of length 0.
      return n < 0 ? null : readBytes(in, n, -1);
   }

   public static byte[] readBytes(DataInputStream in, int len, int x) throws IOException {
      byte[] b = new byte[len];
      // EOFException is thrown if fewer than len bytes remain.
      in.readFully(b);
      return b;
   }

   public static boolean hasFlag(int v, int m) { return (v & m) != 0; }
   public static int setFlag(int v, int m) { return v | m; }
   public static int clearFlag(int v, int m) { return v & ~m; }
   /**
    * The right and bottom edges are excluded.
    */
   public static boolean inRect(int px, int py, int x, int y, int w, int h) { return px >= x && px < x + w && py >= y && py < y + h; }

   // Element types: 0 text, 4 link (subtype 6 image link), 6 image, -120 bookmark row, 12 form control
   // (-120 URL field, 0 text, 1 password, 2 checkbox, 3 radio, 7 hidden, 8 image input, 30/31 dialog rows, ...).
   public static boolean isSelectable(int t, int s) { return t == 4 || t == 12 && s != 7 || t == -120 || t == 6; }
   public static boolean isImage(int t, int s) { return t == 6 || t == 4 && s == 6 || t == 12 && s == 8; }
   public static boolean isLink(int t, int s) { return t == 4; }
   public static boolean isTextual(int t, int s) { return t == 0 || t == 4 && s == 0; }
   public static boolean isPlainText(int t) { return t == 0; }
   public static boolean hasFocusFrame(int t, int s) {
      // Among form controls, the URL field, text, password, hidden and dialog rows 30/31 get no
      // focus frame.
      return t == 4 && s == 6 || t == 6 || t == 12 && s != -120 && s != 0 && s != 1 && s != 7 && s != 30 && s != 31;
   }
   public static boolean hasArea(int w, int h) { return w != 0 && h != 0; }

   /** -1 above the view, 0 visible, 1 below it, 2 not drawable. A negative y/height marks a multi-line run. */
   public static int itemVisibility(PageContext p, int i, int lineH, int viewH) {
      int y = p.itemY[i];
      int h = p.itemHeight[i];
      // Zero-size items and hidden inputs are never drawn.
      if (!hasArea(p.itemWidth[i], h) || p.itemType[i] == 12 && p.itemSubtype[i] == 7) {
         return 2;
      }
      int top = Math.abs(y);
      // For a multi-line run, top is -y and bottom is |h| plus one line: y = -100, h = -160, lineH
      // = 20 gives 100..180.
      int bottom = y >= 0 ? y + h : Math.abs(h) + lineH;
      // Bottom equal to scrollY counts as above, and top equal to scrollY + viewH counts as below.
      return bottom <= p.scrollY ? -1 : (top >= p.scrollY + viewH ? 1 : 0);
   }

   /** The point lies in the page area: left <= x < right and top <= y <= top + height. */
   public static boolean isRowVisible(int x, int y, int left, int top, int right, int height) {
      // Unlike x, y may equal top + height.
      return x >= left && x < right && y >= top && y <= top + height;
   }

   public static boolean isDocumentRecord(int docType) {
      return docType == 1 || docType == 20001 || docType >= 20003 && docType <= 20005;
   }

   public static void saveSettings() {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(b);
      try {
         // This order must match the static reader exactly.
         out.writeByte(1);
         out.writeByte(fontSizeSetting);
         out.writeByte(pageSplitSetting);
         out.writeByte(imageMode);
         out.writeBoolean(fullScreen);
         out.writeByte(userAgentSetting);
         out.writeByte(prefetchMode);
         out.writeBoolean(wmlEnabled);
         out.writeByte(networkSetting);
         out.writeBoolean(touchEnabled);
         out.writeInt(runCount);
         out.writeLong(lastUpdateCheck);
         // A failed write is ignored, and the settings stay only in memory.
         put("cfg", b.toByteArray());
      } catch (Exception e) {
      }
   }

   /** Derives the font keys from the settings in memory; does not read the store. */
   public static void updateFonts() {
      // Setting 0 is small, 2 is large, and any other value is medium.
      defaultFont = fontKey(Font.STYLE_PLAIN, fontSizeSetting == 0 ? Font.SIZE_SMALL : (fontSizeSetting == 2 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM));
      smallFont = fontKey(Font.STYLE_PLAIN, Font.SIZE_SMALL);
   }

   public static void resetDefaults() {
      defaults();
      // The font keys are not refreshed here.
      saveSettings();
   }

   /** Nothing is left to prepare: the settings are loaded with the class, and icons are drawn on first use. */
   public static void initialize() { }

   public static void beforeSave() {
      // runCount grows once per run, however many saves follow.
      if (!counted) {
         counted = true;
         runCount++;
      }
   }

   public static int getRunCount() { return runCount; }
   public static int historyLimit() { return 5; }

   /** The session record (BrowserCanvas history, clipboard, page state): store "hist". */
   public static byte[] loadData() { return loadData("hist"); }
   public static void saveData(byte[] d) throws Exception { saveData("hist", d); }

   /** The whole record, including its leading format byte; null if there is none. */
   public static byte[] loadData(String store) {
      try {
         return get(store);
      } catch (Exception e) {
         return null;
      }
   }

   /** Writes a 1-byte format tag, then d. Throws when the write fails. */
   public static void saveData(String store, byte[] d) throws Exception {
      // loadData returns this tag with the data, so readers skip byte 0.
      byte[] rec = new byte[d.length + 1];
      rec[0] = 1;
      System.arraycopy(d, 0, rec, 1, d.length);
      put(store, rec);
   }

   private static byte[] get(String store) throws Exception {
      // Passing true creates a missing store, so a first get returns null instead of throwing.
      RecordStore rs = RecordStore.openRecordStore(store, true);
      try {
         // Only record id 1 is used. The first addRecord in a new store gets id 1.
         return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
      } finally {
         rs.closeRecordStore();
      }
   }

   private static void put(String store, byte[] rec) throws Exception {
      RecordStore rs = RecordStore.openRecordStore(store, true);
      try {
         if (rs.getNumRecords() > 0) {
            rs.setRecord(1, rec, 0, rec.length);
         } else {
            rs.addRecord(rec, 0, rec.length);
         }
      } finally {
         rs.closeRecordStore();
      }
   }

   // Store "navi": one record per item: UTF name, UTF url, int length, data.
   private static int findRecord(RecordStore rs, String key) throws Exception {
      RecordEnumeration e = rs.enumerateRecords(null, null, false);
      try {
         while (e.hasNextElement()) {
            int id = e.nextRecordId();
            // Each record starts with its UTF name, and the first record with an equal name wins.
            if (key.equals(new DataInputStream(new ByteArrayInputStream(rs.getRecord(id))).readUTF())) {
               return id;
            }
         }
      } finally {
         e.destroy();
      }
      return -1;
   }

   public static BookmarkItem findItem(String key) {
      try {
         RecordStore rs = RecordStore.openRecordStore("navi", true);
         try {
            int id = findRecord(rs, key);
            if (id != -1) {
               DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
               BookmarkItem item = new BookmarkItem();
               item.name = in.readUTF();
               item.url = in.readUTF();
               // An int length, then that many bytes.
               item.data = readBytes(in, in.readInt(), -1);
               return item;
            }
         } finally {
            rs.closeRecordStore();
         }
      } catch (Exception e) {
      }
      return null;
   }

   public static void saveNaviItem(BookmarkItem it) {
      try {
         ByteArrayOutputStream b = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(b);
         byte[] data = (byte[])it.data;
         out.writeUTF(it.name);
         out.writeUTF(it.url);
         out.writeInt(data.length);
         out.write(data);
         byte[] rec = b.toByteArray();
         RecordStore rs = RecordStore.openRecordStore("navi", true);
         try {
            // Items match by name, so saving an existing name replaces its url and data.
            int id = findRecord(rs, it.name);
            if (id != -1) {
               rs.setRecord(id, rec, 0, rec.length);
            } else {
               rs.addRecord(rec, 0, rec.length);
            }
         } finally {
            rs.closeRecordStore();
         }
      } catch (Exception e) {
      }
   }

   public static void showAlert(Display d, String msg, Displayable next) {
      Alert alert = new Alert(null, msg, null, AlertType.INFO);
      // MIDP rejects an Alert as the next screen of an Alert, and a null next, so those cases show
      // the alert alone.
      if (next == null || next instanceof Alert) {
         d.setCurrent(alert);
      } else {
         d.setCurrent(alert, next);
      }
   }

   public static void sleep(long ms) {
      try {
         // An interrupt ends the sleep early without notice.
         Thread.sleep(ms);
      } catch (InterruptedException e) {
      }
   }

   public static void compact() { System.gc(); }

   /** Icons drawn in code: 1 URL field (a globe), 2 radio on, 3 radio off. */
   public static Image loadIcon(byte id) {
      if (id < 1 || id > 3) {
         return null;
      }
      if (icons[id] == null) {
         // Each icon is drawn once and cached. Slot 0 stays unused.
         Image img = Image.createImage(12, 12);
         Graphics g = img.getGraphics();
         g.setColor(0x677CA7);
         // Every icon shares this circle, and width 11 spans all 12 pixels.
         g.drawArc(0, 0, 11, 11, 0, 360);
         if (id == 1) {
            g.drawArc(3, 0, 5, 11, 0, 360);
            g.drawLine(0, 5, 11, 5);
         } else if (id == 2) {
            g.setColor(0x333A49);
            g.fillArc(3, 3, 6, 6, 0, 360);
         }
         icons[id] = img;
      }
      return icons[id];
   }

   /** Mode 0: local time as "HH:mm". */
   public static String formatClock(int mode, long t) {
      Calendar c = Calendar.getInstance();
      c.setTime(new Date(t));
      int h = c.get(Calendar.HOUR_OF_DAY);
      int m = c.get(Calendar.MINUTE);
      // Zero-padded: 9:05 gives "09:05".
      return (h < 10 ? "0" : "") + h + (m < 10 ? ":0" : ":") + m;
   }

   // Form helpers. out is new String[2][]: out[0] names, out[1] values (parallel), both null if none.

   private static String str(Object o) { return o instanceof byte[] ? toText((byte[])o) : (String)o; }

   /**
    * Adds the name/value pairs of the named controls (Card.kind 12) of form group `group` (-2: every group).
    * With inputsOnly (variables), only text/password/textarea and selects count, and page-level controls
    * (group -1) too; otherwise hidden fields, checked checkboxes/radios and the focused submit button count as well.
    */
   private static void controls(PageContext page, int group, int focus, boolean inputsOnly, Vector names, Vector values) {
      for (int i = 0; i < page.cards.size(); i++) {
         Card c = (Card)page.cards.elementAt(i);
         int s = c.subKind;
         // Group -2 takes every form. With inputsOnly, page-level controls (-1) are also taken.
         if (c.kind != 12 || c.name == null || group != -2 && c.formIndex != group && !(inputsOnly && c.formIndex == -1)) {
            continue;
         }
         if (s == 14) {
            boolean multiple = c.params != null && c.params.length > 0 && c.params[0] == 1;
            for (int k = 0; k < c.options.size(); k++) {
               // A single select keeps its chosen index in selection[0]. A multiple select flags
               // each option with 1, so one name may be added several times in a row.
               if (multiple ? c.selection[k] == 1 : c.selection[0] == k) {
                  names.addElement(toText(c.name));
                  values.addElement(str(((Object[])c.options.elementAt(k))[1]));
               }
            }
         } else if (s == 0 || s == 1 || s == 18 || !inputsOnly && (s == 7 || (s == 2 || s == 3) && c.checked || i == focus && (s == 4 || s == 8 || s == 9 || s == 28))) {
            // Text, password and 18 always count. The rest count only when not inputsOnly.
            names.addElement(toText(c.name));
            // A null text is sent as "".
            values.addElement(c.text == null ? "" : c.text);
         }
      }
   }

   private static void toOut(String[][] out, Vector names, Vector values) {
      // With no pairs, out keeps its earlier arrays. Otherwise out[0] and out[1] have equal
      // length.
      if (names.size() > 0) {
         names.copyInto(out[0] = new String[names.size()]);
         values.copyInto(out[1] = new String[values.size()]);
      }
   }

   /** The successful controls of the focused control's form, for a gateway (HTML) submit. */
   public static void fillGetParams(String[][] out, PageContext page) {
      // The focused control's form group is the one submitted.
      int focus = page.cardIndex[page.selected];
      Vector names = new Vector(), values = new Vector();
      controls(page, ((Card)page.cards.elementAt(focus)).formIndex, focus, false, names, values);
      toOut(out, names, values);
   }

   /** The postfields of the focused control's WML go task, with $(var) substituted. */
   public static void fillPostParams(String[][] out, PageContext page) {
      int formIndex = ((Card)page.cards.elementAt(page.cardIndex[page.selected])).formIndex;
      // A control in no form leaves out unchanged.
      if (formIndex != -1) {
         fillNavParams(out, page, formIndex, 0);
      }
   }

   /** The postfields (hidden controls of the group) of the task card page.cards[cardIndex], with $(var) substituted. */
   public static void fillNavParams(String[][] out, PageContext page, int cardIndex, int mode) {
      Vector names = new Vector(), values = new Vector();
      controls(page, cardIndex, -1, false, names, values);
      Hashtable vars = collectVariables(page, ((Card)page.cards.elementAt(cardIndex)).fields, 1, cardIndex);
      for (int i = 0; i < values.size(); i++) {
         // Values are substituted with the task card's setvars already applied.
         values.setElementAt(UrlUtils.substituteVariables((String)values.elementAt(i), vars), i);
      }
      toOut(out, names, values);
   }

   /** The request headers the page itself was loaded with. */
   public static void fillHeaderParams(String[][] out, PageContext page) {
      // The page's own arrays are shared, so changing them changes the page.
      out[0] = page.headerNames;
      out[1] = page.headerValues;
   }

   /** Appends the page's WML variables whose names are not already in out. */
   public static void appendVariableParams(String[][] out, PageContext page) {
      if (page.variables == null) {
         return;
      }
      Vector names = new Vector(), values = new Vector();
      for (int i = 0; out[0] != null && i < out[0].length; i++) {
         names.addElement(out[0][i]);
         values.addElement(out[1][i]);
      }
      for (Enumeration e = page.variables.keys(); e.hasMoreElements(); ) {
         Object key = e.nextElement();
         // Names already in out keep their values, and variables only fill gaps.
         if (!names.contains(key)) {
            names.addElement(key);
            values.addElement(page.variables.get(key));
         }
      }
      toOut(out, names, values);
   }

   /**
    * The page's variables, plus the values of its named inputs and selects in form group formIndex (-2: all),
    * then the setvars in fields (String[]{name, value}, value $-substituted; fields may be null).
    */
   public static Hashtable collectVariables(PageContext page, Vector fields, int mode, int formIndex) {
      Hashtable vars = new Hashtable();
      if (page.variables != null) {
         for (Enumeration e = page.variables.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            // This is a copy, so the setvars below never change page.variables.
            vars.put(key, page.variables.get(key));
         }
      }
      Vector names = new Vector(), values = new Vector();
      controls(page, formIndex, -1, true, names, values);
      for (int i = 0; i < names.size(); i++) {
         // the options chosen in one multiple select follow each other and make one value "a;b"
         Object name = names.elementAt(i);
         // Only adjacent repeats join: a select "c" with x and z chosen gives "x;z".
         boolean more = i > 0 && name.equals(names.elementAt(i - 1));
         vars.put(name, more ? vars.get(name) + ";" + values.elementAt(i) : values.elementAt(i));
      }
      for (int i = 0; fields != null && i < fields.size(); i++) {
         String[] f = (String[])fields.elementAt(i);
         // Each setvar sees the inputs and all earlier setvars, so the order of fields matters.
         vars.put(f[0], UrlUtils.substituteVariables(f[1], vars));
      }
      return vars;
   }

   /** Puts the setvars in assignments (name to String or byte[] value) into page.variables, $-substituting each value. */
   public static void applyAssignments(Hashtable assignments, PageContext page, int mode) {
      if (page.variables == null) {
         page.variables = new Hashtable();
      }
      for (Enumeration e = assignments.keys(); e.hasMoreElements(); ) {
         Object key = e.nextElement();
         // Hashtable order is unspecified, so a value that refers to another assignment in the
         // same table may get its old or its new value.
         page.variables.put(key, UrlUtils.substituteVariables(str(assignments.get(key)), page.variables));
      }
   }

   public static boolean usesVariables(int pageMode) { return pageMode > 0; }

   /** Name to value of every named control, by the fillGetParams rules without the form filter. */
   public static Hashtable parseParams(PageContext page) {
      Hashtable params = new Hashtable();
      Vector names = new Vector(), values = new Vector();
      controls(page, -2, -1, false, names, values);
      for (int i = 0; i < names.size(); i++) {
         // A repeated name keeps its last value, so a multiple select keeps only its last chosen
         // option.
         params.put(names.elementAt(i), values.elementAt(i));
      }
      return params;
   }
}
