/*
 * Holds one job record whose fields change only through setters. Each setter first cuts text to a
 * per-column limit taken from a static table shared by every instance, then raises a bit in a
 * dirty mask only when the stored value really changes. GetColsToUpd turns the raised bits into a
 * table of column name to new value. The fields are also carried in a fixed, versioned order
 * through BG_Pack and BG_UnPack, in a column-keyed Hashtable through ToDict and FromDict, and into
 * template names through FillTemplate. SetLengths affects only setter calls made after it; until
 * then every limit is -1 and nothing is cut.
 */
package com.ralletor.bg.core.server.elm.job;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_EException;
import com.ralletor.bg.core.server.templatenames.T_TName;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Date;
import java.util.Hashtable;

/**
 * BG_Pack and BG_UnPack make up the binary side, BG_WriteTo and BG_ReadFrom the readable side.
 * Identity rests only on iJID, which sits apart from the change-tracked fields.
 */
public final       class J_TJobWrapper implements BG_IPackable,  BG_IHumanReadable
{
   /**
    * Version tags for the packed layout. BG_Pack writes sVersion8. BG_UnPack assumes sVersion1 for
    * a stream with no tag, and compares the tag with sVersion4 to sVersion8 to decide which
    * trailing fields the stream holds.
    */
   private static final Short                              sVersion1    = new Short ( ( short )1 );
   private static final Short                              sVersion3    = new Short ( ( short )3 );
   private static final Short                              sVersion4    = new Short ( ( short )4 );
   private static final Short                              sVersion5    = new Short ( ( short )5 );
   private static final Short                              sVersion6    = new Short ( ( short )6 );
   private static final Short                              sVersion7    = new Short ( ( short )7 );
   private static final Short                              sVersion8    = new Short ( ( short )8 );
   /**
    * Maximum length per job column, read by the setters through Truncate. Slot n belongs to the
    * same field as J_IIF.sJobCols[n] in ToDict and J_TProxy.JobColumnName(n) in GetColsToUpd; for
    * example, slot 3 is the name and slot 8 the first category. A value of -1 means no limit. The
    * array is static, so one SetLengths call changes the limits for every wrapper.
    */
   private static int[]                                    sLengths     = new int[ J_IIF.sJobCols.length ];
   /**
    * One bit per change-tracked field, bits 0 to 25, so all of them fit in the int iDirtyFlags.
    * For example, changing the name and then the due date leaves the mask at 1 | 16 = 17, and
    * IsDirty(sFDueDate) reports true.
    */
   public  static final int                                sFName       = ( 1 << 0 );
   public  static final int                                sFOrderId    = ( 1 << 1 );
   public  static final int                                sFSubOrderId = ( 1 << 2 );
   public  static final int                                sFCreationDate  = ( 1 << 3 );
   public  static final int                                sFDueDate       = ( 1 << 4 );
   public  static final int                                sFUrl           = ( 1 << 5 );
   public  static final int                                sFDescription   = ( 1 << 6 );
   public  static final int                                sFCategory      = ( 1 << 7 );
   public  static final int                                sFCustomer      = ( 1 << 8 );
   public  static final int                                sFArchived      = ( 1 << 9 );
   public  static final int                                sFActor         = ( 1 << 10 );
   public  static final int                                sFActorDate     = ( 1 << 11 );
   public  static final int                                sFCustomerRef   = ( 1 << 12 );
   public  static final int                                sFCategory2     = ( 1 << 13 );
   public  static final int                                sFCategory3     = ( 1 << 14 );
   public  static final int                                sFScopeMode     = ( 1 << 15 );
   public  static final int                                sFCSR           = ( 1 << 16 );
   public  static final int                                sFCSREMail      = ( 1 << 17 );
   public  static final int                                sFCreatedFrom   = ( 1 << 18 );
   public  static final int                                sFProjectId     = ( 1 << 19 );
   public  static final int                                sFCategory4     = ( 1 << 20 );
   public  static final int                                sFCategory5     = ( 1 << 21 );
   public  static final int                                sFCategory6     = ( 1 << 22 );
   public  static final int                                sFCategory7     = ( 1 << 23 );
   public  static final int                                sFUTemplTic1    = ( 1 << 24 );
   public  static final int                                sFUTemplTic2    = ( 1 << 25 );
   // Template names
   public  static final String				         sTNJobName            = "job";
   public  static final String				         sTNJobID              = "jobid";
   public  static final String				         sTNJobOrderId         = "joborderid";
   public  static final String				         sTNJobSubOrderId      = "jobsuborderid";
   public  static final String				         sTNJobDescription     = "jobdescription";
   public  static final String				         sTNJobDueDate         = "jobduedate";
   public  static final String				         sTNJobDueTime         = "jobduetime";
   public  static final String                             sTNJobCategory        = "jobcategory";
   public  static final String                             sTNJobCategory2       = "jobcategory2";
   public  static final String                             sTNJobCategory3       = "jobcategory3"; 
   public  static final String                             sTNJobCustomer        = "jobcustomer";
   public  static final String				         sTNJobCustomerRef     = "jobcustomerref";
   public  static final String				         sTNJobCSR             = "jobcsr";
   public  static final String				         sTNJobCSREMail        = "jobcsremail";
   public  static final String				         sTNJobCustomerName     = "jobcustomername";
   public  static final String                             sTNJobCustomerDesc     = "jobcustomerdesc";
   public  static final String                             sTNJobCustomerContact1 = "customercontact1";
   public  static final String                             sTNJobCustomerContact2 = "customercontact2";
   public  static final String                             sTNJobCustomerContact3 = "customercontact3";
   public  static final String                             sTNJobCustomerEmail1   = "customeremail1";
   public  static final String                             sTNJobCustomerEmail2   = "customeremail2";
   public  static final String                             sTNJobCustomerEmail3   = "customeremail3";
   public  static final String                             sTNJobCustomerInfo1    = "customerinfo1";
   public  static final String                             sTNJobCustomerInfo2    = "customerinfo2";
   public  static final String                             sTNJobCustomerInfo3    = "customerinfo3";
   public  static final String                             sTNJobCustomerInfo4    = "customerinfo4";
   public  static final String                             sTNJobCustomerInfo5    = "customerinfo5";
   public  static final String				         sTNTaskOwner          = "taskowner";
   public  static final String				         sTNJobScopeMode        = "jobscopemode";
   public  static final String				         sTNJobProjectId        = "jobprojectid";
   public  static final String                             sTNJobCategory4        = "jobcategory4";
   public  static final String                             sTNJobCategory5        = "jobcategory5";
   public  static final String                             sTNJobCategory6        = "jobcategory6";
   public  static final String                             sTNJobCategory7        = "jobcategory7"; 
   public  static final String                             sTNJobUrl              = "joburl";
   /**
    * Identity of the job: equals and hashCode use only this value. It is set only through setJID,
    * BG_UnPack and FromDict. Neither path raises a dirty bit, and GetColsToUpd never sends it as a
    * column.
    */
   private        String                                   iJID;
   private        String                                   iOrderId;
   private        String                                   iSubOrderId;
   private        String                                   iName;
   /**
    * Mask of sF* bits for fields changed since the last clear. The setters raise bits,
    * GetColsToUpd reads them, and ClearDirtyFlags and ClearDirtyFlag lower them. BG_Pack and
    * BG_UnPack copy the mask as it is, so the pending changes travel with the packed object.
    */
   private        int                                      iDirtyFlags;
   private        BG_TURL                                  iUrl;   
   private        Date                                     iCreationDate;
   private        Date                                     iDueDate;
   private        String                                   iDescription;
   private        String                                   iCategory;
   private        String                                   iCustomer;
   /**
    * setArchived assigns this field without raising sFArchived. Within this class, that bit can
    * enter iDirtyFlags only through the mask that BG_UnPack reads.
    */
   private        Date                                     iArchived;
   private        String                                   iActor;
   private        Date                                     iActorDate;
   private        String                                   iCustomerRef;
   private        String                                   iCategory2;
   private        String                                   iCategory3;
   private        String                                   iScopeMode;
   private        String                                   iCSR;
   private        String                                   iCSREMail;
   private        String                                   iCreatedFrom;
   private        String                                   iProjectId;
   private        String                                   iCategory4;
   private        String                                   iCategory5;
   private        String                                   iCategory6;
   private        String                                   iCategory7;
   private        String                                   iUTemplTic1;
   private        String                                   iUTemplTic2;

