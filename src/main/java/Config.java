/**
 * The music player of the canvas: its volume level in percent (GameSettings.volume * 20) and
 * whether it plays. No music resource is loaded anywhere in the game, so it keeps the state
 * only.
 */
final class Config {
  /** Set to 24 when a battle has loaded. */
  static int frameDelay;
  /** Set to 15 when the campaign map has loaded. */
  static int interval;

  /**
   * Percent, as GameSettings.volume * 20: volume 3 gives 60.
   */
  int level;
  boolean playing;

  void play() {
    playing = true;
  }

  void stop() {
    playing = false;
  }

  void setLevel(int level) {
    this.level = level;
  }
}
