import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/**
 * Settings and stores: a change made on the settings page is saved, kept and shown again, cancel
 * leaves it, restore brings the defaults; display modes; bookmarks survive saving the session.
 */
public class SettingsTest {
   // The settings record: version byte, then ef, ed, ei, es, ...
   private static byte[] cfg() {
      // One-element array, so the lambda run on the event thread can hand the record back to this
      // method.
      byte[][] rec = new byte[1][];
      Phone.onEventThread(() -> {
         try {
            RecordStore rs = RecordStore.openRecordStore("cfg", false);
            rec[0] = rs.getRecord(1);
            rs.closeRecordStore();
         } catch (Exception e) {
            // Wrapped unchecked because the lambda cannot throw checked exceptions; a missing
            // store fails the test instead of returning null.
            throw new RuntimeException(e);
         }
      });
      return rec[0];
   }

   // The control of the settings page on show that holds the setting with this key.
   private static Card card(String key) {
      PageContext page = Phone.page();
      for (int i = 0; i < page.cards.size(); i++) {
         Card card = (Card)page.cards.elementAt(i);
         if (key.equals(StringUtil.toText(card.name))) {
            return card;
         }
      }
      // Fails with the key named, rather than returning null and failing later with no hint.
      throw new AssertionError("no setting " + key);
   }

   @Test
   public void settingsPageSavesAChangeCancelLeavesItRestoreBringsTheDefaults() {
      Phone.start();
      Phone.action(-100);
      assertEquals(1, card("ef").selection[0]);
      card("ef").selection[0] = 2;
      card("es").checked = true;
      // left soft key: 保存
      Phone.key(-6);
      // Index 1 is ef and index 4 is es, counting from the version byte at 0; a checked es is
      // stored as 1.
      assertEquals(2, cfg()[1]);
      assertEquals(1, cfg()[4]);
      Phone.action(-100);
      assertEquals(2, card("ef").selection[0]);
      assertTrue(card("es").checked);
      // Changed but not saved, so cancel must leave the stored ef at 2.
      card("ef").selection[0] = 0;
      // right soft key: 取消
      Phone.key(-7);
      assertEquals(2, StringUtil.fontSizeSetting);
      assertEquals("ext:startpage", Phone.page().url);
      Phone.action(52);
      // Restore puts ef back to 1 and es back to 0, the values the page showed on first open.
      assertEquals(1, cfg()[1]);
      assertEquals(0, cfg()[4]);
      assertFalse(StringUtil.fullScreen);
   }

   @Test
   public void nightDayFullScreenAndNoImagesModes() {
      Phone.start();
      Phone.action(-102);
      assertEquals(723984, BrowserCanvas.backgroundColor);
      Phone.action(-101);
      assertEquals(16316671, BrowserCanvas.backgroundColor);
      // the #-menu: # switches full screen, * switches between no images and standard; both are saved
      int layout = WebClient.canvas.layoutMode;
      // Each switch takes two keys: # opens the menu and the second key picks the entry.
      Phone.key('#');
      Phone.key('#');
      assertNotEquals(layout, WebClient.canvas.layoutMode);
      assertEquals(1, cfg()[4]);
      Phone.key('#');
      Phone.key('#');
      assertEquals(layout, WebClient.canvas.layoutMode);
      Phone.key('#');
      Phone.key('*');
      // Index 3 is ei: 0 after the first *, 3 after the second.
      assertEquals(0, cfg()[3]);
      Phone.key('#');
      Phone.key('*');
      assertEquals(3, cfg()[3]);
   }

   @Test
   public void savingTheSessionKeepsTheBookmarks() {
      Phone.start();
      String[] export = new String[1];
      Phone.onEventThread(() -> {
         BookmarkScreen.addLine("Home||http://h.example/");
         BookmarkScreen.importLines();
         // The session is saved between import and export, so the export shows whether the
         // bookmarks outlived the save.
         WebClient.canvas.saveState();
         export[0] = BookmarkScreen.exportBookmarks();
      });
      // Header line first, then one line per bookmark, each ended by a backtick.
      assertEquals("网站名称|上级目录|URL`Home||http://h.example/`", export[0]);
   }
}
