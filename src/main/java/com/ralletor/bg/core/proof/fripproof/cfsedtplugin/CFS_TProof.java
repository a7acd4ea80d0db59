/*
 * Represents proofer output devices as nodes of a configuration editor tree. The root node lists
 * and creates instances, and each child node edits one instance stored under "Devices/Instances/"
 * on the config server. Children are found by querying instances whose Class equals the proofer
 * class, and they are inserted in name order. The default tree is built once and cached, as is the
 * panel. Consolidate copies panel values into the instance tree and writes it to the server, and
 * it checks and records the queue only when no message comes back.
 */
package com.ralletor.bg.core.proof.fripproof.cfsedtplugin;

import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFrip;
import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_IPlugIn;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDBG;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TUtl;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.JPanel;

public class CFS_TProof extends CFS_TFrip implements BG_IFreeable {
	private final String sProofClass = "Proofer Output";
	private final String sProofPlugIn = "FRipProofPlugIn";

	private CFS_TFripProofPanel sPanel;
	private BG_TTree sDefTree;

	public CFS_TProof() {
		super(Loc.translate("cfsfrip.caption.Proofer_Outputs"), true);
		CFS_TDBG.TypeC(2, this, "Constructor () called");
		// The root flag gates the later steps: only the root may create children, and only
		// non-root nodes save in Consolidate.
		this.iIsRoot = true;
		this.iTree = null;
		this.iQinCF = null;
		this.sPanel = null;
		this.sDefTree = null;
		this.iModel = new CFS_TFripProofModel();
	}

	/**
	 * Used by CreateChild and UpdateChildren to build one node per instance; Recall runs only
	 * after every field, including the model, is assigned.
	 */
	CFS_TProof(String instName) {
		super(instName, false);
		CFS_TDBG.TypeC(2, this, "Constructor (" + instName + ") called");
		this.iIsRoot = false;
		this.iTree = null;
		this.iQinCF = null;
		this.sPanel = null;
		this.sDefTree = null;
		this.iModel = new CFS_TFripProofModel();
		Recall();
	}

	public void BGFree() {
		super.BGFree();
	}

	public String GetDeviceClass() {
		return this.sProofClass;
	}

	public String GetConfigPlugIn() {
		return this.sProofPlugIn;
	}

	public BG_TTree GetDefTree() {
		// The tree is built lazily on first use and then reused, so CreateChild writes the same
		// default tree to each new instance.
		if (this.sDefTree == null)
			this.sDefTree = BuildDefTree();
		return this.sDefTree;
	}

	public JPanel GetConfigPanel() {
		// Both branches return the same panel once GetDefPanel has created and stored it.
		return (this.sPanel == null) ? (JPanel) GetDefPanel()
				: (JPanel) this.sPanel;
	}

	public BG_TTree BuildDefTree() {
		BG_TTree tree, dftTree;
		tree = new BG_TTree(5);
		dftTree = this.iModel.BuildDefTree(
				GetDeviceClass(), GetConfigPlugIn());
		// overwrite algorithm
		dftTree.GetChild("MergeParameters/Algorithm", 47)
				.SetData(
						"com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm");
		// change some default values
		dftTree.GetChild("MergeParameters/Margin", 47).SetData(
				new BG_TUInt32(0L));
		dftTree.GetChild("MergeParameters/Gap", 47).SetData(new BG_TUInt32(0L));
		return dftTree;
	}

	public CFS_TFripPanel GetDefPanel() {
		if (this.sPanel == null)
			this.sPanel = new CFS_TFripProofPanel(CFS_TUtl
					.CreateDefaultInfoPanel((String) this.getUserObject()),
					(CFS_TFripProofModel) this.iModel);
		return (CFS_TFripPanel) this.sPanel;
	}

	public CFS_IPlugIn CreateChild() throws Exception {
		CFS_TDBG.TypeC(2, this, "CreateChild");
		if (!this.iIsRoot)
			return null;
		CFS_TProxy server = Finder.getConfigServer();
		// Using the current child count as the index appends the new node after the existing ones.
		int idx = getChildCount();

		String newName = iModel.CalcNameForNew(server,
				sProofClass, null);

		CFS_TProof child = new CFS_TProof(newName);
		insert(child, idx);

		String path = "Devices/Instances/" + (String) child.getUserObject();
		this.iModel.SetDeviceName((String) child.getUserObject(),
				GetConfigPlugIn(), GetDefTree());
		// The branch is created before the default tree is written at the same path.
		server.BranchAt(path);
		server.SetAt(path, GetDefTree());
		return child;
	}

	public void UpdateChildren() {
		CFS_TDBG.TypeC(2, this, "UpdateChildren");
		// Every child is cleared and rebuilt from the server, so instances that have gone away
		// drop out of the tree.
		removeAllChildren();
		CFS_TProxy server = Finder.getConfigServer();
		String[] list = CFS_TUtl.Query1(server, "Devices/Instances/", "Class",
				sProofClass);
		// sort the instance names
		TreeSet<String> set = new TreeSet<String>();
		// The TreeSet sorts the names and drops duplicates. For example, the query result {b, a,
		// b} becomes the nodes a and b.
		for (int i = 0; i < list.length; i++)
			set.add(list[i]);

		Iterator<String> iter = set.iterator();
		int offset = 0;
		while (iter.hasNext()) {
			insert(new CFS_TProof(iter.next()), offset++);
		}
	}

	public String Consolidate() throws Exception {
		CFS_TDBG.TypeC(2, (Object) this, "Consolidate");
		String msg = null;

		if (this.iIsRoot) {
			// The root holds no instance of its own, so it has nothing to save and returns null.
			return msg;
		}
		try {
			CFS_TProxy server = Finder.getConfigServer();
			String instName = (String) this.getUserObject();
			String path = "Devices/Instances/" + instName;
			// The instance tree is loaded only on first use, and FetchTree may also change iQinCF,
			// which the debug line records.
			if (this.iTree == null) {
				String p = this.iQinCF;
				FetchTree(instName, server);
				CFS_TDBG.TypeC(2, (Object) this,
						"Consolidate:set iQinCF from " + p + " to "
								+ this.iQinCF);
			}
			msg = ((CFS_TFripProofPanel) GetDefPanel()).GUI2Tree(this.iTree);
			// The tree is written even when the panel returns a message.
			server.SetAt(path, this.iTree);
			// The queue is checked only when the panel reported nothing, and the old queue name is
			// passed along with the new one and its limit.
			if (msg == null) {
				String old = this.iQinCF;
				String q = (String) iTree.GetChild("Queue", 47).GetData();
				BG_TUInt32 limit = (BG_TUInt32) iTree.GetChild("QueueJobLimit",
						47).GetData();
				iModel.CheckQueueForDevice(server, old,
						q, limit);
				// The new queue becomes the previous queue for the next Consolidate.
				this.iQinCF = q;
			}
			return msg;

		} catch (Exception e) {
			// The trace is printed and the same exception is thrown again, so the caller still
			// sees the failure.
			e.printStackTrace();
			throw e;
		}
	}
}
