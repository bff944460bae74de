/*
 * Shows and edits a tree of bookmarks and folders stored in the "favo" record, renders the current
 * folder as a list page through RequestBuilder, and turns menu actions, commands and keys into
 * edits. All entries are BookmarkItem objects held in one flat Vector and linked by parentId, with
 * -1 as the root. The current folder id and path, the nextId counter and the remembered selection
 * hash are shared by every method. show and reset load from storage, openFolder and openEditor
 * build pages, and onCommand's save branch reads the editor form and writes back through persist.
 * The static methods import queued text lines into a fresh stored list and export the stored
 * entries as text.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * One bookmark session bound to a host canvas and a navigator; mode 2 gives a picker variant with
 * an OK command and no popup menu.
 */
public final class BookmarkScreen {
   private Command menuCommand = null;
   private Command backCommand = null;
   /**
    * Popup of entry actions; it stays null in mode 2.
    */
   ListMenu menu = null;
   private BrowserCanvas host = null;
   private MenuScreen navigator = null;
   /**
    * Slash-separated folder names from the root, always ending in "/", for example "/A/B/".
    */
   private String currentPath = null;
   /**
    * Id of the folder being listed, -1 for the root.
    */
   private short currentFolder = -1;
   private Command saveCommand = null;
   private Command cancelCommand = null;
   private Command okCommand = null;
   /**
    * Flat list of every entry; the order within a folder is the display order, and index 0 is
    * where "pin to top" puts an entry.
    */
   private Vector bookmarks = new Vector();
   /**
    * Last id handed out. New entries pre-increment it, so the first entry after an empty store
    * gets 1. It is written with writeShort.
    */
   private short nextId = 0;
   private int mode = 0;
   /**
    * hashCode of the entry under the selected row when the page was last left, or 0 for none;
    * fillList uses it to restore the selection.
    */
   private int selectedHash = 0;
   /**
    * Queue shared by addLine and importLines; null when nothing is pending.
    */
   private static Vector pendingLines = null;

   public BookmarkScreen(BrowserCanvas host, MenuScreen navigator, int mode) {
      this.host = host;
      this.navigator = navigator;
      this.mode = mode;
      this.menuCommand = new Command("菜单", Command.OK, 1);
      this.backCommand = new Command("返回", Command.OK, 1);
      this.saveCommand = new Command("保存", Command.OK, 1);
      this.cancelCommand = new Command("返回", Command.OK, 1);
      // The menu codes here (11, 12, 13, 21, 22, 4, 5) are the actions that doAction dispatches
      // on.
      if(mode != 2) {
         this.menu = new ListMenu(10, -120, this.host);
         this.menu.addItem("编辑", (byte)11, null);
         this.menu.addItem("删除", (byte)12, null);
         this.menu.addItem("置顶", (byte)13, null);
         BookmarkItem manageItem = this.menu.addItem("管理", (byte)0, null);
         this.menu.addItem("新增书签", (byte)21, manageItem);
         this.menu.addItem("新增目录", (byte)22, manageItem);
         this.menu.addItem("删除全部", (byte)4, manageItem);
         this.menu.addItem("书签同步", (byte)5, null);
         this.setCommands(this.menuCommand, this.backCommand);
      } else {
         this.okCommand = new Command("确定", Command.OK, 1);
         this.setCommands(this.okCommand, this.backCommand);
      }

   }

   /**
    * When there is no navigator, the commands are not applied anywhere.
    */
   private void setCommands(Command left, Command right) {
      if(this.navigator != null) {
         this.navigator.applyCommands(left, right);
      }

   }

   /**
    * Records which entry is selected before the page is rebuilt, so that fillList can select it
    * again. It does nothing when the navigator has no current page.
    */
   private final void saveSelection() {
      PageContext page;
      if((page = this.navigator.getCurrentItem()) != null) {
         Card card;
         BookmarkItem entry;
         if((card = this.getSelectedItem()) != null) {
            // When flag 1 is set, the entry is looked up by linkId instead of id. A control of the
            // editor form has no flags and finds no entry, so the one remembered before stays.
            if(card.flags == null) {
               entry = null;
            } else if(StringUtil.hasFlag(card.flags[0], 1)) {
               entry = this.getEntry(card.linkId);
            } else {
               entry = this.getEntry(card.id);
            }

            if(entry != null) {
               this.selectedHash = entry.hashCode();
            }
         } else {
            this.selectedHash = 0;
         }

         page.setChanged(true);
      }

   }

