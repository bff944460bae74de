import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start and help: WebClient starts in the emulator on the start page, and the help action builds the help page. */
public class StartTest {
   @Test
   public void startShowsStartPageThenHelpBuildsHelpPage() {
      Phone.start();
      PageContext start = Phone.page();
      assertEquals("ext:startpage", start.url);
      // The start page's selected link already points at the help page.
      assertEquals("ext:lp:lp_help", Phone.linkUrl(start, start.selected));

      Phone.action(7);
      PageContext help = Phone.page();
      assertEquals("ext:lp:lp_help", help.url);
      // The help page must hold its phone link.
      assertTrue("help page has its phone link", Phone.linkIndex(help, "wtai://wp/mc;00055500100") != -1);
   }
}
