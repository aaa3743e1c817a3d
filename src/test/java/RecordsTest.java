/*
 * Runs the MIDlet twice on a file record store under a fresh user.home. The first run checks the
 * five records made, sets sound, score, saved level, user and phone, and exits through the title.
 * The second run reads them all back and resumes the saved stage.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The record store is made on the first run and keeps the game's records across runs. */
public class RecordsTest
{
    @Test
    public void recordsAreCreatedAndComeBackOnTheNextRun() throws Exception
    {
        // A fresh home directory makes the first run find no store, so it has to create one.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        GameDriver first = new GameDriver("--rms", "file");
        assertEquals(5, GameDriver.records().getNumRecords());
        first.toTitle();
        first.openTitleEntry(1, 11);
        first.press(GameDriver.FIVE);
        first.press(GameDriver.RIGHT_SOFT);
        first.waitForScreen(23, 5000);
        first.unfolded();
        first.set("score", 777);
        first.set("savedLevel", 2);
        first.set("userId", "ab");
        first.set("phoneNumber", "13812345678");
        first.press(GameDriver.UP);
        first.press(GameDriver.UP);
        first.press(GameDriver.FIVE);
        GameDriver.waitFor("the first run to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != first.midlet);

        GameDriver second = new GameDriver("--rms", "file");
        assertEquals(1, ((byte[]) second.get("soundSetting"))[0]);
        assertEquals(777, ((int[]) second.get("highScores"))[0]);
        assertEquals(2, second.integer("savedLevel"));
        assertEquals("ab", second.get("userId"));
        assertEquals("13812345678", second.get("phoneNumber"));

        // The title's resume command plays the saved stage.
        second.toTitle();
        // handleCommand runs on the event thread, as a command from the phone would.
        Display.getDisplay(second.midlet).callSerially(() -> second.canvas.handleCommand(3));
        second.waitForScreen(7, 60000);
        assertEquals(2, second.integer("level"));
    }
}
