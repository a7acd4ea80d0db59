package com.ralletor.bg.core.server.ui.tgc.panel;

import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;

import java.awt.Component;

/**
 * TGC_TParameterContainer is a container which groups together a label and a component, constraint in a
 * TGC_TParameterGroup. The vertical alignment of the container will force the vertical alignment of all others
 * TGC_TParameterContainer.
 * 
 */
public class TGC_TParameterContainer extends BG_TParameterContainer
{
  private Component mLabelComponent;
  private Component mValueComponent;

  /**
   * Constructor.
   *
   * @param group  the group to which the container belongs to.
   * @param component the component associated with the label
   */
  public TGC_TParameterContainer(TGC_TParameterGroup group, Component component)
  {
    this(group, component, null);
  }

  /**
   * Constructor.
   *
   * @param group  the group to which the container belongs to.
   * @param component the component associated with the label
   * @param text of the label
   */
  public TGC_TParameterContainer(TGC_TParameterGroup group, Component component, String text)
  {
    this(group, component, text, false);
  }


  public TGC_TParameterContainer(TGC_TParameterGroup group, Component component, String text, boolean top)
  {
    // top selects alignment 1, otherwise 0. A label is always created, even for null text.
    this(group, component, new TGC_TLabel(text), top ? 1 : 0);
  }


  /**
   * Constructor with ABOVE or VERTICAL alignment requirement.
   *
   * @param group  the group to which the container belongs to.
   * @param component the component associated with the label
   * @param labelComp the labelComp associated with the component
   * @param alignment the alignment requirement
   */
  public TGC_TParameterContainer(TGC_TParameterGroup group, Component component, Component labelComp, int alignment)
  {
    // The base is built empty; this class installs its own layout and children.
    super(null, null, null, 0);
    setLayout(new TGC_TParameterLayout(group, alignment));
    if (labelComp != null)
    {
      // "Label" and "Value" are the constraints the layout uses to place the two parts.
      add(labelComp, "Label");
    }
    if (component != null)
    {
      add(component, "Value");
    }
    mLabelComponent = labelComp;
    mValueComponent = component;
  }

  public TGC_TLabel getLabel()
  {
    // This throws ClassCastException if a label component other than a TGC_TLabel was passed.
    return (TGC_TLabel)mLabelComponent;
  }

  public Component getComponent()
  {
    return mValueComponent;
  }
}
