package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * This enhances a checkbox to react on 'merge' parameter
 */
public class TGC_THoldInRipQ extends TGC_TCheckBox implements PropertyChangeListener
{
  /**
   * Constructor, Aligns the HoldInFripQueue checkbox also to the merge checkbox
   * @param aOptions  the parents options
   */
  public TGC_THoldInRipQ( TGF_IOptions aOptions )
  {
    super( aOptions, Loc.translate( "tgc.caption.HOLDINRIPQ" ), "HoldInFRipQueue", false );

    // if also available, align to the 'merge' checkbox
    // ------------------------------------------------
    if ( aOptions instanceof TGF_TAbstractOptionsModel )
    {
      ((TGF_TAbstractOptionsModel)aOptions).addPropertyChangeListener("Merge", this );
    }
  }

  
  /**
   * Update this checkbox according to rip options settings
   */
  public void update()
  {
    super.update();
    // After loading its own value, the box reads "Merge" from the model again.
    Recall( null ); 
  }
     
  
  /**
   * This reacts anyway on the 'merge' options
   * @param aMerge the new 'merge' value
   */
  private void Recall(Boolean aMerge)
  {
    // if nothing given, get it
    if (aMerge==null) aMerge = (Boolean )iModel.getOption("Merge");
    
    // hold in RIP queue will be provided, if merge is off
    setEnabled( aMerge == null ? true : !aMerge.booleanValue() );
  }

  /**
   * This reacts anyway on the 'merge' options
   * @param evt PropertyChangeEvent indicating what has been changed
   */
  public void propertyChange(PropertyChangeEvent evt)
  {
    try
    {
      // A new value that is not a Boolean makes the cast fail. The error is printed and the
      // enabled state stays as it was.
      Recall( (Boolean)evt.getNewValue() );
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
  }
  
  
  /**
   * Create a new instance of our editor component
   */
  protected TGC_TCheckBox createEditorComponent( TGF_IOptions aOptions, String aOptionName )
  {
    // A subclass would otherwise get a plain TGC_THoldInRipQ as its editor, so subclasses must
    // override this method.
    if ( getClass().equals( TGC_THoldInRipQ.class ))
    {
      return new TGC_THoldInRipQ( aOptions );
    }
    throw new RuntimeException( "Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for " + getClass().getSimpleName() );
  }

} // TGC_THoldInRipQ ///:~
