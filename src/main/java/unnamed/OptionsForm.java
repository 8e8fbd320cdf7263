/*
 * Fills an options form from the static PlayerCanvas settings and, on OK, writes edited values
 * back into those statics and stores them through MmpsPlayer.saveSettings. The constructor keeps
 * each color as a nine-digit string, plus the current start mode, so commandAction can find edits
 * by comparing the fields with those copies. The skin list is read from the device pictures
 * folder. show must be called to put the form on screen, and commandAction switches back to
 * player.view before anything is saved.
 */
package unnamed;

import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import mps.MmpsPlayer;

/**
 * Options screen: skin picker, four RRRGGGBBB colors and the start choice stored in startMode.
 * Both commands return to the player view; only OK applies changes.
 */
public final class OptionsForm
implements CommandListener
{
	private Form form = null;
	private Command okCommand = null;
	private Command backCommand = null;
	private ChoiceGroup skinChoice = null;
	private ChoiceGroup startChoice = null;
	private TextField tagColorField = null;
	private TextField progressColorField = null;
	private TextField progressBgField = null;
	private TextField timeAccentField = null;
	private MmpsPlayer player;
	/**
	 * Skin name selected when the form was built, or "Standard" when no listed file matches
	 * skinFileName; on OK it is compared with the selection to decide whether to reload the skin.
	 */
	private String currentSkin;
	/**
	 * Start mode at construction, used on OK to detect a changed start choice.
	 */
	private int savedStart;
	/**
	 * The four strings below hold each color as shown at construction, so only fields the user
	 * edited are applied.
	 */
	private String tagColorValue;
	private String progressColorValue;
	private String progressBgValue;
	private String timeAccentValue;
	/**
	 * Path of the pictures folder; on OK with an image chosen it is extended with that file name
	 * and used to open the image.
	 */
	private String skinFolder;
	
	public OptionsForm(MmpsPlayer player)
	{
		skinFolder = System.getProperty("com.siemens.mp.systemfolder.pictures");
		this.player = player;
		okCommand = new Command("OK", Command.OK, 0);
		// Back command with an empty label; it returns to the player without applying anything.
		backCommand = new Command("", Command.BACK, 0);
		form = new Form("\u041e\u043f\u0446\u0438\u0438");
		form.addCommand(okCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);
		FileConnection fc = null;
		try
		{
			// When the folder does not exist, no skin picker is added and skinChoice stays null,
			// so OK skips the skin step.
			fc = (FileConnection) Connector.open(new StringBuffer("file:///").append(skinFolder).toString());
			if (fc.exists())
			{
				int selectIndex = 0;
				Vector skins = new Vector();
				// Index 0 stands for the built-in image /mps/skin.png; choosing it clears
				// skinFileName.
				skins.addElement("Standard");
				Enumeration files = fc.list();
				while (files.hasMoreElements())
				{
					String fileName = (String) files.nextElement();
					// Only these eight extensions, in all-lower or all-upper case, are listed; a
					// mixed-case name such as ".Png" is left out.
					if (fileName.endsWith(".png") || fileName.endsWith(".PNG")
						|| fileName.endsWith(".jpg") || fileName.endsWith(".JPG")
						|| fileName.endsWith(".gif") || fileName.endsWith(".GIF")
						|| fileName.endsWith(".bmp") || fileName.endsWith(".BMP"))
					{
						if (PlayerCanvas.skinFileName != null && fileName.equals(PlayerCanvas.skinFileName))
						{
							currentSkin = PlayerCanvas.skinFileName;
							// Read before addElement, skins.size() is the index the matching name
							// is about to take; with Standard and two images already listed it is
							// 3.
							selectIndex = skins.size();
						}
						skins.addElement(fileName);
					}
				}
				// No file matched the saved skin name, or none is set, so Standard is both
				// selected and recorded as current.
				if (selectIndex == 0)
				{
					currentSkin = "Standard";
				}
				String[] items = new String[skins.size()];
				skins.copyInto(items);
				skinChoice = new ChoiceGroup(
					new StringBuffer("\u0421\u043a\u0438\u043d (").append(skinFolder).append("):").toString(),
					Choice.POPUP, items, null);
				skinChoice.setSelectedIndex(selectIndex, true);
				skinChoice.setDefaultCommand(null);
				form.append(skinChoice);
			}
			fc.close();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		// Each channel is padded to three digits and joined, so {0, 64, 128} becomes "000064128",
		// filling the nine characters the field allows.
		tagColorValue = new StringBuffer(formatColor(PlayerCanvas.textColor[0]))
			.append(formatColor(PlayerCanvas.textColor[1]))
			.append(formatColor(PlayerCanvas.textColor[2]))
			.toString();
		tagColorField = new TextField("\u0426\u0432\u0435\u0442 \u0442\u044d\u0433\u043e\u0432:", tagColorValue, 9, TextField.NUMERIC);
		tagColorField.setDefaultCommand(null);
		form.append(tagColorField);
		progressColorValue = new StringBuffer(formatColor(PlayerCanvas.progressColor[0]))
			.append(formatColor(PlayerCanvas.progressColor[1]))
			.append(formatColor(PlayerCanvas.progressColor[2]))
			.toString();
		progressColorField = new TextField("\u0426\u0432\u0435\u0442 \u043f\u0440\u043e\u0433\u0440\u0435\u0441\u0441-\u0431\u0430\u0440\u0430:", progressColorValue, 9, TextField.NUMERIC);
		progressColorField.setDefaultCommand(null);
		form.append(progressColorField);
		progressBgValue = new StringBuffer(formatColor(PlayerCanvas.barColor[0]))
			.append(formatColor(PlayerCanvas.barColor[1]))
			.append(formatColor(PlayerCanvas.barColor[2]))
			.toString();
		progressBgField = new TextField("\u0426\u0432\u0435\u0442 \u0444\u043e\u043d\u0430 \u043f\u0440\u043e\u0433\u0440\u0435\u0441\u0441-\u0431\u0430\u0440\u0430:", progressBgValue, 9, TextField.NUMERIC);
		progressBgField.setDefaultCommand(null);
		form.append(progressBgField);
		timeAccentValue = new StringBuffer(formatColor(PlayerCanvas.accentColor[0]))
			.append(formatColor(PlayerCanvas.accentColor[1]))
			.append(formatColor(PlayerCanvas.accentColor[2]))
			.toString();
		timeAccentField = new TextField("\u0426\u0432\u0435\u0442 \u0447\u0430\u0441\u043e\u0432:", timeAccentValue, 9, TextField.NUMERIC);
		timeAccentField.setDefaultCommand(null);
		form.append(timeAccentField);
		String[] startOptions = new String[] {
			"\u041f\u043e\u0441\u043b\u0435\u0434\u043d\u0435\u0433\u043e \u0444\u0430\u0439\u043b\u0430",
			"\u041f\u0435\u0440\u0432\u043e\u0433\u043e \u0444\u0430\u0439\u043b\u0430",
			"\u041d\u0438 \u0441 \u0447\u0435\u0433\u043e"
		};
		startChoice = new ChoiceGroup(
			"\u041d\u0430\u0447\u0438\u043d\u0430\u0442\u044c \u043f\u0440\u043e\u0438\u0433\u0440\u044b\u0432\u0430\u043d\u0438\u0435 \u0441:",
			Choice.POPUP, startOptions, null);
		// startMode must be 0-2 to match the three start options.
		startChoice.setSelectedIndex(PlayerCanvas.startMode, true);
		savedStart = PlayerCanvas.startMode;
		startChoice.setDefaultCommand(null);
		form.append(startChoice);
	}

	public final void commandAction(Command cmd, Displayable disp)
	{
		boolean dirty = false;
		// Back leaves dirty false, so no setting is changed or saved.
		if (cmd == okCommand)
		{
			if (skinChoice != null)
			{
				int selected = skinChoice.getSelectedIndex();
				String selectedSkin = skinChoice.getString(selected);
				// The skin is reloaded only when the selection differs from the one recorded at
				// construction.
				if (!currentSkin.equals(selectedSkin))
				{
					dirty = true;
					// An image file is read from the folder; skinFileName is set only after the
					// image decodes, and an IOException clears it so the next block falls back to
					// the built-in skin.
					if (selected > 0)
					{
						skinFolder = new StringBuffer(String.valueOf(skinFolder)).append("/").append(selectedSkin).toString();
						try
						{
							InputStream skin = Connector.openInputStream(new StringBuffer("file:///").append(skinFolder).toString());
							PlayerCanvas.skinImage = Image.createImage(skin);
							skin.close();
							PlayerCanvas.skinFileName = selectedSkin;
						}
						catch (IOException ex)
						{
							PlayerCanvas.skinFileName = null;
							ex.printStackTrace();
						}
					}
					// Covers both choosing Standard and a failed load of a chosen file.
					if (selected == 0 || PlayerCanvas.skinFileName == null)
					{
						PlayerCanvas.skinFileName = null;
						try
						{
							PlayerCanvas.skinImage = Image.createImage("/mps/skin.png");
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
						}
					}
				}
			}
			String colorValue;
			// A color is applied only when its text differs from the saved copy and has exactly
			// nine characters; shorter input is ignored. Each three-digit group is clamped, so
			// "300128999" gives {255, 128, 255}, and a parse failure leaves that color unchanged.
			if (!tagColorValue.equals(colorValue = tagColorField.getString()) && colorValue.length() == 9)
			{
				try
				{
					int r = clampColor(Integer.parseInt(colorValue.substring(0, 3)));
					int g = clampColor(Integer.parseInt(colorValue.substring(3, 6)));
					int b = clampColor(Integer.parseInt(colorValue.substring(6)));
					PlayerCanvas.textColor = new int[] {r, g, b};
					dirty = true;
                }
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
            }
			// Field-to-setting mapping: background field to barColor, progress field to
			// progressColor, clock field to accentColor.
			if (!progressBgValue.equals(colorValue = progressBgField.getString()) && colorValue.length() == 9)
			{
				try
				{
					int r = clampColor(Integer.parseInt(colorValue.substring(0, 3)));
					int g = clampColor(Integer.parseInt(colorValue.substring(3, 6)));
					int b = clampColor(Integer.parseInt(colorValue.substring(6)));
					PlayerCanvas.barColor = new int[] {r, g, b};
					dirty = true;
                }
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
            }
			if (!progressColorValue.equals(colorValue = progressColorField.getString()) && colorValue.length() == 9)
			{
				try
				{
					int r = clampColor(Integer.parseInt(colorValue.substring(0, 3)));
					int g = clampColor(Integer.parseInt(colorValue.substring(3, 6)));
					int b = clampColor(Integer.parseInt(colorValue.substring(6)));
					PlayerCanvas.progressColor = new int[] {r, g, b};
					dirty = true;
                }
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
            }
			if (!timeAccentValue.equals(colorValue = timeAccentField.getString()) && colorValue.length() == 9)
			{
				try
				{
					int r = clampColor(Integer.parseInt(colorValue.substring(0, 3)));
					int g = clampColor(Integer.parseInt(colorValue.substring(3, 6)));
					int b = clampColor(Integer.parseInt(colorValue.substring(6)));
					PlayerCanvas.accentColor = new int[] {r, g, b};
					dirty = true;
                }
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
            }
			// The selected index becomes startMode, saved as one byte.
			int selected = startChoice.getSelectedIndex();
			if (savedStart != selected)
			{
				PlayerCanvas.startMode = (byte) selected;
				dirty = true;
            }
        }
		// The player view is shown in both cases; saveSettings runs only when at least one setting
		// was changed.
		Display.getDisplay(player).setCurrent(player.view);
		if (dirty)
		{
			MmpsPlayer.saveSettings();
        }
    }

	public final void show()
	{
		Display.getDisplay(player).setCurrent(form);
    }

	/**
	 * Pins a parsed channel to 0..255, for example 300 becomes 255 and -5 becomes 0.
	 */
	private static int clampColor(int value)
	{
		if (value > 255)
		{
			return 255;
		}
		if (value < 0)
		{
			return 0;
		}
		return value;
	}

	/**
	 * Zero-pads a channel to three digits: 7 gives "007", 42 gives "042", 200 stays "200".
	 */
	private static String formatColor(int value)
	{
		if (value < 10)
		{
			return new StringBuffer("00").append(value).toString();
		}
		if (value < 100)
		{
			return new StringBuffer("0").append(value).toString();
		}
		return new StringBuffer().append(value).toString();
	}
}
