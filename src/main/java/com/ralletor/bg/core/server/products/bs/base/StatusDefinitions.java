package com.ralletor.bg.core.server.products.bs.base;

import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.products.bs.comps.StatusValueComboBox;
import com.ralletor.bg.core.server.products.bs.entity.P_TStatus;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

/**
 * Singleton cache of milestone definitions keyed by name. It is loaded on first use, patched from
 * broker events, and set to null whenever a full reload is needed.
 */
public class StatusDefinitions
{
	private static StatusDefinitions sInstance = null;

	private Hashtable<String,MS_TNameWrapper> mMilestoneWrappers;
    private EventBrokerHandler mEventBrokerHandler;

    /**
     * The status of a {@link Product} is a special composite value. For a product without any parts, this status is null. 
     * When it has 1 part it will be the same value as the status on that part. When there are multiple parts,
     * the product status is displayed as _multiple_ if parts have a different status, and is the status of all parts if they are all equal.   
     */
    public static String getProductStatus(Product aProduct)
    {
    	P_TStatus status = null;

    	// No parts gives null. Examples: [A, A] gives A; [A, B], [null, A] and [A, null] give
    	// MULTIPLE_VALUES.
    	List parts = aProduct.getParts();
    	for (int i = 0; i < parts.size(); i++)
    	{
			ProductPart part = (ProductPart) parts.get(i);
			Part p = part.getPart();

			if (i == 0)
			{
				// Take status of first part in list, even when the status 
				// that part has is null
				status = p.getStatus();
			}
			else
			{
				P_TStatus ps = p.getStatus();

				// Status has the first part status set, so when we also have 
				// a status on the current part, then check them

				boolean multipleStatuses = false;

				if ( status != null && status.getValue() != null && (ps == null || !status.getValue().equals(ps.getValue())) )
				{
					// The status that we have in the var status, is set and differs from the current part status
					// It means the statuses of the parts are different
					multipleStatuses = true;
				}
				else if ( status == null && ps != null )
				{
					// The status of the first part is null, so when a later part has a status, all statuses are not equal
					multipleStatuses = true;
				}

				if (multipleStatuses)
				{
					return StatusValueComboBox.MULTIPLE_VALUES;
				}
			}
		}

    	return status != null ? status.getValue() : null;
    }


	public static StatusDefinitions getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new StatusDefinitions();
		}
		return sInstance;
	}

	/**
	 * Returns the wrapper for a known name and the name itself otherwise, so callers get either an
	 * MS_TNameWrapper or a String. A null name gives null.
	 */
	public Object getMSStatus(String aName)
	{
		if (aName==null) return null;

		// The singleton is the lock shared with the broker handler, which may null or patch the
		// map concurrently.
		synchronized(sInstance)
		{
			if (mMilestoneWrappers==null)
			{
				mMilestoneWrappers = initializeMilestones();
			}
			// The map is still null when loading failed, so the next call tries again.
			if (mMilestoneWrappers!=null && mMilestoneWrappers.containsKey(aName))
			{
				return mMilestoneWrappers.get(aName);
			}
			else
			{
				return aName;
			}
		}
	}

	public MS_TNameWrapper[] getDefinitions()
	{
		MS_TNameWrapper[] milestonewrappers;
		synchronized(sInstance)
		{
			if (mMilestoneWrappers==null)
			{
				mMilestoneWrappers = initializeMilestones();
			}
			// A failed load yields an empty array rather than null.
			Collection<MS_TNameWrapper> elements = mMilestoneWrappers==null? new ArrayList(0) : mMilestoneWrappers.values();
			milestonewrappers = new MS_TNameWrapper[elements.size()];
			elements.toArray(milestonewrappers);
		}
		return milestonewrappers;
	}

	@Override
	public void finalize()
	{
		try
		{
			Finder.getEBListener().removeConnectionListener(mEventBrokerHandler);
			Finder.getEBListener().RemoveEBListener(mEventBrokerHandler);
			mEventBrokerHandler=null;
		}
		catch (Exception x)
		{
			ProductLog.error(x);
		}
	}

	private StatusDefinitions()
	{
		BG_TEBListener eb = Finder.getEBListener();
		Hashtable info = new Hashtable();
		info.put("Type","ElemServer");
		info.put("ElemType","ms");
		try
		{
            mEventBrokerHandler = new EventBrokerHandler();
            eb.AddFilter(info);
            eb.addConnectionListener(mEventBrokerHandler);
			eb.AddEBListener(mEventBrokerHandler);
		}
		catch (Exception x)
		{
			ProductLog.error(x);
		}
	}

	private Hashtable<String,MS_TNameWrapper> initializeMilestones()
	{
		// Each load builds a new map, which replaces the cached one as a whole.
		Hashtable<String,MS_TNameWrapper> milestones = new Hashtable();
		MS_TProxy ms = null;
		try
		{
			ms = new MS_TProxy(Finder.getHost());
			for (MS_TNameWrapper wrapper : ms.GetMilestoneDefinitions((short) 2))
			{
				milestones.put(wrapper.getName(), wrapper);
			}
		}
		catch (Exception x)
		{
			ProductLog.error(x);
			// Null marks a failed load; callers keep it null and retry on next access.
			return null;
		}
		finally
		{
			if (ms!=null)
			{
				// The proxy connection is closed whether or not loading succeeded.
				ms.CancelConnection();
			}
		}
		return milestones;
	}

	private class EventBrokerHandler implements EB_IHandler, EB_IConnectionListener
	{
		public void HandleEvent(Hashtable<?, ?> props)
		{
			if (!"ElemServer".equals(props.get("Type")))
			{
				return;
			}
			if (!"ms".equals((String)props.get("ElemType")))
			{
				return;
			}

			Object event = props.get("Operation");
			if (!("MSNameCreated".equals(event) ||
					"MSNameUpdated".equals(event) ||
					"MSNameDeleted".equals(event) ))
			{
				return;
			}

			synchronized(sInstance)
			{
				// Nothing is loaded yet, and the next access loads the full list, so the event can
				// be dropped.
				if (mMilestoneWrappers==null) return;
				if ("MSNameCreated".equals(event) ||
						"MSNameUpdated".equals(event))
				{
					// An incremental update is possible only when the event carries the wrapper
					// itself.
					if (props.get("ID") instanceof MS_TNameWrapper)
					{
						// could be update, reset should not be necessary, but severely annoying to test -> "Get on exit"
						MS_TNameWrapper wrapper = (MS_TNameWrapper)props.get("ID");
						mMilestoneWrappers.put(wrapper.getName(), wrapper);
					}
					else
					{
						mMilestoneWrappers=null; // needs a complete reset
					}
				}
				else if ("MSNameDeleted".equals(event))
				{
					// A delete can be applied only when the ID is the milestone name.
					if (props.get("ID") instanceof String)
					{
						mMilestoneWrappers.remove((String)props.get("ID"));
					}
					else
					{
						mMilestoneWrappers=null; // needs a complete reset
					}
				}
			}
		}

		public void connectionLost(EB_TConnectionEvent aEvent)
		{
			// nothing to do
		}

		public void connectionRestored(EB_TConnectionEvent aEvent)
		{
			// in this case we lost our event broker connection, so any changes in the ms server are not picked up
			synchronized(sInstance)
			{
				// The next access reloads the full list.
				mMilestoneWrappers=null;
			}
		}

	}
}
