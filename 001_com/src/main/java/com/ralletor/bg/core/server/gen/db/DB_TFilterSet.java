package com.ralletor.bg.core.server.gen.db;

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
import java.util.Stack;
import java.util.Vector;

/**
 * Implements and where clause (where GD and crex) or where clause (where GP or crex) 
 *
 */
public class DB_TFilterSet implements BG_IPackable, BG_IHumanReadable, Serializable {
	/**
	 * BG_Pack writes this first; when a reader finds it, a negation flag follows the items.
	 */
	final static private Byte sVersion = new Byte((byte)2); 
	/** string to produce AND when transforming whole stack into SQL string */
	final static String sAnd = " AND ";
	/** string to produce OR when transforming whole stack into SQL string */
	final static String sOr = " OR ";
	/** the contents of this filter: objects of class DB_TFilter, DB_TFilterSet and operator strings */
	private Stack iStack;
	private TLnk iStart;
	/**
	 * Counted for this set only, not for nested sets. When both are above zero, every binary
	 * operator in this set gets brackets.
	 */
	private int iNbrAnd = 0, iNbrOr = 0;
	/**
	 * NOT logical expression (filters)
	 */
	private boolean iNegation = false;

	
	/**
	 * constructs an empty filterset.
	 *
	 */
	public DB_TFilterSet() {
		iStack = new Stack();
	}
	/**
	 * Creates DB_TFilterSet which filters on all given filters just with an AND
	 * Usefull to create variable filtersets.
	 * @param aFilters - at least one !!!
	 */
	public DB_TFilterSet(DB_TFilter[] aFilters) {
		this();
		//populate the stack with the filters.
		for (int i=aFilters.length-1; i>=0; i--) {
			iStack.push(aFilters[i]);
		}
		//add the ands.
		for (int i=1; i<aFilters.length; i++) {
			AddAnd();
		}
	}
	
	/** adds an AND to the filterset */
	public void AddAnd() {
		iStack.push(sAnd);
		iNbrAnd++;
	}
	/** adds an OR to the filterset */
	public void AddOr() {
		iStack.push(sOr);
		iNbrOr++;
	}
	/** adds a filter to the filterset */
	public void Add(DB_TFilter aFilter) {
		iStack.push(aFilter);
	}
	/**
	 * adds filterset to this filter set, wrapped in () when generating whereclause
	 * string (like this from now " ... (filterset) ...."
	 * This feature will allow to substitute :this filter : from now on 
	 * by a set of filters. 
	 * 
	 * @param aFset
	 */
	public void Add(DB_TFilterSet aFset) {
		iStack.push(aFset);
	}
	/** marks filterset which negation or not for this filterset  */
	public void SetNegation(boolean aNegation) {
		iNegation = aNegation;
	}
	//  ----------------------------------------------------------------------

