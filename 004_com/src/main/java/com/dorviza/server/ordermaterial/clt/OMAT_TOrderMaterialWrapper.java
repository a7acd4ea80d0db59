/*
 * Holds one order material's fields and records which of them changed since the last
 * clearDirtyFlags, so that getDirtyValues can return only the changed columns. Each setter
 * compares the new value with the current one and sets that field's bit in iDirtyFlags only when
 * they differ. update applies an incoming copy onto this one through those setters and then stamps
 * the modified time. The same fields can be written and read in a tag = value text form
 * (BG_WriteTo/BG_ReadFrom) and in a fixed-order packed stream (BG_Pack/BG_UnPack). Neither reader
 * touches the dirty flags.
 */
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

public class OMAT_TOrderMaterialWrapper implements Cloneable, BG_IPackable, BG_IHumanReadable {
	/**
	 * Written first by BG_Pack, but BG_UnPack reads it back and discards it without checking it.
	 */
	private static final Short sVersion1 = 1;
	/**
	 * Each field has its own power-of-two bit, so the flags combine with OR and 127 means every
	 * field is dirty.
	 */
	private static final int sID = 1;
	private static final int sName = 2;
	private static final int sThickness = 4;
	private static final int sWeight = 8;
	private static final int sCreated = 16;
	private static final int sModified = 32;
	private static final int sDescription = 64;
	/**
	 * A bitmask of the flags above. It is set by the setters and cleared only by clearDirtyFlags.
	 * It is left out of equals and hashCode.
	 */
	private int iDirtyFlags = 0;
	
	private String iID;
	private String iName;
	private double iThickness;
	private double iWeight;
	private Date iCreated;
	private Date iModified;
	private String iDescription;
	
	/**
	 * Updates existing ordermaterial with given data. Set modified time to current time if marked as dirty 
	 * @param omat Contains the data to update the existing order material with
	 */
	public void update(OMAT_TOrderMaterialWrapper omat) {
		// Only Name, Thickness, Weight and Description are copied through the setters. ID and
		// Created keep this object's values.
		setName(omat.getName());
		setThickness(omat.getThickness());
		setWeight(omat.getWeight());
		setDescription(omat.getDescription());
		// This tests every flag set since the last clearDirtyFlags, not only those set by the four
		// calls above. For example, an earlier setID call makes the time "now" here even if
		// nothing else changed.
		if (iDirtyFlags != 0) {
			setModified(new Date());
		} else {
			// If nothing is dirty this copies omat's timestamp. When the two dates differ, that
			// sets the Modified bit, so isDirty then returns true.
			setModified(omat.getModified());
		}
	}

	public String getID() {
		return iID;
	}
	
	public void setID(String pNewValue) {
		if(!equals(iID, pNewValue)) {
			iID = pNewValue;
			iDirtyFlags |= sID;
		}
	}
	
	public String getName() {
		return iName;
	}

	public void setName(String iName) {	
		if(!equals(this.iName, iName)) {
			this.iName = iName;
			iDirtyFlags |= sName;
		}
	}

	public String getDescription() {
		return iDescription;
	}

	public void setDescription(String pDescription) {
		if(!equals(iDescription, pDescription)) {
			iDescription = pDescription;
			iDirtyFlags |= sDescription;
		}
	}
	
	public double getThickness() {
		return iThickness;
	}

	public void setThickness(double pNewValue) {
		// Doubles are compared with != rather than by bit pattern, unlike equals. So 0.0 and -0.0
		// count as the same value here and set no flag.
		if(iThickness != pNewValue) {
			iThickness = pNewValue;
			iDirtyFlags |= sThickness;
		}
	}

	public double getWeight() {
		return iWeight;
	}

	public void setWeight(double pNewValue) {
		if(iWeight != pNewValue) {
			iWeight = pNewValue;
			iDirtyFlags |= sWeight;
		}
	}

	public Date getCreated() {
		return iCreated;
	}

	public void setCreated(Date pDate) {
		if(!equals(iCreated, pDate)) {
			iCreated = pDate;
			iDirtyFlags |= sCreated;
		}
	}

	public Date getModified() {
		return iModified;
	}

	public void setModified(Date pDate) {
		if(!equals(iModified, pDate)) {
			iModified = pDate;
			iDirtyFlags |= sModified;
		}
	}
	
	/**
	 * super.clone copies every field, including iDirtyFlags. The Strings can be shared, but each
	 * Date is mutable and is copied, so changing a Date in the clone does not alter this object.
	 */
	public Object clone() {
		OMAT_TOrderMaterialWrapper lRet = null;
		try {
			lRet = (OMAT_TOrderMaterialWrapper)super.clone();
			// do not clone immutable String
			if (iCreated != null) {
				lRet.iCreated = (Date) iCreated.clone();
			}
			if (iModified != null) {
				lRet.iModified = (Date) iModified.clone();
			}
		} catch (CloneNotSupportedException e) {}
		return lRet;
	}
	
