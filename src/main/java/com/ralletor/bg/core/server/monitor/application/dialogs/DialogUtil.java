package com.ralletor.bg.core.server.monitor.application.dialogs;

import com.ralletor.bg.core.server.ui.general.BGUtilities;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Utility class for handling dialogs.
 */
public class DialogUtil
{

/**
 * Centers the dialog over the given component.
 */
static public void CenterDialog(JDialog dialog, Component component)
{
	Frame parentFrame = (Frame)SwingUtilities.getAncestorOfClass(Frame.class, component);
	if (parentFrame != null)
	{
		Point frameLoc = parentFrame.getLocation();
		Dimension frameSize = parentFrame.getSize();
		Dimension dialogSize = dialog.getSize();
		// Frame at 0 with width 800 and dialog width 300 gives x = 0 + 400 - 150 = 250.
		int x = frameLoc.x + frameSize.width / 2 - dialogSize.width / 2;
		int y = frameLoc.y + frameSize.height / 2 - dialogSize.height / 2;
		if (x < 2) x = 2;
		if (y < 2) y = 2;
        Dimension dims = parentFrame.getToolkit().getScreenSize();
        // Falls back to screen centering when fewer than 70 pixels stay below the dialog's top
        // edge, or when x lies past the screen width.
        if(dims.height - y - 70 < 0)  
        {
            BGUtilities.centerWindow(dialog);
        }
        else if(dims.width - x < 0)  
        {
            BGUtilities.centerWindow(dialog);
        }
		else
		    dialog.setLocation(x, y);
	}
    else
    {
        BGUtilities.centerWindow(dialog);
    }
}    

/**
 * Get the frame for a component; if it is a frame, just return it. 
 * If not, find the frame that contains this component and return that.  
 */
public static Window getWindowForComponent(Component parentComponent)
{
    // Walks up the parents until a Frame is found. A null component, or a chain with no Frame,
    // ends with the shared root frame.
    if (parentComponent == null)      
    {
        return JOptionPane.getRootFrame();
    }
    if (parentComponent instanceof Frame)
    {
        return (Window)parentComponent;
    }
    return getWindowForComponent(parentComponent.getParent());
}

}
