/*
 * Drives the browser's full-screen canvas: it keeps a Vector of tab screens (MenuScreen) and the
 * current index, turns key, pointer and command events into actions on the current screen, and
 * starts page loads through PageView. loadConfig must run once after the constructor to restore
 * saved lists, build the menus and open the first tab. openUrl, openUrlInTab and openUrlInPage all
 * lead to navigate, which handles tel:, ext: and in-page anchor links itself and otherwise
 * attaches a PageView to the target tab. paint redraws only the regions flagged in dirtyFlags,
 * then replays any pending held-key action. Layout metrics and history lists are static fields
 * shared with other classes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Acts as the command listener for itself and for every TextBox and List it puts on the display,
 * so commandAction tells those dialogs apart by the Displayable's type and by which Command
 * instance fired.
 */
public final class BrowserCanvas extends Canvas implements CommandListener {
   private WebClient client = null;
   public Display display = null;
   /**
    * Holds MenuScreen tabs in display order; addTab refuses a fifteenth tab and closeTab never
    * removes the only remaining one, so after loadConfig the Vector holds between one and fourteen
    * screens.
    */
   private Vector tabs = new Vector(4);
   /**
    * Stays -1 until the first foreground tab is added; getCurrentTab returns null whenever this is
    * outside the Vector's range, and both paths that remove tabs clamp it back inside afterwards.
    */
   private int currentTabIndex = -1;
   public int defaultFont;
   public int smallFont;
   public static int toolbarHeight;
   /**
    * Set by updateScreenMode from touch support and the full-screen setting: 0 keys windowed, 2
    * keys full screen, 1 touch full screen, 4 touch windowed. recalcLayout gives mode 2 an empty
    * toolbar band and paint skips drawing the bar in that mode.
    */
   public byte layoutMode = 0;
   /**
    * Replaced in the constructor by a width chosen from screen size and touch support;
    * contentWidth is the screen width minus this, and the pointer code treats the strip beside it
    * as the scrollbar drag zone.
    */
   public static byte scrollbarWidth = 4;
   public boolean nightMode = false;
   /**
    * Switched between two fixed values by the night and day mode actions (-102 and -101), and used
    * to blank the scrollbar track when a page is shorter than its view.
    */
   public static int backgroundColor = 16316671;
   public boolean hasMultipleTabs = false;
   public ListMenu mainMenu = null;
   public ListMenu windowMenu = null;
   public ListMenu linkMenu = null;
   public ListMenu imageMenu = null;
   private ListMenu shortcutMenu = null;
   private static PageContext blankPage = null;
   /**
    * BookmarkItem visits, oldest first; addToHistory keeps at most five, saveHistory writes them
    * out and loadConfig reads them back.
    */
   public static Vector historyEntries = new Vector(8);
   /**
    * Copied texts, newest first, at most ten; the clipboard list dialogs show them in this order,
    * so a list row index is also the Vector index.
    */
   private static Vector clipboardEntries = new Vector(6);
   /**
    * Typed URLs, most recent first, at most six and without duplicates, maintained by the URL
    * dialog's OK branch in commandAction.
    */
   private static Vector inputHistory = new Vector(6);
   /**
    * Used as the initial text of the URL dialog and reset to empty when visit history is cleared.
    */
   public static String lastUrl = "";
   public SessionStore sessionStore = new SessionStore();
   /**
    * Remembers the Displayable to return to when a nested dialog closes: commandAction pushes the
    * TextBox or List before showing the clipboard, input-history or editor dialog, and that
    * dialog's OK or return command pops it.
    */
   private Stack dialogStack = new Stack();
   public static String channelId = null;
   public static boolean channelEnabled = false;
   /**
    * Built on first use by getStartPage and reused by every tab that shows the start page.
    */
   private PageContext startPage = null;
   private Image[] imageCache = new Image[8];
   /**
    * Keyed image store created by cacheImage on first use; emptied on every tab switch and as the
    * first step of memory release.
    */
   private Hashtable imageTable;
   /**
    * Several commands share a label and type, but commandAction compares Command objects by
    * identity, so each needs its own instance for the handler to know which dialog and which
    * button fired it.
    */
   Command menuCommand = new Command("菜单", Command.OK, 1);
   Command closeMenuCommand = new Command("取消", Command.OK, 1);
   Command cancelLoadCommand = new Command("取消", Command.OK, 1);
   Command saveCommand = new Command("保存", Command.OK, 1);
   Command cancelInputCommand = new Command("取消", Command.OK, 1);
   Command backCommand = new Command("后退", Command.OK, 1);
   Command okCommand = new Command("确定", Command.OK, 1);
   Command inputOkCommand = new Command("确定", Command.OK, 1);
   private Command urlOkCommand = new Command("确定", Command.OK, 1);
   private Command zoomOkCommand = new Command("确定", Command.OK, 1);
   private Command copyOkCommand = new Command("确定", Command.OK, 1);
   private Command clearOkCommand = new Command("确定", Command.OK, 1);
   private Command inputHistoryCommand = new Command("输入历史", Command.OK, 5);
   Command copyCommand = new Command("复制", Command.OK, 3);
   Command clearCommand = new Command("清空", Command.OK, 3);
   Command pasteCommand = new Command("粘贴", Command.OK, 3);
   Command dialogCancelCommand = new Command("取消", Command.CANCEL, 99);
   private Command pasteOkCommand = new Command("确定", Command.OK, 1);
   private Command deleteCommand = new Command("删除", Command.OK, 2);
   private Command deleteAllCommand = new Command("删除全部", Command.OK, 4);
   private Command returnCommand = new Command("返回", Command.CANCEL, 5);
   private Command editCommand = new Command("编辑", Command.OK, 1);
   private Command editOkCommand = new Command("确定", Command.OK, 1);
   private Command editBackCommand = new Command("返回", Command.CANCEL, 1);
   private Command historyOkCommand = new Command("确定", Command.OK, 1);
   public static int drawOffsetY;
   public static int drawOffsetX;
   /**
    * Background loader that queueLoad creates on demand; its args array holds the job queue Vector
    * at index 0 and this canvas at index 1.
    */
   private BrowserTask loaderTask = null;
   private Thread loaderThread = null;
   /**
    * Key code that paint replays while actionState is non-zero.
    */
   private int pendingAction = 0;
   /**
    * 0 when idle, 1 when a key arrived while another action was pending, 2 while a held key
    * repeats; paint replays pendingAction in mode 1 for state 2 and in mode 0 for state 1.
    */
   public byte actionState = 0;
   /**
    * Incremented by every setAction call.
    */
   private int actionCounter = 0;
   /**
    * 1 normally; 2 after a press cancelled a pending action, which keeps that press from starting
    * the emulated repeat timer until keyReleased sets 1 again; 3 after a platform repeat event.
    */
   private byte keyState = 1;
   /**
    * Runs the emulated key repeat: keyPressed schedules a BrowserTask one second after the press,
    * and a release, showNotify or another press cancels it.
    */
   private Timer repeatTimer = null;
   private int lastKeyCode = 0;
   /**
    * When ensureMemory gives up, these record the moment so that calls within the next five
    * seconds return false at once instead of running the release steps again.
    */
   private long lowMemoryTime = 0L;
   private boolean lowMemory;
   /**
    * Reused buffer that nextProgress fills with dots and spaces.
    */
   private char[] progressChars = new char[3];
   private byte progressIndex = 0;
   /**
    * Bits 2 page, 4 tab strip, 8 toolbar and 16 menus; paint takes and clears the value on entry
    * and treats 0 as a request to draw everything.
    */
   public int dirtyFlags = 0;
   /**
    * Where the current touch began and where the last drag step ended; pointerDragged scrolls by
    * the difference from the last step, and pointerReleased compares the end point with the press
    * to tell taps from swipes.
    */
   private short pressX = 0;
   private short pressY = 0;
   private short lastDragX = 0;
   private short lastDragY = 0;
   /**
    * Limits drag scrolling to one step every 40 ms.
    */
   private long lastDragTime = 0L;
   /**
    * Screen geometry written by recalcLayout and read by the pointer and paint code and by other
    * classes.
    */
   public static int screenWidth = 0;
   public static int screenHeight = 0;
   public static int contentWidth = 0;
   public static int listHeight = 0;
   public static int listTop = 0;
   /**
    * Each bounds pair holds a top and a bottom pixel row; a pair of equal values is an empty band.
    */
   private static int[] headerBounds = new int[]{0, 0};
   public static int[] tabBarBounds = new int[]{0, 0};
   public static int[] toolbarBounds = new int[]{0, 0};
   public static String titleText = "";
   public static String statusText = "";
   public static String hintText = "";
   public static String errorText = "";
   public static String defaultHome = PageView.defaultUrls[1];
   /**
    * Bit 1 is set for pointer or touch input and bit 4 when the display has two or fewer alpha
    * levels, which hasNoAlpha reports.
    */
   public static short platformFlags = 0;
   public static String versionString;
   /**
    * Counter persisted by saveHistory and reset by the clear-records dialog.
    */
   public static int trafficBytes = 0;
   public static String lastTitle = "";
   public static String lastPath = "";
   public static String lastCookie = "";
   public static byte colorMode = 0;
   public static String versionCode = "71";

   /**
    * Switches to full screen before measuring, because getWidth and getHeight report the area of
    * the current mode; the measured size then picks the scrollbar width, layout mode and layout
    * bands.
    */
   public BrowserCanvas(WebClient client) {
      this.client = client;
      this.display = WebClient.display;
      this.setFullScreenMode(true);
      this.setCommandListener(this);
      this.requestRepaint();
      if (this.hasPointerEvents() || StringUtil.touchEnabled) {
         platformFlags = (short)(platformFlags | 1);
      }

      if (this.display.numAlphaLevels() <= 2) {
         platformFlags = (short)(platformFlags | 4);
      }

      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      // Small screens get a narrow scrollbar: 128x160 with keys gives 3 pixels and 176x208 with
      // touch gives 7; larger screens get 8 with pointer or touch input and 4 without.
      if (screenWidth <= 128 && screenHeight <= 160) {
         scrollbarWidth = (byte)(StringUtil.touchEnabled ? 6 : 3);
      } else if (screenWidth <= 176 && screenHeight <= 220) {
         scrollbarWidth = (byte)(StringUtil.touchEnabled ? 7 : 3);
      } else {
         scrollbarWidth = (byte)(!this.hasPointerEvents() && !StringUtil.touchEnabled ? 4 : 8);
      }

      // updateScreenMode has to run before recalcLayout, which reads the font it copies for the
      // toolbar height and switches on the layout mode it sets.
      this.updateScreenMode();
      this.recalcLayout();
      setLayoutSizes();
   }

