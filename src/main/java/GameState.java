import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.m3g.Sprite3D;

/**
 * Singleton holding the game clock, the player's resources and equipment,
 * the production queues and the spawning of resource nodes.
 */
public final class GameState implements NetworkCallback {

	public static GameState instance;
	
	Calendar calendar;
	Date date;
	
	/** Current year of simulation clock (game uses 2012-02-29 as starting point). */
	public int year;
	/** One-based calendar month of the simulation clock. */
	public int month;
	/** Day-of-month component of the simulation clock. */
	public int day;
	/** Hour component of the simulation clock. */
	public int hour;
	/** Minute component of the simulation clock. */
	public int minute;
	/** Second component of the simulation clock. */
	public int second;

	/** Equipment whose unit slots are currently being edited. */
	public Equipment selectedItem;
	/** Resource item 1, which pays for purchases and repairs. */
	public Piece money;

	/** Ticks per second. */
	public byte tickInterval;
	/** Milliseconds between consecutive ticks. */
	public int tickCycle;
	/** Spawned resource nodes together with their expiry time. */
	public Vector scheduledEvents;
	/** Equipment owned by the player. */
	public Vector ownedItems;
	/** Discarded equipment that can still be bought back (at most 20). */
	public Vector archivedItems;
	/** Cache of generated {@link Commander} templates. */
	private Vector productCache;

	ItemRegistry resourceTable;
	QueueList queues;

	/** Equipped items. */
	public Equipment[] slots;
	/** Index of the slot being edited. */
	public int selectedSlot;
	
	public byte mode;
	/** Series counter for spawned resources, cycles from 1 to 10. */
	public byte cycleIndex = 1;
	byte weight = 24;
	
	/** Bitmask of the resource kinds that may be spawned. */
	public short flags;
	/** Clock time of the next spawn. */
	long nextTickTime;
	/** Earliest pending expiry timestamp (Long.MAX_VALUE if none is due). */
	long earliestEventTime;
	/** Earliest of nextTickTime / earliestEventTime. */
	long nextDueTime;
	/** Spawn interval factor, lowered by 2 every month. */
	byte phase = 16;
	public byte level;
	/** Real time of the last tick rate change. */
	long updateMillis;


	/**
	 * Single hidden constructor – enforces singleton.
	 * Sets up the clock, the registries and the starting equipment.
	 */
	private GameState() {
		instance = this;
		calendar = Calendar.getInstance();
		date = new Date(0);

		calendar.setTime(date);
		calendar.set(Calendar.YEAR, 2012);
		calendar.set(Calendar.MONTH, Calendar.FEBRUARY);
		calendar.set(Calendar.DATE, 29);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 32);

