package com.altero.pugpigbolt.io;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app logger. Each message is appended as a timestamped line to "<tag>.log" in the files
 * dir, and echoed to logcat in debug. Once the file is larger than maxBytes it is rolled over to
 * "<tag>.log.1" (replacing the previous one) and a new file is started.
 */
public class Log
{
	private final String tag;
	private final int maxBytes;
	private final boolean debug;
	private final File logFile;
	private final File rolledFile;
	/**
	 * SimpleDateFormat is not thread-safe; it is used only inside the synchronized write.
	 * Locale.US keeps the digits ASCII.
	 */
	private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	public Log(Context context, String tag, int maxBytes, boolean debug)
	{
		this.tag = tag;
		this.maxBytes = maxBytes;
		this.debug = debug;
		this.logFile = new File(context.getFilesDir(), tag + ".log");
		this.rolledFile = new File(context.getFilesDir(), tag + ".log.1");
	}

	// The file LogFragment.sendLogsInfo sends.
	public File getLogFile()
	{
		return logFile;
	}

	public void d(String fmt, Object... args)
	{
		write(android.util.Log.DEBUG, 'D', fmt, args);
	}

	public void i(String fmt, Object... args)
	{
		write(android.util.Log.INFO, 'I', fmt, args);
	}

	public void w(String fmt, Object... args)
	{
		write(android.util.Log.WARN, 'W', fmt, args);
	}

	private synchronized void write(int priority, char level, String fmt, Object... args)
	{
		// A message without arguments is taken literally, so a '%' in it does no harm.
		String message = (args.length == 0) ? fmt : String.format(Locale.US, fmt, args);
		if (debug)
		{
			android.util.Log.println(priority, tag, message);
		}

		// The size is checked before writing, so the file can pass maxBytes by one line. A missing
		// file has length 0.
		if (logFile.length() > maxBytes)
		{
			// Only one rolled file is kept; the older one is removed before the rename.
			rolledFile.delete();
			logFile.renameTo(rolledFile);
		}

		String line = timestampFormat.format(new Date()) + " " + level + "/" + tag + ": " + message + "\n";
		// The file is opened in append mode and closed after each line, so no written line waits
		// in a buffer.
		try (OutputStream out = new FileOutputStream(logFile, true))
		{
			out.write(line.getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			// The line is lost; logging never stops the app.
		}
	}
}
