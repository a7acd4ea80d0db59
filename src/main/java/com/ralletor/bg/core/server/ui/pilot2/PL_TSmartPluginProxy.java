/*
 * Presents a regular plugin proxy as a smart-view entry bound to one filter. Icons, class name,
 * plugin, filter provider and frame context come from the delegate, while the name, the fixed
 * category "smartview", search name, search state and filter belong to this object. Badge content
 * is created by class name from the delegate, given the filter and frame context, and its "count"
 * changes are fired again from this proxy so the tree model's listener sees them.
 */
package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_IFilterProvider;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TClassLoader;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

public class PL_TSmartPluginProxy implements PL_IPluginProxy {
	/**
	 * Holds listeners such as the tree model's handler; events carry this proxy as their source.
	 */
	private PropertyChangeSupport mPropertyChangeSupport;

	private PL_IPluginProxy mDelegate;

	private String mName;
	private PL_TFilter mFilter;

	private PL_IBadgeContent mBadgeContentProvider;

	private BadgeContentChangedHandler mBadgeContentChangedHandler;
	
	private String mSearchName;
	private Object mSearchState;

	public PL_TSmartPluginProxy(PL_IPluginProxy pDelegate, String pName, PL_TFilter pFilter) {
		mPropertyChangeSupport = new PropertyChangeSupport(this);
		
		mDelegate = pDelegate;
		mName = pName;
		mFilter = pFilter;

		mBadgeContentChangedHandler = new BadgeContentChangedHandler();
		// Called for its side effect: it creates the badge content and registers the count handler
		// when the delegate names a badge class.
		getBadgeContentProvider();
	}
	
	@Override
	public void setPreferences(Hashtable<String, Object> pPreferences) {
		
	}
	
	@Override
	public String getName() {
		return mName;
	}

	@Override
	public ImageIcon getIcon() {
		return mDelegate.getIcon();
	}

	@Override
	public ImageIcon getLargeIcon() {
		return mDelegate.getLargeIcon();
	}
	
	@Override
    public String getCategory() {
	    return "smartview";
    }

	@Override
	public Integer getCount() {
		// Goes through the loader, so while the badge content is still null, as after a failed
		// load, each call tries to create it again.
		if (getBadgeContentProvider() != null) {
			return getBadgeContentProvider().getCount();
		}

		return null;
	}

	@Override
	public String getClassName() {
		return mDelegate.getClassName();
	}
	
	@Override
	public PL_IPlugin getPlugin() {
		return mDelegate.getPlugin();
	}

	@Override
    public KeyStroke getKeyStroke() {
	    return null;
    }

	@Override
    public void setSearchName(String pSearchName) {
		String oldValue = mSearchName;
	    mSearchName = pSearchName;
	    // PropertyChangeSupport sends no event when the old and new values are equal and non-null.
	    firePropertyChange("searchName", oldValue, mSearchName);
    }

	@Override
	public String getSearchName() {
		return mSearchName;
	}
	
	@Override
    public PL_IFilterProvider getFilterProvider() {
	    return mDelegate.getFilterProvider();
    }

	@Override
    public PL_TFilter getImplicitFilter() {
	    return mFilter;
    }

	@Override
	public void setSearchState(Object pSearchState) {
		mSearchState = pSearchState;
	}
	
	@Override
	public Object getSearchState() {
		return mSearchState;
	}
	
	@Override
	public boolean isLoaded() {
		return false;
	}
	
	@Override
	public void dispose() {
		if (mBadgeContentProvider != null) {
			mBadgeContentProvider.removePropertyChangeListener(mBadgeContentChangedHandler);
			mBadgeContentProvider.destroy();
			mBadgeContentProvider = null;
		}
	}
	
	public PL_IPluginProxy getDelegate() {
		return mDelegate;
	}
	
	public void setImplicitFilter(PL_TFilter pFilter) {
		// Passes the filter to the badge content, creating it first if needed, so the count
		// follows the new filter.
		mFilter = pFilter;
		if (getBadgeContentProvider() != null) {
			getBadgeContentProvider().setFilter(mFilter);
		}
	}

	public void setName(String pName) {
		// No property change is fired for a new name.
		mName = pName;
	}

	@Override
    public PL_IFrameContext getFrameContext() {
	    return mDelegate.getFrameContext();
    }

	@Override
	public PL_IBadgeContent getBadgeContent() {
		return mBadgeContentProvider;
	}
	
	@Override
	public String getBadgeContentClassName() {
	    return mDelegate.getBadgeContentClassName();
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener pListener) {
		mPropertyChangeSupport.addPropertyChangeListener(pListener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener pListener) {
		mPropertyChangeSupport.removePropertyChangeListener(pListener);
	}

	protected void firePropertyChange(String pPropertyName, Object pOldValue, Object pNewValue) {
		mPropertyChangeSupport.firePropertyChange(pPropertyName, pOldValue, pNewValue);
	}
	
	/**
	 * Returns null when the delegate names no badge class; otherwise it builds one instance
	 * through a constructor taking the frame context, sets the filter before init, and attaches
	 * the count handler once per instance. If loading fails or the class is not a badge content
	 * type, the error is reported and the field stays null.
	 */
	private PL_IBadgeContent getBadgeContentProvider() {
		String pluginClassName = mDelegate.getBadgeContentClassName();

	    PL_IFrameContext iFrameContext = mDelegate.getFrameContext();

		if (pluginClassName != null && pluginClassName.length() != 0) {
			if (mBadgeContentProvider == null) {
				PL_IBadgeContent badgeContent = null;

				try {
					Object oInstance = PL_TClassLoader.LoadObject4Class(pluginClassName,
							            new Class[] {PL_IFrameContext.class},
							            new Object[] {iFrameContext});
					if (oInstance instanceof PL_IBadgeContent) {
						badgeContent = (PL_IBadgeContent) oInstance;
						badgeContent.setFilter(getImplicitFilter());
						badgeContent.init(iFrameContext);
					} else {
						Msg.error(null, Loc.translate("p.err.EXC_PLUGIN_UNEXPCLS", pluginClassName), new Object[0]);
					}
				} catch (Throwable e) {
					e.printStackTrace();
					Msg.error(null, Loc.translate("p.err.LOAD_PLUGIN", pluginClassName, e.toString()), e);
				}

				mBadgeContentProvider = badgeContent;
				if (mBadgeContentProvider != null) {
					mBadgeContentProvider.addPropertyChangeListener(mBadgeContentChangedHandler);
				}
			}
			return mBadgeContentProvider;
		}

		return null;
	}
	
	private class BadgeContentChangedHandler implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent pEvent) {
			// Only "count" is forwarded; other badge properties are dropped.
			if ("count".equals(pEvent.getPropertyName())) {
				firePropertyChange("count", pEvent.getOldValue(), pEvent.getNewValue());
			}
		}
	}
}
