import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mission scripts on the tutorial battle (level 1024, as New game opens it): small programs are
 * assembled here and put in place of the level's own script, then the battle fires their blocks.
 * Outputs go through built-in commands: 150 sets the gold, 133 the map's retryThreshold.
 */
public class ScriptRunnerTest {
  static final int INT = 1, BUILDING = 2, TILE = 3, BOOL = 4, UNIT = 5, STRING = 7, PROJECTILE = 9, ACTOR = 10;
  /**
   * Operands follow each opcode with the destination first: LIT dst value, SET dst src, ADD/MUL
   * dst a b, LT dst a b, JZ cond target, JMP target, INC dst step, CMD id args, FN dst id args,
   * RET var.
   */
  static final int RET = 0, ADD = 0x1FFF, MUL = 0x3FFF, SET = 0xFFFF, LT = 0xAFFF, LIT = 65542, LOCAL = 65543, INC = 65538;
  static final int CMD = 65549, FN = 65550, JMP = 65551, JZ = 65552;
  static final int GOLD = 150, THRESHOLD = 133;

  BattleScreen game;
  BattleMap battle;

  /** Midlet.run as after startApp: fonts, resources, the title (once per test JVM). */
  @BeforeClass
  public static void startPhone() {
    Phone.start();
    if (Midlet.instance == null) {
      new Midlet();
    }
    if (Midlet.fontSmall != null) {
      return;
    }
    Midlet.stats = new SaveStorage();
    Midlet.instance.gameCanvas = new GameCanvas();
    GameSettings.applyScreenSize(240, 320);
    Midlet.instance.scene = new TitleScreen();
    Midlet.instance.run();
  }

  /** The tutorial battle, loaded and shown as New game does it. */
  @Before
  public void startTutorial() throws Exception {
    Field random = Midlet.class.getDeclaredField("random");
    random.setAccessible(true);
    // A fixed seed, so the battle's random choices and the turn counts asserted below repeat on
    // every run.
    random.set(null, new Random(1));
    game = new BattleScreen(GameCanvas.buildInitialData());
    GameCanvas.instance.setScreen(game);
    battle = game.battle;
  }

  /** The program (globals as type/id pairs; blocks as {id, return flag, n, type/id pairs, code}) becomes the battle's script. */
  ScriptRunner load(int[] globals, int[][] blocks) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The count is in ints: two for each type/id pair.
    out.writeShort(globals.length);
    for (int i = 0; i < globals.length; i++) {
      out.writeInt(globals[i]);
    }
    // The table holds id/offset pairs, so its count is two ints per block.
    out.writeShort(blocks.length * 2);
    int offset = 0;
    for (int i = 0; i < blocks.length; i++) {
      out.writeInt(blocks[i][0]);
      // Offsets are in ints from the start of the code area. For example, a first block of 11 ints
      // puts the second at 11.
      out.writeInt(offset);
      offset += blocks[i].length;
    }
    // The total length of the code area, in ints.
    out.writeInt(offset);
    for (int i = 0; i < blocks.length; i++) {
      for (int j = 0; j < blocks[i].length; j++) {
        out.writeInt(blocks[i][j]);
      }
    }
    // This replaces the level's own script. Block 1 already runs here, which is why gold is 1
    // right after load.
    return battle.aiController = new ScriptRunner(battle, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
  }

