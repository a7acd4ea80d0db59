/*
 * Provides an options panel that creates its own T2K_TPerformOptionsModel and shows a
 * T2K_TOutputPanel bound to that model. The update and launch calls are forwarded to the output
 * panel, and any exception is printed rather than thrown.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class T2K_TPerformOptionsPanel extends TGF_TAbstractOptionsPanel {


	private T2K_TPerformOptionsModel iModel;

  /**
   * Panel with the output stuff
   */
  private T2K_TOutputPanel iOutputPanel;


  static{
    Loc.addDatabase("t2k");
  }

	public T2K_TPerformOptionsPanel() throws Exception {
		super(new T2K_TPerformOptionsModel());
		// Reads back the model passed to the superclass, so this panel and the output panel share
		// one instance.
		iModel=(T2K_TPerformOptionsModel)getModel();
		iModel.addPropertyChangeListener(new ModelListener());
		build();
	}

	public void update(){
		try {
      // If build failed, iOutputPanel is null; the resulting exception is caught and printed here.
      iOutputPanel.update();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	public void launch() {
		try {
      iOutputPanel.launch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void build() {
		try {
			setLayout(new BorderLayout(5,5));

      iOutputPanel = new T2K_TOutputPanel(iModel);
      add(iOutputPanel, BorderLayout.NORTH);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public class ModelListener implements PropertyChangeListener {


		public void propertyChange(PropertyChangeEvent pe) {

			pe.getPropertyName();
		}
	}
}
