import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BattleScreen extends BaseScreen implements NetworkCallback {
    public static BattleScreen instance;
    public byte menuAction;
    public BattleMap battle;
    public Vector effectImages;
    public int pendingState = -1;
    public String title = "";
    private Sprite spriteBase;
    private Sprite spriteRun;
    private Sprite spriteWalk;
    private Sprite spriteIdle;
    private Sprite spriteAttack;
    private Sprite spriteDefend;
    private Image tileImage;
    private Image highlightImage;
    private boolean needsRepositioning = false;
    private boolean isWaiting = false;
    private int waitTicks;
    private byte queuedInput;
    private int shownAttack;
    private int shownBonus;
    private int shownLevel;
    private int shownHp;
    private int shownMp;
    private String attackText;
    private String levelText;
    private String hpMaxText;
    private String mpText;
    private int numberWidth;
    private int fractionWidth;
    private int labelY;
    private String messageBody;
    private String messageTitle;
    private String messageFooter;
    public byte mode;
    private int flashTimer;
    private static boolean active;
    private int kind;
    private int[] kindData;
    protected byte kindCode;
    private Vector unitList;
    protected boolean hasFlagM;
    protected boolean hasFlagL;
    protected boolean hasFlagN;
    protected boolean hasFlagO;
    private char terrainType;
    protected byte difficulty;
    private byte kindTier;
    protected int gold;
    private boolean isReplay;
    private boolean pendingReload;
    private boolean pendingResume;
    private int revealCost = 30000;
    public int barrageCost = 60000;
    /** Power and radius of each barrage shell, as for the structures a random map starts with destroyed. */
    public short barragePower = 250;
    public int barrageRadius = 4;

    byte uiPhase = (byte) 0;
    private byte endAction = (byte) 0;
    public Vector pendingUnits;

    public byte startLevel;
    private Object lock;
    private short[] touchQueue;
    private byte queueHead;
    private byte queueTail;
    private byte queueCount;
    private short pendingDx;
    private short pendingDy;
    private short lastTouchX;
    private short lastTouchY;
    private int[][] buttonLayout;
    private Image boardImage;
    private Graphics boardGraphics;
    public boolean showButtons = true;
    public boolean showBoard = true;
    private Image[] uiImages;
    public short baseSpeed = (short) 200;
    public byte tempo = (byte) 2;
    public byte speedMultiplier = (byte) 1;
    public boolean moveBonus = false;
    public byte bonusCount = (byte) 0;
    public byte turboMode = 0;
    public boolean rangeBonus = false;
    public boolean reloadBonus = false;
    public boolean cheaperShots = false;
    private int boardWidth;
    private int boardHeight;
    private int viewWidth;
    private int viewHeight;
    private int waveOffset;
    private int viewX;
    private int viewY;
    private int offsetX;
    private int offsetY;
    private int zoomInCount;
    private int zoomOutCount;
    private int panXCount;
    private int panYCount;
    private int[] pixelBuffer;
    private int[] displayBuffer;
    private boolean viewSettled;
    private boolean showAll;
    private static int[] zoomSteps = new int[]{0, 1, 1, 2, 2, 4};
    private static int[] panSteps = new int[]{0, 1, 1, 2, 2, 4};
    private int zoomInCountUnused;
    private Image[][] iconImages;
    private Image[][] iconRegions;

    public BattleScreen(Vector params) {
        this.kind = ((Integer) params.elementAt(0)).intValue();
        if ((this.kind & 0xffff) != 1) {
            this.kindData = (int[]) params.elementAt(1);
            this.kindCode = (byte) -1;
        } else {
            this.kindCode = ((Byte) params.elementAt(1)).byteValue();
        }
        this.unitList = (Vector) params.elementAt(2);
        Vector flags = (Vector) params.elementAt(3);
        this.terrainType = ((Character) params.elementAt(4)).charValue();
        this.difficulty = ((Byte) params.elementAt(5)).byteValue();
        if (this.difficulty > 8) {
            this.difficulty = (byte) 1;
        }
        this.kindTier = ((Byte) params.elementAt(6)).byteValue();
        this.gold = ((Integer) params.elementAt(7)).intValue();
        this.isReplay = ((Boolean) params.elementAt(8)).booleanValue();
        this.startLevel = ((Byte) params.elementAt(9)).byteValue();
        int iter = flags.size();
        for (int i = 0; i < iter; i++) {
            switch (((Character) flags.elementAt(i)).charValue()) {
                case 'L':
                    this.hasFlagL = true;
                    break;
                case 'M':
                    this.hasFlagM = true;
                    break;
                case 'N':
                    this.hasFlagN = true;
                    break;
                case 'O':
                    this.hasFlagO = true;
                    break;
                case 'S':
                    this.turboMode = (byte) 1;
                    break;
                case 'T':
                    this.baseSpeed = (short) 300;
                    this.tempo = (byte) 3;
                    this.speedMultiplier = (byte) 2;
                    break;
                case 'U':
                    this.revealCost = 25000;
                    this.barrageCost = 50000;
                    break;
                case 'V':
                    this.moveBonus = true;
                    break;
                case 'W':
                    this.bonusCount = (byte) 10;
                    break;
                case 'X':
                    this.rangeBonus = true;
                    break;
                case 'Y':
                    this.cheaperShots = true;
                    break;
                case 'Z':
                    this.reloadBonus = true;
                    break;
                default:
                    break;
            }
        }
        this.flashTimer = 0;
        instance = this;
    }

    public final boolean handleKey(int k) {
        if (this.isReplay) {
            return true;
        }
        switch (k) {
            case 512:
                if (this.mode != (byte) 3) {
                    endTurn();
                }
                return true;
            case 1024:
                if (this.mode != (byte) 3) {
                    cycleTarget();
                }
                return true;
            case 2048:
                if (this.mode == (byte) 0 || this.mode == (byte) 1) {
                    selectNextUnit();
                }
                return true;
            case 4096:
                openUpgradeMenu();
                return true;
            default:
                return super.handleKey(k);
        }
    }

    private void cycleTarget() {
        switch (this.mode) {
            case (byte) 0:
            case (byte) 1:
                this.battle.cycleTarget();
                return;
            default:
                return;
        }
    }

    public final void enter() {
        if (!this.isReplay) {
            Strings.loadSet(262);
        }
        try {
            if ((this.kind & 0xffff) == 1) {
                short[] replayScores = null;
                int shapeId = 0;
                switch (this.kindCode) {
                    case 0:
                        shapeId = 67;
                        break;
                    case 1:
                        shapeId = 68;
                        break;
                    case 2:
                        shapeId = 69;
                        break;
                    case 3:
                        shapeId = 70;
                        break;
                    case 4:
                        shapeId = 71;
                        break;
                    case 5:
                        shapeId = 72;
                        break;
                    case 6:
                        shapeId = 73;
                        break;
                    case 7: {
                        shapeId = 74;
                        replayScores = new short[this.unitList.size()];
                        int additionalIter = this.unitList.size();
                        for (int i = 0; i != additionalIter; i++) {
                            replayScores[i] = ((Commander) this.unitList.elementAt(i)).movePoints;
                        }
                        break;
                    }
                    default:
                        break;
                }
                if (shapeId != 0) {
                    this.effectImages = Strings.getList((char) shapeId, false);
                }
                int currentKind = this.kindCode;
                switch (this.kindCode) {
                    case 10:
                    case 11:
                        currentKind -= 2;
                        break;
                    default:
                        break;
                }
                this.battle = new BattleMap(currentKind + 1024, screenWidth(), screenHeight(), this.unitList, this.terrainType);
                if (replayScores != null) {
                    int additionalIter = this.battle.placedUnits.size();
                    for (int i = 0; i != additionalIter; i++) {
                        Commander unit = (Commander) this.battle.placedUnits.elementAt(i);
                        unit.movePoints = replayScores[i];
                        unit.primaryStats = (Turret) this.pendingUnits.elementAt(i << 1);
                        unit.secondaryStats = (Turret) this.pendingUnits.elementAt((i << 1) + 1);
                    }
                    this.pendingUnits = null;
                    if (!this.battle.hasIconO) {
                        this.battle.iconO = ResourceLoader.loadImage(1538);
                    }
                    if (!this.battle.hasTopIconB) {
                        this.battle.topIconB = ResourceLoader.loadImage(557);
                    }
                    if (!this.battle.hasTopIconE) {
                        this.battle.topIconE = Midlet.outlineImage(ResourceLoader.loadImage(547));
                    }
                    if (!this.battle.hasTopIconF) {
                        this.battle.topIconF = Midlet.outlineImage(ResourceLoader.loadImage(549));
                    }
                    if (!this.battle.hasTopIconL) {
                        this.battle.topIconL = ResourceLoader.loadImage(533);
                    }
                    if (!this.battle.hasTopIconP) {
                        this.battle.topIconP = ResourceLoader.loadImage(561);
                    }
                    if (!this.battle.hasTopIconR) {
                        this.battle.topIconR = Midlet.offsetAlpha(ResourceLoader.loadImage(558), 7194824);
                    }
                    if (!this.battle.hasTopIconS) {
                        this.battle.topIconS = ResourceLoader.loadImage(519);
                    }
                    TankUnit tank = new TankUnit(this.battle);
                    tank.attach(this.battle);
                    this.battle.buildings.addElement(tank);
                    this.battle.revealAll();
                }
            } else {
                this.battle = new BattleMap(this.kindData, screenWidth(), screenHeight(), this.unitList, TileDef.tiles[this.kindData[0]].kind, this.terrainType, this.kindTier, !this.isReplay);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (this.isReplay) {
            // The outcome of a replayed battle is rolled instead of played
            int allLost = 1;
            int damageRate = 21;
            boolean hasUpgrades = false;
            int count = this.battle.placedUnits.size();
            for (int i = 0; i < count; i++) {
                Commander u = (Commander) this.battle.placedUnits.elementAt(i);
                if (Midlet.randomInt(1, 100) < damageRate) {
                    u.movePoints = 0;
                    damageRate += 30;
                } else {
                    allLost = 0;
                }
                if (!hasUpgrades) {
                    hasUpgrades = (u.primaryStats != null && u.primaryStats.def.symbol == '5')
                            || (u.secondaryStats != null && u.secondaryStats.def.symbol == '5');
                }
            }
            for (int i = 0; i < this.battle.buildings.size(); i++) {
                BattleUnit building = (BattleUnit) this.battle.buildings.elementAt(i);
                if (hasUpgrades && Midlet.randomInt(1, 100) < 6) {
                    building.state = 17;
                } else {
                    building.state = 5;
                }
            }
            Vector replayData = new Vector();
            replayData.addElement(new Boolean(allLost == 0));
            Vector unitScores = allLost == 0 ? this.battle.collectAwards() : new Vector();
            int i = 0;
            while (i < unitScores.size()) {
                Piece score = (Piece) unitScores.elementAt(i);
                score.value = (score.value << 1) / 3;
                if (score.value <= 0) {
                    unitScores.removeElementAt(i);
                } else {
                    i++;
                }
            }
            replayData.addElement(unitScores);
            replayData.addElement(new Integer(this.kind));
            replayData.addElement(this.unitList);
            replayData.addElement(countLosses());
            replayData.addElement(new Integer(this.gold));
            switchTo(new ContractScreen(replayData));
            return;
        }
        this.spriteBase = new Sprite(ResourceLoader.loadImage(529), 13, 18);
        this.spriteIdle = new Sprite(ResourceLoader.loadImage(526));
        this.spriteRun = new Sprite(ResourceLoader.loadImage(525), 18, 18);
        this.spriteRun.setFrameSequence(new int[]{0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 7});
        this.spriteWalk = new Sprite(ResourceLoader.loadImage(528), 18, 18);
        this.spriteWalk.setFrameSequence(new int[]{0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3});
        this.spriteAttack = new Sprite(ResourceLoader.loadImage(527), 19, 17);
        this.spriteAttack.setFrameSequence(new int[]{0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3});
        this.spriteDefend = new Sprite(ResourceLoader.loadImage(524), 18, 17);
        this.spriteDefend.setFrameSequence(new int[]{0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3});
        Image img = ResourceLoader.loadImage(534);
        this.tileImage = Midlet.offsetAlpha(img, 0);
        this.highlightImage = Midlet.offsetAlpha(img, 16711680);
        this.queuedInput = (byte) -1;
        this.shownMp = -10000;
        this.shownHp = -10000;
        this.shownLevel = -10000;
        this.shownBonus = -10000;
        this.shownAttack = -10000;
        this.mode = (byte) 0;
        this.numberWidth = Midlet.fontDigits.stringWidth("00");
        this.fractionWidth = Midlet.fontDigits.stringWidth("00/00");
        this.labelY = (this.rowHeight - Midlet.fontDigits.lineHeight) >> 1;
        active = true;
        ImageCache.initInstance();
        if (GameSettings.showTitle) {
            this.uiImages = ImageCache.instance.getSelectorImages();
        }
        this.viewHeight = 50;
        this.viewWidth = 50;
        this.waveOffset = 24;
        this.viewSettled = false;
        if (GameSettings.cornerMinimap) {
            this.offsetX = 10;
            this.offsetY = 25;
        } else {
            this.offsetY = 0;
            this.offsetX = 0;
        }
        buildBoardImage();
        this.touchQueue = new short[20];
        if (GameCanvas.pointerUsed) {
            enablePointer();
        }
        this.queueCount = (byte) 0;
        this.queueTail = (byte) 0;
        this.queueHead = (byte) 0;
        this.pendingDy = (short) 0;
        this.pendingDx = (short) 0;
        this.lock = new Object();
        Config.frameDelay = 24;
        prepareLayout();
        if (GameCanvas.pointerUsed) {
            enablePointer();
        }
    }

    protected final synchronized void paint(Graphics g) {
        if (this.isReplay) {
            GameCanvas.instance.paintSplash(g);
            return;
        }
        switch (this.uiPhase) {
            case (byte) 0:
                paintBoard(g);
                return;
            case (byte) 5:
                g.setColor(0);
                g.fillRect(0, 0, GameSettings.screenWidth, GameSettings.screenHeight);
                return;
            default:
                paintBoard(g);
                int u = this.uiPhase;
                if (u > 5) {
                    u = 10 - u;
                }
                u--;
                for (int x = 0; x < GameSettings.screenWidth; x += GameCanvas.instance.tileWidth) {
                    for (int y = 0; y < GameSettings.screenHeight; y += GameCanvas.instance.tileHeight) {
                        g.drawImage(GameCanvas.instance.backgroundTiles[u], x, y, 0);
                    }
                }
                return;
        }
    }

    private void paintBoard(Graphics g) {
        if (this.battle != null) {
            this.battle.paint(g);
            if (GameCanvas.instance.currentScreen == this) {
                int sw = screenWidth();
                int sh = screenHeight();
                for (int i = 0; i < sw; i += this.tileImage.getWidth()) {
                    g.drawImage(this.tileImage, i, 0, 0);
                    g.drawRegion(this.tileImage, 0, 0, this.tileImage.getWidth(), this.tileImage.getHeight(), 1, i, sh - this.tileImage.getHeight(), 0);
                }
                for (int i = 0; i < sh; i += this.tileImage.getWidth()) {
                    g.drawRegion(this.tileImage, 0, 0, this.tileImage.getWidth(), this.tileImage.getHeight(), 6, 0, i, 0);
                    g.drawRegion(this.tileImage, 0, 0, this.tileImage.getWidth(), this.tileImage.getHeight(), 5, sw - this.tileImage.getHeight(), i, 0);
                }
                if (this.flashTimer != 0) {
                    int i = this.flashTimer > 30 ? 35 - this.flashTimer : Math.min(this.flashTimer, 5);
                    for (int i2 = 0; i2 < sw; i2 += this.highlightImage.getWidth()) {
                        g.drawRegion(this.highlightImage, 0, this.highlightImage.getHeight() - this.highlightImage.getHeight() * i / 5, this.highlightImage.getWidth(), this.highlightImage.getHeight() * i / 5, 0, i2, 0, 0);
                        g.drawRegion(this.highlightImage, 0, this.highlightImage.getHeight() - this.highlightImage.getHeight() * i / 5, this.highlightImage.getWidth(), this.highlightImage.getHeight() * i / 5, 1, i2, sh - this.highlightImage.getHeight() * i / 5, 0);
                    }
                    for (int i2 = 0; i2 < sh; i2 += this.highlightImage.getWidth()) {
                        g.drawRegion(this.highlightImage, 0, this.highlightImage.getHeight() - this.highlightImage.getHeight() * i / 5, this.highlightImage.getWidth(), this.highlightImage.getHeight() * i / 5, 6, 0, i2, 0);
                        g.drawRegion(this.highlightImage, 0, this.highlightImage.getHeight() - this.highlightImage.getHeight() * i / 5, this.highlightImage.getWidth(), this.highlightImage.getHeight() * i / 5, 5, sw - this.highlightImage.getHeight() * i / 5, i2, 0);
                    }
                }
                if (this.mode != (byte) 3) {
                    paintHud(g, sw, sh);
                }
                if (this.showBoard && (this.viewSettled || this.mode == (byte) 3 || GameSettings.cornerMinimap)) {
                    int left = this.offsetX;
                    int top = this.offsetY;
                    int width = this.viewWidth;
                    int height = this.viewHeight;
                    int centerX = this.viewX;
                    int centerY = this.viewY;
                    try {
                        pushClip(g, left, top, width, height);
                        if (!GameSettings.sfxOn) {
                            for (int x = 0; x < width; x += GameCanvas.instance.tileWidth) {
                                for (int y = 0; y < height; y += GameCanvas.instance.tileHeight) {
                                    g.drawImage(GameCanvas.instance.backgroundTiles[1], x + left, y + top, 0);
                                }
                            }
                        } else {
                            g.setColor(0);
                            g.fillRect(left, top, width, height);
                        }
                        int centerXOffset = (width >> 1) - centerX;
                        int centerYOffset = (height >> 1) - centerY;
                        if (!GameSettings.sfxOn) {
                            g.drawRGB(this.displayBuffer, 0, this.boardWidth, centerXOffset + left, centerYOffset + top, this.boardWidth, this.boardHeight, true);
                        } else {
                            g.drawImage(this.boardImage, centerXOffset + left, centerYOffset + top, 0);
                            int baseY = centerYOffset + top;
                            int baseX = centerXOffset + left;
                            boolean recolored = false;
                            int shift = (this.battle.mapRows << 1) - 2;
                            g.setColor(-568149027);
                            int size = this.battle.placedUnits.size();
                            for (int i = 0; i != size; i++) {
                                BattleUnit u = (BattleUnit) this.battle.placedUnits.elementAt(i);
                                if (u != null && u.state != 5 && u.currentTile != null) {
                                    drawDiamond(g, ((u.tileX << 2) - (u.tileY << 2) >> 1) + shift + baseX,
                                            ((u.tileX << 2) + (u.tileY << 2) >> 1) + baseY);
                                }
                            }
                            g.setColor(-558451018);
                            size = this.battle.spawnPoints.size();
                            for (int i = 0; i != size; i++) {
                                BattleUnit u = (BattleUnit) this.battle.spawnPoints.elementAt(i);
                                if (u != null && u.state != 5 && u.currentTile != null && (u.isDone || this.showAll)) {
                                    drawDiamond(g, ((u.tileX << 2) - (u.tileY << 2) >> 1) + shift + baseX,
                                            ((u.tileX << 2) + (u.tileY << 2) >> 1) + baseY);
                                }
                            }
                            g.setColor(-553705984);
                            size = this.battle.buildings.size();
                            for (int i = 0; i != size; i++) {
                                BattleUnit u = (BattleUnit) this.battle.buildings.elementAt(i);
                                if (u != null && u.state != 5 && u.currentTile != null && (u.isDone || this.showAll)) {
                                    if (u instanceof Item) {
                                        if (((Item) u).kind == 32 && !((Item) u).revealed) {
                                            g.setColor(-558451018);
                                            recolored = true;
                                        }
                                        drawDiamond(g, ((u.tileX << 2) - (u.tileY << 2) >> 1) + shift + baseX,
                                                ((u.tileX << 2) + (u.tileY << 2) >> 1) + baseY);
                                        if (recolored) {
                                            g.setColor(-553705984);
                                            recolored = false;
                                        }
                                    } else if (u instanceof TankUnit) {
                                        // Tanks cover a 2x2 block of tiles
                                        for (int tx = u.tileX - 1; tx <= u.tileX; tx++) {
                                            for (int ty = u.tileY - 1; ty <= u.tileY; ty++) {
                                                drawDiamond(g, ((tx << 2) - (ty << 2) >> 1) + shift + baseX,
                                                        ((tx << 2) + (ty << 2) >> 1) + baseY);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (this.mode == (byte) 3 && this.viewSettled) {
                            drawIcon(g, 5, this.iconSize >> 1, height - this.rowHeight + (this.rowHeight >> 1));
                        }
                    } finally {
                        popClip(g);
                    }
                    return;
                }
            }
        }
    }

    private void paintHud(Graphics g, int sw, int sh) {
        if (this.battle.selectedUnit != null && this.battle.selectedUnit.state != 5) {
            boolean hasStats = this.battle.toggles.showStats && this.battle.selectedUnit.statsEnabled;
            if (this.battle.toggles.showLeft) {
                drawIcon(g, 0, this.iconSize >> 1, this.rowHeight >> 1);
            }
            if (this.battle.toggles.showRight) {
                drawIcon(g, 1, sw - 4 - this.iconSize - this.numberWidth - (hasStats ? this.iconSize + this.fractionWidth : 0) + (this.iconSize >> 1), this.rowHeight >> 1);
            }
            if (hasStats) {
                drawIcon(g, 2, sw - 4 - (this.iconSize + this.fractionWidth) + (this.iconSize >> 1), this.rowHeight >> 1);
            }
            Turret u = this.battle.selectedUnit.getAttachedEffect();
            if (this.shownAttack != this.battle.selectedUnit.movePoints || this.shownBonus != this.battle.selectedUnit.hitPoints) {
                this.shownAttack = this.battle.selectedUnit.movePoints;
                this.shownBonus = this.battle.selectedUnit.hitPoints;
                this.attackText = "" + this.shownAttack + (this.shownBonus > 0 ? "+" + this.shownBonus : "");
            }
            if (this.shownLevel != this.battle.selectedUnit.movesLeft) {
                this.shownLevel = this.battle.selectedUnit.movesLeft;
                this.levelText = (this.shownLevel > 9 ? "" : "0") + this.shownLevel;
            }
            if (this.shownHp != u.cooldown) {
                this.shownHp = u.cooldown;
                this.hpMaxText = (this.shownHp == -1 ? "\u221e" : (this.shownHp < 10 ? "0" : "") + this.shownHp) + "/";
            }
            if (this.shownMp != u.shots) {
                this.shownMp = u.shots;
                this.mpText = this.shownMp == -1 ? "\u221e" : (this.shownMp < 10 ? "0" : "") + this.shownMp;
            }
            if (this.battle.toggles.showLeft) {
                Midlet.fontDigits.drawText(g, this.attackText, this.iconSize, this.labelY);
            }
            if (this.battle.toggles.showRight) {
                Midlet.fontDigits.drawText(g, this.levelText, sw - 4 - this.numberWidth - (hasStats ? this.iconSize + this.fractionWidth : 0), this.labelY);
            }
            if (hasStats) {
                Midlet.fontDigits.drawText(g, this.hpMaxText, sw - 4 - this.fractionWidth, this.labelY);
                Midlet.fontDigits.drawText(g, this.mpText, sw - 4 - this.numberWidth, this.labelY);
            }
        }
        Midlet.fontMedium.drawText(g, this.title, sw / 2, this.rowHeight, 1);
        int adj = 4;
        if (this.battle.toggles.enabledUi) {
            if (GameSettings.showTitle) {
                switch (this.battle.cursorMode) {
                    case 0:
                        if (this.battle.cursorTarget != null && this.battle.cursorTarget instanceof StructureType) {
                            Midlet.fontSmallBorder.drawText(g, Strings.label((char) ((StructureType) this.battle.cursorTarget).labelIndex), sw >> 1, sh - Midlet.fontSmallBorder.lineHeight, 1);
                        }
                        break;
                    case 1:
                    case 2:
                        drawCommander(g, sw, sh, (Commander) this.battle.cursorTarget);
                        break;
                    case 3:
                    case 5:
                        Midlet.fontSmallFrame.drawText(g, Strings.label('y'), sw >> 1, sh - Midlet.fontSmallBorder.lineHeight, 1);
                        break;
                    case 4:
                    case 7:
                        Midlet.fontSmallShadow.drawText(g, Strings.label(((BattleUnit) this.battle.cursorTarget).getGlyph()), sw >> 1, sh - Midlet.fontSmallBorder.lineHeight, 1);
                        break;
                    case 6:
                        Midlet.fontSmallFrame.drawText(g, Strings.label(((BattleUnit) this.battle.cursorTarget).getGlyph()), sw >> 1, sh - Midlet.fontSmallBorder.lineHeight, 1);
                        break;
                    case 8:
                        if (!((StructureType) this.battle.cursorTarget).isPrimary() && !((StructureType) this.battle.cursorTarget).isSecondary()) {
                            Midlet.fontSmallBorder.drawText(g, Strings.label((char) ((StructureType) this.battle.cursorTarget).labelIndex), sw >> 1, sh - Midlet.fontSmallBorder.lineHeight, 1);
                            break;
                        }
                        Midlet.fontSmallFrame.drawText(g, Strings.label((char) ((StructureType) this.battle.cursorTarget).labelIndex), sw >> 1, sh - Midlet.fontSmallBorder.lineHeight, 1);
                        break;
                    default:
                        break;
                }
            }
            switch (this.mode) {
                case 0:
                    if (!GameCanvas.pointerUsed) {
                        switch (this.battle.cursorMode) {
                            case 0:
                                if (this.spriteBase != null) {
                                    this.spriteBase.paint(g);
                                }
                                break;
                            case 1:
                            case 2:
                                if (this.spriteAttack != null) {
                                    this.spriteAttack.paint(g);
                                }
                                break;
                            case 3:
                            case 5:
                            case 6:
                                if (this.spriteWalk != null) {
                                    this.spriteWalk.paint(g);
                                }
                                break;
                            case 4:
                            case 7:
                                if (this.spriteIdle != null) {
                                    this.spriteIdle.paint(g);
                                }
                                break;
                            case 8:
                                if (this.battle.cursorTarget != null && this.battle.cursorTarget instanceof StructureType
                                        && (((StructureType) this.battle.cursorTarget).isPrimary() || ((StructureType) this.battle.cursorTarget).isSecondary())) {
                                    if (this.spriteWalk != null) {
                                        this.spriteWalk.paint(g);
                                    }
                                    break;
                                }
                                if (this.spriteIdle != null) {
                                    this.spriteIdle.paint(g);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 1:
                    if (this.spriteWalk != null && !GameCanvas.pointerUsed) {
                        this.spriteWalk.paint(g);
                    }
                    adj = 5;
                    break;
                case 2:
                    if (this.spriteRun != null && !GameCanvas.pointerUsed) {
                        this.spriteRun.paint(g);
                    }
                    adj = 5;
                    break;
                case 3:
                case 5:
                    adj = 5;
                    break;
                case 4:
                    if (this.spriteDefend != null && !GameCanvas.pointerUsed) {
                        this.spriteDefend.paint(g);
                    }
                    adj = 5;
                    break;
                default:
                    break;
            }
        }
        drawIcon(g, 3, sw - this.iconSize + (this.iconSize >> 1), sh - this.rowHeight + (this.rowHeight >> 1));
        drawIcon(g, adj, this.iconSize >> 1, sh - this.rowHeight + (this.rowHeight >> 1));
        if (GameCanvas.pointerUsed && this.showButtons) {
            for (int i = 0; i < 4; i++) {
                switch (this.buttonLayout[2][i]) {
                    case 0:
                        g.drawImage(this.iconImages[1][0], this.buttonLayout[0][i << 1], this.buttonLayout[0][(i << 1) + 1], 0);
                        g.drawRegion(this.iconRegions[1][0], 0, this.buttonLayout[1][i] * 24, 24, 24, 0, this.buttonLayout[0][i << 1] + 4, this.buttonLayout[0][(i << 1) + 1] + 4, 0);
                        break;
                    case 1:
                        g.drawImage(this.iconImages[0][0], this.buttonLayout[0][i << 1], this.buttonLayout[0][(i << 1) + 1], 0);
                        g.drawImage(this.iconImages[0][0], this.buttonLayout[0][i << 1], this.buttonLayout[0][(i << 1) + 1], 0);
                        g.drawRegion(this.iconRegions[0][0], 0, this.buttonLayout[1][i] * 24, 24, 24, 0, this.buttonLayout[0][i << 1] + 4, this.buttonLayout[0][(i << 1) + 1] + 4, 0);
                        g.drawRegion(this.iconRegions[0][0], 0, this.buttonLayout[1][i] * 24, 24, 24, 0, this.buttonLayout[0][i << 1] + 4, this.buttonLayout[0][(i << 1) + 1] + 4, 0);
                        break;
                    case 2:
                        g.drawImage(this.iconImages[0][1], this.buttonLayout[0][i << 1], this.buttonLayout[0][(i << 1) + 1], 0);
                        g.drawRegion(this.iconRegions[0][1], 0, this.buttonLayout[1][i] * 24, 24, 24, 0, this.buttonLayout[0][i << 1] + 4, this.buttonLayout[0][(i << 1) + 1] + 4, 0);
                        break;
                    default:
                        break;
                }
            }
            if (this.battle.selectedUnit != null && GameSettings.showTitle) {
                drawCommander(g, sw, sh, this.battle.selectedUnit);
            }
        }
    }

    private void drawCommander(Graphics g, int cx, int cy, Commander c) {
        if (c.statsEnabled) {
            g.translate((cx >> 1) - 34, (cy - 34) - Midlet.fontSmallBorder.lineHeight);
            g.drawImage(this.uiImages[0], 0, 0, 0);
            ImageCache.instance.drawCell(g, 1, c.extraData);
            g.translate(34 - (cx >> 1), (34 + Midlet.fontSmallBorder.lineHeight) - cy);
            g.translate((cx >> 1) + 2, (cy - 34) - Midlet.fontSmallBorder.lineHeight);
            g.drawImage(this.uiImages[0], 0, 0, 0);
            ImageCache.instance.drawCell(g, 1, c.getAttachedEffect().def.index);
            g.translate(-(cx >> 1) - 2, (34 + Midlet.fontSmallBorder.lineHeight) - cy);
        } else {
            g.translate((cx >> 1) - 16, (cy - 34) - Midlet.fontSmallBorder.lineHeight);
            g.drawImage(this.uiImages[0], 0, 0, 0);
            ImageCache.instance.drawCell(g, 1, c.extraData);
            g.translate(16 - (cx >> 1), (34 + Midlet.fontSmallBorder.lineHeight) - cy);
        }
        Midlet.fontSmallBorder.drawText(g, c.label, cx >> 1, cy - Midlet.fontSmallBorder.lineHeight, 1);
    }

    protected final synchronized void update() {
        if (this.isReplay) {
            return;
        }
        if (this.needsLayout) {
            this.battle.resize(screenWidth(), screenHeight());
            this.needsRepositioning = true;
            this.needsLayout = false;
        }
        if (this.flashTimer > 0) {
            this.flashTimer++;
            if (this.flashTimer == 35) {
                this.flashTimer = 0;
            }
        }
        if (this.pendingState != -1) {
            ScriptRunner runner = this.battle.aiController;
            int state = this.pendingState;
            int index;
            if (runner.ready && (index = runner.indexOfBlock(13)) != -1) {
                Stack stk = runner.blocks[index >>> 1];
                if (stk.isEmpty()) {
                    stk.add(Value.ofInt(0, state));
                } else {
                    ((Value) stk.get(0)).setInt(state);
                }
                runner.executeBlock(runner.blockIds[index + 1], stk);
            }
            this.pendingState = -1;
        }
        if (this.uiPhase > 0) {
            this.uiPhase++;
            if (this.uiPhase == 10) {
                this.uiPhase = (byte) 0;
            }
        }
        if (active && (this.uiPhase == 0 || this.uiPhase == 5)) {
            if (this.queuedInput != -1) {
                this.battle.useAbility(this.queuedInput);
                this.queuedInput = (byte) -1;
            }
            if (this.uiPhase == 0 && !processTouchQueue()) {
                if ((this.keys & 1) != 0) {
                    if (this.waitTicks != 20 && this.waitTicks != -1) {
                        this.waitTicks++;
                        if (this.waitTicks == 20 && this.mode == 0) {
                            if (this.mode == 0 && this.battle.toggles.isPlayerTurn()) {
                                this.battle.continueSelectedMove();
                                this.battle.resetTargetCycle();
                            }
                            this.waitTicks = -1;
                        }
                    }
                } else {
                    if (this.waitTicks > 0 && (this.mode != 0 || this.waitTicks != 20)) {
                        this.battle.handleCenterAction(this.mode);
                    }
                    this.waitTicks = 0;
                }
            }
            if (this.uiPhase == 5) {
                this.battle.invalidate();
            }
            short pdx;
            short pdy;
            synchronized (this.lock) {
                pdx = this.pendingDx;
                pdy = this.pendingDy;
                this.pendingDy = (short) 0;
                this.pendingDx = (short) 0;
            }
            if (this.battle.attackableChains.isEmpty() && !this.battle.movableChains.isEmpty()) {
                Vector v = this.battle.movableChains;
                this.battle.movableChains = new Vector();
                int size = v.size();
                for (int i = 0; i != size; i++) {
                    Building b = (Building) v.elementAt(i);
                    b.progress = 0;
                    b.advance(this.battle, null);
                }
            }
            this.battle.update(this.keys, pdx, pdy);
        }
        if (this.spriteBase != null) {
            if (this.needsRepositioning) {
                this.spriteBase.setPosition(screenWidth() / 2, screenHeight() / 2);
                this.spriteIdle.setPosition(screenWidth() / 2, screenHeight() / 2);
                this.spriteWalk.setPosition(screenWidth() / 2 - this.spriteWalk.getWidth() / 2, screenHeight() / 2 - this.spriteWalk.getHeight() / 2);
                this.spriteRun.setPosition(screenWidth() / 2 - this.spriteRun.getWidth() / 2, screenHeight() / 2 - this.spriteRun.getHeight() / 2);
                this.spriteAttack.setPosition(screenWidth() / 2 - this.spriteAttack.getWidth() / 2, screenHeight() / 2 - this.spriteAttack.getHeight() / 2);
                this.spriteDefend.setPosition(screenWidth() / 2 - this.spriteAttack.getWidth() / 2, screenHeight() / 2 - this.spriteAttack.getHeight() / 2);
                this.spriteDefend.setPosition(screenWidth() / 2 - 9, screenHeight() / 2 - 12);
                this.needsRepositioning = false;
            }
            this.spriteBase.nextFrame();
            this.spriteIdle.nextFrame();
            this.spriteRun.nextFrame();
            this.spriteWalk.nextFrame();
            this.spriteDefend.nextFrame();
            this.spriteAttack.nextFrame();
        }
        if (this.buttonLayout != null) {
            this.buttonLayout[2][0] = this.battle.toggles.isPlayerTurn() && this.battle.toggles.allowAttackMode && this.battle.selectedUnit != null && this.battle.selectedUnit.statsEnabled
                    && (this.mode == 1 || this.mode == 0) ? this.mode == 1 ? 2 : 1 : 0;
            this.buttonLayout[2][1] = this.battle.toggles.isPlayerTurn() && this.battle.toggles.allowRotate && this.battle.selectedUnit != null && this.battle.selectedUnit.movesLeft > 0
                    && (this.mode == 5 || this.mode == 0) ? this.mode == 5 ? 2 : 1 : 0;
            this.buttonLayout[2][2] = this.battle.toggles.isPlayerTurn() && this.battle.toggles.allowNextUnit && (this.mode == 1 || this.mode == 0) ? 1 : 0;
            this.buttonLayout[2][3] = this.battle.toggles.isPlayerTurn() && this.battle.toggles.allowCycleTarget && (this.mode == 1 || this.mode == 0) ? 1 : 0;
        }
        if (this.viewSettled || this.mode == 3 || GameSettings.cornerMinimap) {
            updateView();
        }
        if (this == GameCanvas.instance.currentScreen && !GameSettings.profileName.equals("")) {
            switch (this.menuAction) {
                case 1:
                    Midlet.cancelName();
                    break;
                case 2:
                    Midlet.checkKeyB();
                    break;
                case 3:
                    Midlet.checkKeyC();
                    break;
                case 4:
                    Midlet.checkKeyD();
                    break;
                default:
                    break;
            }
            if (GameSettings.profileName.equals("")) {
                GameSave.save();
                GameCanvas.instance.showScreen(new MainMenu(true, true, null));
            }
            this.menuAction = (byte) 0;
        }
        if (this.viewSettled && this.mode == 3) {
            processTouchQueue();
        }
        if (this.endAction == 1) {
            int i = 0;
            while (i < this.unitList.size()) {
                if (((Commander) this.unitList.elementAt(i)).movePoints <= 0) {
                    this.unitList.removeElementAt(i);
                } else {
                    i++;
                }
            }
            Vector unitTurrets = new Vector();
            for (int i3 = 0; i3 < this.unitList.size(); i3++) {
                Commander unit = (Commander) this.unitList.elementAt(i3);
                unitTurrets.addElement(unit.primaryStats);
                unitTurrets.addElement(unit.secondaryStats);
            }
            Vector splashData = new Vector();
            splashData.addElement(new Integer(1));
            splashData.addElement(new Byte((byte) 7));
            splashData.addElement(this.unitList);
            splashData.addElement(new Vector());
            splashData.addElement(new Character('\u0000'));
            splashData.addElement(new Byte((byte) 0));
            splashData.addElement(new Byte((byte) 0));
            splashData.addElement(new Integer(this.gold));
            splashData.addElement(new Boolean(false));
            splashData.addElement(new Byte(this.startLevel));
            switchTo(new SplashScreen(splashData, unitTurrets));
        }
        if (this.endAction == 2) {
            switchTo(new SplashScreen(false));
        }
    }

    public static String formatMoney(int n) {
        StringBuffer sb = new StringBuffer().append(n);
        for (int i = sb.length() - 3; i > 0; i -= 3) {
            sb.insert(i, ' ');
        }
        sb.append('$');
        return sb.toString();
    }

    private void openUpgradeMenu() {
        if (this.mode != 0) {
            resumeBattle();
        } else if (this.battle.toggles.isPlayerTurn()) {
            boolean locked = this.battle.hasSecondaryReady();
            CommandMenu menu = (instance.kind & 0xffff) == 1 && instance.kindCode == 0 ? new CommandMenu() : new CommandMenu(this.gold);
            Commander unit = this.battle.selectedUnit;
            EventNode[] nodes = new EventNode[13];
            EventNode node;
            if (this.battle.toggles.allowMapView) {
                node = new EventNode(GameCanvas.instance, (byte) 0);
                node.next = new EventNode(this, (byte) -16);
                nodes[1] = node;
            }
            if (this.battle.toggles.allowFaceCenter) {
                node = new EventNode(GameCanvas.instance, (byte) 0);
                node.next = new EventNode(this, (byte) -7);
                nodes[2] = node;
            }
            if (this.battle.toggles.allowStance && unit != null && unit.movesLeft > 1 && unit.terrainType < 2 && unit.needsRedraw) {
                node = new EventNode(GameCanvas.instance, (byte) 0);
                node.next = new EventNode(this, (byte) -9);
                nodes[3] = node;
            }
            byte sec = unit != null ? unit.getSecondaryCharge() : (byte) -1;
            if (sec == -1) {
                if (this.battle.toggles.allowSecondary && unit != null && unit.statsEnabled) {
                    node = new EventNode(GameCanvas.instance, (byte) 0);
                    node.next = new EventNode(this, (byte) -8);
                    nodes[4] = node;
                }
            } else if (this.battle.toggles.allowSecondary && sec > 0 && unit.movesLeft >= 30) {
                node = new EventNode(GameCanvas.instance, (byte) 0);
                node.next = new EventNode(this, (byte) -11);
                nodes[4] = node;
            }
            if (this.battle.toggles.allowReload && unit != null && unit.getAttachedEffect().shots != 0 && unit.statsEnabled) {
                node = new EventNode(GameCanvas.instance, (byte) 0);
                node.next = new EventNode(this, (byte) -15);
                nodes[6] = node;
            }
            if (!locked && this.battle.toggles.allowReveal && ((Game.session.flags & 1) == 0 || this.gold >= this.revealCost)) {
                node = new EventNode(GameCanvas.instance, (byte) 0);
                node.next = new EventNode(this, (byte) -18);
                nodes[7] = node;
            }
            if (this.battle.toggles.allowAttackMode && unit != null && unit.statsEnabled) {
                node = new EventNode(GameCanvas.instance, (byte) 0);
                node.next = new EventNode(this, (byte) -10);
                nodes[8] = node;
            }
            if (!locked && this.battle.toggles.allowBarrage && unit != null && ((Game.session.flags & 1) == 0 || this.gold >= this.barrageCost)) {
                node = new EventNode(GameCanvas.instance, (byte) 0);
                node.next = new EventNode(this, (byte) -17);
                nodes[9] = node;
            }
            if (this.battle.toggles.allowCycleTarget) {
                node = new EventNode(GameCanvas.instance, (byte) 0);
                node.next = new EventNode(this, (byte) -13);
                nodes[10] = node;
            }
            if (this.battle.toggles.allowRotate && unit != null && unit.movesLeft > 0) {
                node = new EventNode(GameCanvas.instance, (byte) 0);
                node.next = new EventNode(this, (byte) -12);
                nodes[11] = node;
            }
            if (this.battle.toggles.allowNextUnit) {
                node = new EventNode(GameCanvas.instance, (byte) 0);
                node.next = new EventNode(this, (byte) -14);
                nodes[12] = node;
            }
            int[] badges = new int[]{7, 0, 1, sec == -1 ? 6 : 11, -1, 2, 5, 4, 3, 8, 9, 10};
            String[] labels = new String[]{Strings.label('U'), Strings.label('V'),
                    Strings.label(unit != null && unit.inCombatMode ? 'W' : 'X') + " " + '\u263a' + 2,
                    Strings.label(sec == -1 ? 'Y' : 'i') + (sec == -1 ? "" : " " + sec + "/" + '\u263a' + 30),
                    null,
                    Strings.label('Z') + (unit != null && unit.getAttachedEffect().shots != 0 ? " \u263a" + unit.getAttachedEffect().damage : ""),
                    Strings.label('[') + " " + formatMoney(this.revealCost), Strings.label('\\'),
                    Strings.label(']') + " " + formatMoney(this.barrageCost), Strings.label('^'),
                    Strings.label('_') + " " + '\u263a' + 1, Strings.label('`')};
            menu.setup(nodes, ImageCache.instance.getBadgeImages(), badges, labels);
            GameCanvas.instance.showScreen(menu);
        }
    }

    protected final void dispose() {
        GameStats.saveIfDirty();
        active = false;
        instance = null;
        this.battle.dispose();
        this.spriteBase = null;
        this.spriteRun = null;
        this.spriteWalk = null;
        this.tileImage = null;
        this.highlightImage = null;
        Strings.clear();
        System.gc();
        try {
            Thread.sleep(20L);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    private void endTurn() {
        this.battle.resetTargetCycle();
        this.battle.endTurn();
    }

    private void selectNextUnit() {
        if (this.battle.toggles.isPlayerTurn()) {
            this.battle.resetTargetCycle();
            this.battle.selectNextUnit();
        }
    }

    public static void setAutoPlay(boolean autoPlay) {
        active = false;
        instance.isWaiting = autoPlay;
        if (instance.isWaiting && (instance.kind & 0xffff) == 1 && instance.kindCode == 6) {
            instance.endAction = (byte) 1;
        } else if (instance.isWaiting && (instance.kind & 0xffff) == 1 && instance.kindCode == 7) {
            instance.endAction = (byte) 2;
        } else {
            instance.showDialog(Strings.label(autoPlay ? 'a' : 'b'), (byte) -1);
        }
    }

    public static void startBattle(byte[] lengths, byte[] as1, byte[] as2, boolean[] checkGold, byte baseScore) {
        int n = lengths.length;
        EventNode[] nodes = new EventNode[n];
        for (int i = 0; i < n; i++) {
            byte code;
            switch (lengths[i]) {
                case 0:
                    code = (byte) -1;
                    break;
                case 1:
                    code = (byte) -2;
                    break;
                case 2:
                    code = (byte) -3;
                    break;
                case 3:
                    code = (byte) -4;
                    break;
                case 4:
                    code = (byte) -5;
                    break;
                case 5:
                    code = (byte) -6;
                    break;
                default:
                    code = (byte) -1;
                    break;
            }
            EventNode lv = new EventNode(instance, code);
            lv.next = new EventNode(GameCanvas.instance, (byte) 0);
            nodes[i] = lv;
        }
        GameCanvas.instance.showScreen(new BattleResult(nodes, lengths, as1, as2, checkGold, baseScore));
    }

    protected final void applyMode(byte code) {
        switch (code) {
            case -2:
                setTitle(this.messageTitle);
                setSubtitle(this.messageBody);
                setStatusText(this.messageFooter);
                break;
            case -1:
                setTitle(Strings.label('\n'));
                if (!this.isWaiting) {
                    setSubtitle(Strings.label('F'));
                    if ((this.kind & 0xffff) == 1 && this.kindCode < 8) {
                        setTitle(Strings.label('\u0004'));
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    public static void showDialog(String text, String body, String footer, String title) {
        instance.messageTitle = title;
        instance.messageBody = body;
        instance.messageFooter = footer;
        active = false;
        instance.showDialog(text, (byte) -2);
    }

    public static void showResult(Vector messages, boolean dismissOnly) {
        if (dismissOnly) {
            instance.pendingResume = true;
            active = false;
        } else {
            instance.suspend();
        }
        MessageCommand menu = new MessageCommand(messages);
        instance.pendingReload = true;
        GameCanvas.instance.showScreen(menu);
    }

    protected final void activate() {
        super.activate();
        if (this.pendingReload) {
            this.pendingReload = false;
            if (this.pendingResume) {
                active = true;
                this.pendingResume = false;
            } else {
                instance.resume();
            }
            ScriptRunner runner = this.battle.aiController;
            int index = runner.ready ? runner.indexOfBlock(10) : -1;
            if (index != -1) {
                runner.executeBlock(runner.blockIds[index + 1], runner.blocks[index >>> 1]);
            }
        }
    }

    public static void clearMessages() {
        instance.close();
        instance.messageTitle = null;
        instance.messageBody = null;
        instance.messageFooter = null;
        active = true;
    }

    protected final boolean consumeKey(int k) {
        ScriptRunner runner;
        int index;
        switch (this.dialogState) {
            case -2:
                switch (k) {
                    case 1:
                        runner = this.battle.aiController;
                        index = runner.ready ? runner.indexOfBlock(6) : -1;
                        if (index != -1) {
                            runner.executeBlock(runner.blockIds[index + 1], runner.blocks[index >>> 1]);
                        }
                        break;
                    case 4096:
                        runner = this.battle.aiController;
                        index = runner.ready ? runner.indexOfBlock(5) : -1;
                        if (index != -1) {
                            runner.executeBlock(runner.blockIds[index + 1], runner.blocks[index >>> 1]);
                        }
                        break;
                    case 8192:
                        runner = this.battle.aiController;
                        index = runner.ready ? runner.indexOfBlock(7) : -1;
                        if (index != -1) {
                            runner.executeBlock(runner.blockIds[index + 1], runner.blocks[index >>> 1]);
                        }
                        break;
                    default:
                        break;
                }
                return true;
            case -1:
                switch (k) {
                    case 1:
                    case 8192: {
                        if (!this.isWaiting && (this.kind & 0xffff) == 1 && this.kindCode < 8) {
                            switchTo(new TitleScreen());
                            break;
                        }
                        Vector replayData = new Vector();
                        replayData.addElement(new Boolean(this.isWaiting));
                        replayData.addElement(this.isWaiting ? this.battle.collectAwards() : new Vector());
                        replayData.addElement(new Integer(this.kind));
                        replayData.addElement(this.unitList);
                        replayData.addElement(countLosses());
                        replayData.addElement(new Integer(this.gold));
                        switchTo(new ContractScreen(replayData));
                        break;
                    }
                    case 4096:
                        if (!this.isWaiting) {
                            if ((this.kind & 0xffff) == 1 && this.kindCode == 0) {
                                switchTo(new SplashScreen(true));
                                break;
                            }
                            switchTo(new ContractScreen());
                        }
                        break;
                    default:
                        break;
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Battle tally for the debrief: {enemies removed or killed, enemies captured, wandering units,
     * wandering units killed}.
     */
    private char[] countLosses() {
        char[] fold = new char[4];
        fold[0] = (char) this.battle.removedBuildings.size();
        fold[1] = '\u0000';
        fold[2] = (char) this.battle.spawnPoints.size();
        fold[3] = '\u0000';
        int size = this.battle.buildings.size();
        for (int i = 0; i != size; i++) {
            BattleUnit u = (BattleUnit) this.battle.buildings.elementAt(i);
            if (u.state == 5) {
                fold[0]++;
            } else if (u.state == 17) {
                fold[1]++;
            }
        }
        for (int i = 0; i != fold[2]; i++) {
            if (((Unit) this.battle.spawnPoints.elementAt(i)).state == 5) {
                fold[3]++;
            }
        }
        return fold;
    }

    public static void toggleFlash() {
        if (instance.flashTimer != 0) {
            if (instance.flashTimer > 30) {
                instance.flashTimer = 35 - instance.flashTimer;
            } else {
                instance.flashTimer = 4;
            }
        } else {
            instance.flashTimer = 1;
        }
    }

    public final void onCommand(byte code) {
        switch (code) {
            case -18:
                if (this.gold >= this.revealCost) {
                    this.gold -= this.revealCost;
                    this.battle.revealMap();
                    this.battle.update(0, (short) 0, (short) 0);
                    this.pendingDy = (short) 0;
                    this.pendingDx = (short) 0;
                    this.mode = (byte) 3;
                    this.viewSettled = false;
                    active = false;
                    this.showAll = true;
                    GameStats.bumpL();
                    this.pendingState = 7;
                    return;
                }
                GameCanvas.instance.showScreen(new AmountScreen(this.gold, this.revealCost, this));
                return;
            case -17:
                if (this.gold >= this.barrageCost) {
                    try {
                        if (!this.battle.hasTopIconK) {
                            this.battle.hasTopIconK = true;
                            this.battle.topIconK = Midlet.outlineImage(ResourceLoader.loadImage(1539));
                        }
                        if (!this.battle.hasTopIconL) {
                            this.battle.hasTopIconL = true;
                            this.battle.topIconL = ResourceLoader.loadImage(533);
                        }
                        if (!this.battle.hasTopIconP) {
                            this.battle.hasTopIconP = true;
                            this.battle.topIconP = ResourceLoader.loadImage(561);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    this.mode = (byte) 4;
                    return;
                }
                GameCanvas.instance.showScreen(new AmountScreen(this.gold, this.barrageCost, this));
                return;
            case -16:
                this.mode = (byte) 3;
                this.viewSettled = false;
                active = false;
                this.pendingState = 1;
                return;
            case -15: {
                this.battle.resetTargetCycle();
                Commander unit = this.battle.selectedUnit;
                if (unit.movesLeft >= unit.getAttachedEffect().damage) {
                    byte cost = unit.getAttachedEffect().shoot();
                    unit.movesLeft -= cost;
                    if (cost != 0 && unit.pathPlan != null) {
                        unit.map.invalidate();
                    }
                }
                this.pendingState = 6;
                return;
            }
            case -14:
                if (this.mode == 0) {
                    this.battle.resetTargetCycle();
                    selectNextUnit();
                }
                this.pendingState = 12;
                break;
            case -13:
                cycleTarget();
                this.pendingState = 11;
                return;
            case -12:
                this.battle.resetTargetCycle();
                if (GameCanvas.pointerUsed) {
                    this.mode = (byte) 5;
                } else {
                    endTurn();
                }
                this.pendingState = 0;
                return;
            case -11:
                this.battle.resetTargetCycle();
                this.mode = (byte) 2;
                if (this.battle.selectedUnit != null) {
                    this.battle.selectedUnit.pathPlan = null;
                    this.battle.selectedUnit.goalX = -1;
                    this.battle.selectedUnit.goalY = -1;
                }
                this.pendingState = 4;
                return;
            case -10:
                this.mode = (byte) 1;
                this.pendingState = 8;
                return;
            case -9:
                this.battle.resetTargetCycle();
                this.battle.selectedUnit.toggleStance();
                this.pendingState = 3;
                return;
            case -8:
                this.battle.useSelectedSpecial();
                this.pendingState = 4;
                return;
            case -7:
                if (this.battle.toggles.isPlayerTurn()) {
                    GameStats.saveIfDirty();
                    this.battle.resetTargetCycle();
                    this.battle.faceScreenCenter();
                }
                this.pendingState = 2;
                return;
            case -6:
                this.queuedInput = (byte) 5;
                return;
            case -5:
                this.queuedInput = (byte) 4;
                return;
            case -4:
                this.queuedInput = (byte) 3;
                return;
            case -3:
                this.queuedInput = (byte) 2;
                return;
            case -2:
                this.queuedInput = (byte) 1;
                return;
            case -1:
                this.queuedInput = (byte) 0;
                return;
            default:
                break;
        }
    }

    public final void onCommandData(byte code, Object data) {
        if (data == null) {
            onCommand(code);
            return;
        }
        switch (code) {
            case 113:
                this.gold += ((Integer) data).intValue();
                if (GameCanvas.instance.currentScreen == this) {
                    openUpgradeMenu();
                }
                break;
            default:
                break;
        }
    }

    protected final void buildBoardImage() {
        if (GameSettings.sfxOn) {
            this.boardWidth = (this.battle.mapColumns << 1) + (this.battle.mapRows << 1);
            this.boardHeight = (this.battle.mapColumns << 1) + (this.battle.mapRows << 1) - 1;
            int repairBonus = (this.battle.mapRows << 1) - 2;
            this.boardImage = Image.createImage(this.boardWidth, this.boardHeight);
            this.boardGraphics = this.boardImage.getGraphics();
            this.boardGraphics.setColor(0);
            this.boardGraphics.fillRect(0, 0, this.boardWidth, this.boardHeight);
            for (int col = 0; col < this.battle.mapColumns; col++) {
                for (int row = 0; row < this.battle.mapRows; row++) {
                    int color = (col + 1) % 2 > 0 && (row + 1) % 2 > 0 || (col + 1) % 2 == 0 && (row + 1) % 2 == 0 ? 1997630976
                            : 1997620224;
                    int fixedX = ((col << 2) - (row << 2) >> 1) + repairBonus;
                    int fixedY = (col << 2) + (row << 2) >> 1;
                    this.boardGraphics.setColor(color);
                    drawDiamond(this.boardGraphics, fixedX, fixedY);
                }
            }
            int size = this.battle.allTiles.size();
            for (int i = 0; i < size; i++) {
                Building s = (Building) this.battle.allTiles.elementAt(i);
                if (s != null && s.displayType != null && !s.displayType.isDecoration && s.seen) {
                    int color;
                    if (!s.isPendingReady() && !s.isNextReady()) {
                        color = -567026398;
                    } else {
                        color = -553705984;
                    }
                    this.boardGraphics.setColor(color);
                    for (int cx = s.cellX - s.displayType.width + 1; cx <= s.cellX; cx++) {
                        for (int cy = s.cellY - s.displayType.height + 1; cy <= s.cellY; cy++) {
                            drawDiamond(this.boardGraphics, ((cx << 2) - (cy << 2) >> 1) + repairBonus, (cx << 2) + (cy << 2) >> 1);
                        }
                    }
                }
            }
            return;
        }
        this.boardWidth = (this.battle.mapColumns << 1) + (this.battle.mapRows << 1);
        this.boardHeight = (this.battle.mapColumns << 1) + (this.battle.mapRows << 1) - 1;
        int repairBonus = (this.battle.mapRows << 1) - 2;
        this.pixelBuffer = new int[this.boardHeight * this.boardWidth];
        for (int i = 0; i < this.pixelBuffer.length; i++) {
            this.pixelBuffer[i] = 0;
        }
        for (int col = 0; col < this.battle.mapColumns; col++) {
            for (int row = 0; row < this.battle.mapRows; row++) {
                int color = (col + 1) % 2 > 0 && (row + 1) % 2 > 0 || (col + 1) % 2 == 0 && (row + 1) % 2 == 0 ? 1997630976
                        : 1997620224;
                int fixedX = ((col << 2) - (row << 2) >> 1) + repairBonus;
                int fixedY = (col << 2) + (row << 2) >> 1;
                this.pixelBuffer[fixedX + (fixedY + 1) * this.boardWidth] = color;
                this.pixelBuffer[fixedX + 1 + (fixedY + 1) * this.boardWidth] = color;
                this.pixelBuffer[fixedX + 2 + (fixedY + 1) * this.boardWidth] = color;
                this.pixelBuffer[fixedX + 3 + (fixedY + 1) * this.boardWidth] = color;
                this.pixelBuffer[fixedX + 1 + fixedY * this.boardWidth] = color;
                this.pixelBuffer[fixedX + 2 + fixedY * this.boardWidth] = color;
                this.pixelBuffer[fixedX + 1 + (fixedY + 2) * this.boardWidth] = color;
                this.pixelBuffer[fixedX + 2 + (fixedY + 2) * this.boardWidth] = color;
            }
        }
        this.displayBuffer = new int[this.pixelBuffer.length];
        System.arraycopy(this.pixelBuffer, 0, this.displayBuffer, 0, this.displayBuffer.length);
    }

    public final void drawTileHighlight(Building tile) {
        int repairBonus = (this.battle.mapRows << 1) - 2;
        if (tile != null && tile.displayType != null && !tile.displayType.isDecoration && tile.seen && tile.progress > 0) {
            int tileColor;
            if (!tile.isPendingReady() && !tile.isNextReady()) {
                tileColor = -567026398;
            } else {
                tileColor = -553705984;
            }
            this.boardGraphics.setColor(tileColor);
            for (int cx = tile.cellX - tile.displayType.width + 1; cx <= tile.cellX; cx++) {
                for (int cy = tile.cellY - tile.displayType.height + 1; cy <= tile.cellY; cy++) {
                    drawDiamond(this.boardGraphics, ((cx << 2) - (cy << 2) >> 1) + repairBonus, (cx << 2) + (cy << 2) >> 1);
                }
            }
            return;
        }
        if (tile != null) {
            // Restore the checkerboard under the tile
            for (int cx = tile.cellX - tile.displayType.width + 1; cx <= tile.cellX; cx++) {
                for (int cy = tile.cellY - tile.displayType.height + 1; cy <= tile.cellY; cy++) {
                    int tileColor = (cx + 1) % 2 > 0 && (cy + 1) % 2 > 0 || (cx + 1) % 2 == 0 && (cy + 1) % 2 == 0 ? 1997630976
                            : 1997620224;
                    int x = ((cx << 2) - (cy << 2) >> 1) + repairBonus;
                    int y = (cx << 2) + (cy << 2) >> 1;
                    this.boardGraphics.setColor(tileColor);
                    drawDiamond(this.boardGraphics, x, y);
                }
            }
        }
    }

    private static void drawDiamond(Graphics g, int x, int y) {
        g.drawLine(x, y + 1, x + 3, y + 1);
        g.drawLine(x + 1, y, x + 2, y);
        g.drawLine(x + 1, y + 2, x + 2, y + 2);
    }

    private void updateView() {
        if (this.mode == 3) {
            if (!this.viewSettled) {
                this.panYCount = 0;
                this.panXCount = 0;
                this.zoomOutCount = 0;
                this.zoomInCount = 0;
                int w1 = screenWidth();
                int x1 = this.boardWidth >> 1;
                int y1 = this.boardHeight >> 1;
                int h1 = screenHeight();
                moveCamera(w1, x1, y1, h1, 0, 0);
                this.viewSettled = this.viewWidth == w1 && this.viewHeight == h1 && this.viewX == x1 && this.viewY == y1
                        && this.offsetX == 0 && this.offsetY == 0;
            } else {
                boolean zoomIn = (this.keys & 0x100a8) != 0;
                boolean zoomOut = (this.keys & 0x20150) != 0;
                boolean panX = (this.keys & 0x4062) != 0;
                boolean panY = (this.keys & 0x8184) != 0;
                if (zoomIn && this.zoomInCount != zoomSteps.length - 1) {
                    this.zoomInCount++;
                }
                if (!zoomIn && this.zoomInCount > 0) {
                    this.zoomInCount--;
                }
                if (zoomOut && this.zoomOutCount != zoomSteps.length - 1) {
                    this.zoomOutCount++;
                }
                if (!zoomOut && this.zoomOutCount > 0) {
                    this.zoomOutCount--;
                }
                if (panX && this.panXCount != zoomSteps.length - 1) {
                    this.panXCount++;
                }
                if (!panX && this.panXCount > 0) {
                    this.panXCount--;
                }
                if (panY && this.panYCount != zoomSteps.length - 1) {
                    this.panYCount++;
                }
                if (!panY && this.panYCount > 0) {
                    this.panYCount--;
                }
                short dx;
                short dy;
                synchronized (this.lock) {
                    dx = this.pendingDx;
                    dy = this.pendingDy;
                    this.pendingDy = (short) 0;
                    this.pendingDx = (short) 0;
                }
                this.viewX -= zoomSteps[this.zoomInCount] - zoomSteps[this.zoomOutCount] + dx;
                this.viewY -= panSteps[this.panXCount] - panSteps[this.panYCount] + dy;
            }
        } else {
            this.panYCount = 0;
            this.panXCount = 0;
            this.zoomOutCount = 0;
            this.zoomInCount = 0;
            int x1 = (this.battle.hoverPixelX - this.battle.hoverPixelY << 1) / 40 + ((this.battle.mapRows << 1) - 2);
            int y1 = (this.battle.hoverPixelX + this.battle.hoverPixelY << 1) / 40;
            if (this.viewSettled) {
                int a;
                int b;
                int w;
                int h;
                if (GameSettings.cornerMinimap) {
                    a = 10;
                    b = 25;
                    h = w = Math.min(screenWidth(), screenHeight()) / 5;
                } else {
                    b = 0;
                    a = 0;
                    w = 0;
                    h = 0;
                }
                moveCamera(w, x1, y1, h, a, b);
                this.viewSettled = this.viewWidth != w || this.viewHeight != h || this.viewX != x1 || this.viewY != y1
                        || this.offsetX != a || this.offsetY != b;
            } else {
                this.viewX = x1;
                this.viewY = y1;
            }
        }
        if (GameSettings.sfxOn) {
            return;
        }
        System.arraycopy(this.pixelBuffer, 0, this.displayBuffer, 0, this.displayBuffer.length);
        // Scroll a fading band down the minimap
        this.waveOffset += 3;
        if (this.waveOffset - 25 >= this.boardHeight) {
            this.waveOffset = 24;
        }
        int yOfs = this.waveOffset >= this.boardHeight ? this.waveOffset - this.boardHeight : this.waveOffset;
        for (int j = 0; j < 25; j++) {
            int xBase;
            if (this.waveOffset - j < this.boardHeight) {
                xBase = this.boardWidth * (this.waveOffset - j);
            } else {
                xBase = this.boardWidth * (this.waveOffset - j - this.boardHeight);
            }
            for (int i = 0; i < this.boardWidth; i++) {
                if ((this.displayBuffer[i + xBase] & ~0xffffff) != 0) {
                    this.displayBuffer[i + xBase] = (222 * (25 - j) + ((this.displayBuffer[i + xBase] & ~0xffffff) >>> 24) * j) / 25 << 24
                            | (47 * (25 - j) + (this.displayBuffer[i + xBase] >>> 16 & 0xff) * j) / 25 << 16
                            | (198 * (25 - j) + (this.displayBuffer[i + xBase] >>> 8 & 0xff) * j) / 25 << 8
                            | (23 * (25 - j) + (this.displayBuffer[i + xBase] & 0xff) * j) / 25;
                }
            }
        }
        int size = this.battle.allTiles.size();
        for (int j = 0; j < size; j++) {
            Building s = (Building) this.battle.allTiles.elementAt(j);
            if (s != null && s.displayType != null && !s.displayType.isDecoration && s.seen) {
                for (int cx = s.cellX - s.displayType.width + 1; cx <= s.cellX; cx++) {
                    for (int cy = s.cellY - s.displayType.height + 1; cy <= s.cellY; cy++) {
                        int depth = cx + cy << 1;
                        int fade;
                        if (yOfs < depth) {
                            fade = yOfs + (this.boardHeight - depth);
                        } else {
                            fade = yOfs - depth;
                        }
                        int xRow = (cx - cy << 1) + (cx + cy << 1) * this.boardWidth + (this.battle.mapRows << 1) - 2;
                        int color;
                        if (!s.isPendingReady() && !s.isNextReady()) {
                            color = ((222 * (this.boardHeight - fade) + ((this.displayBuffer[xRow + 1] & ~0xffffff) >>> 24) * fade) / this.boardHeight << 24)
                                    + ((51 * (this.boardHeight - fade) + (this.displayBuffer[xRow + 1] >>> 16 & 0xff) * fade) / this.boardHeight << 16)
                                    + ((221 * (this.boardHeight - fade) + (this.displayBuffer[xRow + 1] >>> 8 & 0xff) * fade) / this.boardHeight << 8)
                                    + (34 * (this.boardHeight - fade) + (this.displayBuffer[xRow + 1] & 0xff) * fade) / this.boardHeight;
                        } else {
                            color = ((222 * (this.boardHeight - fade) + ((this.displayBuffer[xRow + 1] & ~0xffffff) >>> 24) * fade) / this.boardHeight << 24)
                                    + ((255 * (this.boardHeight - fade) + (this.displayBuffer[xRow + 1] >>> 16 & 0xff) * fade) / this.boardHeight << 16)
                                    + ((30 * (this.boardHeight - fade) + (this.displayBuffer[xRow + 1] >>> 8 & 0xff) * fade) / this.boardHeight << 8)
                                    + (0 * (this.boardHeight - fade) + (this.displayBuffer[xRow + 1] & 0xff) * fade) / this.boardHeight;
                        }
                        this.displayBuffer[xRow + 1] = color;
                        this.displayBuffer[xRow + 2] = color;
                        this.displayBuffer[xRow + this.boardWidth] = color;
                        this.displayBuffer[xRow + this.boardWidth + 1] = color;
                        this.displayBuffer[xRow + this.boardWidth + 2] = color;
                        this.displayBuffer[xRow + this.boardWidth + 3] = color;
                        this.displayBuffer[xRow + (this.boardWidth << 1) + 1] = color;
                        this.displayBuffer[xRow + (this.boardWidth << 1) + 2] = color;
                    }
                }
            }
        }
        tintUnits(this.battle.placedUnits, yOfs, 34, 187, 221);
        tintUnits(this.battle.buildings, yOfs, 255, 30, 0);
        tintUnits(this.battle.spawnPoints, yOfs, 182, 182, 182);
    }

    private void tintUnits(Vector units, int yOfs, int r, int g, int b) {
        int size = units.size();
        for (int j = 0; j < size; j++) {
            BattleUnit u = (BattleUnit) units.elementAt(j);
            if (u != null && u.state != 5 && u.currentTile != null
                    && (u instanceof Commander || u.isDone || this.showAll)) {
                int xRow = u.tileX + u.tileY << 1;
                int i6;
                if (yOfs < xRow) {
                    i6 = yOfs + (this.boardHeight - xRow);
                } else {
                    i6 = yOfs - xRow;
                }
                int x1 = (u.tileX - u.tileY << 1) + (u.tileX + u.tileY << 1) * this.boardWidth + (this.battle.mapRows << 1) - 2;
                int tileColor;
                if (u instanceof Item && ((Item) u).kind == 32 && !((Item) u).revealed) {
                    tileColor = ((222 * (this.boardHeight - i6) + (this.displayBuffer[x1 + 1] >>> 24) * i6) / this.boardHeight << 24)
                            + ((182 * (this.boardHeight - i6) + (this.displayBuffer[x1 + 1] >> 16 & 0xff) * i6) / this.boardHeight << 16)
                            + ((182 * (this.boardHeight - i6) + (this.displayBuffer[x1 + 1] >> 8 & 0xff) * i6) / this.boardHeight << 8)
                            + (182 * (this.boardHeight - i6) + (this.displayBuffer[x1 + 1] & 0xff) * i6) / this.boardHeight;
                } else {
                    tileColor = ((222 * (this.boardHeight - i6) + (this.displayBuffer[x1 + 1] >>> 24) * i6) / this.boardHeight << 24)
                            + ((r * (this.boardHeight - i6) + (this.displayBuffer[x1 + 1] >> 16 & 0xff) * i6) / this.boardHeight << 16)
                            + ((g * (this.boardHeight - i6) + (this.displayBuffer[x1 + 1] >> 8 & 0xff) * i6) / this.boardHeight << 8)
                            + (b * (this.boardHeight - i6) + (this.displayBuffer[x1 + 1] & 0xff) * i6) / this.boardHeight;
                }
                this.displayBuffer[x1 + 1] = tileColor;
                this.displayBuffer[x1 + 2] = tileColor;
                this.displayBuffer[x1 + this.boardWidth] = tileColor;
                this.displayBuffer[x1 + this.boardWidth + 1] = tileColor;
                this.displayBuffer[x1 + this.boardWidth + 2] = tileColor;
                this.displayBuffer[x1 + this.boardWidth + 3] = tileColor;
                this.displayBuffer[x1 + (this.boardWidth << 1) + 1] = tileColor;
                this.displayBuffer[x1 + (this.boardWidth << 1) + 2] = tileColor;
            }
        }
    }

    private void moveCamera(int targetWidth, int targetX, int targetY, int targetHeight, int targetOffsetX, int targetOffsetY) {
        if (this.viewWidth < targetWidth) {
            if (this.viewWidth + 1 == targetWidth) {
                this.viewWidth++;
            } else {
                this.viewWidth += (targetWidth - this.viewWidth) >> 1;
            }
        } else if (this.viewWidth > targetWidth) {
            if (this.viewWidth - 1 == targetWidth) {
                this.viewWidth--;
            } else {
                this.viewWidth -= (this.viewWidth - targetWidth) >> 1;
            }
        }
        if (this.viewHeight < targetHeight) {
            if (this.viewHeight + 1 == targetHeight) {
                this.viewHeight++;
            } else {
                this.viewHeight += (targetHeight - this.viewHeight) >> 1;
            }
        } else if (this.viewHeight > targetHeight) {
            if (this.viewHeight - 1 == targetHeight) {
                this.viewHeight--;
            } else {
                this.viewHeight -= (this.viewHeight - targetHeight) >> 1;
            }
        }
        if (this.viewX < targetX) {
            if (this.viewX + 1 == targetX) {
                this.viewX++;
            } else {
                this.viewX += (targetX - this.viewX) >> 1;
            }
        } else if (this.viewX > targetX) {
            if (this.viewX - 1 == targetX) {
                this.viewX--;
            } else {
                this.viewX -= (this.viewX - targetX) >> 1;
            }
        }
        if (this.viewY < targetY) {
            if (this.viewY + 1 == targetY) {
                this.viewY++;
            } else {
                this.viewY += (targetY - this.viewY) >> 1;
            }
        } else if (this.viewY > targetY) {
            if (this.viewY - 1 == targetY) {
                this.viewY--;
            } else {
                this.viewY -= (this.viewY - targetY) >> 1;
            }
        }
        if (this.offsetX < targetOffsetX) {
            if (this.offsetX + 1 == targetOffsetX) {
                this.offsetX++;
            } else {
                this.offsetX += (targetOffsetX - this.offsetX) >> 1;
            }
        } else if (this.offsetX > targetOffsetX) {
            if (this.offsetX - 1 == targetOffsetX) {
                this.offsetX--;
            } else {
                this.offsetX -= (this.offsetX - targetOffsetX) >> 1;
            }
        }
        if (this.offsetY < targetOffsetY) {
            if (this.offsetY + 1 == targetOffsetY) {
                this.offsetY++;
            } else {
                this.offsetY += (targetOffsetY - this.offsetY) >> 1;
            }
        } else if (this.offsetY > targetOffsetY) {
            if (this.offsetY - 1 == targetOffsetY) {
                this.offsetY--;
            } else {
                this.offsetY -= (this.offsetY - targetOffsetY) >> 1;
            }
        }
    }

    public static void resumeBattle() {
        if (instance.mode == 3) {
            instance.viewSettled = true;
            instance.showAll = false;
            active = true;
        }
        instance.mode = (byte) 0;
    }

    public static Piece createMarker(char k) {
        return new Piece(k, (byte) 1, (byte) 0, 1, null, null, null, 0, 0);
    }

    public static char[] loadSortedChars() {
        boolean sorted = true;
        while (sorted) {
            sorted = false;
            for (int i = 0; i < Midlet.lookupTable.length - 1; i++) {
                if (Midlet.lookupTable[i] > Midlet.lookupTable[i + 1]) {
                    int temp = Midlet.lookupTable[i];
                    Midlet.lookupTable[i] = Midlet.lookupTable[i + 1];
                    Midlet.lookupTable[i + 1] = temp;
                    sorted = true;
                }
            }
        }
        char[] result = new char[Midlet.lookupTable.length];
        for (int i2 = 0; i2 < Midlet.lookupTable.length; i2++) {
            result[i2] = (char) (Midlet.lookupTable[i2] >> (i2 << 1));
        }
        return result;
    }

    public final void startTransition() {
        this.uiPhase = (byte) 1;
    }

    protected final boolean onMenuKey(short keyCode, int keyPress) {
        switch (keyPress) {
            case 1:
            case 4096:
                switch (keyCode) {
                    case 8:
                        GameCanvas.instance.musicPlayer.play();
                        break;
                    case 17:
                        if ((this.kind & 0xffff) == 1 && this.kindCode == 0) {
                            switchTo(new SplashScreen(true));
                            break;
                        }
                        switchTo(new ContractScreen());
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return super.onMenuKey(keyCode, keyPress);
    }

    protected final void onDragStart() {
        super.onDragStart();
        this.lastTouchX = (short) GameCanvas.instance.pointerX;
        this.lastTouchY = (short) GameCanvas.instance.pointerY;
    }

    protected final void onPointerDragged(int dragX, int dragY, int originX, int originY) {
        if (this.battle == null || this.touchQueue == null || this.uiPhase != 0) {
            super.onPointerDragged(dragX, dragY, originX, originY);
            return;
        }
        synchronized (this.lock) {
            this.pendingDx = (short) (this.pendingDx + (dragX - this.lastTouchX));
            this.pendingDy = (short) (this.pendingDy + (dragY - this.lastTouchY));
            this.lastTouchX = (short) dragX;
            this.lastTouchY = (short) dragY;
        }
    }

    protected final void onPointerPressed(int x, int y) {
        if (y <= screenHeight() - 30 && this.battle != null && this.touchQueue != null && (active || (this.mode == 3 && this.viewSettled)) && this.uiPhase == 0) {
            if (this.queueCount < 10) {
                this.touchQueue[this.queueTail++] = (short) x;
                this.touchQueue[this.queueTail++] = (short) y;
                this.queueCount++;
                if (this.queueTail == 20) {
                    this.queueTail = (byte) 0;
                }
            }
        } else {
            super.onPointerPressed(x, y);
        }
    }

    private boolean processTouchQueue() {
        if (this.queueCount <= 0) {
            return false;
        }
        short x = this.touchQueue[this.queueHead++];
        short y = this.touchQueue[this.queueHead++];
        this.queueCount--;
        if (this.queueHead == 20) {
            this.queueHead = (byte) 0;
        }
        if (this.battle == null) {
            return false;
        }
        if (this.mode == 3) {
            resumeBattle();
            return true;
        }
        if (this.showBoard && GameSettings.cornerMinimap && x >= this.offsetX && x <= this.viewWidth + this.offsetX && y >= this.offsetY && y <= this.offsetY + this.viewHeight) {
            this.mode = (byte) 3;
            this.viewSettled = false;
            active = false;
            return true;
        }
        if (this.showButtons) {
            for (int i = 0; i < 4; i++) {
                if (x >= this.buttonLayout[0][i << 1] && x <= this.buttonLayout[0][i << 1] + 32 && y >= this.buttonLayout[0][(i << 1) + 1] && y <= this.buttonLayout[0][(i << 1) + 1] + 32) {
                    if (this.buttonLayout[2][i] != 0) {
                        switch (i) {
                            case 0:
                                if (this.mode == 0) {
                                    this.mode = (byte) 1;
                                    break;
                                }
                                this.mode = (byte) 0;
                                break;
                            case 1:
                                if (this.mode == 0) {
                                    this.mode = (byte) 5;
                                    break;
                                }
                                this.mode = (byte) 0;
                                break;
                            case 2:
                                cycleTarget();
                                break;
                            case 3:
                                selectNextUnit();
                                break;
                            default:
                                break;
                        }
                    }
                    return true;
                }
            }
        }
        this.battle.handleTap(x, y, this.mode);
        return true;
    }

    public final void enablePointer() {
        this.iconImages = ImageCache.instance.getArrowImages();
        this.iconRegions = ImageCache.instance.getBadgeImages();
        this.buttonLayout = new int[3][];
        this.buttonLayout[0] = new int[8];
        for (int i = 0; i < 2; i++) {
            this.buttonLayout[0][i << 1] = 5;
            this.buttonLayout[0][(i << 1) + 1] = screenHeight() - 5 - this.rowHeight - 40 * (i + 1);
        }
        for (int i2 = 2; i2 < 4; i2++) {
            this.buttonLayout[0][i2 << 1] = screenWidth() - 5 - 32;
            this.buttonLayout[0][(i2 << 1) + 1] = screenHeight() - 5 - this.rowHeight - 40 * (i2 - 1);
        }
        this.buttonLayout[1] = new int[]{4, 9, 8, 10};
        this.buttonLayout[2] = new int[]{1, 1, 1, 1};
    }
}
