package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This panel is used to set and display maximum density. It is positioned in
 * the editor panel.
 * 
 */
public class DGC_TDensityPanel extends JPanel {
	/** precision for the max density float values. */
	private static double sEpsilon = 1e-6;

	/** handle for the dgc tool */
	private DGC_THandle iDgc;
	/** reference to the doc. */
	private DGC_TDocument iDocParent;

	private JLabel iMaxDensLab;

	/** Numeric entry field for the maximum density. */
	private BG_TNumericTextField iMaxDensity;
	/**
	 * Both value changes and focus gain on the field go through this listener.
	 */
	private MaxDensityListener iMaxDensityListener;
	/** used not to call redundant change_max_density_procedures */
	private double iPreviousMaxDens = 2.1;

	/**
	 * Creates the Maximum Pixel Digital Density editor panel to be positioned
	 * inside the editor panel.
	 * 
	 * @param dgc
	 *            handle for the dgc tool.
	 * @param doc
	 *            owner document for this panel.
	 */
	DGC_TDensityPanel(DGC_THandle dgc, DGC_TDocument doc) {
		super(new GridBagLayout());
		iDgc = dgc;
		iDocParent = doc;

		iMaxDensLab = new JLabel(Loc.translate("dgceditor.label.dgc.MAXDENS") + " :");

		iMaxDensity = new BG_TNumericTextField((DecimalFormat) NumberFormat.getInstance());
		iMaxDensity.setColumns(5);
		iMaxDensity.setMinimumSize(iMaxDensity.getPreferredSize());
		iMaxDensity.setMaximumSize(iMaxDensity.getPreferredSize());
		iMaxDensity.setMargin(new Insets(0, 2, 0, 0));
		iMaxDensity.setValue(2.1);
		iMaxDensity.setMin(0.0);
		// The field accepts densities from 0 to 200.
		iMaxDensity.setMax(200.0);
		iMaxDensityListener = new MaxDensityListener();
		iMaxDensity.addChangeListener(iMaxDensityListener);
		iMaxDensity.addFocusListener(iMaxDensityListener);

		layoutOnContentPane();
		setMinimumSize(getPreferredSize());
		setMaximumSize(getPreferredSize());
	}

	private void layoutOnContentPane() {
		GridBagConstraints c1 = new GridBagConstraints();
		GridBagConstraints c2 = new GridBagConstraints();
		c2.gridwidth = GridBagConstraints.REMAINDER;
		c2.insets = new Insets(0, 5, 0, 0);
		GridBagConstraints c3 = new GridBagConstraints();
		c3.gridwidth = GridBagConstraints.REMAINDER;
		c3.weightx = 1.0f;
		c3.weighty = 1.0f;

		add(iMaxDensLab, c1);
		add(iMaxDensity, c2);
		add(new JPanel(), c3);
	}

	/** update of iMaxDensity field from parent dgc data */
	public void update() {
		try {
			double maxDens = iDgc.GetMaximumDensity();
			// Stored before setValue, so any change notification caused by this refresh compares
			// equal and is not written back to the dgc.
			iPreviousMaxDens = maxDens;
			iMaxDensity.setValue(maxDens);
		} catch (Exception ex) {
			System.out.println("Setting of maximum density failed");
		}
	}

	/** Updates parent dgc data before saving the files. */
	public void prepareToSave() {
		// Acts only while the field has focus. A failure is printed and swallowed, so saving
		// continues.
		if (iMaxDensity.isFocusOwner()) {
			try {
				iMaxDensity.getText();
				double maxDens = ((Number) iMaxDensity.getValue()).doubleValue();
				if (Math.abs(iPreviousMaxDens - maxDens) > sEpsilon) {
					iDgc.SetMaximumDensity(maxDens);
				}
			} catch (Exception ex) {
				System.out.println("Setting of maximum density failed");
			}
		}
	}

	/** does max density values update for the parent dgc tool object */
	private void maxDensityChanged(double value) {
		try {
			iDgc.SetMaximumDensity(value);
		} catch (Exception ex) {
			System.out.println("Setting of maximum density failed");
		}
		// The document is refreshed even when setting the density failed.
		iDocParent.Update();
	}

	private class MaxDensityListener implements ChangeListener, FocusListener {
		public MaxDensityListener() {
			super();
		}

		/** called when values of max density change */
		public void stateChanged(ChangeEvent evt) {
			try {
				double density = ((Number) iMaxDensity.getValue()).doubleValue();
				// Only a change larger than sEpsilon reaches the dgc. Unreadable values are
				// printed and ignored.
				if (Math.abs(iPreviousMaxDens - density) > sEpsilon) {
					maxDensityChanged(density);
				}
			} catch (Exception ex) {
				System.out.println("Value of maximum density could not be retrieved from the edit field");
			}
		}

		/**
		 * called when the field gains focus
		 * 
		 * the whole line is selected then, so that the user can instantly enter
		 * a new value
		 */
		public void focusGained(FocusEvent evt) {
			((BG_TNumericTextField) evt.getSource()).selectAll();
		}

		public void focusLost(FocusEvent evt) {
		}
	}
}
