/*
 * Plays a four-image animation at a fixed map-pixel position, one image per draw call. start
 * resets it, draw shows the current image offset by the canvas origin and advances, and isPlaying
 * queues the tiles under it for redraw and reports whether images remain.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameEffect {
	public int frame;
	public Image[] frames;
	public int startX;
	public int startY;
	private int tileX0;
	private int tileY0;
	private int tileCol;
	private int tileRow;
	private int screenX;
	private int screenY;

	public final void start(int x, int y, Image i0, Image i1, Image i2, Image i3) {
		frame = 0;
		frames = new Image[4];
		frames[0] = i0;
		frames[1] = i1;
		frames[2] = i2;
		frames[3] = i3;

		startX = x;
		startY = y;
	}

	// Queues the 5x5 block of tiles under the effect for redrawing.
	public final void redrawTiles(Graphics g){
		// If tileSize were 8, startX 20 gives tile column 2, so columns 2 to 6 are queued.
		tileX0 = startX / GameCanvas.instance.tileSize;
		tileY0 = startY / GameCanvas.instance.tileSize;

		for (tileRow = tileY0; tileRow < (tileY0 + 5); tileRow++) {
			for (tileCol = tileX0; tileCol < (tileX0 + 5); tileCol++) {
				GameCanvas.instance.queueTileA(tileCol, tileRow);
			}
		}
	}

	public final boolean isPlaying(Graphics g) {
		redrawTiles(g);
		if (frame >= 4) return false;
		return true;
	}

	public final boolean draw(Graphics g) {		
		screenX = (GameCanvas.instance.originX + startX);
		screenY = (GameCanvas.instance.originY + startY);

		// Anchor 0 places the image by its top-left corner.
		g.drawImage(frames[frame], screenX, screenY, 0);

		frame++;
		return true;
	}
}
