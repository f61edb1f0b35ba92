/*
 * Shared base for units placed on a grid of 40-pixel tiles, holding movement, health, sight and
 * combat stats plus the sprite geometry tables used to draw them. Sight checks go from
 * getVisibility through computeCoverage to traceSegment, which walks the cells along a line and
 * reads each cell's passability. estimateHitChance combines angle-based odds with per-cell factors
 * from traceAttenuation, and findProjectilePath walks the same kind of line, calling traceRay per
 * cell until it yields a Projectile. continueMoving drives path movement through abstract hooks,
 * spending movesLeft per step. The static draw methods place image regions relative to an anchor
 * 32 pixels left of and 68 pixels above the draw point, and the setBounds methods write the
 * matching rectangle into the bound fields.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses must supply update, setActive, resetState and the movement hooks onStartMove,
 * hasPathLeft, advancePath, isArrived and updateFacing; every other method here is either final or
 * has a default body.
 */
abstract class BattleUnit extends Actor {
    /**
     * Upper bound that moveAlong clamps movePoints to; reduceMovePoints does not consult it.
     */
    public short maxMovePoints;
    public short movesPerTurn;
    public short startMovePoints;
    /**
     * Current move points: lowered by reduceMovePoints, raised by moveAlong to no more than
     * maxMovePoints, and set to 0 by die.
     */
    public short movePoints;
    /**
     * Budget spent by movement: continueMoving keeps stepping while it is nonzero and stops when
     * the next step costs more than is left (4 straight, 6 diagonal); turnTowardPoint spends one.
     */
    public short movesLeft;
    /**
     * Health. takeDamage never leaves it below 0, and isFreeToRest and initParticles act only when
     * it is exactly 0.
     */
    public short hitPoints;
    /** Maximum hit points. */
    public short maxHealth;
    /**
     * Grid cell of the unit. Pixel positions use tile*40 for a cell's corner and tile*40+20 for
     * its center, so cell 3 spans pixels 120 to 159 with its center at 140.
     */
    public byte tileX;
    public byte tileY;
    /**
     * Direction code 1 to 8 as produced by getDirectionTo: 1 up (toward smaller tileY), 2
     * up-right, 3 right, and so on clockwise to 8 up-left, so even codes are diagonals. It is used
     * as facing-1 to pick a row of the offset tables; turnToward keeps it inside 1..8.
     */
    public byte facing;
    /**
     * Radius in pixels of the circle that getLineDiscriminant tests a line against;
     * estimateHitChance also uses it as the target size when this unit is the occupant aimed at.
     */
    public byte aimRadius;
    /**
     * Height limit for hits: traceRay counts a projectile crossing this unit only when its height
     * at that point is no more than armor. estimateHitChance reads it as the target's armor.
     */
    public byte armor;
    /**
     * Launch height and arc selector: 0 gives a flat shot, above 25 a high arc whose blocking
     * rules switch where the path's height passes 25, anything else a low arc.
     */
    public byte attackRange;
    /**
     * Cover value a shooter sees when this unit occupies the target cell; getTerrainDefense and
     * estimateHitChance read it.
     */
    public byte defenseBonus;
    /**
     * Cell the unit stands on; the drawing methods take its screenX and screenY from map.tiles, so
     * it must be set before drawing.
     */
    public Tile currentTile;
    /**
     * Second cell the unit covers, or null. renderOnTile draws the unit on the larger of the two
     * rows and redraws walls, items and the following columns of both cells.
     */
    public Tile targetTile;
    /**
     * Visibility radius in cells. getVisibility allows half a cell of slack, so range 5 still sees
     * a cell 5.4 cells away, since 5.4 - 0.5 is not above 5.
     */
    public byte sightRange;
    public byte level;
    /**
     * Hit flash countdown: takeDamage sets 10 on a survived hit and -10 on a fatal one;
     * drawHitFlash draws whenever it is positive and on even negative values.
     */
    public byte hitFlashTimer;
    public boolean isSelected;
    /**
     * Planned path node; continueMoving reads its direction and its parent's direction and
     * position, and sets it to null when the next cell cannot be entered.
     */
    public PathNode pathPlan;
    /**
     * One-based column into the step offset tables; 0 means no step offset. die and
     * turnTowardPoint reset it to 0.
     */
    protected byte attackIndex;
    public byte slot;
    /** Model and animation set (0-12), chosen by the level script. */
    public byte initiative;
    /**
     * Screen shift for each direction (row facing-1) at each of seven step positions (columns 1 to
     * 7). Values grow toward the last column; direction 2, for example, reaches 40 pixels sideways
     * with no vertical change.
     */
    protected static final int[][] offsetX = {{3, 6, 9, 11, 14, 17, 20}, {6, 11, 17, 23, 29, 34, 40}, {3, 6, 9, 11, 14, 17, 20}, {0, 0, 0, 0, 0, 0, 0}, {-3, -6, -9, -11, -14, -17, -20}, {-6, -11, -17, -23, -29, -34, -40}, {-3, -6, -9, -11, -14, -17, -20}, {0, 0, 0, 0, 0, 0, 0}};
    protected static final int[][] offsetY = {{-1, -3, -4, -6, -7, -9, -10}, {0, 0, 0, 0, 0, 0, 0}, {1, 3, 4, 6, 7, 9, 10}, {3, 6, 9, 11, 14, 17, 20}, {1, 3, 4, 6, 7, 9, 10}, {0, 0, 0, 0, 0, 0, 0}, {-1, -3, -4, -6, -7, -9, -10}, {-3, -6, -9, -11, -14, -17, -20}};
    /**
     * Five-column version of the step shift tables, read by getAltOffsetX/Y, drawFrame,
     * drawSpecialSprite and setBoundsCorner. Steps are even, such as 4, 8, 12, 16, 20 for
     * direction 1.
     */
    private static int[][] altOffsetX = {{4, 8, 12, 16, 20}, {8, 16, 24, 32, 40}, {4, 8, 12, 16, 20}, {0, 0, 0, 0, 0}, {-4, -8, -12, -16, -20}, {-8, -16, -24, -32, -40}, {-4, -8, -12, -16, -20}, {0, 0, 0, 0, 0}};
    private static int[][] altOffsetY = {{-2, -4, -6, -8, -10}, {0, 0, 0, 0, 0}, {2, 4, 6, 8, 10}, {4, 8, 12, 16, 20}, {2, 4, 6, 8, 10}, {0, 0, 0, 0, 0}, {-2, -4, -6, -8, -10}, {-4, -8, -12, -16, -20}};
    /**
     * Checked by renderOnTile to draw the hit flash, by die to focus on the cell, and by
     * continueMoving to hand off with actionCode 2. On a TankUnit occupant it also changes which
     * corner the aiming code measures from.
     */
    public boolean isDone;
    public boolean isMarked;
    /** Marked by the enemy AI: health-bar frame 1, edge marker 4. */
    public boolean highlighted;
    /**
     * Sprite bounding box relative to the draw point, written by the setBounds methods for the
     * same frame their matching draw method picks. Left and top already include the -32 and -68
     * anchor.
     */
    public int boundLeft;
    public int boundRight;
    public int boundTop;
    public int boundBottom;
    /**
     * Per-frame region tables for drawUnitSprite and setBoundsCornerAlt, 66 entries each, with
     * frames in rows of seven and entries 56 to 65 for unit types 4 and 5. As filled, every entry
     * is a 32 by 48 region at source 0,0, drawn 16 right of and 20 below the anchor.
     */
    public static final short[] frameOffsetX = fill(66, 16);
    public static final short[] frameOffsetY = fill(66, 20);
    public static final short[] frameWidths = fill(66, 32);
    public static final short[] frameHeights = fill(66, 48);
    public static final short[] frameSrcX = fill(66, 0);
    public static final short[] frameSrcY = fill(66, 0);
    /**
     * Same layout as the frame tables; drawUnitSprite uses them with topIconI when alt is false,
     * and setBoundsCornerAlt uses them when layerType is not 1.
     */
    public static final short[] altFrameOffsetX = fill(66, 16);
    public static final short[] altFrameOffsetY = fill(66, 20);
    public static final short[] altFrameWidths = fill(66, 32);
    public static final short[] altFrameHeights = fill(66, 48);
    public static final short[] altFrameSrcX = fill(66, 0);
    public static final short[] altFrameSrcY = fill(66, 0);
    /**
     * Region tables for drawSpecialSprite and setBoundsCorner, 53 entries. An index is 0 or 23,
     * plus a row step of 0 to 4, plus 6 or 5 per column.
     */
    private static short[] specialSrcX = fill(53, 0);
    private static short[] specialSrcY = fill(53, 0);
    private static short[] specialWidths = fill(53, 32);
    private static short[] specialHeights = fill(53, 48);
    private static short[] specialOffsetX = fill(53, 16);
    private static short[] specialOffsetY = fill(53, 20);
    /**
     * Region tables for drawLayeredUnit, drawShadowedUnit and setBoundsWithPlanes. They hold
     * blocks of ten per state starting at (state-1)*10, where entries 0 and 1 are the base frames
     * chosen by turret mirroring and entries 2 onward are body frames. Entries 80 to 89 serve unit
     * types 4 and 5.
     */
    public static final short[] layerOffsetX = fill(90, 16);
    public static final short[] layerOffsetY = fill(90, 20);
    public static final short[] layerWidths = fill(90, 32);
    public static final short[] layerHeights = fill(90, 48);
    public static final short[] layerSrcX = fill(90, 0);
    public static final short[] layerSrcY = fill(90, 0);
    /**
     * Same layout as the layer tables; drawBanner and setBoundsSecondary read them.
     */
    public static final short[] secondaryOffsetX = fill(90, 16);
    public static final short[] secondaryOffsetY = fill(90, 20);
    public static final short[] secondaryWidths = fill(90, 32);
    public static final short[] secondaryHeights = fill(90, 48);
    public static final short[] secondarySrcX = fill(90, 0);
    public static final short[] secondarySrcY = fill(90, 0);
    /**
     * Region tables for drawFlatSprite and setBoundsFlat, 82 entries in blocks of nine per state,
     * with entries 72 to 81 for unit types 4 and 5.
     */
    public static final short[] flatOffsetX = fill(82, 16);
    public static final short[] flatOffsetY = fill(82, 20);
    public static final short[] flatWidths = fill(82, 32);
    public static final short[] flatHeights = fill(82, 48);
    public static final short[] flatSrcX = fill(82, 0);
    public static final short[] flatSrcY = fill(82, 0);
    /**
     * Direction last computed by turnTowardPoint; 0 when the point lies in the unit's own cell.
     */
    protected byte hoverDirection;
    /**
     * Must be true for isFreeToRest to hold; the constructor sets it.
     */
    protected boolean canAct;
    /**
     * Region tables for drawCarrySprite and setBoundsFromTile, indexed like the frame tables: rows
     * of seven, with entries 56 onward for type 4.
     */
    private static short[] carryOffsetX = {};
    private static short[] carryOffsetY = {23, 23, 23, 23, 23, 23, 23, 22, 22, 22, 22, 22, 22, 22, 21, 21, 21, 21, 21, 21, 21, 21,
            21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 21, 22, 22, 22, 22, 22, 22, 22, 23, 23, 23, 23, 23, 23, 23,
            23, 23, 23, 23, 23, 23, 23, 26, 29, 31, 44, 56, 22, 23, 31, 40, 58};
    private static short[] carryWidths = {};
    private static short[] carryHeights = {};
    private static short[] carrySrcX = {};
    private static short[] carrySrcY = {};
    /**
     * Observer units. The Vector is created on the first addObserver and set back to null when the
     * last one is removed, so null means there are none.
     */
    public Vector listeners;
    /**
     * Subtracted from attackRange when findProjectilePath turns distance into an elevation angle.
     */
    protected int rangeOffset;
    public byte animFrame;
    public byte animTick;
    public byte animRow;
    /**
     * continueMoving ends with true when this is 8, and resets it to 0 when the next cell is
     * blocked.
     */
    public byte actionState;
    public byte targetIndex;
    public byte waitTurns;
    /**
     * Number of damage-over-time stacks, 0 to 3; tickDamageEffect deals 5 damage per stack each
     * tick.
     */
    protected byte poisonStacks;
    /**
     * Per-stack particle position and size. initParticles allocates each with length 3, and they
     * are set to null together when the stacks run out or the unit dies.
     */
    protected byte[] particleX;
    protected byte[] particleY;
    protected byte[] particleSize;
    /**
     * Region tables for drawTerrainSprite and setBoundsForTile, indexed in rows of seven like the
     * frame tables.
     */
    private static byte[] cellOffsetX = {};
    private static byte[] cellOffsetY = {};
    private static byte[] cellWidths = {};
    private static byte[] cellHeights = {};
    private static char[] cellSrcX = {};
    private static char[] cellSrcY = {};

    /**
     * canAct starts true so that a new unit can pass isFreeToRest; slot starts at 0.
     */
    public BattleUnit() {
        this.canAct = true;
        this.slot = 0;
    }

    /** A region table of n equal entries: every placeholder sprite frame is the same rectangle. */
    private static short[] fill(int n, int value) {
        short[] table = new short[n];
        for (int i = 0; i < n; i++) {
            table[i] = (short) value;
        }
        return table;
    }

    public char getGlyph() {
        return '\0';
    }

    /**
     * Adds the observer at most once. indexOf compares with equals, so a unit already in the list
     * is not added again.
     */
    public final void addObserver(BattleUnit observer) {
        if (this.listeners == null) {
            this.listeners = new Vector();
        }

        if (this.listeners.indexOf(observer) == -1) {
            this.listeners.addElement(observer);
        }
    }

    /**
     * Removing an absent observer changes nothing. When the list empties it is dropped to null, to
     * match the lazy creation in addObserver.
     */
    public final void removeObserver(BattleUnit observer) {
        if (this.listeners != null) {
            this.listeners.removeElement(observer);
            if (this.listeners.size() == 0) {
                this.listeners = null;
            }
        }
    }

    public abstract void update();

    public abstract void setActive(boolean flag);

    /**
     * Default with no defense factor; subclasses may override it, as they may getAttackPower.
     */
    public double getDefenseFactor(byte target) {
        return 0.0D;
    }

    public int getAttackPower() {
        return 0;
    }

    /**
     * Fixed modifier per damage type: types 1-4 give 0.5, 5-6 give -0.1, 7-8 and 25 give 0.3, 11
     * gives 1.0, and 18-19 give -0.3. Every other type, including the listed 16, 17, 21 and 22,
     * gives 0.0. tickDamageEffect deals its damage as type 11.
     */
    public static double getDamageModifier(byte damageType) {
        double result = 0.0D;
        switch (damageType) {
            case 1:
            case 2:
            case 3:
            case 4:
                result = 0.5D;
                break;
            case 5:
            case 6:
                result = -0.1D;
                break;
            case 7:
            case 8:
                result = 0.3D;
                break;
            case 11:
                result = 1.0D;
                break;
            case 16:
            case 17:
                result = 0.0D;
                break;
            case 18:
            case 19:
                result = -0.3D;
                break;
            case 21:
            case 22:
                result = 0.0D;
                break;
            case 25:
                result = 0.3D;
        }

        return result;
    }

    /**
     * Subtracts the damage and clamps at 0. The sign of hitFlashTimer records the outcome: 10 for
     * a survived hit, -10 for a fatal one. die is not called here.
     */
    public void takeDamage(int damageValue, Actor source) {
        this.hitPoints -= damageValue;
        if (this.hitPoints > 0) {
            this.hitFlashTimer = 10;
        } else {
            this.hitPoints = 0;
            this.hitFlashTimer = -10;
        }

    }

    /**
     * Java's % keeps the sign, so positive timers give 0 or 1 and always draw. Negative timers
     * draw only on even values: -10 draws, -9 does not, -8 does, which makes a blink. The image is
     * centered horizontally, with its bottom 8 pixels below the point.
     */
    protected final void drawHitFlash(Graphics g, int screenX, int screenY) {
        if (this.hitFlashTimer != 0 && this.hitFlashTimer % 2 != -1) {
            g.drawImage(this.map.hitEffectImage, screenX - (this.map.hitEffectImage.getWidth() >> 1), screenY - this.map.hitEffectImage.getHeight() + 8, 0);
        }

    }

    /**
     * Enters state 12, clears the trail and calls focusAt on the cell's center pixel.
     */
    protected void respawnAtTile() {
        this.state = 12;
        this.resetTrail();
        this.focusAt(this.tileX * 40 + 20, this.tileY * 40 + 20);
    }

