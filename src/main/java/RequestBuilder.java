import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Lays out a PageContext: elements, display data, lines and cards. Items flow from x = padding and wrap at
 * BrowserCanvas.contentWidth - padding; a text run over several lines is one element with negated x, y, w, h
 * (start point, end x, top of its last line) and a lineGlyphs table {segments + 1, end offsets...}. The page
 * tables stay valid after every closed line, since the page is painted while a response is still being read.
 * Stream records (StringUtil.readInt order): text and text link [link offset][colour][flags][0][text index]
 * [2-byte lineGlyphs index]; image [link offset][string index][writeUTF alt]; rule [size][style]. Link records
 * in rawBytes: [section int][anchor][flag][0][linkType][writeUTF url].
 */
public class RequestBuilder {
   public static int padding = 2;
   public static int lineGap = 2;
   public static int itemGap = 2;
   public static int controlMargin = 4;
   public int font;
   public int totalHeight;
   private static final int NO_COLOR = 0xBBFFFFFF;
   private PageContext page;
   private boolean breakAnywhere;
   /** Elements laid out, those on the open line included; page.itemCount only counts the closed lines'. */
   private int count;
   private int lineFirst;
   private int x;
   private int y;
   private int lineHeight;
   /** The open line starts with the last segment of a wrapped run, which is drawn at padding: never centred. */
   private boolean lineContinued;
   /** The pen stands right after a text run: runs follow each other without a gap, other items keep itemGap. */
   private boolean afterText;
   private int lineColor = NO_COLOR;
   private int band = NO_COLOR;
   private byte align;
   private Vector styles = new Vector();
   private int streamLength;
   private int rawLength;
   private int glyphCount = 1;
   private int sections;
   /** String index of an image laid out without a size -> its element, resized when the image arrives. */
   private Hashtable unsized = new Hashtable();

   public static RequestBuilder create(PageContext page) { return create(page, false); }

   /** Empties page for a new layout. breakAnywhere breaks long words anywhere instead of moving them down a line. */
   public static RequestBuilder create(PageContext page, boolean breakAnywhere) {
      RequestBuilder builder = new RequestBuilder();
      page.reset(true);
      builder.page = page;
      builder.breakAnywhere = breakAnywhere;
      builder.font = page.font = StringUtil.defaultFont;
      page.stream = new byte[256];
      page.rawBytes = new byte[64];
      page.textChars = new Vector();
      page.imageSources = new Vector();
      page.images = new Vector();
      page.imageData = new Vector();
      page.imageIndex = new short[8];
      // Slot 0 is a placeholder, so index 0 in a text record means a single-line run; glyphCount
      // starts at 1 to match.
      page.lineGlyphs = new Object[]{new int[1]};
      builder.x = builder.y = padding;
      builder.items(16);
      builder.lines(8);
      return builder;
   }

   public static Object[] makeOption(String label, String value, boolean selected) { return new Object[]{label, value, new Boolean(selected)}; }

   /** The kind of page (0 page, 2 bookmarks, 3 start page); every kind is laid out alike. */
   public void setLevel(int level) { }

   /** Starts a document record: a new block. */
   public void setLayout(int documentLength, int imageCount, boolean paragraphs, boolean b) { this.closeLine(false); }

   /** 1 centres the lines closed from now on, 0 aligns them left. */
   public void setAlign(byte align) { this.align = align; }

   public void closeBlock() { this.closeLine(false); }

   /** Closes the layout: the last line, the totals, and arrays trimmed to their counts. Focus is left as set. */
   public void build() {
      PageContext p = this.page;
      this.closeLine(false);
      int lines = p.lineCount;
      // Trailing lines opened by hard breaks have no element of their own; -1 marks them.
      for (int i = lines - 1; i >= 0 && p.lineFirstItem[i] >= this.count; i--) {
         p.lineFirstItem[i] = -1;
      }
      // One slot past count is kept, matching the free slot that put keeps.
      this.items(this.count + 1);
      p.lineStarts = (int[])copy(p.lineStarts, new int[lines + 1], lines);
      p.lineColors = (int[])copy(p.lineColors, new int[lines + 1], lines);
      p.lineFirstItem = (short[])copy(p.lineFirstItem, new short[lines + 1], lines);
      // The last line's end gets the bottom padding, so the page ends padding below its content.
      this.totalHeight = p.totalHeight = p.lineStarts[lines] = this.y + padding;
      p.stream = (byte[])copy(p.stream, new byte[this.streamLength], this.streamLength);
      p.rawBytes = (byte[])copy(p.rawBytes, new byte[this.rawLength], this.rawLength);
      p.lineGlyphs = (Object[])copy(p.lineGlyphs, new Object[this.glyphCount], this.glyphCount);
      p.itemCount = (short)this.count;
      p.paintFlags = (byte)(p.paintFlags | 2);
   }

