/*
 * Checks the player canvas's keys and its playback across track ends, pauses and hiding, on one
 * MpS instance with a 30-second MP3 and three 20-second WAVs. Before each test load saves and
 * reopens the four as a playlist, so each test starts on m.mp3 with shuffle off. Keys go straight
 * to the canvas; state comes back through PlayerCanvas's static fields and accessors and, for the
 * media player, reflection.
 */
package mps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.FileBrowser;
import unnamed.MediaEntry;
import unnamed.PlayerCanvas;

public class PlaybackTest
{
	private static MmpsPlayer app;
	private static PlayerCanvas view;
	private static byte[] mp3;

	@BeforeClass
	public static void startPhone() throws Exception
	{
		app = Phone.start();
		view = app.view;
		// 30 s of MPEG 1 Layer III frames, 32 kbit/s, 44100 Hz, that decode to silence; like an
		// encoder's, each takes main data from the frames before it, so the first gives no sound
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		// 30 * 44100 / 1152 is 1148 frames in integer division, each 5 header and side bytes plus
		// 99 zeros: 104 bytes, as 144 * 32000 / 44100 rounds down with no padding bit. Through
		// Library's tables 0x10 picks BITRATES_V1[1] = 32 and SAMPLE_RATES[0] = 44100, so 119392
		// bytes * 8 / 32000 give a duration of 29 s.
		for (int i = 0; i < 30 * 44100 / 1152; i++)
		{
			frames.write(new byte[] {(byte) 0xFF, (byte) 0xFB, 0x10, 0x00, 0x20});
			frames.write(new byte[99]);
		}
		mp3 = frames.toByteArray();
		Phone.write("0:/Music/m.mp3", mp3);
		// 20 s each: 160000 bytes of 8 kHz 8-bit samples.
		Phone.wav("0:/Music/long1.wav", 200);
		Phone.wav("0:/Music/long2.wav", 200);
		Phone.wav("0:/Music/long3.wav", 200);
	}

	@Before
	public void loadLongTracks() throws Exception
	{
		load("m.mp3", "long1.wav", "long2.wav", "long3.wav");
	}

	@Test
	public void fivePausesAndResumesSixAndFourChangeTrack() throws Exception
	{
		view.keyPressed(Canvas.KEY_NUM5);
		// 5 pauses by leaving the player prefetched, so the position holds still.
		assertEquals(Player.PREFETCHED, player().getState());
		int position = PlayerCanvas.getPosition(view);
		Thread.sleep(1300);
		assertEquals(position, PlayerCanvas.getPosition(view));
		view.keyPressed(Canvas.KEY_NUM5);
		assertPlaying();
		view.keyPressed(Canvas.KEY_NUM6);
		assertEquals("long1.wav", PlayerCanvas.getCurrentTrack(view).fileName);
		view.keyPressed(Canvas.KEY_NUM4);
		assertEquals("m.mp3", PlayerCanvas.getCurrentTrack(view).fileName);
		assertPlaying();
	}

	@Test
	public void volumeMuteTimeModeAndKeyLock() throws Exception
	{
		// From 50 three presses of 2 reach 100 and one of 8 gives 75: steps of 25, with the third
		// step up held at 100.
		PlayerCanvas.volume = 50;
		view.keyPressed(Canvas.KEY_NUM2);
		view.keyPressed(Canvas.KEY_NUM2);
		view.keyPressed(Canvas.KEY_NUM2);
		assertEquals(100, PlayerCanvas.volume);
		view.keyPressed(Canvas.KEY_NUM8);
		assertEquals(75, PlayerCanvas.volume);
		view.keyPressed(Canvas.KEY_STAR);
		assertTrue(PlayerCanvas.muted);
		view.keyPressed(Canvas.KEY_NUM8);
		assertFalse(PlayerCanvas.muted);
		byte mode = PlayerCanvas.timeMode;
		for (int i = 1; i <= 3; i++)
		{
			view.keyPressed(Canvas.KEY_NUM9);
			assertEquals((mode + i) % 3, PlayerCanvas.timeMode);
		}

		// held #: the keys but next and volume do nothing until # is held again
		view.keyRepeated(Canvas.KEY_POUND);
		view.keyRepeated(Canvas.KEY_POUND);
		view.keyReleased(Canvas.KEY_POUND);
		view.keyPressed(Canvas.KEY_NUM5);
		view.keyPressed(Canvas.KEY_NUM6);
		assertEquals(Player.STARTED, player().getState());
		view.keyPressed(-39);
		// Key code -39 moved on to long1.wav, the track after m.mp3, so the locked 6 before it had
		// done nothing.
		assertEquals("long1.wav", PlayerCanvas.getCurrentTrack(view).fileName);
		view.keyRepeated(Canvas.KEY_POUND);
		view.keyReleased(Canvas.KEY_POUND);
		view.keyPressed(Canvas.KEY_NUM5);
		assertEquals(Player.PREFETCHED, player().getState());
	}

	@Test
	public void shuffleOrderFollowsUnplayedTracks() throws Exception
	{
		view.keyPressed(Canvas.KEY_NUM7);
		assertTrue(PlayerCanvas.shuffle);
		for (int i = 1; i < 4; i++)
		{
			view.keyPressed(Canvas.KEY_NUM6);
			// After i presses the history holds more than i entries, the starting track's among
			// them.
			assertTrue(view.history.size() > i);
		}
		// each track has played once, in some order
		for (int i = 0; i < 4; i++)
		{
			assertTrue(((MediaEntry) view.playlist.elementAt(i)).played);
			assertTrue(view.history.contains(new Integer(i)));
		}
		// One more 6 once every track has played; then 7 turns shuffle off and empties the
		// history.
		view.keyPressed(Canvas.KEY_NUM6);
		view.keyPressed(Canvas.KEY_NUM7);
		assertFalse(PlayerCanvas.shuffle);
		assertTrue(view.history.isEmpty());
	}

