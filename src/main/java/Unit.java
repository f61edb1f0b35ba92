/*
 * Drives one battle unit on a tile map: its stats come from kind in the constructor and from
 * place(), and each tick runs through setActive(). setActive() is a state machine on state and
 * attackIndex. State 1 turns toward and reserves the next tile of pathPlan, and the step handlers
 * then move the unit across it frame by frame, spend movesLeft and fire map triggers.
 * onStartMove(), hasPathLeft() and advancePath() pick a random reachable goal and rebuild pathPlan
 * toward it. paint(), drawOverlay() and refresh() choose drawing and bounds routines by
 * initiative, while update() detaches the unit from the map and its listeners.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Tile occupancy is linked both ways: currentTile.occupant and, while stepping,
 * targetTile.occupant point back at this unit, and the step code releases the old tile before
 * taking the new one.
 */
public final class Unit extends BattleUnit {
    /**
     * Kinds 3 and 4 take the same branches throughout (see isSpecial). Kinds 1 and 2 differ in the
     * level icon flag the constructor sets and in the flag passed to drawUnitSprite.
     */
    public byte kind;

    /**
     * Toggled once per completed tile step.
     */
    private boolean flipped;

    /**
     * Passed to the layered, shadowed, banner, flat and carry drawing routines and to the bounds
     * setters, and returned by getAttachedEffect().
     */
    public Turret sprite;

    /**
     * Every kind first sets hasTopIconA and hasTopIconG. Kinds 1 and 2 then flag their own top
     * icon and return. Kinds 3 and 4 get slot 2 and 10 move points instead of 100, and set
     * hideTerrain.
     */
    public Unit(byte type, BattleMap level) {
        this.kind = type;
        this.maxMovePoints = 100;
        this.movePoints = this.maxMovePoints;
        this.slot = (byte) (type != 3 && type != 4 ? 0 : 2);
        level.hasTopIconA = true;
        level.hasTopIconG = true;
        switch (this.kind) {
            case 1:
                level.hasTopIconH = true;
                return;
            case 2:
                level.hasTopIconI = true;
                return;
            case 3:
            case 4:
                this.maxMovePoints = 10;
                this.movePoints = this.maxMovePoints;
                level.hideTerrain = true;
                break;
            default:
                break;
        }
    }

    public final boolean isSpecial() {
        return (this.kind == 3) || (this.kind == 4);
    }

    public final char getGlyph() {
        // Initiative 11 takes priority over kind, so a special unit with initiative 11 still shows
        // 'x'.
        if (this.initiative == 11) {
            return 'x';
        } else if (isSpecial()) {
            return 'z';
        } else {
            return 'w';
        }
    }

    /**
     * Resets the turn stats to 40 moves per turn and binds the unit to the map and the tile at
     * column and row. Tiles are indexed [column][row].
     */
    public final void place(byte column, byte row, byte dir, BattleMap level) {
        this.movesPerTurn = 40;
        this.movesLeft = this.movesPerTurn;
        this.aimRadius = 15;
        this.armor = 50;
        this.defenseBonus = 35;
        this.tileX = column;
        this.tileY = row;
        this.facing = (byte)dir;
        this.map = level;
        this.toggles = this.map.toggles;
        this.currentTile = this.map.tiles[this.tileX][this.tileY];
        // The tile must point back at its occupant. update() and the step code clear this link.
        this.currentTile.occupant = this;
        this.state = 0;
        this.targetTile = null;
        // Placing the unit on a tile with an interactable starts the particle effect and deals 20
        // damage with code 11 at once, as a completed step does.
        if (this.map.tiles[this.tileX][this.tileY].findInteractable(
                this.map) != null) {
            this.initParticles();
            this.map.applyDamage(this.tileX, this.tileY, 20, this.map,
                          (byte)11, null);
        }
    }

