import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J3/J11 and J4/J10 layout: a run wider than the page wraps at the content width; a tap on a wrapped link's second line opens it. */
public class LayoutTest {
   @Test
   public void helpVersionRunWrapsAtTheContentWidth() {
      Phone.start();
      PageContext help = new PageContext();
      Phone.onEventThread(() -> GraphicsUtil.showHelp(help));
      // element 0, the version line, is one run over several lines: negated geometry and a segment table
      assertTrue(help.itemY[0] < 0 && help.itemHeight[0] < 0);
      int[] ends = (int[])help.lineGlyphs[StringUtil.readLength(help.stream, help.itemOffset[0] + 16)];
      char[] chars = (char[])help.textChars.elementAt(StringUtil.readInt(help.stream, help.itemOffset[0] + 12));
      int lines = ends[0] - 1;
      assertTrue(lines > 1);
      assertEquals(chars.length, ends[lines]);
      for (int k = 1, start = 0; k <= lines; start = ends[k++]) {
         int x = k == 1 ? -help.itemX[0] : RequestBuilder.padding;
         int width = StringUtil.charsWidth(help.fontName, chars, start, ends[k] - start);
         assertTrue("segment " + k + " fits", x + width <= BrowserCanvas.contentWidth - RequestBuilder.padding);
      }
      // the last segment is on the run's last line, and the first key row starts the line after it
      assertEquals(-help.itemHeight[0], help.lineStarts[help.itemLine[0] + lines - 1]);
      assertEquals(help.itemLine[0] + lines, help.itemLine[1]);
   }

   @Test
   public void tapOnSecondLineOfWrappedHistoryLinkOpensIt() {
      Phone.start();
      BookmarkItem entry = new BookmarkItem();
      entry.title = "一个很长的历史标题，一行放不下，要折到下一行去显示，所以点第二行也能打开";
      entry.url = "ext:lp:lp_help";
      BrowserCanvas.historyEntries.addElement(entry);
      try {
         Phone.action(8);
         PageContext history = Phone.page();
         assertEquals("ext:lp:lp_history", history.url);
         // newest entry first: element 0, a text link over several lines
         assertTrue(history.itemType[0] == 4 && history.itemY[0] < 0);
         int y = history.scrollBounds[1] - history.scrollY + history.lineStarts[history.itemLine[0] + 1] + 2;
         Phone.onEventThread(() -> {
            WebClient.canvas.pointerPressed(RequestBuilder.padding + 2, y);
            WebClient.canvas.pointerReleased(RequestBuilder.padding + 2, y);
         });
         assertEquals("ext:lp:lp_help", Phone.page().url);
      } finally {
         BrowserCanvas.historyEntries.removeElement(entry);
         // back to the start page, where the other tests begin
         Phone.onEventThread(() -> {
            while (!"ext:startpage".equals(Phone.page().url) && Phone.screen().goHistory((byte)-1)) {
            }
         });
      }
   }
}
