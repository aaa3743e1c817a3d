import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Text box polled by GameCanvas: state 4 once confirmed, 3 once cancelled, and text holds what
 * was typed.
 */
class InputScreen extends TextBox implements CommandListener
{
    int state = 0;
    String text = "";
    Command confirmCommand = new Command("确定", Command.OK, 1);
    Command cancelCommand = new Command("返回", Command.BACK, 1);

    /**
     * Mode 0 takes any text, mode 1 a phone number's digits. NUMERIC is not used for those: it is an
     * integer field, and phones may refuse 11 digits in it.
     */
    public InputScreen(Display display, GameCanvas canvas, String title, String initialText, int maxSize, int mode)
    {
        super(title, initialText, maxSize, mode == 1 ? TextField.PHONENUMBER : TextField.ANY);
        addCommand(confirmCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable)
    {
        text = getString();
        state = command == confirmCommand ? 4 : 3;
    }
}
