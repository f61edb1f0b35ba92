import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The settings record in record-store slot 0. */
public class GameSaveTest {
  @BeforeClass
  public static void start() {
    ListScreenTest.start();
  }

  /** Values set on the settings page are written by its back key and read again at the next start. */
  @Test
  public void theSettingsPageValuesSurviveARestart() {
    ListScreen menu = ListScreenTest.mainMenuAt(11);
    menu.handleKey(1);
    menu.handleKey(1);
    SettingsScreen page = (SettingsScreen) GameCanvas.instance.currentScreen;
    // Fixed starting values, so the key presses below lead to known results.
    GameSettings.soundOn = true;
    GameSettings.volume = 0;
    GameSettings.detailLevel = 0;
    page.handleKey(1);
    page.handleKey(32768);
    page.handleKey(131072);
    page.handleKey(131072);
    page.handleKey(32768);
    page.handleKey(65536);
    // The back key writes the page to slot 0.
    page.handleKey(8192);
    String id = GameSettings.deviceId;
    // Overwritten, so only the load can bring the saved values back. A blank device id shows it is
    // stored too.
    GameSettings.soundOn = true;
    GameSettings.volume = 0;
    GameSettings.detailLevel = 0;
    GameSettings.deviceId = "";
    GameSave.load();
    assertTrue(!GameSettings.soundOn);
    assertEquals(2, GameSettings.volume);
    assertEquals(4, GameSettings.detailLevel);
    assertEquals(id, GameSettings.deviceId);
    // After the load, the music player is at level 40 with volume 2.
    assertEquals(40, GameCanvas.instance.musicPlayer.level);
  }
}
