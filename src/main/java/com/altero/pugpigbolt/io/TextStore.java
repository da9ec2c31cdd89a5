package com.altero.pugpigbolt.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A piece of text kept in one file. read() gives null when the file is missing or unreadable.
 */
public class TextStore
{
	private final File file;

	public TextStore(File file)
	{
		this.file = file;
	}

	public String read()
	{
		try
		{
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public void write(String text) throws IOException
	{
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
