/*
 * Plays one MIDI sound at a time from seven preloaded players, keyed by index 0 to 6. loadSounds
 * must run first, since play does nothing until loaded is set; play then stops the current sound
 * unless it is still running with a higher priority, and stop clears the priority so any sound may
 * follow.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {
	public boolean loaded;
	public Player[] players;
	public Player currentPlayer;
	private int playingPriority;

	public SoundPlayer() {
		loaded = false;
		currentPlayer = null;
		playingPriority = -1;
		players = null;
	}

	public static final boolean isSupported() {
		Class playerClass = null;

		try {
			playerClass = Class.forName("javax.microedition.media.Player");
		} catch (Exception e) {
		}

		if (playerClass != null) {
			System.out.println("Sound supported");
			return true;
		}

		System.out.println("Sound NOT supported");
		return false;
	}

	public final void loadSounds() {
		if (loaded) {
			return;
		}

		try {
			players = new Player[7];
			for (int i = 0; i < 7; i++) {
				String path = "/" + i + ".mid";

				// Sounds come from resources /0.mid to /6.mid; an exception ends the loop and
				// leaves later slots null, yet loaded is still set below.
				players[i] = Manager.createPlayer(GameCanvas.instance.getClass().getResourceAsStream(path),"audio/midi");
				players[i].realize();
			}
		} catch (Exception e) {
			System.out.println("Error load snd");
		}

		System.gc();
		loaded = true;
	}

	public final void play(int index, int priority, int loopCount) {
		if (!loaded) {
			return;
		}

		// A started sound is only interrupted by one of equal or higher priority.
		if (currentPlayer != null) {
			if (currentPlayer.getState() == Player.STARTED && priority < playingPriority) return;
			stop();
		}

		try {
			playingPriority = priority;
			currentPlayer = players[index];
			// An index outside 0..6 throws and lands in the catch, which resets currentPlayer and
			// the priority.
			if (currentPlayer == null) return;
			currentPlayer.setLoopCount(loopCount);
			currentPlayer.start();
			System.gc();
		} catch (Exception e) {
			System.out.println("Error play sound !");
			currentPlayer = null;
			playingPriority = -1;
			return;
		}

		System.gc();
	}

	public final void stop() {
		if (currentPlayer == null) return;
		playingPriority = -1;

		try {
			currentPlayer.stop();
			currentPlayer = null;
		} catch (Exception e) {
			System.out.println("Error stop sound !");
		}
	}
}
