/*
 * Provides the monitor's debug facility: static print methods that filter messages by a per-type
 * debug level, a bounded in-memory message cache, and a singleton dialog that shows the cache and
 * lets the user change levels. Callers log through print or printExc; addMessage stores each line
 * in the shared sMessages vector and, while the dialog is open, also appends it to the dialog's
 * text area. The dialog's table reads and writes the shared sDebugLevels map, so a level change
 * affects all later print calls at once. A nested queue dialog reads queue settings from the task
 * manager server and sends edits back one row at a time.
 */
package com.ralletor.bg.core.server.monitor.application.debug;

import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.mail.M_TMsg;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TDialog;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.mail.M_TDialog;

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

/*****************************************************************************\
| The Debug window.															  |
\*****************************************************************************/

public class TM_TDebug extends JDialog
{
	/**
	 * Global switch for the one-argument print only; the typed print methods ignore it and use
	 * sDebugLevels instead.
	 */
	private static boolean	sDebug = false;

	static
	{			// static code to initialize the debugging switch
		// Runs when the class loads, so the property is read once and later changes to it have no
		// effect.
		sDebug = GetBoolean("monitor.debug", false);
	}



	public static final String sTable 	      = "Table";
	public static final String sApplication   = "Application";
	public static final String sSConn         = "ServerConnection";
	public static final String sDetails       = "Details";
	public static final String sContent       = "Content";
    public static final String sFrame         = "Frame";
    public static final String sActions        = "Actions";
    public static final String sStatus        = "Status";
    public static final String sFilter = "Filtering";
	
    /**
     * Fixes both the row order of the level table and the set of types that start with a level;
     * row i of the table is always sLevelTypes[i].
     */
    private static final String[] sLevelTypes = new String[] {sTable, sApplication, sSConn, sDetails, sContent, sFrame, sActions,
                                                              sStatus,sFilter};
    /**
     * These values double as indexes into sLevels, so sNo maps to "No debugging" and sHigh to
     * "High Debugging".
     */
    public static final int sNo = 0;
    public static final int sLow = 1;
    public static final int sMedium = 2;
    public static final int sHigh = 3;
    private static final Vector sLevels;
    
    private static final String sMailAc	= "M";				// Mail action
    private static final String sClosAc	= "X";				// Close action
    private static final String sQueueAc   = "Q";                 // Queue action
    /**
     * Cleared by the window listener on closing, so a closed dialog is rebuilt from scratch on the
     * next ShowDebug call.
     */
    private static TM_TDebug sInstance = null;		// Simple singleton pattern
	private static Frame sOwner = null;
	/**
	 * Oldest messages are dropped once the cache grows past this size.
	 */
	private static int sCacheSize = 100;
	/**
	 * Maps each debug type name to an Integer level; types not in this map are treated as level 0
	 * by the print methods.
	 */
	private static Hashtable sDebugLevels = new Hashtable();
	static
	{
		sLevels = new Vector(4);
		sLevels.addElement("No debugging");
		sLevels.addElement("Low debugging");
		sLevels.addElement("Medium Debugging");
		sLevels.addElement("High Debugging");
		// Every known type starts at sNo, so nothing is logged through the typed print methods
		// until a level is raised.
		for (int i = 0, n = sLevelTypes.length; i < n; ++i)
			sDebugLevels.put(sLevelTypes[i], new Integer(sNo));
	}

	/**
	 * Shared by all threads that log; addMessage locks on it while trimming and appending.
	 */
	private static Vector sMessages = new Vector();
	private JTextArea	iTALog;
	private MyTable		iTable;
	/**
	 * Set only after show(), so addMessage writes to the text area only once the dialog is on
	 * screen.
	 */
	private boolean		iVisible;

/*-------------------------------------------------------------------------*\
| Method: ShowDebug													      |
| Descr.: Shows debug dialog										      |
\*-------------------------------------------------------------------------*/
	public static void ShowDebug(Frame aOwner)
	{
		// An open dialog is only raised; it is not rebuilt and keeps its current text.
		if (sInstance != null)
			sInstance.toFront();
		else
		{
			// Must be set before the constructor runs, because the constructor passes sOwner to
			// the JDialog super call.
			sOwner = aOwner;
			if (sOwner != null)
			    BGUtilities.setGlobalBusyOn(sOwner);
			sInstance = new TM_TDebug();
			sInstance.addWindowListener(new WindowAdapter()
			{
				public void windowClosing(WindowEvent aEvent)
				{
					// Lets the next ShowDebug call create a new dialog; the Close button reaches
					// this through a dispatched WINDOW_CLOSING event.
					sInstance = null;
				}
			});
			BGUtilities.centerWindow(sInstance);
			// Fills the text area from the cache before the dialog is shown, so earlier messages
			// appear at once.
			sInstance.init();
			sInstance.show();
			sInstance.iVisible = true;

			if (sOwner != null)
			{
			    BGUtilities.setGlobalBusyOff(sOwner);
			}
		}
	}

