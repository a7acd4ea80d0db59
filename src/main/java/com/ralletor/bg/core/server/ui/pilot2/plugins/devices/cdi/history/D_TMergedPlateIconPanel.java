/*
 * Places the icon list in a scroll pane on the left of a split pane and a plate details panel on
 * the right, and keeps the details in step with the list selection. Every selection change
 * re-reads the selected indices. Exactly one selected row shows that row's cached plate, and any
 * other count clears the details.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.history;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TFlexoPlateWrapper;
import com.ralletor.bg.core.server.ui.general.BG_TDimensionFormat;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TZeroWidthSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.pagination.BG_TScrollListModel;
import com.ralletor.bg.core.server.ui.pilot2.PL_TFrameContext;

import java.awt.BorderLayout;
import java.text.Format;

import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class D_TMergedPlateIconPanel extends JPanel
{
	private D_TMergedPlateIconList mMergedPlateList;
	private D_TMergedPlateDetailsPanel mDetailsPanel = new D_TMergedPlateDetailsPanel(false);

	public D_TMergedPlateIconPanel(PL_TFrameContext mContext)
	{		   
		mDetailsPanel.setBorder(null);
		mMergedPlateList = new D_TMergedPlateIconList(mContext);
		mMergedPlateList.addListSelectionListener(new MergedPlateListSelectionHandler());

		BG_TScrollPane mListPane = new BG_TScrollPane(mMergedPlateList);
		mListPane.setBorder(new EmptyBorder(0,0,0,0));

		BG_TScrollPane mDetailsPane = new BG_TScrollPane(mDetailsPanel);
		mDetailsPane.setBorder(new EmptyBorder(0,0,0,0));

		final JSplitPane mSplitPane = new JSplitPane();
		mSplitPane.setUI(new BG_TZeroWidthSplitPaneUI());
		mSplitPane.setContinuousLayout(true);
		mSplitPane.setLeftComponent(mListPane);
		mSplitPane.setRightComponent(mDetailsPane);
		mSplitPane.setBorder(null);

		// A resize weight of 1 gives all extra width to the list side, so the details pane keeps
		// its size when the panel grows.
		mSplitPane.setResizeWeight( 1 );
		setLayout(new BorderLayout());

		add(mSplitPane);
	}

	public D_TMergedPlateIconList getMergedPlateList()
	{
		return mMergedPlateList;
	}

	public void setResolutionFormat(Format resolutionFormat)
	{
		mDetailsPanel.setResolutionFormat(resolutionFormat);
	}

	public void setDimensionFormat(BG_TDimensionFormat dimensionFormat)
	{
		mDetailsPanel.setDimensionFormat(dimensionFormat);
	}

	private void updateMergedPlateDetailsPanel()
	{
		int[] selectedIndices = mMergedPlateList.getSelectedIndices();

		if (selectedIndices.length != 1)
		{
			// No details for non-single selection.
			mDetailsPanel.setMergedPlate(null);
			return;
		}

		int index = selectedIndices[0];

		// getModel's declared type is a private nested class that cannot be named here, so the
		// model is viewed through its BG_TScrollListModel supertype. Only the cached row is read,
		// so a selection never loads a page, and an uncached row passes null, which clears the
		// panel.
		BG_TScrollListModel<PL_TFlexoPlateWrapper> model = (BG_TScrollListModel) mMergedPlateList.getModel();
		PL_TFlexoPlateWrapper flexoPlate = model.getCachedElementAt(index);

		mDetailsPanel.setMergedPlate(flexoPlate);
	}

	// <editor-fold defaultstate="collapsed" desc=" MergedPlateListSelectionHandler class ">

	private class MergedPlateListSelectionHandler implements ListSelectionListener
	{
		/**
		 * Runs for every selection event, including adjusting ones, and always rebuilds the
		 * details from the current selection.
		 */
		public void valueChanged(ListSelectionEvent event)
		{
			updateMergedPlateDetailsPanel();
		}
	}

	// </editor-fold>
}
