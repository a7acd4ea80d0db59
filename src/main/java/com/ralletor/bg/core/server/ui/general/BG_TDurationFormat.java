/*
 * Formats a count of seconds as m:ss, or as h:mm:ss when it reaches an hour or more; parsing is
 * not supported.
 */
package com.ralletor.bg.core.server.ui.general;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class BG_TDurationFormat extends Format
{

	public static BG_TDurationFormat getInstance()
	{
		return new BG_TDurationFormat();
	}

	@Override
	public StringBuffer format(Object aObject, StringBuffer aStringBuffer, FieldPosition aFieldPosition)
	{
		// Any non-Number input appends nothing and returns the buffer unchanged.
		if (aObject instanceof Number)
		{
			int duration = ((Number) aObject).intValue();
			// Example: 3725 gives hours 1, minutes 2, seconds 5, so "1:02:05"; 125 gives "2:05"
			// because minutes are padded only when hours are shown.
			int hours = duration / 3600;
			int minutes = (duration % 3600) / 60;
			int seconds = (duration % 3600) % 60;

			StringBuilder sb = new StringBuilder();
			if (hours > 0)
			{
				sb.append(hours);
				sb.append(":");
			}
			if (minutes < 10 && hours > 0)
			{
				sb.append("0");
			}
			sb.append(minutes);
			sb.append(":");
			if (seconds < 10)
			{
				sb.append("0");
			}
			sb.append(seconds);
			aStringBuffer.append(sb.toString());
		}
		return aStringBuffer;
	}

	@Override
	public Object parseObject(String aString, ParsePosition aParsePosition)
	{
		throw new UnsupportedOperationException();
	}

}
