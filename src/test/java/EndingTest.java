/*
 * Plays stage 1 invincible until its clear starts, relabels it stage 2 so that stage 3 loads,
 * clears that too and walks the ending's pages back to the title, where the level resets to 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Clearing stage 3 shows the ending's three pages, then the title. */
public class EndingTest
{
    @Test
    public void thirdStageClearedShowsTheEnding() throws Exception
    {
        GameDriver game = new GameDriver();
        game.startGame();
        game.set("invincible", true);
        game.press(GameDriver.FIVE);
        GameDriver.waitFor("the stage clear", 180000, () -> game.integer("transitionTimer") > 0);
        // Stage 1 cleared as if it were stage 2, so stage 3 loads next.
        game.set("level", 2);
        game.waitForScreen(25, 10000);
        game.waitForScreen(7, 60000);
        assertEquals(3, game.integer("level"));
        game.press(GameDriver.FIVE);
        game.waitForScreen(26, 240000);
        // frameCounter holds the ending page shown: two presses move it from 1 to 3, and only the
        // third press leaves screen 26.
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
