import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/** One page load, through the gateway or straight from a WML server. */
public class PageView implements Runnable {
   // [0] the gateway base URL (the app property "gw" when empty), [1] the default home page.
   public static String[] defaultUrls = new String[]{"", "ext:wt"};
   /**
    * Indexed by the phase argument of setProgress and updateProgress, 0 to 3.
    */
   private static final String[] PHASES = new String[]{"连接中", "接收中", "图片", "完成"};
   private static String clientId;
   /**
    * Option values sent as "opt" on every gateway request and kept by saveState.
    */
   private static Hashtable options = new Hashtable();
   public PageContext page;
   /**
    * 1 while the load runs; cancel, abort and finishLoad set 0, and the reading code stops when it
    * sees 0.
    */
   public int loadState = 1;
   public String referer;
   public String baseUrl;
   public String postData;
   public boolean timerRedirect;
   public boolean forwardRedirect;
   public byte method;
   public String[] paramNames;
   public String[] paramValues;
   public Vector imageEntries;
   public PageView displayHost;
   public String charset;
   private BrowserCanvas canvas;
   private MenuScreen screen;
   private String url;
   private String[] headerNames;
   private String[] headerValues;
   private String[] referers;
   private byte requestMode;
   private PageContext previous;
   private int source;
   private HttpConnection connection;
   private WmlStreamParser parser;
   private long lastPaint;

   public PageView(BrowserCanvas canvas, MenuScreen screen, PageContext page, String url, byte method, String[] paramNames, String[] paramValues, String[] headerNames, String[] headerValues, String[] referers, byte requestMode, PageContext previous) {
      this(canvas, screen, page, url, method, paramNames, paramValues, headerNames, headerValues, referers, requestMode, previous, 0);
   }

   public PageView(BrowserCanvas canvas, MenuScreen screen, PageContext page, String url, byte method, String[] paramNames, String[] paramValues, String[] headerNames, String[] headerValues, String[] referers, byte requestMode, PageContext previous, int source) {
      this.canvas = canvas;
      this.screen = screen;
      this.page = page;
      this.url = url;
      this.method = method;
      this.paramNames = paramNames;
      this.paramValues = paramValues;
      this.headerNames = headerNames;
      this.headerValues = headerValues;
      this.referers = referers;
      // When not null, referers has three entries: [0] the referer, [1] a content type ("et"), [2]
      // a target ("tg").
      this.referer = referers != null ? referers[0] : null;
      this.requestMode = requestMode;
      this.previous = previous;
      this.source = source;
   }

   public void start() {
      // Only a load the user asked for (source 0) shows progress and the cancel key; a prefetch (2)
      // and the update check (5) run unseen.
      if (this.source == 0) {
         this.screen.setState(1);
         this.setProgress(0, 0);
      }

      new Thread(this).start();
   }

   public void run() {
      boolean done = false;

      try {
         // Whatever happens, the connection is closed and finishLoad runs exactly once.
         done = this.requestMode == 1 ? this.loadDirect() : this.loadGateway();
      } catch (Throwable t) {
      } finally {
         this.close();
         this.finishLoad(done);
      }
   }

   /**
    * The direct request (requestMode 1): the deck comes from its own server and is parsed here; an
    * onenterforward follow-up replaces it at once (at most 5 times). Any other answer than WML is
    * asked again through the gateway.
    */
   private boolean loadDirect() throws IOException {
      // kept absolute: a reload repeats the request without the previous page
      String address = this.url = this.targetUrl();
      boolean done = false;
      // The first request and up to 5 onenterforward follow-ups.
      for (int n = 0; n < 6; ++n) {
         int hash = address.indexOf('#');
         String target = hash == -1 ? address : address.substring(0, hash);
         StringBuffer query = new StringBuffer();
         for (int i = 0; this.paramNames != null && i < this.paramNames.length; ++i) {
            append(query, this.paramNames[i], this.paramValues[i]);
         }

         String body = null;
         if (this.method == 1) {
            // postData, when set, replaces the form values as the POST body.
            body = StringUtil.isEmpty(this.postData) ? query.toString() : this.postData;
         } else if (query.length() > 0) {
            target = target + (target.indexOf('?') == -1 ? '?' : '&') + query.toString();
         }

         HttpConnection c = this.request(target, body);
         String type = c.getType();
         // requestMode 0 makes open send no browser headers, and the page is then stored as a
         // gateway page.
         if (type == null || !type.toLowerCase().startsWith("text/vnd.wap.wml")) {
            this.close();
            this.requestMode = 0;
            return this.loadGateway();
         }

         this.forwardRedirect = this.timerRedirect = false;
         this.imageEntries = null;
         // the #card stays in the page's URL: PageLoader shows that card
         done = this.parse(c, c.getURL() + (hash == -1 ? "" : address.substring(hash)), true);
         if (!done || !this.forwardRedirect) {
            break;
         }

         this.close();
         address = this.url = this.baseUrl;
      }

      return done;
   }

