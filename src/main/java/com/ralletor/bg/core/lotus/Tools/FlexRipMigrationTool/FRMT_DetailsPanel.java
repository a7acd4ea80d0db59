/*
 * Shows read-only text in a scrollable, titled, transparent panel; callers replace the whole text
 * through setDetails, and the user cannot edit it.
 */
package com.ralletor.bg.core.lotus.Tools.FlexRipMigrationTool;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class FRMT_DetailsPanel extends JPanel{

	private static final long serialVersionUID = 1L;
	private JTextArea iText;

	public FRMT_DetailsPanel() {
		super(new BorderLayout());
		initialize();
	}

	/**
	 * Replaces the entire shown text; nothing from earlier calls is kept or appended.
	 */
	public void setDetails(String details) {
		iText.setText(details);
	}

	private void initialize() {
		this.setOpaque(false);
		this.setBorder(BorderFactory.createTitledBorder("Details:"));

		iText = new JTextArea();
		iText.setEditable(false);

		this.add(new JScrollPane(iText),BorderLayout.CENTER);
	}
}
