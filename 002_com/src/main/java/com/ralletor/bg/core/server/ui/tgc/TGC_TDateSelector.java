/*
 * Date and time selector panel bound to one option of an options model. update reads the option
 * into the panel, and launch writes the panel's date back to the option. The nested Publishable
 * exposes the option as a DateTime public parameter and adds its mouse listener through the whole
 * component tree. It also builds an Editor around a copy of the selector that works on its own
 * options model, seeded with the current value.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.DateSelector.DateSelectorPanel;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Component;
import java.awt.event.MouseListener;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import javax.swing.JComponent;

/**
 * DateTime selector bound to an option of an options model.
 */
public class TGC_TDateSelector extends DateSelectorPanel implements BG_IFreeable
{

  private TGF_IOptions iModel;
  private String iOption;
  private Publishable iPublishable;

  public TGC_TDateSelector(TGF_IOptions pModel, String pOption)
  {
    this(pModel, pOption, false);
  }

  public TGC_TDateSelector(TGF_IOptions pModel, String pOption, int pMode)
  {
    this(pModel, pOption, false);
  }

  /**
   * Creates a TGC_TDateSelector bound to the given model and option string.
   *
   * @param pModel model for the option
   * @param pOption name of the option to use
   * @param pForwardOnly whether the selector runs in forward-only mode
   */
  public TGC_TDateSelector(TGF_IOptions pModel, String pOption, boolean pForwardOnly)
  {
    // The flag is handed to the panel, and isForwardOnly later reads it back through the panel's
    // mode.
    super(pForwardOnly);
    iModel = pModel;
    iOption = pOption;
    iPublishable = new Publishable(this);
  }

  /**
   * Free this instance when it's no longer used.
   */
  @Override
  public void BGFree()
  {
    if (iPublishable != null)
    {
      iPublishable.deactivate(false);
      iPublishable = null;
    }
  }

  protected TGC_TDateSelector createEditorComponent(TGF_IOptions pOptions, String pOptionName)
  {
    // Subclasses must override this, since the copy built below would lose their behaviour;
    // without an override the call fails instead.
    if (!getClass().equals(TGC_TDateSelector.class))
    {
      throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for " + getClass().getSimpleName());
    }

    // The copy keeps this selector's forward-only setting.
    return new TGC_TDateSelector(pOptions, pOptionName, isForwardOnly());
  }

  public boolean isForwardOnly() {
    // mode 2 is the forward-only mode of the date selector panel
    return this.GetMode() == 2;
  }

  public boolean getAllowPublicParameterSupport()
  {
    return iPublishable.getAllowPublicParameterSupport();
  }

  public String getDisplayName()
  {
    return iPublishable.getDisplayName();
  }

  public void setAllowPublicParameterSupport(boolean pEnable)
  {
    iPublishable.setAllowPublicParameterSupport(pEnable);
  }

  public void setDisplayName(String pName)
  {
    iPublishable.setDisplayName(pName);
  }

  /**
   * Get the option name.
   */
  public String getOptionName()
  {
    return iOption;
  }

  /**
   * Get the options model.
   */
  public TGF_IOptions getOptionsModel()
  {
    return iModel;
  }

  /**
   * Update with the latest option value.
   */
  public void update()
  {
    Object lValue = iModel.getOption(iOption);

    Date lDate = null;
    // For example, a Date is shown as is, a Hashtable or String clears the selector, and anything
    // else, including a null option value, shows the current date.
    if (lValue instanceof Date)
    {
        lDate = (Date)lValue;
    }
    else if (lValue instanceof Hashtable<?,?>)
    {
        // A null date resets the selector state.
        lDate = null;
    }
    else if (lValue instanceof String)
    {
        lDate = null;
    }
    else
    {
        // Default to the current date.
        lDate = new GregorianCalendar().getTime();
    }
    super.setDate(lDate);
  }

  /**
   * Store the selected date in the options model.
   *
   * @throws Exception
   */
  public void launch() throws Exception
  {
    // The panel's date is stored as it is, possibly null.
    Date lDate = super.getDate();
    iModel.setOption(iOption, lDate);
  }

