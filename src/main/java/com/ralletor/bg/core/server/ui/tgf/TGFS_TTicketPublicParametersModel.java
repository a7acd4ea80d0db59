/*
 * Presents a ticket's public parameter groups as a two-level tree: a synthetic root, then the
 * groups, then the parameters inside each group. It also keeps a lookup from every option name to
 * the parameter that declares it. The lookup is built lazily from the ticket's groups and is set
 * to null by each tree edit, so the next read rebuilds it. setPublicParameter routes additions,
 * replacements and removals through the tree-edit methods. Those methods fire one property change
 * event per affected option name to the registered listeners.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterGroup;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;

class TGFS_TTicketPublicParametersModel extends TGFS_TPublicParametersModel
{
	private AT_TTicket iTicket;
	private AT_TPublicParameterGroup iRoot;
	private Vector<TGFS_IPublishable> iPublishables = new Vector<TGFS_IPublishable>();
	private List<PropertyChangeListener> iPropertyChangeListeners;
	
	public enum ShowPublishableGroupPolicy {Always, Never, WhenNeeded};
	private ShowPublishableGroupPolicy iShowPublishableGroupPolicy = ShowPublishableGroupPolicy.WhenNeeded;

	/**
	 * Cache from each option name to its parameter; null means stale, and getPublicOptions
	 * rebuilds it on the next read.
	 */
	private Hashtable<String, AT_TPublicParameter> iPublicParameterMap;

	
	public TGFS_TTicketPublicParametersModel()
	{
		this(null);
	}
	public TGFS_TTicketPublicParametersModel(AT_TTicket ticket)
	{
		setTicket(ticket);
	}
	
	public ShowPublishableGroupPolicy getShowPublishableGroupPolicy()
	{
		return iShowPublishableGroupPolicy;
	}
	public void setShowPublishableGroupPolicy(ShowPublishableGroupPolicy policy)
	{
		iShowPublishableGroupPolicy = policy;
	}
	/**
	 * Drops the cached root and lookup so getRoot and getPublicOptions rebuild them from the new
	 * ticket; registered publishables are also cleared.
	 */
	public void setTicket(AT_TTicket ticket)
	{
		iTicket = ticket;
		iRoot = null;
		iPublicParameterMap = null;
		iPublishables.clear();
	}
	public AT_TTicket getTicket() 
	{
		return iTicket;
	}
	public TGFS_TTicketPublicParametersModel getTicketPublicParametersModel()
	{
		return this;
	}
	/**
	 * The group index selects an entry of the parsed chain, so an index past its end throws. When
	 * the task occurs more than once in the chain, the name gets a suffix of occur plus one, e.g.
	 * occur 1 gives "Name (2)".
	 */
	public String getChainGroupName(int group)
	{
		String groupName = null;
		ArrayList chain = TGFS_TTicket.ParseChainTicket(iTicket);
		String task = (String)chain.get(group);
		String realTask = TGFS_TTicketStepModel.RealTaskName(task);
		int occur = TGFS_TTicketStepModel.OccurTaskName(task);
		groupName = TGFS_TTicket.CountOccur(chain, realTask) > 1 ? TGFS_TTicket.translateTaskName(realTask) + " (" + (occur + 1) + ")" :
			TGFS_TTicket.translateTaskName(realTask);
		return groupName;
	}
	public String getDefaultGroupID() 
	{
		return iTicket == null ? null : iTicket.TaskID();
	}
	public String getDefaultGroupName()
	{
		return iTicket == null ? null : TGFS_TTicket.translateTaskName(iTicket.TaskName());
	}
	/**
	 * Follows the ticket chain group steps via getStep. A missing step or application gives null,
	 * and an exception from GetSmallIcon is printed and also gives null.
	 */
	public Icon getDefaultGroupIcon(int group)
	{
		AT_TTicket step = getStep(iTicket, group);
		TGF_TApplication application = TGFS_TActions.GetApplication(step == null ? null : step.TaskName());

		BG_TImageIcon icon = null;
		try
		{
			icon = application == null ? null : application.GetSmallIcon();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return icon;
	}
	public Icon getDefaultGroupIcon() 
	{
		TGF_TApplication application = TGFS_TActions.GetApplication(iTicket == null ? null : iTicket.TaskName());

		BG_TImageIcon icon = null;
		try
		{
			icon = application == null ? null : application.GetSmallIcon();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return icon;
	}
	/**
	 * Requires a ticket. Returns the parameter previously stored under name, or null when there
	 * was none.
	 */
	public AT_TPublicParameter setPublicParameter(String name, AT_TPublicParameter option) 
	{
		if(iTicket == null)
			throw new IllegalStateException("No ticket specified");
		Hashtable options = getPublicOptions();
		if(option == null)
		{
			// With a null option this removes the tree node whose option names contain name, which
			// fires removal events and clears the cached lookup.
			updatePublicParameter(name, option);//remove option
			AT_TPublicParameter existingOption = (AT_TPublicParameter)options.remove(name);
			if(existingOption == null)
				return existingOption;
			// Also drops every other option name of the removed parameter from the lookup.
			for(String currentName : existingOption.getOptionNames())
				options.remove(currentName);
			return existingOption;
		}
		else
		{
			// A known name is replaced in place within its group; an unknown one is appended to
			// the last group, and a default group is created first if none exists.
			if(options.containsKey(name))//different option?
				updatePublicParameter(name, option);//update option
			else
				addPublicParameter(name, option);//add new directive
			AT_TPublicParameter existingOption = (AT_TPublicParameter)options.put(name, option);
			if(existingOption == null)
				return existingOption;
			// Points every option name of the replaced parameter at the new one.
			for(String currentName : existingOption.getOptionNames())
				options.put(currentName, option);
			return existingOption;
		}
	}
	public AT_TPublicParameter getPublicParameter(String name) 
	{
		if(iTicket == null)
			return null;
		return getPublicOptions().get(name);
	}
	public List<TGFS_IPublishable> getRegisteredPublishables()
	{
		return iPublishables;
	}
	public void registerPublishable(TGFS_IPublishable publishable)
	{
		// Duplicates, as judged by equals, are ignored, so each publishable is held at most once.
		if(!iPublishables.contains(publishable))
			iPublishables.add(publishable);
	}
	public void unregisterPublishable(TGFS_IPublishable publishable)
	{
		iPublishables.remove(publishable);
	}
	public int getNumberOfPublicOptions() 
	{
		return getPublicOptions().size();
	}
	public String getUniqueParameterName(String requestedName) 
	{
		return requestedName;
	}

	//Abstract model implementation
	public Object getChild(Object parent, int index)
	{
		Object child = null;

		if(parent instanceof AT_TPublicParameterGroup)
		{
			child = ((AT_TPublicParameterGroup)parent).getChildren() == null ? null : ((AT_TPublicParameterGroup)parent).getChildren().get(index);
		}
		return child;
	}
	public int getChildCount(Object parent) 
	{
		int count = 0;
		if(parent instanceof AT_TPublicParameterGroup)
		{
			count = ((AT_TPublicParameterGroup)parent).getChildren() == null ? 0 : ((AT_TPublicParameterGroup)parent).getChildren().size();
		}
		return count;
	}
	/**
	 * Returns -1 for a null parent, a non-group parent, a group without children, or a child not
	 * in the group.
	 */
	public int getIndexOfChild(Object parent, Object child) 
	{
		int index = -1;
		if(parent == null)
			return index;
		else if(parent instanceof AT_TPublicParameterGroup)
			index = ((AT_TPublicParameterGroup)parent).getChildren() == null ? -1 : ((AT_TPublicParameterGroup)parent).getChildren().indexOf(child);
		return index;
	}
	/**
	 * Lazily builds a root with a localized caption. Its children are set to the ticket's
	 * PublicParameters, or to an empty vector when there is no ticket.
	 */
	public synchronized AT_TPublicParameterGroup getRoot()
	{
		if(iRoot == null)
		{
			iRoot = new AT_TPublicParameterGroup(Loc.translate("tgf.cap.PublicParameters"));
			iRoot.setChildren(iTicket == null ? new Vector<AT_TPublicParameterGroup>() : iTicket.PublicParameters());
		}

		return iRoot;
	}
	/**
	 * Writes the new root's children back to the ticket, or null when root is null. With no ticket
	 * set this throws NullPointerException.
	 */
	public synchronized void setRoot(AT_TPublicParameterGroup root)
	{
		AT_TPublicParameterGroup oldRoot = iRoot;
		iRoot = root;
		iPublicParameterMap = null;
		if(root == null && oldRoot != null)
		{
			iTicket.SetPublicParameters(null);
		}
		else
		{
			iTicket.SetPublicParameters(iRoot != null ? iRoot.getChildren() : null);
		}
	}
	/**
	 * Clears the lookup before inserting so the next read picks up the new option names.
	 */
	public synchronized void insertNodeInto(Object newChild, Object parent, int index)
	{
		iPublicParameterMap = null;
		insert(parent, newChild, index);
	}
	public void updateNode(Object node) 
	{
		iPublicParameterMap = null;
	}
	/**
	 * Events for each option name are fired before the node leaves its group, so listeners still
	 * see it in the tree.
	 */
	public synchronized void removeNodeFromParent(Object node)
	{
		Object parent = getParent(node);
		if(parent == null)
			throw new IllegalArgumentException("node does not have a parent.");

		iPublicParameterMap = null;
		if(node instanceof AT_TPublicParameter)
		{
			AT_TPublicParameter option = (AT_TPublicParameter) node;
			for(String name : option.getOptionNames())
				firePropertyChange(name, option, null);
		}
		remove(parent, getIndexOfChild(parent, node));
	}
	public synchronized void addPropertyChangeListener(PropertyChangeListener listener) 
	{
		if(iPropertyChangeListeners == null)
			iPropertyChangeListeners = new ArrayList<PropertyChangeListener>();
		iPropertyChangeListeners.add(listener);
	}
	public synchronized void removePropertyChangeListener(PropertyChangeListener listener) 
	{
		if(iPropertyChangeListeners == null)
			return;
		iPropertyChangeListeners.remove(listener);
	}
	protected List<PropertyChangeListener> getPropertyChangeListeners()
	{
		return iPropertyChangeListeners;
	}
	/**
	 * Groups are taken to be direct children of the root, and a parameter's parent is the first
	 * group containing it. Returns null for the root, for a parameter found in no group, and for
	 * any other type.
	 */
	Object getParent(Object node)
	{
		Object parent = null;

		AT_TPublicParameterGroup root = getRoot();
		if(node == root)
		{
			//the root has no parent.
		}
		else if(node instanceof AT_TPublicParameterGroup)
		{
			parent = root;
		}
		else if(node instanceof AT_TPublicParameter)
		{
			AT_TPublicParameter option = (AT_TPublicParameter)node;
			for(AT_TPublicParameterGroup group : (Vector<AT_TPublicParameterGroup>)root.getChildren())
			{
				List children = group.getChildren();
				if(children == null || !children.contains(option))
					continue;
				parent = group;
				break;
			}
		}

		return parent;
	}
	Vector<AT_TPublicParameterGroup> getPublicParameters() 
	{
		return iTicket == null ? null : iTicket.PublicParameters();
	}


	//Utility
	private String createGroupName()
	{
		return TGFS_TTicketSelectionModel.GetLocalizedTaskName(iTicket.TaskName());
	}
	/**
	 * Guarantees at least one group. When the ticket has no vector, an empty one is stored on the
	 * ticket and the root. When the vector is empty, a group named after the localized task is
	 * added. Returns null without a ticket.
	 */
	private Vector<AT_TPublicParameterGroup> getCreatePublicParameterGroups()
	{
		if(iTicket == null)
			return null;

		Vector<AT_TPublicParameterGroup> publicParameterGroups = getPublicParameterGroups();
		if(publicParameterGroups == null)
		{
			publicParameterGroups = new Vector<AT_TPublicParameterGroup>();
			iTicket.SetPublicParameters(publicParameterGroups);
			if(iRoot != null)
				iRoot.setChildren(publicParameterGroups);
		}

		if(publicParameterGroups.isEmpty())
		{
			String groupName = createGroupName();
			publicParameterGroups.add(new AT_TPublicParameterGroup(groupName));
		}
		return publicParameterGroups;
	}
	private Vector<AT_TPublicParameterGroup> getPublicParameterGroups()
	{
		return iTicket == null ? null : iTicket.PublicParameters();
	}
	/**
	 * A name declared by two parameters ends up mapped to the later one in group order.
	 */
	private Hashtable<String, AT_TPublicParameter> buildPublicParameterMap()
	{
		Hashtable<String, AT_TPublicParameter> optionMap = new Hashtable<String, AT_TPublicParameter>();
		Vector<AT_TPublicParameterGroup> publicParameterGroups = getPublicParameterGroups();
		if(publicParameterGroups == null)
			return optionMap;

		for(AT_TPublicParameterGroup group : publicParameterGroups)
		{
			if(group.getChildren() == null)
				continue;
			for(AT_TPublicParameter dir : (Vector<AT_TPublicParameter>)group.getChildren())
			{
				for(String name : dir.getOptionNames())
					optionMap.put(name, dir);
			}
		}
		return optionMap;
	}
	private synchronized Hashtable<String, AT_TPublicParameter> getPublicOptions()
	{
		if(iPublicParameterMap == null)
			iPublicParameterMap = buildPublicParameterMap();
		return iPublicParameterMap;
	}
	/**
	 * Acts on the first parameter, in group order, whose option names contain name. A non-null dir
	 * replaces it at the same index, clears the lookup and fires old-to-new events for dir's
	 * names. A null dir removes it through removeNodeFromParent. Returns the replaced or removed
	 * parameter, or null if none matched.
	 */
	private AT_TPublicParameter updatePublicParameter(String name, AT_TPublicParameter dir)
	{
		Vector<AT_TPublicParameterGroup> publicParameterGroups = getPublicParameterGroups();
		if(publicParameterGroups == null)
			return null;
		for(AT_TPublicParameterGroup group : publicParameterGroups)
		{
			Vector children = group.getChildren();
			if(children == null)
				continue;
			for(int i = 0; i < children.size(); ++i)
				if(((AT_TPublicParameter)children.elementAt(i)).getOptionNames().contains(name))
				{
					AT_TPublicParameter oldDirective;
					if(dir != null)
					{
						oldDirective = (AT_TPublicParameter)children.set(i, dir);
						iPublicParameterMap = null;
						for(String option : dir.getOptionNames())
							firePropertyChange(option, oldDirective, dir);
					}
					else
					{
						oldDirective = (AT_TPublicParameter)children.elementAt(i);
						removeNodeFromParent(oldDirective);
					}
					return oldDirective;
				}
		}
		return null;
	}
	private void addPublicParameter(String name, AT_TPublicParameter dir)
	{
		// The helper below guarantees a non-empty list, so lastElement does not throw here.
		Vector<AT_TPublicParameterGroup> publicParameterGroups = getCreatePublicParameterGroups();
		AT_TPublicParameterGroup group = publicParameterGroups.lastElement();
		insertNodeInto(dir, group, getChildCount(group));
	}
	/**
	 * With no listeners no event is made; otherwise one event is created and shared by all
	 * listeners.
	 */
	private void firePropertyChange(String propertyName, AT_TPublicParameter oldTicket, AT_TPublicParameter currentTicket)
	{
		if(iPropertyChangeListeners == null)
			return;

		PropertyChangeEvent evt = null;
		for(PropertyChangeListener listener : iPropertyChangeListeners)
		{
			if(evt == null)
				evt = new PropertyChangeEvent(this, propertyName, oldTicket, currentTicket);
			listener.propertyChange(evt);
		}
	}
	/**
	 * Non-group parents are ignored. An index past the end appends, e.g. index 5 into three
	 * children adds at position 3. Each option name of an inserted parameter fires an event with a
	 * null old value.
	 */
	private void insert(Object parentNode, Object childNode, int index)
	{
		if(parentNode instanceof AT_TPublicParameterGroup)
		{
			Vector<Object> children = ((AT_TPublicParameterGroup)parentNode).getChildren();
			if(children == null)
			{
				children = new Vector<Object>();
				((AT_TPublicParameterGroup)parentNode).setChildren(children);
			}
			if(index > children.size())
				children.add(childNode);
			else
				children.add(index, childNode);
			if(childNode instanceof AT_TPublicParameter)
			{
				AT_TPublicParameter option = (AT_TPublicParameter) childNode;
				for(String name : option.getOptionNames())
					firePropertyChange(name, null, option);
			}
		}
	}
	private Object remove(Object node, int index)
	{
		Object child = null;
		if(node instanceof AT_TPublicParameterGroup)
		{
			Vector children = ((AT_TPublicParameterGroup)node).getChildren();
			if(children != null)
				child = children.remove(index);
		}

		return child;
	}

	/**
	 * Takes whichever element the chain's enumeration yields first; null when the chain is missing
	 * or empty.
	 */
	private static AT_TTicket getNextStep(AT_TTicket current)
	{
		AT_TTicket next = null;
		Hashtable chain = current.TicketChain();
		if(chain == null)
			return next;

		Enumeration items = chain.elements();
		if(items.hasMoreElements())
		{
			next = (AT_TTicket)items.nextElement();
		}

		return next;
	}

	/**
	 * Step 0 is start, and step n follows getNextStep n times. For example, n equal to 2 visits
	 * start, next and next. Returns null if the chain ends first.
	 */
	private static AT_TTicket getStep(AT_TTicket start, int n)
	{
		AT_TTicket ticket = null;
		if(start == null)
			return ticket;
		if(n <= 0)
			ticket = start;
		else
			return getStep(getNextStep(start), n-1);

		return ticket;
	}

}
