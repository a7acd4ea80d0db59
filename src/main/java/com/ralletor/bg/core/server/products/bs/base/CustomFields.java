/*
 * Process-wide singleton that maps six category codes to custom field names stored in the
 * "ProductSetup" misc settings. The first call to getCustomFieldName fills the map with one
 * RetrieveMiscSetting request and decodes each returned byte array. An event-broker handler sets
 * the map back to null when a matching miscstore event arrives for one of these codes, or when the
 * broker connection is restored, so the next call reloads it. Loading and clearing are both
 * synchronized on the instance.
 */
package com.ralletor.bg.core.server.products.bs.base;

import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IConnectionListener;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.eventbroker.EB_TConnectionEvent;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CustomFields {

	private Map<String, String> mCustomFields;
	/**
	 * The order matters: element i of the list returned by RetrieveMiscSetting belongs to
	 * mCategoryTypes.get(i).
	 */
	private Vector<String> mCategoryTypes = new Vector<String>(6);
	private EventBrokerHandler mEventBrokerHandler;
	private static CustomFields sInstance = null;

	public static synchronized CustomFields getInstance() {
		if (sInstance == null) {
			sInstance = new CustomFields();
		}
		return sInstance;
	}
	
	public synchronized String getCustomFieldName(String pType) {
		if (mCustomFields == null) {
			// The map is assigned before loading, so if the request fails it stays empty, and
			// lookups return null until an event clears it.
			mCustomFields = new HashMap<String, String>();
			try {
				ELM_TProxy proxy = getProxy();
				List customFields = proxy.RetrieveMiscSetting("ProductSetup", mCategoryTypes);
				for (int i = 0; i < mCategoryTypes.size(); i++) {
					String categoryType = mCategoryTypes.get(i);
					String customField = null;
					try {
						// A failed decode is logged and stores null for that category only, and
						// the loop moves on to the rest.
						byte[] bytes = (byte[])customFields.get(i);
						if (bytes != null) {
							customField = (String)proxy.Bytes2Object(bytes);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					mCustomFields.put(categoryType, customField);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mCustomFields.get(pType);		
	}

	private CustomFields() {
		mCategoryTypes.add("PrC1");
		mCategoryTypes.add("PrC2");
		mCategoryTypes.add("PrC3");
		mCategoryTypes.add("PaC1");
		mCategoryTypes.add("PaC2");
		mCategoryTypes.add("PaC3");

		BG_TEBListener ebListener = Finder.getEBListener();

		// only allow events that are signaled by element servers of type elm
		Hashtable tFilter = new Hashtable();
		tFilter.put("Type", "ElemServer");
		tFilter.put("ElemType", "elm");

		try {
			mEventBrokerHandler = new EventBrokerHandler();
			ebListener.AddFilter(tFilter);
			ebListener.addConnectionListener(mEventBrokerHandler);
			ebListener.AddEBListener(mEventBrokerHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private ELM_TProxy getProxy() throws Exception {
		return BG_TResourceContainer.getInstance().getResource(J_TProxy.class);
	}
	
	private synchronized void clearCustomFields() {
		mCustomFields = null;
	}

	private class EventBrokerHandler implements EB_IHandler, EB_IConnectionListener {
		public void HandleEvent(Hashtable<?, ?> pMessageData) {
			
			// Repeats the broker filter checks and also requires a miscstore of ProductSetup; for
			// example, a store with key "PrC2" clears the cache, while keys outside mCategoryTypes
			// are ignored.
			if (!"ElemServer".equals(pMessageData.get("Type"))) {
				return;
			}
			
			if (!"elm".equals((String)pMessageData.get("ElemType"))) {
				return;
			}

			if (!"miscstore".equals((String)pMessageData.get("Operation"))) {
				return;
			}

			if (!"ProductSetup".equals((String)pMessageData.get("miscsettingp"))) {
				return;
			}

			String categoryType = (String)pMessageData.get("miscsettingk");
			if (mCategoryTypes.contains(categoryType)) {
				clearCustomFields();
			}
		}

		public void connectionLost(EB_TConnectionEvent pConEv) {
		}

		/**
		 * Clears the cache so that the values are reloaded on the next lookup after the connection
		 * returns.
		 */
		public void connectionRestored(EB_TConnectionEvent pConEv) {
			clearCustomFields();
		}
	}
}
