/**
 * A list kept in chunks of chunkSize elements. ScriptRunner shrinks it by setting chunkCount and
 * lastChunkSize directly, so size() is always (chunkCount - 1) * chunkSize + lastChunkSize and
 * an empty list has one chunk holding nothing.
 */
final class Stack {
  public int chunkSize;
  public int chunkCount = 1;
  public int lastChunkSize;
  private Object[][] chunks = new Object[4][];

  Stack(int chunkSize) {
    this.chunkSize = chunkSize;
  }

  int size() { return (chunkCount - 1) * chunkSize + lastChunkSize; }
  boolean isEmpty() { return size() == 0; }
  /**
   * i must be below size(). Entry i sits in chunk i / chunkSize at slot i % chunkSize; chunkSize 8
   * and i 19 give chunk 2, slot 3.
   */
  Object get(int i) { return chunks[i / chunkSize][i % chunkSize]; }
  /**
   * The chunk arrays and their old entries stay; add overwrites them.
   */
  void clear() { chunkCount = 1; lastChunkSize = 0; }

  /** Index of o by identity, or -1. */
  int indexOf(Object o) {
    int n = size();
    for (int i = 0; i < n; i++) {
      if (get(i) == o) {
        return i;
      }
    }
    return -1;
  }

  void add(Object o) {
    if (lastChunkSize == chunkSize) {
      // Every slot of the table is used, so it doubles (4 to 8) and keeps the chunks made so far.
      if (chunkCount == chunks.length) {
        Object[][] c = new Object[chunkCount * 2][];
        System.arraycopy(chunks, 0, c, 0, chunkCount);
        chunks = c;
      }
      chunkCount++;
      lastChunkSize = 0;
    }
    // After clear or a shrink the chunk may already exist, and it is reused.
    if (chunks[chunkCount - 1] == null) {
      chunks[chunkCount - 1] = new Object[chunkSize];
    }
    chunks[chunkCount - 1][lastChunkSize++] = o;
  }

  /** Appends a new Value; for a bool (type 4) intVal 1 or 0 gives the value. */
  void push(byte type, int id, Object obj, int intVal) {
    add(new Value(type, id, obj, intVal));
  }

  /** For a list of tiles: takes each tile's coverage back to 0, marks it for redraw, empties the list. */
  void flush(BattleMap map) {
    flushWithLevel(map, (byte) 0);
    clear();
  }

  /**
   * For a list of tiles: sets each tile's coverage level (low two flag bits) and marks it for redraw;
   * a tile in coverage is explored from then on.
   */
  void flushWithLevel(BattleMap map, byte level) {
    int n = size();
    for (int i = 0; i < n; i++) {
      Tile t = (Tile) get(i);
      // Level 0 leaves an explored tile explored.
      if (level != 0) {
        t.setVisible();
      }
      t.setRotation(level);
      map.markDirty(t.tileX, t.tileY);
    }
  }
}
