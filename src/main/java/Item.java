import javax.microedition.lcdui.Graphics;

/**
 * Enemy soldier or vehicle, kept in the map's buildings list. kind is one bit of
 * BattleScreen.startLevel (1, 2, 4, 8, 16); 32 is hidden and untargetable until revealed (48 = a
 * hidden kind 16). The weapon is the loot of kinds 1, 16 and 48. An Item watches up to two units
 * (primary and secondary target, registered with addObserver); each timer counts the plans it
 * keeps chasing the unit once it has lost sight of it. In its own turn it is driven by
 * continueMoving (hunt the nearest seen unit: rowLevel 2, else wander: rowLevel 1 or 8); in the
 * player turn it answers with reaction fire (getRequirement/applyTo).
 */
final class Item extends BattleUnit {
  /** Weapon symbol per kind bit 1, 2, 4, 8, 16 (guess: the lost spawn table). */
  private static final String WEAPONS = "'6C92";

  public byte kind;
  public boolean wasVisible;
  public Turret turret;
  public BattleUnit primaryTarget;
  public byte primaryTimer;
  public BattleUnit secondaryTarget;
  public byte secondaryTimer;
  /** Unit currently hunted (goal of rowLevel 2). */
  public BattleUnit activeHolder;
  /** Cell fired at, and the weapon option used. */
  private byte aimX, aimY, option;

  public Item(byte kind, BattleMap map) {
    this.kind = kind;
    this.maxHealth = (short) (kind == 16 || kind == 48 ? 100 : kind == 4 ? 80 : 50);
    this.hitPoints = this.maxHealth;
    // Only kinds 4, 16 and 48 can move; the rest get 0 move points.
    this.maxMovePoints = (short) (kind == 4 || kind == 16 || kind == 48 ? 50 : 0);
    this.movePoints = this.maxMovePoints;
    map.hasFloorIconA = true;
    map.hasTopIconA = true;
    map.hasTopIconG = true;
    int bit = 0;
    // Finds the bit index of kind & 31: kind 8 gives 3, and 16 and 48 give 4. A kind with no low
    // bit, or with several, ends at 5 and gets no turret.
    while (bit < 5 && (kind & 31) != 1 << bit) {
      bit++;
    }
    if (bit < 5) {
      this.turret = new Turret(map, new Piece(WEAPONS.charAt(bit)));
    }
  }

  public final char getGlyph() {
    return 'y';
  }

  /** Difficulty (0-based; +6 for kind 16): raises the hit points. */
  public final void setLevel(int level) {
    this.level = (byte) level;
    // Adds to maxHealth, so call it once: kind 4 at level 2 gets 80 + 20 = 100, and hit points are
    // refilled.
    this.maxHealth = (short) (this.maxHealth + level * 10);
    this.hitPoints = this.maxHealth;
  }

  /** Places the unit on cell (x, y) facing {@code facing}. */
  public final void setup(byte x, byte y, byte facing, BattleMap map) {
    this.movesPerTurn = 40;
    this.movesLeft = this.movesPerTurn;
    this.aimRadius = 15;
    this.armor = 50;
    this.defenseBonus = 35;
    this.attackRange = 44;
    this.sightRange = 10;
    this.tileX = x;
    this.tileY = y;
    this.facing = facing;
    this.map = map;
    this.toggles = map.toggles;
    this.currentTile = map.tiles[x][y];
    // The cell is marked as this unit's; x and y must lie inside map.tiles.
    this.currentTile.occupant = this;
    this.targetTile = null;
    this.state = 0;
  }

  public final Turret weapon() {
    return this.turret;
  }

  public final Turret getAttachedEffect() {
    return this.turret;
  }

  /** Detaches the unit from the map and stops watching its targets. */
  public final void update() {
    // Leaves the targets' observer lists before the fields are cleared, so targets stop notifying
    // a detached unit.
    this.unwatch(this.primaryTarget);
    this.unwatch(this.secondaryTarget);
    this.primaryTarget = this.secondaryTarget = this.activeHolder = null;
    this.primaryTimer = this.secondaryTimer = 0;
    if (this.currentTile != null) {
      this.currentTile.occupant = null;
      this.currentTile = null;
    }
    // During a step the unit holds both its cell and the one it enters, so both are freed.
    if (this.targetTile != null) {
      this.targetTile.occupant = null;
      this.targetTile = null;
    }
    this.tileX = this.tileY = this.facing = -1;
    this.pathPlan = null;
    this.state = 0;
    this.map = null;
    this.toggles = null;
    this.queue = null;
    this.observer = this.followed = this.link = null;
  }

