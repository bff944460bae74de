import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Pages through the gateway stand-in (Phone.standIn): show, form submit, stop, zoomed image, server start page. */
public class GatewayTest {
   private static String web;

   @BeforeClass
   public static void startStandIn() throws Exception {
      web = Phone.standIn();
   }

   @After
   public void backToStartPage() {
      Phone.onEventThread(() -> {
         // Each back step runs on the event thread; the loop also stops when there is no more
         // history to go back through.
         while (!"ext:startpage".equals(Phone.page().url) && Phone.screen().goHistory((byte)-1)) {
         }
      });
   }

   @Test
   public void pageShowsTitleTextLinksAndImage() {
      PageContext page = Phone.open(web + "index.html", -1);
      assertEquals(web + "index.html", page.url);
      assertEquals("NIMBUS 测试首页", page.title);
      assertTrue(Phone.hasText(page, "转换的一个网页"));
      boolean image = false;
      for (int i = 0; i < page.itemCount; i++) {
         // Scans every element, because the position of the image element is not fixed.
         image |= (web + "logo.png").equals(MenuScreen.getImageUrl(page, i));
      }
      assertTrue("link to the form page", Phone.linkIndex(page, web + "form.html") != -1);
      assertTrue("the image", image);
      assertFalse(page.images.isEmpty());
   }

   // The first form control (element type 12) of the given subtype: 0 a text box, 4 a submit button.
   private static int control(PageContext form, int subtype) {
      int i = 0;
      // There is no bounds check: a form without such a control ends in an
      // ArrayIndexOutOfBoundsException.
      while (form.itemType[i] != 12 || form.itemSubtype[i] != subtype) {
         i++;
      }
      return i;
   }

   @Test
   public void formSubmitsItsValues() {
      PageContext form = Phone.open(web + "form.html", -1);
      // the name box takes its maxlength, 200
      Phone.fire(form, control(form, 0));
      Phone.waitFor(() -> WebClient.display.getCurrent() instanceof TextBox, 5000);
      assertEquals(200, ((TextBox)WebClient.display.getCurrent()).getMaxSize());
      Phone.command("取消");
      Phone.fire(form, control(form, 4));
      Phone.waitFor(() -> Phone.page() != form && !Phone.screen().isLoading(), 10000);
      PageContext echo = Phone.page();
      assertEquals("Echo", echo.title);
      // pw= shows that an empty field is still sent, and t=文本 that non-ASCII values arrive intact.
      for (String value : new String[]{"GET", "name=abc", "pw=", "cb=1", "r=a", "h=hid", "s=y", "m=M2", "t=文本"}) {
         assertTrue(value, Phone.hasText(echo, value));
      }
   }

   @Test
   public void firstRunUpdateCheckStoresAndShowsTheServersStartPage() {
      // nothing was saved yet, so the start after this one is still a first run: it asks the gateway (cd_query)
      Phone.restart();
      BookmarkItem navi = StringUtil.findItem("lp_navi");
      assertTrue(navi.url, navi.url.startsWith(web + "lp_navi?"));
      PageContext start = Phone.page();
      assertEquals("ext:startpage", start.url);
      assertTrue(Phone.hasText(start, "测试首页"));
      assertTrue("link to the test page", Phone.linkIndex(start, web + "index.html") != -1);
   }

   @Test
   public void stoppedLoadKeepsThePreviousPage() throws Exception {
      PageContext before = Phone.page();
      // (a message left by an earlier test is dismissed first)
      Phone.onEventThread(() -> WebClient.display.setCurrent(WebClient.canvas));
      Phone.onEventThread(() -> WebClient.canvas.openUrlInTab(web + "slow?1.5", null, -1));
      assertTrue(Phone.screen().isLoading());
      // the right soft key (cancel) stops the load; the answer that comes later is dropped
      Phone.key(-7);
      assertFalse(Phone.screen().isLoading());
      // Gives the late answer time to arrive, so the check sees that it was dropped.
      Thread.sleep(2500);
      assertSame(before, Phone.page());
      assertSame("no failure message", WebClient.canvas, WebClient.display.getCurrent());
   }

   @Test
   public void zoomedImagePansByKeysAndDrags() {
      PageContext page = Phone.open(web + "index.html", -1);
      short image = 0;
      while (MenuScreen.getImageUrl(page, image) == null) {
         image++;
      }
      short focus = image;
      Phone.onEventThread(() -> page.selected = focus);
      // 放大图片 > 500%: the gateway sends the image five times as large (320x240) on a pannable page
      Phone.action(36);
      Phone.onEventThread(() -> ((List)WebClient.display.getCurrent()).setSelectedIndex(2, true));
      Phone.command("确定");
      Phone.waitFor(() -> Phone.page() != page && !Phone.screen().isLoading(), 10000);
      PageContext zoomed = Phone.page();
      assertEquals(-9, zoomed.pageMode);
      assertTrue(zoomed.totalHeight > zoomed.viewHeight());
      Phone.key('6');
      // Key 6 pans by an eighth of the content width, e.g. -30 at 240 px; the drag from x 100 to
      // 70 adds another -30.
      assertEquals(-(BrowserCanvas.contentWidth >> 3), zoomed.extraOffset[0]);
      int y = zoomed.scrollY - zoomed.scrollBounds[0];
      Phone.onEventThread(() -> {
         WebClient.canvas.pointerPressed(100, 150);
         WebClient.canvas.pointerDragged(70, 110);
         WebClient.canvas.pointerReleased(70, 110);
      });
      assertEquals(-(BrowserCanvas.contentWidth >> 3) - 30, zoomed.extraOffset[0]);
      // The drag from y 150 up to 110 scrolls the page down.
      assertTrue(zoomed.scrollY - zoomed.scrollBounds[0] > y);
      assertSame(zoomed, Phone.page());
   }
}
