package com.siemens.mp.io.file;

import java.util.Enumeration;

/**
 * Stand-in for the Siemens phone's FileSystemRegistry: the disks are JSR-75's roots in
 * MicroEmulator's file system.
 */
public class FileSystemRegistry
{
	public static Enumeration listRoots()
	{
		return javax.microedition.io.file.FileSystemRegistry.listRoots();
	}
}
