package mps;

import com.siemens.mp.io.file.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.PlayerCanvas;
import unnamed.FileBrowser;

public class MmpsPlayer extends MIDlet
{
	public PlayerCanvas view;
	public int position = 0;
	public boolean paused = false;
	public boolean resumePending;
	private TimerTask resumeTask;
	private Timer resumeTimer;
	public static String dataFolder;

	public MmpsPlayer()
	{
		// The folder ends in "/MpS/", so file names are appended directly.
		dataFolder = new StringBuffer(String.valueOf(System.getProperty("com.siemens.mp.systemfolder.misc"))).append("/MpS/").toString();
		// Settings load before the canvas is built, so colors and skin name are already set when
		// PlayerCanvas is constructed.
		loadSettings();
		view = new PlayerCanvas(this);
		view.setFullScreenMode(true);
	}

	public void startApp() throws MIDletStateChangeException
	{
		boolean fromLastPlaylist = true; String commandLine = null;
		// On a resume after pauseApp the command line is not read again.
		if (paused)
		{
			view.paused = false;
			resumePending = true;
		}
		else
		{
			String[] args = com.siemens.mp.MIDlet.getCommandLine();
			// args[1] must pass isPlt both as given and with backslashes turned into slashes. The
			// slash form is what gets saved to the config below.
			if (args.length > 1 && FileBrowser.isPlt(args[1])
				&& FileBrowser.isPlt(commandLine = args[1].replace('\\', '/')))
			{
				Vector tracks = FileBrowser.readPlaylist(args[1], 0);
				if (tracks.size() > 0)
				{
					// savePath is the playlist path without its last four characters.
					PlayerCanvas.savePath = args[1].substring(0, args[1].length() - 4);
					fromLastPlaylist = false;
					view.loadPlaylist(tracks);
				}
			}
			// With no usable argument, loadLastPlaylist sets the display itself, and the config is
			// not rewritten.
			if (fromLastPlaylist)
			{
				loadLastPlaylist();
				return;
			}
		}
		Display.getDisplay(this).setCurrent(view);
		if (paused)
		{
			// Playback resumes after 2000 ms from the saved position. The task cancels and clears
			// its own timer first.
			resumeTimer = new Timer();
			resumeTask = new TimerTask()
			{
				public final void run()
				{
					resumeTimer.cancel();
					resumeTimer = null;
					view.playTrack(PlayerCanvas.currentIndex, position);
				}
			};
			resumeTimer.schedule(resumeTask, 2000L);
			return;
		}
		// Only a playlist taken from the command line is written to MpS.cfg, so a later plain
		// start reopens it.
		if (!fromLastPlaylist && commandLine != null)
		{
			FileBrowser.saveConfig(commandLine);
		}
	}

	public void pauseApp()
	{
		// paused sends the next startApp down the resume path. A resume still waiting and the hide
		// timer are cancelled and cleared before playback stops.
		paused = true;
		if (resumeTimer != null)
		{
			resumeTimer.cancel();
			resumeTimer = null;
		}
		if (view.hideTimer != null)
		{
			view.hideTimer.cancel();
			view.hideTimer = null;
		}
		view.stopPlayback();
		notifyPaused();
		resumeRequest();
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		notifyDestroyed();
	}

