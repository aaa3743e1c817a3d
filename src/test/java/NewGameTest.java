/*
 * Walks from the title through the story pages, checking that introPage counts 1 to 3 while the
 * screen stays 24, then waits through the stage notes into play and checks stage 1's starting
 * lives, bombs and the type in the first playerBullets entry.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 开始 shows four story pages, then the stage notes while the stage loads, then play. */
public class NewGameTest
{
    @Test
    public void storyPagesThenStageNotesThenPlay() throws Exception
    {
        GameDriver game = new GameDriver();
        game.toStory();
        for (int page = 1; page < 4; page++)
        {
            game.press(GameDriver.FIVE);
            assertEquals(page, game.integer("introPage"));
            assertEquals(24, game.screen());
        }
        game.press(GameDriver.FIVE);
        game.waitForScreen(25, 5000);
        game.waitForScreen(7, 60000);
        assertEquals(1, game.integer("level"));
        assertEquals(3, game.integer("lives"));
        assertEquals(3, game.integer("bombs"));
        assertEquals(30, ((int[]) game.get("playerBullets"))[0] & 0x3f);
    }
}
