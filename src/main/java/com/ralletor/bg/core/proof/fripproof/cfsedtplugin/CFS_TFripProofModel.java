/*
 * Adds an empty "ProoferDevice" branch to the default configuration tree built by the parent
 * model, in both the overload with the beta flag and the one without it.
 */
package com.ralletor.bg.core.proof.fripproof.cfsedtplugin;

import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripModel;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

public class CFS_TFripProofModel extends CFS_TFripModel implements BG_IFreeable {
	public void BGFree() {
		super.BGFree();
	}

	public BG_TTree BuildDefTree(String devClass, String plugIn, boolean beta) {
		BG_TTree dftTree = super.BuildDefTree(devClass, plugIn, beta);
		// The branch is added after the parent has built its tree, so it sits alongside the
		// inherited defaults instead of replacing them.
		dftTree.Add("ProoferDevice", new BG_TTree(""));
		return dftTree;
	}

	public BG_TTree BuildDefTree(String devClass, String plugIn) {
		BG_TTree dftTree = super.BuildDefTree(devClass, plugIn);
		dftTree.Add("ProoferDevice", new BG_TTree(""));
		return dftTree;
	}
}
