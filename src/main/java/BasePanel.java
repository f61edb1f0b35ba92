/*
 * Draws a framed dialog panel: a tiled background, a title bar with an optional caption and a
 * right-aligned value, a footer, the scrolling content of the Screen superclass, and two bottom
 * icons. layout computes the margins, the bar image and the viewport that paint and the pointer
 * handlers then rely on. Input is shifted into the same coordinates that paint draws in.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Common panel frame for game info dialogs -- draws the panel background,
 * title bar, content area with scroll, and menu icons.
 */
public abstract class BasePanel extends Screen {
  private Image background;
  private Image barImage;

  protected int margin;
  protected int titleY;
  protected int contentTop;
  protected String caption;
  protected String footerText;

  public int panelRight;
  public int leftIcon;
  public int rightIcon;

  public String valueText;
  public byte valueMode;

  /**
   * Defaults hold until layout runs: contentTop 33, a footer label from Strings, icons 5 and 3,
   * and valueMode 1, which makes paint show the player's money.
   */
  public BasePanel(int h) {
    super(GameSettings.contentWidth, GameSettings.contentBottom, h);
    contentTop = 33;
    caption = null;
    footerText = Strings.label('K');
    leftIcon = 5;
    rightIcon = 3;
    valueMode = 1;
  }

  public void enter() {
    super.enter();
    ImageCache cache = ImageCache.instance;
    // The background is built once and kept in the shared ImageCache, so every panel reuses it.
    // Resource 1 is tiled over a 200 by 134 image, then run through Midlet.offsetAlpha and
    // Midlet.scaleAlpha.
    if (cache.panelBackground == null) {
      cache.panelBackground = ResourceLoader.loadImage(1);
      Image image = Image.createImage(200, 134);
      BaseScreen.drawTiled(
          image.getGraphics(),
          cache.panelBackground,
          0, 200, 134);
      cache.panelBackground = Midlet.offsetAlpha(image, 5402677);
      cache.panelBackground = Midlet.scaleAlpha(cache.panelBackground, 20);
    }
    this.background = cache.panelBackground;
  }

  protected void activate() {
    super.activate();
    if (GameCanvas.instance.targetOffset != 2)
      GameCanvas.instance.targetOffset = 2;
  }

  protected void layout() {
    super.layout();
    if (GameSettings.contentWidth > 172)
      this.margin = 4;
    else
      this.margin = 1;
    // Rows stack down from the margin: the 12-pixel bar plus a 1-pixel gap gives titleY, and the
    // same again gives contentTop. The viewport takes what remains above a 16-pixel bottom strip.
    // With width 240 and contentBottom 300, margin is 4, titleY 17, contentTop 30 and the view
    // height 254.
    this.titleY = this.margin + 12 + 1;
    this.contentTop = this.titleY + 12 + 1;
    this.setViewHeight(GameSettings.contentBottom - (this.contentTop + 1 + 15));

    ImageCache cache = ImageCache.instance;
    int barWidth = GameSettings.contentWidth - (this.margin << 1);
    // The cached bar is rebuilt only when it is missing or its size no longer matches the width
    // minus both margins, so a change of screen width yields a new bar.
    if (cache.barImage == null || cache.barImage.getWidth() != barWidth
        || cache.barImage.getHeight() != 12) {
      Image source = ResourceLoader.loadImage(1);
      Image result = Image.createImage(barWidth, 12);
      BaseScreen.drawTiled(
          result.getGraphics(),
          source, 0, barWidth, 12);
      cache.barImage = Midlet.fadeImage(
          Midlet.offsetAlpha(result, 5402677),
          61, true);
    }
    this.barImage = cache.barImage;

    if (GameSettings.contentWidth > 172)
      this.panelRight = GameSettings.contentWidth - 34 - 2;
    else
      this.panelRight = GameSettings.contentWidth - 8 - 2;
  }

