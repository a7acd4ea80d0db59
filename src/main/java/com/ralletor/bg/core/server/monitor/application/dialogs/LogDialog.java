/*
 * A modeless Swing dialog that shows one task's log, which a list model reads in blocks from a log
 * service through the inner LogReader. It has buttons to reload the log and to mail a report about
 * the task. Open dialogs are kept in a static table keyed by owner frame and task ID: the
 * constructor adds an entry, getDialog looks one up, and the window-closed handler removes it. The
 * static MakeDefMailMsg methods fetch the task's ticket, gather attachments (log, ticket text,
 * inputs, outputs, reports) and summarise them in the mail body. Proxies passed in by the caller
 * are reused and left open, while proxies created here are cancelled in finally blocks.
 */
package com.ralletor.bg.core.server.monitor.application.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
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
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.mail.M_TDialog;
import com.ralletor.bg.core.server.ui.mail.M_TMailMsg;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TActions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TApplication;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/**
 * This class represents the <code>LogDialog</code>with the given <code>TaskId</code>.
 * The <code>LogDialog</code> is a list containing the logging-informatation for a given task.
 *
 *
 */
public class LogDialog extends JDialog {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Model behind the log list, fed by a LogReader; it is freed and set to null in dispose.
	 */
	private BG_TLogListModel iListModel;
	
	/**
	 * Task whose log is shown; it is also the second half of the registry key, so
	 * WindowClosedHandler reads it to unregister the dialog.
	 */
	private String iTaskID;
	
	private JLabel iTaskType;
	
	/**
	 * Optional exporter passed on when mailing; with null, no .tic export is attached.
	 */
	private AT_ITicketExporter iTicketExporter;
	
	/**
	 * Returned by getPreferredSize on every call, so pack gives each dialog 650x500 whatever its
	 * contents; the object is shared by all instances.
	 */
	private static Dimension sStartUpsize = new Dimension(650,500); 
	/**
	 * Registry of open dialogs. Each key is a two-element list [owner frame, task ID], and
	 * ArrayList compares element by element, so a newly built list with the same frame and ID
	 * finds the entry.
	 */
	private static Hashtable<ArrayList<Object>,LogDialog> sDialogs = new Hashtable<ArrayList<Object>,LogDialog>();
	
	static {
		//Add database "dialogs" to the list of known databases.
		Loc.addDatabase("dialogs");
	}

	/**
	 * gets the dialog, if it is already open
	 */
	public static LogDialog getDialog(Frame aFrame, String aTaskID) throws Exception{
		// Builds the key in the same shape as the constructor; returns null when no dialog for
		// that frame and task is registered.
		ArrayList<Object> key = new ArrayList<Object>(2); 
		key.add(aFrame);
		key.add(aTaskID);

		return sDialogs.get(key);
	}
	
	
	
	/**
	 * Creates a <code>LogDialog</code> for the given task and shows it.
	 */
	public static LogDialog ShowLogFile(Frame aFrame, String aTaskID, String aTaskName, String aTaskTypeLoc, String aTicketName) throws Exception {
		// Does not consult the registry, so a second call for the same frame and task opens
		// another dialog, and its put replaces the registered entry.
		LogDialog ld = new LogDialog(aFrame, aTaskID, aTaskTypeLoc, getTaskIcon(aTaskName), aTicketName);
		ld.setLocationRelativeTo(null);
		ld.setVisible(true);
		return ld;
	}
	
	
	/**
	 * Creates a <code>LogDialog</code> and shows it.
	 * 
	 * @param aFrame
	 * @param aTaskID
	 * @param aTaskProxy
	 * @throws Exception
	 */
	public static LogDialog ShowDialog(Frame aFrame, String aTaskID, TM_TProxy aTaskProxy) throws Exception{
		// The info table is read for TaskNameLoc, TaskName and TicketName; a missing key yields
		// null for that value.
		Hashtable info = (Hashtable) aTaskProxy.GetTaskInfo(aTaskID);
		
		String typeLoc = (String) info.get("TaskNameLoc");
		ImageIcon icon = getTaskIcon( (String) info.get("TaskName"));
		String ticketName = (String) info.get("TicketName");
			
		LogDialog logDialog = new LogDialog(aFrame, aTaskID, typeLoc, icon, ticketName);
		logDialog.setLocationRelativeTo(null);
		logDialog.setVisible(true);
		return logDialog;
	}
	
	

