/*
 * MIDlet entry point that owns one GameCanvas and runs it on its own thread. startApp shows the
 * canvas and starts the thread only once. pauseApp asks for a redraw, destroyApp clears running
 * and saves state, and quit shuts the app down through the static instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BattleTanx extends MIDlet {
    public boolean running     = false;
    private GameCanvas game     = null;
    private static Thread gameThread;
    public static BattleTanx instance = null; 

    public BattleTanx()
    {
        game = new GameCanvas();
        // Static handle that lets quit reach the MIDlet without holding a reference to it.
        instance = this;
    }

    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException 
    {
        running = false;
        game.saveState();
    }


    public final void pauseApp() 
    {
        if(running) 
            game.needsRedraw =true;
    }


    public final static void quit()
    {
        try 
        {
            instance.destroyApp(true);
            instance.notifyDestroyed();
            instance = null;
        }
        catch(MIDletStateChangeException mscx) {}
    }


    public final void startApp() throws MIDletStateChangeException 
    {
        setScreen(game);
        // startApp is called again after a pause, and the running flag keeps a second game thread
        // from starting.
        if(running)
            return;
        gameThread = new Thread(game);
        gameThread.start();
        running = true;
    }


    public final void setScreen(Displayable scr) 
    {
        Display.getDisplay(this).setCurrent(scr);
    }
}
