/*
 * Renders tree nodes whose text may contain smart name templates, passing plain text through
 * SN_TAttributedStringProvider to get attributed text. getTreeCellRendererComponent first gives
 * the provider the template colors for the row's selection state, then sets the icon and text.
 * setText sends text through the provider unless a conversion is already running, in which case it
 * falls back to the plain superclass behavior.
 */
package com.ralletor.bg.core.server.ui.general.smartnames;

import com.ralletor.bg.core.server.ui.general.BG_TAttributedTreeCellRenderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;

public class SN_TTreeCellRenderer extends BG_TAttributedTreeCellRenderer {

	private SN_TAttributedStringProvider iAttributedStringProvider;
	private boolean iUpdatingText = false;
	private Color iTemplateForeground;
	private Color iBrokenTemplateForeground;

	public SN_TTreeCellRenderer(SN_TModel model) {
		iAttributedStringProvider = new SN_TAttributedStringProvider(model);
	}

	public void setModel(SN_TModel model) {
		iAttributedStringProvider.setModel(model);
	}

	public void setTemplateForeground(Color templateForeground) {
		iTemplateForeground = templateForeground;
	}

	public void setBrokenTemplateForeground(Color brokenTemplateForeground) {
		iBrokenTemplateForeground = brokenTemplateForeground;
	}

	public void setText(String aText) {
		// The null check covers calls that arrive before the constructor assigns the provider,
		// such as from the superclass constructor. The flag makes any setText reached during the
		// conversion fall through to super.setText instead of recursing.
		if (!iUpdatingText && iAttributedStringProvider != null) {
			iUpdatingText = true;
			try {
				setAttributedText(iAttributedStringProvider.getAttributedString(aText));
			} finally {
				iUpdatingText = false;
			}
		}
		else
			super.setText(aText);
	}

	/**
	 * Return the renderer component.
	 *
	 * Icons and labels are shown as they are; any other value is shown as
	 * text with its smart name templates color-coded.
	 */
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		// The icon and text set below replace whatever the superclass call chose.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		
		// Colors must be set before setText below, which reads them through the provider; on a
		// selected row both kinds of template take the selection text color.
		iAttributedStringProvider.setTemplateForeground(sel ? getTextSelectionColor() : iTemplateForeground);
		iAttributedStringProvider.setBrokenTemplateForeground(sel ? getTextSelectionColor() : iBrokenTemplateForeground);

		if (value instanceof Icon) {
			setIcon((Icon) value);
			setText("");
		} else if( value instanceof JLabel ) {
			setIcon(((JLabel) value).getIcon());
			setText(((JLabel) value).getText());
		} else {
			setIcon(null);
			setText(value == null ? "" : value.toString());
		}

		return this;
	}
}
