import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * The screen's soft keys: commands shown on the left and right soft key, with a label or an icon.
 */
public interface DisplayHost {
	public void add(Command command, Image icon);
	public void removeCommand(Command command);
	public void setBusy(boolean busy);
}
