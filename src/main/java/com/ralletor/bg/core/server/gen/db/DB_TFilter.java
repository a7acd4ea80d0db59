package com.ralletor.bg.core.server.gen.db;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StreamTokenizer;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The Class DB_TFilter.
 */
public class DB_TFilter implements BG_IPackable,BG_IHumanReadable,java.io.Serializable{
	
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -3003979666657615001L;
	
	/** The Constant sEquals. */
	public static final String sEquals      = " = ";
	
	/** The Constant sBGEquals. */
	public static final String sBGEquals = "BGEQ";
	
	/** The Constant sNotEquals. */
	public static final String sNotEquals   = " != ";
	
	/** The Constant sSmaller. */
	public static final String sSmaller     = " < ";
	
	/** The Constant sGreater. */
	public static final String sGreater     = " > ";
	
	/** The Constant sSmallerOrEqual. */
	public static final String sSmallerOrEqual = " <= ";
	
	/** The Constant sGreaterOrEqual. */
	public static final String sGreaterOrEqual = " >= ";
	
	/** The Constant sIsNull. */
	public static final String sIsNull      = " IS NULL ";
	
	/** The Constant sIn. */
	public static final String sIn          = " in ";
	
	/** The Constant sLike. */
	public static final String sLike        = " like ";
	
	/** The Constant sBetweenIncl. */
	public static final String sBetweenIncl = "BI";
	
	/** The Constant sBetweenExcl. */
	public static final String sBetweenExcl = "BE";
	
	/** The Constant sSinceMonths. */
	public static final String sSinceMonths = "SMO";
	
	/** The Constant sSinceMillis. */
	public static final String sSinceMillis = "SMI";
	
	/** The Constant sExists. */
	public static final String sExists      = "EXI";
    
    /** The Constant sVers2. */
    private static final Byte   sVers2      = 2;
    
    /** The Constant sVers3. */
    private static final Byte   sVers3      = 3;
    
    /** The Constant sAnd. */
    private static final String sAnd          = " AND ";
    
    /**
     * 
     * @uml.property name="iVersion"
     */
    private Byte              iVersion      = sVers3;
    
    /**
     * 
     * @uml.property name="iTableName"
     */
    private String            iTableName    = "";
    
    /**
     * 
     * @uml.property name="iColumnName"
     */
    private String            iColumnName;
    
    /**
     * 
     * @uml.property name="iRelations"
     */
    private Vector            iRelations;
    
    /**
     * 
     * @uml.property name="iValues"
     * @uml.associationEnd multiplicity="(0 -1)"
     */
    private Vector            iValues;
    
    /**
     * 
     * @uml.property name="iUsrObj"
     */
    private Object            iUsrObj;
    
    /**
     * 
     * @uml.property name="iNegation"
     */
    private boolean           iNegation   = false;
    
    /**
	 * 
	 * @uml.property name="iLiteral"
	 */
    private boolean           iLiteral = false;
    
    /**
     * The escape character. If null the default escape character
     * of the database will be used.
     */
    private BG_TUInt16        iEscape;
	
	/**
     * Escapes the escape char itself and the characters %, _, [ and ]
     * with the given escape char and doubles single quotes.
     * 
     * @param value a string
     * @param escapeChar the escape char
     * @return the newly calculated string, if value is null then the return value is null
     */
    public static String escape(String value, char escapeChar) {
        if(value == null) {
            return null;
        }
        String escapeStr = String.valueOf(escapeChar);
        return value.replace(escapeStr, escapeStr+escapeStr).
                     replace("%", escapeStr+"%").
                     replace("_", escapeStr+"_").
                     replace("[", escapeStr+"[").
                     replace("]", escapeStr+"]").
                     replace("'", "''");
    }
    
    /**
     * Instantiates a new d b_ t filter.
     * 
     * @param columnName
     *            column name
     * @param relations
     *            relations
     * @param values
     *            values
     */
    public DB_TFilter(String columnName, String[] relations, Object[] values) {
        this(columnName, Arr2Vec(relations), Arr2Vec(values));
    }
    
    /**
     * 
     * @param pColumnName   column name
     * @param pRelation     relation
     */
    public DB_TFilter(String pColumnName, String pRelation, Object pValue) {
        this(pColumnName, Obj2Vec(pRelation,false), Obj2Vec(pValue,true));
    }

