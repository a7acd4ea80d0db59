package com.dorviza.wf.editor2.animator;

import com.dorviza.wf.editor2.widget.general.WFE_TScalableImageWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Fades an image widget from one alpha to another over a given time, on the Swing event thread.
 */
public class WFE_TImageFader
{
	private static final int STEP_MS = 40;

	private WFE_TScalableImageWidget iWidget;
	private float iFrom = 1.0f;
	private float iTo = 0.0f;
	private volatile boolean iRunning = false;
	private Timer iTimer;

	public WFE_TImageFader(WFE_TScalableImageWidget aWidget)
	{
		iWidget = aWidget;
	}

	/**
	 * @param aFrom the alpha at the start
	 * @param aTo the alpha at the end
	 */
	public void setParams(float aFrom, float aTo)
	{
		iFrom = aFrom;
		iTo = aTo;
	}

	/**
	 * Starts the fade; it takes the given number of milliseconds. May be called from any thread.
	 */
	public void start(final int aDuration)
	{
		iRunning = true;
		final long begin = System.currentTimeMillis();
		javax.swing.SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				iWidget.setAlpha(iFrom);
				if (iTimer != null)
				{
					iTimer.stop();
				}
				iTimer = new Timer(STEP_MS, new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						float t = aDuration <= 0 ? 1f : Math.min(1f, (System.currentTimeMillis() - begin) / (float) aDuration);
						iWidget.setAlpha(iFrom + (iTo - iFrom) * t);
						iWidget.getScene().validate();
						if (t >= 1f)
						{
							((Timer) e.getSource()).stop();
							iRunning = false;
						}
					}
				});
				iTimer.start();
			}
		});
	}

	public boolean isRunning()
	{
		return iRunning;
	}
}
