/*
 * Models a battle unit whose power, speed and skill levels (1 to 10) set its move budget, armor
 * pool, sight range and bonus rolls, and whose three unitSlots choose a hull and its weapons.
 * setup places it on a BattleMap tile and builds its Turret weapons. setActive then runs once per
 * tick as an integer state machine that turns the unit, steps it tile by tile along the pathPlan
 * chain, fires volleys, attempts captures and waits for queued effects. refreshTargets grades the
 * tiles it can see into three zone stacks. update detaches it from the map, and save and load use
 * one fixed field order.
 */
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Commander extends BattleUnit {
    /**
     * Target tile column for the current order. A value of -1, always set together with goalY,
     * means there is no target. Replanning heads for this tile, and turns and attacks aim at its
     * centre, goalX * 40 + 20 in pixels.
     */
    public int       goalX;
    public int       goalY;
    /**
     * showCommands stores its first argument here and its second in colorIndex. It then uses them
     * as the column and row of the tile whose occupant the menu chances are computed against.
     */
    public byte      team;
    public byte      colorIndex;
    /**
     * refreshTargets fills these zones with visible tiles. Coverage grade 3 goes to outerZone,
     * grade 2 to middleZone, and any other nonzero grade to innerZone. setup gives each zone a
     * capacity of 150, and update sets all three to null.
     */
    protected Stack  outerZone;
    protected Stack  middleZone;
    protected Stack  innerZone;
    /**
     * The weapons built from unitSlots[1] and unitSlots[2]; getAttachedEffect returns one of them
     * depending on usingPrimary. Their stats table is indexed [row][option]. Row 0 holds the skill
     * id offered in the menu, row 1 a power value (tripled when mounted), row 2 the move cost and
     * row 3 the number of volleys.
     */
    protected Turret primaryStats;
    protected Turret secondaryStats;
    /**
     * Set by queueCancel. The walking and approach code tests it only in states 1 and 8 and when a
     * tile step completes, so a step that is already under way is finished first.
     */
    public boolean   actionQueued;
    public boolean   ready;
    /**
     * When false, getStatsValue returns 0 instead of asking the weapon. setup switches it on.
     */
    public boolean   statsEnabled;
    public boolean   needsRedraw;
    /**
     * Triples the bonus-roll chance in pickOutcome and the row-1 power passed to projectiles and
     * hit estimates. Walking, siege approach, stance changes and weapon switches all clear it.
     */
    public boolean   mounted;
    /**
     * Set whenever the facing or tile changes, or when markTileDirty finds a changed tile inside a
     * zone. refreshTargets rebuilds the zones only while this is set, and then clears it.
     */
    public boolean   rangeDirty;
    public boolean   usingPrimary;
    /**
     * Stance flag flipped by toggleStance. While it is set, hasAmmo accepts only requirements with
     * bit 0x1. The next walking or approach tick also spends 2 moves and that whole tick leaving
     * the stance before any step is taken.
     */
    public boolean   inCombatMode;
    /** Flags the level script sets (commands 87, 280, 281); nothing in the battle reads them. */
    public boolean   guarding;
    public boolean   canCapture;
    public boolean   canRetreat;
    /**
     * Flipped each time stepMove or stepAttackMove completes a tile. setup resets it to false.
     */
    private boolean  toggled;
    /**
     * Counts finished volleys of the current attack; useSkill resets it to 0. Projectiles are
     * tracked with the flag set only while it is still 0, which means only during the first
     * volley.
     */
    private byte     hitCounter;
    /**
     * The state the unit was in when a step paused to wait in state 15. queueCancel reads values 1
     * and 8, and case 15 refocuses on the goal only for 6.
     */
    private byte     savedState;
    /**
     * Result of pickOutcome, 1, 2 or 4. It multiplies the weapon range passed to every projectile
     * of the attack.
     */
    private byte     pendingEffect;
    /**
     * Regeneration tier read by updateCharge. takeDamage drops it to -3, and updateCharge raises
     * it one step per call until it reaches 2.
     */
    private byte     chargeLevel;
    /**
     * The skill id last started through the default branch of useSkill. showCommands preselects
     * the menu option with this id, and setup sets it to -1 so that nothing matches.
     */
    private byte     pendingSkill;
    /**
     * Set by setup from the hull symbol: 0 for '*', 1 for '7' and 2 for '8'. It picks defense
     * factors and, for initiative 0, the bounds and draw routines. toggleStance works only when it
     * is 0 or 1.
     */
    public byte      terrainType;
    /**
     * Tick of the overlay animation: 0 while idle, otherwise 1 to 15. setActive advances it each
     * tick and resets it to 0 after 15.
     */
    public byte      effectTimer;
    /**
     * One packed Integer per Item defeated through onNeighborAdded. setup creates a fresh Vector
     * for each battle.
     */
    public Vector    killLog;
    /**
     * Column into the weapon's stats rows for the attack in progress. useSkill picks it with
     * indexOf, and uses 0 for captures.
     */
    private int      selectedOption;
    /**
     * Order type. Modes 0 and 2 walk through state 1, and mode 1 approaches through state 8.
     * clearTarget keeps mode 1 only while the goal tile holds a Commander, and mode 2 only while
     * it holds an Item or a TankUnit. State-1 replanning passes true to findPath only in mode 2.
     */
    public byte      commandMode;
    /**
     * Three equipment slots. Slot 0 is the hull, whose symbol picks terrainType. Slot 1 is the
     * primary weapon. Slot 2, which is optional, is either a secondary weapon or 'E', which
     * instead doubles the primary weapon's shots.
     */
    public Piece[]   unitSlots;
    /**
     * Stat levels run from 1 to 10; upgradeStat stops at 10, and level 10 of each stat gives an
     * extra bonus in recalcStats, getAttackPower, pickOutcome and sightRange.
     */
    public byte      powerLevel = 1;
    public byte      speedLevel = 1;
    public byte      skillLevel = 1;
    /**
     * The unit's level. setLevel keeps minExp and nextExp at the experience totals for this level
     * and the next one.
     */
    public byte      level;
    /**
     * Carried through save and load. The constructor starts it at 0, and nothing else in this
     * class changes it.
     */
    public int       reserve;
    public int       nextExp;
    public int       minExp;
    /**
     * label, extraData and symbol are written and read unchanged by save and load. label must be
     * non-null before save, because DataOutput.writeUTF throws NullPointerException on null.
     */
    public String    label;
    public int       extraData;
    public char      symbol = '\u1000';

    /**
     * recalcStats replaces the two placeholder values at once. With every level at 1, movesPerTurn
     * becomes 42 and maxMovePoints becomes 110. setLevel(1) then gives minExp 0 and nextExp 1000.
     */
    public Commander() {
        this.unitSlots = new Piece[3];
        this.maxMovePoints = 100;
        this.movesPerTurn = 40;
        this.reserve = 0;
        this.recalcStats();
        this.setLevel(1);
    }

    /**
     * Total experience needed to reach a level. It is 0 for level 1; otherwise it is (level - 1) *
     * 1000 plus four thirds of the previous total, rounded down. Level 2 needs 1000, level 3 needs
     * 2000 + 1333 = 3333, and level 4 needs 3000 + 4444 = 7444. Expects a level of at least 1,
     * since smaller values never reach case 1.
     */
    public static int experienceForLevel(final int level) {
        switch (level) {
            case 1: {
                return 0;
            }
            default: {
                return (level - 1) * 1000 + (experienceForLevel(level - 1) << 2) / 3;
            }
        }
    }

    /**
     * Stat 1 is power, 2 is speed and 3 is skill. It returns false, without recomputing anything,
     * for an unknown stat or one already at 10. On success it rederives movesPerTurn and
     * maxMovePoints at once. Nothing is spent here.
     */
    public final boolean upgradeStat(final int stat) {
        switch (stat) {
            case 1: {
                if (this.powerLevel < 10) { ++this.powerLevel; break; } return false;
            }
            case 2: {
                if (this.speedLevel < 10) { ++this.speedLevel; break; } return false;
            }
            case 3: {
                if (this.skillLevel < 10) { ++this.skillLevel; break; } return false;
            }
            default: {
                return false;
            }
        }
        this.recalcStats();
        return true;
    }

    /**
     * The level is cast to byte. minExp and nextExp bracket the experience range of this level;
     * for example, level 2 gives 1000 and 3333.
     */
    public final void setLevel(final int level) {
        this.level = (byte)level;
        this.minExp = experienceForLevel(level);
        this.nextExp = experienceForLevel(level + 1);
    }

    public final void recalcStats() {
        // The speed level sets movesPerTurn, which setup copies into movesLeft as the per-turn move
        // budget. Level 1 gives 40 + 2 = 42, and level 10 gives 40 + 20 + 10 = 70.
        this.movesPerTurn = (short)(40 + (this.speedLevel << 1) + ((this.speedLevel != 10) ? 0 : 10));
        // Power sets the armor pool. Level 1 gives 100 + 10 = 110, and level 10 gives 100 + 100 +
        // 50 = 250. setup copies this value into movePoints.
        this.maxMovePoints = (short)(100 + this.powerLevel * 10 + ((this.powerLevel != 10) ? 0 : 50));
    }

    // 1 means no bonus effect was rolled
    private byte pickOutcome(final int hitChance) {
        // No bonus is possible while the active weapon's def symbol is '@'. Otherwise the chance
        // in percent is the skill level, plus 5 at level 10, tripled when mounted: skill 4 on foot
        // gives 4%, and skill 10 mounted gives 45%. After a successful roll, a hitChance of 0
        // yields 4 and anything else yields 2.
        final boolean b = this.getAttachedEffect().def.symbol != '@' && Midlet.randomInt(1, 100) <= (this.skillLevel + ((this.skillLevel == 10) ? 5 : 0)) * ((!this.mounted) ? 1 : 3);
        if (!b) {
            return 1;
        }
        if (hitChance == 0) {
            return 4;
        }
        return 2;
    }

    /**
     * Returns a fraction looked up by stage code and terrainType. Within each stage group the
     * value rises from terrain 0 to 1 to 2, and any terrainType above 1 takes the third value.
     * Unlisted stages give 0.0.
     */
    public final double getDefenseFactor(final byte stage) {
        switch (stage) {
            case 2:
            case 3:
            case 4:
            case 1: {
                if (this.terrainType == 0) {
                    return 0.1;
                }
                if (this.terrainType == 1) {
                    return 0.4;
                }
                return 0.8;
            }
            case 6:
            case 5: {
                if (this.terrainType == 0) {
                    return 0.0;
                }
                if (this.terrainType == 1) {
                    return 0.3;
                }
                return 0.6;
            }
            case 7:
            case 8: {
                if (this.terrainType == 0) {
                    return 0.0;
                }
                if (this.terrainType == 1) {
                    return 0.2;
                }
                return 0.4;
            }
            case 11: {
                if (this.terrainType == 0) {
                    return 0.0;
                }
                if (this.terrainType == 1) {
                    return 0.2;
                }
                return 0.4;
            }
            case 17:
            case 16: {
                if (this.terrainType == 0) {
                    return 0.0;
                }
                if (this.terrainType == 1) {
                    return 0.1;
                }
                return 0.2;
            }
            case 18:
            case 19: {
                if (this.terrainType == 0) {
                    return 0.0;
                }
                if (this.terrainType == 1) {
                    return 0.2;
                }
                return 0.4;
            }
            case 22:
            case 21: {
                if (this.terrainType == 0) {
                    return 0.05;
                }
                if (this.terrainType == 1) {
                    return 0.3;
                }
                return 0.6;
            }
            case 25: {
                if (this.terrainType == 0) {
                    return 0.05;
                }
                // For terrain 1 and 2, stage 25 adds a power term. At power level 10 that term is
                // 0.45, so terrain 2 gives 0.6 + 0.45 = 1.05.
                return ((this.terrainType == 1) ? 0.3 : 0.6) + ((this.powerLevel == 10) ? 0.45 : 3 * this.powerLevel / 100);
            }
            default: {
                return 0.0;
            }
        }
    }

    /**
     * The speed level, raised from 10 to 15 at the cap. State 11 and the capture menu subtract the
     * target's value from the capture chance, and a value of 100 makes state 11 refuse to roll at
     * all.
     */
    public final int getAttackPower() {
        return (this.speedLevel != 10) ? this.speedLevel : 15;
    }

    /**
     * Requires unitSlots[0] and unitSlots[1] to be filled and (x, y) to lie inside map.tiles. It
     * resets per-battle state, claims the start tile, derives the hull and weapons, and finally
     * applies hazard damage if the start tile holds an interactable.
     */
    public final void setup(final byte x, final byte y, final byte facing, final BattleMap map) {
        this.recalcStats();
        // This bonus must come after recalcStats, which overwrites movesPerTurn. It also lands in
        // movesLeft below, because movesLeft is copied from movesPerTurn.
        if (BattleScreen.instance.moveBonus) {
            this.movesPerTurn += 4;
        }
        this.mounted                      = false;
        this.map                          = map;
        this.toggles                      = this.map.toggles;
        this.killLog                      = new Vector();
        this.statsEnabled                 = true;
        this.needsRedraw                  = true;
        this.ready                        = true;
        // The battle starts with the full armor pool and the whole move budget, including any
        // bonus just added.
        this.movePoints                   = this.maxMovePoints;
        this.movesLeft                    = this.movesPerTurn;
        this.state                        = 0;
        this.usingPrimary                 = true;
        this.inCombatMode                 = false;
        this.actionQueued                 = false;
        // Normal-stance values. toggleStance swaps them with 34, 40 and 27, and back again.
        this.attackRange                  = 44;
        this.armor                        = 50;
        this.defenseBonus                 = 35;
        this.aimRadius                    = 15;
        this.chargeLevel                  = 0;
        this.slot                         = 0;
        this.tileX                        = x;
        this.tileY                        = y;
        this.facing                       = facing;
        // The unit registers itself as the tile's occupant. update and each completed step clear
        // that link again.
        this.currentTile                  = this.map.tiles[this.tileX][this.tileY];
        this.currentTile.occupant         = this;
        this.outerZone                    = new Stack(150);
        this.middleZone                   = new Stack(150);
        this.innerZone                    = new Stack(150);
        this.rangeDirty                   = true;
        this.targetTile                   = null;
        this.goalX                        = -1;
        this.goalY                        = -1;
        this.effectTimer                  = 0;
        this.toggled                      = false;
        // Set to -1 so that showCommands preselects nothing until the default branch of useSkill
        // records a skill.
        this.pendingSkill                 = -1;
        this.map.hasTopIconA              = true;
        this.map.hasTopIconG              = true;
        // Skill widens sight: level 1 gives 10, level 9 gives 10 + 3 + 0 = 13, and level 10 gives
        // 10 + 3 + 1 = 14 tiles.
        this.sightRange                   = (byte)(10 + this.skillLevel / 3 + this.skillLevel / 10);
        // Only hull '8' resets maxHealth and hitPoints, to 100. Each listed hull also sets
        // terrainType and asks the map to have its icons ready. Any other symbol leaves
        // terrainType and health as they were.
        switch (this.unitSlots[0].symbol) {
            case '8': {
                this.terrainType = 2;
                this.maxHealth           = 100;
                this.hitPoints           = this.maxHealth;
                this.map.hasFloorIconC   = true;
                this.map.hasTopIconR     = true;
                break;
            }
            case '7': {
                this.terrainType = 1;
                this.map.hasFloorIconB   = true;
                break;
            }
            case '*': {
                this.terrainType = 0;
                this.map.hasFloorIconA   = true;
                break;
            }
        }
        // The primary weapon is rebuilt from slot 1 on every setup, so no shots or cooldown carry
        // over from an earlier battle.
        this.primaryStats                 = new Turret(this.map, this.unitSlots[1]);
        if (this.unitSlots[2] != null) {
            // Slot 2 holding 'E' adds no second weapon; it doubles the primary weapon's shots
            // instead, leaving a shots value of -1 untouched. A secondaryStats object from an
            // earlier battle is not cleared here.
            if (this.unitSlots[2].symbol == 'E') {
                if (this.primaryStats.shots != -1) {
                    this.primaryStats.shots <<= 1;
                }
            }
            else {
                this.secondaryStats       = new Turret(this.map, this.unitSlots[2]);
            }
        }
        // Starting on a tile that has an interactable costs 20 points at once with type 11, the
        // same hazard each completed step applies. Here the map itself is passed as the fourth
        // argument.
        if (this.map.tiles[this.tileX][this.tileY].findInteractable(this.map) != null) {
            this.initParticles();
            this.map.applyDamage(this.tileX, this.tileY, 20, this.map, (byte) 11, null);
        }
    }

    /**
     * Releases the unit from the battle. It frees its current and reserved tiles, drops its
     * map-owned references, and removes itself as a target from every Item in listeners, resetting
     * that Item's timer. Afterwards map is null, so setActive, refreshTargets and drawing need a
     * new setup first.
     */
    public final void update() {
        this.tileX        = -1;
        this.tileY        = -1;
        this.facing       = -1;
        this.map          = null;
        this.killLog      = null;
        this.toggles      = null;
        this.queue        = null;
        this.followed     = null;
        this.link         = null;
        if (this.currentTile != null) {
            this.currentTile.occupant = null;
            this.currentTile = null;
        }
        this.outerZone  = (this.middleZone = (this.innerZone = null));
        this.pathPlan   = null;
        this.state      = 0;
        if (this.targetTile != null) {
            this.targetTile.occupant = null;
            this.targetTile = null;
        }
        this.secondaryStats = (this.primaryStats = null);
        if (this.listeners != null) {
            final int size = this.listeners.size();
            for (int n = 0; n != size; ++n) {
                final Item item = (Item)this.listeners.elementAt(n);
                if (item.primaryTarget == this) {
                    item.primaryTarget = null;
                    item.primaryTimer  = 0;
                }
                if (item.secondaryTarget == this) {
                    item.secondaryTarget = null;
                    item.secondaryTimer  = 0;
                }
            }
            this.listeners = null;
        }
    }

    public final void takeDamage(final int n, final Actor actor) {
        super.takeDamage(n, actor);
        // Any hit pauses regeneration. The next three updateCharge calls only count -3 up to 0,
        // the fourth heals 5, the fifth heals 10, and every later call heals 20.
        this.chargeLevel = -3;
    }

    /**
     * Regeneration heals 5, 10 or 20 at charge 0, 1 or 2, and never heals past maxHealth, which acts
     * as the hit point maximum. Negative charge heals nothing and only counts up. Charge stops
     * rising at 2.
     */
    public final void updateCharge() {
        switch (this.chargeLevel) {
            case 0: {
                this.hitPoints += Math.min(this.maxHealth - this.hitPoints, 5);
                break;
            }
            case 1: {
                this.hitPoints += Math.min(this.maxHealth - this.hitPoints, 10);
                break;
            }
            case 2: {
                this.hitPoints += Math.min(this.maxHealth - this.hitPoints, 20);
                break;
            }
        }
        if (this.chargeLevel < 2) {
            ++this.chargeLevel;
        }
        // Poison stacks are cleared after every tick in which the unit still has hit points.
        if (this.hitPoints > 0) {
            this.poisonStacks = 0;
        }
    }

    /**
     * Sets armor and defenseBonus below both stance values: 10 and 0, against 50/35 or 40/27.
     */
    public final void resetState() {
        this.armor        = 10;
        this.defenseBonus = 0;
    }

    /**
     * Returns secondaryStats, which can be null, only when usingPrimary is false.
     * toggleActiveStats clears usingPrimary only when a secondary weapon exists.
     */
    public final Turret getAttachedEffect() {
        return this.usingPrimary ? this.primaryStats : this.secondaryStats;
    }

    /**
     * One tick of the unit's behaviour. It first advances the hit flash, the poison particles and
     * the repair overlay, then dispatches on state. States 1 and 2 finish in the shared stepping
     * code after the switch. autoAction tells the step and wait states whether to try healAdjacent
     * and refocus on the goal by themselves.
     */
    public final void setActive(final boolean autoAction) {
        // A positive flash timer counts down by one. A negative one climbs back toward 0 by a
        // random step, whose range narrows to (1, 1) at -1.
        if (this.hitFlashTimer != 0) {
            if (this.hitFlashTimer > 0) {
                --this.hitFlashTimer;
            }
            else {
                this.hitFlashTimer += Midlet.randomInt(1, (this.hitFlashTimer == -1) ? 1 : 2);
            }
        }
        // Each poison particle's frame cycles 0 to 14 and wraps to 0. drawOverlay shows row
        // particleSize / 3, which runs from 0 to 4.
        for (byte i = 0; i < this.poisonStacks; ++i) {
            ++this.particleSize[i];
            if (this.particleSize[i] == 15) {
                this.particleSize[i] = 0;
            }
        }
        // While the overlay runs, the map redraws every tick. The timer goes 1, 2 ... 15 and then
        // stops at 0.
        if (this.effectTimer != 0) {
            this.map.invalidate();
            ++this.effectTimer;
            if (this.effectTimer > 15) {
                this.effectTimer = 0;
            }
        }
        // Idle units call finishAction on every tick.
        if (this.state == 0) {
            this.finishAction();
            return;
        }
        switch (this.state) {
            case 1: {
                // A queued cancel stops at a tile boundary. The plan is kept only when the next
                // tile is still passable. Otherwise it is replanned toward goalX/goalY, and both
                // are cleared to -1 when no route exists.
                if (this.actionQueued) {
                    this.state = 0;
                    this.finishAction();
                    this.actionQueued = false;
                    if (this.pathPlan != null && this.pathPlan.parent == null) {
                        this.pathPlan = null;
                    }
                    if (this.pathPlan != null && !this.pathPlan.parent.canEnter()) {
                        this.pathPlan = (!this.toggles.routable ? null : this.map.findPath(this, this.goalX, this.goalY, this.commandMode == 2));
                        if (this.pathPlan != null) {
                            Console.instance.print(Strings.label('f'));
                        }
                        else {
                            this.goalX = (this.goalY = -1);
                        }
                        return;
                    }
                    return;
                }
                // Leaving combat stance costs 2 moves and uses up this whole tick. The step itself
                // starts on the next tick.
                if (this.inCombatMode) {
                    this.inCombatMode = false;
                    this.map.invalidate();
                    this.movesLeft -= 2;
                    return;
                }
                // A step whose direction is even costs 6 moves, and an odd one costs 4. If the
                // budget cannot pay, the unit goes idle but keeps its plan and goal for a later
                // turn.
                if ((this.pathPlan.direction % 2 == 0 ? 6 : 4) > this.movesLeft) {
                    this.attackIndex = 0;
                    this.state = 0;
                    this.finishAction();
                    return;
                }
                // The facing for the next step is the node's direction plus 4, wrapped into 1 to
                // 8: direction 5 gives 9 - 8 = 1, and direction 2 gives 6.
                byte nextFacing = (byte)(this.pathPlan.direction + 4);
                nextFacing += ((nextFacing > 8) ? -8 : 0);
                // The unit turns one step per tick and redraws its zones. It moves only once the
                // facing matches.
                if (this.facing != nextFacing) {
                    this.turnToward(nextFacing);
                    this.rangeDirty = true;
                    this.map.invalidate();
                    return;
                }
                // If the next tile cannot be entered, the unit replans and stops for this turn,
                // paying 1 move. When no route is found, the goal is cleared.
                if (!this.pathPlan.parent.canEnter()) {
                    this.pathPlan = (!this.toggles.routable ? null : this.map.findPath(this, this.goalX, this.goalY, this.commandMode == 2));
                    if (this.pathPlan != null) {
                        Console.instance.print(Strings.label('f'));
                    }
                    else {
                        this.goalX = (this.goalY = -1);
                    }
                    this.attackIndex = 0;
                    this.state = 0;
                    --this.movesLeft;
                    this.finishAction();
                    return;
                }
                // tryToggleGate returning true means this tick went into the gate. The unit stays
                // in state 1 and tries again on the next tick.
                if (!this.tryToggleGate(this.pathPlan.parent.posX, this.pathPlan.parent.posY)) {
                    // triggerInteract may clear pathPlan, which is why the null check follows.
                    this.map.aiController.triggerInteract(this.pathPlan.parent.posX, this.pathPlan.parent.posY, this);
                    if (this.pathPlan == null) {
                        this.state = 0;
                        this.finishAction();
                        return;
                    }
                    // Reserving the next tile now keeps other units out of it during the step
                    // animation. The break falls into the stepping code below the switch.
                    this.state = 2;
                    this.targetTile = this.map.tiles[this.pathPlan.parent.posX][this.pathPlan.parent.posY];
                    this.targetTile.occupant = this;
                    break;
                }
                return;
            }
            case 2: {
                // State 2 is the middle of a walking step; each tick runs the stepping code below
                // the switch.
                break;
            }
            // Turns in place, one step per tick, toward the hoverDirection set by tryTurnTo, then
            // goes idle.
            case 3: {
                this.map.invalidate();
                if (this.facing != this.hoverDirection) {
                    this.turnToward(this.hoverDirection);
                    this.rangeDirty = true;
                    return;
                }
                this.finishAction();
                this.state = 0;
                return;
            }
            // Plays attackFrames() ticks, 4 for initiative 7 and 8 and 13 otherwise, then enters
            // state 5. refreshTargets, markTileDirty, tryMove and clearTarget all leave a unit in
            // state 5 alone, and the switch has no case for it.
            case 4: {
                ++this.attackIndex;
                this.map.invalidate();
                if (this.attackIndex == this.attackFrames()) {
                    this.state = 5;
                    this.rangeDirty = true;
                    this.slot = 3;
                    this.map.moveSelectedUnits(this.tileX, this.tileY);
                    this.attackIndex = 1;
                    this.finishAction();
                    return;
                }
                return;
            }
            // Firing. The unit first turns toward the goal tile. It then fires a volley at frame 3
            // and decides at frame 5 whether another volley follows.
            case 6: {
                final byte dirTo = this.getDirectionTo(this.goalX * 40 + 20, this.goalY * 40 + 20);
                if (dirTo != this.facing) {
                    this.turnToward(dirTo);
                    this.rangeDirty = true;
                    this.map.invalidate();
                    return;
                }
                ++this.attackIndex;
                this.map.invalidate();
                // Each projectile gets the goal tile, the row-1 power (tripled when mounted), the
                // skill level, the stance, and the weapon range times pendingEffect. For example,
                // range 10 with pendingEffect 2 passes 20.
                if (this.attackIndex == 3) {
                    final Turret attachedEffect = this.getAttachedEffect();
                    // Weapons '9' and '>' fire 15 projectiles per volley, and every other weapon
                    // fires one, because for them the loop stops once i leaves 0.
                    for (int i = 0; i < 15 && (attachedEffect.def.symbol == '9' || attachedEffect.def.symbol == '>' || i == 0); ++i) {
                        final Projectile projectilePath = findProjectilePath((byte)this.goalX, (byte)this.goalY, (byte)((this.mounted ? 3 : 1) * attachedEffect.stats[1][this.selectedOption]), this.skillLevel, this.inCombatMode, attachedEffect.range * this.pendingEffect, attachedEffect.kind, attachedEffect.cost, (attachedEffect.def.symbol == '9') ? 1 : ((attachedEffect.kind == 21) ? 4 : 2), this);
                        this.map.floatingLabels.addElement(projectilePath);
                        this.track(projectilePath, this.hitCounter == 0);
                    }
                    // tickCooldown runs once per volley, after all of its projectiles are placed.
                    attachedEffect.tickCooldown();
                }
                // Another volley follows while row 3 of the option is above the volleys done so
                // far and the cooldown is still nonzero. With a row-3 value of 3, volleys fire at
                // hitCounter 0, 1 and 2. Restarting at frame 1 means the next volley fires two
                // ticks later.
                if (this.attackIndex == 5) {
                    final Turret attachedEffect2 = this.getAttachedEffect();
                    ++this.hitCounter;
                    if (attachedEffect2.stats[3][this.selectedOption] > this.hitCounter && attachedEffect2.cooldown != 0) {
                        this.attackIndex = 1;
                        return;
                    }
                    this.state = (byte)(autoAction ? 16 : 15);
                    this.attackIndex = 0;
                    return;
                }
                return;
            }
            // Approach (siege) mode. It walks the plan toward goalX/goalY; once no plan is left,
            // it faces the goal and pushes its occupant with the secondary weapon.
            case 8: {
                if (this.actionQueued) {
                    this.state = 0;
                    this.finishAction();
                    this.actionQueued = false;
                    if (this.pathPlan != null && this.pathPlan.parent == null) {
                        this.pathPlan = null;
                    }
                    if (this.pathPlan != null && !this.pathPlan.parent.canEnter()) {
                        this.pathPlan = (!this.toggles.routable ? null : this.map.findPath(this, this.goalX, this.goalY, true));
                        if (this.pathPlan != null) {
                            Console.instance.print(Strings.label('f'));
                        }
                        else {
                            this.goalX = (this.goalY = -1);
                        }
                        return;
                    }
                    return;
                }
                if (this.inCombatMode) {
                    this.inCombatMode = false;
                    this.map.invalidate();
                    this.movesLeft -= 2;
                    return;
                }
                byte nextFacing2;
                if (this.pathPlan != null) {
                    nextFacing2 = (byte)(this.pathPlan.direction + 4);
                    nextFacing2 += ((nextFacing2 > 8) ? -8 : 0);
                }
                else {
                    // Without a plan the unit turns straight toward the goal tile's centre instead
                    // of along a path node.
                    nextFacing2 = this.getDirectionTo(this.goalX * 40 + 20, this.goalY * 40 + 20);
                }
                // With no plan left the push needs 30 moves. A step needs 6 or 4. Running short
                // here, unlike in state 1, drops both the plan and the goal.
                if ((this.pathPlan == null && 30 > this.movesLeft) || (this.pathPlan != null && (this.pathPlan.direction % 2 == 0 ? 6 : 4) > this.movesLeft)) {
                    this.attackIndex = 0;
                    this.pathPlan = null;
                    this.goalX = (this.goalY = -1);
                    this.state = 0;
                    this.finishAction();
                    return;
                }
                if (this.facing != nextFacing2) {
                    this.turnToward(nextFacing2);
                    this.rangeDirty = true;
                    this.map.invalidate();
                    return;
                }
                if (this.pathPlan != null && !this.pathPlan.parent.canEnter()) {
                    this.pathPlan = (!this.toggles.routable ? null : this.map.findPath(this, this.goalX, this.goalY, false));
                    if (this.pathPlan != null) {
                        Console.instance.print(Strings.label('f'));
                    }
                    else {
                        this.goalX = (this.goalY = -1);
                    }
                    this.attackIndex = 0;
                    this.state = 0;
                    --this.movesLeft;
                    this.finishAction();
                    return;
                }
                // The push needs secondaryStats. It costs 30 moves and one cooldown charge, and
                // then plays state 10.
                if (this.pathPlan == null) {
                    this.state = 10;
                    this.attackIndex = 1;
                    // The push amount is the secondary range times 2.0 at speed 10, or times 1 +
                    // speed / 20 below that. Range 20 at speed 5 gives (int)(20 * 1.25) = 25.
                    this.map.tiles[this.goalX][this.goalY].occupant.moveAlong((int)(this.secondaryStats.range * ((this.speedLevel == 10) ? 2.0 : (1.0 + (this.speedLevel / 20.0)))));
                    this.movesLeft -= 30;
                    --this.secondaryStats.cooldown;
                    GameStats.bumpK();
                    return;
                }
                // triggerInteract may clear pathPlan; if it does, the unit goes idle instead of
                // stepping.
                this.map.aiController.triggerInteract(this.pathPlan.parent.posX, this.pathPlan.parent.posY, this);
                if (this.pathPlan == null) {
                    this.state = 0;
                    this.finishAction();
                    return;
                }
                this.state = 9;
                this.targetTile = this.map.tiles[this.pathPlan.parent.posX][this.pathPlan.parent.posY];
                this.targetTile.occupant = this;
            }
            // continues straight into the first step of state 9
            case 9: {
                // Each tick advances the frame. Most initiatives use the 7-frame stepAttack, while
                // 7 and 8 use the 5-frame stepRetreat. Any other initiative does nothing.
                ++this.attackIndex;
                switch (this.initiative) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                    case 9:
                    case 10:
                    case 11:
                    case 12: {
                        this.stepAttack(autoAction);
                        return;
                    }
                    case 7:
                    case 8: {
                        this.stepRetreat(autoAction);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            // After a push, the unit waits nine ticks (frames 1 to 10) before going idle.
            case 10: {
                ++this.attackIndex;
                this.map.invalidate();
                if (this.attackIndex == 10) {
                    this.state = 0;
                    this.attackIndex = 0;
                    this.finishAction();
                }
                return;
            }
            // Capture attempt. The unit turns toward the goal, rolls at frame 3, and at frame 5
            // moves into a wait state.
            case 11: {
                final byte dirTo2 = this.getDirectionTo(this.goalX * 40 + 20, this.goalY * 40 + 20);
                if (dirTo2 != this.facing) {
                    this.turnToward(dirTo2);
                    this.rangeDirty = true;
                    this.map.invalidate();
                    return;
                }
                ++this.attackIndex;
                this.map.invalidate();
                if (this.attackIndex == 3) {
                    final BattleUnit occupant = this.map.tiles[this.goalX][this.goalY].occupant;
                    final int attackPower = occupant.getAttackPower();
                    // A target value of 100 blocks the attempt with message 'h'. For weapons of
                    // any kind other than 20 nothing is rolled, and the attempt only plays out its
                    // frames.
                    if (attackPower != 100) {
                        final Turret attachedEffect3 = this.getAttachedEffect();
                        if (attachedEffect3.kind == 20) {
                            // The chance in percent is row 1, option 0, plus speed (15 at level
                            // 10), minus the target's getAttackPower. For example, 40 + 6 - 5 =
                            // 41, so rolls of 41 or less succeed, and a failure prints 'g'.
                            if (Midlet.randomInt(1, 100) <= attachedEffect3.stats[1][0] + ((this.speedLevel == 10) ? (byte)15 : this.speedLevel) - attackPower) {
                                // Ordinary targets enter state 17. Items of kind 2 and special
                                // units are removed outright, and the kill is credited.
                                if ((!(occupant instanceof Item) || ((Item)occupant).kind != 2) && (!(occupant instanceof Unit) || !((Unit)occupant).isSpecial())) {
                                    occupant.state = 17;
                                    occupant.attackIndex = 1;
                                }
                                else {
                                    occupant.movePoints = 0;
                                    this.onNeighborAdded(occupant);
                                    this.map.aiController.triggerCollide(this, occupant);
                                    occupant.die((Actor)this);
                                }
                            }
                            else {
                                Console.instance.print(Strings.label('g'));
                            }
                        }
                    }
                    else {
                        Console.instance.print(Strings.label('h'));
                    }
                }
                // State 16 is used when the unit acts by itself and state 15 otherwise; both wait
                // for the effect queue.
                if (this.attackIndex == 5) {
                    this.state = (byte)(autoAction ? 16 : 15);
                    this.attackIndex = 0;
                    return;
                }
                return;
            }
            // A state that lasts one tick and leads straight back to idle.
            case 12: {
                this.state = 0;
                return;
            }
            case 15: {
                // Waits until queued effects have drained. A saved state of 6 means the unit was
                // pushing toward goalX/goalY and should resume.
                if (this.queue != null && !this.queue.isEmpty()) {
                    return;
                }
                this.state = 0;
                if (this.savedState == 6) {
                    this.savedState = 0;
                    this.focusAt(this.goalX * 40 + 20, this.goalY * 40 + 20);
                    return;
                }
                return;
            }
            // Waits for the effect queue to drain. Without autoAction the unit then stays in state
            // 16. With it, a successful healAdjacent leads to a further wait in 15, marked 6, so
            // that the unit refocuses afterwards; otherwise it refocuses at once.
            case 16: {
                if (this.queue != null && !this.queue.isEmpty()) {
                    return;
                }
                if (!autoAction) {
                    return;
                }
                if (this.healAdjacent()) {
                    this.state = 15;
                    this.savedState = 6;
                    return;
                }
                this.state = 0;
                this.focusAt(this.goalX * 40 + 20, this.goalY * 40 + 20);
                return;
            }
            // A looping animation. At frame 13 a randomInt(1, 10) result below 6 restarts it at 1;
            // otherwise it runs on to 27 and then restarts. Nothing in this case leaves state 18.
            case 18: {
                ++this.attackIndex;
                if (this.attackIndex == 13) {
                    if (Midlet.randomInt(1, 10) < 6) {
                        this.attackIndex = 1;
                        return;
                    }
                    return;
                }
                if (this.attackIndex == 27) {
                    this.attackIndex = 1;
                    return;
                }
                return;
            }
            default: {
                return;
            }
        }
        // Shared stepping for states 1 and 2. Most initiatives use the 7-frame stepMove, while 7
        // and 8 use the 5-frame stepAttackMove. Other initiatives do not move.
        ++this.attackIndex;
        switch (this.initiative) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 12: {
                this.stepMove(autoAction);
                return;
            }
            case 7:
            case 8: {
                this.stepAttackMove(autoAction);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * One animation frame of an approach step (state 9). Frame 4 moves the logical position and
     * frame 7 completes the tile. After that the unit either chains straight into the next step or
     * goes back to state 8.
     */
    private void stepAttack(final boolean autoAction) {
        this.moveAnchor(this.getOffsetX(this.attackIndex), this.getOffsetY(this.attackIndex));
        this.map.invalidate();
        // Halfway through, tileX/tileY jump to the target while currentTile still points to the
        // old tile. Until frame 7 both tiles name this unit as occupant. The map is told about
        // both tiles, and listeners are told the unit moved.
        if (this.attackIndex == 4) {
            this.tileX = this.targetTile.tileX;
            this.tileY = this.targetTile.tileY;
            this.rangeDirty = true;
            this.map.moveSelectedUnits(this.currentTile.tileX, this.currentTile.tileY);
            this.map.moveSelectedUnits(this.tileX, this.tileY);
            if (this.listeners != null) {
                for (int size = this.listeners.size(), i = 0; i != size; ++i) {
                    ((Item)this.listeners.elementAt(i)).notifyMoved(this);
                }
            }
        }
        // Completing the tile pays the cost of the direction just taken. The plan then advances,
        // so that pathPlan is the node of the current tile and pathPlan.parent the next tile.
        if (this.attackIndex == 7) {
            this.movesLeft -= (this.pathPlan.direction % 2 == 0 ? 6 : 4);
            this.pathPlan = this.pathPlan.parent;
            this.currentTile.occupant = null;
            this.currentTile = this.targetTile;
            this.targetTile = null;
            this.attackIndex = 0;
            this.state = 8;
            this.map.aiController.triggerTouch(this.tileX, this.tileY, this);
            if (this.map.tiles[this.tileX][this.tileY].findInteractable(this.map) != null) {
                this.initParticles();
                this.map.applyDamage(this.tileX, this.tileY, 20, this, (byte) 11, null);
                // If the hazard drained movePoints to 0, the plan is dropped and the step ends
                // here.
                if (this.movePoints == 0) {
                    this.pathPlan = null;
                    return;
                }
            }
            // After an automatic heal, the plan is checked once more. If the end is reached the
            // unit goes idle and clears its goal; if the next tile is blocked it replans. Then it
            // waits in state 15.
            if (autoAction && this.healAdjacent()) {
                if (this.pathPlan.parent == null) {
                    this.pathPlan = null;
                    this.state = 0;
                    this.goalX = (this.goalY = -1);
                }
                if (this.pathPlan != null && !this.pathPlan.parent.canEnter()) {
                    this.pathPlan = (!this.toggles.routable ? null : this.map.findPath(this, this.goalX, this.goalY, true));
                    if (this.pathPlan != null) {
                        Console.instance.print(Strings.label('f'));
                    }
                    else {
                        this.goalX = (this.goalY = -1);
                    }
                }
                // The state saved here (8, or 0 at the end of the path) is what queueCancel checks
                // while the unit waits.
                this.savedState = this.state;
                this.state = 15;
                this.attackIndex = 0;
                return;
            }
            // With no plan left the order is finished, and the unit goes idle.
            if (this.pathPlan == null) {
                this.state = 0;
                this.finishAction();
                return;
            }
            if (this.actionQueued) {
                this.state = 0;
                this.finishAction();
                this.actionQueued = false;
                if (this.pathPlan.parent == null) {
                    this.pathPlan = null;
                }
                if (this.pathPlan != null && !this.pathPlan.parent.canEnter()) {
                    this.pathPlan = (!this.toggles.routable ? null : this.map.findPath(this, this.goalX, this.goalY, true));
                    if (this.pathPlan != null) {
                        Console.instance.print(Strings.label('f'));
                    }
                    else {
                        this.goalX = (this.goalY = -1);
                    }
                }
                return;
            }
            // Looks ahead one tile. If that tile is blocked or too expensive, the unit goes idle,
            // replanning when it is blocked.
            if (this.pathPlan.parent != null) {
                byte nextFacing = (byte)(this.pathPlan.direction + 4);
                nextFacing += ((nextFacing > 8) ? -8 : 0);
                final boolean replan = !this.pathPlan.parent.canEnter();
                if (replan || (this.pathPlan.direction % 2 == 0 ? 6 : 4) > this.movesLeft) {
                    this.attackIndex = 0;
                    this.state = 0;
                    if (replan) {
                        this.pathPlan = (!this.toggles.routable ? null : this.map.findPath(this, this.goalX, this.goalY, true));
                        if (this.pathPlan != null) {
                            Console.instance.print(Strings.label('f'));
                        }
                        else {
                            this.pathPlan = null;
                            this.goalX = (this.goalY = -1);
                        }
                    }
                    this.finishAction();
                    return;
                }
                // Already facing the next tile, the unit reserves it and goes straight into state
                // 9 at frame 1, skipping the turn checks of state 8. Otherwise state 8 turns it
                // first.
                if (nextFacing == this.facing) {
                    this.attackIndex = 1;
                    this.state = 9;
                    this.targetTile = this.map.tiles[this.pathPlan.parent.posX][this.pathPlan.parent.posY];
                    this.targetTile.occupant = this;
                }
            }
            else {
                // At the last node the plan is dropped while the unit stays in state 8. With no
                // plan, state 8 faces the goal and pushes if 30 moves remain.
                this.pathPlan = null;
            }
        }
    }

    /**
     * Follows the same per-tile sequence as stepAttack on the shorter alternate offsets. The tile
     * coordinates switch at frame 3, and the step completes at frame 5.
     */
    private void stepRetreat(final boolean autoAction) {
        this.moveAnchor(this.getAltOffsetX(this.attackIndex), this.getAltOffsetY(this.attackIndex));
        this.map.invalidate();
        if (this.attackIndex == 3) {
            this.tileX = this.targetTile.tileX;
            this.tileY = this.targetTile.tileY;
            this.rangeDirty = true;
            this.map.moveSelectedUnits(this.currentTile.tileX, this.currentTile.tileY);
            this.map.moveSelectedUnits(this.tileX, this.tileY);
            if (this.listeners != null) {
                for (int size = this.listeners.size(), i = 0; i != size; ++i) {
                    ((Item)this.listeners.elementAt(i)).notifyMoved(this);
                }
            }
        }
        if (this.attackIndex == 5) {
            this.movesLeft -= (this.pathPlan.direction % 2 == 0 ? 6 : 4);
            this.pathPlan = this.pathPlan.parent;
            this.currentTile.occupant = null;
            this.currentTile = this.targetTile;
            this.targetTile = null;
            this.attackIndex = 0;
            this.state = 8;
            this.map.aiController.triggerTouch(this.tileX, this.tileY, this);
            if (this.map.tiles[this.tileX][this.tileY].findInteractable(this.map) != null) {
                this.initParticles();
                this.map.applyDamage(this.tileX, this.tileY, 20, this, (byte) 11, null);
                if (this.movePoints == 0) {
                    this.pathPlan = null;
                    return;
                }
            }
            if (autoAction && this.healAdjacent()) {
                if (this.pathPlan.parent == null) {
                    this.pathPlan = null;
                    this.state = 0;
                    this.goalX = (this.goalY = -1);
                }
                if (this.pathPlan != null && !this.pathPlan.parent.canEnter()) {
                    this.pathPlan = (!this.toggles.routable ? null : this.map.findPath(this, this.goalX, this.goalY, true));
                    if (this.pathPlan != null) {
                        Console.instance.print(Strings.label('f'));
                    }
                    else {
                        this.goalX = (this.goalY = -1);
                    }
                }
                this.savedState = this.state;
                this.state = 15;
                this.attackIndex = 0;
                return;
            }
            if (this.pathPlan == null) {
                this.state = 0;
                this.finishAction();
                return;
            }
            if (this.actionQueued) {
                this.state = 0;
                this.finishAction();
                this.actionQueued = false;
                if (this.pathPlan.parent == null) {
                    this.pathPlan = null;
                }
                if (this.pathPlan != null && !this.pathPlan.parent.canEnter()) {
                    this.pathPlan = (!this.toggles.routable ? null : this.map.findPath(this, this.goalX, this.goalY, true));
                    if (this.pathPlan != null) {
                        Console.instance.print(Strings.label('f'));
                    }
                    else {
                        this.goalX = (this.goalY = -1);
                    }
                }
                return;
            }
            if (this.pathPlan.parent != null) {
                byte nextFacing = (byte)(this.pathPlan.direction + 4);
                nextFacing += ((nextFacing > 8) ? -8 : 0);
                final boolean replan = !this.pathPlan.parent.canEnter();
                if (replan || (this.pathPlan.direction % 2 == 0 ? 6 : 4) > this.movesLeft) {
                    this.attackIndex = 0;
                    this.state = 0;
                    if (replan) {
                        this.pathPlan = (!this.toggles.routable ? null : this.map.findPath(this, this.goalX, this.goalY, true));
                        if (this.pathPlan != null) {
                            Console.instance.print(Strings.label('f'));
                        }
                        else {
                            this.goalX = (this.goalY = -1);
                        }
                    }
                    this.finishAction();
                    return;
                }
                if (nextFacing == this.facing) {
                    this.attackIndex = 1;
                    this.state = 9;
                    this.targetTile = this.map.tiles[this.pathPlan.parent.posX][this.pathPlan.parent.posY];
                    this.targetTile.occupant = this;
                }
            }
            else {
                this.pathPlan = null;
            }
        }
    }

    /**
     * One frame of a walking step (state 2). The position switches at frame 4, and at frame 7 the
     * tile completes and the unit returns to state 1. From there it may chain straight into the
     * next step.
     */
    private void stepMove(final boolean autoAction) {
        this.moveAnchor(this.getOffsetX(this.attackIndex), this.getOffsetY(this.attackIndex));
        this.map.invalidate();
        if (this.attackIndex == 4) {
            this.tileX = this.targetTile.tileX;
            this.tileY = this.targetTile.tileY;
            this.rangeDirty = true;
            this.map.moveSelectedUnits(this.currentTile.tileX, this.currentTile.tileY);
            this.map.moveSelectedUnits(this.tileX, this.tileY);
            if (this.listeners != null) {
                for (int size = this.listeners.size(), i = 0; i != size; ++i) {
                    ((Item)this.listeners.elementAt(i)).notifyMoved(this);
                }
            }
        }
        // The hand-off at frame 7 matches stepAttack, except that the unit returns to state 1
        // instead of state 8.
        if (this.attackIndex == 7) {
            this.toggled = !this.toggled;
            this.movesLeft -= (this.pathPlan.direction % 2 == 0 ? 6 : 4);
            this.pathPlan = this.pathPlan.parent;
            this.currentTile.occupant = null;
            this.currentTile = this.targetTile;
            this.targetTile = null;
            this.attackIndex = 0;
            this.state = 1;
            this.map.aiController.triggerTouch(this.tileX, this.tileY, this);
            if (this.map.tiles[this.tileX][this.tileY].findInteractable(this.map) != null) {
                this.initParticles();
                this.map.applyDamage(this.tileX, this.tileY, 20, this, (byte) 11, null);
                if (this.movePoints == 0) {
                    this.pathPlan = null;
                    return;
                }
            }
            if (autoAction && this.healAdjacent()) {
                if (this.pathPlan.parent == null) {
                    this.pathPlan = null;
                    this.state = 0;
                    this.goalX = (this.goalY = -1);
                }
                if (this.pathPlan != null && !this.pathPlan.parent.canEnter()) {
                    this.pathPlan = (!this.toggles.routable ? null : this.map.findPath(this, this.goalX, this.goalY, this.commandMode == 2));
                    if (this.pathPlan != null) {
                        Console.instance.print(Strings.label('f'));
                    }
                    else {
                        this.goalX = (this.goalY = -1);
                    }
                }
                this.savedState = this.state;
                this.state = 15;
                this.attackIndex = 0;
                return;
            }
            if (this.actionQueued) {
                this.state = 0;
                this.finishAction();
                this.actionQueued = false;
                if (this.pathPlan != null && this.pathPlan.parent == null) {
                    this.pathPlan = null;
                }
                if (this.pathPlan != null && !this.pathPlan.parent.canEnter()) {
                    this.pathPlan = (!this.toggles.routable ? null : this.map.findPath(this, this.goalX, this.goalY, this.commandMode == 2));
                    if (this.pathPlan != null) {
                        Console.instance.print(Strings.label('f'));
                    }
                    else {
                        this.goalX = (this.goalY = -1);
                    }
                }
                return;
            }
            // A plan counts as usable when it exists and its next tile is either absent (the end)
            // or enterable.
            final boolean usable = this.pathPlan != null && (this.pathPlan.parent == null || this.pathPlan.parent.canEnter());
            if (!usable || this.pathPlan.parent == null || (this.pathPlan.direction % 2 == 0 ? 6 : 4) > this.movesLeft) {
                this.attackIndex = 0;
                this.state = 0;
                // A blocked next tile leads to a replan. Reaching the end, or having no plan,
                // drops the plan, so arriving also clears goalX/goalY. The 'f' message is printed
                // only when a new route was found.
                if (!usable || this.pathPlan.parent == null) {
                    if (this.pathPlan != null && this.pathPlan.parent != null) {
                        this.pathPlan = (!this.toggles.routable ? null : this.map.findPath(this, this.goalX, this.goalY, this.commandMode == 2));
                    }
                    else {
                        this.pathPlan = null;
                    }
                    if (this.pathPlan != null) {
                        Console.instance.print(Strings.label('f'));
                    }
                    else {
                        this.goalX = (this.goalY = -1);
                    }
                }
                this.finishAction();
                return;
            }
            byte nextFacing = (byte)(this.pathPlan.direction + 4);
            nextFacing += ((nextFacing > 8) ? -8 : 0);
            // If the facing does not match, the unit stays in state 1, which turns it on the
            // following ticks.
            if (nextFacing != this.facing) {
                return;
            }
            // A gate toggled here takes the tick, and the unit stays in state 1.
            if (this.tryToggleGate(this.pathPlan.parent.posX, this.pathPlan.parent.posY)) {
                return;
            }
            // Otherwise the unit enters state 2 right away and reserves the next tile, so no idle
            // tick falls between two tiles.
            this.map.aiController.triggerInteract(this.pathPlan.parent.posX, this.pathPlan.parent.posY, this);
            if (this.pathPlan != null) {
                this.attackIndex = 1;
                this.state = 2;
                this.targetTile = this.map.tiles[this.pathPlan.parent.posX][this.pathPlan.parent.posY];
                this.targetTile.occupant = this;
                return;
            }
            this.state = 0;
            this.finishAction();
        }
    }

    /**
     * The 5-frame counterpart of stepMove, on the alternate offsets. The position switches at
     * frame 3, and the step completes at frame 5.
     */
    private void stepAttackMove(final boolean autoAction) {
        this.moveAnchor(this.getAltOffsetX(this.attackIndex), this.getAltOffsetY(this.attackIndex));
        this.map.invalidate();
        if (this.attackIndex == 3) {
            this.tileX = this.targetTile.tileX;
            this.tileY = this.targetTile.tileY;
            this.rangeDirty = true;
            this.map.moveSelectedUnits(this.currentTile.tileX, this.currentTile.tileY);
            this.map.moveSelectedUnits(this.tileX, this.tileY);
            if (this.listeners != null) {
                for (int size = this.listeners.size(), i = 0; i != size; ++i) {
                    ((Item)this.listeners.elementAt(i)).notifyMoved(this);
                }
            }
        }
        if (this.attackIndex == 5) {
            this.toggled = !this.toggled;
            this.movesLeft -= (this.pathPlan.direction % 2 == 0 ? 6 : 4);
            this.pathPlan = this.pathPlan.parent;
            // The facing for the next step is computed right after advancing, from the new node's
            // direction, before the checks below.
            byte nextFacing = (byte)(this.pathPlan.direction + 4);
            nextFacing += ((nextFacing > 8) ? -8 : 0);
            this.currentTile.occupant = null;
            this.currentTile = this.targetTile;
            this.targetTile = null;
            this.attackIndex = 0;
            this.state = 1;
            this.map.aiController.triggerTouch(this.tileX, this.tileY, this);
            if (this.map.tiles[this.tileX][this.tileY].findInteractable(this.map) != null) {
                this.initParticles();
                this.map.applyDamage(this.tileX, this.tileY, 20, this, (byte) 11, null);
                if (this.movePoints == 0) {
                    this.pathPlan = null;
                    return;
                }
            }
            if (autoAction && this.healAdjacent()) {
                if (this.pathPlan.parent == null) {
                    this.pathPlan = null;
                    this.state = 0;
                    this.goalX = (this.goalY = -1);
                }
                if (this.pathPlan != null && !this.pathPlan.parent.canEnter()) {
                    this.pathPlan = (!this.toggles.routable ? null : this.map.findPath(this, this.goalX, this.goalY, this.commandMode == 2));
                    if (this.pathPlan != null) {
                        Console.instance.print(Strings.label('f'));
                    }
                    else {
                        this.goalX = (this.goalY = -1);
                    }
                }
                this.savedState = this.state;
                this.state = 15;
                this.attackIndex = 0;
                return;
            }
            if (this.actionQueued) {
                this.state = 0;
                this.finishAction();
                this.actionQueued = false;
                if (this.pathPlan != null && this.pathPlan.parent == null) {
                    this.pathPlan = null;
                }
                if (this.pathPlan != null && !this.pathPlan.parent.canEnter()) {
                    this.pathPlan = (!this.toggles.routable ? null : this.map.findPath(this, this.goalX, this.goalY, this.commandMode == 2));
                    if (this.pathPlan != null) {
                        Console.instance.print(Strings.label('f'));
                    }
                    else {
                        this.goalX = (this.goalY = -1);
                    }
                }
                return;
            }
            final boolean usable = this.pathPlan != null && (this.pathPlan.parent == null || this.pathPlan.parent.canEnter());
            if (!usable || this.pathPlan.parent == null || (this.pathPlan.direction % 2 == 0 ? 6 : 4) > this.movesLeft) {
                this.attackIndex = 0;
                this.state = 0;
                if (!usable || this.pathPlan.parent == null) {
                    // Replanning is attempted only while the goal tile isClear. Otherwise the plan
                    // and goal are dropped.
                    if (this.pathPlan != null && this.pathPlan.parent != null && this.map.tiles[this.goalX][this.goalY].isClear()) {
                        this.pathPlan = (!this.toggles.routable ? null : this.map.findPath(this, this.goalX, this.goalY, this.commandMode == 2));
                    }
                    else {
                        this.pathPlan = null;
                    }
                    if (this.pathPlan != null) {
                        Console.instance.print(Strings.label('f'));
                    }
                    else {
                        this.goalX = (this.goalY = -1);
                    }
                }
                this.finishAction();
                return;
            }
            if (nextFacing == this.facing) {
                if (this.tryToggleGate(this.pathPlan.parent.posX, this.pathPlan.parent.posY)) {
                    return;
                }
                this.map.aiController.triggerInteract(this.pathPlan.parent.posX, this.pathPlan.parent.posY, this);
                if (this.pathPlan != null) {
                    this.attackIndex = 1;
                    this.state = 2;
                    this.targetTile = this.map.tiles[this.pathPlan.parent.posX][this.pathPlan.parent.posY];
                    this.targetTile.occupant = this;
                    return;
                }
                this.state = 0;
                this.finishAction();
            }
        }
    }

    /**
     * A move starts only when moves remain, the unit is not in state 5 or 17, a plan exists and
     * its first step (6 or 4 moves) is affordable. Modes 0 and 2 walk and mode 1 approaches. Any
     * other mode returns false.
     */
    public final boolean tryMove() {
        if (this.movesLeft > 0 && this.state != 5 && this.state != 17 && this.pathPlan != null && (this.pathPlan.direction % 2 == 0 ? 6 : 4) <= this.movesLeft) {
            switch (this.commandMode) {
                case 0:
                case 2: {
                    this.updateFacing();
                    return true;
                }
                case 1: {
                    this.startSiegeAndMove();
                    return true;
                }
                default: {
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Despite the name, this starts walking in state 1 and centres the view on the unit's tile:
     * tile (3, 2) focuses on pixel (140, 100).
     */
    public final void updateFacing() {
        if (this.pathPlan != null) {
            this.mounted = false;
            this.state = 1;
            this.attackIndex = 0;
            this.focusMode = 2;
            this.focusAt(this.tileX * 40 + 20, this.tileY * 40 + 20);
        }
    }

    /**
     * Enters approach state 8 without moving the view. startSiegeAndMove does the same and also
     * centres on the unit.
     */
    public final void startSiege() {
        this.mounted      = false;
        this.state        = 8;
        this.attackIndex  = 0;
        this.beginAction();
    }

    public final void startSiegeAndMove() {
        this.mounted      = false;
        this.state        = 8;
        this.attackIndex  = 0;
        this.beginAction();
        this.focusAt(this.tileX * 40 + 20, this.tileY * 40 + 20);
    }

    /**
     * Starts an action for a skill id. Skill 4 is a plain shot, 5 a capture and 6 a checked
     * attack. Any other id is a weapon attack looked up with indexOf. It returns false only when
     * skill 6 is refused.
     */
    public final boolean useSkill(final byte targetX, final byte targetY, final byte skill) {
        switch (skill) {
            case 4: {
                // shoot() returns the move cost to pay. No state changes, and the map redraws only
                // when a plan is shown.
                final byte shotCost = this.getAttachedEffect().shoot();
                this.movesLeft -= shotCost;
                if (shotCost != 0 && this.pathPlan != null) {
                    this.map.invalidate();
                }
                break;
            }
            // A capture always uses option 0 and its row-2 cost. Whether it succeeds is decided
            // later, at frame 3 of state 11.
            case 5: {
                this.selectedOption = 0;
                this.movesLeft -= this.getAttachedEffect().stats[2][this.selectedOption];
                this.state = 11;
                this.attackIndex = 0;
                this.goalX = targetX;
                this.goalY = targetY;
                this.beginAction();
                this.hitCounter = 0;
                this.pathPlan = null;
                break;
            }
            case 6: {
                final Turret attachedEffect = this.getAttachedEffect();
                this.selectedOption = attachedEffect.indexOf(skill, this.movesLeft);
                // An estimated hit chance below 0.3 refuses the attack before any moves are spent
                // or any state changes.
                if (0.3 > estimateHitChance(targetX, targetY, (byte)((this.mounted ? 3 : 1) * attachedEffect.stats[1][this.selectedOption]), this.skillLevel, this.inCombatMode)) {
                    return false;
                }
                this.movesLeft -= attachedEffect.stats[2][this.selectedOption];
                this.state = 6;
                // rangeOffset is the target tile's terrain defense, capped at attackRange (44
                // normally, 34 in combat stance).
                this.rangeOffset = this.getTerrainDefense(this.map.tiles[targetX][targetY]);
                if (this.rangeOffset > this.attackRange) {
                    this.rangeOffset = this.attackRange;
                }
                this.attackIndex = 0;
                this.goalX = targetX;
                this.goalY = targetY;
                final byte direction = this.getDirectionTo(this.goalX * 40 + 20, this.goalY * 40 + 20);
                // The offset is the point on the unit's tile that faces the target: direction 1
                // gives (20, 0), 3 gives (40, 20), 5 gives (20, 40), 7 gives (0, 20) and 8 gives
                // (0, 0). With tile (2, 3), direction 4 and attackRange 44, the focus is (80 + 40
                // - 88, 120 + 40 - 88) = (32, 72).
                final int offsetY = direction != 7 && direction != 3
                        ? direction != 5 && direction != 4 && direction != 6 ? 0 : 40 : 20;
                final int offsetX = direction != 1 && direction != 5 ? direction != 3 && direction != 4 && direction != 2 ? 0 : 40 : 20;
                this.beginAction();
                this.focusAt(this.tileX * 40 + offsetX - (this.attackRange << 1), this.tileY * 40 + offsetY - (this.attackRange << 1));
                this.hitCounter = 0;
                this.pathPlan = null;
                // The bonus roll uses row 0 of the chosen option. A result of 2 or 4 is printed
                // after label 'l'.
                this.pendingEffect = this.pickOutcome(this.getAttachedEffect().stats[0][this.selectedOption]);
                if (this.pendingEffect > 1) {
                    Console.instance.print(new StringBuffer().append(Strings.label('l')).append(this.pendingEffect).toString());
                }
                break;
            }
            default: {
                this.selectedOption = this.getAttachedEffect().indexOf(skill, this.movesLeft);
                this.movesLeft -= this.getAttachedEffect().stats[2][this.selectedOption];
                this.state = 6;
                this.rangeOffset = this.getTerrainDefense(this.map.tiles[targetX][targetY]);
                if (this.rangeOffset > this.attackRange) {
                    this.rangeOffset = this.attackRange;
                }
                this.attackIndex = 0;
                this.goalX = targetX;
                this.goalY = targetY;
                final byte direction = this.getDirectionTo(this.goalX * 40 + 20, this.goalY * 40 + 20);
                // Computes the same edge offsets as the skill 6 branch.
                final int offsetY = direction != 7 && direction != 3
                        ? direction != 5 && direction != 4 && direction != 6 ? 0 : 40 : 20;
                final int offsetX = direction != 1 && direction != 5 ? direction != 3 && direction != 4 && direction != 2 ? 0 : 40 : 20;
                this.beginAction();
                this.focusAt(this.tileX * 40 + offsetX - (this.attackRange << 1), this.tileY * 40 + offsetY - (this.attackRange << 1));
                this.hitCounter = 0;
                // Only this branch records the skill, so showCommands preselects it next time.
                this.pendingSkill = skill;
                this.pathPlan = null;
                this.pendingEffect = this.pickOutcome(this.getAttachedEffect().stats[0][this.selectedOption]);
                if (this.pendingEffect > 1) {
                    Console.instance.print(new StringBuffer().append(Strings.label('l')).append(this.pendingEffect).toString());
                }
                break;
            }
        }
        return true;
    }

    /**
     * Deducts barrageCost from the shared gold and sets uiPhase 9. It then drops three shells
     * around (x, y): delays 0 and 5 within 80 pixels, and delay 10 within 120 pixels.
     */
    public final void launchBarrage(final int x, final int y) {
        GameStats.bumpM();
        BattleScreen.instance.gold -= BattleScreen.instance.barrageCost;
        BattleScreen.instance.uiPhase = 9;
        this.spawnBarrageShell(x, y, (byte) 0, 80);
        this.spawnBarrageShell(x, y, (byte) 5, 80);
        this.spawnBarrageShell(x, y, (byte) 10, 120);
        this.beginAction();
        this.pathPlan = null;
    }

    private void spawnBarrageShell(final int x, final int y, final byte delay, final int spread) {
        // Each axis is offset by a random value between -spread and spread, then clamped to the
        // map in pixels, 0 to columns * 40 - 1. On a 20-column map, 790 + 60 becomes 799.
        final int shellX = x + Midlet.randomInt(-spread, spread);
        final int shellY = y + Midlet.randomInt(-spread, spread);
        final Projectile projectile = Projectile.spawnTimed(Math.min(Math.max(shellX, 0), this.map.mapColumns * 40 - 1), Math.min(Math.max(shellY, 0), this.map.mapRows * 40 - 1), BattleScreen.instance.barragePower, this.map,
                delay, BattleScreen.instance.barrageRadius);
        this.map.floatingLabels.addElement(projectile);
        this.track(projectile, false);
    }

    /**
     * Costs 2 moves and is refused below that or when terrainType is above 1. Entering combat
     * stance sets 34/40/27, leaving it restores 44/50/35, and either way mounted is cleared.
     */
    public final void toggleStance() {
        if (this.movesLeft < 2 || this.terrainType > 1) {
            return;
        }
        this.mounted = false;
        this.movesLeft -= 2;
        if (this.inCombatMode) {
            this.attackRange    = 44;
            this.armor          = 50;
            this.defenseBonus   = 35;
        }
        else {
            this.attackRange    = 34;
            this.armor          = 40;
            this.defenseBonus   = 27;
        }
        this.inCombatMode = !this.inCombatMode;
        this.map.invalidate();
    }

    /**
     * Rebuilds the zones only while rangeDirty is set. The old entries are flushed first. A unit
     * in state 5 ends with empty zones.
     */
    public final void refreshTargets() {
        if (!this.rangeDirty) {
            return;
        }
        this.flushZones();
        if (this.state != 5) {
            byte minX;
            byte minY;
            byte maxX;
            byte maxY;
            // The scan box is clipped to the map and depends on the facing. Facing 1 keeps rows up
            // to tileY; 2 keeps columns from tileX and rows up to tileY; 3 keeps columns from
            // tileX; 4 keeps columns and rows from the unit's own; 5 keeps rows from tileY; 6
            // keeps columns up to tileX and rows from tileY; 7 keeps columns up to tileX; 8 keeps
            // both up to the unit's. Any other facing scans the whole square.
            switch (this.facing) {
                case 1: {
                    minX = (byte)Math.max(0, this.tileX - this.sightRange);
                    minY = (byte)Math.max(0, this.tileY - this.sightRange);
                    maxX = (byte)Math.min(this.map.mapColumns - 1, this.tileX + this.sightRange);
                    maxY = this.tileY;
                    break;
                }
                case 2: {
                    minX = this.tileX;
                    minY = (byte)Math.max(0, this.tileY - this.sightRange);
                    maxX = (byte)Math.min(this.map.mapColumns - 1, this.tileX + this.sightRange);
                    maxY = this.tileY;
                    break;
                }
                case 3: {
                    minX = this.tileX;
                    minY = (byte)Math.max(0, this.tileY - this.sightRange);
                    maxX = (byte)Math.min(this.map.mapColumns - 1, this.tileX + this.sightRange);
                    maxY = (byte)Math.min(this.map.mapRows - 1, this.tileY + this.sightRange);
                    break;
                }
                case 4: {
                    minX = this.tileX;
                    minY = this.tileY;
                    maxX = (byte)Math.min(this.map.mapColumns - 1, this.tileX + this.sightRange);
                    maxY = (byte)Math.min(this.map.mapRows - 1, this.tileY + this.sightRange);
                    break;
                }
                case 5: {
                    minX = (byte)Math.max(0, this.tileX - this.sightRange);
                    minY = this.tileY;
                    maxX = (byte)Math.min(this.map.mapColumns - 1, this.tileX + this.sightRange);
                    maxY = (byte)Math.min(this.map.mapRows - 1, this.tileY + this.sightRange);
                    break;
                }
                case 6: {
                    minX = (byte)Math.max(0, this.tileX - this.sightRange);
                    minY = this.tileY;
                    maxX = this.tileX;
                    maxY = (byte)Math.min(this.map.mapRows - 1, this.tileY + this.sightRange);
                    break;
                }
                case 7: {
                    minX = (byte)Math.max(0, this.tileX - this.sightRange);
                    minY = (byte)Math.max(0, this.tileY - this.sightRange);
                    maxX = this.tileX;
                    maxY = (byte)Math.min(this.map.mapRows - 1, this.tileY + this.sightRange);
                    break;
                }
                case 8: {
                    minX = (byte)Math.max(0, this.tileX - this.sightRange);
                    minY = (byte)Math.max(0, this.tileY - this.sightRange);
                    maxX = this.tileX;
                    maxY = this.tileY;
                    break;
                }
                default: {
                    minX = (byte)Math.max(0, this.tileX - this.sightRange);
                    minY = (byte)Math.max(0, this.tileY - this.sightRange);
                    maxX = (byte)Math.min(this.map.mapColumns - 1, this.tileX + this.sightRange);
                    maxY = (byte)Math.min(this.map.mapRows - 1, this.tileY + this.sightRange);
                    break;
                }
            }
            while (minX <= maxX) {
                for (byte y = minY; y <= maxY; ++y) {
                    final int dx = minX - this.tileX;
                    final int dy = y - this.tileY;
                    // Odd facings narrow their half box to a 90-degree cone: facings 1 and 5 drop
                    // tiles with |dx| > |dy|, and 3 and 7 drop tiles with |dx| < |dy|. Even
                    // facings keep their whole quadrant. For example, facing 1 drops dx 3, dy -2.
                    if ((this.facing % 2 > 0 && (this.facing == 1 || this.facing == 5) && Math.abs(dx) > Math.abs(dy)) || ((this.facing == 3 || this.facing == 7) && Math.abs(dx) < Math.abs(dy))) {
                        continue;
                    }
                    // The half-tile allowance rounds the circle outward. With sight 10, offset (7,
                    // 7) at 9.90 is kept, and (8, 7) at 10.63 - 0.5 = 10.13 is dropped.
                    if (Math.sqrt(dx * dx + dy * dy) - 0.5 > this.sightRange) {
                        continue;
                    }
                    // A grade of 0 means the tile is not covered, so it is skipped; the other
                    // grades select the zone.
                    final byte computeCoverage = computeCoverage(this.tileX, this.tileY, minX, y, this.attackRange);
                    if (computeCoverage == 0) {
                        continue;
                    }
                    ((computeCoverage == 3) ? this.outerZone : ((computeCoverage == 2) ? this.middleZone : this.innerZone)).add(this.map.tiles[minX][y]);
                }
                ++minX;
            }
        }
        this.rangeDirty = false;
    }

    /**
     * Empties all three zones through Stack.flush. flushZonesTyped instead passes each zone's
     * grade, 3, 2 or 1.
     */
    protected final void flushZones() {
        this.outerZone.flush(this.map);
        this.middleZone.flush(this.map);
        this.innerZone.flush(this.map);
    }

    public final void flushZonesTyped() {
        this.outerZone.flushWithLevel(this.map, (byte) 3);
        this.middleZone.flushWithLevel(this.map, (byte) 2);
        this.innerZone.flushWithLevel(this.map, (byte) 1);
    }

    /**
     * The map's selected unit is drawn with variant 0 and every other unit with variant 1.
     * Initiatives 7 and 8 use drawFrame, other listed ones use drawBody, and the rest draw nothing
     * here.
     */
    public final void paint(final Graphics graphics, final int x, final int y) {
        switch (this.initiative) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 9:
            case 10:
            case 11:
            case 12: {
                this.drawBody(graphics, x, y, (byte)((this == this.map.selectedUnit) ? 0 : 1));
                return;
            }
            case 7:
            case 8: {
                this.drawFrame(graphics, x, y, (byte)((this == this.map.selectedUnit) ? 0 : 1));
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Turning costs 1 move and plays state 3. It returns false, spending nothing, when the
     * direction is 0 or already the facing.
     */
    public final boolean tryTurnTo(final int x, final int y) {
        this.hoverDirection = this.getDirectionTo(x, y);
        if (this.hoverDirection != 0 && this.hoverDirection != this.facing) {
            --this.movesLeft;
            this.attackIndex = 0;
            this.state = 3;
            this.beginAction();
            return true;
        }
        return false;
    }

    /**
     * Once set, rangeDirty stays set. It becomes set when the changed tile is in any zone, except
     * while the unit is in state 5.
     */
    public final void markTileDirty(final int x, final int y) {
        this.rangeDirty = (this.rangeDirty || (this.state != 5 && ((!this.outerZone.isEmpty() && this.outerZone.indexOf(this.map.tiles[x][y]) != -1) || (!this.middleZone.isEmpty() && this.middleZone.indexOf(this.map.tiles[x][y]) != -1) || (!this.innerZone.isEmpty() && this.innerZone.indexOf(this.map.tiles[x][y]) != -1))));
    }

    /**
     * The pose is 0 whenever attackIndex is 0, whatever the state. Initiative chooses the bounds
     * routine, and for initiative 0 terrainType chooses it.
     */
    public final void refresh() {
        final byte frameState = (this.attackIndex == 0) ? 0 : this.state;
        switch (this.initiative) {
            case 0: {
                switch (this.terrainType) {
                    case 0: {
                        setBoundsWithPlanes(frameState, this.facing, this.attackIndex, this.inCombatMode, this.getAttachedEffect());
                        return;
                    }
                    case 1: {
                        setBoundsSecondary(frameState, this.facing, this.attackIndex, this.inCombatMode, this.getAttachedEffect());
                        return;
                    }
                    case 2: {
                        setBoundsFlat(frameState, this.facing, this.attackIndex, this.getAttachedEffect());
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case 1:
            case 11: {
                setBoundsWithPlanes(frameState, this.facing, this.attackIndex, this.inCombatMode, this.getAttachedEffect());
                return;
            }
            case 2: {
                setBoundsSecondary(frameState, this.facing, this.attackIndex, this.inCombatMode, this.getAttachedEffect());
                return;
            }
            case 3: {
                setBoundsFlat(frameState, this.facing, this.attackIndex, this.getAttachedEffect());
                return;
            }
            case 5: {
                setBoundsCornerAlt(frameState, this.attackIndex, this.facing, (byte)1);
                return;
            }
            case 6: {
                setBoundsCornerAlt(frameState, this.attackIndex, this.facing, (byte)2);
                return;
            }
            case 7: {
                setBoundsCorner(frameState, this.attackIndex, this.facing, (byte)3);
                return;
            }
            case 8: {
                setBoundsCorner(frameState, this.attackIndex, this.facing, (byte)4);
                return;
            }
            case 9:
            case 10: {
                setBoundsFromTile(frameState, this.attackIndex, this.facing);
                break;
            }
            case 12: {
                setBoundsForTile(frameState, this.attackIndex, this.facing);
                return;
            }
            default: {
                break;
            }
        }
    }

    protected final void drawOverlay(final Graphics graphics, final int x, final int y) {
        if (this.effectTimer != 0) {
            // The lift rises by armor/10 per tick up to tick 10, then falls by armor/5 per tick.
            // With armor 50 it goes 5, 10 ... 50 at tick 10, then 50, 40 ... 10 at ticks 11 to 15.
            // The repair glow is topIconR (resource 558, tinted), loaded for hull '8' and the repair kit 'D'.
            final int lift = (this.effectTimer < 11) ? (this.armor / 10 * this.effectTimer) : (this.armor / 5 * (16 - this.effectTimer));
            // Transform 1 is Sprite.TRANS_MIRROR_ROT180, a vertical flip. This copy is drawn
            // before the body, so it appears underneath it, 4 pixels higher than the upright copy
            // drawn after the body.
            graphics.drawRegion(this.map.topIconR, 0, 0, this.map.topIconR.getWidth(), this.map.topIconR.getHeight(), 1, x - 20, y - 12 - lift, 0);
        }
        // Uses the same rule as refresh: frame 0 shows the idle pose.
        final byte frameState = (this.attackIndex == 0) ? 0 : this.state;
        switch (this.initiative) {
            case 0: {
                switch (this.terrainType) {
                    case 0: {
                        drawLayeredUnit(graphics, x, y, frameState, this.map, this.getAttachedEffect(), this.inCombatMode, this.currentTile, this.facing, this.attackIndex);
                        break;
                    }
                    case 1: {
                        drawBanner(graphics, x, y, frameState, this.map, this.getAttachedEffect(), this.inCombatMode, this.currentTile, this.facing, this.attackIndex);
                        break;
                    }
                    case 2: {
                        drawFlatSprite(graphics, x, y, frameState, this.map, this.getAttachedEffect(), this.currentTile, this.facing, this.attackIndex);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 1: {
                drawLayeredUnit(graphics, x, y, frameState, this.map, this.getAttachedEffect(), this.inCombatMode, this.currentTile, this.facing, this.attackIndex);
                break;
            }
            case 2: {
                drawBanner(graphics, x, y, frameState, this.map, this.getAttachedEffect(), this.inCombatMode, this.currentTile, this.facing, this.attackIndex);
                break;
            }
            case 3: {
                drawFlatSprite(graphics, x, y, frameState, this.map, this.getAttachedEffect(), this.currentTile, this.facing, this.attackIndex);
                break;
            }
            case 5: {
                drawUnitSprite(graphics, x, y, true, this.map, frameState, this.facing, this.attackIndex);
                break;
            }
            case 6: {
                drawUnitSprite(graphics, x, y, false, this.map, frameState, this.facing, this.attackIndex);
                break;
            }
            case 7: {
                drawSpecialSprite(graphics, x, y, this.map, (byte)3, this.facing, this.attackIndex, frameState);
                break;
            }
            case 8: {
                drawSpecialSprite(graphics, x, y, this.map, (byte)4, this.facing, this.attackIndex, frameState);
                break;
            }
            case 9:
            case 10: {
                drawCarrySprite(graphics, x, y, frameState, this.map, this.getAttachedEffect(), this.facing, this.attackIndex);
                break;
            }
            case 11: {
                drawShadowedUnit(graphics, x, y, frameState, this.map, this.getAttachedEffect(), this.inCombatMode, this.currentTile, this.facing, this.attackIndex);
                break;
            }
            case 12: {
                drawTerrainSprite(graphics, x, y, this.map, frameState, this.facing, this.attackIndex);
                break;
            }
            default: {
                break;
            }
        }
        // Each particle shows a 20 by 21 frame from row particleSize / 3, centred on a point given
        // as a percentage of the bounds. With bounds -20 to 20 and particleX 50, x + (-20) + 20 -
        // 10 = x - 10 centres it on x.
        for (byte b = 0; b < this.poisonStacks; ++b) {
            graphics.drawRegion(this.map.topIconP, 0, 21 * (this.particleSize[b] / 3), 20, 21, 0, x + this.boundLeft + this.particleX[b] * (this.boundRight - this.boundLeft) / 100 - 10,
                    y + this.boundTop + this.particleY[b] * (this.boundBottom - this.boundTop) / 100 - 10, 0);
        }
        // The upright repair glow is drawn last, on top of the unit and its particles.
        if (this.effectTimer != 0) {
            final int lift = (this.effectTimer < 11) ? (this.armor / 10 * this.effectTimer) : (this.armor / 5 * (16 - this.effectTimer));
            graphics.drawImage(this.map.topIconR, x - 20, y - 8 - lift, 0);
        }
    }

    /**
     * Length of the state 4 animation, reached when attackIndex counts up to it.
     */
    private int attackFrames() {
        switch (this.initiative) {
            case 7:
            case 8: {
                return 4;
            }
            default: {
                return 13;
            }
        }
    }

    /**
     * These four overrides do nothing or return false. This class moves itself through the state
     * machine in setActive.
     */
    protected final void onStartMove() {
    }

    protected final boolean hasPathLeft() {
        return false;
    }

    protected final void advancePath() {
    }

    protected final boolean isArrived() {
        return false;
    }

    /**
     * Returns the secondary weapon's cooldown only when that weapon's def symbol is 'D'.
     * Otherwise, including when there is no secondary weapon, it returns -1.
     */
    public final byte getSecondaryCharge() {
        if (this.secondaryStats != null && this.secondaryStats.def.symbol == 'D') {
            return this.secondaryStats.cooldown;
        }
        return -1;
    }

    /**
     * Switching to the secondary weapon requires one whose tier has bit 0x2 set. Switching back to
     * the primary always works, and both directions clear mounted.
     */
    public final void toggleActiveStats() {
        if (this.usingPrimary) {
            if (this.secondaryStats != null && (this.secondaryStats.tier & 0x2) != 0x0) {
                this.usingPrimary = false;
                this.mounted = false;
            }
        }
        else {
            this.usingPrimary = true;
            this.mounted = false;
        }
    }

    /**
     * Flags a cancel only while the unit is walking or approaching (states 1, 2, 8, 9), or waiting
     * in 15 or 16 after such a step.
     */
    public final void queueCancel(final byte event) {
        if (this.state == 8 || this.state == 1 || this.state == 2 || this.state == 9 || ((this.state == 16 || this.state == 15) && (this.savedState == 1 || this.savedState == 8))) {
            this.actionQueued = true;
        }
    }

    /**
     * A weapon with cooldown 0 needs shots left and at least its damage in moves. Any other weapon
     * compares getStatsValue with movesLeft.
     */
    public final boolean canAffordSkill() {
        final Turret attachedEffect = this.getAttachedEffect();
        if (attachedEffect.cooldown == 0) {
            return attachedEffect.shots != 0 && this.movesLeft >= attachedEffect.damage;
        }
        return this.getStatsValue() <= this.movesLeft;
    }

    /**
     * Builds the action menu for the target at (team, colorIndex). A capture weapon (row 0, option
     * 0 equal to 5) offers one entry. A weapon with a nonzero cooldown offers one entry per stats
     * column. Anything else offers a single plain shot, skill 4.
     */
    public final void showCommands(final byte team, final byte colorIndex) {
        this.team       = team;
        this.colorIndex = colorIndex;
        final Turret attachedEffect = this.getAttachedEffect();
        if (attachedEffect.stats[0][0] == 5) {
            // Shows the same chance that state 11 rolls: row 1 plus speed (15 at 10) minus the
            // target's getAttackPower. For example, 40 + 15 - 5 = 50, cast to byte.
            BattleScreen.startBattle(new byte[] { 5 }, new byte[] { (byte)(attachedEffect.stats[1][0] + ((this.speedLevel == 10) ? (byte)15 : this.speedLevel) - this.map.tiles[team][colorIndex].occupant.getAttackPower()) }, new byte[] { attachedEffect.stats[2][0] }, new boolean[] { attachedEffect.stats[2][0] <= this.movesLeft }, (byte)0);
            return;
        }
        if (attachedEffect.cooldown != 0) {
            byte selectedOption = 0;
            final int length = attachedEffect.stats[0].length;
            final boolean[] affordable = new boolean[length];
            final byte[] options = new byte[length];
            final byte[] chances = new byte[length];
            final byte[] costs = new byte[length];
            for (byte b = 0; b < length; ++b) {
                options[b] = attachedEffect.stats[0][b];
                // The estimate becomes a truncated percentage: 0.456 is shown as 45.
                chances[b] = (byte)(100.0 * estimateHitChance(team, colorIndex, (byte)((this.mounted ? 3 : 1) * attachedEffect.stats[1][b]), this.skillLevel, this.inCombatMode));
                costs[b] = attachedEffect.stats[2][b];
                affordable[b] = (this.movesLeft >= costs[b]);
                if (this.pendingSkill == options[b]) {
                    selectedOption = b;
                }
            }
            BattleScreen.startBattle(options, chances, costs, affordable, selectedOption);
            return;
        }
        // Passes no chances array. The cost is the weapon's damage, enabled only with shots left
        // and enough moves.
        BattleScreen.startBattle(new byte[] { 4 }, null, new byte[] { attachedEffect.damage }, new boolean[] { attachedEffect.shots != 0 && attachedEffect.damage <= this.movesLeft }, (byte)0);
    }

    /**
     * Applies every Item building on the map whose requirement at this tile passes hasAmmo, and
     * tracks each of them. It returns true if any was applied, and false at once while healEnabled
     * is off.
     */
    private boolean healAdjacent() {
        if (!this.toggles.healEnabled) {
            return false;
        }
        boolean b = false;
        for (int size = this.map.buildings.size(), i = 0; i < size; ++i) {
            if (this.map.buildings.elementAt(i) instanceof Item) {
                final Item item = (Item)this.map.buildings.elementAt(i);
                if (this.hasAmmo(item.getRequirement(this.tileX, this.tileY))) {
                    item.applyTo(this.tileX, this.tileY);
                    this.track(item, false);
                    b = true;
                }
            }
        }
        return b;
    }

    /**
     * Returns 0 while the unit is busy, cannot afford the weapon's cheapest option, or has a
     * weapon with cooldown 0. Otherwise it returns getVisibility for the tile.
     */
    public final byte getMoveCost(final byte x, final byte y) {
        if (this.state != 0 || this.movesLeft < this.getAttachedEffect().minStat() || this.getAttachedEffect().cooldown == 0) {
            return 0;
        }
        return getVisibility(x, y);
    }

    /**
     * In combat stance only bit 0x1 counts, so a requirement of 2 passes outside the stance and
     * fails inside it.
     */
    public final boolean hasAmmo(final byte requirement) {
        if (this.inCombatMode) {
            return (requirement & 0x1) != 0x0;
        }
        return requirement > 0;
    }

    /**
     * Reports shoot() as a cost, and 0 while statsEnabled is off. canAffordSkill relies on this
     * value.
     */
    public final int getStatsValue() {
        if (this.statsEnabled) {
            return this.getAttachedEffect().shoot();
        }
        return 0;
    }

    /**
     * Rechecks a stored order at the start of a turn. It reads pathPlan.parent without a null
     * check, and modes 1 and 2 read the goal tile, so both must be valid. A failed replan clears
     * the goal, and outside mode 0 also resets the mode to 0.
     */
    public final void clearTarget() {
        if (this.pathPlan == null || this.state == 5 || this.state == 17) {
            return;
        }
        switch (this.commandMode) {
            case 0: {
                if (!this.pathPlan.parent.canEnter()) {
                    this.pathPlan = (!this.toggles.routable ? null : this.map.findPath(this, this.goalX, this.goalY, false));
                    if (this.pathPlan == null) {
                        this.goalX = (this.goalY = -1);
                        return;
                    }
                }
                break;
            }
            case 1: {
                // An approach order survives only while a Commander stands on the goal tile.
                if (this.map.tiles[this.goalX][this.goalY].occupant instanceof Commander) {
                    if (!this.pathPlan.parent.canEnter()) {
                        this.pathPlan = (!this.toggles.routable ? null : this.map.findPath(this, this.goalX, this.goalY, true));
                        if (this.pathPlan == null) {
                            this.goalX = (this.goalY = -1);
                            this.commandMode = 0;
                            return;
                        }
                    }
                    break;
                }
                this.pathPlan = null;
                this.goalX = (this.goalY = -1);
                this.commandMode = 0;
                return;
            }
            case 2: {
                // A mode 2 order survives only while an Item or a TankUnit stands on the goal
                // tile.
                if (!(this.map.tiles[this.goalX][this.goalY].occupant instanceof Item) && !(this.map.tiles[this.goalX][this.goalY].occupant instanceof TankUnit)) {
                    this.pathPlan = null;
                    this.goalX = (this.goalY = -1);
                    this.commandMode = 0;
                    break;
                }
                if (!this.pathPlan.parent.canEnter()) {
                    this.pathPlan = (!this.toggles.routable ? null : this.map.findPath(this, this.goalX, this.goalY, true));
                    if (this.pathPlan == null) {
                        this.goalX = (this.goalY = -1);
                        this.commandMode = 0;
                        return;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /** Drops the stored order: no plan, no target cell, walking mode. */
    public final void resetOrders() {
        this.pathPlan    = null;
        this.goalX       = (this.goalY = -1);
        this.commandMode = 0;
    }

    /** Repairs the armor pool to its maximum, with the repair effect. */
    public final void restore() {
        this.moveAlong(this.maxMovePoints);
    }

    /**
     * Records a defeated unit in GameStats according to its class, and for Items also appends it
     * to killLog. The Unit test runs first, so an object matching more than one class is counted
     * only under the first branch it matches.
     */
    public final void onNeighborAdded(final BattleUnit battleUnit) {
        if (battleUnit instanceof Unit) {
            GameStats.updateHits(((Unit)battleUnit).kind);
        }
        else if (battleUnit instanceof Commander) {
            GameStats.bumpI();
        }
        else if (battleUnit instanceof Item) {
            GameStats.updateTiers(((Item)battleUnit).kind);
            // The kill log packs kind in the low byte and level from bit 8 up. Kind 4 with level 2
            // is stored as 4 | 512 = 516.
            this.killLog.addElement(new Integer(((Item)battleUnit).kind | ((Item)battleUnit).level << 8));
        }
    }

    /**
     * Writes a presence flag and symbol for each slot, then the move values, the three stat
     * levels, the level, reserve, label, extraData and symbol. load must read them back in exactly
     * this order.
     */
    public final void save(final DataOutput dataOutput) throws IOException {
        for (int i = 0; i < this.unitSlots.length; ++i) {
            if (this.unitSlots[i] != null) {
                dataOutput.writeBoolean(true);
                dataOutput.writeChar(this.unitSlots[i].symbol);
            }
            else {
                dataOutput.writeBoolean(false);
            }
        }
        dataOutput.writeShort(this.maxMovePoints);
        dataOutput.writeShort(this.movesPerTurn);
        dataOutput.writeByte(this.powerLevel);
        dataOutput.writeByte(this.speedLevel);
        dataOutput.writeByte(this.skillLevel);
        dataOutput.writeByte(this.level);
        dataOutput.writeInt(this.reserve);
        dataOutput.writeUTF(this.label);
        dataOutput.writeInt(this.extraData);
        dataOutput.writeChar(this.symbol);
    }

    public final void load(final DataInput dataInput) throws IOException {
        for (int i = 0; i < this.unitSlots.length; ++i) {
            if (dataInput.readBoolean()) {
                final char char1 = dataInput.readChar();
                // Slot symbols are resolved through ItemRegistry when one exists, and through
                // BattleScreen.createMarker otherwise. A slot whose flag is false keeps whatever
                // it already held.
                this.unitSlots[i] = ((ItemRegistry.instance == null) ? BattleScreen.createMarker(char1) : ItemRegistry.instance.getItem(char1));
            }
        }
        // The stored move values are read directly. setup's recalcStats later recomputes both from
        // the levels.
        this.maxMovePoints = dataInput.readShort();
        this.movesPerTurn = dataInput.readShort();
        this.powerLevel = dataInput.readByte();
        this.speedLevel = dataInput.readByte();
        this.skillLevel = dataInput.readByte();
        // setLevel recomputes minExp and nextExp, which are not saved.
        this.setLevel(dataInput.readByte());
        this.reserve = dataInput.readInt();
        this.label = dataInput.readUTF();
        this.extraData = dataInput.readInt();
        this.symbol = dataInput.readChar();
    }
}
