package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TLocationWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Select provider listing the job locations of the job server's location pool (the locations
 * a job or product can be placed in).
 */
public class TGC_TJobLocationSelectProvider extends TGC_TAbstractSelectProviderAdapter {

	public TGC_TJobLocationSelectProvider(J_TProxy jobProxy) {
		super(new JobLocationDataProvider(jobProxy));
	}

	public String getMessage() {
		return Loc.translate("tgc.message.selectalocation");
	}

	public String[] getAttributeNames() {
		return new String[] { Loc.translate("tgc.header.location") };
	}

	/**
	 * Provides the location names of the job server's location pool. Any failure yields an empty
	 * list, so the combo shows no choices instead of failing.
	 */
	private static class JobLocationDataProvider extends TGC_TSmartCombo.TAbstractDataProvider {

		/** Number of locations asked per request */
		private static final int sPageSize = 500;

		private J_TProxy mJobProxy;

		private JobLocationDataProvider(J_TProxy jobProxy) {
			mJobProxy = jobProxy;
		}

		public Vector<?> getChoices(boolean pImmediate) {
			Vector<String> locations = new Vector<String>();
			if (mJobProxy == null) {
				return locations;
			}
			try {
				// The pool is read page by page; records are numbered from 1.
				List<J_TLocationWrapper> page = new ArrayList<J_TLocationWrapper>();
				int from = 1;
				int total;
				do {
					total = mJobProxy.listLocations(page, from, from + sPageSize - 1);
					for (J_TLocationWrapper location : page) {
						if (location.getLocation() != null && !locations.contains(location.getLocation())) {
							locations.add(location.getLocation());
						}
					}
					from += sPageSize;
				} while (!page.isEmpty() && from <= total);
			} catch (Exception e) {
				e.printStackTrace();
				locations.clear();
			}
			return locations;
		}
	}
}