   /** build, once; also ends a cancelled load. */
   public void close() {
      // Clearing page makes a second close do nothing.
      if (this.page != null) {
         this.build();
         this.page = null;
      }
   }

   /** paused: the input has ended, so the open line is shown before the repaint that follows. */
   public void setPaused(boolean paused) {
      if (paused) {
         this.closeLine(false);
      }
   }

   public void addText(String s) { this.run(s, -1, 0); }

   public void addText(byte[] utf8) { this.run(StringUtil.toText(utf8), -1, 0); }

   /** Runs are all drawn in the page font, so bold is only a flag in the record. */
   public void addBoldText(String s) { this.run(s, -1, 1); }

   /** The title bar text; no element. */
   public void addHeading(String t) {
      if (t != null) {
         this.page.title = t;
      }
   }

   /** Hard break: an empty line still takes one line height. */
   public void addBreak() { this.closeLine(true); }

   public void startBlock() { this.closeLine(false); }

   public void endBlock() { this.closeLine(false); }

   public void addLink(String text, String url) { this.setLinkText(text, this.link(-1, false, false, (byte)0, url)); }

   /** Writes a link record and returns its offset; the link shows once setLinkText or addInlineImage uses it. */
   public int beginLink(int section, boolean isAnchor, boolean flag, byte linkType, byte[] href) {
      return this.link(section, isAnchor, flag, linkType, StringUtil.toText(href));
   }

   public void setLinkText(byte[] text, int link) { this.setLinkText(StringUtil.toText(text), link); }

   public void setLinkText(String text, int link) { this.run(text, link, 0); }

   /** An image (4/6 inside a link); without a size it is a placeholder sized to its alt text until addImage. */
   public void addInlineImage(byte[] src, int w, int h, boolean flag, int link, byte[] alt) {
      this.image(link >= 0 ? 4 : 6, link >= 0 ? 6 : 0, link, StringUtil.toText(src), w, h, StringUtil.toText(alt), -1);
   }

   /** Image data for every slot keyed src (resizing its placeholder), or a new image element if there is none. */
   public void addImage(String src, Image img, byte[] data, int w, int h) {
      PageContext p = this.page;
      int found = 0;
      for (int k = 0; k < p.imageSources.size(); k++) {
         if (src.equals(p.imageSources.elementAt(k))) {
            found++;
            p.imageData.setElementAt(data, p.imageIndex[k]);
            p.images.setElementAt(img, p.imageIndex[k]);
            // The entry is removed even when w or h is not positive, in which case the placeholder
            // keeps its alt-text size.
            Object e = this.unsized.remove(new Integer(k));
            if (e != null && w > 0 && h > 0) {
               this.resize(((Integer)e).intValue(), w, h);
            }
         }
      }
      // Data for an image never laid out gets its own element on its own line. image appended null
      // slots, so the last slot is this one.
      if (found == 0) {
         this.closeLine(false);
         this.image(6, 0, -1, src, w, h, null, -1);
         p.imageData.setElementAt(data, p.images.size() - 1);
         p.images.setElementAt(img, p.images.size() - 1);
         this.closeLine(false);
      }
   }

   /** A solid 1 px rule on its own line. */
   public void addSeparator() {
      this.closeLine(false);
      int off = this.record(8);
      this.putInt(1);
      this.putInt(1);
      this.place(27, 0, this.right(), 1, off, -1);
      this.closeLine(false);
   }

   /** color: the RGB colour of the text and links that follow. */
   public void beginStyle(int color) { this.styles.addElement(new Integer(color)); }

   public void endStyle() {
      // An unmatched endStyle is ignored.
      if (!this.styles.isEmpty()) {
         this.styles.removeElementAt(this.styles.size() - 1);
      }
   }

