/*
 * Holds one credential record as a mutable bean: its setters check value lengths against a shared
 * limit table and mark changed fields in a bit mask. getColsToUpd turns that mask into a map from
 * column name to value, and ClearDirtyFlags resets the mask. Column names and limit indexes come
 * from the credential constants in A_IIF. BG_Pack and BG_UnPack write and read the fields,
 * including the mask, in one fixed order.
 */
package com.dorviza.server.auth.clt;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Date;
import java.util.Hashtable;
import java.util.Objects;

public final class A_TCredential implements Cloneable,BG_IPackable,BG_IHumanReadable {
			/**
			 * Written as the first packed value, ahead of the id.
			 */
			private static final Short sVersion1=1; 
			// maximum column lengths, -1 means unchecked
			private static int[] sLengths=new int[A_IIF.sAECredentialsCols.length];
			// dirty flags
			private static final int sFId=1;
			private static final int sFName=2; 
			private static final int sFUserName=4; 
			private static final int sFDescription=8; 
			// high index 8, must not exceed 31
			private int iDirtyFlags=0;
			private String iId;
			private String iName;
			private String iUserName; 
			private String iDescription; 
			private Date iCreated; 
			private Date iResetPwLast; 
			
			static { // initialize column lengths for checking
					// Filling the table with -1 means no setter rejects a value until SetLengths
					// is called.
					for (int i=0;i<sLengths.length;i++) sLengths[i]=-1;				
			}
			
			/**
			 * Replaces the table shared by every instance without copying it, so later changes to
			 * the caller's array also take effect. The array must reach at least index 3, the
			 * description column, or the setters throw ArrayIndexOutOfBoundsException.
			 */
			public static void SetLengths(int[] pLengths) {
				sLengths=pLengths;
			}		
			
			/**
			 * Equality rests on the id alone: two records with id "7" but different names are
			 * equal, and a record with a null id is never equal to anything, not even itself.
			 */
			public boolean equals(Object pOther) {
				boolean res=false;
				if ((iId!=null)&&(pOther instanceof A_TCredential)) {
					res=iId.equals(((A_TCredential)pOther).getId());
				}
				return res;
			}
			
			/**
			 * Object.clone makes a shallow copy, so the dirty flags are copied but the Date
			 * objects are shared, and mutating one of them changes both records.
			 */
			public A_TCredential clone() {	
				try {
					A_TCredential i=(A_TCredential)super.clone();
					return i;
				}catch(CloneNotSupportedException e) {
					// will never occur
					throw new RuntimeException("A_TCredential should be cloneable",e);			
				}			
			}
			
			public String getId() {
				return iId;
			}

			public String getName() {
				return iName;
			}

			public String getUserName() {
				return iUserName;
			}
			
			public Date getCreated() {
				return iCreated;
			}

			public Date getResetPwLast() {
				return iResetPwLast;
			}
			
			public String getDescription() {
				return iDescription;
			}

			public void setId(String pId) {
				iId=pId;
				// Setting the id marks it dirty, but getColsToUpd never puts the id in its map.
				iDirtyFlags|=sFId;
			}
			
			public void setCreated(Date pCreated) {
				iCreated=pCreated;
			}
			
			public void setResetPwLast(Date pResetPwLast) {
				iResetPwLast=pResetPwLast;
			}
						
			public void setName(String pName) {
				// A value is rejected only when it is longer than a positive limit: with a limit
				// of 64, a length of 70 throws and 64 passes, and a limit of -1 or 0 turns the
				// check off. This setter marks the name dirty even when the value is unchanged.
				if ((pName!=null)&&(pName.length()>sLengths[(int)A_IIF.sAECredentialsColName])&&(0<sLengths[(int)A_IIF.sAECredentialsColName])) {
					 throw new IllegalArgumentException("Name too long: "+pName.length());
				}
				iName=pName;
				iDirtyFlags|=sFName;
			}

			public void setUserName(String pUserName) {
				if ((pUserName!=null)&&(pUserName.length()>sLengths[(int)A_IIF.sAECredentialsColUserName])&&(0<sLengths[(int)A_IIF.sAECredentialsColUserName])) {
					 throw new IllegalArgumentException("UserName too long: "+pUserName.length());
				}
				// Assigning only on an actual change means an equal value is not reported by
				// getColsToUpd.
				if (!Objects.equals(iUserName, pUserName)) {
					iUserName=pUserName;
					iDirtyFlags|=sFUserName;
				}
			}

