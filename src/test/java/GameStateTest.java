import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Trade and production in the campaign, as the shop and the production menu drive GameState. */
public class GameStateTest {
  private GameState state;
  private ContractScreen globe;

  @BeforeClass
  public static void startPhone() throws Exception {
    ContractScreenTest.startPhone();
  }

  @Before
  public void newCampaign() {
    // Both singletons are dropped so openGlobe builds a new campaign; otherwise stock and money
    // from an earlier test would carry over and the exact sums asserted below would drift.
    GameState.instance = null;
    ItemRegistry.instance = null;
    globe = ContractScreenTest.openGlobe(new ContractScreen());
    state = GameState.instance;
    // Every money assertion counts from exactly 50000, so a new campaign must start with no money
    // of its own.
    state.money.apply(50000);
  }

  /** Opens the trade dialog of the shop (command 1 buy, 2 sell) and confirms it. */
  private static void trade(Piece piece, int command) {
    CampaignListScreen shop = new CampaignListScreen((byte) 1);
    GameCanvas.instance.showScreen(shop);
    shop.onCommandData((byte) command, piece);
    ItemScreen dialog = (ItemScreen) GameCanvas.instance.currentScreen;
    dialog.onCommand((byte) 0);
    dialog.consumeKey(1);
  }

  /** Focuses the row of piece in a campaign list and fires it; returns the screen on top. */
  private static BaseScreen choose(CampaignListScreen list, Piece piece) {
    for (int i = 0; i < list.components.size(); i++) {
      // Rows are matched by identity. There is no break, so the last match wins; if nothing
      // matches, the earlier selection stays and key 1 fires that row instead.
      if (((ItemRow) list.components.elementAt(i)).action.data == piece) {
        list.setSelection(i);
      }
    }
    list.handleKey(1);
    return GameCanvas.instance.currentScreen;
  }

  /** The hangar as the globe opens it (command 7): the hull's upgrade screen, with unit slot 0's list on top. */
  private UpgradeScreen openUnitSlot(Equipment hull) {
    globe.onCommand((byte) 7);
    UpgradeScreen upgrade = (UpgradeScreen) choose((CampaignListScreen) GameCanvas.instance.currentScreen, hull);
    // Index 3 is the entry for unit slot 0; the tests read unitSlots[0], so the index and the slot
    // must move together.
    upgrade.setSelection(3);
    upgrade.handleKey(1);
    return upgrade;
  }

  /** The shop as the globe opens it: a row's popup, its trade dialog raised to x3 and confirmed. */
  @Test
  public void aQuantityOfThreeBuysThreeAtThreeTimesThePrice() {
    globe.onCommand((byte) 1);
    Piece hull = ItemRegistry.instance.getItem('6');
    choose((CampaignListScreen) GameCanvas.instance.currentScreen, hull).handleKey(1);
    ItemScreen trade = (ItemScreen) GameCanvas.instance.currentScreen;
    // A frame passes before the first key, as the game loop does for a new screen.
    trade.update();
    // Each of the two presses raises the quantity by one, from 1 to 3.
    trade.handleKey(131072);
    trade.handleKey(131072);
    trade.handleKey(1);
    // The dialog's key leaves another screen on top; both answers are needed before stock and
    // money change.
    GameCanvas.instance.currentScreen.handleKey(1);
    assertEquals(3, hull.value);
    assertEquals(50000 - 3 * hull.buyPrice, state.money.value);
  }

  /** Hiring with less money than the price is refused as the shop refuses: nothing changes. */
  @Test
  public void aHireWithTooLittleMoneyChangesNothing() {
    globe.onCommand((byte) 2);
    Equipment hired = (Equipment) ItemRegistry.instance.getItemsByGroup((byte) 0).elementAt(0);
    int price = ((Effect) hired.group.effects().elementAt(0)).needed;
    // This leaves exactly price - 1. For a price of 3000: 50000 - 2999 = 47001 is consumed, and
    // 2999 remains.
    state.money.consume(state.money.value - (price - 1));
    int owned = state.ownedItems.size();
    choose((CampaignListScreen) GameCanvas.instance.currentScreen, hired);
    assertEquals(price - 1, state.money.value);
    assertEquals(owned, state.ownedItems.size());
    // The refused hire stays on offer in the registry.
    assertTrue(ItemRegistry.instance.slots.contains(hired));
  }