   /** Lines started from now on get background c (0xEF000000: the default grey band). */
   public void beginBand(int c, boolean b) { this.setBand(c); }

   public void endBand(boolean b) { this.setBand(NO_COLOR); }

   /** A table cell; cells flow as inline items. */
   public void addTab(int column, int columns) { }

   public int openSection() { return this.sections++; }

   /** A form or task card: attributes {action, enctype, target}, params {method, 0, wmlFlag}; returns its card index. */
   public int beginGroup(byte[] action, byte[] enctype, byte[] target, byte method, byte wmlFlag) {
      Card card = new Card();
      card.attributes = new Vector(3);
      card.attributes.addElement(action);
      card.attributes.addElement(enctype);
      card.attributes.addElement(target);
      card.params = new byte[]{method, 0, wmlFlag};
      card.fields = new Vector();
      this.page.cards.addElement(card);
      return this.page.cards.size() - 1;
   }

   /** Text (12/0) or password (12/1) box, size characters wide (-1: the full width); submitOnOk submits on OK. */
   public void addInput(byte[] name, byte[] value, byte[] key, int rows, int size, int maxLen, int subtype, int group, int section, boolean f0, boolean submitOnOk, boolean readOnly) {
      Card card = this.card(subtype, name, group, value);
      card.params = params(rows, maxLen, 0);
      card.checked = card.initialChecked = submitOnOk;
      card.readOnly = readOnly;
      // Font height plus a 4 px border, half the control margin and 1 px: 16 px text gives 23 px.
      this.control(this.boxWidth(size), StringUtil.fontHeight(this.font) + 4 + controlMargin / 2 + 1);
   }

   public void addTextArea(byte[] name, String text, byte[] key, int rows, int cols, int maxLen, int subtype, int group, int section, boolean f0, boolean submitOnOk, boolean readOnly, int constraints, byte mode) {
      Card card = this.card(subtype, name, group, StringUtil.toBytes(text));
      card.params = params(rows, maxLen, constraints);
      card.checked = card.initialChecked = submitOnOk;
      card.readOnly = readOnly;
      // params[0] is at least 1, so the box has at least one row: 3 rows of 16 px text give 58 px.
      this.control(this.boxWidth(cols), card.params[0] * (StringUtil.fontHeight(this.font) + 2) + 4);
   }

   /** Checkbox (12/2) or radio (12/3); autoSubmit submits the form on change. */
   public void addToggle(byte[] name, byte[] value, int group, boolean checked, int subtype, byte[] key, boolean autoSubmit, boolean fB) {
      Card card = this.card(subtype, name, group, value);
      card.checked = card.initialChecked = checked;
      card.autoSubmit = autoSubmit;
      Image icon = subtype == 3 ? StringUtil.loadIcon((byte)3) : null;
      // A radio takes the icon's size when the icon loads; a checkbox is a square of font height -
      // 2, at least 10 px.
      int size = Math.max(10, StringUtil.fontHeight(this.font) - 2);
      this.control(icon != null ? icon.getWidth() : size, icon != null ? icon.getHeight() : size);
   }

   /** A zero-size 12/7 element: never drawn, only submitted. */
   public void addHidden(byte[] name, byte[] value, int group, byte[] key) {
      this.card(7, name, group, value);
      this.control(0, 0);
   }

   /** 12/subtype: -120 the address box (params holds its text), any other subtype a button labelled value. */
   public void addField(byte[] name, byte[] value, int group, int subtype, byte[] key) {
      Card card = this.card(subtype, name, group, value);
      card.params = card.initialText;
      if (subtype == -120) {
         this.control(this.available(), StringUtil.fontHeight(this.font) + 4 + controlMargin / 2 + 1);
      } else {
         this.button(card.text);
      }
   }

   /** Submit (12/4) or reset (12/5) button showing label, or value when there is no label. */
   public void addFormButton(byte[] name, byte[] value, byte[] label, int group, int subtype, byte[] key) {
      Card card = this.card(subtype, name, group, value);
      card.label = StringUtil.toText(label);
      this.button(StringUtil.isEmpty(card.label) ? card.text : card.label);
   }