			public void setDescription(String pDescription) {
				if ((pDescription!=null)&&(pDescription.length()>sLengths[(int)A_IIF.sAECredentialsColDescription])&&(0<sLengths[(int)A_IIF.sAECredentialsColDescription])) {
					 throw new IllegalArgumentException("Description too long: "+pDescription.length());
				}				
				if (!Objects.equals(iDescription, pDescription)) {
					iDescription=pDescription;
					iDirtyFlags|=sFDescription;
				}
			}

			private boolean IsDirty(int pF) {
				return ((iDirtyFlags&pF)!=0);
			}
			
			public void ClearDirtyFlags() {	
				iDirtyFlags=0;
			}

			/**
			 * Name and user name are added when dirty; description only when dirty and non-null,
			 * since Hashtable rejects null values. With no entries the method returns null rather
			 * than an empty map, so callers must check for null. The flags are not cleared here.
			 */
			public Hashtable<String, Object> getColsToUpd() {
				Hashtable<String, Object> res=new Hashtable<>(5);			
				if (IsDirty(sFName)) {
					res.put(A_IIF.sAECredentialsCols[(int)A_IIF.sAECredentialsColName],iName);
				}
				if (IsDirty(sFUserName)) {
					res.put(A_IIF.sAECredentialsCols[(int)A_IIF.sAECredentialsColUserName],iUserName);
				}			
				if ((IsDirty(sFDescription))&&(iDescription!=null)) {
					res.put(A_IIF.sAECredentialsCols[(int)A_IIF.sAECredentialsColDescription],iDescription);
				}
				if (res.size()<=0) {
					res=null;
				}
				return res;			
			}
			
			public final void BG_Pack(BG_IOutputStream pO) throws IOException {
				pO.WriteObject(sVersion1);
				pO.WriteObject(iId);
				// Because the dirty mask is packed with the record, an unpacked copy reports the
				// same changed columns; BG_UnPack must read the values in exactly this order.
				pO.PushBG_TInt32(iDirtyFlags);
				pO.WriteObject(iName);
				pO.WriteObject(iUserName);
				pO.WriteObject(iDescription);
				pO.WriteObject(iCreated);
				pO.WriteObject(iResetPwLast);
			}	
			
			public final void BG_UnPack(BG_IInputStream pO) throws IOException {
				// version, read but not evaluated
				((Number)pO.ReadObject()).shortValue();
				iId=(String)pO.ReadObject();
				iDirtyFlags=pO.PullBG_TInt32();
				iName=(String)pO.ReadObject();
				iUserName=(String)pO.ReadObject();
				iDescription=(String)pO.ReadObject();
				iCreated=(Date)pO.ReadObject();
				iResetPwLast=(Date)pO.ReadObject();
			}	
			
			public void BG_WriteTo(PrintWriter pO) throws IOException {
				BG_THumanReadableOutputStream ohr=new BG_THumanReadableOutputStream(pO);
				final String istring=ohr.IndentString();
				ohr.WriteRawln("");
				ohr.WriteRaw(istring); ohr.WriteRaw("[ Version ] = "); ohr.WriteObject(sVersion1);
				ohr.WriteRaw(istring); ohr.WriteRaw("[ Id ] = "); ohr.WriteObject(iId);
				ohr.WriteRaw(istring); ohr.WriteRaw("[ DirtyFlags ] = "); ohr.WriteObject(Integer.valueOf(iDirtyFlags));
				ohr.WriteRaw(istring); ohr.WriteRaw("[ Name ] = "); ohr.WriteObject(iName);
				ohr.WriteRaw(istring); ohr.WriteRaw("[ UserName ] = "); ohr.WriteObject(iUserName);
				ohr.WriteRaw(istring); ohr.WriteRaw("[ Description ] = "); ohr.WriteObject(iDescription);
				ohr.WriteRaw(istring); ohr.WriteRaw("[ Created ] = "); ohr.WriteObject(iCreated);
				ohr.WriteRaw(istring); ohr.WriteRaw("[ ResetPwLast ] = "); ohr.WriteObject(iResetPwLast);
			}	
			
			public void BG_ReadFrom(StreamTokenizer pI) throws IOException, BG_EHRSyntaxError {
				new BG_THumanReadableInputStream(pI);
			}	
}
