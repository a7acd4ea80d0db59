package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Describes the items of a list type in one of two forms: a single item type with no item names,
 * or named items whose names, display names and types are matched by index.
 */
public class AT_TListType implements AT_ITypeInfo, Serializable, BG_IPackable, BG_IHumanReadable {
    private static final long serialVersionUID = 1L ;

    // version of the packed format written by BG_Pack
    private static final long sVersion = 2L ;

    private Hashtable iProperties = new Hashtable(0);

    private Vector<String> iItemNames                   = null ;
    private Vector<String> iItemDisplayNames            = null ;
    private Vector<? extends AT_ITypeInfo> iItemTypes = null ;

    /** Constructs an AT_TListType without any item type.
     */
    public AT_TListType() {
        // The cast picks the AT_ITypeInfo constructor, which accepts null and yields an empty item
        // type vector. Without it the call would be ambiguous with the Object constructor, which
        // rejects null.
        this ((AT_ITypeInfo) null);
    }

    /** Constructs an AT_TListType which defines the item type a list to
     *  recursively contain only items of the same type. A null parameter
     *  means that no structural element should be contained in this list.
     *  @param itemInfo The type info of items allowed in this list.
     */
    public AT_TListType(AT_ITypeInfo itemInfo) {
        setItemInfo(itemInfo);
    }

    /** Constructs an AT_TListType which defines the item types for a
     * structural element to have only one ordered set of possible element
     * names with corresponding types.
     * @param itemNames a vector of names that should be used as element
     *                  names inside of a structural element.
     * @param itemTypes a vector of AT_ITypeInfo that denote the possible
     *                  types for the elements in the same order as
     *                  <code>itemNames</code>.
     */
    public AT_TListType(Vector<String> itemNames, Vector<? extends AT_ITypeInfo> itemTypes) {
        this (itemNames, new Vector<String>(0), itemTypes);
    }

    /** Constructs an AT_TListType which defines the item types for a
     * structural element to have only one ordered set of possible element
     * names and display names with corresponding types.
     * @param itemNames a vector of names that should be used as element
     *                  names inside of a structural element.
     * @param itemDisplayNames a vector of names that should be displayed for
     *                  elements inside of a structural element.
     * @param itemTypes a vector of AT_ITypeInfo that denote the possible
     *                  types for the elements in the same order as
     *                  <code>itemNames</code>.
     */
    public AT_TListType(Vector<String> itemNames, Vector<String> itemDisplayNames, Vector<? extends AT_ITypeInfo> itemTypes) {
        setItemInfo(itemNames, itemDisplayNames, itemTypes);
    }

    /** Constructs an AT_TListType which defines the item types this type of
     * list may recursively contain objects of. The type must be an
     * AT_ITypeInfo.
     * WARNING: This method is used for backward compatibility. Using this
     * interface is not recommended, as the possibility for RTE is higher
     * compared to the casted Type AT_ITypeInfo.
     * @param itemType the Java type that is allowed for all items in this list.
     */
    public AT_TListType(Object itemType) {
        setItemType(itemType);
    }

    /** Returns the item names of this AT_ITypeInfo.
     *  @return the item names.
     */
    public Vector<String> getItemNames() {
        return iItemNames ;
    }

    /** Returns the item display names of this AT_ITypeInfo.
     *  @return the item display names.
     */
    public Vector<String> getItemDisplayNames() {
        return iItemDisplayNames ;
    }


    /** returns the valid item types for this AT_ITypeInfo.
     * @return a vector of AT_ITypeInfoS that contains all item types in the same order than
     * item names can be accessed with this AT_ITypeInfo.
     */
    public Vector<? extends AT_ITypeInfo> getItemTypes() {
        return iItemTypes ;
    }


    /** Returns the AT_ITypeInfo as item for only the first element defined inside of
     * this item (or the one who can be recursively in the list).
     * @return the first <code>IValueInfo</code> for this list or <code>Null</code> if
     * the list is of no items.
     */
    public AT_ITypeInfo getItemInfo() {
        List<?> itemTypes = getItemTypes () ;
        return ((itemTypes == null) || itemTypes.isEmpty()) ? null : (AT_ITypeInfo) itemTypes.get(0) ;
    }

    /** Defines the AT_ITypeInfo as item type for the IValueInfo list.
     * @param itemInfo the type for all values.
     */
    public void setItemInfo(AT_ITypeInfo itemInfo) {
        Vector<AT_ITypeInfo> itemTypes = new Vector<AT_ITypeInfo>(1);
        if (itemInfo != null) {
            itemTypes.add(itemInfo);
        }
        setItemInfo(new Vector<String>(0), itemTypes);
    }

