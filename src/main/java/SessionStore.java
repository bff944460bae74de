import java.util.Hashtable;

/** The cookies of direct requests. */
public class SessionStore {
   private Hashtable cookies = new Hashtable();

   public void clear() { cookies.clear(); }
}
