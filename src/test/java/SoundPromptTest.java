/*
 * On the prompt DOWN sets sound to 1 and UP back to 0; the left soft key then accepts the choice,
 * which survives the logo intro to the title.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The sound prompt, the logo intro, then the title menu. */
public class SoundPromptTest
{
    @Test
    public void choiceIsKeptThroughTheIntroToTheTitle() throws Exception
    {
        GameDriver game = new GameDriver();
        game.waitForScreen(21, 10000);
        game.press(GameDriver.DOWN);
        assertEquals(1, ((byte[]) game.get("soundSetting"))[0]);
        game.press(GameDriver.UP);
        assertEquals(0, ((byte[]) game.get("soundSetting"))[0]);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.LEFT_SOFT);
        game.waitForScreen(23, 20000);
        assertEquals(1, ((byte[]) game.get("soundSetting"))[0]);
    }
}