  public void paint(Graphics g) {
    int maxW = GameSettings.contentWidth;
    int contentH = GameSettings.contentBottom;

    // The outer finally undoes the margin translation even if drawing throws, so callers get the
    // Graphics back as it was.
    try {
      g.translate(GameSettings.marginX, GameSettings.marginY);

      drawTiled(g, this.background, 0, maxW, contentH);
      g.drawImage(this.barImage, this.margin, this.margin, 0);

      if (this.caption != null) {
        try {
          // The caption is clipped to the bar minus 10 pixels at each end and centered on the
          // panel.
          pushClip(g, this.margin + 10, this.margin, maxW - (this.margin + 10 << 1), 12);
          Midlet.fontSmallBorder.drawText(g, this.caption, maxW >> 1, this.margin + 6, 3);
        } finally {
          popClip(g);
        }
      }

      switch (this.valueMode) {
        case 1:
          if (GameState.instance != null) {
            // Mode 1 draws the money amount 8 pixels left of the right edge and a '$' at the edge.
            // Mode 2 draws valueText there, and other modes draw nothing.
            Midlet.fontDigits.drawNumber(
                g, GameState.instance.money.value,
                maxW - this.margin + 1 - 8, this.titleY + 6, 10);
            Midlet.fontDigits.drawChar(
                g, '$', maxW - this.margin + 1, this.titleY + 6, 10);
          }
          break;
        case 2:
          Midlet.fontDigits.drawText(
              g, this.valueText,
              maxW - this.margin + 1, this.titleY + 6, 10);
          break;
      }

      this.drawFooter(g);

      try {
        // Superclass content is painted with its origin at contentTop and clipped to the viewport.
        g.translate(0, this.contentTop);
        pushClip(g, 0, 0, this.viewWidth, this.viewHeight);
        super.paint(g);
      } finally {
        popClip(g);
        g.translate(0, -this.contentTop);
      }

      drawIcon(g, this.leftIcon, 9, contentH - 9);
      // A value of -1 hides the right icon. With bit 0x80 set, the lower seven bits pick the icon
      // that drawFlaggedIcon draws.
      if (this.rightIcon != -1) {
        if ((this.rightIcon & 0x80) == 0) {
          drawIcon(
              g, this.rightIcon,
              GameSettings.contentWidth - this.rightMargin + 8, contentH - 9);
        } else {
          drawFlaggedIcon(
              g, this.rightIcon & 0x7f, GameSettings.contentWidth - this.rightMargin + 8, contentH - 9, 2);
        }
      }
    } finally {
      g.translate(-GameSettings.marginX, -GameSettings.marginY);
    }
  }

  protected void drawFooter(Graphics g) {
    if (this.footerText == null)
      return;
    Midlet.fontSmallBorder.drawText(
        g, this.footerText, GameSettings.contentWidth >> 1, GameSettings.contentBottom - 9, 3);
  }

  public boolean handleKey(int key) {
    switch (key) {
      // Key 8192 is consumed without action while no right icon is shown.
      case 8192:
        if (this.rightIcon == -1)
          return true;
    }
    return super.handleKey(key);
  }

  public void onPointerPressed(int x, int y) {
    x -= GameSettings.marginX;
    y -= GameSettings.marginY;
    try {
      int localY = y - this.contentTop;
      // Taps strictly inside the viewport go to the content, with y made relative to contentTop.
      if (localY > 0 && localY < 0 + this.viewHeight && x > 0 && x < 0 + this.viewWidth) {
        super.onPointerPressed(x, localY);
        return;
      }
    } catch (Throwable t) {
      throw t;
    }

    // Outside the viewport, a tap within 20 pixels of the icon row queues 4096 when x is under 29,
    // 8192 near the right edge and 1 elsewhere. Other taps are ignored.
    if (y > GameSettings.contentBottom - 9 - 20 && y < GameSettings.contentBottom - 9 + 20) {
      if (x < 29) {
        GameCanvas.instance.queueKey(4096);
      } else if (x > GameSettings.contentWidth - 9 - 20) {
        GameCanvas.instance.queueKey(8192);
      } else {
        GameCanvas.instance.queueKey(1);
      }
    }
  }

  public final void onPointerDragged(int firstX, int firstY, int secondX, int secondY) {
    // Both points get the same shift as in onPointerPressed, so drag deltas are measured in
    // content coordinates.
    super.onPointerDragged(firstX - GameSettings.marginX, firstY - GameSettings.marginY - this.contentTop,
        secondX - GameSettings.marginX, secondY - GameSettings.marginY - this.contentTop);
  }
}
