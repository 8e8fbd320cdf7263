package unnamed;

/**
 * One track of a playlist: where the file is, its type (1 mp3, 2 wav, 3 aac) and what the readers
 * found in it. status turns from 0 to 1 once a reader has been through the file.
 */
public final class MediaEntry
{
	public String fileName;
	public String folderPath;
	public byte type;
	// read by loadPlaylist while another thread reads the file
	public volatile int status = 0;
	public boolean played = false;
	public String artist;
	public String title;
	public String album;
	public String info;
	public int bitrate;
	public int sampleRate;
	public String channelMode;
	public int duration;
	public int dataOffset;

	public MediaEntry(String fileName, String folderPath, byte type)
	{
		this.fileName = fileName;
		this.folderPath = folderPath;
		this.type = type;
	}
}
