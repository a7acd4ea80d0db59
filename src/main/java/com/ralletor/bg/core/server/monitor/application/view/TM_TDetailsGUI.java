/*
 * Shows the details of one monitored task: a grid of captioned values (type, host, start, phase,
 * finish, progress, process time) above a list of the task's messages, all in one scroll pane.
 * SetTask fills the grid from the task's columns and starts a background TaskMessagesLoader that
 * fetches the first chunk of messages and installs a TM_TListModel. After init registers a Handler
 * with TM_TReceiver, task events for the shown task ID update the phase, progress, host, times and
 * messages in place. The start date kept in iDStarted is shared between the start-time and
 * finish-time paths so the process time can be computed. close unregisters the handler and drops
 * the message list.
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
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.text.ParsePosition;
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
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class TM_TDetailsGUI
extends JPanel
{
   /**
    * Placeholder text for a value that is unknown or not yet available.
    */
   private static final String EMPTY_FIELD = "--";

   /**
    * Short date with medium time, in the default locale and time zone; used for both the start and
    * the finish stamps.
    */
   private DateFormat iDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.MEDIUM);
   /**
    * Formats the finish-minus-start difference as an elapsed time, with a day count when it
    * reaches a full day.
    */
   private DurationFormat iDurationFormat = new DurationFormat();
   private JLabel iLTaskType = new SmallLabel("");
   private JLabel iLTaskIcon;
   private JLabel iLPhase;
   private JLabel iLPhaseLabel;
   private JLabel iLProgress;
   private JLabel iLProgressLabel;
   private BG_TListHTML<Object> iMessages;
   private JPanel iInfoPanel;
   private JLabel iLHost;
   private JLabel iLStarted;
   private JLabel iLFinished;
   private JLabel iLFinishedLabel;
   private JLabel iLProcessTime;
   private JLabel iLProcessTimeLabel;
   private JButton iBHide;

   /**
    * Registered with TM_TReceiver by init and removed by close; null before init and after close.
    */
   private TM_IHandler iHandler;
   /**
    * ID of the task currently shown; the handler ignores events whose ID differs, and SetTask uses
    * it to skip reloading when the same task is set again.
    */
   private String iTaskID;
   /**
    * Start time of the shown task, set by setTimeStamps or by a start event and read by
    * setFinishedDate to compute the process time.
    */
   private Date iDStarted;
   /**
    * The most recent loader, kept so that it can be cancelled when another task is selected before
    * it finishes.
    */
   private TaskMessagesLoader iTaskMessagesLoader;

public
   TM_TDetailsGUI()
{
   // Builds the panel without a resize gripper in the scroll pane corner.
   this(false);
}

