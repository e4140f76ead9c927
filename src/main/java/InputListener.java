import javax.microedition.lcdui.Image;

/**
 * Receives the messages that the game rules raise, such as the level-up message.
 */
public interface InputListener {
	public void showDialog(String title, String[] options, Image titleImage, int animStart);
}
