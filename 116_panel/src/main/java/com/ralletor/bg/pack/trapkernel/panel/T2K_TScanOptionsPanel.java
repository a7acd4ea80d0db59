/*
 * Builds a Swing tabbed pane with an expert tab, a scan tab and a rules tab, all sharing one
 * T2K_TScanOptionsModel, and places each panel in a wrapper with an 8-4-4-4 empty border. Every
 * constructor leads to the two-argument one and creates a new model when none is given. The
 * deskpack flag goes only to the expert and scan panels. The update and launch methods pass on to
 * the sub-panels.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

public class T2K_TScanOptionsPanel extends TGF_TAbstractOptionsPanel
{
    protected T2K_TScanOptionsModel iModel;
    protected JTabbedPane iTabGroup;

    // Panels
    private T2K_TExpertPanel iExpertPanel;
    private T2K_TScanPanel   iScanPanel;
    private T2K_TRulesPanel  iRulesPanel;

	private boolean iDeskPackMode = false;

	public T2K_TScanOptionsPanel(T2K_TScanOptionsModel aModel, boolean aDeskpackMode) throws Exception
	{
        super(aModel);
		// The flag must be set before Build, because Build passes it to the sub-panels.
		iDeskPackMode = aDeskpackMode;
        // Takes the model back from the base class and casts it, so the panel works on the model
        // that the base class holds.
        iModel = (T2K_TScanOptionsModel) getModel();
        iModel.addPropertyChangeListener(new ModelListener());
        Build();
	}

    public T2K_TScanOptionsPanel(T2K_TScanOptionsModel aModel) throws Exception
    {
		this(aModel, false);
    }

    public T2K_TScanOptionsPanel() throws Exception
    {
        this(new T2K_TScanOptionsModel());
    }

	public T2K_TScanOptionsPanel(boolean aDeskpackMode) throws Exception
	{
		this(new T2K_TScanOptionsModel(), aDeskpackMode);
	}

    /**
     * The panels are updated in tab order; if one throws, the later panels are skipped and the
     * trace is printed.
     */
    public void update()
    {
        try
        {
            iExpertPanel.update();
            iScanPanel.update();
            iRulesPanel.update();
        }
        catch(Exception E)
        {
            E.printStackTrace();
        }
    }
    public void forceFocusTransfer(){
    	iTabGroup.transferFocus();
    }

    /**
     * Only the rules panel has a launch step; the other panels are not called.
     */
    public void launch()
    {
		try
		{
			iRulesPanel.launch();
		}
		catch(Exception E)
		{
			E.printStackTrace();
		}
    }

	/**
	 * Called once by the constructor. A second call would add another tabbed pane and new panels
	 * to this container.
	 */
	public void Build() throws Exception
	{
        iTabGroup = new JTabbedPane();
        iExpertPanel = new T2K_TExpertPanel(iModel, iDeskPackMode);
        iScanPanel = new T2K_TScanPanel(iModel, iDeskPackMode);
        iRulesPanel = new T2K_TRulesPanel(iModel);

        JPanel lExpertWrapperPanel = new JPanel(new BorderLayout());
    	lExpertWrapperPanel.setBorder(new EmptyBorder(8, 4, 4, 4));
        lExpertWrapperPanel.add(iExpertPanel, BorderLayout.CENTER);
        
        iTabGroup.addTab(T2K_TExpertPanel.TabCaption(), lExpertWrapperPanel);

        JPanel lScanWrapperPanel = new JPanel(new BorderLayout());
    	lScanWrapperPanel.setBorder(new EmptyBorder(8, 4, 4, 4));
        lScanWrapperPanel.add(iScanPanel, BorderLayout.CENTER);
        
        iTabGroup.addTab(T2K_TScanPanel.TabCaption(), lScanWrapperPanel);

        JPanel lRulesWrapperPanel = new JPanel(new BorderLayout());
    	lRulesWrapperPanel.setBorder(new EmptyBorder(8, 4, 4, 4));
        lRulesWrapperPanel.add(iRulesPanel, BorderLayout.CENTER);
        
        iTabGroup.addTab(T2K_TRulesPanel.TabCaption(), lRulesWrapperPanel);

		this.setLayout(new BorderLayout());
		this.add(iTabGroup, BorderLayout.CENTER);
	}

    //**************************************************************** ModelListener

	public class ModelListener implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent e)
		{
			e.getPropertyName();
		}
	}
}
