import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Bookmarks (editor forms, folders, menu actions, the "favo" store) and their sync through the gateway stand-in. */
public class BookmarkTest {
   /**
    * The export header line. Each row is title|folder|url and ends with a backtick.
    */
   private static final String HEAD = "网站名称|上级目录|URL`";

   // Closes what an earlier test left open, opens the bookmark screen (action 4) and empties the list (管理 > 删除全部).
   private static void openEmpty() {
      Phone.start();
      // Stops after three presses so an overlay that never closes cannot hang setup.
      for (int i = 0; i < 3 && Phone.screen().isOverlay(); i++) {
         Phone.key(-7);
      }
      Phone.action(4);
      menu(4);
   }

   // A bookmark screen menu entry, as its ListMenu dispatches it.
   private static void menu(int code) {
      Phone.onEventThread(() -> WebClient.canvas.dispatchAction((byte)-120, (byte)code, null));
   }

   // Fills the open editor form (fields in order) and saves it with the left soft key.
   private static void save(String... fields) {
      Phone.onEventThread(() -> {
         for (int i = 0; i < fields.length; i++) {
            ((Card)Phone.page().cards.elementAt(i)).text = fields[i];
         }
      });
      Phone.key(-6);
   }

   private static void select(String title) {
      PageContext page = Phone.page();
      for (int i = 0; i < page.itemCount; i++) {
         // Matches bookmark rows (item type -120) by the title of their card.
         if (page.itemType[i] == -120 && title.equals(((Card)page.cards.elementAt(page.cardIndex[i])).title)) {
            page.selected = (short)i;
            return;
         }
      }
      fail("no row " + title);
   }

   @Test
   public void addEditMoveToTopAndDeleteAreKeptInTheStore() {
      openEmpty();
      menu(21);
      save("A", "http://a/");
      menu(21);
      save("B", "http://b/");
      menu(22);
      save("F");
      // the edit forms unescape what they save, as the add forms do
      select("A");
      menu(11);
      save("A%202");
      select("F");
      menu(11);
      save("F%202");
      // The saved title is unescaped, so "F%202" is found as "F 2".
      select("F 2");
      menu(13);
      select("B");
      menu(12);
      // F 2 was moved to the top and B was deleted. Folder rows have empty folder and url fields.
      assertEquals(HEAD + "F 2||`A 2||http://a/`", BookmarkScreen.exportBookmarks());
   }

   @Test
   public void addBookmarkFillsInThePageAndRefusesAnEmptyTitleOrUrl() {
      openEmpty();
      Phone.key(-7);
      Phone.action(7);
      Phone.action(13);
      // The add form is prefilled with the current page's url.
      assertEquals("ext:lp:lp_help", ((Card)Phone.page().cards.elementAt(1)).text);
      save("", "ext:lp:lp_help");
      // An empty title leaves the editor open, with nothing saved.
      assertEquals("ext:lp:lp_favorab", Phone.page().url);
      save("Help", "");
      assertEquals("ext:lp:lp_favorab", Phone.page().url);
      // An empty list exports as null.
      assertEquals(null, BookmarkScreen.exportBookmarks());
      save("Help", "ext:lp:lp_help");
      assertEquals("the editor closes", "ext:lp:lp_help", Phone.page().url);
      assertEquals(HEAD + "Help||ext:lp:lp_help`", BookmarkScreen.exportBookmarks());
   }

   // Makes the folder F on an empty list, opens it and saves a new bookmark there.
   private static void saveInNewFolder(String title, String url) {
      openEmpty();
      menu(22);
      save("F");
      select("F");
      Phone.key(-5);
      menu(21);
      save(title, url);
   }

   @Test
   public void foldersOpenGoUpAndAreDeletedWithTheirContents() {
      saveInNewFolder("Help", "ext:lp:lp_help");
      // A bookmark inside a folder names that folder in its middle field.
      assertEquals(HEAD + "F||`Help|F|ext:lp:lp_help`", BookmarkScreen.exportBookmarks());
      select("Help");
      Phone.key(-5);
      assertEquals("bookmark opens in the tab", "ext:lp:lp_help", Phone.page().url);
      Phone.action(4);
      select("F");
      Phone.key(-5);
      // The " .. " row leads back up out of the folder.
      select(" .. ");
      Phone.key(-5);
      select("F");
      menu(12);
      // Deleting the folder removed the bookmark inside it too.
      assertEquals(null, BookmarkScreen.exportBookmarks());
   }

   @Test
   public void uploadedExportDownloadsAsTheSameList() throws Exception {
      Phone.standIn();
      saveInNewFolder("A", "http://a/");
      String list = BookmarkScreen.exportBookmarks();
      follow(5, "ext:upload_favo", "上传书签");
      Phone.action(4);
      menu(4);
      follow(5, "u:bsd", "下载书签");
      // Downloading what was uploaded gives back the same export text.
      assertEquals(list, BookmarkScreen.exportBookmarks());
      Phone.action(4);
      // select fails if the folder F did not come back.
      select("F");
   }

   // Runs bookmark menu entry code (书签同步), then opens the link to url on the page it loads.
   private static void follow(int code, String url, String title) {
      menu(code);
      // Waits up to 15 s for the sync page to load with no task pending.
      Phone.waitFor(() -> "书签同步".equals(Phone.page().title) && Phone.screen().pendingTask == null, 15000);
      PageContext page = Phone.page();
      int link = Phone.linkIndex(page, url);
      assertTrue("sync page links " + url, link >= 0);
      Phone.fire(page, link);
      Phone.waitFor(() -> title.equals(Phone.page().title) && Phone.screen().pendingTask == null, 15000);
   }
}
