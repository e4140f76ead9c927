/*
 * Drives the main menu by setting Renderer.cursor and pressing keys, then checks the display
 * state, the cursor row and stored values. Display state 0 is the menu and 2 the high scores. Two
 * tests open a message and the text entry screen directly on the event thread and leave them with
 * switchScreen(2).
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu's rows, its keys and soft keys, and the text entry of the score screens.
 */
public class MenuTest {
	static final int FIRE = Canvas.KEY_NUM5, DOWN = Canvas.KEY_NUM8, RIGHT_SOFT = -7;
	/**
	 * Time spent in Emulator.start. If another test class in this JVM has already started the
	 * game, start returns at once and this stays small.
	 */
	static long bootTime;

	@BeforeClass
	public static void boot() {
		long start = System.currentTimeMillis();
		Emulator.start();
		bootTime = System.currentTimeMillis() - start;
	}

	static void menuRow(int row) {
		Renderer.cursor = row;
		Emulator.press(FIRE);
	}

	@Test
	public void keysSkipTheIntroToTheMainMenu() {
		// the two splash screens last 7 s unless a key skips them
		assertTrue(bootTime < 6000);
		assertEquals(0, Renderer.getDisplayState());
	}

	@Test
	public void continueIsInertWithoutASavedGame() {
		// Value 10 at 0 marks no saved game, so fire on row 1 leaves the menu in state 0.
		Renderer.setValue(10, 0);
		menuRow(1);
		assertEquals(0, Renderer.getDisplayState());
	}

	@Test
	public void soundRowSwitchesTheSound() {
		int sound = Renderer.getValue(3);
		menuRow(2);
		// The sound flag in value 3 flips between 0 and 1, and the cursor stays on row 2.
		assertEquals(1 - sound, Renderer.getValue(3));
		assertEquals(2, Renderer.cursor);
	}

	@Test
	public void helpPageGoesBackToItsRow() {
		menuRow(3);
		Emulator.press(RIGHT_SOFT);
		assertEquals(3, Renderer.cursor);
		menuRow(4);
		Emulator.press(RIGHT_SOFT);
		assertEquals(4, Renderer.cursor);
	}

	@Test
	public void highScoresAndBackReturnToTheirRow() {
		menuRow(5);
		assertTrue(Emulator.waitForDisplay(2));
		Emulator.sleep(300);
		Emulator.press(RIGHT_SOFT);
		assertTrue(Emulator.waitForDisplay(0));
		assertEquals(5, Renderer.cursor);
	}

	@Test
	public void keysMoveTheCursorAndAHeldKeyRepeats() {
		Renderer.cursor = 0;
		Emulator.press(DOWN);
		assertEquals(1, Renderer.cursor);
		// Held for 1.5 s, the key repeats from row 1 until the cursor reaches row 6.
		Emulator.serially(() -> Emulator.canvas.keyPressed(DOWN));
		Emulator.sleep(1500);
		Emulator.serially(() -> Emulator.canvas.keyReleased(DOWN));
		assertEquals(6, Renderer.cursor);
	}

	@Test
	public void aMessageWithAnEmptyTitleIsPainted() {
		final boolean[] painted = new boolean[1];
		// All steps run in one event-thread task. If any step throws, painted stays false and
		// serially gives up after its 400 × 5 ms = 2 s wait.
		Emulator.serially(() -> {
			MessageBox.showMessage(null, "", 0, 0, 0, -1, -1, null);
			MessageBox.setText("A");
			MessageBox.paint(Image.createImage(240, 320).getGraphics());
			painted[0] = true;
		});
		Emulator.serially(() -> Emulator.midlet.menus.switchScreen(2));
		assertTrue(painted[0]);
	}

	@Test
	public void textEntryTypesAndClearsLetterByLetter() {
		Emulator.serially(() -> {
			MessageBox.showMessage(null, ImageStore.text(83), 0, 0, 0, -1, -1, null);
			// Empties input field 0 before text entry menu 3 opens, so typed keys start from "".
			Renderer.setStatus(0, "");
			Emulator.midlet.menus.showMenu(3, 0, new Command[] { new Command("OK", Command.OK, 1) });
		});
		Emulator.press('A');
		Emulator.press('7');
		assertEquals("A7", Renderer.getInput(0));
		// Each right soft key removes the last character; the third press finds the field empty,
		// and it stays "".
		Emulator.press(RIGHT_SOFT);
		assertEquals("A", Renderer.getInput(0));
		Emulator.press(RIGHT_SOFT);
		Emulator.press(RIGHT_SOFT);
		assertEquals("", Renderer.getInput(0));
		Emulator.serially(() -> Emulator.midlet.menus.switchScreen(2));
	}
}
