/*
 * Checks text and sprite resources inside the running emulator. It covers ImageStore text with
 * placeholders, Sprite timing and drawing past an animation's end, and TextRenderer measuring and
 * drawing with glyphs from an image or with the font as fallback. Drawing is checked by reading
 * single pixels back from a 40×40 image.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourcesTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
		// Sprite.initialize runs after the game has started and before any Sprite is built.
		Sprite.initialize();
	}

	@Test
	public void formatTextFillsPlaceholders() {
		assertEquals("Donald", ImageStore.text(0));
		assertEquals("Level 3!", ImageStore.formatText(19, new String[] { "3" }));
		assertEquals("Rank 2 of 7", ImageStore.formatText(95, new String[] { "2", "7" }));
	}

	@Test
	public void spriteTimingComesFromSpritesTxt() {
		// 84: six 24x24 frames of 100 ms; 86: six frames of 50 ms
		Sprite s = new Sprite(0, new int[] { -2147483564, -2147483562 });
		assertEquals(24, s.getWidth());
		assertEquals(24, s.getHeight());
		// Frame 3 starts at 3 × 100 ms = 300, and six frames last 600; after setAnimation(1), the
		// 50 ms strip gives 150 and 300.
		assertEquals(300, s.getFrameTime(3));
		assertEquals(600, s.getAnimationLength());
		s.setAnimation(1, false, true);
		assertEquals(150, s.getFrameTime(3));
		assertEquals(300, s.getAnimationLength());
	}

	@Test
	public void spritePastItsEndStillDrawsAFrame() {
		Sprite s = new Sprite(0, -2147483564);
		for (int loop = 0; loop < 2; loop++) {
			s.setAnimation(0, loop == 1, true);
			// 650 ms is past the 600 ms strip, both with and without looping.
			s.advance(650);
			for (int how = 0; how < 3; how++) {
				Image image = Image.createImage(40, 40);
				Graphics g = image.getGraphics();
				if (how == 0) s.draw(g, 20, 20);
				else if (how == 1) s.drawWithDelay(g, 20, 20, 1000);
				else s.drawAtTime(g, 20, 20, 5000);
				// one 24x24 frame centred on (20, 20); a frame past the strip leaves it white
				assertEquals(0xE02020, pixel(image, 20, 20));
				// The frame covers x 8 to 31, so x 7 and x 32 lie just outside it.
				assertEquals(0xFFFFFF, pixel(image, 7, 20));
				assertEquals(0xFFFFFF, pixel(image, 32, 20));
			}
		}
	}

	@Test
	public void textWithoutGlyphsUsesTheFont() {
		Font font = Font.getDefaultFont();
		TextRenderer text = new TextRenderer(null, ImageStore.getData(255), font);
		assertEquals(font.stringWidth("Hello world"), text.measureWidth("Hello world"));
		assertEquals(font.getHeight(), text.getLineHeight());
	}

	@Test
	public void glyphCharactersComeFromTheImage() {
		// Columns 0 to 2 are blue and 3 to 7 red, so the glyph at x 3, 5 wide is all red.
		Image glyphs = Image.createImage(8, 30);
		Graphics g = glyphs.getGraphics();
		g.setColor(0x0000FF);
		g.fillRect(0, 0, 8, 30);
		g.setColor(0xFF0000);
		g.fillRect(3, 0, 5, 30);
		Font font = Font.getDefaultFont();
		// one entry: 'A' at x 3, 5 wide
		TextRenderer text = new TextRenderer(glyphs, new byte[] { 0, 1, 0, 'A', 0, 3, 5 }, font);
		// A comes from the image and is 5 wide; B has no entry and is measured with the font; the
		// line height is the image's 30.
		assertEquals(5 + font.stringWidth("B"), text.measureWidth("AB"));
		assertEquals(30, text.getLineHeight());

		Image image = Image.createImage(40, 40);
		// Anchored at the bottom right (20, 35), the 5×30 glyph covers x 15 to 19 and y 5 to 34.
		// The checks hit both corners and one pixel each to the left, right and above.
		text.drawText(image.getGraphics(), "A", 20, 35, Graphics.BOTTOM | Graphics.RIGHT);
		assertEquals(0xFF0000, pixel(image, 15, 5));
		assertEquals(0xFF0000, pixel(image, 19, 34));
		assertEquals(0xFFFFFF, pixel(image, 14, 20));
		assertEquals(0xFFFFFF, pixel(image, 20, 20));
		assertEquals(0xFFFFFF, pixel(image, 17, 4));
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The alpha byte is masked off so that plain RGB values compare.
		return rgb[0] & 0xFFFFFF;
	}
}