	/**
	 * Settings are saved before destroyApp, because notifyDestroyed ends the MIDlet.
	 */
	public final void exitApp()
	{
		try
		{
			saveSettings();
			destroyApp(true);
		}
		catch (MIDletStateChangeException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * startMode 0 and 1 reopen the playlist named in MpS.cfg. 0 keeps currentIndex and re-saves
	 * the playlist; 1 starts at 0. Other values only show the canvas.
	 */
	public final void loadLastPlaylist()
	{
		switch (PlayerCanvas.startMode)
		{
		case 0:
		case 1:
			FileConnection fc = null;
			InputStream is = null;
			try
			{
				fc = (FileConnection) Connector.open(new StringBuffer("file:///").append(dataFolder).append("MpS.cfg").toString(), Connector.READ_WRITE);
				if (!fc.exists())
				{
					fc.create();
				}
				is = fc.openInputStream();
				long fileSize = fc.fileSize();
				// An empty or missing config (created empty above) counts as no last playlist, so
				// only the canvas is shown, as it is for an empty or missing playlist.
				if (fileSize >= 8L)
				{
					byte[] data = new byte[(int)fileSize];
					is.read(data);
					// The whole config file is one UTF-8 playlist path.
					String cfgPath = new String(data, "utf-8");
					Vector tracks = FileBrowser.readPlaylist(cfgPath, PlayerCanvas.startMode == 0? PlayerCanvas.currentIndex: 0);
					if (tracks.size() > 0)
					{
						PlayerCanvas.savePath = cfgPath.substring(0, cfgPath.length() -4);
						view.loadPlaylist(tracks);
						Display.getDisplay(this).setCurrent(view);
						if (PlayerCanvas.startMode == 0)
						{
							FileBrowser.savePlaylist(PlayerCanvas.savePath, tracks, true);
                        }
                    }
					else
					{
						Display.getDisplay(this).setCurrent(view);
					}
				}
				else
				{
					Display.getDisplay(this).setCurrent(view);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				Display.getDisplay(this).setCurrent(view);
			}
			finally
			{
				try
				{
					if (is != null)
					{
						is.close();
					}
					if (fc != null)
					{
						fc.close();
					}
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
			return;
		default:
			Display.getDisplay(this).setCurrent(view);
			return;
		}
	}

	/**
	 * MpS.db layout, 100 bytes: volume, muted flag, shuffle flag, timeMode, currentIndex
	 * big-endian at 4-5, RGB triples at 6-17 (text, accent, bar, progress), startMode at 18, skin
	 * name length at 19, UTF-8 skin name from 20. A file of any other size is ignored and current
	 * values stay.
	 */
	public static void loadSettings()
	{
		byte[] settings = new byte[100];
		FileConnection fc = null;
		InputStream is = null;
		// The default colors stand unless a 100-byte file replaces them.
		PlayerCanvas.textColor = new int[] {0, 64, 128};
		PlayerCanvas.accentColor = new int[] {64, 0, 67};
		PlayerCanvas.progressColor = new int[] {255, 128, 64};
		PlayerCanvas.barColor = new int[] {211, 183, 154};
		try
		{
			fc = (FileConnection) Connector.open(new StringBuffer("file:///").append(dataFolder).append("MpS.db").toString(), Connector.READ_WRITE);
			if (fc.exists())
			{
				if (fc.fileSize() == 100L)
				{
					is = fc.openInputStream();
					is.read(settings);
					PlayerCanvas.volume = settings[0];
					PlayerCanvas.muted = settings[1] == 1;
					PlayerCanvas.shuffle = settings[2] == 1;
					PlayerCanvas.timeMode = settings[3];
					// Bytes 0x01, 0x2C give 256 + 44 = 300.
					PlayerCanvas.currentIndex = ((settings[4] & 255) << 8) + (settings[5] & 255);
					PlayerCanvas.textColor = new int[] {settings[6] & 255, settings[7] & 255, settings[8] & 255};
					PlayerCanvas.accentColor = new int[] {settings[9] & 255, settings[10] & 255, settings[11] & 255};
					PlayerCanvas.barColor = new int[] {settings[12] & 255, settings[13] & 255, settings[14] & 255};
					PlayerCanvas.progressColor = new int[] {settings[15] & 255, settings[16] & 255, settings[17] & 255};
					PlayerCanvas.startMode = settings[18];
					// The length byte is signed, so only lengths 1-127 load a name; anything else
					// keeps the current skinFileName.
					int skinLength = settings[19];
					if (skinLength > 0)
					{
						PlayerCanvas.skinFileName = new String(settings, 20, skinLength, "utf-8");
					}
				}
			}
			else
			{
				// A missing file is created empty. It fails the 100-byte check, and keeps the
				// default colors, until saveSettings fills it.
				fc.create();
            }
        }
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if (is != null)
				{
					is.close();
				}
				if (fc != null)
				{
					fc.close();
				}
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Writes the layout loadSettings reads: a 20-byte header, then an 80-byte zero-padded block
	 * with the skin name, 100 bytes in all.
	 */
	public static void saveSettings()
	{
		byte[] header = new byte[20];
		header[0] = PlayerCanvas.volume;
		header[1] = (byte) (PlayerCanvas.muted? 1: 0);
		header[2] = (byte) (PlayerCanvas.shuffle? 1: 0);
		header[3] = PlayerCanvas.timeMode;
		// Only the low 16 bits of currentIndex survive: 300 is stored as 0x01, 0x2C.
		header[4] = (byte) (PlayerCanvas.currentIndex >> 8 & 255);
		header[5] = (byte) (PlayerCanvas.currentIndex >> 0 & 255);
		header[6] = (byte) PlayerCanvas.textColor[0];
		header[7] = (byte) PlayerCanvas.textColor[1];
		header[8] = (byte) PlayerCanvas.textColor[2];
		header[9] = (byte) PlayerCanvas.accentColor[0];
		header[10] = (byte) PlayerCanvas.accentColor[1];
		header[11] = (byte) PlayerCanvas.accentColor[2];
		header[12] = (byte) PlayerCanvas.barColor[0];
		header[13] = (byte) PlayerCanvas.barColor[1];
		header[14] = (byte) PlayerCanvas.barColor[2];
		header[15] = (byte) PlayerCanvas.progressColor[0];
		header[16] = (byte) PlayerCanvas.progressColor[1];
		header[17] = (byte) PlayerCanvas.progressColor[2];
		header[18] = PlayerCanvas.startMode;
		try
		{
			if (PlayerCanvas.skinFileName != null)
			{
				// The stored length counts UTF-8 bytes, not characters.
				header[19] = (byte) PlayerCanvas.skinFileName.getBytes("utf-8").length;
            }
			else
			{
				header[19] = 0;
			}
		}
		catch (UnsupportedEncodingException ex)
		{
			ex.printStackTrace();
		}
		FileConnection fc = null;
		OutputStream os = null;
		try
		{
			fc = (FileConnection) Connector.open(new StringBuffer("file:///").append(dataFolder).append("MpS.db").toString(), Connector.READ_WRITE);
			if (!fc.exists())
			{
				fc.create();
			}
			os = fc.openOutputStream();
			os.write(header);
			byte[] skinData = new byte[80];
			if (header[19] != 0)
			{
				byte[] nameBytes = PlayerCanvas.skinFileName.getBytes("utf-8");
				System.arraycopy(nameBytes, 0, skinData, 0, nameBytes.length);
			}
			os.write(skinData);
			os.flush();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				if (os != null)
				{
					os.close();
				}
				if (fc != null)
				{
					fc.close();
				}
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Value of the MPJC_CAP system property, or -1 when it is not set.
	 */
	public static int getBatteryLevel()
	{
		String capacity = System.getProperty("MPJC_CAP");
		if (capacity == null)
		{
			return -1;
		}
		return Integer.parseInt(capacity);
	}

	/**
	 * Number before the first comma of the MPJCRXLS system property, or -1 when it is not set or
	 * has no comma.
	 */
	public static int getSignalLevel()
	{
		String levels = System.getProperty("MPJCRXLS");
		if (levels == null)
		{
			return -1;
		}
		int comma = levels.indexOf(',');
		if (comma < 0)
		{
			return -1;
		}
		return Integer.parseInt(levels.substring(0, comma));
	}
}
