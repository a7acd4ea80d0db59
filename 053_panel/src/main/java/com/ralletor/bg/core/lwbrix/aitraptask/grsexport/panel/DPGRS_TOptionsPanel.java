/*
 * Swing options panel that creates its options model, adds a listener to it and allows public
 * parameters. It fills its centre with a single general panel inside an 8/4/4/4 empty border.
 * update() is forwarded to that general panel, and public parameters are read from the model.
 */
package com.ralletor.bg.core.lwbrix.aitraptask.grsexport.panel;

import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;



public class DPGRS_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
    /**
     * Field initializers run after super(...) returns, so this reads the model that the
     * constructor passed to the superclass.
     */
    DPGRS_TOptionsModel iModel = (DPGRS_TOptionsModel)getModel();
    DPGRS_TGeneralPanel iGeneralPanel;



    public DPGRS_TOptionsPanel() throws Exception {

	super(new DPGRS_TOptionsModel());

	iModel.addPropertyChangeListener(new ModelListener());
	iModel.setAllowPublicParameters(true);

	// Build() must follow super(...), because the general panel is constructed with iModel.
	Build();
    }



    public void Build() throws Exception
    {
	iGeneralPanel = new DPGRS_TGeneralPanel(iModel);

	JPanel panel = new JPanel(new BorderLayout());

	panel.setBorder(new EmptyBorder(8, 4, 4, 4));
	panel.add(iGeneralPanel, BorderLayout.CENTER);

	this.setLayout(new BorderLayout());
	this.add(panel, BorderLayout.CENTER);


    }



    public TGFS_TPublicParametersModel getPublicParametersModel() {

        if (iModel == null) {
	        return null;
	    } else {
            return iModel.getPublicParametersModel();
        }
    }


    public void launch() {
    }


    public void update() {
  	 try {

	     // Any exception from the general panel is printed and not rethrown, so a failed refresh
	     // leaves the panel in place.
	     iGeneralPanel.update();
       } catch (Exception e) {
       	  e.printStackTrace();
       }
    }


    //
    // -- inner classes
    //
    public class ModelListener implements PropertyChangeListener {

      public void propertyChange(PropertyChangeEvent evt) {

	    evt.getPropertyName();
      }
    }



}
