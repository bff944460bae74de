/*
 * Turns the pull parser's events into a node tree, picks one card and walks it, translating WML
 * elements into RequestBuilder calls for blocks, text, links, fields, choices, images and task
 * groups. Variables live in the PageContext's table, kept across cards unless a card asks for a
 * new context, and feed $ substitution. Tasks are group cards the builder appends to
 * context.cards, referred to by index; events collect in formEntries. The blank flag, shared by
 * collapse, text and the element handlers, keeps white space from doubling across element
 * boundaries.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** Renders one card of a WML deck, read by XmlReader, through a RequestBuilder (the direct WML path). */
public class PageLoader {
   private static final byte[] ANCHOR = {'w', 'm', 'l', ':', 'a', 'n', 'c', 'h', 'o', 'r'};
   public PageView page;
   public PageView pageView;
   public PageView browser;
   public PageLoader status;
   public XmlReader parser = new XmlReader();
   public String address;
   public String referer;
   public Object pending;
   public Vector formEntries;
   /**
    * Stays -1 until a timer element is rendered; then it is the parsed value of its variable, or
    * of its value attribute.
    */
   public int timerValue = -1;
   private RequestBuilder builder;
   private PageContext context;
   private Hashtable variables;
   /**
    * Checked between parser events and between child nodes, so stop cuts both reading and
    * rendering short.
    */
   private boolean stopped;
   /**
    * True when the last output ended in white space, a break or a block edge; collapse then drops
    * a space instead of writing it.
    */
   private boolean blank;
   /**
    * Nesting depth of b and strong, so closing an inner one keeps the outer bold.
    */
   private int bold;
   private int steps = 1;
   /**
    * Index of the next td in the current row, reset by each tr; columns holds the enclosing
    * table's columns attribute, -1 when it has none.
    */
   private int column;
   private int columns;

   public PageLoader(BrowserCanvas canvas, MenuScreen screen, PageView view, RequestBuilder builder, PageContext context) {
      this.status = this;
      this.pageView = view;
      this.browser = view;
      this.builder = builder;
      this.context = context;
   }

   /**
    * steps divides the phase in setPhase, so it must not be zero.
    */
   public void begin(int steps) {
      this.steps = steps;
   }

   public void setPhase(byte phase) {
      if (this.pageView != null) {
         // Maps phases onto 10 to 50 percent: with two steps, phase 1 gives 10 + 40 / 2 = 30 and
         // phase 2 gives 50.
         this.pageView.setProgress(10 + phase * 40 / this.steps, 1);
      }
   }

   public void end() {
      this.setPhase((byte)this.steps);
   }

   public void stop() {
      this.stopped = true;
   }

   /** Reads the deck, then renders the card that the address's #fragment names, or the first card. */
   public void parse() throws IOException {
      Object[] deck = this.readDeck();
      this.setPhase((byte)1);
      Object[] wml = this.child(deck, "wml");
      if (wml == null) {
         wml = deck;
      }
      // For an address ending in "#menu" the id is "menu"; with no '#' the first card is shown.
      int hash = this.address == null ? -1 : this.address.indexOf('#');
      String id = hash == -1 ? null : this.address.substring(hash + 1);
      Object[] card = null;
      Vector list = (Vector)wml[2];
      for (int i = 0; i < list.size(); i++) {
         Object[] e = node(list.elementAt(i));
         if (e != null && "card".equals(e[0])) {
            // The first card is kept as a fallback; a card whose id matches wins and ends the
            // search, so an unknown id falls back to the first card.
            if (card == null) {
               card = e;
            }
            if (id != null && id.equals(this.attr(e, "id"))) {
               card = e;
               break;
            }
         }
      }
      if (card == null || this.stopped) {
         return;
      }
      if (this.context.variables == null || "true".equals(this.attr(card, "newcontext"))) {
         this.context.variables = new Hashtable();
      }
      this.variables = this.context.variables;
      this.builder.setLayout(0, 0, true, true);
      this.builder.addHeading(this.plain(this.attr(card, "title")));
      this.builder.setAlign((byte)0);
      this.blank = true;
      // Card-level events go into formEntries before any onevent of the body or the template.
      this.event("onenterforward", this.attr(card, "onenterforward"));
      this.event("ontimer", this.attr(card, "ontimer"));
      this.render(card);
      // Template onevent and do elements come after the card; a template do is skipped when the
      // card has a do of the same name anywhere in its subtree, so the card's own do overrides it.
      Object[] template = this.child(wml, "template");
      list = template == null ? new Vector() : (Vector)template[2];
      for (int i = 0; i < list.size(); i++) {
         Object[] e = node(list.elementAt(i));
         if (e != null && ("onevent".equals(e[0]) || "do".equals(e[0]) && !this.hasDo(card, this.doName(e)))) {
            this.element(e);
         }
      }
      this.builder.closeBlock();
      this.setPhase((byte)2);
   }

