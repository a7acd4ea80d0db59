/*
 * Builds a Swing test window with a server bar above five tabs that drive server calls through
 * TicketLauncher, TaskReporter, JobFolderAdmin and FileTransferer. Every button carries an action
 * command handled by an AL1 listener. The listener reads the text fields, calls the matching
 * helper and stores the results in the iCurr* strings, then Recall copies those strings into the
 * labels and text areas. Connect must come first: it creates the TicketLauncher, and each server
 * action refuses to run while that is null. The other helpers are created lazily with the current
 * host and dropped on every Connect; failures are shown in dialogs, not propagated.
 */
package belronix;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Example GUI  for LaunchAPI
 * Tab "Launch": launching the ticket.
 * Tab "TaskStatus": retrieving task status for a given TaskID.
 *
 */

class TestPanel extends JPanel {
    // nr the indexes of the TextFields
    private static final int sInput = 0;
    private static final int sOutNam = 1;
    private static final int sOutDir = 2;
    private static final int sTic = 3;
    /**
     * Parameter names sit at even indexes 4 to 16 and each value at the next odd index. The launch
     * and clear loops step by two from sP1 to sP7 and read index i + 1 as the value, so this
     * pairing must be kept if fields are added or reordered.
     */
    private static final int sP1 = 4;
    private static final int sV1 = 5;
    private static final int sP2 = 6;
    private static final int sV2 = 7;
    private static final int sP3 = 8;
    private static final int sV3 = 9;
    private static final int sP4 = 10;
    private static final int sV4 = 11;
    private static final int sP5 = 12;
    private static final int sV5 = 13;
    private static final int sP6 = 14;
    private static final int sV6 = 15;
    private static final int sP7 = 16;
    private static final int sV7 = 17;

    // static items
    private JTextField iServerFld; // the host specification field
    /**
     * Sized sV7 + 1 (18) in MakeLaunchPanel and indexed only through the s* constants above.
     */
    private JTextField[] iTF; // text fields (used for ticket launching sheet)
    private JLabel iServerStateLab; // the label that shows the state of the server connection
    private JLabel iTaskIdLab1; // the label that shows the taskId of the just launched ticket
    private JLabel iTaskIdLab2; // the label that shows the taskId on the status tab
    private JLabel iTaskStateLab; // the label that shows the status of the task
    private JLabel iJobLab; // the label that shows the name of the last created job
    private JTextArea iTaskInfoLst; // the area that shows task details
    private JTextArea iTaskMessagesLst; // the area that shows task messages
    private JTextArea iTaskLog; // the area that shows task log
    private JTextField iJobDir;
    private JTextField iJobName;
    private JTextField iJobDescript;
    private JTextField iJobOrderId;
    private JTextField iJobSubOrderId;
    private JTextField iJobDueDate;
    private JTextField iJobTempl;
    private JTextField iJobJID;
    private JCheckBox iJobCopyFiles;
    private JCheckBox iJobCopyDirs;
    private JCheckBox iJobCopyTics;
    private JCheckBox iJobCopyHotFs;
    private JTextField iHisRepBeg;
    private JTextField iHisRepEnd;
    private JTextField iHisRepOut;
    private JTextField iServerUplDir;
    private JTextField iLocalDownlDir;
    private JTextField iFileToDownl;

    // state
    private String iHost = "localhost";
    /**
     * Set only by a successful launch; the TaskStatus refresh works on this id, so there is no way
     * to query a task that was not launched from this window.
     */
    private String iCurrTaskId = "";
    /**
     * These iCurr* strings hold the last fetched results. Widgets are never written directly by
     * the actions; Recall copies these values out after each button press.
     */
    private String iCurrTaskState = "";
    private String iCurrTaskInfo = "";
    private String iCurrTaskLog = "";
    private String iCurrTaskMsgs = "";
    private String iCurrJob = "";
    /**
     * Non-null only after a successful Connect; its presence is the connection test used by Recall
     * and by every server action.
     */
    private TicketLauncher iTicketLauncher;
    /**
     * Created lazily from iHost by the refresh and history actions and set back to null on every
     * Connect, so it is rebuilt for the new host.
     */
    private TaskReporter iTaskReporter;
    private JobFolderAdmin iJobAdmin;
    private FileTransferer iFileTransferer;


    /**
     * Main method to initialize a testing window with an instance of this class in it.
     */
    public static void main( String[] p_Args ) {
        // The panel's constructor has already set a preferred size, so pack gives the frame
        // roughly that size before it is centred.
        TestPanel tp = new TestPanel();
        JFrame jf = new JFrame();
        jf.getContentPane().add( tp );
        jf.pack();
        jf.setTitle( "TestPanel LaunchAPI" );
        jf.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        // Must follow pack, because CenterWindow uses the window's current size; before packing
        // that size is zero and the frame's corner, not its middle, would land at the screen
        // centre.
        CenterWindow( jf );
        jf.setVisible( true );
    }//end main


    /**
     * Constructor
     */
    private TestPanel() {
        super( new BorderLayout() );
        // make the window take up 66% of the screen
        Dimension d = getToolkit().getScreenSize();
        // The casts truncate: on a 1920 x 1080 screen this gives 1267 x 712 (1267.2 and 712.8
        // rounded down).
        setPreferredSize( new Dimension( (int)(d.width * .66), (int)(d.height * .66) ) );
        // 1 create tabs
        JTabbedPane tabbedPane = new JTabbedPane();
        // Each Make* method also assigns the widget fields it owns, so all of them must run before
        // Recall below reads those fields.
        tabbedPane.addTab( "Launch", MakeLaunchPanel() );
        tabbedPane.addTab( "TaskStatus", MakeTaskStatusPanel() );
        tabbedPane.addTab( "Job", MakeJobPanel() );
        tabbedPane.addTab( "History", MakeHistoryPanel() );
        tabbedPane.addTab("FileTransfer",MakeFileTransferPanel());
        // 2 main panel
        JPanel serverPanel = MakeServerPanel();
        add( BorderLayout.NORTH, serverPanel );
        add( BorderLayout.CENTER, tabbedPane );
        // 3 compose fields
        iServerFld.setText( iHost );
        // Fills the labels from the initial empty state and shows "Not connected", since no
        // launcher exists yet.
        Recall();
    }//end constructor

