/*
 * Shows a curve's annotation in a two-row wrapping text area beside an icon, and writes edits back
 * through the curve handle given at construction. update() loads the annotation and stores it as
 * the focus listener's baseline. When the area loses focus, its text is written only if it differs
 * from that baseline. prepareToSave() covers an area that still holds focus at save time, when no
 * focus-lost event has fired yet.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class DGC_TInfoPanel extends JPanel {


	private ICPro_TGeneralCurveHandle iCurveHandle;
	private JLabel iInfoIcon;
	private JTextArea iInfoField;
	private InfoFieldListener iInfoFieldListener;

	DGC_TInfoPanel(ICPro_TGeneralCurveHandle pCurveHandle) {
		super(new GridBagLayout());
		iCurveHandle = pCurveHandle;

		iInfoIcon = new JLabel(new BG_TImageIcon("annotation_xs"));

		iInfoField = new JTextArea("");
		iInfoField.setRows(2);
		iInfoField.setBackground(Color.white);
		iInfoField.setMargin(new Insets(0,2,0,0));
		iInfoField.setLineWrap(true);
		iInfoFieldListener = new InfoFieldListener();
		iInfoField.addFocusListener(iInfoFieldListener);
		iInfoField.setMinimumSize(iInfoField.getPreferredSize());

		layoutOnContentPane();
		// GridBagLayout falls back to minimum sizes when space is short, so matching the preferred
		// size keeps the panel from shrinking below its laid-out size.
		this.setMinimumSize(this.getPreferredSize());
	}

	private void layoutOnContentPane() {
		JScrollPane sp = new JScrollPane();
		sp.getViewport().add(iInfoField);
		GridBagConstraints icc = new GridBagConstraints();
		icc.insets = new Insets(0,0,0,5);
		icc.anchor = GridBagConstraints.NORTHWEST;
		GridBagConstraints fcc = new GridBagConstraints();
		// The icon cell has no weight, so all extra space goes to the scroll pane, which fills
		// both ways while the icon stays pinned top-left.
		fcc.weightx = 100;
		fcc.weighty = 100;
		fcc.fill = GridBagConstraints.BOTH;
		add(iInfoIcon, icc);
		add(sp, fcc);
	}

	public void update() {
		try {
			// If GetAnnotation throws, the exception is swallowed and both the baseline and the
			// shown text keep their old values.
			String str = iCurveHandle.GetAnnotation();
			// The baseline is set to the loaded text so that losing focus without editing writes
			// nothing back.
			iInfoFieldListener.iPreviousText = str;
			iInfoField.setText(str);
		}
		catch(Exception _e){}
	}

	public void setEditingEnabled(boolean pHasFoci) {
		iInfoIcon.setEnabled(pHasFoci);
		iInfoField.setEnabled(pHasFoci);    
		// Turning opacity off when disabled lets the parent's background show through the field.
		iInfoField.setOpaque(pHasFoci);
		iInfoField.setEditable(pHasFoci);
	}

	public void prepareToSave() {
		// A focused field has not fired focusLost yet, so its text is written here without
		// comparing it to the baseline.
		if (iInfoField.isFocusOwner())
			AnnotationChanged();
	}

	private void AnnotationChanged() {
		try {
			// On failure the error is printed and the edited text stays in the field.
			iCurveHandle.SetAnnotation(iInfoField.getText());
		}
		catch(Exception e) {
			System.out.println("Setting of annotation failed"); e.printStackTrace();
		}
	}

	private class InfoFieldListener implements FocusListener {
		/**
		 * Only update() sets this baseline, not a successful write, so after one edit each later
		 * focus loss writes the text again until update() runs.
		 */
		String iPreviousText = "";

		public void focusLost(FocusEvent pE) {
			if (!iInfoField.getText().equals(iPreviousText)) {
				AnnotationChanged();
			}
		}

		public void focusGained(FocusEvent pE) {}

	}
}
