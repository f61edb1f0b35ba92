import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen listing rows of localized labels, with an animated highlight,
 * drag scrolling and sub-menus chosen by row id.
 */
public final class ListScreen extends BaseScreen {

	/**
	 * Id of the current menu.
	 */
	short pendingAction;
	/**
	 * Menu id to return to on back; 0 closes the screen.
	 */
	short fallbackAction;
	/**
	 * Currently highlighted row index.
	 */
	short selected = 0;
	/**
	 * Highlight position, eased toward targetPos.
	 */
	int currentPos;
	/**
	 * Target highlight position.
	 */
	int targetPos;
	/**
	 * Current scroll offset applied during rendering, eased toward dragOffset.
	 */
	int scrollPos;
	/**
	 * Target scroll offset, set by selection and dragging.
	 */
	int dragOffset;
	/**
	 * Bitmap font for the row labels.
	 */
	private BitmapFont font;
	/**
	 * Font images for normal and highlighted rows.
	 */
	private Image[] arrowIcons;
	/**
	 * Row data: [0] row id, [1] label id (negative ids select messages).
	 */
	Vector rows;
	byte[] rowAnim;
	short[] pairs;
	byte pairCount;
	/**
	 * Triplets of {menu id, x, y}; the title screen is centered on the position matching the menu id.
	 */
	private final int[] actionTable = { 1, 277, 165, 11, 446, 214, 10, 55, 22, 9, 308, 348, 14, 277, 0, 18, 446, 114, 4, 277, 0 };

	public final void enter() {
		setLeftKey(null, '\u0001');
		rows = new Vector();
		if (font == null) {
			try {
				font = new BitmapFont(-1, "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422~\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434~\u0435\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a~\u044b\u044c\u044d\u044e\u044f0123456789!?-:.,()\"ABC~DEFGHIJKLMNOPQRSTUVW~XYZabcdefghijklmnopqrstuvw~xyz/<>^_@+%$\u0401\u0451\u2588*#\u03ba\u03bb\u03bc", 4, 13, GameSettings.encodedTextA);
			} catch (IOException e) {
			}
		}
		if (arrowIcons == null) {
			arrowIcons = new Image[2];
			arrowIcons[1] = Midlet.fontSmallBorder.image;
			for (int u = arrowIcons.length - 2; u >= 0; u--) {
				arrowIcons[u] = Midlet.fadeImage(arrowIcons[1], 100 - 39 * (1 - u), true);
			}
		}
		pairs = new short[8];
		if (previousScreen instanceof TitleScreen) {
			TitleScreen titleScreen = (TitleScreen) this.previousScreen;
			runAction(1);
			titleScreen.scrollX = titleScreen.targetX;
			titleScreen.scrollY = 0;
		}
	}
	
	protected final void refresh() {
		super.refresh();
		runAction(pendingAction);
		if (GameSave.instance.sceneId == 1) {
			GameCanvas.instance.targetOffset = -1;
		}
		GameSave.instance.syncPending();
		if (selected >= rows.size()) {
			select(rows.size() - 1);
		}
	}

	public final void paint(Graphics g) {
		if (this.previousScreen.blocked) {
			return;
		}
		try {
			int u, c, t;
			g.translate(GameSettings.centerOffset, GameSettings.midRowY);
			if ((c = rows.size()) != 0) {
				try {
					pushClip(g, 0, 0, GameSettings.rightEdge, GameSettings.bottomMargin);
					t = scrollPos + (GameSettings.defaultLineHeight >> 1);
					for (u = 0; u < c; u++, t += GameSettings.defaultLineHeight) {
						int[] itemData = (int[]) rows.elementAt(u);
						font.image = arrowIcons[rowAnim[u]];
						int labelId = itemData[1];
						font.drawText(g, labelId >= 0 ? Strings.labels[labelId] : Strings.messages[-labelId - 1], (GameSettings.rightEdge>>1) , t, 3);
						// Fade the highlight in on the selected row and out elsewhere
						if (u == selected) {
							if (rowAnim[u] <= 0) {
								rowAnim[u]++;
							}
						} else {
							if (rowAnim[u] > 0) {
								rowAnim[u]--;
							}
						}
					}
				} finally {
					popClip(g);
				}
			}
		} finally {
			g.translate(-GameSettings.centerOffset, -GameSettings.midRowY);
		}
		drawSoftKeys(g, Midlet.fontSmallBorder);
	}
	