	private void Add(Object a) {
		// The unpack methods use this so AND and OR go through AddAnd/AddOr and the operator
		// counts are rebuilt. Any other type throws IllegalArgumentException.
		if (sAnd.equals(a)) AddAnd();
		else if (sOr.equals(a)) AddOr();
		else if (a instanceof DB_TFilter) Add((DB_TFilter)a);
		else if (a instanceof DB_TFilterSet) Add((DB_TFilterSet)a);
		else throw new IllegalArgumentException("me wa komme gie of ?");
	}
	/**
	 * number of items in the filterset, filters and operators (and, or).
	 * @return
	 */
	public int Size() {
		return iStack.size();
	}
	/**
	 * This method shall split the filterset into: 
	 * - a part with neutral filters: a filter set in which all nodes are a 
	 * filter which has for key the value of anColumnName	 * 
	 * - another part with the others.
	 * 
	 * Only AND is supported but works here as well with NOT too.  
	 * 
	 * @param anColumnName
	 * @return 2-dimensional array of filtersets:
	 * 			DB_TFilterSet[0]: filterset with all non neutral filters
	 * 			DB_TFilterSet[1]: filterset with all neutral filters
	 * @throws Exception if ever there is an other situation as following, an exception will be 
	 * raised so that we can still extend this code to support or, not and and combinations when 
	 * needed.
	 */
	public DB_TFilterSet[] Split(String anColumnName) throws Exception {
		DB_TFilterSet [] result = new DB_TFilterSet[2];
		//create the two sets.
		for (int i=0; i<result.length; i++) {
			result[i] = new DB_TFilterSet();
		}
		//take items from stacks even it was popped before ...
		//we need stack afterwards again and we do not want to create 
		//an unnecessary clone of it.
		Object [] objs = iStack.toArray();
		// Items are taken bottom to top. ANDs are dropped and rebuilt below, and any OR aborts the
		// split.
		for (int i=0; i<objs.length; i++) {
			//support = only by "and" and NOT.
			if (sOr.equals(objs[i])) throw new Exception("Split: or not supported");
			if (sAnd.equals(objs[i])) continue;
			if (objs[i] instanceof DB_TFilterSet) {
				DB_TFilterSet fset = (DB_TFilterSet)objs[i]; 
				// A nested set goes whole to the neutral side if any of its filters has the given
				// table name.
				if (fset.IncludesColumnsFromTable(anColumnName)) result[1].Add(fset);
				else result[0].Add(fset);
			}
			else if (objs[i] instanceof DB_TFilter) {
				DB_TFilter filter = (DB_TFilter)objs[i];
				if (anColumnName.equals(filter.GetTableName())) result[1].Add(filter);
				else result[0].Add(filter);
			}
		}
		//
		int nbr = result[0].Size()-1;
		if (nbr > 0) {
			for (int i=0; i<nbr; i++) result[0].AddAnd();
		}
		//
		nbr = result[1].Size()-1;
		if (nbr > 0) {
			for (int i=0; i<nbr; i++) result[1].AddAnd();
		}
		return result;
	}
	//returns the string representation of the DB_Filter at the top of the stack.
	//note: the objects may only be of class DB_Filter or class String.
	private String Evaluate(TLnk aLnk, boolean aQualified) {
		String str;
		// Evaluation pops items, so it runs on a copy. toArray lists bottom to top, so pushing in
		// that order keeps the same top.
		Object [] tmp = iStack.toArray();
		Stack tmpstack = new Stack();
		for (int i=0; i<tmp.length; i++) tmpstack.push(tmp[i]);
		
		str = Evaluate(tmpstack, aLnk, aQualified);
		return str;
	}
	//returns the string representation of the DB_Filter at the top of the stack.
	//note: the objects may only be of class DB_Filter or class String.
	private String Evaluate(Stack aStack, TLnk aLnk, boolean aQualified) {
		String str;
		Object topO = null;

		// If a stack has fewer operands than its operators need, pop throws EmptyStackException.
		topO = aStack.pop();
		//the topvalue is the operand ...
		if (topO instanceof DB_TFilter) {
			str = ((DB_TFilter)topO).AsFilterString(aQualified);
			aLnk.iContents = topO;
		} else if (topO instanceof DB_TFilterSet) {
			// The nested set builds its part of the tree under this same link, so AsFilters on the
			// outer set also returns the nested filters.
			str = "(" + ((DB_TFilterSet)topO).Evaluate(aLnk, aQualified) + ")";
			if (((DB_TFilterSet)topO).iNegation)
				str = " NOT " + str;
		} else {
			//the operator is return as object.
			aLnk.iContents = topO;
			str = Evaluate(aStack, (String)topO, aLnk, aQualified);
		}
		
		return str;
	}
	//returns the string representation of this filterset.
	private String Evaluate(Stack aStack, String aO, TLnk aLnk, boolean aQualified) {
		//aO is the operator ...
		
		//no namechecks here!
		aLnk.iL = new TLnk();
		// The left operand is the item nearest the top and is fully consumed before the right one
		// is read.
		String stringL = Evaluate(aStack, aLnk.iL, aQualified);
		
		aLnk.iR = new TLnk();
		String stringR = Evaluate(aStack, aLnk.iR, aQualified);

		//build the result.
		StringBuffer sb = new StringBuffer(stringL.length() + stringR.length() + 10);
		// With one AND and one OR in this set, every operator and its two sides are wrapped, as in
		// "((a AND b) OR c)". With only ANDs, no brackets are written.
		boolean debraks = iNbrAnd*iNbrOr > 0;
		if (debraks) sb.append("(");
			sb.append(stringL); 
			sb.append(aO); //"and", "or"
			sb.append(stringR);
		if (debraks) sb.append(")");
		return sb.toString();
	}
	/**
	 * Generates the stringrepresentation including, the where clause.
	 * @return the where clause string like "where myatrr = false and yourattr = true" 
	 * when the filterset is empty an empty string is returned and not "where" !
	 */
	public String AsWhereClauseString() {
		return AsWhereClauseString(true, false);
	}
	/**
	 * Generates the stringrepresentation.
	 * 
	 * @return the where clause string like "where myatrr = false and yourattr = true" 
	 * when the filterset is empty an empty string is returned and not "where" !
	 */
	public String AsWhereClauseString(boolean aIncludeWhereToken) {
		return AsWhereClauseString(aIncludeWhereToken, false);
	}
	/**
	 * Generates the stringrepresentation.
	 * 
	 * @return the where clause string like "where myatrr = false and yourattr = true" 
	 * when the filterset is empty an empty string is returned and not "where" !
	 */
	String AsWhereClauseString(boolean aIncludeWhereToken, boolean aQualified) {
		String str = null;
		if (!iStack.empty()) {
			// The tree from the previous call is released and rebuilt, so each call reflects the
			// current stack.
			if (iStart!=null) {
				iStart.Free();
			}
			iStart = new TLnk();
			// The result always starts with a space so it can be appended directly. An empty set
			// gives "" with no WHERE.
			str = aIncludeWhereToken ? " WHERE " : " "; 
			if (iNegation)
				str += " NOT (";
			str += Evaluate(iStart, aQualified);
			if (iNegation)
				str += ")";
		} else {
			str = "";
		}
		return str;
	}
	/**
	 * Sorts out the filters. Only filters who are leave in the tree are TAKEN
	 * @return
	 */
	public DB_TFilter[] AsFilters() {
		// The tree is built only if no where clause was generated yet. Items added after the last
		// generation are not seen until AsWhereClauseString runs again. An empty set yields an
		// empty array.
		if (iStart==null) AsWhereClauseString(true, false);
		
		Vector aVector = new Vector(20);
		Traverse(iStart, aVector);
		DB_TFilter[] res = new DB_TFilter[aVector.size()];
	    aVector.copyInto(res);

		return res;
	}
	/**
	 * Splits this filterset in an array of filtersets with preset maximum of number of `values` for the given columns.
	 * Only a filterset made of one filter with a single 'in' relation is split.
	 * 
	 * If this method does not split off, because not able to, 
	 * a one dimensional array holding oneself is returned! So be carefull when using
	 * this feature.
	 * 
	 * @param aMaxValuesForCol maximum number of values per resulting filterset
	 * @return an array of filtersets for which the number of 'values' for the column is limited to the given paramater. 
	 */
	public DB_TFilterSet[] SplitUpIn(int aMaxValuesForCol) {
		DB_TFilterSet [] res = null;
		//
		DB_TFilter [] filters = AsFilters();
		if (filters.length==1) {
			Vector values = filters[0].GetValues();
			Vector rels = filters[0].GetRelations();
			//test on relation , only support for a single " in ".
			if (values.size()>aMaxValuesForCol && rels.size() <= 1) {
				// Held while the values are copied, so synchronized users of the vector cannot
				// change it in between.
				synchronized(values) {
					if (" in ".equals(((String)rels.elementAt(0)))) {
						String colname = filters[0].GetColumnName();
						// Example: 250 values with a maximum of 100 give 3 sets of 100, 100 and 50
						// values. Every new filter reuses the same relation vector.
						int nbr = (values.size() + aMaxValuesForCol - 1) / aMaxValuesForCol;
						res = new DB_TFilterSet[nbr];
						for (int i=0; i<nbr; i++) {
							Vector newrels = new Vector(aMaxValuesForCol+1);
							int from = i*aMaxValuesForCol;
							for (int j=from; j<from+aMaxValuesForCol; j++) {
								if (j >= values.size()) break; //end of the line
								newrels.addElement(values.elementAt(j));
							}
							if (newrels.size()>0) {
								res[i] = new DB_TFilterSet();
								res[i].SetNegation(iNegation);
								res[i].Add(new DB_TFilter(colname, rels, newrels));
							}
						}
					} //in 
				}
				//synch
			}
		}

		//default or no change.
		if (res==null) {
			// When no split happens, the caller gets this same object, not a copy.
			res = new DB_TFilterSet[1];
			res[0] = this;// so take existing filterset ...
		}
		
		return res;
	}
	/**
	 * Post-order, left before right, so filters come out in the left-to-right order of the
	 * generated clause. Only filter leaves are collected.
	 */
	private void Traverse(TLnk aLnk, Vector aAddTo) {
		if (aLnk==null) return;
		Traverse(aLnk.iL, aAddTo);
		Traverse(aLnk.iR, aAddTo);
		if (aLnk.iContents instanceof DB_TFilter) aAddTo.addElement(aLnk.iContents);
	}
	// ---------------------------------------------------------------
	// implementation of BG_IPackable -------------------------------
	// ---------------------------------------------------------------
	/** packs this filterset to an output stream 
	 */
	public void BG_Pack(BG_IOutputStream aStream) throws IOException {
		//I. version.
		aStream.WriteObject(sVersion);
		//II. contents
		Object [] objs = iStack.toArray(); 
		// Layout: version byte, item count, items bottom to top, negation flag. Both readers
		// depend on this order.
		aStream.WriteObject(new Integer(objs.length));
		for (int i=0; i < objs.length; i++) {
			aStream.WriteObject(objs[i]); //can be filter or string, no big deal.
		}
		aStream.WriteObject(iNegation ? Boolean.TRUE : Boolean.FALSE);
	}

