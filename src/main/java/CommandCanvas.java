/*
 * A full-screen game canvas that holds one pending screen command. postCommand stores a command,
 * replacing any earlier one, and dispatchCommand later consumes it and asks Main.instance to show
 * that screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.game.GameCanvas;

public class CommandCanvas
  extends GameCanvas
  implements CommandListener
{
  public String pendingCommand = null;
  public int pendingArg = 0;
  
  public CommandCanvas(boolean suppressKeys) {
    super(suppressKeys);
    setFullScreenMode(true);
  }
  
  /**
   * Commands are ignored here; screen changes go through postCommand.
   */
  public void commandAction(Command command, Displayable displayable) {}
  
  public void postCommand(String command, int arg)
  {
    this.pendingCommand = command;
    this.pendingArg = arg;
  }
  
  public boolean dispatchCommand()
  {
    if (this.pendingCommand != null)
    {
      String command = this.pendingCommand;
      int arg = this.pendingArg;
      this.pendingCommand = null;
      // Clears the slot before the screen switch, so the same command is not dispatched twice.
      this.pendingArg = -1;
      
      Main.instance.showScreenByName(command, arg);
      return true;
    }
    return false;
  }
}
