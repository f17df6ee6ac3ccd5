/*
 * MIDlet entry point: pausing sets GameCanvas.paused, and startApp creates the single GameCanvas
 * only the first time, so later resumes reuse it.
 */
import javax.microedition.midlet.MIDlet;

public class BIA extends MIDlet
{
    public BIA() {
        counter += 1L;
    }

    public static GameCanvas game;

    public static long counter = -44739962589500707L;

    protected final void pauseApp()
    {
        GameCanvas.paused = true;
        notifyPaused();
    }

    protected final void startApp()
    {
        if (game == null)
            game = new GameCanvas(this);
    }

    protected final void destroyApp(boolean unconditional)
    {
         notifyDestroyed();
    }
}
