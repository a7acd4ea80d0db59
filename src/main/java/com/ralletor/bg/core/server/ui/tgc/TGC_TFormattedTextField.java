/*
 * Binds a formatted text field both ways to one option of a TGF_IOptions model. Handler writes
 * edits that change the field's value property into the option, and update copies the option back
 * into the field. A Publishable helper, created in the constructor, offers the field as a public
 * parameter. It builds a separate copy of the field bound to a fresh simple options model, wraps
 * it in Editor, and reads the edited value back from that copy's model. Type information defaults
 * to a fraction unit and is passed on to copies and to the publishable.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class TGC_TFormattedTextField extends BG_TFormattedTextField implements BG_IFreeable
{
  private final TGF_IOptions iModel;
  private final String iOption;
  private Publishable iPublishable;
  private Handler iHandler;
  private AT_ITypeInfo iTypeInfo;

  /**
   * Constructor.
   * @param aOptions  the parents options
   * @param aOption   the option text to bind parents' option to this text field
   */
  public TGC_TFormattedTextField( TGF_IOptions aOptions, String aOption )
  {
    iModel  = aOptions;
    iOption = aOption;
    iHandler = new Handler();
    // Registered before any value is set, so every later value change, including one made by
    // setValue, reaches the model unless update removes the listener first.
    addPropertyChangeListener( "value", iHandler );

    // set default unit type
    // ---------------------
    iTypeInfo = new AT_TUnitType( AT_TUnitType.Unit.Fraction );
    
    // Created last, after the model, option name and type info it reads through this field are
    // set.
    iPublishable = new Publishable( this );
  }


  public void BGFree()
  {
    if (iPublishable != null)
    {
      // After this call iPublishable is null, so the four public-parameter accessors below throw
      // NullPointerException if used. Repeated calls pass the null check and do nothing.
      iPublishable.deactivate(false);
      iPublishable = null;
    }
  }

 
  public String getOptionName()
  {
    return iOption;
  }

  public TGF_IOptions getOptionsModel()
  {
    return iModel;
  }

  public boolean getAllowPublicParameterSupport()
  {
    return iPublishable.getAllowPublicParameterSupport();
  }

  public String getDisplayName()
  {
    return iPublishable.getDisplayName();
  }

  public void setAllowPublicParameterSupport(boolean aAllowPublicParameterSupport)
  {
    iPublishable.setAllowPublicParameterSupport(aAllowPublicParameterSupport);
  }

  public void setDisplayName(String aDisplayName)
  {
    iPublishable.setDisplayName(aDisplayName);
  }

  
  /**
   * Update the GUI from the option-tree
   */
  public void update()
  {
    // The listener is removed while the model value is set, so loading the field does not write
    // the same value back into the option.
    removePropertyChangeListener( "value", iHandler );
    setValue( iModel.getOption( iOption ) );
    addPropertyChangeListener( "value", iHandler );
  }

  /**
   * Dummy implementation for launch of GUI
   */
  public void launch() {}

  
  
  /**
   * Returns type information of text field
   * @return Type information
   */
  public AT_ITypeInfo getTypeInfo()
  {
    return iTypeInfo;
  }

  /**
   * This sets the type information available.
   * @param aTypeInfo type information
   */
  public void setTypeInfo(AT_ITypeInfo aTypeInfo)
  {
    iTypeInfo = aTypeInfo;
  }
  
  
  /**
   * Creates a field with this field's format and type information, bound to the given options
   */
  protected TGC_TFormattedTextField createEditorComponent(TGF_IOptions aModel, String aOptionName)
  {
    TGC_TFormattedTextField retValue = new TGC_TFormattedTextField(aModel, aOptionName);
    retValue.setFormat( getFormat() );
    // The copy gets this field's type info object itself, not a copy of it.
    retValue.setTypeInfo( getTypeInfo() );
    return retValue;
  }

  // INTERNAL CLASSES
  // ================

  /*
   * Publishable
   * ===========
   */
  private static class Publishable extends TGFS_TAbstractPublishable
  {
    public Publishable( TGC_TFormattedTextField aFormattedTextField )
    {
      super( aFormattedTextField );
    }

    public String getOptionName()
    {
      return getFormattedTextField().getOptionName();
    }

    public TGFS_TPublicParametersModel getPublicParametersModel()
    {
      // Yields null when the field has no options model.
      return getFormattedTextField().getOptionsModel() == null ? null : getFormattedTextField().getOptionsModel().getPublicParametersModel();
    }

    
    protected TGFS_TAbstractPublishableEditor getPublishableEditor()
    {
      TGC_TFormattedTextField formattedTextField = getFormattedTextField();
      // The editor works on a separate simple model seeded with the current option value, so edits
      // in it do not reach this field's own model. Editor.launch returns them instead.
      TGF_IOptions model = new TGF_TSimpleOptionsModel();
      model.setOption( getOptionName(), formattedTextField.iModel.getOption( getOptionName() ));
      TGC_TFormattedTextField editor = formattedTextField.createEditorComponent( model, getOptionName() );
      editor.update();
      return new Editor( editor );
    }

    
    protected AT_ITypeInfo createTypeInfo()
    {
      return getFormattedTextField().getTypeInfo();
    }

    private TGC_TFormattedTextField getFormattedTextField()
    {
      return ( TGC_TFormattedTextField ) getComponent();
    }
  }

  
  /*
   * Editor
   * ======
   */
  private static class Editor extends TGFS_TAbstractPublishableEditor
  {
    public Editor( TGC_TFormattedTextField aFormattedTextField )
    {
      super( aFormattedTextField );
    }

    protected void update( Object aDefault )
    {
      TGC_TFormattedTextField formattedTextField = (TGC_TFormattedTextField) getEditorComponent();
      // Writing the default into the copy's model and then calling update shows it in the copy
      // field.
      formattedTextField.getOptionsModel().setOption( formattedTextField.getOptionName(), aDefault  );
      formattedTextField.update();
    }
    
    protected Object launch()
    {
      TGC_TFormattedTextField formattedTextField = (TGC_TFormattedTextField) getEditorComponent();
      // commitEdit parses the typed text and sets it as the value. That fires the value change
      // which Handler writes into the copy's model, so the next line returns the committed value.
      formattedTextField.commitEdit();
      formattedTextField.launch();
      return formattedTextField.getOptionsModel().getOption( formattedTextField.getOptionName() );
    }
  }
  
  
  /*
   * Handler
   * =======
   */
  private class Handler implements PropertyChangeListener
  {
    public void propertyChange( PropertyChangeEvent evt )
    {
      // The name check limits the write to value changes. The new value is stored as given,
      // including null.
      if ("value".equals(evt.getPropertyName()))
      {
        iModel.setOption( iOption, evt.getNewValue() );
      }
    }
  }
}
