package com.ralletor.bg.pack.step.panel.icut;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TComboBoxValidator;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;
import com.dorviza.server.snd.clt.SD_TProxy;
import com.dorviza.server.snd.clt.SD_TStockEntry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Edits two options of the model: "Substrate" and "Plate" (the stock entry). The substrate list
 * and the stock entries of every substrate are read once, when the panel is built.
 */
public class ICUT_TSheetSelectionPanel extends BG_TPageBox
{
	//<editor-fold defaultstate="collapsed" desc="privates">
	// The model on which we work
	private TGF_TDefaultOptionsModel iModel;
	private SN_TModel iTemplateModel;

	// Our controls
	private TGC_TSmartCombo iSheetSubstrate;
	private TGC_TSmartCombo iSheetSubstrateStockEntry;

	// Our data
	private Vector<String> iSubstrates = new Vector<String>();
	/**
	 * Keyed by substrate name exactly as the proxy returns it. Each value is a list of stock entry
	 * names, in the order the proxy returns them.
	 */
	private Hashtable<String, Vector<String>> iStockEntriesPerSubstrate = new Hashtable<String, Vector<String>>();
	
	// Parameter manager
	private TGC_TParameterManager iParameterManager = new TGC_TParameterManager();
	//</editor-fold>

	/**
	 * Create a new component representing the sheet selection
	 */
	public ICUT_TSheetSelectionPanel(TGF_TDefaultOptionsModel aModel, SN_TModel aTemplateModel)
	{
		iModel = aModel;
		iTemplateModel = aTemplateModel;

		// Add a listener 
		iModel.addPropertyChangeListener(new PropertyChangeHandler());
	
		// Initialize
		initialize();
	}

	/**
	 * Update our GUI
	 *
	 */
	public void update()
	{
		iSheetSubstrate.update();
		iSheetSubstrateStockEntry.update();

		iParameterManager.update();
	}

	//<editor-fold defaultstate="collapsed" desc="privates">
	/**
	 * Create all our nice components
	 */
	private void initialize()
	{
		//<editor-fold defaultstate="collapsed" desc="Init our ui elements">
		// Create the controls
		iSheetSubstrate = new TGC_TSmartCombo(iModel, "Substrate", new Vector(1), new String[0], iTemplateModel.GetTName());
		iSheetSubstrate.setCaseSensitive(false);
		iSheetSubstrate.setDisplayName(Loc.translate("icut.SheetSubstrateQueue"));

		iSheetSubstrateStockEntry = new TGC_TSmartCombo(iModel, "Plate", new Vector(1), new String[0], iTemplateModel.GetTName());
		iSheetSubstrateStockEntry.setCaseSensitive(false);
		iSheetSubstrateStockEntry.setDisplayName(Loc.translate("icut.SheetSubstrateSize"));

		// Read in the substrates
		try
		{
			// readSubstrates catches its own exceptions. So the providers below are still
			// installed if reading fails, and then offer an empty or partial list.
			readSubstrates();

			// Add the datasources to the two dropdowns
			iSheetSubstrate.setDataProvider(new SubstrateProvider());
			iSheetSubstrateStockEntry.setDataProvider(new SubstrateStockEntryProvider());
		}
		catch (Exception lx)
		{
			lx.printStackTrace();
		}
		//</editor-fold>

		//<editor-fold defaultstate="collapsed" desc="Build the panel">
		// Add a border
		setBorder(BG_TBorderFactory.createDefaultTabBorder());

		// Add the parameters to a group
		TGC_TParameterGroup lGroup = new TGC_TParameterGroup(true);
		TGC_TParameterContainer lSheetSubstrate = new TGC_TParameterContainer(lGroup, iSheetSubstrate, Loc.translate("icut.SheetSubstrateQueue") + ":", true);
		TGC_TParameterContainer lSheetSubstrateStockEntry = new TGC_TParameterContainer(lGroup, iSheetSubstrateStockEntry, Loc.translate("icut.SheetSubstrateSize") + ":", true);
		add(lSheetSubstrate);
		add(lSheetSubstrateStockEntry);
		
		// Add validation
		iParameterManager.addValidator(lSheetSubstrate.getLabel(), new TGC_TComboBoxValidator(iSheetSubstrate.getCombo()));
		iParameterManager.addValidator(lSheetSubstrateStockEntry.getLabel(), new TGC_TComboBoxValidator(iSheetSubstrateStockEntry.getCombo()));
		//</editor-fold>
	}
	
