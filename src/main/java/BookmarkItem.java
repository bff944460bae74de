/** A tree node: a menu entry, a bookmark or folder, a history entry or the stored navigation item. */
public class BookmarkItem {
   public BookmarkItem parent;
   public BookmarkItem child;
   public BookmarkItem next;
   public BookmarkItem prev;
   public String label;
   public int value;
   public byte action;
   public short x = -1;
   public short y = -1;
   public short width = -1;
   public short height = -1;
   public byte paged;
   public short id;
   public short parentId = -1;
   public byte flags;
   public String name;
   /**
    * url starts as an empty string rather than null, so PageView.parse can call url.equals on any
    * saved item.
    */
   public String url = "";
   public byte type;
   public String title;
   public Object data;
}