public
   TM_TDetailsGUI(boolean aShowGripper)
{
   super();


   iLTaskType.setFont(iLTaskType.getFont().deriveFont(java.awt.Font.BOLD));
   iLTaskIcon = new JLabel();

   iLPhase = new SmallLabel("");
   // Caption labels that can be hidden are kept in fields so they can be shown or hidden together
   // with their values.
   iLPhaseLabel = new SmallSoftLabel(Loc.translate("monitor.caption.phase"));

   iLProgress = new SmallLabel("");
   iLProgressLabel = new SmallSoftLabel(Loc.translate("monitor.caption.progress"));

   try
   {
      iMessages = new BG_TListHTML<Object>(new DefaultListModel<Object>());
   }
   catch (Exception e)
   {
      iMessages = new BG_TListHTML<Object>(new DefaultListModel<Object>());
      e.printStackTrace();
      String msg = e.getMessage();
      if (msg == null) msg = e.toString();
      Msg.error(this, Loc.translate("monitor.err.LISTMODEL", msg));
   }
   // A prototype value lets the list take one cell size from it instead of measuring every
   // message.
   iMessages.setPrototypeCellValue(" ");
   iMessages.setCellRenderer(new Renderer());

   // Blank text of several spaces keeps the host and start rows their height before real values
   // arrive.
   iLHost = new SmallLabel("          ");
   iLStarted = new SmallLabel("          ");

   iLFinished = new SmallLabel(EMPTY_FIELD);
   iLFinishedLabel = new SmallSoftLabel(Loc.translate("monitor.caption.finishedat"));
   iLProcessTime = new SmallLabel(EMPTY_FIELD);
   iLProcessTimeLabel = new SmallSoftLabel(Loc.translate("monitor.caption.processtime"));

   iInfoPanel = new JPanel();
   iInfoPanel.setLayout(new java.awt.GridBagLayout());
   iInfoPanel.setBorder(new CompoundBorder(new MatteBorder(0,0,1,0, new Color(0xDEDEDE)),new EmptyBorder(5,5,5,5)));
   iInfoPanel.setBackground(UIManager.getColor("Table.background"));

   java.awt.GridBagConstraints gc = new java.awt.GridBagConstraints();
   // The grid has captions in column 0, values in column 1 (which gets all extra width) and the
   // task icon in column 2 spanning several rows; the last two rows drop the 3-pixel bottom gap.
   gc.insets = new java.awt.Insets(0,0,3,5);
   // On Mac OS X captions are anchored to the right so they sit flush against their values;
   // elsewhere they are left aligned.
   if (BG_TSystem.MAC_OS_X)
   {
      gc.anchor = GridBagConstraints.NORTHEAST;
   }
   else
   {
      gc.anchor = GridBagConstraints.NORTHWEST;
   }

   gc.gridx = 0;
   gc.gridy = 0;
   iInfoPanel.add(new SmallSoftLabel(Loc.translate("monitor.caption.tasktype")), gc);
   gc.gridy++;
   iInfoPanel.add(new SmallSoftLabel(Loc.translate("monitor.caption.startedonhost")), gc);
   gc.gridy++;
   iInfoPanel.add(new SmallSoftLabel(Loc.translate("monitor.caption.startedat")), gc);
   gc.gridy++;
   iInfoPanel.add(iLPhaseLabel, gc);
   gc.gridy++;
   iInfoPanel.add(iLFinishedLabel, gc);
   gc.insets = new java.awt.Insets(0,0,0,5);
   gc.gridy++;
   iInfoPanel.add(iLProgressLabel, gc);
   gc.gridy++;
   iInfoPanel.add(iLProcessTimeLabel, gc);

   gc.insets = new java.awt.Insets(0,0,5,0);
   gc.gridy=0;
   gc.gridx = 2;
   // The icon spans rows 0 to 4 at the right edge and does not stretch.
   gc.gridheight = 5;
   gc.insets = new java.awt.Insets(0,0,0,0);
   gc.anchor = GridBagConstraints.NORTHEAST;
   gc.fill = GridBagConstraints.NONE;
   iInfoPanel.add(iLTaskIcon,gc);

   // Resets the span and the caption insets so the value column lines up row for row with the
   // captions.
   gc.gridheight = 1;
   gc.insets = new java.awt.Insets(0,0,3,5);
   if (BG_TSystem.MAC_OS_X)
   {
      gc.anchor = GridBagConstraints.NORTHEAST;
   }
   else
   {
      gc.anchor = GridBagConstraints.NORTHWEST;
   }
   gc.gridx = 1;
   gc.weightx = 1.0;
   gc.fill = GridBagConstraints.HORIZONTAL;
   iInfoPanel.add(iLTaskType, gc);
   gc.gridy++;
   iInfoPanel.add(iLHost, gc);
   gc.gridy++;
   iInfoPanel.add(iLStarted, gc);
   gc.gridy++;
   iInfoPanel.add(iLPhase, gc);
   gc.gridy++;
   iInfoPanel.add(iLFinished, gc);
   gc.insets = new java.awt.Insets(0,0,0,0);
   gc.gridy++;
   iInfoPanel.add(iLProgress, gc);
   gc.gridy++;
   iInfoPanel.add(iLProcessTime, gc);

   // Info grid and message list share one panel, so the grid scrolls away together with the
   // messages.
   JPanel panel = new JPanel();
   panel.setLayout(new BorderLayout());
   panel.add(iInfoPanel,BorderLayout.NORTH);
   panel.add(iMessages,BorderLayout.CENTER);
   BG_TScrollPane scroller = new BG_TScrollPane(panel);
   scroller.getVerticalScrollBar().setUnitIncrement(17);

   if (BG_TSystem.MAC_OS_X)
   {
      scroller.setHorizontalScrollBarPolicy(BG_TScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      scroller.setBorder(new EmptyBorder(0,0,0,0));

      // On Mac OS X the gripper is placed in the lower right corner, and the corner policy passed
      // to the scroll pane follows the constructor's flag.
      if(aShowGripper)
      {
         scroller.setLowerRightCornerPolicy(1);
      }
      else
      {
         scroller.setLowerRightCornerPolicy(0);
      }
      scroller.setCorner(BG_TScrollPane.LOWER_RIGHT_CORNER, new BG_TResizeGripper());
   }
   else if (BG_TSystem.useWindows7LookAndFeel())
   {
      scroller.setBorder(BorderFactory.createEmptyBorder());
   }

   iBHide = new JButton(BG_TImageIcon.LoadImageFor("close"));
   iBHide.setFocusPainted(false);
   // The listener given to init receives this command string when the close button is pressed.
   iBHide.setActionCommand("HIDEDETAILS");
   iBHide.setMargin(new Insets(0,0,0,0));
   iBHide.setBorder(null);
   iBHide.setContentAreaFilled(false);

   JPanel headerPanel = new JPanel(new java.awt.GridBagLayout());

   gc = new java.awt.GridBagConstraints();
   gc.insets = new java.awt.Insets(0,1,0,0);
   gc.gridx = 0;
   gc.gridy = 0;
   gc.weightx = 1.0;
   gc.fill = GridBagConstraints.HORIZONTAL;
   headerPanel.add(new JLabel(Loc.translate("monitor.title.details")), gc);
   gc.insets = new java.awt.Insets(1,0,0,0);
   gc.gridx = 1;
   gc.weightx = 0.0;
   gc.fill = GridBagConstraints.VERTICAL;
   headerPanel.add(iBHide, gc);

   if (BG_TSystem.useWindows7LookAndFeel())
   {
      headerPanel.setBorder(new CompoundBorder(BG_TTheme.createTitleBorder(),new EmptyBorder(0,5,0,5)));
   }

   setLayout(new java.awt.BorderLayout());

   // on mac os no header panel
   if (!BG_TSystem.MAC_OS_X)
   {
      add(headerPanel, java.awt.BorderLayout.NORTH);
   }

   add(scroller, java.awt.BorderLayout.CENTER);
   // Starts in the empty state with the info grid hidden.
   setNoTask();
}

public void
   init(ActionListener aCommandListener)
{
   // Must be called after construction for live updates; until then no task events reach this
   // panel. A null listener hides the close button instead of wiring it.
   iHandler = new Handler();
   (TM_TReceiver.getInstance()).addTaskChangeListener(iHandler);
   if (aCommandListener == null)
   {
      iBHide.setVisible(false);
   }
   else
   {
      iBHide.addActionListener(aCommandListener);
   }
}

public void
SetTask(TM_TTask aTask)
{
   // Any failure while reading the task's columns resets the panel to the empty state instead of
   // leaving it half filled.
   try
   {
      if (aTask != null)
      {
         // Column 0 is used as the task ID, column 5 as the key for the application whose icon is
         // shown, and column 6 as the type text.
         String taskID = (String)aTask.GetDataInColumn(0);
         BG_TImageIcon icon = null;
         String schemeKey = (String)aTask.GetDataInColumn(5);
         TGF_TApplication application = TGFS_TActions.GetApplication(schemeKey);
         if(application != null)
         {
            // A failing icon lookup leaves the icon null, which clears the label's icon.
            try{ icon = application.GetIcon();} catch (java.lang.Exception iex){} // ignore
         }
         iLTaskIcon.setIcon(icon);
         iLTaskType.setText((String)aTask.GetDataInColumn(6));

         iInfoPanel.setVisible(true);

         // compare task ID's to see if the task to show changed
         if (iTaskID == null || !iTaskID.equals(taskID))
         {
            // Only a different task resets phase, progress, host, messages and times; setting the
            // same task again updates just the icon, type text and grid visibility.
            iTaskID = taskID;
            // When column 20 holds "6" the phase row is hidden; otherwise the phase key from
            // column 15 is translated and shown. A null phase keeps the previous text.
            if(aTask.GetDataInColumn(20).equals("6"))
            {
               iLPhaseLabel.setVisible(false);
               iLPhase.setVisible(false);
            }
            else
            {
               String phase = (String)aTask.GetDataInColumn(15);
               if (phase != null){
                  iLPhase.setText(Loc.translate(phase));
               }
               iLPhaseLabel.setVisible(true);
               iLPhase.setVisible(true);
            }

            if(aTask.GetDataInColumn(20).equals("6"))
            {
               iLProgressLabel.setVisible(false);
               iLProgress.setVisible(false);
            } else {
               // Progress from column 14 is shown as its text followed by a percent sign; a null
               // value keeps the previous text.
               BG_TUInt8 progress = (BG_TUInt8)aTask.GetDataInColumn(14);
               if (progress != null){
                  StringBuffer progressStringBuffer = new StringBuffer(String.valueOf(progress));
                  progressStringBuffer.append("%");
                  iLProgress.setText(progressStringBuffer.toString());
               }
               iLProgressLabel.setVisible(true);
               iLProgress.setVisible(true);
            }

            // A null host keeps the previous text, while an empty host blanks the row.
            String host = (String)aTask.GetDataInColumn(18);
            if (host != null){
               if(host.equals("")){
                  iLHost.setText("");
               } else {
                  iLHost.setText(host);
               }
            }

            // empty list
            iMessages.setModel(new DefaultListModel<Object>());
            // The empty model shown meanwhile makes addMessages ignore message events until the
            // loader installs the real model.
            loadMessages();
            setTimeStamps(aTask);
         }
      }
      else
      {
         // A null task clears the ID, so later events match no task.
         iTaskID = null;
         setNoTask();
      }
   }
   catch (java.lang.Exception e)
   {
      e.printStackTrace();
      setNoTask();
   }
}

public String
GetTaskID()
{
   return iTaskID;
}

public void
close()
{
   // Replacing the model before dropping the list lets go of the task's list model; a loader
   // finishing later sees the null list and does nothing.
   if (iMessages != null)
   {
      iMessages.setModel(new DefaultListModel<Object>());
      iMessages = null;
   }
   if (iHandler != null)
   {
      (TM_TReceiver.getInstance()).removeTaskChangeListener(iHandler);
      iHandler = null;
   }

   // clean command button
   iBHide = null;
}

/**
 * A null stage clears the phase text instead of translating it.
 */
private void
   stageChanged(String aStage)
{
   // show running info
   iLPhase.setText(aStage != null ? Loc.translate(aStage) : null);
}
private void
   progressChanged(BG_TUInt8 aProgress)
{
   // Same text as SetTask builds for column 14: the value's text followed by a percent sign.
   StringBuffer progressStringBuffer = new StringBuffer(String.valueOf(aProgress));
   progressStringBuffer.append("%");
   iLProgress.setText(progressStringBuffer.toString());
}

private void
   taskStarted(Date aStarted,
               String aExecutorName)
{
   // show running info
   setStartedDate(aStarted);
   iLHost.setText(aExecutorName);
}

private void
   taskExecuted()
{
   // Clears the phase text but keeps the row visible.
   iLPhase.setText("");
}

private void
   taskFinished(Date aFinished)
{
   // Hides the phase and progress rows and shows the finish time and duration.
   setFinishedDate(aFinished);
}

/**
 * Adds one row to the task's list model, then scrolls to the end unless the last row is already
 * visible.
 */
private void addMessages()
{
   // Until a loader installs the task's list model, the placeholder model is shown, and the loader
   // fetches the messages from the server itself.
   if (!(iMessages.getModel() instanceof TM_TListModel))
   {
      return;
   }
   (((TM_TListModel)iMessages.getModel())).add();
   // Deferred with invokeLater so the list has taken in the new row before the last cell's bounds
   // are measured.
   SwingUtilities.invokeLater(new Runnable(){
         public void run(){
            java.awt.Rectangle vissible = iMessages.getVisibleRect();
            int endIndex = iMessages.getModel().getSize()-1;
            java.awt.Rectangle last = iMessages.getCellBounds(endIndex,endIndex);
            if (vissible.contains(last.x,last.y)){
               return;
            }//else scroll down
            // Scrolling a rectangle that starts at the last cell and is as tall as the visible
            // area moves the view as far down toward the end as the list allows.
            last.height = vissible.height;
            iMessages.scrollRectToVisible(last);
         }
         });
}

/**
 * Chooses which time rows to show from the state in column 20. For "3", "4" or "5" only the start
 * time is shown; for "6" the finish time and process time are shown too; for any other value the
 * time rows are hidden and the start is blank.
 */
private
   synchronized void setTimeStamps(TM_TTask aTask)
{
   Date prg = null;
   String state = (String)aTask.GetDataInColumn(20);
   if(state.equals("3") || state.equals("4") || state.equals("5"))
   {
      iLFinished.setVisible(false);
      iLFinishedLabel.setVisible(false);
      iLProcessTime.setVisible(false);
      iLProcessTimeLabel.setVisible(false);

      // Column 11 holds the start date and column 12 the finish date; both may be null.
      iDStarted = (Date)aTask.GetDataInColumn(11);
      try
      {
         if(iDStarted != null){
            iLStarted.setText(iDateFormat.format(iDStarted));
         }
         iLFinished.setText("--");
         iLProcessTime.setText("--");
      }
      catch(java.lang.Exception e)
      {
         Msg.error(TM_TDetailsGUI.this, Loc.translate("monitor.error.couldnotsettimestamps", e.getMessage()));
         e.printStackTrace();
      }
   }
   else if(state.equals("6"))
   {
      iLFinished.setVisible(true);
      iLFinishedLabel.setVisible(true);
      iLProcessTime.setVisible(true);
      iLProcessTimeLabel.setVisible(true);

      Date finished = null;
      iDStarted = (Date)aTask.GetDataInColumn(11);
      finished = (Date)aTask.GetDataInColumn(12);
      if(finished != null && iDStarted != null)
      {
         // The duration is kept as a Date counted from the epoch; for example a start at 10:00:00
         // and a finish at 11:30:15 give 5415000 ms, which DurationFormat prints as 1:30:15.
         prg = new java.util.Date(finished.getTime() - iDStarted.getTime());
      }
      try
      {
         iLStarted.setText(iDStarted != null ? iDateFormat.format(iDStarted) : "");
         if(iDStarted != null)
         {
            iLFinished.setText(finished != null ?  iDateFormat.format(finished) : EMPTY_FIELD);
            iLProcessTime.setText(prg != null ? iDurationFormat.format(prg) : EMPTY_FIELD);
         }         
         else
         {
            iLProcessTime.setText(EMPTY_FIELD);
            iLFinished.setText(EMPTY_FIELD);
         }
         
      }
      catch(java.lang.Exception e)
      {
         Msg.error(TM_TDetailsGUI.this, Loc.translate("monitor.error.couldnotsettimestamps", e.getMessage()));
         e.printStackTrace();
         iLProcessTime.setText(EMPTY_FIELD);
         iLFinished.setText(EMPTY_FIELD);
         iLStarted.setText("");
      }
   }
   else
   {
      iLFinished.setVisible(false);
      iLFinishedLabel.setVisible(false);
      iLProcessTime.setVisible(false);
      iLProcessTimeLabel.setVisible(false);
      iLStarted.setText("");
      iLFinished.setText(EMPTY_FIELD);
      iLProcessTime.setText(EMPTY_FIELD);
   }
}


/**
 * Hides the grid and the phase and progress rows, fills the value labels with the placeholder and
 * empties the message list; used at construction, for a null task and after errors in SetTask.
 */
private void setNoTask(){
   iInfoPanel.setVisible(false);
   iLPhase.setVisible(false);
   iLPhaseLabel.setVisible(false);
   iLProgress.setVisible(false);
   iLProgressLabel.setVisible(false);
   iLHost.setText(EMPTY_FIELD);
   iLStarted.setText(EMPTY_FIELD);
   iLFinished.setText(EMPTY_FIELD);
   iLProcessTime.setText(EMPTY_FIELD);
   try
   {
      iMessages.setModel(new DefaultListModel<Object>());
   }
   catch (Exception e)
   {
      e.printStackTrace();
      Msg.error(TM_TDetailsGUI.this, Loc.translate("monitor.err.LISTMODEL"));
      iMessages.setModel(new DefaultListModel<Object>());
   }
}

private void
   setStartedDate(Date aDate)
{
   try
   {
      // The start date is stored before formatting, so a later finish event can compute the
      // duration even if formatting fails.
      iDStarted = aDate;
      iLStarted.setText(iDateFormat.format(iDStarted));
   }
   catch(java.lang.Exception e)
   {
      Msg.error(TM_TDetailsGUI.this, Loc.translate("monitor.error.couldnotsettimestamps", e.getMessage()));

      e.printStackTrace();
   }
}

/**
 * Switches the grid to the finished layout and computes the duration from the stored start date;
 * without a stored start only the placeholder finish text and an empty duration are shown.
 */
private void
   setFinishedDate(Date aFinished)
{
   try
   {
      iLPhaseLabel.setVisible(false);
      iLPhase.setVisible(false);
      iLProgressLabel.setVisible(false);
      iLProgress.setVisible(false);
      iLFinished.setVisible(true);
      iLFinishedLabel.setVisible(true);
      iLProcessTime.setVisible(true);
      iLProcessTimeLabel.setVisible(true);

      Date prg=null;
      Date started = iDStarted;
      if(aFinished != null && started != null)
      {
         prg = new java.util.Date(aFinished.getTime() - started.getTime());
      }      
      if(started != null)
      {
         iLFinished.setText(aFinished !=null ? iDateFormat.format(aFinished) : EMPTY_FIELD);
         iLProcessTime.setText(prg != null ? iDurationFormat.format(prg) : "");
      }         
      else
      {
         iLProcessTime.setText("");
         iLFinished.setText(EMPTY_FIELD);
      }
   }
   catch(java.lang.Exception e)
   {
      iLProcessTime.setText("");
      iLFinished.setText(EMPTY_FIELD);
      iLStarted.setText("");
   }
}

/**
 * Cancelling the previous loader makes its done() return early, so messages of an earlier task
 * cannot replace those of the task now shown.
 */
private void loadMessages()
{
   if(iTaskMessagesLoader != null)
   {
      iTaskMessagesLoader.cancel(true);
   }
   iTaskMessagesLoader = new TaskMessagesLoader(iTaskID);
   iTaskMessagesLoader.execute();
}

/**
 * Translates the message key and, when parameters are present, fills them in with MessageFormat;
 * string parameters are translated first, others are inserted as they are. Without parameters the
 * translated text is returned without any formatting.
 */
static private String
   getFormattedMessage(Hashtable<String,Object> aMessageData)
{
   String msg = null;
   msg = Loc.translate((String)aMessageData.get("Message"));
   Vector<?> vParams = (Vector<?>)aMessageData.get("Parameters");
   Object[] params = null;
   if (vParams != null && vParams.size() > 0)
   {
      params = new Object[vParams.size()];
      for (int i = 0; i < vParams.size(); i++)
      {
         Object p = vParams.elementAt(i);
         if (p instanceof String)
         {
            params[i] = Loc.translate((String)p);
         }
         else
         {
            params[i] = p;
         }
      }
      try
      {
         // Doubling single quotes keeps apostrophes in the translated text literal, since
         // MessageFormat would otherwise read them as quoting and drop them.
         msg = msg.replaceAll("'","''");
         msg = MessageFormat.format(msg, params);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }
   return msg;
}


/**
 * Supplies the task's message rows to the list model: the first chunk is fetched and formatted
 * once at construction, later ranges are fetched on demand.
 */
private class
ListDataSource
implements TM_TDataSource
{
   /**
    * Captured at construction, so all later fetches use the task this source was built for, even
    * after the panel shows another task.
    */
   private String iTaskID;
   private int iRowCount;
   private Object[] iFirstData;

public
   ListDataSource(String aTaskID)
{
   iTaskID = aTaskID;
   Vector<Object> data = null;
   if (iTaskID != null)
   {
      try
      {
         // The reply's element 0 is the total message count and each further element is one
         // message's data; a null reply or a failure yields zero rows.
         data = TM_TServerConn.GetInstance().GetMessages(iTaskID, 1, TM_TClientCache.sChunckSize);
         if (data == null)
         {
            iRowCount = 0;
            iFirstData = null;
         }
         else
         {
            iRowCount = ((Integer)data.get(0)).intValue();
            iFirstData = new Object[data.size()-1];
            for (int i=0;i<data.size()-1;i++)
            {
               iFirstData[i] = TM_TDetailsGUI.getFormattedMessage((Hashtable<String,Object>)data.get(i+1));
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
         iRowCount = 0;
         iFirstData = null;
      }
   }
   else
   {
      iRowCount = 0;
      iFirstData = null;
   }
}

   public Object[] getFirstRows()
   {
      return iFirstData;
   }
   public int getRowCount()
   {
      return iRowCount;
   }
   /**
    * Adjusts only the local count without contacting the server.
    */
   public void increaseRowCount()
   {
      iRowCount++;
   }
   public void decreaseRowCount()
   {
      iRowCount--;
   }

   public Object[]
   retrieveRows(int aFirstIndex,
                int aLastIndex)
      throws Exception
      {
         // Converts the zero-based inclusive index range into a one-based start and a count; for
         // indices 0 to 9 this requests start 1 and 10 messages.
         int offset = aLastIndex-aFirstIndex+1;
         int start = aFirstIndex+1;
         Vector<Object> data = TM_TServerConn.GetInstance().GetMessages(iTaskID, start, offset);

         Object[] rows = new Object[data.size()-1];
         for (int i=0;i<data.size()-1;i++)
         {
            rows[i] = TM_TDetailsGUI.getFormattedMessage((Hashtable<String,Object>)data.get(i+1));
         }
         return rows;
      }
}

/**
 * Dispatches task events from the receiver by their description and forwards only those whose task
 * ID (data1) matches the shown task. Stage and progress arrive in data2, the executor name in
 * data2 with the start date in data3, and the finish date in data4.
 */
private class
Handler
implements TM_IHandler
{
   public void handleRequest(TM_TRequest aRequest){
      String task = (String)aRequest.GetTaskDescription();
      if(aRequest.isTaskManagerRequest() ){
         if(task.equals("TASK_MESSAGEADDED")){
            String tid = (String)aRequest.getData1();
            if(iTaskID != null && iTaskID.equals(tid)){
               addMessages();
            }// else we are not interested in the adding of these messages
         }else if(task.equals("TASK_PROGRESSCHANGED")){
            String tid = (String)aRequest.getData1();
            BG_TUInt8 progress = (BG_TUInt8)aRequest.getData2();
            if(iTaskID != null && iTaskID.equals(tid)){
               progressChanged(progress);
            }// else we are not interested in the checking of these tasks
         }
         else if(task.equals("TASK_STAGECHANGED")){
            String tid = (String)aRequest.getData1();
            String stage = (String)aRequest.getData2();
            if(iTaskID != null && iTaskID.equals(tid)){
               stageChanged(stage);
            }// else we are not interested in the checking of these tasks
         }
         else if(task.equals("TASK_STARTED")){
            String tid = (String)aRequest.getData1();
            Date started = (Date)aRequest.getData3();
            String eName = (String)aRequest.getData2();
            if(iTaskID != null && iTaskID.equals(tid)){
               taskStarted(started,eName);
            }// else we are not interested in the checking of these tasks
         }
         else if(task.equals("TASK_EXECUTED")){
            String tid = (String)aRequest.getData1();
            if(iTaskID != null && iTaskID.equals(tid)){
               taskExecuted();
            }// else we are not interested in the checking of these tasks
         }
         else if(task.equals("TASK_FINISHED")){
            String tid = (String)aRequest.getData1();
            Date finished = (Date)aRequest.getData4();
            if(iTaskID != null && iTaskID.equals(tid)){
               taskFinished(finished);
            }// else we are not interested in the checking of these tasks
         }
      }
   }
}

private class
   SmallSoftLabel
extends BG_TSoftLabel
{
   public
      SmallSoftLabel(String aText)
   {
      super(aText);

      // The small size variant makes look and feels that honour this client property, such as the
      // one on Mac OS X, draw the label smaller.
      putClientProperty("JComponent.sizeVariant", "small");
   }
}

private class
   SmallLabel
extends JLabel
{
   public
      SmallLabel(String aText)
   {
      super(aText);

      putClientProperty("JComponent.sizeVariant", "small");
   }
}

/**
 * Formats a Date holding a duration in milliseconds; any other object appends nothing.
 */
private class
DurationFormat
extends java.text.Format
{
private DateFormat mDateFormat = new SimpleDateFormat("H:mm:ss");

public
   DurationFormat()
{
   // A zero-offset time zone keeps the hours from being shifted by the local time zone when the
   // duration is printed.
   mDateFormat.setTimeZone(new SimpleTimeZone(0,""));
}

public StringBuffer
format(Object aObject, StringBuffer aStringBuffer, FieldPosition aFieldPosition)
{
   if (aObject instanceof java.util.Date)
   {
      Date duration = (java.util.Date)aObject;
      // Whole days are computed separately because "H" alone wraps at 24 hours; for 90061000 ms,
      // days is 1 and the time part is 1:01:01.
      int days = (int)(Math.floor((double)duration.getTime() / (double)1000/(double)60/(double)60/(double)24));
      String dur = null;
      if (days > 0)
      {
         dur = days+" "+Loc.translate("monitor.caption.days")+" "+mDateFormat.format(duration);
      }
      else
      {
         dur = ""+mDateFormat.format(duration);
      }
      aStringBuffer.append(dur);
   }
   return aStringBuffer;
}

/**
 * Durations are only formatted, never parsed back.
 */
public Object
parseObject(String aSource, ParsePosition aParsePosition)
{
   throw new UnsupportedOperationException();
}
}

/**
 * Builds the ListDataSource, and with it the first server fetch, off the event thread, then
 * installs it as the list model on the event thread.
 */
private class
   TaskMessagesLoader
extends SwingWorker<ListDataSource, Void>
{
   private String mTaskID;

   public
      TaskMessagesLoader(String aTaskID)
   {
      mTaskID = aTaskID;
   }

   protected ListDataSource
   doInBackground()
      throws Exception
      {
         try
         {
            // A failure yields null, which done passes to TM_TListModel as it is.
            return new ListDataSource(mTaskID);
         }
         catch (Exception e)
         {
            e.printStackTrace();
            return null;
         }
      }

   protected void
   done()
   {
      if(isCancelled())
      {
         return;
      }
      // The panel may have been closed while the loader ran.
      if(iMessages == null )
      {
         return;
      }

      ListDataSource lds = null;
      try
      {
         lds = get();
         iMessages.setModel(new TM_TListModel(lds));
         // Same scroll-to-end rule as addMessages, except that missing bounds, such as for an
         // empty list, also skip scrolling.
         java.awt.Rectangle vissible = iMessages.getVisibleRect();

         int endIndex = iMessages.getModel().getSize()-1;
         java.awt.Rectangle last = iMessages.getCellBounds(endIndex,endIndex);
         if(vissible == null || last == null || vissible.contains(last.x,last.y))
         {
            return;
         }//else scroll down
         last.height = vissible.height;
         iMessages.scrollRectToVisible(last);
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
         Msg.error(TM_TDetailsGUI.this, Loc.translate("monitor.err.LISTMODEL"));
         // Falls back to an empty list after reporting the error.
         iMessages.setModel(new DefaultListModel<Object>());
      }
   }
}

/**
 * Pads each message cell by 2 pixels left and right inside whatever border the default renderer
 * has just set for this cell.
 */
private class
Renderer
extends DefaultListCellRenderer
{
@Override
public java.awt.Component
   getListCellRendererComponent(JList<?> list,
                                Object value,
                                int index,
                                boolean isSelected,
                                boolean cellHasFocus)
{
   super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
   setBorder(new CompoundBorder(super.getBorder(),new EmptyBorder(0,2,0,2)));
   return this;
}
}
}
