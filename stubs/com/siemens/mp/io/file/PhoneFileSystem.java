package com.siemens.mp.io.file;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.cldc.file.FileSystem;
import org.microemu.cldc.file.FileSystemFileConnection;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

/**
 * Stand-in for the phone's file system, given to MicroEmulator with
 * --impl com.siemens.mp.io.file.PhoneFileSystem. It sets up MicroEmulator's JSR-75 file system
 * rooted at the folder named by the system property fsRoot (each sub-folder a disk, "0:" is
 * 0:/), and hands every "file:" connection back as a Siemens FileConnection.
 */
public class PhoneFileSystem implements ImplementationInitialization
{
	private final FileSystem fileSystem = new FileSystem();

	public void registerImplementation(Map parameters)
	{
		Map settings = new HashMap();
		if (parameters != null)
		{
			settings.putAll(parameters);
		}
		if (System.getProperty("fsRoot") != null)
		{
			settings.put("fsRoot", System.getProperty("fsRoot"));
		}
		fileSystem.registerImplementation(settings);
		final ConnectorDelegate files = ImplFactory.getCGFImplementation("file:///");
		final File root = FileSystemFileConnection.getRoot((String) settings.get("fsRoot"));
		ImplFactory.registerGCF("file", new ConnectorAdapter()
		{
			public Connection open(final String name, int mode, boolean timeouts) throws IOException
			{
				final Connection connection = files.open(name, mode, timeouts);
				return (Connection) Proxy.newProxyInstance(FileConnection.class.getClassLoader(),
					new Class[] {FileConnection.class}, new InvocationHandler()
				{
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
					{
						if (method.getName().equals("openOutputStream"))
						{
							// The phone writes over the file from its start, or the offset given,
							// and keeps the rest; MicroEmulator would cut the file there.
							return overwrite(new File(root, name.substring("file:///".length())), args == null? 0L: ((Long) args[0]).longValue());
						}
						try
						{
							Object result = method.invoke(connection, args);
							// the phone's file streams can mark and reset
							return method.getName().equals("openInputStream")? new BufferedInputStream((InputStream) result): result;
						}
						catch (InvocationTargetException ex)
						{
							throw ex.getCause();
						}
					}
				});
			}
		});
	}

	private static OutputStream overwrite(File file, long offset) throws IOException
	{
		final RandomAccessFile data = new RandomAccessFile(file, "rw");
		data.seek(offset);
		return new OutputStream()
		{
			public void write(int b) throws IOException
			{
				data.write(b);
			}

			public void write(byte[] b, int off, int len) throws IOException
			{
				data.write(b, off, len);
			}

			public void close() throws IOException
			{
				data.close();
			}
		};
	}

	public void notifyMIDletStart()
	{
		fileSystem.notifyMIDletStart();
	}

	public void notifyMIDletDestroyed()
	{
		fileSystem.notifyMIDletDestroyed();
	}
}
