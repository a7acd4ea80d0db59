/*
 * Loads an audio file into a Clip once and replays it from the start on each play call.
 * inputDisallowed picks a platform alert sound from a fixed set of system paths.
 */
package com.ralletor.bg.pack.ui.licensing;

import com.ralletor.bg.pack.ui.components.PlatformUtils;

import java.io.File;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;

class Sound
{
	private Clip clip;

	public Sound(String filename)
	{
		// Any failure while getting the line or opening the file is swallowed. If getLine itself
		// fails, clip stays null and play returns false.
		try
		{
			File file = new File(filename);

			clip = (Clip) AudioSystem.getLine(new Line.Info(Clip.class));

			AudioInputStream audioInputStream =
				AudioSystem.getAudioInputStream(file);

			clip.open(audioInputStream);

		}
		catch (Exception e)
		{
			// ignore
		}
	}

	public boolean play()
	{
		if (clip != null)
		{
			// Rewinding to frame zero lets the same clip play again on every call.
			clip.setFramePosition(0);
			clip.start();

			return true;
		}

		return false;
	}

	/**
	 * Returns null when no candidate file exists. On non-Mac systems the first existing path in
	 * the list is used.
	 */
	public static Sound inputDisallowed()
	{
		String path = null;

		if (!PlatformUtils.isMac)
		{
			String[] paths = { "C:\\WINDOWS\\Media\\Windows XP Ding.wav",
				"C:\\WINNT\\Media\\Windows XP Ding.wav",
				"C:\\WINDOWS\\Media\\ding.wav", "C:\\WINNT\\Media\\ding.wav" };

			for (String s : paths)
			{
				File f = new File(s);

				if (f.exists())
				{
					path = s;
					break;
				}
			}
		}
		else
		{
			path = "/System/Library/Sounds/Funk.aiff";
			File f = new File(path);

			if (!f.exists())
			{
				path = null;
			}
		}

		if ((path != null) && (new File(path).exists()))
		{
			return new Sound(path);
		}

		return null;
	}
}
