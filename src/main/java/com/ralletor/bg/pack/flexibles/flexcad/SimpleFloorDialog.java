/*
 * Lets the user adjust an Appearance's floor distance and floor angle while the dialog is open,
 * applying every change at once. A height field and a 0–180 slider both route through setFloor().
 * That method writes the pair to the appearance and asks the current document window to check for
 * changes. All edits made while the dialog is visible are grouped into one undo step on the
 * Document. The step opens on the first change and closes when Done is pressed.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import com.ralletor.bg.pack.flexibles.JNI.Appearance;
import com.ralletor.bg.pack.flexibles.JNI.Document;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SimpleFloorDialog extends ModalDialog {
	public SimpleFloorDialog(JFrame parent, Appearance aAppearance, Document aDocument) {
		super(Localization.translate("flexcad.move.Move"), parent); //$NON-NLS-1$
		iAppearance = aAppearance;
		iDocument = aDocument;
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
		constraints.gridwidth = 1;
		
		// gridx = 1 places the field, the slider and Done in the second column under one another.
		// REMAINDER ends each of their rows.
		GridBagConstraints endingArgs = new GridBagConstraints();
		endingArgs.anchor = GridBagConstraints.WEST;
		endingArgs.gridwidth = GridBagConstraints.REMAINDER;
		endingArgs.gridx = 1;
			
		JLabel label = new JLabel(Localization.translate("flexcad.move.DistancefromFloor:")); //$NON-NLS-1$
		contentPanel.add(label,constraints);
		
		
		iHeight = new DimensionField(5);
		contentPanel.add(iHeight,endingArgs);
		
		// The field is filled before its listener is attached, so loading the initial height does
		// not call setFloor() or open an undo step.
		iHeight.setMM(iAppearance.getMinFloorDistance());
		iHeight.setChangeListener(new ValueChangeListener() {

			@Override
			public boolean valueChanged() {
				setFloor();
				return true;
			}
		});

		label = new JLabel(Localization.translate("flexcad.move.Orientation:")); //$NON-NLS-1$
		
		contentPanel.add(label,constraints);
		
		// The slider runs from 0 to 180. The cast below truncates the stored angle, so 45.7 shows
		// as 45, and it also runs before the listener exists.
		iOrientationSlider = new JSlider(0,180, 0);
		iOrientationSlider.setValue((int)iAppearance.getFloorAngle());
		iOrientationSlider.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				// A drag fires many state changes. Each one reapplies the floor, but only the
				// first opens an undo step.
				setFloor();
			}
			
		});
		contentPanel.add(iOrientationSlider,endingArgs);
		
		
		
		JButton done = new JButton(Localization.translate("flexcad.label.Done")); //$NON-NLS-1$
		contentPanel.add(done,endingArgs);
		done.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The step is ended only if a change actually began one, so closing without edits
				// never calls endUndoStep().
				if(iUndoStarted) {
					iDocument.endUndoStep();
					iUndoStarted = false;
				}
				setVisible(false);
			}			
		});
	}
	
	@Override
	public void cancel() {
		
	}
	
	void setFloor() {
		// iUndoStarted makes sure beginUndoStep() is called once per editing session rather than
		// once per change.
		if(!iUndoStarted) {
			iDocument.beginUndoStep();
			iUndoStarted = true;
		}
		
		// The slider and the field are read together, so changing either control reapplies both
		// values.
		iAppearance.setFloor(iOrientationSlider.getValue(),iHeight.getMM());
		
		DocumentWindow.getCurrentDocument().checkDocumentChanged();		

		// If this runs while the dialog is hidden, the change is closed as its own undo step
		// immediately instead of waiting for Done.
		if(iUndoStarted && !isVisible()) {
			iDocument.endUndoStep();
			iUndoStarted = false;
		}
	}
	/**
	 * This is true while a beginUndoStep() is outstanding without its matching endUndoStep().
	 */
	Boolean iUndoStarted = false;
	
	DimensionField iHeight;
	JSlider iOrientationSlider;
	Appearance iAppearance;
	Document iDocument;
	
}
