/*
 * Lets a user choose an FTP server, browse its remote file tree and fetch the selected files into
 * a destination folder, optionally removing the remote copies and keeping backups.
 * BG_TFtpUploader.Upload drives the flow: it loads the backup settings (TBUInfo) from the
 * configuration store, builds a TFtpReq seeded with the last session, and shows the modal
 * FtpConfigurationDialog, where connecting and directory listing run through FtpProgressDialog and
 * the lazily loading FtpTreeTableModel. Once the user approves, changed settings are stored, and a
 * modal TFtpUploadMonitor stays open while a TCoordinator thread fetches each selected file over
 * the link held by the request. The link and the coordinator report progress to the monitor as
 * Observer messages, which the monitor turns into labels, error prompts and the coordinator's
 * handled and not-handled lists. The static sPrevFtpSession carries the last server's session data
 * from one run to the next.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.notify.server.NTF_IFtpLink;
import com.ralletor.bg.core.server.notify.server.NTF_IUploadLink;
import com.ralletor.bg.core.server.notify.server.NTF_TFTPFile;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.borders.BG_TEmptyBorder;
import com.ralletor.bg.core.server.ui.general.borders.BG_TTableBorder;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.treetable.BG_ITreeTableModel;
import com.ralletor.bg.core.server.ui.general.treetable.BG_TAbstractTreeTableModel;
import com.ralletor.bg.core.server.ui.general.treetable.BG_TTreeTable;
import com.dorviza.utl.ftp.F_TSrvInfo;
import com.dorviza.utl.ftp.F_TSrvInfoHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.tree.TreeCellRenderer;

/**
 * Fetches files from an FTP site into a destination folder
 */
public class BG_TFtpUploader
{
   static {
      // Runs once when the class is initialized, before any instance translates the ftp.* keys
      // used below.
      Loc.addDatabase("ftp");
   }
   /**
    * Session data of the last server used, shared by all instances; the coordinator thread writes
    * it after the server info update, and each new TFtpReq receives it as its starting session. It
    * is null until a first fetch has run.
    */
   private static Hashtable<String, Object>  sPrevFtpSession;
   /**
    * Parent of the dialogs, and the window marked busy while the transfer runs.
    */
   private        Window                     iOwner;
   /**
    * Folder the files are fetched into; while it is unset, Upload shows nothing and returns null.
    */
   private        BG_TURL                    iDestination;
   /**
    * Passed to NTF_TProxy when a proxy is opened at the start of each Upload call.
    */
   private        String                     iHost;
   /**
    * Configuration store read and written for the backup settings; when it is null, TBUInfo keeps
    * its defaults and Store does nothing.
    */
   private        CFS_TProxy                 iCfsProxy;
   /**
    * Passed on to the dialog and the coordinator for F_TSrvInfoHandler, which lists the known
    * servers and records the one used.
    */
   private        J_TProxy                   iJobProxy;

   /**
    * Constructor
    * @param aFtpOwner Window that owns the FTP dialog
    * @param aHostName name of the FTP host
    * @param aCfsProxy CFS_Proxy pointing to configuration folder where information for the FTP dialog can be stored
    * @param aJobProxy J_TProxy
    */
   public BG_TFtpUploader(Window aFtpOwner, String aHostName, CFS_TProxy aCfsProxy, J_TProxy aJobProxy)
   {
      iOwner     = aFtpOwner;
      iHost      = aHostName;
      iCfsProxy  = aCfsProxy;
      iJobProxy  = aJobProxy;
   }

   /**
    * Must be called before Upload; otherwise Upload returns null without showing any dialog.
    */
   public void SetDestination(BG_TURL aDestination)
   {
      iDestination = aDestination;
   }

   /**
    * @return the uploaded files
    */
   public BG_TURL[] Upload()
   {
      // Stays null when there is no destination, the proxy cannot be created or the user cancels
      // the dialog; otherwise it holds the files the coordinator reports as handled.
      BG_TURL[]     downLoaded = null;
      NTF_TProxy     proxy = null;
      
      if (iDestination != null) {
         // Loads the saved remove-remote and backup settings; the request wraps this object, so
         // dialog edits go straight into it and set its change flag.
         TBUInfo       BUInfo = new TBUInfo(iCfsProxy);
         TFtpReq       ftpReq = new TFtpReq(iDestination, BUInfo, sPrevFtpSession);
         
         // If the proxy cannot be created, Upload returns null at once, before any dialog is
         // opened.
         try {
            proxy = new NTF_TProxy(iHost);
         }
         catch(Exception exc) {
            exc.printStackTrace();
            return downLoaded;
         }
         
         // Blocks until the modal configuration dialog closes; yes() sets iApproved and cancel()
         // clears it.
         FillFtpReq(ftpReq, proxy);
         if (ftpReq.iApproved) {
            // Settings are persisted only on approval, and only when a setter actually changed a
            // value.
            if (BUInfo.isChanged())
               BUInfo.Store(iCfsProxy);
               
            // Logs the destination, host, user and each selected remote path to standard output.
            ftpReq.Pr(System.out);
            downLoaded = Upload(ftpReq);
         }
         // Closes whatever link is still left in the request, which also covers a dialog that
         // connected and was then cancelled.
         ftpReq.FreeFtpLink();
      }
      
      // The proxy connection is cancelled on every path that created it.
      if (proxy != null)
         proxy.CancelConnection();
         
      return downLoaded;
   }
   
   private void FillFtpReq(TFtpReq aFtpReq, NTF_TProxy aProxy)
   {
      // An exception from building or running the dialog is only printed; if it occurs before
      // approval, iApproved stays false and Upload fetches nothing.
      try {
         FtpConfigurationDialog  ftp = new FtpConfigurationDialog(iOwner, iJobProxy);
         
         // The proxy must be set before Start, because the connect action reads it.
         ftp.setNtfTProxy(aProxy);
         // Fills the controls from the request and the stored server list; it must come before
         // Start, which shows the modal dialog.
         ftp.SetFtpReq(aFtpReq);
         // Returns only after the modal dialog has been hidden.
         ftp.Start();
         ftp.dispose();
      }
      catch(Exception exc) {
         exc.printStackTrace();
      }
   }
   
   private BG_TURL[] Upload(TFtpReq aFtpReq)
   {
      BG_TURL[]             downLoaded = null;
      TFtpUploadMonitor      monitor = null;
      
      if (iOwner instanceof JDialog) {
         monitor = new TFtpUploadMonitor((JDialog)iOwner);
      }
      else {
         monitor = new TFtpUploadMonitor(iOwner);
      }
      monitor.setTitle(Loc.translate("ftp.tit.doupl", aFtpReq.getHost(false)));
      
      // The owner stays busy until the finally block turns it off.
      BGUtilities.setGlobalBusyOn(iOwner);
      BGUtilities.centerWindow(monitor);
      
      try {
         TCoordinator   coordinator;
         
         // The coordinator later reaches the monitor through GetMonitor() to post the file count
         // and the end-of-transfer messages.
         aFtpReq.getFtpLink().SetMonitor(monitor);
         // The coordinator must be attached to the monitor before SetFtpReq starts its thread,
         // because update() calls into iFP as soon as messages arrive.
         coordinator = new TCoordinator(iJobProxy);
         monitor.SetCoordinator(coordinator);
         coordinator.SetFtpReq(aFtpReq);
         //modal monitor blocks until it is closed
         if (monitor.IsOKToVisualize())
            monitor.setVisible(true);
         // Runs once the modal monitor is hidden, whether through Close after the end or through
         // Cancel; it stops the link if the thread is still fetching and does nothing if Cancel
         // already ran.
         coordinator.Cancel();
         // Returns only the URLs reported as handled so far; the daemon thread is not joined.
         return coordinator.GetHandledFiles();
      }
      catch(Exception exc) {
         exc.printStackTrace();
      }
      finally {
         // Frees the monitor's components and restores the owner's busy state, even after an
         // exception was printed.
         BG_TFree.BGFree(monitor.getContentPane());
         monitor.dispose();
         BGUtilities.setGlobalBusyOff(iOwner);
      }
      
      // Reached only after an exception, so the result is null.
      return downLoaded;
   }

   /**
    * Runs the actual fetch on a daemon thread and collects the outcome that the monitor reports
    * back.
    */
   private static class TCoordinator implements Runnable
   {
      /**
       * Cleared when run finishes.
       */
      private  Thread                 iThread;
      /**
       * Set by Cancel from the UI side and read by the fetch loop on the coordinator thread; once
       * it is set, no further file is started.
       */
      private  boolean                     iCanceled = false;
      private  TFtpReq                    iFtpReq; 
      /**
       * URLs of fetched files, appended by the monitor for each sStateFtpGetted message whose file
       * does not have flag 4 set.
       */
      private  List<BG_TURL>      iFilesHandled = new ArrayList(200);
      /**
       * Names of files that finished with flag 4 set; the list is created lazily, so null means
       * none.
       */
      private  List<String>       iFilesNotHandled;
      private  J_TProxy             iJobProxy;

      private TCoordinator(J_TProxy aJobProxy)
      {
         iJobProxy = aJobProxy;
      }
      
      void Cancel()
      {
         // Only the first call acts; later calls return at once.
         if (!iCanceled) {
            NTF_IFtpLink  ftpLink;
         
            iCanceled = true;
            // Shares the lock with the final FreeFtpLink in run, so the link is not cancelled
            // while it is being closed and nulled.
            synchronized(this) {
               if (iFtpReq != null) {
                  ftpLink = iFtpReq.getFtpLink();
                  if (ftpLink != null) {
                     ftpLink.Cancel();
                  }
               }
            }
         }
      }
      
      void SetFtpReq(TFtpReq aFtpReq)
      {
         // Stores the request and starts the fetch thread immediately; as a daemon thread it does
         // not keep the process alive.
         iFtpReq = aFtpReq;
         iThread = new Thread(this, "Coordinator");
         iThread.setDaemon(true);
         iThread.start();
      }

