/*
 * Holds customer and job text criteria in one Hashtable keyed by the constants below, and uses
 * them in two ways. IsValueFiltered tests one in-memory job element against every stored
 * criterion. GetDBFilter turns the same criteria into a DB_TFilterSet of " like " conditions on
 * the Jobs and Customers tables. The protected setters fill the table one key at a time, SetFilter
 * swaps in a whole table, and GetFilter hands it back, so all of them share that one state. A
 * criterion counts only while its key is present, and the setters never store null or empty
 * values.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs.filters;

import com.ralletor.bg.core.server.elm.job.J_IIF;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_EWrongDataType;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;

import java.util.Hashtable;

public class PL_TCUFilterModel extends FE_TFilterModel{
	/**
	 * Keys of iFilter: each names one criterion, and is read by IsValueFiltered and GetDBFilter
	 * and written by one setter.
	 */
	public static final String sId="CID";
	public static final String sRef="REF";
	public static final String sContact="CONTACT";
	public static final String sCity="CITY";
	public static final String sName="NAME";
	public static final String sInfo1="INFO1";
	public static final String sInfo2="INFO2";
	public static final String sInfo3="INFO3";
	public static final String sInfo4="INFO4";
	public static final String sInfo5="INFO5";
	public static final String sCSR="CSR";

	/**
	 * Current criteria, mapping a key constant to the search String. It can become null through
	 * SetFilter(null), and every reader checks for that; a null or empty table means no criterion.
	 */
	private Hashtable iFilter = new Hashtable();

	public PL_TCUFilterModel(String aName) {super(aName);}


	/**
	 * Returns true when the job element passes every stored criterion (a logical AND) and false
	 * otherwise; a null element never passes. The argument must be a PL_TJobElement, or the cast
	 * throws.
	 */
	public boolean IsValueFiltered(Object aIndication) {
		if(aIndication==null) return false;

		PL_TJobElement lJobElement = (PL_TJobElement)aIndication;
		J_TJobWrapper lJobWrapper = lJobElement.GetWrapper();
		// Starts as passing and is only ever cleared, so each check can only reject; nothing stops
		// early, and every present key is evaluated.
		boolean lReturn = true;
		// With no criteria table there is nothing to reject, so the element passes.
		if(iFilter==null) return lReturn;

		// Customer id is matched exactly with equals, unlike the other keys, which use substring
		// search; e.g. filter "12" passes customer "12" but not "120".
		if(iFilter.containsKey(sId)){
			String lId = (String)iFilter.get(sId);
			if(!lId.equals(lJobWrapper.getCustomer())) lReturn = false;
		}
		// Case-sensitive substring match: filter "AB" passes ref "XABY" but not "xaby".
		if(iFilter.containsKey(sRef)){
			String lId = (String)iFilter.get(sRef);
			int lIndexOf = lJobWrapper.getCustomerRef().indexOf(lId);
			if(lIndexOf==-1) lReturn = false;
		}
		// CSR is also a substring test on the job wrapper's value.
		if(iFilter.containsKey(sCSR)){
			String lCsr = (String)iFilter.get(sCSR);
			String lJobCsr = lJobElement.GetWrapper().getCSR();
			if(lJobCsr.indexOf(lCsr)==-1) lReturn = false;
		}
		// Customer-side criteria need both a customer on the job and a loaded customer wrapper; if
		// either is missing, the job is rejected for this key rather than skipped.
		if(iFilter.containsKey(sContact)){
			String lId = (String)iFilter.get(sContact);
			if(lJobWrapper.getCustomer() != null){
				J_TCustomerWrapper lCust = lJobElement.GetCustomerWrapper();
				if(lCust != null) {
					String lCon1 = lCust.getContact1();
					String lCon2 = lCust.getContact2();
					String lCon3 = lCust.getContact3();
					// Passes if any of the three contact fields contains the text, and rejects
					// only when none does.
					if(lCon1.indexOf(lId) == -1 && lCon2.indexOf(lId)==- 1 && lCon3.indexOf(lId) == -1) lReturn = false;
				}
				else lReturn= false;
			}
			else lReturn = false;
		}
		// City, name and Info1 to Info5 below follow the same pattern, each with a single customer
		// field.
		if(iFilter.containsKey(sCity)){
			String lId = (String)iFilter.get(sCity);
			if(lJobWrapper.getCustomer() != null){
				J_TCustomerWrapper lCust = lJobElement.GetCustomerWrapper();
				if(lCust != null) {
					String lCon1 = lCust.getCity();

					if(lCon1.indexOf(lId) == -1) lReturn = false;
				}
				else lReturn= false;
			}
			else lReturn = false;
		}
		if(iFilter.containsKey(sName)){
			String lId = (String)iFilter.get(sName);
			if(lJobWrapper.getCustomer() != null){
				J_TCustomerWrapper lCust = lJobElement.GetCustomerWrapper();
				if(lCust != null) {
					String lCon1 = lCust.getName();

					if(lCon1.indexOf(lId) == -1) lReturn = false;
				}
				else lReturn= false;
			}
			else lReturn = false;
		}
		if(iFilter.containsKey(sInfo1)){
			String lId = (String)iFilter.get(sInfo1);
			if(lJobWrapper.getCustomer() != null){
				J_TCustomerWrapper lCust = lJobElement.GetCustomerWrapper();
				if(lCust != null) {
					String lCon1 = lCust.getInfo1();
					if(lCon1.indexOf(lId) == -1) lReturn = false;
				}
				else lReturn= false;
			}
			else lReturn = false;
		}
		if(iFilter.containsKey(sInfo2)){
			String lId = (String)iFilter.get(sInfo2);
			if(lJobWrapper.getCustomer() != null){
				J_TCustomerWrapper lCust = lJobElement.GetCustomerWrapper();
				if(lCust != null) {
					String lCon1 = lCust.getInfo2();
					if(lCon1.indexOf(lId) == -1) lReturn = false;
				}
				else lReturn= false;
			}
			else lReturn = false;
		}
		if(iFilter.containsKey(sInfo3)){
			String lId = (String)iFilter.get(sInfo3);
			if(lJobWrapper.getCustomer() != null){
				J_TCustomerWrapper lCust = lJobElement.GetCustomerWrapper();
				if(lCust != null) {
					String lCon1 = lCust.getInfo3();
					if(lCon1.indexOf(lId) == -1) lReturn = false;
				}
				else lReturn= false;
			}
			else lReturn = false;
		}
		if(iFilter.containsKey(sInfo4)){
			String lId = (String)iFilter.get(sInfo4);
			if(lJobWrapper.getCustomer() != null){
				J_TCustomerWrapper lCust = lJobElement.GetCustomerWrapper();
				if(lCust != null) {
					String lCon1 = lCust.getInfo4();
					if(lCon1.indexOf( lId) == -1) lReturn = false;
				}
				else lReturn= false;
			}
			else lReturn = false;
		}
		if(iFilter.containsKey(sInfo5)){
			String lId = (String)iFilter.get(sInfo5);
			if(lJobWrapper.getCustomer() != null){
				J_TCustomerWrapper lCust = lJobElement.GetCustomerWrapper();
				if(lCust != null) {
					String lCon1 = lCust.getInfo5();
					if(lCon1.indexOf(lId) == -1) lReturn = false;
				}
				else lReturn= false;
			}
			else lReturn = false;
		}

		return lReturn;
	}


	/**
	 * Returns the live table itself, or null when there are no criteria, so callers can treat null
	 * as no filter.
	 */
	public Object GetFilter() {
		if(iFilter==null) return null;
		if(iFilter.isEmpty()) return null;
		return iFilter;
	}

	/**
	 * Builds the database form of the criteria; each present key adds one condition tagged with
	 * the table it applies to, in a fixed order: id, ref, CSR, contact, city, name, then info 1 to
	 * 5. Returns null when no condition was added, including when iFilter is null.
	 */
	public Object GetDBFilter()
	{
		DB_TFilterSet lSet = new DB_TFilterSet();
		if(iFilter != null) {
			DB_TFilter lFilter;

			if(iFilter.containsKey(sId)){
				// The id value goes in without wildcards, so the like acts as an exact match
				// unless the value itself holds wildcard characters; the column comes from
				// J_IIF.sJobCols.
				lFilter = new DB_TFilter(J_IIF.sJobCols[9], " like ", iFilter.get(sId));
				lFilter.SetTableName("Jobs");
				lSet.Add(lFilter);
				// An AND is appended only once the set holds more than one entry. The first
				// condition therefore stands alone, and each later one is followed by the AND that
				// joins it to what came before.
				if(lSet.Size()>1)
					lSet.AddAnd();
			}
			if(iFilter.containsKey(sRef)){
				// Wrapping the value in % gives a contains search, mirroring the substring test in
				// IsValueFiltered.
				lFilter = new DB_TFilter(J_IIF.sJobCols[13], " like ", "%"+(String)iFilter.get(sRef) + "%");
				lFilter.SetTableName("Jobs");
				lSet.Add(lFilter);
				if(lSet.Size()>1)
					lSet.AddAnd();

			}
			if(iFilter.containsKey(sCSR)){
				lFilter = new DB_TFilter(J_IIF.sJobCols[17], " like ", "%"+((String)iFilter.get(sCSR) ) + "%");
				lFilter.SetTableName("Jobs");
				lSet.Add(lFilter);
				if(lSet.Size()>1)
					lSet.AddAnd();

			}
			if(iFilter.containsKey(sContact)){
				// Contact becomes a nested set over three customer columns, each using the same
				// pattern.
				lFilter = new DB_TFilter(J_IIF.sCusCols[8], " like ", "%"+(String)iFilter.get(sContact )+ "%");
				lFilter.SetTableName("Customers");
				DB_TFilter lFilter1 = new DB_TFilter(J_IIF.sCusCols[9], " like ", "%"+(String)iFilter.get(sContact )+ "%");
				lFilter1.SetTableName("Customers");
				DB_TFilter lFilter2 = new DB_TFilter(J_IIF.sCusCols[10], " like ", "%"+(String)iFilter.get(sContact )+ "%");
				lFilter2.SetTableName("Customers");
				DB_TFilterSet lS = new DB_TFilterSet();
				lS.Add(lFilter);
				lS.Add(lFilter1);
				// Operators follow their operands: an OR joins the first two conditions, then the
				// third condition and a second OR are added. The result is one group that matches
				// if any contact column matches, and it enters the outer set as a single entry.
				lS.AddOr();
				lS.Add(lFilter2);
				lS.AddOr();
				lSet.Add(lS);
				if(lSet.Size()>1)
					lSet.AddAnd();

			}
			if(iFilter.containsKey(sCity)){
				lFilter = new DB_TFilter(J_IIF.sCusCols[17], " like ", "%"+(String)iFilter.get(sCity )+ "%");
				lFilter.SetTableName("Customers");
				lSet.Add(lFilter);
				if(lSet.Size()>1)
					lSet.AddAnd();

			}
			if(iFilter.containsKey(sName)){
				lFilter = new DB_TFilter(J_IIF.sCusCols[1], " like ", "%"+(String)iFilter.get(sName)+ "%");
				lFilter.SetTableName("Customers");
				lSet.Add(lFilter);
				if(lSet.Size()>1)
					lSet.AddAnd();
			}
			if(iFilter.containsKey(sInfo1)){
				lFilter = new DB_TFilter(J_IIF.sCusCols[3], " like ", "%"+(String)iFilter.get(sInfo1)+ "%");
				lFilter.SetTableName("Customers");
				lSet.Add(lFilter);
				if(lSet.Size()>1)
					lSet.AddAnd();
			}
			if(iFilter.containsKey(sInfo2)){
				lFilter = new DB_TFilter(J_IIF.sCusCols[4], " like ", "%"+(String)iFilter.get(sInfo2)+ "%");
				lFilter.SetTableName("Customers");
				lSet.Add(lFilter);
				if(lSet.Size()>1)
					lSet.AddAnd();
			}
			if(iFilter.containsKey(sInfo3)){
				lFilter = new DB_TFilter(J_IIF.sCusCols[5], " like ", "%"+(String)iFilter.get(sInfo3)+ "%");
				lFilter.SetTableName("Customers");
				lSet.Add(lFilter);
				if(lSet.Size()>1)
					lSet.AddAnd();
			}
			if(iFilter.containsKey(sInfo4)){
				lFilter = new DB_TFilter(J_IIF.sCusCols[6], " like ", "%"+(String)iFilter.get(sInfo4)+ "%");
				lFilter.SetTableName("Customers");
				lSet.Add(lFilter);
				if(lSet.Size()>1)
					lSet.AddAnd();
			}
			if(iFilter.containsKey(sInfo5)){
				lFilter = new DB_TFilter(J_IIF.sCusCols[7], " like ", "%"+(String)iFilter.get(sInfo5)+ "%");
				lFilter.SetTableName("Customers");
				lSet.Add(lFilter);
				if(lSet.Size()>1)
					lSet.AddAnd();
			}
		}

		// Returns null rather than an empty set, so callers can tell there is no database filter.
		if(lSet.Size()==0) return null;

		return lSet;
	}

	/**
	 * This model offers no selection data.
	 */
	public Object GetSelectionData()
	{
		return null;
	}
	protected void SetCustomerRef(String aRef)
	{
		// Recreates the table if SetFilter cleared it; otherwise it drops any old value for the
		// key, so the call replaces rather than adds.
		if(iFilter==null) iFilter=new Hashtable();
		else {
			if(iFilter.containsKey(sRef)) iFilter.remove(sRef);
		}

		// Null or empty input leaves the key absent, which clears this criterion; each setter
		// below does the same for its own key.
		if (aRef!=null && !aRef.equals("")) iFilter.put(sRef, aRef);
	}
	protected void SetCustomerId(String aNumId)
	{
		if(iFilter==null) iFilter=new Hashtable();
		else {
			if(iFilter.containsKey(sId)) iFilter.remove(sId);
		}

		if (aNumId!=null && !aNumId.equals("")) iFilter.put(sId, aNumId);
	}
	protected void SetCustomerContactName(String aName)
	{
		if(iFilter==null) iFilter=new Hashtable();
		else {
			if(iFilter.containsKey(sContact)) iFilter.remove(sContact);
		}

		if (aName!=null && !aName.equals("")) iFilter.put(sContact, aName);
	}
	protected void SetCustomerCity(String aCity)
	{
		if(iFilter==null) iFilter=new Hashtable();
		else {
			if(iFilter.containsKey(sCity)) iFilter.remove(sCity);
		}

		if (aCity!=null && !aCity.equals("")) iFilter.put(sCity, aCity);
	}
	protected void SetCustomerName(String aName)
	{
		if(iFilter==null) iFilter=new Hashtable();
		else {
			if(iFilter.containsKey(sName)) iFilter.remove(sName);
		}

		if (aName!=null && !aName.equals("")) iFilter.put(sName, aName);
	}
	protected void SetCustomerInfo1(String aInfo1)
	{
		if(iFilter==null) iFilter=new Hashtable();
		else {
			if(iFilter.containsKey(sInfo1)) iFilter.remove(sInfo1);
		}

		if (aInfo1!=null && !aInfo1.equals("")) iFilter.put(sInfo1, aInfo1);
	}
	protected void SetCustomerInfo2(String aInfo2)
	{
		if(iFilter==null) iFilter=new Hashtable();
		else {
			if(iFilter.containsKey(sInfo2)) iFilter.remove(sInfo2);
		}

		if (aInfo2!=null && !aInfo2.equals("")) iFilter.put(sInfo2, aInfo2);
	}
	protected void SetCustomerInfo3(String aInfo3)
	{
		if(iFilter==null) iFilter=new Hashtable();
		else {
			if(iFilter.containsKey(sInfo3)) iFilter.remove(sInfo3);
		}

		if (aInfo3!=null && !aInfo3.equals("")) iFilter.put(sInfo3, aInfo3);
	}
	protected void SetCustomerInfo4(String aInfo4)
	{
		if(iFilter==null) iFilter=new Hashtable();
		else {
			if(iFilter.containsKey(sInfo4)) iFilter.remove(sInfo4);
		}

		if (aInfo4!=null && !aInfo4.equals("")) iFilter.put(sInfo4, aInfo4);
	}
	protected void SetCustomerInfo5(String aInfo5)
	{
		if(iFilter==null) iFilter=new Hashtable();
		else {
			if(iFilter.containsKey(sInfo5)) iFilter.remove(sInfo5);
		}

		if (aInfo5!=null && !aInfo5.equals("")) iFilter.put(sInfo5, aInfo5);
	}
	protected void SetCSR(String aCSR) {
		if(iFilter==null) iFilter = new Hashtable();
		else {
			if(iFilter.containsKey(sCSR)) iFilter.remove(sCSR);
		}

		if(aCSR != null && !aCSR.equals("")) iFilter.put(sCSR, aCSR);
	}

	/**
	 * Replaces the whole criteria table with the caller's object and notifies listeners. null is
	 * accepted and clears all criteria. Any other non-Hashtable is rejected with FE_EWrongDataType
	 * before the state changes.
	 */
	public void SetFilter(Object aObject) throws FE_EWrongDataType
	{
		if(aObject!=null && !(aObject instanceof Hashtable)) throw(new FE_EWrongDataType("I need a hashtable","JobInfo"));
		iFilter=(Hashtable)aObject;
		fireFilterChange();
	}

	/**
	 * There is nothing to reload, so this only notifies data listeners.
	 */
	public void RefreshSelectionData(Object aData) throws FE_EWrongDataType
	{
		//no selection data
		fireDataChange();
	}

}