   /** An image input (12/8) showing the image keyed imgPrefix; FIRE submits it. */
   public void addImageInput(int group, byte[] name, byte[] key, byte[] imgPrefix, byte[] stamp, int w, int h, boolean flag) {
      this.card(8, name, group, null);
      this.image(12, 8, -1, StringUtil.toText(imgPrefix), w, h, null, this.page.cards.size() - 1);
   }

   /**
    * Select (12/14): params[0] 1 when multiple; selection holds a 0/1 per option (multiple; an option's last slot
    * is its Boolean) or the chosen index in [0]. The box is width plus the 20 px arrow wide.
    */
   public void addChoice(byte[] name, byte[] key, boolean multiple, boolean autoSubmit, int group, int section, int selected, Vector options, int width) {
      Card card = this.card(14, name, group, null);
      int n = options.size();
      card.options = options;
      card.params = new byte[]{(byte)(multiple ? 1 : 0)};
      card.selection = new byte[multiple ? n : 1];
      for (int i = 0; multiple && i < n; i++) {
         Object[] option = (Object[])options.elementAt(i);
         // The Boolean in an option's last slot (makeOption puts it at [2]) gives its starting 0
         // or 1.
         card.selection[i] = (byte)(((Boolean)option[option.length - 1]).booleanValue() ? 1 : 0);
      }
      if (!multiple) {
         // A negative selected index chooses the first option.
         card.selection[0] = (byte)(selected < 0 ? 0 : selected);
      }
      // A separate copy, so a form reset can restore the starting selection.
      card.initialSelection = (byte[])copy(card.selection, new byte[card.selection.length], card.selection.length);
      card.autoSubmit = autoSubmit;
      // The box is width plus 30 px, capped at the available width.
      this.control(Math.min(width + 30, this.available()), StringUtil.fontHeight(this.font) + 4);
   }

   /** One row of the select dialog: one card (12/30, or 12/31 with a check box) and one element per call. */
   public void addOption(Object[] item, boolean multiple) {
      Card card = this.card(multiple ? 31 : 30, null, -1, null);
      card.options = new Vector(1);
      card.options.addElement(item);
      this.row(12, card.subKind, Math.max(16, StringUtil.fontHeight(this.font) + 4));
   }

   /** A bookmark row (-120, subtype 1 for a folder); page.lastAddedIndex is set to it. */
   public void addItem(BookmarkItem e) {
      Card card = new Card();
      card.kind = -120;
      card.title = e.name != null ? e.name : "";
      card.folder = (byte)(e.flags & 1);
      card.flags = new byte[]{e.flags};
      card.id = e.id;
      // The ".." row (flag 2) remembers the folder being left, so that going up focuses it again.
      card.linkId = (e.flags & 2) != 0 ? e.parentId : e.id;
      card.urlBytes = StringUtil.toBytes(e.url);
      this.page.cards.addElement(card);
      this.page.lastAddedIndex = (short)this.row(-120, e.flags & 1, StringUtil.fontHeight(this.font) + 6);
   }

   /** The recent pages of BrowserCanvas.historyEntries, newest first, one link a line. */
   public void addHistory() {
      Vector entries = BrowserCanvas.historyEntries;
      for (int i = entries.size() - 1; i >= 0; i--) {
         BookmarkItem e = (BookmarkItem)entries.elementAt(i);
         this.setLinkText(e.title, this.link(-1, false, false, e.type, e.url));
         this.addBreak();
      }
   }

   /** Download prompt flags of the page (1 prompt, 2 install/open, 16 transform); nothing reads them here. */
   public void setDownloadMode(int bit) { }

   /** The page's "show_model" value; nothing reads it here. */
   public void setModel(String m) { }

   private int right() { return BrowserCanvas.contentWidth - padding; }

   private int available() { return this.right() - padding; }

   private int boxWidth(int chars) {
      // The width is chars times the width of '0', plus 10 px: with 6 px digits, 8 characters give
      // 58 px. It never exceeds the available width.
      return chars > 0 ? Math.min(chars * StringUtil.charWidth(this.font, '0') + 10, this.available()) : this.available();
   }

   private void setBand(int c) {
      this.band = c;
      // A line with nothing placed yet changes colour at once; otherwise the band starts with the
      // next line.
      if (this.x <= padding) {
         this.lineColor = c;
      }
   }