	@Test
	public void holdingThreeRunsTheTimeForwardAndPlaysOnFromThere() throws Exception
	{
		int open = Phone.openFiles();
		// A single repeat event starts the run and the release ends it: in 500 ms the position
		// gets past 10 s, and playback goes on from there.
		view.keyRepeated(Canvas.KEY_NUM3);
		Thread.sleep(500);
		view.keyReleased(Canvas.KEY_NUM3);
		int position = PlayerCanvas.getPosition(view);
		assertTrue(position > 10);
		assertEquals("m.mp3", PlayerCanvas.getCurrentTrack(view).fileName);
		assertEquals(Player.STARTED, player().getState());
		// Seeking leaves the file as written, and no connection it opened stays open.
		assertArrayEquals(mp3, Files.readAllBytes(Phone.file("0:/Music/m.mp3").toPath()));
		assertEquals(open, Phone.openFiles());
		assertPlaying();
	}

	@Test(timeout = 60000)
	public void trackEndPlaysTheNextAndAnUnplayableOneIsDropped() throws Exception
	{
		// 1 s each, so the test waits through real track ends, bounded by its 60 s timeout.
		Phone.wav("0:/Music/short1.wav", 10);
		Phone.wav("0:/Music/short2.wav", 10);
		Phone.wav("0:/Music/short3.wav", 10);
		load("short1.wav", "short2.wav", "short3.wav");
		// Deleted once all three are in the playlist: short1 ends, short2 can't be opened and is
		// dropped, and short3 plays.
		Phone.file("0:/Music/short2.wav").delete();
		Phone.waitFor(() -> PlayerCanvas.getCurrentTrack(view).fileName.equals("short3.wav"));
		assertEquals(2, view.playlist.size());

		// a playlist none of whose tracks can be read leaves the empty player
		Phone.write("0:/Music/noise.mp3", new byte[4000]);
		Vector tracks = new Vector();
		tracks.addElement(new MediaEntry("noise.mp3", "0:/Music/", (byte) 1));
		view.loadPlaylist(tracks);
		assertNull(PlayerCanvas.getCurrentTrack(view));
		load("short1.wav");
		assertEquals(8, view.menuList.size());
	}

	@Test
	public void pauseByThePhoneOrHidingResumesAtTheSavedPosition() throws Exception
	{
		// At 15 s; showing the menu hides the canvas, which saves the position in app.position.
		PlayerCanvas.setPosition(view, 15);
		Display.getDisplay(app).setCurrent(view.menuList);
		Phone.shows(app, view.menuList);
		assertEquals(15, app.position);
		// pauseApp closes the player rather than pausing it.
		app.pauseApp();
		assertEquals(Player.CLOSED, player().getState());
		app.startApp();
		Phone.shows(app, view);
		Phone.waitFor(() -> player().getState() == Player.STARTED);
		// The resume starts one second before the saved position: 15 gives 14, 20 gives 19.
		assertEquals(14, PlayerCanvas.getPosition(view));

		PlayerCanvas.setPosition(view, 20);
		Display.getDisplay(app).setCurrent(view.menuList);
		Phone.shows(app, view.menuList);
		assertEquals(Player.CLOSED, player().getState());
		Display.getDisplay(app).setCurrent(view);
		Phone.waitFor(() -> player().getState() == Player.STARTED);
		assertEquals(19, PlayerCanvas.getPosition(view));

		// a pause while the resume waits calls it off; the next resume plays
		app.pauseApp();
		app.startApp();
		app.pauseApp();
		// After 2.5 s the player is still closed: the pending resume did not run.
		Thread.sleep(2500);
		assertEquals(Player.CLOSED, player().getState());
		app.startApp();
		Phone.waitFor(() -> player().getState() == Player.STARTED);

		// hidden again before the resume came: it comes once
		PlayerCanvas.setPosition(view, 10);
		Display.getDisplay(app).setCurrent(view.menuList);
		Phone.shows(app, view.menuList);
		Display.getDisplay(app).setCurrent(view);
		Phone.shows(app, view);
		Display.getDisplay(app).setCurrent(view.menuList);
		Phone.shows(app, view.menuList);
		Display.getDisplay(app).setCurrent(view);
		Phone.waitFor(() -> player().getState() == Player.STARTED);
		// One resume, from 10 less one second.
		assertEquals(9, PlayerCanvas.getPosition(view));
	}

	private static void load(String... names) throws Exception
	{
		view.stopPlayback();
		PlayerCanvas.shuffle = false;
		Vector tracks = new Vector();
		for (int i = 0; i < names.length; i++)
		{
			tracks.addElement(new MediaEntry(names[i], "0:/Music/", (byte) (names[i].endsWith(".mp3")? 1: 2)));
		}
		FileBrowser.savePlaylist("0:/Music/test", tracks, true);
		view.loadPlaylist(FileBrowser.readPlaylist("0:/Music/test.plt", 0));
		Phone.waitFor(() -> view.playlist.size() == names.length);
		assertSame(view.playlist.elementAt(0), PlayerCanvas.getCurrentTrack(view));
	}

	private static void assertPlaying() throws Exception
	{
		int position = PlayerCanvas.getPosition(view);
		Phone.waitFor(() -> PlayerCanvas.getPosition(view) > position);
	}

	// the canvas's media player
	private static Player player()
	{
		try
		{
			Field field = PlayerCanvas.class.getDeclaredField("player");
			field.setAccessible(true);
			return (Player) field.get(view);
		}
		catch (ReflectiveOperationException ex)
		{
			throw new AssertionError(ex);
		}
	}
}
