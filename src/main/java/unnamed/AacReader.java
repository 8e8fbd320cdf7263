package unnamed;

import com.siemens.mp.io.file.FileConnection;

import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.io.Connector;

/**
 * Reads an AAC (ADTS) file to fill a MediaEntry: sample rate and channels from the first frame
 * header, duration from the number of frames (1024 samples each), bitrate from the audio bytes.
 */
public final class AacReader
{
	private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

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
			stream = connection.openDataInputStream();
			byte[] header = new byte[10];
			stream.readFully(header);
			int dataOffset = 0;
			int headerLength = 10;
			if (header[0] == 'I' && header[1] == 'D' && header[2] == '3')
			{
				// an ID3v2 tag before the audio: its syncsafe size leaves out the 10-byte header
				dataOffset = ((header[6] & 127) << 21 | (header[7] & 127) << 14 | (header[8] & 127) << 7 | (header[9] & 127)) + 10;
				stream.skipBytes(dataOffset - 10);
				stream.readFully(header, 0, 7);
				headerLength = 7;
			}
			if ((header[0] & 255) != 0xFF || (header[1] & 0xF6) != 0xF0 || (header[2] >> 2 & 15) >= SAMPLE_RATES.length)
			{
				throw new Exception();
			}
			int sampleRate = SAMPLE_RATES[header[2] >> 2 & 15];
			int channels = (header[2] & 1) << 2 | (header[3] >> 6 & 3);
			long frames = 0;
			long audioBytes = 0;
			try
			{
				// walk the frames by their lengths until the data stops looking like ADTS
				while ((header[0] & 255) == 0xFF && (header[1] & 0xF6) == 0xF0)
				{
					int frameLength = (header[3] & 3) << 11 | (header[4] & 255) << 3 | (header[5] >> 5 & 7);
					if (frameLength < 7)
					{
						break;
					}
					frames++;
					audioBytes += frameLength;
					stream.skipBytes(frameLength - headerLength);
					stream.readFully(header, 0, 7);
					headerLength = 7;
				}
			}
			catch (EOFException ex)
			{
				// the last frame ends the file
			}
			entry.sampleRate = sampleRate;
			entry.channelMode = channels == 1? "mono": (channels == 2? "stereo": "");
			entry.duration = (int) (frames * 1024 / sampleRate);
			entry.bitrate = (int) (audioBytes * 8 * sampleRate / (frames * 1024 * 1000));
			entry.dataOffset = dataOffset;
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
			Library.refresh(entry);
			entry.status = 1;
		}
	}
}
