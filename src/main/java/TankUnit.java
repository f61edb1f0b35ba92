/*
 * Runs a battle unit that sits on a 2x2 block of tiles and moves through stages 0 to 4: takeDamage
 * raises the stage at hit-point thresholds, and canFinishMove raises it when it starts a state 19
 * build-up. attach places the unit on a map and must come before everything else; update takes it
 * off again. canFinishMove picks the next action from stage and phase, using the target tile that
 * advancePath stores in prevFacing and chainCount. Each call of setActive then advances that
 * action as a state machine over state and attackIndex. Shots are built by aimShot and fireVolley
 * through traceShot, and getVisibility tests lines of sight with traceLine; both walk the tiles
 * crossed by a line one at a time. drawOverlay and refresh share one direction and mirror mapping
 * over the body tables, and the part counters that setActive advances feed drawPart.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TankUnit extends BattleUnit
{   
	public byte speed;
	
	/**
	 * Stage 0..4: takeDamage moves 0 to 1 and 1 or 2 to 3, and canFinishMove moves 1 to 2 and 3 to
	 * 4. The stage selects what state 6 fires and whether the part counters advance.
	 */
	private byte stage;
	/**
	 * Counts shots in the current state 6 sequence; planAttack clears it, and stage 0 keeps
	 * repeating the shot until it reaches 3.
	 */
	private byte turnCount;
	// each entry: {strength, x, y, previous x, previous y, direction}
	private Vector plannedMoves;
	private byte patrolIndex;
	/**
	 * Turn phase in stages 2 and 4: canFinishMove runs planRoute at 0 and planAttack at 1 and 2.
	 * State 19 sets it to 1 after starting its own action, and takeDamage clears it on a stage
	 * change.
	 */
	private byte phase;
	/**
	 * Frame counters for the eight fixed parts, one per slot of baseXOffsets. A negative value
	 * means the part is not drawn yet; from stage 2 on, setActive counts each one up and cycles it
	 * through 0..4 once it reaches 0.
	 */
	private byte[] spriteFrames;
	/**
	 * Frame counters for the five moving parts, used like spriteFrames but advanced only in stage
	 * 4.
	 */
	private byte[] soundTimers;
	/**
	 * Position 0..15 of each moving part on the eight-slot loop of baseXOffsets; the slot is
	 * animIndex >> 1, and the position decides whether the part is drawn behind the body or over
	 * it.
	 */
	private byte[] animIndex;
	/**
	 * Upward lift in pixels for each moving part, passed to drawPart.
	 */
	private byte[] animPhase;
	
	/**
	 * Arm sprite offsets inside the 128-pixel-wide body box, indexed by the direction 0..4 that
	 * drawOverlay derives from facing.
	 */
	private final static byte[] armXOffsets =
	{
		42, 47, 48, 45, 42
	};
	private final static byte[] armYOffsets =
	{
		18, 15, 17, 18, 17
	};
	/**
	 * Offsets of the eight part slots from the anchor point. Taken in order they trace a closed
	 * loop around about (-10, -23), so stepping animIndex carries a part around it.
	 */
	private static byte[] baseXOffsets =
	{
		-10, 5, 8, 5, -10, -25, -28, -25
	};
	private static byte[] baseYOffsets =
	{
		-36, -31, -23, -15, -10, -15, -23, -31
	};
	/**
	 * Body sprite table with one entry per frame: destination offset inside the 128-wide box,
	 * size, and source position in iconO. Entries 0..14 are three frames for each direction 0..4;
	 * entries 15..20 form the two groups of three used by the state 4 and 5 poses.
	 */
	private static short[] bodyOffsetX =
	{
		35, 27, 43, 44, 36, 43, 49, 38, 43, 46, 34, 42, 34, 27, 40, 31, 33, 30, 42, 34, 44
	};
	private static short[] bodyOffsetY =
	{
		28, 36, 26, 26, 34, 25, 27, 29, 26, 25, 24, 28, 27, 26, 28, 45, 49, 72, 31, 43, 57
	};
	private static short[] bodyWidths =
	{
		59, 76, 45, 60, 61, 57, 45, 40, 54, 57, 60, 58, 62, 75, 48, 66, 70, 66, 64, 71, 62
	};
	private static short[] bodyHeights =
	{
		74, 66, 76, 77, 71, 80, 81, 79, 82, 84, 85, 81, 79, 80, 78, 65, 65, 50, 79, 68, 57
	};
	private static short[] bodySrcX =
	{
		0, 104, 58, 0, 108, 0, 59, 180, 169, 0, 104, 57, 116, 220, 60, 242, 223, 242, 178, 226, 164
	};
	private static short[] bodySrcY =
	{
		0, 0, 159, 75, 66, 152, 0, 0, 79, 233, 137, 236, 222, 0, 81, 214, 81, 280, 218, 146, 161
	};

	/**
	 * Sets the starting stats and randomises the part timers; the unit has no map position until
	 * attach is called.
	 */
	public TankUnit(BattleMap map)
	{
		stage = 0;
		slot = 0;
		speed = 52;
		map.hasTopIconB = true;
		maxMovePoints = 2500;
		maxHealth = 5000;
		sightRange = 15;
		aimRadius = 30;
		armor = 65;
		defenseBonus = 40;
		attackRange = 55;
		map.hasIconO = true;
		map.hasTopIconF = true;
		map.hasTopIconL = true;
		map.hasTopIconP = true;
		map.hasTopIconE = true;
		map.hasTopIconR = true;
		map.hasTopIconS = true;
		isMarked = true;
		movePoints = maxMovePoints;
		hitPoints = maxHealth;
		movesPerTurn = 30;
		// patrolIndex 0..2 picks which of every third border tile the stage 4 volley starts on,
		// and rotates after each volley.
		patrolIndex = (byte)Midlet.randomInt(0, 2);
		spriteFrames = new byte[8];
		byte frameCount = (byte)this.spriteFrames.length;

		for (byte i = 0; i != frameCount; ++i)
		{
			// Start values between -50 and -25 delay each fixed part by a different number of
			// stage 2 calls before drawPart shows it and before framesReady can become true.
			this.spriteFrames[i] = (byte)Midlet.randomInt(-50, -25);
		}

		this.soundTimers = new byte[5];
		// Starting loop positions; after the >> 1 in the render methods they begin on slots 0, 2,
		// 1, 3 and 1.
		this.animIndex = new byte[]
		{
			0, 5, 3, 7, 2
		};
		this.animPhase = new byte[5];
		byte timerCount = (byte)this.soundTimers.length;

		for (byte i = 0; i != timerCount; ++i)
		{
			this.soundTimers[i] = (byte)Midlet.randomInt(-50, -25);
			// Each moving part is lifted ten pixels more than the one before, on top of a random
			// base from randomInt(0, 10) + 5.
			this.animPhase[i] = (byte)(Midlet.randomInt(0, 10) + 5 + i * 10);
		}
	}

	public final char getGlyph()
	{
		return 'v';
	}

	/**
	 * Places the unit with tile (11, 15) as its bottom-right corner and claims the block from (10,
	 * 14) to (11, 15) as occupant. It must run before any method that reads map, and update undoes
	 * it.
	 */
	public final void attach(BattleMap map)
	{
		this.tileX = 11;
		this.tileY = 15;
		this.facing = 3;
		this.map = map;
		this.toggles = this.map.toggles;
		this.currentTile = this.map.tiles[this.tileX][this.tileY];
		this.currentTile.occupant = this;
		this.map.tiles[this.tileX - 1][this.tileY].occupant = this;
		this.map.tiles[this.tileX][this.tileY - 1].occupant = this;
		this.map.tiles[this.tileX - 1][this.tileY - 1].occupant = this;
		this.state = 0;
		this.queue = new Vector();
		this.observer = null;
	}

	/**
	 * Lowers armor and defense bonus from the constructor's 65 and 40 to 15 and 0.
	 */
	public final void resetState()
	{
		this.armor = 15;
		this.defenseBonus = 0;
	}
	
	/**
	 * Starts the state 18 route. Six entries of strength 35 begin on the unit's four tiles, two of
	 * them twice, with previous position equal to the start and direction 0, so each entry's first
	 * step comes from advanceMoves' random direction roll.
	 */
	private void planRoute()
	{
		this.plannedMoves = new Vector();
		this.plannedMoves.addElement(new int[]
		{
			35, this.tileX, this.tileY, this.tileX, this.tileY, 0
		});
		this.plannedMoves.addElement(new int[]
		{
			35, this.tileX, this.tileY - 1, this.tileX, this.tileY - 1, 0
		});
		this.plannedMoves.addElement(new int[]
		{
			35, this.tileX - 1, this.tileY, this.tileX - 1, this.tileY, 0
		});
		this.plannedMoves.addElement(new int[]
		{
			35, this.tileX - 1, this.tileY - 1, this.tileX - 1, this.tileY - 1, 0
		});
		this.plannedMoves.addElement(new int[]
		{
			35, this.tileX, this.tileY, this.tileX, this.tileY, 0
		});
		this.plannedMoves.addElement(new int[]
		{
			35, this.tileX, this.tileY - 1, this.tileX, this.tileY - 1, 0
		});
		// Each action costs 30 of movesLeft; canFinishMove starts no action once fewer than 30 are
		// left.
		this.movesLeft -= 30;
		this.state = 18;
		this.attackIndex = 0;

		if (this.isDone)
		{
			this.focusAt(this.tileX * 40, this.tileY * 40);
			this.focusMode = 2;
		}
	}

	/**
	 * Fires one shot from the corner pixel (tileX * 40, tileY * 40) at the centre of the given
	 * tile and passes 35 as traceShot's flags. Unlike aimShot, it adds no random spread.
	 */
	private void fireVolley(byte posX, byte posY)
	{
		int startX = this.tileX * 40;
		int startY = this.tileY * 40;
		int endX = posX * 40 + 20;
		int endY = posY * 40 + 20;
		// Quadrants in screen terms, where y grows downward: 1 is right-above, 2 left-above, 3
		// left-below and 4 right-below; ties count as right or below.
		byte quadrant = (byte)(endX >= startX ? (endY >= startY ? 4 : 1) : (endY >= startY ? 3 : 2));
		double slope = startX == endX ? Double.MAX_VALUE : Math.abs((double)(endY - startY) / (double)(endX - startX));
		// Builds a counter-clockwise angle with y pointing up: quadrant 1 uses atan as is, 2 gives
		// PI - atan, 3 gives PI + atan and 4 gives 2PI - atan. traceShot then moves by cos(angle)
		// in x and by -sin(angle) in screen y. A vertical line passes Double.MAX_VALUE as its
		// slope.
		double angle = super.atanApprox(slope) * (double)(quadrant % 2 == 0 ? -1 : 1) + (quadrant == 4 ? Math.PI * 2D : (quadrant == 1 ? 0.0D : Math.PI));
		Projectile shot = this.traceShot(startX, startY, endX, endY, 35, angle, (byte)100, this);
		// The shot goes into floatingLabels, the same list that state 4 scans for projectiles.
		this.map.floatingLabels.addElement(shot);
		this.track(shot, false);
	}

	/**
	 * Advances each planned entry by one tile per call. Entries at strength 0 or less are dropped
	 * and the others may split. Each remaining entry then takes one step inside columns 7..27 and
	 * rows 2..27, never onto the unit's own four tiles and never straight back to the tile it just
	 * left.
	 */
	private void advanceMoves()
	{
		if (this.plannedMoves != null)
		{
			int index = 0;

			while (index < this.plannedMoves.size())
			{
				int[] move;

				if ((move = (int[])this.plannedMoves.elementAt(index))[0] <= 0)
				{
					// The index is not incremented after a removal, so the entry that slid into
					// this slot is checked next.
					this.plannedMoves.removeElementAt(index);
					continue;
				}

				++index;

				// The split chance rises as strength falls: the roll must be below 7 - strength /
				// 5, which is 0 at strength 35 and 5 at strength 10.
				if (move[0] > 1 && Midlet.randomInt(1, 10) < 7 - move[0] / 5)
				{
					// split off a branch carrying part of the remaining strength
					int[] branch = new int[6];
					// move[0] > 1 makes the upper bound at least 1. The branch's share is taken
					// out of the parent, so the total strength stays the same.
					branch[0] = Midlet.randomInt(1, move[0] - 1);
					move[0] -= branch[0];
					// Copies the position and previous position. The branch's direction stays 0,
					// so it will roll a fresh direction.
					System.arraycopy(move, 1, branch, 1, 4);
					// Inserted at index, right after its parent, the branch takes its own step
					// later in this same pass.
					this.plannedMoves.insertElementAt(branch, index);
				}

				int fromX = move[1];
				int fromY = move[2];
				boolean moved = false;

				while (!moved)
				{
					// Only a roll of 1 picks a random direction from 1..8; otherwise the entry
					// keeps its direction. When the kept direction is blocked, or is 0 for a new
					// entry, no case moves it and the loop rolls again, so turns happen only on
					// that roll.
					byte direction = (byte)(Midlet.randomInt(1, 10) < 2 ? Midlet.randomInt(1, 8) : move[5]);

					switch (direction)
					{
						// Directions: 1 left, 2 up, 3 right, 4 down, 5 up-left, 6 up-right, 7
						// down-right, 8 down-left. Each case checks that the new tile is not the
						// previous one, lies inside the 7..27 by 2..27 area and is not one of the
						// unit's tiles.
						case 1:
							if ((move[1] - 1 != move[3] || move[2] != move[4]) && move[1] - 1 >= 7 && move[1] - 1 <= 27 && move[2] >= 2 && move[2] <= 27 && !this.isAtTile(move[1] - 1, move[2]))
							{
								--move[1];
								move[5] = 1;
								this.stepMove(move);
								moved = true;
							}

							break;

						case 2:
							if ((move[1] != move[3] || move[2] - 1 != move[4]) && move[1] >= 7 && move[1] <= 27 && move[2] - 1 >= 2 && move[2] - 1 <= 27 && !this.isAtTile(move[1], move[2] - 1))
							{
								--move[2];
								move[5] = 2;
								this.stepMove(move);
								moved = true;
							}

							break;

						case 3:
							if ((move[1] + 1 != move[3] || move[2] != move[4]) && move[1] + 1 >= 7 && move[1] + 1 <= 27 && move[2] >= 2 && move[2] <= 27 && !this.isAtTile(move[1] + 1, move[2]))
							{
								++move[1];
								move[5] = 3;
								this.stepMove(move);
								moved = true;
							}

							break;

						case 4:
							if ((move[1] != move[3] || move[2] + 1 != move[4]) && move[1] >= 7 && move[1] <= 27 && move[2] + 1 >= 2 && move[2] + 1 <= 27 && !this.isAtTile(move[1], move[2] + 1))
							{
								++move[2];
								move[5] = 4;
								this.stepMove(move);
								moved = true;
							}

							break;

						case 5:
							if ((move[1] - 1 != move[3] || move[2] - 1 != move[4]) && move[1] - 1 >= 7 && move[1] - 1 <= 27 && move[2] - 1 >= 2 && move[2] - 1 <= 27 && !this.isAtTile(move[1] - 1, move[2] - 1))
							{
								--move[1];
								--move[2];
								move[5] = 5;
								this.stepMove(move);
								moved = true;
							}

							break;

						case 6:
							if ((move[1] + 1 != move[3] || move[2] - 1 != move[4]) && move[1] + 1 >= 7 && move[1] + 1 <= 27 && move[2] - 1 >= 2 && move[2] - 1 <= 27 && !this.isAtTile(move[1] + 1, move[2] - 1))
							{
								++move[1];
								--move[2];
								move[5] = 6;
								this.stepMove(move);
								moved = true;
							}

							break;

						case 7:
							if ((move[1] + 1 != move[3] || move[2] + 1 != move[4]) && move[1] + 1 >= 7 && move[1] + 1 <= 27 && move[2] + 1 >= 2 && move[2] + 1 <= 27 && !this.isAtTile(move[1] + 1, move[2] + 1))
							{
								++move[1];
								++move[2];
								move[5] = 7;
								this.stepMove(move);
								moved = true;
							}

							break;

						case 8:
							if ((move[1] - 1 != move[3] || move[2] + 1 != move[4]) && move[1] - 1 >= 7 && move[1] - 1 <= 27 && move[2] + 1 >= 2 && move[2] + 1 <= 27 && !this.isAtTile(move[1] - 1, move[2] + 1))
							{
								--move[1];
								++move[2];
								move[5] = 8;
								this.stepMove(move);
								moved = true;
							}
					}
				}

				// The step is taken; the tile it left is the one the next step may not go back to.
				move[3] = fromX;
				move[4] = fromY;
			}
		}
	}

	/**
	 * Applies the effects of the tile just entered: 1000 damage if it holds a wall with a
	 * baseType, and 50 if something occupies it; both can apply. Strength is spent, and a type 3
	 * effect spawned at the tile centre, only on tiles without items, so an entry crossing item
	 * tiles keeps its strength.
	 */
	private void stepMove(int[] coords)
	{
		Building building;
		if ((building = this.map.tiles[coords[1]][coords[2]].wall) != null && building.baseType != null)
		{
			this.map.applyDamage(coords[1], coords[2], 1000, this, (byte)5, this);
		}

		if (this.map.tiles[coords[1]][coords[2]].occupant != null)
		{
			this.map.applyDamage(coords[1], coords[2], 50, this, (byte)5, this);
		}

		if (!this.map.tiles[coords[1]][coords[2]].hasItems())
		{
			--coords[0];
			this.map.floatingLabels.addElement(Projectile.spawnAt(coords[1] * 40 + 20, coords[2] * 40 + 20, this.map, 3));
		}
	}

	/**
	 * Maps a tile type to a factor from 0 to 1: types 11 and 25 give 1.0, types 1..4 give 0.5, and
	 * any type not listed falls through to 0.
	 */
	public final double getDefenseFactor(byte tileType)
	{
		switch (tileType)
		{
		case 1:
		case 2:
		case 3:
		case 4:
			return 0.5D;
		case 5:
		case 6:
			return 0.3D;
		case 7:
		case 8:
			return 0.2D;
		case 9:
		case 10:
		case 12:
		case 13:
		case 14:
		case 15:
		case 20:
		case 23:
		case 24:
		default:
			return 0.0D;
		case 11:
			return 1.0D;
		case 16:
		case 17:
			return 0.2D;
		case 18:
		case 19:
			return 0.3D;
		case 21:
		case 22:
			return 0.25D;
		case 25:
			return 1.0D;
		}
	}

	/**
	 * Takes the unit off the map: clears occupant on all four block tiles, drops its map, queue
	 * and links, and sets position and facing to -1. attach must run again before the unit is
	 * used.
	 */
	public final void update()
	{
		if (this.currentTile != null)
		{
			this.map.tiles[this.currentTile.tileX - 1][this.currentTile.tileY].occupant = null;
			this.map.tiles[this.currentTile.tileX][this.currentTile.tileY - 1].occupant = null;
			this.map.tiles[this.currentTile.tileX - 1][this.currentTile.tileY - 1].occupant = null;
			this.currentTile.occupant = null;
			this.currentTile = null;
		}

		this.tileX = -1;
		this.tileY = -1;
		this.facing = -1;
		this.toggles = null;
		this.queue = null;
		this.observer = null;
		this.followed = null;
		this.link = null;
		this.state = 0;
		this.map = null;
	}

	/**
	 * Advances the unit by one step of its state machine. The part counters and hitFlashTimer move
	 * on every call, then state decides the action while attackIndex counts steps inside that
	 * state. isAttackTurn chooses between setting actionCode to 1 and calling finishAction
	 * whenever the unit is idle or finishes dying.
	 */
	public final void setActive(boolean isAttackTurn)
	{
		if (super.hitFlashTimer != 0)
		{
			if (super.hitFlashTimer > 0)
			{
				--super.hitFlashTimer;
			}
			else
			{
				// A negative hitFlashTimer climbs back toward 0 by 1 or 2; the upper bound of the
				// random step drops to 1 at -1.
				super.hitFlashTimer += Midlet.randomInt(1, super.hitFlashTimer == -1 ? 1 : 2);
			}
		}

		boolean framesReady = true;

		if (this.stage > 1)
		{
			byte frameCount = (byte)this.spriteFrames.length;

			for (byte i = 0; i != frameCount; ++i)
			{
				// From stage 2 on, each fixed part counts up, so the negative start values act as
				// a delay; after that the frame cycles through 0..4.
				if (++this.spriteFrames[i] > 4)
				{
					this.spriteFrames[i] = 0;
				}

				// framesReady is true only when no fixed part is still in its delay. Below stage 2
				// nothing is counted and it stays true.
				framesReady = framesReady && this.spriteFrames[i] >= 0;
			}
		}

		boolean timersReady = true;

		if (this.stage == 4)
		{
			byte timerCount = (byte)this.soundTimers.length;

			for (byte i = 0; i != timerCount; ++i)
			{
				if (++this.soundTimers[i] > 4)
				{
					this.soundTimers[i] = 0;
				}

				// animIndex wraps from 15 to 0, so a part goes once around the eight slots every
				// 16 calls.
				if (++this.animIndex[i] > 15)
				{
					this.animIndex[i] = 0;
				}

				// timersReady means every moving part has finished its delay; it is computed only
				// in stage 4.
				timersReady = timersReady && this.soundTimers[i] >= 0;
			}
		}

		if (this.state == 0)
		{
			if (isAttackTurn)
			{
				this.actionCode = 1;
			}
			else
			{
				this.finishAction();
			}
		}
		else
		{
			Projectile shot;

			switch (this.state)
			{
			// State 4, entered from die, plays a 12-step sequence. At step 1 it sets lifeTimer to
			// 0 on each Projectile in floatingLabels whose state is 11. At step 13 it settles in
			// state 5, moves the selected units to this unit's tile and sets slot to 3.
			case 4:
				if (this.attackIndex == 1)
				{
					int labelCount = this.map.floatingLabels.size();

					for (int i = 0; i != labelCount; ++i)
					{
						if ((shot = (Projectile)this.map.floatingLabels.elementAt(i)).state == 11)
						{
							shot.lifeTimer = 0;
						}
					}
				}

				++this.attackIndex;
				this.map.invalidate();

				if (this.attackIndex == 13)
				{
					this.state = 5;
					this.attackIndex = 1;

					if (isAttackTurn)
					{
						this.actionCode = 1;
					}
					else
					{
						this.finishAction();
					}

					this.map.moveSelectedUnits(this.tileX, this.tileY);
					this.slot = 3;
				}

				break;

			// State 6 turns one step per call toward the target tile (prevFacing, chainCount),
			// then counts attackIndex. The shot goes out at step 3 and the sequence ends at step
			// 5.
			case 6:
				byte aimDirection;

				if ((aimDirection = this.getDirectionTo(this.prevFacing * 40 + 20, this.chainCount * 40 + 20)) != this.facing)
				{
					this.turnToward(aimDirection);
					this.map.invalidate();
				}
				else
				{
					++this.attackIndex;
					this.map.invalidate();

					if (this.attackIndex == 3)
					{
						switch (this.stage)
						{
						case 0:
							// Stage 0 fires one aimed shot with weaponId 15, which aimShot turns
							// into a deviation of 20.
							shot = this.aimShot(this.prevFacing, this.chainCount, (byte)15, (byte)50, this);
							this.map.floatingLabels.addElement(shot);
							this.track(shot, true);
							break;

						case 1:
						case 3:
						default:
							break;

						case 2:
							// Stage 2 fires 15 aimed shots at once with weaponId 5, a deviation of
							// 30, so they scatter wider than stage 0's single shot.
							for (int i = 0; i < 15; ++i)
							{
								shot = this.aimShot(this.prevFacing, this.chainCount, (byte)5, (byte)25, this);
								this.map.floatingLabels.addElement(shot);
								this.track(shot, true);
							}

							break;

						case 4:
						{
							// shoot along the border of the field, at every third tile
							byte column = (byte)(this.patrolIndex + 7);
							byte row = 2;
							byte skip = 0;

							// The four loops walk the rectangle of columns 7..27 and rows 2..27
							// clockwise: the top row from column patrolIndex + 7, then column 27,
							// then row 27, then column 7. skip carries across the corners, so the
							// every-third spacing continues around the whole loop. With
							// patrolIndex 0, for example, the top row fires at columns 7, 10, ...,
							// 25 and leaves skip at 2 after column 26, so the right edge fires
							// first at row 3.
							for (; column < 27; ++column)
							{
								if (skip == 0)
								{
									this.fireVolley(column, (byte)2);
								}

								if (++skip == 3)
								{
									skip = 0;
								}
							}

							for (; row < 27; ++row)
							{
								if (skip == 0)
								{
									this.fireVolley(column, row);
								}

								if (++skip == 3)
								{
									skip = 0;
								}
							}

							for (; column > 7; --column)
							{
								if (skip == 0)
								{
									this.fireVolley(column, row);
								}

								if (++skip == 3)
								{
									skip = 0;
								}
							}

							for (; row > 2; --row)
							{
								if (skip == 0)
								{
									this.fireVolley(column, row);
								}

								if (++skip == 3)
								{
									skip = 0;
								}
							}

							// The next volley's every-third pattern starts one tile further along,
							// cycling through offsets 0, 1 and 2.
							if (++this.patrolIndex > 2)
							{
								this.patrolIndex = 0;
							}

							break;
						}
						}
					}

					if (this.attackIndex == 5)
					{
						++this.turnCount;

						// In stage 0 the unit fires three times in a row; in other stages it
						// fires only once.
						if (this.stage != 0 || this.turnCount >= 3)
						{
							this.state = 15;
							this.attackIndex = 0;
						}
						else
						{
							this.attackIndex = 1;
						}
					}
				}

				break;

			// State 11, chosen by canFinishMove when the target is next to the unit's block, turns
			// first. At step 3 it spawns a linked effect of 1000 at the target tile's centre,
			// using that tile's terrain defense, and it ends at step 5 as state 6 does.
			case 11:
				byte meleeDirection;

				if ((meleeDirection = this.getDirectionTo(this.prevFacing * 40 + 20, this.chainCount * 40 + 20)) != this.facing)
				{
					this.turnToward(meleeDirection);
					this.map.invalidate();
				}
				else
				{
					++this.attackIndex;
					this.map.invalidate();

					if (this.attackIndex == 3)
					{
						shot = Projectile.spawnLinked(this.prevFacing * 40 + 20, this.chainCount * 40 + 20, this.map, (short)1000, this.getTerrainDefense(this.map.tiles[this.prevFacing][this.chainCount]), this.isDone, this);
						this.map.floatingLabels.addElement(shot);
						this.track(shot, true);
					}

					if (this.attackIndex == 5)
					{
						this.state = 15;
						this.attackIndex = 0;
					}
				}

				break;

			case 12:
				// State 12, set by respawnAtTile, waits until pauseTicks reaches 0 and then goes
				// idle.
				if (this.pauseTicks == 0)
				{
					this.state = 0;
				}

				break;

			case 15:
				// State 15 closes every attack: it waits until the queue is empty or absent before
				// going idle.
				if (this.queue == null || this.queue.isEmpty())
				{
					this.state = 0;
				}

				return;

			case 16:
				// State 16 waits for an empty queue but goes idle only on an attack turn.
				if (this.queue == null || this.queue.isEmpty())
				{
					if (isAttackTurn)
					{
						this.state = 0;
					}
				}

				break;

			case 18:
				// State 18 advances the route on every call. While entries remain, attackIndex
				// cycles 1, 2, 3 and back to 1. Once the list is empty it runs on to 5 and hands
				// over to state 15; a route that empties during step 2, for example, passes
				// through steps 3 and 4 before ending at 5.
				++this.attackIndex;
				this.advanceMoves();
				this.map.invalidate();

				if (this.attackIndex != 3 || this.plannedMoves == null || this.plannedMoves.isEmpty())
				{
					if (this.attackIndex == 5)
					{
						this.state = 15;
						this.attackIndex = 0;
					}

					return;
				}

				this.attackIndex = 1;
				break;

			case 19:
				// State 19 shakes the view with random scroll offsets of up to 5 pixels and cycles
				// attackIndex through 1..3. Each time the index reaches 3, it checks whether all
				// parts of the current stage have finished their delay.
				if (this.stage == 2)
				{
					++this.attackIndex;
					this.map.scrollDeltaX = Midlet.randomInt(-5, 5);
					this.map.scrollDeltaY = Midlet.randomInt(-5, 5);
					this.map.invalidate();

					if (this.attackIndex == 3)
					{
						if (framesReady)
						{
							// planRoute sets state 18 and attackIndex 0, but attackIndex is set to
							// 1 right after, so the route starts at step 1.
							this.planRoute();
							this.phase = 1;
							this.state = 18;
						}

						this.attackIndex = 1;
					}
				}

				if (this.stage == 4)
				{
					++this.attackIndex;
					this.map.scrollDeltaX = Midlet.randomInt(-5, 5);
					this.map.scrollDeltaY = Midlet.randomInt(-5, 5);
					this.map.invalidate();

					if (this.attackIndex == 3)
					{
						if (timersReady)
						{
							// Stage 4 targets the tile just right of the unit's block, so state 6
							// first turns that way and then fires the border volley.
							this.prevFacing = (byte)(this.tileX + 1);
							this.chainCount = this.tileY;
							this.phase = 1;
							this.state = 6;
						}

						this.attackIndex = 1;
						return;
					}
				}
			}
		}
	}

	/**
	 * Enters state 12 and focuses the view on the corner pixel of the unit's tile.
	 */
	protected final void respawnAtTile()
	{
		this.state = 12;
		this.resetTrail();
		this.focusAt(this.tileX * 40, this.tileY * 40);
	}

	/**
	 * Starts state 6 against (prevFacing, chainCount). rangeOffset is the target tile's terrain
	 * defense, capped at attackRange; aimShot divides by attackRange - rangeOffset, so a higher
	 * defense raises the ratio that aimShot builds its range from.
	 */
	private void planAttack()
	{
		this.turnCount = 0;
		this.movesLeft -= 30;
		this.attackIndex = 0;
		this.state = 6;
		this.rangeOffset = this.getTerrainDefense(this.map.tiles[this.prevFacing][this.chainCount]);

		if (this.rangeOffset > this.attackRange)
		{
			this.rangeOffset = this.attackRange;
		}

		if (this.isDone)
		{
			// The focus point is shifted up and to the left by twice attackRange pixels, as at the
			// start of state 19.
			this.focusAt(this.tileX * 40 - (this.attackRange << 1), this.tileY * 40 - (this.attackRange << 1));
			this.focusMode = 2;
		}
	}

	public final void updateFacing()
	{
	}

	/**
	 * Sets isDone when any of the four block tiles passes hasAmmo on the low two bits of its
	 * flags, then calls updateType on the wall of each block tile that is visible. Once the map
	 * reports game over, isDone is forced to true.
	 */
	public final void updateVisibility()
	{
		if (!this.map.isGameOver())
		{
			this.isDone = false;

			if (this.currentTile != null)
			{
				this.isDone = this.hasAmmo((byte)(this.currentTile.flags & 3)) || this.hasAmmo((byte)(this.map.tiles[this.currentTile.tileX - 1][this.currentTile.tileY - 1].flags & 3)) || this.hasAmmo((byte)(this.map.tiles[this.currentTile.tileX - 1][this.currentTile.tileY].flags & 3)) || this.hasAmmo((byte)(this.map.tiles[this.currentTile.tileX][this.currentTile.tileY - 1].flags & 3));
			}

			if (this.isDone && this.currentTile != null)
			{
				if (this.currentTile.isVisible() && this.currentTile.wall != null)
				{
					this.currentTile.wall.updateType();
				}

				if (this.map.tiles[this.currentTile.tileX - 1][this.currentTile.tileY - 1].isVisible() && this.map.tiles[this.currentTile.tileX - 1][this.currentTile.tileY - 1].wall != null)
				{
					this.map.tiles[this.currentTile.tileX - 1][this.currentTile.tileY - 1].wall.updateType();
				}

				if (this.map.tiles[this.currentTile.tileX][this.currentTile.tileY - 1].isVisible() && this.map.tiles[this.currentTile.tileX][this.currentTile.tileY - 1].wall != null)
				{
					this.map.tiles[this.currentTile.tileX][this.currentTile.tileY - 1].wall.updateType();
				}

				if (this.map.tiles[this.currentTile.tileX - 1][this.currentTile.tileY].isVisible() && this.map.tiles[this.currentTile.tileX - 1][this.currentTile.tileY].wall != null)
				{
					this.map.tiles[this.currentTile.tileX - 1][this.currentTile.tileY].wall.updateType();
				}
			}
		}
		else
		{
			this.isDone = true;
		}
	}

	/**
	 * Only the shadow is drawn here; the body is drawn by renderOnTile.
	 */
	public final void renderSprite(Graphics g, int x, int y)
	{
		if (this.isDone)
		{
			this.drawShadow(g, x, y);
		}
	}

	/**
	 * Draws the unit only when the map draws the row of its bottom tiles. After the body it
	 * redraws the walls and items of the block tiles, top-left, top-right, bottom-left and then
	 * its own tile, so they appear over the body. Finally it calls drawColumns with tileX + 1 and
	 * rows tileY - 1 and tileY, and returns that result.
	 */
	public final boolean renderOnTile(Graphics g, int clipX, int clipY, Tile target)
	{
		if (this.currentTile != null && target.tileY == this.currentTile.tileY)
		{
			int drawX = clipX + this.map.tiles[this.currentTile.tileX][this.currentTile.tileY].screenX;
			// The +10 moves the anchor down; drawHitFlash is given the y without that shift.
			int drawY = clipY + (this.map.tiles[this.currentTile.tileX][this.currentTile.tileY].screenY + 10);
			this.drawOverlay(g, drawX, drawY);

			if (this.isDone)
			{
				this.drawHitFlash(g, drawX, drawY - 10);
			}

			if (this.map.tiles[this.tileX - 1][this.tileY - 1].wall != null)
			{
				this.map.tiles[this.tileX - 1][this.tileY - 1].wall.draw(g, clipX, clipY);
			}

			if (this.map.tiles[this.tileX - 1][this.tileY - 1].hasItems())
			{
				this.map.tiles[this.tileX - 1][this.tileY - 1].renderItems(g, clipX, clipY, this.map);
			}

			if (this.map.tiles[this.tileX][this.tileY - 1].wall != null)
			{
				this.map.tiles[this.tileX][this.tileY - 1].wall.draw(g, clipX, clipY);
			}

			if (this.map.tiles[this.tileX][this.tileY - 1].hasItems())
			{
				this.map.tiles[this.tileX][this.tileY - 1].renderItems(g, clipX, clipY, this.map);
			}

			if (this.map.tiles[this.tileX - 1][this.tileY].wall != null)
			{
				this.map.tiles[this.tileX - 1][this.tileY].wall.draw(g, clipX, clipY);
			}

			if (this.map.tiles[this.tileX - 1][this.tileY].hasItems())
			{
				this.map.tiles[this.tileX - 1][this.tileY].renderItems(g, clipX, clipY, this.map);
			}

			if (this.currentTile.wall != null)
			{
				this.currentTile.wall.draw(g, clipX, clipY);
			}

			if (this.currentTile.hasItems())
			{
				this.currentTile.renderItems(g, clipX, clipY, this.map);
			}

			return this.map.drawColumns(g, this.tileX + 1, this.tileY - 1, this.tileY);
		}
		else
		{
			return false;
		}
	}

	public final void takeDamage(int amount, Actor source)
	{
		super.takeDamage(amount, source);

		// Falling below half of the 5000 starting hit points moves stage from 0 to 1; reaching 0
		// moves 1 or 2 on to 3.
		if (this.stage == 0 && this.hitPoints < 2500)
		{
			this.stage = 1;
			this.phase = 0;
		}

		if ((this.stage == 1 || this.stage == 2) && this.hitPoints == 0)
		{
			this.stage = 3;
			this.phase = 0;
		}
	}

	public final void reduceMovePoints(int amount, Actor source)
	{
		super.reduceMovePoints(amount, source);
	}

	/**
	 * Draws the body inside a box 128 pixels wide whose left edge is x - 65 and whose top is y -
	 * 107. Facings 5, 6 and 7 reuse directions 3, 2 and 1 mirrored (transform 2 is MIDP's
	 * TRANS_MIRROR), and facing 8 maps to direction 0 unmirrored. Each direction owns three body
	 * frames starting at direction * 3.
	 */
	protected final void drawOverlay(Graphics g, int x, int y)
	{
		if (this.isDone)
		{
			// pose falls back to 0 while attackIndex is 0, so a state that has not taken its first
			// step draws the standing frame.
			byte pose = this.attackIndex == 0 ? 0 : this.state;
			int direction = this.facing;
			int flip = 0;

			if (this.facing > 4)
			{
				if (this.facing == 8)
				{
					direction = 0;
				}
				else
				{
					direction = 8 - this.facing;
					flip = 2;
				}
			}

			int frame = direction * 3;
			byte step = this.attackIndex;

			switch (pose)
			{
			case 4:
			{
				g.drawImage(this.map.topIconB, x - 30, y - 24, 0);
				int bodyFlip = this.facing != 7 && this.facing != 6 && this.facing != 3 && this.facing != 2 ? 0 : 2;
				// Death frames come from one of two groups, 15..17 or 18..20, chosen by facing;
				// steps 1..6 show the first frame and steps 7..12 the second. For example, facing
				// 3 at step 8 gives (8 - 1) / 6 + 15 = 16.
				int index = (step - 1) / 6 + 3 * (this.facing < 6 && this.facing != 1 ? 5 : 6);
				// A mirrored frame measures its offset from the right edge of the 128-wide box:
				// 128 - offset - width.
				g.drawRegion(this.map.iconO, bodySrcX[index], bodySrcY[index], bodyWidths[index], bodyHeights[index], bodyFlip, x - 65 + (bodyFlip == 0 ? bodyOffsetX[index] : 128 - bodyOffsetX[index] - bodyWidths[index]), y - 107 + bodyOffsetY[index], 0);
				break;
			}

			case 5:
			{
				g.drawImage(this.map.topIconB, x - 30, y - 24, 0);
				int bodyFlip = this.facing != 7 && this.facing != 6 && this.facing != 3 && this.facing != 2 ? 0 : 2;
				// State 5 holds the third frame of the same group.
				int index = 2 + 3 * (this.facing < 6 && this.facing != 1 ? 5 : 6);
				g.drawRegion(this.map.iconO, bodySrcX[index], bodySrcY[index], bodyWidths[index], bodyHeights[index], bodyFlip, x - 65 + (bodyFlip == 0 ? bodyOffsetX[index] : 128 - bodyOffsetX[index] - bodyWidths[index]), y - 107 + bodyOffsetY[index], 0);
				break;
			}

			case 11:
				// State 11 shows frame 1 of the direction for steps 1 and 2 and frame 2 from step
				// 3, the step that releases the hit.
				int attackFrame = step < 3 ? 1 : 2;
				g.drawImage(this.map.topIconB, x - 30, y - 24, 0);
				this.renderFrontLayer(g, x, y);
				g.drawRegion(this.map.iconO, bodySrcX[attackFrame + frame], bodySrcY[attackFrame + frame], bodyWidths[attackFrame + frame], bodyHeights[attackFrame + frame], flip, x - 65 + (flip == 0 ? bodyOffsetX[attackFrame + frame] : 128 - bodyOffsetX[attackFrame + frame] - bodyWidths[attackFrame + frame]), y - 107 + bodyOffsetY[attackFrame + frame], 0);
				this.renderBackLayer(g, x, y);
				break;

			case 6:
			case 18:
			case 19:
				g.drawImage(this.map.topIconB, x - 30, y - 24, 0);
				this.renderFrontLayer(g, x, y);

				// The arm strip in topIconS has one 62-pixel row per attackIndex step. It goes
				// behind the body for directions 0 and 1 (frame below 6) and over it for
				// directions 2 to 4.
				if (frame < 6)
				{
					g.drawRegion(this.map.topIconS, 0, 62 * (this.attackIndex - 1), 51, 62, flip, x - 65 + (flip == 0 ? armXOffsets[direction] : 128 - armXOffsets[direction] - 51), y - 107 + armYOffsets[direction], 0);
				}

				g.drawRegion(this.map.iconO, bodySrcX[frame + 1], bodySrcY[frame + 1], bodyWidths[frame + 1], bodyHeights[frame + 1], flip, x - 65 + (flip == 0 ? bodyOffsetX[frame + 1] : 128 - bodyOffsetX[frame + 1] - bodyWidths[frame + 1]), y - 107 + bodyOffsetY[frame + 1], 0);

				if (frame >= 6)
				{
					g.drawRegion(this.map.topIconS, 0, 62 * (this.attackIndex - 1), 51, 62, flip, x - 65 + (flip == 0 ? armXOffsets[direction] : 128 - armXOffsets[direction] - 51), y - 107 + armYOffsets[direction], 0);
				}

				this.renderBackLayer(g, x, y);
				break;

			default:
				g.drawImage(this.map.topIconB, x - 30, y - 24, 0);
				this.renderFrontLayer(g, x, y);
				g.drawRegion(this.map.iconO, bodySrcX[frame], bodySrcY[frame], bodyWidths[frame], bodyHeights[frame], flip, x - 65 + (flip == 0 ? bodyOffsetX[frame] : 128 - bodyOffsetX[frame] - bodyWidths[frame]), y - 107 + bodyOffsetY[frame], 0);
				this.renderBackLayer(g, x, y);
			}
		}
	}

	/**
	 * Called after the body, so these parts show over it: fixed slots 5, 4 and 3, and moving parts
	 * at positions 6..11, which fall on slots 3, 4 and 5.
	 */
	private void renderBackLayer(Graphics g, int x, int y)
	{
		this.drawPart(g, x, y, 5, this.spriteFrames[5], 0);
		this.drawPart(g, x, y, 4, this.spriteFrames[4], 0);
		this.drawPart(g, x, y, 3, this.spriteFrames[3], 0);
		byte count = (byte)this.animIndex.length;
		byte i = 0;

		for (; i != count; ++i)
		{
			if (this.animIndex[i] > 5 && this.animIndex[i] < 12)
			{
				this.drawPart(g, x, y, this.animIndex[i] >> 1, this.soundTimers[i], this.animPhase[i]);
			}
		}
	}

	/**
	 * Called before the body, so these parts end up behind it: fixed slots 7, 0, 1, 2 and 6, and
	 * moving parts at positions 0..5 and 12..15. Each position from 0 to 15 passes exactly one of
	 * the two layer filters.
	 */
	private void renderFrontLayer(Graphics g, int x, int y)
	{
		this.drawPart(g, x, y, 7, this.spriteFrames[7], 0);
		this.drawPart(g, x, y, 0, this.spriteFrames[0], 0);
		this.drawPart(g, x, y, 1, this.spriteFrames[1], 0);
		this.drawPart(g, x, y, 2, this.spriteFrames[2], 0);
		this.drawPart(g, x, y, 6, this.spriteFrames[6], 0);
		byte count = (byte)this.animIndex.length;
		byte i = 0;

		for (; i != count; ++i)
		{
			if (this.animIndex[i] > 11 || this.animIndex[i] >= 0 && this.animIndex[i] < 6)
			{
				this.drawPart(g, x, y, this.animIndex[i] >> 1, this.soundTimers[i], this.animPhase[i]);
			}
		}
	}

	/**
	 * Draws one 20x21 cell from topIconP, taken from row frame * 21, at the slot's offset raised
	 * by lift pixels. A negative frame means the part is still in its delay, and nothing is drawn.
	 */
	private void drawPart(Graphics g, int x, int y, int slotIndex, int frame, int lift)
	{
		if (frame >= 0)
		{
			g.drawRegion(this.map.topIconP, 0, frame * 21, 20, 21, 0, x + baseXOffsets[slotIndex], y + baseYOffsets[slotIndex] - lift, 0);
		}
	}

	/**
	 * Stores the body's bounds relative to the anchor, using the same direction mapping and offset
	 * rules as drawOverlay. Poses other than 6, death poses included, take the default frame of
	 * the direction.
	 */
	public final void refresh()
	{
		if (this.isDone)
		{
			byte pose = this.attackIndex == 0 ? 0 : this.state;
			int direction = this.facing;
			int flip = 0;

			if (this.facing > 4)
			{
				if (this.facing == 8)
				{
					direction = 0;
				}
				else
				{
					direction = 8 - this.facing;
					flip = 2;
				}
			}

			int frame = direction * 3;
			byte step = this.attackIndex;

			switch (pose)
			{
			case 6:
				// In state 6 the bounds follow frame 1 for steps 1 and 2 and frame 2 from step 3.
				int attackFrame = step < 3 ? 1 : 2;
				this.boundLeft = -65 + (flip == 0 ? bodyOffsetX[attackFrame + frame] : 128 - bodyOffsetX[attackFrame + frame] - bodyWidths[attackFrame + frame]);
				this.boundRight = -65 + (flip == 0 ? bodyOffsetX[attackFrame + frame] : 128 - bodyOffsetX[attackFrame + frame] - bodyWidths[attackFrame + frame]) + bodyWidths[attackFrame + frame];
				this.boundTop = -107 + bodyOffsetY[attackFrame + frame];
				this.boundBottom = -107 + bodyOffsetY[attackFrame + frame] + bodyHeights[attackFrame + frame];
				break;

			default:
				this.boundLeft = -65 + (flip == 0 ? bodyOffsetX[frame] : 128 - bodyOffsetX[frame] - bodyWidths[frame]);
				this.boundRight = -65 + (flip == 0 ? bodyOffsetX[frame] : 128 - bodyOffsetX[frame] - bodyWidths[frame]) + bodyWidths[frame];
				this.boundTop = -107 + bodyOffsetY[frame];
				this.boundBottom = -107 + bodyOffsetY[frame] + bodyHeights[frame];
			}
		}
	}
	
	/**
	 * True for the four tiles of the unit's block, columns tileX - 1 .. tileX and rows tileY - 1
	 * .. tileY.
	 */
	protected final boolean isAtTile(int posX, int posY)
	{
		return this.tileX - 1 != posX || this.tileY - 1 != posY ? (this.tileX != posX || this.tileY - 1 != posY ? (this.tileX - 1 != posX || this.tileY != posY ? this.tileX == posX && this.tileY == posY : true) : true) : true;
	}
	
	/**
	 * Takes effect only once: while the unit is in state 4 or 5, further calls do nothing. It
	 * zeroes movePoints, starts the state 4 sequence at step 0 and reports the kill to source when
	 * there is one.
	 */
	public final void die(Actor source)
	{
		if (this.state != 4 && this.state != 5)
		{
			this.movePoints = 0;
			this.state = 4;
			this.attackIndex = 0;
			this.resetTrail();

			if (this.highlighted)
			{
				this.highlighted = false;
			}

			if (source != null)
			{
				source.notifyKilled(this, false);
			}

			if (this.isDone)
			{
				this.focusAt(this.tileX * 40 + 20, this.tileY * 40 + 20);
				this.focusMode = 2;
			}
		}
	}
	
	/**
	 * Returns 0 while the unit is dying or dead, and 3 for its own tiles. Otherwise the four
	 * traceLine results are ORed, so a single clear line is enough and the result keeps the bits
	 * of any line that got through.
	 */
	public final byte getVisibility(byte posX, byte posY)
	{
		if (this.state != 5 && this.state != 4)
		{
			if (this.isAtTile(posX, posY))
			{
				return 3;
			}

			int fromX = this.tileX * 40;
			int fromY = this.tileY * 40;
			int toX = posX * 40;
			int toY = posY * 40;
			// trace towards the four inner corners of the target tile
			return (byte)(this.traceLine(fromX, fromY, toX + 10, toY + 10, posX, posY, this.attackRange)
					| this.traceLine(fromX, fromY, toX + 40 - 10, toY + 10, posX, posY, this.attackRange)
					| this.traceLine(fromX, fromY, toX + 10, toY + 40 - 10, posX, posY, this.attackRange)
					| this.traceLine(fromX, fromY, toX + 40 - 10, toY + 40 - 10, posX, posY, this.attackRange));
		}

		return 0;
	}

	/**
	 * Walks the tiles crossed by the line column by column toward targetX and, inside each column,
	 * row by row toward the row where the line leaves it. Each tile other than the unit's own is
	 * asked for its passability along the line, and the walk returns the current result on
	 * reaching the target tile.
	 */
	private byte traceLine(int fromX, int fromY, int toX, int toY, byte targetX, byte targetY, byte range)
	{
		// mode is 2 for ranges above 25 and 1 otherwise; result starts with both bits set.
		byte mode = (byte)(range > 25 ? 2 : 1);
		byte result = 3;
		// In mode 2 the peak lies at the fraction (25 - range) / (5 - range) of the way in x. With
		// attackRange 55 that is -30 / -50 = 0.6, or 60 percent of the way to the target.
		int peakX = mode == 2 ? (int)((double)(25 - range) / (double)(5 - range) * (double)(toX - fromX) + (double)fromX) : fromX;
		int peakY = mode == 2 ? (int)((double)(peakX - fromX) / (double)(toX - fromX) * (double)(toY - fromY) + (double)fromY) : fromY;
		int peakTileX = peakX / 40;
		int peakTileY = peakY / 40;
		boolean pastPeak = false;
		byte cellY = this.tileY;
		double slope = 0.0D;
		double intercept = (double)toY;

		if (this.tileX != targetX)
		{
			slope = (double)(toY - fromY) / (double)(toX - fromX);
			intercept = (double)(-fromX) * (double)(toY - fromY) / (double)(toX - fromX) + (double)fromY;
		}

		for (byte cellX = this.tileX; this.tileX < targetX && cellX <= targetX || this.tileX > targetX && cellX >= targetX || this.tileX == targetX && cellX == targetX; cellX = (byte)(cellX + (this.tileX <= targetX ? 1 : -1)))
		{
			// rowEnd is the tile row where the line meets the far edge of this column in the
			// walking direction.
			int rowEnd = (int)((double)(cellX + (this.tileX > targetX ? 0 : 1)) * 40.0D * slope + intercept) / 40;

			while (cellY != rowEnd && cellY != targetY)
			{
				if (!this.isAtTile(cellX, cellY))
				{
					if (cellX == targetX && cellY == targetY)
					{
						return result;
					}

					if (peakTileX == cellX && peakTileY == cellY)
					{
						pastPeak = true;
					}

					// Passability 0 blocks every line. 1 clears bit 2, which blocks a mode 2 line
					// and lets a mode 1 line go on with result 1. 2 is ignored by mode 2 before
					// the peak tile; otherwise it clears bit 1, which blocks mode 1 and leaves
					// mode 2 with result 2.
					switch (this.map.tiles[cellX][cellY].getPassability(slope, intercept))
					{
					case 0:
						return 0;

					case 1:
						result &= 1;

						if (mode != result)
						{
							return 0;
						}

						break;

					case 2:
						if (mode != 1 && !pastPeak)
						{
							break;
						}

						result &= 2;

						if (mode != result)
						{
							return 0;
						}
					}
				}

				cellY = (byte)(cellY + (rowEnd > cellY ? 1 : -1));
			}

			// The tile where the row walk stopped in this column gets the same checks.
			if (!this.isAtTile(cellX, cellY))
			{
				if (cellX == targetX && cellY == targetY)
				{
					return result;
				}

				if (peakTileX == cellX && peakTileY == cellY)
				{
					pastPeak = true;
				}

				switch (this.map.tiles[cellX][cellY].getPassability(slope, intercept))
				{
				case 0:
					return 0;

				case 1:
					result &= 1;

					if (mode != result)
					{
						return 0;
					}

					break;

				case 2:
					if (mode != 1 && !pastPeak)
					{
						break;
					}

					result &= 2;

					if (mode != result)
					{
						return 0;
					}
				}
			}
		}

		return result;
	}
	
	/**
	 * Substitutes y = slope * x + intercept into the circle of radius aimRadius around pixel
	 * (tileX * 40, tileY * 40) and returns a quarter of the quadratic's discriminant. It is
	 * negative when the line misses the circle, zero when the line touches it and positive when
	 * the line cuts it.
	 */
	public final double getLineDiscriminant(double slope, double intercept)
	{
		double tileX = (double)(this.tileX * 40);
		double tileY = (double)(this.tileY * 40);
		return (-tileX + slope * (intercept - tileY)) * (-tileX + slope * (intercept - tileY)) - (1.0D + slope * slope) * ((intercept - tileY) * (intercept - tileY) + tileX * tileX - (double)(this.aimRadius * this.aimRadius));
	}
	
	/**
	 * Builds an aimed shot from the unit's corner pixel toward the centre of the target tile, with
	 * random spread in both direction and range. A lower weaponId gives a larger deviation.
	 * weaponId 15 gives 45 - 15 - 10 = 20, a total direction spread of 20 / 3 degrees and a range
	 * jitter of 2 degrees; weaponId 5 gives 30, 10 degrees and 3 degrees.
	 */
	private Projectile aimShot(byte targetX, byte targetY, byte weaponId, byte attackSpeed, BattleUnit attacker)
	{
		int startX = this.tileX * 40;
		int startY = this.tileY * 40;
		int endX = targetX * 40 + 20;
		int endY = targetY * 40 + 20;
		double weaponRange = Math.sqrt((double)((endX - startX) * (endX - startX) + (endY - startY) * (endY - startY)));
		int deviation = 45 - weaponId;
		deviation -= 10;
		double deviationRad = Math.toRadians(Math.max((double)deviation / 3.0D, 1.0D));
		double spread = Midlet.randomDouble(-deviationRad / 2.0D, deviationRad / 2.0D);
		byte quadrant = (byte)(endX >= startX ? (endY >= startY ? 4 : 1) : (endY >= startY ? 3 : 2));
		double deltaX = startX == endX ? Double.MAX_VALUE : Math.abs((double)(endY - startY) / (double)(endX - startX));
		double angle = spread + super.atanApprox(deltaX) * (double)(quadrant % 2 == 0 ? -1 : 1) + (quadrant == 4 ? Math.PI * 2D : (quadrant == 1 ? 0.0D : Math.PI));
		double leadAngle = Math.toRadians(Math.max((double)deviation / 10.0D, 1.0D));
		// Divides by attackRange - rangeOffset; planAttack caps rangeOffset at attackRange, and if they
		// are equal the division gives infinity, so atanApprox receives an infinite slope.
		double leadDistance = weaponRange / (double)(attackRange - rangeOffset);
		double projectileAngle = super.atanApprox(leadDistance);
		// The ratio is turned into an angle, jittered by up to leadAngle either way, capped by the
		// constant, and turned back with tan. That value times attackRange is the length the shot
		// is aimed along.
		projectileAngle = Math.tan(Math.min(Midlet.randomDouble(projectileAngle - leadAngle, projectileAngle + leadAngle), 1.5511613727099602D));
		int projectileRange = (int)(projectileAngle * (double)attackRange);
		int finalX = (int)(Math.cos(angle) * (double)projectileRange) + startX;
		int finalY = startY - (int)(Math.sin(angle) * (double)projectileRange);
		// Passing flags 0 gives the shot the value 0 at the computed end point.
		return traceShot(startX, startY, finalX, finalY, 0, angle, attackSpeed, attacker);
	}
	
	/**
	 * Walks the tiles along the shot line from the unit, skipping its own tiles, until traceRay
	 * returns a projectile for one of them. If the walk leaves the map first, it returns a
	 * projectile aimed at a point 3000 pixels along angle. flags is the value the shot has at
	 * (endX, endY), and attackRange is its value at the start.
	 */
	private Projectile traceShot(int startX, int startY, int endX, int endY, int flags, double angle, byte speed, BattleUnit attacker)
	{
		Vector hits = new Vector();
		boolean highArc = this.attackRange > 25;
		// level means flags equals attackRange. The value then never changes, and the height and
		// tile fields keep their defaults.
		boolean level = this.attackRange == flags;
		double heightSlope = 1.0D;
		double heightOffset = 1.0D;
		int groundX = 0;
		int groundY = 0;
		int arcTileX = 0;
		int arcTileY = 0;
		int groundTileX = 0;
		int groundTileY = 0;

		if (!level)
		{
			double distance = Math.sqrt((double)((endX - startX) * (endX - startX) + (endY - startY) * (endY - startY)));
			// The distance d from the start relates to the value v by d = heightSlope * v +
			// heightOffset, which is 0 at v = attackRange and the full distance at v = flags. With
			// aimShot's flags 0 and attackRange 55, heightOffset equals the distance; with
			// fireVolley's 35 it is 55 / 20 = 2.75 times the distance. heightSlope is negative in
			// both cases.
			heightSlope = distance / (double)(flags - this.attackRange);
			heightOffset = -(double)this.attackRange * distance / (double)(flags - this.attackRange);

			if (highArc)
			{
				// arcDistance is where v drops to 25, the same threshold traceLine uses, and the
				// tile there is where highArc switches. With flags 35 it is 1.5 times the distance
				// to the target; with flags 0 it is 30 / 55 of it.
				double arcDistance = heightSlope * 25.0D + heightOffset;
				int arcX = (int)(Math.cos(angle) * arcDistance) + startX;
				int arcY = startY - (int)(Math.sin(angle) * arcDistance);
				// Negative pixels have one tile subtracted, so they land on negative tiles instead
				// of tile 0.
				arcTileX = arcX < 0 ? arcX / 40 - 1 : arcX / 40;
				arcTileY = arcY < 0 ? arcY / 40 - 1 : arcY / 40;
			}

			// (groundX, groundY) is the point where v reaches 0.
			groundX = (int)(Math.cos(angle) * heightOffset) + startX;
			groundY = startY - (int)(Math.sin(angle) * heightOffset);
			groundTileX = groundX < 0 ? groundX / 40 - 1 : groundX / 40;
			groundTileY = groundY < 0 ? groundY / 40 - 1 : groundY / 40;
		}

		int cellY = this.tileY;
		double slope = 0.0D;
		double intercept = (double)endY;

		if (endX != startX)
		{
			slope = (double)(endY - startY) / (double)(endX - startX);
			intercept = (double)(-startX) * (double)(endY - startY) / (double)(endX - startX) + (double)startY;
		}

		int cellX = this.tileX;

		while (true)
		{
			int rowEnd = (int)((double)(cellX + (startX <= endX ? 1 : 0)) * 40.0D * slope + intercept) / 40;

			// The inner loop stops at the map border; the check after it then ends the walk.
			for (; cellY != rowEnd && cellY >= 0 && cellY < this.map.mapRows && cellX >= 0 && cellX < this.map.mapColumns; cellY += rowEnd > cellY ? 1 : -1)
			{
				if (!this.isAtTile(cellX, cellY))
				{
					if (!level && highArc && cellX == arcTileX && cellY == arcTileY)
					{
						// highArc switches off once the walk reaches the tile where v falls to 25,
						// and it stays off.
						highArc = !highArc;
					}

					Projectile shot;

					if ((shot = this.traceRay(startX, startY, (byte)5, speed, 35, hits, highArc, level, heightSlope, heightOffset, groundX, groundY, groundTileX, groundTileY, cellY, slope, intercept, cellX, 2, attacker)) != null)
					{
						return shot;
					}
				}
			}

			if (cellY < 0 || cellY >= this.map.mapRows || cellX < 0 || cellX >= this.map.mapColumns)
			{
				// left the map: fly on to a far point
				int farX = (int)(Math.cos(angle) * 3000.0D) + startX;
				int farY = startY - (int)(Math.sin(angle) * 3000.0D);
				// reach is v at 3000 pixels, found by solving d = heightSlope * v + heightOffset
				// for v; a level shot keeps attackRange.
				int reach = !level ? (int)((3000.0D - heightOffset) / heightSlope) : (int)this.attackRange;
				return new Projectile(startX, farX, startY, farY, 35, this.attackRange, reach, (byte)5, speed, this.map, hits, 2, attacker);
			}

			if (!this.isAtTile(cellX, cellY))
			{
				if (!level && highArc && cellX == arcTileX && cellY == arcTileY)
				{
					highArc = !highArc;
				}

				Projectile shot;

				if ((shot = this.traceRay(startX, startY, (byte)5, speed, 35, hits, highArc, level, heightSlope, heightOffset, groundX, groundY, groundTileX, groundTileY, cellY, slope, intercept, cellX, 2, attacker)) != null)
				{
					return shot;
				}
			}

			// Steps one column in the direction of travel; the loop ends only through a return.
			cellX += startX <= endX ? 1 : -1;
		}
	}
	
	protected final void onStartMove()
	{
		this.actionState = 8;
	}
	
	protected final boolean hasPathLeft()
	{
		return true;
	}

	/**
	 * Chooses the target for the next action among placedUnits that are not in state 5. It takes
	 * the nearest unit that this unit can see, judged by getVisibility passed through hasAmmo, or
	 * the nearest unit overall when none is visible. Units at tile 0 on either axis are skipped.
	 * The choice goes into prevFacing and chainCount with rowLevel 2, and if no unit qualifies
	 * those keep their old values.
	 */
	protected final void advancePath()
	{
		double nearest = Double.MAX_VALUE;
		boolean anyVisible = false;

		for (byte i = 0; i < this.map.placedUnits.size(); ++i)
		{
			Commander commander;

			if ((commander = (Commander)this.map.placedUnits.elementAt(i)).state != 5)
			{
				boolean visible = commander.hasAmmo(this.getVisibility(commander.tileX, commander.tileY));
				// The first visible unit resets nearest, which discards any pick made earlier
				// among hidden units.
				if (visible && !anyVisible)
				{
					nearest = Double.MAX_VALUE;
				}
				// anyVisible turns true at the first visible unit and stays true; after that only
				// visible units are compared.
				anyVisible = !(!anyVisible && !visible);

				if (!anyVisible || visible)
				{
					double distance = Math.sqrt((double)((this.tileX - commander.tileX) * (this.tileX - commander.tileX) + (this.tileY - commander.tileY) * (this.tileY - commander.tileY)));

					if (nearest > distance && commander.tileX > 0 && commander.tileY > 0)
					{
						nearest = distance;
						this.prevFacing = commander.tileX;
						this.chainCount = commander.tileY;
						this.rowLevel = 2;
					}
				}
			}
		}
	}

	protected final boolean isArrived()
	{
		return true;
	}

	/**
	 * Returns true only when fewer than 30 moves are left. Otherwise it starts an action, sets
	 * actionCode to 2 and returns false. A target in columns tileX - 2 .. tileX + 1 and rows tileY
	 * - 2 .. tileY + 1 gets state 11; that is the block plus one tile on each side, columns 9 to
	 * 12 at tileX 11. Any other target gets the action chosen by stage.
	 */
	protected final boolean canFinishMove()
	{
		if (this.movesLeft < 30)
		{
			return true;
		}
		else if (this.prevFacing >= this.tileX - 2 && this.prevFacing <= this.tileX + 1 && this.chainCount >= this.tileY - 2 && this.chainCount <= this.tileY + 1)
		{
			this.movesLeft -= 30;
			this.state = 11;
			this.attackIndex = 0;

			if (this.isDone)
			{
				this.focusAt(this.tileX * 40, this.tileY * 40);
				this.focusMode = 2;
			}
		}
		else
		{
			switch (this.stage)
			{
			case 0:
				this.planAttack();
				break;

			case 1:
			case 3:
				this.movesLeft -= 30;
				this.attackIndex = 0;
				this.state = 19;
				this.focusAt(this.tileX * 40 - (this.attackRange << 1), this.tileY * 40 - (this.attackRange << 1));
				this.focusMode = 2;
				// Stage 1 becomes 2 and 3 becomes 4; state 19 then waits until all parts are
				// ready before changing state.
				this.stage = (byte)(this.stage + 1);
				break;

			default:
				if (this.phase == 0)
				{
					this.planRoute();
				}
				else
				{
					this.planAttack();
				}

				// In stages 2 and 4 the turns cycle through phase 0 as a route and phases 1 and 2
				// as attacks.
				if (++this.phase > 2)
				{
					this.phase = 0;
				}
				break;
			}
		}

		this.actionCode = 2;
		return false;
	}
}
