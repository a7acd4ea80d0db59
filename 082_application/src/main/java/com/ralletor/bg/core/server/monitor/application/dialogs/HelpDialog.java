/*
 * Shows one shared, non-modal table of keyboard shortcuts. It lists fixed key bindings first,
 * followed by the accelerators of menu items passed in by the caller, sorted by action text. Each
 * getInstance call replaces the menu items and rebuilds the shortcut rows on the one instance.
 * showDialog fills the status label and displays the dialog. Closing the window clicks the OK
 * button, which only hides the dialog, so the instance and its table survive for the next call.
 */
package com.ralletor.bg.core.server.monitor.application.dialogs;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.general.BG_TGridPanel;
import com.ralletor.bg.core.server.utl.Compare;
import com.ralletor.bg.core.server.utl.SortVector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

/**
 *  Dialog listing the available keyboard shortcuts.
 */
public class HelpDialog  extends JDialog {
	
	/**
	 * getPreferredSize returns this size, so pack() in Build sizes every instance to 550x260.
	 */
	private static Dimension sStartUpsize = new Dimension(550,260 );
	/**
	 * The single shared instance. Its owner window is fixed by whichever getInstance call creates
	 * it first.
	 */
	private static HelpDialog sInstance;
	private JTable       iTableHelp;
    private JLabel       iLCurrent  = new JLabel();
	private JButton      iBClose    = new JButton (Loc.translate("dialogs.button.ok"));

    private MyButtonListener iMyButtonListener = new MyButtonListener();

    
    private MenuItem[] iMenuItems   = null;
    private JMenuItem[] iJMenuItems = null;
    
    /**
     * These rows are String[] {action, shortcut} pairs taken from the menu items. setMenuItems
     * sorts them with MyShortCutComparer, which orders them by action text.
     */
    private SortVector         iShortCuts    = new SortVector(new MyShortCutComparer());
	private AbstractTableModel iTableModel;
	/**
	 * These are fixed {action, shortcut} rows, filled once in Build, and they always occupy the
	 * top rows of the table.
	 */
	private Vector iRegisteredKeyStrokes = new Vector();
    
    static{
    	Loc.addDatabase("dialogs");
    }

    /**
     * The parent is only used to find the owner frame on first creation. Later calls ignore it.
     */
    public static HelpDialog getInstance(Component parent, JMenuItem[] shortCuts) throws Exception
    {
    	if (sInstance == null)
    	{
    		Window window = DialogUtil.getWindowForComponent(parent);
    			sInstance = new HelpDialog((Frame) window, "Help");
    	}
    		
    	sInstance.iJMenuItems = shortCuts;
    	// Rebuilds the sorted shortcut rows and refreshes the table.
    	sInstance.setMenuItems();
    	
    	return sInstance;
    }

    public static HelpDialog getInstance(Component parent, MenuItem[] shortCuts) throws Exception
    {
    	if (sInstance == null)
    	{
    	    Window window = DialogUtil.getWindowForComponent(parent);
    			sInstance = new HelpDialog((Frame) window, "Help");
    	}
    		
    	sInstance.iMenuItems = shortCuts;
    	sInstance.setMenuItems();
    	
    	return sInstance;
    }


