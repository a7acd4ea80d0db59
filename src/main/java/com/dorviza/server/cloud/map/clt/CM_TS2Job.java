/*
 * Represents a job entry that adds an MIS id, job id, job part id and description to the base
 * fields. The packed form starts with a version number, then the base fields, then the four
 * strings. BG_UnPack consumes the version first so that the base reader starts at the right place,
 * and both methods must keep the same order.
 */
package com.dorviza.server.cloud.map.clt;

import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;

import java.io.IOException;
import java.io.PrintWriter;

public final class CM_TS2Job extends CM_TRepoEntry {
	/**
	 * Written as a boxed Short at the head of every packed job.
	 */
	private final static Short sVersion1 = 1;

	private String iMIS;
	private String iJobId;
	private String iJobPartId;
	private String iDescription;

	
    public String getMIS() {
    	return iMIS;
    }
    
    public String getJobId() {
    	return iJobId;
    }
    
    public String getJobPartId() {
    	return iJobPartId;
    }
    
    public String getDescription() {
    	return iDescription;
    }

    void setMIS(String aMIS) {
    	iMIS = aMIS;
    }
    
    void setJobId(String aJobId) {
    	iJobId = aJobId;
    }
    
    void setJobPartId(String aJobPartId) {
    	iJobPartId = aJobPartId;
    }
    
    void setDescription(String aDescription) {
    	iDescription = aDescription;
    }


    @Override
    public final void BG_Pack(BG_IOutputStream aOut) throws IOException {
        aOut.WriteObject(sVersion1); // only for the initial version
        super.BG_Pack(aOut);
        // The extra fields follow the base ones and are read back in this same order.
        aOut.WriteObject(iMIS);
        aOut.WriteObject(iJobId);
        aOut.WriteObject(iJobPartId);
        aOut.WriteObject(iDescription);
    }
    
    @Override
    public final void BG_UnPack(BG_IInputStream aIn) throws IOException {
        ((Number) aIn.ReadObject()).shortValue(); // the version is read but not checked
        super.BG_UnPack(aIn);
        iMIS = (String) aIn.ReadObject();
        iJobId = (String) aIn.ReadObject();
        iJobPartId = (String) aIn.ReadObject();
        iDescription = (String) aIn.ReadObject();
    }
    
    @Override
    public void BG_WriteTo(PrintWriter aInteractiveConsole) throws IOException {
        super.BG_WriteTo(aInteractiveConsole);
    }
    
}
