/**
 * Runs an A* search over the shared tile grid and returns the route found as a chain of nodes
 * linked by parent. The search starts at the destination and expands toward the start. The
 * returned node sits on the start tile, and following parent leads step by step to the
 * destination. All search state is static: the open list is a singly linked list sorted by
 * priority, and the closed set is a 100-slot hash of chains. Both use the nextOpen link, so only
 * one search can run at a time, and init must supply the map first.
 */
final class PathNode {
	public int posX; // tile coords
	public int posY;
	/**
	 * Ordering key of the open list; the heuristic is weighted four times, so the search leans
	 * hard toward the goal, e.g. g 10 and h 5 give 10 + 20 = 30.
	 */
	private int priority;// f value, g + h*4
	/**
	 * Sum of step costs, 4 per orthogonal step and 6 per diagonal step; set in the constructor and
	 * later only lowered by relax.
	 */
	private int gCost; // cost from start
	/**
	 * Manhattan distance in tiles to the tile the search is heading for, fixed at construction
	 * since the position never changes.
	 */
	private int hCost; // cost to goal
	/**
	 * During the search, the node this one was expanded from; in a returned route, the next node
	 * toward the destination.
	 */
	public PathNode parent;
	/**
	 * Shared link: it chains the node in the sorted open list while it waits and in a closed-set
	 * bucket after it is expanded, so a node is in only one of these lists at a time.
	 */
	private PathNode nextOpen;
	/**
	 * Offset of this node from its parent: 1 is y-1, 5 is y+1, 7 is x-1, 3 is x+1, 8 is (x-1,
	 * y-1), 2 is (x+1, y-1), 6 is (x-1, y+1), 4 is (x+1, y+1); 0 means no step.
	 */
	public byte direction;
	
	static PathNode openHead;
	/**
	 * Closed set: 100 chains indexed by the hash in addToBucket.
	 */
	static PathNode[] buckets;
	/**
	 * Predecessor of the last node matched by findInOpen, or of the insertion point in
	 * insertSorted; consider reads it right after findInOpen, before insertSorted overwrites it.
	 */
	static PathNode prevOpen;
	static BattleMap level;
	/**
	 * Copied lazily from level on the first search after init.
	 */
	static Tile[][] tiles;

	/**
	 * g is the parent's cost plus dist, and h is measured to (goalX, goalY); with goal (0, 0),
	 * node (3, 2) reached by a diagonal (dist 6) from a parent with cost 4 gets g 10, h 5,
	 * priority 30.
	 */
	private PathNode(int posX, int posY, PathNode parent, int goalX, int goalY, PathNode nextOpen, int dist, byte direction) {
		this.posX = posX;
		this.posY = posY;
		this.parent = parent;
		gCost = (parent != null ? parent.gCost : 0) + dist;
		hCost = Math.abs(this.posX - goalX) + Math.abs(this.posY - goalY);
		this.direction = direction;
		priority = gCost + (hCost << 2);
		this.nextOpen = nextOpen;
	}

	// relax — if reaching this node through the given parent is cheaper, update it
	private boolean relax(PathNode parent, int dist, byte direction) {
		if (gCost > parent.gCost + dist) {
			gCost = parent.gCost + dist;
			priority = gCost + (hCost << 2);
			this.parent = parent;
			this.direction = direction;
			return true;
		}
		return false;
	}

	/**
	 * Clears nextOpen on this node and on every parent up the chain, so the returned route keeps
	 * no links into the search lists.
	 */
	private void unlinkPath() {
		PathNode node = this;
		while (true) {
			node.nextOpen = null;
			if (node.parent == null) {
				return;
			}
			node = node.parent;
		}
	}

	// check if this node and the rest of the path behind it are still walkable
	public final boolean canEnter() {
		if (!tiles[posX][posY].isWalkable()) {
			return false;
		}
		// Orthogonal steps and direction 0 need no corner check.
		switch (direction) {
		case 2:
			if (!tiles[posX][posY + 1].isOpen() || !tiles[posX - 1][posY].isOpen()) {
				return false;
			}
			break;
		case 4:
			if (!tiles[posX][posY - 1].isOpen() || !tiles[posX - 1][posY].isOpen()) {
				return false;
			}
			break;
		case 6:
			if (!tiles[posX][posY - 1].isOpen() || !tiles[posX + 1][posY].isOpen()) {
				return false;
			}
			break;
		case 8:
			if (!tiles[posX][posY + 1].isOpen() || !tiles[posX + 1][posY].isOpen()) {
				return false;
			}
			break;
		}
		if (parent != null && !parent.canEnter()) {
			return false;
		}
		return true;
	}

