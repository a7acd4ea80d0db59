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
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Modal dialog for editing the tags of one or more tickets. Tags found on every usable ticket are
 * shown as normal tags; tags found on only some of them are shown as mixed tags.
 */
public class TGFS_TTicketTagsDialog extends BG_TOptionDialog
{
	private String[]				mTickets;
	private TGFS_TTicketMonitor		mTicketMonitor;
	private BG_TTagsField			mTags;
	private String[]				mNewTickets;
	
	/**
	 * Make it possible to edit tags of the given tickets. Returns array with changed tickets.
	 * @param aParent parent
	 * @param aTickets list of tickets
	 * @param aTicketMonitor ticket monitor
	 * @return tickets
	 */
	public static String[] edit(Window aParent,String[] aTickets, TGFS_TTicketMonitor aTicketMonitor)
	{
		TGFS_TTicketTagsDialog tDialog = new TGFS_TTicketTagsDialog(aParent,aTickets,aTicketMonitor);
		tDialog.setVisible(true);
		// The dialog is modal, so this line runs only after the dialog closes. The result is null
		// unless yes() ran to its end.
		return tDialog.getTickets();
	}

	/**
	 * Constructor.
	 * @param aParent parent component.
	 * @param aTickets tickets connected to tags.
	 * @param aTicketMonitor ticket monitor.
	 */
	private TGFS_TTicketTagsDialog(Window aParent, String[] aTickets, TGFS_TTicketMonitor aTicketMonitor)
	{
		super(aParent);
		setModal(true);
		initialize(aTickets,aTicketMonitor);
	}

	/**
	 * Initialize the instance
	 * @param aTickets array with tickets
	 * @param aTicketMonitor ticket monitor.
	 */
	private void initialize(String[] aTickets, TGFS_TTicketMonitor aTicketMonitor) 
	{
		mTickets = aTickets;
		mTicketMonitor = aTicketMonitor;
		//
		// set title
		if(aTickets.length == 1)
		{
			String tName = aTickets[0];
			// The title shows the ticket name when a proxy exists, otherwise the raw ticket id.
			TGFS_ITicketProxy tTicketProxy = aTicketMonitor.getTicketProxy(aTickets[0]);
			if(tTicketProxy != null)
			{
				tName = tTicketProxy.getName();
			}
			setTitle(Loc.translate("tgf.title.ASSIGN_TAGS_TO_TICKET",tName));
		}
		else
		{
			setTitle(Loc.translate("tgf.title.ASSIGN_TAGS_TO_TICKETS"));
		}
		//
		// create tags field.
		mTags = new BG_TTagsField();
		mTags.setColumns(30);
		mTags.setRows(3);
		mTags.setMultiline(true);
		mTags.setLineSpacing(1);
		mTags.setTagsProvider(new TGFS_TTicketTagsProvider(aTicketMonitor));
		//
		// create layout
		BG_TParameterGroup tParameterGroup = new BG_TParameterGroup(true);
		
		BG_TPageBox tPageBox = new BG_TPageBox();
		BG_TParameterContainer tParameterContainer = new BG_TParameterContainer(tParameterGroup,mTags.getScrollPane(),new JLabel(Loc.translate("tgf.label.TAGS")),2);
		
		tPageBox.add(tParameterContainer,"Vertical");

		setContent(tPageBox);
		
		//
		// show the buttons
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
		//
		// determine which tags have to be set in the tags field.
		HashSet<String>	tCommonTags	= null;
		// LinkedHashSet keeps the order in which tags are first seen across the tickets, so the
		// field lists them in that order.
		LinkedHashSet<String> tAllTags = new LinkedHashSet<String>();
		for(String tTicketID : aTickets)
		{
			TGFS_ITicketProxy tTicketProxy = aTicketMonitor.getTicketProxy(tTicketID);
			if(tTicketProxy == null)
			{
				continue;
			}
			//
			// tags cannot be assigned to local tickets, so skip them
			if(tTicketProxy.isDefault() || !tTicketProxy.isGlobal())
			{
				continue;
			}
			//
			// fetch the tags..
			String[] tTags = tTicketProxy.getTags();
			// tCommonTags stays null until the first global, non-default ticket is found. If it is
			// still null after the loop, no usable ticket was found.
			if(tCommonTags == null)
			{
				tCommonTags = new HashSet<String>();
				if(tTags != null)
				{
					// the fetched tags are actually common
					tCommonTags.addAll(Arrays.asList(tTags));
				}
			}
			//
			// tags to add as all tags
			if(tTags == null || tTags.length == 0)
			{
				// ticket without tags, so no tag is common
				tCommonTags.clear();
				continue;
			}
			// Example: with A{x,y} and B{y,z}, all tags are x,y,z, the common tag is y, and the
			// mixed tags are x,z.
			tAllTags.addAll(Arrays.asList(tTags));
			//
			// tags to retain as common tags
			tCommonTags.retainAll(Arrays.asList(tTags));
		}
		//
		// set the tags
		String[] tMixedTags = new String[tAllTags.size()];
		tAllTags.toArray(tMixedTags);
		mTags.setTags(tMixedTags);
		//
		// now set the mixed tags, not if there are no usable tickets or all tags are common
		if(tCommonTags == null || tCommonTags.size() == tAllTags.size())
		{
			//
			// nothing to do, no mixed tags present
		}
		else
		{
			//
			// add as mixed tags all the ones that are not in the common tags
			Vector<String> tTemp = new Vector<String>(tAllTags.size() - tCommonTags.size());
			for(String tMixedTag : tAllTags)
			{
				if(!tCommonTags.contains(tMixedTag))
				{
					tTemp.add(tMixedTag);
				}
			}
			tMixedTags = new String[tTemp.size()];
			tTemp.toArray(tMixedTags);
			mTags.setMixedTags(tMixedTags);
		}
		//
		// finish off
		pack();
		// The dialog cannot be shrunk below its packed layout.
		setMinimumSize(getSize());
		//
		// show the dialog
		setLocationRelativeTo(null);
		getRootPane().requestFocusInWindow();
	}

