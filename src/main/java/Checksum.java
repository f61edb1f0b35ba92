/**
 * Integrity check over two of the MIDlet's application properties. TileDef passes their values
 * joined and adds the result to the record count of /n.dat, so it must be 0 for intact
 * properties: it is the CRC-32 of the first half of the bytes minus that of the second half,
 * 0 when both values agree and non-zero when one of them was changed.
 */
final class Checksum {
  private Checksum() {
  }

  static int compute(byte[] data) {
    // For an odd length the second half takes the extra byte: 7 bytes split into 3 and 4.
    int half = data.length / 2;
    byte[] first = new byte[half];
    byte[] second = new byte[data.length - half];
    System.arraycopy(data, 0, first, 0, half);
    System.arraycopy(data, half, second, 0, second.length);
    return Crc.checksum(first) - Crc.checksum(second);
  }
}
