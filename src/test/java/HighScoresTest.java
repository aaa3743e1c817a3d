import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** 高分 lists the five best scores; the right soft key goes back. */
public class HighScoresTest
{
    @Test
    public void tableOpensAndRightSoftGoesBack() throws Exception
    {
        GameDriver game = new GameDriver();
        game.toTitle();
        game.openTitleEntry(2, 10);
        assertEquals(5, ((int[]) game.get("highScores")).length);
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForScreen(23, 5000);
    }
}