	/**
	 * Read the known substrates and their sheet stock entries
	 */
	private void readSubstrates()
	{
		try
		{
			// Fetch all current substrates
			SD_TProxy lProxy = new SD_TProxy(iModel.GetProxyProvider().GetHost());
			// Makes one call for the substrate list, then one QueryStockSubstrate call per
			// substrate. With N substrates, the panel makes N+1 calls at construction.
			Vector lSubstrates = lProxy.ListKnownSubstratesPP();
			
			// Cleanup our data
			iSubstrates.clear();
			// Both collections are cleared first, so running this again replaces the data instead
			// of adding duplicates.
			iStockEntriesPerSubstrate.clear();

			// Fetch all supported stockentries
			for (int x = 0; x < lSubstrates.size(); x++)
			{
				// Get the substrate name
				String lSubstrate = (String) lSubstrates.get(x);
				// Names are added in proxy order and sorted only after the loop. If an exception
				// stops the loop, the entries read so far stay unsorted.
				iSubstrates.add(lSubstrate);
				
				// Query the stock entries of this substrate
				short lCondition[] = new short[1];
				lCondition[0] = 2;
				Vector lStockEntries = lProxy.QueryStockSubstrate(lSubstrate, lCondition);
				
				// Loop and add to vector
				Vector<String> lStockEntryNames = new Vector<String>();
				for (Object lStockEntryObj : lStockEntries)
				{
					SD_TStockEntry lStockEntry = (SD_TStockEntry) lStockEntryObj;
					lStockEntryNames.add(lStockEntry.getName());
				}
				
				// Store			
				iStockEntriesPerSubstrate.put(lSubstrate, lStockEntryNames);
			}
			
			// Sort our substrates
			Collections.sort(iSubstrates, new StringComparator());
		}
		catch (Exception lex)
		{
			lex.printStackTrace();
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="inner classes">
	/**
	 * Listen for model changes
	 */
	private class PropertyChangeHandler implements PropertyChangeListener
	{
		/**
		 * Stops re-entry. While one event is being handled, any nested property-change event that
		 * reaches this handler is ignored.
		 */
		private boolean isBusy = false;

		/**
		 * The property changed
		 */
		public void propertyChange(PropertyChangeEvent aEvent)
		{
			// Need to busy?
			if (isBusy)
			{
				return;
			}

			// Set busy
			isBusy = true;

			// Get property
			String lPropertyName = aEvent.getPropertyName();
			
			// Get the name and update the model
			if (lPropertyName.equals("Plate"))
			{
				// Stockentry changed
			}
			else if (lPropertyName.equals("Substrate"))
			{
				// Update the stock entry
				iSheetSubstrateStockEntry.updateChoices();
				// The stock entry choices depend on the current "Substrate" option. So they are
				// recomputed only when the substrate changes, not when the "Plate" option changes.
				iSheetSubstrateStockEntry.update();
			}

			// Set not busy
			isBusy = false;

			// Update GUI
			iParameterManager.update();
		}
	}

	/**
	 * Simple datasource for the sheet substrate
	 */
	private class SubstrateProvider extends TGC_TSmartCombo.TAbstractDataProvider
	{
		/**
		 * Get the available sheet substrates
		 */
		public Vector<?> getChoices(boolean aForceReload)
		{
			// Found the substrates during constructor time
			if (iSubstrates == null)
			{
				return new Vector<Object>();
			}
			else
			{
				// Returns the shared vector itself, not a copy. aForceReload is ignored, so a
				// reload never queries the proxy again.
				return iSubstrates;
			}
		}

		/**
		 * We require RPC to fetch the data
		 */
		public boolean isRPC()
		{
			return true;
		}
		
		/**
		 * We use iCutAutomate for this
		 */
		public String getRPCServer()
		{
			return "iCutAutomate";
		}
		
		/**
		 * We use lstknownsubstrpp for this
		 */
		public String getRPCMethod()
		{
			return "lstknownsubstrpp";
		}
	}

	/**
	 * Simple datasource for the sheet substrate stockentries
	 */
	private class SubstrateStockEntryProvider extends TGC_TSmartCombo.TAbstractDataProvider
	{
		/**
		 * Return the available stockentries for the selected substrate
		 */
		public Vector<?> getChoices(boolean aForceReload)
		{
			// Add the 'any' choice
			Vector lAvailableStockEntries = new Vector();
			// "<ANY>" is always entry 0, even when no substrate is set or it is unknown.
			// getLocalizedChoices keeps this same order, so index i means the same entry in both
			// lists.
			lAvailableStockEntries.add("<ANY>");

			// Get the substrate to show the choices for
			String lSubstrate = (String) iModel.getOption("Substrate");
			// An exact key lookup. A null substrate, or one missing from the map, yields only the
			// "<ANY>" entry.
			if (lSubstrate != null && iStockEntriesPerSubstrate.containsKey(lSubstrate))
			{
				// Add all the known stockentries
				for (String lStockEntryName : iStockEntriesPerSubstrate.get(lSubstrate))
				{
					lAvailableStockEntries.add(lStockEntryName);
				}
			}

			// Add the available stockentries matching the choozen substrate
			return lAvailableStockEntries;
		}

		/**
		 * Overwrite this method in order to allow for a localized version of getChoices()
		 */
		public String[] getLocalizedChoices(boolean aForceReload)
		{
			// Get the substrate to show the choices for
			String lSubstrate = (String)iModel.getOption("Substrate");
			Vector<String> lStockEntries = null;

			// Determine the array size)
			int lArrayOffset = 1;
			if (lSubstrate != null && iStockEntriesPerSubstrate.containsKey(lSubstrate))
			{
				lStockEntries = iStockEntriesPerSubstrate.get(lSubstrate);
				// The array size is 1 plus the number of entries. For example, 3 stock entries
				// give an array of 4: the translated "any" at index 0 and the entries at 1 to 3.
				lArrayOffset += lStockEntries.size();
			}

			// Create the array
			String[] lLocalizedStockEntries = new String[lArrayOffset];
			lLocalizedStockEntries[0] = Loc.translate("icut.Sheet.any");

			// Add the available stockentries matching the choozen substrate
			if (lStockEntries != null)
			{
				for (int i = 0; i < lStockEntries.size(); ++i)
				{
					// Only index 0 is translated. Stock entry names are shown as stored.
					lLocalizedStockEntries[i + 1] = lStockEntries.elementAt(i);
				}
			}

			return lLocalizedStockEntries;
		}

		/**
		 * It's a localized choice
		 */
		public boolean isLocalized()
		{
			return true;
		}

		/**
		 * We require RPC to fetch the data
		 */
		public boolean isRPC()
		{
			return true;
		}

		/**
		 * We use iCutAutomate for this
		 */
		public String getRPCServer()
		{
			return "iCutAutomate";
		}

		/**
		 * We use lstknownsubstrstockpp for this
		 */
		public String getRPCMethod()
		{
			return "lstknownsubstrstockpp";
		}
	}
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="static inner classes">
	/**
	 * Able to compare strings
	 */
	private static class StringComparator implements Comparator<String>
	{
		/**
		 * Compare the strings
		 */
		public int compare(String aOne, String aTwo)
		{
			// Same objects are equal
			if (aOne == aTwo)
				return 0;

			// Null is higher than string
			if (aOne == null)
				return 1;

			// Null is higher than string
			if (aTwo == null)
				return -1;

			// Compare using collator
			return Collator.getInstance().compare(aOne, aTwo);
		}
	}
	//</editor-fold>
}
