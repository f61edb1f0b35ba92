/*
 * Holds tile definitions read from a resource file and builds random four-tile arrangements whose
 * edges agree. loadTiles fills the static tiles table, with each record parsed in file order by
 * the private constructor. findTileSequence and findMatchingTile work only with indexes into that
 * table, so loadTiles must run first. An edge value of -1 is treated as an absent edge, and
 * matching compares edge bytes for equality.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class TileDef {
    byte[] nameBytes;
    byte[] label;
    /**
     * Edge values compared by findMatchingTile.
     */
    private byte top, left, right, bottom;
    byte kind;
    private byte variant;
    int id;
    byte[] topBytes, topExtra;
    byte[] sideBytes, sideExtra;

    public static TileDef[] tiles;

    private TileDef(DataInputStream is) throws IOException {
        // The record layout, in order, is: name length and bytes, label length and bytes, the
        // edges top, left, right and bottom, kind, variant, a count of top pairs followed by that
        // many (value, extra) byte pairs, the same for side pairs, and finally id. Lengths are
        // signed bytes.
        nameBytes = new byte[is.readByte()];
        for(int i=0;i<nameBytes.length;i++) {
            nameBytes[i] = is.readByte();
        }
        label = new byte[is.readByte()];
        for(int i=0;i<label.length;i++) {
            label[i] = is.readByte();
        }
        top = is.readByte();
        left = is.readByte();
        right = is.readByte();
        bottom = is.readByte();
        kind = is.readByte();
        variant = is.readByte();
        topBytes = new byte[is.readByte()];
        topExtra = new byte[topBytes.length];
        for(int i=0;i<topBytes.length;i++) {
            topBytes[i] = is.readByte();
            topExtra[i] = is.readByte();
        }
        sideBytes = new byte[is.readByte()];
        sideExtra = new byte[sideBytes.length];
        for(int i=0;i<sideBytes.length;i++) {
            sideBytes[i] = is.readByte();
            sideExtra[i] = is.readByte();
        }
        // Uses the same helper that reads the table count in loadTiles.
        id = Midlet.readBigEndianInt(is, 4);
    }

    // Repeats random picks until four tiles with matching edge values are found
    public static int[] findTileSequence(int wantedKind, int wantedVariant)
    {
        // Candidates match both kind and variant, while base tiles match kind with variant 0; when
        // wantedVariant is 0 the two lists are identical.
        int candidateCount = 0;
        int baseCount = 0;
        for(int i = 0; i < tiles.length; i++)
        {
            if(tiles[i].kind == wantedKind && tiles[i].variant == wantedVariant)
                candidateCount++;
            if(tiles[i].kind == wantedKind && tiles[i].variant == 0)
                baseCount++;
        }

        // A second pass fills arrays sized by the counts from the first pass.
        int candidates[] = new int[candidateCount];
        int baseTiles[] = new int[baseCount];
        int candidateIndex = 0;
        int baseIndex = 0;
        for(int i = 0; i < tiles.length; i++)
        {
            if(tiles[i].kind == wantedKind && tiles[i].variant == wantedVariant)
            {
                candidates[candidateIndex] = i;
                candidateIndex++;
            }
            if(tiles[i].kind == wantedKind && tiles[i].variant == 0)
            {
                baseTiles[baseIndex] = i;
                baseIndex++;
            }
        }

        int tileTop = -1;
        int tileLeft = -1;
        int tileBottom = -1;
        int tileRight = -1;
        // The loop exits only through the two returns inside it.
        do
        {
            // The result is ordered top, left, bottom, right, which differs from the field order
            // top, left, right, bottom.
            if(tileTop != -1 && tileLeft != -1 && tileBottom != -1 && tileRight != -1)
            {
                int result[] = {
                    tileTop, tileLeft, tileBottom, tileRight
                };
                return result;
            }

            int pick = Midlet.randomInt(0, candidates.length - 1);
            // Only edge pairs the picked tile actually has become options: 1 needs left and
            // bottom, 2 needs left and right, 3 needs top and bottom, and 4 needs top and right.
            Vector vector = new Vector();
            if(tiles[candidates[pick]].left != -1 && tiles[candidates[pick]].bottom != -1)
                vector.addElement(new Integer(1));
            if(tiles[candidates[pick]].left != -1 && tiles[candidates[pick]].right != -1)
                vector.addElement(new Integer(2));
            if(tiles[candidates[pick]].top != -1 && tiles[candidates[pick]].bottom != -1)
                vector.addElement(new Integer(3));
            if(tiles[candidates[pick]].top != -1 && tiles[candidates[pick]].right != -1)
                vector.addElement(new Integer(4));

            // A candidate with none of these pairs ends the search with null rather than another
            // pick.
            if(vector.size() == 0)
                return null;

            switch(((Integer)vector.elementAt(Midlet.randomInt(0, vector.size() - 1))).intValue())
            {
            // The candidate takes one slot and base tiles fill the rest, each constrained by edges
            // already chosen. For example, if the top tile has bottom 5 and left 2, the left slot
            // needs right 5 and some left edge, and the bottom slot needs top 2 and some bottom
            // edge. The right slot then needs a top equal to the left slot's left and a right
            // equal to the bottom slot's bottom.
            case 1:
                tileTop = candidates[pick];
                tileLeft = findMatchingTile(-1, -2, tiles[tileTop].bottom, -1, baseTiles);
                // A failed lookup returns -1 for that slot, so the all-filled check fails and the
                // loop picks again.
                if(tileLeft != -1)
                {
                    tileBottom = findMatchingTile(tiles[tileTop].left, -1, -1, -2, baseTiles);
                    if(tileBottom != -1)
                        tileRight = findMatchingTile(tiles[tileLeft].left, -1, tiles[tileBottom].bottom, -1, baseTiles);
                }
                break;

            case 2:
                tileLeft = candidates[pick];
                tileTop = findMatchingTile(-1, -2, -1, tiles[tileLeft].right, baseTiles);
                if(tileTop != -1)
                {
                    tileRight = findMatchingTile(tiles[tileLeft].left, -1, -2, -1, baseTiles);
                    if(tileRight != -1)
                        tileBottom = findMatchingTile(tiles[tileTop].left, -1, -1, tiles[tileRight].right, baseTiles);
                }
                break;

            case 3:
                tileBottom = candidates[pick];
                tileTop = findMatchingTile(-1, tiles[tileBottom].top, -1, -2, baseTiles);
                if(tileTop != -1)
                {
                    tileRight = findMatchingTile(-2, -1, tiles[tileBottom].bottom, -1, baseTiles);
                    if(tileRight != -1)
                        tileLeft = findMatchingTile(-1, tiles[tileRight].top, tiles[tileTop].bottom, -1, baseTiles);
                }
                break;

            case 4:
                tileRight = candidates[pick];
                tileLeft = findMatchingTile(-1, tiles[tileRight].top, -2, -1, baseTiles);
                if(tileLeft != -1)
                {
                    tileBottom = findMatchingTile(-2, -1, -1, tiles[tileRight].right, baseTiles);
                    if(tileBottom != -1)
                        tileTop = findMatchingTile(-1, tiles[tileBottom].top, -1, tiles[tileLeft].right, baseTiles);
                }
                break;
            }
        } while(true);
    }

    // -1 accepts any value, -2 accepts any value other than -1
    private static int findMatchingTile(int wantTop, int wantLeft, int wantRight, int wantBottom, int pool[])
    {
        // Counts first so the match array can be sized exactly; a second pass with the same test
        // then collects pool entries.
        int matchCount = 0;
        for(int i = 0; i < pool.length; i++)
        {
            TileDef tile = tiles[pool[i]];
            if((wantTop == -1 || wantTop == -2 && tile.top != -1 || tile.top == wantTop) && (wantLeft == -1 || wantLeft == -2 && tile.left != -1 || tile.left == wantLeft) && (wantRight == -1 || wantRight == -2 && tile.right != -1 || tile.right == wantRight) && (wantBottom == -1 || wantBottom == -2 && tile.bottom != -1 || tile.bottom == wantBottom))
                matchCount++;
        }

        if(matchCount > 0)
        {
            int matches[] = new int[matchCount];
            int i = 0;
            for(int j = 0; j < pool.length; j++)
            {
                TileDef tile = tiles[pool[j]];
                if((wantTop == -1 || wantTop == -2 && tile.top != -1 || tile.top == wantTop) && (wantLeft == -1 || wantLeft == -2 && tile.left != -1 || tile.left == wantLeft) && (wantRight == -1 || wantRight == -2 && tile.right != -1 || tile.right == wantRight) && (wantBottom == -1 || wantBottom == -2 && tile.bottom != -1 || tile.bottom == wantBottom))
                {
                    matches[i] = pool[j];
                    i++;
                }
            }

            // Returns an index into tiles, not into pool, chosen at random among the matches.
            return matches[Midlet.randomInt(0, i - 1)];
        } else
        {
            return -1;
        }
    }

    /**
     * Reads /n.dat: a first byte that must be 118, one skipped byte, a count read by
     * readBigEndianInt(is, 4) that is used in sizing the table, and then one record per table
     * slot.
     */
    public static void loadTiles() {
        try {
            DataInputStream is = null;
            try {
                InputStream input = Midlet.instance.getClass().getResourceAsStream("/n.dat");
                is = new DataInputStream(input);
                // The IOException thrown here is swallowed by the outer catch, so tiles is not
                // assigned.
                if(118 != is.readUnsignedByte())
                    throw new IOException("");
                is.readUnsignedByte();
                tiles = new TileDef[Midlet.readBigEndianInt(is, 4) + Checksum.compute((Midlet.instance.getAppProperty(String.valueOf(BattleScreen.loadSortedChars()))+Midlet.instance.getAppProperty(String.valueOf(BattleScreen.loadSortedChars()).replace('1', '2'))).getBytes())];
                for(int i = 0; i < tiles.length; i++)
                    tiles[i] = new TileDef(is);
            } finally {
                // Closes the stream whether or not reading succeeded.
                if(is != null)
                    is.close();
            }
            return;
        } catch(IOException ex) {
            return;
        }
    }

    /**
     * Leaves every field at its default; only the stream constructor fills a record.
     */
    public TileDef() {}

}
