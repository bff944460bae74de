import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Layout: a run wider than the page wraps at the content width; a tap on a wrapped link's second line
 * opens it; keys, paging and drags on the long help page; the quick menu of a focused image link and its page
 * properties.
 */
public class LayoutTest {
   @Test
   public void helpVersionRunWrapsAtTheContentWidth() {
      // Returns the running app if an earlier test already started it.
      Phone.start();
      PageContext help = new PageContext();
      Phone.onEventThread(() -> GraphicsUtil.showHelp(help));
      // element 0, the version line, is one run over several lines: negated geometry and a segment table
      assertTrue(help.itemY[0] < 0 && help.itemHeight[0] < 0);
      int[] ends = (int[])help.lineGlyphs[StringUtil.readLength(help.stream, help.itemOffset[0] + 16)];
      char[] chars = (char[])help.textChars.elementAt(StringUtil.readInt(help.stream, help.itemOffset[0] + 12));
      // ends[0] is the segment count plus one, and ends[lines] has to equal the run's length.
      int lines = ends[0] - 1;
      assertTrue(lines > 1);
      assertEquals(chars.length, ends[lines]);
      for (int k = 1, start = 0; k <= lines; start = ends[k++]) {
         // The first segment starts at the run's own x, stored negated; each later line starts at
         // the padding.
         int x = k == 1 ? -help.itemX[0] : RequestBuilder.padding;
         int width = StringUtil.charsWidth(help.font, chars, start, ends[k] - start);
         // Each segment has to end before the right padding.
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
         // Screen y 2 px into the run's second line: view top minus the scroll plus that line's
         // start.
         int y = history.scrollBounds[1] - history.scrollY + history.lineStarts[history.itemLine[0] + 1] + 2;
         Phone.onEventThread(() -> {
            WebClient.canvas.pointerPressed(RequestBuilder.padding + 2, y);
            WebClient.canvas.pointerReleased(RequestBuilder.padding + 2, y);
         });
         assertEquals("ext:lp:lp_help", Phone.page().url);
      } finally {
         // The history list is static, so the entry is removed even when the test fails.
         BrowserCanvas.historyEntries.removeElement(entry);
         // back to the start page, where the other tests begin
         Phone.onEventThread(() -> {
            while (!"ext:startpage".equals(Phone.page().url) && Phone.screen().goHistory((byte)-1)) {
            }
         });
      }
   }

   // A drag by dy px; the canvas takes one move per 40 ms.
   private static void drag(int y, int dy) {
      long start = System.currentTimeMillis();
      // Waits past the 40 ms a move needs, so the canvas does not drop this drag after an earlier
      // one.
      Phone.waitFor(() -> System.currentTimeMillis() - start > 50, 1000);
      Phone.onEventThread(() -> {
         WebClient.canvas.pointerPressed(20, y);
         WebClient.canvas.pointerDragged(20, y + dy);
         WebClient.canvas.pointerReleased(20, y + dy);
      });
   }

   @Test
   public void longHelpPageMovesByKeysPagesAndDrags() {
      Phone.start();
      // A larger font makes the help page longer than the screen; the finally restores the static
      // setting for later tests.
      StringUtil.fontSizeSetting = 2;
      StringUtil.updateFonts();
      try {
         Phone.action(7);
         PageContext help = Phone.page();
         assertTrue(help.totalHeight > help.viewHeight());
         // no link is on the first screen: 8 scrolls, 6 pages to the end, 6 there focuses the last link
         Phone.key('8');
         assertTrue(help.scrollY > 0 && help.selected == -1);
         Phone.key('6');
         assertEquals(help.totalHeight - help.viewHeight(), help.scrollY);
         Phone.key('6');
         assertEquals("wtai://wp/mc;00055500100", Phone.linkUrl(help, help.selected));
         Phone.key('4');
         assertEquals(0, help.scrollY);
         // dragging the page up scrolls it (after the title bar has gone), dragging it down again goes back
         drag(help.scrollBounds[1] + 60, -30);
         assertTrue(help.scrollY > 0);
         drag(help.scrollBounds[1] + 60, 30);
         assertEquals(0, help.scrollY);
      } finally {
         StringUtil.fontSizeSetting = 1;
         StringUtil.updateFonts();
         Phone.action(1);
      }
   }

   @Test
   public void quickMenuOfAFocusedImageLinkOpensItsPageProperties() {
      Phone.start();
      PageContext page = new PageContext();
      Phone.onEventThread(() -> {
         page.setUrl("http://h.example/a.html");
         page.title = "Page A";
         RequestBuilder b = RequestBuilder.create(page);
         // One link that holds an inline image, focused as element 0.
         int link = b.beginLink(-1, false, false, (byte)0, StringUtil.toBytes("http://h.example/b.html"));
         b.addInlineImage(StringUtil.toBytes("http://h.example/i.png"), 16, 12, false, link, StringUtil.toBytes("i"));
         b.closeBlock();
         b.build();
         Phone.screen().setPage(page);
         page.selected = 0;
      });
      Phone.key('1');
      assertSame(WebClient.canvas.imageMenu, Phone.screen().popup);
      // its sixth item is 页面属性
      Phone.key('6');
      PageContext props = Phone.page();
      assertEquals("ext:pgatt", props.url);
      StringBuffer text = new StringBuffer();
      for (int i = 0; i < props.textChars.size(); i++) {
         text.append((char[])props.textChars.elementAt(i));
      }
      assertTrue(text.toString().indexOf("Page A") != -1);
      String[] links = new String[3];
      // Collects links in element order; the array has room for exactly three.
      for (int i = 0, n = 0; i < props.itemCount; i++) {
         if (Phone.linkUrl(props, i) != null) {
            links[n++] = Phone.linkUrl(props, i);
         }
      }
      assertArrayEquals(new String[]{"http://h.example/a.html", "http://h.example/i.png", "http://h.example/b.html"}, links);
      Phone.action(1);
   }
}