   /**
    * Must run once after construction and before use: it restores the saved lists, builds every
    * menu, creates the shared blank page and the first tab, then either starts an update check or
    * reports event 4 to the controller. Any exception ends it quietly.
    */
   public final void loadConfig(boolean forceUpdate) {
      try {
         channelId = this.client.getAppProperty("m_ch");
         // channelEnabled is true only when the "m_ch" application property is present and
         // non-empty.
         channelEnabled = StringUtil.isNotEmpty(channelId);
         ByteArrayInputStream byteStream = null;
         DataInputStream in = null;

         // Reads the layout that saveHistory writes, in the same order: one skipped byte, history
         // items, traffic bytes, clipboard, input history, then PageView state. Any read error ends
         // the load quietly and leaves whatever was read so far.
         try {
            byte[] data = StringUtil.loadData();
            byteStream = new ByteArrayInputStream(data);
            in = new DataInputStream(byteStream);
            // Each list is emptied just before its own section is read, so a read that fails
            // midway leaves the earlier lists restored and the later ones as they were before the
            // call.
            historyEntries.removeAllElements();
            in.skip(1L);
            // Counts are single signed bytes; the caps of five, ten and six entries kept elsewhere
            // keep them well under 128.
            byte historyCount = in.readByte();

            for(int i = 0; i < historyCount; ++i) {
               BookmarkItem item = new BookmarkItem();
               item.type = in.readByte();
               item.title = in.readUTF();
               item.url = in.readUTF();
               historyEntries.addElement(item);
            }

            trafficBytes = in.readInt();
            clipboardEntries.removeAllElements();
            byte clipboardCount = in.readByte();

            for(int i = 0; i < clipboardCount; ++i) {
               clipboardEntries.addElement(in.readUTF());
            }

            inputHistory.removeAllElements();
            byte inputCount = in.readByte();

            for(int i = 0; i < inputCount; ++i) {
               inputHistory.addElement(in.readUTF());
            }

            PageView.loadState(in);
         } catch (Exception e) {
         } finally {
            try {
               if (in != null) {
                  in.close();
               }

               if (byteStream != null) {
                  byteStream.close();
               }
            } catch (Exception e) {
            }
         }

         // Entries added with type 0 and no parent are submenu headers, and later items name one
         // of them as parent; the byte codes on the other items are the action numbers handled by
         // dispatchAction, such as 1 for the start page and -127 for exit.
         this.mainMenu = new ListMenu(this);
         BookmarkItem openMenu = this.mainMenu.addItem("打开", (byte)0, null);
         BookmarkItem navigateMenu = this.mainMenu.addItem("导航", (byte)0, null);
         BookmarkItem windowItems = this.mainMenu.addItem("窗口", (byte)0, null);
         BookmarkItem toolsMenu = this.mainMenu.addItem("工具", (byte)0, null);
         BookmarkItem settingsMenu = this.mainMenu.addItem("设置", (byte)0, null);
         this.mainMenu.addItem("退出", (byte)-127, null);
         this.mainMenu.addItem("主页(0)", (byte)1, openMenu);
         this.mainMenu.addItem("网址(#+0)", (byte)2, openMenu);
         this.mainMenu.addItem("书签(#+2)", (byte)4, openMenu);
         this.mainMenu.addItem("历史", (byte)8, openMenu);
         this.mainMenu.addItem("帮助", (byte)7, openMenu);
         this.mainMenu.addItem("前进(9)", (byte)11, navigateMenu);
         this.mainMenu.addItem("后退(7)", (byte)12, navigateMenu);
         this.mainMenu.addItem("刷新(*)", (byte)14, navigateMenu);
         this.mainMenu.addItem("加入书签(#+4)", (byte)13, navigateMenu);
         this.mainMenu.addItem("快捷菜单(1)", (byte)102, navigateMenu);
         this.mainMenu.addItem("切换(3)", (byte)21, windowItems);
         this.mainMenu.addItem("新建窗口", (byte)23, windowItems);
         this.mainMenu.addItem("后台打开", (byte)28, windowItems);
         this.mainMenu.addItem("关闭窗口(#+6)", (byte)24, windowItems);
         this.mainMenu.addItem("关闭其它(#+5)", (byte)25, windowItems);
         this.mainMenu.addItem("复制(#+8)", (byte)30, toolsMenu);
         this.mainMenu.addItem("放大图片", (byte)36, toolsMenu);
         this.mainMenu.addItem("下载图片", (byte)46, toolsMenu);
         this.mainMenu.addItem("剪贴板", (byte)38, toolsMenu);
         this.mainMenu.addItem("清除记录", (byte)34, toolsMenu);
         this.mainMenu.addItem("页面属性", (byte)33, toolsMenu);
         this.mainMenu.addItem("系统设置", (byte)-100, settingsMenu);
         this.mainMenu.addItem("白天模式", (byte)-101, settingsMenu);
         this.mainMenu.addItem("夜间模式", (byte)-102, settingsMenu);
         this.mainMenu.addItem("恢复默认", (byte)52, settingsMenu);
         // The window, link and image context menus are filled from lists of action codes;
         // addMenuItems adds only the codes it has a label for and passes over the rest.
         this.windowMenu = new ListMenu(6, 1, this);
         addMenuItems(this.windowMenu, new int[]{23, 24, 13, 33});
         this.linkMenu = new ListMenu(8, 1, this);
         addMenuItems(this.linkMenu, new int[]{28, 24, 30, 22, 47, 13, 33});
         this.imageMenu = new ListMenu(8, 1, this);
         addMenuItems(this.imageMenu, new int[]{36, 46, 61, 28, 22, 24, 13, 33});
         // The quick menu's entries carry the codes -1001 to -1012, one for each key label from 0
         // to 9, * and #.
         this.shortcutMenu = new ListMenu(12, -125, this, true);
         this.shortcutMenu.addShortcut("0.自输网址", -1001, (byte)0, null);
         this.shortcutMenu.addShortcut("1.窗口-新建后台", -1002, (byte)0, null);
         this.shortcutMenu.addShortcut("2.书签", -1003, (byte)0, null);
         this.shortcutMenu.addShortcut("3.窗口-上一个", -1004, (byte)0, null);
         this.shortcutMenu.addShortcut("4.加入书签", -1005, (byte)0, null);
         this.shortcutMenu.addShortcut("5.窗口-关闭其它", -1006, (byte)0, null);
         this.shortcutMenu.addShortcut("6.窗口-关闭当前", -1007, (byte)0, null);
         this.shortcutMenu.addShortcut("7.打开预读链接", -1008, (byte)0, null);
         this.shortcutMenu.addShortcut("8.复制", -1009, (byte)0, null);
         this.shortcutMenu.addShortcut("9.页首/页尾", -1010, (byte)0, null);
         this.shortcutMenu.addShortcut("*.无图/标准", -1011, (byte)0, null);
         this.shortcutMenu.addShortcut("#.切换全屏", -1012, (byte)0, null);
         // blankPage is static, so it is built once and shared by every mode 0 tab; it holds a
         // single empty block with contentType 4.
         if (blankPage == null) {
            blankPage = new PageContext();
            blankPage.setMode(1);
            blankPage.setUrl("ext:wt");
            blankPage.contentType = 4;

            try {
               RequestBuilder builder = RequestBuilder.create(blankPage);
               builder.setLevel(0);
               builder.setAlign((byte)0);
               builder.closeBlock();
               builder.build();
            } catch (Exception e) {
            }
         }

         StringUtil.initialize();
         // The first tab uses mode 3, which rebuilds the start page, and is a foreground tab, so
         // currentTabIndex becomes 0.
         this.addTab((byte)3, null, null, (byte)-1, (byte)0);
         // A forced call or a first run (run count zero or less) starts the update check and
         // returns without sending event 4, unless the controller is in mode -1.
         if ((forceUpdate || StringUtil.getRunCount() <= 0) && this.client != null && this.client.controller.mode != -1) {
            this.checkUpdate(true);
            return;
         }

         this.notifyClient(4);
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Runs when the canvas returns to the display: any pending held-key action and its repeat timer
    * are dropped, since the key release may have gone to another screen, and everything is
    * redrawn.
    */
   protected final void showNotify() {
      try {
         this.actionState = 0;
         this.cancelTimer();
         this.requestRepaint();
      } catch (Throwable t) {
      }

   }

   protected final void sizeChanged(int width, int height) {
      // Ignores calls that report the current size or a non-positive one; recalcLayout rereads
      // getWidth and getHeight instead of using these arguments.
      if (width != screenWidth || height != screenHeight) {
         if (width > 0 && height > 0) {
            this.recalcLayout();
            setLayoutSizes();
         }
      }
   }

   public final void notifyClient(int event) {
      if (this.client != null && this.client.controller != null) {
         this.client.controller.handleEvent(event);
      }
   }

   public final boolean checkUpdateIfDue() {
      return this.checkUpdate(false);
   }

   /**
    * Queries at most once per 86400000 ms (one day) unless forced, recording the time before the
    * request; the query goes through navigate with no screen, source 5 and the cd_query command
    * path.
    */
   private boolean checkUpdate(boolean force) {
      if (System.currentTimeMillis() - StringUtil.lastUpdateCheck > 86400000L || force) {
         StringUtil.lastUpdateCheck = System.currentTimeMillis();
         this.navigate(null, "command/command=null?ctype=cd_query", null, 0, null, 5, -1);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Parses a stored page body, skipping its first four bytes, through WmlStreamParser into page;
    * returns false only when parsing throws, so null data counts as success and leaves page
    * unchanged.
    */
   private final boolean parseStoredPage(PageContext page, byte[] data, MenuScreen screen, int unused) {
      try {
         if (data != null) {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data, 4, data.length - 4);
            DataInputStream in = new DataInputStream(byteStream);
            LimitedInputStream limited = new LimitedInputStream((byte)0, byteStream);
            WmlStreamParser parser = new WmlStreamParser(this, screen, page, in, limited, 2);
            parser.setRenderPaused(false);
            parser.parseTags(false);
            limited.close();
            in.close();
            byteStream.close();
            parser.finish();
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Returns true when the stored item for key is missing or holds a url other than value; a
    * stored "a" against value "b" gives true. A null key or value gives false.
    */
   public static boolean differsFromSetting(String key, String value) {
      if (key == null || value == null) {
         return false;
      } else {
         BookmarkItem item = StringUtil.findItem(key);
         String stored = item == null ? null : item.url;
         if (!value.equals(stored)) {
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Creates the start page on first use; flag bit 16 makes openPageContent skip it, so reloading
    * the start page never starts a network fetch. With rebuild set the page is cleared and
    * refilled from the stored "lp_navi" item, or, without that item, from a small built-in block
    * with a help link.
    */
   public final PageContext getStartPage(boolean rebuild) {
      if (this.startPage == null) {
         this.startPage = new PageContext();
         this.startPage.flags |= 16;
         this.startPage.contentType = 2;
         this.startPage.styleFlags = 1;
         this.startPage.setUrl("ext:startpage");
      }

      if (rebuild) {
         this.startPage.reset(true);
         BookmarkItem navigation = StringUtil.findItem("lp_navi");
         if (navigation == null) {
            PageContext page = this.startPage;

            try {
               page.contentType = 2;
               RequestBuilder builder = RequestBuilder.create(page);
               builder.setLevel(3);
               builder.setAlign((byte)1);
               builder.startBlock();
               builder.addLink("帮助", "ext:lp:lp_help");
               builder.addBreak();
               builder.addText("提示:如果联网失败,请重启尝试.");
               builder.closeBlock();
               builder.build();
            } catch (Exception e) {
            }
         } else {
            this.parseStoredPage(this.startPage, (byte[])navigation.data, this.getCurrentTab(), 4);
         }

         // Focus returns to the first item after each rebuild.
         this.startPage.lastSelected = 0;
         this.startPage.selected = 0;
      }

      return this.startPage;
   }

   /**
    * Appends a labelled item for each known action code, in the given order; codes without a case
    * here add nothing.
    */
   private static void addMenuItems(ListMenu menu, int[] actions) {
      if (menu != null) {
         String windowLabel = "窗口";
         String backgroundLabel = "后台打开";

         for(int i = 0; i < actions.length; ++i) {
            switch(actions[i]) {
            case 13:
               menu.addItem("加入书签(#+4)", (byte)13, null);
               break;
            case 23:
               menu.addItem("新建窗口", (byte)23, null);
               break;
            case 24:
               menu.addItem("关闭" + windowLabel, (byte)24, null);
               break;
            case 28:
               menu.addItem(backgroundLabel, (byte)28, null);
               break;
            case 30:
               menu.addItem("复制(#+8)", (byte)30, null);
               break;
            case 33:
               menu.addItem("页面属性", (byte)33, null);
               break;
            case 36:
               menu.addItem("放大图片", (byte)36, null);
               break;
            case 46:
               menu.addItem("下载图片", (byte)46, null);
            }
         }

      }
   }

   /**
    * Copies the current fonts, then picks the layout mode from pointer or touch support and the
    * full-screen setting.
    */
   private final void updateScreenMode() {
      this.defaultFont = StringUtil.defaultFont;
      this.smallFont = StringUtil.smallFont;
      int mode;
      if (!this.hasPointerEvents() && !StringUtil.touchEnabled) {
         if (StringUtil.fullScreen) {
            mode = 2;
         } else {
            mode = 0;
         }
      } else if (StringUtil.fullScreen) {
         mode = 1;
      } else {
         mode = 4;
      }

      this.layoutMode = (byte)mode;
   }

   private void attachToPage(MenuScreen parent, MenuScreen overlay) {
      try {
         if (parent == null) {
            this.getCurrentPage().setOverlay(overlay);
         } else {
            parent.setOverlay(overlay);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Recomputes the vertical bands from the current size and layout mode. Toolbar height is font
    * height plus 4: with a 16-pixel font on a 240x320 screen in mode 0 the toolbar spans rows 300
    * to 320 and the list starts at row 0 with 300 rows, while mode 2 gives the list all 320 rows.
    */
   private void recalcLayout() {
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      int fontHeight = StringUtil.fontHeight(this.defaultFont);
      // Records whether more than one tab exists, so paint can notice a change in tab count and
      // call this again.
      this.hasMultipleTabs = this.tabs.size() > 1;
      toolbarHeight = fontHeight + 2 + 2;
      switch(this.layoutMode) {
      case 0:
      case 4:
         toolbarBounds[0] = screenHeight - toolbarHeight;
         toolbarBounds[1] = screenHeight;
         headerBounds[0] = 0;
         headerBounds[1] = 0;
         listTop = headerBounds[1];
         listHeight = toolbarBounds[0] - listTop;
         break;
      case 1:
         headerBounds[0] = 0;
         headerBounds[1] = 0;
         toolbarBounds[0] = screenHeight - toolbarHeight;
         toolbarBounds[1] = screenHeight;
         listTop = 0;
         listHeight = toolbarBounds[0] - listTop;
         break;
      case 2:
         headerBounds[0] = 0;
         headerBounds[1] = 0;
         toolbarBounds[0] = toolbarBounds[1] = screenHeight;
         listTop = 0;
         listHeight = toolbarBounds[0] - listTop;
      }

      contentWidth = screenWidth - scrollbarWidth;
   }

   /**
    * Raises RequestBuilder's spacing to 4 on screens at least 240 pixels wide; narrower screens
    * keep whatever values RequestBuilder already holds.
    */
   private static void setLayoutSizes() {
      if (screenWidth >= 240) {
         RequestBuilder.padding = 4;
         RequestBuilder.lineGap = 4;
         RequestBuilder.itemGap = 4;
      }
   }

   /**
    * Appends a tab screen and returns it, or returns null once 14 tabs exist. Modes: 0 blank page
    * then load url, 1 cached start page, 2 no page, 3 rebuilt start page, 4 cached start page then
    * load url. A non-zero background leaves the current tab selected.
    */
   private MenuScreen addTab(byte mode, PageContext page, String url, byte linkType, byte background) {
      if (this.tabs == null) {
         return null;
      } else {
         int size;
         if ((size = this.tabs.size()) >= 14) {
            return null;
         } else {
            // A foreground tab is selected; the tab is always appended at the end.
            if (background == 0) {
               this.currentTabIndex = size;
            }

            MenuScreen tab = new MenuScreen(this);
            this.tabs.insertElementAt(tab, size);
            switch(mode) {
            case 0:
               tab.setPage(blankPage);
               break;
            case 1:
            case 4:
               tab.setPage(this.getStartPage(false));
               break;
            case 2:
               tab.setPage(null);
               break;
            case 3:
               tab.setPage(this.getStartPage(true));
               break;
            default:
               break;
            }

            // The screen is refreshed before any load starts, so it shows its first page while the
            // loader runs.
            tab.refresh();
            if (mode == 0 || mode == 4) {
               this.openUrlInPage(tab, url, null, linkType, null);
            }

            return tab;
         }
      }
   }

   private MenuScreen addTabWithUrl(byte tabMode, String url, byte linkType, byte background) {
      return this.addTab(tabMode, null, url, linkType, background);
   }

   /**
    * Opens the focused link (item type 4) in a new tab, in the background when background is 1
    * (action 28) or in front when 0 (action 29). Focus on anything else, an "img" link or no valid
    * focus does nothing.
    */
   private void handleLinkAction(byte background) {
      MenuScreen current = this.getCurrentPage();
      if (current == null) {
         return;
      } else {
         PageContext page;
         if ((page = current.getCurrentItem()) == null) {
            return;
         } else {
            short focus;
            if ((focus = page.selected) >= 0 && focus <= page.itemCount - 1) {
               byte type = page.itemType[focus];
               byte state = page.itemSubtype[focus];
               if (type != 4) {
                  return;
               } else {
                  // Subtype 0 links are given the color 13639824 before they open.
                  if (state == 0) {
                     MenuScreen.setItemColor(page, page.selected, 13639824);
                  }

                  Object[] link;
                  String url = (String)(link = MenuScreen.getTextAndFlagCurrent(page))[0];
                  if ("img".equals(url)) {
                     return;
                  } else {
                     int tabMode = 0;
                     // The favorites link opens with tab mode 4, which shows the start page first
                     // and then routes the url through the normal load path.
                     if (url.equals("ext:lp:lp_favor")) {
                        tabMode = 4;
                     }

                     this.addTabWithUrl((byte)tabMode, url, ((Byte)link[1]).byteValue(), background);
                  }
               }
            }
         }
      }
   }

   private void closeTab(int index) {
      // Refuses out-of-range indexes and the last remaining tab; callers clamp currentTabIndex
      // afterwards, because a removal can leave it past the end.
      if (index >= 0 && index < this.tabs.size() && this.tabs.size() != 1) {
         ((MenuScreen)this.tabs.elementAt(index)).dispose();
         this.tabs.removeElementAt(index);
      }
   }

   /**
    * Walks from the last index down so a removal never shifts a tab not yet visited. With four
    * tabs and current index 2, tabs 3, 1 and 0 go, leaving one tab while the index is still 2,
    * which the clamp below turns into 0.
    */
   private void closeOtherTabs() {
      if (this.tabs.size() > 1) {
         for(int i = this.tabs.size() - 1; i >= 0; --i) {
            if (i != this.currentTabIndex) {
               this.closeTab(i);
            }
         }

         if (this.currentTabIndex >= this.tabs.size()) {
            this.currentTabIndex = this.tabs.size() - 1;
         }
      }
   }

   /**
    * Returns the tab's sub-screen when one is open, such as an overlay, otherwise the tab itself;
    * most actions work on this screen rather than on the tab.
    */
   public final MenuScreen getCurrentPage() {
      MenuScreen tab;
      return (tab = this.getCurrentTab()).getSubMenu() == null ? tab : tab.getSubMenu();
   }

   public final MenuScreen getCurrentTab() {
      return this.currentTabIndex >= 0 && this.currentTabIndex < this.tabs.size() && this.tabs != null ? (MenuScreen)this.tabs.elementAt(this.currentTabIndex) : null;
   }

   /**
    * Moves by step with wraparound: with three tabs, +1 from index 2 gives 3, which wraps to 0,
    * and -1 from 0 wraps to 2. A single tab means no change.
    */
   private void switchTab(byte step) {
      if (this.tabs.size() == 1) {
         return;
      }

      int index;
      if ((index = this.currentTabIndex + step) < 0) {
         index = this.tabs.size() - 1;
      }

      if (index > this.tabs.size() - 1) {
         index = 0;
      }

      // The image table is emptied on every switch, before the new index takes effect.
      this.clearImageTable();
      this.currentTabIndex = index;
   }

   /**
    * Rejects empty text and text over 2048 bytes in the platform's default encoding; otherwise
    * drops the oldest entry once ten are held, puts the new one first and shows a result message
    * that returns to next.
    */
   private final void copyToClipboard(String text, Displayable next) {
      if (StringUtil.isEmpty(text)) {
         this.showMessage("复制失败", next);
      } else if (text.getBytes().length > 2048) {
         this.showMessage("复制失败", next);
      } else {
         if (clipboardEntries.size() >= 10) {
            clipboardEntries.removeElementAt(clipboardEntries.size() - 1);
         }

         clipboardEntries.insertElementAt(text, 0);
         this.showMessage("操作成功!", next);
      }
   }

   public final void wakeLoader() {
      // Only on platforms other than 0 and -1, and only with jobs queued, wakes the loader thread
      // waiting on the args array; the synchronized block is needed because notify requires
      // holding that monitor.
      if (StringUtil.platform != 0 && StringUtil.platform != -1) {
         if (this.loaderTask != null && ((Object[])this.loaderTask.args)[0] != null && ((Vector)((Object[])this.loaderTask.args)[0]).size() > 0) {
            synchronized(this.loaderTask.args) {
               this.loaderTask.args.notify();
            }
         }

      }
   }

   /**
    * Starts a new loader thread when none exists or the last one has ended, then appends a job of
    * {int[]{mode}, page, url} to the queue at args[0].
    */
   public final void queueLoad(PageContext page, String url, int mode) {
      try {
         if (this.loaderTask == null || !this.loaderThread.isAlive()) {
            Object[] args = new Object[]{new Vector(), this};
            this.loaderTask = new BrowserTask((byte)1, args);
            this.loaderThread = new Thread(this.loaderTask);
            this.loaderThread.setPriority(Thread.MAX_PRIORITY);
            this.loaderThread.start();
         }
      } catch (Exception e) {
      }

      ((Vector)((Object[])this.loaderTask.args)[0]).addElement(new Object[]{new int[]{mode}, page, url});
   }

   public final void clearImageTable() {
      if (this.imageTable != null) {
         this.imageTable.clear();
      }

   }

   public final Image getCachedImage(String key) {
      if (this.imageTable != null) {
         if (key != null) {
            return (Image)this.imageTable.get(key);
         }
      }

      return null;
   }

   public final void cacheImage(Object key, Object image) {
      // Null keys or images are ignored rather than stored, since Hashtable rejects null keys and
      // values.
      if (key != null && image != null) {
         if (this.imageTable == null) {
            this.imageTable = new Hashtable();
         }

         this.imageTable.put(key, image);
      }
   }

   private void cancelTimer() {
      if (this.repeatTimer != null) {
         this.repeatTimer.cancel();
         this.repeatTimer = null;
      }

   }

   private boolean isActing() {
      return this.actionState == 2;
   }

   /**
    * Synchronized so the action, its state and the counter change as one unit for whichever thread
    * calls it.
    */
   private synchronized void setAction(int action, int state) {
      this.pendingAction = action;
      this.actionState = (byte)state;
      ++this.actionCounter;
   }

   /**
    * Used for repeating keys: both branches mark the action as repeating, but only the change into
    * state 2 requests a repaint, since paint keeps replaying the action while the state stays 2.
    */
   public final void performAction(int action) {
      try {
         if (this.actionState == 2) {
            this.setAction(action, 2);
         } else {
            this.setAction(action, 2);
            this.requestRepaint();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Replays an action in mode 1, the mode paint uses while a key repeats; failures are dropped so
    * painting continues.
    */
   private void retryAction(int action) {
      try {
         this.applyAction(action, 1);
      } catch (Exception e) {
      }

   }

   /**
    * While an action is pending the key is only stored as state 1, for paint to replay; otherwise
    * it goes straight to the current screen. Running out of memory triggers a release with both
    * mode bits set.
    */
   private void handleKey(int key) {
      try {
         if (this.actionState != 0) {
            this.setAction(key, 1);
         } else {
            this.applyAction(key, 0);
         }
      } catch (Exception e) {
      } catch (OutOfMemoryError e) {
         this.ensureMemory(0, 3);
      }

   }

   private void applyAction(int key, int mode) {
      this.getCurrentPage().handleKey(key, mode);
   }

   /**
    * Handles every command from the dialogs and from the canvas itself; the TextBox and List
    * branches pick a case by Command identity, and returnCommand is checked after them for any
    * Displayable. Any exception returns to the canvas.
    */
   public final void commandAction(Command command, Displayable displayable) {
      try {
         MenuScreen current = this.getCurrentPage();
         if (displayable instanceof TextBox) {
            TextBox box = (TextBox)displayable;
            String text = box.getString();
            if (command == this.inputOkCommand) {
               // A form input box: the text goes into the Card of the focused item, and a card
               // marked checked submits its form at once.
               PageContext page = current.getCurrentItem();
               short focus = page.selected;
               short cardIndex = page.cardIndex[focus];
               Card card = (Card)page.cards.elementAt(cardIndex);
               card.text = text;
               if (card.checked) {
                  this.openUrlInTab(null, page, 0);
               }

               this.showCanvas();
            } else if (command == this.urlOkCommand) {
               String trimmed;
               if (!StringUtil.isEmpty(text) && !StringUtil.isEmpty(trimmed = text.trim())) {
                  if (!StringUtil.isEmpty(trimmed)) {
                     // With history [a, b, c], entering b gives [b, a, c], entering a changes
                     // nothing, and a new entry goes first while a seventh item is dropped from
                     // the end.
                     int size = inputHistory.size();
                     int index = 0;

                     // move the entry to the front, or insert it when it is new
                     while(true) {
                        if (index < size) {
                           if (!trimmed.equals((String)inputHistory.elementAt(index))) {
                              ++index;
                              continue;
                           }

                           if (index == 0) {
                              break;
                           }

                           inputHistory.removeElementAt(index);
                        }

                        inputHistory.insertElementAt(trimmed, 0);
                        if (inputHistory.size() > 6) {
                           inputHistory.removeElementAt(inputHistory.size() - 1);
                        }
                        break;
                     }
                  }

                  // Link type -1 makes navigate decide by itself whether the address is a WAP
                  // page.
                  this.openUrlInTab(trimmed, null, -1);
               }

               this.showCanvas();
            } else if (command == this.dialogCancelCommand) {
               this.showCanvas();
            } else if (command == this.clearCommand) {
               box.setString("");
            } else if (command == this.pasteCommand) {
               // The box is pushed so the paste list can insert into it and return to it.
               this.dialogStack.push(box);
               this.showClipboard(0);
            } else if (command == this.inputHistoryCommand) {
               this.dialogStack.push(box);
               if (inputHistory.size() == 0) {
                  this.showMessage("无输入记录!", null);
               } else {
                  List list = new List("请选择", List.IMPLICIT);

                  for(int i = 0; i < inputHistory.size(); ++i) {
                     list.append((String)inputHistory.elementAt(i), null);
                  }

                  list.setSelectedIndex(0, true);
                  list.addCommand(this.historyOkCommand);
                  list.addCommand(this.returnCommand);
                  list.setSelectCommand(this.historyOkCommand);
                  list.setCommandListener(this);
                  this.display.setCurrent(list);
               }
            } else if (command == this.copyCommand) {
               this.copyToClipboard(box.getString(), null);
            } else {
               if (command == this.editOkCommand) {
                  // The editor's title has the form "[n]", set by the edit command, so the entry
                  // index is read back from between the brackets and both the Vector and the list
                  // row are updated.
                  String title = box.getTitle();
                  String value = box.getString();
                  int index = Integer.parseInt(title.substring(1, title.length() - 1));
                  clipboardEntries.setElementAt(value, index);
                  List list;
                  (list = (List)this.dialogStack.pop()).set(index, value, null);
                  this.display.setCurrent(list);
                  return;
               }

               if (command == this.editBackCommand) {
                  this.display.setCurrent((List)this.dialogStack.pop());
                  return;
               }
            }

            this.requestRepaint();
         } else if (displayable instanceof List) {
            if (command == this.dialogCancelCommand) {
               if (this.dialogStack != null) {
                  this.dialogStack.removeAllElements();
               }

               this.showCanvas();
            } else if (command == this.clearOkCommand) {
               List list = (List)displayable;
               // The flags follow the order the clear dialog appends its rows: cache, input
               // history, visit history, traffic, cookies.
               boolean[] selected = new boolean[list.size()];
               list.getSelectedFlags(selected);

               try {
                  boolean clearCache = selected[0];
                  boolean clearInput = selected[1];
                  boolean clearHistory = selected[2];
                  boolean clearTraffic = selected[3];
                  boolean clearCookies = selected[4];
                  int changed = !clearCache && !clearInput && !clearHistory && !clearTraffic && !clearCookies ? 0 : 1;
                  if (clearCache) {
                     this.clearTabHistories();
                     this.getCurrentPage().refresh();
                  }

                  if (clearInput) {
                     inputHistory.removeAllElements();
                     inputHistory.trimToSize();
                  }

                  if (clearHistory) {
                     lastUrl = "";
                     historyEntries.removeAllElements();
                     historyEntries.trimToSize();
                  }

                  if (clearTraffic) {
                     trafficBytes = 0;
                  }

                  if (clearCookies) {
                     // Cookies are cleared both locally and by sending the u:cc command, which
                     // navigate turns into a delck request.
                     this.sessionStore.clear();
                     this.openUrlInTab("u:cc", null, 0);
                  }

                  // Saving happens only when something was chosen; a success message then returns
                  // to this canvas.
                  if (changed != 0) {
                     saveHistory();
                     if (!clearCache && !clearInput && !clearTraffic && !clearHistory && !clearCookies) {
                        this.showCanvas();
                     } else {
                        this.showMessage("清除成功!", this);
                     }
                  } else {
                     this.showCanvas();
                  }
               } catch (Throwable t) {
               }
            } else if (command == this.zoomOkCommand) {
               // Rows 0 to 2 are sent as their index, row 3 as 99 and row 4 as 999, so picking the
               // fourth row sends zoom=99. Nothing is sent when the focused item is not an image.
               int zoom = ((List)displayable).getSelectedIndex();
               PageContext page = this.getCurrentPage().getCurrentItem();
               int isImage = 1;
               if (page.selected == -1 || !StringUtil.isImage(page.itemType[page.selected], page.itemSubtype[page.selected])) {
                  isImage = 0;
               }

               if (isImage == 0) {
                  this.showMessage("操作失败", this);
               } else {
                  String imageUrl = MenuScreen.getImageUrl(page, page.selected);
                  if (zoom == 3) {
                     zoom = 99;
                  } else if (zoom >= 4) {
                     zoom = 999;
                  }

                  String[] names = new String[]{"command", "url", "zoom"};
                  String[] values = new String[]{"fullimg", imageUrl, String.valueOf(zoom)};
                  // u:zi makes navigate use the given name and value arrays and give the new page
                  // mode -9, the pannable mode handled in pointerDragged.
                  this.openUrlInPage(null, "u:zi", null, 0, new String[][]{names, values});
                  this.showCanvas();
               }
            } else if (command == this.copyOkCommand) {
               // Choices match the copy dialog's rows: focused text, focused link url, current
               // screen, whole page.
               int choice = ((List)displayable).getSelectedIndex();
               String copied = null;
               MenuScreen screen = this.getCurrentPage();
               PageContext page = screen.getCurrentItem();

               try {
                  switch(choice) {
                  case 0:
                     copied = screen.getText(page, 0);
                     break;
                  case 1:
                     Object[] link;
                     if ((link = MenuScreen.getTextAndFlagCurrent(page)) != null) {
                        copied = (String)link[0];
                     }
                     break;
                  case 2:
                     copied = screen.getText(page, 1);
                     break;
                  case 3:
                     copied = screen.getText(page, 2);
                     break;
                  default:
                     break;
                  }

                  this.copyToClipboard(copied, this);
               } catch (Throwable t) {
                  this.showMessage("复制失败", this);
               }
            } else {
               if (command == this.pasteOkCommand) {
                  int index;
                  // A list with no selection returns -1, which ends the command with nothing
                  // changed.
                  if ((index = ((List)displayable).getSelectedIndex()) == -1) {
                     return;
                  }

                  String entry = (String)clipboardEntries.elementAt(index);
                  Displayable previous = (Displayable)this.dialogStack.pop();

                  try {
                     if (previous instanceof TextBox) {
                        TextBox target = (TextBox)previous;
                        // An entry longer than the box's free space is refused and the box pushed
                        // back so the list stays usable; otherwise the text goes in at the caret,
                        // and if insert throws it is appended instead.
                        if (entry.length() > target.getMaxSize() - target.size()) {
                           this.showMessage("操作失败", null);
                           this.dialogStack.push(target);
                           return;
                        }

                        try {
                           target.insert(entry, target.getCaretPosition());
                        } catch (Exception e) {
                           target.setString(target.getString() + entry);
                        }
                     }
                  } catch (Exception e) {
                     this.showMessage("操作失败", null);
                  }

                  this.display.setCurrent(previous);
                  return;
               }

               if (command == this.deleteCommand) {
                  int index;
                  if ((index = ((List)displayable).getSelectedIndex()) == -1) {
                     return;
                  }

                  // Removing the same index from the Vector and from the list keeps the two
                  // aligned.
                  clipboardEntries.removeElementAt(index);
                  ((List)displayable).delete(index);
                  return;
               }

               if (command == this.deleteAllCommand) {
                  clipboardEntries.removeAllElements();
                  ((List)displayable).deleteAll();
                  return;
               }

               if (command == this.editCommand) {
                  int index;
                  if ((index = ((List)displayable).getSelectedIndex()) == -1) {
                     return;
                  }

                  // The list is pushed so the editor's commands can return to it; the editor
                  // allows 512 characters beyond the entry's length.
                  this.dialogStack.push(displayable);
                  String entry = (String)clipboardEntries.elementAt(index);
                  TextBox editor;
                  (editor = new TextBox("[" + index + "]", entry, entry.length() + 512, TextField.ANY)).addCommand(this.editOkCommand);
                  editor.addCommand(this.editBackCommand);
                  editor.setCommandListener(this);
                  this.display.setCurrent(editor);
                  return;
               }

               if (command == this.historyOkCommand) {
                  int index;
                  if ((index = ((List)displayable).getSelectedIndex()) == -1) {
                     return;
                  }

                  // The chosen entry replaces the text of the box that opened the history list.
                  String entry = (String)inputHistory.elementAt(index);
                  TextBox target;
                  (target = (TextBox)this.dialogStack.pop()).setString(entry);
                  this.display.setCurrent(target);
                  return;
               }
            }

            this.requestRepaint();
         } else if (command == this.dialogCancelCommand) {
            this.showCanvas();
         }

         // Checked after the type branches for any Displayable; it returns to the screen most
         // recently pushed on dialogStack.
         if (command == this.returnCommand) {
            this.display.setCurrent((Displayable)this.dialogStack.pop());
         }

      } catch (Exception e) {
         this.showCanvas();
      }
   }

   private void showCanvas() {
      this.display.setCurrent(this);
   }

   public final void doAction(byte action) {
      this.dispatchAction(action, (byte)-128, null);
   }

   /**
    * Central switch over action codes from menus, keys and pages; argument is -128 when called
    * through doAction. Most cases return; only 46 and 62 break and so reach the prefetch code
    * after the switch.
    */
   public final void dispatchAction(byte action, byte argument, Object data) {
      switch(action) {
      case -127:
         this.exitApp();
         return;
      case -121:
         // -121 forwards argument to the current screen's container, while -120 does so only when
         // that screen is an overlay.
         this.getCurrentPage().container.onAction(argument);
         return;
      case -120: {
         MenuScreen current = this.getCurrentPage();
         // The bookmark screen's action applies only on an overlay screen.
         if (current.isOverlay()) {
            current.container.doAction(argument);
         }

         return;
      }
      case -102:
         // The night and day cases repaint only when the mode actually changes.
         if (!this.nightMode) {
            this.nightMode = true;
            backgroundColor = 723984;
            this.requestRepaint();
         }

         return;
      case -101:
         if (this.nightMode) {
            this.nightMode = false;
            backgroundColor = 16316671;
            this.requestRepaint();
         }

         return;
      case -100: {
         // Opens the settings as an overlay on the current page; GraphicsUtil fills the page, and
         // applySettings (action 100) later reads its cards by name.
         MenuScreen settings = new MenuScreen(this, (byte)1);
         PageContext page = new PageContext();
         settings.setPage(page);
         this.attachToPage(null, settings);
         GraphicsUtil.showSettings(page);
         this.requestRepaint();
         return;
      }
      case 1:
         this.openUrlInTab("ext:startpage", null, 0);
         return;
      case 2: {
         // The URL box is not shown while a load is pending on the current screen; it starts with
         // the last URL and takes up to 2048 characters.
         if (!this.getCurrentPage().isLoadPending()) {
            String initial = StringUtil.isEmpty(lastUrl) ? "" : lastUrl;
            TextBox box;
            (box = new TextBox("URL", initial, 2048, TextField.URL)).addCommand(this.urlOkCommand);
            box.addCommand(this.pasteCommand);
            box.addCommand(this.clearCommand);
            box.addCommand(this.inputHistoryCommand);
            box.addCommand(this.copyCommand);
            box.addCommand(this.dialogCancelCommand);
            box.setCommandListener(this);
            this.display.setCurrent(box);
         }

         return;
      }
      case 4: {
         // data is the screen to attach the bookmark overlay to, or null for the current page.
         MenuScreen parent = (MenuScreen)data;

         try {
            PageContext page = new PageContext();
            MenuScreen screen = new MenuScreen(this, (byte)5);
            this.attachToPage(parent, screen);
            screen.setPage(page);
            BookmarkScreen bookmarks;
            (bookmarks = new BookmarkScreen(this, screen, 1)).show(page);
            screen.setBookmarkScreen(bookmarks);
            this.requestRepaint();
            return;
         } catch (Exception e) {
            return;
         }
      }
      case 7:
         this.openUrlInTab("ext:lp:lp_help", null, 0);
         return;
      case 8:
         this.openUrlInTab("ext:lp:lp_history", null, 0);
         return;
      case 11:
         this.getCurrentPage().goHistory((byte)1);
         return;
      case 12:
         this.getCurrentPage().goHistory((byte)-1);
         return;
      case 13: {
         PageContext page;
         // WML pages (contentType 1) are bookmarked with type 4 and others with 0, prefilled with
         // the page's title and url.
         int bookmarkType = (page = this.getCurrentPage().getCurrentItem()).contentType == 1 ? 4 : 0;
         MenuScreen screen = new MenuScreen(this, (byte)5);
         this.attachToPage(null, screen);
         PageContext emptyPage = new PageContext();
         BookmarkScreen bookmarks;
         (bookmarks = new BookmarkScreen(this, screen, 2)).reset();
         screen.setBookmarkScreen(bookmarks);
         screen.setPage(emptyPage);
         bookmarks.createItem(bookmarkType, page.title, page.url);
         this.requestRepaint();
         return;
      }
      case 14:
         this.reloadPage();
         return;
      case 21:
         this.switchTab((byte)1);
         this.requestRepaint();
         return;
      case 22:
         this.switchTab((byte)-1);
         this.requestRepaint();
         return;
      case 23:
         this.addTabWithUrl((byte)1, null, (byte)-1, (byte)0);
         this.requestRepaint();
         return;
      case 24:
         // After closing, the index is clamped: closing index 2 of three tabs leaves index 1,
         // while closing index 0 leaves 0, now the former second tab.
         this.closeTab(this.currentTabIndex);
         if (this.currentTabIndex >= this.tabs.size()) {
            this.currentTabIndex = this.tabs.size() - 1;
         }

         this.requestRepaint();
         return;
      case 25:
         this.closeOtherTabs();
         this.requestRepaint();
         return;
      case 28:
         this.handleLinkAction((byte)1);
         this.requestRepaint();
         return;
      case 29:
         this.handleLinkAction((byte)0);
         this.requestRepaint();
         return;
      case 30: {
         List list;
         (list = new List("请选择", List.IMPLICIT)).append("选中文字", null);
         list.append("选中链接", null);
         list.append("当前屏幕", null);
         list.append("页面内容", null);
         list.setSelectedIndex(0, true);
         list.addCommand(this.copyOkCommand);
         list.addCommand(this.dialogCancelCommand);
         list.setSelectCommand(this.copyOkCommand);
         list.setCommandListener(this);
         this.display.setCurrent(list);
         this.requestRepaint();
         return;
      }
      case 33: {
         MenuScreen current;
         // A pending load is stopped before the page is replaced by the properties page.
         if ((current = this.getCurrentPage()).isLoadPending()) {
            current.setState(0);
         }

         PageContext page = new PageContext();
         GraphicsUtil.showPageProperties(this, page);
         current.setPage(page);
         current.refresh();
         this.requestRepaint();
         return;
      }
      case 34: {
         List list;
         (list = new List("请选择", List.MULTIPLE)).append("页面缓存", null);
         list.append("输入历史", null);
         list.append("访问历史", null);
         list.append("访问流量", null);
         list.append("COOKIES", null);
         // Cache, input and visit history start selected; traffic and cookies do not.
         list.setSelectedFlags(new boolean[]{true, true, true, false, false});
         list.addCommand(this.clearOkCommand);
         list.addCommand(this.dialogCancelCommand);
         list.setSelectCommand(this.clearOkCommand);
         list.setCommandListener(this);
         this.display.setCurrent(list);
         this.requestRepaint();
         return;
      }
      case 36: {
         List list;
         (list = new List("请选择", List.IMPLICIT)).append("100%", null);
         list.append("300%", null);
         list.append("500%", null);
         list.append("原图", null);
         list.append("适应屏幕", null);
         list.setSelectedIndex(0, true);
         list.addCommand(this.zoomOkCommand);
         list.addCommand(this.dialogCancelCommand);
         list.setSelectCommand(this.zoomOkCommand);
         list.setCommandListener(this);
         this.display.setCurrent(list);
         this.requestRepaint();
         return;
      }
      case 37:
         this.sizeChanged(screenHeight, screenWidth);
         this.clearImageCache();
         this.requestRepaint();
         return;
      case 38:
         this.showClipboard(1);
         return;
      case 46: {
         MenuScreen current;
         if ((current = this.getCurrentPage()) != null) {
            PageContext page;
            String imageUrl;
            // The download dialog opens only when the focused item has a non-empty image url.
            if ((page = current.getCurrentItem()) != null && (imageUrl = MenuScreen.getImageUrl(page, page.selected)) != null && imageUrl.length() > 0) {
               GraphicsUtil.showDownloadDialog(this, current, imageUrl);
            }
         }
         break;
      }
      case 52:
         // Resets the settings, then reapplies fonts and layout and empties the image cache.
         StringUtil.resetDefaults();
         this.reloadSettings();
         this.clearImageCache();
         this.showMessage("操作成功", null);
         return;
      case 62:
         break;
      case 99:
         this.applySelectDialog((PageContext)data);
         return;
      case 100:
         this.applySettings((PageContext)data);
         return;
      case 102: {
         MenuScreen current = this.getCurrentPage();
         PageContext page = current.getCurrentItem();
         // The quick menu opens only on mode 0 screens whose page lacks flag bit 2.
         if (current.mode == 0 && page != null && !StringUtil.hasFlag(page.flags, 2)) {
            if (current.mode <= 0) {
               current.showMenu(page, null, -1, -1);
               current.requestRedraw(30);
            }
         }

         return;
      }
      case 120: {
         MenuScreen current = this.getCurrentPage();
         if (!this.getCurrentPage().isOverlay()) {
            // Centers the shortcut menu on the width of a sample label and puts it just above the
            // toolbar; overlay screens do not get it.
            int x = (contentWidth - StringUtil.stringWidth(this.defaultFont, "1.国国国国国国国")) / 2;
            int y = toolbarBounds[0] - 5;
            current.showMenu(null, this.shortcutMenu, x, y);
            this.requestRepaint();
         }

         return;
      }
      default:
         return;
      }

      // open the element remembered for prefetching
      MenuScreen current;
      // Opens the element that prefetchLink stored in pendingElement: focus moves to it, links
      // open in the current tab with their own link type, and type 12 items submit their form with
      // link type 1.
      if ((current = this.getCurrentPage()) != null) {
         PageContext page;
         if ((page = current.getCurrentItem()) != null && page.pendingElement != -1) {
            page.selected = (short)page.pendingElement;
            page.lastSelected = (short)page.pendingElement;
            byte state = page.itemSubtype[page.selected];
            if (page.itemType[page.selected] == 4) {
               Object[] link;
               byte linkType = (Byte)(link = MenuScreen.getTextAndFlagCurrent(page))[1];
               if (state == 0) {
                  MenuScreen.setItemColor(page, page.selected, 13639824);
               }

               this.openUrlInTab((String)link[0], null, linkType);
               return;
            }

            if (page.itemType[page.selected] == 12) {
               this.openUrlInTab(null, page, 1);
            }
         }
      }

   }

   /**
    * Mode 0 is the paste list opened from a TextBox: selecting pastes and the return command goes
    * back to the box pushed on dialogStack. Other modes give the management list from the menu,
    * where selecting edits and cancel returns to the canvas. An empty clipboard only shows a
    * message.
    */
   private final void showClipboard(int mode) {
      if (clipboardEntries.size() == 0) {
         this.showMessage("剪贴板内容为空!", null);
      } else {
         List list = new List("剪贴板", List.IMPLICIT);

         for(int i = 0; i < clipboardEntries.size(); ++i) {
            list.append((String)clipboardEntries.elementAt(i), null);
         }

         list.setSelectedIndex(0, true);
         if (mode == 0) {
            list.addCommand(this.pasteOkCommand);
         }

         list.addCommand(this.editCommand);
         list.addCommand(this.deleteCommand);
         list.addCommand(this.deleteAllCommand);
         if (mode == 0) {
            list.addCommand(this.returnCommand);
            list.setSelectCommand(this.pasteOkCommand);
         } else {
            list.addCommand(this.dialogCancelCommand);
            list.setSelectCommand(this.editCommand);
         }

         list.setCommandListener(this);
         this.display.setCurrent(list);
      }
   }

   /**
    * Reloads page into the current screen unless that screen is an overlay or the page has flag
    * bit 16, as the start page does. WML pages replay their stored request with method,
    * parameters, headers and referers; others are fetched again from sourceUrl with method 0.
    */
   final void openPageContent(PageContext page) {
      MenuScreen current;
      if ((current = this.getCurrentPage()).isOverlay()) {
         return;
      } else {
         if (page != null && !StringUtil.hasFlag(page.flags, 16)) {
            PageView loader;
            if (page.contentType == 1) {
               loader = new PageView(this, current, page, page.requestUrl, page.requestMethod, page.paramNames, page.paramValues, page.headerNames, page.headerValues, page.referers, page.requestMode, null);
            } else {
               loader = new PageView(this, current, page, page.sourceUrl, (byte)0, null, null, null, null, null, page.requestMode, null);
            }

            current.setLoader(loader);
            loader.start();
         }
      }
   }

   private final void reloadPage() {
      this.openPageContent(this.getCurrentPage().getCurrentItem());
   }

   /**
    * Asks every tab to release its history items at level 4, passing each tab's full item count.
    */
   private final void clearTabHistories() {
      int count = this.tabs.size();

      for(int i = 0; i < count; ++i) {
         MenuScreen tab;
         (tab = (MenuScreen)this.tabs.elementAt(i)).releaseItems((byte)4, tab.items.size(), 0);
      }

   }

   public final void toggleFullScreen() {
      // Toggles full screen mode and saves the setting.
      StringUtil.fullScreen = !StringUtil.fullScreen;
      StringUtil.saveSettings();
      // Reapplying the settings recomputes the layout mode and bands for the new full-screen
      // value.
      this.reloadSettings();
      this.requestRepaint();
   }

   public final void openUrl(String url) {
      this.openUrlInTab(url, null, 0);
   }

   public final void openUrlInTab(String url, PageContext form, int linkType) {
      this.openUrlInPage(this.getCurrentTab(), url, form, linkType, null);
   }

   public final void openUrlInPage(MenuScreen screen, String url, PageContext form, int linkType, Object extra) {
      this.navigate(screen, url, form, linkType, extra, 0, -1);
   }

   /**
    * Central load path. linkType -1 asks for WAP detection and -2 bypasses ext: handling, both
    * then acting as 0. source 2 marks a prefetch, whose new page is cached in the screen's entries
    * under the current url and elementIndex.
    */
   public final void navigate(MenuScreen screen, String url, PageContext form, int linkType, Object extra, int source, int elementIndex) {
      // Frees memory first with mode 1, which allows only the lighter release steps.
      this.ensureMemory(0, 1);
      int autoDetect = 0;
      int skipInternal = 0;
      if (linkType == -1) {
         autoDetect = 1;
         linkType = 0;
      }

      if (linkType == -2) {
         skipInternal = 1;
         linkType = 0;
      }

      if ("img".equals(url)) {
         return;
      }

      if (this.handleTelUrl(url)) {
         return;
      }

      if (url != null && url.startsWith("ext:") && skipInternal == 0) {
         this.handleInternalUrl(url, screen);
         return;
      }

      MenuScreen target;
      // Overlay screens never receive page loads; the load goes to the first tab instead.
      if ((target = screen != null ? screen : this.getCurrentTab()).isOverlay()) {
         target = (MenuScreen)this.tabs.elementAt(0);
      }

      if (target == null) {
         return;
      }

      // The page loads unless scrollToAnchor handled the url in place, except that link type 1 on
      // a mode 0 page always loads.
      if (linkType == 1 && target.getCurrentItem().pageMode == 0 || !this.scrollToAnchor(url, screen)) {
         PageContext current;
         String currentUrl = (current = target.getCurrentItem()).url;
         target.setState(0);
         PageContext next = new PageContext();
         if (source == 2) {
            // Bit 1 of cacheFlags marks a prefetched page, and prefetchLink does not start another
            // fetch from such a page.
            next.cacheFlags |= 1;
         }

         // Link types 2 and 4 load like type 0.
         if (linkType == 2 || linkType == 4) {
            linkType = 0;
         }

         byte pageType = (byte)linkType;
         PageView loader = null;
         detect: {
            if (autoDetect != 0 && url != null) {
               // A url counts as WAP when the first part from UrlUtils.splitUrl starts with
               // "wap.", the second part ends with ".wml", or the first part is one of the two
               // listed hosts; such pages load as WML (content type 1).
               String[] parts = UrlUtils.splitUrl(url.toLowerCase());
               int isWap = 0;
               if (parts[0].startsWith("wap.")) {
                  isWap = 1;
               } else if (parts[1] != null && parts[1].endsWith(".wml")) {
                  isWap = 1;
               } else if ("|3g.sina.com|3g.qq.com|".indexOf("|" + parts[0] + "|") != -1) {
                  isWap = 1;
               }

               if (isWap != 0) {
                  pageType = 1;
                  next.contentType = 1;
                  break detect;
               }
            }

            if (pageType == 1) {
               next.contentType = 1;
            }
         }

         // With WML disabled in settings every page loads as type 0.
         if (!StringUtil.wmlEnabled) {
            pageType = 0;
            next.contentType = 0;
         }

         if (source == 2) {
            // The key joins the current url, '#' and the element index, the same shape
            // loadCachedPage looks up. The table is emptied when it holds more than one page, so
            // after this put it holds at most two.
            String cacheKey = current.url + '#' + elementIndex;
            if (StringUtil.prefetchMode != 0) {
               if (screen.entries.size() > 1) {
                  screen.clearEntries();
               }

               screen.entries.put(cacheKey, next);
            }
         }

         // A normal WML load first tries a prefetched copy; a hit shows it and skips the network.
         if (source != 2 && pageType == 1 && this.loadCachedPage(url, current.url, current.selected, target)) {
            return;
         }

         // u: addresses are command requests: the loader gets no url, only parameter names and
         // values, with the current url as referer. u:bsu stops when there are no bookmarks to
         // export.
         if (url != null && url.startsWith("u:")) {
            String[] referers;
            (referers = new String[3])[0] = currentUrl;
            referers[1] = "";
            referers[2] = "";
            String[] names = null;
            String[] values = null;
            if (url.equals("u:bsc")) {
               names = new String[]{"command"};
               values = new String[]{"sync_favo"};
            } else if (url.equals("u:bsd")) {
               names = new String[]{"command"};
               values = new String[]{"downloadFavo"};
            } else if (url.equals("u:bsu")) {
               if (StringUtil.isEmpty(BookmarkScreen.exportBookmarks())) {
                  return;
               }

               names = new String[]{"command", "favoData"};
               values = new String[]{"uploadFavo", BookmarkScreen.exportBookmarks()};
            } else if (url.equals("u:cc")) {
               names = new String[]{"command"};
               values = new String[]{"delck"};
            } else if (url.equals("u:zi")) {
               next.pageMode = -9;
               names = ((String[][])extra)[0];
               values = ((String[][])extra)[1];
            }

            loader = new PageView(this, target, next, null, (byte)0, names, values, null, null, referers, pageType, current);
         } else if (url != null && form == null) {
            String[] referers;
            (referers = new String[3])[0] = current != null && current.contentType == 1 && current.pageMode == 0 ? "" : currentUrl;
            referers[1] = "";
            referers[2] = "";
            String[][] headers = new String[2][];
            if (linkType == 0 && current != null) {
               StringUtil.fillHeaderParams(headers, current);
            }

            if (current != null && StringUtil.usesVariables(current.pageMode) && url.indexOf(36) != -1) {
               url = UrlUtils.substituteVariables(url, StringUtil.collectVariables(current, null, 1, -2));
            }

            loader = new PageView(this, target, next, url, (byte)0, null, null, headers[0], headers[1], referers, pageType, current, source);
         } else if (form != null) {
            // The focused item's card names its form card by formIndex, -1 when there is none; the
            // form card's first three attributes are action, enctype and target, and params[0] and
            // params[2] hold the method and the referer mode.
            short focus = form.selected;
            short cardIndex = form.cardIndex[focus];
            int formIndex = ((Card)form.cards.elementAt(cardIndex)).formIndex;
            Card formCard = null;
            if (formIndex != -1) {
               formCard = (Card)form.cards.elementAt(formIndex);
            }

            try {
               String action = null;
               String formEnctype = null;
               String formTarget = null;
               byte refererMode = 0;
               if (formCard != null) {
                  action = StringUtil.toText((byte[])formCard.attributes.elementAt(0));
                  formEnctype = StringUtil.toText((byte[])formCard.attributes.elementAt(1));
                  formTarget = StringUtil.toText((byte[])formCard.attributes.elementAt(2));
                  refererMode = formCard.params[2];
               }

               // A form whose action is an ext: address is handled internally instead of being
               // submitted.
               if (action != null && action.startsWith("ext:")) {
                  this.handleInternalUrl(action, null);
                  return;
               }

               byte method = formCard != null ? formCard.params[0] : (byte)0;
               if (StringUtil.isNotEmpty(action) && StringUtil.usesVariables(current.pageMode) || linkType == 1 && action.indexOf(36) != -1) {
                  String substituted;
                  action = (substituted = UrlUtils.substituteVariables(action, StringUtil.collectVariables(current, formCard.fields, 1, -2))) != null ? substituted : action;
               }

               String[] referers;
               (referers = new String[3])[0] = current != null && current.contentType == 1 && current.pageMode == 0 && refererMode != 1 ? "" : form.url;
               referers[1] = formEnctype;
               referers[2] = formTarget;
               String[][] params = new String[2][];
               String[][] headers = new String[2][];
               // Link type 0 sends the fields as GET parameters with headers; link type 1 sends
               // POST parameters and, when the action contains '#' (35), copies the form's
               // variables into the new page.
               if (linkType == 0) {
                  StringUtil.fillGetParams(params, form);
                  StringUtil.fillHeaderParams(headers, form);
                  if (StringUtil.usesVariables(form.pageMode)) {
                     StringUtil.appendVariableParams(params, form);
                  }
               } else if (linkType == 1) {
                  if (action != null && action.indexOf(35) != -1 && formCard != null) {
                     if (next.variables != null) {
                        next.variables.clear();
                        next.variables = null;
                     }

                     next.variables = StringUtil.collectVariables(form, formCard.fields, 1, formIndex);
                  }

                  StringUtil.fillPostParams(params, form);
               }

               loader = new PageView(this, target, next, action, method, params[0], params[1], headers[0], headers[1], referers, pageType, current, source);
            } catch (Exception e) {
            }
         }

         // No loader means a request build threw or no branch applied, so nothing is started.
         if (loader == null) {
            return;
         }

         target.setLoader(loader);
         loader.start();
      }
   }

   public final boolean handleTelUrl(String url) {
      if (url != null) {
         int kind = 1;
         if (!url.startsWith("tel:")) {
            kind = 2;
            if (!url.startsWith("ext:tel/")) {
               kind = 3;
               if (!url.startsWith("wtai://wp/mc;")) {
                  return false;
               }
            }
         }

         String number;
         switch(kind) {
         case 1:
            number = url.substring(4);
            break;
         case 2:
            number = url.substring(8);
            break;
         default:
            number = url.substring(13);
         }

         if (number != null) {
            this.platformOpen("tel:" + number);
            return true;
         }
      }

      return false;
   }

   /**
    * Looks up a prefetched page for url under the key baseUrl#focusIndex, shows it in screen and
    * records it in history; a pending task loading that same page is aborted. Returns false at
    * once when prefetching is off.
    */
   private final boolean loadCachedPage(String url, String baseUrl, int focusIndex, MenuScreen screen) {
      if (StringUtil.prefetchMode == 0) {
         return false;
      } else {
         boolean found = false;
         String cacheKey = baseUrl + '#' + focusIndex;

         try {
            PageContext cached;
            if ((cached = screen.findEntry(cacheKey, url)) != null) {
               found = true;
               cached.cacheFlags = (byte)StringUtil.setFlag(cached.cacheFlags, 1);
               screen.setPage(cached);
               PageView loader;
               if (cached.status == 0 && !screen.isLoadPending() && (loader = screen.pendingTask) != null && cached.equals(loader.page)) {
                  try {
                     screen.pendingTask.abort(0, 1);
                  } catch (Exception e) {
                  }
               }

               screen.refresh();
               screen.requestRedraw(30);
               addToHistory(cached, null);
            }

            // Continues from the shown page's remembered element; since the cached page carries
            // bit 1, prefetchLink only records the element and fetches nothing.
            if (cached != null && cached.pendingElement != -1) {
               this.prefetchLink(cached.pendingElement, screen, cached);
            }
         } catch (Exception e) {
         }

         return found;
      }
   }

   /**
    * Returns at once when prefetching is off; otherwise index is recorded as pendingElement, and a
    * fetch with source 2 runs only when page did not itself come from a prefetch. Links load by
    * their url; other elements are submitted as a form with the element focused.
    */
   public final void prefetchLink(int index, MenuScreen screen, PageContext page) {
      if (StringUtil.prefetchMode == 0) {
         return;
      }

      if (!StringUtil.hasFlag(page.cacheFlags, 1)) {
         if (page.itemType[index] == 4) {
            this.navigate(screen, (String)MenuScreen.getTextAndFlag(page, index)[0], null, 1, null, 2, index);
         } else {
            page.selected = (short)index;
            this.navigate(screen, null, page, 1, null, 2, index);
         }
      }

      page.pendingElement = index;
   }

   /**
    * Returns true when no load is needed: an empty fragment, a fragment found in the current
    * page's anchors (which scrolls to it), a bare "#name", or a different base under ext:lp:. On
    * "a.html#x", "a.html#top" with a known "top" scrolls; "b.html#top" returns false so navigate
    * loads it.
    */
   public final boolean scrollToAnchor(String url, MenuScreen screen) {
      boolean handled = false;
      int hashIndex;
      if (url != null && screen != null && (hashIndex = url.lastIndexOf(35)) != -1) {
         String anchor = url.substring(hashIndex + 1, url.length());
         String base = url.substring(0, hashIndex);
         if (anchor != null && anchor.length() != 0) {
            PageContext page;
            int pageHashIndex;
            String pageBase;
            if ((page = screen.getCurrentItem()).url != null && (pageHashIndex = page.url.lastIndexOf(35)) != -1) {
               pageBase = page.url.substring(0, pageHashIndex);
            } else {
               pageBase = page.url;
            }

            if (base.length() != 0 && !base.equals(pageBase)) {
               if (base.startsWith("ext:lp:")) {
                  handled = true;
               }
            } else {
               boolean known;
               if (known = page.anchors.containsKey(anchor)) {
                  screen.scrollToOffset(page, ((Integer)page.anchors.get(anchor)).intValue());
                  this.requestRepaint();
               }

               handled = known || base.length() == 0;
            }
         } else {
            handled = true;
         }
      }

      return handled;
   }

   /**
    * Handles ext: addresses locally; an address matching none of these cases is ignored.
    */
   private final void handleInternalUrl(String url, MenuScreen screen) {
      if ("ext:lp:lp_favor".equals(url)) {
         this.dispatchAction((byte)4, (byte)-128, screen);
      } else if ("ext:startpage".equals(url)) {
         MenuScreen current;
         if (!(current = this.getCurrentPage()).isOverlay()) {
            current.setPage(this.getStartPage(false));
            current.refresh();
            this.requestRepaint();
         }
      } else if ("ext:back".equals(url)) {
         this.doAction((byte)12);
      } else if ("u:bsd".equals(url)) {
         this.openUrlInPage(screen, "u:bsd", null, 0, null);
      } else if ("ext:upload_favo".equals(url)) {
         this.openUrlInPage(screen, "u:bsu", null, 0, null);
      } else if (url.startsWith("ext:dwbywap:")) {
         this.openExternal(StringUtil.split(url.substring(url.indexOf("||") + "||".length()), "||")[0]);
      } else if (url.equals("ext:refresh")) {
         this.reloadPage();
      } else if (url != null) {
         // ext:a: loads the rest as link type 1 and ext:e: as type 0.
         if (url.startsWith("ext:a:")) {
            this.openUrlInPage(screen, url.substring("ext:a:".length(), url.length()), null, 1, null);
         } else if (url.startsWith("ext:e:")) {
            this.openUrlInPage(screen, url.substring("ext:e:".length(), url.length()), null, 0, null);
         } else if (url.startsWith("ext:as:") || url.startsWith("ext:es:")) {
            int isAs = url.startsWith("ext:as:") ? 1 : 0;
            int start = isAs == 1 ? "ext:as:".length() : "ext:es:".length();
            int colon = url.indexOf(58, start);
            String option = url.substring(start, colon);
            String targetUrl = url.substring(colon + 1, url.length());
            PageView.register(option, 1);
            this.openUrlInPage(screen, targetUrl, null, isAs == 1 ? 1 : 0, null);
         } else if (url.startsWith("ext:lp:")) {
            // Help and history pages are built locally; other ext:lp: names only refresh the
            // target screen.
            MenuScreen target = screen != null ? screen : this.getCurrentTab();
            PageContext page = null;
            if ("ext:lp:lp_help".equals(url)) {
               page = new PageContext();
               GraphicsUtil.showHelp(page);
            } else if ("ext:lp:lp_history".equals(url)) {
               page = new PageContext();
               GraphicsUtil.showHistory(page);
            }

            if (page != null) {
               target.setPage(page);
            }

            target.refresh();
            this.requestRepaint();
         }
      }
   }

   /**
    * Drops every slot of the fixed image cache.
    */
   private final void clearImageCache() {
      for(int i = 0; i < this.imageCache.length; ++i) {
         this.imageCache[i] = null;
      }

   }

   /**
    * Shows a select card's options as an overlay list; multiple-choice items carry their checked
    * state from card.selection, and applySelectDialog (action 99) writes the result back.
    */
   final void showSelectDialog(Card card) {
      try {
         MenuScreen screen = new MenuScreen(this, (byte)9);
         PageContext page = new PageContext();
         screen.setPage(page);
         this.attachToPage(null, screen);

         try {
            page.contentType = 4;
            page.styleFlags |= 8;
            page.title = "请选择";
            RequestBuilder builder;
            (builder = RequestBuilder.create(page)).setLevel(0);
            builder.setAlign((byte)0);
            boolean multiple = card.params[0] == 1;
            Vector options = card.options;
            int size = options.size();

            for(int i = 0; i < size; ++i) {
               Object[] option = (Object[])options.elementAt(i);
               Object[] item = new Object[]{option[0], new Boolean(false)};
               if (multiple) {
                  item[1] = new Boolean(card.selection[i] == 1);
               }

               builder.addOption(item, multiple);
            }

            // A single choice starts focused on the stored selection when it is a valid option
            // index, and the view scrolls to it.
            if (!multiple && card.selection[0] >= 0 && card.selection[0] < size) {
               page.selected = card.selection[0];
            }

            builder.closeBlock();
            builder.build();
         } catch (Throwable t) {
         }

         if (page.selected != -1) {
            screen.scrollToOffset(page, page.itemY[page.selected]);
         }
      } catch (Exception e) {
      }

      this.requestRepaint();
   }

   /**
    * Disposes the dialog first, so getCurrentPage then returns the page underneath, whose focused
    * card receives the choice. Multiple choice reads each dialog item's Boolean; single choice
    * stores the dialog's focused index in selection[0].
    */
   private final void applySelectDialog(PageContext dialogPage) {
      try {
         Vector items = dialogPage.cards;
         short selected = dialogPage.selected;
         this.getCurrentPage().dispose();
         PageContext page;
         short focus = (page = this.getCurrentPage().getCurrentItem()).selected;
         short cardIndex = page.cardIndex[focus];
         Card card;
         int optionCount = (card = (Card)page.cards.elementAt(cardIndex)).options.size();
         int itemCount = items.size();
         int multiple;
         if ((multiple = card.params[0] == 1 ? 1 : 0) != 0) {
            boolean[] checked = new boolean[optionCount];

            for(int i = 0; i < itemCount; ++i) {
               checked[i] = (Boolean)((Object[])((Card)items.elementAt(i)).options.elementAt(0))[1];
            }

            for(int i = 0; i < optionCount; ++i) {
               card.selection[i] = (byte)(checked[i] ? 1 : 0);
            }
         } else {
            card.selection[0] = (byte)selected;
         }

         this.showCanvas();
         // An auto-submit card submits its form; otherwise a single choice on a WML page follows
         // the option's link when the option has four fields and a non-empty link in the third.
         if (card.autoSubmit) {
            this.openUrlInTab(null, page, page.contentType);
         } else {
            Object[] option;
            String link;
            if (page.contentType == 1 && multiple == 0 && (option = (Object[])card.options.elementAt(selected)).length == 4 && option[2] != null && (link = (String)option[2]).length() != 0) {
               this.openUrlInTab(link, null, 1);
            }
         }
      } catch (Exception e) {
      }

      this.requestRepaint();
   }

   /**
    * Maps each settings card by name to a StringUtil setting, reading selection[0] for choice
    * cards and checked for switches; "eh" is inverted, so checking it turns WML off. Then saves,
    * empties the image cache and reapplies fonts and layout.
    */
   private void applySettings(PageContext page) {
      Vector cards;
      int count = (cards = page.cards).size();

      for(int i = 0; i < count; ++i) {
         Card card = (Card)cards.elementAt(i);
         String key = null;

         try {
            key = StringUtil.toText(card.name);
         } catch (Exception e) {
         }

         if (!StringUtil.isEmpty(key)) {
            if ("ef".equals(key)) {
               StringUtil.fontSizeSetting = card.selection[0];
            } else if ("ei".equals(key)) {
               StringUtil.imageMode = card.selection[0];
            } else if ("en".equals(key)) {
               StringUtil.networkSetting = card.selection[0];
            } else if ("ed".equals(key)) {
               StringUtil.pageSplitSetting = card.selection[0];
            } else if ("ep".equals(key)) {
               StringUtil.prefetchMode = card.selection[0];
            } else if ("es".equals(key)) {
               StringUtil.fullScreen = card.checked;
            } else if ("eu".equals(key)) {
               StringUtil.userAgentSetting = card.selection[0];
            } else if ("eh".equals(key)) {
               StringUtil.wmlEnabled = !card.checked;
            }
         }
      }

      StringUtil.saveSettings();
      this.clearImageCache();
      this.reloadSettings();
   }

   public final void toggleImageMode() {
      // Switches between image modes 0 and 3 and saves at once.
      StringUtil.imageMode = (byte)(StringUtil.imageMode == 0 ? 3 : 0);
      StringUtil.saveSettings();
      this.showMessage("保存成功", null);
   }

   /**
    * Order matters: fonts first, since updateScreenMode copies them and recalcLayout uses the
    * default font's height.
    */
   private final void reloadSettings() {
      StringUtil.updateFonts();
      this.updateScreenMode();
      this.recalcLayout();
      setLayoutSizes();
   }

   /**
    * Lets the MIDlet clean up, then tells the platform it has ended and drops the client
    * reference.
    */
   private final void exitApp() {
      try {
         this.client.destroyApp(true);
      } catch (Exception e) {
      }

      this.client.notifyDestroyed();
      this.client = null;
   }

   public final void saveState() {
      saveHistory();
   }

   /**
    * Writes the record loadConfig reads: history count and items, traffic counter, clipboard and
    * input-history lists, then PageView state; settings are saved first. Write failures are
    * dropped and the streams closed.
    */
   private static void saveHistory() {
      StringUtil.beforeSave();
      StringUtil.saveSettings();
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(byteStream);

      try {
         int size = historyEntries.size();
         out.writeByte(size);

         for(int i = 0; i < size; ++i) {
            BookmarkItem item = (BookmarkItem)historyEntries.elementAt(i);
            out.writeByte(item.type);
            out.writeUTF(item.title);
            out.writeUTF(item.url);
         }

         out.writeInt(trafficBytes);
         out.writeByte(clipboardEntries.size());

         for(int i = 0; i < clipboardEntries.size(); ++i) {
            out.writeUTF((String)clipboardEntries.elementAt(i));
         }

         out.writeByte(inputHistory.size());

         for(int i = 0; i < inputHistory.size(); ++i) {
            out.writeUTF((String)inputHistory.elementAt(i));
         }

         PageView.saveState(out);
         StringUtil.saveData(byteStream.toByteArray());
      } catch (Exception e) {
      } finally {
         try {
            out.close();
            byteStream.close();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Records a visit for pages of content type 0 or 1 that are not ext: addresses, titled by the
    * url when the page has none. Past five entries the oldest at index 0 goes, so adding a sixth
    * keeps entries two to six.
    */
   public static void addToHistory(PageContext page, String fallbackUrl) {
      String url = page != null && page.url != null ? page.url : fallbackUrl;
      if (page.contentType <= 1 && !StringUtil.isEmpty(url)) {
         if (!url.startsWith("ext:")) {
            BookmarkItem item;
            (item = new BookmarkItem()).title = StringUtil.isEmpty(page.title) ? url : page.title;
            item.type = page.contentType;
            item.url = url;
            if (historyEntries.size() < 5) {
               historyEntries.addElement(item);
            } else {
               historyEntries.removeElementAt(0);
               historyEntries.addElement(item);
            }

         }
      }
   }

   public final void openExternal(String url) {
      // Exits on platform 0 when platformRequest returns true, which in MIDP means the request
      // proceeds only after the MIDlet exits.
      if (this.platformOpen(url) && StringUtil.platform == 0) {
         this.exitApp();
      }

   }

   /**
    * Any failure, including a cleared client, reports false.
    */
   private final boolean platformOpen(String url) {
      try {
         return this.client.platformRequest(url);
      } catch (Throwable t) {
         return false;
      }
   }

   /**
    * With no next screen the alert returns to whatever is shown now.
    */
   private void showMessage(String message, Displayable next) {
      StringUtil.showAlert(this.display, message, next != null ? next : this.display.getCurrent());
   }

   public final void showMessageOnCurrent(String message) {
      this.showMessage(message, null);
   }

   public final boolean ensureMemoryFor(int needed) {
      return this.ensureMemory(needed, 3);
   }

   // frees memory step by step until enough is available
   public final boolean ensureMemory(int needed, int mode) {
      // The threshold is at least 65536 bytes: needed 100000 gives 100000 and needed 0 gives
      // 65536. Mode bit 1 allows the lighter page trims and bit 2 the deeper ones.
      int threshold = 65536 > needed ? 65536 : needed;
      boolean enough = true;
      long now = System.currentTimeMillis();
      if (this.lowMemory) {
         if (now - this.lowMemoryTime < 5000L) {
            return false;
         }

         this.lowMemory = false;
      }

      try {
         // Release runs only when free memory is at or below the threshold or no tabs exist; after
         // each step memory is compacted, the thread pauses 50 ms and free memory is checked
         // again, leaving the loop once it exceeds the threshold.
         if (Runtime.getRuntime().freeMemory() <= (long)threshold || this.tabs == null || this.tabs.size() == 0) {
            int step = 0;

            release:
            while(true) {
               // Each step frees more than the one before: image table and short page trims first
               // (mode bit 1), then deeper history trims (mode bit 2), then the fixed image cache.
               // Step 8 only collects and rechecks; any step past 9 gives up and records low
               // memory.
               switch(step) {
               case 0:
                  this.clearImageTable();
                  if (StringUtil.hasFlag(mode, 1)) {
                     this.releasePages((byte)2, -1, 3, 0);
                  }
                  break;
               case 1:
                  if (StringUtil.hasFlag(mode, 1)) {
                     this.releasePages((byte)2, -1, 4, 0);
                  }
                  break;
               case 2:
                  if (StringUtil.hasFlag(mode, 1)) {
                     this.releasePages((byte)2, -1, 8, 0);
                  }
                  break;
               case 3:
                  if (StringUtil.hasFlag(mode, 2)) {
                     this.releasePages((byte)3, -1, 2, 0);
                  }
                  break;
               case 4:
                  if (StringUtil.hasFlag(mode, 2)) {
                     this.releasePages((byte)3, -1, 5, 0);
                  }
                  break;
               case 5:
                  if (StringUtil.hasFlag(mode, 2)) {
                     this.releasePages((byte)3, -1, 8, 0);
                  }
                  break;
               case 6:
                  if (StringUtil.hasFlag(mode, 2)) {
                     this.releasePages((byte)4, -1, 6, 0);
                  }
                  break;
               case 7:
                  if (StringUtil.hasFlag(mode, 2)) {
                     try {
                        // Releases all but two history entries of the current page; a history
                        // shorter than two gives a negative count, and any exception from that is
                        // swallowed.
                        this.releasePages((byte)4, -1, this.getCurrentPage().items.size() - 2, 0);
                     } catch (Exception e) {
                     }
                  }
                  break;
               case 8:
                  break;
               case 9:
                  this.clearImageCache();
                  break;
               default:
                  enough = false;
                  this.lowMemory = true;
                  this.lowMemoryTime = System.currentTimeMillis();
                  break release;
               }

               StringUtil.compact();
               Thread.sleep(50L);
               if (Runtime.getRuntime().freeMemory() > (long)threshold) {
                  break;
               }

               ++step;
            }
         }
      } catch (Throwable t) {
      }

      StringUtil.compact();
      return enough;
   }

   /**
    * Asks every tab to release items at level and sums what they report; an exception stops the
    * loop and returns the part counted so far.
    */
   private final int releasePages(byte level, int ignored, int releaseCount, int reserved) {
      int total = 0;

      try {
         int size = this.tabs.size();

         for(int i = 0; i < size; ++i) {
            total += ((MenuScreen)this.tabs.elementAt(i)).releaseItems(level, releaseCount, 0);
         }
      } catch (Throwable t) {
      }

      return total;
   }

   public final boolean ensureFreeMemory() {
      return this.ensureMemory(0, 3);
   }

   public final char[] nextProgress() {
      // progressIndex wraps within the three slots: starting from 0, successive calls give ".. ",
      // "...", ".  " and then repeat.
      ++this.progressIndex;
      // Cycles through 1, 2 and 3 dots, followed by spaces, for the loading indicator.
      this.progressIndex = (byte)(this.progressIndex % this.progressChars.length);

      for(int i = 0; i < this.progressChars.length; ++i) {
         this.progressChars[i] = i > this.progressIndex ? ' ' : '.';
      }

      return this.progressChars;
   }

   /**
    * limit -1 means the default of 2048 bytes.
    */
   public static final boolean isLowMemory(int limit) {
      if (Runtime.getRuntime().freeMemory() <= (long)(limit == -1 ? 2048 : limit)) {
         return true;
      } else {
         return false;
      }
   }

   public static boolean hasNoAlpha() {
      return StringUtil.hasFlag(platformFlags, 4);
   }

   protected final void keyPressed(int keyCode) {
      // Platforms -1 and 4, and any without repeat events, get emulated repeat. A press arriving
      // while an action is pending cancels it and sets keyState 2, which also keeps this press
      // from starting a new timer.
      if ((StringUtil.platform == -1 || StringUtil.platform == 4 || !this.hasRepeatEvents()) && this.keyState == 1 && this.actionState != 0) {
         this.keyState = 2;
         this.cancelTimer();
         this.actionState = 0;
      }

      try {
         this.handleKey(this.mapKeyCode(keyCode));
      } catch (Exception e) {
      }

      // emulate key repeat where the platform does not deliver it
      if ((StringUtil.platform == -1 || StringUtil.platform == 4 || !this.hasRepeatEvents()) && this.keyState == 1) {
         // The timer fires a BrowserTask with the mapped key one second after the press; a release
         // or another press cancels it first.
         this.lastKeyCode = keyCode;
         this.cancelTimer();
         this.repeatTimer = new Timer();
         int mapped = this.mapKeyCode(this.lastKeyCode);
         Object[] args = new Object[]{this, new int[]{mapped}};
         this.repeatTimer.schedule(new BrowserTask((byte)2, args), 1000L);
      }

   }

   /**
    * Stops any repeat: the pending action is replaced with state 0, and a repaint follows when the
    * key had been repeating so the last step is drawn.
    */
   protected final void keyReleased(int keyCode) {
      if ((StringUtil.platform == -1 || StringUtil.platform == 4 || !this.hasRepeatEvents()) && this.keyState == 2) {
         this.keyState = 1;
      }

      this.cancelTimer();

      try {
         int mapped = this.mapKeyCode(keyCode);
         byte previousState = this.actionState;
         this.setAction(mapped, 0);
         if (previousState == 2) {
            this.requestRepaint();
         }
      } catch (Exception e) {
      }

   }

   /**
    * Native repeat events set keyState 3 and hand the key to performAction; emulation starts only
    * while keyState is 1, and keyReleased restores 1 only from 2.
    */
   protected final void keyRepeated(int keyCode) {
      this.keyState = 3;
      this.cancelTimer();

      try {
         this.performAction(this.mapKeyCode(keyCode));
      } catch (Exception e) {
      }

   }

   /**
    * Draws the regions flagged in dirtyFlags on the current screen, then, in the finally block,
    * replays any pending key action; the flags are taken and cleared first so requests made while
    * drawing are kept for the next frame.
    */
   protected final void paint(Graphics graphics) {
      GraphicsUtil.resetOffset();

      try {
         long start = System.currentTimeMillis();
         MenuScreen current = null;
         int flags = this.dirtyFlags;
         this.dirtyFlags = 0;

         try {
            try {
               // A changed height, or a tab count crossing between one and several, means the
               // bands are out of date.
               if (this.getHeight() != screenHeight || this.hasMultipleTabs && this.tabs.size() == 1 || !this.hasMultipleTabs && this.tabs.size() > 1) {
                  this.recalcLayout();
               }

               current = this.getCurrentPage();
               // The page body is drawn on a full repaint (no flags) or when bit 2 is set.
               if ((!StringUtil.hasFlag(flags, 16) || StringUtil.hasFlag(flags, 30)) && (StringUtil.hasFlag(flags, 2) || flags == 0)) {
                  boolean showScrollbar = current.paint(graphics);
                  PageContext page;
                  short focus;
                  // The focus frame is drawn only for item types that use one and only when
                  // StringUtil.itemVisibility reports 0 for the item.
                  if ((focus = (page = current.getCurrentItem()).selected) != -1) {
                     byte type = page.itemType[focus];
                     byte subtype = page.itemSubtype[focus];
                     short x = page.itemX[focus];
                     int y = page.itemY[focus];
                     short width = page.itemWidth[focus];
                     int height = page.itemHeight[focus];
                     int visibleHeight = page.viewHeight() - (page.extraOffset == null ? (short)0 : page.extraOffset[1]);
                     if (StringUtil.hasFocusFrame(type, subtype) && StringUtil.itemVisibility(page, focus, StringUtil.fontHeight(page.font), visibleHeight) == 0) {
                        GraphicsUtil.saveState(graphics);
                        MenuScreen.drawFrame(graphics, x, y, width, height, type, subtype);
                        GraphicsUtil.restoreState(graphics);
                     }
                  }

                  if (showScrollbar) {
                     PageContext scrollPage = current.getCurrentItem();
                     int top = scrollPage.scrollBounds[1] + (scrollPage.extraOffset != null ? scrollPage.extraOffset[1] : (short)0);
                     int viewHeight = toolbarBounds[0] - top;
                     int total = scrollPage.totalHeight;
                     int barX = screenWidth - scrollbarWidth;
                     byte barWidth = scrollbarWidth;
                     int position = scrollPage.scrollY;
                     int trackColor = current.canvas.nightMode ? 0 : 11908533;
                     if (barWidth > 0 && total >= viewHeight) {
                        int thumbHeight;
                        // Thumb height is view squared over total with a minimum of 10, and its
                        // offset scales scrollY to the free track: view 300, total 1200 and
                        // scrollY 450 give a 75-pixel thumb 112 pixels down. A page shorter than
                        // its view just gets the track blanked.
                        if ((thumbHeight = viewHeight * viewHeight / total) < 10) {
                           thumbHeight = 10;
                        }

                        int thumbOffset = position * (viewHeight - thumbHeight) / (total - viewHeight == 0 ? 1 : total - viewHeight);
                        GraphicsUtil.saveState(graphics);
                        graphics.setColor(trackColor);
                        graphics.fillRect(barX, top, barWidth, viewHeight);
                        int thumbTop = top + thumbOffset;
                        graphics.setColor(current.canvas.nightMode ? 6908265 : 1645602);
                        graphics.fillRect(barX, thumbTop + 2, barWidth, thumbHeight - 4);
                        graphics.drawLine(barX + 1, thumbTop + 1, barX + barWidth - 2, thumbTop + 1);
                        graphics.drawLine(barX + 1, thumbTop + thumbHeight - 2, barX + barWidth - 2, thumbTop + thumbHeight - 2);
                        GraphicsUtil.restoreState(graphics);
                     } else {
                        graphics.setColor(backgroundColor);
                        graphics.fillRect(barX, top, barWidth, viewHeight);
                     }
                  }

                  GraphicsUtil.restoreClip(graphics);
               }

               // flag 8: toolbar
               if (flags == 0 || StringUtil.hasFlag(flags, 8) || StringUtil.hasFlag(flags, 2)) {
                  // Layout mode 2 has no toolbar band, so there only the soft-key labels are
                  // drawn.
                  if (this.layoutMode != 2) {
                     int barHeight = toolbarBounds[1] - toolbarBounds[0];
                     graphics.setClip(0, toolbarBounds[0], screenWidth, barHeight);
                     int lineColor = this.nightMode ? 1974052 : 2894892;
                     int barTop = toolbarBounds[0];
                     GraphicsUtil.fillColorBands(new int[]{this.nightMode ? 1645086 : 1315860}, 0, barTop, screenWidth, barHeight, false, graphics);
                     graphics.setColor(0);
                     graphics.drawLine(0, barTop, screenWidth, barTop);
                     graphics.setColor(lineColor);
                     graphics.drawLine(0, barTop + 1, screenWidth, barTop + 1);
                  }

                  GraphicsUtil.drawSoftKeys(current, graphics);
               }

               // flag 4: tab strip
               if (flags == 0 || StringUtil.hasFlag(flags, 2) || StringUtil.hasFlag(flags, 4)) {
                  int count;
                  if ((count = this.tabs.size()) >= 2) {
                     // Each tab marker gets an equal share of the width less 2, and the current
                     // tab also takes the remainder: 240 pixels and three tabs give 79 each, with
                     // 80 for the current one.
                     int tabWidth = (screenWidth - 2) / count;
                     int remainder = (screenWidth - 2) % count;
                     int x = 1;
                     GraphicsUtil.saveState(graphics);
                     GraphicsUtil.saveClip(graphics);
                     graphics.setClip(0, 0, screenWidth, 5);
                     graphics.setColor(this.nightMode ? 1710878 : 1315860);
                     graphics.fillRect(0, 0, screenWidth, 4);

                     for(int i = 0; i < count; ++i) {
                        int active;
                        int width = (active = i == this.currentTabIndex ? 1 : 0) != 0 ? tabWidth + remainder : tabWidth;
                        graphics.setColor(active != 0 ? (this.nightMode ? 4674146 : 14145495) : (this.nightMode ? 3355963 : 4473941));

                        // Rows 0, 1 and 3 are drawn (row 2 is skipped) at heights 2, 1 and 0, each
                        // inset further, giving a tapered marker.
                        for(int row = 0; row < 4; ++row) {
                           graphics.drawLine(x + row, 2 - (row > 1 ? row - 1 : row), x + width - row - 2, 2 - (row > 1 ? row - 1 : row));
                           if (row == 1) {
                              ++row;
                           }
                        }

                        x += width;
                     }

                     GraphicsUtil.restoreClip(graphics);
                     GraphicsUtil.restoreState(graphics);
                  }
               }

               // flag 16: menus
               if (flags == 0 || StringUtil.hasFlag(flags, 2) || StringUtil.hasFlag(flags, 4) || StringUtil.hasFlag(flags, 16)) {
                  ListMenu popup;
                  // The main menu is drawn before the context popup, so the popup lies on top when
                  // both are open; both are clipped to the list area.
                  if (current.mainMenu != null && current.mainMenu.state != 0 && (popup = current.mainMenu).state == 1) {
                     graphics.setClip(0, 0, screenWidth, listHeight);
                     GraphicsUtil.saveState(graphics);
                     graphics.setFont(StringUtil.fontFor(current.canvas.defaultFont));
                     popup.paint(graphics);
                     GraphicsUtil.restoreState(graphics);
                  }
               }

               if (flags == 0 || StringUtil.hasFlag(flags, 2) || StringUtil.hasFlag(flags, 4) || StringUtil.hasFlag(flags, 16)) {
                  ListMenu contextMenu;
                  if ((contextMenu = current.popup) != null && contextMenu.state == 1) {
                     graphics.setClip(0, 0, screenWidth, listHeight);
                     GraphicsUtil.saveState(graphics);
                     graphics.setFont(StringUtil.fontFor(current.canvas.defaultFont));
                     contextMenu.paint(graphics);
                     GraphicsUtil.restoreState(graphics);
                  }
               }
            } catch (OutOfMemoryError e) {
               this.ensureMemory(0, 3);
            } catch (Throwable t) {
            }
         } finally {
            int elapsed;
            // While an action is pending or new dirty flags arrived, each frame lasts at least 30
            // ms, pacing replayed actions at about 33 per second.
            if ((current != null && this.actionState != 0 || this.dirtyFlags != 0) && (elapsed = (int)(System.currentTimeMillis() - start)) < 30) {
               StringUtil.sleep(30 - elapsed);
            }

            // A repeating action is replayed in mode 1 and a queued single key in mode 0; with
            // nothing pending, any flags set meanwhile trigger another repaint.
            if (current != null && this.actionState != 0) {
               try {
                  if (this.isActing()) {
                     this.retryAction(this.pendingAction);
                  } else {
                     this.applyAction(this.pendingAction, 0);
                  }
               } catch (Exception e) {
               }
            } else {
               this.repaintIfDirty();
            }
         }
      } catch (Exception e) {
      }
   }

   // marks page, tab strip, toolbar and menus as dirty
   public final void requestRepaint() {
      // Sets bits 2, 4, 8 and 16 together (30).
      this.dirtyFlags |= (2 | 4 | 8 | 16);
      this.repaint();
   }

   /**
    * Repaints only when some region was marked dirty since the last paint.
    */
   public final void repaintIfDirty() {
      if (this.dirtyFlags != 0) {
         this.repaint();
      }

   }

   public final void repaintNow() {
      this.repaint();
   }

   protected final void pointerPressed(int x, int y) {
      // The first touch turns touch support on and saves it, so later layout recalculations treat
      // the device as touch-enabled.
      if (!StringUtil.touchEnabled) {
         StringUtil.touchEnabled = true;
         StringUtil.saveSettings();
      }

      this.pressX = this.lastDragX = (short)x;
      this.pressY = this.lastDragY = (short)y;
   }

   protected final void pointerDragged(int x, int y) {
      MenuScreen current;
      // Drags are ignored while a menu is open and count only when the press started in the page
      // area, at most once per 40 ms.
      if ((current = this.getCurrentPage()).getActiveMenu() != null) {
         return;
      } else {
         PageContext page = current.getCurrentItem();
         if (this.pressY > page.scrollBounds[0] && this.pressY < toolbarBounds[0] && System.currentTimeMillis() - this.lastDragTime > 40L) {
            this.lastDragTime = System.currentTimeMillis();
            int delta;
            // Mode -9 pages (the zoomed image) pan in both axes through page.extraOffset, created
            // the first time it is needed.
            if (page.pageMode == -9) {
               // On the zoomed image page horizontal movement shifts extraOffset[0], while
               // vertical movement scrolls as on other pages.
               int dx = x - this.lastDragX;
               if (page.extraOffset == null) {
                  page.extraOffset = new short[2];
               }

               page.extraOffset[0] += dx;
               delta = -(y - this.lastDragY);
            } else if (this.pressX > contentWidth - (scrollbarWidth + RequestBuilder.padding)) {
               // A drag starting beside the scrollbar moves the thumb: the step scales by total
               // over view height, so 10 pixels down on a 1200-row page in a 300-row view scrolls
               // 40 rows down. A drag elsewhere moves the content with the finger.
               delta = (y - this.lastDragY) * page.totalHeight / page.viewHeight();
            } else {
               delta = -(y - this.lastDragY);
            }

            this.getCurrentPage().moveScroll(page, delta);
            this.requestRepaint();
            this.lastDragX = (short)x;
            this.lastDragY = (short)y;
         }

      }
   }

   protected final void pointerReleased(int x, int y) {
      // A release within 10 pixels of the press on both axes is a tap; anything else is checked as
      // a swipe below.
      if (Math.abs(this.pressX - x) < 10 && Math.abs(this.pressY - y) < 10) {
         MenuScreen current;
         ListMenu menu = (current = this.getCurrentPage()).getActiveMenu();
         PageContext page = current.getCurrentItem();
         if (menu != null) {
            menu.handlePointer(x, y);
            this.repaintIfDirty();
            return;
         }

         if (y > toolbarBounds[0] && y < toolbarBounds[1]) {
            // Taps at the toolbar's left or right end, each as wide as a sample label, act as the
            // left (-6) and right (-7) soft keys.
            int softKeyWidth = StringUtil.stringWidth(this.defaultFont, "1确定1");
            if (x < softKeyWidth) {
               this.handleKey(-6);
               return;
            }

            if (x < screenWidth && x > screenWidth - softKeyWidth) {
               this.handleKey(-7);
            }

            return;
         }

         if (y > 0 && y <= tabBarBounds[1]) {
            if (this.tabs.size() <= 1) {
               return;
            }

            // Tab hit-testing uses equal shares of the full width with the remainder on the
            // current tab; a tap belongs to the first tab whose right edge reaches it. With 242
            // pixels, three tabs and tab 0 current, the edges are 82, 162 and 242.
            int count = this.tabs.size();
            int tabWidth = screenWidth / count;
            int remainder = screenWidth % count;
            int hit = -1;
            int right = 0;

            for(int i = 0; i < count; ++i) {
               right += tabWidth;
               if (this.currentTabIndex == i) {
                  right += remainder;
               }

               if (x <= right) {
                  hit = i;
                  break;
               }
            }

            if (hit >= 0 && hit < count) {
               this.currentTabIndex = hit;
            }

            this.requestRepaint();
            return;
         }

         if (y > page.scrollBounds[1] && y < toolbarBounds[0] && x < contentWidth - (scrollbarWidth + RequestBuilder.padding)) {
            // The tap's page coordinate adds the scroll position; only the items getItemBounds
            // reports in range[2] to range[3] are tested, and the first hit wins.
            int pageY = y - page.scrollBounds[1] + page.scrollY;
            short[] range;
            short first = (range = current.getItemBounds(page))[2];
            short last = range[3];
            int hit = -1;

            for(int i = first; i <= last; ++i) {
               short elementX = page.itemX[i];
               int elementY = page.itemY[i];
               short elementWidth = page.itemWidth[i];
               int elementHeight = page.itemHeight[i];
               if (elementWidth > 0 && elementHeight > 0) {
                  if (x >= elementX && x <= elementX + elementWidth && pageY >= elementY && pageY <= elementY + elementHeight) {
                     hit = i;
                     break;
                  }
               } else {
                  // negated values hold the start and end points of a text run spanning lines
                  int lineHeight = StringUtil.fontHeight(page.font);
                  // Such a run is hit on a full middle line, on its first line right of the start
                  // point, or on its last line left of the end point.
                  int startX = -elementX;
                  int startY = -elementY;
                  int endX = -elementWidth;
                  int endY = -elementHeight;
                  if (pageY <= endY + lineHeight && pageY >= startY && (pageY >= startY + lineHeight && pageY <= endY || pageY >= startY && pageY <= startY + lineHeight && x >= startX || pageY >= endY && pageY <= endY + lineHeight && x <= endX)) {
                     hit = i;
                     break;
                  }
               }
            }

            // A selectable hit takes focus and receives FIRE, as a key press would.
            if (hit != -1 && StringUtil.isSelectable(page.itemType[hit], page.itemSubtype[hit])) {
               if (page.selected != hit) {
                  page.selected = page.lastSelected = (short)hit;
               }

               this.handleKey(Canvas.FIRE);
            }

            this.requestRepaint();
            return;
         }

         return;
      }

      // horizontal swipe moves through the history
      if (this.getCurrentPage().getCurrentItem().pageMode != -9 && this.pressX != this.lastDragX && Math.abs(this.pressY - y) < 20 && Math.abs(this.pressX - x) > contentWidth / 3) {
         // Counts only off the zoomed page, after a drag, with vertical movement under 20 pixels
         // and horizontal movement over a third of contentWidth (over 78 pixels when it is 236); a
         // swipe to the right goes back, to the left forward.
         this.getCurrentPage().goHistory(x > this.pressX ? (byte)-1 : (byte)1);
      }
   }

   /**
    * Maps a device key code to the codes the screens handle: -6 and -7 soft keys, -8 clear, Canvas
    * game actions and a few others. Number keys, star and pound pass unchanged; otherwise the key
    * name is tried first, then known raw codes, then getGameAction, with -99999 meaning no match
    * so far.
    */
   private int mapKeyCode(int keyCode) {
      if (!isNumericKey(keyCode)) {
         String keyName = null;

         try {
            keyName = this.getKeyName(keyCode);
         } catch (Exception e) {
         }

         if (keyName != null) {
            int mapped;
            resolved: {
               if (!StringUtil.isEmpty(keyName)) {
                  String name = keyName.toLowerCase();
                  if (name.equals("sk2(left)")) {
                     mapped = -6;
                  } else if (name.equals("sk1(right)")) {
                     mapped = -7;
                  } else {
                     if (name.indexOf("soft") != -1) {
                        // Names containing "soft" are told apart by their last character or a left
                        // or right prefix, but an incoming -6 or -7 code keeps its own side.
                        if (name.charAt(name.length() - 1) == '1' || name.startsWith("left")) {
                           mapped = keyCode != -7 ? -6 : -7;
                           break resolved;
                        }

                        if (name.charAt(name.length() - 1) == '2' || name.startsWith("right") || name.charAt(name.length() - 1) == '4') {
                           mapped = keyCode != -6 ? -7 : -6;
                           break resolved;
                        }
                     }

                     if (name.equals("clear")) {
                        mapped = -8;
                     } else if (name.equals("select") || name.equals("ok") || name.equals("send") || name.equals("fire") || name.equals("navi-center") || name.equals("start") || name.equals("enter")) {
                        mapped = Canvas.FIRE;
                     } else if (name.equals("up") || name.equals("navi-up") || name.equals("up arrow") || name.equals("↑")) {
                        mapped = Canvas.UP;
                     } else if (name.equals("down") || name.equals("navi-down") || name.equals("down arrow") || name.equals("↓")) {
                        mapped = Canvas.DOWN;
                     } else if (name.equals("left") || name.equals("navi-left") || name.equals("left arrow") || name.equals("sideup") || name.equals("←")) {
                        mapped = Canvas.LEFT;
                     } else if (name.equals("right") || name.equals("navi-right") || name.equals("right arrow") || name.equals("sidedown") || name.equals("→")) {
                        mapped = Canvas.RIGHT;
                     } else {
                        mapped = -99999;
                     }
                  }
               } else {
                  mapped = -99999;
               }
            }

            if (mapped != -99999) {
               return mapped;
            }
         }

         int mapped;
         // Letter codes pass through unchanged; two platform-specific codes map to 0, listed codes
         // map to the soft keys, FIRE or clear, four map to -10000, and the rest fall to the
         // game-action lookup.
         if ((mapped = ((keyCode < 97 || keyCode > 122) && (keyCode < 65 || keyCode > 90) ? (keyCode == -11 && StringUtil.platform == 0 ? 0 : (keyCode == -22 && StringUtil.platform == 2 ? 0 : (keyCode == -6 || keyCode == -21 || keyCode == 21 || keyCode == -202 || keyCode == 57345 || keyCode == 113 || keyCode == 65 || keyCode == 66 ? -6 : (keyCode == -7 || keyCode == -22 || keyCode == 22 || keyCode == -203 || keyCode == 57346 || keyCode == 68 || keyCode == 67 || keyCode == 112 || keyCode == 106 ? -7 : (keyCode == -5 || keyCode == -10 || keyCode == -20 || keyCode == 20 || keyCode == 23 || keyCode == -14 || keyCode == -26 || keyCode == -200 || keyCode == 13 ? Canvas.FIRE : (keyCode == -8 || keyCode == 8 ? -8 : (keyCode == -11 || keyCode == -16 || keyCode == -19 || keyCode == -204 ? -10000 : -99999))))))) : keyCode)) != -99999) {
            return mapped;
         }

         int action;
         if ((action = this.mapGameAction(keyCode)) != 0) {
            return action;
         }
      }

      return keyCode;
   }

   /**
    * True for the digit keys, star and pound.
    */
   public static boolean isNumericKey(int keyCode) {
      return keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_POUND;
   }

   /**
    * Letters and the listed codes are returned as they are, so they never become game actions;
    * otherwise the result is getGameAction's, or 0 when it throws.
    */
   private int mapGameAction(int keyCode) {
      if (keyCode >= 97 && keyCode <= 122 || keyCode >= 65 && keyCode <= 90 || keyCode == -8 || keyCode == -11 || keyCode == 33 || keyCode == 63 || keyCode >= 43 && keyCode <= 45) {
         return keyCode;
      }

      int action = 0;

      try {
         action = this.getGameAction(keyCode);
      } catch (Exception e) {
      }

      return action;
   }
}
