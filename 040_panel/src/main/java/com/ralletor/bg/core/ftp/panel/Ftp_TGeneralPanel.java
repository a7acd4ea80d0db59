/*
 * Shows and edits the named FTP sessions held in an Ftp_TOptionsModel, with a list of session
 * names, new, edit and remove buttons beside it, and a details grid below. Each list entry is also
 * a key in the model's options table, whose value is a Hashtable of session settings such as HOST,
 * USERNAME and DIR, so the create, update and delete paths change both together. update() rebuilds
 * the list from the model. Selecting a row fires ListListener, which fills the details through
 * RefreshFields, and the button handler opens one shared session dialog. launch() and the delete
 * path set the model's iOKToLaunch flag, which the model checks before launching.
 */
package com.ralletor.bg.core.ftp.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TLabel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TListCellRenderer;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class Ftp_TGeneralPanel extends JPanel
{
  //====================================================================================
  // Constant Static Data
  //====================================================================================
  static { Loc.addDatabase("ftp"); }  

  
  //====================================================================================
  // Instance Data
  //====================================================================================

  private AL iAL;
  
  /**
   * Session names shown in the list; each name is a key into iModel's options, so every add or
   * removal here must be matched in the model.
   */
  private DefaultListModel iData;
	private JList iDataList;
  
  // Labels (static)
  private JLabel iLHost     = new JLabel(Loc.translate("ftp.label.host"));
  /**
   * Captions for column 0 of the details grid; each sits on the same row as the value label for
   * that topic in column 1.
   */
  private JLabel iLUserName = new JLabel(Loc.translate("ftp.label.username"));
  private JLabel iLDirectory = new JLabel(Loc.translate("ftp.label.directory"));
  private JLabel iLLocations = new JLabel(Loc.translate("ftp.label.locations"));

  private JLabel iLFileExists   = new JLabel(Loc.translate("ftp.label.fileexists"));
  private JLabel iLFileTransfer = new JLabel(Loc.translate("ftp.label.filetransfer"));

  private JLabel iLTransferMode = new JLabel(Loc.translate("ftp.label.transfermode"));
  private JLabel iLTimeout = new JLabel(Loc.translate("ftp.label.timeout"));
  
  // Labels (dynamic)
  private JLabel iLTHost     = new JLabel();
  /**
   * Value labels bound to iSNModel1 in the constructor; the host, file and timeout values use
   * plain JLabels instead.
   */
  private SN_TLabel iLTUserName = new SN_TLabel();
  private SN_TLabel iLTDirectory = new SN_TLabel();

  private JLabel iLTFileExists   = new JLabel();
  private JLabel iLTFileTransfer = new JLabel();

  private JLabel iLTTransferMode = new JLabel();
  private JLabel iLTTimeout = new JLabel();
  
  // SN Model
  FTP_TSNModel iSNModel1;
   
  // Buttons
  private JButton iBNew;
  private JButton iBRemove;
  private JButton iBEdit;
    
  // other data
  private Ftp_TOptionsModel iModel;
  /**
   * Built on the first new or modify action and reused for every later one.
   */
  private FTP_TSessionDlg iSessionDlg;
  
  // Listener
  ListListener iLListener = new ListListener();
  
  /**
   * Id taken from the model's job folder by update(), or null when there is no folder; it goes to
   * iSNModel1 and to the session dialog when that dialog is first built.
   */
  String iJID;
  
  //====================================================================================
  // Public Interface
  //====================================================================================

  public Ftp_TGeneralPanel (Ftp_TOptionsModel inModel) throws Exception
  {
    iModel = inModel;
    
    // SN MODEL
    iSNModel1 = new FTP_TSNModel();
    // One SN model feeds both these labels and the list renderer, so refreshing it with iJID in
    // update() affects all three.
    iLTUserName.SetModel(iSNModel1);
    iLTDirectory.SetModel(iSNModel1);

    // labels arranged using GridBag layout.

    // session list as Jlist
    iData = new DefaultListModel();

    iDataList = new JList(iData); 
	  // The prototype string fixes cell width and height from one sample instead of measuring each
	  // entry, so the list keeps a usable width even while empty.
	  iDataList.setPrototypeCellValue("a pretty very loooong user on a pretty very loooong computer");
	  iDataList.addListSelectionListener(iLListener);
    iDataList.setCellRenderer(new SN_TListCellRenderer(iSNModel1));
	  JScrollPane SPDataList = new JScrollPane(iDataList);

  	  //buttons
	  iAL = new AL();
    iBNew = new JButton(Loc.translate("ftp.button.new"));
	  // These action commands are the strings AL switches on; renaming one here needs the same
	  // change there.
	  iBNew.setActionCommand("new");
	  iBNew.addActionListener(iAL);
    iBRemove = new JButton(Loc.translate("ftp.button.remove"));
    iBRemove.setActionCommand("delete");
	  iBRemove.addActionListener(iAL);
	  iBEdit = new JButton(Loc.translate("ftp.button.edit"));
	  iBEdit.setActionCommand("modify");
	  iBEdit.addActionListener(iAL);

      JPanel PButtons = new JPanel(new GridLayout(3, 1, 5, 5));
      PButtons.add(iBNew);
      PButtons.add(iBEdit);
      PButtons.add(iBRemove);

    // location details
    JPanel PLocation = new JPanel();
      PLocation.setLayout(new GridBagLayout());
      PLocation.setBorder(new TitledBorder(Loc.translate("ftp.border.locationdetails")));
	  GridBagConstraints cons = new GridBagConstraints();
      cons.insets = new Insets(2, 5, 2, 5);
		cons.gridx = 0; cons.gridy = 0;
		// Captions go in column 0 at natural size on rows 0 to 6; the second pass puts the values
		// in column 1 on the same rows, so both add sequences must stay in the same order.
		cons.anchor = cons.NORTHWEST; cons.fill = cons.NONE;
      PLocation.add(iLHost, cons);
        cons.gridy++;
        PLocation.add(iLUserName, cons);
        cons.gridy++;
        PLocation.add(iLDirectory, cons);
        cons.gridy++;
        PLocation.add(iLFileTransfer, cons);
        cons.gridy++;
        PLocation.add(iLFileExists, cons);
        cons.gridy++;
        PLocation.add(iLTransferMode, cons);
        cons.gridy++;
        PLocation.add(iLTimeout, cons);
        
      // The value column takes all extra width and stretches horizontally.
      cons.gridy = 0; cons.gridx = 1;
      cons.fill = cons.HORIZONTAL; cons.weightx = 1;
      PLocation.add(iLTHost, cons);
        cons.gridy++;
        PLocation.add(iLTUserName, cons);
        cons.gridy++;
        PLocation.add(iLTDirectory, cons);
        cons.gridy++;
        PLocation.add(iLTFileTransfer, cons);
        cons.gridy++;
        PLocation.add(iLTFileExists, cons);
        cons.gridy++;
        PLocation.add(iLTTransferMode, cons);
        cons.gridy++;
        PLocation.add(iLTTimeout, cons);
    
  // Outer grid: row 0 holds the locations caption, row 1 the list with the button column beside
  // it, row 2 the details panel. Only the list has weighty, so it alone grows vertically.
  setLayout(new GridBagLayout());
  GridBagConstraints cons1 = new GridBagConstraints();
  
    cons1.insets = new Insets(2, 5, 2, 5);
    cons1.gridx = 0; cons1.gridy = 0; 
    cons1.weightx = 1; cons1.weighty = 0;
    cons1.fill = cons1.HORIZONTAL;
    cons1.anchor = cons1.NORTHWEST;
  	add(iLLocations, cons1);

    cons1.gridy = 1; 
    cons1.weightx = cons1.weighty = 1;
    cons1.fill = cons1.BOTH;
    add(SPDataList, cons1);

    // gridy stays 1, so the buttons sit to the right of the list at their natural size.
    cons1.gridx = 1; cons1.weightx = 0; cons1.weighty = 0;
    cons1.fill = cons1.NONE;
    add(PButtons, cons1);
   
    // gridwidth 2 lets the details panel span under both the list and the buttons.
    cons1.gridx = 0; cons1.gridy = 2; cons1.gridwidth = 2; 
    cons1.weightx = 1; cons1.fill = cons1.HORIZONTAL;
    add(PLocation, cons1);
  }
  
  public void print() { iModel.print(); }

  //Session Operations
  private void CreateSession(Hashtable session)
  {
    // The display name is the host followed by the user in parentheses: HOST "h" and USERNAME "u"
    // give "h (u)", and that name becomes the option key.
    String host = (String)session.get("HOST");
   	String name = (String)session.get("USERNAME");
    StringBuffer buf = new StringBuffer(host);
    buf.append(" (");
    buf.append(name);
    buf.append(")");
    String sessionName = buf.toString();
    
    // On a name clash, a return of 1 from Msg.yesno keeps both entries by adding a numeric suffix;
    // any other answer replaces the existing entry in both the list and the model.
    if (iData.contains(sessionName))
    {
      int choice = Msg.yesno(this, Loc.translate("ftp.msg.SESSIONEXISTS", buf));
        
     if (choice == 1)
      {
        // Each try rebuilds from the base name, so suffixes do not pile up: with "h (u)" and "h
        // (u) (1)" taken, the loop tries "h (u) (1)" and then settles on "h (u) (2)".
        int counter = 1;
        while (iData.contains(buf.toString()))
        {
          buf = new StringBuffer(sessionName);
          buf.append(" (");
          buf.append(counter++);
          buf.append(")");
        }
        sessionName = buf.toString();
      }
      else
      {
        iData.removeElement(sessionName);
        iModel.removeOption(sessionName);
      }
    }
    // Selecting the new row fires ListListener, which shows its details; the flag is set because
    // the list now holds at least one session.
    iData.addElement(sessionName);
    iModel.setOption(sessionName, session);
    iModel.iOKToLaunch = true;
    int index = iData.indexOf(sessionName);
    iDataList.setSelectedIndex(index);
  }
  
  private void UpdateSession(String orgSessionName, Hashtable session)
  {
    String host = (String)session.get("HOST");
   	String name = (String)session.get("USERNAME");
    StringBuffer buf = new StringBuffer(host);
    buf.append(" (");
    buf.append(name);
    buf.append(")");
    String sessionName = buf.toString();
    
    // The old name is kept when it still begins with the new base name, so an edited "h (u) (1)"
    // with unchanged host and user keeps its name and row. Otherwise the old entry is dropped and
    // the new name goes through the same clash handling as in CreateSession.
    if (!orgSessionName.startsWith(sessionName))
    {
      iData.removeElement(orgSessionName);
      iModel.removeOption(orgSessionName);
   
      if (iData.contains(sessionName))
       {
      
      int choice = Msg.yesno(this, Loc.translate("ftp.msg.SESSIONEXISTS", buf));
        
     if (choice == 1)
      {
        int counter = 1;
        while (iData.contains(buf.toString()))
        {
          buf = new StringBuffer(sessionName);
          buf.append(" (");
          buf.append(counter++);
          buf.append(")");
        }
        sessionName = buf.toString();
      }
      else
      {
        iData.removeElement(sessionName);
        iModel.removeOption(sessionName);
      }

      }
      // A renamed entry goes to the end of the list.
      iData.addElement(sessionName);
    }
    else
      sessionName = orgSessionName;
    // The settings are stored under the final name in both branches, replacing any earlier table
    // for that key.
    iModel.setOption(sessionName, session);
    iModel.iOKToLaunch = true;
    int index = iData.indexOf(sessionName);
    iDataList.setSelectedIndex(index);
    // Called directly because selecting a row that is already selected may fire no selection
    // event, even though its details have changed.
    RefreshFields(index);
  }
  
  private void ClearFields()
  {
    try{
      // Selecting row 0 fires ListListener, which refreshes the details from that row; with no
      // rows the details are blanked directly.
      if (!iData.isEmpty())
      {
        iDataList.setSelectedIndex(0);
        iDataList.setSelectionInterval(0,0);
      }
      else
        ClearSelection();
    }catch (Exception ex){ex.printStackTrace();}
  }
  
  private void ClearSelection()
  {
    iLTHost.setText("");
    iLTUserName.setText("");
    iLTDirectory.setText("");
  
    iLTFileTransfer.setText("");
    iLTFileExists.setText("");

    iLTTransferMode.setText("");
    iLTTimeout.setText("");
  
    // With nothing selected, only the new button stays enabled.
    iBNew.setEnabled(true);
    iBRemove.setEnabled(false);
    iBEdit.setEnabled(false);
  }
  
  private void RefreshFields(int index)
	{	
    // A name with no table in the model sends control to ClearFields, which falls back to row 0 or
    // blanks the details.
    String name = (String)iData.getElementAt(index);
    Hashtable session = (Hashtable)iModel.getOption(name);
    if (session != null)
    {
      iLTHost.setText(session.get("HOST").toString());
      iLTUserName.setText(session.get("USERNAME").toString());
      iLTDirectory.setText(session.get("DIR").toString());
  
      // TYPE "A" shows the ascii caption and any other value shows the binary one. MODE "ACTIVE"
      // shows active, and anything else, including a missing MODE, shows passive.
      iLTFileTransfer.setText(session.get("TYPE").equals("A") ? 
        Loc.translate("ftp.caption.ascii") :
        Loc.translate("ftp.caption.binary"));
      boolean isActive = "ACTIVE".equals(session.get("MODE"));
      String transferMode = Loc.translate("ftp.caption."+(isActive?"active":"passive"));
      // The secure caption is appended only when SECURE holds Boolean.TRUE.
      if (Boolean.TRUE.equals(session.get("SECURE")))
        transferMode += " / " + Loc.translate("ftp.cap.sec"); 
      iLTTransferMode.setText(transferMode);
      
      String iStore = (String) session.get("STORE");
        // Only the four store codes SW, S, SU and E set this label.
        if (iStore.equals("SW"))
          iLTFileExists.setText(Loc.translate("ftp.caption.overwriteandwarn"));
        else if (iStore.equals("S"))
          iLTFileExists.setText(Loc.translate("ftp.caption.overwrite"));
        else if (iStore.equals("SU"))
          iLTFileExists.setText(Loc.translate("ftp.caption.generateunique"));
        else if (iStore.equals("E"))
          iLTFileExists.setText(Loc.translate("ftp.caption.generateerror"));
      // TIMEOUT must be a Long; it is shown in the default locale's number format, so 30000 may
      // appear as 30,000.
      iLTTimeout.setText(DecimalFormat.getInstance().format((Long)session.get("TIMEOUT")));
      
      // A displayed session enables both edit and remove.
      iBNew.setEnabled(true);
      iBRemove.setEnabled(true);
      iBEdit.setEnabled(true);
    }
    else
   	  ClearFields();
	}
  
  /**
   * Reloads from the model: it refreshes iJID and the SN model, rebuilds the list from the option
   * keys in Hashtable order (not sorted) and selects the first row. Failures in the rebuild are
   * logged and reported, and the model is dumped either way.
   */
  public void update() 
  {
    BG_TJFRef ref = iModel.GetJobFolder();
    if (ref != null)
     iJID = ref.GetJID();
    else
     iJID = null;

    iSNModel1.update(iJID);
   
    try{
    iData.clear();
    Enumeration iterator = iModel.getOptions().keys();
    while (iterator.hasMoreElements())
    {
      String key = (String)iterator.nextElement();
      iData.addElement(key);
    }
    ClearFields();
    }
    catch(Exception ex){ex.printStackTrace();Msg.error(this, "Unhandled exception");}
    print();
	}
  
  public void launch() 
  {
    // The flag follows whether any session exists, so the model's OKToLaunch check fails on an
    // empty list.
    if (iData.isEmpty())
      iModel.iOKToLaunch = false;
    else
       iModel.iOKToLaunch = true;
    print();
	}
  
  //class for ListSelectionListener
  public class ListListener implements ListSelectionListener {
    /**
     * Every selection change lands here, including those made by code; a negative index means
     * nothing is selected and blanks the details.
     */
    public void valueChanged(ListSelectionEvent e) {
        int index = iDataList.getSelectedIndex();
        
        if (index >= 0 && index <= iData.getSize())
          RefreshFields(index);
        else
          ClearSelection();
    }
  }

     class AL implements ActionListener
    {
      public void actionPerformed(ActionEvent e) {
		 String action = e.getActionCommand(); 
		 if ("new".equals(action))
         {
           // The dialog is parented to whichever Dialog or Frame holds this panel and is kept for
           // later actions.
           if (iSessionDlg == null)
           {
             Window w = BGUtilities.WindowForComponent(Ftp_TGeneralPanel.this);
             if (w instanceof Dialog)
              iSessionDlg = new FTP_TSessionDlg((Dialog)w,iJID);
             else if (w instanceof Frame)
              iSessionDlg = new FTP_TSessionDlg((Frame)w,iJID);
		    }
            
            // Passing null starts a blank session; a null result means nothing is created.
            Hashtable session = iSessionDlg.GetSession(null);
            if (session != null)
              CreateSession(session);
         }
         else if ("modify".equals(action))
         {
           try{
           int index = iDataList.getSelectedIndex();
           if (index >= 0 && index <= iData.getSize()) {
            if (iData.getSize() != 0)
            {
              String oldSessionName = (String)iData.getElementAt(index);
              // The stored table is passed to the dialog as the starting values; a null result
              // leaves the session unchanged.
              Hashtable oldSession = (Hashtable)iModel.getOption(oldSessionName);
              if (iSessionDlg == null)
              {
                Window w = BGUtilities.WindowForComponent(Ftp_TGeneralPanel.this);
                if (w instanceof Dialog)
                  iSessionDlg = new FTP_TSessionDlg((Dialog)w,iJID);
                else if (w instanceof Frame)
                  iSessionDlg = new FTP_TSessionDlg((Frame)w,iJID);
                
              }
              Hashtable session = iSessionDlg.GetSession(oldSession);
              if (session != null)
                UpdateSession(oldSessionName, session);
            }
           }
         }catch(Exception ex){ex.printStackTrace();}
       }
         else if ("delete".equals(action))
         {
           // Removes the selected row and its entry in the options table; with nothing selected,
           // only a warning is shown.
           int index = iDataList.getSelectedIndex();
           if (index < 0)
             Msg.warning(Ftp_TGeneralPanel.this, Loc.translate("ftp.message.dellwarning"));
           else
           {
             String key = (String)iData.getElementAt(index);
             iData.removeElementAt(index);
             iModel.getOptions().remove(key);
           }
           // Emptying the list clears the launch flag; ClearFields then selects the first
           // remaining row or blanks the details.
           if (iData.isEmpty())
             iModel.iOKToLaunch = false;
           ClearFields();
         }
		}

    } 
}