	public static boolean OnDebug(String type, int level)
	{
		// The type is enabled for a level when its configured level is at least that value; for
		// example Medium configured (2) makes OnDebug(t, sLow) true and OnDebug(t, sHigh) false. A
		// type missing from sDebugLevels yields null and the unboxing throws NullPointerException.
		return (level <= ((Integer)(sDebugLevels.get(type))).intValue());
	}
		

	
	private TM_TDebug()
	{
		super(sOwner,"Debug window",false);
	    // Together with the window listener, closing both frees the dialog and clears sInstance.
	    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	    MyActionListener	tActionL = new MyActionListener();

		JButton tBMail = new JButton(new BG_TImageIcon("f_notify"));
		tBMail.setActionCommand(sMailAc);
		tBMail.addActionListener(tActionL);
		
		JButton tBClose = new JButton("Close");
		tBClose.setActionCommand(sClosAc);
		tBClose.addActionListener(tActionL);
		
		JButton tBQueues = new JButton("Queues");
		tBQueues.setActionCommand(sQueueAc);
		tBQueues.addActionListener(tActionL);
		

		JPanel buttonPanel= new JPanel(new GridLayout(1,3,2,0));
		buttonPanel.add(tBMail);
		buttonPanel.add(tBClose);
		buttonPanel.add(tBQueues);
		
		//Make the panel where all the debuglevels are in a table 
		
		MyTableModel tModel = new MyTableModel();
	    iTable = new MyTable(tModel);


		// make the text box
	    iTALog	= new JTextArea();
	    iTALog.setEditable(false);
	    iTALog.setBackground(new Color(225,225,225));
	    iTALog.setBorder(new EmptyBorder(5,5,5,5));
	    
	    // put the message in a scrollpane
	    JScrollPane tPLog = new JScrollPane();
	    tPLog.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
	    tPLog.getViewport().setView(iTALog);
	    
	    //put the table in another scrollpane
	    JScrollPane tPTab = new JScrollPane(iTable);
	    
	    JSplitPane tPleft = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
	                                       tPLog,
	                                       tPTab); 
	    // Gives the log pane the top 350 pixels of the split, with the level table below it.
	    tPleft.setDividerLocation(350);
	    
	    
	    //make the cache panel 
	    JLabel sSetCache = new JLabel("Set Message Cache: ");
	    //the textfield where you set the cach size
	    final JTextField tCacheT = new JTextField(10);
	    // Parses the text and stores it as the new cache limit; a parse error is printed and
	    // reported in a dialog, and the limit is left unchanged.
	    tCacheT.addActionListener(new ActionListener()
	    {
	        public void actionPerformed(ActionEvent e) {
	            JTextField tField = (JTextField)(e.getSource());
	            try {
	                // The size is applied when Enter is pressed in the field or Apply is clicked. Any integer is
	                // accepted, and text that is not a number only shows the error box.
	                int elements = Integer.parseInt(tField.getText());
	                SetCacheSize(elements);
	            } catch (Exception exc) {
	                exc.printStackTrace();
        			JOptionPane.showMessageDialog(null,
                    		"Not a valid cachesize!","Error",
                    		JOptionPane.ERROR_MESSAGE);
	            }
	        }	            
            
	    });
	    
	    //the button where you apply it
	    JButton apply = new JButton("Apply");
	    apply.addActionListener(new ActionListener()
	    {
	        public void actionPerformed(ActionEvent e) {
	            // Fires the text field's own action listeners, so Apply and Enter share the same
	            // parsing and error handling.
	            tCacheT.postActionEvent();
	        }
	    });
	    JPanel cachepanel = new JPanel(new FlowLayout());
	    cachepanel.add(sSetCache);
	    cachepanel.add(tCacheT);
	    cachepanel.add(apply);

