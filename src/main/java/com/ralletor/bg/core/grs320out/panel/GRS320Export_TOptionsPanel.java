/*
 * Top-level GRS320 export options panel. It creates the options model through the base
 * constructor, registers its translation database and shows a tabbed pane whose single General tab
 * edits that model. update() and launch() are passed on to the General tab, and any exception is
 * printed rather than thrown.
 */
package com.ralletor.bg.core.grs320out.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTabbedPane;

public class GRS320Export_TOptionsPanel extends TGF_TAbstractOptionsPanel 
{
  private GRS320Export_TOptionsModel iModel;
  protected JTabbedPane iTabs;
  protected GRS320Export_TGeneralPanel iGeneralPanel;
  
  public GRS320Export_TOptionsPanel() throws Exception 
  {
    super(new GRS320Export_TOptionsModel());

    // Added before any Loc.translate call, whether here or in the General panel's constructor.
    Loc.addDatabase("grs320export");	  
	// Fetches the model that was handed to super; the cast works as long as getModel returns that
	// same instance.
	iModel = (GRS320Export_TOptionsModel) getModel();
	iModel.addPropertyChangeListener(new ModelListener());

    iTabs = new JTabbedPane();

	iGeneralPanel = new GRS320Export_TGeneralPanel(iModel);
	iTabs.addTab(Loc.translate("GRS320Export.panel.caption.tabname.General"), iGeneralPanel);

	GridBagLayout gb = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
	this.setLayout(gb);

    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.NORTHEAST;
    // BOTH fill together with nonzero weights makes the tab pane grow and shrink with this panel.
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets = new Insets(4, 4, 4, 4);
	gbc.weightx = 3;
	gbc.weighty = 3;
    gb.addLayoutComponent(iTabs, gbc);
    this.add(iTabs);
  }

  public void update()
  {
    try
    {
	  iGeneralPanel.update();
	}
	catch(Exception e)
	{
	  e.printStackTrace();
	}
  }

  public void launch()
  {
    try
    {
    iGeneralPanel.launch();
	}
	catch(Exception e)
	{
	  e.printStackTrace();
	}
  }
    
  public class ModelListener implements PropertyChangeListener
  {
    public ModelListener()
    {
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
      evt.getPropertyName();
    }
  }
}
