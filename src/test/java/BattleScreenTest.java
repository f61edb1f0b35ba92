import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The battle's jobs played through BattleScreen on the shipped missions (1024: the tutorial, 1027). */
public class BattleScreenTest {
  static BattleScreen screen;
  static BattleMap map;
  private static Graphics g;

  /** The phone, the fonts (as Midlet.run makes them), the resources and the map-block list. */
  @BeforeClass
  public static void startPhone() throws Exception {
    Phone.start();
    // Several test classes call this, so the Midlet is made only the first time.
    if (Midlet.instance == null) {
      new Midlet();
    }
    Midlet.stats = new SaveStorage();
    new Game();
    new GameCanvas();
    // Charset rows are separated by '~', as described in Strings.
    String cs = "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422~"
        + "\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434~"
        + "\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a~"
        + "\u044b\u044c\u044d\u044e\u044f0123456789!?-:.,()\"ABC~DEFGHIJKLMNOPQRSTUVW~XYZabcdefghijklmnopqrstuvw~xyz/<>^_@+%$\u0401\u0451\u2588*#\u03ba\u03bb\u03bc";
    // Every style of one size shares a single font, so one sheet per size serves them all.
    Midlet.fontDigits = Midlet.fontDigitsBorder = new BitmapFont(1281, "0123456789$-+\u03b1%/\u221e", 4, 10, GameSettings.encodedTextC);
    Midlet.fontSmall = Midlet.fontSmallBorder = Midlet.fontSmallGlow = Midlet.fontSmallShadow = Midlet.fontSmallFrame = new BitmapFont(1280, cs, 4, 13, GameSettings.encodedTextA);
    Midlet.fontMedium = Midlet.fontMediumBorder = Midlet.fontMediumShadow = new BitmapFont(1282, cs, 4, 13, GameSettings.encodedTextB);
    GameCanvas.instance.loadResources();
    TileDef.tiles = null;
    TileDef.loadTiles();
    GameCanvas.pointerUsed = true;
    // An off-screen 240x320 target for every painted frame, the size that start sets.
    g = Image.createImage(240, 320).getGraphics();
  }

  /** Ends the last battle and leaves the process as a fresh start finds it (fonts unloaded, no pointer yet). */
  @AfterClass
  public static void stopPhone() {
    screen = null;
    Midlet.fontSmall = null;
    GameCanvas.pointerUsed = false;
  }

  /** Slots 1 and 2 of the first commander for the next start, as the campaign's fitting (GameState) sets them; null: New game's. */
  static String fit;

  /** New game's battle setup for mission k, with a fixed random sequence, shown and settled. */
  static void start(int k) throws Exception {
    // Midlet's random is replaced through reflection with a Random seeded with 1, so each start
    // rolls the same sequence.
    Field random = Midlet.class.getDeclaredField("random");
    random.setAccessible(true);
    random.set(null, new Random(1));
    GameSettings.screenWidth = 240;
    GameSettings.screenHeight = 320;
    // The last battle is disposed of before the next one is built.
    if (screen != null) {
      screen.dispose();
    }
    Vector cfg = GameCanvas.buildInitialData();
    // Element 1 of the setup holds the mission index as a Byte.
    cfg.setElementAt(new Byte((byte) k), 1);
    // fit "56" puts '5' in slot 1 and '6' in slot 2; slot 0 keeps its item.
    for (int i = 1; fit != null && i < 3; i++) {
      ((Commander) ((Vector) cfg.elementAt(2)).elementAt(0)).unitSlots[i] = BattleScreen.createMarker(fit.charAt(i - 1));
    }
    // fit applies to this start only.
    fit = null;
    screen = new BattleScreen(cfg);
    GameCanvas.instance.setScreen(screen);
    map = screen.battle;
    // Ten frames let the opening of the battle run before a test acts.
    frames(10);
  }

