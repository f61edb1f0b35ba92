/*
 * Builds random equipment pieces that carry a Commander with raised stats and a name drawn from
 * word lists in a text resource. The no-argument constructor picks a group from 6 to 9 for both
 * the name (describe) and the look code (codeForGroup, through lookupIndex), then copies the
 * piece's label, index and symbol into stats. write and read save and restore value and stats, and
 * read copies those identity fields back from the restored stats. assignSlots fills
 * stats.unitSlots 0 to 2 with weighted random picks from ItemRegistry groups 3, 4 and 5.
 */
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

public final class Equipment extends Piece {

    /**
     * Mirrors this piece's label, index and symbol; detach sets it to null, and write, read and
     * assignSlots all dereference it.
     */
    public Commander stats;

    public int level;

    /**
     * Static scratch slot, needed because the group drawn inside the super argument list can only
     * be kept in the instance after super returns; it is meaningful only straight after
     * construction.
     */
    private static byte drawnGroup;

    /**
     * Group used by lookupIndex, so the look code and the name come from the same group.
     */
    private byte lookGroup;

    /**
     * ItemRegistry.getItemsByGroup(6) detaches and removes an archived piece once this is nonzero
     * and not later than the game date; 0 means it never expires.
     */
    public long expiryTime;

    public Equipment() {
        // The static drawnGroup is assigned before super runs and this piece keeps it in lookGroup,
        // so the name and any later lookupIndex call share one random group from 6 to 9.
        super('\u1000', (byte) 6, (byte) 0,
                1, describe(drawnGroup = (byte) Midlet.randomInt(6, 9)), null, null, 0, 0);
        lookGroup = drawnGroup;
        // All three stats start at 1 before three upgradeStat calls, each with a random argument.
        stats = new Commander();
        stats.powerLevel = 1;
        stats.speedLevel = 1;
        stats.skillLevel = 1;
        for (int i = 0; i < 3; i++) {
            stats.upgradeStat(Midlet.randomInt(1, 3));
        }
        // Runs after super, so stats gets the label, index and symbol the Piece constructor set.
        stats.label = label;
        stats.extraData = index;
        stats.symbol = symbol;
    }

    /**
     * @param symbol item symbol, stored with 0x1000 set
     */
    public Equipment(char symbol) {
        this();
        // Setting 0x1000 moves the symbol into the range ItemRegistry.getItem searches among owned
        // items, e.g. 'A' (0x41) becomes 0x1041.
        this.symbol = stats.symbol = (char)(symbol | 0x1000);
    }

    public final void detach() {
        stats = null;
        super.detach();
    }

    /**
     * @param group piece group
     * @return piece name built from a random prefix and suffix word, or null
     */
    public static String describe(byte group) {
        String[] names = Midlet.loadLinesResource();

        int index = group - 1 << 1;
        String prefix = names[index];
        String suffix = names[index + 1];

        String prefixPart = extractWord(prefix);
        String suffixPart = extractWord(suffix);

        StringBuffer result = new StringBuffer();
        // Non-empty parts are joined with one space; if both are empty or null the result is null
        // rather than "".
        if (prefixPart!=null && !prefixPart.equals("")) {
            result.append(prefixPart);
        }
        if (suffixPart!=null && !suffixPart.equals("")) {
            if (result.length() != 0) {
                result.append(' ');
            }
            result.append(suffixPart);
        }

        if (result.length() != 0) {
            return result.toString();
        }
        return null;
    }

    /**
     * Picks a random space-separated word
     * @param line
     * @return the chosen word, or null for an empty line
     */
    private static String extractWord(String line) {
        if (line!=null && !line.equals("")) {
            boolean atStart = true;
            int wordCount = 0;
            int lineLength = line.length();
            // First pass counts words as runs of non-space characters, so "  red  blue" counts 2
            // whatever the spacing.
            for (int i = 0; i < lineLength; i++) {
                if (line.charAt(i) == ' ') {
                    atStart = true;
                } else if (atStart) {
                    atStart = false;
                    wordCount++;
                }
            }
            int lucky = Midlet.randomInt(0, wordCount - 1);
            boolean atStart2 = true;
            int startPos = 0;
            int endPos = line.length();
            int counter = 0;

            // Second pass: startPos is set where the chosen word starts, and the first space after
            // it ends the word because counter has already passed it; e.g. "red blue green" with
            // lucky 1 gives start 4, end 8, "blue". A last word keeps endPos at the line length.
            for (int i = 0; i < endPos; i++) {
                if (line.charAt(i) == ' ') {
                    atStart2 = true;
                    if (counter - 1 == lucky) {
                        endPos = i;
                        break;
                    }
                } else if (atStart2) {
                    atStart2 = false;
                    if (counter == lucky) {
                        startPos = i;
                    }
                    counter++;
                }
            }
            return line.substring(startPos, endPos);
        }
        return null;
    }