   /** Input params {rows, 0, maxLen high, maxLen low, constraints int}; an unset maxLen is 2048. */
   private static byte[] params(int rows, int maxLen, int constraints) {
      if (maxLen <= 0) {
         maxLen = 2048;
      }
      // maxLen is kept as two big-endian bytes, so it must fit in 16 bits; the default 2048 is
      // stored as 8, 0. rows is at least 1.
      byte[] p = new byte[]{(byte)Math.max(1, rows), 0, (byte)(maxLen >> 8), (byte)maxLen, 0, 0, 0, 0};
      StringUtil.writeInt(p, 4, constraints);
      return p;
   }

   /** A form control card; text is value, initialText and the selections are never null (MenuScreen.resetGroup). */
   private Card card(int subtype, byte[] name, int group, byte[] value) {
      Card card = new Card();
      card.kind = 12;
      card.subKind = (byte)subtype;
      card.name = name;
      card.formIndex = group;
      card.initialText = value != null ? value : new byte[0];
      card.text = value != null ? StringUtil.toText(value) : "";
      card.selection = card.initialSelection = new byte[0];
      this.page.cards.addElement(card);
      return card;
   }

   private void control(int w, int h) {
      Card card = (Card)this.page.cards.lastElement();
      // Controls have no stream record; their offset is the stream's current end.
      this.place(12, card.subKind, w, h, this.streamLength, this.page.cards.size() - 1);
   }

   private void button(String label) {
      this.control(Math.min(StringUtil.stringWidth(this.font, label) + 12, this.available()), StringUtil.fontHeight(this.font) + 4);
   }

   /** A full-width row on its own line for the last card; returns its element index. */
   private int row(int type, int subtype, int h) {
      this.closeLine(false);
      int i = this.place(type, subtype, this.available(), h, this.streamLength, this.page.cards.size() - 1);
      this.closeLine(false);
      return i;
   }

   private int link(int section, boolean isAnchor, boolean flag, byte linkType, String url) {
      PageContext p = this.page;
      byte[] u = utf(url);
      int off = this.rawLength;
      // 8 header bytes, then the URL in writeUTF form. The returned offset is what text and image
      // records store.
      p.rawBytes = room(p.rawBytes, off, 8 + u.length);
      StringUtil.writeInt(p.rawBytes, off, section);
      p.rawBytes[off + 4] = (byte)(isAnchor ? 1 : 0);
      p.rawBytes[off + 5] = (byte)(flag ? 1 : 0);
      p.rawBytes[off + 6] = 0;
      p.rawBytes[off + 7] = linkType;
      System.arraycopy(u, 0, p.rawBytes, off + 8, u.length);
      this.rawLength = off + 8 + u.length;
      return off;
   }

   private void image(int type, int subtype, int link, String src, int w, int h, String alt, int card) {
      PageContext p = this.page;
      int k = p.imageSources.size();
      p.imageSources.addElement(src);
      // The table starts at 8 entries and doubles when full.
      if (k >= p.imageIndex.length) {
         p.imageIndex = (short[])copy(p.imageIndex, new short[k * 2], k);
      }
      p.imageIndex[k] = (short)p.images.size();
      p.images.addElement(null);
      p.imageData.addElement(null);
      byte[] a = utf(alt);
      // 8 bytes cover the link offset and the string index; a record without a link leaves 4 of
      // them unused.
      int off = this.record(8 + a.length);
      if (link >= 0) {
         this.putInt(link);
      }
      this.putInt(k);
      System.arraycopy(a, 0, p.stream, this.streamLength, a.length);
      this.streamLength += a.length;
      boolean sized = w > 0 && h > 0;
      if (!sized) {
         // Without a size, the placeholder is the alt text (or a fallback character when it is
         // empty) in the small font, plus 4 px each way.
         w = StringUtil.stringWidth(StringUtil.smallFont, StringUtil.isEmpty(alt) ? "\u56fe" : alt) + 4;
         h = StringUtil.fontHeight(StringUtil.smallFont) + 4;
      }
      int i = this.place(type, subtype, Math.min(w, this.available()), h, off, card);
      if (!sized) {
         // Keyed by the string index so that addImage can find the element and resize it once.
         this.unsized.put(new Integer(k), new Integer(i));
      }
   }

