package com.ralletor.bg.core.server.elm.job;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Date;
import java.util.Objects;

/**
 * Class to store job description for barcode packaging.
 *
 */
public final class J_TBarcodeWrapper implements Cloneable, Serializable, BG_IPackable, BG_IHumanReadable {

	/**
	 * One bit per field in iDirtyFlags; each setter ORs in its bit, and the whole mask travels
	 * with the object when packed or written.
	 */
	private static final long serialVersionUID = -7860982560361419908L;
	// string forms of attributes to be packaged
	private String iType;
	private String iSubType;
	private String iCode;
	private String iCompositeCode;
	private String iErrorCorrection;
	// end of strings
	private double iResolution;
	private double iBarWidthReduction;
	private double iDeviceCompensation;
	private double iNarrowBar;
	private double iMagnification;
	private double iRatio;

	// 1: Type
	// 2: SymbolType
	// 3: Code
	// 4: CompositeCode
	// 5: ErrorCorrection
	// 6: Resolution
	// 7: BarWidthReduction
	// 8: DeviceCompensation
	// 9: NarrowBar
	// A: Magnification
	// B: Ratio
	private int iDirtyFlags = 0;
	private static final Short sVersion1 = (short) 1;

	private static final int sFType = 0x1;
	private static final int sFSubType = 0x2;
	private static final int sFCode = 0x4;
	private static final int sFCompositeCode = 0x8;
	private static final int sFErrorCorrection = 0x10;
	private static final int sFResolution = 0x20;
	private static final int sFBarWidthReduction = 0x40;
	private static final int sFDeviceCompensation = 0x80;
	private static final int sFNarrowBar = 0x100;
	private static final int sFMagnification = 0x200;
	private static final int sFRatio = 0x400;

	/**
	 * @see Object#equals(Object)
	 *
	 * @return true if obj is J_TBarcodeWrapper and has the same content. false
	 *         otherwise.
	 */
	@Override
	public boolean equals(Object obj) {
		// Content equality over all eleven fields; iDirtyFlags is ignored, so a copy that differs
		// only in modification state compares equal.
		boolean result = true;
		if (obj != null && obj instanceof J_TBarcodeWrapper) {
			J_TBarcodeWrapper that = (J_TBarcodeWrapper) obj;
			// Objects.equals treats two null strings as equal.
			if (!Objects.equals(iType, that.getType())) {
				return false;
			}
			if (!Objects.equals(iSubType, that.getSubType())) {
				return false;
			}
			if (!Objects.equals(iCode, that.getCode())) {
				return false;
			}
			
			if (!Objects.equals(iCompositeCode, that.getCompositeCode())) {
				return false;
			}
			
			if (!Objects.equals(iErrorCorrection, that.getErrorCorrection())) {
				return false;
			}

			// Double.compare makes NaN equal to NaN, and it tells 0.0 apart from -0.0, unlike ==.
			if (Double.compare(iResolution, that.getResolution()) != 0) {
				return false;
			}

			if (Double.compare(iBarWidthReduction, that.getBarWidthReduction()) != 0) {
				return false;
			}
			
			if (Double.compare(iDeviceCompensation, that.getDeviceCompensation()) != 0) {
				return false;
			}
			if (Double.compare(iNarrowBar, that.getNarrowBar()) != 0) {
				return false;
			}
			if (Double.compare(iMagnification, that.getMagnification()) != 0) {
				return false;
			}
			if (Double.compare(iRatio, that.getRatio()) != 0) {
				return false;
			}
		} else {
			return false;
		}
		return result;

	}

