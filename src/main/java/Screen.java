import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Screen holding a list of components: they flow top to bottom in `columns` columns, scroll
 * within the view, and take the focus by key navigation or a tap.
 */
public abstract class Screen extends BaseScreen implements NetworkCallback {
  public Vector components = new Vector();
  /** Width of one column, computed by layout and handed to the components. */
  public int position;
  public int viewWidth;
  public int viewHeight;
  /** Width kept free at the right of the content. */
  public int rightMargin;
  public int columns = 1;
  /** y for the next added child. */
  public int nextY;
  /** Index of the last component. */
  public int maxIndex = -1;
  public int scrollOffset;
  /** Index of the focused component, -1 for none. */
  public int selectedIndex = -1;
  public Component focus;
  private int column;
  private int rowBottom;
  private String emptyText;
  /** Components updated every tick. */
  private final Vector ticking = new Vector();

  public Screen(int width, int height, int rightMargin) {
    this.viewWidth = width;
    this.viewHeight = height;
    this.rightMargin = rightMargin;
  }

  protected void layout() {
    super.layout();
    // This is the column width handed to the children.
    position = (viewWidth - rightMargin) / columns;
  }

  public void setViewHeight(int h) {
    viewHeight = h;
  }

  /** Adds a child at nextY; a full row of columns moves nextY below the row. */
  public void addChild(Component c) {
    c.y = nextY;
    // rowBottom tracks the tallest child of the current row. The first column starts it afresh.
    if (column == 0 || c.y + c.height > rowBottom) {
      rowBottom = c.y + c.height;
    }
    // After the last column, the next row starts below the tallest child.
    if (++column == columns) {
      column = 0;
      nextY = rowBottom;
    }
    components.addElement(c);
  }

  /**
   * Ends the adding: places the children row by row, each row at its own y or below the row
   * before, each child centred in its column; then focuses the first selectable child unless one
   * is focused.
   */
  public void pack() {
    maxIndex = components.size() - 1;
    int cell = (viewWidth - rightMargin) / columns;
    int rowY = 0;
    int bottom = 0;
    for (int i = 0; i <= maxIndex; i++) {
      Component c = (Component) components.elementAt(i);
      if (i % columns == 0) {
        // A row starts at its first child's y, pushed down if the previous row reaches below it.
        rowY = Math.max(c.y, bottom);
      }
      c.y = rowY;
      // The child is centred in its cell. With cell 80 and width 60, x is column * 80 + 10.
      c.x = i % columns * cell + (cell - c.width >> 1);
      if (rowY + c.height > bottom) {
        bottom = rowY + c.height;
      }
    }
    // nextY becomes the content height, which limits drag scrolling.
    nextY = bottom;
    if (selectedIndex < 0) {
      for (int i = 0; i <= maxIndex; i++) {
        if (((Component) components.elementAt(i)).isSelectable(1)) {
          setSelection(i);
          break;
        }
      }
    }
  }

  public void removeAll() {
    for (int i = components.size() - 1; i >= 0; i--) {
      ((Component) components.elementAt(i)).release();
    }
    components.removeAllElements();
    focus = null;
    selectedIndex = -1;
    maxIndex = -1;
    nextY = 0;
    column = 0;
    rowBottom = 0;
    scrollOffset = 0;
    emptyText = null;
  }

  /** Text shown while the screen has no components. */
  public void setEmptyText(String s) {
    emptyText = s;
  }

  /** Moves the focus to component i and scrolls it into view. */
  public void setSelection(int i) {
    if (focus != null) {
      focus.focused = false;
      focus.pressed = false;
    }
    selectedIndex = i;
    focus = (Component) components.elementAt(i);
    focus.focused = true;
    focus.startScroll();
    // The view scrolls just enough to show the whole component. scrollOffset is 0 or negative.
    if (focus.y + scrollOffset < 0) {
      scrollOffset = -focus.y;
    } else if (focus.y + focus.height + scrollOffset > viewHeight) {
      scrollOffset = viewHeight - focus.y - focus.height;
    }
  }

  public void register(Component c) {
    ticking.addElement(c);
  }

  public void unregister(Component c) {
    ticking.removeElement(c);
  }

  protected void update() {
    super.update();
    // Going backwards lets a component unregister itself during its update.
    for (int i = ticking.size() - 1; i >= 0; i--) {
      ((Component) ticking.elementAt(i)).update();
    }
  }

  protected void paint(Graphics g) {
    int n = components.size();
    if (n == 0 && emptyText != null) {
      Midlet.fontSmallBorder.drawText(g, Midlet.fontSmallBorder.wrap(emptyText, viewWidth - rightMargin),
          viewWidth - rightMargin >> 1, viewHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      return;
    }
    g.translate(0, scrollOffset);
    try {
      for (int i = 0; i < n; i++) {
        Component c = (Component) components.elementAt(i);
        if (!c.hidden) {
          c.paint(g);
        }
      }
    } finally {
      g.translate(0, -scrollOffset);
    }
  }

  /** Fire (key 1) goes to the focused component; the right soft key closes the screen. */
  public boolean handleKey(int key) {
    // Only fire goes to the focused component here.
    if (key == 1 && focus != null && focus.handleAction(1)) {
      return true;
    }
    if (key == 8192) {
      close();
      return true;
    }
    return super.handleKey(key);
  }

  /** Held keys move the focus: up/down by a row, left/right by a column. */
  protected void onKeyRepeat() {
    if ((keys & 0x4002) != 0) {
      moveFocus(-columns);
    } else if ((keys & 0x8004) != 0) {
      moveFocus(columns);
    } else if (columns > 1 && (keys & 0x10008) != 0) {
      moveFocus(-1);
    } else if (columns > 1 && (keys & 0x20010) != 0) {
      moveFocus(1);
    }
  }

  private void moveFocus(int step) {
    // The search steps in one direction, skipping unselectable components. At either end the focus
    // stays where it is.
    for (int i = selectedIndex + step; i >= 0 && i <= maxIndex; i += step) {
      if (((Component) components.elementAt(i)).isSelectable(1)) {
        setSelection(i);
        return;
      }
    }
  }

  /** A tap on a selectable component focuses it and fires it; other taps go to the base. */
  protected void onPointerPressed(int x, int y) {
    // The hit test uses content coordinates, and the base gets screen coordinates back.
    y -= scrollOffset;
    for (int i = 0; i <= maxIndex; i++) {
      Component c = (Component) components.elementAt(i);
      if (x >= c.x && x < c.x + c.width && y >= c.y && y < c.y + c.height && c.isSelectable(1)) {
        setSelection(i);
        // Firing goes through the key queue, as if fire had been pressed.
        GameCanvas.instance.queueKey(1);
        return;
      }
    }
    super.onPointerPressed(x, y + scrollOffset);
  }

  /** Dragging scrolls the content within the view. */
  protected void onPointerDragged(int x, int y, int prevX, int prevY) {
    scrollOffset += y - prevY;
    // The offset stays between viewHeight - nextY and 0. When the content is shorter than the
    // view, it ends at 0.
    int min = viewHeight - nextY;
    if (scrollOffset < min) {
      scrollOffset = min;
    }
    if (scrollOffset > 0) {
      scrollOffset = 0;
    }
  }

  protected void dispose() {
    // Every child is released before the base disposes the screen.
    removeAll();
    super.dispose();
  }
}
