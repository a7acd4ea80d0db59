package com.ralletor.bg.core.pdfout.panel.imp;

import com.ralletor.bg.core.pdfout.panel.PDFXOut_TOptionsModel;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFileOutputOptionsModelIMP;

/**
 * Options model for the IMP to PDF output, wrapping a PDFXOut_TOptionsModel.
 */
public class IMP2PDF_TOptionsModel extends TGC_TFileOutputOptionsModelIMP
{
	/**
	 * Wraps a fresh PDFXOut model.
	 */
	public IMP2PDF_TOptionsModel()
	{
		this(new PDFXOut_TOptionsModel());
	}

	public IMP2PDF_TOptionsModel(PDFXOut_TOptionsModel aModel)
	{
		super(aModel);
	}

	/**
	 * Public parameters follow the wrapped PDF model.
	 */
	@Override
	public boolean getAllowPublicParameters()
	{
		return GetGRSModel().getAllowPublicParameters();
	}

	/**
	 * The imposition decides the pages and the tiles, so the PDF model's own page list and tiling
	 * are cleared after every update.
	 */
	@Override
	public void update()
	{
		super.update();

		PDFXOut_TOptionsModel tPDF = (PDFXOut_TOptionsModel) GetGRSModel();
		tPDF.setOption("Tiling", Boolean.FALSE);
		tPDF.setOption("pagelist", BG_TAnyNull.sInstance);
	}
}
