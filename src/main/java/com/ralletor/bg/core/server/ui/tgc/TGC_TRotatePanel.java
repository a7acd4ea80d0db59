/*
 * Shows a rotation chooser bound to one option key of a TGF_IOptions model: a combo box of degree
 * values, a translated degrees label and, optionally, a counter-clockwise icon. Two combo boxes
 * are built up front, one with "Auto" and one without, and buildPanel installs whichever
 * iRotateAllowed selects, so setAuto can swap them later. Calling update with an option source
 * puts the panel into job-parameter mode for good: the combo is replaced by a label and the option
 * is written. From then on, buildPanel and update do nothing, and setEnabled acts only on that
 * label.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class TGC_TRotatePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Index 0 is "Auto"; selectRotation relies on this order, and the constructor compares the
	 * choice count against this array's length of five to decide whether Auto is allowed.
	 */
	public static final String sChoices[] = { "Auto", "0", "90", "180", "270" };

	public static final String sChoices2[] = { "0", "90", "180", "270" };

	public static final String sAuto = sChoices[0];

	public static final String sNul = sChoices[1];

	private TGF_IOptions iModel;

	private TGC_TComboBox iComboBoxWithAuto;

	private TGC_TComboBox iComboBoxWithoutAuto;
	
    private TGC_TComboBox iComboBox;

	private JLabel iJobParameterField;

	/**
	 * Defaults to "Rotate", but every constructor overwrites it with the key it is given.
	 */
	public String iOptionsKey =
			"Rotate";

	private boolean iRotateAllowed;

	private boolean iStretch;

	private boolean iRotdiricon;

	private Dimension iDim;

	/**
	 * Set by update(TGC_TOptionSource, String) and never cleared in this class; once true,
	 * buildPanel and update() skip their work.
	 */
	private boolean iOverruleByJobParamter = false;

	public TGC_TRotatePanel(TGF_IOptions pModel) {
		this(pModel, true);
	}

	public TGC_TRotatePanel(TGF_IOptions pModel, boolean pRotateAllowed) {
		this(pModel, pRotateAllowed, "Rotate");
	}

	public TGC_TRotatePanel(TGF_IOptions pModel, boolean pRotateAllowed,
			String pOptionsKey) {
		this(pModel, pRotateAllowed, pOptionsKey, false);
	}

	public TGC_TRotatePanel(TGF_IOptions pModel, boolean pRotateAllowed,
			boolean pStretch) {
		this(pModel, pRotateAllowed, "Rotate", pStretch);
	}

	public TGC_TRotatePanel(TGF_IOptions pModel, boolean pRotateAllowed,
			boolean pStretch, boolean pRotdiricon, Dimension pDim) {
		this(pModel, pRotateAllowed, "Rotate", pStretch,
				pRotdiricon, pDim);
	}

	public TGC_TRotatePanel(TGF_IOptions pModel, boolean pRotateAllowed,
			String pOptionsKey, boolean pStretch) {
		// Only the length of the chosen array matters: five entries turn Auto on, four leave it
		// off.
		this(pModel, pOptionsKey, pStretch, pRotateAllowed ? (Object) sChoices
				: (Object) sChoices2);
	}

	public TGC_TRotatePanel(TGF_IOptions pModel, boolean pRotateAllowed,
			String pOptionsKey, boolean pStretch, boolean pRotdiricon,
			Dimension pDim) {
		this(pModel, pOptionsKey, pStretch, pRotateAllowed ? (Object) sChoices
				: (Object) sChoices2, pRotdiricon, pDim);
	}

	/**
	 * Auto is allowed only if the Vector has exactly five elements; its contents are not shown,
	 * because the combo boxes are always built from sChoices or sChoices2.
	 */
	public TGC_TRotatePanel(TGF_IOptions pModel, Vector<?> pChoices,
			String pOptionsKey) {
		this(pModel, pOptionsKey, false, pChoices);
	}

	private TGC_TRotatePanel(TGF_IOptions pModel, String pOptionsKey,
			boolean pStretch, Object pChoices) {
		this(pModel, pOptionsKey, pStretch, pChoices, false, null);

	}

	/**
	 * @param pChoices a String[] or a Vector; rotation "Auto" is allowed when it holds all five choices
	 */
	private TGC_TRotatePanel(TGF_IOptions pModel, String pOptionsKey,
			boolean pStretch, Object pChoices, boolean pRotdiricon, Dimension pDim) {
		super();
		iModel = pModel;
		iOptionsKey = pOptionsKey;

		{
			// Both boxes are bound to the same model and options key; buildPanel picks one of
			// them, and setAuto can switch to the other.
			String _tempsChoices[] = sChoices;
			int nrElementsU = _tempsChoices.length;
			Vector<String> choices1 = new Vector<String>(nrElementsU);
			for (int j = 0; j < nrElementsU; j++) {
				String _tempString = _tempsChoices[j];
				choices1.addElement(_tempString);
			}
			iComboBoxWithAuto = new TGC_TComboBox(pModel, pOptionsKey, choices1,
					_tempsChoices);
		}

		{
			String _tempsChoices[] = sChoices2;
			int nrElementsU = _tempsChoices.length;
			Vector<String> choices1 = new Vector<String>(nrElementsU);
			for (int j = 0; j < nrElementsU; j++) {
				String _tempString = _tempsChoices[j];
				choices1.addElement(_tempString);
			}
			iComboBoxWithoutAuto = new TGC_TComboBox(pModel, pOptionsKey,
					choices1, _tempsChoices);
		}

		int n = 0;
		// Any pChoices that is not a String[] is cast to Vector, so other types fail with a
		// ClassCastException.
		if (pChoices instanceof String[]) {
			n = ((String[]) pChoices).length;
		} else {
			n = ((Vector) pChoices).size();
		}

		iRotateAllowed = n == sChoices.length;

		iStretch = pStretch;
		iRotdiricon = pRotdiricon;
		iDim = pDim;

		buildPanel();
	}

	public static String CaptionForLabel() {
		return Loc.translate("tgc.caption.ROTATE");
	}

	private void buildPanel() {
		if (!iOverruleByJobParamter) {
			if (iRotateAllowed) {
				iComboBox = iComboBoxWithAuto;
			} else {
				iComboBox = iComboBoxWithoutAuto;
			}
			// removeAll clears what an earlier call added, so setAuto can rebuild the panel in
			// place.
			removeAll();
			if (iDim != null) {
				iComboBox.setSize(iDim);
				iComboBox.setMinimumSize(iDim);
				iComboBox.setMaximumSize(iDim);
				iComboBox.setPreferredSize(iDim);
			}
			JLabel _degreeLabel =
					new JLabel("  " + Loc.translate("applications.caption.degrees"));
			// Stretched: the combo, label and icon go straight onto this panel. Not stretched:
			// they are packed into an inner panel on the west, and an empty transparent panel
			// fills the centre so the controls keep their preferred width.
			if (iStretch) {
				setLayout(new BorderLayout());
				add("West", iComboBox);
				add("Center", _degreeLabel);
				if (iRotdiricon) {
					BG_TImageIcon _rotatedIcon = new BG_TImageIcon("rotate_ccw");
					add("East", new JLabel(_rotatedIcon));
				}
			} else {
				// not stretched
				JPanel temp = new JPanel(new BorderLayout());

				temp.setOpaque(false);
				temp.add("West", iComboBox);
				temp.add("Center", _degreeLabel);
				if (iRotdiricon) {
					BG_TImageIcon _rotatedIcon = new BG_TImageIcon("rotate_ccw");
					temp.add("East", new JLabel(_rotatedIcon));
				}

				setLayout(new BorderLayout());
				add("West", temp);
				JPanel pnl = new JPanel();
				pnl.setOpaque(false);
				add("Center", pnl);
			}
			setOpaque(false);
			update();
		}
	}

	public TGC_TComboBox getComboBox() {
		return iComboBox;
	}

	public TGF_IOptions getOptionsModel() {
		return iModel;
	}

	public String getOptionName() {
		return iOptionsKey;
	}

	/**
	 * Enables or disables the job parameter label, or all components next to the combo box.
	 */
	@Override
	public void setEnabled(boolean pEnabled) {
		if (iOverruleByJobParamter)
			iJobParameterField.setEnabled(pEnabled);
		else {
			// The combo box's parent is this panel when stretched and the inner panel otherwise,
			// so the loop reaches the combo, the degree label and any icon, but not the filler
			// panel.
			Container cont = iComboBox.getParent();
			for (int i = 0; i < cont.getComponentCount(); ++i) {
				cont.getComponent(i).setEnabled(pEnabled);
			}
		}
	}

	public void update() {
		if (!iOverruleByJobParamter) {
			iComboBox.update();
		}
		return;
	}

	public void update(TGC_TOptionSource pOptionSource, String pDisplayValue) {
		iOverruleByJobParamter = true; // overruled by series/jobparameter
		removeAll();
		iJobParameterField = new JLabel();
		iJobParameterField.setIcon(pOptionSource.getIcon());
		iJobParameterField.setText(pDisplayValue);
		add(iJobParameterField);
		// The display value is stored in the model under the options key unchanged.
		iModel.setOption(iOptionsKey, pDisplayValue);
	}

	public void launch() {
	}

	/**
	 * Has no visible effect once job-parameter mode is on, since buildPanel then skips everything.
	 */
	public void setAuto(boolean flag) {
		this.iRotateAllowed = flag;
		buildPanel();
	}

	public void selectRotation(String rotation) {

		// Matching is case-insensitive against sChoices, and the selected item is the decimal
		// string of the found index minus one; for example "no rotation (optimized)" gives index 1
		// and selects "0", and "Auto" gives index 0 and selects "-1".
		int index = 0;

		String noRotationOptimizd = "no rotation (optimized)";
		if (rotation.equalsIgnoreCase(noRotationOptimizd)) {
			index = 1;
		} else {
			// an unknown rotation leaves index at 5
			for (index = 0; index < 5 && !rotation.equalsIgnoreCase(sChoices[index]); index++) {
			}
		}

		Integer ival = new Integer(index - 1);

		iComboBox.setSelectedItem(ival.toString());
	}

	public void enableRotation(boolean flag) {
		iComboBox.setEnabled(flag);
	}

	/*
	 * Warns when a rotation other than 0 is selected.
	 */
	private class BIRotateListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent pAEvent) {
			// A null selection is ignored; any other item is cast to String.
			Object _values = iComboBox.getSelectedItem();
			if (_values == null) {
				return;
			}
			if (!((String) _values).equals("0")) {
				Msg.warning(TGC_TRotatePanel.this, "tgc.warning.BIROTATION", new Object[0]);
			}
		}

	}

	public void addBIListener() {
		// The listener goes on the combo box installed at the time of the call; a later setAuto
		// that swaps boxes does not move it.
		iComboBox.addActionListener(new BIRotateListener());
	}

	

}