   /** Gives image element e its real size: later items on its line move right, later lines move down. */
   private void resize(int e, int w, int h) {
      PageContext p = this.page;
      int line = p.itemLine[e];
      w = Math.min(w, this.available());
      int dw = w - p.itemWidth[e];
      int dy = 0;
      if (line == p.lineCount) {
         // On the open line only its height grows, and closeLine applies it later, so dy stays 0.
         this.lineHeight = Math.max(this.lineHeight, p.itemY[e] + h - this.y);
      } else {
         // dy is how far the new bottom passes the bottom of its closed line. With top 40, next
         // line at 60, lineGap 2 and new height 30: 40 + 30 - 58 = 12, so later lines drop 12 px.
         dy = Math.max(0, p.itemY[e] + h - (p.lineStarts[line + 1] - lineGap));
      }
      p.itemWidth[e] = (short)w;
      p.itemHeight[e] = h;
      for (int i = e + 1; i < this.count; i++) {
         // A multi-line run keeps the negated top of its last line in itemHeight. Subtracting dy
         // moves that line down, even when the run starts on the image's line.
         if (p.itemY[i] < 0) {
            p.itemHeight[i] -= dy;
         }
         // The line is not rewrapped: later items on it only move by dw, negated for runs.
         if (p.itemLine[i] == line) {
            p.itemX[i] += p.itemX[i] < 0 ? -dw : dw;
         } else {
            p.itemY[i] += p.itemY[i] < 0 ? -dy : dy;
         }
      }
      if (line == p.lineCount) {
         this.x += dw;
      }
      // lineStarts[lineCount], the top of the open line, moves too.
      for (int l = line + 1; dy > 0 && l <= p.lineCount; l++) {
         p.lineStarts[l] += dy;
      }
      this.y += dy;
      this.totalHeight = p.totalHeight = this.y;
   }

   /** A text run, or a text link when link >= 0, wrapped over as many lines as it needs. */
   private void run(String s, int link, int flags) {
      if (s == null || s.length() == 0) {
         return;
      }
      PageContext p = this.page;
      char[] c = s.toCharArray();
      Font f = StringUtil.fontFor(this.font);
      int fh = StringUtil.fontHeight(this.font);
      int[] ends = new int[4];
      int n = 0;
      int pos = 0;
      int startX = 0;
      int startY = 0;
      int startLine = 0;
      while (true) {
         int end = this.fit(c, pos, this.right() - this.x, f);
         // The run does not fit at the pen, so this line is closed and the run is retried at
         // padding, where fit always returns more than pos.
         if (end == pos) {
            this.closeLine(true);
            continue;
         }
         if (n == 0) {
            startX = this.x;
            startY = this.y;
            startLine = p.lineCount;
         }
         if (++n == ends.length) {
            ends = (int[])copy(ends, new int[n * 2], n);
         }
         ends[n] = end;
         this.lineHeight = Math.max(this.lineHeight, fh);
         this.x += f.charsWidth(c, pos, end - pos);
         this.afterText = true;
         if (end == c.length) {
            break;
         }
         // Only the first segment's line can be centred, since later ones start with
         // lineContinued. The run's element is not placed yet, so closeLine cannot shift it, and
         // startX takes the shift here.
         int shift = this.closeLine(true);
         if (n == 1) {
            startX += shift;
         }
         this.lineContinued = true;
         pos = end;
      }
      int textIndex;
      // The index is taken and c appended under the page lock, so textIndex is the slot that holds
      // c.
      synchronized (p) {
         p.ensureParsed();
         textIndex = p.textChars.size();
         p.textChars.addElement(c);
      }
      // 0 means a single line: slot 0 of lineGlyphs is the placeholder from create, so real tables
      // start at 1.
      int glyphIndex = 0;
      if (n > 1) {
         // The table is {n + 1, end of segment 1, ..., end of segment n}. A run over 3 lines
         // ending at 12, 25 and 31 gives {4, 12, 25, 31}.
         ends[0] = n + 1;
         if (this.glyphCount == p.lineGlyphs.length) {
            p.lineGlyphs = (Object[])copy(p.lineGlyphs, new Object[this.glyphCount * 2], this.glyphCount);
         }
         p.lineGlyphs[glyphIndex = this.glyphCount++] = copy(ends, new int[n + 1], n + 1);
      }
      int color = !this.styles.isEmpty() ? ((Integer)this.styles.lastElement()).intValue() : (link >= 0 ? 0xA2FFFFFF : 0xA1FFFFFF);
      // 22 bytes fit the longest form, link included; a plain run writes 18.
      int off = this.record(22);
      if (link >= 0) {
         this.putInt(link);
      }
      this.putInt(color);
      this.putInt(flags);
      this.putInt(0);
      this.putInt(textIndex);
      // The lineGlyphs index is written as two bytes, high byte first.
      p.stream[this.streamLength++] = (byte)(glyphIndex >> 8);
      p.stream[this.streamLength++] = (byte)glyphIndex;
      int type = link >= 0 ? 4 : 0;
      if (n == 1) {
         this.put(type, 0, startX, startY, f.charsWidth(c, 0, c.length), fh, startLine, off, -1);
      } else {
         // A run over several lines stores its start point, end x and the top of its last line,
         // all negated to tell this element apart.
         this.put(type, 0, -startX, -startY, -this.x, -this.y, startLine, off, -1);
      }
   }

