/*
 * Holds an ordered, mutable list of validation warnings that callers can add, replace and remove,
 * and look up by index, by equality or by workflow node. getWarnings returns the backing list
 * itself, so changes made through it show up in the model.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.dorviza.wf.editor2.model.WFE_TWFNode;

import java.util.ArrayList;

public class TGFS_TSWFTValidateWarningsModel {

	private ArrayList<TGFS_TSWFTValidateWarning> iWarnings = new ArrayList<TGFS_TSWFTValidateWarning>();
	
	/** Constructor */
	public TGFS_TSWFTValidateWarningsModel() {
		
	}
	
	public void addWarning(final TGFS_TSWFTValidateWarning w) {
		iWarnings.add(w);
	}
	
	public void addWarnings(final ArrayList<TGFS_TSWFTValidateWarning> warnings) {
		iWarnings.addAll(warnings);
	}
	
	public void replaceWarning(final TGFS_TSWFTValidateWarning oldW, final TGFS_TSWFTValidateWarning newW) {
		// indexOf uses equals and gives -1 when oldW is absent, so set then throws
		// IndexOutOfBoundsException; only the first equal entry is replaced.
		iWarnings.set(iWarnings.indexOf(oldW), newW);
	}
	
	public void removeWarning(final TGFS_TSWFTValidateWarning w) {
		iWarnings.remove(w);
	}
	
	public TGFS_TSWFTValidateWarning getWarning(final int idx) {
		return iWarnings.get(idx);
	}
	
	// returns the warning within the model that equals the given warning (if any)
	public TGFS_TSWFTValidateWarning getCorrespondingWarning(final TGFS_TSWFTValidateWarning w) {
		TGFS_TSWFTValidateWarning foundW = null;
		for (TGFS_TSWFTValidateWarning currW : getWarnings()) {
			if (currW.equals(w)) {
				foundW = currW;
				break;
			}
		}
		
		return foundW;
	}
	
	public ArrayList<TGFS_TSWFTValidateWarning> getWarnings() {
		return iWarnings;
	}
	
	// return the warning for the given WFNode (if any)
	public TGFS_TSWFTValidateWarning getWarningForNode(final WFE_TWFNode n) {
		TGFS_TSWFTValidateWarning foundW = null;
		for (TGFS_TSWFTValidateWarning currW : getWarnings()) {
			// Compares nodes by reference, not equals; the first match wins and null comes back
			// when none matches.
			if (currW.getWFNode() == n) {
				foundW = currW;
				break;
			}
		}
		
		return foundW;
	}
}
