/*
 * Builds the options panel as one "general" tab that wraps an IPL_TGeneralPanel bound to the same
 * options model the superclass holds. Both update and launch pass straight through to that general
 * panel. If update fails, the error is shown and Cancel() is called; if launch fails, the error is
 * only printed.
 */
package com.ralletor.bg.core.expose.IPL.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

//----------------------------------------------------------------------------
// IPL_TOptionsPanel
//----------------------------------------------------------------------------
public class IPL_TOptionsPanel extends TGF_TAbstractOptionsPanel  {
	// fields
	protected JTabbedPane       iTabGroup;
	private   IPL_TGeneralPanel	iGeneralPanel;

	// constructors
	public IPL_TOptionsPanel() {
		super (new IPL_TOptionsModel());
		// The localization databases are added before Loc.translate is called for the tab title
		// below.
		Loc.addDatabase("ipl");
		Loc.addDatabase("tgc");
		Loc.addDatabase("imposesm");

		// Reads back the model passed to super so the general panel edits that same instance.
		TGF_TAbstractOptionsModel model = getModel();

        iGeneralPanel = new IPL_TGeneralPanel(model);
		iTabGroup = new JTabbedPane();

		JPanel tabGeneral = new JPanel(new BorderLayout());
		tabGeneral.setBorder(new EmptyBorder(5, 5, 5, 5));
		tabGeneral.add("Center",iGeneralPanel);
		iTabGroup.addTab(Loc.translate("tgc.tab.general"), tabGeneral);

		setLayout(new BorderLayout());
		add("Center",iTabGroup);
	}

	public void update(){
		try{
			iGeneralPanel.update();
		}
		catch (Throwable t){
			t.printStackTrace();
			Msg.error(this,"IPL_TOptionsPanel.update:"+t.toString());
			Cancel();
		}
	}

	public void launch() {
		try{
			iGeneralPanel.launch();
		}
		catch(Throwable t) { t.printStackTrace(); }
	}
}