   /** The document as nodes Object[]{name, String[] attribute pairs, Vector children (String or node)}. */
   private Object[] readDeck() throws IOException {
      Object[] root = {"", new String[0], new Vector()};
      Vector path = new Vector();
      path.addElement(root);
      // Starts from the parser's current event, so the parser must already sit on the first event.
      for (int e = this.parser.eventType; e != XmlReader.END_DOCUMENT && !this.stopped; e = this.parser.next()) {
         Object[] top = (Object[])path.lastElement();
         if (e == XmlReader.TEXT) {
            ((Vector)top[2]).addElement(this.parser.text);
         } else if (e == XmlReader.START_TAG) {
            // Attributes are stored flat: a name at each even index, its value right after it.
            String[] a = new String[this.parser.attributeCount << 1];
            for (int i = 0; i < this.parser.attributeCount; i++) {
               a[i << 1] = this.parser.getAttributeName(i);
               a[(i << 1) + 1] = this.parser.getAttributeValue(i);
            }
            Object[] n = {this.parser.name, a, new Vector()};
            ((Vector)top[2]).addElement(n);
            path.addElement(n);
         } else if (e == XmlReader.END_TAG) {
            // An end tag pops back to the nearest open element of that name, closing unclosed
            // children too: after p and an unclosed br, the end of p leaves the path at p's
            // parent. A stray end tag is ignored; the root is never popped.
            for (int i = path.size() - 1; i > 0; i--) {
               if (this.parser.name.equals(((Object[])path.elementAt(i))[0])) {
                  path.setSize(i);
                  break;
               }
            }
         }
      }
      return root;
   }

   private void render(Object[] n) {
      Vector list = (Vector)n[2];
      for (int i = 0; i < list.size() && !this.stopped; i++) {
         Object o = list.elementAt(i);
         if (o instanceof String) {
            String s = this.collapse(this.plain((String)o));
            // a space that only ends the element is dropped
            if (s.length() > 0 && (i < list.size() - 1 || !s.equals(" "))) {
               if (this.bold > 0) {
                  this.builder.addBoldText(s);
               } else {
                  this.builder.addText(s);
               }
            }
         } else {
            this.element((Object[])o);
         }
      }
   }

