package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

/**
 * Shows the job size after scaling, distortion and a 90/270 rotation are applied.
 */
public class TGC_TTransformedJobSizeGroup extends TGC_TJobSizeGroup
{
  private double iHScale;
  private double iVScale;
  private double iHDistortion;
  private double iVDistortion;
  private String iRotate;

  
  public TGC_TTransformedJobSizeGroup( TGF_TAbstractOptionsModel iModel, String aOptionsModelOption  )
  {
    super( iModel, aOptionsModelOption );
  }
  
  public void update()
  {
    reloadSize();
    // The size is transformed and displayed only when a single job is selected.
    if(!iMultiJobSelected)
    {
      scaleAndRotateSize();
      displaySize();
    }
  }
  
  protected void scaleAndRotateSize()
  {
    iHScale = getHScale();
    iVScale = getVScale();
    
    iHDistortion = getHDistortion();
    iVDistortion = getVDistortion();

    double vsize = getVSizeInMM() * iVScale;    // to be able to handle transformations, we always need
    double hsize = getHSizeInMM() * iHScale;    // sizes in mm
    iRotate = getRotate();

    // Any other rotation string is treated as unrotated; iRotate must not be null. Example: H=210,
    // V=297, scales 1, HDistortion 1.1, VDistortion 1.0, rotate "90" gives hsize=297*1.1=326.7 and
    // vsize=210.
    if( iRotate.equals("90") || iRotate.equals("270") )
    {
      // we keep using the same methods for distortion, thus we need to
      // swap horiz/vert:
      double ind = iVDistortion;
      iVDistortion = iHDistortion;
      iHDistortion = ind;
      
      // by 90°-rotation, vert->horiz and horiz->vert:
      ind = vsize * iVDistortion;
      vsize = hsize * iHDistortion;
      hsize = ind;
    }
    else
    {
      vsize *= iVDistortion; 
      hsize *= iHDistortion;
    }

    setHSize( hsize );
    setVSize( vsize );    
  }
  
  
  protected void onUnitsModified()
  {
    scaleAndRotateSize();
    displaySize();    
  }
}
