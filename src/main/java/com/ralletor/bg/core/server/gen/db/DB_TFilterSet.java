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
 * A class to evaluate a string clause for a where statement based on a set of filters.
 * The conditions for evaluation in a greater #SELECT statement, is that the filterset should (only) contain a set of
 * filters on columns present in the SELECT statement, or filtered columns from tables referenced
 * through joins. No filters on subselects are allowed.
 */
public class DB_TFilterSet  implements BG_IPackable, BG_IHumanReadable, Serializable
{
	private static final long serialVersionUID = -2321715296024176392L;
	private static final Byte sVersion = 2;
	final static String sAnd = " AND ";
	final static String sOr = " OR ";
	// a stack to put the sets on
	private Stack		iStack;
	private TLnk			iStart;
	private int			iNbrAnd=0, iNbrOr=0;
	private boolean		iNegation = false;

	public DB_TFilterSet() {
		super();
		iStack = new Stack();
	}

	public DB_TFilterSet(DB_TFilter[] filters) {
		this();
		int i;
		for(i = filters.length-1; i >= 0; i--)
			iStack.push(filters[i]);
		for(i = 1; i < filters.length; i++)
			AddAnd();
	}

	/**
	 * Add an and operation to the current clause.
	 */
	public void		AddAnd() {
		iStack.push(sAnd);
		iNbrAnd++;
	}

	/**
	 * Add an or operation to the current clause.
	 */
	public void		AddOr() {
		iStack.push(sOr);
		iNbrOr++;
	}

	/**
	 * Add a filter to the current clause.
	 */
	public void		Add(DB_TFilter filter) {
		iStack.push(filter);
	}

	/**
	 * Add another filterset to the current clause. It is enclosed in brackets.
	 */
	public void		Add(DB_TFilterSet set) {
		iStack.push(set);
	}

	public void 	SetNegation(boolean _negation)
	{
		iNegation = _negation;
	}

	private void Add(Object _aDummy) {
		if(sAnd.equals(_aDummy))
			AddAnd();
		else if(sOr.equals(_aDummy))
			AddOr();
		else if (_aDummy instanceof DB_TFilter) { 
			Add((DB_TFilter)_aDummy);
		}
		else if (_aDummy instanceof DB_TFilterSet) {
			Add((DB_TFilterSet)_aDummy);
		}
		else throw new IllegalArgumentException("me wa komme gie of ?");
	}


	/**
	 * Get the size (nbr of nodes) in this filterset.
	 */
	public int Size() {
		return iStack.size();
	}
	/**
	 * Split the filterset in 2 by table.
	 * @returns two filtersets: the second one holds the filters (and sub filtersets) on the given table,
	 * the first one holds the rest.
	 * For now only works when
	 * there's only "ands"
	 * A negation of this set goes to the first one; it covers the second one once that is added
	 * to the first (as a subquery filter, as J_TDB does).
	 */
	public DB_TFilterSet[] Split(String _tableName) throws Exception
	{
		DB_TFilterSet[] s = new DB_TFilterSet[] { new DB_TFilterSet(), new DB_TFilterSet()};
		s[0].SetNegation(iNegation);
		Object[] array = iStack.toArray();
		for(int i =0; i<array.length; i++)
		{
			if (DB_TFilterSet.sOr.equals(array[i])) throw new Exception("Split: or not supported");
			else if(DB_TFilterSet.sAnd.equals(array[i])) continue;
			else if(array[i] instanceof DB_TFilterSet)
			{
				DB_TFilterSet aDummy = (DB_TFilterSet)array[i];
				if(aDummy.IncludesColumnsFromTable(_tableName))
					s[1].Add(aDummy);
				else
					s[0].Add(aDummy);
			}
			else if (array[i] instanceof DB_TFilter)
			{
				DB_TFilter aDummy = (DB_TFilter)array[i];
				if(_tableName.equals(aDummy.GetTableName()))
					s[1].Add(aDummy);
				else
					s[0].Add(aDummy);
			}
		}
		int add = s[0].Size()-1;
		if(add>0) for(int i=0; i<add; i++)
			s[0].AddAnd();
		add = s[1].Size()-1;
		if(add>0) for(int i=0; i<add; i++)
			s[1].AddAnd();
		return s;
	}

