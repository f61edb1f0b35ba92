/*
 * Models a projectile or blast effect on a battle map. Its state field holds a numeric code, and
 * each update call either steps a moving shot or advances the frame counter of a stationary
 * effect. A shot steps along a fixed per-update vector and consumes path nodes, spawning weaker
 * forks where an obstacle absorbs part of its power. On arrival, nextState turns it into an impact
 * or blast code. Impacts damage one tile through map.applyDamage, while blasts call applyArea,
 * which spreads damage with falloff and adds glow effects to map.effects. Each effect marks its
 * tile's item flag on entry and must go through release when it ends, which sets state 0.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class Projectile extends Actor {
	/**
	 * Launch and destination in map pixels. A path node can overwrite the target when its obstacle
	 * absorbs the remaining power, so the shot then stops on that node.
	 */
	private int originX;
	private int targetX;
	private int originY;
	private int targetY;
	/**
	 * Pixels advanced per update along the straight line; it scales dx, dy and dz against the
	 * total distance.
	 */
	private int speed;

	private int posX;
	private int posY;
	/**
	 * Height in pixels; paint subtracts it from the screen y, and the camera focus is shifted by
	 * twice this value.
	 */
	private int posZ;
	private int targetZ;
	private int startZ;

	/**
	 * Countdown for state 11 glows: ageTick lowers only positive values, 0 ends the glow after its
	 * current 12-frame loop, and -1 keeps it looping because applyArea never resets a -1.
	 */
	public int lifeTimer;
	/**
	 * Frame counter advanced once per stationary update. A negative start delays the damage step,
	 * so -1 reaches impact frame 2 on the third update.
	 */
	private byte frame;
	private int power;

	private boolean moving;
	private boolean mirrored;

	/**
	 * Per-update step on each axis, set only by the travelling constructor. The sign of each step
	 * also decides what counts as passing a path node or overshooting the target.
	 */
	private double dx;
	private double dy;
	private double dz;

	private double curX;
	private double curY;
	private double curZ;

	/**
	 * The flight direction scaled to arcLength pixels. Trails are drawn as five segments of this
	 * vector.
	 */
	private double sideDx;
	private double sideDy;

	public Tile tile;
	public BattleUnit owner;

	/**
	 * While set, the first entry into a tile with any of the low two flag bits resets the trail
	 * and refocuses the view. Clearing it afterwards limits this to once.
	 */
	private boolean landed;
	/**
	 * True from the travelling constructor until the end of the first update; while it is true,
	 * paint skips the tile-flag visibility test.
	 */
	private boolean justSpawned;

	private int arcLength;
	private int facing;
	private int flip;
	/**
	 * Multi-tile walls and TankUnit occupants already damaged by this blast, so other tiles of the
	 * same object are skipped.
	 */
	private Vector hitList;
	/**
	 * Ordered int[3] nodes {x, y, z} in map pixels along the flight; null once no nodes remain.
	 */
	private Vector path;
	/**
	 * Becomes false when the look-ahead scan finds no flagged tile ahead. After that the scan
	 * stops and moveAnchor is no longer called.
	 */
	private boolean onPath;

	/**
	 * Blast reach in tiles for applyArea; spawnTimed is the only code that changes it.
	 */
	private int radius = 2;
	/**
	 * Footprint size in tiles for area mode. The footprint spans columns centerX-rangeW+1 to
	 * centerX and rows centerY-rangeH+1 to centerY.
	 */
	private int rangeW;
	private int rangeH;
	private int centerX;
	private int centerY;
	private boolean areaMode;

	/**
	 * Source rectangle and draw offset for each state 8 frame, 0 to 9. Each 64 by 64 cell is drawn
	 * 32 pixels left of the anchor and 48 pixels above it.
	 */
	private static final byte[] spriteOffsetX = {-32, -32, -32, -32, -32, -32, -32, -32, -32, -32};
	private static final byte[] spriteOffsetY = {-48, -48, -48, -48, -48, -48, -48, -48, -48, -48};
	private static final char[] spriteWidths = {64, 64, 64, 64, 64, 64, 64, 64, 64, 64};
	private static final char[] spriteHeights = {64, 64, 64, 64, 64, 64, 64, 64, 64, 64};
	private static final char[] spriteSrcX = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	private static final char[] spriteSrcY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * Leaves every field at its default so each factory sets only the fields its effect uses.
	 */
	private Projectile() {}

	/**
	 * Builds a stationary state 11 glow at pixel (x, y) with a random start frame and mirror, and
	 * marks its tile with setObjectTile. It does not add itself to map.effects; applyArea adds it
	 * after calling.
	 */
	public static Projectile spawnAt(int x, int y, BattleMap map, int lifetime) {
		Projectile fx = new Projectile();
		fx.map = map;
		fx.toggles = map.toggles;
		fx.posZ = 0;
		fx.power = 0;
		fx.posX = x;
		fx.posY = y;
		fx.frame = (byte) Midlet.randomInt(0, 5);
		fx.mirrored = Midlet.randomInt(1, 10) < 6;
		fx.moving = false;
		// Dividing a pixel coordinate by 40 gives the tile column or row; setHasItems marks the
		// tile so it can be refreshed when the effect leaves.
		fx.tile = map.tiles[fx.posX / 40][fx.posY / 40];
		fx.tile.setHasItems();
		fx.path = null;
		fx.justSpawned = false;
		fx.onPath = false;
		fx.state = 11;
		fx.lifeTimer = lifetime;
		map.setObjectTile(fx.tile.tileX, fx.tile.tileY, 1058);
		return fx;
	}

	/**
	 * Creates a shot that flies straight from origin to target at speed pixels per update,
	 * starting at frame 0 with moving set.
	 */
	public Projectile(int originX, int targetX, int originY, int targetY, int speed, byte originZ, int targetZ, byte type, int power, BattleMap map, Vector path, int arc, BattleUnit owner) {
		this.arcLength = arc;
		this.map = map;
		this.toggles = this.map.toggles;
		this.originX = originX;
		this.targetX = targetX;
		this.originY = originY;
		this.targetY = targetY;
		this.speed = speed;
		this.startZ = originZ;
		this.posZ = originZ;
		this.curZ = originZ;
		this.targetZ = targetZ;
		this.state = type;
		this.power = power;
		this.curX = posX = this.originX;
		this.curY = posY = this.originY;
		this.frame = 0;
		this.moving = true;
		// Example: origin (0,0), target (30,40) and speed 10 give dist 50, dx 6 and dy 8, so the
		// shot arrives after about 5 updates. dz spreads the height change over the same count, so
		// z going from 20 to 0 gives dz -4.
		double dist = Math.sqrt((this.originX - this.targetX) * (this.originX - this.targetX) + (this.originY - this.targetY) * (this.originY - this.targetY));
		this.dy = (double) this.speed * (this.targetY - this.originY) / dist;
		this.dx = (double) this.speed * (this.targetX - this.originX) / dist;
		this.dz = (this.targetZ - this.startZ) / (dist / this.speed);
		// With arc 5, the same shot gets sideDx 3 and sideDy 4, which is one 5-pixel trail
		// segment.
		this.sideDy = (double) this.arcLength * (this.targetY - this.originY) / dist;
		this.sideDx = (double) this.arcLength * (this.targetX - this.originX) / dist;
		this.tile = this.map.tiles[posX / 40][posY / 40];
		this.tile.setHasItems();
		this.landed = (byte) (this.tile.flags & 3) == 0;
		// An empty path is stored as null so that update's node loop runs only while nodes remain.
		this.path = path != null && !path.isEmpty() ? path : null;

		this.justSpawned = true;

		Projectile proj = this;
		byte quadrant;
		// Quadrant 1 is right and toward smaller y, 2 is left and smaller y, 3 is left and larger
		// y, and 4 is right and larger y. A tie on x goes to the right side and a tie on y goes to
		// the larger-y side.
		if (targetX >= proj.originX) {
			quadrant = (byte) (targetY >= proj.originY ? 4 : 1);
		} else {
			quadrant = (byte) (targetY >= proj.originY ? 3 : 2);
		}

		// Heading in 15 degree steps, folded onto the 13 sprite rows below
		int angle;
		// Absolute slope of the flight line. A vertical line uses Double.MAX_VALUE instead of
		// dividing by zero.
		double deltaY = (targetX == originX) ? 1.7976931348623157E308 : Math.abs((double) (targetY - originY) / (targetX - originX));

		// The arctangent is negated in quadrants 2 and 4 and shifted by that quadrant's multiple
		// of a half turn to give a full-turn angle. A fixed offset is then removed and the result
		// is rounded with roundAway to a 15 degree step, and step 25 folds back to 0.
		if ((angle = roundAway((((quadrant % 2 == 0) ? -1 : 1) * BattleUnit.atanApprox(deltaY) + ((quadrant == 4) ? 6.283185307179586 : ((quadrant == 1) ? 0.0 : 3.141592653589793)) - 0.7853981633974483) / 0.2617993877991494)) == 25) {
			angle = 0;
		}

		// Steps 6 and 18 map straight to rows 0 and 12. Steps 7 to 17 also set flip, and the
		// others mirror around 6 or 18. For example, step 9 gives row 3 flipped, step 3 gives row
		// 3 unflipped, and step 21 gives row 9.
		if (angle == 6) {
			this.facing = 0;
		} else if (angle == 18) {
			this.facing = 12;
		} else {
			if (angle > 6 && angle < 18) {
				// 2 is the drawRegion transform that MIDP defines as a horizontal mirror
				// (Sprite.TRANS_MIRROR).
				this.flip = 2;
			}

			if (angle <= 12) {
				if (angle > 6) {
					angle = 12 - angle;
				}

				this.facing = 6 - angle;
			} else {
				if (angle > 18) {
					angle = 36 - angle;
				}

				this.facing = angle - 6;
			}
		}

		this.hitList = new Vector();
		this.onPath = true;
		this.owner = owner;
	}

	/**
	 * Builds a stationary state 25 impact at (x, y) that carries power at height z. landed is set
	 * only when the tile has flag bits and the shot did not come from the air, and in that case
	 * update's default branch refocuses the view on it.
	 */
	public static Projectile spawnLinked(int x, int y, BattleMap map, short power, int z, boolean fromAir, BattleUnit owner) {
		Projectile fx = new Projectile();
		fx.map = map;
		fx.toggles = map.toggles;
		fx.posZ = z;
		fx.power = power;
		fx.posX = x;
		fx.posY = y;
		fx.frame = 0;
		fx.moving = false;
		fx.tile = map.tiles[fx.posX / 40][fx.posY / 40];
		fx.tile.setHasItems();
		fx.path = null;
		fx.justSpawned = false;
		fx.landed = (byte) (fx.tile.flags & 3) != 0 && !fromAir;
		fx.onPath = true;
		fx.state = 25;
		fx.owner = owner;
		return fx;
	}

	/**
	 * Builds an immediate state 8 blast of power 75 at pixel (x, y) with the default radius. It
	 * vibrates for 300 ms when its tile has any of the low two flag bits.
	 */
	public Projectile(int x, int y, BattleMap map, BattleUnit owner) {
		this.map = map;
		this.toggles = this.map.toggles;
		this.posZ = 0;
		this.state = 8;
		this.power = 75;
		this.posX = x;
		this.posY = y;
		this.frame = 0;
		this.moving = false;
		this.tile = this.map.tiles[this.posX / 40][this.posY / 40];
		this.tile.setHasItems();
		if (this.state == 8 && (byte) (this.tile.flags & 3) != 0) {
			Midlet.instance.display.vibrate(300);
		}

		this.path = null;
		this.justSpawned = false;
		this.hitList = new Vector();
		this.onPath = true;
		this.owner = owner;
	}

	/**
	 * Builds a delayed blast: frame starts at minus the given frame, so with frame 3 update
	 * reaches the damage step at frame 5 after 8 calls. No owner is set.
	 */
	public static Projectile spawnTimed(int x, int y, short power, BattleMap map, byte frame, int radius) {
		Projectile fx = new Projectile();
		fx.map = map;
		fx.toggles = map.toggles;
		fx.posZ = 0;
		fx.state = 8;
		fx.power = power;
		fx.posX = x;
		fx.posY = y;
		fx.frame = (byte) -frame;
		fx.moving = false;
		fx.tile = map.tiles[fx.posX / 40][fx.posY / 40];
		fx.tile.setHasItems();
		fx.path = null;
		fx.justSpawned = false;
		fx.hitList = new Vector();
		fx.onPath = true;
		fx.radius = radius;
		return fx;
	}

	/**
	 * Builds a blast over a width by height footprint whose highest-index corner is (centerX,
	 * centerY). posX and posY anchor it on the footprint's middle tile; for example, width 3 and
	 * centerX 10 give posX 360, which is column 9 of columns 8 to 10.
	 */
	public Projectile(int centerX, int centerY, BattleMap map, int width, int height, BattleUnit owner) {
		this.map = map;
		this.toggles = this.map.toggles;
		this.posZ = 0;
		this.state = 8;
		this.power = 75;
		this.rangeW = width;
		this.rangeH = height;
		this.centerX = centerX;
		this.centerY = centerY;
		this.areaMode = true;
		this.posX = (this.centerX - width + 1) * 40 + (width >> 1) * 40;
		this.posY = (this.centerY - height + 1) * 40 + (height >> 1) * 40;
		this.frame = 0;
		this.moving = false;
		this.tile = this.map.tiles[this.posX / 40][this.posY / 40];
		this.tile.setHasItems();
		if (this.state == 8 && (this.touchesSolid() || (byte) (this.tile.flags & 3) != 0)) {
			Midlet.instance.display.vibrate(300);
		}

		this.path = null;
		this.justSpawned = false;
		this.hitList = new Vector();
		this.onPath = true;
		this.owner = owner;
	}

	/**
	 * Builds a stationary impact at a path node. Origin, target and position all equal the node,
	 * and frame -1 adds one update before the damage frame.
	 */
	private Projectile(int x, int y, int z, byte type, short power, BattleMap map, BattleUnit owner) {
		this.map = map;
		this.toggles = this.map.toggles;
		this.targetX = x;
		this.originX = x;
		this.posX = x;
		this.curX = x;
		this.targetY = y;
		this.originY = y;
		this.posY = y;
		this.curY = y;
		this.targetZ = z;
		this.startZ = z;
		this.posZ = z;
		this.curZ = z;
		this.state = type;
		this.power = power;
		this.frame = -1;
		this.moving = false;
		this.tile = this.map.tiles[this.posX / 40][this.posY / 40];
		this.tile.setHasItems();
		this.landed = (byte) (this.tile.flags & 3) == 0;
		this.hitList = new Vector();
		this.onPath = true;
		this.owner = owner;
	}

	/**
	 * Clears the tile field before refreshItemFlag runs, the same order update uses when leaving a
	 * tile, and drops path and hitList. A repeated call skips the tile step because tile is
	 * already null.
	 */
	public final void release() {
		if (this.tile != null) {
			Tile t = this.tile;
			this.tile = null;
			t.refreshItemFlag(this.map);
		}

		this.path = null;
		this.hitList = null;
	}

	public final void update() {
		if (this.state == 0) {
			return;
		}

		if (this.moving) {
			Projectile p = this;
			// Whether the tile held before this step has none of the low two flag bits. It gates
			// both the look-ahead scan and the landing refocus further down.
			boolean clearTile = (byte) (this.tile.flags & 3) == 0;
			// Looks ahead one step at a time, starting one step past the current point, until a
			// flagged tile is found or isInBounds fails. If the current point already fails
			// isInBounds, onPath becomes false.
			if (p.onPath && clearTile) {
				boolean inPath = false;
				Projectile proj = p;
				double tx = proj.curX;
				double ty = proj.curY;
				if (proj.isInBounds(tx, ty)) {
					double nx = tx + proj.dx;
					double ny = ty + proj.dy;
					do {
						inPath = (byte) (proj.map.tiles[(int) nx / 40][(int) ny / 40].flags & 3) > 0;
						if (inPath) {
							break;
						}
						nx += proj.dx;
						ny += proj.dy;
					} while (proj.isInBounds(nx, ny));
				}
				p.onPath = inPath;
			}

			// The old tile is released and its flag refreshed before the position changes; the new
			// tile is taken only after the bounds check.
			Tile t1 = p.tile;
			p.tile = null;
			t1.refreshItemFlag(p.map);

			// Map-pixel position before the step, used to work out the screen shift passed to
			// moveAnchor.
			int prevScreenX = (int) p.curX;
			int prevScreenY = (int) p.curY;
			int prevScreenZ = (int) p.curZ;

			p.map.invalidate();

			p.curX += p.dx;
			p.curY += p.dy;
			p.curZ += p.dz;

			p.posX = (int) p.curX;
			p.posY = (int) p.curY;
			p.posZ = (int) p.curZ;

			Projectile proj = p;
			// Consumes each node the shot has passed. A node counts only when the position is
			// strictly beyond it on both axes in the direction of travel, so on an axis with a
			// zero step a node is never passed and the loop stops.
			while (proj.path != null) {
				int[] node = (int[]) proj.path.elementAt(0);
				if (!(proj.dx < 0.0 && proj.posX < node[0]) && !(proj.dx > 0.0 && proj.posX > node[0]) || !(proj.dy < 0.0 && proj.posY < node[1]) && !(proj.dy > 0.0 && proj.posY > node[1])) {
					break;
				}
				proj.path.removeElementAt(0);
				if (proj.path.isEmpty()) {
					proj.path = null;
				}

				// damageToDestroy gives what the node's tile absorbs. With power 100 and dmg 30, a
				// fork of power 30 is spawned there and the shot continues with 70. When dmg is at
				// or above power, the shot is retargeted to stop on the node, and a dmg of 0 has
				// no effect.
				int dmg = proj.map.damageToDestroy(node[0] / 40, node[1] / 40, proj.power, proj.state);

				if (dmg != 0) {
					if (proj.power > dmg) {
						Projectile fork = new Projectile(node[0], node[1], node[2], nextState(proj.map.tiles[node[0] / 40][node[1] / 40], proj.state), (short) dmg, proj.map, proj.owner);
						proj.map.effects.addElement(fork);
						if (proj.observer != null) {
							proj.observer.track(fork, false);
						}
						proj.power -= dmg;
					} else {
						proj.targetX = node[0];
						proj.targetY = node[1];
						proj.targetZ = node[2];
					}
				}
			}

			// Overshoot is clamped to the target separately on each axis, judged by the sign of
			// that axis's step.
			if (p.dx < 0.0 && p.posX < p.targetX || p.dx > 0.0 && p.posX > p.targetX) {
				p.posX = p.targetX;
			}
			if (p.dy < 0.0 && p.posY < p.targetY || p.dy > 0.0 && p.posY > p.targetY) {
				p.posY = p.targetY;
			}
			if (p.dz < 0.0 && p.posZ < p.targetZ || p.dz > 0.0 && p.posZ > p.targetZ) {
				p.posZ = p.targetZ;
			}

			// Within 2 pixels on both axes the shot snaps to the target, stops, and takes its
			// impact state from nextState using the landing tile.
			if (Math.abs(p.posX - p.targetX) < 3 && Math.abs(p.posY - p.targetY) < 3) {
				p.posX = p.targetX;
				p.posY = p.targetY;
				p.moving = false;
				p.state = nextState(p.map.tiles[p.posX / 40][p.posY / 40], p.state);
			}

			if (p.onPath && !p.landed) {
				// Passes this step's screen movement, old position minus new, with the height
				// change added to y.
				p.moveAnchor(BattleMap.toScreenX(prevScreenX, prevScreenY) - BattleMap.toScreenX(p.posX, p.posY), BattleMap.toScreenY(prevScreenX, prevScreenY) - BattleMap.toScreenY(p.posX, p.posY) + (p.posZ - prevScreenZ));
			}

			int tx = (byte) (p.posX / 40);
			int ty = (byte) (p.posY / 40);

			// Leaving the map ends the shot at once: state 0, trail reset, removal notice and tile
			// release.
			if (p.posX < 0 || p.posY < 0 || tx >= p.map.mapColumns || ty >= p.map.mapRows) {
				p.state = 0;
				p.resetTrail();
				p.notifyRemoved();
				p.release();
			} else {
				Tile t2 = p.tile = p.map.tiles[tx][ty];
				p.tile.setHasItems();
				// Moving from a tile without flag bits onto one with them, while landed is set,
				// resets the trail and focuses the view on the shot, offset by twice its height.
				if ((byte) (t2.flags & 3) > 0 && clearTile && p.landed) {
					p.resetTrail();
					p.focusAt(p.posX - (p.posZ << 1), p.posY - (p.posZ << 1));
					p.focusMode = 2;
					p.landed = false;
				}
			}
		} else {
			switch (this.state) {
				// Blast: the map shakes by up to 5 pixels while the footprint or current tile has
				// flag bits. Area damage is applied on frame 5 and the effect ends on frame 10,
				// which matches the ten sprite table entries.
				case 8: {
					Projectile p = this;
					p.frame++;
					if (p.touchesSolid() || (byte) (p.map.tiles[p.posX / 40][p.posY / 40].flags & 3) != 0) {
						p.map.scrollDeltaX = Midlet.randomInt(-5, 5);
						p.map.scrollDeltaY = Midlet.randomInt(-5, 5);
					}
					if (p.frame == 5) {
						p.applyArea(p.radius);
						break;
					}
					if (p.frame == 10) {
						p.state = 0;
						p.notifyRemoved();
						p.release();
					}
				} break;
				// Glow loop of frames 0 to 11. At the end it restarts while lifeTimer is nonzero;
				// otherwise it ends without calling notifyRemoved.
				case 11:
					++this.frame;
					this.map.invalidate();
					if (this.frame > 11) {
						if (this.lifeTimer != 0) {
							this.frame = 0;
							break;
						}
						this.state = 0;
						this.release();
					}
					break;
				// Every other stationary state, including the impact states from nextState and
				// state 25: frame 2 applies single-tile damage and frame 4 removes the effect.
				default: {
					Projectile p = this;
					if ((byte) (this.tile.flags & 3) > 0 && p.landed) {
						p.resetTrail();
						p.focusAt(p.posX - (p.posZ << 1), p.posY - (p.posZ << 1));
						p.focusMode = 2;
						p.landed = false;
					}
					p.frame++;
					p.map.invalidate();
					if (p.frame == 2) {
						int cgX = p.posX / 40;
						int cgY = p.posY / 40;
						Tile t = p.map.tiles[cgX][cgY];
						// For states 6 and 17, a tile with no wall baseType and no occupant is
						// marked with setObjectTile before damage is applied.
						if ((t.wall == null || t.wall.baseType == null) && t.occupant == null
							&& (p.state == 6 || p.state == 17)) {
							p.map.setObjectTile(cgX, cgY, 1026);
						}
						p.map.applyDamage(cgX, cgY, p.power, p, p.state, p.owner);
						break;
					}
					if (p.frame == 4) {
						p.state = 0;
						p.notifyRemoved();
						p.release();
					}
				} break;
			}
		}
		// Cleared after the first update, so paint applies its tile-flag test from the next draw
		// on.
		this.justSpawned = false;
	}

	/**
	 * Only state 11 glows with a positive timer count down, so 0 and -1 are left as they are.
	 */
	public final void ageTick() {
		if (this.state == 11 && this.lifeTimer > 0) {
			--this.lifeTimer;
		}
	}

	/**
	 * True only while the point is strictly short of the target on both axes in the direction of
	 * travel and inside the map. A zero step on either axis makes it false, so horizontal and
	 * vertical shots never scan ahead.
	 */
	private boolean isInBounds(double x, double y) {
		boolean inBounds = false;
		if ((this.dx < 0.0 && x > this.targetX || this.dx > 0.0 && x < this.targetX) && (this.dy < 0.0 && y > this.targetY || this.dy > 0.0 && y < this.targetY) && x >= 0.0 && y >= 0.0 && x / 40.0 <= this.map.mapColumns - 1 && y / 40.0 <= this.map.mapRows - 1) {
			inBounds = true;
		}

		return inBounds;
	}

	/**
	 * In area mode, true when any footprint tile has one of the low two flag bits; false for
	 * non-area effects.
	 */
	private boolean touchesSolid() {
		if (this.areaMode) {
			for (int x = this.centerX - this.rangeW + 1; x <= this.centerX; ++x) {
				for (int y = this.centerY - this.rangeH + 1; y <= this.centerY; ++y) {
					if ((byte) (this.map.tiles[x][y].flags & 3) > 0) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Maps a flight state to its impact state using the landing tile; states not listed are
	 * returned unchanged.
	 */
	private static byte nextState(Tile tile, byte state) {
		switch (state) {
			// State 1 branches on the occupant: none gives 2, an Item or a TankUnit with speed 52
			// gives 4, and any other occupant gives 3.
			case 1:
				if (tile.occupant == null) {
					state = 2;
				} else if (tile.occupant instanceof Item) {
					state = 4;
				} else if (tile.occupant instanceof TankUnit && ((TankUnit) tile.occupant).speed == 52) {
					state = 4;
				} else {
					state = 3;
				}
				break;
			case 5:
				state = 6;
				break;
			case 7:
				state = 8;
				if ((byte) (tile.flags & 3) != 0) {
					// Turning into a blast on a flagged tile vibrates the device for 300 ms.
					Midlet.instance.display.vibrate(300);
				}
				break;
			case 16:
				state = 17;
				break;
			case 18:
				state = 19;
				break;
			case 21:
				state = 22;
		}

		return state;
	}

	/**
	 * Draws only when the area footprint touches flag bits or, after the first update, the current
	 * tile has them. The anchor is the tile's screen position plus the offsets, raised by posZ,
	 * and most sprites are centred by subtracting half a cell.
	 */
	public final void paint(Graphics g, int offsetX, int offsetY) {
		if (this.touchesSolid() || !this.justSpawned && this.tile != null && (byte) (this.tile.flags & 3) > 0) {
			int sx = BattleMap.toScreenX(this.posX, this.posY) + offsetX;
			int sy = BattleMap.toScreenY(this.posX, this.posY) + offsetY - this.posZ;
			switch (this.state) {
				case 1: {
					int oy = offsetY;
					int ox = offsetX;
					Graphics cg = g;
					Projectile who = this;
					// Starts two and a half segments behind curX, so the five coloured segments
					// are centred on the shot and span five times arcLength.
					double wx = who.curX - who.sideDx * 2.5;
					double wy = who.curY - who.sideDy * 2.5;
					cg.setColor(6102290);
					cg.drawLine(BattleMap.toScreenX(roundAway(wx), roundAway(wy)) + ox, BattleMap.toScreenY(roundAway(wx), roundAway(wy)) + oy - who.posZ, BattleMap.toScreenX(roundAway(wx + who.sideDx), roundAway(wy + who.sideDy)) + ox, BattleMap.toScreenY(roundAway(wx + who.sideDx), roundAway(wy + who.sideDy)) + oy - who.posZ);
					wx += who.sideDx;
					wy += who.sideDy;
					cg.setColor(11480593);
					cg.drawLine(BattleMap.toScreenX(roundAway(wx), roundAway(wy)) + ox, BattleMap.toScreenY(roundAway(wx), roundAway(wy)) + oy - who.posZ, BattleMap.toScreenX(roundAway(wx + who.sideDx), roundAway(wy + who.sideDy)) + ox, BattleMap.toScreenY(roundAway(wx + who.sideDx), roundAway(wy + who.sideDy)) + oy - who.posZ);
					wx += who.sideDx;
					wy += who.sideDy;
					cg.setColor(16490788);
					cg.drawLine(BattleMap.toScreenX(roundAway(wx), roundAway(wy)) + ox, BattleMap.toScreenY(roundAway(wx), roundAway(wy)) + oy - who.posZ, BattleMap.toScreenX(roundAway(wx + who.sideDx), roundAway(wy + who.sideDy)) + ox, BattleMap.toScreenY(roundAway(wx + who.sideDx), roundAway(wy + who.sideDy)) + oy - who.posZ);
					wx += who.sideDx;
					wy += who.sideDy;
					cg.setColor(16776038);
					cg.drawLine(BattleMap.toScreenX(roundAway(wx), roundAway(wy)) + ox, BattleMap.toScreenY(roundAway(wx), roundAway(wy)) + oy - who.posZ, BattleMap.toScreenX(roundAway(wx + who.sideDx), roundAway(wy + who.sideDy)) + ox, BattleMap.toScreenY(roundAway(wx + who.sideDx), roundAway(wy + who.sideDy)) + oy - who.posZ);
					wx += who.sideDx;
					wy += who.sideDy;
					cg.setColor(16645857);
					cg.drawLine(BattleMap.toScreenX(roundAway(wx), roundAway(wy)) + ox, BattleMap.toScreenY(roundAway(wx), roundAway(wy)) + oy - who.posZ, BattleMap.toScreenX(roundAway(wx + who.sideDx), roundAway(wy + who.sideDy)) + ox, BattleMap.toScreenY(roundAway(wx + who.sideDx), roundAway(wy + who.sideDy)) + oy - who.posZ);
				}
				break;
				case 2:
					// The sheet is split into 4 columns by 3 rows. frame picks the column and the
					// third row is used; width/8 and height/6 are half a cell.
					g.drawRegion(this.map.topIconD, (this.map.topIconD.getWidth() >> 2) * this.frame, (this.map.topIconD.getHeight() / 3) << 1, this.map.topIconD.getWidth() >> 2, this.map.topIconD.getHeight() / 3, 0, sx - (this.map.topIconD.getWidth() >> 3), sy - this.map.topIconD.getHeight() / 6, 0);
					break;
				case 3:
				case 25:
					// Four columns by two rows; states 3 and 25 use the top row and state 4 uses
					// the bottom row.
					g.drawRegion(this.map.topIconG, this.frame * (this.map.topIconG.getWidth() >> 2), 0, this.map.topIconG.getWidth() >> 2, this.map.topIconG.getHeight() >> 1, 0, sx - (this.map.topIconG.getWidth() >> 3), sy - (this.map.topIconG.getHeight() >> 2), 0);
					break;
				case 4:
					g.drawRegion(this.map.topIconG, this.frame * (this.map.topIconG.getWidth() >> 2), this.map.topIconG.getHeight() >> 1, this.map.topIconG.getWidth() >> 2, this.map.topIconG.getHeight() >> 1, 0, sx - (this.map.topIconG.getWidth() >> 3), sy - (this.map.topIconG.getHeight() >> 2), 0);
					break;
				case 5:
					// Draws an 18 by 18 cell from topIconF with a transform chosen at random on
					// each draw, so the sprite changes orientation from frame to frame.
					g.drawRegion(this.map.topIconF, 0, 18, 18, 18, Midlet.randomInt(0, 3), sx - 9, sy - 9, 0);
					break;
				case 6:
					g.drawRegion(this.map.topIconE, (this.map.topIconE.getWidth() >> 2) * this.frame, (this.map.topIconE.getHeight() / 3) << 1, this.map.topIconE.getWidth() >> 2, this.map.topIconE.getHeight() / 3, 0, sx - (this.map.topIconE.getWidth() >> 3), sy - this.map.topIconE.getHeight() / 6, 0);
					break;
				case 7:
					// facing selects one of 13 rows and flip mirrors it; width/2 and height/26
					// centre the row on the anchor.
					g.drawRegion(this.map.topIconJ, 0, this.facing * this.map.topIconJ.getHeight() / 13, this.map.topIconJ.getWidth(), this.map.topIconJ.getHeight() / 13, this.flip, sx - (this.map.topIconJ.getWidth() >> 1), sy - this.map.topIconJ.getHeight() / 26, 0);
					break;
				case 8: {
					// A negative frame is the delay before a timed blast, and nothing is drawn
					// during it.
					if (this.frame >= 0) {
						g.drawRegion(this.map.topIconK, spriteSrcX[this.frame], spriteSrcY[this.frame], spriteWidths[this.frame], spriteHeights[this.frame], 0, sx + spriteOffsetX[this.frame], sy + spriteOffsetY[this.frame], 0);
					}
					break;
				}
				case 11: {
					// Each 41-pixel row holds two frames, so frames 0 to 11 step through 6 rows;
					// mirrored selects transform 2.
					g.drawRegion(this.map.topIconL, 0, 41 * (this.frame / 2), 32, 41, this.mirrored ? 2 : 0, sx - 16, sy - 27, 0);
					break;
				}
				case 16:
					g.drawRegion(this.map.topIconF, 0, 36, 18, 18, Midlet.randomInt(0, 3), sx - 9, sy - 9, 0);
					break;
				case 17:
					g.drawRegion(this.map.topIconM, (this.map.topIconM.getWidth() >> 2) * this.frame, (this.map.topIconM.getHeight() / 3) << 1, this.map.topIconM.getWidth() >> 2, this.map.topIconM.getHeight() / 3, 0, sx - (this.map.topIconM.getWidth() >> 3), sy - this.map.topIconM.getHeight() / 6, 0);
					break;
				case 18:
					g.drawRegion(this.map.topIconF, 0, 0, 18, 18, Midlet.randomInt(0, 3), sx - 9, sy - 9, 0);
					break;
				case 19:
					g.drawRegion(this.map.topIconN, (this.map.topIconN.getWidth() >> 2) * this.frame, (this.map.topIconN.getHeight() / 3) << 1, this.map.topIconN.getWidth() >> 2, this.map.topIconN.getHeight() / 3, 0, sx - (this.map.topIconN.getWidth() >> 3), sy - this.map.topIconN.getHeight() / 6, 0);
					break;
				case 21:
					this.paintTrail(g, offsetX, offsetY);
					break;
				case 22:
					g.drawRegion(this.map.topIconQ, (this.map.topIconQ.getWidth() >> 2) * this.frame, this.map.topIconQ.getHeight() >> 1, this.map.topIconQ.getWidth() >> 2, this.map.topIconQ.getHeight() >> 1, 0, sx - (this.map.topIconQ.getWidth() >> 3), sy - (this.map.topIconQ.getHeight() >> 2), 0);
			}
		}
	}

	/**
	 * Draws the same centred five-segment trail as state 1, using a colour run that is symmetric
	 * about the middle segment.
	 */
	private void paintTrail(Graphics g, int offsetX, int offsetY) {
		double beamX = this.curX - this.sideDx * 2.5;
		double beamY = this.curY - this.sideDy * 2.5;
		g.setColor(9251113);
		g.drawLine(BattleMap.toScreenX(roundAway(beamX), roundAway(beamY)) + offsetX, BattleMap.toScreenY(roundAway(beamX), roundAway(beamY)) + offsetY - this.posZ, BattleMap.toScreenX(roundAway(beamX + this.sideDx), roundAway(beamY + this.sideDy)) + offsetX, BattleMap.toScreenY(roundAway(beamX + this.sideDx), roundAway(beamY + this.sideDy)) + offsetY - this.posZ);
		beamX += this.sideDx;
		beamY += this.sideDy;
		g.setColor(11606554);
		g.drawLine(BattleMap.toScreenX(roundAway(beamX), roundAway(beamY)) + offsetX, BattleMap.toScreenY(roundAway(beamX), roundAway(beamY)) + offsetY - this.posZ, BattleMap.toScreenX(roundAway(beamX + this.sideDx), roundAway(beamY + this.sideDy)) + offsetX, BattleMap.toScreenY(roundAway(beamX + this.sideDx), roundAway(beamY + this.sideDy)) + offsetY - this.posZ);
		beamX += this.sideDx;
		beamY += this.sideDy;
		g.setColor(16384000);
		g.drawLine(BattleMap.toScreenX(roundAway(beamX), roundAway(beamY)) + offsetX, BattleMap.toScreenY(roundAway(beamX), roundAway(beamY)) + offsetY - this.posZ, BattleMap.toScreenX(roundAway(beamX + this.sideDx), roundAway(beamY + this.sideDy)) + offsetX, BattleMap.toScreenY(roundAway(beamX + this.sideDx), roundAway(beamY + this.sideDy)) + offsetY - this.posZ);
		beamX += this.sideDx;
		beamY += this.sideDy;
		g.setColor(11606554);
		g.drawLine(BattleMap.toScreenX(roundAway(beamX), roundAway(beamY)) + offsetX, BattleMap.toScreenY(roundAway(beamX), roundAway(beamY)) + offsetY - this.posZ, BattleMap.toScreenX(roundAway(beamX + this.sideDx), roundAway(beamY + this.sideDy)) + offsetX, BattleMap.toScreenY(roundAway(beamX + this.sideDx), roundAway(beamY + this.sideDy)) + offsetY - this.posZ);
		beamX += this.sideDx;
		beamY += this.sideDy;
		g.setColor(9251113);
		g.drawLine(BattleMap.toScreenX(roundAway(beamX), roundAway(beamY)) + offsetX, BattleMap.toScreenY(roundAway(beamX), roundAway(beamY)) + offsetY - this.posZ, BattleMap.toScreenX(roundAway(beamX + this.sideDx), roundAway(beamY + this.sideDy)) + offsetX, BattleMap.toScreenY(roundAway(beamX + this.sideDx), roundAway(beamY + this.sideDy)) + offsetY - this.posZ);
	}

	/**
	 * Works on the magnitude and restores the sign; the magnitude is rounded up, so 2.3 gives 3,
	 * -2.3 gives -3, 2.0 stays 2, and 0 gives 0.
	 */
	public static int roundAway(double value) {
		double abs = Math.abs(value);
		double fractional = abs - Math.ceil(abs);
		double rounded = fractional >= 0.5 ? Math.floor(abs) : Math.ceil(abs);
		return value > 0.0 ? (int) rounded : -((int) rounded);
	}

	/**
	 * Spreads power over nearby tiles, damaging each TankUnit or multi-tile wall at most once, and
	 * places or refreshes glow effects.
	 */
	private void applyArea(int radius) {
		int adjustedPower;
		Projectile glow;
		if (this.areaMode) {
			// Visits the footprint grown by radius on every side but skips the footprint itself.
			for (int x = -radius - this.rangeW + 1; x <= radius; ++x) {
				for (int y = -radius - this.rangeH + 1; y <= radius; ++y) {
					int gx = this.centerX + x;
					int gy = this.centerY + y;
					if (!(x > 0 || x <= -this.rangeW || y > 0 || y <= -this.rangeH)) {
						continue;
					}
					// dx and dy measure distance beyond the footprint edge. For example, with
					// rangeW 2, x -3 is 2 tiles past the left edge and x 1 is 1 tile past the
					// right edge.
					int dx = Math.abs(x >= 0 ? x : Math.min(x + this.rangeW - 1, 0));
					int dy = Math.abs(y >= 0 ? y : Math.min(y + this.rangeH - 1, 0));
					adjustedPower = falloff(this.power, radius, (int) Math.sqrt(dx * dx + dy * dy));
					if (dx + dy > radius + 1 || gx < 0 || gx >= this.map.mapColumns || gy < 0 || gy >= this.map.mapRows) {
						continue;
					}

					boolean hasObstacle = this.map.tiles[gx][gy].wall != null && this.map.tiles[gx][gy].wall.baseType != null
						|| this.map.tiles[gx][gy].occupant != null;

					// Tiles with an obstacle already in hitList are skipped entirely. Recording
					// walls wider or taller than one tile, and TankUnit occupants, keeps their
					// other tiles from taking damage again.
					if (hasObstacle) {
						if (this.hitList.indexOf(this.map.tiles[gx][gy].wall) == -1
							&& this.hitList.indexOf(this.map.tiles[gx][gy].occupant) == -1) {
							if (this.map.tiles[gx][gy].wall != null && this.map.tiles[gx][gy].wall.baseType != null
								&& (this.map.tiles[gx][gy].wall.baseType.width > 1 || this.map.tiles[gx][gy].wall.baseType.height > 1)) {
								this.hitList.addElement(this.map.tiles[gx][gy].wall);
							}
							if (this.map.tiles[gx][gy].occupant instanceof TankUnit) {
								this.hitList.addElement(this.map.tiles[gx][gy].occupant);
							}
							this.map.applyDamage(gx, gy, adjustedPower, this, this.state, this.owner);
						}
					} else {
						this.map.applyDamage(gx, gy, adjustedPower, this, this.state, this.owner);
					}

					// Because && binds tighter than ||, a tile with no wall gets a glow in every
					// case, while a tile whose wall has no baseType gets one only away from the
					// outer ring. An existing interactable is reused, its timer is set to 3 unless
					// it is -1, and any occupant starts particles.
					if (this.map.tiles[gx][gy].wall == null || this.map.tiles[gx][gy].wall.baseType == null && !(x <= -radius - this.rangeW + 1 || x >= radius || y <= -radius - this.rangeH + 1 || y >= radius)) {
						if ((glow = this.map.tiles[gx][gy].findInteractable(this.map)) == null) {
							glow = spawnAt(gx * 40 + 20, gy * 40 + 20, this.map, 3);
							this.map.effects.addElement(glow);
						}
						if (glow.lifeTimer != -1) {
							glow.lifeTimer = 3;
						}
						if (this.map.tiles[gx][gy].occupant != null) {
							this.map.tiles[gx][gy].occupant.initParticles();
						}
					}
				}
			}
		} else {
			// A centred blast keeps tiles with |x|+|y| at most radius+1 that lie inside the map.
			// With radius 2 it keeps (2,1) but skips (2,2).
			int baseX = this.posX / 40;
			int baseY = this.posY / 40;
			for (int x = -radius; x <= radius; ++x) {
				for (int y = -radius; y <= radius; ++y) {
					int gx = baseX + x;
					int gy = baseY + y;
					// The distance is the truncated Euclidean distance: (1,1) counts as 1 and
					// (2,1) counts as 2.
					adjustedPower = falloff(this.power, radius, (int) Math.sqrt(x * x + y * y));
					if (!(Math.abs(x) + Math.abs(y) <= radius + 1) || gx < 0 || gx >= this.map.mapColumns || gy < 0 || gy >= this.map.mapRows) {
						continue;
					}

					boolean hasObstacle = this.map.tiles[gx][gy].wall != null && this.map.tiles[gx][gy].wall.baseType != null
						|| this.map.tiles[gx][gy].occupant != null;

					if (hasObstacle) {
						if (this.hitList.indexOf(this.map.tiles[gx][gy].wall) == -1
							&& this.hitList.indexOf(this.map.tiles[gx][gy].occupant) == -1) {
							if (this.map.tiles[gx][gy].wall != null && this.map.tiles[gx][gy].wall.baseType != null
								&& (this.map.tiles[gx][gy].wall.baseType.width > 1 || this.map.tiles[gx][gy].wall.baseType.height > 1)) {
								this.hitList.addElement(this.map.tiles[gx][gy].wall);
							}
							if (this.map.tiles[gx][gy].occupant instanceof TankUnit) {
								this.hitList.addElement(this.map.tiles[gx][gy].occupant);
							}
							this.map.applyDamage(gx, gy, adjustedPower, this, this.state, this.owner);
						}
					} else {
						this.map.applyDamage(gx, gy, adjustedPower, this, this.state, this.owner);
					}
					if (this.map.tiles[gx][gy].wall == null || this.map.tiles[gx][gy].wall.baseType == null && (x > -radius && x < radius && y > -radius && y < radius)) {
						if ((glow = this.map.tiles[gx][gy].findInteractable(this.map)) == null) {
							glow = spawnAt(gx * 40 + 20, gy * 40 + 20, this.map, 3);
							this.map.effects.addElement(glow);
						}
						if (glow.lifeTimer != -1) {
							glow.lifeTimer = 3;
						}
						if (this.map.tiles[gx][gy].occupant != null) {
							this.map.tiles[gx][gy].occupant.initParticles();
						}
					}
				}
			}
			// The centre tile is marked with setObjectTile unless a wall with a baseType stands
			// there.
			if (this.map.tiles[baseX][baseY].wall == null || this.map.tiles[baseX][baseY].wall.baseType == null) {
				this.map.setObjectTile(baseX, baseY, 1026);
			}
		}
	}

	/**
	 * Quadratic falloff with integer division: power 75 and radius 2 give 75 at distance 0, 67 at
	 * 1 and 42 at 2. The result stays positive for positive power while the distance is at most
	 * the radius.
	 */
	private static int falloff(int power, int radius, int distance) {
		return power - power * distance * distance / ((radius + 1) * (radius + 1));
	}
}
