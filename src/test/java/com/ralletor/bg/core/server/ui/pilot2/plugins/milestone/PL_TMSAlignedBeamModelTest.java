package com.ralletor.bg.core.server.ui.pilot2.plugins.milestone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The milestone plug-in selects a milestone on its beam model by ID (PL_TMSPlugin), also before
 * the job's milestones have arrived.
 */
public class PL_TMSAlignedBeamModelTest
{
	@Test
	public void selectingAMilestoneBeforeAnyAreSetKeepsTheSelection()
	{
		PL_TMSAlignedBeamModel model = new PL_TMSAlignedBeamModel();
		model.setSelectedMilestone("MS1");
		assertEquals(-1, model.getSelectedIndex());
	}
}