   static {   
            // Every slot starts at -1, which Truncate treats as no limit. Setter calls made before
            // SetLengths therefore store their text uncut.
            for ( int sIdx=0; sIdx<sLengths.length; sIdx++) { sLengths[ sIdx ] = -1; }            
         }
   
   static
   void SetLengths(
			int[]	aLengths
                  )
   {
   // The caller's array is kept by reference, not copied, so later edits to that array also change
   // the limits of every wrapper. The setters read up to slot 26, so the array needs at least 27
   // entries or those setters throw ArrayIndexOutOfBoundsException. An entry of -1 leaves its
   // column uncut.
   sLengths = aLengths;
   }


   public
   boolean equals(
                  Object     aObj
                 )
   {
     // A wrapper whose JID is null equals no object. Otherwise only the JIDs are compared, so two
     // wrappers that differ in every other field are still equal when their JIDs match. When the
     // other wrapper's JID is null, String.equals returns false.
     boolean result = ( iJID != null && aObj != null && ( aObj instanceof J_TJobWrapper ) );
     if ( result )
        { result = iJID.equals ( ( ( J_TJobWrapper )aObj ).getJID() ); }
     return( result );
   }

   public
   int hashCode()
   {
     // Consistent with equals, which rests on the JID alone.
     return( iJID != null ? iJID.hashCode() : 0 );
   }

   /**
    * The getters return the stored references themselves. A caller that keeps one therefore shares
    * it with this wrapper.
    */
   public
   String
   getJID()
   { return( iJID ); }

   public
   String
   getName()
   { return( iName ); }

   public
   String
   getOrderId()
   { return( iOrderId ); }

   public
   String
   getSubOrderId()
   { return( iSubOrderId ); }

   /**
    * Date is mutable, and the stored object is handed out directly. Changing the returned Date
    * changes this wrapper's creation date without raising sFCreationDate, so GetColsToUpd would
    * not report that change.
    */
   public
   Date
   getCreationDate()
   { return( iCreationDate ); }

   public
   Date
   getDueDate()
   { return( iDueDate ); }

   public
   BG_TURL
   getUrl()
   { return( iUrl ); }   

   public
   String
   getDescription()
   { return( iDescription ); }

   public
   String
   getCategory()
   { return( iCategory ); }

   public
   String
   getCategory2()
   { return( iCategory2 ); }

   public
   String
   getCategory3()
   { return( iCategory3 ); }
   
   public
   String
   getCategory4()
   { return( iCategory4 ); }

   public
   String
   getCategory5()
   { return( iCategory5 ); }

   public
   String
   getCategory6()
   { return( iCategory6 ); }
   
   public
   String
   getCategory7()
   { return( iCategory7 ); }

   public
   String
   getScopeMode()
   { return( iScopeMode ); }

   public
   String
   getCustomer()
   { return( iCustomer ); }

   public
   Date
   getArchivedDate()
   { return( iArchived ); }

   public
   String
   getActor()
   { return( iActor ); }

   public
   Date
   getActorDate()
   { return( iActorDate ); }

   public
   String
   getCustomerRef()
   { return( iCustomerRef ); }

   public
   String
   getCSR()
   { return iCSR; }

   public
   String
   getCSREMail()
   { return iCSREMail; }

   public
   String
   getCreatedFrom()
   { return iCreatedFrom; }
   
   public
   String
   getProjectId()
   { return iProjectId; }
   
   public
   String
   getUTemplTic1()
   { return( iUTemplTic1 ); }

   public
   String
   getUTemplTic2()
   { return( iUTemplTic2 ); }


   /**
    * Every string setter follows this pattern: cut the text to its column limit, compare it with
    * the current value, and assign and raise the bit only on a difference. For example, with a
    * limit of 3 and a current name of "Alpha", setName("Alphabet") stores "Alp" and raises sFName.
    * Calling it again gives "Alp" once more, which is a hit, so nothing changes.
    */
   public
   void
   setName(
           String aName
          )
   { boolean hit = false; 
     // The text is cut before the comparison. If the raw text were compared, every call with an
     // over-long value would count as a change even though the stored text stays the same, and the
     // column would be sent again each time.
     aName = Truncate ( aName, sLengths[ 3 ] );
     // Null input is checked separately so that equals is never called on null. Setting null when
     // the field is already null counts as a hit and raises no bit.
     if ( aName != null ) { hit = aName.equals ( iName ); }
     else { hit = ( iName == null ); }
     // The bit is raised only on a real change, so GetColsToUpd sends only columns whose value
     // differs. Repeating the same call leaves the mask as it was.
     if ( !hit ) { iName = aName; iDirtyFlags |= sFName; } 
   }

   public
   void
   setOrderId(
              String aOrdId
             )
   { boolean hit = false; 
     // The order id uses limit slot 1. Unlike the sub order id, an empty string is kept as an
     // empty string here rather than turned into null.
     aOrdId = Truncate ( aOrdId, sLengths[ 1 ] );
     if ( aOrdId != null ) { hit = aOrdId.equals ( iOrderId ); }
     else { hit = ( iOrderId == null ); }
     if ( !hit ) { iOrderId = aOrdId; iDirtyFlags |= sFOrderId; }
   }

   public
   void
   setSubOrderId(
                 String aSubOrdId
                )
   { boolean hit = false; 
     // An empty sub order id is turned into null, so "" and null count as the same value. For
     // example, with a current value of null, setSubOrderId("") is a hit and raises no bit. This
     // also means an empty string passed in is never stored here.
     if ( aSubOrdId != null && aSubOrdId.length() <= 0 ) { aSubOrdId = null; }
     // The empty check runs before the cut. With a limit of 0, Truncate still turns a non-empty id
     // such as "abc" into "", and that empty string gets stored.
     aSubOrdId = Truncate ( aSubOrdId, sLengths[ 2 ] );
     if ( aSubOrdId != null ) { hit = aSubOrdId.equals ( iSubOrderId ); }
     else { hit = ( iSubOrderId == null ); }
     if ( !hit ) { iSubOrderId = aSubOrdId; iDirtyFlags |= sFSubOrderId; }
   }

   public
   void
   setDescription(
                  String aD
                 )
   { boolean hit = false; 
     // The description uses limit slot 7, the same number GetColsToUpd and ToDict use for this
     // field.
     aD = Truncate ( aD, sLengths[ 7 ] );   
     if ( aD != null ) { hit = aD.equals ( iDescription ); }
     else { hit = ( iDescription == null ); }
     if ( !hit ) { iDescription = aD; iDirtyFlags |= sFDescription; }
   }

   public
   void
   setCreationDate(
                   Date aDate
                  )
   { boolean hit = false; 
     // Dates are not cut. Date.equals compares the millisecond instant, so passing a different
     // Date object for the same moment is a hit and raises no bit.
     if ( aDate != null ) { hit = aDate.equals ( iCreationDate ); }
     else { hit = ( iCreationDate == null ); }
     if ( !hit ) { iCreationDate = aDate; iDirtyFlags |= sFCreationDate; }
   }

   public
   void
   setDueDate(
              Date aDue
             )
   { boolean hit = false; 
     // The due date follows the same rule. Passing null clears it and, when a value was set,
     // raises sFDueDate, which GetColsToUpd then sends as BG_TAnyNull.sInstance.
     if ( aDue != null ) { hit = aDue.equals ( iDueDate ); }
     else { hit = ( iDueDate == null ); }
     if ( !hit ) { iDueDate = aDue; iDirtyFlags |= sFDueDate; }
   }

   public
   void
   setUrl(
          BG_TURL aUrl
         )
   { boolean hit = false; 
     // The change test relies on BG_TURL's own equals. URLs are not cut.
     if ( aUrl != null ) { hit = aUrl.equals ( iUrl ); }
     else { hit = ( iUrl == null ); }
     if ( !hit ) { iUrl = aUrl; iDirtyFlags |= sFUrl; }
   }   

   public
   void
   setCategory(
               String aCat
              )
   { boolean hit = false; 
     // The first category uses slot 8. Categories 2 and 3 use slots 14 and 15, and categories 4 to
     // 7 use slots 21 to 24. The numbers do not follow the field names, and each must match the
     // number GetColsToUpd and ToDict use for the same field.
     aCat = Truncate ( aCat, sLengths[ 8 ] );
     if ( aCat != null ) { hit = aCat.equals ( iCategory ); }
     else { hit = ( iCategory == null ); }
     if ( !hit ) { iCategory = aCat; iDirtyFlags |= sFCategory; }
   }

