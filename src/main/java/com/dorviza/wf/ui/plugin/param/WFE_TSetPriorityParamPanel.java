/*
 * Lets the user pick one of five priority codes for a set-priority node and writes the chosen code
 * back on OK. The high-priority permission is read once, in the constructor. Without it, the codes
 * "h" and "i" are drawn disabled in the list, and PriorityChangeHandler restores the previous
 * selection when one of them is chosen. setWFNode clears iPreviousPriority while it loads the
 * node's stored code, so that code is shown even if it is restricted.
 */
package com.dorviza.wf.ui.plugin.param;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.dorviza.wf.editor2.model.WFE_TWFNode;
import com.dorviza.wf.editor2.param.WFE_TAbstractParamPanel;
import com.dorviza.wf.ui.plugin.model.WFE_TSetPriority;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class WFE_TSetPriorityParamPanel extends WFE_TAbstractParamPanel
{
	private BG_TComboBox<String> iPriorityCombo;
	private WFE_TSetPriority         iCanvasModel;
	private boolean iHighPriorityEnabled = false;
	/**
	 * Last selection the handler accepted; it is restored when a restricted code is picked.
	 */
	private Object iPreviousPriority;
	
	public WFE_TSetPriorityParamPanel()
	{
		super();
		// Read once per panel; a permission change later does not reach an existing panel.
		iHighPriorityEnabled = BG_TPerm.UAR("tgf.priority.high");
		iPriorityCombo = new BG_TComboBox<String>();
		// The items are raw codes. The renderer turns each into localized text, e.g. "h" into the
		// key "wfui.setprio.priority.h".
		iPriorityCombo.addItem("wf");
		iPriorityCombo.addItem("l");
		iPriorityCombo.addItem("n");
		iPriorityCombo.addItem("h");
		iPriorityCombo.addItem("i");
		// Keeps the look-and-feel renderer and wraps it, so only the text and the enabled state
		// change.
		ListCellRenderer<? super String> defRenderer = iPriorityCombo.getRenderer();
		iPriorityCombo.setRenderer(new PriorityRenderer(defRenderer));
		BG_TParameterGroup group = new BG_TParameterGroup(true);
		this.setLayout(new BG_TPageBoxLayout());
		this.add(new BG_TParameterContainer(group, iPriorityCombo, new JLabel(Loc.translate("wfui.setprio.panel.setprioto"))));
		iPriorityCombo.addActionListener(new PriorityChangeHandler());
	}

	private boolean isPriorityRendererComponentEnabled(Object value)
	{
		// Only "h" and "i" are restricted, and only without the permission. Any other value, null
		// included, counts as enabled.
		boolean enabled = true;
		if (!iHighPriorityEnabled)
		{
			if ("h".equals(value)
				|| "i".equals(value))
			{
				enabled = false;
			}
		}
		return enabled;
	}
	
	private class PriorityRenderer implements ListCellRenderer<String>
	{
		private ListCellRenderer<? super String> iDelegate;
		
		public PriorityRenderer(ListCellRenderer<? super String> delegate)
		{
			super();
			iDelegate = delegate;
		}

		@Override
		public Component getListCellRendererComponent(JList<? extends String> list,
													  String value,
													  int index,
													  boolean isSelected,
													  boolean cellHasFocus) 
		{
			String prioName = Loc.translate("wfui.setprio.priority." + value);
			// Index -1 is the closed combo's own display. It stays enabled so that a restricted
			// priority stored on the node is still shown normally.
			if (index == -1)
			{
				Component result = iDelegate.getListCellRendererComponent(list,
		                                                                  prioName,
		                                                                  index,
		                                                                  isSelected,
		                                                                  cellHasFocus);
				result.setEnabled(true);
				return result;
			}
			else
			{
				boolean enabled = isPriorityRendererComponentEnabled(value);
				if (!enabled)
				{
					// A disabled entry is never drawn highlighted, even when it is under the
					// selection.
					isSelected = false;
				}
				Component result = iDelegate.getListCellRendererComponent(list,
		                                                                  prioName,
		                                                                  index,
		                                                                  isSelected,
		                                                                  cellHasFocus);
				result.setEnabled(enabled);
				return result;
			}
		}
	}
	
	// Reverts the selection when a priority is picked that the user may not use.
	private class PriorityChangeHandler implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent evt)
		{
			if (iPreviousPriority == null)
			{
				return;
			}
			Object current = iPriorityCombo.getSelectedItem();
			boolean enabled = isPriorityRendererComponentEnabled(current);
			if (!enabled)
			{
				// Goes back to the last accepted code, which may be a restricted code loaded from
				// the node.
				iPriorityCombo.setSelectedItem(iPreviousPriority);
			}
			else
			{
				// Only permitted picks become the new fallback value.
				iPreviousPriority = current;
			}
		}
	}
	
	@Override
	public void dispose() 
	{
	}

	public boolean notifyCancel() 
	{
		return true;
	}

	@Override
	public boolean notifyOK() 
	{
		// Stores the raw code, e.g. "n", not the translated label.
		iCanvasModel.setPriority((String)iPriorityCombo.getSelectedItem());
		return true;
	}

	@Override
	public void setWFNode(WFE_TWFNode model) 
	{
		super.setWFNode(model);
		iCanvasModel = (WFE_TSetPriority)model;
		// Cleared first, because a value left from the previously shown node would otherwise let
		// the handler revert this node's restricted code.
		iPreviousPriority = null;
		iPriorityCombo.setSelectedItem(iCanvasModel.getPriority());
		// This is set after the selection. For every node, the event fired by setSelectedItem
		// is then ignored, so a stored restricted priority is not reverted.
		iPreviousPriority = iCanvasModel.getPriority();
	}
}
