/*
 * Drives the file browser through the player's menu, list rows and commands on one MpS instance
 * started for the class, and checks the playlist each action leaves. startPhone lays out two WAVs
 * in 0:/Music/, one in 0:/Music/sub/ and a text file; each test opens a fresh browser, so the
 * tests share the app and its files but not a playlist. assertTracks waits for the playlist to
 * fill, then checks the names, the current track and the screen.
 */
package mps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Commands;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.FileBrowser;
import unnamed.MediaEntry;
import unnamed.PlayerCanvas;

public class BrowserTest
{
	private static MmpsPlayer app;

	@BeforeClass
	public static void startPhone() throws Exception
	{
		app = Phone.start();
		Phone.wav("0:/Music/a.wav", 50);
		Phone.wav("0:/Music/c.wav", 50);
		Phone.wav("0:/Music/sub/b.wav", 50);
		Phone.write("0:/Music/notes.txt", new byte[1]);
		// the first browser takes a whole disk, the next walks from the disks down to 0:/Music/, the
		// later ones reopen there
		Phone.menu(app, "Новый плейлист...");
		// The fresh phone folder holds one disk, 0:/, so the first list has a single row.
		assertEquals(1, FileBrowser.list.size());
		pick("Disk 0:/", "Выбор");
		// Choosing the disk takes every WAV below it, sub/ included; their order comes from the
		// disk, so assertTracks sorts three names.
		assertTracks("a.wav", "b.wav", "c.wav");
		Phone.menu(app, "Новый плейлист...");
		Commands.select(FileBrowser.list, "Disk 0:/");
		Commands.select(FileBrowser.list, "Music/");
		assertFalse(rows().contains("notes.txt"));
		Commands.select(FileBrowser.list, "a.wav");
		assertTracks("a.wav");
	}

	@Test
	public void newPlaylistOpensFolderDotDotAndMarkedEntries() throws Exception
	{
		// a folder gone since it was listed shows ".." alone; no listing keeps its folder open
		app.view.stopPlayback();
		Phone.file("0:/Music/gone").mkdir();
		// Counted before the browser opens; going into the deleted folder and back must leave no
		// connection open.
		int open = Phone.openFiles();
		Phone.menu(app, "Новый плейлист...");
		Phone.file("0:/Music/gone").delete();
		Commands.select(FileBrowser.list, "gone/");
		assertEquals(Arrays.asList(".."), rows());
		Commands.select(FileBrowser.list, "..");
		assertEquals(open, Phone.openFiles());
		pick("sub/", "Выбор");
		assertTracks("b.wav");
		Phone.menu(app, "Новый плейлист...");
		pick("..", "Выбор");
		assertTracks("a.wav", "b.wav", "c.wav");
		Phone.menu(app, "Новый плейлист...");
		pick("c.wav", "Выбор");
		pick("a.wav", "Выбор");
		// Rows marked with Выбор, c then a, and Открыть on a marked one give those two in marking
		// order, neither twice.
		pick("c.wav", "Открыть");
		assertTracks("c.wav", "a.wav");
	}

	@Test
	public void savedPlaylistTakesAddedTracksAndLoadsBack() throws Exception
	{
		// a longer playlist saved before under the same name
		Vector tracks = new Vector();
		for (int i = 0; i < 3; i++)
		{
			tracks.addElement(new MediaEntry("c.wav", "0:/Music/", (byte) 2));
		}
		FileBrowser.savePlaylist("0:/Music/mix", tracks, true);
		Phone.menu(app, "Новый плейлист...");
		Commands.select(FileBrowser.list, "a.wav");
		assertTracks("a.wav");
		Phone.menu(app, "Сохранить плейлист...");
		TextBox name = (TextBox) Phone.shown(app, TextBox.class);
		name.setString("mix");
		// The first Сохран. takes the name, the second the folder the browser shows, 0:/Music/.
		Commands.press(name, "Сохран.");
		Commands.press(FileBrowser.list, "Сохран.");
		// MpS.cfg holds the path of the playlist last saved or loaded.
		assertEquals("0:/Music/mix.plt", config());
		Phone.menu(app, "Добавить в плейлист...");
		Commands.select(FileBrowser.list, "c.wav");
		Phone.waitFor(() -> app.view.playlist.size() == 2);
		// Adding also writes the saved file: two entries now, not the three first saved.
		assertEquals(2, FileBrowser.readPlaylist("0:/Music/mix.plt", 0).size());

		Phone.menu(app, "Новый плейлист...");
		Commands.select(FileBrowser.list, "c.wav");
		FileBrowser.saveConfig("0:/Music/c.plt");
		Phone.menu(app, "Загрузить плейлист...");
		// Only .., folders and playlist files are listed, no WAVs; sorted, since the disk fixes
		// the order.
		assertEquals(Arrays.asList("..", "mix.plt", "sub/"), sorted(rows()));
		Commands.select(FileBrowser.list, "mix.plt");
		assertTracks("a.wav", "c.wav");
		assertEquals("0:/Music/mix.plt", config());
	}

