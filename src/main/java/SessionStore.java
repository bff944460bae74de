/*
 * Keeps cookies from HTTP responses and builds the Cookie header for later requests. store walks
 * the response headers and hands each Set-Cookie to add, which reads the name, domain, path and
 * expiry and files the cookie under a "name;domain;path" key. cookieHeader checks each stored
 * cookie against the request host and path, dropping expired ones as it goes. Both public methods
 * are synchronized on the store.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import javax.microedition.io.HttpConnection;

/** The cookies of direct requests: kept from Set-Cookie headers and sent back by domain and path. */
public class SessionStore {
   // "name;domain;path" -> {name=value, domain, path, host-only "1"/"0", expiry ms or null}
   private Hashtable cookies = new Hashtable();

   public void clear() { cookies.clear(); }

   // The Cookie header value for a request to url, or null if no cookie applies.
   public synchronized String cookieHeader(String url) {
      // splitUrl gives {host, path}; a null path counts as "/".
      String[] parts = UrlUtils.splitUrl(url);
      String host = parts[0].toLowerCase();
      String path = parts[1] == null ? "/" : parts[1];
      long now = System.currentTimeMillis();
      StringBuffer out = new StringBuffer();

      for(Enumeration e = this.cookies.keys(); e.hasMoreElements();) {
         Object key = e.nextElement();
         Object[] c = (Object[])this.cookies.get(key);
         String domain = (String)c[1];
         // An expiry at or before now removes the cookie here, so a Max-Age of 0 or a past date
         // deletes it at the next lookup.
         if (c[4] != null && ((Long)c[4]).longValue() <= now) {
            this.cookies.remove(key);
         } else if ((host.equals(domain) || "0".equals(c[3]) && host.endsWith("." + domain)) && path.startsWith((String)c[2])) {
            // c[0] is the "name=value" text as received.
            out.append(out.length() > 0 ? "; " : "").append((String)c[0]);
         }
      }

      return out.length() > 0 ? out.toString() : null;
   }

   // Keeps every Set-Cookie of the response to url; an expired one removes the stored cookie.
   public synchronized void store(String url, HttpConnection c) throws IOException {
      String[] parts = UrlUtils.splitUrl(url);
      String key;
      // getHeaderFieldKey returns null past the last header, which ends the loop; header names are
      // compared case-insensitively.
      for(int i = 0; (key = c.getHeaderFieldKey(i)) != null; ++i) {
         if ("set-cookie".equals(key.toLowerCase())) {
            this.add(c.getHeaderField(i), parts[0].toLowerCase(), parts[1] == null ? "/" : parts[1]);
         }
      }
   }

   private void add(String header, String host, String requestPath) {
      String[] fields = StringUtil.split(header, ";");
      int eq = fields[0].indexOf('=');
      // No '=' at all, or an empty name, ignores the header.
      if (eq <= 0) {
         return;
      }

      String name = fields[0].substring(0, eq).trim();
      String domain = host;
      // Default path is the request path up to its last '/', at least "/": "/a/b.html" gives "/a",
      // "/x" gives "/".
      String path = requestPath.substring(0, Math.max(requestPath.lastIndexOf('/'), 1));
      String hostOnly = "1";
      Long expiry = null;

      for(int i = 1; i < fields.length; ++i) {
         String field = fields[i].trim();
         int at = field.indexOf('=');
         String attr = (at == -1 ? field : field.substring(0, at)).toLowerCase();
         String value = at == -1 ? "" : field.substring(at + 1).trim();
         if (attr.equals("domain") && value.length() > 0) {
            // A leading dot is stripped; hostOnly "0" lets subdomains match in cookieHeader.
            domain = (value.startsWith(".") ? value.substring(1) : value).toLowerCase();
            hostOnly = "0";
         } else if (attr.equals("path") && value.startsWith("/")) {
            path = value;
         } else if (attr.equals("max-age")) {
            // Max-Age wins over Expires in either order; an unparsable Max-Age counts as 0 and
            // expires the cookie at once.
            expiry = new Long(System.currentTimeMillis() + 1000L * (long)StringUtil.parseNumber(value));
         } else if (attr.equals("expires") && expiry == null) {
            expiry = parseDate(value);
         }
      }

      // A cookie for another site is dropped.
      if (!host.equals(domain) && !host.endsWith("." + domain)) {
         return;
      }

      // A cookie with the same name, domain and path replaces the stored one.
      this.cookies.put(name + ";" + domain + ";" + path, new Object[]{fields[0].trim(), domain, path, hostOnly, expiry});
   }

   // Reads "Wdy, DD-Mon-YYYY HH:MM:SS GMT" (or with spaces for dashes); null if it cannot.
   private static Long parseDate(String s) {
      try {
         // Tokens after the comma become day, month name, year, time.
         String[] t = StringUtil.split(s.substring(s.indexOf(',') + 1).trim().replace('-', ' '), " ");
         String[] time = StringUtil.split(t[3], ":");
         Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
         cal.set(Calendar.YEAR, Integer.parseInt(t[2]));
         cal.set(Calendar.MONTH, "JanFebMarAprMayJunJulAugSepOctNovDec".indexOf(t[1]) / 3);
         cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(t[0]));
         cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
         cal.set(Calendar.MINUTE, Integer.parseInt(time[1]));
         cal.set(Calendar.SECOND, Integer.parseInt(time[2]));
         return new Long(cal.getTime().getTime());
      } catch (Exception e) {
         // Any missing token or bad number leaves the cookie without an expiry.
         return null;
      }
   }
}
