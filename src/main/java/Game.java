/**
 * The running session: the phone profiles Menu lists and the flags the battle reads
 * (bit 0 set: the paid battle actions cost gold). Midlet.startApp creates it.
 */
final class Game {
  static Game session;

  PhoneProfile[] profiles;
  int flags;

  Game() {
    session = this;
  }

  /**
   * Called once the resources are loaded. No profile source exists in this build, so
   * profiles stays null and Menu shows no buttons.
   */
  static void init() {
  }
}
