/*
 * Holds the hotfolder filter as a Vector of BG_TURL, where null and empty both mean no selection.
 * The selectable list is built by GetSelectionData from the hotfolder server, keeping only URLs
 * the container server reports as in a job container. The panel edits the selection through
 * AddHotfolder, RemoveHotfolder, SelectAll and DeselectAll. SetFilter loads a selection. GetFilter
 * exports it and GetDBFilter turns it into an "in" DB_TFilter over human-readable strings; both
 * set an empty selection to null as a side effect.
 */
package com.ralletor.bg.core.server.monitor.application.tmfilters;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.monitor.application.debug.TM_TDebug;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_EWrongDataType;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class TM_THFModel
	extends FE_TFilterModel
{
	public static String sName = "HotFolder";
	/**
	 * Null means nothing is selected; membership tests use Vector.contains, that is, equals.
	 */
	Vector iHfs = null;
	
public TM_THFModel( String iLoc )
{
	super( iLoc );
}

public void RefreshSelectionData( Object pData )
	throws FE_EWrongDataType
{
	// pData is ignored; the method only fires a data change.
	fireDataChange();
}

public void AddHotfolder( BG_TURL pElem )
{
	TM_TDebug.print("Filtering",2,"TM_THFModel - AddHotfolder");
	
	// The Vector is created on first add, and the contains check keeps entries unique.
	if ( iHfs == null)
		iHfs = new Vector();
		
	if (! iHfs.contains(pElem))
		iHfs.addElement(pElem);
}

public void RemoveHotfolder( BG_TURL pElem )
{
	TM_TDebug.print("Filtering",2,"TM_THFModel - RemoveHotfolder");
	
	// With no selection there is nothing to remove.
	if ( iHfs == null)
		return;
		
	if ( iHfs.contains(pElem))
		iHfs.removeElement(pElem);	
}

/**
* is the given hotfolder selected?
*/
public boolean IsSelected( Object pObj )
{
	if( iHfs == null || iHfs.isEmpty() )
		return( false );
	if( iHfs.contains( pObj ) )
		return( true );
	return( false );
}

/**
 * Returns true both when there is no selection and when pObj is selected. It returns false only
 * for an object missing from a non-empty selection: with {A} selected, A gives true, B gives
 * false, and with nothing selected both give true.
 */
public boolean IsValueFiltered( Object pObj )
{
	// assume that everything is filtered
	// (ie. hidden) if no filter is set
	if( iHfs == null || iHfs.isEmpty() )
		return( true );
	if( iHfs.contains( pObj ) )
		return( true );
	return( false );
}

/**
* select all
*/
public void SelectAll( Vector pVector )
{
	// Stores the result of UTL_TObjectCopier.Copy instead of the caller's Vector.
	iHfs = ( Vector )UTL_TObjectCopier.Copy( pVector );
}

/**
* deselect all
*/
public void DeselectAll()
{
	// Clears the selection to null rather than to an empty Vector.
	iHfs = null;
}

public void SetFilter( Object pFilter )
	throws FE_EWrongDataType
{
	TM_TDebug.print("Filtering",2,"TM_THFModel - SetFilter " + pFilter);
	
	// A non-Vector is rejected before iHfs changes. A Vector is stored by reference, so later adds
	// and removes change the caller's object. A filter change fires for null as well.
	if( pFilter != null )
	{
		if( !( pFilter instanceof Vector ) )
			throw new FE_EWrongDataType( "filters.error.wrongdatatype" , GetName() );
		iHfs = ( Vector )pFilter;
	}
	else
		iHfs = null;
	this.fireFilterChange();
}

public Object GetFilter()
{
	TM_TDebug.print("Filtering",2,"TM_THFModel - GetFilter : iHfs = "+ iHfs);
	
	// An empty selection is turned into null and stays null afterwards, so callers always see null
	// for no filter.
	if (iHfs != null)
	{
		if (iHfs.isEmpty())
			iHfs = null;
	}
	return iHfs;

}

public Object GetDBFilter()
{
	TM_TDebug.print("Filtering",2,"TM_THFModel - GetDBFilter : iHfs = "+ iHfs);
	
	// Returns null when nothing is selected.
	DB_TFilter dbFilter = null;
	
	if (iHfs != null)
	{
		if (iHfs.isEmpty())
			iHfs = null;
		else
		{
			String lHF="";
			
			// Each hotfolder becomes one string; a failed conversion leaves "" in its slot, so the
			// array length always equals the selection size. For example, two selected hotfolders
			// yield DB_TFilter(GetName(), " in ", [s1, s2]).
			Object[] converted = new Object[iHfs.size()];
			Object obj;
			int i=0;
			for (Iterator iterator = iHfs.iterator(); iterator.hasNext();)
			{
				obj =  iterator.next();
				try
				{
					lHF = ObjAsHRString(obj);
				}
				catch (Throwable e)
				{
					e.printStackTrace();
					lHF = "";
				}
				converted[i] = lHF;
				i++;
			}
			
			dbFilter = new DB_TFilter(
					GetName(),
					" in ",
					converted);
		}
	}
	return dbFilter;	
}

public Object GetSelectionData()
{
	TM_TDebug.print("Filtering",2,"TM_THFModel - GetSelectionData()");
	
	try
	{
		// Each server entry is a Hashtable whose "element" key holds the BG_TURL. An entry is kept
		// only when InJobContainer returns the Boolean.TRUE instance, compared with ==.
		Vector hotfolders = 
			( Finder.getHotFolderServer()).HotFolders();
			
		int	position = 0;
			
		BG_TURL url;
		Hashtable hf;
		CW_TProxy cws = Finder.getContainerServer();
		
		Vector results = new Vector();
		
		for (Iterator iterator = hotfolders.iterator(); iterator.hasNext();)
		{
			hf =  (Hashtable) iterator.next();
			url = (BG_TURL) hf.get("element");
			if (cws.InJobContainer(url) == Boolean.TRUE)
				results.addElement(url);	
		}
		return results;		
	}
	catch (Throwable e)
	{
		// Any failure is printed and an empty BG_TURL array is returned.
		e.printStackTrace();
		return new BG_TURL[0];
	}
}

private String ObjAsHRString(
	Object obj)
	throws Exception
{
	String lHF=null;
	
	// The object is written as human-readable text into an in-memory buffer with indenting off.
	// The buffer is reset first so it holds only this object's text.
	CharArrayWriter caw = new CharArrayWriter(8192);
	
	PrintWriter pw = new PrintWriter(caw);
	
	BG_THumanReadableOutputStream stream = 
									new BG_THumanReadableOutputStream(pw);

	stream.SetIndentEnabled(false);
	caw.reset();
	stream.WriteObject(obj);
	lHF= caw.toString();

	return lHF;
}

} //TM_THFModel