	/**
	 * Same walk as canEnter, but the movement flags are passed to canPlace for each tile and
	 * diagonal corners must be isClear.
	 */
	public final boolean canEnterWith(boolean noWalk, boolean noFly, boolean noSwim, boolean noRide) {
		if (!tiles[posX][posY].canPlace(noWalk, noFly, noSwim, noRide)) {
			return false;
		}
		switch (direction) {
		case 2:
			if (!tiles[posX][posY + 1].isClear() || !tiles[posX - 1][posY].isClear()) {
				return false;
			}
			break;
		case 4:
			if (!tiles[posX][posY - 1].isClear() || !tiles[posX - 1][posY].isClear()) {
				return false;
			}
			break;
		case 6:
			if (!tiles[posX][posY - 1].isClear() || !tiles[posX + 1][posY].isClear()) {
				return false;
			}
			break;
		case 8:
			if (!tiles[posX][posY + 1].isClear() || !tiles[posX + 1][posY].isClear()) {
				return false;
			}
			break;
		}
		if (parent != null && !parent.canEnterWith(noWalk, noFly, noSwim, noRide)) {
			return false;
		}
		return true;
	}

	/**
	 * Must run before any search because findPath reads level; tiles is reset to null so the next
	 * search loads the new map's grid.
	 */
	public static void init(BattleMap map) {
		buckets = new PathNode[100];
		level = map;
		tiles = null;
	}

	/**
	 * Each loop pops the cheapest node and closes it, then tries its eight neighbours; for each,
	 * it first checks whether the neighbour is the start tile, and if so it attaches the goal and
	 * returns, otherwise consider queues it. Returns null when the open list runs empty.
	 */
	public static PathNode findPath(int startX, int startY, int destX, int destY, boolean bothDiagonals) {
		if (tiles == null) {
			tiles = level.tiles;
		}
		// The goal node stands on the start tile with h 0; its own tile is never tested, only the
		// step into it.
		PathNode goal = new PathNode(startX, startY, null, startX, startY, null, 0, (byte) 0);
		// The search is seeded from the destination, whose tile is not checked either; h points
		// back at the start.
		openHead = new PathNode(destX, destY, null, startX, startY, null, 0, (byte) 0);
		while (openHead != null) {
			PathNode current;
			openHead = (current = openHead).nextOpen;
			// Closing current before its neighbours are tried makes consider skip it as a
			// neighbour.
			addToBucket(current);
			if (current.posX == goal.posX && current.posY - 1 == goal.posY) {
				goal.parent = current;
				goal.direction = 1;
				goal.unlinkPath();
				clearLists();
				return goal;
			}
			consider(current.posX, current.posY - 1, current, goal, (byte) 1, bothDiagonals);
			if (current.posX == goal.posX && current.posY + 1 == goal.posY) {
				goal.parent = current;
				goal.direction = 5;
				goal.unlinkPath();
				clearLists();
				return goal;
			}
			consider(current.posX, current.posY + 1, current, goal, (byte) 5, bothDiagonals);
			if (current.posX - 1 == goal.posX && current.posY == goal.posY) {
				goal.parent = current;
				goal.direction = 7;
				goal.unlinkPath();
				clearLists();
				return goal;
			}
			consider(current.posX - 1, current.posY, current, goal, (byte) 7, bothDiagonals);
			if (current.posX + 1 == goal.posX && current.posY == goal.posY) {
				goal.parent = current;
				goal.direction = 3;
				goal.unlinkPath();
				clearLists();
				return goal;
			}
			consider(current.posX + 1, current.posY, current, goal, (byte) 3, bothDiagonals);
			// A diagonal finish uses the same corner rule as consider: both corner tiles open, or,
			// with bothDiagonals, both tiles offering passage.
			if (current.posX - 1 == goal.posX && current.posY - 1 == goal.posY && (tiles[current.posX][current.posY - 1].isOpen() && tiles[current.posX - 1][current.posY].isOpen() || bothDiagonals && tiles[current.posX][current.posY - 1].hasPassage(true) && tiles[current.posX - 1][current.posY].hasPassage(true))) {
				goal.parent = current;
				goal.direction = 8;
				goal.unlinkPath();
				clearLists();
				return goal;
			}
			consider(current.posX - 1, current.posY - 1, current, goal, (byte) 8, bothDiagonals);
			if (current.posX + 1 == goal.posX && current.posY - 1 == goal.posY && (tiles[current.posX][current.posY - 1].isOpen() && tiles[current.posX + 1][current.posY].isOpen() || bothDiagonals && tiles[current.posX][current.posY - 1].hasPassage(true) && tiles[current.posX + 1][current.posY].hasPassage(true))) {
				goal.parent = current;
				goal.direction = 2;
				goal.unlinkPath();
				clearLists();
				return goal;
			}
			consider(current.posX + 1, current.posY - 1, current, goal, (byte) 2, bothDiagonals);
			if (current.posX - 1 == goal.posX && current.posY + 1 == goal.posY && (tiles[current.posX][current.posY + 1].isOpen() && tiles[current.posX - 1][current.posY].isOpen() || bothDiagonals && tiles[current.posX][current.posY + 1].hasPassage(true) && tiles[current.posX - 1][current.posY].hasPassage(true))) {
				goal.parent = current;
				goal.direction = 6;
				goal.unlinkPath();
				clearLists();
				return goal;
			}
			consider(current.posX - 1, current.posY + 1, current, goal, (byte) 6, bothDiagonals);
			if (current.posX + 1 == goal.posX && current.posY + 1 == goal.posY && (tiles[current.posX][current.posY + 1].isOpen() && tiles[current.posX + 1][current.posY].isOpen() || bothDiagonals && tiles[current.posX][current.posY + 1].hasPassage(true) && tiles[current.posX + 1][current.posY].hasPassage(true))) {
				goal.parent = current;
				goal.direction = 4;
				goal.unlinkPath();
				clearLists();
				return goal;
			}
			consider(current.posX + 1, current.posY + 1, current, goal, (byte) 4, bothDiagonals);
			// Cleared after the first expansion, so the looser hasPassage corner rule applies only
			// to steps out of the destination tile.
			bothDiagonals = false;
		}
		clearLists();
		return null;
	}