   /** Sends a direct request and follows up to 5 redirects (a POST answered by 302 or 303 goes on as a GET); cookies are kept. */
   private HttpConnection request(String address, String body) throws IOException {
      for (int hops = 0; ; ++hops) {
         HttpConnection c = this.open(address, body);
         int code = c.getResponseCode();
         // Cookies are stored from every hop, redirects included.
         this.canvas.sessionStore.store(address, c);
         String location = c.getHeaderField("Location");
         // After 5 redirects the sixth answer is returned as it is, even when it is a redirect.
         if (hops == 5 || location == null || code != HttpConnection.HTTP_MOVED_PERM && code != HttpConnection.HTTP_MOVED_TEMP && code != HttpConnection.HTTP_SEE_OTHER && code != HttpConnection.HTTP_TEMP_REDIRECT) {
            return c;
         }

         // Dropping the body turns the next request into a GET, since open only POSTs when a body
         // is given; 301 and 307 keep the POST.
         if (code == HttpConnection.HTTP_MOVED_TEMP || code == HttpConnection.HTTP_SEE_OTHER) {
            body = null;
         }

         this.close();
         // A relative Location resolves against the address that answered.
         address = UrlUtils.resolve(address, location);
      }
   }

   private boolean loadGateway() throws IOException {
      String address = gateway();
      StringBuffer body = new StringBuffer();
      if (this.url != null && (this.url.startsWith("command/") || this.source == 5)) {
         // a gateway command by GET: the update check, or a command page opened again
         appendCommon(body);
         // The common settings go in the query string, so the request has no body.
         address = address + this.url + (this.url.indexOf('?') == -1 ? '?' : '&') + body.toString();
         body = null;
      } else {
         if (this.url != null) {
            append(body, "u", this.targetUrl());
            append(body, "m", String.valueOf(this.method));
            if (this.referers != null) {
               append(body, "et", this.referers[1]);
               append(body, "tg", this.referers[2]);
            }
         }

         // r is always sent, empty when there is no referer.
         append(body, "r", this.referer);
         // a "u:" command sends its names as they are, a page its form values as "p." names
         String prefix = this.url == null ? "" : "p.";
         for (int i = 0; this.paramNames != null && i < this.paramNames.length; ++i) {
            append(body, prefix + this.paramNames[i], this.paramValues[i]);
         }

         for (int i = 0; this.headerNames != null && i < this.headerNames.length; ++i) {
            append(body, "h." + this.headerNames[i], this.headerValues[i]);
         }

         appendCommon(body);
      }

      HttpConnection c = this.open(address, body == null ? null : body.toString());
      // The gateway names the page's real URL in X-Url; without it the gateway address stands.
      String finalUrl = c.getHeaderField("X-Url");
      return this.parse(c, finalUrl != null ? finalUrl : address, false);
   }

   /** The absolute URL of the request: scheme-less URLs get http://, relative ones resolve against the previous page. */
   private String targetUrl() {
      String target = this.url;
      if (target.indexOf("://") == -1) {
         if (this.previous != null && this.previous.url != null && this.previous.url.startsWith("http") && (this.previous.contentType == 1 || target.length() == 0 || "/.?#".indexOf(target.charAt(0)) != -1)) {
            target = UrlUtils.resolve(this.previous.url, target);
         } else {
            target = "http://" + target;
         }
      }

      return target;
   }