   /**
    * Reloads from storage and lists the root folder.
    */
   public final void show(PageContext page) {
      this.reset();
      this.openFolder(page, "/", (short)-1);
   }

   /**
    * loadEntries empties the vector only after the stored header is read. When nothing is stored,
    * the vector is left as it is and nextId restarts at 0.
    */
   public final void reset() {
      this.currentFolder = -1;
      this.nextId = loadEntries(this.bookmarks);
   }

   /**
    * Adds one row for each entry whose parentId equals currentFolder, in vector order. Outside the
    * root, a ".." row comes first, so row 0 is that row and the default selection moves to row 1.
    */
   private void fillList(PageContext page, RequestBuilder builder) {
      page.setPageState(7);
      int size = this.bookmarks.size();
      if(this.currentFolder != -1) {
         // ".." entry leading back to the parent folder
         BookmarkItem upItem;
         (upItem = new BookmarkItem()).name = " .. ";
         // The row's id is the parent's id, so opening it through openSelected enters the parent
         // folder.
         upItem.id = this.getEntry(this.currentFolder).parentId;
         upItem.parentId = this.currentFolder;
         // Bit 1 marks a folder, and bit 2 is what drawItem and doAction test to recognise this up
         // row.
         upItem.flags = 3;
         builder.addItem(upItem);
      }

      for(int i = 0; i < size; ++i) {
         BookmarkItem entry;
         int hash = (entry = (BookmarkItem)this.bookmarks.elementAt(i)).hashCode();
         if(entry.parentId == this.currentFolder) {
            builder.addItem(entry);
         }

         // When the remembered entry is reached, the selection is taken from page.lastAddedIndex.
         if(this.selectedHash == hash) {
            page.lastSelected = page.selected = page.lastAddedIndex;
         }
      }

      // With nothing restored, the first real row is chosen: row 1 inside a folder and row 0 at
      // the root, provided such a row exists.
      if(page.selected == -1) {
         if(this.currentFolder != -1 && page.itemCount > 1) {
            page.selected = 1;
            page.lastSelected = 1;
         } else if(this.currentFolder == -1 && page.itemCount > 0) {
            page.selected = 0;
            page.lastSelected = 0;
         }
      }

      // The ".." row is never left selected while another row exists.
      if(page.selected == 0 && this.currentFolder != -1 && page.itemCount > 1) {
         page.selected = 1;
         page.lastSelected = 1;
      }

      builder.addBreak();
   }

   /**
    * The old page's selection is saved before currentPath and currentFolder change. Any exception
    * from page building is dropped.
    */
   private void openFolder(PageContext page, String path, short folderId) {
      this.saveSelection();
      this.currentPath = path;
      this.currentFolder = folderId;

      try {
         page.setUrl("ext:lp:lp_favor");
         page.contentType = 4;
         // Sets bit 8 of the page style; openEditor resets styleFlags to 0.
         page.styleFlags |= 8;
         RequestBuilder builder;
         (builder = RequestBuilder.create(page)).setLevel(2);
         builder.setAlign((byte)0);
         String heading = null;
         // In mode 2 the heading stays null.
         if(this.mode != 2) {
            heading = new StringBuffer().append("书签 ").append(this.currentPath).toString();
         }

         builder.addHeading(heading);
         this.fillList(page, builder);
         builder.closeBlock();
         builder.build();
      } catch (Exception e) {
         ;
      }
   }

   private BookmarkItem getEntry(int id) {
      return findEntry(this.bookmarks, id);
   }

   /**
    * Linear scan that returns the first entry with a matching id, or null. Root id -1 matches only
    * an entry that actually carries -1.
    */
   private static BookmarkItem findEntry(Vector entries, int id) {
      int size = entries.size();

      for(int i = 0; i < size; ++i) {
         BookmarkItem entry;
         if((entry = (BookmarkItem)entries.elementAt(i)).id == id) {
            return entry;
         }
      }

      return null;
   }