    /**
     * Detaches the unit: its position becomes -1, map links are dropped, both held tiles are
     * released, and any listener Item aiming at this unit loses that target and its timer.
     */
    public final void update() {
        this.tileX = -1;
        this.tileY = -1;
        this.facing = -1;
        this.map = null;
        this.toggles = null;
        this.observer = null;
        this.followed = null;
        this.link = null;
        // Tiles are released before the references are dropped; otherwise they would keep naming a
        // detached unit as occupant.
        if (this.currentTile != null) {
            this.currentTile.occupant = null;
            this.currentTile = null;
        }
        this.pathPlan = null;
        this.state = 0;
        if (this.targetTile != null) {
            this.targetTile.occupant = null;
            this.targetTile = null;
        }
        if (this.listeners != null) {
            int count = this.listeners.size();
            // One Item can target this unit in both slots, so the primary and secondary slots are
            // checked separately.
            for (int idx = 0; idx != count; ++idx) {
                Item s = (Item) this.listeners.elementAt(idx);
                if (s.primaryTarget == this) {
                    s.primaryTarget = null;
                    s.primaryTimer = 0;
                }
                if (s.secondaryTarget == this) {
                    s.secondaryTarget = null;
                    s.secondaryTimer = 0;
                }
            }
            this.listeners = null;
        }
    }

    /**
     * Lowers armor from the 50 set in place() to 10 and removes the 35 defense bonus.
     */
    public final void resetState() {
        this.armor = 10;
        this.defenseBonus = 0;
    }

    /**
     * Tests a value that callers take from Commander.getVisibility. Kinds 1 and 2 need any
     * positive value, kinds 3 and 4 need an odd one, and other kinds get false. A value of 2
     * passes for kind 1 but fails for kind 3.
     */
    public final boolean hasAmmo(byte liveLinkCount) {
        switch (this.kind) {
            case 1:
            case 2:
                if (liveLinkCount > 0) {
                    return true;
                } else {
                    break;
                }
            case 3:
            case 4:
                if ((liveLinkCount & 1) != 0) {
                    return true;
                } else {
                    break;
                }
        }
        return false;
    }

    public final int getAttackPower() {
        return 10;
    }