	/**
	 * Same search as findPath, but each tile must pass canPlace with the movement flags, and
	 * diagonal corners use isClear or hasPassage(false).
	 */
	public static PathNode findPathWithFlags(int startX, int startY, int destX, int destY, boolean bothDiagonals, boolean noWalk, boolean noFly, boolean noSwim, boolean noRide) {
		if (tiles == null) {
			tiles = level.tiles;
		}
		PathNode goal = new PathNode(startX, startY, null, startX, startY, null, 0, (byte) 0);
		openHead = new PathNode(destX, destY, null, startX, startY, null, 0, (byte) 0);
		while (openHead != null) {
			PathNode current;
			openHead = (current = openHead).nextOpen;
			addToBucket(current);
			if (current.posX == goal.posX && current.posY - 1 == goal.posY) {
				goal.parent = current;
				goal.direction = 1;
				goal.unlinkPath();
				clearLists();
				return goal;
			}
			considerWithFlags(current.posX, current.posY - 1, current, goal, (byte) 1, bothDiagonals, noWalk, noFly, noSwim, noRide);
			if (current.posX == goal.posX && current.posY + 1 == goal.posY) {
				goal.parent = current;
				goal.direction = 5;
				goal.unlinkPath();
				clearLists();
				return goal;
			}
			considerWithFlags(current.posX, current.posY + 1, current, goal, (byte) 5, bothDiagonals, noWalk, noFly, noSwim, noRide);
			if (current.posX - 1 == goal.posX && current.posY == goal.posY) {
				goal.parent = current;
				goal.direction = 7;
				goal.unlinkPath();
				clearLists();
				return goal;
			}
			considerWithFlags(current.posX - 1, current.posY, current, goal, (byte) 7, bothDiagonals, noWalk, noFly, noSwim, noRide);
			if (current.posX + 1 == goal.posX && current.posY == goal.posY) {
				goal.parent = current;
				goal.direction = 3;
				goal.unlinkPath();
				clearLists();
				return goal;
			}
			considerWithFlags(current.posX + 1, current.posY, current, goal, (byte) 3, bothDiagonals, noWalk, noFly, noSwim, noRide);
			if (current.posX - 1 == goal.posX && current.posY - 1 == goal.posY && (tiles[current.posX][current.posY - 1].isClear() && tiles[current.posX - 1][current.posY].isClear() || bothDiagonals && tiles[current.posX][current.posY - 1].hasPassage(false) && tiles[current.posX - 1][current.posY].hasPassage(false))) {
				goal.parent = current;
				goal.direction = 8;
				goal.unlinkPath();
				clearLists();
				return goal;
			}
			considerWithFlags(current.posX - 1, current.posY - 1, current, goal, (byte) 8, bothDiagonals, noWalk, noFly, noSwim, noRide);
			if (current.posX + 1 == goal.posX && current.posY - 1 == goal.posY && (tiles[current.posX][current.posY - 1].isClear() && tiles[current.posX + 1][current.posY].isClear() || bothDiagonals && tiles[current.posX][current.posY - 1].hasPassage(false) && tiles[current.posX + 1][current.posY].hasPassage(false))) {
				goal.parent = current;
				goal.direction = 2;
				goal.unlinkPath();
				clearLists();
				return goal;
			}
			considerWithFlags(current.posX + 1, current.posY - 1, current, goal, (byte) 2, bothDiagonals, noWalk, noFly, noSwim, noRide);
			if (current.posX - 1 == goal.posX && current.posY + 1 == goal.posY && (tiles[current.posX][current.posY + 1].isClear() && tiles[current.posX - 1][current.posY].isClear() || bothDiagonals && tiles[current.posX][current.posY + 1].hasPassage(false) && tiles[current.posX - 1][current.posY].hasPassage(false))) {
				goal.parent = current;
				goal.direction = 6;
				goal.unlinkPath();
				clearLists();
				return goal;
			}
			considerWithFlags(current.posX - 1, current.posY + 1, current, goal, (byte) 6, bothDiagonals, noWalk, noFly, noSwim, noRide);
			if (current.posX + 1 == goal.posX && current.posY + 1 == goal.posY && (tiles[current.posX][current.posY + 1].isClear() && tiles[current.posX + 1][current.posY].isClear() || bothDiagonals && tiles[current.posX][current.posY + 1].hasPassage(false) && tiles[current.posX + 1][current.posY].hasPassage(false))) {
				goal.parent = current;
				goal.direction = 4;
				goal.unlinkPath();
				clearLists();
				return goal;
			}
			considerWithFlags(current.posX + 1, current.posY + 1, current, goal, (byte) 4, bothDiagonals, noWalk, noFly, noSwim, noRide);
			bothDiagonals = false;
		}
		clearLists();
		return null;
	}

