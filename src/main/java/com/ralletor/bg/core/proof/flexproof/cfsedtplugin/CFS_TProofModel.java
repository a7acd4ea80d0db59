/*
 * Supplies the image-downloader's settings layout: BuildDefTree creates a fresh tree with
 * DownLoader, MergeParameters and queue entries, and SetDeviceName rewrites the name-dependent
 * values inside an existing tree.
 */
package com.ralletor.bg.core.proof.flexproof.cfsedtplugin;

import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripModel;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TLink;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDBG;

public class CFS_TProofModel extends CFS_TFripModel
{

	private final String sBlankStr = "";

	public CFS_TProofModel() {
		super();
	}

	// build the default tree
	@Override
	public BG_TTree BuildDefTree(String type, String plugIn) {
		// Each call builds a new tree; the Config link starts with a blank name and the proof node
		// fields and Queue start blank until SetDeviceName and the panel fill them.
		CFS_TDBG.Type(3, "CFS_TFripModel.BuildDefTree");
		BG_TTree aTree = new BG_TTree(6);

		BG_TTree anProofNode = new BG_TTree(4);
		anProofNode.Add("ProofNodeName", new BG_TTree(sBlankStr));
		anProofNode.Add("ProofConfigPath", new BG_TTree(sBlankStr));
		anProofNode.Add("Type", new BG_TTree(sBlankStr));

		BG_TTree aDownLoader = new BG_TTree(2);
		aDownLoader.Add("Config", new BG_TTree(new CFS_TLink(2, plugIn,
				sBlankStr)));
		aDownLoader.Add("ProofNode", anProofNode);


		BG_TTree aMergeParameters = new BG_TTree(4);
		aMergeParameters
				.Add("Algorithm", new BG_TTree("com.ralletor.bg.core.server.merger.MRG_TMDBMergeAlgorithme"));
		aMergeParameters.Add("Gap", new BG_TTree(new BG_TUInt32(50000L)));
		aMergeParameters.Add("Margin", new BG_TTree(new BG_TUInt32(50000L)));
		aMergeParameters.Add("MinFill", new BG_TTree(new BG_TUInt32(55L)));

		
		aTree.Add("Class", new BG_TTree(type));
		aTree.Add("DownLoader", aDownLoader);
		aTree.Add("MergeParameters", aMergeParameters);
		aTree.Add("QueueJobLimit", new BG_TTree(new BG_TUInt32((long)2)));
		aTree.Add("Queue", new BG_TTree(sBlankStr));
		

		return aTree;
	}

	@Override
	public void SetDeviceName(String iName, String iPlugIn, BG_TTree iTree)
	{
		CFS_TDBG.Type(3, "CFS_TFripModel.SetDeviceName");

		// Expects DownLoader/Config and Queue children as BuildDefTree makes them; the Config link
		// is replaced and Queue becomes the name plus "Queue", so "Press1" gives "Press1Queue".
		CFS_TLink link = new CFS_TLink(2, iPlugIn, iName);
		BG_TTree aTree = iTree.GetChild( "DownLoader/Config", 47);
		aTree.SetData(link);

		BG_TTree aTmpTree = iTree.GetChild("Queue", 47);
		aTmpTree.SetData(iName+"Queue");
	}
	
	@Override
	public void BGFree() {
		super.BGFree();
	}
	
}
