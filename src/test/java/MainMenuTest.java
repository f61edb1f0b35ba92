import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The activation screen (main menu, sub-menu row 15). */
public class MainMenuTest {
  @BeforeClass
  public static void start() {
    ListScreenTest.start();
  }

  /** The licence screen as the menu opens it, with key already stored. */
  private static MainMenu open(String key) {
    ListScreen menu = ListScreenTest.mainMenuAt(11);
    menu.handleKey(1);
    menu.select(1);
    // The key is stored before the screen opens, so the screen starts from it.
    GameSettings.profileName = key;
    menu.handleKey(1);
    return (MainMenu) GameCanvas.instance.currentScreen;
  }

  /** Keypad digits build the key, '*' deletes one; a key that fails the checks is cleared and the screen stays. */
  @Test
  public void anEnteredKeyIsCheckedAndAFailingOneCleared() {
    MainMenu screen = open("");
    int[] keys = {32, 2, 64, 1024, 512, 1};
    for (int i = 0; i < keys.length; i++) {
      screen.handleKey(keys[i]);
    }
    // These digits fail the checks, so the stored key is cleared to empty.
    assertEquals("", GameSettings.profileName);
    // This key also leaves the key empty and the screen in place.
    screen.handleKey(4096);
    assertEquals("", GameSettings.profileName);
    assertTrue(GameCanvas.instance.currentScreen == screen);
    screen.handleKey(8192);
    assertTrue(GameCanvas.instance.currentScreen instanceof ListScreen);
  }

  /** Digits typed and dismissed with the right soft key, unchecked, leave the stored key as it was. */
  @Test
  public void digitsDismissedWithoutTheChecksLeaveTheStoredKey() {
    MainMenu screen = open("77");
    screen.handleKey(32);
    screen.handleKey(2);
    screen.handleKey(8192);
    assertEquals("77", GameSettings.profileName);
    // Restores the shared static so later tests open with an empty key.
    GameSettings.profileName = "";
  }
}
