import javax.microedition.lcdui.Graphics;

/**
 * The settings page (main menu, sub-menu row 7): sound on or off, the volume (0 to 5, the music
 * player plays at volume * 20 percent) and the detail level GameSettings.detailLevel (0 to 4, see
 * applyDetailLevel). Up and down pick a row, wrapping around; left, right or fire change its value.
 * The right soft key writes the settings record and closes the page. The title is label page,
 * the row names the labels after it (placeholders: no code names them).
 */
final class SettingsScreen extends BaseScreen {
  private final byte page;
  private int row;

  SettingsScreen(byte page, Object listener) {
    this.page = page;
  }

  public void enter() {
    setRightKey(null, '\0');
  }

  public boolean handleKey(int key) {
    if ((key & 0x4002) != 0) {
      row = (row + 2) % 3;
    } else if ((key & 0x8004) != 0) {
      row = (row + 1) % 3;
    } else if ((key & 0x30019) != 0) {
      int step = (key & 0x10008) != 0 ? -1 : 1;
      if (row == 0) {
        GameSettings.soundOn = !GameSettings.soundOn;
      } else if (row == 1) {
        GameSettings.volume = (byte) ((GameSettings.volume + step + 6) % 6);
        GameCanvas.instance.musicPlayer.setLevel(GameSettings.volume * 20);
      } else {
        GameSettings.detailLevel = (byte) ((GameSettings.detailLevel + step + 5) % 5);
        GameSettings.applyDetailLevel();
      }
    } else if (key == 8192) {
      GameSave.save();
      GameCanvas.instance.onCommand((byte) 0);
    }
    return true;
  }

  protected void paint(Graphics g) {
    BitmapFont font = Midlet.fontSmallBorder;
    int w = screenWidth();
    font.drawText(g, Strings.label((char) page), w >> 1, GameSettings.marginY, Graphics.HCENTER);
    String[] values = {Strings.label(GameSettings.soundOn ? '\u0001' : '\u0002'),
        String.valueOf(GameSettings.volume), String.valueOf(GameSettings.detailLevel)};
    for (int i = 0; i < 3; i++) {
      int y = GameSettings.marginY + (i + 2) * 2 * font.lineHeight;
      font.drawText(g, (i == row ? "> " : "") + Strings.label((char) (page + 1 + i)), w >> 1, y, Graphics.HCENTER);
      font.drawText(g, values[i], w >> 1, y + font.lineHeight, Graphics.HCENTER);
    }
    drawSoftKeys(g, Midlet.fontSmallBorder);
  }
}
