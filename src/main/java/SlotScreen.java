import javax.microedition.lcdui.Graphics;

/**
 * The save and load menu: the four campaign slots 5, 7, 9 and 11, each shown by the summary that
 * ContractScreen keeps in the record after it. Over the campaign a chosen slot is saved
 * (ContractScreen command 27); over the title a saved slot is loaded (GameCanvas command 1).
 */
public final class SlotScreen extends BaseScreen {
  private static final byte[] SLOTS = {5, 7, 9, 11};
  private final boolean save;
  private final String[] summaries = new String[SLOTS.length];
  private int selected;

  public SlotScreen(boolean save) {
    this.save = save;
  }

  protected void layout() {
    super.layout();
    for (int i = 0; i < SLOTS.length; i++) {
      summaries[i] = ContractScreen.formatContractDate(Midlet.stats.load((byte) (SLOTS[i] + 1)));
    }
    setSoftKeys(Strings.getSoftKeys('\u0002'));
  }

  private int rowHeight() {
    return GameSettings.footerY / SLOTS.length;
  }

  protected void paint(Graphics g) {
    int w = screenWidth();
    int h = rowHeight();
    g.setColor(0);
    g.fillRect(0, 0, w, screenHeight());
    g.setColor(0xffffff);
    g.drawRect(4, selected * h + 2, w - 9, h - 5);
    for (int i = 0; i < SLOTS.length; i++) {
      String text = summaries[i] != null ? summaries[i] : "-";
      Midlet.fontSmallBorder.drawText(g, text, w >> 1, i * h + 8, Graphics.HCENTER);
    }
    drawSoftKeys(g, Midlet.fontSmallBorder);
  }

  public boolean handleKey(int key) {
    switch (key) {
      case 2:
      case 16384:
        selected = (selected + SLOTS.length - 1) % SLOTS.length;
        break;
      case 4:
      case 32768:
        selected = (selected + 1) % SLOTS.length;
        break;
      case 1:
      case 4096:
        Byte slot = new Byte(SLOTS[selected]);
        if (save) {
          ContractScreen.instance.onCommandData((byte) 27, slot);
        } else if (summaries[selected] != null) {
          GameCanvas.instance.onCommandData((byte) 1, slot);
        }
        break;
      case 8192:
        close();
        break;
    }
    return true;
  }

  /** A tap on a slot chooses it; the bottom strip acts as the soft keys. */
  protected void onPointerPressed(int x, int y) {
    if (y < GameSettings.footerY) {
      selected = Math.min(y / rowHeight(), SLOTS.length - 1);
      GameCanvas.instance.queueKey(1);
    } else {
      super.onPointerPressed(x, y);
    }
  }
}
