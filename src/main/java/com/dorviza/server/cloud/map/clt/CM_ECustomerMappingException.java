/*
 * Checked exception for a failed customer mapping, carrying one of three Mapping kinds that the
 * is... predicates test and, when the three-argument constructor is used, a cloud id.
 */
package com.dorviza.server.cloud.map.clt;

public class CM_ECustomerMappingException extends Exception {

    public enum Mapping {            
        CloudNotLocal,
        LocalNoMapping,
        CloudNotFound
    }
    
    private Mapping iMapping;
    private String  iCloudId;
    
    public CM_ECustomerMappingException(Mapping aMapping, String aMsg) {
        super(aMsg);
        iMapping = aMapping;
    }

    public CM_ECustomerMappingException(Mapping aMapping, String aMsg, String aCloudId) {
        this(aMapping, aMsg);
        iCloudId = aCloudId;
    }

    /**
     * Each predicate compares the stored kind by identity, so a null kind makes all three return
     * false.
     */
    public boolean isCloudCustomerNotMappedLocally () {
        return iMapping == Mapping.CloudNotLocal;
    }

    public boolean isLocalCustomerNotMapped () {
        return iMapping == Mapping.LocalNoMapping;
    }

    public boolean isCloudCustomerNotFound () {
        return iMapping == Mapping.CloudNotFound;
    }
    
    /**
     * Null when the two-argument constructor was used.
     */
    public String getCloudId () {
        return iCloudId;
    }
}