	/**
	 * Walks the open list and each bucket chain and nulls the nextOpen links it reaches, then
	 * empties all 100 buckets so the next search starts with an empty closed set.
	 */
	private static void clearLists() {
		if (openHead != null) {
			PathNode head = openHead;
			while (head != null) {
				PathNode node = head;
				head = head.nextOpen;
				node.nextOpen = null;
			}
		}
		for (int i = 0; i < 100; i++) {
			if (buckets[i] != null) {
				PathNode node = buckets[i];
				while (node != null) {
					PathNode next = node;
					node = node.nextOpen;
					next.nextOpen = null;
				}
			}
			buckets[i] = null;
		}
	}

	// closed set, hashed by position
	private static void addToBucket(PathNode item) {
		// + binds tighter than <<, so the hash is ((posX + posY) * 32) % 100; e.g. (3, 4) gives
		// 224 % 100 = 24. Tiles with equal x + y always share a bucket.
		int hash = (item.posX + item.posY << 5) % 100;
		item.nextOpen = buckets[hash];
		buckets[hash] = item;
	}

	/**
	 * Rejects neighbours that are out of bounds, not walkable or already closed. The step costs 4
	 * straight or 6 diagonal, and a diagonal also needs its corner tiles. A new position is
	 * inserted in priority order; a position already open is relaxed and moved forward if the new
	 * route is cheaper.
	 */
	private static void consider(int x, int y, PathNode parent, PathNode goal, byte direction, boolean bothDiagonals) {
		if (isOutOfBounds(x, y) || !tiles[x][y].isWalkable() || findInBucket(x, y) != null) {
			return;
		}
		int dist = 4;
		switch (direction) {
		case 1:
		case 3:
		case 5:
		case 7:
			break;
		case 2:
			// For direction 2 the parent is at (x-1, y+1), so this bounds check also covers the
			// corner tiles (x, y+1) and (x-1, y) read next.
			if (isOutOfBounds(x - 1, y + 1) || !(tiles[x][y + 1].isOpen() && tiles[x - 1][y].isOpen() || bothDiagonals && tiles[x][y + 1].hasPassage(true) && tiles[x - 1][y].hasPassage(true))) {
				return;
			}
			dist += 2;
			break;
		case 4:
			if (isOutOfBounds(x - 1, y - 1) || !(tiles[x][y - 1].isOpen() && tiles[x - 1][y].isOpen() || bothDiagonals && tiles[x][y - 1].hasPassage(true) && tiles[x - 1][y].hasPassage(true))) {
				return;
			}
			dist += 2;
			break;
		case 6:
			if (isOutOfBounds(x + 1, y - 1) || !(tiles[x][y - 1].isOpen() && tiles[x + 1][y].isOpen() || bothDiagonals && tiles[x][y - 1].hasPassage(true) && tiles[x + 1][y].hasPassage(true))) {
				return;
			}
			dist += 2;
			break;
		case 8:
			if (isOutOfBounds(x + 1, y + 1) || !(tiles[x][y + 1].isOpen() && tiles[x + 1][y].isOpen() || bothDiagonals && tiles[x][y + 1].hasPassage(true) && tiles[x + 1][y].hasPassage(true))) {
				return;
			}
			dist += 2;
			break;
		// Any other direction code rejects the neighbour.
		default:
			return;
		}
		PathNode existing;
		if ((existing = findInOpen(x, y)) == null) {
			insertSorted(new PathNode(x, y, parent, goal.posX, goal.posY, openHead, dist, direction));
		} else if (existing.relax(parent, dist, direction) && prevOpen != null) {
			prevOpen.nextOpen = existing.nextOpen;
			insertSorted(existing);
		}
	}

