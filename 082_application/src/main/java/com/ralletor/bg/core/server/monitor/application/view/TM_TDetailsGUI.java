/*
 * Shows the details of one monitored background task in a scrollable panel: a grid of captions and
 * values (type, host, start, phase, finish, progress, duration) above a list of the task's
 * messages. SetTask fills the panel from a task row and loads messages through a lazy list model,
 * whose data source fetches them in chunks from the server connection. A null task or a failure
 * falls back to an empty state through SetNoTask. Once init has registered the inner handler with
 * the shared receiver, events for the task ID on display update phase, progress, host, times and
 * messages in place. The start date kept in iDStarted is shared by setTimeStamps, SetStarted and
 * SetFinished, so a duration appears only after a start date has been stored.
 */
package com.ralletor.bg.core.server.monitor.application.view;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.monitor.application.srvengine.TM_IHandler;
import com.ralletor.bg.core.server.monitor.application.srvengine.TM_TReceiver;
import com.ralletor.bg.core.server.monitor.application.srvengine.TM_TRequest;
import com.ralletor.bg.core.server.monitor.application.srvengine.TM_TServerConn;
import com.ralletor.bg.core.server.monitor.application.view.listmodel.TM_TClientCache;
import com.ralletor.bg.core.server.monitor.application.view.listmodel.TM_TDataSource;
import com.ralletor.bg.core.server.monitor.application.view.listmodel.TM_TListModel;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TListHTML;
import com.ralletor.bg.core.server.ui.general.BG_TResizeGripper;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSoftLabel;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TActions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TApplication;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.SimpleTimeZone;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * This panel provides detailed information about a background job.
 */
public class TM_TDetailsGUI extends JPanel implements BG_IFreeable {

  /**
   * Formats absolute start and finish times using the default pattern and time zone of the JVM's
   * locale.
   */
  private static SimpleDateFormat sDateFormat1 = new SimpleDateFormat();
  /**
   * Formats durations: a span in milliseconds, wrapped in a Date and printed in a zero-offset
   * zone, yields its hours, minutes and seconds within one day, so callers add whole days
   * separately.
   */
  private static SimpleDateFormat sDateFormat2 = new SimpleDateFormat("H:mm:ss");
  static {
    // Without the zero-offset zone the local offset would be added to every duration, and 90
    // seconds would not print as 0:01:30.
    sDateFormat2.setTimeZone(new SimpleTimeZone(0,""));
}
 
  /**
   * Placeholder shown in value labels that have nothing to show yet.
   */
  private static String EMPTY_FIELD = "--";

  private JLabel iLTaskType;
  private JLabel iLTaskIcon;
  private JLabel iLPhase;
  private JLabel iLPhaseLabel;
  private JLabel iLProgress;
  private JLabel iLProgressLabel;
  /**
   * Message list; its model is swapped between an empty DefaultListModel and a lazy TM_TListModel.
   */
  private BG_TListHTML iLMessages;
  
  private JPanel iInfoPanel;
  private JLabel iLHost;
  private JLabel iLStarted;
  private JLabel iLFinished;
  private JLabel iLFinishedLabel;
  private JLabel iLDuration;
  private JLabel iLDurationLabel;
  private JButton iBHide;

  /**
   * Created and registered in init, removed again in close.
   */
  TM_IHandler iHandler;
  /**
   * ID of the task on display; the handler drops every event whose ID differs, and the field is
   * null while no task is shown.
   */
  String iTaskID;
  /**
   * Start date of the shown task, set by setTimeStamps or SetStarted and read by SetFinished to
   * compute the duration.
   */
  private Date iDStarted;
  
  /**
   * When false, initMessages leaves the list unloaded and SetMessages installs an empty model.
   */
  protected boolean iMessages = true;  

  public TM_TDetailsGUI() {
    this(false);
  }