   public
   void
   setCategory2(
                String aCat2
               )
   { boolean hit = false; 
     // Category 2 uses limit slot 14.
     aCat2 = Truncate ( aCat2, sLengths[ 14 ] );
     if ( aCat2 != null ) { hit = aCat2.equals ( iCategory2 ); }
     else { hit = ( iCategory2 == null ); }
     if ( !hit ) { iCategory2 = aCat2; iDirtyFlags |= sFCategory2; }
   }

   public
   void
   setCategory3(
                String aCat3
               )
   { boolean hit = false; 
     // Category 3 uses limit slot 15.
     aCat3 = Truncate ( aCat3, sLengths[ 15 ] );
     if ( aCat3 != null ) { hit = aCat3.equals ( iCategory3 ); }
     else { hit = ( iCategory3 == null ); }
     if ( !hit ) { iCategory3 = aCat3; iDirtyFlags |= sFCategory3; }
   }
   
   public
   void
   setCategory4(
                String aCat4
               )
   { boolean hit = false; 
     // Category 4 uses limit slot 21, the first of the slots added for categories 4 to 7.
     aCat4 = Truncate ( aCat4, sLengths[ 21 ] );
     if ( aCat4 != null ) { hit = aCat4.equals ( iCategory4 ); }
     else { hit = ( iCategory4 == null ); }
     if ( !hit ) { iCategory4 = aCat4; iDirtyFlags |= sFCategory4; }
   }

   public
   void
   setCategory5(
                String aCat5
               )
   { boolean hit = false; 
     // Category 5 uses limit slot 22.
     aCat5 = Truncate ( aCat5, sLengths[ 22 ] );
     if ( aCat5 != null ) { hit = aCat5.equals ( iCategory5 ); }
     else { hit = ( iCategory5 == null ); }
     if ( !hit ) { iCategory5 = aCat5; iDirtyFlags |= sFCategory5; }
   }

   public
   void
   setCategory6(
                String aCat6
               )
   { boolean hit = false; 
     // Category 6 uses limit slot 23.
     aCat6 = Truncate ( aCat6, sLengths[ 23 ] );
     if ( aCat6 != null ) { hit = aCat6.equals ( iCategory6 ); }
     else { hit = ( iCategory6 == null ); }
     if ( !hit ) { iCategory6 = aCat6; iDirtyFlags |= sFCategory6; }
   }
   
   public
   void
   setCategory7(
                String aCat7
               )
   { boolean hit = false; 
     // Category 7 uses limit slot 24.
     aCat7 = Truncate ( aCat7, sLengths[ 24 ] );
     if ( aCat7 != null ) { hit = aCat7.equals ( iCategory7 ); }
     else { hit = ( iCategory7 == null ); }
     if ( !hit ) { iCategory7 = aCat7; iDirtyFlags |= sFCategory7; }
   }
   
   public
   void
   setUTemplTic1(
                 String aUTemplTic
                )
   { boolean hit = false;
     // UTemplTic1 uses limit slot 25.
     aUTemplTic = Truncate ( aUTemplTic, sLengths[ 25 ] );
     if ( aUTemplTic != null ) { hit = aUTemplTic.equals ( iUTemplTic1 ); }
     else { hit = ( iUTemplTic1 == null ); }
     if ( !hit ) { iUTemplTic1 = aUTemplTic; iDirtyFlags |= sFUTemplTic1; }
   }

   public
   void
   setUTemplTic2(
                 String aUTemplTic
                )
   { boolean hit = false;
     // Slot 26 is the highest index any setter reads, which is why the lengths array must have at
     // least 27 entries.
     aUTemplTic = Truncate ( aUTemplTic, sLengths[ 26 ] );
     if ( aUTemplTic != null ) { hit = aUTemplTic.equals ( iUTemplTic2 ); }
     else { hit = ( iUTemplTic2 == null ); }
     if ( !hit ) { iUTemplTic2 = aUTemplTic; iDirtyFlags |= sFUTemplTic2; }
   }

   public
   void
   setScopeMode(
                String aSM
               )
   { boolean hit = false; 
     // The scope mode uses slot 16. A null passed here is stored as null. BG_UnPack and
     // FillTemplate are the places that replace a null scope mode with the default literal.
     aSM = Truncate ( aSM, sLengths[ 16 ] );
     if ( aSM != null ) { hit = aSM.equals ( iScopeMode ); }
     else { hit = ( iScopeMode == null ); }
     if ( !hit ) { iScopeMode = aSM; iDirtyFlags |= sFScopeMode; }
   }

   public
   void
   setCustomer(
               String aC
              )
   { boolean hit = false; 
     // The customer uses limit slot 9.
     aC = Truncate ( aC, sLengths[ 9 ] );
     if ( aC != null ) { hit = aC.equals ( iCustomer ); }
     else { hit = ( iCustomer == null ); }
     if ( !hit ) { iCustomer = aC; iDirtyFlags |= sFCustomer; }
   }

   public
   void
   setCustomerRef(
                  String aCustRef
                 )
   { boolean hit = false; 
     // The customer reference uses limit slot 13.
     aCustRef = Truncate ( aCustRef, sLengths[ 13 ] );
     if ( aCustRef != null ) { hit = aCustRef.equals ( iCustomerRef ); }
     else { hit = ( iCustomerRef == null ); }
     if ( !hit ) { iCustomerRef = aCustRef; iDirtyFlags |= sFCustomerRef; }
   }

   public
   void
   setActor(
            String aA
           )
   { boolean hit = false; 
     // The actor uses limit slot 11.
     aA = Truncate ( aA, sLengths[ 11 ] );
     if ( aA != null ) { hit = aA.equals ( iActor ); }
     else { hit = ( iActor == null ); }
     if ( !hit ) { iActor = aA; iDirtyFlags |= sFActor; }
   }

   public
   void
   setActorDate(
                Date aAD
               )
   { boolean hit = false; 
     // The actor date, like the other dates, is compared by instant and not cut.
     if ( aAD != null ) { hit = aAD.equals ( iActorDate ); }
     else { hit = ( iActorDate == null ); }
     if ( !hit ) { iActorDate = aAD; iDirtyFlags |= sFActorDate; } 
   }

   public
   void
   setCSR(
          String aCSR
         )
   { boolean hit = false; 
     // CSR uses limit slot 17.
     aCSR = Truncate ( aCSR, sLengths[ 17 ] );
     if ( aCSR != null ) { hit = aCSR.equals ( iCSR ); }
     else { hit = ( iCSR == null ); }
     if ( !hit ) { iCSR = aCSR; iDirtyFlags |= sFCSR; }
   }

   public
   void
   setCSREMail(
               String aEM
              )
   { boolean hit = false; 
     // CSREMail uses limit slot 18.
     aEM = Truncate ( aEM, sLengths[ 18 ] );
     if ( aEM != null ) { hit = aEM.equals ( iCSREMail ); }
     else { hit = ( iCSREMail == null ); }
     if ( !hit ) { iCSREMail = aEM; iDirtyFlags |= sFCSREMail; }
   }

   public
   void
   setCreatedFrom(
                  String aCF
                 )
   { boolean hit = false; 
     // The created-from value uses limit slot 19. ResolveUnFilled fills it with a template's JID.
     aCF = Truncate ( aCF, sLengths[ 19 ] );
     if ( aCF != null ) { hit = aCF.equals ( iCreatedFrom ); }
     else { hit = ( iCreatedFrom == null ); }
     if ( !hit ) { iCreatedFrom = aCF; iDirtyFlags |= sFCreatedFrom; }
   }
   
   public
   void
   setProjectId(
                  String aPID
                 )
   { boolean hit = false; 
     // The project id uses limit slot 20.
     aPID = Truncate ( aPID, sLengths[ 20 ] );
     if ( aPID != null ) { hit = aPID.equals ( iProjectId ); }
     else { hit = ( iProjectId == null ); }
     if ( !hit ) { iProjectId = aPID; iDirtyFlags |= sFProjectId; }
   }
   


   /**
    * A package-private plain assignment: no cut, no comparison and no dirty bit.
    */
   void
   setArchived(
               Date aArc
              )
   { iArchived = aArc; }

   /**
    * A package-private plain assignment with no dirty bit. equals and hashCode depend on this
    * value, so changing it while the wrapper sits in a hash-based collection leaves it under its
    * old hash.
    */
   void
   setJID(
          String aId
         )
   { iJID = aId; }   





