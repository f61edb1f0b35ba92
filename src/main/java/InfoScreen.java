import javax.microedition.lcdui.Graphics;

/**
 * An information page: label entry page of the loaded text set, word-wrapped, closed with the
 * right soft key.
 */
final class InfoScreen extends BaseScreen {
  private final byte page;
  private String text;

  InfoScreen(byte page, Object listener) {
    this.page = page;
  }

  public void enter() {
    setRightKey(null, '\0');
  }

  protected void layout() {
    text = Midlet.fontSmallBorder.wrap(Strings.label((char) page), screenWidth() - 2 * GameSettings.marginX);
  }

  public boolean handleKey(int key) {
    if (key == 8192) {
      GameCanvas.instance.onCommand((byte) 0);
    }
    return true;
  }

  protected void paint(Graphics g) {
    Midlet.fontSmallBorder.drawText(g, text, screenWidth() >> 1, GameSettings.marginY, Graphics.HCENTER);
    drawSoftKeys(g, Midlet.fontSmallBorder);
  }
}
