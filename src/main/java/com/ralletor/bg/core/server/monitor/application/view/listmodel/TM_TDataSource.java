package com.ralletor.bg.core.server.monitor.application.view.listmodel;

/** The data source which can be polled for data. Lists the required data source methods to support client server design of the virtual list model.
 */
public interface TM_TDataSource 
{
  /**
   * Rows starting at list index 0.
   */
  public Object[] getFirstRows();
  /**
   * The start index is inclusive and the end index is exclusive.
   */
  public Object[] retrieveRows(int rowStartIndex, int rowEndIndex) throws Exception;
	public int getRowCount();
	public void increaseRowCount();
	public void decreaseRowCount();
}
