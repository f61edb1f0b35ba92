import javax.microedition.lcdui.Graphics;

/**
 * Simple informational panel, used for help, info, confirmations.
 */
public final class MenuPanel extends BaseScreen {
  private String text;
  private int textHeight;
  private int scrollPos;
  private int scrollTarget;

  public final void loadAssets() {
  }

  public final void paint(Graphics g) {
    BaseScreen root = (BaseScreen) GameCanvas.instance.screenStack[0];
    if (root.blocked)
      return;

    int w = GameSettings.centerX;
    int h = GameSettings.rowSpacing;
    try {
      g.translate(w, h);
      try {
        clipTo(g, 6, 1, GameSettings.labelX, GameSettings.topY);
        Midlet.textFont.drawText(g, this.text, GameSettings.anchorX >> 1, 1 + this.scrollPos, 1);
      } finally {
        restoreClip(g);
      }
    } finally {
      g.translate(-w, -h);
    }

    drawSoftKeys(g, Midlet.textFont);
  }

  public final boolean handleKey(int key) {
    BaseScreen root = (BaseScreen) GameCanvas.instance.screenStack[0];
    if (root.blocked)
      return true;

    if (this.child != null && this.child.consumeKey(key))
      return true;

    switch (this.mode) {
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

  protected final void reset() {
    this.text = null;
    super.reset();
  }

  public final void setup(String text, byte mode) {
    this.mode = mode;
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
        if (this.child != null) {
          this.child.applyMode(mode);
          setLeftKey(this.child.leftLabel, this.child.leftCode);
          setCenterKey(this.child.centerLabel, this.child.centerCode);
          setRightKey(((BaseScreen) this.child).rightLabel, this.child.rightCode);
        }
        break;
    }
    this.text = Midlet.wrapFont.wrap(text, GameSettings.labelX);
    this.textHeight = Midlet.wrapFont.measureHeight(this.text);
    this.scrollTarget = GameSettings.topY - this.textHeight >> 1;
    if (this.scrollTarget < 0)
      this.scrollTarget = 0;
    this.scrollPos = this.scrollTarget;
  }

  public final void animate() {
    MenuPanel self = this;
    int delta = self.scrollTarget - self.scrollPos;
    if (delta != 0) {
      if (delta < -1 || delta > 1) {
        self.scrollPos += delta >> 1;
      } else {
        self.scrollPos = self.scrollTarget;
      }
    }
  }

  protected final void continueScroll() {
    if (((BaseScreen) GameCanvas.instance.screenStack[0]).blocked)
      return;

    if (GameSettings.topY < this.textHeight) {
      if ((this.heldKeys & 0x4002) != 0) {
        this.scrollTarget += Midlet.wrapFont.lineHeight;
        if (this.scrollTarget > 0) {
          this.scrollTarget = 0;
          return;
        }
      } else if ((this.heldKeys & 0x8004) != 0) {
        this.scrollTarget -= Midlet.wrapFont.lineHeight;
        if (this.scrollTarget < GameSettings.topY - this.textHeight) {
          this.scrollTarget = GameSettings.topY - this.textHeight;
        }
      }
    }
  }

  public final void pointerPressed(int x, int y) {
    if (((BaseScreen) GameCanvas.instance.screenStack[0]).blocked)
      return;

    int localX = x - GameSettings.centerX;
    int localY = y - GameSettings.rowSpacing;
    if (localY > 1 && localY < 1 + GameSettings.topY && localX > 6 && localX < 6 + GameSettings.labelX) {
      this.handleKey(1);
    } else {
      super.pointerPressed(x, y);
    }
  }

  public final void pointerDragged(int firstX, int firstY, int secondX, int secondY) {
    if (((BaseScreen) GameCanvas.instance.screenStack[0]).blocked)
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
    super.pointerDragged(firstX, firstY, secondX, secondY);
  }
}
