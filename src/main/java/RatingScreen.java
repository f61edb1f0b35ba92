import javax.microedition.lcdui.Graphics;

/**
 * The player's rating, opened from the rank screen: the score the game computes from play
 * (GameStats.score, as the rank screen shows it). The right soft key closes it.
 */
final class RatingScreen extends BaseScreen {
  public void enter() {
    setRightKey(null, '\0');
  }

  public boolean handleKey(int key) {
    // Only the right soft key acts, and every key counts as handled.
    if (key == 8192) {
      GameCanvas.instance.onCommand((byte) 0);
    }
    return true;
  }

  protected void paint(Graphics g) {
    Midlet.fontDigits.drawNumber(g, GameStats.score(), screenWidth() >> 1, screenHeight() >> 1,
        Graphics.HCENTER | Graphics.VCENTER);
    drawSoftKeys(g, Midlet.fontSmallBorder);
  }
}
