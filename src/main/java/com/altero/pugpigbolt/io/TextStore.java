package com.altero.pugpigbolt.io;

import java.io.File;

/** A piece of text kept in one file (App.getTextStore); nothing reads or writes one. */
public class TextStore
{
	/**
	 * The file is not kept; an instance holds no state.
	 */
	public TextStore(File file)
	{
	}
}
