/*
 * Swing panel showing a "show" label beside a drop button whose actions are the model's filter
 * actions, with the selection kept in step with the model's active ticket filter. One inner
 * listener moves the selection when the model fires a "TF" property change, and it also paints the
 * button's border and fill only while the mouse is over it. BGFree detaches that listener from the
 * model and the button and drops all references.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TDropButton2;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPackedGridBagLayout;

import java.awt.GridBagConstraints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TGFS_TTicketFilterPanel extends JPanel  implements BG_IFreeable
{
	private TGFS_TTicketFilterModel iModel;
	private BG_TDropButton2 iDropBtn;
	private PL1 iPL1;

	public TGFS_TTicketFilterPanel(TGFS_TTicketFilterModel model)
	{
		setOpaque(false);
		iModel = model;
		iPL1 = new PL1();
		build();
		// The listener is attached after build, so the initial selection comes from reading the
		// model directly in build.
		iModel.addPropertyChangeListener(iPL1);
	}

	private void build()
	{
		setLayout(new BG_TPackedGridBagLayout(true, false));

		List actions = iModel.getAvailableFilterActions();
		// With no actions the panel stays empty and iDropBtn stays null, which the later null
		// checks allow for.
		if (actions.isEmpty())
			return;
		Action arr[] = (Action[])actions.toArray(new Action[0]);
		// The first action's small icon seeds the button's icon.
		iDropBtn = new BG_TDropButton2((BG_TImageIcon)arr[0].getValue("SmallIcon"),null);
		iDropBtn.SetActions(arr);

		GridBagConstraints gc = new GridBagConstraints();
		gc.gridy = 0 ; gc.gridx = 0;
		add(new JLabel(Loc.translate("tgf.cap.show")), gc);

		gc.weighty = 1;
		gc.fill = GridBagConstraints.VERTICAL;
		gc.insets.left += 2;
		gc.gridx = 1;
		add(iDropBtn, gc);

		setSelected(iModel.getActiveTicketFilter());

		// The button starts flat; PL1 turns the border and fill on when the mouse enters and off
		// when it leaves.
		iDropBtn.setBorderPainted(false);
		iDropBtn.setContentAreaFilled(false);
		iDropBtn.setFocusPainted(false);
		iDropBtn.addMouseListener(iPL1);
	}

	private void setSelected(TGFS_TTicketFilterModel.TicketFilter tf)
	{
		if (iDropBtn != null)
			iDropBtn.setSelectedIndex(iModel.getAvailableFilters().indexOf(tf));
	}

	private class PL1 extends MouseAdapter implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent event)
		{
			// Other property names are ignored; the new value is expected to be a TicketFilter.
			if ("TF".equals(event.getPropertyName()))
			{
				TGFS_TTicketFilterModel.TicketFilter tf = (TGFS_TTicketFilterModel.TicketFilter) event.getNewValue();
				if (iDropBtn != null)
					setSelected(tf);
			}
		}

		public void mouseEntered(MouseEvent event)
		{
			SetBord(true);
		}

		public void mouseExited(MouseEvent event)
		{
			SetBord(false);
		}

		private void SetBord(boolean b)
		{
			iDropBtn.setBorderPainted(b);
			iDropBtn.setContentAreaFilled(b);
		}

   }//Class PL1   

	public void BGFree()
	{ 
  		// A second call finds iPL1 null, skips the removals and only clears the fields again.
  		if (iPL1 !=null)
  		{
  			if (iModel != null)
   			iModel.removePropertyChangeListener(iPL1);
  			if (iDropBtn != null)
  				iDropBtn.removeMouseListener(iPL1);
  		}
  		iPL1 = null;
  		iModel = null;
  		iDropBtn = null;
  	}

}
