import javax.microedition.lcdui.Graphics;

/**
 * The licence screen: shows the device identifier the licence key is bound to and lets the player
 * type a key (decimal digits on the keypad, '*' deletes one). The left soft key makes the typed
 * key GameSettings.profileName and runs the four key checks of Midlet, which clear a key that
 * fails, writes the settings record and closes the screen when the key is kept. Opened from the
 * menu the right soft key closes it, and the stored key stays; opened after a failed key check
 * (locked) that key asks to leave the game instead.
 * Also holds the device-property lookups of GameSettings.
 */
final class MainMenu extends BaseScreen {
  /** Names of the system properties decodeProperty reads (hidden in this source). */
  private static final String[] propertyNames = {"", "", "", "", "", "", "", "", "", "", "", "", ""};

  private final boolean showId;
  private final boolean locked;
  /** The key being typed: the stored one until the checks take another. */
  private String typed = GameSettings.profileName;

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

  /** Key flags of the digits 0 to 9 (GameCanvas.mapKeyCode; '5' shares 1 with fire). */
  private static final int[] DIGIT_KEYS = {512, 32, 2, 64, 8, 1, 16, 128, 4, 256};

  public void enter() {
    setLeftKey(null, '\u0001');
    setRightKey(null, '\0');
  }

  public boolean handleKey(int key) {
    String name = typed;
    for (int d = 0; d < 10; d++) {
      if (key == DIGIT_KEYS[d] && name.length() < 10) {
        typed = name + d;
      }
    }
    if (key == 1024 && name.length() > 0) {
      typed = name.substring(0, name.length() - 1);
    } else if (key == 4096) {
      GameSettings.profileName = typed;
      Midlet.cancelName();
      Midlet.checkKeyB();
      Midlet.checkKeyC();
      Midlet.checkKeyD();
      GameSave.save();
      typed = GameSettings.profileName;
      if (!typed.equals("")) {
        GameCanvas.instance.onCommand((byte) 0);
      }
    } else if (key == 8192) {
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
    Midlet.fontSmallBorder.drawText(g, typed + '_', screenWidth() >> 1,
        (screenHeight() >> 1) + 2 * Midlet.fontSmallBorder.lineHeight, Graphics.HCENTER | Graphics.VCENTER);
    drawSoftKeys(g, Midlet.fontSmallBorder);
  }
}
