import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Hits cost ships; after the last comes the continue prompt; 是 restarts, 否 ends. */
public class ContinueTest
{
    /** Starts the ship's death animation on its last life, as a hit does. */
    static void lastShipHit(GameDriver game) throws Exception
    {
        game.set("invincible", false);
        game.set("lives", 1);
        game.set("hitStage", 1);
        game.waitForScreen(17, 20000);
    }

    static boolean bossInFinalPattern(GameDriver game)
    {
        int[] objects = (int[]) game.get("enemyObjects");
        for (int entry = 0; entry < objects.length; entry += 4)
        {
            if (objects[entry] != 0 && (objects[entry] & 0x3f) == 15 && (objects[entry] >> 6 & 0x3f) == 16)
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void continueRestartsTheStageAndNoEndsTheGame() throws Exception
    {
        GameDriver game = new GameDriver();
        game.startGame();
        GameDriver.waitFor("a lost ship", 120000, () -> game.integer("lives") < 3);
        game.waitForScreen(17, 240000);
        game.press(GameDriver.RIGHT);
        assertEquals(false, game.get("continueChoice"));
        game.press(GameDriver.LEFT);
        assertEquals(true, game.get("continueChoice"));
        game.press(GameDriver.FIVE);
        game.waitForScreen(7, 5000);
        assertEquals(3, game.integer("lives"));
        assertEquals(2, game.integer("continuesLeft"));
        assertEquals(10, game.integer("scrollStep"));

        // The last ship lost while the boss runs its final pattern: no clear, and the continue
        // still brings three ships.
        game.set("invincible", true);
        game.press(GameDriver.FIVE);
        GameDriver.waitFor("the boss's final pattern", 120000, () -> bossInFinalPattern(game));
        lastShipHit(game);
        game.press(GameDriver.LEFT_SOFT);
        game.waitForScreen(7, 5000);
        assertEquals(3, game.integer("lives"));
        GameDriver.waitFor("the ship to slide in", 5000, () -> game.integer("entryOffset") == 0);

        game.set("score", 1500);
        lastShipHit(game);
        assertTrue(((int[]) game.get("highScores"))[0] >= 1500);
        game.press(GameDriver.RIGHT);
        game.press(GameDriver.FIVE);
        game.waitForScreen(23, 5000);
    }
}