	/**
	 * Mirrors consider, with canPlace and the flags for the tile and isClear or hasPassage(false)
	 * for diagonal corners.
	 */
	private static void considerWithFlags(int x, int y, PathNode parent, PathNode goal, byte direction, boolean bothDiagonals, boolean noWalk, boolean noFly, boolean noSwim, boolean noRide) {
		if (isOutOfBounds(x, y) || !tiles[x][y].canPlace(noWalk, noFly, noSwim, noRide) || findInBucket(x, y) != null) {
			return;
		}
		int dist = 4;
		switch (direction) {
		case 1:
		case 3:
		case 5:
		case 7:
			break;
		case 2:
			if (isOutOfBounds(x - 1, y + 1) || !(tiles[x][y + 1].isClear() && tiles[x - 1][y].isClear() || bothDiagonals && tiles[x][y + 1].hasPassage(false) && tiles[x - 1][y].hasPassage(false))) {
				return;
			}
			dist += 2;
			break;
		case 4:
			if (isOutOfBounds(x - 1, y - 1) || !(tiles[x][y - 1].isClear() && tiles[x - 1][y].isClear() || bothDiagonals && tiles[x][y - 1].hasPassage(false) && tiles[x - 1][y].hasPassage(false))) {
				return;
			}
			dist += 2;
			break;
		case 6:
			if (isOutOfBounds(x + 1, y - 1) || !(tiles[x][y - 1].isClear() && tiles[x + 1][y].isClear() || bothDiagonals && tiles[x][y - 1].hasPassage(false) && tiles[x + 1][y].hasPassage(false))) {
				return;
			}
			dist += 2;
			break;
		case 8:
			if (isOutOfBounds(x + 1, y + 1) || !(tiles[x][y + 1].isClear() && tiles[x + 1][y].isClear() || bothDiagonals && tiles[x][y + 1].hasPassage(false) && tiles[x + 1][y].hasPassage(false))) {
				return;
			}
			dist += 2;
			break;
		default:
			return;
		}
		PathNode existing;
		if ((existing = findInOpen(x, y)) == null) {
			insertSorted(new PathNode(x, y, parent, goal.posX, goal.posY, openHead, dist, direction));
		} else if (existing.relax(parent, dist, direction) && prevOpen != null) {
			prevOpen.nextOpen = existing.nextOpen;
			insertSorted(existing);
		}
	}

