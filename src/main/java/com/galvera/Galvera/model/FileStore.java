/*
 * Path-string helpers over java.io.File for the SDK's folder tree under the app's files directory.
 * The root and prefetch folders are created on each request, so callers can write into them at
 * once. Reads, writes, copies, deletes and the md5 all run on the caller's thread. Failures mostly
 * come back as null, false or a log line, and copy is the only method that declares IOException.
 */
package com.galvera.Galvera.model;

import com.galvera.Galvera.communication.AppContext;
import com.galvera.Galvera.device.DeviceLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The SDK's files, under "galvera" in the app's files folder; paths are strings.
 */
public final class FileStore
{
	public interface Callback
	{
		void onMd5Calculated(String path, String md5);
	}

	public static String getRootDirectory()
	{
		String root = AppContext.getContext().getFilesDir().getAbsolutePath() + "/galvera";
		// mkdirs does nothing when the folder already exists, so repeated calls cost little.
		makeDirectories(root);
		return root;
	}

	public static String getPrefetchDir()
	{
		String dir = getRootDirectory() + "/prefetch";
		makeDirectories(dir);
		return dir;
	}

	public static File getFile(String path)
	{
		return new File(path);
	}

	public static void makeDirectories(String path)
	{
		new File(path).mkdirs();
	}

	public static boolean exists(String path)
	{
		return new File(path).exists();
	}

	public static long length(String path)
	{
		return new File(path).length();
	}

	public static void delete(String path)
	{
		new File(path).delete();
	}

	/**
	 * Deletes what the folder holds, and keeps the folder.
	 */
	public static void deleteContents(String dir)
	{
		File[] files = new File(dir).listFiles();
		// listFiles gives null when the path is missing or not a folder, and then nothing is
		// deleted.
		if (files != null)
		{
			for (File file : files)
			{
				if (file.isDirectory())
				{
					// Children go first because File.delete fails on a folder that is not empty.
					deleteContents(file.getPath());
				}
				file.delete();
			}
		}
	}

	public static void deleteDirectory(String dir)
	{
		deleteContents(dir);
		new File(dir).delete();
	}

	/**
	 * Null when the file can't be read; logs that only when logMissing is set.
	 */
	public static String readText(String path, boolean logMissing)
	{
		try
		{
			// Reads the whole file into memory and decodes it as UTF-8.
			return new String(readBytes(path), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			if (logMissing)
			{
				DeviceLog.error("Could not read " + path);
			}
			return null;
		}
	}

	public static void writeText(String path, String text)
	{
		// Overwrites any existing file at path.
		try (OutputStream out = new FileOutputStream(path))
		{
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			DeviceLog.error("Could not write " + path + ": " + e.getMessage());
		}
	}

	public static void copy(String from, String to) throws IOException
	{
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to))
		{
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read returns -1 at end of stream.
			for (int n; (n = in.read(buffer)) > 0; )
			{
				out.write(buffer, 0, n);
			}
		}
	}

	/**
	 * Gives the lower-case hex md5 of the file, or null when it can't be read.
	 */
	public static void calculateMd5(String path, Callback callback)
	{
		String md5 = null;
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(readBytes(path)))
			{
				// Each byte becomes two hex digits; for example the byte -1 formats as "ff" and 10
				// as "0a".
				hex.append(String.format("%02x", b));
			}
			md5 = hex.toString();
		}
		catch (Exception e)
		{
		}
		// The callback runs on the calling thread before this method returns, with null after any
		// failure.
		callback.onMd5Calculated(path, md5);
	}

	private static byte[] readBytes(String path) throws IOException
	{
		// Loads the whole file at once, so memory use grows with file size.
		return java.nio.file.Files.readAllBytes(new File(path).toPath());
	}
}
