package javax.microedition.lcdui;

import java.util.Vector;

/**
 * Presses a screen's command the way the phone does: the command listener gets it.
 */
public final class Commands
{
	public static void press(Displayable screen, String label)
	{
		Vector commands = screen.getCommands();
		for (int i = 0; i < commands.size(); i++)
		{
			Command command = (Command) commands.elementAt(i);
			if (command.getLabel().equals(label))
			{
				screen.getCommandListener().commandAction(command, screen);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + screen);
	}

	/**
	 * Picks a row of an implicit List, as the select key does.
	 */
	public static void select(List list, String row)
	{
		for (int i = 0; i < list.size(); i++)
		{
			if (list.getString(i).equals(row))
			{
				list.setSelectedIndex(i, true);
				list.getCommandListener().commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		throw new AssertionError("no row " + row + " in " + list.getTitle());
	}
}
