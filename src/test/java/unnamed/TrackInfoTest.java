/*
 * Builds MP3, AAC and WAV files byte by byte and writes them to the phone's Music folder. Each
 * test then checks what Library.readInfo, AacReader.readInfo or WavReader.open fill into a
 * MediaEntry: tags, bitrate, sample rate, channel mode, data offset, duration and info text. The
 * helpers write a file and make its entry, write one ID3v2.3 text frame, and write a run of
 * identical audio frames. The app is started once so that the phone's file system is there and a
 * PlayerCanvas can be built.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import mps.MmpsPlayer;
import mps.Phone;

/**
 * The readers on files built here, through the phone's file system.
 */
public class TrackInfoTest
{
	private static MmpsPlayer app;

	@BeforeClass
	public static void disks() throws Exception
	{
		app = Phone.start();
	}

	@Test
	public void mp3WithId3v2TagsAndHeader() throws Exception
	{
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		// "Кино" in Windows-1251, as an ISO-8859-1 frame; the album in UTF-8
		frame(tag, "TPE1", 0, new byte[] {(byte) 0xCA, (byte) 0xE8, (byte) 0xED, (byte) 0xEE});
		frame(tag, "TIT2", 0, "Song".getBytes("ISO-8859-1"));
		frame(tag, "TALB", 3, "Альбом".getBytes("utf-8"));
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// ID3v2 header: "ID3", version 3.0, no flags, then a size in four 7-bit bytes. Only the
		// last two are filled, so the tag must stay under 16384 bytes; a 150-byte tag, for
		// example, is written as 1, 22.
		file.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (tag.size() >> 7), (byte) (tag.size() & 127)});
		tag.writeTo(file);
		// MPEG 1 Layer III, 128 kbit/s, 44100 Hz, stereo: 100 frames of 417 bytes
		frames(file, new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x00}, 417, 100);
		MediaEntry entry = entry("tagged.mp3", file.toByteArray(), 1);
		Library.readInfo(entry);
		// The artist and title are joined with " - ".
		assertEquals("Кино - Song", PlayerCanvas.trackTitle(entry));
		assertEquals("Альбом", entry.album);
		assertEquals(128, entry.bitrate);
		assertEquals(44100, entry.sampleRate);
		assertEquals("stereo", entry.channelMode);
		// Audio starts after the 10-byte header and the tag.
		assertEquals(10 + tag.size(), entry.dataOffset);
		// 100 frames of 417 bytes make 41700 bytes; 41700 * 8 / 128000 = 2 seconds after integer
		// division.
		assertEquals(41700 * 8 / 128000, entry.duration);
		assertEquals("MP3, stereo", entry.info);
		assertEquals(1, entry.status);

		// a title without artist or album is shown with the rest blank
		tag.reset();
		frame(tag, "TIT2", 0, "Song".getBytes("ISO-8859-1"));
		file.reset();
		// One size byte is enough here, because the single frame is 14 bytes: a 10-byte frame
		// header plus "Song".
		file.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) tag.size()});
		tag.writeTo(file);
		frames(file, new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x00}, 417, 10);
		entry = entry("title.mp3", file.toByteArray(), 1);
		Library.readInfo(entry);
		// Painting a track that has only a title must not throw. The test passes if this paint
		// returns.
		PlayerCanvas canvas = new PlayerCanvas(app);
		PlayerCanvas.setCurrentTrack(canvas, entry);
		canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
	}

	@Test
	public void mp3WithId3v1TagOnly() throws Exception
	{
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// MPEG 2 Layer III, 64 kbit/s, 22050 Hz, mono: 200 frames of 208 bytes
		frames(file, new byte[] {(byte) 0xFF, (byte) 0xF3, (byte) 0x80, (byte) 0xC0}, 208, 200);
		byte[] tag = new byte[128];
		// An ID3v1 tag is the last 128 bytes: "TAG", then the title at 3, the artist at 33 and the
		// album at 63, zero-padded.
		System.arraycopy("TAGTitle".getBytes(), 0, tag, 0, 8);
		System.arraycopy("Artist".getBytes(), 0, tag, 33, 6);
		System.arraycopy("Album".getBytes(), 0, tag, 63, 5);
		file.write(tag);
		MediaEntry entry = entry("plain.mp3", file.toByteArray(), 1);
		Library.readInfo(entry);
		assertEquals("Artist - Title", PlayerCanvas.trackTitle(entry));
		assertEquals("Album", entry.album);
		assertEquals(64, entry.bitrate);
		assertEquals(22050, entry.sampleRate);
		assertEquals("mono", entry.channelMode);
		// No ID3v2 tag at the start, so audio begins at byte 0.
		assertEquals(0, entry.dataOffset);
		// 200 frames of 208 bytes make 41600 bytes; 41600 * 8 / 64000 = 5.2, which truncates to 5
		// seconds.
		assertEquals(5, entry.duration);
	}

	@Test
	public void aacFromAdtsFramesAfterATag() throws Exception
	{
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// An ID3v2 tag of size 20 followed by 20 zero bytes, so the ADTS frames begin at 30.
		file.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 20});
		file.write(new byte[20]);
		// AAC LC, 44100 Hz, two channels: 100 frames of 200 bytes
		frames(file, new byte[] {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 25, 0x1F, (byte) 0xFC}, 200, 100);
		MediaEntry entry = entry("song.aac", file.toByteArray(), 3);
		AacReader.readInfo(entry);
		assertEquals(44100, entry.sampleRate);
		assertEquals("stereo", entry.channelMode);
		// 100 frames of 1024 samples at 44100 Hz come to 2 seconds after integer division.
		assertEquals(100 * 1024 / 44100, entry.duration);
		// 20000 bytes * 8 * 44100 / (102400 * 1000) = 68.9, which truncates to 68 kbit/s.
		assertEquals(20000L * 8 * 44100 / (100 * 1024 * 1000), entry.bitrate);
		assertEquals(30, entry.dataOffset);
		assertEquals("AAC, stereo", entry.info);
	}

	@Test
	public void wavFromPlainHeaderOrFactChunk() throws Exception
	{
		MediaEntry plain = new MediaEntry("plain.wav", "0:/Music/", (byte) 2);
		Phone.wav("0:/Music/plain.wav", 25);
		WavReader.open(plain);
		// An 8000 Hz mono file at 64 kbit/s has one byte per sample, and its data starts after the
		// plain 44-byte header.
		assertEquals(64, plain.bitrate);
		assertEquals(8000, plain.sampleRate);
		assertEquals("mono", plain.channelMode);
		assertEquals(2, plain.duration);
		assertEquals(44, plain.dataOffset);
		assertEquals("WAV, mono", plain.info);
		assertEquals(1, plain.status);

		// a fact chunk before the data holds the sample count: 24000 samples, 3 s
		byte[] wav = new byte[56 + 100];
		// Takes only the first 36 bytes of the plain file, its RIFF header and fmt chunk; the
		// chunks written below replace the rest.
		System.arraycopy(java.nio.file.Files.readAllBytes(Phone.file("0:/Music/plain.wav").toPath()), 0, wav, 0, 36);
		// The RIFF size is the file length minus 8, which is 148 and fits in the low byte.
		wav[4] = (byte) (wav.length - 8);
		wav[5] = 0;
		// The fact chunk holds 4 bytes with a sample count of 0x5DC0, little-endian, which is
		// 24000. It is followed by a data chunk of 100 bytes, whose samples start at 56.
		System.arraycopy(new byte[] {'f', 'a', 'c', 't', 4, 0, 0, 0, (byte) 0xC0, 0x5D, 0, 0, 'd', 'a', 't', 'a', 100}, 0, wav, 36, 17);
		MediaEntry fact = entry("fact.wav", wav, 2);
		WavReader.open(fact);
		// 24000 samples at 8000 Hz make 3 seconds, although the data chunk holds only 100 bytes,
		// so the duration must come from the fact chunk.
		assertEquals(3, fact.duration);
		assertEquals(56, fact.dataOffset);
	}

	@Test
	public void missingFilesAndFilesWithoutFramesThrow() throws Exception
	{
		// Two files that do not exist, two of 4000 zero bytes that contain no frame sync, and one
		// missing WAV file.
		MediaEntry[] entries = {
			new MediaEntry("gone.mp3", "0:/Music/", (byte) 1), entry("noise.mp3", new byte[4000], 1),
			new MediaEntry("gone.aac", "0:/Music/", (byte) 3), entry("noise.aac", new byte[4000], 3),
			new MediaEntry("gone.wav", "0:/Music/", (byte) 2)};
		for (int i = 0; i < entries.length; i++)
		{
			try
			{
				if (entries[i].type == 1)
				{
					Library.readInfo(entries[i]);
				}
				else if (entries[i].type == 3)
				{
					AacReader.readInfo(entries[i]);
				}
				else
				{
					WavReader.open(entries[i]);
				}
				// Reached only if the reader returned normally, which counts as a failure.
				fail(entries[i].fileName);
			}
			catch (Exception expected)
			{
				// the reader is done with it all the same, so the canvas drops it
				assertEquals(1, entries[i].status);
				assertEquals(0, entries[i].duration);
			}
		}
	}

	/**
	 * Writes the bytes under 0:/Music/ and returns an entry of the given type: 1 for MP3, 2 for
	 * WAV, 3 for AAC, as the loop above dispatches them.
	 */
	private static MediaEntry entry(String name, byte[] data, int type) throws Exception
	{
		Phone.write("0:/Music/" + name, data);
		return new MediaEntry(name, "0:/Music/", (byte) type);
	}

	private static void frame(ByteArrayOutputStream tag, String id, int encoding, byte[] text) throws Exception
	{
		tag.write(id.getBytes());
		// The 4-byte big-endian frame size has only its low byte set, and it counts the encoding
		// byte plus the text. It is followed by two flag bytes and the encoding: 0 for ISO-8859-1,
		// 3 for UTF-8.
		tag.write(new byte[] {0, 0, 0, (byte) (text.length + 1), 0, 0, (byte) encoding});
		tag.write(text);
	}

	private static void frames(ByteArrayOutputStream file, byte[] header, int length, int count)
	{
		// Each frame is the header followed by zero bytes up to the given length, so the length
		// must be at least the header's size.
		for (int i = 0; i < count; i++)
		{
			file.write(header, 0, header.length);
			file.write(new byte[length - header.length], 0, length - header.length);
		}
	}
}