    /**
     * 
     * @param pColumnName   column name
     * @param pRelation     relation
     * @param pValue        values
     */
    public DB_TFilter(String pColumnName, String pRelation, Object[] pValue) {
        this(pColumnName, Obj2Vec(pRelation,false), Arr2Vec(pValue));
    }
    
    /**
     * Instantiates a new d b_ t filter.
     * 
     * @param columnName
     *            column name
     * @param relations
     *            relations
     * @param values
     *            values
     */
    public DB_TFilter(String columnName, Vector relations, Vector values) {
        iColumnName = columnName;
        iRelations  = relations;
        iValues     = values;
        if(sLike.equals(iRelations.elementAt(0))) {
            if(values.size()>1) {
                throw new IllegalArgumentException("Like:only with 1 value!");
            }
        }
        if(sIn.equals(iRelations.elementAt(0))) {
            if(values.size()<=0) {
                throw new IllegalArgumentException("in:must specify at least 1 value!");
            }
        }
    }

    /**
     * Instantiates a new DB_TFilter. Need for BG_UnPack & BG_ReadFrom .
     */
    public DB_TFilter() {
    }

    /**
     * Sets the table name.
     * 
     * @param pName
     *            the new table name
     */
    public void SetTableName(String pName) {
        iTableName = pName;
    }

    /**
     * Gets the table name.
     * 
     * @return the table name
     */
    public String GetTableName() {
        return( iTableName );
    }

    /**
     * Sets the negation.
     * 
     * @param neg
     *            values
     */
    public void SetNegation(boolean neg) {
        iNegation  = neg;
    }
    
    /**
	 * Sets the literal.
	 * 
	 * @param literal
	 *            values
	 */
    public void SetLiteral(boolean literal) {
    	iLiteral = literal;
	}
    
    /**
     * Set the character that is used for escaping special 
     * characters in the where clause, e.g. %.
     * 
     * @param pEscapeChar the escape char
     */
    public void setEscape(char pEscapeChar) {
        iEscape = new BG_TUInt16(pEscapeChar);
    }


    /**
     * Sets the user object.
     * 
     * @param usrObj
     *            user object
     */
    public void SetUserObject(Object usrObj) {
        iUsrObj = usrObj;
    }


    /**
     * Gets the user object.
     * 
     * @return the user object
     */
    public Object GetUserObject() {
        return( iUsrObj );
    }

    /**
     * Returns the names of the column to which the filter refers.
     * 
     * @return the name of the column
     */
    public String GetColumnName() {
        return( iColumnName );
    }

    /**
     * 
     * @return the list of relations 
     */
    public Vector GetRelations() {
        return(iRelations);
    }
    
    /**
     * 
     * @return the list of values on which the filter will work
     */
    public Vector GetValues() {
        return(iValues);
    }
    
    /**
     * Returns the values that are bound as parameters; null if the
     * values are written inline.
     *  
     * @return All values to be expanded.
     */
    Vector GetValuesToBeExpanded() {
        if(sLike.equals(iRelations.elementAt(0))) {
            return null;//single value will be expanded inline
        }
        else if(sIsNull.equals(iRelations.elementAt(0))) {
            return null;//value will be expanded inline
        }
        else if(iLiteral) {
        	return null;//value wll not be expanded (part of filter)
        }
        else if(sExists.equals(iRelations.elementAt(0))) {
            DB_TFilterSet fs = null;
            if((iValues != null) && (iValues.size()>=1)) {
                fs = (DB_TFilterSet) iValues.elementAt(0);
            }
            if(fs != null) {
                Vector rval = new Vector(10);
                DB_TFilter[] filters = fs.AsFilters();
                for(int i=0;i<filters.length;i++) {
                    Vector fv = filters[i].GetValuesToBeExpanded();
                    if(fv != null) {
                        rval.addAll(fv);
                    }
                }
                return rval;
            }
            else {
                return null;
            }
        }
        else {
            return iValues;
        }
    }

