/** Battle HUD state the map reads: the targeting flag and the screen shown over the map. */
final class Hud {
  /** True while a target is picked: the map hides its cell cursor and marks the enemies. */
  static boolean targetingMode;
  /** Drawn instead of the map while {@code toggles.overlayShown} is set. */
  static BaseScreen overlay;
}