      /**
       * Called from the monitor's update for a finished file with flag 4 set.
       */
      void WhenFileNotHandled(NTF_TFTPFile aFile)
      {
         if (iFilesNotHandled == null)
            iFilesNotHandled = new ArrayList(10);
         iFilesNotHandled.add(aFile.getNam());
      }

      /**
       * Keeps the file's downloaded URL for GetHandledFiles.
       */
      void WhenFileHandled(NTF_TFTPFile aFile)
      {
         iFilesHandled.add(aFile.GetDownLoadedURL());
      }

      int GetNumberOfHandledFiles()
      {
         return iFilesHandled.size();
      }

      /**
       * Returns 0 while the list has never been created.
       */
      int GetNumberOfNotHandledFiles()
      {
         int nb = 0;
         
         if (iFilesNotHandled != null)
            nb = iFilesNotHandled.size();
         
         return nb;
      }
      
      /**
       * Copies the list into a new array; a fetch that handled nothing gives a zero-length array,
       * not null.
       */
      BG_TURL[] GetHandledFiles()
      {
         BG_TURL[] files = new BG_TURL[iFilesHandled.size()];
         
         for (int i = 0; i < files.length; i++)
            files[i] = iFilesHandled.get(i);
            
         return files;
      }

      //Runnable -------------------------------------------------------------
      
      @Override
      public void run()
      {
         // Starts as an empty array, so the final count message reads 0 when nothing was fetched.
         BG_TURL[]             downLoaded = new BG_TURL[0];
         TFtpReq               ftpReq = iFtpReq;
         NTF_IFtpLink          ftpLink = ftpReq.getFtpLink();
         Vector               toDownLoad;
         int                  i, size;
         // The link was opened by the connect action in the dialog; without it nothing is fetched.
         boolean               connected = ftpLink != null;
         F_TSrvInfo             srvInfo;
         
         if (connected) {
            toDownLoad = ftpReq.getToDownLoad();

            size = toDownLoad.size();
            // Posts the number of files to fetch to the monitor as a Short message.
            ftpLink.GetMonitor().update(null, (short)size);
            
            // Records the server used through the handler; the data it returns becomes the
            // starting session for the next Upload.
            srvInfo = new F_TSrvInfoHandler(iJobProxy).Upd(ftpReq);
            if (srvInfo != null)
               sPrevFtpSession = srvInfo.getAllData();

            // iCanceled is checked before each file, so Cancel stops the loop at the next file
            // while also cancelling the running transfer through the link.
            for (i = 0;
                 !iCanceled && i < size;
                 i++) {
               // Each call fetches one file into the destination, removing the remote copy as the
               // flag says; the backup folder is passed only when backup is on. downLoaded keeps
               // only the result of the last call.
               downLoaded = ftpLink.GetFile((NTF_TFTPFile)toDownLoad.elementAt(i),
                                            ftpReq.getDestination(),
                                            ftpReq.isRemoveRemote(),
                                            ftpReq.isMakeBackup() ? ftpReq.getBackupFolder() : null);
            }
            // -1 tells the monitor the run is over: it switches to Close mode and shows the
            // summary.
            ftpLink.GetMonitor().update(null, (short)-1);
            // A String message reaches the monitor's final branch and is printed.
            ftpLink.GetMonitor().update(null, "Handled files:"+downLoaded.length);
         }
         else {
            System.out.println("No FTP connection.");
         }
         
         // Uses the same lock as Cancel, so the link is closed and nulled while Cancel cannot be
         // using it.
         synchronized(this) {
            iFtpReq.FreeFtpLink();
         }
         
         iThread = null;
      }//run
   }

   /**
    * Modal progress dialog that is also the Observer receiving the link's and the coordinator's
    * messages.
    */
   private static class TFtpUploadMonitor extends JDialog implements Observer
   {
      /**
       * Set through SetCoordinator before the thread starts; update and the button forward to it.
       */
      private     TCoordinator       iFP;
      private     BG_TButton                 iBtn;
      private     JLabel                     iLab1;
      private     JLabel                     iLab2;
      private     BG_TImageIcon              iIc1;
      /**
       * Cleared when the upload service is unreachable, so that Upload skips showing the dialog.
       */
      private     boolean                    iOKtoVisualize = true;

      public TFtpUploadMonitor(Window aF)
      {
         super(aF);
         // Modal, so setVisible(true) in Upload blocks until the dialog is hidden.
         this.setModal(true);
         Build();
         // Closing the window only hides it, which ends the modal wait in Upload.
         setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
      }
   
      public boolean IsOKToVisualize()
      {
         return iOKtoVisualize;
      }
      
      private void SetCoordinator(TCoordinator aFP)
      {
         iFP = aFP;
      }
      
      /**
       * The command "ca" makes the button cancel the fetch; any other command, here "cl", makes it
       * close the dialog, and the caption follows the mode.
       */
      private void SetMode(String aMode)
      {
         iBtn.setActionCommand(aMode);
         iBtn.setText(Loc.translate("applications.caption."+(aMode.equals("ca") ? "CANCEL" : "CLOSE")));
      }
   
      private void Build()
      {
         JPanel jp;
         // Created with the Close caption, then switched to Cancel mode before anything is shown.
         iBtn = new BG_TButton(Loc.translate("applications.caption.CLOSE"));
         iBtn.addActionListener(new AL1());
         SetMode("ca");
         jp = Build0();
         jp.setBorder(new EmptyBorder(6,6,6,6));
         getContentPane().add(jp);
         // Enter triggers the button in whichever mode it is in.
         getRootPane().setDefaultButton(iBtn);
         pack();
      }
      
      private JPanel Build0()
      {
         JPanel         x, cont;
         GridBagConstraints   c;
         
         // Shown beside the current file name until the completion message clears it.
         iIc1 = BG_TImageIcon.LoadImageFor("busy");
         // The counter starts at 0; update later sets it to the handled count plus one.
         iLab1 = new JLabel(Loc.translate("ftp.desc.downldg", "0"));
         iLab2 = new JLabel(Loc.translate("ftp.desc.downldgfile", ""));
         // Text comes before the icon, so the busy icon trails the file name.
         iLab2.setHorizontalTextPosition(JLabel.LEADING);

         x = new JPanel(new GridBagLayout());
         c = new GridBagConstraints();
         c.gridy = 0;
         c.insets.right = 2;
         c.weightx = 1.0d;
         c.fill = GridBagConstraints.HORIZONTAL;
         c.gridx = 0;x.add(iLab1, c);
         c.gridy = 1;c.gridx = 0;x.add(iLab2, c);

         cont = new JPanel(new GridBagLayout());
         cont.setPreferredSize(new Dimension(400, 100)); 

         c = new GridBagConstraints();
         c.gridx = 0;
         c.fill = GridBagConstraints.HORIZONTAL;
         c.weightx = 1.0d;
         c.insets.bottom = 4;
         c.gridy = 0; cont.add(x, c);

         c.fill = GridBagConstraints.NONE;
         c.anchor = GridBagConstraints.EAST;
         c.insets.top = 4;
         // Right-aligned under the labels, with extra space above.
         c.gridy = 2; cont.add(iBtn, c);
         
         return cont;
      }
      
      private void ShowErr(String aTxt)
      {
         int res;
         Object[] options = null;
         
        // Blocks the calling thread until the user answers.
        res = JOptionPane.showOptionDialog(this,
                                           aTxt, 
                                           Loc.translate("applications.title.ERROR"),
                                           JOptionPane.OK_CANCEL_OPTION,
                                           JOptionPane.ERROR_MESSAGE,
                                           null,
                                           options,
                                           null);
         // showOptionDialog with null options returns the chosen button's option value. OK or
         // closing the box (-1) lets the transfer go on; Cancel stops the coordinator and hides
         // the monitor.
         if (res == JOptionPane.CANCEL_OPTION) { //stop continuation

            // Stops the fetch before hiding, so the Cancel that Upload calls afterwards finds it
            // already done.
            iFP.Cancel();
            setVisible(false);
         }
      }
      
      //Observer ---------------------------------------------------------------------------------
      
