/*
 * Orders objects by the Boolean a converter returns for each. Boolean.compareTo ranks false before
 * true, so items that map to false sort first and equal values tie.
 */
package com.ralletor.bg.core.server.ui.pilot2.filters;

import com.ralletor.bg.core.server.ui.general.BG_IBooleanConverter;

import java.util.Comparator;

class BG_TBooleanComparator<T> implements Comparator<T>{

	private BG_IBooleanConverter<? super T> mConverter;

	public BG_TBooleanComparator(final BG_IBooleanConverter<? super T> a_converter){
		super();
		mConverter = a_converter;
	}
	public int compare(final T a_arg1, final T a_arg2){
		return mConverter.getBoolean(a_arg1).compareTo(mConverter.getBoolean(a_arg2));
	}
		
}