    /**
     * Runs one tick of the unit: particles first, then the action chosen by state. Wherever an
     * action ends, autoMode only sets actionCode to 1; otherwise finishAction() is called
     * directly.
     */
    public final void setActive(boolean autoMode) {
        // advance each particle's animation frame, wrapping after 15
        byte effectIdx = 0;
        // Frames run from 0 to 14, and drawOverlay shows frame/3, so each of its five images lasts
        // three ticks.
        while (effectIdx < this.poisonStacks) {
            this.particleSize[effectIdx]++;
            if (this.particleSize[effectIdx] == 15) {
                this.particleSize[effectIdx] = 0;
            }
            effectIdx = (byte) (effectIdx + 1);
        }
        // State 0 is idle: nothing moves and the action just ends.
        if (this.state == 0) {
            if (autoMode) {
                this.actionCode = 1;
            } else {
                finishAction();
            }
            return;
        }
        switch (this.state) {
            // State 1 prepares a tile step. pathPlan is the node for the current tile, and its
            // parent is the next tile.
            case 1: {
                if (this.pathPlan.parent == null) {
                    this.state = 0;
                    this.pathPlan = null;
                    if (autoMode) {
                        this.actionCode = 1;
                    } else {
                        finishAction();
                    }
                    return;
                }
                // reverse of the step's stored direction
                int turned = (byte) (this.pathPlan.direction + 4);
                // Sums above 8 wrap down by 8: direction 6 gives 10, which becomes 2, while
                // direction 4 gives 8, which stays 8.
                byte heading = (byte) (turned + (turned > 8 ? -8 : 0));
                // Turning uses up this tick. The state stays 1, so the check repeats on the next
                // tick.
                if (this.facing != 
                    heading) {
                    turnToward(heading);
                    this.map.invalidate();
                    return;
                }
                // If the next tile cannot be entered, the walk ends and the whole plan is dropped.
                if (!this.map.tiles[this.pathPlan.parent.posX][this.pathPlan.parent.posY].canPlace(
                        false, false, false, isFreeToRest())) {
                    this.pathPlan = null;
                    this.state = 0;
                    if (autoMode) {
                        this.actionCode = 1;
                    } else {
                        finishAction();
                    }
                    return;
                } else if (!tryToggleGate(
                        this.pathPlan.parent.posX, this.pathPlan.parent.posY)) {
                    // triggerInteract can clear pathPlan, so the plan is checked again before the
                    // step begins.
                    this.map.aiController.triggerInteract(this.pathPlan.parent.posX , this.pathPlan.parent.posY, this);
                    if (this.pathPlan == null) {
                        this.state = 0;
                        if (autoMode) {
                            this.actionCode = 1;
                        } else {
                            finishAction();
                        }
                        return;
                    }
                    // State 2 begins the step. The target tile's occupant is set now, before the
                    // unit leaves its current tile.
                    this.state = 2;
                    this.targetTile = this.map.tiles[this.pathPlan.parent.posX][this.pathPlan.parent.posY];
                    this.targetTile.occupant = this;
                    // break rather than return, so the first animation frame runs in this same
                    // tick.
                    break;
                } else {
                    // tryToggleGate returned true: the state stays 1 and the step is tried again
                    // next tick.
                    return;
                }
            }
            // State 2 only continues the step animation below.
            case 2:
                break;
            // State 3 turns toward hoverDirection one tick at a time, then ends the action and
            // goes idle.
            case 3:
                this.map.invalidate();
                if (this.facing != this.hoverDirection) {
                    turnToward(this.hoverDirection);
                    return;
                }
                if (autoMode) {
                    this.actionCode = 1;
                } else {
                    finishAction();
                }
                this.state = 0;
                return;
            // State 4 plays a one-shot animation up to lastFrame, then moves to state 5 with frame
            // 1 and slot 3.
            case 4: {
                this.attackIndex = ((byte) (this.attackIndex + 1));
                this.map.invalidate();
                // The last frame is 13, or 4 for special kinds with initiative 0 and for
                // initiatives 7 and 8.
                byte lastFrame = 13;
                switch (this.initiative) {
                    default:
                        break;
                    case 0:
                        if ((this.kind == 3) || (this.kind == 4)) {
                            lastFrame = 4;
                        }
                        break;
                    case 7:
                    case 8:
                        lastFrame = 4;
                }
                if (this.attackIndex == lastFrame) {
                    this.state = 5;
                    this.attackIndex = 1;
                    if (autoMode) {
                        this.actionCode = 1;
                    } else {
                        finishAction();
                    }
                    this.map.moveSelectedUnits(this.tileX, this.tileY);
                    this.slot = 3;
                    if ((this.kind != 3) && (this.kind != 4)) {
                        return;
                    }
                    // Kinds 3 and 4 also give up their tile and leave object tile 1045 in its
                    // place.
                    this.currentTile.occupant = null;
                    this.currentTile = null;
                    this.map.setObjectTile(this.tileX, this.tileY, 1045);
                }
                return;
            }
            // State 17 loops frames 1 to 5, which drawOverlay uses to pick rows of topIconO.
            case 17:
                this.attackIndex = ((byte) (this.attackIndex + 1));
                if (this.attackIndex > 5) {
                    this.attackIndex = 1;
                }
                return;
            // State 18 loops frames 1 to 26. At frame 13, a Midlet.randomInt(1, 10) roll below 6
            // restarts at 1; otherwise the second half plays before the wrap at 27.
            case 18:
                this.attackIndex = ((byte) (this.attackIndex + 1));
                if (this.attackIndex == 13) {
                    if (Midlet.randomInt(1, 10) < 6) {
                        this.attackIndex = 1;
                    }
                } else if (this.attackIndex == 27) {
                    this.attackIndex = 1;
                }
                return;
            default:
                return;
        }
        // Shared step animation for states 1 and 2: one frame per tick, handed to the handler
        // chosen by initiative and, for initiative 0, by kind. Other initiative values only count
        // the frame up.
        this.attackIndex = ((byte) (this.attackIndex + 1));
        this.map.invalidate();
        switch (this.initiative) {
            case 0:
                if ((this.kind != 1) && (this.kind != 2)) {
                    advanceMove(autoMode);
                    return;
                }
                advanceAttack(autoMode);
                return;
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 12:
                advanceAttack(autoMode);
                return;
            case 7:
            case 8:
                advanceMove(autoMode);
                break;
            default:
                break;
        }
    }