   private void element(Object[] e) {
      String t = (String)e[0];
      // Each paragraph is its own block; its alignment holds only inside it, and left alignment is
      // restored afterwards.
      if (t.equals("p")) {
         this.builder.startBlock();
         this.builder.setAlign((byte)("center".equals(this.attr(e, "align")) ? 1 : 0));
         this.blank = true;
         this.render(e);
         this.builder.endBlock();
         this.builder.setAlign((byte)0);
         this.blank = true;
      } else if (t.equals("br")) {
         this.builder.addBreak();
         this.blank = true;
         this.render(e);
      } else if (t.equals("tr")) {
         this.column = 0;
         this.render(e);
         this.builder.addBreak();
         this.blank = true;
      } else if (t.equals("b") || t.equals("strong")) {
         this.bold++;
         this.render(e);
         this.bold--;
      } else if (t.equals("a")) {
         // Images inside the link are attached to it through the link index before the label, and
         // the label is set only when the link has text.
         int link = this.builder.beginLink(-1, false, true, (byte)1, StringUtil.toBytes(this.subst(this.attr(e, "href"))));
         Vector list = (Vector)e[2];
         for (int i = 0; i < list.size(); i++) {
            Object[] img = node(list.elementAt(i));
            if (img != null && "img".equals(img[0])) {
               this.image(img, link);
            }
         }
         String label = this.text(e);
         if (label.length() > 0) {
            this.builder.setLinkText(label, link);
         }
      } else if (t.equals("anchor") || t.equals("do")) {
         // An anchor is labelled by its text; a do by its label attribute, else its name, else its
         // type.
         String label = t.equals("anchor") ? this.text(e) : this.attr(e, "label") != null ? this.plain(this.attr(e, "label")) : this.doName(e);
         Object[] task = this.child(e, "go");
         // A go child takes precedence over prev and refresh, which become ext:back and
         // ext:refresh links; with none of them nothing is added.
         String url = this.child(e, "prev") != null ? "ext:back" : this.child(e, "refresh") != null ? "ext:refresh" : null;
         if (task != null) {
            this.builder.addField(ANCHOR, StringUtil.toBytes(label), this.group(task, false), 4, ANCHOR);
         } else if (url != null) {
            this.builder.setLinkText(label, this.builder.beginLink(-1, false, true, (byte)1, StringUtil.toBytes(url)));
         }
         this.blank = false;
      } else if (t.equals("onevent")) {
         String type = this.attr(e, "type");
         Object[] task = this.child(e, "go");
         Object[] refresh = this.child(e, "refresh");
         // A go event gets a group whose href is substituted now, not at submit.
         if (task != null) {
            this.entry(type, this.group(task, true), null);
         } else if (refresh != null) {
            Hashtable vars = new Hashtable();
            Vector list = (Vector)refresh[2];
            for (int i = 0; i < list.size(); i++) {
               Object[] s = node(list.elementAt(i));
               if (s != null && "setvar".equals(s[0]) && this.attr(s, "name") != null) {
                  vars.put(this.attr(s, "name"), this.plain(this.attr(s, "value")));
               }
            }
            // the card is shown with the new values; applyNavigation sets the same values again
            for (Enumeration k = vars.keys(); k.hasMoreElements(); ) {
               Object key = k.nextElement();
               this.variables.put(key, vars.get(key));
            }
            this.entry(type, -1, vars);
         }
      } else if (t.equals("timer")) {
         // The variable of the same name takes precedence over the value attribute and is written
         // back to the table.
         String name = this.attr(e, "name");
         String value = this.var(name) != null ? this.var(name) : this.attr(e, "value");
         if (value != null) {
            if (name != null) {
               this.variables.put(name, value);
            }
            this.timerValue = StringUtil.parseNumber(value);
         }
      } else if (t.equals("input")) {
         String name = this.attr(e, "name");
         // The variable's current value wins over the value attribute and is stored, so later
         // substitutions see it.
         String value = this.var(name) != null ? this.var(name) : this.plain(this.attr(e, "value"));
         if (name != null && value != null) {
            this.variables.put(name, value);
         }
         byte[] key = StringUtil.toBytes(name);
         // size and maxlength are -1 when absent; type password gives 1, anything else 0.
         this.builder.addInput(key, StringUtil.toBytes(value), key, 1, this.number(e, "size"), this.number(e, "maxlength"),
            "password".equals(this.attr(e, "type")) ? 1 : 0, -1, -1, false, false, false);
         this.blank = false;
      } else if (t.equals("select")) {
         this.select(e);
      } else if (t.equals("img")) {
         this.image(e, -1);
      } else if (t.equals("table")) {
         // columns is -1 when the attribute is missing; it is handed to addTab for every cell.
         this.columns = this.number(e, "columns");
         this.builder.startBlock();
         this.render(e);
         this.builder.endBlock();
         this.blank = true;
      } else if (t.equals("td")) {
         this.builder.addTab(this.column++, this.columns);
         // A space separates a cell from preceding text that did not end in white space, so cells
         // never run together.
         if (!this.blank) {
            this.builder.addText(" ");
            this.blank = true;
         }
         this.render(e);
      } else if (!t.equals("go") && !t.equals("postfield") && !t.equals("setvar") && !t.equals("head")
         && !t.equals("template") && !t.equals("access") && !t.equals("meta")) {
         // Any other element is transparent and only its children are rendered; the listed ones
         // produce no output here, tasks and setvars being read through their parents.
         this.render(e);
      }
   }

