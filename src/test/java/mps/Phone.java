package mps;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Commands;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MpS in MicroEmulator without a window, as the README's start command does, on a phone
 * folder of its own. MicroEmulator keeps one MIDlet a JVM, so each test class starts one.
 */
public final class Phone
{
	public static File root;

	/**
	 * Starts on the phone folder a test has laid out in root, or on a new one.
	 */
	public static MmpsPlayer start() throws Exception
	{
		if (root == null)
		{
			root = Files.createTempDirectory("phone").toFile();
		}
		new File(root, "0:/Misc/MpS").mkdirs();
		new File(root, "0:/Pictures").mkdirs();
		System.setProperty("fsRoot", root.getPath());
		System.setProperty("com.siemens.mp.systemfolder.misc", "0:/Misc");
		System.setProperty("com.siemens.mp.systemfolder.pictures", "0:/Pictures");
		Headless.main(new String[] {"--appclassloader", "system", "--impl", "com.siemens.mp.io.file.PhoneFileSystem",
			"--propertiesjad", "target/classes/MpS.jad", "mps.MmpsPlayer"});
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof MmpsPlayer);
		MmpsPlayer app = (MmpsPlayer) MIDletBridge.getCurrentMIDlet();
		waitFor(() -> current(app) != null);
		return app;
	}

	/**
	 * Opens the menu with its key and picks an entry.
	 */
	public static void menu(MmpsPlayer app, String entry) throws InterruptedException
	{
		app.view.keyPressed(-4);
		shows(app, app.view.menuList);
		Commands.select(app.view.menuList, entry);
	}

	public static Displayable current(MmpsPlayer app)
	{
		return Display.getDisplay(app).getCurrent();
	}

	/**
	 * The screen on show once it is of the given type: setCurrent takes effect on the event thread.
	 */
	public static Displayable shown(MmpsPlayer app, Class type) throws InterruptedException
	{
		waitFor(() -> type.isInstance(current(app)));
		return current(app);
	}

	public static void shows(MmpsPlayer app, Displayable screen) throws InterruptedException
	{
		waitFor(() -> current(app) == screen);
	}

	/**
	 * How many file connections are open: MicroEmulator's file system keeps a list of them, which
	 * each connection (here behind the Siemens one) can reach.
	 */
	public static int openFiles() throws Exception
	{
		Connection probe = Connector.open("file:///0:/");
		Object handler = Proxy.getInvocationHandler(probe);
		Object connection = field(handler, "val$connection");
		List open = (List) field(field(connection, "notifyClosed"), "openConnection");
		int count = open.size() - 1;
		probe.close();
		return count;
	}

	private static Object field(Object owner, String name) throws Exception
	{
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	public static File file(String path)
	{
		return new File(root, path);
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * A WAV of silence, 8 kHz mono 8-bit, of the given length in tenths of a second.
	 */
	public static File wav(String path, int tenths) throws IOException
	{
		int size = tenths * 800;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write("RIFF".getBytes());
		data.write(le(36 + size));
		data.write("WAVEfmt ".getBytes());
		data.write(le(16));
		data.write(new byte[] {1, 0, 1, 0});
		data.write(le(8000));
		data.write(le(8000));
		data.write(new byte[] {1, 0, 8, 0});
		data.write("data".getBytes());
		data.write(le(size));
		for (int i = 0; i < size; i++)
		{
			data.write(128);
		}
		return write(path, data.toByteArray());
	}

	public static File write(String path, byte[] bytes) throws IOException
	{
		File file = file(path);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return file;
	}

	private static byte[] le(int value)
	{
		return new byte[] {(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
	}
}
