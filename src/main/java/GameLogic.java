/*
 * Holds one game's state in statics and applies the board rules to it. A move runs in a fixed
 * order: getHighlight collects the group under the cursor into group, select scores it, collapse
 * empties its cells and lists the moves and refills in drops, and nextDrop applies one entry per
 * call until it returns null. collapse reads group, so getHighlight must not run between select
 * and collapse. saveState and reset keep the game in the record store "donald".
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;

/**
 * The rules of the game: an 8 by 8 board of coloured tiles, indexed [row][column], -1 where a
 * cell is empty. A group of three or more 4-connected cells of one colour clears; the tiles above
 * drop and new ones fill the column from the top.
 */
public class GameLogic {
	private static final Random random = new Random();
	private static final int[][] colors = new int[8][8];
	private static final int[][] highlight = new int[8][8];
	// cells as row * 8 + column
	private static final int[] group = new int[64];
	/**
	 * Each entry is {column, target row, source row}, where a source of -1 means a new random
	 * tile; a column yields at most 8 entries, so 64 suffice.
	 */
	private static final int[][] drops = new int[64][];
	/**
	 * Column and row of the hint cell, then 1 when the hint should be shown.
	 */
	private static final int[] hint = new int[3];

	private static int moves, score, level, combo;
	private static long playTime;
	private static int idleTime;
	/**
	 * groupSize is the group found by the last getHighlight (0 when under 3 cells); marked is how
	 * many cells of group collapse clears.
	 */
	private static int groupSize, marked, dropCount, dropIndex;
	private static int hintSize;
	private static boolean star;
	private static InputListener listener;

	public static int[][] getColors() { return colors; }
	public static long getPlayTime() { return playTime; }
	public static int getMoves() { return moves; }
	public static int getScore() { return score; }
	public static int getLevel() { return level; }
	public static int getComboCount() { return combo; }
	public static boolean hasStar() { return star; }
	public static void setListener(InputListener l) { listener = l; }

	public static void update(int ms) {
		playTime += ms;
		idleTime += ms;
	}

	public static void onKey(int key) {
		if (key == Canvas.KEY_POUND) moves += 10;
	}

	// The cells of the group around (col, row) go into cells; returns its size.
	private static int collect(int col, int row, int[] cells, boolean[] seen) {
		// An empty start cell gives size 0; cells doubles as the queue, entries before n having
		// been expanded.
		int colour = colors[row][col], size = 0;
		if (colour != -1) {
			seen[row * 8 + col] = true;
			cells[size++] = row * 8 + col;
		}
		for (int n = 0; n < size; n++) {
			int r = cells[n] >> 3, c = cells[n] & 7;
			// d = 0..3 steps up, left, down, right
			for (int d = 0; d < 4; d++) {
				// Java's % keeps the sign, so d = 0 gives (-1, 0), d = 1 (0, -1), d = 2 (1, 0) and
				// d = 3 (0, 1).
				int r2 = r + (d - 1) % 2, c2 = c + (d - 2) % 2;
				if (r2 >= 0 && r2 < 8 && c2 >= 0 && c2 < 8 && !seen[r2 * 8 + c2] && colors[r2][c2] == colour) {
					seen[r2 * 8 + c2] = true;
					cells[size++] = r2 * 8 + c2;
				}
			}
		}
		return size;
	}

	// Finds the largest group that clears and keeps one of its cells as the hint; returns its size.
	private static int findHint() {
		boolean[] seen = new boolean[64];
		int[] cells = new int[64];
		hintSize = 0;
		for (int i = 0; i < 64; i++) {
			if (!seen[i]) {
				int size = collect(i & 7, i >> 3, cells, seen);
				// Strictly greater keeps the earliest of equal groups, and i is that group's
				// lowest row-major cell.
				if (size >= 3 && size > hintSize) {
					hintSize = size;
					hint[0] = i & 7;
					hint[1] = i >> 3;
				}
			}
		}
		return hintSize;
	}

	private static int gain(int size) {
		// Size 3 gives 90; size 6 with combo 0 gives 360 * 2 = 720, and with combo 2, 360 * 4 =
		// 1440.
		return size * size * 10 * (1 + (size >= 6 ? combo + 1 : 0));
	}

	public static int[][] getHighlight(int col, int row) {
		groupSize = collect(col, row, group, new boolean[64]);
		int code = 0;
		// 3 when this clear reaches the level's target of level * 5000, else 2 for six or more
		// cells, else 1.
		if (groupSize >= 3) code = score + gain(groupSize) >= level * 5000 ? 3 : groupSize >= 6 ? 2 : 1;
		else groupSize = 0;
		star = code == 3;
		for (int i = 0; i < 8; i++)
			for (int j = 0; j < 8; j++)
				highlight[i][j] = 0;
		for (int n = 0; n < groupSize; n++)
			highlight[group[n] >> 3][group[n] & 7] = code;
		findHint();
		return highlight;
	}

