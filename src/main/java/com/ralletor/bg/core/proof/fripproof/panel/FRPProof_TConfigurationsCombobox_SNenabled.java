/*
 * Wraps a configurations combo box in a panel beside a hidden SN_TButton. All three parts share
 * one SN_TModel through a list renderer and an editor that are both SN text fields. Every
 * constructor ends in one of two base constructors, which turn off URLs on the model, set
 * iConstrainable from whether the options implement FRPProof_IUIitems, and then call Build. Build
 * picks the combo class, installs the renderer and editor, registers both fields with the button
 * and lays out one GridBagLayout row. Value, size and enable calls are passed to the combo, and
 * getFripInfoObjects adds an empty entry to the combo's list.
 */
package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TButton;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_IFripInfo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TConfigurationsComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ComboBoxEditor;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

class FRPProof_TConfigurationsCombobox_SNenabled extends JPanel
{

	private static final long serialVersionUID = 1L;

	/**
	 * One model is shared by the renderer, the editor and the button, so a template set through
	 * setTemplate reaches all three.
	 */
	private SN_TModel iSNModel = new SN_TModel();
	private SN_TButton iSNButton;
	private TGC_TConfigurationsComboBox iCmb;
	private ConfigurationsCellRenderer iRenderer;
	private ConfigurationsCellEditor iEditor;
	/**
	 * When true, setConstraint casts iCmb to FRPProof_TConstrainableConfigurationsComboBox.
	 */
	private boolean iConstrainable;

	/**
	 * A single text-field instance draws every row: each call overwrites its text and colours and
	 * returns the same component.
	 */
	private class ConfigurationsCellRenderer extends SN_TTextField implements ListCellRenderer {
		private static final long serialVersionUID = 1L;

		public ConfigurationsCellRenderer(SN_TModel sn_model) {
			super(sn_model, true);
			// Uses the look-and-feel's TextField.margin as an empty border, so text lines up with
			// a plain text field.
			setBorder(new EmptyBorder((Insets) UIManager.get("TextField.margin")));
		}

		/**
		 * aValue must be non-null because toString is called unguarded. Selected rows use the
		 * field's selection colours, all others black on white.
		 */
		public Component getListCellRendererComponent(JList aList, Object aValue, int aIndex, boolean aIsSelected, boolean aCellHasFocus) {
			setText(aValue.toString());
			setBackground(aIsSelected ? getSelectionColor() : Color.white);
			setForeground(aIsSelected ? getSelectedTextColor() : Color.black);
			return this;
		}
	}

	/**
	 * The combo shows the scroll pane from GetScrollPane rather than the field itself, so enabling
	 * and scrolling go through that pane.
	 */
	private class ConfigurationsCellEditor extends SN_TTextField implements ComboBoxEditor {
		private static final long serialVersionUID = 1L;

		private JScrollPane iScroll;

		public ConfigurationsCellEditor(SN_TModel sn_model) {
			super(sn_model, true);
			// On macOS the field keeps its default border.
			if (!BG_TUtils.RunningOnMacX()) {
				setBorder(new EmptyBorder((Insets) UIManager.get("TextField.margin")));
			}
			iScroll = GetScrollPane();
			// keep the editor's enabled state in sync with its scroll pane
			iScroll.addPropertyChangeListener("enabled", new PropertyChangeListener() {

				public void propertyChange(PropertyChangeEvent event) {
					if ("enabled".equals(event.getPropertyName())) {
						if (event.getNewValue() instanceof Boolean) {
							setEnabled(((Boolean) event.getNewValue()).booleanValue());
						}
					}
				}

			});
		}

		public Component getEditorComponent() {
			return iScroll;
		}

		/**
		 * Returns the SN model's string from getModelString, not a value built from the combo's
		 * own items.
		 */
		public Object getItem() {
			return getModelString();
		}

		/**
		 * The combo's action listeners are not stored, so this editor sends the combo no action
		 * events; F5 is bound separately in Build.
		 */
		public void selectAll() {
		}

		public void addActionListener(ActionListener actionlistener) {

		}

		public void removeActionListener(ActionListener actionlistener) {

		}

