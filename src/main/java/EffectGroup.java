import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

/**
 * A recipe or a running production queue: rows (Vectors of Effect) worked through in order.
 * Row 0 is the price paid up front, row 1 the requirements supplied minute by minute.
 */
public final class EffectGroup extends Vector {
  /** The piece produced. */
  public Piece owner;
  /** Current row. */
  public int cursor;
  /** Runs left. */
  public int remaining;
  public int amount;
  /** Receives amount once when the queue finishes, or null. */
  public Piece onFinish;
  /** Told onCommand(1) when a run finishes. */
  NetworkCallback listener;

  public EffectGroup() {
  }

  public EffectGroup(Vector row0, Vector row1) {
    addElement(row0);
    addElement(row1);
  }

  /** @return the current row */
  public Vector effects() {
    return (Vector) elementAt(cursor);
  }

  public void clear() {
    removeAllElements();
  }

  public void setListener(NetworkCallback listener) {
    this.listener = listener;
  }

  public void write(DataOutput out) throws IOException {
    int n = size();
    out.writeInt(n);
    for (int i = 0; i < n; i++) {
      Vector row = (Vector) elementAt(i);
      out.writeInt(row.size());
      for (int j = 0; j < row.size(); j++) {
        Effect e = (Effect) row.elementAt(j);
        out.writeChar(e.symbol);
        out.writeInt(e.needed);
        out.writeInt(e.filled);
      }
    }
    out.writeInt(cursor);
    out.writeInt(remaining);
    out.writeInt(amount);
    // owner must be set before writing; a null owner throws here.
    out.writeChar(owner.symbol);
    out.writeChar(onFinish != null ? onFinish.symbol : '\uffff');
  }

  /** Reads what write wrote and books the reservations of the current row on its pieces again. */
  public void read(DataInput in) throws IOException {
    // Rows are appended to any already present, so read into an empty group.
    int n = in.readInt();
    for (int i = 0; i < n; i++) {
      Vector row = new Vector();
      for (int j = in.readInt(); j > 0; j--) {
        row.addElement(new Effect(in.readChar(), in.readInt(), in.readInt()));
      }
      addElement(row);
    }
    cursor = in.readInt();
    remaining = in.readInt();
    amount = in.readInt();
    owner = ItemRegistry.instance.getItem(in.readChar());
    char c = in.readChar();
    onFinish = c != '\uffff' ? ItemRegistry.instance.getItem(c) : null;
    // Only the current row is booked again, and cursor must point at a row that was read.
    Vector row = effects();
    for (int j = 0; j < row.size(); j++) {
      Effect e = (Effect) row.elementAt(j);
      Piece p = e.piece();
      // The group is added once per qualifying entry, with no check for an earlier booking.
      if (e.filled > 0 && (p.state == 1 || p.state == 3) && p.threshold != -1) {
        p.groups.addElement(this);
      }
    }
  }
}