	private HelpDialog(Frame parent, String title)
	{
		super( parent, title, false ); //Not modal
		Build();
		setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );  //Closing is handled by the window listener, which only hides it
		addWindowListener(new WindowCloseAdapter(iBClose));
	}

	private void Build()
	{
		// The fixed rows are filled before the table model is created, so they are present from
		// the first time the table is shown.
		BuildRegisteredKeyBoardActions();
		JPanel dataPanel = new JPanel( new BorderLayout(5,5) );
		dataPanel.setBorder(new EmptyBorder(5,5,5,5));
		
		iTableModel = new AbstractTableModel()
		{
		    public int getColumnCount() { return 2; }
		    // The row count is fixed rows plus menu shortcuts. For example, 4 fixed rows and 3
		    // accelerators give 7 rows.
		    public int getRowCount()    { return iShortCuts.size()+iRegisteredKeyStrokes.size(); }
		    public String getColumnName(int c)    {
		    	//0-Action, 1-Shortcut
		    	if( c == 0 )  
		    		return Loc.translate("dialogs.col.action");
		        else if( c == 1 ) 
		            return Loc.translate("dialogs.col.shortcut");
		        return "";
		    }
		    public Object getValueAt(int r, int c) { 
		    	// Rows below the fixed count index the fixed list. Later rows are shifted down by
		    	// that count, so with 4 fixed rows, row 5 reads shortcut 1.
		    	if (r < iRegisteredKeyStrokes.size())
		    		return ((String[])iRegisteredKeyStrokes.elementAt(r))[c];
		    	else
		    		return ((String[])iShortCuts.elementAt(r-iRegisteredKeyStrokes.size()))[c]; 
		    }
		};
		
        iTableHelp = new JTable( iTableModel );
		JScrollPane scrollPane = new JScrollPane( iTableHelp );
		iTableHelp.setForeground(Color.black);
		iTableHelp.setBackground(Color.lightGray);
		
		BG_TGridPanel controlPanel = new BG_TGridPanel(10, 1, true);
		iBClose.addActionListener(iMyButtonListener);
		controlPanel.add(0, 0, iBClose, 10, GridBagConstraints.HORIZONTAL);
		dataPanel.add(scrollPane, BorderLayout.CENTER);
			
		dataPanel.add(iLCurrent, BorderLayout.NORTH);	
		dataPanel.add(controlPanel, BorderLayout.SOUTH); 

		this.getContentPane().setLayout( new BorderLayout(5,5) );
		this.getContentPane().add( dataPanel, BorderLayout.CENTER );
		pack();
	}
	
	private void BuildRegisteredKeyBoardActions() 
	{
		String[] record = { "Show this dialog", "F1" };
		iRegisteredKeyStrokes.addElement(record);
		record = new String[]{ "Show log file monitor", "Shift-F1" };
		iRegisteredKeyStrokes.addElement(record);
		record = new String[]{ "View subtasks", "Ctrl+Shift-F11" };
		iRegisteredKeyStrokes.addElement(record);
		// On the Mac the modifier for this fixed row is shown as Meta instead of Ctrl.
		record = new String[]{ "Hide subtasks", (BG_TUtils.RunningOnMac() ? "Meta+Shift-F12" : "Ctrl+Shift-F12") };
		iRegisteredKeyStrokes.addElement(record);
	}

	class MyShortCutComparer implements Compare {
	    public boolean lessThan(Object o1, Object o2) {
	    	String[] s1 = (String[])o1;
	    	String[] s2 = (String[])o2;
	        return s1[0].compareTo(s2[0]) < 0;
	    }
	    public boolean lessThanOrEqual(Object o1, Object o2) {
	    	String[] s1 = (String[])o1;
	    	String[] s2 = (String[])o2;
	        return s1[0].compareTo(s2[0]) <= 0;
	    };
	}
	
    private void setMenuItems()
    {
    	int i;
    	MenuItem menuItem;
    	JMenuItem jMenuItem;
    	String[] record;
    	
    	iShortCuts.removeAllElements();
    	// The Swing item array is used whenever it is non-null, and the AWT array is read only
    	// when it is null. Null items and items without a shortcut are skipped.
    	if (iJMenuItems != null)
    	{
    		for (i = 0; i < iJMenuItems.length; i++)
    		{
    			jMenuItem = iJMenuItems[i];
    			if (jMenuItem != null)
    			{
    				KeyStroke ks = jMenuItem.getAccelerator();
    				if (ks != null)
    				{
    					System.out.println("ks.toString = " + ks.toString());
    					record = new String[2];
    					record[0] = jMenuItem.getText();
    					StringBuffer sb = new StringBuffer("");
    					// Builds the modifier text, a dash, then the key text. For example,
    					// Ctrl+Shift with F5 gives "Ctrl+Shift-F5", while a key with no modifiers
    					// gives just the key text with no dash.
    					sb.append(KeyEvent.getKeyModifiersText(ks.getModifiers()));
    					if (sb.length() > 0)
    					{
    						sb.append("-");
    					}
    					sb.append(KeyEvent.getKeyText(ks.getKeyCode()));
    					record[1] = sb.toString();
    					iShortCuts.addElement(record);
    				}
    			}
    		}
    	}
    	else if (iMenuItems != null)
    	{
    		for (i = 0; i < iMenuItems.length; i++)
    		{
    			menuItem = iMenuItems[i];
    			if (menuItem != null)
    			{
    				MenuShortcut ms = menuItem.getShortcut();
    				if (ms != null)
    				{
    					record = new String[2];
    					record[0] = menuItem.getLabel();
    					record[1] = ms.toString();
    					iShortCuts.addElement(record);
    				}
    			}
    		}
    	}
    	// The rows are sorted by action text before the table is told to reload, so the table
    	// never shows an unsorted list.
    	iShortCuts.Sort();
    	iTableModel.fireTableDataChanged();
    }

	private class WindowCloseAdapter extends WindowAdapter
	{
	JButton iCancelButton;
		WindowCloseAdapter( JButton cancelButton ) { iCancelButton = cancelButton; }
		public void windowClosing( WindowEvent e ){
		    // Closing the window is routed through the OK button, which hides the dialog rather
		    // than disposing it.
		    iCancelButton.doClick();
		}
	}


	/**
	 * Overridden so that pack() always gives the fixed start-up size whatever the table content.
	 */
	public Dimension getPreferredSize() {
		return sStartUpsize;
	}
	
    public void showDialog(boolean bShowMonitorState, boolean bPreviousMonitorState, boolean bCurrentMonitorState) {
    	String currentState, defaultState, oldState;

    	// Fills the three placeholders of the "current" text: show/hide, show/hide, use/bypass
     	defaultState = (bPreviousMonitorState ? Loc.translate("dialogs.help.use") : Loc.translate("dialogs.help.bypass"));
    	oldState     = (  bShowMonitorState  ? Loc.translate("dialogs.help.show"): Loc.translate("dialogs.help.hide"));
    	currentState = (bCurrentMonitorState ? Loc.translate("dialogs.help.show") : Loc.translate("dialogs.help.hide"));
    	// The three values are passed in the order current state, shown state, previous state, to
    	// fill the localized "current" text.
    	iLCurrent.setText(Loc.translate("dialogs.help.current",new String[]{currentState, oldState, defaultState } ) );
    	show();
    }

	/**
	 * Returns the dialog itself, so SetParInvisible hides this dialog.
	 */
	JDialog CalcPar() {
	      return this;
	}

	    
	void SetParInvisible() {
		CalcPar().setVisible( false );
	}
	
	//================================================================//
	private class MyButtonListener implements ActionListener 
	{
				
	    /**
	     * Only the OK button is wired to this listener. It hides the dialog, and the
	     * window-closing adapter triggers the same path.
	     */
	    public void actionPerformed(ActionEvent e) 
	    {
			// We are only using for the "close" button
			if (e.getSource() == iBClose)
			{
				// We exit the dialog
				SetParInvisible();
			}				
	    }
	}
}
