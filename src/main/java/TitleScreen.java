import javax.microedition.lcdui.Graphics;

/**
 * The title screen: a map panned behind the main menu. The menu centres it on the point of the
 * chosen row (ListScreen.actionTable), and the map eases there frame by frame as it is painted
 * (under the menu only the bottom screen's paint runs, not its update).
 */
final class TitleScreen extends BaseScreen {
  int scrollX, scrollY;
  int targetX, targetY;

  /** Loads the text set that the title's menus and dialogs read. */
  public void enter() {
    Strings.loadSet(259);
  }

  /** Pans so that map point (x, y) comes to the centre of the screen. */
  void centerOn(int x, int y) {
    // The target is the scroll offset of the top-left corner: x 500 on a 240-wide screen gives
    // 380.
    targetX = x - (screenWidth() >> 1);
    targetY = y - (screenHeight() >> 1);
  }

  /**
   * Runs only while the title is the current screen, which it never stays: its menu (the main
   * menu, which has no back) opens over it.
   */
  protected void update() {
    super.update();
    GameCanvas.instance.showMenu(menuId);
  }

  private static int ease(int pos, int target) {
    int diff = target - pos;
    // Halves the gap each frame and snaps once within 1, so going from 0 toward 100 runs 50, 75,
    // 87, 93 and on.
    return diff >= -1 && diff <= 1 ? target : pos + (diff >> 1);
  }

  /** Eases the map one step, then tiles it (the canvas background tile) at the scroll offset. */
  protected void paint(Graphics g) {
    scrollX = ease(scrollX, targetX);
    scrollY = ease(scrollY, targetY);
    GameCanvas c = GameCanvas.instance;
    int w = screenWidth();
    int h = screenHeight();
    g.setColor(0);
    g.fillRect(0, 0, w, h);
    // Keeps the start in -(tileWidth-1)..0 for a negative scroll too: scrollX -5 with 16-pixel
    // tiles gives -11.
    int x0 = -((scrollX % c.tileWidth + c.tileWidth) % c.tileWidth);
    int y0 = -((scrollY % c.tileHeight + c.tileHeight) % c.tileHeight);
    for (int x = x0; x < w; x += c.tileWidth) {
      for (int y = y0; y < h; y += c.tileHeight) {
        g.drawImage(c.backgroundTiles[0], x, y, 0);
      }
    }
  }
}
