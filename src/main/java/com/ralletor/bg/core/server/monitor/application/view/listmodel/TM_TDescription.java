package com.ralletor.bg.core.server.monitor.application.view.listmodel;

/** The information about {@link TM_TListModel data source}.
 */  
public class TM_TDescription
{
  private int rowCount;//the number of rows in the data source
  
  // creates a description with the given number of rows.
  public TM_TDescription(int rowCount)throws Exception 
  {
    // Not validated.
    this.rowCount = rowCount;
  }
  //-------------------------------------------------------------------------------------------
  
  public void increaseRowCount()
	{
		// Neither method is bounded, so decreaseRowCount can take the count below zero.
		rowCount += 1;
	}

	public void decreaseRowCount()
	{
		rowCount -= 1;
	}
  
  // Retrieves the total number of rows
  // in our data source.
  public int getRowCount() 
  {
    return rowCount;
  }

}