  /** Runs n frames of whatever screen is current, drawing the battle. */
  static void frames(int n) {
    for (int i = 0; i < n; i++) {
      // The current screen may be a popup over the battle; the battle is painted either way.
      GameCanvas.instance.currentScreen.update();
      map.paint(g);
    }
  }

  /** Runs frames until it is the player's turn with the selected commander idle for 10 frames (at most 3000). */
  static void settle() {
    // Any frame that is not the player's idle turn resets the count. Reaching 3000 frames ends the
    // wait without failing.
    for (int i = 0, idle = 0; i < 3000 && idle < 10; i++) {
      frames(1);
      idle = map.toggles.isPlayerTurn() && map.selectedUnit != null && map.selectedUnit.state == 0 ? idle + 1 : 0;
    }
  }

  /** Drags cell (x, y) to the middle of the screen, then taps its centre, as the touch screen sends them. */
  static void tap(int x, int y) {
    // Cells are 40 map pixels, so cell (2, 3) has its centre at (100, 140).
    int mx = x * 40 + 20;
    int my = y * 40 + 20;
    GameCanvas.instance.pointerX = BattleMap.toScreenX(mx, my) + map.offsetX;
    GameCanvas.instance.pointerY = BattleMap.toScreenY(mx, my) + map.offsetY;
    screen.onDragStart();
    screen.onPointerDragged(120, 160, GameCanvas.instance.pointerX, GameCanvas.instance.pointerY);
    frames(1);
    // Recomputed after the drag frame, since the drag moved map.offsetX and offsetY.
    screen.onPointerPressed(BattleMap.toScreenX(mx, my) + map.offsetX, BattleMap.toScreenY(mx, my) + map.offsetY);
    frames(1);
  }

  static boolean isVictory() throws Exception {
    Field waiting = BattleScreen.class.getDeclaredField("isWaiting");
    waiting.setAccessible(true);
    return ((Boolean) waiting.get(screen)).booleanValue();
  }

  /** The first tap shows PathNode's path, the second walks it and spends its cost (no reaction fire on this level). */
  @Test
  public void aMoveSpendsThePathCost() throws Exception {
    start(3);
    map.toggles.healEnabled = false;
    Commander c = map.selectedUnit;
    int ap = c.movesLeft;
    int x = c.tileX + 1;
    int y = c.tileY - 2;
    map.tiles[x][y].setVisible();
    tap(x, y);
    assertNotNull(c.pathPlan);
    int cost = 0;
    // The start node has no parent and costs nothing. Odd directions are straight steps at 4 AP,
    // even ones diagonal at 6.
    for (PathNode n = c.pathPlan; n.parent != null; n = n.parent) {
      cost += n.direction % 2 == 1 ? 4 : 6;
    }
    tap(x, y);
    settle();
    assertEquals(x, c.tileX);
    assertEquals(y, c.tileY);
    assertEquals(ap - cost, c.movesLeft);
  }

  /** Tap an enemy in sight, choose the option in the popup: the shot lands in the armour before the hit points. */
  @Test
  public void aShotHitsTheArmourFirst() throws Exception {
    start(3);
    Commander c = map.selectedUnit;
    Item target = (Item) map.tiles[8][14].occupant;
    assertTrue((map.tiles[8][14].flags & 3) != 0);
    int armour = target.movePoints;
    int hp = target.hitPoints;
    // Up to three shots, since one may miss; the loop stops at the first shot that reaches the
    // armour.
    for (int shot = 0; shot < 3 && target.movePoints == armour; shot++) {
      int ap = c.movesLeft;
      tap(8, 14);
      assertTrue(GameCanvas.instance.currentScreen instanceof BattleResult);
      // Key 1 takes the popup's option and returns to the battle.
      GameCanvas.instance.currentScreen.handleKey(1);
      assertTrue(GameCanvas.instance.currentScreen == screen);
      settle();
      assertTrue(c.movesLeft < ap);
    }
    assertTrue(target.movePoints < armour);
    assertEquals(hp, target.hitPoints);
  }

