import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Row of a Screen for an item: a bar image per row state, the label beside a 32-pixel icon cell,
 * and an optional count drawn by subclasses with the digit and symbol fonts. Fires its action.
 */
public class Widget extends Component {
  public EventNode action;
  public String label;
  public int indent;
  public int minHeight;
  public int padding;
  public int textWidth;
  public int countX;
  /** 1 while focused, 0 otherwise: picks the bright or dark image of each pair. */
  public int frameIndex;
  public byte cellStyle;
  public byte countMode;
  /** Row state 0, 1 or 2: picks the colour, grey or alternate image row. */
  public byte state;
  public byte kind;
  public BitmapFont digitFont;
  public BitmapFont symbolFont;
  public Image[] digitFrames;
  public Image[] symbolFrames;
  public Image[] barImages;
  private BitmapFont font;
  private Image[][] textFrames;

  public Widget(Screen parent, String label, byte kind) {
    this.label = label;
    this.kind = kind;
    focusable = true;
    ImageCache cache = ImageCache.instance;
    font = cache.getFontMain();
    textFrames = cache.getButtonImages();
    digitFont = cache.getFontDigits();
    digitFrames = cache.getCursorImages()[0];
    symbolFont = cache.getFontSymbols();
    symbolFrames = cache.getCheckImages()[0];
    attachTo(parent);
  }

  /** Rebuilds the bar images and the sizes for the current width. */
  public void relayout() {
    // Never shorter than the 32-pixel icon cell.
    height = Math.max(minHeight, 32);
    // The row width less the icon cell, a 4-pixel gap and an 8-pixel margin: width 200 leaves 156.
    // The text starts at 36.
    textWidth = width - 32 - 4 - 8;
    // State 2 takes image row 0, and states 0 and 1 take row 1.
    barImages = ImageCache.instance.getBoardImages(width, 32)[state == 2 ? 0 : 1];
  }

  public boolean handleAction(int a) {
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
      if (barImages != null) {
        g.drawImage(barImages[frameIndex], 0, 0, 0);
      }
      // Set on every paint, because the image depends on this frame's state and focus.
      font.image = textFrames[state][frameIndex];
      try {
        // Clipped to the text column, so a long label stops short of the right margin.
        BaseScreen.pushClip(g, 36 + indent, 0, textWidth, height);
        font.drawText(g, label, 36 + indent, padding);
      } finally {
        BaseScreen.popClip(g);
      }
    } finally {
      // Undone even if drawing throws, so rows painted after this one are not shifted.
      g.translate(-x, -y);
    }
  }

  public void release() {
    action = null;
    barImages = null;
    super.release();
  }
}
