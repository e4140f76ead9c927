import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The menu screens: the main menu (page 2) with its help and about pages, and the lists, text
 * pages and text entry that the score table shows through showMenu.
 */
public final class Navigator {
	/** Text ids of the main menu rows; row 2 is the sound row. */
	private static final int[] menuTexts = { 50, 49, 1, 3, 4, 5, 6 };

	private final GameMIDlet midlet;

	private final Command select, back, clear;

	/** The own page shown (2 main menu, 3 help, 4 about), or -1 for a score table screen. */
	private int page = -1;

	/** 0 a list of count rows, 1 a text page, 3 text entry. */
	private int type, count;

	private final int[] rows = new int[5];

	private Command[] shown;

	private int heldFrames;

	public Navigator(GameMIDlet midlet_) {
		midlet = midlet_;
		select = new Command(ImageStore.text(11), Command.OK, 1);
		back = new Command(ImageStore.text(14), Command.BACK, 1);
		clear = new Command(ImageStore.text(18), Command.CANCEL, 1);
	}

	public final void setMenuIndex(int page_, int index) {
		rows[page_] = index;
	}

	public final void switchScreen(int page_) {
		Renderer.markShown(0);
		page = page_;
		type = page == 2 ? 0 : 1;
		count = page == 2 ? menuTexts.length : 1;
		setCommands(new Command[] { page == 2 ? select : back });
		midlet.enterState(page, count);
		if (page == 2) {
			MessageBox.showList(count, null, ImageStore.text(0), Graphics.HCENTER, 0, 0, -1, -1, Renderer.title);
			for (int i = 0; i < count; i++)
				MessageBox.addItem(i, null, ImageStore.text(menuTexts[i] + (i == 2 ? Renderer.getValue(3) : 0)), i == 1 && Renderer.getValue(10) == 0 ? 2 : 0);
		} else {
			MessageBox.showMessage(null, ImageStore.text(page), 0, 0, 0, -1, -1, null);
			MessageBox.setText(ImageStore.text(page == 3 ? 7 : 8));
		}
		Renderer.cursor = rows[page];
		MessageBox.scroll(0);
	}

	/**
	 * Shows a screen of the score table with its commands: type 0 a list of count rows, 1 a text
	 * page, 3 text entry into field 0.
	 */
	public final void showMenu(int type_, int count_, Command[] commands) {
		page = -1;
		type = type_;
		count = count_;
		setCommands(commands);
		midlet.enterState(type, count);
		if (type == 3) showInput();
	}

	public final void onKeyPress(int key, int action) {
		if (type == 3) {
			if (key >= 32 && key < 127) {
				Renderer.setStatus(0, Renderer.getInput(0) + (char) key);
				showInput();
			}
			return;
		}
		int step = direction(key, action);
		if (step != 0) move(step);
		else if (page == 2 && (action == Canvas.FIRE || key == Canvas.KEY_NUM5)) selectRow(Renderer.cursor);
	}

	/**
	 * Called every frame with the key held down: a held up or down repeats.
	 */
	public final void onInput(int key, int action) {
		int step = type == 3 ? 0 : direction(key, action);
		if (step == 0) heldFrames = 0;
		else if (++heldFrames > 8 && heldFrames % 3 == 0) move(step);
	}

	public final void handleCommand(Command command) {
		if (command == clear) {
			String text = Renderer.getInput(0);
			Renderer.setStatus(0, text.substring(0, text.length() - 1));
			showInput();
		} else if (command == select) selectRow(Renderer.cursor);
		else if (command == back) switchScreen(2);
	}

	private int direction(int key, int action) {
		if (action == Canvas.UP || key == Canvas.KEY_NUM2) return -1;
		if (action == Canvas.DOWN || key == Canvas.KEY_NUM8) return 1;
		return 0;
	}

	private void move(int step) {
		if (type == 0) Renderer.cursor = Math.max(0, Math.min(count - 1, Renderer.cursor + step));
		MessageBox.scroll(type == 0 ? 0 : step);
	}

	private void selectRow(int row) {
		rows[2] = row;
		switch (row) {
			case 1:
				if (Renderer.getValue(10) == 0) break;
			case 0:
				Renderer.setValue(11, row);
				setCommands(null);
				Renderer.markShown(1);
				break;
			case 2:
				Renderer.setValue(3, 1 - Renderer.getValue(3));
				midlet.updateSound();
				switchScreen(2);
				break;
			case 3:
			case 4:
				switchScreen(row);
				break;
			case 5:
				Renderer.setValue(12, 1);
				setCommands(null);
				Renderer.markShown(2);
				break;
			case 6:
				midlet.releaseResources();
				midlet.notifyDestroyed();
				break;
		}
	}

	/**
	 * Shows field 0 and offers Clear while it is not empty.
	 */
	private void showInput() {
		MessageBox.setText(Renderer.getInput(0));
		midlet.softkeys.removeCommand(clear);
		if (Renderer.getInput(0).length() > 0) midlet.softkeys.add(clear, null);
	}

	private void setCommands(Command[] commands) {
		if (shown != null)
			for (int i = 0; i < shown.length; i++)
				midlet.softkeys.removeCommand(shown[i]);
		midlet.softkeys.removeCommand(clear);
		shown = commands;
		if (shown != null)
			for (int i = 0; i < shown.length; i++)
				midlet.softkeys.add(shown[i], null);
	}
}
