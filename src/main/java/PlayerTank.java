/*
 * Player tank logic. While GameCanvas reports the player alive, each held direction key calls
 * tryMove and the fire key calls fire.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerTank extends GridSprite {
    public final void think(Graphics g) 
    {
        if(!GameCanvas.instance.isAlive()) return;
        if(GameCanvas.instance.leftKeyHeld) 
			tryMove(-1,0,g);
		if(GameCanvas.instance.rightKeyHeld)
			tryMove(1,0,g);
		if(GameCanvas.instance.upKeyHeld)
			tryMove(0,-1,g);
		if(GameCanvas.instance.downKeyHeld)
			tryMove(0,1,g);
		if(GameCanvas.instance.fireKeyHeld){
			fire(g);
        }
	}
}
