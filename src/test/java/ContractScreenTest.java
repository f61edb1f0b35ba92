import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The campaign globe as the player uses it: clock, contracts, briefing, debrief, saves, top-up. */
public class ContractScreenTest {
  /** Sets up the phone, the resources, a 240x320 screen and the fonts (one sheet for all). */
  @BeforeClass
  public static void startPhone() throws Exception {
    Phone.start();
    // If another test class has already made the Midlet, it is reused.
    if (Midlet.instance == null) {
      new Midlet();
    }
    Midlet.stats = new SaveStorage();
    new Game();
    new GameCanvas();
    GameCanvas.instance.loadResources();
    GameSettings.applyScreenSize(240, 320);
    TileDef.loadTiles();
    BitmapFont font = new BitmapFont(1281, "0123456789$-+\u03b1%/\u221e", 4, 10, GameSettings.encodedTextC);
    // Every static BitmapFont field of Midlet gets this one font, so every screen draws with the
    // same sheet. setAccessible reaches private fields, and set(null, ...) holds only because the
    // fields are static.
    Field[] fields = Midlet.class.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      if (fields[i].getType() == BitmapFont.class) {
        fields[i].setAccessible(true);
        fields[i].set(null, font);
      }
    }
  }

  /** A new campaign: no state, no saved records. */
  @Before
  public void newCampaign() {
    // Dropping the singletons makes the next ContractScreen start a campaign from nothing.
    GameState.instance = null;
    ItemRegistry.instance = null;
    // Records 1 to 12 are removed so no save from an earlier test is loaded or resumed.
    for (int slot = 1; slot <= 12; slot++) {
      Midlet.stats.remove(slot);
    }
  }

  static ContractScreen openGlobe(ContractScreen screen) {
    GameCanvas.instance.showScreen(screen);
    return screen;
  }

  /** Lets the game clock run one minute per frame. */
  private static void frames(ContractScreen screen, int n) {
    for (int i = 0; i < n; i++) {
      // A last update one millisecond in the past makes every update due.
      GameState.instance.updateMillis = System.currentTimeMillis() - 1;
      screen.update();
    }
  }

  private static ShapeNode spawn(ContractScreen screen, int kind) {
    // Spawning reads the kind from flags. Flags go back to 0 afterwards, so the kind is not left
    // there for the rest of the test.
    GameState.instance.flags = (short) kind;
    GameState.instance.spawnSprite();
    GameState.instance.flags = 0;
    // The spawned node is the one appended last.
    return (ShapeNode) screen.nodes.lastElement();
  }

  @Test
  public void aContractSpawnsOnTheClockAndExpiresAsAStrike() {
    ContractScreen screen = openGlobe(new ContractScreen());
    GameState state = GameState.instance;
    // the story opens the spawning of kind 2 (command 9 starts the spawn clock)
    state.flags = 2;
    state.onCommand((byte) 9);
    frames(screen, 3);
    // Three minutes after the start, so the clock starts at 23:32.
    assertEquals(23, state.hour);
    assertEquals(35, state.minute);
    assertEquals(1, screen.nodes.size());
    ShapeNode node = (ShapeNode) screen.nodes.elementAt(0);
    assertEquals(2, node.location);
    assertEquals(0, state.mode);
    state.flags = 0;
    // Nine days is 12960 minutes, past the contract's life. The node leaves the globe and mode
    // becomes 1.
    state.advanceMinutes(9 * 24 * 60);
    assertTrue(screen.nodes.indexOf(node) == -1);
    assertEquals(1, state.mode);
  }

  @Test
  public void theKeysPauseSpeedUpAndSelectTheNextContract() {
    ContractScreen screen = openGlobe(new ContractScreen());
    ShapeNode node = spawn(screen, 2);
    screen.handleKey(512);
    // Key 512 pauses, so the interval is 0. Key 2048 then sets it to 10.
    assertEquals(0, GameState.instance.tickInterval);
    frames(screen, 1);
    screen.handleKey(2048);
    assertEquals(10, GameState.instance.tickInterval);
    screen.handleKey(1024);
    frames(screen, 40);
    screen.handleKey(1);
    assertTrue(screen.pendingNode == node);
    assertTrue(GameCanvas.instance.currentScreen instanceof MessageCommand);
  }

  @Test
  public void acceptingAContractWritesRecordOneAndOpensItsBattle() {
    ContractScreen screen = openGlobe(new ContractScreen());
    // the story's opening contract (series 10: map 8), spawned before the story opens any enemy kind
    GameState.instance.cycleIndex = 10;
    ShapeNode node = spawn(screen, 1);
    // the next contract is selected; Return opens it, turns the briefing's pages and accepts
    screen.handleKey(1024);
    frames(screen, 40);
    screen.handleKey(1);
    assertTrue(screen.pendingNode == node);
    // At most ten Return presses. A briefing that never accepts fails the test instead of looping
    // forever.
    for (int i = 0; i < 10 && GameCanvas.instance.nextScreen == null; i++) {
      GameCanvas.instance.currentScreen.handleKey(1);
    }
    assertNotNull(Midlet.stats.load((byte) 1));
    BattleScreen battle = (BattleScreen) GameCanvas.instance.nextScreen;
    // Entering the battle loads its map, so the column count can be checked.
    battle.enter();
    assertEquals(22, battle.battle.mapColumns);
    // Cleared here so the next check sees only what opening the globe queues.
    GameCanvas.instance.nextScreen = null;
    // a battle left unfinished is resumed from record 1
    openGlobe(new ContractScreen());
    // Record 1 is still present, so the globe queues the battle again.
    assertTrue(GameCanvas.instance.nextScreen instanceof BattleScreen);
    GameCanvas.instance.nextScreen = null;
  }

  /**
   * The ContractScreen constructor reads these elements in this order: won, pickups, kind, a
   * vector, a char array, then the money.
   */
  private static Vector battleResult(boolean won, int kind, Vector pickups) {
    Vector result = new Vector();
    result.addElement(new Boolean(won));
    result.addElement(pickups);
    result.addElement(new Integer(kind));
    result.addElement(new Vector());
    result.addElement(new char[] {3, 1, 4, 2});
    result.addElement(new Integer(10000));
    return result;
  }

  @Test
  public void theDebriefPaysTheRewardOfTheKindWithItsBonuses() {
    Vector pickups = new Vector();
    pickups.addElement(new Piece('/'));
    openGlobe(new ContractScreen(battleResult(true, 4, pickups)));
    // 50000 for kind 4, 3 x 10000 for the pickup, 2 x 10000 for the enemy spawns destroyed
    assertEquals(10000 + 50000 + 30000 + 20000, GameState.instance.money.value);
    GameState.instance = null;
    ItemRegistry.instance = null;
    openGlobe(new ContractScreen(battleResult(false, 16, new Vector())));
    // A lost battle adds nothing to the 10000.
    assertEquals(10000, GameState.instance.money.value);
    assertEquals(1, GameState.instance.mode);
  }

  @Test
  public void aSlotSavedAndLoadedGivesTheSameCampaign() {
    ContractScreen screen = openGlobe(new ContractScreen());
    GameState state = GameState.instance;
    ShapeNode node = spawn(screen, 16);
    // The clock moves on 95 minutes and the money changes, so the load has values of its own to
    // restore.
    state.advanceMinutes(95);
    state.money.apply(1234);
    int money = state.money.value;
    // the save menu over the campaign: the second slot (7)
    SlotScreen slots = new SlotScreen(true);
    GameCanvas.instance.showScreen(slots);
    slots.handleKey(32768);
    slots.handleKey(1);
    assertTrue(GameCanvas.instance.currentScreen == screen);
    // The summary for slot 7 is read from record 8, as the autosave of slot 5 is read from record
    // 6.
    String summary = ContractScreen.formatContractDate(Midlet.stats.load((byte) 8));
    assertTrue(summary, summary.startsWith("\u0414\u043e\u0433\u043e\u0432\u043e\u0440 N01-001\r"));
    // Dropping the state makes the load build a new campaign.
    GameState.instance = null;
    ItemRegistry.instance = null;
    // the load menu over the title: an empty slot loads nothing, a saved one opens the campaign
    slots = new SlotScreen(false);
    // The menu is laid out but not shown, so its choice arrives as nextScreen.
    slots.layout();
    slots.handleKey(1);
    // The first slot is empty, so nothing is queued.
    assertTrue(GameCanvas.instance.nextScreen == null);
    slots.handleKey(32768);
    slots.handleKey(1);
    ContractScreen loaded = openGlobe((ContractScreen) GameCanvas.instance.nextScreen);
    GameCanvas.instance.nextScreen = null;
    GameState again = GameState.instance;
    assertTrue(again != state);
    // Date and time are compared as one string, so a failure shows every field.
    assertEquals(state.day + "." + state.month + "." + state.year + " " + state.hour + ":" + state.minute,
        again.day + "." + again.month + "." + again.year + " " + again.hour + ":" + again.minute);
    assertEquals(money, again.money.value);
    assertEquals(state.ownedItems.size(), again.ownedItems.size());
    assertEquals(1, loaded.nodes.size());
    ShapeNode back = (ShapeNode) loaded.nodes.elementAt(0);
    assertEquals(node.id, back.id);
    assertEquals(node.timestamp, back.timestamp);
  }

  /** With every counter pair taken by other campaigns, a new campaign's autosave (slot 5) numbers its save. */
  @Test
  public void aFifthCampaignsAutosaveIsNumbered() {
    // Record 5 is removed before each autosave, so each of the five counts as a new campaign. The
    // fifth gets number 05.
    for (int campaign = 0; campaign < 5; campaign++) {
      Midlet.stats.remove(5);
      GameState.instance = null;
      ItemRegistry.instance = null;
      openGlobe(new ContractScreen()).onCommandData((byte) 27, new Byte((byte) 5));
    }
    String summary = ContractScreen.formatContractDate(Midlet.stats.load((byte) 6));
    assertTrue(summary, summary.startsWith("\u0414\u043e\u0433\u043e\u0432\u043e\u0440 N05-001\r"));
  }

  /** A campaign saved while the story waits for the menu shows that story message once when loaded. */
  @Test
  public void aSlotLoadedInTheStoryShowsItsMessageOnce() throws Exception {
    ContractScreen screen = openGlobe(new ContractScreen());
    // The phase is set through reflection, since the field cannot be reached from here.
    Field phase = ContractScreen.class.getDeclaredField("phase");
    phase.setAccessible(true);
    phase.setByte(screen, (byte) 2);
    screen.onCommandData((byte) 27, new Byte((byte) 9));
    GameState.instance = null;
    ItemRegistry.instance = null;
    // Command 1 with slot 9 loads that slot, as the load menu would.
    GameCanvas.instance.onCommandData((byte) 1, new Byte((byte) 9));
    ContractScreen loaded = openGlobe((ContractScreen) GameCanvas.instance.nextScreen);
    GameCanvas.instance.nextScreen = null;
    // Each message is dismissed with Return. Ending back on the globe within ten presses shows the
    // message is not repeated.
    for (int i = 0; i < 10 && GameCanvas.instance.currentScreen instanceof MessageCommand; i++) {
      GameCanvas.instance.currentScreen.handleKey(1);
    }
    assertTrue(GameCanvas.instance.currentScreen == loaded);
  }

  /** A tap picks the contract drawn nearest to it: the node's position through the scene Transform. */
  @Test
  public void aTapPicksTheContractUnderIt() {
    ContractScreen screen = openGlobe(new ContractScreen());
    GameCanvas.pointerUsed = true;
    screen.enablePointer();
    // A second contract on the globe, so the pick has to choose by position.
    spawn(screen, 2);
    ShapeNode node = spawn(screen, 2);
    // the globe unturned at zoom 90 (scale 0.95); the node in front, right of and above the centre
    javax.microedition.m3g.Transform place = new javax.microedition.m3g.Transform();
    place.postTranslate(0.3F, 0.2F, 0.93F);
    node.setTransform(place);
    frames(screen, 30);
    // (120, 160) is the centre of the 240x320 screen. These numbers put the tap at (137, 149).
    int x = 120 + (int) (0.95F * 0.3F * 120 / (2.679492F * 0.75F));
    int y = 160 - (int) (0.95F * 0.2F * 160 / 2.679492F);
    screen.onPointerPressed(x, y);
    screen.onPointerReleased(x, y);
    // After the tap, Return opens the picked contract and sets pendingNode.
    screen.handleKey(1);
    assertTrue(screen.pendingNode == node);
  }

  /** Hidden (an incoming call) on a phone not touched yet, the globe has no touch buttons to let go of. */
  @Test
  public void theGlobeHidesWithoutTouchButtons() {
    GameCanvas.pointerUsed = false;
    ContractScreen screen = openGlobe(new ContractScreen());
    // Hiding must neither change the screen nor fail when no touch buttons were ever made.
    screen.hideNotify();
    assertTrue(GameCanvas.instance.currentScreen == screen);
  }

  /** Left soft key: the radial menu; key 1 opens the shop, with its help message the first time only. */
  @Test
  public void theRadialMenuOpensItsItemsWithAOneTimeHelp() {
    ContractScreen screen = openGlobe(new ContractScreen());
    screen.handleKey(4096);
    GameCanvas.instance.currentScreen.handleKey(32);
    assertTrue(GameCanvas.instance.currentScreen instanceof MessageCommand);
    // Command 0 closes the help message and opens the shop panel.
    GameCanvas.instance.onCommand((byte) 0);
    assertTrue(GameCanvas.instance.currentScreen instanceof CampaignListScreen);
    // the right soft key closes the panel, then the menu
    GameCanvas.instance.currentScreen.handleKey(8192);
    assertTrue(GameCanvas.instance.currentScreen instanceof CommandMenu);
    GameCanvas.instance.currentScreen.handleKey(8192);
    assertTrue(GameCanvas.instance.currentScreen == screen);
    // The second time, the shop opens at once, with no help message.
    screen.handleKey(4096);
    GameCanvas.instance.currentScreen.handleKey(32);
    assertTrue(GameCanvas.instance.currentScreen instanceof CampaignListScreen);
  }

  /** Story mission 1's debrief: its messages, then the screen the story goes on to. */
  private static BaseScreen debriefOfStoryMissionOne(ContractScreen screen) {
    screen.onCommandData((byte) 11, new Character('\u0011'));
    while (GameCanvas.instance.currentScreen instanceof MessageCommand) {
      GameCanvas.instance.currentScreen.handleKey(1);
    }
    return GameCanvas.instance.currentScreen;
  }

  /** A key that fails the licence screen's checks leaves the production row out and ends the story at the licence screen. */
  @Test
  public void aKeyThatFailsTheChecksLeavesTheFullVersionShut() {
    GameSettings.profileName = "";
    MainMenu licence = new MainMenu(true, false, null);
    GameCanvas.instance.showScreen(licence);
    licence.handleKey(32);
    licence.handleKey(4096);
    // The key failed the checks, so no name is stored.
    assertEquals("", GameSettings.profileName);
    GameCanvas.instance.onCommand((byte) 0);
    ContractScreen screen = openGlobe(new ContractScreen());
    screen.onCommandData((byte) 12, new Character('\u0016'));
    screen.handleKey(4096);
    CommandMenu menu = (CommandMenu) GameCanvas.instance.currentScreen;
    // Key 2 on the menu selects nothing here: the menu stays, because the production row is
    // missing.
    menu.handleKey(2);
    assertTrue(GameCanvas.instance.currentScreen == menu);
    GameCanvas.instance.onCommand((byte) 0);
    assertTrue(debriefOfStoryMissionOne(screen) instanceof MainMenu);
    // The story ending at the licence screen still writes the autosave record 5.
    assertNotNull(Midlet.stats.load((byte) 5));
  }

  /** With a stored key (the test stands for a licensed player) the debrief goes on to story mission 2 and production opens. */
  @Test
  public void withAStoredKeyTheStoryGoesOnAndProductionIsOffered() {
    // With "1" stored as the key, the debrief continues instead of leaving for the licence screen.
    GameSettings.profileName = "1";
    ContractScreen screen = openGlobe(new ContractScreen());
    assertTrue(debriefOfStoryMissionOne(screen) == screen);
    assertEquals(7, GameState.instance.level);
    screen.handleKey(4096);
    GameCanvas.instance.currentScreen.handleKey(2);
    GameCanvas.instance.onCommand((byte) 0);
    assertTrue(GameCanvas.instance.currentScreen instanceof MenuScreen);
    // GameSettings is static, so the key is cleared for the tests that follow.
    GameSettings.profileName = "";
  }
}
