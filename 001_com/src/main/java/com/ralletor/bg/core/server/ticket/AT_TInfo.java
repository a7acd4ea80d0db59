package com.ralletor.bg.core.server.ticket;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Vector;

/**
 * allocation ticket information. Apart from the id, the members can only be set by
 * unpacking or reading.
 */
public class AT_TInfo implements BG_IPackable, BG_IHumanReadable{
  
  /**
   * version of this type (used for bg-persistence)
   */
  private static final BG_TUInt8 sVersion3 = new BG_TUInt8(3);
  
  /**
   * version of this type.
   */
  private static final BG_TUInt8 sVersion4 = new BG_TUInt8(4);
  
  /**
   * get the id
   * @return the id
   */
  public String ID() {
    return iID;
  }
  
  private String iID;  
  
  /**
   * get the taskname
   * @return the taskname
   */
  String TaskName() {
    return iTaskName;
  }
  
  private String iTaskName;
  
  /**
   * get the allocation ticket description text
   * @return the description
   */
  String Description() {
    return iDescription;
  }
  
  private String iDescription;
  
  /**
   * get if the allocation ticket may be switched to public
   * @return true if the allocation ticket may be switched to public, otherwise false
   */
  Boolean Public() {
    return iPublic;
  }
  
  private Boolean iPublic;
  
  /**
   * get the user specific description
   * @return the user specific description
   */
  String UserDescription() {
    return iUserDescription;
  }
  
  private String iUserDescription;
  
  /**
   * get the filtertags
   * @return The filtertags
   */
  Vector<String> Tags(){
	  return iTags;
  }
  
  private Vector<String> iTags;
  
  /**
   * set the new id.
   * @param id the new id
   */
  public void setID(String id) {
    iID = id;
  }
    
  
  @Override
  public void BG_Pack(BG_IOutputStream out)  throws IOException {    
    // This always writes version 4, so all six fields follow and a reader expects both the user
    // description and the tags.
    out.WriteObject(sVersion4);
    out.WriteObject(iID);
    out.WriteObject(iTaskName);
    out.WriteObject(iDescription);
    out.WriteObject(iPublic);
    out.WriteObject(iUserDescription);
    out.WriteObject(iTags);
  }
  
  @Override
  public void BG_UnPack(BG_IInputStream in) throws IOException {
    // The version is read first and decides which trailing fields follow. Below 3 there is no user
    // description, and below 4 there are no tags. The field order must match BG_Pack exactly.
    int version = ((BG_TUInt8) in.ReadObject()).intValue();
    iID = (String) in.ReadObject();
    iTaskName = (String) in.ReadObject();
    iDescription = (String) in.ReadObject();
    iPublic = (Boolean) in.ReadObject();
    if(version >= sVersion3.intValue()) {
    	iUserDescription = (String) in.ReadObject();
    } else {
    	// Data from before version 3 has no user description, so it becomes an empty string.
    	iUserDescription = "";
    }
    if(version >= sVersion4.intValue()) {
    	// The element type is not checked by this cast, so a non-String element only fails where
    	// it is later used as a String.
    	iTags = (Vector<String>) in.ReadObject();
    } else {
    	// Data from before version 4 has no tags, so it becomes an empty vector.
    	iTags = new Vector<String>();
    }
  }
  
  @Override
  public void BG_WriteTo(PrintWriter writer) throws IOException  {
    BG_THumanReadableOutputStream out = new BG_THumanReadableOutputStream(writer);
    out.WriteObject(sVersion4);
    out.WriteObject(iID);
    out.WriteObject(iTaskName);
    out.WriteObject(iDescription);
    out.WriteObject(iPublic);
    out.WriteObject(iUserDescription);
    out.WriteObject(iTags);
  }

  @Override
  public void BG_ReadFrom(StreamTokenizer tokenizer) throws IOException, BG_EHRSyntaxError  {
    BG_THumanReadableInputStream in = new BG_THumanReadableInputStream(tokenizer);
    // The version handling and field order are the same as in BG_UnPack, applied to the
    // human-readable token stream. They must stay in step with BG_WriteTo.
    int version = ((BG_TUInt8) in.ReadObject()).intValue();
    iID = (String) in.ReadObject();
    iTaskName = (String) in.ReadObject();
    iDescription = (String) in.ReadObject();
    iPublic = (Boolean) in.ReadObject();
    if(version >= sVersion3.intValue()) {
    	iUserDescription = (String) in.ReadObject();
    } else {
    	iUserDescription = "";
    }
    if(version >= sVersion4.intValue()) {
    	iTags = (Vector<String>) in.ReadObject();
    } else {
    	iTags = new Vector<String>();
    }
  }
  
}