	public void clearDirtyFlags() {
		iDirtyFlags = 0;
	}

	private boolean isDirty(int pFlag) {
		return (iDirtyFlags & pFlag) != 0;
	}
	
	public boolean isDirty() {
		// Every flag is a positive bit below 128, so > 0 gives the same result as != 0.
		return (iDirtyFlags > 0);
	}
	
	public Map<String, Object> getDirtyValues() {
		// Returns a new map keyed by the string form of each OrderMaterialCol constant, holding
		// only the dirty fields. With only Name and Weight changed, it has exactly those two
		// entries, and the weight is boxed as a Double.
		Map<String, Object> lMap = new HashMap<String, Object>();
        if(isDirty(sID)) {
        	lMap.put(OMAT_IIF.OrderMaterialCol.ID.toString(), iID);
        }
        if (isDirty(sName)) {
        	lMap.put(OMAT_IIF.OrderMaterialCol.Name.toString(), iName);
        }
        if (isDirty(sThickness)) {
        	lMap.put(OMAT_IIF.OrderMaterialCol.Thickness.toString(), Double.valueOf(iThickness));
        }
        if (isDirty(sWeight)) {
        	lMap.put(OMAT_IIF.OrderMaterialCol.Weight.toString(), Double.valueOf(iWeight));
        }
        if (isDirty(sCreated)) {
        	lMap.put(OMAT_IIF.OrderMaterialCol.Created.toString(), iCreated);
        }
        if (isDirty(sModified)) {
        	lMap.put(OMAT_IIF.OrderMaterialCol.Modified.toString(), iModified);
        }
        if (isDirty(sDescription)) {
        	lMap.put(OMAT_IIF.OrderMaterialCol.Description.toString(), iDescription);
        }
        
        return lMap;
	}

	/**
	 * Uses the same fields as equals and leaves out iDirtyFlags, so two wrappers that differ only
	 * in what changed get the same hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((iCreated == null) ? 0 : iCreated.hashCode());
		result = prime * result + ((iDescription == null) ? 0 : iDescription.hashCode());
		result = prime * result + ((iID == null) ? 0 : iID.hashCode());
		result = prime * result + ((iModified == null) ? 0 : iModified.hashCode());
		result = prime * result + ((iName == null) ? 0 : iName.hashCode());
		long temp;
		// Folds the 64-bit pattern of each double into an int by XORing its high half into its low
		// half.
		temp = Double.doubleToLongBits(iThickness);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(iWeight);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OMAT_TOrderMaterialWrapper wrapper = (OMAT_TOrderMaterialWrapper) obj;
		if (iCreated == null) {
			if (wrapper.iCreated != null)
				return false;
		} else if (!iCreated.equals(wrapper.iCreated))
			return false;
		if (iDescription == null) {
			if (wrapper.iDescription != null) {
				return false;
			}
		} else if (!iDescription.equals(wrapper.iDescription))
			return false;
		if (iID == null) {
			if (wrapper.iID != null) {
				return false;
			}
		} else if (!iID.equals(wrapper.iID)) {
			return false;
		}
		if (iModified == null) {
			if (wrapper.iModified != null) {
				return false;
			}
		} else if (!iModified.equals(wrapper.iModified)) {
			return false;
		}
		if (iName == null) {
			if (wrapper.iName != null) {
				return false;
			}
		} else if (!iName.equals(wrapper.iName)) {
			return false;
		}
		// Bit-pattern comparison makes NaN equal to NaN but makes 0.0 differ from -0.0, which
		// stays consistent with hashCode.
		if (Double.doubleToLongBits(iThickness) != Double.doubleToLongBits(wrapper.iThickness)) {
			return false;
		}
		if (Double.doubleToLongBits(iWeight) != Double.doubleToLongBits(wrapper.iWeight)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "OMAT_TOrderMaterialWrapper [iDirtyFlags=" + iDirtyFlags + ", iID=" + iID + ", iName=" + iName + ", iThickness=" + iThickness
				+ ", iWeight=" + iWeight + ", iCreated=" + iCreated + ", iModified=" + iModified + ", iDescription=" + iDescription + "]";
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable#BG_WriteTo(java.io.PrintWriter)
	 */