    /**
     * Handler for the shorter step. At frame 3 the unit's coordinates jump to the target tile and
     * both the old and new tiles go to moveSelectedUnits. At frame 5 the step completes.
     */
    private void advanceMove(boolean callback) {
        if (this.attackIndex == 3) {
            this.tileX = this.targetTile.tileX;
            this.tileY = this.targetTile.tileY;
            this.map.moveSelectedUnits(this.currentTile.tileX , this.currentTile.tileY);
            this.map.moveSelectedUnits(this.tileX, this.tileY);
            // Listeners are told after the coordinates change, so they see the new tile.
            if (this.listeners != null) {
                int count = this.listeners.size();
                for (int idx = 0; idx != count; ++idx) {
                    ((Item) this.listeners.elementAt(idx)).notifyMoved(this);
                }
            }
        }
        // Step cost is 6 for an even direction and 4 for an odd one. With the 40 moves from
        // place(), six even steps spend 36, and the next even step is refused because 6 > 4.
        if (this.attackIndex == 5) {
            this.flipped = (!this.flipped);
            this.movesLeft -= (this.pathPlan.direction % 2 == 0 ? 6 : 4);
            this.pathPlan = this.pathPlan.parent;
            // The target tile has named this unit as occupant since state 1, so only the old tile
            // needs clearing.
            this.currentTile.occupant = null;
            this.currentTile = this.targetTile;
            this.targetTile = null;
            // isDone is rebuilt from scratch. It is true on game over, or once any placed
            // Commander's visibility at the new tile passes hasAmmo, and the loop stops at the
            // first match.
            this.isDone = this.map.isGameOver();
            for (int idx = 0; (idx < this.map.placedUnits.size()) &&
                                  (!this.isDone); idx++) {
                Commander data = (Commander) this.map.placedUnits.elementAt(idx);
                this.isDone = ((this.isDone) || (hasAmmo(
                            data.getVisibility(this.tileX, this.tileY))));
            }
            this.map.aiController.triggerTouch(this.tileX, this.tileY, this);
            // A tile with an interactable deals 20 damage. If that leaves movePoints at 0, the
            // rest of the path is dropped and the method returns here.
            if (this.map.tiles[this.tileX][this.tileY].findInteractable(this.map) != null) {
                this.initParticles();
                this.map.applyDamage(this.tileX, this.tileY, 20,
                              this, (byte)11, null);
                if (this.movePoints == 0) {
                    this.pathPlan = null;
                    return;
                }
            }
            // blocked means there is no next tile or it cannot be entered. When blocked is true,
            // short-circuiting skips the cost test below, because pathPlan may be null.
            boolean blocked = !((this.pathPlan != null) && (this.pathPlan.parent != null) &&
                (this.map.tiles[this.pathPlan.parent.posX][this.pathPlan.parent.posY].
                 canPlace(false, false, false, isFreeToRest())));
            if ((blocked) ||
                ((this.pathPlan.direction % 2 == 0 ? 6 : 4) > this.
                 movesLeft)) {
                this.attackIndex = 0;
                this.state = 0;
                // When the stop is only for lack of movesLeft, blocked is false and parent is
                // non-null. The plan is then kept, and updateFacing() can resume it.
                if ((blocked) || (this.pathPlan.parent == null)) {
                    this.pathPlan = null;
                }
                if (callback) {
                    this.actionCode = 1;
                } else {
                    finishAction();
                }
                return;
            }
            // Otherwise the next step starts from frame 0 in state 1.
            this.attackIndex = 0;
            this.state = 1;
            int turned = ((byte) (this.pathPlan.direction + 4));
            byte heading = (byte) (turned + (turned > 8 ? -8 : 0));
            // In autoMode the next step starts in this tick only if the unit already faces it and
            // isDone is set. The goal may be re-chosen first, and if advancePath changes the next
            // tile the unit goes idle with actionCode 1 instead.
            if (callback) {
                if ((heading == this.facing) && (this.isDone)) {
                    int px = this.pathPlan.parent.posX;
                    int py = this.pathPlan.parent.posY;
                    if (!hasPathLeft()) {
                        onStartMove();
                        this.actionState = 0;
                    }
                    advancePath();
                    if ((px == this.pathPlan.parent.posX) &&
                        (py == this.pathPlan.parent.posY)) {
                        // The recursive call runs state 1 at once for the next tile, so steps
                        // chain without an idle tick.
                        setActive(callback);
                    } else {
                        this.state = 0;
                        this.actionCode = 1;
                    }
                } else {
                    this.actionCode = 1;
                }
            } else if (heading == this.facing) {
                setActive(callback);
            }
        }
    }

