/**
 * The running session: the phone profiles Menu lists and the flags the battle reads
 * (bit 0 set: the paid battle actions cost gold). Midlet.startApp creates it.
 */
final class Game {
  static Game session;

  PhoneProfile[] profiles;
  int flags;

  /** The profiles come from the payment service. */
  Game() {
    // Set first, so Game.session is already this instance while PaymentService.profiles runs.
    session = this;
    profiles = PaymentService.profiles();
  }

  /** Called once the resources are loaded; nothing more to prepare. */
  static void init() {
  }
}