   /*******************************************************************
   ********************************************************************
   Other methods
   ********************************************************************
   ********************************************************************/
   private
   boolean
   IsDirty(
           int aFlag
          )
   { return( ( iDirtyFlags&aFlag ) != 0 ); }

   /**
    * Lowers every bit. After this, GetColsToUpd returns null until a setter changes a value again.
    */
   void
   ClearDirtyFlags()
   { iDirtyFlags = 0; }
   
   public
   void
   ClearDirtyFlag(
        		     int flag
                 )
   {
   // Lowers only the bits given. For example, a mask of 17 (name and due date) becomes 16 after
   // ClearDirtyFlag(sFName). A combined argument such as sFName | sFDueDate lowers both bits, and
   // bits that were not set stay unset.
   iDirtyFlags &= ~flag;
   }

   /**
    * Builds the update table from the dirty mask. For each raised bit, it enters the column name
    * from J_TProxy.JobColumnName(n) with the current value, where n is the same number used for
    * sLengths and sCols. The mask is not cleared here. For example, after setName("X"), and then
    * setDueDate(null) on a job that had a due date, the table holds column 3 mapped to "X" and
    * column 6 mapped to BG_TAnyNull.sInstance.
    */
   public
   Hashtable
   GetColsToUpd()
   {
     // 5 is only the starting capacity, and the table grows as needed. Entry order does not
     // matter, because Hashtable keeps no order.
     Hashtable  hColsToUpd = new Hashtable ( 5 );
     if ( IsDirty ( sFOrderId ) )
       { Object content = iOrderId;
         // Hashtable rejects null values with NullPointerException. A cleared field is therefore
         // entered as the BG_TAnyNull.sInstance marker, so the column is sent as emptied rather
         // than left out.
         if ( content == null ) { content = BG_TAnyNull.sInstance; }
         hColsToUpd.put ( J_TProxy.JobColumnName ( ( short )1 ), content );
       }
     if ( IsDirty ( sFSubOrderId ) )
       { Object content = iSubOrderId;
         if ( content == null ) { content = BG_TAnyNull.sInstance; }
         hColsToUpd.put ( J_TProxy.JobColumnName ( ( short )2 ), content );
       }
     // Name, creation date, archived date, actor date and URL cleared to null are entered as
     // BG_TAnyNull.sInstance too.
     if ( IsDirty ( sFName ) )
       { hColsToUpd.put ( J_TProxy.JobColumnName ( ( short )3 ), ( iName != null ) ? ( Object )iName : BG_TAnyNull.sInstance ); }
     // Column 5 is the creation date.
     if ( IsDirty ( sFCreationDate ) )
       { hColsToUpd.put ( J_TProxy.JobColumnName ( ( short )5 ), ( iCreationDate != null ) ? ( Object )iCreationDate : BG_TAnyNull.sInstance ); }
     if ( IsDirty ( sFDueDate ) )
       { Object content = iDueDate;
         if ( content == null ) { content = BG_TAnyNull.sInstance; }
         hColsToUpd.put ( J_TProxy.JobColumnName ( ( short )6 ), content );
       }
     // Column 10 is the archived date. Its bit comes only from a mask read by BG_UnPack, because
     // setArchived raises none.
     if ( IsDirty ( sFArchived ) )
       { hColsToUpd.put ( J_TProxy.JobColumnName ( ( short )10 ), ( iArchived != null ) ? ( Object )iArchived : BG_TAnyNull.sInstance ); }
     if ( IsDirty ( sFActorDate ) )
       { hColsToUpd.put ( J_TProxy.JobColumnName ( ( short )12 ), ( iActorDate != null ) ? ( Object )iActorDate : BG_TAnyNull.sInstance ); }
     // Column 4 is the URL.
     if ( IsDirty ( sFUrl ) )
       { hColsToUpd.put ( J_TProxy.JobColumnName ( ( short )4 ), ( iUrl != null ) ? ( Object )iUrl : BG_TAnyNull.sInstance ); }
     if ( IsDirty ( sFDescription ) )
       { Object content = iDescription;
         if ( content == null ) { content = BG_TAnyNull.sInstance; }
         hColsToUpd.put ( J_TProxy.JobColumnName ( ( short )7 ), content );
       }
     // Column 8 is the first category. Columns 14 and 15 follow for categories 2 and 3, and
     // columns 21 to 24 for categories 4 to 7.
     if ( IsDirty ( sFCategory ) )
       { Object content = iCategory;
         if ( content == null ) { content = BG_TAnyNull.sInstance; }
         hColsToUpd.put ( J_TProxy.JobColumnName ( ( short )8 ), content );
       }
     if ( IsDirty ( sFCategory2 ) )
       { Object content = iCategory2;
         if ( content == null ) { content = BG_TAnyNull.sInstance; }
         hColsToUpd.put ( J_TProxy.JobColumnName ( ( short )14 ), content );
       }
     if ( IsDirty ( sFCategory3 ) )
       { Object content = iCategory3;
         if ( content == null ) { content = BG_TAnyNull.sInstance; }
         hColsToUpd.put ( J_TProxy.JobColumnName ( ( short )15 ), content );
       }
     if ( IsDirty ( sFCategory4 ) )
       { Object content = iCategory4;
         if ( content == null ) { content = BG_TAnyNull.sInstance; }
         hColsToUpd.put ( J_TProxy.JobColumnName ( ( short )21 ), content );
       }
     if ( IsDirty ( sFCategory5 ) )
       { Object content = iCategory5;
         if ( content == null ) { content = BG_TAnyNull.sInstance; }
         hColsToUpd.put ( J_TProxy.JobColumnName ( ( short )22 ), content );
       }
     if ( IsDirty ( sFCategory6 ) )
       { Object content = iCategory6;
         if ( content == null ) { content = BG_TAnyNull.sInstance; }
         hColsToUpd.put ( J_TProxy.JobColumnName ( ( short )23 ), content );
       }
     if ( IsDirty ( sFCategory7 ) )
       { Object content = iCategory7;
         if ( content == null ) { content = BG_TAnyNull.sInstance; }
         hColsToUpd.put ( J_TProxy.JobColumnName ( ( short )24 ), content );
       }
     // Columns 25 and 26 hold the two UTemplTic values, the last numbers in the shared column
     // numbering.
     if ( IsDirty ( sFUTemplTic1 ) )
       { Object content = iUTemplTic1;
         if ( content == null ) { content = BG_TAnyNull.sInstance; }
         hColsToUpd.put ( J_TProxy.JobColumnName ( ( short )25 ), content );
       }
     if ( IsDirty ( sFUTemplTic2 ) )
       { Object content = iUTemplTic2;
         if ( content == null ) { content = BG_TAnyNull.sInstance; }
         hColsToUpd.put ( J_TProxy.JobColumnName ( ( short )26 ), content );
       }
     // Column 16 is the scope mode. A null here is sent as the marker, not as the default literal
     // that BG_UnPack uses.
     if ( IsDirty ( sFScopeMode ) )
       { Object content = iScopeMode;
         if ( content == null ) { content = BG_TAnyNull.sInstance; }
         hColsToUpd.put ( J_TProxy.JobColumnName ( ( short )16 ), content );
       }
     // Column 9 is the customer and column 13 the customer reference.
     if ( IsDirty ( sFCustomer ) )
       { Object content = iCustomer;
         if ( content == null ) { content = BG_TAnyNull.sInstance; }
         hColsToUpd.put ( J_TProxy.JobColumnName ( ( short )9 ), content );
       }
     if ( IsDirty ( sFCustomerRef ) )
       { Object content = iCustomerRef;
         if ( content == null ) { content = BG_TAnyNull.sInstance; }
         hColsToUpd.put ( J_TProxy.JobColumnName ( ( short )13 ), content );
       }
     // Column 11 is the actor.
     if ( IsDirty ( sFActor ) )
       { Object content = iActor;
         if ( content == null ) { content = BG_TAnyNull.sInstance; }
         hColsToUpd.put ( J_TProxy.JobColumnName ( ( short )11 ), content );
       }
     // Columns 17 and 18 are CSR and CSREMail.
     if ( IsDirty ( sFCSR ) )
       { Object content = iCSR;
         if ( content == null ) { content = BG_TAnyNull.sInstance; }
         hColsToUpd.put ( J_TProxy.JobColumnName ( ( short )17 ), content );
       }
     if ( IsDirty ( sFCSREMail ) )
       { Object content = iCSREMail;
         if ( content == null ) { content = BG_TAnyNull.sInstance; }
         hColsToUpd.put ( J_TProxy.JobColumnName ( ( short )18 ), content );
       }
     // Columns 19 and 20 are created-from and the project id.
     if ( IsDirty ( sFCreatedFrom ) )
       { Object content = iCreatedFrom;
         if ( content == null ) { content = BG_TAnyNull.sInstance; }
         hColsToUpd.put ( J_TProxy.JobColumnName ( ( short )19 ), content );
       }
     if ( IsDirty ( sFProjectId ) )
       { Object content = iProjectId;
         if ( content == null ) { content = BG_TAnyNull.sInstance; }
         hColsToUpd.put ( J_TProxy.JobColumnName ( ( short )20 ), content );
       }
     // Callers get null rather than an empty table when no bit is raised, so they must check for
     // null before using the result.
     if ( hColsToUpd.size() <= 0 )
       { hColsToUpd = null; }
     return ( hColsToUpd );
   }