    /**
	 * Returns table name, column name and the values to be expanded
	 * for the given parameter index.
	 * 
	 * @param pn
	 *            pn
	 * @return the values to be expanded ex
	 */
    Object[] GetValuesToBeExpandedEx(int pn) {
        Object[] rval = new Object[3];//0="tablename"-1="colname"-2="filtervalues"
        rval[0] = iTableName;
        rval[1] = iColumnName;
        if(sLike.equals( iRelations.elementAt(0))) {
            rval[2] = null;//single value will be expanded inline
        }
        else if(sIsNull.equals( iRelations.elementAt(0))) {
            rval[2] = null;//value will be expanded inline
        }
        else if(iLiteral) {
        	rval[2] = null;//value will not be expanded (part of filter)
        }
        else if(sExists.equals( iRelations.elementAt(0))) {
            DB_TFilterSet fs = null;
            if((iValues != null) && (iValues.size()>=1)) {
                fs = (DB_TFilterSet) iValues.elementAt(0);
            }
            if(fs != null) {
                Vector tmp = new Vector(10);
                DB_TFilter[] filters = fs.AsFilters();
                int cnt = -1;
                for(int i=0;i<filters.length;i++) {
                    Vector fv = filters[i].GetValuesToBeExpanded();
                    if(null != fv) {
                        cnt += fv.size();
                    }
                    if((cnt >= pn) && (rval[2] == null)) {
                        rval[0] = filters[i].iTableName;
                        rval[1] = filters[i].iColumnName;
                        rval[2] = tmp;
                    }
                    if(null != fv) {
                        tmp.addAll(fv);
                    }
                }
            }
            else {
                rval[2] = null;
            }
        }
        else {
            rval[2] = iValues;
        }
        return rval;
        
    }//GetValuesToBeExpandedEx()
    
    //-------------------------------------------------------------------------
    //--> BG_IPackable

    /**
     * {@inheritDoc}
     */
    public void BG_Pack(BG_IOutputStream stream) throws IOException {
        stream.WriteObject(iVersion);
        stream.WriteObject(iTableName);
        stream.WriteObject(iColumnName);
        stream.WriteObject(iRelations);
        stream.WriteObject(iValues);
        stream.WriteObject(iUsrObj);
        stream.WriteObject(iNegation ? Boolean.TRUE:Boolean.FALSE);
        stream.WriteObject(iLiteral ? Boolean.TRUE:Boolean.FALSE);
        stream.WriteObject(iEscape);
    }

    /**
     * {@inheritDoc}
     */
    public void BG_UnPack(BG_IInputStream stream) throws IOException {
    	byte ver = 1;
    	Object thing = stream.ReadObject();
    	if(thing instanceof Byte){
    		iVersion = (Byte)thing;
    		ver = iVersion.byteValue();
    		iTableName  = (String) stream.ReadObject();
    	}
    	else{
    		iTableName  = (String) thing;
    	}
        iColumnName = (String) stream.ReadObject();
        iRelations  = (Vector) stream.ReadObject();
        iValues     = (Vector) stream.ReadObject();
        iUsrObj     =          stream.ReadObject();
        iNegation   = ((Boolean)stream.ReadObject()).booleanValue();
        if(ver>1){
        	iLiteral   = ((Boolean)stream.ReadObject()).booleanValue();
        }
        if(ver>2){
            Object thing2 = stream.ReadObject();
            if(null != thing2 && thing2 instanceof BG_TUInt16) {
                iEscape = (BG_TUInt16)thing2;
            }
        }
    }
    //<-- BG_IPackable
    //-------------------------------------------------------------------------
    
    //-------------------------------------------------------------------------
    //--> BG_IHumanReadable
    