      /**
       * @param aObs [in] Observable
       * @param aMsg [in] Object
       */
      public void update(Observable aObs, Object aMsg)
      {
         BG_EException      BGExc;
         String            err = null;
         String            nam, str;
         
         // Dispatches on the message type: an Object[] carries a state or error code at index 0
         // with details after it; an Exception is printed; an Integer is an upload-link state
         // logged to the console; Short -1 marks the end; anything else is printed. A null message
         // is ignored.
         if (aMsg == null) {
         }
         else if (aMsg instanceof Object[]) {
            Object[]    objs = (Object[])aMsg;
            Integer      msgNo = (Integer)objs[0];
            NTF_TFTPFile   ftpFile;
            BG_TURL      url;
            
            // Connection states need no change on screen.
            if (NTF_IFtpLink.sStateFtpConnecting.equals(msgNo) ||
                NTF_IFtpLink.sStateFtpConnected.equals(msgNo)) {
            }
            else if (NTF_IFtpLink.sStateFtpGetting.equals(msgNo)) {
               // Index 1 holds the file about to be fetched.
               ftpFile = (NTF_TFTPFile)objs[1];
               url = ftpFile.GetDownLoadedURL();
               // Stays "?" when the file has no downloaded URL and flag 4 is not set.
               nam = "?";
               err = null;
               // With flag 4 set, the ftp.err.dl1 text is shown in an error box after the labels
               // are updated; otherwise the label shows name and size, e.g. "a.txt (3KB )   " for
               // 3500 bytes.
               if (ftpFile.IsFlagSet(4)) {
                  err = Loc.translate("ftp.err.dl1", ftpFile.getNam());
               }
               else if (url != null) {
                  StringBuffer        b = new StringBuffer(80);
                  
                  b.append(url.FileName());
                  b.append(" (");
                  b.append(FtpConfigurationDialog.FtpTreeTableModel.GetSizeString(ftpFile.getSize(), true));
                  b.append(" )   ");
                  nam = b.toString();
               }
               // Shows the 1-based number of the file in progress: with 2 files handled it reads
               // 3.
               iLab1.setText(Loc.translate("ftp.desc.downldg", String.valueOf(iFP.GetNumberOfHandledFiles()+1)));
               iLab2.setText(Loc.translate("ftp.desc.downldgfile", nam));
               iLab2.setIcon(iIc1);
               if (err != null)
                  ShowErr(err);
            }
            else if (NTF_IFtpLink.sStateFtpGetted.equals(msgNo)) {
               // A finished file goes to the not-handled list when flag 4 is set, else its URL
               // goes to the handled list; messages that arrive before SetCoordinator are dropped.
               ftpFile = (NTF_TFTPFile)objs[1];
               if (iFP != null) {
                  if (ftpFile.IsFlagSet(4)) {
                     iFP.WhenFileNotHandled(ftpFile);
                  }
                  else {
                     iFP.WhenFileHandled(ftpFile);
                  }
               }
            }
            else if (NTF_IFtpLink.sErrFtpGetSrvExc.equals(msgNo)) {
               // Starts from the generic server error text and uses the BG_EException message when
               // index 2 carries one; the final text combines the file name and that reason.
               str = Loc.translate("upload.err.srv");
               nam = (String)objs[1];
               if (objs.length >= 3 && objs[2] instanceof BG_EException) {
                  BGExc = (BG_EException)objs[2];
                  str = BGExc.getMessage();
               }
               str = Loc.translate("upload.err.fil", nam, str);
               System.out.println(str);
               ShowErr(str);
            }
            else if (NTF_IFtpLink.sErrFtpGetting.equals(msgNo)) {
               // Index 1, when present, is appended as the reason.
               str = "Ftp failed ";
               if (objs.length > 1 && objs[1] != null)
                  str += objs[1].toString();
               System.out.println(str);
               ShowErr(str);
            }
            else if (NTF_IUploadLink.sErrClosing.equals(msgNo)) {
               str = "Closing upload link failed.";
               System.out.println(str);
            }
            else if (NTF_IUploadLink.sErrUnConnectable.equals(msgNo)) {
               // Hides the monitor and clears iOKtoVisualize, so Upload does not show it if this
               // message arrives before setVisible; the error box is owned by the monitor.
               err = "Upload Service unavailable";
               if (objs.length >= 3 && objs[2] != null && objs[2] instanceof Exception) {
                  err = ((Exception)objs[2]).getMessage();
               }
               iOKtoVisualize = false;
               setVisible(false);
               Msg.error(this, "upload.err.con", err);
            }
            // Any detail at index 2 is then dispatched again through this method, so an Exception
            // there is printed and a nested Object[] is handled the same way.
            if (objs.length >= 3 && objs[2] != null)
               update(aObs, objs[2]);
         }
         else if (aMsg instanceof Exception) {
            ((Exception)aMsg).printStackTrace();
         }
         else if (aMsg instanceof Integer) {
            Integer  msgNo = (Integer)aMsg;
            // An unknown code prints an empty line.
            str = "";
            if (NTF_IUploadLink.sStateConnected.equals(msgNo)) {
               str = "Link for uploading established.";
            }
            else if (NTF_IUploadLink.sStateClosing.equals(msgNo)) {
               str = "Closing link for uploading ...";
            }
            else if (NTF_IUploadLink.sStateClosed.equals(msgNo)) {
               str = "Link for uploading closed.";
            }
            else if (NTF_IUploadLink.sStateCompleted.equals(msgNo)) {
               str = "Uploading completed.";
            }
            else if (NTF_IUploadLink.sErrIsClosed.equals(msgNo)) {
               str = "Upload link is already closed.";
            }
            System.out.println(str);
         }
         else if (aMsg instanceof Short) {
            // -1 ends the run: the button turns to Close and the summary reports failures, e.g. 2
            // not-handled files select the _err variant with "2".
            if (((Short)aMsg).intValue() == -1) {
               int      notHandled = iFP.GetNumberOfNotHandledFiles();
               String   str2;
               
               SetMode("cl");
               if (notHandled <= 0)
                  str2 = Loc.translate("ftp.desc.downldgcompl");
               else
                  str2 = Loc.translate("ftp.desc.downldgcompl_err", notHandled+"");
                  
               iLab2.setText(str2);
               iLab2.setIcon(null);
            }
         }
         else {
            System.out.println(aMsg.toString());
         }
         
      }//update

      //-----------------------------------------------------------------------------------------
      //Action handling
      
      /**
       * Manages cancel and close actions
       */
      private class AL1 implements ActionListener
      {
         /**
          * The button's action command decides: "ca" cancels the coordinator while the dialog
          * stays open; any other command hides the dialog, which ends Upload's modal wait.
          */
         public void actionPerformed(ActionEvent aE)
         {
            if (aE.getActionCommand().equals("ca")) { //cancel
               if (iFP != null)
                  iFP.Cancel();
            }
            else { //close
               setVisible(false);
            }
         }
      }
   }//TFtpUploadMonitor
   
   /**
    * Remove-remote and backup settings, loaded from and stored to the configuration store, with a
    * change flag so that Upload writes them only after an edit.
    */
   private static class TBUInfo
   {
      /**
       * The trailing slash lets the attribute names be appended for SetAt; the branch itself is
       * addressed without it, as "Resources/FtpBackup".
       */
      private static final String   CFS_PATH_FTP_BACKUP = "Resources/FtpBackup/";
      private static final String   CFS_ATTRIBUTE_REMOVE_REMOTE = "RemoveRemote";
      private static final String   CFS_ATTRIBUTE_BACKUP = "Backup";
      private static final String   CFS_ATTRIBUTE_BACKUP_FOLDER = "BackupFolder";
      
      private   boolean   iChanged = false;
      private   BG_TURL  iBackupFold;
      /**
       * Defaults when nothing is stored: no backup, and the remote files are kept.
       */
      private   boolean   iMakeBackup = false;
      private   boolean   iRemoveRemote = false;
      
      TBUInfo(CFS_TProxy aCfsProxy)
      {
         if (aCfsProxy != null) {
            BG_TTree             tree;
            Object               data;
            Boolean              val;
            
            try {
               aCfsProxy.BranchAt(CFS_PATH_FTP_BACKUP.substring(0, CFS_PATH_FTP_BACKUP.length()-1));
               tree = (BG_TTree)aCfsProxy.Get(CFS_PATH_FTP_BACKUP.substring(0, CFS_PATH_FTP_BACKUP.length()-1));
               if (tree != null) {
                  // Missing children leave the defaults in place.
                  val = (Boolean)tree.GetDataOfChild(CFS_ATTRIBUTE_BACKUP, 47);
                  if (val != null)
                     iMakeBackup = val.booleanValue();
                  val = (Boolean)tree.GetDataOfChild(CFS_ATTRIBUTE_REMOVE_REMOTE, 47);
                  if (val != null)
                     iRemoveRemote = val.booleanValue();
                  // Keeps the rule that backup is only on while remote removal is on, even if the
                  // stored values disagree.
                  if (!iRemoveRemote)
                     iMakeBackup = false;
                  data = tree.GetDataOfChild(CFS_ATTRIBUTE_BACKUP_FOLDER, 47);
                  // A stored value that is not a BG_TURL leaves the backup folder null.
                  if (data instanceof BG_TURL)
                     iBackupFold = (BG_TURL)data;
                  // Loading does not count as a change.
                  iChanged = false;
               }
            }
            catch(Exception exc) {
               // A failing read keeps whatever was read before the failure.
               exc.printStackTrace();
            }
         }
      }
      
      void Store(CFS_TProxy aCfsProxy)
      {
         if (aCfsProxy != null) {
            try {
               aCfsProxy.BranchAt(CFS_PATH_FTP_BACKUP.substring(0, CFS_PATH_FTP_BACKUP.length()-1));
               // Writes all three values under the branch, e.g.
               // "Resources/FtpBackup/RemoveRemote"; the folder may be written as null.
               aCfsProxy.SetAt(CFS_PATH_FTP_BACKUP+CFS_ATTRIBUTE_REMOVE_REMOTE, iRemoveRemote ? Boolean.TRUE : Boolean.FALSE);
               aCfsProxy.SetAt(CFS_PATH_FTP_BACKUP+CFS_ATTRIBUTE_BACKUP, iMakeBackup ? Boolean.TRUE : Boolean.FALSE);
               aCfsProxy.SetAt(CFS_PATH_FTP_BACKUP+CFS_ATTRIBUTE_BACKUP_FOLDER, iBackupFold);
               // Cleared only after all three writes succeed.
               iChanged = false;
            }
            catch(Exception exc) {
               exc.printStackTrace();
            }
         }
      }
      
      void setRemoveRemote(boolean aFlag)
      {
         if (aFlag != iRemoveRemote)
            iChanged = true;
         iRemoveRemote = aFlag;
         // Turning removal off forces backup off, the same rule the constructor applies.
         if (!iRemoveRemote)
            iMakeBackup = false;
      }
      void setMakeBackup(boolean aFlag)
      {
         // Does not check the removal flag, so callers set backup before removal and let
         // setRemoveRemote have the final say.
         if (aFlag != iMakeBackup)
            iChanged = true;
         iMakeBackup = aFlag;
      }
      void setBackupFolder(BG_TURL aFolder)
      {
         // Marks a change when going from a folder to null, from null to a folder, or to a folder
         // that is not equal.
         if (aFolder == null) {
            if (iBackupFold != null)
               iChanged = true;
         }
         else if (!aFolder.equals(iBackupFold))
            iChanged = true;
         iBackupFold = aFolder;
      }
      BG_TURL getBackupFolder()
      {
         return iBackupFold;
      }
      boolean isRemoveRemote()
      {
         return iRemoveRemote;
      }
      boolean isMakeBackup()
      {
         return iMakeBackup;
      }
      boolean isChanged()
      {
         return iChanged;
      }
   };//TBUInfo