  public final void resetState() {
    this.armor = 10;
    this.defenseBonus = 0;
  }

  /** Visible when the whole map is shown, or when its cell (or the one it steps to) is seen. */
  public final void updateVisibility() {
    // Checks the cell it stands on and, mid-step, the cell it enters, so it shows as soon as
    // either is seen.
    this.isDone = this.map.isGameOver() || this.currentTile != null && this.hasAmmo((byte) (this.currentTile.flags & 3))
        || this.targetTile != null && this.hasAmmo((byte) (this.targetTile.flags & 3));
  }

  /** Ground marker (row 3 of the marker sheet); the body is drawn by drawOverlay. */
  public final void paint(Graphics g, int x, int y) {
    if (this.isDone) {
      this.drawBody(g, x, y, (byte) 3);
    }
  }

  protected final void drawOverlay(Graphics g, int x, int y) {
    if (this.isDone) {
      drawLayeredUnit(g, x, y, this.attackIndex == 0 || this.state == 17 ? 0 : this.state, this.map, this.turret, false, this.currentTile, this.facing, this.attackIndex);
      if (this.state == 17) {
        // Frame attackIndex - 1 (1..5) of 20x23 icons, centred on the unit bounds: attackIndex 3
        // reads from y 46.
        g.drawRegion(this.map.topIconO, 0, 23 * (this.attackIndex - 1), 20, 23, 0, x + (this.boundLeft + this.boundRight) / 2 - 10, y + (this.boundTop + this.boundBottom) / 2 - 12, 0);
      }
    }
  }

  public final void refresh() {
    this.setBoundsWithPlanes(this.attackIndex == 0 ? 0 : this.state, this.facing, this.attackIndex, false, this.turret);
  }

  /** A watched unit entered a new cell: chase it again while it stays in sight. */
  public final void notifyMoved(BattleUnit unit) {
    // Units down in state 5 or 17, or that do not see the mover, ignore it.
    if (this.state == 5 || this.state == 17 || this.getVisibility(unit.tileX, unit.tileY) == 0) {
      return;
    }
    this.watch(unit);
    // The hunt goal follows the hunted unit to its new cell.
    if (unit == this.activeHolder) {
      this.colLevel = unit.tileX;
      this.energy = unit.tileY;
    }
  }

  /** Coverage of cell (x, y) when the unit is idle and can afford a shot, else 0. */
  public final byte getRequirement(int x, int y) {
    // Answers 0 unless the unit is idle (state 0), has a turret, has at least
    // turret.minThreshold() moves left, and its cooldown is nonzero.
    if (this.state != 0 || this.turret == null || this.movesLeft < this.turret.minThreshold() || this.turret.cooldown == 0) {
      return 0;
    }
    return this.getVisibility((byte) x, (byte) y);
  }

  /** Reaction fire at cell (x, y); the unit leaves its observer's queue when the shot is over. */
  public final void applyTo(int x, int y) {
    this.fireAt((byte) x, (byte) y);
  }

  private void fireAt(byte x, byte y) {
    // The move cost is paid when the shot is ordered, before the animation runs.
    this.option = this.turret.levelFor(this.movesLeft);
    this.movesLeft -= this.turret.stats[2][this.option];
    this.aimX = x;
    this.aimY = y;
    this.revealed = true;
    this.state = 6;
    this.attackIndex = 0;
    if (this.isDone) {
      // Cell centre in map pixels: cell 3 gives 140. The camera moves only while the unit is
      // shown.
      this.focusAt(x * 40 + 20, y * 40 + 20);
      this.focusMode = 2;
    }
  }

  private void watch(BattleUnit unit) {
    // Reuses the slot that already holds the unit or an empty one; the timer restarts at 3 plans.
    if (this.primaryTarget == unit || this.primaryTarget == null) {
      this.primaryTarget = unit;
      this.primaryTimer = 3;
    } else if (this.secondaryTarget == unit || this.secondaryTarget == null) {
      this.secondaryTarget = unit;
      this.secondaryTimer = 3;
    } else {
      // Both slots hold other units: this one is neither kept nor registered.
      return;
    }
    unit.addObserver(this);
  }

  private void unwatch(BattleUnit unit) {
    if (unit != null) {
      unit.removeObserver(this);
    }
  }

