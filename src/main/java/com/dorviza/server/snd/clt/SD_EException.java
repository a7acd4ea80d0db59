/*
 * Exception type that can be packed into and unpacked from the BG streams. SD_EException wraps its
 * base class's data in a header and trailer tagged with BG_EException's simple name. The nested
 * QueueBusyException does the same one level up, so its packed form is an SD_EException-tagged
 * frame around a BG_EException-tagged frame around the base data. Unpacking has to extract these
 * tags in the same order they were inserted.
 */
package com.dorviza.server.snd.clt;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;

import java.io.IOException;

public class SD_EException 
    extends BG_EException
{
    /**
     * Sets its own simple name as the sub class name; subclass constructors run this first and may
     * overwrite it.
     */
    public SD_EException()
    {
        SetSubClassName(SD_EException.class.getSimpleName());
    }

    public void BG_Pack(BG_IOutputStream pOutputStream) throws IOException
    {
        pOutputStream.InsertClassHeader(BG_EException.class.getSimpleName());
        
        super.BG_Pack(pOutputStream);
        
        pOutputStream.InsertClassTrailer(BG_EException.class.getSimpleName());
    }

    public void BG_UnPack(BG_IInputStream pInputStream) throws IOException
    {
        pInputStream.ExtractClassHeader(BG_EException.class.getSimpleName());
        
        super.BG_UnPack(pInputStream);
        
        pInputStream.ExtractClassTrailer(BG_EException.class.getSimpleName());
    }
    
    public static class QueueBusyException extends SD_EException{
	
	/**
	 * Stores the substrate as the exception's data and the nester as its message, then replaces
	 * the sub class name that SD_EException() set.
	 */
	public QueueBusyException(String substrate, String nester){
	    SetData(substrate);
	    SetMessage(nester);
	    SetSubClassName(QueueBusyException.class.getSimpleName());
	}   
	/**
	 * Leaves the sub class name as SD_EException, as set by the superclass constructor.
	 */
	public QueueBusyException(){}
	
	public String getSubstrate(){
	    return getName();
	}
	
	public String getNester(){
	    return GetMessage();
	}
	
	/**
	 * getName and getSubstrate both return the stored data cast to String.
	 */
	public String getName(){
	    return (String) GetData();
	}
	
	@Override
	public void BG_Pack(BG_IOutputStream pOutputStream) throws IOException {
	    pOutputStream.InsertClassHeader(SD_EException.class.getSimpleName());	    
	        super.BG_Pack(pOutputStream);   
	    pOutputStream.InsertClassTrailer(SD_EException.class.getSimpleName());	    
	}
	
	@Override
	public void BG_UnPack(BG_IInputStream pInputStream) throws IOException {
	    pInputStream.ExtractClassHeader(SD_EException.class.getSimpleName());
	    
	    super.BG_UnPack(pInputStream);
	    
	    pInputStream.ExtractClassTrailer(SD_EException.class.getSimpleName());
	}
	
    }
}
