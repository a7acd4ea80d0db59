package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Numeric field with a percent sign, limited to 0..100 by default.
 */
@Deprecated
public class TGC_TNumericPctField extends JPanel {
	
	private TGC_TNumericField iNumber;
	private JLabel iLabel;
	
	public TGC_TNumericPctField(TGF_IOptions model, String name, int columns, Class numberClass) {
		super();
		iNumber = new TGC_TNumericField(model, name, columns, numberClass);
		// Replaces the default minimum of 0 and the type's maximum with 0..100.
		iNumber.setMin(0);
		iNumber.setMax(100);
		setLayout(new BorderLayout());
		add("Center", iNumber);
		iLabel = new JLabel("%");
		add("East", iLabel);
	}
	
	public void setMin(int value) {
		iNumber.setMin(value);
	}
	
	public void setMax(int value) {
		iNumber.setMax(value);
	}
	
	@Override
	public void setEnabled(boolean state) {
		// Only the children change state; super.setEnabled is not called, so the panel's own
		// enabled flag is left unchanged.
		iNumber.setEnabled(state);
		iLabel.setEnabled(state);
	}

	/**
	 * This method must be called after an update event which is
	 * external to this control happens (e.g. a press on the 'reset'
	 * button).
	 */
	public void update() {
		iNumber.update();
	}
	
	/**
	 * Returns the number field associated with this class.
	 */
	public TGC_TNumericField getNumericField() {
		return iNumber;
	}
}
