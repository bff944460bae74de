import java.util.Vector;

/** One record of a page: a form or task, a form control, a select-dialog row or a bookmark row. */
public class Card {
   public byte kind;
   public byte subKind;
   public byte[] name;
   public String text;
   public byte[] initialText;
   public String label;
   public boolean checked;
   public boolean initialChecked;
   public boolean autoSubmit;
   public boolean readOnly;
   /**
    * PageLoader sets params[2] to 1 on a go task whose sendreferer is "true".
    */
   public byte[] params;
   public byte[] selection;
   public byte[] initialSelection;
   public Vector options;
   public int formIndex = -1;
   public Vector attributes;
   /**
    * For a go task this holds String[]{name, value} setvar pairs; it stays null until
    * PageLoader.group creates it.
    */
   public Vector fields;
   public int id;
   public int linkId;
   public byte folder;
   public String title;
   public byte[] urlBytes;
   public byte[] flags;
}
