package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTagsField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Modal dialog that edits the tags of one or more tickets. Tags that only some of the tickets
 * carry are shown as mixed, and each ticket keeps or drops them on its own.
 */
public class TGFS_TTicketTagsDialog extends BG_TOptionDialog
{
	private String[] mTickets;
	private String[] mNewTickets;
	private TGFS_TTicketMonitor mTicketMonitor;
	
	private BG_TTagsField mTags;
	
	/**
	 * Blocks until the modal dialog closes. Returns the ticket names that were written, or null if
	 * the dialog closed without yes() completing.
	 */
	public static String[] edit(Window pOwner, String[] pTickets, TGFS_TTicketMonitor pTicketMonitor)
	{
		TGFS_TTicketTagsDialog dlg = new TGFS_TTicketTagsDialog(pOwner,pTickets,pTicketMonitor);
		dlg.setVisible(true);
		return dlg.getTickets();
	} // edit
	
	private TGFS_TTicketTagsDialog(Window pOwner, String[] pTickets, TGFS_TTicketMonitor pTicketMonitor)
	{
		super(pOwner);
		setModal(true);
		initialize(pTickets,pTicketMonitor);
	} // TGFS_TTicketTagsDialog
	
	private void initialize(String[] pTickets, TGFS_TTicketMonitor pTicketMonitor)
	{
		mTickets = pTickets;
		mTicketMonitor = pTicketMonitor;
		
		// A single ticket is titled by its proxy name, falling back to the key if the monitor has
		// no proxy for it.
		if (mTickets.length == 1)
		{
			String name = mTickets[0];
			TGFS_ITicketProxy ticket = pTicketMonitor.getTicketProxy(mTickets[0]);
			if (ticket != null)
				name = ticket.getName();
			setTitle(Loc.translate("tgf.title.ASSIGN_TAGS_TO_TICKET",name));
		}
		else
		{
			setTitle(Loc.translate("tgf.title.ASSIGN_TAGS_TO_TICKETS"));
		}
		
		mTags = new BG_TTagsField();
		mTags.setColumns(30);
		mTags.setRows(3);
		mTags.setMultiline(true);
		mTags.setLineSpacing(1);
		mTags.setTagsProvider(new TGFS_TTicketTagsProvider(pTicketMonitor));
		
		BG_TParameterGroup group = new BG_TParameterGroup(true);
		final BG_TPageBox pageBox = new BG_TPageBox();
		pageBox.add(new BG_TParameterContainer(group,mTags.getScrollPane(),new JLabel(Loc.translate("tgf.label.TAGS")), 2), "Vertical");
		
		this.setContent(pageBox);
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);

		// Collect the tags from the tickets
		HashSet<String> commonTags = null;
		// Insertion order keeps the tags in the order they are first met across the tickets.
		LinkedHashSet<String> allTags = new LinkedHashSet<String>();
		for (String ticketName : mTickets)
		{
			TGFS_ITicketProxy ticket = pTicketMonitor.getTicketProxy(ticketName);
			// Unknown, default and non-global tickets are skipped here and in yes(). If every
			// ticket is skipped, commonTags stays null and no tag is marked mixed.
			if (ticket == null || ticket.isDefault() || !ticket.isGlobal())
				continue;
			String[] tags = ticket.getTags();
			// Example: tickets {a,b} and {b,c} give allTags a,b,c and commonTags b, so a and c
			// become mixed.
			if (commonTags == null) // first iteration
			{
				// allTags has already been instantiated, but commonTags not.

				// Start commonTags with the tags of the first ticket.
				commonTags = new HashSet<String>();
				if (tags != null)
					commonTags.addAll(Arrays.asList(tags));
			}
			if (tags == null || tags.length == 0)
			{
				// This ticket has no tags, so empty commonTags. The only
				// tags apparent that apply to all tickets must be none.
				commonTags.clear();
			}
			else
			{
				allTags.addAll(Arrays.asList(tags));

				// commonTags is not null here, it is created at the first
				// matching ticket.
				commonTags.retainAll(Arrays.asList(tags));
			}
		}
		
		// Show all tags of the selected tickets
		String[] allTagsArray = new String[allTags.size()];
		allTags.toArray(allTagsArray);
		mTags.setTags(allTagsArray);
		
		// Mark the tags that only some of the tickets have as mixed
		if (commonTags != null && commonTags.size() != allTags.size())
		{
			// Tickets with mixed tags
			// commonTags can not be null at this point
			Vector<String> mix = new Vector<String>(allTags.size() - commonTags.size());
			for (String tag : allTags)
			{
				if (!commonTags.contains(tag))
					mix.add(tag);
			}
			String[] mixArray = new String[mix.size()];
			mix.toArray(mixArray);
			mTags.setMixedTags(mixArray);
		}
		
