import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Message strip above the bottom of the screen: the battle and the campaign print short
 * notices here, and GameCanvas draws the newest ones while a single screen is shown.
 */
final class Console {
  static Console instance = new Console();

  /** Lines kept; the strip GameCanvas clips to is 60 px high. */
  private static final int MAX_LINES = 4;
  /** How long a line stays, in milliseconds. */
  private static final long LIFETIME = 3000L;

  boolean hidden;
  private final Vector lines = new Vector();
  private final Vector expiry = new Vector();

  /** Adds a line; the oldest one goes when the strip is full. */
  void print(String text) {
    // Both vectors change together under this lock, so index i of lines always matches index i of
    // expiry, for print and draw alike.
    synchronized (lines) {
      // Size never passes MAX_LINES, so equality is enough: a fifth line pushes out the first.
      if (lines.size() == MAX_LINES) {
        lines.removeElementAt(0);
        expiry.removeElementAt(0);
      }
      lines.addElement(text);
      expiry.addElement(new Long(System.currentTimeMillis() + LIFETIME));
    }
  }

  /** Drops expired lines and draws the rest, oldest on top, centred in the strip. */
  static void draw(Graphics g) {
    Console c = instance;
    BitmapFont font = Midlet.fontSmallBorder;
    synchronized (c.lines) {
      long now = System.currentTimeMillis();
      // Expiry times grow in insertion order, so only the head can be due; the loop stops at the
      // first live line.
      while (c.lines.size() > 0 && ((Long) c.expiry.elementAt(0)).longValue() <= now) {
        c.lines.removeElementAt(0);
        c.expiry.removeElementAt(0);
      }
      int y = GameSettings.screenHeight - 52;
      for (int i = 0; i < c.lines.size(); i++, y += font.lineHeight) {
        font.drawText(g, (String) c.lines.elementAt(i), GameSettings.screenWidth >> 1, y, 1);
      }
    }
  }
}
