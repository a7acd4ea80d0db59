/*
 * Holds a measured data type and a file name, which are fixed at construction, and turns the type
 * into a label for display.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_MeasuredDataElement;
import com.ralletor.bg.core.server.Localization.Loc;

public class PS_TDataFile
{
	private PSC_MeasuredDataElement.PS_AutoMeasuredDataTypes mDataType;
	private String mDataFileName;

	public PS_TDataFile(PSC_MeasuredDataElement.PS_AutoMeasuredDataTypes pDataType, String pDataFileName) {
		mDataType = pDataType;
		mDataFileName = pDataFileName;
	}

	public PSC_MeasuredDataElement.PS_AutoMeasuredDataTypes getDataFileType() {
		return mDataType;
	}

	public String getDataFileTypeName() {
		String lDataTypeName = "";
		switch (mDataType) {
		case kMeasuredDataType_Auto:
			lDataTypeName = Loc.translate("dgceditor.measure.cgats_ProfileTypes.auto");
			break;

		case kMeasuredDataType_CGATS:
			lDataTypeName = Loc.translate("dgceditor.measure.cgats_ProfileTypes.cgats");
			break;

		case kMeasuredDataType_EskoProfile:
			lDataTypeName = Loc.translate("dgceditor.measure.cgats_ProfileTypes.esko");
			break;

		case kMeasuredDataType_ICCProfile:
			lDataTypeName = Loc.translate("dgceditor.measure.cgats_ProfileTypes.icc");
			break;

		case kMeasuredDataType_CHARProfile:
			lDataTypeName = Loc.translate("dgceditor.measure.cgats_ProfileTypes.char");
			break;

		case kMeasuredDataType_None:
			lDataTypeName = "<none>";
			break;

		default:
			break;
		}

		return lDataTypeName;
	}

	public String getDataFileName() {
		return mDataFileName;
	}
}
