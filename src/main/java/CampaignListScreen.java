import java.util.Vector;

/**
 * Campaign list screen (shop, hiring, hangar, fitting). Modes 0 to 7 list
 * ItemRegistry.getItemsByGroup(mode); a chosen row goes to GameState:
 * <ul>
 * <li>0: equipment for hire, command 8 when the money covers it;</li>
 * <li>1: shop, a popup to buy (ItemScreen mode 0); the left soft key sells (ItemScreen mode 1);</li>
 * <li>2: owned equipment (hangar), UpgradeScreen;</li>
 * <li>3, 4, 5: candidates for unit slot 0, 1, 2 of the selected equipment, a popup to fit one
 * in stock (command 5);</li>
 * <li>6: archive, buy back with command 7;</li>
 * <li>7: owned equipment not in the squad, command 4 into GameState.selectedSlot;</li>
 * <li>9: the four squad slots; a chosen slot becomes GameState.selectedSlot and opens mode 7.</li>
 * </ul>
 * In modes 3, 4, 5 and 7 a filled slot (current) adds a last row that empties it.
 */
public final class CampaignListScreen extends ActorScreen {
  private final byte mode;
  /** What the slot being filled holds now; null when it is empty. */
  private final Piece current;

  public CampaignListScreen(byte mode) {
    this(mode, null);
  }

  public CampaignListScreen(byte mode, Piece current) {
    super(36);
    this.mode = mode;
    this.current = current;
    if (mode == 9) {
      columns = 4;
    }
  }

  public void refresh() {
    super.refresh();
    // The selection survives the rebuild only while it stays in range; index 0 is the default
    // anyway.
    int sel = selectedIndex;
    removeAll();
    if (mode == 9) {
      for (int i = 0; i < GameState.instance.slots.length; i++) {
        addChild(new ItemView(new EventNode(this, (byte) 9, new Integer(i)), GameState.instance.slots, i));
      }
    } else {
      Vector list = ItemRegistry.instance.getItemsByGroup(mode);
      for (int i = 0; i < list.size(); i++) {
        addChild(new ItemRow(this, (Piece) list.elementAt(i)));
      }
      if (current != null) {
        // The empty row shows the piece the slot holds now, but its action carries no data.
        ItemRow empty = new ItemRow(this, current);
        // A row without data sends the command with null: GameState then empties the slot.
        if (mode == 7) {
          // In mode 7, emptying the squad slot is followed by GameCanvas command 0, the same
          // command CommandMenu's soft keys send.
          empty.action = new EventNode(GameState.instance, (byte) 4);
          empty.action.next = new EventNode(GameCanvas.instance, (byte) 0);
        } else {
          empty.action = new EventNode(GameState.instance, (byte) 5);
        }
        addChild(empty);
      }
      // The empty text shows only when there are no rows at all, counting the row that empties the
      // slot.
      if (components.isEmpty()) {
        setEmptyText(Strings.message('\u001c'));
      }
    }
    layout();
    pack();
    if (sel > 0 && sel <= maxIndex) {
      setSelection(sel);
    }
  }

  /** In the shop the left soft key sells the focused piece when some is owned. */
  public boolean handleKey(int key) {
    // Key 4096 is the left soft key; a value above 0 means some of the piece is owned.
    if (key == 4096 && mode == 1 && focus instanceof ItemRow) {
      Piece piece = (Piece) ((ItemRow) focus).action.data;
      if (piece.value > 0) {
        onCommandData((byte) 2, piece);
        return true;
      }
    }
    return super.handleKey(key);
  }

  public void onCommand(byte command) {
  }

  /** Command 0 comes from a row with its piece, command 9 from a squad slot with its index. */
  public void onCommandData(byte command, Object data) {
    // Data-less commands go to onCommand, which ignores them.
    if (data == null) {
      onCommand(command);
      return;
    }
    GameState state = GameState.instance;
    switch (command) {
      case 0:
        switch (mode) {
          case 0:
            // Hiring refuses when the money is short, as the shop does.
            if (((Effect) ((Equipment) data).group.effects().elementAt(0)).needed > state.money.value) {
              showDialog(Strings.label('u'), (byte) 1);
              break;
            }
            state.onCommandData((byte) 8, data);
            break;
          case 1: {
            Vector options = new Vector(3);
            EventNode node = new EventNode(GameCanvas.instance, (byte) 0);
            // The buy option first sends GameCanvas command 0, then command 1 with the piece,
            // which opens ItemScreen in mode 0.
            node.next = new EventNode(this, (byte) 1, data);
            options.addElement(Strings.label('\\'));
            options.addElement(node);
            options.addElement(data);
            GameCanvas.instance.showScreen(new ItemPopup((Piece) data, options));
            break;
          }
          case 2:
            GameCanvas.instance.showScreen(new UpgradeScreen(null, (Equipment) data));
            break;
          case 3:
          case 4:
          case 5: {
            // GameState closes two screens after fitting: this popup and the list. The option is
            // named after the slot, as ItemView names an empty slot of this kind.
            Vector options = new Vector(3);
            options.addElement(Strings.label((char) ('\u0088' + mode)));
            options.addElement(new EventNode(this, (byte) 5, data));
            options.addElement(data);
            GameCanvas.instance.showScreen(new ItemPopup((Piece) data, options));
            break;
          }
          case 6:
            state.onCommandData((byte) 7, data);
            break;
          case 7:
            state.onCommandData((byte) 4, data);
            break;
        }
        break;
      case 1:
      case 2: {
        // The dialog works on a copy: its quantity goes into the copy's threshold, not the stock.
        Piece p = (Piece) data;
        Piece copy = new Piece(p.symbol, p.state, p.kind, p.buyPrice, p.label, null, null, p.index, p.level);
        copy.value = p.value;
        copy.sellPrice = p.sellPrice;
        // Command 1 opens ItemScreen mode 0 (buy) and command 2 opens mode 1 (sell).
        GameCanvas.instance.showScreen(new ItemScreen(copy, (byte) (command - 1)));
        break;
      }
      case 5:
        // The popup's fit takes one from the stock: with none in stock it is refused, as the shop
        // refuses a sale of none.
        if (((Piece) data).value <= 0) {
          // The dialog goes on the current screen, which is the popup, not this list.
          GameCanvas.instance.currentScreen.showDialog(Strings.label('u'), (byte) 1);
          break;
        }
        state.onCommandData((byte) 5, data);
        break;
      case 9:
        state.selectedSlot = ((Integer) data).intValue();
        // ContractScreen command 3 goes on to open the list of mode 7 for the chosen slot.
        ContractScreen.instance.onCommand((byte) 3);
        break;
    }
  }
}
