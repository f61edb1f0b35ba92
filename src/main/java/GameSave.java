import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The settings record (slot 0 of Midlet.stats, GameSettings.saveState layout) and the menu
 * table: pending and extras hold int[]{(menu type << 16) | row id, label id}, extras being the
 * exit rows that end each menu; entries holds the int[]{row id, label id} of the open menu.
 */
final class GameSave {
  static GameSave instance;

  Vector entries;
  Vector pending;
  Vector extras;
  /** Type of the open menu (1 = main menu). */
  short sceneId;
  /** Menu to return to on back; 0 closes the menu. */
  short stateCode;
  /** Soft-key labels (null = the standard text of the code) and codes: left, centre, right. */
  String title, message, hint;
  char phase, mode, kind;

  /**
   * Reads the settings record. If there is none or it is unreadable, the settings are reset and
   * written at once, so the device id (which may come from the clock) stays the same later.
   */
  static void load() {
    byte[] data = Midlet.stats.load((byte) 0);
    if (data != null) {
      try {
        GameSettings.loadState(new DataInputStream(new ByteArrayInputStream(data)));
        return;
      } catch (IOException e) {
      }
    }
    GameSettings.resetState();
    save();
  }

  /** Writes the settings record. */
  static void save() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try {
      GameSettings.saveState(new DataOutputStream(bytes));
    } catch (IOException e) {
      return;
    }
    Midlet.stats.save(bytes.toByteArray(), (byte) 0);
  }

  /**
   * Prepares menu type for the menu screen opened over owner: its rows, the menu to go back to
   * (the open menu when a row opens a sub-menu, else none: back closes), select on the left soft
   * key and back on the right one (the main menu has no back).
   */
  void open(short type, BaseScreen owner) {
    stateCode = GameCanvas.instance.currentScreen instanceof ListScreen && type != sceneId ? sceneId : 0;
    sceneId = type;
    syncPending();
    GameCanvas.setMenuSoftKeys(null, "", type == 1 ? "" : null, '\u0001', '\0', '\0');
  }

  /** Rebuilds entries in place (the menu screen shares the Vector) from pending, then extras. */
  void syncPending() {
    entries.removeAllElements();
    addRows(pending);
    addRows(extras);
  }

  private void addRows(Vector rows) {
    for (int i = 0; i < rows.size(); i++) {
      int[] row = (int[]) rows.elementAt(i);
      if (row[0] >> 16 == sceneId) {
        entries.addElement(new int[]{row[0] & 0xFFFF, row[1]});
      }
    }
  }
}
