/*
 * Builds one turret's combat numbers from the symbol of the Piece it is given and draws it from
 * BattleMap images. The constructor fills damage, range, reload, shot count and a four-row option
 * table in stats, applies bonus switches read from BattleScreen.instance, and raises flags on the
 * map. During play tickCooldown and shoot work as a pair: shoot fires only after cooldown has
 * moved off reload, then resets it. levelFor, minThreshold, minStat and indexOf search the option
 * table. drawFrame and drawCount draw image regions placed by static per-facing tables, with the
 * facing given as a value from 1 to 8.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Turret {
    /**
     * Set to 1, 2 or 3 by the constructor and not read anywhere in this class.
     */
    public byte tier;
    /**
     * Four parallel rows, each with one entry per option, so column i across all rows describes
     * one option. Row 0 is the level that levelFor compares and that minStat and indexOf match
     * against a type. Row 2 is the threshold. Rows 1 and 3 are only written here. The constructor
     * never sets this for symbol 'D' or for symbols it has no case for, so only minThreshold may
     * be called for those.
     */
    public byte[][] stats;
    /**
     * Value that shoot returns when it fires; 0 is returned when it does not.
     */
    public byte damage;
    /**
     * Chosen per symbol in the constructor; drawCount reads it to pick the inset that sizes the
     * drawn cell.
     */
    public byte kind;
    public int range;
    /**
     * Counts down by one per tickCooldown. -1 means inactive: it is never decremented and shoot
     * never fires.
     */
    public byte cooldown;
    /**
     * -1 means unlimited shots, because shoot only decrements positive counts. 0 blocks shoot. A
     * positive value counts down by one per shot.
     */
    public byte shots;
    /**
     * Value cooldown is reset to after each shot. While cooldown still equals it, the turret has
     * not ticked since it last fired (or since construction), so shoot refuses.
     */
    private byte reload;
    /**
     * In drawCount this chooses between the dxAlt/dyAlt and dxNormal/dyNormal offsets. Symbols
     * '\'' and ')' are matched before this flag is read, so for them it has no effect.
     */
    public boolean mirrored;
    /**
     * Set true for symbols ';', '@', 'A' and 'B' only, and not read in this class.
     */
    public boolean special;
    public byte cost;
    /**
     * Its symbol is the sole key for every switch in the constructor, drawFrame and drawCount.
     */
    public Piece def;
    
    // Per sprite: source x, source y, width, height, draw offset x, draw offset y, each for the eight facings
    private static final byte[][][] frameTable = {
        {{0, 0, 19, 38, 0, 25, 17, 41}, {15, 0, 6, 6, 6, 0, 17, 6}, {17, 24, 18, 2, 18, 21, 12, 2}, {12, 6, 10, 13, 9, 6, 8, 12}, {33, 29, 27, 24, 10, 8, 17, 34}, {20, 28, 29, 26, 25, 24, 18, 16}},
        {{0, 9, 0, 14, 7, 0, 7, 16}, {3, 0, 10, 3, 10, 0, 4, 4}, {6, 8, 6, 1, 6, 8, 6, 2}, {6, 2, 4, 6, 4, 3, 5, 8}, {43, 43, 36, 24, 12, 11, 20, 35}, {20, 28, 31, 33, 27, 22, 16, 16}},
        {{31, 16, 0, 46, 15, 16, 0, 49}, {0, 11, 10, 0, 0, 16, 0, 0}, {14, 20, 15, 2, 16, 20, 15, 2}, {10, 5, 11, 13, 10, 5, 10, 12}, {36, 34, 29, 25, 9, 7, 17, 34}, {20, 28, 29, 28, 26, 23, 17, 16}},
        {{0, 0, 3, 37, 0, 0, 3, 37}, {25, 0, 66, 25, 46, 14, 87, 53}, {33, 43, 34, 6, 33, 42, 33, 6}, {21, 14, 21, 27, 20, 11, 20, 26}, {18, 10, 11, 22, 9, 7, 17, 33}, {16, 22, 18, 13, 14, 18, 13, 12}},
        {{0, 16, 17, 40, 0, 0, 19, 40}, {0, 0, 11, 4, 13, 24, 23, 19}, {16, 24, 20, 7, 16, 19, 19, 7}, {13, 11, 12, 15, 11, 11, 11, 14}, {30, 24, 21, 21, 13, 11, 18, 31}, {31, 35, 35, 33, 33, 30, 29, 27}},
        {{8, 0, 10, 0, 29, 24, 24, 39}, {29, 0, 12, 12, 11, 0, 33, 27}, {16, 23, 18, 9, 17, 22, 15, 7}, {12, 11, 17, 20, 16, 11, 6, 13}, {37, 34, 29, 21, 7, 4, 14, 32}, {23, 29, 30, 29, 27, 24, 20, 18}},
        {{0, 0, 22, 43, 0, 28, 21, 45}, {5, 0, 5, 5, 18, 0, 15, 5}, {21, 27, 20, 1, 20, 26, 16, 1}, {13, 5, 10, 16, 10, 5, 10, 16}, {32, 29, 27, 24, 7, 5, 16, 35}, {20, 28, 30, 25, 26, 23, 17, 13}},
        {{21, 0, 0, 41, 20, 29, 0, 46}, {7, 0, 7, 6, 19, 0, 20, 7}, {19, 28, 20, 4, 20, 23, 19, 3}, {12, 7, 13, 16, 12, 6, 10, 13}, {32, 27, 24, 23, 9, 6, 17, 34}, {20, 27, 27, 25, 23, 22, 16, 15}},
        {{11, 0, 30, 0, 10, 27, 31, 6}, {7, 0, 6, 6, 19, 0, 19, 7}, {18, 26, 20, 6, 20, 22, 19, 5}, {12, 6, 13, 18, 14, 5, 11, 15}, {33, 28, 25, 22, 9, 7, 17, 33}, {18, 26, 26, 23, 22, 21, 15, 13}},
        {{0, 0, 10, 24, 0, 13, 10, 20}, {5, 0, 5, 6, 12, 0, 12, 6}, {9, 12, 9, 3, 9, 11, 9, 3}, {7, 5, 7, 8, 7, 5, 7, 11}, {42, 43, 35, 23, 9, 7, 17, 34}, {18, 26, 31, 31, 27, 21, 14, 13}},
        {{9, 0, 0, 16, 8, 11, 0, 20}, {5, 0, 4, 5, 10, 0, 11, 5}, {7, 10, 8, 3, 7, 10, 7, 2}, {5, 4, 6, 7, 6, 4, 5, 9}, {42, 42, 34, 23, 11, 9, 19, 35}, {20, 27, 31, 31, 27, 21, 16, 15}},
        {{20, 21, 0, 39, 20, 0, 0, 43}, {15, 0, 7, 5, 5, 0, 18, 5}, {17, 26, 20, 3, 18, 20, 18, 4}, {11, 5, 11, 15, 10, 7, 10, 13}, {32, 26, 23, 23, 11, 9, 18, 33}, {21, 27, 26, 24, 23, 22, 16, 15}},
        {{22, 23, 0, 41, 0, 0, 22, 45}, {7, 0, 8, 7, 21, 0, 21, 7}, {18, 29, 22, 3, 20, 22, 19, 2}, {12, 7, 13, 17, 12, 8, 10, 14}, {32, 25, 23, 24, 9, 7, 17, 34}, {19, 25, 25, 23, 22, 20, 16, 14}},
        {{17, 0, 1, 20, 0, 24, 34, 28}, {8, 0, 23, 22, 9, 0, 9, 22}, {16, 23, 17, 7, 16, 23, 13, 6}, {13, 9, 14, 15, 14, 8, 9, 15}, {34, 31, 27, 22, 10, 7, 17, 32}, {32, 38, 39, 38, 35, 32, 28, 27}},
        {{0, 0, 19, 39, 0, 27, 19, 43}, {7, 0, 7, 7, 21, 0, 19, 6}, {18, 26, 19, 3, 18, 21, 18, 4}, {14, 7, 12, 16, 11, 6, 9, 12}, {31, 27, 24, 24, 11, 8, 18, 33}, {20, 27, 26, 24, 23, 22, 17, 16}},
        {{10, 0, 0, 12, 11, 14, 0, 24}, {12, 0, 5, 6, 5, 0, 12, 5}, {9, 13, 10, 1, 10, 13, 9, 2}, {7, 5, 7, 8, 6, 5, 7, 8}, {41, 40, 33, 24, 10, 8, 19, 35}, {19, 27, 31, 31, 27, 22, 15, 14}},
        {{0, 0, 20, 41, 0, 27, 20, 45}, {7, 0, 7, 7, 19, 0, 18, 8}, {19, 26, 20, 3, 19, 21, 18, 2}, {12, 7, 11, 14, 10, 7, 11, 14}, {31, 27, 24, 24, 10, 8, 18, 34}, {19, 26, 26, 24, 23, 21, 15, 14}},
        {{0, 0, 18, 38, 0, 26, 19, 42}, {6, 0, 6, 8, 18, 0, 18, 8}, {17, 25, 19, 3, 19, 21, 19, 3}, {12, 6, 12, 16, 12, 7, 10, 14}, {33, 28, 25, 24, 10, 8, 17, 34}, {19, 27, 26, 24, 23, 21, 16, 14}}
    };
    
    /**
     * Per facing 1 to 8, passed as the transform argument of drawRegion in drawCount. With the
     * MIDP Sprite constants, facing 3 draws untransformed, and 5 and 6 are the 90- and 270-degree
     * rotations.
     */
    private static byte[] frameCol = {1, 1, 0, 5, 2, 2, 3, 6};
    /**
     * This table and the seven after it hold, per facing, the x or y offset from the draw point to
     * the cell drawn by drawCount. drawCount picks the pair by symbol and mirrored.
     */
    private static byte[] dxNormal = {7, 11, -2, -23, -44, -50, -37, -14};
    private static byte[] dyNormal = {-66, -55, -46, -35, -50, -60, -68, -79};
    private static byte[] dxAlt = {6, 13, 0, -24, -44, -51, -39, -15};
    private static byte[] dyAlt = {-65, -55, -46, -35, -49, -59, -69, -80};
    private static byte[] dxSmall = {6, 13, 2, -22, -45, -48, -37, -16};
    private static byte[] dySmall = {-55, -45, -35, -25, -38, -50, -57, -67};
    private static byte[] dxLarge = {2, 8, -3, -22, -42, -47, -37, -16};
    private static byte[] dyLarge = {-56, -47, -39, -30, -40, -51, -57, -67};

    /**
     * Everything depends on def.symbol. A symbol with no case leaves every field at its Java
     * default, including null stats and shots 0. Each case also raises flags on map, among them
     * flags named like the map images that drawFrame and drawCount later read for that symbol.
     */
    public Turret(BattleMap map, Piece pc) {
        this.def = pc;
        switch(this.def.symbol) {
            case '\'':
                this.tier = 2;
                this.stats = new byte[4][];
                this.stats[0] = new byte[] { 1, 2 };
                this.stats[1] = new byte[] { 9, 2 };
                this.stats[2] = new byte[] { 20, 30 };
                this.stats[3] = new byte[] { 1, 3 };
                this.cost = 20;
                this.damage = 1;
                this.kind = 5;
                this.range = 45;
                // The chained assignment sets both to -1, so this turret never ticks and shoot
                // always returns 0.
                this.cooldown = this.reload = -1;
                this.shots = -1;
                this.mirrored = true;
                // These three flags stay set on the shared map even if other turrets do not use
                // those images.
                map.hasIconT = true;
                map.hasTopIconE = true;
                map.hasTopIconF = true;
                break;
                
            case ')':
                this.tier = 2;
                this.stats = new byte[4][];
                this.stats[0] = new byte[] { 1 };
                this.stats[1] = new byte[] { 8 };
                this.stats[2] = new byte[] { 12 };
                this.stats[3] = new byte[] { 1 };
                this.cost = 35;
                this.damage = 1;
                this.kind = 18;
                this.range = 25;
                this.cooldown = this.reload = -1;
                this.shots = -1;
                this.mirrored = true;
                map.hasIconD = true;
                map.hasTopIconN = true;
                map.hasTopIconF = true;
                break;
                
            case '2':
                this.tier = 3;
                this.stats = new byte[4][];
                this.stats[0] = new byte[] { 0, 1 };
                this.stats[1] = new byte[] { 16, 5 };
                this.stats[2] = new byte[] { 18, 10 };
                this.stats[3] = new byte[] { 1, 1 };
                // cheaperShots lowers each threshold by one, which makes every level one point
                // easier to reach. For example, thresholds {18, 10} become {17, 9}.
                if(BattleScreen.instance.cheaperShots) {
                    for(byte fi = 0; fi < this.stats[2].length; ++fi) {
                        --this.stats[2][fi];
                    }
                }
                this.cost = 20;
                this.damage = 15;
                this.kind = 5;
                // rangeBonus adds a fixed bonus to range for this symbol, and reloadBonus lengthens
                // the reload. Here 10 becomes 12.
                this.range = 35 + (BattleScreen.instance.rangeBonus ? 3 : 0);
                // The byte cast is safe for these sums: 10 or 12.
                this.cooldown = this.reload = (byte)(10 + (BattleScreen.instance.reloadBonus ? 2 : 0));
                this.shots = -1;
                this.mirrored = false;
                map.hasIconAe = true;
                map.hasTopIconE = true;
                map.hasTopIconF = true;
                break;
                
            case '3':
                this.tier = 3;
                this.stats = new byte[4][];
                this.stats[0] = new byte[] { 0, 1 };
                this.stats[1] = new byte[] { 14, 3 };
                this.stats[2] = new byte[] { 16, 9 };
                this.stats[3] = new byte[] { 1, 1 };
                // Same one-point threshold reduction as for '2'; here {16, 9} becomes {15, 8}.
                if(BattleScreen.instance.cheaperShots) {
                    for(byte fi2 = 0; fi2 < this.stats[2].length; ++fi2) {
                        --this.stats[2][fi2];
                    }
                }
                this.cost = 35;
                // Damage 0 means shoot returns 0 for this symbol even when it fires, so a caller
                // cannot tell a shot from a refusal by the return value alone.
                this.damage = 0;
                this.kind = 18;
                this.range = 25 + (BattleScreen.instance.rangeBonus ? 2 : 0);
                this.cooldown = this.reload = -1;
                this.shots = -1;
                this.mirrored = false;
                map.hasIconZ = true;
                map.hasTopIconN = true;
                map.hasTopIconF = true;
                break;
                
            case '4':
                this.tier = 3;
                this.stats = new byte[4][];
                this.stats[0] = new byte[] { 0, 1 };
                this.stats[1] = new byte[] { 18, 5 };
                this.stats[2] = new byte[] { 14, 9 };
                this.stats[3] = new byte[] { 1, 1 };
                if(BattleScreen.instance.cheaperShots) {
                    for(byte fi3 = 0; fi3 < this.stats[2].length; ++fi3) {
                        --this.stats[2][fi3];
                    }
                }
                this.cost = 35;
                this.damage = 10;
                this.kind = 21;
                this.range = 20 + (BattleScreen.instance.rangeBonus ? 2 : 0);
                this.cooldown = this.reload = (byte)(10 + (BattleScreen.instance.reloadBonus ? 2 : 0));
                this.shots = -1;
                this.mirrored = false;
                map.hasIconAa = true;
                map.hasTopIconQ = true;
                break;
                
            case '5':
                this.tier = 3;
                this.stats = new byte[4][];
                this.stats[0] = new byte[] { 5 };
                // bonusCount is added and then cast to byte, so a bonusCount above 82 would wrap
                // the sum past 127 into a negative value.
                this.stats[1] = new byte[] { (byte)(45 + BattleScreen.instance.bonusCount) };
                this.stats[2] = new byte[] { 20 };
                this.stats[3] = new byte[] { 1 };
                // Cost, damage and range are never assigned for this symbol and stay 0.
                this.kind = 20;
                this.shots = -1;
                this.cooldown = this.reload = -1;
                this.mirrored = true;
                map.hasIconY = true;
                map.hasTopIconN = true;
                map.hasTopIconO = true;
                break;
                
            case '6':
                this.tier = 3;
                this.stats = new byte[4][];
                this.stats[0] = new byte[] { 0, 1 };
                this.stats[1] = new byte[] { 14, 3 };
                this.stats[2] = new byte[] { 14, 8 };
                this.stats[3] = new byte[] { 1, 1 };
                this.cost = 30;
                this.damage = 5;
                this.kind = 1;
                this.range = 15;
                // No bonus switches apply to this symbol, so reload is always 12.
                this.cooldown = this.reload = 12;
                this.shots = -1;
                this.mirrored = false;
                map.hasIconR = true;
                map.hasTopIconD = true;
                break;
                
            case '9':
                this.tier = 2;
                this.stats = new byte[4][];
                this.stats[0] = new byte[] { 1 };
                this.stats[1] = new byte[] { 0 };
                this.stats[2] = new byte[] { 10 };
                this.stats[3] = new byte[] { 1 };
                this.cost = 30;
                this.damage = 20;
                this.kind = 1;
                this.range = 4;
                this.cooldown = this.reload = 6;
                // turboMode raises the shot count, for example 4 + 2 = 6. The cast wraps if the
                // sum exceeds 127.
                this.shots = (byte)(4 + BattleScreen.instance.turboMode);
                this.mirrored = true;
                map.hasIconS = true;
                map.hasTopIconD = true;
                break;
                
            case ':':
                this.tier = 2;
                this.stats = new byte[4][];
                this.stats[0] = new byte[] { 0, 1, 2 };
                this.stats[1] = new byte[] { 16, 5, 3 };
                this.stats[2] = new byte[] { 20, 11, 16 };
                this.stats[3] = new byte[] { 1, 1, 3 };
                // With cheaperShots the thresholds {20, 11, 16} become {19, 10, 15}, which changes
                // what levelFor and indexOf pick for a given input.
                if(BattleScreen.instance.cheaperShots) {
                    for(byte fi4 = 0; fi4 < this.stats[2].length; ++fi4) {
                        --this.stats[2][fi4];
                    }
                }
                this.cost = 35;
                this.damage = 20;
                this.kind = 18;
                this.range = 40 + (BattleScreen.instance.rangeBonus ? 4 : 0);
                this.cooldown = this.reload = (byte)(60 + (BattleScreen.instance.reloadBonus ? 10 : 0));
                // Shots start at 0, so shoot returns 0 for this symbol until shots is changed.
                this.shots = 0;
                this.mirrored = true;
                map.hasIconX = true;
                map.hasTopIconN = true;
                map.hasTopIconF = true;
                break;
                
            case ';':
                this.tier = 2;
                this.stats = new byte[4][];
                this.stats[0] = new byte[] { 0 };
                this.stats[1] = new byte[] { 15 };
                this.stats[2] = new byte[] { 20 };
                this.stats[3] = new byte[] { 1 };
                if(BattleScreen.instance.cheaperShots) {
                    for(byte fi5 = 0; fi5 < this.stats[2].length; ++fi5) {
                        --this.stats[2][fi5];
                    }
                }
                this.cost = 35;
                this.damage = 25;
                this.kind = 21;
                // With rangeBonus, 100 becomes 112. Range is an int, so only reload needs the byte
                // cast.
                this.range = 100 + (BattleScreen.instance.rangeBonus ? 12 : 0);
                this.cooldown = this.reload = (byte)(5 + (BattleScreen.instance.reloadBonus ? 1 : 0));
                this.shots = 4;
                this.mirrored = true;
                map.hasIconAc = true;
                map.hasTopIconQ = true;
                this.special = true;
                break;
                
            case '<':
                this.tier = 2;
                this.stats = new byte[4][];
                this.stats[0] = new byte[] { 0, 1, 2 };
                this.stats[1] = new byte[] { 20, 8, 5 };
                this.stats[2] = new byte[] { 18, 10, 15 };
                this.stats[3] = new byte[] { 1, 1, 3 };
                if(BattleScreen.instance.cheaperShots) {
                    for(byte fi6 = 0; fi6 < this.stats[2].length; ++fi6) {
                        --this.stats[2][fi6];
                    }
                }
                this.cost = 35;
                this.damage = 15;
                this.kind = 21;
                this.range = 30 + (BattleScreen.instance.rangeBonus ? 3 : 0);
                this.cooldown = this.reload = (byte)(20 + (BattleScreen.instance.reloadBonus ? 4 : 0));
                this.shots = 3;
                this.mirrored = true;
                map.hasIconAb = true;
                map.hasTopIconQ = true;
                break;
                
            case '=':
                this.tier = 2;
                this.stats = new byte[4][];
                this.stats[0] = new byte[] { 2 };
                this.stats[1] = new byte[] { 5 };
                this.stats[2] = new byte[] { 20 };
                // Only one option here, with level 2, so minStat returns its threshold (20, or 19
                // with cheaperShots) and indexOf(6, res) returns index 0 when res is at least that
                // threshold.
                this.stats[3] = new byte[] { 10 };
                if(BattleScreen.instance.cheaperShots) {
                    for(byte fi7 = 0; fi7 < this.stats[2].length; ++fi7) {
                        --this.stats[2][fi7];
                    }
                }
                this.cost = 20;
                this.damage = 25;
                this.kind = 5;
                this.range = 20 + (BattleScreen.instance.rangeBonus ? 2 : 0);
                this.cooldown = this.reload = (byte)(60 + (BattleScreen.instance.reloadBonus ? 10 : 0));
                this.shots = 3;
                this.mirrored = true;
                map.hasIconAg = true;
                map.hasTopIconE = true;
                map.hasTopIconF = true;
                break;
                
            case '>':
                this.tier = 2;
                this.stats = new byte[4][];
                this.stats[0] = new byte[] { 1 };
                // As with '9', row 1 holds 0 here.
                this.stats[1] = new byte[] { 0 };
                this.stats[2] = new byte[] { 15 };
                this.stats[3] = new byte[] { 1 };
                if(BattleScreen.instance.cheaperShots) {
                    for(byte fi8 = 0; fi8 < this.stats[2].length; ++fi8) {
                        --this.stats[2][fi8];
                    }
                }
                this.cost = 20;
                this.damage = 25;
                this.kind = 5;
                this.range = 10 + (BattleScreen.instance.rangeBonus ? 1 : 0);
                this.cooldown = this.reload = (byte)(5 + (BattleScreen.instance.reloadBonus ? 1 : 0));
                this.shots = 5;
                this.mirrored = true;
                map.hasIconAf = true;
                map.hasTopIconE = true;
                map.hasTopIconF = true;
                break;
                
            case '?':
                this.tier = 2;
                this.stats = new byte[4][];
                this.stats[0] = new byte[] { 2 };
                this.stats[1] = new byte[] { 5 };
                this.stats[2] = new byte[] { 13 };
                this.stats[3] = new byte[] { 10 };
                this.cost = 30;
                this.damage = 20;
                this.kind = 1;
                this.range = 10;
                this.cooldown = this.reload = 80;
                this.shots = (byte)(3 + BattleScreen.instance.turboMode);
                this.mirrored = true;
                map.hasIconV = true;
                map.hasTopIconD = true;
                break;
                
            case '@':
                this.tier = 2;
                this.stats = new byte[4][];
                this.stats[0] = new byte[] { 0 };
                this.stats[1] = new byte[] { 10 };
                this.stats[2] = new byte[] { 15 };
                this.stats[3] = new byte[] { 1 };
                this.cost = 15;
                this.damage = 25;
                this.kind = 7;
                // An int product with no cast, so it is not limited to byte range. For example, a
                // multiplier of 3 gives 600.
                this.range = 200 * BattleScreen.instance.speedMultiplier;
                this.cooldown = this.reload = 1;
                this.shots = 1;
                this.mirrored = true;
                map.hasIconU = true;
                map.hasTopIconJ = true;
                map.hasTopIconI = true;
                map.hasTopIconK = true;
                map.hasTopIconL = true;
                map.hasTopIconP = true;
                this.special = true;
                break;
                
            case 'A':
                this.tier = 2;
                this.stats = new byte[4][];
                this.stats[0] = new byte[] { 0 };
                this.stats[1] = new byte[] { 15 };
                this.stats[2] = new byte[] { 20 };
                this.stats[3] = new byte[] { 1 };
                this.cost = 35;
                this.damage = 15;
                this.kind = 16;
                this.range = 300;
                this.cooldown = this.reload = 1;
                this.shots = 20;
                this.mirrored = true;
                map.hasTopIconF = true;
                map.hasTopIconM = true;
                map.hasIconAd = true;
                this.special = true;
                break;
                
            case 'B':
                this.tier = 2;
                this.stats = new byte[4][];
                this.stats[0] = new byte[] { 0 };
                this.stats[1] = new byte[] { 13 };
                this.stats[2] = new byte[] { 20 };
                this.stats[3] = new byte[] { 1 };
                this.cost = 35;
                this.damage = 20;
                this.kind = 1;
                this.range = 50;
                this.cooldown = this.reload = 5;
                this.shots = (byte)(4 + BattleScreen.instance.turboMode);
                this.mirrored = true;
                map.hasIconW = true;
                map.hasTopIconD = true;
                this.special = true;
                break;
                
            case 'C':
                this.tier = 2;
                this.stats = new byte[4][];
                this.stats[0] = new byte[] { 0, 1, 2 };
                this.stats[1] = new byte[] { 14, 5, 3 };
                this.stats[2] = new byte[] { 20, 10, 15 };
                this.stats[3] = new byte[] { 1, 1, 3 };
                this.cost = 30;
                this.damage = 10;
                this.kind = 1;
                this.range = 20;
                this.cooldown = this.reload = 30;
                this.shots = (byte)(2 + BattleScreen.instance.turboMode);
                this.mirrored = true;
                map.hasIconQ = true;
                map.hasTopIconD = true;
                break;
                
            case 'D':
                // Only tier, range and cooldown are set. stats stays null, so minThreshold answers
                // from its own case. reload and shots stay 0, so shoot never fires for this
                // symbol.
                this.tier = 1;
                this.range = 50;
                this.cooldown = 5;
                map.hasTopIconH = true;
                map.hasTopIconR = true;
                break;
        }
    }

    /**
     * Smallest threshold among the options. For example, '<' with cheaperShots has {17, 9, 14} and
     * returns 9. 'D' returns a fixed 30 because it has no stats.
     */
    public final int minThreshold() {
        switch(this.def.symbol) {
            case 'D':
                return 30;
            default: {
                // Starting from element 0 rather than a sentinel means an empty row 2 would throw
                // here. The constructor never builds one.
                int min = this.stats[2][0];
                for(int i = 1; i < this.stats[2].length; ++i) {
                    min = Math.min(min, this.stats[2][i]);
                }
                return min;
            }
        }
    }

    /**
     * Returns the index of the option with the highest level whose threshold totalStat meets, or
     * -1 if none qualifies. Because the comparison is strict, the first option with the top level
     * wins a tie. For ':' without cheaperShots (levels {0, 1, 2}, thresholds {20, 11, 16}): 17
     * gives index 2, 12 gives index 1, and 5 gives -1.
     */
    public final byte levelFor(short totalStat) {
        byte maxLevel = -1;
        byte bestIndex = -1;
        for(byte i = 0; i < this.stats[2].length; ++i) {
            // Both tests must pass. A higher level is skipped if its threshold is not met, so a
            // lower level with a smaller threshold can still be chosen.
            if(maxLevel < this.stats[0][i] && totalStat >= this.stats[2][i]) {
                maxLevel = this.stats[0][i];
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    /**
     * Returns the smaller of the thresholds of the options whose level is 1 and whose level is 2.
     * If a level appears twice, the later option overwrites the earlier one. With neither level
     * present it returns Integer.MAX_VALUE, as it does for ';' whose only level is 0.
     */
    public final int minStat() {
        int defVal = Integer.MAX_VALUE;
        int stat2 = Integer.MAX_VALUE;
        int i = 0;
        while(i < this.stats[0].length) {
            switch(this.stats[0][i]) {
                case 1:
                    stat2 = this.stats[2][i];
                    break;
                case 2:
                    defVal = this.stats[2][i];
                    break;
            }
            ++i;
        }
        return Math.min(defVal, stat2);
    }

    /**
     * Fires only if the turret is active (cooldown not -1), has ticked since its last shot
     * (cooldown differs from reload) and has shots left. It only tests cooldown against reload,
     * not against zero, so one tick is enough: with reload 10, a shot sets cooldown to 10, one
     * tick makes it 9, and the next call fires again.
     */
    public final byte shoot() {
        if(this.cooldown != -1 && this.cooldown != this.reload && this.shots != 0) {
            // Unlimited turrets hold -1 here and must not be decremented, or they would turn into
            // counted ones.
            if(this.shots > 0) {
                --this.shots;
            }
            // Resetting to reload makes the next call refuse until tickCooldown runs again.
            this.cooldown = this.reload;
            return this.damage;
        } else {
            return 0;
        }
    }

    /**
     * For type 6 it looks at the options with level 1 and level 2. It returns the level-2 index if
     * that option exists and its threshold is at most res; otherwise it returns the level-1 index,
     * which is -1 when there is no level-1 option. For any other type it returns the first index
     * whose level equals type, or 0 when none does, which cannot be told apart from a match at
     * index 0. For ':' without cheaperShots, indexOf(6, 16) gives 2 and indexOf(6, 15) gives 1.
     */
    public final int indexOf(byte type, int res) {
        int i;
        if(type == 6) {
            int idxRes = -1;
            int idxStat = -1;
            i = 0;
            while(i < this.stats[0].length) {
                // Later matches overwrite earlier ones, so the last option of each level is the
                // one used.
                switch(this.stats[0][i]) {
                    case 1:
                        idxStat = i;
                        break;
                    case 2:
                        idxRes = i;
                }
                ++i;
            }
            return idxRes != -1 && this.stats[2][idxRes] <= res ? idxRes : idxStat;
        } else {
            i = 0;
            while(i < this.stats[0].length) {
                if(this.stats[0][i] == type) {
                    return i;
                }
                ++i;
            }
            return 0;
        }
    }

    /**
     * Picks the map image and the frameTable row by symbol, then copies one region chosen by the
     * facing ang (1 to 8). Only the eighteen listed symbols have entries. Any other symbol,
     * including 'D', leaves sym at -1 and the table lookup throws ArrayIndexOutOfBoundsException.
     * An ang outside 1 to 8 throws the same way.
     */
    public final void drawFrame(BattleMap map, Graphics g, int x, int y, byte ang) {
        Image icon = null;
        switch(this.def.symbol) {
            case '\'':
                icon = map.iconT;
                break;
            case ')':
                icon = map.iconD;
                break;
            case '2':
                icon = map.iconAe;
                break;
            case '3':
                icon = map.iconZ;
                break;
            case '4':
                icon = map.iconAa;
                break;
            case '5':
                icon = map.iconY;
                break;
            case '6':
                icon = map.iconR;
                break;
            case '9':
                icon = map.iconS;
                break;
            case ':':
                icon = map.iconX;
                break;
            case ';':
                icon = map.iconAc;
                break;
            case '<':
                icon = map.iconAb;
                break;
            case '=':
                icon = map.iconAg;
                break;
            case '>':
                icon = map.iconAf;
                break;
            case '?':
                icon = map.iconV;
                break;
            case '@':
                icon = map.iconU;
                break;
            case 'A':
                icon = map.iconAd;
                break;
            case 'B':
                icon = map.iconW;
                break;
            case 'C':
                icon = map.iconQ;
                break;
        }
        // The eighteen values cover 0 to 17 with no repeats, so each row of frameTable belongs to
        // exactly one symbol. A new row needs a new case here, and a new image case above.
        int sym = -1;
        switch(this.def.symbol) {
            case '\'':
                sym = 4;
                break;
            case ')':
                sym = 13;
                break;
            case '2':
                sym = 15;
                break;
            case '3':
                sym = 9;
                break;
            case '4':
                sym = 10;
                break;
            case '5':
                sym = 8;
                break;
            case '6':
                sym = 1;
                break;
            case '9':
                sym = 2;
                break;
            case ':':
                sym = 7;
                break;
            case ';':
                sym = 12;
                break;
            case '<':
                sym = 11;
                break;
            case '=':
                sym = 17;
                break;
            case '>':
                sym = 16;
                break;
            case '?':
                sym = 5;
                break;
            case '@':
                sym = 3;
                break;
            case 'A':
                sym = 14;
                break;
            case 'B':
                sym = 6;
                break;
            case 'C':
                sym = 0;
                break;
        }
        // Columns 0 to 3 of the row give the source x, y, width and height; columns 4 and 5 are
        // added to x and y. The region is drawn untransformed with anchor 0, which MIDP treats as
        // top-left.
        g.drawRegion(icon, frameTable[sym][0][ang - 1], frameTable[sym][1][ang - 1], frameTable[sym][2][ang - 1], frameTable[sym][3][ang - 1], 0, x + frameTable[sym][4][ang - 1], y + frameTable[sym][5][ang - 1], 0);
    }

    /**
     * Draws cell idx of a strip image over the turret. Cells are laid out horizontally, with the
     * row chosen by whether the facing is even or odd. An idx of 0 or less draws nothing.
     */
    public final void drawCount(BattleMap map, Graphics g, int x, int y, byte ang, int idx) {
        if(idx > 0) {
            int off;
            // The inset off both shrinks the square cell and shifts it, keeping its centre where a
            // full 35-pixel cell's centre would be. For kind 5, off is 7 and t is 21, so the cell
            // starts 7 pixels in and ends 7 pixels short of 35.
            switch(this.kind) {
                case 1:
                case 7:
                case 16:
                case 21:
                    off = 8;
                    break;
                case 5:
                    off = 7;
                    break;
                case 18:
                case 20:
                    off = 6;
                    break;
                default:
                    off = 0;
                    break;
            }
            int t = 35;
            // t = 35 - 2*off, giving 19 for off 8, 21 for off 7, 23 for off 6 and 35 for off 0.
            t -= off << 1;
            Image icon = null;
            // Symbols with no case here, such as 'D', leave icon null, and drawRegion then has no
            // image to draw.
            switch(this.def.symbol) {
                case '\'':
                case '2':
                case '=':
                case '>':
                    icon = map.topIconE;
                    break;
                case ')':
                case '3':
                case '5':
                case ':':
                    icon = map.topIconN;
                    break;
                case '4':
                case ';':
                case '<':
                    icon = map.topIconQ;
                    break;
                case '6':
                case '9':
                case '?':
                case 'B':
                case 'C':
                    icon = map.topIconD;
                    break;
                case '@':
                    icon = map.topIconI;
                    break;
                case 'A':
                    icon = map.topIconM;
                    break;
            }
            // The offset table depends on the symbol first and then on mirrored, so the two flags
            // interact only in the default branch.
            switch(this.def.symbol) {
                case '\'':
                    // The source x is t * (idx - 1), so idx 1 is the leftmost cell. With t 21 and
                    // idx 3, the source x is 42. An even facing reads row 0 at source y 0; an odd
                    // facing reads row 1 at source y t. The cell is square, so the rotating
                    // transforms in frameCol do not change its drawn size.
                    g.drawRegion(icon, t * (idx - 1), t * (ang % 2 == 0 ? 0 : 1), t, t, frameCol[ang - 1], x + dxLarge[ang - 1] + off, y + dyLarge[ang - 1] + off, 0);
                    break;
                case ')':
                    g.drawRegion(icon, t * (idx - 1), t * (ang % 2 == 0 ? 0 : 1), t, t, frameCol[ang - 1], x + dxSmall[ang - 1] + off, y + dySmall[ang - 1] + off, 0);
                    break;
                default:
                    if(this.mirrored) {
                        int extraY = 0;
                        // Symbol '@' shares the alternate offsets but is drawn 3 pixels higher.
                        if(this.def.symbol == '@') {
                            extraY = -3;
                        }
                        g.drawRegion(icon, t * (idx - 1), t * (ang % 2 == 0 ? 0 : 1), t, t, frameCol[ang - 1], x + dxAlt[ang - 1] + off, y + dyAlt[ang - 1] + off + extraY, 0);
                    } else {
                        g.drawRegion(icon, t * (idx - 1), t * (ang % 2 == 0 ? 0 : 1), t, t, frameCol[ang - 1], x + dxNormal[ang - 1] + off, y + dyNormal[ang - 1] + off, 0);
                    }
            }
        }
    }

    /** True when shoot() could fire now. */
    public final boolean recharged() {
        // Must stay identical to the guard in shoot, so that a caller checking this first gets the
        // same answer shoot would act on.
        return this.cooldown != -1 && this.cooldown != this.reload && this.shots != 0;
    }

    /**
     * Has no lower bound. A turret left unfired keeps counting down, and if cooldown ever reaches
     * -1 it stays there, because -1 is the value that both this method and shoot treat as
     * inactive.
     */
    public final void tickCooldown() {
        if(this.cooldown != -1) {
            --this.cooldown;
        }
    }
}