   /**
    * Builds the "cl" choice: root "/" with value -1, then every folder (flag bit 1) in vector
    * order with its id as the value. The preselected index is the current folder's position, or 0
    * (root). Example: folders A(3) and B(7) with current 7 give [/, A, B] and selection 2.
    */
   private void addFormItems(RequestBuilder builder) {
      Vector options = new Vector();
      options.addElement(RequestBuilder.makeOption("/", "-1", true));
      int size = this.bookmarks.size();
      byte selected = 0;

      for(int i = 0; i < size; ++i) {
         BookmarkItem entry;
         if(((entry = (BookmarkItem)this.bookmarks.elementAt(i)).flags & 1) == 1) {
            options.addElement(RequestBuilder.makeOption(entry.name, String.valueOf(entry.id), false));
            if(entry.id == this.currentFolder) {
               selected = (byte)(options.size() - 1);
            }
         }
      }

      byte[] fieldName = StringUtil.toBytes("cl");
      // The field name "cl" is what the save branch of onCommand parses back into a parent id.
      builder.addChoice(fieldName, fieldName, false, false, -1, -1, selected, options, BrowserCanvas.contentWidth);
   }

   /**
    * Kind 0 is a new bookmark, 1 a new folder, 2 an edit of a bookmark, 3 an edit of a folder, and
    * 4 a new bookmark that also carries "w". The suffix ab, ac, mb or mc ends the page URL and
    * selects the branch of onCommand that reads the form fields n, v, cl, i and w.
    */
   private void openEditor(PageContext page, int kind, byte[] name, byte[] url, int entryId) {
      this.saveSelection();

      try {
         String suffix = null;
         String baseUrl = "ext:lp:lp_favor";
         RequestBuilder builder;
         (builder = RequestBuilder.create(page)).setLevel(2);
         page.styleFlags = 0;
         builder.setAlign((byte)0);
         boolean flagged = false;
         switch(kind) {
         case 4:
            // new bookmark that also carries the "w" field
            flagged = true;
            // Kind 4 falls through into case 0 after becoming 0, so it gets the same heading and
            // the folder chooser.
            kind = 0;
         case 0:
            builder.addHeading("新增书签");
            builder.addText("标题");
            suffix = "ab";
            break;
         case 1:
            builder.addHeading("新增目录");
            builder.addText("新增目录");
            suffix = "ac";
            break;
         case 2:
            builder.addHeading("修改书签");
            builder.addText("标题");
            suffix = "mb";
            break;
         case 3:
            builder.addHeading("修改目录");
            builder.addText("新增目录");
            suffix = "mc";
            break;
         default:
            break;
         }

         page.setUrl(new StringBuffer().append(baseUrl).append(suffix).toString());
         page.contentType = 4;
         page.setPageState(7);
         builder.addBreak();
         byte[] nameField = StringUtil.toBytes("n");
         builder.addInput(nameField, name, nameField, 1, -1, 1024, 0, -1, -1, false, false, false);
         // Only bookmarks have a URL field, and only new bookmarks choose a folder; edits keep
         // their parent.
         if(kind == 0 || kind == 2) {
            builder.addText("路径");
            builder.addBreak();
            byte[] urlField = StringUtil.toBytes("v");
            builder.addInput(urlField, url, urlField, 1, -1, 1024, 0, -1, -1, false, false, false);
            if(kind == 0) {
               builder.addBreak();
               builder.addText("目录");
               builder.addBreak();
               this.addFormItems(builder);
            }
         }

         // Edits carry the entry id in hidden field "i", and the save branch looks it up there.
         if(kind == 2 || kind == 3) {
            byte[] idField = StringUtil.toBytes("i");
            builder.addHidden(idField, StringUtil.toBytes(String.valueOf(entryId)), -1, idField);
         }

         if(flagged) {
            byte[] flagField = StringUtil.toBytes("w");
            builder.addHidden(flagField, StringUtil.toBytes("1"), -1, flagField);
         }

         builder.closeBlock();
         builder.build();
      } catch (Exception e) {
         ;
      }
   }

   private void refresh() {
      this.enterFolder(this.currentFolder);
   }

   /**
    * Walks the parentId chain from folderId up to the root, pushing names, then pops them to build
    * the path. Example: B(7, parent 3) and A(3, parent -1) push B then A, and popping gives
    * "/A/B/". Every folder on the chain must be present in bookmarks.
    */
   private void enterFolder(short folderId) {
      this.currentFolder = folderId;
      short id = this.currentFolder;
      String path = "/";
      Stack names = new Stack();
      BookmarkItem entry = null;

      for(; id != -1; id = entry.parentId) {
         entry = this.getEntry(id);
         names.push(entry.name);
      }

      while(names.size() != 0) {
         String name = (String)names.pop();
         path = new StringBuffer().append(path).append(name).append("/").toString();
      }

      this.currentPath = path;
      this.updateScreen();
   }

