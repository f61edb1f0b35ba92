import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The application life cycle as the phone drives it: start, pause, start again. */
public class MidletTest {
  /**
   * startApp builds the canvas and loads the title on its own thread; a pause leaves every screen's
   * state alone (no screen sets a pause command), and the second startApp builds nothing again.
   */
  @Test
  public void aPauseAndASecondStartKeepTheRunningGame() throws Exception {
    Phone.start();
    Midlet midlet = new Midlet();
    midlet.startApp();
    GameCanvas canvas = midlet.gameCanvas;
    // The title loads on its own thread; this waits at most 200 × 50 ms = 10 s.
    for (int i = 0; i < 200 && !(canvas.currentScreen instanceof TitleScreen); i++) {
      Thread.sleep(50);
    }
    assertTrue(canvas.currentScreen instanceof TitleScreen);
    BaseScreen title = canvas.currentScreen;
    canvas.showMenu((short) 1);
    ListScreen menu = (ListScreen) canvas.currentScreen;
    menu.update();
    // One step down, so selected is 1 before the pause; keeping it at 1 after the restart shows
    // the menu survived.
    menu.keys = 32768;
    menu.onKeyRepeat();
    midlet.pauseApp();
    midlet.startApp();
    assertSame(canvas, midlet.gameCanvas);
    assertSame(canvas, GameCanvas.instance);
    assertSame(menu, canvas.currentScreen);
    assertSame(title, canvas.screenStack[0]);
    assertEquals(1, menu.selected);
    menu.onKeyRepeat();
    assertEquals(2, menu.selected);
  }

  /** randomDouble spreads over the whole range, not only its first unit. */
  @Test
  public void aRandomDoubleCoversTheWholeRange() {
    if (Midlet.instance == null) {
      new Midlet();
    }
    double max = 0;
    for (int i = 0; i < 1000; i++) {
      double d = Midlet.randomDouble(0, 10);
      assertTrue(d >= 0 && d < 10);
      max = Math.max(max, d);
    }
    // Over 1000 draws a maximum above 5 shows the values are not confined to [0, 1).
    assertTrue(max > 5);
  }
}
