package com.ralletor.bg.core.expose.frip_dcs.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOptionsModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFripInfo;

import java.util.Hashtable;

/**
 * Options model of the FlexRip DCS expose task: the DCS output ("DCSType") with its previews;
 * keeps track of whether merging is supported by the device.
 */
public class FRPDCS_TExpOptionsModel extends FRPGen_TExpOptionsModel implements FRPDCS_IOptionsModel
{
	/** Names of the preview options */
	private static final String[] sPreviewOptions = {"CMYKPreview", "CMYKResolution", "RGBPreview", "RGBResolution"};

	/** True if merging is supported by the device. */
	private boolean iMerge = false;

	public FRPDCS_TExpOptionsModel()
	{
		super();
		setFireEvent("ResolutionUnit", true);
		TGFS_TDBG.Type(2, " FRPDCS_TExpOptionsModel: Construction done.");
	}

	/** Public parameters are supported. */
	public boolean getAllowPublicParameters()
	{
		return true;
	}

	/**
	 * Updates the model and reads whether the device merges.
	 */
	public void update()
	{
		TGFS_TDBG.Type(2, " FRPDCS_TExpOptionsModel: Update started.");
		super.update();
		try
		{
			// On failure the previous value is kept, false on a fresh model.
			iMerge = TGFS_TFripInfo.getInstance(getDevice()).getMerging();
		}
		catch (TGC_EFripInfoException e)
		{
			e.printStackTrace();
		}
		TGFS_TDBG.Type(2, " FRPDCS_TExpOptionsModel: Update done.");
	}

	/**
	 * The preview options are kept with the merge options of the ticket; options not set are left
	 * out of the table.
	 */
	public Hashtable getPreviewOptions()
	{
		Hashtable hash = new Hashtable();
		for (int i = 0; i < sPreviewOptions.length; i++)
		{
			Object value = getMergeOption(sPreviewOptions[i]);
			if (value != null)
				hash.put(sPreviewOptions[i], value);
		}
		return hash;
	}

	/**
	 * Checks that a plate size is given when the device merges.
	 */
	public boolean OKToLaunch() throws Exception
	{
		if (!super.OKToLaunch())
			return false;
		double[] plateSizes = getFilmSizesFromTicket();
		if (iMerge && (plateSizes[0] == 0 || plateSizes[1] == 0))
		{
			throw new Exception("PlateSize has no valid value.");
		}
		return true;
	}

	public boolean mergingEnabled()
	{
		return iMerge;
	}
}