    /**
     * Turns one notch toward targetFacing around the 8-direction ring, going the short way: when
     * the gap is over 4 it moves against the naive sign. From 2 toward 7 the gap is 5, so it goes
     * 2 to 1, then 1 to 0 (wrapped to 8), then 8 to 7. A gap of exactly 4 follows the naive sign.
     */
    protected final void turnToward(byte targetFacing) {
        this.facing = (byte)(this.facing + (Math.abs(targetFacing - this.facing) <= 4 ?
            (this.facing < targetFacing ? 1 : -1) :
            -(this.facing < targetFacing ? 1 : -1)));
        // Wraps the ring so that facing stays in 1..8.
        if (this.facing == 0) {
            this.facing = 8;
        } else if (this.facing == 9) {
            this.facing = 1;
        }

    }

    /**
     * No lower bound is applied here.
     */
    public void reduceMovePoints(int damage, Actor attacker) {
        this.movePoints -= damage;
    }

    /**
     * Adds steps but never past maxMovePoints, shows the amount actually added as floating text at
     * the cell center, then applies it. With 8 of 10 points and steps 5, roundedSteps is min(13,
     * 10) - 8 = 2. A Commander also gets effectTimer set to 1.
     */
    public final void moveAlong(int steps) {
        int roundedSteps = Math.min(this.movePoints + steps, this.maxMovePoints) - this.movePoints;
        FloatingText.spawn(Midlet.fontSmallGlow, roundedSteps, this.tileX * 40 + 20, this.tileY * 40 + 20, this, this.map);
        this.movePoints += roundedSteps;
        if (this instanceof Commander) {
            ((Commander)this).effectTimer = 1;
        }
    }

