/*
 * Opens only file locators through the connector and throws IOException when the file is not
 * there. The public Manager also handles other locators, which here would fail the FileConnection
 * cast.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Stand-in for the phone's media device (decoder and speaker), which MicroEmulator 2.0.4 has not
 * got: its createPlayer(String) returns null. This class shadows MicroEmulator's Manager. There is
 * no audio device here, so a Player makes no sound: it reads the media at its real-time pace (WAV
 * and MP3 decoded by Java Sound, MP3 through mp3spi; AAC timed by its ADTS frames of 1024 samples)
 * and tells its listeners END_OF_MEDIA when the media has played through.
 */
public final class Manager
{
	public static Player createPlayer(String locator) throws IOException, MediaException
	{
		FileConnection file = (FileConnection) Connector.open(locator, Connector.READ);
		if (!file.exists())
		{
			file.close();
			throw new IOException(locator);
		}
		return new MediaPlayer(file, locator.toLowerCase().endsWith(".aac"));
	}

	private static final class MediaPlayer implements Player, VolumeControl, Runnable
	{
		private static final int[] ADTS_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
		private final FileConnection file;
		private final boolean aac;
		private final Vector listeners = new Vector();
		private int state = UNREALIZED;
		private InputStream input;
		private AudioInputStream audio;
		private DataInputStream adts;
		private byte[] buffer;
		private int bytesPerSecond;
		private int sampleRate;
		private long mediaTime;
		private Thread clock;
		private int level = 100;
		private boolean muted;

		MediaPlayer(FileConnection file, boolean aac)
		{
			this.file = file;
			this.aac = aac;
		}

		public synchronized void realize() throws MediaException
		{
			checkClosed();
			if (state == UNREALIZED)
			{
				state = REALIZED;
			}
		}

		/**
		 * Opens the decoder, which reads the file's header (and skips an ID3v2 tag) here.
		 */
		public synchronized void prefetch() throws MediaException
		{
			realize();
			if (state != REALIZED)
			{
				return;
			}
			try
			{
				input = new BufferedInputStream(file.openInputStream());
				if (aac)
				{
					adts = new DataInputStream(input);
					byte[] header = new byte[10];
					adts.mark(10);
					adts.readFully(header);
					if (header[0] == 'I' && header[1] == 'D' && header[2] == '3')
					{
						adts.skipBytes((header[6] & 127) << 21 | (header[7] & 127) << 14 | (header[8] & 127) << 7 | (header[9] & 127));
						adts.mark(10);
						adts.readFully(header);
					}
					adts.reset();
					if ((header[0] & 255) != 0xFF || (header[1] & 0xF6) != 0xF0 || (header[2] >> 2 & 15) >= ADTS_SAMPLE_RATES.length)
					{
						throw new MediaException("not ADTS");
					}
					sampleRate = ADTS_SAMPLE_RATES[header[2] >> 2 & 15];
				}
				else
				{
					audio = AudioSystem.getAudioInputStream(input);
					AudioFormat format = audio.getFormat();
					if (format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED && format.getEncoding() != AudioFormat.Encoding.PCM_UNSIGNED)
					{
						format = new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false);
						audio = AudioSystem.getAudioInputStream(format, audio);
					}
					bytesPerSecond = (int) (format.getFrameRate() * format.getFrameSize());
					buffer = new byte[Math.max(format.getFrameSize(), bytesPerSecond / 10 / format.getFrameSize() * format.getFrameSize())];
				}
				state = PREFETCHED;
			}
			catch (MediaException ex)
			{
				throw ex;
			}
			catch (Exception ex)
			{
				throw new MediaException(ex.toString());
			}
		}

		public synchronized void start() throws MediaException
		{
			prefetch();
			if (state != PREFETCHED)
			{
				return;
			}
			state = STARTED;
			if (clock == null)
			{
				clock = new Thread(this);
				clock.start();
			}
			notifyAll();
		}

