/*
 * Runs without the Phone harness: each test builds its own helper objects and checks their results
 * directly. The cookie test feeds SessionStore a dynamic proxy from response() in place of a real
 * HTTP connection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import javax.microedition.io.HttpConnection;
import org.junit.Test;

/** Rules of the network helpers: URL merging, WML variables, stream slices and the cookie jar. */
public class NetworkHelpersTest {
   @Test
   public void resolveMergesRelativeReferencesAndKeepsSchemes() {
      String base = "http://a/b/c/d;p?q";
      assertEquals("http://a/b/g", UrlUtils.resolve(base, "../g"));
      // Climbing past the root stops at the root, so three levels up from /b/c/ still gives /g.
      assertEquals("http://a/g", UrlUtils.resolve(base, "../../../g"));
      // A query-only reference keeps the whole base path, including its ;p parameter.
      assertEquals("http://a/b/c/d;p?y", UrlUtils.resolve(base, "?y"));
      assertEquals("http://a/b/c/d;p?q#s", UrlUtils.resolve(base, "#s"));
      assertEquals("http://g", UrlUtils.resolve(base, "//g"));
      assertEquals("wtai://wp/mc;1", UrlUtils.resolve(base, "wtai://wp/mc;1"));
      // A base with no path still gets a slash before the relative name.
      assertEquals("http://x.com/a.wml", UrlUtils.resolve("http://x.com", "a.wml"));
   }

   @Test
   public void substituteVariablesAppliesConversions() {
      Hashtable vars = new Hashtable();
      vars.put("n", "a b&c");
      vars.put("e", "%41");
      // $(n) and $n both escape the space and &, :noesc keeps them raw, :unesc turns %41 into A,
      // an unset variable gives nothing and $$ gives one $.
      assertEquals("a%20b%26c|a%20b%26c|a b&c|A||$",
         UrlUtils.substituteVariables("$(n)|$n|$(n:noesc)|$(e:unesc)|$(none)|$$", vars));
   }

   @Test
   public void sliceStopsAtItsLimitAndLeavesTheRootOpenAndAligned() throws Exception {
      LimitedInputStream root = new LimitedInputStream((byte)0, new ByteArrayInputStream(new byte[]{1, 2, 3, 4, 5, 6}));
      LimitedInputStream slice = new LimitedInputStream((byte)1, root);
      // The slice may read 4 of the root's 6 bytes.
      slice.limit = 4;
      assertEquals(1, slice.read());
      // Discarding the 3 unread bytes brings the slice to its limit, so it reports end of stream
      // although the root still has bytes.
      slice.discard(slice.limit - slice.consumed);
      assertEquals(-1, slice.read(new byte[8], 0, 8));
      slice.close();
      // Closing the slice leaves the root readable just past the slice's 4 bytes.
      assertEquals(5, root.read());
      assertEquals(5, root.position);
   }

   @Test
   public void cookiesAreSentByDomainAndPathAndRemovedWhenExpired() throws Exception {
      SessionStore store = new SessionStore();
      store.store("http://wap.x.com/a/page.wml", response("s=1; Path=/a", "d=2; Domain=.x.com; Path=/", "h=3"));
      // s needs path /a, and h is sent only to its own host, so m.x.com gets only d.
      assertEquals("d=2", store.cookieHeader("http://m.x.com/a/"));
      assertEquals("d=2", store.cookieHeader("http://wap.x.com/b"));
      assertNull(store.cookieHeader("http://y.com/a/"));
      assertEquals(3, store.cookieHeader("http://wap.x.com/a/next").split("; ").length);
      // Max-Age=0 with the same name, domain and path removes d; x.com without a dot matches
      // .x.com.
      store.store("http://wap.x.com/", response("d=; Domain=x.com; Path=/; Max-Age=0"));
      assertNull(store.cookieHeader("http://m.x.com/"));
   }

   // A response whose headers are the given Set-Cookie values.
   private static HttpConnection response(String... cookies) {
      return (HttpConnection)Proxy.newProxyInstance(HttpConnection.class.getClassLoader(), new Class[]{HttpConnection.class},
         (proxy, method, args) -> {
            int i = (Integer)args[0];
            boolean key = method.getName().equals("getHeaderFieldKey");
            // A null past the last index ends the header list, as HttpConnection does.
            return i >= cookies.length ? null : key ? "Set-Cookie" : cookies[i];
         });
   }
}
