// Stand-in for macOS's com.apple.eio.FileManager: off a Mac there are no system folders to find.
package com.apple.eio;

import java.io.FileNotFoundException;

public class FileManager
{
	public static String findFolder (int folderType) throws FileNotFoundException
	{
		throw new FileNotFoundException ("no Mac system folder of type " + folderType) ;
	}
}