  /**
   * pShowLowerRightCorner only matters on Mac OS X, where it picks the corner policy of the scroll
   * pane that holds the resize gripper.
   */
  public TM_TDetailsGUI(boolean pShowLowerRightCorner) {
    
    iLTaskType = new SmallLabel("");
    iLTaskType.setFont(iLTaskType.getFont().deriveFont(Font.BOLD));
    
    iLTaskIcon = new JLabel();
    
    iLPhase = new SmallLabel("");
    iLPhaseLabel = new SmallSoftLabel(Loc.translate("monitor.caption.phase"));
    
    iLProgress = new SmallLabel("");
    iLProgressLabel = new SmallSoftLabel(Loc.translate("monitor.caption.progress"));

    // If creating the list fails, a second list with an empty model is built and the error is
    // reported, so the constructor can go on with a list.
    try {
      iLMessages = new BG_TListHTML(new DefaultListModel<String>());
    } catch (java.lang.Exception e) {
      iLMessages = new BG_TListHTML(new DefaultListModel<String>());
      e.printStackTrace();
      String lErrorMessage = e.getMessage();
      if (lErrorMessage == null) {
        lErrorMessage = e.toString();
      }
      Msg.error(this, Loc.translate("monitor.err.LISTMODEL", lErrorMessage));
    }
    // A prototype value gives every row a fixed size measured from one cell, so the list does not
    // have to render each row of a lazy model to lay itself out.
    iLMessages.setPrototypeCellValue(" ");
    iLMessages.setCellRenderer(new Renderer());
    
    iLHost = new SmallLabel("          ");
    iLStarted = new SmallLabel("          ");
    iLFinished = new SmallLabel(EMPTY_FIELD);
    iLFinishedLabel = new SmallSoftLabel(Loc.translate("monitor.caption.finishedat"));
    iLDuration = new SmallLabel(EMPTY_FIELD);
    iLDurationLabel = new SmallSoftLabel(Loc.translate("monitor.caption.processtime"));
    
    iInfoPanel = new JPanel();
    iInfoPanel.setLayout(new GridBagLayout());
    // A one-pixel light grey line under the grid separates it from the messages below, plus a
    // 5-pixel margin all round.
    iInfoPanel.setBorder(new CompoundBorder(new MatteBorder(0,0,1,0,new Color(0xDEDEDE)),new EmptyBorder(5,5,5,5)));
    iInfoPanel.setBackground(Color.white);
    
    GridBagConstraints lGBC = new GridBagConstraints();
    lGBC.insets = new Insets(0,0,3,5);
    // Captions go in column 0; on Mac OS X they hug the right edge of their cell so they line up
    // against the values, elsewhere the left edge.
    if (BG_TSystem.MAC_OS_X) {
      lGBC.anchor = GridBagConstraints.NORTHEAST;
    } else {
      lGBC.anchor = GridBagConstraints.NORTHWEST;
    }
    
    lGBC.gridx = 0;
    lGBC.gridy = 0;
    iInfoPanel.add(new SmallSoftLabel(Loc.translate("monitor.caption.tasktype")), lGBC);
    
    lGBC.gridy++;
    iInfoPanel.add(new SmallSoftLabel(Loc.translate("monitor.caption.startedonhost")), lGBC);
    
    lGBC.gridy++;
    iInfoPanel.add(new SmallSoftLabel(Loc.translate("monitor.caption.startedat")), lGBC);
    
    lGBC.gridy++;
    iInfoPanel.add(iLPhaseLabel, lGBC);
    
    lGBC.gridy++;
    iInfoPanel.add(iLFinishedLabel, lGBC);
    
    // The last two rows, progress and duration, get no bottom gap, so the grid ends on the panel's
    // own 5-pixel margin.
    lGBC.insets = new Insets(0,0,0,5);
    lGBC.gridy++;
    iInfoPanel.add(iLProgressLabel, lGBC);
    
    lGBC.gridy++;
    iInfoPanel.add(iLDurationLabel,lGBC);
    
    lGBC.insets = new Insets(0,0,5,0);
    // The icon sits in column 2 from row 0, spans five rows and is pinned to the top-right without
    // stretching.
    lGBC.gridy = 0;
    lGBC.gridx = 2;
    lGBC.gridheight = 5;
    lGBC.insets = new Insets(0,0,0,0);
    lGBC.anchor = GridBagConstraints.NORTHEAST;
    lGBC.fill = GridBagConstraints.NONE;
    iInfoPanel.add(iLTaskIcon,lGBC);
    
    lGBC.gridheight = 1;
    
    lGBC.insets = new Insets(0,0,3,5);
    if (BG_TSystem.MAC_OS_X) {
      lGBC.anchor = GridBagConstraints.NORTHEAST;
    } else {
      lGBC.anchor = GridBagConstraints.NORTHWEST;
    }
    // Values go in column 1, rows 0 to 6, next to their captions; weightx 1 lets this column take
    // all the spare width.
    lGBC.gridx = 1;
    lGBC.weightx = 1.0;
    lGBC.fill = GridBagConstraints.HORIZONTAL;
    
    iInfoPanel.add(iLTaskType, lGBC);
    
    lGBC.gridy++;
    iInfoPanel.add(iLHost, lGBC);
    
    lGBC.gridy++;
    iInfoPanel.add(iLStarted, lGBC);
    
    lGBC.gridy++;
    iInfoPanel.add(iLPhase, lGBC);
    
    lGBC.gridy++;
    iInfoPanel.add(iLFinished, lGBC);
    
    lGBC.insets = new Insets(0,0,0,0);
    lGBC.gridy++;
    iInfoPanel.add(iLProgress, lGBC);
    
    lGBC.gridy++;
    iInfoPanel.add(iLDuration, lGBC);
    
    // Grid and messages share one panel inside a single scroll pane, so the grid scrolls away
    // together with the messages.
    JPanel lMessagesPanel = new JPanel();
    lMessagesPanel.setLayout(new BorderLayout());
    lMessagesPanel.add(iInfoPanel, BorderLayout.NORTH);    
    lMessagesPanel.add(iLMessages, BorderLayout.CENTER);
    
    BG_TScrollPane lSPMsgs = new BG_TScrollPane(lMessagesPanel);
    // Scrolls 17 pixels per unit step of the arrows or wheel.
    lSPMsgs.getVerticalScrollBar().setUnitIncrement(17);
    // On Mac OS X the pane never scrolls sideways, has no border and shows a resize gripper in its
    // lower-right corner.
    if (BG_TSystem.MAC_OS_X) {
      lSPMsgs.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);       
      lSPMsgs.setBorder(new EmptyBorder(0,0,0,0));
      if (pShowLowerRightCorner) {
        lSPMsgs.setLowerRightCornerPolicy(1);
      }
      else {
        lSPMsgs.setLowerRightCornerPolicy(0);
      }
      lSPMsgs.setCorner(ScrollPaneConstants.LOWER_RIGHT_CORNER, new BG_TResizeGripper());
    } else if (BG_TSystem.useWindows7LookAndFeel()) {    	
    	lSPMsgs.setBorder(BorderFactory.createEmptyBorder());
    }
         