	private static boolean isOutOfBounds(int x, int y) {
		// The grid is indexed tiles[x][y], with x below mapColumns and y below mapRows.
		return x < 0 || x >= level.mapColumns || y < 0 || y >= level.mapRows;
	}

	/**
	 * Linear scan that stops at the first node whose priority is not lower, so a node goes ahead
	 * of equal-priority nodes and the newest of a tie is expanded first.
	 */
	private static void insertSorted(PathNode node) {
		PathNode cur = openHead;
		prevOpen = null;
		while (cur != null && cur.priority < node.priority) {
			prevOpen = cur;
			cur = cur.nextOpen;
		}
		node.nextOpen = cur;
		if (prevOpen != null) {
			prevOpen.nextOpen = node;
		} else {
			openHead = node;
		}
	}

	/**
	 * Uses the same hash as addToBucket; returns null when the position has not been closed.
	 */
	private static PathNode findInBucket(int x, int y) {
		PathNode n;
		for (n = buckets[(x + y << 5) % 100]; n != null && (n.posX != x || n.posY != y); n = n.nextOpen) {
		}
		return n;
	}

	/**
	 * Linear scan that leaves prevOpen on the node before the match, or null when the match is the
	 * head or nothing matches.
	 */
	private static PathNode findInOpen(int x, int y) {
		PathNode cur = openHead;
		prevOpen = null;
		while (cur != null && (cur.posX != x || cur.posY != y)) {
			prevOpen = cur;
			cur = cur.nextOpen;
		}
		return cur;
	}

	// collect eligible units and order them greedily by nearest neighbour, starting from position
	public static BattleUnit[] sortByDistance(int x, int y, BattleMap level) {
		BattleUnit[] units = new BattleUnit[level.buildings.size()];
		int count = 0;
		int size = level.buildings.size();
		for (int idx = 0; idx != size; idx++) {
			// Any element that is not an Item is cast to TankUnit.
			if (level.buildings.elementAt(idx) instanceof Item) {
				Item item;
				// Kept only when done and in a state other than 4, 5 or 17; items of kind 32 must
				// also be revealed.
				if ((item = (Item) level.buildings.elementAt(idx)).isDone && item.state != 4 && item.state != 5 && item.state != 17 && (item.kind != 32 || item.revealed)) {
					units[count++] = item;
				}
			} else {
				TankUnit tank;
				if ((tank = (TankUnit) level.buildings.elementAt(idx)).isDone && tank.state != 4 && tank.state != 5 && tank.state != 17) {
					units[count++] = tank;
				}
			}
		}
		if (count == 0) {
			return null;
		}
		int nearest = -1;
		int bestDist = Integer.MAX_VALUE;
		for (int j = 0; j != count; j++) {
			int ux = units[j].tileX * 40 + 20;
			int uy = units[j].tileY * 40 + 20;
			int dist;
			// The distance is truncated to int, and <= lets the last of several equally near units
			// win.
			if ((dist = (int) Math.sqrt((ux - x) * (ux - x) + (uy - y) * (uy - y))) <= bestDist) {
				nearest = j;
				bestDist = dist;
			}
		}
		BattleUnit first = units[nearest];
		units[nearest] = units[0];
		units[0] = first;
		// Each pass picks, from the unplaced units at j and after, the one nearest the unit placed
		// last and swaps it into j; the loop stops before count - 1 because the final slot holds
		// the only unit left.
		for (int j = 1; j < count - 1; j++) {
			int px = units[j - 1].tileX * 40 + 20;
			int py = units[j - 1].tileY * 40 + 20;
			int pick = -1;
			int pickDist = Integer.MAX_VALUE;
			for (int k = j; k < count; k++) {
				int cx = units[k].tileX * 40 + 20;
				int cy = units[k].tileY * 40 + 20;
				int d;
				if ((d = (int) Math.sqrt((px - cx) * (px - cx) + (py - cy) * (py - cy))) <= pickDist) {
					pick = k;
					pickDist = d;
				}
			}
			BattleUnit swap = units[pick];
			units[pick] = units[j];
			units[j] = swap;
		}
		BattleUnit[] sorted = new BattleUnit[count];
		System.arraycopy(units, 0, sorted, 0, count);
		return sorted;
	}
}