  /** Key 0 ends the turn: the enemies act, then the commanders get their action points back. */
  @Test
  public void endTurnRunsTheEnemyPhase() throws Exception {
    start(3);
    Commander c = map.selectedUnit;
    // With no AP left, key 512 can only end the turn.
    c.movesLeft = 0;
    assertTrue(screen.handleKey(512));
    boolean enemyPhase = false;
    for (int i = 0; i < 3000 && !(enemyPhase && map.toggles.isPlayerTurn()); i++) {
      frames(1);
      // Latched, as enemyTurn is set only during the enemy phase.
      enemyPhase |= map.toggles.enemyTurn;
    }
    assertTrue(enemyPhase);
    assertTrue(map.toggles.isPlayerTurn());
    assertEquals(c.movesPerTurn, c.movesLeft);
  }

  /** Destroys every enemy, then ends turns until the battle is won (Toggles arms the victory: fewer than 3 enemies at a turn start). */
  static void win() throws Exception {
    for (int i = 0; i < map.buildings.size(); i++) {
      BattleUnit e = (BattleUnit) map.buildings.elementAt(i);
      // 1000 damage destroys any enemy here, with the selected commander as the source.
      map.applyDamage(e.tileX, e.tileY, 1000, map, (byte) 0, map.selectedUnit);
    }
    // At most two turn ends, since victory is armed only at a turn start.
    for (int turn = 0; turn < 2 && !isVictory(); turn++) {
      settle();
      screen.handleKey(512);
      frames(100);
    }
  }

  /** With every enemy dead, the end of the turn is a victory, and the awards are collected. */
  @Test
  public void victoryWhenNoEnemyIsLeft() throws Exception {
    start(3);
    win();
    assertEquals(-1, screen.dialogState);
    assertTrue(isVictory());
    assertNotNull(map.collectAwards());
  }

