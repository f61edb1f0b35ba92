/*
 * Reads numbered resources packed into bank files on the classpath: an id's bits above the low
 * eight pick the bank, the low eight the entry. selectBank sets the shared current bank, file and
 * offset table, reading each bank's table once into offsetCache, and must run before readBytes
 * uses them; openStream and loadImage wrap the bytes readBytes returns.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

    private static int currentBank;
    private static final String[] bankNames;

    static {
        bankNames = new String[]{"/0.bin", "/1.bin", "/2.bin", "/3.bin", "/4.bin",
                "/5.bin", "/6.bin"};
        offsetCache = new int[bankNames.length][];
    }

    public static String[] textBankNames = {"/1.bin"};
    private static int[] currentOffsets;
    private static final int[][] offsetCache;
    private static String currentResource = bankNames[0];

    private static void selectBank(int bankId) {
        // 1290 (0x50A) gives bank 5, entry 10; any bank number other than 1 to 6 maps to bank 0.
        switch ((bankId & ~0xFF) >> 8) {
            case 1:
                String prevTextBank = bankNames[1];
                // Bank 1 takes the chosen text file, textBankNames[textBank-1]; its cached table
                // is dropped when the file changes so the offsets are reread.
                bankNames[1] = textBankNames[GameSettings.textBank - 1];
                currentBank = 1;
                if (!prevTextBank.equals(bankNames[1])) {
                    offsetCache[currentBank] = null;
                }
                break;
            case 2:
                currentBank = 2;
                break;
            case 3:
                currentBank = 3;
                break;
            case 4:
                currentBank = 4;
                break;
            case 5:
                currentBank = 5;
                break;
            case 6:
                currentBank = 6;
                break;
            default:
                currentBank = 0;
                break;
        }
        currentResource = bankNames[currentBank];
        currentOffsets = offsetCache[currentBank];
        if (currentOffsets == null) {
            try {
                DataInputStream stream = new DataInputStream(ResourceLoader.class.
                        getResourceAsStream(currentResource));
                int i = stream.readInt();
                currentOffsets = new int[i];
                // The header is a count and that many ints, so stored offsets are relative to its
                // end: count 3 means a 16-byte header and a stored 0 becomes 16. A failed read
                // leaves the cache slot null for a retry.
                int j = (i << 2) + 4;
                for (int k = 0; k < i; k++) {
                    currentOffsets[k] = (stream.readInt() + j);
                }
                offsetCache[currentBank] = currentOffsets;
                stream.close();
            } catch (Exception ex) {
            }
        }
    }

    public static InputStream openStream(int index) {
        selectBank(index);
        byte[] data = readBytes(index);
        return new ByteArrayInputStream(data);
    }

    public static byte[] readBytes(int index) {
        selectBank(index);
        int entryIndex = (index & 0xFF);
        byte[] data = new byte[1];
        try {
            DataInputStream stream = new DataInputStream(ResourceLoader.class.getResourceAsStream(currentResource));
            // Length is the gap to the next offset: offsets 16 and 40 give 24 bytes at 16. On
            // failure the last array assigned is returned, a single byte if the offset lookup
            // fails.
            int length = (currentOffsets[(entryIndex + 1)] - currentOffsets[entryIndex]);
            int offset = currentOffsets[entryIndex];
            data = new byte[length];
            stream.skipBytes(offset);
            stream.readFully(data);
            stream.close();
        } catch (Exception ex) {
        }
        return data;
    }

    public static Image loadImage(int index) {
        selectBank(index);
        Image result = null;
        try {
            byte[] bytes = readBytes(index);
            result = Image.createImage(bytes, 0, bytes.length);
        } catch (Exception ex) {
        }
        return result;
    }
}
