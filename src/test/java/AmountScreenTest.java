/*
 * Opens the campaign globe, sends command 22 to reach the top-up screen and fire to reach the
 * profile menu, then checks that choosing a profile leaves the money unchanged, while a result
 * delivered with PaymentService.answer set to 100000 adds exactly that amount.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The money top-up from the campaign's radial menu (item 8), through the payment profile menu. */
public class AmountScreenTest {
  @BeforeClass
  public static void startPhone() throws Exception {
    ContractScreenTest.startPhone();
  }

  @Test
  public void theTopUpAnswersUnpaidAndOnlyAPaidAnswerAddsMoney() {
    GameState.instance = null;
    ItemRegistry.instance = null;
    ContractScreen globe = ContractScreenTest.openGlobe(new ContractScreen());
    int money = GameState.instance.money.value;
    globe.onCommand((byte) 22);
    AmountScreen topUp = (AmountScreen) GameCanvas.instance.currentScreen;
    topUp.handleKey(1);
    Menu profiles = (Menu) GameCanvas.instance.currentScreen;
    profiles.onCommand((byte) 0);
    assertEquals(money, GameState.instance.money.value);
    PaymentService.answer = 100000;
    try {
      topUp.onCommandData((byte) 0, new Byte((byte) 0));
    } finally {
      // Restored in finally so that later tests run with answer 0 even if the call throws.
      PaymentService.answer = 0;
    }
    assertEquals(money + 100000, GameState.instance.money.value);
  }
}
