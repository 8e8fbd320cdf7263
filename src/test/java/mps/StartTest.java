package mps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Commands;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.PlayerCanvas;

public class StartTest
{
	private static MmpsPlayer app;
	private static long settingsSize;
	private static int[] textColor;

	@BeforeClass
	public static void startPhone() throws Exception
	{
		app = Phone.start();
		settingsSize = Phone.file("0:/Misc/MpS/MpS.db").length();
		textColor = PlayerCanvas.textColor;
	}

	@Test
	public void firstStartCreatesEmptySettingsAndShowsEmptyPlayer()
	{
		assertEquals(0, settingsSize);
		assertArrayEquals(new int[] {0, 64, 128}, textColor);
		assertSame(app.view, Phone.current(app));
	}

	@Test
	public void optionsOkSavesChangedColourThatTheNextStartReads() throws Exception
	{
		app.view.keyPressed(-4);
		Phone.shows(app, app.view.menuList);
		Commands.select(app.view.menuList, "Настройки...");
		Form form = (Form) Phone.shown(app, Form.class);
		((TextField) form.get(1)).setString("255000000");
		Commands.press(form, "OK");
		Phone.shows(app, app.view);
		assertEquals(100, Phone.file("0:/Misc/MpS/MpS.db").length());
		PlayerCanvas.textColor = new int[] {1, 2, 3};
		MmpsPlayer.loadSettings();
		assertArrayEquals(new int[] {255, 0, 0}, PlayerCanvas.textColor);
	}

	@Test
	public void aboutShowsVersionAndText()
	{
		Commands.select(app.view.menuList, "О программе...");
		Alert about = (Alert) Phone.shown(app, Alert.class);
		assertEquals("1.0", about.getTitle());
		assertTrue(about.getString().startsWith("Медиаплеер для телефонов Siemens"));
	}
}
