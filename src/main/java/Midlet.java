import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
    GameCanvas canvas;

    protected void startApp()
    {
        // The phone calls startApp again after every pause; the canvas and its thread are made once.
        if (canvas == null)
        {
            canvas = new GameCanvas(this);
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
