package javax.microedition.lcdui;

import java.util.Vector;

/**
 * Presses a screen's command the way the phone does: the command listener gets it.
 */
public final class Commands
{
	public static void press(Displayable screen, String label)
	{
		press(screen, label, -1, -1);
	}

	/**
	 * Presses the command of that type and priority, for commands that have no label.
	 */
	public static void press(Displayable screen, int type, int priority)
	{
		press(screen, null, type, priority);
	}

	private static void press(Displayable screen, String label, int type, int priority)
	{
		Vector commands = screen.getCommands();
		for (int i = 0; i < commands.size(); i++)
		{
			Command command = (Command) commands.elementAt(i);
			if (label != null? command.getLabel().equals(label): command.getCommandType() == type && command.getPriority() == priority)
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
