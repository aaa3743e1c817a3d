import org.junit.Test;

/** 关于 shows the contact lines; the right soft key goes back. */
public class AboutTest
{
    @Test
    public void aboutOpensAndRightSoftGoesBack() throws Exception
    {
        GameDriver game = new GameDriver();
        game.toTitle();
        game.openTitleEntry(4, 13);
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForScreen(23, 5000);
    }
}
