import java.util.Timer;
import java.util.TimerTask;

/**
 * Finishes a structure stage that dropped an explosion: once the explosion has played (10 frames
 * at the 40 ms frame period), the structure takes its next type, as Building.advance would have
 * done, so damage dealt meanwhile carries over to the new stage.
 */
final class CountdownTask extends TimerTask {
  private final BattleMap map;
  private final Actor board;
  private final Building building;
  private final StructureType next;
  private final BattleUnit source;
  private final Timer timer = new Timer();

  CountdownTask(BattleMap map, Actor board, Building building, StructureType next, BattleUnit source) {
    this.map = map;
    this.board = board;
    this.building = building;
    this.next = next;
    this.source = source;
    // 400 ms is the 10 explosion frames at 40 ms each.
    timer.schedule(this, 400L);
  }

  public void run() {
    // The timer serves this one run; cancelling it ends its thread.
    timer.cancel();
    // Once the battle is left, the building is not touched.
    if (map.disposed) {
      return;
    }
    Building b = building;
    b.baseType = next;
    // Adding instead of setting keeps the damage taken during the delay: progress -5 plus cost 30
    // gives 25.
    b.progress += next.cost;
    b.done = false;
    if (b.active) {
      boolean showHighlight = GameSettings.sfxOn && !b.displayType.playsSound && next.playsSound;
      b.displayType = next;
      if (showHighlight) {
        BattleScreen.instance.drawTileHighlight(b);
      }
    }
    // Damage beyond the new stage's cost finishes that stage at once.
    if (b.progress <= 0) {
      b.advance(board, source);
    }
  }
}
