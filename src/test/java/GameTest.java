/*
 * Plays the real game through Emulator key presses. continueGame writes a saved game to the
 * "donald" store in the field order GameLogic reads, marks it present and picks Continue, so each
 * test starts from the same known board. Results are read back through GameLogic getters, the high
 * score table and one screen pixel. All tests share one emulator, so each first returns to the
 * main menu through toMenu.
 */
import static org.junit.Assert.*;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game screen's jobs, played with keys from the main menu.
 */
public class GameTest {
	static final int FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	@BeforeClass
	public static void boot() {
		Emulator.start();
	}

	/**
	 * A level-1 board without a group, but for two groups of three in colour 2: one under the
	 * player at (4, 4) and one at the bottom left that no drop touches.
	 */
	static int[][] board() {
		int[][] b = new int[8][8];
		for (int r = 0; r < 8; r++)
			for (int c = 0; c < 8; c++)
				b[r][c] = (r * 3 + c) % 5;
		b[4][4] = b[4][5] = b[4][6] = b[7][0] = b[7][1] = b[7][2] = 2;
		return b;
	}

	/** Saves a game as GameLogic keeps it, then picks Continue in the main menu. */
	static void continueGame(int moves, int score) throws Exception {
		toMenu();
		DataOutputStream out = Renderer.openOutput("donald");
		out.writeInt(moves);
		out.writeInt(score);
		out.writeInt(1);
		out.writeInt(0);
		out.writeLong(0);
		int[][] b = board();
		for (int i = 0; i < 64; i++)
			out.writeInt(b[i >> 3][i & 7]);
		Renderer.commitStore();
		// Value 10 at 1 makes Continue act on the record; lastMoveEndsTheGame expects it back at 0
		// once the game ends, and MenuTest finds Continue inert at 0.
		Renderer.setValue(10, 1);
		menuRow(1);
		assertTrue(Emulator.waitForDisplay(1));
		Emulator.sleep(300);
	}

	static void menuRow(int row) {
		Renderer.cursor = row;
		Emulator.press(FIRE);
	}

	static void toMenu() {
		// In the game (state 1), the first right soft key opens the pause dialog and the second
		// leaves it for the main menu; from the menu, no key is pressed.
		if (Renderer.getDisplayState() == 1) {
			Emulator.press(RIGHT_SOFT);
			Emulator.press(RIGHT_SOFT);
		}
		assertTrue(Emulator.waitForDisplay(0));
	}

	static boolean dialogShown() {
		// One pixel at x 10, y 160 is compared with the colour the dialog paints there, with the
		// alpha byte masked off.
		return (Emulator.screen()[160 * GameMIDlet.width + 10] & 0xFFFFFF) == 0xFFC981;
	}

	@Test
	public void newGameShowsFullBoard() {
		toMenu();
		menuRow(0);
		assertTrue(Emulator.waitForDisplay(1));
		Emulator.sleep(300);
		assertEquals(25, GameLogic.getMoves());
		assertEquals(0, GameLogic.getScore());
		for (int i = 0; i < 64; i++)
			assertTrue(GameLogic.getColors()[i >> 3][i & 7] >= 0);
		assertFalse(dialogShown());
	}

	@Test
	public void fireClearsTheGroupAndSavesForContinue() throws Exception {
		continueGame(10, 0);
		// Code 1 at column 6 of row 4 confirms that the player's cell (4, 4) lies in the group of
		// three.
		assertEquals(1, GameLogic.getHighlight(4, 4)[4][6]);
		Emulator.press(FIRE);
		Emulator.sleep(1500);
		// Three cells score 90 and spend one of the ten moves, and every cleared cell has been
		// refilled by now.
		assertEquals(90, GameLogic.getScore());
		assertEquals(9, GameLogic.getMoves());
		int[][] played = new int[8][];
		for (int r = 0; r < 8; r++) {
			played[r] = (int[]) GameLogic.getColors()[r].clone();
			for (int c = 0; c < 8; c++)
				assertTrue(played[r][c] >= 0);
		}
		toMenu();
		// restart clears the game in memory, so Continue must rebuild the played board from the
		// record saved on leaving.
		GameLogic.restart();
		menuRow(1);
		assertTrue(Emulator.waitForDisplay(1));
		Emulator.sleep(300);
		assertEquals(90, GameLogic.getScore());
		for (int r = 0; r < 8; r++)
			assertArrayEquals(played[r], GameLogic.getColors()[r]);
	}

	@Test
	public void walkingMovesTheHighlight() throws Exception {
		continueGame(10, 0);
		Emulator.press(DOWN);
		Emulator.sleep(500);
		Emulator.press(FIRE);
		Emulator.sleep(1000);
		// (4, 5) has no group: nothing clears
		assertEquals(0, GameLogic.getScore());
		assertEquals(10, GameLogic.getMoves());
	}

	@Test
	public void reachingTheTargetLevelsUp() throws Exception {
		// 4990 + 90 reaches the level target, and moves become 5 - 1 + 10 = 14.
		continueGame(5, 4990);
		Emulator.press(FIRE);
		Emulator.sleep(1500);
		assertEquals(2, GameLogic.getLevel());
		assertEquals(14, GameLogic.getMoves());
		assertTrue(dialogShown());
		Emulator.press(FIRE);
		assertFalse(dialogShown());
	}

	@Test
	public void lastMoveEndsTheGameAndRecordsTheScore() throws Exception {
		// The last move brings the score to 300 + 90 = 390 and moves to 0, which ends the game;
		// the first entry of high score table 0 must then hold at least 390.
		continueGame(1, 300);
		Emulator.press(FIRE);
		Emulator.sleep(1500);
		assertEquals(0, GameLogic.getMoves());
		assertTrue(dialogShown());
		Emulator.press(FIRE);
		assertTrue(Emulator.waitForDisplay(0));
		assertEquals(0, Renderer.getValue(10));
		assertTrue(Emulator.midlet.highscores.getScores(0, 0)[0] >= 390);
	}

	@Test
	public void pauseDialogContinuesRestartsAndStartsANewGame() throws Exception {
		continueGame(10, 700);
		// Fire on the pause dialog's first row resumes with the score kept. Two rows down starts a
		// new game at once. The third route asks again in a dialog, and left soft accepts it,
		// leaving score 0 and no saved game.
		Emulator.press(RIGHT_SOFT);
		assertTrue(dialogShown());
		Emulator.press(FIRE);
		assertFalse(dialogShown());
		assertEquals(700, GameLogic.getScore());

		Emulator.press(RIGHT_SOFT);
		Emulator.press(DOWN);
		Emulator.press(DOWN);
		Emulator.press(FIRE);
		Emulator.sleep(300);
		assertEquals(0, GameLogic.getScore());
		assertEquals(25, GameLogic.getMoves());
		assertFalse(dialogShown());

		continueGame(10, 700);
		Emulator.press(RIGHT_SOFT);
		Emulator.press(UP);
		Emulator.press(UP);
		Emulator.press(DOWN);
		Emulator.press(FIRE);
		assertTrue(dialogShown());
		Emulator.press(LEFT_SOFT);
		Emulator.sleep(500);
		assertEquals(0, GameLogic.getScore());
		assertNull(Renderer.openInput("donald"));
		Renderer.commitStore();
	}
}
