/*
 * Shows a modal dialog that edits one length, using a numeric field, a smaller explanatory note,
 * and Cancel and Set buttons. Set compares the field against a minimum. A value below the minimum
 * is raised to the minimum, an error dialog is shown, and the dialog stays open. An accepted value
 * is stored and the dialog is hidden. Cancel stores 0.0 instead, so after the dialog closes the
 * caller reads the result through getLength().
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class ResetWrinklynessDialog extends ModalDialog {
	public ResetWrinklynessDialog(JFrame parent, double aLength, double aMinimumLength) {
		super(Localization.translate("flexcad.polygonmesh.PolygonMesh"), parent); //$NON-NLS-1$
		iLength = aLength;
		iMinimumLength = aMinimumLength;
	}
	
	@Override
	public void cancel() {
		// After a cancel, getLength() returns 0.0 rather than the length passed to the
		// constructor.
		iLength = 0.0;
		setVisible(false);
	}
	
	@Override
	void buildContent() {
		JPanel contentPanel = new JPanel();
		getContentPane().add(contentPanel);
		contentPanel.setBorder(new EmptyBorder(20, 20, 20, 20));
		
		contentPanel.setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.EAST;
		
		
		// The label takes one cell and the field's REMAINDER width ends the row. The later note
		// and button panel keep REMAINDER, so each gets a row of its own.
		constraints.gridwidth = 1;
		constraints.weightx = 0.0;
		JLabel label = new JLabel(Localization.translate("flexcad.polygonmesh.MaximumEdgeLength:")); //$NON-NLS-1$
		contentPanel.add(label, constraints);
		
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		iLengthField = new DimensionField(7);
		contentPanel.add(iLengthField, constraints);
		
		
		label = new JLabel(Localization.translate("flexcad.polygonmesh.info.effect")); //$NON-NLS-1$
		Font font = label.getFont();
		// The note is shrunk to 80% of the default size, truncated to an int. For example, 12
		// becomes 9 because 9.6 is truncated.
		label.setFont(new Font(font.getName(), Font.PLAIN, (int)(0.80*font.getSize())));
		constraints.anchor = GridBagConstraints.CENTER;
		contentPanel.add(label ,constraints);
		
		constraints.anchor = GridBagConstraints.EAST;
		
		
		JPanel buttonPanel = new JPanel();
		contentPanel.add(buttonPanel, constraints);
		
		JButton cancelButton = new TextButton(Localization.translate("flexcad.label.Cancel")); //$NON-NLS-1$
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		buttonPanel.add(cancelButton);
		
		JButton setButton = new TextButton(Localization.translate("flexcad.label.Set")); //$NON-NLS-1$
		setButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(!FormattedField.canReleaseFocus())
					return; // error condition does have focus
				// For example, with a minimum of 5 and an entry of 3, the field is reset to 5, a
				// warning appears, and iLength keeps its previous value.
				if(iLengthField.getMM() < iMinimumLength) {
					iLengthField.setMM(iMinimumLength);
					// The stored minimum is replaced by the field's displayed value after
					// clamping.
					iMinimumLength = iLengthField.getDisplayedValue();

					new OptionsDialog(
							null,
							Localization.translate("flexcad.polygonmesh.error.edgelength"),
							Localization.translate("flexcad.polygonmesh.error.edgelength2"),
							Localization.translate("flexcad.label.OK")).setVisible(true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					return;
				}
				
				iLength = iLengthField.getMM();
				setVisible(false);

			}
		});
		buttonPanel.add(setButton);
		
		// last item - show the current length
		iLengthField.setMM(iLength);
	}
	
	public double getLength() { return iLength; }
	
	DimensionField iLengthField;
	double iLength, iMinimumLength;
}