  /** Enemies destroyed raise the rating, and the rating screen (the rank screen's rating button) shows the new value. */
  @Test
  public void theRatingScreenShowsTheRatingWonInPlay() throws Exception {
    // Read before start, because the score carries over between tests.
    int before = GameStats.score();
    start(3);
    win();
    assertTrue(GameStats.score() > before);
    GameSettings.applyScreenSize(240, 320);
    ImageCache.instance.symbolFont = Midlet.fontSmall;
    GameScreen rank = new GameScreen();
    GameCanvas.instance.showScreen(rank);
    rank.onCommand((byte) 2);
    BaseScreen rating = GameCanvas.instance.currentScreen;
    // a digit sheet whose glyphs differ, so that a drawing tells its number
    BitmapFont digits = Midlet.fontDigits;
    // Ten 6-pixel glyphs, each a flat colour 0x102030 * (d + 1), so digit 0 is 0x102030 and digit
    // 1 is 0x204060.
    Midlet.fontDigits = new BitmapFont(-1, "0123456789", 4, 10, null);
    Midlet.fontDigits.image = Image.createImage(60, 10);
    Graphics sheet = Midlet.fontDigits.image.getGraphics();
    for (int d = 0; d < 10; d++) {
      sheet.setColor(0x102030 * (d + 1));
      sheet.fillRect(d * 6, 0, 6, 10);
    }
    Image shown = Image.createImage(240, 320);
    rating.paint(shown.getGraphics());
    Image expected = Image.createImage(240, 320);
    // The expected picture holds only the centred score and the soft keys, so anything else drawn
    // fails the comparison.
    Midlet.fontDigits.drawNumber(expected.getGraphics(), GameStats.score(), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
    rating.drawSoftKeys(expected.getGraphics(), Midlet.fontSmallBorder);
    // The real digit font is put back before the assertion can fail.
    Midlet.fontDigits = digits;
    int[] a = new int[240 * 320];
    int[] b = new int[240 * 320];
    shown.getRGB(a, 0, 240, 0, 0, 240, 320);
    expected.getRGB(b, 0, 240, 0, 0, 240, 320);
    assertArrayEquals(b, a);
  }

  /** The debrief of a won battle keeps a surviving '*' hull commander owned and archives the one destroyed. */
  @Test
  public void theDebriefKeepsTheSurvivorsAndArchivesTheDestroyed() throws Exception {
    start(3);
    Commander kept = (Commander) map.placedUnits.elementAt(0);
    Commander lost = (Commander) map.placedUnits.elementAt(1);
    assertEquals('*', kept.unitSlots[0].symbol);
    map.applyDamage(lost.tileX, lost.tileY, 1000, map, (byte) 0, null);
    win();
    // Cleared so the debrief builds its state anew and the checks see only this battle.
    GameState.instance = null;
    ItemRegistry.instance = null;
    GameCanvas.instance.currentScreen.handleKey(1);
    // The next screen is shown by hand, since no frames run here.
    GameCanvas.instance.showScreen(GameCanvas.instance.nextScreen);
    GameCanvas.instance.nextScreen = null;
    assertTrue(GameState.instance.ownedItems.contains(ItemRegistry.instance.getItem(kept.symbol)));
    assertFalse(GameState.instance.ownedItems.contains(ItemRegistry.instance.getItem(lost.symbol)));
    assertEquals(1, GameState.instance.archivedItems.size());
    // The archived entry holds the destroyed commander object itself.
    assertTrue(((Equipment) GameState.instance.archivedItems.elementAt(0)).stats == lost);
  }

  /** Story mission 6 won: the boss battle starts with the surviving commanders, each with the armour it had left. */
  @Test
  public void theBossBattleTakesTheSurvivorsWithTheirArmour() throws Exception {
    start(6);
    Commander kept = (Commander) map.placedUnits.elementAt(0);
    Commander lost = (Commander) map.placedUnits.elementAt(1);
    // 30 damage leaves the kept commander part of its armour, and the other one is destroyed.
    map.applyDamage(kept.tileX, kept.tileY, 30, map, (byte) 0, null);
    map.applyDamage(lost.tileX, lost.tileY, 1000, map, (byte) 0, null);
    int armour = kept.movePoints;
    assertTrue(armour > 0 && armour < kept.maxMovePoints);
    win();
    frames(1);
    // Two screen changes lie between the victory and the boss battle.
    GameCanvas.instance.showScreen(GameCanvas.instance.nextScreen);
    GameCanvas.instance.showScreen(GameCanvas.instance.nextScreen);
    GameCanvas.instance.nextScreen = null;
    screen = (BattleScreen) GameCanvas.instance.currentScreen;
    map = screen.battle;
    assertEquals(1, map.placedUnits.size());
    // The same object, not a copy, so its armour comes along.
    assertTrue(map.placedUnits.elementAt(0) == kept);
    assertEquals(armour, kept.movePoints);
  }

  /** With every commander down, the battle is lost. */
  @Test
  public void defeatWhenNoCommanderIsLeft() throws Exception {
    start(3);
    for (int i = 0; i < map.placedUnits.size(); i++) {
      BattleUnit c = (BattleUnit) map.placedUnits.elementAt(i);
      map.applyDamage(c.tileX, c.tileY, 1000, map, (byte) 0, null);
    }
    frames(100);
    assertEquals(-1, screen.dialogState);
    assertFalse(isVictory());
  }

  /** A gate opened out of sight stays drawn shut until it is seen, then leaves the map and its post opens. */
  @Test
  public void aGateOpenedOutOfSightOpensWhenSeen() throws Exception {
    start(0);
    Building gate = map.tiles[5][9].wall;
    assertEquals(6, gate.displayType.id);
    assertFalse(gate.active);
    // The first enemy opens the gate while the gate is out of sight.
    assertTrue(((BattleUnit) map.buildings.elementAt(0)).tryToggleGate(5, 9));
    frames(5);
    // Still in place after five frames, because it has not been seen.
    assertTrue(map.tiles[5][9].wall == gate);
    map.revealMap();
    frames(5);
    assertNull(map.tiles[5][9].wall);
    assertFalse(map.allTiles.contains(gate));
    assertEquals(9, map.tiles[5][8].wall.displayType.id);
  }

  /** The left soft key's menu: '3' toggles the stance (2 AP), '4' switches the weapon, '7' buys the map (30000 gold). */
  @Test
  public void theUpgradeMenuActions() throws Exception {
    start(3);
    Commander c = map.selectedUnit;
    boolean stance = c.inCombatMode;
    int ap = c.movesLeft;
    // The key codes of '3', '4' and '7', in the order the actions are checked below.
    int[] keys = {64, 8, 128};
    Turret weapon = c.getAttachedEffect();
    int gold = screen.gold;
    for (int i = 0; i < keys.length; i++) {
      screen.handleKey(4096);
      assertTrue(GameCanvas.instance.currentScreen instanceof CommandMenu);
      GameCanvas.instance.currentScreen.handleKey(keys[i]);
      assertTrue(GameCanvas.instance.currentScreen == screen);
      settle();
    }
    assertTrue(c.inCombatMode != stance);
    assertEquals(ap - 2, c.movesLeft);
    assertTrue(c.getAttachedEffect() != weapon);
    assertEquals(gold - 30000, screen.gold);
    // The bought map shows even the far corner cell.
    assertTrue(map.tiles[map.mapColumns - 1][map.mapRows - 1].isVisible());
  }

  /** With the melee weapon '5': a tap on an enemy walks up to it (a tap again after each stop), then the popup's FIRE captures it (20 AP). */
  @Test
  public void theMeleeWeaponCaptures() throws Exception {
    fit = "56";
    start(3);
    Commander c = map.selectedUnit;
    Item e = (Item) map.tiles[8][14].occupant;
    // Only the column distance is checked, and at most eight walks are made.
    for (int i = 0; i < 8 && Math.abs(c.tileX - e.tileX) > 1; i++) {
      tap(e.tileX, e.tileY);
      settle();
    }
    int ap = c.movesLeft;
    tap(e.tileX, e.tileY);
    assertTrue(GameCanvas.instance.currentScreen instanceof BattleResult);
    GameCanvas.instance.currentScreen.handleKey(1);
    settle();
    assertEquals(17, e.state);
    assertEquals(ap - 20, c.movesLeft);
  }

  /** With the repair kit 'D': '4' in the upgrade menu, then a tap on a damaged commander next to it repairs its armour (30 AP, one charge). */
  @Test
  public void theRepairKitRepairsACommander() throws Exception {
    fit = "9D";
    start(3);
    Commander c = map.selectedUnit;
    Commander other = (Commander) map.placedUnits.elementAt(1);
    map.applyDamage(other.tileX, other.tileY, 60, map, (byte) 0, null);
    int armour = other.movePoints;
    int ap = c.movesLeft;
    screen.handleKey(4096);
    // Key 8 is '4', the repair kit's action.
    GameCanvas.instance.currentScreen.handleKey(8);
    tap(other.tileX, other.tileY);
    settle();
    assertTrue(other.movePoints > armour);
    assertEquals(4, c.getSecondaryCharge());
    assertEquals(ap - 30, c.movesLeft);
  }

  /** A fuel barrel (30 hit points) that breaks explodes, and after the explosion it is a burnt barrel. */
  @Test
  public void aBarrelExplodesIntoItsNextStage() throws Exception {
    start(3);
    Building barrel = map.tiles[5][12].wall;
    assertEquals(4, barrel.baseType.id);
    map.applyDamage(5, 12, 30, map, (byte) 0, null);
    assertEquals(4, barrel.baseType.id);
    // The explosion waits on real time, not frames: right after the damage the type is still 4.
    Thread.sleep(600);
    frames(5);
    assertEquals(5, barrel.baseType.id);
    assertEquals(10, barrel.progress);
  }
}
