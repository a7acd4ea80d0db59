/*
 * Orders by the first comparator and, only where it reports equal, by the second, giving a two-key
 * sort; nesting instances adds more keys.
 */
package com.ralletor.bg.core.server.ui.general;

import java.util.Comparator;

public class BG_TCompoundComparator<T> implements Comparator<T>
{
    private Comparator<? super T> mFirst;
    private Comparator<? super T> mSecond;

    public BG_TCompoundComparator(Comparator<? super T> first, Comparator<? super T> second)
    {
        mFirst = first;
        mSecond = second;
    }

    public int compare(T left, T right)
    {
        int result =mFirst.compare(left, right);
        if( result == 0 )
            result = mSecond.compare(left, right);

        return result;
    }
}