  /**
   * State 4 turns into 5 after 13 frames (setActive), so a unit still falling already counts as
   * down.
   */
  private static boolean isDown(BattleUnit unit) {
    return unit.state == 4 || unit.state == 5 || unit.state == 17;
  }

  /** Nearest commander in sight, else a watched unit still being chased. */
  private BattleUnit findTarget() {
    BattleUnit best = null;
    int bestDist = Integer.MAX_VALUE;
    for (int i = 0; i < this.map.placedUnits.size(); i++) {
      BattleUnit c = (BattleUnit) this.map.placedUnits.elementAt(i);
      // Squared distance is enough for comparing. On a tie, the first unit in placedUnits wins.
      int dist = (c.tileX - this.tileX) * (c.tileX - this.tileX) + (c.tileY - this.tileY) * (c.tileY - this.tileY);
      if (!isDown(c) && c.currentTile != null && this.getVisibility(c.tileX, c.tileY) != 0 && dist < bestDist) {
        best = c;
        bestDist = dist;
      }
    }
    // Watched units are a fallback only while their timers run; the primary comes first.
    if (best == null && this.primaryTarget != null && this.primaryTimer > 0 && !isDown(this.primaryTarget)) {
      best = this.primaryTarget;
    }
    if (best == null && this.secondaryTarget != null && this.secondaryTimer > 0 && !isDown(this.secondaryTarget)) {
      best = this.secondaryTarget;
    }
    return best;
  }

  /** New goal: hunt a target (rowLevel 2) or walk to a random reachable cell (1; 8 = none found). */
  protected final void onStartMove() {
    // Timers drop once per new plan; at 0 the target is forgotten and unregistered.
    if (this.primaryTimer > 0 && --this.primaryTimer == 0) {
      this.unwatch(this.primaryTarget);
      this.primaryTarget = null;
    }
    if (this.secondaryTimer > 0 && --this.secondaryTimer == 0) {
      this.unwatch(this.secondaryTarget);
      this.secondaryTarget = null;
    }
    BattleUnit target = this.findTarget();
    if (target != null) {
      this.watch(target);
      this.activeHolder = target;
      this.rowLevel = 2;
      this.colLevel = target.tileX;
      this.energy = target.tileY;
      return;
    }
    this.activeHolder = null;
    this.rowLevel = 1;
    byte attempt;
    // Up to 3 random cells, each needing a free spot and a path.
    for (attempt = 3; attempt > 0; attempt--) {
      this.colLevel = (byte) Midlet.randomInt(0, this.map.mapColumns - 1);
      this.energy = (byte) Midlet.randomInt(0, this.map.mapRows - 1);
      if (this.map.tiles[this.colLevel][this.energy].canPlace(false, false, false, this.isFreeToRest())
          && PathNode.findPathWithFlags(this.tileX, this.tileY, this.colLevel, this.energy, false, false, false, false, this.isFreeToRest()) != null) {
        break;
      }
    }
    // break leaves attempt at 1 or more, so 0 means all three tries failed.
    if (attempt == 0) {
      this.rowLevel = 8;
    }
  }

  protected final boolean hasPathLeft() {
    switch (this.rowLevel) {
      case 1:
        // Wandering goes on while no target is seen, the goal is not reached and the goal cell is
        // still free.
        return this.findTarget() == null && (this.tileX != this.colLevel || this.tileY != this.energy)
            && this.map.tiles[this.colLevel][this.energy].canPlace(false, false, false, this.isFreeToRest());
      case 2:
      case 4:
        return this.activeHolder != null && !isDown(this.activeHolder);
      case 8:
        // Values 1 to 5 keep the unit idle for another round.
        return this.findTarget() == null && Midlet.randomInt(1, 10) < 6;
      default:
        return false;
    }
  }

  /** Keeps the cached plan while its goal and next step are still free, else plans again. */
  protected final void advancePath() {
    // actionState, prevFacing and chainCount hold the mode and goal the cached plan was made for.
    if (this.actionState == this.rowLevel && this.prevFacing == this.colLevel && this.chainCount == this.energy
        && this.pathPlan != null && this.pathPlan.parent != null && this.pathPlan.parent.canEnterWith(false, false, false, this.isFreeToRest())) {
      return;
    }
    this.actionState = this.rowLevel;
    if (this.rowLevel != 8) {
      this.prevFacing = this.colLevel;
      this.chainCount = this.energy;
      this.pathPlan = PathNode.findPathWithFlags(this.tileX, this.tileY, this.prevFacing, this.chainCount, false, false, false, false, this.isFreeToRest());
    }
  }

