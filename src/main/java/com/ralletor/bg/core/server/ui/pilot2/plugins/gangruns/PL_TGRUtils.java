package com.ralletor.bg.core.server.ui.pilot2.plugins.gangruns;

import com.ralletor.bg.core.server.Localization.Loc;
import com.dorviza.server.snd.clt.SD_TJob;

import java.util.Map;

/**
 * Texts shown for gang run jobs.
 */
public final class PL_TGRUtils {

	private PL_TGRUtils() {
	}

	/**
	 * The back side setting of a job: the "CreateBackSide" option in its contents (0 turn,
	 * 1 tumble, as the nesting options offer them), or null when the job names none.
	 */
	public static String getBackSideSetting(SD_TJob pJob) {
		Object contents;
		try {
			contents = pJob.getContentsAsObj();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if (!(contents instanceof Map))
			return null;
		Object verso = ((Map<?, ?>) contents).get("CreateBackSide");
		if (verso == null)
			return null;
		switch (Integer.parseInt(verso.toString())) {
			case 0:
				return Loc.translate("icut.Turn");
			case 1:
				return Loc.translate("icut.Tumble");
			default:
				return verso.toString();
		}
	}
}
