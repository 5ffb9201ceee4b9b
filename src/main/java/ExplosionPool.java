/*
 * Keeps a fixed pool of ten FrameEffect slots for explosions, where used[i] true marks a slot free
 * and false marks it playing. spawn claims the first free slot, drawAll draws and advances every
 * playing effect, and updateAll frees those that have shown all four frames. The index field is
 * the loop counter shared by every method.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ExplosionPool {
	public FrameEffect[] effects;
	public boolean[] used;
	private int index;
	private boolean anyActive;

	public ExplosionPool() {
		index = 0;
		effects = new FrameEffect[10];
		used = new boolean[10];

		while (index < 10) {
			effects[index] = new FrameEffect();
			used[index] = true;
			index++;
		}
	}

	public final void freeAll() {
		index = 0;
		while (index < 10) {
			used[index] = true;
			index++;
		}
	}

	public final int findFree() {
		index = 0;
		while (index < 10) {
			if (used[index]) return index;
			index++;
		}
		return -1;
	}

	public final void spawn(int x, int y, Image i0, Image i1, Image i2, Image i3) {
		int free = findFree();
		// With all ten slots busy the explosion is dropped.
		if (free == -1) return;
		effects[free].start(x, y, i0, i1, i2, i3);
		used[free] = false;
	}

	public final void drawAll(Graphics g) {
		index = 0;
		while (index < 10) {
			if (!used[index]) {
				effects[index].draw(g);
			}
			index++;
		}
	}

	public final void updateAll(Graphics g) {
		anyActive = false;
		index = 0;
		while (index < 10) {
			if (!used[index]) {
				anyActive = true;
				break;
			}
			index++;
		}

		if (anyActive) {
			GameCanvas.instance.needsFullRepaint = true;
		}

		index = 0;
		while (index < 10) {
			if (!used[index]) {
				boolean alive = effects[index].isPlaying(g);
				if (!alive) used[index] = true;
			}
			index++;
		}
	}
}
