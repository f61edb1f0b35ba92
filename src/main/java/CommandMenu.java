import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Radial keypad menu, opened over the campaign map and the battle. Keys 1 to 9 stand around the
 * empty key 5 and '*', '0', '#' (keys 10, 11, 12) stand in a row below. Pressing or tapping key k
 * dispatches its node; a key without a node is drawn disabled. The arrows move the focus, FIRE
 * dispatches the focused key, and the label of the focused key is shown under the keys. Built with
 * a sum of money, the menu shows it above the keys. The soft keys close it.
 */
public final class CommandMenu extends BaseScreen {
  /** Key flags of keypad keys 1 to 12, as GameCanvas maps them (key 5 is FIRE). */
  private static final int[] KEY_FLAGS = {32, 2, 64, 8, 0, 16, 128, 4, 256, 1024, 512, 2048};
  /** Distance between the key icons, which are 32 pixels square. */
  private static final int STEP = 40;
  private final String money;
  private KeyIcon[] icons;
  private String[] labels;
  private int focus = 1;
  private int top;

  public CommandMenu() {
    this.money = null;
  }

  public CommandMenu(int money) {
    this.money = BattleScreen.formatMoney(money);
  }

  /**
   * byKey[k] is the node of key k (index 0 and 5 unused); iconRow[k - 1] is the row of key k's icon
   * in iconSheet (-1 for none) and labels[k - 1] its label.
   */
  public void setup(EventNode[] byKey, Image[][] iconSheet, int[] iconRow, String[] labels) {
    this.labels = labels;
    this.icons = new KeyIcon[13];
    for (int k = 1; k <= 12; k++) {
      if (k != 5) {
        this.icons[k] = new KeyIcon(byKey[k], iconSheet, iconRow[k - 1]);
        this.icons[k].setKey(k);
      }
    }
    // The focus starts on key 1. setup must run before layout and paint, because both read icons.
    this.icons[this.focus].focused = true;
  }

  protected void layout() {
    // The whole sum is halved, because >> binds looser than + and -. On a screen 240 wide: (240 -
    // 120 + 8) >> 1 = 64, so the 112-pixel block spans 64 to 176.
    int left = screenWidth() - 3 * STEP + 8 >> 1;
    this.top = screenHeight() - 4 * STEP + 8 >> 1;
    for (int k = 1; k <= 12; k++) {
      if (this.icons[k] != null) {
        // Key k sits in column (k - 1) % 3 and row (k - 1) / 3, so keys 10 to 12 form a fourth
        // row.
        this.icons[k].x = left + (k - 1) % 3 * STEP;
        this.icons[k].y = this.top + (k - 1) / 3 * STEP;
        this.icons[k].width = 32;
        this.icons[k].height = 32;
      }
    }
  }

  protected void paint(Graphics g) {
    int cx = screenWidth() >> 1;
    if (this.money != null) {
      Midlet.fontDigits.drawText(g, this.money, cx, this.top - 4, Graphics.HCENTER | Graphics.BOTTOM);
    }
    for (int k = 1; k <= 12; k++) {
      if (this.icons[k] != null) {
        this.icons[k].paint(g);
      }
    }
    // A key with a null label shows no text.
    if (this.labels[this.focus - 1] != null) {
      Midlet.fontMedium.drawText(g, this.labels[this.focus - 1], cx, this.top + 4 * STEP, Graphics.HCENTER);
    }
  }

  public boolean handleKey(int key) {
    switch (key) {
      case 4096:
      case 8192:
        GameCanvas.instance.onCommand((byte) 0);
        return true;
      case 1:
        fire(this.focus);
        return true;
      case 16384:
        moveFocus(-3);
        return true;
      case 32768:
        moveFocus(3);
        return true;
      case 65536:
        moveFocus(-1);
        return true;
      case 131072:
        moveFocus(1);
        return true;
      default:
        // Every other key is consumed, even one that matches no keypad key.
        for (int k = 1; k <= 12; k++) {
          if (KEY_FLAGS[k - 1] == key) {
            fire(k);
          }
        }
        return true;
    }
  }

  protected void onPointerPressed(int x, int y) {
    for (int k = 1; k <= 12; k++) {
      KeyIcon icon = this.icons[k];
      if (icon != null && x >= icon.x && x < icon.x + icon.width && y >= icon.y && y < icon.y + icon.height) {
        fire(k);
        return;
      }
    }
    super.onPointerPressed(x, y);
  }

  protected void dispose() {
    for (int k = 1; k <= 12; k++) {
      if (this.icons[k] != null) {
        this.icons[k].release();
      }
    }
  }

  /** Steps the focus through keys 1 to 12, passing over key 5. */
  private void moveFocus(int step) {
    this.icons[this.focus].focused = false;
    do {
      // The focus wraps within keys 1 to 12: from 12, a step of 1 gives 1; from 2, a step of -3
      // gives 11. Landing on 5 takes one more step.
      this.focus = ((this.focus - 1 + step) % 12 + 12) % 12 + 1;
    } while (this.focus == 5);
    this.icons[this.focus].focused = true;
  }

  private void fire(int k) {
    // The focus moves to the fired key, so its label shows under the keys.
    this.icons[this.focus].focused = false;
    this.focus = k;
    this.icons[k].focused = true;
    this.icons[k].handleAction(1);
  }
}