    /**
     * Method to refresh the panel.
     */
    private void Recall() {
        // Pushes every stored state string into its widget; called after each button action,
        // including failed ones, so the display shows whatever state the action managed to set
        // before it stopped.
        String s = "Not connected";
        if ( iTicketLauncher != null )
            s = "Connected to " + iHost;
        iServerStateLab.setText( s );
        // The same task id is shown on both the Launch tab and the TaskStatus tab.
        iTaskIdLab1.setText( iCurrTaskId );
        iTaskIdLab2.setText( iCurrTaskId );
        iTaskStateLab.setText( iCurrTaskState );
        iTaskInfoLst.setText( iCurrTaskInfo );
        iTaskMessagesLst.setText( iCurrTaskMsgs );
        iTaskLog.setText( iCurrTaskLog );
        iJobLab.setText( iCurrJob );
    }//end Recall


    /**
     * Listener for all buttons of the panel, dispatching on the action command.
     */
    private class AL1 implements ActionListener {

        /**
         * Method called when a button is clicked.
         */
        public void actionPerformed( ActionEvent p_Evt ) {
            // All buttons share this handler through separate AL1 instances; being an inner class,
            // every instance reads and writes the same TestPanel fields, so the action command
            // alone selects the branch.
            JButton source = (JButton)p_Evt.getSource();
            String action = source.getActionCommand();
            if ( action.equals( "C" ) ) {
                // called after connect button is clicked
                try {
                    String name = iServerFld.getText();
                    // A new launcher is built only when the host text changed or no launcher
                    // exists; pressing Connect again with the same host keeps the existing one.
                    // The text is not trimmed, so a trailing space counts as a different host.
                    if ( !name.equals( iHost ) || iTicketLauncher == null ) {
                        // The host is stored before construction, so if the constructor throws,
                        // iHost already holds the new name while the launcher is null.
                        iHost = name;
                        iTicketLauncher = new TicketLauncher( iHost );
                    }
                }
                catch ( Throwable ex ) {
                    iTicketLauncher = null;
                    ReportExc( ex );
                }
                finally {
                    // Runs on success, failure and no-op reconnect alike, so the lazily built
                    // helpers are always recreated with the host that is current after this press.
                    iTaskReporter = null;
                    iJobAdmin = null;
                    iFileTransferer = null;
                }
            }
            else if ( action.equals( "L" ) ) {
                // called after launch button is clicked
                try {
                    // Checks run in order: connection, ticket, input; the first missing item is
                    // reported and nothing is launched.
                    if ( iTicketLauncher == null ) throw new Exception( "Make a connection first." );
                    String ticketName = GetTxt( sTic );
                    if ( ticketName == null ) throw new Exception( "Fill in ticket name please." );
                    String input = GetTxt( sInput );
                    if ( input == null ) throw new Exception( "Fill in input please." );
                    // Only one input is sent, wrapped in a one-element array.
                    String[] inputs = {input};
                    // GetTxt returns null for blank fields, so an empty output directory or name
                    // is passed as null rather than an empty string.
                    String inputDir = GetTxt( sOutDir );
                    String inputName = GetTxt( sOutNam );
                    // The 5 is only an initial capacity; up to seven pairs can be added.
                    Hashtable params = new Hashtable( 5 );
                    int i = sP1;
                    while ( i <= sP7 ) {
                        String key = GetTxt( i );
                        String value = GetTxt( i + 1 );
                        // A pair is sent only when both name and value are non-blank. If two rows
                        // use the same name, the later row overwrites the earlier one, since
                        // Hashtable.put replaces the value.
                        if ( key != null && value != null )
                            params.put( key, value );
                        i += 2;
                    }
                    String[] taskIds = iTicketLauncher.Launch( ticketName, inputs, params, inputDir, inputName, null, null, false );
                    // Only the first returned id is kept and shown; any further ids are ignored by
                    // this panel.
                    iCurrTaskId = taskIds[0];
                }
                catch ( Throwable ex ) {
                    ReportExc( ex );
                }
            }
            else if ( action.equals( "R" ) ) {
                // called after refresh button is clicked
                try {
                    // The reporter is a separate object from the launcher, but a refresh still
                    // needs a prior Connect.
                    if ( iTicketLauncher == null ) throw new Exception( "Make a connection first." );
                    if ( iTaskReporter == null ) {
                        iTaskReporter = new TaskReporter( iHost );
                    }
                    if ( iCurrTaskId == null || iCurrTaskId.trim().length() <= 0 )
                        throw new Exception( "TaskID is not specified." );
                    // State codes index this array: for example 3 shows "RUNNING" and 6 shows
                    // "OK"; a code of 12 or more has no name and is shown as its number.
                    String[] nms = { "WAITING", "ONHOLD", "ONHOLDUNTIL", "RUNNING", "EXECUTED", "FINISHED", "OK", "WARNING", "CHAINFAILED", "ERROR", "EXCEPTION", "CANCELED" };
                    int state = iTaskReporter.GetTaskStatus( iCurrTaskId );
                    if ( state < nms.length )
                        iCurrTaskState = nms[state];
                    else
                        iCurrTaskState = "" + state;
                    Hashtable ht = iTaskReporter.GetTaskInfo( iCurrTaskId );
                    // The size passed to StringBuffer is only an initial capacity; the basic and
                    // extended info are appended one after the other into one text.
                    StringBuffer sb = new StringBuffer( 80 * 40 );
                    String str = ServerConn.Hash2Str( ht );
                    sb.append( str );
                    Hashtable hte = iTaskReporter.GetTaskInfoEx( iCurrTaskId );
                    str = ServerConn.Hash2Str( hte );
                    sb.append( str );
                    iCurrTaskInfo = sb.toString();
                    String[] msgs = iTaskReporter.GetTaskMessages( iCurrTaskId );
                    sb = new StringBuffer( msgs.length * 80 );
                    for ( int i = 0; i < msgs.length; i++ ) {
                        sb.append( msgs[i] ).append( "\n" );
                    }
                    iCurrTaskMsgs = sb.toString();
                    // The log is fetched in its own try so that a log failure leaves the status,
                    // info and messages already gathered; the log is blanked and the trace goes to
                    // the console, with no dialog.
                    try {
                        int logSize = iTaskReporter.GetTaskLogSize( iCurrTaskId );
                        iCurrTaskLog = iTaskReporter.GetTaskLogLines( iCurrTaskId, 0, logSize );
                    }
                    catch ( Throwable ex ) {
                        iCurrTaskLog = "";
                        ex.printStackTrace();
                    }
                }
                catch ( Throwable ex ) {
                    ReportExc( ex );
                }
            }
            else if ( action.startsWith( "JOB" ) ) {
                try {
                    if ( iTicketLauncher == null ) throw new Exception( "Make a connection first." );
                    // The job admin is created on first use after each Connect, with the host
                    // current at that time, and is reused until the next Connect.
                    if ( iJobAdmin == null ) iJobAdmin = new JobFolderAdmin( iHost );
                    if ( action.equals( "JOBP" ) ) {
                        String templ = iJobTempl.getText().trim();
                        // A blank template is passed as null.
                        if ( templ.length() <= 0 )
                            templ = null;
                        String dir = iJobDir.getText().trim();
                        // Only the directory is required; the optional fields below are added to
                        // the table only when non-blank, so blank ones are absent keys, not empty
                        // values.
                        if ( dir.length() <= 0 )
                            throw new Exception( "Fill in directory please." );
                        Hashtable ht = new Hashtable( 8 );
                        ht.put( "dir", dir );
                        dir = iJobName.getText().trim();
                        if ( dir.length() > 0 )
                            ht.put( "name", dir );
                        dir = iJobDescript.getText().trim();
                        if ( dir.length() > 0 )
                            ht.put( "description", dir );
                        dir = iJobOrderId.getText().trim();
                        if ( dir.length() > 0 )
                            ht.put( "orderid", dir );
                        dir = iJobSubOrderId.getText().trim();
                        if ( dir.length() > 0 )
                            ht.put( "suborderid", dir );
                        dir = iJobDueDate.getText().trim();
                        if ( dir.length() > 0 ) {
                            // Parsed with Str2Date, so a bad due date throws here and no job is
                            // created.
                            Date dt = Str2Date( dir );
                            ht.put( "due", dt );
                        }
                        // The flags are positional: 0 folders, 1 tickets, 2 always false with no
                        // checkbox, 3 files, 4 hot folders. The order must stay aligned with what
                        // CreateJob reads.
                        boolean[] bs = new boolean[5];
                        bs[0] = iJobCopyDirs.isSelected();
                        bs[1] = iJobCopyTics.isSelected();
                        bs[2] = false;
                        bs[3] = iJobCopyFiles.isSelected();
                        bs[4] = iJobCopyHotFs.isSelected();
                        iCurrJob = iJobAdmin.CreateJob( ht, templ, bs );
                        // send new job id to clipboard
                        StringSelection contents = new StringSelection( iCurrJob );
                        Clipboard cp = Toolkit.getDefaultToolkit().getSystemClipboard();
                        // No clipboard owner is registered, so nothing is told when another
                        // program replaces the contents.
                        cp.setContents( contents, null );
                        ReportInfo( "Created job:" + iCurrJob );
                    }
                    else {
                        String jobId = iJobJID.getText().trim();
                        if ( jobId.length() <= 0 )
                            throw new Exception( "Fill in job id please." );
                        // Uses the typed id, not iCurrJob, so any job can be demoted, not only the
                        // one just created.
                        iJobAdmin.DemoteJob( jobId );
                        ReportInfo( "Demoted job:" + jobId );
                    }
                }
                catch ( Throwable ex ) {
                    ReportExc( ex );
                }
            }
            else if ( action.equals( "CLRP" ) ) {
                // encountered a clear request
                int i = sP1;
                while ( i <= sP7 ) {
                    iTF[i].setText( "" );
                    iTF[i + 1].setText( "" );
                    i += 2;
                }
            }
            else if ( action.equals( "HRP" ) ) {
                // perform a report from taskhistory
                try {
                    if ( iTicketLauncher == null ) throw new Exception( "Make a connection first." );
                    if ( iTaskReporter == null ) iTaskReporter = new TaskReporter( iHost );
                    String txt = iHisRepBeg.getText().trim();
                    // Both dates go through Str2Date; text that does not match the pattern throws
                    // a ParseException, which the catch below shows as a dialog.
                    if ( txt.length() <= 0 ) throw new Exception( "Specify begin date (yyyyMMddHHmmss(z)." );
                    Date begin = Str2Date( txt );
                    txt = iHisRepEnd.getText().trim();
                    if ( txt.length() <= 0 ) throw new Exception( "Specify end date (yyyyMMddHHmmss(z)." );
                    Date end = Str2Date( txt );
                    String output = iHisRepOut.getText().trim();
                    if ( output.length() <= 0 ) throw new Exception( "Specify output (UNC)" );
                    // The returned count is shown to the user as the number of report entries.
                    int n = iTaskReporter.CreateHistoryReport( output, begin, end );
                    ReportInfo( "Generated report: " + n + " entries." );
                }
                catch ( Throwable ex ) {
                    ReportExc( ex );
                }
            }
            else if(action.equals("FT_UPL")) {
                try {
                    if ( iTicketLauncher == null ) throw new Exception( "Make a connection first." );
                    if ( iFileTransferer == null ) iFileTransferer = new FileTransferer( iHost );
                    String txt = iServerUplDir.getText().trim();
                    // The destination is checked before the chooser opens, so the user is not
                    // asked to pick files that could not be sent.
                    if ( txt.length() <= 0 ) throw new Exception( "Specify destination (UNC)." );
                    int n = 0;
                    // use the filechooser
                    JFileChooser fileCh = new JFileChooser();
                    fileCh.setApproveButtonText("upload");
                    // Files and folders may both be picked, several at once; all of them go in one
                    // Upload call.
                    fileCh.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
                    fileCh.setMultiSelectionEnabled(true);
                    fileCh.setDialogTitle("upload");
                    // The frame holding this panel is the dialog parent; if none is found the
                    // result is null and the chooser is shown without a parent.
                    Frame fr = (Frame)SwingUtilities.getAncestorOfClass(Frame.class,iServerUplDir);
                    int fcRetVal = fileCh.showOpenDialog(fr);
                    if(fcRetVal==JFileChooser.APPROVE_OPTION){
                    	File[] files = fileCh.getSelectedFiles();
                        n = iFileTransferer.Upload(files,txt);
                    }
                    // Runs also when the chooser is cancelled, in which case n stays 0 and the
                    // message reports zero files.
                    ReportInfo( "Upload done:" + n + " files." );
                }
                catch ( Throwable ex ) {
                    ReportExc( ex );
                }
            }
            else if(action.equals("FT_DOWNL_BR")) {
                // Only fills the local directory field; it needs no connection and sends nothing
                // to the server.
                try {
                    JFileChooser fileCh = new JFileChooser();
                    fileCh.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    fileCh.setMultiSelectionEnabled(false);
                    // The upload field is used only to find the enclosing frame; both transfer
                    // panels live in the same window.
                    Frame fr = (Frame)SwingUtilities.getAncestorOfClass(Frame.class,iServerUplDir);
                    int ret = fileCh.showOpenDialog(fr);
                    if(ret==JFileChooser.APPROVE_OPTION){
                        File f = fileCh.getSelectedFile();
                        // The chosen folder is only copied into the text field; the user may still
                        // edit it before pressing Do.
                        if ( f != null )
                            iLocalDownlDir.setText( f.toString() );
                    }
                }
                catch(Throwable ex) {
                    ReportExc(ex);
                }
            }
            else if(action.equals("FT_DOWNL_DO")) {
                try {
                    if ( iTicketLauncher == null ) throw new Exception( "Make a connection first." );
                    if ( iFileTransferer == null ) iFileTransferer = new FileTransferer( iHost );
                    String txt = iLocalDownlDir.getText().trim();
                    if ( txt.length() <= 0 ) throw new Exception( "Specify local destination." );
                    // The remote path is used as typed, without trimming, as the single entry of
                    // the path array.
                    String remotePath = iFileToDownl.getText();
                    // The local destination is turned into a File from the trimmed text; the call
                    // returns the count shown below.
                    int n = iFileTransferer.Download(new String[]{remotePath},new File(txt));
                    ReportInfo( "Download done:" + n + " files." );
                }
                catch ( Throwable ex ) {
                    ReportExc( ex );
                }
            }
            // Runs after every branch, including failures and unknown commands, so the widgets
            // always match the stored state.
            Recall();
        }//end actionPerformed


