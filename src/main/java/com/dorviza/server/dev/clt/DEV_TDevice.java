package com.dorviza.server.dev.clt;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * A representation of a device. Contains the identification and management information of a device: category, ids,
 * name, model, description and properties.
 * </p>
 */
public final class DEV_TDevice implements Cloneable, BG_IPackable, BG_IHumanReadable, Serializable
{
    /**
     * serial version id for the java.io.Serializable.
     */
    private static final long serialVersionUID= 3793475709436688649L;
    /**
     * the version identifier of the object.
     */
    private static final Short sVersion1= Short.valueOf((short) 1);
    /**
     * Bit values for the dirty mask. Each is a distinct power of two so they can be combined with
     * |. Only the Id2, Name, Model, Description and Properties setters set their bits.
     */
    public static final int sFId= 1;
    public static final int sFCategory= 2;
    public static final int sFId2= 4;
    public static final int sFName= 8;
    public static final int sFModel= 16;
    public static final int sFDescription= 32;
    public static final int sFProperties= 64;

    public static final String sId= "Id";
    public static final String sCategory="Category";
    public static final String sId2= "Id2";
    public static final String sName= "Name";
    public static final String sModel= "Model";
    public static final String sDescription= "Description";
    public static final String sProperties= "Properties";
    public static final String sPropertiesEx="PropertiesEx";
    public static final String sPropEx_STATE="State";

    /**
     * dirty fields information bitmask for fields that were updated.
     */
    private int iDirtyFlags= 0;
    /**
     * the unique ID (Key) of this object.
     */
    private String iId;
    /**
     * the device category (TAB)
     */
    private String iCategory;
    /**
     * an additional ID (host name or IP address)
     */
    private String iId2;
    /**
     * the name of the device
     */
    private String iName;
    /**
     * the model of the device
     */
    private String iModel;
    /**
     * the description of the device
     */
    private String iDescription;
    /**
     * the device properties.
     */
    private Hashtable<String, Object> iProperties;
    /**
     * the extended device properties.
     */
    private Hashtable<String, Object> iPropertiesEx;
    /**
     * The IP address of the device computed from iId2. If iId2 is already an ip address then this field should be the
     * same. If iId2 is a machine name, then this getIPAddress will result in converting it in an ip address.
     */
    private String iIPAddress;

    /**
     * Uses the id alone, in line with equals.
     */
    public int hashCode()
    {
        return (iId == null) ? 0 : iId.hashCode();
    }

    /**
     * Two devices are equal only when both ids are non-null and equal. A device without an id
     * equals nothing, itself included.
     */
    public boolean equals(final Object iOtherObj)
    {
        boolean rResult= false;

        if ((iId != null) && (iOtherObj != null))
        {
            if (iOtherObj instanceof DEV_TDevice)
            {
                rResult= iId.equals(((DEV_TDevice) iOtherObj).getId());
            }
        }

        return rResult;
    }

    /**
     * Shallow copy: the clone shares the property tables with the original.
     */
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    public String getId()
    {
        return iId;
    }

    public String getCategory()
    {
        return iCategory;
    }

    public String getId2()
    {
        return iId2;
    }

    public String getName()
    {
        return iName;
    }

    public String getModel()
    {
        return iModel;
    }

    public String getDescription()
    {
        return iDescription;
    }

    public Hashtable<String, Object> getProperties()
    {
        return iProperties;
    }

    public Hashtable<String, Object> getPropertiesEx()
    {
        return iPropertiesEx;
    }
    /**
     * Unlike the other setters, setId, setCategory and setPropertiesEx leave the dirty mask
     * untouched.
     */
    public void setId(final String iId)
    {
        this.iId= iId;
    }

    public void setCategory(final String iCat)
    {
        iCategory= iCat;
    }


    public void setPropertiesEx(final Hashtable<String, Object> iProps)
    {
        iPropertiesEx= iProps;
    }

