/*
 * Models a structure on the battle map, anchored at its bottom-right cell, whose footprint spans
 * width columns to the left and height rows up. The constructor claims the footprint tiles, draw
 * reveals and paints them each frame, and advance steps the structure along its chain of types,
 * spreading to linked neighbours listed in the level table and dropping items. Two type fields
 * split the work: baseType changes at once during advance, while displayType, which draws and
 * sizes the footprint, follows it only when the building is active or when updateType runs. After
 * remove, map and both types are null and the object cannot be used again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Building {
   public int cellX;
   public int cellY;
   /**
    * Strength left in the current stage; it starts at the first type's cost, and advance adds each
    * new chained stage's cost to it.
    */
   public int progress;
   /**
    * Type the game logic acts on; advance moves it along the chain, and sets it null once the last
    * stage is gone.
    */
   public StructureType baseType;
   /**
    * Type used for drawing and for the footprint size; it catches up with baseType in advance
    * (only when active) or in updateType, and it is null after remove.
    */
   public StructureType displayType;
   /**
    * Set once in the constructor from Midlet.randomInt, with bounds 0 and half of the map's
    * retryThreshold.
    */
   public int sightRadius;
   /**
    * Set at the start of an advance step, so a recursive advance that reaches this building again
    * through a neighbour returns at once instead of looping; cleared only when a new chained stage
    * is taken.
    */
   public boolean done;
   /**
    * Latches true on the first frame any footprint tile is visible; after the constructor nothing
    * here clears it.
    */
   public boolean seen;
   /**
    * Recomputed by every draw: true when any footprint tile has a nonzero value in its low two
    * flag bits. It decides whether advance applies a type change or removal at once or leaves it
    * to updateType.
    */
   public boolean active;
   BattleMap map;
   /** Actor that holds the structure (set by the level script); null when neutral. */
   public Actor owner;
   /** Progress of a capture under way (level script); 0 when none. */
   public int captureProgress;

   /**
    * Precondition: typeId must match one of the map's levelRegions, because a missing id leaves
    * baseType null and reading its cost fails. The whole footprint must also lie inside map.tiles.
    */
   public Building(int typeId, int cx, int cy, BattleMap m) {
      map = m;
      baseType = findTypeById(typeId);
      displayType = baseType;
      cellX = cx;
      cellY = cy;
      progress = baseType.cost;
      active = false;
      seen = false;
      int sx = cellX - displayType.width + 1;
      int ex = cellX;
      int sy = cellY - displayType.height + 1;
      int ey = cellY;

      // Each footprint tile points back to this building through its wall field; remove clears
      // these links.
      for(int x = sx; x <= ex; ++x) {
         for(int y = sy; y <= ey; ++y) {
            map.tiles[x][y].wall = this;
         }
      }

      sightRadius = Midlet.randomInt(0, map.retryThreshold >> 1);
   }

   /**
    * Updates seen and active from the footprint tiles before choosing images, so the image choice
    * reflects this frame, then draws each part relative to the screen offset (ox, oy).
    */
   public final void draw(Graphics g, int ox, int oy) {
      int sx = cellX - displayType.width + 1;
      int sy = cellY - displayType.height + 1;
      int ex = cellX;
      int ey = cellY;
      active = false;
      // Read before seen is updated, so the highlight plays only on the frame the structure is
      // first seen, and only with sound effects on.
      boolean showHighlight = GameSettings.sfxOn && !seen;

      for(int x = sx; x <= ex; ++x) {
         for(int y = sy; y <= ey; ++y) {
            if (map.tiles[x][y].isVisible()) {
               seen = true;
            }

            if ((byte)(map.tiles[x][y].flags & 3) > 0) {
               active = true;
            }
         }
      }

      // Once the structure is seen, every footprint tile is made visible and marked dirty, so a
      // partly revealed structure shows whole.
      if (seen) {
         if (showHighlight) {
            BattleScreen.instance.drawTileHighlight(this);
         }

         // Preview selects the alpha image sets. It turns on when hints are enabled and the
         // hovered cell is inside the footprint, or else when checkAdjacent finds the hovered cell
         // or a Commander in front.
         boolean showPreview = false;

         int px;
         for(px = sx; px <= ex; ++px) {
            for(int py = sy; py <= ey; ++py) {
               if (px == map.hoverColumn && py == map.hoverRow) {
                  showPreview = GameSettings.hintsEnabled;
               }

               if (!map.tiles[px][py].isVisible()) {
                  map.tiles[px][py].setVisible();
                  map.markDirty(px, py);
               }
            }
         }

         if (!showPreview && GameSettings.hintsEnabled) {
            showPreview = checkAdjacent(sx, sy, showPreview);
         }

         // Parts are placed relative to the anchor tile's screen position, shifted 10 pixels down.
         px = ox + map.tiles[cellX][cellY].screenX;
         int py = oy + map.tiles[cellX][cellY].screenY + 10;

         for(int i = 0; i < displayType.partCount; ++i) {
            // only parts that overlap the screen are drawn
            if (px + displayType.partW[i] + displayType.partOffsetX[i] > 0 && px + displayType.partOffsetX[i] < map.screenWidth && py + displayType.partH[i] + displayType.partOffsetY[i] > 0 && py + displayType.partOffsetY[i] < map.screenHeight) {
               Image[] images;
               // After the tutorial, image sets 1, 3 and 30 draw at full strength; other parts
               // choose alpha or solid and full or dim images by preview and active. Before the
               // tutorial is done there is no dimming.
               if (GameSettings.tutorialDone) {
                  if (displayType.partImage[i] == 3 || displayType.partImage[i] == 1 || displayType.partImage[i] == 30) {
                     images = map.unitImages;
                  } else if (showPreview) {
                     images = active ? map.alphaUnitImages : map.dimAlphaUnitImages;
                  } else {
                     images = active ? map.unitImages : map.dimUnitImages;
                  }
               } else {
                  images = showPreview ? map.alphaUnitImages : map.unitImages;
               }

               // A part whose draw throws is skipped, and the remaining parts still draw.
               try {
                  g.drawRegion(images[displayType.partImage[i]], displayType.partSrcX[i], displayType.partSrcY[i], displayType.partW[i], displayType.partH[i], displayType.partTransform[i], px + displayType.partOffsetX[i], py + displayType.partOffsetY[i], 0);
               } catch (Exception ignored) {
               }
            }
         }
      }

   }

   // checks the cells in front of the building, by its shape, for the hovered cell or a commander
   private boolean checkAdjacent(int sx, int sy, boolean showPreview) {
      int i;
      int dx;
      // Every checked cell lies above and to the left of the footprint's top-left cell (sx, sy),
      // and guards such as sx > i keep tile indices at zero or more. Loops stop once showPreview
      // is true, and a true incoming value short-circuits each test.
      switch(displayType.shape) {
      case 1:
         // Shape 1 walks the diagonal up-left of the corner, up to four cells. With sx = 5 and sy
         // = 2 it checks (4,1) and (3,0); then sy > 2 fails and the last two steps are skipped.
         for(i = 0; i < 4 && !showPreview; ++i) {
            if (sx > i && sy > i) {
               showPreview = showPreview || sx - 1 - i == map.hoverColumn && sy - 1 - i == map.hoverRow || map.tiles[sx - 1 - i][sy - 1 - i].occupant instanceof Commander;
            }
         }
         break;
      case 2:
         if (sx > 0 && sy > 0) {
            showPreview = showPreview || sx - 1 == map.hoverColumn && sy - 1 == map.hoverRow || map.tiles[sx - 1][sy - 1].occupant instanceof Commander;
         }
         break;
      case 3:
         if (sx > 0) {
            showPreview = showPreview || sx - 1 == map.hoverColumn && sy == map.hoverRow || map.tiles[sx - 1][sy].occupant instanceof Commander;
         }

         if (sy > 0) {
            showPreview = showPreview || sx == map.hoverColumn && sy - 1 == map.hoverRow || map.tiles[sx][sy - 1].occupant instanceof Commander;
         }

         // Besides the two cells touching the corner, shape 3 scans the 3x3 block that ends just
         // above and to the left of (sx, sy), skipping negative indices.
         for(i = sx - 3; i < sx && !showPreview; ++i) {
            for(dx = sy - 3; dx < sy && !showPreview; ++dx) {
               if (i >= 0 && dx >= 0) {
                  showPreview = showPreview || i == map.hoverColumn && dx == map.hoverRow || map.tiles[i][dx].occupant instanceof Commander;
               }
            }
         }
         break;
      case 4:
         if (sx > 0 && sy > 0) {
            showPreview = showPreview || sx - 1 == map.hoverColumn && sy - 1 == map.hoverRow || map.tiles[sx - 1][sy - 1].occupant instanceof Commander;
         }

         if (sx > 1 && sy > 1) {
            showPreview = showPreview || sx - 2 == map.hoverColumn && sy - 2 == map.hoverRow || map.tiles[sx - 2][sy - 2].occupant instanceof Commander;
         }
         break;
      case 5:
         // Shape 5 checks three short diagonals: one starting left of the corner cell, the corner
         // diagonal itself, and one starting above the corner cell.
         for(i = 0; i < 3 && !showPreview; ++i) {
            if (sx > i && sy >= i) {
               showPreview = showPreview || sx - 1 - i == map.hoverColumn && sy - i == map.hoverRow || map.tiles[sx - 1 - i][sy - i].occupant instanceof Commander;
            }
         }

         for(i = 0; i < 4 && !showPreview; ++i) {
            if (sx > i && sy > i) {
               showPreview = showPreview || sx - 1 - i == map.hoverColumn && sy - 1 - i == map.hoverRow || map.tiles[sx - 1 - i][sy - 1 - i].occupant instanceof Commander;
            }
         }

         for(i = 0; i < 3 && !showPreview; ++i) {
            if (sx >= i && sy > i) {
               showPreview = showPreview || sx - i == map.hoverColumn && sy - 1 - i == map.hoverRow || map.tiles[sx - i][sy - 1 - i].occupant instanceof Commander;
            }
         }
         break;
      case 6:
         for(i = 0; i < 2 && !showPreview; ++i) {
            if (sx > i && sy > i) {
               showPreview = showPreview || sx - 1 - i == map.hoverColumn && sy - 1 - i == map.hoverRow || map.tiles[sx - 1 - i][sy - 1 - i].occupant instanceof Commander;
            }
         }

         for(i = 0; i < 2 && !showPreview; ++i) {
            if (sx >= i && sy > i) {
               showPreview = showPreview || sx - i == map.hoverColumn && sy - 1 - i == map.hoverRow || map.tiles[sx - i][sy - 1 - i].occupant instanceof Commander;
            }
         }
         break;
      case 7:
         // Shape 7 checks five parallel diagonals: the corner diagonal out to six cells, and two
         // on each side that start farther out (from i = 2).
         for(i = 2; i < 5 && !showPreview; ++i) {
            if (sx > i + 1 && sy >= i) {
               showPreview = showPreview || sx - 2 - i == map.hoverColumn && sy - i == map.hoverRow || map.tiles[sx - 2 - i][sy - i].occupant instanceof Commander;
            }
         }

         for(i = 2; i < 7 && !showPreview; ++i) {
            if (sx > i && sy >= i) {
               showPreview = showPreview || sx - 1 - i == map.hoverColumn && sy - i == map.hoverRow || map.tiles[sx - 1 - i][sy - i].occupant instanceof Commander;
            }
         }

         for(i = 0; i < 6 && !showPreview; ++i) {
            if (sx > i && sy > i) {
               showPreview = showPreview || sx - 1 - i == map.hoverColumn && sy - 1 - i == map.hoverRow || map.tiles[sx - 1 - i][sy - 1 - i].occupant instanceof Commander;
            }
         }

         for(i = 2; i < 6 && !showPreview; ++i) {
            if (sx >= i && sy > i) {
               showPreview = showPreview || sx - i == map.hoverColumn && sy - 1 - i == map.hoverRow || map.tiles[sx - i][sy - 1 - i].occupant instanceof Commander;
            }
         }

         for(i = 2; i < 5 && !showPreview; ++i) {
            if (sx >= i && sy > i + 1) {
               showPreview = showPreview || sx - i == map.hoverColumn && sy - 2 - i == map.hoverRow || map.tiles[sx - i][sy - 2 - i].occupant instanceof Commander;
            }
         }
         break;
      default:
         // Default shape: the whole column left of the footprint, the whole row above it and the
         // corner cell. Hover comparisons need no bound, while tile reads are guarded by sx > 0 or
         // sy > 0.
         for(i = sy; i <= cellY; ++i) {
            showPreview = showPreview || sx - 1 == map.hoverColumn && i == map.hoverRow || sx > 0 && map.tiles[sx - 1][i].occupant instanceof Commander;
         }

         for(dx = sx; dx <= cellX; ++dx) {
            showPreview = showPreview || dx == map.hoverColumn && sy - 1 == map.hoverRow || sy > 0 && map.tiles[dx][sy - 1].occupant instanceof Commander;
         }

         if (sx > 0 && sy > 0) {
            showPreview = showPreview || sx - 1 == map.hoverColumn && sy - 1 == map.hoverRow || map.tiles[sx - 1][sy - 1].occupant instanceof Commander;
         }
      }

      return showPreview;
   }

   // discriminant test: does the line with slope x and offset y meet the radius circle around the building
   public final boolean isWithinRange(double x, double y) {
      // A radius of 0 means no range limit, so every line passes.
      if (baseType.radius == 0) {
         return true;
      } else {
         // Centre of the base footprint in pixels, with 40-pixel cells. For cellX = 3 and width 2
         // the left column is 2, so cx = 80 + 40 = 120.
         double cx = (double)((cellX - baseType.width + 1) * 40 + baseType.width * 40 / 2);
         double cy = (double)((cellY - baseType.height + 1) * 40 + baseType.height * 40 / 2);
         // Substituting Y = x*X + y into (X - cx)^2 + (Y - cy)^2 = r^2 gives a quadratic in X.
         // This is its quarter discriminant, so the test is true when the line crosses or touches
         // the circle.
         return (-cx + x * (y - cy)) * (-cx + x * (y - cy)) - (1.0D + x * x) * ((y - cy) * (y - cy) + cx * cx - (double)(baseType.radius * baseType.radius)) >= 0.0D;
      }
   }

   /**
    * Same test as isWithinRange, but using the centre and radius of displayType, which can lag
    * behind baseType.
    */
   public final boolean isWithinAltRange(double x, double y) {
      if (displayType.radius == 0) {
         return true;
      } else {
         double cx = (double)((cellX - displayType.width + 1) * 40 + displayType.width * 40 / 2);
         double cy = (double)((cellY - displayType.height + 1) * 40 + displayType.height * 40 / 2);
         return (-cx + x * (y - cy)) * (-cx + x * (y - cy)) - (1.0D + x * x) * ((y - cy) * (y - cy) + cx * cx - (double)(displayType.radius * displayType.radius)) >= 0.0D;
      }
   }

   /**
    * Linear scan of the map's type list: the first matching id wins, and null is returned when no
    * id matches.
    */
   public final StructureType findTypeById(int id) {
      for(int i = 0; i < map.levelRegions.length; ++i) {
         if (map.levelRegions[i].id == id) {
            return map.levelRegions[i];
         }
      }

      return null;
   }

   /**
    * Unless the map is disposed, unlinks the footprint tiles and resets their top tiles to -1,
    * then nulls map and both types. A second call skips the tile work because displayType is
    * already null.
    */
   public final void remove() {
      if (displayType != null) {
         if (!map.disposed) {
            int sx = cellX - displayType.width + 1;
            int ex = cellX;
            int sy = cellY - displayType.height + 1;
            int ey = cellY;

            for(int x = sx; x <= ex; ++x) {
               for(int y = sy; y <= ey; ++y) {
                  map.tiles[x][y].wall = null;
                  map.setTopTile(x, y, -1);
               }
            }

            if (GameSettings.sfxOn) {
               BattleScreen.instance.drawTileHighlight(this);
            }
         }

         displayType = null;
      }

      map = null;
      baseType = null;
   }

   /**
    * Calls moveSelectedUnits on every footprint cell. It reads displayType and map, so it must run
    * before remove.
    */
   public final void clearCells() {
      int sx = cellX - displayType.width + 1;
      int ex = cellX;
      int sy = cellY - displayType.height + 1;
      int ey = cellY;

      for(int x = sx; x <= ex; ++x) {
         for(int y = sy; y <= ey; ++y) {
            map.moveSelectedUnits(x, y);
         }
      }

   }

   /**
    * Applies a type change that advance deferred because the building was not active. A null
    * baseType means the last stage was destroyed, so the cells are cleared, the building leaves
    * allTiles and is removed, in that order, because remove nulls the fields the earlier steps
    * read.
    */
   public final void updateType() {
      if (baseType != displayType) {
         if (baseType == null) {
            clearCells();
            map.allTiles.removeElement(this);
            remove();
            return;
         }

         // The highlight plays only when the new type plays sound and the shown one did not.
         boolean showHighlight = GameSettings.sfxOn && !displayType.playsSound && baseType.playsSound;
         displayType = baseType;
         if (showHighlight) {
            BattleScreen.instance.drawTileHighlight(this);
         }
      }

   }

   /**
    * Adds up, for every later stage of the chain, that stage's cost divided by (1 - its ratio for
    * kind); the current stage itself is not counted. A next stage with cost 10 and ratio 0.5 adds
    * 20. A ratio of exactly 1 returns 999999. The sum is truncated to int after each stage, and
    * baseType must not be null.
    */
   public final int computeCost(byte kind) {
      int cost = 0;

      for(StructureType current = baseType; current.chained; ) {
         current = findTypeById(current.nextId);
         double remaining = 1.0D - current.getRatio(kind);
         if (remaining == 0.0D) {
            return 999999;
         }

         cost = (int)((double)cost + (double)current.cost / remaining);
      }

      return cost;
   }

   /**
    * Ratio of the current stage for kind, or 0 once the structure is destroyed.
    */
   public final double getProgress(byte kind) {
      return baseType == null ? 0.0D : baseType.getRatio(kind);
   }

   /**
    * Moves the building through one or more stages. It returns when a stage with positive progress
    * remains, when a countdown takes over, or when the building is destroyed. If done is already
    * set, it returns at once.
    */
   public final void advance(Actor board, BattleUnit sourceTile) {
      while(true) {
         while(!done) {
            // Leaving the current stage removes the building from the matching map list:
            // blockedChains when either ready test holds, otherwise attackableChains for the fixed
            // id or movableChains for kind 7.
            if (!isPrimaryReady() && !isSecondaryReady()) {
               if (isFixedTile()) {
                  map.attackableChains.removeElement(this);
               } else if (isSpecial()) {
                  map.movableChains.removeElement(this);
               }
            } else {
               map.blockedChains.removeElement(this);
            }

            done = true;
            // For non-linkable types, the first table row that matches a neighbour of the listed
            // id advances that neighbour in turn.
            if (!baseType.linkable) {
               int count = map.levelTable.length;

               for(int i = 0; i < count; ++i) {
                  if (map.levelTable[i][1] == baseType.id) {
                     boolean setX = map.levelTable[i][2] == 1;
                     boolean setY = map.levelTable[i][3] == 1;
                     int nx;
                     int ny;
                     // Columns 2 and 3 choose the neighbour. Both set means the cell to the left,
                     // column 2 alone the cell to the right, column 3 alone the cell above, and
                     // neither the cell below.
                     if (setX && setY) {
                        nx = cellX - 1;
                        ny = cellY;
                     } else if (setX) {
                        nx = cellX + 1;
                        ny = cellY;
                     } else if (setY) {
                        nx = cellX;
                        ny = cellY - 1;
                     } else {
                        nx = cellX;
                        ny = cellY + 1;
                     }

                     Building neighbor;
                     // The neighbour must be on the map and hold a live building whose type id
                     // equals column 0; rows whose neighbour fails these checks do not end the
                     // scan.
                     if (nx < map.mapColumns && nx >= 0 && ny >= 0 && ny < map.mapRows && (neighbor = map.tiles[nx][ny].wall) != null && neighbor.baseType != null && neighbor.baseType.id == map.levelTable[i][0]) {
                        neighbor.advance(board, sourceTile);
                        break;
                     }
                  }
               }
            }

            StructureType next;
            if (baseType.chained) {
               next = findTypeById(baseType.nextId);
               // A stage that drops an item hands the switch to next over to a CountdownTask and
               // returns with done still set, so a repeated advance returns at once.
               if (baseType.dropsItem) {
                  dropItem(board, sourceTile);

                  int sx;
                  for(sx = cellX - baseType.width + 1; sx <= cellX; ++sx) {
                     for(int sy = cellY - baseType.height + 1; sy <= cellY; ++sy) {
                        // Effects spawn at each cell's centre pixel; cell (2,1) gives (100, 60).
                        Projectile fx = Projectile.spawnAt(sx * 40 + 20, sy * 40 + 20, map, 3);
                        map.floatingLabels.addElement(fx);
                     }
                  }

                  new CountdownTask(map, board, this, next, sourceTile);
                  return;
               }

               // Adding the next stage's cost carries the leftover. With progress -5 and a next
               // cost of 3 it becomes -2, so the loop advances again; at 1 or more the method
               // returns.
               baseType = next;
               progress += baseType.cost;
               done = false;
               // Only an active building shows the new type at once; otherwise displayType lags
               // until updateType.
               if (active) {
                  boolean showHighlight = GameSettings.sfxOn && !displayType.playsSound && baseType.playsSound;
                  displayType = baseType;
                  if (showHighlight) {
                     BattleScreen.instance.drawTileHighlight(this);
                  }
               }

               if (progress <= 0) {
                  continue;
               }

               return;
            }

            // Last stage: each footprint cell gets object tile nextId unless it is -1, and then
            // baseType becomes null. An inactive building keeps drawing with displayType until
            // updateType removes it.
            for(int sx = cellX - baseType.width + 1; sx <= cellX; ++sx) {
               for(int sy = cellY - baseType.height + 1; sy <= cellY; ++sy) {
                  if (baseType.nextId != -1) {
                     map.setObjectTile(sx, sy, baseType.nextId);
                  }

                  if (baseType.dropsItem) {
                     Projectile fx = Projectile.spawnAt(sx * 40 + 20, sy * 40 + 20, map, 3);
                     map.floatingLabels.addElement(fx);
                  }
               }
            }

            if (baseType.dropsItem) {
               dropItem(board, sourceTile);
            }

            baseType = null;
            // The order matters: clearCells and the list removal need map and displayType, which
            // remove nulls.
            if (active) {
               clearCells();
               map.allTiles.removeElement(this);
               remove();
            }
            break;
         }

         return;
      }
   }

   /**
    * Creates an item covering the footprint, built with sourceTile, adds it to the map's floating
    * list, and lets board track it when board is not null.
    */
   private void dropItem(Actor board, BattleUnit sourceTile) {
      Projectile item = new Projectile(cellX, cellY, map, baseType.width, baseType.height, sourceTile);
      map.floatingLabels.addElement(item);
      if (board != null) {
         board.track(item, false);
      }

   }

   /** Gives the structure to actor a; null makes it neutral. */
   public final void setOwner(BattleMap m, Actor a) {
      owner = a;
   }

   /** The commander at index n of the map's placed units, as an owner. */
   public final Actor ownerForIndex(int n) {
      return (Actor) map.placedUnits.elementAt(n);
   }

   /** Makes the structure neutral again: no owner, no capture under way. */
   public final void neutralize() {
      captureProgress = 0;
      owner = null;
   }

   /** Marks the footprint for redraw, so a structure placed during the battle appears. */
   public final void initialize() {
      for(int x = cellX - displayType.width + 1; x <= cellX; ++x) {
         for(int y = cellY - displayType.height + 1; y <= cellY; ++y) {
            map.markDirty(x, y);
         }
      }
   }

   /**
    * The four ready checks differ in the type they read: isPrimaryReady and isSecondaryReady use
    * baseType, while isPendingReady and isNextReady use displayType. Each is false when its type
    * is null.
    */
   public final boolean isPrimaryReady() {
      return baseType != null && baseType.isPrimary();
   }

   public final boolean isSecondaryReady() {
      return baseType != null && baseType.isSecondary();
   }

   public final boolean isPendingReady() {
      return displayType != null && displayType.isPrimary();
   }

   public final boolean isNextReady() {
      return displayType != null && displayType.isSecondary();
   }

   public final boolean isSpecial() {
      return baseType != null && baseType.kind == 7;
   }

   /** True when the footprint is more than one cell wide (shots then aim at the anchor cell). */
   public final boolean isWide() {
      return displayType.width > 1;
   }

   /** True when the footprint is more than one cell high. */
   public final boolean isTall() {
      return displayType.height > 1;
   }

   /**
    * Like isSpecial, false once baseType is null.
    */
   public final boolean isFixedTile() {
      return baseType != null && baseType.id == 276;
   }
}
