import javax.microedition.lcdui.Graphics;

/**
 * Quantity selector of a trade dialog (mode 0 buy, 1 sell): a list of the quantities 1 to the
 * limit, capped by the money for a purchase and by the stock for a sale, four rows in view. Left
 * lowers, right raises (up and down move the focus). The chosen quantity goes into item.threshold (0 when none can
 * be traded) and its total into price.
 */
public final class ListWidget extends Widget {
  public int rowHeight;
  /** Graphics anchor of the row texts within the widget (2: left, centred on the row). */
  public int style;
  /** Scroll bar of the owner's text area above the list (the owner hides it). */
  public ScrollBar scroller;
  public int price;
  private Piece item;
  private byte mode;
  private int padding;
  private int max;

  public ListWidget(Piece item, byte mode) {
    super(null, null, mode);
    this.item = item;
    this.mode = mode;
  }

  /** Not attached to a screen: the owner sets the width. */
  public void attachTo(Screen s) {
  }

  public void setPadding(int padding) {
    this.padding = padding;
  }

  /** Sets the largest quantity and selects the first one. */
  public void setLimit(int limit) {
    int unit = mode == 0 ? item.buyPrice : item.sellPrice;
    // Buying is capped by how many units the money pays for, or by the limit alone when the price
    // is 0. Selling is capped by the amount owned.
    int cap = mode == 0 ? (unit > 0 ? GameState.instance.money.value / unit : limit) : item.value;
    // The result is never negative. With nothing tradable, max is 0 and so is the chosen quantity.
    max = Math.max(0, Math.min(limit, cap));
    select(max > 0 ? 1 : 0);
  }

  private void select(int n) {
    item.threshold = n;
    price = n * (mode == 0 ? item.buyPrice : item.sellPrice);
  }

  public boolean handleAction(int key) {
    // Left never goes below 1, so a quantity of 0 stays 0.
    if ((key & 0x10008) != 0 && item.threshold > 1) {
      select(item.threshold - 1);
      return true;
    }
    if ((key & 0x20010) != 0 && item.threshold < max) {
      select(item.threshold + 1);
      return true;
    }
    return false;
  }

  public void paint(Graphics g) {
    // The height is four rows even when fewer quantities exist.
    height = 4 * rowHeight;
    // The chosen quantity shows second, but the first row is at most max - 3 and at least 1. With
    // max 10 and quantity 10 the rows are 7 to 10.
    int first = Math.max(1, Math.min(item.threshold - 1, max - 3));
    BitmapFont f = Midlet.fontSmallBorder;
    try {
      g.translate(x, y);
      for (int r = 0; r < 4 && first + r <= max; r++) {
        int n = first + r;
        int ry = r * rowHeight;
        if (n == item.threshold) {
          g.setColor(focused ? 0xA6F953 : 0x527035);
          g.drawRect(0, ry, width - 1, rowHeight - 1);
        }
        f.drawText(g, "x" + n + " ($" + n * (mode == 0 ? item.buyPrice : item.sellPrice) + ")", padding + 2,
            ry + (rowHeight >> 1), style);
      }
    } finally {
      g.translate(-x, -y);
    }
  }

  public void release() {
    item = null;
    scroller = null;
    super.release();
  }
}
