import javax.microedition.lcdui.Graphics;

/** Row of a running queue: the icon and name of the piece produced and the supply of one effect. */
public final class ProgressBar extends Component {
  private Piece item;
  private Effect effect;

  public ProgressBar(Screen owner, Piece item, Effect effect) {
    this.item = item;
    this.effect = effect;
    height = 32;
    attachTo(owner);
  }

  public void paint(Graphics g) {
    try {
      g.translate(x, y);
      ImageCache.instance.drawCellState(g, (byte) 0, 1, item.index);
      Midlet.fontSmallBorder.drawText(g, item.label, 36, 2);
      int w = width - 40;
      g.setColor(0x527035);
      g.drawRect(36, 22, w, 6);
      g.setColor(0xA6F953);
      // The fill is filled/needed of the inner width. With w 100 and 3 of 6 filled it is 49
      // pixels. needed must not be 0.
      g.fillRect(37, 23, (w - 1) * effect.filled / effect.needed, 5);
    } finally {
      g.translate(-x, -y);
    }
  }

  public void release() {
    item = null;
    effect = null;
    super.release();
  }
}
