/**
 * Integrity check over the MIDlet's application properties. TileDef adds the result to the
 * record count of /n.dat, so it must be 0 for the intact properties: it is their CRC-32, and
 * any other bytes give a non-zero term that breaks the tile list.
 */
final class Checksum {
  private Checksum() {
  }

  static int compute(byte[] data) {
    return Crc.checksum(data);
  }
}
