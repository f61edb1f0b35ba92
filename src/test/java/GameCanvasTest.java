import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The overlays GameCanvas.paint draws over a single screen (here the title): the hint box and the Console strip. */
public class GameCanvasTest {
  static GameCanvas canvas;
  static Image frame;

  /** The game as after its start, drawn into an image the size of the canvas. */
  @BeforeClass
  public static void start() {
    ListScreenTest.start();
    canvas = GameCanvas.instance;
    Midlet.started = true;
    Midlet.busy = false;
    // Every frame is painted into this one image, which is the size of the canvas.
    frame = Image.createImage(canvas.getWidth(), canvas.getHeight());
  }

  /** Paints one frame and returns the pixels of the given area. */
  static int[] paint(int x, int y, int w, int h) {
    canvas.paint(frame.getGraphics());
    int[] pixels = new int[w * h];
    frame.getRGB(pixels, 0, w, x, y, w, h);
    for (int i = 0; i < pixels.length; i++) {
      // Alpha is masked off, so pixels compare on colour only.
      pixels[i] &= 0xFFFFFF;
    }
    return pixels;
  }

  /**
   * An achievement unlocked for the first time (the battle's map purchase runs GameStats.bumpL) shows
   * the hint box in the top right for 100 frames: a white frame fading to green, then gone.
   */
  @Test
  public void anAchievementShowsTheHintBoxFor100Frames() {
    int w = canvas.getWidth();
    // One row at y = 5 across the right half, taken before any hint box exists.
    int[] before = paint(w / 2, 5, w / 2 - 5, 1);
    GameStats.bumpL();
    assertEquals(0xFFFFFF, paint(w / 2, 5, 1, 1)[0]);
    // Frames 2 to 99. The next paint is frame 100, the last one with the box, by then fully green.
    for (int i = 2; i < 100; i++) {
      paint(0, 0, 1, 1);
    }
    assertEquals(0x007F00, paint(w / 2, 5, 1, 1)[0]);
    // On frame 101 the box is gone and the row is as before.
    assertArrayEquals(before, paint(w / 2, 5, w / 2 - 5, 1));
  }

  /** A printed line (BattleMap prints label 'e' when the player's turn comes back) shows in the strip above the bottom. */
  @Test
  public void aConsoleLineShowsInTheStripAboveTheBottom() {
    int w = canvas.getWidth();
    // The strip starts 52 pixels above the bottom, is one line tall and sits 20 pixels in from
    // each side.
    int y = canvas.getHeight() - 52;
    int h = Midlet.fontSmallBorder.lineHeight;
    int[] before = paint(20, y, w - 40, h);
    Console.instance.print(Strings.label('e'));
    assertFalse(Arrays.equals(before, paint(20, y, w - 40, h)));
    Console.instance.hidden = true;
    assertArrayEquals(before, paint(20, y, w - 40, h));
    // Reset, so later paints show the strip again.
    Console.instance.hidden = false;
  }
}
