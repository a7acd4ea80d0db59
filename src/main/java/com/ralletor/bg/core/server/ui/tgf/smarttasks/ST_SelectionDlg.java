/*
 * Shows a modal dialog where the user picks a task type and a ticket name in either the job folder
 * or the global folder, and turns them into one full ticket name. Callers may prefill it with
 * setJobReference and setTicket. The browse buttons fill the fields from pickers, and the check
 * buttons resolve smart names into the labels below each field. Pressing yes runs constructResult,
 * which validates the input and may load the ticket, and the dialog closes only when that returns
 * a name, which getTicket then hands back. The cached task list of [task name, localized name]
 * pairs is shared by setTicket, both browse actions and the formatter.
 */
package com.ralletor.bg.core.server.ui.tgf.smarttasks;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TButtonClicker;
import com.ralletor.bg.core.server.ui.general.BG_TIconButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TRadioButton;
import com.ralletor.bg.core.server.ui.general.BG_TTableSelectionDialog;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TActions;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketPickDialog;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;

public class ST_SelectionDlg  extends BG_TOptionDialog
{

  static
  {
    // Registers the SmartTasks localization database once, when the class loads, so every
    // Loc.translate call in the constructor and handlers can find its keys.
    Loc.addDatabase("SmartTasks");
  }	
	
