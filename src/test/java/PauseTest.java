/*
 * Pauses play by the left soft key and by showing another Displayable, and checks each time that
 * gameState is -1 and scrollTimer stands still. After the first pause it resumes; after the second
 * it opens the settings from the pause menu, comes back, and quits to the title with the score
 * ranked.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The left soft key or a hidden canvas freezes play under the pause menu. */
public class PauseTest
{
    static void paused(GameDriver game) throws Exception
    {
        game.waitForScreen(15, 5000);
        assertEquals(-1, game.integer("gameState"));
        int timer = game.integer("scrollTimer");
        // An unchanged scrollTimer after 300 ms shows that play itself is frozen, not only that
        // the screen switched.
        Thread.sleep(300);
        assertEquals(timer, game.integer("scrollTimer"));
    }

    @Test
    public void pauseMenuResumesOrQuitsToTheTitle() throws Exception
    {
        GameDriver game = new GameDriver();
        game.startGame();
        game.press(GameDriver.LEFT_SOFT);
        paused(game);
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForScreen(7, 5000);
        assertEquals(0, game.integer("gameState"));

        Display display = Display.getDisplay(game.midlet);
        display.setCurrent(new Form("call"));
        paused(game);
        display.setCurrent(game.canvas);
        game.unfolded();
        game.openTitleEntry(1, 11);
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForScreen(15, 5000);

        game.set("score", 2500);
        game.press(GameDriver.UP);
        game.press(GameDriver.UP);
        game.press(GameDriver.FIVE);
        game.waitForScreen(23, 5000);
        assertEquals(2500, ((int[]) game.get("highScores"))[0]);
    }
}
