/*
 * Record of one history entry, holding substrate, size, date, ids, customer, quantity, surface,
 * waste, sheet and roll figures, with a getter and setter for each. BG_Pack writes a version
 * number and then every field in a fixed order. BG_UnPack reads them back in the same order,
 * reading the last field only when the stored version is 2 or higher. BG_WriteTo emits the same
 * sequence as indented human-readable text.
 */
package com.dorviza.server.snd.clt;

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

/// This class represents a history entry

public final class SD_THis2Entry
    implements BG_IPackable,
        BG_IHumanReadable 
    {        
        
    /**
     * Format version numbers: BG_Pack always writes sVersion2, which added iRollLength at the end
     * of the record.
     */
    private static final Short sVersion1 = (short) 1;
    private static final Short sVersion2 = (short) 2;
    
    private String iSubstrate;
    private String iSubstrateSize;
    private Date   iDate;
    private String iId;
    private String iExtId;
    private String iSheetId;
    private String iCustomerId;
    private Integer iQuantity;
    private Double iTotalSurface;
    private Double iUsedSurface;
    private Double iWaste;
    private Double iUsedSheets;
    /**
     * Only present in version 2 or later data; after unpacking version-1 data it keeps its earlier
     * value, which is null on a newly created entry.
     */
    private Double iRollLength;

    // Simple "getters"
    
    public String getSubstrate()
    {
        return this.iSubstrate;
    }
    
    public String getSubstrateSize()
    {
        return this.iSubstrateSize;
    }
    
    public Date getDate()
    {
        return this.iDate;
    }

    public String getId()
    {
		return iId;
	}
    
    public String getExtId()
    {
		return iExtId;
	}
    
     public String getSheetId()
    {
		return iSheetId;
	}
    
    public String getCustomerId()
    {
		return iCustomerId;
	}
    
    public Integer getQuantity()
    {
        return iQuantity;
    }
    
    public Double getTotalSurface()
    {
        return iTotalSurface;
    }
    
    public Double getUsedSurface()
    {
    	return iUsedSurface;
    }
    
    public Double getWaste()
    {
        return iWaste;
    }
    
    public Double getUsedSheets()
    {
        return iUsedSheets;
    }
    
    public Double getRollLength()
    {
        return iRollLength;
    }

    // Simple "setters"
    
    public void setSubstrate(String substrate )
    {
        this.iSubstrate = substrate ;
    }
    
    public void setSubstrateSize(String substrateSize )
    {
        this.iSubstrateSize = substrateSize ;
    }
    
    public void setId(String pId)
    {
		this.iId = pId;
	}
    
    public void setExtId(String pExtId)
    {
		this.iExtId = pExtId;
	}
    
    public void setSheetId(String pSheetId)
    {
		this.iSheetId = pSheetId;
	}
    
    public void setDate(Date date )
    {
        this.iDate = date ;
    }
    
    public void setCustomerId(String pCustomerId)
    {
		this.iCustomerId = pCustomerId;
	}
    
    public void setQuantity(Integer pQuantity)
    {
        this.iQuantity = pQuantity;
    }

    public void setTotalSurface(Double pTotalSurface)
    {
        this.iTotalSurface = pTotalSurface;
    }

    public void setUsedSurface(Double pUsedSurface)
    {
    	this.iUsedSurface = pUsedSurface;
    }
    
    public void setWaste(Double pWaste)
    {
        this.iWaste = pWaste;
    }
    
    public void setUsedSheets(Double pUsedSheets)
    {
        this.iUsedSheets = pUsedSheets;
    }
    
    public void setRollLength(Double pRollLength)
    {
        this.iRollLength = pRollLength;
    }
    
    /**
     * Writes the version, then the fields in the order BG_UnPack reads them; iSheetId comes after
     * iUsedSheets, not in declaration order. Reordering here without the same change in BG_UnPack
     * would put each later value into the wrong field or fail its cast.
     */
    public final void BG_Pack(BG_IOutputStream pOutputStream) throws IOException
    {
        pOutputStream.WriteObject(sVersion2);
        pOutputStream.WriteObject(this.iSubstrate);
        pOutputStream.WriteObject(this.iSubstrateSize);
        pOutputStream.WriteObject(this.iDate);
        pOutputStream.WriteObject(this.iId);
        pOutputStream.WriteObject(this.iExtId);
        pOutputStream.WriteObject(this.iCustomerId);
        pOutputStream.WriteObject(this.iQuantity);
        pOutputStream.WriteObject(this.iTotalSurface);
        pOutputStream.WriteObject(this.iUsedSurface);
        pOutputStream.WriteObject(this.iWaste);
        pOutputStream.WriteObject(this.iUsedSheets);
        pOutputStream.WriteObject(this.iSheetId);
        // Written last so BG_UnPack can read every version-1 field first and then decide from the
        // version whether this one is present.
        pOutputStream.WriteObject(this.iRollLength);
    }
    
    public final void BG_UnPack(BG_IInputStream pInputStream) throws IOException
    {
        // The first object must be the Short written first by BG_Pack; any other type fails this
        // cast.
        Short lVersion = (Short) pInputStream.ReadObject();
        
        this.iSubstrate     = (String)  pInputStream.ReadObject();
        this.iSubstrateSize = (String)  pInputStream.ReadObject();
        this.iDate          = (Date)    pInputStream.ReadObject();
        this.iId            = (String)  pInputStream.ReadObject();
        this.iExtId         = (String)  pInputStream.ReadObject();
        this.iCustomerId    = (String)  pInputStream.ReadObject();
        this.iQuantity      = (Integer) pInputStream.ReadObject();
        this.iTotalSurface  = (Double)  pInputStream.ReadObject();
        this.iUsedSurface   = (Double)  pInputStream.ReadObject();
        this.iWaste         = (Double)  pInputStream.ReadObject();
        this.iUsedSheets    = (Double)  pInputStream.ReadObject();
        this.iSheetId       = (String)  pInputStream.ReadObject();
        
        // For data packed as version 1, the check 1 >= 2 is false and nothing more is read; for
        // version 2, 2 >= 2 holds and the roll length follows.
        if ( lVersion.shortValue() >= sVersion2.shortValue() )
        {
            this.iRollLength    = (Double)  pInputStream.ReadObject();
        }
    }
    
    // textual stuff

    public void BG_WriteTo(PrintWriter pWriter) throws IOException
    {
        // Writes the same version and field sequence as BG_Pack, but as text; the indent is raised
        // before the fields and lowered after them, so the writer returns to its starting level.
        BG_THumanReadableOutputStream lOutputStream = new BG_THumanReadableOutputStream(pWriter);
        
        lOutputStream.IncrementIndent();
        lOutputStream.WriteObject(sVersion2);
        lOutputStream.WriteObject(this.iSubstrate);
        lOutputStream.WriteObject(this.iSubstrateSize);
        lOutputStream.WriteObject(this.iDate);
        lOutputStream.WriteObject(this.iId);
        lOutputStream.WriteObject(this.iExtId);
        lOutputStream.WriteObject(this.iCustomerId);
        lOutputStream.WriteObject(this.iQuantity);
        lOutputStream.WriteObject(this.iTotalSurface);
        lOutputStream.WriteObject(this.iUsedSurface);
        lOutputStream.WriteObject(this.iWaste);
        lOutputStream.WriteObject(this.iUsedSheets);
        lOutputStream.WriteObject(this.iSheetId);
        lOutputStream.WriteObject(this.iRollLength);
        lOutputStream.DecrementIndent();
    }


    public void BG_ReadFrom(StreamTokenizer pTokenizer) throws IOException, BG_EHRSyntaxError
    {
        new BG_THumanReadableInputStream(pTokenizer);

    }

}
