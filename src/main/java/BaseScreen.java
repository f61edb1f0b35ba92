import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every screen on the canvas stack: the lifecycle hooks the canvas calls, the soft keys,
 * the dialog protocol (the screen that opens a MenuPanel configures it and gets its keys first)
 * and a static stack of clip rectangles.
 */
public abstract class BaseScreen {
  /** Saved clip rectangles, four ints each. */
  private static int[] clips = new int[64];
  /**
   * Counts ints, not rectangles. Each push adds four and each pop removes four.
   */
  private static int clipCount;

  /** Strip of HUD, soft-key and stat icons side by side, each iconSize wide and iconHeight high. */
  public static Image iconSheet;
  public static int iconSize;
  public static int iconHeight;

  /** Held-key bitmask, written by the canvas. */
  public int keys;
  /** Menu type of the scene this screen belongs to. */
  public short menuId;
  /** Set on a first push and on a size change. */
  public boolean needsLayout;
  private boolean entered;
  /** Command the canvas runs when the application is paused (0 and 1 run nothing). */
  public byte pendingCommand;
  /** The screen below an overlay (the parent of a menu, the child of a dialog). */
  public BaseScreen previousScreen;
  /** The screen is busy: overlays above it neither paint nor take input. */
  public boolean blocked;
  /** Mode of the dialog this screen opened. */
  public byte dialogState;
  public String leftLabel;
  public String centerLabel;
  public String rightLabel;
  public char leftCode;
  public char centerCode;
  public char rightCode;
  /** Height of the bottom bar. */
  public int rowHeight = 19;
  /** Off-screen buffer. */
  public Image backImage;
  public Graphics backGraphics;
  protected String title;
  protected String subtitle;
  protected String statusText;

  /** Clears the clip stack at the start of a frame. */
  public static void prepareFrame() {
    clipCount = 0;
  }

  /** Saves the current clip. */
  public static void pushClip(Graphics g) {
    // Doubles the array when it is full. The first 64 ints hold 16 nested clips.
    if (clipCount == clips.length) {
      int[] old = clips;
      clips = new int[old.length << 1];
      System.arraycopy(old, 0, clips, 0, old.length);
    }
    // The clip is stored in untranslated coordinates, so popClip still restores the same area if
    // the translation changes between push and pop.
    clips[clipCount++] = g.getClipX() + g.getTranslateX();
    clips[clipCount++] = g.getClipY() + g.getTranslateY();
    clips[clipCount++] = g.getClipWidth();
    clips[clipCount++] = g.getClipHeight();
  }

  /** Saves the current clip and intersects it with the rectangle. */
  public static void pushClip(Graphics g, int x, int y, int w, int h) {
    pushClip(g);
    g.clipRect(x, y, w, h);
  }

  /** Restores the clip saved by the matching push. */
  public static void popClip(Graphics g) {
    // Must pair with an earlier push in the same frame, since prepareFrame resets the count to
    // zero.
    clipCount -= 4;
    g.setClip(clips[clipCount] - g.getTranslateX(), clips[clipCount + 1] - g.getTranslateY(),
        clips[clipCount + 2], clips[clipCount + 3]);
  }

