/**
 * The standard CRC-32 of PNG chunks (polynomial 0xEDB88320, reflected, start and final XOR
 * 0xFFFFFFFF). Callers pass chunk type followed by chunk data, as the chunk CRC covers both.
 */
final class Crc {
  private static int[] table;

  private Crc() {
  }

  /** CRC-32 of the whole array; "IEND" gives 0xAE426082. */
  static int checksum(byte[] data) {
    // Built on first use: one entry per byte value.
    if (table == null) {
      int[] t = new int[256];
      for (int n = 0; n < 256; n++) {
        int c = n;
        for (int k = 0; k < 8; k++) {
          c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
        }
        t[n] = c;
      }
      table = t;
    }
    int crc = 0xFFFFFFFF;
    for (int i = 0; i < data.length; i++) {
      // data[i] is sign-extended, but the & 0xFF after the XOR keeps only the low byte, so
      // negative bytes index correctly.
      crc = table[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
    }
    return crc ^ 0xFFFFFFFF;
  }
}
