package unnamed;

import com.siemens.mp.io.file.FileConnection;

import java.io.DataInputStream;

import javax.microedition.io.Connector;

/**
 * Reads an MP3 file's tags (ID3v2 at the start, else ID3v1 at the end) and its first MPEG audio
 * frame header to fill a MediaEntry. refresh is the last step of every reader.
 */
public final class Library
{
	// kbit/s by bitrate index, Layer III: MPEG 1, then MPEG 2 and 2.5
	private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
	private static final int[] SAMPLE_RATES = {44100, 48000, 32000};
	private static final String[] CHANNEL_MODES = {"stereo", "joint stereo", "dual channel", "mono"};
	// how far past the tag the first frame header is looked for
	private static final int SEARCH_LENGTH = 16384;

	public static void readInfo(MediaEntry entry) throws Exception
	{
		FileConnection connection = null;
		DataInputStream stream = null;
		try
		{
			connection = (FileConnection) Connector.open(
				new StringBuffer("file:///").append(entry.folderPath).append(entry.fileName).toString(), Connector.READ);
			if (!connection.exists())
			{
				throw new Exception();
			}
			long fileSize = connection.fileSize();
			stream = connection.openDataInputStream();
			byte[] header = new byte[10];
			stream.readFully(header);
			int dataOffset = 0;
			boolean tagged = false;
			if (header[0] == 'I' && header[1] == 'D' && header[2] == '3')
			{
				// ID3v2: the size is syncsafe, 7 bits a byte, and leaves out the 10-byte header
				int tagSize = (header[6] & 127) << 21 | (header[7] & 127) << 14 | (header[8] & 127) << 7 | (header[9] & 127);
				byte[] tag = new byte[tagSize];
				stream.readFully(tag);
				dataOffset = tagSize + 10;
				tagged = readId3v2(entry, tag, header[3]);
			}
			byte[] search = new byte[(int) Math.min(SEARCH_LENGTH, fileSize - dataOffset)];
			if (dataOffset == 0)
			{
				System.arraycopy(header, 0, search, 0, Math.min(10, search.length));
				if (search.length > 10)
				{
					stream.readFully(search, 10, search.length - 10);
				}
			}
			else
			{
				stream.readFully(search);
			}
			long read = dataOffset + search.length;
			int frame = findFrame(search);
			if (frame < 0)
			{
				throw new Exception();
			}
			int version = search[frame + 1] >> 3 & 3;
			int bitrate = (version == 3? BITRATES_V1: BITRATES_V2)[search[frame + 2] >> 4 & 15];
			int sampleRate = SAMPLE_RATES[search[frame + 2] >> 2 & 3];
			// MPEG 2 halves the MPEG 1 rates, MPEG 2.5 quarters them
			sampleRate = version == 3? sampleRate: (version == 2? sampleRate / 2: sampleRate / 4);
			long audioEnd = fileSize;
			if (fileSize - 128 >= read)
			{
				// ID3v1: the last 128 bytes, "TAG" then title, artist and album of 30 bytes each
				stream.skipBytes((int) (fileSize - 128 - read));
				byte[] tag = new byte[128];
				stream.readFully(tag);
				if (tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
				{
					audioEnd -= 128;
					if (!tagged)
					{
						entry.title = latin(tag, 3, 30);
						entry.artist = latin(tag, 33, 30);
						entry.album = latin(tag, 63, 30);
					}
				}
			}
			entry.bitrate = bitrate;
			entry.sampleRate = sampleRate;
			entry.channelMode = CHANNEL_MODES[search[frame + 3] >> 6 & 3];
			entry.dataOffset = dataOffset;
			entry.duration = (int) ((audioEnd - dataOffset - frame) * 8 / (bitrate * 1000));
		}
		finally
		{
			if (stream != null)
			{
				stream.close();
			}
			if (connection != null)
			{
				connection.close();
			}
			refresh(entry);
			entry.status = 1;
		}
	}

	/**
	 * Makes the line drawn under the tags from the type and what the reader found.
	 */
	public static void refresh(MediaEntry entry)
	{
		StringBuffer info = new StringBuffer(entry.type == 1? "MP3": (entry.type == 2? "WAV": "AAC"));
		if (entry.channelMode != null && entry.channelMode.length() > 0)
		{
			info.append(", ").append(entry.channelMode);
		}
		entry.info = info.toString();
	}

	// the first Layer III frame header with a valid bitrate and sample rate, or -1
	private static int findFrame(byte[] data)
	{
		for (int i = 0; i + 3 < data.length; i++)
		{
			if ((data[i] & 255) == 255 && (data[i + 1] & 0xE6) == 0xE2 && (data[i + 1] & 0x18) != 0x08
				&& (data[i + 2] & 0xF0) != 0 && (data[i + 2] & 0xF0) != 0xF0 && (data[i + 2] & 0x0C) != 0x0C)
			{
				return i;
			}
		}
		return -1;
	}

	// TPE1, TIT2 and TALB (TP1, TT2 and TAL in version 2.2); true when one of them was found
	private static boolean readId3v2(MediaEntry entry, byte[] tag, int version) throws Exception
	{
		boolean found = false;
		int idLength = version == 2? 3: 4;
		int headerLength = version == 2? 6: 10;
		int pos = 0;
		while (pos + headerLength <= tag.length && tag[pos] != 0)
		{
			String id = new String(tag, pos, idLength);
			int size = 0;
			for (int i = idLength; i < 2 * idLength; i++)
			{
				// version 2.4 sizes are syncsafe like the tag's own
				size = version == 4? size << 7 | (tag[pos + i] & 127): size << 8 | (tag[pos + i] & 255);
			}
			pos += headerLength;
			if (size <= 0 || pos + size > tag.length)
			{
				break;
			}
			String text = text(tag, pos, size);
			if (id.equals("TPE1") || id.equals("TP1"))
			{
				entry.artist = text;
				found = true;
			}
			else if (id.equals("TIT2") || id.equals("TT2"))
			{
				entry.title = text;
				found = true;
			}
			else if (id.equals("TALB") || id.equals("TAL"))
			{
				entry.album = text;
				found = true;
			}
			pos += size;
		}
		return found;
	}

	/**
	 * A text frame's value. Encoding 0 keeps one char a byte, as the phone reads it, so fixCharset
	 * can turn Windows-1251 into Cyrillic; 1 and 2 are UTF-16, 3 is UTF-8.
	 */
	private static String text(byte[] frame, int offset, int length) throws Exception
	{
		if (frame[offset] == 3)
		{
			String text = new String(frame, offset + 1, length - 1, "utf-8");
			return text.indexOf(0) < 0? text: text.substring(0, text.indexOf(0));
		}
		if (frame[offset] != 1 && frame[offset] != 2)
		{
			return latin(frame, offset + 1, length - 1);
		}
		StringBuffer text = new StringBuffer();
		boolean bigEndian = frame[offset] == 2;
		int i = offset + 1;
		if (frame[offset] == 1 && length >= 3)
		{
			// byte order mark
			bigEndian = (frame[i] & 255) == 0xFE;
			i += 2;
		}
		for (; i + 1 < offset + length; i += 2)
		{
			char c = bigEndian? (char) ((frame[i] & 255) << 8 | frame[i + 1] & 255): (char) ((frame[i + 1] & 255) << 8 | frame[i] & 255);
			if (c == 0)
			{
				break;
			}
			text.append(c);
		}
		return text.toString();
	}

	// one char a byte up to the first zero, trailing spaces cut
	private static String latin(byte[] data, int offset, int length)
	{
		StringBuffer text = new StringBuffer();
		for (int i = offset; i < offset + length && data[i] != 0; i++)
		{
			text.append((char) (data[i] & 255));
		}
		return text.toString().trim();
	}
}
