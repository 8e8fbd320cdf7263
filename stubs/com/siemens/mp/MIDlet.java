package com.siemens.mp;

/**
 * Stand-in for the Siemens phone's MIDlet API. The phone starts the MIDlet with a command line
 * whose args[1] is the file opened with it; here that file is the system property
 * com.siemens.mp.file (unset: no file).
 */
public class MIDlet
{
	public static String[] getCommandLine()
	{
		String file = System.getProperty("com.siemens.mp.file");
		return file == null? new String[] {"MpS"}: new String[] {"MpS", file};
	}
}