    /**
     * Compares null-safely. The dirty bit is set only when the value actually changes, so
     * assigning the current value keeps the field clean.
     */
    public void setId2(final String iId2)
    {
        boolean equals= false;
        if (iId2 != null)
        {
            equals= iId2.equals(this.iId2);
        }
        else
            if (this.iId2 == null)
            {
                equals= true;
            }
        if (!equals)
        {
            this.iId2= iId2;
            iDirtyFlags|= sFId2;
        }
    }

    public void setName(final String iName)
    {
        boolean equals= false;
        if (iName != null)
        {
            equals= iName.equals(this.iName);
        }
        else
            if (this.iName == null)
            {
                equals= true;
            }
        if (!equals)
        {
            this.iName= iName;
            iDirtyFlags|= sFName;
        }
    }

    public void setModel(final String iModel)
    {
        boolean equals= false;
        if (iModel != null)
        {
            equals= iModel.equals(this.iModel);
        }
        else
            if (this.iModel == null)
            {
                equals= true;
            }
        if (!equals)
        {
            this.iModel= iModel;
            iDirtyFlags|= sFModel;
        }
    }

    public void setDescription(final String iDescription)
    {
        boolean equals= false;
        if (iDescription != null)
        {
            equals= iDescription.equals(this.iDescription);
        }
        else
            if (this.iDescription == null)
            {
                equals= true;
            }
        if (!equals)
        {
            this.iDescription= iDescription;
            iDirtyFlags|= sFDescription;
        }
    }

    /**
     * Tables are compared by content, and the given table is stored by reference, not copied.
     */
    public void setProperties(final Hashtable<String, Object> iProperties)
    {
        boolean equals= false;
        if (iProperties != null)
        {
            equals= iProperties.equals(this.iProperties);
        }
        else
            if (this.iProperties == null)
            {
                equals= true;
            }
        if (!equals)
        {
            this.iProperties= iProperties;
            iDirtyFlags|= sFProperties;
        }
    }

    /**
     * True if any bit of aFlags is dirty, so a combined mask asks whether any of those fields
     * changed.
     */
    public boolean IsDirty(final int aFlags)
    {
        return (iDirtyFlags & aFlags) != 0;
    }

    public void ClearDirtyFlags()
    {
        iDirtyFlags= 0;
    }

    public void ClearDirtyFlag(final int aFlags)
    {
        iDirtyFlags&= ~aFlags;
    }

    public void SetDirtyFlag(final int aFlags)
    {
        iDirtyFlags|= aFlags;
    }

    /**
     * Collects only the dirty columns, under the same key names used in the tree. A field changed
     * to null goes as BG_TAnyNull. Returns null, never an empty table, when nothing is dirty. Id,
     * Category and PropertiesEx are never included.
     */
    public Hashtable<String, Object> GetColsToUpd()
    {
        final Hashtable<String, Object> rV= new Hashtable<String, Object>(6);

        if (IsDirty(sFId2))
        {
            rV.put("Id2", (iId2 != null) ? iId2 : BG_TAnyNull.sInstance);
        }
        if (IsDirty(sFName))
        {
            rV.put("Name", (iName != null) ? iName : BG_TAnyNull.sInstance);
        }
        if (IsDirty(sFModel))
        {
            rV.put("Model", (iModel != null) ? iModel : BG_TAnyNull.sInstance);
        }
        if (IsDirty(sFDescription))
        {
            rV.put("Description", (iDescription != null) ? iDescription : BG_TAnyNull.sInstance);
        }
        if (IsDirty(sFProperties))
        {
            rV.put("Properties", (iProperties != null) ? iProperties : BG_TAnyNull.sInstance);
        }

        return (rV.size() > 0) ? rV : null;
    }

    /**
     * The field order must match BG_UnPack exactly. The version goes first, and the dirty mask
     * travels with the object.
     */
    public final void BG_Pack(final BG_IOutputStream aOut) throws IOException
    {
        aOut.WriteObject(sVersion1);
        aOut.PushBG_TInt32(iDirtyFlags);
        aOut.WriteObject(iId);
        aOut.WriteObject(iCategory);
        aOut.WriteObject(iId2);
        aOut.WriteObject(iName);
        aOut.WriteObject(iModel);
        aOut.WriteObject(iDescription);
        aOut.WriteObject(iProperties);
        aOut.WriteObject(iPropertiesEx);
    }