   private void updateScreen() {
      // The rebuild goes through openFolder, so the selection is saved and restored, and the
      // commands are reset for the current mode.
      this.openFolder(this.navigator.getCurrentItem(), this.currentPath, this.currentFolder);
      if(this.mode != 2) {
         this.setCommands(this.menuCommand, this.backCommand);
      } else {
         this.setCommands(this.okCommand, this.backCommand);
      }

      this.navigator.requestRedraw(30);
   }

   /**
    * Opens an empty or prefilled editor for kind, swaps in save and cancel commands, and sends a
    * DOWN key to the navigator once the page is built.
    */
   public final void createItem(int kind, String name, String url) {
      byte[] nameBytes = StringUtil.toBytes(name);
      byte[] urlBytes = StringUtil.toBytes(url);
      this.openEditor(this.navigator.getCurrentItem(), kind, nameBytes, urlBytes, -1);
      this.setCommands(this.saveCommand, this.cancelCommand);
      this.navigator.handleKey(Canvas.DOWN, 0);
   }

   /**
    * Maps the selected row through cardIndex to its Card; a negative selection gives null.
    */
   private final Card getSelectedItem() {
      PageContext page;
      short selected;
      return (selected = (page = this.navigator.getCurrentItem()).selected) < 0?null:(Card)page.cards.elementAt(page.cardIndex[selected]);
   }

   private final int getSelectedIndex() {
      return this.navigator.getCurrentItem().selected;
   }

   /**
    * Draws one list row. A selected row gets a filled background in highlightColor and a different
    * text color, folders get a prefix, and titles too wide for the row are cut and given "..".
    */
   public static final void drawItem(Graphics g, PageContext page, int index, int highlightColor) {
      Card card = (Card)page.cards.elementAt(page.cardIndex[index]);
      boolean selected = index == page.selected;
      short x = page.itemX[index];
      int y = page.itemY[index];
      int height = page.itemHeight[index];
      String prefix = "";
      if(selected) {
         GraphicsUtil.saveState(g);
         g.setColor(highlightColor);
         // The background fill adds drawOffsetX and drawOffsetY, while the text call below does
         // not.
         g.fillRect(x + 2 + BrowserCanvas.drawOffsetX, y + BrowserCanvas.drawOffsetY, page.itemWidth[index] - 2, height);
         GraphicsUtil.restoreState(g);
      }

      // Folder rows get a prefix. Rows with card flag 2 get the "back up" label; other folder
      // rows get "[+]".
      if(card.folder == 1) {
         if(StringUtil.hasFlag(card.flags[0], 2)) {
            prefix = "返回上一层";
         } else {
            prefix = "[+]";
         }
      }

      if(selected) {
         g.setColor(16777215);
      } else {
         g.setColor(1869550);
      }

      String title = card.title;
      int width = page.itemWidth[index] - 2;
      int fitted;
      String text;
      // fitLength gives how many characters of the title fit the width for the current font.
      // Example: if only 8 of 12 characters fit, the first 8 are kept and ".." is added.
      if((fitted = StringUtil.fitLength(title, width, StringUtil.fontKey(g.getFont().getStyle(), g.getFont().getSize()))) != card.title.length()) {
         text = StringUtil.appendSuffix(card.title.substring(0, fitted), "..");
      } else {
         text = card.title;
      }

      GraphicsUtil.drawAlignedText(new StringBuffer().append(prefix).append(text).toString(), x + 2, y, page.itemWidth[index] - 2, height, 1, 2, true, g);
   }