   /** A go task: a group card with the href (substituted now for events; BrowserCanvas substitutes on submit), postfields as its hidden controls, setvars in fields. */
   private int group(Object[] go, boolean now) {
      String href = this.attr(go, "href");
      int g = this.builder.beginGroup(StringUtil.toBytes(now ? this.subst(href) : href), StringUtil.toBytes(this.attr(go, "enctype")),
         null, (byte)("post".equalsIgnoreCase(this.attr(go, "method")) ? 1 : 0), (byte)0);
      // beginGroup returns the index of the new card in context.cards; sendreferer="true" sets the
      // third entry of its params to 1.
      Card task = (Card)this.context.cards.elementAt(g);
      if ("true".equals(this.attr(go, "sendreferer"))) {
         task.params[2] = 1;
      }
      if (task.fields == null) {
         task.fields = new Vector();
      }
      Vector list = (Vector)go[2];
      for (int i = 0; i < list.size(); i++) {
         Object[] f = node(list.elementAt(i));
         String name = f == null ? null : this.attr(f, "name");
         // A child without a name attribute is ignored; postfields become hidden controls of this
         // group, setvars {name, value} pairs whose value is not substituted here.
         if (name != null && "postfield".equals(f[0])) {
            byte[] key = StringUtil.toBytes(name);
            this.builder.addHidden(key, StringUtil.toBytes(this.attr(f, "value")), g, key);
         } else if (name != null && "setvar".equals(f[0])) {
            task.fields.addElement(new String[]{name, this.attr(f, "value")});
         }
      }
      return g;
   }

   private void event(String type, String href) {
      if (href != null) {
         // Card events are plain GET groups with no enctype, their href substituted at once.
         this.entry(type, this.builder.beginGroup(StringUtil.toBytes(this.subst(href)), null, null, (byte)0, (byte)0), null);
      }
   }

   /** A formEntries record as applyNavigation reads it: {event, int[]{task card or -1, has vars}, vars}. */
   private void entry(String type, int task, Hashtable vars) {
      if (this.formEntries == null) {
         this.formEntries = new Vector();
      }
      // The flag is 1 only when a vars table comes with the entry, as for refresh.
      this.formEntries.addElement(new Object[]{type, new int[]{task, vars == null ? 0 : 1}, vars});
   }

   private void select(Object[] e) {
      String name = this.attr(e, "name");
      boolean multiple = "true".equals(this.attr(e, "multiple"));
      // The variable's value takes precedence over the value attribute.
      String current = this.var(name) != null ? this.var(name) : this.attr(e, "value");
      Vector nodes = new Vector();
      this.options(e, nodes);
      Vector options = new Vector();
      int selected = -1;
      int width = 0;
      for (int i = 0; i < nodes.size(); i++) {
         Object[] o = (Object[])nodes.elementAt(i);
         String label = this.text(o);
         String value = this.attr(o, "value");
         String onpick = this.subst(this.attr(o, "onpick"));
         // A multiple select holds a semicolon list; wrapping both sides in ';' matches whole
         // items only: with current "a;bc", ";b;" is not in ";a;bc;" so "b" is off, while "bc" is
         // on.
         boolean on = current != null && value != null
            && (multiple ? (";" + current + ";").indexOf(";" + value + ";") != -1 : current.equals(value));
         // A single select marks only the first matching option; a multiple one leaves selected at
         // -1 and keeps each match in its Boolean.
         if (on && selected == -1 && !multiple) {
            selected = i;
         }
         Boolean b = new Boolean(on);
         // Option records have three elements, or four with the onpick URL before the Boolean.
         options.addElement(onpick == null ? new Object[]{label, StringUtil.toBytes(value), b}
            : new Object[]{label, StringUtil.toBytes(value), onpick, b});
         width = Math.max(width, StringUtil.stringWidth(this.builder.font, label));
      }
      byte[] key = StringUtil.toBytes(name);
      this.builder.addChoice(key, key, multiple, false, -1, -1, selected, options, width);
      this.blank = false;
   }

   private void options(Object[] e, Vector out) {
      Vector list = (Vector)e[2];
      for (int i = 0; i < list.size(); i++) {
         Object[] o = node(list.elementAt(i));
         if (o != null && "option".equals(o[0])) {
            out.addElement(o);
         } else if (o != null && "optgroup".equals(o[0])) {
            this.options(o, out);
         }
      }
   }

   /** An inline image keyed by its absolute URL, which PageView fetches afterwards from page.imageEntries. */
   private void image(Object[] e, int link) {
      String src = this.subst(this.attr(e, "src"));
      if (src == null) {
         return;
      }
      src = UrlUtils.resolve(this.address, src);
      this.builder.addInlineImage(StringUtil.toBytes(src), Math.max(0, this.number(e, "width")), Math.max(0, this.number(e, "height")),
         false, link, StringUtil.toBytes(this.attr(e, "alt")));
      this.blank = false;
      if (this.page != null) {
         if (this.page.imageEntries == null) {
            this.page.imageEntries = new Vector();
         }
         // Both entries hold the same absolute URL: fetchImages passes the first as the key to
         // addImage and requests the second.
         this.page.imageEntries.addElement(new String[]{src, src});
      }
   }

