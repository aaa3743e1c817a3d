/*
 * Starts stage 1, fires once with 0 and looks for a type-32 shot, then presses 5 and waits for the
 * script's enemies (types 1 or 3), an enemy bullet (33), an explosion (31) and a score, and
 * finally checks that the field has scrolled past step 10.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The field scrolls, the script sends enemies that fire, shots destroy them for points. */
public class PlayTest
{
    @Test
    public void enemiesComeFireAndExplodeUnderTheShots() throws Exception
    {
        GameDriver game = new GameDriver();
        game.startGame();
        GameDriver.waitFor("the ship to slide in", 5000, () -> game.integer("entryOffset") == 0);
        game.press(GameDriver.ZERO);
        GameDriver.waitFor("a shot", 2000, () -> hasShot(game));
        game.press(GameDriver.FIVE);
        GameDriver.waitFor("an enemy", 20000, () -> game.count(1) + game.count(3) > 0);
        GameDriver.waitFor("an enemy bullet", 20000, () -> game.count(33) > 0);
        GameDriver.waitFor("an explosion", 30000, () -> game.count(31) > 0);
        GameDriver.waitFor("points", 10000, () -> game.integer("score") > 0);
        assertTrue(game.integer("scrollStep") > 10);
    }

    static boolean hasShot(GameDriver game)
    {
        int[] shots = (int[]) game.get("playerBullets");
        // Starts at entry 4, skipping the first entry, whose type is 30 at the start of play.
        for (int entry = 4; entry < shots.length; entry += 4)
        {
            if ((shots[entry] & 0x3f) == 32)
            {
                return true;
            }
        }
        return false;
    }
}