	/**
	 * Creates a default M_TMailMsg for the taskID and the taskName.
	 * 
	 * @param aTaskID
	 * @param aTaskName
	 * @return
	 */
	public static M_TMailMsg MakeDefMailMsg(String aTaskID, String aTaskName) {
		// Uses the host from Finder, no exporter, and lets the full overload open and close its
		// own proxies.
		return MakeDefMailMsg(aTaskID, aTaskName, Finder.getHost(), null);
	}
	
	
	
	/**
	 * Creates a default M_TMailMsg for the taskID and the taskName.
	 * 
	 * @param aTaskID
	 * @param aTaskName
	 * @return
	 */
	public static M_TMailMsg MakeDefMailMsg(String aTaskID, String aTaskName, String aHost, AT_ITicketExporter aTicketExporter) {
		// No proxies to reuse, so the full overload opens its own connections and closes them
		// again.
		return MakeDefMailMsg(aTaskID, aTaskName, aHost, aTicketExporter, null, null);
	}
	
	
	
	/**
	 * Creates a default M_TMailMsg for the taskID and the taskName.
	 * 
	 * @param aTaskID
	 * @param aTaskName
	 * @return
	 */
	public static M_TMailMsg MakeDefMailMsg(String aTaskID, String aTaskName, String aHost, AT_ITicketExporter aTicketExporter, TM_TProxy aReuseTaskProxy, CFS_TProxy aReuseCFSSProxy) {
		M_TMailMsg mailMsg = new M_TMailMsg();
		Vector attachments;
		// Subject is the translated prefix, a space, then the task name.
		mailMsg.SetSubject(Loc.translate("dialogs.log.mail.subj") + " " + aTaskName);
		StringBuilder sb = new StringBuilder();
		
		try {
			// Body starts with the task name and three blank lines; getAttachments then appends
			// one summary line per attachment.
			sb.append(aTaskName);
			sb.append("\n");
			sb.append("\n");
			sb.append("\n");			

			TM_TProxy taskProxy = null;
			AT_TTicket ticket;
			
			try {
				// Only a proxy created here is cancelled in the finally block, so a caller's
				// reused connection stays open.
				taskProxy = (aReuseTaskProxy != null) ? aReuseTaskProxy : new TM_TProxy(aHost);
				// If fetching the ticket throws, the outer catch prints it and the message is
				// returned with only the subject and the task-name header.
				ticket = taskProxy.GetTaskTicket(aTaskID);
			} finally {
				if (taskProxy != null && aReuseTaskProxy == null)
					taskProxy.CancelConnection();
				taskProxy = null;
			}
			
			// Token order sets the order of summary lines and attachments: log, ticket, inputs,
			// outputs, reports.
			attachments = getAttachments(ticket, "L,T,I,O,R", sb, aTaskID, aHost, aTicketExporter);
			
			if (attachments != null) {
				Enumeration enu = attachments.elements();
				while (enu.hasMoreElements()) {
					// Attachments are added by type: File and BG_TURL directly, a String[] as a
					// {name, content} pair, anything else appended raw to the attachment vector.
					Object attObject = enu.nextElement();
					if (attObject instanceof File) {
						mailMsg.AddAttachment((File) attObject);
					} else if (attObject instanceof BG_TURL) {
						mailMsg.AddAttachment((BG_TURL) attObject);
					} else if (attObject instanceof String[]) {
						String[] attDat = (String[]) attObject;
						mailMsg.AddAttachment(attDat[0], attDat[1]);
					} else {
						mailMsg.GetAttachments().addElement(attObject);
					}
				}
			}
			
			
			if (ticket != null) {
				// For "swft" tasks the user tree from the configuration server is attached as
				// <taskID>.tic.sn; a failure here is printed and the mail is still built.
				if ("swft".equals(ticket.TaskName())) {
					CFS_TProxy cfssProxy = null;
					try {
						cfssProxy = (aReuseCFSSProxy != null) ? aReuseCFSSProxy : new CFS_TProxy(aHost);
						BG_TTree userTree = (BG_TTree) cfssProxy.Get("Resources/tname_user_v010");
						String userID = BG_THumanReadableOutputStream.AsString(userTree);
						mailMsg.AddAttachment(aTaskID + ".tic.sn", userID);
					} catch (Throwable ignore) {
						ignore.printStackTrace();
					} finally {
						if (cfssProxy != null && aReuseCFSSProxy == null)
							cfssProxy.CancelConnection();
						cfssProxy = null;
					}
				}
			}
			
		} catch (Exception e) {
			// Any failure keeps whatever body was built so far; the message is still returned.
			e.printStackTrace();
		}
		mailMsg.SetBody(sb.toString());
		return mailMsg;
	}
	
	
	