		year  = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH) + 1;	// 0-based in Java
		date = calendar.getTime();

		setTickRate((byte)1);

		if (ItemRegistry.instance == null) {
			ItemRegistry.instance = new ItemRegistry();
		}
		resourceTable = ItemRegistry.instance;
		queues = new QueueList();

		money = resourceTable.getItem('\u0001');

		scheduledEvents = new Vector();
		ownedItems = new Vector();
		archivedItems = new Vector();

		// Starting equipment
		Equipment lad;
		Equipment.assignSlots((lad = new Equipment('\b')));
		ownedItems.addElement(lad);
		lad.apply(1);  // owned once, as applyResource gives every equipment
		Equipment.assignSlots((lad = new Equipment('\t')));
		ownedItems.addElement(lad);
		lad.apply(1);
		slots = new Equipment[4];
	}

	/** Creates the singleton if it was never created. */
	public static void init() {
		if (GameState.instance == null) {
			GameState.instance = new GameState();
		}
	}


	/**
	 * Sets the number of ticks per second.
	 * @param rate  new rate; 0 leaves the tick cycle unchanged.
	 */
	public final void setTickRate(byte rate) {
		switch(rate) {
		case 0:
			break;
		default:
			this.tickCycle = 1000 / rate;
			// align first sample to the moment function called
			this.updateMillis = System.currentTimeMillis();
			break;
		}
		this.tickInterval = rate;
	}


	/**
	 * Advances the simulation clock by the requested number of minutes.
	 * <p>
	 * Nodes whose expiry time has passed are handed to {@link ContractScreen},
	 * new nodes are spawned for every spawn time that has passed, and the
	 * production queues are run once per minute.
	 * </p>
	 *
	 * @param elapsed number of in-game minutes to simulate
	 */
	public final void advanceMinutes(int elapsed) {

		long   rxTarget     = this.date.getTime() + elapsed * 60000;

		this.date.setTime(rxTarget);
		this.calendar.setTime(this.date);

		this.year  = this.calendar.get(Calendar.YEAR);
		int lastMonth = this.month;
		this.month = this.calendar.get(Calendar.MONTH) + 1;	// 0-based to 1-12

		// Monthly tick: shorten the interval between spawns.
		if (lastMonth != this.month && this.phase >= 4) {
			this.phase -= 2;
			if (this.phase == 2) {
				ContractScreen.instance.onCommand((byte)31);

				this.phase = 0;
			}
		}
		this.day   = this.calendar.get(Calendar.DATE);
		this.hour  = this.calendar.get(Calendar.HOUR_OF_DAY);
		this.minute= this.calendar.get(Calendar.MINUTE);
		this.second= this.calendar.get(Calendar.SECOND);

		// Handle every expiry and spawn that falls before the target time
		while (this.nextDueTime <= rxTarget) {
			if (this.earliestEventTime <= this.nextDueTime) {
				// Hand over expired nodes, remember the earliest remaining expiry
				this.earliestEventTime = Long.MAX_VALUE;
				int n = this.scheduledEvents.size();

				for (int i = 0; i < n; i++) {
					ShapeNode s = (ShapeNode)this.scheduledEvents.elementAt(i);
					if (s.timestamp != -1L) {
						if (s.timestamp <= this.nextDueTime) {
							ContractScreen.instance.onCommandData((byte)9, s);
							n--;  // the handler removes the node from the list
							i--;
						}
						else if (s.timestamp < this.earliestEventTime) {
							this.earliestEventTime = s.timestamp;
						}
					}
				}
			}

			while (this.nextTickTime <= this.nextDueTime) {
				this.spawnSprite();

				// Next spawn after (min(count, 7) * phase + 16) hours
				int count = this.scheduledEvents.size();
				if (count > 7) {
					count = 7;
				}
				int hours = count * this.phase + 16;

				this.nextTickTime += (long)(hours * 3600000);
			}

			this.nextDueTime = this.nextTickTime <= this.earliestEventTime ? this.nextTickTime : this.earliestEventTime;
		}

		// Production: each pass represents 1 game minute
		for (int t = 0; t < elapsed; t++) {
			this.resourceTable.getItem('\u0000').threshold = 1;

			// Complete every queue whose current row is fully supplied
			QueueList	queueList = this.queues;
			int oc = queueList.size();
			for (int i = 0; i < oc; i++) {
				EffectGroup	node = (EffectGroup)queueList.elementAt(i);
				Vector	queueNode  = node.effects();
				boolean ready = true;
				int rc = queueNode.size();

				for (int j = 0; j < rc; j++) {
					Effect effect     = (Effect)queueNode.elementAt(j);
					if (effect.filled < effect.needed) {
						ready = false;
					}
				}

				if (ready) {
					// Consume the supplied amounts and move to the next row
					int rc2 = queueNode.size();
					for (int j = 0; j < rc2; j++) {
						Effect effectNode = (Effect)queueNode.elementAt(j);
						Piece piece = effectNode.piece();
						int filled = effectNode.filled;

						if ((piece.state == 1 || piece.state == 3) && piece.threshold != -1) {
							if (piece.groups.removeElement(node)) {
								piece.value -= filled;
							}
						}
						effectNode.filled =  0;
					}
					node.cursor++;
				}
				if (node.cursor == node.size()) {
					// All rows finished
					node.cursor = 0;
					node.remaining--;
					if (node.remaining == 0) {
						queueList.removeElement(node);
					}
					node.owner.apply(1);
					// the campaign reports the finished item (research: story flags, report)
					ContractScreen.instance.onCommandData((byte) 15, new Object[]{new Character(node.owner.symbol), null});
					if (node.listener != null) {
						node.listener.onCommand((byte)1);
					}
					if (node.onFinish != null) {
						node.onFinish.apply(node.amount);
						node.onFinish = null;
					}
				}

				if (node.remaining == 0) {
					i--;
					oc--;
				}
			}

			// Supply the unfilled effects of every queue from their pieces
			QueueList supplyList = this.queues;
			int n = supplyList.size();
			for (int i = 0; i < n; i++) {
				EffectGroup	 ec = (EffectGroup)supplyList.elementAt(i);
				Vector	       ev = ec.effects();
				int fi = ev.size();

				for (int j = 0; j < fi; j++) {
					Effect effect	  = (Effect)ev.elementAt(j);
					if (effect.filled < effect.needed) {
						Piece p = effect.piece();
						int       jt  = effect.needed - effect.filled;

						int rs = 0;
						switch (p.state) {
						case 0:
							if (p.threshold != 0) {
								rs = jt;
							}
							break;
						case 1:
						case 3:
							if (p.threshold != 0) {
								if (p.threshold == -1) {
									rs	= jt;
									break;
								}
								if (! p.groups.contains(ec))
									p.groups.addElement(ec);

								rs	= Math.min(jt, p.threshold);
								p.threshold -= rs;
							}
							break;
						case 2:
							if (p.threshold != 0) {
								rs = p.threshold;
							}
							break;
						default:
							break;
						}

						effect.filled += rs;
					}
				}
			}
		}
	}


	/**
	 * Translates a parts category index to its char identifier.
	 *
	 * @param type raw category index
	 * @return char identifier or \uFFFF on unknown input
	 */
	public static char getCharForType(byte type) {
		char rs = '\uFFFF';
		switch (type) {
		case 0:
			rs = '\f';
			break;
		case 1:
			rs = '\u0011';
			break;
		case 3:
			rs = '\u001a';
			break;
		case 4:
			rs = '\u001d';
			break;
		case 5:
			rs = ' ';
			break;
		default:
			break;
		}
		return rs;
	}


	/**
	 * Spawns one resource node of a randomly chosen unlocked kind at a random
	 * position on the globe and schedules its expiry.
	 */
	public final void spawnSprite() {
		if (this.flags == 0) {
			return;
		}
		int		kind = 0;
		byte 		series = 0;
		byte        variant = 0;
		char        symbol = '\0';
		int         unlocked = 0;

		// Kind 1 is not spawned while such a node is still present
		short 		mask = this.flags;
		int			count = this.scheduledEvents.size();
		for (int i = 0; i < count; i++) {
			if ((((ShapeNode)this.scheduledEvents.elementAt(i)).location & 0xffff) == 1) {
				mask &= ~1;
				break;
			}
		}
		if (mask == 0)
			return;

		// Count the unlocked kinds
		short bits = mask;
		for (int i = 0; i < 16; i++) {
			if ((bits & 1) != 0) {
				unlocked++;
			}
			bits >>= 1;
		}

		// Pick one of them at random
		int targetRound = Midlet.randomInt(0, unlocked - 1);
		for (int i = 0; i < 16; i++) {
			if ((mask & 1) != 0) {
				if (targetRound == 0) {
					switch (1 << i) {
						case 1:
							kind = 1;
							series = this.cycleIndex++;
							if (this.cycleIndex >= 11) {
								this.cycleIndex = 1;
							}

							switch (series) {
							case 1:
								symbol = '\u0010';
								break;
							case 2:
								symbol = '\u0018';
								break;
							case 3:
								symbol = '\u0019';
								break;
							case 4:
								symbol = '\u001c';
								break;
							case 5:
								symbol = '\u001f';
								break;
							case 6:
								symbol = '!';
								break;
							case 10:
							case 11:
								symbol = Midlet.randomChar('%', '*');
								break;
							default:
								symbol = '\0';
								break;
							}
							break;
						case 2:
							kind = 2;
							symbol = Midlet.randomChar('%', '*');
							break;
						case 4:
							kind = 4;
							symbol = Midlet.randomChar('7', '<');
							break;
						case 8:
							kind = 8;
							variant = (byte)Midlet.randomInt(1, 5);
							symbol = Midlet.randomChar('+', '0');
							break;
						case 16:
							kind = 16;
							symbol = Midlet.randomChar('1', '6');
							break;
						case 32:
							kind = 32;
							symbol = Midlet.randomChar('=', 'B');
							break;
						default:
							break;
					}
					break;
				}
				targetRound--;
			}
			mask >>= 1;
		}

		// Sprite variant
		int userId;
		switch (kind) {
			case 1:
				if (series != 10 && series != 11) {
					userId = 128;
				} else {
					userId = 8;
				}
				break;
			case 8:
			case 16:
				switch (Midlet.randomInt(0, 2)) {
					case 1:
						userId = 32;
						break;
					case 2:
						userId = 64;
						break;
					default:
						userId = 16;
						break;
				}
				break;
			default:
				userId = 8;
				break;
		}

		ContractScreen screen = ContractScreen.instance;
		Sprite3D sprite = screen.getSprite(userId);
		ShapeNode s = new ShapeNode();
		s.setUserID(sprite.getUserID());
		s.addChild(sprite);

		// Pick random orientations until the node lands on a dark pixel of the scene image
		int cell;
		do {
			ContractScreen.tempTransform.setIdentity();
			ContractScreen.tempTransform
				 .postRotate(Midlet.randomInt(0, 360), 0.0F, 1.0F, 0.0F);
			ContractScreen.tempTransform
				 .postRotate(Midlet.randomInt(-85, 85), 1.0F, 0.0F, 0.0F);
			ContractScreen.tempTransform.postTranslate(0.0F, 0.0F, 1.0F);
			s.setTransform(ContractScreen.tempTransform);

			ContractScreen.computeAngles(s);
			int pitch = ContractScreen.nodeElevation;
			int yaw = ContractScreen.nodeAzimuth;

			int u = ((360 - yaw) % 360 << 9) / 360;
			int v = (-pitch << 9) / 360 + 128;
			if (u < 0) {
				u = 0;
			} else if (u >= 512) {
				u = 511;
			}
			if (v < 0) {
				v = 0;
			} else if (v >= 256) {
				v = 255;
			}
			int k = 512 - (u + 256) % 512;
			ContractScreen.sceneImage.getRGB(ContractScreen.intBuffer, 0, 1, k, 256 - v, 1, 1);
			if ((ContractScreen.intBuffer[0] & 0xff) < 128) {
				cell = 4;
			} else {
				cell = 1;
			}
		} while((4 & cell) == 0);

		screen.sceneGroup.removeChild(s);
		screen.sceneGroup.addChild(s);
		if (screen.nodes.indexOf(s) == -1) {
			screen.nodes.addElement(s);
		}
		screen.updateSelection(false);

		s.setUserID(userId);
		s.location = (short)kind;
		s.level = series;
		s.type = variant;
		s.id = symbol;
		s.tier = this.weight;

		if (this.weight < 100) {
			this.weight += 2;    
		} else {
			this.weight++;
		}
		s.userData = this.level;
		if (this.weight == 127) {
			this.weight = 126;
		}

		// Lifetime in days, -1 for no expiry
		int i = 0;
		switch (kind) {
			case 1:
				i = -1;
				switch (series) {
					case 1:
					case 2:
					case 3:
					case 5:
						ContractScreen.instance.onCommand((byte)16);
						break;
					case 10:
					case 11:
						i = 2;
						break;
					default:
						break;
				}
				break;
			case 2:
				i = 9;
				break;
			case 4:
				i = 3;
				break;
			case 8:
				i = 8;
				break;
			case 16:
				i = 5;
				break;
			case 32:
				i = 12;
				break;
			default:
				break;
		}

		if (i != -1) {
			s.timestamp = this.date.getTime() + i * 24 * 3600000;
		} else {
			s.timestamp = i;
		}

		if (this.earliestEventTime > s.timestamp) {
			this.earliestEventTime = s.timestamp;
		}
	}


	/**
	 * Command router; only command 9 is handled.
	 *
	 * @param c command byte
	 */
	public final void onCommand(byte c) {
		switch (c) {
			case 9:
				if (this.scheduledEvents.isEmpty()) {
					this.nextTickTime = this.date.getTime();
					this.nextDueTime = this.nextTickTime > this.earliestEventTime ? this.earliestEventTime : this.nextTickTime;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Command router for purchases, sales, equipping and production.
	 *
	 * @param arg    command byte
	 * @param args   payload (Piece, Equipment, Integer or null)
	 */
	public final void onCommandData(byte arg, Object args) {
		switch (arg) {
			// Start a production queue copied from the item's template
			case 0:
				{
					char   symbol = ((Piece)args).symbol;
					Piece	s = this.resourceTable.getItem(symbol);
					s.status = 2;
					EffectGroup		template = s.group;
					EffectGroup copy = new EffectGroup();
					copy.remaining = 1;
					copy.cursor = 0;
					copy.owner = template.owner;
					int len = template.size();
					for (int i = 0; i < len; i++) {
						copy.addElement(new Vector());
						Vector		   els   = (Vector)copy.elementAt(i);
						Vector		   els2  = (Vector)template.elementAt(i);
						int elc   = els2.size();
						for (int j = 0; j < elc; j++) {
							Effect                   e     = (Effect)els2.elementAt(j);
							els.addElement(new Effect(e.symbol, e.needed, e.filled));
						}
					}
					// The first row is paid immediately
					Vector		first  = (Vector)copy.elementAt(0);
					int 		   lc2    = first.size();
					for (int i2 = 0; i2 < lc2; i2++) {
						Effect q  = (Effect)first.elementAt(i2);
						q.piece().consume(q.needed);
					}
					copy.cursor = 1;
					this.queues.addElement(copy);
					return;
				}

			// Buy
			case 1:
				{
					Piece		piece  = (Piece)args;
					int cost = piece.buyPrice * piece.threshold;
					this.money.consume(cost);
					this.applyResource(piece, piece.threshold);
					return;
				}
			// Sell
			case 2:
				{
					Piece		piece = (Piece)args;
					this.addResource('\u0001', piece.sellPrice * piece.threshold);
					ItemRegistry.instance.getItem(piece.symbol).consume(piece.threshold);
					piece.consume(piece.threshold);
					return;
				}
			case 3:
				{
					Piece piece = (Piece)args;
					this.applyResource(piece, piece.value);
					return;
				}
			// Equip into the selected slot, or empty it on null
			case 4:
				{
					Equipment s10 = (Equipment)args;
					if (s10 != null) {
						Equipment s13 = this.slots[this.selectedSlot];
						if (s13 != s10) {
							if (s13 != null) {
								this.applyResource(s13, 1);
							}
							s10.consume(1);
							this.slots[this.selectedSlot] = s10;
						}
						GameCanvas.instance.onCommand((byte)0);
						return;
					}
					Equipment r11 = this.slots[this.selectedSlot];
					if (r11 != null) {
						this.applyResource(r11, 1);
					}
					this.slots[this.selectedSlot] = null;
					return;
				}
			// Fit into the selected unit slot of the selected equipment, or empty it on null
			case 5:
				{
					Piece		piece = (Piece)args;
					if (this.selectedItem != null) {
						if (piece != null) {
							Piece		fitted = this.selectedItem.stats.unitSlots[this.selectedItem.level];
							if (fitted != piece) {
								if (fitted != null) {
									this.applyResource(fitted, 1);
								}
								piece.consume(1);
								this.selectedItem.stats.unitSlots[this.selectedItem.level] = piece;
							}
							GameCanvas.instance.onCommand((byte)0);
						} else {
							if (this.selectedItem.stats.unitSlots[this.selectedItem.level] != null) {
								this.applyResource(this.selectedItem.stats.unitSlots[this.selectedItem.level], 1);
							}
							this.selectedItem.stats.unitSlots[this.selectedItem.level] = null;
						}
						GameCanvas.instance.onCommand((byte)0);
						return;
					}
					break;
				}
			// Discard equipment into the archive
			case 6:
				{
					Equipment		s18 = (Equipment)args;
					this.ownedItems.removeElement(s18);
					for (int i = 0; i < this.slots.length; i++) {
						if (this.slots[i] == s18) {
							this.slots[i] = null;
							break;
						}
					}
					// The archive keeps at most 20 items
					if (this.archivedItems.size() == 20) {
						Equipment                s20            = (Equipment)this.archivedItems.elementAt(0);
						this.archivedItems.removeElementAt(0);
						s20.detach();
					}

					this.archivedItems.addElement(s18);
					// Kept for 30 days
					s18.expiryTime = this.date.getTime() + 2592000000L;
					Vector 	   s21   = new Vector();
					s21.addElement(new Effect('\u0001', s18.stats.level * 10000, 0));
					s18.group = new EffectGroup();
					s18.group.addElement(s21);
					return;
				}
			// Buy back archived equipment
			case 7:
				if (this.ownedItems.size() < 20) {
					Equipment		s25 = (Equipment)args;
					Effect cost = (Effect)s25.group.effects().elementAt(0);
					this.money.consume(cost.needed);
					s25.group.clear();
					s25.group = null;

					this.ownedItems.addElement(s25);
					s25.refresh();
					this.archivedItems.removeElement(s25);
					if (s25.group != null) {
						s25.group.clear();
						s25.group = null;
					}
					GameCanvas.instance.onCommand((byte) 0);
					GameStats.updateCountN((byte) 1);
					return;
				}
				GameCanvas.instance.currentScreen
					 .showDialog(Strings.label('\u00a2'), (byte) 1);
				return;

			// Take equipment out of the registry slots
			case 8:
				if (this.ownedItems.size() < 20) {
					Equipment		s26 = (Equipment)args;
					int n9  = ItemRegistry.instance.slots.indexOf(args);
					ItemRegistry.instance.slots.setElementAt(null, n9);
					Effect cost = (Effect)s26.group.effects().elementAt(0);
					this.money.consume(cost.needed);
					this.applyResource(s26, s26.threshold);

					if (s26.group != null) {
						s26.group.clear();
						s26.group = null;
					}
					GameCanvas.instance.onCommand((byte)0);
					return;
				}
				GameCanvas.instance.currentScreen
					 .showDialog(Strings.label('\u00a2'), (byte) 1);
				return;
			// Select equipment and load its power, speed and skill levels
			case 10:
				{
					this.selectedItem = (Equipment)args;
					Piece		s33                       = ItemRegistry.instance.getItem('P');
					s33.value = s33.threshold = this.selectedItem.stats.powerLevel;
					Piece		s34                         = ItemRegistry.instance.getItem('Q');
					s34.value = s34.threshold = this.selectedItem.stats.speedLevel;
					Piece		last6   = ItemRegistry.instance.getItem('R');
					last6.value = last6.threshold = this.selectedItem.stats.skillLevel;
					break;
				}
			case 11:
				{
					Equipment		s29 = (Equipment)args;
					this.applyResource(s29, s29.threshold);
					if (s29.group != null) {
						s29.group.clear();
						s29.group = null;
						return;
					}
					break;
				}
			case 113:
				this.addResource('\u0001', ((Integer)args).intValue());
				return;
			default:
				break;
		}
	}

	/**
	 * Adds an amount to a resource of the registry.
	 * @param d  resource key
	 * @param n  amount
	 */
	private void addResource(char d, int n) {
		resourceTable.getItem(d).apply(n);
	}

	/**
	 * Gives an item to the player. Equipment (state 6) is added to the owned
	 * list with a fresh symbol, everything else is added to its resource.
	 *
	 * @param s item
	 * @param n amount
	 */
	public final void applyResource(Piece s, int n) {
		switch (s.state) {
			case 6:
				s.apply(1);
				if (this.ownedItems.indexOf(s) == -1) {
					// New symbol: one above the highest symbol in use
					char maxSymbol = '\u1006';
					int lc = this.ownedItems.size();
					for (int i2 = 0; i2 < lc; i2++) {
						Equipment	last3 = (Equipment)this.ownedItems.elementAt(i2);
						if (maxSymbol < last3.symbol)
							maxSymbol     = last3.symbol;
					}
					lc = this.archivedItems.size();
					for (int i2 = 0; i2 < lc; i2++) {
						Equipment	          	last3 = (Equipment)this.archivedItems.elementAt(i2);
						if (maxSymbol < last3.symbol)
							maxSymbol     = last3.symbol;
					}

					s.symbol = (char)(maxSymbol + 1);
					((Equipment)s).stats
						 .symbol     = s.symbol;
					Equipment.assignSlots((Equipment)s);
					this.ownedItems.addElement(s);
					return;
				}
				break;

			default:
				this.addResource(s.symbol, n);
				break;
		}
	}

	/**
	 * Returns the cached {@link Commander} template for a type, creating it on
	 * first use. Only types 1 to 5 have templates; others return null.
	 *
	 * @param t product type
	 * @return product template or null
	 */
	public final Commander getProduct(byte t) {
		if (this.productCache != null) {
			int	         last5 = this.productCache.size();
			for (int i2 = 0; i2 < last5; i2++) {
				Commander cr2 = (Commander)this.productCache.elementAt(i2);
				if (cr2.symbol == (char)(t | 0x1000)) {
					return cr2;
				}
			}
		} else {
			this.productCache = new Vector();
		}
		Commander		              cr = null;
		switch (t) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				cr = new Commander();
				cr.symbol = (char)(t | 0x1000);
				cr.label = Equipment.describe(t);
				cr.extraData = Equipment.codeForGroup(t);
				// Type 2 is upgraded as far as possible
				if (t == 2) {
					boolean upgraded;
					do {
						upgraded = false;
						if (cr.upgradeStat(3)) {
							upgraded = true;
						}
						if (cr.upgradeStat(2)) {
							upgraded = true;
						}
						if (cr.upgradeStat(1)) {
							upgraded = true;
						}
					} while (upgraded);
				}
				break;
			default:
				break;
		}
		if (cr != null) {
			this.productCache.addElement(cr);
		}
		return cr;
	}
}