   /**
    * End of the part of c from pos that fits in room: after the last space or CJK boundary, or anywhere when
    * nothing else fits on an empty line (or breakAnywhere). pos means the run must start on the next line.
    */
   private int fit(char[] c, int pos, int room, Font f) {
      int w = 0;
      int brk = pos;
      int i = pos;
      for (; i < c.length; i++) {
         if ((w += f.charWidth(c[i])) > room) {
            // A space that overflows still ends the part: it hangs past the edge instead of
            // starting the next line.
            if (c[i] == ' ') {
               return i + 1;
            }
            break;
         }
         // A break may follow a space or any character above 0x2e7f, or come just before such a
         // character, so those characters can wrap one at a time without spaces.
         if (c[i] == ' ' || c[i] > 0x2e7f || i + 1 < c.length && c[i + 1] > 0x2e7f) {
            brk = i + 1;
         }
      }
      if (i == c.length) {
         return i;
      }
      if (brk > pos && !this.breakAnywhere) {
         return brk;
      }
      // On a line that already holds something, the run moves down whole. With breakAnywhere it
      // moves down only when not even one character fits.
      if (this.x > padding && (!this.breakAnywhere || i == pos)) {
         return pos;
      }
      // Each call on an empty line advances by at least one character, even when that character is
      // wider than room, so the loop in run always ends.
      return i > pos ? i : pos + 1;
   }

   /** Places an element at the pen, itemGap after text, wrapping first if it does not fit; returns its index. */
   private int place(int type, int subtype, int w, int h, int off, int card) {
      // Runs leave no gap after themselves, so the gap is added here before the next non-text
      // item. Zero-width elements neither add a gap nor move the pen.
      if (this.afterText && w > 0) {
         this.x += itemGap;
      }
      this.afterText = false;
      // Wrapping happens only when the line already holds something, so an item on an empty line
      // is placed even if it is too wide.
      if (this.x > padding && this.x + w > this.right()) {
         this.closeLine(false);
      }
      int i = this.put(type, subtype, this.x, this.y, w, h, this.page.lineCount, off, card);
      if (w > 0) {
         this.x += w + itemGap;
      }
      this.lineHeight = Math.max(this.lineHeight, h);
      return i;
   }

   private int put(int type, int subtype, int ix, int iy, int w, int h, int line, int off, int card) {
      PageContext p = this.page;
      // Growth keeps at least one free slot past count.
      if (this.count + 1 >= p.itemType.length) {
         this.items(this.count * 2 + 2);
      }
      int i = this.count;
      p.itemType[i] = (byte)type;
      p.itemSubtype[i] = (byte)subtype;
      // x, width, line and card index are stored as shorts, so they must stay within
      // -32768..32767.
      p.itemX[i] = (short)ix;
      p.itemY[i] = iy;
      p.itemWidth[i] = (short)w;
      p.itemHeight[i] = h;
      p.itemLine[i] = (short)line;
      p.itemOffset[i] = off;
      p.cardIndex[i] = (short)card;
      return this.count++;
   }

