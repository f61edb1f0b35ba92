/*
 * Builds and runs an isometric battle board of 40-pixel square cells. It reads the terrain and
 * structures, loads the images they need, places the player's commanders, the enemy Items and the
 * wandering Units, and then, once per frame, advances units and shots, scrolls the view and
 * repaints. One constructor joins a 60x60 map from four 30x30 blocks in /m.bin; the other reads a
 * complete level stream. Both fill the collections first, then read the map, and load the optional
 * icons last, because map reading sets the flags that pick them. Terrain lives in back buffers 0
 * and 1, which alternate so a scroll can copy the previous picture shifted; update composes
 * terrain, units and overlays into buffer 2 or 3, the one paint is not showing, and then swaps
 * them. Turns run as a cycle: endTurn sets loadingDone, update starts the enemy phase, updateUnits
 * moves the Units and then the buildings list one actor at a time, and it finally hands control
 * back to the player.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BattleMap extends Actor {

	/**
	 * Screen size in pixels. All four back buffers are created at this size, and resize changes
	 * both together.
	 */
	public int screenWidth;
	public int screenHeight;
	private Image pathArrowImage;
	private Image tileCursorImage;
	/**
	 * Loaded unconditionally by loadLabelImages, like markerImage, so both are present whenever
	 * the board built its buffers.
	 */
	public Image overlayImage;
	public Image markerImage;
	private Image edgeArrowImage;
	private Image healthBarBackground;
	private Image healthBarFill;
	private Image armorBarFill;
	private Image tileGlowImage;
	Image hitEffectImage;
	private Image alertImage;

	/**
	 * tileImages is indexed by the sheet number that drawTile takes from a tile code and holds
	 * imageBufferSize entries. unitImages is indexed by unit type and holds tileBufferSize
	 * entries.
	 */
	public Image[] tileImages;
	/**
	 * The dim and alpha arrays exist only when initCollections ran with full set and the matching
	 * GameSettings flags were on; otherwise they stay null and every loader that fills them checks
	 * the same flags first.
	 */
	public Image[] dimTileImages;
	public Image[] unitImages;
	public Image[] dimUnitImages;
	public Image[] alphaUnitImages;
	public Image[] dimAlphaUnitImages;
	public Image floorIconA;
	public Image floorIconB;
	public Image floorIconC;
	public Image shadowImage;
	public Image smallIcons;
	public Image iconH;
	public Image iconI;
	public Image terrainImage;
	public Image iconK;
	public Image iconL;
	public Image scriptedIcon;
	public Image iconN;
	public Image iconO;
	public Image iconP;
	public Image iconQ;
	public Image iconR;
	public Image iconS;
	public Image iconT;
	public Image iconU;
	public Image iconV;
	public Image iconW;
	public Image iconX;
	public Image iconY;
	public Image iconZ;
	public Image iconAa;
	public Image iconAb;
	public Image iconAc;
	public Image iconD;
	public Image iconAd;
	public Image iconAe;
	public Image iconAf;
	public Image iconAg;
	public Image topIconA;
	public Image topIconB;
	public Image topIconC;
	public Image topIconD;
	public Image topIconE;
	public Image topIconF;
	public Image topIconG;
	public Image topIconH;
	public Image topIconI;
	public Image topIconJ;
	public Image topIconK;
	public Image topIconL;
	public Image topIconM;
	public Image topIconN;
	public Image topIconO;
	public Image topIconP;
	public Image topIconQ;
	public Image topIconR;
	public Image topIconS;
	/**
	 * Each has-flag gates one load in loadFloorIcons, loadSideIcons or loadTopIcons. The map
	 * readers in this class set hasTopIconK, hasTopIconL, hasTopIconP, hasScripted and hasIconN,
	 * so the loaders must run after the map has been read.
	 */
	public boolean hasFloorIconA;
	public boolean hasFloorIconB;
	public boolean hasFloorIconC;
	public boolean hasShadow;
	public boolean hasSmallIcons;
	public boolean hasIconH;
	public boolean hasIconI;
	public boolean hideTerrain;
	public boolean hasIconK;
	public boolean hasIconL;
	public boolean hasScripted;
	public boolean hasIconN;
	public boolean hasIconO;
	public boolean hasIconP;
	public boolean hasIconQ;
	public boolean hasIconR;
	public boolean hasIconS;
	public boolean hasIconT;
	public boolean hasIconU;
	public boolean hasIconV;
	public boolean hasIconW;
	public boolean hasIconX;
	public boolean hasIconY;
	public boolean hasIconZ;
	public boolean hasIconAa;
	public boolean hasIconAb;
	public boolean hasIconAc;
	public boolean hasIconD;
	public boolean hasIconAd;
	public boolean hasIconAe;
	public boolean hasIconAf;
	public boolean hasIconAg;
	public boolean hasTopIconA;
	public boolean hasTopIconB;
	public boolean hasTopIconC;
	public boolean hasTopIconD;
	public boolean hasTopIconE;
	public boolean hasTopIconF;
	public boolean hasTopIconG;
	public boolean hasTopIconH;
	public boolean hasTopIconI;
	public boolean hasTopIconJ;
	public boolean hasTopIconK;
	public boolean hasTopIconL;
	public boolean hasTopIconM;
	public boolean hasTopIconN;
	public boolean hasTopIconO;
	public boolean hasTopIconP;
	public boolean hasTopIconQ;
	public boolean hasTopIconR;
	public boolean hasTopIconS;
	/**
	 * Screen position of the map's pixel origin. A cell's screen position plus offsetX and offsetY
	 * gives where it is drawn, and a pending scroll is added to these offsets in updateBuffers.
	 */
	public int offsetX;
	/**
	 * Scroll requested for the current frame in screen pixels. update and scrollTowards set it;
	 * updateBuffers applies it to the offsets and resets it to zero.
	 */
	public int scrollDeltaX;
	public int offsetY;
	public int scrollDeltaY;
	/**
	 * Rightmost column drawColumns may visit, set by update just before the object pass;
	 * drawColumns returns at once past it.
	 */
	private int lastVisibleColumn;
	/**
	 * Indexed [column][row], with mapColumns by mapRows cells.
	 */
	public Tile[][] tiles;
	public int mapColumns;
	public int mapRows;
	/**
	 * Buffers 0 and 1 hold terrain only and buffers 2 and 3 the composed frame; the Graphics array
	 * holds one context per buffer.
	 */
	private Image[] backBuffers;
	private Graphics[] backBufferGraphics;
	/**
	 * Terrain buffer that is current, 0 or 1. The value -1 means no valid terrain picture exists,
	 * which makes the next updateBuffers repaint buffer 0 in full.
	 */
	protected int activeBuffer;
	/**
	 * Composed buffer that paint shows, 2 or 3; update draws into the other one and then flips
	 * this index.
	 */
	private int drawBufferIndex;
	/**
	 * Scroll speed ramp in pixels per frame, indexed by how long a direction has been held; an
	 * index rises by one per frame while held and falls by one per frame after release, up to
	 * index 9. Example: holding for six frames reaches index 6 and moves 6 pixels in that frame.
	 */
	private static int[] scrollStepsX = {
			0, 2, 2, 2, 4, 4, 6, 8, 10, 12
	};
	/**
	 * Vertical ramp at half the horizontal values. update doubles it when only vertical keys are
	 * held, so a straight vertical scroll moves as many pixels as a horizontal one.
	 */
	private static int[] scrollStepsY = {
			0, 1, 1, 1, 2, 2, 3, 4, 5, 6
	};
	/**
	 * Per-frame speeds for scrollTowards, which steps up or down this table one entry per call to
	 * accelerate and brake smoothly.
	 */
	private static int[] zoomSteps = {
			0, 2, 4, 8, 12, 16, 24, 32
	};

	/**
	 * Four ramp indices, one per key direction; update derives scrollDeltaX from the first two and
	 * scrollDeltaY from the last two as differences of ramp values, so opposite directions cancel.
	 */
	private int scrollIndexX;
	private int scrollIndexY;
	private int panIndexX;
	private int panIndexY;
	/**
	 * Current index into zoomSteps for the automatic scroll; 0 means it is at rest.
	 */
	private int zoomIndex;
	/**
	 * Set whenever the composed frame must be rebuilt; update clears it after composing into
	 * buffer 2 or 3.
	 */
	private boolean needsRedraw;
	/**
	 * Set by endTurn; the next update whose queue is empty clears it and decides between victory
	 * and the enemy phase.
	 */
	private boolean loadingDone;
	public StructureType[] levelRegions;
	/**
	 * Array sizes given in the static block: 32 unit-type slots and 6 tile sheets.
	 */
	private static int tileBufferSize;
	private static int imageBufferSize;
	/**
	 * Cells queued by markDirty for re-rendering into the terrain buffer; updateBuffers works
	 * through them and clears the stack once per frame.
	 */
	private Stack dirtyTileCache;
	/**
	 * The player's Commanders, placed by placeUnits.
	 */
	public Vector placedUnits;
	/**
	 * Enemy actors, holding Items created by placeSpawns and updateUnits and TankUnits; code that
	 * reads it checks instanceof Item and treats everything else as a TankUnit.
	 */
	public Vector buildings;
	/**
	 * Items taken out of buildings after reaching state 5 during the player's phase; collectAwards
	 * still counts them.
	 */
	public Vector removedBuildings;
	/**
	 * Wandering Units created by the second half of placeSpawns; in the enemy phase they act
	 * before the buildings list.
	 */
	public Vector spawnPoints;
	/**
	 * Every structure created from map data; dispose removes them and collectAwards scans their
	 * types.
	 */
	public Vector allTiles;
	/**
	 * Projectiles waiting to join floatingLabels. updateUnits moves them over before it iterates,
	 * so a shot created while another is updating is not added to the list being walked.
	 */
	public Vector effects;
	/**
	 * Structures for which isPrimaryReady or isSecondaryReady held when they were read. The
	 * player-turn start lets primary-ready ones spawn Items, and update checks them before
	 * granting automatic victory.
	 */
	public Vector blockedChains;
	/**
	 * Alternating entries: a Tile at even indices and, after it, a one-byte array holding its glow
	 * frame 0 to 2.
	 */
	public Vector animatedTiles;
	/**
	 * Structures that were neither primary- nor secondary-ready at load: fixed tiles go to
	 * attackableChains, special ones to movableChains, and others go to neither list.
	 */
	public Vector attackableChains;
	public Vector movableChains;
	public Commander selectedUnit;
	/**
	 * Index into buildings of the enemy acting in the enemy phase, or -1 once that list is
	 * finished or when no enemy phase is running.
	 */
	private int selectedBuildingIndex;
	/**
	 * Index into spawnPoints of the Unit currently acting, or -1 when the Units have finished.
	 */
	private int selectedSpawnIndex;
	/**
	 * Holds Projectiles; updateUnits advances them each frame and drops those whose state becomes
	 * 0.
	 */
	public Vector floatingLabels;
	/**
	 * Cell and map-pixel position under the screen centre, recomputed by drawUnitsAndCursor on
	 * every composed frame.
	 */
	public int hoverColumn;
	public int hoverPixelX;
	public int hoverRow;
	public int hoverPixelY;
	/**
	 * What the centre cursor points at, set by drawUnitsAndCursor: 1 another live commander, 2 the
	 * selected one, 3 a dead commander, 4 and 5 a seen Unit alive or dead, 6 a live enemy, 7 a
	 * dead, state-17 or unrevealed kind-32 enemy, 8 a structure that is not decoration, 0 nothing.
	 */
	public int cursorMode;
	public Object cursorTarget;
	/**
	 * FloatingText overlays with the newest at index 0; update drops each one whose update returns
	 * true.
	 */
	public Vector overlays;
	/**
	 * False during the enemy phase. It hides the path preview, keeps commanders inactive and holds
	 * back the removal of dead Items.
	 */
	public boolean inputEnabled;
	public ScriptRunner aiController;
	/**
	 * Number of player-turn starts a primary-ready structure counts before it tries to spawn an
	 * Item next to itself.
	 */
	public int retryThreshold;
	/**
	 * Set to an empty array by both constructors and handed to Midlet.loadPaletteImage for the
	 * shadow image.
	 */
	private int[] levelPath;
	/**
	 * Set only by revealAll; once true, enemy visibility updates and commander target refresh
	 * stop.
	 */
	private boolean gameOver;
	public boolean disposed;

	/**
	 * Moves left after the last path node drawn; at zero or above that node is reachable.
	 * drawPathCost reads it to choose the font and the number.
	 */
	private int pathDirection;
	/**
	 * Last node of the path walked while drawing arrows, reused by drawPathCost to place the cost
	 * number when the full preview is off.
	 */
	private PathNode pathCursor;
	// Sorted ascending; searched with a binary search
	private static final int[] sortedSpecialIds = {
			199, 200, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 215, 216, 217, 218, 219, 220, 221, 222, 268, 269, 270, 271, 311, 312, 313, 314, 315, 316, 317, 318, 319, 320, 321, 453,
			454, 455, 456, 457, 458, 459, 460, 461, 462, 463, 464, 465, 466
	};
	/**
	 * Rows of five shorts filled by loadLevelData: slots 1, 4 and 0 come from three 2-byte fields
	 * and slots 2 and 3 from two flag bits.
	 */
	public short[][] levelTable;
	/**
	 * Targets sorted by distance from the screen centre, built by the first cycleTarget call and
	 * dropped by resetTargetCycle; level is the index currently shown.
	 */
	private BattleUnit[] targetCandidates;
	private int level;
	/** 1 while the enemies move, 2 once the player's turn has begun. */
	public int phase;
	/** Set to 1 when the player's turn begins: the HUD, the unit panel and the map view need a refresh. */
	public int hudState, unitState, mapState;
	/** Dialog that takes every tap while it is open. */
	public NetworkCallback activeDialog;

	/**
	 * Loads only the top icons whose flag is set; most pass through Midlet.outlineImage, and
	 * topIconR is tinted with offsetAlpha instead. hasTopIconK, L and P are set together by the
	 * map readers whenever a tall structure type appears.
	 */
	private void loadTopIcons() {
		if (hasTopIconA) {
			topIconA = ResourceLoader.loadImage(556);
		}
		if (hasTopIconB) {
			topIconB = ResourceLoader.loadImage(557);
		}
		if (hasTopIconC) {
			topIconC = ResourceLoader.loadImage(517);
		}
		if (hasTopIconD) {
			topIconD = Midlet.outlineImage(ResourceLoader.loadImage(518));
		}
		if (hasTopIconE) {
			topIconE = Midlet.outlineImage(ResourceLoader.loadImage(547));
		}
		if (hasTopIconF) {
			topIconF = Midlet.outlineImage(ResourceLoader.loadImage(549));
		}
		if (hasTopIconG) {
			topIconG = Midlet.outlineImage(ResourceLoader.loadImage(515));
		}
		if (hasTopIconH) {
			topIconH = ResourceLoader.loadImage(523);
		}
		if (hasTopIconI) {
			topIconI = Midlet.outlineImage(ResourceLoader.loadImage(553));
		}
		if (hasTopIconJ) {
			topIconJ = Midlet.outlineImage(ResourceLoader.loadImage(554));
		}
		if (hasTopIconK) {
			topIconK = Midlet.outlineImage(ResourceLoader.loadImage(1539));
		}
		if (hasTopIconL) {
			topIconL = ResourceLoader.loadImage(533);
		}
		if (hasTopIconP) {
			topIconP = ResourceLoader.loadImage(561);
		}
		if (hasTopIconM) {
			topIconM = Midlet.outlineImage(ResourceLoader.loadImage(565));
		}
		if (hasTopIconN) {
			topIconN = Midlet.outlineImage(ResourceLoader.loadImage(532));
		}
		if (hasTopIconO) {
			topIconO = Midlet.outlineImage(ResourceLoader.loadImage(563));
		}
		if (hasTopIconQ) {
			topIconQ = Midlet.outlineImage(ResourceLoader.loadImage(540));
		}
		if (hasTopIconR) {
			topIconR = Midlet.offsetAlpha(ResourceLoader.loadImage(558), 7194824);
		}
		if (hasTopIconS) {
			topIconS = ResourceLoader.loadImage(519);
		}
	}

	/**
	 * Loads the flagged side icons, each through Midlet.outlineImage; an unset flag leaves its
	 * field null.
	 */
	private void loadSideIcons() {
		if (hasIconQ) {
			iconQ = Midlet.outlineImage(ResourceLoader.loadImage(552));
		}
		if (hasIconR) {
			iconR = Midlet.outlineImage(ResourceLoader.loadImage(546));
		}
		if (hasIconS) {
			iconS = Midlet.outlineImage(ResourceLoader.loadImage(559));
		}
		if (hasIconT) {
			iconT = Midlet.outlineImage(ResourceLoader.loadImage(512));
		}
		if (hasIconD) {
			iconD = Midlet.outlineImage(ResourceLoader.loadImage(513));
		}
		if (hasIconU) {
			iconU = Midlet.outlineImage(ResourceLoader.loadImage(542));
		}
		if (hasIconV) {
			iconV = Midlet.outlineImage(ResourceLoader.loadImage(543));
		}
		if (hasIconW) {
			iconW = Midlet.outlineImage(ResourceLoader.loadImage(562));
		}
		if (hasIconX) {
			iconX = Midlet.outlineImage(ResourceLoader.loadImage(531));
		}
		if (hasIconZ) {
			iconZ = Midlet.outlineImage(ResourceLoader.loadImage(530));
		}
		if (hasIconAa) {
			iconAa = Midlet.outlineImage(ResourceLoader.loadImage(538));
		}
		if (hasIconAb) {
			iconAb = Midlet.outlineImage(ResourceLoader.loadImage(539));
		}
		if (hasIconAc) {
			iconAc = Midlet.outlineImage(ResourceLoader.loadImage(541));
		}
		if (hasIconY) {
			iconY = Midlet.outlineImage(ResourceLoader.loadImage(564));
		}
		if (hasIconAd) {
			iconAd = Midlet.outlineImage(ResourceLoader.loadImage(551));
		}
		if (hasIconAe) {
			iconAe = Midlet.outlineImage(ResourceLoader.loadImage(545));
		}
		if (hasIconAf) {
			iconAf = Midlet.outlineImage(ResourceLoader.loadImage(550));
		}
		if (hasIconAg) {
			iconAg = Midlet.outlineImage(ResourceLoader.loadImage(548));
		}
	}

	/**
	 * Loads the flagged floor icons. The shadow image is built from levelPath through
	 * loadPaletteImage, not from a numbered resource, and hasScripted and hasIconN are set by the
	 * map readers when a primary-ready structure is found.
	 */
	private void loadFloorIcons() {
		if (hasSmallIcons) {
			smallIcons = Midlet.outlineImage(ResourceLoader.loadImage(1540));
		}
		if (hasShadow) {
			shadowImage = Midlet.outlineImage(Midlet.loadPaletteImage(levelPath));
		}
		if (hasFloorIconA) {
			floorIconA = Midlet.outlineImage(ResourceLoader.loadImage(1542));
		}
		if (hasFloorIconB) {
			floorIconB = Midlet.outlineImage(ResourceLoader.loadImage(1543));
		}
		if (hasFloorIconC) {
			floorIconC = Midlet.outlineImage(ResourceLoader.loadImage(1544));
		}
		if (hasIconH) {
			iconH = Midlet.outlineImage(ResourceLoader.loadImage(1536));
		}
		if (hasIconI) {
			iconI = Midlet.outlineImage(ResourceLoader.loadImage(1537));
		}
		if (hideTerrain) {
			terrainImage = Midlet.outlineImage(ResourceLoader.loadImage(520));
		}
		if (hasIconK) {
			iconK = Midlet.outlineImage(ResourceLoader.loadImage(1541));
		}
		if (hasIconL) {
			iconL = Midlet.outlineImage(ResourceLoader.loadImage(516));
		}
		if (hasScripted) {
			scriptedIcon = Midlet.outlineImage(ResourceLoader.loadImage(574));
		}
		if (hasIconN) {
			iconN = Midlet.outlineImage(ResourceLoader.loadImage(1545));
		}
		if (hasIconO) {
			iconO = Midlet.outlineImage(ResourceLoader.loadImage(1538));
		}
		if (hasIconP) {
			iconP = Midlet.outlineImage(ResourceLoader.loadImage(560));
		}
	}

	/**
	 * Allocates every list and image array, so it must run before any image or map loading. With
	 * full false, the dim and alpha arrays are not created and stay null; the first constructor
	 * then also skips every loader that would fill them.
	 */
	private void initCollections(boolean full) {
		allTiles = new Vector();
		placedUnits = new Vector();
		buildings = new Vector();
		removedBuildings = new Vector();
		spawnPoints = new Vector();
		effects = new Vector();
		tileImages = new Image[imageBufferSize];
		unitImages = new Image[tileBufferSize];
		blockedChains = new Vector();
		animatedTiles = new Vector();
		attackableChains = new Vector();
		movableChains = new Vector();
		// Alpha sprites are kept only when hints are enabled, and their dim copies only when the
		// tutorial is done as well, matching the checks in loadTileImages and the first
		// constructor.
		if (GameSettings.hintsEnabled && full) {
			alphaUnitImages = new Image[tileBufferSize];
			if (GameSettings.tutorialDone) {
				dimAlphaUnitImages = new Image[tileBufferSize];
			}
		}
		if (GameSettings.tutorialDone && full) {
			dimTileImages = new Image[imageBufferSize];
			dimUnitImages = new Image[tileBufferSize];
		}
		// Created with 1000 as its size argument.
		dirtyTileCache = new Stack(1000);
		floatingLabels = new Vector();
		overlays = new Vector();
	}

	/**
	 * Reads two lists from the level stream, each a count byte followed by one byte per type: tile
	 * sheets, then unit types. Sheet 1 is loaded only when decorations are shown and never gets a
	 * dim copy. Unit types 1, 3 and 30 get only the outlined sprite, while the rest may also get
	 * dim, alpha and dim-alpha versions. An IOException ends loading without a message, leaving
	 * later entries null.
	 */
	private void loadTileImages(DataInputStream stream) {
		try {
			int tileCount = stream.readUnsignedByte();
			for (int i = 0; i < tileCount; i++) {
				int tileType = stream.readUnsignedByte();
				if (tileType != 1 || GameSettings.showDecorations) {
					// A sheet's resource id is its type plus 567 and a unit sprite's id is its
					// type plus 768; the first constructor uses the same offsets.
					tileImages[tileType] = ResourceLoader.loadImage(tileType + 567);
					if (tileType != 1 && GameSettings.tutorialDone) {
						// fadeImage with 50 builds the dimmed copy; drawTile picks these copies
						// for layers other than 3.
						dimTileImages[tileType] = Midlet.fadeImage(tileImages[tileType], 50, false);
					}
				}
			}
			int unitCount = stream.readUnsignedByte();
			for (int i = 0; i < unitCount; i++) {
				int unitType = stream.readUnsignedByte();
				Image sprite = ResourceLoader.loadImage(unitType + 768);
				unitImages[unitType] = Midlet.outlineImage(sprite);
				if (unitType != 3 && unitType != 1 && unitType != 30) {
					if (GameSettings.tutorialDone) {
						dimUnitImages[unitType] = Midlet.outlineImage(Midlet.fadeImage(sprite, 50, false));
					}
					if (GameSettings.hintsEnabled) {
						// The alpha version is loaded again by id through Midlet.loadImage instead
						// of reusing the outlined sprite.
						alphaUnitImages[unitType] = Midlet.loadImage(unitType + 768);
					}
					if (GameSettings.hintsEnabled && GameSettings.tutorialDone) {
						dimAlphaUnitImages[unitType] = Midlet.fadeImage(alphaUnitImages[unitType], 50, false);
					}
				}
			}
		}
		catch (IOException e) {
		}
	}

	/**
	 * Creates four screen-sized buffers with one Graphics each. activeBuffer -1 makes the first
	 * updateBuffers paint terrain buffer 0 from scratch, and composing starts into buffer 3
	 * because the shown index starts at 2.
	 */
	private void createBuffers() {
		backBuffers = new Image[4];
		backBuffers[0] = Image.createImage(screenWidth, screenHeight);
		backBuffers[1] = Image.createImage(screenWidth, screenHeight);
		backBuffers[2] = Image.createImage(screenWidth, screenHeight);
		backBuffers[3] = Image.createImage(screenWidth, screenHeight);
		backBufferGraphics = new Graphics[4];
		backBufferGraphics[0] = backBuffers[0].getGraphics();
		backBufferGraphics[1] = backBuffers[1].getGraphics();
		backBufferGraphics[2] = backBuffers[2].getGraphics();
		backBufferGraphics[3] = backBuffers[3].getGraphics();
		activeBuffer = -1;
		drawBufferIndex = 2;
	}

	// Builds a 60x60 map out of four 30x30 blocks
	public BattleMap(int[] searchSteps, int screenWidth, int screenHeight, Vector unitList, byte bossType, int enemyBudget, int layoutIndex, boolean skipRegions) throws IOException {
		// Field defaults are set before initCollections, because later steps read retryThreshold,
		// the selection indices and the offsets.
		retryThreshold = 5;
		levelPath = new int[0];
		gameOver = false;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		offsetX = 0;
		offsetY = 0;
		scrollIndexX = 0;
		scrollIndexY = 0;
		panIndexX = 0;
		panIndexY = 0;
		zoomIndex = 0;
		selectedBuildingIndex = -1;
		selectedSpawnIndex = -1;
		inputEnabled = true;
		// skipRegions true builds the full board (images, buffers, path finder); false builds only
		// map data, units and spawns, and skips every image load below.
		initCollections(skipRegions);
		try {
			// Structure types and levelTable are read here, before any map block creates a
			// structure.
			loadLevelData();
		}
		catch (Exception e) {
			((ErrorLog) null).log(e.getMessage());
			e.printStackTrace();
		}
		if (skipRegions) {
			PathNode.init(this);
		}
		// toggles and map are not declared in this class; map is pointed back at this board before
		// placeSpawns, which passes this.map to every Item and Unit it creates.
		toggles = new Toggles();
		toggles.board = this;
		map = this;
		if (skipRegions) {
			createBuffers();
		}
		if (skipRegions) {
			loadLabelImages();
		}
		if (skipRegions) {
			// For each of the four chosen blocks, TileDef lists the tile sheets (nameBytes) and
			// unit types (label) it needs; a sheet or sprite shared by two blocks is simply loaded
			// again into the same slot.
			for (int ti = 0; ti < 4; ti++) {
				int typeCount = TileDef.tiles[searchSteps[ti]].nameBytes.length;
				for (int j = 0; j < typeCount; j++) {
					byte tileType = TileDef.tiles[searchSteps[ti]].nameBytes[j];
					if (tileType != 1 || GameSettings.showDecorations) {
						tileImages[tileType] = ResourceLoader.loadImage(tileType + 567);
						if (tileType != 1 && GameSettings.tutorialDone) {
							dimTileImages[tileType] = Midlet.fadeImage(tileImages[tileType], 50, false);
						}
					}
				}
				// Sheet 4 is loaded even when no block lists it.
				if (tileImages[4] == null) {
					tileImages[4] = ResourceLoader.loadImage(571);
					if (GameSettings.tutorialDone) {
						dimTileImages[4] = Midlet.fadeImage(tileImages[4], 50, false);
					}
				}
				int unitCount = TileDef.tiles[searchSteps[ti]].label.length;
				for (int j = 0; j < unitCount; j++) {
					byte unitType = TileDef.tiles[searchSteps[ti]].label[j];
					Image sprite = ResourceLoader.loadImage(unitType + 768);
					unitImages[unitType] = Midlet.outlineImage(sprite);
					if (unitType != 3 && unitType != 1 && unitType != 30) {
						if (GameSettings.tutorialDone) {
							dimUnitImages[unitType] = Midlet.outlineImage(Midlet.fadeImage(sprite, 50, false));
						}
						if (GameSettings.hintsEnabled) {
							alphaUnitImages[unitType] = Midlet.loadImage(unitType + 768);
						}
						if (GameSettings.hintsEnabled && GameSettings.tutorialDone) {
							dimAlphaUnitImages[unitType] = Midlet.fadeImage(alphaUnitImages[unitType], 50, false);
						}
					}
				}
			}
		}
		// Collects candidate cells for the player's start from every block's topBytes and
		// topExtra, shifting x by 30 for blocks 1 and 3 and y by 30 for blocks 2 and 3. Example:
		// entry (5,7) of block 3 becomes cell (35,37).
		byte[] obstacleRegionX = new byte[TileDef.tiles[searchSteps[0]].topBytes.length + TileDef.tiles[searchSteps[1]].topBytes.length + TileDef.tiles[searchSteps[2]].topBytes.length + TileDef.tiles[searchSteps[3]].topBytes.length];
		byte[] obstacleRegionY = new byte[obstacleRegionX.length];
		int idx = 0;
		for (int ti = 0; ti < 4; ti++) {
			for (int j = 0; j < TileDef.tiles[searchSteps[ti]].topBytes.length; j++) {
				obstacleRegionX[idx] = (byte) (TileDef.tiles[searchSteps[ti]].topBytes[j] + (ti == 1 || ti == 3 ? 30 : 0));
				obstacleRegionY[idx] = (byte) (TileDef.tiles[searchSteps[ti]].topExtra[j] + (ti == 2 || ti == 3 ? 30 : 0));
				idx++;
			}
		}
		// Enemy spawn candidates come from the sideBytes and sideExtra lists with the same 30-cell
		// shifts, and feed placeSpawns.
		byte[] spawnRegionX = new byte[TileDef.tiles[searchSteps[0]].sideBytes.length + TileDef.tiles[searchSteps[1]].sideBytes.length + TileDef.tiles[searchSteps[2]].sideBytes.length + TileDef.tiles[searchSteps[3]].sideBytes.length];
		byte[] spawnRegionY = new byte[spawnRegionX.length];
		idx = 0;
		for (int ti = 0; ti < 4; ti++) {
			for (int j = 0; j < TileDef.tiles[searchSteps[ti]].sideBytes.length; j++) {
				spawnRegionX[idx] = (byte) (TileDef.tiles[searchSteps[ti]].sideBytes[j] + (ti == 1 || ti == 3 ? 30 : 0));
				spawnRegionY[idx] = (byte) (TileDef.tiles[searchSteps[ti]].sideExtra[j] + (ti == 2 || ti == 3 ? 30 : 0));
				idx++;
			}
		}
		InputStream fs = null;
		DataInputStream mapStream = null;
		try {
			// /m.bin holds every map block in sequence; readMapSection reads the chosen ones in a
			// single forward pass over this stream.
			fs = Midlet.instance.getClass().getResourceAsStream("/m.bin");
			mapStream = new DataInputStream(fs);
			mapColumns = 60;
			mapRows = 60;
			tiles = new Tile[mapColumns][mapRows];
			// Structures whose type is in sortedSpecialIds are collected only when layoutIndex
			// asks for pre-battle shots.
			Vector specialTiles = layoutIndex > 0 ? new Vector() : null;
			readMapSection(mapStream, searchSteps, specialTiles);
			// An empty ScriptRunner is made before spawns are placed and before the simulation
			// below runs updateUnits.
			aiController = new ScriptRunner();
			placeSpawns(spawnRegionX, spawnRegionY, bossType, enemyBudget);
			// Runs layoutIndex rounds before the player's units exist. Each round picks a random
			// collected structure that has a base type, fires a timed Projectile at the centre of
			// its cell (cell times 40 plus 20), and runs updateUnits until no label, effect or
			// active enemy remains. A chosen structure stays in the list, so a later round can
			// choose it again. A new Commander is held in selectedUnit during this loop and
			// cleared afterwards.
			if (layoutIndex > 0 && specialTiles.size() > 0) {
				selectedUnit = new Commander();
				for (; layoutIndex > 0 && specialTiles.size() > 0; layoutIndex--) {
					Building selectedTile = null;
					// Entries with a null baseType are removed as they are drawn, so the loop ends
					// when a usable one is found or the list runs out.
					while (specialTiles.size() > 0 && selectedTile == null) {
						int idx2 = Midlet.randomInt(0, specialTiles.size() - 1);
						selectedTile = (Building) specialTiles.elementAt(idx2);
						if (selectedTile.baseType == null) {
							selectedTile = null;
							specialTiles.removeElementAt(idx2);
						}
					}
					if (selectedTile != null) {
						floatingLabels.addElement(Projectile.spawnTimed(selectedTile.cellX * 40 + 20, selectedTile.cellY * 40 + 20, (short) 250, this, (byte) 0, 4));
						while (hasPendingLabels() || effects.size() > 0 || hasActiveAttackers()) {
							updateUnits();
						}
					}
				}
				refreshAll();
				selectedUnit = null;
			}
			// Commanders are placed only after the simulation, so it runs with enemies on the
			// board but no player units.
			placeUnits(obstacleRegionX, obstacleRegionY, unitList);
		}
		finally {
			if (mapStream != null) {
				mapStream.close();
			}
			if (fs != null) {
				fs.close();
			}
		}
		// Icons load after the map, because readMapBlock set the flags that decide which ones are
		// needed.
		if (skipRegions) {
			loadFloorIcons();
		}
		if (skipRegions) {
			loadSideIcons();
		}
		if (skipRegions) {
			loadTopIcons();
		}
	}

	/**
	 * Reads the four chosen 30x30 blocks from one stream. Each block is a record {offset, x, y}.
	 * The records are sorted by offset, records with equal offsets are merged so their block is
	 * read once and copied to every position, and the stream is skipped forward between blocks.
	 * Example: offsets 100 and 400, with the first block 250 bytes long: skip 100, read it, the
	 * position is now 350, skip 50, read the second.
	 */
	private void readMapSection(DataInputStream stream, int[] searchSteps, Vector specialTiles) throws IOException {
		Vector sections = new Vector();
		sections.addElement(new int[] {
				TileDef.tiles[searchSteps[0]].id, 0, 0
		});
		sections.addElement(new int[] {
				TileDef.tiles[searchSteps[1]].id, 30, 0
		});
		sections.addElement(new int[] {
				TileDef.tiles[searchSteps[2]].id, 0, 30
		});
		sections.addElement(new int[] {
				TileDef.tiles[searchSteps[3]].id, 30, 30
		});
		// Sort by stream offset so the blocks can be read in one pass
		boolean swapped = true;
		// Bubble sort over the records; all records still have three ints here, so swapping
		// element by element over data.length swaps whole records.
		while (swapped) {
			swapped = false;
			int lastIdx = sections.size() - 1;
			for (int i = 0; i < lastIdx; i++) {
				int[] data = (int[]) sections.elementAt(i);
				int[] next = (int[]) sections.elementAt(i + 1);
				if (data[0] > next[0]) {
					for (int j = 0; j < data.length; j++) {
						int off = data[j];
						data[j] = next[j];
						next[j] = off;
					}
					swapped = true;
				}
			}
		}
		// Blocks with the same offset are read once and placed at every position
		int i = 1;
		// After a merge i stays put, so a third record with the same offset merges into the
		// combined one. Example: {7,0,0} and {7,30,30} become {7,0,0,30,30}, which yields
		// positions (0,0) and (30,30).
		while (i < sections.size()) {
			int[] prev = (int[]) sections.elementAt(i - 1);
			int[] curr = (int[]) sections.elementAt(i);
			if (prev[0] == curr[0]) {
				int[] merged = new int[prev.length + curr.length - 1];
				merged[0] = prev[0];
				int k = 1;
				for (int j = 1; j < prev.length; j++) {
					merged[k++] = prev[j];
				}
				for (int j = 1; j < curr.length; j++) {
					merged[k++] = curr[j];
				}
				sections.removeElementAt(i - 1);
				sections.removeElementAt(i - 1);
				sections.insertElementAt(merged, i - 1);
			} else {
				i++;
			}
		}
		// Stream position reached so far, used to turn each absolute offset into a relative skip.
		int rngBase = 0;
		int sectionCount = sections.size();
		for (int si = 0; si < sectionCount; si++) {
			int[] sectionData = (int[]) sections.elementAt(si);
			stream.skipBytes(sectionData[0] - rngBase);
			int seed = sectionData[0];
			// Pairs after the offset give one placement each: length 5 gives 5>>1 = 2 placements.
			int[] tileIndices = new int[sectionData.length >> 1];
			int[] tileOffsets = new int[sectionData.length >> 1];
			for (int j = 0; j < tileIndices.length; j++) {
				tileIndices[j] = sectionData[(j << 1) + 1];
				tileOffsets[j] = sectionData[(j << 1) + 2];
			}
			// readMapBlock returns the bytes it consumed, so offset plus that count is the new
			// stream position.
			rngBase = seed + readMapBlock(stream, tileIndices, tileOffsets, specialTiles);
		}
	}

	/**
	 * True while any enemy in buildings or spawnPoints has a state other than 0 or 5; the
	 * pre-battle simulation loops until this is false.
	 */
	private boolean hasActiveAttackers() {
		int attackerCount = buildings.size();
		for (int i = 0; i < attackerCount; i++) {
			BattleUnit unit;
			if ((unit = (BattleUnit) buildings.elementAt(i)).state != 0 && unit.state != 5) {
				return true;
			}
		}
		int enemyCount = spawnPoints.size();
		for (int i = 0; i < enemyCount; i++) {
			BattleUnit unit;
			if ((unit = (BattleUnit) spawnPoints.elementAt(i)).state != 0 && unit.state != 5) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True while any Projectile in floatingLabels has a state other than 11.
	 */
	private boolean hasPendingLabels() {
		int fxCount = floatingLabels.size();
		for (int i = 0; i < fxCount; i++) {
			if (((Projectile) floatingLabels.elementAt(i)).state != 11) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads 900 cells of one block and then its structures, writing every cell and structure at
	 * each placement given, and returns the bytes consumed. The top three bits of a cell's header
	 * select which of the top, side and bottom layers follow: 1 top, 2 side, 4 bottom, and sums
	 * for combinations. A layer id takes bits 3-4 of its header into bits 16-17, bits 0-2 into
	 * bits 8-10, and the next byte as bits 0-7; the second and third layers read a fresh header
	 * byte for their high bits. Example: header 0x29 then byte 0x10 gives only a top layer, 65536
	 * + 256 + 16 = 65808.
	 */
	private int readMapBlock(DataInputStream stream, int[] tileIndices, int[] tileOffsets, Vector specialTiles) throws IOException {
		int bytesRead = 0;
		// The outer loop adds to the first array index and the inner loop to the second, matching
		// the 30-cell shifts used for the start and spawn lists.
		for (byte row = 0; row < 30; row = (byte) (row + 1)) {
			for (byte col = 0; col < 30; col = (byte) (col + 1)) {
				int flags = stream.readUnsignedByte();
				bytesRead++;
				int topTile;
				int sideTile;
				int botTile;
				// A layer that is absent is given -1.
				switch (flags >>> 5) {
					case 0: {
						topTile = -1;
						sideTile = -1;
						botTile = -1;
						break;
					}
					case 1: {
						topTile = (flags & 24) << 13 | (flags & 7) << 8 | stream.readUnsignedByte();
						sideTile = -1;
						botTile = -1;
						bytesRead++;
						break;
					}
					case 2: {
						topTile = -1;
						sideTile = (flags & 24) << 13 | (flags & 7) << 8 | stream.readUnsignedByte();
						botTile = -1;
						bytesRead++;
						break;
					}
					case 3: {
						topTile = (flags & 24) << 13 | (flags & 7) << 8 | stream.readUnsignedByte();
						flags = stream.readUnsignedByte();
						sideTile = (flags & 24) << 13 | (flags & 7) << 8 | stream.readUnsignedByte();
						botTile = -1;
						bytesRead += 3;
						break;
					}
					case 4: {
						topTile = -1;
						sideTile = -1;
						botTile = (flags & 24) << 13 | (flags & 7) << 8 | stream.readUnsignedByte();
						bytesRead++;
						break;
					}
					case 5: {
						topTile = (flags & 24) << 13 | (flags & 7) << 8 | stream.readUnsignedByte();
						sideTile = -1;
						flags = stream.readUnsignedByte();
						botTile = (flags & 24) << 13 | (flags & 7) << 8 | stream.readUnsignedByte();
						bytesRead += 3;
						break;
					}
					case 6: {
						topTile = -1;
						sideTile = (flags & 24) << 13 | (flags & 7) << 8 | stream.readUnsignedByte();
						flags = stream.readUnsignedByte();
						botTile = (flags & 24) << 13 | (flags & 7) << 8 | stream.readUnsignedByte();
						bytesRead += 3;
						break;
					}
					default: {
						topTile = (flags & 24) << 13 | (flags & 7) << 8 | stream.readUnsignedByte();
						flags = stream.readUnsignedByte();
						sideTile = (flags & 24) << 13 | (flags & 7) << 8 | stream.readUnsignedByte();
						flags = stream.readUnsignedByte();
						botTile = (flags & 24) << 13 | (flags & 7) << 8 | stream.readUnsignedByte();
						bytesRead += 5;
						break;
					}
				}
				for (int t = 0; t < tileIndices.length; t++) {
					tiles[tileIndices[t] + row][tileOffsets[t] + col] = new Tile((byte) (tileIndices[t] + row), (byte) (tileOffsets[t] + col), topTile, sideTile, botTile);
				}
			}
		}
		// Structure list: a 2-byte count, then per entry x and y bytes and a 2-byte type, each 4
		// bytes and counted in bytesRead.
		int specialCount = Midlet.readBigEndianInt(stream, 2);
		bytesRead += 2;
		for (int i = 0; i < specialCount; i++) {
			int localX = stream.readUnsignedByte();
			int localY = stream.readUnsignedByte();
			int blockType = Midlet.readBigEndianInt(stream, 2);
			bytesRead += 4;
			for (int t = 0; t < tileIndices.length; t++) {
				Building structure = new Building(blockType, localX + tileIndices[t], localY + tileOffsets[t], this);
				allTiles.addElement(structure);
				// Once any tall structure type is seen, the three linked top-icon flags stay true.
				hasTopIconK = hasTopIconK || structure.baseType.isTall;
				hasTopIconL = hasTopIconK;
				hasTopIconP = hasTopIconK;
				if (specialTiles != null) {
					// Binary search over the sorted id table; a match adds the structure to the
					// pre-battle target list.
					int low = 0;
					int high = sortedSpecialIds.length - 1;
					boolean found = false;
					while (low <= high) {
						int mid = (low + high) / 2;
						if (sortedSpecialIds[mid] < blockType) {
							low = mid + 1;
						} else if (sortedSpecialIds[mid] > blockType) {
							high = mid - 1;
						} else {
							found = true;
							break;
						}
					}
					if (found) {
						specialTiles.addElement(structure);
					}
				}
				// A structure that is neither primary- nor secondary-ready goes to
				// attackableChains if it is a fixed tile, or to movableChains if it is special;
				// otherwise it goes to blockedChains. A primary-ready one also switches on the
				// scripted icons.
				boolean primaryReady;
				if (!(primaryReady = structure.isPrimaryReady()) && !structure.isSecondaryReady()) {
					if (structure.isFixedTile()) {
						attackableChains.addElement(structure);
					} else if (structure.isSpecial()) {
						movableChains.addElement(structure);
					}
				} else {
					blockedChains.addElement(structure);
				}
				if (primaryReady) {
					hasScripted = true;
					hasIconN = true;
				}
			}
		}
		return bytesRead;
	}

	/**
	 * Reads a whole level grid: a column-count byte, a row-count byte, then cells column by column
	 * in the same layer encoding as readMapBlock, with no byte count.
	 */
	private void readTileGrid(DataInputStream stream) throws IOException {
		mapColumns = stream.readUnsignedByte();
		mapRows = stream.readUnsignedByte();
		tiles = new Tile[mapColumns][mapRows];
		for (byte col = 0; col < mapColumns; col = (byte) (col + 1)) {
			for (byte row = 0; row < mapRows; row = (byte) (row + 1)) {
				int flags = stream.readUnsignedByte();
				int topTile;
				int sideTile;
				int botTile;
				switch (flags >>> 5) {
					case 0: {
						topTile = -1;
						sideTile = -1;
						botTile = -1;
						break;
					}
					case 1: {
						topTile = (flags & 24) << 13 | (flags & 7) << 8 | stream.readUnsignedByte();
						sideTile = -1;
						botTile = -1;
						break;
					}
					case 2: {
						topTile = -1;
						sideTile = (flags & 24) << 13 | (flags & 7) << 8 | stream.readUnsignedByte();
						botTile = -1;
						break;
					}
					case 3: {
						topTile = (flags & 24) << 13 | (flags & 7) << 8 | stream.readUnsignedByte();
						flags = stream.readUnsignedByte();
						sideTile = (flags & 24) << 13 | (flags & 7) << 8 | stream.readUnsignedByte();
						botTile = -1;
						break;
					}
					case 4: {
						topTile = -1;
						sideTile = -1;
						botTile = (flags & 24) << 13 | (flags & 7) << 8 | stream.readUnsignedByte();
						break;
					}
					case 5: {
						topTile = (flags & 24) << 13 | (flags & 7) << 8 | stream.readUnsignedByte();
						sideTile = -1;
						flags = stream.readUnsignedByte();
						botTile = (flags & 24) << 13 | (flags & 7) << 8 | stream.readUnsignedByte();
						break;
					}
					case 6: {
						topTile = -1;
						sideTile = (flags & 24) << 13 | (flags & 7) << 8 | stream.readUnsignedByte();
						flags = stream.readUnsignedByte();
						botTile = (flags & 24) << 13 | (flags & 7) << 8 | stream.readUnsignedByte();
						break;
					}
					default: {
						topTile = (flags & 24) << 13 | (flags & 7) << 8 | stream.readUnsignedByte();
						flags = stream.readUnsignedByte();
						sideTile = (flags & 24) << 13 | (flags & 7) << 8 | stream.readUnsignedByte();
						flags = stream.readUnsignedByte();
						botTile = (flags & 24) << 13 | (flags & 7) << 8 | stream.readUnsignedByte();
						break;
					}
				}
				Tile newTile = new Tile(col, row, topTile, sideTile, botTile);
				tiles[col][row] = newTile;
			}
		}
	}

	/**
	 * Reads the level's structure list with absolute cell coordinates and sorts each structure
	 * into the same lists, with the same icon flags, as readMapBlock.
	 */
	private void readUnits(DataInputStream stream) throws IOException {
		int bldCount = Midlet.readBigEndianInt(stream, 2);
		for (int i = 0; i < bldCount; i++) {
			int x = stream.readUnsignedByte();
			int y = stream.readUnsignedByte();
			int blockType = Midlet.readBigEndianInt(stream, 2);
			Building unit = new Building(blockType, x, y, this);
			allTiles.addElement(unit);
			hasTopIconK = hasTopIconK || unit.baseType.isTall;
			hasTopIconL = hasTopIconK;
			hasTopIconP = hasTopIconK;
			boolean locked;
			if (!(locked = unit.isPrimaryReady()) && !unit.isSecondaryReady()) {
				if (unit.isFixedTile()) {
					attackableChains.addElement(unit);
				} else if (unit.isSpecial()) {
					movableChains.addElement(unit);
				}
			} else {
				blockedChains.addElement(unit);
			}
			if (locked) {
				hasScripted = true;
				hasIconN = true;
			}
		}
	}

	/**
	 * Places the commanders around one random start cell: the first at the cell facing 4, then at
	 * (-1,-1) facing 8, (-1,0) facing 6 and (0,-1) facing 2. It selects the first commander and
	 * centres the view on the start cell. Does nothing when the list is null or there are no
	 * candidate cells.
	 */
	private void placeUnits(byte[] groupX, byte[] groupY, Vector committedUnits) {
		if (committedUnits != null && groupX.length != 0) {
			int groupIdx = Midlet.randomInt(0, groupX.length - 1);
			int corner = 1;
			int n = committedUnits.size();
			for (int i = 0; i < n; i++) {
				Commander cmdr = (Commander) committedUnits.elementAt(i);
				switch (corner) {
					case 1: {
						cmdr.setup(groupX[groupIdx], groupY[groupIdx], (byte) 4, this);
						break;
					}
					case 2: {
						cmdr.setup((byte) (groupX[groupIdx] - 1), (byte) (groupY[groupIdx] - 1), (byte) 8, this);
						break;
					}
					case 3: {
						cmdr.setup((byte) (groupX[groupIdx] - 1), groupY[groupIdx], (byte) 6, this);
						break;
					}
					case 4: {
						cmdr.setup(groupX[groupIdx], (byte) (groupY[groupIdx] - 1), (byte) 2, this);
						break;
					}
				}
				placedUnits.addElement(cmdr);
				corner++;
			}
			if (placedUnits.size() > 0) {
				selectedUnit = (Commander) placedUnits.elementAt(0);
				int platoonX = groupX[groupIdx];
				int platoonY = groupY[groupIdx];
				// Centres on the cell's origin corner. Example: cell (10,4) is at map pixel
				// (400,160), screen x (400-160)>>1 = 120 and y 560>>2 = 140, so offsetX =
				// screenWidth/2 - 120 and offsetY = screenHeight/2 - 140.
				offsetX = -(platoonX * 40 - platoonY * 40 >> 1) + screenWidth / 2;
				offsetY = -(platoonX * 40 + platoonY * 40 >> 2) + screenHeight / 2;
			}
		}
	}

	/**
	 * Lowest placement cost among the listed kinds. The list must not be empty, because its first
	 * element is read unconditionally.
	 */
	private static int minPriority(Vector types) {
		int best = priorityOf(((Integer) types.elementAt(0)).byteValue());
		int count = types.size();
		for (int i = 1; i < count; i++) {
			int p;
			if ((p = priorityOf(((Integer) types.elementAt(i)).byteValue())) < best) {
				best = p;
			}
		}
		return best;
	}

	/**
	 * Cost of an enemy kind against the spawn budget: kind 1 costs 5, 2 costs 2, 4 costs 7, 8
	 * costs 3, 16 costs 10; any other kind costs 0.
	 */
	private static int priorityOf(byte kind) {
		switch (kind) {
			case 1: {
				return 5;
			}
			case 2: {
				return 2;
			}
			case 4: {
				return 7;
			}
			case 8: {
				return 3;
			}
			case 16: {
				return 10;
			}
			default: {
				return 0;
			}
		}
	}

	/**
	 * Spends the enemy budget on random Items and then adds wandering Units. Each candidate cell
	 * offers four corner slots, one bit per slot in usedCells, and each placement takes a random
	 * free slot in a random non-full cell. Bit 1 maps to offset (0,0), 2 to (-1,0), 4 to (0,-1)
	 * and 8 to (-1,-1).
	 */
	private void placeSpawns(byte[] groupX, byte[] groupY, byte bossType, int enemyBudget) {
		int bit;
		int i;
		if (groupX.length > 0) {
			Vector bldTypes = new Vector();
			// Each cell has four corners, one bit each; 15 means the cell is full
			byte[] usedCells = new byte[groupX.length];
			// Total free slots, four per cell. It bounds both loops, which keeps the cell-picking
			// loops from looking for a free slot when none is left.
			byte maxBuildings = (byte) (groupX.length << 2);
			// The bits of BattleScreen.instance.startLevel choose which enemy kinds may appear.
			if ((BattleScreen.instance.startLevel & 8) != 0) {
				bldTypes.addElement(new Integer(8));
			}
			if ((BattleScreen.instance.startLevel & 1) != 0) {
				bldTypes.addElement(new Integer(1));
			}
			if ((BattleScreen.instance.startLevel & 16) != 0) {
				bldTypes.addElement(new Integer(16));
			}
			if ((BattleScreen.instance.startLevel & 4) != 0) {
				bldTypes.addElement(new Integer(4));
			}
			if ((BattleScreen.instance.startLevel & 2) != 0) {
				bldTypes.addElement(new Integer(2));
			}
			int minCost = minPriority(bldTypes);
			// Example: budget 12 with kinds 2 and 8 allowed: minCost is 2. Picking 8 leaves 9,
			// picking 8 again leaves 6, then 2 leaves 4, and so on until less than 2 remains. A
			// kind that is too costly is just drawn again.
			while (enemyBudget >= minCost && maxBuildings > 0) {
				byte kind = ((Integer) bldTypes.elementAt(Midlet.randomInt(0, bldTypes.size() - 1))).byteValue();
				if (enemyBudget >= priorityOf(kind)) {
					do {
						i = Midlet.randomInt(0, usedCells.length - 1);
					}
					while (usedCells[i] == 15);
					maxBuildings--;
					do {
						bit = 1 << Midlet.randomInt(0, 3);
					}
					while ((usedCells[i] & bit) != 0);
					enemyBudget -= priorityOf(kind);
					usedCells[i] += bit;
					int x = bit == 2 || bit == 8 ? -1 : 0;
					int y = bit == 4 || bit == 8 ? -1 : 0;
					Item bld = new Item(kind, this.map);
					// Level follows the battle difficulty, and kind 16 gets six levels more.
					bld.setLevel(BattleScreen.instance.difficulty - 1 + (kind == 16 ? 6 : 0));
					bld.setup((byte) (groupX[i] + x), (byte) (groupY[i] + y), (byte) Midlet.randomInt(1, 8), this);
					buildings.addElement(bld);
				}
			}
			// bossType 0 and 1 add 3 to 7 Units, capped by the free slots: type 1 or 2 at even
			// odds for bossType 0 (2 when sound is on), type 3 or 4 for bossType 1. Higher values
			// add none.
			if (bossType < 2) {
				int waves;
				if ((waves = 5 + Midlet.randomInt(-2, 2)) > maxBuildings) {
					waves = maxBuildings;
				}
				int wi = 0;
				while (wi < waves) {
					int ut;
					if (bossType == 0) {
						ut = Midlet.randomInt(1, 10) < 6 ? 1 : 2;
						if (GameSettings.soundOn) {
							ut = 2;
						}
					} else {
						ut = Midlet.randomInt(1, 10) < 6 ? 3 : 4;
					}
					do {
						i = Midlet.randomInt(0, usedCells.length - 1);
					}
					while (usedCells[i] == 15);
					do {
						bit = 1 << Midlet.randomInt(0, 3);
					}
					while ((usedCells[i] & bit) != 0);
					usedCells[i] += bit;
					int x = bit == 2 || bit == 8 ? -1 : 0;
					int y = bit == 4 || bit == 8 ? -1 : 0;
					Unit sp = new Unit((byte) ut, this.map);
					sp.place((byte) (groupX[i] + x), (byte) (groupY[i] + y), (byte) Midlet.randomInt(1, 8), this);
					spawnPoints.addElement(sp);
					wi++;
				}
			}
		}
	}

	static {
		// Slot counts for the unit-type arrays and the tile-sheet arrays.
		tileBufferSize = 32;
		imageBufferSize = 6;
	}

	/**
	 * The level stream is read strictly in order: header, tile and unit image lists, six skipped
	 * bytes, the start cell list, the spawn cell list, the tile grid, the structures, and finally
	 * a script flag. Changing the order of these reads breaks every later one.
	 */
	public BattleMap(int levelId, int screenWidth, int screenHeight, Vector unitList, int commridCount) throws IOException {
		retryThreshold = 5;
		levelPath = new int[0];
		gameOver = false;
		DataInputStream stream = null;
		try {
			InputStream mapStream = ResourceLoader.openStream(levelId);
			stream = new DataInputStream(mapStream);
			// The first byte must be 118 or the level is rejected; the second byte is read and
			// ignored.
			if (118 != stream.readUnsignedByte()) {
				throw new IOException("");
			}
			stream.readUnsignedByte();
			this.screenWidth = screenWidth;
			this.screenHeight = screenHeight;
			offsetX = 0;
			offsetY = 0;
			scrollIndexX = 0;
			scrollIndexY = 0;
			panIndexX = 0;
			panIndexY = 0;
			zoomIndex = 0;
			selectedBuildingIndex = -1;
			selectedSpawnIndex = -1;
			inputEnabled = true;
			initCollections(true);
			try {
				// A failure while reading structure types is ignored here, leaving levelRegions as
				// far as it got.
				loadLevelData();
			}
			catch (Exception e) {
			}
			PathNode.init(this);
			toggles = new Toggles();
			toggles.board = this;
			map = this;
			createBuffers();
			loadLabelImages();
			loadTileImages(stream);
			stream.skipBytes(6);
			// A count byte, then x and y bytes per start cell; the spawn cell list below has the
			// same layout.
			byte[] hqRegionX = new byte[stream.readByte()];
			byte[] hqRegionY = new byte[hqRegionX.length];
			for (int i = 0; i < hqRegionX.length; i++) {
				hqRegionX[i] = stream.readByte();
				hqRegionY[i] = stream.readByte();
			}
			byte[] spawnRegionX = new byte[stream.readByte()];
			byte[] spawnRegionY = new byte[spawnRegionX.length];
			for (int i = 0; i < spawnRegionX.length; i++) {
				spawnRegionX[i] = stream.readByte();
				spawnRegionY[i] = stream.readByte();
			}
			readTileGrid(stream);
			readUnits(stream);
			placeUnits(hqRegionX, hqRegionY, unitList);
			// Units here always use bossType 0, and the caller's count is the spawn budget.
			placeSpawns(spawnRegionX, spawnRegionY, (byte) 0, commridCount);
			// A nonzero byte means a script follows in the same stream and ScriptRunner reads it
			// from there; zero gives an empty runner.
			if (stream.readByte() != 0) {
				aiController = new ScriptRunner(this, stream);
			} else {
				aiController = new ScriptRunner();
			}
		}
		finally {
			if (stream != null) {
				stream.close();
			}
		}
		loadFloorIcons();
		loadSideIcons();
		loadTopIcons();
		// Runs once the board, its units and its icons are complete.
		aiController.triggerUpdate();
	}

	/**
	 * Loads the images the board always draws; the bar fills and the hit effect are tinted copies
	 * built with offsetAlpha.
	 */
	private void loadLabelImages() {
		pathArrowImage = ResourceLoader.loadImage(573);
		tileCursorImage = ResourceLoader.loadImage(555);
		overlayImage = ResourceLoader.loadImage(521);
		markerImage = ResourceLoader.loadImage(514);
		edgeArrowImage = ResourceLoader.loadImage(1286);
		healthBarBackground = ResourceLoader.loadImage(1287);
		healthBarFill = Midlet.offsetAlpha(ResourceLoader.loadImage(1296), 10695721);
		armorBarFill = Midlet.offsetAlpha(ResourceLoader.loadImage(1296), 8421504);
		hitEffectImage = Midlet.offsetAlpha(ResourceLoader.loadImage(522), 13631488);
		tileGlowImage = ResourceLoader.loadImage(566);
		alertImage = ResourceLoader.loadImage(536);
	}

	/**
	 * Keeps the same map point at the screen centre by shifting the offsets by half the size
	 * change. Example: width 240 to 320 adds 40 to offsetX. The buffers are rebuilt and
	 * activeBuffer is set to -1, so the next frame repaints all terrain.
	 */
	public final void resize(int screenWidth, int screenHeight) {
		offsetX -= this.screenWidth - screenWidth >> 1;
		offsetY -= this.screenHeight - screenHeight >> 1;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		backBuffers[0] = Image.createImage(this.screenWidth, this.screenHeight);
		backBuffers[1] = Image.createImage(this.screenWidth, this.screenHeight);
		backBuffers[2] = Image.createImage(this.screenWidth, this.screenHeight);
		backBuffers[3] = Image.createImage(this.screenWidth, this.screenHeight);
		backBufferGraphics = new Graphics[4];
		backBufferGraphics[0] = backBuffers[0].getGraphics();
		backBufferGraphics[1] = backBuffers[1].getGraphics();
		backBufferGraphics[2] = backBuffers[2].getGraphics();
		backBufferGraphics[3] = backBuffers[3].getGraphics();
		activeBuffer = -1;
		scrollDeltaX = 0;
		scrollDeltaY = 0;
	}

	/**
	 * One frame: possibly start the enemy phase, turn keys and drags into a scroll, keep the
	 * centre on the map, update overlays and units, rebuild terrain, animate actors, compose the
	 * frame, and run the per-frame script block.
	 */
	public final void update(int keys, short dragX, short dragY) {
		// Runs once after endTurn, when the inherited queue is empty or absent. If every enemy in
		// buildings is in state 5 or 17, no blocked structure is primary-ready and autoVictory is
		// on, the battle ends in victory. Otherwise moves are refilled, the Units start acting
		// from index 0, and input is switched off.
		if (loadingDone && (this.queue == null || this.queue.isEmpty())) {
			loadingDone = false;
			boolean allEnemiesDone = true;
			for (int i = 0; allEnemiesDone && i < buildings.size(); i++) {
				if (buildings.elementAt(i) instanceof Item) {
					Item item;
					if ((item = (Item) buildings.elementAt(i)).state != 5 && item.state != 17) {
						allEnemiesDone = false;
					}
				} else {
					TankUnit large;
					if ((large = (TankUnit) buildings.elementAt(i)).state != 5 && large.state != 17) {
						allEnemiesDone = false;
					}
				}
			}
			boolean victory = false;
			if (allEnemiesDone) {
				boolean primaryReady = false;
				int count = blockedChains.size();
				for (int i = 0; i != count; i++) {
					if (((Building) blockedChains.elementAt(i)).isPrimaryReady()) {
						primaryReady = true;
						break;
					}
				}
				if (!primaryReady && toggles.autoVictory) {
					BattleScreen.setAutoPlay(true);
					victory = true;
				}
			}
			if (!victory) {
				for (int i = 0; i < buildings.size(); i++) {
					BattleUnit unit = (BattleUnit) buildings.elementAt(i);
					unit.movesLeft = unit.movesPerTurn;
				}
				for (int i = 0; i < spawnPoints.size(); i++) {
					Unit unit = (Unit) spawnPoints.elementAt(i);
					unit.movesLeft = unit.movesPerTurn;
				}
				selectedSpawnIndex = 0;
				beginEnemyPhase();
				phase = 1;
				refreshAll();
				// The view follows the first Unit, or the first building when there are no Units.
				if (spawnPoints.isEmpty()) {
					if (!buildings.isEmpty()) {
						focusOn((BattleUnit) buildings.elementAt(0));
					}
				} else {
					focusOn((BattleUnit) spawnPoints.elementAt(0));
				}
				inputEnabled = false;
			}
		}
		if (this.toggles.scrollEnabled) {
			// Each mask selects the key bits that scroll in one direction.
			boolean negativeX = (keys & 0x20150) != 0;
			boolean positiveY = (keys & 0x4062) != 0;
			boolean negativeY = (keys & 0x8184) != 0;
			boolean positiveX = (keys & 0x100a8) != 0;
			// Any scroll or drag restarts the target cycle, since its order depends on the screen
			// centre.
			if (positiveX || negativeX || positiveY || negativeY || dragX != 0 || dragY != 0) {
				resetTargetCycle();
			}
			if (positiveX && scrollIndexX != scrollStepsX.length - 1) {
				scrollIndexX++;
			}
			if (!positiveX && scrollIndexX > 0) {
				scrollIndexX--;
			}
			if (negativeX && scrollIndexY != scrollStepsX.length - 1) {
				scrollIndexY++;
			}
			if (!negativeX && scrollIndexY > 0) {
				scrollIndexY--;
			}
			if (positiveY && panIndexX != scrollStepsX.length - 1) {
				panIndexX++;
			}
			if (!positiveY && panIndexX > 0) {
				panIndexX--;
			}
			if (negativeY && panIndexY != scrollStepsX.length - 1) {
				panIndexY++;
			}
			if (!negativeY && panIndexY > 0) {
				panIndexY--;
			}
			// Each axis takes the difference of its two ramps plus the drag. Example: holding one
			// horizontal direction for four frames gives 4 - 0 pixels; holding both cancels out.
			scrollDeltaX = scrollStepsX[scrollIndexX] - scrollStepsX[scrollIndexY] + dragX;
			scrollDeltaY = (scrollStepsY[panIndexX] - scrollStepsY[panIndexY]) * (!positiveX && !negativeX && (positiveY || negativeY) ? 2 : 1) + dragY;
		}
		// Keep the screen center inside the map
		if (this.toggles.scrollEnabled && (scrollDeltaX != 0 || scrollDeltaY != 0)) {
			// Converts the screen centre after the pending scroll into map pixels, clamps it to
			// 0..columns*40-1 and 0..rows*40-1, converts back, and resets the scroll so the centre
			// lands exactly on the clamped point.
			int mapX = toMapX(screenWidth / 2 - (offsetX + scrollDeltaX), screenHeight / 2 - (offsetY + scrollDeltaY));
			int mapY = toMapY(screenWidth / 2 - (offsetX + scrollDeltaX), screenHeight / 2 - (offsetY + scrollDeltaY));
			if (mapX < 0) {
				mapX = 0;
			}
			if (mapX >= mapColumns * 40) {
				mapX = mapColumns * 40 - 1;
			}
			if (mapY < 0) {
				mapY = 0;
			}
			if (mapY >= mapRows * 40) {
				mapY = mapRows * 40 - 1;
			}
			int screenX = toScreenX(mapX, mapY);
			int screenY = toScreenY(mapX, mapY);
			scrollDeltaX = screenWidth / 2 - offsetX - screenX;
			scrollDeltaY = screenHeight / 2 - offsetY - screenY;
		}
		// Overlays age only while not paused, and any live overlay forces a recompose.
		if (overlays.size() != 0 && !toggles.paused) {
			invalidate();
			int i = 0;
			while (i < overlays.size()) {
				if (((FloatingText) overlays.elementAt(i)).update()) {
					overlays.removeElementAt(i);
					continue;
				}
				i++;
			}
		}
		// Units and shots stop while paused, but terrain and composition below still run.
		if (!this.toggles.paused) {
			updateUnits();
		}
		refreshAll();
		updateBuffers();
		int size = placedUnits.size();
		for (int i = 0; i < size; i++) {
			BattleUnit unit;
			// Actors in state 4 or 5 are not animated.
			if ((unit = (BattleUnit) placedUnits.elementAt(i)).state != 4 && unit.state != 5) {
				unit.animate();
			}
		}
		int size1 = buildings.size();
		for (int i = 0; i < size1; i++) {
			BattleUnit unit;
			if ((unit = (BattleUnit) buildings.elementAt(i)).state != 4 && unit.state != 5) {
				unit.animate();
			}
		}
		int size2 = spawnPoints.size();
		for (int i = 0; i < size2; i++) {
			BattleUnit unit;
			if ((unit = (BattleUnit) spawnPoints.elementAt(i)).state != 4 && unit.state != 5) {
				unit.animate();
			}
		}
		// Entries alternate: cell, then its one-byte frame counter
		int tileCount = animatedTiles.size();
		// Frame counters sit at odd indices and cycle 0, 1, 2; the frame picks a 40-pixel-wide
		// slice of tileGlowImage.
		for (int i = 1; i < tileCount; i += 2) {
			byte[] frame = (byte[]) animatedTiles.elementAt(i);
			frame[0]++;
			if (frame[0] > 2) {
				frame[0] = 0;
			}
		}
		needsRedraw |= !animatedTiles.isEmpty();
		if (needsRedraw) {
			needsRedraw = false;
			// Composes into the buffer paint is not showing, starting from a copy of the current
			// terrain buffer, so terrain is drawn under everything else.
			Graphics graphics = backBufferGraphics[drawBufferIndex == 2 ? 3 : 2];
			graphics.drawImage(backBuffers[activeBuffer], 0, 0, 0);
			int count = animatedTiles.size();
			for (int i = 0; i != count; i += 2) {
				Tile cell = (Tile) animatedTiles.elementAt(i);
				graphics.drawRegion(tileGlowImage, 40 * ((byte[]) animatedTiles.elementAt(i + 1))[0], 0, 40, 19, 0,
						cell.getScreenX() - 20 + offsetX, cell.getAnchorY() - 10 + offsetY, 0);
			}
			// With the full preview off, arrows are drawn here, under the units; with it on,
			// drawPathCost draws them on top. The walk starts at the plan's head, adds 6 moves for
			// an even direction and 4 for an odd one, starting from 2 in combat mode, and draws an
			// arrow on each node after the head. The frame is 0 while moves left stay at or above
			// the stat value, 1 once they drop below it, and 2 when they are negative. Example: 20
			// moves, stat 10, two even steps: 14 left (frame 0), then 8 left (frame 1).
			if (inputEnabled && toggles.showPath && !GameSettings.fullPathPreview && selectedUnit != null && selectedUnit.pathPlan != null) {
				int cost = selectedUnit.inCombatMode ? 2 : 0;
				int moveCost = selectedUnit.getStatsValue();
				pathCursor = selectedUnit.pathPlan;
				do {
					cost += pathCursor.direction % 2 == 0 ? 6 : 4;
					pathCursor = pathCursor.parent;
					pathDirection = selectedUnit.movesLeft - cost;
					graphics.drawRegion(pathArrowImage, (pathDirection >= 0 ? pathDirection < moveCost ? 1 : 0 : 2) * pathArrowImage.getWidth() / 3,
							0, pathArrowImage.getWidth() / 3, pathArrowImage.getHeight(), 0,
							tiles[pathCursor.posX][pathCursor.posY].getScreenX() + offsetX - pathArrowImage.getWidth() / 6,
							tiles[pathCursor.posX][pathCursor.posY].getAnchorY() + offsetY - 11, 0);
				} while (pathCursor.parent != null);
			}
			drawUnitsAndCursor(graphics);
			// Object pass: the columns and rows covering the whole screen, widened by four cells
			// past the last ones, are handed to drawColumns.
			int startColumn = firstColumn(0, 0);
			lastVisibleColumn = Math.min(lastColumn(0, 0, screenWidth, screenHeight) + 4, mapColumns - 1);
			int startRow = firstRow(0, 0, screenWidth);
			// When drawColumns reports an unfinished pass, it is called again from the same column
			// for the single row after the previous end row, until it reports done.
			for (int endRow = Math.min(lastRow(0, 0, screenHeight) + 4, mapRows - 1); !drawColumns(graphics, startColumn, startRow, endRow); endRow++, startRow = endRow) {}
			drawPathCost(graphics);
			for (int i = 0; i < overlays.size(); i++) {
				((FloatingText) overlays.elementAt(i)).draw(graphics, offsetX, offsetY);
			}
			// The swap makes paint show the frame just composed.
			drawBufferIndex = drawBufferIndex == 2 ? 3 : 2;
		}
		ScriptRunner triggers;
		int triggerIndex;
		// When the script runner is ready and has block 8, that block runs every frame. blockIds
		// holds pairs, so the entry after the found index is passed, and the parameter stack is at
		// half that index.
		if ((triggers = this.aiController).ready && (triggerIndex = triggers.indexOfBlock(8)) != -1) {
			triggers.executeBlock(triggers.blockIds[triggerIndex + 1], triggers.blocks[triggerIndex >>> 1]);
		}
	}

	// Draws an arrow at the screen edge towards an off-screen rectangle
	private void drawEdgeMarker(Graphics graphics, int frame, int left, int top, int right, int bottom) {
		// Only a rectangle fully off screen gets an arrow. The line from the screen centre to the
		// rectangle's middle is intersected with the left, right, top and bottom edges in that
		// order, and the first hit that lies on the screen and between the two points is used.
		// Parallel edges give -1 and fail the bounds test.
		if (!isRectVisible(screenWidth, screenHeight, left, top, right - left, bottom - top)) {
			int centerX = screenWidth / 2;
			int centerY = screenHeight / 2;
			int midX = left + (right - left) / 2;
			int midY = top + (bottom - top) / 2;
			int hitX = intersectX(centerX, midX, centerY, midY, 0, 0, 0, screenHeight);
			int hitY = intersectY(centerX, midX, centerY, midY, 0, 0, 0, screenHeight);
			int width = edgeArrowImage.getWidth();
			int height = edgeArrowImage.getHeight();
			if (hitX >= 0 && hitX < screenWidth && hitY >= 0 && hitY < screenHeight && hitX >= Math.min(centerX, midX) && hitX <= Math.max(centerX, midX)
					&& hitY >= Math.min(centerY, midY) && hitY <= Math.max(centerY, midY)) {
				int drawY;
				// The arrow frame is clamped inside the screen; it is width/5 wide, so moving back
				// width/10 centres it on the hit point.
				if ((drawY = hitY - height / 2) < 0) {
					drawY = 0;
				}
				if (drawY + height > screenHeight) {
					drawY = screenHeight - height;
				}
				int drawX;
				if ((drawX = hitX - width / 10) < 0) {
					drawX = 0;
				}
				if (drawX + width / 5 > screenWidth) {
					drawX = screenWidth - width / 5;
				}
				// frame picks one of five slices laid out side by side in edgeArrowImage.
				graphics.drawRegion(edgeArrowImage, frame * width / 5, 0, width / 5, height, 0, drawX, drawY, 0);
				return;
			}
			int hitX1 = intersectX(centerX, midX, centerY, midY, screenWidth - 1, screenWidth - 1, 0, screenHeight);
			int hitY1 = intersectY(centerX, midX, centerY, midY, screenWidth - 1, screenWidth - 1, 0, screenHeight);
			if (hitX1 >= 0 && hitX1 < screenWidth && hitY1 >= 0 && hitY1 < screenHeight && hitX1 >= Math.min(centerX, midX) && hitX1 <= Math.max(centerX, midX)
					&& hitY1 >= Math.min(centerY, midY) && hitY1 <= Math.max(centerY, midY)) {
				int drawY;
				if ((drawY = hitY1 - height / 2) < 0) {
					drawY = 0;
				}
				if (drawY + height > screenHeight) {
					drawY = screenHeight - height;
				}
				int drawX;
				if ((drawX = hitX1 - width / 10) < 0) {
					drawX = 0;
				}
				if (drawX + width / 5 > screenWidth) {
					drawX = screenWidth - width / 5;
				}
				graphics.drawRegion(edgeArrowImage, frame * width / 5, 0, width / 5, height, 0, drawX, drawY, 0);
				return;
			}
			int hitX2 = intersectX(centerX, midX, centerY, midY, 0, screenWidth, 0, 0);
			int hitY2 = intersectY(centerX, midX, centerY, midY, 0, screenWidth, 0, 0);
			if (hitX2 >= 0 && hitX2 < screenWidth && hitY2 >= 0 && hitY2 < screenHeight && hitX2 >= Math.min(centerX, midX) && hitX2 <= Math.max(centerX, midX)
					&& hitY2 >= Math.min(centerY, midY) && hitY2 <= Math.max(centerY, midY)) {
				int drawY;
				if ((drawY = hitY2 - height / 2) < 0) {
					drawY = 0;
				}
				if (drawY + height > screenHeight) {
					drawY = screenHeight - height;
				}
				int drawX;
				if ((drawX = hitX2 - width / 10) < 0) {
					drawX = 0;
				}
				if (drawX + width / 5 > screenWidth) {
					drawX = screenWidth - width / 5;
				}
				graphics.drawRegion(edgeArrowImage, frame * width / 5, 0, width / 5, height, 0, drawX, drawY, 0);
				return;
			}
			int hitX3 = intersectX(centerX, midX, centerY, midY, 0, screenWidth, screenHeight - 1, screenHeight - 1);
			int hitY3 = intersectY(centerX, midX, centerY, midY, 0, screenWidth, screenHeight - 1, screenHeight - 1);
			if (hitX3 >= 0 && hitX3 < screenWidth && hitY3 >= 0 && hitY3 < screenHeight && hitX3 >= Math.min(centerX, midX) && hitX3 <= Math.max(centerX, midX)
					&& hitY3 >= Math.min(centerY, midY) && hitY3 <= Math.max(centerY, midY)) {
				int drawY;
				if ((drawY = hitY3 - height / 2) < 0) {
					drawY = 0;
				}
				if (drawY + height > screenHeight) {
					drawY = screenHeight - height;
				}
				int drawX;
				if ((drawX = hitX3 - width / 10) < 0) {
					drawX = 0;
				}
				if (drawX + width / 5 > screenWidth) {
					drawX = screenWidth - width / 5;
				}
				graphics.drawRegion(edgeArrowImage, frame * width / 5, 0, width / 5, height, 0, drawX, drawY, 0);
			}
		}
	}

	// X of the intersection of the lines (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4), -1 if parallel
	private static int intersectX(int x1, int x2, int y1, int y2, int x3, int x4, int y3, int y4) {
		int denominator;
		// Standard two-line intersection with integer division. Example: centre (120,160) toward
		// (-40,160) against the left edge x=0 gives x 0 and, from intersectY, y 160.
		if ((denominator = (y2 - y1) * (x3 - x4) - (y4 - y3) * (x1 - x2)) == 0) {
			return -1;
		}
		return ((x1 - x2) * (y3 * x4 - y4 * x3) - (x3 - x4) * (y1 * x2 - y2 * x1)) / denominator;
	}

	// Y of the intersection of the lines (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4), -1 if parallel
	private static int intersectY(int x1, int x2, int y1, int y2, int x3, int x4, int y3, int y4) {
		int denominator;
		if ((denominator = (y2 - y1) * (x3 - x4) - (y4 - y3) * (x1 - x2)) == 0) {
			return -1;
		}
		return ((y1 * x2 - y2 * x1) * (y4 - y3) - (y3 * x4 - y4 * x3) * (y2 - y1)) / denominator;
	}

	/**
	 * True when the rectangle touches or overlaps [0,areaWidth] by [0,areaHeight]; the edges count
	 * as inside.
	 */
	private static boolean isRectVisible(int areaWidth, int areaHeight, int x, int y, int width, int height) {
		if (0 <= width + x && areaWidth >= x && height + y >= 0 && y <= areaHeight) {
			return true;
		}
		return false;
	}

	/**
	 * Paints commanders, then enemies (Items through paint, everything else through renderSprite),
	 * then Units, and then sets the hover cell and cursor mode from the map point under the screen
	 * centre.
	 */
	private void drawUnitsAndCursor(Graphics graphics) {
		for (int i = 0; i < placedUnits.size(); i++) {
			((Commander) placedUnits.elementAt(i)).paint(graphics, offsetX, offsetY);
		}
		for (int i = 0; i < buildings.size(); i++) {
			if (buildings.elementAt(i) instanceof Item) {
				((Item) buildings.elementAt(i)).paint(graphics, offsetX, offsetY);
			} else {
				((TankUnit) buildings.elementAt(i)).renderSprite(graphics, offsetX, offsetY);
			}
		}
		for (int i = 0; i < spawnPoints.size(); i++) {
			((Unit) spawnPoints.elementAt(i)).paint(graphics, offsetX, offsetY);
		}
		int centerX = screenWidth / 2 - offsetX;
		// Screen centre to map pixels by the toMapX and toMapY formulas. Example: screen 240x320
		// with zero offsets gives map pixel (440,200), so column 11 and row 5.
		hoverPixelX = (screenHeight / 2 - offsetY << 1) + centerX;
		int centerX2 = screenWidth / 2 - offsetX;
		hoverPixelY = (screenHeight / 2 - offsetY << 1) - centerX2;
		hoverColumn = hoverPixelX / 40;
		hoverRow = hoverPixelY / 40;
		if (toggles.showCursor && !Hud.targetingMode) {
			if (hoverColumn >= 0 && hoverRow >= 0 && hoverColumn < mapColumns && hoverRow < mapRows) {
				Tile cell;
				// Only a visible cell can show what is on it; otherwise the cursor reports
				// nothing.
				if ((cell = tiles[hoverColumn][hoverRow]).isVisible()) {
					if (cell.occupant != null) {
						if (cell.occupant instanceof Commander) {
							cursorTarget = cell.occupant;
							if (cell.occupant.state != 4 && cell.occupant.state != 5) {
								if (cell.occupant == selectedUnit) {
									cursorMode = 2;
								} else {
									cursorMode = 1;
								}
							} else {
								cursorMode = 3;
							}
						} else if (cell.occupant instanceof Unit) {
							// A Unit is reported only when its isDone flag is set.
							if (cell.occupant.isDone) {
								cursorTarget = cell.occupant;
								if (cell.occupant.state != 4 && cell.occupant.state != 5) {
									cursorMode = 4;
								} else {
									cursorMode = 5;
								}
							}
						} else if (cell.occupant.isDone) {
							cursorTarget = cell.occupant;
							if (cell.occupant.state != 4 && cell.occupant.state != 5 && cell.occupant.state != 17) {
								// A kind-32 Item that is not revealed is shown as if it were dead.
								if (cell.occupant instanceof Item && ((Item) cell.occupant).kind == 32 && !((Item) cell.occupant).revealed) {
									cursorMode = 7;
								} else {
									cursorMode = 6;
								}
							} else {
								cursorMode = 7;
							}
						}
					} else if (cell.wall != null && cell.wall.displayType != null) {
						cursorMode = cell.wall.displayType.isDecoration ? 0 : 8;
						cursorTarget = cell.wall.displayType;
					} else {
						cursorMode = 0;
						cursorTarget = null;
					}
				} else {
					cursorMode = 0;
					cursorTarget = null;
				}
				int pixelX = hoverColumn * 40;
				int pixelY = hoverRow * 40;
				// Draws the cursor at the cell's origin corner, moved 20 pixels left to centre the
				// 40-pixel diamond.
				graphics.drawImage(tileCursorImage, (pixelX - pixelY >> 1) + offsetX - 20, (pixelX + pixelY >> 2) + offsetY, 0);
			}
			// With the cursor hidden or targeting active, the cursor mode and target are cleared.
			return;
		}
		cursorMode = 0;
		cursorTarget = null;
	}

	/**
	 * With the full preview on, walks the plan like update does, draws arrows over the units and
	 * then the total cost at the last node. Otherwise it only writes a number, using pathCursor
	 * and pathDirection left by update, so update's walk must run first; moves left minus
	 * pathDirection equals the cost. The glow font is used when the destination is reachable.
	 */
	private void drawPathCost(Graphics graphics) {
		if (inputEnabled && toggles.showPath) {
			if (GameSettings.fullPathPreview) {
				if (selectedUnit != null && selectedUnit.pathPlan != null) {
					int cost = selectedUnit.inCombatMode ? 2 : 0;
					int moveCost = selectedUnit.getStatsValue();
					pathCursor = selectedUnit.pathPlan;
					do {
						cost += pathCursor.direction % 2 == 0 ? 6 : 4;
						pathCursor = pathCursor.parent;
						pathDirection = selectedUnit.movesLeft - cost;
						graphics.drawRegion(pathArrowImage, (pathDirection >= 0 ? pathDirection < moveCost ? 1 : 0 : 2) * pathArrowImage.getWidth() / 3, 0,
								pathArrowImage.getWidth() / 3, pathArrowImage.getHeight(), 0,
								tiles[pathCursor.posX][pathCursor.posY].screenX + offsetX - pathArrowImage.getWidth() / 6,
								tiles[pathCursor.posX][pathCursor.posY].screenY + 10 + offsetY - 11, 0);
					} while (pathCursor.parent != null);
					(pathDirection >= 0 ? Midlet.fontSmallGlow : Midlet.fontSmallFrame)
							.drawNumber(graphics, cost, tiles[pathCursor.posX][pathCursor.posY].screenX + offsetX,
							tiles[pathCursor.posX][pathCursor.posY].screenY + 10 + offsetY - 11, 33);
				}
			} else if (selectedUnit != null && selectedUnit.pathPlan != null && pathCursor != null) {
				(pathDirection >= 0 ? Midlet.fontSmallGlow : Midlet.fontSmallFrame)
						.drawNumber(graphics, selectedUnit.movesLeft - pathDirection, tiles[pathCursor.posX][pathCursor.posY].screenX + offsetX,
						tiles[pathCursor.posX][pathCursor.posY].screenY + 10 + offsetY - 11, 33);
			}
		}
	}

	/**
	 * Keeps terrain up to date. After a scroll, the other terrain buffer receives the old picture
	 * shifted and only the newly exposed strips are cleared and redrawn; with no valid buffer,
	 * buffer 0 is redrawn in full. Then every queued dirty cell is handled. Any change sets
	 * needsRedraw, so update recomposes.
	 */
	private void updateBuffers() {
		if (scrollDeltaX != 0 || scrollDeltaY != 0 || activeBuffer == -1) {
			needsRedraw = true;
			if (activeBuffer != -1) {
				// Reuse the previous buffer and only draw the newly exposed strips
				activeBuffer = activeBuffer == 1 ? 0 : 1;
				Graphics graphics = backBufferGraphics[activeBuffer];
				// Example: scrollDeltaX = 6 copies source columns 0 to width-7 to x 6, and the
				// strip from 0 to 6 is redrawn; -6 copies from x 6 to x 0 and redraws the strip at
				// width-6.
				graphics.drawRegion(backBuffers[activeBuffer == 1 ? 0 : 1], scrollDeltaX > 0 ? 0 : -scrollDeltaX, scrollDeltaY > 0 ? 0 : -scrollDeltaY,
						screenWidth - Math.abs(scrollDeltaX), screenHeight - Math.abs(scrollDeltaY), 0, Math.max(0, scrollDeltaX), Math.max(0, scrollDeltaY), 0);
				offsetX += scrollDeltaX;
				offsetY += scrollDeltaY;
				if (scrollDeltaX != 0) {
					if (scrollDeltaX > 0) {
						// fillRect uses whatever colour the buffer's Graphics last had.
						graphics.fillRect(0, 0, scrollDeltaX, screenHeight);
						drawCellsInRect(graphics, 0, 0, scrollDeltaX, screenHeight);
					} else {
						graphics.fillRect(screenWidth + scrollDeltaX, 0, -scrollDeltaX, screenHeight);
						drawCellsInRect(graphics, screenWidth + scrollDeltaX, 0, -scrollDeltaX, screenHeight);
					}
				}
				if (scrollDeltaY != 0) {
					if (scrollDeltaY > 0) {
						graphics.fillRect(0, 0, screenWidth, scrollDeltaY);
						drawCellsInRect(graphics, 0, 0, screenWidth, scrollDeltaY);
					} else {
						graphics.fillRect(0, screenHeight + scrollDeltaY, screenWidth, -scrollDeltaY);
						drawCellsInRect(graphics, 0, screenHeight + scrollDeltaY, screenWidth, -scrollDeltaY);
					}
				}
			} else {
				offsetX += scrollDeltaX;
				offsetY += scrollDeltaY;
				activeBuffer = 0;
				Graphics graphics = backBufferGraphics[0];
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				drawCellsInRect(graphics, 0, 0, screenWidth, screenHeight);
			}
			scrollDeltaX = 0;
			scrollDeltaY = 0;
		}
		if (dirtyTileCache.size() > 0) {
			Graphics graphics = backBufferGraphics[activeBuffer];
			int count = dirtyTileCache.size();
			for (int i = 0; i < count; i++) {
				Tile cell;
				// A cell whose low two flag bits are nonzero and whose structure is shown with a
				// type other than its base type gets its structure type updated.
				if ((byte) ((cell = (Tile) dirtyTileCache.get(i)).flags & 3) > 0 && cell.wall != null && cell.wall.baseType != cell.wall.displayType) {
					cell.wall.updateType();
					needsRedraw = true;
				}
				// A cell with bit 0 of the low flag bits and flag 0x40 set applies its pending
				// frames, is redrawn if on screen, and loses its dirty mark. The other branches
				// only redraw on-screen cells, with different height tests depending on
				// GameSettings.tutorialDone.
				if (((byte) (cell.flags & 3) & 1) != 0 && (cell.flags & 0x40) != 0) {
					cell.applyPendingFrames();
					if (cell.contains(0, 0, screenWidth, screenHeight, offsetX, offsetY)) {
						cell.render(graphics, offsetX, offsetY, this);
						needsRedraw = true;
					}
					cell.setDirty(false);
				} else if (!GameSettings.tutorialDone) {
					if (cell.getHeight() == 4 && cell.contains(0, 0, screenWidth, screenHeight, offsetX, offsetY)) {
						cell.render(graphics, offsetX, offsetY, this);
						needsRedraw = true;
					}
				} else if ((cell.getHeight() == 4 || (cell.getHeight() < 3) ^ ((byte) (cell.flags & 3) < 3))
						&& cell.contains(0, 0, screenWidth, screenHeight, offsetX, offsetY)) {
					cell.render(graphics, offsetX, offsetY, this);
					needsRedraw = true;
				}
			}
			// The queue is emptied once per frame, so a cell marked again later is handled on a
			// later frame.
			dirtyTileCache.clear();
		}
	}

	/**
	 * When no overlay is shown: draws the composed frame, edge arrows for off-screen commanders
	 * (frame 1 for the selected one, 2 for others), alert icons over ready commanders, and bars
	 * for seen enemies, plus an arrow toward glowing tiles when none is on screen. Otherwise the
	 * HUD overlay paints instead.
	 */
	public final void paint(Graphics graphics) {
		if (!toggles.overlayShown) {
			graphics.drawImage(backBuffers[drawBufferIndex], 0, 0, 0);
			int size0 = placedUnits.size();
			for (int i = 0; i < size0; i++) {
				BattleUnit unit;
				if ((unit = (BattleUnit) placedUnits.elementAt(i)).state != 4 && unit.state != 5) {
					int left = unit.boundLeft + offsetX + tiles[unit.currentTile.tileX][unit.currentTile.tileY].screenX;
					int right = unit.boundRight + offsetX + tiles[unit.currentTile.tileX][unit.currentTile.tileY].screenX;
					int top = unit.boundTop + offsetY + (tiles[unit.currentTile.tileX][unit.currentTile.tileY].screenY + 10);
					int bottom = unit.boundBottom + offsetY + (tiles[unit.currentTile.tileX][unit.currentTile.tileY].screenY + 10);
					drawEdgeMarker(graphics, unit != selectedUnit ? 2 : 1, left, top, right, bottom);
				}
			}
			int size1 = placedUnits.size();
			for (int i = 0; i < size1; i++) {
				Commander commander;
				if ((commander = (Commander) placedUnits.elementAt(i)).state != 4 && commander.state != 5 && commander.ready) {
					int x = offsetX + tiles[commander.currentTile.tileX][commander.currentTile.tileY].screenX;
					int y = offsetY + (tiles[commander.currentTile.tileX][commander.currentTile.tileY].screenY + 10);
					// The alert sits 40 pixels above the cell in combat mode and 55 otherwise.
					int lift = commander.inCombatMode ? 40 : 55;
					graphics.drawRegion(alertImage, 0, 0, alertImage.getWidth(), alertImage.getHeight(), 0,
							x - (alertImage.getWidth() >> 1), y - lift - alertImage.getHeight(), 0);
				}
			}
			int size2 = buildings.size();
			for (int i = 0; i < size2; i++) {
				BattleUnit unit;
				// The bar frame is 2 for state 17, 1 when highlighted and 0 otherwise.
				int frame = (unit = (BattleUnit) buildings.elementAt(i)).state == 17 ? 2 : unit.highlighted ? 1 : 0;
				if (unit.isDone && unit.state != 4 && unit.state != 5
						&& (!(unit instanceof Item) || ((Item) unit).kind != 32 || ((Item) unit).revealed)) {
					int left = unit.boundLeft + offsetX + tiles[unit.currentTile.tileX][unit.currentTile.tileY].screenX;
					int right = unit.boundRight + offsetX + tiles[unit.currentTile.tileX][unit.currentTile.tileY].screenX;
					int top = unit.boundTop + offsetY + (tiles[unit.currentTile.tileX][unit.currentTile.tileY].screenY + 10);
					int bottom = unit.boundBottom + offsetY + (tiles[unit.currentTile.tileX][unit.currentTile.tileY].screenY + 10);
					// The bar shows armour (movePoints) while any remains, otherwise health.
					double ratio = unit.movePoints == 0 ? (double) unit.hitPoints / unit.maxHealth : (double) unit.movePoints / unit.maxMovePoints;
					boolean round = unit.isMarked;
					Image fill = unit.movePoints != 0 ? armorBarFill : healthBarFill;
					int barY = top - 20;
					int barX = left + (right - left >> 1);
					int size = fill.getHeight();
					int frameWidth = healthBarBackground.getWidth() / 3;
					graphics.drawRegion(healthBarBackground, frame * frameWidth, 0, frameWidth, healthBarBackground.getHeight(), 0, barX - (frameWidth >> 1),
							barY - (healthBarBackground.getHeight() >> 1), 0);
					boolean onScreen;
					if (round) {
						// The ring is drawn as four mirrored quarters, 50 units each
						int amount;
						// The amount is shared across the quarters, each taking what exceeds
						// quarter*50. Example: ratio 0.6 gives 120; quarter 3 gets 0, quarter 2
						// gets 20, quarters 1 and 0 get 50 each. part/5 picks the frame, so 50
						// selects frame 10 of the fill strip.
						if ((amount = (int) (ratio * 200.0)) > 200) {
							amount = 200;
						} else if (amount < 0) {
							amount = 0;
						}
						for (int quarter = 3; quarter >= 0; quarter--) {
							int transform = 0;
							int dx = 0;
							int dy = -size;
							// Quarters use transforms 0, 5, 3 and 6, the MIDP Sprite values for
							// none and rotations of 90, 180 and 270 degrees, placed around the bar
							// centre.
							switch (quarter) {
								case 1:
									transform = 5;
									dy = 0;
									break;
								case 2:
									transform = 3;
									dx = dy;
									dy = 0;
									break;
								case 3:
									transform = 6;
									dx = dy;
									break;
								default:
									break;
							}
							int part;
							if ((part = amount - quarter * 50) < 0) {
								part = 0;
							}
							amount -= part;
							graphics.drawRegion(fill, part / 5 * size, 0, size, size, transform, dx + barX, dy + barY, 0);
						}
						onScreen = isRectVisible(screenWidth, screenHeight, barX - size, barY - size, size << 1, size << 1);
					} else {
						onScreen = isRectVisible(screenWidth, screenHeight, barX - (healthBarBackground.getWidth() >> 1), barY - (healthBarBackground.getHeight() >> 1),
								healthBarBackground.getWidth(), healthBarBackground.getHeight());
					}
					// An enemy whose bar is off screen gets an edge arrow, frame 4 if highlighted
					// and 0 otherwise.
					if (!onScreen) {
						drawEdgeMarker(graphics, unit.highlighted ? 4 : 0, left, top, right, bottom);
					}
					if (unit instanceof Item && Hud.targetingMode && BattleScreen.instance.mode == 1) {
						graphics.drawImage(hitEffectImage, unit.currentTile.screenX + offsetX - 20, unit.currentTile.screenY + 10 + offsetY - 20, 0);
					}
				}
			}
			// Tiles sit at even indices; the arrow points at the first animated tile only when
			// none of them is on screen.
			boolean offScreen = !animatedTiles.isEmpty();
			int i = 0;
			int size3 = animatedTiles.size();
			for (; i < size3 && offScreen; offScreen = !((Tile) animatedTiles.elementAt(i))
					.contains(0, 0, screenWidth, screenHeight, offsetX, offsetY), i += 2) {}
			if (offScreen) {
				Tile cell = (Tile) animatedTiles.elementAt(0);
				int left = cell.screenX + offsetX - 20;
				int right = left + 40;
				int top = cell.screenY + 10 + offsetY - 10;
				int bottom = top + 19;
				drawEdgeMarker(graphics, 4, left, top, right, bottom);
			}
			return;
		}
		Hud.overlay.paint(graphics);
	}

	/**
	 * Renders the terrain cells inside a screen rectangle. Since map x grows with 2y+x and map y
	 * with 2y-x, the top-left and bottom-right corners bound the columns and the top-right and
	 * bottom-left corners bound the rows; each cell is then checked against the rectangle by
	 * contains.
	 */
	private void drawCellsInRect(Graphics graphics, int x, int y, int width, int height) {
		int column = firstColumn(x, y);
		int endColumn = lastColumn(x, y, width, height);
		int startRow = firstRow(x, y, width);
		int endRow = lastRow(x, y, height);
		for (; column <= endColumn; column++) {
			for (int row = startRow; row <= endRow; row++) {
				if (tiles[column][row].contains(x, y, width, height, offsetX, offsetY)) {
					tiles[column][row].render(graphics, offsetX, offsetY, this);
				}
			}
		}
	}

	/**
	 * Draws, for each row from row to endRow, the first cell at or right of column that has
	 * content, and continues rightward by recursion: an occupant draws itself, a structure is
	 * drawn once from its anchor row together with the items in its footprint before the columns
	 * past it are drawn, and a bare cell draws its items when flag 0x20 is set. The result is the
	 * last row's drawn flag; past lastVisibleColumn the result is true.
	 */
	public final boolean drawColumns(Graphics graphics, int column, int row, int endRow) {
		if (column > lastVisibleColumn) {
			return true;
		}
		boolean done = true;
		for (; row <= endRow; row++) {
			int current = column;
			boolean found = tiles[column][row].hasContent();
			for (; current <= lastVisibleColumn && !found; current++, found = current <= lastVisibleColumn && tiles[current][row].hasContent()) {}
			boolean rowDone;
			if (found) {
				Tile cell = tiles[current][row];
				boolean drawn;
				if (cell.occupant != null) {
					drawn = cell.occupant.renderOnTile(graphics, offsetX, offsetY, cell);
				} else if (cell.wall != null) {
					Building structure = cell.wall;
					// A structure covers several rows but is drawn only from its anchor row; other
					// rows of it return false.
					if (cell.tileY != structure.cellY) {
						drawn = false;
					} else {
						int startColumn = structure.cellX - structure.displayType.width + 1;
						int startRow = structure.cellY - structure.displayType.height + 1;
						structure.draw(graphics, offsetX, offsetY);
						for (int y = startRow; y <= structure.cellY; y++) {
							for (int x = startColumn; x <= structure.cellX; x++) {
								if (structure.map.tiles[x][y].hasItems()) {
									structure.map.tiles[x][y].renderItems(graphics, offsetX, offsetY, structure.map);
								}
							}
						}
						drawn = structure.map.drawColumns(graphics, structure.cellX + 1, startRow, structure.cellY);
					}
				} else {
					if ((cell.flags & 0x20) != 0) {
						cell.renderItems(graphics, offsetX, offsetY, this);
					}
					drawn = drawColumns(graphics, cell.tileX + 1, cell.tileY, cell.tileY);
				}
				rowDone = drawn;
			} else {
				rowDone = true;
			}
			done = rowDone;
		}
		return done;
	}

	/**
	 * Screen offset to map pixels, the inverse of toScreenX and toScreenY. Example: map (80,40) is
	 * at screen (20,30), and toMapX(20,30) = 60+20 = 80, toMapY = 60-20 = 40.
	 */
	private static int toMapX(int x, int y) {
		return (y << 1) + x;
	}

	private static int toMapY(int x, int y) {
		return (y << 1) - x;
	}

	/**
	 * Arithmetic shifts, so negative results round down.
	 */
	public static int toScreenX(int mapX, int mapY) {
		return mapX - mapY >> 1;
	}

	public static int toScreenY(int mapX, int mapY) {
		return mapX + mapY >> 2;
	}

	/**
	 * Lowest column whose cells can appear at or right of and below the screen point (x,y), at
	 * least 0.
	 */
	private int firstColumn(int x, int y) {
		int localX = x - offsetX;
		return Math.max(0, ((y - offsetY << 1) + localX) / 40);
	}

	/**
	 * Highest column reached by the rectangle's bottom-right corner plus one, at most the last
	 * column.
	 */
	private int lastColumn(int x, int y, int width, int height) {
		int maxColumn = mapColumns - 1;
		int localX = x + width - offsetX;
		return Math.min(maxColumn, ((y + height - offsetY << 1) + localX) / 40 + 1);
	}

	private int firstRow(int x, int y, int width) {
		int localX = x + width - offsetX;
		return Math.max(0, ((y - offsetY << 1) - localX) / 40);
	}

	private int lastRow(int x, int y, int height) {
		int maxRow = mapRows - 1;
		int localX = x - offsetX;
		return Math.min(maxRow, ((y + height - offsetY << 1) - localX) / 40 + 1);
	}

	/**
	 * Stops every scroll ramp and the automatic scroll at once.
	 */
	public final void resetScroll() {
		panIndexX = 0;
		panIndexY = 0;
		scrollIndexX = 0;
		scrollIndexY = 0;
		zoomIndex = 0;
	}

	// Moves the view one step towards the map point; true once it is centered
	public final boolean scrollTowards(int mapX, int mapY) {
		int centerX = screenWidth / 2;
		int centerY = screenHeight / 2;
		// The target's screen position after the pending scroll, compared with the screen centre.
		int targetX = (mapX - mapY >> 1) + offsetX + scrollDeltaX;
		int targetY = (mapX + mapY >> 2) + offsetY + scrollDeltaY;
		int distance = (int) Math.sqrt((centerX - targetX) * (centerX - targetX) + (centerY - targetY) * (centerY - targetY));
		scrollDeltaX = 0;
		scrollDeltaY = 0;
		int step;
		// brakingDistance is the sum of zoomSteps[1..zoomIndex], the ground covered if speed
		// dropped one step per frame. The speed rises when one more step still leaves room to
		// brake and falls once distance is below that sum. Example: index 3 gives 2+4+8 = 14; at
		// distance 40, 14+12 = 26 fits, so the index becomes 4.
		int i = step = this.zoomIndex;
		int brakingDistance = 0;
		for (; i != 0; i--) {
			brakingDistance += zoomSteps[i];
		}
		if (distance > brakingDistance) {
			if (step != zoomSteps.length - 1 && brakingDistance + zoomSteps[step + 1] <= distance) {
				step++;
			}
		} else if (distance < brakingDistance) {
			step--;
		}
		this.zoomIndex = step;
		// Ends when within 4 pixels on both axes or when the speed has fallen to 0, and picks a
		// random menu action 0 to 4. A zero distance always ends here, so the divisions below
		// never see it.
		if (Math.abs(centerX - targetX) < 4 && Math.abs(centerY - targetY) < 4 || this.zoomIndex == 0) {
			this.zoomIndex = 0;
			BattleScreen.instance.menuAction = (byte) Midlet.randomInt(0, 4);
			return true;
		}
		// Splits the speed along the direction. Example: 30 right and 40 down at distance 50 with
		// speed 8 gives 4 and 6 after integer division, signed toward the target.
		scrollDeltaX = centerX > targetX ? Math.abs(centerX - targetX) * zoomSteps[this.zoomIndex] / distance : -Math.abs(centerX - targetX) * zoomSteps[this.zoomIndex] / distance;
		scrollDeltaY = centerY > targetY ? Math.abs(centerY - targetY) * zoomSteps[this.zoomIndex] / distance : -Math.abs(centerY - targetY) * zoomSteps[this.zoomIndex] / distance;
		return false;
	}

	// tile: bits 12-15 transform, 8-11 sheet, 0-7 frame
	public final void drawTile(Graphics graphics, short tile, int x, int y, byte layer) {
		// The sheet number indexes the image arrays. Dim sheets are used only off layer 3, for
		// sheets other than 1 and when the tutorial is done, the same conditions under which they
		// were built. Frames are 40x19 and stacked vertically. Example: 0x2305 draws sheet 3,
		// frame 5 at y 95, transform 2.
		int sheet = (tile & 0xf00) >> 8;
		graphics.drawRegion((layer != 3 && sheet != 1 && GameSettings.tutorialDone ? dimTileImages : tileImages)[sheet], 0, 19 * (0xff & tile), 40, 19, tile >>> 12, x, y,
				0);
	}

	/**
	 * Reads the structure types and levelTable from resource 544. The header bytes must be 118 and
	 * 2. Then come a 2-byte type count and the types, a 2-byte group count, a 2-byte total entry
	 * count, and per group a 1-byte count followed by 7-byte entries. The total must cover the sum
	 * of the group counts.
	 */
	private void loadLevelData() throws IOException {
		InputStream stream = null;
		DataInputStream data = null;
		try {
			stream = ResourceLoader.openStream(544);
			data = new DataInputStream(stream);
			if (118 != data.readUnsignedByte()) {
				throw new IOException("");
			}
			if (data.readUnsignedByte() != 2) {
				throw new IOException("");
			}
			int typeCount = Midlet.readBigEndianInt(data, 2);
			levelRegions = new StructureType[typeCount];
			for (int i = 0; i < typeCount; i++) {
				levelRegions[i] = new StructureType(data);
			}
			int groupCount = Midlet.readBigEndianInt(data, 2);
			levelTable = new short[Midlet.readBigEndianInt(data, 2)][];
			int index = 0;
			for (int group = 0; group < groupCount; group++) {
				int entryCount = Midlet.readBigEndianInt(data, 1);
				for (int entry = 0; entry < entryCount; entry++) {
					levelTable[index] = new short[5];
					levelTable[index][1] = (short) Midlet.readBigEndianInt(data, 2);
					levelTable[index][4] = (short) Midlet.readBigEndianInt(data, 2);
					levelTable[index][0] = (short) Midlet.readBigEndianInt(data, 2);
					short flags = (short) Midlet.readBigEndianInt(data, 1);
					// Flag bit 0 fills slot 2 and bit 1 slot 3; flags 3 sets both to 1.
					levelTable[index][2] = (short) ((flags & 1) != 0 ? 1 : 0);
					levelTable[index][3] = (short) ((flags & 2) != 0 ? 1 : 0);
					index++;
				}
			}
		}
		finally {
			if (data != null) {
				data.close();
			}
			if (stream != null) {
				stream.close();
			}
		}
	}

	/**
	 * The cell is redrawn by the next updateBuffers.
	 */
	public final void markDirty(int column, int row) {
		dirtyTileCache.add(tiles[column][row]);
	}

	/**
	 * Per-frame actor logic. In the enemy phase, one Unit and then one building act at a time: the
	 * current one advances only when its actionCode is not 2 and continueMoving returns true, so
	 * it may take many frames. When both lists are finished, the player's turn begins. Shots,
	 * activity flags, target zones and visibility are then updated every frame.
	 */
	private void updateUnits() {
		// A dead selection is replaced before anything reads it.
		if (selectedUnit != null && selectedUnit.state == 5) {
			selectNextUnit();
		}
		if (toggles.enemyTurn) {
			boolean spawnsDone;
			if (selectedSpawnIndex == -1) {
				spawnsDone = true;
			} else if (spawnPoints.isEmpty()) {
				selectedSpawnIndex = -1;
				selectedBuildingIndex = 0;
				spawnsDone = true;
			} else {
				Unit unit;
				// continueMoving is only called when actionCode is not 2. A finished actor returns
				// to state 0 unless it is in state 5 or 17, and the view moves to the next one.
				if ((unit = (Unit) spawnPoints.elementAt(selectedSpawnIndex)).actionCode != 2 && unit.continueMoving()) {
					if (unit.state != 5 && unit.state != 17) {
						unit.state = 0;
					}
					selectedSpawnIndex++;
					unit.isSelected = true;
					if (selectedSpawnIndex < spawnPoints.size()) {
						focusOn((Unit) spawnPoints.elementAt(selectedSpawnIndex));
					} else {
						// After the last Unit, the buildings list starts at index 0, and the view
						// moves to its first member if there is one.
						selectedSpawnIndex = -1;
						selectedBuildingIndex = 0;
						if (selectedBuildingIndex < buildings.size()) {
							focusOn((BattleUnit) buildings.elementAt(selectedBuildingIndex));
						}
					}
				}
				spawnsDone = false;
			}
			if (spawnsDone) {
				if (selectedBuildingIndex == -1) {
					// Enemy turn is over, hand control back to the player
					hudState = 1;
					unitState = 1;
					mapState = 1;
					map.needsRedraw = true;
					toggles.enemyTurn = false;
					inputEnabled = true;
					phase = 2;
					for (int i = 0; i < placedUnits.size(); i++) {
						Commander commander = (Commander) placedUnits.elementAt(i);
						// A commander with at least 40 moves left, stats enabled and a recharged
						// effect becomes ready before its moves are refilled to movesPerTurn.
						if (commander.movesLeft >= 40 && commander.statsEnabled && commander.getAttachedEffect() != null && commander.getAttachedEffect().recharged()) {
							commander.movesLeft -= 40;
							commander.ready = true;
						}
						commander.movesLeft = commander.movesPerTurn;
						commander.tickDamageEffect();
						commander.clearTarget();
						commander.updateCharge();
					}
					// Items remember whether they were seen at the start of the player's turn.
					if (!gameOver) {
						for (int i = 0; i < buildings.size(); i++) {
							BattleUnit unit;
							if ((unit = (BattleUnit) buildings.elementAt(i)) instanceof Item) {
								Item item = (Item) unit;
								item.wasVisible = item.isDone;
							}
						}
					}
					for (int i = 0; i < floatingLabels.size(); i++) {
						((Projectile) floatingLabels.elementAt(i)).ageTick();
					}
					int count = blockedChains.size();
					for (int i = 0; i != count; i++) {
						Building structure;
						// Every primary-ready structure counts player turns in sightRadius. At
						// retryThreshold, if a free cell within 2 is found, the count resets and a
						// kind-2 Item appears there; without a free cell it retries on each later
						// turn.
						if ((structure = (Building) blockedChains.elementAt(i)).isPrimaryReady()) {
							structure.sightRadius++;
							int[] freeCell;
							if (structure.sightRadius >= retryThreshold && (freeCell = BattleUnit.findOpenTile(structure.cellX, structure.cellY, 2, this, true)) != null) {
								structure.sightRadius = 0;
								Item item = new Item((byte) 2, this);
								item.setLevel(BattleScreen.instance.difficulty - 1);
								item.setup((byte) freeCell[0], (byte) freeCell[1], (byte) Midlet.randomInt(1, 8), this);
								buildings.addElement(item);
							}
						}
					}
					Console.instance.print(Strings.label('e'));
					toggles.beginPlayerTurn(this);
				} else if (!buildings.isEmpty()) {
					BattleUnit unit;
					if ((unit = (BattleUnit) buildings.elementAt(selectedBuildingIndex)).actionCode != 2 && unit.continueMoving()) {
						if (unit.state != 5 && unit.state != 17) {
							unit.state = 0;
						}
						selectedBuildingIndex++;
						unit.isSelected = true;
						if (selectedBuildingIndex < buildings.size()) {
							focusOn((BattleUnit) buildings.elementAt(selectedBuildingIndex));
						} else {
							selectedBuildingIndex = -1;
						}
					}
				} else {
					selectedBuildingIndex = -1;
				}
			}
		}
		// Shots and units advance every frame, in the enemy phase too. effects holds the Projectiles
		// spawned while floatingLabels was being updated.
		while (!effects.isEmpty()) {
			floatingLabels.addElement(effects.elementAt(0));
			effects.removeElementAt(0);
		}
		int j = 0;
		while (j < floatingLabels.size()) {
			Projectile projectile = (Projectile) floatingLabels.elementAt(j);
			projectile.update();
			if (projectile.state == 0) {
				floatingLabels.removeElementAt(j);
				continue;
			}
			j++;
		}
		int k = 0;
		// Only the building at selectedBuildingIndex is active. Dead Items leave the list only
		// while input is on; during the enemy phase input is off, so the index into this list
		// keeps pointing at the same actor.
		while (k < buildings.size()) {
			BattleUnit unit = (BattleUnit) buildings.elementAt(k);
			unit.setActive(k == selectedBuildingIndex);
			if (unit instanceof Item && inputEnabled) {
				if (unit.state == 5) {
					buildings.removeElementAt(k);
					removedBuildings.addElement(unit);
					continue;
				}
				k++;
				continue;
			}
			k++;
		}
		for (int m = 0; m < spawnPoints.size(); m++) {
			((Unit) spawnPoints.elementAt(m)).setActive(m == selectedSpawnIndex);
		}
		for (int m = 0; m < placedUnits.size(); m++) {
			((Commander) placedUnits.elementAt(m)).setActive(inputEnabled && selectedUnit == placedUnits.elementAt(m));
		}
		// If any commander's range changed, all commanders rebuild their zones.
		boolean regroup = false;
		for (int i = 0; i < placedUnits.size(); i++) {
			Commander commander = (Commander) placedUnits.elementAt(i);
			if (!gameOver) {
				regroup = regroup || commander.rangeDirty;
				commander.refreshTargets();
			}
		}
		if (regroup) {
			for (int i = 0; i < placedUnits.size(); i++) {
				((Commander) placedUnits.elementAt(i)).flushZonesTyped();
			}
		}
		if (!gameOver) {
			for (int i = 0; i < buildings.size(); i++) {
				if (buildings.elementAt(i) instanceof Item) {
					((Item) buildings.elementAt(i)).updateVisibility();
				} else {
					((TankUnit) buildings.elementAt(i)).updateVisibility();
				}
			}
			for (int i = 0; i < spawnPoints.size(); i++) {
				Unit unit = (Unit) spawnPoints.elementAt(i);
				// A Unit counts as seen after game over, or when its current or target cell passes
				// hasAmmo for the cell's low two flag bits.
				unit.isDone = unit.map.gameOver || unit.currentTile != null && unit.hasAmmo((byte) (unit.currentTile.flags & 3))
						|| unit.targetTile != null && unit.hasAmmo((byte) (unit.targetTile.flags & 3));
			}
		}
	}

	/** Makes the view follow unit u, which is about to act. */
	public final void focusOn(BattleUnit u) {
		// Example: cell (3,5) aims at map pixel (140,220).
		u.focusAt(u.tileX * 40 + 20, u.tileY * 40 + 20);
	}

	/** Centres the view on commander c: at once when now, else by scrolling there. */
	private void centerOn(Commander c, boolean now) {
		if (!now) {
			focusOn(c);
			return;
		}
		// Jumping breaks the terrain buffer's link to the offsets, so activeBuffer is set to -1 to
		// force a full repaint.
		offsetX = -(c.tileX * 40 - c.tileY * 40 >> 1) + screenWidth / 2;
		offsetY = -(c.tileX * 40 + c.tileY * 40 >> 2) + screenHeight / 2;
		activeBuffer = -1;
	}

	/** Hands the turn to the enemy; updateUnits then runs the wanderers and the enemies one by one. */
	private void beginEnemyPhase() {
		toggles.enemyTurn = true;
	}

	/** Closes the player's turn: the target cycle starts afresh in the next one. */
	private void prepareTurnEnd() {
		resetTargetCycle();
	}

	/** The blocking of cell (column, row) changed: the commanders whose fire zones hold it rebuild them. */
	public final void moveSelectedUnits(int column, int row) {
		for (int i = 0; i < placedUnits.size(); i++) {
			((Commander) placedUnits.elementAt(i)).markTileDirty(column, row);
		}
	}

	/**
	 * Only a move that tryMove accepts moves the view and refreshes the actors.
	 */
	public final void continueSelectedMove() {
		if (selectedUnit != null && selectedUnit.tryMove()) {
			focusOn(selectedUnit);
			refreshAll();
		}
	}

	/**
	 * Acts on the map point under the screen centre, converted as in drawUnitsAndCursor.
	 */
	public final void handleCenterAction(byte action) {
		int centerX = screenWidth / 2 - offsetX;
		int mapX = (screenHeight / 2 - offsetY << 1) + centerX;
		int centerX2 = screenWidth / 2 - offsetX;
		handleAction(action, mapX, (screenHeight / 2 - offsetY << 1) - centerX2);
	}

	/**
	 * Converts a tap to map pixels and ignores it when it falls outside the map.
	 */
	public final void handleTap(int x, int y, byte action) {
		int localX = x - offsetX;
		int mapX = (y - offsetY << 1) + localX;
		int localX2 = x - offsetX;
		int mapY = (y - offsetY << 1) - localX2;
		if (mapX >= 0 && mapX < mapColumns * 40 && mapY >= 0 && mapY < mapRows * 40) {
			handleAction(action, mapX, mapY);
		}
	}

	/**
	 * Dispatches a command on a map point. An open dialog takes the command instead. Action 0
	 * plans or confirms moves, selects commanders or opens commands. Action 1 targets an enemy,
	 * action 2 besieges another commander, action 4 fires a barrage, and action 5 turns the
	 * selected unit. Tapping the current goal again carries out the planned move.
	 */
	private void handleAction(byte action, int mapX, int mapY) {
		if (!toggles.inputAllowed) {
			return;
		}
		resetTargetCycle();
		if (activeDialog != null) {
			activeDialog.onCommand(action);
			return;
		}
		byte column = (byte) (mapX / 40);
		byte row = (byte) (mapY / 40);
		BattleUnit occupant = tiles[column][row].occupant;
		switch (action) {
			case 0:
				// A walkable cell with a selection plans a path there. A second tap on the same
				// goal with a plan executes it.
				if (tiles[column][row].isWalkable() && this.selectedUnit != null) {
					if (this.selectedUnit.goalX == column && this.selectedUnit.goalY == row && this.selectedUnit.pathPlan != null) {
						focusOn(this.selectedUnit);
						this.selectedUnit.tryMove();
						refreshAll();
						return;
					}
					this.selectedUnit.pathPlan = findPathTo(column, row, false);
					this.selectedUnit.goalX = column;
					this.selectedUnit.goalY = row;
					this.selectedUnit.commandMode = 0;
					needsRedraw = true;
					return;
				}
				if (occupant != null && occupant instanceof Commander) {
					if (occupant.state != 5) {
						if (occupant == this.selectedUnit) {
							this.selectedUnit.pathPlan = null;
							return;
						}
						// A new selection drops its old plan if the first step of that plan can no
						// longer be entered.
						if (((Commander) occupant).canAct) {
							this.selectedUnit = (Commander) occupant;
							Commander selected;
							if ((selected = this.selectedUnit).pathPlan != null && !selected.pathPlan.parent.canEnter()) {
								selected.pathPlan = null;
							}
							needsRedraw = true;
							return;
						}
						break;
					}
					// A dead commander opens the command menu, unless the selected unit's effect
					// has 5 in stats[0][0].
					if (this.selectedUnit != null && this.selectedUnit.statsEnabled && this.selectedUnit.getAttachedEffect().stats[0][0] != 5) {
						this.selectedUnit.showCommands(column, row);
						return;
					}
					break;
				}
				// Targets here are dead occupants, Items that are not unrevealed kind 32, and
				// TankUnits.
				if (this.selectedUnit != null && this.selectedUnit.statsEnabled && occupant != null && (occupant.state == 5
						|| occupant instanceof Item && (((Item) occupant).kind != 32 || ((Item) occupant).revealed) || occupant instanceof TankUnit)) {
					// With 5 in stats[0][0], the unit must stand next to the target (within one
					// cell on each axis) to get commands; otherwise a path that stops before the
					// target is planned in command mode 2, and a repeat tap moves along it.
					if (this.selectedUnit.getAttachedEffect().stats[0][0] == 5) {
						if (occupant.state != 5) {
							if (Math.abs(column - this.selectedUnit.tileX) < 2 && Math.abs(row - this.selectedUnit.tileY) < 2) {
								this.selectedUnit.showCommands(column, row);
								return;
							}
							if (this.selectedUnit.goalX == column && this.selectedUnit.goalY == row) {
								focusOn(this.selectedUnit);
								this.selectedUnit.tryMove();
								return;
							}
							this.selectedUnit.pathPlan = findPathTo(column, row, true);
							this.selectedUnit.goalX = column;
							this.selectedUnit.goalY = row;
							this.selectedUnit.commandMode = 2;
							needsRedraw = true;
							return;
						}
						break;
					}
					this.selectedUnit.showCommands(column, row);
					return;
				}
				// An empty cell whose structure is pending-ready or next-ready opens commands,
				// unless stats[0][0] is 5.
				if (this.selectedUnit != null && this.selectedUnit.statsEnabled && occupant == null && tiles[column][row].wall != null
						&& (tiles[column][row].wall.isPendingReady() || tiles[column][row].wall.isNextReady()) && this.selectedUnit.getAttachedEffect().stats[0][0] != 5) {
					this.selectedUnit.showCommands(column, row);
					return;
				}
				break;
			case 1:
				if (occupant != this.selectedUnit) {
					if (this.selectedUnit.getAttachedEffect().stats[0][0] == 5) {
						if (occupant != null && occupant.state != 5 && !(occupant instanceof Commander)) {
							if (Math.abs(column - this.selectedUnit.tileX) < 2 && Math.abs(row - this.selectedUnit.tileY) < 2) {
								this.selectedUnit.showCommands(column, row);
								return;
							}
							if (this.selectedUnit.goalX == column && this.selectedUnit.goalY == row) {
								focusOn(this.selectedUnit);
								this.selectedUnit.tryMove();
								return;
							}
							this.selectedUnit.pathPlan = findPathTo(column, row, true);
							this.selectedUnit.goalX = column;
							this.selectedUnit.goalY = row;
							this.selectedUnit.commandMode = 2;
							needsRedraw = true;
							return;
						}
						break;
					}
					this.selectedUnit.showCommands(column, row);
					return;
				}
				break;
			case 2:
				// Against another live commander: adjacent starts a siege, a repeat tap on the
				// goal starts it and moves, and anything else plans a path in command mode 1.
				if (occupant != null && occupant.state != 5 && occupant instanceof Commander && occupant != this.selectedUnit) {
					if (Math.abs(column - this.selectedUnit.tileX) < 2 && Math.abs(row - this.selectedUnit.tileY) < 2) {
						this.selectedUnit.goalX = column;
						this.selectedUnit.goalY = row;
						focusOn(this.selectedUnit);
						this.selectedUnit.startSiege();
					} else if (this.selectedUnit.goalX == column && this.selectedUnit.goalY == row) {
						focusOn(this.selectedUnit);
						this.selectedUnit.startSiegeAndMove();
						refreshAll();
					} else {
						this.selectedUnit.pathPlan = findPathTo(column, row, true);
						this.selectedUnit.goalX = column;
						this.selectedUnit.goalY = row;
						this.selectedUnit.commandMode = 1;
						needsRedraw = true;
					}
					refreshAll();
					return;
				}
				break;
			case 4:
				// A barrage needs a cell with nonzero low flag bits; otherwise a console message
				// is printed.
				if ((byte) (tiles[column][row].flags & 3) > 0) {
					focusOn(this.selectedUnit);
					this.selectedUnit.launchBarrage(mapX, mapY);
					BattleScreen.resumeBattle();
					return;
				}
				Console.instance.print(Strings.label('k'));
				return;
			case 5:
				if (toggles.isPlayerTurn() && this.selectedUnit != null && this.selectedUnit.movesLeft > 0 && this.selectedUnit.tryTurnTo(mapX, mapY)) {
					focusOn(this.selectedUnit);
					refreshAll();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Ability 4 runs without moving the view or refreshing the actors.
	 */
	public final void useAbility(byte ability) {
		if (selectedUnit != null) {
			boolean refocus;
			if (refocus = ability != 4) {
				focusOn(selectedUnit);
			}
			selectedUnit.useSkill(selectedUnit.team, selectedUnit.colorIndex, ability);
			if (refocus) {
				refreshAll();
			}
		}
	}

	private PathNode findPathTo(int column, int row, boolean toAttack) {
		return findPath(selectedUnit, column, row, toAttack);
	}

	/**
	 * A destination that cannot be walked is accepted only when attacking. In that case the last
	 * node is cut off so the path ends next to the target. Example: A to B to C becomes A to B.
	 */
	public final PathNode findPath(Commander commander, int column, int row, boolean toAttack) {
		PathNode path = null;
		if (tiles[column][row].isWalkable() || toAttack) {
			path = PathNode.findPath(commander.tileX, commander.tileY, column, row, toAttack);
			if (toAttack && path != null) {
				// Stop one step before the target
				PathNode node;
				for (node = path; node.parent.parent != null; node = node.parent) {}
				node.parent = null;
			}
		}
		return path;
	}

	/**
	 * Marks the board disposed, releases shots, calls update on every remaining and removed actor,
	 * removes structures, and drops the lists, images and PathNode's shared tables so they can be
	 * collected.
	 */
	public final void dispose() {
		disposed = true;
		dirtyTileCache = null;
		for (int i = 0; i < effects.size(); i++) {
			((Projectile) effects.elementAt(i)).release();
		}
		effects = null;
		for (int i = 0; i < floatingLabels.size(); i++) {
			((Projectile) floatingLabels.elementAt(i)).release();
		}
		floatingLabels = null;
		for (int i = 0; i < placedUnits.size(); i++) {
			((Commander) placedUnits.elementAt(i)).update();
		}
		placedUnits = null;
		for (int i = 0; i < buildings.size(); i++) {
			if (buildings.elementAt(i) instanceof Item) {
				((Item) buildings.elementAt(i)).update();
			} else {
				((TankUnit) buildings.elementAt(i)).update();
			}
		}
		buildings = null;
		for (int i = 0; i < removedBuildings.size(); i++) {
			((Item) removedBuildings.elementAt(i)).update();
		}
		removedBuildings = null;
		for (int i = 0; i < spawnPoints.size(); i++) {
			((Unit) spawnPoints.elementAt(i)).update();
		}
		spawnPoints = null;
		for (int i = 0; i < allTiles.size(); i++) {
			((Building) allTiles.elementAt(i)).remove();
		}
		allTiles = null;
		toggles.board = null;
		toggles = null;
		map = null;
		tiles = null;
		levelRegions = null;
		PathNode.openHead = null;
		PathNode.buckets = null;
		PathNode.prevOpen = null;
		PathNode.level = null;
		PathNode.tiles = null;
		blockedChains = null;
		animatedTiles = null;
		attackableChains = null;
		movableChains = null;
		tileImages = null;
		unitImages = null;
		alphaUnitImages = null;
		dimAlphaUnitImages = null;
		dimTileImages = null;
		dimUnitImages = null;
		aiController = null;
	}

	public final void invalidate() {
		needsRedraw = true;
	}

	/**
	 * During the player's turn, turns the selected unit toward the map point under the screen
	 * centre if it has moves left.
	 */
	public final void faceScreenCenter() {
		if (toggles.isPlayerTurn() && selectedUnit != null && selectedUnit.movesLeft > 0) {
			int centerX = screenWidth / 2 - offsetX;
			int mapX = (screenHeight / 2 - offsetY << 1) + centerX;
			int centerX2 = screenWidth / 2 - offsetX;
			int mapY = (screenHeight / 2 - offsetY << 1) - centerX2;
			if (selectedUnit.tryTurnTo(mapX, mapY)) {
				focusOn(selectedUnit);
				refreshAll();
			}
		}
	}

	/**
	 * Picks the next live commander that can act, starting after the current one and wrapping
	 * around. If none can act the selection is cleared, and if all are down auto-play is switched
	 * off. In mode 1 the mode falls back to 0 when no live commander can afford a skill. The
	 * current selection must be in placedUnits, because its index is searched for.
	 */
	public final void selectNextUnit() {
		boolean allDown = true;
		boolean anyCanAct = false;
		boolean onlyOthersLeft = BattleScreen.instance.mode == 1;
		for (int i = 0; i < placedUnits.size(); i++) {
			Commander commander;
			if ((commander = (Commander) placedUnits.elementAt(i)).state != 5 && commander.state != 4) {
				allDown = false;
				anyCanAct = anyCanAct || commander.canAct;
				onlyOthersLeft = onlyOthersLeft && !commander.canAffordSkill();
			}
		}
		if (!anyCanAct) {
			this.selectedUnit = null;
			if (allDown) {
				BattleScreen.setAutoPlay(false);
			}
			return;
		}
		if (onlyOthersLeft) {
			BattleScreen.instance.mode = 0;
			return;
		}
		Commander previous = this.selectedUnit;
		do {
			int index;
			for (index = 0; placedUnits.elementAt(index) != this.selectedUnit; index++) {}
			int next;
			if ((next = index + 1) >= placedUnits.size()) {
				next = 0;
			}
			if (next != index) {
				this.selectedUnit = (Commander) placedUnits.elementAt(next);
			}
		} while (this.selectedUnit.state == 5 || this.selectedUnit.state == 4 || !this.selectedUnit.canAct || BattleScreen.instance.mode == 1 && !this.selectedUnit.canAffordSkill());
		// A changed selection jumps the view there immediately, except during the enemy phase.
		if (previous != this.selectedUnit && !toggles.enemyTurn) {
			centerOn(this.selectedUnit, true);
			this.selectedUnit.onSelected();
			refreshAll();
		}
	}

	// Steps through the targets around the screen center
	public final boolean cycleTarget() {
		if (!toggles.isPlayerTurn()) {
			return false;
		}
		// On the first call, sorts targets by distance from the screen centre. If the enemy
		// already under the centre is not the nearest, level becomes -1 so the first step shows
		// index 0; otherwise level stays 0 and the first step shows index 1, skipping the one
		// already centred.
		if (targetCandidates == null) {
			int centerX = screenWidth / 2 - offsetX;
			int mapX = (screenHeight / 2 - offsetY << 1) + centerX;
			int centerX2 = screenWidth / 2 - offsetX;
			int mapY = (screenHeight / 2 - offsetY << 1) - centerX2;
			int column = mapX / 40;
			int row = mapY / 40;
			BattleUnit current;
			// Only a seen, live, non-state-17 enemy counts as the current target; an unrevealed
			// kind-32 Item does not.
			if ((current = tiles[column][row].occupant) instanceof Item) {
				Item item;
				if (!(item = (Item) current).isDone || item.state == 4 || item.state == 5 || item.state == 17 || item.kind == 32 && !item.revealed) {
					current = null;
				}
			} else if (current instanceof TankUnit) {
				if (!current.isDone || current.state == 4 || current.state == 5 || current.state == 17) {
					current = null;
				}
			} else {
				current = null;
			}
			targetCandidates = PathNode.sortByDistance(mapX, mapY, this);
			if (targetCandidates == null) {
				return false;
			}
			if (current != targetCandidates[0]) {
				level = -1;
			}
		}
		// Wraps to the nearest target after the farthest.
		if (++level >= targetCandidates.length) {
			level = 0;
		}
		focusOn(targetCandidates[level]);
		targetCandidates[level].onSelected();
		refreshAll();
		return true;
	}

	public final void notifyCommanders(int column, int row) {
		if (gameOver) {
			return;
		}
		for (int i = 0; i < placedUnits.size(); i++) {
			Commander commander;
			// Commanders within sightRange + 0.5 cells of the point, by straight-line distance,
			// queue a cancel. Example: range 3 reaches a distance of 3.2.
			if (Math.sqrt(((commander = (Commander) placedUnits.elementAt(i)).tileX - column) * (commander.tileX - column) + (commander.tileY - row) * (commander.tileY - row))
					<= commander.sightRange + 0.5) {
				commander.queueCancel((byte) 0);
			}
		}
	}

	/**
	 * Deals damage to a cell. A dead occupant is cleared away instead. A live one has armour
	 * (movePoints) absorb damage first and defence scale the rest, gets a floating number when
	 * seen, and dies at zero health. Any damage left then hits the cell's structure. The structure
	 * is skipped when the occupant was dead or took no health damage.
	 */
	public final void applyDamage(int column, int row, int damage, Actor attacker, byte damageType, BattleUnit source) {
		if (tiles[column][row].occupant != null) {
			BattleUnit target;
			if ((target = tiles[column][row].occupant).state == 5) {
				// A TankUnit covers a 2x2 block ending at its tile, so all four cells are cleared.
				if (target instanceof TankUnit) {
					tiles[target.tileX][target.tileY].occupant = null;
					tiles[target.tileX - 1][target.tileY].occupant = null;
					tiles[target.tileX][target.tileY - 1].occupant = null;
					tiles[target.tileX - 1][target.tileY - 1].occupant = null;
					target.currentTile = null;
					return;
				}
				target.currentTile = null;
				tiles[column][row].occupant = null;
				markCrater(column, row);
				// Items tracking the dead target lose it as primary or secondary target, with its
				// timer, and stop listening.
				while (target.listeners != null && !target.listeners.isEmpty()) {
					Item item;
					if ((item = (Item) target.listeners.elementAt(0)).primaryTarget == target) {
						item.primaryTarget = null;
						item.primaryTimer = 0;
					}
					if (item.secondaryTarget == target) {
						item.secondaryTarget = null;
						item.secondaryTimer = 0;
					}
					target.removeObserver(item);
				}
				return;
			}
			int armorDamage = 0;
			if (tiles[column][row].occupant.movePoints != 0) {
				double factor;
				// Example: 10 armour, factor 0.5, 30 damage: absorbed is min(21,30) = 21, armour
				// loses 10, and 9 damage passes on. A factor of 0 cancels all damage.
				if ((factor = 1.0 - BattleUnit.getDamageModifier(damageType)) == 0.0) {
					damage = 0;
				} else {
					int absorbed = Math.min((int) (tiles[column][row].occupant.movePoints / factor) + 1, damage);
					tiles[column][row].occupant.reduceMovePoints((int) (absorbed * factor), attacker);
					damage -= absorbed;
					armorDamage = (int) (absorbed * factor);
				}
			}
			// Damage is scaled by the defence factor and rounded with roundAway; at 0 only the
			// armour loss is shown.
			if ((damage = Projectile.roundAway(damage - damage * tiles[column][row].occupant.getDefenseFactor(damageType))) == 0) {
				if ((tiles[column][row].occupant.isDone || tiles[column][row].occupant instanceof Commander) && armorDamage > 0) {
					FloatingText.spawn(Midlet.fontSmallFrame, -armorDamage, column * 40 + 20, row * 40 + 20, tiles[column][row].occupant, this);
				}
				return;
			}
			tiles[column][row].occupant.takeDamage(damage, attacker);
			if (tiles[column][row].occupant.isDone || tiles[column][row].occupant instanceof Commander) {
				FloatingText.spawn(Midlet.fontSmallFrame, -(damage + armorDamage), column * 40 + 20, row * 40 + 20, tiles[column][row].occupant, this);
			}
			if (tiles[column][row].occupant instanceof Commander) {
				BattleScreen.toggleFlash();
			}
			// The kill is reported to the source and the scripts only when the target was not
			// already in state 4.
			if (tiles[column][row].occupant.hitPoints <= 0) {
				if (tiles[column][row].occupant.state != 4) {
					if (source != null) {
						source.onNeighborAdded(tiles[column][row].occupant);
					}
					this.aiController.triggerCollide(source, tiles[column][row].occupant);
				}
				tiles[column][row].occupant.die(attacker);
			}
		}
		if (tiles[column][row].wall != null && tiles[column][row].wall.baseType != null) {
			// The structure takes what is left of the damage after its own factor. Example: 9
			// damage with factor 0.5 removes 5 progress.
			int structureDamage = Projectile.roundAway(damage - damage * tiles[column][row].wall.getProgress(damageType));
			tiles[column][row].wall.progress -= structureDamage;
			if (tiles[column][row].wall.progress <= 0) {
				ScriptRunner triggers = this.aiController;
				Building structure = tiles[column][row].wall;
				int triggerIndex;
				// When the script has block 11, it runs with the destroyed structure as its first
				// parameter, reusing the existing parameter slot, before the structure advances.
				if (triggers.ready && (triggerIndex = triggers.indexOfBlock(11)) != -1) {
					Stack params;
					if ((params = triggers.blocks[triggerIndex >>> 1]).isEmpty()) {
						params.add(Value.ofBuilding(0, structure));
					} else {
						((Value) params.get(0)).set(structure);
					}
					triggers.executeBlock(triggers.blockIds[triggerIndex + 1], params);
				}
				tiles[column][row].wall.advance(attacker, source);
			}
		}
	}

	// Damage needed to destroy what is on the cell; 999999 if it cannot be hurt
	public final int damageToDestroy(int column, int row, int limit, byte damageType) {
		// Example: 20 health and defence 0.5 need 41, plus 2*armour+1 more while armour remains at
		// factor 0.5.
		if (tiles[column][row].occupant != null) {
			int armorHits = 0;
			if (tiles[column][row].occupant.movePoints != 0) {
				double armorFactor;
				if ((armorFactor = 1.0 - BattleUnit.getDamageModifier(damageType)) == 0.0) {
					return 999999;
				}
				armorHits = (int) (tiles[column][row].occupant.movePoints / armorFactor) + 1;
			}
			double factor;
			if ((factor = 1.0 - tiles[column][row].occupant.getDefenseFactor(damageType)) == 0.0) {
				return 999999;
			}
			return (int) (tiles[column][row].occupant.hitPoints / factor) + 1 + armorHits;
		}
		if (tiles[column][row].wall != null && tiles[column][row].wall.baseType != null) {
			double factor = 1.0 - tiles[column][row].wall.getProgress(damageType);
			Building structure;
			double multiplier;
			// For a structure with a nonzero type multiplier, the result is capped at limit times
			// that multiplier.
			if ((multiplier = (structure = tiles[column][row].wall).baseType != null ? structure.baseType.damageMultiplier(damageType) : 1.0) != 0.0) {
				if (factor == 0.0) {
					return 999999;
				}
				return (int) Math.min(limit * multiplier, tiles[column][row].wall.progress / factor + tiles[column][row].wall.computeCost(damageType));
			}
			return (int) (tiles[column][row].wall.progress / factor + tiles[column][row].wall.computeCost(damageType));
		}
		// An empty cell needs 0.
		return 0;
	}

	/**
	 * During the player's turn, switches the selected unit's active stats and forces a recompose.
	 */
	public final void useSelectedSpecial() {
		if (toggles.isPlayerTurn() && selectedUnit != null) {
			selectedUnit.toggleActiveStats();
			needsRedraw = true;
		}
	}

	/**
	 * The enemy phase starts in a later update, once the queue is empty. Enemy damage effects tick
	 * here, once per turn end.
	 */
	public final void endTurn() {
		loadingDone = true;
		prepareTurnEnd();
		refreshAll();
		for (int i = 0; i < buildings.size(); i++) {
			((BattleUnit) buildings.elementAt(i)).tickDamageEffect();
		}
		for (int i = 0; i < spawnPoints.size(); i++) {
			((BattleUnit) spawnPoints.elementAt(i)).tickDamageEffect();
		}
	}

	/**
	 * Newest first in the list, so it is drawn before older overlays, which then paint over it.
	 */
	public final void addFloatingText(FloatingText text) {
		needsRedraw = true;
		overlays.insertElementAt(text, 0);
	}

	/**
	 * Sets a pending frame on layer 1, 2 or 3 and queues the cell only when setPendingFrame
	 * reports a change. Cells off the map are ignored, so markCrater works on edge cells.
	 */
	public final void setFloorTile(int column, int row, int tileId) {
		if (column >= 0 && row >= 0 && column < mapColumns && row < mapRows && tiles[column][row].setPendingFrame(1, tileId)) {
			markDirty(column, row);
		}
	}

	public final void setObjectTile(int column, int row, int tileId) {
		if (column >= 0 && row >= 0 && column < mapColumns && row < mapRows && tiles[column][row].setPendingFrame(2, tileId)) {
			markDirty(column, row);
		}
	}

	public final void setTopTile(int column, int row, int tileId) {
		if (column >= 0 && row >= 0 && column < mapColumns && row < mapRows && tiles[column][row].setPendingFrame(3, tileId)) {
			markDirty(column, row);
		}
	}

	/**
	 * Updates the view through toggles.board, then refreshes shots, commanders, enemies and Units
	 * in that order.
	 */
	final void refreshAll() {
		toggles.board.updateView();
		for (int i = 0; i < floatingLabels.size(); i++) {
			((Actor) floatingLabels.elementAt(i)).refresh();
		}
		for (int i = 0; i < placedUnits.size(); i++) {
			((Actor) placedUnits.elementAt(i)).refresh();
		}
		for (int i = 0; i < buildings.size(); i++) {
			((Actor) buildings.elementAt(i)).refresh();
		}
		for (int i = 0; i < spawnPoints.size(); i++) {
			((Actor) spawnPoints.elementAt(i)).refresh();
		}
	}

	/**
	 * Makes every cell visible, applies its pending frames and queues it for redraw; structures
	 * become active and update their type. With syncMap on, the board image is rebuilt.
	 */
	public final void revealMap() {
		for (byte column = 0; column < mapColumns; column++) {
			for (byte row = 0; row < mapRows; row++) {
				tiles[column][row].applyPendingFrames();
				tiles[column][row].setVisible();
				tiles[column][row].setDirty(true);
				markDirty(column, row);
				if (tiles[column][row].wall != null) {
					tiles[column][row].wall.active = true;
					tiles[column][row].wall.updateType();
				}
			}
		}
		if (GameSettings.syncMap) {
			BattleScreen.instance.buildBoardImage();
		}
	}

	// Hands out pending score rewards and builds the award list for the battle summary
	protected final Vector collectAwards() {
		// Pays out each commander's kill log one entry per commander per pass, until all logs are
		// empty. The low byte of an entry is the kind, and the whole value times a per-kind
		// factor, shifted right by 8, adds to the base. Each earlier kill of the same kind, by any
		// commander, takes 5% off. Example: 769 for kind 1 gives 500 + 150 = 650; the next kind-1
		// kill gives 650 - 32 = 618. Points are skipped once they reach 0, after 20 kills of one
		// kind.
		int count = placedUnits.size();
		int totalBonus = 0;
		int typeOneCount = 0;
		int typeSixteenCount = 0;
		int typeTwoCount = 0;
		int typeFourCount = 0;
		boolean finished;
		do {
			finished = true;
			for (int i = 0; i < count; i++) {
				Commander commander;
				if (!(commander = (Commander) placedUnits.elementAt(i)).killLog.isEmpty()) {
					finished = false;
					int reward;
					int points;
					switch ((reward = ((Integer) commander.killLog.elementAt(0)).intValue()) & 0xff) {
						case 1:
							{
								int base;
								points = (base = 500 + (reward * 50 >>> 8)) - typeOneCount * base / 20;
								typeOneCount++;
								break;
							}
						case 2:
							{
								int base;
								points = (base = 100 + (reward * 10 >>> 8)) - typeTwoCount * base / 20;
								typeTwoCount++;
								break;
							}
						case 4:
							{
								int base;
								points = (base = 200 + (reward * 20 >>> 8)) - typeFourCount * base / 20;
								typeFourCount++;
								break;
							}
						case 16:
							{
								int base;
								points = (base = 1000 + (reward * 100 >>> 8)) - typeSixteenCount * base / 20;
								typeSixteenCount++;
								break;
							}
						default:
							points = 0;
							break;
					}
					if (points > 0) {
						totalBonus += points;
						commander.reserve += points;
					}
					commander.killLog.removeElementAt(0);
				}
			}
		} while (!finished);
		// A quarter of the total bonus is added to every commander on top of their own points.
		int share = totalBonus / 4;
		for (int i = 0; i < count; i++) {
			((Commander) placedUnits.elementAt(i)).reserve += share;
		}
		Vector awards = new Vector();
		int structureCount = allTiles.size();
		for (int i = 0; i < structureCount; i++) {
			StructureType type;
			if ((type = ((Building) allTiles.elementAt(i)).baseType) != null) {
				int id;
				// Structure type ids in these ranges each add one award symbol, counted by
				// addAward.
				if ((id = type.id) >= 279 && id <= 284) {
					addAward(awards, '&');
				} else if (id >= 431 && id <= 440 || id >= 453 && id <= 466 || id >= 268 && id <= 271) {
					addAward(awards, '(');
				} else {
					switch (id) {
						case 276:
							addAward(awards, '%');
							break;
						case 441:
						case 442:
							addAward(awards, '&');
							break;
						default:
							break;
					}
				}
			}
		}
		int removedCount = removedBuildings.size();
		for (int i = 0; i < removedCount; i++) {
			if (removedBuildings.elementAt(i) instanceof Item) {
				Item item;
				// Removed Items of kinds 1, 16 and 48 add ',' with their turret symbol and then
				// '+'. Kind 2 adds only '+', kind 4 only '-', and other kinds nothing.
				switch ((item = (Item) removedBuildings.elementAt(i)).kind) {
					case 1:
					case 16:
					case 48:
						addAward(awards, ',');
						addAward(awards, item.turret.def.symbol);
						break;
					case 2:
						break;
					case 4:
						addAward(awards, '-');
						continue;
					default:
						continue;
				}
				addAward(awards, '+');
			}
		}
		int remainingCount = buildings.size();
		for (int i = 0; i < remainingCount; i++) {
			if (buildings.elementAt(i) instanceof Item) {
				Item item;
				// Remaining Items score by state: 17 and 5 give different symbols for kinds 1, 16
				// and 48. Kind 4 scores only in state 5, kind 8 only in state 17, and only kinds 2
				// and 48 reach the final '+'.
				switch ((item = (Item) buildings.elementAt(i)).kind) {
					case 1:
						if (item.state == 17) {
							addAward(awards, '1');
							addAward(awards, item.turret.def.symbol);
							continue;
						}
						if (item.state == 5) {
							addAward(awards, ',');
							addAward(awards, item.turret.def.symbol);
						}
						continue;
					case 2:
						break;
					case 4:
						if (item.state == 5) {
							addAward(awards, '-');
						}
						continue;
					case 8:
						if (item.state == 17) {
							addAward(awards, '0');
						}
						continue;
					case 16:
						if (item.state == 17) {
							addAward(awards, '/');
							addAward(awards, item.turret.def.symbol);
							continue;
						}
						if (item.state == 5) {
							addAward(awards, ',');
							addAward(awards, item.turret.def.symbol);
						}
						continue;
					case 48:
						if (item.state == 17) {
							addAward(awards, '.');
							addAward(awards, item.turret.def.symbol);
							break;
						}
						if (item.state == 5) {
							addAward(awards, ',');
							addAward(awards, item.turret.def.symbol);
						}
						break;
					default:
						continue;
				}
				if (item.state == 5 || item.state == 17) {
					addAward(awards, '+');
				}
			}
		}
		return awards;
	}

	/**
	 * Keeps one Piece per symbol and counts repeats in its value; a new symbol gets a marker from
	 * BattleScreen with value 1.
	 */
	private static void addAward(Vector awards, char code) {
		int count = awards.size();
		for (int i = 0; i < count; i++) {
			Piece award;
			if ((award = (Piece) awards.elementAt(i)).symbol == code) {
				award.value++;
				return;
			}
		}
		Piece award = BattleScreen.createMarker(code);
		award.value = 1;
		awards.addElement(award);
	}

	public final boolean hasSecondaryReady() {
		int count = blockedChains.size();
		for (int i = 0; i != count; i++) {
			if (((Building) blockedChains.elementAt(i)).isSecondaryReady()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ends the battle view: sets gameOver, reveals every cell with rotation 3, marks structures
	 * active and seen, empties the commanders' zones, and marks every enemy and Unit as seen. With
	 * syncMap on, the board image is rebuilt.
	 */
	public final void revealAll() {
		gameOver = true;
		if (gameOver) {
			for (byte column = 0; column < mapColumns; column++) {
				for (byte row = 0; row < mapRows; row++) {
					tiles[column][row].applyPendingFrames();
					tiles[column][row].setVisible();
					tiles[column][row].setRotation((byte) 3);
					markDirty(column, row);
					if (tiles[column][row].wall != null) {
						tiles[column][row].wall.active = true;
						tiles[column][row].wall.seen = true;
						tiles[column][row].wall.updateType();
					}
				}
				int size = placedUnits.size();
				for (int i = 0; i != size; i++) {
					Commander commander = (Commander) placedUnits.elementAt(i);
					commander.outerZone.clear();
					commander.middleZone.clear();
					commander.innerZone.clear();
				}
				int size1 = buildings.size();
				for (int i = 0; i != size1; i++) {
					((BattleUnit) buildings.elementAt(i)).isDone = true;
				}
				int size2 = spawnPoints.size();
				for (int i = 0; i != size2; i++) {
					((BattleUnit) spawnPoints.elementAt(i)).isDone = true;
				}
			}
			if (GameSettings.syncMap) {
				BattleScreen.instance.buildBoardImage();
			}
		}
	}

	public final boolean isGameOver() {
		return gameOver;
	}

	/**
	 * Stamps a 3x3 block of consecutive object tiles around the cell, from top-left to
	 * bottom-right. Cells off the map are skipped by setObjectTile.
	 */
	public final void markCrater(int column, int row) {
		setObjectTile(column - 1, row - 1, 1035);
		setObjectTile(column, row - 1, 1036);
		setObjectTile(column + 1, row - 1, 1037);
		setObjectTile(column - 1, row, 1038);
		setObjectTile(column, row, 1039);
		setObjectTile(column + 1, row, 1040);
		setObjectTile(column - 1, row + 1, 1041);
		setObjectTile(column, row + 1, 1042);
		setObjectTile(column + 1, row + 1, 1043);
	}

	/**
	 * The next cycleTarget rebuilds its list around the new screen centre.
	 */
	public final void resetTargetCycle() {
		level = 0;
		targetCandidates = null;
	}

}
