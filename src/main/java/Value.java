import java.util.Vector;

/**
 * A script variable: a type code, the variable id and the payload. Types: 0 frame marker, 1 int,
 * 2 building, 3 tile, 4 bool, 5 unit, 6 map, 7 string, 8 turret, 9 projectile, 10 actor,
 * 11 vector. Ints and bools have their own slots; every other type lives in objectValue.
 */
final class Value {
  byte type;
  int id;
  Object objectValue;
  int intValue;
  boolean boolValue;

  /** A bool takes its value from intVal (non-zero is true), as Stack.push passes it. */
  Value(byte type, int id, Object objectValue, int intValue) {
    this.type = type;
    this.id = id;
    this.objectValue = objectValue;
    this.intValue = intValue;
    this.boolValue = intValue != 0;
  }

  static Value marker() { return new Value((byte) 0, 0, null, 0); }
  static Value ofInt(int id, int v) { return new Value((byte) 1, id, null, v); }
  static Value ofBuilding(int id, Building b) { return new Value((byte) 2, id, b, 0); }
  static Value ofTile(int id) { return new Value((byte) 3, id, null, 0); }
  /**
   * Starts false, because intVal is 0.
   */
  static Value ofBool(int id) { return new Value((byte) 4, id, null, 0); }
  static Value ofUnit(int id, BattleUnit u) { return new Value((byte) 5, id, u, 0); }
  static Value ofMap(int id) { return new Value((byte) 6, id, null, 0); }
  /**
   * Starts with text rather than null, so getString and equalsValue on a fresh string have a value
   * to work on.
   */
  static Value ofString(int id) { return new Value((byte) 7, id, "", 0); }
  static Value ofTurret(int id) { return new Value((byte) 8, id, null, 0); }
  static Value ofProjectile(int id) { return new Value((byte) 9, id, null, 0); }
  static Value ofActor(int id, Actor a) { return new Value((byte) 10, id, a, 0); }
  static Value ofVector(int id) { return new Value((byte) 11, id, null, 0); }

  int getInt() { return intValue; }
  boolean getBool() { return boolValue; }
  /** An int gives its decimal text, so the add opcode can join strings and numbers. */
  String getString() { return type == 1 ? String.valueOf(intValue) : (String) objectValue; }
  Actor getActor() { return (Actor) objectValue; }
  BattleUnit getUnit() { return (BattleUnit) objectValue; }
  Building getBuilding() { return (Building) objectValue; }
  Tile getTile() { return (Tile) objectValue; }
  Turret getTurret() { return (Turret) objectValue; }
  Vector getVector() { return (Vector) objectValue; }

  void setInt(int v) { intValue = v; }
  void set(boolean v) { boolValue = v; }
  void set(Object o) { objectValue = o; }

  /** Ints and bools compare by value, strings by text, everything else by identity. */
  boolean equalsValue(Value other) {
    // Only this variable's type picks the rule; the type of other is not compared.
    switch (type) {
      case 1: return intValue == other.intValue;
      case 4: return boolValue == other.boolValue;
      case 7: return objectValue.equals(other.objectValue);
      default: return objectValue == other.objectValue;
    }
  }

  /** Copies the payload of src into this variable; type and id stay. */
  void assign(Value src) {
    objectValue = src.objectValue;
    intValue = src.intValue;
    boolValue = src.boolValue;
  }

  /** A new variable with this type and payload under the id newId. */
  Value copyAs(int newId) {
    Value v = new Value(type, newId, objectValue, intValue);
    // The constructor derives the bool from intValue, so a bool changed by set(boolean) has to be
    // copied separately.
    v.boolValue = boolValue;
    return v;
  }

  /** Makes dst a copy of this variable under the id newId. */
  void copyInto(int newId, Value dst) {
    // Unlike assign, this takes the type too.
    dst.type = type;
    dst.id = newId;
    dst.assign(this);
  }

  /**
   * Reads a licence key as typed on the keypad, in decimal digits: data[0] is all but the low
   * byte (a 16-bit hash above an 8-bit check), data[1] the low byte (two nibbles). Text that is
   * not a number gives -1, which no check accepts.
   */
  static long[] unpack(String key) {
    long v;
    try {
      // A leading sign is accepted. A number beyond the long range also gives -1.
      v = Long.parseLong(key);
    } catch (NumberFormatException e) {
      v = -1;
    }
    // 70000 gives {273, 112}, since 273 * 256 + 112 = 70000. -1 gives {-1, 255}, as the shift
    // keeps the sign.
    return new long[] {v >> 8, v & 255};
  }
}