	/** unpacks a filterset from an input stream 
	 */
	public void BG_UnPack(BG_IInputStream astr) throws IOException {
		
		Object aObject = astr.ReadObject();
		int anObjs = 0;
		boolean ver1 = false;
		// A leading Byte marks the layout with a trailing negation flag. Otherwise the first
		// object is the count and the negation flag is left as it was. The version value itself is
		// not checked.
		if (aObject instanceof Byte){ 
			anObjs = ((Integer)astr.ReadObject()).intValue();
			ver1 = true;
		} else {
			anObjs = ((Integer)aObject).intValue();
		}
		//ok, objs found, fill stack.
		iStack = new Stack();
		// Re-adding bottom to top restores the same stack order.
		for (int i=0; i<anObjs; i++) {
			Add(astr.ReadObject());
		}
		//
		if (ver1) {
			aObject = astr.ReadObject();
			iNegation = ((Boolean)aObject).booleanValue();
		}
	}

	/**
	 * Same layout as BG_Pack, one item per indented line, so BG_ReadFrom can read it back.
	 */
	public void BG_WriteTo(PrintWriter aStream) throws IOException {
		BG_THumanReadableOutputStream ostr = new BG_THumanReadableOutputStream(aStream);
		String indent = ostr.IndentString();
		//I. version.
		ostr.WriteRawln("");ostr.WriteRaw(indent);
		ostr.WriteObject(sVersion);
		
		//II. contents
		Object [] objs = iStack.toArray(); 
		ostr.WriteRaw(indent);ostr.WriteObject(new Integer(objs.length));
		for (int i=0; i < objs.length; i++) {
			ostr.WriteRaw(indent); ostr.WriteObject(objs[i]); //can be filter or string, no big deal.
		}
		ostr.WriteRaw(indent); ostr.WriteObject(iNegation ? Boolean.TRUE : Boolean.FALSE); 
	}