   /**
    * Connection request that extends F_TSrvInfo with the destination, the file-exists policy, the
    * selected remote files, the approval flag and the open link; the backup settings are delegated
    * to TBUInfo.
    */
   private static class TFtpReq extends F_TSrvInfo
   {
      /**
       * Parallel arrays: combo index i shows sFileExistsLoc[i] and stores sFileExistsVal[i].
       */
      private static final String[] sFileExistsLoc = {
                                                      Loc.translate("ftp.caption.overwrite"),
                                                      Loc.translate("ftp.caption.overwriteandwarn"),
                                                      Loc.translate("ftp.caption.generateunique"),
                                                      Loc.translate("ftp.caption.generateerror")
                                                     };
      private static final String[] sFileExistsVal = {
                                                      "S",    //overwrite
                                                      "SW",   //overwrite and warn
                                                      "SU",   //generate unique
                                                      "E",    //error
                                                     };
   
      private   BG_TURL                  iDest;
      private   TBUInfo              iBUInfo;
      private   String                  iExists = sFileExistsVal[0];
      /**
       * Set by the dialog's yes() and cleared by cancel(); Upload fetches only when it is true.
       */
      private   boolean                  iApproved = false;
      /**
       * Filled by the table selection handler and read by the coordinator thread.
       */
      private   Vector<NTF_TFTPFile>  iToDownLoad = new Vector(10);     //NTF_TFTPFile
      /**
       * Opened by FtpProgressDialog's connect action, then used for directory listings and by the
       * fetch thread until FreeFtpLink.
       */
      private   NTF_IFtpLink             iFtpLink;
      
      TFtpReq(BG_TURL aDest, TBUInfo aBUInfo, Hashtable<String, Object> aPrevFtpSession)
      {
         // The previous session, which is null before any fetch, goes to F_TSrvInfo.
         super(aPrevFtpSession);
         iDest    = aDest;
         iBUInfo  = aBUInfo;
      }
      
      Hashtable<String, Object> GetFtpSession()
      {
         // Exposes the session table inherited from F_TSrvInfo for ConnectFtp.
         return iFtpSession;
      }
      void setFileExists(int aIndex)
      {
         // Expects an index into sFileExistsVal, i.e. 0 to 3; the dialog passes the combo index.
         iExists = sFileExistsVal[aIndex];
      }
      void setRemoveRemote(boolean aFlag)
      {
         iBUInfo.setRemoveRemote(aFlag);
      }
      void setMakeBackup(boolean aFlag)
      {
         iBUInfo.setMakeBackup(aFlag);
      }
      void setBackupFolder(BG_TURL aFolder)
      {
         iBUInfo.setBackupFolder(aFolder);
      }
      int getFileExistsIndex()
      {
         // Maps the stored code back to its combo index through FindStr.
         return FindStr(sFileExistsVal, iExists);
      }
      Vector<NTF_TFTPFile> getToDownLoad()
      {
         return iToDownLoad;
      }
      BG_TURL getDestination()
      {
         return iDest;
      }
      BG_TURL getBackupFolder()
      {
         return iBUInfo.getBackupFolder();
      }
      boolean isRemoveRemote()
      {
         return iBUInfo.isRemoveRemote();
      }
      boolean isMakeBackup()
      {
         return iBUInfo.isMakeBackup();
      }
      void setFtpLink(NTF_IFtpLink aFtpLink)
      {
         iFtpLink = aFtpLink;
      }
      NTF_IFtpLink getFtpLink()
      {
         return iFtpLink;
      }
      void FreeFtpLink()
      {
         // Closes the link and prints any error; the field is nulled either way, so later calls do
         // nothing.
         if (iFtpLink != null) {
            try {
               iFtpLink.Close();
            }
            catch(Exception exc) {
               exc.printStackTrace();
            }
         }
         iFtpLink = null;
      }
      void Pr(PrintStream aPS)
      {
         aPS.print("Destination:"); aPS.println(iDest);
         aPS.print("Source:"); aPS.println(getHost(true));
         aPS.print("User:"); aPS.println(getUser(true));
         for(int i = 0; i < iToDownLoad.size(); i++)
            aPS.println(iToDownLoad.elementAt(i).getFullPath());
      }
   }
   
   /**
    * Modal dialog that edits the request and connects, then replaces its form with the remote file
    * tree so that files can be chosen.
    */
   private static class FtpConfigurationDialog extends BG_TOptionDialog
   {
      /**
       * Shared command of both checkboxes; handling it re-reads both boxes and refreshes the
       * enabled states.
       */
      private static final String   ACTION_CHOOSE_BACKUP_FOLDER = "mbu";
      private static final String   ACTION_CONNECT_TO_FTP_SITE = "C2Site";
      /**
       * Command that TASyncAction runs to list a directory when the tree first asks for its
       * children.
       */
      private static final String   ACTION_FETCH_DIRECTORY_STRUCTURE = "FDS";
   
      /**
       * Actions by command string; registerAction keys them by ACTION_COMMAND_KEY.
       */
      private   Hashtable<String, Action>                      iActions;
      private   TFtpReq                          iFtpReq;
      private   BG_TComboBox<F_TSrvInfo>           iFtpHost;
      private   TSrvInfoCBModel                  iFtpHostModel;
      private   BG_TTextField                     iUserName;
      private   BG_TPasswordField                 iPassword;
      private   BG_TNumericTextField              iTimeout;
      private   BG_TComboBox<String>             iFileTransfer;   //list of F_TSrvInfo.sFileTrfModeLoc
      private   BG_TComboBox<String>             iFileExists;     //list of sFileExistsLoc ["overwrite","overwrite and warn","unique","stop and error"]
      private   BG_TCheckBox                       iTransferMode;   //Transfer mode is checked=passive or unchecked=active
      private   BG_TCheckBox                       iSecureMode;     //Secure mode is checked=use SSL or unchecked=don't use SSL
      private   BG_TTextField                      iOptions;        //String of key=value pairs, separated by semicolon
      private   BG_TCheckBox                       iRemoveRemote;   //[true | false]
      private   BG_TCheckBox                       iMakeBackup;     //[true | false]
      private   JLabel                   iBackupLabel;
      private   BG_TBG_TURL         iBackup;
      private   BG_TTreeTable                    iRemoteFilesTable;
      private   FtpTreeTableModel           iRemoteFilesTableModel;
      private   NTF_TProxy                 iProxy;
      private   JPanel                  iContent;
      private   JPanel                  iConfigPanel;
      private   BG_TScrollPane                iScrollableFilesTable;
      private   J_TProxy                    iJobProxy;
   