    /**
     * Same sequence as advanceMove, but the tile switch happens at frame 4 and completion at frame
     * 7, so this step lasts longer.
     */
    private void advanceAttack(boolean callback) {
        if (this.attackIndex == 4) {
            this.tileX = this.targetTile.tileX;
            this.tileY = this.targetTile.tileY;
            this.map.moveSelectedUnits(this.currentTile.tileX , this.currentTile.tileY);
            this.map.moveSelectedUnits(this.tileX, this.tileY);
            if (this.listeners != null) {
                int count = this.listeners.size();
                for (int idx = 0; idx != count; ++idx) {
                    ((Item) this.listeners.elementAt(idx)).notifyMoved(this);
                }
            }
        }
        // Completion here mirrors frame 5 of advanceMove: step cost, path advance, tile hand-over,
        // isDone, triggers and the stop-or-chain decision.
        if (this.attackIndex == 7) {
            this.flipped = (!this.flipped);
            this.movesLeft -= (this.pathPlan.direction % 2 == 0 ? 6 : 4);
            this.pathPlan = this.pathPlan.parent;
            this.currentTile.occupant = null;
            this.currentTile = this.targetTile;
            this.targetTile = null;
            this.isDone = this.map.isGameOver();
            for (int idx = 0; (idx < this.map.placedUnits.size()) &&
                                  (!this.isDone); idx++) {
                Commander data = (Commander) this.map.placedUnits.elementAt(idx);
                this.isDone = ((this.isDone) || (hasAmmo(
                            data.getVisibility(this.tileX, this.tileY))));
            }
            this.map.aiController.triggerTouch(this.tileX, this.tileY, this);
            if (this.map.tiles[this.tileX][this.tileY].findInteractable(this.map) != null) {
                this.initParticles();
                this.map.applyDamage(this.tileX, this.tileY, 20,
                              this, (byte)11, null);
                if (this.movePoints == 0) {
                    this.pathPlan = null;
                    return;
                }
            }
            boolean blocked = !((this.pathPlan != null) && (this.pathPlan.parent != null) &&
                (this.map.tiles[this.pathPlan.parent.posX][this.pathPlan.parent.posY].
                 canPlace(false, false, false, isFreeToRest())));
            if ((blocked) ||
                ((this.pathPlan.direction % 2 == 0 ? 6 : 4) > this.
                 movesLeft)) {
                this.attackIndex = 0;
                this.state = 0;
                if ((blocked) || (this.pathPlan.parent == null)) {
                    this.pathPlan = null;
                }
                if (callback) {
                    this.actionCode = 1;
                } else {
                    finishAction();
                }
                return;
            }
            this.attackIndex = 0;
            this.state = 1;
            int turned = ((byte) (this.pathPlan.direction + 4));
            byte heading = (byte) (turned + (turned > 8 ? -8 : 0));
            if (callback) {
                if ((heading == this.facing) && (this.isDone)) {
                    int px = this.pathPlan.parent.posX;
                    int py = this.pathPlan.parent.posY;
                    if (!hasPathLeft()) {
                        onStartMove();
                        this.actionState = 0;
                    }
                    advancePath();
                    if ((px == this.pathPlan.parent.posX) &&
                        (py == this.pathPlan.parent.posY)) {
                        setActive(callback);
                    } else {
                        this.state = 0;
                        this.actionCode = 1;
                    }
                } else {
                    this.actionCode = 1;
                }
            } else if (heading == this.facing) {
                setActive(callback);
            }
        }
    }

    /**
     * Draws only while isDone. Initiative and kind pick drawBody or drawFrame, both called with 2,
     * and other initiative values draw nothing.
     */
    public final void paint(Graphics canvas, int x, int y) {
        if (this.isDone) {
            switch (this.initiative) {
                case 0:
                    if ((this.kind != 3) && (this.kind != 4)) {
                        drawBody(canvas, x, y, (byte)2);
                        break;
                    }
                    drawFrame(canvas, x, y, (byte)2);
                    break;
                case 1:
                case 2:
                case 3:
                case 5:
                case 6:
                case 9:
                case 10:
                case 11:
                case 12:
                    drawBody(canvas, x, y, (byte)2);
                    break;
                case 7:
                case 8:
                    drawFrame(canvas, x, y, (byte)2);
                    break;
            }
        }
    }

