package com.ralletor.bg.core.server.ui.general;

import java.util.Comparator;
import java.util.Objects;

/**
 * Orders objects by their formatted text. Different objects with the same text compare as 0, so
 * the ordering need not agree with equals.
 */
public class BG_TTextComparator<T> implements Comparator<T> {

	private BG_IFormatter<? super T> mFormatter;
	private Comparator<String> mComparator;

	/**
	 * Creates a text comparator which converts objects to text and then uses a
	 * standard alphanumeric ordering.
	 *
	 * @param formatter The formatter to convert the objects to text.
	 */
	public BG_TTextComparator(BG_IFormatter<? super T> formatter) {
		// Uses BG_TStringComparator.ALPHA_NUMERIC_ORDER when no comparator is given.
		this(formatter, BG_TStringComparator.ALPHA_NUMERIC_ORDER);
	}

	/**
	 * Creates a text comparator which converts objects to text and then
	 * compares with the given method.
	 * 
	 * @param formatter The formatter to convert the objects to text.
	 * @param comparator The method to compare strings with.
	 */
	public BG_TTextComparator(BG_IFormatter<? super T> formatter, Comparator<String> comparator) {
		mFormatter = Objects.requireNonNull(formatter);
		mComparator = Objects.requireNonNull(comparator);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compare(T o1, T o2) {
		// Both arguments are formatted on every comparison, so a sort formats each value many
		// times.
		String text1 = mFormatter.getString(o1);
		String text2 = mFormatter.getString(o2);
		return mComparator.compare(text1, text2);
	}
}
