/*
 * Serves random values from a 256-entry table filled once at class load; next cycles through it,
 * so values repeat every 256 calls until fillTable refills it.
 */
import java.util.Random;

public final class RandomTable {
	public static Random rng = new Random();
	public static int[] table;
	public static int index;
	public static int fillCounter;

	static {
		table = new int[256];
		index = 0;
		fillTable();
	}

	private RandomTable() {
	}

	public static final int next() {
		if (index == 256) index = 0;
		return table[index++];
	}

	public static final void fillTable() {
		for (fillCounter = 0; fillCounter < 256; fillCounter++) {
			table[fillCounter] = Math.abs(rng.nextInt());
		}
	}
}
