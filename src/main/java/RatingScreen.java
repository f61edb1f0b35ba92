import javax.microedition.lcdui.Graphics;

/**
 * The player's rating, opened from the rank screen: the score kept in the settings record
 * (GameSettings.score, -1 while there is none). The right soft key closes it.
 */
final class RatingScreen extends BaseScreen {
  public void enter() {
    setRightKey(null, '\0');
  }

  public boolean handleKey(int key) {
    if (key == 8192) {
      GameCanvas.instance.onCommand((byte) 0);
    }
    return true;
  }

  protected void paint(Graphics g) {
    if (GameSettings.score >= 0) {
      Midlet.fontDigits.drawNumber(g, GameSettings.score, screenWidth() >> 1, screenHeight() >> 1,
          Graphics.HCENTER | Graphics.VCENTER);
    }
    drawSoftKeys(g, Midlet.fontSmallBorder);
  }
}
