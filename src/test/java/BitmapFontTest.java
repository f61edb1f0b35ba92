import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Word wrap, as the dialogs and the settings page use it. */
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
    for (int end = wrapped.indexOf('\n'); start <= wrapped.length(); end = wrapped.indexOf('\n', start)) {
      String line = wrapped.substring(start, end < 0 ? wrapped.length() : end);
      assertTrue(line, font.stringWidth(line) <= 60 || line.indexOf(' ') < 0);
      start = (end < 0 ? wrapped.length() : end) + 1;
    }
  }
}