  /** Repeats tile over the w x h area from (x, 0). */
  public static void drawTiled(Graphics g, Image tile, int x, int w, int h) {
    int tw = tile.getWidth();
    int th = tile.getHeight();
    // Draws whole tiles from y 0. The last row and column may run past w and h unless the caller
    // has clipped.
    for (int ty = 0; ty < h; ty += th) {
      for (int tx = x; tx < x + w; tx += tw) {
        g.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /** Menu type of a scene: 1 the title screen, 2 the campaign map, 3 the battle, 0 any other. */
  public static short idOf(BaseScreen s) {
    if (s instanceof TitleScreen) {
      return 1;
    }
    if (s instanceof ContractScreen) {
      return 2;
    }
    if (s instanceof BattleScreen) {
      return 3;
    }
    return 0;
  }

  /** Switches to another scene once the current frame is done. */
  public static void open(BaseScreen s) {
    GameCanvas.instance.nextScreen = s;
  }

  public final void switchTo(BaseScreen s) {
    open(s);
  }

  public int screenWidth() {
    return GameSettings.screenWidth;
  }

  public int screenHeight() {
    return GameSettings.screenHeight;
  }

  /** Draws this screen as the current one. */
  public final void paintScreen(Graphics g) {
    paint(g);
  }

  /** Draws this screen, the bottom of the stack, under the overlays. */
  public final void paintBehind(Graphics g) {
    paint(g);
  }

  protected abstract void paint(Graphics g);

  /**
   * Called on every push: builds and lays out a new screen once (needsLayout, set by its first
   * push, stays for its first update, so a screen covered before that update is not built again),
   * then refreshes it. A screen shown again keeps its content (the quantity in a trade dialog).
   */
  public final void onShow() {
    // The order matters: enter builds once, layout sizes the result, and only then activate and
    // refresh see a complete screen.
    if (needsLayout) {
      if (!entered) {
        entered = true;
        enter();
      }
      // Runs on every push while needsLayout is still set, so a screen pushed twice before its
      // first update is laid out twice but built once.
      layout();
    }
    activate();
    refresh();
  }

  /** One-time build. */
  public void enter() {
  }

  /** Size-dependent setup. */
  protected void layout() {
  }

  /** The screen becomes current again. */
  protected void activate() {
  }

  protected void refresh() {
  }

  /** Requests the layout at the end of a load. */
  protected void prepareLayout() {
    needsLayout = true;
  }

  /** Per frame; lays the screen out again after a size change. */
  protected void update() {
    // Clears the flag after the first frame, so later pushes skip layout until prepareLayout or a
    // size change sets it again.
    if (needsLayout) {
      needsLayout = false;
      layout();
    }
  }

  /** Returns false for keys the screen leaves to the canvas (8192 then opens the menu). */
  public boolean handleKey(int key) {
    return false;
  }

  /** Called at hold frames 1, 7 and from 10 on. */
  protected void onKeyRepeat() {
  }

  /** A tap on the bottom strip acts as a soft key: left third 4096, right third 8192, else 1. */
  protected void onPointerPressed(int x, int y) {
    if (y > GameSettings.footerY) {
      int w = screenWidth();
      // With w = 240, x below 80 gives the left soft key (4096), x above 160 the right one (8192),
      // and the middle gives FIRE (1).
      GameCanvas.instance.queueKey(x < w / 3 ? 4096 : x > w - w / 3 ? 8192 : 1);
    }
  }

  protected void onPointerDragged(int x, int y, int prevX, int prevY) {
  }

  protected void onPointerReleased(int x, int y) {
  }

  /** A drag begins at GameCanvas.pointerX/Y. */
  protected void onDragStart() {
  }

  /** First pointer use: build the touch controls. */
  protected void enablePointer() {
  }

  protected void dispose() {
  }

  public void hideNotify() {
  }

  /** The screen stops its activity; overlays above it neither paint nor take input. */
  public void suspend() {
    blocked = true;
  }

  public void resume() {
    blocked = false;
  }

  /** Opens a text dialog in the given mode on top of this screen. */
  public void showDialog(String text, byte mode) {
    dialogState = mode;
    GameCanvas.instance.showMessage(text, mode);
  }

  /** A row of the menu opened over this screen is activated with key; true if handled here. */
  protected boolean onMenuKey(short row, int key) {
    return false;
  }

  /** Keys of the dialog this screen opened, before the dialog handles them. */
  protected boolean consumeKey(int key) {
    return false;
  }

  /** Configures the dialog of a custom mode (title, texts, soft keys). */
  protected void applyMode(byte mode) {
  }

  /**
   * Closes the dialog (or overlay) on top and resets the dialog state. With a scene switch pending
   * (a dialog that started one) there is nothing to close: the new scene replaces the whole stack.
   */
  protected void close() {
    dialogState = 0;
    // A pending scene switch replaces the whole stack, so popping an overlay now would only drop a
    // screen the switch discards anyway.
    if (GameCanvas.instance.nextScreen == null) {
      GameCanvas.instance.onCommand((byte) 0);
    }
  }

  /** A null label takes the standard text of the code. */
  public void setLeftKey(String label, char code) {
    // The standard text comes from Strings.label for the code. The code is stored in either case.
    leftLabel = label != null ? label : Strings.label(code);
    leftCode = code;
  }

  public void setCenterKey(String label, char code) {
    centerLabel = label != null ? label : Strings.label(code);
    centerCode = code;
  }

  public void setRightKey(String label, char code) {
    rightLabel = label != null ? label : Strings.label(code);
    rightCode = code;
  }

  /** Sets the soft-key texts {left, centre, right}. */
  public void setSoftKeys(String[] keys) {
    leftLabel = keys[0];
    centerLabel = keys[1];
    rightLabel = keys[2];
  }

  public void setTitle(String s) {
    title = s;
  }

  public void setSubtitle(String s) {
    subtitle = s;
  }

  public void setStatusText(String s) {
    statusText = s;
  }

  /** Draws the title and subtitle at the top, the status text and the soft keys at the bottom. */
  protected void drawSoftKeys(Graphics g, BitmapFont font) {
    int w = screenWidth();
    // The shift binds after the subtraction, giving the middle of the bottom bar. For example,
    // footerY 300 and height 320 give y = 310.
    int y = GameSettings.footerY + (screenHeight() - GameSettings.footerY >> 1);
    if (title != null) {
      font.drawText(g, title, w >> 1, 0, Graphics.HCENTER);
    }
    if (subtitle != null) {
      font.drawText(g, subtitle, w >> 1, font.lineHeight, Graphics.HCENTER);
    }
    if (statusText != null) {
      font.drawText(g, statusText, w >> 1, GameSettings.footerY, Graphics.HCENTER | Graphics.BOTTOM);
    }
    if (leftLabel != null) {
      font.drawText(g, leftLabel, 2, y, Graphics.VCENTER);
    }
    if (centerLabel != null) {
      font.drawText(g, centerLabel, w >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
    }
    if (rightLabel != null) {
      font.drawText(g, rightLabel, w - 2, y, Graphics.RIGHT | Graphics.VCENTER);
    }
  }

  /** Draws icon number icon of the icon sheet centred on (cx, cy). */
  protected void drawIcon(Graphics g, int icon, int cx, int cy) {
    drawFlaggedIcon(g, icon, cx, cy, 0);
  }

  /** Draws the left soft-key icon blinking: shown for the first half of each 32-step cycle. */
  protected void drawBlink(Graphics g, int icon, int y, int counter) {
    // With a counter running from 0 to 31, the icon shows for 0..15 and is hidden for 16..31.
    if (counter < 16) {
      drawIcon(g, icon, 12, y);
    }
  }

  /** Draws an icon centred on (x, y) with a Sprite transform (2 = mirrored). */
  protected void drawFlaggedIcon(Graphics g, int icon, int x, int y, int flag) {
    // Icons sit side by side, so icon n starts at x = n * iconSize in the sheet.
    g.drawRegion(iconSheet, icon * iconSize, 0, iconSize, iconHeight, flag, x, y,
        Graphics.HCENTER | Graphics.VCENTER);
  }
}