   /**
    * The command is matched by identity in a fixed order. Anything unmatched is passed on to the
    * navigator.
    */
   public final void onCommand(Command command) {
      if(command == null) {
         return;
      }

      if(command == this.menuCommand) {
         this.navigator.mainMenu.show(this.navigator);
         this.navigator.requestRedraw(30);
         return;
      }

      // Back first closes an open main menu (state 1), then moves up one folder, and only at the
      // root closes the screen.
      if(command == this.backCommand) {
         if(this.navigator.mainMenu != null && this.navigator.mainMenu.state == 1) {
            this.navigator.mainMenu.close();
            this.navigator.requestRedraw(30);
            return;
         }

         if(this.currentFolder != -1) {
            this.enterFolder(this.getEntry(this.currentFolder).parentId);
            return;
         }

         this.navigator.dispose();
         this.host.requestRepaint();
         return;
      }

      if(command == this.saveCommand) {
         PageContext page;
         Hashtable params = StringUtil.parseParams(page = this.navigator.getCurrentItem());
         BookmarkItem item = new BookmarkItem();
         // The page URL tells which editor produced the form; each suffix pairs with a case in
         // openEditor.
         if(page.url.equals("ext:lp:lp_favorab")) {
            String name = (String)params.get("n");
            String url = (String)params.get("v");
            Object flag = params.get("w");
            int folderId = -1;

            try {
               folderId = Integer.parseInt((String)params.get("cl"));
            } catch (Exception e) {
               ;
            }

            if(StringUtil.isEmpty(name) || StringUtil.isEmpty(url)) {
               return;
            }

            item.name = StringUtil.unescape(name);
            item.url = StringUtil.unescape(url);
            // Flag 4 marks a bookmark. Bit 0x10 is set when "w" was sent, and openSelected then
            // opens the bookmark with target 1 instead of -1.
            item.flags = 4;
            if(flag != null) {
               item.flags |= 0x10;
            }

            ++this.nextId;
            item.id = this.nextId;
            item.parentId = (short)folderId;
            this.addEntry(item);
         } else if(page.url.equals("ext:lp:lp_favorac")) {
            String name;
            if((name = (String)params.get("n")) == null || name.length() == 0) {
               return;
            }

            item.name = StringUtil.unescape(name);
            // Folders store an empty URL because writeData's writeUTF needs a non-null string.
            // Flags 5 is the bookmark bit 4 plus the folder bit 1.
            item.url = "";
            item.flags = 5;
            ++this.nextId;
            item.id = this.nextId;
            // A new folder always goes into the folder being shown, unlike a bookmark, which takes
            // its parent from the chooser.
            item.parentId = this.currentFolder;
            this.addEntry(item);
         } else if(page.url.equals("ext:lp:lp_favormb")) {
            String name = (String)params.get("n");
            String url = (String)params.get("v");
            if(name == null || name.length() == 0 || url == null || url.length() == 0) {
               return;
            }

            BookmarkItem entry;
            (entry = this.getEntry(Integer.parseInt((String)params.get("i")))).name = StringUtil.unescape(name);
            entry.url = StringUtil.unescape(url);
            this.save();
         } else if(page.url.equals("ext:lp:lp_favormc")) {
            String name;
            if((name = (String)params.get("n")) == null || name.length() == 0) {
               return;
            }

            this.getEntry(Integer.parseInt((String)params.get("i"))).name = StringUtil.unescape(name);
            this.save();
         }

         // After saving, mode 2 closes the screen instead of returning to the list.
         if(this.mode != 2) {
            this.refresh();
            return;
         }

         this.navigator.dispose();
         this.host.requestRepaint();
         return;
      }

      if(command == this.cancelCommand) {
         if(this.mode != 2) {
            this.refresh();
            return;
         }

         this.navigator.dispose();
         this.host.requestRepaint();
         return;
      }

      if(command == this.okCommand) {
         this.openSelected();
         return;
      }

      if(command != null) {
         this.navigator.onCommand(command);
      }

   }

   public final void onAction(byte action) {
      this.doAction(action);
   }

