/*
 * Checks that PS_TPreviewCurvesDialog is still built when reading the measurement's setup throws a
 * CPressSyncCalc_Exception with code 1. The measurement is a dynamic proxy that throws on
 * getSetup, returns an empty results array for getCalculatedResults and null for everything else.
 * A daemon thread disposes every showing modal dialog on the event queue, and the test requires
 * that at least one appeared.
 */
package com.ralletor.bg.core.dgc.editor;

import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ICalculatedResults;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;

import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

public class PS_TPreviewCurvesDialogTest
{
	/** A warning on the setup's limit is shown, and the dialog is still built with the results. */
	@Test
	public void buildsAfterAWarningOnTheLimit() throws Exception
	{
		Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
		// a positive code with nothing reported by the library is a warning
		PSC_TCurveSet.CPressSyncCalc_Exception warning = new PSC_TCurveSet().new CPressSyncCalc_Exception(1);
		PSC_IMeasurement measurement = (PSC_IMeasurement)Proxy.newProxyInstance(PSC_IMeasurement.class.getClassLoader(),
				new Class<?>[] { PSC_IMeasurement.class }, (proxy, method, args) -> {
					if (method.getName().equals("getSetup"))
						throw warning;
					// An empty array rather than null, so the dialog can build with no results to
					// list.
					return method.getName().equals("getCalculatedResults") ? new PSC_ICalculatedResults[0] : null;
				});
		// plays the user who closes the warning
		AtomicInteger closed = new AtomicInteger();
		Thread closer = new Thread(() -> {
			while (true)
			{
				for (Window w : Window.getWindows())
				{
					if (w.isShowing() && w instanceof Dialog && ((Dialog)w).isModal())
					{
						closed.incrementAndGet();
						// Disposing on the event thread ends the modal show and lets the
						// constructor go on.
						SwingUtilities.invokeLater(w::dispose);
					}
				}
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		});
		closer.setDaemon(true);
		closer.start();
		try
		{
			// Built with no owner and disposed at once; the check is only that construction
			// returns.
			new PS_TPreviewCurvesDialog(null, Dialog.ModalityType.APPLICATION_MODAL, "Curves", measurement, true,
					new PS_TCMSProxy(null)).dispose();
		}
		finally
		{
			closer.interrupt();
		}
		// A dialog seen on two polls counts twice, so this shows only that one appeared.
		assertTrue(closed.get() > 0);
	}
}