	/**
	 * Evaluate this node. It takes the token out of the stack, and determines what it should do with it.
	 * The result is returned in a string format, in the format of the clause which would follow a 'where'
	 * in an sql statement.
	 */
	private String Evaluate(TLnk _aNode, boolean inWhereClause)
	{
		Object[] array = iStack.toArray();
		Stack aNewStack = new Stack();
		for(int i=0; i<array.length; i++)
			aNewStack.push(array[i]);
		return Evaluate(aNewStack, _aNode, inWhereClause);
	}
	/**
	 * Evaluate this node. It takes the token out of the stack, and determines what it should do with it.
	 * The result is returned in a string format, in the format of the clause which would follow a 'where'
	 * in an sql statement.
	 */
			private String Evaluate(Stack _aStack,TLnk _aNode,boolean inWhereClause)
			{
				String aDummy = null;
				if(_aStack.empty()) return aDummy;
				Object o = _aStack.pop();
				if (o instanceof DB_TFilter)
				{
					aDummy = ((DB_TFilter)o).AsFilterString(inWhereClause);
					_aNode.iContents = o;
				}
				else if(o instanceof DB_TFilterSet)
				{
					aDummy = ("(" + ((DB_TFilterSet)o).Evaluate(_aNode,inWhereClause) + ")");
					if (((DB_TFilterSet)o).iNegation)	aDummy = (" NOT " + aDummy);
				}
				else
				{
					_aNode.iContents = o;
					aDummy  = Evaluate(_aStack, (String)o, _aNode,inWhereClause);
				}
				return aDummy;
			}

	/**
	 * Evaluate this node. It takes the token out of the stack, and determines what it should do with it.
	 * The result is returned in a string format, in the format of the clause which would follow a 'where'
	 * in an sql statement.
	 */
	private String Evaluate(Stack _aStack,String _token,TLnk _aNode,boolean inWhereClause) {
		// at this moment, it should be a boolean ( and / or)
		_aNode.iL = new TLnk();
		String left = Evaluate(_aStack, _aNode.iL,inWhereClause);
		_aNode.iR = new TLnk();
		String right = Evaluate(_aStack, _aNode.iR,inWhereClause);

		StringBuilder aRes = new StringBuilder(left.length() + right.length() + 10);
		// parentheses are only needed when ands and ors are mixed
		boolean aUseParentheses = iNbrAnd * iNbrOr > 0;
		if (aUseParentheses)
			aRes.append("(");
		aRes.append(left);
		aRes.append(_token);
		aRes.append(right);
		if (aUseParentheses)
		aRes.append(")");

		return aRes.toString();
	}

	/**
	 * Return the filterset a string which will open after a 'WHERE' in an sql statement.
	 */
	@Deprecated
	public String AsWhereClauseString() {

		return AsWhereClauseString(true);
	}

	/**
	 * Return the filterset a string which will open after a 'WHERE' in an sql statement.
	 * @param qualified @see DB_TFilter.AsFilterString
	 */
	@Deprecated
	public String AsWhereClauseString(boolean _qualified) {

		return AsWhereClauseString(_qualified, false);
	}


	/**
	 * Return the filterset a string which will open after a 'WHERE' in an sql statement.
	 * @param qualified @see DB_TFilter.AsFilterString
	 */
	String AsWhereClauseString(boolean _qualified, boolean _addTableNamePrefix) {

		String where = "";
		// no filters: return an empty string rather than a bare WHERE
		if (!iStack.empty()) {
			if(iStart != null)
				iStart.Free();
			iStart = new TLnk();
			if(_qualified)
				where = " WHERE ";
			else
				where = " ";

			if (this.iNegation)
				where = where + " NOT (";
			where += Evaluate(iStart,_addTableNamePrefix);
			if (this.iNegation)
				where = where + ")";
		}
		return where;

	}
	/**
	 * Return the filterinformation in an array.
	 */
	public DB_TFilter[] AsFilters() {
		if(iStart == null)
			AsWhereClauseString();	// build tree
		Vector v = new Vector(20);
		Traverse(iStart, v);
		DB_TFilter[] r = new DB_TFilter[v.size()];
		v.copyInto(r);
		return r;
	}
	/**
	* Splits this filter set indo a sub filter sets with 'max' values parameter. This sub sets can be used for partial retrieval.
	*/
	public DB_TFilterSet[] SplitUpIn(int _chunckSize) {

		DB_TFilterSet[] res = null;

		// this 'if' works only for simple filter set - only one filter or relation
		DB_TFilter[] filters = AsFilters();

		if (filters.length == 1) {

			Vector fv = filters[0].GetValues();
			Vector fr = filters[0].GetRelations();

			// check whether the number of elements is bigger than passed chunk size 
			// and the number of relations (pairs) is only 1 (in) ... this method doesn't work with 
			// 'between' filter. A negated set is not split: rows outside the whole list are not
			// the rows outside each part.
			if (!iNegation && fv.size() > _chunckSize && fr.size() <= 1) {
				synchronized(fv) {
					String relation = (String)fr.elementAt(0);

					if (" in ".equals(relation)) {
						String columnName = filters[0].GetColumnName();

						int noPages = (fv.size() + _chunckSize - 1)/_chunckSize;
						res = new DB_TFilterSet[noPages];

						for (int i = 0; i < noPages; i++) {

							Vector filterValues = new Vector(_chunckSize + 1);

							for (int j = i * _chunckSize; (j < (i * _chunckSize + _chunckSize)) && (j < fv.size()); j++)
								filterValues.addElement(fv.elementAt(j));

							if (filterValues.size() > 0) {
								res[i] = new DB_TFilterSet();
								DB_TFilter filter = new DB_TFilter(columnName, fr, filterValues); // just in relation
								res[i].Add(filter);
							}
	   					}
					}
				}				
			}
		}
		// if the receiver could not be SplitUp, return the same contens (this filter set)
		if (res == null) {
			res = new DB_TFilterSet[1];
			res[0] = this;
		}

		return res;
	}