	public static void select() {
		if (groupSize == 0)
			return;
		moves--;
		score += gain(groupSize);
		// gain ran before combo grows, so it counts only earlier consecutive clears of six or
		// more; a smaller clear resets the count.
		combo = groupSize >= 6 ? combo + 1 : 0;
		marked = groupSize;
		groupSize = 0;
		idleTime = 0;
	}

	public static void collapse() {
		for (int n = 0; n < marked; n++)
			colors[group[n] >> 3][group[n] & 7] = -1;
		marked = 0;
		dropCount = dropIndex = 0;
		for (int col = 0; col < 8; col++) {
			int to = 7;
			for (int row = 7; row >= 0; row--) {
				if (colors[row][col] != -1) {
					// Scanning from the bottom, each tile moves to the lowest free row and tiles
					// already in place get no entry; since entries run bottom-up, every target is
					// empty when nextDrop applies it.
					if (row != to) drops[dropCount++] = new int[] { col, to, row };
					to--;
				}
			}
			// Rows above the last kept tile get new tiles, lowest first.
			for (; to >= 0; to--)
				drops[dropCount++] = new int[] { col, to, -1 };
		}
		// At most one level is gained per collapse; listener is used without a check, so
		// setListener must come first.
		if (score >= level * 5000) {
			level++;
			moves += 10;
			listener.showDialog(ImageStore.formatText(19, new String[] { level + "" }), null, null, 1);
		}
	}

	public static int[] nextDrop() {
		if (dropIndex == dropCount) {
			// After the last drop, moves becomes 0 when no group of three is left.
			if (findHint() == 0) moves = 0;
			return null;
		}
		int[] drop = drops[dropIndex++];
		if (drop[2] < 0) {
			// Colours run from 0 to min(8, 4 + level) - 1: five at level 1, eight from level 4.
			colors[drop[1]][drop[0]] = random.nextInt(Math.min(8, 4 + level));
		} else {
			colors[drop[1]][drop[0]] = colors[drop[2]][drop[0]];
			colors[drop[2]][drop[0]] = -1;
		}
		return drop;
	}

	public static int[] getHint() {
		// Shown only when a group exists and 5000 ms have passed since the last select or new
		// game.
		hint[2] = hintSize != 0 && idleTime >= 5000 ? 1 : 0;
		return hint;
	}

	public static void saveState() {
		// Before any game was set up the stored one is kept.
		if (level == 0)
			return;
		try {
			// Layout: moves, score, level and combo as ints, playTime as a long, then 64 colours
			// row by row; reset reads the same order.
			DataOutputStream out = Renderer.openOutput("donald");
			out.writeInt(moves);
			out.writeInt(score);
			out.writeInt(level);
			out.writeInt(combo);
			out.writeLong(playTime);
			for (int i = 0; i < 64; i++)
				out.writeInt(colors[i >> 3][i & 7]);
			Renderer.commitStore();
		} catch (Exception e) {
			// ignore
		}
	}

	private static void newGame() {
		level = 1;
		score = combo = 0;
		moves = 25;
		playTime = 0;
		groupSize = marked = dropCount = dropIndex = hintSize = idleTime = 0;
		star = false;
		for (int i = 0; i < 64; i++)
			colors[i >> 3][i & 7] = -1;
	}

	public static void reset() {
		newGame();
		try {
			DataInputStream in = Renderer.openInput("donald");
			int saved;
			// A missing store or a first int (moves) of 0 leaves the game from newGame.
			if (in != null && (saved = in.readInt()) != 0) {
				moves = saved;
				score = in.readInt();
				level = in.readInt();
				combo = in.readInt();
				playTime = in.readLong();
				for (int i = 0; i < 64; i++)
					colors[i >> 3][i & 7] = in.readInt();
			}
			Renderer.commitStore();
		} catch (Exception e) {
			// ignore
		}
	}

	public static void fillBoard() {
		boolean fresh = true;
		for (int i = 0; i < 64; i++)
			if (colors[i >> 3][i & 7] != -1) fresh = false;
		// An all-empty board is refilled until it has a group to clear; otherwise only empty cells
		// are filled, once.
		do {
			for (int i = 0; i < 64; i++)
				if (fresh || colors[i >> 3][i & 7] == -1) colors[i >> 3][i & 7] = random.nextInt(Math.min(8, 4 + level));
		} while (findHint() == 0 && fresh);
	}

	public static void restart() {
		newGame();
		fillBoard();
	}
}
