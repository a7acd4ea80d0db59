/*
 * Shows a resolution choice as a combo box of ppi values with a unit label beside it, displayed in
 * the unit read from the user's preferences when the panel is built. The inner combo box holds the
 * option value, and the panel forwards device updates, the option name and the options model to
 * it. The nested Publishable exposes the panel as a public parameter: it builds a popup type from
 * the combo's values and hooks mouse listeners onto the combo. On request it also builds a
 * separate editor panel over a copied options model, which the nested Editor then reads and
 * writes. BGFree deactivates and drops the Publishable, so the accessors that delegate to it only
 * work before that call.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TUnits;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class TGC_TResolutionPanel extends JPanel implements ItemListener, BG_IFreeable {
	private TGF_IOptions iOptionsModel;
	private String iPreferredResolutionUnit;
	private JLabel iResUnit;
	public TGC_TResolutionsComboBox iResCombo;
	private Publishable iPublishable;

	public static String CaptionForLabel() {
		return Loc.translate("tgc.caption.RESOLUTION");
	}

	public TGC_TResolutionPanel(TGF_IOptions options) {
		this("Resolution", options);
	}

	public TGC_TResolutionPanel(String optionName, TGF_IOptions options) {
		iOptionsModel = options;
		// The preferred unit is read only once, here. The label, the renderer and getTypeInfo all
		// use this copy, so a later change to the preference does not reach an existing panel.
		iPreferredResolutionUnit = ((String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "RESOLUTION_UNIT"));
		iResUnit = new JLabel(" " + iPreferredResolutionUnit);
		ResolutionsRenderer r = new ResolutionsRenderer();
		r.setUnit(iPreferredResolutionUnit);
		iResCombo = new TGC_TResolutionsComboBox(optionName, options);
		iResCombo.setRenderer(r);
		// The inner combo box does not act as a public parameter itself; the panel's own
		// Publishable takes that role.
		iResCombo.setAllowPublicParameterSupport(false);
		setLayout(new BorderLayout());
		add("Center", iResCombo);
		add("East", iResUnit);
		setOpaque(false);
		// The height comes from the combo's preferred size, and the width is set to that of
		// fifteen 'a' characters in the panel's font, so the width does not follow the entries.
		FontMetrics lFontMetric = iResCombo.getFontMetrics(getFont());
		Dimension lDimension = iResCombo.getPreferredSize();
		lDimension.width = lFontMetric.stringWidth("aaaaaaaaaaaaaaa");
		iResCombo.setPreferredSize(lDimension);
		iPublishable = new Publishable(this);
	}

	/**
	 * Builds the popup type from two vectors that match index for index: the model's stored ppi
	 * Doubles, and for each of them a label converted to the preferred unit with the unit name
	 * appended.
	 */
	private AT_ITypeInfo getTypeInfo() {
		Vector results = ((TGC_TResolutionsComboBoxModel) iResCombo.getModel()).iObjects;
		Vector visuals = new Vector();
		Iterator it = results.iterator();
		while (it.hasNext()) {
			Double d = (Double) it.next();
			double ppi = UTL_TUnits.convertPixelValue(d, "ppi", iPreferredResolutionUnit);
			String unit = ppi + " " + iPreferredResolutionUnit;
			visuals.add(unit);
		}
		return new AT_TPopupType(visuals, results);
	}

	@Override
	public void BGFree() {
		if (iPublishable != null) {
			iPublishable.deactivate(false);
			iPublishable = null;
		}
	}

	protected TGC_TResolutionPanel createEditorComponent(TGF_IOptions options, String pOptionName) {
		// Subclasses must override this, because the editor would otherwise be a plain panel and
		// not one of their own type.
		if (!(getClass().equals(TGC_TResolutionPanel.class)))
			throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for "+ getClass().getSimpleName());
		return new TGC_TResolutionPanel(pOptionName, options);
	}

	public boolean getAllowPublicParameterSupport() {
		return iPublishable.getAllowPublicParameterSupport();
	}

	public String getDisplayName() {
		return iPublishable.getDisplayName();
	}

	public void setAllowPublicParameterSupport(boolean allow) {
		iPublishable.setAllowPublicParameterSupport(allow);
	}

	public void setDisplayName(String caption) {
		iPublishable.setDisplayName(caption);
	}

	public void update(String device) throws TGC_EFripInfoException {
		iResCombo.update(device);
	}

	/**
	 * Only the unit label is disabled; the combo box is enabled or disabled through
	 * enableResolution.
	 */
	public void disableForResubmitPanel() {
		iResUnit.setEnabled(false);
	}

	public String getOptionName() {
		return iResCombo.getOptionName();
	}

	public TGF_IOptions getOptionsModel() {
		return iResCombo.getOptionsModel();
	}

	public void selectResolution(String resolution) {
		// Throws NumberFormatException on non-numeric text. The parsed Double matches model
		// entries by equals, so "300" selects the entry 300.0.
		Double lResoulution = new Double(resolution);
		iResCombo.setSelectedItem(lResoulution);
	}

	public void enableResolution(boolean t) {
		iResCombo.setEnabled(t);
	}

	/**
	 * Reapplies the preferred unit to the renderer, records it under "ResolutionUnit" in the
	 * options, and repaints so the closed combo shows the new text.
	 */
	public void itemStateChanged(ItemEvent e) {
		((ResolutionsRenderer)iResCombo.getRenderer()).setUnit(iPreferredResolutionUnit);
		iOptionsModel.setOption("ResolutionUnit", iPreferredResolutionUnit);
		iResCombo.repaint();
	}

	private static class ResolutionsRenderer extends JLabel implements ListCellRenderer {
		private String iUnit = "ppi";
		protected static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

		public ResolutionsRenderer() {
			setOpaque(false);
			setBorder(noFocusBorder);
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			if (isSelected) {
				setOpaque(true);
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setOpaque(false);
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			setFont(list.getFont());
			// A Double is shown after conversion from ppi to iUnit, and any other value that is
			// not an Icon, null included, is shown as "0.0".
			if (value instanceof Icon) {
				setIcon((Icon) value);
			} else if (value instanceof Double) {
				Double d = (Double) value;
				double ppi = UTL_TUnits.convertPixelValue(d.doubleValue(), "ppi", iUnit);
				String pixels = Double.toString(ppi);
				setText(pixels);
			} else {
				setText("0.0");
			}
			return this;
		}

		public void setUnit(String unit) {
			iUnit = unit;
		}
	}

	private static class Publishable extends TGFS_TAbstractPublishable {

		public Publishable(TGC_TResolutionPanel component) { super(component);	}

		@Override
		protected AT_ITypeInfo createTypeInfo() { return ((TGC_TResolutionPanel)getComponent()).getTypeInfo(); }

		@Override
		protected void addPublicParameterMouseListener(MouseListener listener) {
			// Listeners also go on the combo's child components, because Swing delivers a click to
			// the deepest component under the cursor.
			super.addPublicParameterMouseListener(listener);
			TGC_TResolutionPanel panel = (TGC_TResolutionPanel)getComponent();
			panel.iResCombo.addMouseListener(listener);
			Component[] comps = panel.iResCombo.getComponents();
			for (Component element : comps) {
				element.addMouseListener(listener);
			}
		}

		@Override
		protected void removePublicParameterMouseListener(MouseListener listener) {
			// Removal runs in the reverse order of addPublicParameterMouseListener: children
			// first, then the combo, then the superclass.
			TGC_TResolutionPanel panel = (TGC_TResolutionPanel)getComponent();
			Component[] comps = panel.iResCombo.getComponents();
			for (Component element : comps) {
				element.removeMouseListener(listener);
			}
			panel.iResCombo.removeMouseListener(listener);
			super.removePublicParameterMouseListener(listener);
		}

		@Override
		public String getOptionName() { return ((TGC_TResolutionPanel)getComponent()).getOptionName(); }

		@Override
		public TGFS_TPublicParametersModel getPublicParametersModel() {
			TGC_TResolutionPanel component = (TGC_TResolutionPanel)getComponent();
			// Returns null when there is no options model, and no public parameters model in that
			// case.
			return component.getOptionsModel() == null ? null : component.getOptionsModel().getPublicParametersModel();
		}

		@Override
		protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
			TGC_TResolutionPanel component = (TGC_TResolutionPanel)getComponent();
			// Only the option value and "ResolutionUnit" are copied into a fresh model, so choices
			// made in the editor stay off the live options until they are written back.
			TGF_IOptions editorModel = new TGF_TSimpleOptionsModel();
			editorModel.setOption(component.getOptionName(),
			component.getOptionsModel().getOption(component.getOptionName()));
			editorModel.setOption("ResolutionUnit",component.getOptionsModel().getOption("ResolutionUnit"));
			TGC_TResolutionPanel editorComponent = component.createEditorComponent(editorModel, getOptionName());
			// Not verbose, so a value missing from the editor's list does not raise a warning
			// dialog.
			editorComponent.iResCombo.setVerbose(false);
			// The editor loads the live combo's device so it lists the same resolutions. If
			// loading fails, the trace is printed and the editor is still returned.
			String device = component.iResCombo.iDevice;
			try {
				editorComponent.update(device);
			} catch (TGC_EFripInfoException e) {
				e.printStackTrace();
			}
			return new Editor(editorComponent, device);
		}
	}

	private static class Editor extends TGFS_TAbstractPublishableEditor {

		private String iDevice;

		public Editor(TGC_TResolutionPanel component, String device) {
			super(component);
			iDevice = device;
		}

		@Override
		protected Object launch() {
			TGC_TResolutionPanel component = (TGC_TResolutionPanel)getEditorComponent();
			// The result is the value in the editor's own copied options model.
			return component.getOptionsModel().getOption(component.getOptionName());
		}

		@Override
		protected void update(Object result) {
			TGC_TResolutionPanel component = (TGC_TResolutionPanel)getEditorComponent();
			// Writes the result into the editor's options, then refreshes the combo against the
			// stored device. A failure is shown to the user as an error message.
			component.getOptionsModel().setOption(component.getOptionName(), result);
			try {
				component.update(iDevice);
			} catch (TGC_EFripInfoException e) {
				Msg.error(component,e.getMessage(),e);
			}
		}
	}
}
