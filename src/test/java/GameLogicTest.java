/*
 * Tests GameLogic directly inside the running emulator. Each test writes colours into the board
 * array that getColors returns, then calls getHighlight, select, collapse and nextDrop in that
 * order and checks moves, score, combo and level. board() calls restart before laying the pattern,
 * so state left by an earlier test is cleared first. Colour 7 never appears in the pattern, so the
 * cells a test sets to 7 form the only group.
 */
import static org.junit.Assert.*;

import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameLogicTest {
	/**
	 * Set by the listener in levelUp, so the dialog's title and animation start can be checked
	 * after the move.
	 */
	static String dialogText;
	static int dialogAnim;

	@BeforeClass
	public static void boot() {
		Emulator.start();
	}

	// A board without any two neighbours of one colour; colour 7 is free for groups.
	static int[][] pattern() {
		int[][] b = GameLogic.getColors();
		// (r * 3 + c) % 5 makes horizontal neighbours differ by 1 and vertical ones by 3, modulo
		// 5, so no two neighbours match: row 0 reads 0 1 2 3 4 0 1 2 and row 1 reads 3 4 0 1 2 3 4
		// 0.
		for (int r = 0; r < 8; r++)
			for (int c = 0; c < 8; c++)
				b[r][c] = (r * 3 + c) % 5;
		return b;
	}

	static int[][] board() {
		GameLogic.restart();
		return pattern();
	}

	static String drain() {
		String s = "";
		int[] d;
		// Each drop is written as column, target row and the row it falls from, with -1 for a new
		// cell; the loop stops when nextDrop returns null.
		while ((d = GameLogic.nextDrop()) != null)
			s += d[0] + "," + d[1] + "," + d[2] + " ";
		return s;
	}

	@Test
	public void groupCodes() {
		int[][] b = board();
		b[0][0] = b[0][1] = 7;
		// Two cells give code 0, three give 1, six give 2, and the 24 cells of rows 0 to 2 give 3
		// and a star. Highlight arrays are indexed [row][column], while getHighlight takes the
		// column first.
		assertEquals(0, GameLogic.getHighlight(0, 0)[0][0]);
		b[1][1] = 7;
		int[][] h = GameLogic.getHighlight(1, 0);
		assertEquals(1, h[1][1]);
		assertEquals(0, h[1][0]);
		assertFalse(GameLogic.hasStar());
		b[0][2] = b[0][3] = b[0][4] = 7;
		assertEquals(2, GameLogic.getHighlight(0, 0)[0][4]);
		for (int c = 0; c < 8; c++)
			b[0][c] = b[1][c] = b[2][c] = 7;
		assertEquals(3, GameLogic.getHighlight(5, 2)[0][0]);
		assertTrue(GameLogic.hasStar());
	}

	@Test
	public void selectScoresAndCombo() {
		int[][] b = board();
		b[0][0] = b[0][1] = 7;
		GameLogic.getHighlight(0, 0);
		GameLogic.select();
		// A pair is no group, so select spends no move.
		assertEquals(25, GameLogic.getMoves());
		for (int c = 0; c < 6; c++)
			b[7][c] = 7;
		GameLogic.getHighlight(0, 7);
		GameLogic.select();
		assertEquals(24, GameLogic.getMoves());
		assertEquals(1, GameLogic.getComboCount());
		// A group of six scores 720 and sets the combo to 1; the later group of three adds 90 and
		// resets the combo to 0.
		assertEquals(36 * 10 * 2, GameLogic.getScore());
		GameLogic.collapse();
		drain();
		b = pattern();
		b[7][0] = b[7][1] = b[7][2] = 7;
		GameLogic.getHighlight(0, 7);
		GameLogic.select();
		assertEquals(0, GameLogic.getComboCount());
		assertEquals(720 + 90, GameLogic.getScore());
	}

	@Test
	public void dropOrder() {
		int[][] b = board();
		b[6][0] = b[7][0] = b[7][1] = 7;
		int above = b[5][0];
		GameLogic.getHighlight(0, 7);
		GameLogic.select();
		GameLogic.collapse();
		assertEquals(-1, b[7][0]);
		// Column 0 lost rows 6 and 7, so each cell falls two rows (row 5 to 7, row 4 to 6, and so
		// on) and rows 0 and 1 get new cells; column 1 lost only row 7, so each cell falls one
		// row.
		assertArrayEquals(new int[] { 0, 7, 5 }, GameLogic.nextDrop());
		assertEquals(above, b[7][0]);
		assertEquals(-1, b[5][0]);
		assertEquals("0,6,4 0,5,3 0,4,2 0,3,1 0,2,0 0,1,-1 0,0,-1 "
				+ "1,7,6 1,6,5 1,5,4 1,4,3 1,3,2 1,2,1 1,1,0 1,0,-1 ", drain());
		for (int r = 0; r < 8; r++)
			for (int c = 0; c < 8; c++)
				assertTrue(b[r][c] >= 0 && b[r][c] < 5);
	}

	@Test
	public void levelUp() {
		int[][] b = board();
		for (int c = 0; c < 8; c++)
			b[0][c] = b[1][c] = b[2][c] = 7;
		GameLogic.setListener(new InputListener() {
			public void showDialog(String title, String[] options, Image titleImage, int animStart) {
				dialogText = title;
				dialogAnim = animStart;
			}
		});
		GameLogic.getHighlight(0, 0);
		GameLogic.select();
		GameLogic.collapse();
		assertEquals(2, GameLogic.getLevel());
		// One move is spent on the clear and ten are added for reaching level 2.
		assertEquals(25 - 1 + 10, GameLogic.getMoves());
		assertEquals(ImageStore.formatText(19, new String[] { "2" }), dialogText);
		assertEquals(1, dialogAnim);
	}

	@Test
	public void stuckBoardEndsGame() {
		int[][] b = board();
		b[0][0] = b[0][1] = b[0][2] = 7;
		GameLogic.getHighlight(4, 4);
		GameLogic.select();
		GameLogic.collapse();
		assertNull(GameLogic.nextDrop());
		assertEquals(25, GameLogic.getMoves());
		// While a group remains, nextDrop returns null and the game goes on. Breaking the group
		// here leaves only a pair, so nextDrop ends the game by setting moves to 0.
		b[0][0] = 6;
		assertNull(GameLogic.nextDrop());
		assertEquals(0, GameLogic.getMoves());
	}

	@Test
	public void freshBoardClearsAndHints() throws Exception {
		// A stored level 4 game (eight colours) with empty cells: a few boards in a hundred have no group.
		DataOutputStream out = Renderer.openOutput("donald");
		// The fields follow the order GameTest.continueGame writes; all 64 cells are empty, so
		// fillBoard must fill the whole board.
		out.writeInt(25);
		out.writeInt(0);
		out.writeInt(4);
		out.writeInt(0);
		out.writeLong(0);
		for (int i = 0; i < 64; i++)
			out.writeInt(-1);
		Renderer.commitStore();
		GameLogic.reset();
		// Over 300 fills, every board must have a group under the cell the hint points at.
		for (int n = 0; n < 300; n++) {
			for (int i = 0; i < 64; i++)
				GameLogic.getColors()[i >> 3][i & 7] = -1;
			GameLogic.fillBoard();
			int[] hint = GameLogic.getHint();
			assertNotEquals(0, GameLogic.getHighlight(hint[0], hint[1])[hint[1]][hint[0]]);
		}
		assertEquals(0, GameLogic.getHint()[2]);
		// The hint's third field is 0 on a fresh board and turns to 1 after 5000 ms of update.
		GameLogic.update(5000);
		assertEquals(1, GameLogic.getHint()[2]);
	}

	@Test
	public void saveAndLoad() {
		int[][] b = board();
		for (int c = 0; c < 6; c++)
			b[3][c] = 7;
		GameLogic.getHighlight(0, 3);
		GameLogic.select();
		GameLogic.update(1234);
		// The copies are taken before saveState, because reset loads back into the same arrays
		// that b holds.
		int[][] saved = new int[8][];
		for (int r = 0; r < 8; r++)
			saved[r] = (int[]) b[r].clone();
		GameLogic.saveState();
		GameLogic.restart();
		GameLogic.reset();
		assertEquals(24, GameLogic.getMoves());
		assertEquals(720, GameLogic.getScore());
		assertEquals(1, GameLogic.getComboCount());
		assertEquals(1234, GameLogic.getPlayTime());
		for (int r = 0; r < 8; r++)
			assertArrayEquals(saved[r], b[r]);

		board();
		// The bare pattern has no group, so this nextDrop ends the game as in stuckBoardEndsGame.
		// The state saved then reloads with 25 moves and an empty cell at (4, 4).
		GameLogic.nextDrop();
		GameLogic.saveState();
		GameLogic.reset();
		assertEquals(25, GameLogic.getMoves());
		assertEquals(-1, b[4][4]);
	}

	@Test
	public void poundAddsMoves() {
		GameLogic.restart();
		GameLogic.onKey(Canvas.KEY_NUM5);
		GameLogic.onKey(Canvas.KEY_POUND);
		// Pound after the fire key takes the 25 moves of a new game to 35.
		assertEquals(35, GameLogic.getMoves());
	}
}
