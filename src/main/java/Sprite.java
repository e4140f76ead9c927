import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animations made of images from ImageStore, one animation per id. Type 1: the image is one
 * still frame. Type 0: the image is a horizontal strip of equal frames whose count and frame
 * time come from "/sprites.txt". Frames are drawn centred on the given point.
 */
public class Sprite {
	private static Hashtable strips = new Hashtable();

	private Image[] images;
	private int[] frameCounts, frameTimes;
	private int animation, time;
	private boolean loop = true;

	/**
	 * Reads "/sprites.txt": one strip a line, "id frames frametime" (image id, frame count,
	 * frame time in ms), separated by spaces. Ids not listed have one frame of 100 ms.
	 */
	public static void initialize() throws IOException {
		InputStream in = Sprite.class.getResourceAsStream("/sprites.txt");
		if (in == null) throw new IOException("/sprites.txt");
		int[] values = new int[3];
		int count = 0, value = -1, c;
		do {
			c = in.read();
			if (c >= '0' && c <= '9') {
				value = (value < 0 ? 0 : value * 10) + c - '0';
			} else {
				if (value >= 0 && count < 3) values[count++] = value;
				value = -1;
				if (c == '\n' || c == -1) {
					if (count == 3) strips.put(new Integer(values[0]), new int[] { values[1], values[2] });
					count = 0;
				}
			}
		} while (c != -1);
		in.close();
	}

	public Sprite(int type, int id) {
		this(type, new int[] { id });
	}

	public Sprite(int type, int[] ids) {
		images = new Image[ids.length];
		frameCounts = new int[ids.length];
		frameTimes = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			images[i] = ImageStore.getImage(ids[i]);
			int[] strip = (int[]) strips.get(new Integer(ids[i] & 0x7FFFFFFF));
			frameCounts[i] = type == 0 && strip != null ? strip[0] : 1;
			frameTimes[i] = strip != null ? strip[1] : 100;
		}
	}

	/**
	 * Selects animation index; restart sets its time back to 0. A looping animation wraps, any
	 * other holds its last frame.
	 */
	public void setAnimation(int index, boolean loop, boolean restart) {
		animation = index;
		this.loop = loop;
		if (restart) time = 0;
	}

	public void advance(int ms) {
		time += ms;
		if (loop) time %= getAnimationLength();
		else time = Math.min(time, getAnimationLength());
	}

	public void setFrame(int frame) {
		time = getFrameTime(frame);
	}

	public void draw(Graphics g, int x, int y) {
		drawAtTime(g, x, y, time);
	}

	public void drawWithDelay(Graphics g, int x, int y, int ms) {
		drawAtTime(g, x, y, time + ms);
	}

	public void drawAtTime(Graphics g, int x, int y, int ms) {
		int frame = 0;
		if (ms > 0) {
			if (loop) ms %= getAnimationLength();
			frame = Math.min(ms / frameTimes[animation], frameCounts[animation] - 1);
		}
		int w = getWidth(), h = getHeight();
		x -= w >> 1;
		y -= h >> 1;
		int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		g.clipRect(x, y, w, h);
		g.drawImage(images[animation], x - frame * w, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public int getAnimationLength() {
		return frameCounts[animation] * frameTimes[animation];
	}

	/**
	 * The time at which frame starts in the current animation.
	 */
	public int getFrameTime(int frame) {
		return frame * frameTimes[animation];
	}

	public int getWidth() {
		return images[animation].getWidth() / frameCounts[animation];
	}

	public int getHeight() {
		return images[animation].getHeight();
	}
}
