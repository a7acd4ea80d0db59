/*
 * Walks a BG_TList front to back by index, checking the list's current element count at each step
 * rather than a copy taken at creation.
 */
package com.ralletor.bg.core.server.bgtypes;

import java.util.Enumeration;
import java.util.NoSuchElementException;

final class BG_TListEnumerator<E> implements Enumeration<E>
{
    BG_TList<E> iBG_TList;
    int      iCount;

    BG_TListEnumerator(BG_TList<E> abg_tlist)
    {
        iBG_TList = abg_tlist;
        iCount = 0;
    }

    public final boolean hasMoreElements()
    {
        return iCount < iBG_TList.iElementCount;
    }

    public final E nextElement()
    {
        // Locking the list makes the bound check, read and advance one step; once iCount reaches
        // the count, it throws NoSuchElementException.
        synchronized (iBG_TList)
        {
            if (iCount < iBG_TList.iElementCount)
                return iBG_TList.elementAt(iCount++);
        }
        throw new NoSuchElementException("BG_TListEnumerator");
    }
}