    /**
     * @return lookup index
     */
    public final int lookupIndex() {
        // The code is recomputed on each call, and for groups above 5 the random parts are drawn
        // again, so two calls can differ.
        return codeForGroup(lookGroup);
    }

    /**
     * @param group piece group
     * @return look code, randomized for groups above 5
     */
    public static int codeForGroup(byte group) {
        // Groups not listed (0, negative, above 9) keep this base code with no low bits.
        int code = 0x06000000;

        switch (group) {
            case 1: code = 0x0600000A; break;
            case 2: code = 0x06000008;
                break;
            case 3:
                code = 0x06000006;
                break;
            case 4: code = 0x06000009; break;
            case 5: code = 0x06000007; break;
            case 6:
                    switch (Midlet.randomInt(0, 2)) {
                        case 0: code = 0x06000001; break;
                        case 1: code = 0x06000004; break;
                        case 2: code = 0x06000005; break;
                        default: break;
                    }
                break;
            case 7:
                code = (0x06000000 | Midlet.randomInt(4, 5));
                break;
            case 8: code = 0x06000002; break;
            case 9: code = 0x06000003; break;
            default: break;
        }

        switch (group) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            // Every group outside 1 to 5 gets three random fields ORed in at bits 4, 12 and 20;
            // draws of 3, 1 and 2 add 0x30, 0x1000 and 0x200000.
            default: code = code
                    | Midlet.randomInt(0, 4) << 4
                    | Midlet.randomInt(0, 4) << 12
                    | Midlet.randomInt(0, 2) << 20;
                break;
        }
        return code;
    }

    public final void write(DataOutput stream) throws IOException {
        // The order, value then stats, is what read expects.
        stream.writeInt(value);
        stats.save(stream);
    }

    public final void read(DataInput stream) throws IOException {
        // value and threshold both take the stored int; the identity fields are then copied back
        // from the loaded stats so the piece matches them.
        value = threshold = stream.readInt();
        stats.load(stream);
        index = stats.extraData;
        label = stats.label;
        symbol = stats.symbol;
    }

    /**
     * Fills the commander's unit slots with randomly weighted items
     * @param eq equipment
     */
    public static void assignSlots(Equipment eq) {
        // Writes indices 0 to 2 of this array, so it needs at least three entries.
        Piece[] slots = eq.stats.unitSlots;
        Vector candidates = ItemRegistry.instance.getItemsByGroup((byte) 4);
        Vector lucky = new Vector();
        int size = candidates.size();

        // Weighting by duplicates: '9' three copies, '?', '@' and 'B' one each, 'C' four; with all
        // present 'C' wins 4 of 10 draws. Only items getItemsByGroup(4) returns (state 1) count.
        for (int i = 0; i < size; i++) {
        	Piece piece;
            switch ((piece = (Piece) candidates.elementAt(i)).symbol) {
                case '9':
                    for (int j = 0; j < 3; j++) {
                        lucky.addElement(piece);
                    }
                    break;
                case '?':
                case '@':
                case 'B':
                    for (int j = 0; j <= 0; j++) {
                        lucky.addElement(piece);
                    }
                    break;
                case 'C':
                    for (int j = 0; j < 4; j++) {
                        lucky.addElement(piece);
                    }
                    break;
                default:
                    break;
            }
        }

        Piece result = null;
        if (!lucky.isEmpty()) {
            result = (Piece)lucky.elementAt(Midlet.randomInt(0, lucky.size() - 1));
        }

        // Stays null when no candidate matched.
        slots[1] = result;

        candidates = ItemRegistry.instance.getItemsByGroup((byte) 5);
        lucky = new Vector();
        size = candidates.size();

        for (int i = 0; i < size; i++) {
        	Piece piece;
            switch ((piece = (Piece) candidates.elementAt(i)).symbol) {
                // '6' gets four copies and 'E' one, so with both present '6' wins 4 of 5 draws.
                case '6':
                    for (int j = 0; j < 4; j++) {
                        lucky.addElement(piece);
                    }
                    break;
                case 'E':
                    for (int j = 0; j <= 0; j++) {
                        lucky.addElement(piece);
                    }
                    break;
                default:
                    break;
            }
        }

        result = null;
        if (!lucky.isEmpty()) {
            result = (Piece)lucky.elementAt(Midlet.randomInt(0, lucky.size() - 1));
        }

        slots[2] = result;

        candidates = ItemRegistry.instance.getItemsByGroup((byte) 3);
        lucky = new Vector();
        size = candidates.size();

        for (int i = 0; i < size; i++) {
        	Piece piece;
            switch ((piece = (Piece) candidates.elementAt(i)).symbol) {
                // Only '*' qualifies here, so slot 0 is either that item or null.
                case '*':
                    lucky.addElement(piece);
                    break;
                default:
                    break;
            }
        }

        result = null;
        if (!lucky.isEmpty()) {
            result = (Piece)lucky.elementAt(Midlet.randomInt(0, lucky.size() - 1));
        }

        slots[0] = result;
    }
}