      /**
       * @param aOwner [in] Window which owns the dialog
       */
      public FtpConfigurationDialog(Window aOwner, J_TProxy aJobProxy)
      {
         super(aOwner);
         setTitle(Loc.translate("ftp.tit.upl"));
         this.setModal(true);
         setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
         
         iJobProxy = aJobProxy;
         
         iActions = new Hashtable(5);
         registerAction(new TAction(null,               ACTION_CHOOSE_BACKUP_FOLDER,     null, null));
         registerAction(new TAction(Loc.translate("ftp.dir.list"),       ACTION_FETCH_DIRECTORY_STRUCTURE,  null, null));
         registerAction(new TAction(Loc.translate("ftp.btn.connect"),    ACTION_CONNECT_TO_FTP_SITE,        null, null));

         //Build components ------------------------------------------------------------

         iFtpHost = new BG_TComboBox<F_TSrvInfo>();
         // Editable so that a host missing from the stored list can be typed; the renderer and
         // editor display F_TSrvInfo entries by host.
         iFtpHost.setEditable(true);
         iFtpHost.setRenderer(new TSrvInfoRenderer((ListCellRenderer)iFtpHost.getRenderer()));
         iFtpHost.setEditor(new TSrvInfoEditor());

         iUserName = new BG_TTextField();
         iUserName.setColumns(15);

         iPassword = new BG_TPasswordField();
         
         iTimeout = new BG_TNumericTextField((DecimalFormat)NumberFormat.getInstance());
         
         // The field accepts values from 1000 to 3600000.
         iTimeout.setMin(1000);
         iTimeout.setMax(3600000);

         iRemoteFilesTableModel = new FtpTreeTableModel();
         // The model needs the dialog as owner of the progress dialog used for lazy directory
         // fetches.
         iRemoteFilesTableModel.SetGUIComp(this);
         iRemoteFilesTable = new BG_TTreeTable(iRemoteFilesTableModel);
         iRemoteFilesTable.selectColumnHeader(0);
         JTree tree = iRemoteFilesTable.getTree();
         // Hidden root, so the root directory's entries show as top-level rows.
         tree.setRootVisible(false);
         tree.setShowsRootHandles(true);
         // Selection changes refill the request's file list and enable or disable the download
         // button.
         iRemoteFilesTable.getSelectionModel().addListSelectionListener(new FtpFilesSelectionHandler());

         FontMetrics fm = getFontMetrics(getFont());
         // Column widths come from sample strings: the size column fits "999MMB", the date column
         // "MM/MM/MM MM:MM MM", and the name column gets twice their sum.
         int w1 = fm.stringWidth("999MMB");
         int w2 = fm.stringWidth("MM/MM/MM MM:MM MM");

         TableCellRenderer aDefaultRend = new BG_TDefaultTableCellRenderer();
         BG_TDefaultTableCellRenderer aRightRend  = new BG_TDefaultTableCellRenderer();
         aRightRend.setHorizontalAlignment(SwingConstants.RIGHT);
         TableColumn col = iRemoteFilesTable.getColumnModel().getColumn(0);
         col.setPreferredWidth( 2 * (w1+ w2));
         
         // When the tree renderer is a JTree with a JComponent cell renderer, its border is padded
         // 4 pixels on the left and 2 on the right.
         TableCellRenderer rend = iRemoteFilesTable.getDefaultRenderer(BG_ITreeTableModel.class);
         if (rend instanceof JTree) {
            TreeCellRenderer r = ((JTree) rend).getCellRenderer();
            if (r instanceof JComponent) {
                Border b = ((JComponent)r).getBorder();
                b = new CompoundBorder(b, new EmptyBorder(0, 4, 0, 2));
                ((JComponent)r).setBorder(b);
            }
         }
         col = iRemoteFilesTable.getColumnModel().getColumn(1);
         col.setCellRenderer(aRightRend);
         col.setPreferredWidth(w1);
         col = iRemoteFilesTable.getColumnModel().getColumn(2);
         col.setCellRenderer(aDefaultRend);
         col.setPreferredWidth(w2);

         iScrollableFilesTable = new BG_TScrollPane(iRemoteFilesTable);
         iScrollableFilesTable.setBorder(BorderFactory.createEmptyBorder());
         
         iScrollableFilesTable.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
         iScrollableFilesTable.getViewport().setBackground(iRemoteFilesTable.getBackground());

         BG_TButton connectBtn = new BG_TButton(getAction(ACTION_CONNECT_TO_FTP_SITE));

         // Items follow F_TSrvInfo.sFileTrfModeLoc, so the selected index is the transfer mode
         // index.
         iFileTransfer = new BG_TComboBox<String>(F_TSrvInfo.sFileTrfModeLoc);
         // Items follow TFtpReq.sFileExistsLoc, so the selected index maps directly into
         // sFileExistsVal.
         iFileExists    = new BG_TComboBox<String>(TFtpReq.sFileExistsLoc);

         iTransferMode = new BG_TCheckBox(Loc.translate("ftp.caption.passive"));
         iTransferMode.setOpaque(false);
         iSecureMode = new BG_TCheckBox(Loc.translate("ftp.lab.secure"));
         iSecureMode.setOpaque(false);
         iOptions = new BG_TTextField(15); 
         BG_TInfoPane infoIsland = new BG_TInfoPane(iOptions, Loc.translate("ftp.options.info"));

         iRemoveRemote = new BG_TCheckBox(Loc.translate("ftp.cap.remremote"));
         iRemoveRemote.setOpaque(false);
         iMakeBackup = new BG_TCheckBox(Loc.translate("ftp.cap.makebu"));
         iMakeBackup.setOpaque(false);
         iBackup = new BG_TBG_TURL(false, false, false, false);
         iBackup.SetDirOnly(true);
         iBackup.setEditable(false);
         iBackup.setOpaque(false);
         iBackupLabel  = new JLabel(Loc.translate("ftp.lab.choosebufold"));
         
         // Both checkboxes share one action, so toggling either re-applies the backup rules.
         iRemoveRemote.setActionCommand(ACTION_CHOOSE_BACKUP_FOLDER);
         iMakeBackup.setActionCommand(ACTION_CHOOSE_BACKUP_FOLDER);
         iRemoveRemote.addActionListener(getAction(ACTION_CHOOSE_BACKUP_FOLDER));
         iMakeBackup.addActionListener(getAction(ACTION_CHOOSE_BACKUP_FOLDER));

         //Build panels ----------------------------------------------------------------
               
         BG_TParameterGroup paramGroup = new BG_TParameterGroup(true);

         BG_TPageBox content = new BG_TPageBox();
         content.setBorder(new CompoundBorder(new BG_TRoundedBorder(), new BG_TEmptyBorder(12, 17, 17, 17)));
         content.add(new BG_TParameterContainer(paramGroup, iFtpHost, new JLabel(Loc.translate("ftp.label.host")), 
               1));
         content.add(new BG_TParameterContainer(paramGroup, iUserName, new JLabel(Loc.translate("ftp.label.username")), 
               1));
         content.add(new BG_TParameterContainer(paramGroup, iPassword, new JLabel(Loc.translate("ftp.label.password")),
               1));
         content.add(Box.createVerticalStrut(40));
         content.add(new BG_TParameterContainer(paramGroup, iFileTransfer,   new JLabel(Loc.translate("ftp.label.filetransfer"))));
         content.add(new BG_TParameterContainer(paramGroup, iTransferMode,  new JLabel(Loc.translate("ftp.label.transfermode"))));
         content.add(new BG_TParameterContainer(paramGroup, iSecureMode));
         content.add(new BG_TParameterContainer(paramGroup, infoIsland, new JLabel(Loc.translate("ftp.label.options")), 1));
         content.add(Box.createVerticalStrut(20));
         content.add(new BG_TParameterContainer(paramGroup, iRemoveRemote));
         content.add(new BG_TParameterContainer(paramGroup, iMakeBackup));
         content.add(new BG_TParameterContainer(paramGroup, iBackup, iBackupLabel, 1));        

         BG_TLineBox button = new BG_TLineBox();
         button.add(Box.createHorizontalGlue());
         button.add(connectBtn);

         JLabel connectToFtpServerLabel = new JLabel(Loc.translate("applications.fileselector.label.CONNECT_TO_FTP_SERVER"));
         Font f = connectToFtpServerLabel.getFont();
         connectToFtpServerLabel.setFont(f.deriveFont(Font.BOLD, 22.0F));
         connectToFtpServerLabel.setForeground(new Color(109, 109, 109));
         
         JPanel contentWrapper = new JPanel(new BorderLayout());
         contentWrapper.setOpaque(false);
         contentWrapper.add(content, BorderLayout.CENTER);
         BG_TPageBox contentAndButton = new BG_TPageBox(15);
         contentAndButton.add(connectToFtpServerLabel, "Horizontal");
         contentAndButton.add(contentWrapper, "Horizontal");
         contentAndButton.add(button, "Horizontal");

         iConfigPanel = new JPanel();
         iConfigPanel.setOpaque(true);
         iConfigPanel.setBackground(Color.WHITE);
         iConfigPanel.setBorder(new EmptyBorder(30, 40, 30, 40));
         iConfigPanel.setLayout(new GridBagLayout());
         GridBagConstraints cons = new GridBagConstraints();
         cons.anchor = GridBagConstraints.CENTER;
         iConfigPanel.add(contentAndButton, cons);

         iContent = new JPanel();
         iContent.setLayout(new BorderLayout());
         iContent.setBorder(new MatteBorder(0, 0, 1, 0, BG_TTableBorder.TOP_COLOR));
         iContent.add(iConfigPanel, BorderLayout.CENTER);
         setContent(iContent);
         setContentInsets(new Insets(0, 0, 0, 0));
         getYesButton().setText(Loc.translate("ftp.btn.downld"));
         getYesButton().setVisible(true);
         // Download starts disabled; the selection handler enables it once files are selected.
         getYesButton().setEnabled(false);
         getCancelButton().setVisible(true);
         pack();
         // The packed form size becomes the minimum, so swapping in the file table cannot shrink
         // the dialog below it.
         setMinimumSize(getSize());

         // Header selection and sort order changes re-sort the tree.
         iRemoteFilesTable.addPropertyChangeListener(new HeaderSelectionHandler());
      }//constructor
      
      //OptionDlg implementation ---------------------------------------------------

      public void yes()
      {
         // Copies the form into the request first; only when host and user are present is the
         // request approved and the dialog closed, otherwise a warning shows and the dialog stays
         // open.
         if (IsOKToProceed1()) {
            iFtpReq.iApproved = true;
            super.yes();
         }
         else {
            Msg.warning(FtpConfigurationDialog.this, Loc.translate("ftp.message.warning"));
         }
      }//yes
      public void cancel()
      {
         // Clears approval, so Upload skips the fetch.
         iFtpReq.iApproved = false;
         super.cancel();
      }

      //-----------------------------------------------------------------------------------------

      /**
       * @param aProxy [in] NTF_TProxy
       */
      public void setNtfTProxy(NTF_TProxy aProxy)
      {
         iProxy = aProxy;
      }

      private Action getAction(String aCommand)
      {
         return iActions.get(aCommand);
      }
      private void registerAction(Action aAction)
      {
         // Keyed by the action's command, so each command maps to one action.
         iActions.put((String)aAction.getValue(aAction.ACTION_COMMAND_KEY), aAction);
      }
      
      private boolean IsOKToProceed1()
      {
         String   host, usrNam;
         boolean   okToProceed;
         
         // Side effect: every control is written into the request before the check.
         GUI2Model();
         host = iFtpReq.getHost(false);
         usrNam = iFtpReq.getUser(false);
         // False only when host or user is null.
         okToProceed = host != null && usrNam != null;   
         
         return okToProceed;
      }

      void Start()
      {
         TSrvInfoAL1 al;
         
         setLocationRelativeTo(null);
         al = new TSrvInfoAL1();         
         // The listener is added only after SetFtpReq filled the combo, so filling it does not run
         // DoIt and reset the form.
         iFtpHost.addActionListener(al);
         // Focus goes to the host box once the dialog is showing.
         SwingUtilities.invokeLater(new BG_TFocusGrabber(iFtpHost));
         // Blocks until the dialog is hidden by yes, cancel or closing.
         setVisible(true);
      }
      
      void SetFtpReq(TFtpReq aFtpReq)
      {
         iFtpReq = aFtpReq;
         // Known servers from the handler; null becomes an empty list.
         F_TSrvInfo[] sites = new F_TSrvInfoHandler(iJobProxy).List();
         if (sites == null) {
            sites = new F_TSrvInfo[0];
         }
         iFtpHostModel = new TSrvInfoCBModel(sites);
         Model2GUI();
         // Enabled states follow the loaded backup flags.
         RecallBu();
      }

      private void Model2GUI()
      {
         F_TSrvInfo     srvInfo;
         
         iFtpHost.setModel(iFtpHostModel);
         // Selects a stored server that matches both host and user of the request; otherwise the
         // raw host text goes into the editable box and the fields are recalled from the request
         // itself.
         srvInfo = iFtpHostModel.FindIt(iFtpReq.getHost(false), iFtpReq.getUser(false));
         if (srvInfo != null) {
            iFtpHost.setSelectedItem(srvInfo);
            RecallSrvInfo(srvInfo);
         }
         else {
            iFtpHost.setSelectedItem(iFtpReq.getHost(true));
            RecallSrvInfo(iFtpReq);
         }
         iFileExists.setSelectedIndex(iFtpReq.getFileExistsIndex());
         iRemoveRemote.setSelected(iFtpReq.isRemoveRemote());
         iMakeBackup.setSelected(iFtpReq.isMakeBackup());
         iBackup.update(iFtpReq.getBackupFolder(), null);
      }
      