        /**
         * Method to get the not empty(trimmed) value of a text field.
         */
        private String GetTxt( int p_Idx ) {
            // Whitespace-only text counts as empty: for "  " the trimmed length is 0 and null is
            // returned, which callers treat as a missing value.
            String tmp = iTF[p_Idx].getText().trim();
            if ( tmp.length() > 0 )
                return tmp;
            return null;
        }//end GetTxt

    }//end AL1


    /**
         * Method to construct the static part of the panel above the tabbed pane.
         */
    private JPanel MakeServerPanel() {
        // Builds the Connect row; it is placed above the tabs so the connection state stays
        // visible on every tab.
        JPanel ret = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
        TitledBorder tb = new TitledBorder( new EtchedBorder( EtchedBorder.LOWERED ), "Server" );
        ret.setBorder( tb );
        iServerFld = new JTextField( 25 );
        iServerStateLab = new JLabel();
        // Command "C" selects the connect branch of AL1.
        JButton btn = new JButton( "Connect" );
        btn.setActionCommand( "C" );
        AL1 al = new AL1();
        btn.addActionListener( al );
        ret.add( new JLabel( "Name:" ) );
        ret.add( iServerFld );
        ret.add( btn );
        ret.add( iServerStateLab );
        return ret;
    }//end MakeServerPanel