    // Create button
    iBHide = new JButton(BG_TImageIcon.LoadImageFor("close"));
    // Icon-only close button without border, fill, margin or focus ring; its action command
    // "HIDEDETAILS" identifies it to the listener passed to init.
    iBHide.setFocusPainted(false);
    iBHide.setActionCommand("HIDEDETAILS");
    iBHide.setMargin(new Insets(0,0,0,0));
    iBHide.setBorder(null);
    iBHide.setContentAreaFilled(false);
    
    // Assemble title
    JPanel lPTitle = new JPanel(new GridBagLayout());
    GridBagConstraints lGBC2 = new GridBagConstraints();
    lGBC2.insets = new Insets(0,1,0,0);
    lGBC2.gridx = 0;
    lGBC2.gridy = 0;
    lGBC2.weightx = 1.0;
    lGBC2.fill = GridBagConstraints.HORIZONTAL;
    lPTitle.add(new JLabel(Loc.translate("monitor.title.details")), lGBC2);
    lGBC2.insets = new Insets(1,0,0,0);
    lGBC2.gridx = 1;
    lGBC2.weightx = 0.0;
    lGBC2.fill = GridBagConstraints.VERTICAL;
    lPTitle.add(iBHide, lGBC2);     
    
    // The title row holds the translated title, which stretches across, and the close button at
    // the right.
    if (BG_TSystem.useWindows7LookAndFeel()) {
      lPTitle.setBorder(new CompoundBorder(
          BG_TTheme.createTitleBorder(),
          new EmptyBorder(0,5,0,5)));
    }

    this.setLayout(new BorderLayout());
    // Assemble
    if (!BG_TSystem.MAC_OS_X) {
      this.add(lPTitle, BorderLayout.NORTH);
    }
    this.add(lSPMsgs, BorderLayout.CENTER);

