/*
 * Holds a role's name and its optional description and color name. All three are set once in the
 * constructor and never changed. Two roles are equal, and hash alike, exactly when their names are
 * equal, whatever their descriptions or colors.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.users;

/**
 * A user role to be saved against the remote LogonService
 */
public class PL_TRole {

    private String mName;
    private String mDescription;
    private String mColor;
    
    public PL_TRole(String name, String description, String color){
        mName = name;
        mDescription = description;
        mColor = color;
    }
    
    public String getName(){
        return mName;
    }
    
    public String getDescription(){
        return mDescription;
    }
    
    public String getColor(){
        return mColor;
    }

    @Override
    public int hashCode() {
        // Only the name feeds the hash, matching equals; a null name gives 31 * 1 + 0 = 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        final PL_TRole other = (PL_TRole) obj;
        if (mName == null) {
            if (other.mName != null) return false;
        } else if (!mName.equals(other.mName)) return false;
        return true;
    }
}
