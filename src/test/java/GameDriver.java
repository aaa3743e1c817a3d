import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real Midlet in MicroEmulator's Headless phone, 240 x 320, and drives it as the phone
 * does: keys reach the canvas through keyPressed and keyReleased on the phone's event thread, and
 * the game's own thread does the rest. The game's state is read through its fields.
 */
class GameDriver
{
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIVE = 53, ZERO = 48,
            STAR = 42;

    final Midlet midlet;
    final GameCanvas canvas;

    /**
     * Options go before the MIDlet's name; a later --rms overrides the default memory one.
     */
    GameDriver(String... options) throws Exception
    {
        String[] args = new String[options.length + 8];
        String[] defaults = {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320"};
        System.arraycopy(defaults, 0, args, 0, defaults.length);
        System.arraycopy(options, 0, args, defaults.length, options.length);
        args[args.length - 1] = "Midlet";
        Headless.main(args);
        waitFor("the MIDlet to start", 20000, () -> MIDletBridge.getCurrentMIDlet() instanceof Midlet
                && ((Midlet) MIDletBridge.getCurrentMIDlet()).canvas != null);
        midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
    }

    void press(int key) throws InterruptedException
    {
        hold(key, 60);
        Thread.sleep(60);
    }

    void hold(int key, long millis) throws InterruptedException
    {
        Display display = Display.getDisplay(midlet);
        display.callSerially(() -> canvas.keyPressed(key));
        Thread.sleep(millis);
        display.callSerially(() -> canvas.keyReleased(key));
    }

    int screen()
    {
        return (Integer) get("screenId");
    }

    int integer(String name)
    {
        return (Integer) get(name);
    }

    Object get(String name)
    {
        try
        {
            return field(name).get(canvas);
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    void set(String name, Object value)
    {
        try
        {
            field(name).set(canvas, value);
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name)
    {
        try
        {
            Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        }
        catch (NoSuchFieldException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * The game's record store: the only one the MIDlet makes.
     */
    static RecordStore records() throws Exception
    {
        return RecordStore.openRecordStore(RecordStore.listRecordStores()[0], false);
    }

    /**
     * Live entries of the enemy table with the given type.
     */
    int count(int type)
    {
        int[] objects = (int[]) get("enemyObjects");
        int found = 0;
        for (int entry = 0; entry < objects.length; entry += 4)
        {
            if (objects[entry] != 0 && (objects[entry] & 0x3f) == type)
            {
                found++;
            }
        }
        return found;
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, long millis, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    void waitForScreen(int id, long millis) throws Exception
    {
        waitFor("screen " + id + " (on " + screen() + ")", millis, () -> screen() == id);
    }

    /**
     * Confirms the sound prompt as it stands and waits through the logo intro for the title menu
     * with its entries unfolded.
     */
    void toTitle() throws Exception
    {
        waitForScreen(21, 10000);
        press(FIVE);
        waitForScreen(23, 20000);
        unfolded();
    }

    void unfolded() throws Exception
    {
        waitFor("the entries to unfold", 10000, () -> integer("selectOffset") == 0);
    }

    /**
     * Moves the title cursor down to the entry and selects it.
     */
    void openTitleEntry(int entry, int screen) throws Exception
    {
        for (int i = 0; i < entry; i++)
        {
            press(DOWN);
        }
        press(FIVE);
        waitForScreen(screen, 5000);
        unfolded();
    }

    /**
     * 开始 from the title, the four story pages, the stage notes, then play.
     */
    void startGame() throws Exception
    {
        toStory();
        readStory();
    }

    void toStory() throws Exception
    {
        toTitle();
        press(FIVE);
        waitForScreen(24, 5000);
    }

    void readStory() throws Exception
    {
        for (int page = 0; page < 4; page++)
        {
            press(FIVE);
        }
        waitForScreen(7, 60000);
    }
}
