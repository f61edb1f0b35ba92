import java.io.DataInputStream;
import java.io.IOException;

/**
 * One structure type of resource 544 (walls, buildings, gates, objectives): footprint, hit
 * points, destruction chain, cover and passage flags, damage resistances and the sprite parts
 * drawn from the map's part sheets ({@code BattleMap.unitImages}).
 */
final class StructureType {
  /** Type id; structures in level maps refer to it. */
  int id;
  /** Strings id of the name shown under the cursor. */
  int labelIndex;
  /** Category: 7 = special (movable chain). */
  byte kind;
  /** 0 = the whole cell is the hit box, else a round one. */
  int hitShape;
  /** Which cells in front hide the structure (1..7, else the default rim). */
  int shape;
  /** Footprint in cells, up and left of the anchor cell. */
  int width, height;
  /** 0 = blocks whole cells, else radius of the round obstacle in map pixels. */
  int radius;
  /** Non-zero: a round obstacle that lines can pass beside. */
  int cover;
  /** Hit points of this stage. */
  int cost;
  /** Type the structure turns into when destroyed, -1 = none. */
  int nextId;
  boolean chained, dropsItem, linkable, playsSound, isGate, solid, lowCover, highCover;
  boolean passableH, passableV, solidSide, solidTop, isTall, isDecoration;
  private boolean primary, secondary;
  /** Percent of damage absorbed per damage group (see group). */
  private byte[] resistance;
  /** Percent factor of the AI damage estimate per damage group; 0 = use the plain formula. */
  private byte[] estimate;
  int partCount;
  byte[] partImage, partTransform;
  short[] partSrcX, partSrcY, partW, partH, partOffsetX, partOffsetY;

  /**
   * Reads one record: u16 id, u16 label, u8 kind, hitShape, shape, width, height, radius, cover,
   * u16 hit points, s16 next id, u16 flag bits (in field order chained..isDecoration, primary,
   * secondary), 8 resistance and 8 estimate percents, u8 part count and per part u8 sheet,
   * s16 srcX, srcY, w, h, offsetX, offsetY, u8 transform.
   */
  StructureType(DataInputStream in) throws IOException {
    id = in.readUnsignedShort();
    labelIndex = in.readUnsignedShort();
    // Signed, unlike the other single-byte fields.
    kind = in.readByte();
    hitShape = in.readUnsignedByte();
    shape = in.readUnsignedByte();
    width = in.readUnsignedByte();
    height = in.readUnsignedByte();
    radius = in.readUnsignedByte();
    cover = in.readUnsignedByte();
    cost = in.readUnsignedShort();
    // Signed, so that 0xFFFF reads as -1, which marks no next stage.
    nextId = in.readShort();
    // Bit 0 is chained, through bit 15 for secondary; 0x0021 sets chained and solid.
    int f = in.readUnsignedShort();
    chained = (f & 1) != 0;
    dropsItem = (f & 2) != 0;
    linkable = (f & 4) != 0;
    playsSound = (f & 8) != 0;
    isGate = (f & 0x10) != 0;
    solid = (f & 0x20) != 0;
    lowCover = (f & 0x40) != 0;
    highCover = (f & 0x80) != 0;
    passableH = (f & 0x100) != 0;
    passableV = (f & 0x200) != 0;
    solidSide = (f & 0x400) != 0;
    solidTop = (f & 0x800) != 0;
    isTall = (f & 0x1000) != 0;
    isDecoration = (f & 0x2000) != 0;
    primary = (f & 0x4000) != 0;
    secondary = (f & 0x8000) != 0;
    // Eight entries each, one per damage group 0..7 that group returns.
    resistance = new byte[8];
    in.readFully(resistance);
    estimate = new byte[8];
    in.readFully(estimate);
    // At most 255 parts. Every part array gets this length before any part is read.
    partCount = in.readUnsignedByte();
    partImage = new byte[partCount];
    partTransform = new byte[partCount];
    partSrcX = new short[partCount];
    partSrcY = new short[partCount];
    partW = new short[partCount];
    partH = new short[partCount];
    partOffsetX = new short[partCount];
    partOffsetY = new short[partCount];
    for (int i = 0; i < partCount; i++) {
      // Per part, the order is sheet, source rectangle, offset, and the transform last.
      partImage[i] = in.readByte();
      partSrcX[i] = in.readShort();
      partSrcY[i] = in.readShort();
      partW[i] = in.readShort();
      partH[i] = in.readShort();
      partOffsetX[i] = in.readShort();
      partOffsetY[i] = in.readShort();
      partTransform[i] = in.readByte();
    }
  }

  /**
   * Damage group of a damage type, the pairs the unit resistances share (BattleUnit
   * getDamageModifier): 1-4, 5-6, 7-8, 11, 16-17, 18-19, 21-22, 25; -1 for the others.
   */
  private static int group(byte type) {
    // Types 5 and 6 share group 1, so one resistance byte covers both.
    switch (type) {
      case 1: case 2: case 3: case 4: return 0;
      case 5: case 6: return 1;
      case 7: case 8: return 2;
      case 11: return 3;
      case 16: case 17: return 4;
      case 18: case 19: return 5;
      case 21: case 22: return 6;
      case 25: return 7;
      default: return -1;
    }
  }

  /** Fraction 0..1 of damage of this type that the structure absorbs. */
  double getRatio(byte type) {
    int g = group(type);
    // A signed byte, so percents run -128..127. 25 gives 0.25, and a type without a group gives 0.
    return g < 0 ? 0.0 : resistance[g] / 100.0;
  }

  /** Factor on the AI's damage estimate for this type; 0 = use the plain formula. */
  double damageMultiplier(byte type) {
    int g = group(type);
    // 50 gives a factor of 0.5. A type without a group gives 0, the plain formula.
    return g < 0 ? 0.0 : estimate[g] / 100.0;
  }

  /** Enemy spawner or objective: blocks victory and produces enemies. */
  boolean isPrimary() {
    return primary;
  }

  /** Other objective (locks upgrades while it stands). */
  boolean isSecondary() {
    return secondary;
  }
}
