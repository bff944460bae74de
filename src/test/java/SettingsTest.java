import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** J17/J23 settings and J8/J10 stores: a saved setting is in the settings record, bookmarks survive saving the session. */
public class SettingsTest {
   @Test
   public void savedSettingIsInTheSettingsRecord() {
      Phone.start();
      byte[][] rec = new byte[1][];
      Phone.onEventThread(() -> {
         byte old = StringUtil.pageSplitSetting;
         StringUtil.pageSplitSetting = 4;
         StringUtil.saveSettings();
         try {
            RecordStore rs = RecordStore.openRecordStore("cfg", false);
            rec[0] = rs.getRecord(1);
            rs.closeRecordStore();
         } catch (Exception e) {
            throw new RuntimeException(e);
         } finally {
            StringUtil.pageSplitSetting = old;
            StringUtil.saveSettings();
         }
      });
      // version byte, then ef, ed, ...
      assertEquals(4, rec[0][2]);
   }

   @Test
   public void savingTheSessionKeepsTheBookmarks() {
      Phone.start();
      String[] export = new String[1];
      Phone.onEventThread(() -> {
         BookmarkScreen.addLine("Home||http://h.example/");
         BookmarkScreen.importLines();
         WebClient.canvas.saveState();
         export[0] = BookmarkScreen.exportBookmarks();
      });
      assertEquals("网站名称|上级目录|URL`Home||http://h.example/`", export[0]);
   }
}
