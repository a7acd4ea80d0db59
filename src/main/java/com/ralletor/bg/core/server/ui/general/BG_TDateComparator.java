/*
 * Orders objects by a date taken from each one with the given function, placing null dates first.
 */
package com.ralletor.bg.core.server.ui.general;

import java.util.Comparator;
import java.util.Date;
import java.util.Objects;
import java.util.function.Function;

public class BG_TDateComparator<T> implements Comparator<T>
{
    private Function<T, Date> mFunction;

    public BG_TDateComparator( Function<T, Date> function)
    {
        mFunction = Objects.requireNonNull( function );
    }

    public int compare( T left, T right )
    {
        Date leftDate = mFunction.apply(left);
        Date rightDate = mFunction.apply(right);

        // The same reference, including both null, counts as equal; otherwise a null date sorts
        // before any real one.
        if( leftDate == rightDate )
            return  0;
        if( leftDate == null )
            return -1;
        if( rightDate == null )
            return 1;

        return leftDate.compareTo(rightDate);
    }
}