		JPanel tPCenter = new JPanel();		// make the center panel
		tPCenter.setLayout(new GridBagLayout());
		tPCenter.add(buttonPanel, new GridBagConstraints());
		JPanel tPMain	= new JPanel(new BorderLayout(5,5));
		tPMain.setBorder(new EmptyBorder(5,5,5,5));
	    tPMain.add(cachepanel, BorderLayout.NORTH);
		tPMain.add(tPleft, BorderLayout.CENTER);
		tPMain.add(tPCenter, BorderLayout.SOUTH);
		getContentPane().setLayout(new BorderLayout(5,5));
		getContentPane().add(tPMain,BorderLayout.CENTER);
		
		pack();									// Pack the dialog
	}
	
	/**
	 * fixed preferred size of the dialog
	 *
	 */
	public Dimension getPreferredSize()
	{
	    // Overrides the size computed by pack(), so the dialog always opens at 500 by 700 pixels.
	    return new Dimension(500,700);
	}

	/**
	 * An instance method that writes the static limit, so it applies to every logger in the
	 * process.
	 */
	public void SetCacheSize(int aValue) { sCacheSize = aValue; }

	public void init()
	{
		// Cached lines are shown without the "level-->" prefix that addMessage adds to live lines.
		if (sMessages != null)
		{
			for (int i = 0; i < sMessages.size(); ++i)
			{
				iTALog.append((String)(sMessages.elementAt(i)));
				iTALog.append("\n");
			}
		}
	}
	
	/*-----------------------------------------------------------------------------*\
	  | Class: MyActionListener												        |
	  | Descr.: Handles all actions in the dialog									|
	  \*-----------------------------------------------------------------------------*/
	class MyActionListener implements ActionListener
	{
		/*-----------------------------------------------------------------------------*\
		  | Method: actionPerformed														|
		  | Descr.: Called when actions occur											|
		  \*-----------------------------------------------------------------------------*/
		public void actionPerformed(ActionEvent aE)
		{
		    // Dispatches on the action command set on each button in the constructor.
		    if (sClosAc.equals(aE.getActionCommand()))
			{
				// Sent WINDOW_CLOSING event, so that our windowClose handler will be called and
				// the dialog will be properly ended.
				dispatchEvent(new WindowEvent(TM_TDebug.this, WindowEvent.WINDOW_CLOSING));
			}
			else
				if (sMailAc.equals(aE.getActionCommand()))
				{
					M_TDialog.SendMail(sOwner, MakeDefMailMsg());
				}
				else
			    if (sQueueAc.equals(aE.getActionCommand()))
				{
				    // a serveradmin may change the settings
				    boolean tAllow = true;
				    // A non-administrator gets an error message, but the queue dialog still opens
				    // with its controls disabled, so settings can be viewed but not changed.
				    if (!BG_TPerm.IsAdministrator())
				    {
				        Msg.error(TM_TDebug.this,"You are not allowed to change queue settings!");
				    	tAllow = false;
				    }
				    new QueueDialog(tAllow);
				}
				
		}
	}

	
/*-------------------------------------------------------------------------*\
| Method: MakeDefMailMsg												      |
| Descr.: Makes the default mail message							      |
\*-------------------------------------------------------------------------*/
	private M_TMsg MakeDefMailMsg()
	{
		// The body is a fixed template followed by every cached message, one per line, and is
		// handed to the mail dialog for the user to complete.
		M_TMsg tMailMsg = new M_TMsg();

		tMailMsg.SetSubject("INF: Monitor problem");	// Initialize the mail
		StringBuffer tSB = new StringBuffer();
		tSB.append("Installed version:\n");
		tSB.append("Problem description:\n\nLogFile:\n");
        
		if (sMessages != null)
		{
		    for (int i = 0; i < sMessages.size(); ++i)
			{
				tSB.append((String)(sMessages.elementAt(i)));
				tSB.append("\n");
			}
		}
		tMailMsg.SetBody(tSB.toString());
		return tMailMsg;
	}		