	@Test
	public void playlistViewShowsTitlesPlaysAndDeletes() throws Exception
	{
		Phone.menu(app, "Новый плейлист...");
		Commands.select(FileBrowser.list, "sub/");
		Commands.select(FileBrowser.list, "..");
		pick("..", "Выбор");
		assertTracks("a.wav", "b.wav", "c.wav");
		app.view.keyPressed(Canvas.KEY_NUM0);
		List titles = PlayerCanvas.getPlaylistView(app.view);
		Phone.shows(app, titles);
		assertEquals(PlayerCanvas.trackTitle((MediaEntry) app.view.playlist.elementAt(2)), titles.getString(2));
		// The WAVs have no tags, and their titles come out as a, b, c.
		assertEquals(Arrays.asList("a", "b", "c"), sorted(rows(titles)));

		titles.setSelectedIndex(2, true);
		// The ITEM command of priority 2 plays the selected row and returns to the player.
		Commands.press(titles, Command.ITEM, 2);
		assertSame(app.view.playlist.elementAt(2), PlayerCanvas.getCurrentTrack(app.view));
		Phone.shows(app, app.view);
		Phone.menu(app, "Показать плейлист...");
		titles.setSelectedIndex(0, true);
		// The ITEM command of priority 1 deletes the selected row from the playlist and the list
		// alike.
		Commands.press(titles, Command.ITEM, 1);
		assertEquals(2, app.view.playlist.size());
		assertEquals(2, titles.size());
		Commands.select(titles, PlayerCanvas.trackTitle((MediaEntry) app.view.playlist.elementAt(0)));
		assertSame(app.view.playlist.elementAt(0), PlayerCanvas.getCurrentTrack(app.view));
		Phone.shows(app, app.view);
		app.view.keyPressed(Canvas.KEY_NUM0);
		Commands.press(titles, Command.BACK, 1);
		Phone.shows(app, app.view);
	}

	// picks a row of the browser and presses one of its commands
	private static void pick(String row, String command)
	{
		FileBrowser.list.setSelectedIndex(rows().indexOf(row), true);
		Commands.press(FileBrowser.list, command);
	}

	private static Vector rows()
	{
		return rows(FileBrowser.list);
	}

	private static Vector rows(List list)
	{
		Vector rows = new Vector();
		for (int i = 0; i < list.size(); i++)
		{
			rows.addElement(list.getString(i));
		}
		return rows;
	}

	private static java.util.List sorted(Vector rows)
	{
		java.util.List list = new java.util.ArrayList(rows);
		java.util.Collections.sort(list);
		return list;
	}

	/**
	 * The playlist holds these tracks (listing order aside where the disk gives it) and plays the
	 * first.
	 */
	private static void assertTracks(String... names) throws Exception
	{
		Phone.waitFor(() -> app.view.playlist.size() == names.length);
		Vector files = new Vector();
		for (int i = 0; i < names.length; i++)
		{
			files.addElement(((MediaEntry) app.view.playlist.elementAt(i)).fileName);
		}
		// Three names only come from whole-folder picks, whose order the disk gives; fewer stay in
		// pick order.
		if (names.length == 3)
		{
			assertEquals(Arrays.asList(names), sorted(files));
		}
		else
		{
			assertEquals(Arrays.asList(names), files);
		}
		assertSame(app.view.playlist.elementAt(0), PlayerCanvas.getCurrentTrack(app.view));
		Phone.shows(app, app.view);
		assertTrue(PlayerCanvas.getLength(app.view) > 0);
	}

	private static String config() throws Exception
	{
		// The whole of MpS.cfg as UTF-8 text; the tests find the current playlist path in it.
		return new String(Files.readAllBytes(Phone.file("0:/Misc/MpS/MpS.cfg").toPath()), "utf-8");
	}
}