	/** Traverse the stackframes, and add the leaves to the list.
	 */

	private void Traverse(TLnk _aNode, Vector v) {
		if(_aNode == null)
			return;
		Traverse(_aNode.iL, v);
		Traverse(_aNode.iR, v);
		if (_aNode.iContents instanceof DB_TFilter) v.addElement(_aNode.iContents);
	}
	// the tree structure
	private static class TLnk	implements	Serializable {

		private Object iContents = null;
		private TLnk iL = null;
		private TLnk iR = null;

		void Free() {
			 iContents = null;
			 if(iL != null) { iL.Free(); iL = null; }
			 if(iR != null) { iR.Free(); iR = null; }
		}
	}
	public void BG_Pack(BG_IOutputStream p1OutputStream) throws IOException {
		p1OutputStream.WriteObject(sVersion);
		Object[] array = iStack.toArray();
		p1OutputStream.WriteObject(array.length);
		for(int i=0; i<array.length; i++)
			p1OutputStream.WriteObject(array[i]);
		p1OutputStream.WriteObject(iNegation ? Boolean.TRUE : Boolean.FALSE);
	}
	public void BG_UnPack(BG_IInputStream p0InputStream) throws IOException {
		Object o = p0InputStream.ReadObject();
		boolean add = false;
		Integer size = 0;
		if (o instanceof Byte) {
			add = true;
			size = (Integer)p0InputStream.ReadObject();
		}
		else
			size = (Integer)o;
		iStack = new Stack();
		for(int i=0; i<size; i++)
			Add(p0InputStream.ReadObject());
		if (add) {
			Object x = p0InputStream.ReadObject();
			Boolean neg = (Boolean)x;
			iNegation = neg.booleanValue();
		}
	}

	public void BG_WriteTo(PrintWriter p0PrintWriter) throws IOException {
		BG_THumanReadableOutputStream hros = new BG_THumanReadableOutputStream(p0PrintWriter);
		String tab = hros.IndentString();
		// for readability : start on a new line
		hros.WriteRawln("");
		hros.WriteRaw(tab);
		hros.WriteObject(sVersion);
		Object[] array = iStack.toArray();
		hros.WriteRaw(tab);
		hros.WriteObject(array.length);
		for(int i=0; i<array.length; i++) {
			hros.WriteRaw(tab);
			hros.WriteObject(array[i]);
		}
		hros.WriteRaw(tab);
		hros.WriteObject(iNegation ? Boolean.TRUE : Boolean.FALSE);
	}
	public void BG_ReadFrom(StreamTokenizer p0StreamTokenizer) throws IOException, BG_EHRSyntaxError {
		BG_THumanReadableInputStream higf = new BG_THumanReadableInputStream(p0StreamTokenizer);
		Object o = higf.ReadObject();
		boolean add = false;
		Integer size = 0;
		if (o instanceof Byte) {
			add = true;
			size = (Integer)higf.ReadObject();
		}
		else
			size = (Integer)o;
		iStack = new Stack();
		for(int i=0; i<size; i++)
			Add(higf.ReadObject());
		if (add) {
			Object x = higf.ReadObject();
			Boolean neg = (Boolean)x;
			iNegation = neg.booleanValue();
		}
	}

	// This methods checks the set of columns and return true if there is at least 
	// one filter column that belongs to the table name sent as the first parameter 
		   
public boolean IncludesColumnsFromTable(String _tableName)
{
	boolean res = false;
	DB_TFilter[] assFilters = AsFilters();
	if(assFilters != null) {
		for(int i=0; !res && i<assFilters.length; i++) {
			res |= _tableName.equals(assFilters[i].GetTableName());
		}
	}
	return res;
}
}
