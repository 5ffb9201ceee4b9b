/*
 * Draws non-negative numbers using ten digit images, each 6 pixels wide, that loadDigits reads
 * from a shared pack. drawNumber draws nothing until the digits are loaded and caps values at
 * 9999. drawCentered sizes the number by its digit count and centres it on cx.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScoreDisplay {
    public Image[] digits;
    public boolean loaded = false;

    // scratch variables for methods
    private int width;
    private int half;
    private int digit;
    public ScoreDisplay() { loaded = false; }


    public final void loadDigits() 
    {
		digits = new Image[10];
        digits[0] = GameCanvas.instance.loadImage(0, "/shared.pak");
        digits[1] = GameCanvas.instance.loadImage(1, "/shared.pak");
        digits[2] = GameCanvas.instance.loadImage(2, "/shared.pak");
        digits[3] = GameCanvas.instance.loadImage(3, "/shared.pak");
        digits[4] = GameCanvas.instance.loadImage(4, "/shared.pak");
        digits[5] = GameCanvas.instance.loadImage(5, "/shared.pak");
        digits[6] = GameCanvas.instance.loadImage(6, "/shared.pak");
        digits[7] = GameCanvas.instance.loadImage(7, "/shared.pak");
        digits[8] = GameCanvas.instance.loadImage(8, "/shared.pak");
        digits[9] = GameCanvas.instance.loadImage(9, "/shared.pak");
		loaded = true;
    }


    public final void drawCentered(Graphics g, int cx, int y, int value) 
    {
        width = 6;
        if(value >= 10) width = 12;
        if(value >= 100) width = 18;
        // Width is 6 pixels per digit, so 1234 gives 24 and the number starts 12 pixels left of
        // cx.
        if(value >= 1000) width = 24;
        half = width >>1;

        drawNumber(g, cx - half, y, value);
    }


	public final void drawNumber(Graphics g, int x, int y, final int value)
	{
        if(!loaded) return;
        if(value < 0) return;
        // Once a leading digit is drawn, every lower place must appear, so zeros are drawn for the
        // places the later checks would skip. For example, 1005 draws 1, 0, 0 and then 5.
        int addr = value;

		if(addr > 9999) addr = 9999;
		if(addr >=1000) {
            digit = addr / 1000;
            addr-= digit * 1000;
            g.drawImage(digits[digit], x, y, Graphics.TOP | Graphics.LEFT) ; 
            x+=6;

			// After the thousands, a remainder under 10 needs two zeros and a remainder under 100
			// needs one. A remainder of 100 or more is handled by the hundreds step.
			if(addr < 10) { 
                    g.drawImage(digits[0], x, y, Graphics.TOP | Graphics.LEFT) ; 
                    x+=6;
                    g.drawImage(digits[0], x, y, Graphics.TOP | Graphics.LEFT) ; 
                    x+=6;
			}

			if(addr >= 10 && addr < 100) {
                    g.drawImage(digits[0], x, y, Graphics.TOP | Graphics.LEFT) ; 
                    x+=6;
			}
		}
		if(addr >= 100){
            digit = addr / 100;
            addr-= digit * 100;
            g.drawImage(digits[digit], x, y, Graphics.TOP | Graphics.LEFT) ; 
            x+=6;
			// For example, 305 makes the hundreds step draw 3, the remainder 5 gets a zero, and
			// the last line draws 5.
			if(addr < 10) {
                    g.drawImage(digits[0], x, y, Graphics.TOP | Graphics.LEFT) ; 
                    x+=6;
			}
		}

        if(addr >= 10) {
            digit = addr / 10;
            addr-= digit * 10;
            g.drawImage(digits[digit], x, y, Graphics.TOP | Graphics.LEFT) ; 
            x+=6;
			}

        g.drawImage(digits[addr], x, y, Graphics.TOP | Graphics.LEFT) ; 
	}
}