    /**
     * Draws the sprite, then the state 17 icon and the particles, only while isDone. actionIdx is
     * 0 at frame 0 or in state 17, and otherwise equals the state.
     */
    protected final void drawOverlay(Graphics canvas, int x, int y) {
        if (this.isDone) {
            byte actionIdx = (this.attackIndex == 0) || (this.state == 17) ? (byte)0 : this.state;

            switch (this.initiative) {
                case 0:
                    if ((this.kind != 3) && (this.kind != 4)) {
                        BattleUnit.drawUnitSprite(canvas, x, y,
                                       this.kind == 1, this.map, actionIdx,
                                       this.facing, this.attackIndex);
                    } else {
                        BattleUnit.drawSpecialSprite(canvas, x, y,
                                           this.map, this.kind, this.facing,
                                           this.attackIndex, actionIdx);
                    }
                    break;
                // Initiatives 5 to 8 reuse the looks of kinds 1 to 4: 5 and 6 use the unit sprite
                // with true and false, while 7 and 8 use special sprites 3 and 4.
                case 5:
                    BattleUnit.drawUnitSprite(canvas, x, y, true, this.map, actionIdx,
                                   this.facing, this.attackIndex);
                    break;
                case 6:
                    BattleUnit.drawUnitSprite(canvas, x, y, false, this.map, actionIdx,
                                   this.facing, this.attackIndex);
                    break;
                case 1:
                    BattleUnit.drawLayeredUnit(canvas, x, y, actionIdx, this.map,
                                    this.sprite, false, this.currentTile,
                                    this.facing, this.attackIndex);
                    break;
                case 7:
                    BattleUnit.drawSpecialSprite(canvas, x, y, this.map, (byte)3, this.facing, this.attackIndex, actionIdx);
                    break;
                case 8:
                    BattleUnit.drawSpecialSprite(canvas, x, y, this.map, (byte)4, this.facing, this.attackIndex, actionIdx);
                    break;
                case 11:
                    BattleUnit.drawShadowedUnit(canvas, x, y, actionIdx, this.map,
                                  this.sprite, false, this.currentTile,
                                  this.facing, this.attackIndex);
                    break;
                case 12:
                    BattleUnit.drawTerrainSprite(canvas, x, y, this.map, actionIdx, this.facing, this.attackIndex);
                    break;
                case 2:
                    BattleUnit.drawBanner(canvas, x, y, actionIdx, this.map,
                                 this.sprite, false, this.currentTile,
                                 this.facing, this.attackIndex);
                    break;
                case 3:
                    BattleUnit.drawFlatSprite(canvas, x, y, actionIdx, this.map,
                                   this.sprite, this.currentTile,
                                   this.facing, this.attackIndex);
                    break;
                case 9:
                case 10:
                    BattleUnit.drawCarrySprite(canvas, x, y, actionIdx, this.map,
                                this.sprite, this.facing,
                                this.attackIndex);
            }
            if (this.state == 17) {
                // Draws row attackIndex-1 of topIconO, 20 by 23 pixels, centred on the bounds: 10
                // is half the width and 12 about half the height. Frame 3 reads from y = 46.
                canvas.drawRegion(this.map.topIconO, 0, 23 *
                               (this.attackIndex - 1), 20, 23, 0,
                               x + this.boundLeft +
                               (this.boundRight - this.boundLeft) / 2 -
                               10, y + this.boundTop +
                               (this.boundBottom - this.
                                boundTop) / 2 -
                               12, 0);
            }
            byte i = 0;
            while (i < this.poisonStacks) {
                // Each particle uses image particleSize/3, 21 pixels high, from topIconP.
                // particleX and particleY are percentages of the bounds, offset by 10 to centre
                // the 20-pixel image. With boundLeft 0, boundRight 40 and particleX 50, the image
                // starts at x + 10.
                canvas.drawRegion(this.map.topIconP, 0, 21 *
                               (this.particleSize[i] / 3), 20,
                               21, 0, x + this.boundLeft +
                               this.particleX[i] *
                               (this.boundRight - this.boundLeft) / 100 - 10,
                               y +
                               this.boundTop +
                               this.particleY[i] *
                               (this.boundBottom - this.boundTop) / 100 - 10, 0);
                
                i = (byte) (i + 1);
            }
        }
    }