  /** The hangar: a unit slot's candidate with none in stock is refused, and the slot keeps its piece. */
  @Test
  public void fittingAPieceNotInStockChangesNothing() {
    Equipment owned = (Equipment) ItemRegistry.instance.getItemsByGroup((byte) 2).elementAt(0);
    openUnitSlot(owned);
    Piece fitted = owned.stats.unitSlots[0];
    // Element 1, not 0, so the candidate differs from the fitted piece, as the next line checks.
    Piece none = (Piece) ItemRegistry.instance.getItemsByGroup((byte) 3).elementAt(1);
    assertTrue(none != fitted);
    assertEquals(0, none.value);
    choose((CampaignListScreen) GameCanvas.instance.currentScreen, none).handleKey(1);
    assertEquals(0, none.value);
    assertTrue(owned.stats.unitSlots[0] == fitted);
  }

  /** The hangar: a unit slot emptied from its list, then emptied again, stays empty with its piece back in stock once. */
  @Test
  public void emptyingAnEmptyUnitSlotChangesNothing() {
    Equipment owned = (Equipment) ItemRegistry.instance.getItemsByGroup((byte) 2).elementAt(0);
    UpgradeScreen upgrade = openUnitSlot(owned);
    Piece fitted = owned.stats.unitSlots[0];
    int stock = fitted.value;
    CampaignListScreen list = (CampaignListScreen) GameCanvas.instance.currentScreen;
    // The last row of the slot's list empties the slot and returns to the upgrade screen.
    list.setSelection(list.components.size() - 1);
    list.handleKey(1);
    assertTrue(GameCanvas.instance.currentScreen == upgrade);
    // A second emptying of the same slot, straight through GameState with no piece. The stock may
    // rise only once, hence stock + 1.
    state.onCommandData((byte) 5, null);
    assertTrue(owned.stats.unitSlots[0] == null);
    assertEquals(stock + 1, fitted.value);
  }

  @Test
  public void aPurchaseAndASaleChangeMoneyAndStock() {
    Piece hull = ItemRegistry.instance.getItem('6');
    trade(hull, 1);
    assertEquals(50000 - hull.buyPrice, state.money.value);
    assertEquals(1, hull.value);
    // The threshold follows the stock on both the purchase and the sale.
    assertEquals(1, hull.threshold);
    trade(hull, 2);
    assertEquals(50000, state.money.value);
    assertEquals(0, hull.value);
    assertEquals(0, hull.threshold);
  }

  @Test
  public void aResearchQueueCompletesAndIsReported() {
    Piece research = ItemRegistry.instance.getItem('\n');
    new EventNode(state, (byte) 0, research).dispatch();
    // The queue is paid when it is dispatched, not when it completes.
    assertEquals(50000 - 20000, state.money.value);
    // At 240 minutes the research is not yet done and one minute more completes it, so its time is
    // 241 minutes.
    state.advanceMinutes(240);
    assertEquals(0, research.value);
    state.advanceMinutes(1);
    assertEquals(1, research.value);
    assertEquals(0, state.queues.size());
    assertTrue(GameCanvas.instance.currentScreen instanceof MessageCommand);
  }

  /**
   * Row 0 is paid at once; row 1 fills minute by minute, the time from item '\0' and the goods
   * from free stock, which the queue reserves until the row completes.
   */
  @Test
  public void theQueueReservesStockAndFillsRowOneMinuteByMinute() {
    Piece research = ItemRegistry.instance.getItem('\2');
    Piece part = ItemRegistry.instance.getItem('+');
    state.onCommandData((byte) 0, research);
    assertEquals(2, research.status);
    EffectGroup queue = (EffectGroup) state.queues.elementAt(0);
    // After 200 minutes row 0 reads filled 120 and the research is not yet done.
    state.advanceMinutes(200);
    assertEquals(0, research.value);
    assertEquals(120, ((Effect) queue.effects().elementAt(0)).filled);
    // One free part appears. The next minute the queue takes it, so the threshold drops to 0 while
    // the stock keeps it until the row completes.
    part.apply(1);
    state.advanceMinutes(1);
    assertEquals(0, part.threshold);
    assertEquals(1, part.value);
    state.advanceMinutes(1);
    assertEquals(1, research.value);
    assertEquals(0, part.value);
  }
}
