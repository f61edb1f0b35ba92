import javax.microedition.lcdui.Graphics;

/**
 * The licence screen: shows the device identifier the licence key is bound to. Opened from the
 * menu it closes with the right soft key; opened after a failed key check (locked) that key asks
 * to leave the game instead. Also holds the device-property lookups of GameSettings.
 */
final class MainMenu extends BaseScreen {
  /** Names of the system properties decodeProperty reads (hidden in this source). */
  private static final String[] propertyNames = {"", "", "", "", "", "", "", "", "", "", "", "", ""};

  private final boolean showId;
  private final boolean locked;

  MainMenu(boolean showId, boolean locked, Object listener) {
    this.showId = showId;
    this.locked = locked;
  }

  /** The system property of index i (12 the platform name, 0 to 7 the vendors' device ids). */
  static String decodeProperty(int i) {
    return System.getProperty(propertyNames[i]);
  }

  /** s left-padded with '0' to n characters, or its last n characters. */
  static String padOrTrim(String s, byte n) {
    while (s.length() < n) {
      s = '0' + s;
    }
    return s.substring(s.length() - n);
  }

  /**
   * The device address as 12 hex digits, or "" when there is none: MIDP 2.0 and CLDC 1.1 give
   * no device address, so there is none here.
   */
  static String getHexAddress() {
    return "";
  }

  public void enter() {
    setRightKey(null, '\0');
  }

  public boolean handleKey(int key) {
    if (key == 8192) {
      if (locked) {
        showDialog(Strings.message('\u0008'), (byte) 2);
      } else {
        GameCanvas.instance.onCommand((byte) 0);
      }
    }
    return true;
  }

  protected void paint(Graphics g) {
    if (showId) {
      Midlet.fontSmallBorder.drawText(g, GameSettings.deviceId, screenWidth() >> 1, screenHeight() >> 1,
          Graphics.HCENTER | Graphics.VCENTER);
    }
    drawSoftKeys(g, Midlet.fontSmallBorder);
  }
}
