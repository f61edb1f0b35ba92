/**
 * Holds battle interface and input switches, and decides whether the player may act now.
 * isPlayerTurn combines the flags with the board's queue and busy count, so board must be set
 * before it is called. beginPlayerTurn counts its calls, sets autoVictory once and resets actors'
 * rowLevel, then passes the call count to the AI script's block 14.
 */
final class Toggles {
   public boolean enabled;
   public boolean ready;
   public boolean showPath;
   public boolean enemyTurn;
   public boolean overlayShown;
   public boolean paused;
   public boolean showCursor;
   public boolean showLeft;
   public boolean showRight;
   public boolean showStats;
   public boolean inputAllowed;
   public boolean scrollEnabled;
   public boolean allowMapView = true;
   public boolean allowFaceCenter = true;
   public boolean allowStance = true;
   public boolean allowSecondary = true;
   public boolean allowReload = true;
   public boolean allowReveal = true;
   public boolean allowAttackMode = true;
   public boolean allowBarrage = true;
   public boolean allowCycleTarget = true;
   public boolean allowRotate = true;
   public boolean allowNextUnit = true;
   /**
    * Number of beginPlayerTurn calls; it sets the ten-call limit and is passed to the script.
    */
   private int updateCount;
   public boolean autoVictory = false;
   public BattleMap board;
   public boolean routable = true;
   public boolean healEnabled = true, enabledUi = true, allowAttack = true, allowEndTurn = true, allowMenu = true, allowSave = true, allowSkip = true;

   public Toggles() {
      ready = showPath = enabled = true;
      enemyTurn = overlayShown = false;
      paused = false;
      showLeft = showRight = showCursor = true;
      inputAllowed = showStats = true;
      scrollEnabled = true;
      updateCount = 0;
   }

   public final boolean isPlayerTurn() {
      // True only when input is open and there is no enemy turn, overlay or pause, the queue is
      // absent or empty, and nothing is busy.
      return enabled && ready && !enemyTurn && !overlayShown && !paused && (board.queue == null || board.queue.isEmpty()) && board.busyCount == 0;
   }

   public final void beginPlayerTurn(BattleMap level) {
      ++updateCount;
      if (!autoVictory) {
         // Counts actors whose state is neither 5 nor 17.
         int edgeCount = 0;
         int total = level.buildings.size();

         for(int i = 0; i != total; ++i) {
            Actor b = (Actor)level.buildings.elementAt(i);
            if (b.state != 5 && b.state != 17) {
               ++edgeCount;
            }
         }

         // after ten updates, or with fewer than three left, the row levels are reset once
         if (updateCount > 10 || edgeCount < 3) {
            autoVictory = true;
            total = level.buildings.size();

            for(int i = 0; i != total; ++i) {
               Actor tile = (Actor)level.buildings.elementAt(i);
               if (tile.rowLevel != 4 && tile.rowLevel != 2) {
                  tile.rowLevel = 0;
               }
            }
         }
      }

      ScriptRunner interp = level.aiController;
      int tick = updateCount;
      ScriptRunner inst = interp;
      // Runs only when the script runner is ready and has block 14. The first argument is set to
      // the call count, created as an int value when the argument stack is empty. blocks is
      // indexed by half the returned index, and blockIds by that index plus one.
      if (interp.ready) {
         int entryIdx;
         if ((entryIdx = inst.indexOfBlock(14)) != -1) {
            Stack args;
            if ((args = inst.blocks[entryIdx >>> 1]).isEmpty()) {
               args.add(Value.ofInt(0, tick));
            } else {
               ((Value)args.get(0)).setInt(tick);
            }

            inst.executeBlock(inst.blockIds[entryIdx + 1], args);
         }

      }
   }
}
