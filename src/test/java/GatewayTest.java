import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** J3, J5: pages through the gateway stand-in (stubs/gateway.py, started here on free ports): show, form submit, stop. */
public class GatewayTest {
   private static Process server;
   private static String web;
   private static String gateway;

   @BeforeClass
   public static void startStandIn() throws Exception {
      int gw = freePort();
      int port = freePort();
      server = new ProcessBuilder("python3", "stubs/gateway.py", "" + gw, "" + port).inheritIO().start();
      Phone.waitFor(() -> {
         try (Socket s = new Socket("127.0.0.1", gw)) {
            return true;
         } catch (Exception e) {
            return false;
         }
      }, 10000);
      web = "http://127.0.0.1:" + port + "/";
      Phone.start();
      gateway = PageView.defaultUrls[0];
      PageView.defaultUrls[0] = "http://127.0.0.1:" + gw + "/";
   }

   @AfterClass
   public static void stopStandIn() {
      PageView.defaultUrls[0] = gateway;
      server.destroy();
   }

   @After
   public void backToStartPage() {
      Phone.onEventThread(() -> {
         while (!"ext:startpage".equals(Phone.page().url) && Phone.screen().goHistory((byte)-1)) {
         }
      });
   }

   private static int freePort() throws Exception {
      try (ServerSocket s = new ServerSocket(0)) {
         return s.getLocalPort();
      }
   }

   // Opens a URL as the URL box does and waits until the load has ended.
   private static PageContext open(String url) {
      Phone.onEventThread(() -> WebClient.canvas.openUrlInTab(url, null, -1));
      Phone.waitFor(() -> !Phone.screen().isFocused(), 10000);
      return Phone.page();
   }

   private static boolean hasText(PageContext page, String text) {
      for (int i = 0; i < page.textChars.size(); i++) {
         if (new String((char[])page.textChars.elementAt(i)).indexOf(text) != -1) {
            return true;
         }
      }
      return false;
   }

   @Test
   public void pageShowsTitleTextLinksAndImage() {
      PageContext page = open(web + "index.html");
      assertEquals(web + "index.html", page.url);
      assertEquals("NIMBUS 测试首页", page.title);
      assertTrue(hasText(page, "转换的一个网页"));
      boolean link = false;
      boolean image = false;
      for (int i = 0; i < page.itemCount; i++) {
         link |= (web + "form.html").equals(Phone.linkUrl(page, i));
         image |= (web + "logo.png").equals(MenuScreen.getImageUrl(page, i));
      }
      assertTrue("link to the form page", link);
      assertTrue("the image", image);
      assertFalse(page.images.isEmpty());
   }

   @Test
   public void formSubmitsItsValues() {
      PageContext form = open(web + "form.html");
      int submit = -1;
      for (int i = 0; i < form.itemCount && submit == -1; i++) {
         if (form.itemType[i] == 12 && form.itemSubtype[i] == 4) {
            submit = i;
         }
      }
      short button = (short)submit;
      Phone.onEventThread(() -> form.selected = button);
      Phone.key(-5);
      Phone.waitFor(() -> Phone.page() != form && !Phone.screen().isFocused(), 10000);
      PageContext echo = Phone.page();
      assertEquals("Echo", echo.title);
      for (String value : new String[]{"GET", "name=abc", "pw=", "cb=1", "r=a", "h=hid", "s=y", "m=M2", "t=文本"}) {
         assertTrue(value, hasText(echo, value));
      }
   }

   @Test
   public void stoppedLoadKeepsThePreviousPage() throws Exception {
      PageContext before = Phone.page();
      // (a message left by an earlier test is dismissed first)
      Phone.onEventThread(() -> WebClient.display.setCurrent(WebClient.canvas));
      Phone.onEventThread(() -> WebClient.canvas.openUrlInTab(web + "slow?1.5", null, -1));
      assertTrue(Phone.screen().isFocused());
      // the right soft key (cancel) stops the load; the answer that comes later is dropped
      Phone.key(-7);
      assertFalse(Phone.screen().isFocused());
      Thread.sleep(2500);
      assertSame(before, Phone.page());
      assertSame("no failure message", WebClient.canvas, WebClient.display.getCurrent());
   }
}
