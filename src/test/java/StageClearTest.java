/*
 * Plays stage 1 invincible until the boss (type 15) appears and the clear starts. It then checks
 * the score, that stage 2 loads and is saved both in savedLevel and in byte 3 of record 3, and
 * that stage 2's enemies come.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The boss, hit enough, switches to its final pattern, which clears the stage. */
public class StageClearTest
{
    @Test
    public void beatenBossClearsTheStageAndTheNextOnePlays() throws Exception
    {
        GameDriver game = new GameDriver();
        game.startGame();
        game.set("invincible", true);
        game.press(GameDriver.FIVE);
        GameDriver.waitFor("the boss", 90000, () -> game.count(15) > 0);
        GameDriver.waitFor("the stage clear", 90000, () -> game.integer("transitionTimer") > 0);
        assertTrue(game.integer("score") >= 10000);
        game.waitForScreen(25, 10000);
        game.waitForScreen(7, 60000);
        assertEquals(2, game.integer("level"));
        assertEquals(2, game.integer("savedLevel"));
        byte[] progress = GameDriver.records().getRecord(3);
        assertEquals(2, progress[3]);
        GameDriver.waitFor("stage 2's enemies", 20000, () -> game.count(1) > 0);
    }
}
