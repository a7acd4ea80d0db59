package com.ralletor.bg.core.server.ui.tgc.panel;

import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

/**
 * TGC_TParameterGroup is a group which composes an IParameterLayout. It is use to constraint some TGC_TParameters. All
 * TGC_TParameterGroups belonging to the same window which care about each others (windows where the TGC_TParameters are
 * not all visible at the same time) should share the same mAlignmentLoc.
 * 
 */
public class TGC_TParameterGroup extends BG_TParameterGroup
{
  /**
   * Constructor.
   */
  public TGC_TParameterGroup()
  {
    super();
  }

  /**
   * Constructor
   *
   * @param keepAlignmentWithHiddenContainer
   *          whether the alignment is kept with hidden containers.
   */
  public TGC_TParameterGroup(final boolean keepAlignmentWithHiddenContainer)
  {
    // The flag decides whether hidden containers still count when the group computes alignment.
    super(keepAlignmentWithHiddenContainer);
  }
}
