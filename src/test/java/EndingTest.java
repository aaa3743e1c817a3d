import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: clearing stage 3 shows the ending's three pages, then the title. */
public class EndingTest
{
    @Test
    public void thirdStageClearedShowsTheEnding() throws Exception
    {
        GameDriver game = new GameDriver();
        game.toStory();
        game.set("level", 3);
        game.readStory();
        game.set("invincible", true);
        game.press(GameDriver.FIVE);
        game.waitForScreen(26, 240000);
        assertEquals(1, game.integer("frameCounter"));
        game.press(GameDriver.FIVE);
        game.press(GameDriver.FIVE);
        assertEquals(3, game.integer("frameCounter"));
        assertEquals(26, game.screen());
        game.press(GameDriver.FIVE);
        game.waitForScreen(23, 5000);
        assertEquals(1, game.integer("level"));
        assertEquals("the next game's ship can be hit again", false, game.get("bossDefeated"));
    }
}
