import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/** One page load, through the gateway or straight from a WML server. */
public class PageView implements Runnable {
   public static String[] defaultUrls = new String[]{"", "ext:wt"};
   public PageContext page;
   public int loadState;
   public String referer;
   public String baseUrl;
   public String postData;
   public boolean timerRedirect;
   public boolean forwardRedirect;
   public byte method;
   public String[] paramNames;
   public String[] paramValues;
   public Vector pageEntries;
   public PageView displayHost;
   public String charset;

   public PageView(BrowserCanvas canvas, MenuScreen screen, PageContext page, String url, byte method, String[] paramNames, String[] paramValues, String[] headerNames, String[] headerValues, String[] referers, byte requestMode, PageContext previous) {
      this(canvas, screen, page, url, method, paramNames, paramValues, headerNames, headerValues, referers, requestMode, previous, 0);
   }

   public PageView(BrowserCanvas canvas, MenuScreen screen, PageContext page, String url, byte method, String[] paramNames, String[] paramValues, String[] headerNames, String[] headerValues, String[] referers, byte requestMode, PageContext previous, int source) {
      this.page = page;
   }

   public void start() { }
   public void run() { }
   public void cancel() { }
   public void abort(int a, int b) { }
   public boolean isNested() { return false; }
   public void setProgress(int percent, int phase) { }
   public void updateProgress(int pos, int done, int total, int phase, int mode) { }
   public void finishProgress() { }
   public void showEntries() { }
   public void setNaviLink(String key) { }
   public static void register(String option, int value) { }
   public static void saveState(DataOutputStream out) { }
   public static void loadState(DataInputStream in) { }
}
