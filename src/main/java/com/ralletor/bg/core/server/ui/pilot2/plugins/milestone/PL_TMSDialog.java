/*
 * Lets a user create or edit a milestone in a modal dialog, and the static entry point writes an
 * edited milestone back through the milestone proxy. The form holds a name combo filled from the
 * server's milestone definitions, a description, a due date, an optional reminder, a responsible
 * user and, only when editing, a confirm checkbox. Each showDialog overload fills the form and
 * blocks while the modal dialog is visible. yes validates the form and copies the fields into the
 * milestone wrapper, while cancel clears the wrapper, so getMilestone afterwards returns either
 * the result or null.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.milestone;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TProxy;
import com.ralletor.bg.core.server.elm.ms.MS_TWrapper;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.DateSelector.DateSelectorPanel;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TTextAreaScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TUserComboBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TReminder;
import com.ralletor.bg.core.server.ui.statusdef.SD_TComboBox;
import com.ralletor.bg.core.server.ui.statusdef.SD_TOverviewDlg;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JTextArea;

public class PL_TMSDialog extends BG_TOptionDialog
{
  /**
   * The wrapper being edited. It is null for a new milestone until yes creates one, and cancel
   * resets it to null.
   */
  private MS_TWrapper iMilestoneWrapper;
  private SD_TComboBox iMilestone;
  private DateSelectorPanel iDueDate;
  private BG_TUserComboBox iResponsible;
  private PL_TReminder iReminder;
  private BG_TCheckBox iUseReminder;
  /**
   * Exists only when the dialog was built for editing, so every use checks it for null.
   */
  private BG_TCheckBox iConfirm;
  private JTextArea iDescription;
  private ActionHandler iActionHandler;
  private PL_TProxyProvider iProxyProvider;

  private class ActionHandler implements ActionListener
  {
    public void actionPerformed(ActionEvent pAE)
    {
      // Only the name button sends this command.
      if (pAE.getActionCommand().equals("MilestoneName"))
      {
        // In case of PilotPlus a milestone definition could be modified
        // We call the user selection dialog to have a possible update of
        // the names
        SD_TOverviewDlg dlg = new SD_TOverviewDlg(PL_TMSDialog.this, true, getMSProxy(), getEBListener());
        dlg.setUsage((short) 1);
        if (!BG_TPerm.FlexInfo("BSProducts"))
          dlg.noBSProductsLic();
        // The current choice is remembered so it can be selected again once the combo is reloaded,
        // because definitions may have changed in the overview dialog.
        String temp = iMilestone.getSelectedName();
        if(temp != null)
          dlg.setSelectedValue(temp);

        // The names are reloaded only after this call returns.
        dlg.setVisible(true);

        // Now we try to use again the names previously selected

        try
        {
          // If the reload throws, the exception is only printed and the combo keeps its previous
          // names.
          refreshCBName();
          if(temp != null) iMilestone.setSelectedName(temp);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }

      }
    }
  }

  public static void showDialog(Frame pParent, String pName, PL_TProxyProvider pProxyProvider)
  {
    // The busy indicator stays on for the whole call. No dialog is shown when pName is null or the
    // milestone cannot be read, but the indicator is still switched off at the end.
    BGUtilities.setGlobalBusyOn(pParent);
    if(pName != null)
    {
      // Edition
      MS_TProxy proxy = pProxyProvider.getMilestoneProxy();
      MS_TWrapper ms = null;
      try
      {
        ms = proxy.GetMilestone(pName);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      if(ms != null)
      {
        MS_TNameWrapper msDef = null;
        try
        {
          msDef = proxy.getMilestoneDefinition(ms.getName());
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
        // Falls back to the milestone's raw name when the definition lookup fails or returns null,
        // so the title is always filled.
        String title = "";
        if(msDef != null)
        {
          title = Loc.translate("ms.title.editms", msDef.getDisplayName());
        }
        else
        {
          title = Loc.translate("ms.title.editms", ms.getName());
        }

        // Built in editing mode, with the confirm box enabled only if the milestone can be
        // confirmed.
        PL_TMSDialog msDialog = new PL_TMSDialog(pParent, title, true, ms.CanBeConfirmed(), pProxyProvider);
        msDialog.showDialog(ms);
        // Null here means the user cancelled, so nothing is sent to the server. Otherwise this is
        // the same wrapper that was passed in, changed by yes.
        ms = msDialog.getMilestone();
        if (ms != null)
        {
          try
          {
            proxy.UpdateMilestone(ms);
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
            // Update failures are shown to the user with the milestone name and the exception
            // text.
            Msg.error(pParent, Loc.translate("ms.err.UPDATE_MS", ms.getName(),ex.toString()), ex);
          }
        }
      }
    }
    BGUtilities.setGlobalBusyOff(pParent);
  }

  public PL_TMSDialog(Window pOwner, String pTitle, PL_TProxyProvider pProxyProvider)
  {
    this(pOwner, pTitle, false, false, pProxyProvider);
  }

  public PL_TMSDialog(Window pOwner, String pTitle, boolean pEditing, boolean pCanBeConfirmed, PL_TProxyProvider pProxyProvider)
  {
    super(pOwner, pTitle);
    iProxyProvider = pProxyProvider;
    setModal(true);
    iActionHandler = new ActionHandler();
    build(pEditing, pCanBeConfirmed);
    pack();
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setLocationRelativeTo(null);
  }

  /**
   * Prepares the form for a new milestone. Clearing the wrapper makes yes create a fresh one, and
   * the responsible user defaults to the current user. If the names cannot be loaded, the dialog
   * is not shown.
   */
  public void showDialog()
  {
    iMilestoneWrapper = null;
    iResponsible.setSelectedItem(UserInfo.Who());
    try
    {
      refreshCBName();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return;
    }
    setVisible(true);
  }

  public void showDialog(MS_TWrapper pMilestoneWrapper)
  {
    // The passed wrapper itself is edited, so the caller sees the changes made by yes on its own
    // object.
    iMilestoneWrapper = pMilestoneWrapper;
    try
    {
      refreshCBName();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return;
    }
    iMilestone.setSelectedName(pMilestoneWrapper.getName());
    iDueDate.setDate(pMilestoneWrapper.getDueDate());
    iDescription.setText(pMilestoneWrapper.getDescription());

    if (iConfirm != null)
    {
      iConfirm.setSelected(pMilestoneWrapper.isConfirmed());
    }

    // When there is no reminder date, the reminder panel is seeded with the due date and left
    // disabled. The reminder checkbox is not changed here.
    Date reminder = pMilestoneWrapper.getReminderDate();
    if (reminder != null)
    {
      iUseReminder.setSelected(true);
      iReminder.setEnabled(true);
      iReminder.SetReminderDate(reminder, pMilestoneWrapper.getDueDate());
    }
    else
    {
      iReminder.SetReminderDate(pMilestoneWrapper.getDueDate(), pMilestoneWrapper.getDueDate());
      iReminder.setEnabled(false);
    }
    // A milestone with no owner clears the responsible selection.
    BG_TUserInfo who = pMilestoneWrapper.getOwner();
    if (who != null)
      iResponsible.setSelectedItem(who);
    else
      iResponsible.setSelectedItem(null);
    setVisible(true);
  }

  public MS_TWrapper getMilestone()
  {
    return iMilestoneWrapper;
  }

  /**
   * @see com.ralletor.bg.core.server.ui.general.BG_TOptionDialog#yes()
   */
  public void yes()
  {
    // Checks run in order: name, due date, reminder. The first failure shows an error and returns
    // before super.yes, without touching the wrapper.
    String name = iMilestone.getSelectedName();
    if (name == null || name.equals(""))
    {
      Msg.error(this, Loc.translate("ms.err.givename"));
      return;
    }

    Date dueDate = null;
    try
    {
      dueDate = iDueDate.getDate();
      if (dueDate == null)
      {
        Msg.error(this, Loc.translate("ms.err.duedate"));
        return;
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      Msg.error(this, Loc.translate("ms.err.duedateerr", ex.getMessage()), ex);
      return;
    }

    Date remDate = null;
    if (iUseReminder.isSelected())
    {
      try
      {
        // The reminder is read relative to the due date, and only when its checkbox is ticked.
        // Otherwise remDate stays null, and any stored reminder is removed below.
        remDate = iReminder.GetReminderDate(dueDate);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        Msg.error(getContentPane(), Loc.translate("ms.err.novalidreminder"), ex);
        return;
      }
    }

    BG_TUserInfo responsible = (BG_TUserInfo) iResponsible.getSelectedItem();

    // A reminder with no responsible user only produces a warning, and saving continues.
    if (remDate != null && responsible == null)
    {
      Msg.warning(getContentPane(), Loc.translate("ms.warn.noowner"));
    }

    if (iMilestoneWrapper == null)
      iMilestoneWrapper = new MS_TWrapper();

    // Each field below is written only when it differs from the stored value, so unchanged fields
    // never go through their setters.
    if (!name.equals(iMilestoneWrapper.getName()))
      iMilestoneWrapper.setName(name);

    String desc = iDescription.getText();
    if (desc != null)
    {
      if (!desc.equals(iMilestoneWrapper.getDescription()))
      {
        iMilestoneWrapper.setDescription(desc);
      }
    }
    else
    {
      if (iMilestoneWrapper.getDescription() != null)
        iMilestoneWrapper.setDescription(null);
    }
    if (!dueDate.equals(iMilestoneWrapper.getDueDate()))
      iMilestoneWrapper.setDueDate(dueDate);

    // A changed reminder date also sets the reminder state to 0. Removing an existing reminder
    // sets it to 2. An unchanged date keeps the current state.
    Date previous = iMilestoneWrapper.getReminderDate();
    if (remDate != null)
    {
      if (!remDate.equals(previous))
      {
        iMilestoneWrapper.setReminderDate(remDate);
        iMilestoneWrapper.setReminderState((short) 0);
      }
    }
    else
    {
      if (iMilestoneWrapper.getReminderDate() != null)
      {
        iMilestoneWrapper.setReminderDate(null);
        iMilestoneWrapper.setReminderState((short) 2);
      }
    }

    // A null responsible leaves the stored owner as it was, so the owner cannot be cleared from
    // this dialog.
    if (responsible != null && !responsible.equals(iMilestoneWrapper.getOwner()))
    {
      iMilestoneWrapper.setOwner(responsible);
    }

    if (iConfirm != null)
    {
      boolean confirmed = iConfirm.isSelected();
      // The state is written only when the checkbox differs from the confirmed flag: 2 when it is
      // now ticked, 0 when it is unticked.
      if(iMilestoneWrapper.isConfirmed() != confirmed)
      {
        iMilestoneWrapper.setState(confirmed? (short) 2: (short) 0);
      }
    }
    super.yes();
  }

  /**
   * @see com.ralletor.bg.core.server.ui.general.BG_TOptionDialog#cancel()
   */
  public void cancel()
  {
    // Callers tell a cancel from a save by this, because getMilestone then returns null.
    iMilestoneWrapper = null;
    super.cancel();
  }

  /**
   * Gets the MS Proxy instance from the proxy provider.
   */
  private MS_TProxy getMSProxy()
  {
    return iProxyProvider.getMilestoneProxy();
  }

  /**
   * Retrieves the pointer to the local instance of the ebListener.
   */
  private BG_TEBListener getEBListener()
  {
    // After printing the exception, returns null when the listener cannot be obtained, and the
    // overview dialog then receives null.
    try
    {
      return BG_TEBListener.GetInstance();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Retrieves the list of milestone name and updates the combo box
   */
  private void refreshCBName() throws Exception
  {
    // Replaces the combo's definitions with the ones fetched from the server, and lets any failure
    // propagate to the caller.
    MS_TNameWrapper[] names = getMSProxy().GetMilestoneDefinitions(
                    (short) 1);
    iMilestone.setDefinitions(names);
  }

  private void build(boolean pEditing, boolean pCanBeConfirmed)
  {
    iUseReminder = new BG_TCheckBox(Loc.translate("ms.lab.reminder"));
    // The confirm box is created only for editing, and enabled only when the milestone can be
    // confirmed.
    if (pEditing)
    {
      iConfirm = new BG_TCheckBox(Loc.translate("ms.lab.confirm"));
      iConfirm.setEnabled(pCanBeConfirmed);
    }

    iMilestone = new SD_TComboBox(new MS_TNameWrapper[0]);
    BG_TButton bMilestone = new BG_TButton(Loc.translate("ms.but.msname"));
    bMilestone.setActionCommand("MilestoneName");
    bMilestone.addActionListener(iActionHandler);
    iDescription = new javax.swing.JTextArea(3, 30);
    iDescription.setWrapStyleWord(true);
    iDescription.setLineWrap(true);

    iDueDate = new DateSelectorPanel();
    iDueDate.setDate(null);
    iResponsible = new BG_TUserComboBox();

    iReminder = new PL_TReminder();
    // The reminder panel starts disabled, matching its unticked checkbox.
    iReminder.setEnabled(false);

    BG_TParameterGroup pGroup = new BG_TParameterGroup(true);

    BG_TLineBox milestoneLB = new BG_TLineBox();
    milestoneLB.add(iMilestone, "None");
    milestoneLB.add(Box.createHorizontalGlue(), "Horizontal");
    milestoneLB.add(bMilestone, "None");

    BG_TPageBox pPageBox = new BG_TPageBox();
    pPageBox.add(
                    new BG_TParameterContainer(pGroup, milestoneLB, new JLabel(Loc.translate("ms.lab.name")),
                                    1));

    pPageBox.add(
                    new BG_TParameterContainer(pGroup, new BG_TTextAreaScrollPane(iDescription),
                                    new JLabel(Loc.translate("ms.lab.descr")), 1));

    pPageBox.add(
                    new BG_TParameterContainer(pGroup, iDueDate, new JLabel(Loc.translate("ms.lab.duedate")),
                                    1));

    pPageBox.add(new BG_TParameterContainer(pGroup, iReminder, iUseReminder));

    pPageBox.add(
                    new BG_TParameterContainer(pGroup, iResponsible, new JLabel(Loc.translate("ms.lab.owner")),
                                    1));
    if (iConfirm != null)
    {
      pPageBox.add(new BG_TParameterContainer(pGroup, iConfirm));
    }
    setContent(pPageBox);

    getYesButton().setVisible(true);
    getCancelButton().setVisible(true);

    // Keeps the reminder panel enabled exactly while its checkbox is ticked.
    iUseReminder.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (iUseReminder.isSelected())
        {
          iReminder.setEnabled(true);
        }
        else
        {
          iReminder.setEnabled(false);
        }
      }
    });
    pack();
    // The packed size becomes the minimum size, so the form cannot be shrunk below its layout.
    setMinimumSize(getSize());
  }
}
