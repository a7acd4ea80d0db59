package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * Helper class for search for children of the panel.
 */
public abstract class BG_TFree
{
	/**
	 * Only static helpers; the private constructor plus abstract prevents instances.
	 */
	private BG_TFree()
	{
		super();
	}

	/**
	 * Search through all child nodes, call BGFree on children implementing BG_IFreeable,
	 * unregister their keyboard actions and remove them from the container.
	 * @param aContainer the container to free; a window is disposed afterwards
	 */
	public static void BGFree(Container aContainer)
	{
		try
		{
			// The array is a snapshot, so removing children inside the loop does not skip any
			// entries.
			Component[] allChildren = aContainer.getComponents();
			for (int lI = 0; lI < allChildren.length; lI++)
			{
				Component lComp = allChildren[lI];
				if (lComp == null)
					continue;
				
				// Depth first: grandchildren are freed and removed before their parent is freed
				// and removed.
				if (lComp instanceof Container)
					BGFree((Container)lComp);

				if (lComp instanceof BG_IFreeable)
					((BG_IFreeable)lComp).BGFree();

                if (lComp instanceof JComponent)
                {
                	JComponent lJComp = (JComponent)lComp;
                	KeyStroke[] aKeyStrokes = lJComp.getRegisteredKeyStrokes();
                	for (int lJ=0;lJ < aKeyStrokes.length; lJ++)
                	{
                		lJComp.unregisterKeyboardAction(aKeyStrokes[lJ]);
                	}
                }
				
				aContainer.remove(lComp);
			}

			// Any Throwable ends freeing silently, leaving the remaining children in place.
			if (aContainer instanceof Window)
			{
				((Window)aContainer).dispose();
			}
		}
		catch (Throwable lThrow)
		{
		}
	}
}