   /** Opens the connection (a POST when body is not null) and sends the request; the caller reads the answer. */
   private HttpConnection open(String address, String body) throws IOException {
      // Stored before the check so cancel can close it; a load cancelled during the open fails
      // here.
      HttpConnection c = this.connection = (HttpConnection)Connector.open(address, Connector.READ_WRITE, true);
      if (this.loadState == 0) {
         throw new IOException();
      }

      // parser is set only while reading, so image requests made later do not put the bar back to
      // 5%.
      if (this.parser == null) {
         this.setProgress(5, 0);
      }

      String type = "application/x-www-form-urlencoded";
      if (this.requestMode == 1) {
         // a direct request goes out as the phone's browser would send it
         int ua = StringUtil.userAgentSetting;
         if (ua != 0) {
            // Setting 1 names the device platform, 2 and 3 fixed browser strings; 0 sends no
            // User-Agent.
            c.setRequestProperty("User-Agent", ua == 1 ? System.getProperty("microedition.platform") + " Profile/MIDP-2.0 Configuration/CLDC-1.1" : ua == 2 ? "OPWV-SDK/62" : "Opera/9.50 (J2ME/MIDP)");
         }

         c.setRequestProperty("Accept", "text/vnd.wap.wml, application/vnd.wap.xhtml+xml, application/xhtml+xml, text/html;q=0.5, image/*, */*;q=0.1");
         String cookie = this.canvas.sessionStore.cookieHeader(address);
         if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
         }

         if (this.referer != null && this.referer.startsWith("http")) {
            c.setRequestProperty("Referer", this.referer);
         }

         for (int i = 0; this.headerNames != null && i < this.headerNames.length; ++i) {
            c.setRequestProperty(this.headerNames[i], this.headerValues[i]);
         }

         // A direct POST takes its content type from referers[1] when given.
         if (this.referers != null && StringUtil.isNotEmpty(this.referers[1])) {
            type = this.referers[1];
         }
      }

      if (body != null) {
         byte[] data = StringUtil.toBytes(body);
         c.setRequestMethod(HttpConnection.POST);
         c.setRequestProperty("Content-Type", type);
         c.setRequestProperty("Content-Length", String.valueOf(data.length));
         OutputStream out = c.openOutputStream();
         out.write(data);
         out.close();
         BrowserCanvas.trafficBytes += data.length;
      }

