/*
 * Static helpers that take URLs apart, merge them and escape them, built on two private scanners.
 * schemeEnd finds the ':' that ends a scheme, and indexOfAny finds the next of several delimiter
 * characters, falling back to the string length so its result can always end a substring. splitUrl
 * and resolve both use these scanners to locate scheme, authority, path, query and fragment, and
 * resolve passes merged paths to removeDots. substituteVariables calls encode for its default
 * conversion, and StringUtil does the unescaping.
 */
import java.util.Hashtable;
import java.util.Vector;

/** URL splitting, resolving, escaping and WML variable substitution. */
public final class UrlUtils {
   // Gives {host without port ("" if none), path or null, query or null, scheme or null}; a URL
   // without "://" (as typed) starts with its host.
   public static String[] splitUrl(String url) {
      // Slots are host, path, query, scheme. Host starts as "" so it is never null.
      String[] parts = new String[]{"", null, null, null};
      // The fragment is cut off first, and end is where the query or path must stop.
      int end = indexOfAny(url, "#", 0);
      int start = 0;
      int scheme = schemeEnd(url);
      // Both checks are needed: "h:80/p" has schemeEnd 1, but without "://" it is read as a host
      // with a port.
      if (scheme > 0 && url.startsWith("://", scheme)) {
         parts[3] = url.substring(0, scheme);
         start = scheme + 3;
      }

      int query = indexOfAny(url, "?", start);
      // A '?' that comes after '#' gives query >= end and is not taken as a query.
      if (query < end) {
         parts[2] = url.substring(query + 1, end);
         end = query;
      }

      int path = url.startsWith("/", start) ? start : Math.min(indexOfAny(url, "/", start), end);
      String host = url.substring(start, path);
      int port = host.indexOf(':');
      parts[0] = port == -1 ? host : host.substring(0, port);
      if (path < end) {
         parts[1] = url.substring(path, end);
      }

      return parts;
   }

   // The RFC 3986 merge of a reference with a base; a reference with a scheme is returned as it is.
   public static String resolve(String base, String ref) {
      if (ref == null || base == null || schemeEnd(ref) > 0) {
         return ref;
      }

      // at is the index just past the base scheme's ':', or 0 when the base has no scheme, so the
      // whole base is then treated as authority and path.
      int at = schemeEnd(base) + 1;
      int pathStart = at;
      if (base.startsWith("//", at)) {
         // The authority runs up to the first '/', '?' or '#' after "//".
         pathStart = indexOfAny(base, "/?#", at + 2);
      }

      int pathEnd = indexOfAny(base, "?#", pathStart);
      String prefix = base.substring(0, pathStart);
      String path = base.substring(pathStart, pathEnd);
      if (ref.startsWith("//")) {
         // A network-path reference keeps only the base scheme.
         return base.substring(0, at) + ref;
      } else if (ref.length() == 0 || ref.charAt(0) == '#') {
         return base.substring(0, indexOfAny(base, "#", pathEnd)) + ref;
      } else if (ref.charAt(0) == '?') {
         return prefix + path + ref;
      } else {
         if (ref.charAt(0) != '/') {
            // A relative path is appended to the base directory, which is the base path up to and
            // including its last '/', or "/" when an authority has an empty path.
            ref = (path.length() == 0 && pathStart > at ? "/" : path.substring(0, path.lastIndexOf('/') + 1)) + ref;
         }

         int refEnd = indexOfAny(ref, "?#", 0);
         return prefix + removeDots(ref.substring(0, refEnd)) + ref.substring(refEnd);
      }
   }

