/*
 * Shows the gray-balance curves panel inside an option dialog with a translated title. The panel
 * is built from the CMS proxy, the measurement handler, the TVI flag, the background color and the
 * plot size, and is set as the dialog's content.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IMeasurement;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;

import java.awt.Color;
import java.awt.Frame;

class CAL_TZoomableCurvesDialog_GrayBalance extends BG_TOptionDialog
{

   public CAL_TZoomableCurvesDialog_GrayBalance(Frame parent, PS_TCMSProxy cmsProxy, PSC_IMeasurement measurementHandler,
                                                boolean allowTVIMode, Color bgColor, int plotSize)
   {
      super(parent);

      setContent(new CAL_TZoomableCurvesPanel_GrayBalance(cmsProxy, measurementHandler, allowTVIMode, bgColor, plotSize));
      // Cancel is hidden and the Yes button is relabelled OK and made visible, so the dialog
      // offers one confirm button.
      getCancelButton().setVisible(false);
      getYesButton().setText(Loc.translate("dgceditor.label.OK"));
      getYesButton().setVisible(true);
      setTitle(Loc.translate("dgceditor.measure.graybalance"));
   }
}
