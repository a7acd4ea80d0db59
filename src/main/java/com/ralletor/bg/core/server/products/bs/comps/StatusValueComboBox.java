package com.ralletor.bg.core.server.products.bs.comps;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.products.bs.base.StatusDefinitions;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.statusdef.SD_TNameListCellRenderer;

import javax.swing.DefaultComboBoxModel;

/**
 * Status combo box whose list starts with an empty entry, then an optional "multiple values"
 * entry, then the status definitions.
 */
public class StatusValueComboBox extends BG_TComboBox<Object> {

	/**
	 * Always the first entry in the list.
	 */
	public static final String EMPTY = " ";

	public static final String MULTIPLE_VALUES;
	
	static {
        // Registers the database before MULTIPLE_VALUES is translated, so the key resolves.
        Loc.addDatabase("bsproducts");
		MULTIPLE_VALUES = Loc.translate("BSProducts.Product.Status.Multiple");
	}
	
	public StatusValueComboBox() {
		MS_TNameWrapper[] vAllStatuses = StatusDefinitions.getInstance().getDefinitions();
		setModel(new StatusDataModel(vAllStatuses));
		
		setRenderer(new SD_TNameListCellRenderer(getRenderer()));
	}

	public void setMultiple(boolean aEnable) {
	    ((StatusDataModel) getModel()).setMultiple(aEnable);
	}
	
	public boolean isMultiple() {
	    return ((StatusDataModel) getModel()).isMultiple();
	}
	
	/**
	 * Null is never contained and EMPTY always is. Anything else matches a status by name, whether
	 * given as a wrapper or as a string.
	 */
	public boolean containsItem(Object aItem) {
		if (aItem == null) {
			return false;
		} else if (aItem.equals(EMPTY)) {
			return true;
		} else {
			String vName = aItem instanceof MS_TNameWrapper ? ((MS_TNameWrapper) aItem).getName() : aItem.toString();
			StatusDataModel vDataModel = ((StatusDataModel) getModel());
			for (int vIndex = 0; vIndex < vDataModel.getStatusesSize(); ++vIndex) {
				MS_TNameWrapper vStatus = vDataModel.getStatusAt(vIndex);
				if (vStatus.getName().equals(vName)) {
					return true;
				}
			}
			return false;
		}
	}
	
	@Override
	public void setSelectedItem(Object aItem) {
		// A string equal to a status name is swapped for that status wrapper, so the selection is
		// the same object as the list element. Other strings, such as EMPTY, are selected as
		// given.
		if (aItem instanceof String) {
			StatusDataModel vDataModel = ((StatusDataModel) getModel());
			for (int vIndex = 0; vIndex < vDataModel.getStatusesSize(); ++vIndex) {
				MS_TNameWrapper vStatus = vDataModel.getStatusAt(vIndex);
				if (vStatus.getName().equals(aItem)) {
					aItem = vStatus;
					break;
				}
			}
		}
		super.setSelectedItem(aItem);
	}
	
	/**
	 * Returns null when nothing is selected. EMPTY or MULTIPLE_VALUES come back as those strings.
	 */
	public String getSelectedName() {
		Object vSelection = getSelectedItem();
		String vName = vSelection instanceof MS_TNameWrapper ?
				((MS_TNameWrapper) vSelection).getName() : (String) vSelection;
		return vName;
	}
	
	/////////////////////
	// INTERNAL CLASSES
	/////////////////////
	
	@SuppressWarnings("serial")
	private class StatusDataModel extends DefaultComboBoxModel<Object> {
	    
	    private boolean iMultiple = false;
	    
		/**
		 * Creates a model holding the given status items.
		 * 
		 * @param aItems the status definitions
		 */
		public StatusDataModel(Object[] aItems) {
			super(aItems);
		}
		
		public void setMultiple(boolean aEnable) {
		    if (iMultiple != aEnable) {
		        iMultiple = aEnable;
		        // The "multiple values" entry comes or goes at index 1; views are told so.
		        if (aEnable) {
		            fireIntervalAdded(this, 1, 1);
		        } else {
		            fireIntervalRemoved(this, 1, 1);
		        }
		    }
		}
		
		public boolean isMultiple() {
		    return iMultiple;
		}

		/**
		 * Returns the number of entries, including the empty entry and,
		 * when enabled, the multiple values entry.
		 * 
		 * @return the number of entries
		 */
		@Override
		public int getSize() {
		    // The size counts the synthetic entries. Three statuses with multiple enabled give 5.
		    int vSize = getStatusesSize() + 1;
		    if (iMultiple) {
		        ++vSize;
		    }
			return vSize;
		}
		
		/**
		 * Counts only the status definitions, without the synthetic entries.
		 */
		protected int getStatusesSize() {
			return super.getSize();
		}
		
		protected MS_TNameWrapper getStatusAt(int aIndex) {
			return (MS_TNameWrapper) super.getElementAt(aIndex);
		}

		/**
		 * Returns a specified element in the data list.
		 * 
		 * @param aIndex an integer
		 * @return the object associated with the index in <code>aIndex</code>
		 */
		@Override
		public Object getElementAt(int aIndex) {
			// With multiple enabled, index 0 is EMPTY, index 1 is MULTIPLE_VALUES, and index 2 is
			// status 0. Without it, index 1 is status 0.
			if (aIndex == 0) {
				return EMPTY;
			} else {
			    -- aIndex;
			    if (iMultiple) {
			        if (aIndex == 0) {
			            return MULTIPLE_VALUES;
			        } else {
			            --aIndex;   // Hereafter, aIndex has the index of the status list
			        }
			    }
				return getStatusAt(aIndex);
			}
		}

	}
	
}
