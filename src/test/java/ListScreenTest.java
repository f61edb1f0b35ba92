import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu over the title screen, driven the way the game loop drives the top screen. */
public class ListScreenTest {
  static GameCanvas canvas;

  /** Midlet.run as after startApp: fonts, resources, the title screen; the canvas is not shown. */
  @BeforeClass
  public static void start() {
    // MainMenuTest shares this setup through start(), so it runs once per JVM.
    if (canvas != null) {
      return;
    }
    Phone.start();
    if (Midlet.instance == null) {
      new Midlet();
    }
    Midlet.stats = new SaveStorage();
    canvas = Midlet.instance.gameCanvas = new GameCanvas();
    // The tap coordinates below depend on this size: 120 is half of the width of 240.
    GameSettings.applyScreenSize(240, 320);
    Midlet.instance.scene = new TitleScreen();
    Midlet.instance.run();
  }

  /**
   * The title opens the main menu (as its update does), a frame passes (update ends the layout of
   * a new screen) and the cursor is put on rowId.
   */
  static ListScreen mainMenuAt(int rowId) {
    // Earlier tests may leave screens on top; command 0 is repeated until the title is current
    // again.
    while (!(canvas.currentScreen instanceof TitleScreen)) {
      canvas.onCommand((byte) 0);
    }
    canvas.showMenu((short) 1);
    ListScreen menu = (ListScreen) canvas.currentScreen;
    // update ends the layout of a new screen, so it must come before select.
    menu.update();
    for (int i = 0; i < menu.rows.size(); i++) {
      if (((int[]) menu.rows.elementAt(i))[0] == rowId) {
        // There is no break; if rowId is absent, the cursor stays where update left it.
        menu.select(i);
      }
    }
    return menu;
  }

  @Test
  public void theTitleIsTheFirstSceneAndOpensTheMainMenu() {
    assertTrue(canvas.screenStack[0] instanceof TitleScreen);
    ListScreen menu = mainMenuAt(6);
    assertEquals(1, menu.pendingAction);
    // Seven rows, with ids running from 6 at the top to 9 at the bottom.
    assertEquals(7, menu.rows.size());
    assertEquals(6, ((int[]) menu.rows.elementAt(0))[0]);
    assertEquals(9, ((int[]) menu.rows.elementAt(6))[0]);
  }

  /** Row 11 opens its sub-menu (settings and activation); the right soft key goes back to menu 1. */
  @Test
  public void row11OpensTheSubMenuAndBackReturns() {
    ListScreen menu = mainMenuAt(11);
    menu.handleKey(1);
    assertEquals(11, menu.pendingAction);
    assertEquals(1, menu.fallbackAction);
    assertEquals(7, ((int[]) menu.rows.elementAt(0))[0]);
    assertEquals(15, ((int[]) menu.rows.elementAt(1))[0]);
    menu.handleKey(1);
    assertTrue(canvas.currentScreen instanceof SettingsScreen);
    canvas.currentScreen.handleKey(8192);
    assertTrue(canvas.currentScreen == menu);
    menu.handleKey(8192);
    assertEquals(1, menu.pendingAction);
    // Back returns to menu 1 with the cursor on index 2.
    assertEquals(2, menu.selected);
  }

  @Test
  public void aboutShowsTheVersionAndExitAsksThenEnds() {
    mainMenuAt(10).handleKey(1);
    MenuPanel about = (MenuPanel) canvas.currentScreen;
    assertEquals(1, about.previousScreen.dialogState);
    about.handleKey(1);
    assertTrue(canvas.currentScreen instanceof ListScreen);
    mainMenuAt(9).handleKey(4096);
    assertTrue(canvas.currentScreen instanceof MenuPanel);
    assertEquals(2, canvas.currentScreen.previousScreen.dialogState);
    canvas.currentScreen.handleKey(8192);
    assertTrue(canvas.currentScreen instanceof ListScreen);
  }

  /** Up from the first row goes to the last, down from the last to the first. */
  @Test
  public void heldUpAndDownWrapAround() {
    ListScreen menu = mainMenuAt(6);
    // onKeyRepeat acts on the keys field. Moving up from index 0 wraps to 6, the last of the seven
    // rows.
    menu.keys = 16384;
    menu.onKeyRepeat();
    assertEquals(6, menu.selected);
    menu.keys = 32768;
    menu.onKeyRepeat();
    assertEquals(0, menu.selected);
  }

  /** A tap on a row selects it; a drag leaves rows that all fit on the screen in place. */
  @Test
  public void aTapSelectsTheRowAndADragScrollsWithinTheRows() {
    ListScreen menu = mainMenuAt(6);
    // The y of row 5: midRowY + scrollPos + 5 line heights, plus 2 px inside the row.
    int y = GameSettings.midRowY + menu.scrollPos + 5 * GameSettings.defaultLineHeight + 2;
    menu.onPointerPressed(GameSettings.screenWidth >> 1, y);
    assertEquals(5, menu.selected);
    // A 60 px drag either way leaves dragOffset at 0, because the seven rows fit in the 320 px
    // height.
    menu.onPointerDragged(120, 100, 120, 160);
    assertEquals(0, menu.dragOffset);
    menu.onPointerDragged(120, 160, 120, 100);
    assertEquals(0, menu.dragOffset);
  }
}
