/*
 * Options panel that creates its own DPGRS_TOptionsModel and hands it to the superclass
 * constructor. It then reads the model back through getModel, keeps it under its concrete type and
 * turns on public parameters for it. Requests for the public parameters model are passed on to
 * that stored model.
 */
package com.ralletor.bg.core.lwbrix.aitraptask.grsexport.panel;

import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

public class DPGRS_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
    /**
     * Concrete-typed handle on the panel's model, so model-specific calls need no further cast.
     */
    private DPGRS_TOptionsModel iModel;

	/*********************************************************************************************************
	 * Constructor.
	 */
	public DPGRS_TOptionsPanel()
        throws Exception
	{
		super(new DPGRS_TOptionsModel());

		setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));

        // If getModel returns any other type, this cast throws ClassCastException.
        iModel = (DPGRS_TOptionsModel)getModel();

        iModel.setAllowPublicParameters(true);
	}

	/*********************************************************************************************************
	 * Gets the current Public Parameters model, or null if there is no model.
	 */
    public TGFS_TPublicParametersModel getPublicParametersModel()
    {
      // Returns null rather than throwing when iModel is not yet assigned.
      if (iModel == null) return null;

      return iModel.getPublicParametersModel();
    }

/*********************************************************************************************************
   * Launches the preview.
   */
  public void launch()
  {
  }

  /*********************************************************************************************************
   * Updates the ticket option panel.
   */
  public void update()
  {

  }
}
