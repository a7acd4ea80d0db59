/*
 * Abstract model for one named filter, kept by name in FE_TModel. Subclasses supply the filter
 * value, its database form and its selection data. They call fireFilterChange or fireDataChange to
 * notify registered FE_IChangeListener objects such as filter panels. The class also offers
 * in-place, case-insensitive sorts for string and BG_TURL arrays.
 */
package com.ralletor.bg.core.server.ui.filter.filtereditor;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Vector;

public abstract class FE_TFilterModel {
	String iFName = null;
	Vector iListeners;

	public FE_TFilterModel(String aName) {
		iFName = aName;
		iListeners = new Vector();
	}

	public abstract boolean IsValueFiltered(Object aValue);

	public abstract void SetFilter(Object aFilter) throws FE_EWrongDataType;

	public abstract Object GetFilter();

	public abstract Object GetDBFilter();

	public abstract Object GetSelectionData();

	public abstract void RefreshSelectionData(Object aData)
			throws FE_EWrongDataType;

	public String GetName() {
		return iFName;
	}

	/**
	 * FE_TModel.AddFilterModel skips any model for which this returns false; by default every
	 * model is accepted.
	 */
	public boolean CheckLicense() {
		//redefine!
		return true;
	}

	public void AddFilterChangeListener(FE_IChangeListener aL) {
		iListeners.addElement(aL);
	}

	public void RemoveFilterChangeListener(FE_IChangeListener aL) {
		iListeners.removeElement(aL);
	}

	/**
	 * An exception from one listener is printed and ends the loop, so the listeners after it in
	 * the Vector are not notified.
	 */
	protected void fireFilterChange() {
		try {
			for (int i = 0; i < iListeners.size(); i++)
				((FE_IChangeListener) iListeners.elementAt(i)).FilterChange();
		} catch (Exception e) {
			e.printStackTrace();
		} //better save than sorry: safe it with try/catch
	}

	protected void fireDataChange() {
		try {
			for (int i = 0; i < iListeners.size(); i++)
				((FE_IChangeListener) iListeners.elementAt(i)).DataChange();
		} catch (Exception e) {
			e.printStackTrace();
		} //better save than sorry: safe it with try/catch
	}

	/**
	 * In-place exchange sort: for each position i, any later element that compares smaller in
	 * lowercase is swapped into i. For example, {"b","A","c"} becomes {"A","b","c"} after the
	 * first swap at i=0.
	 */
	protected void Sort(String[] aStrings) {
		for (int i = 0; i < aStrings.length; i++) {
			for (int j = i + 1; j < aStrings.length; j++) {
				String s1 = aStrings[i];
				String s2 = aStrings[j];

				if (s1.toLowerCase().compareTo(s2.toLowerCase()) > 0) {
					s1 = aStrings[i];
					aStrings[i] = aStrings[j];
					aStrings[j] = s1;
				}
			}
		}
	}

	/**
	 * Same ordering, applied to the lowercased toString text of each URL.
	 */
	protected void Sort(BG_TURL[] aURLs) {
		for (int i = 0; i < aURLs.length; i++) {
			for (int j = i + 1; j < aURLs.length; j++) {
				BG_TURL s1 = aURLs[i];
				BG_TURL s2 = aURLs[j];

				if (s1.toString().toLowerCase().compareTo(
						s2.toString().toLowerCase()) > 0) {
					s1 = aURLs[i];
					aURLs[i] = aURLs[j];
					aURLs[j] = s1;
				}
			}
		}
	}
}
