import java.util.Vector;

/**
 * Base of everything that acts on the battle map: the map itself (the "board"), the units and the
 * projectiles. It holds the owning map and its rules, the actors this one waits for, the AI goal
 * bytes, and the point the camera should show. The board's {@link #followed} is the actor the view
 * follows; {@link #updateView()} scrolls the view there once per frame.
 */
abstract class Actor {
  /** Owning map; the map itself for the board. Set when placed, nulled on detach. */
  public BattleMap map;
  /** Per-battle rule flags, copied from {@code map.toggles} when the actor is placed. */
  public Toggles toggles;
  /** Actors this one waits for (its shots, reacting enemies); empty when all have finished. */
  public Vector queue;
  /** Actions in progress; on the board the number of actors that hold the input. */
  public int busyCount;
  /** The actor whose queue holds this one. */
  public Actor observer;
  /** The actor the view follows instead of this one (the board: the camera target). */
  public Actor followed;
  /** Actor linked to this one by the level script. */
  public Actor link;
  /** Index of the actor in the level script. */
  public int id;
  /** Shown to the player; enemies of kind 32 stay hidden until revealed. */
  public boolean revealed;
  /** Actors the level script made allies of this one. */
  private Vector allies;
  /** Unit or projectile state. */
  public byte state;
  /** AI goal mode: 0 none, 1 go to cell, 2/4 attack, 8 wander. */
  public byte rowLevel;
  /** AI goal cell. */
  public byte colLevel, energy;
  /** Cell of the cached plan or of the current target. */
  public byte prevFacing, chainCount;
  /** Result of an AI-driven step: 1 finished, 2 visible action in progress. */
  public byte actionCode;
  /** Camera mode: 2 = the view follows the focus point while it moves, 0 = no camera work. */
  public byte focusMode;
  /** Non-zero while the actor waits for the view to reach its focus point. */
  public int pauseTicks;
  /** Point the camera should show, in map pixels. */
  public int focusX, focusY;
  /**
   * Guards the board's busyCount so that a repeated beginAction or finishAction never counts one
   * actor twice.
   */
  private boolean acting;

  /** Asks the view to show map point (mapX, mapY); the actor waits (pauseTicks) until it is there. */
  public void focusAt(int mapX, int mapY) {
    focusX = mapX;
    focusY = mapY;
    // This is a wait flag, not a counter. animate clears it once the view goes to another actor,
    // and updateView clears it when the view arrives.
    pauseTicks = 1;
    // A tracked actor takes the camera only when its observer follows it.
    if (observer == null || observer.followed == this) {
      map.followed = this;
    }
  }

  /** Clears the camera state before a new focusAt. */
  public void resetTrail() {
    focusMode = 0;
    pauseTicks = 0;
    if (map.followed == this) {
      map.followed = null;
    }
  }

  /**
   * Shifts the focus point by a screen delta (the negated screen motion of the actor); with
   * focusMode 2 the actor takes the free view again so that it follows the motion.
   */
  public void moveAnchor(int dx, int dy) {
    // Turns a screen delta into map units. For example, dx=3, dy=2 makes focusX drop by 7 and
    // focusY by 1. Rightward motion alone moves the two axes in opposite directions.
    focusX -= (dy << 1) + dx;
    focusY -= (dy << 1) - dx;
    // Takes the view only while nobody holds it, so a moving actor never steals it from another
    // one.
    if (focusMode == 2 && map.followed == null && (observer == null || observer.followed == this)) {
      map.followed = this;
    }
  }

  /** Waits for {@code a}; with {@code follow} the view follows it instead of this actor. */
  public void track(Actor a, boolean follow) {
    // The queue is created lazily, so actors that never wait hold no Vector.
    if (queue == null) {
      queue = new Vector();
    }
    queue.addElement(a);
    a.observer = this;
    if (follow) {
      followed = a;
    }
  }

  /** Called when this actor has finished: its observer stops waiting for it. */
  public void notifyRemoved() {
    if (observer != null) {
      if (observer.queue != null) {
        observer.queue.removeElement(this);
      }
      // Releases the camera link as well, so updateView never chases an actor that has finished.
      if (observer.followed == this) {
        observer.followed = null;
      }
      observer = null;
    }
    // The board may still be showing this actor directly. Clearing it here frees the view for the
    // next focusAt.
    if (map != null && map.followed == this) {
      map.followed = null;
    }
  }

  /** Kill callback: this actor destroyed {@code victim}. */
  public void notifyKilled(BattleUnit victim, boolean captured) {
  }

  /** Starts a visible action; the board counts it as busy until finishAction. */
  public void beginAction() {
    if (!acting) {
      acting = true;
      // The board counts one per acting actor. finishAction must run exactly once to bring the
      // count back down.
      map.busyCount++;
    }
  }

  /** Ends the action started by beginAction; does nothing when none is running. */
  public void finishAction() {
    if (acting) {
      acting = false;
      map.busyCount--;
      focusMode = 0;
    }
  }

  /** Recomputes the draw bounds. */
  public void refresh() {
  }

  /** Per-frame tick: the wait for the view ends once the view is given to another actor. */
  public void animate() {
    if (pauseTicks != 0 && map.followed != this) {
      pauseTicks = 0;
    }
  }

  /**
   * Board only, once per frame before the view is scrolled: moves the view towards the focus point
   * of the followed actor (or of the moving shot it follows) and frees the view once it is there.
   */
  public void updateView() {
    Actor a = followed;
    if (a == null) {
      return;
    }
    // Walks down the followed chain while each link is moving (focusMode 2), so the view goes to
    // the deepest moving shot.
    while (a.followed != null && a.followed.focusMode == 2) {
      a = a.followed;
    }
    if (map.scrollTowards(a.focusX, a.focusY)) {
      // The wait is cleared on the board's direct target, not on the chain end `a`, because that
      // target is the actor that called focusAt.
      followed.pauseTicks = 0;
      followed = null;
    }
  }

  /** Level script: input on (the rule flag {@code enabled}). */
  public void enable() {
    toggles.enabled = true;
  }

  /** Level script: input off. */
  public void disable() {
    toggles.enabled = false;
  }

  /** Level script: the battle view is shown again (the hiding flag is {@code overlayShown}). */
  public void show() {
    toggles.overlayShown = false;
  }

  /** Level script: the battle view is hidden behind the overlay. */
  public void hide() {
    toggles.overlayShown = true;
  }

  /** Level script: the actor becomes visible and targetable. */
  public void reveal() {
    revealed = true;
  }

  /** Level script: the actor is hidden again. */
  public void conceal() {
    revealed = false;
  }

  /** Level script: the battle stops updating (the locking flag is {@code paused}). */
  public void lock() {
    toggles.paused = true;
  }

  /** Level script: the battle updates again. */
  public void unlock() {
    toggles.paused = false;
  }

  /** Level script: links {@code a} to this actor. */
  public void linkTo(Actor a) {
    link = a;
  }

  /** Level script: makes {@code a} an ally of this actor, or not. */
  public void setAllied(Actor a, boolean allied) {
    if (allies == null) {
      allies = new Vector();
    }
    // Removing first keeps each ally in the list at most once, however often the call is repeated.
    allies.removeElement(a);
    if (allied) {
      allies.addElement(a);
    }
  }
}
