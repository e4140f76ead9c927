import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text with glyphs cut from an image where the glyph data has them, and with the font
 * for every other character.
 *
 * Glyph data (big-endian): an unsigned short count, then count entries of five bytes: the
 * character (unsigned short), its x in the glyph image (unsigned short) and its width (unsigned
 * byte). A glyph is as high as the image. No data, or a count of 0, means the font draws all.
 */
public class TextRenderer {
	private Image glyphs;
	private Font font;
	private char[] chars;
	private int[] glyphX, glyphWidth;

	public TextRenderer(Image glyphs, byte[] data, Font font) {
		this.glyphs = glyphs;
		this.font = font;
		int count = data == null ? 0 : (data[0] & 0xFF) << 8 | data[1] & 0xFF;
		chars = new char[count];
		glyphX = new int[count];
		glyphWidth = new int[count];
		for (int i = 0, p = 2; i < count; i++, p += 5) {
			chars[i] = (char) ((data[p] & 0xFF) << 8 | data[p + 1] & 0xFF);
			glyphX[i] = (data[p + 2] & 0xFF) << 8 | data[p + 3] & 0xFF;
			glyphWidth[i] = data[p + 4] & 0xFF;
		}
	}

	public int getLineHeight() {
		return chars.length > 0 ? Math.max(font.getHeight(), glyphs.getHeight()) : font.getHeight();
	}

	public int measureWidth(String s) {
		return drawRuns(null, s, 0, 0);
	}

	/**
	 * anchor as for Graphics.drawString: LEFT, HCENTER or RIGHT with TOP, BOTTOM or BASELINE
	 * (0 means TOP | LEFT).
	 */
	public void drawText(Graphics g, String s, int x, int y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0) x -= measureWidth(s) >> 1;
		else if ((anchor & Graphics.RIGHT) != 0) x -= measureWidth(s);
		if ((anchor & Graphics.BOTTOM) != 0) y -= getLineHeight();
		else if ((anchor & Graphics.BASELINE) != 0) y -= font.getBaselinePosition();
		g.setFont(font);
		drawRuns(g, s, x, y);
	}

	/**
	 * Draws s with its top left at (x, y) when g is not null; returns its width. Characters
	 * without a glyph are drawn in runs so the font measures them as Font.stringWidth does.
	 */
	private int drawRuns(Graphics g, String s, int x, int y) {
		int start = x, run = 0;
		for (int i = 0; i <= s.length(); i++) {
			int glyph = -1;
			if (i < s.length()) {
				char c = s.charAt(i);
				for (int j = 0; j < chars.length; j++)
					if (chars[j] == c) glyph = j;
				if (glyph == -1) continue;
			}
			if (i > run) {
				if (g != null) g.drawSubstring(s, run, i - run, x, y, Graphics.TOP | Graphics.LEFT);
				x += font.substringWidth(s, run, i - run);
			}
			run = i + 1;
			if (glyph != -1) {
				if (g != null) {
					int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
					g.clipRect(x, y, glyphWidth[glyph], glyphs.getHeight());
					g.drawImage(glyphs, x - glyphX[glyph], y, Graphics.TOP | Graphics.LEFT);
					g.setClip(clipX, clipY, clipWidth, clipHeight);
				}
				x += glyphWidth[glyph];
			}
		}
		return x - start;
	}
}
