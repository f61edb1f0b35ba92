/**
 * Equipment detail: the power, speed and skill bars of its stats and its three unit slots. A slot
 * opens ContractScreen command 4, 5 or 6 (the list of candidates for that slot). With step 1 one
 * level-up is to be spent: fire on a bar raises that stat and the level, and the back key then
 * lets ContractScreen go on with the next level-up (command 18). With step 0 the left soft key
 * discards the equipment into the archive.
 */
public final class UpgradeScreen extends ActorScreen {
  /** 1 while a level-up is to be spent, 0 afterwards. */
  public int step;
  /** Dispatched when the screen is left; may be null. */
  private final EventNode owner;
  private final Equipment item;
  /** Whether the screen was opened for a level-up. */
  private boolean levelUp;

  public UpgradeScreen(EventNode owner, Equipment item) {
    super(36);
    this.owner = owner;
    this.item = item;
    caption = item.label;
    columns = 3;
  }

  public void enter() {
    super.enter();
    // Kept apart from step, which drops to 0 once the raise is spent, while the back key must
    // still go on with the level-up.
    levelUp = step == 1;
    // Selects the equipment in GameState, which the slot commands of ContractScreen read.
    GameState.instance.onCommandData((byte) 10, item);
    for (byte k = 0; k < 3; k++) {
      addChild(new SegmentBar(k, item.stats, k));
    }
    for (int i = 0; i < 3; i++) {
      addChild(new ItemView(new EventNode(ContractScreen.instance, (byte) (4 + i)), item, i, (byte) (3 + i)));
    }
    pack();
  }

  public void onCommand(byte command) {
  }

  public void onCommandData(byte command, Object data) {
    if (data == null) {
      onCommand(command);
    }
  }

  public boolean handleKey(int key) {
    switch (key) {
      case 1:
        if (focus instanceof SegmentBar) {
          // With step 0, fire on a bar is swallowed and changes nothing.
          if (step == 1 && focus.handleAction(1)) {
            // The raise is kept: the bar no longer undoes it when the focus leaves.
            SegmentBar bar = (SegmentBar) focus;
            bar.maxLevel = bar.level;
            step = 0;
          }
          return true;
        }
        break;
      case 4096:
        // During a level-up this key falls through to the base handling.
        if (!levelUp) {
          GameState.instance.onCommandData((byte) 6, item);
          GameCanvas.instance.onCommand((byte) 0);
          return true;
        }
        break;
      case 8192:
        GameCanvas.instance.onCommand((byte) 0);
        if (owner != null) {
          owner.dispatch();
        }
        // Goes on even when the level-up was not spent, since only levelUp is checked.
        if (levelUp) {
          ContractScreen.instance.onCommand((byte) 18);
        }
        return true;
    }
    return super.handleKey(key);
  }
}
