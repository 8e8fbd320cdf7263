/*
 * Starts MpS on a new phone folder with an empty MpS.db, paints the player and exits from the
 * menu, then checks the settings file Exit writes.
 */
package mps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A start after one that ended without Exit finds MpS.db as the first start left it: empty.
 */
public class RestartTest
{
	@Test
	public void startWithEmptySettingsPaintsPlayerAndExitSavesDefaultColours() throws Exception
	{
		Phone.root = Files.createTempDirectory("phone").toFile();
		Phone.write("0:/Misc/MpS/MpS.db", new byte[0]);
		MmpsPlayer app = Phone.start();
		app.view.paint(Image.createImage(app.view.getWidth(), app.view.getHeight()).getGraphics());
		Phone.menu(app, "Выход");
		byte[] settings = Files.readAllBytes(Phone.file("0:/Misc/MpS/MpS.db").toPath());
		assertEquals(100, settings.length);
		// Bytes 6 to 17 hold the default colours, twelve values; the other bytes are not checked.
		assertArrayEquals(new byte[] {0, 64, (byte) 128, 64, 0, 67, (byte) 211, (byte) 183, (byte) 154, (byte) 255, (byte) 128, 64},
			Arrays.copyOfRange(settings, 6, 18));
	}
}