   private boolean hasDo(Object[] n, String name) {
      Vector list = (Vector)n[2];
      for (int i = 0; i < list.size(); i++) {
         Object[] o = node(list.elementAt(i));
         // Searches the whole subtree, so a do nested in a paragraph also counts.
         if (o != null && ("do".equals(o[0]) && name.equals(this.doName(o)) || this.hasDo(o, name))) {
            return true;
         }
      }
      return false;
   }

   private String doName(Object[] e) {
      String name = this.attr(e, "name");
      // With neither attribute String.valueOf yields "null", so unnamed, untyped do elements share
      // one name.
      return name != null ? name : String.valueOf(this.attr(e, "type"));
   }

   private static Object[] node(Object o) {
      return o instanceof Object[] ? (Object[])o : null;
   }

   private Object[] child(Object[] n, String name) {
      Vector list = (Vector)n[2];
      for (int i = 0; i < list.size(); i++) {
         Object[] o = node(list.elementAt(i));
         if (o != null && name.equals(o[0])) {
            return o;
         }
      }
      return null;
   }

   private String attr(Object[] e, String name) {
      String[] a = (String[])e[1];
      for (int i = 0; i < a.length; i += 2) {
         if (name.equals(a[i])) {
            return a[i + 1];
         }
      }
      return null;
   }

   private int number(Object[] e, String name) {
      String s = this.attr(e, name);
      return s == null ? -1 : StringUtil.parseNumber(s);
   }

   private String var(String name) {
      return name == null ? null : (String)this.variables.get(name);
   }

   private String subst(String s) {
      return s == null || s.indexOf('$') == -1 ? s : UrlUtils.substituteVariables(s, this.variables);
   }

   /** Text shows variables unescaped: $(name) and $name become $(name:n) unless a conversion is named. */
   private String plain(String s) {
      if (s == null || s.indexOf('$') == -1) {
         return s;
      }
      StringBuffer b = new StringBuffer();
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         b.append(c);
         int end = i + 1;
         if (c != '$' || end == s.length()) {
            continue;
         }
         c = s.charAt(end);
         // An escaped "$$" is copied whole so subst still sees the escape.
         if (c == '$') {
            b.append(c);
            i++;
         } else if (c == '(') {
            end = s.indexOf(')', end);
            // "$(x)" becomes "$(x:n)", i landing before ')', which the next pass copies; with no
            // ')' or a named conversion such as "$(x:e)" the text stays.
            if (end != -1 && s.substring(i, end).indexOf(':') == -1) {
               b.append(s.substring(i + 1, end)).append(":n");
               i = end - 1;
            }
         } else {
            // A bare name runs over letters, digits and '_': "$abc!" becomes "$(abc:n)!".
            while (end < s.length() && (Character.isDigit(c = s.charAt(end)) || Character.isLowerCase(c) || Character.isUpperCase(c) || c == '_')) {
               end++;
            }
            b.append('(').append(s.substring(i + 1, end)).append(":n)");
            i = end - 1;
         }
      }
      return this.subst(b.toString());
   }

   /** The text under a node, substituted, with white space collapsed and trimmed (labels). */
   private String text(Object[] n) {
      StringBuffer b = new StringBuffer();
      this.flatten(n, b);
      // blank is set true before collapsing so leading white space is dropped, and false
      // afterwards so text after the label gets a separating space.
      this.blank = true;
      String s = this.collapse(this.plain(b.toString())).trim();
      this.blank = false;
      return s;
   }

   private void flatten(Object[] n, StringBuffer b) {
      Vector list = (Vector)n[2];
      for (int i = 0; i < list.size(); i++) {
         Object o = list.elementAt(i);
         if (o instanceof String) {
            // Text of nested elements is joined with no separator added at element boundaries.
            b.append((String)o);
         } else {
            this.flatten((Object[])o, b);
         }
      }
   }

   /** Runs of white space become one space; none at the start of a line or after a space. */
   private String collapse(String s) {
      StringBuffer b = new StringBuffer(s.length());
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         // Any character up to ' ', control characters included, counts as white space; blank
         // carries over between calls, so a run split across nodes yields one space.
         if (c > ' ') {
            b.append(c);
            this.blank = false;
         } else if (!this.blank) {
            b.append(' ');
            this.blank = true;
         }
      }
      return b.toString();
   }
}