	    pack();
	    // The packed size becomes the floor, so the dialog cannot shrink below its initial layout.
	    this.setMinimumSize(this.getSize());
	    this.setLocationRelativeTo(null);
	    this.getRootPane().requestFocusInWindow();
	} // initialize
	
	/**
	 * Stays null until yes() gets past the locked-ticket confirmation.
	 */
	public String[] getTickets()
	{
		return mNewTickets;
	} // getTickets
	
	public void yes()
	{
		// Commits pending edits first so getTags() sees what the user typed.
		BG_TSwingUtilities.commitWindow(this);	
		
		Vector<String> tagsToWrite = new Vector(Arrays.asList(mTags.getTags()));
		
		
		HashSet mixedTags = new HashSet(Arrays.asList(mTags.getMixedTags()));
		
		Vector<String> keys = new Vector<String>(mTickets.length);
		List<TGFS_ITicketProxy> lockedTicketsOverwrite = new ArrayList<TGFS_ITicketProxy>();
		Vector<Hashtable<String,Object>> values = new Vector<Hashtable<String, Object>>(mTickets.length);

		// Each ticket gets its own list: every non-mixed tag from the field, plus a mixed tag only
		// if the ticket already had it. Example: field a,b,c,d with a,c mixed gives ticket {a,b}
		// a,b,d and ticket {b,c} b,c,d.
		if (mixedTags != null && !mixedTags.isEmpty()) 
		{
			//if there is mixed tags it means tags can be only added or removed not overwritten
			for (int i = 0; i < mTickets.length; i++) 
			{
				String name = mTickets[i];
				TGFS_ITicketProxy ticket = mTicketMonitor.getTicketProxy(name);
				if (ticket == null || ticket.isDefault() || !ticket.isGlobal())
					continue;
				
				if (ticket.isLocked())
				{
					// ticket is locked. User must be allowed to override (ticket lock)
					if (ticket.getLockedBy() == null || (!BG_TPerm.IsAdministrator() && !ticket.getLockedBy().equals(UserInfo.Who())))
						continue; // The user may not override the lock, skip the ticket
					
					lockedTicketsOverwrite.add(ticket);
				}
				
				Vector<String> ticketTags = new Vector<String>(tagsToWrite);
				String[] tags = ticket.getTags();
				if (tags == null || tags.length == 0)
				{
					// This ticket has no tags, so none of the mixed tags
					// apply to it.
					ticketTags.removeAll(mixedTags);
				}
				else
				{
					List<String> list = Arrays.asList(tags);
					Iterator iterator = mixedTags.iterator();
					while (iterator.hasNext()) 
					{
						String tag = (String) iterator.next();
						if (!list.contains(tag))
						{
							ticketTags.remove(tag);
						}
					}
				}
				Hashtable<String,Object> tagsForName = new Hashtable<String, Object>(1);
				tagsForName.put("Tags", ticketTags);
				tagsForName.put("CreationTime", new Date());
				tagsForName.put("UserName", UserInfo.Who());
				// keys and values are parallel: index i of values belongs to the ticket at index i
				// of keys.
				keys.add(name);
				values.add(tagsForName);
			}			
		}
		else
		{
			// Without mixed tags, every ticket receives exactly the field contents through one
			// shared Hashtable, so all entries carry the same CreationTime.
			Hashtable<String,Object> tagsForName = new Hashtable<String, Object>(1);
			tagsForName.put("Tags", tagsToWrite);
			tagsForName.put("CreationTime", new Date());
			tagsForName.put("UserName", UserInfo.Who());
			for (String name : mTickets)
			{
				TGFS_ITicketProxy ticket = mTicketMonitor.getTicketProxy(name);
				if (ticket == null || ticket.isDefault() || !ticket.isGlobal())
					continue;

				if (ticket.isLocked())
				{
					// ticket is locked. User must be allowed to override (ticket lock)
					if (ticket.getLockedBy() == null || (!BG_TPerm.IsAdministrator() && !ticket.getLockedBy().equals(UserInfo.Who())))
						continue; // The user may not override the lock, skip the ticket
					
					lockedTicketsOverwrite.add(ticket);
				}
				
				keys.add(name);
				values.add(tagsForName);
			}
		}
		
		boolean done = true;
		// Confirmation is asked only when at least one locked ticket would be overwritten.
		// Declining returns before super.yes(), so the dialog stays open.
		if (!lockedTicketsOverwrite.isEmpty())
		{
			if (lockedTicketsOverwrite.size() == 1)
			{
				done = Msg.yesc(this, Loc.translate("tgf.message.OVERWRITE_LOCKED_TICKET", lockedTicketsOverwrite.get(0).getName()),
						Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
						Loc.translate("applications.caption.SAVE_ANYWAY"),
						null, true) == 0;
			}
			else
			{
				done = Msg.yesc(this, Loc.translate("tgf.message.OVERWRITE_LOCKED_TICKETS"),
						Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
						Loc.translate("applications.caption.SAVE_ANYWAY"),
						null, true) == 0;
			}
		}
		if (!done)
			return;

		try
		{
			// An exception is printed and shown. The dialog stays open and returns nothing.
			Finder.getTicketServer().SetTicketAttributes(keys, values);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, e.toString(), getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// Only tickets that passed the eligibility and lock checks are returned.
		mNewTickets = new String[keys.size()];
		keys.toArray(mNewTickets);
		super.yes();
	} // yes
} // TGFS_TTicketTagsDialog
