import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Word wrap and line breaks, as the dialogs, the settings page and the debrief use them. */
public class BitmapFontTest {
  @BeforeClass
  public static void start() {
    ListScreenTest.start();
  }

  /** Lines break at spaces only, no line is wider than the width, and the words stay in order. */
  @Test
  public void wrapBreaksAtSpacesWithinTheWidth() {
    BitmapFont font = Midlet.fontSmallBorder;
    String text = "259.12 260.7 1.0.0 260.11 263.45 259.3 259.186 260.2";
    String wrapped = font.wrap(text, 60);
    assertEquals(text, wrapped.replace('\n', ' '));
    assertTrue(wrapped.indexOf('\n') > 0);
    int start = 0;
    // Each pass takes one line; after the last one, end is -1, start becomes length + 1 and the
    // loop stops.
    for (int end = wrapped.indexOf('\n'); start <= wrapped.length(); end = wrapped.indexOf('\n', start)) {
      String line = wrapped.substring(start, end < 0 ? wrapped.length() : end);
      // A line may be wider than the width only when it is a single word, with no space to break
      // at.
      assertTrue(line, font.stringWidth(line) <= 60 || line.indexOf(' ') < 0);
      start = (end < 0 ? wrapped.length() : end) + 1;
    }
  }

  /** The debrief report and the slot summaries end their lines with '\r': each is a line of its own. */
  @Test
  public void aCarriageReturnEndsALine() {
    BitmapFont font = Midlet.fontSmallBorder;
    assertEquals(2 * font.lineHeight, font.measureHeight("259.12\r260.7"));
    // The width of a two-line text is that of one line, not of both lines joined.
    assertEquals(font.stringWidth("260.7"), font.stringWidth("259.1\r260.7"));
  }
}