      private void GUI2Model()
      {
         Object            obj;
         String            key, value;
         StringTokenizer   st; 
         Map       map = null;
         
         obj = iFtpHost.getSelectedItem();
         value = iOptions.getText();
         // Options text "a=1;b=2" becomes {a=1, b=2}; pieces without '=' are skipped, "k=" maps k
         // to an empty string and a repeated key keeps its last value. Empty text leaves map null.
         if (value != null && !value.isEmpty()) {
            map = new HashMap();
            st = new StringTokenizer(value, ";");
            while (st.hasMoreTokens()) {
               value = st.nextToken();
               int i = value.indexOf("=");
               if (i >= 0) {
                  key = value.substring(0, i);
                  value = value.substring(i+1);
                  map.put(key, value);
               }
            }
         }

         // A typed host arrives as a String and a chosen entry as an F_TSrvInfo; any other
         // selection, such as null, leaves the host unchanged.
         if (obj instanceof String) {
            iFtpReq.setHost((String) obj);
         }
         else if (obj instanceof F_TSrvInfo) {
            iFtpReq.setHost(((F_TSrvInfo) obj).getHost(false));
         }
         iFtpReq.setClientConfig(map);
         iFtpReq.setUser(iUserName.getText());
         iFtpReq.setPassWord(new String(iPassword.getPassword()));
         iFtpReq.setFileTrfMode(iFileTransfer.getSelectedIndex());
         iFtpReq.setFileExists(iFileExists.getSelectedIndex());
         iFtpReq.setPassive(iTransferMode.isSelected());
         iFtpReq.setSecure(iSecureMode.isSelected());
         // Backup is set before removal, so an unchecked removal box forces backup off.
         iFtpReq.setMakeBackup(iMakeBackup.isSelected());
         iFtpReq.setRemoveRemote(iRemoveRemote.isSelected());
         // The timeout is set to Long.MAX_VALUE regardless of the field.
         iFtpReq.setTimeout(Long.MAX_VALUE);
         // If the folder cannot be read, the previous backup folder stays.
         try {
            iFtpReq.setBackupFolder(iBackup.GetBG_TURL());
         }
         catch(Exception exc) {
            exc.printStackTrace();
         }
      }

      private void RecallSrvInfo(F_TSrvInfo aInfo)
      {
         iUserName.setText(aInfo.getUser(true));
         iPassword.setText(aInfo.getPassWord(true));
         iTimeout.setValue(aInfo.getTimeout());
         iFileTransfer.setSelectedIndex(aInfo.getFileTrfModeIndex());
         iTransferMode.setSelected(aInfo.isPassive());
         iSecureMode.setSelected(aInfo.isSecure());
         // Rebuilds the options as key=value pairs joined by ';', the reverse of GUI2Model; the
         // entries come in the map's iteration order.
         StringBuilder sb = new StringBuilder();
         Map map = aInfo.getClientConfig();
         if (map != null) {
            Set<Map.Entry> set = map.entrySet();
            boolean first = true;
            for (Map.Entry entry : set) {
               if (!first) {
                  sb.append(";");
               }
               first = false;
               sb.append((String)entry.getKey());
               sb.append("=");
               sb.append((String)entry.getValue());
            }
         }
         iOptions.setText(sb.toString());
         
      }

      /**
       * The backup checkbox is enabled only while removal is on; the folder picker and its label
       * only while backup is on.
       */
      private void RecallBu()
      {
         boolean     removeRemote, makeBu;
         
         removeRemote = iFtpReq.isRemoveRemote();
         iMakeBackup.setEnabled(removeRemote);
         makeBu = iFtpReq.isMakeBackup();
         iBackup.setEnabled(makeBu);
         iBackupLabel.setEnabled(makeBu);
      }

      //-----------------------------------------------------------------------------------------

      private class TAction extends AbstractAction
      {
         TAction(String aText, String aCmd, Icon aIcon, String aShortDesc)
         {
            // aText may be null, as for the checkbox action, which then gets no caption.
            super(aText);
            putValue(Action.ACTION_COMMAND_KEY, aCmd);
            if (aShortDesc != null)  putValue(Action.SHORT_DESCRIPTION, aShortDesc);
            if (aIcon != null)      putValue(Action.SMALL_ICON, aIcon); 
         }
         //Action -----------------------------------------------------------------
         /**
          * @param aE [in] ActionEvent
          */
         public void actionPerformed(ActionEvent aE)
         {
            // Dispatches on the event's command, which for the checkboxes is the action command
            // set on them.
            DoAc(aE.getActionCommand());
         }//actionPerformed
         //-------------------------------------------------------------------------
         
         private void DoAc(String aCmd)
         {
            if (ACTION_CHOOSE_BACKUP_FOLDER.equals(aCmd)) {
               DosAcChooseBUFolder();
            }
            else if (ACTION_CONNECT_TO_FTP_SITE.equals(aCmd)) {
               DosAcConnect2FtpSite(FtpConfigurationDialog.this);
            }
         }//DoAc
         
         private void DosAcChooseBUFolder()
         {
            iFtpReq.setMakeBackup(iMakeBackup.isSelected());
            iFtpReq.setRemoveRemote(iRemoveRemote.isSelected());
            RecallBu();
         }

         private void DosAcConnect2FtpSite(Dialog aOwner2)
         {
            ArrayList           acData;
            FtpProgressDialog   dlg;
            Object              result;
            NTF_TFTPFile[][]    dirListing;
            String              rootDir, msg;
            
            // Writes the form into the request and requires host and user before connecting.
            if (IsOKToProceed1()) {
               acData = new ArrayList(3);
               acData.add(ACTION_CONNECT_TO_FTP_SITE);
               acData.add(iFtpReq);
               // The progress dialog runs the connect and the root listing through PerformAction,
               // with the command and the request as its data.
               dlg = new FtpProgressDialog(aOwner2, Loc.translate("ftp.tit.acconn", iFtpReq.getHost(false)));
               // The connect needs the proxy to obtain a link; directory fetches reuse the link in
               // the request.
               dlg.InjectProxy(iProxy);
               dlg.SetObjects(acData);
               dlg.SetDescription(Loc.translate("ftp.desc.acconn", iFtpReq.getHost(false)));
               dlg.SetIndeterminate();
               dlg.StartAction();
               // Holds either the two-dimensional listing or the exception that PerformAction
               // caught.
               result = dlg.GetResult();
               if (result != null) {
                  if (result.getClass().isArray()) {
                     dirListing = (NTF_TFTPFile[][])result;
                     // Result2 is the connection string returned by ConnectFtp, used as the root
                     // path.
                     rootDir = (String)dlg.GetResult2();
                     iRemoteFilesTableModel.Recall(rootDir, dirListing);
                     //disables this connect action
                     setEnabled(false);
                     //replace the configuration panel by the remote file listing
                     iContent.remove(iConfigPanel);
                     // The remote tree replaces the form, and validate re-lays out the content.
                     iContent.add(iScrollableFilesTable, BorderLayout.CENTER);
                     iContent.validate();
                  }
                  else if (result instanceof Exception) {
                     msg = ((Exception)result).getMessage();
                     Msg.error(FtpConfigurationDialog.this, Loc.translate("ftp.err.conn2"), iFtpReq.getHost(false), msg);
                  }
                  else if (result instanceof BG_EException) {
                     msg = ((BG_EException)result).getMessage();
                     Msg.error(FtpConfigurationDialog.this, Loc.translate("ftp.err.conn2"), iFtpReq.getHost(false), msg);
                  }
                  else {
                     System.out.println(result);
                  }
               }
            }
            else {
               Msg.warning(FtpConfigurationDialog.this, Loc.translate("ftp.message.warning"));
            }
         }//DosAcConnect2FtpSite
      }//TAction

      private class TSrvInfoCBModel extends DefaultComboBoxModel<F_TSrvInfo>
      {
         private   F_TSrvInfo[]       iSites;
         TSrvInfoCBModel(F_TSrvInfo[] aSites)
         {
            super(aSites);
            iSites = aSites;
         }

         /**
          * Returns the first site whose host and user both equal the arguments; null if either
          * argument is null or nothing matches.
          */
         F_TSrvInfo FindIt(String aHost, String aUser)
         {
            F_TSrvInfo     match = null;
            
            if (aHost == null || aUser == null)
               return match;
            for(int i = 0; match == null && i < iSites.length; i++) {
               if (aHost.equals(iSites[i].getHost(false)) && aUser.equals(iSites[i].getUser(false)))
                  match = iSites[i];
            }
            return match;
         }//FindIt
      }//TSrvInfoCBModel

      /**
       * Manages change of information on FTP server to connect
       */
      private class TSrvInfoAL1 implements ItemListener, ActionListener
      {
         public void itemStateChanged(ItemEvent aE)
         {
            DoIt();
         }
         public void actionPerformed(ActionEvent aE)
         {
            DoIt();
         }
         /**
          * Any host change recalls a chosen entry's fields, empties the file tree, disables
          * download and re-enables connect, so files can only be chosen after a new connection.
          */
         private void DoIt()
         {
            Object   hostObj;
            
            hostObj = iFtpHost.getSelectedItem();
            if (hostObj instanceof F_TSrvInfo) {
               RecallSrvInfo((F_TSrvInfo)hostObj);
            }
            iRemoteFilesTableModel.Recall(null, null);
            getYesButton().setEnabled(false);
            getAction(ACTION_CONNECT_TO_FTP_SITE).setEnabled(true);
         }//DoIt
      }
      
      private class TSrvInfoRenderer extends DefaultListCellRenderer
      {
         private   ListCellRenderer<Object>     iDelegate;

         public TSrvInfoRenderer(ListCellRenderer<Object> aDelegate)
         {
            iDelegate = aDelegate;
         }

