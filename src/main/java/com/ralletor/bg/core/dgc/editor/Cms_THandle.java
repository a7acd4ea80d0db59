package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.color.cms.cmsjni.CmsJni;
import com.ralletor.bg.core.color.cms.cmsjni.Cms_TInitializationException;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

/**
 * Owns a CMS session: TCMS_Init runs in the constructor, and TCMS_End runs at most once, from
 * Dispose or finalize, guarded by iInitialized.
 */
public class Cms_THandle implements ICPro_IInkInfo
{
	protected boolean iInitialized;

	public Cms_THandle( )
	{
		iInitialized = false;

		try
		{
			// If init throws, the handle stays uninitialized; callers check isInitialized().
			CmsJni.TCMS_Init();
			iInitialized = true;
		}
		catch(Cms_TInitializationException e)
		{
			iInitialized = false;
		}
	}

	public boolean isInitialized()
	{
		return(iInitialized);
	}

	@Override
	public Vector<String> GetListOfBooks()
	{
		String [] list = CmsJni.TIDB_ListInkBooks();
		// Returns null rather than an empty vector when there are no books.
		if(list.length > 0)
		{
			Vector<String> retList = new Vector<String>(list.length);
			int i;
			for(i = 0; i < list.length; i++)
			{
				retList.add(list[i]);
			}
			// After the case-insensitive sort, "process" moves to index 0 and then "pms1000c" to
			// the next slot. moveIndex counts the books already moved. i > 0 also leaves a book
			// alone that is already first. Lookup failures are ignored and keep the sorted order.
			Collections.sort(retList, String.CASE_INSENSITIVE_ORDER);
			//Try to move "process" to the beginning of the book list
			int moveIndex = 0;
			i = -1;
			try
			{
				i = retList.indexOf(CmsJni.TIDB_BGNameToGUINameOfBook("process"));
				if(i > 0) // indexOf returns -1 if not found: we don't want to await an out of bounds exception
				{
					retList.insertElementAt(retList.remove(i), moveIndex++);
				}
			}
			catch(Exception e) { }
			//Try to move "pms1000c" to the beginning of the book list
			try
			{
				i = retList.indexOf(CmsJni.TIDB_BGNameToGUINameOfBook("pms1000c"));
				if(i > 0) // indexOf returns -1 if not found: we don't want to await an out of bounds exception
				{
					retList.insertElementAt(retList.remove(i), moveIndex++);
				}
			}
			catch(Exception e) { }

			return retList;
		}
		return null;
	}

	@Override
	public Vector<String> GetListOfInks(boolean isBGName,String iBookIn) throws Exception
	{
		String iBook = iBookIn;

		// Convert a GUI book name to its BG name
		if(!isBGName) {
			iBook = CmsJni.TIDB_GUINameToBGNameOfBook(iBookIn);
		}

		long [] list = CmsJni.TIDB_ListInks(iBook);
		if(list != null)
		{
			Vector<String> retList = new Vector<String>(list.length);
			int i;
			for(i = 0; i < list.length; i++)
			{
				retList.add(CmsJni.TInk_GetName(list[i]));
				// Each ink handle is released once its name has been read.
				CmsJni.TInk_Kill(list[i]);
			}
			// Process inks keep their database order; the check uses the BG book name.
			if(!iBook.equals("process"))
			{
				Collections.sort(retList, String.CASE_INSENSITIVE_ORDER);
			}
			return retList;
		}
		return null;
	}

	// returns sorted list of Cms_TInk objects. Keeps natural ID IDB order for process color
	@Override
	public Vector<Cms_TInk> GetListOfCMSInks(boolean isBGName,String iBookIn) throws Exception
	{
		String iBook = iBookIn;

		// Convert a GUI book name to its BG name
		if(!isBGName) {
            iBook = CmsJni.TIDB_GUINameToBGNameOfBook(iBookIn);
        }

		long [] list = CmsJni.TIDB_ListInks(iBook);
		if(list != null)
		{
			Vector<Cms_TInk> retList = new Vector<Cms_TInk>(list.length);
			int i;
			for(i = 0; i < list.length; i++)
			{
				retList.add(new Cms_TInk(list[i], "calibrator"));
				// Cms_TInk copies what it needs in its constructor, so the handle can be killed
				// right after.
				CmsJni.TInk_Kill(list[i]);
			}
			if(!iBook.equals("process"))
			{
				Collections.sort(retList);
			}
			return retList;
		}
		return null;
	}

	public PSC_TInk createPSCInk(Object _inkPtr)
	{
		Cms_TInk tmpInk = (Cms_TInk)_inkPtr;

		return(new PSC_TInk(tmpInk.getBGInkName(), tmpInk.getBGInkBookName(), tmpInk.getBGInkName()));
	}

	public void Dispose()
	{
		if(iInitialized )
		{
			CmsJni.TCMS_End();
			iInitialized = false;
		}
	}

	protected void finalize() throws Throwable
	{
		// Mirrors Dispose so the session still ends when Dispose was never called.
		if(iInitialized)
		{
			CmsJni.TCMS_End();
			iInitialized = false;
		}
	}

	@Override
	public boolean isRegisteredInkBook(String _registeredInkBook)
	{
		if(_registeredInkBook ==  null || _registeredInkBook.equals(""))
			return(false);

		boolean retValue = false;
		Vector<String> bookList = null;
		try 
		{
			bookList =  GetListOfBooks();
		}
		catch(Exception e)
		{

		}

		if(bookList == null)
			return(false);

		// Case-insensitive match against GUI book names.
		for(int i=0; i<bookList.size(); i++)
			if(bookList.get(i).equalsIgnoreCase(_registeredInkBook))
				return(true);

		return(retValue);
	}

	@Override
	public Cms_TInk searchForInk(String _inkName) 
	{
		Vector<String> inkList = null;
		Iterator<String> inkIt = null;

		try 
		{
			Vector<String> bookList =  GetListOfBooks();
			for(String book : bookList)
			{
				inkList = GetListOfInks( false, book );
				inkIt = inkList.iterator();

				while(inkIt.hasNext())
				{
					String ink = inkIt.next();
					if(ink.equalsIgnoreCase(_inkName))
					{
						// The first case-insensitive match wins, searching books in GetListOfBooks
						// order. Any exception ends the search with null.
						return(new Cms_TInk(false, book, ink, "calibrator"));
					}
				}
			}
		}
		catch (Exception e) {}

		return(null);
	}
}
