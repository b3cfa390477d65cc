import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: runs the game loop on its own thread.
 */
public final class WarIII extends MIDlet
{
    public static WarIII midlet;

    protected final void startApp()
    {
        if (midlet == null)
        {
            midlet = this;
            new Thread(new GameLoop(Display.getDisplay(this))).start();
        }
    }

    protected final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional)
    {
        GameScreen.stopTrack();
        notifyDestroyed();
    }
}
