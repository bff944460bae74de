import java.util.Vector;

/** Renders a WML deck read by XmlReader through a RequestBuilder. */
public class PageLoader {
   public PageView page;
   public PageView pageView;
   public PageView browser;
   public PageLoader status;
   public XmlReader parser = new XmlReader();
   public String address;
   public String referer;
   public Object pending;
   public Vector formEntries;
   public int sessionId = -1;

   public PageLoader(BrowserCanvas canvas, MenuScreen screen, PageView view, RequestBuilder builder, PageContext context) {
      this.status = this;
   }

   public void begin(int steps) { }
   public void setPhase(byte phase) { }
   public void end() { }
   public void parse() { }
   public void stop() { }
}
