/*
 * A base for modal dialogs. The close box and the Escape key both route to the subclass's cancel
 * method. On the first show, the content is built, packed, fixed in size and centred on the
 * screen.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Standard implementation for a modal dialog frame in FlexCAD.
 */
public abstract class ModalDialog extends JDialog
{

	public ModalDialog( String name, JFrame frame )
	{
		super( frame, name, true );
		// Closing the window does nothing by itself; the window listener below hands it to cancel,
		// which then decides whether the dialog goes away.
		setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );
        addWindowListener(new WindowAdapter()
    	                   {
    	                       public void windowClosing(WindowEvent event)
    	                       {
    	                           cancel();
    	                       }
    	                   });

        addKeyListener(new KeyAdapter() {
                public void keyPressed( KeyEvent ke )
                {
                	int keyCode = ke.getKeyCode();
                	switch( keyCode )
                	{
                		case KeyEvent.VK_ESCAPE:
                			cancel();
                			break;
            		}
            	}
            });
	}

	abstract void buildContent();

	abstract public void cancel();

	boolean iViewable = false;

	public void makeViewable()
	{
		// The iViewable flag makes the build and layout happen only once, so showing the dialog
		// again keeps both its content and its position.
		if ( iViewable ) return; // already viewable
		buildContent();

		pack();
		setSize(getPreferredSize());
		setResizable(false);
		Dimension dim = getToolkit().getScreenSize();
		Rectangle abounds = getBounds();
		// Centred on the screen: a 400x300 dialog on a 1920x1080 screen goes to (760, 390).
		setLocation((dim.width - abounds.width) / 2, (dim.height - abounds.height) / 2);

		iViewable = true;
	}

	public void setVisible( boolean vis )
	{
		// The content is built before the dialog is shown, because a modal setVisible(true) blocks
		// until the dialog closes.
		if ( vis ) makeViewable();
		super.setVisible( vis );
	}



}
