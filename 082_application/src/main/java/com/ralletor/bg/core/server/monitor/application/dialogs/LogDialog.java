/*
 * A non-modal Swing dialog that shows the log of one task on the server, lets the user reload it,
 * and builds a mail message with the log, ticket, inputs, outputs and reports attached. Each
 * dialog registers itself in a static table keyed by owner frame and task ID, and removes itself
 * when its window closes. Log text is read through an inner LogReader, which holds its own
 * Log_TProxy connection; the list model that owns it is freed in dispose. MakeDefMailMsg is static
 * and can be called without a dialog; it fetches the task ticket and turns the attachment list
 * from CalcAttachments into mail attachments.
 */
package com.ralletor.bg.core.server.monitor.application.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.mail.M_TMsg;
import com.ralletor.bg.core.server.log.Log_TProxy;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ticket.AT_ITicketExporter;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_ILogReader;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TListHTML;
import com.ralletor.bg.core.server.ui.general.BG_TLogListModel;
import com.ralletor.bg.core.server.ui.general.BG_TResizeGripper;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSoftLabel;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.mail.M_TDialog;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TActions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TApplication;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class LogDialog extends JDialog
{
   private static final long serialVersionUID = 1L;

   /**
    * Loads the "dialogs" localization database once, when the class is first used, so that every
    * "dialogs.log..." key translated below can be resolved.
    */
   static
   {
      Loc.addDatabase("dialogs");
   }

   /**
    * Fixed size returned by getPreferredSize, so pack() in the constructor always sizes a new
    * dialog to 650 by 500 whatever its content is.
    */
   private static Dimension sStartUpsize = new Dimension(650, 500);
   // Open dialogs, keyed by a list of the owner frame and the task ID
   private static Hashtable<ArrayList<Object>, LogDialog> sDialogs = new Hashtable<ArrayList<Object>, LogDialog>();

   /**
    * Set once by setTaskID during construction; it is the second half of the registry key and the
    * task used by refresh and by the mail handler.
    */
   private String iTaskID;
   private BG_TLogListModel iListModel;
   /**
    * Stays null unless setTicketExporter is called; with null, CalcAttachments leaves out the
    * extra ".tic" attachment for "swft" tickets.
    */
   private AT_ITicketExporter iTicketExporter;
   private JLabel iTaskType;

   /**
    * ArrayList equals and hashCode compare contents, so a fresh two-element list of the same owner
    * and task ID finds the entry put by the constructor. Returns null when no open dialog matches.
    */
   public static LogDialog getDialog(Frame owner, String taskID)
         throws Exception
   {
      ArrayList arl1 = new ArrayList(2);
      arl1.add(owner);
      arl1.add(taskID);
      LogDialog dlg = (LogDialog)sDialogs.get(arl1);
      return dlg;
   }

   /**
    * Creates and shows a dialog from task details the caller already has; passing null to
    * setLocationRelativeTo centres it on the screen.
    */
   public static LogDialog ShowLogFile(Frame parent, String taskID, String task, String taskloc, String ticketName)
      throws Exception
   {
      LogDialog ld = new LogDialog(parent, taskID, taskloc, getTaskIcon(task), ticketName);
      ld.setLocationRelativeTo(null);
      ld.setVisible(true);
      return ld;
   }

   /**
    * Looks up the task's name, localized name and ticket name on the task manager through the
    * proxy, then builds the dialog as ShowLogFile does. Any of these values is null if GetTaskInfo
    * leaves its key out.
    */
   public static LogDialog ShowDialog(Frame parent, String taskID, TM_TProxy proxy)
      throws Exception
   {
      Hashtable tasks = proxy.GetTaskInfo(taskID);
      String taskloc = (String)tasks.get("TaskNameLoc");
      String task = (String)tasks.get("TaskName");
      ImageIcon icon = getTaskIcon(task);
      String ticketName = (String)tasks.get("TicketName");
      LogDialog ld = new LogDialog(parent, taskID, taskloc, icon, ticketName);
      ld.setLocationRelativeTo(null);
      ld.setVisible(true);
      return ld;
   }

   public void setTicketExporter(AT_ITicketExporter ticketExporter)
   {
      iTicketExporter = ticketExporter;
   }

   /**
    * The order matters: the list model and its LogReader must exist before setTaskID uses them,
    * and the dialog is registered only after the whole UI is built. The LogReader opens a
    * Log_TProxy connection, so a failure to reach the host aborts construction with an exception.
    */
   private LogDialog(Frame owner, String taskID, String taskloc, Icon taskicon, String ticketName)
      throws Exception
   {
      super(owner, false);
      setTitle(Loc.translate("dialogs.log.TITLE"));
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      // The model owns the LogReader; dispose frees the model, and that is how the reader's
      // connection is closed.
      iListModel = new BG_TLogListModel(new LogReader());
      iTaskType = new SmallLabel(taskloc);
      iTaskType.setFont(iTaskType.getFont().deriveFont(Font.BOLD));

      JButton sendMailButton = new JButton(Loc.translate("dialogs.log.button.SEND_MAIL"));
      sendMailButton.putClientProperty("JComponent.sizeVariant", "small");
      sendMailButton.putClientProperty("JButton.buttonType", "roundRect");
      sendMailButton.addActionListener(new SendMailHandler());
      JButton refreshButton = new JButton(Loc.translate("dialogs.log.button.REFRESH"));
      refreshButton.putClientProperty("JComponent.sizeVariant", "small");
      refreshButton.putClientProperty("JButton.buttonType", "roundRect");
      refreshButton.addActionListener(new RefreshHandler());
      JPanel buttonpan = new JPanel();
      buttonpan.setBackground(Color.WHITE);
      buttonpan.setLayout(new BoxLayout(buttonpan, BoxLayout.LINE_AXIS));
      buttonpan.add(sendMailButton);
      buttonpan.add(refreshButton);

      JPanel infoPanel = new JPanel();
      infoPanel.setBackground(Color.white);
      CompoundBorder compoundBorder1 = new CompoundBorder(
            new MatteBorder(0, 0, 1, 0, new Color(0xdedede)),
            new EmptyBorder(5, 5, 2, 5));
      infoPanel.setBorder(compoundBorder1);
      infoPanel.setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();

      // Column 0 holds the captions, right-aligned; column 1 holds their values and takes all
      // extra width through weightx 1.0. GridBagLayout copies the constraints on each add, so
      // changing c and its insets afterwards does not affect components already added.
      c.gridx = 0;
      c.gridy = 0;
      c.insets = new Insets(0, 0, 3, 5);
      c.anchor = GridBagConstraints.NORTHEAST;

      infoPanel.add(new SmallSoftLabel(Loc.translate("dialogs.log.label.TASK_TYPE")), c);
      c.gridy++;
      // Only the first row keeps a 3-pixel gap below it; it is reset here and set again before the
      // value column.
      c.insets.bottom = 0;
      infoPanel.add(new SmallSoftLabel(Loc.translate("dialogs.log.label.TICKET_NAME")), c);

      c.gridy = 0;
      c.gridx++;
      c.weightx = 1.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets.bottom = 3;

      infoPanel.add(iTaskType, c);
      c.gridy++;
      c.insets.bottom = 0;
      infoPanel.add(new SmallLabel(ticketName), c);

      // Third row: the button panel starts under the values in column 1, left-aligned and not
      // stretched.
      c.gridx = 1;
      c.gridy++;
      c.gridwidth = 2;
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.WEST;
      infoPanel.add(buttonpan, c);

      // Separate constraints for the icon in column 2, spanning all three rows at the top right,
      // so the changes made to c do not carry over.
      GridBagConstraints c2 = new GridBagConstraints();
      c2.gridx = 2;
      c2.gridy = 0;
      c2.gridheight = 3;
      c2.anchor = GridBagConstraints.NORTHEAST;

      // getTaskIcon returns null when the task has no application or its icon fails to load; the
      // label then shows no image.
      JLabel iconLabel = new JLabel(taskicon);
      infoPanel.add(iconLabel, c2);

      BG_TListHTML list = new BG_TListHTML(iListModel);
      // calc preferred size
      StringBuffer sb = new StringBuffer(255);
      for (int i = 0; i < 255; i++)
         sb.append("M");
      list.setPrototypeCellValue(sb.toString());
      BG_TScrollPane scrollPane = new BG_TScrollPane(list);
      scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      // On macOS the horizontal scroll bar is turned off and a resize gripper is placed in the
      // lower right corner; other systems only get an empty border.
      if (BG_TSystem.MAC_OS_X)
      {
         scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
         scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
         scrollPane.setLowerRightCornerPolicy(1);
         scrollPane.setCorner(ScrollPaneConstants.LOWER_RIGHT_CORNER, new BG_TResizeGripper());
      }
      else
         scrollPane.setBorder(BorderFactory.createEmptyBorder());

      Container pane = getContentPane();
      pane.setLayout(new BorderLayout());
      pane.add(infoPanel, BorderLayout.NORTH);
      pane.add(scrollPane, BorderLayout.CENTER);
      pack();

      // The menu shortcut mask is Command on macOS and Control elsewhere, so Command+W or Ctrl+W
      // triggers the "close" action bound below.
      KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit
            .getDefaultToolkit().getMenuShortcutKeyMask());
      getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(stroke,
            "close");
      getRootPane().getActionMap().put("close", new CloseWindowAction());
      // The owner and task ID put into the registry here are the same values WindowClosedHandler
      // uses later to build its key for removal.
      setTaskID(taskID);
      // Add to Hashtable
      ArrayList arl1 = new ArrayList(2);
      arl1.add(owner);
      arl1.add(taskID);
      sDialogs.put(arl1, this);
      addWindowListener(new WindowClosedHandler());
      // End add to hashtable
   }

   /**
    * Looks up the application registered for the task name and asks it for its icon. Load errors
    * are printed, not thrown, so the dialog can still open without an icon.
    */
   private static ImageIcon getTaskIcon(String task)
   {
      BG_TImageIcon icon = null;
      TGF_TApplication app = TGFS_TActions.GetApplication(task);

      if (app != null)
      {
         try
         {
            icon = app.GetIcon();
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
      return (ImageIcon)icon;
   }

   private class RefreshHandler
         implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         refresh();
      }
   }

   /**
    * Builds the default message for this dialog's task, using the dialog title as subject suffix
    * and first body line, and the exporter set through setTicketExporter, then hands it to
    * M_TDialog with the owner frame as parent. Any failure is printed and shown to the user as an
    * error message with the exception text.
    */
   private class SendMailHandler
         implements ActionListener
   {
      public void actionPerformed(ActionEvent e)
      {
         try
         {
            M_TMsg msg = MakeDefMailMsg(iTaskID, getTitle(), Finder.getHost(), iTicketExporter);
            Frame parent = (Frame)getParent();
            M_TDialog.SendMailViaNTF(parent, msg, null);
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
            Msg.error(LogDialog.this, Loc.translate("dialogs.log.couldnotsendmail", ex.getMessage()));
         }
      }
   }

   /**
    * Stores the ID first, because Recall and every later refresh read iTaskID.
    */
   private void setTaskID(String taskID)
   {
      iTaskID = taskID;
      iListModel.Recall(iTaskID, true);
   }

   private void refresh()
   {
      iListModel.Recall(iTaskID, true);
   }

   /**
    * Overridden so the layout's computed size is ignored; see sStartUpsize.
    */
   public Dimension getPreferredSize()
   {
      return sStartUpsize;
   }

   /**
    * Freeing the model releases the LogReader's server connection. Nulling the field and checking
    * for null make a second call to dispose harmless.
    */
   public void dispose()
   {
      super.dispose();
      if (iListModel != null)
         iListModel.BGFree();
      iListModel = null;
   }

   /**
    * Runs after the window is disposed, whether by the close button with DISPOSE_ON_CLOSE or by
    * CloseWindowAction, and drops the registry entry so getDialog no longer returns this dialog.
    */
   private class WindowClosedHandler
         extends WindowAdapter
   {
      public void windowClosed(WindowEvent we)
      {
         ArrayList arl1 = new ArrayList(2);
         arl1.add(getOwner());
         arl1.add(iTaskID);
         sDialogs.remove(arl1);
      }
   }

   private class CloseWindowAction
         extends AbstractAction
   {
      /**
       * Sends a WINDOW_CLOSING event instead of calling dispose directly, so the shortcut follows
       * the same path as the window's close button, including the default close operation and
       * WindowClosedHandler.
       */
      public void actionPerformed(ActionEvent e)
      {
         dispatchEvent(new WindowEvent(LogDialog.this,
                                       WindowEvent.WINDOW_CLOSING));
      }
   }

   private class SmallSoftLabel
         extends BG_TSoftLabel
   {
      public SmallSoftLabel(String label)
      {
         super(label);
         putClientProperty("JComponent.sizeVariant", "small");
      }
   }

   private class SmallLabel
         extends JLabel
   {
      public SmallLabel(String label)
      {
         super(label);
         putClientProperty("JComponent.sizeVariant", "small");
      }
   }

   /**
    * Feeds the list model from the log server. Until SetSource gives it a task ID it reports size
    * 0 and returns no blocks.
    */
   private class LogReader
         implements BG_ILogReader, BG_IFreeable
   {
      private Log_TProxy iProxy;
      private String iLogTaskID;

      LogReader()
            throws Exception
      {
         iProxy = new Log_TProxy(Finder.getHost());
      }

      /**
       * Throwables are printed and swallowed so that freeing from dispose never throws. The proxy
       * is nulled, so calling it twice does nothing.
       */
      public void BGFree()
      {
         try
         {
            if (iProxy != null)
               iProxy.CancelConnection();
            iProxy = null;
         }
         catch (Throwable th)
         { th.printStackTrace(); }
      }

      public void SetSource(Object o)
      {
         System.out.println("LogReader - SetSource: " + o);
         // The source must be a String task ID; any other type makes this cast throw
         // ClassCastException.
         iLogTaskID = (String)o;
      }

      public Integer GetSize()
            throws Exception
      {
         Integer res;

         if (iLogTaskID == null)
            res = new Integer(0);
         else
            res = new Integer(iProxy.SizeTaskId(iLogTaskID));
         System.out.println("LogReader: GetSize: result = " + res);
         return res;
      }

      /**
       * Reads len units starting at pos from the task's log; how pos and len are counted is left
       * to ReadBlockTaskId.
       */
      public BG_TDataBlock GetBlock(int pos, int len)
            throws Exception
      {
         if (iLogTaskID != null)
            return iProxy.ReadBlockTaskId(iLogTaskID, pos, len);
         else
            return null;
      }
   }

   /**
    * Convenience overload: uses the host from Finder and no ticket exporter.
    */
   public static M_TMsg MakeDefMailMsg(String aTaskID, String aDialogTitle)
   {
      return MakeDefMailMsg(aTaskID, aDialogTitle, Finder.getHost(), null);
   }

   public static M_TMsg MakeDefMailMsg(String aTaskID, String aDialogTitle, String aHost, AT_ITicketExporter ticketExporter)
   {
      return MakeDefMailMsg(aTaskID, aDialogTitle, aHost, ticketExporter, null, null);
   }

   /**
    * The returned message always has a subject and a body: exceptions are printed and swallowed,
    * and the body keeps whatever text was appended before the failure. Proxies passed in stay open
    * for the caller; proxies created here are closed before returning.
    */
   public static M_TMsg MakeDefMailMsg(String aTaskID, String aDialogTitle, String aHost, AT_ITicketExporter ticketExporter,
                                       TM_TProxy tmProxy, CFS_TProxy cfsProxy)
   {
      M_TMsg msg = new M_TMsg();
      msg.SetSubject(Loc.translate("dialogs.log.mail.subj") + " " + aDialogTitle);
      AT_TTicket ticket = null;
      StringBuffer body = new StringBuffer();
      try
      {
         body.append(aDialogTitle);
         body.append("\n\n\n");
         TM_TProxy proxy = null;
         try
         {
            // If GetTaskTicket throws, the exception skips all attachment work and reaches the
            // outer catch, so the message holds only the title in its body.
            proxy = ((tmProxy != null) ? tmProxy : new TM_TProxy(aHost));
            ticket = proxy.GetTaskTicket(aTaskID);
         }
         finally
         {
            // Only a connection opened here is cancelled; a caller's tmProxy is left open.
            if (proxy != null && tmProxy == null)
            {
               proxy.CancelConnection();
            }
            proxy = null;
         }

         // The spec order L, T, I, O, R sets both the order of lines in the body and the order of
         // the attachments.
         Vector attachements = CalcAttachments(ticket, "L,T,I,O,R", body, aTaskID, aHost, ticketExporter);
         if (attachements != null)
         {
            Enumeration enum1 = attachements.elements();
            while (enum1.hasMoreElements())
            {
               Object o = enum1.nextElement();
               // CalcAttachments returns three kinds of element: File, BG_TURL, or a two-element
               // String array of file name and text content. Anything else is added to the
               // attachment vector as it is.
               if (o instanceof File)
                  msg.AddAttachment((File)o);
               else if (o instanceof BG_TURL)
                  msg.AddAttachment((BG_TURL)o);
               else if (o instanceof String[])
                  msg.AddAttachment(((String[])(String[])o)[0], ((String[])(String[])o)[1]);
               else
                  msg.GetAttachments().addElement(o);
            }
         }

         // For tickets whose task name is "swft", the configuration tree
         // "Resources/tname_user_v010" is also attached as readable text named after the task ID
         // with ".tic.sn". Errors here are printed, and the message is still returned.
         if (ticket != null && "swft".equals(ticket.TaskName()))
         {
            CFS_TProxy cfsProxy1 = null;
            try
            {
               cfsProxy1 = (cfsProxy != null ? cfsProxy : new CFS_TProxy(aHost));
               BG_TTree tree = (BG_TTree)cfsProxy1.Get("Resources/tname_user_v010");
               String swftdata = BG_THumanReadableOutputStream.AsString(tree);
               String fileName = aTaskID + ".tic.sn";
               msg.AddAttachment(fileName, swftdata);
            }
            catch (Throwable ex1)
            {
               ex1.printStackTrace();
            }
            finally
            {
               if (cfsProxy1 != null && cfsProxy == null)
                  cfsProxy1.CancelConnection();
               cfsProxy1 = null;
            }
         }

      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      msg.SetBody(body.toString());
      return msg;
   }

   /**
    * Walks the comma-separated spec, token by token and case-insensitively; unknown tokens are
    * ignored. For each token it appends a line to body and adds the matching items to the returned
    * vector. For example "L,T" yields the log URL, then the ticket text, plus the ".tic" export
    * for "swft" tickets when an exporter is set.
    */
   private static Vector CalcAttachments(AT_TTicket ticket, String filespec, StringBuffer body, String aTaskID, String aHost,
                                         AT_ITicketExporter ticketExporter)
         throws Exception
   {
      Vector out = new Vector(5);
      // this list contains one or more particles.
      // each particle corresponds to an attached file.
      // According to its value, it requires to compute and for attach a specified file to the e-mail.
      StringTokenizer toks2 = new StringTokenizer(filespec, ","); //$NON-NLS-1$
      Exception excp = null;
      while (toks2.hasMoreTokens())
      {
         String tok = toks2.nextToken();
         if (tok.equalsIgnoreCase("I")) //$NON-NLS-1$
         {
            // Attached the input files
            if (ticket.Inputs().size() != 0)
               body.append("Input url(s):\n"); //$NON-NLS-1$
            // Input URLs are added in ticket order; the header line is written only when there is
            // at least one input.
            Enumeration enum1 = ticket.Inputs().elements();
            while (enum1.hasMoreElements())
            {
               BG_TURL item = (BG_TURL)enum1.nextElement();
               body.append(" - "); //$NON-NLS-1$
               body.append(item.FileName());
               body.append(" (see attachement) \n"); //$NON-NLS-1$
               out.addElement(item);
            }
         }
         else if (tok.equalsIgnoreCase("O")) //$NON-NLS-1$
         {
            // Attached the output files
            if (ticket.Outputs().size() != 0)
               body.append("Output url(s):\n"); //$NON-NLS-1$
            Enumeration enum1 = ticket.Outputs().elements();
            while (enum1.hasMoreElements())
            {
               BG_TURL item = (BG_TURL)enum1.nextElement();
               // Null output entries are skipped, so they add neither a body line nor an
               // attachment.
               if (item == null)
                  continue;
               body.append(" - "); //$NON-NLS-1$
               body.append(item.FileName());
               body.append(" (see attachement) \n"); //$NON-NLS-1$
               out.addElement(item);
            }
         }
         else if (tok.equalsIgnoreCase("T")) //$NON-NLS-1$
         {
            // Attached the ticket
            String[] acont = new String[2];
            // The ticket is attached as text named after its task ID with ".ticket", for example
            // "42.ticket" for task 42.
            acont[0] = ticket.TaskID() + ".ticket"; //$NON-NLS-1$
            acont[1] = BG_THumanReadableOutputStream.AsString(ticket);
            body.append("Ticket: .ticket (see attachement) \n"); //$NON-NLS-1$
            out.addElement(acont);

            if (ticketExporter != null && "swft".equals(ticket.TaskName()))
            {
               try
               {
                  ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
                  // The exporter writes to memory, and the bytes are decoded as UTF-8 into the
                  // text of a ".tic" attachment; an export failure only drops this attachment.
                  ticketExporter.ExportTicket(ticket, baos);

                  // import file
                  acont = new String[2];
                  acont[0] = ticket.TaskID() + ".tic"; //$NON-NLS-1$
                  acont[1] = baos.toString("utf-8");
                  baos = null;

                  body.append("Ticket(Import): .tic (see attachement) \n"); //$NON-NLS-1$
                  out.addElement(acont);
               }
               catch (Throwable th)
               {
                  th.printStackTrace();
               }
            }
         }
         else if (tok.equalsIgnoreCase("L")) //$NON-NLS-1$
         {
            // Attach the log file of the task
            Log_TProxy lproxy = null;
            // Failures to reach the log server are printed and swallowed so the other tokens are
            // still processed. The connection opened here is always cancelled in finally.
            try
            {
               lproxy = new Log_TProxy(aHost);
               BG_TURL url = lproxy.URLforTaskId(aTaskID);
               body.append("LogFile "); //$NON-NLS-1$
               body.append(url.FileName());
               body.append(" (see attachement) \n"); //$NON-NLS-1$
               out.addElement(url);
            }
            catch (Exception ex)
            {
               ex.printStackTrace();
            }
            finally
            {
               if (lproxy != null)
                  lproxy.CancelConnection();
            }
         }
         else if (tok.equalsIgnoreCase("R")) //$NON-NLS-1$
         {
            // Attached the reports
            try
            {
               // Each report is a Hashtable whose "url" entry holds a BG_TURL; reports without a
               // URL are skipped, and any error ends only the report part.
               Vector reports = ticket.GetReports();
               if (reports != null)
               {
                  Enumeration enum1 = reports.elements();
                  while (enum1.hasMoreElements())
                  {
                     Hashtable report = (Hashtable)enum1.nextElement();
                     BG_TURL url = (BG_TURL)report.get("url"); //$NON-NLS-1$
                     if (url == null)
                        continue;
                     body.append("Report "); //$NON-NLS-1$
                     body.append(url.FileName());
                     body.append(" (see attachement) \n"); //$NON-NLS-1$
                     out.addElement(url);
                  }
               }
            }
            catch (Exception e1)
            {
               e1.printStackTrace();
            }
         }
      }
      return out;
   }
}