  static Object field(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  /** Block n writes n (or what its parameters give) to the gold when the battle fires event n. */
  @Test
  public void theBattleRunsEachEventBlockWhenItsEventComes() throws Exception {
    // Block 3 copies its first parameter into global 101. Block 4 then writes 100 × global 101 +
    // its second parameter, so x = 5, y = 8 gives 508.
    int[][] blocks = {
        {1, -1, 0, LIT, 100, 1, CMD, GOLD, 100, RET, 0},
        {2, -1, 0, LIT, 100, 2, CMD, GOLD, 100, RET, 0},
        {8, -1, 0, LIT, 100, 8, CMD, THRESHOLD, 100, RET, 0},
        {6, -1, 0, LIT, 100, 6, CMD, GOLD, 100, RET, 0},
        {7, -1, 0, LIT, 100, 7, CMD, GOLD, 100, RET, 0},
        {3, -1, 3, INT, 205, INT, 206, UNIT, 207, SET, 101, 205, RET, 0},
        {4, -1, 3, INT, 208, INT, 209, UNIT, 210, LIT, 100, 100, MUL, 100, 101, 100, ADD, 100, 100, 209,
            CMD, GOLD, 100, RET, 0},
        {10, -1, 0, LIT, 100, 10, CMD, GOLD, 100, RET, 0},
        {11, -1, 1, BUILDING, 200, FN, 100, 158, 200, CMD, GOLD, 100, RET, 0},
        {12, -1, 2, UNIT, 201, UNIT, 202, FN, 100, 119, 202, CMD, GOLD, 100, RET, 0},
        {13, -1, 1, INT, 203, CMD, GOLD, 203, RET, 0},
        {14, -1, 1, INT, 204, LIT, 100, 140, ADD, 100, 100, 204, CMD, GOLD, 100, RET, 0}};
    ScriptRunner runner = load(new int[] {INT, 100, INT, 101}, blocks);
    assertEquals("1 on load", 1, game.gold);
    runner.triggerUpdate();
    assertEquals("2 at start", 2, game.gold);
    battle.update(0, (short) 0, (short) 0);
    assertEquals("8 every frame", 8, battle.retryThreshold);
    // -2 marks an open dialog; consumeKey answers it.
    game.dialogState = -2;
    game.consumeKey(1);
    assertEquals("6 on the dialog's answer", 6, game.gold);
    game.consumeKey(8192);
    assertEquals("7 on the other answer", 7, game.gold);
    game.pendingState = 12;
    game.update();
    // Block 13 writes its parameter unchanged, so gold equals the 12 set in pendingState.
    assertEquals("13 with the battle-menu code", 12, game.gold);
    battle.toggles.beginPlayerTurn(battle);
    // Block 14 adds 140 to its parameter: 141 means turn 1.
    assertEquals("14 with the turn count", 141, game.gold);
    Commander walker = battle.selectedUnit;
    battle.toggles.healEnabled = false;
    int x = walker.tileX, y = walker.tileY - 1;
    // One tile up. The loop runs at most 500 frames until the commander is on the tile and back in
    // state 0.
    walker.pathPlan = battle.findPath(walker, x, y, false);
    walker.tryMove();
    for (int i = 0; i < 500 && (walker.tileY != y || walker.state != 0); i++) {
      game.update();
    }
    assertEquals("3 with the cell the commander steps to, then 4 with the cell it reached", x * 100 + y, game.gold);
    Vector pages = new Vector();
    pages.addElement("result");
    BattleScreen.showResult(pages, false);
    GameCanvas.instance.currentScreen.handleKey(1);
    assertEquals("10 when the result screen closes", 10, game.gold);
    Commander shooter = (Commander) battle.placedUnits.elementAt(0);
    battle.applyDamage(6, 7, 1000, shooter, (byte) 0, shooter);
    assertEquals("11 with the crate destroyed at (6, 7)", 6, game.gold);
    Item enemy = (Item) battle.buildings.elementAt(0);
    battle.applyDamage(enemy.tileX, enemy.tileY, 1000, shooter, (byte) 0, shooter);
    assertEquals("12 with the victim", enemy.tileX, game.gold);
  }

  /** The shipped tutorial script: the victory comes as turn 6 starts and not before (key 0 ends a turn, FIRE closes a dialog). */
  @Test
  public void theTutorialIsWonWhenTurnSixStarts() throws Exception {
    for (int turn = 0; turn <= 6; turn++) {
      boolean enemyPhase = turn == 0;
      // Stops once the enemy phase has passed and the player's turn is back with no dialog open;
      // 5000 frames at most.
      for (int i = 0; i < 5000 && !(enemyPhase && battle.toggles.isPlayerTurn() && game.dialogState != -2); i++) {
        game.update();
        enemyPhase |= battle.toggles.enemyTurn;
        if (game.dialogState == -2) {
          GameCanvas.instance.currentScreen.handleKey(1);
        }
      }
      // isWaiting is private and read by reflection. It must turn true only at turn 6.
      assertEquals("won at turn " + turn, Boolean.valueOf(turn == 6), field(game, "isWaiting"));
      if (turn < 6) {
        assertTrue(game.handleKey(512));
      }
    }
  }

  /**
   * Message (mission string 0), spawn, tile change, a timed projectile (function 288, six arguments)
   * and a function reading the battle on load; victory at start. A misread instruction loops, hence the time limit.
   */
  @Test(timeout = 20000)
  public void theCommandsChangeTheBattle() throws Exception {
    int[] globals = {INT, 100, INT, 101, INT, 102, INT, 103, INT, 104, STRING, 105, UNIT, 106, TILE, 107, BOOL, 108,
        INT, 109, INT, 110, PROJECTILE, 111, ACTOR, 112};
    // FN 111 288 takes six arguments: 109, 110, 104, 101, 112 and 106. A wrong count shifts every
    // later instruction.
    int[][] blocks = {
        {1, -1, 0, LIT, 101, 7, LIT, 102, 10, LIT, 103, -1, LIT, 104, 1,
            FN, 105, 71, 100, CMD, 72, 105, 105, 105, 105,
            FN, 106, 56, FN, 108, 57, 101, 102, 106, 104,
            FN, 107, 43, 101, 102, CMD, 44, 107, 100, 103,
            LIT, 109, 300, LIT, 110, 420, FN, 111, 288, 109, 110, 104, 101, 112, 106,
            FN, 100, 99, CMD, GOLD, 100, RET, 0},
        {2, -1, 0, CMD, 41, RET, 0}};
    int enemies = battle.buildings.size();
    load(globals, blocks);
    assertEquals("the dialog is open", -2, game.dialogState);
    assertEquals("with mission string 0", "258.67.0", field(game, "messageTitle"));
    assertTrue("an enemy stands on (7, 10)", battle.tiles[7][10].occupant instanceof Item);
    assertEquals(enemies + 1, battle.buildings.size());
    assertEquals("the floor of (7, 10) is gone", (short) -1, field(battle.tiles[7][10], "pendingTopFrame"));
    assertEquals("fn 99 counts the commanders", battle.placedUnits.size(), game.gold);
    Projectile timed = (Projectile) battle.floatingLabels.lastElement();
    assertEquals("fn 288 puts a projectile on (7, 10), sent by the enemy there", battle.tiles[7][10].occupant, timed.owner);
    // Block 2 runs on triggerUpdate; its command 41 wins the mission and closes the dialog.
    battle.aiController.triggerUpdate();
    assertEquals("the mission is won", Boolean.TRUE, field(game, "isWaiting"));
    assertEquals(-1, game.dialogState);
  }

  /**
   * Block 20 (returns its local 300 = parameter + 5) is called from block 1: its local 100 hides the
   * global 100 only while it runs, and its parameter is a copy. A loop adds 1..4 through jumps.
   */
  @Test
  public void blocksCallEachOtherWithTheirOwnFrames() throws Exception {
    // Block 20 has return flag 1 and one INT parameter, 301. LOCAL 100 and LOCAL 300 exist only in
    // its frame. It returns 10 + 5 = 15, and the caller's global 103 = 7 + 10 = 17 is unchanged by
    // the local writes.
    int[][] blocks = {
        {1, -1, 0, LIT, 100, 7, LIT, 101, 10, FN, 102, 20, 101, ADD, 103, 100, 101, CMD, THRESHOLD, 103,
            CMD, GOLD, 102, RET, 0},
        {20, 1, 1, INT, 301, LOCAL, 100, LOCAL, 300, LIT, 100, 5, ADD, 300, 301, 100, LIT, 301, 99, RET, 300}};
    load(new int[] {INT, 100, INT, 101, INT, 102, INT, 103}, blocks);
    assertEquals("the call returns 10 + 5", 15, game.gold);
    assertEquals("the caller's 100 and 101 are unchanged", 17, battle.retryThreshold);

    // Jump targets index the block's own ints, header included: 15 is the LT and 31 the CMD. The
    // loop adds 1 + 2 + 3 + 4 = 10 while 101 < 5.
    int[][] loop = {
        {1, -1, 0, LIT, 100, 0, LIT, 101, 1, LIT, 102, 5, LIT, 104, 1,
            LT, 103, 101, 102, JZ, 103, 31, ADD, 100, 100, 101, INC, 101, 104, JMP, 15,
            CMD, GOLD, 100, RET, 0}};
    load(new int[] {INT, 100, INT, 101, INT, 102, BOOL, 103, INT, 104}, loop);
    assertEquals(10, game.gold);
  }

  /** An id that no block has is a built-in; a block with a built-in's number hides that built-in. */
  @Test
  public void aBlockHidesTheBuiltInOfItsNumber() throws Exception {
    battle.retryThreshold = 5;
    int[][] blocks = {
        {1, -1, 0, LIT, 100, 42, CMD, THRESHOLD, 100, RET, 0},
        {THRESHOLD, -1, 1, INT, 300, CMD, GOLD, 300, RET, 0}};
    load(new int[] {INT, 100}, blocks);
    assertEquals("block 133 ran and called the built-in 150", 42, game.gold);
    assertEquals("the built-in 133 did not run", 5, battle.retryThreshold);
  }
}
