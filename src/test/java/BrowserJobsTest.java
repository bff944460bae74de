import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Objects;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** Tabs, clipboard, download, clear records, shortcut menu, phone links, keys and taps, exit and restore (run last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserJobsTest {
   /**
    * Methods run in name order and share one running app, each starting from the screen the last
    * one left; j23 restarts the app, so its name keeps it last.
    */
   private static String web;

   @BeforeClass
   public static void startStandIn() throws Exception {
      web = Phone.standIn();
   }

   private static Displayable shown() {
      return WebClient.display.getCurrent();
   }

   // The screen on show once it is of the given type (the display changes screens asynchronously).
   private static <T> T shown(Class<T> type) {
      Phone.waitFor(() -> type.isInstance(shown()), 5000);
      return type.cast(shown());
   }

   private static String alertText() {
      return shown(Alert.class).getString();
   }

   private static void choose(int index) {
      List list = shown(List.class);
      Phone.onEventThread(() -> list.setSelectedIndex(index, true));
   }

   // Types text into the URL box (or text box) on show.
   private static void type(String text) {
      TextBox box = shown(TextBox.class);
      Phone.onEventThread(() -> box.setString(text));
   }

   // Loads a URL typed into the URL box and waits for the page.
   private static PageContext load(String url) {
      Phone.action(2);
      type(url);
      Phone.command("确定");
      return loaded(url);
   }

   // Opens a URL as a link does.
   private static PageContext open(String url) {
      Phone.onEventThread(() -> WebClient.canvas.openUrl(url));
      return loaded(url);
   }

   private static PageContext loaded(String url) {
      Phone.waitFor(() -> url.equals(Phone.page().url) && !Phone.screen().isLoading(), 10000);
      return Phone.page();
   }

   // Counts the tabs by switching with key 3 until the first one is back.
   private static int tabCount() {
      MenuScreen first = Phone.screen();
      int n = 0;
      do {
         Phone.key('3');
         n++;
      } while (Phone.screen() != first && n < 20);
      return n;
   }

   private static void tap(int x, int y) {
      // Press and release in one event-thread run, so no other event comes between them.
      Phone.onEventThread(() -> {
         WebClient.canvas.pointerPressed(x, y);
         WebClient.canvas.pointerReleased(x, y);
      });
   }

   @Test
   public void j04SoftKeysTapsAndAHeldKey() {
      // Two pixels inside the bottom edge, so the taps land in the soft-key zones.
      int bottom = BrowserCanvas.screenHeight - 2;
      // the right zone is 后退 on a loaded page, the left one opens the menu
      load(web + "list.html");
      tap(BrowserCanvas.screenWidth - 2, bottom);
      assertEquals("ext:startpage", Phone.page().url);
      tap(2, bottom);
      assertEquals(1, Phone.screen().mainMenu.state);
      Phone.key(-7);
      assertEquals(0, Phone.screen().mainMenu.state);
      Phone.key(-6);
      assertEquals(1, Phone.screen().mainMenu.state);
      Phone.key(-7);
      // a handset without repeat events (family 4): the canvas repeats a held key itself after a second
      StringUtil.platform = 4;
      try {
         Phone.action(7);
         Phone.onEventThread(() -> WebClient.canvas.keyPressed(-2));
         // Right after the press nothing is focused yet; the canvas's own repeat moves the focus
         // later, within the 3 s wait.
         assertEquals(-1, Phone.page().selected);
         Phone.waitFor(() -> "wtai://wp/mc;00055500100".equals(Phone.linkUrl(Phone.page(), Phone.page().selected)), 3000);
         Phone.onEventThread(() -> WebClient.canvas.keyReleased(-2));
         // After the release the repeat stops and the canvas goes back to action state 0.
         Phone.waitFor(() -> WebClient.canvas.actionState == 0, 1000);
      } finally {
         StringUtil.platform = 0;
      }
   }

   @Test
   public void j07TabsKeepTheirOwnHistory() {
      Phone.action(1);
      MenuScreen first = Phone.screen();
      Phone.action(23);
      MenuScreen second = Phone.screen();
      assertNotSame(first, second);
      Phone.action(7);
      Phone.key('3');
      assertSame(first, Phone.screen());
      // the focused link of the start page opens in a background tab
      Phone.action(28);
      assertSame(first, Phone.screen());
      // a new window opened from the first tab is the one shown
      Phone.action(23);
      assertEquals("ext:startpage", Phone.page().url);
      assertNotSame(second, Phone.screen());
      // The first, second, background and new tabs.
      assertEquals(4, tabCount());
      // a tap on the third quarter of the strip shows the background tab, which holds the link's page
      Phone.waitFor(() -> BrowserCanvas.tabBarBounds[1] > 0, 5000);
      // 5/8 of the width is the middle of the third quarter, e.g. x = 150 on a 240 px strip.
      tap(BrowserCanvas.screenWidth * 5 / 8, 1);
      assertEquals("ext:lp:lp_help", Phone.page().url);
      // the clear key closes it; the second tab still goes back from help to the start page
      Phone.key(-8);
      assertEquals(3, tabCount());
      // No cap here: this relies on the second tab still being open.
      while (Phone.screen() != second) {
         Phone.key('3');
      }
      assertEquals("ext:lp:lp_help", Phone.page().url);
      Phone.action(12);
      assertEquals("ext:startpage", Phone.page().url);
      for (int i = 0; i < 12; i++) {
         Phone.action(23);
      }
      // The two that stayed open plus twelve new ones.
      assertEquals(14, tabCount());
      Phone.action(25);
      assertEquals(1, tabCount());
      Phone.action(1);
      assertTrue(Phone.page().itemCount > 0);
   }

   @Test
   public void j13CopyClipboardAndPaste() {
      // on the help page nothing is focused: 复制 > 选中文字 is empty and refused
      Phone.action(7);
      Phone.action(30);
      Phone.command("确定");
      assertEquals("复制失败", alertText());
      // 选中链接 copies the focused link's URL
      for (int i = 0; i < 5 && Phone.page().selected == -1; i++) {
         Phone.key(-2);
      }
      String link = Phone.linkUrl(Phone.page(), Phone.page().selected);
      Phone.action(30);
      choose(1);
      Phone.command("确定");
      assertEquals("操作成功!", alertText());
      Phone.action(38);
      assertEquals(link, shown(List.class).getString(0));
      // 页面内容 of a page with over 2048 bytes of text is refused
      String echo = web + "echo?t=" + new String(new char[2100]).replace('\0', 'x');
      open(echo);
      Phone.action(30);
      choose(3);
      Phone.command("确定");
      assertEquals("复制失败", alertText());
      open(web + "list.html");
      // the URL box copies what it holds; the eleventh entry pushes out the oldest
      for (int i = 1; i <= 10; i++) {
         Phone.action(2);
         type("e" + i);
         Phone.command("复制");
      }
      Phone.action(38);
      List list = shown(List.class);
      assertEquals(10, list.size());
      assertEquals("e10", list.getString(0));
      assertEquals("e1", list.getString(9));
      // Row 1 is e9; after it is deleted, e8 moves up to row 1.
      choose(1);
      Phone.command("编辑");
      type("e9!");
      Phone.command("确定");
      assertEquals("e9!", list.getString(1));
      Phone.command("删除");
      assertEquals("e10", list.getString(0));
      assertEquals("e8", list.getString(1));
      // 粘贴 in the URL box inserts the chosen entry
      Phone.action(2);
      // The box is emptied first, so the pasted entry is all it holds.
      type("");
      Phone.command("粘贴");
      // After the delete, row 1 is e8.
      choose(1);
      Phone.command("确定");
      assertEquals("e8", shown(TextBox.class).getString());
      Phone.command("取消");
      Phone.action(38);
      Phone.command("删除全部");
      Phone.action(38);
      // An empty clipboard shows this alert instead of the list.
      assertEquals("剪贴板内容为空!", alertText());
   }

   @Test
   public void j15FileLinkGivesTheDownloadPageWhoseConfirmHandsTheFileToThePhone() {
      Vector<String> asked = new Vector<>();
      // Keeps the last word of each message, which is the URL or number handed to the phone.
      Message.addListener((level, title, text, thrown) -> asked.add(text.substring(text.lastIndexOf(' ') + 1)));
      PageContext page = open(web + "file.zip");
      assertEquals("下载", page.title);
      Phone.fire(page, Phone.linkIndex(page, "ext:dwbywap:||" + web + "file.zip"));
      Phone.waitFor(() -> asked.contains(web + "file.zip"), 5000);
   }

   @Test
   public void j16ClearRecordsClearsEachTickedPart() {
      load(web + "cookie");
      // The first load sets the cookie; only the second request carries it back.
      assertTrue(Phone.hasText(load(web + "cookie"), "Cookie: visits=1"));
      int traffic = BrowserCanvas.trafficBytes;
      assertTrue(Phone.screen().items.size() > 2);
      Phone.action(34);
      List parts = shown(List.class);
      // Ticks all five parts.
      Phone.onEventThread(() -> parts.setSelectedFlags(new boolean[]{true, true, true, true, true}));
      Phone.command("确定");
      assertEquals("清除成功!", alertText());
      // the cookies are cleared at the gateway too (u:cc); the tab keeps only the page it shows, then that answer,
      // which is all the visit history holds now
      Phone.waitFor(() -> Phone.page().url.indexOf("delck") != -1 && !Phone.screen().isLoading(), 10000);
      assertEquals(1, BrowserCanvas.historyEntries.size());
      assertEquals(Phone.page().url, ((BookmarkItem)BrowserCanvas.historyEntries.elementAt(0)).url);
      assertEquals(2, Phone.screen().items.size());
      assertTrue(BrowserCanvas.trafficBytes < traffic);
      Phone.action(2);
      Phone.command("输入历史");
      assertEquals("无输入记录!", alertText());
      assertTrue(Phone.hasText(load(web + "cookie"), "Cookie: -"));
      Phone.action(1);
      assertTrue(Phone.page().itemCount > 0);
   }

   /**
    * Names sort on the whole string, so this runs right after j04SoftKeysTapsAndAHeldKey ('S'
    * before 'T').
    */
   @Test
   public void j04TheOlderHistoryStaysWhenANewPageReplacesTheForwardOnes() {
      MenuScreen tab = Phone.screen();
      for (int i = 0; i < 6; i++) {
         // Six alternating actions give six history entries; going back twice leaves four behind
         // the current page, and a new page drops the two forward ones and adds itself: 4 + 1 = 5.
         Phone.action(i % 2 == 0 ? 7 : 8);
      }
      assertEquals(6, tab.items.size());
      Phone.action(12);
      Phone.action(12);
      Phone.action(7);
      assertEquals(5, tab.items.size());
   }

   // The highlighted row of the open popup menu, as it was painted last.
   private static BookmarkItem highlighted() {
      BookmarkItem[] row = new BookmarkItem[1];
      Phone.onEventThread(() -> {
         // Paints first, so current reflects the latest key.
         WebClient.canvas.serviceRepaints();
         try {
            Field current = ListMenu.class.getDeclaredField("current");
            current.setAccessible(true);
            // requireNonNull turns a closed menu into a readable failure instead of a bare
            // NullPointerException.
            row[0] = (BookmarkItem)current.get(Objects.requireNonNull(Phone.screen().popup, "the menu closed"));
         } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
         }
      });
      return row[0];
   }

   @Test
   public void j20PoundOpensTheTwelveShortcutsAndANumberActs() {
      // Any alert on show is dismissed, so '#' reaches the canvas.
      Phone.onEventThread(() -> WebClient.display.setCurrent(WebClient.canvas));
      Phone.key('#');
      assertEquals(1, Phone.screen().popup.state);
      // the twelve rows are paged on this screen: a tap just above the first row or below the last one scrolls
      BookmarkItem first = highlighted();
      int x = first.x + 10;
      int top = first.y;
      // Eleven moves down from the first row reach the twelfth.
      for (int i = 0; i < 11; i++) {
         Phone.key(-2);
      }
      BookmarkItem last = highlighted();
      assertEquals("#.切换全屏", last.label);
      int bottom = last.y + last.height;
      tap(x, top - 1);
      assertEquals("*.无图/标准", highlighted().label);
      for (int i = 0; i < 10; i++) {
         Phone.key(-1);
      }
      tap(x, bottom);
      assertEquals("1.窗口-新建后台", highlighted().label);
      // 0.自输网址 opens the URL box
      Phone.key('0');
      shown(TextBox.class);
      Phone.command("取消");
   }

   @Test
   public void j22PhoneLinksHandTheNumberToThePhone() {
      // the host shows what platformRequest was given as a message
      Vector<String> asked = new Vector<>();
      Message.addListener((level, title, text, thrown) -> asked.add(text.substring(text.lastIndexOf(' ') + 1)));
      Phone.action(7);
      for (int i = 0; i < 8 && !"wtai://wp/mc;00055500100".equals(Phone.linkUrl(Phone.page(), Phone.page().selected)); i++) {
         Phone.key(-2);
      }
      Phone.key(-5);
      Phone.onEventThread(() -> {
         WebClient.canvas.openUrl("tel:10086");
         WebClient.canvas.openUrl("ext:tel/95588");
      });
      // Three requests: one from FIRE and two from openUrl.
      Phone.waitFor(() -> asked.size() >= 3, 5000);
      assertTrue(asked.toString(), asked.containsAll(java.util.Arrays.asList("tel:00055500100", "tel:10086", "tel:95588")));
      // Phone links load no page, so the help page stays on show.
      assertEquals("ext:lp:lp_help", Phone.page().url);
   }

   /**
    * Newest clipboard entry, newest URL-box input, the last visited URL and the traffic counter,
    * joined by spaces.
    */
   private static String state() {
      StringBuffer b = new StringBuffer();
      Phone.action(38);
      b.append(shown(List.class).getString(0));
      Phone.action(2);
      Phone.command("输入历史");
      b.append(' ').append(shown(List.class).getString(0));
      BookmarkItem visit = (BookmarkItem)BrowserCanvas.historyEntries.lastElement();
      return b.append(' ').append(visit.url).append(' ').append(BrowserCanvas.trafficBytes).toString();
   }

   @Test
   public void j23ExitSavesWhatTheNextStartRestores() {
      load(web + "list.html");
      Phone.action(2);
      type("kept");
      Phone.command("复制");
      String saved = state();
      // list.html appears twice: once as the newest input and once as the last visit.
      assertEquals("kept " + web + "list.html " + web + "list.html " + BrowserCanvas.trafficBytes, saved);
      Phone.action(-127);
      Phone.restart();
      // what changes after the exit is not saved, so the start after it restores the exit's state again
      load(web + "index.html");
      Phone.action(2);
      type("lost");
      Phone.command("复制");
      // No exit happens before this restart, so nothing from the second round is saved.
      Phone.restart();
      assertEquals(saved, state());
   }
}