	/**
	 * Lets the parent handle the key first, then acts on the selected row id
	 * (sub-screens, dialogs, sub-menus) or goes back.
	 */
	public final boolean handleKey(int key) {
		if (this.previousScreen.blocked) {
			return true;
		}
		short u = (short) ((int[]) rows.elementAt(selected))[0];
		if (previousScreen.onMenuKey(u, key)) {
			return true;
		}
		switch (key) {
			case 1:
			case 4096:
				if (selected < rows.size()) {
					switch (u) {
						case 8:
							switchTo(new TitleScreen());
							break;
						case 12:
							close();
							break;
						case 15:
							ImageCache.initInstance();
							GameCanvas.instance.showScreen(new MainMenu(true, false, null));
							break;
						case 16:
							ImageCache.initInstance();
							GameCanvas.instance.showScreen(new GameScreen());
							break;
						case 21:
							GameCanvas.instance.showScreen(new SlotScreen(previousScreen instanceof ContractScreen));
							break;
						case 7:
							if (ImageCache.instance == null) {
								ImageCache.initInstance();
							}
							SettingsScreen settings = new SettingsScreen((byte) 8, null);
							GameCanvas.instance.showScreen(settings);
							break;
						case 6:
							showDialog(Strings.message('\u002E'), (byte) 4);
							break;
						case 10:
							runAction(10);
							String ver = null;
							if ((ver = Midlet.instance.getAppProperty("MIDlet-Version")) == null) {
								ver = "N/A";
							}
							showDialog((Strings.message('\u0007')
								+ ' ' + ver + Strings.message('\u000B')),
									(byte)1);
							break;
						case 9:
							runAction(9);
							showDialog(Strings.message('\u0008'), (byte) 2);
							break;
						case 14:
							runAction(14);
							showDialog(Strings.message('-'), (byte) 3);
							break;
						case 19:
							showDialog(Strings.label('\u00A1'), (byte) 1);
							break;
						case 20:
							showDialog(Strings.label('\u007C'), (byte) 1);
							break;
						case 5:
							break;
						default:
							GameCanvas.instance.showMenu(u);
							break;
					}
				}
				break;
			case 8192:
				switch (this.pendingAction) {
					case 1:
						break;
					default:
						if (this.fallbackAction == 0) {
							GameCanvas.instance.onCommand((byte) 0);
						}else{
							GameCanvas.instance.showMenu(this.fallbackAction);
						}
						break;
				}
				break;
		}
		if ((key & 0x3001) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Re-lays out the rows when requested, then eases the highlight and the
	 * scroll offset toward their targets.
	 */
	public final void update() {
		if (needsLayout) {
			needsLayout = false;
			layoutRows(pendingAction);
		}
		int diff;
		if ((diff = targetPos - currentPos) != 0) {
			if (diff >= -1 && diff <= 1) {
				currentPos = targetPos;
			} else {
				currentPos += diff >> 1;
			}
		}
		int scrollDiff;
		if ((scrollDiff = dragOffset - scrollPos) != 0) {
			if (scrollDiff < -1 || scrollDiff > 1) {
				scrollPos += scrollDiff >> 1;
				return;
			}
			scrollPos = dragOffset;
		}
	}

	/**
	 * Moves the selection up or down for held keys, wrapping around at the ends.
	 */
	protected final void onKeyRepeat() {
		if (this.previousScreen.blocked) {
			return;
		}
		if ((keys & 0x4002) != 0) {
			if (selected > 0) {
				select(selected - 1);
				return;
			}
			int size;
			if ((size = rows.size()) > 1) {
				select(size - 1);
			}
			return;
		}
		if ((keys & 0x8004) != 0) {
			int size = rows.size();
			if (selected < size - 1) {
				select(selected + 1);
				return;
			}
			if (size > 1) {
				select(0);
			}
		}
	}

	/**
	 * Stores a key/value pair, replacing the value of an existing key and
	 * growing the array when full.
	 */
	final void putPair(short key, short value) {
		for (int i = 0; i < pairCount; i += 2) {
			if (this.pairs[i] == key) {
				this.pairs[i + 1] = value;
				return;
			}
		}
		this.pairs[pairCount] = key;
		this.pairs[pairCount + 1] = value;
		pairCount += 2;
		if (pairCount >= this.pairs.length) {
			short[] pairs = this.pairs;
			this.pairs = new short[pairs.length + 2];
			System.arraycopy(pairs, 0, this.pairs, 0, pairs.length);
		}
	}

	/**
	 * Selects a row and adjusts the target scroll offset so that the row stays visible.
	 */
	final void select(int index) {
		selected = (short) index;
		targetPos = selected * GameSettings.defaultLineHeight;
		if (targetPos + dragOffset > GameSettings.bottomMargin - GameSettings.defaultLineHeight) {
			dragOffset = GameSettings.bottomMargin - GameSettings.defaultLineHeight - targetPos;
			targetPos = GameSettings.bottomMargin - GameSettings.defaultLineHeight;
			return;
		}
		if (targetPos + dragOffset < 0) {
			dragOffset = -targetPos;
			targetPos = 0;
			return;
		}
		targetPos += dragOffset;
	}
	
	/**
	 * For a TitleScreen parent, looks up the action in the position table (falling back to the first entry if not found) and centers it on that position.
	 * Then recalculates all row layout geometry.
	 */
	final void runAction(int action) {
		if (previousScreen instanceof TitleScreen) {
			int entry = 0;
			for (int u = 0; u < actionTable.length; u += 3) {
				if (actionTable[u] == action) {
					entry = u;
					break;
				}
			}
			TitleScreen titleScreen = (TitleScreen) this.previousScreen;
			titleScreen.centerOn(actionTable[entry + 1], actionTable[entry + 2]);
		}
		layoutRows(action);
	}

	/**
	 * Recalculates line height and vertical position so that all menu rows fit on screen. For menu 1, rows share 5/8 of the height and are centered, then moved down by a sixth of the screen; other menus are centered.
	 */
	private void layoutRows(int homeAction) {
		if (rows.size() > 0) {
			if (homeAction == 1) {
				GameSettings.defaultLineHeight = ( 5 * GameSettings.bottomMargin >> 3) / rows.size();
			} else {
				GameSettings.defaultLineHeight = GameSettings.bottomMargin / rows.size();
			}
			if(GameSettings.defaultLineHeight < GameSettings.gapSize) {
				GameSettings.defaultLineHeight = GameSettings.gapSize;
			} else if (GameSettings.defaultLineHeight > GameSettings.lineHeight) {
				GameSettings.defaultLineHeight = GameSettings.lineHeight;
			}
		}
		int u = ( rows.size() * GameSettings.defaultLineHeight );
		if (homeAction == 1) {
			GameSettings.midRowY = (GameSettings.screenHeight - 19 - u >> 1) + GameSettings.screenHeight / 6;
			if (GameSettings.midRowY + u > GameSettings.footerY) {
				GameSettings.midRowY = (GameSettings.footerY - u);
			}
		} else {
			GameSettings.midRowY = GameSettings.screenHeight - 19 - u >> 1;
		}
		if (GameSettings.midRowY < 19) {
			GameSettings.midRowY = 19;
		}
	}

	/**
	 * In menu mode 2, keys 1 and 4096 first send command 26 to a ContractScreen at the bottom of the screen stack.
	 */
	protected final boolean consumeKey(int key) {
		switch(dialogState) {
		    case 2:
		    	switch(key){
				    case 1:
					case 4096:
						{
							BaseScreen top = GameCanvas.instance.screenStack[0];
							if (top instanceof ContractScreen) {
								((ContractScreen) top).onCommand((byte) 26);
							}
							return super.consumeKey(key);
						}
					default:
						return super.consumeKey(key);
				}
		    default:
		    	break;
		}
		return super.consumeKey(key);
	}
	
	/**
	 * Scrolls vertically while dragging by applying the drag delta to the scroll position, clamping it within the valid scroll range, then forwarding the event to the parent BaseScreen.
	 */
	public final void onPointerDragged(int x, int y, int prevX, int prevY) {
		if (this.previousScreen.blocked) {
			return;
		}
		dragOffset -= prevY - y;
		if (dragOffset > 0) {
			dragOffset = 0;
		}else {
			int n = (rows.size() - 1) * GameSettings.defaultLineHeight;
			int m = GameSettings.bottomMargin - n;
			if (m > 0) m = 0;
			if (dragOffset < m) {
				dragOffset = m;
			}
		}
		super.onPointerDragged(x, y, prevX, prevY);
	}

	/**
	 * Selects the tapped row and queues key 1 for it; taps outside the rows go to the parent BaseScreen.
	 */
	public final void onPointerPressed(int x, int y) {
		if (this.previousScreen.blocked) {
			return;
		}
		int n = x - GameSettings.centerOffset;
		int m = y - GameSettings.midRowY;
		if ((m > 0 && m < GameSettings.bottomMargin) && (n > 0 && n < GameSettings.rightEdge)) {
			int o = rows.size();
			int rowY = scrollPos;
			for (int row = 0; row < o; row++, rowY += GameSettings.defaultLineHeight) {
				if ((m >= rowY) && (m <= rowY + GameSettings.defaultLineHeight)) {
					select(row);
					GameCanvas.instance.queueKey(1);
					return;
				}
			}
		}
		super.onPointerPressed(x, y);
	}
}
