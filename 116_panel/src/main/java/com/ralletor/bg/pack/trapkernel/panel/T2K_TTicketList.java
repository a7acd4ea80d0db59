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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This class handles a JList object showing the names of tickets
 * that exist on the ticket server for a certain task.
 *
 */
public class T2K_TTicketList extends JPanel
{
	/**
	 * Looked up lazily on the first query and then reused for every later refresh.
	 */
	private AT_TProxy				 iTicketServer                 = null;

	private JList					 iCTRL_TicketList;
	private JScrollPane	             iCTRL_iListScrollPane;
	private T2K_TTicketEditor	     iTicketEditor;
	private Vector				     iTicketList;
	private String				     iTaskName;
	private int                      iPrevSelection = -1;

	/**
	 * The constructor creates a list of ticket names that correspond to the
	 * parameter passed to it. The list will not be updated automatically, but can be
	 * refreshed by calling its 'update' method
	 * @param ticketEditor the TicketEditor that can show and edit ticket parameters
	 * @param taskName the name of the task for which ticket names must be queried
	 */
	public T2K_TTicketList(T2K_TTicketEditor ticketEditor, String taskName)
	throws Exception
	{
	 	iTicketEditor = ticketEditor;
	 	iTaskName = taskName;

		// The names must be fetched before Build, because the JList is created from iTicketList.
		iTicketList = getTicketNames(iTaskName);
		Build();

		// The listener is attached before selecting index 0, so the first ticket is loaded into
		// the editor as soon as the list is built. Selecting still goes through
		// TTicketSelectionModel, so the editor is asked first.
		iCTRL_TicketList.addListSelectionListener(new TTicketSelectionListener());
		iCTRL_TicketList.setSelectedIndex(0);
		iCTRL_TicketList.addKeyListener(new TUpdateKeyListener());
	}

	/**
	 * This method will update the content of the ticket list box and re-select the currently chosen ticket
	 * @param preserveSelection if true the currently selected ticket (or its neighbour, if it is gone)
	 * will be selected after updating the list. If false, no ticket is re-selected.
	 */
    public void update(boolean preserveSelection)
    {
    	// When preserveSelection is false, selection stays -1 and nothing is re-selected after the
    	// refresh.
    	int selection = -1;
    	String selectedTicketName = null;
    	String afterSelected = null;

		if (preserveSelection)
			selection = iCTRL_TicketList.getSelectedIndex();
		if (selection >= 0)
		{
			// The name and its neighbour are taken from the old list before it is replaced. If the
			// selected ticket was removed on the server, its former neighbour can still be chosen.
			selectedTicketName = (String)iTicketList.elementAt(selection);
			afterSelected = getNextTicket(selectedTicketName);
		}
		iTicketList = getTicketNames(iTaskName);
		iCTRL_TicketList.setListData(iTicketList != null ? iTicketList : new Vector());
		iCTRL_TicketList.validate();

		if (selection >= 0)
		{
		    // The old ticket is preferred. The neighbour is used only when the old ticket is gone
		    // and the neighbour still exists.
		    if (!selectTicket(selectedTicketName))
		    	selectTicket(afterSelected);
		}
    }

    /**
     * Calculates the maximum pixel width of all the ticket names
     * that are in the list. This value is usefull to determine the
     * optimal width of the Ticket List container
     * @return the maximum width of the ticket names in the list
     */
    public int getMaxListItemWidth()
    {
    	// Returns 0 for an empty list.
    	FontMetrics fm = getFontMetrics(iCTRL_TicketList.getFont());
    	int maxWidth = 0;

    	if (fm != null && iTicketList != null)
    	{
	    	for (int i = 0; i < iTicketList.size(); i++)
	    	{
	    		int w = fm.stringWidth((String)iTicketList.elementAt(i));
	    		if (w > maxWidth) maxWidth = w;
	    	}
    	}
    	return maxWidth;
    }

	/**
	 * Selects a specific ticket from the list of tickets
	 * @param ticketName the name of the ticket that must be selected
	 * @return true if the ticket exists in the list and was selected successfully.
	 * false if the ticket could not be found
	 */
    public boolean selectTicket(String ticketName)
    {
    	if (ticketName == null)
    		return false;

	    int index = getTicketIndex(ticketName);
	    if (index >= 0)
	    {
			iPrevSelection = -1;
			iCTRL_TicketList.setSelectedIndex(index);
			return true;
	    }
	    return false;
    }

	public void forceFocus()
	{
		// The focus request is queued on the event dispatch thread, so it runs after the events
		// already pending there.
		SwingUtilities.invokeLater(new BG_TFocusGrabber(iCTRL_TicketList));
	}

