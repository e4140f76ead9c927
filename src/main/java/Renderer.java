import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas: paints the current display (intro, menu, game or scores), hands it the
 * keys and commands and draws the soft-key labels. Its statics hold the settings read from the
 * application properties, the values the parts share, the text-entry fields and the record
 * store streams.
 */
public final class Renderer extends Canvas implements DisplayHost, CommandListener {
	public static boolean needsRedraw, scoresEnabled, promoEnabled;

	/** The selected list row. */
	public static int cursor;

	public static String title, errorDetail, serverUrl, gameId, platformId;

	/** -1 intro, 0 menu, 1 game, 2 scores. */
	private static int displayState = -1;

	/** Set when a display is shown; the next frame runs its entry hook and clears it. */
	static boolean entered;

	private static int[] values = new int[16];

	private static String[] fields = new String[1];

	private static RecordStore store;

	private static ByteArrayOutputStream output;

	private final GameMIDlet midlet;

	/** Commands in the order added. */
	private final Vector commands = new Vector(), icons = new Vector();

	/** The key held down and its game action, 0 when none. */
	int heldKey, heldAction;

	public Renderer(GameMIDlet midlet_) {
		midlet = midlet_;
		setFullScreenMode(true);
		setCommandListener(this);
	}

	public static int getDisplayState() {
		return displayState;
	}

	public static void markShown(int state) {
		displayState = state;
		entered = needsRedraw = true;
	}

	/**
	 * 3 sound (0 on, 1 off), 10 a saved game exists, 11 the menu chose Continue, 12 the scores
	 * were opened from the menu.
	 */
	public static int getValue(int index) {
		return values[index];
	}

	public static void setValue(int index, int value) {
		values[index] = value;
	}

	public static void setStatus(int index, String text) {
		fields[index] = text;
	}

	public static String getInput(int index) {
		return fields[index];
	}

	/**
	 * Record 1 of the record store as a stream, or null. commitStore closes the store.
	 */
	public static DataInputStream openInput(String name) {
		try {
			store = RecordStore.openRecordStore(name, false);
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A stream whose bytes commitStore writes as record 1 of the record store.
	 */
	public static DataOutputStream openOutput(String name) {
		try {
			store = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
			// commitStore then writes nothing
		}
		output = new ByteArrayOutputStream();
		return new DataOutputStream(output);
	}

	public static void commitStore() {
		try {
			if (output != null) {
				byte[] data = output.toByteArray();
				if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
				else store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			// ignore
		}
		output = null;
		store = null;
	}

	public void add(Command command, Image icon) {
		commands.addElement(command);
		icons.addElement(icon);
		addCommand(command);
		needsRedraw = true;
	}

	public void removeCommand(Command command) {
		int index = commands.indexOf(command);
		if (index >= 0) {
			commands.removeElementAt(index);
			icons.removeElementAt(index);
		}
		super.removeCommand(command);
		needsRedraw = true;
	}

	public void setBusy(boolean busy) {
		setFullScreenMode(busy);
	}

	/**
	 * The newest command of the left (OK, SCREEN, ITEM) or the right (BACK, CANCEL, EXIT, STOP)
	 * soft key, as its index, or -1.
	 */
	private int softKey(boolean left) {
		for (int i = commands.size() - 1; i >= 0; i--) {
			int type = ((Command) commands.elementAt(i)).getCommandType();
			if (left == (type == Command.OK || type == Command.SCREEN || type == Command.ITEM)) return i;
		}
		return -1;
	}

	protected void paint(Graphics g) {
		switch (displayState) {
			case -1:
				midlet.drawIntro(g);
				break;
			case 0:
				// the whole screen is drawn again, the list too
				needsRedraw = true;
				midlet.paintBoardScene(g);
				MessageBox.paint(g);
				break;
			case 1:
				midlet.paintScreen(g, true);
				break;
			case 2:
				needsRedraw = true;
				midlet.paintBoardScene(g);
				midlet.highscores.render(g, true);
				break;
		}
		g.setClip(0, 0, getWidth(), getHeight());
		Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		g.setFont(font);
		for (int side = 0; side < 2; side++) {
			int index = softKey(side == 0);
			if (index < 0) continue;
			int x = side == 0 ? 2 : getWidth() - 2, anchor = Graphics.BOTTOM | (side == 0 ? Graphics.LEFT : Graphics.RIGHT);
			Image icon = (Image) icons.elementAt(index);
			if (icon != null) g.drawImage(icon, x, getHeight() - 2, anchor);
			else {
				String label = ((Command) commands.elementAt(index)).getLabel();
				g.setColor(0x000000);
				g.drawString(label, x + 1, getHeight() - 1, anchor);
				g.setColor(0xFFFFFF);
				g.drawString(label, x, getHeight() - 2, anchor);
			}
		}
	}

	protected void keyPressed(int key) {
		if (key == -6 || key == -7) {
			int index = softKey(key == -6);
			if (index >= 0) commandAction((Command) commands.elementAt(index), this);
			return;
		}
		heldKey = key;
		heldAction = action(key);
		switch (displayState) {
			case -1:
			case 1:
				midlet.keyPressed(key, heldAction);
				break;
			case 0:
				midlet.menus.onKeyPress(key, heldAction);
				break;
			case 2:
				midlet.highscores.onKeyPress(key, heldAction);
				break;
		}
	}

	protected void keyReleased(int key) {
		if (key == heldKey) heldKey = heldAction = 0;
		switch (displayState) {
			case -1:
			case 1:
				midlet.keyReleased(key, action(key));
				break;
			case 2:
				midlet.highscores.onKeyRelease(key, action(key));
				break;
		}
	}

	private int action(int key) {
		try {
			return getGameAction(key);
		} catch (Exception e) {
			return 0;
		}
	}

	public void commandAction(Command command, Displayable displayable) {
		switch (displayState) {
			case 0:
				midlet.menus.handleCommand(command);
				break;
			case 1:
				midlet.commandAction(command);
				break;
			case 2:
				midlet.highscores.onCommand(command);
				break;
		}
	}
}