  //---------------------------------------------------------------
  /**
   * The result of this select dialog. 
   */
  private String iSelection = null;
  //---------------------------------------------------------------
  /**
   * The radiobutton for job ticket task
   */
  private BG_TRadioButton iJobTicketRadioButton;
  //---------------------------------------------------------------
  /**
   * The radiobutton for global ticket task
   */
  private BG_TRadioButton iGlobalTicketRadioButton;  
  //---------------------------------------------------------------
  /**
   * The textfield in which the task can be entered
   */
  private ST_SmartNameTextField iTaskNameTextField;
  //---------------------------------------------------------------
  /**
   * The textfield in which the ticket can be entered. 
   */
  private ST_SmartNameTextField iTicketNameTextField;
  //---------------------------------------------------------------
  /**
   * The second line of text to display the result of the smartname resolve
   * that was done on the task name
   */
  private BG_TLabel iResolvedTaskName;
  //---------------------------------------------------------------
  /**
   * The second line of text to display the result of the smartname resolve
   * that was done on the ticket name
   */
  private BG_TLabel iResolvedTicketName;
  //---------------------------------------------------------------
  /**
   * The button that will check the task name
   */
  private BG_TButton iCheckTaskNameButton;
  //---------------------------------------------------------------
  /**
   * The tasks and their localized name. The 0'th entry in the string array 
   * is the actual task name, the first entry is it's localized name
   */
  private Vector<String[]> iTasks;
  //---------------------------------------------------------------
  /* (non-Javadoc)
   * jobreference object for task browser
   */  
  private  com.ralletor.bg.core.server.ui.general.BG_TJFRef iJobReference;
  //---------------------------------------------------------------
  /**
   * Creates a select action ticket dialog that will ask for a 
   * ticket given a certain task. It supports both job and 
   * global folders of tickets
   * 
   * @param aParent       the window that can be used as a parent
   *                      to center the dialog on
   * 
   * @param aDialogTitle  the title that will be given to the dialog. 
   */
  public ST_SelectionDlg(Window aParent, String aDialogTitle)
  {
    super(aParent );
    setTitle(aDialogTitle);
    // Modal, so a caller that shows the dialog is expected to read getTicket only after it has
    // been closed through yes or cancel.
    setModal(true);
    // This one reference object is kept for the dialog's lifetime and filled in later by
    // setJobReference, so the check handlers, the ticket picker and constructResult all read the
    // current job through it.
    iJobReference = new com.ralletor.bg.core.server.ui.general.BG_TJFRef();
    iTaskNameTextField = new ST_SmartNameTextField(35);
    JButton button = new JButton(BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button"));
    button.setUI(new BG_TIconButtonUI());
    // A non-focusable browse button leaves keyboard focus in the text field when it is clicked.
    button.setFocusable(false);
    button.addActionListener(new BrowseTaskTypesAction());
    iTaskNameTextField.getTextField().getScrollPane().addButton(button);
    iResolvedTaskName = BG_TLabel.createSmallValueLabel();
    iResolvedTaskName.setText(Loc.translate("SmartTasks.Dialog.AddSN.TaskType.Check.Press"));
    iResolvedTaskName.putClientProperty( "JComponent.sizeVariant", "small" );
    iCheckTaskNameButton = new BG_TButton(Loc.translate("SmartTasks.Dialog.AddSN.TaskType.Check"));
    BG_TParameterBox parameterBox = new BG_TParameterBox();
    parameterBox.add(iResolvedTaskName);
    parameterBox.add(Box.createHorizontalGlue());
    parameterBox.add(iCheckTaskNameButton);
    iJobTicketRadioButton = new BG_TRadioButton();
    JLabel jobTicketLabel = new JLabel();
    jobTicketLabel.setText(Loc.translate("SmartTasks.Dialog.AddSN.TicketName.JobTicket"));
    jobTicketLabel.setIcon(BG_TImageIcon.LoadImageFor("f_jtick"));
    BG_TParameterBox jobTicketBox = new BG_TParameterBox();
    jobTicketBox.add(iJobTicketRadioButton);
    jobTicketBox.add(jobTicketLabel);
    iGlobalTicketRadioButton = new BG_TRadioButton();
    // The global folder is the default, so constructResult builds a global ticket name unless the
    // job radio button is chosen.
    iGlobalTicketRadioButton.setSelected(true);
    JLabel globalTicketLabel = new JLabel();
    globalTicketLabel.setText(Loc.translate("SmartTasks.Dialog.AddSN.TicketName.GlobalTicket"));
    globalTicketLabel.setIcon(BG_TImageIcon.LoadImageFor("f_ticket_global"));
    BG_TParameterBox globalTicketbox = new BG_TParameterBox();
    globalTicketbox.add(iGlobalTicketRadioButton);
    globalTicketbox.add(globalTicketLabel);
    // The group makes the two radio buttons exclusive, so isSelected on the job button alone
    // decides the folder in constructResult.
    ButtonGroup group = new ButtonGroup();
    group.add(iJobTicketRadioButton);
    group.add(iGlobalTicketRadioButton);
    iResolvedTicketName = BG_TLabel.createSmallValueLabel();
    iResolvedTicketName.setText(Loc.translate("SmartTasks.Dialog.AddSN.TicketName.Check.Press"));
    JButton button2 = new JButton(BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button"));
    button2.setUI(new BG_TIconButtonUI());
    button2.setFocusable(false);
    button2.addActionListener(new BrowseTicketAction());
    iTicketNameTextField = new ST_SmartNameTextField(35);
    iTicketNameTextField.getTextField().getScrollPane().addButton(button2);
    BG_TButton checkTicketButton = new BG_TButton(Loc.translate("SmartTasks.Dialog.AddSN.TicketName.Check"));
    BG_TParameterBox checkTicketBox = new BG_TParameterBox();
    checkTicketBox.add(iResolvedTicketName);
    checkTicketBox.add(Box.createHorizontalGlue());
    checkTicketBox.add(checkTicketButton);    
    BG_TParameterGroup pg = new BG_TParameterGroup(true);
    // Wraps the global ticket row with no label and no border, so it sits directly under the
    // labelled job ticket row.
    BG_TParameterContainer jobTicketContainer = new BG_TParameterContainer(pg, globalTicketbox);
    jobTicketContainer.setBorder(BG_TParameterContainer.NO_BORDER);
    BG_TPageBox contentBox = new BG_TPageBox();
    contentBox.add(new BG_TParameterContainer(pg, iTaskNameTextField, new JLabel(Loc.translate("SmartTasks.Dialog.AddSN.TaskType.Label")), 1));
    contentBox.add(new BG_TParameterContainer(pg, parameterBox,null, 1));
    contentBox.add(BG_TParameterSeparator.createGradientSeparator());
    contentBox.add(new BG_TParameterContainer(pg, jobTicketBox, new JLabel(Loc.translate("SmartTasks.Dialog.AddSN.TicketName.Label"))));
    contentBox.add(jobTicketContainer);
    contentBox.add(BG_TParameterSeparator.createGradientSeparator());
    contentBox.add(new BG_TParameterContainer(pg, iTicketNameTextField, new JLabel(Loc.translate("SmartTasks.Dialog.AddSN.TicketName.Edit")), 1));
    contentBox.add(new BG_TParameterContainer(pg, checkTicketBox, null, 1));
    // The check and radio-label listeners are wired once all components exist, because the
    // handlers read the fields and labels built above.
    iCheckTaskNameButton.addActionListener(new CheckTaskTypeActionHandler());
    BG_TButtonClicker.installClicker(iJobTicketRadioButton, jobTicketLabel);
    BG_TButtonClicker.installClicker(iGlobalTicketRadioButton, globalTicketLabel);
    checkTicketButton.addActionListener(new CheckTicketNameActionHandler());
    setContent(contentBox);
    getYesButton().setVisible(true);
    getCancelButton().setVisible(true);
    pack();
    // The packed size becomes the minimum, so the user can enlarge the dialog but never shrink it
    // below its laid-out size.
    setMinimumSize(getSize());
    setLocationRelativeTo(null);
  }
  //---------------------------------------------------------------
  /** 
   *  
   * @return null when no ticket was selected <br>
   *         otherwise the ticket name was selected. 
   */
  public String getTicket()
  {
    // Stays null until yes succeeds, and is reset to null by cancel.
    return iSelection;
  }
  //---------------------------------------------------------------
  /* (non-Javadoc)
   * @see com.ralletor.bg.core.server.ui.general.BG_TOptionDialog#yes()
   */
  public void yes()
  {
    // constructResult shows its own error and returns null on bad input, so super.yes is skipped
    // and the dialog stays open for the user to correct the fields.
    iSelection = constructResult();
    if (iSelection != null)
    {
      super.yes();
    }
  }  
  //---------------------------------------------------------------
  /* (non-Javadoc)
   * @see com.ralletor.bg.core.server.ui.general.BG_TOptionDialog#cancel()
   */
  public void cancel()
  {
    // Cleared so that a cancel after an earlier accepted yes still makes getTicket return null.
    iSelection = null;
    super.cancel();
  }  
  //---------------------------------------------------------------
  /*
   * sets the jobreference used for jobticket browser. 
   */
  public void setJobReference(com.ralletor.bg.core.server.ui.general.BG_TJFRef aJobRef)
  {
	// The given reference is copied into the dialog's own object instead of being stored, and its
	// job id also refreshes the smart-name models of both fields.
	iJobReference.SetRef(aJobRef);
	iTaskNameTextField.setJobId(aJobRef.GetJID());
	iTicketNameTextField.setJobId(aJobRef.GetJID());
  }
  
  //---------------------------------------------------------------
  /* (non-Javadoc)
   * Sets a ticket as a result for this task selection dialog
   * 
   * @param aTicketName
   * 
   */
  public void setTicket(String aTicketName)
  {
    if (aTicketName == null)
    {
      // With no ticket, the fields are left untouched and only the global folder is selected.
      iGlobalTicketRadioButton.doClick();
      return ; 
    }
    String task, ticketname; 
    task = TGFS_TTicket.TaskNameFromTicketName(aTicketName);
    ticketname = TGFS_TTicket.ShortTicketName(aTicketName);
    if (ticketname != null)
    {
      iTicketNameTextField.setText(ticketname);
    }
    if (task != null)
    {
      // Maps the ticket's task name back to its localized name by matching index 0
      // case-insensitively, for example a ticket task "print" with a cached pair {"Print", "Print
      // localized"} puts "Print localized" in the field, while an unknown task is shown as it
      // stands.
      Vector tasks = getTasks();
      String[] t = null;
      for (int i = 0; i < tasks.size(); i++)
      {
        String names[] = (String[]) tasks.get(i);
        if (names[0].equalsIgnoreCase(task))
        {
          t = names;
          break;
        }
      }
      if (t != null)
      {
        iTaskNameTextField.setText(t[1]);
      }
      else
      {
        iTaskNameTextField.setText(task);
      }      
    }
    String jobFolder = TGFS_TTicket.JobFolderFromTicketName(aTicketName);
    if (jobFolder != null)
    {
      // doClick selects the radio button through its group just as a user click would, so the
      // other button is deselected.
      iJobTicketRadioButton.doClick();
    }
    else
    {
      iGlobalTicketRadioButton.doClick();
    }
    
  }
  //---------------------------------------------------------------
  /*
   * Constructs the result of the dialog
   * Before this, a check is done on the names of the tasks and ticket
   * 
   * @return the String result
   */
  private String constructResult()
  {
    String result = null;

    String task = iTaskNameTextField.getText();   
    // The map keys are localized names, so a task picked from the browse dialog is turned back
    // into its real task name here, while text not found as a key, such as a smart name, is used
    // exactly as typed.
    Hashtable localizedActions = ST_TicketTableModel.getLocalizedActions();  
    if (localizedActions.containsKey(task))
    {
      task = (String) localizedActions.get(task);
    }
    String ticket = iTicketNameTextField.getText(); 
    // An empty task or ticket field shows the same selection error and yields no result.
    if ((task == null) || (task.length() == 0))
    {
      Msg.error( this, Loc.translate("SmartTasks.Dialog.AddSN.Msg.Error.Select"));
      return null;
    }
    if ((ticket == null) || (ticket.length() == 0))
    {
      Msg.error( this, Loc.translate("SmartTasks.Dialog.AddSN.Msg.Error.Select"));
      return null;
    }
    String jobFolder = null;
    if (iJobTicketRadioButton.isSelected())
    {
      // The job folder comes from the job reference only when the job radio button is selected;
      // otherwise it stays null and MakeFullTicketName receives no folder.
      jobFolder = iJobReference.GetJID();
    }
    String fullName = TGFS_TTicket.MakeFullTicketName(jobFolder, task, ticket);
    // Only names that IsFullyResolved accepts are checked by loading the ticket, and any exception
    // from that load becomes a ticket error with no result; other names are returned unchecked.
    if (T_TName.IsFullyResolved(fullName))
    {
      try
      {
        TGFS_TTicket.LoadTicket(fullName);
      }
      catch (Exception e)
      {
        Msg.error( this, Loc.translate("SmartTasks.Dialog.AddSN.Msg.Error.Ticket"));
        return null;        
      }
    }
    result = fullName;
    return result;
  }
  //---------------------------------------------------------------
  /* (non-Javadoc)
   * For each task returns a string array where the 0'position specifies
   * the actual task name and 1'position specifies the localized task name. 
   */
  private Vector<String[]> getTasks()
  {
    // Built once per dialog from the statically cached localized-actions map, so later calls reuse
    // the same sorted vector.
    if (iTasks == null)
    {
      Hashtable localizedActions = ST_TicketTableModel.getLocalizedActions();
      iTasks = new Vector<String[]> ();
      Set keys = localizedActions.keySet();
      String[] tmp;
      for (Object o : keys)
      {
        String task = (String) o;
        tmp = new String[2]; 
        // The key is the localized name and the value the task name, so index 0 holds the task
        // name and index 1 the localized name.
        tmp[0] = (String) localizedActions.get(task);
        tmp[1] = task;
        iTasks.add(tmp);
      }
      // Sorted by localized name ignoring case, which is the order the task browse dialog shows.
      Collections.sort(iTasks, new TaskComparator());
    }
    return iTasks;
  }
  //---------------------------------------------------------------
  private class CheckTaskTypeActionHandler implements ActionListener
  {
    /*
     * (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent aArg0)
    {
      String str = Loc.translate("SmartTasks.Dialog.AddSN.TaskType.Check.Resolved");
      // Smart names are gathered anew from the config server and the current job on every click,
      // so the label reflects the job set most recently through setJobReference.
      T_TName smartNames = ST_TicketTableModel.getSmartNames(iJobReference.GetJID());
      str += " " + smartNames.Resolve( iTaskNameTextField.getText());
      // The label shows the translated prefix, a space and the resolved field text, replacing the
      // earlier prompt text.
      iResolvedTaskName.setText(str);
    }
  }
  //---------------------------------------------------------------
  private class CheckTicketNameActionHandler implements ActionListener
  {
    /*
     * (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent aArg0)
    {
      String str = Loc.translate("SmartTasks.Dialog.AddSN.TicketName.Check.Resolved");
      T_TName smartNames = ST_TicketTableModel.getSmartNames(iJobReference.GetJID());
      str += " " + smartNames.Resolve( iTicketNameTextField.getText());
      iResolvedTicketName.setText(str);
    }
  }
  //---------------------------------------------------------------
  private class BrowseTicketAction extends AbstractAction
  {
    /*
     * (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent aArg0)
    {
      Vector actions = new Vector(40);
      // All known actions are collected and passed to the ticket picker together with the job
      // reference.
      TGFS_TActions.FillWithAllActions(actions);

      String ref = TGFS_TTicketPickDialog.PickTicket
            (ST_SelectionDlg.this, Loc.translate(""), iJobReference,
              null, actions);
      // A null result from the picker leaves every field as it was.
      if (ref != null)
      {
        String task, ticketname, jobfolder;
        task = TGFS_TTicket.TaskNameFromTicketName(ref);
        ticketname = TGFS_TTicket.ShortTicketName(ref);
        jobfolder = TGFS_TTicket.JobFolderFromTicketName(ref);
        Vector tasks = getTasks();
        String[] t = null;
        for (int i = 0; i < tasks.size(); i++)
        {
          String names[] = (String[]) tasks.get(i);
          // Same mapping as in setTicket: the picked ticket's task name is matched against index 0
          // and the localized name is shown when found.
          if (names[0].equalsIgnoreCase(task))
          {
            t = names;
            break;
          }
        }
        if (t != null)
        {
          iTaskNameTextField.setText(t[1]);
        }
        else
        {
          iTaskNameTextField.setText(task);
        }        
        // The radio choice follows the picked ticket: one with a job folder selects the job
        // folder, any other selects the global folder.
        if (jobfolder != null)
        {
          iJobTicketRadioButton.doClick();
        }
        else
        {
          iGlobalTicketRadioButton.doClick();
        }        
        iTicketNameTextField.setText(ticketname);
        // Focus moves to the ticket field so the user can edit the picked name at once.
        iTicketNameTextField.requestFocusInWindow();
      }
    }
  }
  //---------------------------------------------------------------
  private class BrowseTaskTypesAction extends AbstractAction
  {
    /*
     * (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent aArg0)
    {
      Vector tasks = getTasks();
      String[] selected = null;
      String task = iTaskNameTextField.getText();
      for (Object o : tasks)
      {
        String[] values = (String[]) o;
        // Preselects the pair whose localized name equals the current field text ignoring case,
        // since the field shows localized names.
        if (values[1].equalsIgnoreCase(task))
        {
          selected = values;
          break;
        }
      }
      BG_TTableSelectionDialog dlg = new BG_TTableSelectionDialog(
        ST_SelectionDlg.this, 
        Loc.translate("SmartTasks.Dialog.Browse.TaskType.Column"), //$NON-NLS-1$
        new TaskTypeFormatter());
      dlg.setTitle(Loc.translate("SmartTasks.Dialog.Browse.TaskType.Title")); //$NON-NLS-1$
      dlg.setMessage(Loc.translate("SmartTasks.Dialog.Browse.TaskType.Message.Select")); //$NON-NLS-1$        
      // The table receives the sorted [task name, localized name] pairs, and TaskTypeFormatter
      // decides what each row displays.
      dlg.setValues(tasks);
      dlg.setSelectedValues(Collections.singletonList(selected));
      dlg.pack();
      dlg.setLocationRelativeTo(null);
      dlg.setVisible(true);
      List selectedValues = dlg.getSelectedValues();
      // Only a single selected row updates the field; the localized name is written, and
      // constructResult maps it back to the task name.
      if ((selectedValues != null) && (selectedValues.size() == 1))
      {
        String[] values = (String[]) selectedValues.get(0);
        iTaskNameTextField.setText(values[1]);
        iTaskNameTextField.requestFocusInWindow();
      }        
    }
  }
  //------------------------------------------------------------------------------  
  private class TaskTypeFormatter implements BG_IFormatter<String[]> 
  { 
    public String getString( String[] aTaskValues)
    {
      // Displays the localized name, which is index 1 of each cached pair.
      return aTaskValues[1];
    }
  }
  //---------------------------------------------------------------
  private class TaskComparator implements Comparator<String[]>
  {
    /**
     * {@inheritDoc}
     */
    public int compare(String[] aValues1, String[] aValues2)
    {
      // Compares localized names ignoring case, so, for example, "alpha" sorts before "Beta".
      return aValues1[1].compareToIgnoreCase(aValues2[1]);
    }
  }
  
}
