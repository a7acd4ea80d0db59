/*
 * Holds a named substrate together with its nesting setting and a vector of stock entries. The
 * fields are final and have no setters: withNestingSetting and withStockEntries build a new
 * instance that keeps the name and the other field. Equality and hashing use the name alone, so
 * two substrates with the same name but different settings or entries count as equal.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.gangruns;

import com.dorviza.server.snd.clt.SD_TNestingSetting;
import com.dorviza.server.snd.clt.SD_TStockEntry;

import java.util.Vector;

public class PL_TGRSubstrate
    {
	private final String iName;
	private final SD_TNestingSetting iNestingSetting;
	private final Vector<SD_TStockEntry> iStockEntries;
	
	public PL_TGRSubstrate(String name,
						   SD_TNestingSetting nestingSetting,
						   Vector<SD_TStockEntry> stockEntries)
	    {
		iName = name;
		iNestingSetting = nestingSetting;
		iStockEntries = stockEntries;
	    }

	public String getName()
	    {
	    return iName;
	    }

	public SD_TNestingSetting getNestingSetting()
	    {
	    return iNestingSetting;
	    }

	public Vector<SD_TStockEntry> getStockEntries()
	    {
	    return iStockEntries;
	    }
	
	/**
	 * Scans the entries in order and returns the first one whose id equals the argument. Returns
	 * null when the id is null or when no entry matches.
	 */
	public SD_TStockEntry getStockEntryById(String stockEntryId)
	    {
		SD_TStockEntry result = null;
		if (stockEntryId != null)
		    {
			for (SD_TStockEntry stockEntry : iStockEntries)
			    {
				if (stockEntryId.equals(stockEntry.getId()))
				    {
					result = stockEntry;
					break;
				    }
			    }
		    }
		return result;
	    }

	@Override
	public boolean equals(Object other)
	    {
		boolean result;
		if (other instanceof PL_TGRSubstrate)
		    {
			PL_TGRSubstrate substrate = (PL_TGRSubstrate) other;
			// Only the names are compared, which agrees with hashCode hashing the same field.
			result = getName().equals(substrate.getName());
		    }
		else
		    {
		    result = false;
		    }	
		return result;
	    }
	
	@Override
	public int hashCode()
	    {
	    return iName.hashCode();
	    }

	@Override
	public String toString()
	    {
	    return "Substrate {Name=" + iName + "}";
	    }
	
	public PL_TGRSubstrate withNestingSetting(SD_TNestingSetting nestingSetting)
	    {
	    // The new instance gets the same stock-entry vector reference, so both instances see any
	    // later change to that vector.
	    return new PL_TGRSubstrate(iName, nestingSetting, iStockEntries);
	    }
	
	public PL_TGRSubstrate withStockEntries(Vector<SD_TStockEntry> stockEntries)
	    {
	    return new PL_TGRSubstrate(iName, iNestingSetting, stockEntries);
	    }
    }
