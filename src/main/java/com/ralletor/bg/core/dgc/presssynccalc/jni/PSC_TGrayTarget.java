/*
 * Describes a grey target: its grey inks, a name (a file name or a display name), measurement
 * condition, printing standard and paper type, plus a kind held as two enums. Each setter for one
 * enum also sets the other, keeping them in step, although GRACOL_G7 folds into LINEAR and cannot
 * be recovered from the public side. Display text, equality and hashing all derive from toString.
 * That text depends only on the public kind, and for the profile and preset kinds on the name as
 * well.
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

import com.ralletor.bg.core.server.Localization.Loc;

public class PSC_TGrayTarget {
	public static String kGreyTarget_UserDefined = "User Defined";
	public static String kGreyTarget_Linear = "Paper Relative";
	public static String kGreyTarget_GRACol = "GRACol G7(built-in)";
	public static String kGreyTarget_FromTargetProfile = "From Desired Condition";
	
	
	private PSC_TInk[] mGreyInks;
	private String mGreyTargetFileName;
	private PSC_TGrayTarget.Type mType;
	private PSC_TGrayTarget.TypePublic mPublicType;
	private String mMeasurementCondition;
	private String mPrintingStandard;
	private String mPaperType;

	/**
	 * Kind and name pass through the setters, which derive the paired enum and turn a null name
	 * into the empty string.
	 */
	public PSC_TGrayTarget(PSC_TInk[] greyInks, Type type, String name,
			String measurementCondition, String printingStandard,
			String paperType) {

		mGreyInks = greyInks;
		setType(type);
		setName(name);
		mMeasurementCondition = measurementCondition;
		mPrintingStandard = printingStandard;
		mPaperType = paperType;
	}

	public PSC_TGrayTarget(PSC_TInk[] greyInks, TypePublic type, String name,
			String measurementCondition, String printingStandard,
			String paperType) {

		mGreyInks = greyInks;
		setPublicType(type);
		setName(name);
		mMeasurementCondition = measurementCondition;
		mPrintingStandard = printingStandard;
		mPaperType = paperType;
	}

	/**
	 * Stores the file name directly, so a null name stays null here, and the descriptive fields
	 * start null.
	 */
	public PSC_TGrayTarget(TypePublic type, String greyTargetFileName) {
		setPublicType(type);
		mGreyTargetFileName = greyTargetFileName;

		mGreyInks = null;
		mMeasurementCondition = null;
		mPrintingStandard = null;
		mPaperType = null;		
	}

	public enum Type {
		USER,
		LINEAR,
		GRACOL_G7,
		FROM_TARGETPROFILE,
		FROM_PRESET
	};

	public enum TypePublic {
		USER,
		LINEAR,
		FROM_TARGETPROFILE,
		FROM_PRESET
	};

	
	public PSC_TInk[] getGreyInks(){
		return mGreyInks;
	}
	
	public void setGreyInks(PSC_TInk[] greyInks){
		mGreyInks = greyInks;
	}
	
	public PSC_TGrayTarget.Type getType() {
		return mType;
	}
	
	public PSC_TGrayTarget.TypePublic getPublicType() {
		return mPublicType;
	}
	
	
	/**
	 * The public kind follows the internal one; GRACOL_G7 and LINEAR both become public LINEAR, so
	 * calling setPublicType(getPublicType()) turns a GRACOL_G7 target into LINEAR.
	 */
	public void setType(PSC_TGrayTarget.Type type) {
		mType = type;
		switch (type) {
			case LINEAR:
				mPublicType = TypePublic.LINEAR;
				break;
			case USER:
				mPublicType = TypePublic.USER;
				break;
			case GRACOL_G7:
				mPublicType = TypePublic.LINEAR;
				break;
			
			case FROM_TARGETPROFILE: 
				mPublicType = TypePublic.FROM_TARGETPROFILE; 
				break;
			case FROM_PRESET: 
				mPublicType = TypePublic.FROM_PRESET; 
				break;
				
			default:
				mPublicType = TypePublic.LINEAR;	// should never happen
				break;
		}
	}
	
	/**
	 * Never yields GRACOL_G7; that kind comes only from setType or the Type constructor.
	 */
	public void setPublicType(PSC_TGrayTarget.TypePublic type) {
		mPublicType = type;
		switch (type) {
			case LINEAR:
				mType = Type.LINEAR;
				break;
			case USER:
				mType = Type.USER;
				break;
			case FROM_TARGETPROFILE:  
				mType = Type.FROM_TARGETPROFILE; 
				break;
			case FROM_PRESET:  
				mType = Type.FROM_PRESET; 
				break;
				
			default:
				mType = Type.LINEAR;	// should never happen
				break;
		}
	}	
	
	
	public String getName(){
		return mGreyTargetFileName;
	}
	
	public void setName(String name){
		if (name != null)
			mGreyTargetFileName = name;
		else
			mGreyTargetFileName = "";
	}

	public String getMeasurementCondition(){
		return mMeasurementCondition;
	}
	
	public void setMeasurementCondition(String measurementCondtion){
		 mMeasurementCondition = measurementCondtion;
	}

	public String getPrintingStandard(){
		return mPrintingStandard;
	}
	
	public void setPrintingStandard(String printingStandard){
		 mPrintingStandard = printingStandard;
	}
	
	public String getPaperType(){
		return mPaperType;
	}
	
	public void setPaperType(String paperType){
		 mPaperType = paperType;
	}
	
	public boolean isUserDefined() {
		return mPublicType == PSC_TGrayTarget.TypePublic.USER;
	}


	/**
	 * check if the info is user changeable
	 * only true for USER and LINEAR 
	 * @return true if changeable
	 */
	public boolean infoIsChangeable() {
		switch (mPublicType) {
		case LINEAR: return true; 
		case USER: return true; 
		case FROM_TARGETPROFILE: return false; 
		case FROM_PRESET: return false; 
		default: return false;
		}
	}

	/**
	 * LINEAR and USER show a fixed translated label whatever the name, while the profile and
	 * preset kinds show the name, which may be null.
	 */
	public String toString() {
		switch (mPublicType) {
			case LINEAR: return Loc.translate("dgceditor.label.setup.generalinfo.paperRelative");
			case USER: return Loc.translate("dgceditor.label.setup.generalinfo.userDefined");
			case FROM_TARGETPROFILE: return getName();
			case FROM_PRESET: return getName();
			default: return "<invalid>";
		}
	}


	/**
	 * Equality is by display string, so any two LINEAR targets are equal whatever their inks, and
	 * a preset and a profile target with one name also match.
	 */
	public boolean equals(Object o) {
		if (o == null) 
			return false;
		return this.toString().equals(o.toString());
	}		

	/**
	 * Uses the same display string as equals so the two agree; a null string hashes to 0.
	 */
	public int hashCode() {
		String s = toString();
		return s == null ? 0 : s.hashCode();
	}

};