    /** Defines the supported list elements for structural elements
     *  without display names.
     * @param itemNames a vector of names that should be used as element
     *                  names inside of a structural element.
     * @param itemTypes a vector of AT_ITypeInfo that denote the possible
     *                  types for the elements in the same order as
     *                  <code>itemNames</code>.
     */
    public void setItemInfo(Vector<String> itemNames, Vector<? extends AT_ITypeInfo> itemTypes) {
        setItemInfo(itemNames, new Vector<String>(0), itemTypes);
    }

    /** Defines the supported list elements for structural elements that
     *  should all have unnamed or named elements.
     *  By using Vectors, the elements will be returned in the same order
     *  as they are entered in the Vector.
     * @param itemNames a vector of names that should be used as element
     *                  names inside of a structural element.
     * @param itemDisplayNames a vector of names that should be displayed for
     *                  elements inside of a structural element.
     * @param itemTypes a vector of AT_ITypeInfo that denote the possible
     *                  types for the elements in the same order as
     *                  <code>itemNames</code>.
     */
    public void setItemInfo(Vector<String> itemNames, Vector<String> itemDisplayNames, Vector<? extends AT_ITypeInfo> itemTypes) {
        // Rules kept here: null names and display names become empty vectors, but null types are
        // rejected. Display names, when given, must match names in size. When names are given, types
        // must match them in size; with no names any number of types is allowed. For example, two
        // names with one display name throws "2 <> 1".
        if (itemNames == null) {
            itemNames = new Vector<String>(0);
        }
        if (itemDisplayNames == null) {
            itemDisplayNames = new Vector<String>(0);
        }
        if (itemTypes == null) {
            throw new NullPointerException("itemTypes");
        }
        if (!itemDisplayNames.isEmpty() && (itemDisplayNames.size () != itemNames.size())) {
            throw new IllegalArgumentException (itemNames.size() + " <> " + itemDisplayNames.size());
        }
        if (!itemNames.isEmpty() && (itemNames.size () != itemTypes.size())) {
            throw new IllegalArgumentException (itemNames.size() + " <> " + itemTypes.size());
        }
        // The vectors are stored as given, not copied, so later changes by the caller show through
        // this object.
        iItemNames                = itemNames ;
        iItemDisplayNames         = itemDisplayNames ;
        iItemTypes                = itemTypes ;
    }

    /** Defines the AT_ITypeInfo as item type for the IValueInfo list.
     * WARNING: This method is used for backward compatibility. Using the
     * AT_ITypeInfo method is recommended for the AT_TListType interface.
     * @see #setItemInfo(AT_ITypeInfo)
     * @param itemType to be set
     */
    public void setItemType(Object itemType) {
        // null fails the instanceof test too, so a missing item type is reported as
        // IllegalArgumentException rather than clearing the item types.
        if (itemType instanceof AT_ITypeInfo) {
            setItemInfo((AT_ITypeInfo)itemType);
        } else {
            throw new IllegalArgumentException("itemType must implement AT_ITypeInfo");
        }
    }

    /** Returns the AT_ITypeInfo as item for only the first element defined inside of
     * this item (or the one who can be recursively in the list).
     * WARNING: This method is used for backward compatibility. Using the
     * AT_ITypeInfo method is recommended for the AT_TListType interface.
     * @see #getItemInfo()
     * @return the first <code>IValueInfo</code> for this list or <code>Null</code> if
     * the list is of no items.
     */
    public Object getItemType() {
        return getItemInfo();
    }