	@Override
	public void BG_WriteTo(PrintWriter pSource) throws IOException {
        // Writes the "Name = value" lines that BG_ReadFrom parses. Description is written, but the
        // order of the lines does not matter to the reader.
        BG_THumanReadableOutputStream lOut = new BG_THumanReadableOutputStream(pSource);
        
        // The indent is raised for these fields and lowered again at the end, so nesting in the
        // enclosing output stays balanced.
        String lIndent = lOut.IncrementIndent();

        // write ID
        
        lOut.WriteRawln("");
        lOut.WriteRaw(lIndent + "ID = ");
        lOut.WriteObject(iID);
        
        lOut.WriteRaw(lIndent + "Name = ");
        lOut.WriteObject(iName);
        
        lOut.WriteRaw(lIndent + "Description = ");
        lOut.WriteObject(iDescription);
   
        lOut.WriteRaw(lIndent + "Thickness = ");
        lOut.WriteObject(Double.valueOf(iThickness));
            
        lOut.WriteRaw(lIndent + "Weight = ");
        lOut.WriteObject(Double.valueOf(iWeight));
                   
        lOut.WriteRaw(lIndent + "Created = ");
        lOut.WriteObject(iCreated);

        lOut.WriteRaw(lIndent + "Modified = ");
        lOut.WriteObject(iModified);
  
        lOut.DecrementIndent();
	}

	/* (non-Javadoc)
	 * @see com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable#BG_ReadFrom(java.io.StreamTokenizer)
	 */

	@Override
	public void BG_ReadFrom(StreamTokenizer pSource) throws IOException, BG_EHRSyntaxError {
		BG_THumanReadableInputStream lIn = new BG_THumanReadableInputStream(pSource);
		int lToken;
		
		// The caller must have consumed the opening brace. The loop reads "Tag = value" pairs
		// until it sees }, in any order.
		lToken = pSource.nextToken(); // Assumes open { has been read!            
		while(lToken != (int)'}') {
			String lTag = readTag(pSource, lToken);

			if("ID".equals(lTag)) {
				// A tag that is absent leaves its field with its old value, and a repeated tag
				// keeps the last value read.
				iID = (String)lIn.ReadObject();
			} else if("Name".equals(lTag)) {
				iName = (String)lIn.ReadObject();
			} else if("Description".equals(lTag)) {
				iDescription = (String) lIn.ReadObject();
			} else if("Thickness".equals(lTag)) {
				// Each value must come back as the type that BG_WriteTo wrote, here a Double that
				// is unboxed into the primitive field.
				iThickness = (Double) lIn.ReadObject();
			} else if("Weight".equals(lTag)) {
				iWeight = (Double) lIn.ReadObject();
			} else if("Created".equals(lTag)) {
				iCreated = (Date) lIn.ReadObject();
			} else if("Modified".equals(lTag)) {
				iModified = (Date) lIn.ReadObject();
			} else {
				// Any tag other than the seven known ones stops the read, reporting the
				// tokenizer's current line.
				throw new BG_EHRSyntaxError("Unknown keyword " + lTag + " at line " + pSource.lineno());
			}			

			lToken = pSource.nextToken();
		}
		// The closing } is returned to the tokenizer so that the enclosing reader can consume it.
		pSource.pushBack(); // push back the }
	}
	
	/**
	 * The current token must be a word, which becomes the tag, and the next token must be '='. On
	 * return the tokenizer is positioned so that the value is the next thing read.
	 */
	private String readTag(StreamTokenizer aIn, int aToken) throws IOException, BG_EHRSyntaxError {
        String lTag = null;
        
        switch (aToken) {
        case StreamTokenizer.TT_WORD:
            lTag = aIn.sval;
            break;
        default:
            throw new BG_EHRSyntaxError("Unexpected character at line " + aIn.lineno());
        }

        aToken = aIn.nextToken();

        if (aToken != '=') {
            throw new BG_EHRSyntaxError("Missing = at line " + aIn.lineno());
        }

        return lTag;
	}
	
	@Override
	public void BG_Pack(BG_IOutputStream aOut) throws IOException {
        // BG_UnPack reads these back in exactly this order: version, ID, Name, Description,
        // Thickness, Weight, Created, Modified. Changing one side means changing the other.
        aOut.WriteObject(sVersion1);
        aOut.WriteObject(iID);
        aOut.WriteObject(iName);
        aOut.WriteObject(iDescription);
        // The doubles use the dedicated double push rather than WriteObject, so the reader must
        // pull them with PullBG_TDouble.
        aOut.PushBG_TDouble(iThickness);
        aOut.PushBG_TDouble(iWeight);
        aOut.WriteObject(iCreated);
        aOut.WriteObject(iModified);
        
	}

	@Override
	public void BG_UnPack(BG_IInputStream aIn) throws IOException {
        // skip the version
        aIn.ReadObject();
        
        iID = (String)aIn.ReadObject();
        iName = (String)aIn.ReadObject();
        iDescription = (String)aIn.ReadObject();
        iThickness = aIn.PullBG_TDouble();
        iWeight = aIn.PullBG_TDouble();
        iCreated = (Date) aIn.ReadObject();
        iModified = (Date) aIn.ReadObject();
	}
	
	/**
	 * Null-safe comparison for the setters: two nulls count as equal, and a null and a non-null
	 * value count as different.
	 */
	private static boolean equals(Object lhs, Object rhs) {
		return (lhs == rhs) || ((lhs != null) && lhs.equals(rhs));
	}

}
