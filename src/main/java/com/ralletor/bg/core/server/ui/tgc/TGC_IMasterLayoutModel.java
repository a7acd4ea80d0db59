package com.ralletor.bg.core.server.ui.tgc;

import java.awt.Image;

/**
*  This is a callback interface for MasterLayout
*/
interface TGC_IMasterLayoutModel
{

  public final static String sNormal = "1";
  public final static String sExtraJob = "e";

  /**
   * Unit codes for GetUnit and SetUnit. They are plain ints, so the type does not reject an
   * out-of-range value.
   */
  public final static int sUnitMM = 0;
  public final static int sUnitMil = 1;
  public final static int sUnitM7 = 2;

  /** get the outer box size */
  public int[] GetOuterBoxSize();


  /** Get the number of boxes */
  public int GetNbrOfBoxes();
  
  /** get a box rectangle */
  public int[] GetBoxRect(int aBoxNbr);

  /** get a string array with info contents of a box */
  public String[] GetBoxInfo(int aBoxNbr);

  /** get the image of a box */
  public Image GetBoxImage(int aBoxNbr);
  
  /** Get the unit in which to display values */
  public int GetUnit();
  /** Set the unit in which to display values */
  public void SetUnit(int aUnit);

}
