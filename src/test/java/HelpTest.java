/*
 * Opens help and checks that UP and DOWN move scrollLine by six, kept between 0 and textLineCount
 * - 6, and that 5 returns to the title.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 说明 scrolls the wrapped help text six lines at a time. */
public class HelpTest
{
    @Test
    public void helpScrollsWithinItsTextAndGoesBack() throws Exception
    {
        GameDriver game = new GameDriver();
        game.toTitle();
        game.openTitleEntry(3, 12);
        int lines = game.integer("textLineCount");
        assertEquals(((String[]) game.get("wrappedText")).length + 1, lines);
        game.press(GameDriver.UP);
        assertEquals(0, game.integer("scrollLine"));
        game.press(GameDriver.DOWN);
        assertEquals(6, game.integer("scrollLine"));
        // lines / 6 + 1 more presses overshoot the end, so scrollLine must stop at lines - 6; with
        // 40 lines that is 34.
        for (int i = 0; i < lines / 6 + 1; i++)
        {
            game.press(GameDriver.DOWN);
        }
        assertEquals(lines - 6, game.integer("scrollLine"));
        game.press(GameDriver.UP);
        assertEquals(lines - 12, game.integer("scrollLine"));
        game.press(GameDriver.FIVE);
        game.waitForScreen(23, 5000);
    }
}
