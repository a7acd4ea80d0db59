package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

  /**
   * Provider of table data read in chunks.
   * <br>
   */
  public interface BG_IScrollTableDataReader  {
  
  // starts a new query
  public int startQuery(boolean aAscent, DB_TFilterSet aFS, short[] aDataFlags) throws Exception;
    

  public void stopQuery();
  public void cancelQuery();  
      
  /**
   * Sizes used by callers when requesting chunks through GetChunck.
   */
  public int GetChunckSize();
  public int GetCacheSize();
  
  
  /**
   * Reads aRecount records starting at record aRecStart of the query opened by startQuery.
   */
  public Object[][] GetChunck(int aRecStart, int aRecount) throws Exception;

  } 	//BG_IScrollTableDataReader
