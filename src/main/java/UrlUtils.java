import java.util.Hashtable;

/** URL splitting, resolving and WML variable substitution. */
public final class UrlUtils {
   public static String[] splitUrl(String url) { return new String[]{"", null, null, null}; }
   public static String resolve(String base, String ref) { return ref; }
   public static String substituteVariables(String s, Hashtable vars) { return s; }
   public static String displayName(String url) { return url; }
}