		public synchronized void stop() throws MediaException
		{
			checkClosed();
			if (state == STARTED)
			{
				state = PREFETCHED;
			}
		}

		public synchronized void close()
		{
			if (state == CLOSED)
			{
				return;
			}
			state = CLOSED;
			notifyAll();
			try
			{
				if (input != null)
				{
					input.close();
				}
				file.close();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}

		/**
		 * The media clock: reads a piece of the media, then waits as long as that piece plays.
		 */
		public void run()
		{
			try
			{
				while (true)
				{
					long micros;
					synchronized (this)
					{
						while (state == PREFETCHED)
						{
							wait();
						}
						if (state == CLOSED)
						{
							return;
						}
						micros = readPiece();
						if (micros < 0)
						{
							break;
						}
						mediaTime += micros;
						wait(micros / 1000, 0);
					}
				}
			}
			catch (Exception ex)
			{
				if (state == CLOSED)
				{
					return;
				}
			}
			synchronized (this)
			{
				if (state == CLOSED)
				{
					return;
				}
				state = PREFETCHED;
				clock = null;
			}
			for (int i = 0; i < listeners.size(); i++)
			{
				((PlayerListener) listeners.elementAt(i)).playerUpdate(this, PlayerListener.END_OF_MEDIA, new Long(mediaTime));
			}
		}

		// the length in microseconds of the next piece of media, or -1 at its end
		private long readPiece() throws IOException
		{
			if (!aac)
			{
				int read;
				// the decoder gives nothing for a frame it cannot use yet, as after a seek
				do
				{
					read = audio.read(buffer);
				}
				while (read == 0);
				return read < 0? -1: read * 1000000L / bytesPerSecond;
			}
			long micros = 0;
			byte[] header = new byte[7];
			try
			{
				for (int i = 0; i < 4; i++)
				{
					adts.readFully(header);
					int frameLength = (header[3] & 3) << 11 | (header[4] & 255) << 3 | (header[5] >> 5 & 7);
					if ((header[0] & 255) != 0xFF || (header[1] & 0xF6) != 0xF0 || frameLength < 7)
					{
						break;
					}
					adts.skipBytes(frameLength - 7);
					micros += 1024 * 1000000L / sampleRate;
				}
			}
			catch (EOFException ex)
			{
				// the file ends here
			}
			return micros == 0? -1: micros;
		}

		private void checkClosed()
		{
			if (state == CLOSED)
			{
				throw new IllegalStateException();
			}
		}

		public synchronized int getState()
		{
			return state;
		}

		public long getMediaTime()
		{
			return mediaTime;
		}

		public long setMediaTime(long time) throws MediaException
		{
			// Always throws in this stub, whereas a JSR-135 player that supports seeking moves to
			// the given time.
			throw new MediaException("not supported");
		}

		public long getDuration()
		{
			// Always TIME_UNKNOWN here, whereas a JSR-135 player returns the media's length when
			// it can tell it.
			return TIME_UNKNOWN;
		}

		public String getContentType()
		{
			return aac? "audio/aac": "audio/x-wav";
		}

		public void deallocate()
		{
		}

		/**
		 * The count is ignored in this stub, so media plays once. A JSR-135 player repeats it the
		 * given number of times.
		 */
		public void setLoopCount(int count)
		{
		}

		public void addPlayerListener(PlayerListener listener)
		{
			listeners.addElement(listener);
		}

		public void removePlayerListener(PlayerListener listener)
		{
			listeners.removeElement(listener);
		}

		public Control[] getControls()
		{
			return new Control[] {this};
		}

		public Control getControl(String type)
		{
			return type.equals("VolumeControl") || type.equals("javax.microedition.media.control.VolumeControl")? this: null;
		}

		public void setMute(boolean mute)
		{
			muted = mute;
		}

		public boolean isMuted()
		{
			return muted;
		}

		public int setLevel(int level)
		{
			this.level = level < 0? 0: (level > 100? 100: level);
			return this.level;
		}

		public int getLevel()
		{
			return level;
		}
	}
}