    public final Turret getAttachedEffect() {
        return this.sprite;
    }

    /**
     * Restarts a kept path from state 1 and frame 0. actionCode becomes 2 when isDone is set and
     * the current tile passes contains() against the map's screen size and offset.
     */
    public final void updateFacing() {
        if (this.pathPlan != null) {
            this.state = 1;
            this.attackIndex = 0;
            if ((this.isDone) && (this.map.tiles[this.tileX][this.tileY].contains(0, 0,
                    this.map.screenWidth, this.map.screenHeight, this.map.offsetX, this.map.offsetY))) {
                this.actionCode = 2;
            }
        }
    }

    /**
     * Moves one tile at once, without animation, and only while isDone is false. A unit with
     * isDone set walks through setActive() instead.
     */
    public final void onTurnEnd() {
        // A step happens only if there is a next tile and no gate toggled. The release then goes
        // through pathPlan.parent.
        if ((this.pathPlan != null) && (this.pathPlan.parent != null) &&
            (!tryToggleGate(
                this.pathPlan.parent.posX, this.pathPlan.parent.posY))) {
            this.map.aiController.triggerInteract(this.pathPlan.parent.posX, this.pathPlan.parent.posY, this);
            // triggerInteract may clear pathPlan, hence the re-check.
            if ((this.pathPlan != null) && (!this.isDone)) {
                this.currentTile.occupant = null;
                this.currentTile = this.map.tiles[this.pathPlan.parent.posX][this.pathPlan.parent.posY];
                this.tileX = this.currentTile.tileX;
                this.tileY = this.currentTile.tileY;
                this.currentTile.occupant = this;
                this.movesLeft -= (this.pathPlan.direction % 2 == 0 ? 6 : 4);
                this.pathPlan = this.pathPlan.parent;
                // Unlike the step handlers, isDone is not reset first and the loop does not stop
                // early, so a flag that is already set stays set.
                for (int idx = 0; idx < this.map.placedUnits.size(); idx++) {
                    Commander data = (Commander) this.map.placedUnits.elementAt(idx);
                    this.isDone = ((this.isDone) || (hasAmmo(
                            data.getVisibility(this.tileX, this.tileY))));
                }
                if ((this.isDone) && (this.map.tiles[this.tileX][this.tileY].contains(0, 0,
                        this.map.screenWidth, this.map.screenHeight, this.map.offsetX, this.map.offsetY))) {
                    this.actionCode = 2;
                }
                this.map.aiController.triggerTouch(this.tileX,
                                        this.tileY, this);
                // Same interactable damage as a completed step. Reaching 0 movePoints here also
                // sets actionCode 2.
                if (this.map.tiles[this.tileX][this.tileY].findInteractable(this.map) != null) {
                    this.initParticles();
                    this.map.applyDamage(this.tileX, this.tileY,
                                  20, this, (byte)11, null);
                    if (this.movePoints == 0) {
                        this.pathPlan = null;
                        this.actionCode = 2;
                        return;
                    }
                }
                // At the end of the path the plan is cleared and the unit goes idle.
                if (this.pathPlan.parent == null) {
                    this.pathPlan = null;
                    this.state = 0;
                }
            }
        }
    }

    /**
     * Picks a random goal (colLevel, energy) in up to three tries. A try counts only if the tile
     * can be entered and PathNode finds a path to it. After three failures rowLevel becomes 8
     * instead of 1.
     */
    protected final void onStartMove() {
        this.rowLevel = 1;
        byte attempt;
        for (attempt = 3; attempt > 0; attempt = (byte) (attempt - 1)) {
            this.colLevel = ((byte) Midlet.randomInt(0, this.map.mapColumns - 1));
            this.energy = ((byte) Midlet.randomInt(0, this.map.mapRows - 1));
            if ((this.map.tiles[colLevel][energy].canPlace(false,
                    false, false, isFreeToRest())) &&
                (PathNode.findPathWithFlags(
                    this.tileX, this.tileY,
                this.colLevel, this.energy, false, false, false, false, isFreeToRest()) !=
                 null)) {
                break;
            }
        }
        // attempt reaches 0 only when all three tries fail, because break leaves it at 1 or more.
        if (attempt == 0) {
            this.rowLevel = 8;
        }
    }

