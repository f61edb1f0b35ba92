/**
 * Hash seeds of the licence-key checks: Midlet.cancelName folds its deviceId hash from the
 * primary seed, Midlet.checkKeyC from the other one. Each seed is fixed, so a check gives the
 * same answer every time it runs.
 */
final class Seed {
  private static final long PRIMARY = 0x5DEECE66DL;
  private static final long SECONDARY = 0x9E3779B9L;

  private Seed() {
  }

  /**
   * This returns a constant, not a sequence: true gives PRIMARY, false SECONDARY.
   */
  static long next(boolean primary) {
    return primary ? PRIMARY : SECONDARY;
  }
}
