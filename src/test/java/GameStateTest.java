import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Trade and production in the campaign, as the shop and the production menu drive GameState. */
public class GameStateTest {
  private GameState state;

  @BeforeClass
  public static void startPhone() throws Exception {
    ContractScreenTest.startPhone();
  }

  @Before
  public void newCampaign() {
    GameState.instance = null;
    ItemRegistry.instance = null;
    ContractScreenTest.openGlobe(new ContractScreen());
    state = GameState.instance;
    state.productionQueue.apply(50000);
  }

  /** Opens the trade dialog of the shop (command 1 buy, 2 sell) and confirms it. */
  private static void trade(Piece piece, int command) {
    Options2 shop = new Options2((byte) 1);
    GameCanvas.instance.showScreen(shop);
    shop.onCommandData((byte) command, piece);
    ItemScreen dialog = (ItemScreen) GameCanvas.instance.currentScreen;
    dialog.onCommand((byte) 0);
    dialog.consumeKey(1);
  }

  @Test
  public void aPurchaseAndASaleChangeMoneyAndStock() {
    Piece hull = ItemRegistry.instance.getItem('6');
    trade(hull, 1);
    assertEquals(50000 - hull.row, state.productionQueue.value);
    assertEquals(1, hull.value);
    assertEquals(1, hull.threshold);
    trade(hull, 2);
    assertEquals(50000, state.productionQueue.value);
    assertEquals(0, hull.value);
    assertEquals(0, hull.threshold);
  }

  @Test
  public void aResearchQueueCompletesAndIsReported() {
    Piece research = ItemRegistry.instance.getItem('\n');
    new EventNode(state, (byte) 0, research).dispatch();
    assertEquals(50000 - 20000, state.productionQueue.value);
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
    state.advanceMinutes(200);
    assertEquals(0, research.value);
    assertEquals(120, ((Effect) queue.effects().elementAt(0)).filled);
    part.apply(1);
    state.advanceMinutes(1);
    assertEquals(0, part.threshold);
    assertEquals(1, part.value);
    state.advanceMinutes(1);
    assertEquals(1, research.value);
    assertEquals(0, part.value);
  }
}
