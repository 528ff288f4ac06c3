/*
 * Runs the game on an MIDP canvas. The constructor runs the startup scripts in a fixed order,
 * sizes the memory pool, loads key mappings, allocates an off-screen buffer when output is rotated
 * or scaled, and starts a RenderLoop thread. Each pass of run updates input, then ticks the
 * scripts or shows the pause screen, repaints synchronously, sleeps toward the frame rate and
 * advances the tick count. Scenes sit in three places: the current one, a stack of paused ones
 * that popScene resumes, and a pending list that switchScene searches by name. paint and the
 * pointer handlers use the same offset, rotation and scale settings.
 */
package unnamed;

import engine.GsMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {

	private boolean keysEnabled = true;
	private boolean pointerEnabled = true;

	private static int tickCount = 0;

	public static int getTickCount() {
		return GameScreen.tickCount;
	}

	public static void incrementTickCount() {
		GameScreen.tickCount++;
	}

	/**
	 * One reusable argument that carries the frame index to showLoading_1 and showPause_1.
	 */
	private Value[] loadingArgs = { new Value(0) };
	private ScriptHost sceneContext;
	private ScriptInstance adapterScript;
	private ScriptInstance systemScript;
	private boolean rotated;
	private Image buffer;
	private Graphics bufferGraphics;
	/**
	 * Read only when not rotated, so rotated and scaled are never both true.
	 */
	private boolean scaled;
	private int[] srcPixels;
	/**
	 * Four times the length of srcPixels, since each source pixel becomes a 2×2 block.
	 */
	private int[] dstPixels;
	private int offsetX;
	private int offsetY;
	/**
	 * Shared result of toLogicalPoint; each call overwrites it, so callers read both values before
	 * the next call.
	 */
	private int[] pointBuffer = new int[2];
	/**
	 * Scenes paused by switchScene with keepCurrent, resumed last-in first-out by popScene.
	 */
	private ObjectDeque activeScenes = new ObjectDeque();
	/**
	 * Scenes set aside by popScene(true); switchScene takes one out when its name matches.
	 */
	private ObjectDeque pendingScenes = new ObjectDeque();
	private ScriptHost currentScene;
	private GsMIDlet midlet;
	private boolean running = true;
	private boolean hidden;
	private boolean paused;
	private boolean loadingActive;
	private RenderLoop gameLoop;
	/**
	 * Frames shown by the loading or pause screen; paint advances it while loading, and endLoading
	 * waits on it.
	 */
	private int frameIndex;
	private int frameElapsed;
	private int updateElapsed;

	public GameScreen(GsMIDlet midlet) {
		this.midlet = midlet;
		this.sceneContext = new ScriptHost(this);
		Settings.setBool("MixSE", "true".equals(System.getProperty("supports.mixing")));
		Settings.setBool("IsTouch", this.hasPointerEvents());
		if (Utils.resourceExists("/arguments.cs")) {
			this.loadScript("/arguments.cs");
		}
		this.loadScript("/edition.cs");
		if (Utils.resourceExists("/adapter.cs")) {
			// The adapter instance is kept in a field because its afterConfig_0, initResource_0,
			// beforeUpdate_0 and afterPaint_0 hooks are called later.
			this.adapterScript = ScriptInstance.create(this.sceneContext, 0, 0, 0, true);
			this.adapterScript.load("/adapter.cs");
			this.adapterScript.call("Main_0", null);
		}
		this.loadScript("/config.cs");
		if (Utils.resourceExists("/account.cs")) {
			this.loadScript("/account.cs");
		}
		this.systemScript = ScriptInstance.create(this.sceneContext, 0, 0, 0, true);
		this.systemScript.load("/system.cs");
		// Ticks every script instance once after system.cs loads, before the adapter's
		// afterConfig_0 hook runs.
		ScriptInstance.tickAll();
		if (this.adapterScript != null) {
			this.adapterScript.call("afterConfig_0", null);
		}
		// Comes after every startup script, so the memory values read here are whatever those
		// scripts left in Settings.
		ResourcePool.addCapacity(Settings.getInt("BasicMemory") - Settings.getInt("KeepMemory"),
				Settings.getInt("ImageMemory"));
		Font.init();
		CachedImage.initEffectTables();
		Device.init(this.midlet);
		if (this.adapterScript != null) {
			this.adapterScript.call("initResource_0", null);
		}
		this.systemScript.call("initResource_0", null);
		GameScreen.loadKeyMappings();
		this.offsetX = Settings.getInt("OffsetX");
		this.offsetY = Settings.getInt("OffsetY");
		this.rotated = Settings.getBool("Rotate");
		if (!this.rotated) {
			this.scaled = Settings.getBool("Scale");
		}
		// Rotated or scaled output is drawn into an off-screen buffer first
		if (this.rotated || this.scaled) {
			int width = Settings.getInt("ScreenW");
			int height = Settings.getInt("ScreenH");
			int pixels = width * height;
			ResourcePool.consumeSys(pixels * Settings.getInt("PixelByte"));
			this.buffer = Image.createImage(width, height);
			this.bufferGraphics = this.buffer.getGraphics();
			if (this.scaled) {
				// 20 bytes per pixel: 4 for srcPixels and 16 for the four dstPixels entries;
				// 240×320 pixels charge 1,536,000.
				ResourcePool.consumeSys((pixels << 2) * 5);
				this.srcPixels = new int[pixels];
				this.dstPixels = new int[pixels << 2];
			}
		}
		this.gameLoop = new RenderLoop(this);
		new Thread(this.gameLoop).start();
		midlet.onScreenReady();
	}

	private void loadScript(String path) {
		ScriptInstance loader = ScriptInstance.create(this.sceneContext, 0, 0, 0, true);
		loader.load(path);
		loader.call("Main_0", null);
	}

	public final void startInitialScene() {
		// Stops every kept scene and the current one, then opens the midlet's start scene fresh.
		this.clearScenes(true);
		this.switchScene(this.midlet.getStartScene(), false);
	}

	private static void loadKeyMappings() {
		ObjectList keyArray = (ObjectList) Settings.getEntry("KeyArray").value;
		int[] keyCodes = new int[keyArray.size];
		for (int i = 0; i < keyCodes.length; i++) {
			keyCodes[i] = ((Value) keyArray.items[i]).num;
		}
		Settings.remove("KeyArray");
		ObjectList actArray = (ObjectList) Settings.getEntry("ActArray").value;
		int[] actCodes = new int[actArray.size];
		for (int i = 0; i < actCodes.length; i++) {
			actCodes[i] = ((Value) actArray.items[i]).num;
		}
		Settings.remove("ActArray");
		Keys.setMappings(keyCodes, actCodes);
	}

	public final void switchScene(String name, boolean keepCurrent) {
		if (this.currentScene != null) {
			if (keepCurrent) {
				// Keeping pushes the current scene on activeScenes and pauses it; otherwise it is
				// deactivated and stopped for good.
				this.activeScenes.addLast(this.currentScene);
				this.currentScene.pauseScene();
			} else {
				this.currentScene.setActive(false);
				this.currentScene.stopScene();
			}
		}
		ScriptHost scene;
		// A scene set aside by popScene is resumed; any other name gets a new scene from the
		// midlet, which is then activated.
		if ((scene = this.findCachedScene(name)) == null) {
			(scene = this.midlet.createScene(name)).setActive(true);
		} else {
			scene.resumeScene();
		}
		this.currentScene = scene;
	}

	public final void popScene(boolean keepCurrent) {
		// With no stacked scene there is nothing to return to, so the call does nothing.
		if (this.activeScenes.size <= 0) {
			return;
		}
		// The lookup removes any pending scene of the same name; the current scene is added only
		// when none was found.
		if (keepCurrent && this.findCachedScene(this.currentScene.getName()) == null) {
			this.pendingScenes.addLast(this.currentScene);
		}
		if (this.currentScene != null) {
			if (keepCurrent) {
				this.currentScene.pauseScene();
			} else {
				this.currentScene.setActive(false);
				this.currentScene.stopScene();
			}
		}
		ScriptHost scene = (ScriptHost) this.activeScenes.removeLast();
		scene.resumeScene();
		this.currentScene = scene;
	}

	/**
	 * Called before every scene change: the input of the old scene is not carried into the new one.
	 */
	static void resetState() {
		Keys.reset();
		TouchRegions.reset();
	}

	public final ScriptHost getCurrentScene() {
		return this.currentScene;
	}

	public final void clearScenes(boolean includeCurrent) {
		// Scenes are collected first (stacked ones from the top down, then pending ones from the
		// end, then the current one) and only then stopped.
		ObjectList stopList = new ObjectList();
		while (this.activeScenes.size > 0) {
			stopList.add(this.activeScenes.removeLast());
		}
		while (this.pendingScenes.size > 0) {
			stopList.add(this.pendingScenes.removeLast());
		}
		if (includeCurrent && this.currentScene != null) {
			stopList.add(this.currentScene);
			this.currentScene = null;
		}
		for (int i = 0; i < stopList.size; i++) {
			ScriptHost host = (ScriptHost) stopList.items[i];
			host.setActive(false);
			host.stopScene();
		}
		System.gc();
	}

	private ScriptHost findCachedScene(String name) {
		// Linear search by name; a match is taken out of pendingScenes, so the caller owns it.
		for (int i = 0; i < this.pendingScenes.size; i++) {
			ScriptHost scene;
			if ((scene = (ScriptHost) this.pendingScenes.get(i)).getName().equals(name)) {
				this.pendingScenes.removeAt(i);
				return scene;
			}
		}
		return null;
	}

	@Override
	protected final void paint(Graphics graphics) {
		Graphics screenGraphics = graphics;
		if (!this.rotated && !this.scaled) {
			// Direct drawing moves the origin to the configured offset; buffered drawing starts at
			// the buffer origin and applies the offsets when copying.
			graphics.translate(this.offsetX - graphics.getTranslateX(), this.offsetY - graphics.getTranslateY());
		} else {
			graphics = this.bufferGraphics;
		}
		Graphics drawGraphics = graphics;
		try {
			ScriptHost scene;
			// While loading, or before any scene exists, the system script draws the loading
			// screen with a frame index that rises on every paint.
			if (this.loadingActive || (scene = this.currentScene) == null) {
				DrawCommands.reset();
				int frame = this.frameIndex++;
				this.loadingArgs[0].setInt(frame);
				this.systemScript.call("showLoading_1", this.loadingArgs);
			} else {
				graphics = drawGraphics;
				if (scene != null) {
					scene.draw(graphics);
				}
			}
			DrawCommands.render(graphics);
			// Clears translation left by the drawing, so the buffer graphics, which persist
			// between paints, start at the origin next time.
			drawGraphics.translate(-drawGraphics.getTranslateX(), -drawGraphics.getTranslateY());
			if (this.rotated) {
				Graphics target = screenGraphics;
				int primalWidth = Settings.getInt("PrimalW");
				int screenWidth = Settings.getInt("ScreenW");
				int screenHeight = Settings.getInt("ScreenH");
				// Example: PrimalW 320, ScreenH 240 and zero offsets place the rotated buffer at
				// (80, 0); toLogicalPoint undoes this mapping for touches.
				int destX = primalWidth - screenHeight - this.offsetY;
				int destY = this.offsetX;
				target.drawRegion(this.buffer, 0, 0, screenWidth, screenHeight,
						CachedImage.rotationOrder[1], destX, destY, Graphics.TOP | Graphics.LEFT);
			}
			if (this.scaled) {
				// Doubles every pixel horizontally and vertically
				Graphics target = screenGraphics;
				int screenWidth = Settings.getInt("ScreenW");
				int screenHeight = Settings.getInt("ScreenH");
				int doubleWidth = screenWidth << 1;
				int doubleHeight = screenHeight << 1;
				this.buffer.getRGB(this.srcPixels, 0, screenWidth, 0, 0, screenWidth, screenHeight);
				int dstRow = 0;
				int srcRow = 0;
				for (int row = 0; row < screenHeight; row++) {
					int topIndex = dstRow;
					int bottomIndex = dstRow + doubleWidth;
					for (int col = 0; col < screenWidth; col++) {
						int pixel = this.srcPixels[srcRow + col];
						this.dstPixels[topIndex++] = pixel;
						this.dstPixels[topIndex++] = pixel;
						this.dstPixels[bottomIndex++] = pixel;
						this.dstPixels[bottomIndex++] = pixel;
					}
					// Skips two output rows per source row: for a 240-wide screen each row holds
					// 480 entries, so 960.
					dstRow += doubleWidth << 1;
					srcRow += screenWidth;
				}
				// The doubled image is drawn at the offset without alpha processing.
				target.drawRGB(this.dstPixels, 0, doubleWidth, this.offsetX, this.offsetY, doubleWidth,
						doubleHeight, false);
			}
			if (this.adapterScript != null) {
				DrawCommands.reset();
				this.adapterScript.call("afterPaint_0", null);
				DrawCommands.render(screenGraphics);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The overlay goes straight to the screen, after the buffer copy when rotating or scaling.
		// It also runs when drawing threw.
		this.midlet.paintOverlay(screenGraphics);
	}

	public final void setPointerEnabled(boolean enabled) {
		this.pointerEnabled = enabled;
	}

	public final void setKeysEnabled(boolean enabled) {
		this.keysEnabled = enabled;
	}

	public final void beginLoading() {
		if (!this.loadingActive) {
			synchronized (this.gameLoop) {
				Device.stop();
				Device.release();
				this.loadingActive = true;
				this.frameIndex = 0;
				// The device is stopped and released, the frame index restarts, and anything
				// waiting on the loop object is woken.
				this.gameLoop.notify();
			}
			DrawCommands.reset();
		}
	}

	public final void endLoading() {
		if (this.loadingActive) {
			// Keep the loading screen visible for at least one second's worth of frames
			int perSecond = Settings.getInt("PerSecondFrame");
			// frameIndex advances only in paint, so this polls every 10 ms while another thread
			// paints.
			while (this.frameIndex < perSecond) {
				try {
					Thread.sleep(10L);
				} catch (Exception ignored) {
				}
			}
			this.loadingActive = false;
			DrawCommands.reset();
		}
	}

	public final void stopLoop() {
		// Ends run's inner loop at its next check; the notify wakes anything waiting on the loop
		// object.
		this.running = false;
		synchronized (this.gameLoop) {
			this.gameLoop.notify();
		}
	}

	@Override
	protected final void pointerPressed(int x, int y) {
		if (this.pointerEnabled) {
			int[] logical;
			TouchRegions.updateTouch((logical = this.toLogicalPoint(x, y))[0], logical[1], true);
		}
	}

	@Override
	protected final void pointerDragged(int x, int y) {
		if (this.pointerEnabled) {
			int[] logical;
			TouchRegions.onMove((logical = this.toLogicalPoint(x, y))[0], logical[1]);
		}
	}

	@Override
	protected final void pointerReleased(int x, int y) {
		if (this.pointerEnabled) {
			int[] logical;
			TouchRegions.updateTouch((logical = this.toLogicalPoint(x, y))[0], logical[1], false);
		}
	}

	private int[] toLogicalPoint(int x, int y) {
		if (this.rotated) {
			int primalWidth = Settings.getInt("PrimalW");
			int tmp = x;
			x = y;
			// Rotation swaps the axes: with PrimalW 320, a touch at (300, 100) becomes (100, 20)
			// before the offsets are taken off.
			y = primalWidth - tmp;
		}
		int logicalX = x - this.offsetX;
		int logicalY = y - this.offsetY;
		if (this.scaled) {
			// Scaling halves after the offsets are removed: with offsets (10, 20), a touch at
			// (110, 220) maps to (50, 100).
			logicalX /= 2;
			logicalY /= 2;
		}
		this.pointBuffer[0] = logicalX;
		this.pointBuffer[1] = logicalY;
		return this.pointBuffer;
	}

	@Override
	protected final void keyPressed(int key) {
		if (this.keysEnabled) {
			GameScreen.handleKey(key, true);
		}
	}

	@Override
	protected final void keyReleased(int key) {
		if (this.keysEnabled) {
			GameScreen.handleKey(key, false);
		}
	}

	private static void handleKey(int key, boolean pressed) {
		// Letter keys of QWERTY keyboards are mapped onto the numeric keypad codes
		if (key >= 'a' && key <= 'z') {
			// This layout maps pairs of letters to one code, the other layout single letters; 'g'
			// gives 15 in both, and any letter not listed passes on as its character code.
			if (Settings.getBool("W958C")) {
				switch (key) {
					case 'b':
					case 'v':
						key = 18;
						break;
					case 'c':
					case 'x':
						key = 17;
						break;
					case 'd':
					case 'f':
						key = 14;
						break;
					case 'e':
					case 'r':
						key = 11;
						break;
					case 'g':
					case 'h':
						key = 15;
						break;
					case 'i':
					case 'u':
						key = 13;
						break;
					case 'j':
					case 'k':
						key = 16;
						break;
					case 'm':
					case 'n':
						key = 19;
						break;
					case 't':
					case 'y':
						key = 12;
						break;
					default:
						break;
				}
			} else {
				switch (key) {
					case 'b':
						key = 16;
						break;
					case 'f':
						key = 18;
						break;
					case 'g':
						key = 15;
						break;
					case 'h':
						key = 12;
						break;
					case 'n':
						key = 13;
						break;
					case 'r':
						key = 17;
						break;
					case 't':
						key = 14;
						break;
					case 'v':
						key = 19;
						break;
					case 'y':
						key = 11;
						break;
					default:
						break;
				}
			}
		} else if (key >= '0' && key <= '9') {
			// Digits become 10 to 19, so '5' gives 15; '*' and '#' follow as 20 and 21.
			key = key + 10 - 48;
		} else if (key == '#') {
			key = 21;
		} else if (key == '*') {
			key = 20;
		} else if ((key = Keys.mapKeyCode(key)) == 0) {
			return;
		}
		Keys.setKey(key, pressed);
		int mapped;
		// Any key linked to the mapped code is set to the same state too.
		if ((mapped = Keys.getLinkedKey(key)) == 0) {
			return;
		}
		Keys.setKey(mapped, pressed);
	}

	@Override
	public final void hideNotify() {
		// The setting is raised on every call, even when the screen is already hidden.
		Settings.setBool("hideNotify", true);
		if (this.hidden) {
			return;
		}
		// Hiding leaves paused set, so after showNotify the pause screen stays until a key press
		// or touch.
		this.paused = true;
		this.hidden = true;
		this.frameIndex = 0;
		if (this.paused) {
			Device.pause();
		}
		Keys.reset();
		TouchRegions.reset();
	}

	@Override
	public final void showNotify() {
		if (!this.hidden) {
			return;
		}
		this.hidden = false;
		// Input is cleared, but paused stays as hideNotify left it.
		Keys.reset();
		TouchRegions.reset();
	}

	@Override
	public final void run() {
		this.setFullScreenMode(true);
		Display.getDisplay(this.midlet).setCurrent(this);
		while (true) {
			try {
				this.startInitialScene();
				while (this.running) {
					// At 20 frames per second the budget is 50 ms; a 30 ms pass then sleeps 50 −
					// 30 − 7 = 13 ms.
					int frameDelay = 1000 / Settings.getInt("PerSecondFrame");
					long frameStart = System.currentTimeMillis();
					if (this.adapterScript != null && !this.hidden) {
						this.adapterScript.call("beforeUpdate_0", null);
					}
					Keys.update();
					TouchRegions.tick();
					DrawCommands.reset();
					if (!this.hidden && !this.loadingActive) {
						long updateStart = System.currentTimeMillis();
						try {
							if (this.paused) {
								int frame = this.frameIndex++;
								this.loadingArgs[0].setInt(frame);
								this.systemScript.call("showPause_1", this.loadingArgs);
								// Any pressed key or touch mode 1 leaves pause; the device state
								// is set to 0 and then back to its previous value.
								if (Keys.getPressedKey() != 0 || TouchRegions.getMode() == 1) {
									this.paused = false;
									int state = Device.getState();
									Device.setState(0);
									Device.setState(state);
									Keys.reset();
									TouchRegions.reset();
								}
							} else {
								ScriptInstance.tickAll();
							}
						} catch (Exception exception) {
							Log.print("Call function stack :");
							ObjectList messages = ScriptInstance.getMessages();
							for (int k = 0; k < messages.size; k++) {
								Log.print((String) messages.items[k]);
							}
							exception.printStackTrace();
							// A script failure logs the call stack and leaves the inner loop,
							// which ends the midlet below.
							break;
						}
						this.updateElapsed = (int) (System.currentTimeMillis() - updateStart);
					}
					TouchRegions.endFrame();
					Keys.endFrame();
					if (!this.hidden && !this.loadingActive) {
						synchronized (Utils.lock) {
							// serviceRepaints blocks until paint finishes, so the whole paint runs
							// while Utils.lock is held.
							this.repaint();
							this.serviceRepaints();
						}
					}
					this.frameElapsed = (int) (System.currentTimeMillis() - frameStart);
					int sleepTime;
					if ((sleepTime = frameDelay - this.frameElapsed - 7) > 0) {
						Thread.sleep(sleepTime);
					} else {
						Thread.yield();
					}
					// CachedImage.isFreeable compares lastUsed against this count.
					GameScreen.incrementTickCount();
				}
			} catch (Exception e) {
				// Any other exception restarts from the initial scene.
				Log.print(e.getMessage());
				continue;
			}
			// Reached when running is cleared or a script fails.
			this.midlet.notifyDestroyed();
			return;
		}
	}

	public final String getProperty(String key) {
		return this.midlet.getAppProperty(key);
	}

	public final boolean openUrl(String url) {
		try {
			return this.midlet.platformRequest(url);
		} catch (Exception exception) {
			return false;
		}
	}

	public final int getFrameElapsed() {
		return this.frameElapsed;
	}

	public final int getUpdateElapsed() {
		// Time of the last script update alone; it is left unchanged while hidden or loading.
		return this.updateElapsed;
	}

	static boolean isLoadingActive(GameScreen screen) {
		return screen.loadingActive;
	}

	static boolean isRunning(GameScreen screen) {
		return screen.running;
	}
}