   // Replaces $(name), $(name:conversion) and $name with the values in vars ("" if unknown); $$ is $.
   public static String substituteVariables(String s, Hashtable vars) {
      if (s == null) {
         return null;
      }

      StringBuffer out = new StringBuffer();
      int i = 0;

      while(i < s.length()) {
         char c = s.charAt(i++);
         // A '$' that is the last character is copied as it is.
         if (c != '$' || i == s.length()) {
            out.append(c);
         } else if (s.charAt(i) == '$') {
            out.append('$');
            ++i;
         } else {
            String name;
            String conversion = "e";
            if (s.charAt(i) == '(') {
               int close = s.indexOf(')', i);
               if (close == -1) {
                  // For "$(" with no ')', only '$' is written, and the loop then copies '(' as
                  // plain text.
                  out.append(c);
                  continue;
               }

               // Name and conversion are trimmed, so "$( x : n )" works the same as "$(x:n)".
               name = s.substring(i + 1, close).trim();
               int colon = name.indexOf(':');
               if (colon != -1) {
                  conversion = name.substring(colon + 1).trim();
                  name = name.substring(0, colon).trim();
               }

               i = close + 1;
            } else {
               int start = i;

               while(i < s.length() && (Character.isDigit(s.charAt(i)) || Character.isLowerCase(s.charAt(i)) || Character.isUpperCase(s.charAt(i)) || s.charAt(i) == '_')) {
                  ++i;
               }

               name = s.substring(start, i);
            }

            // With vars null, every variable becomes "".
            Object value = vars != null ? vars.get(name) : null;
            String text = value != null ? value.toString() : "";
            // Variables default to escaping, as they stand in URLs here.
            if (conversion.equals("e") || conversion.equals("escape")) {
               // With vars {x: "a b"}, "$(x)" gives "a%20b", while "$(x:n)" falls through both
               // branches and gives "a b".
               text = encode(text);
            } else if (conversion.equals("u") || conversion.equals("unesc")) {
               text = StringUtil.unescape(text);
            }

            out.append(text);
         }
      }

      return out.toString();
   }

   // The last path segment without query or fragment, decoded; the url itself if that is empty.
   public static String displayName(String url) {
      String path = url.substring(0, indexOfAny(url, "?#", 0));
      String name = StringUtil.unescape(path.substring(path.lastIndexOf('/') + 1));
      // A URL ending in '/' has an empty last segment, so the whole URL is returned.
      return name.length() == 0 ? url : name;
   }

   // %-escapes the UTF-8 bytes of s, except letters, digits and -_.!~*'().
   public static String encode(String s) {
      StringBuffer out = new StringBuffer();
      byte[] bytes = StringUtil.toBytes(s);

      for(int i = 0; i < bytes.length; ++i) {
         // Masking makes bytes of 0x80 and above non-negative, so the hex lookups stay in range.
         int b = bytes[i] & 255;
         if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.!~*'()".indexOf(b) != -1) {
            out.append((char)b);
         } else {
            // The high nibble is written, then the low one. A space (32) becomes "%20", and the
            // byte 0xE4 becomes "%E4".
            out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
         }
      }

      return out.toString();
   }

   /**
    * Returns the index of the first ':' when every character before it is a letter, or a digit,
    * '+', '-' or '.' after the first position; otherwise -1. "ext:lp:x" gives 3, and a leading ':'
    * gives 0, which callers reject with > 0.
    */
   private static int schemeEnd(String url) {
      for(int i = 0; i < url.length(); ++i) {
         char c = url.charAt(i);
         if (c == ':') {
            return i;
         }

         if (!(Character.isLowerCase(c) || Character.isUpperCase(c) || i > 0 && (Character.isDigit(c) || c == '+' || c == '-' || c == '.'))) {
            return -1;
         }
      }

      return -1;
   }

   // The first index at or after from of any of the given characters, or the length.
   private static int indexOfAny(String s, String chars, int from) {
      for(int i = from; i < s.length(); ++i) {
         if (chars.indexOf(s.charAt(i)) != -1) {
            return i;
         }
      }

      return s.length();
   }

   /**
    * A "." segment is dropped and ".." removes the last kept segment, doing nothing when none is
    * left. Empty segments are kept, so "a//b" survives. slashEnd keeps a trailing slash when the
    * last segment was a dot: "/a/b/../c/." gives "/a/c/".
    */
   private static String removeDots(String path) {
      Vector segments = new Vector();
      boolean slashEnd = false;
      int start = path.startsWith("/") ? 1 : 0;

      // Using <= visits the empty segment after a trailing '/', so "/a/" keeps its slash.
      while(start <= path.length()) {
         int end = indexOfAny(path, "/", start);
         String segment = path.substring(start, end);
         slashEnd = segment.equals("..") || segment.equals(".");
         if (segment.equals("..")) {
            if (segments.size() > 0) {
               segments.removeElementAt(segments.size() - 1);
            }
         } else if (!slashEnd) {
            segments.addElement(segment);
         }

         start = end + 1;
      }

      StringBuffer out = new StringBuffer(path.startsWith("/") ? "/" : "");

      for(int i = 0; i < segments.size(); ++i) {
         out.append(i > 0 ? "/" : "").append((String)segments.elementAt(i));
      }

      if (slashEnd && segments.size() > 0) {
         out.append('/');
      }

      return out.toString();
   }
}