   /**
    * Codes 11–13 act on the selected row; 4, 5, 21 and 22 come from the manage menu; 31 and 32 are
    * passed to the host as 11 and 12.
    */
   public final void doAction(byte action) {
      switch(action) {
      case 1:
         this.handleKey(Canvas.FIRE);
         return;
      case 4:
         // Walks backwards so that removing an element does not shift entries not yet visited.
         // Hidden entries (flag bit 8) survive.
         for(int i = this.bookmarks.size() - 1; i >= 0; --i) {
            if(!isHidden((BookmarkItem)this.bookmarks.elementAt(i))) {
               this.bookmarks.removeElementAt(i);
            }
         }

         this.save();
         this.enterFolder((short)-1);
         return;
      case 5:
         this.navigator.dispose();
         // Closes the screen before asking the host to open "u:bsc".
         this.host.openUrl("u:bsc");
         return;
      case 11:
         if(this.getSelectedIndex() >= 0) {
            try {
               Card card;
               // The ".." row (card flag 2) cannot be edited.
               if((card = this.getSelectedItem()) == null || StringUtil.hasFlag(card.flags[0], 2)) {
                  return;
               }

               // A bookmark (folder 0) gives kind 2 (edit bookmark), a folder (1) gives kind 3 (edit
               // folder).
               int kind = card.folder + 2;
               byte[] title = StringUtil.toBytes(card.title);
               byte[] data = card.urlBytes;
               PageContext page = this.navigator.getCurrentItem();
               BookmarkItem entry;
               // Hidden entries and entries with flag bit 2 are not editable either.
               if((entry = this.getEntry(card.id)) == null || isHidden(entry) || StringUtil.hasFlag(entry.flags, 2)) {
                  return;
               }

               this.openEditor(page, kind, title, data, card.id);
               this.setCommands(this.saveCommand, this.cancelCommand);
               this.navigator.handleKey(Canvas.DOWN, 0);
               return;
            } catch (Exception e) {
               return;
            }
         }
         break;
      case 12:
         if(this.getSelectedIndex() >= 0) {
            Card card;
            // The ".." row is skipped, but the list is rebuilt either way.
            if((card = this.getSelectedItem()) != null && !StringUtil.hasFlag(card.flags[0], 2)) {
               this.deleteEntry(card.id);
               this.save();
            }

            this.refresh();
            return;
         }
         break;
      case 13: {
         Card card;
         // Flags 3 belong to the ".." row, so it cannot be moved.
         if((card = this.getSelectedItem()) != null && card.flags[0] != 3) {
            // move the selected entry to the top of the list
            BookmarkItem entry = this.getEntry(card.id);
            // removeElement is false for a null or absent entry; then nothing is saved and the
            // switch ends.
            if(this.bookmarks.removeElement(entry)) {
               this.bookmarks.insertElementAt(entry, 0);
               this.save();
               this.updateScreen();
               return;
            }
            break;
         }
         return;
      }
      case 21:
         this.createItem(0, null, null);
         return;
      case 22:
         this.createItem(1, null, null);
         return;
      case 31:
         this.host.doAction((byte)11);
         return;
      case 32:
         this.host.doAction((byte)12);
         break;
      default:
         break;
      }

   }

   /**
    * The new entry goes at the end of the list and is written to storage at once.
    */
   private void addEntry(BookmarkItem entry) {
      this.bookmarks.addElement(entry);
      this.save();
   }

   /**
    * Deletes depth first. Children are copied into an array before recursing because each
    * recursive call shrinks bookmarks. Hidden entries and entries with flag bit 2 are kept, along
    * with everything under them.
    */
   private final void deleteEntry(int id) {
      BookmarkItem entry;
      if((entry = this.getEntry(id)) != null && !isHidden(entry) && !StringUtil.hasFlag(entry.flags, 2)) {
         int size = this.bookmarks.size();
         Vector children = new Vector();

         for(int i = 0; i < size; ++i) {
            BookmarkItem child;
            if((child = (BookmarkItem)this.bookmarks.elementAt(i)).parentId == id) {
               children.addElement(child);
            }
         }

         BookmarkItem[] childArray = new BookmarkItem[children.size()];
         children.copyInto(childArray);
         if(childArray.length > 0) {
            for(int i = 0; i < childArray.length; ++i) {
               this.deleteEntry(childArray[i].id);
            }
         }

         this.bookmarks.removeElement(entry);
      }

   }

   /**
    * A null entry counts as not hidden.
    */
   private static final boolean isHidden(BookmarkItem entry) {
      return entry == null?false:StringUtil.hasFlag(entry.flags, 8);
   }