         /**
          * Entries show as "host (user)", or as the host alone when the user is empty; strings
          * show as typed. The delegate does the painting.
          */
         public Component getListCellRendererComponent(JList<?> aList,
               Object aValue, int aIndex, boolean aIsSelected, boolean aCellHasFocus)
         {
            String     txt = "";
            String     str;
            
            if (aValue instanceof String) {
               txt = (String)aValue;
            }
            else if (aValue instanceof F_TSrvInfo) {
               txt = ((F_TSrvInfo)aValue).getHost(false);
               str = ((F_TSrvInfo)aValue).getUser(false);
               if (!str.isEmpty())
                  txt += " ("+str+")";
            }
            return iDelegate.getListCellRendererComponent(aList, txt, aIndex, aIsSelected, aCellHasFocus);
         }//getListCellRendererComponent
      };//TSrvInfoRenderer //-----------------------------------------------------------------------------------------

      private class TSrvInfoEditor extends BG_TComboBoxEditor
      {
         /**
          * The editor text of a chosen entry is the bare host, so editing starts from the host
          * name.
          */
         public void setItem(Object item)
         {
            String txt = null;
            if (item == null) {
               txt = "";
            }
            else if (item instanceof F_TSrvInfo) {
               txt = ((F_TSrvInfo)item).getHost(false);
            }
            else
               txt = item.toString();
            super.setText(txt);
         }//setItem
      };//TSrvInfoEditor

      //-----------------------------------------------------------------------------------------

      /**
       * Manages the selection of files that are to be downloaded
       */
      private class FtpFilesSelectionHandler implements ListSelectionListener
      {
         /**
          * @param aEvent [in] 
          */
         public void valueChanged(ListSelectionEvent aEvent)
         {
            TableModel     ttm = iRemoteFilesTable.getModel();
            int[]           rows;
            NTF_TFTPFile     ftpFile;
            Vector          toDownLoad;
            
            rows = iRemoteFilesTable.getSelectedRows();
            toDownLoad = iFtpReq.getToDownLoad();
            // The request's list is rebuilt from scratch on each change, so it mirrors the current
            // selection.
            toDownLoad.removeAllElements();
            for(int i = 0; i < rows.length; i++) {
               // Column -1 is expected to yield the row's NTF_TFTPFile; in
               // FtpTreeTableModel.getValueAt an unmatched column returns the node itself.
               ftpFile = (NTF_TFTPFile)ttm.getValueAt(rows[i], -1);
               toDownLoad.addElement(ftpFile);
            }
            // Download is allowed only while at least one row is selected.
            getYesButton().setEnabled(toDownLoad.size() > 0);
         }//valueChanged
      }//FtpFilesSelectionHandler

      /**
       * Manages the selection of column headers in treetable
       */
      private class HeaderSelectionHandler implements java.beans.PropertyChangeListener
      {
         /**
          * @param aEvent [in] 
          */
         public void propertyChange(java.beans.PropertyChangeEvent aEvent)
         {
            int col;
            boolean  on;
            if ("selectedColumnHeader".equals(aEvent.getPropertyName()) ||
                "sortOrder".equals(aEvent.getPropertyName())) {
               // The sort column is the selected header; the order is ascending when that header's
               // sort order is ASCENDING, else descending.
               col = iRemoteFilesTable.getSelectedColumnHeader();
               on = iRemoteFilesTable.getSortOrder(col).equals(BG_TTable.SortOrder.ASCENDING);
               iRemoteFilesTableModel.SortByColumn(col, on);
            }
         }//propertyChange
      }//HeaderSelectionHandler
      
      //-----------------------------------------------------------------------------------------

      /**
       * TreeTable model
       */
      private static class FtpTreeTableModel extends BG_TAbstractTreeTableModel
      {
         /**
          * Shared formats for sizes (at most one fraction digit) and for short dates and times in
          * the default time zone.
          */
         static      NumberFormat            sNumberFormat = NumberFormat.getInstance();
         static      DateFormat              sDateFormat   = DateFormat.getDateInstance(DateFormat.SHORT);
         static      DateFormat              sTimeFormat   = DateFormat.getTimeInstance(DateFormat.SHORT);
         /**
          * Column names; column 0 has type BG_ITreeTableModel, which marks it as the tree column.
          */
         protected static String[]   cNames = { "Name", "Size", "Modified" };
         protected static Class<?>[] cTypes = { BG_ITreeTableModel.class, String.class, String.class };
         private     FtpConfigurationDialog            iWin;
         /**
          * Current sort, applied whenever getChild fetches children.
          */
         private     int                     iSortCol = 0;
         private     boolean                 iIsAscen = true;
         
         static {
            sNumberFormat.setMaximumFractionDigits(1);
            sDateFormat.setTimeZone(TimeZone.getDefault());
            sTimeFormat.setTimeZone(TimeZone.getDefault());
         }

         FtpTreeTableModel()
         {
            super(NTF_TFTPFile.CreateRoot(null));
         }
         void SetGUIComp(FtpConfigurationDialog aWin)
         {
            iWin = aWin;
         }

         //DefaultTreeTableModel implementation ---------------------------------
         /**
          * Notifies all registered listeners that the tree structure below aPath has changed.
          * @param aSource [in] Object
          * @param aPath   [in] Object[]
          */
         void fireTreeStructureChanged(Object aSource, Object[] aPath)
         {
            fireTreeStructureChanged(aSource, aPath, null, null);
         }
         //----------------------------------------------------------------------
         //Recall gui after setting dirListing 
         
         void Recall(String aRootDir, NTF_TFTPFile[][] aDirListing)
         {
            // Called with nulls on a host change; the root then keeps its path and SetFilesAndDirs
            // receives null.
            NTF_TFTPFile     root = (NTF_TFTPFile)getRoot();
         
            if (aRootDir != null)
               root.setFullPath(aRootDir);
            root.SetFilesAndDirs(aDirListing);
            Object[] rPath = CalcPath(root);
            // Listeners rebuild everything from the root down.
            fireTreeStructureChanged(this, rPath);
         }
         
         /**
          * Fires a rebuild only when the column or the direction changed; e.g. reporting the
          * already ascending Name column again does nothing.
          */
         void SortByColumn(int aCol, boolean aAscen)
         {
            boolean     changed = false;
            
            if (iSortCol != aCol)
               changed = true;
            iSortCol = aCol;
            if (iIsAscen != aAscen)
               changed = true;
            iIsAscen = aAscen;
            if (changed) {
               Object[] rPath = CalcPath((NTF_TFTPFile)getRoot());
               fireTreeStructureChanged(this, rPath);
            }
         }
   
         //TreeModel implementation --------------------------------------------------
         
         /**
          * @param aNode [in] node of the tree to get number of children for
          * @return [I] number of children
          */
         public int getChildCount(Object aNode)
         {
            NTF_TFTPFile     file = (NTF_TFTPFile)aNode;
            int         children = 0;
         
            // Plain files report 0 children.
            if (file.IsDir()) {
               if (!file.IsVague()) {
                  //Real value is known
                  children = file.getChildCount();
               }
               else {
                  Object[]  param;
                  
                  //1 child is displayed (the place holder)
                  children = 1;
                  //fetch the directory listing only once, later on the event dispatch thread
                  if (!file.IsFlagSet(1)) {
                     file.SetFlag(1);
                     // Parameters for TASyncAction: the directory node, this model and the tree
                     // path for the change event.
                     param = new Object[3];
                     param[0] = aNode;
                     param[1] = this;
                     param[2] = CalcPath(file);
                     SwingUtilities.invokeLater(new TASyncAction(iWin, ACTION_FETCH_DIRECTORY_STRUCTURE, param));
                  }
               }
            }
            return children;
         }//getChildCount                        
   
         /**
          * Returns the NTF_TFTPFile object from a collection of children
          * @param aNode [in] TreeNode
          * @param aChildx index of wanted child
          * @return [I] NTF_TFTPFile
          */
         public Object getChild(Object aNode, int aChildx)
         {
            NTF_TFTPFile     child = null;
            NTF_TFTPFile     file = (NTF_TFTPFile)aNode;
        
            if (!file.IsVague()) {
               // Children come back in the current sort order.
               child = file.getChild(aChildx, iSortCol, iIsAscen);
            }
            else {
               child = NTF_TFTPFile.GetPlaceHolder();
            }
            return child;
         }//getChild 

         /**
          * @param aNode [in] node
          * @return [B] true, if aNode is a leaf
          */
         public boolean isLeaf(Object aNode)
         {
            // Every non-directory is a leaf, so a directory that has not been listed still shows
            // an expand handle.
            return !((NTF_TFTPFile)aNode).IsDir();
         }//isLeaf
   
         //TreeTableModel implementation -------------------------------------------------

         public int getColumnCount()
         {
            return cNames.length;
         }
         public String getColumnName(int aCol)
         {
            return cNames[aCol];
         }
         public Class<?> getColumnClass(int aCol)
         {
            return cTypes[aCol];
         }
         
         /**
          * @param aNode  [in] Object (aNode should be value returned by getRoot, getChild and getIndexOfChild
          * @param aCol [in] column to fill (0=Name (obj), 1=size (String), 2=modif (String) 
          * @return [I] Object
          */
         public Object  getValueAt(Object aNode, int aCol)
         {
            Object                 val;
   
            NTF_TFTPFile           file = (NTF_TFTPFile)aNode;
            
            // Any other column returns the node itself, which the selection handler relies on when
            // it asks for column -1.
            val = aNode;
            switch(aCol) {
               case 0:
                  val = file.getNam();
                  break;
               case 1:
                  //Presentation info
                  val = GetSizeString(file.getSize(), !file.IsDir());
                  break;
               case 2:
                  val = GetFormattedDate(file.getModified());
                  break;
            }
            return val;
         }//getValueAt
         
         /**
          * Empty when filling is off or the size is negative. Below 1 MiB: 0 gives "0KB", 1 to
          * 1023 give "1KB", 5000 gives "4KB". From 1 MiB up, values under 10 keep one fraction
          * digit, e.g. 3,500,000 bytes is about 3.34 and gives "3.3MB" in a dot locale; from 10 on
          * the value is floored, e.g. 20,000,000 gives "19MB".
          */
         private static String GetSizeString(long aSize, boolean aDoFill)
         {
            String      fileSize = "";
            
            if (!aDoFill || aSize < 0)
               return fileSize;
            if (aSize < 1024*1024) {
               if (aSize >= 1024)
                  fileSize = String.valueOf(aSize/1024);
               else if (aSize > 0)
                  fileSize = "1";
               else
                  fileSize = "0";
               fileSize += "KB";
            }
            else {
               double      aps = aSize / (1024d*1024d);
               if (aps < 10) {
                  fileSize = sNumberFormat.format(aps);
               }
               else {
                  fileSize = String.valueOf((long)Math.floor(aps));
               }
               fileSize += "MB";
            }
            return fileSize;
         }//GetSizeString
         
