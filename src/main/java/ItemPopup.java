import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Popup for one piece: its panel at the top and its encyclopedia text (resource 261) in a scroll
 * area below. Options are flat triples (label, EventNode, data): the first option goes on the left
 * soft key and fire, the right soft key closes the popup. At stage 1 up and down scroll the text;
 * at stage 2 the keys go to the focused component (a subclass adds its widgets below the text).
 */
public class ItemPopup extends Screen {
  protected Vector items;
  protected Piece piece;
  protected Widget panel;
  protected ScrollBar scroller = new ScrollBar();
  /** Component to focus at stage 2; null takes the first selectable one. */
  protected Component selection;
  private int stage = 1;
  /** The entry text, and the same wrapped to the width of the area. */
  private String entry;
  private String text;

  public ItemPopup(Piece piece, Vector items) {
    super(GameSettings.screenWidth, GameSettings.footerY, 0);
    this.piece = piece;
    this.items = items;
  }

  public void enter() {
    super.enter();
    panel = new ItemPanel(this, piece, (byte) 0);
    entry = Strings.getEntry(261, piece.symbol);
    // Options come in triples, so three or more elements means at least one full option whose
    // label goes on the left soft key.
    if (items.size() >= 3) {
      setLeftKey((String) items.elementAt(0), '\1');
    }
    setRightKey(null, '\0');
  }

  /** The panel on top; the text area runs from below it to the bottom. */
  protected void layout() {
    super.layout();
    // Not removeAll: that would release the panel, which outlives the layout.
    components.removeAllElements();
    focus = null;
    selectedIndex = -1;
    nextY = 0;
    panel.focusable = false;
    panel.setPosition(position);
    panel.relayout();
    addChild(panel);
    BitmapFont f = Midlet.fontSmallBorder;
    // The text starts 4 pixels in, and the 3-pixel bar sits at viewWidth - rightMargin - 4, so
    // wrapping 12 short leaves a 4-pixel gap before the bar.
    text = f.wrap(entry, viewWidth - rightMargin - 12);
    scroller.x = viewWidth - rightMargin - 4;
    scroller.y = panel.y + panel.height + 4;
    scroller.content = f.measureHeight(text);
    scroller.setBottom(viewHeight - 1);
  }

  public void setStage(int stage) {
    this.stage = stage;
    if (stage == 2) {
      pack();
      // pack has already focused the first selectable component, and a preset selection overrides
      // it.
      if (selection != null) {
        setSelection(components.indexOf(selection));
      }
    }
  }

  protected void paint(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
    BitmapFont f = Midlet.fontSmallBorder;
    try {
      // The clip keeps scrolled lines from painting over the panel above or the soft keys below.
      pushClip(g, 0, scroller.y, viewWidth, scroller.bottom - scroller.y);
      f.drawText(g, text, 4, scroller.y - scroller.offset);
    } finally {
      popClip(g);
    }
    scroller.paint(g);
    super.paint(g);
    drawSoftKeys(g, f);
  }

  public boolean handleKey(int key) {
    // At stage 2 the focused component sees every key first. Only keys it ignores reach the
    // popup's own handling.
    if (stage == 2 && focus != null && focus.handleAction(key)) {
      return true;
    }
    // Fire or the left soft key runs the first option's EventNode.
    if ((key == 1 || key == 4096) && items.size() >= 3) {
      ((EventNode) items.elementAt(1)).dispatch();
      return true;
    }
    if (key == 8192) {
      GameCanvas.instance.onCommand((byte) 0);
      return true;
    }
    return super.handleKey(key);
  }

  protected void onKeyRepeat() {
    if (stage == 2) {
      super.onKeyRepeat();
    } else if ((keys & 0x4002) != 0) {
      scrollText(-Midlet.fontSmallBorder.lineHeight);
    } else if ((keys & 0x8004) != 0) {
      scrollText(Midlet.fontSmallBorder.lineHeight);
    }
  }

  /** Dragging scrolls the text. */
  protected void onPointerDragged(int x, int y, int prevX, int prevY) {
    // Dragging up gives a positive step, which moves further into the text.
    scrollText(prevY - y);
  }

  private void scrollText(int dy) {
    // The offset stays within 0 to content minus the area height. With content 300 and area 120
    // that is 0 to 180. When the text fits, the upper bound is negative and the offset stays 0.
    scroller.offset = Math.max(0, Math.min(scroller.content - scroller.bottom + scroller.y,
        scroller.offset + dy));
  }

  /** The panel fires (0, piece); there is nothing to do for it. */
  public void onCommand(byte code) {
  }

  public void onCommandData(byte code, Object data) {
  }
}
