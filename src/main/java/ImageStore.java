/*
 * Loads jar resources by number: images are created once and kept in a Hashtable until
 * finishLoading clears it, binary data is read anew on each call, and texts.txt is split into
 * lines on first use and kept. formatText fills placeholders in those lines.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Resources by number. An id is used without its top bit, so -2147483645 and 3 both name
 * "/3.png". Images stay cached until finishLoading(); texts are line n of "/texts.txt".
 */
public class ImageStore {
	private static Hashtable cache = new Hashtable();
	private static String[] texts;

	public static Image getImage(int id) {
		Integer key = new Integer(id & 0x7FFFFFFF);
		Image image = (Image) cache.get(key);
		// A failed load returns null and caches nothing, so the next call tries again.
		if (image == null) {
			try {
				image = Image.createImage("/" + key + ".png");
			} catch (IOException e) {
				return null;
			}
			cache.put(key, image);
		}
		return image;
	}

	public static void finishLoading() {
		cache.clear();
	}

	public static byte[] getData(int id) {
		return read("/" + (id & 0x7FFFFFFF) + ".bin");
	}

	public static String text(int id) {
		if (texts == null) {
			Vector lines = new Vector();
			try {
				String all = new String(read("/texts.txt"), "UTF-8");
				int start = 0, end;
				// Using <= lets a trailing newline yield a last empty line, so "a\nb\n" gives "a",
				// "b" and "".
				while (start <= all.length()) {
					if ((end = all.indexOf('\n', start)) == -1) end = all.length();
					String line = all.substring(start, end);
					if (line.endsWith("\r")) line = line.substring(0, line.length() - 1);
					lines.addElement(line);
					start = end + 1;
				}
			} catch (Exception e) {
				// no texts
			}
			// If the file is missing, the exception leaves lines empty and every id then gives "".
			texts = new String[lines.size()];
			lines.copyInto(texts);
		}
		return id >= 0 && id < texts.length ? texts[id] : "";
	}

	/**
	 * Text id with every {i} replaced by args[i].
	 */
	public static String formatText(int id, String[] args) {
		String s = text(id);
		for (int i = 0; i < args.length; i++) {
			String key = "{" + i + "}";
			int pos = 0;
			while ((pos = s.indexOf(key, pos)) != -1) {
				s = s.substring(0, pos) + args[i] + s.substring(pos + key.length());
				// Moving past the inserted text keeps a placeholder inside args[i] from being
				// replaced again.
				pos += args[i].length();
			}
		}
		return s;
	}

	private static byte[] read(String name) {
		InputStream in = ImageStore.class.getResourceAsStream(name);
		if (in == null) return null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}
}
