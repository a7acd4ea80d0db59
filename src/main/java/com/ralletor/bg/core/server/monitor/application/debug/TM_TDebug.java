/*
 * Collects debug output for the monitor: each topic has a level from 0 to 3, print calls write to
 * standard output when the topic's level reaches the message's importance, and printed messages
 * are also kept in a bounded in-memory list. A single non-modal dialog, opened through ShowDebug,
 * replays that list into a text area, appends new messages while open, and offers a table for
 * changing each topic's level, a mail button that sends the cached log, and a queue dialog that
 * writes run limits back to the task manager server. The levels and the cached messages are
 * static, so they are shared by every caller whether or not the dialog exists.
 */
package com.ralletor.bg.core.server.monitor.application.debug;

import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.mail.M_TDialog;
import com.ralletor.bg.core.server.ui.mail.M_TMailMsg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public class TM_TDebug extends JDialog {

    /**
     * Read once at class load from the "monitor.debug" property; it gates only the single-argument
     * print.
     */
    private static boolean sDebug = false;

    /**
     * Topics shown as rows of the level table, in this order; each starts at sNo in sDebugLevels.
     */
    private static final String sLevelTypes[] = { "Table", "Application", "ServerConnection", "Details", "Content", "Frame", "Actions", "Status", "Filtering" };
    public final static String sTable = "Table";
    public final static String sApplication = "Application";	
    public final static String sSConn = "ServerConnection";
    public final static String sDetails = "Details";
    public final static String sContent = "Content";
    public final static String sFrame = "Frame";
    public final static String sActions = "Actions";
    public final static String sStatus = "Status";
    public final static String sFilter = "Filtering";
    public final static int sNo = 0;
    public final static int sLow = 1;
    public final static int sMedium = 2;
    public final static int sHigh = 3;

    /**
     * Labels for levels 0 to 3; a level is used as an index into this list, so the order must
     * match the level numbers.
     */
    private static final Vector sLevels = new Vector(4);
    static {
        sDebug = GetBoolean("monitor.debug", false);	
	sLevels.addElement("No debugging");
	sLevels.addElement("Low debugging");
	sLevels.addElement("Medium Debugging");
	sLevels.addElement("High Debugging");
    }

    private final static String sMailAc = "M";
    private final static String sClosAc = "X";
    private final static String sQueueAc = "Q";
	
    /**
     * The open dialog, if any; cleared by the window-closing listener so the next ShowDebug builds
     * a fresh one.
     */
    private static TM_TDebug sInstance = null;
    private static Frame sOwner = null;


    /**
     * Checked by addMessage before appending to the text area; it becomes true only after init has
     * replayed the cache and show has returned.
     */
    private boolean iVisible;
    /**
     * Bound on the message cache, changed from the dialog's cache field; the list can hold one
     * more entry than this value (see addMessage).
     */
    static private int sCacheSize = 100;

    public static void ShowDebug(Frame aOwner)
    {
	// An existing dialog is only raised; the owner passed in this call is ignored.
	if (sInstance != null)
	    {
		sInstance.toFront();
	    }
	else
	    {
		sOwner = aOwner;
		// The owner shows a busy state while the dialog is built and filled, and is released after
		// show.
		if (sOwner != null) BGUtilities.setGlobalBusyOn(sOwner);
		;
		sInstance = new TM_TDebug();
		// Clearing the singleton here lets the next ShowDebug build a new dialog; the Close button
		// dispatches this same closing event.
		sInstance.addWindowListener( new WindowAdapter() {
			public void windowClosing(WindowEvent e) 
			{
			    sInstance = null;
			}
		    });
		BGUtilities.centerWindow(sInstance);
		sInstance.init();
		sInstance.show();
		sInstance.iVisible = true;
		if (sOwner != null) BGUtilities.setGlobalBusyOff(sOwner);
		;
	    }
	;
    }

    public static boolean OnDebug(String aTopic, int aLevel)
    {
	// aTopic must already have a level in sDebugLevels, either a listed topic or one added by
	// SetLevel, since the stored value is unboxed; with Details at 2, OnDebug(sDetails, 1) is true
	// and OnDebug(sDetails, 3) is false.
	return aLevel <= ((Integer) sDebugLevels.get(aTopic)).intValue();
    }

    /**
     * Maps each topic to an Integer level; the table editor and SetLevel write into it. It is
     * declared before the static block below, so it exists when that loop fills it.
     */
    private static Hashtable sDebugLevels = new Hashtable();
    static 
	{	
	    for (int i = 0; i < sLevelTypes.length; i++)
		{
		    sDebugLevels.put(sLevelTypes[i], sNo);
		}
	    ;
	}
    /**
     * Cached messages, oldest first; addMessage synchronizes on this list while trimming and
     * adding.
     */
    private static Vector sMessages = new Vector();
	

    private JTextArea iTALog;
    private MyTable iTable;

    private TM_TDebug() {
	// Non-modal, owned by the frame passed to the ShowDebug call that created it.
	super(sOwner, "Debug window", false); 
	setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	MyActionListener iActionlst = new MyActionListener();
        JButton mailButton = new JButton(new BG_TImageIcon("f_notify"));
        mailButton.setActionCommand(sMailAc);
        mailButton.addActionListener(iActionlst);
        JButton closeButton = new JButton("Close");
        closeButton.setActionCommand(sClosAc);
        closeButton.addActionListener(iActionlst);

	JButton queueButton = new JButton("Queues");
	queueButton.setActionCommand(sQueueAc);
	queueButton.addActionListener(iActionlst);

        JPanel buttonPanel = new JPanel(new GridLayout(1, 3, 2, 0));
	buttonPanel.add(mailButton);
	buttonPanel.add(closeButton);
	buttonPanel.add(queueButton);
		
	MyTableModel tm = new MyTableModel();
	iTable = new MyTable(tm);
	iTALog = new JTextArea();
	iTALog.setEditable(false);
	iTALog.setBackground(new Color(225,225,225));
	iTALog.setBorder(new EmptyBorder(5,5,5,5));

	JScrollPane scr2 = new JScrollPane();
	scr2.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
	scr2.getViewport().setView(iTALog);

	JScrollPane scr1 = new JScrollPane(iTable);
	// Log area above, level table below.
	JSplitPane jsp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scr2, scr1);
	jsp.setDividerLocation(350);
		
	JLabel cacheLabel = new JLabel("Set Message Cache: ");
	JTextField cacheField = new JTextField(10); 
	// The size is applied when Enter is pressed in the field or Apply is clicked. Text that is not
	// an integer shows an error and keeps the old size.
	cacheField.addActionListener(new ActionListener(){
		public void actionPerformed(ActionEvent ae)
		{
		    JTextField cache = (JTextField) ae.getSource();			
		    try {
			SetCacheSize(Integer.parseInt(cache.getText()));
		    }
		    catch (Exception e) 
			{
			    e.printStackTrace();
			    JOptionPane.showMessageDialog(null, "Not a valid cachesize!",
							  "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	    });
	JButton cacheButton = new JButton("Apply");
	cacheButton.addActionListener(new ActionListener(){
		public void actionPerformed(ActionEvent ae)
		{
		    // Firing the field's own action runs the same parse-and-apply listener as pressing
		    // Enter.
		    cacheField.postActionEvent();
		}
	    });
	JPanel cachePanel = new JPanel(new FlowLayout());
	cachePanel.add(cacheLabel);
	cachePanel.add(cacheField);
	cachePanel.add(cacheButton);
		
	JPanel butPanel = new JPanel();
	butPanel.setLayout(new GridBagLayout());
	GridBagConstraints gbc = new GridBagConstraints();
	butPanel.add(buttonPanel, gbc);
		
	JPanel container = new JPanel(new BorderLayout(5,5));		
	container.setBorder(new EmptyBorder(5,5,5,5));
	container.add(cachePanel, BorderLayout.NORTH);
	container.add(jsp, BorderLayout.CENTER);
	container.add(butPanel, BorderLayout.SOUTH);
		
	getContentPane().setLayout(new BorderLayout(5,5));
	getContentPane().add(container, BorderLayout.CENTER);
        pack();
    }

    public Dimension getPreferredSize()
    {
	// Fixed size that pack uses.
	return new Dimension(500, 700);
    }
		
    public void SetCacheSize(int aSize)
    {
	// Any integer is accepted; the new bound takes effect on the next addMessage, which removes at
	// most one old entry per call, so lowering it shrinks the list gradually.
	sCacheSize = aSize;
    }

    public void init()
    {
	// Replays the cache without the topic prefix that addMessage adds to live lines; ShowDebug
	// calls this before show.
	if (sMessages != null)
	    {
		for (int i = 0; i < sMessages.size(); i++)
		    {
			iTALog.append((String) sMessages.elementAt(i));
			iTALog.append("\n");
		    }
		;
	    }
	;
    }

    class MyActionListener implements ActionListener
    {
	public void actionPerformed(ActionEvent ae)
	    {
		if (sClosAc.equals(ae.getActionCommand()))
		    {
			// Going through the closing event rather than calling dispose runs the listener that
			// clears sInstance, and DISPOSE_ON_CLOSE then disposes the window.
			dispatchEvent(new WindowEvent(TM_TDebug.this, WindowEvent.WINDOW_CLOSING));
		    }
		else
		    if (sMailAc.equals(ae.getActionCommand()))                {
			     M_TDialog.SendMail(sOwner, MakeDefMailMsg());
                      }
		    else
			if (sQueueAc.equals(ae.getActionCommand()))
			    {
				// Non-administrators get an error and then a read-only queue dialog.
				boolean allow = true;
				if (!BG_TPerm.IsAdministrator())
				    {
					Msg.error(TM_TDebug.this, "You are not allowed to change queue settings!");
					allow = false;
				    }
				new QueueDialog(allow);
			    }
	    }
    }		

    private M_TMailMsg MakeDefMailMsg()
    {
    	M_TMailMsg ret = new M_TMailMsg();
    	ret.SetSubject("INF: Monitor problem");
    	// The body is a fill-in template followed by every cached message, one per line.
    	StringBuffer tmp = new StringBuffer("Installed version:\nProblem description:\n\nLogFile:\n");
    	if (sMessages != null)
    		{
    		for (int i = 0; i < sMessages.size(); i++)
    			{
    				tmp.append((String) sMessages.elementAt(i));
    				tmp.append("\n");
    			}
    		;
    		}
    	;
    	ret.SetBody(tmp.toString());
    	return ret;
    }	
		    	

    private class MyTable extends JTable
    {
	public MyTable(MyTableModel tm)
	    {
		// Columns are added by hand so that column 1 can get the level editor.
		this.setAutoCreateColumnsFromModel(false);
		this.setModel(tm);
		TableColumn col1 = new TableColumn(0, 50, new DefaultTableCellRenderer(), null);
		this.addColumn(col1);
		TableColumn col2 = new TableColumn(1, 50, new DefaultTableCellRenderer(), null);
		col2.setCellEditor(new LevelEditor());
		this.addColumn(col2);
	    }


	class LevelEditor extends DefaultCellEditor
	{
	    LevelEditor()
		{
		    super(new JComboBox(sLevels));
		}

	    public Object getCellEditorValue()
		{
		    Object retval = null;
		    JComboBox combo = (JComboBox)getComponent();
		    // The combo index equals the level number because sLevels is in level order.
		    return new Integer(combo.getSelectedIndex());
		}
		
	    public Component getTableCellEditorComponent(JTable table, Object value,
							 boolean iss, int row, int col) 
		{
		    Component retval = super.getTableCellEditorComponent(table, value, iss, row, col);
		    JComboBox combo = (JComboBox) getComponent();
		    // The value passed in is the label from getValueAt, so it matches a combo item
		    // directly.
		    combo.setSelectedItem(value);
		    return retval;
		}
	}
	    
    }

    private class MyTableModel extends DefaultTableModel
    {
	public MyTableModel()
	    {
		super();
	    }

	public String getColumnName(int col)
	    {
		switch(col)
		    {
		    case 0: return "debug type";
		    case 1: return "debug level";
		    default: return "";
		    }
	    }

	public Object getValueAt(int row, int col)
	    {
		switch(col)
		    {
		    case 0: return GetDebugType(row);
		    case 1: return GetDebugLevel(row);
		    default: return null;
		    }
	    }

	public void setValueAt(Object level, int row, int col)
	    {
		switch(col)
		    {
		    // Only column 1 is stored; level is the Integer from LevelEditor, keyed by this row's
		    // topic.
		    case 1: sDebugLevels.put(sLevelTypes[row], level);
		    }
		;
	    }

	public boolean isCellEditable(int row, int col)
	    {
		switch(col)
		    {
		    case 1: return true;
		    default: return false;
		    }
	    }
		    	
	private Object GetDebugType(int idx)
	    {
		return  sLevelTypes[idx];
	    }

	private Object GetDebugLevel(int idx)
	    {
		String lt = sLevelTypes[idx];
		Integer dl = (Integer) sDebugLevels.get(lt);
		// Turns the stored number into its label, e.g. 2 becomes "Medium Debugging".
		return sLevels.elementAt(dl.intValue()); 
	    }

	public int getRowCount()
	    {
		// Rows are fixed to the listed topics; a topic added only through SetLevel has a level but
		// no row.
		return sLevelTypes.length;
	    }

	public int getColumnCount()
	    {
		return 2;
	    }
		    
    }

    public static void print(String aMessage)
    {	
	if (sDebug)
	    {
		Thread t = Thread.currentThread();			
		// The thread name is padded with spaces to at least 17 characters before ">" so messages
		// line up, and longer names are kept whole; this overload does not cache its message.
		int i = t.getName().length();
		StringBuffer Msg = new StringBuffer(t.getName());
		while (i++ < 17) Msg.append(" ");				
		Msg.append(">");
		Msg.append(aMessage);
		System.out.println(Msg.toString());
	    }
    }
	

    public static void print(String aTopic, String aMessage)
    {
	int level = 0;
	// A topic with no entry counts as level 0, so its messages are dropped; a topic at Low or
	// above prints.
	if (sDebugLevels.containsKey(aTopic))
	    level = ((Integer) sDebugLevels.get(aTopic)).intValue();		
	if (level >= sLow)
	    {
		Thread t = Thread.currentThread();			
		int i = t.getName().length();
		StringBuffer Msg = new StringBuffer(t.getName());
		while (i++ < 17) Msg.append(" ");				
		Msg.append(">");
		Msg.append(aMessage);
		System.out.println(Msg.toString());
		addMessage(aTopic, Msg.toString());
	    }
    }

    public static String BaseClassName(Object obj) {
        if (null == obj) {
            return "null:";
        }
        String classname = obj.getClass().getName();
        int i = classname.lastIndexOf('.');
        if (i < 0)
            i =0;
        // Keeps everything from the last dot, dot included: "java.lang.String" gives ".String"; a
        // name without a dot is returned whole.
        return classname.substring(i);
    }

    public static void print(String aTopic, int aImportance, String aMessage)
    {
        try {
    	int level = 0;
    	// Unlike the two-argument form, the importance comes from the caller and no padding is
    	// added; an importance of 0 or less prints even for an unknown topic, and any exception is
    	// printed rather than passed on.
    	if (sDebugLevels.containsKey(aTopic))
    	    level = ((Integer) sDebugLevels.get(aTopic)).intValue();
    	if (level >= aImportance)
    	    {
    		Thread t = Thread.currentThread();
    		int i = t.getName().length();
    		StringBuffer Msg = new StringBuffer(t.getName());
    		Msg.append(">");
    		Msg.append(aMessage);
    		System.out.println(Msg.toString());
    		addMessage(aTopic, Msg.toString());
    	    }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void printExc(String aMessage, Exception aExc)
    {
        try {
    	// Only the message goes to standard error; the message and then the full stack trace are
    	// cached as two entries under the "Exception" topic, regardless of any level.
    	System.err.println(aMessage);
    	addMessage("Exception", aMessage);
		StringWriter sw = new StringWriter();
		PrintWriter writer = new PrintWriter( sw );
		aExc.printStackTrace(writer);
		addMessage("Exception", sw.toString());
        } catch (Exception e) {
        	// nothing to do
        }
    }

    private static void addMessage(String aTopic, String aMessage)
    {
	synchronized (sMessages)
	    {
		// The oldest entry is dropped only when the list already exceeds the bound, so with a
		// bound of 100 the list settles at 101 entries.
		if (sMessages.size() > sCacheSize)
		    sMessages.removeElementAt(0);
		;
		sMessages.addElement(aMessage);
		// Live lines show the topic, "-->" and the message, while the cached copy keeps only the
		// message.
		if ((sInstance != null) && (sInstance.iVisible))
		    {
			sInstance.iTALog.append(aTopic);
			sInstance.iTALog.append("-->");
			sInstance.iTALog.append(aMessage);
			sInstance.iTALog.append("\n");
		    }
		;
	    }
	;
    }

    public static void SetLevel(String aTopic, int aLevel)
    {
	// Adds or replaces the level for any topic; topics outside sLevelTypes get no table row.
	sDebugLevels.put(aTopic, aLevel);
    }

    class QueueDialog extends JDialog implements ActionListener
	{
	    boolean iAllowChange;
	    JTextField[] iTexts;
	    String[] iQueues;
	    JCheckBox[] iChecks;
	    QueueDialog(boolean aAllowChange)
	    {
		super(TM_TDebug.this);
		iAllowChange = aAllowChange;
		// Build runs before show, so the dialog opens even when the server call fails.
		Build();
		show();
	    }

	    private void Build()
	    {  
		TM_TProxy itm = Finder.getTaskMgrServer();
		try
		    {
			// Each key is a queue name and each value a table holding a Boolean "DynLoad" and an
			// Integer "RunLimit", which is read only for queues that are not dynamic.
			Hashtable queuessettings = itm.GetConfigurableQueues();
			int nrq = queuessettings.size();
			iChecks = new JCheckBox[nrq];
			iTexts = new JTextField[nrq];
			iQueues = new String[nrq];
			// One row per queue: name, dynamic checkbox, limit field and Apply button.
			JPanel tmppan = new JPanel(new GridLayout(nrq, 4));
			int index = 0;
			for (Enumeration e = queuessettings.keys(); e.hasMoreElements(); )
			    {
				iQueues[index] = (String) e.nextElement();
				tmppan.add(new JLabel(iQueues[index]));
				Hashtable setting = (Hashtable)queuessettings.get(iQueues[index]);
				boolean isdynamic = (Boolean) setting.get("DynLoad");
				iChecks[index] = new JCheckBox("dynamic");
				iChecks[index].setSelected(isdynamic);
				tmppan.add(iChecks[index]);
				iTexts[index] = new JTextField(3);
				tmppan.add(iTexts[index]);
				if (!isdynamic)
				    {	
					int lim = (Integer) setting.get("RunLimit");
					iTexts[index].setText(Integer.toString(lim));

				    }
				else
				    {
					// Dynamic queues show -1 in place of a limit, the same value actionPerformed
					// sends for them.
					iTexts[index].setText("-1");
				    }
				;
				JButton b = new JButton("Apply");
				tmppan.add(b);
				if (!iAllowChange)
				    {
					b.setEnabled(false);
					iChecks[index].setEnabled(false);
					iTexts[index].setEditable(false);
				    }
				;
				// The button's command is its row index, which actionPerformed parses to find the
				// queue, checkbox and field.
				b.setActionCommand(Integer.toString(index));
				b.addActionListener(this);
				index++;
			    }
			;

			setContentPane(tmppan);
			pack();
		    }
		catch (Exception e)
		    {
			e.printStackTrace();
			Msg.error(TM_TDebug.this, "Can not show the queueinfo");
		    }
	    }

	    public void actionPerformed(ActionEvent ae)
	    {
		try 
		    {
			int nr = Integer.parseInt(ae.getActionCommand());
			int newnr = 0;
			// A checked box sends -1 whatever the field says; otherwise the field must hold an
			// integer, and text that is not one ends in the error message without contacting the
			// server.
			if (!iChecks[nr].isSelected())
			    {
				newnr = Integer.parseInt(iTexts[nr].getText());
			    }
			else
			    {
				newnr = -1;
			    }
			;
			Finder.getTaskMgrServer().SetQueueNature(iQueues[nr], newnr);
		    }
		catch (Exception e)
		    {
			e.printStackTrace();
			Msg.error(TM_TDebug.this, "Could not update the server with the new settings");
		    }
	    }		
	}

    public static boolean GetBoolean(String aKey, boolean aDefault)
    {
	boolean deflt = aDefault;
	IContext cnt = Context.getContext();
	if (cnt != null)
	    {
		// A missing context, properties set or key leaves the default.
		Properties props = cnt.getBGProperties();		
		if (props != null)
		    {
			String val = props.getProperty(aKey);
			if (val != null)
			    {
				try
				    {
					// Boolean.valueOf is true only for "true" in any letter case, so a set value
					// such as "yes" gives false rather than the default.
					deflt = Boolean.valueOf(val).booleanValue();			
				    }
				catch (Throwable e)
				    {		
					deflt = aDefault;
				    }
			    }
			;
		    }
		;
	    }
	;
	return deflt;
    }
}
