/*
 * Panel that shows a single feedback sub-panel in a one-cell grid, chosen by the curve type of the
 * handle given to setCurve, and forwards Update calls to it.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.GridLayout;

import javax.swing.JPanel;

public class ICPro_TFeedBackPanel extends JPanel
{

    private ICPro_TApplWindow mApplParent;
    /**
     * The sub-panel currently shown; setCurve replaces it, and Update picks the call by its
     * runtime type.
     */
    private JPanel active;
     
    
    public ICPro_TFeedBackPanel(ICPro_TGeneralCurveHandle generalCurveHandle, ICPro_TApplWindow applParent)
    {
		mApplParent = applParent;
		setCurve(generalCurveHandle, false);
		
		setLayout(new GridLayout(1,1,0,0));
		add(active);		
    }
    
    public ICPro_TFeedBackPanel()
    {
    	setLayout(new GridLayout(1,1,0,0));
    }
    
    public void Update()
    {
    	if (active instanceof ICPro_TDgcFeedBackPanel)
    		((ICPro_TDgcFeedBackPanel)active).Update();
    	else if (active instanceof ICPro_TPSFeedBackPanel)
    		((ICPro_TPSFeedBackPanel)active).Update();
    }
   
    public void setCurve(ICPro_TGeneralCurveHandle generalCurveHandle, boolean caseScrDgc)
    {
		// With no handle the panel keeps its current kind: an empty press-sync panel if one was
		// shown, otherwise an empty DGC panel, including when nothing was shown yet.
		if (generalCurveHandle == null)
		{
			if (active instanceof ICPro_TPSFeedBackPanel)
				active = new ICPro_TPSFeedBackPanel(null, mApplParent);
			else
				active = new ICPro_TDgcFeedBackPanel(null, mApplParent);
		}
		else	
			if (generalCurveHandle.GetCurveType() == ICPro_TCCurveLibraryHandle.CCURVE_IC_DGC
				|| generalCurveHandle.GetCurveType() == ICPro_TGeneralCurveHandle.scDgc)
				active = new ICPro_TDgcFeedBackPanel((DGC_THandle)generalCurveHandle, mApplParent);
			else if (generalCurveHandle.GetCurveType() == ICPro_TCCurveLibraryHandle.CCURVE_PRESSSYNC_STRAT)
				active = new ICPro_TPSFeedBackPanel(generalCurveHandle, mApplParent);
			
		
		// Clearing before adding keeps the grid to one child; revalidate and repaint make the swap
		// visible. A curve type matching neither branch leaves the previous panel, which is
		// re-added.
		removeAll();
		add(active);
		revalidate();
		repaint();
	}
}
