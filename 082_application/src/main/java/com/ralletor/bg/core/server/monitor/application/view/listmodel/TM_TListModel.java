package com.ralletor.bg.core.server.monitor.application.view.listmodel;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;

/** The data model for a JList that retrieves its data from a {@link TM_TDataSource} through a cache.
 */
public class TM_TListModel extends AbstractListModel
{
  private TM_TDataSource iListDataSource;
  
  //Can not let this data model pull all data from server because of large amount of data to get.
  //The data model holds a cache proxy that can request data itself.
  private TM_TClientCache iListClientCache;

/** Constructs an instance of <tt>TM_TListModel</tt> with the given data source to back.
 *  Data is retrieved through a {@link TM_TClientCache} in finite chunks.
 */
public TM_TListModel(TM_TDataSource listDataSource) throws Exception
{
  iListDataSource = listDataSource;
  iListClientCache = new TM_TClientCache(iListDataSource);
}

  //------------------------------------------------------------------------------------------
  /**Constructs an instance of <tt>TM_TListModel</tt> without data source and cache.
   */
public TM_TListModel(TM_TDataSource listDataSource, int dateFrom, int dateTo) throws Exception
{
	
}
    
//------------------------------------------------------------------------------

/** Method that indicates that the connected to the Sever Model has new rows in it.
 * Sets the new number of rows in the model and
 * causes a repainting of all the corresponding visual components.
 */
public void add() 
{
	iListDataSource.increaseRowCount();
	// The count is raised first, so the new last index is included. For example, going from 10 to
	// 11 rows fires the interval 10 to 10.
	int lastRowRange = getSize() - 1;
	// Listeners are notified later on the event dispatch thread. The cache is not updated here, so
	// the new row is fetched on its first miss.
	SwingUtilities.invokeLater(new BG_TLLMR('a', lastRowRange, lastRowRange));
}

/** Returns the number of entries currently contained in the Serve Model.
 *  Invoked directly by JList's UI.
 */
public int getSize() 
{
  return iListDataSource.getRowCount();
}

/** Returns the element associated with a particular row in a list.  */
public Object getElementAt(int indexOfElement) 
{
	// A cache miss calls the data source synchronously on the calling thread.
	Object clientSideRepresentation = iListClientCache.retrieveRowFromCache(indexOfElement);
	return clientSideRepresentation;
}

//-----------------------------------------------------------------
// **** Interchangeable commands to create nonbrittle run() method ****
//-----------------------------------------------------------------

class BG_TLLMR implements Runnable
{
  private char iCmd;
  private int iArg1, iArg2;
  
  BG_TLLMR(char aCmd, int anArg1, int anArg2) 
	{
    iCmd = aCmd;
    iArg1 = anArg1; iArg2 = anArg2;
  }

  public void run() 
	{
    // An unknown command letter does nothing.
    switch(iCmd) 
		{
			case 'a':
	      // Listeners receive this runnable as the event source, not the model.
	      TM_TListModel.this.fireIntervalAdded(this, iArg1, iArg2);
	      break;
			case 'c':
	      TM_TListModel.this.fireContentsChanged(this, iArg1, iArg2);
	      break;
			case 'r':
	      TM_TListModel.this.fireIntervalRemoved(this, iArg1, iArg2);
	      break;
    }
  }
}
}
