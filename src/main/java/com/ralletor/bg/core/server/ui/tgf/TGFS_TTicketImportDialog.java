package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TFilteredTextField;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TSelectionDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Modal dialog that copies a ticket from the chosen job folder under a new name into job iJob.
 */
class TGFS_TTicketImportDialog extends BG_TOptionDialog
  {
    private TGFS_TBTicketTable iTable;
    private BG_TFilteredTextField iNam;
    private JLabel iSelJobL;
    private String iJob;
    /**
     * Must equal the command that build passes to SelectJobAction, or the button does nothing.
     */
    private static final String sAcSJ = "x";

    TGFS_TTicketImportDialog(Frame aFrame, String aJob)
      {
        super(aFrame, Loc.translate("tgf.tit.import"), true);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        iJob = aJob;
        setContent(build());
        getYesButton().setText(Loc.translate("tgf.ac.import"));
        // Stays disabled until ListSelectionHandler sees a selected row.
        getYesButton().setEnabled(false);
        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);        
        // A failure filling the table is only printed, and the dialog still opens.
        try
          {
            Vector v = new Vector(40);
            TGFS_TActions.FillWithAllActions(v);
            iTable.SetTaskList(v);
          }
        catch (Throwable e)
          {
            e.printStackTrace();
          }
        pack();
        setLocationRelativeTo(null);
      }
    
    void Show()
      {
        setVisible(true);
      }

    /**
     * Does nothing unless a row is selected and the name is not empty. The full ticket name is the
     * copy source, and the short name only prefills the field.
     */
    public void yes()
      {
        try
          {
            int r = iTable.getSelectedRow();
            String n = iNam.getText();
            if (r >= 0 && n.length() > 0)
              {
                String o = iTable.getFullTicketNameAt(r);
                try
                  {
                    TGFS_TTicket.CopyTicket(o, n, iJob);
                    // Notifies the listeners added through AddPropertyChangeListner that a ticket
                    // was copied.
                    getRootPane().firePropertyChange("TM_SA", false, true);
                    Msg.infoTit(this, getTitle(), "tgf.msg.imp");
                  }
                catch (Exception e)
                  {
                    String message = e.getMessage();
                    // Some exceptions carry no message, so toString is shown instead.
                    if (message == null)
                      message = e.toString();
                    Msg.error(this, "tgf.msg.COULD_NOT_IMPORT_TIC", new Object[]{message});
                  }
                finally
                  {
                    // Runs on both success and failure. Clearing the selection also disables Yes
                    // through ListSelectionHandler.
                    iTable.clearSelection();
                    iNam.setText("");
                  }
              }
          }
        catch (Exception e)
          {
            e.printStackTrace();
          }
      }

    public void dispose()
      {
        // Frees the content components before the window is disposed.
        BG_TFree.BGFree(getContentPane());
        super.dispose();
      }

    private JPanel build()
      {
        Action ac = new SelectJobAction(Loc.translate("tgf.ac.seljob"), "x", null, null);
        JLabel zL = new JLabel(Loc.translate("tgf.cap.lookinjob"));
        iSelJobL = new JLabel();
        BG_TButton zBtn = new BG_TButton(ac);

        iTable = new TGFS_TBTicketTable();
        // After column 0 is removed, moveColumn uses the remaining view indices, so the next two
        // columns swap.
        iTable.removeColumn(iTable.getColumnModel().getColumn(0));
        iTable.moveColumn(1, 0);
        iTable.getSelectionModel().addListSelectionListener(new ListSelectionHandler());
        JScrollPane sp = new BG_TScrollPane(iTable);
        sp.setBackground(iTable.getBackground());
        sp.setForeground(iTable.getForeground());
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(iTable.getBackground());
        p.setForeground(iTable.getForeground());
        p.add(BorderLayout.CENTER, sp);
        ((TGFS_TTicketSelectionModel)iTable.getModel()).SetIncludeGTickets(false);
        ((TGFS_TTicketSelectionModel)iTable.getModel()).SetIncludeJFTickets(true);
        
        JLabel uL = new JLabel(Loc.translate("tgf.cap.tname"));
        iNam = new BG_TFilteredTextField(30);
        // The name field accepts only valid ticket-name characters.
        iNam.SetFilter(TGFS_TTicket.sTicketNameChars);
        
        JPanel pp0 = new JPanel(new GridBagLayout());
        GridBagConstraints g = new GridBagConstraints();
        g.anchor = GridBagConstraints.WEST;
        g.gridy = 0;
        g.gridx = 0;
        pp0.add(zL, g);
        g.weightx = 1;
        g.insets.left = 5;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.gridx++;
        pp0.add(iSelJobL, g);
        g.weightx = 0;
        g.fill = GridBagConstraints.NONE;
        g.gridx++;
        pp0.add(zBtn, g);
        g.insets.top = 5;
        g.insets.left = 0;
        g.gridwidth = 3;
        g.weighty = 1;
        g.fill = GridBagConstraints.BOTH;
        g.gridx = 0;
        g.gridy++;
        pp0.add(p, g);
        
        JPanel pp1 = new JPanel(new GridBagLayout());
        g = new GridBagConstraints();
        g.anchor = GridBagConstraints.WEST;
        g.gridy = 0;
        g.gridx = 0;
        pp1.add(uL, g);
        g.weightx = 1;
        g.insets.left = 5;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.gridx = 1;
        pp1.add(iNam, g);
        
        JPanel pp = new JPanel(new BorderLayout(0, 5));
        pp.add(BorderLayout.CENTER, pp0);
        pp.add(BorderLayout.SOUTH, pp1);
        
        // keep Enter from being consumed by the table so it reaches the dialog
        KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        InputMap im = iTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        im.remove(key);
        // The default Enter binding can sit in the parent map, so it is removed there as well.
        im.getParent().remove(key);
        
        return pp;
      }

    void AddPropertyChangeListner(PropertyChangeListener aL)
      {
        getRootPane().addPropertyChangeListener(aL);
      }

    /**
     * A null job clears the label and gives a BG_TJFRef built from an all-null array. Slot 4
     * always stays null, and errors from SetJobFolder are ignored.
     */
    private void RecallSelectedJob(PL_TJobElement aJET)
      {
        String jet = "";
        Object[] arr = new Object[5];
        if (aJET != null)
          {
            jet = aJET.getName();
            arr[2] = BG_TJFRef.sTypeJF;
            arr[1] = aJET.GetJobFolder();
            arr[0] = aJET.GetWrapper().getName();
            arr[3] = aJET.GetWrapper().getJID();
          }
        BG_TJFRef js = new BG_TJFRef(arr);
        iSelJobL.setText(jet);
        try
          {
            iTable.SetJobFolder(js);
          }
        catch (Throwable t)
          {
          }
      }

    private class SelectJobAction extends AbstractAction
      {
        SelectJobAction(String aName, String aC, Icon aI, String aSD)
          {
            if (aName != null)
              putValue(Action.NAME, aName);
            putValue(Action.ACTION_COMMAND_KEY, aC);
            if (aSD != null)
              putValue(Action.SHORT_DESCRIPTION, aSD);
            if (aI != null)
              putValue(Action.SMALL_ICON,aI);
          }
        
        public void actionPerformed(ActionEvent aEvt)
          {
            String ac = aEvt.getActionCommand();
            Window w = BGUtilities.WindowForComponent((Component)aEvt.getSource());
            try
              {
                if (sAcSJ.equals(ac))
                  {
                    // Assumes the button's window is a JDialog.
                    PL_TSelectionDialog d = new PL_TSelectionDialog((JDialog)w);
                    d.showDialog();
                    PL_TJobElement e = d.GetSelectedJob();
                    d.dispose();
                    RecallSelectedJob(e);
                  }
              }
            catch (Exception e)
              {
                e.printStackTrace();
              }
          }
      }

    private class ListSelectionHandler implements ListSelectionListener
      {
        public void valueChanged(ListSelectionEvent aLSE)
          {
            // Adjusting events are skipped so the button and name update once per selection.
            // Losing the selection disables Yes but keeps the typed name.
            if (!aLSE.getValueIsAdjusting())
              {
                int r = iTable.getSelectedRow();
                boolean b = r >= 0;
                getYesButton().setEnabled(b);
                if (b)
                  iNam.setText(iTable.getTicketNameAt(r));
              }
          }
      }
  }
