package com.ralletor.bg.core.server.ui.tgc.panel;

import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterLayout;

/**
 * TGC_TParameterLayout is a layout used by the TGC_TParameterContainer and is associated with the TGC_TParameterGroup.
 * It is a border layout which needs to know if it must show horizontally (i.e. Label at left side) or vertically (i.e.
 * Label at top side) via the alignment setting. This setting is shared with all TGC_TParameterLayout part of the same
 * TGC_TParameterGroup. STILL EMPTY hierarchically positionned between BG and TGC layers
 * 
 */
public class TGC_TParameterLayout extends BG_TParameterLayout
{
  /**
   * Constructor.
   *
   * @param group
   *          The group to share alignment information with.
   */
  public TGC_TParameterLayout(TGC_TParameterGroup group)
  {
    // All layouts built with the same group share its alignment.
    super(group);
  }


  /**
   * Constructor with ABOVE or VERTICAL alignment requirement.
   *
   * @param group
   *          The group to share alignment information with.
   * @param alignment
   *          The alignment requirement.
   */
  public TGC_TParameterLayout(TGC_TParameterGroup group, int alignment)
  {
    // alignment is passed to the base unchanged. The container uses 0 and 1.
    super(group, alignment);
  }
}
