package com.ralletor.bg.print.expose.frpfile.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOptionsModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDeviceOutputOptionsModelIMP;

/**
 * Options model of an imposition followed by a FlexRip output task (IMP2GRS): the GRS model of
 * the output task with the IMP2GRS model beside it. IFRPFile_TOptionsPanel shows both; each
 * output task gives its own GRS model and says whether its output is screened.
 */
public abstract class IFRPFile_TOptionsModel extends TGC_TDeviceOutputOptionsModelIMP
{
  // Constructor
  public IFRPFile_TOptionsModel(FRPGen_TExpOptionsModel theGRSModel)
    {
    super(theGRSModel);
    }

  /**
   * Whether the output is screened: the panel then shows the screening part of the setter panel.
   */
  protected abstract boolean hasScreening();
  }
