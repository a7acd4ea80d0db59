/*
 * Turns an item into display text: the function pulls a Date from the item and the format renders
 * it. A missing function or a null date gives an empty string.
 */
package com.ralletor.bg.core.server.ui.general;

import java.text.DateFormat;
import java.util.Date;
import java.util.function.Function;

public class BG_TDateFormatter<T> implements BG_IFormatter<T> {

	private DateFormat mFormat;
	private Function<T, Date> mFunction;
	
	public BG_TDateFormatter(Function<T, Date> pFunction) {
		// Without an explicit format, the table format is used, which shows the date and time in
		// short style.
		this(pFunction, BG_TDateFormats.getTableInstance());
	}
	
	public BG_TDateFormatter(Function<T, Date> pFunction, DateFormat pFormat) {
		super();
		
		mFunction = pFunction;
		mFormat = pFormat;
	}
	
	@Override
	public String getString(T pItem) {
		if (mFunction == null) {
			return "";
		}

		Date lDate = mFunction.apply(pItem);

		if (lDate == null) {
			return "";
		}

		return mFormat.format(lDate);
	}

}
