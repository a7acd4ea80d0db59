/*
 * Holds one user record and tracks which of its fields have changed, so that only those fields are
 * sent as column updates. Each field has a bit in iDirtyFlags that a setter sets, getColsToUpd
 * turns the set bits into a map of column name to new value, and ClearDirtyFlags resets them.
 * Setters check string lengths against the static sLengths table, which is indexed like
 * A_IIF.sAEUsersCols. Instances are equal by id, and they can be written to and read from a binary
 * stream tagged with a version, or dumped as labelled text.
 */
package com.dorviza.server.auth.clt;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Hashtable;

public final class A_TUser implements Cloneable,BG_IPackable,BG_IHumanReadable {
private static final Short sVersion1=Short.valueOf( (short)1 );
private static final Short sVersion2=Short.valueOf( (short)2 );
/**
 * Starts at -1 in every slot, and each length check needs a positive limit, so no setter rejects
 * anything until SetLengths supplies real limits.
 */
private static int[] sLengths=new int[A_IIF.sAEUsersCols.length];static {
	for(int isL=0;isL<sLengths.length;isL++)
		sLengths[isL]=-1;
}

/**
 * Each flag is a distinct power of two, so flags can be OR-ed together and tested alone. For
 * example, setName followed by setEMail gives iDirtyFlags 4|8 = 12.
 */
private static final int sFId=1;
private static final int sFTyp=2;
private static final int sFName=4;
private static final int sFEMail=8;
private static final int sFDisplayName=16;
private static final int sFDescription=32;
private static final int sFLanguage=64;
private static final int sFSysAdm=128;

private int iDirtyFlags=0;


private String iId;
private String iTyp;
private String iName;
private String iDisplayName;
private java.util.Date iCreated;
private java.util.Date iLastLogon;
private String iEMail;
private String iDescription;
private String iAdmin;
private String iLanguage;
private String iSysAdm;

/** Sets the maximum lengths of the columns, used to validate the setters.
*/
public static void SetLengths(int[] aLengths) {
// The array reference is stored as given and shared by all instances. The setters read its slots
// 1, 2, 5, 9, 14 and 15, so those indices must match A_IIF.sAEUsersCols.
sLengths=aLengths;
}

/**
 * Equality rests on the id alone. An instance whose id is null is unequal to every object, itself
 * included.
 */
public boolean equals(Object aX) {
boolean me=false;
if(iId !=null && aX !=null && aX instanceof A_TUser) {
me=iId.equals(((A_TUser)aX).getId());
}
return me;
}

public int hashCode() {
// Matches equals: equal ids give equal hashes, and a null id hashes to 0.
return iId != null ? iId.hashCode() : 0;
}

public A_TUser clone() {
try {
// Object.clone copies fields shallowly, so the copy shares the Date objects with the original and
// copies the current dirty flags.
return (A_TUser)super.clone();
} catch(CloneNotSupportedException anEx) {
throw new RuntimeException("A_TUser should be cloneable",anEx);
}
}

public String getId() {
return iId;
}

public java.util.Date getCreated() {
return iCreated;
}

public java.util.Date getLastLogon() {
return iLastLogon;
}

public String getType() {
return iTyp;
}

public String getDisplayName() {
return iDisplayName;
}

public String getEMail() {
return iEMail;
}

public String getName() {
return iName;
}

public String getDescription() {
return iDescription;
}

public String getLanguage() {
// A language that was never set is reported as "en".
return iLanguage != null ? iLanguage : "en";
}

public boolean isAdmin() {
return "Y".equals(iAdmin);
}

public boolean isSysAdm() {
return "Y".equals(iSysAdm);
}

public boolean isADUser() {
return "D".equals(iTyp);
}

public boolean isAEUser() {
return "I".equals(iTyp);
}

public boolean isWinUser() {
return "W".equals(iTyp);
}

public boolean isIDPUser() {
// True for any type other than "I", "W" or "D", including a null type.
return !"I".equals(iTyp) && !"W".equals(iTyp) && !"D".equals(iTyp);
}

public void setId(String aId) {
iId=aId;
iDirtyFlags|=sFId;
}

public void setCreated(java.util.Date aCreated) {
iCreated=aCreated;
}

public void setLastLogon(java.util.Date aLastLogon) {
iLastLogon=aLastLogon;
}

/** Sets type
*/
public void setType(String aTyp) {
// A null value or a limit of zero or less skips the check. For example, with a limit of 1, "AB"
// (length 2) throws.
if(aTyp!=null && aTyp.length() > sLengths[1] && 0 < sLengths[1]) {
throw new IllegalArgumentException("Type too long: "+aTyp.length());
}
iTyp=aTyp;
iDirtyFlags|=sFTyp;
}

/** Sets name
*/
public void setName(String aName) {
if(aName!=null && aName.length() > sLengths[2] && 0 < sLengths[2]) {
throw new IllegalArgumentException("Name too long: "+aName.length());
}
iName=aName;
iDirtyFlags|=sFName;
}

/** Sets displayName
*/
public void setDisplayName(String aDisplayName) {
if(aDisplayName!=null && aDisplayName.length() > sLengths[9] && 0 < sLengths[9]) {
throw new IllegalArgumentException("DisplayName too long: "+aDisplayName.length());
}
// The flag is set only when the value really changes, so setting the same display name again adds
// no column to the update.
if(!java.util.Objects.equals(iDisplayName,aDisplayName)) {
iDisplayName=aDisplayName;
iDirtyFlags|=sFDisplayName;
}
}

/** Sets EMail
*/
public void setEMail(String aEMail) {
if(aEMail!=null && aEMail.length() > sLengths[5] && 0 < sLengths[5]) {
throw new IllegalArgumentException("EMail too long: "+aEMail.length());
}
if(!java.util.Objects.equals(iEMail,aEMail)) {
iEMail=aEMail;
iDirtyFlags|=sFEMail;
}
}

/** Sets description
*/
public void setDescription(String aDescription) {
if(aDescription!=null && aDescription.length() > sLengths[14] && 0 < sLengths[14]) {
throw new IllegalArgumentException("Description too long: "+aDescription.length());
}
if(!java.util.Objects.equals(iDescription,aDescription)) {
iDescription=aDescription;
iDirtyFlags|=sFDescription;
}
}

/** Sets language-code
*/
public void setLanguage(String aLanguage) {
if(aLanguage!=null && aLanguage.length() > sLengths[15] && 0 < sLengths[15]) {
throw new IllegalArgumentException("Language-code too long: "+aLanguage.length());
}
if(!java.util.Objects.equals(iLanguage,aLanguage)) {
iLanguage=aLanguage;
iDirtyFlags|=sFLanguage;
}
}

/** Sets admin
*/
public void setAdmin(boolean anAdmin) {
iAdmin=anAdmin?"Y":"N";
}

/** Sets sysAdm
*/
public void setSysAdm(boolean anSysAdm) {
// Compares against isSysAdm(), which reads a null field as false. So setSysAdm(false) on a null
// field leaves it null and not dirty.
if(this.isSysAdm()!=anSysAdm) {
iSysAdm=anSysAdm?"Y":"N";
iDirtyFlags|=sFSysAdm;
}
}

private boolean IsDirty(int aF) {
return(iDirtyFlags&aF)!=0;
}

public void ClearDirtyFlags() {
iDirtyFlags=0;
}

public java.util.Hashtable<String,Object> getColsToUpd() {
// Builds a map from column names in A_IIF.sAEUsersCols to values, only for dirty fields.
Hashtable<String,Object> aColsToUpd=new Hashtable<String,Object>(5);
// Generate column update list.
if(this.IsDirty(sFTyp)) {
aColsToUpd.put(A_IIF.sAEUsersCols[1],iTyp);
}
if(this.IsDirty(sFName)) {
aColsToUpd.put(A_IIF.sAEUsersCols[2],iName);
}
if(this.IsDirty(sFDisplayName)) {
aColsToUpd.put(A_IIF.sAEUsersCols[9],iDisplayName);
}
// Hashtable rejects null values, so a dirty e-mail, description or language that is null is left
// out rather than cleared.
if(this.IsDirty(sFEMail) && iEMail!=null) {
aColsToUpd.put(A_IIF.sAEUsersCols[5],iEMail);
}
if(this.IsDirty(sFDescription) && iDescription!=null) {
aColsToUpd.put(A_IIF.sAEUsersCols[14],iDescription);
}
if(this.IsDirty(sFLanguage) && iLanguage!=null) {
aColsToUpd.put(A_IIF.sAEUsersCols[15],iLanguage);
}
if(this.IsDirty(sFSysAdm)) {
aColsToUpd.put(A_IIF.sAEUsersCols[17],iSysAdm);
}
// Callers get null rather than an empty map when nothing is dirty.
if(aColsToUpd.size()<=0) aColsToUpd=null;
return aColsToUpd;
}

/**
 * The write order must match BG_UnPack field for field. sysAdm comes last so that streams tagged
 * version 1 can simply end before it.
 */
public final void BG_Pack(BG_IOutputStream out) throws java.io.IOException {
out.WriteObject(sVersion2);
out.WriteObject(iId);
out.PushBG_TInt32(iDirtyFlags);
out.WriteObject(iTyp);
out.WriteObject(iName);
out.WriteObject(iCreated);
out.WriteObject(iEMail);
out.WriteObject(iAdmin);
out.WriteObject(iDisplayName);
out.WriteObject(iLastLogon);
out.WriteObject(iDescription);
out.WriteObject(iLanguage);
out.WriteObject(iSysAdm);
}

public final void BG_UnPack(BG_IInputStream in) throws java.io.IOException {
short aVersion=((Number)in.ReadObject()).shortValue();
iId=(String)in.ReadObject();
// Dirty flags travel with the object, so a receiver can still build the same column updates.
iDirtyFlags=in.PullBG_TInt32();
iTyp=(String)in.ReadObject();
iName=(String)in.ReadObject();
iCreated=(java.util.Date)in.ReadObject();
iEMail=(String)in.ReadObject();
iAdmin=(String)in.ReadObject();
iDisplayName=(String)in.ReadObject();
iLastLogon=(java.util.Date)in.ReadObject();
iDescription=(String)in.ReadObject();
iLanguage=(String)in.ReadObject();
// Only version 2 streams carry sysAdm. For any other version, iSysAdm keeps the value it had
// before unpacking.
if(sVersion2.shortValue()==aVersion) {
iSysAdm=(String)in.ReadObject();
}
}

public void BG_WriteTo(PrintWriter out) throws java.io.IOException {
// Writes each field on its own indented line as "[ Label ] = value", in the same order as the
// binary form.
BG_THumanReadableOutputStream w=new BG_THumanReadableOutputStream(out);
String indent=w.IndentString();
w.WriteRawln("");
w.WriteRaw(indent);
w.WriteRaw("[ Version ] = ");
w.WriteObject(sVersion1);
w.WriteRaw(indent);
w.WriteRaw("[ Id ] = ");
w.WriteObject(iId);
w.WriteRaw(indent);
w.WriteRaw("[ DirtyFlags ] = ");
w.WriteObject(new Integer(iDirtyFlags));
w.WriteRaw(indent);
w.WriteRaw("[ Type ] = ");
w.WriteObject(iTyp);
w.WriteRaw(indent);
w.WriteRaw("[ Name ] = ");
w.WriteObject(iName);
w.WriteRaw(indent);
w.WriteRaw("[ Created ] = ");
w.WriteObject(iCreated);
w.WriteRaw(indent);
w.WriteRaw("[ EMail ] = ");
w.WriteObject(iEMail);
w.WriteRaw(indent);
w.WriteRaw("[ Admin ] = ");
w.WriteObject(iAdmin);
w.WriteRaw(indent);
w.WriteRaw("[ DisplayName ] = ");
w.WriteObject(iDisplayName);
w.WriteRaw(indent);
w.WriteRaw("[ LastLogon ] = ");
w.WriteObject(iLastLogon);
w.WriteRaw(indent);
w.WriteRaw("[ Description ] = ");
w.WriteObject(iDescription);
w.WriteRaw(indent);
w.WriteRaw("[ Language ] = ");
w.WriteObject(iLanguage);
w.WriteRaw(indent);
w.WriteRaw("[ SysAdm ] = ");
w.WriteObject(iSysAdm);
}

public void BG_ReadFrom(StreamTokenizer in) throws java.io.IOException,BG_EHRSyntaxError {
new BG_THumanReadableInputStream(in);
}

public String FQUN() {
return FQUN(iTyp,iName);
}

public static String FQUN(String aTyp, String aName) {
// Users of type "W" are named by their bare name. Every other type gets a prefix, so type "I" with
// name "admin" gives "I::admin", and a null type gives "null::admin".
if("W".equals(aTyp)) {
return aName;
} else {
return aTyp+"::"+aName;
}
}


}
