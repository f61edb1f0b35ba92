/*
 * Tappable button: a frame image sized to its width and height with a centred label; fire
 * dispatches its action. Each paint steps frameIndex through fadeFocus, which picks both the frame
 * and the label image.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Button with a centred label on a tiled frame; fires its action. */
public class MenuButton extends Component {
  private String label;
  private EventNode action;
  private Image[] frames;
  private BitmapFont font;
  private Image[] textFrames;
  private int frameIndex;

  public MenuButton(String label, EventNode action) {
    this.label = label;
    this.action = action;
    focusable = true;
    height = 24;
    font = ImageCache.instance.getFontMain();
    textFrames = ImageCache.instance.getButtonImages()[0];
  }

  /** Builds the frame images for the current width. */
  public void relayout() {
    // Until this runs, frames stays null and paint draws only the label.
    frames = ImageCache.instance.getBoardImages(width, height)[0];
  }

  public boolean handleAction(int a) {
    // Only action 1 (fire) is handled; anything else returns false and goes back to the caller.
    if (a == 1 && action != null) {
      action.dispatch();
      return true;
    }
    return false;
  }

  public void paint(Graphics g) {
    frameIndex = fadeFocus(frameIndex);
    try {
      g.translate(x, y);
      if (frames != null) {
        g.drawImage(frames[frameIndex], 0, 0, 0);
      }
      // The label takes the text image with the same index as the frame.
      font.image = textFrames[frameIndex];
      try {
        // The label is clipped 2 px in from each side.
        BaseScreen.pushClip(g, 2, 0, width - 4, height);
        font.drawText(g, label, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
      } finally {
        BaseScreen.popClip(g);
      }
    } finally {
      g.translate(-x, -y);
    }
  }

  public void release() {
    action = null;
    frames = null;
    font = null;
    super.release();
  }
}