    /** Defines the human readable representation of the AT_TListType
     * object.
     */
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append ("ItemNames:") ;
        ret.append (getItemNames()) ;
        ret.append (" ItemTypes:") ;
        ret.append (getItemTypes()) ;
        ret.append (" ItemDisplayNames") ;
        ret.append (getItemDisplayNames()) ;
        return ret.toString() ;
    }

    /** Implementation of toString()
     * @return same as toString()
     */
    public String getName() {
        // The name is the full toString text, so it changes whenever items or types change.
        return toString() ;
    }

    /**
     * Covers the same four fields as equals, so equal types hash alike. Properties take part, so
     * two types with the same items but different properties are unequal.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((iItemDisplayNames == null) ? 0 : iItemDisplayNames.hashCode());
        result = prime * result
                + ((iItemNames == null) ? 0 : iItemNames.hashCode());
        result = prime * result
                + ((iItemTypes == null) ? 0 : iItemTypes.hashCode());
        result = prime * result + ((iProperties == null) ? 0 : iProperties.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final AT_TListType other = (AT_TListType) obj;
        if (iItemDisplayNames == null) {
            if (other.iItemDisplayNames != null)
                return false;
        } else if (!iItemDisplayNames.equals(other.iItemDisplayNames))
            return false;
        if (iItemNames == null) {
            if (other.iItemNames != null)
                return false;
        } else if (!iItemNames.equals(other.iItemNames))
            return false;
        if (iItemTypes == null) {
            if (other.iItemTypes != null)
                return false;
        } else if (!iItemTypes.equals(other.iItemTypes))
            return false;
        if (iProperties == null) {
            if (other.iProperties != null)
                return false;
        } else if (!iProperties.equals(other.iProperties))
            return false;
        return true;
    }

    /**
     * Bump sVersion and add a branch in BG_UnPack whenever the order or set of fields written here
     * changes.
     */
    public void BG_Pack(BG_IOutputStream os) throws IOException {
        os.WriteObject(sVersion) ;
        os.WriteObject(iProperties) ;
        os.WriteObject(getItemNames());
        os.WriteObject(getItemDisplayNames());
        os.WriteObject(getItemTypes()) ;
    }

    /**
     * Fields must be read in the same order BG_Pack writes them: version, properties, names,
     * display names, types.
     */
    public void BG_UnPack(BG_IInputStream is) throws IOException {
        Long version = (Long) is.ReadObject() ;
        iProperties = (Hashtable) is.ReadObject() ;
        // Version 1 data kept the single item type under the "ItemType" property. Removing it
        // moves it into the item types and leaves the properties as a freshly built object would
        // have them. If the key is absent, setItemType throws.
        if (version < 2L) {
            setItemType(iProperties.remove("ItemType"));
        } else {
            setItemInfo((Vector<String>)is.ReadObject(),
                    (Vector<String>)is.ReadObject(),
                    (Vector<? extends AT_ITypeInfo>)is.ReadObject()) ;
        }
    }

    /**
     * Expects a word followed by '=', and consumes the '='. The next token read is the start of
     * the value.
     */
    private String readTag(StreamTokenizer in, int tok) throws IOException, BG_EHRSyntaxError {
        if (tok != StreamTokenizer.TT_WORD) {
            throw new BG_EHRSyntaxError ("Unexpected character at line " + in.lineno()) ;
        }

        String sval = in.sval ;

        if (in.nextToken() != '=') {
            throw new BG_EHRSyntaxError ("Missing = at line " + in.lineno()) ;
        }

        return sval ;
    }

    public void BG_ReadFrom(StreamTokenizer in) throws IOException, BG_EHRSyntaxError {
        BG_THumanReadableInputStream his = new BG_THumanReadableInputStream(in) ;
        int tok ;

        // Reads "tag = value" pairs in any order until the closing brace. Tags that never appear
        // keep their current values, and each value is assigned directly without going through
        // setItemInfo.
        for (tok = in.nextToken() ; tok != '}' ; tok = in.nextToken()) {
            String tag = readTag(in, tok) ;

            if ("Properties".equals(tag)) {
                iProperties = (Hashtable) his.ReadObject() ;
            } else if ("ItemNames".equals(tag)) {
                iItemNames = (Vector<String>) his.ReadObject() ;
            } else if ("ItemDisplayNames".equals(tag)) {
                iItemDisplayNames = (Vector<String>)his.ReadObject() ;
            } else if ("ItemTypes".equals(tag)) {
                iItemTypes = (Vector<? extends AT_ITypeInfo>) his.ReadObject() ;
            } else {
                throw new BG_EHRSyntaxError
                ("Unknown keyword " + tag + " at line " + in.lineno()) ;
            }
        }

        // The closing brace is handed back so the caller that opened the block can consume it.
        in.pushBack() ; /* return the terminating } */

        // Same legacy conversion as BG_UnPack, for text written while the item type was still a
        // property.
        if (iProperties.containsKey("ItemType")) {
            // resolve old properties...
            setItemType(iProperties.remove("ItemType"));
        }
    }

    /**
     * Writes only the tags BG_ReadFrom accepts, each on the incremented indent. The enclosing
     * braces are left to the caller.
     */
    public void BG_WriteTo(PrintWriter os) throws IOException {
        BG_THumanReadableOutputStream hos = new BG_THumanReadableOutputStream(os) ;
        String indent = hos.IncrementIndent() ;

        hos.WriteRawln("") ;
        hos.WriteRaw(indent + "Properties = ") ;
        hos.WriteObject(iProperties) ;
        hos.WriteRaw(indent + "ItemNames = ") ;
        hos.WriteObject(iItemNames) ;
        hos.WriteRaw(indent + "ItemDisplayNames = ") ;
        hos.WriteObject(iItemDisplayNames);
        hos.WriteRaw(indent + "ItemTypes = ") ;
        hos.WriteObject(iItemTypes) ;
        hos.DecrementIndent() ;
    }
}