	public void setTicketExporter(AT_ITicketExporter aTicketExporter) {
		iTicketExporter = aTicketExporter;
	}
	
	@Override
	public Dimension getPreferredSize() {
		return sStartUpsize;
	}
	
	@Override
	public void setLocationRelativeTo(Component c) {
		BG_TSwingUtilities.setWindowLocationRelativeTo(this, c);
	}
	
	@Override
	public void dispose() {
		// Frees the model only once: after the first call the field is null, so a second dispose
		// skips BGFree.
		super.dispose();
		if (iListModel != null)
			iListModel.BGFree();
		iListModel = null;
	}
	
	/**
	 * Creates a <code>LogDialog</code>.
	 */
	private LogDialog(Frame aParent, String aTaskID, String aTaskTypeLoc, Icon aIcon, String aTicketName) throws Exception{
		// false makes the dialog modeless, so several log dialogs can stay open next to the frame.
		super(aParent, false);
		setTitle(	Loc.translate("dialogs.log.TITLE"));
		// Disposing on close is what fires windowClosed, which WindowClosedHandler needs to remove
		// the registry entry.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		
		//create iListModel
		iListModel = new BG_TLogListModel(new LogReader());
		
		iTaskType = new SmallLabel(aTaskTypeLoc);
		iTaskType.setFont(iTaskType.getFont().deriveFont(Font.BOLD));
		
		JButton sendMailButton = new JButton(Loc.translate("dialogs.log.button.SEND_MAIL"));
		// These client properties are size and style hints read by the macOS Aqua look and feel.
		sendMailButton.putClientProperty("JComponent.sizeVariant", "small");
		sendMailButton.putClientProperty("JButton.buttonType", "roundRect");
		sendMailButton.addActionListener(new SendMailHandler());
		
		JButton refreshButton = new JButton(Loc.translate("dialogs.log.button.REFRESH"));
		refreshButton.putClientProperty("JComponent.sizeVariant", "small");
		refreshButton.putClientProperty("JButton.buttonType", "roundRect");
		refreshButton.addActionListener(new RefreshHandler());
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBackground(Color.WHITE);
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
		buttonPanel.add(sendMailButton);
		buttonPanel.add(refreshButton);
		
		// create the northern panel
		JPanel northPanel = new JPanel();
		northPanel.setBackground(Color.white);
		// A 1-pixel light grey line under the header, plus inner padding.
		northPanel.setBorder(new CompoundBorder(new MatteBorder(0,0,1,0,new Color(0xDEDEDE)), new EmptyBorder(5, 5, 2, 5)));
		northPanel.setLayout(new  GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();

		// ticket name and type labels
		gbc.gridx = 0;
		// Column 0 holds the two captions in rows 0 and 1, anchored to the top right so they line
		// up against their values.
		gbc.gridy = 0;
		gbc.insets = new Insets(0,0,3,5);
		gbc.anchor = GridBagConstraints.NORTHEAST;
		
		northPanel.add(new SmallSoftLabel(Loc.translate("dialogs.log.label.TASK_TYPE")), gbc);
		gbc.gridy++;
		gbc.insets.bottom = 0;
		northPanel.add(new SmallSoftLabel(Loc.translate("dialogs.log.label.TICKET_NAME")), gbc);
		
		// ticket name and type values
		gbc.gridy = 0;
		// Values go in column 1 with weightx 1 and horizontal fill, so they take up any extra
		// width.
		gbc.gridx++;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets.bottom = 3;
		northPanel.add(iTaskType, gbc);
		gbc.gridy++;
		gbc.insets.bottom = 0;
		northPanel.add(new SmallLabel(aTicketName), gbc);
		
		// send mail, refresh button panel
		gbc.gridx = 1;
		// gridy goes from 1 to 2, putting the buttons under the values; gridwidth 2 spans columns
		// 1 and 2 without stretching the panel.
		gbc.gridy++;
		gbc.gridwidth =  2;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		northPanel.add(buttonPanel, gbc);
		
		// icon
		GridBagConstraints gbc2 = new GridBagConstraints();
		// Separate constraints so the weight, fill and insets set above don't carry over; the icon
		// sits in column 2 across all three rows.
		gbc2.gridx = 2;
		gbc2.gridy = 0;
		gbc2.gridheight = 3;
		gbc2.anchor = GridBagConstraints.NORTHEAST;
		northPanel.add(new JLabel(aIcon), gbc2);
		
		
		BG_TListHTML logList = new BG_TListHTML(iListModel);
		
		StringBuilder sb = new StringBuilder(255);
		// A 255-character prototype lets JList take one fixed cell width and height from this
		// value instead of measuring every log row.
		for (int i = 0; i<255;i++)
			sb.append("M");
		((JList) logList).setPrototypeCellValue(sb.toString()); 
		
		BG_TScrollPane scrollPane = new BG_TScrollPane(logList);

		// The vertical scrollbar is always shown, so the list width doesn't jump when the log
		// grows past one screen.
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		
		// On macOS the horizontal scrollbar and border are dropped and a resize gripper fills the
		// lower-right corner.
		if (BG_TSystem.MAC_OS_X) {
			scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setBorder(new EmptyBorder(0,0,0,0));
			scrollPane.setLowerRightCornerPolicy(1); 
			scrollPane.setCorner(ScrollPaneConstants.LOWER_RIGHT_CORNER, new BG_TResizeGripper());
		} else { 
			scrollPane.setBorder(BorderFactory.createEmptyBorder());
		}
		
		Container cont = this.getContentPane();
		cont.setLayout(new BorderLayout());
		cont.add(northPanel, BorderLayout.NORTH);
		cont.add(scrollPane, BorderLayout.CENTER);
		// pack uses the overridden getPreferredSize, giving the 650x500 start size.
		pack();
		
		// key map and abstract action for window close on cmd+w
      getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "close");
    // The menu-shortcut modifier plus W triggers CloseWindowAction, which follows the same close
    // path as the window's close button.
    getRootPane().getActionMap().put("close", new CloseWindowAction());
      		
		// Called only after iListModel exists, since setTaskID loads the log through it.
		setTaskID(aTaskID);
		
		// add the window listener to remove this window from the current list of open (modeless) dialogs
		addWindowListener(new WindowClosedHandler());
		
		// add the dialog to the current list of open (modeless) dialogs
		ArrayList<Object> key = new ArrayList<Object>(2); 
		// This key must have the same shape as the ones in getDialog and WindowClosedHandler for
		// lookup and removal to work.
		key.add(aParent);
		key.add(aTaskID);
		sDialogs.put(key, this);
		
	}
	
	
	/**
	 * Sets the task ID. The LogDialog displays 
	 * the Logentries with that ID.
	 * @param aTaskID
	 */
	private void setTaskID(String aTaskID) {
		iTaskID = aTaskID;
		// Asks the model to load entries for the task; the model reads them through LogReader.
		iListModel.Recall(aTaskID, true);
	}
	
