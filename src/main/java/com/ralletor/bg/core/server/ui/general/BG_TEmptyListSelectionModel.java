package com.ralletor.bg.core.server.ui.general;

import javax.swing.DefaultListSelectionModel;

/**
 * Selection model for lists that show but never select, e.g. a timeline: every request to select
 * is ignored, so the selection is always empty.
 */
public class BG_TEmptyListSelectionModel extends DefaultListSelectionModel
{
	private static final long serialVersionUID = 1L;

	@Override
	public void setSelectionInterval(int index0, int index1)
	{
	}

	@Override
	public void addSelectionInterval(int index0, int index1)
	{
	}

	@Override
	public void setLeadSelectionIndex(int leadIndex)
	{
	}

	@Override
	public void setAnchorSelectionIndex(int anchorIndex)
	{
	}

	@Override
	public void moveLeadSelectionIndex(int leadIndex)
	{
	}
}
