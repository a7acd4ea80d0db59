package com.dorviza.server.load.utl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.nio.charset.Charset;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * ListModel that "tails" (like tail -f) the text written into a pipe: a reader thread reads what
 * is written to the PipedOutputStream given to the constructor and adds it line by line to a
 * fixed size ring buffer, in which the oldest lines are overwritten. Changes reach the model and
 * its listeners on the event dispatch thread.
 */
@SuppressWarnings("serial")
final class LD_TTailListModel extends AbstractListModel<String>
{
	private static Logger sLogger = Logger.getLogger(LD_TTailListModel.class);

	/**
	 * Number of lines kept; older lines are overwritten.
	 */
	private static final int sMaxLines = 1000;

	private PipedInputStream iSource;
	private Thread iThread;

	/**
	 * Ring buffer: logical row i is at (iBeginIndex + i) % length.
	 */
	private String[] iStorage;
	private int iBeginIndex;
	private int iSize;
	/**
	 * True while the last line has no line break yet, so the next text is appended to it.
	 */
	private boolean iAppend;

	/**
	 * @param pBufferSize size in bytes of the pipe between the writer and this model
	 * @param pSource the stream the text is written to; it is connected to this model here
	 */
	LD_TTailListModel(int pBufferSize, PipedOutputStream pSource)
	{
		iStorage = new String[sMaxLines];
		try
		{
			iSource = new PipedInputStream(pSource, pBufferSize);
		}
		catch (IOException x)
		{
			sLogger.error("Problem connecting to the event stream.", x);
		}
	}

	/**
	 * Starts reading the pipe on a daemon thread; a second call does nothing.
	 */
	synchronized void Activate()
	{
		if (iThread != null || iSource == null)
			return;
		iThread = new Thread(new TReader(), "LD_TTailListModel-Reader");
		iThread.setDaemon(true);
		iThread.start();
	}

	/**
	 * Removes all lines (on the event dispatch thread).
	 */
	void Clear()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				int lastSize = iSize;
				for (int i = 0; i < iStorage.length; i++)
					iStorage[i] = null;
				iSize = 0;
				iBeginIndex = 0;
				iAppend = false;
				if (lastSize > 0)
					fireIntervalRemoved(LD_TTailListModel.this, 0, lastSize - 1);
			}
		});
	}

	public String getElementAt(int pIndex)
	{
		return iStorage[(iBeginIndex + pIndex) % iStorage.length];
	}

	public int getSize()
	{
		return iSize;
	}

	/**
	 * Adds a chunk of text: carriage returns are dropped, a line break starts a new line,
	 * other text is appended to the last line. Runs on the event dispatch thread.
	 */
	private void addChunk(String pChunk)
	{
		int lastSize = iSize;
		boolean overwritten = false;
		int start = 0;
		int len = pChunk.length();
		while (start <= len)
		{
			int nl = pChunk.indexOf('\n', start);
			String part = pChunk.substring(start, nl < 0 ? len : nl).replace("\r", "");
			if (part.length() > 0)
			{
				if (iAppend && iSize > 0)
				{
					int last = (iBeginIndex + iSize - 1) % iStorage.length;
					iStorage[last] += part;
					fireContentsChanged(this, iSize - 1, iSize - 1);
				}
				else if (iSize < iStorage.length)
				{
					iStorage[iSize++] = part;
				}
				else
				{
					iStorage[iBeginIndex] = part;
					iBeginIndex = (iBeginIndex + 1) % iStorage.length;
					overwritten = true;
				}
				iAppend = true;
			}
			if (nl < 0)
				break;
			iAppend = false;
			start = nl + 1;
		}
		if (iSize > lastSize)
			fireIntervalAdded(this, lastSize, iSize - 1);
		if (overwritten)
			fireContentsChanged(this, 0, iSize - 1);
	}

	/**
	 * Reads the pipe and hands each chunk to the event dispatch thread. The pipe reports an error
	 * while the thread that last wrote to it has ended (the capturer starts a new one on reset);
	 * reading then goes on once a new writer comes. It ends when the writer closes the pipe.
	 */
	private class TReader implements Runnable
	{
		public void run()
		{
			char[] buf = new char[4096];
			Reader in = new InputStreamReader(iSource, Charset.forName("UTF-8"));
			while (true)
			{
				try
				{
					int n = in.read(buf);
					if (n < 0)
						break;
					if (n == 0)
						continue;
					final String chunk = new String(buf, 0, n);
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							addChunk(chunk);
						}
					});
				}
				catch (IOException x)
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException ie)
					{
						break;
					}
				}
			}
			sLogger.info("Event stream closed.");
		}
	}
}
