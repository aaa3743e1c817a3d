/*
 * Drives the rank entry's two text boxes from the high-score screen: box waits for a box to be
 * shown, answer fills it and confirms or cancels it on the event thread, and expectError checks
 * the error screen and its code before going back. The test walks an empty name to error 1, a
 * ten-digit number to error 2, an eleven-digit number to error 3 with phoneNumber left empty, and
 * a cancelled name back to the high scores.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The text boxes: each wrong name or number shows its error, cancel goes back. */
public class InputScreenTest
{
    static InputScreen box(GameDriver game, int screen) throws Exception
    {
        game.waitForScreen(screen, 5000);
        // Waits until the Display shows textBox, so the box returned is the one the canvas is
        // polling.
        GameDriver.waitFor("the text box", 5000, () -> Display.getDisplay(game.midlet).getCurrent() == game.get("textBox"));
        return (InputScreen) game.get("textBox");
    }

    /** Types the text and picks the command, as the phone does on its event thread. */
    static void answer(GameDriver game, InputScreen box, String text, boolean confirm)
    {
        Command command = confirm ? box.confirmCommand : box.cancelCommand;
        Display.getDisplay(game.midlet).callSerially(() ->
        {
            box.setString(text);
            // Calling commandAction directly is what the phone does on a soft key: it copies the
            // text and sets state 4 or 3 for the canvas to poll.
            box.commandAction(command, box);
        });
    }

    static void expectError(GameDriver game, int code) throws Exception
    {
        game.waitForScreen(32, 5000);
        assertEquals(code, game.integer("errorCode"));
        GameDriver.waitFor("the canvas", 5000, () -> Display.getDisplay(game.midlet).getCurrent() == game.canvas);
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForScreen(10, 5000);
    }

    @Test
    public void wrongNamesAndNumbersShowTheirErrors() throws Exception
    {
        GameDriver game = new GameDriver();
        game.toTitle();
        game.openTitleEntry(2, 10);
        game.press(GameDriver.LEFT_SOFT);
        InputScreen name = box(game, 30);
        assertEquals("输入用户名", name.getTitle());
        assertEquals(4, name.getMaxSize());
        answer(game, name, "", true);
        expectError(game, 1);

        game.press(GameDriver.LEFT_SOFT);
        answer(game, box(game, 30), "ab", true);
        InputScreen phone = box(game, 31);
        assertEquals(TextField.PHONENUMBER, phone.getConstraints());
        assertEquals(11, phone.getMaxSize());
        answer(game, phone, "1381234567", true);
        expectError(game, 2);

        game.press(GameDriver.LEFT_SOFT);
        answer(game, box(game, 30), "ab", true);
        answer(game, box(game, 31), "12345678901", true);
        expectError(game, 3);
        assertEquals("", game.get("phoneNumber"));

        game.press(GameDriver.LEFT_SOFT);
        answer(game, box(game, 30), "ab", false);
        game.waitForScreen(10, 5000);
        GameDriver.waitFor("the canvas", 5000, () -> Display.getDisplay(game.midlet).getCurrent() == game.canvas);
    }
}