    /**
     * The version is read and discarded. A property entry that is not a Hashtable leaves the
     * current field unchanged.
     */
    public final void BG_UnPack(final BG_IInputStream aIn) throws IOException
    {
        // version
        aIn.ReadObject();
        iDirtyFlags= aIn.PullBG_TInt32();
        iId= (String) aIn.ReadObject();
        iCategory= (String) aIn.ReadObject();
        iId2= (String) aIn.ReadObject();
        iName= (String) aIn.ReadObject();
        iModel= (String) aIn.ReadObject();
        iDescription= (String) aIn.ReadObject();
        Object lProps= aIn.ReadObject();
        if (lProps instanceof Hashtable<?, ?>)
        {
            iProperties= (Hashtable<String, Object>) lProps;
        }
        lProps= aIn.ReadObject();
        if (lProps instanceof Hashtable<?, ?>)
        {
            iPropertiesEx= (Hashtable<String, Object>) lProps;
        }
    }

    public void BG_WriteTo(final PrintWriter out) throws IOException
    {
        final BG_THumanReadableOutputStream hros= new BG_THumanReadableOutputStream(out);
        final String indent= hros.IndentString();
        hros.WriteRawln("");
        hros.WriteRaw(indent);
        hros.WriteRaw("[ Version ] = ");
        hros.WriteObject(sVersion1);

        hros.WriteRaw(indent);
        hros.WriteRaw("[ DirtyFlags ] = ");
        hros.WriteObject(Integer.valueOf(iDirtyFlags), true);

        hros.WriteRaw(indent);
        hros.WriteRaw("[ Id ] = ");
        hros.WriteObject(iId);

        hros.WriteRaw(indent);
        hros.WriteRaw("[ Logger ] = ");
        hros.WriteObject(iCategory);

        hros.WriteRaw(indent);
        hros.WriteRaw("[ Id2 ] = ");
        hros.WriteObject(iId2);

        hros.WriteRaw(indent);
        hros.WriteRaw("[ Name ] = ");
        hros.WriteObject(iName);

        hros.WriteRaw(indent);
        hros.WriteRaw("[ Model ] = ");
        hros.WriteObject(iModel);

        hros.WriteRaw(indent);
        hros.WriteRaw("[ Description ] = ");
        hros.WriteObject(iDescription);

        hros.WriteRaw(indent);
        hros.WriteRaw("[ Properties ] = ");
        hros.WriteObject(iProperties);

        hros.WriteRaw(indent);
        hros.WriteRaw("[ PropertiesEx ] = ");
        hros.WriteObject(iPropertiesEx);
    }

    public void BG_ReadFrom(final StreamTokenizer input) throws IOException, BG_EHRSyntaxError
    {
    }

    /**
     * <p>
     * Creates a tree representation of the receiver device.
     * </p>
     * <p>
     * The iIdentity parameter should be set to true if and only if the id and category of the device needs to appear on
     * the root of the tree.
     * </p>
     *
     * @param iIdentity
     *            True if the Id and Category of the device should appear at the root of the device description
     *
     * @return The BG_TTree that describes this device
     *
     */
    public BG_TTree toTree(final boolean iIdentity)
    {
        final String id2, name, model, desc;
        final Hashtable<String, Object> props;
        // Dirty flags and PropertiesEx are never written to the tree, and null fields are omitted.
        final BG_TTree deviceDescription= new BG_TTree(8);

        if (iIdentity)
        {
            // Id and Category are added without a null check.
            deviceDescription.Add(sId, new BG_TTree(getId()));
            deviceDescription.Add(sCategory, new BG_TTree(this.getCategory()));
        }

        id2= this.getId2();
        if (id2 != null)
        {
            deviceDescription.Add(sId2, new BG_TTree(id2));
        }

        name= this.getName();
        if (name != null)
        {
            deviceDescription.Add(sName, new BG_TTree(name));
        }

        model= this.getModel();
        if (model != null)
        {
            deviceDescription.Add(sModel, new BG_TTree(model));
        }

        desc= this.getDescription();
        if (desc != null)
        {
            deviceDescription.Add(sDescription, new BG_TTree(desc));
        }

        props= this.getProperties();
        if (props != null)
        {
            deviceDescription.Add(sProperties, new BG_TTree(props));
        }

        return deviceDescription;
    }

