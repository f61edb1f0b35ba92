import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Static text tables, loaded from text resources: UTF-8, one entry per line, lines ending in '\r'
 * (an optional '\n' after it is skipped). Entries are looked up by char code. A text set is the
 * labels of one context (259 campaign, 262 battle) with its messages in the next resource; the
 * campaign set is the one loaded outside a battle. Item names have a table of their own, and so
 * have the lists (message pages, mission strings), whose entry holds its items separated by '~',
 * as font charsets separate their rows.
 */
public final class Strings {
  /** Resource of the item names, indexed by item symbol (guess: the free id of the text bank). */
  private static final int NAMES = 257;
  /**
   * Resource of the lists, one id space for both contexts: the campaign's message pages (0 to
   * 'B') and the battle's mission strings ('C' to 'J'). Guess: the free id before 259.
   */
  private static final int LISTS = 258;
  /** The text set of every screen outside a battle. */
  private static final int CAMPAIGN = 259;
  /** Labels of the loaded text set (menu rows, captions, soft keys, screen texts). */
  public static String[] labels;
  /** Messages of the loaded text set (dialog texts, soft-key triples). */
  public static String[] messages;
  private static String[] names;

  /** Loads a text set: labels from resId, messages from the resource after it, and the item names. */
  public static void loadSet(int resId) {
    labels = readLines(resId);
    messages = readLines(resId + 1);
    // The item names are read again with every set.
    names = readLines(NAMES);
  }

  /**
   * Drops the loaded set for the campaign set, so that what paints before the next set loads
   * (the hint box, a replayed battle, which loads no set) still finds its texts.
   */
  public static void clear() {
    loadSet(CAMPAIGN);
  }

  public static String label(char id) {
    return labels[id];
  }

  public static String message(char id) {
    return messages[id];
  }

  /** Display name of the registry item with this symbol. */
  public static String name(char symbol) {
    return names[symbol];
  }

  /** Entry id of a text resource that is read for this one lookup (e.g. 261, one line per item symbol). */
  public static String getEntry(int resId, char id) {
    return readLines(resId)[id];
  }

  /**
   * The items of list id, read for this one lookup, so the caller may change the Vector. The
   * campaign passes true and the battle false; both read the one list table.
   */
  public static Vector getList(char id, boolean campaign) {
    // Reads and parses the whole list resource on every call.
    return split(readLines(LISTS)[id]);
  }

  /** The soft-key texts {left, centre, right} of message entry id. */
  public static String[] getSoftKeys(char id) {
    Vector v = split(messages[id]);
    String[] keys = new String[3];
    // Fewer than three items leave the remaining keys null, and items past the third are dropped.
    for (int i = 0; i < 3 && i < v.size(); i++) {
      keys[i] = (String) v.elementAt(i);
    }
    return keys;
  }

  private static Vector split(String s) {
    Vector items = new Vector();
    int start = 0;
    // There is one item per '~' plus the rest: "a~b~" gives "a", "b" and an empty last item, and
    // text without '~' is one item.
    for (int end = s.indexOf('~'); end >= 0; end = s.indexOf('~', start)) {
      items.addElement(s.substring(start, end));
      start = end + 1;
    }
    items.addElement(s.substring(start));
    return items;
  }

  private static String[] readLines(int resId) {
    String s = "";
    // Any failure while opening or reading leaves s as it started, so the table has no entries and
    // every lookup in it throws.
    try {
      InputStream is = ResourceLoader.openStream(resId);
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      byte[] b = new byte[256];
      int read;
      while ((read = is.read(b)) != -1) {
        os.write(b, 0, read);
      }
      s = new String(os.toByteArray(), "UTF-8");
    } catch (Exception e) {
    }
    Vector lines = new Vector();
    int start = 0;
    int len = s.length();
    // A final '\r' adds no empty entry at the end, and a last line without '\r' runs to the end of
    // the text.
    while (start < len) {
      int end = s.indexOf('\r', start);
      if (end < 0) {
        end = len;
      }
      // Drops the '\n' of a "\r\n" pair, so "a\r\nb\r" gives "a" and "b".
      if (s.charAt(start) == '\n' && start < end) {
        start++;
      }
      lines.addElement(s.substring(start, end));
      start = end + 1;
    }
    String[] out = new String[lines.size()];
    lines.copyInto(out);
    return out;
  }
}