    /**
     * Any positive ammo type counts as available; 0 and negative values do not.
     */
    public boolean hasAmmo(byte ammoType) {
        if (ammoType > 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the negated shift between step layerIndex-1 and step layerIndex for the current
     * facing, so the sum over steps 1..k equals minus the table value at k. Outside states 2, 9
     * and 13 it returns 0. For facing 2, step 3 gives -(17 - 11) = -6, and step 1 gives -6 from
     * the first column alone.
     */
    protected final int getOffsetX(byte layerIndex) {
        if (this.state != 2 && this.state != 9 && this.state != 13) {
            return 0;
        } else {
            int amount = offsetX[this.facing - 1][layerIndex - 1];
            if (layerIndex > 1) {
                amount -= offsetX[this.facing - 1][layerIndex - 2];
            }

            return -amount;
        }
    }

    /**
     * Vertical counterpart over offsetY. For facing 4 (row 3), step 2 gives -(6 - 3) = -3.
     */
    protected final int getOffsetY(byte layerIndex) {
        if (this.state != 2 && this.state != 9 && this.state != 13) {
            return 0;
        } else {
            int amount = offsetY[this.facing - 1][layerIndex - 1];
            if (layerIndex > 1) {
                amount -= offsetY[this.facing - 1][layerIndex - 2];
            }

            return -amount;
        }
    }

    /**
     * Same incremental rule over altOffsetX, whose steps are even, so every step for facing 2
     * gives -8.
     */
    protected final int getAltOffsetX(byte layerIndex) {
        if (this.state != 2 && this.state != 9 && this.state != 13) {
            return 0;
        } else {
            int amount = altOffsetX[this.facing - 1][layerIndex - 1];
            if (layerIndex > 1) {
                amount -= altOffsetX[this.facing - 1][layerIndex - 2];
            }

            return -amount;
        }
    }

    /**
     * Same rule over altOffsetY; for facing 4 every step gives -4.
     */
    protected final int getAltOffsetY(byte layerIndex) {
        if (this.state != 2 && this.state != 9 && this.state != 13) {
            return 0;
        } else {
            int amount = altOffsetY[this.facing - 1][layerIndex - 1];
            if (layerIndex > 1) {
                amount -= altOffsetY[this.facing - 1][layerIndex - 2];
            }

            return -amount;
        }
    }

    /**
     * Draws one of four frames stacked vertically in markerImage, chosen by bodyFrame 0 to 3,
     * around the cell's screen point lowered by 10 pixels. Nothing is drawn in state 5.
     */
    protected final void drawBody(Graphics g, int screenX, int screenY, byte bodyFrame) {
        if (this.state != 5) {
            // Turns the given view offset into the unit's screen position; currentTile must be
            // set.
            screenX += this.map.tiles[this.currentTile.tileX][this.currentTile.tileY].screenX;
            screenY += this.map.tiles[this.currentTile.tileX][this.currentTile.tileY].screenY + 10;
            byte displayState = this.state;
            // State 13 early in a step (attackIndex below 7) is drawn like state 2, so the step
            // offset applies; from index 7 on it uses the plain centered draw.
            if (displayState == 13 && this.attackIndex < 7) {
                displayState = 2;
            }

            // With a nonzero step index, states 2 and 9 add the cumulative offset for that step
            // and return; every other state falls through to the centered draw.
            if (this.attackIndex != 0) {
                switch (displayState) {
                    case 2:
                        g.drawRegion(
                            this.map.markerImage,
                            0,
                            this.map.markerImage.getHeight() / 4 * bodyFrame,
                            this.map.markerImage.getWidth(),
                            this.map.markerImage.getHeight() / 4,
                            0,
                            screenX - this.map.markerImage.getWidth() / 2 + offsetX[this.facing - 1][this.attackIndex - 1],
                            screenY - this.map.markerImage.getHeight() / 8 + offsetY[this.facing - 1][this.attackIndex - 1],
                            0
                        );
                        return;
                    case 9:
                        g.drawRegion(
                            this.map.markerImage,
                            0,
                            this.map.markerImage.getHeight() / 4 * bodyFrame,
                            this.map.markerImage.getWidth(),
                            this.map.markerImage.getHeight() / 4,
                            0,
                            screenX - this.map.markerImage.getWidth() / 2 + offsetX[this.facing - 1][this.attackIndex - 1],
                            screenY - this.map.markerImage.getHeight() / 8 + offsetY[this.facing - 1][this.attackIndex - 1],
                            0
                        );
                        return;
                }
            }

            // Centered draw: half the image width to the left and half a frame height up, where
            // height/8 is half of a frame of height/4.
            g.drawRegion(
                this.map.markerImage,
                0,
                this.map.markerImage.getHeight() / 4 * bodyFrame,
                this.map.markerImage.getWidth(),
                this.map.markerImage.getHeight() / 4,
                0,
                screenX - this.map.markerImage.getWidth() / 2,
                screenY - this.map.markerImage.getHeight() / 8,
                0
            );
        }
    }

    /**
     * Like drawBody but with the five-column alt offsets. With a nonzero step index, states 2 and
     * 9 draw shifted, states 6, 10, 11 and 12 draw centered, and any other state draws nothing.
     * With index 0, every state except 5 draws centered.
     */
    protected final void drawFrame(Graphics g, int screenX, int screenY, byte bodyFrame) {
        if (this.state != 5) {
            screenX += this.map.tiles[this.currentTile.tileX][this.currentTile.tileY].screenX;
            screenY += this.map.tiles[this.currentTile.tileX][this.currentTile.tileY].screenY + 10;
            if (this.attackIndex != 0) {
                switch (this.state) {
                    case 2:
                    case 9:
                        g.drawRegion(
                            this.map.markerImage,
                            0,
                            this.map.markerImage.getHeight() / 4 * bodyFrame,
                            this.map.markerImage.getWidth(),
                            this.map.markerImage.getHeight() / 4,
                            0,
                            screenX - this.map.markerImage.getWidth() / 2 + altOffsetX[this.facing - 1][this.attackIndex - 1],
                            screenY - this.map.markerImage.getHeight() / 8 + altOffsetY[this.facing - 1][this.attackIndex - 1],
                            0
                        );
                        return;
                    case 3:
                    case 4:
                    case 5:
                    case 7:
                    case 8:
                    default:
                        return;
                    case 6:
                    case 10:
                    case 11:
                    case 12:
                        break;
                }
            }

            g.drawRegion(
                this.map.markerImage,
                0,
                this.map.markerImage.getHeight() / 4 * bodyFrame,
                this.map.markerImage.getWidth(),
                this.map.markerImage.getHeight() / 4,
                0,
                screenX - this.map.markerImage.getWidth() / 2,
                screenY - this.map.markerImage.getHeight() / 8,
                0
            );
        }
    }

    /**
     * Draws overlayImage centered on the cell's screen point. The +10 and -10 cancel, so unlike
     * the body draws it is not lowered.
     */
    protected final void drawShadow(Graphics g, int screenX, int screenY) {
        if (this.state != 5) {
            screenX += this.map.tiles[this.currentTile.tileX][this.currentTile.tileY].screenX;
            screenY += this.map.tiles[this.currentTile.tileX][this.currentTile.tileY].screenY + 10 - 10;
            g.drawRegion(
                this.map.overlayImage,
                0,
                0,
                this.map.overlayImage.getWidth(),
                this.map.overlayImage.getHeight(),
                0,
                screenX - this.map.overlayImage.getWidth() / 2,
                screenY - this.map.overlayImage.getHeight() / 2,
                0
            );
        }
    }

    /**
     * Drawing pass run row by row: it returns false unless the row of currentViewTile is the
     * larger of the unit's two rows, so a unit spanning two rows is drawn once. It draws the
     * overlay, the hit flash for a Commander or a done unit, and then the walls and items of the
     * covered cells and the columns to their right, so these are painted over the unit. The return
     * value comes from map.drawColumns.
     */
    public boolean renderOnTile(Graphics g, int screenX, int screenY, Tile currentViewTile) {
        if (currentViewTile.tileY != Math.max(
                this.currentTile.tileY, this.targetTile == null ? -1 : this.targetTile.tileY)) {
            return false;
        } else {
            int unitX = screenX + this.map.tiles[this.currentTile.tileX][this.currentTile.tileY].screenX;
            int unitY = screenY + this.map.tiles[this.currentTile.tileX][this.currentTile.tileY].screenY + 10;
            this.drawOverlay(g, unitX, unitY);
            // The hit flash is drawn only for Commander instances and units marked done.
            if (this instanceof Commander || this.isDone) {
                this.drawHitFlash(g, unitX, unitY);
            }

            // Single cell: redraw its wall and items, then the columns right of tileX on this row.
            if (this.targetTile == null) {
                if (this.currentTile.wall != null) {
                    this.currentTile.wall.draw(g, screenX, screenY);
                }

                if (this.currentTile.hasItems()) {
                    this.currentTile.renderItems(g, screenX, screenY, this.map);
                }

                return this.map.drawColumns(g, this.tileX + 1, this.tileY, this.tileY);
            } else if (this.targetTile.tileY == this.currentTile.tileY) {
                if (this.currentTile.tileX < this.targetTile.tileX) {
                    if (this.currentTile.wall != null) {
                        this.currentTile.wall.draw(g, screenX, screenY);
                    }

                    if (this.currentTile.hasItems()) {
                        this.currentTile.renderItems(g, screenX, screenY, this.map);
                    }

                    if (this.targetTile.wall != null) {
                        this.targetTile.wall.draw(g, screenX, screenY);
                    }

                    if (this.targetTile.hasItems()) {
                        this.targetTile.renderItems(g, screenX, screenY, this.map);
                    }
                } else {
                    if (this.targetTile.wall != null) {
                        this.targetTile.wall.draw(g, screenX, screenY);
                    }

                    if (this.targetTile.hasItems()) {
                        this.targetTile.renderItems(g, screenX, screenY, this.map);
                    }

                    if (this.currentTile.wall != null) {
                        this.currentTile.wall.draw(g, screenX, screenY);
                    }

                    if (this.currentTile.hasItems()) {
                        this.currentTile.renderItems(g, screenX, screenY, this.map);
                    }
                }

                return this.map.drawColumns(g, Math.max(this.currentTile.tileX, this.targetTile.tileX) + 1, this.tileY, this.tileY);
            } else if (this.targetTile.tileY > this.currentTile.tileY) {
                if (this.currentTile.wall != null) {
                    this.currentTile.wall.draw(g, screenX, screenY);
                }

                if (this.currentTile.hasItems()) {
                    this.currentTile.renderItems(g, screenX, screenY, this.map);
                }

                if (this.targetTile.wall != null) {
                    this.targetTile.wall.draw(g, screenX, screenY);
                }

                if (this.targetTile.hasItems()) {
                    this.targetTile.renderItems(g, screenX, screenY, this.map);
                }

                this.map.drawColumns(g, this.currentTile.tileX + 1, this.currentTile.tileY, this.currentTile.tileY);
                return this.map.drawColumns(g, this.targetTile.tileX + 1, this.targetTile.tileY, this.targetTile.tileY);
            } else {
                if (this.targetTile.wall != null) {
                    this.targetTile.wall.draw(g, screenX, screenY);
                }

                if (this.targetTile.hasItems()) {
                    this.targetTile.renderItems(g, screenX, screenY, this.map);
                }

                if (this.currentTile.wall != null) {
                    this.currentTile.wall.draw(g, screenX, screenY);
                }

                if (this.currentTile.hasItems()) {
                    this.currentTile.renderItems(g, screenX, screenY, this.map);
                }

                this.map.drawColumns(g, this.targetTile.tileX + 1, this.targetTile.tileY, this.targetTile.tileY);
                return this.map.drawColumns(g, this.currentTile.tileX + 1, this.currentTile.tileY, this.currentTile.tileY);
            }
        }
    }

    /**
     * Hook drawn first in renderOnTile, before the hit flash; it is empty by default.
     */
    protected void drawOverlay(Graphics g, int screenX, int screenY) {
    }

    // Arctangent approximation.
    public static double atanApprox(double d1) {
        // Folds the argument into 0..1 using atan(-x) = -atan(x) and atan(x) = pi/2 - atan(1/x).
        // It then applies atan(x) = pi/6 + atan((x*sqrt3 - 1)/(x + sqrt3)) until the argument is
        // at most 0.2618 (pi/12), uses a rational fit there, and adds pi/6 per reduction. For x =
        // 1, two reductions give about -0.268, the fit gives about -0.2618, and adding 1.0472
        // yields 0.7854, which is pi/4.
        double d2 = Math.sqrt(3.0);
        boolean flag = false;
        boolean flag1 = false;
        int i = 0;
        if (d1 < 0.0) {
            d1 = -d1;
            flag = true;
        }

        // Double.MAX_VALUE inverts to nearly 0, so the result is pi/2; getDirectionTo and
        // findProjectilePath pass it for vertical lines.
        if (d1 > 1.0) {
            d1 = 1.0 / d1;
            flag1 = true;
        }

        for (; d1 > 0.2617993877991494; ++i) {
            d1 = (d1 * d2 - 1.0) * (1.0 / (d1 + d2));
        }

        double d3 = d1 * d1;
        double d4 = (0.55913709 / (d3 + 1.4087812) + 0.60310579 - d3 * 0.05160454) * d1;
        for (; i > 0; --i) {
            d4 += 0.5235987755982988;
        }

        if (flag1) {
            d4 = 1.5707963267948966 - d4;
        }

        if (flag) {
            d4 = -d4;
        }

        return d4;
    }

    /**
     * Maps a target pixel to a direction code by its angle from this cell's center, or returns 0
     * if the pixel lies in this cell. The angle runs counterclockwise from +x with screen y
     * flipped.
     */
    protected final byte getDirectionTo(int targetPixelX, int targetPixelY) {
        if (this.isAtTile(targetPixelX / 40, targetPixelY / 40)) {
            return 0;
        } else {
            int ownCenterX = this.tileX * 40 + 20;
            int ownCenterY = this.tileY * 40 + 20;
            // Quadrant 1 is right-above, 2 left-above, 3 left-below and 4 right-below. atan of
            // |dy/dx| is then mirrored for the even quadrants and offset by 0, pi or 2pi, so the
            // angle spans 0..2pi.
            byte quadrant = (byte)(targetPixelX >= ownCenterX ? (targetPixelY >= ownCenterY ? 4 : 1) : (targetPixelY >= ownCenterY ? 3 : 2));
            double angle1 = atanApprox(targetPixelX == ownCenterX ? Double.MAX_VALUE : Math.abs((double)(targetPixelY - ownCenterY) / (double)(targetPixelX - ownCenterX)));
            double angle2 = angle1 * (double)(quadrant % 2 == 0 ? -1 : 1) + (double)(quadrant == 4 ? 6.283185307179586 :
                (quadrant == 1 ? 0.0 : 3.141592653589793));
            // Eight 45-degree sectors centered on the axes and diagonals; angles within pi/8 of 0
            // give 3. From cell (2,2), center (100,100), target (140,60) lies in quadrant 1 at
            // pi/4 and gives 2, while target (60,100) lies in quadrant 3 at pi and gives 7.
            return (byte)(angle2 >= 0.39269908169872414 && angle2 < 5.890486225480862 ? (
                angle2 >= 0.39269908169872414 && angle2 < 1.1780972450961724 ? 2 : (
                    angle2 >= 1.1780972450961724 && angle2 < 1.9634954084936207 ? 1 : (
                        angle2 >= 1.9634954084936207 && angle2 < 2.748893571891069 ? 8 : (
                            angle2 >= 2.748893571891069 && angle2 < 3.5342917352885173 ? 7 : (
                                angle2 >= 3.5342917352885173 && angle2 < 4.319689898685965 ? 6 : (
                                    angle2 >= 4.319689898685965 && angle2 < 5.105088062083414 ? 5 : (
                                        angle2 >= 5.105088062083414 && angle2 < 5.890486225480862 ? 4 : 0
                                    )
                                )
                            )
                        )
                    )
                )
            ) : 3);
        }
    }

    protected boolean isAtTile(int tx, int ty) {
        if (this.tileX == tx && this.tileY == ty) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0 in states 4, 5 and 17, for cells beyond sightRange plus half a cell, and for cells
     * outside the facing's view; otherwise it returns the computeCoverage result from this cell.
     * Straight facings (1, 3, 5, 7) keep a 90-degree cone around their axis, where ties of |dx|
     * and |dy| stay visible. Diagonal facings keep the quadrant between their two axes, including
     * the axes.
     */
    public byte getVisibility(byte targetTileX, byte targetTileY) {
        if (this.state != 5 && this.state != 4 && this.state != 17) {
            double distance = Math.sqrt((double)(
                (this.tileX - targetTileX) * (this.tileX - targetTileX) + (this.tileY - targetTileY) * (this.tileY - targetTileY)
            ));
            if (distance - 0.5 > (double)this.sightRange) {
                return 0;
            } else {
                // For facing 1 at (5,5), the cell (6,3) is kept because |dx| 1 is at most |dy| 2,
                // while (8,4) is cut.
                switch (this.facing) {
                    case 1:
                        if (targetTileY > this.tileY || Math.abs(targetTileX - this.tileX) > Math.abs(targetTileY - this.tileY)) {
                            return 0;
                        }
                        break;
                    case 2:
                        if (targetTileY > this.tileY || targetTileX < this.tileX) {
                            return 0;
                        }
                        break;
                    case 3:
                        if (targetTileX < this.tileX || Math.abs(targetTileX - this.tileX) < Math.abs(targetTileY - this.tileY)) {
                            return 0;
                        }
                        break;
                    case 4:
                        if (targetTileY < this.tileY || targetTileX < this.tileX) {
                            return 0;
                        }
                        break;
                    case 5:
                        if (targetTileY < this.tileY || Math.abs(targetTileX - this.tileX) > Math.abs(targetTileY - this.tileY)) {
                            return 0;
                        }
                        break;
                    case 6:
                        if (targetTileY < this.tileY || targetTileX > this.tileX) {
                            return 0;
                        }
                        break;
                    case 7:
                        if (targetTileX > this.tileX || Math.abs(targetTileX - this.tileX) < Math.abs(targetTileY - this.tileY)) {
                            return 0;
                        }
                        break;
                    case 8:
                        if (targetTileX > this.tileX || targetTileY > this.tileY) {
                            return 0;
                        }
                }

                return this.computeCoverage(this.tileX, this.tileY, targetTileX, targetTileY, this.attackRange);
            }
        } else {
            return 0;
        }
    }

    /**
     * Runs once: a unit already in state 4 or 5 is ignored. It zeroes movePoints and the step
     * index, lets the subclass reset through resetState, clears any damage-over-time particles and
     * highlighted, and tells the killer through notifyKilled. For a done unit it also focuses on
     * its cell with focusMode 2.
     */
    public void die(Actor killer) {
        if (this.state != 4 && this.state != 5) {
            this.movePoints = 0;
            this.state = 4;
            this.attackIndex = 0;
            this.resetState();
            this.resetTrail();
            if (this.poisonStacks > 0) {
                this.poisonStacks = 0;
                this.particleSize = null;
                this.particleY = null;
                this.particleX = null;
            }

            if (this.highlighted) {
                this.highlighted = false;
            }

            if (killer != null) {
                killer.notifyKilled(this, false);
            }

            if (this.isDone) {
                this.focusAt(this.tileX * 40 + 20, this.tileY * 40 + 20);
                this.focusMode = 2;
            }

        }
    }

    public abstract void resetState();

    /**
     * Discriminant for where the line y = slope*x + intercept meets the circle of radius aimRadius
     * around this unit's cell center (cx, cy). Substituting the line gives (1+m^2)x^2 + 2(m(b-cy)
     * - cx)x + (b-cy)^2 + cx^2 - r^2 = 0, and this returns its quarter discriminant. Negative
     * means a miss, zero a tangent, and positive two crossings at x = (cx - m(b-cy) ±
     * sqrt(D))/(1+m^2), as traceRay uses.
     */
    public double getLineDiscriminant(double slope, double intercept) {
        return (
            (-(double)(this.tileX * 40 + 20) + slope * (intercept - (double)(this.tileY * 40 + 20))) * (-(double)(this.tileX * 40 + 20) + slope * (intercept - (double)(this.tileY * 40 + 20)))
            - (1.0 + slope * slope) * (
                (intercept - (double)(this.tileY * 40 + 20)) * (intercept - (double)(this.tileY * 40 + 20))
                + (double)((this.tileX * 40 + 20) * (this.tileX * 40 + 20)) - (double)(this.aimRadius * this.aimRadius)
            )
        );
    }

    /**
     * A target in the same cell counts as fully clear (3). Otherwise it traces from this cell's
     * center to four points 10 pixels inside the target cell's corners and ORs the results, so a
     * bit survives if any of the four lines keeps it; 0 means every line was blocked.
     */
    public final byte computeCoverage(byte fromTileX, byte fromTileY, byte toTileX, byte toTileY, byte attackRange) {
        if (fromTileX == toTileX && fromTileY == toTileY) {
            return 3;
        }
        int startX = fromTileX * 40 + 20;
        int startY = fromTileY * 40 + 20;
        int tileWorldX = toTileX * 40;
        int tileWorldY = toTileY * 40;
        return (byte)(this.traceSegment(startX, startY, tileWorldX + 10, tileWorldY + 10, fromTileX, fromTileY, toTileX, toTileY, attackRange)
            | this.traceSegment(startX, startY, tileWorldX + 40 - 10, tileWorldY + 10, fromTileX, fromTileY, toTileX, toTileY, attackRange)
            | this.traceSegment(startX, startY, tileWorldX + 10, tileWorldY + 40 - 10, fromTileX, fromTileY, toTileX, toTileY, attackRange)
            | this.traceSegment(startX, startY, tileWorldX + 40 - 10, tileWorldY + 40 - 10, fromTileX, fromTileY, toTileX, toTileY, attackRange)
        );
    }

    /**
     * Walks the cells along one line and folds each cell's passability into a two-bit result. Arcs
     * with range above 25 use mode 2 and others mode 1; the result starts at 3 and only narrows to
     * the mode or drops to 0. The origin cell is skipped, and reaching the target cell returns at
     * once, so neither is tested.
     */
    private byte traceSegment(int startX, int startY, int endX, int endY, byte fromTileX, byte fromTileY, byte toTileX, byte toTileY, byte attackRange) {
        byte mode = (byte)(attackRange > 25 ? 2 : 1);
        byte result = 3;
        // In mode 2 the crossing point sits at the fraction of the way where a value going
        // linearly from r to 5 reaches 25, that is (25 - r)/(5 - r): for r = 45 this is -20/-40 =
        // 0.5, the midpoint. Mode 1 leaves it at the start.
        int crossX = mode == 2 ? (int)((double)(25 - attackRange) / (double)(5 - attackRange) * (double)(endX - startX) + (double)startX) : startX;
        int crossY = mode == 2 ? (int)((double)(crossX - startX) / (double)(endX - startX) * (double)(endY - startY) + (double)startY) : startY;
        int crossTileX = crossX / 40;
        int crossTileY = crossY / 40;
        boolean pastCross = false;
        byte currentY = fromTileY;
        double slope = 0.0;
        // Lines within one column keep slope 0 and intercept endY, so the row bound below is the
        // target's row and the walk is purely vertical.
        double yIntercept = (double)endY;
        if (fromTileX != toTileX) {
            slope = (double)(endY - startY) / (double)(endX - startX);
            yIntercept = -(double)startX * (double)(endY - startY) / (double)(endX - startX) + (double)startY;
        }

        // The outer loop visits each column from the origin column to the target column inclusive;
        // when the two are equal it runs once.
        for (byte currentX = fromTileX; fromTileX < toTileX && currentX <= toTileX || fromTileX > toTileX && currentX >= toTileX || fromTileX == toTileX && currentX == toTileX; currentX += fromTileX <= toTileX ? 1 : -1) {
            // Row where the line leaves this column: its y at the column's far edge (x =
            // (column+1)*40 when moving right, column*40 when moving left) divided by 40. The
            // inner loop steps row by row toward that row, testing each cell it passes, and the
            // cell it stops at is tested afterward.
            int bound = (int)((currentX + (fromTileX <= toTileX ? 1 : 0)) * 40 * slope + yIntercept) / 40;

            for (; currentY != bound && currentY != toTileY; currentY += bound > currentY ? 1 : -1) {
                if (currentX != fromTileX || currentY != fromTileY) {
                    if (currentX == toTileX && currentY == toTileY) {
                        return result;
                    }

                    if (crossTileX == currentX && crossTileY == currentY) {
                        pastCross = true;
                    }

                    // Passability 0 always blocks. Type 1 blocks a mode-2 trace and narrows a
                    // mode-1 result to 1. Type 2 blocks a mode-1 trace, while in mode 2 it only
                    // narrows the result to 2, and only once pastCross is set.
                    switch (this.map.tiles[currentX][currentY].getPassability(slope, yIntercept)) {
                        case 0:
                            return 0;
                        case 1:
                            result = (byte)(result & 1);
                            if (mode != result) {
                                return 0;
                            }
                            break;
                        case 2:
                            if (mode == 1 || pastCross) {
                                result = (byte)(result & 2);
                                if (mode != result) {
                                    return 0;
                                }
                            }
                    }
                }
            }

            // Tests the cell where the column walk stopped, using the same rules as the inner
            // loop.
            if (currentX != fromTileX || currentY != fromTileY) {
                if (currentX == toTileX && currentY == toTileY) {
                    return result;
                }

                if (crossTileX == currentX && crossTileY == currentY) {
                    pastCross = true;
                }

                switch (this.map.tiles[currentX][currentY].getPassability(slope, yIntercept)) {
                    case 0:
                        return 0;
                    case 1:
                        result = (byte)(result & 1);
                        if (mode != result) {
                            return 0;
                        }
                        break;
                    case 2:
                        if (mode == 1 || pastCross) {
                            result = (byte)(result & 2);
                            if (mode != result) {
                                return 0;
                            }
                        }
                }
            }
        }

        return result;
    }

    /**
     * Walks the same cell sequence as traceSegment but multiplies each cell's getMoveFactor into a
     * factor starting at 1.0. inverse starts true for ranges above 25 and flips at the transition
     * cell, which lies at fraction (25 - range)/(width - range) along the line.
     */
    private double traceAttenuation(int startX, int startY, int endX, int endY, byte originX, byte originY, byte destX, byte destY, byte range, byte width) {
        double factor = 1.0D;
        boolean inverse = range > 25;
        int transZoneScreenX = (int)((double)(25 - range) / (double)(width - range) * (double)(endX - startX) + (double)startX);
        int transZoneScreenY = (int)((double)(transZoneScreenX - startX) / (double)(endX - startX) * (double)(endY - startY) + (double)startY);
        int transZoneTileX = transZoneScreenX / 40;
        int transZoneTileY = transZoneScreenY / 40;
        int currentX = originX;
        int currentY = originY;
        double slope = 0.0D;
        double yIntercept = (double)endY;
        if (originX != destX) {
            slope = (double)(endY - startY) / (double)(endX - startX);
            yIntercept = (double)(-startX) * (double)(endY - startY) / (double)(endX - startX) + (double)startY;
        }

        for (; originX < destX && currentX <= destX || originX > destX && currentX >= destX || originX == destX && currentX == destX; currentX += originX <= destX ? 1 : -1) {
            int bound = (int)((currentX + (originX <= destX ? 1 : 0)) * 40 * slope + yIntercept) / 40;

            for (; currentY != bound && currentY != destY; currentY += bound > currentY ? 1 : -1) {
                if ((currentX != originX || currentY != originY)) {
                    // Returns on reaching the target cell, or any cell whose occupant is also the
                    // target cell's occupant, so a unit covering several cells ends the walk at
                    // the first of them. The non-null test keeps two empty cells from matching.
                    if (currentX == destX && currentY == destY || this.map.tiles[currentX][currentY].occupant != null && this.map.tiles[currentX][currentY].occupant == this.map.tiles[destX][destY].occupant) {
                        return factor;
                    }

                    if (currentX == transZoneTileX && currentY == transZoneTileY) {
                        inverse = !inverse;
                    }

                    factor *= this.map.tiles[currentX][currentY].getMoveFactor(inverse, slope, yIntercept, this instanceof Commander);
                }
            }

            if ((currentX != originX || currentY != originY)) {
                if (currentX == destX && currentY == destY || this.map.tiles[currentX][currentY].occupant != null && this.map.tiles[currentX][currentY].occupant == this.map.tiles[destX][destY].occupant) {
                    return factor;
                }

                if (currentX == transZoneTileX && currentY == transZoneTileY) {
                    inverse = !inverse;
                }

                factor *= this.map.tiles[currentX][currentY].getMoveFactor(inverse, slope, yIntercept, this instanceof Commander);
            }
        }

        return factor;
    }

    /**
     * Estimates a hit probability for a shot at the cell (originX, originY) as an angular chance
     * times a path factor. destX and destY lower accuracy to 70 - (2*destX + destX/2) - 2*destY:
     * destX 4 and destY 3 give 70 - 10 - 6 = 54, and destX 0 forces destY to 0, giving 70.
     */
    public final double estimateHitChance(byte originX, byte originY, byte destX, byte destY, boolean targetCommander) {
        if (destX == 0) {
            destY = 0;
        }

        // Cover, armor and size of the aimed-at cell default to 0, 0 and 20, and a hidden cell
        // keeps them. A cell with flags&3 of 0 takes wall values if it has a wall. Otherwise an
        // occupant supplies defenseBonus, armor and aimRadius, and failing that a wall supplies
        // its values.
        byte targetVisibility = 0;
        byte targetArmor = 0;
        byte targetSize = 20;
        if (!this.map.tiles[originX][originY].isVisible()) {
            targetSize = 20;
        }
        else if (
            (byte)(this.map.tiles[originX][originY].flags & 3) == 0
        ) {
            if (this.map.tiles[originX][originY].wall != null) {
                // Wall values: cover is 25 for a non-solid side plus 12 for a non-solid top. Armor
                // is 50 for a non-solid side, else 25 for a non-solid top, else 0, so a fully
                // solid wall gives 0 and 0.
                targetVisibility = (byte)((
                    !this.map.tiles[originX][originY].wall.baseType.solidSide ? 25 : 0
                ) + (
                    !this.map.tiles[originX][originY].wall.baseType.solidTop ? 12 : 0
                ));
                targetArmor = (byte)(
                    !this.map.tiles[originX][originY].wall.baseType.solidSide ? 50 : (
                        !this.map.tiles[originX][originY].wall.baseType.solidTop ? 25 : 0
                    )
                );
                targetSize = 20;
            }
        } else if (this.map.tiles[originX][originY].occupant != null) {
            targetVisibility = this.map.tiles[originX][originY].occupant.defenseBonus;
            targetArmor = this.map.tiles[originX][originY].occupant.armor;
            targetSize = this.map.tiles[originX][originY].occupant.aimRadius;
        } else if (this.map.tiles[originX][originY].wall != null) {
            targetVisibility = (byte)((
                !this.map.tiles[originX][originY].wall.baseType.solidSide ? 25 : 0
            ) + (
                !this.map.tiles[originX][originY].wall.baseType.solidTop ? 12 : 0
            ));
            targetArmor = (byte)(
                !this.map.tiles[originX][originY].wall.baseType.solidSide ? 50 : (
                    !this.map.tiles[originX][originY].wall.baseType.solidTop ? 25 : 0
                )
            );
            targetSize = 20;
        }

        // Pixel offset from the aimed point to this unit's center. A done TankUnit occupant, or a
        // wide or tall wall, is measured from its anchor cell's corner (cell*40). Any other target
        // uses the cell difference times 40, so one cell apart is 40 pixels.
        int refWorldX = this.map.tiles[originX][originY].occupant == null
            || !(this.map.tiles[originX][originY].occupant instanceof TankUnit)
            || !this.map.tiles[originX][originY].occupant.isDone ? (
                this.map.tiles[originX][originY].wall != null
                && (
                    this.map.tiles[originX][originY].wall.isWide()
                    || this.map.tiles[originX][originY].wall.isTall()
                ) ? this.tileX * 40 + 20 - this.map.tiles[originX][originY].wall.cellX * 40 : (this.tileX - originX) * 40
            ) : this.tileX * 40 + 20 - this.map.tiles[originX][originY].occupant.tileX * 40;
        int refWorldY = this.map.tiles[originX][originY].occupant == null
            || !(this.map.tiles[originX][originY].occupant instanceof TankUnit)
            || !this.map.tiles[originX][originY].occupant.isDone ? (
                this.map.tiles[originX][originY].wall != null
                && (
                    this.map.tiles[originX][originY].wall.isWide()
                    || this.map.tiles[originX][originY].wall.isTall()
                ) ? this.tileY * 40 + 20 - this.map.tiles[originX][originY].wall.cellY * 40 : (this.tileY - originY) * 40
            ) : this.tileY * 40 + 20 - this.map.tiles[originX][originY].occupant.tileY * 40;
        // Cover is capped one below attackRange. This keeps the divisor in aimAngle at 1 or more
        // and makes width differ from range in traceAttenuation's fraction.
        if (targetVisibility >= this.attackRange) {
            targetVisibility = (byte)(this.attackRange - 1);
        }

        // A commander target halves the vertical step below by dividing by 4 instead of 2.
        int arcFactor = 2;
        if (targetCommander) {
            arcFactor = 4;
        }

        double accuracy = 70 - ((destX << 1) + (destX >> 1)) - (destY << 1);
        double distance = Math.sqrt(refWorldX * refWorldX + refWorldY * refWorldY);
        // Horizontal chance is the target's angular width, 2*atan(size/distance), over a spread of
        // max(accuracy/3, 1) degrees. With size 20 at 200 pixels and accuracy 54 this is 0.199 /
        // 0.314, about 0.63; values above 1 are capped later.
        double horizontalChance = 2.0 * atanApprox(targetSize / distance) / Math.toRadians(Math.max(accuracy / 3.0, 1.0));
        // Vertical chance compares elevation angles of the form atan(distance/height): lowAngle
        // uses distance minus size over attackRange, highAngle uses distance plus size over the
        // height left after armor (pi/2 when armor reaches attackRange), and aimAngle uses
        // distance over the height above the cover. Each margin from aimAngle is divided by the
        // step and capped at 1, then the two margins are averaged.
        double lowAngle = atanApprox((distance - targetSize) / this.attackRange);
        int clearRange;
        double highAngle;
        if ((clearRange = this.attackRange - Math.min(targetArmor, this.attackRange)) == 0) {
            highAngle = 1.5707963267948966;
        } else {
            highAngle = atanApprox((distance + targetSize) / clearRange);
        }

        double aimAngle = atanApprox(distance / (this.attackRange - targetVisibility));
        // The step is max(accuracy/10, 1) degrees divided by arcFactor, so accuracy 54 gives 5.4
        // degrees, about 0.094 radians, halved to 0.047 (or quartered for a commander target).
        double angleStep = Math.toRadians(Math.max(accuracy / 10.0, 1.0)) / arcFactor;
        double verticalChance = (Math.min((highAngle - aimAngle) / angleStep, 1.0) + Math.min((aimAngle - lowAngle) / angleStep, 1.0)) / 2.0;
        double baseChance = Math.min(horizontalChance, 1.0) * Math.min(verticalChance, 1.0);
        double pathFactor;
        // A shot at its own cell needs no path. Otherwise the eye point sits 5, 20 or 35 pixels
        // into the cell on each axis, toward the side the unit faces, and the results of four
        // traceAttenuation walks to points 10 pixels inside the target cell's corners are
        // averaged.
        if (this.tileX == originX && this.tileY == originY) {
            pathFactor = 1.0;
        } else {
            int eyeOffsetY = this.facing == 7 || this.facing == 3 ? 20 : (
                this.facing == 5 || this.facing == 4 || this.facing == 6 ? 35 : 5
            );
            int eyeX = this.tileX * 40 + (this.facing == 1 || this.facing == 5 ? 20 : (
                this.facing == 3 || this.facing == 4 || this.facing == 2 ? 35 : 5
            ));
            int eyeY = this.tileY * 40 + eyeOffsetY;
            int aimX = originX * 40;
            int aimY = originY * 40;
            // When this unit's own cell holds a done TankUnit, the corner points move 20 pixels
            // left and up.
            if (this.map.tiles[this.tileX][this.tileY].occupant != null
                && this.map.tiles[this.tileX][this.tileY].occupant instanceof TankUnit
                && this.map.tiles[this.tileX][this.tileY].occupant.isDone) {
                aimX -= 20;
                aimY -= 20;
            }

            int cornerX = aimX + 10;
            int cornerY = aimY + 10;
            double topLeft = this.traceAttenuation(eyeX, eyeY, cornerX, cornerY, this.tileX, this.tileY, (byte)(cornerX / 40), (byte)(cornerY / 40), this.attackRange, targetVisibility);
            cornerX = aimX + 40 - 10;
            cornerY = aimY + 10;
            double topRight = this.traceAttenuation(eyeX, eyeY, cornerX, cornerY, this.tileX, this.tileY, (byte)(cornerX / 40), (byte)(cornerY / 40), this.attackRange, targetVisibility);
            cornerX = aimX + 10;
            cornerY = aimY + 40 - 10;
            double bottomLeft = this.traceAttenuation(eyeX, eyeY, cornerX, cornerY, this.tileX, this.tileY, (byte)(cornerX / 40), (byte)(cornerY / 40), this.attackRange, targetVisibility);
            cornerX = aimX + 40 - 10;
            cornerY = aimY + 40 - 10;
            pathFactor = (topLeft + topRight + bottomLeft
                + this.traceAttenuation(eyeX, eyeY, cornerX, cornerY, this.tileX, this.tileY, (byte)(cornerX / 40), (byte)(cornerY / 40), this.attackRange, targetVisibility))
                / 4.0;
        }

        return baseChance * pathFactor;
    }

    /**
     * Builds the Projectile for one actual shot. It aims at the target cell, randomizes direction
     * within the horizontal spread and elevation within the vertical step, then walks the cells
     * along the resulting line, asking traceRay at each one. It returns the first Projectile
     * produced, or a far-flying one when the line leaves the map. destX and destY adjust accuracy
     * as in estimateHitChance, and flag halves the vertical step.
     */
    public final Projectile findProjectilePath(byte targetTileX, byte targetTileY, byte destX, byte destY, boolean flag, int projectileType, byte projectileSpeed, int baseDamage, int projectileSize, BattleUnit source) {
        if (destX == 0) {
            destY = 0;
        }

        // Launch point inside this cell by facing, using the same eye offsets as
        // estimateHitChance.
        int originZ = this.facing == 7 || this.facing == 3 ? 20 : (
            this.facing == 5 || this.facing == 4 || this.facing == 6 ? 35 : 5
        );
        int originX = this.facing == 1 || this.facing == 5 ? 20 : (
            this.facing == 3 || this.facing == 4 || this.facing == 2 ? 35 : 5
        );
        int startX = this.tileX * 40 + originX;
        int startY = this.tileY * 40 + originZ;
        int roughEndX;
        int roughEndZ;
        // Aim point: the corner of a done TankUnit's cell, the anchor corner of a wide or tall
        // wall, or else the cell center.
        if (this.map.tiles[targetTileX][targetTileY].occupant != null
            && this.map.tiles[targetTileX][targetTileY].occupant instanceof TankUnit
            && this.map.tiles[targetTileX][targetTileY].occupant.isDone) {
            roughEndX = this.map.tiles[targetTileX][targetTileY].occupant.tileX * 40;
            roughEndZ = this.map.tiles[targetTileX][targetTileY].occupant.tileY * 40;
        } else if (this.map.tiles[targetTileX][targetTileY].wall != null
            && (this.map.tiles[targetTileX][targetTileY].wall.isWide() || this.map.tiles[targetTileX][targetTileY].wall.isTall())) {
            roughEndX = this.map.tiles[targetTileX][targetTileY].wall.cellX * 40;
            roughEndZ = this.map.tiles[targetTileX][targetTileY].wall.cellY * 40;
        } else {
            roughEndX = targetTileX * 40 + 20;
            roughEndZ = targetTileY * 40 + 20;
        }

        double startDistance = Math.sqrt((roughEndX - startX) * (roughEndX - startX) + (roughEndZ - startY) * (roughEndZ - startY));
        double accuracy = 70 - ((destX << 1) + (destX >> 1)) - (destY << 1);
        double spread = Math.toRadians(Math.max(accuracy / 3.0, 1.0));
        // Horizontal scatter is drawn by Midlet.randomDouble between -spread/2 and +spread/2;
        // accuracy 54 gives an 18-degree spread, so up to 9 degrees either way.
        double angleOffset = Midlet.randomDouble(-spread / 2.0, spread / 2.0);
        byte quadrant = (byte)(roughEndX >= startX ? (roughEndZ >= startY ? 4 : 1) : (roughEndZ >= startY ? 3 : 2));
        // Direction angle follows the quadrant scheme of getDirectionTo (counterclockwise, screen
        // y flipped), plus the scatter.
        double direction = angleOffset + atanApprox(startX == roughEndX ? Double.MAX_VALUE : Math.abs((double)(roughEndZ - startY) / (roughEndX - startX)))
            * (quadrant % 2 == 0 ? -1 : 1) + (quadrant == 4 ? 6.283185307179586 : (quadrant != 1 ? 3.141592653589793 : 0.0));
        double turnAngle = Math.toRadians(Math.max(accuracy / 10.0, 1.0));
        if (flag) {
            turnAngle /= 2.0;
        }

        // Ground reach: the elevation angle toward the aim point, randomized by up to turnAngle
        // either way and capped at 1.5511613727099602 radians (just under pi/2, so tan stays
        // finite). It is turned back into a distance as tan times attackRange and truncated to
        // int.
        double reach = (int)(Math.tan(Math.min(Midlet.randomDouble(
            atanApprox(startDistance / (this.attackRange - this.rangeOffset)) - turnAngle,
            atanApprox(startDistance / (this.attackRange - this.rangeOffset)) + turnAngle), 1.5511613727099602)) * this.attackRange);
        // Screen y grows downward while the angle is measured upward, so the sine term is
        // subtracted.
        int endX = (int)(Math.cos(direction) * reach) + startX;
        int endY = startY - (int)(Math.sin(direction) * reach);
        Vector collisions = new Vector();
        // Flight profile: attackRange 0 is flat at height 0 throughout. Otherwise height falls
        // linearly from attackRange at launch to 0 at the path's end, and ranges above 25 start as
        // a high arc.
        boolean highArc = this.attackRange > 25;
        boolean flat = this.attackRange == 0;
        double heightSlope = 1.0;
        double heightBase = 1.0;
        int landX = 0;
        int landY = 0;
        int crossTileX = 0;
        int crossTileY = 0;
        int landTileX = 0;
        int landTileY = 0;
        if (!flat) {
            double pathLength = Math.sqrt((endX - startX) * (endX - startX) + (endY - startY) * (endY - startY));
            // Height at distance s is (s - heightBase)/heightSlope, with heightSlope = -L/R and
            // heightBase = L. For R = 40 and L = 200, heightSlope is -5, so s = 100 gives height
            // 20 and s = 200 gives 0.
            heightSlope = pathLength / (0 - this.attackRange);
            heightBase = -this.attackRange * pathLength / (0 - this.attackRange);
            if (highArc) {
                // Distance at which height drops to 25: -5*25 + 200 = 75 in that example. The cell
                // holding that point is where highArc switches off.
                double crossDistance = heightSlope * 25.0 + heightBase;
                int crossX = (int)(Math.cos(direction) * crossDistance) + startX;
                int crossY = startY - (int)(Math.sin(direction) * crossDistance);
                // Negative pixel coordinates are moved down an extra cell, so -10 lands in cell -1
                // instead of 0.
                crossTileX = crossX < 0 ? crossX / 40 - 1 : crossX / 40;
                crossTileY = crossY < 0 ? crossY / 40 - 1 : crossY / 40;
            }

            // Landing point at distance heightBase, where height reaches 0; traceRay ends the
            // flight in that cell.
            landX = (int)(Math.cos(direction) * heightBase) + startX;
            landY = startY - (int)(Math.sin(direction) * heightBase);
            landTileX = landX < 0 ? landX / 40 - 1 : landX / 40;
            landTileY = landY < 0 ? landY / 40 - 1 : landY / 40;
        }

        int cellY = this.tileY;
        double slope = 0.0;
        double intercept = endY;
        if (endX != startX) {
            slope = (double)(endY - startY) / (endX - startX);
            intercept = (double)-startX * (endY - startY) / (endX - startX) + startY;
        }

        int cellX = this.tileX;
        while (true) {
            // Same column walk as traceSegment, but with no end column: it keeps going past the
            // aim point until a Projectile is made or the walk leaves the map.
            int bound = (int)((cellX + (startX <= endX ? 1 : 0)) * 40 * slope + intercept) / 40;
            for (; cellY != bound && cellY >= 0 && cellY < this.map.mapRows && cellX >= 0 && cellX < this.map.mapColumns; cellY += bound > cellY ? 1 : -1) {
                if (cellX != this.tileX || cellY != this.tileY) {
                    // At the crossing cell the arc switches from high to low, which changes which
                    // wall face traceRay checks.
                    if (!flat && highArc && cellX == crossTileX && cellY == crossTileY) {
                        highArc = !highArc;
                    }

                    Projectile hit;
                    if ((hit = this.traceRay(startX, startY, projectileSpeed, projectileType, baseDamage, collisions, highArc, flat, heightSlope, heightBase,
                            landX, landY, landTileX, landTileY, cellY, slope, intercept, cellX, projectileSize, source)) != null) {
                        return hit;
                    }
                }
            }

            // Off the map without a hit: the Projectile flies 3000 pixels along the direction,
            // with the height taken at that distance (attackRange when flat), and carries the
            // collisions gathered so far.
            if (cellY < 0 || cellY >= this.map.mapRows || cellX < 0 || cellX >= this.map.mapColumns) {
                int farX = (int)(Math.cos(direction) * 3000.0) + startX;
                int farY = startY - (int)(Math.sin(direction) * 3000.0);
                int farHeight = !flat ? (int)((3000.0 - heightBase) / heightSlope) : (int)this.attackRange;
                return new Projectile(startX, farX, startY, farY, baseDamage, this.attackRange, farHeight, projectileSpeed, projectileType, this.map, collisions, projectileSize, source);
            }

            if (cellX != this.tileX || cellY != this.tileY) {
                if (!flat && highArc && cellX == crossTileX && cellY == crossTileY) {
                    highArc = !highArc;
                }

                Projectile hit;
                if ((hit = this.traceRay(startX, startY, projectileSpeed, projectileType, baseDamage, collisions, highArc, flat, heightSlope, heightBase,
                        landX, landY, landTileX, landTileY, cellY, slope, intercept, cellX, projectileSize, source)) != null) {
                    return hit;
                }
            }

            cellX += startX <= endX ? 1 : -1;
        }
    }

    /**
     * Cover offered by a cell, by the same rule estimateHitChance uses: 0 when hidden; wall cover
     * when flags&3 is 0; otherwise the occupant's defenseBonus, then wall cover, then 0. A wall
     * with a non-solid side and a solid top gives 25.
     */
    protected int getTerrainDefense(Tile targetTile) {
        if (!targetTile.isVisible()) {
            return 0;
        } else if ((byte)(targetTile.flags & 3) == 0) {
            if (targetTile.wall != null) {
                byte terrainBonus = (byte)((!targetTile.wall.baseType.solidSide ? 25 : 0)
                    + (!targetTile.wall.baseType.solidTop ? 12 : 0));
                return terrainBonus;
            } else {
                return 0;
            }
        } else if (targetTile.occupant != null) {
            return targetTile.occupant.defenseBonus;
        } else if (targetTile.wall != null) {
            byte terrainBonus = (byte)((!targetTile.wall.baseType.solidSide ? 25 : 0)
                + (!targetTile.wall.baseType.solidTop ? 12 : 0));
            return terrainBonus;
        } else {
            return 0;
        }
    }

    /**
     * Tests one cell for a hit on the line and returns a Projectile only when the flight ends
     * here. Hits the projectile passes through are appended to collisionTiles as {x, y, height,
     * cellX, cellY}. A hit needs the projectile's height at the hit point to be at most the limit
     * in intersection[0].
     */
    protected final Projectile traceRay(int startX, int startY, byte projectileSpeed, int projectileType, int baseDamage,
            Vector collisionTiles, boolean highArc, boolean flat, double heightSlope, double heightBase,
            int landX, int landY, int landTileX, int landTileY, int cellY,
            double slope, double intercept, int cellX, int projectileSize, BattleUnit source) {
        // A wall or occupant spanning several cells is counted once: if the last recorded
        // collision's cell shares this cell's wall or occupant, this cell is skipped.
        if (!collisionTiles.isEmpty()) {
            int[] lastEntry = (int[])collisionTiles.lastElement();
            if (this.map.tiles[cellX][cellY].wall != null && this.map.tiles[lastEntry[3]][lastEntry[4]].wall == this.map.tiles[cellX][cellY].wall) {
                return null;
            }

            if (this.map.tiles[cellX][cellY].occupant != null && this.map.tiles[lastEntry[3]][lastEntry[4]].occupant == this.map.tiles[cellX][cellY].occupant) {
                return null;
            }
        }

        Projectile result = null;
        Tile tile = this.map.tiles[cellX][cellY];
        int[] intersection;
        label152: {
            if (tile.occupant != null) {
                // For slope 0 the hit point is a fixed spot 10 pixels inside the cell on the side
                // toward the start: x is left+30 when the start lies right of the left edge, else
                // left+10, and y follows the same rule.
                if (slope == 0.0) {
                    int tileLeft = tile.tileX * 40;
                    int hitX = tileLeft + (startX > tileLeft ? 30 : 10);
                    int tileTop = tile.tileY * 40;
                    int hitY = tileTop + (startY > tileTop ? 30 : 10);
                    // Occupant hits use its armor as the height limit.
                    intersection = new int[]{tile.occupant.armor, hitX, hitY};
                    break label152;
                }

                double discriminant;
                // Line against the occupant's circle: a tangent gives the single touching point
                // and two crossings give the chord's midpoint; a miss falls through to the wall
                // test.
                if ((discriminant = tile.occupant.getLineDiscriminant(slope, intercept)) >= 0.0) {
                    double worldCenterX = tile.tileX * 40 + 20;
                    double worldCenterZ = tile.tileY * 40 + 20;
                    if (discriminant == 0.0) {
                        double startWorldX = (worldCenterX - slope * (intercept - worldCenterZ)) / (1.0 + slope * slope);
                        double startWorldZ = startWorldX * slope + intercept;
                        intersection = new int[]{tile.occupant.armor, (int)Math.floor(startWorldX), (int)Math.floor(startWorldZ)};
                        break label152;
                    }

                    if (discriminant > 0.0) {
                        double startWorldX = (worldCenterX - slope * (intercept - worldCenterZ) - Math.sqrt(discriminant)) / (1.0 + slope * slope);
                        double endWorldX = (worldCenterX - slope * (intercept - worldCenterZ) + Math.sqrt(discriminant)) / (1.0 + slope * slope);
                        double startWorldZ = startWorldX * slope + intercept;
                        intersection = new int[]{tile.occupant.armor, (int)Math.floor(startWorldX + (endWorldX - startWorldX) / 2.0),
                            (int)Math.floor(startWorldZ + (endWorldX * slope + intercept - startWorldZ) / 2.0)};
                        break label152;
                    }
                }
            }

            // A wall counts when its display type exists and the face matching the arc is not
            // solid: the side for a high arc, the top for a low one. Wall hits use
            // Integer.MAX_VALUE as the limit, so any height hits.
            if (tile.wall != null && tile.wall.displayType != null
                && (highArc && !tile.wall.displayType.solidSide || !highArc && !tile.wall.displayType.solidTop)) {
                if (slope == 0.0) {
                    int tileLeft = tile.tileX * 40;
                    int hitX = tileLeft + (startX > tileLeft ? 30 : 10);
                    int tileTop = tile.tileY * 40;
                    int hitY = tileTop + (startY > tileTop ? 30 : 10);
                    intersection = new int[]{Integer.MAX_VALUE, hitX, hitY};
                } else if (tile.wall.displayType.hitShape == 0) {
                    double rightEdge = (tile.tileX + 1) * 40;
                    double bottomEdge = (tile.tileY + 1) * 40;
                    double topEdge = tile.tileY * 40;
                    double bottomInner = bottomEdge - 0.001;
                    double leftEdge = tile.tileX * 40;
                    double rightInner = rightEdge - 0.001;
                    double topX;
                    double topDistance = (topX = (topEdge - intercept) / slope) >= leftEdge && topX < rightEdge
                        ? Math.sqrt((startX - topX) * (startX - topX) + (startY - topEdge) * (startY - topEdge)) : Double.MAX_VALUE;
                    double bottomX;
                    double bottomDistance = (bottomX = (bottomInner - intercept) / slope) >= leftEdge && bottomX < rightEdge
                        ? Math.sqrt((startX - bottomX) * (startX - bottomX) + (startY - bottomInner) * (startY - bottomInner)) : Double.MAX_VALUE;
                    double leftY;
                    double leftDistance = (leftY = leftEdge * slope + intercept) >= topEdge && leftY < bottomEdge
                        ? Math.sqrt((startX - leftEdge) * (startX - leftEdge) + (startY - leftY) * (startY - leftY)) : Double.MAX_VALUE;
                    double rightY;
                    double rightDistance = (rightY = rightInner * slope + intercept) >= topEdge && rightY < bottomEdge
                        ? Math.sqrt((startX - rightInner) * (startX - rightInner) + (startY - rightY) * (startY - rightY)) : Double.MAX_VALUE;
                    if (topDistance != Double.MAX_VALUE && topDistance <= bottomDistance && topDistance <= leftDistance && topDistance <= rightDistance) {
                        intersection = new int[]{Integer.MAX_VALUE, (int)Math.floor(topX), (int)Math.floor(topEdge)};
                    } else if (bottomDistance != Double.MAX_VALUE && bottomDistance <= topDistance && bottomDistance <= leftDistance && bottomDistance <= rightDistance) {
                        intersection = new int[]{Integer.MAX_VALUE, (int)Math.floor(bottomX), (int)Math.floor(bottomInner)};
                    } else if (leftDistance != Double.MAX_VALUE && leftDistance <= topDistance && leftDistance <= bottomDistance && leftDistance <= rightDistance) {
                        intersection = new int[]{Integer.MAX_VALUE, (int)Math.floor(leftEdge), (int)Math.floor(leftY)};
                    } else if (rightDistance != Double.MAX_VALUE && rightDistance <= topDistance && rightDistance <= bottomDistance && rightDistance <= leftDistance) {
                        intersection = new int[]{Integer.MAX_VALUE, (int)Math.floor(rightInner), (int)Math.floor(rightY)};
                    } else {
                        intersection = null;
                    }
                } else if (tile.wall.isWithinRange(slope, intercept)) {
                    double centerX = tile.tileX * 40 + 20;
                    double centerZ = tile.tileY * 40 + 20;
                    double discriminant;
                    if ((discriminant = (-centerX + slope * (intercept - centerZ)) * (-centerX + slope * (intercept - centerZ))
                        - (1.0 + slope * slope) * ((intercept - centerZ) * (intercept - centerZ) + centerX * centerX - 800.0)) == 0.0) {
                        double startWorldX2 = (centerX - slope * (intercept - centerZ)) / (1.0 + slope * slope);
                        double startWorldZ2 = startWorldX2 * slope + intercept;
                        intersection = new int[]{Integer.MAX_VALUE, (int)Math.floor(startWorldX2), (int)Math.floor(startWorldZ2)};
                    } else if (discriminant > 0.0) {
                        double startWorldX2 = (centerX - slope * (intercept - centerZ) - Math.sqrt(discriminant)) / (1.0 + slope * slope);
                        double endWorldX2 = (centerX - slope * (intercept - centerZ) + Math.sqrt(discriminant)) / (1.0 + slope * slope);
                        double startWorldZ2 = startWorldX2 * slope + intercept;
                        intersection = new int[]{Integer.MAX_VALUE, (int)Math.floor(startWorldX2 + (endWorldX2 - startWorldX2) / 2.0),
                            (int)Math.floor(startWorldZ2 + (endWorldX2 * slope + intercept - startWorldZ2) / 2.0)};
                    } else {
                        intersection = null;
                    }
                } else {
                    intersection = null;
                }
            } else {
                intersection = null;
            }
        }

        if (intersection != null) {
            double intersectionDistance = Math.sqrt((intersection[1] - startX) * (intersection[1] - startX) + (intersection[2] - startY) * (intersection[2] - startY));
            // Height at the hit distance (attackRange when flat) is compared against the limit.
            if ((flat ? (int)this.attackRange : (int)((intersectionDistance - heightBase) / heightSlope)) <= intersection[0]) {
                // Speed 7 stops at the first counted hit; other speeds record it and keep flying.
                if (projectileSpeed == 7) {
                    result = new Projectile(startX, intersection[1], startY, intersection[2], baseDamage, this.attackRange,
                        (byte)(int)(flat ? this.attackRange : (intersectionDistance - heightBase) / heightSlope), projectileSpeed, projectileType,
                        this.map, collisionTiles, projectileSize, source);
                } else {
                    collisionTiles.addElement(new int[]{intersection[1], intersection[2],
                        (int)(flat ? this.attackRange : (intersectionDistance - heightBase) / heightSlope), cellX, cellY});
                }
            }
        }

        // The landing cell always ends a non-flat flight, replacing any Projectile made above for
        // the same cell.
        if (!flat && cellX == landTileX && cellY == landTileY) {
            result = new Projectile(startX, landX, startY, landY, baseDamage, this.attackRange, 0, projectileSpeed, projectileType, this.map, collisionTiles, projectileSize, source);
        }

        return result;
    }

    /**
     * Runs movement steps until movesLeft is spent or something stops them. It returns true when
     * it stops on arrival (as canFinishMove says), on actionState 8, or when the next step costs
     * more than is left. It returns false while in state 2 or when a done unit hands off.
     */
    public final boolean continueMoving() {
        // A visible unit off screen gets no actionCode 2: while it walks a step (state 2, target
        // claimed) the enemy phase waits, or a new plan would leave the claimed tile occupied.
        if (this.state == 2) return false;
        // Nothing in this loop lowers movesLeft directly; the loop ends through a break or through
        // the hooks changing movesLeft.
        if (this.state != 5 && this.state != 17 && this.movesLeft != 0)
        {
            boolean result = false;
            while (this.movesLeft != 0) {
                if (!this.hasPathLeft()) {
                    this.onStartMove();
                }

                this.advancePath();
                if (this.isArrived()) {
                    result = this.canFinishMove();
                    break;
                }

                if (this.actionState == 8) {
                    result = true;
                    break;
                }

                // Opposite of pathPlan.direction, folded into 1..8: direction 3 gives 7, and
                // direction 6 gives 10 - 8 = 2.
                byte reverseFacing = (byte)(this.pathPlan.direction + 4);
                byte targetFacing = (byte)(reverseFacing + (reverseFacing > 8 ? -8 : 0));
                // Step cost is 4, or 6 when the parent node's direction is even, which the
                // direction codes make a diagonal.
                int movesNeeded = 4;
                if (this.pathPlan.parent.direction % 2 == 0) {
                    movesNeeded = 6;
                }

                int percent;
                if (movesNeeded > this.movesLeft) {
                    percent = 1;
                } else {
                    // Within budget: a done unit stops with actionCode 2. Otherwise the unit turns
                    // one notch per pass until it faces the step, then checks that the parent
                    // node's cell can take it. A blocked cell drops the plan, and an Item stops
                    // observing a primaryTarget that is not its holder; a clear cell runs
                    // onTurnEnd.
                    this.updateFacing();
                    if (this.isDone) {
                        this.actionCode = 2;
                        percent = -1;
                    } else if (targetFacing != this.facing) {
                        this.turnToward(targetFacing);
                        percent = 0;
                    } else if (!this.map.tiles[this.pathPlan.parent.posX][this.pathPlan.parent.posY
                        ].canPlace(false, false, false, this.isFreeToRest())
                    ) {
                        this.pathPlan = null;
                        this.actionState = 0;
                        Item item;
                        if (this instanceof Item && (item = (Item)this).primaryTarget != null && item.activeHolder != item.primaryTarget) {
                            item.primaryTarget.removeObserver(item);
                        }
                        percent = 0;
                    } else {
                        this.onTurnEnd();
                        if (this.isDone) {
                            percent = -1;
                        } else {
                            percent = 0;
                        }
                    }
                }

                if (percent == 1) {
                    result = true;
                    break;
                }

                if (percent == -1) {
                    result = false;
                    break;
                }
            }

            return result;
        }
        else {
            // No moves left, or state 5 or 17: the unit returns to state 0 unless it is in state 5
            // or 17.
            if (this.state != 5 && this.state != 17) {
                this.state = 0;
            }

            return true;
        }
    }

    /**
     * Default accepts arrival; continueMoving returns this value when isArrived is true.
     */
    protected boolean canFinishMove() {
        return true;
    }

    /**
     * Path hooks for continueMoving: onStartMove runs when hasPathLeft is false, followed by
     * advancePath and then isArrived; updateFacing runs before each step that is within budget.
     */
    protected abstract void onStartMove();

    protected abstract boolean hasPathLeft();

    protected abstract void advancePath();

    protected abstract boolean isArrived();

    public abstract void updateFacing();

    /**
     * Called by continueMoving after a step's checks pass; empty by default.
     */
    public void onTurnEnd() {
    }

    /**
     * Default: no attached Turret.
     */
    public Turret getAttachedEffect() {
        return null;
    }

    // Searches outward from the start cell for a cell where a unit can be placed.
    protected static int[] findOpenTile(int startX, int startZ, int retries, BattleMap map, boolean requireFree) {
        // Spirals outward: at ring distance d it walks x by step up to d cells, then y by -step up
        // to d cells, then flips step. From (5,5) with step 1 it checks (5,5), (6,5), (7,5),
        // (7,4), then with step -1 it checks (7,3), (6,3), (5,3), (4,3), (4,4), (4,5). Off-map
        // cells are skipped. It returns the array holding the first cell canPlace accepts, or null
        // if none is found; retries of 1 or less checks nothing.
        int[] point = new int[2];
        point[0] = startX;
        point[1] = startZ;
        int step = Midlet.randomInt(1, 100) > 50 ? 1 : -1;
        boolean foundTile = false;

        for (int distance = 1; distance < retries; distance++) {
            int fromX = point[0];
            int fromZ = point[1];
            while (step > 0 && point[0] <= fromX + distance * step || step < 0 && point[0] >= fromX + distance * step) {
                if (point[0] >= 0 && point[0] < map.mapColumns && point[1] >= 0 && point[1] < map.mapRows &&
                    map.tiles[point[0]][point[1]].canPlace(false, false, false, requireFree)) {
                    foundTile = true;
                    break;
                }

                point[0] += step;
            }

            if (!foundTile) {
                while (step < 0 && point[1] <= fromZ - distance * step || step > 0 && point[1] >= fromZ - distance * step) {
                    if (point[0] >= 0 && point[0] < map.mapColumns && point[1] >= 0 && point[1] < map.mapRows &&
                        map.tiles[point[0]][point[1]].canPlace(false, false, false, requireFree)) {
                        foundTile = true;
                        break;
                    }

                    point[1] -= step;
                }
            }

            if (foundTile) {
                break;
            }

            step = -step;
        }

        return foundTile ? point : null;
    }

    /**
     * If the cell holds a gate, looks for a levelTable row whose column 0 is the gate's kind and
     * whose neighbor cell has a wall of the kind in column 1. Columns 2 and 3 choose the neighbor:
     * both 1 gives (tx+1, ty), only column 2 gives (tx-1, ty), only column 3 gives (tx, ty+1), and
     * neither gives (tx, ty-1). On the first match the gate loses its baseType, is taken off the
     * map if active, and the neighbor's wall switches to the type whose id is in column 4.
     */
    protected final boolean tryToggleGate(int tx, int ty) {
        Building gateBuilding = this.map.tiles[tx][ty].wall;
        if (gateBuilding != null && gateBuilding.displayType != null && gateBuilding.displayType.isGate) {
            int count = this.map.levelTable.length;
            for (int linkedX, linkedY, i = 0; i < count; ++i) {
                if (this.map.levelTable[i][0] == gateBuilding.displayType.kind) {
                    boolean flag1 = this.map.levelTable[i][2] == 1;
                    boolean flag2 = this.map.levelTable[i][3] == 1;
                    if (flag1 && flag2) {
                        linkedX = tx + 1;
                        linkedY = ty;
                    } else if (flag1) {
                        linkedX = tx - 1;
                        linkedY = ty;
                    } else if (flag2) {
                        linkedX = tx;
                        linkedY = ty + 1;
                    } else {
                        linkedX = tx;
                        linkedY = ty - 1;
                    }

                    if (this.map.tiles[linkedX][linkedY].wall != null && this.map.tiles[linkedX][linkedY].wall.displayType.kind == this.map.levelTable[i][1]) {
                        gateBuilding.baseType = null;
                        if (gateBuilding.active) {
                            gateBuilding.clearCells();
                            this.map.allTiles.removeElement(gateBuilding);
                            gateBuilding.remove();
                            // A removed gate sets menuAction to a random value from
                            // Midlet.randomInt(0, 4), as initParticles also does.
                            BattleScreen.instance.menuAction = (byte)Midlet.randomInt(0, 4);
                        }

                        this.map.tiles[linkedX][linkedY].wall.displayType = this.map.tiles[linkedX][linkedY].wall.baseType = this.map.tiles[linkedX][linkedY].wall.findTypeById(this.map.levelTable[i][4]);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public void refresh() {
    }

    /** Called when the unit becomes the selected commander or the cycled target. */
    public void onSelected() {
    }

    /**
     * Acts only for a unit at exactly 0 hit points that is not in state 4 or 5, and skips an Item
     * of kind 8. It sets menuAction at random, allocates the three particle arrays if they are
     * missing, and tops poisonStacks up to 3. Each new stack gets a position from randomInt(30,
     * 70) and randomInt(20, 50) and a size from randomInt(0, 14).
     */
    protected final void initParticles() {
        if (this.state == 4 || this.state == 5) return;
        if (this.hitPoints == 0) {
            if (this instanceof Item && ((Item)this).kind == 8) {
                return;
            }
            BattleScreen.instance.menuAction = (byte)Midlet.randomInt(0, 4);
            if (this.particleX == null) this.particleX = new byte[3];
            if (this.particleY == null) this.particleY = new byte[3];
            if (this.particleSize == null) this.particleSize = new byte[3];
            while (this.poisonStacks < 3) {
                this.particleX[this.poisonStacks] = (byte)Midlet.randomInt(30, 70);
                this.particleY[this.poisonStacks] = (byte)Midlet.randomInt(20, 50);
                this.particleSize[this.poisonStacks] = (byte)Midlet.randomInt(0, 14);
                ++this.poisonStacks;
            }
        }
    }

    /**
     * Deals 5 damage per stack as type 11 to this unit's cell through map.applyDamage, with no
     * source unit. If the cell has an interactable, the stacks are refilled unless the unit is now
     * in state 4. Otherwise one stack is removed, and the particle arrays are dropped at 0.
     * Starting from 3 stacks on a plain cell, the ticks deal 15, 10 and 5.
     */
    public final void tickDamageEffect() {
        if (this.poisonStacks <= 0 || this.state == 5) return;
        this.map.applyDamage(this.tileX, this.tileY, this.poisonStacks * 5, this.map, (byte)11, (BattleUnit)null);
        if (this.map.tiles[this.tileX][this.tileY].findInteractable(this.map) != null) {
            if (this.state == 4) return;
            this.initParticles();
        } else if (--this.poisonStacks == 0) {
            this.particleSize = null;
            this.particleY = null;
            this.particleX = null;
        }
    }

    public void onNeighborAdded(BattleUnit neighbor) {
    }

    /**
     * Draws topIconA centered at the point, then one frame region over it relative to the anchor
     * (drawX-32, drawY-68). alt picks topIconH with the frame tables, otherwise topIconI with the
     * altFrame tables. Types 0, 1 and 3 use frame (unitLevel-1)*7, the first in the row; type 2
     * adds facing and shifts both images by the step table at row unitLevel-1, column facing-1.
     */
    public static void drawUnitSprite(Graphics g, int drawX, int drawY, boolean alt, BattleMap map, byte unitType, byte unitLevel, byte facing) {
        Image spriteSheet;
        short[] srcX, srcY, widths, heights, offX, offY;
        if (alt) {
            spriteSheet = map.topIconH;
            srcX = frameSrcX; srcY = frameSrcY;
            widths = frameWidths; heights = frameHeights;
            offX = frameOffsetX; offY = frameOffsetY;
        } else {
            spriteSheet = map.topIconI;
            srcX = altFrameSrcX; srcY = altFrameSrcY;
            widths = altFrameWidths; heights = altFrameHeights;
            offX = altFrameOffsetX; offY = altFrameOffsetY;
        }
        switch (unitType) {
            case 0:
            case 1:
            case 3:
            {
                int sprIdx = (unitLevel - 1) * 7;
                g.drawImage(map.topIconA, drawX - map.topIconA.getWidth() / 2, drawY - map.topIconA.getHeight() / 2, 0);
                g.drawRegion(spriteSheet, srcX[sprIdx], srcY[sprIdx], widths[sprIdx], heights[sprIdx],
                    0, drawX - 32 + offX[sprIdx], drawY - 68 + offY[sprIdx], 0);
                return;
            }
            case 2:
            {
                int sprIdx = (unitLevel - 1) * 7 + facing;
                g.drawImage(map.topIconA, drawX - map.topIconA.getWidth() / 2 + offsetX[unitLevel - 1][facing - 1],
                    drawY - map.topIconA.getHeight() / 2 + offsetY[unitLevel - 1][facing - 1], 0);
                g.drawRegion(spriteSheet, srcX[sprIdx], srcY[sprIdx], widths[sprIdx], heights[sprIdx],
                    0, drawX - 32 + offsetX[unitLevel - 1][facing - 1] + offX[sprIdx],
                    drawY - 68 + offsetY[unitLevel - 1][facing - 1] + offY[sprIdx], 0);
                return;
            }
            case 4:
            {
                // Type 4 picks frame 56 for levels 2 to 5 or 61 for others, plus (facing-1)/3, so
                // level 4 with facing 7 gives 58 and level 1 with facing 8 gives 63. Levels 2, 3,
                // 6 and 7 draw with transform 2, the MIDP mirror, and take x from the right: drawX
                // + 32 - offset - width. With offset 16 and width 32 this is drawX - 16, the same
                // as the unmirrored drawX - 32 + 16.
                int sprIdx = ((unitLevel < 6 && unitLevel != 1) ? 56 : 61) + (facing - 1) / 3;
                int transform = (unitLevel == 7 || unitLevel == 6 || unitLevel == 3 || unitLevel == 2) ? 2 : 0;
                g.drawImage(map.topIconA, drawX - map.topIconA.getWidth() / 2, drawY - map.topIconA.getHeight() / 2, 0);
                g.drawRegion(spriteSheet, srcX[sprIdx], srcY[sprIdx], widths[sprIdx], heights[sprIdx],
                    transform, drawX + (transform != 0 ? 32 - offX[sprIdx] - widths[sprIdx] : -32 + offX[sprIdx]),
                    drawY - 68 + offY[sprIdx], 0);
                return;
            }
            case 5:
            {
                // Type 5 has one frame per side, 60 or 65, mirrored the same way.
                int sprIdx = (unitLevel < 6 && unitLevel != 1) ? 60 : 65;
                int transform = (unitLevel == 7 || unitLevel == 6 || unitLevel == 3 || unitLevel == 2) ? 2 : 0;
                g.drawImage(map.topIconA, drawX - map.topIconA.getWidth() / 2, drawY - map.topIconA.getHeight() / 2, 0);
                g.drawRegion(spriteSheet, srcX[sprIdx], srcY[sprIdx], widths[sprIdx], heights[sprIdx],
                    transform, drawX + (transform != 0 ? 32 - offX[sprIdx] - widths[sprIdx] : -32 + offX[sprIdx]),
                    drawY - 68 + offY[sprIdx], 0);
                return;
            }
        }
    }

    /**
     * Same layout as drawUnitSprite, drawn from map.iconI with the cell tables; for levels 1, 6, 7
     * and 8, types 4 and 5 start from frames 63 and 67 instead of 61 and 65.
     */
    public static void drawTerrainSprite(Graphics g, int drawX, int drawY, BattleMap map, byte unitType, byte unitLevel, byte facing) {
        switch (unitType) {
            case 0:
            case 1:
            case 3:
            {
                int sprIdx = (unitLevel - 1) * 7;
                g.drawImage(map.topIconA, drawX - map.topIconA.getWidth() / 2, drawY - map.topIconA.getHeight() / 2, 0);
                g.drawRegion(map.iconI, cellSrcX[sprIdx], cellSrcY[sprIdx], cellWidths[sprIdx], cellHeights[sprIdx],
                    0, drawX - 32 + cellOffsetX[sprIdx], drawY - 68 + cellOffsetY[sprIdx], 0);
                return;
            }
            case 2:
            {
                int sprIdx = (unitLevel - 1) * 7 + facing;
                g.drawImage(map.topIconA, drawX - map.topIconA.getWidth() / 2 + offsetX[unitLevel - 1][facing - 1],
                    drawY - map.topIconA.getHeight() / 2 + offsetY[unitLevel - 1][facing - 1], 0);
                g.drawRegion(map.iconI, cellSrcX[sprIdx], cellSrcY[sprIdx], cellWidths[sprIdx], cellHeights[sprIdx],
                    0, drawX - 32 + offsetX[unitLevel - 1][facing - 1] + cellOffsetX[sprIdx],
                    drawY - 68 + offsetY[unitLevel - 1][facing - 1] + cellOffsetY[sprIdx], 0);
                return;
            }
            case 4:
            {
                int sprIdx = ((unitLevel < 6 && unitLevel != 1) ? 56 : 63) + (facing - 1) / 3;
                int transform = (unitLevel == 7 || unitLevel == 6 || unitLevel == 3 || unitLevel == 2) ? 2 : 0;
                g.drawImage(map.topIconA, drawX - map.topIconA.getWidth() / 2, drawY - map.topIconA.getHeight() / 2, 0);
                g.drawRegion(map.iconI, cellSrcX[sprIdx], cellSrcY[sprIdx], cellWidths[sprIdx], cellHeights[sprIdx],
                    transform, drawX + (transform != 0 ? 32 - cellOffsetX[sprIdx] - cellWidths[sprIdx] : -32 + cellOffsetX[sprIdx]),
                    drawY - 68 + cellOffsetY[sprIdx], 0);
                return;
            }
            case 5:
            {
                int sprIdx = (unitLevel < 6 && unitLevel != 1) ? 60 : 67;
                int transform = (unitLevel == 7 || unitLevel == 6 || unitLevel == 3 || unitLevel == 2) ? 2 : 0;
                g.drawImage(map.topIconA, drawX - map.topIconA.getWidth() / 2, drawY - map.topIconA.getHeight() / 2, 0);
                g.drawRegion(map.iconI, cellSrcX[sprIdx], cellSrcY[sprIdx], cellWidths[sprIdx], cellHeights[sprIdx],
                    transform, drawX + (transform != 0 ? 32 - cellOffsetX[sprIdx] - cellWidths[sprIdx] : -32 + cellOffsetX[sprIdx]),
                    drawY - 68 + cellOffsetY[sprIdx], 0);
                return;
            }
            case 18:
            {
                // Type 18 draws a single frame from row 8 or 9: row 8 when facing is at most 13,
                // and column 6 for facing 7 to 12, else 5. Facing 10 gives 8*7+6 = 62, and facing
                // 14 gives 9*7+5 = 68.
                int row = (facing <= 13) ? 8 : 9;
                int col = (facing >= 7 && facing <= 12) ? 6 : 5;
                int sprIdx = row * 7 + col;
                int transform = (unitLevel == 7 || unitLevel == 6 || unitLevel == 3 || unitLevel == 2) ? 2 : 0;
                g.drawImage(map.topIconA, drawX - map.topIconA.getWidth() / 2, drawY - map.topIconA.getHeight() / 2, 0);
                g.drawRegion(map.iconI, cellSrcX[sprIdx], cellSrcY[sprIdx], cellWidths[sprIdx], cellHeights[sprIdx],
                    transform, drawX + (transform != 0 ? 32 - cellOffsetX[sprIdx] - cellWidths[sprIdx] : -32 + cellOffsetX[sprIdx]),
                    drawY - 68 + cellOffsetY[sprIdx], 0);
                return;
            }
        }
    }

    /**
     * Bounds for the frame drawTerrainSprite picks, with tileCol as its unitType, tileRow as
     * facing and unitIndex as unitLevel. Case 18 repeats its row and column choice and its
     * mirroring; every type other than 2 and 18 uses frame (unitIndex-1)*7.
     */
    protected final void setBoundsForTile(byte tileCol, byte tileRow, byte unitIndex) {
        switch (tileCol) {
            case 2: {
                int idx = (unitIndex - 1) * 7 + tileRow;
                this.boundLeft = -32 + offsetX[unitIndex - 1][tileRow - 1] + cellOffsetX[idx];
                this.boundRight = -32 + offsetX[unitIndex - 1][tileRow - 1] + cellOffsetX[idx] + cellWidths[idx];
                this.boundTop = -68 + offsetY[unitIndex - 1][tileRow - 1] + cellOffsetY[idx];
                this.boundBottom = -68 + offsetY[unitIndex - 1][tileRow - 1] + cellOffsetY[idx] + cellHeights[idx];
                break;
            }
            case 18: {
                int row = (tileRow <= 13) ? 8 : 9;
                int col = (tileRow >= 7 && tileRow <= 12) ? 6 : 5;
                int idx = row * 7 + col;
                int flip = (unitIndex == 7 || unitIndex == 6 || unitIndex == 3 || unitIndex == 2) ? 2 : 0;
                this.boundLeft = (flip != 0 ? 32 - cellOffsetX[idx] - cellWidths[idx] : -32 + cellOffsetX[idx]);
                this.boundRight = this.boundLeft + cellWidths[idx];
                this.boundTop = -68 + cellOffsetY[idx];
                this.boundBottom = -68 + cellOffsetY[idx] + cellHeights[idx];
                break;
            }
            default: {
                int idx = (unitIndex - 1) * 7;
                this.boundLeft = -32 + cellOffsetX[idx];
                this.boundRight = -32 + cellOffsetX[idx] + cellWidths[idx];
                this.boundTop = -68 + cellOffsetY[idx];
                this.boundBottom = -68 + cellOffsetY[idx] + cellHeights[idx];
                break;
            }
        }
    }

    /**
     * Draws from map.terrainImage using the special tables. unitType 3 starts at frame 0 with 6
     * frames per column, any other type at 23 with 5. row picks the mirroring and a frame step:
     * rows 1-3 mirror with steps 3, 2, 1; rows 5-8 do not mirror, with steps 1 to 4; row 4 or any
     * other value gives step 0, unmirrored.
     */
    public static void drawSpecialSprite(Graphics g, int drawX, int drawY, BattleMap map, byte unitType, byte row, byte col, byte facing) {
        Image spriteSheet = map.terrainImage;
        int baseFrame = (unitType == 3) ? 0 : 23;
        int frameStride = (unitType == 3) ? 6 : 5;
        int transform = 0;
        int rowStep = 0;
        switch (row) {
            case 1: transform = 2; rowStep = 3; break;
            case 2: transform = 2; rowStep = 2; break;
            case 3: transform = 2; rowStep = 1; break;
            case 5: transform = 0; rowStep = 1; break;
            case 6: transform = 0; rowStep = 2; break;
            case 7: transform = 0; rowStep = 3; break;
            case 8: transform = 0; rowStep = 4; break;
        }
        int rowIdx = col;
        // For facing 2 the column index is remapped from 3 to 1 and from 4 to 3; 1 and 2 stay as
        // they are.
        if (facing == 2) {
            switch (col) {
                case 1: rowIdx = 1; break;
                case 2: rowIdx = 2; break;
                case 3: rowIdx = 1; break;
                case 4: rowIdx = 3; break;
            }
        }
        // Facings 0, 1 and 3 draw the base+step frame. Facing 2 adds stride*column and the alt
        // step shift at [row-1][col-1], and facing 4 draws frame col*5 unmirrored. Mirrored frames
        // place x at 60 - width - offset from drawX-32. With unitType 5, row 6 and facing 2 at
        // column 4, the frame is 23 + 2 + 5*3 = 40.
        switch (facing) {
            case 0:
            case 1:
            case 3:
                g.drawImage(map.topIconA, drawX - map.topIconA.getWidth() / 2, drawY - map.topIconA.getHeight() / 2, 0);
                g.drawRegion(spriteSheet, specialSrcX[baseFrame + rowStep], specialSrcY[baseFrame + rowStep], specialWidths[baseFrame + rowStep],
                    specialHeights[baseFrame + rowStep], transform, drawX - 32 + (transform == 2 ? 60 - specialWidths[baseFrame + rowStep] - specialOffsetX[baseFrame + rowStep] : (int) specialOffsetX[baseFrame + rowStep]),
                    drawY - 68 + specialOffsetY[baseFrame + rowStep], 0);
                break;
            case 2:
                g.drawImage(map.topIconA, drawX - map.topIconA.getWidth() / 2 + altOffsetX[row - 1][col - 1],
                    drawY - map.topIconA.getHeight() / 2 + altOffsetY[row - 1][col - 1], 0);
                g.drawRegion(spriteSheet, specialSrcX[baseFrame + rowStep + frameStride * rowIdx], specialSrcY[baseFrame + rowStep + frameStride * rowIdx],
                    specialWidths[baseFrame + rowStep + frameStride * rowIdx], specialHeights[baseFrame + rowStep + frameStride * rowIdx], transform,
                    drawX - 32 + (transform == 2 ? 60 - specialWidths[baseFrame + rowStep + frameStride * rowIdx] - specialOffsetX[baseFrame + rowStep + frameStride * rowIdx] : (int) specialOffsetX[baseFrame + rowStep + frameStride * rowIdx]) + altOffsetX[row - 1][col - 1],
                    drawY - 68 + specialOffsetY[baseFrame + rowStep + frameStride * rowIdx] + altOffsetY[row - 1][col - 1], 0);
                break;
            case 4:
                g.drawImage(map.topIconA, drawX - map.topIconA.getWidth() / 2, drawY - map.topIconA.getHeight() / 2, 0);
                g.drawRegion(spriteSheet, specialSrcX[col * 5], specialSrcY[col * 5], specialWidths[col * 5], specialHeights[col * 5], 0,
                    drawX - 32 + specialOffsetX[col * 5], drawY - 68 + specialOffsetY[col * 5], 0);
                break;
        }
    }

    /**
     * drawBanner, drawLayeredUnit and drawShadowedUnit differ only in what they pass to
     * drawLayeredSprite: the banner uses the secondary tables with floorIconB, and the other two
     * use the layer tables with floorIconA or shadowImage.
     */
    protected static void drawBanner(Graphics g, int drawX, int drawY, byte unitType, BattleMap map, Turret turret, boolean facing, Tile onTile, byte state, byte frame) {
        drawLayeredSprite(g, drawX, drawY, unitType, secondarySrcX, secondarySrcY, secondaryWidths, secondaryHeights, secondaryOffsetY, secondaryOffsetX, map.floorIconB, turret, facing, map, onTile, state, frame);
    }

    protected static void drawLayeredUnit(Graphics g, int drawX, int drawY, byte unitType, BattleMap map, Turret turret, boolean facing, Tile onTile, byte state, byte frame) {
        drawLayeredSprite(g, drawX, drawY, unitType, layerSrcX, layerSrcY, layerWidths, layerHeights, layerOffsetY, layerOffsetX, map.floorIconA, turret, facing, map, onTile, state, frame);
    }

    protected static void drawShadowedUnit(Graphics g, int drawX, int drawY, byte unitType, BattleMap map, Turret turret, boolean facing, Tile onTile, byte state, byte frame) {
        drawLayeredSprite(g, drawX, drawY, unitType, layerSrcX, layerSrcY, layerWidths, layerHeights, layerOffsetY, layerOffsetX, map.shadowImage, turret, facing, map, onTile, state, frame);
    }

    /**
     * Each state owns a block of ten frames at (state-1)*10, where frame 0 or 1 (1 when the turret
     * is mirrored) is the base and later frames are the body. Types 2 and 9 draw body frame
     * frame+2 and the base, both shifted by the step table at [state-1][frame-1], and then the
     * turret; state 3 with frame 4 uses body 26 and base 20 or 21.
     */
    private static void drawLayeredSprite(Graphics g, int drawX, int drawY, byte unitType, short[] srcX, short[] srcY, short[] widths, short[] heights, short[] offY, short[] offX, Image spriteSheet, Turret turret, boolean facing, BattleMap map, Tile onTile, byte state, byte frame) {
        int flip = 0;
        if (turret != null && turret.mirrored) flip = 1;
        switch (unitType) {
            case 2:
            case 9:
            {
                g.drawImage(map.topIconA, drawX - map.topIconA.getWidth() / 2 + offsetX[state - 1][frame - 1],
                    drawY - map.topIconA.getHeight() / 2 + offsetY[state - 1][frame - 1], 0);
                g.drawRegion(spriteSheet, srcX[frame + 2 + (state - 1) * 10], srcY[frame + 2 + (state - 1) * 10],
                    widths[frame + 2 + (state - 1) * 10], heights[frame + 2 + (state - 1) * 10], 0,
                    drawX - 32 + offsetX[state - 1][frame - 1] + offX[frame + 2 + (state - 1) * 10],
                    drawY - 68 + offsetY[state - 1][frame - 1] + offY[frame + 2 + (state - 1) * 10], 0);
                g.drawRegion(spriteSheet, srcX[flip + (state - 1) * 10], srcY[flip + (state - 1) * 10],
                    widths[flip + (state - 1) * 10], heights[flip + (state - 1) * 10], 0,
                    drawX - 32 + offsetX[state - 1][frame - 1] + offX[flip + (state - 1) * 10],
                    drawY - 68 + offsetY[state - 1][frame - 1] + offY[flip + (state - 1) * 10], 0);
                turret.drawFrame(map, g, drawX - 32 + offsetX[state - 1][frame - 1], drawY - 68 + offsetY[state - 1][frame - 1] + (facing ? 17 : 0), state);
                return;
            }
            case 4:
            {
                // Types 4 and 5 use the single frames from 80 up: type 4 takes 80 or 85 plus
                // (frame-1)/3, mirrored for states 2, 3, 6 and 7.
                int sprIdx = (state < 6 && state != 1 ? 0 : 5) + (frame - 1) / 3;
                int transform = (state == 7 || state == 6 || state == 3 || state == 2) ? 2 : 0;
                g.drawImage(map.topIconA, drawX - map.topIconA.getWidth() / 2, drawY - map.topIconA.getHeight() / 2, 0);
                g.drawRegion(spriteSheet, srcX[sprIdx + 80], srcY[sprIdx + 80], widths[sprIdx + 80],
                    heights[sprIdx + 80], transform,
                    drawX + (transform == 2 ? 32 - widths[sprIdx + 80] - offX[sprIdx + 80] : -32 + offX[sprIdx + 80]),
                    drawY - 68 + offY[sprIdx + 80], 0);
                return;
            }
            case 5:
            {
                // Type 5 draws only when bit 0 of the cell's flags is set; otherwise nothing is
                // drawn.
                if (((byte)(onTile.flags & 3) & 1) != 0) {
                    int transform = (state == 7 || state == 6 || state == 3 || state == 2) ? 2 : 0;
                    int sprIdx = (state < 6 && state != 1 ? 4 : 9);
                    g.drawImage(map.topIconA, drawX - map.topIconA.getWidth() / 2, drawY - map.topIconA.getHeight() / 2, 0);
                    g.drawRegion(spriteSheet, srcX[sprIdx + 80], srcY[sprIdx + 80], widths[sprIdx + 80],
                        heights[sprIdx + 80], transform,
                        drawX + (transform == 2 ? 32 - widths[sprIdx + 80] - offX[sprIdx + 80] : -32 + offX[sprIdx + 80]),
                        drawY - 68 + offY[sprIdx + 80], 0);
                    return;
                }
                break;
            }
            case 6:
            case 11:
            {
                // When facing is true the body frame is 9 instead of 2, and the body moves down 3
                // pixels while the base and turret move down 17. Types 6 and 11 also draw the
                // turret count.
                int frameBase = facing ? 9 : 2;
                g.drawImage(map.topIconA, drawX - map.topIconA.getWidth() / 2, drawY - map.topIconA.getHeight() / 2, 0);
                g.drawRegion(spriteSheet, srcX[frameBase + (state - 1) * 10], srcY[frameBase + (state - 1) * 10],
                    widths[frameBase + (state - 1) * 10], heights[frameBase + (state - 1) * 10], 0,
                    drawX - 32 + offX[frameBase + (state - 1) * 10],
                    drawY - 68 + (facing ? 3 : 0) + offY[frameBase + (state - 1) * 10], 0);
                g.drawRegion(spriteSheet, srcX[flip + (state - 1) * 10], srcY[flip + (state - 1) * 10],
                    widths[flip + (state - 1) * 10], heights[flip + (state - 1) * 10], 0,
                    drawX - 32 + offX[flip + (state - 1) * 10],
                    drawY - 68 + (facing ? 17 : 0) + offY[flip + (state - 1) * 10], 0);
                turret.drawFrame(map, g, drawX - 32, drawY - 68 + (facing ? 17 : 0), state);
                turret.drawCount(map, g, drawX, drawY + (facing ? 17 : 0), state, frame);
                return;
            }
            default: {
                int frameBase = facing ? 9 : 2;
                g.drawImage(map.topIconA, drawX - map.topIconA.getWidth() / 2, drawY - map.topIconA.getHeight() / 2, 0);
                g.drawRegion(spriteSheet, srcX[frameBase + (state - 1) * 10], srcY[frameBase + (state - 1) * 10],
                    widths[frameBase + (state - 1) * 10], heights[frameBase + (state - 1) * 10], 0,
                    drawX - 32 + offX[frameBase + (state - 1) * 10],
                    drawY - 68 + (facing ? 3 : 0) + offY[frameBase + (state - 1) * 10], 0);
                g.drawRegion(spriteSheet, srcX[flip + (state - 1) * 10], srcY[flip + (state - 1) * 10],
                    widths[flip + (state - 1) * 10], heights[flip + (state - 1) * 10], 0,
                    drawX - 32 + offX[flip + (state - 1) * 10],
                    drawY - 68 + (facing ? 17 : 0) + offY[flip + (state - 1) * 10], 0);
                turret.drawFrame(map, g, drawX - 32, drawY - 68 + (facing ? 17 : 0), state);
                break;
            }
        }
    }

    /**
     * Flat variant of drawLayeredSprite over floorIconC, with nine-frame state blocks at
     * (state-1)*9 and single frames from 72 up. It has no facing shift, so outside types 2 and 9
     * the body is always frame 2 of the block.
     */
    protected static void drawFlatSprite(Graphics g, int drawX, int drawY, byte unitType, BattleMap map, Turret turret, Tile onTile, byte state, byte frame) {
        int flip = 0;
        if (turret != null && turret.mirrored) flip = 1;
        switch (unitType) {
            case 2:
            case 9:
            {
                g.drawImage(map.topIconA, drawX - map.topIconA.getWidth() / 2 + offsetX[state - 1][frame - 1],
                    drawY - map.topIconA.getHeight() / 2 + offsetY[state - 1][frame - 1], 0);
                g.drawRegion(map.floorIconC, flatSrcX[frame + 2 + (state - 1) * 9], flatSrcY[frame + 2 + (state - 1) * 9],
                    flatWidths[frame + 2 + (state - 1) * 9], flatHeights[frame + 2 + (state - 1) * 9], 0,
                    drawX - 32 + offsetX[state - 1][frame - 1] + flatOffsetX[frame + 2 + (state - 1) * 9],
                    drawY - 68 + offsetY[state - 1][frame - 1] + flatOffsetY[frame + 2 + (state - 1) * 9], 0);
                g.drawRegion(map.floorIconC, flatSrcX[flip + (state - 1) * 9], flatSrcY[flip + (state - 1) * 9],
                    flatWidths[flip + (state - 1) * 9], flatHeights[flip + (state - 1) * 9], 0,
                    drawX - 32 + offsetX[state - 1][frame - 1] + flatOffsetX[flip + (state - 1) * 9],
                    drawY - 68 + offsetY[state - 1][frame - 1] + flatOffsetY[flip + (state - 1) * 9], 0);
                turret.drawFrame(map, g, drawX - 32 + offsetX[state - 1][frame - 1], drawY - 68 + offsetY[state - 1][frame - 1], state);
                return;
            }
            case 4:
            {
                int sprIdx = (state < 6 && state != 1 ? 0 : 5) + (frame - 1) / 3;
                int transform = (state == 7 || state == 6 || state == 3 || state == 2) ? 2 : 0;
                g.drawImage(map.topIconA, drawX - map.topIconA.getWidth() / 2, drawY - map.topIconA.getHeight() / 2, 0);
                g.drawRegion(map.floorIconC, flatSrcX[sprIdx + 72], flatSrcY[sprIdx + 72], flatWidths[sprIdx + 72], flatHeights[sprIdx + 72],
                    transform, drawX + (transform == 2 ? 32 - flatWidths[sprIdx + 72] - flatOffsetX[sprIdx + 72] : -32 + flatOffsetX[sprIdx + 72]),
                    drawY - 68 + flatOffsetY[sprIdx + 72], 0);
                return;
            }
            case 5:
            {
                if (((byte)(onTile.flags & 3) & 1) != 0) {
                    int transform = (state == 7 || state == 6 || state == 3 || state == 2) ? 2 : 0;
                    int sprIdx = (state < 6 && state != 1 ? 4 : 9);
                    g.drawImage(map.topIconA, drawX - map.topIconA.getWidth() / 2, drawY - map.topIconA.getHeight() / 2, 0);
                    g.drawRegion(map.floorIconC, flatSrcX[sprIdx + 72], flatSrcY[sprIdx + 72], flatWidths[sprIdx + 72], flatHeights[sprIdx + 72],
                        transform, drawX + (transform == 2 ? 32 - flatWidths[sprIdx + 72] - flatOffsetX[sprIdx + 72] : -32 + flatOffsetX[sprIdx + 72]),
                        drawY - 68 + flatOffsetY[sprIdx + 72], 0);
                    return;
                }
                break;
            }
            case 6:
            case 11:
            {
                g.drawImage(map.topIconA, drawX - map.topIconA.getWidth() / 2, drawY - map.topIconA.getHeight() / 2, 0);
                g.drawRegion(map.floorIconC, flatSrcX[2 + (state - 1) * 9], flatSrcY[2 + (state - 1) * 9], flatWidths[2 + (state - 1) * 9],
                    flatHeights[2 + (state - 1) * 9], 0, drawX - 32 + flatOffsetX[2 + (state - 1) * 9], drawY - 68 + flatOffsetY[2 + (state - 1) * 9], 0);
                g.drawRegion(map.floorIconC, flatSrcX[flip + (state - 1) * 9], flatSrcY[flip + (state - 1) * 9],
                    flatWidths[flip + (state - 1) * 9], flatHeights[flip + (state - 1) * 9], 0,
                    drawX - 32 + flatOffsetX[flip + (state - 1) * 9], drawY - 68 + flatOffsetY[flip + (state - 1) * 9], 0);
                turret.drawFrame(map, g, drawX - 32, drawY - 68, state);
                turret.drawCount(map, g, drawX, drawY, state, frame);
                return;
            }
            default: {
                g.drawImage(map.topIconA, drawX - map.topIconA.getWidth() / 2, drawY - map.topIconA.getHeight() / 2, 0);
                g.drawRegion(map.floorIconC, flatSrcX[2 + (state - 1) * 9], flatSrcY[2 + (state - 1) * 9], flatWidths[2 + (state - 1) * 9],
                    flatHeights[2 + (state - 1) * 9], 0, drawX - 32 + flatOffsetX[2 + (state - 1) * 9], drawY - 68 + flatOffsetY[2 + (state - 1) * 9], 0);
                g.drawRegion(map.floorIconC, flatSrcX[flip + (state - 1) * 9], flatSrcY[flip + (state - 1) * 9],
                    flatWidths[flip + (state - 1) * 9], flatHeights[flip + (state - 1) * 9], 0,
                    drawX - 32 + flatOffsetX[flip + (state - 1) * 9], drawY - 68 + flatOffsetY[flip + (state - 1) * 9], 0);
                turret.drawFrame(map, g, drawX - 32, drawY - 68, state);
                break;
            }
        }
    }

    /**
     * Union of the body and base rectangles that drawLayeredSprite places for the same choice,
     * with col as its state and dead in place of its facing flag: the minimums give left and top,
     * the maximums right and bottom. Types 4 and 5 have no case here and use the default.
     */
    protected final void setBoundsWithPlanes(byte unitType, byte col, byte frame, boolean dead, Turret turret) {
        int flip = 0;
        if (turret.mirrored) flip = 1;
        switch (unitType) {
            case 2:
            case 9:
                this.boundLeft = Math.min(-32 + offsetX[col - 1][frame - 1] + layerOffsetX[frame + 2 + (col - 1) * 10],
                    -32 + offsetX[col - 1][frame - 1] + layerOffsetX[flip + (col - 1) * 10]);
                this.boundRight = Math.max(-32 + offsetX[col - 1][frame - 1] + layerOffsetX[frame + 2 + (col - 1) * 10] + layerWidths[frame + 2 + (col - 1) * 10],
                    -32 + offsetX[col - 1][frame - 1] + layerOffsetX[flip + (col - 1) * 10] + layerWidths[flip + (col - 1) * 10]);
                this.boundTop = Math.min(-68 + offsetY[col - 1][frame - 1] + layerOffsetY[frame + 2 + (col - 1) * 10],
                    -68 + offsetY[col - 1][frame - 1] + layerOffsetY[flip + (col - 1) * 10]);
                this.boundBottom = Math.max(-68 + offsetY[col - 1][frame - 1] + layerOffsetY[frame + 2 + (col - 1) * 10] + layerHeights[frame + 2 + (col - 1) * 10],
                    -68 + offsetY[col - 1][frame - 1] + layerOffsetY[flip + (col - 1) * 10] + layerHeights[flip + (col - 1) * 10]);
                break;
            default:
                this.boundLeft = Math.min(-32 + layerOffsetX[(dead ? 9 : 2) + (col - 1) * 10],
                    -32 + layerOffsetX[flip + (col - 1) * 10]);
                this.boundRight = Math.max(-32 + layerOffsetX[(dead ? 9 : 2) + (col - 1) * 10] + layerWidths[(dead ? 9 : 2) + (col - 1) * 10],
                    -32 + layerOffsetX[flip + (col - 1) * 10] + layerWidths[flip + (col - 1) * 10]);
                this.boundTop = Math.min(-68 + (dead ? 3 : 0) + layerOffsetY[(dead ? 9 : 2) + (col - 1) * 10],
                    -68 + (dead ? 17 : 0) + layerOffsetY[flip + (col - 1) * 10]);
                this.boundBottom = Math.max(-68 + (dead ? 3 : 0) + layerOffsetY[(dead ? 9 : 2) + (col - 1) * 10] + layerHeights[(dead ? 9 : 2) + (col - 1) * 10],
                    -68 + (dead ? 17 : 0) + layerOffsetY[flip + (col - 1) * 10] + layerHeights[flip + (col - 1) * 10]);
                break;
        }
    }

    /**
     * Same union over the secondary tables, matching drawBanner.
     */
    protected final void setBoundsSecondary(byte unitType, byte col, byte frame, boolean dead, Turret turret) {
        int flip = 0;
        if (turret.mirrored) flip = 1;
        switch (unitType) {
            case 2:
            case 9:
                this.boundLeft = Math.min(-32 + offsetX[col - 1][frame - 1] + secondaryOffsetX[frame + 2 + (col - 1) * 10],
                    -32 + offsetX[col - 1][frame - 1] + secondaryOffsetX[flip + (col - 1) * 10]);
                this.boundRight = Math.max(-32 + offsetX[col - 1][frame - 1] + secondaryOffsetX[frame + 2 + (col - 1) * 10] + secondaryWidths[frame + 2 + (col - 1) * 10],
                    -32 + offsetX[col - 1][frame - 1] + secondaryOffsetX[flip + (col - 1) * 10] + secondaryWidths[flip + (col - 1) * 10]);
                this.boundTop = Math.min(-68 + offsetY[col - 1][frame - 1] + secondaryOffsetY[frame + 2 + (col - 1) * 10],
                    -68 + offsetY[col - 1][frame - 1] + secondaryOffsetY[flip + (col - 1) * 10]);
                this.boundBottom = Math.max(-68 + offsetY[col - 1][frame - 1] + secondaryOffsetY[frame + 2 + (col - 1) * 10] + secondaryHeights[frame + 2 + (col - 1) * 10],
                    -68 + offsetY[col - 1][frame - 1] + secondaryOffsetY[flip + (col - 1) * 10] + secondaryHeights[flip + (col - 1) * 10]);
                break;
            default:
                this.boundLeft = Math.min(-32 + secondaryOffsetX[(dead ? 9 : 2) + (col - 1) * 10],
                    -32 + secondaryOffsetX[flip + (col - 1) * 10]);
                this.boundRight = Math.max(-32 + secondaryOffsetX[(dead ? 9 : 2) + (col - 1) * 10] + secondaryWidths[(dead ? 9 : 2) + (col - 1) * 10],
                    -32 + secondaryOffsetX[flip + (col - 1) * 10] + secondaryWidths[flip + (col - 1) * 10]);
                this.boundTop = Math.min(-68 + (dead ? 3 : 0) + secondaryOffsetY[(dead ? 9 : 2) + (col - 1) * 10],
                    -68 + (dead ? 17 : 0) + secondaryOffsetY[flip + (col - 1) * 10]);
                this.boundBottom = Math.max(-68 + (dead ? 3 : 0) + secondaryOffsetY[(dead ? 9 : 2) + (col - 1) * 10] + secondaryHeights[(dead ? 9 : 2) + (col - 1) * 10],
                    -68 + (dead ? 17 : 0) + secondaryOffsetY[flip + (col - 1) * 10] + secondaryHeights[flip + (col - 1) * 10]);
                break;
        }
    }

    /**
     * Same union over the flat tables with nine-frame blocks, matching drawFlatSprite; outside
     * types 2 and 9 the body is frame 2.
     */
    protected final void setBoundsFlat(byte unitType, byte col, byte frame, Turret turret) {
        int flip = 0;
        if (turret.mirrored) flip = 1;
        switch (unitType) {
            case 2:
            case 9:
                this.boundLeft = Math.min(-32 + offsetX[col - 1][frame - 1] + flatOffsetX[frame + 2 + (col - 1) * 9],
                    -32 + offsetX[col - 1][frame - 1] + flatOffsetX[flip + (col - 1) * 9]);
                this.boundRight = Math.max(-32 + offsetX[col - 1][frame - 1] + flatOffsetX[frame + 2 + (col - 1) * 9] + flatWidths[frame + 2 + (col - 1) * 9],
                    -32 + offsetX[col - 1][frame - 1] + flatOffsetX[flip + (col - 1) * 9] + flatWidths[flip + (col - 1) * 9]);
                this.boundTop = Math.min(-68 + offsetY[col - 1][frame - 1] + flatOffsetY[frame + 2 + (col - 1) * 9],
                    -68 + offsetY[col - 1][frame - 1] + flatOffsetY[flip + (col - 1) * 9]);
                this.boundBottom = Math.max(-68 + offsetY[col - 1][frame - 1] + flatOffsetY[frame + 2 + (col - 1) * 9] + flatHeights[frame + 2 + (col - 1) * 9],
                    -68 + offsetY[col - 1][frame - 1] + flatOffsetY[flip + (col - 1) * 9] + flatHeights[flip + (col - 1) * 9]);
                break;
            default:
                this.boundLeft = Math.min(-32 + flatOffsetX[2 + (col - 1) * 9],
                    -32 + flatOffsetX[flip + (col - 1) * 9]);
                this.boundRight = Math.max(-32 + flatOffsetX[2 + (col - 1) * 9] + flatWidths[2 + (col - 1) * 9],
                    -32 + flatOffsetX[flip + (col - 1) * 9] + flatWidths[flip + (col - 1) * 9]);
                this.boundTop = Math.min(-68 + flatOffsetY[2 + (col - 1) * 9],
                    -68 + flatOffsetY[flip + (col - 1) * 9]);
                this.boundBottom = Math.max(-68 + flatOffsetY[2 + (col - 1) * 9] + flatHeights[2 + (col - 1) * 9],
                    -68 + flatOffsetY[flip + (col - 1) * 9] + flatHeights[flip + (col - 1) * 9]);
                break;
        }
    }

    /**
     * Bounds for the frame drawSpecialSprite picks, with frame as its row, col as its column and
     * flag in place of its unitType. unitType 2 here plays the part of its facing 2, including the
     * step shift and the column remap; every other value uses the base+step frame.
     */
    protected final void setBoundsCorner(byte unitType, byte col, byte frame, byte flag) {
        int baseFrame = (flag == 3) ? 0 : 23;
        int frameStride = (flag == 3) ? 6 : 5;
        int transform = 0;
        int rowStep = 0;
        switch (frame) {
            case 1: transform = 2; rowStep = 3; break;
            case 2: transform = 2; rowStep = 2; break;
            case 3: transform = 2; rowStep = 1; break;
            case 5: transform = 0; rowStep = 1; break;
            case 6: transform = 0; rowStep = 2; break;
            case 7: transform = 0; rowStep = 3; break;
            case 8: transform = 0; rowStep = 4; break;
        }
        int rowIdx = (col == 3) ? 1 : (col == 4) ? 3 : col;
        switch (unitType) {
            case 2:
                this.boundLeft = -32 + (transform == 2 ? 60 - specialWidths[baseFrame + rowStep + frameStride * rowIdx] -
                    specialOffsetX[baseFrame + rowStep + frameStride * rowIdx] : (int) specialOffsetX[baseFrame + rowStep + frameStride * rowIdx]) + altOffsetX[frame - 1][col - 1];
                this.boundRight = -32 + (transform == 2 ? 60 - specialWidths[baseFrame + rowStep + frameStride * rowIdx] -
                    specialOffsetX[baseFrame + rowStep + frameStride * rowIdx] : (int) specialOffsetX[baseFrame + rowStep + frameStride * rowIdx]) +
                    altOffsetX[frame - 1][col - 1] + specialWidths[baseFrame + rowStep + frameStride * rowIdx];
                this.boundTop = -68 + specialOffsetY[baseFrame + rowStep + frameStride * rowIdx] +
                    altOffsetY[frame - 1][col - 1];
                this.boundBottom = -68 + specialOffsetY[baseFrame + rowStep + frameStride * rowIdx] +
                    altOffsetY[frame - 1][col - 1] + specialHeights[baseFrame + rowStep + frameStride * rowIdx];
                break;
            default:
                this.boundLeft = -32 + (transform == 2 ? 60 - specialWidths[baseFrame + rowStep] - specialOffsetX[baseFrame + rowStep] :
                    (int) specialOffsetX[baseFrame + rowStep]);
                this.boundRight = -32 + (transform == 2 ? 60 - specialWidths[baseFrame + rowStep] - specialOffsetX[baseFrame + rowStep] :
                    (int) specialOffsetX[baseFrame + rowStep]) + specialWidths[baseFrame + rowStep];
                this.boundTop = -68 + specialOffsetY[baseFrame + rowStep];
                this.boundBottom = -68 + specialOffsetY[baseFrame + rowStep] + specialHeights[baseFrame + rowStep];
                break;
        }
    }

    /**
     * Bounds for drawUnitSprite's frame: layerType 1 matches alt = true (the frame tables), and
     * any other value the altFrame tables. col stands for unitLevel and row for facing, and only
     * type 2 adds the step shift and the facing offset.
     */
    protected final void setBoundsCornerAlt(byte unitType, byte row, byte col, byte layerType) {
        short[] widths, heights, offX, offY;
        if (layerType == 1) {
            widths = frameWidths; heights = frameHeights;
            offX = frameOffsetX; offY = frameOffsetY;
        } else {
            widths = altFrameWidths; heights = altFrameHeights;
            offX = altFrameOffsetX; offY = altFrameOffsetY;
        }
        switch (unitType) {
            case 2: {
                int sprIdx = (col - 1) * 7 + row;
                this.boundLeft = -32 + offsetX[col - 1][row - 1] + offX[sprIdx];
                this.boundRight = -32 + offsetX[col - 1][row - 1] + offX[sprIdx] + widths[sprIdx];
                this.boundTop = -68 + offsetY[col - 1][row - 1] + offY[sprIdx];
                this.boundBottom = -68 + offsetY[col - 1][row - 1] + offY[sprIdx] + heights[sprIdx];
                return;
            }
            default: {
                int sprIdx = (col - 1) * 7;
                this.boundLeft = -32 + offX[sprIdx];
                this.boundRight = -32 + offX[sprIdx] + widths[sprIdx];
                this.boundTop = -68 + offY[sprIdx];
                this.boundBottom = -68 + offY[sprIdx] + heights[sprIdx];
                return;
            }
        }
    }

    /**
     * Stores the direction to the pixel in hoverDirection. If that is 0 or the current facing, it
     * returns false; otherwise it spends one move, clears the step index, enters state 3, clears
     * the trail and returns true. facing itself is not changed here.
     */
    public boolean turnTowardPoint(int tilePixelX, int tilePixelY) {
        this.hoverDirection = this.getDirectionTo(tilePixelX, tilePixelY);
        if (this.hoverDirection == 0 || this.hoverDirection == this.facing) {
            return false;
        }
        --this.movesLeft;
        this.attackIndex = 0;
        this.state = 3;
        this.resetTrail();
        return true;
    }

    /**
     * True only for a unit that can act, has exactly 0 hit points, and whose cell has no
     * interactable; continueMoving passes this to canPlace.
     */
    public final boolean isFreeToRest() {
        if (!this.canAct || this.hitPoints != 0) return false;
        if (this.currentTile.findInteractable(this.map) != null) return false;
        return true;
    }

    /**
     * Carry frames from map.iconH. Type 2 uses frame (row-1)*7+col with the step shift at
     * [row-1][col-1]. Type 4 uses frame 56+(col-1)/3, plus 5 for row 1 and rows 6 up, mirrored for
     * rows 2, 3, 6 and 7. Any other type uses the row's first frame plus the turret, and type 6
     * also draws the turret count.
     */
    protected static void drawCarrySprite(Graphics g, int drawX, int drawY, byte unitType, BattleMap map, Turret turret, byte row, byte col) {
        switch (unitType) {
            case 2:
                g.drawImage(map.topIconA, drawX - map.topIconA.getWidth() / 2 + offsetX[row - 1][col - 1],
                    drawY - map.topIconA.getHeight() / 2 + offsetY[row - 1][col - 1], 0);
                g.drawRegion(map.iconH, carrySrcX[(row - 1) * 7 + col], carrySrcY[(row - 1) * 7 + col], carryWidths[(row - 1) * 7 + col],
                    carryHeights[(row - 1) * 7 + col], 0,
                    drawX - 32 + offsetX[row - 1][col - 1] + carryOffsetX[(row - 1) * 7 + col],
                    drawY - 68 + offsetY[row - 1][col - 1] + carryOffsetY[(row - 1) * 7 + col], 0);
                turret.drawFrame(map, g, drawX - 32 + offsetX[row - 1][col - 1],
                    drawY - 68 + offsetY[row - 1][col - 1], row);
                return;
            case 4: {
                int sprIdx = 56 + (col - 1) / 3 + (row < 6 && row != 1 ? 0 : 5);
                int transform = (row == 7 || row == 6 || row == 3 || row == 2) ? 2 : 0;
                g.drawImage(map.topIconA, drawX - map.topIconA.getWidth() / 2, drawY - map.topIconA.getHeight() / 2, 0);
                g.drawRegion(map.iconH, carrySrcX[sprIdx], carrySrcY[sprIdx], carryWidths[sprIdx], carryHeights[sprIdx], transform,
                    drawX + (transform != 0 ? 32 - carryWidths[sprIdx] - carryOffsetX[sprIdx] : -32 + carryOffsetX[sprIdx]),
                    drawY - 68 + carryOffsetY[sprIdx], 0);
                return;
            }
            default:
                g.drawImage(map.topIconA, drawX - map.topIconA.getWidth() / 2, drawY - map.topIconA.getHeight() / 2, 0);
                g.drawRegion(map.iconH, carrySrcX[(row - 1) * 7], carrySrcY[(row - 1) * 7], carryWidths[(row - 1) * 7], carryHeights[(row - 1) * 7], 0,
                    drawX - 32 + carryOffsetX[(row - 1) * 7], drawY - 68 + carryOffsetY[(row - 1) * 7], 0);
                turret.drawFrame(map, g, drawX - 32, drawY - 68, row);
                if (unitType == 6) turret.drawCount(map, g, drawX, drawY, row, col);
                return;
        }
    }

    /**
     * Bounds for drawCarrySprite's frame, with frame-1 as the zero-based row; type 4 has no case
     * here and uses the row's first frame.
     */
    public final void setBoundsFromTile(byte unitType, byte col, byte frame) {
        byte row = (byte)(frame - 1);
        switch (unitType) {
            case 2:
                this.boundLeft = -32 + offsetX[row][col - 1] + carryOffsetX[row * 7 + col];
                this.boundRight = -32 + offsetX[row][col - 1] + carryOffsetX[row * 7 + col] + carryWidths[row * 7 + col];
                this.boundTop = -68 + offsetY[row][col - 1] + carryOffsetY[row * 7 + col];
                this.boundBottom = -68 + offsetY[row][col - 1] + carryOffsetY[row * 7 + col] + carryHeights[row * 7 + col];
                break;
            default:
                this.boundLeft = -32 + carryOffsetX[row * 7];
                this.boundRight = -32 + carryOffsetX[row * 7] + carryWidths[row * 7];
                this.boundTop = -68 + carryOffsetY[row * 7];
                this.boundBottom = -68 + carryOffsetY[row * 7] + carryHeights[row * 7];
                break;
        }
    }

}