    /**
     * <p>
     * Create a device out of a category, an id (ip) and a tree. Expects the tree to be a tree as returned by
     * DEV_TDevice.toTree
     * </p>
     *
     * @param iCategory
     *            The device category
     * @param iId
     *            The device id (ip)
     * @param iDeviceDescription
     *            The tree describing the device: id2, name, model, description, properties
     *
     * @return The built device
     *
     */
    public static DEV_TDevice fromTree(final String iCategory, final String iId, final BG_TTree iDeviceDescription)
    {
        final DEV_TDevice device= new DEV_TDevice();
        Object read;

        // Id and category come from the arguments, not from the tree, which matches a tree built
        // with toTree(false).
        device.setId(iId);
        device.setCategory(iCategory);

        read= iDeviceDescription.GetDataOfChild(sId2, 0x2f);
        // A value of any other type is ignored and leaves the field null.
        if (read instanceof String)
        {
            device.setId2((String) read);
        }

        read= iDeviceDescription.GetDataOfChild(sName, 0x2f);
        if (read instanceof String)
        {
            device.setName((String) read);
        }

        read= iDeviceDescription.GetDataOfChild(sModel, 0x2f);
        if (read instanceof String)
        {
            device.setModel((String) read);
        }

        read= iDeviceDescription.GetDataOfChild(sDescription, 0x2f);
        if (read instanceof String)
        {
            device.setDescription((String) read);
        }

        read= iDeviceDescription.GetDataOfChild(sProperties, 0x2f);
        if (read instanceof Hashtable)
        {
            device.setProperties((Hashtable<String, Object>) read);
        }

        // The setters above mark fields dirty. Clearing the flags here makes a freshly built
        // device report no pending updates.
        device.ClearDirtyFlags();

        return device;
    }

    private String getIPAddress()
    {
        if (iIPAddress == null)
        {
            Matcher lMatcher= null;
            try
            {
                lMatcher= Pattern.compile("[0-9].*\\..*").matcher(iId2);
            }
            catch (final Exception e)
            {
                // ignore
            }
            if (lMatcher != null && lMatcher.matches())
            {
                iIPAddress= iId2;
            }
            else
            {
                try
                {
                    final InetAddress address= InetAddress.getByName(iId2);
                    if (address != null)
                    {
                        iIPAddress= address.getHostAddress();
                    }
                }
                catch (final UnknownHostException e)
                {
                    System.out.println("Problem converting host to ip for " + iId2);
                    e.printStackTrace();
                }
                if (iIPAddress == null)
                {
                    iIPAddress= iId2;
                }
            }
        }
        return iIPAddress;
    }

    /**
     * Returns true if the given ip matches one of the device adresses.
     *
     * @param iIp
     *            The ip to compare with
     *
     * @return true if there's a match
     *
     */
    public boolean ipComplies(final String iIp)
    {
        boolean rR= false;

        if (iIp == null)
        {
            rR= false;
        }
        else
        {
            // An exact match on iId2 avoids the address resolution. Only the fallback compares the
            // resolved address, ignoring case.
            if (iIp.equals(this.iId2))
            {
                rR= true;
            }
            else
            {
                final String lIp= this.getIPAddress();

                rR= iIp.equalsIgnoreCase(lIp);
            }
        }

        return rR;
    }

    public boolean isKongsbergHub()
    {
        // Requires category "TAB" and a Boolean true under the hub key. A non-Boolean value there
        // throws ClassCastException.
        return "TAB".equals(iCategory) && iProperties != null && iProperties.containsKey("KongsbergHub")
                && ((Boolean) iProperties.get("KongsbergHub")).booleanValue();
    }

}
