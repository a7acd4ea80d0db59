/*
 * Decides whether two tickets are equivalent by comparing public parameters, output context
 * definitions, output name and directory, the notification list, and finally the full parameter
 * map. The first mismatch among the earlier checks returns false immediately without output. The
 * parameter pass prints every differing or missing key to standard output before returning.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Arrays;

/**
 * Module for comparing two tickets.
 */

class TGFS_TTicketComparator {

	public static boolean equals(AT_TTicket lhs, AT_TTicket rhs) {
		if (!fuzzyEquals(lhs.TicketInfo().get("PublicParameters"), rhs.TicketInfo().get("PublicParameters"))) {
			return false;
		}
		if (!Arrays.asList(lhs.GetOutputContextDefinitions()).equals(Arrays.asList(rhs.GetOutputContextDefinitions()))) {
			return false;
		}
		if (!fuzzyEquals(lhs.TaskInfo().get("OutputName_TE"), rhs.TaskInfo().get("OutputName_TE"))) {
			return false;
		}
		if (!fuzzyEquals(lhs.TaskInfo().get("OutputDir_TE"), rhs.TaskInfo().get("OutputDir_TE"))) {
			return false;
		}
		// A missing Notification list counts as equal to an empty one
		if (!fuzzyEqualsBG_TList((BG_TList<?>) lhs.TicketInfo().get("Notification"), (BG_TList<?>) rhs.TicketInfo().get("Notification"))) {
			return false;
		}
		// Both maps are walked in full so that every missing or changed key is printed; keys
		// present only in rhs are found by the second loop.
		boolean different = false;
		for (Object key : lhs.Parameters().keySet()) {
			if (!rhs.Parameters().containsKey(key)) {
				System.out.println("Key <" + key + "> is missing in new ticket");
				different = true;
			} else {
				if (!lhs.Parameters().get(key).equals(rhs.Parameters().get(key))) {
					System.out.println("Key <" + key + "> has new value. From <" + lhs.Parameters().get(key) + "> to <" + rhs.Parameters().get(key) + ">");
					different = true;
				}
			}
		}
		for (Object key : rhs.Parameters().keySet()) {
			if (!lhs.Parameters().containsKey(key)) {
				System.out.println("Key <" + key + "> is missing in old ticket");
				different = true;
			}
		}
		return !different;
	}

	/**
	 * Null matches null or any value equal to the empty string, so a missing entry and "" count as
	 * the same; otherwise equals decides.
	 */
	private static boolean fuzzyEquals(Object lhs, Object rhs) {
		if (lhs == null) {
			if (rhs == null) {
				return true;
			} else {
				return rhs.equals("");
			}
		} else if (rhs == null) {
			return lhs.equals("");
		} else {
			return lhs.equals(rhs);
		}
	}

	/**
	 * Two non-null lists match only if they have equal sizes and equal elements at each index, in
	 * order.
	 */
	private static boolean fuzzyEqualsBG_TList(BG_TList<?> lhs, BG_TList<?> rhs) {
		if (lhs == null) {
			if (rhs == null) {
				return true;
			} else {
				return rhs.isEmpty();
			}
		} else if (rhs == null) {
			return lhs.isEmpty();
		} else {
			if (lhs.size() != rhs.size()) {
				return false;
			}
			for (int i = 0; i < lhs.size(); i++) {
				if (!lhs.elementAt(i).equals(rhs.elementAt(i))) {
					return false;
				}
			}
			return true;
		}
	}

}