		public void setItem(Object obj) {
			if (obj == null) {
				setText("");
			} else {
				setText(obj.toString());
			}
			// Deferred with invokeLater so the reset runs after the events queued by setText,
			// leaving the view at the start of the text.
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					iScroll.getViewport().setViewPosition(new Point(0, 0));
				}

			});
		}

	}

	/**
	 * Build has already run inside the delegated constructor, constrainable only when options is an
	 * FRPProof_IUIitems. The value assigned here only affects later setConstraint calls.
	 */
	public FRPProof_TConfigurationsCombobox_SNenabled(TGF_IOptions options) {
		this("Conf", options, "NO");
		iConstrainable = false;

	}

	/**
	 * Build has already run with iConstrainable taken from the options type; isConstrained then
	 * replaces it, which only changes later setConstraint calls.
	 */
	public FRPProof_TConfigurationsCombobox_SNenabled(TGF_IOptions options, boolean isConstrained) {
		this("Conf", options, "NO");
		iConstrainable = isConstrained;
	}

	public FRPProof_TConfigurationsCombobox_SNenabled(String ref, TGF_IOptions options) {
		this(ref, options, "NO");
		iConstrainable = false;
	}

	public FRPProof_TConfigurationsCombobox_SNenabled(String ref, TGF_IOptions options, boolean isConstrained) {
		this(ref, options, "NO");
		iConstrainable = isConstrained;
	}

	/**
	 * The key reaches Build, so the constrainable combo gets its constraint at build time unless
	 * the key is "NO".
	 */
	public FRPProof_TConfigurationsCombobox_SNenabled(FRPProof_IUIitems options, String key) {
		this("Conf", (TGF_IOptions) options, key);
		iConstrainable = true;
	}

	public FRPProof_TConfigurationsCombobox_SNenabled(String ref, FRPProof_IUIitems options, String key) {
		this("Conf", (TGF_IOptions) options, key);
		iConstrainable = true;
	}

	/**
	 * URLs are turned off on the model before Build creates the fields that use it.
	 */
	public FRPProof_TConfigurationsCombobox_SNenabled(String ref, TGF_IOptions options, String key) {
		iSNModel.SetURLAllowed(false);
		iConstrainable = options instanceof FRPProof_IUIitems;
		Build(ref, options, key);
	}

	/**
	 * Same as the three-argument constructor, but the template name is put on the model before
	 * Build.
	 */
	public FRPProof_TConfigurationsCombobox_SNenabled(String ref, TGF_IOptions options, String key, T_TName theTGEntry) {
		iSNModel.SetURLAllowed(false);
		iSNModel.SetTName(theTGEntry);
		iConstrainable = options instanceof FRPProof_IUIitems;
		Build(ref, options, key);
	}

	void setTemplate(T_TName theTGEntry) {
		iSNModel.SetTName(theTGEntry);
	}

	/**
	 * "Conf" with a constrainable flag builds the filtering combo; "Conf" without one builds the
	 * plain combo from the options; any other ref builds the plain combo for that ref. Key "NO"
	 * leaves the filtering combo at its default "MULTICHANNEL".
	 */
	private void Build(String ref, TGF_IOptions options, String key) {
		if (ref == "Conf" && iConstrainable == false) {
			iCmb = new TGC_TConfigurationsComboBox(options);
		} else if (ref == "Conf") {
			iCmb = new FRPProof_TConstrainableConfigurationsComboBox((FRPProof_IUIitems) options);
			if (key != "NO") {
				((FRPProof_TConstrainableConfigurationsComboBox) iCmb).setConstraint(key);
			}

		} else {
			iCmb = new TGC_TConfigurationsComboBox(ref, options);
		}
		// The combo must be editable for the ConfigurationsCellEditor set below to be shown.
		iCmb.setEditable(true);
		iCmb.setAllowPublicParameterSupport(false);
		iRenderer = new ConfigurationsCellRenderer(iSNModel);
		iSNButton = new SN_TButton(iSNModel, false);
		// The button is hidden but still placed in the layout and registered with both the
		// renderer and the editor.
		iSNButton.setVisible(false);
		iSNButton.setOpaque(false);
		iSNButton.RegisterTextField(iRenderer);
		iEditor = new ConfigurationsCellEditor(iSNModel);
		// F5 works only while the editor has focus; its listener just prints a line.
		iEditor.registerKeyboardAction(new ConfigurationsActionListener(), KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), JComponent.WHEN_FOCUSED);

		iSNButton.RegisterTextField(iEditor);
		iCmb.setRenderer(iRenderer);
		iCmb.setEditor(iEditor);

		// One row: the combo in column 0 takes all extra width, and the button in column 1 has
		// 4-pixel insets.
		setLayout(new GridBagLayout());
		GridBagConstraints gblayoutconstraints2 = new GridBagConstraints();

		gblayoutconstraints2.gridx = 0;
		gblayoutconstraints2.gridy = 0;
		// The combo takes all extra width.
		gblayoutconstraints2.anchor = GridBagConstraints.WEST;
		gblayoutconstraints2.fill = GridBagConstraints.HORIZONTAL;
		gblayoutconstraints2.insets = new java.awt.Insets(0, 0, 0, 0);
		gblayoutconstraints2.weightx = 1;
		add(iCmb, gblayoutconstraints2);

		GridBagConstraints gblayoutconstraints = new GridBagConstraints();
		gblayoutconstraints.gridx = 1;
		gblayoutconstraints.gridy = 0;
		gblayoutconstraints.anchor = GridBagConstraints.WEST;
		// The button keeps its preferred size.
		gblayoutconstraints.fill = GridBagConstraints.NONE;
		gblayoutconstraints.weightx = 0;
		gblayoutconstraints.weighty = 0;
		gblayoutconstraints.insets = new Insets(4, 4, 4, 4);
		add(iSNButton, gblayoutconstraints);

		setOpaque(false);

	}

	public void update(String key) throws TGC_EFripInfoException {
		iCmb.update(key);
	}

	public Object GetValue() {
		return iCmb.GetValue();
	}

	public String CaptionForLabel() {

		return "";
	}

	private class ConfigurationsActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent event) {
			System.out.println("action performed ConfigurationsActionListener");

		}

	}

	/**
	 * Releases the parts; after this any method that forwards to iCmb or iSNButton throws
	 * NullPointerException.
	 */
	public void BGFree() {
		iSNModel = null;
		iSNButton.BGFree();
		iSNButton = null;
		iRenderer = null;
		iEditor = null;
		iCmb = null;
	}

	public void Refresh() {

	}

	/**
	 * Does nothing when the panel is not constrainable.
	 */
	public void setConstraint(String key) {
		if (iConstrainable == true)
			((FRPProof_TConstrainableConfigurationsComboBox) iCmb).setConstraint(key);

	}

	public void setConf(String key) {
		iCmb.setConf(key);
	}

	/**
	 * Does not call super, so only the combo and button change and the panel's own enabled flag
	 * stays as it was.
	 */
	public void setEnabled(boolean bool) {
		iCmb.setEnabled(bool);
		iSNButton.setEnabled(bool);
	}

	/**
	 * Sizing follows the combo alone; the button's size is not added.
	 */
	public Dimension getPreferredSize() {
		return iCmb.getPreferredSize();
	}

	public void setSize(Dimension d) {
		iCmb.setSize(d);
	}

	public void setPreferredSize(Dimension d) {
		iCmb.setPreferredSize(d);
	}

	public void setMaximumSize(Dimension d) {
		iCmb.setMaximumSize(d);
	}

	public void setMinimumSize(Dimension d) {
		iCmb.setMinimumSize(d);
	}

	/**
	 * Expects at least one entry, since ripobj[0] is read unguarded. Example: combo entries [A, B,
	 * C] become [A, "", B, C].
	 */
	public Object[] getFripInfoObjects(TGC_IFripInfo ripinfo) throws TGC_EFripInfoException {
		Object[] ripobj = iCmb.getFripInfoObjects(ripinfo);
		Object[] newRipobj;
		System.out.println("adding an extra empty config now!");
		// insert an empty configuration right after the first entry
		newRipobj = new Object[ripobj.length + 1];
		String emptyConfString = "";
		newRipobj[0] = ripobj[0];
		newRipobj[1] = emptyConfString;
		for (int i = 1; i < ripobj.length; i++) {
			System.out.println("adding extras");
			newRipobj[i + 1] = ripobj[i];
		}
		return newRipobj;
	}

}
