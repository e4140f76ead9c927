import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the music tracks (resource n.mid for id n) over MMAPI. Where the host has no sound, it
 * stays silent.
 */
public final class SoundPlayer {
	private boolean enabled = true;
	private Player player;
	private int lastId = -1, lastLoops;

	public final void setEnabled(boolean enabled_) {
		enabled = enabled_;
		if (!enabled) stop();
	}

	public final void play(int id, int loops) {
		stop();
		lastId = id;
		lastLoops = loops;
		if (!enabled) return;
		try {
			InputStream in = getClass().getResourceAsStream("/" + (id & 0x7FFFFFFF) + ".mid");
			player = Manager.createPlayer(in, "audio/midi");
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
			// no sound on this host
			player = null;
		}
	}

	public final void stop() {
		if (player != null) {
			try {
				player.close();
			} catch (Exception e) {
				// ignore
			}
			player = null;
		}
	}

	/**
	 * Plays the last track again.
	 */
	public final void restart() {
		if (lastId != -1) play(lastId, lastLoops);
	}
}
