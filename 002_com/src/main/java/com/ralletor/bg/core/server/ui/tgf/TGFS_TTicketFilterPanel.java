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

/**
 * Shows a caption and a drop button listing the model's filter actions, and follows the model's
 * active filter. Call BGFree to detach the listener from the model.
 */
public class TGFS_TTicketFilterPanel extends JPanel implements BG_IFreeable
  {
    private PL1 iPL1;
    private TGFS_TTicketFilterModel iModel;
    private BG_TDropButton2 iDropBtn;

    public TGFS_TTicketFilterPanel(TGFS_TTicketFilterModel aModel)
      {
        setOpaque(false);
        iModel = aModel;
        iPL1 = new PL1();
        build();
        // Registered only after build, so a filter change never arrives before iDropBtn is set or
        // known to be null.
        iModel.addPropertyChangeListener(iPL1);
      }
    
    private void build()
      {
        setLayout(new BG_TPackedGridBagLayout(true, false));
        List actions = iModel.getAvailableFilterActions();
        // With no actions, no button is created and iDropBtn stays null, which setSelected checks
        // for.
        if (actions.isEmpty())
          return;
        Action[] arr = (Action[])actions.toArray(new Action[0]);
        // The first action's small icon is used for the button, and the cast requires it to be a
        // BG_TImageIcon.
        iDropBtn = new BG_TDropButton2(
            (BG_TImageIcon)arr[0].getValue(Action.SMALL_ICON),
            null
        );
        iDropBtn.SetActions(arr);
        GridBagConstraints g = new GridBagConstraints();
        g.gridy = 0;
        g.gridx = 0;
        add(new JLabel(Loc.translate("tgf.cap.show")), g);
        g.weighty = 1;
        g.fill = GridBagConstraints.VERTICAL;
        g.insets.left += 2;
        g.gridx++;
        add(iDropBtn, g);
        
        // The index comes from getAvailableFilters, so that list must have the same order as the
        // actions. A filter not in it gives -1.
        setSelected(iModel.getActiveTicketFilter());
        iDropBtn.setBorderPainted(false);
        iDropBtn.setContentAreaFilled(false);
        iDropBtn.setFocusPainted(false);
        // The button is drawn flat, and its border and fill show only while the mouse is over it.
        iDropBtn.addMouseListener(iPL1);
      }

    private void setSelected(TGFS_TTicketFilterModel.TicketFilter aTF)
      {
        if (iDropBtn != null)
          {
            int idx = iModel.getAvailableFilters().indexOf(aTF);
            iDropBtn.setSelectedIndex(idx);
          }
      }

    /**
     * Detaches both listeners before dropping the references. The panel is unusable afterwards.
     */
    public void BGFree()
      {
        if (iPL1 != null)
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

    private class PL1 extends MouseAdapter implements PropertyChangeListener
      {
        public void propertyChange(PropertyChangeEvent aEvt)
          {
            // Only "TF" events are handled, and their new value must be a TicketFilter.
            if ("TF".equals(aEvt.getPropertyName()))
              {
                TGFS_TTicketFilterModel.TicketFilter tf = (TGFS_TTicketFilterModel.TicketFilter)aEvt.getNewValue();
                if (iDropBtn != null)
                  setSelected(tf);
              }

          }

        public void mouseEntered(MouseEvent aEvt)
          {
            SetBord(true);
          }

        public void mouseExited(MouseEvent aEvt)
          {
            SetBord(false);
          }

        private void SetBord(boolean aFlag)
          {
            iDropBtn.setBorderPainted(aFlag);
            iDropBtn.setContentAreaFilled(aFlag);
          }

      }
  }
