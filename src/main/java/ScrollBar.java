import javax.microedition.lcdui.Graphics;

/** Vertical scroll indicator at the right edge of a scroll area that runs from y to bottom. */
public final class ScrollBar extends Component {
  /** False hides the bar. */
  public boolean enabled = true;
  /** Last y of the scroll area. */
  public int bottom;
  /** Scrolled distance and full height of the content, kept by the owner of the area. */
  public int offset;
  public int content;

  public void setBottom(int bottom) {
    this.bottom = bottom;
  }

  public void paint(Graphics g) {
    int h = bottom - y;
    // Nothing is drawn when the content fits, which also keeps content - h above zero below.
    if (!enabled || content <= h) {
      return;
    }
    // The thumb scales with the visible share. With h 100 and content 400 it is 25.
    int thumb = h * h / content;
    g.setColor(0x527035);
    g.fillRect(x, y, 3, h);
    g.setColor(0xA6F953);
    g.fillRect(x, y + (h - thumb) * offset / (content - h), 3, thumb);
  }
}
