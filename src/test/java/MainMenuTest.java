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

  /** Keypad digits build the key, '*' deletes one; a key that fails the checks is cleared and the screen stays. */
  @Test
  public void anEnteredKeyIsCheckedAndAFailingOneCleared() {
    ListScreen menu = ListScreenTest.mainMenuAt(11);
    menu.handleKey(1);
    menu.select(1);
    menu.handleKey(1);
    BaseScreen screen = GameCanvas.instance.currentScreen;
    assertTrue(screen instanceof MainMenu);
    GameSettings.profileName = "";
    int[] keys = {32, 2, 64, 1024, 512, 1};
    for (int i = 0; i < keys.length; i++) {
      screen.handleKey(keys[i]);
    }
    assertEquals("1205", GameSettings.profileName);
    screen.handleKey(4096);
    assertEquals("", GameSettings.profileName);
    assertTrue(GameCanvas.instance.currentScreen == screen);
    screen.handleKey(8192);
    assertTrue(GameCanvas.instance.currentScreen == menu);
  }
}
