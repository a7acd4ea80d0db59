/*
 * Snapshot of a PS_TDataFile's name, type name and type id, read once at construction. toString
 * renders it as "name (type)".
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

import com.ralletor.bg.core.dgc.editor.PS_TDataFile;

public class PSC_MeasuredDataElement 
{
	/**
	 * getFileTypeIDInt returns positions in this list, so reordering the constants changes those
	 * numbers. kMeasuredDataType_None is 0.
	 */
	public enum PS_AutoMeasuredDataTypes {kMeasuredDataType_None, kMeasuredDataType_Auto, kMeasuredDataType_CGATS, kMeasuredDataType_EskoProfile, kMeasuredDataType_ICCProfile, kMeasuredDataType_CHARProfile};

	
	private String mFileName;
	private String mTypeName;
	private PS_AutoMeasuredDataTypes mTypeID;

	
	public PSC_MeasuredDataElement(PS_TDataFile theFile)
	{
		super();
		
		mFileName = theFile.getDataFileName();
		mTypeName = theFile.getDataFileTypeName();
		mTypeID = theFile.getDataFileType();
	}
	
	
	@Override
	public String toString()
	{
		return (mFileName + " (" + mTypeName + ")");
	}
	
	
	public String getFileName()
	{
		return (mFileName);
	}

	public String getFileTypeName()
	{
		return (mTypeName);
	}
	
	public PS_AutoMeasuredDataTypes getFileTypeID()
	{
		return (mTypeID);
	}
	
	public int getFileTypeIDInt()
	{
		// Throws NullPointerException if the file reported a null type.
		return (mTypeID.ordinal());
	}
}
