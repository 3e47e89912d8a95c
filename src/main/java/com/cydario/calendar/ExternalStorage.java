/*
 * Builds File paths under the app-specific external files directory, returning null instead of
 * throwing when that directory is unavailable or any step fails. Only the getFile methods create
 * directories.
 */
package com.cydario.calendar;

import android.content.Context;

import java.io.File;

public class ExternalStorage
{
	@SuppressWarnings("unused")
	private static final String TAG = "Calendar";
    @SuppressWarnings("unused")
	private static final boolean log = false;
	
	// static methods
	
	public static File getAppDirectory(Context context)
	{
		File directoryFile = null;
		
		try
		{
			// getExternalFilesDir(null) returns the root of the app's external files directory, or
			// null when shared storage is unavailable.
			directoryFile = context.getExternalFilesDir(null);
		}
		catch (Exception | Error e)
		{
		}
		
		return directoryFile;
	}
	
	public static File getDirectory(Context context, String directory)
	{
		File directoryFile = null;
		
		try
		{
			File baseDirectoryFile = getAppDirectory(context);
			
			if (baseDirectoryFile != null)
			{
				// An empty name gives the base directory itself; a null name throws inside the try
				// and yields null. No directory is created here.
				directoryFile = (directory.isEmpty() ? baseDirectoryFile : new File(baseDirectoryFile, directory));
			}
		}
		catch (Exception | Error e)
		{
		}
		
		return directoryFile;
	}
	
	public static File getFile(Context context, String filename)
	{
		File file = null;
		
		try
		{
			File directoryFile = getAppDirectory(context);
			
			if (directoryFile != null)
			{
				// The mkdirs result is ignored, so the returned File may not exist yet.
				directoryFile.mkdirs();
				
				file = new File(directoryFile, filename);
			}
		}
		catch (Exception | Error e)
		{
		}
		
		return file;
	}
	
	public static File getFile(Context context, String directory, String filename)
	{
		File file = null;
		
		try
		{
			File directoryFile = getDirectory(context, directory);
			
			if (directoryFile != null)
			{
				directoryFile.mkdirs();
				
				file = new File(directoryFile, filename);
			}
		}
		catch (Exception | Error e)
		{
		}
		
		return file;
	}
}
