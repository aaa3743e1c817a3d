import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: hits cost ships; after the last comes the continue prompt; 是 restarts, 否 ends. */
public class ContinueTest
{
    static void loseAllShips(GameDriver game) throws Exception
    {
        GameDriver.waitFor("a lost ship", 120000, () -> game.integer("lives") < 3);
        game.waitForScreen(17, 240000);
    }

    @Test
    public void continueRestartsTheStageAndNoEndsTheGame() throws Exception
    {
        GameDriver game = new GameDriver();
        game.startGame();
        loseAllShips(game);
        game.press(GameDriver.RIGHT);
        assertEquals(false, game.get("continueChoice"));
        game.press(GameDriver.LEFT);
        assertEquals(true, game.get("continueChoice"));
        game.press(GameDriver.FIVE);
        game.waitForScreen(7, 5000);
        assertEquals(3, game.integer("lives"));
        assertEquals(2, game.integer("continuesLeft"));
        assertEquals(10, game.integer("scrollStep"));

        game.set("score", 1500);
        loseAllShips(game);
        assertTrue(((int[]) game.get("highScores"))[0] >= 1500);
        game.press(GameDriver.RIGHT);
        game.press(GameDriver.LEFT_SOFT);
        game.waitForScreen(23, 5000);
    }
}
