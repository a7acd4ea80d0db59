/*
 * Holds the attributes of one merge queue as nullable fields and records each real change in a bit
 * mask of dirty flags, so a caller can later fetch only the changed columns. Setters cut strings
 * to the per-column limits in s_lengths, compare the result with the current value and set the
 * matching flag only when the value differs. The same fields go through a binary pack/unpack pair
 * that must keep one field order, and through a labelled human-readable dump. They also go into
 * two Hashtable views keyed by the column names in PL_IIF.sMQsCols: one with all non-null values,
 * one with dirty values only. Flag bit i and index i always refer to the same column.
 */
package com.ralletor.bg.core.expose.Frip2JDF.fph;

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

//@[Javadoc]@vv
//@[File] The MQ_TMQWrapper class wraps a MergeQueue object
//@^^
public final class MQ_TMQWrapper
	implements Cloneable, BG_IPackable, BG_IHumanReadable{


  //@[Technical]@vv
  //						sVersion  dirtyflags	Name	PlateType	OutputTicket	Paused		Rotation minFill.
  //								dueDateAlarm		CreationDate	AutoplaceMode	Timeout1	ImgFrameTop	ImgFrameLeft
  //								ImgFrameBottom	ImgFrameRight CutMarkMode
  //^^
  static final private Short sVersion1 = new Short((short)1);
  //@[Technical]@vv
  // The s_lengths array contains the maximal lengths.
  //^^
  static private int s_lengths[];

  /**The sCacheIdxs maps the internal cache-names to and from a cache-index.**/
  static private short [] sCacheIdxs ;

  // dirty flags
  final static public int sFName					= 1 ;
  /**
   * Each flag is bit i for the column at index i below; for example sFPlateType is 1 << 1 = 2 and
   * sIPlateType is 1. Single-bit values let callers OR flags together for IsDirty and
   * ClearDirtyFlag.
   */
  final static public int sFPlateType			= 1 << 1 ;
  final static public int sFOutputTicket		= 1 << 2 ;
  final static public int sFPaused			= 1 << 3 ;
  final static public int sFRotation			= 1 << 4 ;
  final static public int sFMinFill				= 1 << 5;
  final static public int sFDueDateAlarm		= 1 << 6 ;
  final static public int sFCreationDate		= 1 << 7 ;
  final static public int sFAutoplaceMode		= 1 << 8 ;
  final static public int sFTimeout1			= 1 << 9 ;
  final static public int sFImgFrameTop			= 1 << 10 ;
  final static public int sFImgFrameLeft		= 1 << 11 ;
  final static public int sFImgFrameBottom	= 1 << 12 ;
  final static public int sFImgFrameRight		= 1 << 13 ;
  final static public int sFCutMarkMode			= 1 << 14 ;

  // index shortcuts
  final static private int sIName				= 0;
  /**
   * These are positions in PL_IIF.sMQsCols and s_lengths. That column array must list the columns
   * in this order, or the lookups below pick the wrong column name or length limit.
   */
  final static private int sIPlateType			= 1 ;
  final static private int sIOutputTicket	= 2 ;
  final static private int sIPaused			= 3 ;
  final static private int sIRotation		= 4 ;
  final static private int sIMinFill			= 5 ;
  final static private int sIDueDateAlarm	= 6 ;
  final static private int sICreationDate	= 7 ;
  final static private int sIAutoPlace		= 8 ;
  final static private int sITimeout1		= 9 ;
  final static private int sIImgFrameTop	= 10 ;
  final static private int sIImgFrameLeft	= 11 ;
  final static private int sIImgFrameBottome	= 12 ;
  final static private int sIImgFrameRight	= 13 ;
  final static private int sICutMarkMode		= 14 ;
  
  
  
  // column shortcuts
  final static public String sDueDateAlarm = PL_IIF.sMQsCols[sIDueDateAlarm] ;
  /**
   * These names are read from PL_IIF.sMQsCols once, at class load, so a later change to an element
   * of that array is not seen here.
   */
  final static public String sMinFill = PL_IIF.sMQsCols[sIMinFill] ;
  final static public String sPaused = PL_IIF.sMQsCols[sIPaused] ;
  final static public String sOutputTicket = PL_IIF.sMQsCols[sIOutputTicket] ;
  final static public String sRotation = PL_IIF.sMQsCols[sIRotation] ;
  final static public String sAutoplaceMode= PL_IIF.sMQsCols[sIAutoPlace] ;
  final static public String sTimeout1= PL_IIF.sMQsCols[sITimeout1] ;

  //@[Technical]@vv
  // The translation table for cache names is set up at class load time.
  // Important: don't change the order of fields in the pack/unpack section.
  //^^
  static{
    // Every column starts at -1, which Truncate treats as no limit, until SetLengths supplies real
    // limits.
    s_lengths = new int [PL_IIF.sMQsCols.length] ;
    for(int intent = 0 ; intent < s_lengths.length ; intent ++){
      s_lengths[intent] = -1 ;
    }
    sCacheIdxs = new short [PL_IIF.sMQsCols.length] ;
	  // Builds an identity mapping: cache index i stands for column i, so entry 3 holds 3.
	  for (short intSmall = 0 ; intSmall < sCacheIdxs.length ; intSmall++){
	    sCacheIdxs[intSmall] = intSmall ;
	  }

  }
  
  /**Sets the maximal lengths of the columns; a negative length means no limit.**/
  static public void SetLengths(final int [] a_lengths){
    // Keeps the caller's array itself rather than a copy, so later writes to that array change the
    // limits. It needs an entry for every index up to sICutMarkMode (14), because the setters read
    // s_lengths by those indexes.
    s_lengths = a_lengths ;
  }


  /**
   * Every attribute stays null until it is set or unpacked. The numeric getters turn null into a
   * default: -1.0 for MinFill and 0 for the others.
   */
  private String iName ;
  private String iPlateType ;
  private String iOutputTicket ;
  private String iPaused;
  private String iRotation;
  private String iAutoplaceMode;
  private Double iMinFill;
  private Integer iDueDateAlarm;
  private Date iCreationDate;
  private Integer iTimeout1;
  private Double iImgFrameTop;
  private Double iImgFrameLeft;
  private Double iImgFrameBottom;
  private Double iImgFrameRight;
  private String iCutMarkMode;
  /**
   * Bit mask of changed attributes built from the sF* constants. The setters and BG_UnPack set it;
   * it is cleared only through ClearDirtyFlags and ClearDirtyFlag.
   */
  private int iDirtyFlags = 0;

  /**Equal when the names are equal.**/
  public boolean equals(final Object a_object){
    // A wrapper with a null name is never equal to anything, not even to itself. All attributes
    // other than the name are ignored.
    boolean result = false ;
    if ((iName != null) &&
        (a_object != null) && (a_object instanceof MQ_TMQWrapper)){
      result = iName.equals(((MQ_TMQWrapper)a_object).getName()) ;
    }
    return result ;
  }

  /**Hash code of the name, consistent with equals.**/
  public int hashCode(){
    // Hashes only the name, so equal names give equal hashes; a null name hashes to 0.
    return iName != null ? iName.hashCode() : 0 ;
  }

  /**Clone, uses super.clone().**/
  public Object clone() throws CloneNotSupportedException{
    // Object.clone makes a shallow copy: the copy shares the Date and boxed number objects and
    // starts with the same dirty flags.
    return super.clone() ;
  }


  public String getName(){
    return iName;
  }

  public String getPlateType(){
    return iPlateType;
  }

  public String getOutputTicket(){
    return iOutputTicket;
  }

  public String getRotation(){
    return iRotation;
  }

  public String getAutoplaceMode(){
    return iAutoplaceMode;
  }
  
  public String getCutMarkMode(){
    return iCutMarkMode;
  }

  public Date getCreationDate(){
    return iCreationDate;
  }
  
  
  public double getMinFill(){
    // -1.0 marks an unset value, so calling setMinFill(-1.0) on a fresh object counts as no change
    // and leaves the field null.
    return iMinFill != null ? iMinFill.doubleValue() : -1.0;
  }
  
  public int getDueDateAlarm(){
    // An unset value reads as 0, so setDueDateAlarm(0) on a fresh object leaves the field null
    // with no flag set. The same holds for Timeout1 and the four image frame edges.
    return iDueDateAlarm != null ? iDueDateAlarm.intValue() : 0;
  }

  public int getTimeout1(){
    return iTimeout1 != null ? iTimeout1.intValue() : 0;
  }

  public double getImgFrameTop(){
    return iImgFrameTop != null ? iImgFrameTop.doubleValue() : 0;
  }

  public double getImgFrameLeft(){
    return iImgFrameLeft != null ? iImgFrameLeft.doubleValue() : 0;
  }

  public double getImgFrameBottom(){
    return iImgFrameBottom != null ? iImgFrameBottom.doubleValue() : 0;
  }

  public double getImgFrameRight(){
    return iImgFrameRight != null ? iImgFrameRight.doubleValue() : 0;
  }

  public boolean isPaused(){
    // Only the exact string "Y" means paused; null, "N" or any other value reads as not paused.
    return "Y".equals(iPaused) ;
  }
  
  
  /**Sets the attribute iName.**/
  public void setName(final String name){
    // Truncation comes before the comparison, so a longer input whose cut-down form equals the
    // stored name does not mark the field dirty. er means equal: both values null, or equal
    // strings. A null input while a value is stored counts as a change and clears the field.
    final String a_name = Truncate(name, s_lengths[sIName]) ;
    boolean er = false ;
    if (a_name != null )    {
      er = a_name.equals(iName) ;
    }
    else if ( iName == null){
      er = true ;
    }

    if (!(er)) {
      iName = a_name ;
      iDirtyFlags = iDirtyFlags | sFName ;
    }
  }

  /**Sets the attribute iPlateType.**/
  public void setPlateType(final String plateType){
     // Follows the same rule as setName: truncate, then flag only on a real change; a null input
     // clears a stored value and sets the flag.
     final String a_plateType = Truncate(plateType, s_lengths[sIPlateType]) ;
     boolean er = false ;
     if (a_plateType != null ) {
       er = a_plateType.equals(iPlateType) ;
     }
     else if ( iPlateType == null){
       er = true ;
     }
     if (!(er)) {
       iPlateType = a_plateType ;
       iDirtyFlags = iDirtyFlags | sFPlateType ;
    }
  }

  /**Sets the attribute iOutputTicket.**/
  public void setOutputTicket(final String outputTicket){
    final String a_outputTicket = Truncate(outputTicket, s_lengths[sIOutputTicket]) ;
    boolean er = false ;
    if (a_outputTicket != null ){
      er = a_outputTicket.equals(iOutputTicket) ;
    }
    else if ( iOutputTicket == null){
      er = true ;
    }
    if ( !er ){
      iOutputTicket = a_outputTicket ;
      iDirtyFlags = iDirtyFlags | sFOutputTicket ;
    }

  }



  /**Sets the attribute iRotation.**/
  public void setRotation(final String rotation){
    final String a_rotation = Truncate(rotation, s_lengths[sIRotation]);
    boolean er = false;
    if (a_rotation != null ){
      er = a_rotation.equals(iRotation);
    }
    else if ( iRotation == null){
      er = true ;
    }
    if (!er ){
      iRotation = a_rotation;
      iDirtyFlags = iDirtyFlags | sFRotation;
    }
  }

  /**Sets the attribute iAutoplaceMode.**/
  public void setAutoplaceMode(final String autoplaceMode){
    final String a_autoplaceMode = Truncate(autoplaceMode, s_lengths[sIAutoPlace]);
    boolean er = false;
    if (a_autoplaceMode != null ){
      er = a_autoplaceMode.equals(iAutoplaceMode);
    }
    else if ( iAutoplaceMode == null){
      er = true ;
    }
    if ( !er ){
      iAutoplaceMode = a_autoplaceMode ;
      iDirtyFlags = iDirtyFlags | sFAutoplaceMode ;
    }
  }

  /**Sets the attribute CutMarkMode.**/
  public void setCutMarkMode(final String cutMarkMode){
    final String a_cutmarkMode = Truncate(cutMarkMode, s_lengths[sICutMarkMode]);
    boolean er = false;
    if (a_cutmarkMode != null ){
      er = a_cutmarkMode.equals(iCutMarkMode);
    }
    else if ( iCutMarkMode == null){
      er = true ;
    }
    if (!(er)){
      iCutMarkMode = a_cutmarkMode;
      iDirtyFlags = iDirtyFlags | sFCutMarkMode;
    }
  }

  
  /**Sets the attribute iMinFill.**/
  public void setMinFill(final double minFill){
    // Doubles count as equal within 0.000001; a stored 0.5 and a new 0.5000005 are equal, so
    // nothing is written. A real change always stores a non-null Double.
    boolean er = Math.abs(getMinFill()-minFill) <= 0.000001 ;
    if ( !er ){
      iMinFill = new Double(minFill);
      iDirtyFlags = iDirtyFlags | sFMinFill ;
    }
  }
  
  /**set creation date**/
  public void setCreationDate(final Date creationDate){
    // Dates are not truncated. Date.equals compares the millisecond values, so two distinct Date
    // objects for the same instant count as no change.
    boolean er = false;
    if (creationDate != null){
      er = creationDate.equals(iCreationDate);
    }
    else if ( iCreationDate == null){
      er = true ;
    }
    if ( !er ){
      iCreationDate = creationDate;
      iDirtyFlags = iDirtyFlags | sFCreationDate ;
    }
  }
  
  /**Sets the attribute iDuedateAlarm.**/
  public void setDueDateAlarm(final int duedateAlarm){
    // Compares against the getter's default, so an unset field behaves as 0.
    boolean er = getDueDateAlarm()-duedateAlarm == 0;
    if ( !er ){
      iDueDateAlarm = new Integer(duedateAlarm);
      iDirtyFlags = iDirtyFlags | sFDueDateAlarm ;
    }
  }

  /**Sets the attribute iTimeout1.**/
  public void setTimeout1(final int timeout1){
    boolean er = getTimeout1()-timeout1 == 0;
    if ( !er ){
      iTimeout1 = new Integer(timeout1);
      iDirtyFlags = iDirtyFlags | sFTimeout1 ;
    }
  }



  public void setPaused(final boolean paused){
    // er is true when the requested state matches the current one. With iPaused null,
    // setPaused(false) counts as unchanged and leaves the field null, while setPaused(true) stores
    // "Y" and sets the flag.
    boolean er = ("Y".equals(iPaused)) ? paused : (!paused) ;
    if ( !er ){
      iPaused = paused ? "Y" : "N" ;
      iDirtyFlags = iDirtyFlags | sFPaused ;
    }
  }

  public void setImgFrameTop(final double imgFrameTop){
    // Uses the same tolerance as setMinFill, but an unset edge reads as 0, so setting 0.0 on a
    // fresh object does not set the flag.
    boolean er = Math.abs(getImgFrameTop()-imgFrameTop) <= 0.000001 ;
    if ( !er ){
      iImgFrameTop = new Double(imgFrameTop);
      iDirtyFlags = iDirtyFlags | sFImgFrameTop ;
    }
  }

  public void setImgFrameLeft(final double imgFrameLeft){
    boolean er = Math.abs(getImgFrameLeft()-imgFrameLeft) <= 0.000001 ;
    if ( !er ){
      iImgFrameLeft = new Double(imgFrameLeft);
      iDirtyFlags = iDirtyFlags | sFImgFrameLeft ;
    }
  }

  public void setImgFrameBottom(final double imgFrameBottom){
    boolean er = Math.abs(getImgFrameBottom()-imgFrameBottom) <= 0.000001 ;
    if ( !er ){
      iImgFrameBottom = new Double(imgFrameBottom);
      iDirtyFlags = iDirtyFlags | sFImgFrameBottom ;
    }
  }

  public void setImgFrameRight(final double imgFrameRight){
    boolean er = Math.abs(getImgFrameRight()-imgFrameRight) <= 0.000001 ;
    if ( !er ){
      iImgFrameRight = new Double(imgFrameRight);
      iDirtyFlags = iDirtyFlags | sFImgFrameRight ;
    }
  }


  //@[Technical]@vv
  // Checks whether any of the given dirty flags is set, e.g.
  // <pre> sFName|sFPlateType.</pre>
  //^^
  private boolean IsDirty(final int a_value){
    // True if any of the given bits is set. For example, flags 0b101 tested with
    // sFName|sFPlateType (0b011) gives true through bit 0.
    return (iDirtyFlags & a_value) != 0;
  }

  /**Clear all flags.**/
  public void ClearDirtyFlags(){
    iDirtyFlags = 0;
  }

  /**Clear a specific flag.**/
  public void ClearDirtyFlag (int dirtyFlag){
    // Clears only the given bits; ClearDirtyFlag(sFName|sFPaused) clears both of them and leaves
    // all other bits as they were.
    iDirtyFlags &= ~dirtyFlag;
  }

  /**Write to an output stream.**/
  final public void BG_Pack(final BG_IOutputStream a_buffer) throws java.io.IOException{
    // Write the version.
    a_buffer.WriteObject (sVersion1);

    // Write the dirty flags out:
    // It is important to write out a indication of the attributes that are dirty.
    a_buffer.PushBG_TInt32 (iDirtyFlags) ;
    // The field order here must match BG_UnPack exactly, because the stream carries no field
    // names. A new field has to go in at the same position in both methods.
    a_buffer.WriteObject (iName );
    a_buffer.WriteObject (iPlateType );
    a_buffer.WriteObject (iOutputTicket );
    a_buffer.WriteObject (iPaused);
    a_buffer.WriteObject (iRotation);
    a_buffer.WriteObject (iMinFill);
    a_buffer.WriteObject (iDueDateAlarm);
    a_buffer.WriteObject (iCreationDate);
    a_buffer.WriteObject (iAutoplaceMode);
    a_buffer.WriteObject (iTimeout1);
    a_buffer.WriteObject (iImgFrameTop);
    a_buffer.WriteObject (iImgFrameLeft);
    a_buffer.WriteObject (iImgFrameBottom);
    a_buffer.WriteObject (iImgFrameRight);
    a_buffer.WriteObject (iCutMarkMode);
  }

  /**
   * The dirty flags come from the stream instead of from comparing values, so after unpacking the
   * object reports the sender's dirty set.
   */
  final public void BG_UnPack(final BG_IInputStream a_buffer) throws java.io.IOException{
    // Read the version.
    Short vs = (Short) a_buffer.ReadObject();
    // Initialize the dirty flags:
    iDirtyFlags = a_buffer.PullBG_TInt32() ;

    // Now, read out members:
    iName =  (String) a_buffer.ReadObject();
    // This field is cast directly: a null read stores null, and a value of another type throws
    // ClassCastException.
    iPlateType =  (String) a_buffer.ReadObject();

    Object objt;
    // instanceof skips the assignment when the value read is null or of another type. The field
    // then keeps its previous value rather than becoming null.
    if ((objt = a_buffer.ReadObject()) instanceof String){
      iOutputTicket = (String) objt ;
    }
    // Paused, MinFill and CreationDate use direct casts, like the plate type, so they do become
    // null when the stream holds null.
    iPaused = (String) a_buffer.ReadObject();

    if ((objt = a_buffer.ReadObject()) instanceof String){
      iRotation = (String) objt ;
    }

    iMinFill = (Double) a_buffer.ReadObject();
    if ((objt = a_buffer.ReadObject()) instanceof Integer){
      iDueDateAlarm = (Integer) objt ;
    }

    iCreationDate = (Date) a_buffer.ReadObject();

    if ((objt = a_buffer.ReadObject()) instanceof String){
      iAutoplaceMode = (String) objt ;
    }
    if ((objt = a_buffer.ReadObject()) instanceof Integer){
      iTimeout1 = (Integer) objt ;
    }
    
    if ((objt = a_buffer.ReadObject()) instanceof Double){
      iImgFrameTop = (Double) objt ;
    }
    if ((objt = a_buffer.ReadObject()) instanceof Double){
      iImgFrameLeft = (Double) objt ;
    }
    if ((objt = a_buffer.ReadObject()) instanceof Double){
      iImgFrameBottom = (Double) objt ;
    }
    if ((objt = a_buffer.ReadObject()) instanceof Double){
      iImgFrameRight = (Double) objt ;
    }

    if ((objt = a_buffer.ReadObject()) instanceof String){
      iCutMarkMode = (String) objt ;
    }
  }


  /**
   * Writes each attribute on its own line as the indent, a bracketed label and the value, in the
   * same order as BG_Pack.
   */
  public void BG_WriteTo (
							final PrintWriter out)
	throws IOException{
    BG_THumanReadableOutputStream	hros;
    String											indent;

    // How to write data in the human readable output.
    hros = new BG_THumanReadableOutputStream (out);
    indent = hros.IndentString();

    // Write an empty line to the first line of a "human readable packing".
    hros.WriteRawln ("");

    // Write out all elements, preceeded by an indent, text id followed by '='.

    hros.WriteRaw (indent); hros.WriteRaw ("[ Version ] = "); hros.WriteObject (sVersion1);

    hros.WriteRaw (indent); hros.WriteRaw ("[ DirtyFlags ] = "); hros.WriteObject (new Integer (iDirtyFlags), true);

    hros.WriteRaw (indent); hros.WriteRaw ("[ Name ] = "); hros.WriteObject (iName);
    hros.WriteRaw (indent); hros.WriteRaw ("[ PlateType ] = "); hros.WriteObject (iPlateType);
    hros.WriteRaw (indent); hros.WriteRaw ("[ OutputTicket ] = "); hros.WriteObject (iOutputTicket);
    hros.WriteRaw (indent); hros.WriteRaw ("[ Paused ] = "); hros.WriteObject (iPaused);
    hros.WriteRaw (indent); hros.WriteRaw ("[ Rotation ] = "); hros.WriteObject (iRotation);
    hros.WriteRaw (indent); hros.WriteRaw ("[ MinFill ] = "); hros.WriteObject (iMinFill);
    hros.WriteRaw (indent); hros.WriteRaw ("[ DueDateAlarm ] = "); hros.WriteObject (iDueDateAlarm);
    hros.WriteRaw (indent); hros.WriteRaw ("[ CreationDate ] = "); hros.WriteObject (iCreationDate);
    hros.WriteRaw (indent); hros.WriteRaw ("[ AutoplaceMode ] = "); hros.WriteObject (iAutoplaceMode);
    hros.WriteRaw (indent); hros.WriteRaw ("[ Timeout1 ] = "); hros.WriteObject (iTimeout1);

    hros.WriteRaw (indent); hros.WriteRaw ("[ ImgFrameTop ] = "); hros.WriteObject (iImgFrameTop);
    hros.WriteRaw (indent); hros.WriteRaw ("[ ImgFrameLeft ] = "); hros.WriteObject (iImgFrameLeft);
    hros.WriteRaw (indent); hros.WriteRaw ("[ ImgFrameBottom ] = "); hros.WriteObject (iImgFrameBottom);
    hros.WriteRaw (indent); hros.WriteRaw ("[ ImgFrameRight ] = "); hros.WriteObject (iImgFrameRight);

    hros.WriteRaw (indent); hros.WriteRaw ("[ CutMarkMode ] = "); hros.WriteObject (iCutMarkMode);

  }

  public void BG_ReadFrom (
							final StreamTokenizer	stk)
	throws IOException, BG_EHRSyntaxError{
    BG_THumanReadableInputStream	hris;

    hris = new BG_THumanReadableInputStream (stk);
  }


  //@[Technical]@vv
  // Returns the dirty columns with their values, or null when no column
  // is dirty.
  //^^
  public Hashtable GetColsToUpd (){
    // Name, PlateType and CreationDate never appear in the result, even when dirty. The initial
    // capacity of 5 is only a sizing hint.
    Hashtable result = new Hashtable (5);
    // Hashtable.put rejects null values, so each unguarded entry needs its field to be non-null
    // whenever its flag is set. The numeric setters and setPaused always store a non-null value
    // before setting their flag.
    if (IsDirty (sFMinFill)){
      result.put (sMinFill, iMinFill);
    }
    if (IsDirty (sFDueDateAlarm)){
      result.put (sDueDateAlarm, iDueDateAlarm);
    } 
    if (IsDirty (sFPaused)){
      result.put (sPaused, iPaused);
    } 
    // A string column that was cleared to null is left out even though it is dirty, so clearing
    // such a value never reaches the returned table.
    if (IsDirty (sFOutputTicket) && iOutputTicket != null){
      result.put (sOutputTicket, iOutputTicket);
    }
    if (IsDirty (sFRotation) && iRotation != null){
      result.put (sRotation, iRotation);
    }
    if (IsDirty (sFAutoplaceMode) && iAutoplaceMode != null){
      result.put (sAutoplaceMode, iAutoplaceMode);
    }
    if (IsDirty (sFTimeout1)){
      result.put (sTimeout1, iTimeout1);
    }
    if (IsDirty (sFImgFrameTop)){
      result.put (PL_IIF.sMQsCols[sIImgFrameTop], iImgFrameTop);
    }
    if (IsDirty (sFImgFrameLeft)){
      result.put (PL_IIF.sMQsCols[sIImgFrameLeft], iImgFrameLeft);
    }
    if (IsDirty (sFImgFrameBottom)){
      result.put (PL_IIF.sMQsCols[sIImgFrameBottome], iImgFrameBottom);
    }
    if (IsDirty (sFImgFrameRight)){
      result.put (PL_IIF.sMQsCols[sIImgFrameRight], iImgFrameRight);
    }
    if (IsDirty (sFCutMarkMode) && iCutMarkMode != null){
      result.put (PL_IIF.sMQsCols[sICutMarkMode], iCutMarkMode);
    }
    // Returns null rather than an empty table when nothing qualifies, for example when only sFName
    // is dirty.
    return result.size() > 0 ? result : null ;
  }



  //@[Usage]@vv
  // The ToDict method inserts the non-null values from the object into a Hashtable.
  //^^
  public void ToDict (final Hashtable values){
    // Locks the caller's table for the whole fill, so code that also synchronizes on it sees all
    // values added at once. Keys already present are overwritten, and keys for null attributes are
    // left as they were.
    synchronized(values){
      if (iName != null){
				values.put (PL_IIF.sMQsCols[sIName], iName );
      }
      if (iPlateType != null){
  	values.put (PL_IIF.sMQsCols[sIPlateType], iPlateType );
      }
      if (iOutputTicket != null){
       	values.put (PL_IIF.sMQsCols[sIOutputTicket], iOutputTicket );
      }
      if (iPaused != null){
        values.put (PL_IIF.sMQsCols[sIPaused], iPaused);
      }
      if (iRotation != null){
        values.put (PL_IIF.sMQsCols[sIRotation],  iRotation);
      }
      if (iMinFill != null){
        values.put (PL_IIF.sMQsCols[sIMinFill], iMinFill);
      }
      if (iDueDateAlarm != null){
        values.put (PL_IIF.sMQsCols[sIDueDateAlarm], iDueDateAlarm);
      }
      if (iCreationDate != null){
        values.put (PL_IIF.sMQsCols[sICreationDate], iCreationDate);
      }
      if (iAutoplaceMode != null){
        values.put (PL_IIF.sMQsCols[sIAutoPlace],  iAutoplaceMode);
      }
      if (iTimeout1 != null){
        values.put (PL_IIF.sMQsCols[sITimeout1], iTimeout1);
      }
      if (iImgFrameTop != null){
        values.put (PL_IIF.sMQsCols[sIImgFrameTop], iImgFrameTop);
      }
      if (iImgFrameLeft != null){
        values.put (PL_IIF.sMQsCols[sIImgFrameLeft], iImgFrameLeft);
      }
      if (iImgFrameBottom != null){
        values.put (PL_IIF.sMQsCols[sIImgFrameBottome], iImgFrameBottom);
      }
      if (iImgFrameRight != null){
        values.put (PL_IIF.sMQsCols[sIImgFrameRight], iImgFrameRight);
      }
      if (iCutMarkMode != null){
        values.put (PL_IIF.sMQsCols[sICutMarkMode], iCutMarkMode);
      }
    }
  }

  //@[Technical]@vv
  // Cuts the string to the given maximal length; a negative length means no limit.
  //^^
  private static final String Truncate(final String str, final int length ){
    // For example, "ABCDEFG" with length 5 gives "ABCDE", and length 0 gives an empty string. A
    // negative length or a null input returns str unchanged, and a string exactly length long
    // comes back equal to itself.
    String result = str;
    if ( result != null && length >= 0 && str.length() >= length ){
      result = str.substring(0,length);
    }
    return result;
  }

}
