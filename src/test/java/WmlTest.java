/*
 * Opens WML pages from the address given by Phone.standIn(), fires focused elements and checks the
 * page that results: titles, URLs, text, form posts, timers, cookies and prefetch. The base
 * address is held in a static field set once before any test runs. StringUtil.prefetchMode is
 * static too, so it is reset to 0 after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** WML decks fetched directly (relay off) from the web stand-in, and prefetch. */
public class WmlTest {
   private static String web;

   @BeforeClass
   public static void startStandIn() throws Exception {
      web = Phone.standIn();
   }

   @After
   public void prefetchOff() {
      // Without this reset, the prefetch mode that prefetchedLinkOpensFromTheCache turns on would
      // carry over into later tests.
      StringUtil.prefetchMode = 0;
   }

   // The index of the n-th element of the given type and subtype (-1: any).
   private static short find(PageContext page, int type, int subtype, int n) {
      for (short i = 0; i < page.itemCount; i++) {
         // Because of short-circuiting, n is counted down only for matching elements, so n = 2
         // returns the third match.
         if (page.itemType[i] == type && (subtype == -1 || page.itemSubtype[i] == subtype) && n-- == 0) {
            return i;
         }
      }
      // A return of -1 means there were fewer than n + 1 matches.
      return -1;
   }

   // Focuses element i, presses FIRE and returns the page that opens.
   private static PageContext fire(PageContext page, short i) {
      Phone.fire(page, i);
      // Both conditions are needed: the page must have changed and loading must have finished
      // before the result is read.
      Phone.waitFor(() -> Phone.page() != page && !Phone.screen().isLoading(), 10000);
      return Phone.page();
   }

   private static String text(PageContext page) {
      StringBuffer b = new StringBuffer();
      // Each text chunk ends with a newline, so startsWith("POST\nwho=Ann\ny=2\n") checks the
      // first three chunks in order.
      for (int i = 0; i < page.textChars.size(); i++) {
         b.append((char[])page.textChars.elementAt(i)).append('\n');
      }
      return b.toString();
   }

   @Test
   public void deckShowsItsFirstCardAndALinkOpensTheSecond() {
      PageContext deck = Phone.open(web + "deck.wml", -1);
      assertEquals(1, deck.contentType);
      assertEquals("Card one", deck.title);
      assertTrue(text(deck).indexOf("First card") != -1);
      assertNotNull("the image was fetched", deck.images.elementAt(0));
      PageContext two = fire(deck, find(deck, 4, -1, 0));
      assertEquals("Card two", two.title);
      assertEquals(web + "deck.wml#two", two.url);
   }

   @Test
   public void goSendsItsPostfieldsByPost() {
      PageContext form = Phone.open(web + "go.wml", -1);
      PageContext echo = fire(form, find(form, 12, 4, 2));
      assertEquals("Echo", echo.title);
      assertTrue(text(echo), text(echo).startsWith("POST\nwho=Ann\ny=2\n"));
   }

   @Test
   public void inputFillsTheVariableOfTheNextCard() {
      PageContext form = Phone.open(web + "go.wml", -1);
      // cardIndex maps the element's index to its control in cards, and the text is set on the
      // event thread.
      Phone.onEventThread(() -> ((Card)form.cards.elementAt(form.cardIndex[find(form, 12, 0, 0)])).text = "Bob");
      assertTrue(text(fire(form, find(form, 12, 4, 0))).indexOf("Hello, Bob!") != -1);
   }

   @Test
   public void ontimerOpensItsTargetAfterTheTimer() {
      PageContext timer = Phone.open(web + "timer.wml", -1);
      assertEquals("Timer", timer.title);
      Phone.waitFor(() -> "Card one".equals(Phone.page().title), 5000);
   }

   @Test
   public void cookieOfADeckIsSentBack() {
      String first = text(Phone.open(web + "cookie.wml", -1));
      // Keeps everything from the last "visits=" to the end, so the reply must echo that whole
      // tail back in its Cookie line.
      String visits = first.substring(first.lastIndexOf("visits="));
      PageContext again = Phone.open(web + "cookie.wml", -1);
      assertEquals(1, again.contentType);
      assertTrue(text(again).indexOf("Cookie: " + visits) != -1);
   }

   @Test
   public void answerThatIsNoWmlComesThroughTheGateway() {
      PageContext page = Phone.open(web + "redirect", 1);
      assertEquals(0, page.contentType);
      assertEquals("NIMBUS 测试首页", page.title);
   }

   @Test
   public void prefetchedLinkOpensFromTheCache() {
      StringUtil.prefetchMode = 1;
      PageContext menu = Phone.open(web + "index.wml", -1);
      Phone.waitFor(() -> Phone.screen().pendingTask == null && menu.pendingElement != -1, 10000);
      // The first entry is taken as the prefetched page, and assertSame then checks that action 62
      // shows that same object.
      PageContext cached = (PageContext)Phone.screen().entries.elements().nextElement();
      Phone.action(62);
      assertSame(cached, Phone.page());
      assertTrue(cached.title != null && !Phone.screen().isLoading());
   }
}
