/*
 * After the base launch, and only when the impose-proof option is on, copies the paper size from
 * the proof model's config info into both models: PaperWidth/PaperHeight on the impose model and
 * DeviceHSize/DeviceVSize on the proof model. Roll-fed paper gets a height of 0.
 */
package com.ralletor.bg.print.proof.fripproof.panel;

import com.ralletor.bg.core.proof.fripproof.panel.FRPProof_TExpOptionsModel;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDeviceOutputOptionsModelIMP;

import java.util.Hashtable;

/**
 * FRPProof exp options model imp2grs
 */
class IFRPPROOF_TOptionsModel extends TGC_TDeviceOutputOptionsModelIMP {
	/**
	 * Key in the config info table whose value is compared with sRollFed to detect roll-fed paper.
	 */
	private static String sPaperFeed = "Paper Feed";

	private static String sRollFed = "Roll Fed";

	public IFRPPROOF_TOptionsModel() {
		super(new FRPProof_TExpOptionsModel(), false);
	}

	public boolean getAllowPublicParameters() {
		return true;
	}

	/**
	 * override this so that we can feed in generic print options to fripproof
	 */
	public void launch() {
		super.launch();

		if ((Boolean) getIMP2GRSModel().getImposeProofOption("ImposeProof")) {
			try {
				FRPProof_TExpOptionsModel model = (FRPProof_TExpOptionsModel) (Object) GetGRSModel();
				Hashtable infos = model.getInfoForConfig();

				if (infos != null) {
					BG_TUInt32 height = null;

					// roll fed paper has no fixed height
					if (sRollFed.equals(infos.get(sPaperFeed))) {
						height = new BG_TUInt32(0L);
					} else {
						height = (BG_TUInt32) infos.get("PaperHeight");
					}

					BG_TUInt32 width = (BG_TUInt32) infos.get("PaperWidth");

					// A missing width or height leaves the existing options untouched; each value
					// found is written to both models so they agree.
					if (width != null) {
						getIMP2GRSModel().setOption("PaperWidth", width);
						model.setOption("DeviceHSize", width);
					}

					if (height != null) {
						getIMP2GRSModel().setOption("PaperHeight", height);
						model.setOption("DeviceVSize", height);
					}
				}
			} catch (TGC_EFripInfoException e) {
				// The failure is only printed, so launch completes without the paper size being
				// copied.
				e.printStackTrace();
			}
		}
	}
}
