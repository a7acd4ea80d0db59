/*
 * Plain holder for a barcode value with its creator and creation date; each setter stores the
 * given reference as is, with no checks or copying, and each getter returns it unchanged.
 */
package com.dorviza.server.cloud.map.clt;

import java.util.Date;

public class CM_TBarcode
{
    private String iCreator;
    private Date iCreated;
    private String iValue;
    
    public String getCreator(){
        return iCreator;
    }
    public Date getCreated(){
        return iCreated;
    }
    public String getValue(){
        return iValue;
    }
    public void setCreator(final String aCr){
        iCreator = aCr;
    }
    public void setCreated(final Date aCr){
        iCreated = aCr;
    }
    public void setValue(final String aV){
        iValue = aV;
    }
    
}
