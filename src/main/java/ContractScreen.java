import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class ContractScreen extends BaseScreen implements NetworkCallback {
	Group sceneGroup;
	private Mesh skyMesh;
	private Sprite3D sunSprite;
	private Sprite3D clockSprite;
	private Transform skyTransform;
	private Transform lightTransform;
	private Light sceneLight;
	private Image digitsImage;
	private Image2D iconImage2D;
	private Graphics3D graphics3D;
	private Transform sceneTransform;
	private float zoomScale;
	public static Transform tempTransform;
	private static Transform nodeTransform;
	private static float[] matrixBuffer;
	static int[] intBuffer;
	private int currentYaw, displayYaw, yawVelocity;
	private int currentPitch, displayPitch, pitchVelocity;
	public ShapeNode pendingNode;
	private ShapeNode selectedNode;
	Vector nodes;
	private Vector messageQueue, deferredCommands;
	private int maxStep = 10, zoomSpeed, zoomTarget = 90, zoomCurrent = 70, cropWidth, cropHeight;
	private int[] buttonLayout, frameCounters;
	private int[] menuOrder = {7, 0, 1, 6, -1, 2, 5, 4, 3, 8, 10, 9};
	private int phaseTimer, widthAvailable, heightAvailable, buttonSize, digitHeight, targetState;
	private int mode;
	private byte pendingAction = -1, savedSpeed, phase = 0, blinkCounter = -1;
	public byte stateId;
	private boolean cameraMoving, nightMode, sceneDirty;
	private Image[] buttonImages;
	private Image buttonStrip;
	static Image sceneImage;
	public static ContractScreen instance;
	private EventNode[] menuItems;
	private String[] menuLabels;
	private short flagBits = 0, frameKey;
	private Vector initData;
	private String pendingText;
	private char pendingChar;
	private Vector pendingContracts;
	private int savedPitch, savedYaw;
	private int spiteFrame, animTick, selectedIndex = -1;
	static int nodeElevation, nodeAzimuth;
	private int spriteFrameWidth;

	public ContractScreen() {
		instance = this;
		stateId = 5;
	}

	public ContractScreen(Vector data) {
		this();
		initData = data;
	}

	public final void enter() {
		byte[] record;
		if (stateId == 5 && (record = Midlet.stats.load((byte) 1)) != null) {
			if (initData == null) {
				ByteArrayInputStream bais = null;
				DataInputStream dis = null;
				try {
					bais = new ByteArrayInputStream(record);
					dis = new DataInputStream(bais);
					Integer typeCode = new Integer(dis.readInt());
					Object subType;
					if (dis.readBoolean()) {
						int[] ints;
						subType = ints = new int[dis.readInt()];
						for (int i = 0; i < ints.length; i++) {
							ints[i] = dis.readInt();
						}
					} else {
						subType = new Byte(dis.readByte());
					}

					byte targetCount = dis.readByte();
					Vector targets = new Vector(targetCount);
					for (int i = 0; i < targetCount; i++) {
						Commander target = new Commander();
						targets.addElement(target);
						target.load(dis);
					}

					byte commandCount = dis.readByte();
					Vector commands = new Vector(commandCount);
					for (int i = 0; i < commandCount; i++) {
						commands.addElement(new Character(dis.readChar()));
					}

					Character command = new Character(dis.readChar());
					Byte mode = new Byte(dis.readByte());
					Byte phase = new Byte(dis.readByte());
					Integer uniqueId = new Integer(dis.readInt());
					Boolean flags = new Boolean(dis.readBoolean());
					Byte direction = new Byte(dis.readByte());

					Vector data = new Vector();
					data.addElement(typeCode);
					data.addElement(subType);
					data.addElement(targets);
					data.addElement(commands);
					data.addElement(command);
					data.addElement(mode);
					data.addElement(phase);
					data.addElement(uniqueId);
					data.addElement(flags);
					data.addElement(direction);
					open(new BattleScreen(data));
					return;
				} catch (IOException e) {
				} finally {
					if (dis != null) {
						try {
							dis.close();
						} catch (IOException e) {
						}
					}
					if (bais != null) {
						try {
							bais.close();
						} catch (IOException e) {
						}
					}
				}
			} else {
				Midlet.stats.remove(1);
			}
		}
		if (graphics3D == null) {
			graphics3D = Graphics3D.getInstance();
			buildScene();
			matrixBuffer = new float[16];
			intBuffer = new int[1];
			tempTransform = new Transform();
			nodeTransform = new Transform();
			if (GameCanvas.pointerUsed) {
				enablePointer();
			}
		}
		ImageCache.initInstance();
		Strings.loadSet(259);
		GameState.init();
		nodes = GameState.instance.scheduledEvents;
		loadState();
		Config.interval = 15;
		prepareLayout();
		targetState = 4;
		pendingChar = '\uffff';
		if (initData != null) {
			ShapeNode pendingNode = null;
			if (selectedIndex != -1) {
				pendingNode = (ShapeNode) nodes.elementAt(selectedIndex);
				pendingNode.timestamp = -1L;
			}
			for (int i = 0; i < 2; i++) {
				GameState.instance.advanceMinutes(1440);
			}
			if (pendingNode != null) {
				onCommandData((byte) 20, pendingNode);
			}
			Boolean solved = (Boolean) initData.elementAt(0);
			boolean wasSolved = true;
			if (solved != null) {
				wasSolved = solved.booleanValue();
				adjustBalance(!wasSolved ? 1 : -1);
				int rawType = ((Integer) initData.elementAt(2)).intValue();
				if ((rawType & 0xFFFF) != 1 || (rawType >>> 16) != 0) {
					GameStats.onEvent((byte) 3, new Boolean(wasSolved));
				}
			}
			Vector timedCommands = GameStats.collectTierEvents();
			onCommandData((byte) 29, timedCommands);
			Vector sceneItems = (Vector) initData.elementAt(1);
			int bonusDelta = 0;
			if (sceneItems != null && !sceneItems.isEmpty()) {
				int count = sceneItems.size();
				for (int i = 0; i < count; i++) {
					Piece sceneItem = (Piece) sceneItems.elementAt(i);
					GameState.instance.onCommandData((byte) 3, sceneItem);
					switch (sceneItem.symbol) {
						case '/':
							bonusDelta = bonusDelta + sceneItem.value * 3;
							break;
						case '1':
							bonusDelta = bonusDelta + sceneItem.value;
							break;
						default:
							break;
					}
				}
			}
			int threshold = ((Integer) initData.elementAt(5)).intValue();
			GameState.instance.money.value = GameState.instance.money.threshold = threshold;
			char[] pos = (char[]) initData.elementAt(4);
			int rawType = ((Integer) initData.elementAt(2)).intValue();
			int resourceDelta = 0;
			switch (rawType & 65535) {
				case 1:
					switch (rawType >> 16) {
						case 0:
						case 10:
						case 11:
							resourceDelta = 50000;
							break;
						case 1:
							resourceDelta = 80000;
							GameState.instance.flags = 0;
							break;
						case 2:
							resourceDelta = 120000;
							GameState.instance.flags = 26;
							GameState.instance.level = 23;
							break;
						case 3:
							resourceDelta = 150000;
							GameState.instance.flags = 28;
							GameState.instance.level = 23;
							break;
						case 4:
							resourceDelta = 150000;
							GameState.instance.flags = 60;
							GameState.instance.level = 31;
							pendingAction = 0;
							break;
						case 5:
							resourceDelta = 200000;
							GameState.instance.flags = 60;
							GameState.instance.level = 31;
							break;
						case 6:
							resourceDelta = 0;
							GameState.instance.flags &= ~1;
							break;
						default:
							break;
					}
					pendingChar = GameState.getCharForType((byte) (rawType >> 16));
					GameState.instance.onCommand((byte) 9);
					break;
				case 2:
					resourceDelta = 50000;
					break;
				case 4:
					resourceDelta = 50000;
					break;
				case 8:
					resourceDelta = 70000;
					break;
				case 16:
					resourceDelta = 100000;
					break;
				case 32:
					resourceDelta = 120000;
					break;
				default:
					break;
			}
			onCommand((byte) 17);
			char c0 = pos[0];
			char c1 = pos[1];
			int bonusDeltaLocal = pos[2] - pos[3];
			GameStats.onEvent((byte) 0, new Character(c1));
			StringBuffer report = new StringBuffer();
			report.append(Strings.label('\u0097')).append(resourceDelta).append('$').append('\r');
			if (wasSolved) {
				if (bonusDelta > 0) {
					int bonusGain = bonusDelta * 10000;
					if (bonusGain > 60000) {
						bonusGain = 60000;
					}
					report.append(Strings.label('\u009d')).append('+').append(bonusGain).append('$').append('\r');
					resourceDelta += bonusGain;
				}
				switch (rawType & 65535) {
					case 4:
						report.append(Strings.label('\u009e')).append('+').append(bonusDeltaLocal * 10000).append('$').append('\r');
						resourceDelta += bonusDeltaLocal * 10000;
						break;
					default:
						break;
				}
			}
			report.append('\r');
			report.append(Strings.label('\u0098')).append((int) c0).append('\r');
			report.append(Strings.label('\u0099')).append((int) c1).append('\r');
			if (wasSolved) {
				switch (rawType & 65535) {
					case 4:
						report.append(Strings.label('\u009a')).append(bonusDeltaLocal).append('\r');
						break;
					default:
						break;
				}
			}
			report.append('\r');
			if (wasSolved) {
				GameState.instance.applyResource(GameState.instance.money, resourceDelta);
			}
			if (pendingAction != -1) {
				pendingAction++;
				switch (GameState.instance.cycleIndex) {
					case 2:
						if (pendingAction >= 0 && ItemRegistry.instance.getItem('\u0018').threshold == -1) {
							pendingAction = -1;
							short currentFlags = GameState.instance.flags;
							GameState.instance.flags = 1;
							GameState.instance.spawnSprite();
							GameState.instance.flags = currentFlags;
						}
						break;
					case 3:
						if (pendingAction >= 0 && ItemRegistry.instance.getItem('#').threshold == -1) {
							pendingAction = -1;
							short currentFlags = GameState.instance.flags;
							GameState.instance.flags = 1;
							GameState.instance.spawnSprite();
							GameState.instance.flags = currentFlags;
						}
						break;
					case 4:
						if (pendingAction == 1) {
							pendingText = "";
							pendingChar = '\u001b';
						} else if (pendingAction >= 3 && ItemRegistry.instance.getItem('\u0005').threshold == -1) {
							pendingAction = -1;
							short currentFlags = GameState.instance.flags;
							GameState.instance.flags = 1;
							GameState.instance.spawnSprite();
							GameState.instance.flags = currentFlags;
						}
						break;
					case 5:
						if (pendingAction == 3) {
							pendingText = "";
							pendingChar = '\u001e';
						} else if (pendingAction >= 6) {
							pendingAction = -1;
							short currentFlags = GameState.instance.flags;
							GameState.instance.flags = 1;
							GameState.instance.spawnSprite();
							GameState.instance.flags = currentFlags;
						}
						break;
					default:
						break;
				}
			}
			Vector equipmentExps = (Vector) initData.elementAt(3);
			int expCount = equipmentExps.size();
			if (expCount > 0) {
				report.append(Strings.label('\u009b')).append('\r');
			}
			for (int i = 0; i < expCount; i++) {
				Commander exp = (Commander) equipmentExps.elementAt(i);
				Equipment eq;
				if ((eq = (Equipment) ItemRegistry.instance.getItem(exp.symbol)) == null) {
					eq = new Equipment(exp.symbol);
					eq.stats = exp;
					eq.label = exp.label;
					eq.index = exp.extraData;
					GameState.instance.onCommandData((byte) 11, eq);
				}
				if (exp.movePoints <= 0) {
					GameState.instance.ownedItems.removeElement(eq);
					GameState.instance.onCommandData((byte) 6, eq);
					report.append('\u03BB').append(' ').append(eq.label).append(' ').append(0).append(Strings.label('\u009c')).append('\r');
				} else if (exp.level < 15) {
					int nextExp = eq.stats.nextExp;
					if (exp.reserve >= nextExp) {
						if (pendingContracts == null) {
							pendingContracts = new Vector();
						}
						pendingContracts.addElement(eq);
						report.append('\u03BC');
					} else {
						report.append('\u03BA');
					}
					int expDelta = exp.reserve - eq.stats.reserve;
					report.append(' ').append(eq.label).append(' ').append(expDelta).append(Strings.label('\u009c')).append('\r');
					eq.stats.reserve = exp.reserve;
				} else {
					int expDelta = exp.reserve - eq.stats.reserve;
					report.append('\u03BA').append(' ').append(eq.label).append(' ').append(expDelta).append(Strings.label('\u009c')).append('\r');
				}
			}
			pendingText = report.toString();
			initData = null;
			switch (rawType & 65535) {
				case 1:
					switch (rawType >> 16) {
						case 0:
							pendingText = "";
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
			saveState();
		} else {
			Vector timedCommands = GameStats.collectTierEvents();
			onCommandData((byte) 29, timedCommands);
			switch (phase) {
				case 4:
					phaseTimer = 1;
					break;
				default:
					break;
			}
		}
		selectedIndex = -1;
	}

	protected final void layout() {
		super.layout();
		if (graphics3D == null) {
			return;
		}
		widthAvailable = screenWidth();
		heightAvailable = screenHeight();
		backImage = Image.createImage(widthAvailable, heightAvailable);
		backGraphics = backImage.getGraphics();
		Camera camera = new Camera();
		camera.setPerspective(30.0F, (float) widthAvailable / (float) heightAvailable, 3.0F, 20.0F);
		Transform transform = new Transform();
		transform.postTranslate(0.0F, 0.0F, 10.0F);
		camera.setTransform(transform);
		graphics3D.setCamera(camera, transform);
	}

	protected final void activate() {
		super.activate();
		if (GameState.instance != null) {
			GameState.instance.setTickRate(GameState.instance.tickInterval);
		}
		switch (phase) {
			case 2:
				phase = 0;
				onCommandData((byte) 11, new Character('\u000e'));
				return;
			case 4:
				phaseTimer = 1;
				break;
			default:
				break;
		}
	}

	protected final void dispose() {
		skyMesh = null;
		sceneGroup = null;
		sunSprite = null;
		skyTransform = null;
		clockSprite = null;
		sceneImage = null;
		sceneTransform = null;
		sceneLight = null;
		lightTransform = null;
		if (graphics3D != null) {
			graphics3D.resetLights();
			graphics3D.setCamera(null, null);
			graphics3D = null;
		}
		backGraphics = null;
		tempTransform = null;
		nodeTransform = null;
		matrixBuffer = null;
		backImage = null;
		intBuffer = null;
		nodes = null;
		selectedNode = null;
		instance = null;
		pendingContracts = null;
		ImageCache.instance = null;
		Strings.clear();
		if (GameState.instance != null) {
			GameState state = GameState.instance;
			GameState.instance = null;
			state.calendar = null;
			state.date = null;
			ItemRegistry registry = ItemRegistry.instance;
			registry.slots = null;
			registry.items = null;
			ItemRegistry.instance = null;
			state.resourceTable = null;
			state.queues.removeAllElements();
			state.queues = null;
			state.scheduledEvents = null;
			state.ownedItems = null;
			state.archivedItems = null;
		}
		super.dispose();
	}

	private void buildScene() {
		sceneTransform = new Transform();
		Group group = new Group();
		Transform t = new Transform();
		int tiltDegrees = 0;
		int quadSegment = 0;
		Image mainTile = ResourceLoader.loadImage(16);
		sceneImage = ResourceLoader.loadImage(22);
		Vector vectorData = buildRingVertices();
		for (int i = 0; i < 8; i++) {
			if (i == 4) {
				mainTile = ResourceLoader.loadImage(17);
				tiltDegrees = 1;
				quadSegment = 0;
			}
			Mesh ring = new Mesh((VertexBuffer) vectorData.elementAt(0), (TriangleStripArray) vectorData.elementAt(1), new Appearance());
			try {
				Image faceFrame = Image.createImage(mainTile, (i < 4 ? i % 4 : (8 - i + 1) % 4) * (mainTile.getWidth() >> 2), 0, mainTile.getWidth() >> 2, mainTile.getHeight(), i < 4 ? 0 : 3);
				Texture2D faceTexture = new Texture2D(toImage2D(faceFrame, 99));
				ring.getAppearance(0).setTexture(0, faceTexture);
			} catch (Exception e) {
			}
			if (GameSettings.lighting) {
				Material material = new Material();
				material.setColor(4096, 5263440);
				ring.getAppearance(0).setMaterial(material);
			}
			t.setIdentity();
			t.postRotate(tiltDegrees * 180, 0.0F, 0.0F, 1.0F);
			t.postRotate(quadSegment * 90, 0.0F, 1.0F, 0.0F);
			ring.setTransform(t);
			group.addChild(ring);
			quadSegment++;
		}
		if (GameSettings.skyEnabled) {
			skyMesh = buildSphereMesh();
			try {
				Image2D image2D0 = (Image2D) Loader.load(ResourceLoader.readBytes(0), 0)[0];
				Texture2D texture2D = new Texture2D(image2D0);
				skyMesh.getAppearance(0).setTexture(0, texture2D);
			} catch (Exception ex) {
			}
		}
		sceneGroup = new Group();
		sceneGroup.addChild(group);
		if (GameSettings.lighting && sceneLight == null) {
			graphics3D.resetLights();
			sceneLight = new Light();
			sceneLight.setMode(129);
			sceneLight.setIntensity(3.0F);
			lightTransform = new Transform();
			graphics3D.addLight(sceneLight, lightTransform);
			try {
				Image2D image2D0 = (Image2D) Loader.load(ResourceLoader.readBytes(23), 0)[0];
				Appearance appearance = new Appearance();
				CompositingMode compositing = new CompositingMode();
				compositing.setBlending(65);
				compositing.setDepthTestEnable(false);
				compositing.setDepthWriteEnable(false);
				appearance.setCompositingMode(compositing);
				sunSprite = new Sprite3D(false, image2D0, appearance);
			} catch (Exception ex) {
			}
		}
		skyTransform = new Transform();
		digitsImage = ResourceLoader.loadImage(1286);
		digitHeight = digitsImage.getHeight();
	}

	private static Image2D toImage2D(Image image, int format) {
		return new Image2D(format, image);
	}

	public final Sprite3D getSprite(int type) {
		Image2D image2D;
		switch (type) {
			case 1:
			case 2:
			case 4: {
				mode = type;
				if (clockSprite == null) {
					Image clockImage = ResourceLoader.loadImage(14);
					int w = clockImage.getWidth();
					int h = clockImage.getHeight();
					Image[] tinted = new Image[3];
					tinted[0] = Midlet.offsetAlpha(clockImage, 12720152);
					tinted[1] = Midlet.offsetAlpha(clockImage, 15512584);
					tinted[2] = Midlet.offsetAlpha(clockImage, 7697781);
					int[] rgb = new int[w * 3 * h];
					tinted[0].getRGB(rgb, 0, w, 0, 0, w, h);
					tinted[1].getRGB(rgb, w * h, w, 0, 0, w, h);
					tinted[2].getRGB(rgb, (w << 1) * h, w, 0, 0, w, h);
					Image image = Image.createRGBImage(rgb, w, h * 3, true);
					image2D = toImage2D(image, 100);
					cropWidth = w / 6;
					cropHeight = h;
				} else {
					int row = 0;
					switch (type) {
						case 1:
							row = 0;
							break;
						case 2:
							row = 1;
							break;
						case 4:
							row = 2;
							break;
					}
					clockSprite.setCrop(spiteFrame * cropWidth, row * cropHeight, cropWidth, cropHeight);
					return clockSprite;
				}
				break;
			}
			case 8:
			case 16:
			case 32:
			case 64:
			case 128:
				if (iconImage2D == null) {
					Image iconsImage = ResourceLoader.loadImage(1287);
					iconImage2D = toImage2D(iconsImage, 100);
					spriteFrameWidth = iconsImage.getWidth() / 3;
				}
				image2D = iconImage2D;
				break;
			default:
				return null;
		}
		if (image2D == null) {
			return null;
		}
		CompositingMode compositing = new CompositingMode();
		compositing.setBlending(64);
		compositing.setDepthTestEnable(false);
		compositing.setDepthWriteEnable(false);
		Appearance appearance = new Appearance();
		appearance.setCompositingMode(compositing);
		Sprite3D sprite3D = new Sprite3D(false, image2D, appearance);
		switch (type) {
			case 1:
			case 2:
			case 4: {
				int row = 0;
				switch (type) {
					case 1:
						row = 0;
						break;
					case 2:
						row = 1;
						break;
					case 4:
						row = 2;
						break;
				}
				sprite3D.setCrop(spiteFrame * cropWidth, row * cropHeight, cropWidth, cropHeight);
				clockSprite = sprite3D;
				break;
			}
			case 8:
			case 16:
			case 32:
			case 64: {
				int col = nightMode ? 2 : 0;
				sprite3D.setCrop(col * spriteFrameWidth, 0, spriteFrameWidth, spriteFrameWidth);
				break;
			}
			case 128: {
				int col = 1;
				sprite3D.setCrop(col * spriteFrameWidth, 0, spriteFrameWidth, spriteFrameWidth);
				break;
			}
		}
		sprite3D.setUserID(type);
		return sprite3D;
	}

	private void setSelectedNode(ShapeNode node) {
		if (selectedNode != null) {
			while (selectedNode.getChildCount() > 1) {
				selectedNode.removeChild(selectedNode.getChild(1));
			}
		}
		selectedNode = node;
		if (selectedNode != null) {
			int spriteType;
			switch (selectedNode.getUserID()) {
				case 128:
					spriteType = 2;
					break;
				default:
					if (!nightMode) {
						spriteType = 1;
					} else {
						spriteType = 4;
					}
					break;
			}
			clockSprite = getSprite(spriteType);
			if (clockSprite != null) {
				selectedNode.addChild(clockSprite);
			}
		}
	}

	public final void paint(Graphics g) {
		synchronized (backGraphics) {
			g.drawImage(backImage, 0, 0, 0);
		}
	}

	public final boolean handleKey(int keyCode) {
		switch (keyCode) {
			case 1:
				if (selectedNode != null && selectedNode.isRenderingEnabled()) {
					switch (selectedNode.location) {
						case 0:
						case 1:
							break;
						default:
							if (nightMode) {
								onCommandData((byte) 11, new Character('\b'));
								return true;
							}
							break;
					}
					pendingNode = selectedNode;
					MessageCommand messageCommand = new MessageCommand(selectedNode.id);
					messageCommand.source = 1;
					GameCanvas.instance.showScreen(messageCommand);
					render();
				}
				return true;
			case 512:
				onCommand((byte) 25);
				return true;
			case 1024:
				onCommand((byte) 24);
				return true;
			case 2048:
				onCommand((byte) 28);
				return false;
			case 4096: {
				if (targetState == -1) {
					return true;
				}
				pendingNode = null;
				CommandMenu menu = new CommandMenu();
				if (menuItems == null) {
					menuItems = new EventNode[13];
					EventNode node = new EventNode(this, (byte) 1);
					if ((flagBits & 1) == 0) {
						node.next = new EventNode(this, (byte) 11, new Character('\u0000'));
					}
					menuItems[1] = node;
					node = new EventNode(this, (byte) 2);
					if ((flagBits & 32) == 0) {
						node.next = new EventNode(this, (byte) 11, new Character('\u0005'));
					}
					menuItems[3] = node;
					node = new EventNode(this, (byte) 23);
					if ((flagBits & 16) == 0) {
						node.next = new EventNode(this, (byte) 11, new Character('\u0004'));
					}
					menuItems[4] = node;
					node = new EventNode(this, (byte) 7);
					if ((flagBits & 64) == 0) {
						node.next = new EventNode(this, (byte) 11, new Character('\u0006'));
					}
					menuItems[6] = node;
					node = new EventNode(this, (byte) 21);
					if ((flagBits & 2) == 0) {
						node.next = new EventNode(this, (byte) 11, new Character('\u0001'));
					}
					menuItems[7] = node;
					node = new EventNode(this, (byte) 22);
					if ((flagBits & 4) == 0) {
						node.next = new EventNode(this, (byte) 11, new Character('\u0002'));
					}
					menuItems[8] = node;
					node = new EventNode(this, (byte) 24);
					node.next = new EventNode(GameCanvas.instance, (byte) 0);
					menuItems[10] = node;
					node = new EventNode(this, (byte) 25);
					node.next = new EventNode(GameCanvas.instance, (byte) 0);
					menuItems[11] = node;
					node = new EventNode(this, (byte) 28);
					node.next = new EventNode(GameCanvas.instance, (byte) 0);
					menuItems[12] = node;
					menuLabels = new String[]{
						Strings.label('['), Strings.label('f'), Strings.label('\u0081'), Strings.label('i'), null,
						Strings.label('g'), Strings.label('j'), Strings.label('k'), Strings.label('m'), Strings.label('n'), Strings.label('o'), Strings.label('o')
					};
				}
				try {
					if ((flagBits & 256) != 0) {
						EventNode node = new EventNode(this, GameSettings.profileName);
						if ((flagBits & 128) == 0) {
							node.next = new EventNode(this, (byte) 11, new Character('\u0017'));
						}
						menuItems[2] = node;
					}
				} catch (Exception e) {
				}
				Piece piece;
				if ((piece = ItemRegistry.instance.getItem('\n')) != null && piece.value > 0) {
					EventNode node = new EventNode(this, (byte) 19);
					menuItems[9] = node;
					if ((flagBits & 8) == 0) {
						node.next = new EventNode(this, (byte) 11, new Character('\u0003'));
					}
				}
				if (GameState.instance.tickInterval == 0) {
					menuOrder[10] = 10;
				} else {
					menuOrder[10] = 11;
				}
				menu.setup(menuItems, ImageCache.instance.getMarkImages(), menuOrder, menuLabels);
				GameCanvas.instance.showScreen(menu);
				render();
				return true;
			}
			default:
				return super.handleKey(keyCode);
		}
	}

	private void selectNode(ShapeNode node, boolean flag) {
		cameraMoving = true;
		if (flag) {
			GameState.instance.setTickRate((byte) 0);
		}
		setSelectedNode(node);
		computeAngles((Group) node);
		currentYaw = -nodeAzimuth;
		if (currentYaw < -180) {
			currentYaw += 360;
		} else if (currentYaw > 180) {
			currentYaw -= 360;
		}
		int value = Math.abs(currentYaw - displayYaw);
		if (value > 180) {
			value = 360 - value;
			displayYaw = currentYaw < displayYaw ? currentYaw - value : currentYaw + value;
		}
		currentPitch = nodeElevation - 180;
		if (currentPitch > 90) {
			currentPitch = 180 - currentPitch;
		} else if (currentPitch < -90) {
			currentPitch = -180 - currentPitch;
		}
	}

	public final void update() {
		GameState state = GameState.instance;
		if (state.tickInterval != 0) {
			boolean needsMinuteTick = false;
			long currentTime;
			if ((currentTime = System.currentTimeMillis()) >= state.updateMillis) {
				state.updateMillis += (long) state.tickCycle;
				needsMinuteTick = true;
			}
			state.second = (int) (currentTime - (state.updateMillis - state.tickCycle)) * 60 / state.tickCycle;
			if (needsMinuteTick) {
				state.advanceMinutes(1);
			}
		}
		if (needsLayout) {
			layout();
			needsLayout = false;
			if (pendingText != null) {
				savedSpeed = GameState.instance.tickInterval;
				GameState.instance.setTickRate((byte) 0);
				if (pendingText.equals("")) {
					onCommand((byte) 18);
				} else {
					showDialog(pendingText, (byte) -2);
				}
				pendingText = null;
			}
		}
		if (phaseTimer > 0) {
			phaseTimer--;
			if (phaseTimer == 0) {
				switch (phase) {
					case 3:
						GameState.instance.flags |= 1;
						GameState.instance.cycleIndex = (byte) Midlet.randomInt(10, 11);
						GameState.instance.spawnSprite();
						onCommandData((byte) 11, new Character('\u000f'));
						phase = 0;
						break;
					case 4:
						onCommandData((byte) 11, new Character('\u0013'));
						break;
					case 5:
						onCommandData((byte) 11, new Character('\u000b'));
						phase = 0;
						break;
				}
			}
		}
		if (blinkCounter != -1) {
			blinkCounter++;
			if (blinkCounter == 32) {
				blinkCounter = 0;
			}
		}
		if ((keys & 64) != 0) {
			if (zoomTarget > 0) {
				zoomTarget -= 5;
				if (zoomTarget < zoomCurrent - 5) {
					zoomTarget = zoomCurrent - 5;
				}
				if (zoomTarget < 0) {
					zoomTarget = 0;
				}
				updateSpeed();
			}
		} else if ((keys & 32) != 0 && zoomTarget < 100) {
			zoomTarget += 5;
			if (zoomTarget > zoomCurrent + 5) {
				zoomTarget = zoomCurrent + 5;
			}
			if (zoomTarget > 100) {
				zoomTarget = 100;
			}
			updateSpeed();
		}
		if ((keys & 0x10008) != 0) {
			adjustAngle(8);
		} else if ((keys & 0x20010) != 0) {
			adjustAngle(16);
		}
		if ((keys & 0x4002) != 0) {
			adjustAngle(2);
		} else if ((keys & 0x8004) != 0) {
			adjustAngle(4);
		}
		int changed = 0;
		int i;
		if ((i = zoomTarget - zoomCurrent) != 0 || zoomSpeed != 0) {
			if ((i > 0 && i > zoomSpeed + 1) || (i < 0 && i < zoomSpeed - 1)) {
				zoomSpeed += i < 0 ? -1 : 1;
				if (zoomSpeed > 5) {
					zoomSpeed = 5;
				} else if (zoomSpeed < -5) {
					zoomSpeed = -5;
				}
			} else {
				if (zoomSpeed < 0) {
					zoomSpeed++;
				} else if (zoomSpeed > 0) {
					zoomSpeed--;
				}
				if ((i < 0 && zoomCurrent + zoomSpeed <= zoomTarget + 1) || (i > 0 && zoomCurrent + zoomSpeed >= zoomTarget - 1)) {
					zoomCurrent = zoomTarget;
					zoomSpeed = 0;
				}
			}
			zoomCurrent += zoomSpeed;
			zoomScale = 0.5F + 4.5F * (100 - zoomCurrent) / 100.0F;
			changed |= 1;
		}
		if ((i = currentPitch - displayPitch) != 0 || pitchVelocity != 0) {
			if ((i > 0 && i > pitchVelocity + 1) || (i < 0 && i < pitchVelocity - 1)) {
				pitchVelocity += i < 0 ? -1 : 1;
				if (pitchVelocity > maxStep) {
					pitchVelocity = maxStep;
				} else if (pitchVelocity < -maxStep) {
					pitchVelocity = -maxStep;
				}
			} else {
				displayPitch = currentPitch;
				pitchVelocity = 0;
			}
			displayPitch += pitchVelocity;
			changed |= 2;
		}
		if ((i = currentYaw - displayYaw) != 0 || yawVelocity != 0) {
			if ((i > 0 && i > yawVelocity + 1) || (i < 0 && i < yawVelocity - 1)) {
				yawVelocity += i < 0 ? -1 : 1;
				if (yawVelocity > maxStep) {
					yawVelocity = maxStep;
				} else if (yawVelocity < -maxStep) {
					yawVelocity = -maxStep;
				}
			} else {
				displayYaw = currentYaw;
				yawVelocity = 0;
			}
			displayYaw += yawVelocity;
			changed |= 4;
		} else if (cameraMoving && currentPitch - displayPitch == 0 && pitchVelocity == 0) {
			cameraMoving = false;
		}
		int redraw = changed;
		int timeOfDay = GameState.instance.hour * 60 * 60 + GameState.instance.minute * 60 + GameState.instance.second;
		float lightAngle = 360.0F * timeOfDay / 86400.0F;
		skyTransform.setIdentity();
		skyTransform.postRotate(displayPitch, 1.0F, 0.0F, 0.0F);
		skyTransform.postRotate(displayYaw - lightAngle, 0.0F, 1.0F, 0.0F);
		if (GameSettings.lighting) {
			lightTransform.set(skyTransform);
			lightTransform.postRotate(-23.5F, 1.0F, 0.0F, 0.0F);
			lightTransform.postTranslate(0.0F, 0.0F, 7.5F);
			graphics3D.resetLights();
			graphics3D.addLight(sceneLight, lightTransform);
		}
		if (redraw != 0) {
			sceneTransform.setIdentity();
			sceneTransform.postScale(zoomScale, zoomScale, zoomScale);
			sceneTransform.postRotate(displayPitch, 1.0F, 0.0F, 0.0F);
			sceneTransform.postRotate(displayYaw, 0.0F, 1.0F, 0.0F);
			sceneDirty = true;
		} else if (sceneDirty) {
			onCommand((byte) 13);
			sceneDirty = false;
		}
		updateSelection(!cameraMoving && (redraw & 0x6) != 0);
		if (clockSprite != null) {
			animTick++;
			if (animTick >= 3) {
				animTick = 0;
			}
			if (animTick == 0) {
				spiteFrame++;
				if (spiteFrame == 6) {
					spiteFrame = 0;
				}
				int row = 0;
				switch (mode) {
					case 1:
						row = 0;
						break;
					case 2:
						row = 1;
						break;
					case 4:
						row = 2;
						break;
				}
				clockSprite.setCrop(spiteFrame * cropWidth, row * cropHeight, cropWidth, cropHeight);
			}
		}
		render();
	}

	private void adjustAngle(int key) {
		cameraMoving = false;
		switch (key) {
			case 2:
			case 4: {
				int available;
				switch (key) {
					case 2:
						currentPitch += (available = maxStep << 1);
						if (currentPitch > displayPitch + available) {
							currentPitch = displayPitch + available;
						}
						break;
					case 4:
						currentPitch -= (available = maxStep << 1);
						if (currentPitch < displayPitch - available) {
							currentPitch = displayPitch - available;
						}
						break;
				}
				if (currentPitch > 90) {
					currentPitch = 90;
				} else if (currentPitch < -90) {
					currentPitch = -90;
				}
				break;
			}
			case 8:
			case 16: {
				int available1;
				switch (key) {
					case 8:
						currentYaw += (available1 = maxStep << 1);
						if (currentYaw > displayYaw + available1) {
							currentYaw = displayYaw + available1;
						}
						break;
					case 16:
						currentYaw -= (available1 = maxStep << 1);
						if (currentYaw < displayYaw - available1) {
							currentYaw = displayYaw - available1;
						}
						break;
				}
				if (currentYaw > 180) {
					currentYaw -= 360;
					displayYaw -= 360;
				} else if (currentYaw < -180) {
					currentYaw += 360;
					displayYaw += 360;
				}
				break;
			}
		}
	}

	private void render() {
		synchronized (backGraphics) {
			try {
				graphics3D.bindTarget(backGraphics);
				graphics3D.setViewport(0, 0, widthAvailable, heightAvailable);
				graphics3D.clear(null);
				if (GameSettings.skyEnabled) {
					graphics3D.render(skyMesh, skyTransform);
				}
				if (GameSettings.lighting) {
					graphics3D.render(sunSprite, lightTransform);
				}
				graphics3D.render(sceneGroup, sceneTransform);
			} finally {
				graphics3D.releaseTarget();
			}
			if (GameCanvas.instance.currentScreen == this) {
				if (blinkCounter == -1) {
					drawIcon(backGraphics, targetState, 12, GameSettings.screenHeight - 13);
				} else {
					drawBlink(backGraphics, targetState, GameSettings.screenHeight - 13, blinkCounter);
				}
				drawIcon(backGraphics, 3, GameSettings.screenWidth - iconSize + 4, GameSettings.screenHeight - 13);
				// date as day-month-year
				if (GameState.instance.day < 10) {
					Midlet.fontDigits.drawNumber(backGraphics, 0, 0, 0, 0);
					Midlet.fontDigits.drawNumber(backGraphics, GameState.instance.day, 8, 0, 0);
				} else {
					Midlet.fontDigits.drawNumber(backGraphics, GameState.instance.day, 0, 0, 0);
				}
				Midlet.fontSmallGlow.drawChar(backGraphics, '-', 15, -1, 0);
				Midlet.fontSmallGlow.drawChar(backGraphics, '-', 36, -1, 0);
				if (GameState.instance.month < 10) {
					Midlet.fontDigits.drawNumber(backGraphics, 0, 21, 0, 0);
					Midlet.fontDigits.drawNumber(backGraphics, GameState.instance.month, 29, 0, 0);
				} else {
					Midlet.fontDigits.drawNumber(backGraphics, GameState.instance.month, 21, 0, 0);
				}
				Midlet.fontDigits.drawNumber(backGraphics, GameState.instance.year, 42, 0, 0);
				try {
					backGraphics.translate(0, 12);
					// time as hour:minute
					if (GameState.instance.hour < 10) {
						Midlet.fontDigits.drawNumber(backGraphics, 0, 0, 0, 0);
						Midlet.fontDigits.drawNumber(backGraphics, GameState.instance.hour, 8, 0, 0);
					} else {
						Midlet.fontDigits.drawNumber(backGraphics, GameState.instance.hour, 0, 0, 0);
					}
					Midlet.fontSmallGlow.drawChar(backGraphics, ':', 16, -2, 0);
					if (GameState.instance.minute < 10) {
						Midlet.fontDigits.drawNumber(backGraphics, 0, 18, 0, 0);
						Midlet.fontDigits.drawNumber(backGraphics, GameState.instance.minute, 26, 0, 0);
					} else {
						Midlet.fontDigits.drawNumber(backGraphics, GameState.instance.minute, 18, 0, 0);
					}
				} finally {
					backGraphics.translate(0, -12);
				}
				Midlet.fontDigits.drawNumber(backGraphics, GameState.instance.money.value, GameSettings.screenWidth + 1 - 8, 0, 8);
				Midlet.fontDigits.drawChar(backGraphics, '$', GameSettings.screenWidth + 1, 0, 8);
				try {
					backGraphics.translate(GameSettings.screenWidth - 65, 14);
					for (int j = 0; j < 5 - GameState.instance.mode; j++) {
						backGraphics.drawRegion(digitsImage, 3 * digitHeight, 0, digitHeight, digitHeight, 0, j * (digitHeight + 2), 0, 0);
					}
					for (int j = 5 - GameState.instance.mode; j < 5; j++) {
						backGraphics.drawRegion(digitsImage, 0 * digitHeight, 0, digitHeight, digitHeight, 0, j * (digitHeight + 2), 0, 0);
					}
				} finally {
					backGraphics.translate(-(GameSettings.screenWidth - 65), -14);
				}
				if (buttonStrip != null) {
					try {
						backGraphics.translate(-(buttonSize >> 1), -(buttonSize >> 1));
						for (int i = 0; i < buttonLayout.length; i += 3) {
							backGraphics.drawImage(buttonImages[buttonLayout[i + 2]], buttonLayout[i], buttonLayout[i + 1], 0);
							int j;
							switch (i) {
								case 0:
									j = GameState.instance.tickInterval != 0 ? 11 : 10;
									break;
								case 3:
									j = 13;
									break;
								default:
									j = 12;
									break;
							}
							backGraphics.drawRegion(buttonStrip, 0, j * 24, 24, 24, 0, buttonLayout[i] + 4, buttonLayout[i + 1] + 4, 0);
						}
					} finally {
						backGraphics.translate(buttonSize >> 1, buttonSize >> 1);
					}
				}
			}
		}
	}

	final void updateSelection(boolean useSelected) {
		ShapeNode selected = null;
		float minDist = Float.MAX_VALUE;
		int size = nodes.size();
		for (int i = 0; i < size; i++) {
			ShapeNode node;
			(node = (ShapeNode) nodes.elementAt(i)).getTransform(nodeTransform);
			tempTransform.set(sceneTransform);
			tempTransform.postMultiply(nodeTransform);
			tempTransform.get(matrixBuffer);
			if (matrixBuffer[11] < 0.0F) {
				node.setRenderingEnable(false);
			} else {
				node.setRenderingEnable(true);
				if (useSelected) {
					float sel1 = matrixBuffer[3];
					float sel2 = matrixBuffer[7];
					float sel3 = sel1 * sel1 + sel2 * sel2;
					if (sel3 < minDist) {
						minDist = sel3;
						selected = node;
					}
				}
			}
		}
		if (selected != null && selected != selectedNode) {
			setSelectedNode(selected);
		}
	}

	private void updateSpeed() {
		if (zoomCurrent < 40) {
			maxStep = 2;
			return;
		}
		if (zoomCurrent > 80) {
			maxStep = 10;
			return;
		}
		maxStep = 5;
	}

	static void computeAngles(Group group) {
		group.getTransform(tempTransform);
		tempTransform.get(matrixBuffer);
		double sqrt = Math.sqrt((double) (matrixBuffer[3] * matrixBuffer[3] + matrixBuffer[11] * matrixBuffer[11]));
		double elevation = atan2(sqrt, (double) matrixBuffer[7]);
		double azimuth = atan2((double) matrixBuffer[3], (double) matrixBuffer[11]);
		nodeElevation = (int) Math.toDegrees(elevation) - 90;
		nodeAzimuth = (int) Math.toDegrees(azimuth);
	}

	private static Mesh buildSphereMesh() {
		short[] positions = new short[72];
		for (int i = 0; i <= 5; i++) {
			double angleY = (double) i * 1.2566370614359172;
			double cosY = Math.cos(angleY);
			double sinY = Math.sin(angleY);
			for (int j = 0; j < 4; j++) {
				double angleXZ = (double) j * 1.0471975511965976;
				double sinXZ = Math.sin(angleXZ);
				double cosXZ = Math.cos(angleXZ);
				double x = cosY * sinXZ;
				double y = cosXZ;
				double z = -sinY * sinXZ;
				int index = (i * 4 + j) * 3;
				positions[index] = (short) (int) (32767.0 * x);
				positions[index + 1] = (short) (int) (32767.0 * y);
				positions[index + 2] = (short) (int) (32767.0 * z);
			}
		}
		VertexArray vertexArray = new VertexArray(positions.length / 3, 3, 2);
		vertexArray.set(0, positions.length / 3, positions);
		int[] indices = new int[8 * 5];
		for (int i = 0; i < 5; i++) {
			int baseIndex = i * 8;
			int vertIndex = i * 4;
			for (int k = 0; k < 4; k++) {
				indices[baseIndex + (k << 1)] = vertIndex + 4 + k;
				indices[baseIndex + (k << 1) + 1] = vertIndex + k;
			}
		}
		int[] lengths = new int[5];
		for (int i = 0; i < lengths.length; i++) {
			lengths[i] = 8;
		}
		TriangleStripArray stripArray = new TriangleStripArray(indices, lengths);
		short[] texCoords = new short[(positions.length / 3) * 2];
		for (int i = 0; i <= 5; i++) {
			double u = (double) i * 0.2;
			for (int j = 0; j < 4; j++) {
				double v = (double) j * 0.3333333333333333;
				int index = ((i * 4) + j) * 2;
				texCoords[index] = (short) (int) (32767.0 * u);
				texCoords[index + 1] = (short) (int) (32767.0 * v);
			}
		}
		VertexArray texArray = new VertexArray(texCoords.length / 2, 2, 2);
		texArray.set(0, texCoords.length / 2, texCoords);
		VertexBuffer vertexBuffer = new VertexBuffer();
		vertexBuffer.setNormals(vertexArray);
		vertexBuffer.setPositions(vertexArray, 0.0003051851F, null);
		vertexBuffer.setTexCoords(0, texArray, 0.00018311106F, null);
		Appearance appearance = new Appearance();
		PolygonMode polygonMode = new PolygonMode();
		polygonMode.setCulling(161);
		appearance.setPolygonMode(polygonMode);
		return new Mesh(vertexBuffer, stripArray, appearance);
	}

	private static Vector buildRingVertices() {
		short[] positions = new short[75];
		for (int i = 0; i <= 4; i++) {
			double angleY = (double) i * 0.39269908169872414;
			double cosY = Math.cos(angleY);
			double sinY = Math.sin(angleY);
			for (int j = 0; j < 5; j++) {
				double angleXZ = (double) j * 0.39269908169872414;
				double sinXZ = Math.sin(angleXZ);
				double cosXZ = Math.cos(angleXZ);
				double x = cosY * sinXZ;
				double y = cosXZ;
				double z = -sinY * sinXZ;
				int index = (i * 5 + j) * 3;
				positions[index] = (short) (int) (32767.0 * x);
				positions[index + 1] = (short) (int) (32767.0 * y);
				positions[index + 2] = (short) (int) (32767.0 * z);
			}
		}
		int[] indices = new int[10 * 4];
		for (int i = 0; i < 4; i++) {
			int baseIndex = i * 10;
			int vertIndex = i * 5;
			for (int k = 0; k < 5; k++) {
				indices[baseIndex + (k << 1)] = vertIndex + 5 + k;
				indices[baseIndex + (k << 1) + 1] = vertIndex + k;
			}
		}
		int[] lengths = new int[4];
		for (int i = 0; i < lengths.length; i++) {
			lengths[i] = 10;
		}
		TriangleStripArray stripArray = new TriangleStripArray(indices, lengths);
		short[] texCoords = new short[(positions.length / 3) * 2];
		for (int i = 0; i <= 4; i++) {
			double u = (double) i * 0.246025;
			for (int j = 0; j < 5; j++) {
				double v = (double) j * 0.246025;
				int index = ((i * 5) + j) * 2;
				texCoords[index] = (short) (int) (32767.0 * u);
				texCoords[index + 1] = (short) (int) (32767.0 * v);
			}
		}
		VertexArray texArray = new VertexArray(texCoords.length / 2, 2, 2);
		texArray.set(0, texCoords.length / 2, texCoords);
		VertexArray positionArray = new VertexArray(positions.length / 3, 3, 2);
		positionArray.set(0, positions.length / 3, positions);
		VertexBuffer vertexBuffer = new VertexBuffer();
		vertexBuffer.setPositions(positionArray, 3.051851E-5F, null);
		vertexBuffer.setNormals(positionArray);
		vertexBuffer.setTexCoords(0, texArray, 3.051851E-5F, null);
		Vector vector = new Vector();
		vector.addElement(vertexBuffer);
		vector.addElement(stripArray);
		return vector;
	}

	public final void onCommand(byte command) {
		switch (command) {
			case 0: {
				MenuScreen menuScreen = new MenuScreen();
				GameCanvas.instance.showScreen(menuScreen);
				break;
			}
			case 1: {
				GameCanvas.instance.showScreen(new CampaignListScreen((byte) 1));
				break;
			}
			case 2: {
				GameCanvas.instance.showScreen(new CampaignListScreen((byte) 0));
				break;
			}
			case 3: {
				Equipment equipment = GameState.instance.slots[GameState.instance.selectedSlot];
				GameCanvas.instance.showScreen(new CampaignListScreen((byte) 7, equipment));
				break;
			}
			case 4: {
				Piece piece = GameState.instance.selectedItem.stats.unitSlots[GameState.instance.selectedItem.level];
				GameCanvas.instance.showScreen(new CampaignListScreen((byte) 3, piece));
				break;
			}
			case 5: {
				Piece piece = GameState.instance.selectedItem.stats.unitSlots[GameState.instance.selectedItem.level];
				GameCanvas.instance.showScreen(new CampaignListScreen((byte) 4, piece));
				break;
			}
			case 6: {
				Piece piece = GameState.instance.selectedItem.stats.unitSlots[GameState.instance.selectedItem.level];
				GameCanvas.instance.showScreen(new CampaignListScreen((byte) 5, piece));
				break;
			}
			case 7: {
				GameCanvas.instance.showScreen(new CampaignListScreen((byte) 2, null));
				break;
			}
			case 8:
				break;
			case 10: {
				int[] data = new int[]{
					pendingNode.location, 1, 0, pendingNode.type, GameState.instance.money.value, pendingNode.tier, pendingNode.userData
				};
				switch (pendingNode.location) {
					case 1:
						data[0] = data[0] | (pendingNode.level << 16);
						data[2] = pendingNode.level;
						break;
					case 4:
						data[1] = 0;
						break;
					case 8:
					case 16: {
						switch (pendingNode.getUserID()) {
							case 16:
								data[2] = 1;
								break;
							case 32:
								data[2] = 3;
								break;
							case 64:
								data[2] = 2;
								break;
						}
						saveScene(data);
						return;
					}
					case 32:
						data[2] = 4;
						break;
				}
				saveScene(data);
				break;
			}
			case 13: {
				if (phase == 1) {
					GameState.instance.setTickRate((byte) 1);
					phase = 0;
					onCommandData((byte) 11, new Character('\r'));
				}
				break;
			}
			case 16: {
				setNightMode(true);
				int count = nodes.size();
				for (int i = 0; i < count; i++) {
					ShapeNode node = (ShapeNode) nodes.elementAt(i);
					switch (node.getUserID()) {
						case 8:
						case 16:
						case 32:
						case 64:
							((Sprite3D) node.getChild(0)).setCrop(2 * spriteFrameWidth, 0, spriteFrameWidth, spriteFrameWidth);
							break;
					}
				}
				setSelectedNode(selectedNode);
				break;
			}
			case 17: {
				setNightMode(false);
				int count = nodes.size();
				for (int i = 0; i < count; i++) {
					ShapeNode node = (ShapeNode) nodes.elementAt(i);
					switch (node.getUserID()) {
						case 8:
						case 16:
						case 32:
						case 64:
							((Sprite3D) node.getChild(0)).setCrop(0 * spriteFrameWidth, 0, spriteFrameWidth, spriteFrameWidth);
							break;
					}
				}
				setSelectedNode(selectedNode);
				break;
			}
			case 18: {
				if (pendingContracts == null || pendingContracts.isEmpty()) {
					GameCanvas.instance.showScreen(this);
					if (pendingChar != '\uffff') {
						onCommandData((byte) 11, new Character(pendingChar));
					} else {
						flushMessages();
					}
					saveState();
					GameState.instance.setTickRate(savedSpeed);
					break;
				}
				Equipment equipment = (Equipment) pendingContracts.elementAt(0);
				pendingContracts.removeElementAt(0);
				UpgradeScreen upgradeScreen = new UpgradeScreen(null, equipment);
				upgradeScreen.step = 1;
				GameCanvas.instance.showScreen(this);
				GameCanvas.instance.showScreen(upgradeScreen);
				break;
			}
			case 19: {
				GameCanvas.instance.showScreen(new CampaignListScreen((byte) 6));
				break;
			}
			case 21:
				GameCanvas.instance.showScreen(new GameScreen());
				break;
			case 22: {
				GameCanvas.instance.showScreen(new AmountScreen(GameState.instance.money.value, 0, this));
				break;
			}
			case 23: {
				GameCanvas.instance.showScreen(new CampaignListScreen((byte) 9, null));
				break;
			}
			case 24: {
				int index = nodes.indexOf(selectedNode);
				int nextIndex = index + 1;
				int count = nodes.size();
				ShapeNode found = selectedNode;
				for (; nextIndex != index && found == selectedNode; nextIndex++) {
					if (nextIndex >= count) {
						if (index == -1) {
							break;
						}
						nextIndex = -1;
						continue;
					}
					ShapeNode node = (ShapeNode) nodes.elementAt(nextIndex);
					switch (node.getUserID()) {
						case 8:
						case 16:
						case 32:
						case 64:
						case 128:
							found = node;
							break;
					}
				}
				if (found != null) {
					selectNode(found, false);
				}
				break;
			}
			case 25: {
				if (!nightMode) {
					switch (GameState.instance.tickInterval) {
						case 0:
							GameState.instance.setTickRate((byte) 1);
							break;
						case 1:
						case 10:
							GameState.instance.setTickRate((byte) 0);
							break;
					}
				}
				break;
			}
			case 26: {
				saveState();
				break;
			}
			case 28: {
				if (!nightMode) {
					switch (GameState.instance.tickInterval) {
						case 0:
						case 1:
							GameState.instance.setTickRate((byte) 10);
							break;
					}
				}
				break;
			}
			case 31: {
				phase = 5;
				phaseTimer = 25;
			}
		}
	}

	public final void onCommandData(byte command, Object data) {
		if (data == null) {
			onCommand(command);
			return;
		}
		switch (command) {
			case 9:
				adjustBalance(1);
				break;
			case 11: {
				char c = ((Character) data).charValue();
				boolean scaledMark = true;
				switch (c) {
					case '\u0000':
						if ((flagBits & 0x1) != 0) {
							scaledMark = false;
						}
						flagBits |= 0x1;
						break;
					case '\u0001':
						if ((flagBits & 0x2) != 0) {
							scaledMark = false;
						}
						flagBits |= 0x2;
						break;
					case '\u0002':
						if ((flagBits & 0x4) != 0) {
							scaledMark = false;
						}
						flagBits |= 0x4;
						break;
					case '\u0003':
						if ((flagBits & 0x8) != 0) {
							scaledMark = false;
						}
						flagBits |= 0x8;
						break;
					case '\u0004':
						if ((flagBits & 0x10) != 0) {
							scaledMark = false;
						}
						flagBits |= 0x10;
						break;
					case '\u0005':
						if ((flagBits & 0x20) != 0) {
							scaledMark = false;
						}
						flagBits |= 0x20;
						break;
					case '\u0006':
						if ((flagBits & 0x40) != 0) {
							scaledMark = false;
						}
						flagBits |= 0x40;
						break;
					case '\f':
						currentPitch = 35;
						displayPitch = 35;
						currentYaw = 80;
						displayYaw = 80;
						zoomTarget = 60;
						zoomCurrent = 60;
						zoomSpeed = 0;
						zoomScale = 0.5F + 4.5F * (100 - zoomCurrent) / 100.0F;
						sceneTransform.setIdentity();
						sceneTransform.postScale(zoomScale, zoomScale, zoomScale);
						sceneTransform.postRotate(displayPitch, 1.0F, 0.0F, 0.0F);
						sceneTransform.postRotate(displayYaw, 0.0F, 1.0F, 0.0F);
						c = pendingChar;
						targetState = -1;
						break;
					case '\u0011':
					case '\u0013': {
						Vector list = collectItems(c);
						char pending = pendingChar;
						MessageCommand command1 = new MessageCommand(list, pending);
						GameCanvas.instance.showScreen(command1);
						render();
						scaledMark = false;
						break;
					}
					case '\u0017': {
						if ((flagBits & 0x80) != 0) {
							scaledMark = false;
						}
						flagBits |= 0x80;
						break;
					}
					default:
						break;
				}
				if (scaledMark) {
					MessageCommand messageCommand = new MessageCommand(c);
					GameCanvas.instance.showScreen(messageCommand);
					render();
				}
				return;
			}
			case 12: {
				switch (((Character) data).charValue()) {
					case '\b': {
						int count = nodes.size();
						for (int i = 0; i < count; i++) {
							ShapeNode node = (ShapeNode) nodes.elementAt(i);
							if ((node.location & 65535) == 1) {
								selectNode(node, true);
								break;
							}
						}
						break;
					}
					case '\n':
						open(new TitleScreen());
						break;
					case '\f':
						phase = 1;
						GameState.instance.setTickRate((byte) 25);
						currentYaw -= 130;
						break;
					case '\r':
						phase = 2;
						targetState = 4;
						onCommand((byte) 16);
						blinkCounter = 0;
						break;
					case '\u000e':
						phase = 3;
						phaseTimer = 50;
						onCommand((byte) 17);
						blinkCounter = -1;
						break;
					case '\u000f':
						GameState.instance.level = 6;
						break;
					case '\u0012':
						phase = 4;
						saveSlot((byte) 5);
						GameCanvas.instance.showScreen(new MainMenu(true, true, null));
						break;
					case '\u0016':
						flagBits |= 0x100;
					case '\u0017':
						GameState.instance.flags = 10;
						GameState.instance.onCommand((byte) 9);
						GameState.instance.level = 7;
						break;
					default:
						break;
				}
				flushMessages();
				return;
			}
			case 15: {
				Object[] args = (Object[]) data;
				char symbol = ((Character) args[0]).charValue();
				switch (symbol) {
					case '\u0004':
						GameState.instance.flags |= 1;
						break;
					case '\u0005':
						pendingAction = 0;
						break;
					case '\u0018':
						pendingAction = 0;
						break;
					case '#':
						pendingAction = 0;
						break;
				}
				Piece piece = ItemRegistry.instance.getItem(symbol);
				Vector messageData = null;
				if (piece.kind == 0) {
					StringBuffer report = new StringBuffer(512);
					report.append(Strings.label('\u00a3'));
					report.append(piece.label);
					report.append(Strings.label('\u00a4'));
					report.append(Strings.getEntry(261, symbol));
					messageData = Strings.getList('\u0007', true);
					messageData.setElementAt(report.toString(), 1);
					GameStats.onEvent((byte) 4, new Byte(ItemRegistry.instance.getCompletionPercent()));
				}
				if (messageQueue == null) {
					messageQueue = new Vector();
				}
				messageQueue.addElement(messageData);
				messageQueue.addElement(args[1]);
				if (initData == null) {
					flushMessages();
				}
				return;
			}
			case 20:
				break;
			case 27:
				saveSlot(((Byte) data).byteValue());
				GameCanvas.instance.showScreen(this);
				return;
			case 29: {
				Vector events = (Vector) data;
				int count = events.size();
				for (int i = 0; i < count; i++) {
					Piece event = (Piece) events.elementAt(i);
					GameState.instance.onCommandData((byte) 3, event);
				}
				return;
			}
			case 30: {
				if (deferredCommands == null) {
					deferredCommands = new Vector();
				}
				deferredCommands.addElement(data);
				if (initData == null) {
					flushMessages();
				}
				return;
			}
			case 113:
				GameState.instance.applyResource(GameState.instance.money, ((Integer) data).intValue());
				return;
			default:
				return;
		}
		// commands 9 and 20 remove the node passed as data from the scene
		Group group = (Group) data;
		sceneGroup.removeChild(group);
		updateSelection(false);
		nodes.removeElement(data);
		GameState.instance.onCommand((byte) 9);
	}

	private Vector collectItems(char key) {
		Vector messages = Strings.getList(key, true);
		pendingChar = key;
		switch (key) {
			case '\u0011':
				pendingChar = '\u0012';
				try {
					pendingChar = GameSettings.profileName.charAt(0);
					pendingChar = '\u0016';
				} catch (Exception e) {
				}
				break;
			case '\u0013':
				pendingChar = '\u0015';
				try {
					pendingChar = GameSettings.profileName.charAt(0);
					pendingChar = '\u0014';
					phase = 0;
				} catch (Exception e) {
				}
				break;
			case '\u0014':
				pendingChar = '\u0016';
				break;
			case '\u0015':
				pendingChar = '\u0012';
				break;
		}
		if (pendingChar != key) {
			Vector more = collectItems(pendingChar);
			messages.ensureCapacity(messages.size() + more.size());
			int count = more.size();
			for (int i = 0; i < count; i++) {
				messages.addElement(more.elementAt(i));
			}
		}
		return messages;
	}

	private void saveScene(int[] vec) {
		Vector equipmentStats = new Vector();
		for (int i = 0; i < GameState.instance.slots.length; i++) {
			Equipment equipment;
			if ((equipment = GameState.instance.slots[i]) != null) {
				equipmentStats.addElement(equipment.stats);
			}
		}
		Integer typeCode = new Integer(vec[0]);
		Object subType;
		if ((vec[0] & 65535) == 1) {
			subType = new Byte((byte) vec[2]);
		} else {
			subType = TileDef.findTileSequence(vec[1], vec[2]);
		}
		Vector targets = equipmentStats;
		Vector commands = ItemRegistry.instance.getMarkedItems();
		Character command = new Character((char) vec[5]);
		Byte mode = new Byte(GameState.instance.cycleIndex);
		Byte phase = new Byte((byte) vec[3]);
		Integer resourceValue = new Integer(vec[4]);
		Boolean flags = new Boolean(false);
		Byte direction = new Byte((byte) vec[6]);
		Vector sceneState = new Vector();
		sceneState.addElement(typeCode);
		sceneState.addElement(subType);
		sceneState.addElement(targets);
		sceneState.addElement(commands);
		sceneState.addElement(command);
		sceneState.addElement(mode);
		sceneState.addElement(phase);
		sceneState.addElement(resourceValue);
		sceneState.addElement(flags);
		sceneState.addElement(direction);
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeInt(typeCode.intValue());
			if (subType instanceof int[]) {
				int[] ints;
				dos.writeBoolean(true);
				dos.writeInt((ints = (int[]) subType).length);
				for (int i = 0; i < ints.length; i++) {
					dos.writeInt(ints[i]);
				}
			} else {
				dos.writeBoolean(false);
				dos.writeByte(((Byte) subType).byteValue());
			}
			int count = targets.size();
			dos.writeByte(count);
			for (int i = 0; i < count; i++) {
				((Commander) targets.elementAt(i)).save(dos);
			}
			count = commands.size();
			dos.writeByte(count);
			for (int i = 0; i < count; i++) {
				dos.writeChar(((Character) commands.elementAt(i)).charValue());
			}
			dos.writeChar(command.charValue());
			dos.writeByte(mode.byteValue());
			dos.writeByte(phase.byteValue());
			dos.writeInt(resourceValue.intValue());
			dos.writeBoolean(flags.booleanValue());
			dos.writeByte(direction.byteValue());
			selectedIndex = nodes.indexOf(pendingNode);
		} catch (IOException e) {
		} finally {
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
				}
			}
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
				}
			}
		}
		if (baos != null) {
			Midlet.stats.save(baos.toByteArray(), (byte) 1);
		}
		saveState();
		open(new BattleScreen(sceneState));
		GameCanvas.instance.addScreen(this, true);
	}

	protected final void applyMode(byte eventType) {
		switch (eventType) {
			case -2:
				setSoftKeys(Strings.getSoftKeys('\0'));
				break;
			case -1:
				setTitle(Strings.label('d'));
				setSoftKeys(Strings.getSoftKeys('\u0002'));
				return;
			default:
				break;
		}
	}

	protected final boolean consumeKey(int keyCode) {
		switch (dialogState) {
			case -2:
				switch (keyCode) {
					case 1:
					case 8192:
						super.close();
						onCommand((byte) 18);
						break;
					default:
						break;
				}
				return true;
			case -1:
				switch (keyCode) {
					case 1:
					case 4096:
						onCommand((byte) 10);
					case 8192:
						super.close();
						break;
					default:
						break;
				}
				return true;
			default:
				return super.consumeKey(keyCode);
		}
	}

	protected final void close() {
		super.close();
	}

	private void saveState() {
		saveSlot((byte) 5);
	}

	private void saveSlot(byte slot) {
		int index = 0;
		switch (slot) {
			case 5:
			case 7:
			case 9:
			case 11:
				for (index = 1; index < frameCounters.length; index += 2) {
					if (frameCounters[index] == frameKey) {
						frameCounters[index + 1]++;
						if (frameCounters[index + 1] == 1000) {
							frameCounters[index + 1] = 1;
						}
						writeCounters(frameCounters);
						break;
					}
				}
				if (index >= frameCounters.length) {
					for (index = 1; index < frameCounters.length; index += 2) {
						if (frameCounters[index] == 0) {
							frameCounters[index] = frameKey;
							frameCounters[index + 1] = 1;
							writeCounters(frameCounters);
							break;
						}
					}
				}
				if (index >= frameCounters.length) {
					switch (slot) {
						case 5:
							index = 7;
							break;
						case 9:
							index = 3;
							break;
						case 11:
							index = 5;
							break;
						default:
							index = 1;
							break;
					}
					frameCounters[index] = frameKey;
					frameCounters[index + 1] = 1;
					writeCounters(frameCounters);
				}
				break;
		}
		ByteArrayOutputStream baos = null;
		DataWriter writer = null;
		try {
			baos = new ByteArrayOutputStream();
			writer = new DataWriter(baos, Midlet.buildPlatformChars());
			writeState(writer);
		} catch (IOException e) {
		} finally {
			if (writer != null) {
				try {
					writer.finish();
				} catch (IOException e) {
				}
			}
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
				}
			}
		}
		byte[] stateBytes = baos.toByteArray();
		byte[] summary = serializeCounters();
		Midlet.stats.save(stateBytes, slot);
		switch (slot) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				break;
			default:
				// the slot after each save slot holds its summary
				Midlet.stats.save(summary, (byte) (slot + 1));
				break;
		}
		GameSave.instance.syncPending();
	}

	private void loadState() {
		frameCounters = readCounters();
		if (frameCounters == null) {
			frameCounters = new int[9];
			frameCounters[0] = 1;
			writeCounters(frameCounters);
		}
		byte[] data;
		if ((data = Midlet.stats.load(stateId)) != null) {
			ByteArrayInputStream bais = null;
			DataReader reader = null;
			try {
				bais = new ByteArrayInputStream(data);
				reader = new DataReader(bais, Midlet.buildPlatformChars());
				readState(reader);
			} catch (IOException e) {
			} finally {
				if (reader != null) {
					try {
						reader.finish();
					} catch (IOException e) {
					}
				}
				if (bais != null) {
					try {
						bais.close();
					} catch (IOException e) {
					}
				}
			}
		} else {
			frameKey = (short) frameCounters[0];
			frameCounters[0]++;
			if (frameCounters[0] == 100) {
				frameCounters[0] = 1;
			}
			writeCounters(frameCounters);
		}
	}

	private static void writeCounters(int[] array) {
		ByteArrayOutputStream baos = null;
		DataWriter writer = null;
		try {
			baos = new ByteArrayOutputStream();
			writer = new DataWriter(baos, Midlet.buildPlatformChars());
			writer.writeShort((short) array[0]);
			writer.writeShort((short) array[1]);
			writer.writeInt(array[2]);
			writer.writeShort((short) array[3]);
			writer.writeInt(array[4]);
			writer.writeShort((short) array[5]);
			writer.writeInt(array[6]);
			writer.writeShort((short) array[7]);
			writer.writeInt(array[8]);
		} catch (IOException e) {
		} finally {
			if (writer != null) {
				try {
					writer.finish();
				} catch (IOException e) {
				}
			}
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
				}
			}
		}
		Midlet.stats.save(baos.toByteArray(), (byte) 2);
	}

	private static int[] readCounters() {
		byte[] data;
		if ((data = Midlet.stats.load((byte) 2)) != null) {
			int[] array = null;
			ByteArrayInputStream bais = null;
			DataReader reader = null;
			try {
				bais = new ByteArrayInputStream(data);
				reader = new DataReader(bais, Midlet.buildPlatformChars());
				array = new int[9];
				array[0] = reader.readShort();
				array[1] = reader.readShort();
				array[2] = reader.readInt();
				array[3] = reader.readShort();
				array[4] = reader.readInt();
				array[5] = reader.readShort();
				array[6] = reader.readInt();
				array[7] = reader.readShort();
				array[8] = reader.readInt();
			} catch (IOException e) {
			} finally {
				if (reader != null) {
					try {
						reader.finish();
					} catch (IOException e) {
					}
				}
				if (bais != null) {
					try {
						bais.close();
					} catch (IOException e) {
					}
				}
			}
			return array;
		}
		return null;
	}

	private byte[] serializeCounters() {
		ByteArrayOutputStream baos = null;
		DataWriter writer = null;
		try {
			baos = new ByteArrayOutputStream();
			writer = new DataWriter(baos, Midlet.buildPlatformChars());
			writer.writeShort(frameKey);
			for (int i = 1; i < frameCounters.length; i += 2) {
				if (frameCounters[i] == frameKey) {
					writer.writeInt(frameCounters[i + 1]);
					break;
				}
			}
			writer.writeInt(GameState.instance.hour);
			writer.writeInt(GameState.instance.minute);
			writer.writeInt(GameState.instance.year);
			writer.writeInt(GameState.instance.month);
			writer.writeInt(GameState.instance.day);
		} catch (IOException e) {
		} finally {
			if (writer != null) {
				try {
					writer.finish();
				} catch (IOException e) {
				}
			}
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
				}
			}
		}
		return baos.toByteArray();
	}

	public static String formatContractDate(byte[] data) {
		if (data == null) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		ByteArrayInputStream bais = null;
		DataReader reader = null;
		try {
			bais = new ByteArrayInputStream(data);
			reader = new DataReader(bais, Midlet.buildPlatformChars());
			short n = reader.readShort();
			buffer.append("\u0414\u043e\u0433\u043e\u0432\u043e\u0440 N");
			if (n < 10) {
				buffer.append('0');
			}
			buffer.append(n).append('-');
			int i = reader.readInt();
			if (i < 100) {
				buffer.append('0');
			}
			if (i < 10) {
				buffer.append('0');
			}
			buffer.append(i).append('\r');
			int hour = reader.readInt();
			int minute = reader.readInt();
			if (hour < 10) {
				buffer.append('0');
			}
			buffer.append(hour);
			buffer.append(':');
			if (minute < 10) {
				buffer.append('0');
			}
			buffer.append(minute);
			buffer.append(' ');
			int year = reader.readInt();
			int month = reader.readInt();
			int day = reader.readInt();
			if (day < 10) {
				buffer.append('0');
			}
			buffer.append(day);
			buffer.append('-');
			if (month < 10) {
				buffer.append('0');
			}
			buffer.append(month);
			buffer.append('-');
			buffer.append(year);
		} catch (IOException e) {
		} finally {
			if (reader != null) {
				try {
					reader.finish();
				} catch (IOException e) {
				}
			}
			if (bais != null) {
				try {
					bais.close();
				} catch (IOException e) {
				}
			}
		}
		return buffer.toString();
	}

	private void setNightMode(boolean isNight) {
		nightMode = isNight;
		if (nightMode) {
			GameState.instance.setTickRate((byte) 0);
		} else if (GameState.instance.tickInterval == 0) {
			GameState.instance.setTickRate((byte) 1);
		}
	}

	/** Icon -1 (no left soft key while the story turns the globe) draws nothing. */
	protected final void drawIcon(Graphics g, int icon, int cx, int cy) {
		if (icon >= 0) {
			super.drawIcon(g, icon, cx, cy);
		}
	}

	private void adjustBalance(int delta) {
		GameState.instance.mode += delta;
		if (GameState.instance.mode < 0) {
			GameState.instance.mode = 0;
		} else if (GameState.instance.mode == 4) {
			onCommandData((byte) 11, new Character('\t'));
		} else if (GameState.instance.mode == 5) {
			onCommandData((byte) 11, new Character('\n'));
		}
	}

	private void flushMessages() {
		if (messageQueue != null) {
			Object o;
			Vector messages;
			if ((o = messageQueue.elementAt(0)) != null) {
				Vector messages1 = (Vector) o;
				MessageCommand messageCommand = new MessageCommand(messages1);
				GameCanvas.instance.showScreen(messageCommand);
			}
			messageQueue.removeElementAt(0);
			if ((o = messageQueue.elementAt(0)) != null) {
				messages = (Vector) o;
				int count = messages.size();
				for (int i = 0; i < count; i++) {
					Piece piece = (Piece) messages.elementAt(i);
					Console.instance.print(new StringBuffer().append(Strings.label('\u00a5')).append(piece.label).toString());
				}
				messages.removeAllElements();
			}
			messageQueue.removeElementAt(0);
			if (messageQueue.isEmpty()) {
				messageQueue = null;
			}
		}
		if (deferredCommands != null) {
			int count = deferredCommands.size();
			for (int i = 0; i < count; i++) {
				GameCanvas.instance.queueHint(((Byte) deferredCommands.elementAt(i)).byteValue());
			}
			deferredCommands.removeAllElements();
			deferredCommands = null;
		}
	}

	private void writeState(DataOutput output) throws IOException {
		GameState state = GameState.instance;
		output.writeInt(state.year);
		output.writeInt(state.month);
		output.writeInt(state.day);
		output.writeInt(state.hour);
		output.writeInt(state.minute);
		output.writeInt(state.second);
		ItemRegistry registry = state.resourceTable;
		output.writeInt(registry.items.length);
		for (int i = 0; i < registry.items.length; i++) {
			Piece piece;
			if ((piece = registry.items[i]) != null) {
				piece.write(output);
			}
		}
		QueueList queues = state.queues;
		int j = queues.size();
		output.writeInt(j);
		for (int i = 0; i < j; i++) {
			EffectGroup effectGroup = (EffectGroup) queues.elementAt(i);
			effectGroup.write(output);
		}
		Transform transform = new Transform();
		float[] components = new float[16];
		int size = state.scheduledEvents.size();
		output.writeInt(size);
		for (int i = 0; i < size; i++) {
			ShapeNode node = (ShapeNode) state.scheduledEvents.elementAt(i);
			output.writeInt(node.getUserID());
			output.writeShort(node.location);
			output.writeByte(node.level);
			output.writeChar(node.id);
			output.writeLong(node.timestamp);
			output.writeByte(node.tier);
			output.writeByte(node.userData);
			node.getCompositeTransform(transform);
			transform.get(components);
			for (int k = 0; k < components.length; k++) {
				output.writeFloat(components[k]);
			}
		}
		size = state.ownedItems.size();
		output.writeInt(size);
		for (int i = 0; i < size; i++) {
			Equipment equipment = (Equipment) state.ownedItems.elementAt(i);
			equipment.write(output);
		}
		size = state.archivedItems.size();
		output.writeInt(size);
		for (int i = 0; i < size; i++) {
			Equipment equipment = (Equipment) state.archivedItems.elementAt(i);
			equipment.write(output);
			output.writeLong(equipment.expiryTime);
		}
		output.writeByte(state.tickInterval);
		for (int i = 0; i < state.slots.length; i++) {
			if (state.slots[i] == null) {
				output.writeChar(65535);
			} else {
				output.writeChar(state.slots[i].symbol);
			}
		}
		output.writeByte(state.cycleIndex);
		output.writeShort(state.flags);
		output.writeLong(state.nextTickTime);
		output.writeLong(state.earliestEventTime);
		output.writeByte(state.mode);
		output.writeByte(state.level);
		output.writeByte(state.weight);
		output.writeByte(state.phase);
		output.writeBoolean(nightMode);
		sceneTransform.get(matrixBuffer);
		for (int i = 0; i < matrixBuffer.length; i++) {
			output.writeFloat(matrixBuffer[i]);
		}
		skyTransform.get(matrixBuffer);
		for (int i = 0; i < matrixBuffer.length; i++) {
			output.writeFloat(matrixBuffer[i]);
		}
		output.writeFloat(zoomScale);
		output.writeInt(currentYaw);
		output.writeInt(displayYaw);
		output.writeInt(yawVelocity);
		output.writeInt(currentPitch);
		output.writeInt(displayPitch);
		output.writeInt(pitchVelocity);
		output.writeInt(zoomTarget);
		output.writeInt(zoomCurrent);
		output.writeInt(zoomSpeed);
		output.writeBoolean(cameraMoving);
		output.writeShort(flagBits);
		output.writeByte(phase);
		output.writeByte(pendingAction);
		output.writeInt(phaseTimer);
		output.writeInt(selectedIndex);
		output.writeShort(frameKey);
	}

	private void readState(DataInput input) throws IOException {
		GameState state = GameState.instance;
		state.year = input.readInt();
		state.month = input.readInt();
		state.day = input.readInt();
		state.hour = input.readInt();
		state.minute = input.readInt();
		state.second = input.readInt();
		state.calendar.set(1, state.year);
		state.calendar.set(2, state.month - 1);
		state.calendar.set(5, state.day);
		state.calendar.set(11, state.hour);
		state.calendar.set(12, state.minute);
		state.calendar.set(13, state.second);
		state.date = (state.calendar.getTime());
		ItemRegistry registry = state.resourceTable;
		int i = input.readInt();
		for (int j = 0; j < i; j++) {
			Piece piece;
			if ((piece = registry.items[j]) != null) {
				piece.read(input);
			}
		}
		QueueList queues = state.queues;
		int j = input.readInt();
		for (int k = 0; k < j; k++) {
			EffectGroup effectGroup = new EffectGroup();
			queues.addElement(effectGroup);
			effectGroup.read(input);
		}
		Transform transform = new Transform();
		float[] components = new float[16];
		int size = input.readInt();
		for (int k = 0; k < size; k++) {
			ShapeNode node = new ShapeNode();
			state.scheduledEvents.addElement(node);
			node.setUserID(input.readInt());
			node.location = input.readShort();
			node.level = input.readByte();
			node.id = input.readChar();
			node.timestamp = input.readLong();
			node.tier = input.readByte();
			node.userData = input.readByte();
			for (int l = 0; l < components.length; l++) {
				components[l] = input.readFloat();
			}
			transform.set(components);
			node.setTransform(transform);
		}
		state.ownedItems.removeAllElements();
		size = input.readInt();
		for (int k = 0; k < size; k++) {
			Equipment equipment = new Equipment();
			state.ownedItems.addElement(equipment);
			equipment.read(input);
		}
		state.archivedItems.removeAllElements();
		size = input.readInt();
		for (int k = 0; k < size; k++) {
			Equipment equipment = new Equipment();
			state.onCommandData((byte) 6, equipment);
			equipment.read(input);
			equipment.expiryTime = input.readLong();
		}
		state.setTickRate(input.readByte());
		for (int k = 0; k < state.slots.length; k++) {
			char symbol;
			if ((symbol = input.readChar()) != '\uffff') {
				state.slots[k] = (Equipment) ItemRegistry.instance.getItem(symbol);
			}
		}
		state.cycleIndex = input.readByte();
		state.flags = input.readShort();
		state.nextTickTime = input.readLong();
		state.earliestEventTime = input.readLong();
		state.nextDueTime = (state.nextTickTime <= state.earliestEventTime ? state.nextTickTime : state.earliestEventTime);
		state.mode = input.readByte();
		state.level = input.readByte();
		state.weight = input.readByte();
		state.phase = input.readByte();
		setNightMode(input.readBoolean());
		int size2 = nodes.size();
		for (int k = 0; k < size2; k++) {
			Group group = (Group) nodes.elementAt(k);
			group.addChild(getSprite(group.getUserID()));
			sceneGroup.addChild(group);
		}
		for (int l = 0; l < matrixBuffer.length; l++) {
			matrixBuffer[l] = input.readFloat();
		}
		sceneTransform.set(matrixBuffer);
		for (int l = 0; l < matrixBuffer.length; l++) {
			matrixBuffer[l] = input.readFloat();
		}
		skyTransform.set(matrixBuffer);
		zoomScale = input.readFloat();
		currentYaw = input.readInt();
		displayYaw = input.readInt();
		yawVelocity = input.readInt();
		currentPitch = input.readInt();
		displayPitch = input.readInt();
		pitchVelocity = input.readInt();
		zoomTarget = input.readInt();
		zoomCurrent = input.readInt();
		updateSpeed();
		zoomSpeed = input.readInt();
		cameraMoving = input.readBoolean();
		flagBits = input.readShort();
		phase = input.readByte();
		pendingAction = input.readByte();
		phaseTimer = input.readInt();
		selectedIndex = input.readInt();
		frameKey = input.readShort();
	}

	private static double atanPoly(double x) {
		double x2;
		return (((((x2 = x * x) * 16.15364129822302 + 268.42548195503974) * x2 + 1153.029351540485) * x2 + 1780.406316433197) * x2 + 896.7859740366387) / (((((x2 + 58.95697050844462) * x2 + 536.2653740312153) * x2 + 1666.7838148816338) * x2 + 2079.33497444541) * x2 + 896.7859740366387) * x;
	}

	private static double atanReduce(double x) {
		if (x < 0.41421356237309503D) {
			return atanPoly(x);
		}
		if (x > 2.414213562373095D) {
			return 1.5707963267948966D - atanPoly(1.0D / x);
		}
		return 0.7853981633974483D + atanPoly((x - 1.0D) / (x + 1.0D));
	}

	private static double atanSigned(double x) {
		if (x > 0.0D) {
			return atanReduce(x);
		}
		return -atanReduce(-x);
	}

	private static double atan2(double y, double x) {
		if (y + x == y) {
			if (y >= 0.0D) {
				return 1.5707963267948966D;
			}
			return -1.5707963267948966D;
		}
		double c = atanSigned(y / x);
		if (x < 0.0D) {
			if (c <= 0.0D) {
				return c + 3.141592653589793D;
			}
			return c - 3.141592653589793D;
		}
		return c;
	}

	protected final boolean onMenuKey(short keyCode, int rotation) {
		switch (rotation) {
			case 4096:
			case 1:
				switch (keyCode) {
					case 8:
						saveSlot((byte) 5);
						break;
				}
				break;
		}
		return super.onMenuKey(keyCode, rotation);
	}

	public final void enablePointer() {
		int yTop;
		int marginLeft;
		int marginBot;
		if (GameSettings.screenWidth > 240 && GameSettings.screenHeight > 295) {
			if (GameSettings.screenWidth >= 360) {
				marginLeft = 15;
				yTop = 24;
				marginBot = 76;
			} else {
				marginLeft = 10;
				yTop = 16;
				marginBot = 57;
			}
		} else {
			yTop = 8;
			marginLeft = 5;
			marginBot = 38;
		}
		ImageCache imageCache;
		if ((imageCache = ImageCache.instance).scaledImages == null) {
			imageCache.scaledImages = new Image[2];
			Image clockImage = ResourceLoader.loadImage(5);
			Image tinted1 = Midlet.offsetAlpha(clockImage, 5402677);
			imageCache.scaledImages[0] = Midlet.fadeImage(tinted1, 61, true);
			Image tinted2 = Midlet.offsetAlpha(clockImage, 10546015);
			imageCache.scaledImages[1] = Midlet.fadeImage(tinted2, 61, true);
		}
		buttonImages = imageCache.scaledImages;
		buttonSize = buttonImages[0].getWidth();
		buttonLayout = new int[9];
		buttonLayout[0] = marginLeft + (buttonSize >> 1);
		buttonLayout[1] = GameSettings.screenHeight - marginBot - (buttonSize >> 1);
		buttonLayout[3] = GameSettings.screenWidth - marginLeft - (buttonSize >> 1);
		buttonLayout[4] = GameSettings.screenHeight - marginBot - (buttonSize >> 1);
		buttonLayout[6] = GameSettings.screenWidth - marginLeft - (buttonSize >> 1);
		buttonLayout[7] = GameSettings.screenHeight - marginBot - buttonSize - yTop - (buttonSize >> 1);
		buttonStrip = ImageCache.instance.getMarkImages()[0][0];
	}

	public final void onPointerPressed(int x, int y) {
		savedPitch = currentPitch;
		savedYaw = currentYaw;
		int minDist = Integer.MAX_VALUE;
		int nearestIdx = -1;
		for (int i = 0; i < buttonLayout.length; i += 3) {
			int dist = (x - buttonLayout[i]) * (x - buttonLayout[i]) + (y - buttonLayout[i + 1]) * (y - buttonLayout[i + 1]);
			if (dist < minDist) {
				minDist = dist;
				nearestIdx = i;
			}
		}
		if (nearestIdx != -1 && minDist <= 1024) {
			buttonLayout[nearestIdx + 2] = 1;
			switch (nearestIdx) {
				case 3:
					GameCanvas.instance.queueKey(32);
					break;
				case 6:
					GameCanvas.instance.queueKey(64);
					break;
			}
		}
		// the soft keys of the bottom strip; its middle is left to the globe
		if ((nearestIdx == -1 || minDist > 1024) && (x < GameSettings.screenWidth / 3 || x > GameSettings.screenWidth - GameSettings.screenWidth / 3)) {
			super.onPointerPressed(x, y);
		}
	}

	public final void onPointerReleased(int x, int y) {
		int minDist = Integer.MAX_VALUE;
		int nearestIdx = -1;
		for (int i = 0; i < buttonLayout.length; i += 3) {
			int dist = (x - buttonLayout[i]) * (x - buttonLayout[i]) + (y - buttonLayout[i + 1]) * (y - buttonLayout[i + 1]);
			if (dist < minDist) {
				minDist = dist;
				nearestIdx = i;
			}
			buttonLayout[i + 2] = 0;
		}
		GameCanvas.instance.markKeysReleased(32);
		GameCanvas.instance.markKeysReleased(64);
		if (nearestIdx != -1 && minDist <= 1024) {
			switch (nearestIdx) {
				case 0: {
					handleKey(512);
					break;
				}
			}
			return;
		}
		int mx = x - (GameSettings.screenWidth >> 1);
		int my = y - (GameSettings.screenHeight >> 1);
		float minDistNDC = Float.MAX_VALUE;
		int bestIdxNDC = -1;
		int size = nodes.size();
		for (int i = 0; i < size; i++) {
			ShapeNode node;
			if ((node = (ShapeNode) nodes.elementAt(i)).isRenderingEnabled()) {
				node.getTransform(nodeTransform);
				tempTransform.set(sceneTransform);
				tempTransform.postMultiply(nodeTransform);
				tempTransform.get(matrixBuffer);
				float nx = matrixBuffer[3];
				float ny = matrixBuffer[7];
				float fmx = 2.679492F * (1.0F * GameSettings.screenWidth / GameSettings.screenHeight) * mx / (GameSettings.screenWidth >> 1);
				float fmy = 2.679492F * -my / (GameSettings.screenHeight >> 1);
				float dNDC = (fmx - nx) * (fmx - nx) + (fmy - ny) * (fmy - ny);
				if (dNDC < minDistNDC) {
					minDistNDC = dNDC;
					bestIdxNDC = i;
				}
			}
		}
		if (bestIdxNDC != -1 && minDistNDC <= 0.16F) {
			ShapeNode node = (ShapeNode) nodes.elementAt(bestIdxNDC);
			if (selectedNode != node) {
				selectNode(node, false);
			} else {
				GameCanvas.instance.queueKey(1);
			}
			return;
		}
		if (y > GameSettings.screenHeight - 50) {
			int margin = GameSettings.screenWidth / 3;
			if (x > margin && x < GameSettings.screenWidth - margin) {
				return;
			}
		}
		super.onPointerReleased(x, y);
	}

	public final void hideNotify() {
		if (buttonLayout != null) {
			for (int i = 0; i < buttonLayout.length; i += 3) {
				buttonLayout[i + 2] = 0;
			}
		}
		GameCanvas.instance.markKeysReleased(32);
		GameCanvas.instance.markKeysReleased(64);
		super.hideNotify();
	}

	public final void onPointerDragged(int startX, int startY, int endX, int endY) {
		int baseDeg = 180;
		if (zoomScale >= 2.679492F) {
			double d = 2.58819 / zoomScale;
			int flip = 0;
			if (d < 0.0D) {
				flip++;
				d = -d;
			}
			double rad;
			if (d > 1.0D) {
				rad = Double.NaN;
			} else {
				if (d > 0.7D) {
					rad = 1.5707963267948966D - atanSigned(Math.sqrt(1.0D - d * d) / d);
				} else {
					rad = atanSigned(d / Math.sqrt(1.0D - d * d));
				}
				if (flip > 0) {
					rad = -rad;
				}
			}
			baseDeg = (int) (165.0D - rad / 0.01745329238474369D);
			int back = 180 - 2 * (165 - baseDeg);
			baseDeg -= back;
		}
		int pointerRange = GameSettings.screenWidth <= GameSettings.screenHeight ? GameSettings.screenWidth : GameSettings.screenHeight;
		int yawDelta = (startX - GameCanvas.instance.pointerX << 16) / pointerRange * baseDeg >> 16;
		int pitchDelta = (startY - GameCanvas.instance.pointerY << 16) / pointerRange * baseDeg >> 16;
		currentYaw = yawDelta + savedYaw;
		if (currentYaw > 180) {
			currentYaw -= 360;
		} else if (currentYaw < -180) {
			currentYaw += 360;
		}
		displayYaw = currentYaw - 1;
		currentPitch = pitchDelta + savedPitch;
		if (currentPitch > 90) {
			currentPitch = 90;
		} else if (currentPitch < -90) {
			currentPitch = -90;
		}
		displayPitch = currentPitch - 1;
		cameraMoving = false;
	}
}
