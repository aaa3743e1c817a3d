import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The title menu's cursor wraps at both ends, and select folds the entries and runs one. */
public class TitleMenuTest
{
    @Test
    public void cursorWrapsAndSelectRunsTheEntry() throws Exception
    {
        GameDriver game = new GameDriver();
        game.toTitle();
        game.press(GameDriver.UP);
        assertEquals(5, game.integer("menuIndex"));
        game.press(GameDriver.DOWN);
        assertEquals(0, game.integer("menuIndex"));
        game.press(GameDriver.DOWN);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.LEFT_SOFT);
        game.waitForScreen(10, 5000);
    }
}
