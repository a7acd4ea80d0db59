/*
 * Shows an underlined, blue, link-style label whose click opens an OverwriteFrame for the
 * Overwrite and Extend options. If the frame reports that its changes should not be applied, the
 * values taken before it opened are written back.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.SwingUtilities;

public class IE_OverwriteLabel extends TGC_TLabel
{
	private static final long serialVersionUID = 1L;
	
	private IE_OptionsModel iModel;
	private OverwriteFrame iOverwritePanel;

	public IE_OverwriteLabel(IE_OptionsModel model)
	{
		super("<html><u>"+Loc.translate("ie.overwrite.label.overwrite")+"\u2026</u></html>");
		setForeground(Color.BLUE);
		iModel = model;
		addMouseListener(new MouseListener() {
			
			public void mouseClicked(MouseEvent arg0) 
			{
				openOverwriteFrame();
			}

			public void mousePressed(MouseEvent e) {}

			public void mouseReleased(MouseEvent e) {}

			public void mouseEntered(MouseEvent e) 
			{
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}

			public void mouseExited(MouseEvent e) 
			{
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		});
		// The label is in no window yet when the constructor runs, so windowForComponent returns
		// null and the frame is created without an owner.
		iOverwritePanel = new OverwriteFrame(iModel, SwingUtilities.windowForComponent(this));
	}
	
	private void openOverwriteFrame()
	{
		iOverwritePanel.update();
		Object oldOverwrite = iModel.getOption("Overwrite");
		Object  oldExtend = iModel.getOption("Extend");
		iOverwritePanel.setLocationRelativeTo(getParent());
		iOverwritePanel.pack();
		iOverwritePanel.setVisible(true);
		// Only non-null snapshots are restored, so an option that was unset before keeps whatever
		// the frame left in it.
		if (!iOverwritePanel.shouldApply())
		{
			if (oldOverwrite != null)
			{
				iModel.setOption("Overwrite", oldOverwrite);
			}
			if (oldExtend != null)
			{
				iModel.setOption("Extend", oldExtend);
			}
		}
	}
	
	public void update()
	{
		iOverwritePanel.update();
	}
}
