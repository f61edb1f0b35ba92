import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

/**
 * One registry item: a resource, a collectible, a perk, a battle pickup or (as Equipment) a unit.
 * Money is item '\u0001', the game minute is item '\0'.
 */
public class Piece {
  /** Registry index (below 91); 0x1000 marks owned Equipment. */
  public char symbol;
  /** 0 unlimited while threshold != 0, 1 and 3 stock with reservations, 2 rate per minute, 6 equipment. */
  public byte state;
  /** 0 collectible or research, 4 perk whose symbol becomes a battle flag. */
  public byte kind;
  /** 2 once production of this piece has started. */
  public byte status;
  /** Amount owned. */
  public int value;
  /** Free (unreserved) stock, -1 for unlimited; the chosen quantity in trade dialogs. */
  public int threshold;
  /** Buy price per unit. */
  public int buyPrice;
  /** Sell price per unit. */
  public int sellPrice;
  /** Icon or look code for ImageCache. */
  public int index;
  /** Display name. */
  public String label;
  /** Production recipe, or the one-row price list of equipment for hire or in the archive. */
  public EffectGroup group;
  /** Running queues that hold reservations of this piece. */
  public Vector groups = new Vector();
  public char[] slots;
  public int level;

  /**
   * @param price unit price; the record holds one price, so buying and selling use the same one
   */
  public Piece(char symbol, byte state, byte kind, int price, String label, EffectGroup group,
      char[] slots, int index, int level) {
    this.symbol = symbol;
    this.state = state;
    this.kind = kind;
    buyPrice = sellPrice = price;
    this.label = label;
    this.group = group;
    this.slots = slots;
    this.index = index;
    this.level = level;
    if (group != null) {
      group.owner = this;
    }
  }

  /** A single unit of the registry item with this symbol (achievement rewards). */
  public Piece(char symbol) {
    this.symbol = symbol;
    value = 1;
  }

  public byte getState() {
    return status;
  }

  /** Spends n; the free stock follows unless it is unlimited. */
  public void consume(int n) {
    value -= n;
    if (threshold != -1) {
      threshold -= n;
    }
  }

  /** Adds n; the free stock follows unless it is unlimited. */
  public void apply(int n) {
    value += n;
    if (threshold != -1) {
      threshold += n;
    }
  }

  public void write(DataOutput out) throws IOException {
    out.writeInt(value);
    out.writeInt(threshold);
    out.writeByte(status);
  }

  public void read(DataInput in) throws IOException {
    value = in.readInt();
    threshold = in.readInt();
    status = in.readByte();
  }

  /** Drops the links to the recipe and the queues. */
  public void detach() {
    group = null;
    groups.removeAllElements();
  }

  /** Nothing to rebuild for a plain piece. */
  public void refresh() {
  }
}
