import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The clip stack the screens paint with. */
public class BaseScreenTest {
  @BeforeClass
  public static void start() {
    Phone.start();
  }

  /** Nested pushes intersect, each pop restores the clip saved by its push, across a translation. */
  @Test
  public void clipsNestAndRestoreAcrossTranslation() {
    Graphics g = Image.createImage(100, 100).getGraphics();
    BaseScreen.prepareFrame();
    g.translate(10, 20);
    BaseScreen.pushClip(g, 0, 0, 50, 50);
    BaseScreen.pushClip(g, 40, 40, 30, 30);
    assertEquals(10, g.getClipWidth());
    g.translate(-10, -20);
    BaseScreen.popClip(g);
    assertEquals(10, g.getClipX());
    assertEquals(50, g.getClipWidth());
    BaseScreen.popClip(g);
    assertEquals(100, g.getClipWidth());
  }
}