   /**
    * Fills only this wrapper's null fields from the template, using the setters so that values are
    * cut and bits raised. When the template's value is also null, the setter sees a hit and no bit
    * is raised. The name, order ids, URL, creation, archived and actor dates, customer reference,
    * actor and project id are not taken. A null template does nothing.
    */
   public
   void
   ResolveUnFilled(
                   J_TJobWrapper aTemplate
                  )
   {
     if ( aTemplate != null)
       {
         if ( iDueDate == null )
           { setDueDate ( aTemplate.getDueDate() ); }
         if ( iDescription == null )
           { setDescription ( aTemplate.getDescription() ); }
         if ( iCustomer == null )
           { setCustomer ( aTemplate.getCustomer() ); }
         // The categories are handled by the public helper. Because every field is independent,
         // calling it here rather than earlier or later gives the same result.
         ResolveUnFilledCategories ( aTemplate );
         if ( iScopeMode == null )
           { setScopeMode ( aTemplate.getScopeMode() ); }
         if ( iCSR == null )
           { setCSR ( aTemplate.getCSR() ); }
         if ( iCSREMail == null )
           { setCSREMail ( aTemplate.getCSREMail() ); }
         // The template's JID is stored, not the template's own created-from value, so the result
         // records the wrapper it was filled from. A null template JID leaves the field null.
         if ( iCreatedFrom == null )
           { setCreatedFrom ( aTemplate.getJID() ); }          
         if ( iUTemplTic1 == null )
           { setUTemplTic1 ( aTemplate.getUTemplTic1() ); } 
         if ( iUTemplTic2 == null )
           { setUTemplTic2 ( aTemplate.getUTemplTic2() ); }
       }   
   }

   /**
    * Can also be called on its own to fill only the categories. Each category is taken only where
    * this wrapper's category is null.
    */
   public void
   ResolveUnFilledCategories(
                   J_TJobWrapper aTemplate
                  )
   {
     if ( aTemplate != null)
       {
         // Calling equals on the literal keeps this safe when the template's category is null. A
         // template category equal to "Template Job" is never copied, so this wrapper's first
         // category stays null in that case.
         if ( iCategory == null && !"Template Job".equals ( aTemplate.getCategory() ))
           { setCategory ( aTemplate.getCategory() ); }
         if ( iCategory2 == null )
           { setCategory2 ( aTemplate.getCategory2() ); }
         if ( iCategory3 == null )
           { setCategory3 ( aTemplate.getCategory3() ); }
         if ( iCategory4 == null )
            { setCategory4 ( aTemplate.getCategory4() ); }
         if ( iCategory5 == null )
           { setCategory5 ( aTemplate.getCategory5() ); }
         if ( iCategory6 == null )
           { setCategory6 ( aTemplate.getCategory6() ); }
         if ( iCategory7 == null )
           { setCategory7 ( aTemplate.getCategory7() ); }
       }   
   }
   
   
   /**
    * The template's non-null values replace this wrapper's values whether or not they were set. A
    * null in the template keeps the current value. Order ids, JID, URL, dates other than the due
    * date, scope mode, actor and created-from are not touched. Changes raise bits through the
    * setters.
    */
   public void
   OverWrite(
                   J_TJobWrapper aTemplate
                  )
   {
     if ( aTemplate != null)
        {
          String tmpStr;
          tmpStr = aTemplate.getName();
          if ( tmpStr != null )
            { setName ( tmpStr ); }
          tmpStr = aTemplate.getDescription();
  		    if ( tmpStr != null )
            { setDescription ( tmpStr ); }
          tmpStr = aTemplate.getProjectId();
          if ( tmpStr != null )
            { setProjectId ( tmpStr ); }
          tmpStr = aTemplate.getCategory();
          if ( tmpStr != null )
            { setCategory ( tmpStr ); }
          tmpStr = aTemplate.getCategory2();
          if ( tmpStr != null )
            { setCategory2 ( tmpStr ); }
          tmpStr = aTemplate.getCategory3();
          if ( tmpStr != null )
            { setCategory3 ( tmpStr ); }
          tmpStr = aTemplate.getCategory4();
          if ( tmpStr != null )
            { setCategory4 ( tmpStr ); }
          tmpStr = aTemplate.getCategory5();
          if ( tmpStr != null )
            { setCategory5( tmpStr ); }
          tmpStr = aTemplate.getCategory6();
          if ( tmpStr != null )
            { setCategory6 ( tmpStr ); }
          tmpStr = aTemplate.getCategory7();
          if ( tmpStr != null )
            { setCategory7( tmpStr ); }
          tmpStr = aTemplate.getUTemplTic1();
          if ( tmpStr != null )
            { setUTemplTic1( tmpStr ); }
          tmpStr = aTemplate.getUTemplTic2();
          if ( tmpStr != null )
            { setUTemplTic2 ( tmpStr ); }
          tmpStr = aTemplate.getCustomer();
		  if ( tmpStr != null )
            { setCustomer ( tmpStr ); }
          tmpStr = aTemplate.getCustomerRef();
          if ( tmpStr != null )
            { setCustomerRef ( tmpStr ); }
          tmpStr = aTemplate.getCSR();
          if ( tmpStr != null )
            { setCSR ( tmpStr ); }
          tmpStr = aTemplate.getCSREMail();
          if ( tmpStr != null )
            { setCSREMail ( tmpStr ); }
          Date tmpDate = aTemplate.getDueDate();
          if ( tmpDate != null )
            { setDueDate ( tmpDate ); }
        }
   }
   
   /**
    * Takes the order id, name and due date from aOverRule when they are non-null. Only the sub
    * order id is taken even when it is null, which can clear it here.
    */
   void
   OverRuleWith(
                J_TJobWrapper aOverRule
               )
   {
      if ( aOverRule != null )
         {
          String tmpStr = aOverRule.getOrderId();
          if ( tmpStr != null )
            { setOrderId ( tmpStr ); }
          // Suborder Id is always taken over, even when null
          setSubOrderId ( aOverRule.getSubOrderId() );
          tmpStr = aOverRule.getName();
          if ( tmpStr != null )
            { setName ( tmpStr ); }
          Date tmpDate = aOverRule.getDueDate();
          if ( tmpDate != null )
            { setDueDate ( tmpDate ); }
         }
   }




