package com.ralletor.bg.core.dgc.editor;

// ===============================================================================================
// This class holds a dgc name together with a validity flag, for use in the comboboxes.
// Elements of this type are added to the combobox, and the name can be retrieved using
// the getDgcName() function.
//
// Both the toString and the equals methods are overridden.
//
public class ICPro_TDgcName
{
    protected String iName = null;
    protected boolean iIsValid = false;

    public ICPro_TDgcName(String name, boolean isValid)
    {
        iName = name;
        iIsValid = isValid;
    }

    public String getDgcName()
    {
        return iName;
    }

    public void setDgcName(String name)
    {
        iName = name;
    }

    
    public boolean isValid()
    {
        return iIsValid;
    }
    
    
    //==> Combobox/Hashing stuff
    //
    
    public String toString()
    {
        if (iName != null)
        {
            return iName;
        }

        return new String("");
    }

    /**
     * Names are compared ignoring case, against the other object's toString, so a null name on the
     * other side compares as "". The validity flag is ignored.
     */
    public boolean equals(Object object)
    {
        if (object instanceof ICPro_TDgcName)
        {
            ICPro_TDgcName dgc = (ICPro_TDgcName)object;
            return (iName.equalsIgnoreCase(dgc.toString()));
                    
        }

        return false;
    }

    /**
     * The none-name and ".dgc" give "DGC" and ".prsync" gives "Curve Set". The suffix test is
     * case-sensitive. Any other name, or a null one, gives null.
     */
    public String getFileType()
    {
        if (iName != null)
        {
            if (iName.equals(ICPro_TApplWindow.sNoneDgcName))
                return "DGC";
            if (iName.endsWith(".dgc"))
                return "DGC";
            else if (iName.endsWith(".prsync"))
                return "Curve Set";
        }
        return null;

    }
}