    /**
     * Method to construct the Launch tab panel.
     */
    private JPanel MakeLaunchPanel() {
        // Lays out four columns: labels in 0 and 2, fields in 1 and 3. Fields fill horizontally
        // with weightx 1, so the two field columns share extra width.
        GridBagLayout g = new GridBagLayout();
        GridBagConstraints gc = new GridBagConstraints();
        GridBagConstraints gc1 = new GridBagConstraints();
        JLabel l1 = new JLabel( "Input:" );
        JLabel l2 = new JLabel( "Output Dir:" );
        JLabel l3 = new JLabel( "Output Name:" );
        JLabel l4 = new JLabel( "Ticket:" );
        JLabel l5 = new JLabel( "Param 1:" );
        JLabel l6 = new JLabel( "Value:" );
        JLabel l7 = new JLabel( "Param 2:" );
        JLabel l8 = new JLabel( "Value:" );
        JLabel l9 = new JLabel( "Param 3:" );
        JLabel l10 = new JLabel( "Value:" );
        JLabel l11 = new JLabel( "Param 4:" );
        JLabel l12 = new JLabel( "Value:" );
        JLabel l13 = new JLabel( "Param 5:" );
        JLabel l14 = new JLabel( "Value:" );
        JLabel l15 = new JLabel( "Param 6:" );
        JLabel l16 = new JLabel( "Value:" );
        JLabel l17 = new JLabel( "Param 7:" );
        JLabel l18 = new JLabel( "Value:" );
        JLabel lTID = new JLabel( "TaskID:" );
        JButton btnL = new JButton( "Launch" );
        JButton btnCL = new JButton( "Clear" );
        // The fields must exist before the layout below and before AL1 reads them; each index gets
        // its own field.
        iTF = new JTextField[sV7 + 1];
        for ( int i = 0; i < iTF.length; i++ ) {
            iTF[i] = new JTextField( 35 );
        }
        AL1 al = new AL1();
        btnL.setActionCommand( "L" );
        btnCL.setActionCommand( "CLRP" );
        btnL.addActionListener( al );
        btnCL.addActionListener( al );
        iTaskIdLab1 = new JLabel( "TaskID:" );
        // attach to panel
        JPanel p = new JPanel( g );
        // GridBagLayout stores a copy of the constraints in setConstraints, so this one object can
        // be changed and reused for every component.
        gc.anchor = GridBagConstraints.EAST; // alignment
        // first column
        gc.gridx = 0;
        gc.gridy = 0;
        g.setConstraints( l1, gc );
        p.add( l1 );
        gc.gridy = 1;
        g.setConstraints( l2, gc );
        p.add( l2 );
        // Applies only to row 2, set and removed around that single component so the other rows
        // keep zero bottom inset.
        gc.insets.bottom += 10; // extra space (bottom) to separate launch button from output dir
        gc.gridy = 2;
        g.setConstraints( l4, gc );
        p.add( l4 );
        gc.insets.bottom -= 10; // removes extra space
        gc.gridy = 3;
        g.setConstraints( l5, gc );
        p.add( l5 );
        gc.gridy = 4;
        g.setConstraints( l7, gc );
        p.add( l7 );
        gc.gridy = 5;
        g.setConstraints( l9, gc );
        p.add( l9 );
        gc.gridy = 6;
        g.setConstraints( l11, gc );
        p.add( l11 );
        gc.gridy = 7;
        g.setConstraints( l13, gc );
        p.add( l13 );
        gc.gridy = 8;
        g.setConstraints( l15, gc );
        p.add( l15 );
        gc.gridy = 9;
        g.setConstraints( l17, gc );
        p.add( l17 );
        // second column
        gc.gridx = 2;
        gc.gridy = 1;
        g.setConstraints( l3, gc );
        p.add( l3 );
        gc.gridy = 3;
        g.setConstraints( l6, gc );
        p.add( l6 );
        gc.gridy = 4;
        g.setConstraints( l8, gc );
        p.add( l8 );
        gc.gridy = 5;
        g.setConstraints( l10, gc );
        p.add( l10 );
        gc.gridy = 6;
        g.setConstraints( l12, gc );
        p.add( l12 );
        gc.gridy = 7;
        g.setConstraints( l14, gc );
        p.add( l14 );
        gc.gridy = 8;
        g.setConstraints( l16, gc );
        p.add( l16 );
        gc.gridy = 9;
        g.setConstraints( l18, gc );
        p.add( l18 );
        // text fields
        gc.weightx = 1.0;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridx = 1;
        gc.gridy = 0;
        g.setConstraints( iTF[sInput], gc );
        p.add( iTF[sInput] );
        gc.gridy = 1;
        g.setConstraints( iTF[sOutDir], gc );
        p.add( iTF[sOutDir] );
        // Same extra gap on row 2 in the field column, so the ticket field lines up with its
        // label.
        gc.insets.bottom += 10; // extra space (bottom) to separate launch button from output dir
        gc.gridy = 2;
        g.setConstraints( iTF[sTic], gc );
        p.add( iTF[sTic] );
        gc.insets.bottom -= 10; // removes extra space
        gc.gridy = 3;
        g.setConstraints( iTF[sP1], gc );
        p.add( iTF[sP1] );
        gc.gridy = 4;
        g.setConstraints( iTF[sP2], gc );
        p.add( iTF[sP2] );
        gc.gridy = 5;
        g.setConstraints( iTF[sP3], gc );
        p.add( iTF[sP3] );
        gc.gridy = 6;
        g.setConstraints( iTF[sP4], gc );
        p.add( iTF[sP4] );
        gc.gridy = 7;
        g.setConstraints( iTF[sP5], gc );
        p.add( iTF[sP5] );
        gc.gridy = 8;
        g.setConstraints( iTF[sP6], gc );
        p.add( iTF[sP6] );
        gc.gridy = 9;
        g.setConstraints( iTF[sP7], gc );
        p.add( iTF[sP7] );
        gc.gridx = 3;
        gc.gridy = 1;
        g.setConstraints( iTF[sOutNam], gc );
        p.add( iTF[sOutNam] );
        gc.gridy = 3;
        g.setConstraints( iTF[sV1], gc );
        p.add( iTF[sV1] );
        gc.gridy = 4;
        g.setConstraints( iTF[sV2], gc );
        p.add( iTF[sV2] );
        gc.gridy = 5;
        g.setConstraints( iTF[sV3], gc );
        p.add( iTF[sV3] );
        gc.gridy = 6;
        g.setConstraints( iTF[sV4], gc );
        p.add( iTF[sV4] );
        gc.gridy = 7;
        g.setConstraints( iTF[sV5], gc );
        p.add( iTF[sV5] );
        gc.gridy = 8;
        g.setConstraints( iTF[sV6], gc );
        p.add( iTF[sV6] );
        gc.gridy = 9;
        g.setConstraints( iTF[sV7], gc );
        p.add( iTF[sV7] );
        gc.fill = GridBagConstraints.NONE; // don't grow horizontally any more
        // the buttons
        gc.insets.bottom += 10;
        // gc.gridx is still 3 from the value fields, so Launch sits at column 3 on the ticket row
        // and Clear at column 3 below the last parameter row.
        gc.gridy = 2;
        g.setConstraints( btnL, gc );
        p.add( btnL );
        gc.gridy = 10;
        g.setConstraints( btnCL, gc );
        p.add( btnCL );
        gc.insets.bottom -= 10;
        // the last line
        gc1.gridx = 0;
        gc1.insets.top = 10;
        gc1.gridy = 11;
        g.setConstraints( lTID, gc1 );
        p.add( lTID );
        gc1.gridx = 1;
        gc1.fill = GridBagConstraints.HORIZONTAL;
        // The task id label spans columns 1 and 2.
        gc1.gridwidth = 2;
        g.setConstraints( iTaskIdLab1, gc1 );
        p.add( iTaskIdLab1 );
        // the last row
        gc.gridx = 0;
        gc.gridy = 12;
        gc.fill = GridBagConstraints.BOTH;
        // The filler is the only component with vertical weight, so it takes all extra height and
        // keeps the form at the top of the tab.
        gc.weighty = 1.0;
        gc.weightx = 0;
        JPanel filler = new JPanel();
        g.setConstraints( filler, gc );
        p.add( filler );
        return p;
    }//end MakeLaunchPanel