	private void refresh() {
		// Reloads using the ID stored by setTaskID.
		iListModel.Recall(iTaskID, true);
	}
	
	/**
	 * Returns null when no application is registered for the task name or when GetIcon throws.
	 */
	private static ImageIcon getTaskIcon(String aTaskName) {
		TGF_TApplication tgfApp = null;
	
		BG_TImageIcon retValue = null;

		tgfApp = TGFS_TActions.GetApplication(aTaskName);

		if (tgfApp != null)
			try {
				retValue = tgfApp.GetIcon();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		return (ImageIcon) (Object) retValue;
	}
	
	/**
	 * Reads comma-separated, case-insensitive type tokens; unknown tokens are ignored. Each known
	 * token appends summary lines to aReportBuilder and objects to the list, in token order. The
	 * I, O and T tokens read aSourceTicket without catching errors. The returned list may be
	 * empty.
	 */
	private static Vector<Object> getAttachments(AT_TTicket aSourceTicket, String aTypesToAdd, StringBuilder aReportBuilder, final String aSourceTaskID, String aSourceHost, AT_ITicketExporter aTicketExporter) throws Exception {
		Vector<Object> attList = new Vector<Object>(5);
		StringTokenizer st = new StringTokenizer(aTypesToAdd, ",");
		Enumeration enu = null;

		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.equalsIgnoreCase("I")) {
				// The header line is written only when there is at least one input.
				if (aSourceTicket.Inputs().size() != 0) {
					aReportBuilder.append("Input url(s):\n");
				}

				enu = aSourceTicket.Inputs().elements();
				while (enu.hasMoreElements()) {
					BG_TURL url = (BG_TURL) enu.nextElement();
					aReportBuilder.append(" - ");
					aReportBuilder.append(url.FileName());
					aReportBuilder.append(" (see attachement) \n");
					attList.addElement(url);
				}

			} else if (token.equalsIgnoreCase("O")) {
				if (aSourceTicket.Outputs().size() != 0) {
					aReportBuilder.append("Output url(s):\n");
				}
				enu = aSourceTicket.Outputs().elements();
				while (enu.hasMoreElements()) {
					BG_TURL url = (BG_TURL) enu.nextElement();

					// Null output entries are skipped without a summary line.
					if (url == null)
						continue;

					aReportBuilder.append(" - ");
					aReportBuilder.append(url.FileName());
					aReportBuilder.append(" (see attachement) \n");
					attList.addElement(url);
				}

			} else if (token.equalsIgnoreCase("T")) {
				// The ticket is attached as readable text under <taskID>.ticket.
				String[] ttDat = new String[2];
				ttDat[0] = aSourceTicket.TaskID() + ".ticket";
				ttDat[1] = BG_THumanReadableOutputStream.AsString(aSourceTicket);
				aReportBuilder.append("Ticket: .ticket (see attachement) \n");
				attList.addElement(ttDat);
				
				if (aTicketExporter != null) {
					// With an exporter and a "swft" task, the exported form is also attached as
					// UTF-8 text under <taskID>.tic; a failure only drops this attachment.
					if ( "swft".equals(aSourceTicket.TaskName())  ) {
						try {
							ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
							aTicketExporter.ExportTicket(aSourceTicket, baos);
							String[] ti2Dat = new String[2];
							ti2Dat[0] = aSourceTicket.TaskID() + ".tic";
							ti2Dat[1] = baos.toString("utf-8");
							baos = null;
							aReportBuilder.append("Ticket(Import): .tic (see attachement) \n");
							attList.addElement(ti2Dat);
						} catch (Throwable ignore) {
							ignore.printStackTrace();
						}
					}
				}
			} else if (token.equalsIgnoreCase("L")) {
				Log_TProxy logProxy = null;

				try {
					// Opens its own log proxy on the source host and always cancels it; any
					// failure is printed and only the log attachment is skipped.
					logProxy = new Log_TProxy(aSourceHost);
					BG_TURL url = logProxy.URLforTaskId(aSourceTaskID);

					aReportBuilder.append("LogFile ");
					aReportBuilder.append(url.FileName());
					aReportBuilder.append(" (see attachement) \n");
					attList.addElement(url);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (logProxy != null)
						logProxy.CancelConnection();
					logProxy = null;
				}

			} else if (token.equalsIgnoreCase("R")) {
				// get all reports
				try {
					// Each report is a table whose "url" entry becomes an attachment; reports
					// without one are skipped.
					Vector <Hashtable> repList = aSourceTicket.GetReports();

					if (repList != null) {
						Enumeration <Hashtable> ae = repList.elements();
						while (ae.hasMoreElements()) {
							Hashtable <String,BG_TURL> report = ae.nextElement();
							BG_TURL url = report.get("url");
							if (url != null) {
								aReportBuilder.append("Report ");
								aReportBuilder.append(url.FileName());
								aReportBuilder.append(" (see attachement) \n");
								attList.addElement(url);
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	
		return attList;
	}

	
	
	
	/**
	 * @see com.ralletor.bg.core.server.ui.general.BG_ILogReader
	 * 
	 */
	private class LogReader implements BG_ILogReader,BG_IFreeable {

		/**
		 * Task set by SetSource; while null, the size is 0 and blocks are null.
		 */
		private String iLogTaskID;
		private Log_TProxy iProxy;
		
		/**
		 * Constructor creates a new LogReader with an instance
		 * of <code>Log_TProxy</code> for the log.
		 * 
		 */
		public LogReader() throws Exception {
			// Connects to the Finder host right away, so a failure here throws out of the
			// LogDialog constructor.
			iProxy = new Log_TProxy(Finder.getHost());
		}
		
		public void BGFree() {
			// Nulls the proxy after cancelling, so a second BGFree does nothing.
			try {
				if (iProxy != null)
					iProxy.CancelConnection();
				iProxy = null;
			} catch (Throwable ignore) {
				ignore.printStackTrace();;
			}
		}
		
		
		
		public void SetSource(Object aSource) {
			System.out.println("LogReader - SetSource: " + aSource);
			// The source must be a String task ID, or the cast throws.
			iLogTaskID = (String) aSource;;
		}

		public Integer GetSize() throws Exception {
			Integer result;
			if (iLogTaskID == null) {
				result = new Integer(0);
			} else {
				// Log size for the task as reported by the log service.
				result = new Integer(iProxy.SizeTaskId(iLogTaskID));
			}
			System.out.println("LogReader: GetSize: result = " + result);
			return result;
		}

		public BG_TDataBlock GetBlock(int aPosition, int aNrOfBytes)
				throws Exception {
			if (iLogTaskID != null) {
				// Reads aNrOfBytes starting at aPosition from the task's log.
				return iProxy.ReadBlockTaskId(iLogTaskID, aPosition, aNrOfBytes);
			} else {
				return null;
			}
		}

	}
	
	
	private class SendMailHandler implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			try {
				// The dialog title is passed as the task name, so it is what goes into the subject
				// and body.
				M_TDialog.SendMailViaNTF(LogDialog.this, MakeDefMailMsg(iTaskID, getTitle(), Finder.getHost(), iTicketExporter), null);
			} catch (Exception ex) {
				ex.printStackTrace();
				// Shows a translated error that includes the exception message.
				Msg.error(LogDialog.this, Loc.translate("dialogs.log.couldnotsendmail", ex.getMessage()), new Object[0]);
			}
			
		}
		
	}
	
	
	private class SmallSoftLabel extends BG_TSoftLabel {

		public SmallSoftLabel(String aText) {
			super(aText);
			// Same small size variant as the buttons.
			putClientProperty("JComponent.sizeVariant", "small");
		}
	
	}
	
	private class SmallLabel extends JLabel  {

		public SmallLabel(String aText) {
			super(aText);
			putClientProperty("JComponent.sizeVariant", "small");
		}
	
	}
	
	private class RefreshHandler implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			refresh();
		}
		
	}

    
	private class CloseWindowAction extends AbstractAction {
		
		public void actionPerformed(ActionEvent e) {
			// Posts WINDOW_CLOSING instead of calling dispose, so DISPOSE_ON_CLOSE and the window
			// listeners run as for a normal close.
			dispatchEvent(new WindowEvent(LogDialog.this, WindowEvent.WINDOW_CLOSING));
		}

	}
	
    private class WindowClosedHandler extends WindowAdapter {
        
        public void windowClosed(WindowEvent e) {
        	// Rebuilds the registry key from owner and task ID and removes it, so getDialog stops
        	// returning this closed dialog.
        	ArrayList<Object> key = new ArrayList<Object>(2); 
    		key.add(LogDialog.this.getOwner());
    		key.add(iTaskID);
    		sDialogs.remove(key);
        }
        
	}
	
	
		
}
