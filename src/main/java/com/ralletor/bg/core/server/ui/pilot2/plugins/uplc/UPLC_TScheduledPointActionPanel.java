package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.dorviza.server.buc.clt.BUC_TPoint;

import java.util.Hashtable;

import javax.swing.BoxLayout;

/**
 * Panel to edit a scheduled point action.
 */
public class UPLC_TScheduledPointActionPanel extends UPLC_TAbstractPointActionPanel
{

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Instance variables
	
	private PL_TJobElement iJobContext;
	/**
	 * All workflow settings and their validation are delegated to this panel.
	 */
	private UPLC_TScheduledPointAutomaticActionPanel iAutomaticActionPanel;


	/////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	
	/**
	 * Creates a new <code>UPLC_TScheduledPointActionPanel</code> instance.
	 * 
	 * @param aProxyProvider a proxy provider
	 * @param aJobContext the job context
	 * @param aParameterGroup the parameter group to get the layout and color from
	 */
	public UPLC_TScheduledPointActionPanel(PL_TProxyProvider aProxyProvider, PL_TJobElement aJobContext, BG_TParameterGroup aParameterGroup)
	{
		super(aProxyProvider);

		iJobContext = aJobContext;
		iAutomaticActionPanel = new UPLC_TScheduledPointAutomaticActionPanel(iProxyProvider, iJobContext, aParameterGroup);
		
	    setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
	    add(iAutomaticActionPanel);
	}


	/////////////////////////////////////////////////////////////////////////////////////////////
	// Public methods

	@Override
    public void setPoint(BUC_TPoint aPoint)
    {
    	iAutomaticActionPanel.setPoint(aPoint); 
    }


	/**
	 * A scheduled point has no folder of its own, so the point type and customer upload folder are
	 * ignored.
	 */
	@Override
	public void setPointType(UPLC_TPointType aPointType)
	{
		// Ignore point type
	}


	@Override
	public void setCustomerUploadFolder(String aCustomerId)
	{
		// Ignore customer upload folder
	}


	@Override
	public String getDestinationFolderType()
	{
		// The folder type is always "J". The destination folder and new file name stay null.
		return "J"; //$NON-NLS-1$
	}


	@Override
	public String getDestinationFolder()
	{
		// Not used
		return null;
	}


	@Override
	public String getNewFileName()
	{
		// Not used
		return null;
	}


	@Override
	public String getAutomaticActionType()
	{
		return iAutomaticActionPanel.getAutomaticActionType();
	}


	@Override
	public String getAutomaticActionDestination()
	{
		return iAutomaticActionPanel.getAutomaticActionDestination();
	}


	@Override
	public Hashtable<String, Object> getAutomaticActionOptions()
	{
		return iAutomaticActionPanel.getAutomaticActionOptions();
	}


	@Override
	public String getSynchronousMode()
	{
		// Not Used
		return "N"; //$NON-NLS-1$
	}


	@Override
	public int getTimeout()
	{
		// Not used
		return 0;
	}


	@Override
	public boolean isValidAction() 
	{
		// Check the automatic action options
		if (!iAutomaticActionPanel.isValidAutomaticAction())
		{
			return false;
		}
		
		return true;
	}

}
