import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * The score table and its screens, as the MIDlet and the game see them.
 */
public interface GameCallbacks {
	public void init(GameMIDlet midlet, Navigator navigator, DisplayHost displayHost);
	public int recordScore(int level, int[] score, String playerName);
	public void onInput(int keyCode, int gameAction);
	public void resetSession();
	public void render(Graphics graphics, boolean full);
	public void onCommand(Command command);
	public void checkPendingAction();
	public void onKeyPress(int keyCode, int gameAction);
	public void onKeyRelease(int keyCode, int gameAction);
	public int[] getScores(int level, int rank);
	public void setMode(int index);
}