/*******************************************************************************************************\
| Class: MyTableModel														  |
| Descr.: A TableModel for inserting the debugging in a table				  |
\*******************************************************************************************************/
	private class MyTableModel extends DefaultTableModel
	{
	    public String getColumnName(int i)
	    {
	        switch (i)
	        {
	            case 0:
	                return "debug type";
	            	case 1:
	            	    return "debug level";
	            	default:
	            	    return "";
	        }
	    }

	    /**
	     * Column 0 shows the type name and column 1 shows the level label, for example "Low
	     * debugging" for a stored 1.
	     */
	    public Object getValueAt(int aRow, int aColumn)
	    {
	        switch (aColumn)
	        {
	            case 0:
	                return GetDebugType(aRow);
	            	case 1:
	            	    return GetDebugLevel(aRow);
	            	default:
	            	    return null;
	        }
	    }

	    /**
	     * Receives the Integer index produced by LevelEditor, not the label string, and stores it
	     * directly as the new level for the row's type.
	     */
	    public void setValueAt(Object aValue, int aRow, int aColumn)
	    {			
	        if (aColumn == 1)
	        {
	            String level = sLevelTypes[aRow];
	            // The filtering type also turns the filter editor's own debug output on for any
	            // level above sNo and off for sNo.
	            if (level.equals(sFilter))
	            {
	                if (aValue.equals(new Integer(sNo)))
	                    FE_TDialog.SetDebug(false);
	                else
	                    FE_TDialog.SetDebug(true);
	                	
	            }
	            sDebugLevels.put(sLevelTypes[aRow], aValue);
	        }
	    }

	    public boolean isCellEditable(int i, int j)
	    {
	    	switch(j)
	    	{
	    	case 1: return true;
	    	default: return false;
	    	}
	    }
	    
	    private Object GetDebugType(int i)
	    {
	    	return sLevelTypes[i];
	    }
	    
	    private Object GetDebugLevel(int i)
	    {
	    	String type = sLevelTypes[i];
	    	Integer value = (Integer)sDebugLevels.get(type);
	    	// The stored value is used as an index into sLevels, so levels set through SetLevel
	    	// must lie between 0 and 3 for the table to render.
	    	return sLevels.elementAt(value.intValue());
	    }

	    /**
	     * Row count is the fixed list of known types; types added only through SetLevel do not
	     * appear in the table.
	     */
	    public int getRowCount()
	    {
	        return sLevelTypes.length;
	    }

	    public int getColumnCount()
	    {
	        return 2;
	    }
	}
	
	
/*******************************************************************************************************\
| Class: MyTable															  |
| Descr.: A JTable for inserting the debugging in a table					  |
\*******************************************************************************************************/
	private class MyTable extends JTable
	{
	    public MyTable(MyTableModel aModel)
	    {
	        super();
	        // Turning off automatic column creation keeps the two columns built below, with the
	        // level column using the combo editor.
	        this.setAutoCreateColumnsFromModel(false);
	        this.setModel(aModel);
	        TableColumn col = new TableColumn(0, 50, new DefaultTableCellRenderer(),null);
	        this.addColumn(col);
	        col = new TableColumn(1, 50, new DefaultTableCellRenderer(),null);
	        col.setCellEditor(new LevelEditor());
	        this.addColumn(col);
	        
	    }
	    
	    /**
	     * custom editor for this column
	     *
	     */
	    class LevelEditor extends DefaultCellEditor
	    {
	    	LevelEditor() 
	    	{
	    		// The combo lists the four level labels in the same order as sNo to sHigh, so the
	    		// selected index equals the level value.
	    		super(new JComboBox(sLevels));
	    	}
	    	
	    	/*
	    	 * get the new value
	    	 */
	    	public Object getCellEditorValue()
	    	{
	    		Object tReturn = null;
	    		// Returns the index rather than the label so setValueAt can store it as the
	    		// numeric level.
	    		int tSelect = ((JComboBox)getComponent()).getSelectedIndex();
	    		tReturn = new Integer(tSelect);
	    		return tReturn;
	    	}

	    	/*
	    	 * update the combo
	    	 */
	    	public Component getTableCellEditorComponent(JTable table,
						    Object value,
						    boolean isSelected,
						    int r, int c)
	    	{
	    		Component ret = super.getTableCellEditorComponent(table, value, isSelected, r, c);
	    		((JComboBox)getComponent()).setSelectedItem(value);
	    		return ret;
	    	}
	    }

	}
	
	public static void print(String aMess)
	{
		// Output goes to standard output only and is not added to the message cache.
		if (sDebug)
		{
			Thread tThread = Thread.currentThread();
			int len = tThread.getName().length();
			StringBuffer tSB= new StringBuffer(tThread.getName());
			// Pads the thread name to 17 characters; a thread named "main" (length 4) gets 13
			// spaces, and names of 17 or more characters get none.
			while (len++ < 17)
				tSB.append(" ");
			tSB.append(">");
			tSB.append(aMess);
			System.out.println(tSB.toString());
		}
	}

	/**
	 * Logs when the type's configured level is at least sLow; an unknown type counts as 0 and is
	 * never logged here.
	 */
	public static void print(String aLevel, String aMess)
	{

		int tOk = 0;
		if (sDebugLevels.containsKey(aLevel))
		{
			tOk = ((Integer)sDebugLevels.get(aLevel)).intValue();
		}
		if (tOk >= sLow)
		{
			Thread tThread = Thread.currentThread();
			int len = tThread.getName().length();
			StringBuffer tSB= new StringBuffer(tThread.getName());
			while (len++ < 17)
				tSB.append(" ");
			tSB.append(">");
			tSB.append(aMess);
			System.out.println(tSB.toString());
			addMessage(aLevel,tSB.toString());
		}
	}
	
