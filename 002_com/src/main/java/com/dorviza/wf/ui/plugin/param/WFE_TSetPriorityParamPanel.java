/*
 * Lets the user pick a priority code for a set-priority node from five codes in a combo box, shown
 * as localized labels. The codes "h" and "i" are greyed out in the list and refused when chosen
 * unless the permission checked in the constructor is held; a refused choice puts the combo back
 * to the last accepted code. setWFNode loads the node's code and notifyOK writes the selected code
 * back.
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
	private WFE_TSetPriority iCanvasModel;
	/**
	 * Read once in the constructor, so a permission change after the panel is created is not seen.
	 */
	private boolean iHighPriorityEnabled = false;
	/**
	 * Last accepted selection; it stays null until setWFNode, and while it is null the change
	 * handler ignores events.
	 */
	private Object iPreviousPriority;


	public WFE_TSetPriorityParamPanel()
	{
		iHighPriorityEnabled = BG_TPerm.UAR("tgf.priority.high");
		iPriorityCombo = new BG_TComboBox<String>();
		// The items are the raw codes stored on the node; the renderer turns each one into the key
		// "wfui.setprio.priority." plus the code, for example "wfui.setprio.priority.n".
		iPriorityCombo.addItem("wf");
		iPriorityCombo.addItem("l");
		iPriorityCombo.addItem("n");
		iPriorityCombo.addItem("h");
		iPriorityCombo.addItem("i");
		iPriorityCombo.setRenderer(new PriorityRenderer(iPriorityCombo.getRenderer()));

		BG_TParameterGroup grp = new BG_TParameterGroup(true);
		setLayout(new BG_TPageBoxLayout());
		BG_TParameterContainer priorityCont = new BG_TParameterContainer(grp, iPriorityCombo, new JLabel(Loc.translate("wfui.setprio.panel.setprioto")));
		add(priorityCont);
		iPriorityCombo.addActionListener(new PriorityChangeHandler());
	}

	public void dispose()
	{
		// nothing to do
	}

	public boolean notifyCancel()
	{
		return true;
	}

	public boolean notifyOK()
	{
		// Writes the code itself, not its translated label.
		iCanvasModel.setPriority((String) iPriorityCombo.getSelectedItem());
		return true;
	}

	public void setWFNode(WFE_TWFNode theCanvasModel)
	{
		super.setWFNode(theCanvasModel);
		iCanvasModel = (WFE_TSetPriority)theCanvasModel;
		iPriorityCombo.setSelectedItem(iCanvasModel.getPriority());
		// Records the node's code as the value that a refused choice falls back to.
		iPreviousPriority = iCanvasModel.getPriority();
	}

	private boolean isPriorityRendererComponentEnabled(Object theElem)
	{
		boolean result = true;
		// Only "h" and "i" need the permission: without it, "n" gives true and "h" gives false.
		if (iHighPriorityEnabled == false && (("h".equals(theElem) || "i".equals(theElem))))
		{
			result = false;
		}
		return result;
	}

	private class PriorityChangeHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent theEvent)
		{
			if (iPreviousPriority == null)
			{
				return;
			}
			Object si = iPriorityCombo.getSelectedItem();
			if (isPriorityRendererComponentEnabled(si) == false)
			{
				// Reverting may fire this handler again, and the old value then passes the check
				// and is recorded again.
				iPriorityCombo.setSelectedItem(iPreviousPriority);
			}
			else
			{
				iPreviousPriority = si;
			}
		}
	}

	private class PriorityRenderer implements ListCellRenderer<String>
	{
		private ListCellRenderer<? super String> iDelegate;

		public PriorityRenderer(ListCellRenderer<? super String> theDelegate)
		{
			iDelegate = theDelegate;
		}

		public Component getListCellRendererComponent(JList<? extends String> theList, String theValue, int theIndex, boolean isSelected, boolean cellHasFocus)
		{
			String str = Loc.translate("wfui.setprio.priority." + theValue);
			Component comp;
			// Index -1 is the closed combo display, which stays enabled so an already stored
			// restricted code still shows normally.
			if (theIndex == -1)
			{
				// this is actually the editor/display component in the closed state.
				comp = iDelegate.getListCellRendererComponent(theList, str, theIndex, isSelected, cellHasFocus);
				comp.setEnabled(true);
			}
			else
			{
				boolean isEnabled = isPriorityRendererComponentEnabled(theValue);
				if (isEnabled == false)
				{
					// Disabled rows are never drawn highlighted, so a restricted code does not
					// look selectable.
					isSelected = false;
				}
				comp = iDelegate.getListCellRendererComponent(theList, str, theIndex, isSelected, cellHasFocus);
				comp.setEnabled(isEnabled);
			}
			return comp;
		}
	}
}