	/**
	 * Return the tickets linked to the tags.
	 * @return tickets
	 */
	public String[] getTickets()
	{
		return mNewTickets;
	}
	
	/**
	 * 
	 * @see com.ralletor.bg.core.server.ui.general.BG_TOptionDialog#yes()
	 */
	@Override
	public void yes()
	{
		//
		// first commit editors
		BG_TSwingUtilities.commitWindow(this);
		//
		// now commit the tags to the tickets
		Vector<String> 									tTickets 			= new Vector<String>(Arrays.asList(mTags.getTags()));
		HashSet<String> 								tMixedTags 			= new HashSet<String>(Arrays.asList(mTags.getMixedTags()));
		//
		// create a list with modified ticket info
		Vector<String>									tModifiedTickets 	= new Vector<String>(mTickets.length);
		Vector<Hashtable<String,Vector<String>>>		tModifiedTags		= new Vector<Hashtable<String,Vector<String>>>(mTickets.length);
		List<TGFS_ITicketProxy> 						tLockedTickets		= new ArrayList<TGFS_ITicketProxy>();
			
			
		boolean tUpdateSelection 		= tMixedTags != null && !tMixedTags.isEmpty();
		//
		// if not update selection, do all tags
		if(!tUpdateSelection)
		{
			Hashtable<String,Vector<String>>	tChangedTags		= new Hashtable<String,Vector<String>>(1);
			// One table instance is shared by every ticket, so each ticket gets exactly the list
			// from the field.
			tChangedTags.put("Tags", tTickets);
			//
			// store the info in vectors
			for(String tTicket : mTickets)
			{
				TGFS_ITicketProxy tTicketProxy = mTicketMonitor.getTicketProxy(tTicket);
				//
				// tags and local tickets can not be set
				if(tTicketProxy == null || tTicketProxy.isDefault() || !tTicketProxy.isGlobal())
				{
					continue;
				}
				//
				// see if ticket is locked
				if(tTicketProxy.isLocked())
				{
					// A locked ticket is kept only if the current user locked it or is an
					// administrator. A ticket with a null locker is always skipped, even for
					// administrators.
					if(tTicketProxy.getLockedBy() == null || !BG_TPerm.IsAdministrator() && !tTicketProxy.getLockedBy().equals(UserInfo.Who()))
					{
						continue;
					}
					else
					{
						tLockedTickets.add(tTicketProxy);
					}
				}
				tModifiedTickets.add(tTicket);
				tModifiedTags.add(tChangedTags);
			}
		}
		else
		{
			for(int i=0; i < mTickets.length; i++)
			{
				String tTicket = mTickets[i];
				TGFS_ITicketProxy tTicketProxy = mTicketMonitor.getTicketProxy(tTicket);
				//
				// tags and local tickets can not be set, so skip them
				if(tTicketProxy == null || tTicketProxy.isDefault() || !tTicketProxy.isGlobal())
				{
					continue;
				}
				//
				// see if ticket is locked
				if(tTicketProxy.isLocked())
				{
					if(tTicketProxy.getLockedBy() == null || !BG_TPerm.IsAdministrator() && !tTicketProxy.getLockedBy().equals(UserInfo.Who()))
					{
						continue;
					}
					else
					{
						tLockedTickets.add(tTicketProxy);
					}
				}
				//
				// create a vector which is a copy of the globally entered one
				Vector<String> 	tMixedTagsToSet = new Vector<String>(tTickets);
				String[] 	tAllCurrentTags = tTicketProxy.getTags();
				//
				// if no tags - none of the mixed tags apply to this ticket
				if(tAllCurrentTags == null || tAllCurrentTags.length == 0)
				{
					//
					// remove all mixed tags from the global tags, since the ticket
					// does not have any tag which was edited.
					tMixedTagsToSet.removeAll(tMixedTags);
				}
				else
				{
					//
					// if there are tags within the ticket, then take them and alter them 
					// by removing the mixed tags if they are not contained in the ticket.
					//
					// since only common tags within the ticket have to be changed.
					List<String> tAllCurrentTagsList = Arrays.asList(tAllCurrentTags);
					for(String tMixedTag : tMixedTags)
					{
						if(!tAllCurrentTagsList.contains(tMixedTag))
						{
							// Vector.remove(Object) drops only the first occurrence of the tag.
							tMixedTagsToSet.remove(tMixedTag);
						}
					}
				}
				//
				// store the tags
				Hashtable<String,Vector<String>>	tChangedTags	= new Hashtable<String, Vector<String>>(1);
				tChangedTags.put("Tags", tMixedTagsToSet);
				//
				// add them to the vectors.
				tModifiedTickets.add(tTicket);
				tModifiedTags.add(tChangedTags);
			}
		}
		//
		// check the locked tickets if there are indeed any
		if(!tLockedTickets.isEmpty())
		{
			if(tLockedTickets.size() == 1)
			{
				if(Msg.yesc(this,
						Loc.translate("tgf.message.OVERWRITE_LOCKED_TICKET",tLockedTickets.get(0).getName()), 
						Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"), 
						Loc.translate("applications.caption.SAVE_ANYWAY"), null, true) != 0)
				{
					// Declining keeps the dialog open, and nothing is sent to the server.
					return;
				}
			}
			else
			{
				if(Msg.yesc(this,
						Loc.translate("tgf.message.OVERWRITE_LOCKED_TICKETS"), 
						Loc.translate("applications.info.ACTION_CANNOT_BE_UNDONE"),
						Loc.translate("applications.caption.SAVE_ANYWAY"), null, true) != 0)
				{
					return;
				}
			}
		}
		//
		// now send them to the server
		try
		{
			// The two vectors are parallel: the tags at index i belong to the ticket at index i.
			Finder.getTicketServer().SetTicketAttributes(tModifiedTickets, tModifiedTags);
		}
		catch(Exception e)
		{
			// A server failure is printed and shown to the user. The dialog stays open and
			// reports no tickets as changed.
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, e.toString(), getTitle(), JOptionPane.ERROR_MESSAGE);
			return;
		}
		//
		// store the new selected tickets
		mNewTickets = new String[tModifiedTickets.size()];
		tModifiedTickets.toArray(mNewTickets);
		//
		// and continue.
		super.yes();
	}

}