/*-------------------------------------------------------------------------*\
| Method: BaseClassName								      |
| Descr.: Get the Base class name (to reduce output)			      |
\*-------------------------------------------------------------------------*/
	static public String BaseClassName(Object aObj)
	{
		if (aObj == null)
			return "null:";
		else
		{
			// Keeps the text from the last dot on, so "java.util.Vector" gives lastIndexOf 9 and
			// returns ".Vector", while a class in the default package is returned unchanged.
			String	tName = aObj.getClass().getName();
			int	   tIndx = tName.lastIndexOf('.');

			if (tIndx < 0)
				tIndx = 0;
			return tName.substring(tIndx);
		}
	}

	/**
	 * Logs when the type's configured level is at least aInfoLev, so an aInfoLev of sNo (0) always
	 * logs, even for unknown types. Unlike the two-argument form the thread name is not padded,
	 * and any exception during logging is printed rather than passed to the caller.
	 */
	public static void print(String aLevel,int aInfoLev, String aMess)
	{
		try {
		int tOk = 0;
		if (sDebugLevels.containsKey(aLevel))
		{
			tOk = ((Integer)sDebugLevels.get(aLevel)).intValue();
		}
		if (tOk >=aInfoLev )
		{
			Thread tThread = Thread.currentThread();
			int len = tThread.getName().length();
			StringBuffer tSB= new StringBuffer(tThread.getName());
			tSB.append(">");
			tSB.append(aMess);
			System.out.println(tSB.toString());
			addMessage(aLevel,tSB.toString());
		}
		} catch (Exception error) {error.printStackTrace(); }
	}
	
	/**
	 * Always caches the message and the full stack trace, each as one entry under "Exception",
	 * regardless of any debug level; the stack trace goes to the cache and dialog but not to the
	 * console.
	 */
	public static void printExc(String aMess, Exception aExc)
	{
		try
		{
			System.err.println(aMess);
			addMessage("Exception",aMess);
			StringWriter tSW = new StringWriter();
			aExc.printStackTrace(new PrintWriter(tSW));
			addMessage("Exception",tSW.toString());
		} catch (Exception exc) { }
	}
	
	private static void addMessage(String aLevel, String aMess)
	{
		synchronized (sMessages)
		{
			// Removes at most one old entry per call and checks before adding, so with a limit of
			// 100 the cache settles at 101 entries.
			if (sMessages.size() > sCacheSize)
				sMessages.removeElementAt(0);
			sMessages.addElement(aMess);
			// Live lines carry the type prefix, for example "Table-->main >text".
			if (sInstance != null)
				if (sInstance.iVisible)
				{
				    sInstance.iTALog.append(aLevel);
					sInstance.iTALog.append("-->");
					sInstance.iTALog.append(aMess);
					sInstance.iTALog.append("\n");
				}
		}
	}		

	public static void SetLevel(String aLevel, int aValue)
	{
		// Accepts any key, including types not listed in sLevelTypes; those are honoured by print
		// but never shown in the table.
		sDebugLevels.put(aLevel ,new Integer(aValue));
	}