    /**
     * rowLevel 0 means no goal. Level 1 keeps the goal while the unit is not on it and it stays
     * enterable and reachable. Level 8 continues when Midlet.randomInt(1, 10) is below 6. Any
     * other value counts as true.
     */
    protected final boolean hasPathLeft() {
        if (this.rowLevel == 0) {
            return false;
        }
        switch (this.rowLevel) {
            case 1:
                if (((this.tileX != this.colLevel) ||
                     (this.tileY != this.energy)) &&
                    (this.map.tiles[this.colLevel][this.energy].canPlace(
                        false, false, false, isFreeToRest())) &&
                    (PathNode.
                        findPathWithFlags(this.tileX, this.tileY, this.colLevel,
                                          this.energy, false, false, false, false, isFreeToRest()) !=
                        null)) {
                    break;
                }
                return false;
            case 8:
                if (Midlet.randomInt(1, 10) < 6) {
                    break;
                }
                return false;
        }
        return true;
    }

    /**
     * actionState records which goal the current plan was built for. At 1 the plan is kept while
     * the stored goal (prevFacing, chainCount) and the next step stay enterable, at 8 it is always
     * kept, and any other value forces a rebuild from rowLevel. Callers set actionState to 0 after
     * onStartMove() to force that rebuild.
     */
    protected final void advancePath() {
        boolean stepValid;
        switch (this.actionState) {
            case 1:
                stepValid = (this.map.tiles[this.prevFacing][this.chainCount].canPlace(
                    false, false, false, isFreeToRest())) &&
                    (this.pathPlan != null) &&
                    (this.pathPlan.parent != null) &&
                    (this.pathPlan.parent.canEnterWith(false,
                        false, false, isFreeToRest()));
                break;
            case 8:
                stepValid = true;
                break;
            default:
                stepValid = false;
        }
        if (stepValid) {
            return;
        }
        this.actionState = this.rowLevel;
        // With rowLevel 8 there is no goal tile, so pathPlan is left as it was.
        if (this.actionState != 8) {
            this.prevFacing = this.colLevel;
            this.chainCount = this.energy;
            this.pathPlan = PathNode.
                    findPathWithFlags(this.tileX, this.tileY,
                                      this.prevFacing, this.chainCount, false,
                                      false, false, false, isFreeToRest());
        }
    }

    protected final boolean isArrived() {
        return false;
    }

    /**
     * Sets the bounding box for the current state, frame and facing, choosing the setter by
     * initiative and, for initiative 0, by kind. As in drawOverlay, initiatives 5 to 8 borrow the
     * setters of kinds 1 to 4.
     */
    public final void refresh() {
        switch (this.initiative) {
            case 0:
                if ((this.kind != 1) && (this.kind != 2)) {
                    setBoundsCorner(this.state, this.attackIndex, this.facing,
                                 this.kind);
                } else {
                    setBoundsCornerAlt(this.state, this.attackIndex, this.facing,
                                 this.kind);
                }
                break;
            case 1:
            case 11:
                setBoundsWithPlanes(this.state, this.facing, this.attackIndex,
                               false, this.sprite);
                break;
            case 2:
                setBoundsSecondary(this.state, this.facing, this.attackIndex,
                               false, this.sprite);
                break;
            case 3:
                setBoundsFlat(this.state, this.facing, this.attackIndex,
                                   this.sprite);
                break;
            case 5:
                setBoundsCornerAlt(this.state, this.attackIndex, this.facing, (byte)1);
                break;
            case 6:
                setBoundsCornerAlt(this.state, this.attackIndex, this.facing, (byte)2);
                break;
            case 7:
                setBoundsCorner(this.state, this.attackIndex, this.facing, (byte)3);
                break;
            case 8:
                setBoundsCorner(this.state, this.attackIndex, this.facing, (byte)4);
                break;
            case 12:
                setBoundsForTile(this.state, this.attackIndex, this.facing);
                break;
            default:
                break;
        }
    }
}
