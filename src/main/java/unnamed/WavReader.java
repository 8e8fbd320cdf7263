package unnamed;

import com.siemens.mp.io.file.FileConnection;

import java.io.InputStream;

import javax.microedition.io.Connector;

/**
 * Reads a WAV header to fill a MediaEntry's bitrate, channel mode, sample rate, duration and data
 * offset. The file is closed before the constructor returns.
 */
public final class WavReader
{
	private FileConnection connection;
	private InputStream stream;

	/**
	 * All the work happens in the constructor; the instance is not kept.
	 */
	public static void open(MediaEntry entry) throws Exception
	{
		new WavReader(entry);
	}

	private WavReader(MediaEntry entry) throws Exception
	{
		try
		{
			connection = (FileConnection) Connector.open(
				new StringBuffer("file:///").append(entry.folderPath).append(entry.fileName).toString(), Connector.READ_WRITE);
			if (!connection.exists())
			{
				throw new Exception();
			}
			connection.setReadable(true);
			stream = connection.openInputStream();
			// readHeader reads 40 bytes before it may reset to the start
			stream.mark(40);
			readHeader(entry);
        }
		finally
		{
			// This finally block runs on success and on failure. Even when the file is missing or
			// the header is bad, Library.refresh runs and status is set to 1, and the exception
			// still reaches the caller.
			if (stream != null)
			{
				stream.close();
            }
			if (connection != null)
			{
				connection.close();
            }
			Library.refresh(entry);
			entry.status = 1;
		}
	}

	// header reader
	private void readHeader(MediaEntry entry) throws Exception
	{
		// Only 40 bytes are read, so the data chunk's size field at offset 40 is never read here.
		// For a plain 44-byte header, sampleCount stays 0 and the duration comes from the file
		// size.
		byte[] headerBuf = new byte[40];
		stream.read(headerBuf);
		WavHeader header = new WavHeader(headerBuf);
		int dataOffset = 44;
		if (!header.dataId.equals("data"))
		{
			// another chunk follows fmt: take the sample count stored in it
			stream.reset();
			// mark(40) at the start lets reset return to byte 0. With fmtSize 16 this skips 44
			// bytes, and the data offset becomes 56.
			stream.skip(header.fmtSize + 28);
			byte[] dataInfo = new byte[4];
			stream.read(dataInfo);
			header.sampleCount = ((dataInfo[3] & 255) << 24) + ((dataInfo[2] & 255) << 16)
				+ ((dataInfo[1] & 255) << 8) + ((dataInfo[0] & 255) << 0);
			dataOffset = header.fmtSize + 40;
		}
		// The RIFF size excludes the 8-byte "RIFF"+size prefix, so riffSize 1000 gives fileEnd
		// 1008. The data offset never goes past it.
		int fileEnd = header.riffSize + 8;
		if (dataOffset > fileEnd)
		{
			dataOffset = fileEnd;
		}
		int bitrate = 0;
		int seconds = 0;
		// An invalid header leaves every entry field unchanged.
		if (isValidHeader(header))
		{
			// Without a sample count, duration is taken from the bytes, e.g. (176444 - 44) /
			// 176400 = 1 s. A positive sampleCount overrides this with sampleCount / sampleRate,
			// e.g. 441000 / 44100 = 10 s.
			if (header.sampleCount == 0 && header.byteRate > 0)
			{
				seconds = (fileEnd - dataOffset) / header.byteRate;
			}
			if (header.sampleCount > 0 && header.sampleRate > 0)
			{
				seconds = header.sampleCount / header.sampleRate;
			}
			// byteRate 176400 gives 176400 * 8 / 1000 = 1411 kbit/s.
			bitrate = (header.byteRate * 8) / 1000;
			entry.bitrate = bitrate;
			entry.channelMode = header.channels == 1? "mono": (header.channels == 2? "stereo": "");
			entry.sampleRate = header.sampleRate;
			entry.duration = seconds;
			entry.dataOffset = dataOffset;
		}
	}

	// accepts a RIFF/WAVE header with one or two channels
	private static boolean isValidHeader(WavHeader header)
	{
		if (!header.riffId.equals("RIFF")
			|| !header.waveId.equals("WAVE")
			|| !header.fmtId.equals("fmt ")
			|| header.channels != 1 && header.channels != 2)
		{
			return false;
		}

		return true;
	}

	// RIFF header struct
	private static final class WavHeader
	{
		public String riffId;
		public int riffSize;
		public String waveId;
		public String fmtId;
		public int fmtSize;
		public short channels;
		public int sampleRate;
		public int byteRate;
		public String dataId;
		public int sampleCount;

		/**
		 * Every numeric field is little-endian at a fixed offset of the 40-byte buffer.
		 * sampleCount is not set here and stays 0 unless readHeader fills it.
		 */
		WavHeader(byte[] header)
		{
			riffId = new String(header, 0, 4);
			riffSize = ((header[7] & 255) << 24) + ((header[6] & 255) << 16)
				+ ((header[5] & 255) << 8) + ((header[4] & 255) << 0);
			waveId = new String(header, 8, 4);
			fmtId = new String(header, 12, 4);
			fmtSize = ((header[19] & 255) << 24) + ((header[18] & 255) << 16)
				+ ((header[17] & 255) << 8) + ((header[16] & 255) << 0);
			channels = (short)((short)(header[23] & 255) << 8 | (short)(header[22] & 255) << 0);
			sampleRate = ((header[27] & 255) << 24) + ((header[26] & 255) << 16)
				+ ((header[25] & 255) << 8) + ((header[24] & 255) << 0);
			byteRate = ((header[31] & 255) << 24) + ((header[30] & 255) << 16)
				+ ((header[29] & 255) << 8) + ((header[28] & 255) << 0);
			dataId = new String(header, 36, 4);
        }
	}
}
