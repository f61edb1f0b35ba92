import javax.microedition.lcdui.Graphics;

/**
 * Money top-up screen: shows the money at hand and, when an action needs more, the sum it needs.
 * FIRE or the left soft key offers the top-up through a payment profile (the Menu of
 * Game.session's PhoneProfiles); the right soft key closes the screen. Choosing a profile sends the
 * request to the payment service; money reaches the listener (command 113 with an Integer) only
 * for a completed payment.
 */
public final class AmountScreen extends BaseScreen implements NetworkCallback {
  private final String current;
  private final String required;
  private final NetworkCallback listener;

  public AmountScreen(int current, int required, NetworkCallback listener) {
    this.current = BattleScreen.formatMoney(current);
    // Null when the money at hand already covers the sum, and then only the current amount is
    // drawn.
    this.required = required > current ? BattleScreen.formatMoney(required) : null;
    this.listener = listener;
  }

  protected void paint(Graphics g) {
    int cx = screenWidth() >> 1;
    int cy = screenHeight() >> 1;
    Midlet.fontDigits.drawText(g, this.current, cx, cy, Graphics.HCENTER | Graphics.BOTTOM);
    if (this.required != null) {
      Midlet.fontSmallFrame.drawText(g, this.required, cx, cy + 4, Graphics.HCENTER);
    }
  }

  public boolean handleKey(int key) {
    switch (key) {
      case 1:
      case 4096:
        GameCanvas.instance.showScreen(new Menu(this, true));
        return true;
      case 8192:
        GameCanvas.instance.onCommand((byte) 0);
        return true;
      default:
        // Every other key is consumed too, so the canvas never opens its own menu over this
        // screen.
        return true;
    }
  }

  public void onCommand(byte code) {
  }

  /** Menu reports the chosen profile as (0, Byte index); a paid request credits the listener. */
  public void onCommandData(byte code, Object data) {
    // Without data, the call falls through to onCommand, which does nothing here.
    if (data == null) {
      onCommand(code);
      return;
    }
    // The Byte is an index into the session's profiles. A result of zero or below credits the
    // listener nothing.
    int paid = PaymentService.request(Game.session.profiles[((Byte) data).byteValue()]);
    if (paid > 0) {
      listener.onCommandData((byte) 113, new Integer(paid));
    }
  }
}
