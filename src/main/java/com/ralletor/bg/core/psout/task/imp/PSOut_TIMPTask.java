/*
 * Configures a PostScript output variant of the imposition-to-file task. Scale, rotation and media
 * size are read from the tickets that the parent class supplies, and the output ticket it prepares
 * is adjusted here before use.
 */
package com.ralletor.bg.core.psout.task.imp;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.print.impose.task.IMP2FileTask;

import java.util.Hashtable;

public class PSOut_TIMPTask extends IMP2FileTask {

	public static void main(String aArgs[]) {
		PSOut_TIMPTask.Initialize(PSOut_TIMPTask.class.getName(), aArgs);
	}

	public String outputType() {
		return "PS";
	}

	/**
	 * Horizontal and vertical scale both read the single scale entry of PSOptions, so they are
	 * always equal.
	 */
	public double getVScale() throws Exception {
		Hashtable psOptions = (Hashtable) getGRS2OutputTicket().Parameters().get("PSOptions");
		return ((Double) psOptions.get("scale")).doubleValue();
	}

	public double getHScale() throws Exception {
		Hashtable psOptions = (Hashtable) getGRS2OutputTicket().Parameters().get("PSOptions");
		return ((Double) psOptions.get("scale")).doubleValue();
	}

	/**
	 * A negative rotation is rejected; the exception message marks such a value as automatic
	 * rotation.
	 */
	public int getRotation() throws Exception {
		Hashtable psOptions = (Hashtable) getGRS2OutputTicket().Parameters().get("PSOptions");
		int rot = ((Integer) psOptions.get("rotation")).intValue();
		if (rot < 0) {
			throw new Exception("AUTO rotation is not allowed");
		}
		return rot;
	}

	public BG_TUInt32 getMediaWidth() throws Exception {
		BG_TUInt32 hsize = (BG_TUInt32) getIMP2GRSTicket().Parameters().get("DeviceHSize");
		return hsize;
	}

	public BG_TUInt32 getMediaHeight() throws Exception {
		BG_TUInt32 vsize = (BG_TUInt32) getIMP2GRSTicket().Parameters().get("DeviceVSize");
		return vsize;
	}

	/**
	 * For impose proofs, rotation is set to -1, alignment to 0 and imagetopaperedge to true;
	 * tiling and pagelist are reset to the null marker in every case.
	 */
	protected AT_TTicket prepareGRS2OutputTicket() throws Exception {
		AT_TTicket grs2Ticket = super.prepareGRS2OutputTicket();

		Hashtable psOptions = (Hashtable) grs2Ticket.Parameters().get("PSOptions");

		// override rotation
		if (isImposeProof()) {
			psOptions.put("rotation", new Integer(-1));
		}
		// override alignment
		if (isImposeProof()) {
			psOptions.put("alignment", new Integer(0));
		}
		// override imagetopaperedge
		if (isImposeProof()) {
			psOptions.put("imagetopaperedge", Boolean.TRUE);
		}
		// reset tiling
		psOptions.put("tiling", BG_TAnyNull.sInstance);
		// reset page list
		psOptions.put("pagelist", BG_TAnyNull.sInstance);
		return grs2Ticket;
	}

}
