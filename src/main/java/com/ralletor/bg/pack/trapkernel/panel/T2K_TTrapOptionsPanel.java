/*
 * Trap options panel: the scan options panel plus an Output tab driven by the same trap model. The
 * constructor lets the parent build its tabs, then appends the Output tab. update refreshes the
 * parent's controls and then the output panel; exceptions from update and launch are printed
 * instead of passed on.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class T2K_TTrapOptionsPanel extends T2K_TScanOptionsPanel
{

    /**
     * This initializer runs only after super(aModel) returns, so the field is unset while the
     * parent constructor runs.
     */
    private T2K_TTrapOptionsModel   iTrapOptionsModel = (T2K_TTrapOptionsModel) getModel();
    private T2K_TOutputPanel		iOutputPanel;

    
    /**
     * Constructor.
     */
    public T2K_TTrapOptionsPanel(T2K_TTrapOptionsModel aModel) throws Exception
    {
    	super(aModel);
    	addOutputTab();
    }

    /**
     * Constructor.
     */
    public T2K_TTrapOptionsPanel() throws Exception
    {
        this(new T2K_TTrapOptionsModel());
    }

    
	// ---------------------------------------------------------------------
	// -- public methods
	

	/**
	 * @see com.ralletor.bg.pack.trapkernel.panel.T2K_TScanOptionsPanel#update()
	 */
	public void update()
	{
		try
		{
			super.update();
			// Runs only if the parent's update did not throw.
			iOutputPanel.update();
		}
		catch( Exception anExc )
		{
			anExc.printStackTrace();
		}
	}

	public void launch()
	{
		try
		{
			super.launch();
		}
		catch( Exception anExc )
		{
			anExc.printStackTrace();
		}
	}
	
	
	// -----------------------------------------------------------------------
	// -- Private build methods
	// -----------------------------------------------------------------------
	
	private void addOutputTab() throws Exception
	{
		// Relies on iTrapOptionsModel, already set because field initializers run before this
		// constructor body calls addOutputTab.
		iOutputPanel = new T2K_TOutputPanel(iTrapOptionsModel);

		JPanel iOutputTab = new JPanel( new BorderLayout() );
		iOutputTab.setBorder(new EmptyBorder(8,4,4,4));

		iOutputTab.add( iOutputPanel, BorderLayout.CENTER);
		iTabGroup.addTab(T2K_TOutputPanel.TabCaption(), iOutputTab);
	}
	
}