         private static String GetFormattedDate(Date aDate)
         {
            String         date = "";
            
            // A null date gives an empty cell; otherwise the short date, a space and the short
            // time.
            if (aDate != null)
               date = sDateFormat.format(aDate)+" "+sTimeFormat.format(aDate);
            return date;
         }//GetFormattedDate
         
         private static Object[] CalcPath(NTF_TFTPFile aNtfFile)
         {
            ArrayList         path;
            NTF_TFTPFile      dir;
            Object[]          dirs;
            Iterator          it;
            int               i;
            
            //Build list of complete path (from folder (down) to root (up) )
            path = new ArrayList(10);
            dir = aNtfFile;
            // Walks the parents up to the root, then reverses the list; e.g. node b under a under
            // root gives [root, a, b].
            while(dir != null) {
               path.add(dir);
               dir = (NTF_TFTPFile)dir.getParent();
            }
            
            //Reverse order of path list (from root (down) to folder (up))
            dirs = new Object[path.size()];
            it = path.iterator();
            for(i = dirs.length-1; it.hasNext(); i--)
               dirs[i] = it.next();
            return dirs;
         }//CalcPath
      };//FtpTreeTableModel
      
      //-----------------------------------------------------------------------------------------
   
      /**
       * Fetches the listing of a remote directory on request of the tree table model
       */
      private static class TASyncAction implements Runnable
      {
         private FtpConfigurationDialog     iWin;
         private String       iCmd;
         private Object       iUsrObj;
         
         /**
          * @param aWin [in] GUI comp that launch a FTP action
          * @param aCmd [in] String command describing FTP action
          * @param aUsrObj [in] Object
          */
         TASyncAction(FtpConfigurationDialog aWin, String aCmd, Object aUsrObj)
         {
            iWin = aWin;
            iCmd = aCmd;
            iUsrObj = aUsrObj;
         }
         
         //Runnable -----------------------------------------------------------
         public void run()
         {
            // Only the directory fetch command does anything.
            if (ACTION_FETCH_DIRECTORY_STRUCTURE.equals(iCmd)) {
               DosAcFetchDirStruct(iWin, iWin.iFtpReq);
            }
         }//run
         //--------------------------------------------------------------------
         
         /**
          * @param aDlg Dialog window which the result will belong to
          * @param aFtpReq FTP connection request info
          */
         private void DosAcFetchDirStruct(Dialog aDlg, TFtpReq aFtpReq)
         {
            // Expects the Object[] built by getChildCount: directory, model, path.
            Object[]            usrObj = (Object[])iUsrObj;
            NTF_TFTPFile        dir = (NTF_TFTPFile)usrObj[0];
            FtpTreeTableModel   model = (FtpTreeTableModel)usrObj[1];
            Object[]            path = (Object[])usrObj[2];
            ArrayList           acData;
            FtpProgressDialog   dlg;
            Object              result;
            String              msg;
            
            acData = new ArrayList(3);
            acData.add(iCmd);
            acData.add(aFtpReq);
            acData.add(dir);
            dlg = new FtpProgressDialog(aDlg, Loc.translate("ftp.tit.acconn", aFtpReq.getHost(false)));
            // No proxy is given: the listing reuses the link already in the request, and without
            // one PerformAction fails with "No connection established".
            dlg.InjectProxy(null);
            dlg.SetObjects(acData);
            dlg.SetDescription(Loc.translate("ftp.desc.fetchdir", aFtpReq.getHost(false)));
            dlg.SetIndeterminate();
            dlg.StartAction();
            result = dlg.GetResult();
            if (result != null) {
               if (result.getClass().isArray()) {
                  // On success the directory receives its listing and the change event refreshes
                  // the subtree below its path; on error a message is shown, and flag 1 stays set,
                  // so getChildCount does not schedule this directory again.
                  dir.SetFilesAndDirs((NTF_TFTPFile[][])result);
                  model.fireTreeStructureChanged(model, path);
               }
               else if (result instanceof Exception) {
                  msg = ((Exception)result).getMessage();
                  Msg.error(aDlg, Loc.translate("ftp.err.fetchdir"), aFtpReq.getHost(false), msg);
               }
               else if (result instanceof BG_EException) {
                  msg = ((BG_EException)result).getMessage();
                  Msg.error(aDlg, Loc.translate("ftp.err.fetchdir"), aFtpReq.getHost(false), msg);
               }
               else {
                  System.out.println(result);
               }
            }
         }//DosAcFetchDirStruct
      }
   
      //-----------------------------------------------------------------------------------------
   
      private static class FtpProgressDialog extends BG_TTimeConsumingAcDialog<Object> implements Observer
      {
         /**
          * After PerformAction, either a listing array or the exception it caught.
          */
         private   Object                          iResult = null;
         /**
          * Connection string from a successful connect; null for directory fetches.
          */
         private   Object           iResult2 = null;
         /**
          * Last server error seen during a connect; it becomes the exception text when ConnectFtp
          * returns null.
          */
         private   String           iCurrErr = null;
         private   NTF_TProxy                   iProxy = null;
         /**
          * The thread running a listing, so that Cancel can interrupt it; null outside the List
          * calls.
          */
         private   Object                          iToCancel = null;
     
         /**
          * @param aOwner [in] GUI window that owns dlg
          * @param aStr [in] String
          */
         FtpProgressDialog(Dialog aOwner, String aStr)
         {
            super(aOwner, aStr);
         }
   
         /**
          * @return result
          */
         public Object GetResult()
         {
            return iResult;
         }
         
         public Object GetResult2()
         {
            return iResult2;
         }
         
         private void SetResult(Object aResult)
         {
            iResult = aResult;
         }
         
         /**
          * @param aProxy [in] FTPProxy
          */
         void InjectProxy(NTF_TProxy aProxy)
         {
            iProxy = aProxy;
         }
   
         //Observer ---------------------------------------------------------------------------------
         
         /**
          * @param aObs [in] Observable
          * @param aMsg [in] Object
          */
         public void update(Observable aObs, Object aMsg)
         {
            if (aMsg instanceof Object[]) {
               Object[]    objs = (Object[])aMsg;
               Integer      msgNo = (Integer)objs[0];
               
               //remember the server error to report it when connecting fails
               if (NTF_IFtpLink.sErrConnSrvExc.equals(msgNo) && objs.length >= 3 && objs[2] instanceof BG_EException) {
                  iCurrErr = ((BG_EException)objs[2]).getMessage();
               }
            }
         }//update
   
         //BG_TTimeConsumingAcDialog implementation  -----------------------------------------------------
         public void PerformAction(List<Object>        aAcData)
         {  
            String            cmd;
            NTF_TFTPFile      ftpFile;
            TFtpReq     ftpReq;
            NTF_IFtpLink        ftpLink;
            String             ftpConnection, host;
   
            // Results are reset at each run, so a reused dialog starts clean.
            SetResult(null);
            iResult2 = null;
            try {
               cmd = (String)aAcData.get(0);
               ftpReq = (TFtpReq)aAcData.get(1);
               ftpLink = ftpReq.getFtpLink();
               host = ftpReq.getHost(false);
               if (ACTION_CONNECT_TO_FTP_SITE.equals(cmd)) {
                  // A new connect first closes any link left from an earlier connect.
                  if (ftpLink != null) {
                     ftpReq.FreeFtpLink();
                  }
                  // This dialog, an Observer, is handed to the link factory; its update() records
                  // the server error used in the failure message below.
                  ftpLink = iProxy.GetFtpLink(this);
                  ftpConnection = ftpLink.ConnectFtp(ftpReq.GetFtpSession());
                  ftpLink.SetMonitor(null);
                  if (ftpConnection == null) { //connect failed
                     // A null connection is a failure; its message is the last recorded server
                     // error, which may be null.
                     throw new Exception(iCurrErr);
                  }
                  iResult2 = ftpConnection;
                  // The link is stored in the request only after a successful connect, for later
                  // listings and for the fetch.
                  ftpReq.setFtpLink(ftpLink);
                  iToCancel = Thread.currentThread();
                  // Lists the root of the connection.
                  SetResult(ftpLink.List(ftpConnection, true));
                  iToCancel = null;
               }//if connect
   
               if (ACTION_FETCH_DIRECTORY_STRUCTURE.equals(cmd)) {
                  if (ftpLink == null) {
                     throw new Exception("No connection established to Ftp site on "+host);
                  }
                  ftpFile = (NTF_TFTPFile)aAcData.get(2);
                  iToCancel = Thread.currentThread();
                  SetResult(ftpLink.List(ftpFile.getFullPath(), true));
                  iToCancel = null;
               }//if fetch directory structure
            }
            catch(Exception exc) {
               SetResult(exc);
            }
            // A null listing becomes an empty two-dimensional array, so callers get an array
            // rather than null.
            if (iResult == null)
               SetResult(new NTF_TFTPFile[0][0]);
         }//PerformAction
   
         //BG_IAsyncAction implementation ----------------------------------------------------------
         /**
          * Interrupts the thread that is connecting or listing a directory
          */
         public void Cancel()
         {
            Object      toCancel;
            
            System.out.println("TFtpActionDlg Cancel triggered on "+iToCancel);
            // Takes and clears the thread first, so a second Cancel does nothing; exceptions from
            // interrupt are ignored.
            toCancel = iToCancel;
            iToCancel = null;
            if (toCancel != null && toCancel instanceof Thread) {
               try {
                  ((Thread)toCancel).interrupt();
               }
               catch(Exception exc) {
               }
            }
         }
      }
   }
}