    @Override
    public String toString() {
        try {
            StringWriter stringWriter = new StringWriter();
            PrintWriter out = new PrintWriter( stringWriter, true );
            BG_WriteTo( out );
            out.flush();
            return( stringWriter.toString() );
        }
        catch( Throwable x ) {
            return( super.toString() );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void BG_WriteTo(PrintWriter writer) throws IOException {
        BG_THumanReadableOutputStream stream = new BG_THumanReadableOutputStream( writer );
        stream.WriteRawln( "" );        
        String indent = stream.IndentString();
        stream.WriteRaw( indent ); stream.WriteObject(iVersion);
        stream.WriteRaw( indent ); stream.WriteObject(iTableName);
        stream.WriteRaw( indent ); stream.WriteObject(iColumnName);
        stream.WriteRaw( indent ); stream.WriteObject(iRelations);
        stream.WriteRaw( indent ); stream.WriteObject(iValues);
        stream.WriteRaw( indent ); stream.WriteObject(iUsrObj);
        stream.WriteRaw( indent ); stream.WriteObject(iNegation ? Boolean.TRUE:Boolean.FALSE);
        stream.WriteRaw( indent ); stream.WriteObject(iLiteral ? Boolean.TRUE:Boolean.FALSE);
        stream.WriteRaw( indent ); stream.WriteObject(iEscape);
    }

    /**
     * {@inheritDoc}
     * @throws BG_EHRSyntaxError 
     */
    public void BG_ReadFrom(StreamTokenizer st) throws IOException, BG_EHRSyntaxError {
        BG_THumanReadableInputStream stream = new BG_THumanReadableInputStream(st);
        byte ver = 1;
    	Object thing = stream.ReadObject();
    	if(thing instanceof Byte){
    		iVersion = (Byte)thing;
    		ver = iVersion.byteValue();
    		iTableName  = (String) stream.ReadObject();
    	}
    	else{
    		iTableName  = (String)thing;
    	}
        iColumnName = (String) stream.ReadObject();
        iRelations  = (Vector) stream.ReadObject();
        iValues     = (Vector) stream.ReadObject();
        iUsrObj     =          stream.ReadObject();
        iNegation   = ((Boolean)stream.ReadObject()).booleanValue();
        if(ver>1){
            iLiteral   = ((Boolean)stream.ReadObject()).booleanValue();
        }
        if(ver>2){
            Object thing2 = stream.ReadObject();
            if(null != thing2 && thing2 instanceof BG_TUInt16) {
                iEscape = (BG_TUInt16)thing2;
            }
        }
    }
    //<-- BG_IHumanReadable
    //-------------------------------------------------------------------------
   
    /**
     * Gets the rel BG equals.
     * 
     * @return the rel BG equals
     */
   boolean IsRelBGEquals() {
       if(iRelations.size() == 1) {
           return(sBGEquals.equals(iRelations.elementAt(0)));
       }
       return(false);
   }

   /**
    * Checks if is rel exists.
    * 
    * @return true, if is rel exists
    */
   public boolean IsRelExists() {
       if(iRelations.size() == 1) {
           return(sExists.equals(iRelations.elementAt(0)));
       }
       return(false);      
   }
       
   /**
    * Calc since date.
    * 
    * @return the date
    */
   Date CalcSinceDate() {//only operators SMO and SMI will be processed else null will be returned
       Date rvalue = null;
       String rel = (String)iRelations.elementAt(0);
       if(sSinceMonths.equals(rel)||sSinceMillis.equals(rel)) {
           Object obj = iValues.elementAt(0);
           long value = 0;
           if(obj instanceof Integer) {
               value = -1 * ((Integer) obj).longValue();
           }
           else if(obj instanceof Long) {
               value = -1 * (Long) obj;
           }
           Calendar cal = Calendar.getInstance();
           if(sSinceMonths.equals(rel)) {
               cal.add(Calendar.MONTH, (int)value);
           }
           else {
               cal.setTimeInMillis(cal.getTimeInMillis()+value);
           }
           rvalue = cal.getTime();
       }
       return(rvalue);
   }
   
   /**
    * Returns the filter as WHERE clause string.
    * 
    * @param buff
    *            the filter as string
    * @return the vector
    */
   private Vector AsFilterString(StringBuffer buff,boolean pUnicode) {
       int          curRelIdx     = 0;
       int          qmNeeded      = 0;
       Vector       newValues     = iValues;
       
       if(iNegation == true) {                
           buff.append(" NOT ");
       }

       for(Enumeration e = iRelations.elements();e.hasMoreElements();){
           String rel = (String) e.nextElement();
           if(curRelIdx>0){//if there are more than one relations than always concat them with "AND"
               buff.append(sAnd);
           }
           if(sExists.equals(rel)) {
               buff.append("exists (");
               buff.append(iColumnName);
               DB_TFilterSet fs = null;
               if(iValues != null && iValues.size() >= 1) {
                   fs = (DB_TFilterSet) iValues.elementAt(0);
               }
               if(fs != null) {
                   newValues = new Vector(10);//instead of single value will be a vector
                   String lPart = fs.AsWhereClauseString(false,pUnicode);
                   buff.append(sAnd+"( ");
                   buff.append(lPart);
                   buff.append(" )");
                   DB_TFilter[] filters = fs.AsFilters();
                   for(int i=0;i<filters.length;i++) {
                       Vector vvv = filters[i].GetValues();
                       if(null != vvv) {
                           newValues.addAll(vvv);
                       }
                   }
               }
               buff.append(")"); 
           }                
           else {
               AppendColName(buff);
               if(sIn.equals(rel)) {
                   buff.append(sIn);
                   buff.append("(");

                   if(iLiteral) {
                	   buff.append(iValues.elementAt(0));
                   } else {
                	   qmNeeded += AddQM(buff, iValues.size() - qmNeeded);
                   }
                   
                   buff.append(")");
               }
               else if(sBetweenExcl.equals(rel)) {
                   buff.append(sGreater);
                   if(iLiteral) {
                	   buff.append(iValues.elementAt(0));
                   } else {
                	   qmNeeded += AddQM(buff, 1);
                   }
                   
                   buff.append(sAnd);

                   AppendColName(buff);
                   buff.append(sSmaller);
                   if(iLiteral){
                	   buff.append(iValues.elementAt(iValues.size()-1));
                   } else {
                	   qmNeeded += AddQM(buff, 1);
                   }
               }
               else if(sBetweenIncl.equals(rel)) {
                   buff.append(sGreaterOrEqual);
                   if(iLiteral){
                	   buff.append(iValues.elementAt(0));
                   } else {
                	   qmNeeded += AddQM(buff, 1);
                   }
                   
                   buff.append(sAnd);

                   AppendColName(buff);
                   buff.append(sSmallerOrEqual);
                   if(iLiteral) {
                	   buff.append(iValues.elementAt(iValues.size()-1));
                   } else {
                	   qmNeeded += AddQM(buff, 1);
                   }
               }
               else if(sLike.equals(rel)) {
                   buff.append(rel);
                   if(pUnicode) {
                       buff.append("N");
                   }
                   buff.append("'");
                   buff.append(iValues.elementAt(0));
                   buff.append("'");
                   if(iEscape != null) {
                       buff.append(" escape '");
                       Character c = (char)(iEscape.shortValue());
                       buff.append(c.toString());
                       buff.append("'");
                   }
               }
               else if(sSinceMonths.equals(rel)|| sSinceMillis.equals(rel)) {
            	   buff.append(sGreaterOrEqual);
            	   if(iLiteral) {
            		   buff.append(iValues.elementAt(0));
            	   } else {
            		   qmNeeded += AddQM(buff, 1);
            	   }
               }
               else if(sBGEquals.equals(rel)){
                   buff.append(sEquals);
                   if(iLiteral) {
                	   buff.append(iValues.elementAt(0));
                   } else {
                	   qmNeeded += AddQM(buff, 1);
                   }
               }
               else if(sIsNull.equals(rel)) {
                   buff.append(sIsNull);
               }
               else {
                   buff.append(rel);
                   if(iLiteral) {
                	   buff.append(iValues.elementAt(0));
                   } else {
                	   qmNeeded += AddQM(buff, 1);
                   }
               }
           }
           curRelIdx++;
       }

       return(newValues);
   }
   
   /**
    * Append col name.
    * 
    * @param whereClause
    *            where clause
    */
   private void AppendColName(StringBuffer whereClause) {//private
       if((iTableName != null) && (iTableName.length() > 0)) {
           whereClause.append(iTableName);
           whereClause.append(".");
       }
       whereClause.append(iColumnName);
   }

   /**
    * Returns the filter as WHERE clause string.
    * 
    * @param unicode
    *            the filter as string
    * 
    * @return the filter as string
    */
   String AsFilterString(boolean unicode) {//package visibility
       StringBuffer where = new StringBuffer(40);
       AsFilterString(where,unicode);
       return(where.toString());
   }
      
   /**
    * Adds the qm.
    * 
    * @param whereClause
    *            where clause
    * @param qmNeeded
    *            qm needed
    * @return the int
    */
   private static int AddQM(StringBuffer whereClause, int qmNeeded) {
       for(int i=0;i<qmNeeded;i++) {
           if(i>0) {
               whereClause.append(",");
           }
           whereClause.append("?");
       }
       return(qmNeeded);
   }
   
   /**
    * Arr2 vec.
    * 
    * @param a
    *            a
    * @return the vector
    */
   private static Vector Arr2Vec(Object[] a)  {
       if(a == null) {
           return(null);
       }
       Vector v = new Vector(a.length+1);
       synchronized(v) {
           for(int i=0;i<a.length;i++) {
               v.addElement(a[i]);
           }
       }
       return(v);
   }    
   
   /**
    * Obj2 vec.
    * 
    * @param pObj
    *            p obj
    * @param pNullPermitted
    *            if true, a null object gives a null vector
    * @return the vector
    */
   private static Vector Obj2Vec(Object pObj, boolean pNullPermitted) {
       if(pNullPermitted && (pObj == null)) {
           return(null);
       }
       else {
           Vector vec = new Vector(1);
           vec.addElement(pObj);
           return(vec);
       }
   }
}//class
