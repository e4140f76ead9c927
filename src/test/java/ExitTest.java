import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Exit in the main menu saves the game in progress, so that Continue finds it next time.
 */
public class ExitTest {
	@Test
	public void exitSavesTheGame() throws Exception {
		Emulator.start();
		Renderer.cursor = 0;
		Emulator.press(Canvas.KEY_NUM5);
		assertTrue(Emulator.waitForDisplay(1));
		Emulator.sleep(500);
		assertNull(Renderer.openInput("donald"));
		Emulator.press(-7);
		Emulator.press(-7);
		assertTrue(Emulator.waitForDisplay(0));
		Renderer.cursor = 6;
		Emulator.serially(() -> Emulator.canvas.keyPressed(Canvas.KEY_NUM5));
		DataInputStream in = Renderer.openInput("donald");
		assertEquals(25, in.readInt());
		Renderer.commitStore();
	}
}