	/**
	 * Returns -1 when the last query failed (null list) or the name is absent. Matching is exact
	 * and case-sensitive, unlike the sort order.
	 */
	private int getTicketIndex(String ticketName)
	{
    	if (iTicketList == null)
    		return -1;

		for (int i = 0; i < iTicketList.size(); i++)
		{
			if (ticketName.equals((String)iTicketList.elementAt(i)))
				return i;
		}
		return -1;
	}

	/**
	 * Returns the successor of a ticket from the list of tickets
	 * @param ticketName the name of the ticket whose successor must be looked up.
	 * @return the succesor of the given ticket name, or the predecessor in case
	 * the given ticket is the last one in the list, or null if the ticket could not be found
	 * or is the only one
	 */
	private String getNextTicket(String ticketName)
	{
	    // For [A, B, C]: B gives C, C gives B, and a list holding only A gives null.
	    int ticketIndex = getTicketIndex(ticketName);
	    if (ticketIndex < 0)
	    		return null;
	    else if (ticketIndex < iTicketList.size() - 1)
		    return (String)iTicketList.elementAt(ticketIndex + 1);
	    else if (ticketIndex != 0)
	    	return (String)iTicketList.elementAt(ticketIndex - 1);
	    return null;
	}

	/**
	 * The method queries the ticket server for all the names of available tickets
	 * @param taskName the task for which ticket names need to be fetched
	 * @return the tickets in a sorted vector, or null if the query failed.
	 */
	private Vector getTicketNames(String taskName)
	{
		// A failed query returns null, while a server with no tickets gives an empty vector.
		// Callers must handle both cases.
		Vector ticketVector = null;
		Hashtable ticketTable = null;
		 try
		 {
			if (iTicketServer == null)
				iTicketServer = Finder.getTicketServer();
			ticketTable = iTicketServer.TicketDescriptions (taskName);
		 }
		 catch (Exception e)
		 {
		 	System.out.println("Unable to retrieve ticket list");
		 	return ticketVector;
		 }

		ticketVector = new Vector();
		if (ticketTable != null && ticketTable.size() > 0)
		{
			Enumeration ticketNames = ticketTable.keys();
			while (ticketNames.hasMoreElements())
				ticketVector.addElement((String)ticketNames.nextElement());

			// Sorted without regard to case.
			T2K_TTools.alphaSort(ticketVector);
		}
		return(ticketVector);
	}

	private void Build ()
	{
		setLayout(new GridBagLayout());
		iCTRL_TicketList = new JList(iTicketList != null ? iTicketList : new Vector());
		iCTRL_TicketList.setSelectionModel(new TTicketSelectionModel());
		iCTRL_iListScrollPane = new JScrollPane(iCTRL_TicketList);
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(0,0,0,0);
		c.gridy = 0;
		c.gridx = 0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1.0;
		c.weightx = 1.0;
		add(iCTRL_iListScrollPane,c);
	}

	/**
	 * Every selection change first asks the editor whether the current ticket may be left. If the
	 * editor refuses, the previous selection is re-applied, so the user stays on the ticket being
	 * edited.
	 */
	class TTicketSelectionModel extends DefaultListSelectionModel
	{
		public TTicketSelectionModel()
		{
			setSelectionMode(SINGLE_SELECTION);
		}

		public void setSelectionInterval(int index0, int index1)
		{
			int minIndex = getMinSelectionIndex();

			if (iTicketEditor.checkTicketChange())
			{
				// The superclass fires the change event, and the final non-adjusting one after a drag,
				// which is the one the selection listener reacts to.
				super.setSelectionInterval(index0,index1);
			}
			else
			{
				super.setSelectionInterval(minIndex,minIndex);
			}
		}
	}

	/**
	 * Refreshes the list on the F5 or 'R' key stroke, and deletes the
	 * selected ticket on the Delete or Backspace key stroke
	 */
	class TUpdateKeyListener extends KeyAdapter
	{
		public void keyReleased(KeyEvent e)
		{
			Component comp = (Component)e.getSource();
			// Refreshing keeps the current selection, or moves it to the neighbour if the ticket
			// has disappeared.
			if (e.getKeyCode() == KeyEvent.VK_F5 || e.getKeyCode() == KeyEvent.VK_R)
			{
			   // update ticket list
		       update(true);
			}
			else if (comp == iCTRL_TicketList && (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE))
			{
				// delete ticket
		      iTicketEditor.deleteTicket();
			}
		}
	}

	class TTicketSelectionListener implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e)
		{
			// Adjusting events are ignored, so dragging across the list loads only the ticket
			// where the drag ends.
			if (!e.getValueIsAdjusting())
			{
			    int index = iCTRL_TicketList.getSelectedIndex();
			    if (index != -1)
			    {
			    	String selectedTicket = iCTRL_TicketList.getSelectedValue().toString();
					iTicketEditor.LoadTicket(selectedTicket);
			        iPrevSelection = index;
				}
			}
		}
	}
}
