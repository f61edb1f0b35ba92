/**
 * One entry of a price or requirement row: `needed` units of registry item `symbol`,
 * of which `filled` are supplied so far.
 */
public final class Effect {
  public char symbol;
  public int needed;
  public int filled;

  public Effect(char symbol, int needed, int filled) {
    this.symbol = symbol;
    this.needed = needed;
    this.filled = filled;
  }

  /** @return the registry item this entry draws on */
  public Piece piece() {
    // Looked up on every call; nothing is cached here.
    return ItemRegistry.instance.getItem(symbol);
  }
}
