package com.dorviza.server.ordermaterial.clt;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Client proxy for the ordermaterial object
  */
public class OMAT_TOrderMaterialWrapper
  implements Cloneable, BG_IPackable, BG_IHumanReadable 
{
	////////////////////////////////////////////////////////////////////
	// BG_IPackable implementations
	////////////////////////////////////////////////////////////////////
	
  // initialize the version
  static private final Short sVersion1 = (short)0x01;
	
	
  /** Dirty flags, used to keep track of changes made to an object (since creation or last send to a manager).
	  * Bit pattern allows to keep track of value changes per property
	  */
	private static final int sID = 0x01;
	/**
	 * Each property owns one bit, so flags can be combined with OR and tested one by one. A new
	 * property needs the next free bit, 0x80.
	 */
	private static final int sName = 0x02;
	private static final int sThickness = 0x04;
	private static final int sWeight = 0x08;
	private static final int sCreated = 0x10;
	private static final int sModified = 0x20;
	private static final int sDescription = 0x40;

	/**
	 * Only the setters set bits, and only when the value really changes. BG_UnPack and BG_ReadFrom
	 * assign fields directly and leave the flags untouched.
	 */
	private int iDirtyFlags = 0; // no changes yet
	
  private String iID;
  private String iName;
  private double iThickness;
  private double iWeight;
  private Date iCreated;
  private Date iModified;
  private String iDescription;

  
	/**
	 * Updates this material with data from the passed material.
	 * 
	 * <p>Copies all properties, except 'created', because we assume the created date
	 * does not need to be changed. The dirty flags should tell us which properties were
	 * changed of the updated material anyway.</p>
	 * 
	 * @param aOMat material to copy the properties from
	 */
	public void update(OMAT_TOrderMaterialWrapper aOMat)
	{
		// assume the only allowed modifications are:
		this.setName(aOMat.getName());
		this.setThickness(aOMat.getThickness());
		this.setWeight(aOMat.getWeight());
		this.setDescription(aOMat.getDescription());
		// always set the modified flag when making changes
		// Note that to much dirty flags (in case the object was not modified) does not hurt.
		if (this.iDirtyFlags != 0) {
			// Any dirty bit counts here, including bits set before this call. So a wrapper that
			// was already dirty gets the current time even when aOMat matches it.
			this.setModified(new Date());
		}
		else {
			// Nothing changed, so take aOMat's date. This still sets the sModified bit if the two
			// dates differ.
			this.setModified(aOMat.getModified());
		}
	}

	/**
	 * @return the iID
	 */
	public String getID() {
		return iID;
	}

	/**
	 * @param aID the iID to set
	 */
	public void setID(String aID) {
		// This is the static null-safe helper below. Setting null over null leaves the flag clear.
		if (!equals(this.iID, aID)) {
			this.iID = aID;
			this.iDirtyFlags |= sID;
		}
	}

	/**
	 * @return the iName
	 */
	public String getName() {
		return iName;
	}

	/**
	 * @param aName the iName to set
	 */
	public void setName(String aName) {
		if (!equals(this.iName, aName)) {
			this.iName = aName;
			this.iDirtyFlags |= sName;
		}
	}

	/**
	 * @return the iDescription
	 */
	public String getDescription() {
		return iDescription;
	}

	/**
	 * @param aDescription the iDescription to set
	 */
	public void setDescription(String aDescription) {
		if (!equals(this.iDescription, aDescription)) {
			this.iDescription = aDescription;
			this.iDirtyFlags |= sDescription;
		}
	}

	/**
	 * @return the iThickness
	 */
	public double getThickness() {
		return iThickness;
	}

	/**
	 * @param aThickness the iThickness to set
	 */
	public void setThickness(double aThickness) {
		// The != test treats NaN as always changed and 0.0 and -0.0 as equal. equals(Object) uses
		// doubleToLongBits and behaves the opposite way in both cases.
		if (this.iThickness != aThickness) {
			this.iThickness = aThickness;
			this.iDirtyFlags |= sThickness;
		}
	}

	/**
	 * @return the iWeight
	 */
	public double getWeight() {
		return iWeight;
	}

	/**
	 * @param aWeight the iWeight to set
	 */
	public void setWeight(double aWeight) {
		if (this.iWeight != aWeight) {
			this.iWeight = aWeight;
			this.iDirtyFlags |= sWeight;
		}
	}

	/**
	 * @return the iCreated
	 */
	public Date getCreated() {
		return iCreated;
	}

	/**
	 * @param aCreated the iCreated to set
	 */
	public void setCreated(Date aCreated) {
		if (!equals(this.iCreated, aCreated)) {
			this.iCreated = aCreated;
			this.iDirtyFlags |= sCreated;
		}
	}

	/**
	 * @return the iModified
	 */
	public Date getModified() {
		return iModified;
	}

	/**
	 * @param aModified the iModified to set
	 */
	public void setModified(Date aModified) {
		if (!equals(this.iModified, aModified)) {
			this.iModified = aModified;
			this.iDirtyFlags |= sModified;
		}
	}


	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		OMAT_TOrderMaterialWrapper aClone = null;
	  try {
	 	  // super.clone copies every field, iDirtyFlags included, but only shallowly. Strings are
	 	  // immutable, so only the mutable Dates get their own copies.
	 	  aClone = (OMAT_TOrderMaterialWrapper) super.clone();
	  	// If there are any Date object instances used, be sure to clone those references too
	  	if (this.iCreated != null) {
	  		aClone.iCreated = (Date)this.iCreated.clone();
	  	}
	  	if (this.iModified != null) {
	  		aClone.iModified = (Date)this.iModified.clone();
	  	}
  	}
  	catch (CloneNotSupportedException e) {
  		// this shouldn't happen, since we are Cloneable
  	}
  	// This is null only if super.clone threw, which cannot happen while the class implements
  	// Cloneable.
  	return aClone;
	}
	
	public void clearDirtyFlags()
	{
		iDirtyFlags = 0;
	}
	
	/**
	 * Pass one bit constant. With a mask of several bits, the result is true if any of them is
	 * set.
	 */
	private boolean isDirty(int aPropertyName)
	{
		return (iDirtyFlags & aPropertyName) != 0;
	}
	
	public boolean isDirty()
	{
		// The > 0 test works because only bits 0x01 to 0x40 are ever set, so the value never turns
		// negative.
		return iDirtyFlags > 0;
	}
	
	public Map<String, Object> getDirtyValues()
	{
		// A clean wrapper yields an empty map. The thickness and weight values are boxed as
		// Double.
		Map<String, Object> aDirtyProperties = new HashMap<String, Object>();
		if (isDirty(sID)) 
			aDirtyProperties.put(OMAT_IIF.OrderMaterialCol.ID.toString(), this.iID);
		if (isDirty(sName)) 
			aDirtyProperties.put(OMAT_IIF.OrderMaterialCol.Name.toString(), this.iName);
		if (isDirty(sThickness)) 
			aDirtyProperties.put(OMAT_IIF.OrderMaterialCol.Thickness.toString(), this.iThickness);
		if (isDirty(sWeight)) 
			aDirtyProperties.put(OMAT_IIF.OrderMaterialCol.Weight.toString(), this.iWeight);
		if (isDirty(sCreated)) 
			aDirtyProperties.put(OMAT_IIF.OrderMaterialCol.Created.toString(), this.iCreated);
		if (isDirty(sModified)) 
			aDirtyProperties.put(OMAT_IIF.OrderMaterialCol.Modified.toString(), this.iModified);
		if (isDirty(sDescription)) 
			aDirtyProperties.put(OMAT_IIF.OrderMaterialCol.Description.toString(), this.iDescription);
		return aDirtyProperties;
	}

	/**
	 * Covers the same fields as equals and leaves out iDirtyFlags. Copies that differ only in
	 * dirty state hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((iCreated == null) ? 0 : iCreated.hashCode());
		result = prime * result
				+ ((iDescription == null) ? 0 : iDescription.hashCode());
		result = prime * result + ((iID == null) ? 0 : iID.hashCode());
		result = prime * result + ((iModified == null) ? 0 : iModified.hashCode());
		result = prime * result + ((iName == null) ? 0 : iName.hashCode());
		long temp;
		temp = Double.doubleToLongBits(iThickness);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(iWeight);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	/**
	 * Checks if the other object has exactly the same values for its properties.
	 * The dirty flags are not taken into consideration, because it could have
	 * different values for the dirty flags but still have equal properties.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true; 
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		OMAT_TOrderMaterialWrapper other = (OMAT_TOrderMaterialWrapper) obj;
		if (iCreated == null) {
			if (other.iCreated != null)
				return false;
		} else if (!iCreated.equals(other.iCreated))
			return false;
		if (iDescription == null) {
			if (other.iDescription != null)
				return false;
		} else if (!iDescription.equals(other.iDescription))
			return false;
		if (iID == null) {
			if (other.iID != null)
				return false;
		} else if (!iID.equals(other.iID))
			return false;
		if (iModified == null) {
			if (other.iModified != null)
				return false;
		} else if (!iModified.equals(other.iModified))
			return false;
		if (iName == null) {
			if (other.iName != null)
				return false;
		} else if (!iName.equals(other.iName))
			return false;
		if (Double.doubleToLongBits(iThickness) != Double.doubleToLongBits(other.iThickness))
			return false;
		if (Double.doubleToLongBits(iWeight) != Double.doubleToLongBits(other.iWeight))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return "OMAT_TOrderMaterialWrapper [iDirtyFlags=" + iDirtyFlags
				+ ", iID=" + iID + ", iName=" + iName + ", iThickness="
				+ iThickness + ", iWeight=" + iWeight + ", iCreated=" + iCreated
				+ ", iModified=" + iModified + ", iDescription=" + iDescription
				+ "]";
	}

	////////////////////////////////////////////////////////////////////
	// BG_IHumanReadable implementations
	////////////////////////////////////////////////////////////////////

	public void BG_WriteTo(PrintWriter aPW) throws IOException 
	{
		// The tags written here must match the keywords BG_ReadFrom accepts.
		BG_THumanReadableOutputStream aOS = new BG_THumanReadableOutputStream(aPW);
		String aIndentStr = aOS.IncrementIndent();
		aOS.WriteRawln("");
		aOS.WriteRaw(aIndentStr + "ID = "); aOS.WriteObject(iID); 
		aOS.WriteRaw(aIndentStr + "Name = "); aOS.WriteObject(iName); 
		aOS.WriteRaw(aIndentStr + "Description = "); aOS.WriteObject(iDescription); 
		aOS.WriteRaw(aIndentStr + "Thickness = "); aOS.WriteObject(Double.valueOf(iThickness)); 
		aOS.WriteRaw(aIndentStr + "Weight = "); aOS.WriteObject(Double.valueOf(iWeight)); 
		aOS.WriteRaw(aIndentStr + "Created = "); aOS.WriteObject(iCreated); 
		aOS.WriteRaw(aIndentStr + "Modified = "); aOS.WriteObject(iModified); 
		aOS.DecrementIndent();
	}
	
	/**
	 * aT is the token the caller already read. On return the tokenizer is positioned just after
	 * the '='.
	 */
	private String readTag(StreamTokenizer aST, int aT) throws IOException, BG_EHRSyntaxError 
	{
		Object aO = null;
		if (aT != StreamTokenizer.TT_WORD) 
			throw new BG_EHRSyntaxError("Unexpected character at line " + aST.lineno());
		String aTag = aST.sval;
		aT = aST.nextToken();
		if (aT != '=') 
			throw new BG_EHRSyntaxError("Missing = at line " + aST.lineno());
		return aTag; 
	}

	public void BG_ReadFrom(StreamTokenizer aST) throws IOException, BG_EHRSyntaxError 
	{
		BG_THumanReadableInputStream aIS = new BG_THumanReadableInputStream(aST);
		int aT = aST.nextToken();
		// Reads tag/value pairs up to '}'. Tags that are absent leave their fields unchanged.
		// pushBack leaves the '}' for the caller to consume.
		while (aT != '}') {
			String aTag = readTag(aST, aT);
			if ("ID".equals(aTag)) iID = (String)aIS.ReadObject(); 
			else if ("Name".equals(aTag)) iName = (String)aIS.ReadObject(); 
			else if ("Description".equals(aTag)) iDescription = (String)aIS.ReadObject(); 
			else if ("Thickness".equals(aTag)) iThickness = ((Double)aIS.ReadObject()).doubleValue();
			else if ("Weight".equals(aTag)) iWeight = ((Double)aIS.ReadObject()).doubleValue();
			else if ("Created".equals(aTag)) iCreated = (Date)aIS.ReadObject();
			else if ("Modified".equals(aTag)) iModified = (Date)aIS.ReadObject();
			else throw new BG_EHRSyntaxError("Unknown keyword " + aTag + " at line " + aST.lineno());
			aT = aST.nextToken();
		}
		aST.pushBack();
	}
	
  /**
   * The write order here is the wire format, with the version first. BG_UnPack reads fields back
   * in exactly this order.
   */
  public void BG_Pack(BG_IOutputStream pOS) throws java.io.IOException
  {
		// header version
    pOS.WriteObject(sVersion1);    
    // All properties
    pOS.WriteObject(iID); 
    pOS.WriteObject(iName); 
    pOS.WriteObject(iDescription); 
    // The doubles use PushBG_TDouble rather than WriteObject, and must be read back with
    // PullBG_TDouble.
    pOS.PushBG_TDouble(iThickness); 
    pOS.PushBG_TDouble(iWeight); 
    pOS.WriteObject(iCreated); 
    pOS.WriteObject(iModified); 
  }

  /**
   * The leading version object is read and discarded, so any version value is accepted.
   */
  public void BG_UnPack(BG_IInputStream pIS) throws java.io.IOException
  {
		// header version (read and ignored)
		pIS.ReadObject();
		// All properties
  	iID = (String)pIS.ReadObject(); 
  	iName = (String)pIS.ReadObject(); 
  	iDescription = (String)pIS.ReadObject(); 
  	iThickness = pIS.PullBG_TDouble();
  	iWeight = pIS.PullBG_TDouble();
    iCreated = (Date)pIS.ReadObject();
    iModified = (Date)pIS.ReadObject();
  }


	/**
	 * Checks if both objects are equal (null-safe).
	 */
  private static boolean equals(Object a, Object b) {
    // The reference check also covers the case where both are null.
    return (a == b) || (a != null && a.equals(b));
  }
}
