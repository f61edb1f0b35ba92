import javax.microedition.lcdui.Graphics;

/**
 * Element of a Screen: placed at (x, y) in the screen's content, focused by key navigation or a
 * tap, and fired with handleAction(1).
 */
public class Component {
  public int x;
  public int y;
  public int width;
  public int height;
  /** Graphics anchor of text drawn at (x, y). */
  public int anchor;
  public boolean focused;
  public boolean focusable;
  public boolean scrollable;
  public boolean editable;
  public boolean hidden;
  public boolean pressed;
  public boolean bordered;
  public boolean showBackground;
  public boolean active;
  public boolean autoSize;
  public boolean isTouchable;
  public int keyCode;

  public Component() {
  }

  public void paint(Graphics g) {
  }

  /** Per tick, while registered with the owner. */
  public void update() {
  }

  public void release() {
  }

  /** The next frame of the focus fade: up to 1 while focused, back to 0 otherwise. */
  protected final int fadeFocus(int frame) {
    if (focused) {
      // Only a frame at 0 or below climbs by one, so a frame starting at 0 stops at 1.
      return frame <= 0 ? frame + 1 : frame;
    }
    // Unfocused, a positive frame falls by one per call and stops at 0.
    return frame > 0 ? frame - 1 : frame;
  }

  /** Returns true if the action was handled. */
  public boolean handleAction(int action) {
    // By default no action is handled.
    return false;
  }

  public boolean isSelectable(int mode) {
    return focusable;
  }

  /** The component takes the focus. */
  public void startScroll() {
    pressed = true;
  }

  public void setWidth(int w) {
    width = w;
  }

  /** Attaches the component to a screen: it takes the width of one column of its content. */
  public void attachTo(Screen s) {
    // viewWidth 240, rightMargin 8 and 4 columns give a width of 58.
    setWidth((s.viewWidth - s.rightMargin) / s.columns);
  }

  /** Takes the column width the screen computed in its layout. */
  public void setPosition(int position) {
    setWidth(position);
  }

  /** Rebuilds what depends on the width. */
  public void relayout() {
  }
}