   /*******************************************************************
   ********************************************************************
   Pack and unpack
   ********************************************************************
   ********************************************************************/
   public final
   void
   BG_Pack(
           BG_IOutputStream aOut
          )
    throws IOException
   {
     // Writes the fields in a fixed order that BG_UnPack must read back one read for one write.
     // The version tag sits between the sub order id and the creation date, which is where
     // BG_UnPack tells tagged streams from untagged ones. A new field has to go at the end, with a
     // higher tag and a matching guarded read in BG_UnPack.
     aOut.WriteObject ( iJID );
     // The dirty mask is sent as a 32-bit int, so the receiving wrapper keeps the pending changes
     // and GetColsToUpd reports the same columns there.
     aOut.PushBG_TInt32 ( iDirtyFlags );
     aOut.WriteObject ( iName );
     aOut.WriteObject ( iUrl );
     aOut.WriteObject ( iOrderId );
     aOut.WriteObject ( iSubOrderId );
     // The tag written now, which enables every version-gated read in BG_UnPack.
     aOut.WriteObject ( sVersion8 );
     aOut.WriteObject ( iCreationDate );
     aOut.WriteObject ( iDueDate );
     aOut.WriteObject ( iDescription );
     aOut.WriteObject ( iCategory );
     aOut.WriteObject ( iCustomer );
     aOut.WriteObject ( iArchived );
     aOut.WriteObject ( iActor );
     aOut.WriteObject ( iActorDate );
     aOut.WriteObject ( iCustomerRef );
     aOut.WriteObject ( iCategory2 );
     aOut.WriteObject ( iCategory3 );
     aOut.WriteObject ( iScopeMode );
     aOut.WriteObject ( iCSR );
     aOut.WriteObject ( iCSREMail );
     aOut.WriteObject ( iCreatedFrom );
     aOut.WriteObject ( iProjectId );
     aOut.WriteObject ( iCategory4 );
     aOut.WriteObject ( iCategory5 );
     aOut.WriteObject ( iCategory6 );
     aOut.WriteObject ( iCategory7 ); 
     aOut.WriteObject ( iUTemplTic1 );
     aOut.WriteObject ( iUTemplTic2 );
   }

   public final
   void
   BG_UnPack(
             BG_IInputStream aIn
            )
    throws IOException
   {
     Object content;
     // A stream with no version tag is read as version 1.
     Short  version = sVersion1;
     content = aIn.ReadObject();
     // Each read checks the type before assigning. A null or an object of the wrong type leaves
     // the field with the value it held before unpacking, rather than clearing it.
     if ( content instanceof String ) { iJID = ( String )content; }
     // The mask is replaced as a whole, not merged, so bits raised on this wrapper before
     // unpacking are lost.
     iDirtyFlags = aIn.PullBG_TInt32();
     content = aIn.ReadObject();
     if ( content instanceof String ) { iName = ( String )content; }
     content = aIn.ReadObject();
     if ( content instanceof BG_TURL ) { iUrl = ( BG_TURL )content; }
     content = aIn.ReadObject();
     if ( content instanceof String ) { iOrderId = ( String )content; }
     content = aIn.ReadObject();
     if ( content instanceof String ) { iSubOrderId = ( String )content; }
     content = aIn.ReadObject();
     // A Date here means an untagged stream whose creation date follows directly. Otherwise the
     // object is taken as the Short tag, and the creation date is the next object. For example, a
     // stream from BG_Pack gives the sub order id, then 8, then the Date, so the version becomes
     // 8.
     if ( content instanceof Date )
        { iCreationDate = ( Date )content; }
     else // a version number precedes the creation date
        { version = ( Short )content;
          iCreationDate = ( Date )aIn.ReadObject();
		}
     content = aIn.ReadObject();
     if ( content instanceof Date ) { iDueDate = ( Date )content; }
     content = aIn.ReadObject();
     if ( content instanceof String ) { iDescription = ( String )content; }
     content = aIn.ReadObject();
     if ( content instanceof String ) { iCategory = ( String )content; }
     content = aIn.ReadObject();
     if ( content instanceof String ) { iCustomer = ( String )content; }
     content = aIn.ReadObject();
     if ( content instanceof Date ) { iArchived = ( Date )content; }
     content = aIn.ReadObject();
     if ( content instanceof String ) { iActor = ( String )content; }
     content = aIn.ReadObject();
     if ( content instanceof Date ) { iActorDate = ( Date )content; }
     content = aIn.ReadObject();
     if ( content instanceof String ) { iCustomerRef = ( String )content; }
     // Any tag other than 1 means the five fields from category 2 to CSREMail are present.
     if ( !version.equals ( sVersion1 ) )
       { content = aIn.ReadObject();
         if ( content instanceof String ) { iCategory2 = ( String )content; }
         content = aIn.ReadObject();
         if ( content instanceof String ) { iCategory3 = ( String )content; }
         content = aIn.ReadObject();
         if ( content instanceof String ) { iScopeMode = ( String )content; }
         content = aIn.ReadObject();
         if ( content instanceof String ) { iCSR = ( String )content; }
         content = aIn.ReadObject();
         if ( content instanceof String ) { iCSREMail = ( String )content; }
       }
     // Each later field group is read only when the tag reaches its version. For example, a
     // version 5 stream reads the five fields above, then created-from and the project id, and
     // stops. Categories 4 to 7 and both UTemplTic values keep whatever the wrapper held before.
     if ( version.intValue() >= sVersion4.intValue() )
       {
         content = aIn.ReadObject();
         if ( content instanceof String ) { iCreatedFrom = ( String )content; }
       }
     if ( version.intValue() >= sVersion5.intValue() )
        {
         content = aIn.ReadObject();
         if ( content instanceof String ) { iProjectId = ( String )content; }  
        }
     if ( version.intValue() >= sVersion6.intValue() )
        {
         content = aIn.ReadObject();
         if ( content instanceof String ) { iCategory4 = ( String )content; }
         content = aIn.ReadObject();
         if ( content instanceof String ) { iCategory5 = ( String )content; }
         content = aIn.ReadObject();
         if ( content instanceof String ) { iCategory6 = ( String )content; }
         content = aIn.ReadObject();
         if ( content instanceof String ) { iCategory7 = ( String )content; }
        }
     if ( version.intValue() >= sVersion7.intValue() )
        {
         content = aIn.ReadObject();         
         if ( content instanceof String ) { iUTemplTic1 = ( String )content; }        
        }
     if ( version.intValue() >= sVersion8.intValue() )
        {
        	content = aIn.ReadObject();         
            if ( content instanceof String ) { iUTemplTic2 = ( String )content; }
        }
     // A scope mode that is still null, because the stream held none or held null, gets the same
     // default literal that FillTemplate uses.
     if ( iScopeMode == null )
        { iScopeMode = "GRS320"; }
   }

