/*
 * Creates its own Ftp_TOptionsModel, hands it to one Ftp_TGeneralPanel that fills the centre, and
 * forwards update and launch to that panel.
 */
package com.ralletor.bg.core.ftp.panel;

import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;

public class Ftp_TOptionsPanel extends TGF_TAbstractOptionsPanel {

	private Ftp_TGeneralPanel iGeneralPanel;

	public Ftp_TOptionsPanel() {
		super(new Ftp_TOptionsModel());

		iGeneralPanel = new Ftp_TGeneralPanel((Ftp_TOptionsModel) getModel());

		this.setLayout(new BorderLayout(5, 5));

		this.add(iGeneralPanel, BorderLayout.CENTER);

		this.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createRaisedBevelBorder(), BorderFactory.createEmptyBorder(5,
				5, 5, 5)));
	}

	/**
	 * Anything thrown while reloading is printed and shown as an error message instead of reaching
	 * the caller.
	 */
	public void update() {
		try {
			iGeneralPanel.update();
		} catch (Throwable x) {
			x.printStackTrace();
			Msg.error(this, "Ftp_TOptionsPanel.update:" + x.toString(),
					new Object[] {});
		}
	}

	/**
	 * Failures here are only printed.
	 */
	public void launch() {
		try {
			iGeneralPanel.launch();
		} catch (Throwable x) {
			x.printStackTrace();
		}
	}
}