  /** No step left, the last step would enter a taken cell (the hunted unit's), or the hunted unit is in sight. */
  protected final boolean isArrived() {
    // parent.parent == null means one step is left; if that cell is taken, the unit stops short of
    // it.
    return this.pathPlan == null || this.pathPlan.parent == null
        || this.pathPlan.parent.parent == null && !this.map.tiles[this.pathPlan.parent.posX][this.pathPlan.parent.posY].canPlace(false, false, false, this.isFreeToRest())
        || this.rowLevel == 2 && this.getVisibility(this.activeHolder.tileX, this.activeHolder.tileY) != 0;
  }

  /** Fires at the hunted unit while the moves allow; true when the turn is over. */
  protected final boolean canFinishMove() {
    // Fires only while hunting with a turret and the target is coverable with moves to spare.
    if (this.rowLevel != 2 || this.turret == null || this.getRequirement(this.activeHolder.tileX, this.activeHolder.tileY) == 0) {
      return true;
    }
    this.fireAt(this.activeHolder.tileX, this.activeHolder.tileY);
    this.actionCode = 2;
    return false;
  }

  /** Starts the step to the next cell of the plan. */
  public final void updateFacing() {
    if (this.pathPlan != null) {
      this.state = 1;
      this.attackIndex = 0;
      if (this.isDone) {
        this.actionCode = 2;
      }
    }
  }

  /** Hidden step: a unit nobody sees moves to the next cell at once. */
  public final void onTurnEnd() {
    // Only a unit nobody sees jumps cells; a gate toggle takes the move instead.
    if (this.isDone || this.pathPlan == null || this.pathPlan.parent == null || this.tryToggleGate(this.pathPlan.parent.posX, this.pathPlan.parent.posY)) {
      return;
    }
    this.currentTile.occupant = null;
    this.currentTile = this.map.tiles[this.pathPlan.parent.posX][this.pathPlan.parent.posY];
    this.currentTile.occupant = this;
    this.tileX = this.currentTile.tileX;
    this.tileY = this.currentTile.tileY;
    // An even direction costs 6 moves and an odd one 4, the same as a walked step.
    this.movesLeft -= this.pathPlan.direction % 2 == 0 ? 6 : 4;
    this.pathPlan = this.pathPlan.parent;
    this.updateVisibility();
    // The last node is the goal itself, so the plan is dropped on arrival.
    if (this.pathPlan.parent == null) {
      this.pathPlan = null;
    }
  }

  /** Ends a step or action: reported through actionCode when AI-driven, else finishAction. */
  private void done(boolean auto) {
    if (auto) {
      this.actionCode = 1;
    } else {
      this.finishAction();
    }
  }

