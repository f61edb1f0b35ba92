import javax.microedition.lcdui.Graphics;

/**
 * Popup with the attack options of the selected commander's weapon, opened by
 * BattleScreen.startBattle. Each row shows the option's hit chance (when known) and its cost in
 * action points; rows the unit cannot afford are drawn dim and cannot be chosen. Up and down move
 * the focus, FIRE, the left soft key or a tap chooses a row (its node queues the attack and closes
 * the popup), the right soft key closes it.
 */
public final class BattleResult extends BaseScreen {
  private final EventNode[] nodes;
  private final String[] rows;
  private final boolean[] affordable;
  private int focus;
  private int top;
  private int rowStep;

  /**
   * Option i fires perOption[i], whose code already carries the option kind optionKinds[i];
   * hitChances (percent, may be null), costs and affordable are per option. defaultIndex is the
   * option focused first.
   */
  public BattleResult(EventNode[] perOption, byte[] optionKinds, byte[] hitChances, byte[] costs, boolean[] affordable, byte defaultIndex) {
    this.nodes = perOption;
    this.affordable = affordable;
    this.focus = defaultIndex;
    this.rows = new String[perOption.length];
    for (int i = 0; i < perOption.length; i++) {
      // For example, a 75% hit chance and a cost of 3 give "75%  ☺3". Without hit chances the row
      // is only "☺3".
      this.rows[i] = (hitChances != null ? hitChances[i] + "%  " : "") + '\u263a' + costs[i];
    }
  }

  protected void layout() {
    this.rowStep = Midlet.fontMedium.lineHeight + 6;
    // Centres the block of rows vertically. For example, height 320 with 3 rows of step 20 puts
    // top at 130.
    this.top = screenHeight() - this.rows.length * this.rowStep >> 1;
  }

  protected void paint(Graphics g) {
    int w = screenWidth();
    for (int i = 0; i < this.rows.length; i++) {
      int y = this.top + i * this.rowStep;
      if (i == this.focus) {
        g.setColor(0xA6F953);
        g.drawRect(w >> 2, y, w >> 1, this.rowStep - 2);
      }
      (this.affordable[i] ? Midlet.fontMedium : Midlet.fontMediumShadow).drawText(g, this.rows[i], w >> 1, y + 3, Graphics.HCENTER);
    }
  }

  public boolean handleKey(int key) {
    switch (key) {
      case 2:
      case 16384:
        // Adding the length before taking the modulo keeps the index non-negative, so Up on row 0
        // wraps to the last row.
        this.focus = (this.focus + this.rows.length - 1) % this.rows.length;
        return true;
      case 4:
      case 32768:
        this.focus = (this.focus + 1) % this.rows.length;
        return true;
      case 1:
      case 4096:
        choose(this.focus);
        return true;
      case 8192:
        GameCanvas.instance.onCommand((byte) 0);
        return true;
      default:
        // All keys are consumed, so nothing reaches the battle below while the popup is open.
        return true;
    }
  }

  protected void onPointerPressed(int x, int y) {
    int i = y - this.top;
    // A tap inside the row block picks the row under it. Anywhere else, the tap falls back to the
    // soft-key strip.
    if (i >= 0 && i < this.rows.length * this.rowStep) {
      choose(i / this.rowStep);
      return;
    }
    super.onPointerPressed(x, y);
  }

  private void choose(int i) {
    this.focus = i;
    // Unaffordable rows still take the focus but never fire, so the popup stays open.
    if (this.affordable[i]) {
      this.nodes[i].dispatch();
    }
  }
}
