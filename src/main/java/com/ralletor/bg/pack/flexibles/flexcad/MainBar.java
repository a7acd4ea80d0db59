/*
 * A utility window of fixed 215-pixel width that stacks three expandable panes in one column. It
 * follows whichever document window is selected, listening to that window's document only while it
 * stays selected. On every document change it refreshes the panes that are expanded.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import com.ralletor.bg.pack.flexibles.JNI.Appearance;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;

public class MainBar extends UtilityWindow implements CADDocumentListener, DocumentWindowListener
{
	final int iWidth = 215;

	ExpandablePanel[] iPanels;

	public MainBar()
	{
		super( "Main bar" );

		// Places the bar near the right edge: on a 1920-pixel-wide screen x is 1920-215-20 = 1685,
		// with y fixed at 60.
		setLocationOnScreen(Toolkit.getDefaultToolkit().getScreenSize().width-iWidth-20, 60);

		iPanels = new ExpandablePanel[3];
		iPanels[0] = new LiveShapingPane(false, this);

		iPanels[1] = new ContentPane(false, this);
		iPanels[2] = new AppearancePane(false, this);

		setLayout(new GridBagLayout());
		GridBagConstraints gridConstraints = new GridBagConstraints();

		gridConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridConstraints.weightx = 1.0;
		// One pane per grid row, each filling the full width.
		for (int i=0; i<iPanels.length; ++i)
		{
			gridConstraints.gridx = 0;
			gridConstraints.gridy = i;
			add( iPanels[i], gridConstraints	);
		}

		DocumentWindow.addDocumentWindowListener(this);
	}


	/**
	 * Restricts the size to be 215*x
	 */
	public Dimension getMinimumSize() { return new Dimension(iWidth, super.getMinimumSize().height); }
	public Dimension getMaximumSize() { return new Dimension(iWidth, super.getMaximumSize().height); }
	public Dimension getPreferredSize() { return new Dimension(iWidth, super.getPreferredSize().height); }

	public void documentWindowSelected( DocumentWindow win ) {
		// The document is refreshed straight after registering, so the panes show its state
		// without waiting for its first change event.
		win.getDocument().addDocumentListener(this);
		documentChanged( win.getDocument() );
	}

	public void documentWindowDeselected( DocumentWindow win ) {
		// Removing the listener on deselection keeps updates coming from the selected document
		// only.
		win.getDocument().removeDocumentListener(this);
	}

	/**
	 * Used to update the sub window states in function of changes in the document.
	 */
	public void documentChanged( CADDocument document ) {

		Appearance appearance = document.getCurrentAppearance();

		// Collapsed panes are skipped, so a collapsed pane shows nothing new until a later change
		// happens while it is expanded.
		for (int i=0; i<iPanels.length; ++i)
			if (! iPanels[i].isCollapsed() ) iPanels[i].refresh();
	}

}
