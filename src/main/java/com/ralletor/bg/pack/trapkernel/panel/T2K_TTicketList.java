/*
 * Shows the ticket names of one task in a single-selection list and passes each settled selection
 * to the ticket editor for loading. Names are the keys of the ticket server's description map,
 * alpha-sorted into iTicketList; the JList displays that vector and the index lookups read it, so
 * the two are replaced together. The custom selection model asks the editor whether leaving the
 * current ticket is allowed before any selection change takes effect. F5 or R reloads the list,
 * reselecting the old ticket or a neighbour, and Delete or Backspace hands deletion to the editor.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_TFocusGrabber;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class T2K_TTicketList extends JPanel 
{
	
	/**
	 * Fetched through Finder on the first getTicketNames call and reused afterwards; it stays null
	 * if that lookup throws.
	 */
	private AT_TProxy	iTicketServer = null;
	private JList<String>             iCTRL_TicketList;
	private JScrollPane			iCTRL_iListScrollPane;
	private T2K_TTicketEditor		iTicketEditor;
	/**
	 * Sorted names backing the JList; null after a failed fetch, which every reader here guards
	 * against.
	 */
	private Vector<String>  		iTicketList;
	private String				iTaskName;
	
	// -----------------------------------------------------------------------
	// -- Constructor
	// -----------------------------------------------------------------------	
	public T2K_TTicketList(T2K_TTicketEditor aTicketEditor, String aTaskName)
	{
		iTicketEditor	= aTicketEditor;
		iTaskName 		= aTaskName;
		// Must run before Build, which creates the JList from this vector.
		iTicketList   	= getTicketNames(iTaskName);
		
		Build();
		// The listener is attached before the initial selection so selecting row 0 loads the first
		// ticket into the editor; on an empty list index 0 selects nothing.
		iCTRL_TicketList.addListSelectionListener(new  TTicketSelectionListener());
		iCTRL_TicketList.setSelectedIndex(0);
		
		// allow the user to force an update:
		iCTRL_TicketList.addKeyListener(new TUpdateKeyListener());		
		
	}
	
	
	// -----------------------------------------------------------------------
	// -- Public methods
	// -----------------------------------------------------------------------
	public void update(boolean aUseCurrentSelection)
	{
		// With aUseCurrentSelection false or nothing selected, selIndex stays -1 and the refreshed
		// list is left without a selection.
		int    selIndex     = -1; // probably not valid
		String selTicket    = null;
		String nextTicket   = null;

        if (aUseCurrentSelection)
            selIndex = iCTRL_TicketList.getSelectedIndex();

        // remember what was before so we don't try to select it 
        // again if it is still not available after the update:
        if (selIndex >= 0)
        {
            // Both names are read from the old vector before it is replaced; with [A, B, C] and B
            // selected nextTicket is C, and with C selected it is B.
            selTicket = iTicketList.get(selIndex);
            nextTicket = getNextTicket(selTicket);
        }
		
		iTicketList = getTicketNames(iTaskName);
		// A failed fetch shows an empty list rather than passing null to the JList.
		iCTRL_TicketList.setListData(iTicketList != null ? iTicketList : new Vector<String>());
		iCTRL_TicketList.validate();
		
		// The neighbour is tried only when the old ticket is gone; if neither survives, nothing is
		// selected.
		if ((selIndex >= 0) && !selectTicket(selTicket))
		    selectTicket(nextTicket);
	}


	
	/**
	 * Returns the width of the widest element.
	 */
	public int getMaxListItemWidth()
	{
		// Widths are in pixels for the list's current font; the result is 0 when the list is null
		// or empty.
		FontMetrics fontMetrics = getFontMetrics(iCTRL_TicketList.getFont());
		int maxItemWidth = 0;
		if(fontMetrics!=null && iTicketList!=null)
		{
			for(int i=0; i<iTicketList.size(); i++)
			{
				String ticketName = iTicketList.get(i);
				int newItemWidth = fontMetrics.stringWidth(ticketName);
				if(newItemWidth > maxItemWidth)
				{
					maxItemWidth = newItemWidth;	
				}				
			}					
		}
        return maxItemWidth;
	}
	
	public boolean selectTicket(String ticketName2Select)
	{
	    // True only means the name was found; the selection model may still keep the old row if
	    // the editor refuses the change.
	    if (ticketName2Select == null)
	        return false;
	    
	    int ticketIndex = getTicketIndex(ticketName2Select);
	    if (ticketIndex >= 0) 
	    {
	        iCTRL_TicketList.setSelectedIndex(ticketIndex);
	        return true;
	    }
	    return false;
	}
	
	public void forceFocus()
	{
		// Deferred onto the event queue so the focus request runs after the events already
		// pending.
		SwingUtilities.invokeLater( 
			new BG_TFocusGrabber(iCTRL_TicketList));		
	}

	
	// -----------------------------------------------------------------------
	// -- Private helper methods
	// -----------------------------------------------------------------------	
	private int getTicketIndex(String ticketName)
	{
		if(iTicketList==null)
					return -1;
		
		for(int i=0; i<iTicketList.size(); i++)
		{
		    // Exact, case-sensitive match; the first occurrence wins.
		    if (ticketName.equals(iTicketList.elementAt(i)))
		    {
		        return i;
		    }
		}
		return -1;
	}

	private String getNextTicket(String ticketName)
	{
        // Prefers the following entry, else the preceding one; a list with a single entry yields
        // null.
        int ticketIndex = getTicketIndex(ticketName);
	    if (ticketIndex < 0)
	        return null;
	    
	    if (ticketIndex < iTicketList.size()-1)
	        return iTicketList.get(ticketIndex+1);
	    if (ticketIndex != 0)
	        return iTicketList.get(ticketIndex-1);

	    return null;
	}
	
	private Vector<String> getTicketNames(String aTaskName)
	{
        // Returned only when the lookup or server call throws, so null signals failure while an
        // empty vector means the task has no tickets.
        Vector vector = null;
                
        Object localobject = null;
        Map ticketlistmap = null;
        try
        {
            if(iTicketServer == null)
            {
    			iTicketServer = Finder.getTicketServer();	            
            }
            
            ticketlistmap = iTicketServer.TicketDescriptions(aTaskName);                      
        }
        catch(Exception exception)
        {
            System.out.println("Unable to retrieve ticket list");
            return vector;
        }

        Vector<String> ticketlistvector = new Vector<String>();
        if(ticketlistmap != null && ticketlistmap.size() > 0)
        {
            // Only the map keys are used, each cast to String; the descriptions themselves are
            // ignored.
            for(Iterator iterator = ticketlistmap.keySet().iterator(); iterator.hasNext(); ticketlistvector.add((String)iterator.next()));
            
            T2K_TTools.alphaSort(ticketlistvector);
        }
        return ticketlistvector;		
	}
	


	// -----------------------------------------------------------------------
	// -- Private build methods
	// -----------------------------------------------------------------------
	private void Build()
	{
		setLayout(new GridBagLayout());
		iCTRL_TicketList = new JList<String>(iTicketList != null ? iTicketList : new Vector<String>());	
		// Installed before any selection is made, so every change, including the constructor's
		// first one, passes through the editor's check.
		iCTRL_TicketList.setSelectionModel(new TTicketSelectionModel());
		iCTRL_iListScrollPane = new JScrollPane(iCTRL_TicketList);
		
		GridBagConstraints c = new GridBagConstraints();
		c.insets        	= new Insets(0,0,0,0);
		c.gridy         	= 0;
		c.gridx         	= 0;
		c.anchor        	= GridBagConstraints.NORTHWEST;
		// Fill BOTH with both weights at 1 lets the scroll pane take all of the panel's space.
		c.fill          	= GridBagConstraints.BOTH;
		c.weighty       	= 1;
		c.weightx 			= 1;
		
		add(iCTRL_iListScrollPane,c);
	}
	
	
	// -----------------------------------------------------------------------
	// -- Listener classes
	// -----------------------------------------------------------------------	
	
	/**
	 * Class handling changes to the list selection.
	 */
	class TTicketSelectionListener implements ListSelectionListener 
	{
		public void valueChanged(ListSelectionEvent e) 
		{
			// Only the final event of a change counts, so a drag loads one ticket instead of every
			// row passed.
			if(e.getValueIsAdjusting()==false)
			{
				// -1 when the selection was cleared, for example after setListData replaced the
				// data.
				if(iCTRL_TicketList.getSelectedIndex()!=-1)
				{
					String ticketName = iCTRL_TicketList.getSelectedValue(); 	
					iTicketEditor.LoadTicket(ticketName);
				}				
			}
		}
	}
		
	/**
	 * Class telling the list what to do when a new entry is selected.
	 */
	class	TTicketSelectionModel extends DefaultListSelectionModel
	{
		public TTicketSelectionModel()
		{
			super();
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
		
		public void setSelectionInterval(int index0, int index1)
		{
			// Captured before the check so the previous row can be restored.
			int oldindex0 = getMinSelectionIndex();
			
			if(iTicketEditor.checkTicketChange())
			{
				// The superclass fires the change event, and the final non-adjusting one after a
				// drag, which is the one the listener reacts to.
				super.setSelectionInterval(index0,index1);	
			}
			else
			{
				// When the editor refuses, the previous row is set again so the list stays on the
				// ticket the editor would not leave.
				super.setSelectionInterval(oldindex0,oldindex0);	
			}			
		}
	}	
	
	
	
	/**
	 * Class handling keys when TicketList component is on focus.
	 */
	class TUpdateKeyListener extends KeyAdapter 
	{
		public void keyReleased(KeyEvent e) 
		{
			Component c = (Component) e.getSource();
			
			// Either key refreshes while keeping the current selection where possible.
			if (e.getKeyCode() == KeyEvent.VK_F5 || e.getKeyCode() == KeyEvent.VK_R)
			{
				update(true);
			}
			else if (c == iCTRL_TicketList && (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE))
			{
				// The editor decides which ticket is deleted and whether to go ahead.
				iTicketEditor.deleteTicket();
			}
		}
	}
	

}