   /**
    * Ends the open line (a soft break skips an empty one): centres it if asked, records its top, colour and
    * first element, and publishes the closed lines and their elements. Returns the centring shift.
    */
   private int closeLine(boolean hard) {
      PageContext p = this.page;
      // A line holding only zero-size elements (hidden fields) counts as unused, so a soft break
      // leaves those elements to the next line.
      boolean used = this.x > padding || this.lineHeight > 0;
      if (!used && !hard) {
         return 0;
      }
      int line = p.lineCount;
      // Two slots are needed: this line's top and the next line's top, which must be set before
      // painting.
      if (line + 2 > p.lineStarts.length) {
         this.lines(line * 2 + 2);
      }
      int shift = 0;
      // With contentWidth 240, padding 2 and one 100 px item, x = 104 and shift = (238 - 104 + 2)
      // / 2 = 68, leaving 68 px on each side. The itemGap term takes back the gap that place
      // leaves after a non-text item.
      if (this.align == 1 && !this.lineContinued && this.x > padding) {
         shift = Math.max(0, (this.right() - this.x + (this.afterText ? 0 : itemGap)) / 2);
         for (int i = this.lineFirst; i < this.count; i++) {
            p.itemX[i] += shift;
         }
      }
      // All of the line's entries are written before lineCount is raised.
      p.lineStarts[line] = this.y;
      p.lineColors[line] = this.lineColor;
      p.lineFirstItem[line] = (short)this.lineFirst;
      // An empty hard line still advances by one font height.
      this.y += (used ? this.lineHeight : StringUtil.fontHeight(this.font)) + lineGap;
      p.lineStarts[line + 1] = this.y;
      p.lineCount = (short)(line + 1);
      p.itemCount = (short)this.count;
      this.totalHeight = p.totalHeight = this.y;
      this.x = padding;
      this.lineHeight = 0;
      this.lineFirst = this.count;
      this.lineContinued = false;
      this.afterText = false;
      // The next line takes the band that is open now.
      this.lineColor = this.band;
      return shift;
   }

   /** Reallocates the element arrays to capacity cap. */
   private void items(int cap) {
      PageContext p = this.page;
      int n = this.count;
      p.itemType = (byte[])copy(p.itemType, new byte[cap], n);
      p.itemSubtype = (byte[])copy(p.itemSubtype, new byte[cap], n);
      p.itemX = (short[])copy(p.itemX, new short[cap], n);
      p.itemY = (int[])copy(p.itemY, new int[cap], n);
      p.itemWidth = (short[])copy(p.itemWidth, new short[cap], n);
      p.itemHeight = (int[])copy(p.itemHeight, new int[cap], n);
      p.itemLine = (short[])copy(p.itemLine, new short[cap], n);
      p.itemOffset = (int[])copy(p.itemOffset, new int[cap], n);
      p.cardIndex = (short[])copy(p.cardIndex, new short[cap], n);
   }

   /** Grows the line arrays to capacity cap (lineStarts keeps the entry after the last line). */
   private void lines(int cap) {
      PageContext p = this.page;
      // lineCount + 1 entries are copied, so lineStarts keeps the top of the line after the last.
      int n = p.lineCount + 1;
      p.lineStarts = (int[])copy(p.lineStarts, new int[cap], n);
      p.lineColors = (int[])copy(p.lineColors, new int[cap], n);
      p.lineFirstItem = (short[])copy(p.lineFirstItem, new short[cap], n);
   }

   /** Makes room for a stream record of n bytes and returns its offset. */
   private int record(int n) {
      this.page.stream = room(this.page.stream, this.streamLength, n);
      return this.streamLength;
   }

   private void putInt(int v) {
      StringUtil.writeInt(this.page.stream, this.streamLength, v);
      this.streamLength += 4;
   }

   private static byte[] room(byte[] b, int length, int n) {
      // Grows to 1.5 times the size needed: 250 bytes used plus a 22-byte record gives 408.
      return length + n <= b.length ? b : (byte[])copy(b, new byte[(length + n) * 3 / 2], length);
   }

   /** Copies the first n entries of src (null: none) into dst and returns dst. */
   private static Object copy(Object src, Object dst, int n) {
      if (src != null) {
         System.arraycopy(src, 0, dst, 0, n);
      }
      return dst;
   }

   /** s in writeUTF form: a 2-byte length, then modified UTF-8; null gives "". */
   private static byte[] utf(String s) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try {
         new DataOutputStream(bytes).writeUTF(s == null ? "" : s);
      } catch (Exception e) {
      }
      return bytes.toByteArray();
   }
}