      return c;
   }

   /**
    * Reads a 200 answer into the page: the record stream of the gateway, or a WML deck when wml is
    * true. A page the user opened joins the tab's history before parsing, so it is drawn as it is
    * built. Returns false when nothing was loaded.
    */
   private boolean parse(HttpConnection c, String finalUrl, boolean wml) throws IOException {
      if (c.getResponseCode() != HttpConnection.HTTP_OK || this.loadState == 0) {
         return false;
      }

      PageContext p = this.page;
      p.setUrl(finalUrl);
      p.sourceUrl = finalUrl;
      // Both are 1 for a WML deck, 0 for the gateway stream.
      p.contentType = p.requestMode = (byte)(wml ? 1 : 0);
      p.requestUrl = this.url;
      p.requestMethod = this.method;
      p.paramNames = this.paramNames;
      p.paramValues = this.paramValues;
      p.headerNames = this.headerNames;
      p.headerValues = this.headerValues;
      p.referers = this.referers;
      p.status = (byte)(p.status & ~2);
      this.baseUrl = finalUrl;
      String type = c.getType();
      int at = type == null ? -1 : type.toLowerCase().indexOf("charset=");
      // "text/vnd.wap.wml; charset=utf-8" gives "utf-8"; no charset gives null.
      this.charset = at == -1 ? null : type.substring(at + 8).trim();
      LimitedInputStream root = new LimitedInputStream((byte)0, c.openInputStream());
      // An unknown length (-1) leaves the stream without a limit.
      root.limit = (int)c.getLength();
      WmlStreamParser reader = new WmlStreamParser(this.canvas, this.screen, p, new DataInputStream(root), root, 0);
      reader.pageView = this;
      // Read before parsing, so a start page that comes with the answer can be told apart
      // afterwards.
      BookmarkItem navi = StringUtil.findItem("lp_navi");
      // A reload of a page already in the tab does not add it again.
      if (this.source == 0 && !this.screen.items.contains(p)) {
         this.screen.setPage(p);
      }

      this.parser = reader;
      this.setProgress(10, 1);
      if (wml) {
         reader.loadDocument();
      } else {
         reader.parseTags(true);
      }

      reader.finish();
      this.parser = null;
      reader.release();
      // Counts the bytes actually read, whatever the declared length.
      BrowserCanvas.trafficBytes += root.position;
      BookmarkScreen.importLines();
      // a new start page came with the answer (record 40003): show it
      BookmarkItem saved = StringUtil.findItem("lp_navi");
      if (saved != null && (navi == null || !saved.url.equals(navi.url))) {
         this.canvas.getStartPage(true);
         this.canvas.getCurrentTab().refresh();
      }

      // A load cancelled during parsing counts as not done.
      return this.loadState != 0;
   }

   /** Ends the load: the page is shown and kept in the history, or the old page stays and a message says so. */
   private void finishLoad(boolean done) {
      boolean live = this.loadState != 0;
      // live is taken before loadState is cleared, so a cancel after this point does nothing.
      this.loadState = 0;
      // Only cleared when still this load, so a newer load keeps its slot.
      if (this.screen.pendingTask == this) {
         this.screen.pendingTask = null;
      }

      if (live && this.source == 0) {
         if (done) {
            BrowserCanvas.addToHistory(this.page, this.url);
            BrowserCanvas.lastUrl = this.page.url;
         }
         this.screen.setState(0);
         this.screen.refresh();
         if (!done) {
            this.canvas.showMessageOnCurrent("网络连接失败");
         }
      }

      if (this.source == 5) {
         this.canvas.notifyClient(4);
      }

      // Follow-ups only for a WML page that finished; the timer wins over the prefetch.
      if (live && done && this.page.contentType == 1) {
         if (this.timerRedirect && this.source == 0) {
            this.followTimer();
         } else {
            this.prefetch();
         }
      }
   }

   /**
    * With 预读 on, a WML page names its link to load in the background: the one at the index the
    * user opened on the previous page (the one prefetched there, for a prefetched page), else its
    * first web link. A prefetched page only remembers it (BrowserCanvas.prefetchLink).
    */
   private void prefetch() {
      PageContext p = this.page;
      if (StringUtil.prefetchMode == 0 || this.previous == null) {
         return;
      }

      // When that index is not a web link, the loop stops at the first item that is; with none,
      // nothing is prefetched.
      int index = this.source == 2 ? this.previous.pendingElement : this.previous.selected;
      for (int i = 0; !this.isWebLink(index) && i < p.itemCount; ++i) {
         index = i;
      }

      if (this.isWebLink(index)) {
         this.canvas.prefetchLink(index, this.screen, p);
      }
   }

   private boolean isWebLink(int i) {
      Object[] link = i < 0 || i >= this.page.itemCount ? null : MenuScreen.getTextAndFlag(this.page, i);
      return link != null && link[0] != null && UrlUtils.resolve(this.page.url, (String)link[0]).startsWith("http");
   }

   /** The ontimer task: after the timer ("tenths;url" in baseUrl) its URL opens like a link, if the page is still on show. */
   private void followTimer() {
      String next = this.baseUrl;
      int semi = next.indexOf(';');
      if (semi != -1 && semi < next.indexOf(':')) {
         StringUtil.sleep(100L * StringUtil.parseNumber(next.substring(0, semi)));
         next = next.substring(semi + 1);
      }

      // Not followed when the user has moved to another page or started another load.
      if (this.screen.getCurrentItem() == this.page && this.screen.pendingTask == null) {
         this.canvas.openUrlInPage(this.screen, next, null, 1, null);
      }
   }

   private void close() {
      HttpConnection c = this.connection;
      // The field is cleared first, so a second close, from cancel on another thread, finds
      // nothing to close.
      this.connection = null;

      try {
         if (c != null) {
            c.close();
         }
      } catch (Exception e) {
      }
   }

   public void cancel() {
      if (this.loadState == 0) {
         return;
      }

      // Set first, so the reading thread sees the cancel before its streams are closed.
      this.loadState = 0;
      WmlStreamParser reader = this.parser;

      try {
         // draws what was read so far and closes the streams; the reading thread then ends
         if (reader != null) {
            reader.cancel();
         }
      } catch (Throwable t) {
      }

      this.close();
      this.screen.requestRedraw(8);
   }

   public void abort(int a, int b) {
      this.loadState = 0;
      this.close();
   }

   public boolean isNested() { return false; }

   public void setProgress(int percent, int phase) {
      // Only a load the user asked for moves the bar.
      if (this.loadState != 0 && this.source == 0) {
         this.screen.progressDone = percent;
         this.screen.progressTotal = 100;
         this.screen.progressLabel = PHASES[phase];
         this.lastPaint = System.currentTimeMillis();
         this.screen.requestRedraw(8);
      }
   }

   public void updateProgress(int pos, int done, int total, int phase, int mode) {
      long now;
      // called for every tag: the bar is repainted at most five times a second
      if (this.loadState != 0 && this.source == 0 && (now = System.currentTimeMillis()) - this.lastPaint > 200L) {
         // done is capped at total and total kept at least 1.
         this.screen.progressDone = done < total ? done : total;
         this.screen.progressTotal = total > 1 ? total : 1;
         this.screen.progressLabel = PHASES[phase];
         this.lastPaint = now;
         this.screen.requestRedraw(8);
      }
   }

   public void finishProgress() {
      this.setProgress(50, 1);
   }

   /** Fetches the images of a WML deck (imageEntries, String[]{src, url}) into the page; none when images are off. */
   public void fetchImages() {
      // imageEntries must not be null here.
      int n = this.imageEntries.size();
      // the deck has been read: its connection makes way for the images'
      this.close();
      // Stops when images are turned off or the load is cancelled partway.
      for (int i = 0; i < n && StringUtil.imageMode != 0 && this.loadState != 0; ++i) {
         String[] entry = (String[])this.imageEntries.elementAt(i);

         try {
            HttpConnection c = this.request(entry[1], null);
            int length = (int)c.getLength();
            DataInputStream in = c.openDataInputStream();
            byte[] data;
            // A known length is read exactly; otherwise byte by byte to the end.
            if (length >= 0) {
               data = StringUtil.readBytes(in, length, -1);
            } else {
               ByteArrayOutputStream out = new ByteArrayOutputStream();
               for (int b; (b = in.read()) != -1; ) {
                  out.write(b);
               }

               data = out.toByteArray();
            }

            in.close();
            BrowserCanvas.trafficBytes += data.length;
            Image img = Image.createImage(data, 0, data.length);
            this.parser.renderer.addImage(entry[0], img, data, img.getWidth(), img.getHeight());
         } catch (Exception e) {
         }

         this.close();
         // The images fill 60 to 99 percent: with 3 images, the first brings it to 73.
         this.setProgress(60 + 39 * (i + 1) / n, 2);
      }
   }

   public void setNaviLink(String url) { }

   public static void register(String option, int value) {
      options.put(option, new Integer(value));
   }

   public static void saveState(DataOutputStream out) throws IOException {
      // loadState reads the same order: client id, count, then each name and value.
      out.writeUTF(clientId());
      out.writeInt(options.size());
      for (Enumeration e = options.keys(); e.hasMoreElements(); ) {
         String key = (String)e.nextElement();
         out.writeUTF(key);
         out.writeInt(((Integer)options.get(key)).intValue());
      }
   }

   public static void loadState(DataInputStream in) throws IOException {
      clientId = in.readUTF();
      options.clear();
      for (int n = in.readInt(); n > 0; --n) {
         options.put(in.readUTF(), new Integer(in.readInt()));
      }
   }

   private static String clientId() {
      if (clientId == null) {
         // Milliseconds in base 36 plus 16 random bits in base 36; made once, then kept by
         // saveState.
         clientId = Long.toString(System.currentTimeMillis(), 36) + Integer.toString(new Random().nextInt() & 0xFFFF, 36);
      }

      return clientId;
   }

   private static String gateway() {
      // While the property is missing, the URL stays empty and the property is read again on each
      // call.
      if (defaultUrls[0].length() == 0 && WebClient.instance != null) {
         String gw = WebClient.instance.getAppProperty("gw");
         defaultUrls[0] = gw != null ? gw.trim() : "";
      }

      return defaultUrls[0];
   }

   /** The browser's settings, sent with every gateway request. */
   private static void appendCommon(StringBuffer body) {
      StringBuffer opt = new StringBuffer();
      for (Enumeration e = options.keys(); e.hasMoreElements(); ) {
         String key = (String)e.nextElement();
         // Gives "name:value;" for each option, e.g. "a:1;b:2;".
         opt.append(key).append(':').append(options.get(key)).append(';');
      }

      append(body, "w", String.valueOf(BrowserCanvas.contentWidth));
      append(body, "sh", String.valueOf(BrowserCanvas.screenHeight));
      append(body, "fs", String.valueOf(StringUtil.fontSizeSetting));
      append(body, "ed", String.valueOf(StringUtil.pageSplitSetting));
      append(body, "im", String.valueOf(StringUtil.imageMode));
      append(body, "ua", String.valueOf(StringUtil.userAgentSetting));
      append(body, "ch", BrowserCanvas.channelId);
      append(body, "v", BrowserCanvas.versionCode);
      append(body, "cid", clientId());
      append(body, "opt", opt.toString());
   }

   private static void append(StringBuffer body, String name, String value) {
      if (body.length() > 0) {
         body.append('&');
      }

      // A null value is sent as an empty one, so the name is always there.
      body.append(UrlUtils.encode(name)).append('=').append(value == null ? "" : UrlUtils.encode(value));
   }
}