   public 
   void
   BG_WriteTo(
              PrintWriter aOut
             )
    throws IOException
   {
     // Writes a readable dump in the same order as BG_Pack, including the version label. Each
     // field is written as the indent, a bracketed label and the value. Nulls are passed to
     // WriteObject like any other value.
     BG_THumanReadableOutputStream output = new BG_THumanReadableOutputStream ( aOut );
     String indent = output.IndentString();
     // The empty line starts the dump on a fresh line after whatever the writer held before.
     output.WriteRawln( "" );
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ JID ] = " );
     output.WriteObject ( iJID );
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ DirtyFlags ] = " );
     // The int mask is boxed because WriteObject takes objects.
     output.WriteObject ( new Integer ( iDirtyFlags ));
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ Name ] = " );
     output.WriteObject ( iName );
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ Url ] = " );
     output.WriteObject ( iUrl );
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ OrderId ] = " );
     output.WriteObject ( iOrderId );
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ SubOrderId ] = " );
     output.WriteObject ( iSubOrderId );
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ Version8 ] = " );
     output.WriteObject ( sVersion8 );
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ CreationDate ] = " );
     output.WriteObject ( iCreationDate );
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ DueDate ] = " );
     output.WriteObject ( iDueDate );     
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ Description ] = " );
     output.WriteObject ( iDescription );
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ Category ] = " );
     output.WriteObject ( iCategory );
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ Customer ] = " );
     output.WriteObject ( iCustomer );
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ Archived ] = " );
     output.WriteObject ( iArchived );
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ Actor ] = " );
     output.WriteObject ( iActor );
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ ActorDate ] = " );
     output.WriteObject ( iActorDate );
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ CustomerRef ] = " );
     output.WriteObject ( iCustomerRef );
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ Category2 ] = " );
     output.WriteObject ( iCategory2 );
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ Category3 ] = " );
     output.WriteObject ( iCategory3 );
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ ScopeMode ] = " );
     output.WriteObject ( iScopeMode );
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ CSR ] = " );
     output.WriteObject ( iCSR );
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ CSREMail ] = " );
     output.WriteObject ( iCSREMail );
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ CreatedFrom ] = " );
     output.WriteObject ( iCreatedFrom );
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ ProjectId ] = " );
     output.WriteObject ( iProjectId );
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ Category4 ] = " );
     output.WriteObject ( iCategory4 );
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ Category5 ] = " );
     output.WriteObject ( iCategory5 );
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ Category6 ] = " );
     output.WriteObject ( iCategory6 );
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ Category7 ] = " );
     output.WriteObject ( iCategory7 );
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ UTemplTic1 ] = " );
     output.WriteObject ( iUTemplTic1 );
     output.WriteRaw ( indent );
     output.WriteRaw ( "[ UTemplTic2 ] = " );
     output.WriteObject ( iUTemplTic2 );
   }

   public
   void
   BG_ReadFrom(
               StreamTokenizer aIn
              )
     throws IOException,
            BG_EHRSyntaxError
   { new BG_THumanReadableInputStream ( aIn ); }


   /*******************************************************************
   ********************************************************************
   Convert to dict, init from dict
   ********************************************************************
   ********************************************************************/
   Hashtable
   ToDict()
   {
     // Builds a table keyed by J_IIF.sJobCols at the same column numbers GetColsToUpd uses, with
     // slot 0 for the JID. Only non-null fields are entered, and the dirty mask is not included. A
     // wrapper with every field null yields an empty table, not null.
     String sCols[] = J_IIF.sJobCols;
     Hashtable dict = new Hashtable ( 8 );
     synchronized ( dict )
      { if ( iJID != null )
           { dict.put ( sCols[ 0 ], iJID ); }   
        if ( iName != null )
           { dict.put ( sCols[ 3 ], iName ); }
        if ( iUrl != null )
           { dict.put ( sCols[ 4 ], iUrl ); }
        if ( iOrderId != null )
           { dict.put ( sCols[ 1 ], iOrderId ); }
        if ( iSubOrderId != null )
           { dict.put ( sCols[ 2 ], iSubOrderId ); }
        if ( iCreationDate != null )
           { dict.put ( sCols[ 5 ], iCreationDate ); }
        if ( iDueDate != null )
           { dict.put ( sCols[ 6 ], iDueDate ); }
        if ( iDescription != null )
           { dict.put ( sCols[ 7 ], iDescription ); }
        if ( iCategory != null )
           { dict.put ( sCols[ 8 ], iCategory ); }
        if ( iCategory2 != null )
           { dict.put ( sCols[ 14 ], iCategory2 ); }
        if ( iCategory3 != null )
           { dict.put ( sCols[ 15 ], iCategory3 ); }
        if ( iCategory4 != null )
            { dict.put ( sCols[ 21 ], iCategory4 ); }
         if ( iCategory5 != null )
            { dict.put ( sCols[ 22 ], iCategory5 ); }
         if ( iCategory6 != null )
            { dict.put ( sCols[ 23 ], iCategory6 ); }
         if ( iCategory7 != null )
            { dict.put ( sCols[ 24 ], iCategory7 ); }
        if  ( iUTemplTic1 != null )
            { dict.put ( sCols[ 25 ], iUTemplTic1 ); }
        if  ( iUTemplTic2 != null )
            { dict.put ( sCols[ 26 ], iUTemplTic2 ); }
        if ( iScopeMode != null )
           { dict.put ( sCols[ 16 ], iScopeMode ); }
        if ( iCustomer != null )
           { dict.put ( sCols[ 9 ], iCustomer ); }
        if ( iCustomerRef != null )
           { dict.put ( sCols[ 13 ], iCustomerRef ); }
        if ( iArchived != null )
           { dict.put ( sCols[ 10 ], iArchived ); }
        if ( iActor != null )
           { dict.put ( sCols[ 11 ], iActor ); }
        if ( iActorDate != null )
           { dict.put ( sCols[ 12 ], iActorDate ); }
        if ( iCSR != null )
           { dict.put ( sCols[ 17 ], iCSR ); }
        if ( iCSREMail != null )
           { dict.put ( sCols[ 18 ], iCSREMail ); }
        if ( iCreatedFrom != null )
           { dict.put ( sCols[ 19 ], iCreatedFrom ); }
        if ( iProjectId != null )
           { dict.put ( sCols[ 20 ], iProjectId ); }
      }
     // FromDict reads the same keys back, so a table made here can initialise another wrapper.
     return ( dict );
   }

   void
   FromDict(
            Hashtable aDict
           )
   {
     // Only keys that are present are applied, so absent columns keep their current values. All
     // fields except the JID and the archived date go through the change-tracked setters, which
     // cut the values and raise bits. A value of the wrong type makes its cast throw
     // ClassCastException, leaving the fields applied before it changed. Round-tripping through
     // ToDict into a fresh wrapper raises a bit for every non-null field except the JID and
     // archived date.
     String sCols[] = J_IIF.sJobCols;
     Object content;
     // Hashtable methods lock on the table itself. Holding its monitor here stops other threads
     // that use the same table from changing it between these reads.
     synchronized ( aDict )
       { content = aDict.get ( sCols[ 0 ] );
         // setJID raises no bit, so a JID taken from the table is never reported as a changed
         // column.
         if ( content != null ) { setJID ( ( String )content ); }
         content = aDict.get ( sCols[ 3 ] ); 
         // setName cuts the text to slot 3, so a table value longer than the limit arrives
         // shortened.
         if ( content != null ) { setName ( ( String )content ); }
         content = aDict.get ( sCols[ 4 ] );
         if ( content != null ) { setUrl ( ( BG_TURL )content ); }
         content = aDict.get ( sCols[ 1 ] );
         if ( content != null ) { setOrderId ( ( String )content ); }
         content = aDict.get ( sCols[ 2 ] );
         // An empty sub order id in the table becomes null through setSubOrderId.
         if ( content != null ) { setSubOrderId ( ( String )content ); }
         content = aDict.get ( sCols[ 5 ] );
         if ( content != null ) { setCreationDate ( ( Date )content ); }
         content = aDict.get ( sCols[ 6 ] );
         if ( content != null ) { setDueDate ( ( Date )content ); }
         content = aDict.get ( sCols[ 7 ] );
         if ( content != null ) { setDescription ( ( String )content ); }
         content = aDict.get ( sCols[ 8 ] );
         if ( content != null ) { setCategory ( ( String )content ); }
         content = aDict.get ( sCols[ 14 ] );
         if ( content != null ) { setCategory2 ( ( String )content ); }
         content = aDict.get ( sCols[ 15 ] );
         if ( content != null ) { setCategory3 ( ( String )content ); }
         content = aDict.get ( sCols[ 21 ] );
         if ( content != null ) { setCategory4 ( ( String )content ); }
         content = aDict.get ( sCols[ 22 ] );
         if ( content != null ) { setCategory5 ( ( String )content ); }
         content = aDict.get ( sCols[ 23 ] );
         if ( content != null ) { setCategory6 ( ( String )content ); }
         content = aDict.get ( sCols[ 24 ] );
         if ( content != null ) { setCategory7 ( ( String )content ); }
         content = aDict.get ( sCols[ 25 ] );
         if  ( content != null ) { setUTemplTic1 ( ( String )content ); }  
         content = aDict.get ( sCols[ 26 ] );
         if  ( content != null ) { setUTemplTic2 ( ( String )content ); }
         content = aDict.get ( sCols[ 16 ] );
         if ( content != null ) { setScopeMode ( ( String )content ); }
         content = aDict.get ( sCols[ 9 ] );
         if ( content != null ) { setCustomer ( ( String )content ); }
         content = aDict.get ( sCols[ 13 ] );
         if ( content != null ) { setCustomerRef ( ( String )content ); }
         content = aDict.get ( sCols[ 10 ] );
         // setArchived raises no bit, so GetColsToUpd does not report an archived date loaded from
         // a table.
         if ( content != null ) { setArchived ( ( Date )content ); }
         content = aDict.get ( sCols[ 11 ] );
         if ( content != null ) { setActor ( ( String )content ); }
         content = aDict.get ( sCols[ 12 ] );
         if ( content != null ) { setActorDate ( ( Date )content ); }
         content = aDict.get ( sCols[ 17 ] );
         if ( content != null ) { setCSR ( ( String )content ); }
         content = aDict.get ( sCols[ 18 ] );
         if ( content != null ) { setCSREMail ( ( String )content ); }
         content = aDict.get ( sCols[ 19 ] );
         if ( content != null ) { setCreatedFrom ( ( String )content ); }
         content = aDict.get ( sCols[ 20 ] );
         if ( content != null ) { setProjectId ( ( String )content ); }

       }
   }






   /*******************************************************************
   ********************************************************************
   Truncate
   ********************************************************************
   ********************************************************************/
	  private static final
	  String
	  Truncate( 
              String  aStr,
             	      int aLen
             )
	   {
	     // Returns null for null input and returns the text unchanged for a negative limit. Text
	     // shorter than the limit is returned as it is, and anything longer is cut. For example,
	     // ("Report", 4) gives "Repo", while ("abc", -1) gives "abc".
	     String  modStr = aStr;
	     if ( modStr == null ) { return ( modStr ); }
	     if ( aLen < 0 ) { return ( modStr ); }
	     // Text exactly as long as the limit still reaches substring, which returns the same
	     // characters. A limit of 0 turns any non-null text into "".
	     if ( modStr.length() < aLen ) { return ( modStr ); }
	     modStr = aStr.substring ( 0, aLen );
	     return (modStr);
	   }
	   
	  public void FillTemplate ( T_TName aTNW ) {
         // Fills the template including the job id, name and URL.
         FillTemplate ( aTNW, true );
      }
      
      // aAddJobInfo false fills the template without the job id, name and url
	  public void FillTemplate ( T_TName aTNW, boolean aAddJobInfo) {
    	// A T_EException from any IsDefined or SetValue call ends the fill at that point and is
    	// not passed on. Names after the failing one keep their previous values.
    	try {
           if ( aAddJobInfo ) {
              // Each name is set only when the template defines it, so a template without a given
              // name is simply skipped.
              if ( aTNW.IsDefined(sTNJobID) ) {
                 // The job id, name and order id are passed even when null. The sub order id,
                 // description, categories and customer fields below are turned into "" instead.
                 aTNW.SetValue ( sTNJobID, getJID() );
              }
              if ( aTNW.IsDefined ( sTNJobName ) ) {
                 aTNW.SetValue ( sTNJobName, getName() );
              }
               if( aTNW.IsDefined( sTNJobUrl )) {
                  BG_TURL url = getUrl();
                  // The URL is set only when present. A defined URL name therefore keeps its
                  // earlier value when the job has no URL.
                  if ( url != null ) {
                     aTNW.SetValue(sTNJobUrl, url);
                  }
               }
           }   
           if ( aTNW.IsDefined(sTNJobOrderId) ) {
                 aTNW.SetValue ( sTNJobOrderId, getOrderId() );
           }
           if ( aTNW.IsDefined(sTNJobSubOrderId ) ) {
                 String tmpStr = getSubOrderId();
                 // A missing sub order id is written as an empty string.
                 if ( tmpStr == null ) { tmpStr = ""; }
                 aTNW.SetValue ( sTNJobSubOrderId, tmpStr );
           }
           if ( aTNW.IsDefined ( sTNJobDescription ) ) {
                 String description = getDescription();
                 if ( description == null ) { description = ""; }
                 aTNW.SetValue ( sTNJobDescription, description );
           }
           if ( aTNW.IsDefined ( sTNJobDueDate) ) {
                 // The due date goes to both the date name and the time name, and DefineTemplate
                 // gives both the sTime type. A null due date is passed as it is.
                 aTNW.SetValue( sTNJobDueDate, getDueDate() );
              }
           if ( aTNW.IsDefined ( sTNJobDueTime) ) {
                 aTNW.SetValue( sTNJobDueTime, getDueDate() );
              }
           if ( aTNW.IsDefined ( sTNJobCategory )) {
                 String category = getCategory();
                 if ( category == null ) { category = ""; }
                 aTNW.SetValue( sTNJobCategory, category );
           }     
           if ( aTNW.IsDefined ( sTNJobCategory2 )) {
                 String category = getCategory2();
                 if ( category == null ) { category = ""; }
                 aTNW.SetValue( sTNJobCategory2, category );
           }
           if ( aTNW.IsDefined ( sTNJobCategory3)) {
                 String category = getCategory3();
                 if ( category == null ) { category = ""; }
                 aTNW.SetValue( sTNJobCategory3, category );
           }
           if ( aTNW.IsDefined ( sTNJobCategory4)) {
                 String category = getCategory4();
                 if ( category == null ) { category = ""; }
                 aTNW.SetValue( sTNJobCategory4, category );
           }
           if ( aTNW.IsDefined ( sTNJobCategory5)) {
                 String category = getCategory5();
                 if ( category == null ) { category = ""; }
                 aTNW.SetValue( sTNJobCategory5, category );
           }
           if ( aTNW.IsDefined ( sTNJobCategory6)) {
                 String category = getCategory6();
                 if ( category == null ) { category = ""; }
                 aTNW.SetValue( sTNJobCategory6, category );
           }
           if ( aTNW.IsDefined ( sTNJobCategory7)) {
                 String category = getCategory7();
                 if ( category == null ) { category = ""; }
                 aTNW.SetValue( sTNJobCategory7, category );
           }
           if ( aTNW.IsDefined ( sTNJobScopeMode)) {
                 String scopeMode = getScopeMode();
                 // Uses the same default literal as BG_UnPack when the scope mode is null.
                 if ( scopeMode == null ) { scopeMode = "GRS320"; }
                 aTNW.SetValue( sTNJobScopeMode, scopeMode );
           }
           if ( aTNW.IsDefined ( sTNJobCustomer)) {
                 String customer = getCustomer();
                 if ( customer == null ) { customer = ""; }
                 aTNW.SetValue( sTNJobCustomer, customer );
           }
           if ( aTNW.IsDefined ( sTNJobCustomerRef)) {
                 String customerRef = getCustomerRef();
                 if ( customerRef == null ) { customerRef = ""; }
                 aTNW.SetValue( sTNJobCustomerRef, customerRef );
           }
           if ( aTNW.IsDefined ( sTNJobCSR)) {
                 String csr = getCSR();
                 if ( csr == null ) { csr = ""; }
                 aTNW.SetValue( sTNJobCSR, csr );
           }
           if ( aTNW.IsDefined ( sTNJobCSREMail)) {
                 String csrEmail = getCSREMail();
                 if ( csrEmail == null ) { csrEmail = ""; }
                 aTNW.SetValue( sTNJobCSREMail, csrEmail );
           }
           if ( aTNW.IsDefined ( sTNJobProjectId)) {
                 String projectId = getProjectId();
                 if ( projectId == null ) { projectId = ""; }
                 aTNW.SetValue( sTNJobProjectId, projectId );
           }
    	} catch ( T_EException ex ) {
    	}
      }
	  
	  /**
	   * Declares twenty names on the template with the sTable setting. The due date and due time
	   * use the sTime type and the others use sName. The URL name, with the sURL type, is defined
	   * only when the template lacks it, whereas every other name is defined unconditionally.
	   */
	  public static void DefineTemplate(T_TName aTNW) {
		  aTNW.Define(sTNJobID, T_TName.sName, T_TName.sTable);
		  aTNW.Define(sTNJobName, T_TName.sName, T_TName.sTable);
		  aTNW.Define(sTNJobOrderId, T_TName.sName, T_TName.sTable);
		  aTNW.Define(sTNJobSubOrderId, T_TName.sName, T_TName.sTable);
		  aTNW.Define(sTNJobDescription, T_TName.sName, T_TName.sTable);
		  aTNW.Define(sTNJobDueDate, T_TName.sTime, T_TName.sTable);
		  aTNW.Define(sTNJobDueTime, T_TName.sTime, T_TName.sTable);
		  aTNW.Define(sTNJobCategory, T_TName.sName, T_TName.sTable);
		  aTNW.Define(sTNJobCategory2, T_TName.sName, T_TName.sTable);
		  aTNW.Define(sTNJobCategory3, T_TName.sName, T_TName.sTable);
		  aTNW.Define(sTNJobCategory4, T_TName.sName, T_TName.sTable);
		  aTNW.Define(sTNJobCategory5, T_TName.sName, T_TName.sTable);
		  aTNW.Define(sTNJobCategory6, T_TName.sName, T_TName.sTable);
		  aTNW.Define(sTNJobCategory7, T_TName.sName, T_TName.sTable);
		  aTNW.Define(sTNJobScopeMode, T_TName.sName, T_TName.sTable);
		  aTNW.Define(sTNJobCustomer, T_TName.sName, T_TName.sTable);
		  aTNW.Define(sTNJobCustomerRef, T_TName.sName, T_TName.sTable);
		  aTNW.Define(sTNJobCSR, T_TName.sName, T_TName.sTable);
		  aTNW.Define(sTNJobCSREMail, T_TName.sName, T_TName.sTable);
		  aTNW.Define(sTNJobProjectId, T_TName.sName, T_TName.sTable);
		  if(!aTNW.IsDefined(sTNJobUrl)) {
		     aTNW.Define(sTNJobUrl, T_TName.sURL, T_TName.sTable);
		  }
	  }
}