	/**
	 * @see Object#clone()
	 */
	@Override
	public Object clone() {
		// Shallow copy that includes iDirtyFlags; the String fields are immutable, so sharing them
		// is harmless.
		Object result = null;
		try {
			// Cannot throw here because the class implements Cloneable.
			result = super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return iType;
	}

	/**
	 * @return the subType
	 */
	public String getSubType() {
		return iSubType;
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return iCode;
	}

	/**
	 * @return the compositeCode
	 */
	public String getCompositeCode() {
		return iCompositeCode;
	}

	/**
	 * @return the errorCorrection
	 */
	public String getErrorCorrection() {
		return iErrorCorrection;
	}

	/**
	 * @return the resolution
	 */
	public double getResolution() {
		return iResolution;
	}

	/**
	 * @return the barWidthReduction
	 */
	public double getBarWidthReduction() {
		return iBarWidthReduction;
	}

	/**
	 * @return the deviceCompensation
	 */
	public double getDeviceCompensation() {

		return iDeviceCompensation;
	}

	/**
	 * @return the narrowBar
	 */
	public double getNarrowBar() {
		return iNarrowBar;
	}

	/**
	 * @return the magnification
	 */
	public double getMagnification() {
		return iMagnification;
	}

	/**
	 * @return the ratio
	 */
	public double getRatio() {
		return iRatio;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		iType = type;
		// The bit is set even when the new value equals the old one.
		iDirtyFlags = iDirtyFlags | sFType;
	}

	/**
	 * @param subType the subType to set
	 */
	public void setSubType(String subType) {
		iSubType = subType;
		iDirtyFlags = iDirtyFlags | sFSubType;
	}

	/**
	 * @param code the code to set
	 */
	public void setCode(String code) {
		iCode = code;
		iDirtyFlags = iDirtyFlags | sFCode;
	}

	/**
	 * @param compositeCode the compositeCode to set
	 */
	public void setCompositeCode(String compositeCode) {
		iCompositeCode = compositeCode;
		iDirtyFlags = iDirtyFlags | sFCompositeCode;
	}

	/**
	 * @param errorCorrection the errorCorrection to set
	 */
	public void setErrorCorrection(String errorCorrection) {
		iErrorCorrection = errorCorrection;
		iDirtyFlags = iDirtyFlags | sFErrorCorrection;
	}

	/**
	 * @param resolution the resolution to set
	 */
	public void setResolution(double resolution) {
		iResolution = resolution;
		iDirtyFlags = iDirtyFlags | sFResolution;
	}

	/**
	 * @param barWidthReduction the barWidthReduction to set
	 */
	public void setBarWidthReduction(double barWidthReduction) {
		iBarWidthReduction = barWidthReduction;
		iDirtyFlags = iDirtyFlags | sFBarWidthReduction;
	}

	/**
	 * @param deviceCompensation the deviceCompensation to set
	 */
	public void setDeviceCompensation(double deviceCompensation) {
		iDeviceCompensation = deviceCompensation;
		iDirtyFlags = iDirtyFlags | sFDeviceCompensation;
	}

	/**
	 * @param narrowBar the narrowBar to set
	 */
	public void setNarrowBar(double narrowBar) {
		iNarrowBar = narrowBar;
		iDirtyFlags = iDirtyFlags | sFNarrowBar;
	}

	/**
	 * @param magnification the magnification to set
	 */
	public void setMagnification(final double magnification) {
		iMagnification = magnification;
		iDirtyFlags = iDirtyFlags | sFMagnification;
	}

	/**
	 * @param ratio the ratio to set
	 */
	public void setRatio(double ratio) {
		iRatio = ratio;
		iDirtyFlags = iDirtyFlags | sFRatio;
	}

	/**
	 * @param flag
	 * @return true if <code>this</code> was modified
	 */
	private boolean IsDirty(int flag) {
		// True when any bit of flag is set, so a combined mask asks "any of these".
		return (iDirtyFlags & flag) != 0;
	}

	/**
	 * Clears the dirty flags
	 */
	void ClearDirtyFlags() {
		iDirtyFlags = 0;
	}

	@Override
	public final void BG_Pack(BG_IOutputStream aOutputStream) throws IOException {
		// The field order here must match BG_UnPack exactly: version, flags, five strings, then
		// six doubles.
		aOutputStream.WriteObject(sVersion1);
		aOutputStream.PushBG_TInt32(iDirtyFlags);
		aOutputStream.WriteObject(iType);
		aOutputStream.WriteObject(iSubType);
		aOutputStream.WriteObject(iCode);
		aOutputStream.WriteObject(iCompositeCode);
		aOutputStream.WriteObject(iErrorCorrection);

		aOutputStream.PushBG_TDouble(iResolution);
		aOutputStream.PushBG_TDouble(iBarWidthReduction);
		aOutputStream.PushBG_TDouble(iDeviceCompensation);
		aOutputStream.PushBG_TDouble(iNarrowBar);
		aOutputStream.PushBG_TDouble(iMagnification);
		aOutputStream.PushBG_TDouble(iRatio);

	}

	@Override
	public final void BG_UnPack(BG_IInputStream aInputStream) throws IOException {
		// Read through Number so any numeric version object is accepted.
		Short version = ((Number) aInputStream.ReadObject()).shortValue();
		iDirtyFlags = aInputStream.PullBG_TInt32();
		// A null written by BG_Pack comes back as null, because casting null succeeds.
		iType = (String) aInputStream.ReadObject();
		iSubType = (String) aInputStream.ReadObject();
		iCode = (String) aInputStream.ReadObject();
		iCompositeCode = (String) aInputStream.ReadObject();
		iErrorCorrection = (String) aInputStream.ReadObject();

		iResolution = aInputStream.PullBG_TDouble();
		iBarWidthReduction = aInputStream.PullBG_TDouble();
		iDeviceCompensation = aInputStream.PullBG_TDouble();
		iNarrowBar = aInputStream.PullBG_TDouble();
		iMagnification = aInputStream.PullBG_TDouble();
		iRatio = aInputStream.PullBG_TDouble();

	}

	@Override
	public void BG_WriteTo(PrintWriter aWriter) throws IOException {
		// Same sequence as BG_Pack, with primitives boxed for the human-readable stream.
		final BG_THumanReadableOutputStream rhrok = new BG_THumanReadableOutputStream(aWriter);
		rhrok.WriteObject(sVersion1);
		rhrok.WriteObject(Integer.valueOf(iDirtyFlags));
		rhrok.WriteObject(iType);
		rhrok.WriteObject(iSubType);
		rhrok.WriteObject(iCode);
		rhrok.WriteObject(iCompositeCode);
		rhrok.WriteObject(iErrorCorrection);
		rhrok.WriteObject(Double.valueOf(iResolution));
		rhrok.WriteObject(Double.valueOf(iBarWidthReduction));
		rhrok.WriteObject(Double.valueOf(iDeviceCompensation));
		rhrok.WriteObject(Double.valueOf(iNarrowBar));
		rhrok.WriteObject(Double.valueOf(iMagnification));
		rhrok.WriteObject(Double.valueOf(iRatio));

	}

	@Override
	public void BG_ReadFrom(StreamTokenizer aTokenizer) throws IOException, BG_EHRSyntaxError {
		final BG_THumanReadableInputStream rhrik = new BG_THumanReadableInputStream(aTokenizer);
		// Consumes the version token so the reads that follow stay aligned.
		Object obj = rhrik.ReadObject();
		iDirtyFlags = ((Number) rhrik.ReadObject()).intValue();
		iType = (String) rhrik.ReadObject();
		iSubType = (String) rhrik.ReadObject();
		iCode = (String) rhrik.ReadObject();
		iCompositeCode = (String) rhrik.ReadObject();
		iErrorCorrection = (String) rhrik.ReadObject();

		// Each token is always consumed; a token that is not a Double leaves the field at its
		// previous value.
		obj = rhrik.ReadObject();
		if(obj instanceof Double s) {
			iResolution = s; 
		}
		obj = rhrik.ReadObject();
		if(obj instanceof Double s) {
			iBarWidthReduction = s;
		}
		obj = rhrik.ReadObject();
		if(obj instanceof Double s) {
			iDeviceCompensation = s;	
		}
		obj = rhrik.ReadObject();
		if(obj instanceof Double s) {
			iNarrowBar = s;	
		}
		obj = rhrik.ReadObject();
		if(obj instanceof Double s) {
			iMagnification = s;
		}
		obj = rhrik.ReadObject();
		if(obj instanceof Double s) {
			iRatio = s; 	
		}

	}

	/**
	 * Converts <b>TBarcodeWrapper</b> to <b>eBarcode JobParameter</b>.
	 *
	 * @return generated task parameter
	 */
	public J_TJobParamWrapper convert2JobParameter() {

		// Each call stamps a fresh creation time, so two conversions of the same object are not
		// identical.
		J_TJobParamWrapper result = new J_TJobParamWrapper();
	    result.setName("BarCode");
		result.setType("S");
		result.setTaskName("packedge");
		result.setCreated(new Date());
		result.setValue(XMLStringValueOf());

        return result;
	}

	/**
	 * Converts BarcodeWrapper to XML string representation.
	 *
	 * @return XML string
	 */
	private String XMLStringValueOf() {
		// Null strings and zero doubles are left out, so an untouched wrapper yields just the
		// declaration and an empty BarcodeParam element.
		final StringBuilder sb = new StringBuilder(256);
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n");
		sb.append("<eg:BarcodeParam ");
		sb.append("xmlns:egBarc=\"http://ns.esko-graphics.com/barcode/1.0\" ");
		// No trailing space is needed because insertProp puts a space before each attribute.
		sb.append("xmlns:eg=\"http://www.esko-graphics.com/EGschema1_0\"");
		insertProp(sb, "Type", getType());
		// The XML names differ from the field names: subType is written as SymbolType and
		// compositeCode as Code2.
		insertProp(sb, "SymbolType", getSubType());
		insertProp(sb, "Code", getCode());
		insertProp(sb, "Code2", getCompositeCode());
		insertProp(sb, "ErrorCorrection", getErrorCorrection());
		insertProp(sb, "Resolution", getResolution());
		insertProp(sb, "BarWidthReduction", getBarWidthReduction());
		insertProp(sb, "DeviceCompensation", getDeviceCompensation());
		insertProp(sb, "Magnification", getMagnification());
		insertProp(sb, "Narrow", getNarrowBar());
		insertProp(sb, "Ratio", getRatio());
		sb.append("/>");
		return sb.toString();
	}

	/**
	 * Appends the attribute <code>key</code> with the given value; skipped when
	 * the value is null.
	 */
	private static void insertProp(final StringBuilder sb, final String key, final String value) {
		if (value != null) {
			sb.append(" egBarc:").append(key).append("=\"").append(escapeXml(value)).append("\"");
		}
	}

	/**
	 * Appends the attribute <code>key</code> with the given value formatted to
	 * four decimals; skipped when the value is 0.
	 */
	private static void insertProp(final StringBuilder sb, final String key, final double value) {
		// 0.0 and -0.0 are both skipped, while NaN passes the test and is written.
		if (value != 0) {
			// Four fractional digits, so 0.33 becomes 0.3300. The decimal separator follows the
			// default locale.
			sb.append(" egBarc:").append(key).append("=\"").append(String.format("%1$.4f", value)).append("\"");
		}
	}

	/**
	 * Escapes the characters that are special inside an XML attribute value.
	 */
	private static String escapeXml(final String value) {
		// & must be replaced first; otherwise the & of each new entity would be escaped again. For
		// example, "a<b" becomes "a&lt;b", and "&lt;" becomes "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

}