   /**
    * An open main menu takes every key. Otherwise -8 deletes the selected list row, -7 and -6 run
    * the navigator's right and left commands, and keys that are not handled go to dispatchKey.
    */
   public final void handleKey(int key) {
      ListMenu menu;
      if((menu = this.navigator.mainMenu) != null && menu.state == 1) {
         menu.handleKey(key);
      } else {
         boolean forward = false;
         switch(key) {
         case -8: {
            PageContext page;
            short selected;
            boolean handled;
            if((selected = (page = this.navigator.getCurrentItem()).selected) < 0) {
               handled = false;
            } else if(page.itemType[selected] != -120) {
               handled = false;
            } else {
               this.doAction((byte)12);
               handled = true;
            }

            forward = !handled;
            this.navigator.requestRedraw(30);
            break;
         }
         case -7:
            this.onCommand(this.navigator.rightCommand);
            break;
         case -6:
            this.onCommand(this.navigator.leftCommand);
            break;
         // FIRE and the 5 key open the selected row. If there is no row to open, the key is forwarded.
         case Canvas.FIRE:
         case Canvas.KEY_NUM5:
            forward = !this.openSelected();
            break;
         default:
            forward = true;
         }

         if(forward) {
            this.navigator.dispatchKey(key, 0);
         }

      }
   }

   /**
    * Returns false when no row is selected or the row's type is not -120; any other row returns
    * true. Subtype 1 enters the folder given by the card id, and subtype 0 opens the bookmark's
    * URL and closes the screen.
    */
   private boolean openSelected() {
      PageContext page;
      short selected;
      if((selected = (page = this.navigator.getCurrentItem()).selected) < 0) {
         return false;
      } else if(page.itemType[selected] != -120) {
         return false;
      } else {
         byte action = page.itemSubtype[selected];
         Card card = (Card)page.cards.elementAt(page.cardIndex[selected]);
         if(action == 1) {
            this.enterFolder((short)card.id);
         } else if(action == 0) {
            short id = (short)card.id;
            BookmarkItem entry;
            int target = StringUtil.hasFlag((entry = this.getEntry(id)).flags, 16) ? 1 : -1;
            // Outside mode 2 the URL is opened with target 1 or -1 from flag bit 16. In mode 2 it
            // always uses target 1, and only when the URL is non-empty and StringUtil.canOpenLinks
            // is set.
            if(this.mode != 2) {
               this.host.openUrlInTab(entry.url, null, (byte)target);
            } else if(entry.url != null && entry.url.length() > 0 && StringUtil.canOpenLinks) {
               this.host.openUrlInTab(entry.url, null, (byte)1);
            }

            this.navigator.dispose();
            this.host.requestRepaint();
         }

         return true;
      }
   }

   private void save() {
      persist(this.bookmarks, this.nextId);
   }

   /**
    * There is exactly one retry, and its result is not acted on.
    */
   private static void persist(Vector entries, int nextId) {
      if(!writeData(entries, nextId)) {
         // free storage space and retry once
         WebClient.instance.freeSpace(122880);
         writeData(entries, nextId);
      }

   }

   /**
    * Record layout: int count, short nextId, then for each entry a short id, short parentId, byte
    * flags, UTF name and UTF url. Any Throwable, including a null name or URL in writeUTF, gives
    * false.
    */
   private static boolean writeData(Vector entries, int nextId) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      int size = entries.size();

      try {
         out.writeInt(size);
         out.writeShort(nextId);

         for(int i = 0; i < size; ++i) {
            BookmarkItem entry = (BookmarkItem)entries.elementAt(i);
            out.writeShort(entry.id);
            out.writeShort(entry.parentId);
            out.writeByte(entry.flags);
            out.writeUTF(entry.name);
            out.writeUTF(entry.url);
         }

         StringUtil.saveData("favo", bytes.toByteArray());
      } catch (Throwable e) {
         return false;
      } finally {
         try {
            out.close();
            bytes.close();
         } catch (Exception e) {
            ;
         }

      }

