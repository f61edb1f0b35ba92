/*
 * Holds one battle-map cell: three packed frame layers with pending copies, an optional wall
 * Building, an occupant BattleUnit and a flag byte. Layer changes go through setPendingFrame,
 * which marks the tile dirty, and appear only after applyPendingFrames copies them into the drawn
 * fields. render then draws the top, mid and bottom layers with the rotation bits and copies the
 * rotation into the height bits. The other queries combine the wall's baseType or displayType, the
 * occupant and the flags to answer placement, passability and movement questions. Items are found
 * by scanning the map's floatingLabels vector for Projectile entries tied to this tile.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class Tile {
    /**
     * Each layer keeps a drawn frame and a pending one; -1 marks an empty layer, which render
     * skips.
     */
    private short topFrame, pendingTopFrame;
    private short midFrame, pendingMidFrame;
    private short bottomFrame, pendingBottomFrame;

    public Building wall;
    public byte tileX, tileY;
    int screenX, screenY;
    public BattleUnit occupant;
    byte flags; /* bit7: visible, bit6: dirty, bit5: has items, bits4-2: copied from rotation when drawn, bits1-0: rotation */


    public Tile(byte tileX, byte tileY, int wallFrame, int maskFrame, int decoFrame) {
        // Packing keeps the low 12 bits and moves bits 16-19 down into bits 12-15, dropping input
        // bits 12-15: 0x31234 becomes 0x234 | 0x3000 = 0x3234. A -1 passes through unchanged.
        pendingTopFrame = topFrame = (short) (wallFrame == -1 ? wallFrame : ((wallFrame & 0xFFF) | ((wallFrame & 0xF0000) >> 4)));
        pendingMidFrame = midFrame = (short) (maskFrame == -1 ? maskFrame : ((maskFrame & 0xFFF) | ((maskFrame & 0xF0000) >> 4)));
        pendingBottomFrame = bottomFrame = (short) (decoFrame == -1 ? decoFrame : ((decoFrame & 0xFFF) | ((decoFrame & 0xF0000) >> 4)));
        this.tileX = tileX;
        this.tileY = tileY;
        // The tile's world position is its index times 40 on each axis, converted to screen
        // coordinates once here.
        screenX = BattleMap.toScreenX(tileX * 40, tileY * 40);
        screenY = BattleMap.toScreenY(tileX * 40, tileY * 40);
        // A new tile starts invisible, not dirty and without items, and getHeight reads 4 until
        // the first render rewrites bits 4-2.
        flags = 0b00010000;
    }

    /**
     * The dirty bit is left set here; only setDirty(false) clears it.
     */
    public final void applyPendingFrames() {
        topFrame = pendingTopFrame;
        midFrame = pendingMidFrame;
        bottomFrame = pendingBottomFrame;
    }

    /**
     * Layers 1, 2 and 3 map to top, mid and bottom; any other layer, or a mask rejected by
     * priority, returns false without marking the tile dirty.
     */
    public final boolean setPendingFrame(int layer, int frame) {
        switch (layer) {
            case 1:
                pendingTopFrame = (short) (frame == -1 ? frame : ((frame & 0xFFF) | ((frame & 0xF0000) >> 4)));
                flags |= 0b01000000;
                return true;
            case 2:
                // keep the current mask when it has an equal or higher priority
                if (frame != -1 && pendingMidFrame != -1 && getMaskPriority(pendingMidFrame & 0xFFF) >= getMaskPriority(frame & 0xFFF))
                    break;
                pendingMidFrame = (short) (frame == -1 ? frame : ((frame & 0xFFF) | ((frame & 0xF0000) >> 4)));
                flags |= 0b01000000;
                return true;
            case 3:
                pendingBottomFrame = (short) (frame == -1 ? frame : ((frame & 0xFFF) | ((frame & 0xF0000) >> 4)));
                flags |= 0b01000000;
                return true;
        }
        return false;
    }

    /**
     * Ranks mask frames from 0 to 5, and any frame not listed gets 1. With a pending 1055 (rank
     * 5), a new 1024 (rank 4) is rejected, and equal ranks also keep the existing mask.
     */
    private static byte getMaskPriority(int frame) {
        if (frame == 1055 || frame == 1056 || frame == 1044)
            return 5;
        if ((frame >= 1024 && frame <= 1026) || frame == 1032 || frame == 1039 || frame == 1053 || frame == 1054)
            return 4;
        if (frame == 1058)
            return 3;
        if (frame == 1027 || frame == 1028 || frame == 1031)
            return 2;
        if ((frame >= 1034 && frame <= 1038) || (frame >= 1040 && frame <= 1043) || (frame >= 1045 && frame <= 1052) || frame == 1057)
            return 0;
        return 1;
    }

    public final void render(Graphics g, int cellX, int cellY, BattleMap main) {
        if ((flags & 0b10000000) == 0 /* not visible */)
            return;
        if (topFrame != -1)
            main.drawTile(g, topFrame, screenX - 20 + cellX, screenY + cellY, (byte) (flags & 3));
        if (midFrame != -1)
            main.drawTile(g, midFrame, screenX - 20 + cellX, screenY + cellY, (byte) (flags & 3));
        // The decoration layer is drawn only with GameSettings.showDecorations set.
        if (GameSettings.showDecorations && bottomFrame != -1)
            main.drawTile(g, bottomFrame, screenX - 20 + cellX, screenY + cellY, (byte) (flags & 3));
        // Bits 4-2 are cleared and the rotation is copied into bits 3-2, so after drawing a tile
        // with rotation 2, getHeight returns 2.
        flags &= 0b11100011;
        flags |= (flags & 3) << 2;
    }

    /**
     * The tile box is 40 wide from screenX - 20 and 19 tall from screenY, both shifted by the
     * scroll. Strict comparisons mean a rectangle that only touches an edge does not count, and
     * invisible tiles never match.
     */
    public final boolean contains(int cellX, int cellY, int width, int height, int scrollX, int scrollY) {
        if ((flags & 0b10000000) != 0 /* visible */ &&
                cellX < (screenX - 20 + scrollX + 40) && (cellX + width) > (screenX - 20 + scrollX) &&
                (screenY + scrollY + 19) > cellY && (screenY + scrollY) < (cellY + height)) {
            return true;
        }
        return false;
    }

    public final int getScreenX() {
        return screenX;
    }

    public final int getAnchorY() {
        return screenY + 10;
    }

    /**
     * Projectiles are painted in vector order, so later entries on the same tile draw over earlier
     * ones.
     */
    public final void renderItems(Graphics g, int cellX, int cellY, BattleMap main) {
        Vector vector = main.floatingLabels;
        for (int i = 0; i < vector.size(); i++) {
            Projectile obj;
            if ((obj = (Projectile) vector.elementAt(i)).tile != this) continue;
            obj.paint(g, cellX, cellY);
        }
    }

    public final void refreshItemFlag(BattleMap main) {
        // The bit is cleared first so that a tile whose last projectile left reads as empty, and
        // the scan stops at the first match.
        flags &= 0b11011111;
        Vector vector = main.floatingLabels;
        for (int i = 0; i < vector.size(); i++) {
            if (((Projectile) vector.elementAt(i)).tile != this) continue;
            flags |= 0b00100000;
            return;
        }
    }

    public final boolean hasContent() {
        if (wall == null && occupant == null && (flags & 0b00100000) == 0) {
            return false;
        }
        return true;
    }

    public final byte getPassability(double slope, double intercept) {
        // Starts at 3 (both bits open) when there is no occupant, the occupant has a targetTile
        // while still standing here, or the line misses it; otherwise the occupant's slot is used.
        // A slope of 0 skips the line tests.
        byte value = (occupant == null || (occupant.targetTile != null && occupant.currentTile == this) ||
                (slope != 0.0d && occupant.getLineDiscriminant(slope, intercept) < 0)) ? 3 : occupant.slot;
        if (wall != null && wall.baseType != null &&
                (slope == 0.0d || wall.isWithinRange(slope, intercept))) {
            // A wall in range masks the value: for example, 3 with lowCover only gives 3 & 2 = 2.
            value &= (wall.baseType.lowCover ? 2 : 0) |
                    (wall.baseType.highCover ? 1 : 0);
        }
        return value;
    }

    public final double getMoveFactor(boolean atEntry, double slope, double intercept, boolean includeAlt) {
        // Returns only 0 or 1. The occupant blocks unless the line misses it or its slot bit for
        // this side is set: bit 1 at entry, bit 0 otherwise.
        double factor = (occupant == null || (slope != 0.0d && occupant.getLineDiscriminant(slope, intercept) < 0)) ? 1.0d : (((atEntry && (occupant.slot & 2) != 0) || (!atEntry && (occupant.slot & 1) != 0)) ? 1 : 0);
        if (wall != null && wall.baseType != null) {
            if (atEntry) {
                factor *= (!wall.baseType.passableH && (wall.baseType.cover == 0 || !wall.isWithinRange(slope, intercept))) ? 0 : 1;
            } else {
                factor *= (!wall.baseType.passableV && (wall.baseType.cover == 0 || !wall.isWithinRange(slope, intercept))) ? 0 : 1;
            }
        } else if (wall != null && includeAlt) {
            if (atEntry) {
                factor *= (!wall.displayType.passableH && (wall.displayType.cover == 0 || !wall.isWithinAltRange(slope, intercept))) ? 0 : 1;
            } else {
                factor *= (!wall.displayType.passableV && (wall.displayType.cover == 0 || !wall.isWithinAltRange(slope, intercept))) ? 0 : 1;
            }
        }
        return factor;
    }

    public final boolean isWalkable() {
        // && binds before ||, so a visible tile is blocked by a wall with a non-solid displayType,
        // or by any occupant when the rotation is nonzero. Invisible tiles are always walkable.
        if ((flags & 0b10000000) != 0 && (wall != null && !wall.displayType.solid ||
                ((flags & 3) != 0 && occupant != null))) {
            return false;
        }
        return true;
    }

    public final boolean isOpen() {
        if ((flags & 0b10000000) != 0 && wall != null && !wall.displayType.solid && wall.displayType.cover == 0) {
            return false;
        }
        return true;
    }

    public final boolean hasPassage(boolean horizontal) {
        if (horizontal) {
            // & binds tighter than |, so (passableV ? 1 : 0) & 2 is always 0 and the test turns on
            // passableH alone. The horizontal case uses displayType, the other baseType.
            if (wall != null && ((wall.displayType.passableH ? 2 : 0) | (wall.displayType.passableV ? 1 : 0) & 2) == 0) {
                return false;
            }
        } else {
            if (wall != null && wall.baseType != null && ((wall.baseType.passableH ? 2 : 0) | (wall.baseType.passableV ? 1 : 0) & 2) == 0) {
                return false;
            }
        }
        return true;
    }

    public final boolean canPlace(boolean allowLowCover, boolean popAtMaxHeight, boolean allowHigherObstacles, boolean dirty) {
        boolean canPlace = occupant == null;
        if (!canPlace) {
            // A Commander or Item occupant is accepted only with its flag, and in state 5 only if
            // allowHigherObstacles is also set.
            if (occupant instanceof Commander && allowLowCover && (occupant.state != 5 || allowHigherObstacles)) {
                canPlace = true;
            } else if (occupant instanceof Item && popAtMaxHeight && (occupant.state != 5 || allowHigherObstacles)) {
                canPlace = true;
            }
        }
        if (wall != null && wall.baseType != null && !wall.baseType.solid) {
            canPlace = false;
        }
        // The interactable check runs only when dirty is set. It reads the battle through the
        // shared BattleScreen instance.
        if (!canPlace || (dirty && findInteractable(BattleScreen.instance.battle) != null)) {
            return false;
        }
        return true;
    }

    public final boolean isClear() {
        if (wall != null && wall.baseType != null &&
                !wall.baseType.solid && wall.baseType.cover == 0) {
            return false;
        }
        return true;
    }

    public final Projectile findInteractable(BattleMap main) {
        // Relies on bit 5 being current; if it is stale and clear, items on the tile stay hidden.
        // Returns the first state-11 projectile in vector order.
        if ((flags & 0b00100000) != 0) {
            Vector vector = main.floatingLabels;
            int size = vector.size();
            for (int i = 0; i < size; i++) {
                Projectile label;
                if ((label = (Projectile) vector.elementAt(i)).tile != this) continue;
                if (label.state == 11) {
                    return label;
                }
            }
        }
        return null;
    }

    public final boolean hasItems() {
        if ((flags & 0b00100000) != 0) {
            return true;
        }
        return false;
    }

    public final void setHasItems() {
        flags |= 0b00100000;
    }

    public final byte getHeight() {
        return (byte) ((flags >>> 2) & 7);
    }

    public final boolean isVisible() {
        if ((flags & 0b10000000) != 0) {
            return true;
        }
        return false;
    }

    public final void setVisible() {
        flags |= 0b10000000;
    }

    public final void setRotation(byte value) {
        // Sets both low bits, then ANDs in the value, leaving the rotation equal to value & 3. For
        // value 2, bits 01 become 11 and then 10. The height bits follow only at the next render.
        flags |= 0b00000011;
        flags &= (0b11111100 | value);
    }

    public final void setDirty(boolean value) {
        if (value) {
            flags |= 0b01000000;
        } else {
            flags &= ~0b01000000;
        }
    }

}
