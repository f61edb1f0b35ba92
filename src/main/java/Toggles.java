final class Toggles {
   public boolean enabled;
   public boolean ready;
   public boolean drawn;
   public boolean blocked;
   public boolean hidden;
   public boolean locked;
   public boolean showHints;
   public boolean showLabels;
   public boolean showIcons;
   public boolean showGrid;
   public boolean showBorders;
   public boolean muted;
   public boolean soundOn = true;
   public boolean musicOn = true;
   public boolean vibrateOn = true;
   public boolean animate = true;
   public boolean smooth = true;
   public boolean shadows = true;
   public boolean tooltips = true;
   public boolean autoSave = true;
   public boolean autoScroll = true;
   public boolean wrapText = true;
   public boolean confirmExit = true;
   private int updateCount;
   public boolean dirty = false;
   public Board board;
   public boolean showStatus = true;

   public Toggles() {
      ready = drawn = enabled = true;
      blocked = hidden = false;
      locked = false;
      showLabels = showIcons = showHints = true;
      showBorders = showGrid = true;
      muted = true;
      updateCount = 0;
   }

   public final boolean isIdle() {
      // Idle also requires an empty queue and no busy work on the board, so board must be set
      // before this is called.
      return enabled && ready && !blocked && !hidden && !locked && (board.queue == null || board.queue.isEmpty()) && board.busyCount == 0;
   }

   public final void update(BattleMap level) {
      ++updateCount;
      if (!dirty) {
         int edgeCount = 0;
         int total = level.buildings.size();

         for(int i = 0; i != total; ++i) {
            Actor b = (Actor)level.buildings.elementAt(i);
            // Buildings in states 5 and 17 are not counted.
            if (b.state != 5 && b.state != 17) {
               ++edgeCount;
            }
         }

         // after ten updates, or with fewer than three left, the row levels are reset once
         if (updateCount > 10 || edgeCount < 3) {
            dirty = true;
            total = level.buildings.size();

            for(int i = 0; i != total; ++i) {
               Actor tile = (Actor)level.buildings.elementAt(i);
               // Rows at levels 4 and 2 keep their level.
               if (tile.rowLevel != 4 && tile.rowLevel != 2) {
                  tile.rowLevel = 0;
               }
            }
         }
      }

      ScriptInterpreter interp = level.aiController;
      int tick = updateCount;
      ScriptInterpreter inst = interp;
      if (interp.ready) {
         int entryIdx;
         // The tick count is passed to the script through the block's first argument. The argument
         // is created once and then updated in place.
         if ((entryIdx = inst.findVariable(14)) != -1) {
            ArgList args;
            if ((args = inst.blocks[entryIdx >>> 1]).isEmpty()) {
               args.push(ScriptValue.create(0, tick));
            } else {
               ((ScriptValue)args.get(0)).setValue(tick);
            }

            inst.executeBlock(inst.blockIds[entryIdx + 1], args);
         }

      }
   }
}
