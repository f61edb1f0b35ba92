import javax.microedition.lcdui.Graphics;

/**
 * Simple informational panel, used for help, info, confirmations.
 */
public final class MenuPanel extends BaseScreen {
  private String text;
  private int textHeight;
  private int scrollPos;
  private int scrollTarget;

  public final void enter() {
  }

  public final void paint(Graphics g) {
    BaseScreen root = GameCanvas.instance.screenStack[0];
    if (root.blocked)
      return;

    int w = GameSettings.centerX;
    int h = GameSettings.rowSpacing;
    try {
      g.translate(w, h);
      try {
        pushClip(g, 6, 1, GameSettings.labelX, GameSettings.topY);
        Midlet.fontSmallBorder.drawText(g, this.text, GameSettings.anchorX >> 1, 1 + this.scrollPos, 1);
      } finally {
        popClip(g);
      }
    } finally {
      g.translate(-w, -h);
    }

    drawSoftKeys(g, Midlet.fontSmallBorder);
  }

  public final boolean handleKey(int key) {
    BaseScreen root = GameCanvas.instance.screenStack[0];
    if (root.blocked)
      return true;

    if (this.previousScreen != null && this.previousScreen.consumeKey(key))
      return true;

    switch (this.dialogState) {
      case 1:
        switch (key) {
          case 1:
          case 8192:
            this.close();
            break;
        }
        break;
      case 2:
        switch (key) {
          case 1:
          case 4096:
            Midlet.instance.destroyApp(true);
            Midlet.instance.notifyDestroyed();
            break;
          case 8192:
            this.close();
            break;
        }
        break;
      case 3:
        switch (key) {
          case 1:
          case 4096:
            try {
              Midlet.instance.platformRequest("http://studio.example/");
            } catch (Exception ex) {
            }
            this.close();
            Midlet.instance.destroyApp(true);
            Midlet.instance.notifyDestroyed();
            break;
          case 8192:
            this.close();
            break;
        }
        break;
      case 4:
        switch (key) {
          case 1:
          case 4096:
          case 8192:
            GameCanvas.instance.onCommand((byte) 2);
            break;
        }
        break;
    }
    if ((key & 0x3001) != 0)
      return true;
    return false;
  }

  protected final void dispose() {
    this.text = null;
    super.dispose();
  }

  public final void setup(String text, byte mode) {
    this.dialogState = mode;
    GameSettings.computeMetrics();
    setTitle("");
    setSubtitle("");
    setStatusText("");
    switch (mode) {
      case 1:
        setRightKey(null, '\0');
        break;
      case 2:
        setLeftKey(null, '\u0001');
        setRightKey(null, '\u0002');
        break;
      case 3:
        setLeftKey(null, '/');
        setRightKey(null, '\0');
        break;
      case 4:
        GameCanvas.instance.targetOffset = 2;
        setCenterKey(null, '\u0001');
        break;
      default:
        if (this.previousScreen != null) {
          this.previousScreen.applyMode(mode);
          setLeftKey(this.previousScreen.leftLabel, this.previousScreen.leftCode);
          setCenterKey(this.previousScreen.centerLabel, this.previousScreen.centerCode);
          setRightKey(this.previousScreen.rightLabel, this.previousScreen.rightCode);
        }
        break;
    }
    this.text = Midlet.fontSmallBorder.wrap(text, GameSettings.labelX);
    this.textHeight = Midlet.fontSmallBorder.measureHeight(this.text);
    this.scrollTarget = GameSettings.topY - this.textHeight >> 1;
    if (this.scrollTarget < 0)
      this.scrollTarget = 0;
    this.scrollPos = this.scrollTarget;
  }

  public final void update() {
    int delta = this.scrollTarget - this.scrollPos;
    if (delta != 0) {
      if (delta < -1 || delta > 1) {
        this.scrollPos += delta >> 1;
      } else {
        this.scrollPos = this.scrollTarget;
      }
    }
  }

  protected final void onKeyRepeat() {
    if (GameCanvas.instance.screenStack[0].blocked)
      return;

    if (GameSettings.topY < this.textHeight) {
      if ((this.keys & 0x4002) != 0) {
        this.scrollTarget += Midlet.fontSmallBorder.lineHeight;
        if (this.scrollTarget > 0) {
          this.scrollTarget = 0;
          return;
        }
      } else if ((this.keys & 0x8004) != 0) {
        this.scrollTarget -= Midlet.fontSmallBorder.lineHeight;
        if (this.scrollTarget < GameSettings.topY - this.textHeight) {
          this.scrollTarget = GameSettings.topY - this.textHeight;
        }
      }
    }
  }

  public final void onPointerPressed(int x, int y) {
    if (GameCanvas.instance.screenStack[0].blocked)
      return;

    int localX = x - GameSettings.centerX;
    int localY = y - GameSettings.rowSpacing;
    if (localY > 1 && localY < 1 + GameSettings.topY && localX > 6 && localX < 6 + GameSettings.labelX) {
      this.handleKey(1);
    } else {
      super.onPointerPressed(x, y);
    }
  }

  public final void onPointerDragged(int firstX, int firstY, int secondX, int secondY) {
    if (GameCanvas.instance.screenStack[0].blocked)
      return;

    if (this.textHeight <= GameSettings.topY)
      return;

    this.scrollTarget -= secondY - firstY;
    if (this.scrollTarget > 0) {
      this.scrollTarget = 0;
    } else {
      int maxScroll = GameSettings.topY - this.textHeight;
      if (maxScroll > 0)
        maxScroll = 0;
      if (this.scrollTarget < maxScroll) {
        this.scrollTarget = maxScroll;
      }
    }
    super.onPointerDragged(firstX, firstY, secondX, secondY);
  }
}
