import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet's frame: creates the canvas, the menus, the score table and the sound, then runs the
 * intro and one frame about 25 times a second for the current display (menu, game or scores).
 */
public abstract class GameMIDlet extends MIDlet implements Runnable {
	public static int width, height;

	private static GameMIDlet instance;

	public int deviceType;

	protected int screenWidth, screenHeight;

	public SoundPlayer sound;

	public GameCallbacks highscores;

	public DisplayHost softkeys;

	public Navigator menus;

	private Renderer canvas;

	private Thread thread;

	private volatile boolean framePending;

	private boolean intro = true;

	private long start, last;

	public GameMIDlet() {
		instance = this;
	}

	public static GameMIDlet getInstance() {
		return instance;
	}

	protected void startApp() {
		if (thread != null) return;
		String property = getAppProperty("Device-Type");
		if (property != null) deviceType = Integer.parseInt(property.trim());
		Renderer.title = getAppProperty("MIDlet-Name");
		Renderer.serverUrl = getAppProperty("Score-Server");
		Renderer.scoresEnabled = Renderer.serverUrl != null;
		if (Renderer.scoresEnabled && !Renderer.serverUrl.endsWith("/")) Renderer.serverUrl += "/";
		Renderer.promoEnabled = "true".equals(getAppProperty("Promo-Enabled"));
		Renderer.gameId = getAppProperty("Game-Id");
		Renderer.platformId = getAppProperty("Platform-Id");

		canvas = new Renderer(this);
		softkeys = canvas;
		Display.getDisplay(this).setCurrent(canvas);
		width = screenWidth = canvas.getWidth();
		height = screenHeight = canvas.getHeight();
		// 0 title, 1 header, 2 text, 3 unused, 4 window fill, 5 greyed row, 6 cursor, 7 selected text, 8 window border
		MessageBox.init(new int[] { 0x000000, 0x9F504F, 0x000000, 0xFFFFFF, 0xFFC981, 0x808080, 0xBF8952, 0xFFFFFF, 0x000000 });
		sound = new SoundPlayer();
		menus = new Navigator(this);
		highscores = new ScoreSync();
		highscores.init(this, menus, softkeys);
		loadSettings();
		updateSound();
		thread = new Thread(this);
		thread.start();
	}

	protected void pauseApp() {
		requestExit();
		sound.stop();
	}

	protected void destroyApp(boolean unconditional) {
		releaseResources();
	}

	/**
	 * Repaints the canvas and serves the repaint at once.
	 */
	public final void repaintNow() {
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/**
	 * On the frame thread: runs loadImages, then hands one frame about every 40 ms to the event
	 * thread, where keys and painting run too. On the event thread: one frame.
	 */
	public void run() {
		if (Thread.currentThread() != thread) {
			frame();
			framePending = false;
			return;
		}
		start = last = System.currentTimeMillis();
		loadImages();
		while (true) {
			long next = System.currentTimeMillis() + 40;
			if (!framePending) {
				framePending = true;
				Display.getDisplay(this).callSerially(this);
			}
			sleep(next - System.currentTimeMillis());
		}
	}

	/**
	 * The intro until updateIntro ends it, then the current display's frame with its entry hook.
	 */
	private void frame() {
		long now = System.currentTimeMillis();
		int deltaTime = (int) (now - last), timeNow = (int) (now - start);
		last = now;
		if (intro) {
			if (updateIntro(deltaTime, timeNow)) {
				repaintNow();
				return;
			}
			intro = false;
			unloadImages();
			menus.switchScreen(2);
		}
		int state = Renderer.getDisplayState();
		if (Renderer.entered) {
			Renderer.entered = false;
			if (state == 1) resetGame();
			else if (state == 2) highscores.checkPendingAction();
		}
		switch (state) {
			case 0:
				menus.onInput(canvas.heldKey, canvas.heldAction);
				break;
			case 1:
				tick(deltaTime, timeNow);
				processPendingInput();
				break;
			case 2:
				highscores.onInput(canvas.heldKey, canvas.heldAction);
				highscores.resetSession();
				break;
		}
		if (state == 1 || Renderer.needsRedraw) repaintNow();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(Math.max(1, ms));
		} catch (InterruptedException e) {
			// ignore
		}
	}

	protected abstract void loadSettings();

	protected abstract void requestExit();

	protected abstract void releaseResources();

	protected abstract void loadImages();

	protected abstract void unloadImages();

	protected abstract boolean updateIntro(int deltaTime, int timeNow);

	protected abstract void drawIntro(Graphics g);

	protected abstract void updateSound();

	protected abstract void enterState(int state, int value);

	protected abstract void paintBoardScene(Graphics g);

	public abstract void tick(int deltaTime, int timeNow);

	public abstract void resetGame();

	public abstract void processPendingInput();

	public abstract void paintScreen(Graphics g, boolean full);

	public abstract void keyPressed(int key, int gameAction);

	public abstract void keyReleased(int key, int gameAction);

	public abstract void commandAction(Command command);

	public abstract int[][] getLevelIds();

	public abstract String formatScore(int level, int col, int value);
}
