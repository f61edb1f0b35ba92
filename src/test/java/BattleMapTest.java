import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the battle's jobs, on mission 1027 (18x18, a wall at column 7, rows 2 to 5). */
public class BattleMapTest {
  @BeforeClass
  public static void startPhone() throws Exception {
    BattleScreenTest.startPhone();
  }

  @AfterClass
  public static void stopPhone() {
    BattleScreenTest.stopPhone();
  }

  private static BattleMap map() throws Exception {
    BattleScreenTest.start(3);
    return BattleScreenTest.map;
  }

  /** A straight step costs 4 AP and a diagonal one 6; a path goes round a wall once the wall is known. */
  @Test
  public void pathCosts() throws Exception {
    BattleMap map = map();
    map.toggles.healEnabled = false;
    Commander c = map.selectedUnit;
    // Each row holds the x step, the y step and the expected AP cost: straight north first, then a
    // diagonal.
    int[][] steps = {{0, -1, 4}, {1, -1, 6}};
    for (int i = 0; i < steps.length; i++) {
      int ap = c.movesLeft;
      c.pathPlan = map.findPath(c, c.tileX + steps[i][0], c.tileY + steps[i][1], false);
      c.tryMove();
      BattleScreenTest.settle();
      assertEquals(ap - steps[i][2], c.movesLeft);
    }
    // The map is revealed first, as paths go round only walls that are known.
    map.revealMap();
    PathNode round = PathNode.findPath(6, 3, 8, 3, false);
    int n = 0;
    for (PathNode p = round; p != null; p = p.parent) {
      assertFalse(p.posX == 7 && p.posY >= 2 && p.posY <= 5);
      n++;
    }
    // A straight path would be three nodes, (6,3), (7,3) and (8,3), so going round needs more.
    assertTrue(n > 3);
  }

  /**
   * The wall blocks the line of fire, the crate at (6, 7) lowers it, open ground does not; a cell is always covered from itself.
   * A shot from (3, 14) at the empty cell (3, 9) is stopped by the wall at (3, 10), one at the empty cell (3, 11) is not.
   */
  @Test
  public void lineOfSightAndCover() throws Exception {
    BattleMap map = map();
    Commander c = map.selectedUnit;
    // From (5,3) to (9,3) the line crosses the wall in column 7.
    assertEquals(0, c.computeCoverage((byte) 5, (byte) 3, (byte) 9, (byte) 3, c.attackRange));
    int open = c.computeCoverage((byte) 5, (byte) 8, (byte) 8, (byte) 8, c.attackRange);
    int behindCrate = c.computeCoverage((byte) 5, (byte) 7, (byte) 8, (byte) 7, c.attackRange);
    assertTrue(open != 0);
    assertTrue(behindCrate < open);
    // A cell seen from itself gives 3.
    assertEquals(3, c.computeCoverage((byte) 5, (byte) 7, (byte) 5, (byte) 7, c.attackRange));
    assertEquals(0.0, c.estimateHitChance((byte) 3, (byte) 9, (byte) 5, (byte) 5, false), 0.0);
    assertEquals(1.0, c.estimateHitChance((byte) 3, (byte) 11, (byte) 5, (byte) 5, false), 0.0);
  }

  /** A destroyed gate post takes down the gate in the cell below it (the structure table's gate row), in column 0 too. */
  @Test
  public void aDestroyedGatePostTakesDownItsGate() throws Exception {
    BattleMap map = map();
    Building post = new Building(8, 0, 5, map);
    Building gate = new Building(6, 0, 6, map);
    map.allTiles.addElement(post);
    map.allTiles.addElement(gate);
    // 1000 damage destroys the post in column 0, the left edge of the map; its gate is at (0,6).
    map.applyDamage(0, 5, 1000, map.selectedUnit, (byte) 0, map.selectedUnit);
    assertEquals(null, post.baseType);
    assertEquals(null, gate.baseType);
  }

  /** Armour takes the damage first (scaled by the damage type), the rest goes to the hit points. */
  @Test
  public void damageFormula() throws Exception {
    BattleMap map = map();
    Item e = (Item) map.buildings.elementAt(0);
    e.movePoints = 50;
    int hp = e.hitPoints;
    map.applyDamage(e.tileX, e.tileY, 30, map, (byte) 0, null);
    // 30 damage into 50 armour leaves 20 armour and costs no hit points.
    assertEquals(20, e.movePoints);
    assertEquals(hp, e.hitPoints);
    map.applyDamage(e.tileX, e.tileY, 30, map, (byte) 0, null);
    assertTrue(e.movePoints <= 0);
    // On the second hit the 20 armour left runs out, and the hit points drop by 9.
    assertEquals(hp - 9, e.hitPoints);
    e.movePoints = 50;
    map.applyDamage(e.tileX, e.tileY, 30, map, (byte) 1, null);
    // Damage type 1 takes 15 of the 30 from the armour, half of what type 0 takes.
    assertEquals(35, e.movePoints);
    assertEquals(hp - 9, e.hitPoints);
  }

  /** The commanders' coverage zones clear the fog in front of them; an enemy there is shown, one behind is not. */
  @Test
  public void visibility() throws Exception {
    BattleMap map = map();
    Commander c = map.selectedUnit;
    Tile seen = null;
    Tile hidden = null;
    for (int x = 0; x < map.mapColumns; x++) {
      for (int y = 0; y < map.mapRows; y++) {
        // The commander's own cell is left out, since a cell is always covered from itself.
        boolean inSight = c.getVisibility((byte) x, (byte) y) != 0 && c.computeCoverage(c.tileX, c.tileY, (byte) x, (byte) y, c.attackRange) != 0;
        if (inSight && (x != c.tileX || y != c.tileY)) {
          seen = map.tiles[x][y];
        }
        // The low two flag bits are the coverage level that Stack.flushWithLevel sets.
        if (c.getVisibility((byte) x, (byte) y) == 0 && map.tiles[x][y].flags >= 0 && (map.tiles[x][y].flags & 3) == 0) {
          hidden = map.tiles[x][y];
        }
      }
    }
    // Both tiles must have been found, or these lines throw.
    assertTrue((seen.flags & 3) != 0);
    assertTrue(seen.isVisible());
    assertFalse(hidden.isVisible());
    for (int i = 0; i < map.buildings.size(); i++) {
      Item e = (Item) map.buildings.elementAt(i);
      e.updateVisibility();
      assertEquals((map.tiles[e.tileX][e.tileY].flags & 3) != 0, e.isDone);
    }
  }
}
