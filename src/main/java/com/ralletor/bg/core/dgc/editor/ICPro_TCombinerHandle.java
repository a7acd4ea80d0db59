package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.ccurve.ccurvejni.CCurveJni_TCombiner;

/**
 * iLibHandle and iCurveResourceID come from the superclass. Each constructor must call super
 * before using iLibHandle.
 */
public class ICPro_TCombinerHandle extends ICPro_TGeneralCurveHandle
{
	public ICPro_TCombinerHandle(ICPro_TCCurveLibraryHandle libraryHandle, String[] resources)
	{
		super(libraryHandle);
		iCurveResourceID = CCurveJni_TCombiner.NewCCurveCombiner(iLibHandle.GetLibraryID(), resources);
	}

	public ICPro_TCombinerHandle(ICPro_TCCurveLibraryHandle libraryHandle, String[] resources, int[] weights)
	{
		super(libraryHandle);
		iCurveResourceID = CCurveJni_TCombiner.NewCCurveCombiner(iLibHandle.GetLibraryID(), resources, weights);
	}
	
	
	/**
	 * Creates a combiner object using an array of curves and their corresponding weights
	 * @param libraryHandle	The handle to the library
	 * @param handles	Array of handles to curves
	 * @param weights	The weight for each curve in the array
	 */
	public ICPro_TCombinerHandle(ICPro_TCCurveLibraryHandle libraryHandle, ICPro_TGeneralCurveHandle[] handles, int[] weights)
	{
		super(libraryHandle);
		// weights is expected to line up index by index with handles. Each handle's resource ID is
		// read once here, at construction.
		long[] resourceIDs = new long[handles.length];
		for (int idx = 0; idx < handles.length; ++idx)
		{
			resourceIDs[idx] = handles[idx].GetResourceID();
		}
		
		iCurveResourceID = CCurveJni_TCombiner.NewCCurveCombiner(iLibHandle.GetLibraryID(), resourceIDs, weights);
	}

	public int Add(String resource)
	{
		return CCurveJni_TCombiner.Add(iLibHandle.GetLibraryID(), iCurveResourceID, resource);
	}

	public int Add(String resource, int weight)
	{
		return CCurveJni_TCombiner.Add(iLibHandle.GetLibraryID(), iCurveResourceID, resource, weight);
	}
	
	public int Add(ICPro_TGeneralCurveHandle handle, int weight)
	{
		return CCurveJni_TCombiner.Add(iLibHandle.GetLibraryID(), iCurveResourceID, handle.GetResourceID(), weight);
	}

	/**
	 * A combiner keeps no annotation. The getter returns an empty string and the setter ignores
	 * its argument.
	 */
	@Override
	public String GetAnnotation() throws Exception {return "";}
	@Override
	public void SetAnnotation(String annotation) throws Exception {}
}
