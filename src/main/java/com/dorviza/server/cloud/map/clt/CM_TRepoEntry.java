/*
 * Holds the fields shared by repository entries: node id, name, path, full path, and creation and
 * modification dates. initialize fills them from a CM_TRSJsonParser. BG_Pack and BG_UnPack
 * serialize them field by field, and BG_WriteTo prints them. Subclasses add their own fields, and
 * their parser classes call initialize before setting those extras.
 */
package com.dorviza.server.cloud.map.clt;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;

public abstract class CM_TRepoEntry implements BG_IPackable, BG_IHumanReadable {
	public static final String sCloudId = "CloudId";
	public static final String sCloudML = "CloudML";
	public static final String sCloudBy = "CloudBy";
	public static final String sCloudAt = "CloudAt";

	public static final String sCloudSync = "CloudSync";
	public static final String sCloudSync2 = "CloudSync2";
	
    private String  iNodeId;
    private Date    iCreated;
    private Date    iModified;
    protected String  iPath;
    protected String  iName;
    private String  iFullPath; // name is not always appended at the end of the path
    
    /**
     * nodeId must be read first: getStringProperty runs the parser's property indexing, which sets
     * the node that getName, getPath and getFullPath read.
     */
    protected void initialize(CM_TRSJsonParser parser) throws ParseException, UnsupportedEncodingException {
        setNodeId(parser.getStringProperty("nodeId"));
        setName(parser.getName());
        setPath(parser.getPath());
        
        setFullPath(parser.getFullPath());
        
        setModified(parser.getModificationDate());
        setCreated(parser.getCreationDate());
    }

    /**
     * Equality uses only the node id, so an entry with a null id equals nothing, not even itself.
     */
    @Override
    public boolean equals(Object aObject) {
        if (iNodeId != null && aObject != null && aObject instanceof CM_TRepoEntry)
            return iNodeId.equals(((CM_TRepoEntry)aObject).getNodeId());
        else
            return false;
    }
    
    public String getNodeId() {
        return iNodeId;
    }
    
    public Date getCreated() {
        return iCreated;
    }
    
    public Date getModified() {
        return iModified;
    }
    
    public String getName() {
        return iName;
    }
    
    public String getPath() {
        return iPath;
    }

    /**
     * A non-empty stored full path wins. Otherwise the name is encoded with CM_TProxy.encodeString
     * and appended after a "/", so path "/a" and name "b" give "/a/" plus the encoded "b". With no
     * name, the path alone is returned, even if null.
     */
    public String getFullPath() {
        if (iFullPath != null && !iFullPath.isEmpty())
            return iFullPath;
        else if (iName != null && !iName.isEmpty())
            return iPath + "/" + CM_TProxy.encodeString(iName);
        else
        	return iPath;
    }


    void setNodeId(String aNodeId) {
        iNodeId = aNodeId;
    }
    
    void setModified(Date aDate) {
        iModified = aDate;
    }
    
    void setCreated(Date aDate) {
        iCreated = aDate;
    }
    
    public void setPath(String aPath) {
        iPath = aPath;
    }
    
    public void setName(String aName) {
        iName = aName;
    }

    private void setFullPath(String aPath) {
        iFullPath = aPath;
    }


    // PACK and UnPack methods

    public void BG_Pack(BG_IOutputStream aOut) throws IOException {
        // The six values go in a fixed order that BG_UnPack reads back; any change must be made in
        // both methods.
        aOut.WriteObject(iNodeId   );
        aOut.WriteObject(iCreated  );
        aOut.WriteObject(iModified );
        aOut.WriteObject(iPath     );
        aOut.WriteObject(iName     );
        aOut.WriteObject(iFullPath );
    }
    
    /**
     * Each cast expects the value BG_Pack wrote at that position, so a different order fails with
     * a ClassCastException.
     */
    public void BG_UnPack(BG_IInputStream aIn) throws IOException {
        iNodeId    = (String) aIn.ReadObject();
        iCreated   = (Date ) aIn.ReadObject();
        iModified  = (Date ) aIn.ReadObject();
        iPath      = (String) aIn.ReadObject();
        iName      = (String) aIn.ReadObject();
        iFullPath  = (String) aIn.ReadObject();
    }

    public void BG_ReadFrom(StreamTokenizer aTokenizer) throws IOException, BG_EHRSyntaxError {
    }

    /**
     * Starts with an empty line, then writes one labelled value per field, each after the stream's
     * indent string.
     */
    public void BG_WriteTo(PrintWriter aInteractiveConsole) throws IOException {
        BG_THumanReadableOutputStream st = new BG_THumanReadableOutputStream(aInteractiveConsole);
        String indent = st.IndentString();
        
        st.WriteRawln("");
        st.WriteRaw(indent);
        st.WriteRaw("[ NodeId ] = ");
        st.WriteObject(iNodeId);
        st.WriteRaw(indent);
        st.WriteRaw("[ Created ] = ");
        st.WriteObject(iCreated);
        st.WriteRaw(indent);
        st.WriteRaw("[ Modified ] = ");
        st.WriteObject(iModified);
        st.WriteRaw(indent);
        st.WriteRaw("[ Path ] = ");
        st.WriteObject(iPath);
        st.WriteRaw(indent);
        st.WriteRaw("[ Name ] = ");
        st.WriteObject(iName);
        st.WriteRaw(indent);
        st.WriteRaw("[ FullPath ] = ");
        st.WriteObject(iFullPath);
    }

}
