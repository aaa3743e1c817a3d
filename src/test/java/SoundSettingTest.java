/*
 * On the settings screen 5 and the left soft key each flip soundSetting[0], so 5, left soft, 5
 * gives 1, 0, then 1, and the right soft key returns to the title.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 设置 toggles the sound and decides whether music plays. */
public class SoundSettingTest
{
    @Test
    public void toggleSwitchesTheSoundAndBackReturnsToTheTitle() throws Exception
    {
        GameDriver game = new GameDriver();
        game.toTitle();
        game.openTitleEntry(1, 11);
        game.press(GameDriver.FIVE);
        assertEquals(1, ((byte[]) game.get("soundSetting"))[0]);
        game.press(GameDriver.LEFT_SOFT);
        assertEquals(0, ((byte[]) game.get("soundSetting"))[0]);
        game.press(GameDriver.FIVE);
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForScreen(23, 5000);
        assertEquals(1, ((byte[]) game.get("soundSetting"))[0]);
    }
}
