package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketMonitor;
import com.dorviza.server.buc.clt.BUC_TPoint;

import javax.swing.border.EmptyBorder;

/**
 * Panel to edit the action of a scheduled point.
 */
public class UPLC_TScheduledPointAutomaticActionPanel extends UPLC_TAbstractPointAutomaticActionPanel
{

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	
	/**
	 * Creates a new <code>UPLC_TScheduledPointAutomaticActionPanel</code> instance.
	 * 
	 * @param aProxyProvider a proxy provider
	 * @param aJobContext the job context
	 * @param aParameterGroup the parameter group to get the layout and color from
	 */
	public UPLC_TScheduledPointAutomaticActionPanel(PL_TProxyProvider aProxyProvider, PL_TJobElement aJobContext, BG_TParameterGroup aParameterGroup)
	{
		super(aProxyProvider, aJobContext);

		getWorkflowLabel().setText(Loc.translate("upl.point.launchworkflow")); //$NON-NLS-1$

		// Put the workflow controls in a horizontal box
		BG_TParameterBox line = new BG_TParameterBox(BG_TSystem.MAC_OS_X ? 0 : 5);
		line.add(getWorkflowSelector());
		line.add(getAutomaticActionOptionsButton());

		// Layout the items in a box layout
		setLayout(new BG_TPageBoxLayout());
		setBorder(new EmptyBorder(0, 0, 0, 0));
		add(new BG_TParameterContainer(aParameterGroup, line, getWorkflowLabel(), 1));
	}

	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// Public methods

	@Override
	public void setPoint(BUC_TPoint aPoint)
	{
		// A null point leaves the previous workflow and options as they were, rather than clearing
		// them.
		if (aPoint != null)
		{
			// The point's Ac2Dest field holds the workflow to launch.
			getWorkflowSelector().setSelectedWorkflow(aPoint.getAc2Dest());
			setAutomaticActionOptions(getAutomaticActionOptions(aPoint));
		}
	}


	@Override
	public String getAutomaticActionType()
	{
		// The type is always "LWF", and the destination is the selected workflow.
		return "LWF"; //$NON-NLS-1$
	}


	@Override
	public String getAutomaticActionDestination()
	{
		return getWorkflowSelector().getSelectedWorkflow();
	}
	
	
	@Override
	public boolean isValidAutomaticAction() 
	{
		// Check if the scheduled task has a valid workflow
		String workflow = getWorkflowSelector().getSelectedWorkflow();
		// An empty choice is reported before the lookup. A workflow with no ticket proxy in the
		// monitor fails with its own warning.
		if (workflow == null || workflow.isEmpty())
		{
			Msg.warning(this, "upl.point.workflow.notfilledin.message"); //$NON-NLS-1$
			return false;
		}
		
		if (TGFS_TTicketMonitor.getRegisteredInstance(iProxyProvider).getTicketProxy(workflow) == null)
		{
			Msg.warning(this, "upl.point.workflow.doesnotexist.message", TGFS_TTicket.ShortTicketName(workflow)); //$NON-NLS-1$
			return false;
		}

		return true;
	}

}