      return true;
   }

   /**
    * Skips one leading byte, then reads the layout writeData writes. If reading fails partway,
    * entries read so far stay in the vector and the nextId already read is returned. Example: a
    * record cut inside entry 3 leaves entries 1 and 2. Returns 0 when nothing is stored.
    */
   private static short loadEntries(Vector entries) {
      byte[] data;
      if((data = StringUtil.loadData("favo")) == null) {
         return 0;
      }

      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);
      short nextId = 0;

      try {
         in.skip(1L);
         int count = in.readInt();
         nextId = in.readShort();
         entries.removeAllElements();

         for(int i = 0; i < count; ++i) {
            BookmarkItem entry;
            (entry = new BookmarkItem()).id = in.readShort();
            entry.parentId = in.readShort();
            entry.flags = in.readByte();
            entry.name = in.readUTF();
            entry.url = in.readUTF();
            entries.addElement(entry);
         }
      } catch (Exception e) {
         try {
            in.close();
            bytes.close();
         } catch (Exception closeError) {
            ;
         }

         return nextId;
      } catch (Throwable e) {
         try {
            in.close();
            bytes.close();
         } catch (Exception closeError) {
            ;
         }

         return nextId;
      }

      try {
         in.close();
         bytes.close();
      } catch (Exception e) {
         ;
      }

      return nextId;
   }

   /**
    * Lines collect in the static queue until importLines consumes them.
    */
   public static void addLine(String line) {
      if(pendingLines == null) {
         pendingLines = new Vector();
      }

      pendingLines.addElement(line);
   }

   // Lines have the form "name|parent folder|url"; pass 0 takes only folders, pass 1 the rest.
   private static short parseLines(String[] lines, Hashtable folders, Vector entries, short nextId, int pass) {
      for(int i = 0; i < lines.length; ++i) {
         String line = lines[i];
         // Pass 0 handles lines whose URL part is empty and registers each of them by name as a
         // folder. Pass 1 takes every line still non-null. Each line used is nulled so that the
         // other pass skips it.
         if(pass != 1 || line != null) {
            int separator = line.indexOf("|");
            String name = line.substring(0, separator).trim();
            String rest = line.substring(separator + 1, line.length());
            int secondSeparator = rest.indexOf("|");
            // Without a second "|", there is no parent and the rest is the URL. Example: "Work|"
            // gives name "Work", no parent and an empty URL, so it is a folder. "a|Work|u" gives a
            // bookmark under Work.
            String parentName = secondSeparator == -1?null:rest.substring(0, secondSeparator).trim();
            String url = rest.substring(secondSeparator + 1);
            if(pass != 0 || url == null || url.length() <= 0) {
               BookmarkItem entry = new BookmarkItem();
               ++nextId;
               entry.id = nextId;
               entry.name = StringUtil.unescape(name);
               if(url != null && url.length() > 0) {
                  entry.url = StringUtil.unescape(url);
                  entry.flags = 4;
               } else {
                  entry.url = "";
                  entry.flags = 5;
                  folders.put(entry.name, new Integer(entry.id));
               }

               Object folderId;
               // Parents resolve only to folders already registered. A folder whose parent folder
               // appears on a later line keeps an unset parentId, and a duplicate folder name maps
               // to the last such folder parsed.
               if(parentName != null && parentName.length() != 0 && (folderId = folders.get(parentName)) != null) {
                  entry.parentId = ((Integer)folderId).shortValue();
               }

               entries.addElement(entry);
               lines[i] = null;
            }
         }
      }

      return nextId;
   }

   /**
    * Replaces the stored bookmarks entirely with the parsed ones, numbering ids from 1. The queue
    * is emptied before parsing, so a failed import is not retried, and errors are dropped.
    */
   public static void importLines() {
      try {
         if(pendingLines != null) {
            Vector entries = new Vector();
            Hashtable folders = new Hashtable();
            String[] lines = new String[pendingLines.size()];
            pendingLines.copyInto(lines);
            pendingLines.removeAllElements();
            pendingLines = null;
            short nextId = parseLines(lines, folders, entries, (short)0, 0);
            nextId = parseLines(lines, folders, entries, nextId, 1);
            persist(entries, nextId);
            entries.removeAllElements();
            folders.clear();
         }
      } catch (Throwable e) {
         ;
      }

   }

   /**
    * Reads storage directly, so it works without a screen. Returns null when nothing is stored.
    * Otherwise it gives a header record followed by "name|parentName|url" for each entry that is
    * not hidden, each record ended by a backtick; the parent name is empty when no parent is
    * found.
    */
   public static final String exportBookmarks() {
      Vector entries = new Vector();
      loadEntries(entries);
      if(entries.size() == 0) {
         return null;
      } else {
         StringBuffer buffer = new StringBuffer("网站名称|上级目录|URL`");

         for(int i = 0; i < entries.size(); ++i) {
            BookmarkItem entry;
            if(!isHidden(entry = (BookmarkItem)entries.elementAt(i))) {
               buffer.append(entry.name).append("|");
               BookmarkItem parent;
               if((parent = findEntry(entries, entry.parentId)) != null) {
                  buffer.append(parent.name);
               }

               buffer.append("|");
               buffer.append(entry.url).append("`");
            }
         }

         return buffer.toString();
      }
   }
}
