/*
 * Wraps one native packer, held as a long id from the JNI binding, together with the library
 * handle whose id goes with it on every call. A constructor creates the packer; Pack, Unpack and
 * the list methods run or query it; Dispose frees it.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurveJni_TPacker;

public class ICPro_TPackerHandle {
	protected ICPro_TCCurveLibraryHandle iLibHandle;
	/**
	 * Zero means no packer is held; Dispose resets it to zero, so a second call does nothing.
	 */
	protected long iPackerID = 0;
	
	
	public ICPro_TPackerHandle(ICPro_TCCurveLibraryHandle pLibHandle, String[] pInputResnames, String pOutputResname) {
		iLibHandle = pLibHandle;
		iPackerID = CCurveJni_TPacker.NewCCurvePacker(iLibHandle.GetLibraryID(), pInputResnames, pOutputResname);
	}
	
	
	/**
	 * A single input with an output directory, where the other constructor packs many inputs into
	 * one output file.
	 */
	public ICPro_TPackerHandle(ICPro_TCCurveLibraryHandle pLibHandle, String pInputResname, String pOutputResDir) {
		iLibHandle = pLibHandle;
		iPackerID = CCurveJni_TPacker.NewCCurvePacker(iLibHandle.GetLibraryID(), pInputResname, pOutputResDir);
	}
	
	
	public void Dispose()
	{
		//dispose of CCurve resource identified by iPackerID
		if (iPackerID != 0)
		{
			CCurveJni_TPacker.KillCCurvePacker(iLibHandle.GetLibraryID(), iPackerID);
			iPackerID = 0;
		}
	}

	
	public int Pack() {
		return CCurveJni_TPacker.Pack(iLibHandle.GetLibraryID(), iPackerID);
	}
	
	
	public int Unpack(int pIndex) {
		return CCurveJni_TPacker.Unpack(iLibHandle.GetLibraryID(), iPackerID, pIndex);
	}
	
	public String[] ListAllResourcesInPack() {
		return CCurveJni_TPacker.ListAllResourcesInPack(iLibHandle.GetLibraryID(), iPackerID);
	}

	public String[] ListMissingResources() {
		return CCurveJni_TPacker.ListMissingResources(iLibHandle.GetLibraryID(), iPackerID);
	}
	
	public String[] ListExistingResources() {
		return CCurveJni_TPacker.ListExistingResources(iLibHandle.GetLibraryID(), iPackerID);
	}
}
