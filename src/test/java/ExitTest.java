/*
 * Sets a score on the title, selects the entry reached by one UP, and checks that the MIDlet ends
 * with that score saved in record 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** 退出 ranks and saves the score and ends the MIDlet. */
public class ExitTest
{
    @Test
    public void exitSavesTheRankedScoreAndEndsTheMidlet() throws Exception
    {
        GameDriver game = new GameDriver();
        game.toTitle();
        game.set("score", 4321);
        game.press(GameDriver.UP);
        game.press(GameDriver.FIVE);
        GameDriver.waitFor("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
        byte[] scores = GameDriver.records().getRecord(2);
        // Bytes 2 and 3 hold the score big-endian: 4321 is 0x10E1, stored as 0x10 then 0xE1.
        assertEquals(4321, ((scores[2] & 0xff) << 8) + (scores[3] & 0xff));
    }
}