  /**
   * Non-static, so getPublishableEditor can read the selector's iModel field directly.
   */
  private class Publishable extends TGFS_TAbstractPublishable
  {
    public Publishable(TGC_TDateSelector pComponent)
    {
      super(pComponent);
    }

    @Override
    protected AT_ITypeInfo createTypeInfo()
    {
      return new AT_TSimpleType(AT_TSimpleType.Type.DateTime);
    }

    /**
     * Adds the listener to pComp and, for a JComponent, recursively to every descendant, so clicks
     * anywhere inside the nested panel reach it.
     */
    private void addML(Component pComp, MouseListener pML)
    {
      pComp.addMouseListener(pML);
      if (pComp instanceof JComponent)
      {
        JComponent jc = (JComponent)pComp;
        Component[] lComponents = jc.getComponents();
        for (Component lComp : lComponents)
        {
          addML(lComp, pML);
        }
      }
    }

    private void removeML(Component pComp, MouseListener pML)
    {
      pComp.removeMouseListener(pML);
      if (pComp instanceof JComponent)
      {
        JComponent jc = (JComponent)pComp;
        Component[] lComponents = jc.getComponents();
        for (Component lComp : lComponents)
        {
          removeML(lComp, pML);
        }
      }
    }

    @Override
    protected void addPublicParameterMouseListener(MouseListener pL)
    {
      // The component itself is handled by the superclass, and its children are walked recursively
      // here; removal below does the same in reverse order.
      super.addPublicParameterMouseListener(pL);
      Component[] lComponents = getComponent().getComponents();
      for (Component lComp : lComponents)
      {
        addML(lComp, pL);
      }
    }

    @Override
    protected void removePublicParameterMouseListener(MouseListener pL)
    {
      Component[] lComponents = getComponent().getComponents();
      for (Component lComp : lComponents)
      {
        removeML(lComp, pL);
      }
      super.removePublicParameterMouseListener(pL);
    }

    @Override
    public String getOptionName()
    {
      return ((TGC_TDateSelector)getComponent()).getOptionName();
    }

    @Override
    public TGFS_TPublicParametersModel getPublicParametersModel()
    {
      TGF_IOptions lOptions = ((TGC_TDateSelector)getComponent()).getOptionsModel();
      return lOptions == null ? null : lOptions.getPublicParametersModel();
    }

    @Override
    protected TGFS_TAbstractPublishableEditor getPublishableEditor()
    {
      TGC_TDateSelector lComponent = (TGC_TDateSelector)getComponent();
      TGF_IOptions lOptionsModel = new TGF_TSimpleOptionsModel();
      // The copy gets a fresh options model holding only the current value, so edits there do not
      // touch the original model until the editor hands the value back.
      lOptionsModel.setOption(getOptionName(), lComponent.iModel.getOption(getOptionName()));
      TGC_TDateSelector lCopy = lComponent.createEditorComponent(lOptionsModel, getOptionName());
      // Loads the seeded value into the copy's panel before it is shown.
      lCopy.update();
      return new Editor(lCopy);
    }
  }

  private static class Editor extends TGFS_TAbstractPublishableEditor
  {
    public Editor(TGC_TDateSelector pEditorComponent)
    {
      super(pEditorComponent);
    }

    @Override
    protected Object launch()
    {
      TGC_TDateSelector lComponent = (TGC_TDateSelector)getEditorComponent();
      try
      {
        // Stores the copy's selected date in its options model; if that throws, the error is
        // printed and the previously stored value is returned instead.
        lComponent.launch();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      return lComponent.getOptionsModel().getOption(lComponent.getOptionName());
    }

    @Override
    protected void update(Object pValue)
    {
      TGC_TDateSelector lComponent = (TGC_TDateSelector)getEditorComponent();
      // The value is written first, so update can then show it in the panel.
      lComponent.getOptionsModel().setOption(lComponent.getOptionName(), pValue);
      lComponent.update();
    }
  }

}