  public final void setActive(boolean auto) {
    // Moves one tick toward 0 from either sign.
    if (this.hitFlashTimer > 0) {
      this.hitFlashTimer--;
    } else if (this.hitFlashTimer < 0) {
      this.hitFlashTimer++;
    }
    switch (this.state) {
      case 0:
        this.done(auto);
        return;
      case 1: {
        if (this.pathPlan == null || this.pathPlan.parent == null) {
          this.pathPlan = null;
          this.state = 0;
          this.done(auto);
          return;
        }
        // The plan's direction plus 4, kept in 1..8: 6 gives 2, 3 gives 7, 4 gives 8.
        int turned = this.pathPlan.direction + 4;
        byte heading = (byte) (turned > 8 ? turned - 8 : turned);
        // Turning takes ticks; the step starts only when facing matches.
        if (this.facing != heading) {
          this.turnToward(heading);
          this.map.invalidate();
          return;
        }
        // The next cell was taken meanwhile, so the plan is dropped and the unit goes idle.
        if (!this.map.tiles[this.pathPlan.parent.posX][this.pathPlan.parent.posY].canPlace(false, false, false, this.isFreeToRest())) {
          this.pathPlan = null;
          this.state = 0;
          this.done(auto);
          return;
        }
        // Opening a gate uses this tick, and the step is retried on the next one.
        if (this.tryToggleGate(this.pathPlan.parent.posX, this.pathPlan.parent.posY)) {
          return;
        }
        // The cell entered is reserved before moving, so nobody else can enter it during the 7
        // frames.
        this.state = 2;
        this.targetTile = this.map.tiles[this.pathPlan.parent.posX][this.pathPlan.parent.posY];
        this.targetTile.occupant = this;
      }
      // fall through: the step starts in the same tick
      case 2:
        this.step(auto);
        return;
      case 3:
        this.map.invalidate();
        if (this.facing != this.hoverDirection) {
          this.turnToward(this.hoverDirection);
          return;
        }
        this.state = 0;
        this.done(auto);
        return;
      case 4:
        this.attackIndex++;
        this.map.invalidate();
        // After 13 falling frames the unit is down: it stops watching, leaves its observers and
        // ends its action.
        if (this.attackIndex == 13) {
          this.state = 5;
          this.attackIndex = 1;
          this.unwatch(this.primaryTarget);
          this.unwatch(this.secondaryTarget);
          this.notifyRemoved();
          this.done(auto);
          this.map.moveSelectedUnits(this.tileX, this.tileY);
          this.slot = 3;
        }
        return;
      case 6:
        this.fire();
        return;
      case 15:
        // Waits until every tracked shot has left the queue.
        if (this.queue == null || this.queue.isEmpty()) {
          this.state = 0;
          this.notifyRemoved();
          this.done(auto);
        }
        return;
      case 17:
        // Cycles 1..5, matching the five icon frames drawOverlay reads.
        if (++this.attackIndex > 5) {
          this.attackIndex = 1;
        }
        return;
      default:
        return;
    }
  }

  /** One frame of the 7-frame walk: the cell changes on frame 4, the step ends on frame 7. */
  private void step(boolean auto) {
    this.attackIndex++;
    this.moveAnchor(this.getOffsetX(this.attackIndex), this.getOffsetY(this.attackIndex));
    this.map.invalidate();
    // The unit's cell coordinates switch halfway, on frame 4; both cells are passed to
    // moveSelectedUnits.
    if (this.attackIndex == 4) {
      this.tileX = this.targetTile.tileX;
      this.tileY = this.targetTile.tileY;
      this.map.moveSelectedUnits(this.currentTile.tileX, this.currentTile.tileY);
      this.map.moveSelectedUnits(this.tileX, this.tileY);
    }
    if (this.attackIndex == 7) {
      // Moves are paid only once the step is complete.
      this.movesLeft -= this.pathPlan.direction % 2 == 0 ? 6 : 4;
      this.pathPlan = this.pathPlan.parent;
      this.currentTile.occupant = null;
      this.currentTile = this.targetTile;
      this.targetTile = null;
      this.updateVisibility();
      this.attackIndex = 0;
      this.state = 1;
      // Stop when the goal is reached, the next step is dearer than the moves left, or a hunted
      // unit came into sight.
      if (this.pathPlan.parent == null || (this.pathPlan.direction % 2 == 0 ? 6 : 4) > this.movesLeft || auto && this.isArrived()) {
        this.state = 0;
        // A plan that still has steps is kept for the next turn.
        if (this.pathPlan.parent == null) {
          this.pathPlan = null;
        }
        this.done(auto);
      }
    }
  }

  /** Firing: turn to the aim cell, shoot on frame 3, then wait in state 15 for the shots. */
  private void fire() {
    // dir 0 skips turning.
    byte dir = this.getDirectionTo(this.aimX * 40 + 20, this.aimY * 40 + 20);
    if (dir != 0 && dir != this.facing) {
      this.turnToward(dir);
      this.map.invalidate();
      return;
    }
    this.attackIndex++;
    this.map.invalidate();
    // The shot leaves on frame 3, once the unit faces the aim cell.
    if (this.attackIndex == 3) {
      Projectile shot = this.findProjectilePath(this.aimX, this.aimY, this.turret.stats[1][this.option], this.level, false, this.turret.range,
          this.turret.kind, this.turret.cost, this.turret.def.symbol == '9' ? 1 : this.turret.kind == 21 ? 4 : 2, this);
      if (shot != null) {
        this.map.floatingLabels.addElement(shot);
        this.track(shot, true);
      }
      // The cooldown ticks once per shot fired, whether or not a projectile was made.
      this.turret.tickCooldown();
    }
    // Frame 5 ends the animation; state 15 then waits for the shots.
    if (this.attackIndex == 5) {
      this.attackIndex = 0;
      this.state = 15;
    }
  }
}