    // Starts in the no-task state with the grid hidden.
    SetNoTask();
  }
  
  /**
   * Call once before events are expected: this registers the handler with the shared receiver. A
   * null listener hides the close button instead of wiring it.
   */
  public void init(ActionListener pActionListener) {
    iHandler = new Handler();
    TM_TReceiver.GetInstance().AddHandler(iHandler);
    if (pActionListener == null) {
      iBHide.setVisible(false);
    } else {
      iBHide.addActionListener(pActionListener);
    }
  }

  public void BGFree() {}
  
  public String GetTaskID() {
    return iTaskID;
  }
  
  /**
   * Resets to the empty state: hides the grid and the phase and progress rows, puts the
   * placeholder in host, start, finish and duration, and installs an empty message model. It
   * leaves iTaskID as it is; SetTask clears it.
   */
  protected void SetNoTask() {
    iInfoPanel.setVisible(false);
    iLPhase.setVisible(false);
    iLPhaseLabel.setVisible(false);

    iLProgress.setVisible(false);
    iLProgressLabel.setVisible(false);
    iLHost.setText(EMPTY_FIELD);
    iLStarted.setText(EMPTY_FIELD);
    iLFinished.setText(EMPTY_FIELD);
    iLDuration.setText(EMPTY_FIELD);
    try {
      iLMessages.setModel(new DefaultListModel<String>());
    } catch (java.lang.Exception e) {
      e.printStackTrace();
      Msg.error(this, Loc.translate("monitor.err.LISTMODEL"));
      iLMessages.setModel(new DefaultListModel<String>());
    }
  }
  
  /**
   * Shows pTask, reading its fields by column index. Icon and task type are refreshed on every
   * call, but when the task ID matches the one already shown the method stops there and leaves
   * phase, progress, host, messages and times to the live events. Any exception returns the panel
   * to the empty state.
   */
  public void SetTask(TM_TTask pTask) {

    try {
      
      if (pTask != null) {
        String lNewTaskID = (String)pTask.GetDataInColumn(0);
  
        // Set the icon of the application and the task type
        BG_TImageIcon lIcon = null;
        // Column 5 is looked up as an application name; a missing application or a failing icon
        // leaves lIcon null, which clears the icon label.
        String lApplicationName = (String)pTask.GetDataInColumn(5);
        TGF_TApplication lApplication = TGFS_TActions.GetApplication(lApplicationName);
        if (lApplication != null) {
          try {
            lIcon = lApplication.GetIcon();
          } catch (Exception e) {
          }
        }
        iLTaskIcon.setIcon(lIcon);
        iLTaskType.setText((String)pTask.GetDataInColumn(6));
        
        iInfoPanel.setVisible(true);
              
        if (iTaskID != null && iTaskID.equals(lNewTaskID)) {
          // Same task
          return;
        }
        
        iTaskID = lNewTaskID;
        
        // Phase
        if (pTask.GetDataInColumn(20).equals("6")) {
          iLPhaseLabel.setVisible(false);
          iLPhase.setVisible(false);
        } else {
          String lS = (String)pTask.GetDataInColumn(15);
          if (lS != null) {
            iLPhase.setText(Loc.translate(lS));
          }
          iLPhaseLabel.setVisible(true);
          iLPhase.setVisible(true);
        }

        // Progress
        if (pTask.GetDataInColumn(20).equals("6")) {
          iLProgressLabel.setVisible(false);
          iLProgress.setVisible(false);
        } else {
          // Column 14 is shown as its string form plus a percent sign, so 42 becomes "42%"; null
          // keeps the previous text.
          BG_TUInt8 lI = (BG_TUInt8)pTask.GetDataInColumn(14);
          if (lI != null) {
            StringBuffer lSB = new StringBuffer(lI + "");
            lSB.append("%");
            iLProgress.setText(lSB.toString());
          }
          iLProgressLabel.setVisible(true);
          iLProgress.setVisible(true);
        }
  
        // Host
        String lHost = (String)pTask.GetDataInColumn(18);
        if (lHost != null) {
          if (lHost.equals(""))
            iLHost.setText("");
          else
            iLHost.setText(lHost);
        }
        // Messages load only after iTaskID has been updated, because the new data source is built
        // from it.
        initMessages();
        setTimeStamps(pTask);
      }
      else {
        iTaskID = null;
        SetNoTask();
      }
      
    } catch (Exception e) {
      e.printStackTrace();
      SetNoTask();
    }
  }
  
  /**
   * Called by the handler for TASK_STAGECHANGED; the stage is shown as given, untranslated, unlike
   * the column 15 value in SetTask.
   */
  public void StageChanged(String pNewStage) {
    iLPhase.setText(pNewStage);
  }
  
  /**
   * Called for TASK_PROGRESSCHANGED and formats like SetTask, so 7 shows "7%".
   */
  public void ProgressChanged(BG_TUInt8 pProgress) {
    StringBuffer lSB = new StringBuffer(pProgress+"");
    lSB.append("%");
    iLProgress.setText(lSB.toString());
  }
  
  /**
   * Called for TASK_STARTED; stores the start date for a later duration and replaces the host.
   */
  public void TaskStarted(Date pStartTime, String pHost) {
    SetStarted(pStartTime);
    iLHost.setText(pHost);
  }
  
  /**
   * Clears the phase text and leaves the row's visibility unchanged.
   */
  public void TaskExecuted() {
    iLPhase.setText("");
  }
  
  /**
   * Called for TASK_FINISHED; switches the grid to its finished layout.
   */
  public void TaskFinished(Date pFinishTime) {
    SetFinished(pFinishTime);
  }

  /**
   * Only a lazy TM_TListModel is told about the new row; with the empty model (messages off or no
   * task) the event is ignored. The scroll is deferred with invokeLater so it runs after the list
   * has taken in the new row.
   */
  public void AddMessages(Hashtable pMessage) {
    if (!(iLMessages.getModel() instanceof TM_TListModel)) return;
    ((TM_TListModel)iLMessages.getModel()).add();
    SwingUtilities.invokeLater(
      new Runnable () {
        public void run() {
          Rectangle lRect = null;
          Rectangle lRectVis = iLMessages.getVisibleRect();
          int j = iLMessages.getModel().getSize()-1;
          lRect = iLMessages.getCellBounds(j, j);
          // If the top-left of the last row is already visible nothing scrolls; otherwise a
          // rectangle that starts at the last row and is as tall as the viewport is scrolled into
          // view, which puts that row at the top.
          if (lRectVis.contains(lRect.x, lRect.y)) return;
          // Scroll so that last element is on top
          lRect.height = lRectVis.height;
          iLMessages.scrollRectToVisible(lRect);
        }
      });
  }
  
  /**
   * Switches message loading on or off, and a call with the current value does nothing. Turning it
   * on reloads the current task's messages, turning it off drops them, and each switch shows a
   * translated warning.
   */
  protected void SetMessages(boolean pMessages) {
    if (iMessages == pMessages) return;
    iMessages = pMessages;
    if (iMessages) {     
      Msg.warning(this, Loc.translate("monitor.messages.on"));
      try {
        iLMessages.setModel(new TM_TListModel(new ListDataSource(iTaskID)));
      } catch (Exception e) {
        e.printStackTrace();
        Msg.error(this, Loc.translate("monitor.err.LISTMODEL"));
        iLMessages.setModel(new DefaultListModel<String>());
      }
    }
    else {
      Msg.warning(this, Loc.translate("monitor.messages.off"));
      try {
        iLMessages.setModel(new DefaultListModel<String>());
      } catch (Exception e) {
        e.printStackTrace();
        Msg.error(this, Loc.translate("monitor.err.LISTMODEL"));
        iLMessages.setModel(new DefaultListModel<String>());
      }
    }
  }
  
  /**
   * Replaces the model with a lazy one for iTaskID, then scrolls so the last row shows. With no
   * rows j is -1 and getCellBounds returns null, so the null check skips the scroll.
   */
  public void initMessages() {
    if (!iMessages) return;
    try {
      // Use the lazy list model with our own data source
      iLMessages.setModel(new TM_TListModel(new ListDataSource(iTaskID)));
      // scroll to end
      Rectangle lRect = null;
      Rectangle lRectVis = iLMessages.getVisibleRect();
      int j = iLMessages.getModel().getSize()-1;
      lRect = iLMessages.getCellBounds(j, j);
      if (lRectVis != null && lRect != null) {
        if (lRectVis.contains(lRect.x, lRect.y)) return;
        lRect.height = lRectVis.height;
        iLMessages.scrollRectToVisible(lRect);
      }
    }  
    catch (Exception e) {
      e.printStackTrace();
      Msg.error(this, Loc.translate("monitor.err.LISTMODEL"));
      iLMessages.setModel(new DefaultListModel<String>());
    }    
  }
  
  /**
   * Stores the start date used by SetFinished and shows it; a null date makes the format call
   * throw, which is reported, and the old text stays.
   */
  public void SetStarted(Date pDStarted) {
    try {
      iDStarted = pDStarted;
      iLStarted.setText(sDateFormat1.format(iDStarted));
    } catch (Exception e) {
      Msg.error(this, Loc.translate("monitor.error.couldnotsettimestamps", e.getMessage()));
      e.printStackTrace();
    }
  }
  
  /**
   * Switches to the finished layout: the phase and progress rows are hidden, the finish and
   * duration rows shown. The duration is the finish time minus the stored start date, so 90061000
   * ms gives lDays = 1 and "1 <days> 1:01:01", while 3723000 ms gives "1:02:03". Without a stored
   * start date both fields fall back, and any exception resets the finish, duration and start
   * labels.
   */
  public void SetFinished(Date pDFinished) {
    try {
      iLPhaseLabel.setVisible(false);
      iLPhase.setVisible(false);
      iLProgressLabel.setVisible(false);
      iLProgress.setVisible(false);
      iLFinished.setVisible(true);
      iLFinishedLabel.setVisible(true);
      iLDuration.setVisible(true);
      iLDurationLabel.setVisible(true);

      Date iDDuration = null;

      if (pDFinished != null && iDStarted != null) {
        iDDuration = new Date(pDFinished.getTime() - iDStarted.getTime());
      }
      if (iDStarted != null) {
        iLFinished.setText(
            pDFinished != null ? sDateFormat1.format(pDFinished) : EMPTY_FIELD);
        if (iDDuration != null) {
          // Whole days of the span by integer division; a span under 24 hours, or a negative one,
          // gives 0 or less and only the clock part is printed.
          int lDays = (int)Math.floor(iDDuration.getTime() / 1000 /60 /60 / 24);
          if (lDays > 0) {
            iLDuration.setText(lDays + " " + Loc.translate("monitor.caption.days") + " "
                + sDateFormat2.format(iDDuration));
          } else {
            iLDuration.setText(sDateFormat2.format(iDDuration));
          }
        } else {
          iLDuration.setText("");
        }
      } else {
        iLDuration.setText("");
        iLFinished.setText(EMPTY_FIELD);
      }
    } catch (Exception e) {
      iLDuration.setText(""); 
      iLFinished.setText(EMPTY_FIELD);
      iLStarted.setText("");
    }
  }
  
  /**
   * Sets the time fields from column 11 (start) and column 12 (finish), according to the code in
   * column 20. For "3", "4" or "5" only the start is shown and the finish and duration rows are
   * hidden; for "6" all are shown with a duration worked out as in SetFinished; any other code
   * hides them and clears the start. The first two cases also update iDStarted, which later live
   * events rely on.
   */
  public synchronized void setTimeStamps(TM_TTask pTask){
    Date lDDuration = null;

    String lS = (String)pTask.GetDataInColumn(20);
    if (
        lS.equals("3") ||
        lS.equals("4") || 
        lS.equals("5")) {
    	

      iLFinished.setVisible(false);
      iLFinishedLabel.setVisible(false);
      iLDuration.setVisible(false);
      iLDurationLabel.setVisible(false);

      iDStarted = (Date)pTask.GetDataInColumn(11);
        
      try {
        if (iDStarted != null) {
          // A null start keeps the previous start text here.
          iLStarted.setText(sDateFormat1.format(iDStarted));
        }
        iLFinished.setText(EMPTY_FIELD);
        iLDuration.setText(EMPTY_FIELD);
      }
      catch (Exception e) {
        Msg.error(this, Loc.translate("monitor.error.couldnotsettimestamps", e.getMessage()));
        e.printStackTrace();
      }
    } else
    if (lS.equals("6")) {
    	
      iLFinished.setVisible(true);
      iLFinishedLabel.setVisible(true);
      iLDuration.setVisible(true);
      iLDurationLabel.setVisible(true);

      iDStarted = (Date)pTask.GetDataInColumn(11);
      Date lDFinished = (Date)pTask.GetDataInColumn(12);

      if (lDFinished != null && iDStarted != null) {
        lDDuration = new Date(lDFinished.getTime() - iDStarted.getTime());
      }
      try {
        // Unlike the branch above, a null start blanks the start label.
        iLStarted.setText(iDStarted != null ? sDateFormat1.format(iDStarted) : "");
        if (iDStarted != null) {
          iLFinished.setText(
              lDFinished != null ? sDateFormat1.format(lDFinished) : EMPTY_FIELD);
          if (lDDuration != null) {
            int lDays = (int)Math.floor(lDDuration.getTime() / 1000 /60 /60 / 24);
            if (lDays > 0) {
              iLDuration.setText(lDays + " " + Loc.translate("monitor.caption.days") + " "
                  + sDateFormat2.format(lDDuration));
            } else {
              iLDuration.setText(sDateFormat2.format(lDDuration));
            }
          } else {
            iLDuration.setText(EMPTY_FIELD);
          }
        } else {
          iLDuration.setText(EMPTY_FIELD); 
          iLFinished.setText(EMPTY_FIELD);
        }
      } catch (Exception e) {
        Msg.error(this, Loc.translate("monitor.error.couldnotsettimestamps", e.getMessage()));
        e.printStackTrace();
        iLDuration.setText(EMPTY_FIELD); 
        iLFinished.setText(EMPTY_FIELD);
        iLStarted.setText("");
      }
    } else {
      iLFinished.setVisible(false);
      iLFinishedLabel.setVisible(false);
      iLDuration.setVisible(false);
      iLDurationLabel.setVisible(false);
      iLStarted.setText("");
      iLFinished.setText(EMPTY_FIELD);
      iLDuration.setText(EMPTY_FIELD);
    }
  }
  
  /**
   * Builds display text from a message table: the "Message" key is translated and, if there are
   * "Parameters", the string ones are translated too and all are inserted with MessageFormat.
   * Without parameters the translated text is returned as is, with no placeholder substitution or
   * quote handling.
   */
  public static String GetFormattedMessage(Hashtable pMessage) {
    String lBundleString = null;
    String lMessage = (String)pMessage.get("Message");
    lBundleString = Loc.translate(lMessage);
    Vector lParameters = (Vector)pMessage.get("Parameters");
    String lMsg;
    if (lParameters == null || lParameters.size() <= 0) {
      lMsg = lBundleString;
    }
    else {
      // Translate string arguments
      Object lArguments[] = null;
      lArguments = new Object[lParameters.size()];
      for (int i=0; i<lParameters.size(); i++) {
        Object o = lParameters.elementAt(i);
        if (o instanceof String) {
          // Let's see if we have a resource
          // for the string
          lArguments[i] = Loc.translate((String)o);
        } else {
          lArguments[i] = o;
        }
      }
      // Start the formatting stuff
      try {  
      	// Check if we have single quotes in our message
      	// and replace with double single quotes
      	lBundleString = lBundleString.replaceAll("'", "''");
        // Now format
        lMessage = MessageFormat.format(lBundleString,lArguments);
        lMsg = lMessage;
      }
      catch (Exception e) {
        e.printStackTrace();
        // A pattern that MessageFormat rejects, such as an unmatched brace, yields the text
        // without substitution.
        lMsg = lBundleString;
      }
    }
    return lMsg;
  }
  
  /**
   * Ends the panel's life: empties the list, unregisters the handler added in init and drops the
   * list and button references, so no other method should run afterwards.
   */
  public void close() {
    iLMessages.setListData(new Vector());
    iLMessages = null;

    TM_TReceiver.GetInstance().RemoveHandler(iHandler);
    iHandler = null;

    iBHide = null;
  }


  //inner classes

  private class Handler implements TM_IHandler {
    /**
     * Only task-manager requests are handled. Each carries the task ID in data1 and is ignored
     * unless it matches the shown task. Payloads differ: the message table, progress or stage sit
     * in data2; TASK_STARTED has the host in data2 and the start date in data3; TASK_FINISHED has
     * the finish date in data4. Unknown descriptions are ignored.
     */
    public void handleRequest(TM_TRequest pRequest) {
      String lRequest = (String)pRequest.GetTaskDescription();
      if (pRequest.isTaskManagerRequest()) {
        if (lRequest.equals("TASK_MESSAGEADDED")) {
          String lID = (String)pRequest.getData1();
          if (iTaskID == null || !iTaskID.equals(lID)) return;
          AddMessages((Hashtable)pRequest.getData2());
        } else if (lRequest.equals("TASK_PROGRESSCHANGED")) {
          String lID = (String)pRequest.getData1();
          BG_TUInt8 lProgress = (BG_TUInt8)pRequest.getData2();
          if (iTaskID == null || !iTaskID.equals(lID)) return;
          ProgressChanged(lProgress);
        } else if (lRequest.equals("TASK_STAGECHANGED")) {
          String lID = (String)pRequest.getData1();
          String lStage = (String)pRequest.getData2();
          if (iTaskID == null || !iTaskID.equals(lID)) return;
          StageChanged(lStage);
        } else if (lRequest.equals("TASK_STARTED")) {
          String lID = (String)pRequest.getData1();
          Date lDStart = (Date)pRequest.getData3();
          String lHost = (String)pRequest.getData2();
          if (iTaskID == null || !iTaskID.equals(lID)) return;
          TaskStarted(lDStart, lHost);
        } else if (lRequest.equals("TASK_EXECUTED")) {
          String lID = (String)pRequest.getData1();
          if (iTaskID == null || !iTaskID.equals(lID)) return;
          TaskExecuted();
        } else if (lRequest.equals("TASK_FINISHED")) {
          String lID = (String)pRequest.getData1();
          Date lDFinish = (Date)pRequest.getData4();
          if (iTaskID == null || !iTaskID.equals(lID)) return;
          TaskFinished(lDFinish);
        }
      }
    }
  }

  /**
   * Data source for the lazy list model of one task: it fetches the row count and the first chunk
   * once at creation and serves later row ranges on demand, already formatted as display strings.
   */
  private class ListDataSource implements TM_TDataSource {
    int iRowCount;
    Object[] iFirstData;
    /**
     * Hides the outer field, so a source keeps serving the task it was made for even after the
     * panel moves on to another task.
     */
    String iTaskID;

    public ListDataSource(String pTaskID) {
      iTaskID = pTaskID;
      if (iTaskID != null) {
        try {
          // Get the size of the list and also the first chunk
          Vector lList = TM_TServerConn.GetInstance().GetMessages(
              iTaskID, 1, TM_TClientCache.sChunckSize);
          // A null reply, a failure or a null task ID all give an empty source with no rows.
          if (lList == null) {
            iRowCount = 0;
            iFirstData = null;
            return;
          }
          iRowCount = ((Integer)lList.get(0)).intValue();
          iFirstData = new Object[lList.size()-1];
          for (int i=0; i<(lList.size()-1); i++) {
            iFirstData[i] = GetFormattedMessage((Hashtable)lList.get(i+1));
          }
        } catch (Throwable e) {
          e.printStackTrace();
          iRowCount = 0;
          iFirstData = null;
        }       
      }
      else {
        iRowCount = 0;
        iFirstData = null;
      } 
    }

    public Object[] getFirstRows() {
      return iFirstData;
    }

    public int getRowCount() {
      return iRowCount;
    }

    /**
     * Keep the count in step by one without asking the server again.
     */
    public void increaseRowCount() {
      iRowCount++;
    }

    public void decreaseRowCount() {
      iRowCount--;
    }

    /**
     * Turns the 0-based inclusive range into the server's 1-based start and a count, so rows 50 to
     * 99 request start 51, count 50. The leading count element of the reply is skipped.
     */
    public Object[] retrieveRows(int pStartRow, int pEndRow) throws Exception {
      Vector lList = TM_TServerConn.GetInstance().GetMessages(
          iTaskID, pStartRow+1, pEndRow-pStartRow+1);
      Object[] lGUIList = new Object[lList.size()-1];
      for (int i = 0; i < lList.size()-1; i++) {
        lGUIList[i] = GetFormattedMessage((Hashtable)lList.get(i+1));
      }

      return lGUIList;
    }
  }

  /**
   * Adds 2 pixels of padding left and right inside the default cell border of each message row.
   */
  private class Renderer extends DefaultListCellRenderer {

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      setBorder(new CompoundBorder(super.getBorder(), new EmptyBorder(0,2,0,2)));
      return this;
    }
  }
  
  /**
   * Label with an 11-point version of its default font, used for the values in the grid.
   */
  private class SmallLabel extends JLabel { 
    public SmallLabel(String pText) {
      super(pText);
      setFont(getFont().deriveFont(11f));
    }
  }
  
  /**
   * Same 11-point size for the soft caption labels.
   */
  private class SmallSoftLabel extends BG_TSoftLabel {
    public SmallSoftLabel(String pText) {
      super(pText);
      setFont(getFont().deriveFont(11f));
    }
  }
}