    /**
     * Method to construct the TaskStatus tab panel.
     */
    private JPanel MakeTaskStatusPanel() {
        // Lays out labels in column 0, value labels and scroll areas in column 1, and the Refresh
        // button in column 2 on the first row.
        JLabel l1 = new JLabel( "TaskID:" );
        JLabel l2 = new JLabel( "Status:" );
        JLabel l3 = new JLabel( "Info:" );
        JLabel l4 = new JLabel( "Messages:" );
        JLabel l5 = new JLabel( "Log:" );
        iTaskIdLab2 = new JLabel( "TaskID:" );
        iTaskStateLab = new JLabel();
        JButton btn = new JButton( "Refresh" );
        // Command "R" selects the refresh branch, which fills the task state, info, messages and
        // log shown here.
        btn.setActionCommand( "R" );
        AL1 al1 = new AL1();
        btn.addActionListener( al1 );
        iTaskInfoLst = new JTextArea();
        // The three text areas are read-only; their content is replaced wholesale by Recall.
        iTaskInfoLst.setEditable( false );
        iTaskMessagesLst = new JTextArea();
        iTaskMessagesLst.setEditable( false );
        iTaskLog = new JTextArea();
        iTaskLog.setEditable( false );
        JScrollPane sc = new JScrollPane();
        sc.getViewport().setView( iTaskInfoLst );
        // Scroll bars always show, so the layout does not shift as text grows or shrinks.
        sc.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
        JScrollPane sc1 = new JScrollPane();
        sc1.getViewport().setView( iTaskMessagesLst );
        sc1.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
        JScrollPane sc2 = new JScrollPane();
        sc2.getViewport().setView( iTaskLog );
        sc2.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );
        GridBagLayout g = new GridBagLayout();
        GridBagConstraints gc = new GridBagConstraints();
        JPanel p = new JPanel( g );
        // NORTHEAST keeps each label at the top of its row, aligned with the first line of a tall
        // scroll area.
        gc.anchor = GridBagConstraints.NORTHEAST;
        gc.insets.top = 10;
        gc.gridx = 0;
        gc.gridy = 0;
        g.setConstraints( l1, gc );
        p.add( l1 );
        gc.gridy = 1;
        g.setConstraints( l2, gc );
        p.add( l2 );
        gc.gridy = 2;
        g.setConstraints( l3, gc );
        p.add( l3 );
        gc.gridy = 3;
        g.setConstraints( l4, gc );
        p.add( l4 );
        gc.gridy = 4;
        g.setConstraints( l5, gc );
        p.add( l5 );
        // refresh button
        gc.gridx = 2;
        gc.gridy = 0;
        g.setConstraints( btn, gc );
        p.add( btn );
        // value labels
        gc.gridx = 1;
        gc.weightx = 1.0;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridy = 0;
        g.setConstraints( iTaskIdLab2, gc );
        p.add( iTaskIdLab2 );
        gc.gridy = 1;
        g.setConstraints( iTaskStateLab, gc );
        p.add( iTaskStateLab );
        // scroll areas
        gc.fill = GridBagConstraints.BOTH;
        // All three scroll areas get weighty 1, so they share the extra height equally.
        gc.weighty = 1.0;
        gc.gridy = 2;
        g.setConstraints( sc, gc );
        p.add( sc );
        gc.gridy = 3;
        g.setConstraints( sc1, gc );
        p.add( sc1 );
        gc.gridy = 4;
        g.setConstraints( sc2, gc );
        p.add( sc2 );
        return p;
    }//end MakeTaskStatusPanel


    /**
     * Make panel to create/demote a job.
     */
    private JPanel MakeJobPanel() {
        // Stacks the create and demote panels in rows 0 and 1; a weighted filler in row 2 takes
        // the spare space and keeps them at the top.
        JPanel pa0 = MakeJobPanel1();
        JPanel pa1 = MakeJobPanel2();
        GridBagLayout b = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        JPanel p = new JPanel( b );
        c.gridx = 0;
        c.insets.top = 20;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridy = 0;
        b.setConstraints( pa0, c );
        p.add( pa0 );
        c.gridy = 1;
        b.setConstraints( pa1, c );
        p.add( pa1 );
        c.gridy = 2;
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1.;
        c.weightx = 1;
        JPanel filler = new JPanel();
        b.setConstraints( filler, c );
        p.add( filler );
        return p;
    }// MakeJobPanel


    /**
     * Private method to construct the panel to create a job by calling the JobFolderAdmin.CreateJob method.
     */
    private JPanel MakeJobPanel1() {
        // construct
        JLabel l1 = new JLabel( "Directory:", JLabel.RIGHT );
        // Rows 0 to 5 hold the job fields, row 6 a separator, row 7 the template with the Do
        // button, row 8 the copy checkboxes, and row 9 the created job name.
        JLabel l2 = new JLabel( "Name:", JLabel.RIGHT );
        JLabel l3 = new JLabel( "Description:", JLabel.RIGHT );
        JLabel l4 = new JLabel( "OrderId:", JLabel.RIGHT );
        JLabel l5 = new JLabel( "SubOrderId:", JLabel.RIGHT );
        JLabel l6 = new JLabel( "DueDate:", JLabel.RIGHT );
        JLabel l7 = new JLabel( "Template:" );
        JLabel l8 = new JLabel( "Job:" );
        // text fields
        iJobDir = new JTextField( 25 );
        iJobName = new JTextField( 25 );
        iJobDescript = new JTextField( 25 );
        iJobOrderId = new JTextField( 25 );
        iJobSubOrderId = new JTextField( 25 );
        iJobDueDate = new JTextField( 25 );
        // The tooltip shows the pattern that Str2Date expects; the zone suffix is optional.
        iJobDueDate.setToolTipText( "yyyyMMddHHmmss(z)" );
        iJobTempl = new JTextField( 25 );
        iJobCopyFiles = new JCheckBox( "Copy Files" );
        iJobCopyDirs = new JCheckBox( "Copy Folders" );
        iJobCopyTics = new JCheckBox( "Copy Tickets" );
        iJobCopyHotFs = new JCheckBox( "Copy HotFolders" );
        // GridLayout fills row by row, giving Folders and HotFolders on the first row and Files
        // and Tickets on the second.
        JPanel m = new JPanel( new GridLayout( 2, 2 ) );
        m.add( iJobCopyDirs );
        m.add( iJobCopyHotFs );
        m.add( iJobCopyFiles );
        m.add( iJobCopyTics );
        iJobLab = new JLabel();
        JButton btn = new JButton( "Do" );
        // Command "JOBP" selects the create branch; the demote panel uses "JOBD".
        btn.setActionCommand( "JOBP" );
        AL1 al = new AL1();
        btn.addActionListener( al );
        GridBagLayout b = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        JPanel p = new JPanel( b );
        p.setBorder( new TitledBorder( new EtchedBorder( EtchedBorder.LOWERED ), "Create a job" ) );
        c.anchor = GridBagConstraints.EAST;
        c.insets.top = 4;
        c.gridx = 0;
        c.gridy = 0;
        b.setConstraints( l1, c );
        p.add( l1 );
        c.gridy = 1;
        b.setConstraints( l2, c );
        p.add( l2 );
        c.gridy = 2;
        b.setConstraints( l3, c );
        p.add( l3 );
        c.gridy = 3;
        b.setConstraints( l4, c );
        p.add( l4 );
        c.gridy = 4;
        b.setConstraints( l5, c );
        p.add( l5 );
        c.gridy = 5;
        b.setConstraints( l6, c );
        p.add( l6 );
        c.gridy = 7;
        b.setConstraints( l7, c );
        p.add( l7 );
        c.gridy = 9;
        b.setConstraints( l8, c );
        p.add( l8 );
        c.gridx = 2;
        c.gridy = 7;
        b.setConstraints( btn, c );
        p.add( btn );
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.gridy = 0;
        b.setConstraints( iJobDir, c );
        p.add( iJobDir );
        c.gridy = 1;
        b.setConstraints( iJobName, c );
        p.add( iJobName );
        c.gridy = 2;
        b.setConstraints( iJobDescript, c );
        p.add( iJobDescript );
        c.gridy = 3;
        b.setConstraints( iJobOrderId, c );
        p.add( iJobOrderId );
        c.gridy = 4;
        b.setConstraints( iJobSubOrderId, c );
        p.add( iJobSubOrderId );
        c.gridy = 5;
        b.setConstraints( iJobDueDate, c );
        p.add( iJobDueDate );
        c.gridy = 7;
        b.setConstraints( iJobTempl, c );
        p.add( iJobTempl );
        c.gridy = 9;
        b.setConstraints( iJobLab, c );
        p.add( iJobLab );
        c.fill = GridBagConstraints.NONE;
        // The checkbox grid keeps its natural size and sits at the left of column 1 instead of
        // stretching.
        c.anchor = GridBagConstraints.WEST;
        c.gridy = 8;
        b.setConstraints( m, c );
        p.add( m );
        // separator line
        JSeparator s = new JSeparator();
        c.fill = GridBagConstraints.HORIZONTAL;
        // The separator spans the label and field columns but not the button column.
        c.gridwidth = 2;
        c.gridx = 0;
        c.gridy = 6;
        b.setConstraints( s, c );
        p.add( s );
        return p;
    }// MakeJobPanel1


    /**
     * Private method to construct the panel to demote a job by calling the JobFolderAdmin.DemoteJob method.
     */
    private JPanel MakeJobPanel2() {
        // A single row: label, job id field and Do button; the field is the only part that grows.
        JLabel l1 = new JLabel( "Job ID:" );
        iJobJID = new JTextField( 25 );
        JButton btn = new JButton( "Do" );
        btn.setActionCommand( "JOBD" );
        AL1 al = new AL1();
        btn.addActionListener( al );
        GridBagLayout b = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        JPanel p = new JPanel( b );
        p.setBorder( new TitledBorder( new EtchedBorder( EtchedBorder.LOWERED ), "Demote a job" ) );
        c.anchor = GridBagConstraints.EAST;
        c.insets.top = 10;
        c.gridx = 0;
        c.gridy = 0;
        b.setConstraints( l1, c );
        p.add( l1 );
        c.gridx = 2;
        c.gridy = 0;
        b.setConstraints( btn, c );
        p.add( btn );
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.gridy = 0;
        b.setConstraints( iJobJID, c );
        p.add( iJobJID );
        return p;
    }// MakeJobPanel2


    /**
     * Make the History tab panel.
     */
    private JPanel MakeHistoryPanel() {
        // The report panel takes row 0 and a weighted filler in row 2 takes the spare height,
        // keeping the panel at the top.
        JPanel pa0 = MakeHistoryPanel1();
        GridBagLayout b = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        JPanel p = new JPanel( b );
        c.gridx = 0;
        c.insets.top = 20;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridy = 0;
        b.setConstraints( pa0, c );
        p.add( pa0 );
        // third line filler
        c.gridy = 2;
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1.;
        c.weightx = 1;
        JPanel filler = new JPanel();
        b.setConstraints( filler, c );
        p.add( filler );
        return p;
    }// MakeHistoryPanel


    /**
     * Private method to construct the panel to create a report from taskhistory.
     */
    private JPanel MakeHistoryPanel1() {
        // Begin and end are parsed by Str2Date when Do is pressed, and output is the report
        // destination given to CreateHistoryReport.
        JLabel l1 = new JLabel( "Begin:" );
        JLabel l2 = new JLabel( "End:" );
        JLabel l3 = new JLabel( "Output:" );
        iHisRepBeg = new JTextField( 25 );
        iHisRepEnd = new JTextField( 25 );
        iHisRepOut = new JTextField( 25 );
        JButton btn = new JButton( "Do" );
        // Command "HRP" selects the history report branch.
        btn.setActionCommand( "HRP" );
        AL1 al = new AL1();
        btn.addActionListener( al );
        GridBagLayout b = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        JPanel p = new JPanel( b );
        p.setBorder( new TitledBorder( new EtchedBorder( EtchedBorder.LOWERED ), "Generate a report from TaskHistory" ) );
        //labels
        c.anchor = GridBagConstraints.EAST;
        c.insets.top = 10;
        c.gridx = 0;
        c.gridy = 0;
        b.setConstraints( l1, c );
        p.add( l1 );
        c.gridy = 1;
        b.setConstraints( l2, c );
        p.add( l2 );
        c.gridy = 2;
        b.setConstraints( l3, c );
        p.add( l3 );
        //buttons
        c.gridx = 2;
        c.gridy = 2;
        b.setConstraints( btn, c );
        p.add( btn );
        //text fields
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.gridy = 0;
        b.setConstraints( iHisRepBeg, c );
        p.add( iHisRepBeg );
        c.gridy = 1;
        b.setConstraints( iHisRepEnd, c );
        p.add( iHisRepEnd );
        c.gridy = 2;
        b.setConstraints( iHisRepOut, c );
        p.add( iHisRepOut );
        return p;
    }// MakeHistoryPanel1

    /**
     * Make panel to upload/download files.
     */
    private JPanel MakeFileTransferPanel() {
        // Uses add with constraints; the layout stores a copy, so reusing c for the following
        // components is fine.
        JPanel pa1 = MakeUploadPanel();
        JPanel pa2 = MakeDownloadPanel();
        GridBagLayout b = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        JPanel p = new JPanel( b );
        c.insets.top = 20;
        c.gridx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridy = 0;
        p.add(pa1,c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridy = 1;
        p.add(pa2,c);
        // third line filler
        c.gridy = 2;
        c.fill = GridBagConstraints.BOTH;
        c.weighty = 1.;
        c.weightx = 1;
        JPanel filler = new JPanel();
        p.add( filler,c );
        return p;
    }//MakeFileTransferPanel

    /**
     * Private method to construct the panel to upload files to the server.
     */
    private JPanel MakeUploadPanel() {
        // One row: "To:" label, destination field, and a button that opens the file chooser and
        // uploads in one step.
        JLabel l1 = new JLabel("To:");
        iServerUplDir = new JTextField(25);
        JButton btn = new JButton("Select-Upload");
        btn.setActionCommand("FT_UPL");
        AL1 al = new AL1();
        btn.addActionListener(al);
        GridBagLayout b = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        JPanel p = new JPanel( b );
        p.setBorder( new TitledBorder( new EtchedBorder( EtchedBorder.LOWERED ), "Upload" ) );
        // label
        c.anchor = GridBagConstraints.EAST;
        c.insets.top = 10;
        c.gridy = 0;
        c.gridx = 0;
        p.add(l1,c);
        // button
        c.gridx = 2;
        p.add(btn,c);
        // text field
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.gridx = 1;
        // Only the field has weightx, so it takes all extra width between the label and the
        // button.
        p.add(iServerUplDir,c);
        return p;
    }//MakeUploadPanel

    /**
     * Private method to construct the panel to download files from the server.
     */
    private JPanel MakeDownloadPanel() {
        // Row 0 holds the local destination and a Browse button that fills it; row 1 holds the
        // remote file and the Do button that downloads it.
        JLabel l1 = new JLabel("To:");
        JLabel l2 = new JLabel("File:");
        iLocalDownlDir = new JTextField(25);
        iFileToDownl = new JTextField(25);
        AL1 al = new AL1();
        JButton btn0 = new JButton("Browse");
        btn0.setActionCommand("FT_DOWNL_BR");
        JButton btn1 = new JButton("Do");
        btn1.setActionCommand("FT_DOWNL_DO");
        btn0.addActionListener(al);
        btn1.addActionListener(al);
        GridBagLayout b = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        JPanel p = new JPanel( b );
        p.setBorder( new TitledBorder( new EtchedBorder( EtchedBorder.LOWERED ), "Download" ) );
        // labels
        c.anchor = GridBagConstraints.EAST;
        c.insets.top = 10;
        c.gridy = 0;
        c.gridx = 0;
        c.gridy = 0;
        p.add(l1,c);
        c.gridy = 1;
        p.add(l2,c);
        // buttons
        c.gridx = 2;
        c.gridy = 0;
        p.add(btn0,c);
        c.gridy = 1;
        p.add(btn1,c);
        // text fields
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.gridx = 1;
        c.gridy = 0;
        p.add(iLocalDownlDir,c);
        c.gridy = 1;
        p.add(iFileToDownl,c);
        return p;
    }//MakeDownloadPanel

    /**
     * Private method to convert a string to a date.
     */
    private Date Str2Date( String p_S ) throws Exception {
        // The full pattern needs 14 digits followed by a time-zone name; the "z" formatter below
        // produces the short name of the default zone at the current moment.
        SimpleDateFormat d = new SimpleDateFormat( "yyyyMMddHHmmssz" );
        SimpleDateFormat d1 = new SimpleDateFormat( "z" );
        Date date1 = new Date();
        String gmtStr = d1.format( date1 );
        // Text with "GMT" after its first character is parsed as given; any other text gets the
        // local zone name appended, so a bare 14-digit value is read as local time.
        if ( p_S.indexOf( "GMT" ) > 0 ) {
            // A string that does not match throws ParseException, which callers let reach their
            // error dialog.
            return d.parse( p_S );
        }
        else {
            return d.parse( p_S + gmtStr );
        }
    }//end Str2Date


    /**
     * Centers the window on the screen.
     *
     * @param p_W - the window to center
     */
    private static final void CenterWindow( Window p_W ) {
        // Puts the window's centre on the screen's: a 1267 x 712 window on a 1920 x 1080 screen
        // goes to (326, 184).
        Toolkit tk = p_W.getToolkit();
        Dimension scrsz = tk.getScreenSize();
        Dimension d = p_W.getSize();
        p_W.setLocation( (scrsz.width - d.width) / 2, (scrsz.height - d.height) / 2 );
    }//end Centerwindow


    /**
     * Helper method to provide the user with a dialog in case of an exception.
     */
    private void ReportExc( Throwable p_Ex ) {
        // The dialog text is the class name, plus a colon and the message when there is one, for
        // example "java.lang.Exception:Make a connection first."
        String msg = p_Ex.getClass().getName();
        if ( p_Ex.getMessage() != null )
            msg = msg + ":" + p_Ex.getMessage();
        // The full trace goes to standard error as well, since the dialog shows only the first
        // line.
        p_Ex.printStackTrace();
        JOptionPane.showMessageDialog( this, msg, "Error", JOptionPane.ERROR_MESSAGE );
    }//end ReportExc


    /**
     * Helper method to provide the user with an info dialog.
     */
    private void ReportInfo( String p_Msg ) {
        // The dialog is modal, so the panel is refreshed by Recall only after the user closes it.
        JOptionPane.showMessageDialog( this, p_Msg, "Info", JOptionPane.INFORMATION_MESSAGE );
    }//end ReportInfo


}//end TestPanel
