import java.util.Vector;
import javax.microedition.lcdui.Image;

/** Lays out a PageContext: elements, display data, lines and cards. */
public class RequestBuilder {
   public static int padding = 2;
   public static int lineGap = 2;
   public static int itemGap = 2;
   public static int itemHeight = 4;
   public int font;
   public int totalHeight;

   public static RequestBuilder create(PageContext page) { return create(page, false); }
   public static RequestBuilder create(PageContext page, boolean breakAnywhere) { return new RequestBuilder(); }
   public static Object[] makeOption(String label, String value, boolean selected) { return new Object[]{label, value, new Boolean(selected)}; }
   public void setLevel(int level) { }
   public void setLayout(int length, int hint, boolean paragraphs, boolean b) { }
   public void setAlign(byte align) { }
   public void closeBlock() { }
   public void build() { }
   public void close() { }
   public void setPaused(boolean paused) { }
   public void addText(String s) { }
   public void addText(byte[] utf8) { }
   public void addBoldText(String s) { }
   public void addHeading(String t) { }
   public void addBreak() { }
   public void startBlock() { }
   public void endBlock() { }
   public void addLink(String text, String url) { }
   public int beginLink(int section, boolean isAnchor, boolean flag, byte linkType, byte[] href) { return -1; }
   public void setLinkText(byte[] text, int link) { }
   public void setLinkText(String text, int link) { }
   public void addInlineImage(byte[] src, int w, int h, boolean flag, int link, byte[] alt) { }
   public void addImage(String src, Image img, byte[] data, int w, int h) { }
   public void addSeparator() { }
   public void beginStyle(int s) { }
   public void endStyle() { }
   public void beginRule(int c, boolean b) { }
   public void endRule(boolean b) { }
   public void addTab(int a, int b) { }
   public int openSection() { return -1; }
   public int beginGroup(byte[] action, byte[] a1, byte[] a2, byte method, byte wmlFlag) { return -1; }
   public void addInput(byte[] name, byte[] value, byte[] key, int rows, int size, int maxLen, int subtype, int group, int section, boolean f0, boolean f1, boolean f2) { }
   public void addTextArea(byte[] name, String text, byte[] key, int rows, int cols, int maxLen, int subtype, int group, int section, boolean f0, boolean f1, boolean f2, int constraints, byte mode) { }
   public void addToggle(byte[] name, byte[] value, int group, boolean checked, int subtype, byte[] key, boolean fA, boolean fB) { }
   public void addHidden(byte[] name, byte[] value, int group, byte[] key) { }
   public void addField(byte[] name, byte[] value, int group, int subtype, byte[] key) { }
   public void addFormButton(byte[] name, byte[] value, byte[] label, int group, int subtype, byte[] key) { }
   public void addPicker(int group, byte[] name, byte[] key, byte[] imgPrefix, byte[] stamp, int w, int h, boolean flag) { }
   public void addChoice(byte[] name, byte[] key, boolean multiple, boolean autoSubmit, int group, int section, int selected, Vector options, int width) { }
   public void addOption(Object[] item, boolean multiple) { }
   public void addItem(BookmarkItem e) { }
   public void addHistory() { }
   public void setDownloadMode(int bit) { }
   public void setModel(String m) { }
}
