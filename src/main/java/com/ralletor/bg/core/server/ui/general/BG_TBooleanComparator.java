package com.ralletor.bg.core.server.ui.general;

import java.util.Comparator;
import java.util.Objects;

/**
 * A comparator that compares two objects based on a boolean property.
 */
public class BG_TBooleanComparator<T> implements Comparator<T> {

	private BG_IBooleanProvider<? super T> mProvider;

	public BG_TBooleanComparator(BG_IBooleanProvider<? super T> aProvider) {
		mProvider = Objects.requireNonNull(aProvider);
	}

	public int compare(T o1, T o2) {
		Boolean value1 = mProvider.getBoolean(o1);
		Boolean value2 = mProvider.getBoolean(o2);
		// Boolean.compare orders false before true.
		return Boolean.compare(value1, value2);
	}
}
