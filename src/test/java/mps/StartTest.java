/*
 * Starts the player once on the emulated phone and drives it through its menus, settings form,
 * last-playlist and command-line starts, and status painting. Results are checked in the settings
 * file 0:/Misc/MpS/MpS.db, the config file and the static fields of PlayerCanvas. All tests share
 * the one running app and PlayerCanvas's static state, so a test can see settings that an earlier
 * test saved. The class setup records what the first start produced before any test changes it,
 * and every test begins with the player view back on screen.
 */
package mps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Commands;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.FileBrowser;
import unnamed.MediaEntry;
import unnamed.PlayerCanvas;

// exit ends the MIDlet, so it runs last
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
	private static MmpsPlayer app;
	/**
	 * Length of the settings file straight after the first start. It is read before any test
	 * writes settings, because by name order the about and command-line tests run ahead of the
	 * test that checks it.
	 */
	private static long settingsSize;
	private static int[] textColor;
	private static Displayable shown;

	@BeforeClass
	public static void startPhone() throws Exception
	{
		app = Phone.start();
		// The fresh-start values are captured here, since tests that run earlier in name order may
		// change the file and the colour fields.
		settingsSize = Phone.file("0:/Misc/MpS/MpS.db").length();
		textColor = PlayerCanvas.textColor;
		shown = Phone.current(app);
	}

	@Before
	public void showPlayer() throws Exception
	{
		// Earlier tests can leave a form, alert or menu list on show, so each test starts again
		// from the player canvas.
		Display.getDisplay(app).setCurrent(app.view);
		Phone.shows(app, app.view);
	}

	@Test
	public void firstStartCreatesEmptySettingsAndShowsEmptyPlayer()
	{
		// A fresh start gives an empty settings file and the default text colour 0, 64, 128.
		assertEquals(0, settingsSize);
		assertArrayEquals(new int[] {0, 64, 128}, textColor);
		assertSame(app.view, shown);
	}

	@Test
	public void optionsOkSavesChangedColourThatTheNextStartReads() throws Exception
	{
		// The colour field takes nine digits, three per channel, so "255000000" means red 255,
		// green 0 and blue 0.
		Phone.menu(app, "Настройки...");
		Form form = (Form) Phone.shown(app, Form.class);
		((TextField) form.get(1)).setString("255000000");
		Commands.press(form, "OK");
		Phone.shows(app, app.view);
		// Pressing OK writes the whole settings record, which is 100 bytes.
		assertEquals(100, Phone.file("0:/Misc/MpS/MpS.db").length());
		// Overwrites the colour with a sentinel, so the check below passes only if loadSettings
		// really reads 255, 0, 0 back from the file.
		PlayerCanvas.textColor = new int[] {1, 2, 3};
		MmpsPlayer.loadSettings();
		assertArrayEquals(new int[] {255, 0, 0}, PlayerCanvas.textColor);
	}

	@Test
	public void aboutShowsVersionAndText() throws Exception
	{
		Phone.menu(app, "О программе...");
		Alert about = (Alert) Phone.shown(app, Alert.class);
		assertEquals("1.0", about.getTitle());
		assertTrue(about.getString().startsWith("Медиаплеер для телефонов Siemens"));
	}

	@Test
	public void optionsClampColoursKeepBadOnesSetSkinAndBackChangesNothing() throws Exception
	{
		// Puts an image into 0:/Pictures so that the skin choice has a file, blue.png, to offer.
		Files.copy(new java.io.File("target/classes/mps/skin.png").toPath(), Phone.file("0:/Pictures/blue.png").toPath());
		// Keeps the array object itself: a bad entry must leave the very same array in place, not
		// a copy.
		int[] progress = PlayerCanvas.progressColor;
		Phone.menu(app, "Настройки...");
		Form form = (Form) Phone.shown(app, Form.class);
		((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
		((TextField) form.get(2)).setString("12");
		((TextField) form.get(3)).setString("300064999");
		((TextField) form.get(4)).setString("000000001");
		((ChoiceGroup) form.get(5)).setSelectedIndex(2, true);
		// "12" is too short for the progress colour, so the old colour stays. "300064999" clamps
		// each channel to 255 and becomes 255, 64, 255. "000000001" is read as 0, 0, 1.
		Commands.press(form, "OK");
		assertSame(progress, PlayerCanvas.progressColor);
		assertArrayEquals(new int[] {255, 64, 255}, PlayerCanvas.barColor);
		assertArrayEquals(new int[] {0, 0, 1}, PlayerCanvas.accentColor);
		// Clears the skin and start mode so that loadSettings can only restore them from what OK
		// saved.
		PlayerCanvas.skinFileName = null;
		PlayerCanvas.startMode = 0;
		MmpsPlayer.loadSettings();
		assertEquals("blue.png", PlayerCanvas.skinFileName);
		assertEquals(2, PlayerCanvas.startMode);
		// The text colour as last saved. The back press below must not change it.
		int[] saved = PlayerCanvas.textColor;

		Phone.menu(app, "Настройки...");
		form = (Form) Phone.shown(app, Form.class);
		((TextField) form.get(1)).setString("000000000");
		// The command with an empty label is the form's way back; leaving through it must save
		// nothing.
		Commands.press(form, "");
		Phone.shows(app, app.view);
		MmpsPlayer.loadSettings();
		assertArrayEquals(saved, PlayerCanvas.textColor);
	}

	@Test
	public void startChoiceReopensLastPlaylistAtSavedOrFirstTrack() throws Exception
	{
		// Three WAV files, a, b and c, and a playlist naming them in that order.
		Vector tracks = new Vector();
		for (char name = 'a'; name <= 'c'; name++)
		{
			Phone.wav("0:/Music/" + name + ".wav", 20);
			tracks.addElement(new MediaEntry(name + ".wav", "0:/Music/", (byte) 2));
		}
		FileBrowser.savePlaylist("0:/Music/last", tracks, true);
		// Start mode 0 reopens at the saved index: index 1 gives b.wav.
		PlayerCanvas.startMode = 0;
		PlayerCanvas.currentIndex = 1;
		app.loadLastPlaylist();
		assertEquals("b.wav", PlayerCanvas.getCurrentTrack(app.view).fileName);
		// choice 0 saved the playlist from the track it reopened at: b, c, a
		PlayerCanvas.startMode = 1;
		// In the saved order b, c, a, index 2 would be a.wav. Getting b.wav shows that start mode
		// 1 ignores the saved index and opens at the first entry.
		PlayerCanvas.currentIndex = 2;
		app.loadLastPlaylist();
		assertEquals("b.wav", PlayerCanvas.getCurrentTrack(app.view).fileName);
		// a last playlist that is gone leaves the player on show
		FileBrowser.saveConfig("0:/Music/gone.plt");
		// Opens the menu list first, so that the return to the player view can be seen.
		app.view.keyPressed(-4);
		Phone.shows(app, app.view.menuList);
		app.loadLastPlaylist();
		Phone.shows(app, app.view);
		// Start mode 2 also returns to the player when the last playlist is gone, and it keeps the
		// three tracks that are already loaded.
		PlayerCanvas.startMode = 2;
		app.view.keyPressed(-4);
		app.loadLastPlaylist();
		Phone.shows(app, app.view);
		assertEquals(3, app.view.playlist.size());
		// Stops playback so that the next test, which shares this view, does not inherit a playing
		// track.
		app.view.stopPlayback();
	}

	@Test
	public void commandLinePlaylistPlaysAndGoesIntoConfig() throws Exception
	{
		Vector tracks = new Vector();
		tracks.addElement(new MediaEntry("c.wav", "0:/Music/", (byte) 2));
		Phone.wav("0:/Music/c.wav", 20);
		FileBrowser.savePlaylist("0:/Music/opened", tracks, true);
		// The old config holds a name longer than the new path. The exact match below therefore
		// also checks that no tail of the old name is left behind, since the phone's output
		// streams overwrite a file without cutting it.
		FileBrowser.saveConfig("0:/Music/a longer name than the new one.plt");
		// The MIDlet command line reads this property as the file that was opened. It is cleared
		// afterwards so that later starts open no file.
		System.setProperty("com.siemens.mp.file", "0:/Music/opened.plt");
		app.startApp();
		System.clearProperty("com.siemens.mp.file");
		assertEquals("c.wav", PlayerCanvas.getCurrentTrack(app.view).fileName);
		assertEquals("0:/Music/opened.plt", new String(Files.readAllBytes(Phone.file("0:/Misc/MpS/MpS.cfg").toPath()), "utf-8"));
		app.view.stopPlayback();
	}

	@Test
	public void statusShowsBatteryAndSignalWhenThePhoneSetsThem() throws Exception
	{
		MediaEntry track = new MediaEntry("c.wav", "0:/Music/", (byte) 2);
		// Built before the battery and signal properties are set, so this canvas draws no status.
		PlayerCanvas plain = new PlayerCanvas(app);
		System.setProperty("MPJC_CAP", "50");
		System.setProperty("MPJCRXLS", "75,10");
		PlayerCanvas status = new PlayerCanvas(app);
		// The progress colour as an opaque ARGB value, the form that getRGB returns.
		int signal = 0xFF000000 | PlayerCanvas.progressColor[0] << 16 | PlayerCanvas.progressColor[1] << 8 | PlayerCanvas.progressColor[2];
		PlayerCanvas.setCurrentTrack(plain, track);
		PlayerCanvas.setCurrentTrack(status, track);
		// Without the properties, this status pixel is not drawn in the progress colour.
		assertTrue(pixel(plain, plain.getWidth() - 48, 31) != signal);
		// battery half full, signal two bars
		assertEquals(signal, pixel(status, status.getWidth() - 48, 31));
		assertEquals(signal, pixel(status, status.getWidth() - 81, 31));
		assertTrue(pixel(status, status.getWidth() - 78, 30) != signal);
	}

	/**
	 * Paints the whole canvas into a fresh off-screen image and returns the ARGB value of the one
	 * pixel at x, y.
	 */
	private static int pixel(PlayerCanvas canvas, int x, int y)
	{
		Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(screen.getGraphics());
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	@Test
	public void zExitSavesSettingsAndEnds() throws Exception
	{
		// Deletes the settings first, so that the length check proves exit wrote them again.
		Phone.file("0:/Misc/MpS/MpS.db").delete();
		Phone.menu(app, "Выход");
		assertEquals(100, Phone.file("0:/Misc/MpS/MpS.db").length());
		// Waits until the emulator holds no context for the app, which shows the MIDlet has been
		// destroyed.
		Phone.waitFor(() -> MIDletBridge.getMIDletContext(app) == null);
	}
}
