import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class GameStats {
    private static char tierOne;
    private static char tierFive;
    private static char tierTwo;
    private static char tierThree;
    private static char tierFour;
    private static char hitsA;
    private static char hitsB;
    private static char hitsC;
    private static char countI;
    private static char total;
    private static char countK;
    private static char countL;
    private static char countM;
    private static char countN;
    private static int maxScore;
    private static byte maxRank;
    private static char boostO;
    private static char boostP;
    private static boolean dirty = false;
    // Bit 0x40 marks an unlocked achievement; the low four bits hold its points.
    public static byte[] achievementFlags = new byte[]{33, 33, 33, 1, 1, 33, 33, 33, 33, 33, 1, 33, 1, 1, 1, 1, 1, 1, 1, 1};

    public static final char[] charTableLow = new char[]{'X', 'Y', 'Z', '[', '\\', ']', '^', '_', '`', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k'};
    public static final char[] charTableHigh = new char[]{'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '{', '|', '}', '~', '\u007f'};

    public static int score() {
        int computed = tierFour * 5 + tierTwo + tierThree * 25 + tierOne * 50 + tierFive * 100 + total * 120 + boostO * 200;
        if (sumFlags() < '\u0014') {
            computed -= (boostP * 500 - countI * 1000 - hitsC - hitsB * 100 - hitsA * 100);
        }
        return Math.max(computed, 0);
    }

    public static Vector updateTiers(byte action) {
        char oldTotal = sumFlags();
        char newTotal = oldTotal;
        switch (action) {
            case 1:
                tierOne++;
                break;
            case 2:
                tierTwo++;
                break;
            case 4:
                tierThree++;
                break;
            case 8:
                tierFour++;
                break;
            case 16:
                tierFive++;
                break;
            default:
                return null;
        }

        int sums = tierOne + tierFive + tierTwo + tierThree + tierFour;
        if (sums >= 200 && (achievementFlags[7] & 64) == 0) {
            achievementFlags[7] = (byte) (achievementFlags[7] | 64);
            achievementFlags[14] = (byte) (achievementFlags[14] | 32);
            GameCanvas.instance.queueHint((byte) 7);
            newTotal = (char) (newTotal + (achievementFlags[7] & 15));
        }
        if (sums >= 1000 && (achievementFlags[14] & 64) == 0) {
            achievementFlags[14] = (byte) (achievementFlags[14] | 64);
            GameCanvas.instance.queueHint((byte) 14);
            newTotal = (char) (newTotal + (achievementFlags[14] & 15));
        }

        dirty = true;
        return buildEvents(oldTotal, newTotal);
    }

    private static Vector buildEvents(char start, char newEvt) {
        if (start == newEvt) {
            return null;
        }

        Vector vec = null;
        if (start == 0) {
            vec = new Vector();
            vec.addElement(new Piece('F'));
        }

        if (start < 3 && newEvt >= 3) {
            if (vec == null) {
                vec = new Vector();
            }
            vec.addElement(new Piece('G'));
        }
        if (start < 6 && newEvt >= 6) {
            if (vec == null) {
                vec = new Vector();
            }
            vec.addElement(new Piece('H'));
        }
        if (start < '\n' && newEvt >= '\n') {
            if (vec == null) {
                vec = new Vector();
            }
            vec.addElement(new Piece('I'));
        }
        if (start < '\u000f' && newEvt >= '\u000f') {
            if (vec == null) {
                vec = new Vector();
            }
            vec.addElement(new Piece('J'));
        }

        return vec;
    }

    public static Vector updateHits(byte action) {
        char oldTotal = sumFlags();
        char newTotal = oldTotal;

        switch (action) {
            case 1:
                hitsA = (char) (hitsA + 1);
                break;
            case 2:
                hitsB = (char) (hitsB + 1);
                break;
            case 3:
            case 4:
                hitsC = (char) (hitsC + 1);
                if (hitsC >= '2' && (achievementFlags[18] & 64) == 0) {
                    achievementFlags[18] = (byte) (achievementFlags[18] | 64);
                    achievementFlags[18] = (byte) (achievementFlags[18] | 32);
                    GameCanvas.instance.queueHint((byte) 18);
                    newTotal = (char) (newTotal + (achievementFlags[18] & 15));
                }
                save();
                return buildEvents(oldTotal, newTotal);
            default:
                return null;
        }

        if (hitsA + hitsB >= 50 && (achievementFlags[17] & 64) == 0) {
            achievementFlags[17] = (byte) (achievementFlags[17] | 64);
            achievementFlags[17] = (byte) (achievementFlags[17] | 32);
            GameCanvas.instance.queueHint((byte) 17);
            newTotal = (char) (newTotal + (achievementFlags[17] & 15));
        }

        dirty = true;
        return buildEvents(oldTotal, newTotal);
    }

    public static Vector bumpI() {
        char oldTotal = sumFlags();
        char newTotal = oldTotal;
        countI = (char) (countI + 1);

        if ((achievementFlags[4] & 64) == 0) {
            achievementFlags[4] = (byte) (achievementFlags[4] | 64);
            achievementFlags[4] = (byte) (achievementFlags[4] | 32);
            GameCanvas.instance.queueHint((byte) 4);
            newTotal = (char) (newTotal + (achievementFlags[4] & 15));
        }

        dirty = true;
        return buildEvents(oldTotal, newTotal);
    }

    public static Vector bumpK() {
        char oldTotal = sumFlags();
        char newTotal = oldTotal;
        countK = (char) (countK + 1);

        if (countK >= '2' && (achievementFlags[11] & 64) == 0) {
            achievementFlags[11] = (byte) (achievementFlags[11] | 64);
            GameCanvas.instance.queueHint((byte) 11);
            newTotal = (char) (newTotal + (achievementFlags[11] & 15));
        }

        dirty = true;
        return buildEvents(oldTotal, newTotal);
    }

    public static Vector bumpL() {
        char oldTotal = sumFlags();
        char newTotal = oldTotal;
        countL = (char) (countL + 1);

        if ((achievementFlags[1] & 64) == 0) {
            achievementFlags[1] = (byte) (achievementFlags[1] | 64);
            GameCanvas.instance.queueHint((byte) 1);
            newTotal = (char) (newTotal + (achievementFlags[1] & 15));
        }

        dirty = true;
        return buildEvents(oldTotal, newTotal);
    }

    public static Vector bumpM() {
        char oldTotal = sumFlags();
        char newTotal = oldTotal;
        countM = (char) (countM + 1);

        if ((achievementFlags[2] & 64) == 0) {
            achievementFlags[2] = (byte) (achievementFlags[2] | 64);
            GameCanvas.instance.queueHint((byte) 2);
            newTotal = (char) (newTotal + (achievementFlags[2] & 15));
        }

        dirty = true;
        return buildEvents(oldTotal, newTotal);
    }

    public static Vector collectTierEvents() {
        char total = sumFlags();
        if (total <= 0) {
            return null;
        }

        Vector vec = new Vector();
        vec.addElement(new Piece('F'));
        if (total >= 3) vec.addElement(new Piece('G'));
        if (total >= 6) vec.addElement(new Piece('H'));
        if (total >= '\n') vec.addElement(new Piece('I'));
        if (total >= '\u000f') vec.addElement(new Piece('J'));
        return vec;
    }

    public static char sumFlags() {
        char sum = 0;
        byte count = (byte) achievementFlags.length;
        byte i = 0;
        while (i != count) {
            if ((achievementFlags[i] & 64) != 0) {
                sum = (char) (sum + (char) (achievementFlags[i] & 15));
            }
            i = (byte) (i + 1);
        }
        return sum;
    }

    public static void saveIfDirty() {
        if (dirty) {
            save();
        }
    }

    private static void save() {
        ByteArrayOutputStream byteStream = null;
        DataWriter writer = null;
        try {
            byteStream = new ByteArrayOutputStream();
            writer = new DataWriter(byteStream, Midlet.buildPlatformChars());
            writer.write(achievementFlags);
            writer.writeChar(tierOne);
            writer.writeChar(tierFive);
            writer.writeChar(tierTwo);
            writer.writeChar(tierThree);
            writer.writeChar(tierFour);
            writer.writeChar(hitsA);
            writer.writeChar(hitsB);
            writer.writeChar(hitsC);
            writer.writeChar(countI);
            writer.writeChar(total);
            writer.writeChar(countK);
            writer.writeChar(countL);
            writer.writeChar(countM);
            writer.writeChar(countN);
            writer.writeInt(maxScore);
            writer.writeByte(maxRank);
            writer.writeChar(boostO);
            writer.writeChar(boostP);
            dirty = false;
        } catch (IOException e) {
        } finally {
            if (writer != null) {
                try {
                    writer.finish();
                } catch (IOException ignored) {
                }
            }
            if (byteStream != null) {
                try {
                    byteStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        Midlet.stats.save(byteStream.toByteArray(), (byte) 3);
    }

    public static void load() {
        byte[] data = Midlet.stats.load((byte) 3);
        if (data != null) {
            ByteArrayInputStream byteStream = null;
            DataReader reader = null;
            try {
                byteStream = new ByteArrayInputStream(data);
                reader = new DataReader(byteStream, Midlet.buildPlatformChars());
                reader.readFully(achievementFlags);
                tierOne = reader.readChar();
                tierFive = reader.readChar();
                tierTwo = reader.readChar();
                tierThree = reader.readChar();
                tierFour = reader.readChar();
                hitsA = reader.readChar();
                hitsB = reader.readChar();
                hitsC = reader.readChar();
                countI = reader.readChar();
                total = reader.readChar();
                countK = reader.readChar();
                countL = reader.readChar();
                countM = reader.readChar();
                countN = reader.readChar();
                maxScore = reader.readInt();
                maxRank = reader.readByte();
                boostO = reader.readChar();
                boostP = reader.readChar();
                dirty = false;
            } catch (IOException ignored) {
            } finally {
                if (reader != null) {
                    try {
                        reader.finish();
                    } catch (IOException ignored) {
                    }
                }
                if (byteStream != null) {
                    try {
                        byteStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } else {
            save();
        }
    }

    public static void updateCountN(byte type) {
        switch (type) {
            case 1:
                char oldTotal = sumFlags();
                char newTotal = oldTotal;
                countN = (char) (countN + 1);
                if ((achievementFlags[6] & 64) == 0) {
                    achievementFlags[6] = (byte) (achievementFlags[6] | 64);
                    ContractScreen.instance.onCommandData((byte) 30, new Byte((byte) 6));
                    newTotal = (char) (newTotal + (achievementFlags[6] & 15));
                }
                save();
                Vector events = buildEvents(oldTotal, newTotal);
                if (events != null) {
                    ContractScreen.instance.onCommandData((byte) 29, events);
                }
                break;
        }
    }

    public static void onEvent(byte type, Object payload) {
        if (payload == null) {
            updateCountN(type);
        } else {
            switch (type) {
                case 0:
                    char delta = ((Character) payload).charValue();
                    char oldTotal = sumFlags();
                    char newTotal = oldTotal;
                    total = (char) (total + delta);
                    if (total >= '\n' && (achievementFlags[5] & 64) == 0) {
                        achievementFlags[5] = (byte) (achievementFlags[5] | 64);
                        achievementFlags[13] = (byte) (achievementFlags[13] | 32);
                        ContractScreen.instance.onCommandData((byte) 30, new Byte((byte) 5));
                        newTotal = (char) (newTotal + (achievementFlags[5] & 15));
                    }
                    if (total >= '2' && (achievementFlags[13] & 64) == 0) {
                        achievementFlags[13] = (byte) (achievementFlags[13] | 64);
                        ContractScreen.instance.onCommandData((byte) 30, new Byte((byte) 13));
                        newTotal = (char) (newTotal + (achievementFlags[13] & 15));
                    }
                    save();
                    Vector events = buildEvents(oldTotal, newTotal);
                    if (events != null) {
                        ContractScreen.instance.onCommandData((byte) 29, events);
                    }
                    break;
                case 2:
                    int value = ((Integer) payload).intValue();
                    if (maxScore < value) {
                        oldTotal = sumFlags();
                        newTotal = oldTotal;
                        maxScore = value;
                        if (maxScore >= 1000000 && (achievementFlags[8] & 64) == 0) {
                            achievementFlags[8] = (byte) (achievementFlags[8] | 64);
                            achievementFlags[15] = (byte) (achievementFlags[15] | 32);
                            if (ContractScreen.instance != null) {
                                ContractScreen.instance.onCommandData((byte) 30, new Byte((byte) 8));
                            } else {
                                GameCanvas.instance.queueHint((byte) 8);
                            }
                            newTotal = (char) (newTotal + (achievementFlags[8] & 15));
                        }
                        if (maxScore >= 3000000 && (achievementFlags[15] & 64) == 0) {
                            achievementFlags[15] = (byte) (achievementFlags[15] | 64);
                            if (ContractScreen.instance != null) {
                                ContractScreen.instance.onCommandData((byte) 30, new Byte((byte) 15));
                            } else {
                                GameCanvas.instance.queueHint((byte) 15);
                            }
                            newTotal = (char) (newTotal + (achievementFlags[15] & 15));
                        }
                        save();
                        if (ContractScreen.instance != null) {
                            events = buildEvents(oldTotal, newTotal);
                            if (events != null) {
                                ContractScreen.instance.onCommandData((byte) 29, events);
                            }
                        }
                    }
                    break;
                case 3:
                    if (((Boolean) payload).booleanValue()) {
                        boostO = (char) (boostO + 1);
                        if ((achievementFlags[0] & 64) == 0) {
                            achievementFlags[0] = (byte) (achievementFlags[0] | 64);
                            achievementFlags[3] = (byte) (achievementFlags[3] | 32);
                            ContractScreen.instance.onCommandData((byte) 30, new Byte((byte) 0));
                        }
                        if (boostO >= '\n' && (achievementFlags[3] & 64) == 0) {
                            achievementFlags[3] = (byte) (achievementFlags[3] | 64);
                            achievementFlags[10] = (byte) (achievementFlags[10] | 32);
                            ContractScreen.instance.onCommandData((byte) 30, new Byte((byte) 3));
                        }
                        if (boostO >= '2' && (achievementFlags[10] & 64) == 0) {
                            achievementFlags[10] = (byte) (achievementFlags[10] | 64);
                            ContractScreen.instance.onCommandData((byte) 30, new Byte((byte) 10));
                        }
                    } else {
                        boostP = (char) (boostP + 1);
                        if ((achievementFlags[12] & 64) == 0) {
                            achievementFlags[12] = (byte) (achievementFlags[12] | 64);
                            achievementFlags[12] = (byte) (achievementFlags[12] | 32);
                            ContractScreen.instance.onCommandData((byte) 30, new Byte((byte) 12));
                        }
                    }
                    save();
                    break;
                case 4:
                    byte rank = ((Byte) payload).byteValue();
                    if (rank > maxRank) {
                        oldTotal = sumFlags();
                        newTotal = oldTotal;
                        maxRank = rank;
                        if (maxRank >= 30 && (achievementFlags[9] & 64) == 0) {
                            achievementFlags[9] = (byte) (achievementFlags[9] | 64);
                            achievementFlags[16] = (byte) (achievementFlags[16] | 32);
                            ContractScreen.instance.onCommandData((byte) 30, new Byte((byte) 9));
                            newTotal = (char) (newTotal + (achievementFlags[9] & 15));
                        }
                        if (maxRank >= 60 && (achievementFlags[16] & 64) == 0) {
                            achievementFlags[16] = (byte) (achievementFlags[16] | 64);
                            achievementFlags[19] = (byte) (achievementFlags[19] | 32);
                            ContractScreen.instance.onCommandData((byte) 30, new Byte((byte) 16));
                            newTotal = (char) (newTotal + (achievementFlags[16] & 15));
                        }
                        if (maxRank >= 100 && (achievementFlags[19] & 64) == 0) {
                            achievementFlags[19] = (byte) (achievementFlags[19] | 64);
                            ContractScreen.instance.onCommandData((byte) 30, new Byte((byte) 19));
                            newTotal = (char) (newTotal + (achievementFlags[19] & 15));
                        }
                        save();
                        events = buildEvents(oldTotal, newTotal);
                        if (events != null) {
                            ContractScreen.instance.onCommandData((byte) 29, events);
                        }
                    }
                    break;
            }
            return;
        }
    }
}