/*****************************************************************************\
 * This dialog shows all queues that get created, and allows you
 * to let these queues work dynamically or not
\*****************************************************************************/
    class QueueDialog extends JDialog implements ActionListener
    {
        /**
         * Parallel arrays indexed by the row position used as each Apply button's action command.
         */
        String[] iQueues;
        JTextField[] iTexts;
        JCheckBox[] iChecks;
        boolean iAllowChange;
        QueueDialog(boolean aAllowChange)
        {
            super(TM_TDebug.this);
            iAllowChange = aAllowChange;
            Build();
            // The dialog is shown even when Build failed, in which case it has no content.
            this.show();
        }

    private void Build()
    {
        TM_TProxy tTask = Finder.getTaskMgrServer();
        try
        {
            // Each entry maps a queue name to a Hashtable holding a Boolean "DynLoad" and, for
            // non-dynamic queues, an Integer "RunLimit".
            Hashtable tQueues = tTask.GetConfigurableQueues();
            int tSize = tQueues.size();
            iChecks = new JCheckBox[tSize];
            iTexts = new JTextField[tSize];
            iQueues = new String[tSize];
            // Four cells per queue: name, dynamic check box, run limit field and Apply button.
            JPanel tMain = new JPanel(new GridLayout(tSize,4));
            int tPlace = 0;

            Enumeration tEnum = tQueues.keys();

            while (tEnum.hasMoreElements())
            {
                iQueues[tPlace] = (String)tEnum.nextElement();

                tMain.add(new JLabel(iQueues[tPlace]));

                Hashtable tInfo = (Hashtable)tQueues.get(iQueues[tPlace]);

                boolean tDyn = ((Boolean)tInfo.get("DynLoad")).booleanValue();
                iChecks[tPlace] = new JCheckBox("dynamic");
                iChecks[tPlace].setSelected(tDyn);
                tMain.add(iChecks[tPlace]);

                iTexts[tPlace] = new JTextField(3);
                tMain.add(iTexts[tPlace]);

                // Dynamic queues show -1, the same value actionPerformed sends when the box is
                // checked.
                if (!tDyn)
                {
                    int tRun = ((Integer)tInfo.get("RunLimit")).intValue();
                    iTexts[tPlace].setText(Integer.toString(tRun));
                }
                else
                    iTexts[tPlace].setText("-1");

                JButton tButton = new JButton("Apply");
                tMain.add(tButton);
                if (!iAllowChange)
                {
                    tButton.setEnabled(false);
                    iChecks[tPlace].setEnabled(false);
                    iTexts[tPlace].setEditable(false);
                }
                
	            // Stores the row index in the button so actionPerformed can find this queue's
	            // controls and name.
	            tButton.setActionCommand(Integer.toString(tPlace));
	            tButton.addActionListener(this);

                tPlace++;
            }
            this.setContentPane(tMain);
            this.pack();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Msg.error(TM_TDebug.this,"Can not show the queueinfo");
        }
    }

    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // A checked box always sends -1 and ignores the text; otherwise the text must be an
            // integer, and a parse error lands in the catch and shows the error message without
            // contacting the server.
            int tQueue  = Integer.parseInt(e.getActionCommand());
            int tCount;
            if (!iChecks[tQueue].isSelected()) // it set for a defined space
            {
	            String tNrStr = iTexts[tQueue].getText();
	            tCount = Integer.parseInt(tNrStr);
	        }
	        else
	            tCount = -1; // for dyn load
	            
	        TM_TProxy tTask = Finder.getTaskMgrServer();
	        // Each Apply sends only its own row; other rows are not sent until their own buttons
	        // are pressed.
	        tTask.SetQueueNature(iQueues[tQueue],tCount);
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
			Msg.error(TM_TDebug.this,"Could not update the server with the new settings");
        }
    }
}
	
	//######################## STATIC METHODS #####################################################//
	/*-------------------------------------------------------------------------*\
	| Method: GetBoolean									      |
	| Descr.: Get BG Boolean 								      |
	\-------------------------------------------------------------------------*/
	public static boolean GetBoolean(String aKey, boolean aDefault)
	{
		// The default is returned when there is no context, no properties or no such key.
		boolean tReturn = aDefault;
		IContext tContext = Context.getContext();
		if (tContext != null)
		{
			Properties tProps = tContext.getBGProperties();
			if (tProps != null)
			{
				String tPropS =	tProps.getProperty(aKey);
					if (tPropS != null)
					{
						try
						{
							// Boolean.valueOf gives true only for "true" in any case, so a present
							// but different value such as "yes" yields false rather than the
							// default.
							tReturn = (Boolean.valueOf(tPropS)).booleanValue();
						}
						catch (Throwable t)
						{
							// ok, it was not a boolean return default !!!!!
						}
					}
			}
		}
		return tReturn;
	}
}