	public void BG_ReadFrom(StreamTokenizer aStream) throws IOException,BG_EHRSyntaxError {
		BG_THumanReadableInputStream ostr = new BG_THumanReadableInputStream(aStream);
		//I. version.
		Object aObject = ostr.ReadObject();
		int anObjs = 0;
		boolean ver1 = false;
		if (aObject instanceof Byte){ 
			anObjs = ((Integer)ostr.ReadObject()).intValue();
			ver1 = true;
		} else {
			anObjs = ((Integer)aObject).intValue();
		}
		//ok, objs found, fill stack.
		iStack = new Stack();
		for (int i=0; i<anObjs; i++) {
			Add(ostr.ReadObject());
		}
		//
		if (ver1) {
			aObject = ostr.ReadObject();
			iNegation = ((Boolean)aObject).booleanValue();
		}
	}
	//Helper class for Traversing tree.
	//Each node contains either a DB_TFilter or String, leafs are any DB_TFilter.
	private static class TLnk implements Serializable {
		private Object iContents = null;
		private TLnk iL = null;
		private TLnk iR = null;
		
		/**
		 * Clears the whole subtree recursively before a new tree replaces it.
		 */
		void Free() {
			iContents = null;
			if (iL != null) {
				iL.Free();
				iL = null;
			}
			if (iR != null) {
				iR.Free();
				iR = null;
			}
		}
	} //TLnk

	/**
	 * true when one of the filters is a filter for the given parameter.
	 * @param aSourceTableName
	 * @return
	 */
	public boolean IncludesColumnsFromTable(String aSourceTableName) {
		boolean res = false;
		// Builds the tree first if none exists, so the result reflects the stack as of the last
		// where-clause generation. Nested filters are included, and the loop stops at the first
		// matching table name.
		DB_TFilter [] flts = AsFilters();
		if (flts!=null) {
			for (int i=0; !res && i<flts.length; i++) {
				res = aSourceTableName.equals(flts[i].GetTableName());
			}
		}
		return res;
	}
}
